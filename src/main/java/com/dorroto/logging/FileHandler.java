package com.dorroto.logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Writes records to the file named by the property com.dorroto.logging.FileHandler.pattern
 * (default dorroto.log in the user's home directory). While the handler is open, a lock file
 * "&lt;file&gt;.lck" marks the file as taken; a file already taken makes the handler use
 * "&lt;file&gt;.1", "&lt;file&gt;.2" and so on. Level (default FINE), formatter (default
 * SimpleFormatter) and encoding come from the properties com.dorroto.logging.FileHandler.level,
 * .formatter and .encoding.
 */
public class FileHandler extends StreamHandler {
	private static final String PREFIX = "com.dorroto.logging.FileHandler.";

	/** The lock files of the handlers still open. */
	private static Vector locks = new Vector();

	private File lock;

	public FileHandler() throws IOException {
		this(lock(LogManager.getLogManager().getProperty(PREFIX + "pattern")));
	}

	private FileHandler(File lock) throws IOException {
		super(open(lock), null,
			PREFIX + "level", Level.FINE.toString(), PREFIX + "filter",
			PREFIX + "formatter", "com.dorroto.logging.SimpleFormatter", PREFIX + "encoding");
		this.lock = lock;
	}

	/**
	 * Opens the file that lock marks as taken; the lock file is tracked from here on and
	 * removed again if the file cannot be opened.
	 */
	private static FileOutputStream open(File lock) throws IOException {
		locks.addElement(lock);
		try {
			return new FileOutputStream(lock.getPath().substring(0, lock.getPath().length() - ".lck".length()));
		} catch (IOException e) {
			lock.delete();
			locks.removeElement(lock);
			throw e;
		}
	}

	/**
	 * Creates the lock file of the first of name, name.1, name.2, ... that has none yet.
	 */
	private static File lock(String name) throws IOException {
		if (name == null)
			name = System.getProperty("user.home") + File.separator + "dorroto.log";
		for (int i = 0; ; i++) {
			File lock = new File((i == 0 ? name : name + "." + i) + ".lck");
			if (lock.createNewFile())
				return lock;
		}
	}

	/**
	 * Each record goes to the file at once, so that nothing is lost when the program exits.
	 */
	public synchronized void publish(LogRecord record) {
		super.publish(record);
		flush();
	}

	public synchronized void close() {
		super.close();
		lock.delete();
		locks.removeElement(lock);
	}

	/**
	 * Removes the lock files of all handlers still open, for a program about to exit.
	 */
	public static void deleteOnExit() {
		Object[] each = locks.toArray();
		for (int i = 0; i < each.length; i++)
			((File)each[i]).delete();
	}
}
