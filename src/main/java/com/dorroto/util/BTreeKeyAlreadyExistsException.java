/*
 * BTreeException subtype with only a message, catchable apart from its parent.
 */
package com.dorroto.util;

public class BTreeKeyAlreadyExistsException extends BTreeException {
	public BTreeKeyAlreadyExistsException(String message) {
		super(message);
	}
}
