package base.app.log;

import android.util.Log;

/**
 * Stand-in for the maker's own log helper, which no registry serves: it writes each message to
 * Android's log.
 */
public class LogHelper {

    public static void verbose(String tag, String message) {
        Log.v(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }
}
