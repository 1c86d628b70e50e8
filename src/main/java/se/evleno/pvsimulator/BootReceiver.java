/*
 * Keeps a repeating wake-up alarm that broadcasts to AlarmReceiver. onReceive re-arms it whenever
 * this receiver gets a broadcast, and PanelActivity calls the same static method after each panel
 * save.
 */
package se.evleno.pvsimulator;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {
    public BootReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        setPeriodicProductionUpdate(context);
    }

    /**
     * The interval is 15 minutes, and the first run is 15 minutes from now.
     */
    public static void setPeriodicProductionUpdate(Context context) {
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmReceiverIntent = new Intent(context, AlarmReceiver.class);
        // Request code 0, flags 0 and the same target class give a matching PendingIntent on every
        // call, so the cancel below removes any alarm from an earlier call and repeated calls
        // replace rather than add alarms.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, alarmReceiverIntent, 0);
        alarmMgr.cancel(alarmIntent);
        Log.i("BootReceiver", "Scheduling a new alarm for AlarmReceiver");
        // RTC_WAKEUP wakes the device, and the inexact form lets the system shift firings to batch
        // them, so the 15-minute spacing is approximate.
        alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                alarmIntent);
    }
}
