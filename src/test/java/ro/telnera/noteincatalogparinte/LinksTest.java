/*
 * Checks the main menu's portal links and the rule the web view applies to the assistant's
 * credentials. The open helper clicks a menu item and returns the next started intent, so each
 * call consumes one started activity. Timetable and library open as ACTION_VIEW on the portal,
 * while homework and the assistant go through WebviewActivity with EXTRA_URL. The chart item is
 * visible for the signed-in child and opens a report URL whose h parameter is a SHA-256 hex
 * digest; a full sync that changes the account state hides the item.
 */
package ro.telnera.noteincatalogparinte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;

import org.junit.Test;
import org.robolectric.Robolectric;

import ro.telnera.noteincatalogparinte._activities.MainActivity;
import ro.telnera.noteincatalogparinte._activities.WebviewActivity;
import ro.telnera.noteincatalogparinte._workers.ServerServiceWorker;
import ro.telnera.noteincatalogparinte.misc.C;

/** The timetable, library, homework, assistant and chart links of the main menu. */
public class LinksTest extends AppTest {

    /**
     * Base URL for the timetable, library and homework links; the page name and the auth query are
     * appended to it.
     */
    private static final String PORTAL = "https://school-portal.example/lt-salcamilor/";
    /**
     * Assistant query carrying the child's assistant token and user name; both tests expect it
     * right after a host ending in a slash.
     */
    private static final String ASSISTANT = "?t=asist-ana-01&u=ana.popescu&account_type=elev";

    @Test
    public void menuLinksOpenThePortalWithTheChildsToken() {
        // The suffix joins the signed-in child's auth token with account_type=elev, and the
        // timetable, library and homework links share it.
        String auth = "?auth_token=" + signInAna().getAuthToken() + "&account_type=elev";
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent timetable = open(main, R.id.action_orar);
        assertEquals(Intent.ACTION_VIEW, timetable.getAction());
        assertEquals(PORTAL + "orar.php" + auth, timetable.getDataString());
        assertEquals(PORTAL + "biblioteca.php" + auth, open(main, R.id.action_biblioteca).getDataString());
        Intent homework = open(main, R.id.action_teme);
        assertEquals(WebviewActivity.class.getName(), homework.getComponent().getClassName());
        assertEquals(PORTAL + "teme.php" + auth, homework.getStringExtra("EXTRA_URL"));
        assertEquals("https://assistant.school-portal.example/" + ASSISTANT,
                open(main, R.id.action_asistentul_nic).getStringExtra("EXTRA_URL"));
    }

    @Test
    public void theAssistantIsReopenedWithTheChildsCredentialsWhenTheyAreMissing() {
        signInAna();
        String bare = "https://app.schoolgrades.example/?account_type=elev";
        WebviewActivity web = Robolectric.buildActivity(WebviewActivity.class,
                new Intent().putExtra("EXTRA_URL", bare)).setup().get();
        WebView view = web.findViewById(R.id.a_webicew_wv);
        assertEquals(bare, shadowOf(view).getLastLoadedUrl());
        WebViewClient client = shadowOf(view).getWebViewClient();

        // A URL that already has t= and u= loads in place, so the client returns false.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://app.schoolgrades.example/" + ASSISTANT));
        // The bare URL lacks the credentials, so the client takes it over, finishes this activity
        // and starts a new WebviewActivity with the assistant query added.
        assertTrue(client.shouldOverrideUrlLoading(view, bare));
        assertTrue(web.isFinishing());
        Intent again = shadowOf(web).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), again.getComponent().getClassName());
        assertEquals("https://app.schoolgrades.example/" + ASSISTANT, again.getStringExtra("EXTRA_URL"));
    }

    @Test
    public void theChartOpensASignedReportOnlyForStatesOneAndFive() throws Exception {
        signInAna();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String query = "c=grafic_evolutie_note&iid=1&se_cls=1&idstudent=1&";
        // The expected h is the SHA-256 of the fixed prefix followed by the query, which itself
        // ends in "&", written as lower-case hex by HexFormat.of().
        String h = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(("REPORT_SECRET_PLACEHOLDER" + query).getBytes(StandardCharsets.UTF_8)));
        assertTrue(chart(main).isVisible());
        Intent report = open(main, R.id.action_chart);
        assertEquals(Intent.ACTION_VIEW, report.getAction());
        assertEquals("https://school-portal.example/z_dorep.php?" + query + "&h=" + h, report.getDataString());

        // Setting stare_cont to 2 on the first server student row takes the child out of states
        // one and five. The item hides only after the enqueued full sync brings that row into the
        // app.
        server.rows("students").get(0).set(server.columns("students").indexOf("stare_cont"), 2L);
        ServerServiceWorker.enqueueWork(app, C.ACTION_GETDATABASE, new HashMap<>(), new String[0]);
        waitFor("the chart to be hidden", () -> !chart(main).isVisible());
    }

    private static MenuItem chart(MainActivity main) {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_chart);
    }

    /**
     * Pops the next started activity, so if an item starts nothing, this returns an earlier
     * unconsumed intent or null.
     */
    private static Intent open(MainActivity main, int item) {
        shadowOf(main).clickMenuItem(item);
        return shadowOf(main).getNextStartedActivity();
    }
}
