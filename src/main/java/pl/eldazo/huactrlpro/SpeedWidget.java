/*
 * Draws a home-screen widget that shows download and upload speed and volume as text, units and
 * progress bars. The readings arrive as extras on broadcasts. onReceive copies any extras into
 * static fields, then redraws through UpdateWidget and updateAppWidget, which read those fields.
 * Each redraw also arms a 5-second repeating alarm whose broadcast carries no extras, so the
 * widget keeps redrawing the last stored values until new ones arrive.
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

/**
 * Implementation of App Widget functionality.
 */
public class SpeedWidget extends AppWidgetProvider {

    /**
     * The readings are static because the system creates a new provider instance for each
     * broadcast. They last between broadcasts only while the process lives, and they hold
     * placeholders until the first broadcast with data.
     */
    static private String downSpeed = "-";
    static private String down = "-";
    static private String upSpeed = "-";
    static private String up = "-";
    static private String downSpeedUnit = "b/s";
    static private String downUnit = "KB";
    static private String upSpeedUnit = "b/s";
    static private String upUnit = "KB";
    /**
     * Scale shared by the two speed bars; the two volume bars use a fixed scale of 100.
     */
    static private int max = 100;
    static private int downSpeedInt = 0;
    static private int downInt = 0;
    static private int upSpeedInt = 0;
    static private int upInt = 0;


    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {
        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.speed_widget);

        // A null or empty value is replaced by a red exclamation mark. Every value goes through
        // Html.fromHtml, so markup inside the sent strings takes effect.
        views.setTextViewText(R.id.tvDownSpeed, Html.fromHtml((downSpeed != null && !downSpeed.equals("")) ? downSpeed : "<span style='color:red'>!</span>"));
        views.setTextViewText(R.id.tvDown, Html.fromHtml((down != null && !down.equals("")) ? down : "<span style='color:red'>!</span>"));
        views.setTextViewText(R.id.tvUploadSpeed, Html.fromHtml((upSpeed != null && !upSpeed.equals("")) ? upSpeed : "<span style='color:red'>!</span>"));
        views.setTextViewText(R.id.tvUpload, Html.fromHtml((up != null && !up.equals("")) ? up : "<span style='color:red'>!</span>"));


        views.setTextViewText(R.id.tvDownSpeedUnit, downSpeedUnit);
        views.setTextViewText(R.id.tvDownUnit, downUnit);
        views.setTextViewText(R.id.tvUploadSpeedUnit, upSpeedUnit);
        views.setTextViewText(R.id.tvUploadUnit, upUnit);

        // Example: with max 200 and downSpeedInt 50, the download speed bar is a quarter filled.
        views.setProgressBar(R.id.pbDownSpeed, max, downSpeedInt, false);
        views.setProgressBar(R.id.pbDown, 100, downInt, false);
        views.setProgressBar(R.id.pbUploadSpeed, max, upSpeedInt, false);
        views.setProgressBar(R.id.pbUpload, 100, upInt, false);

        Intent i = new Intent(context.getApplicationContext(), SpeedWidget.class);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);


        // The same request code 0 and the same explicit intent give the same PendingIntent on
        // every redraw, so setRepeating replaces the earlier alarm rather than adding another.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_IMMUTABLE);

        // Schedule a repeating refresh every 5 seconds
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP with the current time as the trigger fires at once, then every 5000 ms.
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 5000, pi);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        final Bundle extras = intent.getExtras();
        // The "max" key marks a data broadcast. Alarm and system broadcasts without it leave the
        // stored values untouched and only cause a redraw.
        if (extras != null && extras.containsKey("max")) {
            // A string missing from the bundle becomes null, which later shows as the red mark.
            downSpeed = extras.getString("downSpeed");
            down = extras.getString("down");
            upSpeed = extras.getString("upSpeed");
            up = extras.getString("up");

            downSpeedInt = extras.getInt("downSpeedInt", 0);
            downInt = extras.getInt("downInt", 0);
            upSpeedInt = extras.getInt("upSpeedInt", 0);
            upInt = extras.getInt("upInt", 0);

            downSpeedUnit = extras.getString("downSpeedUnit");
            downUnit = extras.getString("downUnit");
            upSpeedUnit = extras.getString("upSpeedUnit");
            upUnit = extras.getString("upUnit");

            max = extras.getInt("max", 100);
        }

        UpdateWidget(context);

    }



    /**
     * Only the last id returned for this provider is redrawn. With no placed widgets it returns
     * early, so no alarm is armed.
     */
    private void UpdateWidget(Context context) {
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        final ComponentName thisAppWidgetComponentName = new ComponentName(context, SpeedWidget.class);

        final AppWidgetManager wm = (AppWidgetManager) AppWidgetManager.getInstance(context);
        final int[] widgetIds = wm.getAppWidgetIds(thisAppWidgetComponentName);

        final int length = widgetIds.length;
        if (length < 1) {
            return;
        }
        final int widgetId = widgetIds[length - 1];
        updateAppWidget(context, appWidgetManager, widgetId);
    }


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            // Each id goes through updateAppWidget, which also re-arms the shared alarm.
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }


    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
        UpdateWidget(context);
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }
}
