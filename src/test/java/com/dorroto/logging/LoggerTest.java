/*
 * Checks that a record logged on logger a.b climbs the parent chain to a handler on the root
 * logger, and that the handler's WARNING level drops INFO while passing WARNING and SEVERE.
 */
package com.dorroto.logging;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class LoggerTest {
	@Test
	public void recordReachesRootHandlerThroughParentsAtItsLevel() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Property names that no configuration sets: the handler takes the WARNING and
		// SimpleFormatter defaults.
		StreamHandler handler = new StreamHandler(out, null, "LoggerTest.level", "WARNING",
			"LoggerTest.filter", "LoggerTest.formatter", "com.dorroto.logging.SimpleFormatter", "LoggerTest.encoding");
		Logger root = LogManager.getLogManager().getLogger("");
		root.addHandler(handler);
		try {
			Logger logger = Logger.getLogger("a.b");
			logger.log(Level.INFO, "below");
			logger.log(Level.WARNING, "at");
			logger.log(Level.SEVERE, "above");
		} finally {
			// Removing the handler in finally leaves the shared root logger as it was for other
			// tests.
			root.removeHandler(handler);
		}
		// Flushing pushes the buffered output into the byte stream before it is read.
		handler.flush();
		String nl = System.lineSeparator();
		assertEquals("WARNING: at" + nl + "SEVERE: above" + nl, out.toString());
	}
}
