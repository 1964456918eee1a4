/*
 * Unchecked exception the cursors here throw when stepping past either end.
 */
package com.dorroto.util;

public class BTreeException extends RuntimeException {

	public BTreeException(String message) {
		super(message);
	}
}
