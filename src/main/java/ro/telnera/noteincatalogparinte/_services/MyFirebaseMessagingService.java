/*
 * Handles Firebase Cloud Messaging callbacks. For each incoming data message it shows a
 * notification that opens MainActivity, then queues an ACTION_GETDATABASE job on
 * ServerServiceWorker naming the tables tied to the message's action. A start_test message also
 * records, in the C.T preferences, when it arrived and status 1 for its test instance;
 * StopTestBroadcastReceiver later changes that status to 4. A new FCM token is only stored in the
 * same preferences under SP_FCM_REGISTRATION_TOKEN.
 */
package ro.telnera.noteincatalogparinte._services;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import ro.telnera.noteincatalogparinte._activities.MainActivity;
import ro.telnera.noteincatalogparinte._workers.ServerServiceWorker;
import ro.telnera.noteincatalogparinte.helpers.NotificationHelper;
import ro.telnera.noteincatalogparinte.helpers.SharedPreferencesHelper;
import ro.telnera.noteincatalogparinte.misc.C;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    // Called when a message is received.
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only the data payload is read, and any missing key simply yields null.
        Map<String, String> dataPayload = remoteMessage.getData();
        String notificationTitle = dataPayload.get("title");
        String notificationSubtitle = dataPayload.get("subtitle");
        String notificationMessage = dataPayload.get("message");
        String notificationTicker = dataPayload.get("tickerText");
        String notificationSound = dataPayload.get("sound");
        String notificationVibrate = dataPayload.get("vibrate");
        String action = dataPayload.get("action");
        int instanceId = 0;
        if (dataPayload.containsKey("instanceId")) {
            // instanceId stays 0 when the key is absent. A present but non-numeric value makes
            // Integer.parseInt throw NumberFormatException, so nothing after this line runs for
            // that message.
            instanceId = Integer.parseInt(dataPayload.get("instanceId"));
        }

        // The notification is shown before the refresh is queued, and for every action, including
        // actions not listed below.
        sendNotification(this, action, instanceId, notificationTitle, notificationMessage);

        // tables to refresh for the received action
        String[] tablesUpdate = null;
        if ("an".equals(action)) {
            tablesUpdate = new String[]{"catalognote"};
        } else if ("aa".equals(action)) {
            tablesUpdate = new String[]{"catalogabsent"};
        } else if ("am".equals(action)) {
            tablesUpdate = new String[]{"message"};
        } else if ("ac".equals(action)) {
            tablesUpdate = new String[]{"catalogconduita", "a_d_conduita"};
        } else if ("at".equals(action)) {
            tablesUpdate = new String[]{"catalogthesis"};
        } else if ("start_test".equals(action)) {
            tablesUpdate = new String[]{"tests_instances", "tests_questions", "tests_list"};
        }

        // start server and retrieve fresh data to be put in database
        HashMap<String, Object> data = new HashMap<String, Object>();
        ServerServiceWorker.enqueueWork(
                this,
                C.ACTION_GETDATABASE, data,
                tablesUpdate
        );

    }

    @Override
    public void onNewToken(String token) {
        // The token is only stored here, replacing any earlier value under the same key.
        SharedPreferencesHelper.putString(this,
                C.T,
                "SP_FCM_REGISTRATION_TOKEN",
                token
        );
    }


    /**
     * create a notification
     */
    public void sendNotification(Context context, String action, int instanceId, String messageTitle, String messageContent) {
        // The current user JSON is read from preferences when the notification is built and copied
        // into the intent. Tapping the notification therefore opens MainActivity for the user who
        // was selected when the message came in, with the action and instance id as extras.
        String selectedUserJson = SharedPreferencesHelper.getString(this, C.T, "SP_CURRENT_SELECTED_USER");
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("action", action);
        intent.putExtra("EXTRA_USER", selectedUserJson);
        intent.putExtra("idinstance", instanceId);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code is the notification's id, so each shown notification keeps its own
        // extras, and one that replaces it updates them. FLAG_IMMUTABLE exists only from API 23, so
        // older versions get FLAG_ONE_SHOT alone.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, instanceId, intent, PendingIntent.FLAG_UPDATE_CURRENT |
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT : PendingIntent.FLAG_ONE_SHOT));
        // The notification is always built through showStartTestNotification, whatever the action,
        // with instanceId passed as given.
        NotificationHelper.Companion.showStartTestNotification(context, messageTitle, messageContent, instanceId, pendingIntent);
        // The timestamp is in seconds: 12,345,678 ms becomes 12,345 after the integer division.
        // There is a single timestamp key, so a later start_test overwrites it, while the status
        // key is kept per instance.
        if ("start_test".equals(action)) {
            // if it is start_test store the time when the test info items were received and status
            SharedPreferencesHelper.putLong(this,
                    C.T,
                    "SP_RECEIVED_TEST_NOTIFICATION_TIMESTAMP",
                    System.currentTimeMillis() / 1000L
            );
            SharedPreferencesHelper.putInt(this,
                    C.T,
                    "SP_TEST_STATUS" + instanceId,
                    1 // just received
            );
        }
    }
}
