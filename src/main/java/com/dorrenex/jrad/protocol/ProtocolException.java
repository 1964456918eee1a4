package com.dorrenex.jrad.protocol;

import com.dorroto.ChainedException;

/**
 * Raised when a protocol cannot parse a name or does not support an operation.
 */
public class ProtocolException extends ChainedException {
	
	public ProtocolException( String msg ) {
		super( msg );
	}
}
