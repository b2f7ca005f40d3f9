package deviceinfo;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Records the licence's valid period, in seconds since the epoch, in the app's SharedPreferences.
 */
public class LicenseBase {
    private static final String PREFS = "face_license_period";

    public static void setValidPeriod(Context context, long start, long end) {
        prefs(context).edit().putLong("start", start).putLong("end", end).apply();
    }

    /** True when no period was recorded or now lies within the recorded one. */
    public static boolean isInValidPeriod(Context context) {
        SharedPreferences prefs = prefs(context);
        if (!prefs.contains("end")) return true;
        long now = System.currentTimeMillis() / 1000;
        return now >= prefs.getLong("start", 0) && now <= prefs.getLong("end", 0);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
