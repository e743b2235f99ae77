/*
 * Shows a cellular router's live status on one screen: signal bars and line charts, traffic rates
 * and totals, connection times, cell and band details, router info, a monthly data-cap gauge and a
 * browser-based speed test. RunTimer polls the router through the shared MyApp object, cycling
 * through several API paths. SetDataTimes and SetSignal, which nothing in this class calls, take
 * the XML answers, write them to the views and copy cell data into MyApp fields. onCreateView must
 * run first, because the update methods use the views, mainActivity and app it sets. Start and
 * Stop run the speed test: a WebView page whose DOM is polled every 500 ms.
 */
package pl.eldazo.huactrlpro;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import pl.eldazo.huactrlpro.widgets.MyProgress;

/**
 * Fragment that owns every view reference on the status screen and the state of both timers, the
 * router poll timer and the speed-test timer. Its public Set methods are the entry points for
 * pushing new router data onto the screen.
 */
public class statFragment extends Fragment {
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String Token;
    private String Cookie;

    private RelativeLayout llCell,llLineCharts, rrSignal5g, tlRouter;
    private LinearLayout llSignalCharts;
    private TextView tvEnbid, tvCell, tvCell2, tvFDD, tvBand,tvMainBandNo, tvBandwidth, tvISP,tvRouterName, tvMac, tvSim,
            tvSoft, tvGui, tvDns, tvMonthLimit, tvMonthLimitGone, tvMonthLimitLeft, tvLineChartState, tvUpLbl,tvDownLbl;
    private TextView tvWan, tvEnbidLbl, tvDownUnit, tvUpUnit, tvDownSessionUnit, tvUpSessionUnit, tvReconnectInfo;
    private TextView tvA1Unit, tvA2Unit, tvA4Unit;
    private TextSwitcher tvDownSession, tvUpSession, tvRSSI, tvRSSI5g, tvRSRP, tvRSRP5g, tvRSRQ, tvRSRQ5g, tvSINR, tvSINR5g, tvDown, tvUp, tvA1, tvA2, tvA3,tvA4, tvA3Unit;
    private MainActivity mainActivity;

    private OnFragmentInteractionListener mListener;
    private MyProgress pbA1, pbA2, pbA3, pbA4, pbRSSI, pbRSRP, pbRSRQ, pbSINR, pbRSSI5g, pbRSRP5g, pbRSRQ5g, pbSINR5g, pbDown, pbDownSession, pbUp, pbUpSession, pbSpeedTest, pbMonthLimit;
    private ProgressBar pbSpeedTestLoading;
    private RelativeLayout rrSpeedTest, rrMonthLimit;
    private Timer timer;
    private Button btnPrevRouter2;

    private int counter = 9;
    private boolean tryAgain = true;
    /**
     * Flag that stops the poll timer. It is checked at the end of each RunTimer tick, set by
     * onDetach and by an empty router IP, and reset to false by every RunTimer call.
     */
    public boolean cancelTimer = false;
    /**
     * True while a speed test is running. It decides whether a tap on the speed bar starts or
     * stops the test.
     */
    private boolean testStarted = false;
    /**
     * Counts consecutive polls since CurrentConnectTime last changed. SetDataTimes uses it to move
     * a repeated reading forward by one second.
     */
    private int secondsFix = 0;
    /**
     * CurrentConnectTime from the previous SetDataTimes call, compared with the new reading to
     * spot repeats.
     */
    private Long lastCCt = 0L;

    /**
     * Text sizes for the reconnect label in one-line and two-line form. onCreateView raises them
     * to 14 and 12 on large screens.
     */
    private int oneLineSize = 12;
    private int twoLineSize = 7;

    private LineChart chartRssi, chartRsrq, chartRsrp, chartSinr;
    private LineChart chartRsrq5, chartRsrp5, chartSinr5;
    /**
     * Step of the RunTimer poll cycle. It runs from 1 to 6 and is reset to 0 at the end of the
     * cycle, or early when the router is not logged in.
     */
    int icounter = 0;
    /**
     * Peak download and upload rates in bit/s, kept while peak-hold mode is on. Each is reset to 0
     * when its mode is switched on.
     */
    private Double maxDownRate, maxUpRate;
    private TableLayout tlInfo;
    private MyApp app;
    /**
     * maxUp and maxDown are the peak-hold modes, toggled by tapping the rate bars. isLongReconnect
     * records that a long press fired, so the touch-up handler does not also show the hint toast.
     */
    private boolean maxUp, maxDown, isLongReconnect;
    private ImageView ivArrow;
    /**
     * Divisor for every unit step in SetDataTimes, so "K", "M", "G" and "T" are powers of 1024.
     */
    Double unit = 1024.0;
    private TextView tvSpeedTest, tvSpeedTestUnit;
    private WebView web;
    /**
     * Original text colours of the speed-test value. Start and Stop restore them after a
     * successful download has recoloured it.
     */
    private ColorStateList oldColors;
    private Timer speedTimer;
    /**
     * Cell id from the last SetSignal call. It is kept in a field because the success toast's
     * runnable reads it.
     */
    String cell = "";

    public statFragment() {
        // Required empty public constructor
    }

    /**
     * Puts the two strings into the arguments bundle under ARG_PARAM1 and ARG_PARAM2. onCreate
     * reads them back into Token and Cookie.
     */
    public static statFragment newInstance(String param1, String param2) {
        statFragment fragment = new statFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is built with the bare constructor. Token and
        // Cookie then stay null.
        if (getArguments() != null) {
            Token = getArguments().getString(ARG_PARAM1);
            Cookie = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        final View view = inflater.inflate(R.layout.fragment_stat, container, false);
        // The host is assumed to be MainActivity. Its Application is cast to MyApp, which holds
        // the shared router state read throughout this class.
        mainActivity = (MainActivity)getActivity();
        app = (MyApp)mainActivity.getApplication();

        // SCREENLAYOUT_SIZE_MASK keeps only the size bits of screenLayout. Only an exact LARGE
        // match raises the text sizes, so xlarge screens keep the defaults of 12 and 7.
        if ((getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE){
            oneLineSize = 14;
            twoLineSize = 12;
        }

        tvRouterName = view.findViewById(R.id.tvRouterName);

        rrSignal5g = view.findViewById(R.id.rrSignal5g);
        // The 5G panel starts hidden. SetSignal shows it once NR readings arrive, and
        // Hide5Gwidgets hides it again.
        if(rrSignal5g != null) rrSignal5g.setVisibility(View.GONE);

        tvRSSI = view.findViewById(R.id.tvRSSI);
        tvRSRP = view.findViewById(R.id.tvRSRP);
        tvRSRQ = view.findViewById(R.id.tvRSRQ);
        tvSINR = view.findViewById(R.id.tvSINR);

        tvRSSI5g = view.findViewById(R.id.tvRSSI5g);
        tvRSRP5g = view.findViewById(R.id.tvRSRP5g);
        tvRSRQ5g = view.findViewById(R.id.tvRSRQ5g);
        tvSINR5g = view.findViewById(R.id.tvSINR5g);

        tvDown = view.findViewById(R.id.tvDown);
        tvDownUnit = view.findViewById(R.id.tvDownUnit);
        tvDownLbl = view.findViewById(R.id.tvDownLbl);

        tvDownSession = view.findViewById(R.id.tvDownSession);
        tvDownSessionUnit = view.findViewById(R.id.tvDownSessionUnit);
        tvUp = view.findViewById(R.id.tvUp);
        tvUpUnit = view.findViewById(R.id.tvUpUnit);
        tvUpLbl = view.findViewById(R.id.tvUpLbl);

        tvUpSession = view.findViewById(R.id.tvUpSession);
        tvUpSessionUnit = view.findViewById(R.id.tvUpSessionUnit);

        tvISP = view.findViewById(R.id.tvISP);
        tvBand = view.findViewById(R.id.tvBand);
        tvMainBandNo = view.findViewById(R.id.tvMainBandNo);
        tvCell = view.findViewById(R.id.tvCell);
        tvCell2 = view.findViewById(R.id.tvCell2);
        tvEnbid = view.findViewById(R.id.tvEnbid);
        tvEnbidLbl = view.findViewById(R.id.tvEnbidLbl);
        tvBandwidth = view.findViewById(R.id.tvBandwidth);
        tvFDD = view.findViewById(R.id.tvFDD);

        pbRSSI = view.findViewById(R.id.pbRSSI);
        pbRSRP = view.findViewById(R.id.pbRSRP);
        pbRSRQ = view.findViewById(R.id.pbRSRQ);
        pbSINR = view.findViewById(R.id.pbSINR);

        pbRSSI5g = view.findViewById(R.id.pbRSSI5g);
        pbRSRP5g = view.findViewById(R.id.pbRSRP5g);
        pbRSRQ5g = view.findViewById(R.id.pbRSRQ5g);
        pbSINR5g = view.findViewById(R.id.pbSINR5g);

        pbDown = view.findViewById(R.id.pbDown);
        pbDownSession = view.findViewById(R.id.pbDownSession);
        pbUp = view.findViewById(R.id.pbUp);
        pbUpSession = view.findViewById(R.id.pbUpSession);

        pbA1 = view.findViewById(R.id.pbA1);
        pbA2 = view.findViewById(R.id.pbA2);
        pbA3 = view.findViewById(R.id.pbA3);
        pbA4 = view.findViewById(R.id.pbA4);

        tvA1 = view.findViewById(R.id.tvA1);
        tvA2 = view.findViewById(R.id.tvA2);
        tvA3 = view.findViewById(R.id.tvA3);
        tvA4 = view.findViewById(R.id.tvA4);
        tvA1Unit = view.findViewById(R.id.tvA1Unit);
        tvA2Unit = view.findViewById(R.id.tvA2Unit);
        tvA3Unit = view.findViewById(R.id.tvA3Unit);
        tvA4Unit = view.findViewById(R.id.tvA4Unit);
        tvWan = view.findViewById(R.id.tvWan);
        tvDns = view.findViewById(R.id.tvDns);
        tvSoft = view.findViewById(R.id.tvSoft);
        tvGui = view.findViewById(R.id.tvGui);
        tvMac = view.findViewById(R.id.tvMac);
        tvSim = view.findViewById(R.id.tvSim);

        pbSpeedTest = view.findViewById(R.id.pbSpeedTest);
        pbSpeedTestLoading = view.findViewById(R.id.pbSpeedTestLoading);
        tvSpeedTest = view.findViewById(R.id.tvSpeedTest);
        tvSpeedTestUnit = view.findViewById(R.id.tvSpeedTestUnit);
        rrSpeedTest = view.findViewById(R.id.rrSpeedTest);

        tvMonthLimit = view.findViewById(R.id.tvMonthLimit);
        tvMonthLimitGone = view.findViewById(R.id.tvMonthLimitGone);
        tvMonthLimitLeft = view.findViewById(R.id.tvMonthLimitLeft);
        pbMonthLimit = view.findViewById(R.id.pbMonthLimit);
        rrMonthLimit = view.findViewById(R.id.rrMonthLimit);

        web = view.findViewById(R.id.web);
        // Taken before anything recolours the speed value, so Start and Stop can restore the theme
        // colours later.
        oldColors =  tvSpeedTest.getTextColors();

        btnPrevRouter2 = view.findViewById(R.id.btnPrevRouter2);

        // The previous router is kept as one semicolon-separated string, and the button shows two
        // of its fields as HTML, chosen by field count. For "a;b;c;d" it shows "d" over a small
        // "c"; for "a;b;c" it shows "c" over "b"; for "a;b" it shows "b" over "a". With a single
        // field the raw string is shown.
        String lastRouterName = app.getPrevRouter();
        if(!lastRouterName.isEmpty() ) {
            String[] credentials = lastRouterName.split(";");

            if(btnPrevRouter2 != null) {
                if (credentials.length > 3) btnPrevRouter2.setText(Html.fromHtml(credentials[3] + "<br><small>" + credentials[2] + "</small>") );
                else if (credentials.length > 2) btnPrevRouter2.setText(Html.fromHtml(credentials[2] + "<br><small>" + credentials[1] + "</small>") );
                else if (credentials.length > 1) btnPrevRouter2.setText(Html.fromHtml(credentials[1] + "<br><small>" + credentials[0] + "</small>") );
                else btnPrevRouter2.setText(lastRouterName);

                btnPrevRouter2.setVisibility(View.VISIBLE);
            }
        } else {
            if(btnPrevRouter2 != null) btnPrevRouter2.setVisibility(View.GONE);
        }

        // Tapping switches to the previously used router through the activity, then sets the
        // current router name from app.devName.
        if(btnPrevRouter2 != null) btnPrevRouter2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.SetPrevRouterBtn();
                mainActivity.SetCurRouterName(app.devName);
            }
        });

        // Shows a dialog with carrier-aggregation info. Only the net types 4g, 5g and 4g<5g get
        // the app's text for the current band code; every other type gets the "no aggregation"
        // string.
        tvFDD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                builder.setTitle("TDD/FDD INFO");
                String msg = getResources().getString(R.string.no_aggregation);
                if (app.netType.equals("4g") || app.netType.equals("5g") || app.netType.equals("4g<5g"))  msg = app.getAggValByHex(app.currentBand);
                builder.setMessage(msg);
                builder.setPositiveButton(R.string.ok, null);
                builder.show();
                getLteBand(app.currentBand, app.netType);
            }
        });

        // First tap: the speed area is doubled in size, the spinner is shown and the test starts.
        // Second tap: the area shrinks back and the test stops without saving. testStarted records
        // which tap comes next.
        pbSpeedTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(!testStarted) {
                    scaleView(rrSpeedTest,1f,2f);
                    testStarted = true;
                    Toast.makeText(mainActivity, getResources().getString(R.string.stop_test_info), Toast.LENGTH_SHORT).show();
                    if(pbSpeedTestLoading != null) pbSpeedTestLoading.setVisibility(View.VISIBLE);
                    if(pbSpeedTest != null) pbSpeedTest.setVisibility(View.INVISIBLE);
                    Start();
                }
                else {
                    scaleView(rrSpeedTest,2f,1f);
                    testStarted = false;
                    if(pbSpeedTestLoading != null) pbSpeedTestLoading.setVisibility(View.INVISIBLE);
                    if(pbSpeedTest != null) pbSpeedTest.setVisibility(View.VISIBLE);
                    tvSpeedTest.setText("0");
                    tvSpeedTestUnit.setText("Mbps");
                    Stop(false);
                }
            }
        });

        // Tapping the spinner always stops the test without saving, as the second tap on the speed
        // bar does.
        pbSpeedTestLoading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scaleView(rrSpeedTest,2f,1f);
                testStarted = false;
                if(pbSpeedTestLoading != null) pbSpeedTestLoading.setVisibility(View.INVISIBLE);
                if(pbSpeedTest != null) pbSpeedTest.setVisibility(View.VISIBLE);
                tvSpeedTest.setText("0");
                tvSpeedTestUnit.setText("Mbps");
                Stop(false);
            }
        });

        // Toggles peak hold for download. Switching it on resets the stored peak to 0, so the next
        // SetDataTimes sample becomes the new peak.
        pbDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                maxDown = !maxDown;
                if(maxDown) maxDownRate = 0.0;
            }
        });

        // Same peak-hold toggle as for download, applied to the upload rate.
        pbUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                maxUp = !maxUp;
                if(maxUp) maxUpRate = 0.0;
            }
        });

        ivArrow = view.findViewById(R.id.ivArrow);

        tvReconnectInfo = view.findViewById(R.id.tvReconnectInfo);
        // Called once tvReconnectInfo is bound, because SetRecInfo does nothing while that view is
        // null.
        SetRecInfo();
        tvLineChartState = view.findViewById(R.id.tvLineChartState);
        llSignalCharts = view.findViewById(R.id.llSignalCharts);
        llLineCharts = view.findViewById(R.id.llLineCharts);

        // Toggles the chart area. The background and the on/off label are read from the visibility
        // after the toggle, so all three stay in step.
        llLineCharts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(llSignalCharts != null) llSignalCharts.setVisibility((llSignalCharts.getVisibility()==View.VISIBLE)? View.GONE : View.VISIBLE);
                v.setBackgroundResource((llSignalCharts.getVisibility()==View.VISIBLE)? R.drawable.btn3 : R.drawable.btn2);
                tvLineChartState.setText((llSignalCharts.getVisibility()==View.VISIBLE)? getResources().getString(R.string.on) : getResources().getString(R.string.off));
            }
        });

        llMap = view.findViewById(R.id.llMap);
        // Opens the map screen and shows a long toast with the maps warning text.
        llMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(mainActivity, MapsActivity.class);
                startActivity(i);
                Toast.makeText(mainActivity, getResources().getString(R.string.maps_untrusted), Toast.LENGTH_LONG).show();
            }
        });

        llCell = view.findViewById(R.id.llCell);
        tlInfo = view.findViewById(R.id.tlInfo);
        tlRouter = view.findViewById(R.id.tlRouter);
        // Toggles the cell details table. The header background follows the table's new
        // visibility.
        llCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(tlInfo != null) tlInfo.setVisibility((tlInfo.getVisibility()==View.VISIBLE)? View.GONE : View.VISIBLE);
                v.setBackgroundResource((tlInfo.getVisibility()==View.VISIBLE)? R.drawable.btn3 : R.drawable.btn2);
            }
        });

        llRouter = view.findViewById(R.id.llRouter);
        View lineRouter = view.findViewById(R.id.lineRouter);
        // The router table and its divider line are each flipped on their own, so they stay in
        // step only if they start with the same visibility.
        llRouter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(tlRouter != null) tlRouter.setVisibility((tlRouter.getVisibility()==View.VISIBLE)? View.GONE : View.VISIBLE);
                if(lineRouter != null) lineRouter.setVisibility((lineRouter.getVisibility()==View.VISIBLE)? View.GONE : View.VISIBLE);

                v.setBackgroundResource((tlRouter.getVisibility()==View.VISIBLE)? R.drawable.btn3 : R.drawable.btn2);
            }
        });

        // Built once and reused, so repeated short taps reuse a single Toast object instead of
        // making a new one each time.
        final Toast tReconnect = Toast.makeText(mainActivity, getResources().getString(R.string.hold_to_reconnect), Toast.LENGTH_SHORT);

        isLongReconnect = false;
        llReconnect = view.findViewById(R.id.llReconnect);
        // The flag is set before Reconnect, so the ACTION_UP at the end of this press does not
        // show the hint toast. Returning false leaves the event unconsumed.
        llReconnect.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                isLongReconnect = true;
                mainActivity.Reconnect();
                return false;
            }
        });

        // Returns false so the view still runs its own click and long-click detection. On
        // ACTION_UP a short press shows the "hold to reconnect" hint, and the flag is cleared for
        // the next press.
        llReconnect.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    if(!isLongReconnect) tReconnect.show();
                    isLongReconnect = false;
                }
                return false;
            }
        });

        llSignalCharts = view.findViewById(R.id.llSignalCharts);

        llNotifications = view.findViewById(R.id.llNotifications);
        llNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(mainActivity, getResources().getString(R.string.it_will_be_available_soon), Toast.LENGTH_SHORT).show();
            }
        });

        // Applies the saved chart-visibility setting. It is called after llSignalCharts,
        // llLineCharts and tvLineChartState are bound, because SetChartsExpanded skips its work
        // while any of them is null.
        SetChartsExpanded();
        chartRssi = view.findViewById(R.id.chartRssi);
        chartRsrq = view.findViewById(R.id.chartRsrq);
        chartRsrp = view.findViewById(R.id.chartRsrp);
        chartSinr = view.findViewById(R.id.chartSinr);

        chartRsrq5 = view.findViewById(R.id.chartRsrq5);
        chartRsrp5 = view.findViewById(R.id.chartRsrp5);
        chartSinr5 = view.findViewById(R.id.chartSinr5);

        return view;
    }

    /**
     * These fields are bound in onCreateView next to their click handlers.
     */
    private RelativeLayout llMap, llNotifications, llRouter, llReconnect;

    /**
     * Renders the given HTML onto the previous-router button, if the button exists in the current
     * layout.
     */
    public void SetBtnPrevRouter(String html) {
        if(btnPrevRouter2 != null) btnPrevRouter2.setText(Html.fromHtml(html));
    }

    /**
     * Each router field shows "-" when its MyApp value is null or empty. Software and GUI versions
     * are rendered as HTML. Nothing happens before onCreateView has set app.
     */
    public void SetRouterData() {
        if(app != null) {
            tvWan.setText( (app.wanIp != null && !app.wanIp.equals("")) ? app.wanIp : "-");
            tvDns.setText( (app.dns != null && !app.dns.equals("")) ? app.dns : "-");
            tvSoft.setText( (app.soft != null && !app.soft.equals("")) ? Html.fromHtml(app.soft) : "-");
            tvGui.setText( (app.gui != null && !app.gui.equals("")) ? Html.fromHtml(app.gui) : "-");
            tvMac.setText( (app.mac != null && !app.mac.equals("")) ? app.mac : "-");
            tvSim.setText( (app.sim != null && !app.sim.equals("")) ? app.sim : "-");
        }
    }

    /**
     * The cap typed by the user, such as "50GB", is shown as the bare number 50 after "GB" and
     * "MB" are stripped. Percentages and "left" use the byte count in app.statMonthLimit instead.
     * Example: 30 used of a 120 cap gives 3000/120 = 25%. Any exception, such as a cap that does
     * not parse as an int, hides the panel.
     */
    public void SetMonthLimit() {
        try {
            if(app != null) {
                if (app.statMonthLimitEnabled && app.statMonthLimitGB != null && !app.statMonthLimitGB.isEmpty()) {
                    int limit = Integer.parseInt( app.statMonthLimitGB
                            .replace("GB", "")
                            .replace("MB", "") );
                    // A cap of zero or below hides the gauge.
                    if (limit > 0) {
                        BigInteger currentUsed = BigInteger.ZERO;
                        int usage = 0;
                        tvMonthLimit.setText( "" + limit);
                        // With a zero byte limit, the used amount stays zero and the bar is left
                        // untouched.
                        if (!app.statMonthLimit.equals(BigInteger.ZERO)) {
                            currentUsed = app.statMonthDownload.add(app.statMonthUpload);
                            // Integer division truncates, so 199 used of 1000 gives 19, and
                            // anything over the cap is clamped to 100.
                            usage = (currentUsed.multiply(BigInteger.valueOf(100))).divide(app.statMonthLimit).intValue();
                            if(usage > 100) usage = 100;
                            pbMonthLimit.setProgressWithAnimation(usage);
                        }

                        // When the used amount is zero, this stays empty and both labels fall back
                        // to the "limit" string.
                        String used = "";
                        if (!currentUsed.equals(BigInteger.ZERO)) used = app.GetValueDataUnitByBigInt(currentUsed);

                        String left = "";
                        // Left is the limit plus the negated usage, so it turns negative once
                        // usage passes the cap.
                        if (!app.statMonthLimit.equals(BigInteger.ZERO)) left = app.GetValueDataUnitByBigInt(app.statMonthLimit.add(currentUsed.negate()));

                        if (used != "") {
                            tvMonthLimitGone.setText(used);
                            tvMonthLimitLeft.setText(left);
                        } else {
                            tvMonthLimitGone.setText(R.string.limit);
                            tvMonthLimitLeft.setText(R.string.limit);
                        }

                        rrMonthLimit.setVisibility(View.VISIBLE);
                    } else rrMonthLimit.setVisibility(View.INVISIBLE);
                } else rrMonthLimit.setVisibility(View.INVISIBLE);
            } else rrMonthLimit.setVisibility(View.INVISIBLE);
        } catch (Exception ignored) {
            rrMonthLimit.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Posts to the UI thread, so it may be called from the poll thread. It runs only while the
     * activity is alive and app and the label are set. It shows "n/a" unless MyApp holds eNB info.
     * With auto-reconnect on, it adds the current band name as a second line, in the smaller size
     * and with the arrow shown.
     */
    public void SetRecInfo() {
        if(mainActivity != null && !mainActivity.isDestroyed() && app != null && tvReconnectInfo != null)
            try {
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvReconnectInfo.setTextSize(oneLineSize);
                        String s = getResources().getString(R.string.n_a);
                        if(ivArrow != null) ivArrow.setVisibility(View.INVISIBLE);
                        if (!app.getEnbid().equals("")) {
                            String[] enbid = app.getEnbid().split(";");
                            // The stored eNB string is split on ';' and its second field is shown
                            // after the arrow, so it must hold at least two fields.
                            s = "\u279C " + enbid[1];
                            if (app.getBtnReconnectAuto()) {
                                // An empty band name shows "..." and a name longer than 16
                                // characters is replaced by the "current" string, so the line
                                // stays short.
                                String curBand = (app.currentBandName.equals("") ? "..." : ((app.currentBandName.length() > 16) ? getResources().getString(R.string.current) : app.currentBandName));
                                s += "\r\n" + curBand;
                                tvReconnectInfo.setTextSize(twoLineSize);
                                if(ivArrow != null) ivArrow.setVisibility(View.VISIBLE);
                            }
                        }
                        tvReconnectInfo.setText(s);
                    }
                });
            } catch (Exception e) {
                Toast.makeText(mainActivity, getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
            }
    }

    /**
     * Posts to the UI thread and applies app.getChartVisible() to the chart area, its button
     * background and its on/off label. Exceptions are swallowed.
     */
    public void SetChartsExpanded() {
        if (mainActivity != null)  mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (llSignalCharts != null && llLineCharts != null && tvLineChartState != null && app != null) {
                        boolean isOn = app.getChartVisible();
                        llSignalCharts.setVisibility((isOn) ? View.VISIBLE : View.GONE);
                        llLineCharts.setBackgroundResource((isOn) ? R.drawable.btn3 : R.drawable.btn2);
                        tvLineChartState.setText((isOn) ? getResources().getString(R.string.on) : getResources().getString(R.string.off));
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Appends one reading to a signal chart. The first call builds the data set with one point at
     * x=0 and styles the axes. Later calls add a point at the current maximum x plus 1 and scroll,
     * so the newest app.chartsRange points stay in view. The chart's tag becomes the data-set
     * label, so each chart needs a tag in the layout.
     */
    private void AddSignalChartData (final LineChart chartName, float va)
    {
        if(chartName.getLineData()== null)
        {
            chartName.setTouchEnabled(true);
            chartName.setLogEnabled(false);
            chartName.setDragEnabled(true);

            List<Entry> valsComp1  = new ArrayList<>();

            Entry entry1 = new Entry(0f,va);

            // Axis labels are truncated to whole numbers. Point labels appear only while
            // app.showChartValues is true, and that flag is read on every draw, not once here.
            ValueFormatter valueFormatter = new ValueFormatter() {
                public String getAxisLabel(float value, AxisBase axis) {
                    return "" + (int)value;
                }
                public String getPointLabel(Entry entry) {
                    return (app.showChartValues) ? "" + (int)entry.getY() : "";
            } };

            valsComp1.add(entry1);

            LineDataSet setComp1 = new LineDataSet(valsComp1,chartName.getTag().toString());
            LineData data = new LineData(setComp1);
            setComp1.setDrawCircles(false);
            XAxis xaxis = chartName.getXAxis();
            xaxis.setGranularity(1);
            xaxis.setGridColor(Color.DKGRAY);
            xaxis.setTextColor(Color.LTGRAY);
            xaxis.setDrawLabels(false);
            // Padding of chartsRange to the left of the first point keeps a lone early reading at
            // the right edge instead of stretched across the chart.
            xaxis.setSpaceMin(app.chartsRange);
            xaxis.setSpaceMax((float)0.1);

            YAxis leftAxis = chartName.getAxisLeft();
            leftAxis.setGridColor(Color.DKGRAY);
            leftAxis.setTextColor(Color.LTGRAY);
            leftAxis.setValueFormatter(valueFormatter);

            leftAxis.setGranularity(1);

            YAxis rightAxis = chartName.getAxisRight();

            rightAxis.setGridColor(Color.DKGRAY);
            rightAxis.setTextColor(Color.LTGRAY);
            rightAxis.setValueFormatter(valueFormatter);
            rightAxis.setGranularity(1);

            chartName.getLegend().setTextColor(Color.GREEN);
            chartName.getDescription().setText("");
            setComp1.setColor(Color.GREEN);
            setComp1.setValueTextColor(Color.LTGRAY);

            setComp1.setValueFormatter(valueFormatter);
            data.setValueFormatter(valueFormatter);

            chartName.setData(data);
            // Scrolls to x = -chartsRange, so the window ends at x=0 where the first point sits.
            chartName.setVisibleXRangeMaximum(app.chartsRange);
            chartName.moveViewToX(-app.chartsRange);

        } else
        {
            // x values run 0, 1, 2 and so on. Example: with chartsRange 30 and the 50th point at
            // x=49, the view moves to x=19 and shows 19 to 49.
            float pos = chartName.getLineData().getXMax()+1.0f;
            Entry entry1 = new Entry(pos,va);
            chartName.getLineData().addEntry(entry1, 0);
            chartName.notifyDataSetChanged();
            chartName.setVisibleXRangeMaximum(app.chartsRange);

            chartName.moveViewToX(-app.chartsRange + pos);
        }
    }

    public void SetBtnReconnectVisible(boolean Vis) {
        if(mainActivity != null) {
            MyApp app = (MyApp)mainActivity.getApplication();
        }
    }

    /**
     * Forwards the URI to mListener and does nothing while no listener is set.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) mListener.onFragmentInteraction(uri);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Scales both axes from startScale to endScale about the view's centre over 200 ms. Because
     * the end state is kept, calling it with 1→2 and then 2→1 returns the view to its normal size.
     */
    public void scaleView(View v, float startScale, float endScale) {
        Animation anim = new ScaleAnimation(
                startScale, endScale, // Start and end values for the X axis scaling
                startScale, endScale, // Start and end values for the Y axis scaling
                Animation.RELATIVE_TO_SELF, 0.5f, // Pivot point of X scaling
                Animation.RELATIVE_TO_SELF, 0.5f); // Pivot point of Y scaling
        anim.setFillAfter(true); // Needed to keep the result of the animation
        anim.setDuration(200);
        v.startAnimation(anim);
    }

    /**
     * Runs on the UI thread. It cancels the speed timer set by Start, blanks the page and resets
     * the colour and the bar. With save false, the labels show "run"/"test". With save true, one
     * line goes into speed.tcd: time in milliseconds, the download text and the upload text
     * without their arrows, cell plus net type, ISP and band name, separated by ';' and ended with
     * CRLF.
     */
    public void Stop(boolean save) {

        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                speedTimer.cancel();
                speedTimer.purge();
                web.loadUrl("about:blank");
                tvSpeedTest.setTextColor(oldColors);
                pbSpeedTest.setProgressWithAnimation(0);
                if (!save) {
                    // When called from the click handlers on the UI thread, these labels replace
                    // the "0"/"Mbps" text those handlers set just before.
                    tvSpeedTest.setText(getResources().getString(R.string.run));
                    tvSpeedTestUnit.setText(getResources().getString(R.string.test));
                } else {
                     String speedSession = String.format("%s;%s;%s;%s;%s;%s\r\n", Calendar.getInstance().getTimeInMillis(), tvSpeedTest.getText().toString().replace("↓", ""), tvSpeedTestUnit.getText().toString().replace("↑", ""), (app.cell +" "+ app.netType2), app.ispName.trim(), app.currentBandName);
                     // Opened in append mode in app-private storage and closed by
                     // try-with-resources. A write failure is only printed and the "test end"
                     // toast still shows.
                     try (FileOutputStream outputStream = mainActivity.openFileOutput("speed.tcd", Context.MODE_APPEND)) {
                         outputStream.write(speedSession.getBytes());
                     } catch (FileNotFoundException e) {
                         e.printStackTrace();
                     } catch (IOException e) {
                         e.printStackTrace();
                     }

                    Toast.makeText(mainActivity, R.string.test_end, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * JavaScript and DOM storage are enabled because the test page is script-driven. The plain
     * WebViewClient keeps the page's navigation inside the WebView. A blank page is loaded first,
     * then the test page. A fixed-rate timer then starts at once and reads the page's result
     * elements every 500 ms.
     */
    public void Start() {
        if(pbSpeedTestLoading != null) pbSpeedTestLoading.setVisibility(View.VISIBLE);
        if(pbSpeedTest != null) pbSpeedTest.setVisibility(View.INVISIBLE);
        web.getSettings().setDomStorageEnabled(true);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new  WebViewClient());
        web.loadUrl("about:blank");
        web.loadUrl("https://fast.com/pl/");

        tvSpeedTest.setTextColor(oldColors);

        speedTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                if (mainActivity != null) {
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // evaluateJavascript returns the value as a JSON string literal, so
                            // the quotes are stripped first. Example: "\"85;Mbps\"" gives 85. Any
                            // unit other than Mbps is divided by 1000, so "850;Kbps" gives 0.85.
                            web.evaluateJavascript("javascript:document.getElementById('speed-value').innerText + ';' + document.getElementById('speed-units').innerText", new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String s) {
                                    if (!s.equals("") && !s.equals("null")) {
                                        try {
                                            String[] valUnit = s.replace("\"", "").split(";");
                                            double val = Double.parseDouble(valUnit[0]) / ((valUnit[1].equals("Mbps")) ? 1 : 1000);
                                            mainActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if(pbSpeedTestLoading != null) pbSpeedTestLoading.setVisibility(View.INVISIBLE);
                                                    if(pbSpeedTest != null) {
                                                        pbSpeedTest.setVisibility(View.VISIBLE);
                                                        // The bar takes the rate truncated to an int, so 8.9
                                                        // Mbps shows as 8.
                                                        pbSpeedTest.setProgressWithAnimation((int) val);
                                                    }
                                                    // Rates of 10 and above drop decimals and smaller
                                                    // ones keep one: 85.4 shows "↓85" and 8.54 shows
                                                    // "↓8.5".
                                                    tvSpeedTest.setText("↓" + String.format( ((val >= 10.0) ? "%.0f" : "%.1f"), val));
                                                    tvSpeedTestUnit.setText("Mbps");
                                                }
                                            });
                                        } catch (Exception ignored) {}
                                    }
                                }
                            });

                            web.evaluateJavascript("javascript:document.getElementById('upload-value').innerText + ';' + document.getElementById('upload-units').innerText", new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String s) {
                                    if (!s.equals("") && !s.equals("null")) {
                                        try {
                                            // The ';' separator is removed, so "12;Mbps" becomes
                                            // "12Mbps", which is shown with an up arrow in the
                                            // unit label. An empty value or "0Mbps" leaves the
                                            // label alone.
                                            String uVal = s.replace("\"", "").replace(";", "");
                                            mainActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (!uVal.equals("") && !uVal.equals("0Mbps"))
                                                        tvSpeedTestUnit.setText("↑" + uVal);
                                                }
                                            });
                                        } catch (Exception ignored) {}
                                    }
                                }
                            });

                            // Both result elements are checked for a "succeeded" class. A finished
                            // download recolours the value with the theme's speed_color2. A
                            // finished upload calls Stop(true), which saves the result line and
                            // cancels this timer.
                            web.evaluateJavascript("javascript:document.getElementById('speed-value').className + ';' + document.getElementById('upload-value').className", new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String s) {
                                    // The quotes are not stripped here; contains("succeeded")
                                    // still matches even though the first part begins with a
                                    // quote.
                                    if (!s.equals("")) {
                                        String[] statuses = s.split(";");
                                        if (statuses[0].contains("succeeded")) {
                                            TypedValue typedValue = new TypedValue();
                                            try {
                                                mainActivity.getTheme().resolveAttribute(R.attr.speed_color2, typedValue, true);
                                                final int color = typedValue.data;
                                                mainActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        tvSpeedTest.setTextColor(color);
                                                    }
                                                });
                                            }
                                            catch (Exception ignored) {
                                                mainActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        tvSpeedTest.setTextColor(R.attr.speed_color2);
                                                    }
                                                });
                                            }
                                        }

                                        // The length check covers a result with no ';', where only
                                        // the download status exists.
                                        if (statuses.length > 1 && statuses[1].contains("succeeded")) {
                                            mainActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Stop(true);
                                                }
                                            });
                                        }
                                    }
                                }
                            });
                        }
                    });
                }
            }
        };
        speedTimer.scheduleAtFixedRate(timerTask,0,500);
    }

    /**
     * Starts a fixed-rate poll every 200 ms after the given delay, issuing at most one router
     * request per tick. When logged in, the six-tick cycle is traffic, PLMN, signal, traffic,
     * PLMN, net-mode, so one full cycle takes 1.2 s. When not logged in, tick 3 resets the
     * counter, so only traffic and PLMN alternate. The traffic request passes !logged as its
     * second argument.
     */
    public void RunTimer(int delay) {
        cancelTimer = false;
        timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    if(mainActivity == null) return;

                    // An empty router IP stops polling for good. A later RunTimer call is needed
                    // to start it again.
                    if(app.getIP().equals("")) {
                        cancelTimer = true;
                        timer.cancel();
                        timer.purge();
                        return;
                    }

                    icounter++;

                    // Logged-in state is read once, so every branch in this tick sees the same
                    // value.
                    boolean oldLogState = app.logged;

                    if (icounter == 1 || icounter == 4) app.routerOp(mainActivity, !oldLogState, "/api/monitoring/traffic-statistics", "");
                    else if (icounter == 2 || icounter == 5) app.routerOp(mainActivity, false, "/api/net/current-plmn", "");
                    else if (!oldLogState) icounter = 0;
                    else if (icounter == 3) app.routerOp(mainActivity, true, "/api/device/signal", "");
                    else if (icounter == 6) {
                        app.routerOp(mainActivity, true, "/api/net/net-mode", "");
                        icounter = 0;
                    }
                } catch (Exception e) {
                    // The error message is shown as a toast through the host activity. If the
                    // fragment is detached, getActivity() fails and the inner catch drops the
                    // message.
                    final String msg = e.getMessage();
                    try {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    catch (Exception ignored) {}

                }
                // Checked after each tick, so onDetach or an empty IP stops polling at the next
                // tick.
                if(cancelTimer) {
                    timer.cancel();
                    timer.purge();
                }
            }
        };
        timer.scheduleAtFixedRate(timerTask,delay,200);
    }

    /**
     * Keeps only the text before the first '-', so "ABC-12" shows "ABC". A name without '-' or an
     * empty name is shown as is.
     */
    public void SetDevName(String devName) {

        if(!devName.equals("") && devName.contains("-")) {
            String[] devNameArr = devName.split("\\-");
            devName = devNameArr[0];
        }

        if(tvRouterName != null) tvRouterName.setText(devName);
    }

    /**
     * Takes the traffic XML. Rates are multiplied by 8 and then scaled by 1024 steps. Example:
     * CurrentDownloadRate 1,500,000 gives 12,000,000 bit/s, /1,048,576 = 11.44, shown as "11"
     * Mb/s. Session and total byte counts are scaled the same way up to GB and TB. Connection time
     * is split into "HH:MM" plus seconds, and the total connect time gives a day count.
     */
    public void SetDataTimes(String xml) {
        String currentTime = "DL/s";
        Double currentDownload = tryParse(MainActivity.getXMLField("CurrentDownloadRate", xml),0.0)*8;
        if (maxDown) {
            currentTime = "MAX DL/s";
            // Peak hold compares raw bit/s before scaling and keeps the larger of the stored peak
            // and the new sample.
            if (currentDownload < maxDownRate) currentDownload = maxDownRate;
            else maxDownRate = currentDownload;
        }

        String units = "b/s";
        // The tests are strictly greater than 1, so exactly 1024 bit/s stays "1024" b/s.
        if (currentDownload/(unit*unit) > 1) {
            currentDownload = currentDownload/(unit*unit);
            units = "Mb/s";
        } else if (currentDownload/(unit) > 1) {
            currentDownload = currentDownload/(unit);
            units = "Kb/s";
        }
        // The bar always shows the live rate in Mb/s from the XML, even while peak hold changes
        // the number shown.
        Double currentDownloadPro = (tryParse(MainActivity.getXMLField("CurrentDownloadRate", xml),0.0)*8)/(unit*unit);

        String currentDownloadS = MainActivity.getXMLField("CurrentDownload>", xml);

        Double curDownSession = tryParse(currentDownloadS, 0.0);
        String curDownSessionUnit = "MB";
        // Example: 3,221,225,472 bytes gives 3.00 GB. Values of 1024 bytes or less are shown in
        // bytes.
        if (curDownSession/(unit*unit*unit) > 1) {
            curDownSession = curDownSession/(unit*unit*unit);
            curDownSessionUnit = "GB";
        } else if (curDownSession/(unit*unit) > 1) {
            curDownSession = curDownSession/(unit*unit);
            curDownSessionUnit = "MB";
        } else if (curDownSession/unit > 1) {
            curDownSession = curDownSession/unit;
            curDownSessionUnit = "KB";
        } else curDownSessionUnit = "B";

        // The session bars are in GB, truncated to an int when set, so anything under 1 GB shows
        // an empty bar.
        Double curDownSessionPro = tryParse(currentDownloadS,0.0)/(unit*unit*unit);

        String currentUploadType = "UL/s";
        Double currentUpload = tryParse(MainActivity.getXMLField("CurrentUploadRate", xml),0.0)*8;
        if (maxUp) {
            currentUploadType = "MAX UL/s";
            if(currentUpload < maxUpRate) {
                currentUpload = maxUpRate;
            } else {
                maxUpRate = currentUpload;
            }
        }
        String unitsUpload = "b/s";
        if (currentUpload/(unit*unit) > 1) {
            currentUpload = currentUpload/(unit*unit);
            unitsUpload = "Mb/s";
        } else if (currentUpload/(unit) > 1) {
            currentUpload = currentUpload/(unit);
            unitsUpload = "Kb/s";
        }

        Double currentUploadPro = (tryParse(MainActivity.getXMLField("CurrentUploadRate", xml),0.0)*8)/(unit*unit);
        String currentUploadS = MainActivity.getXMLField("CurrentUpload>", xml);

        Double curUpSession = tryParse(currentUploadS, 0.0);
        String curUpSessionUnit = "MB";
        if (curUpSession/(unit*unit*unit) > 1) {
            curUpSession = curUpSession/(unit*unit*unit);
            curUpSessionUnit = "GB";
        } else if (curUpSession/(unit*unit) > 1) {
            curUpSession = curUpSession/(unit*unit);
            curUpSessionUnit = "MB";
        } else if (curUpSession/(unit) > 1) {
            curUpSession = curUpSession/(unit);
            curUpSessionUnit = "KB";
        } else curUpSessionUnit = "B";
        Double curUpSessionPro = tryParse(currentUploadS, 0.0)/(unit*unit*unit);

        tvDownLbl.setText(currentTime);
        // Values under 10 get two decimals and larger ones none: 9.876 shows "9.88" and 11.44
        // shows "11".
        String strD = String.format((currentDownload<10.0) ? "%.2f" : "%.0f", currentDownload);
        tvDown.setText(strD);
        tvDownUnit.setText(units);
        pbDown.setProgressWithAnimation(currentDownloadPro.intValue());

        tvUpLbl.setText(currentUploadType);
        String strU = String.format((currentUpload<10.0) ? "%.2f" : "%.0f", currentUpload);
        tvUp.setText(strU); // przy wiekszych speedach nie wyswietli przecinka
        tvUpUnit.setText(unitsUpload);
        pbUp.setProgressWithAnimation(currentUploadPro.intValue());

        String strDS = String.format((curDownSession<10.0) ? "%.2f" : "%.0f", curDownSession);
        tvDownSession.setText(strDS);
        tvDownSessionUnit.setText(curDownSessionUnit);
        pbDownSession.setProgressWithAnimation(curDownSessionPro.intValue());

        String strUS = String.format((curUpSession<10.0) ? "%.2f" : "%.0f", curUpSession);
        tvUpSession.setText(strUS);
        tvUpSessionUnit.setText(curUpSessionUnit);
        pbUpSession.setProgressWithAnimation(curUpSessionPro.intValue());

        if(mainActivity != null) {
            MyApp app = (MyApp)mainActivity.getApplication();
            // The bar maxima come from the app's maximum-speed setting, and the same values are
            // sent to the home-screen widget.
            pbDown.setMax(app.getMaxSpeed());
            pbUp.setMax(app.getMaxSpeed());
            mainActivity.updateSpeedWidget(currentDownloadPro.intValue(), strD, units, curDownSessionPro.intValue(), strDS, curDownSessionUnit, currentUploadPro.intValue(), strU, unitsUpload, curUpSessionPro.intValue(), strUS, curUpSessionUnit, app.getMaxSpeed());
        }

        String totalDownloadS = MainActivity.getXMLField("TotalDownload", xml);
        Double totalDownCol = tryParse(totalDownloadS, 0.0);
        String totalDownUnit = "MB";

        // Totals scale up to TB. The A1 and A2 bars are set to a maximum of 10000 with progress in
        // GB.
        if (totalDownCol/(unit*unit*unit*unit) > 1) {
            totalDownCol = totalDownCol/(unit*unit*unit*unit);
            totalDownUnit = "TB";
        } else if (totalDownCol/(unit*unit*unit) > 1) {
            totalDownCol = totalDownCol/(unit*unit*unit);
            totalDownUnit = "GB";
        } else if (totalDownCol/(unit*unit) > 1) {
            totalDownCol = totalDownCol/(unit*unit);
            totalDownUnit = "MB";
        } else if (totalDownCol/(unit) > 1) {
            totalDownCol = totalDownCol/(unit);
            totalDownUnit = "KB";
        } else totalDownUnit = "B";
        Double totalDownColPro = tryParse(totalDownloadS, 0.0)/(unit*unit*unit);

        String totalUploadS = MainActivity.getXMLField("TotalUpload", xml);

        Double totalUpCol = tryParse(totalUploadS, 0.0);
        String totalUpUnit = "MB";
        if (totalUpCol/(unit*unit*unit*unit) > 1) {
            totalUpCol = totalUpCol/(unit*unit*unit*unit);
            totalUpUnit = "TB";
        } else if (totalUpCol/(unit*unit*unit) > 1) {
            totalUpCol = totalUpCol/(unit*unit*unit);
            totalUpUnit = "GB";
        } else if (totalUpCol/(unit*unit) > 1) {
            totalUpCol = totalUpCol/(unit*unit);
            totalUpUnit = "MB";
        } else if (totalUpCol/(unit) > 1) {
            totalUpCol = totalUpCol/(unit);
            totalUpUnit = "KB";
        } else totalUpUnit = "B";

        Double totalUpColPro = tryParse(totalUploadS, 0.0)/(unit*unit*unit);

        // Trace of repeated readings: 100 arrives, shows 100 and resets the counter to 0. 100
        // again makes the counter 1 and still shows 100. A third 100 makes it 2 and shows 101. A
        // new value, 101, resets it to 0.
        String CCt = MainActivity.getXMLField("CurrentConnectTime", xml);
        Long lCCt = tryParse(CCt,0L);
        // the router value may repeat between polls; show it advanced by one second then
        Long shownCCt = lCCt;
        secondsFix++;

        if(lastCCt.compareTo(lCCt)==0) {
            if(secondsFix > 1) shownCCt++;
        } else {
            secondsFix = 0;
        }

        lastCCt = lCCt;
        CCt = formatSeconds(shownCCt);

        // formatSeconds gives "HH:MM:SS", so "01:02:03" splits into "01:02" for the value and "03"
        // for the unit label.
        String CCt0 = CCt.substring(0,CCt.length()-3);
        String CCt1 = CCt.substring(CCt.length()-2);

        CCt = MainActivity.getXMLField("TotalConnectTime", xml);
        lCCt = tryParse(CCt,0L);
        String TTCt = formatSecondsDays(lCCt);

        tvA1.setText(String.format((totalDownCol<10.0) ? "%.2f" : "%.0f", totalDownCol));
        tvA1Unit.setText(totalDownUnit);
        pbA1.setMax(10000);
        pbA1.setProgressWithAnimation(totalDownColPro.intValue());

        tvA2.setText(String.format((totalUpCol<10.0) ? "%.2f" : "%.0f", totalUpCol));
        tvA2Unit.setText(totalUpUnit);
        pbA2.setMax(10000);
        pbA2.setProgressWithAnimation(totalUpColPro.intValue());

        tvA3.setText(CCt0);
        tvA3Unit.setText(CCt1);
        pbA3.setProgressWithAnimation(2);
        // The seconds turn the A3 bar 6 degrees each, less 3: 15 s gives 87 degrees, like a second
        // hand. Its progress is fixed at 2.
        int ccS = tryParse(CCt1, 0);
        pbA3.setRotation((ccS*6)-3);

        int ttcD = tryParse(TTCt, 0);

        Calendar nowCal = GregorianCalendar.getInstance();
        Calendar connectedCal = GregorianCalendar.getInstance();

        // Subtracting the connect time from now and converting back gives TotalConnectTime /
        // 86400, truncated: 200,000 s shows 2 days.
        connectedCal.setTimeInMillis(nowCal.getTimeInMillis() - (lCCt *1000));
        long days = TimeUnit.MILLISECONDS.toDays(nowCal.getTimeInMillis() - connectedCal.getTimeInMillis());

        tvA4Unit.setText(getResources().getString(R.string.days_lbl));
        tvA4.setText( ((Long)days).toString() );
        pbA4.setProgressWithAnimation((int)days);
    }

    /**
     * Takes the signal XML and refreshes the 4G bars, texts and charts, the cell and band labels
     * and the 5G panel. It also stores cell, LAC, PLMN, RSSI and the band;cell;eNB string into
     * MyApp for other screens and the widget.
     */
    public void SetSignal(String statusResponse) {
        if (mainActivity != null && app != null) {
            // Escaped ">=" forms become the HTML "≥" entity, and unit suffixes and "Unknown" are
            // removed, so "-85dBm" becomes "-85" and "Unknown" becomes empty.
            String valRSSI = MainActivity.getXMLField("rssi", statusResponse).replace("&amp;gt;=", "&#8805;").replace("&gt;=", "&#8805;").replace("dBm", "").replace("Unknown", "");
            String valRSRP = MainActivity.getXMLField("rsrp", statusResponse).replace("&amp;gt;=", "&#8805;").replace("&gt;=", "&#8805;").replace("dBm", "").replace("Unknown", "");
            String valRSRQ = MainActivity.getXMLField("rsrq", statusResponse).replace("&amp;gt;=", "&#8805;").replace("&gt;=", "&#8805;").replace("dB", "").replace("Unknown", "");
            String valSINR = MainActivity.getXMLField("sinr", statusResponse).replace("&amp;gt;=", "&#8805;").replace("&gt;=", "&#8805;").replace("dB", "").replace("Unknown", "");

            String nval5RSRP = MainActivity.getXMLField("nrrsrp", statusResponse).replace("&amp;gt;=", "&#8805;").replace("&gt;=", "&#8805;").replace("dBm", "").replace("Unknown", "");
            String nval5RSRQ = MainActivity.getXMLField("nrrsrq", statusResponse).replace("&amp;gt;=", "&#8805;").replace("&gt;=", "&#8805;").replace("dB", "").replace("Unknown", "");
            String nval5SINR = MainActivity.getXMLField("nrsinr", statusResponse).replace("&amp;gt;=", "&#8805;").replace("&gt;=", "&#8805;").replace("dB", "").replace("Unknown", "");
            String nval5RSSI = MainActivity.getXMLField("nrdlbandwidth", statusResponse).replace("&amp;gt;=", "&#8805;").replace("&gt;=", "&#8805;").replace("dB", "").replace("Unknown", "").replace("MHz", "");// 5G NR downlink bandwidth

            String ISP = app.ispName;
            String strFDD = MainActivity.getXMLField("dlbandwidth", statusResponse);
            String strCA = MainActivity.getXMLField("ulbandwidth", statusResponse);
            String band = MainActivity.getXMLField("<band", statusResponse);

            String[] bandsTab = app.getResources().getStringArray(R.array.bands);
            String hbandFull = "";

            // The band table entry that starts with "B", the band number and a dash wins. The dash
            // keeps band 3 from matching "B30-". If several entries match, the last one is used,
            // and with none the label is empty.
            for(int i=0; i< bandsTab.length; i++) if(bandsTab[i].startsWith("B" + band + "-")) hbandFull = bandsTab[i];
            cell = MainActivity.getXMLField("cell_id", statusResponse);
            app.cell = cell;
            app.lac = MainActivity.getXMLField("lac", statusResponse);
            // The area code falls back from LAC to TAC to RAC, taking the first non-empty one.
            if(app.lac.equals("")) app.lac = MainActivity.getXMLField("tac", statusResponse);
            if(app.lac.equals("")) app.lac = MainActivity.getXMLField("rac", statusResponse);
            app.plmn = MainActivity.getXMLField("plmn", statusResponse);

            String enbid = getEnbid(cell, app.netType);
            tvISP.setText(Html.fromHtml(ISP));
            tvBand.setText(Html.fromHtml(hbandFull));
            tvMainBandNo.setText(Html.fromHtml(hbandFull.contains("-") ? hbandFull.split("-")[0] : hbandFull));
            // Only the last three digits are shown after "C": "12345678" shows "C678".
            if (cell.length() > 3) tvCell.setText("C" + cell.substring(cell.length() - 3, cell.length())); else tvCell.setText("C" + cell);
            tvCell2.setText(Html.fromHtml(cell));

            // verifyEnbid is a one-shot request: it is cleared on read. The success toast appears
            // only when it has three fields and its cell and eNB fields match the current ones.
            if (!app.verifyEnbid.equals("")) {
                String[] arr = app.verifyEnbid.split(";");
                app.verifyEnbid = "";

                if (arr.length == 3 && arr[1].equals(cell) && arr[2].equals(enbid)) mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mainActivity, getResources().getString(R.string.reconnecting_to_cell_X_success, cell), Toast.LENGTH_LONG).show();
                    }
                });
            }
            // Only the download bandwidth is lower-cased and stripped of "mhz", so "20MHz" appears
            // as "D:20".
            tvBandwidth.setText(Html.fromHtml("D:" + strFDD.toLowerCase().replace("mhz","")) + " | U:" + Html.fromHtml(strCA));
            tvEnbid.setText(Html.fromHtml(enbid));

            // The band name is stored before SetRecInfo so the reconnect label shows the new name.
            String newLteBandName = getLteBand(app.currentBand,app.netType);
            app.currentBandName = newLteBandName;
            SetRecInfo();
            tvFDD.setText(Html.fromHtml(newLteBandName));

            // Labelled "eNBID" when the net type is empty or "4g", and "CID" for every other type.
            tvEnbidLbl.setText(!(!app.netType.equals("") && !app.netType.equals("4g")) ? "eNBID" : "CID");

            // Drops any prefix before the minus sign for display, so "&#8805;-51" is shown as
            // "-51".
            String tmpVal = (valRSSI.indexOf("-")>=0) ? valRSSI.substring(valRSSI.indexOf("-")) : valRSSI;
            tvRSSI.setText(Html.fromHtml(valRSSI.equals("") ? "<span style='color:red'>!</span>" : tmpVal));
            tvRSRP.setText(Html.fromHtml(valRSRP.equals("") ? "<span style='color:red'>!</span>" : valRSRP.replace("&#8804;","")));
            tvRSRQ.setText(Html.fromHtml(valRSRQ.equals("") ? "<span style='color:red'>!</span>" : valRSRQ.replace("&#8804;","")));
            tvSINR.setText(Html.fromHtml(valSINR.equals("") ? "<span style='color:red'>!</span>" : valSINR.replace("&#8804;","")));

            // Signal values are stored as magnitudes taken from the part after the first '-'.
            // "-85" gives 85, and "&#8805;-51" gives 51. Decimals are cut at '.' before parsing
            // because parseInt rejects them. When a value is missing or has no '-', the defaults
            // are RSSI 100, RSRP 200 and RSRQ 20. These drive the bars below to zero or below.
            int RSSI = (!valRSSI.equals("") && valRSSI.contains("-")) ? tryParse(valRSSI.split("-")[1].replace("dBm","").split("\\.")[0], 100) : 100;
            int SINR = (valSINR.equals("")) ? 0 : tryParse(valSINR.replace("dB","").replace("&#8805;","").split("\\.")[0], 0);
            if(SINR < 0) SINR = 0;

            int RSRP = (!valRSRP.equals("") && valRSRP.contains("-")) ? tryParse(valRSRP.split("-")[1].replace("dBm","").split("\\.")[0], 200) : 200;
            int RSRQ = (!valRSRQ.equals("") && valRSRQ.contains("-")) ? tryParse(valRSRQ.split("-")[1].replace("dB","").split("\\.")[0], 20) : 20;

            app.currentEnbid = String.format("%s;%s;%s", band, cell, enbid);
            app.rssi = valRSSI;

            // The widget gets the parsed magnitudes for its bars and the cleaned texts for its
            // labels.
            mainActivity.updateWidget(RSSI, valRSSI, RSRQ, valRSRQ, RSRP, valRSRP, SINR, valSINR);

            // A point is only added when the text parses as a float after "&#8805;" is removed.
            // Empty or "Unknown" values skip that chart for this poll.
            try { AddSignalChartData(chartRssi, Float.parseFloat(valRSSI.replace("&#8805;",""))); } catch (Exception ignored) {}
            try { AddSignalChartData(chartRsrp, Float.parseFloat(valRSRP.replace("&#8805;",""))); } catch (Exception ignored) {}
            try { AddSignalChartData(chartRsrq, Float.parseFloat(valRSRQ.replace("&#8805;",""))); } catch (Exception ignored) {}
            try { AddSignalChartData(chartSinr, Float.parseFloat(valSINR.replace("&#8805;",""))); } catch (Exception ignored) {}

            // Bar maths: RSSI -51 gives (100-51)*2 = 98, the full bar, and -100 gives 0. RSRP -75
            // gives 130, full, and -140 gives 0; its default of 200 gives -120. RSRQ -3 gives 170,
            // full, and the default of 20 gives 0. SINR is multiplied by 4 against the bar's
            // layout maximum.
            pbRSSI.setMax(98);
            pbRSSI.setProgressWithAnimation((100 - RSSI)*2);
            pbRSRP.setMax(130);
            pbRSRP.setProgressWithAnimation((140-RSRP)*2);
            pbRSRQ.setMax(170);
            pbRSRQ.setProgressWithAnimation((20 - RSRQ)*10);
            pbSINR.setProgressWithAnimation(SINR*4);

            // The 5G branch runs when an NR RSRP value is present or the panel is already visible.
            // Once shown, the panel stays visible until Hide5Gwidgets, so a poll without NR values
            // shows "!" and the default bar values.
            if((nval5RSRP.length() <= 0) && (rrSignal5g.getVisibility()!= View.VISIBLE)) {
                if(chartRsrp5 != null) chartRsrp5.setVisibility(View.GONE);
                if(chartRsrq5 != null) chartRsrq5.setVisibility(View.GONE);
                if(chartSinr5 != null) chartSinr5.setVisibility(View.GONE);
            }
            else 
            {
                // Each chart is made visible before its parse, so a chart stays visible even when
                // that poll's value does not parse and no point is added.
                try { chartRsrp5.setVisibility(View.VISIBLE); AddSignalChartData(chartRsrp5, Float.parseFloat(nval5RSRP.replace("&#8805;",""))); } catch (Exception ignored) {}
                try { chartRsrq5.setVisibility(View.VISIBLE); AddSignalChartData(chartRsrq5, Float.parseFloat(nval5RSRQ.replace("&#8805;",""))); } catch (Exception ignored) {}
                try { chartSinr5.setVisibility(View.VISIBLE); AddSignalChartData(chartSinr5, Float.parseFloat(nval5SINR.replace("&#8805;",""))); } catch (Exception ignored) {}

                // The NR downlink bandwidth fills the fourth 5G bar directly: 100 MHz gives 100 of
                // 100.
                int val5RSSI = (!nval5RSSI.equals("")) ? tryParse(nval5RSSI.replace("Hz","").replace("&#8805;","").split("\\.")[0], 0) : 0;
                int val5SINR = (nval5SINR.equals("")) ? 0 : tryParse(nval5SINR.replace("dB","").replace("&#8805;","").split("\\.")[0], 0);

                if(val5SINR < 0) val5SINR = 0;
                int val5RSRP = (!nval5RSRP.equals("") && nval5RSRP.contains("-")) ? tryParse(nval5RSRP.split("-")[1].replace("dBm","").split("\\.")[0], 200) : 200;
                int val5RSRQ = (!nval5RSRQ.equals("") && nval5RSRQ.contains("-")) ? tryParse(nval5RSRQ.split("-")[1].replace("dB","").split("\\.")[0], 20) : 20;

                if(rrSignal5g != null) rrSignal5g.setVisibility(View.VISIBLE);
                if(tvRSSI5g != null) tvRSSI5g.setText(Html.fromHtml(nval5RSSI.equals("") ? "<span style='color:red'>!</span>" : nval5RSSI));
                if(tvRSRP5g != null) tvRSRP5g.setText(Html.fromHtml(nval5RSRP.equals("") ? "<span style='color:red'>!</span>" : nval5RSRP.replace("&#8804;","")));
                if(tvRSRQ5g != null) tvRSRQ5g.setText(Html.fromHtml(nval5RSRQ.equals("") ? "<span style='color:red'>!</span>" : nval5RSRQ.replace("&#8804;","")));
                if(tvSINR5g != null) tvSINR5g.setText(Html.fromHtml(nval5SINR.equals("") ? "<span style='color:red'>!</span>" : nval5SINR.replace("&#8804;","")));

                if(pbRSSI5g != null) {
                    pbRSSI5g.setMax(100);
                    pbRSSI5g.setProgressWithAnimation(val5RSSI);
                    pbRSRP5g.setMax(130);
                    pbRSRP5g.setProgressWithAnimation((140 - val5RSRP)*2);
                    pbRSRQ5g.setMax(170);
                    pbRSRQ5g.setProgressWithAnimation((20 - val5RSRQ)*10);
                    pbSINR5g.setProgressWithAnimation(val5SINR*4);
                }
            }
        }
    }

    /**
     * Clears the signal, cell and router displays to "-", hides the 5G panel and charts, and sets
     * the shared MyApp cell fields to "-". If onCreateView has not run yet, it takes app from the
     * activity first and returns when that fails. The final SetRecInfo refreshes the reconnect
     * label.
     */
    public void Hide5Gwidgets() {

        if(app == null) try {
            app = (MyApp) Objects.requireNonNull(getActivity()).getApplication();
        } catch (Exception ignored) {}

        if(app == null) return;

        if(rrSignal5g != null) rrSignal5g.setVisibility(View.GONE);
        if(chartRsrp5 != null) chartRsrp5.setVisibility(View.GONE);
        if(chartRsrq5 != null) chartRsrq5.setVisibility(View.GONE);
        if(chartSinr5 != null) chartSinr5.setVisibility(View.GONE);

        if(pbRSSI != null) pbRSSI.setProgressWithAnimation(0);
        if(pbRSRP != null) pbRSRP.setProgressWithAnimation(0);
        if(pbRSRQ != null) pbRSRQ.setProgressWithAnimation(0);
        if(pbSINR != null) pbSINR.setProgressWithAnimation(0);
        if(tvRSSI != null) tvRSSI.setText("-");
        if(tvRSRP != null) tvRSRP.setText("-");
        if(tvRSRQ != null) tvRSRQ.setText("-");
        if(tvSINR != null) tvSINR.setText("-");

        app.cell = "-";
        app.lac = "-";
        app.plmn = "-";
        app.currentEnbid = "-";
        app.rssi = "-";
        app.currentBandName = "-";

        if(tvISP != null) tvISP.setText("-");
        if(tvBand != null) tvBand.setText("-");
        if(tvMainBandNo != null) tvMainBandNo.setText("-");
        if(tvCell != null) tvCell.setText("-");
        if(tvCell2 != null) tvCell2.setText("-");
        if(tvBandwidth != null) tvBandwidth.setText("-");
        if(tvEnbid != null) tvEnbid.setText("-");
        if(tvFDD != null) tvFDD.setText("-");
        if(tvEnbidLbl != null) tvEnbidLbl.setText("-");

        if(tvMac != null) tvMac.setText("-");
        if(tvWan != null) tvWan.setText("-");
        if(tvDns != null) tvDns.setText("-");
        if(tvSim != null) tvSim.setText("-");
        if(tvSoft != null) tvSoft.setText("-");
        if(tvGui != null) tvGui.setText("-");

        SetRecInfo();
    }

    /**
     * Turns the router's hex band code into a frequency label. One table serves the net types 4g,
     * 5g and 4g<5g, and the other serves every remaining type, so the same code can differ between
     * them: "80" is 1800 in the second table and 900 in the first. Codes not in the table come
     * back unchanged, and a null code makes the switch throw.
     */
    private String getLteBand(String hBand, String netType) {
        if (!(netType.equals("4g") || netType.equals("5g") || netType.equals("4g<5g")))
            switch (hBand) {
                case("80"):
                    return  "1800";
                case("400000"):
                    return "2100";
                case("800000"):
                    return "1900";
                case("300"):
                    return "900";
                case("4000000"):
                    return "850";
                case("80000"):
                    return "850";
                case("2000000000000"):
                    return "900";
                case("3FFFFFFF"):
                case("7FFFFFFFFFFFFFFF"):
                    return "AUTO";
            }
        else
            switch (hBand) {
                case ("7FFFFFFFFFFFFFFF"):
                    return "AUTO";
                case ("800800C5"):
                    return "ALL FDD";
                case ("1"):
                    return "2100";
                case ("4"):
                    return "1800";
                case ("5"):
                    return "1800+2100";
                case ("40"):
                    return "2600";
                case ("41"):
                    return "2100+2600";
                case ("44"):
                    return "1800+2600";
                case ("45"):
                    return "1800+2100+2600";
                case ("80000"):
                    return "800";
                case ("80001"):
                    return "800+2100";
                case ("80004"):
                    return "800+1800";
                case ("80005"):
                    return "800+1800+2100";
                case ("80040"):
                    return "800+2600";
                case ("80041"):
                    return "800+2100+2600";
                case ("80044"):
                    return "800+1800+2600";
                case ("80045"):
                    return "800+1800+2100+2600";
                case ("80"):
                    return "900";
                case ("81"):
                    return "900+2100";
                case ("84"):
                    return "900+1800";
                case ("85"):
                    return "900+1800+2100";
                case ("C0"):
                    return "900+2600";
                case ("C1"):
                    return "900+2100+2600";
                case ("C4"):
                    return "900+1800+2600";
                case ("C5"):
                    return "900+1800+2100+2600";
                case ("80080"):
                    return "800+900";
                case ("80081"):
                    return "800+900+2100";
                case ("80084"):
                    return "800+900+1800";
                case ("80085"):
                    return "800+900+1800+2100";
                case ("800C0"):
                    return "800+900+2600";
                case ("800C1"):
                    return "800+900+2100+2600";
                case ("800C4"):
                    return "800+900+1800+2600";
                case ("800C5"):
                    return "800+900+1800+2100+2600";
                case ("2000000000"): // TDD
                    return "2600_TDD";
                case ("2000000001"): // TDD
                    return "2100+2600_TDD";
                case ("2000000004"): // TDD
                    return "1800+2600_TDD";
                case ("2000000005"): // TDD
                    return "1800+2100+2600_TDD";
                case ("2000000040"): // TDD
                    return "2600+2600_TDD";
                case ("2000000041"): // TDD
                    return "2100+2600+2600_TDD";
                case ("2000000044"): // TDD
                    return "1800+2600+2600_TDD";
                case ("2000000045"): // TDD
                    return "1800+2100+2600+2600_TDD";
                case ("20000000C0"): // TDD
                    return "900+2600+2600_TDD";
                case ("20000000C1"): // TDD
                    return "900+2100+2600+2600_TDD";
                case ("20000000C4"): // TDD
                    return "900+1800+2600+2600_TDD";
                case ("20000000C5"): // TDD
                    return "900+1800+2100+2600+2600_TDD";
                case ("2000000080"): // TDD
                    return "900+2600_TDD";
                case ("2000000081"): // TDD
                    return "900+2100+2600_TDD";
                case ("2000000084"): // TDD
                    return "900+1800+2600_TDD";
                case ("2000000085"): // TDD
                    return "900+1800+2100+2600_TDD";
                case ("20000800C0"): // TDD
                    return "800+900+2600+2600_TDD";
                case ("20000800C1"): // TDD
                    return "800+900+2100+2600+2600_TDD";
                case ("20000800C4"): // TDD
                    return "800+900+1800+2600+2600_TDD";
                case ("20000800C5"): // TDD
                    return "800+900+1800+2100+2600+2600_TDD";
                case ("2000080000"): // TDD
                    return "800+2600_TDD";
                case ("2000080001"): // TDD
                    return "800+2100+2600_TDD";
                case ("2000080004"): // TDD
                    return "800+1800+2600_TDD";
                case ("2000080005"): // TDD
                    return "800+1800+2100+2600_TDD";
                case ("2000080040"): // TDD
                    return "800+2600+2600_TDD";
                case ("2000080041"): // TDD
                    return "800+2100+2600+2600_TDD";
                case ("2000080044"): // TDD
                    return "800+1800+2600+2600_TDD";
                case ("2000080045"): // TDD
                    return "800+1800+2100+2600+2600_TDD";
                case ("2000080080"): // TDD
                    return "800+900+2600_TDD";
                case ("2000080081"): // TDD
                    return "800+900+2100+2600_TDD";
                case ("2000080084"): // TDD
                    return "800+900+1800+2600_TDD";
                case ("2000080085"): // TDD
                    return "800+900+1800+2100+2600_TDD";
                case ("8000000000"): // TDD
                    return "2300_TDD";
            }

        // Reached only for codes that no case matched.
        return hBand;
    }

    /**
     * Lower-case hex without padding, such as 255 giving "ff".
     */
    private static String intToHex(int n) {
        return "" + Integer.toHexString(n);
    }

    /**
     * Each overload returns the default on any parse failure, including null or empty input, and
     * never throws.
     */
    public int tryParse(String value, int defaultVal) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return defaultVal;
        }
    }

    public Long tryParse(String value, Long defaultVal) {
        try {
            return Long.parseLong(value);
        } catch (Exception e) {
            return defaultVal;
        }
    }

    public Double tryParse(String value, Double defaultVal) {
        try {
            return Double.parseDouble(value);
        } catch (Exception e) {
            return defaultVal;
        }
    }

    /**
     * Derives an ID from a decimal cell id. For 4g it drops the last two hex digits: 12345678 is
     * hex bc614e, so "bc61" gives 48225. For 3g it keeps the last four: "614e" gives 24910. 2g and
     * any other type give an empty string, and so does bad input or a 4g hex shorter than three
     * digits.
     */
    private String getEnbid(String n, String NetType) {
        String enbid = "";
        try {
            String hex = intToHex(Integer.parseInt(n));

            switch (NetType) {
                case ("2g"):
                    break;
                case ("4g"):
                    enbid = "" + Integer.parseInt(hex.substring(0, (hex.length() - 2)), 16);
                    break;
                case ("3g"):
                    enbid = "" + Integer.parseInt(hex.substring(hex.length() - 4,hex.length()), 16);
                    break;
            }
        } catch (Exception e) { return ""; }
        return enbid;
    }

    /**
     * Example: 3725 gives "01:02:05". Hours are not capped at 24, so 360000 gives "100:00:00".
     */
    public static String formatSeconds(Long timeInSeconds) {
        Long hours = timeInSeconds / 3600;
        Long secondsLeft = timeInSeconds - (hours * 3600);
        Long minutes = secondsLeft / 60;
        Long seconds = secondsLeft - (minutes * 60);

        String formattedTime = "";
        if (hours < 10) formattedTime += "0";
        formattedTime += hours + ":";
        if (minutes < 10) formattedTime += "0";
        formattedTime += minutes + ":";
        if (seconds < 10)  formattedTime += "0";
        formattedTime += seconds;

        return formattedTime;
    }

    /**
     * Whole days, truncated: 90,000,000 ms gives 1.
     */
    public static int getDaysFromMilis(Long lMilis) {
        return  Long.valueOf(lMilis/86400000).intValue();
    }

    /**
     * Whole days as text, truncated: 200,000 s gives "2".
     */
    public static String formatSecondsDays(Long timeInSeconds) {
        return "" + Long.valueOf(timeInSeconds/86400).intValue();
    }

    /**
     * Setting the flag stops the poll timer at its next tick.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        cancelTimer = true;
    }

    /**
     * Callback for the host, invoked only through onButtonPressed.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
