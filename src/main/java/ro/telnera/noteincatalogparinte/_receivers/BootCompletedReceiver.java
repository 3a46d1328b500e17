/*
 * Re-arms both repeating jobs after the device boots: it builds an AlarmHelper, then schedules the
 * database download alarm and the account-enabled check alarm.
 */
package ro.telnera.noteincatalogparinte._receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ro.telnera.noteincatalogparinte.helpers.AlarmHelper;

public class BootCompletedReceiver extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {
        AlarmHelper alarmHelper = new AlarmHelper(context);
        alarmHelper.setGetDBAlarm();
        alarmHelper.setVerifyIsEnabledAlarm();
    }

}
