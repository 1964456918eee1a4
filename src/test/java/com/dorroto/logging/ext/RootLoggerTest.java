package com.dorroto.logging.ext;

import static org.junit.Assert.assertEquals;

import com.dorroto.logging.Handler;
import com.dorroto.logging.Level;
import com.dorroto.logging.LogRecord;

import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

public class RootLoggerTest {
	/** The handler that config/logging.properties names. */
	public static class Published extends Handler {
		public void publish(LogRecord record) {
			System.setProperty("RootLoggerTest.published", record.getMessage());
		}

		public void flush() {
		}

		public void close() {
		}
	}

	@Test
	public void resourceManagerConfiguresTheRootHandler() throws Exception {
		// A class loader of its own gives this test its own LogManager and RootLogger, whatever
		// other tests did before. config/ comes first, so its logging.properties is the one found.
		ClassLoader loader = new URLClassLoader(new URL[] {
			getClass().getResource("config/"),
			getClass().getProtectionDomain().getCodeSource().getLocation(),
			RootLogger.class.getProtectionDomain().getCodeSource().getLocation() }, null);
		String old = System.setProperty("com.dorroto.logging.manager", ResourceLogManager.class.getName());
		Object root;
		try {
			root = loader.loadClass(RootLogger.class.getName()).getMethod("getRootLogger").invoke(null);
		} finally {
			if (old == null)
				System.clearProperty("com.dorroto.logging.manager");
			else
				System.setProperty("com.dorroto.logging.manager", old);
		}
		Class level = loader.loadClass(Level.class.getName());
		root.getClass().getMethod("log", level, String.class).invoke(root, level.getField("INFO").get(null), "to the root");
		assertEquals("to the root", System.getProperty("RootLoggerTest.published"));
	}
}
