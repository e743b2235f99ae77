/*
 * Resets signal widgets and relays signal readings to them. onStartCommand rebuilds each widget id
 * listed in the start intent with a fresh signal_widget layout. updateWidget packs RSSI, RSRQ,
 * RSRP and SINR values as extras into a broadcast addressed to SignalWidget.
 */
package pl.eldazo.huactrlpro;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

// Extend from Service class
public class WidgetService extends Service {
    // Override onBind method
    @Override
    public IBinder onBind(Intent intent) {
        // Return null
        return null;
    }





    /**
     * Starts without an intent or without an action return before any widget is touched.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return super.onStartCommand(null, flags, startId);
        }

        if (intent.getAction() == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        final int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);

        for (int widgetId : appWidgetIds) {
            updateWidget(widgetId);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void updateWidget(int widgetId) {
        // A new RemoteViews with no values set puts the widget back to what the layout XML
        // defines.
        final RemoteViews views = new RemoteViews(getPackageName(), R.layout.signal_widget);
        AppWidgetManager.getInstance(getApplicationContext()).updateAppWidget(widgetId, views);
    }

    /**
     * Each reading is sent twice: as an int under a key ending in "Int", and as a string under its
     * plain name. The receiver must read these exact keys.
     */
    public void updateWidget(int rssiInt, String rssi, int rsrqInt, String rsrq, int rsrpInt, String rsrp, int sinrInt, String sinr) {
        // Instance of intent
        Intent i = new Intent(this, SignalWidget.class);
        i.putExtra("rssiInt", rssiInt);
        i.putExtra("rsrqInt", rsrqInt);
        i.putExtra("rsrpInt", rsrpInt);
        i.putExtra("sinrInt", sinrInt);
        i.putExtra("rssi", rssi);
        i.putExtra("rsrq", rsrq);
        i.putExtra("rsrp", rsrp);
        i.putExtra("sinr", sinr);
        sendBroadcast(i);
    }

}
