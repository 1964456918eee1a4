/*
 * Feeds XUI.main four bad command lines and uses a handler on the root logger to check that each
 * one logs its error, if it has one, followed by the usage line, and that no component is left
 * open.
 */
package com.dorrenex.funk.xui;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.dorroto.logging.Handler;
import com.dorroto.logging.LogManager;
import com.dorroto.logging.LogRecord;
import com.dorroto.logging.Logger;

public class XUIMainTest
{
	private static final String USAGE =
		"Usage: XUI [-jar jarfile] [-main resourcepath] [-xmlfile xmlfile]";

	/** Each bad command line logs its error and then the usage, and opens nothing. */
	@Test
	public void argumentErrorsPrintUsage() throws Exception
	{
		final List messages = new ArrayList();
		Handler handler = new Handler()
		{
			public void publish(LogRecord record)
			{
				messages.add(record.getMessage());
			}

			public void flush()
			{
			}

			public void close()
			{
			}
		};
		Logger root = LogManager.getLogManager().getLogger("");
		root.addHandler(handler);
		try {
			// The first line gives -xmlfile no value and logs only the usage; -jar without -main
			// or -xmlfile misses a required choice; a missing file fails while loading.
			String[][] commandLines = {
				{ "-xmlfile" },
				{ "-foo", "bar" },
				{ "-jar", "file:/nowhere.jar" },
				{ "-xmlfile", "/nonexistent/app.xml" },
			};
			String[] errors = {
				null,
				"Unexpected argument: '-foo'",
				"Must specify one of: 'main' or 'xmlfile'",
				"Unexpected exception",
			};
			for (int i = 0; i < commandLines.length; i++) {
				// Cleared for each command line so that every comparison sees only that line's
				// messages.
				messages.clear();
				XUI.main(commandLines[i]);
				List expected = new ArrayList();
				if (errors[i] != null) {
					expected.add(errors[i]);
				}
				expected.add(USAGE);
				assertEquals(expected, messages);
			}
		} finally {
			root.removeHandler(handler);
		}
		assertEquals(null, XUITestSupport.find(java.awt.Component.class));
	}
}
