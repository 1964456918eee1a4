package com.dorrenex.funk.xui.beandom;

import com.dorroto.logging.Level;
import com.dorrenex.funk.xui.vdom.VDocument;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An abstract class for accessing/updating DOM Attribute and Element Node
 * values as bean properties.
 *
 * @see DOMElementPropertyDescriptor
 * @see DOMAttributePropertyDescriptor
 */
public abstract class DOMPropertyDescriptor {
	/**
	 * Log info key used when the property has no type
	 */
	private static final String NO_PROPERTY_TYPE_LOG_INFO = "NO_PROPERTY_TYPE_LOG_INFO";
	private DOMBridge bridge;
	private Node node;
	private Class propertyType;
	private boolean enabled;

	//------------------------------------------------------------------------------------------------
	public DOMPropertyDescriptor(DOMBridge bridge,Node node) {
		// Both are required, because the conversion helpers, getObject and the error logging use
		// them without further null checks.
		Beandom.assertThat(bridge != null);
		Beandom.assertThat(node != null);
		this.bridge = bridge;
		this.node = node;
		// Descriptors start enabled, so the first copyToDOM call writes through to the node.
		this.enabled = true;
	}

	//------------------------------------------------------------------------------------------------
	public boolean isEnabled() {
		return enabled;
	}

	//------------------------------------------------------------------------------------------------
	public void setEnabled(boolean isEnabled) {
		this.enabled = isEnabled;
	}

	//------------------------------------------------------------------------------------------------
	/**
	 * Returns the type of java.lang.Class for the property.
	 */
	public Class getPropertyType() {
		return propertyType;
	}

	//------------------------------------------------------------------------------------------------
	/**
	 * Sets the type of java.lang.Class for the property.
	 */
	public void setPropertyType(Class propertyType) {
		this.propertyType = propertyType;
	}

	//------------------------------------------------------------------------------------------------
	/**
	 * Convenience method for returning the underlying object being synchronized with DOM node values.
	 */
	public Object getObject() {
		return getBridge().getObject();
	}

	//------------------------------------------------------------------------------------------------
	public DOMBridge getBridge() {
		return bridge;
	}

	//------------------------------------------------------------------------------------------------
	/**
	 * Returns XML Node for which this is a Property Descriptor.
	 */
	public Node getNode() {
		return node;
	}

	//------------------------------------------------------------------------------------------------
	/**
	 * Name of the property.
	 */
	public abstract String getName();

	//------------------------------------------------------------------------------------------------
	/**
	 * Converts an object's value to String based on its type.
	 */
	public String convertObjectToString(Class type,Object object) {
		return getBridge().convertObjectToString(type,object);
	}

	//------------------------------------------------------------------------------------------------
	/**
	 * Converts a String value to an object of its type.
	 */
	public Object convertStringToObject(Class type,String value) throws BeandomConversionException {
		return getBridge().convertStringToObject(type,value);
	}

	//------------------------------------------------------------------------------------------------
	/**
	 * Converts an object's value to an XML Element based on its type.
	 */
	public Element convertObjectToElement(Class type,Object object) {
		return getBridge().convertObjectToElement(type,object);
	}

	//------------------------------------------------------------------------------------------------
	/**
	 * Converts an XML Element value to an object of its type.
	 */
	public Object convertElementToObject(Class type,Element value) throws BeandomConversionException {
		return getBridge().convertElementToObject(type,value);
	}

	//------------------------------------------------------------------------------------------------
	/**
	 * Returns the DOM node value in the appropriate property type.
	 */
	public Object getDOMProperty() throws Exception {
		Class propClass = getPropertyType();
		// propertyType stays null until setPropertyType is called, so the typed overload is only
		// reached once a type is known.
		if (propClass != null) {
			return getDOMProperty(propClass);
		}
		String msg = "Object has no property: '" + getName() + "'";
		RuntimeException ex = new RuntimeException(msg);
		// The bridge's document must be a VDocument, or this cast throws ClassCastException before
		// the missing-type error is logged.
		VDocument doc = ((VDocument) getBridge().getXUI().getDocument());
		doc.logn(Level.SEVERE,msg,ex, getNode(), NO_PROPERTY_TYPE_LOG_INFO);
		// The same exception object is logged against the node and then thrown.
		throw ex;
	}

	//------------------------------------------------------------------------------------------------
	/**
	 * Updates the DOM node value with the property value, guarding against recursion.
	 */
	public void copyToDOM(Object object) {
		// The flag blocks re-entry. If copyToDOMImpl leads to another copyToDOM on this
		// descriptor, the nested call does nothing. After an outside setEnabled(false), copies to
		// the DOM are skipped entirely.
		if (isEnabled()) {
			// disable, set, then enable
			setEnabled(false);
			try {
				copyToDOMImpl(object);
			}
			finally {
				// Re-enabling in finally keeps the descriptor usable after copyToDOMImpl throws.
				// Otherwise it would stay disabled and ignore every later update.
				setEnabled(true);
			}
		}
	}

	//------------------------------------------------------------------------------------------------
	/**
	 * Updates the root object property with the DOM node value.
	 */
	public final void copyDOMToObject() {
		// Any exception from reading or setting is swallowed here, including the missing-type
		// error. The object then keeps its previous value and nothing reaches the caller.
		try {
			Object value = getDOMProperty();
			setObjectProperty(value);
		}
		catch (Exception e) {
			// ignore
		}
	}

	//------------------------------------------------------------------------------------------------
	/**
	 * Returns the root object property value that is being synchronized with the DOM node.
	 */
	public abstract Object getObjectProperty() throws Exception;

	//------------------------------------------------------------------------------------------------
	/**
	 * Sets the root object's property value.
	 */
	public abstract void setObjectProperty(Object value);

	//------------------------------------------------------------------------------------------------
	/**
	 * Returns the value from the DOM node as a Java object of the specified type.
	 */
	public abstract Object getDOMProperty(Class propClass);

	//------------------------------------------------------------------------------------------------
	/**
	 * Sets the value for the DOM node from the proper Java object.
	 */
	protected abstract void copyToDOMImpl(Object value);

}
