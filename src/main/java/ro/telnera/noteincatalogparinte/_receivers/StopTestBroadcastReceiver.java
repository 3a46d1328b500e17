/*
 * Ends a test when its stop broadcast arrives. It reads the instance id from
 * EXTRA_TEST_INSTANCE_ID. If that instance's stored status is 1 or 2, it stores 4 and posts
 * EventTestFinished for the instance on the default EventBus.
 */
package ro.telnera.noteincatalogparinte._receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.greenrobot.eventbus.EventBus;

import ro.telnera.noteincatalogparinte.helpers.SharedPreferencesHelper;
import ro.telnera.noteincatalogparinte.misc.C;
import ro.telnera.noteincatalogparinte.pojo.events.EventTestFinished;

public class StopTestBroadcastReceiver extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {
        // A missing extra gives instance 0, so the key read becomes SP_TEST_STATUS0.
        int instanceId = intent.getIntExtra("EXTRA_TEST_INSTANCE_ID", 0);
        // mark test as no more available
        int testStatus = SharedPreferencesHelper.getInt(context, C.T, "SP_TEST_STATUS" + instanceId);
        // Status 1 is written by the messaging service when a start_test notification arrives. Any
        // other status, including 4 itself, is left alone, so a repeated broadcast posts no second
        // event.
        if(testStatus==2 || testStatus==1) {
            SharedPreferencesHelper.putInt(context, C.T, "SP_TEST_STATUS" + instanceId, 4);
            EventBus.getDefault().post(new EventTestFinished(instanceId));
        }
    }

}
