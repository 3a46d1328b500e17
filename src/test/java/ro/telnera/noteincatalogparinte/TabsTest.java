/*
 * Checks what MainActivity's grades, absences and tests tabs show for a signed-in pupil. Each test
 * edits the rows the server holds, builds the activity with Robolectric and reads the text back
 * from the tabs' adapters. Rows edited before signing in are expected to show in the built
 * activity; a change made later needs an explicit download through ServerServiceWorker and a wait.
 * tab finds a fragment after idling the main looper, rows flattens an expandable list into each
 * header followed by its children, headers keeps only the headers, and text marks struck-out text
 * with a trailing "~".
 */
package ro.telnera.noteincatalogparinte;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import ro.telnera.noteincatalogparinte._activities.MainActivity;
import ro.telnera.noteincatalogparinte._activities.TestActivity;
import ro.telnera.noteincatalogparinte._fragments.AbsenteFragment;
import ro.telnera.noteincatalogparinte._fragments.NoteFragment;
import ro.telnera.noteincatalogparinte._fragments.TesteFragment;
import ro.telnera.noteincatalogparinte._workers.ServerServiceWorker;
import ro.telnera.noteincatalogparinte.misc.C;

/** The grades, absences and tests tabs of MainActivity. Struck-out rows end in "~". */
public class TabsTest extends AppTest {

    @Test
    public void gradesTabShowsGradesThesesConductAndTheAveragesItMay() {
        // Matematica needs 2 grades over 5 hours (2 absences stay under half); Fizica 1 grade over
        // 2 hours, where its 1 absence reaches half; Limba romana keeps 5 grades needed.
        List<List<Object>> needed = server.rows("necesar_note");
        // The columns of necesar_note are addressed by position, so reordering that table's
        // columns or rows breaks these four lines without any compile error.
        needed.get(0).set(4, 2L);
        needed.get(0).set(5, 5L);
        needed.get(2).set(4, 1L);
        needed.get(2).set(5, 2L);
        signInAna();
        // setup() takes the activity through create, start and resume, so its fragments exist
        // before the tab helpers look for them.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The cancelled 7 counts for nothing: (9 + 10) / 2 = 9.5, rounded to 10.
        assertEquals(List.of("Fizica", "10   la data:  02/12",
                "Limba si literatura romana", "9   la data:  20/02", "9   la data:  10/12 - TEZA ", "8   la data:  15/10",
                "Matematica - Media: 10", " la data:  19/11", "7   la data:  18/11~", "10   la data:  04/11",
                "9   la data:  07/10"), rows(main, NoteFragment.class));

        // An exception for the pupil shows every average: Limba romana (8 + 9) / 2 with a thesis of
        // 9 gives round(8.5 * 0.75 + 9 * 0.25) = 9.
        server.rows("exceptii_medie").add(List.of(2L, 1L));
        // Only the exceptii_medie table is downloaded again. The work finishes later, so the check
        // that follows polls with waitFor instead of asserting at once.
        ServerServiceWorker.enqueueWork(app, C.ACTION_GETDATABASE, new HashMap<>(), new String[]{"exceptii_medie"});
        // Fizica gaining an average in its header shows that the new exception reached the tab;
        // before the download Fizica had none.
        waitFor("the averages", () -> rows(main, NoteFragment.class).contains("Fizica - Media: 10"));
        assertEquals(List.of("Fizica - Media: 10", "Limba si literatura romana - Media: 9", "Matematica - Media: 10"),
                headers(main));
    }

    @Test
    public void primaryClassGradesAreQualifiers() {
        signInIoana();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The semester spinner sits in the grades tab's own view, so the fragment must already be
        // created, which tab ensures by idling first.
        Spinner semester = tab(main, NoteFragment.class).getView().findViewById(R.id.nota_sem_spn);
        semester.setSelection(0);
        // idle lets the reload set off by the selection finish before the rows are read.
        idle();

        // In a primary class the grades are qualifiers such as FB and B, and so is each average.
        assertEquals(List.of("Comunicare in limba romana - Media: FB", "B   la data:  14/11", " la data:  12/11",
                "FB   la data:  10/10", "Matematica si explorarea mediului - Media: FB", "FB   la data:  23/10"),
                rows(main, NoteFragment.class));
        // The second semester shows that semester's qualifiers.
        semester.setSelection(1);
        idle();
        assertEquals(List.of("Comunicare in limba romana - Media: B", "Matematica si explorarea mediului - Media: S"),
                headers(main));
    }

    @Test
    public void averagesTruncateToHundredthsAndWeighTheThesisAQuarter() {
        GradesModel model = new GradesModel();
        // With no grades the average is the empty string, not 0.
        assertEquals("", model.calculateAverage());
        model.addGrade(9);
        model.addGrade(8);
        model.addGrade(8);
        // 25 / 3 = 8.333 is cut to 8.33 and rounded.
        assertEquals("8", model.calculateAverage());
        // 8.33 * 0.75 + 9 * 0.25 = 8.4975 gives 8; unrounded 8.333 would have given 8.5, so 9.
        model.setTheseGrade(9);
        assertEquals("8", model.calculateAverage());
        // With a thesis of 10: 8.33 * 0.75 + 10 * 0.25 = 8.7475, which rounds to 9.
        model.setTheseGrade(10);
        assertEquals("9", model.calculateAverage());
    }

    @Test
    public void absencesTabMarksExcusedAndStrikesCancelledOnes() {
        // Column 8 of the third catalogabsent row is set by position, so this depends on that
        // table's column and row order.
        server.rows("catalogabsent").get(2).set(8, 0L);
        signInAna();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The Fizica absence is struck out, shown by the trailing "~". Of the two under
        // Matematica, one is plain and one ends in "- motivata".
        assertEquals(List.of("Fizica", "Data:  09/12  \u02d7~", "Matematica", "Data:  25/11  ",
                "Data:  14/10  - motivata"), rows(main, AbsenteFragment.class));
    }

    @Test
    public void testsTabListsTheClassTestsAndOpensOne() {
        signInAna();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = tab(main, TesteFragment.class).getView().findViewById(R.id.teste_lv);

        // Ana's class has exactly one test.
        assertEquals(1, list.getAdapter().getCount());
        // With no view to reuse, getView inflates a fresh row as the list would, so its text views
        // can be read directly.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Test recapitulativ - ecuatii", ((TextView) row.findViewById(R.id.onetest_text)).getText().toString());
        assertEquals("3", ((TextView) row.findViewById(R.id.onetest_num_tv)).getText().toString());
        // performItemClick calls the list's item click listener, which is expected to start
        // TestActivity.
        list.performItemClick(row, 0, list.getAdapter().getItemId(0));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(TestActivity.class.getName(), started.getComponent().getClassName());
        // The default of 0 makes this fail if the extra is missing, since the expected instance id
        // is 1.
        assertEquals(1, started.getIntExtra("EXTRA_TEST_INSTANCE_ID", 0));
    }

    /**
     * Idles the main looper first so pending fragment transactions have run, then returns the
     * first attached fragment of the given class. If there is none, the test fails naming that
     * class.
     */
    private static <T extends Fragment> T tab(MainActivity main, Class<T> type) {
        idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The headers and the rows under them of an expandable tab, as the user reads them. */
    private static List<String> rows(MainActivity main, Class<? extends Fragment> type) {
        // Both the grades and the absences tab are read through R.id.note_elv, so both layouts
        // must give their expandable list that id.
        ExpandableListView list = tab(main, type).getView().findViewById(R.id.note_elv);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> rows = new ArrayList<>();
        // Children are read for every group whether or not the list shows it expanded, since the
        // views come straight from the adapter; group views are built as expanded.
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            rows.add(text(adapter.getGroupView(g, true, null, list), R.id.lblListHeader));
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                rows.add(text(adapter.getChildView(g, c, false, null, list), R.id.child_tv));
            }
        }
        return rows;
    }

    /**
     * Reads only the group headers of the grades tab, built as collapsed, for checks where only
     * the averages matter.
     */
    private static List<String> headers(MainActivity main) {
        ExpandableListView list = tab(main, NoteFragment.class).getView().findViewById(R.id.note_elv);
        List<String> headers = new ArrayList<>();
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            headers.add(text(list.getExpandableListAdapter().getGroupView(g, false, null, list), R.id.lblListHeader));
        }
        return headers;
    }

    /**
     * Appends "~" when the view's paint flags include STRIKE_THRU_TEXT_FLAG, so a struck-out "7
     * la data:  18/11" reads "7   la data:  18/11~".
     */
    private static String text(View view, int id) {
        TextView tv = view.findViewById(id);
        return tv.getText() + ((tv.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0 ? "~" : "");
    }
}
