package ro.telnera.noteincatalogparinte;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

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

    /** Waits until the worker's queue has run out and gives the id of the last work in it. */
    protected UUID waitForWork() {
        List<WorkInfo> infos = new ArrayList<>();
        waitFor("the worker", () -> {
            try {
                infos.clear();
                infos.addAll(WorkManager.getInstance(app).getWorkInfosForUniqueWork("server_service_sync").get());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return infos.stream().allMatch(info -> info.getState().isFinished());
        });
        return infos.get(infos.size() - 1).getId();
    }
}
