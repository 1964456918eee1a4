/*
 * Logging handler built on FlushingStreamHandler. The no-argument constructor writes to System.err
 * through a ConsoleFormatter and then points that formatter's adapter at the VDocument error node
 * adapter. The two-argument constructor passes this class's own property names and defaults to the
 * superclass: INFO for the level and SimpleFormatter for the formatter. The filter and encoding
 * properties have no default. The protected constructor lets a subclass supply different property
 * names and defaults.
 */
package com.dorrenex.funk.xui;

import com.dorroto.logging.Formatter;
import com.dorroto.logging.Level;
import com.dorroto.logging.ext.FlushingStreamHandler;
import com.dorrenex.funk.ConsoleFormatter;
import com.dorrenex.funk.xui.vdom.VDocument;

import java.io.OutputStream;

/**
 * A flushing stream handler that by default logs to System.err using a
 * ConsoleFormatter wired to the VDocument error node adapter.
 * <p>
 * <tt>com.dorrenex.funk.xui.XUIConsoleHandler.level=INFO</tt>
 * <tt>com.dorrenex.funk.xui.XUIConsoleHandler.filter</tt>
 * <tt>com.dorrenex.funk.xui.XUIConsoleHandler.formatter=com.dorroto.logging.SimpleFormatter</tt>
 * <tt>com.dorrenex.funk.xui.XUIConsoleHandler.encoding</tt>
 */

public class XUIConsoleHandler extends FlushingStreamHandler
{

	private static final String LEVEL_PROPERTY = 
	    "com.dorrenex.funk.xui.XUIConsoleHandler.level";
	/**
	 * Stored as the level's string form, in the same form as a level property value.
	 */
	private static final String DEFAULT_LEVEL = Level.INFO.toString();

	private static final String FILTER_PROPERTY =
	    "com.dorrenex.funk.xui.XUIConsoleHandler.filter";

	private static final String FORMATTER_PROPERTY =
	    "com.dorrenex.funk.xui.XUIConsoleHandler.formatter";
	private static final String DEFAULT_FORMATTER =
	    "com.dorroto.logging.SimpleFormatter";

	private static final String ENCODING_PROPERTY =
	    "com.dorrenex.funk.xui.XUIConsoleHandler.encoding";

	public XUIConsoleHandler()
	{		
		// This chains through the two-argument constructor, so the property names and defaults
		// apply here too.
		this(System.err, new ConsoleFormatter(true));
		// The cast relies on getFormatter returning the ConsoleFormatter passed in by the chained
		// constructor. The adapter can only be set after that constructor returns.
		ConsoleFormatter formatter = (ConsoleFormatter) getFormatter();
		formatter.adapter = VDocument.getErrorNodeAdapter();
	}

	public XUIConsoleHandler(OutputStream anOut, Formatter optionalFormatter)
	{		
		this(anOut, optionalFormatter, 
			 LEVEL_PROPERTY, DEFAULT_LEVEL,
			 FILTER_PROPERTY,
			 FORMATTER_PROPERTY, DEFAULT_FORMATTER,
			 ENCODING_PROPERTY);
	}

	/**
	 * Exposed to subclasses so they can reuse this setup under their own property names and
	 * defaults.
	 */
	protected XUIConsoleHandler(OutputStream anOut,
								Formatter optionalFormatter,
								String levelPropertyName,
								String levelPropertyDefault,
								String filterPropertyName,
								String formatterPropertyName, 
								String formatterPropertyDefault,
								String encodingPropertyName)
	{		
		super(anOut, optionalFormatter, 
			  levelPropertyName, levelPropertyDefault,
			  filterPropertyName,
			  formatterPropertyName, formatterPropertyDefault,
			  encodingPropertyName);	
	}

}
