/*
 * Opens the profile dialog from the main menu and checks it is filled with the child's email and
 * phone. It then saves twice. The first save has an empty phone and only shows a toast. The second
 * save uses new values, which must reach the server's students row and come back through the
 * students sync into the local table. That save also shows a success toast and closes the dialog.
 */
package ro.telnera.noteincatalogparinte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ro.telnera.noteincatalogparinte._activities.MainActivity;
import ro.telnera.noteincatalogparinte._dialogs.DialogProfile;

/** The profile dialog edits the child's email and phone on the server. */
public class ProfileTest extends AppTest {

    @Test
    public void anEditedProfileIsStoredOnTheServerAndSyncedBack() {
        signInAna();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_profile);
        DialogProfile dialog = (DialogProfile) ShadowDialog.getLatestDialog();
        EditText email = dialog.findViewById(R.id.d_profie_email_met);
        EditText phone = dialog.findViewById(R.id.d_profile_phonenumber_met);
        assertEquals("ana.popescu@example.com", email.getText().toString());
        assertEquals("0700000101", phone.getText().toString());

        // An empty field blocks the save: the dialog stays open and nothing is sent.
        phone.setText("");
        dialog.findViewById(R.id.d_profile_save_btn).performClick();
        assertEquals("Nu ati completat toate campurile", ShadowToast.getTextOfLatestToast());

        email.setText("ana.p@example.org");
        phone.setText("0711222333");
        dialog.findViewById(R.id.d_profile_save_btn).performClick();
        // SQLite's || joins both columns with a space, so one string compares email and phone at
        // once.
        waitFor("the students resync", () -> select("SELECT adresa_mail || ' ' || telefon FROM students WHERE idstudents = 1")
                .equals(List.of("ana.p@example.org 0711222333")));
        // The server row for student 1 must hold the new values in the adresa_mail and telefon
        // columns.
        assertEquals("ana.p@example.org", serverRow("students", 1).get(col("students", "adresa_mail")));
        assertEquals("0711222333", serverRow("students", 1).get(col("students", "telefon")));
        assertTrue(ShadowToast.showedToast("Profilul a fost editat cu succes"));
        assertFalse(dialog.isShowing());
        // The students sync is followed by one full sync, and then the syncs stop.
        waitForWork();
    }
}
