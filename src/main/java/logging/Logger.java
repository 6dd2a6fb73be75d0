package logging;

import android.util.Log;

import java.util.Locale;

/** Logs under the "PlayCore" tag, each message prefixed by tag. */
public final class Logger {
    public final String tag;

    public Logger(String tag) {
        this.tag = tag;
    }

    /** The message formatted with args (Locale.US), prefixed by tag. */
    public static String format(String tag, String message, Object[] args) {
        return tag + " : " + String.format(Locale.US, message, args);
    }

    public void info(String message, Object... args) {
        if (Log.isLoggable("PlayCore", Log.INFO)) {
            Log.i("PlayCore", format(this.tag, message, args));
        }
    }
}
