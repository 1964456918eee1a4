/*
 * Adds one handler to the root logger when the class is first initialized. Its class name comes
 * from the logging property "<this class name>.rootHandler", and it is built by reflection through
 * its no-argument constructor.
 */
package com.dorroto.logging.ext;

import com.dorroto.logging.Handler;
import com.dorroto.logging.LogManager;
import com.dorroto.logging.Logger;

/**
 * Initialize the root logger.
 */

public class RootLogger {

	private static Logger rootLogger;

	/**
	 * Configure the root logger.
	 */

	static {
		
	    String h =
	    	LogManager.getLogManager().getProperty(
	    		RootLogger.class.getName() + ".rootHandler" );

	    // Without the property, rootLogger stays null, so getRootLogger returns null.
	    if(h != null) {
	    	try {
		    	rootLogger = LogManager.getLogManager().getLogger("");
		    	rootLogger.addHandler((Handler)Class.forName(h).newInstance());
	    	} catch (Exception ex) {
	    		System.err.println("Warning: handler class specified ('" + h + "') not found; skipping" );
	    	}
	    }
	}

	/**
	 * Get the root logger.
	 * @return Logger
	 */

	public static Logger getRootLogger() {
		return rootLogger;
	}
}
