/*
 * Checks the full sync against the test server's rows. The first test compares, table by table,
 * the ids of the child's server rows with the local rows. It then changes the child's server row
 * and sees the sync update MainActivity's title, the selected user and the saved users. The other
 * tests cover a refused token logging out one child, another child's new assistant token being
 * saved without changing the selection, and changed passwords removing each affected child.
 */
package ro.telnera.noteincatalogparinte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import ro.telnera.noteincatalogparinte._activities.ListChildrensActivity;
import ro.telnera.noteincatalogparinte._activities.MainActivity;
import ro.telnera.noteincatalogparinte._workers.ServerServiceWorker;
import ro.telnera.noteincatalogparinte.helpers.SharedPreferencesHelper;
import ro.telnera.noteincatalogparinte.misc.C;
import ro.telnera.noteincatalogparinte.misc.Functions;
import ro.telnera.noteincatalogparinte.pojo.LoggedinUser;

/** The full sync (ACTION_GETDATABASE) and the account changes it takes over. */
public class SyncTest extends AppTest {

    @Test
    public void fullSyncBringsOnlyTheChildsRowsAndRefreshesMainActivity() {
        signInAna();
        // Only the signed-in child's student row is stored locally.
        assertEquals(List.of("1"), select("SELECT idstudents FROM students"));
        for (String table : new String[]{"catalognote", "catalogabsent", "catalogconduita"}) {
            List<String> anas = new ArrayList<>();
            for (List<Object> row : server.rows(table)) {
                // Server rows hold studentID as a Long, so Long.valueOf(1) is compared with
                // equals; column 0 is the row id kept for the comparison.
                if (Long.valueOf(1).equals(row.get(col(table, "studentID")))) {
                    anas.add(String.valueOf(row.get(0)));
                }
            }
            List<String> local = select("SELECT * FROM " + table);
            // Both lists are sorted, so the order of server rows and database rows does not
            // matter.
            Collections.sort(anas);
            Collections.sort(local);
            // The server table must also hold other students' rows, or a sync copying every row
            // would pass as well.
            assertTrue(table, !anas.isEmpty() && anas.size() < server.rows(table).size());
            assertEquals(table, anas, local);
        }

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Popescu Ana", main.getSupportActionBar().getTitle());
        List<Object> ana = serverRow("students", 1);
        ana.set(col("students", "StudentName"), "Popescu Ana Maria");
        ana.set(col("students", "stare_cont"), 5L);
        ana.set(col("students", "AssistantToken"), "asist-ana-02");
        // The sync starts from the menu, so the title changes only once the worker's result
        // reaches MainActivity, which is why it is polled.
        shadowOf(main).clickMenuItem(R.id.action_syncdb);
        waitFor("MainActivity to show the new name",
                () -> "Popescu Ana Maria".equals(String.valueOf(main.getSupportActionBar().getTitle())));

        LoggedinUser selected = new Gson().fromJson(
                SharedPreferencesHelper.getString(app, C.T, "SP_CURRENT_SELECTED_USER"), LoggedinUser.class);
        assertEquals("Popescu Ana Maria", selected.getStudentName());
        assertEquals(5, selected.getStareCont());
        assertEquals("asist-ana-02", selected.getAssistantToken());
        LoggedinUser saved = SharedPreferencesHelper.getUsersFromSP(app).get(0);
        assertEquals("Popescu Ana Maria", saved.getStudentName());
        assertEquals(5, saved.getStareCont());
    }

    @Test
    public void anUnauthorizedAnswerLogsOutTheChildWhoseTokenWasRefused() {
        signInIoana();
        signInAna();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Removing every token mapped to student 3 makes the server refuse signInIoana's token
        // while signInAna's still works.
        server.tokens().values().removeIf(id -> id == 3);
        shadowOf(main).clickMenuItem(R.id.action_syncdb);
        waitFor("MainActivity to close", main::isFinishing);
        assertEquals(ListChildrensActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // After the refusal the selection is emptied, only student 1 stays saved, and the
        // first-sync flag suffixed with id 3 reads false.
        assertEquals("", SharedPreferencesHelper.getString(app, C.T, "SP_CURRENT_SELECTED_USER"));
        List<LoggedinUser> left = SharedPreferencesHelper.getUsersFromSP(app);
        assertEquals(1, left.size());
        assertEquals(1, left.get(0).getIdStudent());
        assertFalse(SharedPreferencesHelper.getBoolean(app, C.T, "SP_DB_FIRST_SYNC_COMPLETED3"));
    }

    @Test
    public void anotherChildsNewAssistantTokenIsSavedWithoutSelectingIt() {
        signInIoana();
        signInAna();
        // Only the other child's server row changes, and a sync enqueued with no extras must still
        // store it.
        serverRow("students", 3).set(col("students", "AssistantToken"), "asist-ioana-02");
        ServerServiceWorker.enqueueWork(app, C.ACTION_GETDATABASE, new HashMap<>(), new String[0]);
        waitFor("Ioana's new token in the saved list", () -> SharedPreferencesHelper.getUsersFromSP(app).stream()
                .anyMatch(user -> "asist-ioana-02".equals(user.getAssistantToken())));
        waitForWork();
        // The selection still holds signInAna's child.
        assertTrue(SharedPreferencesHelper.getString(app, C.T, "SP_CURRENT_SELECTED_USER").contains("Popescu Ana"));
    }

    @Test
    public void passwordsChangedOnTheServerRemoveEachChildWithANotice() {
        signInIoana();
        signInAna();
        // Putting the MD5 of a new password on the server makes both children's saved passwords
        // stale.
        serverRow("students", 3).set(col("students", "ParolaAppElev"), Functions.MD5("Brad2025"));
        serverRow("students", 1).set(col("students", "ParolaAppElev"), Functions.MD5("Stejar2025"));
        ServerServiceWorker.enqueueWork(app, C.ACTION_GETDATABASE, new HashMap<>(), new String[0]);
        waitFor("both children to be removed", () -> SharedPreferencesHelper.getUsersFromSP(app).isEmpty());

        // The removal notice appears as a toast when the children list opens, naming the removed
        // child.
        Robolectric.buildActivity(ListChildrensActivity.class).setup();
        assertTrue(ShadowToast.showedToast("Elevul Popescu Ana a fost sters din aplicatie pentru ca a fost schimbata "
                + "parola contului. Pentru a vizualiza in continuare informatiile acestui elev redefiniti contul cu "
                + "noile date de acces."));
        // The first-sync flag suffixed with student id 1 is reset along with the child.
        assertFalse(SharedPreferencesHelper.getBoolean(app, C.T, "SP_DB_FIRST_SYNC_COMPLETED1"));
    }
}
