/*
 * Application entry point that opens the local SQLite database, copies it into place on first run,
 * and then applies a chain of one-time schema migrations before any screen uses it. Each migration
 * is guarded by its own boolean in SharedPreferences, so it runs once per install and is skipped
 * on later launches. All migrations go through the static myDb, which must be assigned before they
 * run. After migrating, it restores the selected user from stored JSON to tag crash reports, and
 * registers a process lifecycle observer that posts foreground and background events on the
 * default EventBus.
 */
package ro.telnera.noteincatalogparinte;

import android.app.Application;
import android.database.Cursor;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

import ro.telnera.noteincatalogparinte.helpers.Database;
import ro.telnera.noteincatalogparinte.helpers.ExceptionHelper;
import ro.telnera.noteincatalogparinte.helpers.SharedPreferencesHelper;
import ro.telnera.noteincatalogparinte.misc.C;
import ro.telnera.noteincatalogparinte.pojo.LoggedinUser;
import ro.telnera.noteincatalogparinte.pojo.events.EventAppMovedToBackground;
import ro.telnera.noteincatalogparinte.pojo.events.EventAppMovedToForeground;

public class MyApplication extends Application {

    /**
     * Shared formatters pinned to Locale.US, so month names and digits come out the same whatever
     * the device language is.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm MMM dd", Locale.US);
    public static final SimpleDateFormat dateFormatNoHour = new SimpleDateFormat("MMM dd", Locale.US);
    public static final SimpleDateFormat dateFormatNoDate = new SimpleDateFormat("HH:mm", Locale.US);
    public static final SimpleDateFormat sdfDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    public static final SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public static final SimpleDateFormat sdfNoteDate = new SimpleDateFormat("dd/MM", Locale.US);

    /**
     * Static so the static createColumnIfNotExists and other classes can reach it; assigned in
     * onCreate before any migration runs.
     */
    public static Database myDb;
    public Toast mToast;
    public static DecimalFormat formatter;

    @Override
    public void onCreate() {
        super.onCreate();

        // Registered first so foreground and background events are posted from the start of the
        // process.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppLifecycleListener());

        mToast = new Toast(this);
        myDb = new Database(this);

        // The stored flag is checked first, so once it equals 1 checkDataBase is never called
        // again. If createDataBase throws, the flag stays unset and the copy is retried on the
        // next launch.
        if (SharedPreferencesHelper.getInt(this, C.T, "database_structure") != 1 && !myDb.checkDataBase()) {
            try {
                myDb.createDataBase();
                SharedPreferencesHelper.putInt(this, C.T, "database_structure", 1);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Replaces the instance built above with the one from getInstance, which later code uses.
        myDb = Database.getInstance(this);

        // Groups thousands and keeps at most two decimals, so 1234567.891 prints as 1,234,567.89
        // with English-style separators.
        formatter = new DecimalFormat("###,###,###.##");

        // Migrations run in this order on every launch; each returns at once when its flag is
        // already stored, and later steps assume tables created or copied earlier exist.
        init_v2();
        init_v3();
        init_v4();
        init_v5();
        init_v6();
        init_v7();
        init_v8();
        init_v9();
        init_v10();
        init_v11();
        init_v12();
        init_v13();
        init_v14();

        // Restores the selected user saved as JSON; a missing or empty value leaves crash reports
        // without a user id.
        String sJson = SharedPreferencesHelper.getString(this, C.T, "SP_CURRENT_SELECTED_USER");
        if (sJson != null && sJson.length() > 0) {
            LoggedinUser lu = new Gson().fromJson(sJson, LoggedinUser.class);
            // The student id gets an "s_" prefix before being set as the Crashlytics user id.
            String prefixedUserID = "s_" + lu.getIdStudent();
            FirebaseCrashlytics.getInstance().setUserId(prefixedUserID);
        }
    }

    /**
     * Adds teacherID to catalogconduita when it is missing, then marks the step done so it never
     * runs again on this install.
     */
    private void init_v2() {

        boolean init = SharedPreferencesHelper.getBoolean(this, C.T, "SP_V2_INIT");
        if (!init) {
            String query = "PRAGMA table_info(catalogconduita)";
            Cursor cur = myDb.select(query);
            boolean foundColumn = false;
            while (cur.moveToNext()) {
                String column = cur.getString(cur.getColumnIndex("name"));
                if (column.equals("teacherID"))
                    foundColumn = true;
            }
            cur.close();

            // SQLite rejects adding a column that already exists, so the ALTER runs only when the
            // scan did not find it, for example when the copied database already has it.
            if (!foundColumn) {
                query = "ALTER TABLE catalogconduita ADD COLUMN teacherID NUMBER";
                myDb.execute(query);
            }

            // The flag is set only after the ALTER returns, so an exception thrown there leaves it
            // unset and the step runs again next launch.
            SharedPreferencesHelper.putBoolean(this, C.T, "SP_V2_INIT", true);
        }
    }

    /**
     * Same pattern as init_v2, adding stare_cont to students.
     */
    private void init_v3() {

        boolean init = SharedPreferencesHelper.getBoolean(this, C.T, "SP_V3_INIT");
        if (!init) {
            String query = "PRAGMA table_info(students)";
            Cursor cur = myDb.select(query);
            boolean foundColumn = false;
            while (cur.moveToNext()) {
                String column = cur.getString(cur.getColumnIndex("name"));
                if (column.equals("stare_cont"))
                    foundColumn = true;
            }
            cur.close();

            if (!foundColumn) {
                query = "ALTER TABLE students ADD COLUMN stare_cont NUMBER";
                myDb.execute(query);
            }

            SharedPreferencesHelper.putBoolean(this, C.T, "SP_V3_INIT", true);
        }
    }

    /**
     * Same pattern, adding the text column NumeUtilizator to students.
     */
    private void init_v4() {

        boolean init = SharedPreferencesHelper.getBoolean(this, C.T, "SP_V4_INIT");
        if (!init) {
            String query = "PRAGMA table_info(students)";
            Cursor cur = myDb.select(query);
            boolean foundColumn = false;
            while (cur.moveToNext()) {
                String column = cur.getString(cur.getColumnIndex("name"));
                if (column.equals("NumeUtilizator"))
                    foundColumn = true;
            }
            cur.close();

            if (!foundColumn) {
                query = "ALTER TABLE students ADD COLUMN NumeUtilizator TEXT";
                myDb.execute(query);
            }

            SharedPreferencesHelper.putBoolean(this, C.T, "SP_V4_INIT", true);
        }
    }

    /**
     * Same pattern, adding NewPass to students.
     */
    private void init_v5() {

        boolean init = SharedPreferencesHelper.getBoolean(this, C.T, "SP_V5_INIT");
        if (!init) {
            String query = "PRAGMA table_info(students)";
            Cursor cur = myDb.select(query);
            boolean foundColumn = false;
            while (cur.moveToNext()) {
                String column = cur.getString(cur.getColumnIndex("name"));
                if (column.equals("NewPass"))
                    foundColumn = true;
            }
            cur.close();

            if (!foundColumn) {
                query = "ALTER TABLE students ADD COLUMN NewPass NUMBER";
                myDb.execute(query);
            }

            SharedPreferencesHelper.putBoolean(this, C.T, "SP_V5_INIT", true);
        }
    }

    /**
     * Creates the four tables for tests, answers, instances and questions; IF NOT EXISTS lets the
     * step run over a database that already has them.
     */
    private void init_v6() {

        boolean init = SharedPreferencesHelper.getBoolean(this, C.T, "SP_V6_INIT");
        if (!init) {
            // The UNIQUE constraint with ON CONFLICT IGNORE drops a second answer from the same
            // student to the same question in the same test instance without raising an error.
            String query = "CREATE TABLE IF NOT EXISTS `tests_answers`  (" +
                    "`idRaspuns` INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "`idTest` INTEGER," +
                    "`idIntrebare` INTEGER," +
                    "`idElev` INTEGER," +
                    "`idInstance` INTEGER," +
                    "`raspunsDat` INTEGER, UNIQUE ( idInstance, idIntrebare, idElev ) ON CONFLICT IGNORE)";
            myDb.execute(query);

            query = "CREATE TABLE IF NOT EXISTS `tests_instances`  (" +
                    "`idInstance` INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "`idTest` INTEGER," +
                    "`idClasa` INTEGER," +
                    "`dataTest` TEXT," +
                    "`dataSfarsitTest` TEXT)";
            myDb.execute(query);

            query = "CREATE TABLE IF NOT EXISTS `tests_list`  (" +
                    "`idTest` INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "`idCatalog` INTEGER," +
                    "`denumireTest` TEXT," +
                    "`idProfesor` INTEGER," +
                    "`adresa_mail_prof` TEXT)";
            myDb.execute(query);

            query = "CREATE TABLE IF NOT EXISTS `tests_questions`  (" +
                    "`idIntrebare` INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "`idTest` INTEGER," +
                    "`intrebare` TEXT," +
                    "`raspuns1` TEXT," +
                    "`raspuns2` TEXT," +
                    "`raspuns3` TEXT," +
                    "`raspuns4` TEXT," +
                    "`raspunsCorect` INTEGER," +
                    "`punctaj` INTEGER," +
                    "`timpRaspuns_sec` INTEGER)";
            myDb.execute(query);

            SharedPreferencesHelper.putBoolean(this, C.T, "SP_V6_INIT", true);
        }
    }

    /**
     * Adds validity and consumption flags through the shared helper. The preference key is what
     * marks this step done, so renaming it makes every existing install run the step again.
     */
    private void init_v7() {

        boolean init = SharedPreferencesHelper.getBoolean(this, C.T, "SP_V7_INIT44");
        if (!init) {
            // Existing rows receive the DEFAULT value when the column is added, so old grades and
            // absences read as valid = 1 and conduct rows as consumat = 0.
            createColumnIfNotExists("catalognote", "valid", "NUMBER", " DEFAULT 1");
            createColumnIfNotExists("catalogabsent", "valid", "NUMBER", " DEFAULT 1");
            createColumnIfNotExists("catalogconduita", "consumat", "NUMBER", " DEFAULT 0");
            SharedPreferencesHelper.putBoolean(this, C.T, "SP_V7_INIT44", true);
        }
    }

    /**
     * Adds ParolaAppElev to students, defaulting existing rows to an empty string.
     */
    private void init_v8() {

        boolean init = SharedPreferencesHelper.getBoolean(this, C.T, "SP_V8_INIT");
        if (!init) {
            createColumnIfNotExists("students", "ParolaAppElev", "TEXT", " DEFAULT ''");
            SharedPreferencesHelper.putBoolean(this, C.T, "SP_V8_INIT", true);
        }
    }

    /**
     * Adds a valid flag to catalogthesis, defaulting existing rows to 1.
     */
    private void init_v9() {

        boolean init = SharedPreferencesHelper.getBoolean(this, C.T, "SP_V9_INIT");
        if (!init) {
            createColumnIfNotExists("catalogthesis", "valid", "NUMBER", " DEFAULT 1");
            SharedPreferencesHelper.putBoolean(this, C.T, "SP_V9_INIT", true);
        }
    }

    /**
     * Adds ShortName to matters, defaulting existing rows to an empty string.
     */
    private void init_v10() {

        boolean init = SharedPreferencesHelper.getBoolean(this, C.T, "SP_V10_INIT");
        if (!init) {
            createColumnIfNotExists("matters", "ShortName", "Text", " DEFAULT ''");
            SharedPreferencesHelper.putBoolean(this, C.T, "SP_V10_INIT", true);
        }
    }

    /**
     * Creates necesar_note; unlike the earlier steps, a failure is logged and the flag is still
     * set, so this step is not retried.
     */
    private void init_v11() {
        boolean init = SharedPreferencesHelper.getBoolean(this, C.T, "SP_V11_INIT");
        if (!init) {
            try {
                String query = "CREATE TABLE IF NOT EXISTS `necesar_note` (" +
                        "  `IdNecesarNote` INTEGER NOT NULL," +
                        "  `catalogID` INTEGER NOT NULL," +
                        "  `matterID` INTEGER NOT NULL," +
                        "  `classID` INTEGER NOT NULL," +
                        "  `NecesarNote` INTEGER NULL," +
                        "  `TotalOre` INTEGER NULL);";
                myDb.execute(query);
            } catch (Exception e) {
                ExceptionHelper.logException(e);
            }
            SharedPreferencesHelper.putBoolean(this, C.T, "SP_V11_INIT", true);
        }
    }

    /**
     * Adds IgnoraInfoPentruMedii to catalogs and creates exceptii_medie. Only the CREATE is
     * caught, so a failure while adding the column leaves the flag unset and the whole step runs
     * again next launch.
     */
    private void init_v12() {
        boolean init = SharedPreferencesHelper.getBoolean(this, C.T, "SP_V12_INIT");
        if (!init) {
            createColumnIfNotExists("catalogs", "IgnoraInfoPentruMedii", "NUMBER", " DEFAULT 0");
            try {
                String query = "CREATE TABLE IF NOT EXISTS `exceptii_medie` (" +
                        "  `idexceptiimedie` INTEGER NOT NULL," +
                        "  `studentID` INTEGER NOT NULL);";
                myDb.execute(query);
            } catch (Exception e) {
                ExceptionHelper.logException(e);
            }
            SharedPreferencesHelper.putBoolean(this, C.T, "SP_V12_INIT", true);
        }
    }

    /**
     * Adds AssistantToken to students, defaulting existing rows to an empty string.
     */
    private void init_v13() {
        boolean init = SharedPreferencesHelper.getBoolean(this, C.T, "SP_V13_INIT");
        if (!init) {
            createColumnIfNotExists("students", "AssistantToken", "TEXT", " DEFAULT ''");
            SharedPreferencesHelper.putBoolean(this, C.T, "SP_V13_INIT", true);
        }
    }
    /**
     * Adds SecSyncPE to catalogs, defaulting existing rows to 0.
     */
    private void init_v14() {
        boolean init = SharedPreferencesHelper.getBoolean(this, C.T, "SP_V14_INIT");
        if (!init) {
            createColumnIfNotExists("catalogs", "SecSyncPE", "NUMBER", " DEFAULT 0");
            SharedPreferencesHelper.putBoolean(this, C.T, "SP_V14_INIT", true);
        }
    }

    /**
     * Lists the table's columns and, when columnName is absent, adds it by building the SQL from
     * the arguments. Callers pass defaultValue with a leading space, so ("matters", "ShortName",
     * "Text", " DEFAULT ''") builds ALTER TABLE matters ADD COLUMN `ShortName` Text DEFAULT ''
     * with an extra blank space, which SQLite accepts. Uses the static myDb, so it must run after
     * onCreate assigns it.
     */
    private static void createColumnIfNotExists(String table, String columnName, String columnType, String defaultValue){
        String query = "PRAGMA table_info(" + table + ")";
        Cursor cur = myDb.select(query);
        boolean foundColumn = false;
        while (cur.moveToNext()) {
            String column = cur.getString(cur.getColumnIndex("name"));
            if (column.equals(columnName))
                foundColumn = true;
        }
        cur.close();

        if (!foundColumn) {
            // The column name is wrapped in backticks, but the table name and type go in unquoted.
            query = "ALTER TABLE " + table + " ADD COLUMN `" + columnName + "` " + columnType+ " " + defaultValue;
            myDb.execute(query);
        }
    }


    /**
     * Observer for the whole process rather than for one activity: onStart fires when the app
     * becomes visible and onStop after its last visible activity stops.
     */
    class AppLifecycleListener implements DefaultLifecycleObserver {

        @Override
        public void onStart(@NonNull LifecycleOwner owner) {
            DefaultLifecycleObserver.super.onStart(owner);
            // Subscribers on the default EventBus receive this when the app returns to the
            // foreground.
            EventBus.getDefault().post(new EventAppMovedToForeground());
        }

        @Override
        public void onStop(@NonNull LifecycleOwner owner) {
            DefaultLifecycleObserver.super.onStop(owner);
            // Posted when the app leaves the foreground, so subscribers can pause work tied to
            // being visible.
            EventBus.getDefault().post(new EventAppMovedToBackground());
        }
    }
}
