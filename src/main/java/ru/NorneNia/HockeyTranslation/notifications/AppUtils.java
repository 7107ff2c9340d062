/*
 * Static helpers for the notification code: dates formatted only with allowed patterns, a string
 * validity test, a numeric id parsed from a file path, connectivity and running-service checks
 * through system services, API level checks, and a bold colored HTML tag pair. Settings live as
 * one JSON string under the key setting_value in the private preferences file list_name.
 * saveSettings writes that string and loadSettings reads it back. Both swallow failures, so a
 * caller gets an empty object or a silent no-op rather than an exception.
 */
package ru.NorneNia.HockeyTranslation.notifications;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import ru.NorneNia.HockeyTranslation.R;

public final class AppUtils {

    public static void logMessage(String message)
    {
    }

    /**
     * Resolves the theme attribute colorText900, following references, and puts its string form
     * into a font tag; close it with getBoldCloseTag so the markup stays balanced.
     */
    public static String getBoldOpenTag(Context context)
    {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(R.attr.colorText900, typedValue, true);

        return "<font color=\"" + typedValue.string.toString() + "\"><b>";
    }

    public static String getBoldCloseTag()
    {
        return "</b></font>";
    }

    public static String formatNow(String format)
    {

        return AppUtils.formatDate(format, System.currentTimeMillis());

    }

    public static String formatDate(String format, long timeMillis){

        String defaultFormat = "dd.MM.yyyy";
        String dateFormat = defaultFormat;

        // Only these four patterns pass through; any other, such as "MM/dd", falls back to
        // dd.MM.yyyy, and a null format throws from equals.
        if ( format.equals("dd.MM.yyyy") || format.equals("dd.MM.yyyy HH:mm") || format.equals("yyyy-MM-dd") || format.equals("dd.MM.yyyy HH:mm:ss")) {
            dateFormat = format;
        }


        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.getDefault());

        return formatter.format(new Date(timeMillis));
    }

    public static boolean isValidString(String val)
    {
        // False for null, for the empty string and for the literal text "null".
        return !((TextUtils.isEmpty(val)) || ("null".equals(val)) || ("".equals(val)));
    }

    public static int parseIdFromPath(String path) {
        int result = 0;

        try {
            // Takes the text between the last slash and the last dot, so "/img/42.png" gives 42. A
            // path with no slash, such as "42.png", also gives 42 because lastIndexOf returns -1.
            // A missing dot, non-numeric text or a null path throws, and the result stays 0.
            String str = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf("."));
            result = Integer.valueOf(str);
        } catch (Exception e) {

        }

        return result;
    }

    public static boolean isNetworkAvailable(Context context) {

        boolean isAvailableNetwork = false;
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(
                        Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // A network that is still connecting also counts as available; a missing manager or no
            // active network gives false.
            isAvailableNetwork = networkInfo != null &&
                    networkInfo.isConnectedOrConnecting();
        }

        return isAvailableNetwork;
    }

    public static JSONObject loadSettings(Context context) {

        JSONObject result = new JSONObject();

        try {
            // Same file and key as saveSettings, so this reads what was last stored; a missing key
            // gives "", which isValidString rejects.
            SharedPreferences sp = context.getSharedPreferences("list_name", Context.MODE_PRIVATE);
            final String loadedString = sp.getString("setting_value", "");

            if (AppUtils.isValidString(loadedString)){

                result = new JSONObject(loadedString);
            }

        } catch (Exception ex) {
            // Malformed stored JSON also ends here and yields an empty object.
            result = new JSONObject();
        }

        return result;
    }

    public static String stackTraceToString(Exception ex)
    {
        // stack trace as a string
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        PrintStream printStream = new PrintStream(outputStream);
        ex.printStackTrace(printStream);
        // Closing flushes the print stream into the byte buffer before it is read.
        printStream.close();

        return outputStream.toString();
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        boolean result = false;
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        if (activityManager != null) {
            // Integer.MAX_VALUE asks for the whole list; services match by fully qualified class
            // name, and the loop stops at the first match.
            for (ActivityManager.RunningServiceInfo runningServiceInfo : activityManager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(runningServiceInfo.service.getClassName())) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Is the Lollipop or later.
     */
    public static boolean isLollipopOrLater() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    }

    /**
     * Is the Oreo or later.
     */
    public static boolean isOreoOrLater() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
    }

    public static boolean isNougatOrLater() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N);
    }

    public static void saveSettings(Context context, JSONObject settings) {
        try {
            SharedPreferences sp = context.getSharedPreferences("list_name", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("setting_value", settings.toString());
            // apply writes in the background; any exception, including one from a null settings
            // object, is dropped, so a failed save is silent.
            editor.apply();
        } catch (Exception ex) {}

    }
}
