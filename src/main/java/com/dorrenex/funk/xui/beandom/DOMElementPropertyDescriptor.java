package com.dorrenex.funk.xui.beandom;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class DOMElementPropertyDescriptor
	extends DOMPropertyDescriptor
{
	public static String getName(Element element)
	{
		// Under the DOM standard, the local name is null for elements created without namespace
		// support.
		return element.getLocalName();
	}

	public DOMElementPropertyDescriptor(DOMBridge bridge, Element element)
	{
		super(bridge, element);
	}

	public Element getElement()
	{
		return (Element) getNode();
	}

	public String getName()
	{
		return getName(getElement());
	}

	public Object getDOMProperty(Class propertyType)
		throws BeandomConversionException
	{
		Node child;

		// Skip to the first element child.
		for (child = getElement().getFirstChild();
			 child != null && child.getNodeType() != Node.ELEMENT_NODE;
			 child = child.getNextSibling())
		{
		}

		// A property element with no element child, whether empty or text only, cannot be
		// converted.
		if (child == null)
		{
			String msg = "Could not convert DOM element property to UI";
			throw new BeandomConversionException(msg, getElement());
		}

		Element value = (Element) child;
		// Element values can either be bridged values or plain DOM nodes
		// that are converted.
		if (Bridge.isElementBridgeable(value))
		{
			Object obj;
			
			try
			{
				// This creates the value's bridge on first access. It is not null, because the
				// value is bridgeable.
				Bridge childBridge =
					Bridge.getOrCreateBridge(value, getBridge().getXUI());
				obj = childBridge.getObject();
			}
			catch(Exception ex)
			{
				String msg = "Could not convert DOM element property to UI";
				throw new BeandomConversionException(msg, getElement());
			}
			
			// The bridged object must be an instance of the property type.
			if (!propertyType.isInstance(obj))
			{
				String msg = "Could not convert DOM element property to UI";
				throw new BeandomConversionException(msg, getElement());
			}
			
			return obj;
		}
		else
		{
			return convertElementToObject(propertyType, value);
		}
	}

	protected void copyToDOMImpl(Object property)
	{
		getBridge();
		Class type = getPropertyType();
		Element newValue = convertObjectToElement(type, property);
		Element propertyElement = getElement();
		Node firstChild = propertyElement.getFirstChild();
		
		// Only a value that is already bridged, or one that is not bridgeable at all, is accepted.
		if (Bridge.hasBridge(newValue))
		{
		}
		else if (!Bridge.isElementBridgeable(newValue))
		{
		}
		else
		{
			// newValue is bridgable but doesn't have a bridge associated with
			// it. This is a problem because creation of bridge may not be
			// desired if it's merely storing state from the object...
			// This could occur if convertOjbectToElement clones a bridged
			// element...
			
			String msg = "Creating a new bridge for a bridgeable node";
			throw Beandom.todoErrors(msg);
		}

		// Under the bridge's properties element, this insertion fires DOMNodeInserted. The bridge
		// then rebuilds this property's descriptor and copies the value back to the object.
		if (firstChild == null)
		{
			propertyElement.appendChild(newValue);
		}
		else
		{
			propertyElement.replaceChild(newValue, firstChild); 
		}
	}
}
