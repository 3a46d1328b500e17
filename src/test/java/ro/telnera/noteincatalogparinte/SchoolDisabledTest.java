/*
 * Checks the disabled-school notice that MainActivity shows after the payment check. Running the
 * receiver stores 0 under SP_IS_ENABLED and puts a non-cancellable AlertDialog over the open
 * MainActivity. A MainActivity started later shows its own dialog. Posting
 * EventInstitutionIsEnabled on the default EventBus dismisses both. latestNotice scans the shown
 * dialogs for a showing AlertDialog with exactly this text.
 */
package ro.telnera.noteincatalogparinte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import ro.telnera.noteincatalogparinte._activities.MainActivity;
import ro.telnera.noteincatalogparinte._receivers.VerifyIsEnabledBroadcastReceiver;
import ro.telnera.noteincatalogparinte.helpers.HttpNewHelper;
import ro.telnera.noteincatalogparinte.helpers.SharedPreferencesHelper;
import ro.telnera.noteincatalogparinte.misc.C;
import ro.telnera.noteincatalogparinte.pojo.events.EventInstitutionIsEnabled;

/** The school's payment check; the stub always answers that the school is disabled. */
public class SchoolDisabledTest extends AppTest {

    /**
     * Must match the dialog message exactly, since latestNotice compares with equals.
     */
    private static final String NOTICE = "Contul institutiei de invatamant de care apartineti a fost dezactivat pentru neplata";

    @Test
    public void aDisabledSchoolKeepsANonCancellableDialogOverMainActivity() {
        signInAna();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(null, latestNotice());

        // Calling onReceive directly runs the receiver without sending a broadcast.
        new VerifyIsEnabledBroadcastReceiver().onReceive(app, new Intent(app, VerifyIsEnabledBroadcastReceiver.class));
        waitFor("the disabled notice", () -> latestNotice() != null);
        AlertDialog first = latestNotice();
        // Non-cancellable, so the back key or a tap outside cannot dismiss it.
        assertFalse(shadowOf(first).isCancelable());
        assertEquals(0, SharedPreferencesHelper.getInt(app, C.T, "SP_IS_ENABLED"));
        // The check's answer reaches the app exactly as the server sent it.
        HashMap<String, String> check = new HashMap<>();
        check.put("action", C.ACTION_CHECK_IS_ENABLED);
        check.put("apikey", C.API_KEY);
        assertEquals("{\"status\":\"ok\",\"isenabled\":\"false\"}",
                HttpNewHelper.performPostCall(C.URL_SERVER_SERVICE, check, ""));

        // A later start of MainActivity shows it from onResume.
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog second = latestNotice();
        // Two different dialog objects: each MainActivity shows its own.
        assertNotSame(first, second);

        // The enabled path, which this stub never takes, hides it in every open MainActivity.
        EventBus.getDefault().post(new EventInstitutionIsEnabled());
        // Idling lets the EventBus handlers run on the main thread before the dialogs are checked.
        idle();
        assertFalse(first.isShowing());
        assertFalse(second.isShowing());
    }

    /** The latest showing "disabled" dialog, or null. */
    private static AlertDialog latestNotice() {
        AlertDialog notice = null;
        // Every match overwrites the previous one, so the last matching dialog in shown order is
        // returned; String.valueOf turns a null message into "null", which never matches.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && NOTICE.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                notice = (AlertDialog) dialog;
            }
        }
        return notice;
    }
}
