/*
 * Loads logging configuration from a classpath resource named logging.properties, found through
 * this class's class loader. It falls back to the base manager's own configuration when the
 * resource is missing or reading it throws.
 */
package com.dorroto.logging.ext;

import com.dorroto.logging.LogManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the logging configuration from the "logging.properties" resource,
 * falling back to the default configuration.
 */

public class ResourceLogManager extends LogManager {
    
    public synchronized void readConfiguration() {
        
    	InputStream is =
        	getClass().getClassLoader().getResourceAsStream("logging.properties");
        
        // Set only when the stream was read without an IOException.
        boolean read = false;
    	if(is != null) {
    		try {
    			readConfiguration(is);
        		read = true;
    		} catch (IOException ioe) {
    		} finally {
    			try {
    				is.close();
    			} catch (IOException ioe) {
    			}
    		}
        }
        
        if(!read)
        	super.readConfiguration();
        
    }
}
