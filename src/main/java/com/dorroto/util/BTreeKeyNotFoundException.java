/*
 * BTreeException subtype with only a message, catchable apart from its parent.
 */
package com.dorroto.util;

public class BTreeKeyNotFoundException extends BTreeException {
	public BTreeKeyNotFoundException(String message) {
		super(message);
	}
}
