/*
 * Schedules one-shot wake-up broadcasts with AlarmManager: a repeat-delay database download, a
 * check one hour later, and a per-test stop alarm. Each alarm is a broadcast PendingIntent
 * identified by its receiver class and request code. Because of that, stopGetDbAlarm cancels the
 * download alarm by rebuilding the same intent with request code 1. On Android M and later the
 * PendingIntents are created immutable.
 */
package ro.telnera.noteincatalogparinte.helpers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;

import java.util.Calendar;

import ro.telnera.noteincatalogparinte._receivers.GetDatabaseBroadcastReceiver;
import ro.telnera.noteincatalogparinte._receivers.StopTestBroadcastReceiver;
import ro.telnera.noteincatalogparinte._receivers.VerifyIsEnabledBroadcastReceiver;
import ro.telnera.noteincatalogparinte.misc.C;

public class AlarmHelper {

    /**
     * Fetched once from the context in the constructor and shared by all scheduling and cancel
     * calls.
     */
    private AlarmManager alarmManager;
    private Context context;

    public AlarmHelper(Context context){
        this.context = context;
        alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    }
    /**
     * Enables the receiver component first so the broadcast can be delivered when the alarm fires,
     * then schedules it.
     */
    public void setGetDBAlarm(){

        ComponentName componentReceiver = new ComponentName(context, GetDatabaseBroadcastReceiver.class);
        PackageManager pManagerReceiver = context.getPackageManager();
        pManagerReceiver.setComponentEnabledSetting(componentReceiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);


        Intent getDBIntent = new Intent(context, GetDatabaseBroadcastReceiver.class);
        PendingIntent pendingIntent;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // Request code 1 must match stopGetDbAlarm, or cancel would not find this alarm.
            // FLAG_UPDATE_CURRENT reuses an existing matching PendingIntent, so a second call
            // reschedules rather than adds an alarm.
            pendingIntent = PendingIntent.getBroadcast(context, 1, getDBIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }else{
            pendingIntent = PendingIntent.getBroadcast(context, 1, getDBIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // Elapsed realtime counts since boot, including sleep, so wall-clock changes don't shift
        // the trigger time.
        long triggerTime = SystemClock.elapsedRealtime() + C.SP_RATA_DOWNLOAD_BD;

        // Only KitKat through Lollipop use setExact; from M on, set lets the system batch the
        // alarm, and before KitKat set already fires at the given time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, pendingIntent);
        }
    }

    /**
     * Same enable-then-schedule sequence as setGetDBAlarm, with its own request code 2 so the two
     * alarms stay separate.
     */
    public void setVerifyIsEnabledAlarm(){

        ComponentName componentReceiver = new ComponentName(context, VerifyIsEnabledBroadcastReceiver.class);
        PackageManager pManagerReceiver = context.getPackageManager();
        pManagerReceiver.setComponentEnabledSetting(componentReceiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        Intent alertIntent = new Intent(context, VerifyIsEnabledBroadcastReceiver.class);
        PendingIntent pendingIntent;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            pendingIntent = PendingIntent.getBroadcast(context, 2, alertIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }else{
            pendingIntent = PendingIntent.getBroadcast(context, 2, alertIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Fixed delay of one hour: 60 * 60 * 1000 = 3,600,000 ms after the current elapsed
        // realtime.
        long triggerTime = SystemClock.elapsedRealtime() + 60 * 60 * 1000;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, pendingIntent);
        }
    }

    /**
     * Rebuilds the PendingIntent with the same receiver and request code 1 as setGetDBAlarm so
     * AlarmManager treats it as the same alarm when cancelling.
     */
    public void stopGetDbAlarm(){
        Intent alertIntent = new Intent(context, GetDatabaseBroadcastReceiver.class);
        PendingIntent pendingIntent;
        pendingIntent = PendingIntent.getBroadcast(context, 1, alertIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if(alarmManager != null){
            alarmManager.cancel(pendingIntent);
        }
    }

    /**
     * The test instance id is both the extra and the request code, so each test gets its own
     * alarm, and millis is a delay from now.
     */
    public void setStopTestAlarm(long millis, int testInstanceId){

        Intent alertIntent = new Intent(context, StopTestBroadcastReceiver.class);
        alertIntent.putExtra("EXTRA_TEST_INSTANCE_ID", testInstanceId);

        // FLAG_NO_CREATE returns null when no matching PendingIntent exists. If one already exists
        // for this id, nothing is rescheduled and the earlier trigger time is kept.
        boolean alarmIsRunning = (PendingIntent.getBroadcast(context, testInstanceId, alertIntent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null);

        if (!alarmIsRunning) {

            PendingIntent pendingIntent;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                pendingIntent = PendingIntent.getBroadcast(context, testInstanceId, alertIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            }else{
                pendingIntent = PendingIntent.getBroadcast(context, testInstanceId, alertIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            // Unlike the other two alarms, this one uses wall-clock time with RTC_WAKEUP, so a
            // change to the device clock moves when it fires.
            long triggerTime = Calendar.getInstance().getTimeInMillis() + millis;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
            }
        }
    }
}
