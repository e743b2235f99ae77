/*
 * Builds the settings screen and keeps it in step with the values stored in MyApp. onCreateView
 * binds the layout's views, fills them from MyApp and installs listeners that write each change
 * straight back. Its buttons open dialogs for the speed-test history, a router restart, a network
 * search and band selection. Router credentials go from the three text fields through
 * SaveSettings, which validates them, stores a hashed and a plain password and restarts
 * MainActivity's timer; SetPrevData swaps them with the stored previous-router entry. Boolean
 * flags let spinner callbacks caused by initial or programmatic selection be told apart from user
 * choices, and the public setters only work after onCreateView has created the views.
 */
package pl.eldazo.huactrlpro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import pl.eldazo.huactrlpro.adapters.RecyclerAdapter;
import pl.eldazo.huactrlpro.adapters.SpeedsAdapter;
import pl.eldazo.huactrlpro.model.SpeedItem;

public class settingsFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    /**
     * Theme index last taken from MyApp in onCreateView or passed to SetTheme; SetTheme only
     * stores it and does not move the spinner.
     */
    private int _sTheme=0;
    /**
     * True until the theme spinner's first selection callback, so the restart toast is shown only
     * for later user changes.
     */
    private boolean initThemeSpinner=true;
    /**
     * Set true while UpdateBand works out the band label and false again once the label is set.
     */
    private boolean init;

    private OnFragmentInteractionListener mListener;
    public settingsFragment() {
    }
    /**
     * Standard factory: the two strings travel in the arguments Bundle so they survive
     * re-creation, and onCreate reads them back.
     */
    public static settingsFragment newInstance(String param1, String param2) {
        settingsFragment fragment = new settingsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    private MainActivity mainActivity;


    /**
     * Gate for sending an antenna command: SetAntenna clears it before a programmatic selection,
     * so the callback that selection causes only re-arms it instead of sending a request.
     */
    private boolean canSetAntenna=false;
    /**
     * True only for the antenna spinner's first callback, which must never send a command.
     */
    private boolean initAntenna=true;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment must be hosted by MainActivity, and its application must be MyApp;
        // otherwise these casts throw.
        mainActivity=(MainActivity)getActivity();
        MyApp app=(MyApp)mainActivity.getApplication();
        // Inflate the layout for this fragment
        View v= inflater.inflate(R.layout.fragment_settings, container, false);
        etUser =v.findViewById(R.id.etUser);
        etPass=v.findViewById(R.id.etPass);
        etIP =v.findViewById(R.id.etIP);
        btnTests=v.findViewById(R.id.btnTests);
        btnRestart=v.findViewById(R.id.btnRestart);
        btnSave=v.findViewById(R.id.btnSave);
        btnSetBand=v.findViewById(R.id.btnSetBand);
        btnFind=v.findViewById(R.id.btnFind);
        btnPrevRouter=v.findViewById(R.id.btnPrevRouter);
        btnShowPass=v.findViewById(R.id.btnShowPass);
        llAntenna=v.findViewById(R.id.llAntenna);
        sAntenna=v.findViewById(R.id.sAntenna);
        sTheme=v.findViewById(R.id.sTheme);

        sChartsRange=v.findViewById(R.id.sChartsRange);
        // The stored range is turned into a string and compared as text with each array entry, so
        // it matches only when the spelling is identical; if nothing matches, index 0 is selected,
        // and on duplicates the last match wins.
        final List<String> chartsRange= Arrays.asList(getResources().getStringArray(R.array.crange));
        String currentChartRange=""+app.getChartsRange();
        int curRange=0;
        for(int i=0;i<chartsRange.size();i++){
            if(currentChartRange.equals(chartsRange.get(i))){
                curRange=i;
            }
        }
        sChartsRange.setSelection(curRange);

        cbLineChartsExpanded=v.findViewById(R.id.cbLineChartsExpanded);
        cbLineChartsExpanded.setChecked(app.getChartVisible());
        cbLineChartsValues=v.findViewById(R.id.cbLineChartsValues);
        cbLineChartsValues.setChecked(app.getChartValues());

        cbKeepScreenOn=v.findViewById(R.id.cbKeepScreenOn);
        cbKeepScreenOn.setChecked(app.getKeepScreenOn());

        cbLineChartsExpanded.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                app.setChartVisible(isChecked);
            }
        });
        cbLineChartsValues.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                app.setChartValues(isChecked);
            }
        });

        cbKeepScreenOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                app.setKeepScreenOn(isChecked);
                // The keep-screen-on change is stored right away but only takes effect after a
                // restart, hence the toast.
                Toast.makeText(mainActivity,getResources().getString(R.string.please_restart_app),Toast.LENGTH_SHORT).show();
            }
        });

        sChartsRange.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Entries of R.array.crange must parse as floats, or this throws on selection.
                app.setChartsRange(Float.parseFloat(chartsRange.get(i)));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        sTheme.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Only a real change is stored; the initThemeSpinner check then suppresses the
                // toast for the callback caused by setSelection below.
                if(app.getMyTheme()!=i) {
                    app.setMyTheme(i);
                    if(!initThemeSpinner) {
                        Toast.makeText(mainActivity, getResources().getString(R.string.please_restart_app), Toast.LENGTH_SHORT).show();
                    }
                }
                initThemeSpinner=false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Listener is attached before the selection is set, so the first callback meets
        // initThemeSpinner still true.
        _sTheme=app.getMyTheme();
        sTheme.setSelection(_sTheme);

        sAntenna.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // First callback: initAntenna is true, so this only sets canSetAntenna. Later user
                // picks send antenna_set_type with the spinner index as value and record it in
                // antenna2. A callback right after SetAntenna cleared the flag just re-arms it.
                if(canSetAntenna&&!initAntenna) {
                    mainActivity.StopTimer();
                    final String reqData = String.format("<request><antennasettype>%s</antennasettype></request>",""+i);
                    mainActivity.antenna2=""+i;
                    RunRouterCmd(true,"/api/device/antenna_set_type",reqData,true);
                } else
                    canSetAntenna=true;

                initAntenna=false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        btnShowPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 129 is TYPE_CLASS_TEXT (1) plus TYPE_TEXT_VARIATION_PASSWORD (128); each click
                // toggles between that masked type and plain text (1), and swaps the icon to match
                // the state it leaves.
                int type=etPass.getInputType();
                etPass.setInputType(type==129?1:129);
                btnShowPass.setImageResource(type==129?R.drawable.ic_baseline_password_24:R.drawable.ic_eye_24dp);
            }
        });



        btnTests.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Router polling is stopped before the history dialog is shown.
                mainActivity.StopTimer();

                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                View title = app.createTitle(mainActivity,R.drawable.ic_baseline_speed_24,Color.WHITE,getResources().getString(R.string.tests));
                builder.setCustomTitle(title);
                final ListView lv=new ListView(mainActivity);

                List<SpeedItem> lst=new ArrayList<>();
                try {
                    // speed.tcd holds one test per line as semicolon-separated fields: time,
                    // download and upload (their arrow characters are stripped), and optionally
                    // eNB id, ISP and band name. Lines with fewer than three fields are skipped.
                    FileInputStream fis = mainActivity.openFileInput("speed.tcd");
                    InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.UTF_8);
                    StringBuilder sb = new StringBuilder();
                    try (BufferedReader reader = new BufferedReader(isr)) {
                        String line = reader.readLine();
                        while (line != null) {
                            String[] arr=line.split(";");
                            if(arr.length>=3) {
                                SpeedItem item = new SpeedItem();
                                item.time = arr[0];
                                item.download = arr[1].replace("\u2193", "");
                                item.upload = arr[2].replace("\u2191", "");

                                if(arr.length>3) {
                                    item.enbid=arr[3];
                                    item.isp=arr[4];
                                    item.bandName=arr[5];
                                }

                                lst.add(item);
                            }
                            line = reader.readLine();
                        }
                    } catch (IOException e) {

                    } finally {
                        String contents = sb.toString();
                    }
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }

                if(lst.size()>0) {
                    // Reversed so the last line in the file, the most recent appended test, is
                    // listed first.
                    Collections.reverse(lst);
                    lv.setAdapter(new SpeedsAdapter(mainActivity, lst));

                    builder.setPositiveButton(getResources().getString(R.string.close),null);
                    // Clear asks for a second confirmation; only Yes deletes speed.tcd from the
                    // app's files directory, and the toast reports whether the delete succeeded.
                    builder.setNegativeButton(getResources().getString(R.string.clear),new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            AlertDialog.Builder ab=new AlertDialog.Builder(mainActivity);
                            ab.setMessage(R.string.delete);
                            ab.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                    dialogInterface.dismiss();
                                    File path = mainActivity.getFilesDir();
                                    File file = new File(path, "speed.tcd");
                                    boolean b=file.delete();

                                    Toast.makeText(mainActivity,b?getResources().getString(R.string.deleted): getResources().getString(R.string.no_deleted),Toast.LENGTH_SHORT).show();
                                }
                            });

                            ab.setNegativeButton(R.string.no,null);
                            ab.show();
                        }
                    });

                    builder.setView(lv);
                    builder.show();

                }else{
                    // A missing or empty file leaves the list empty, so only this toast is shown
                    // and no dialog.
                    Toast.makeText(mainActivity,R.string.no_entries,Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnRestart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainActivity.StopTimer();
                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                View title = app.createTitle(mainActivity,R.drawable.ic_refresh_black_24dp,Color.WHITE,app.devName);

                builder.setCustomTitle(title);

                final TextView atext=new TextView(mainActivity);
                atext.setText(getResources().getString(R.string.restart_router));
                final TextView atext2=new TextView(mainActivity);
                atext2.setText(getResources().getString(R.string.restart_router_att));
                atext2.setTextSize(10);

                builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Sent only after Yes; the command goes through RunRouterCmd, which stops
                        // the timer and runs the request asynchronously.
                        RunRouterCmd(true,"/api/device/control","<request><Control>1</Control></request>",false);
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.no), null);
                LinearLayout layout = new LinearLayout(mainActivity);
                LinearLayout.LayoutParams llParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                llParam.setMargins(50,50,10,10);
                layout.addView(atext,llParam);
                layout.addView(atext2,llParam);
                builder.setView(layout);
                builder.show();
            }
        });

        etUser.setText(app.getUserName());
        etPass.setText(app.getPassO());
        etIP.setText(app.getIP());

        // The previous-router entry is semicolon separated, as user;pass;ip with an optional
        // fourth device-name field. Four or more fields give a label of name over a small ip,
        // three give the ip alone. Otherwise the first five characters of a longer first field are
        // shown, or the whole string.
        String prevRouter=app.getPrevRouter();
        if(!prevRouter.isEmpty()){
            String[] arr=prevRouter.split(";");
            if(btnPrevRouter!=null) {
                if(arr.length>3) {
                    btnPrevRouter.setText(Html.fromHtml(arr[3] + "<br><small>" + arr[2] + "</small>"));
                }else if(arr.length>2){
                    btnPrevRouter.setText(arr[2]);
                }else if(arr.length>0&&arr[0].length()>5){
                    btnPrevRouter.setText(arr[0].substring(0,5));
                }else
                    btnPrevRouter.setText(prevRouter);

                btnPrevRouter.setVisibility(View.VISIBLE);
            }
        }else{
            if(btnPrevRouter!=null) {
                btnPrevRouter.setVisibility(View.GONE);
            }

        }
        // Swaps to the previous router, then tells MainActivity the device name that SetPrevData
        // has just loaded.
        btnPrevRouter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SetPrevData();
                mainActivity.SetCurRouterName(app.devName);
            }
        });

        btnFind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StartSearch(mainActivity);
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SaveSettings(true);
            }
        });

        Spinner sSpeedMax=v.findViewById(R.id.sSpeedMax);
        // Maps the stored maximum speed to a spinner index: 100 to 0, 1000 to 1, 10000 to 2, and
        // any other value to 0. The listener below maps it back the same way.
        switch (app.getMaxSpeed()){
            case 100:
                sSpeedMax.setSelection(0);
                break;
            case 1000:
                sSpeedMax.setSelection(1);
                break;
            case 10000:
                sSpeedMax.setSelection(2);
                break;
            default:
                sSpeedMax.setSelection(0);
                break;
        }

        sSpeedMax.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                switch (i){
                    case 0:
                        app.setMaxSpeed(100);
                        break;
                    case 1:
                        app.setMaxSpeed(1000);
                        break;
                    case 2:
                        app.setMaxSpeed(10000);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Empty argument makes UpdateBand derive the label from MyApp's current band rather than
        // use a given text.
        UpdateBand("");

        btnSetBand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i=new Intent(mainActivity,BandActivity.class);
                // Band choice happens in BandActivity; its result comes back under request code
                // 10.
                startActivityForResult(i,10);
            }
        });

        return v;
    }

    private Button btnSetBand;
    /**
     * Builds the network search dialog. The list starts from MyApp's saved IP entries and the user
     * can edit it or add rows before starting the search.
     */
    public void StartSearch(Activity activity){
        try{
            MyApp app=(MyApp)activity.getApplication();
            RelativeLayout rl=new RelativeLayout(activity);
            LinearLayout.LayoutParams lpp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,  LinearLayout.LayoutParams.WRAP_CONTENT);
            lpp.setMargins(10, 10, 10, 10);


            AlertDialog.Builder srch = new AlertDialog.Builder(activity);
            srch.setCancelable(false);

            View title = app.createTitle(activity,R.drawable.ic_baseline_wifi_find_24,Color.WHITE,getResources().getString(R.string.searching_opt));
            srch.setCustomTitle(title);
            LinearLayout ll=new LinearLayout(activity);
            ll.setOrientation(LinearLayout.VERTICAL);



            final ArrayList<HashMap<String, String>> networklist = new ArrayList<>();
            // app.init stays true while the dialog is built and is cleared by the OnShowListener
            // once it is on screen.
            app.init=true;

            List<SpeedItem> lst=new ArrayList<>();
            // Saved entries are separated by semicolons; each one is a single address or a from-to
            // range joined by a dash.
            String[] arr = app.getIPs().split(";");
            for (int i = 0; i < arr.length; i++) {
                SpeedItem item = new SpeedItem();
                item.bandName = arr[i];
                lst.add(item);
            }

            for (int i = 0; i < arr.length; i++) {
                HashMap<String, String> ip = new HashMap<>();
                String val = arr[i];
                // A range yields separate from and to values, and only the first two parts of a
                // split are used. A single address is stored as both, so every row has the same
                // two keys for RecyclerAdapter.
                if (val.contains("-")) {
                    String[] val2 = val.split("-");
                    ip.put("from", val2[0]);
                    ip.put("to", val2[1]);
                } else {
                    ip.put("from", val);
                    ip.put("to", val);
                }
                networklist.add(ip);
            }

            RecyclerView recyclerView = new RecyclerView(activity);
            recyclerView.setLayoutManager(new LinearLayoutManager(activity));
            final RecyclerAdapter adapter = new RecyclerAdapter(activity, recyclerView, networklist);
            TextView t=new TextView(activity);
            t.setText(getResources().getString(R.string.searching_list));
            ll.addView(t);

            Button btnAdd=new Button(activity);
            btnAdd.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_baseline_playlist_add_24, 0);
            btnAdd.setText(getResources().getString(R.string.add));
            btnAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    adapter.AddNew();
                }
            });
            ll.addView(btnAdd);
            recyclerView.setAdapter(adapter);
            ll.addView(recyclerView);
            rl.addView(ll,lpp);
            srch.setView(rl);
            srch.setPositiveButton(R.string.search, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    final ProgressDialog progress = new ProgressDialog(activity);
                    progress.setCancelable(true);
                    progress.setIndeterminate(false);
                    progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

                    progress.setMessage(getResources().getString(R.string.searching_huawei));
                    progress.setMax(100);
                    progress.show();

                    // Search uses the rows as edited in the adapter, not the saved list, and
                    // NetworkSearch runs with execute().
                    ArrayList<HashMap<String, String>> nl = adapter.GetResult();
                    final NetworkSearch ns=new NetworkSearch(activity,nl);
                    ns.execute();

                    final Timer timer=new Timer();
                    // Every 300 ms after a 300 ms delay the search's percent is copied to the
                    // progress bar on the UI thread. The timer cancels itself and closes the
                    // dialog once percent reaches exactly 100.
                    timer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progress.setProgress(ns.percent);
                                }
                            });

                            if(ns.percent==100) {
                                timer.cancel();
                                progress.dismiss();
                            }
                        }
                    },300,300);


                }
            });

            srch.setNegativeButton(R.string.cancel, null);

            AlertDialog ad = srch.create();
            ad.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    app.init=false;
                }
            });
            ad.show();
            // Clearing these flags after show lets the EditTexts inside the dialog take focus and
            // bring up the soft keyboard.
            ad.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
        catch (Exception ex){
            // Any exception while building the dialog ends here and is shown as a short toast with
            // its message.
            Toast.makeText(activity,ex.getMessage(),Toast.LENGTH_SHORT).show();
        }

    }




    /**
     * Returns the fields as user;pass;ip, with the password in plain text, or an empty string when
     * no activity is attached. As a side effect it relabels the previous-router button with the
     * current device name over the ip and passes the same label to MainActivity.
     */
    public String GetCurrentData(){
        if(mainActivity==null)
            mainActivity=(MainActivity)getActivity();
        if(mainActivity==null)
            return "";
        MyApp app=(MyApp)mainActivity.getApplication();
        String user= etUser.getText().toString();
        String pass= etPass.getText().toString();
        String ip= etIP.getText().toString();
        String data=user+";"+pass+";"+ip;
        String prevData=app.devName+"<br><small>"+ip+"</small>";
        btnPrevRouter.setText(Html.fromHtml(prevData));
        if(btnPrevRouter!=null){
            btnPrevRouter.setVisibility(View.VISIBLE);
        }

        mainActivity.SetPrevRouterBtn2(prevData);
        return data;

    }


    /**
     * Swaps current and previous router. The current fields are read first, before they are
     * overwritten, and stored as the new previous entry. The old entry's fields (user, pass, ip,
     * optional device name) are loaded into the views, then saved without a toast. Missing fields
     * leave the views unchanged.
     */
    public void SetPrevData(){
        String data=GetCurrentData();

        MyApp app=(MyApp)mainActivity.getApplication();
        String old=app.getPrevRouter();
        String[] arr=old.split(";");
        app.setPrevRouter(data);

        if(arr.length>0)
            etUser.setText(arr[0]);
        if(arr.length>1)
            etPass.setText(arr[1]);
        if(arr.length>2)
            etIP.setText(arr[2]);
        if(arr.length>3)
            app.devName=arr[3];

        SaveSettings(false);
    }

    /**
     * Stops the timer and sets app.lock before validating. On any validation failure a toast names
     * the field, lock remains true and the timer is not restarted. Success stores settings, clears
     * lock, restarts the timer only if ip, password and user are all non-empty, and switches to
     * tab 0.
     */
    public void SaveSettings(boolean showMessage){
        MyApp app=(MyApp)mainActivity.getApplication();
        mainActivity.StopTimer();
        app.lock =true;
        etUser.clearFocus();
        etPass.clearFocus();
        etIP.clearFocus();
        String user=etUser.getText().toString();
        String pass= etPass.getText().toString();
        String ip=etIP.getText().toString();


        if (user.length()<3) {
            Toast.makeText(mainActivity,getResources().getString(R.string.type_user),Toast.LENGTH_SHORT).show();
        }else if (pass.length()<3){
            Toast.makeText(mainActivity,getResources().getString(R.string.type_pass),Toast.LENGTH_SHORT).show();
        }
        else if(ip.length()<7 || ip.split("\\.").length!=4){
            Toast.makeText(mainActivity,getResources().getString(R.string.type_ip),Toast.LENGTH_SHORT).show();
        }else {

            // Stored password is SHA-256 of the UTF-8 text as 64 lowercase hex characters, whose
            // bytes are then Base64-encoded without line breaks. The plain text is passed
            // alongside it.
            pass = Base64.encodeToString(GetSHA256(pass).getBytes(), Base64.NO_WRAP);
            app.setUserSettings(user, pass, etPass.getText().toString(), ip);
            app.lock =false;
            if(!app.getIP().equals("")&&!app.getPass().equals("")&&!app.getUserName().equals("")){
                mainActivity.StartTimer();
            }

            mainActivity.SetTab(0);
            if(showMessage)
            Toast.makeText(mainActivity,getResources().getString(R.string.settings_saved),Toast.LENGTH_SHORT).show();
        }
    }

    private EditText etUser,etPass,etIP;
    private Button btnTests,btnRestart;
    private Button btnSave,btnFind,btnPrevRouter;
    private ImageButton btnShowPass;
    private LinearLayout llAntenna;
    private Spinner sAntenna,sTheme,sChartsRange;
    private CheckBox cbLineChartsExpanded,cbKeepScreenOn,cbLineChartsValues;
    public void SetIP(String ip){
        etIP.setText(ip);
    }
    public void SetTheme(int theme){
        _sTheme=theme;
    }

    /**
     * Does nothing before onCreateView has run. An empty or missing antenna value hides the
     * antenna row. Otherwise the value is parsed as the spinner index, so a non-numeric value
     * throws here.
     */
    public void SetAntenna(){
        if(llAntenna==null)
            return;

        // Cleared so that the callback caused by setSelection does not send a command. When the
        // spinner already shows the value no callback comes, so the flag is set true directly.
        canSetAntenna=false;
        if(mainActivity!=null&&mainActivity.antenna!=null&&!mainActivity.antenna.equals("")) {
            int curr= Integer.parseInt(mainActivity.antenna);
            if(sAntenna.getSelectedItemPosition()!=curr)
                sAntenna.setSelection(curr);
            else
                canSetAntenna=true;

            if(llAntenna!=null)
                llAntenna.setVisibility(View.VISIBLE);
        }else if(llAntenna!=null) {
            llAntenna.setVisibility(View.GONE);
        }

    }

    /**
     * On any exception this returns an empty string, so SaveSettings would then store the encoding
     * of an empty string.
     */
    private String GetSHA256(String passwordToHash){
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");

            md.update(passwordToHash.getBytes(StandardCharsets.UTF_8));
            byte[] bytes = md.digest();
            //Get complete hashed password in hex format
            return String.format("%064x", new BigInteger(1, bytes));
        }
        catch (Exception e)
        {
            return "";
        }
    }

    /**
     * Stops the timer and hands the request to MyApp.routerOp. Any exception becomes an error
     * toast, and the return value is always an empty string.
     */
    private String RunRouterCmd(boolean async, String path, String data, boolean nonModal){
       try{
           mainActivity.StopTimer();
           ((MyApp)mainActivity.getApplication()).routerOp(mainActivity,async,path,data);
       }catch (Exception ex){
           Toast.makeText(mainActivity,getResources().getString(R.string.error)+"!",Toast.LENGTH_SHORT).show();
       }
        return "";
    }


    /**
     * Sets the band button label. A non-empty argument is used as is. With an empty argument the
     * label comes, in order, from the first recent entry if its band matches the current one, then
     * from the known band list, then from decomposing the current band's hex mask.
     */
    public void UpdateBand(String band){
        try{
            MyApp app=(MyApp) mainActivity.getApplication();
            if(app.currentBand!="") {
                init=true;

                if (band.equals("")) {
                    boolean bandSet = false;
                    String s = app.getRecent();
                    if (s != "") {
                        // Recent entries are separated by a vertical bar with semicolon-separated
                        // fields; field 2 is the band's hex value and field 1 its label.
                        String[] arr1 = s.split("\\|");
                        if (arr1.length > 0) {
                            String[] cr = arr1[0].split(";");
                            if (cr[2].equals(app.currentBand)) {
                                bandSet = true;
                                btnSetBand.setText(cr[1]);
                            }
                        }
                    }

                    if (!bandSet) {
                        List<Band> bands = app.getBands();
                        int idx = app.getIndexByHex(bands, app.currentBand);
                        if (idx >= 0) {
                            btnSetBand.setText(bands.get(idx).name);
                        } else {
                            // Current band is read as hexadecimal; a value too large for a long
                            // throws and ends in the silent catch, leaving the label unchanged.
                            Long hexValue = Long.decode("0x" + app.currentBand);
                            if (hexValue > 0) {
                                List<String> lst = Arrays.asList(getResources().getStringArray(R.array.bands));
                                Collections.reverse(lst);
                                String bandNames="";

                                // subtract each band's mask from the combined value, largest first
                                for (int i = 0; i < lst.size(); i++) {
                                    // Each array entry loses its first character and the part
                                    // before its first dash is taken as the band number, whose
                                    // mask MyApp supplies in hex.
                                    Long bandMask=Long.parseLong(app.getHexByBandNo(Integer.parseInt(lst.get(i).substring(1).split("-")[0])), 16);
                                    // A mask is taken whenever it does not exceed what remains:
                                    // value 5 with masks 4, 2, 1 in that order takes 4 (leaving
                                    // 1), skips 2, takes 1 (leaving 0) and stops, giving two names
                                    // joined by a plus sign.
                                    if ((hexValue-bandMask)>= 0) {
                                        hexValue-=bandMask;
                                        bandNames += (bandNames == "" ? "" : " + ") + lst.get(i);
                                    }
                                    if (hexValue == 0)
                                        break;
                                }
                                btnSetBand.setText(bandNames);
                            } else
                                btnSetBand.setText("");
                        }
                    }
                } else {
                    btnSetBand.setText(band);
                }
                init = false;
            }
        }catch (Exception ex){

        }
    }


    /**
     * Forwards the uri to the listener only when one is set; onDetach clears it.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
