/*
 * Logs an info message with the given epoch-millisecond time appended as hours, minutes, seconds
 * and milliseconds, e.g. "start:09:15:02.045".
 */
package com.talvevia.kia.ao2014.debug;

import com.lannetia.android.lib.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Simple debugging tools
 *
 */
public class Logger {

    private static final SimpleDateFormat TIME = new SimpleDateFormat("HH:mm:ss.SSS");
    private static Date date = new Date();

    public static void logTime(String tag, String message, long time) {
        // One shared Date and formatter serve every call; the Date is overwritten here before each
        // format.
        date.setTime(time);
        Log.i(tag, message + ":" + TIME.format(date));
    }
}
