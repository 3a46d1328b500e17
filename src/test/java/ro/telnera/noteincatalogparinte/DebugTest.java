/*
 * Three tests: the debug screen's password prompts and the log it shows, the size limit of the
 * HTTP log, and the app's file provider. The first test reaches the password prompt from two
 * places, a long press on the grades tab's logo and on the school dialog's logo. Each time it
 * checks that a wrong password is refused and starts nothing, then it opens the debug screen and
 * expects the logged institutions request and reply. The log helper reads the log file and gives
 * an empty string when it cannot.
 */
package ro.telnera.noteincatalogparinte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ro.telnera.noteincatalogparinte._activities.DebugActivity;
import ro.telnera.noteincatalogparinte._activities.ListChildrensActivity;
import ro.telnera.noteincatalogparinte._activities.MainActivity;
import ro.telnera.noteincatalogparinte._fragments.NoteFragment;

/** The debug screen, the HTTP log it shows and the app's file provider. */
public class DebugTest extends AppTest {

    @Test
    public void theDebugScreenShowsTheHttpLogAndItsPromptsRefuseAWrongPassword() {
        signInAna();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Only the grades tab's logo is long-pressed; other tabs are skipped.
        for (Fragment tab : main.getSupportFragmentManager().getFragments()) {
            if (tab instanceof NoteFragment) {
                tab.getView().findViewById(R.id.logo_iv).performLongClick();
            }
        }
        refuse(main);

        ListChildrensActivity list = Robolectric.buildActivity(ListChildrensActivity.class).setup().get();
        list.findViewById(R.id.fab).performClick();
        // Waiting for the end marker makes sure the whole institutions exchange is in the file
        // before it is read later.
        waitFor("the institutions", () -> log().contains("<-- END HTTP"));
        // Clears the earlier prompt so that refuse sees only the one opened next.
        ShadowAlertDialog.reset();
        ShadowDialog.getLatestDialog().findViewById(R.id.logoBtn).performLongClick();
        refuse(list);

        // Called directly, with no prompt, to reach the debug screen itself.
        main.navigateToDebugActivity(main.getSelectedUser());
        Intent debug = shadowOf(main).getNextStartedActivity();
        assertEquals(DebugActivity.class.getName(), debug.getComponent().getClassName());
        DebugActivity screen = Robolectric.buildActivity(DebugActivity.class, debug).setup().get();
        String shown = ((TextView) screen.findViewById(R.id.debug_log_tv)).getText().toString();
        // Both the request line and a school name from the reply must appear in the text shown.
        assertTrue(shown.contains("GET https://gradebook-app.example/_api/app_profesor/v223_server_service.php?action=ACTION_GET_INSTITUTIONS"));
        assertTrue(shown.contains("LTS - Liceul Teoretic Salcamilor"));
    }

    @Test
    public void theHttpLogStartsOverPast15Megabytes() throws Exception {
        File log = new File(app.getFilesDir(), "logs.txt");
        // 16 MB of zero bytes, above the 15 MB limit that the test is named for.
        Files.write(log.toPath(), new byte[16 * 1024 * 1024]);
        Robolectric.buildActivity(ListChildrensActivity.class).setup();
        waitFor("the institutions", () -> log().contains("<-- END HTTP"));
        // Under 1 MB after one request means the file was started over rather than appended to.
        assertTrue(log.length() < 1024 * 1024);
        assertTrue(log().contains("ACTION_GET_INSTITUTIONS"));
    }

    @Test
    public void theFileProviderSharesTheAppsFiles() throws Exception {
        String authority = "ro.telnera.noteincatalogparinte.fileprovider";
        // The host starts the provider with the manifest's declaration (setupContentProvider(class,
        // authority) would give it a bare one, which FileProvider refuses).
        Robolectric.buildContentProvider(FileProviderHack.class).create(app.getPackageManager().resolveContentProvider(authority, 0));
        File file = new File(app.getFilesDir(), "logs.txt");
        Files.writeString(file.toPath(), "log");

        Uri uri = FileProvider.getUriForFile(app, authority, file);
        // The expected URI puts the file under a files segment after the authority.
        assertEquals("content://" + authority + "/files/logs.txt", uri.toString());
        try (Cursor shared = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(shared.moveToNext());
            assertEquals("logs.txt", shared.getString(shared.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            // The size is 3, the bytes of "log".
            assertEquals(3, shared.getLong(shared.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
    }

    /** Types a wrong password in the prompt that is showing and checks that it is refused. */
    private static void refuse(Activity from) {
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // The title check makes sure the latest alert is the password prompt.
        assertEquals("Enter Password", shadowOf(prompt).getTitle().toString());
        ((EditText) shadowOf(prompt).getView()).setText("parola-gresita");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the click so the toast exists before the assert.
        idle();
        assertEquals("Incorrect Password", ShadowToast.getTextOfLatestToast());
        // No activity may be started after a wrong password.
        assertNull(shadowOf(from).getNextStartedActivity());
    }

    private String log() {
        try {
            return Files.readString(new File(app.getFilesDir(), "logs.txt").toPath());
        } catch (Exception e) {
            // A missing or unreadable file counts as empty, so waitFor keeps polling instead of
            // failing.
            return "";
        }
    }
}
