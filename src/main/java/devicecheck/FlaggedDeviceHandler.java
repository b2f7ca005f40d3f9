package devicecheck;

import android.content.Context;
import android.util.Log;

public final class FlaggedDeviceHandler {

    private FlaggedDeviceHandler() {
    }

    /** Logs that the app runs on a flagged device; the licence checks then run less often. */
    public static void handle(Context context) {
        Log.w("FaceAI", "Flagged device (emulator) for " + context.getPackageName()
                + ": licence checks run at wider intervals");
    }
}
