/*
 * Wraps private SharedPreferences files, named by the location argument, with typed get and put
 * helpers whose missing-key defaults are -1, "", false and null. It also keeps a list of logged-in
 * users as one Gson JSON string under "SP_LOGGEDIN_USERS" in the file named C.T. Each user method
 * reads that string, deserializes it (an empty or absent value becomes an empty list), changes it
 * and writes it back. Writes go through apply.
 */
package ro.telnera.noteincatalogparinte.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ro.telnera.noteincatalogparinte.misc.C;
import ro.telnera.noteincatalogparinte.pojo.LoggedinUser;

public class SharedPreferencesHelper {
    public static int getInt(Context context, String location, String key) {
        SharedPreferences prefs = context.getSharedPreferences(location, Context.MODE_PRIVATE);
        // -1 is returned both for a missing key and for a stored -1, so callers cannot tell the
        // two apart.
        return prefs.getInt(key, -1);
    }

    public static void putInt(Context context, String location, String key, int value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(location, Context.MODE_PRIVATE).edit();
        editor.putInt(key, value);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following get already sees the value.
        editor.apply();
    }

    public static long getLong(Context context, String location, String key) {
        SharedPreferences prefs = context.getSharedPreferences(location, Context.MODE_PRIVATE);
        return prefs.getLong(key, -1);
    }

    public static void putLong(Context context, String location, String key, long value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(location, Context.MODE_PRIVATE).edit();
        editor.putLong(key, value);
        editor.apply();
    }
    public static void putString(Context context, String location, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(location, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static String getString(Context context, String location, String key) {
        SharedPreferences prefs = context.getSharedPreferences(location, Context.MODE_PRIVATE);
        return prefs.getString(key, "");
    }

    public static void putBoolean(Context context, String location, String key, boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(location, Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static boolean getBoolean(Context context, String location, String key) {
        SharedPreferences prefs = context.getSharedPreferences(location, Context.MODE_PRIVATE);
        return prefs.getBoolean(key, false);
    }

    public static void putStringSet(Context context, String location, String key, Set<String> value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(location, Context.MODE_PRIVATE).edit();
        editor.putStringSet(key, value);
        editor.apply();
    }

    public static Set<String> getStringSet(Context context, String location, String key) {
        SharedPreferences prefs = context.getSharedPreferences(location, Context.MODE_PRIVATE);
        // Returns null rather than an empty set when the key is missing.
        return prefs.getStringSet(key, null);
    }

    /**
     * Adds the user only if no stored entry has the same getIdStudent(). An existing entry is kept
     * as it was and is not replaced by the new data.
     */
    public static void saveUserToSP(Context context, LoggedinUser user){
        String userSerialized = SharedPreferencesHelper.getString(context, C.T, "SP_LOGGEDIN_USERS");
        Type type = new TypeToken<List<LoggedinUser>>(){}.getType();
        Gson gson = new Gson();

        // An empty stored string makes Gson return null, handled just below by starting a new
        // list.
        List<LoggedinUser> loggedinUsers = gson.fromJson(userSerialized, type);
        if(loggedinUsers == null){
            loggedinUsers = new ArrayList<>();
        }

        boolean userExists = false;
        for(int i = 0 ; i < loggedinUsers.size() ; i ++){
            LoggedinUser loggedinUser = loggedinUsers.get(i);
            if(loggedinUser.getIdStudent() == user.getIdStudent()){
                userExists = true;
                break;
            }
        }
        if(!userExists){
            loggedinUsers.add(user);
        }

        SharedPreferencesHelper.putString(context, C.T, "SP_LOGGEDIN_USERS", new Gson().toJson(loggedinUsers));
    }

    /**
     * Read-only counterpart of the other user methods; never returns null, since a missing or
     * empty value yields an empty list.
     */
    public static List<LoggedinUser> getUsersFromSP(Context context){
        String userSerialized = SharedPreferencesHelper.getString(context, C.T, "SP_LOGGEDIN_USERS");
        Type type = new TypeToken<List<LoggedinUser>>(){}.getType();
        Gson gson = new Gson();

        List<LoggedinUser> loggedinUsers = gson.fromJson(userSerialized, type);
        if(loggedinUsers == null){
            loggedinUsers = new ArrayList<>();
        }

        return loggedinUsers;
    }

    public static List<LoggedinUser> removeUserFromSP(Context context, int idUser){
        String userSerialized = SharedPreferencesHelper.getString(context, C.T, "SP_LOGGEDIN_USERS");
        Type type = new TypeToken<List<LoggedinUser>>(){}.getType();
        Gson gson = new Gson();

        List<LoggedinUser> loggedinUsers = gson.fromJson(userSerialized, type);
        if(loggedinUsers == null){
            loggedinUsers = new ArrayList<>();
        }

        // Drops entries whose student id equals idUser, then saves the remaining list and also
        // returns it to the caller.
        for(int i = 0 ; i < loggedinUsers.size() ; i++){
            LoggedinUser loggedinUser = loggedinUsers.get(i);
            if(loggedinUser.getIdStudent() == idUser){
                loggedinUsers.remove(loggedinUsers.get(i));
            }
        }

        SharedPreferencesHelper.putString(context, C.T, "SP_LOGGEDIN_USERS", new Gson().toJson(loggedinUsers));

        return loggedinUsers;
    }

}
