/*
 * Covers the sync triggers. Before each trigger the last-sync preference is cleared or backdated,
 * and the trigger counts as fired once a sync has rewritten it. The id returned by waitForWork
 * tells whether a new work request was enqueued. The tests cover a second manual tap, a return to
 * the foreground before and after the school's interval, and boot arming the sync and school-check
 * alarms, which are armed again after they fire.
 */
package ro.telnera.noteincatalogparinte;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import ro.telnera.noteincatalogparinte._activities.MainActivity;
import ro.telnera.noteincatalogparinte._receivers.GetDatabaseBroadcastReceiver;
import ro.telnera.noteincatalogparinte._receivers.VerifyIsEnabledBroadcastReceiver;
import ro.telnera.noteincatalogparinte.helpers.SharedPreferencesHelper;
import ro.telnera.noteincatalogparinte.misc.C;

/** Manual sync, auto sync in the foreground, the periodic alarms and their re-arming at boot. */
public class SyncTriggersTest extends AppTest {

    /**
     * Stores the last sync time in MyApplication.sdfDateTime format.
     */
    private static final String LAST_SYNC = "SP_LAST_SERVER_TABLET_SYNC";

    @Test
    public void manualSyncIgnoresASecondTapWithinTheFloodWindow() {
        signInAna();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForWork();
        // Clearing it lets the manual sync be detected by the value becoming non-empty.
        SharedPreferencesHelper.putString(app, C.T, LAST_SYNC, "");

        shadowOf(main).clickMenuItem(R.id.action_syncdb);
        waitFor("the manual sync", () -> !SharedPreferencesHelper.getString(app, C.T, LAST_SYNC).isEmpty());
        UUID sync = waitForWork();
        shadowOf(main).clickMenuItem(R.id.action_syncdb);
        // The second tap enqueues nothing, so the latest work id is still the first sync's.
        assertEquals(sync, waitForWork());
    }

    @Test
    public void comingToTheForegroundSyncsOnceTheSchoolsIntervalHasPassed() {
        signInAna();
        // The school asks for a sync every 60 s (catalogs.SecSyncPE); 40 s have passed.
        String recent = MyApplication.sdfDateTime.format(new Date(System.currentTimeMillis() - 40_000));
        SharedPreferencesHelper.putString(app, C.T, LAST_SYNC, recent);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitForWork();
        assertEquals(recent, SharedPreferencesHelper.getString(app, C.T, LAST_SYNC));

        main.pause().stop();
        // Advancing the main looper by a second lets the pause and stop finish before the value is
        // backdated.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // This time is long past any interval, so the resume must sync and overwrite it.
        SharedPreferencesHelper.putString(app, C.T, LAST_SYNC, "2024-09-01 08:00:00");
        main.start().resume();
        waitFor("the auto sync", () -> !SharedPreferencesHelper.getString(app, C.T, LAST_SYNC).startsWith("2024"));
    }

    @Test
    public void bootArmsBothAlarmsWhichRearmAndEnqueueTheirWork() {
        signInAna();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        idle();
        assertEquals(List.of(GetDatabaseBroadcastReceiver.class.getName(), VerifyIsEnabledBroadcastReceiver.class.getName()),
                receivers(alarms));
        ShadowAlarmManager.ScheduledAlarm sync = alarms.getScheduledAlarms().get(0);
        // The sync alarm fires C.SP_RATA_DOWNLOAD_BD milliseconds after the elapsed-realtime
        // clock, which Robolectric does not advance on its own, so the sum is exact.
        assertEquals(SystemClock.elapsedRealtime() + C.SP_RATA_DOWNLOAD_BD, sync.getTriggerAtMs());

        SharedPreferencesHelper.putString(app, C.T, LAST_SYNC, "");
        alarms.fireAlarm(sync);
        waitFor("the periodic sync", () -> !SharedPreferencesHelper.getString(app, C.T, LAST_SYNC).isEmpty());
        waitForWork();
        // Index 1 is the school-check alarm, matching the order of the receivers checked above.
        alarms.fireAlarm(alarms.getScheduledAlarms().get(1));
        // The stand-in always answers the school's payment check with "disabled".
        waitFor("the school check", () -> SharedPreferencesHelper.getInt(app, C.T, "SP_IS_ENABLED") == 0);
        assertEquals(List.of(GetDatabaseBroadcastReceiver.class.getName(), VerifyIsEnabledBroadcastReceiver.class.getName()),
                receivers(alarms));
    }

    /**
     * Reads the receiver class named by each scheduled alarm's PendingIntent, in scheduled order.
     */
    private static List<String> receivers(ShadowAlarmManager alarms) {
        List<String> names = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            names.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        }
        return names;
    }
}
