/*
 * Keeps a bridged DOM element and its object in step by listening for DOM mutation events on the
 * element. The first no-namespace child elements named "children" and "properties" are cached.
 * Bridgeable elements under "children" are passed to the subclass's addDOMChild and
 * removeDOMChild. Attributes and child elements of "properties" become property descriptors,
 * stored by name, whose values are copied into the object. addEventListeners, which
 * Bridge.setObject calls, registers the listeners, fills the cache and creates the descriptor map
 * that the later constructor steps need. Subclasses supply child handling, descriptor creation and
 * value conversion.
 */
package com.dorrenex.funk.xui.beandom;

import com.dorrenex.funk.xui.XUI;
import com.dorrenex.funk.xui.vdom.VDom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MutationEvent;

public abstract class DOMBridge
	extends Bridge
	implements EventListener
{
	// Cached "children" and "properties" container elements.
	private Element children;
	/**
	 * None of these fields has an initializer. addEventListeners can fill them while the Bridge
	 * constructor is still running, and an initializer would run after super() returns and
	 * overwrite those values.
	 */
	private Element properties;
	/**
	 * Maps each property name to its DOMPropertyDescriptor; a later descriptor with the same name
	 * replaces the earlier one.
	 */
	private Map propertyDescriptorMap;
	
	// Implements bridge functionality for a DOM object.
	public DOMBridge(Element el, XUI xui)
	{
		super(el, xui);
		// These steps run after super(), so the object already exists. Descriptors are built
		// before children, so property values reach the object before any child is added.
		createObjectEventListeners();
		addDOMPropertyDescriptors();
		addDOMChildren();
	}
	
	/**
	 * The listeners are registered without capture, so they fire both for events targeted at the
	 * element and for events bubbling up from its descendants.
	 */
	protected void addEventListeners()
	{
		EventTarget target = (EventTarget) getDOMElement();
		target.addEventListener("DOMNodeInserted", this, false);
		target.addEventListener("DOMNodeRemoved", this, false);
		target.addEventListener("DOMAttrModified", this, false);
	
		cacheImportantElements();
		// Each run creates a fresh empty map, dropping any descriptors registered before.
		propertyDescriptorMap = new HashMap();
	}	

	private void cacheImportantElements()
	{
		// Returns early only when both elements are cached. Otherwise it rescans, keeps any
		// element already found and takes the first matching child for each missing one.
		if (children != null && properties != null)
			return;
		for (Node child = getDOMElement().getFirstChild();
			 child != null;
			 child = child.getNextSibling())
		{
			// Only elements with no namespace count; a namespaced element named children is
			// ignored.
			if (child.getNodeType() == Node.ELEMENT_NODE &&
				child.getNamespaceURI() == null)
			{
				if (children == null &&
					"children".equals(child.getLocalName()))
				{
					children = (Element) child;
				}
				else if (properties == null &&
					child.getLocalName().equals("properties"))
				{
					properties = (Element) child;
				}
			}
		}
	}

	// Given a target node, finds the nearest ancestor (or the node itself)
	// that is the root, the children element or the properties element.
	private Element getImportantElement(Node target)
	{
		// Walks upward from the target and stops at the first node that is the root, the cached
		// children element or the cached properties element. Example: for a text node inside
		// <properties><width>, the walk visits the text node, then width, then properties, and
		// returns properties.
		Element root = getDOMElement();
		Element children = getDOMChildrenElement();
		Element properties = getDOMPropertiesElement();
		Node parent;
		
		for (parent = target;
			 parent != root &&
			     parent != children&&
			     parent != properties;
			 parent = parent.getParentNode())
		{
			// The call to getParentNode above will throw an exception
			// if the parent isn't found.
		}
		
		return (Element) parent;
	}
	
	public Element getDOMChildrenElement()
	{
		return children;
	}

	public Element getDOMPropertiesElement()
	{
		return properties;
	}

	// No namespace and not a potential link.
	private boolean isValidPropertyNode(Node node)
	{
		return node.getNamespaceURI() == null &&
			! getXUI().isNodePotentialLink(node);
	}
	
	/**
	 * Each bridgeable element under the children element goes to removeDOMChild. Text, comments
	 * and non-bridgeable elements are skipped, and nothing happens when no children element is
	 * cached.
	 */
	public void removeDOMChildren()
	{
		Element children = getDOMChildrenElement();
		
		if (children != null)
		{
			NodeList childrenChildren = children.getChildNodes();
			int childrenLength = childrenChildren.getLength();
			
			for (int i = 0; i < childrenLength; i += 1)
			{
				Node node = childrenChildren.item(i);
				
				if (node.getNodeType() == Node.ELEMENT_NODE)
				{
					Element element = (Element) node;
					
					if (isDOMChild(element))
					{
						removeDOMChild(element);
					}
				}
			}
		}
	}
	
	public void addDOMChildren()
	{
		int index = 0;
		Element children = getDOMChildrenElement();
		
		if (children != null)
		{
			NodeList childrenChildren = children.getChildNodes();
			int childrenLength = childrenChildren.getLength();
			
			// Elements are added in document order, each one appended through
			// addDOMChild(Element).
			for (int i = 0; i < childrenLength; i += 1)
			{
				Node node = childrenChildren.item(i);
				
				if (node.getNodeType() == Node.ELEMENT_NODE)
				{
					Element element = (Element) node;
					
					if (isDOMChild(element))
					{
						addDOMChild(element);
					}
				}
			}
		}
	}
	
	/**
	 * Builds descriptors in two passes, first the attributes of the properties element and then
	 * its child elements, and copies values into the object only after every descriptor is
	 * registered. If an attribute and an element share a name, the element's descriptor replaces
	 * the attribute's in the map. Both are still copied, the element last, so the element's value
	 * is the one the object keeps.
	 */
	public void addDOMPropertyDescriptors()
	{
		Element properties = getDOMPropertiesElement();
		
		if (properties == null)
			return;
		
		List descriptors = new ArrayList();
		NamedNodeMap propertiesAttributes = properties.getAttributes();
		int attributesLength = propertiesAttributes.getLength();
		
		for (int i = 0; i < attributesLength; i += 1)
		{
			Attr attr = (Attr) propertiesAttributes.item(i);
			
			// Namespaced attributes, such as xmlns declarations, and potential links are not
			// treated as properties.
			if (isValidPropertyNode(attr))
			{
				DOMPropertyDescriptor descriptor =
					createDOMAttrPropertyDescriptor(attr);
				String propname = DOMAttrPropertyDescriptor.getName(attr);
				putDOMPropertyDescriptor(propname, descriptor);
				descriptors.add(descriptor);
			}
		}
		
		NodeList propertiesChildren = properties.getChildNodes();
		int childrenLength = propertiesChildren.getLength();
		
		for (int i = 0; i < childrenLength; i += 1)
		{
			Node node = propertiesChildren.item(i);
			
			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				Element element = (Element) node;
				
				if (isValidPropertyNode(element))
				{
					DOMPropertyDescriptor descriptor =
						createDOMElementPropertyDescriptor(element);
					String propname = DOMElementPropertyDescriptor.getName(element);
					putDOMPropertyDescriptor(propname, descriptor);
					descriptors.add(descriptor);
				}
			}
		}
		
		Iterator iter = descriptors.iterator();
		while (iter.hasNext())
		{
			DOMPropertyDescriptor descriptor =
				(DOMPropertyDescriptor) iter.next();
			descriptor.copyDOMToObject();
		}
	}
	
	/**
	 * The default rule for what counts as a child is any element that Bridge.isElementBridgeable
	 * accepts; subclasses can override it.
	 */
	public boolean isDOMChild(Element element)
	{
		return Bridge.isElementBridgeable(element);
	}
	
	public abstract void addDOMChild(int index, Element element);
	public abstract void addDOMChild(Element element);
	public abstract void removeDOMChild(Element element);
	public abstract int getDOMChildIndex(Element element);
	
	public abstract DOMPropertyDescriptor createDOMAttrPropertyDescriptor(Attr attr);
	public abstract DOMPropertyDescriptor createDOMElementPropertyDescriptor(Element element);
	
	/**
	 * The key is descriptor.getName(), not propname. For both descriptor kinds shown, that name
	 * comes from the same attribute name or element local name.
	 */
	public void putDOMPropertyDescriptor(String propname,
		DOMPropertyDescriptor descriptor)
	{
		propertyDescriptorMap.put(descriptor.getName(), descriptor);
	}
	
	public void removeDOMPropertyDescriptor(String propname)
	{
		propertyDescriptorMap.remove(propname);
	}
	
	public void clearDOMPropertyDescriptors()
	{
		propertyDescriptorMap.clear();
	}
	
	public DOMPropertyDescriptor getDOMPropertyDescriptor(String propname)
	{
		return (DOMPropertyDescriptor) propertyDescriptorMap.get(propname);
	}
	
	/**
	 * Requires a descriptor registered under propname; unlike copyObjectPropertyToDOM, this method
	 * does not check for an unknown name.
	 */
	public void setDOMProperty(String propname, Object property)
	{
		DOMPropertyDescriptor descriptor = getDOMPropertyDescriptor(propname);
		
		descriptor.copyToDOM(property);
	}
	
	/**
	 * Reads the property from the object and writes it into the DOM. An unknown name does nothing,
	 * and any exception raised while reading or writing is dropped.
	 */
	public void copyObjectPropertyToDOM(String propname)
	{
		DOMPropertyDescriptor descriptor = getDOMPropertyDescriptor(propname);
		
		if (descriptor != null)
		{
			try
			{
				Object property = descriptor.getObjectProperty();
				
				descriptor.copyToDOM(property);
			}
			catch(Exception ex)
			{
			}
		}
	}
	
	/**
	 * Like setDOMProperty, this requires a registered descriptor.
	 */
	public void copyDOMPropertyToObject(String propname)
	{
		DOMPropertyDescriptor descriptor = getDOMPropertyDescriptor(propname);
		
		descriptor.copyDOMToObject();
	}
	
	public abstract void createObjectEventListeners();
	
	public abstract String convertObjectToString(Class propertyType, Object property);
	public abstract Object convertStringToObject(Class propertyType, String value)
		throws BeandomConversionException;
	public abstract Element convertObjectToElement(Class propertyType, Object property);
	public abstract Object convertElementToObject(Class propertyType, Element element)
		throws BeandomConversionException;
	
	/**
	 * Re-caches first, so a newly inserted children or properties element is recognised before the
	 * target is classified. Four cases follow: a direct element child of children; a node anywhere
	 * under properties; the children element itself being inserted; and the properties element
	 * itself being inserted. The last two add everything beneath the inserted element.
	 */
	public void handleNodeInserted(Node target)
	{
		cacheImportantElements();
		
		Element important = getImportantElement(target);
		getDOMElement();
		Element children = getDOMChildrenElement();
		Element properties = getDOMPropertiesElement();
		
		if (important == children && target != children)
		{
			// Only direct element children count; nodes inserted deeper inside a child element are
			// ignored here.
			if (target.getParentNode() == children &&
				target.getNodeType() == Node.ELEMENT_NODE)
			{
				Element element = (Element) target;
				
				if (isDOMChild(element))
				{
					// Finds the nearest following sibling that is already a DOM child and inserts
					// before it, so the object keeps document order. Example: with children A and
					// B at indexes 0 and 1, X inserted between them finds B, so nextIndex is 1 and
					// the call is addDOMChild(1, X). With no later child, X is appended.
					int nextIndex = -1;
					Node next = element.getNextSibling();
					
					while (next != null && nextIndex < 0)
					{
						if (next.getNodeType() == Node.ELEMENT_NODE &&
							isDOMChild((Element) next))
						{
							// Once an index is found the loop ends without advancing next.
							nextIndex = getDOMChildIndex((Element) next);
							Beandom.assertThat(nextIndex >= 0);
						}
						else
						{
							next = next.getNextSibling();
						}
					}
					
					if (nextIndex >= 0)
					{
						addDOMChild(nextIndex, (Element) target);
					}
					else
					{
						addDOMChild((Element) target);
					}
				}
			}
		}
		else if (important == properties && target != properties)
		{
			// Even if the event was indirectly fired, we'll want to add the
			// actual node that was inserted.
			
			Node node;
			
			// Climbs to the node directly under properties. So inserting text into <width> creates
			// a new width descriptor, which replaces the old one and re-copies the value.
			for (node = target;
				 node.getParentNode() != properties;
				 node = node.getParentNode())
			{
				// The call to getParentNode above will throw an exception
				// if the parent isn't found.
			}
			
			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				Element element = (Element) node;
			
				if (isValidPropertyNode(element))
				{
					DOMPropertyDescriptor descriptor =
						createDOMElementPropertyDescriptor(element);
					String propname = DOMElementPropertyDescriptor.getName(element);
					putDOMPropertyDescriptor(propname, descriptor);
					descriptor.copyDOMToObject();
				}
			}
		}
		else if (target == children)
		{
			// The whole children element was inserted, so each of its bridgeable elements is
			// added.
			addDOMChildren();
		}
		else if (target == properties)
		{
			addDOMPropertyDescriptors();
		}
	}
	
	public void handleNodeRemoved(Node target)
	{
		// DOMNodeRemoved is dispatched before the node leaves the tree, so the upward walk still
		// reaches the root, children or properties element. Unlike insertion, no re-caching
		// happens here.
		Element important = getImportantElement(target);
		getDOMElement();
		Element children = getDOMChildrenElement();
		Element properties = getDOMPropertiesElement();
		
		if (important == children && target != children)
		{
			if (target.getParentNode() == children &&
				target.getNodeType() == Node.ELEMENT_NODE)
			{
				Element element = (Element) target;
				
				if (isDOMChild(element))
				{
					removeDOMChild(element);
				}
			}
		}
		else if (important == properties && target != properties)
		{
			// Even if the event was indirectly fired, we'll want to remove
			// the actual node directly under the properties element.
			
			Node node;
			
			for (node = target;
				 node.getParentNode() != properties;
				 node = node.getParentNode())
			{
				// The call to getParentNode above will throw an exception
				// if the parent isn't found.
			}
			
			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				Element element = (Element) node;
			
				if (isValidPropertyNode(element))
				{
					String propname = DOMElementPropertyDescriptor.getName(element);
					removeDOMPropertyDescriptor(propname);
				}
			}
		}
		else if (target == children)
		{
			// Removes every child from the object, then clears the cache so that a children
			// element inserted later is found by cacheImportantElements.
			removeDOMChildren();
			this.children = null;
		}
		else if (target == properties)
		{
			// Drops all descriptors; values already copied into the object are left as they are.
			clearDOMPropertyDescriptors();
			this.properties = null;
		}
	}
	
	/**
	 * Handles only attributes of the properties element and attribute changes inside its child
	 * elements. Attribute changes on the root or on the children element match neither branch and
	 * are ignored.
	 */
	public void handleAttrModified(Node target, String attrName,
		String prevValue, String newValue)
	{
		Element important = getImportantElement(target);
		Element properties = getDOMPropertiesElement();
		
		if (target == properties)
		{
			Attr attr = ((Element) target).getAttributeNode(attrName);
			
			// Namespaced attributes and potential links are skipped, as in
			// addDOMPropertyDescriptors.
			if (attr != null && !isValidPropertyNode(attr))
			{
				return;
			}
			else if (prevValue == null && newValue != null)
			{
				// A null previous value means the attribute was added, so a descriptor is
				// registered and its value is pushed into the object.
				DOMPropertyDescriptor descriptor =
					createDOMAttrPropertyDescriptor(attr);
				String propname = DOMAttrPropertyDescriptor.getName(attr);
				putDOMPropertyDescriptor(propname, descriptor);
				descriptor.copyDOMToObject();
			}
			else if (prevValue != null)
			{
				// A null new value means the attribute was removed, so its descriptor is dropped.
				// A changed value is re-read into the object, and an identical value is ignored.
				if (newValue == null)
				{
					removeDOMPropertyDescriptor(attrName);
				}
				else if (!newValue.equals(prevValue))
				{
					// Set object propery.
					DOMPropertyDescriptor descriptor =
						getDOMPropertyDescriptor(attrName);
					descriptor.copyDOMToObject();
				}
			}
		}
		else if (important == properties && target != properties)
		{
			// Could be a change to an element contained in the properties
			// collection...
			Node node;
			
			// An attribute changed on or under an element property. The walk climbs to that
			// property element, and its whole value is re-read into the object.
			for (node = target;
				node.getParentNode() != properties;
				node = node.getParentNode())
			{
				// The call to getParentNode above will throw an exception
				// if the parent isn't found.
			}
			
			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				Element element = (Element) node;
				if (isValidPropertyNode(element))
				{
					String propname = DOMElementPropertyDescriptor.getName(element);
					DOMPropertyDescriptor descriptor = getDOMPropertyDescriptor(propname);
					descriptor.copyDOMToObject();
				}
			}
		}
	}
	
	/**
	 * Dispatches on event type. Insert and remove events stop propagating only when they bubbled
	 * up from a descendant. When this element is itself the target, the event keeps bubbling, so
	 * an ancestor bridge can add or remove this element as its child. Attribute events always stop
	 * here.
	 */
	public void handleEvent(Event event)
	{
		boolean stopPropagation = true;
		
		try
		{
			Node target = (Node) event.getTarget();
			String type = event.getType();
	
			if (type.equals("DOMNodeInserted"))
			{
				stopPropagation = event.getTarget() != event.getCurrentTarget();
				handleNodeInserted(target);
			}
			else if (type.equals("DOMNodeRemoved"))
			{
				stopPropagation = event.getTarget() != event.getCurrentTarget();
				handleNodeRemoved(target);
			}
			else
			{
				// addEventListeners registers only three types, so any other type reaching this
				// point fails the assertion.
				Beandom.assertThat(type.equals("DOMAttrModified"));
				stopPropagation = true;
				MutationEvent mutationEvent = (MutationEvent) event;
				String prevValue = mutationEvent.getPrevValue();
				String newValue = mutationEvent.getNewValue();
				String attrName = mutationEvent.getAttrName();
				handleAttrModified(target, attrName, prevValue, newValue);
			}
		}
		catch(RuntimeException ex)
		{
			// Report the error before rethrowing it.
			VDom.printShouldNotReachHere(ex);
			throw ex;
		}
		finally
		{
			if (stopPropagation)
			{
				// This runs in finally, so propagation is stopped as decided even when a handler
				// throws.
				event.stopPropagation();
			}
		}
	}
}
