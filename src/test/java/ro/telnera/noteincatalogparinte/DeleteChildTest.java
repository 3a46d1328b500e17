/*
 * Signs in two children, opens the children list and long-presses the first row, whose context
 * menu offers "Sterge" as its first item. Choosing it opens a disclaimer dialog, and pressing its
 * accept button removes the child. The test waits for the adapter count to drop, then checks that
 * the list row, the saved users in shared preferences and the remaining student id all show only
 * the second child.
 */
package ro.telnera.noteincatalogparinte;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import ro.telnera.noteincatalogparinte._activities.ListChildrensActivity;
import ro.telnera.noteincatalogparinte._dialogs.DisclamerDialog;
import ro.telnera.noteincatalogparinte.helpers.SharedPreferencesHelper;

/** A long press on a child in the list deletes it. */
public class DeleteChildTest extends AppTest {

    @Test
    public void aLongPressedChildIsDeletedFromTheList() {
        signInAna();
        signInIoana();
        ListChildrensActivity list = Robolectric.buildActivity(ListChildrensActivity.class).setup().get();
        RecyclerView children = list.findViewById(R.id.a_listchildren_rv);
        assertEquals(2, children.getAdapter().getItemCount());
        assertEquals("Popescu Ana", name(children, 0));

        // The pressed row is position 0, which the assertion above pinned to signInAna's child, so
        // the one left must be signInIoana's with student id 3.
        children.getChildAt(0).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sterge", ((MenuItem) menu.getListView().getAdapter().getItem(0)).getTitle());
        shadowOf(menu).clickOnItem(0);
        DisclamerDialog disclaimer = (DisclamerDialog) ShadowDialog.getLatestDialog();
        disclaimer.findViewById(R.id.disc_accept_btn).performClick();

        // Removal finishes asynchronously, so the count is polled instead of asserted right after
        // the click.
        waitFor("the child to leave the list", () -> children.getAdapter().getItemCount() == 1);
        assertEquals("Dumitru Ioana", name(children, 0));
        assertEquals(1, SharedPreferencesHelper.getUsersFromSP(app).size());
        assertEquals(3, SharedPreferencesHelper.getUsersFromSP(app).get(0).getIdStudent());
    }

    /**
     * Reads the name label of the laid-out row at that index; getChildAt counts attached views,
     * which line up with adapter positions only while the list is not scrolled.
     */
    private static String name(RecyclerView children, int position) {
        return ((TextView) children.getChildAt(position).findViewById(R.id.onechild_name_tv)).getText().toString();
    }
}
