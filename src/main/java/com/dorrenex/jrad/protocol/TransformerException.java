package com.dorrenex.jrad.protocol;

import com.dorroto.ChainedException;

/**
 * Raised when a transformer fails; the failure that caused it is set as its cause.
 */
public class TransformerException extends ChainedException {
	
	public TransformerException() {
		super();
	}
}
