package com.dorroto.logging;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes the records at or above its level to an output stream, formatted by its formatter.
 */
public class StreamHandler extends Handler {
	private Writer writer;
	private Level level;
	private Formatter formatter;

	/**
	 * Reads its settings from the log manager's properties of the names given: the level (default
	 * levelPropertyDefault), the formatter class unless optionalFormatter is given (default
	 * formatterPropertyDefault) and the encoding (default the platform's). This package has no
	 * filter type, so the filter property is not read.
	 */
	protected StreamHandler(OutputStream out, Formatter optionalFormatter,
			String levelPropertyName, String levelPropertyDefault,
			String filterPropertyName, String formatterPropertyName,
			String formatterPropertyDefault, String encodingPropertyName) {
		LogManager manager = LogManager.getLogManager();
		String value = manager.getProperty(levelPropertyName);
		level = Level.parse(value != null ? value : levelPropertyDefault);

		formatter = optionalFormatter;
		String encoding = manager.getProperty(encodingPropertyName);
		try {
			if (formatter == null) {
				value = manager.getProperty(formatterPropertyName);
				formatter = (Formatter)Class.forName(value != null ? value : formatterPropertyDefault).newInstance();
			}
			writer = encoding != null ? new OutputStreamWriter(out, encoding) : new OutputStreamWriter(out);
		} catch (Exception ex) {
			throw new IllegalArgumentException("Bad formatter or encoding: " + ex);
		}
	}

	public Formatter getFormatter() {
		return formatter;
	}

	public synchronized void publish(LogRecord record) {
		if (record.getLevel().intValue() < level.intValue())
			return;
		try {
			writer.write(formatter.format(record));
		} catch (IOException ex) {
			System.err.println("Warning: could not write log record: " + ex);
		}
	}

	public synchronized void flush() {
		try {
			writer.flush();
		} catch (IOException ex) {
			System.err.println("Warning: could not flush log: " + ex);
		}
	}

	public synchronized void close() {
		try {
			writer.close();
		} catch (IOException ex) {
			System.err.println("Warning: could not close log: " + ex);
		}
	}
}
