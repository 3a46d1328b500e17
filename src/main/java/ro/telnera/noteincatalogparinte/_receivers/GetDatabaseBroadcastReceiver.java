/*
 * Runs when the database download alarm fires. It first books the next alarm. Then, only if the
 * device is online, it queues an ACTION_GETDATABASE job on ServerServiceWorker with an empty data
 * map and an empty table list.
 */
package ro.telnera.noteincatalogparinte._receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

import ro.telnera.noteincatalogparinte._workers.ServerServiceWorker;
import ro.telnera.noteincatalogparinte.helpers.AlarmHelper;
import ro.telnera.noteincatalogparinte.misc.C;
import ro.telnera.noteincatalogparinte.misc.Functions;

/**
 * used to initiate GetDatabase
 */
public class GetDatabaseBroadcastReceiver extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {
        // reschedule
        new AlarmHelper(context).setGetDBAlarm();
        // The next alarm is booked before this check, so being offline skips only this download
        // and the alarm chain keeps going.
        if(Functions.isOnline(context)) {  // then start service in background
            HashMap<String, Object> data = new HashMap<String, Object>();
            ServerServiceWorker.enqueueWork(context, C.ACTION_GETDATABASE, data, new String[0]);
        }

    }

}
