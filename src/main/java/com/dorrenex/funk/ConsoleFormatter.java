/*
 * Formats log records into a console block framed by 78-character '#' rules. For a record whose
 * exception, or any exception in its cause chain, has records collected in LogRecordMap, the block
 * lists every one of them newest first, split by '-' rules; otherwise it holds just the given
 * record. NodeLogRecords not marked last yield an empty string, and those carrying the concise
 * attribute yield only their message. formatOne writes each record's level, message, attributes,
 * node and throwable, asking the optional adapter for the node's label and underlying node.
 */
package com.dorrenex.funk;

import com.dorroto.logging.Formatter;
import com.dorroto.logging.Level;
import com.dorroto.logging.LogRecord;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * Format log messages nicely for the console.
 */
public class ConsoleFormatter extends Formatter {
    /**
     * Built once in the static block below: 78 '#' characters frame the whole block, and 78 '-'
     * characters separate records inside it.
     */
    private static String sep1;
    private static String sep2;

    static {
        StringBuffer buf1 = new StringBuffer();
        StringBuffer buf2 = new StringBuffer();
        for (int i = 0; i < 78; i++) {
            buf1.append('#');
            buf2.append('-');
        }
        sep1 = buf1.toString();
        sep2 = buf2.toString();
    }

    private boolean isTracing;

    public ConsoleFormatter(boolean isTracing) {
        this.isTracing = isTracing;
    }

    private void appendln(StringBuffer msg, String s) {
        msg.append(s);
        msg.append('\n');
    }

    /**
     * Prettify log messages.
     */
    public String format(LogRecord record) {
        // Only NodeLogRecords can be suppressed or shortened; any other record always gets the
        // full block.
        if (record instanceof NodeLogRecord) {
            NodeLogRecord nlr = (NodeLogRecord)record;
            if (nlr.isLast() == false) {

                /*
                 * Because there are multiple LogRecords attached to this exception, we cannot rely on the record's
                 * getThrown() method. Instead let caller know. Don't return null because we still want to see the
                 * stack.
                 */
                return "";
            }

            Map attributes = nlr.getAttributes();
            if (attributes != null) {
                // Only the presence of this key matters; its value is ignored.
                if (attributes.containsKey("com.dorroto.logging.concise")) {
                    return nlr.getMessage() + "\n";
                }
            }
        }

        StringBuffer buf = new StringBuffer();
        appendln(buf, sep1);

        // getList walks the cause chain and returns the first list it finds. It returns null when
        // no list exists or its soft reference has been cleared, and then the block holds only
        // this record.
        List list = LogRecordMap.getList(record.getThrown());
        if (list == null) {
            list = new ArrayList();
            list.add(record);
        }

        int last = list.size();
        // Lists grow in the order records were added, so iterating backwards prints the newest
        // first: for records A, B, C the block reads C, rule, B, rule, A.
        for (int i = last - 1; i >= 0; i--) {
            if (i != last - 1) {
                appendln(buf, sep2);
            }
            LogRecord each = (LogRecord)list.get(i);
            formatOne(each, buf);
        }

        appendln(buf, sep1);
        appendln(buf, "");
        return buf.toString();
    }

    /**
     * Extract detail from log record and append to buffer.
     */
    private void formatOne(LogRecord record, StringBuffer buf) {
        appendln(buf, "LEVEL = " + record.getLevel().getName());
        appendln(buf, "MESSAGE = '" + record.getMessage() + "'");

        NodeLogRecord nlr;
        if (record instanceof NodeLogRecord) {
            nlr = (NodeLogRecord)record;
        } else {
            nlr = null;
        }

        // Each attribute prints as its upper-cased key with the value quoted, so key line with
        // value 12 gives LINE = '12'; entry order follows the map's iterator.
        if (nlr != null) {
            Map attributes = nlr.getAttributes();
            if (attributes != null) {
                for (Iterator iter = attributes.entrySet().iterator(); iter.hasNext();) {
                    Map.Entry entry = (Map.Entry)iter.next();
                    String key = entry.getKey().toString();
                    String value = entry.getValue().toString();
                    appendln(buf, key.toUpperCase() + " = '" + value + "'");
                }
            }

            Node node = nlr.getNode();
            if (node != null) {
                String label = "";
                Node node2 = node;
                // Without an adapter the node prints as given, with no label. With one, the
                // upper-cased label plus a space is prefixed only when printLabel agrees, and the
                // node printed is whatever getNode maps it to.
                if (adapter != null) {
                    if (adapter.printLabel(node2)) {
                        label = adapter.getLabel(node2);
                        label = label.toUpperCase() + " ";
                    }
                    node2 = adapter.getNode(node2);
                }
                appendln(buf, label + "NODE = " + node2);
            }
        }

        /*
         * Exception, error or throwable?
         */
        Throwable thrown = record.getThrown();
        if (thrown != null) {
            if (record.getThrown() instanceof Exception) {
                appendln(buf, "EXCEPTION = ");
            } else if (record.getThrown() instanceof Error) {
                appendln(buf, "ERROR = ");
            } else {
                appendln(buf, "THROWABLE = ");
            }

            // Levels whose intValue exceeds WARNING's get the full stack trace, captured through a
            // StringWriter; WARNING and lower get only the throwable's toString on one line.
            if (record.getLevel().intValue() > Level.WARNING.intValue()) {
                try {
                    StringWriter stringWriter = new StringWriter();
                    PrintWriter printWriter = new PrintWriter(stringWriter);
                    thrown.printStackTrace(printWriter);
                    printWriter.close();
                    buf.append(stringWriter.toString());
                } catch (Exception ex) {
                    // A failure while capturing the trace goes to standard error, and the block is
                    // returned without the trace.
                    System.err.println("Unexpected exception:");
                    ex.printStackTrace(System.err);
                }
            } else {
                appendln(buf, thrown.toString());
            }
        }
    }

    /**
     * Null unless set; when set, it labels nodes and maps them to the node that is printed.
     */
    public ErrorNodeAdapter adapter;
}
