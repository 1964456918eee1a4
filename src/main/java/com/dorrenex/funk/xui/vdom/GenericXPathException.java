/*
 * Unchecked exception that carries function failures out of generic XPath evaluation.
 */
package com.dorrenex.funk.xui.vdom;

class GenericXPathException extends RuntimeException {
    GenericXPathException(String message) {
        super(message);
    }
}
