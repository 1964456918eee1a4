/*
 * Provides an abstract Swing frame bound to a DOM element through setBridge, which hooks a close
 * listener on that element, caches its properties child and loads the window icon. Once the frame
 * is constructed, added JPanels become cards in the subclass's getCards() panel. Other components
 * go into the frame with a BorderLayout region picked from their index. Closing runs from the DOM
 * close event through close(), which may save the current model before marking properties Visible
 * false and disposing the frame. Named tool bars live in a second card panel at North, and
 * show(name) switches both card panels to the same name.
 */
package com.dorrenex.funk.xui.ui;

import com.dorroto.logging.Level;
import com.dorrenex.funk.xui.XUI;
import com.dorrenex.funk.xui.XUIPath;
import com.dorrenex.funk.xui.beandom.Bridge;
import com.dorrenex.funk.xui.beandom.Bridgeable;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

public abstract class XUIDefaultFrame extends XUIFrame
    implements Bridgeable, XUIToolBarContainer, ParentComponentSource, CommunicationErrorListener {

  private boolean useSplitPane = false;
  private Element currentModel;
  private Element element;
  private Element properties;
  /**
   * Shared by all frames and advanced only through the synchronized allocator; it starts at 1, so
   * the first call returns 1 and leaves 2.
   */
  private static int noNameIndex = 1;
  private JSplitPane splitPane;
  private static final String COMPONENT_NO_NAME_WARNING = "COMPONENT_NO_NAME_WARNING";

  static synchronized int
  allocNoNameIndex()
  {
    return noNameIndex++;
  }


  protected boolean
  isDefaultPanel(Component newComponent)
  {
    // ToolBarCards is a JPanel too, but it is excluded so addToolBarToFrame can place it at North
    // of the frame itself instead of among the cards.
    return (newComponent instanceof JPanel) && !(newComponent instanceof ToolBarCards);
  }


  /**
   * Returns the component's name. When it has none, it logs a warning and builds a label from
   * XUIButtonGroupFrame's counter, such as NO NAME #1 on that counter's first use; each unnamed
   * call takes a fresh number.
   */
  protected static String
  getDefaultPanelText(Component component)
  {
    String text = component.getName();
    if(text == null) {
      String msg = "Child panel of XUIDefaultFrame (\"" + text + "\") has no name.";
      UI.debugPrintWarning(msg);
      text = "NO NAME #" + XUIButtonGroupFrame.allocNoNameIndex();
    }
    return text;
  }


/**
 * XUIDefaultFrame Constructor
 */
  public
  XUIDefaultFrame()
  {
    super();
    // The window's close button does not dispose the frame by itself; disposal happens in close(),
    // which first offers to save.
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    getContentPane().setLayout(new BorderLayout());
  }


  public void
  setBridge(Bridge bridge)
  {
    // The bridge must not be null, since its DOM element is needed here and later by close(), the
    // tool bar lookup and XUI logging.
    UI.assertThat(bridge != null);
    this.element = bridge.getDOMElement();
    // The cast needs a DOM implementation that supports events. The listener runs close() for
    // close events aimed at this element or at an XUICloseMenuItem node.
    EventTarget target = (EventTarget)(this.element);
    target.addEventListener("close", new CloseListener(), false);
    this.properties = XUI.getChildElement(this.element, "properties");
    String icon = element.getAttribute("icon");
    // The icon attribute is used as a class-path resource name. If building the image throws, for
    // instance because no resource was found, the failure is only logged at INFO and the frame
    // keeps its default icon.
    URL url = this.getClass().getClassLoader().getResource(icon);
    try {
      setIconImage( new ImageIcon(url).getImage() );
    }
    catch (Exception e) {
      XUI xui = XUI.getXUI(element);
      xui.logn(Level.INFO, "Icon '" + icon + "' was not found", e, element, "BAD_ICON_PATH_LOG_INFO");
    }
  }


  protected void
  addImpl(Component componentToAdd, Object constraints, int index)
  {
    // Components added while the superclass is still being built skip the card and constraint
    // routing below.
    if(!this.isConstructed()) {
      super.addImpl(componentToAdd, constraints, index);
      return;
    }

    checkBounds(index);

    // Default panels accept no constraints because their place is their position among the cards.
    if(isDefaultPanel(componentToAdd)) {
      if(constraints != null) {
        String msg = "Default panel in XUIDefaultFrame can't have constraints";
        throw UI.todoErrors(msg);
      }
      Container cards = getCards();
      addToContainer(cards, componentToAdd, constraints, index);
    }
    else {
      // Without constraints the region comes from the index, or, for an append with a negative
      // index, from the current aggregate count. With three components already present, the new
      // one gets cardIndex 3 and goes East.
      if(constraints == null) {
        int cardIndex = index >= 0 ? index : getAggregateComponentCount();
        // a plausible default derived from the index
        constraints = getConstraints(cardIndex);
      }
      addToContainer(this, componentToAdd, constraints, index);
    }
  }


  /**
   * Maps a position to a BorderLayout region name: 0 and 1 give Center, 2 South, 3 East, 4 West,
   * and any other value falls back to Center.
   */
  private Object
  getConstraints(int cardIndex)
  {
    switch(cardIndex) {
    case 0:
      return "Center";
    case 1:
      return "Center";
    case 2:
      return "South";
    case 3:
      return "East";
    case 4:
      return "West";
    default:
      return "Center";
    }
  }


  /**
   * Must return a panel whose layout is a CardLayout, since show(name) casts it.
   */
  public abstract JPanel
  getCards();


  public XUIDefaultFrame
  getFrame()
  {
    return this;
  }


  public void
  setCurrentModel(Element element)
  {
    currentModel = element;
  }


  public Element
  getCurrentModel()
  {
    return currentModel;
  }

  public Element
  getElement()
  {
    return element;
  }



  /**
   * True only when a current model is set and its modified attribute is exactly the string true; a
   * missing attribute or any other value counts as unmodified.
   */
  public boolean isModified()
  {
    boolean isModified = false;
    if( (this.currentModel != null) &&
        (this.currentModel.getAttribute("modified").equals("true")) )
    {
      isModified = true;
    }
    return isModified;
  }



/**
 * Close technique:
 * <pre>
 *   - Ask if we want to save
 *   - if yes, collect and store data
 *   - if saved succeeded (or we don't save)
 *       set the properties Visible attribute
 *       dispose the frame
 *   The CloseListener calls this method on close events.
 * </pre>
 * @see CloseListener#handleEvent(Event)
 */
  public void
  close()
  {
    boolean noErrors = true;

    // An unmodified frame closes at once without a prompt.
    if( this.isModified() ) {
      int returnVal = XUIDialogOptionPane.createDialog("Do you want to save changes?",
          3,
          1, this.getTitle(), this);
      // An answer of 0 saves through putModelData, whose false result on an exception leaves the
      // frame open; 2 aborts the close; any other answer closes without saving.
      if (returnVal == 0) {
        noErrors = this.putModelData(this.getCurrentModel()); // this determines if the model
      }                                                       // was successfully saved 
      else if (returnVal == 2) {
        return; // don't close because user cancelled
      }
    }
    if (noErrors) {
      // Marking properties Visible false before dispose keeps the DOM in step with the window;
      // properties comes from setBridge, so that call must have run first.
      properties.setAttribute("Visible", "false");
      dispose();
    }
  }


  /**
   * Registered on the frame's element in setBridge for close events.
   */
  private class CloseListener implements EventListener
  {
    public void
    handleEvent(Event event)
    {
      String type = event.getType();
      EventTarget target = event.getTarget();
      // Events bubbling up from descendants are ignored unless their target's node name contains
      // XUICloseMenuItem, so a close raised by another nested element does not close this frame.
      if( !(target.equals(event.getCurrentTarget()))
           && ((((Node)target).getNodeName().indexOf("XUICloseMenuItem")) == -1) ) {

        return;
      }

      if (type.equals("close")) {
        close();
      }
    }
  }

/******************************************************/


  private ToolBarCards toolBarCards;


  /**
   * Places the tool bar cards at North; ToolBarCards.addToolBar calls this once, on its first use.
   */
  private void
  addToolBarToFrame()
  {
    add(toolBarCards, "North");
    validate();
  }


  public void
  addComponentToFrame(Component editor, Component tree)
  {
    // In split-pane mode the editor is on the left, the tree on the right, and the divider starts
    // 240 pixels in; otherwise the editor goes West and the tree Center. setUseSplitPane must be
    // called before this, since the flag is read only here and in setDividerLocation.
    if (useSplitPane) {
      splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, editor, tree);
      splitPane.setDividerLocation(240);
      add(splitPane, "Center");
    }
    else {
      add(editor, "West");
      add(tree, "Center");
    }
  }


  public void
  setDividerLocation(int location)
  {
    // Has an effect only in split-pane mode after addComponentToFrame has built the split pane;
    // otherwise the call is silently dropped.
    if(useSplitPane) {
      if(splitPane != null) {
        splitPane.setDividerLocation(location);
      }
    }
  }


  public void
  setUseSplitPane(boolean b)
  {
    useSplitPane = b;
  }



  public boolean
  isUseSplitPane()
  {
    return useSplitPane;
  }


/**
 * This implementation returns <code>this</code>
 * @see ParentComponentSource#getParentComponent()
 */
  public Component
  getParentComponent()
  {
    return this;
  }


/**
 * Tells the user of a failed model operation, over the source's component.
 * @see CommunicationErrorListener#notifyCommunicationError(ParentComponentSource, String)
 */
  public void
  notifyCommunicationError(ParentComponentSource pcs, String message)
  {
    // Falls back to this frame as the dialog's parent when no source is given.
    Component parent = pcs != null ? pcs.getParentComponent() : this;
    JOptionPane.showMessageDialog(parent, message, "Communication error",
                                  JOptionPane.ERROR_MESSAGE);
  }


/**
 * A modal dialog offering Cancel while a model operation takes long. XUI shows it and hides it
 * when the operation ends; Cancel (or closing the dialog) hides it first, which cancels.
 * @see CommunicationErrorListener#notifyCommunicationDelay(ParentComponentSource)
 */
  public Dialog
  notifyCommunicationDelay(ParentComponentSource componentSource)
  {
    final JDialog dialog = new JDialog(this, getTitle(), true);
    JButton cancel = new JButton("Cancel");
    cancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        dialog.setVisible(false);
      }
    });
    dialog.getContentPane().add(new JLabel("Waiting for the server..."), BorderLayout.CENTER);
    dialog.getContentPane().add(cancel, BorderLayout.SOUTH);
    dialog.pack();
    dialog.setLocationRelativeTo(componentSource != null ?
                                 componentSource.getParentComponent() : this);
    return dialog;
  }


/**
 * Gets data from the user interface and places it into the model
 * @param element The model
 * @return whether or not there were errors when extracting information from the editors
 */
  public boolean
  getModelData(Element element)
  {
    // Any exception from XUI is swallowed and reported only as false, so callers learn that it
    // failed but not why.
    try {
      XUI.getXUI(element).getModelData(element, this, true);
      return true;
    }
    catch(Exception ex) {
      return false;
    }
  }


  public boolean
  getModelDataIfInvalid(Element element)
  {
    // As in getModelData, a failure becomes false.
    try {
      XUI.getXUI(element).getModelDataIfInvalid(element, this, true);
      return true;
    }
    catch(Exception ex) {
      return false;
    }
  }


/**
 * Puts data into the user interface from the model
 * @param element The model
 */
  public boolean
  putModelData(Element element)
  {
    // As in getModelData, a failure becomes false; close() relies on this result to decide whether
    // to dispose.
    try {
      XUI.getXUI(element).putModelData(element, this, true);
      return true;
    }
    catch(Exception ex) {
      return false;
    }
  }

  /**
   * Set the tool bar for the frame.
   *
   * @param tb  The tool bar to be added.
   */
  public void
  setToolBar(JToolBar tb)
  {
    // The tool bar card panel is created on first use by either setToolBar or addToolBar; until
    // then getToolBar returns null.
    if (toolBarCards == null) {
      toolBarCards = new ToolBarCards(this);
    }
    toolBarCards.addDefaultFrameToolBar(tb);
  }

  public JToolBar
  getToolBar()
  {
    if (toolBarCards == null) {
      return null;
    }
    else {
      return toolBarCards.getToolBar();
    }
  }

  public JPanel getToolBarCards()
  {
    return toolBarCards;
  }

  public JToolBar
  addToolBar(JToolBar tb, String name)
  {
    if (toolBarCards == null) {
      toolBarCards = new ToolBarCards(this);
    }
    return toolBarCards.addToolBar(tb, name);
  }

  public void show(String name)
  {
    // The frame's cards and the tool bar cards switch to the same name, so each panel shows with
    // its own tool bar; CardLayout ignores a name that has no card.
    JPanel cards = getCards();
    CardLayout cl = (CardLayout)(cards.getLayout());
    cl.show(cards, name);


    // Without any tool bar there is nothing more to switch.
    if(toolBarCards == null) {
      return;
    }

    toolBarCards.setVisible(true);
    toolBarCards.show(name);
  }


/******************************************************/

/**
 * A panel holding the frame's tool bars as cards in a CardLayout,
 * one card per shown panel name.
 */
static class ToolBarCards extends JPanel implements ContainerListener
{
  /**
   * The default tool bar given by setToolBar; each named card is built from a copy of its DOM node
   * rather than from this instance.
   */
  private JToolBar toolBar;
  private Node toolBarNode;
  /**
   * Set once this panel has been added to the frame, so it is added only once.
   */
  private boolean init;
  private final XUIDefaultFrame frame;

  ToolBarCards(XUIDefaultFrame f)
  {
    this.frame = f;
    init = false;
    setLayout(new CardLayout());
    addContainerListener(this);
  }

  private JToolBar
  getParentToolBar()
  {
    // Deep-cloning the node and bridging the clone yields a separate tool bar object for every
    // card, since one Swing component can sit in only one container at a time.
    Node parentToolBarNode = toolBarNode.cloneNode(true);
    JToolBar parentToolBar = (JToolBar)Bridge.getOrCreateBridge((Element)parentToolBarNode, 
                                                  XUI.getXUI(parentToolBarNode)).getObject();
    parentToolBar.setFloatable(false);
    return parentToolBar;
  }

  private void
  addDefaultFrameToolBar(JToolBar toolBarX)
  {
    toolBar = toolBarX;
    toolBar.setFloatable(false);
    try {
      // The node is looked up from the frame's element, so setBridge must have run. If the lookup
      // throws, the error is logged at SEVERE and toolBarNode keeps its previous value.
      toolBarNode =
      XUIPath.getNode(frame.element, "properties/ToolBar/class:JToolBar");
    }
    catch(Exception npe) {

      XUI.getXUI(frame.element).logn(Level.SEVERE, "Exception caught while selecting node",
             npe, frame.element, "SELECT_NODE_FAILURE_LOG_INFO");

    }
  }

  private JToolBar
  addToolBar(JToolBar toolBarX, String name)
  {
    JToolBar newToolBar = null;

    // The first call puts this panel into the frame at North, even a call that adds no card.
    if(!init) { 
      frame.addToolBarToFrame();
      init = true;
    }
    // With a default tool bar, each card is a fresh copy of it with toolBarX nested inside.
    // Without one, toolBarX itself becomes the card. With neither, nothing is added and null is
    // returned.
    if(toolBar != null) {
      newToolBar = getParentToolBar();
      if(toolBarX != null) {
        toolBarX.setFloatable(false);
        newToolBar.add(toolBarX);
      }
      add(newToolBar, name);
      return newToolBar;
    }
    else if(toolBarX != null) {
      toolBarX.setFloatable(false);
      add(toolBarX, name);
      return toolBarX;
    }
      
    return null;
  }

  public void componentAdded(ContainerEvent e)
  {
  }

  public void componentRemoved(ContainerEvent e)
  {
    // Revalidates after a removal so the removed tool bar's space is given up.
    validate(); // insure the tool bar is removed
  }

  private JToolBar getToolBar()
  {
    return toolBar;
  }

  private void show(String name)
  {
    CardLayout cl = (CardLayout)(getLayout());
    cl.show(this, name);
  }

}

}
