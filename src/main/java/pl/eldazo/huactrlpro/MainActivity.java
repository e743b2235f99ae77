/*
 * Runs the app's main screen: a five-page ViewPager kept in step with a bottom navigation bar, a
 * one-second polling Timer that sends router API requests through MyApp.routerOp, and DoResponse,
 * which receives each reply and routes it by URL path into MyApp fields and the page fragments.
 * The fragments are created once and stored in MyApp, so page indexes 0 to 4 (stat, settings,
 * speed, sms, info) must match both the cast order and the menu order. Polling starts in
 * StartTimer and is stopped through the shared cancelTimer flag, which page changes, band changes,
 * login errors, Lock and onPause set. Band changes go out through ChangeBand, and their reply in
 * DoResponse commits the pending band and may switch back to an earlier one after a reconnect.
 */
package pl.eldazo.huactrlpro;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.math.BigInteger;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Extends FragmentActivity so the support fragment manager can back the pager adapter; this
 * activity is also the callback target handed to MyApp.routerOp.
 */
public class MainActivity extends FragmentActivity {
    /**
     * tvDevName also drives polling: the timer task requests basic device info on each tick while
     * this label's text is the empty string.
     */
    private TextView tvDevName,tvPremium, tvNet;
    private BottomNavigationView navigation;
    /**
     * Badge on the SMS menu item; it stays hidden with a transparent background, onPageSelected
     * only switches its text colour, and the visible count is drawn into the icon by
     * UpdateSmsBadge.
     */
    private BadgeDrawable badgeSms;

    /**
     * Cached page references; onCreate reassigns them from MyApp's stored list, and DoResponse
     * refills a null one from the adapter before using it.
     */
    private statFragment statFragment;
    private settingsFragment settingsFragment;
    private speedFragment speedFragment;
    private smsFragment smsFragment;
    private infoFragment infoFragment;

    /**
     * The pager whose current item decides which page runs and whether polling runs.
     */
    private ViewPager sv;
    private MainActivity activity;
    /**
     * Shared between the UI thread and the Timer thread: while true, getStatus and GetAddonInfo
     * send nothing and the next timer tick cancels the timer.
     */
    private boolean cancelTimer = false;
    /**
     * Time of the last back press; a second press within 3000 ms of it exits the app.
     */
    private Date backDate = null;
    /**
     * Counts error replies in DoResponse; starting at 9 means the first matching error reaches the
     * threshold of 10 and resends the request with login state cleared.
     */
    private int counter = 9;
    /**
     * Cycle counter for getStatus, starting at 5; the trace in getStatus shows how it moves.
     */
    private int counter2 = 5;
    private ImageView ivSignal;
    private ImageView ivNoSIM;
    private Timer timer;
    /**
     * Table built lazily by getNetTypeName, indexed by the numeric network type code.
     */
    ArrayList<String> tn;
    /**
     * Network type name from the last status reply, shown in tvNet when a signal reply has no
     * nrdlbandwidth field.
     */
    String typeStr;
    /**
     * Stack of url|post strings for failed requests that came back with a body; DoResponse pushes
     * one and pops the newest to send again.
     */
    List<String> impList =  new ArrayList<>();
    /**
     * Antenna setting read from the router; while empty, DoResponse keeps asking for it and
     * getStatus holds back the status request group.
     */
    public String antenna = "";
    /**
     * Requested antenna value, copied into antenna only when an antenna set request returns a
     * result that does not start with ERROR.
     */
    public String antenna2 = "";
    private MyPagerAdapter adapter;
    /**
     * Holds the current page while onPause and onResume inspect it.
     */
    private Fragment fragment;

    // Do akcji w przypadku kliknięcia na przyciski menu
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        // Maps each menu item to its page index; the ViewPager then fires onPageSelected, which
        // does the per-page work. Every case ends with true, so the tapped item is shown as
        // selected.
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.navigation_stat:
                            sv.setCurrentItem(0);
                            break;

                        case R.id.navigation_router:
                            sv.setCurrentItem(1);
                            break;

                        case R.id.navigation_speed:
                            sv.setCurrentItem(2);
                            return true;

                        case R.id.navigation_sms:
                            sv.setCurrentItem(3);
                            break;

                        case R.id.navigation_about:
                            sv.setCurrentItem(4);
                            break;
                    }
            return true;
        }
    };

    /**
     * Switches pages on the UI thread so callers running on other threads can use it, then hides
     * the stat page's 5G widgets.
     */
    public void SetTab(int id)
    {
        runOnUiThread(new Runnable() {
            public void run() {
                sv.setCurrentItem(id);

                if(statFragment != null) {
                    statFragment.Hide5Gwidgets();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Screen-on flag and theme come from MyApp; setTheme has to run before super.onCreate and
        // setContentView so the inflated views pick up that theme.
        MyApp myApp = (MyApp) getApplication();

        if(myApp.getKeepScreenOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        setTheme(myApp.themeRes); // styles are stored at string res
        super.onCreate(savedInstanceState);

        activity = MainActivity.this;
        setContentView(R.layout.activity_main);

        // The request does not wait for the user's answer. INTERNET and ACCESS_NETWORK_STATE are
        // normal permissions granted at install, so the check below passes without it; the
        // location permissions are requested but not checked here.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                101);

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {
            sv = findViewById(R.id.sv);
            adapter = new MyPagerAdapter(getSupportFragmentManager());
            // Fragments live in MyApp, so when the activity is recreated the same instances are
            // reused; only a missing or empty list builds a fresh set, added in page order.
            ArrayList<Fragment> fragments = myApp.getFragments();
            if(fragments == null || fragments.size() == 0){
                statFragment = new statFragment();
                myApp.addFragment(statFragment);

                settingsFragment = new settingsFragment();
                myApp.addFragment(settingsFragment);

                speedFragment = new speedFragment();
                myApp.addFragment(speedFragment);

                smsFragment = new smsFragment();
                myApp.addFragment(smsFragment);

                infoFragment = new infoFragment();
                myApp.addFragment(infoFragment);

                fragments = myApp.getFragments();
            }

            // This list order fixes the page indexes that the five casts below and each getItem(n)
            // cast in this class rely on; a different order throws ClassCastException.
            for (Fragment fragment : fragments) {
                adapter.addFragment(fragment);
            }
            statFragment = (statFragment) fragments.get(0);
            settingsFragment = (settingsFragment) fragments.get(1);
            speedFragment = (speedFragment) fragments.get(2);
            smsFragment = (smsFragment) fragments.get(3);
            infoFragment = (infoFragment) fragments.get(4);

            // An offscreen limit equal to the page count keeps every page's fragment alive, so
            // calls into pages that are not shown still reach created views.
            sv.setOffscreenPageLimit(adapter.getCount());
            sv.setAdapter(adapter);
            // Removes any listeners already on the pager before adding the one below, so a page
            // change reaches only this handler.
            sv.clearOnPageChangeListeners();

            sv.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrolled(int i, float v, int i1) {
                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }

                @Override
                public void onPageSelected(int i) {
                    // Keeps the bottom bar checked item in step when the user swipes; this depends
                    // on the menu order matching the page order.
                    navigation.getMenu().getItem(i).setChecked(true);

                    // Drops keyboard focus from any field on the page being left.
                    View curView = getCurrentFocus();
                    if(curView != null)
                    {
                        curView.clearFocus();
                    }

                    // The stat page's timer runs only while page 0 is shown. Any other page
                    // cancels it along with the activity's polling; page 0 starts both again.
                    statFragment myFragment = (statFragment)adapter.getItem(0);
                    if(i > 0) {
                        myFragment.cancelTimer = true;
                        cancelTimer = true;
                    }
                    else {
                        // Page 0 restarts the stat page's own timer with 200 and refreshes its
                        // charts; StopTimer then StartTimer gives a fresh polling Timer with
                        // cancelTimer cleared.
                        myFragment.RunTimer(200);
                        myFragment.SetChartsExpanded();
                        StopTimer();
                        StartTimer();
                    }

                    // Page 1 reloads the settings view with the current theme and antenna value
                    // each time it is shown.
                    if (i == 1) {
                        settingsFragment myFragment2 = (settingsFragment)adapter.getItem(1);
                        myFragment2.SetTheme(myApp.getMyTheme());
                        myFragment2.SetAntenna();
                    }

                    // The speed page is started when shown and stopped when any other page is
                    // selected; the count check keeps getItem(2) within range.
                    if (i == 2) {
                        speedFragment f3 = (speedFragment) adapter.getItem(2);
                        f3.Start();
                    }
                    else {
                        if(adapter.getCount() > 2) {
                            speedFragment f3 = (speedFragment) adapter.getItem(2);
                            f3.Stop();
                        }
                    }

                    // Badge text is light grey except while the SMS page is shown, when it turns
                    // green and that page is started.
                    badgeSms.setBadgeTextColor(Color.LTGRAY);
                    if (i == 3) {
                        smsFragment f4 = (smsFragment) adapter.getItem(3);
                        f4.Start();
                        badgeSms.setBadgeTextColor(Color.parseColor("#2dbe2d"));
                    }
                    else {
                        if(adapter.getCount() > 3) {
                            smsFragment f4 = (smsFragment) adapter.getItem(3);
                            f4.Stop();
                        }
                    }

                    // Enlarges the selected icon and redraws the SMS icon with its unread count.
                    setNaviIconSize(i);
                }
            });

            ((statFragment)adapter.getItem(0)).RunTimer(200);
            // onPageSelected and setNaviIconSize dereference navigation and badgeSms, which are
            // assigned from this point on.
            navigation = findViewById(R.id.navigation);

            navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
            // Selecting the stats item goes through the listener above, which moves the pager to
            // page 0.
            navigation.setSelectedItemId(R.id.navigation_stat);

            badgeSms = navigation.getOrCreateBadge(R.id.navigation_sms);
            badgeSms.setBackgroundColor(Color.TRANSPARENT);
            badgeSms.setBadgeTextColor(getResources().getColor(R.color.colorOnSurface));
            badgeSms.setVisible(false);

            // Runs after badgeSms exists, because it reaches UpdateSmsBadge for menu index 3.
            setNaviIconSize(0);

            tvDevName = findViewById(R.id.tvDevName);
            tvPremium = findViewById(R.id.tvPremium);
            tvNet = findViewById(R.id.tvNet);

            ivSignal = findViewById(R.id.ivSignal);
            ivNoSIM = findViewById(R.id.ivNoSIM);

            DisplayMetrics metrics = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)ivSignal.getLayoutParams();

            // The signal icon's right margin is the leftover of the screen width after whole steps
            // of 17 dp, minus a tenth of a step. At 1080 px and density 2.75 a step is 46.75 px:
            // 1080/46.75*100 = 2310.16, mod 100 = 10.16, back to pixels 4.75, minus 4.675 leaves
            // 0.075, whose ceiling is 1 px. The bottom margin is 14 dp, 38 px after truncation.
            float pxWL = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 17f, metrics);
            float pxWR = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14f, metrics);
            float sWidth = metrics.widthPixels;
            float dWidth = sWidth/pxWL*100f;
            float dNuber = dWidth%100f;
            float pxNumber = dNuber/100f*pxWL;
            int playerWidth = (int) Math.ceil(pxNumber - (pxWL/10f));

            params.setMargins(0, 0, playerWidth, (int) pxWR);

            // On first start the wizard opens with request code 1000 and the pager moves to the
            // settings page without starting polling; onActivityResult for code 1000 then starts
            // the router search.
            myApp.isFirstTime = myApp.getSetStart();
            if (myApp.isFirstTime)
            {
                Intent intent = new Intent(MainActivity.this, Wizzard.class);
                startActivityForResult(intent, 1000);
                sv.setCurrentItem(1);
            }
            else {
                StartTimer();
            }

            myApp.SetupSku(activity, false);
        }
        else
        {
            // Without the two network permissions none of the views are wired; the dialog's OK
            // button finishes the activity.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.error);
            TextView myText = new TextView(activity);
            myText.setText(getResources().getString(R.string.permissions_req_app_close));
            builder.setView(myText);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });

            builder.show();
        }
    }

    /**
     * Stops polling through the flag and, on the UI thread, hides the navigation bar and disables
     * the pager.
     */
    public void Lock()
    {
        cancelTimer = true;
        if(this.activity != null) {
            this.activity.runOnUiThread(new Runnable() {
                public void run() {
                    MainActivity.this.navigation.setVisibility(View.GONE);
                    MainActivity.this.sv.setEnabled(false);
                    Toast.makeText(MainActivity.this.activity, "LOCKED! PURCHASE APP FIRST!", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Shows the premium label and hands the subscription text to the info page when that page
     * exists.
     */
    public void SetInfoFragmentSubs(String subscription)
    {
        tvPremium.setVisibility(View.VISIBLE);
        if(infoFragment != null){
            infoFragment.SetSubscriptionText(subscription);
        }
    }

    /**
     * Updates both the stat page and the header label; statFragment must already be set, which
     * happens only in the permission branch of onCreate.
     */
    public void SetCurRouterName(String name)
    {
        statFragment.SetDevName(name);
        tvDevName.setText(name);
    }

    /**
     * In the list branch, result is split on '|' into entries of the form name:address. Tapping
     * one saves the current router through setPrevRouter when a name was already set, then
     * switches the name, writes the address into the settings page and saves it. An entry without
     * ':' shows the wrong-IP toast, and only the first two ':' parts are used.
     */
    public void ShowResult(String result, boolean isError)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.dev_list);
        if(!isError) {
            ListView tv = new ListView(activity);
            // searchList is replaced on each call, so the click handler reads the entries of the
            // dialog built last.
            searchList = new ArrayList<>();
            searchList.addAll(Arrays.asList(result.split("\\|")));
            tv.setAdapter(new ArrayAdapter(activity, android.R.layout.simple_list_item_1, searchList.toArray(new String[0])));
            tv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String[] split2 = searchList.get(position).split("\\:");
                    if(split2.length > 1) {
                        String aip = split2[1].trim();
                        MyApp myApp = (MyApp) getApplication();
                        if(!myApp.devName.equals("")) {
                            myApp.setPrevRouter(settingsFragment.GetCurrentData());
                        }

                        myApp.devName = split2[0];
                        SetCurRouterName(myApp.devName);
                        settingsFragment.SetIP(aip);
                        settingsFragment.SaveSettings(false);
                        Toast.makeText(activity, myApp.devName + " - IP: " + aip, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(activity, R.string.wrong_ip, Toast.LENGTH_SHORT).show();
                    }
                }
            });

            builder.setView(tv);
        } else {
            TextView tv = new TextView(activity);
            // The error text is rendered as HTML under a bold ERROR heading.
            tv.setText(Html.fromHtml((isError ? "<b>ERROR</b><br><br>" : "")+result));
            builder.setView(tv);
        }
        // The handler is empty; the dialog dismisses itself when the button is clicked.
        builder.setPositiveButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Sizes each menu icon 40 dp if its index matches id and 24 dp otherwise; at density 2 that is
     * 80 px and 48 px. It reaches into the BottomNavigationView's first child as a
     * BottomNavigationMenuView to find the icon views.
     */
    private void setNaviIconSize(int id)
    {
        BottomNavigationMenuView menu = (BottomNavigationMenuView) navigation.getChildAt(0);
        for (int i = 0; i < menu.getChildCount(); i++) {
            final View iconView = menu.getChildAt(i).findViewById(R.id.icon);
            final ViewGroup.LayoutParams layoutParams = iconView.getLayoutParams();
            final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, id == i ? 40 : 24, displayMetrics);
            layoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, id == i ? 40 : 24, displayMetrics);

            // The SMS icon at index 3 is rebuilt as a bitmap carrying the unread count;
            // UpdateSmsBadge picks its size from the pager's current item rather than from id.
            if(i == 3)
            {
                UpdateSmsBadge();
            }

            iconView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Returns the text between the first '>' after the first occurrence of f and the next '<'. For
     * f = Rat and xml <Rat>7</Rat>: f is found at 1, '>' at 4, so the start is 5, '<' is at 6, and
     * the result is 7. f is matched as plain text, so a longer tag that begins with it can match
     * first if it comes earlier. A missing f gives an empty string; a null xml or no following '<'
     * throws and also gives an empty string.
     */
    public static String getXMLField(String f, String xml)
    {
        try
        {
            int i = xml.indexOf(f);
            // The start index is assigned to i inside the call; Java evaluates arguments left to
            // right, so the search for '<' begins after the '>'.
            return i == -1 ? "" : xml.substring(i = xml.indexOf(">", i) + 1, xml.indexOf("<", i));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Asks the settings page at index 1 to refresh its band display; does nothing until the
     * adapter holds at least two pages.
     */
    public void UpdateBand() {
        if(this.adapter != null && this.adapter.getCount() > 1) {
            settingsFragment f2 = (settingsFragment) this.adapter.getItem(1);
            f2.UpdateBand("");
        }
    }

    /**
     * Broadcasts the four signal readings to SignalWidget, each as an int percent extra and a text
     * extra under paired keys.
     */
    public void updateWidget(int rssi_pc, String rssi_txt, int rsrq_pc, String rsrq_txt, int rsrp_pc, String rsrp_txt, int sinr_pc, String sinr_txt)
    {
        Intent intent = new Intent(this, SignalWidget.class);
        intent.putExtra("rssiInt", rssi_pc);
        intent.putExtra("rsrqInt", rsrq_pc);
        intent.putExtra("rsrpInt", rsrp_pc);
        intent.putExtra("sinrInt", sinr_pc);

        intent.putExtra("rssi", rssi_txt);
        intent.putExtra("rsrq", rsrq_txt);
        intent.putExtra("rsrp", rsrp_txt);
        intent.putExtra("sinr", sinr_txt);

        sendBroadcast(intent);
    }

    /**
     * Same pattern for SpeedWidget: download speed, download total, upload speed and upload total
     * each get a number, a text and a unit extra, plus max.
     */
    public void updateSpeedWidget(int downSpeed_pc, String downSpeed_txt, String downSpeedUnit,
                                  int down_pc, String down_txt, String dunit,
                                  int upSpeed_pc, String upSpeed_txt, String upSpeedUnit,
                                  int up_pc, String up_txt, String uunit,
                                  int max)
    {
        Intent intent = new Intent(this, SpeedWidget.class);
        intent.putExtra("downSpeedInt", downSpeed_pc);
        intent.putExtra("downInt", down_pc);
        intent.putExtra("upSpeedInt", upSpeed_pc);
        intent.putExtra("upInt", up_pc);
        intent.putExtra("downSpeed", downSpeed_txt);
        intent.putExtra("down", down_txt);
        intent.putExtra("upSpeed", upSpeed_txt);
        intent.putExtra("up", up_txt);
        intent.putExtra("downSpeedUnit", downSpeedUnit);
        intent.putExtra("downUnit", dunit);
        intent.putExtra("upSpeedUnit", upSpeedUnit);
        intent.putExtra("upUnit", uunit);
        intent.putExtra("max", max);
        sendBroadcast(intent);
    }

    /**
     * Stops polling, then posts a net-mode request with the given mode and band. The three values
     * are kept in MyApp's pending fields, and DoResponse copies them into the current ones only
     * when the net-mode reply succeeds. Any exception here is dropped, and polling stays stopped
     * until another path restarts it, such as selecting page 0.
     */
    public void ChangeBand(final String currentBandName2, final String currentBand2, final String netMode2) {
        StopTimer();
        Toast.makeText(activity, getResources().getString(R.string.set)+" "+currentBandName2, Toast.LENGTH_SHORT).show();
        try {
            MyApp myApp = (MyApp) activity.getApplication();
            // NetworkBand is always sent as the fixed value 3FFFFFFF; only NetworkMode and LTEBand
            // change between calls.
            String b = String.format("<request><NetworkMode>%s</NetworkMode><NetworkBand>3FFFFFFF</NetworkBand><LTEBand>%s</LTEBand></request>", netMode2, currentBand2);
            myApp.currentBand2 = currentBand2;
            myApp.netMode2 = netMode2;
            myApp.currentBandName2 = currentBandName2;
            myApp.routerOp(this.activity, true, "/api/net/net-mode", b);
        } catch (Exception e) {
        }
    }

    /**
     * Each call cancels the running Timer, creates a new one and replaces the field. The task runs
     * immediately, then every 1000 ms at a fixed rate. Setting cancelTimer makes the task cancel
     * its own timer on the next tick.
     */
    public void StartTimer()
    {
        cancelTimer = false;
        if (timer != null) timer.cancel();
        timer = new Timer();
        TimerTask pollTask = new TimerTask () {
            @Override
            public void run () {
                // Checked on every tick on the Timer thread; cancel stops later ticks and purge
                // removes cancelled tasks from the timer's queue.
                if(cancelTimer) {
                    timer.cancel();
                    timer.purge();
                } else {
                    getStatus();

                    // Basic device info is requested on every tick until a basic_information reply
                    // has set this label's text.
                    if (tvDevName.getText() == "") {
                        getBasic();
                    }
                }
            }
        };

        timer.scheduleAtFixedRate(pollTask, 0, 1000L);
    }

    /**
     * Callback for requests sent through MyApp.routerOp with this activity. An empty result takes
     * the error path; a non-empty result for a request with post data is treated as a write
     * confirmation; the rest go to read handlers chosen by URL path suffix, which update MyApp
     * fields and the pages.
     */
    public void DoResponse(AsyncTask task, URL url, String result, String xml, boolean nosession, boolean checkLogin) {
        MyApp myApp = (MyApp) getApplication();

        // A request that checks login while MyApp is not logged in clears loginFlag.
        if(checkLogin && !myApp.logged) {
            myApp.loginFlag = false;
        }

        // A finished logout restarts polling; the error branches below that log out after
        // StopTimer resume polling this way.
        if (url.getPath().endsWith("logout")) {
            StartTimer();
        }

        // Session data is taken only from replies whose headerDate is newer than the stored one,
        // so a late older reply cannot overwrite a newer token or cookie; a stored date of 0
        // accepts the first reply.
        if (!nosession && (myApp.headerDate == 0 || myApp.headerDate < task.headerDate)) {
            myApp.headerDate = task.headerDate;
            if (myApp.getToken() != task.gtoken)
                myApp.setToken(task.gtoken);

            if (task.session != null) {
                // A cookie already starting with SessionID= is stored as it is; otherwise it is
                // built as SessionID=cookie; session. Marking logged makes later replies skip this
                // step.
                if (task.session != "" && !myApp.logged) {
                    if(task.gcookie.startsWith("SessionID="))
                    {
                        myApp.setCookie(task.gcookie);
                    }
                    else
                    {
                        myApp.setCookie("SessionID=" + task.gcookie + "; " + task.session);
                    }
                    myApp.logged = true;
                }
            }
        }

        // retry is a scratch value reused below: a failure flag for the antenna set reply, the
        // signal level, and the network generation code.
        int retry = 0;
        // Once logged in and while the antenna setting is unknown, it is requested at most once
        // until antRec is cleared by getStatus on the next tick or by an empty antenna reply.
        if(myApp.logged && this.antenna.equals("") && !antRec) {
            antRec = true;
            GetAddonInfo(1);
        }

        if(result.equals("")) {
            if(url.getPath().endsWith("/api/device/antenna_set_type")) {
                antRec = false;
            }

            // A failed request with a non-empty body is pushed as url|post, then the newest entry
            // is popped and sent again. A request with empty post data splits into a single part,
            // since split drops trailing empty strings, so it is not resent.
            if (xml != null && !xml.equals("")) {
                impList.add(url + "|" + task.post);
            }

            if(impList.size() > 0) {
                int last = impList.size() - 1;
                String[] imps = impList.get(last).split("\\|");
                impList.remove(last);

                if (imps.length > 1) {
                    if(!imps[0].equals(""))
                    myApp.routerOp(this, true, imps[0], imps[1]);
                }
            }

            // Codes and words in the body are matched as substrings; a failed net-mode request
            // also counts unless its body contains 100006. Each match adds to counter, and a body
            // containing again also sends a logout and sets counter to 10.
            if (xml.contains("100003") || xml.contains("125") || xml.contains("again")
                    || (url != null && url.getPath().endsWith("net-mode") && !xml.contains("100006"))) {
                counter++;

                if(xml.contains("again")) {
                    myApp.routerOp(this, true, "/api/user/logout", "");
                    counter = 10;
                }

                // A body containing 125 clears login state, cookie and token at once and sets
                // firstLogin.
                if (xml.contains("125")) {
                    myApp.logged = false;
                    myApp.loginFlag = false;
                    myApp.setCookie("");
                    myApp.setToken("");
                    myApp.firstLogin = true;
                }

                // At 10 or more matches, or more than 4 for a net-mode request, counter resets to
                // 0, login state is cleared and the failed request is sent again with firstLogin
                // set.
                if (counter >= 10 || (task.inUrl.equals("/api/net/net-mode") && counter > 4)) {
                    counter = 0;
                    myApp.logged = false;
                    myApp.loginFlag = false;

                    if (xml.contains("125")) {
                        myApp.setCookie("");
                        myApp.setToken("");
                    }

                    myApp.firstLogin = true;
                    myApp.routerOp(this, true, task.inUrl, task.post);
                }
            } else if(xml.contains("108003") && (!myApp.getCookie().startsWith("SessionID=") || myApp.getToken().equals(""))){
                myApp.logged = false;
                StopTimer();
                myApp.routerOp(this.activity, true, "/api/user/logout", "");
            } else if(xml.contains("108")){
                StopTimer();
                myApp.lock = true;
                if(xml.contains("108007")) {
                    Toast.makeText(this.activity, getResources().getString(R.string.wrong_user_or_pass_limit), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this.activity, getResources().getString(R.string.wrong_user_or_pass), Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            // A non-empty reply to a request with post data is a write confirmation; sms-list
            // replies skip this branch so they reach the read handler below.
            if(!task.post.equals("") && !url.getPath().endsWith("/api/sms/sms-list")) {
                // A successful band change commits the pending band and mode from ChangeBand into
                // MyApp's current fields and refreshes the settings page; a reconnect band name is
                // shown as the saved-cell text.
                if (url.getPath().endsWith("/api/net/net-mode")) {
                    String bandName = myApp.currentBandName2;
                    if (bandName.equals(getResources().getString(R.string.reconnect)))
                        bandName = getResources().getString(R.string.saved_cell);

                    Toast.makeText(this.activity, getResources().getString(R.string.band_changed_to)+" "+bandName, Toast.LENGTH_LONG).show();
                    myApp.currentBand = myApp.currentBand2;
                    myApp.netMode = myApp.netMode2;

                    this.UpdateBand();

                    // After a reconnect with automatic restore enabled, the band saved in oldBand
                    // is taken, oldBand is cleared so this runs once, and the switch back is made
                    // on the UI thread.
                    if(!myApp.oldBand.equals("") && myApp.getBtnReconnectAuto()) {
                        final String oldB = myApp.oldBand;
                        myApp.oldBand = "";

                        this.runOnUiThread(new Runnable() {
                            public void run() {
                                String newB = oldB;
                                String newBname = myApp.oldBandName;
                                myApp.oldBandName = "";

                                // An old band written as one leading 1, 2, 4 or 8 followed only by
                                // zeros, such as 80 or 4000, is replaced by 7FFFFFFFFFFFFFFF named
                                // AUTO. The band change is skipped when oldB already equals the
                                // current band.
                                if((oldB.startsWith("1")||oldB.startsWith("2")||oldB.startsWith("4")||oldB.startsWith("8")) && oldB.substring(1).replace("0", "").equals("")){
                                    newB = "7FFFFFFFFFFFFFFF";
                                    newBname = "AUTO";
                                }

                                // verifyEnbid takes a snapshot of the current enbid value whether
                                // or not a restore is sent, and the reconnection flag ends.
                                myApp.verifyEnbid = myApp.getEnbid();
                                if(!oldB.equals(myApp.currentBand)) {
                                    MainActivity.this.ChangeBand(getResources().getString(R.string.restoring)+" "+newBname, newB, myApp.netMode);
                                }

                                myApp.reconnection = false;
                            }
                        });
                    }

                    // Without automatic restore the enbid snapshot and the reconnection reset
                    // happen here instead.
                    if(!myApp.getBtnReconnectAuto()) {
                        myApp.verifyEnbid = myApp.getEnbid();
                        myApp.reconnection = false;
                    }
                } else if (url.getPath().endsWith("/api/device/antenna_set_type")) {
                    if(result.equals("") || result.startsWith("ERROR")) {
                        retry = 1;
                    } else {
                        Toast.makeText(this.activity, getResources().getString(R.string.antenna_success), Toast.LENGTH_LONG).show();
                        this.antenna = this.antenna2;
                    }

                    if(retry == 1) {
                        Toast.makeText(this.activity, getResources().getString(R.string.antenna_failed), Toast.LENGTH_LONG).show();
                    }

                    // settingsFragment is refilled from page 1 when it is null.
                    if (this.settingsFragment == null && this.adapter != null && this.adapter.getCount() > 0) {
                        this.settingsFragment = (settingsFragment)this.adapter.getItem(1);
                    }

                    if(this.settingsFragment != null && this.settingsFragment.getContext() != null) {
                        this.runOnUiThread(new Runnable() {
                            public void run() {
                                settingsFragment.SetAntenna();
                            }
                        });
                    }
                } else if (!xml.equals("") && xml.contains("100003")) {
                    Toast.makeText(this.activity, getResources().getString(R.string.error)+"! " + xml, Toast.LENGTH_SHORT).show();
                } else if(!url.getPath().endsWith("session")) {
                    if (result.contains("OK")) {
                        if (url.getPath().endsWith("delete-sms")) {
                            Toast.makeText(this.activity, getResources().getString(R.string.sms_deleted), Toast.LENGTH_SHORT).show();
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    smsFragment.DeleteCurSmsView();
                                }
                            });
                        } else {
                            Toast.makeText(this.activity, getResources().getString(R.string.ok)+"!", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(this.activity, getResources().getString(R.string.error)+"! " + xml, Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                // Read handlers: each parses fields with getXMLField and pushes page updates
                // through runOnUiThread only after the page has a context.
                if (url.getPath().endsWith("/api/monitoring/status")) {
                    myApp.dns = getXMLField("PrimaryDns", result);
                    myApp.dns2 = getXMLField("SecondaryDns", result);

                    if (this.statFragment == null && this.adapter != null && this.adapter.getCount() > 0) {
                        this.statFragment = (statFragment)this.adapter.getItem(0);
                    }

                    if(this.statFragment != null && this.statFragment.getContext() != null) {
                        this.runOnUiThread(new Runnable() {
                            public void run() {
                                statFragment.SetRouterData();
                            }
                        });
                    }

                    String sig_val = getXMLField("SignalIcon", result);
                    String sig_valNr = getXMLField("SignalIconNr", result);

                    // The higher of SignalIcon and SignalIconNr is used: 3 and 4 give 4. A
                    // non-numeric value in either throws NumberFormatException.
                    if(!sig_val.isEmpty() && !sig_valNr.isEmpty()){
                        if(Integer.parseInt(sig_val) < Integer.parseInt(sig_valNr)){
                            sig_val = sig_valNr;
                        }
                    }

                    // typeStr is kept for the signal handler, which shows it when no 5G bandwidth
                    // field is present.
                    this.typeStr = getNetTypeName(getXMLField("CurrentNetworkType", result), getXMLField("CurrentNetworkTypeEx", result));

                    // While SimStatus is not 1 the no-SIM icon flips visibility on each status
                    // reply, so it blinks at the poll rate; once it is 1 the icon is hidden.
                    if(!getXMLField("SimStatus", result).equals("1") && ivNoSIM != null) {
                        ivNoSIM.setVisibility(ivNoSIM.getVisibility() == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE);
                    } else if (ivNoSIM != null && ivNoSIM.getVisibility() == View.VISIBLE) {
                        ivNoSIM.setVisibility(View.INVISIBLE);
                    }

                    // The level maps to an icon one step lower in name: 5 uses the 4-bar icon, 1
                    // the 0-bar icon, and 0 the no-internet icon. retry is still 0 in this branch,
                    // so the 0 case needs no assignment; any other value gives -1, which matches
                    // no case and keeps the current icon.
                    switch (sig_val) {
                        case "5":
                            retry = 5;
                            break;
                        case "4":
                            retry = 4;
                            break;
                        case "3":
                            retry = 3;
                            break;
                        case "2":
                            retry = 2;
                            break;
                        case "1":
                            retry = 1;
                            break;
                        case "0":
                            break;
                        default:
                            retry = -1;
                            break;
                    }

                    switch (retry) {
                        case 5:
                            ivSignal.setImageResource(R.drawable.ic_signal_cellular_4_bar_black_24dp);
                            break;
                        case 4:
                            ivSignal.setImageResource(R.drawable.ic_signal_cellular_3_bar_black_24dp);
                            break;
                        case 3:
                            ivSignal.setImageResource(R.drawable.ic_signal_cellular_2_bar_black_24dp);
                            break;
                        case 2:
                            ivSignal.setImageResource(R.drawable.ic_signal_cellular_1_bar_black_24dp);
                            break;
                        case 1:
                            ivSignal.setImageResource(R.drawable.ic_signal_cellular_0_bar_black_24dp);
                            break;
                        case 0:
                            ivSignal.setImageResource(R.drawable.ic_signal_cellular_connected_no_internet_0_bar_black_24dp);
                            break;
                    }
                } else if (url.getPath().endsWith("/api/monitoring/start_date")) {
                    // SetMonthData equal to 1 enables the limit; a missing or non-numeric field
                    // throws, skipping the remaining assignments and the page refresh.
                    try {
                        myApp.statMonthLimitEnabled = Integer.parseInt(getXMLField("SetMonthData", result)) == 1;
                        myApp.statMonthLimit = new BigInteger(getXMLField("trafficmaxlimit", result));
                        myApp.statMonthLimitGB = getXMLField("DataLimit", result);
                        statFragment.SetMonthLimit();
                    } catch (Exception ignored) {
                    }
                } else if (url.getPath().endsWith("/api/monitoring/month_statistics")) {
                    // Same handling for monthly totals: a missing field throws and leaves the
                    // later fields and the refresh undone.
                    try {
                        myApp.statMonthDownload = new BigInteger(getXMLField("CurrentMonthDownload", result));
                        myApp.statMonthUpload = new BigInteger(getXMLField("CurrentMonthUpload", result));
                        myApp.statDayData = new BigInteger(getXMLField("CurrentDayUsed", result));
                        statFragment.SetMonthLimit();
                    } catch (Exception ignored) {
                    }
                } else if (url.getPath().endsWith("/api/device/information")) {
                    // Each device field is filled only while it holds fewer than two characters,
                    // so values set earlier, such as the DNS taken from status replies, are kept.
                    if (myApp.intIp.length() < 2) {
                        myApp.intIp = getXMLField("ipaddress", result);
                    }
                    if (myApp.wanIp.length() < 2) {
                        myApp.wanIp = getXMLField("WanIPAddress", result);
                    }
                    if (myApp.mac.length() < 2) {
                        myApp.mac = getXMLField("MacAddress1", result);
                    }
                    if (myApp.dns.length() < 2) {
                        myApp.dns = getXMLField("wan_dns_address", result);
                    }
                    if (myApp.sim.length() < 2) {
                        myApp.sim = getXMLField("Imei", result);
                    }
                    if (myApp.soft.length() < 2) {
                        myApp.soft = getXMLField("SoftwareVersion", result);
                    }
                    if (myApp.gui.length() < 2) {
                        myApp.gui = getXMLField("WebUIVersion", result);
                    }

                    if (this.statFragment == null && this.adapter != null && this.adapter.getCount() > 0) {
                        this.statFragment = (statFragment)this.adapter.getItem(0);
                    }

                    if(this.statFragment != null && this.statFragment.getContext() != null) {
                        this.runOnUiThread(new Runnable() {
                            public void run() {
                                statFragment.SetRouterData();
                            }
                        });
                    }
                } else if (url.getPath().endsWith("/api/device/antenna_set_type")) {
                    // Storing the current antenna setting ends the repeated antenna requests at
                    // the start of this method.
                    this.antenna = getXMLField("antennasettype", result);
                } else if (url.getPath().endsWith("/api/device/basic_information")) {
                    // Sets the device name and versions; writing tvDevName stops the polling task
                    // from calling getBasic again.
                    final String name = getXMLField("devicename", result);
                    myApp.devName = name;

                    myApp.soft = getXMLField("SoftwareVersion", result);
                    myApp.gui = getXMLField("WebUIVersion", result);

                    if (this.statFragment == null && this.adapter != null && this.adapter.getCount() > 0) {
                        this.statFragment = (statFragment)this.adapter.getItem(0);
                    }

                    if(this.statFragment != null && this.statFragment.getContext() != null) {
                        this.runOnUiThread(new Runnable() {
                            public void run() {
                                statFragment.SetRouterData();
                            }
                        });
                    }

                    this.tvDevName.setText(name);
                    // A tap shows the software version, web UI version and WAN IP read from MyApp
                    // at tap time, not when the listener was set.
                    this.tvDevName.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setTitle("Huawei "+name);

                            TextView tv = new TextView(activity);
                            LinearLayout InfoLayout = new LinearLayout(MainActivity.this.activity);

                            tv.setText(Html.fromHtml(String.format("Soft: %s<br>GUI: %s<br>WAN IP: %s",
                                    myApp.soft, myApp.gui, myApp.wanIp)));

                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            params.setMargins(70,10,70,50);
                            InfoLayout.addView(tv, params);
                            builder.setView(InfoLayout);
                            builder.show();
                        }
                    });
                } else if (url.getPath().endsWith("/api/device/signal")) {
                    if (this.statFragment == null && this.adapter != null && this.adapter.getCount() > 0) {
                        this.statFragment = (statFragment)this.adapter.getItem(0);
                    }

                    if(this.statFragment != null && this.statFragment.getContext() != null) {
                        this.runOnUiThread(new Runnable() {
                            public void run() {
                                statFragment.SetSignal(result);
                                statFragment.SetDevName(myApp.devName);

                                // A non-empty nrdlbandwidth field marks combined 5G+4G; otherwise
                                // the type name from the last status reply is shown.
                                String nrdlbandwidth = getXMLField("nrdlbandwidth", result);
                                if(nrdlbandwidth.length() > 0) {
                                    myApp.netType2 = "5G+4G";
                                } else {
                                    myApp.netType2 = typeStr;
                                }

                                tvNet.setText(myApp.netType2);
                            }
                        });
                    }
                } else if (url.getPath().endsWith("/api/net/current-plmn")) {
                    // Rat code to generation: 7 gives 4g, 2 or 5 give 3g, 0 gives 2g; any other
                    // code gives -1 and leaves netType unchanged.
                    myApp.ispName = " " + getXMLField("ShortName", result);
                    String rat = getXMLField("Rat", result);

                    switch (rat) {
                        case "2":
                        case "5":
                            retry = 1;
                            break;
                        case "7":
                            retry = 0;
                            break;
                        case "0":
                            retry = 3;
                            break;
                        default:
                            retry = -1;
                            break;
                    }

                    switch (retry) {
                        case 0:
                            myApp.netType = "4g";
                            break;
                        case 1:
                        case 2:
                            myApp.netType = "3g";
                            break;
                        case 3:
                            myApp.netType = "2g";
                            break;
                    }
                } else if (url.getPath().endsWith("/api/net/net-mode")) {
                    // The router's current band and mode become MyApp's current values, then the
                    // settings page refreshes its band display.
                    this.lteBand = getXMLField("LTEBand", result);
                    myApp.netMode = getXMLField("NetworkMode", result);
                    myApp.currentBand = lteBand;
                    if (myApp.currentBand != "")
                        UpdateBand();
                } else if (url.getPath().endsWith("/api/sms/sms-count")) {
                    // Unread and inbox counts are compared with the values before this reply; any
                    // change sets readSms, which keeps getStatus requesting counts until an
                    // sms-list reply clears it.
                    String unreadSMS = getXMLField("LocalUnread", result);
                    int ucnt = myApp.smsUCount;
                    int cnt = myApp.smsCount;

                    if (unreadSMS != null && !unreadSMS.equals("")) {
                        myApp.smsUCount = Integer.parseInt(unreadSMS);
                        UpdateSmsBadge();
                    }

                    String allSMS = getXMLField("LocalInbox", result);
                    if (allSMS != null && !allSMS.equals("")) {
                        myApp.smsCount = Integer.parseInt(allSMS);
                        int pcnt;
                        // Pages hold 20 messages: 45 messages give 45/20 = 2 plus 1 = 3 pages, 40
                        // give exactly 2. The SMS pager is rebuilt only when the page count
                        // changes.
                        if (myApp.smsCount % 20 == 0) pcnt = (myApp.smsCount/20);
                        else pcnt = (myApp.smsCount/20)+1;

                        if(myApp.smsPCount != pcnt) {
                            myApp.smsPCount = pcnt;
                            if (smsFragment == null && MainActivity.this.adapter != null && MainActivity.this.adapter.getCount() > 0) {
                                smsFragment = (smsFragment)MainActivity.this.adapter.getItem(3);
                            }

                            if(smsFragment != null && smsFragment.getContext() != null) {
                                MainActivity.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        smsFragment.setPager();
                                    }
                                });
                            }
                        }
                    }

                    if(ucnt != myApp.smsUCount || cnt != myApp.smsCount) {
                        myApp.readSms = true;
                    }
                } else if (url.getPath().endsWith("/api/monitoring/traffic-statistics")) {
                    if (this.statFragment == null && this.adapter != null && this.adapter.getCount() > 0) {
                        this.statFragment = (statFragment)this.adapter.getItem(0);
                    }

                    if(this.statFragment != null && this.statFragment.getContext() != null) {
                        this.runOnUiThread(new Runnable() {
                            public void run() {
                                statFragment.SetDataTimes(result);
                            }
                        });
                    }
                } else if (url.getPath().endsWith("/api/wlan/host-list")) {
                    if (this.speedFragment == null && this.adapter != null && this.adapter.getCount() > 0) {
                        this.speedFragment = (speedFragment)this.adapter.getItem(2);
                    }

                    if(this.speedFragment != null && this.speedFragment.getContext() != null) {
                        this.runOnUiThread(new Runnable() {
                            public void run() {
                                speedFragment.SetData(result);
                            }
                        });
                    }
                } else if (url.getPath().endsWith("/api/sms/sms-list")) {
                    if (this.smsFragment == null && this.adapter != null && this.adapter.getCount() > 0) {
                        this.smsFragment = (smsFragment)this.adapter.getItem(3);
                    }

                    if(this.smsFragment != null && this.smsFragment.getContext() != null) {
                        this.runOnUiThread(new Runnable() {
                            public void run() {
                                smsFragment.SetData(result);
                            }
                        });
                    }
                    // Clearing readSms stops getStatus sending sms-count until readSms is set
                    // again.
                    myApp.readSms = false;
                }
            }
        }
    }

    /**
     * Draws the unread count onto the message icon and installs it as menu item 3's icon, 40 dp
     * while the SMS page is current and 24 dp otherwise.
     */
    public void UpdateSmsBadge()
    {
        badgeSms.setBadgeGravity(BadgeDrawable.TOP_START);

        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        float baseSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
        float imageSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, metrics);

        MyApp myApp = (MyApp) getApplication();
        if(sv.getCurrentItem() == 3)
            imageSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, metrics);

        BitmapDrawable badge = new BitmapDrawable(getResources(), drawTextToBitmap(navigation.getContext(), R.drawable.ic_message_24dp, imageSize, ""+myApp.smsUCount));
        navigation.getMenu().getItem(3).setIcon(badge);
    }

    /**
     * Entries listed by ShowResult, read by its item click handler.
     */
    ArrayList<String> searchList =  new ArrayList<>();

    /**
     * A BitmapDrawable returns its own bitmap at its own size and size is ignored; any other
     * drawable, such as a vector, is drawn onto a new size by size ARGB_8888 bitmap.
     */
    public static Bitmap drawableToBitmap(Drawable drawable, int size)
    {
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            bitmap = bitmapDrawable.getBitmap();
        } else {
            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, size, size);
            drawable.draw(canvas);
        }

        return bitmap;
    }

    /**
     * The bitmap is copied as mutable before drawing, since resource bitmaps are immutable. Counts
     * longer than two characters are drawn as 99+ at a third of the icon size, shorter ones at
     * half: for a 48 px icon, 5 is drawn at 24 px and 120 as 99+ at 16 px. Text is centred
     * horizontally less 1 px and placed at the vertical centre raised by a tenth of the icon size.
     * Any exception returns null.
     */
    public Bitmap drawTextToBitmap(Context gContext, int resId, float imageSize, String gText) {
        try {
            Resources resources = gContext.getResources();
            float scale = resources.getDisplayMetrics().density;
            Bitmap bitmap = drawableToBitmap(getResources().getDrawable(resId, this.getApplication().getTheme()), (int)imageSize);

            Bitmap.Config bitmapConfig = bitmap.getConfig();
            if (bitmapConfig == null) {
                bitmapConfig = Bitmap.Config.ARGB_8888;
            }

            bitmap = bitmap.copy(bitmapConfig, true);
            Canvas canvas = new Canvas(bitmap);

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setTypeface(Typeface.DEFAULT_BOLD);

            int divider = gText.length() > 2 ? 3 : 2;

            paint.setTextSize((int) (imageSize / divider));

            Rect bounds = new Rect();
            if(gText.length() > 2) {
                gText = "99+";
            }
            paint.getTextBounds(gText, 0, gText.length(), bounds);

            float x = ((float) canvas.getWidth() - bounds.width()) / 2f - 1f;
            float y = ((float) canvas.getHeight() + bounds.height()) / 2f - imageSize / 10f;
            canvas.drawText(gText, x, y, paint);

            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Band from the last net-mode read.
     */
    String lteBand = "";
    /**
     * Set when DoResponse sends an antenna request; getStatus clears it on each tick.
     */
    boolean antRec = false;

    /**
     * Sets the flag first so a tick already running skips its later requests, then cancels the
     * timer; StartTimer clears the flag again.
     */
    public void StopTimer()
    {
        cancelTimer = true;
        if(timer != null) {
            timer.cancel();
            timer.purge();
        }
    }

    /**
     * Runs on the Timer thread once per tick. An empty router address stops polling and sends the
     * user to the settings page; otherwise it asks for SMS counts when logged in and flagged, then
     * the status group, then device info or a keep-alive.
     */
    private void getStatus() {
        if (cancelTimer) {
            return;
        }
        MyApp myApp = (MyApp) this.getApplication();
        if (myApp.getIP().equals("")) {
            cancelTimer = true;
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The toast and page switch run on the UI thread because this method runs on
                    // the Timer thread.
                    Toast.makeText(MainActivity.this.activity, MainActivity.this.getResources().getString(R.string.bad_ip), Toast.LENGTH_SHORT).show();
                    MainActivity.this.sv.setCurrentItem(1);
                }
            });
            return;
        }
        if (myApp.logged && myApp.readSms) {
            myApp.routerOp(this.activity, false, "/api/sms/sms-count", "");
        }
        // counter2 starts at 5: the first tick skips the status group unless antenna is set,
        // resets counter2 to 0 and increments it to 1. Each later tick starts at 1, takes the
        // reset branch and ends at 1 again, so the status group goes out once antenna is
        // non-empty, and device information is requested when wanIp is short or seconds is a
        // multiple of 120.
        if (!this.cancelTimer && (this.counter2 == 0 || !this.antenna.equals(""))) {
            myApp.routerOp(this.activity, true, "/api/monitoring/status", "");
            myApp.routerOp(this.activity, true, "/api/monitoring/start_date", "");
            myApp.routerOp(this.activity, true, "/api/monitoring/month_statistics", "");
        }
        try {
            if (this.counter2 == 2 && !this.cancelTimer) {
                this.GetAddonInfo(this.counter2 - 1);
            }
            if (this.counter2 > 2 || this.counter2 == 1) {
                this.counter2 = 0;
                if (myApp.wanIp.length() < 2 || myApp.seconds % 120 == 0) {
                    this.GetAddonInfo(0);
                }
            }
            // Clearing antRec lets the next reply request the antenna setting again if it is still
            // empty.
            this.antRec = false;
            ++this.counter2;
        }
        catch (Exception e) {}
        // seconds counts ticks, about one per second at the timer's 1000 ms rate.
        ++myApp.seconds;
    }

    /**
     * Indexes the table by the numeric type code: 19 gives LTE, 46 gives DC HSPA+, 101 gives LTE.
     * 1011 in either argument gives LTE+. A non-numeric or out-of-range first code returns an
     * empty string; the second code is looked up only when the first lookup left typeName empty.
     */
    private String getNetTypeName(String currentNetworkType, String currentNetworkTypeEx) {
        // Built on first use; indexes must stay contiguous, so gaps are filled with ? entries,
        // because add(index, value) throws when index is past the current size.
        if (this.tn == null || this.tn.size() == 0) {
            this.tn = new ArrayList<String>();
            this.tn.add(0, this.getResources().getString(R.string.no_service));
            this.tn.add(1, "GSM");
            this.tn.add(2, "GPRS");
            this.tn.add(3, "EDGE");
            this.tn.add(4, "WCDMA");
            this.tn.add(5, "HSDPA");
            this.tn.add(6, "HSUPA");
            this.tn.add(7, "HSPA");
            this.tn.add(8, "TDSCDMA");
            this.tn.add(9, "HSPA+");
            this.tn.add(10, "EVDO rev. 0");
            this.tn.add(11, "EVDO rev. A");
            this.tn.add(12, "EVDO rev. B");
            this.tn.add(13, "1xRTT");
            this.tn.add(14, "UMB");
            this.tn.add(15, "1xEVDV");
            this.tn.add(16, "3xRTT");
            this.tn.add(17, "HSPA+64QAM");
            this.tn.add(18, "HSPA+MIMO");
            this.tn.add(19, "LTE");
            this.tn.add(20, "?");
            this.tn.add(21, "IS95A");
            this.tn.add(22, "IS95B");
            this.tn.add(23, "CDMA1x");
            this.tn.add(24, "EVDO rev. 0");
            this.tn.add(25, "EVDO rev. A");
            this.tn.add(26, "EVDO rev. B");
            this.tn.add(27, "Hybrid CDMA1x");
            this.tn.add(28, "Hybrid EVDO rev. 0");
            this.tn.add(29, "Hybrid EVDO rev. A");
            this.tn.add(30, "Hybrid EVDO rev. B");
            this.tn.add(31, "EHRPD rev. 0");
            this.tn.add(32, "EHRPD rev. A");
            this.tn.add(33, "EHRPD rev. B");
            this.tn.add(34, "Hybrid EHRPD rev. 0");
            this.tn.add(35, "Hybrid EHRPD rev. A");
            this.tn.add(36, "Hybrid EHRPD rev. B");
            for (int i = 37; i < 41; ++i) {
                this.tn.add(i, "?");
            }
            this.tn.add(41, "WCDMA");
            this.tn.add(42, "HSDPA");
            this.tn.add(43, "HSUPA");
            this.tn.add(44, "HSPA");
            this.tn.add(45, "HSPA+");
            this.tn.add(46, "DC HSPA+");
            for (int i = 47; i < 61; ++i) {
                this.tn.add(i, "?");
            }
            this.tn.add(61, "TD SCDMA");
            this.tn.add(62, "TD HSDPA");
            this.tn.add(63, "TD HSUPA");
            this.tn.add(64, "TD HSPA");
            this.tn.add(65, "TD HSPA+");
            for (int i = 66; i < 81; ++i) {
                this.tn.add(i, "?");
            }
            this.tn.add(81, "802.16E");
            for (int i = 82; i < 101; ++i) {
                this.tn.add(i, "?");
            }
            this.tn.add(101, "LTE");
        }
        if (!currentNetworkTypeEx.equals("1011") && !currentNetworkType.equals("1011")) {
            String typeName = "";
            try {
                typeName = this.tn.get(Integer.parseInt(currentNetworkType));
            }
            catch (Exception e) {
                return typeName;
            }
            try {
                if (typeName == "") {
                    typeName = this.tn.get(Integer.parseInt(currentNetworkTypeEx));
                }
            }
            catch (Exception ex) {}
            return typeName;
        }
        return "LTE+";
    }


    /**
     * Sends one request when logged in: 0 asks for device information, 1 asks for the antenna
     * setting while it is unknown, and any other value, including 1 once antenna is known, sends a
     * session keep-alive.
     */
    private void GetAddonInfo(int n) {
        if (cancelTimer) {
            return;
        }
        final MyApp myApp = (MyApp)this.getApplication();
        if (myApp.logged) {
            if (n == 0) {
                myApp.routerOp(this.activity, true, "/api/device/information", "");
            } else if (n == 1 && this.antenna.equals("")) {
                myApp.routerOp(this.activity, true, "/api/device/antenna_set_type", "");
            } else {
                myApp.routerOp(this.activity, false, "/api/user/session", "<request><keep>1</keep></request>");
            }
        }
    }

    /**
     * Its reply is handled by the basic_information branch of DoResponse, which fills tvDevName.
     */
    private void getBasic() {
        MyApp myApp = (MyApp)this.getApplication();
        myApp.routerOp(this.activity, false, "/api/device/basic_information", "");
    }

    /**
     * Two presses within 3000 ms exit: polling stops, both widgets get placeholder values (signal
     * percents 100, 20, 140, 0 with dashes; speed zeros with max 100), the activity finishes and
     * the process is killed, ending MyApp's in-memory state. A single press records its time and
     * shows a hint.
     */
    @Override
    public void onBackPressed() {
        Date currentDate = Calendar.getInstance().getTime();
        if (this.backDate != null && currentDate.getTime() - this.backDate.getTime() < 3000L) {
            Toast.makeText(this, this.getResources().getString(R.string.closing_connections), Toast.LENGTH_SHORT).show();
            if (this.timer != null) {
                this.timer.cancel();
            }

            updateWidget(100, "-", 20, "-", 140, "-", 0, "-");

            updateSpeedWidget(0, "-", "", 0, "-", "", 0, "-", "", 0, "-", "", 100);

            setResult(RESULT_CANCELED, null);
            this.finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        } else {
            this.backDate = currentDate;
            Toast.makeText(this, this.getResources().getString(R.string.press_to_exit), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Needs MyApp's enbid value as exactly three ';' parts; the first is turned into band hex by
     * GetBandHex. An 'n' in that hex selects the may-fail message and is removed before sending.
     * The current band and name go to oldBand and oldBandName so the net-mode reply in DoResponse
     * can switch back when automatic restore is on.
     */
    public void Reconnect()
    {
        MyApp ma = (MyApp) getApplication();

        if(!ma.getEnbid().equals(""))
        {
            String split[] = ma.getEnbid().split(";");

            if(split.length == 3) {
                String rawHex = ma.GetBandHex(split[0]);
                boolean nsa = rawHex.contains("n");
                String hex =  rawHex.replace("n", "");

                if(nsa) {
                    Toast.makeText(this, getResources().getString(R.string.reconnecting_may_fail), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, getResources().getString(R.string.reconnecting_in_progress), Toast.LENGTH_SHORT).show();
                }

                ma.reconnection = true;
                ma.oldBand = ma.currentBand;
                ma.oldBandName = ma.currentBandName;
                ChangeBand(getResources().getString(R.string.reconnect), hex, ma.netMode);
            }
            else{
                Toast.makeText(activity, getResources().getString(R.string.cant_reconnect), Toast.LENGTH_LONG).show();
            }
        }
        else{
            Toast.makeText(activity, getResources().getString(R.string.cant_reconnect_empty), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Polling stops whenever the activity leaves the foreground.
        StopTimer();

        fragment = adapter.getItem(sv.getCurrentItem());
        if (fragment != null) {
            fragment.getClass();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Polling restarts only when the stat page is current, matching onPageSelected, where
        // other pages keep it off.
        fragment = adapter.getItem(sv.getCurrentItem());
        if (fragment != null && fragment.getClass() == statFragment.class) {
            StartTimer();
        }
    }

    /**
     * Code 1000 is the first-start wizard and starts the router search whatever its result code.
     * Other results with RESULT_OK carry a band pick: the reconnect name uses the hex extra,
     * otherwise band holds ';' parts with the name at 1 and the band at 2. A type shorter than two
     * characters becomes 00.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MyApp myApp = (MyApp) getApplication();

        if(requestCode == 1000 && settingsFragment != null && activity != null){
            settingsFragment.StartSearch(activity);
        }
        else if (resultCode == RESULT_OK) {
            if(myApp != null) {
                String bandName = data.getStringExtra("band");
                String type = data.getStringExtra("type");

                if(type == "" || type.length() < 2) type = "00";

                if(bandName.equals(getResources().getString(R.string.reconnect))) {
                    String rawHex = data.getStringExtra("hex");
                    boolean nsa = rawHex.contains("n");
                    String hex =  rawHex.replace("n", "");

                    if(nsa) {
                        Toast.makeText(this, getResources().getString(R.string.reconnecting_may_fail), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, getResources().getString(R.string.reconnecting_in_progress), Toast.LENGTH_SHORT).show();
                    }

                    myApp.oldBand = myApp.currentBand;
                    myApp.oldBandName = myApp.currentBandName;
                    ChangeBand(bandName, hex, type);
                }
                else{
                    String[] b = bandName.split(";");

                    // Picking the current band with the current mode changes nothing.
                    if (myApp.currentBand.equals(b[2]) && type.equals(myApp.netMode)) {
                        Toast.makeText(this, getResources().getString(R.string.nothing_changed), Toast.LENGTH_SHORT).show();
                    } else {
                        // The recent list is a '|' separated string of band entries. Older entries
                        // with the same band as the pick are dropped and only the first ten old
                        // positions are considered, so the new entry plus up to ten older ones are
                        // saved, newest first: recent A|B with B matching the pick becomes pick|A.
                        String prev = myApp.getRecent();

                        if (prev != "") {
                            String[] pr = prev.split("\\|");
                            prev = "";
                            for (int i = 0; i < pr.length; i++) {
                                String[] band1 = pr[i].split(";");
                                if (!b[2].equals(band1[2]) && i < 10) {
                                    prev = prev + (prev == "" ? "" : "|") + pr[i];
                                }
                            }
                        }

                        myApp.setRecent(bandName + (prev == "" ? "" : "|" + prev));
                        ChangeBand(b[1], b[2], type);
                    }
                }
            }
        }

        // The stat page's recorded info is refreshed after every activity result, not only after
        // band changes.
        if(adapter != null && adapter.getCount() > 1) {
            ((statFragment) adapter.getItem(0)).SetRecInfo();
        }
    }

    /**
     * Forwards to the settings page to show the stored previous router's data.
     */
    public void SetPrevRouterBtn()
    {
        if(settingsFragment != null) {
            settingsFragment.SetPrevData();
        }
    }

    /**
     * Passes the previous router text to the stat page's button.
     */
    public void SetPrevRouterBtn2(String prev)
    {
        if(statFragment != null) {
            statFragment.SetBtnPrevRouter(prev);
        }
    }
}
