/*
 * Exception for this package, adding only ChainedException's empty, message, and
 * message-with-cause constructors.
 */
package com.dorrenex.jrad;

import com.dorroto.ChainedException;

public class JradException extends ChainedException {
	
	public JradException() {
		super();
	}
	
	public JradException( String msg ) {
		super( msg );
	}
	
	public JradException( String msg, Throwable thrown ) {
		super( msg, thrown );
	}
}
