/*
 * Runs one server action per background job and reports the outcome to the UI only through
 * EventBus posts, as Bundles or event objects. The action comes from enqueueWork, and doWork picks
 * a branch by comparing the action string. The database branches call doSyncDatabase, which clears
 * each requested table and refills it inside one SQL transaction. It does this by calling
 * getPartialTable repeatedly; that method asks the server for one page at a time and hands the
 * rows to saveToTable. The fields limitInf and finishedTable carry paging state between
 * doSyncDatabase and getPartialTable, and doSyncDatabase also reads loggedinUser, so doWork must
 * set loggedinUser before any sync runs.
 */
package ro.telnera.noteincatalogparinte._workers;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.telnera.noteincatalogparinte.MyApplication;
import ro.telnera.noteincatalogparinte.helpers.ExceptionHelper;
import ro.telnera.noteincatalogparinte.helpers.HttpNewHelper;
import ro.telnera.noteincatalogparinte.helpers.SharedPreferencesHelper;
import ro.telnera.noteincatalogparinte.misc.C;
import ro.telnera.noteincatalogparinte.misc.Functions;
import ro.telnera.noteincatalogparinte.pojo.LoggedinUser;
import ro.telnera.noteincatalogparinte.pojo.events.ActionStartTest;
import ro.telnera.noteincatalogparinte.pojo.events.ActionStartTestError;
import ro.telnera.noteincatalogparinte.pojo.events.EventChildAdded;
import ro.telnera.noteincatalogparinte.pojo.events.EventDatabaseSyncFailed;
import ro.telnera.noteincatalogparinte.pojo.events.EventDatabaseSyncSuccessfully;
import ro.telnera.noteincatalogparinte.pojo.events.EventInstitutionIsDisabled;
import ro.telnera.noteincatalogparinte.pojo.events.EventInstitutionIsEnabled;
import ro.telnera.noteincatalogparinte.pojo.events.EventLoggedOutUser;
import ro.telnera.noteincatalogparinte.pojo.events.EventLogin2FA;

public class ServerServiceWorker extends Worker {
    /**
     * Kept from the constructor and used for every preferences read and write, device id lookup
     * and follow-up enqueueWork call.
     */
    private Context context;
    /**
     * The currently selected user, deserialized at the start of doWork. Every branch except
     * add-user uses its id and auth token. doSyncDatabase also reads it to build the first-sync
     * flag key.
     */
    private LoggedinUser loggedinUser;
    /**
     * Row offset of the next page requested by getPartialTable. doSyncDatabase resets it to 0
     * before each user's download of a table, and each full page adds the page size to it.
     */
    private int limitInf;
    /**
     * Loop flag for the paged download. doSyncDatabase clears it per user and table, and
     * getPartialTable sets it when the table is complete, the response is empty or unusable, or
     * the user was unauthorized.
     */
    private boolean finishedTable;

    public ServerServiceWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;

    }

    /**
     * Params are stored as a JSON string because work Data holds only simple values. doWork reads
     * them back as a map of strings, so a Boolean true arrives as "true". Every request has a
     * network-connected constraint and shares one unique work name, so requests form a single
     * chain.
     */
    public static void enqueueWork(Context context, String action, HashMap<String, ?> params, String[] tables) {
        Data data = new Data.Builder().putString("action", action).putString("params",new Gson().toJson(params)).putStringArray("tables",tables).build();
        //requires network connected
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        OneTimeWorkRequest syncWorkRequest = new OneTimeWorkRequest.Builder(ServerServiceWorker.class).setInputData(data).setConstraints(constraints).build();
        // APPEND_OR_REPLACE makes a new request wait behind the ones already queued under this
        // name. If that existing chain has failed or been cancelled, the new request starts a
        // fresh chain instead.
        WorkManager.getInstance(context).enqueueUniqueWork("server_service_sync", ExistingWorkPolicy.APPEND_OR_REPLACE, syncWorkRequest);
    }

    @NonNull
    @Override
    public Result doWork() {
        String action = getInputData().getString("action");
        String paramsStr = getInputData().getString("params");
        String[] tables = getInputData().getStringArray("tables");
        HashMap<String, String> params = new HashMap<>();
        // If parsing fails, the exception is logged and params keeps the empty map created above,
        // so later containsKey checks simply find nothing.
        try {
            Type type = new TypeToken<HashMap<String, String>>(){}.getType();
            params = new Gson().fromJson(paramsStr, type);
        } catch (Exception e) {
            ExceptionHelper.logException(e);
        }
        // Mapping a missing action to an empty string keeps the equals calls below from throwing.
        // No branch matches an empty action, so the job just ends with success.
        if(action == null)
            action = "";
        loggedinUser = new Gson().fromJson(SharedPreferencesHelper.getString(context,C.T,"SP_CURRENT_SELECTED_USER"), LoggedinUser.class);
        // Only add-user may run without a selected user, because it creates one. Every other
        // branch dereferences loggedinUser.
        if(loggedinUser == null && !action.equals(C.ACTION_ADD_USER))
            return Result.failure();
        if(action.equals(C.ACTION_ADD_USER)) {
            // Both username and password are required, otherwise the job fails at once without
            // contacting the server.
            if(!params.containsKey("username") || !params.containsKey("parola"))
                return Result.failure();
            // parseBoolean yields false for a missing value. Without "doaddchild" the branch
            // therefore follows the login flow instead of storing a new child.
            boolean addChild = Boolean.parseBoolean(params.get("doaddchild"));
            String NumeUtilizator = params.get("username");
            String ParolaAppElev = params.get("parola");
            String ParolaNoua = params.get("parolanoua");
            String encryption_key = params.get("encryption_key");
            String token2fa = params.get("token2fa");
            String code2fa = params.get("code2fa");

            HashMap<String,String> doPostBody = new HashMap<>();
            doPostBody.put("action",C.ACTION_ADD_USER);
            // Passwords are sent only as Functions.MD5 digests. The new password is included only
            // when it is non-empty.
            doPostBody.put("parola", Functions.MD5(ParolaAppElev));
            if(ParolaNoua != null && ParolaNoua.length() > 0)
                doPostBody.put("parolanoua", Functions.MD5(ParolaNoua));
            doPostBody.put("username", NumeUtilizator);
            doPostBody.put("iselev", String.valueOf(true));
            doPostBody.put("device_type","1");
            doPostBody.put("apikey",C.API_KEY);
            doPostBody.put("encryption_key", encryption_key);
            // The 2FA token and code are sent only as a pair. They come back from a later request
            // after a "token" response below.
            if(token2fa != null && code2fa != null) {
                doPostBody.put("token2fa", token2fa);
                doPostBody.put("code2fa", code2fa);
            }
            // The push registration id and device id are sent only when a token is stored. The
            // length check assumes getString returns a non-null value.
            String regId = SharedPreferencesHelper.getString(context,C.T,"SP_FCM_REGISTRATION_TOKEN");
            if(regId.length() > 0) {
                doPostBody.put("regid", regId);
                doPostBody.put("deviceid", Functions.getDeviceId(context));
            }
            String URL = C.URL_SERVER_SERVICE;
            JSONObject jsonObject = null;
            // Any network or parse failure is swallowed here and leaves jsonObject null, which is
            // reported as "no data" below.
            try {
                String jsonString = (HttpNewHelper.performPostCall(URL, doPostBody, ""));
                jsonObject = new JSONObject(jsonString);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Bundle bundle = new Bundle();
            if (jsonObject != null) {
                try {
                    if (jsonObject.getString("status").equals("ok")) {
                        // getInt and getString throw JSONException when a field is absent. That
                        // lands in the catch below, which reports an exception message instead of
                        // success.
                        int idstudents = jsonObject.getInt("idstudents");
                        int stare_cont = jsonObject.getInt("stare_cont");
                        int NewPass = jsonObject.getInt("NewPass");
                        String data = jsonObject.getString("data");
                        Gson gson = new Gson();
                        // A lenient reader lets Gson accept the "data" string even when it is not
                        // strictly formed JSON.
                        JsonReader jsonReader = new JsonReader(new StringReader(data));
                        jsonReader.setLenient(true);
                        LoggedinUser loggedinUser = gson.fromJson(jsonReader, LoggedinUser.class);

                        // When adding a child, the account is saved to the user list and
                        // EventChildAdded is posted. A caller-supplied encryption key, when
                        // non-empty, replaces the one from the server before saving.
                        if(addChild) {
                            if (encryption_key != null && encryption_key.length() > 0)
                                loggedinUser.setEncryptionKey(encryption_key);
                            SharedPreferencesHelper.saveUserToSP(context, loggedinUser);

                            bundle.putString(C.KEY_ACTION,"ACTION_TOAST");
                            bundle.putString("ACTION_EXTRA","Copil adaugat cu succes");
                            EventBus.getDefault().post(new EventChildAdded(loggedinUser));
                        } else {
                            // The login path posts its own Bundle carrying NewPass. The outer
                            // bundle stays empty in this case but is still posted at the end of
                            // the branch.
                            Bundle bundle2 = new Bundle();
                            bundle2.putString(C.KEY_ACTION,"ACTION_CONTINUE_FLOW");
                            bundle2.putInt("NewPass", NewPass);
                            EventBus.getDefault().post(bundle2);
                        }
                    } else if (jsonObject.getString("status").equals("notok")) {
                        bundle.putString(C.KEY_ACTION,"ACTION_TOAST");
                        bundle.putString("ACTION_EXTRA",jsonObject.has("message") && jsonObject.getString("message").length() > 0 ? jsonObject.getString("message") : "Utilizator sau parola gresite");
                    }  else if (jsonObject.getString("status").equals("token")) {
                        EventBus.getDefault().post(new EventLogin2FA(jsonObject.getString("token2fa")));
                        return Result.success();
                    } else {
                        bundle.putString(C.KEY_ACTION,"ACTION_TOAST");
                        bundle.putString("ACTION_EXTRA","Eroare (adauga elev)");
                    }
                } catch (JSONException e) {
                    // The catch and no-data paths set only ACTION_EXTRA, so those Bundles carry no
                    // KEY_ACTION.
                    e.printStackTrace();
                    bundle.putString("ACTION_EXTRA","Eroare: exceptie");
                }
            } else {
                bundle.putString("ACTION_EXTRA","Eroare: no data");
            }
                // Posted for every add-user outcome except the 2FA early return.
                EventBus.getDefault().post(bundle);
        } else if(action.equals(C.ACTION_GETDATABASE)) {
            // A missing or empty table list means a full sync of C.TABLES_ELEV.
            if (tables == null || tables.length <= 0)
                tables = C.TABLES_ELEV;
            // The boolean result is not used here. Subscribers learn the outcome from the events
            // that doSyncDatabase posts.
            doSyncDatabase(tables);
        } else if(action.equals(C.ACTION_SYNC_PHONE_SERVER)) {
            // Collects the pending operations (Status = 1), oldest first, so they can be sent to
            // the server in one POST.
            String query = "SELECT IdNomOperation,OperationType,JsonRow FROM dbo_operationqueue  WHERE Status = 1 ORDER BY EntryDate ASC";
            JSONArray jsonArray = new JSONArray();
            Cursor cursor = MyApplication.myDb.select(query);
            int cpt = 0;
            // The hash covers the OperationType values joined in row order. For example, types
            // "insert" then "update" give MD5("insertupdate").
            StringBuilder hashstring = new StringBuilder();
            while (cursor.moveToNext()) {
                JSONObject jsonObject = new JSONObject();
                String IdNomOperation = cursor.getString(cursor.getColumnIndexOrThrow("IdNomOperation"));
                String OperationType = cursor.getString(cursor.getColumnIndexOrThrow("OperationType"));
                String JsonRow = cursor.getString(cursor.getColumnIndexOrThrow("JsonRow"));
                try {
                    jsonObject.put("id", IdNomOperation);
                    jsonObject.put("action", OperationType);
                    jsonObject.put("row", JsonRow);
                    jsonArray.put(jsonObject);
                    // If building a row fails, that row is left out of both the array and the
                    // hash, but it is still counted in cpt.
                    hashstring.append(OperationType);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                cpt++;
            }
            cursor.close();
            // When the queue is empty, no request is made and nothing is posted.
            if (cpt > 0) {
                String hash = Functions.MD5(hashstring.toString());
                HashMap<String, String> doPostBody = new HashMap<>();
                doPostBody.put("hash", hash);
                doPostBody.put("idstudent", String.valueOf(loggedinUser.getIdStudent()));
                doPostBody.put("action", C.ACTION_SYNC_PHONE_SERVER);
                doPostBody.put("apikey", C.API_KEY);
                doPostBody.put("all_actions", jsonArray.toString());
                String URL = C.URL_SERVER_SERVICE;
                String response = null;
                try {
                    response = (HttpNewHelper.performPostCall(URL, doPostBody, loggedinUser.getAuthToken()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (response != null) {
                    try {
                        // The expected reply is a JSON array whose first element is "ok". Its
                        // second element is a string that itself holds a JSON array of confirmed
                        // operation ids, so it is parsed a second time.
                        JSONArray jsonArray1 = new JSONArray(response);
                        if (jsonArray1.getString(0).equals("ok")) {
                            String id_succesfull_operations = jsonArray1.getString(1);
                            JSONArray jsonArray2 = new JSONArray(id_succesfull_operations);
                            if (jsonArray2.length() > 0) {
                                StringBuilder stringBuilder = new StringBuilder();
                                for (int k = 0; k < jsonArray2.length(); k++) {
                                    Object idOperation = jsonArray2.get(k);
                                    // Numeric ids go into the IN list as they are, and any other
                                    // value is quoted with sqlEscapeString. For example, [5,"a'b"]
                                    // builds 5,'a''b',.
                                    if (idOperation instanceof Number)
                                        stringBuilder.append(idOperation);
                                    else
                                        stringBuilder.append(DatabaseUtils.sqlEscapeString(String.valueOf(idOperation)));
                                    stringBuilder.append(",");
                                }
                                // Drops the trailing comma. The loop ran at least once, because
                                // the array is non-empty here.
                                stringBuilder.replace(stringBuilder.length() - 1, stringBuilder.length(), "");
                                // Confirmed operations move to Status 2, so the next sync no
                                // longer selects them. Unconfirmed ones stay at 1 and are sent
                                // again.
                                String query2 = "UPDATE dbo_operationqueue SET Status = 2 WHERE IdNomOperation IN (" + stringBuilder.toString() + ")";
                                MyApplication.myDb.execute(query2);
                            } else {
                                // An "ok" reply with no confirmed ids leaves all cpt operations
                                // pending, and the message reports that count.
                                Bundle bundle = new Bundle();
                                bundle.putString("action","error_send_to_server");
                                bundle.putString("message","Au ramas actiuni nesalvate " + cpt);
                                EventBus.getDefault().post(bundle);
                            }
                        } else {
                            Bundle bundle = new Bundle();
                            bundle.putString("action","error_send_to_server");
                            bundle.putString("message","[status=0] Va rugam contactati administratorul");
                            EventBus.getDefault().post(bundle);
                        }
                    } catch (JSONException e) {
                        Bundle bundle = new Bundle();
                        bundle.putString("action","error_send_to_server");
                        bundle.putString("message","[JSONException] Va rugam contactati administratorul");
                        EventBus.getDefault().post(bundle);
                        e.printStackTrace();
                    }
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("action","error_send_to_server");
                    bundle.putString("message","[null response] Va rugam contactati administratorul");
                    EventBus.getDefault().post(bundle);
                }
            }
        } else if(action.equals(C.ACTION_DELETE_USER)) {
        // Requires a numeric "idstudents" param. A missing or non-numeric value makes parseInt
        // throw outside any try block, so the job itself fails.
        int idstudents = Integer.parseInt(params.get("idstudents"));
        HashMap<String, String> doPostBody = new HashMap<>();
        doPostBody.put("action", C.ACTION_DELETE_USER);
        doPostBody.put("idstudents", String.valueOf(idstudents));
        // idstudents is the account being removed, while idstudent and the auth token belong to
        // the currently selected user making the request.
        doPostBody.put("idstudent", String.valueOf(loggedinUser.getIdStudent()));
        doPostBody.put("deviceid", Functions.getDeviceId(context));
        doPostBody.put("apikey", C.API_KEY);
        String URL = C.URL_SERVER_SERVICE;
        JSONObject jsonObject = null;
        try {
            String jsonString = HttpNewHelper.performPostCall(URL, doPostBody, loggedinUser.getAuthToken());
            jsonObject = new JSONObject(jsonString);
        } catch (Exception e) {
            e.printStackTrace();
        }
            Bundle bundle = new Bundle();
        if (jsonObject != null) {
            try {
                if (jsonObject.getString("status").equals("ok")) {
                    // Local cleanup after the server confirms. The account is dropped from the
                    // saved list and its first-sync flag is reset, so re-adding it is treated as a
                    // first sync. The selection is cleared only if it pointed at this account.
                    SharedPreferencesHelper.removeUserFromSP(context, idstudents);
                    SharedPreferencesHelper.putBoolean(context, C.T, "SP_DB_FIRST_SYNC_COMPLETED" + idstudents, false);
                    if (loggedinUser.getIdStudent() == idstudents) {
                        SharedPreferencesHelper.putString(context, C.T, "SP_CURRENT_SELECTED_USER", "");
                    }
                    bundle.putString(C.KEY_ACTION,"ACTION_TOAST");
                    bundle.putBoolean("ACTION_REPOPULATE_LIST", true);
                    // A caller-supplied reason replaces the default text. It is posted sticky, so
                    // a subscriber that registers later still receives it.
                    if(params.containsKey("reason")) {
                        bundle.putString("ACTION_EXTRA",params.get("reason"));
                        bundle.putBoolean("sticky",true);
                    } else {
                        bundle.putString("ACTION_EXTRA", "Copil sters cu succes");
                    }
                    bundle.putBoolean("ACTION_FINISH",true);
                } else if (jsonObject.getString("status").equals("notok")) {
                    bundle.putString(C.KEY_ACTION,"ACTION_TOAST");
                    bundle.putString("ACTION_EXTRA","Eroare! SMS-ul nu a fost reactivat");
                } else {
                    bundle.putString(C.KEY_ACTION,"ACTION_TOAST");
                    bundle.putString("ACTION_EXTRA","Eroare (stergere elev)");
                }

            } catch (JSONException e) {
                e.printStackTrace();
                bundle.putString("ACTION_EXTRA","Eroare: exceptie");
            }
        } else {
            bundle.putString("ACTION_EXTRA","Eroare: no data");
        }
        if(bundle.containsKey("sticky"))
            EventBus.getDefault().postSticky(bundle);
        else
            EventBus.getDefault().post(bundle);
        // EventLoggedOutUser is posted after every delete attempt, whatever the server answered.
        EventBus.getDefault().post(new EventLoggedOutUser());
    }
        else if(action.equals(C.ACTION_REFRESH_NOTIFICATION_TOKEN)) {
        // Sends the stored push registration id, when there is one, together with the device id
        // for the selected user. Nothing is posted to the UI from this branch.
        HashMap<String,String> doPostBody = new HashMap<>();
        doPostBody.put("action",C.ACTION_REFRESH_NOTIFICATION_TOKEN);
        doPostBody.put("idstudent",String.valueOf(loggedinUser.getIdStudent()));
        doPostBody.put("deviceid",Functions.getDeviceId(context));
        doPostBody.put("iselev",String.valueOf(true));
        doPostBody.put("device_type","1");
        String regId = SharedPreferencesHelper.getString(context,C.T,"SP_FCM_REGISTRATION_TOKEN");
        if(regId.length() > 0)
            doPostBody.put("regid",regId);
        doPostBody.put("apikey",C.API_KEY);
        String URL = C.URL_SERVER_SERVICE;
        JSONObject jsonObject = null;
        try {
            String jsonString = (HttpNewHelper.performPostCall(URL,doPostBody, loggedinUser.getAuthToken()));
            jsonObject = new JSONObject(jsonString);
        } catch (Exception e) {
            e.printStackTrace();
        }
    } else if(action.equals(C.ACTION_CHANGE_PASS_1234)) {
        // Here idstudents stays a string. On success the new password is stored in preferences
        // under that id string as the key.
        String idstudents = params.get("idstudents");
        String newpass = params.get("newpass");
        HashMap<String,String> doPostBody = new HashMap<>();
        doPostBody.put("action",C.ACTION_CHANGE_PASS_1234);
        doPostBody.put("idstudents",idstudents);
        doPostBody.put("idstudent",String.valueOf(loggedinUser.getIdStudent()));
        doPostBody.put("newpass",newpass);
        doPostBody.put("apikey",C.API_KEY);
        String URL = C.URL_SERVER_SERVICE;
        JSONObject jsonObject = null;
        try {
            String jsonString = (HttpNewHelper.performPostCall(URL, doPostBody, loggedinUser.getAuthToken()));
            jsonObject = new JSONObject(jsonString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Bundle bundle = new Bundle();
        if(jsonObject != null) {
            try {
                if (jsonObject.getString("status").equals("ok")) {
                    bundle.putString(C.KEY_ACTION,"ACTION_TOAST");
                    bundle.putString("ACTION_EXTRA","Parola a fost schimbata cu succes");
                    //save pass1234 to SP
                    SharedPreferencesHelper.putString(context, C.T, idstudents, newpass);
                    // A students-only sync is queued next. doSyncDatabase then chains a full sync
                    // after it, because it sees a single "students" table.
                    tables = new String[]{"students"};
                    ServerServiceWorker.enqueueWork(context, C.ACTION_GETDATABASE, new HashMap<>(), tables);
                } else if (jsonObject.getString("status").equals("notok")) {
                    bundle.putString(C.KEY_ACTION,"ACTION_TOAST");
                    bundle.putString("ACTION_EXTRA","Eroare! Parola nu a fost schimbata");
                } else {
                    bundle.putString(C.KEY_ACTION,"ACTION_TOAST");
                    bundle.putString("ACTION_EXTRA","Eroare (schimba parola)");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                bundle.putString("ACTION_EXTRA","Eroare: exceptie");
            }
        } else {
            bundle.putString("ACTION_EXTRA","Eroare: no data");
        }
        EventBus.getDefault().post(bundle);
    } else if(action.equals(C.ACTION_EDIT_USER_PROFILE)) {
        String idstudents = params.get("idstudents");
        String email = params.get("email");
        String phonenumber = params.get("phonenumber");
        HashMap<String,String> doPostBody = new HashMap<>();
        doPostBody.put("action",C.ACTION_EDIT_USER_PROFILE);
        doPostBody.put("idstudents",String.valueOf(idstudents));
        doPostBody.put("idstudent",String.valueOf(loggedinUser.getIdStudent()));
        doPostBody.put("email",email);
        doPostBody.put("phonenumber",phonenumber);
        doPostBody.put("apikey",C.API_KEY);
        String URL = C.URL_SERVER_SERVICE;
        String response;
        JSONObject jsonObject = null;
        Bundle bundle = new Bundle();
        // KEY_ACTION is set up front, so every outcome of this branch is posted as a toast.
        bundle.putString(C.KEY_ACTION,"ACTION_TOAST");
        try {
            response = HttpNewHelper.performPostCall(URL, doPostBody, loggedinUser.getAuthToken());
            jsonObject = new JSONObject(response);
        } catch (Exception e) {
            e.printStackTrace();
            bundle.putString("ACTION_EXTRA","Nu s-a putut realiza conexiunea cu serverul");
        }
        if(jsonObject != null) {
            try {
                if (jsonObject.getString("status").equals("ok")) {

                    bundle.putString("ACTION_EXTRA", "Profilul a fost editat cu succes");
                    // A successful edit queues a students-only sync, which in turn chains a full
                    // sync, so the saved user data picks up the new profile.
                    tables = new String[]{"students"};
                    ServerServiceWorker.enqueueWork(context, C.ACTION_GETDATABASE, new HashMap<>(), tables);
                } else if (jsonObject.getString("status").equals("notok")) {
                    bundle.putString("ACTION_EXTRA", "Er! Profilul nu a fost editat");
                } else {
                    bundle.putString("ACTION_EXTRA", "Er");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                bundle.putString("ACTION_EXTRA", "Er: exceptie");
            }
        } else {
            bundle.putString("ACTION_EXTRA", "Er: no data");
        }
        EventBus.getDefault().post(bundle);
    } else if(action.equals(C.ACTION_CHECK_IS_ENABLED)) {
        // The first catalog row's id is sent to identify the catalog. If the catalogs table is
        // empty, no request is made.
        String query = "SELECT idCatalogs FROM catalogs LIMIT 1";
        Cursor cursor = MyApplication.myDb.select(query);
        if (cursor.moveToNext()) {
            int idcatalog = cursor.getInt(0);
            HashMap<String, String> doPostBody = new HashMap<>();
            doPostBody.put("action", C.ACTION_CHECK_IS_ENABLED);
            doPostBody.put("idstudent", String.valueOf(loggedinUser.getIdStudent()));
            doPostBody.put("idcatalog", String.valueOf(idcatalog));
            doPostBody.put("deviceid", Functions.getDeviceId(context));
            doPostBody.put("apikey", C.API_KEY);
            String URL = C.URL_SERVER_SERVICE;
            try {
                JSONObject jsonObject = new JSONObject(HttpNewHelper.performPostCall(URL, doPostBody, loggedinUser.getAuthToken()));
                if (jsonObject.getString("status").equals("ok")) {
                    // Only the exact string "false" counts as disabled, and any other value counts
                    // as enabled. The result is cached in SP_IS_ENABLED as 0 or 1. A missing field
                    // throws, and the catch below ignores it.
                    if (jsonObject.getString("isenabled").equals("false")) {
                        EventBus.getDefault().post(new EventInstitutionIsDisabled());
                        SharedPreferencesHelper.putInt(context, C.T, "SP_IS_ENABLED", 0);
                    } else {
                        EventBus.getDefault().post(new EventInstitutionIsEnabled());
                        SharedPreferencesHelper.putInt(context, C.T, "SP_IS_ENABLED", 1);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        cursor.close();
    } else if(action.equals(C.ACTION_START_TEST)) {
        // Both ids come from params and must be numeric. A parse failure here happens before the
        // try block.
        int idinstance = Integer.parseInt(params.get("idinstance"));
        int idstudent = Integer.parseInt(params.get("idstudent"));
        HashMap<String,String> doPostBody = new HashMap<>();
        doPostBody.put("action",C.ACTION_START_TEST);
        doPostBody.put("idinstance", String.valueOf(idinstance));
        doPostBody.put("idstudent",String.valueOf(idstudent));
        doPostBody.put("apikey",C.API_KEY);
        String URL = C.URL_SERVER_SERVICE;
        try {
            JSONObject jsonObject = new JSONObject(HttpNewHelper.performPostCall(URL, doPostBody, loggedinUser.getAuthToken()));
            // After the server accepts the start, the three test tables are synced inline in this
            // job. ActionStartTest is posted only when that sync returns true.
            if (jsonObject.getString("status").equals("ok")) {
                String[] tables2 = {"tests_instances","tests_questions","tests_list"};
                // The sync clears and re-downloads these tables for every saved user, not only the
                // one starting the test.
                boolean done = doSyncDatabase(tables2);
                if(done)
                    EventBus.getDefault().post(new ActionStartTest(idinstance));
                else
                    EventBus.getDefault().post(new ActionStartTestError("Probleme la sincronizare"));
            } else {
                // Any status other than "ok" forwards the server's message. A missing message
                // throws and is reported as a connection problem by the catch below.
                EventBus.getDefault().post(new ActionStartTestError(jsonObject.getString("message")));
            }
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new ActionStartTestError("Probleme la conexiune"));
        }
    }
        // Reached by every branch that does not return early, including when the server reported
        // an error.
        return Result.success();
    }

    /**
     * Replaces the listed tables with fresh server data, for every saved user, inside one
     * transaction, and returns false after a rollback. Each table is deleted once and then filled
     * by paging through each user's rows, so all users' rows end up in the same table. For
     * example, two tables and three users mean two deletes and at least six download loops.
     * SP_DB_IN_SYNC is true for the whole run.
     */
    private boolean doSyncDatabase(String[] tables) {
        SharedPreferencesHelper.putBoolean(context, C.T, "SP_DB_IN_SYNC", true);
        MyApplication.myDb.execute("BEGIN TRANSACTION");
        try {
            boolean success = true;
            List<LoggedinUser> loggedinUsers = SharedPreferencesHelper.getUsersFromSP(context);
            for (int j = 0; j < tables.length; j++) {
                deleteTable(tables[j]);
                for (int i = 0; i < loggedinUsers.size(); i++) {
                    finishedTable = false;
                    limitInf = 0;
                    String AuthToken = loggedinUsers.get(i).getAuthToken();
                    String IdStudent = String.valueOf(loggedinUsers.get(i).getIdStudent());
                    String encryption_key = loggedinUsers.get(i).getEncryptionKey();
                    // Repeats single-page requests until getPartialTable sets finishedTable. An
                    // exception from a request propagates to the catch, which rolls back the whole
                    // sync.
                    while (!finishedTable) {
                        // Page size is 800 rows.
                        getPartialTable(AuthToken, IdStudent, encryption_key, tables[j], 800);
                    }
                }
            }
            MyApplication.myDb.execute("COMMIT TRANSACTION");
            Log.d(C.T, "Database is syncronized !");
            // The first-sync flag is keyed by the selected user's id, not by each synced user.
            SharedPreferencesHelper.putBoolean(context, C.T, "SP_DB_FIRST_SYNC_COMPLETED" + loggedinUser.getIdStudent(), true);
            EventBus.getDefault().post(new EventDatabaseSyncSuccessfully());
            // After students is refreshed, each saved account is checked against its downloaded
            // row. A missing row or a changed ParolaAppElev queues a delete and records the
            // student name for a notice. A changed stare_cont, AssistantToken, username or name
            // updates the saved user.
            if (Arrays.asList(tables).contains("students")) {
                for (int i = 0; i < loggedinUsers.size(); i++) {
                    String query = "SELECT StudentName, StudentPwd, stare_cont,NewPass, ParolaAppElev, NumeUtilizator, AssistantToken FROM students WHERE idstudents ='" + loggedinUsers.get(i).getIdStudent() + "'";
                    Cursor c = MyApplication.myDb.select(query);
                    // No students row for this id means the server no longer returns the account,
                    // so it is removed through a separate queued delete job.
                    if (c.getCount() == 0) {
                        HashMap<String, String> params1 = new HashMap<>();
                        params1.put("idstudents", String.valueOf(loggedinUsers.get(i).getIdStudent()));
                        ServerServiceWorker.enqueueWork(context, C.ACTION_DELETE_USER, params1, new String[]{} );
                        SharedPreferencesHelper.putString(context, C.T, "SP_NOTIFY_PASSWORD_CHANGED2", loggedinUsers.get(i).getStudentName());
                    } else {
                        // Only the first matching row is read.
                        c.moveToNext();
                        String StudentPwd = (c.getString(c.getColumnIndexOrThrow("StudentPwd")));
                        String StudentName = c.getString(c.getColumnIndexOrThrow("StudentName"));
                        int stareCont = (c.getInt(c.getColumnIndexOrThrow("stare_cont")));
                        int NewPass = (c.getInt(c.getColumnIndexOrThrow("NewPass")));
                        String ParolaAppElev = c.getString(c.getColumnIndexOrThrow("ParolaAppElev"));
                        String NumeUtilizator = c.getString(c.getColumnIndexOrThrow("NumeUtilizator"));
                        String AssistantToken = c.getString(c.getColumnIndexOrThrow("AssistantToken"));
                        if (!ParolaAppElev.equals(loggedinUsers.get(i).getParolaAppElev())) {
                            HashMap<String, String> params1 = new HashMap<>();
                            params1.put("idstudents", String.valueOf(loggedinUsers.get(i).getIdStudent()));
                            ServerServiceWorker.enqueueWork(context, C.ACTION_DELETE_USER, params1,new String[]{});
                            SharedPreferencesHelper.putString(context, C.T, "SP_NOTIFY_PASSWORD_CHANGED2", StudentName);
                        }
                        if (stareCont != loggedinUsers.get(i).getStareCont()) {
                            loggedinUsers.get(i).setStareCont(stareCont);
                            if (loggedinUser.getIdStudent() == loggedinUsers.get(i).getIdStudent())
                                SharedPreferencesHelper.putString(context, C.T, "SP_CURRENT_SELECTED_USER", new Gson().toJson(loggedinUsers.get(i)));
                            // Removing and then saving replaces the stored entry with the updated
                            // object. When it is the selected user, the selection JSON is
                            // rewritten as well, so both stay consistent.
                            SharedPreferencesHelper.removeUserFromSP(context, loggedinUsers.get(i).getIdStudent());
                            SharedPreferencesHelper.saveUserToSP(context, loggedinUsers.get(i));
                        }
                        if (!AssistantToken.equals(loggedinUsers.get(i).getAssistantToken())) {
                            loggedinUsers.get(i).setAssistantToken(AssistantToken);
                            SharedPreferencesHelper.removeUserFromSP(context, loggedinUsers.get(i).getIdStudent());
                            SharedPreferencesHelper.saveUserToSP(context, loggedinUsers.get(i));
                            if (loggedinUser.getIdStudent() == loggedinUsers.get(i).getIdStudent())
                                SharedPreferencesHelper.putString(context, C.T, "SP_CURRENT_SELECTED_USER", new Gson().toJson(loggedinUsers.get(i)));
                        }
                        if (!NumeUtilizator.equals(loggedinUsers.get(i).getNumeUtilizator()) || !StudentName.equals(loggedinUsers.get(i).getStudentName())) {
                            loggedinUsers.get(i).setNumeUtilizator(NumeUtilizator);
                            loggedinUsers.get(i).setStudentName(StudentName);
                            SharedPreferencesHelper.removeUserFromSP(context, loggedinUsers.get(i).getIdStudent());
                            SharedPreferencesHelper.saveUserToSP(context, loggedinUsers.get(i));
                            if (loggedinUser.getIdStudent() == loggedinUsers.get(i).getIdStudent())
                                SharedPreferencesHelper.putString(context, C.T, "SP_CURRENT_SELECTED_USER", new Gson().toJson(loggedinUsers.get(i)));
                        }
                    }
                    c.close();
                }
            }
            Bundle bundle = new Bundle();
            bundle.putString(C.KEY_ACTION,"ACTION_DATABASE_SYNCED");
            EventBus.getDefault().post(bundle);
            SharedPreferencesHelper.putString(context, C.T, "SP_LAST_SERVER_TABLET_SYNC", Functions.getDateTime());
            // A students-only sync, as queued after a password or profile change, chains a full
            // sync. The empty table list makes doWork fall back to C.TABLES_ELEV.
            if(tables.length == 1 && tables[0].equals("students"))
                enqueueWork(context,C.ACTION_GETDATABASE, new HashMap<>(), new String[0]);
            return success;
        } catch (Exception e) {
            // Any failure posts an ACTION_ERROR Bundle and EventDatabaseSyncFailed, then rolls
            // back so the tables keep their previous contents.
            Bundle bundle = new Bundle();
            bundle.putString(C.KEY_ACTION, "ACTION_ERROR");
            EventBus.getDefault().post(bundle);
            EventBus.getDefault().post(new EventDatabaseSyncFailed());
            e.printStackTrace();
            MyApplication.myDb.execute("ROLLBACK");
            return false;
        } finally {
            // Runs on both paths, so SP_DB_IN_SYNC never stays set after the method returns.
            SharedPreferencesHelper.putBoolean(context, C.T, "SP_DB_IN_SYNC", false);
        }
    }

    private boolean deleteTable(String tableName) {
        // Deletes every row of the table but keeps the table. The name is written as a quoted
        // literal, which SQLite accepts in table-name position.
        String query = "DELETE FROM '" + tableName + "'";
        MyApplication.myDb.execute(query);
        return true;
    }

    /**
     * Fetches one page: limitinf is the current offset and limitsup the page size, and any network
     * or JSON failure is thrown to the caller. For example, 1900 rows at 800 per page take offsets
     * 0, 800 and 1600, and the last page returns 300 rows, which is short, so the download stops
     * after three requests unless "end" stops it first.
     */
    private void getPartialTable(String authToken, String idstudent,String encryption_key, String tableName, int noOfRows) throws Exception {
        HashMap<String, String> doPostBody = new HashMap<>();
        doPostBody.put("action", C.ACTION_GETDATABASE);
        doPostBody.put("table", tableName);
        doPostBody.put("idstudent", String.valueOf(idstudent));
        doPostBody.put("encryption_key", encryption_key);
        doPostBody.put("limitinf", String.valueOf(limitInf));
        doPostBody.put("limitsup", String.valueOf(noOfRows));
        doPostBody.put("iselev", String.valueOf(true));
        doPostBody.put("apikey", C.API_KEY);
        String URL = C.URL_SERVER_SERVICE;
        JSONObject jsonObject = new JSONObject(HttpNewHelper.performPostCall(URL, doPostBody, authToken));
        // An empty JSON object ends the download for this table without error.
        if (jsonObject.length() > 0) {
            String status = "";
            if (jsonObject.has("status"))
                status = (jsonObject.getString("status"));
            String message = "";
            if (jsonObject.has("message"))
                message = jsonObject.getString("message");
            // An unauthorized reply logs the user out: the account is removed, the selection is
            // cleared whatever it was, and its first-sync flag is reset. The download for this
            // table then stops, and the sync still continues and commits.
            if (status != null && message != null && status.equals("0") && message.contains("Unauthorized12345")) {
                SharedPreferencesHelper.removeUserFromSP(context,Integer.parseInt(idstudent));
                SharedPreferencesHelper.putString(context, C.T, "SP_CURRENT_SELECTED_USER", "");
                SharedPreferencesHelper.putBoolean(context, C.T, "SP_DB_FIRST_SYNC_COMPLETED" + idstudent, false);
                EventBus.getDefault().post(new EventLoggedOutUser());
                finishedTable = true;
            } else if (status != null && status.equals("ok")) {
                // "data" is a string holding a JSON array of rows, and each row is itself an array
                // of column values.
                JSONArray jsonArray = new JSONArray(jsonObject.getString("data"));
                String end = "";
                if (jsonObject.has("end"))
                    end = jsonObject.getString("end");
                saveToTable(tableName, jsonArray);
                // An explicit "end" of "true" ends the table even when the page was full.
                if (end.equals("true")) {
                    finishedTable = true;
                } else {
                    // The offset advances before the short-page check. A page with fewer than
                    // noOfRows rows is taken as the last one.
                    limitInf += noOfRows;
                    if (jsonArray.length() < noOfRows)
                        finishedTable = true;
                }
            } else {
                finishedTable = true;
            }

        } else {
            finishedTable = true;
        }
    }

    /**
     * Inserts rows without a column list, so each row must supply exactly the table's column
     * count, in column order. Every value passes through sqlEscapeString and is inserted as a
     * quoted literal. For example, [3,"O'Neil"] becomes VALUES('3','O''Neil').
     */
    private boolean saveToTable(String tableName, JSONArray jsonArray) throws JSONException {
        for (int i = 0; i < jsonArray.length(); i++) {
            // Re-parsing the element's text handles both a nested array and a string that holds an
            // array.
            JSONArray jsonArray2 = new JSONArray(jsonArray.get(i).toString());
            String temp_fields = "";
            // Every value but the last gets a trailing comma, and the last is appended after the
            // loop. A row with no values would look up index -1 and throw, aborting the sync.
            for (int k = 0; k < jsonArray2.length() - 1; k++) {
                temp_fields += DatabaseUtils.sqlEscapeString(jsonArray2.getString(k)) + ",";
            }
            temp_fields += DatabaseUtils.sqlEscapeString(jsonArray2.getString(jsonArray2.length() - 1));
            String query = "INSERT INTO " + tableName + " VALUES(" + temp_fields + ")";
            MyApplication.myDb.execute(query);
        }
        return true;
    }


}
