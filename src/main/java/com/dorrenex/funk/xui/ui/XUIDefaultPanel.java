/*
 * Provides a panel whose added components go into a strut-layout panel wrapped in a scroll pane at
 * Center, with room for at most one XUIButtonsPanel placed East. setBridge builds the scroll pane
 * and main panel. The size and alignment accessors pass through to those two, so setBridge must
 * run before them.
 */
package com.dorrenex.funk.xui.ui;

import com.dorroto.logging.Level;
import com.dorrenex.funk.xui.XUI;
import com.dorrenex.funk.xui.beandom.Bridge;
import com.dorrenex.funk.xui.beandom.Bridgeable;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JScrollPane;

public class XUIDefaultPanel extends XUIBasePanel
    implements Bridgeable {

  private XUIStrutLayoutPanel mainPanel;
  private JScrollPane areaScrollPane;
  /**
   * True while an XUIButtonsPanel is present; set in addImpl and cleared by the remove methods.
   */
  private boolean hasButtonsPanel;


/**
 * Builds the scrollable main panel once the bridge is set
 */
  public void
  setBridge(Bridge bridge)
  {
    super.setBridge(bridge);

    mainPanel = new XUIStrutLayoutPanel();
    areaScrollPane = new JScrollPane(mainPanel);

    // Only vertical scrolling is set here; the horizontal policy stays at the scroll pane's
    // default.
    int policy = JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED;
    areaScrollPane.setVerticalScrollBarPolicy(policy);

    // An index of -1 appends the scroll pane after any existing children.
    int index = -1;
    addToContainer(this, areaScrollPane, "Center", index);
  }

   public void setMaximumSize(Dimension d)
   {
      areaScrollPane.setMaximumSize(d);
   }
   public Dimension getMaximumSize()
   {
      return areaScrollPane.getMaximumSize();
   }
   public Dimension getPreferredSize()
   {
      return areaScrollPane.getPreferredSize();
   }
   public void setPreferredSize(Dimension d)
   {
      areaScrollPane.setPreferredSize(d);
   }
   public void setAlignment(int align)
   {
      mainPanel.setAlignment(align);
   }
   public int getAlignment()
   {
      return mainPanel.getAlignment();
   }



  protected void
  addImpl(Component componentToAdd, Object constraints, int index)
  {
    if(!this.isConstructed()) {
      super.addImpl(componentToAdd, constraints, index);
      return;
    }

    checkBounds(index);

    if(componentToAdd instanceof XUIButtonsPanel) {

      // A second buttons panel is logged as SEVERE and rejected before any state changes.
      if(hasButtonsPanel) {
        String msg = "Can't add more than one XUIButtonsPanel to an XUIDefaultPanel";
        UnsupportedOperationException e = new UnsupportedOperationException(msg);
        XUI.getXUI(getModel()).lognThrow(Level.SEVERE, msg, null, getBridge().getDOMElement(),
                                "ADD_FAILURE_LOG_INFO", e);
        throw e;
      }
      if(constraints != null) {
        String msg = "Constraints must be null";
        throw UI.todoErrors(msg);
      }
      hasButtonsPanel = true;
      // The buttons panel goes to the superclass at East, outside mainPanel, so it stays beside
      // the scroll pane instead of scrolling with the content.
      super.addImpl(componentToAdd, "East", index);
    }
    else {
      addToContainer(mainPanel, componentToAdd, constraints, index);
    }
  }


  public void
  remove(Component component)
  {
    if(component instanceof XUIButtonsPanel) {
      hasButtonsPanel = false;
    }
    super.remove(component);
  }


  public void
  remove(int index)
  {
    // The child is checked before removal because afterwards the index no longer identifies it.
    if(getAggregateComponent(index) instanceof XUIButtonsPanel) {
      hasButtonsPanel = false;
    }
    super.remove(index);
  }


  public void
  removeAll()
  {
    // The scroll pane around mainPanel is the panel's own and stays.
    removeAllBut(areaScrollPane);
    hasButtonsPanel = false;
  }

}
