package com.dorrenex.funk.xui.beandom;

import com.dorrenex.funk.xui.XUI;
import com.dorrenex.funk.xui.beandom.bridges.DOMToSwingBridge;
import com.dorrenex.jrad.dataman.DataLayer;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.WeakHashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class Bridge
{
	/**
	 * An element in this namespace is bridgeable, and its local name picks the bridge class in
	 * createBridge.
	 */
	public static final String BRIDGED_ELEMENT_URI =
		"http://interdimensions.com/funk/xui/classnode";
	
	// Keeps track of all elements with bridges.
	private static Map/*<Element, Bridge>*/ bridges = new WeakHashMap();
	
	// Determines if an element is capable of having a bridge with. This has
	// nothing to do with whether a bridge actually exists.
	public static boolean isElementBridgeable(Element element)
	{
		if (element.getNodeType() == Node.ELEMENT_NODE)
		{
			String namespaceURI = element.getNamespaceURI();
			// && binds tighter than ||, so a no-namespace element named Indirection is also
			// bridgeable.
			return namespaceURI != null && namespaceURI.equals(BRIDGED_ELEMENT_URI) ||
				namespaceURI == null && "Indirection".equals(element.getNodeName());
		}
		
		return false;
	}
	
	public static boolean hasBridge(Element element)
	{
		return bridges.containsKey(element);
	}
	
	public static Bridge getBridge(Element element)
	{
		// This method can only be called on elements that already have
		// a bridge!
		Beandom.assertThat(hasBridge(element));
		
		return (Bridge) bridges.get(element);
	}
	
	// Creates a bridge if possible.
	public static Bridge getOrCreateBridge(Element element, XUI xui)
	{
		// A null return means the element can never have a bridge, so callers must check for it.
		if (Bridge.hasBridge(element))
			return (Bridge) bridges.get(element);
		else if (!Bridge.isElementBridgeable(element))
			return null;
		else
			return createBridge(element, xui);
	}
	
	public static Bridge createBridge(Element element, XUI xui)
	{
		Beandom.assertThat(!hasBridge(element));
		
		Bridge bridge = null;
		// An element with the local name Foo loads the class
		// com.dorrenex.funk.xui.beandom.bridges.Foo, through XUI's class loader (the -jar one).
		String prefix = "com.dorrenex.funk.xui.beandom.bridges.";
		String classname = element.getLocalName();
		String name = prefix + classname;
		
		try
		{
			Class clazz = Class.forName(name, true, xui.getClassLoader());
			
			// Signature for all bridge constructors.
			Class[] types = new Class[] { classForName("org.w3c.dom.Element"),
				classForName("com.dorrenex.funk.xui.XUI")};
			Object[] args = new Object[] {element, xui};
			// The class needs a public (Element, XUI) constructor. Any other failure is reported,
			// and the default bridge is used instead.
			Constructor constructor = clazz.getConstructor(types);
			bridge = (Bridge) constructor.newInstance(args);
		}
		catch(ClassNotFoundException e)
		{
			// No specific bridge class; the default bridge is used below.
		}
		catch(Exception ex)
		{
			Beandom.printTodoErrors(ex);
		}
		
		// This is reached both when no class exists and when construction failed.
		if (bridge == null)
		{
			// The default bridge.
			bridge = new DOMToSwingBridge(element, xui);
		}
		
		return bridge;
	}
	
	private Element element = null;
	
	private Object object = null;
	
	private XUI xui = null;
	
	public Bridge(Element el, XUI xui)
	{
		Beandom.assertThat(el != null);
		Beandom.assertThat(xui != null);
		
		element = el;
		this.xui = xui;
		// This virtual call runs before any subclass constructor body, so subclass fields are not
		// yet initialized when it runs.
		createObject();
		bridges.put(el, this);
		
		// createObject must have called setObject with a non-null object.
		if (getObject() == null)
		{
			throw Beandom.todoErrors("Could not create object");
		}
	}
	
	public Object getObject()
	{
		return object;
	}
	
	protected void setObject(Object obj)
	{
		// Listeners are added before the object is stored, so inside addEventListeners getObject()
		// still returns the earlier value, which is null on the first call.
		addEventListeners();
		object = obj;
		
		if (obj instanceof Bridgeable)
		{
			((Bridgeable) obj).setBridge(this);
		}
	}
	
	public XUI getXUI()
	{
		return xui;
	}
	
	public Element getDOMElement()
	{
		return element;
	}
	
	public DataLayer getDataLayer()
	{
		return getXUI().getDataLayer();
	}
	
	/**
	 * Called from the Bridge constructor. Implementations are expected to call setObject.
	 */
	public abstract void createObject();
	
	// Calls function to add event listeners.
	protected abstract void addEventListeners();
	
	// Looks up a class by name, rethrowing a missing class as an error.
	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch(ClassNotFoundException e)
		{
			// An Error is not caught by catch(Exception) in createBridge, so a missing DOM or XUI
			// class stops bridge creation instead of falling back to the default bridge.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
