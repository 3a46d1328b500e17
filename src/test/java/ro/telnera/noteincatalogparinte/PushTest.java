/*
 * Passes RemoteMessage pushes straight to MyFirebaseMessagingService and checks the notifications
 * and table refreshes they cause. push builds the data bundle from action, title, message and an
 * optional instanceId. grade reads one note from the local catalognote table. Each notification's
 * content intent keeps its own push. A token given to onNewToken reaches the server once
 * MainActivity starts.
 */
package ro.telnera.noteincatalogparinte;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import ro.telnera.noteincatalogparinte._activities.MainActivity;
import ro.telnera.noteincatalogparinte._services.MyFirebaseMessagingService;
import ro.telnera.noteincatalogparinte.helpers.SharedPreferencesHelper;
import ro.telnera.noteincatalogparinte.misc.C;

/** Push messages and the device's notification token. */
public class PushTest extends AppTest {

    @Test
    public void pushShowsTheNotificationAndRefreshesItsTables() {
        signInAna();
        // Column 4 of the first server catalognote row becomes 5, so the local note changes only
        // after the push's refresh has run.
        server.rows("catalognote").get(0).set(4, 5L);
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

        service.onMessageReceived(push("an", "Nota noua", "Matematica: 5", null));
        Notification shown = notifications.getNotification(0);
        assertEquals("Nota noua", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Matematica: 5", shown.extras.getString(Notification.EXTRA_TEXT));
        // The "an" push refreshes the grades table in the background, hence the wait.
        waitFor("the new grade", () -> grade(1) == 5);

        service.onMessageReceived(push("start_test", "Test", "Incepe testul", "1"));
        assertEquals("Test", notifications.getNotification(1).extras.getString(Notification.EXTRA_TITLE));
        // Each notification's tap carries its own push: the test's opens test 1.
        assertEquals("an", shadowOf(notifications.getNotification(0).contentIntent).getSavedIntent().getStringExtra("action"));
        Intent tap = shadowOf(notifications.getNotification(1).contentIntent).getSavedIntent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        // Starting MainActivity with the tapped intent starts another activity with
        // EXTRA_TEST_INSTANCE_ID 1 and stores 1 under SP_TEST_STATUS1.
        assertEquals(1, shadowOf(main).getNextStartedActivity().getIntExtra("EXTRA_TEST_INSTANCE_ID", 0));
        assertEquals(1, SharedPreferencesHelper.getInt(app, C.T, "SP_TEST_STATUS1"));

        // A push that names no action refreshes every table.
        server.rows("catalognote").get(0).set(4, 6L);
        service.onMessageReceived(push(null, "Catalog", "Date noi", null));
        waitFor("the grade a push without action brings", () -> grade(1) == 6);
        // Waits for the enqueued work to finish before the test ends.
        waitForWork();
    }

    @Test
    public void aNewTokenIsSentWhenTheMainScreenStarts() {
        signInAna();
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("fcm-token-1");
        Robolectric.buildActivity(MainActivity.class).setup();
        // The registration is checked by polling, because the token is sent in the background
        // after MainActivity starts.
        waitFor("the token on the server", () -> server.registrations().containsValue("fcm-token-1"));
    }

    /**
     * A null action is still put into the bundle under "action"; instanceId is added only when
     * given.
     */
    private static RemoteMessage push(String action, String title, String message, String instanceId) {
        Bundle data = new Bundle();
        data.putString("action", action);
        data.putString("title", title);
        data.putString("message", message);
        if (instanceId != null) {
            data.putString("instanceId", instanceId);
        }
        return new RemoteMessage(data);
    }

    /**
     * Returns the note of the first matching row, or -1 when none matches; try-with-resources
     * closes the cursor.
     */
    private static int grade(int id) {
        try (android.database.Cursor c = MyApplication.myDb.select("SELECT note FROM catalognote WHERE idcatalognote = " + id)) {
            return c.moveToNext() ? c.getInt(0) : -1;
        }
    }
}
