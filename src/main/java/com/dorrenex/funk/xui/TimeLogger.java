/*
 * Writes elapsed-time lines to a logging handler. Each logTime call prints a label padded to a
 * fixed width, then the time since the class was loaded and the time since the previous call, both
 * as hh:mm:ss.fff. The clocks and number formats are static and shared by all callers.
 */
package com.dorrenex.funk.xui;

import com.dorroto.logging.Handler;
import com.dorroto.logging.Level;
import com.dorrenex.funk.NodeLogRecord;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

final class TimeLogger {

    static long startTime = System.currentTimeMillis();
    /**
     * Advanced by every logTime call, so the first interval is measured from class loading.
     */
    static long lastTime = startTime;

    static NumberFormat longFormat = NumberFormat.getNumberInstance();
    static NumberFormat doubleFormat = NumberFormat.getNumberInstance();

    static {
        longFormat.setMinimumIntegerDigits(2);
        doubleFormat.setMinimumIntegerDigits(2);
        doubleFormat.setMinimumFractionDigits(3);
        doubleFormat.setMaximumFractionDigits(3);
    }

    /**
     * Splits milliseconds into hours, minutes and fractional seconds. For example, 3723456 becomes
     * 1 hour, 2 minutes and 3.456 seconds, printed as 01:02:03.456 in the number style of the
     * default locale.
     */
    private static String createTimeString (long milliSecs) {
        long val = milliSecs;
        long hours = val / (60 * 60 * 1000);
        val = val - hours * (60 * 60 * 1000);
        long mins = val / (60 * 1000);
        val = val - mins * (60 * 1000);
        double secs = ((double) val) / 1000.0;
        // formatted as hh:mm:ss.fff
        return longFormat.format(hours) + ":" +
          longFormat.format(mins) + ":" + doubleFormat.format(secs);
    }

    static final String blanks =
        "                                                                         ";

    private static String padStringLeft (String s, int n) {
        StringBuffer buf = new StringBuffer(blanks);
        buf.setLength(n - s.length());
        buf.append(s);
        return buf.toString();
    }

    /**
     * Returns exactly n - 1 characters: shorter text is padded with blanks and longer text is cut
     * off.
     */
    private static String padStringRight (String s, int n) {
        return (new StringBuffer(s).append(blanks)).substring(0, n - 1);
    }

    private static Map conciseLogAttribute = new HashMap();
    static {
        conciseLogAttribute.put("com.dorroto.logging.concise", "true");
    }

    static void logTime (String base, Handler handler) {
        base = padStringRight(base, 50);
        long now = System.currentTimeMillis();
        long elapsedTime = now - startTime;
        // The difference from the previous call's time, which is then replaced.
        long interval = now - lastTime;
        lastTime = now;
        // time since startTime (hh:mm:ss.fff); time since last interval (hh...);
        StringBuffer timeString = new StringBuffer();
        timeString.append(base);
        timeString.append(createTimeString(elapsedTime));
        timeString.append("; ");
        timeString.append(createTimeString(interval));
        NodeLogRecord logRecord = new NodeLogRecord(Level.INFO, timeString.toString());
        // The shared attribute map marks the record for concise output. It is the only record of
        // its kind, so it is the last one, which ConsoleFormatter prints.
        logRecord.setAttributes(conciseLogAttribute);
        logRecord.setLast(true);
        handler.publish(logRecord);
    }
}
