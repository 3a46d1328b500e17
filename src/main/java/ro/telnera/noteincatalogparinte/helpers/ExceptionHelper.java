/*
 * Sends caught exceptions and breadcrumb messages to Firebase Crashlytics and, for exceptions,
 * also prints the stack trace.
 */
package ro.telnera.noteincatalogparinte.helpers;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class ExceptionHelper {

    public static void logException(Throwable e){
        e.printStackTrace();
        FirebaseCrashlytics.getInstance().recordException(e);
    }

    public static void logMessage(String message){
        // Logged messages are attached to the next crash or recorded exception report.
        FirebaseCrashlytics.getInstance().log(message);
    }

}
