/*
 * Shows one page of received SMS messages read from the router and lets the user delete a message
 * or mark it as read. Start runs a timer that every 5 seconds sends, through the activity's
 * routerOp, either a count request or, when app.readSms is set, a request for page curPage.
 * SetData turns a list response into numbered rows, and picking a page in the radio group changes
 * curPage and sets readSms so the next tick fetches that page. Confirming a delete stores the row
 * in curSms/curSmsLine before sending the command, and DeleteCurSmsView later removes those views,
 * renumbers the rows and updates the counts and pager.
 */
package pl.eldazo.huactrlpro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class smsFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private LinearLayout llSms;
    private RadioGroup rgPager;
    private TextView tvPager;

    private int pixels;
    private int pixels2;

    private Timer timer;
    private MyApp app;
    /**
     * True only while setPager rebuilds the radio buttons, so the checked-change listener ignores
     * checks made during the rebuild.
     */
    private boolean isPagerConfig=false;
    /**
     * 1-based page number, used both as the PageIndex of the list request and as the id of the
     * matching radio button.
     */
    private int curPage=1;

    private OnFragmentInteractionListener mListener;
    /**
     * Row and divider waiting for removal after a delete is confirmed; only one is held at a time,
     * so a second confirmation overwrites the first.
     */
    View curSms=null;
    View curSmsLine=null;

    private TextView tvSmsLbl;
    private float scale;
    private MainActivity activity;
    /**
     * Number of rows shown on the current page, for the "shown/total" label.
     */
    int curPageCount=0;

    public smsFragment() {
        // Required empty public constructor
    }

    /**
     * Stores both strings in the argument bundle under ARG_PARAM1 and ARG_PARAM2.
     */
    public static smsFragment newInstance(String param1, String param2) {
        smsFragment fragment = new smsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // app and activity are set here, and the timer task and SetData read them, so Start and
        // SetData depend on this view having been created.
        app = (MyApp) getActivity().getApplication();
        View view=inflater.inflate(R.layout.fragment_sms, container, false);

        activity = (MainActivity) getActivity();
        tvPager=view.findViewById(R.id.tvPager);
        llSms=view.findViewById(R.id.llSms);
        tvSmsLbl=view.findViewById(R.id.tvSmsLbl);

        this.rgPager=view.findViewById(R.id.rgPager);
        this.setPager();
        rgPager.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // checkedId is the button id, which setPager makes equal to the page number, so it
                // can be stored directly as curPage.
                if (curPage!=checkedId && isPagerConfig==false) {
                    curPage=checkedId;
                    // Switches the next timer tick from a count request to a list request for the
                    // new page.
                    app.readSms=true;
                    tvPager.setText(getResources().getString(R.string.page_X,checkedId+""));

                }
            }
        });


        scale = getContext().getResources().getDisplayMetrics().density;
        // Rounds dp to pixels: at density 2.0, 48 * 2 + 0.5 = 96.5, cast to 96; 44 dp gives 88.
        pixels = (int) (48 * scale + 0.5f);
        pixels2 = (int) (44 * scale + 0.5f);

        return view;
    }

    /**
     * Creates one radio button per page in app.smsPCount with ids 1..count and checks the one
     * equal to curPage; with a count of 0 the group is left empty. Does nothing before
     * onCreateView has set rgPager.
     */
    public void setPager() {
        if (rgPager!=null)
        {
            rgPager.removeAllViews();
            // suppress the checked-change listener while the buttons are rebuilt
            isPagerConfig=true;
            for (int i=0; i<app.smsPCount; i++) {
                RadioButton k=new RadioButton(activity);
                k.setId(i+1);
                k.setChecked((i+1)==curPage);
                rgPager.addView(k,i);
            }
            isPagerConfig=false;
        }

    }

    /**
     * A cancelled Timer cannot be rescheduled, which is why Start always creates a new one.
     */
    public void Stop()
    {
        if (timer!=null) {
            timer.cancel();
            timer.purge();
        }
    }

    public void Start()
    {
        // Each call replaces the timer field with a new Timer, so Stop cancels only the one
        // created most recently.
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // The task runs on the timer thread, and app is filled in from the activity here
                // if it is still null.
                if (app==null && activity!=null)
                    app = (MyApp) activity.getApplication();

                if (app!=null && app.readSms)
                {
                            // Asks for 20 messages of page curPage; the 20 must match the row
                            // numbering in SetData and the page-count arithmetic in
                            // DeleteCurSmsView.
                            RunRouterCmd("/api/sms/sms-list",
                                "<request>\n" +
                                        "    <PageIndex>"+curPage+"</PageIndex>\n" +
                                        "    <ReadCount>20</ReadCount>\n" +
                                        "    <BoxType>1</BoxType>\n" +
                                        "    <SortType>0</SortType>\n" +
                                        "    <Ascending>0</Ascending>\n" +
                                        "    <UnreadPreferred>0</UnreadPreferred>\n" +
                                        "</request>");

                }
                else
                {
                            RunRouterCmd("/api/sms/sms-count", "");
                }
            }
        };
        // Runs the first request at once, then every 5000 ms.
        timer.scheduleAtFixedRate(task, 0, 5000);
    }

    /**
     * Takes the text between the first Messages tags and splits it on each opening Message tag.
     * Pieces that are empty after the closing tag is removed are skipped. The four lists are
     * filled in step, so one index gives the same message's text, phone, router index and read
     * flag.
     */
    public void SetData(String xml) {
        final List<Spanned> li = new ArrayList<Spanned>();
        final List<String> phones = new ArrayList<String>();
        final List<String> indexes = new ArrayList<String>();
        final List<Boolean> smsread = new ArrayList<Boolean>();

        if (xml.contains("Messages")) {
            String xListTmp = xml.split("<Messages>")[1];
            xListTmp = xListTmp.split("</Messages>")[0];
            if (!xListTmp.equals("")) {
                String[] xList = xListTmp.split("<Message>");
                if (xList.length > 0) {

                    for (int i = 0; i < xList.length; i++) {

                        String xItem = xList[i].replace("</Message>", "");
                        if (!xItem.equals("")) {
                            String phone = activity.getXMLField("Phone", xItem);
                            String content = activity.getXMLField("Content", xItem);
                            if (phone != "" && content != "") {
                                String index = activity.getXMLField("Index", xItem);
                                String date = activity.getXMLField("Date", xItem);
                                // A Smstat value of "1" counts as read; any other value, including
                                // a missing field, counts as unread and gets the eye button.
                                Boolean smsRead = activity.getXMLField("Smstat",xItem).equals("1");
                                li.add(Html.fromHtml(
                                        String.format(
                                                " <font color=gray><small><b>%s</b></small></font> %s<br>" +
                                                        "<font color=gray><small><b>%s</b></small></font> %s<br><br>" +
                                                        " <font color=gray><small><b>SMS</b></small></font> %s",
                                                getResources().getString(R.string.phone),
                                                phone,
                                                getResources().getString(R.string.date),
                                                date,
                                                content)));
                                phones.add(phone);
                                indexes.add(index);
                                smsread.add(smsRead);

                            }
                        }
                    }
                }
            }
        }
        // Old rows are cleared even when nothing was parsed, so an empty response leaves the list
        // empty.
        llSms.removeAllViews();

        if (li.size() > 0) {
            DisplayMetrics displayMetrics =new  DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, displayMetrics);
            // Conversions truncate to whole pixels.
            int size24 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, displayMetrics);
            // At density 2.0, 24 dp is 48 px, 32 dp is 64 px and 5 dp is 10 px.
            int size32 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, displayMetrics);
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, displayMetrics);


            // Each message becomes a RelativeLayout with the number badge and text, a trash
            // button, an eye button if unread, and a 1 px divider after it in llSms.
            for (int i = 0; i < li.size(); i++) {
                final RelativeLayout rrSms=new RelativeLayout(activity);
                final View line=new View(activity);
                // A final copy of i, because the click listeners run later and use it to index
                // phones and indexes.
                final int position = i;

                RelativeLayout.LayoutParams pTrash=new
                        RelativeLayout.LayoutParams(size24,size24);
                // The trash button sits size24 in from the right edge and margin down from the
                // top.
                pTrash.setMargins(0,margin,size24,0);
                pTrash.addRule(RelativeLayout.ALIGN_PARENT_END,RelativeLayout.TRUE);

                RelativeLayout.LayoutParams pEye=new
                        RelativeLayout.LayoutParams(size24,size24);
                // Puts the eye button left of the trash button. The trash ends at 2*size24 from
                // the right edge, and the eye's margin adds 2*margin as a gap. At density 2.0:
                // 2*48 + 2*10 = 116 px.
                pEye.setMargins(0,margin,(size24*2)+margin+margin,0);

                pEye.addRule(RelativeLayout.ALIGN_PARENT_END,RelativeLayout.TRUE);

                LinearLayout.LayoutParams pBtn32=new LinearLayout.LayoutParams(size32, size32);
                final LinearLayout lv=new LinearLayout(activity);
                LinearLayout lvNr=new LinearLayout(activity);

                lv.setOrientation(LinearLayout.HORIZONTAL);
                lvNr.setOrientation(LinearLayout.VERTICAL);
                final Button bDel=new Button(activity);
                final Button bEye=new Button(activity);

                bDel.setBackgroundResource((R.drawable.ic_delete));
                bEye.setBackgroundResource((R.drawable.ic_eye_24dp));

                bDel.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(getResources().getString(R.string.are_you_sure_to));
                        builder.setMessage(getResources().getString(R.string.delete_sms_from_X,phones.get(position)));

                        builder.setNegativeButton(getResources().getString(R.string.no), null);
                        builder.setPositiveButton(getResources().getString(R.string.yes), new
                                DialogInterface.OnClickListener()
                                {

                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // The row and its divider are recorded before the command
                                        // is sent, so DeleteCurSmsView can remove exactly these
                                        // views afterwards.
                                        curSms=rrSms;
                                        curSmsLine=line;
                                        RunRouterCmd("/api/sms/delete-sms",
                                                String.format("<request><Index>%s</Index></request>",indexes.get(position)));
                                    }
                                });

                        AlertDialog alert = builder.create();
                        alert.show();

                    }
                });
                bEye.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(getResources().getString(R.string.are_you_sure_to));
                        builder.setMessage(getResources().getString(R.string.set_sms_from_X_as_readed,phones.get(position)));
                        builder.setNegativeButton(getResources().getString(R.string.no), null);
                        builder.setPositiveButton(getResources().getString(R.string.yes), new
                                DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // Hides the clicked eye button and lowers the unread count
                                        // right away, without waiting for the router's reply, then
                                        // refreshes the badge.
                                        RunRouterCmd("/api/sms/set-read",
                                                String.format("<request><Index>%s</Index></request>",indexes.get(position)));
                                        if (v!=null)
                                            v.setVisibility(View.INVISIBLE);
                                        app.smsUCount--;
                                        activity.UpdateSmsBadge();
                                    }
                                });

                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                });


                RelativeLayout rr=new RelativeLayout(activity);

                ImageView ivLbl=new ImageView(activity);
                ivLbl.setImageResource(R.drawable.ic_label_outline_black_24dp);

                TextView tv = new TextView(activity);
                // Numbers run across pages: on page 3 the first row is (3-1)*20+0+1 = 41. The "nr"
                // tag lets DeleteCurSmsView find this number again.
                tv.setText("" + ((curPage-1)*20+i+1));
                tv.setTag("nr");
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                tv.setGravity(Gravity.CENTER);
                tv.setPadding(10, 10, 10, 10);

                rr.addView(ivLbl);
                rr.addView(tv);

                TextView tv2 = new TextView(activity);
                tv2.setPadding(10, 10, 10, 10);
                tv2.setText(li.get(i));
                tv.setTypeface(null, Typeface.BOLD);
                tv.setWidth(pixels2);
                tv.setHeight(pixels);
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                p.setMargins(0, 0, 0, 20);

                rr.setGravity(Gravity.CENTER_VERTICAL);

                // The badge is held in a 32 dp square.
                lvNr.addView(rr, pBtn32);
                lv.addView(lvNr);
                lv.addView(tv2, p);
                rrSms.addView(lv);

                rrSms.addView(bDel,pTrash);
                // only unread messages get the "mark as read" button
                if (smsread.get(i) == false)
                    rrSms.addView(bEye, pEye);

                llSms.addView(rrSms);

                // Dark green, 1 px tall divider, full width.
                int col=Color.rgb(57,84,57);
                line.setBackgroundColor(col);
                LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);

                llSms.addView(line,lp);
            }
        }

        curPageCount=li.size();
        // Shows rows on this page against app.smsCount, the total across all pages.
        tvSmsLbl.setText(String.format("%s: %s/%s",getResources().getString(R.string.sms_list),curPageCount,app.smsCount));
    }

    /**
     * Acts only when a delete dialog has set curSms. Every row numbered above the removed one is
     * decremented: deleting 42 from 41, 42, 43 leaves 41, 42. Only RelativeLayout children are
     * checked, which skips the divider Views.
     */
    public void DeleteCurSmsView() {
        if (curSms!=null) {
            //get row nr
            int curSmsInt=-1;
            View tag=curSms.findViewWithTag("nr");
            if (tag!=null && tag instanceof TextView) {
                TextView tvNr=(TextView)tag;
                curSmsInt=Integer.parseInt(tvNr.getText().toString());

                // renumber the rows that follow the removed one
                for (int i=0; i<llSms.getChildCount(); i++) {
                    View vRow=llSms.getChildAt(i);
                    if (vRow instanceof RelativeLayout) {
                        View v=vRow.findViewWithTag("nr");
                        if (v!=null && v instanceof TextView) {
                            TextView modTv=(TextView)v;
                            int vInt=Integer.parseInt(modTv.getText().toString());
                            if (vInt>curSmsInt) {
                                vInt--;
                                modTv.setText(vInt+"");
                            }
                        }
                    }
                }
                llSms.removeView(curSms);
                if (curSmsLine!=null)
                    llSms.removeView(curSmsLine);

                curSms=null;
                curSmsLine=null;
                // Keeps the local totals in step with the removal, since no new count has arrived
                // yet.
                app.smsCount--;
                curPageCount--;
                tvSmsLbl.setText(String.format("%s: %s/%s",getResources().getString(R.string.sms_list),curPageCount,app.smsCount));

                int smsPC;
                // Page count is the ceiling of smsCount / 20: 41 gives 3 and 40 gives 2. The pager
                // is rebuilt only when this changes.
                if (app.smsCount%20==0)
                    smsPC=app.smsCount/20;
                else
                    smsPC=app.smsCount/20+1;


                if (app.smsPCount!=smsPC) {
                    app.smsPCount = smsPC;
                    this.setPager();
                }

            }
        }
    }



    /**
     * Calls the activity's StopTimer, then routerOp with the path and XML body. If the fragment
     * has no activity, it stops its own timer instead. Any exception shows an error toast, and the
     * result is always "".
     */
    private String RunRouterCmd(String cmd,String param)
    {
        try {
            if (activity!=null) {
                activity.StopTimer();
                MyApp app = (MyApp) activity.getApplication();
                app.routerOp(activity, true, cmd, param);
            }
            else
                this.Stop();
        }
        catch (Exception ex)
        {
            Toast.makeText(activity, getResources().getText(R.string.error)+"!", Toast.LENGTH_SHORT).show();
        }

        return "";

    }

    /**
     * Forwards the uri only if a listener is set; onDetach clears it.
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
