/*
 * Lists the clients the router reports on its wireless network. Start polls the host-list path
 * every 5 seconds through the activity's routerOp, and SetData turns a Hosts response into
 * numbered rows showing name, IP and MAC, then updates the client-count label. Stop cancels the
 * polling timer.
 */
package pl.eldazo.huactrlpro;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class speedFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private RelativeLayout rrWifi;
    private LinearLayout llWifi;
    private TextView tvWifiLbl;

    /**
     * Created anew by each Start call; Stop cancels only the current one.
     */
    private Timer timer;
    private OnFragmentInteractionListener mListener;
    private MainActivity activity;
    private float scale;
    /**
     * 48 dp and 44 dp in pixels, set in onCreateView and used as the number badge's height and
     * width.
     */
    private int pixels;
    private int pixels2;

    public speedFragment() {
        // Required empty public constructor
    }

    public static speedFragment newInstance(String param1, String param2) {
        speedFragment fragment = new speedFragment();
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
        // Inflate the layout for this fragment
        activity=(MainActivity) getActivity();
        MyApp app=(MyApp) activity.getApplication();
        View view=inflater.inflate(R.layout.fragment_speed, container, false);
        rrWifi=view.findViewById(R.id.rrWifi);
        llWifi=view.findViewById(R.id.llWifi);
        tvWifiLbl=view.findViewById(R.id.tvWifiLbl);

        scale = getContext().getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: at density 1.5, 48 * 1.5 + 0.5 = 72.5, cast to 72.
        pixels = (int) (48 * scale + 0.5f);
        pixels2 = (int) (44 * scale + 0.5f);

        return view;
    }
    public void Stop()
    {
        if (timer!=null) {
            timer.cancel();
            timer.purge();
        }
    }

    public void Start()
    {
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                            RunRouterCmd("/api/wlan/host-list", "");
            }
        };
        // First request at once, then every 5000 ms on the timer's background thread.
        timer.scheduleAtFixedRate(task, 0, 5000);
    }

    /**
     * Takes the text between the first Hosts tags and splits it on each opening Host tag. Pieces
     * that are empty after the closing tag is removed are dropped. Each remaining host becomes a
     * formatted NAME/IP/MAC entry.
     */
    public void SetData(String xml) {
        List<Spanned> li=new ArrayList<Spanned>();

        if (xml.contains("<Hosts>")) {
            String xListTmp=xml.split("<Hosts>")[1];
            xListTmp=xListTmp.split("</Hosts>")[0];
            if (!xListTmp.equals("")) {
                String[] xList = xListTmp.split("<Host>");
                if (xList.length > 0) {

                    for (int i = 0; i < xList.length; i++) {
                        String xItem = xList[i].replace("</Host>", "");
                        if (!xItem.equals("")) {
                            String ip=activity.getXMLField("IpAddress",xItem);
                            String mac=(activity.getXMLField("MacAddress",xItem));
                            String wHostName=activity.getXMLField("HostName",xItem);
                            li.add(Html.fromHtml(
                                    String.format(
                                            " <font color=gray><small><b>NAME</b></small></font> %s<br>" +
                                                    " <font color=gray><small><b>IP</b></small></font> %s<br>" +
                                                    " <font color=gray><small><b>MAC</b></small></font> %s",
                                            wHostName,
                                            ip,
                                            mac)));
                        }
                    }
                }
            }
        }
        // Cleared even when nothing was parsed, so a response without hosts empties the list.
        llWifi.removeAllViews();

        if (li.size() > 0) {

            for (int i = 0; i < li.size(); i++) {
                LinearLayout lv=new LinearLayout(activity);
                lv.setOrientation(LinearLayout.HORIZONTAL);

                RelativeLayout rr=new RelativeLayout(activity);

                ImageView ivLbl=new ImageView(activity);
                ivLbl.setImageResource(R.drawable.ic_label_outline_black_24dp);

                TextView tv = new TextView(activity);
                // Plain 1-based numbering, as the host list has no paging.
                tv.setText("" + (i+1));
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

                // Row layout: number badge on the left, host text filling the rest with a 20 px
                // bottom margin.
                lv.addView(rr);
                lv.addView(tv2, p);
                llWifi.addView(lv);
            }
        }

        // The label shows how many hosts were parsed, which can be 0.
        tvWifiLbl.setText(getResources().getString(R.string.wifi_clients,li.size()));
    }
    /**
     * Calls the activity's StopTimer, then routerOp with the path and parameters. If there is no
     * activity, it stops this fragment's own timer. Any exception shows a toast, and the result is
     * always "".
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
            Toast.makeText(activity, "ERROR!", Toast.LENGTH_SHORT).show();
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
