package ro.telnera.noteincatalogparinte;

import org.junit.Before;

/**
 * AppTest with the process named as Android names it: after the package when the manifest gives no
 * android:process. Robolectric leaves the name out, and WorkManager then runs no work, taking the
 * test for a secondary process. (To be folded into AppTest by its owner.)
 */
public abstract class WorkingAppTest extends AppTest {

    @Before
    public void nameTheProcess() {
        app.getApplicationInfo().processName = app.getPackageName();
    }
}
