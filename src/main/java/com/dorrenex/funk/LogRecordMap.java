package com.dorrenex.funk;

import com.dorroto.ExceptionChaining;
import com.dorroto.logging.LogRecord;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Cache of LogRecords generated for each Exception.
 */
public class LogRecordMap {
    /**
     * Keys are exceptions held weakly. Values are SoftReferences because a record may point back
     * at its exception, and a strong value would keep the key alive; a soft one lasts until memory
     * runs short.
     */
    private static Map map = new WeakHashMap();

    /**
     * Is there a list of LogRecords generated for this list of exceptions?
     */
    public static List getList(Throwable thrown) {

        // Checks the exception, then each cause in turn; the first one with a list wins, so a
        // chain shares one list. Returns null once that list has been collected.
        for (; thrown != null; thrown = ExceptionChaining.getCause(thrown)) {
            SoftReference reference;
            synchronized (map) {
                reference = (SoftReference)map.get(thrown);
            }
            if (reference != null) {
                return (List)reference.get();
            }
        }
        return null;
    }

    /**
     * Add the LogRecord to the list of LogRecords associated with this exception. If this exception doesn't have a
     * record, then create an empty list.
     */
    public static void add(LogRecord record, Throwable thrown) {
        // Reuses a list found through a cause; only a new list is keyed by thrown itself.
        List list = getList(thrown);
        if (list == null) {
            list = new ArrayList();
            synchronized (map) {
                map.put(thrown, new SoftReference(list));
            }
        }
        list.add(record);
    }
}
