/*
 * Signs in one child, queues the password-change action for student 1, and checks that the new
 * value reaches three places: the local students table after the resync, the server's row, and a
 * preference keyed by the student id.
 */
package ro.telnera.noteincatalogparinte;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;

import ro.telnera.noteincatalogparinte._workers.ServerServiceWorker;
import ro.telnera.noteincatalogparinte.helpers.SharedPreferencesHelper;
import ro.telnera.noteincatalogparinte.misc.C;

/** ACTION_CHANGE_PASS_1234 changes the child's StudentPwd. */
public class ChangePassTest extends AppTest {

    @Test
    public void theNewPasswordIsStoredOnTheServerAndInTheApp() {
        signInAna();
        HashMap<String, String> params = new HashMap<>();
        params.put("idstudents", "1");
        params.put("newpass", "5678");
        ServerServiceWorker.enqueueWork(app, C.ACTION_CHANGE_PASS_1234, params, new String[0]);
        // The local value changes only after the worker resyncs students, so it is polled.
        waitFor("the students resync", () -> select("SELECT StudentPwd FROM students WHERE idstudents = 1")
                .equals(List.of("5678")));
        assertEquals("5678", serverRow("students", 1).get(col("students", "StudentPwd")));
        assertEquals("5678", SharedPreferencesHelper.getString(app, C.T, "1"));
    }
}
