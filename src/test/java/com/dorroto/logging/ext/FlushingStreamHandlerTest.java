/*
 * Checks that FlushingStreamHandler takes its level and formatter from LogManager properties
 * prefixed with its class name, drops records below that level, and writes each kept record to its
 * stream with no explicit flush.
 */
package com.dorroto.logging.ext;

import static org.junit.Assert.assertEquals;

import com.dorroto.logging.Formatter;
import com.dorroto.logging.Level;
import com.dorroto.logging.LogManager;
import com.dorroto.logging.LogRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class FlushingStreamHandlerTest {
	public static class Brief extends Formatter {
		public String format(LogRecord record) {
			// Gives for example "SEVERE|kept;", so the assertion sees both the level and the
			// message of each record written.
			return record.getLevel() + "|" + record.getMessage() + ";";
		}
	}

	@Test
	public void readsLevelAndFormatterFromItsPropertiesAndWritesAtOnce() throws Exception {
		String prefix = "com.dorroto.logging.ext.FlushingStreamHandler.";
		LogManager manager = LogManager.getLogManager();
		manager.readConfiguration(new ByteArrayInputStream(
			(prefix + "level=SEVERE\n" + prefix + "formatter=" + Brief.class.getName()).getBytes()));
		FlushingStreamHandler handler;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			handler = new FlushingStreamHandler(out, null);
		} finally {
			// Restores the default configuration even if construction fails; the test relies on
			// the handler having read its properties in the constructor.
			manager.readConfiguration();
		}
		// WARNING is below the configured SEVERE level, so nothing from this record may reach the
		// output.
		handler.publish(new LogRecord(Level.WARNING, "dropped"));
		handler.publish(new LogRecord(Level.SEVERE, "kept"));
		// No flush() or close() here: the handler has flushed by itself.
		assertEquals("SEVERE|kept;", out.toString());
	}
}
