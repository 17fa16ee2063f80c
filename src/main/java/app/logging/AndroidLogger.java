/*
 * Adapts EventBus's Logger interface to android.util.Log, turning java.util.logging levels into
 * Android priorities under one fixed tag. A static initializer records once whether
 * android.util.Log can be loaded, exposed through isAndroidAvailable; the log methods call Log
 * without checking it. Messages at Level.OFF are dropped.
 */
package app.logging;

import android.util.Log;

import java.util.logging.Level;

import org.greenrobot.eventbus.Logger;

public class AndroidLogger implements Logger {

    private static final boolean androidAvailable;
    static {
        boolean available = false;
        try {
            Class.forName("android.util.Log");
            available = true;
        } catch (ClassNotFoundException ignore) {
        }
        androidAvailable = available;
    }

    private final String tag;

    public AndroidLogger(String tag) {
        this.tag = tag;
    }

    @Override
    public void log(Level level, String msg) {
        if (level != Level.OFF) {
            Log.println(toAndroidPriority(level), tag, msg);
        }
    }

    @Override
    public void log(Level level, String msg, Throwable throwable) {
        if (level != Level.OFF) {
            // The stack trace goes after the message on a new line, in the same single log entry.
            Log.println(toAndroidPriority(level), tag, msg + '\n' + Log.getStackTraceString(throwable));
        }
    }

    public static boolean isAndroidAvailable() {
        return androidAvailable;
    }

    /**
     * By the standard level values, FINEST (300) gives VERBOSE, CONFIG (700) DEBUG, INFO (800)
     * INFO, WARNING (900) WARN, and SEVERE (1000) ERROR.
     */
    private int toAndroidPriority(Level julLevel) {
        int julPriority = julLevel.intValue();

        if (julPriority < 800) {
            if (julPriority < 500) {
                return Log.VERBOSE;
            }
            return Log.DEBUG;
        }

        if (julPriority < 900) {
            return Log.INFO;
        } else if (julPriority < 1000) {
            return Log.WARN;
        }

        return Log.ERROR;
    }

}
