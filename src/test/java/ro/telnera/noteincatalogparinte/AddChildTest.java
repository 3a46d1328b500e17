/*
 * Drives the add-child flow through the real screens. The children list opens the school dialog, a
 * county is picked, and then the login dialog is filled in and sent, with the captcha answered
 * from its own hint. The three tests cover a plain login that ends on the main screen with a full
 * sync, a refused password followed by a two-factor code, and a school that needs an encryption
 * key and whose first login forces a new password. The list activity is kept so that later calls
 * reopen the dialog through its button.
 */
package ro.telnera.noteincatalogparinte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.Gson;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ro.telnera.noteincatalogparinte._activities.ListChildrensActivity;
import ro.telnera.noteincatalogparinte._activities.MainActivity;
import ro.telnera.noteincatalogparinte._dialogs.DialogAddChild;
import ro.telnera.noteincatalogparinte._dialogs.DialogChangePassword;
import ro.telnera.noteincatalogparinte.helpers.SharedPreferencesHelper;
import ro.telnera.noteincatalogparinte.misc.C;
import ro.telnera.noteincatalogparinte.misc.Functions;
import ro.telnera.noteincatalogparinte.pojo.LoggedinUser;

/** Adding a child through the dialogs, with the server's checks. */
public class AddChildTest extends AppTest {

    /**
     * Built on the first chooseSchool call and reused by later calls in the same test; JUnit makes
     * a new test instance, so each test starts with null.
     */
    private ListChildrensActivity list;

    @Test
    public void childIsAddedThroughTheDialogsThenSynced() {
        Dialog login = chooseSchool("Brasov", null);
        send(login, "ana.popescu", "");
        // Checked without waiting, so the empty-field check happens inside the click itself,
        // before anything reaches the server.
        assertEquals("Nu ati completat toate campurile", ShadowToast.getTextOfLatestToast());
        send(login, "ana.popescu", "Salcam2024");
        // The list finishing is the only sign waited on that the child was added.
        waitFor("the child to be added", list::isFinishing);

        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // The new user travels to the main screen as JSON in the EXTRA_USER extra.
        LoggedinUser ana = new Gson().fromJson(intent.getStringExtra("EXTRA_USER"), LoggedinUser.class);
        assertEquals("Popescu Ana", ana.getStudentName());
        // Exactly one stored child shows that the empty-password attempt saved nothing.
        assertEquals(1, SharedPreferencesHelper.getUsersFromSP(app).size());

        // Built from the captured intent, as the system would start it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals("Popescu Ana", main.getSupportActionBar().getTitle());
        // The flag's key ends in the student id, 1 here, the same id the grade query below uses.
        waitFor("the full sync", () -> SharedPreferencesHelper.getBoolean(app, C.T, "SP_DB_FIRST_SYNC_COMPLETED1"));
        // At least one grade row for student 1 shows that the sync wrote the downloaded tables
        // into the local database.
        assertTrue(MyApplication.myDb.select("SELECT * FROM catalognote WHERE studentID = 1").getCount() > 0);
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndTwoFactorAsksForTheCode() {
        Dialog login = chooseSchool("Brasov", null);
        send(login, "mihai.ionescu", "gresita");
        // The refusal comes back from the server, so the toast is awaited rather than read at
        // once; afterwards nothing may be stored.
        waitFor("the refusal", () -> "Utilizator sau parola gresite".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(SharedPreferencesHelper.getUsersFromSP(app).isEmpty());

        send(login, "mihai.ionescu", "Brad#77mihai");
        View codeLayout = login.findViewById(R.id.layout2Fa);
        // With the right password the dialog reveals the code layout instead of closing.
        waitFor("the code field", () -> codeLayout.getVisibility() == View.VISIBLE);
        ((EditText) login.findViewById(R.id.d_2fa_code_met)).setText("482913");
        // The code is sent with the same add button of the same dialog.
        login.findViewById(R.id.d_add_add_btn).performClick();
        waitFor("the child to be added", list::isFinishing);
        // Index 0 is this child because the refused attempt stored nothing.
        assertEquals("Ionescu Mihai", SharedPreferencesHelper.getUsersFromSP(app).get(0).getStudentName());
    }

    @Test
    public void encryptedSchoolAndForcedNewPassword() {
        // An empty key makes chooseSchool return the school dialog without pressing add, so this
        // click triggers the missing-key check.
        Dialog school = chooseSchool("Iasi", "");
        school.findViewById(R.id.d_add_add_btn).performClick();
        assertEquals("Este necesar sa completati cheia de criptare", ShadowToast.getTextOfLatestToast());

        // The school dialog is reopened from the list's button, now with a key, which leads to the
        // login dialog.
        Dialog login = chooseSchool("Iasi", "plopi-cheie-7");
        send(login, "ioana.dumitru", "Start123");
        // The login succeeds but opens the new-password dialog instead of finishing the list.
        waitFor("the new password dialog", () -> ShadowDialog.getLatestDialog() instanceof DialogChangePassword);
        Dialog change = ShadowDialog.getLatestDialog();
        // Five characters is under the seven-character minimum, so the dialog must stay open.
        setPasswords(change, "scurt", "scurt");
        assertEquals("Parolele trebuie sa contina minim 7 caractere", ShadowToast.getTextOfLatestToast());
        assertTrue(change.isShowing());
        setPasswords(change, "Nou12345", "Nou12345");
        waitFor("the child to be added", list::isFinishing);

        List<Object> ioana = server.rows("students").get(2);
        // The server row and the saved user both hold the MD5 hex of the new password, not the
        // plain text.
        assertEquals(Functions.MD5("Nou12345"), ioana.get(server.columns("students").indexOf("ParolaAppElev")));
        assertEquals(Functions.MD5("Nou12345"), SharedPreferencesHelper.getUsersFromSP(app).get(0).getParolaAppElev());
    }

    /** Opens the children list, which opens the school dialog, and picks the school of a county. */
    private Dialog chooseSchool(String county, String encryptionKey) {
        // The first call builds the list, which shows the dialog by itself; later calls press its
        // add button to show it again.
        if (list == null) {
            list = Robolectric.buildActivity(ListChildrensActivity.class).setup().get();
        } else {
            list.findViewById(R.id.fab).performClick();
        }
        Dialog school = ShadowDialog.getLatestDialog();
        Spinner counties = school.findViewById(R.id.d_choose_inst_county_spn);
        // The county spinner gets its adapter only once the institutions arrive.
        waitFor("the schools", () -> counties.getAdapter() != null);
        // No break: the last matching position wins, and a county that is not found leaves the
        // selection unchanged.
        for (int i = 0; i < counties.getCount(); i++) {
            if (county.equals(counties.getItemAtPosition(i))) {
                counties.setSelection(i);
            }
        }
        View add = school.findViewById(R.id.d_add_add_btn);
        // The add button appears only after a school is set for the chosen county.
        waitFor("the school", () -> add.getVisibility() == View.VISIBLE);
        // Null means no key field is filled: add is pressed and the login dialog is returned.
        if (encryptionKey == null) {
            add.performClick();
            return ShadowDialog.getLatestDialog();
        }
        ((EditText) school.findViewById(R.id.d_add_encryption_key_met)).setText(encryptionKey);
        // An empty key returns the school dialog unpressed so the caller can test the missing-key
        // toast.
        if (!encryptionKey.isEmpty()) {
            add.performClick();
            assertTrue(ShadowDialog.getLatestDialog() instanceof DialogAddChild);
            return ShadowDialog.getLatestDialog();
        }
        return school;
    }

    /** Fills in the login and the sum that the captcha asks for ("a + b = ?"), then presses add. */
    private static void send(Dialog login, String username, String password) {
        ((EditText) login.findViewById(R.id.d_add_username_met)).setText(username);
        ((EditText) login.findViewById(R.id.d_add_inv_parola_met)).setText(password);
        EditText captcha = login.findViewById(R.id.d_add_captcha_met);
        // A hint such as "3 + 4 = ?" splits on spaces into "3", "+", "4", "=", "?", so items 0 and
        // 2 are added, giving "7".
        String[] sum = captcha.getHint().toString().split(" ");
        captcha.setText(String.valueOf(Integer.parseInt(sum[0]) + Integer.parseInt(sum[2])));
        login.findViewById(R.id.d_add_add_btn).performClick();
    }

    /**
     * The new-password dialog reuses the login dialog's field ids for its two password fields.
     */
    private static void setPasswords(Dialog change, String first, String second) {
        ((EditText) change.findViewById(R.id.d_add_username_met)).setText(first);
        ((EditText) change.findViewById(R.id.d_add_inv_parola_met)).setText(second);
        change.findViewById(R.id.d_add_add_btn).performClick();
    }
}
