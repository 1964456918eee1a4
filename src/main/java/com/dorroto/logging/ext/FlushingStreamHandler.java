/*
 * Wraps the base stream handler so that each published record is flushed to the output stream
 * straight after it is written, instead of waiting in a buffer. The public constructor passes this
 * class's own configuration property names and defaults for level, filter, formatter and encoding.
 * The protected constructor lets subclasses hand their own names to the base handler.
 */
package com.dorroto.logging.ext;

import com.dorroto.logging.Formatter;
import com.dorroto.logging.Level;
import com.dorroto.logging.LogRecord;
import com.dorroto.logging.StreamHandler;

import java.io.OutputStream;

public class FlushingStreamHandler extends StreamHandler {
	private static final String LEVEL_PROPERTY = "com.dorroto.logging.ext.FlushingStreamHandler.level";
	private static final String DEFAULT_LEVEL = Level.INFO.toString();
	private static final String FILTER_PROPERTY = "com.dorroto.logging.ext.FlushingStreamHandler.filter";
	private static final String FORMATTER_PROPERTY = "com.dorroto.logging.ext.FlushingStreamHandler.formatter";
	private static final String DEFAULT_FORMATTER = "com.dorroto.logging.SimpleFormatter";
	private static final String ENCODING_PROPERTY = "com.dorroto.logging.ext.FlushingStreamHandler.encoding";

	public FlushingStreamHandler(OutputStream anOut, Formatter optionalFormatter) {
		this(anOut, optionalFormatter, LEVEL_PROPERTY, DEFAULT_LEVEL, FILTER_PROPERTY, FORMATTER_PROPERTY, DEFAULT_FORMATTER, ENCODING_PROPERTY);
	}

	protected FlushingStreamHandler(OutputStream anOut, Formatter optionalFormatter,
			String levelPropertyName, String levelPropertyDefault,
			String filterPropertyName, String formatterPropertyName,
			String formatterPropertyDefault, String encodingPropertyName) {
		super(anOut, optionalFormatter, levelPropertyName, levelPropertyDefault, filterPropertyName, formatterPropertyName,
			formatterPropertyDefault, encodingPropertyName);
	}

	public void publish(LogRecord record) {
		super.publish(record);
		// Flushing after the base publish makes each record reach the stream at once, at the cost
		// of one flush per record.
		flush();
	}
}
