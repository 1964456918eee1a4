/*
 * Tests FileHandler with a pattern that points into a temporary folder. Two handlers on the same
 * pattern get test.log and test.log.1, each with its own .lck file, and FileHandler.deleteOnExit
 * removes both lock files while the log keeps what was written.
 */
package com.dorroto.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileHandlerTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void writesItsFileAndDeleteOnExitRemovesTheLocks() throws Exception {
		String log = new File(dir.getRoot(), "test.log").getPath();
		LogManager manager = LogManager.getLogManager();
		manager.readConfiguration(new ByteArrayInputStream(
			("com.dorroto.logging.FileHandler.pattern=" + log.replace("\\", "/")).getBytes()));
		FileHandler first, second;
		try {
			first = new FileHandler();
			// The first file is locked, so the second handler takes the next name.
			second = new FileHandler();
		} finally {
			// Reloading the default configuration keeps the test pattern from reaching other
			// tests; the handlers already built keep their files.
			manager.readConfiguration();
		}
		first.publish(new LogRecord(Level.INFO, "written"));
		assertTrue(new File(log + ".lck").exists());
		assertTrue(new File(log + ".1.lck").exists());

		FileHandler.deleteOnExit();
		assertFalse(new File(log + ".lck").exists());
		assertFalse(new File(log + ".1.lck").exists());
		// The log holds exactly the one record, written as level, colon, message and a line
		// separator.
		assertEquals("INFO: written" + System.lineSeparator(), new String(Files.readAllBytes(new File(log).toPath())));
		first.close();
		second.close();
	}
}
