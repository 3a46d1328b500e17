/*
 * Drives the fourth and fifth tabs of MainActivity's five-page ViewPager. showTab builds
 * MainActivity, moves the pager and returns the first attached fragment of the requested class.
 * The messages test picks teachers in the spinner by adapter id and counts thread rows. It then
 * sends one message offline and one online to follow the operation queue. The conduct test reads
 * the texts of the conduct list rows.
 */
package ro.telnera.noteincatalogparinte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import ro.telnera.noteincatalogparinte._activities.MainActivity;
import ro.telnera.noteincatalogparinte._fragments.ConduitaFragment;
import ro.telnera.noteincatalogparinte._fragments.MesajeFragment;

/** The messages and conduct tabs, after the grades, absences and tests tabs. */
public class MessagesAndConductTest extends AppTest {

    @Test
    public void messagesTabShowsAThreadAndSendsAMessage() {
        signInAna();
        // Position 3 is the fourth page.
        Fragment messages = showTab(3, MesajeFragment.class);
        ListView thread = messages.getView().findViewById(R.id.messages_messages_lv);
        // Stored dates are 24-hour: a message sent at 12:10 shows 12:10.
        selectTeacher(messages, 12);
        // Teacher 12 has one message in the thread; teacher 11, selected next, has two.
        assertEquals(1, thread.getAdapter().getCount());
        String sent = ((TextView) thread.getAdapter().getView(0, null, thread).findViewById(R.id.onemessage_date)).getText().toString();
        assertTrue(sent, sent.endsWith(", 12:10"));
        selectTeacher(messages, 11);
        assertEquals(2, thread.getAdapter().getCount());

        // Written offline, a message waits in the queue and goes with the next one sent online.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no network, sending stores the message in dbo_operationqueue with Status 1 instead
        // of reaching the server.
        setOnline(false);
        send(messages, "Am adus culegerea.");
        assertEquals(List.of("1"), select("SELECT Status FROM dbo_operationqueue"));
        // Restoring the NetworkInfo saved above brings the device back online before the second
        // send.
        shadowOf(cm).setActiveNetworkInfo(network);
        send(messages, "Multumesc!");
        assertEquals("Mesaj trimis", ShadowToast.getTextOfLatestToast());
        // Four rows: teacher 11's two plus both new messages, shown locally before the server
        // confirms them.
        assertEquals(4, thread.getAdapter().getCount());
        waitFor("the server to store both messages", () -> server.rows("message").stream()
                .filter(row -> row.contains("Am adus culegerea.") || row.contains("Multumesc!")).count() == 2);
        // The queue rows reach Status 2 only once the server has stored the messages, so this wait
        // comes after the server check.
        waitFor("the queue to be confirmed", () -> select("SELECT Status FROM dbo_operationqueue").equals(List.of("2", "2")));
    }

    /**
     * Selects every position whose adapter item id equals the teacher id; with no match the
     * selection stays as it was. The looper is then idled so the thread can reload.
     */
    private static void selectTeacher(Fragment messages, long id) {
        Spinner teachers = messages.getView().findViewById(R.id.messages_prof_spn);
        for (int i = 0; i < teachers.getCount(); i++) {
            if (teachers.getAdapter().getItemId(i) == id) {
                teachers.setSelection(i);
            }
        }
        idle();
    }

    /**
     * Types the text and taps the send icon; callers check what follows.
     */
    private static void send(Fragment messages, String text) {
        ((EditText) messages.getView().findViewById(R.id.messages_write_message_et)).setText(text);
        messages.getView().findViewById(R.id.messages_send_iv).performClick();
    }

    @Test
    public void conductTabListsTheChildsConductEntries() {
        signInAna();
        // Position 4 is the fifth and last page.
        Fragment conduct = showTab(4, ConduitaFragment.class);
        // The conduct list fills after the tab is shown, so the looper is idled again before
        // reading it.
        idle();
        ListView entries = conduct.getView().findViewById(R.id.conduita_lv);
        ListAdapter adapter = entries.getAdapter();
        // Kinds 1 to 3 only (plus, minus and star marks belong to the grades tab), newest first.
        assertEquals(3, adapter.getCount());
        String newest = ((TextView) adapter.getView(0, null, entries).findViewById(R.id.oneconduita_text)).getText().toString();
        assertTrue(newest, newest.contains("Fara uniforma"));
        // The second entry joins its two details with ", " and names the teacher who recorded it.
        String twoDetails = ((TextView) adapter.getView(1, null, entries).findViewById(R.id.oneconduita_text)).getText().toString();
        assertTrue(twoDetails, twoDetails.contains("Bila neagra, Folosirea telefonului in ora"));
        assertTrue(twoDetails, twoDetails.contains("notat de Georgescu Victor"));
    }

    /**
     * The pager must have exactly five pages, and orElseThrow fails the test if no fragment of the
     * given class is attached.
     */
    private <T extends Fragment> T showTab(int position, Class<T> type) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.container);
        assertEquals(5, pager.getAdapter().getCount());
        pager.setCurrentItem(position);
        idle();
        List<Fragment> fragments = main.getSupportFragmentManager().getFragments();
        return type.cast(fragments.stream().filter(type::isInstance).findFirst().orElseThrow());
    }
}
