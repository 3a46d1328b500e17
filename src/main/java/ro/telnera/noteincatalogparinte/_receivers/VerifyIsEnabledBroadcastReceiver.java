/*
 * Runs when the account-check alarm fires. It first books the next alarm. Then, only if the device
 * is online, it queues an ACTION_CHECK_IS_ENABLED job on ServerServiceWorker with an empty data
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
 * used to initiate the check whether the account is enabled
 */
public class VerifyIsEnabledBroadcastReceiver extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {
        // reschedule
        new AlarmHelper(context).setVerifyIsEnabledAlarm();
        // The next alarm was already booked above, so being offline skips only this check, not the
        // later ones.
        if(Functions.isOnline(context)) {  // then start service in background
            HashMap<String, Object> data = new HashMap<String, Object>();
            ServerServiceWorker.enqueueWork(context, C.ACTION_CHECK_IS_ENABLED, data, new String[0]);
        }

    }

}
