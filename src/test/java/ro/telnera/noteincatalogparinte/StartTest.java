package ro.telnera.noteincatalogparinte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import ro.telnera.noteincatalogparinte._activities.ListChildrensActivity;
import ro.telnera.noteincatalogparinte._activities.MainActivity;
import ro.telnera.noteincatalogparinte._dialogs.DialogAddStudentChooseInstitution;

/** The first start of the app. */
public class StartTest extends AppTest {

    @Test
    public void firstStartPreparesTheDatabaseAndAsksForAChild() {
        assertTrue(columns("students").containsAll(List.of("stare_cont", "NumeUtilizator", "NewPass",
                "ParolaAppElev", "AssistantToken")));
        assertTrue(columns("catalogs").containsAll(List.of("IgnoraInfoPentruMedii", "SecSyncPE")));
        assertTrue(columns("catalogconduita").containsAll(List.of("teacherID", "consumat")));
        assertTrue(columns("matters").contains("ShortName"));
        // These tables only need to exist; table_info returns no rows for a missing table, so the
        // empty list fails with the table name as message.
        for (String table : new String[]{"tests_answers", "tests_instances", "tests_list", "tests_questions",
                "necesar_note", "exceptii_medie"}) {
            assertTrue(table, !columns(table).isEmpty());
        }

        // Android runs no more of an activity's lifecycle once onCreate has finished it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ListChildrensActivity.class.getName(), next.getComponent().getClassName());

        // The intent MainActivity started is passed on, so ListChildrensActivity gets the same
        // extras.
        Robolectric.buildActivity(ListChildrensActivity.class, next).setup();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogAddStudentChooseInstitution);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    private static List<String> columns(String table) {
        List<String> names = new ArrayList<>();
        try (Cursor cursor = MyApplication.myDb.select("PRAGMA table_info(" + table + ")")) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
            }
        }
        return names;
    }
}
