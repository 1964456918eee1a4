/*
 * Listens for DOM events on a model-bound element and, when the listener applies, has an
 * XUISelector compute a new mapping value from the target's properties element (or the target
 * itself) and apply it. The selector is built once by the element constructor from the mapping,
 * property and changeAlways attributes.
 */
package com.dorrenex.funk.xui.ui.listeners;

import com.dorrenex.funk.xui.ui.UI;
import com.dorrenex.funk.xui.ui.XUISelector;

import org.w3c.dom.Element;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.MutationEvent;

public class XUISelectListener extends XUIModelListener
{
	private XUISelector selector;
	private String property;

	public XUISelectListener(Element listenerData)
	{
		super(listenerData);
		String changeAlways = listenerData.getAttribute("changeAlways");
		String mapping = listenerData.getAttribute("mapping");
		property = listenerData.getAttribute("property"); 
		// Absent attributes read as empty strings, so an unset mapping falls back to the model
		// name.
		if (mapping.equals(""))
			mapping = getModelName();
		UI.assertThat(mapping != null);
		if (changeAlways.equals(""))
			selector = new XUISelector(mapping, property);
		else {
			// Any non-empty value other than "false" counts as true, e.g. "yes" gives true.
			boolean change = !changeAlways.equals("false");
			selector = new XUISelector(mapping, property, change);
		}
	}
        
    public XUISelectListener() 
    {
        
    }
	
	public void handleEvent(Event evt) {		
		super.handleEvent(evt);
		
		if (!checkTarget(evt))
			return;
		
		if (isStopEvent())
			return;
		
		if (applyListener()) {

			Element targetProperties = getTargetProperties();

			if (targetProperties == null) {
				targetProperties = getTarget();
			}
			// Attribute-change events for any attribute other than the configured property stop
			// further processing.
			if( "DOMAttrModified".equals( evt.getType() ) && !property.equals( ((MutationEvent) evt).getAttrName() ) ) {
				setStopEvent( true );
				return;
			}
			String newMappingValue = selector.findNewMappingValue(targetProperties);
			selector.changeMapping(targetProperties, newMappingValue);
		}
	}
    
	public void setMapping(String mapping)
	{
		selector.setMapping(mapping);
	}

	public boolean isClickAllowed(Event evt)
	{
		return true;
	}

	public boolean isEventAllowed(Event evt)
	{
		return true;
	}

	   
}
