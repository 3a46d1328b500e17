/*
 * Serves a single SQLite database file that is shipped in the app assets and copied into the app's
 * databases folder when missing. getInstance creates the helper and opens the file in
 * write-ahead-logging mode. The helper and the open SQLiteDatabase are both held in static fields.
 * The query and update methods all run on that one static connection. The constructor computes
 * DB_PATH, so it must run before any path-based open.
 */
package ro.telnera.noteincatalogparinte.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ro.telnera.noteincatalogparinte.misc.C;

public class Database extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;
    private final Context myContext;

    /**
     * Starts from the constant and is overwritten by every constructor call, so all instances
     * share the last computed path.
     */
    private static String DB_PATH = C.DB_PATH;

    private static String DB_NAME = C.DB_NAME;

    /**
     * The one connection that execute, insert, update, select and close work on; openDataBase and
     * createDataBase also reassign it.
     */
    private static SQLiteDatabase database;

    private static Database instance;

    /**
     * Synchronized so only one instance is created. The constructor runs before openDatabase
     * because it sets DB_PATH used in the path.
     */
    public static synchronized Database getInstance(Context context){
        if (instance == null) {
            instance = new Database(context);
            database = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null,
                    SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING);
        }
        return instance;
    }
    public Database(Context context) {
        super(context, DB_NAME, null, DATABASE_VERSION);
        if (Build.VERSION.SDK_INT >= 4.2) {
            // Points DB_PATH at the databases folder under the app's data directory.
            DB_PATH = context.getApplicationInfo().dataDir + "/databases/";
        } else {
            DB_PATH = "/data/data/" + context.getPackageName()
                    + "/databases/";
        }
		this.myContext = context;
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Empty (Abstract required)
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Empty (Abstract required)
    }

    /**
     * If the file cannot be opened, getReadableDatabase first creates an empty database at the
     * helper's path. It is closed, and the asset is then copied over it. A copy failure is
     * rethrown as an Error.
     */
    public void createDataBase() throws IOException {

        boolean dbExist = checkDataBase();
        if (!dbExist) {
            database = this.getReadableDatabase();
            String myPath = database.getPath();
            database.close();
            try {
                copyDataBase(myPath);
            } catch (IOException e) {
                throw new Error("Error copying database");
            }
        }
    }

    /**
     * Returns true only if the file at DB_PATH + DB_NAME opens read-only. Any open failure is
     * logged and reported as false.
     */
    public boolean checkDataBase() {
        SQLiteDatabase checkDB = null;
        try {
            checkDB = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null,
                    SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException e) {
            Log.e(C.T, "Eroare la deschiderea bazei de date !");
        }
        if (checkDB != null) {
            checkDB.close();
        }
        return checkDB == null ? false : true;
    }

    /**
     * Copies the asset in 1024-byte chunks until read returns 0 or -1, then flushes and closes
     * both streams.
     */
    private void copyDataBase(String myPath) throws IOException {
        InputStream myInput = myContext.getAssets().open(DB_NAME);
        OutputStream myOutput = new FileOutputStream(myPath);
        byte[] buffer = new byte[1024];
        int length;
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }
        myOutput.flush();
        myOutput.close();
        myInput.close();
    }

    public void openDataBase() throws SQLException {
        String myPath = DB_PATH + DB_NAME;

        try {
            database = SQLiteDatabase.openDatabase(myPath, null,
                    SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING);
        }
        catch (SQLiteDatabaseLockedException e) {
            e.printStackTrace();
        }
    }

    public void execute(String query) {
        database.execSQL(query);
    }

    public long insert(String table, ContentValues values) {
        return database.insert(table, null, values);
    }

    public int update(String tableName, ContentValues content, String columnName, String columnValue) {
        // The where clause is built as columnName=columnValue by plain concatenation, so a text
        // value must arrive already quoted. No where arguments are passed.
        String sql = columnName + "=" + columnValue;
        return database.update(tableName, content, sql, null);
    }

    public Cursor select(String statement) {
        return database.rawQuery(statement, null);
    }

    @Override
    public synchronized void close() {
        if (database != null)
            database.close();
        super.close();
    }

}
