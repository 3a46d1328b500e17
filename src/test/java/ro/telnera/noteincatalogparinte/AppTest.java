package ro.telnera.noteincatalogparinte;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import ro.telnera.noteincatalogparinte._workers.ServerServiceWorker;
import ro.telnera.noteincatalogparinte.helpers.Database;
import ro.telnera.noteincatalogparinte.helpers.SharedPreferencesHelper;
import ro.telnera.noteincatalogparinte.misc.C;
import ro.telnera.noteincatalogparinte.pojo.LoggedinUser;
import stubserver.SchoolServer;

/**
 * Runs the app as Android would, with Robolectric as its host: MyApplication is created before each
 * test, the manifest's androidx.startup provider is started (it initialises WorkManager and the
 * process lifecycle), the network is up, and the stand-in school server answers on 127.0.0.1:443.
 * After each test the process-wide singletons are dropped, as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTest {

    protected static SchoolServer server;
    protected MyApplication app;

    @Before
    public void startProcess() throws Exception {
        if (server != null) {
            server.stop();
        }
        server = SchoolServer.start(Paths.get(System.getProperty("stub.data")),
                new InetSocketAddress("127.0.0.1", 443), Paths.get(System.getProperty("stub.keystore")), "changeit");
        app = (MyApplication) RuntimeEnvironment.getApplication();
        setOnline(true);
        // Android names the app's process after its package; WorkManager runs work only there.
        app.getApplicationInfo().processName = app.getPackageName();
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
    }

    @After
    public void endProcess() throws Exception {
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(app);
        workManager.cancelAllWork();
        idle();
        // Workers still running finish first, so that none writes into the next test's database.
        ExecutorService workers = (ExecutorService) workManager.getConfiguration().getExecutor();
        workers.shutdown();
        workers.awaitTermination(60, TimeUnit.SECONDS);
        setStatic(WorkManagerImpl.class, "sDefaultInstance", null);
        setStatic(WorkManagerImpl.class, "sDelegatedInstance", null);
        setStatic(AppInitializer.class, "sInstance", null);
        setStatic(EventBus.class, "defaultInstance", null);
        setStatic(Database.class, "instance", null);
        ProcessLifecycleOwner owner = (ProcessLifecycleOwner) ProcessLifecycleOwner.get();
        if (owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            ((LifecycleRegistry) owner.getLifecycle()).handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        }
        for (String counter : new String[]{"mStartedCounter", "mResumedCounter"}) {
            set(owner, counter, 0);
        }
        set(owner, "mPauseSent", true);
        set(owner, "mStopSent", true);
    }

    /** The device's network: WorkManager's CONNECTED constraint needs a validated one. */
    protected void setOnline(boolean online) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        if (online) {
            NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
        } else {
            shadowOf(cm).setActiveNetworkInfo(null);
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper and WorkManager's threads run until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Signs a child in through the worker, as DialogAddChild's second send does, selects it and
     * waits for its first full sync.
     */
    protected LoggedinUser signIn(String username, String password, String encryptionKey) {
        HashMap<String, String> params = new HashMap<>();
        params.put("doaddchild", "true");
        params.put("username", username);
        params.put("parola", password);
        params.put("encryption_key", encryptionKey);
        int before = SharedPreferencesHelper.getUsersFromSP(app).size();
        ServerServiceWorker.enqueueWork(app, C.ACTION_ADD_USER, params, new String[0]);
        waitFor("the child to be saved", () -> SharedPreferencesHelper.getUsersFromSP(app).size() > before);
        LoggedinUser user = SharedPreferencesHelper.getUsersFromSP(app).get(before);
        SharedPreferencesHelper.putString(app, C.T, "SP_CURRENT_SELECTED_USER", new Gson().toJson(user));
        ServerServiceWorker.enqueueWork(app, C.ACTION_GETDATABASE, new HashMap<>(), new String[0]);
        waitFor("the first sync", () -> SharedPreferencesHelper.getBoolean(app, C.T,
                "SP_DB_FIRST_SYNC_COMPLETED" + user.getIdStudent()));
        // The worker goes on a little after the flag (the students checks, the sync time).
        waitForWork();
        return user;
    }

    protected LoggedinUser signInAna() {
        return signIn("ana.popescu", "Salcam2024", "");
    }

    protected LoggedinUser signInIoana() {
        return signIn("ioana.dumitru", "Start123", "plopi-cheie-7");
    }

    /** The first column of each row that the app's local database gives for sql. */
    protected static List<String> select(String sql) {
        List<String> values = new ArrayList<>();
        try (Cursor cursor = MyApplication.myDb.select(sql)) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(0));
            }
        }
        return values;
    }

    /** The server's live row of table whose first column is id. */
    protected static List<Object> serverRow(String table, long id) {
        for (List<Object> row : server.rows(table)) {
            if (Long.valueOf(id).equals(row.get(0))) {
                return row;
            }
        }
        throw new AssertionError("no row " + id + " in " + table);
    }

    /** The position of column in the server's rows of table (the app's column order). */
    protected static int col(String table, String column) {
        return server.columns(table).indexOf(column);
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

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
