/*
 * Shows a set of panels one at a time in a card layout, with a row of radio buttons to choose
 * among them. Each component added to the cards panel gets a radio button labelled with the
 * component's default panel text. That text is also the component's card name, and the button's
 * switcher receives it from the action event to switch to that card. Removing a component from the
 * cards panel removes its button as well, through the container listener and the
 * component-to-button map that the add path fills. Each switcher initializes its panel only on its
 * first click.
 */
package com.dorrenex.funk.xui.ui;

import com.dorrenex.funk.xui.ModelException;
import com.dorrenex.funk.xui.ui.listeners.XUIPanelSwitcher;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class XUIButtonGroupFrame extends XUIDefaultFrame {
	
	//////////////////////////////////////////////////////////////////////////
	// Instance Variables
	//////////////////////////////////////////////////////////////////////////
	private CardsWithButtons cards = new CardsWithButtons(this);
	
	//////////////////////////////////////////////////////////////////////////
	// Building the cards panel with the tabs model
	//////////////////////////////////////////////////////////////////////////
	static final class CardsWithButtons extends JPanel
		implements ContainerListener {
		
		//////////////////////////////////////////////////////////////////////
		// Instance Variables
		//////////////////////////////////////////////////////////////////////
		
		// Holds the tab buttons
		private XUIButtonGroupPanel buttons;
		
		// Maps components to their toggle buttons
		private Map buttonMap;
		
		// The frame that owns these cards
		private final XUIButtonGroupFrame frame;
		
		//////////////////////////////////////////////////////////////////////
		// Class Methods
		//////////////////////////////////////////////////////////////////////
		CardsWithButtons(XUIButtonGroupFrame frame) {
			super();
			this.frame = frame;
			// The tabs part of the tabbed panel is just a special
			// strut layout panel that holds the tabs.
			buttons = new XUIButtonGroupPanel();
			// Listening to itself means any removal of a child, by any caller, also removes the
			// matching radio button.
			addContainerListener(this);
		}
		
		public XUIButtonGroupPanel getButtons() {
			return buttons;
		}
		
		/**
		 * Looks up and forgets the button for a removed child. The map is set to null once its
		 * last entry goes, and putButton creates it again on the next add.
		 */
		private JRadioButton getAndRemoveButton(Component child) {
			JRadioButton button = (JRadioButton) buttonMap.get(child);
			// A child with no button in the map was not added through addImpl.
			UI.assertThat(button != null, "Component removed through the back door");
			buttonMap.remove(child);
			if (buttonMap.size() == 0) {
				buttonMap = null;
			}
			return button;
		}
		
		private void putButton(Component comp, JRadioButton button) {
			if (buttonMap == null) {
				buttonMap = new HashMap();
			}
			buttonMap.put(comp, button);
		}
		
		//////////////////////////////////////////////////////////////////////
		// Implementation of ContainerListener
		//////////////////////////////////////////////////////////////////////
		public void componentAdded(ContainerEvent e) {}
		
		public void componentRemoved(ContainerEvent e) {
			Component child = e.getChild();
			JRadioButton button = getAndRemoveButton(child);
			buttons.remove(button);
		}
		
		//////////////////////////////////////////////////////////////////////
		// Overridden Methods
		//////////////////////////////////////////////////////////////////////
		/**
		 * The component has been added. A radio button labelled with the
		 * component's default panel text is created for it.
		 */
		protected void addImpl(Component comp, Object constraints, int index) {
			// The same text serves as the button label and the card-layout name. The button has no
			// action command of its own, so the action event reports this text too, and the
			// switcher uses it as the card name.
			String text = getDefaultPanelText(comp);
			JRadioButton button = new JRadioButton(text);
			// The switcher is an inner class of the frame, so it is created through the frame
			// reference.
			button.addActionListener(frame.new XUIButtonGroupSwitcher(comp, frame.getFrame()));
			putButton(comp, button);
			// The caller's constraints are replaced by the text, which CardLayout takes as the
			// card name. The card goes in before its button, so if the button is clicked as soon
			// as it is added, the card it switches to already exists.
			super.addImpl(comp, text, index);
			// Using the same index keeps the buttons in the same order as the cards.
			buttons.add(button, index);
		}
	}
	
	//////////////////////////////////////////////////////////////////////////
	// Class Methods
	//////////////////////////////////////////////////////////////////////////
	public XUIButtonGroupFrame() {
		super();
		cards.setLayout(new CardLayout());
		// Both the button panel and the cards panel are handed to the frame; isDefaultPanel keeps
		// either of them from counting as a default panel.
		addComponentToFrame(cards.getButtons(), getCards());
	}
	
	//////////////////////////////////////////////////////////////////////////
	// Overridden Methods
	//////////////////////////////////////////////////////////////////////////
	
	/**
	 * The button panel and the cards panel are not treated as
	 * default panels.
	 */
	protected boolean isDefaultPanel(Component comp) {
		return super.isDefaultPanel(comp)
			&& !(comp instanceof XUIButtonGroupPanel)
			&& !(comp instanceof CardsWithButtons);
	}
	
	//////////////////////////////////////////////////////////////////////
	// Interface Implementation
	//////////////////////////////////////////////////////////////////////
	public JPanel getCards() {
		return cards;
	}
	
	//////////////////////////////////////////////////////////////////////////
	// Switcher class
	//////////////////////////////////////////////////////////////////////////
	final class XUIButtonGroupSwitcher extends XUIPanelSwitcher
		implements ActionListener {
		
		//////////////////////////////////////////////////////////////////////
		// Instance Variables
		//////////////////////////////////////////////////////////////////////
		private boolean initialized = false;
		
		private Component component;
		private XUIDefaultFrame frame;
		
		//////////////////////////////////////////////////////////////////////
		// Class Methods
		//////////////////////////////////////////////////////////////////////
		public XUIButtonGroupSwitcher(Component component, XUIDefaultFrame frame) {
			super(frame);
			this.component = component;
			this.frame = frame;
		}
		//////////////////////////////////////////////////////////////////////
		// Implemetation of ActionListener
		//////////////////////////////////////////////////////////////////////
		public void actionPerformed(ActionEvent e) {
			String name = e.getActionCommand();
			// Runs on every click, before initialization and switching.
			checkIfModelModified();
			// The flag is set before initialization is tried, so initializePanel runs at most once
			// per button. When it throws ModelException, this click does not switch, and later
			// clicks switch to the component as it was first passed in.
			if (!initialized) {
				initialized = true;
				try {
					// The initialized panel replaces the stored component and is what this and
					// later switches show.
					component = initializePanel(name, component);
				} catch (ModelException ex) {
					return;
				}
			}
			switchPanels(name, component);
		}
	}
}
