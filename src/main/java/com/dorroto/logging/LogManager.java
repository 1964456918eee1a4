package com.dorroto.logging;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Holds the loggers by name and the logging configuration, a set of properties. There is one
 * manager per process: the class named by the system property com.dorroto.logging.manager
 * (default this class), which reads its configuration when it is created.
 */
public class LogManager {
	private static LogManager manager;

	private Properties properties = new Properties();
	private Hashtable loggers = new Hashtable();

	protected LogManager() {
	}

	public static synchronized LogManager getLogManager() {
		if (manager == null) {
			String name = System.getProperty("com.dorroto.logging.manager");
			if (name != null) {
				try {
					manager = (LogManager)Class.forName(name).newInstance();
				} catch (Exception ex) {
					System.err.println("Warning: log manager class specified ('" + name + "') not created; using the default");
				}
			}
			if (manager == null)
				manager = new LogManager();
			manager.readConfiguration();
		}
		return manager;
	}

	/**
	 * Reads the configuration from the properties file named by the system property
	 * com.dorroto.logging.config.file; without it the configuration is empty. A file that can't be
	 * read is reported on stderr and leaves the configuration as it was.
	 */
	public void readConfiguration() {
		String file = System.getProperty("com.dorroto.logging.config.file");
		if (file == null) {
			properties = new Properties();
			return;
		}
		try {
			InputStream in = new FileInputStream(file);
			try {
				readConfiguration(in);
			} finally {
				in.close();
			}
		} catch (IOException ex) {
			System.err.println("Warning: logging configuration '" + file + "' not read: " + ex);
		}
	}

	/**
	 * Replaces the configuration with the properties read from the stream.
	 */
	public void readConfiguration(InputStream in) throws IOException {
		Properties read = new Properties();
		read.load(in);
		properties = read;
	}

	/**
	 * The configured value, without surrounding blanks, or null.
	 */
	public String getProperty(String name) {
		String value = properties.getProperty(name);
		return value != null ? value.trim() : null;
	}

	/**
	 * The logger of that name, created with its parents on first use; "" is the root logger.
	 */
	public synchronized Logger getLogger(String name) {
		Logger logger = (Logger)loggers.get(name);
		if (logger == null) {
			logger = new Logger(name.length() == 0 ? null : getLogger(name.substring(0, Math.max(name.lastIndexOf('.'), 0))));
			loggers.put(name, logger);
		}
		return logger;
	}
}
