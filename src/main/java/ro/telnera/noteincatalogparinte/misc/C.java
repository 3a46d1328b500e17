package ro.telnera.noteincatalogparinte.misc;

/**
 * App-wide constants: the server's address and actions, the preference file and log tag, the
 * bundled database and the tables that a full sync downloads.
 */
public class C {

    // Preference file name and log tag.
    public static final String T = "noteincatalog";

    // Key of the action carried by the Bundles posted on the EventBus.
    public static final String KEY_ACTION = "action";

    public static final String API_KEY = "API_KEY_PLACEHOLDER";
    public static final String URL_SERVER_SERVICE = "https://gradebook-app.example/_api/app_profesor/v223_server_service.php";

    public static final String ACTION_ADD_USER = "ACTION_ADD_USER";
    public static final String ACTION_GETDATABASE = "ACTION_GETDATABASE";
    public static final String ACTION_SYNC_PHONE_SERVER = "ACTION_SYNC_PHONE_SERVER";
    public static final String ACTION_DELETE_USER = "ACTION_DELETE_USER";
    public static final String ACTION_EDIT_USER_PROFILE = "ACTION_EDIT_USER_PROFILE";
    public static final String ACTION_CHECK_IS_ENABLED = "ACTION_CHECK_IS_ENABLED";
    public static final String ACTION_START_TEST = "ACTION_START_TEST";
    public static final String ACTION_REFRESH_NOTIFICATION_TOKEN = "ACTION_REFRESH_NOTIFICATION_TOKEN";
    public static final String ACTION_CHANGE_PASS_1234 = "ACTION_CHANGE_PASS_1234";

    // The bundled database asset; Database replaces the path with the app's own databases folder.
    public static final String DB_NAME = "catalog.db";
    public static final String DB_PATH = "/data/data/ro.telnera.noteincatalogparinte/databases/";

    // Interval of the periodic database download alarm: 30 minutes.
    public static final long SP_RATA_DOWNLOAD_BD = 30 * 60 * 1000;

    // Manual sync taps closer together than this (ms) are dropped.
    public static final long TIMEOUT_FLOOD_BTN_CLICK_PREVENTION = 30 * 1000;

    // Every table that a full sync of a student downloads, in this order.
    public static final String[] TABLES_ELEV = {"catalogs", "students", "classes", "matters", "teacher",
            "teacherclasses", "teachermatters", "classmatterthesetype", "catalognote", "catalogthesis",
            "catalogabsent", "catalogaverage", "catalogconduita", "a_d_conduita", "a_nom_conduita",
            "necesar_note", "exceptii_medie", "message", "tests_list", "tests_instances",
            "tests_questions", "tests_answers"};
}
