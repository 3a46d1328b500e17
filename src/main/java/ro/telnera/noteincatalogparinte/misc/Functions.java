package ro.telnera.noteincatalogparinte.misc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import ro.telnera.noteincatalogparinte.MyApplication;
import ro.telnera.noteincatalogparinte.helpers.ExceptionHelper;
import ro.telnera.noteincatalogparinte.pojo._other.Captcha;

/**
 * Static helpers shared by the screens, the worker and the server client.
 */
public class Functions {

    public static String MD5(String text) {
        return hex("MD5", text);
    }

    public static String SHA1Encode(String text) {
        return hex("SHA-1", text);
    }

    public static String sha256(String text) {
        return hex("SHA-256", text);
    }

    /**
     * Lower-case hex digest of the UTF-8 bytes of text.
     */
    private static String hex(String algorithm, String text) {
        try {
            byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static int convertDpToPixel(float dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * A sum of two digits, e.g. question "3 + 4 = ?" with answer "7".
     */
    public static Captcha generateCaptcha() {
        Random random = new Random();
        int a = 1 + random.nextInt(9);
        int b = 1 + random.nextInt(9);
        return new Captcha(a + " + " + b + " = ?", String.valueOf(a + b));
    }

    /**
     * The semester spinner position for today: 0 for the first semester (September to January), 1
     * for the second (February to August).
     */
    public static int getCurrentSemester() {
        int month = Calendar.getInstance().get(Calendar.MONTH);
        return month >= Calendar.FEBRUARY && month <= Calendar.AUGUST ? 1 : 0;
    }

    public static String getDateTime() {
        return MyApplication.sdfDateTime.format(new Date());
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss"; a missing or unparsable value gives the epoch.
     */
    public static Date parseDateTime(String dateTime) {
        try {
            return MyApplication.sdfDateTime.parse(dateTime);
        } catch (ParseException | NullPointerException e) {
            return new Date(0);
        }
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Shows a short toast, replacing the one the app showed before.
     */
    public static void t(Context context, String text) {
        show(context, text, Toast.LENGTH_SHORT);
    }

    public static void tWithDuration(Context context, String text, int durationMillis) {
        show(context, text, durationMillis > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
    }

    private static void show(Context context, String text, int length) {
        Toast toast = Toast.makeText(context, text, length);
        if (context.getApplicationContext() instanceof MyApplication) {
            MyApplication app = (MyApplication) context.getApplicationContext();
            app.mToast.cancel();
            app.mToast = toast;
        }
        toast.show();
    }

    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static double getSizeInMb(File file) {
        return file.length() / (1024.0 * 1024.0);
    }

    /**
     * Primary classes are graded with qualifiers stored as 1 to 4: I, S, B, FB. Other values are
     * shown as numbers.
     */
    public static String numericGradeToLetter(int grade) {
        switch (grade) {
            case 1:
                return "I";
            case 2:
                return "S";
            case 3:
                return "B";
            case 4:
                return "FB";
            default:
                return String.valueOf(grade);
        }
    }

    /**
     * Updates the security provider through Play services; without them it only logs.
     */
    public static void updateAndroidSecurityProvider(Context context) {
        try {
            ProviderInstaller.installIfNeeded(context);
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
            ExceptionHelper.logException(e);
        }
    }
}
