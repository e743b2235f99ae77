/*
 * Home-screen widget showing four signal readings as text and progress bars. The readings live in
 * static fields filled by broadcasts that carry an "rssi" extra, and every broadcast received
 * redraws the most recent widget. Each redraw also schedules a 5 s repeating alarm that broadcasts
 * back to this provider, so the widget keeps refreshing from the stored values between readings.
 */
package pl.eldazo.huactrlpro;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.widget.RemoteViews;

import java.util.Calendar;

/**
 * Implementation of App Widget functionality.
 */
public class SignalWidget extends AppWidgetProvider {
    /**
     * Static because the system uses a new provider instance per broadcast; values last only as
     * long as the process, and "-" shows until the first reading.
     */
    private static String rssi = "-";
    private static String rsrq = "-";
    private static String rsrp = "-";
    private static String sinr = "-";
    private static int rssiInt =  0;
    private static int rsrqInt =  0;
    private static int rsrpInt =  0;
    private static int sinrInt =  0;
    private static int z = 0;
    /**
     * A null or empty reading shows a red "!".
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {

        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.signal_widget);


        views.setTextViewText(R.id.tvRSSI, Html.fromHtml(rssi==null || rssi.equals("")? "<span style='color:red'>!</span>" : rssi));
        views.setTextViewText(R.id.tvRSRQ, Html.fromHtml(rsrq==null || rsrq.equals("")? "<span style='color:red'>!</span>" : rsrq));
        views.setTextViewText(R.id.tvRSRP, Html.fromHtml(rsrp==null || rsrp.equals("")? "<span style='color:red'>!</span>" : rsrp));
        views.setTextViewText(R.id.tvSINR, Html.fromHtml(sinr==null || sinr.equals("")? "<span style='color:red'>!</span>" : sinr));
        Calendar.getInstance();

        // Each bar is an offset minus the stored value, so the onReceive defaults 100, 20, 140 and
        // 0 give empty bars; e.g. rsrpInt 100 fills 40 of 65 and sinrInt 10 fills 40 of 100.
        views.setProgressBar(R.id.pbRSSI, 49, 100-rssiInt, false);
        views.setProgressBar(R.id.pbRSRQ, 17, 20-rsrqInt, false);
        views.setProgressBar(R.id.pbRSRP, 65, 140-rsrpInt, false);
        views.setProgressBar(R.id.pbSINR, 100, sinrInt*4, false);

        // No extras, so alarm broadcasts reach onReceive without "rssi" and only redraw.
        Intent intent = new Intent(context.getApplicationContext(), SignalWidget.class);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);

        PendingIntent pintent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        try {
            // The same PendingIntent each time makes a new schedule replace the earlier alarm
            // rather than add one; failures are ignored.
            alarm.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 5000, pintent);
        }catch (Exception err){}
    }
    /**
     * Without super.onReceive, every broadcast, system widget broadcasts included, ends in the
     * same redraw of the last widget.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();

        if (extras != null) {
            if (extras.containsKey("rssi")) {
                //handle broadcast message
                rssi = extras.getString("rssi");
                rsrq = extras.getString("rsrq");
                rsrp = extras.getString("rsrp");
                sinr = extras.getString("sinr");
                // Missing ints fall back to values giving empty bars; missing strings become null
                // and show as "!".
                rssiInt = extras.getInt("rssiInt", 100);
                rsrqInt = extras.getInt("rsrqInt", 20);
                rsrpInt = extras.getInt("rsrpInt", 140);
                sinrInt = extras.getInt("sinrInt", 0);
            }
        }
        UpdateWidget(context);
    }
    /**
     * With no widgets placed nothing is drawn and no alarm is set.
     */
    private void UpdateWidget(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        ComponentName thisAppWidget = new ComponentName(context, SignalWidget.class);

        int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(thisAppWidget);
        if (appWidgetIds.length < 1)
            return;
        // Update only the last widget
        int appWidgetId = appWidgetIds[appWidgetIds.length-1];

        updateAppWidget(context, appWidgetManager, appWidgetId);
    }
    /**
     * Each id redrawn also reschedules the same single alarm.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
        UpdateWidget(context);
    }

    @Override
    public void onDisabled(Context context) {
    }
}
