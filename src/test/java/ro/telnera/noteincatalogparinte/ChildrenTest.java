/*
 * Two tests of the children list. With two signed-in children, tapping the first row hands over to
 * the main screen for that child and stores it as the selected user. When started with a user-name
 * extra, the list shows the licence notice with that name.
 */
package ro.telnera.noteincatalogparinte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import ro.telnera.noteincatalogparinte._activities.ListChildrensActivity;
import ro.telnera.noteincatalogparinte._activities.MainActivity;
import ro.telnera.noteincatalogparinte._dialogs.UpdateLicenseDialog;
import ro.telnera.noteincatalogparinte.helpers.SharedPreferencesHelper;
import ro.telnera.noteincatalogparinte.misc.C;

/** Switching between children and the licence notice of the children list. */
public class ChildrenTest extends AppTest {

    @Test
    public void tappingAnotherChildOpensTheMainScreenForIt() {
        // Two sign-ins give the list two rows; row 0 is expected to be the child signed in first.
        signInAna();
        signInIoana();
        ListChildrensActivity list = Robolectric.buildActivity(ListChildrensActivity.class).setup().get();
        RecyclerView children = list.findViewById(R.id.a_listchildren_rv);
        assertEquals(2, children.getAdapter().getItemCount());

        children.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The list finishes as it hands over, so going back does not return to it.
        assertTrue(list.isFinishing());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("Popescu Ana", main.getSupportActionBar().getTitle().toString());
        // The choice is saved to preferences as JSON, not only passed in the intent.
        assertTrue(SharedPreferencesHelper.getString(app, C.T, "SP_CURRENT_SELECTED_USER").contains("Popescu Ana"));
    }

    @Test
    public void startedWithAUserNameTheListShowsTheLicenceNotice() {
        Intent intent = new Intent(app, ListChildrensActivity.class).putExtra("EXTRA_NUME_UTILIZATOR", "ana.popescu");
        Robolectric.buildActivity(ListChildrensActivity.class, intent).setup();

        // Several dialogs may have been shown; the last UpdateLicenseDialog among them is kept,
        // and the test fails if there is none.
        UpdateLicenseDialog notice = null;
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof UpdateLicenseDialog) {
                notice = (UpdateLicenseDialog) dialog;
            }
        }
        assertTrue(notice.isShowing());
        // The label and the user name share one text view, joined by a newline.
        assertEquals("Nume utilizator\nana.popescu",
                ((TextView) notice.findViewById(R.id.d_update_nume_utilizator_tv)).getText().toString());
    }
}
