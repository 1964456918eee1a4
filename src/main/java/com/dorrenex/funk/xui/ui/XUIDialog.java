package com.dorrenex.funk.xui.ui;

import com.dorrenex.funk.xui.ModelException;
import com.dorrenex.funk.xui.XUI;
import com.dorrenex.funk.xui.beandom.Bridge;
import com.dorrenex.funk.xui.beandom.Bridgeable;
import com.dorrenex.funk.xui.beandom.DOMBridge;

import javax.swing.KeyStroke;

import org.w3c.dom.Element;

/**
 * Constructors without a modal argument make the dialog modal. After construction, every add is
 * routed through a ContainerAggregator.
 */
public class XUIDialog extends javax.swing.JDialog
    implements Bridgeable, XUIAggregatingContainer, XUILazyModels {

  private Bridge bridge;

  private ContainerAggregator aggregator;

  private java.awt.Component focusOn;
  private java.awt.Component parent;
  /**
   * The component the dialog was last positioned against; it falls back to parent on first
   * showing.
   */
  private java.awt.Component location;
  private Element propertiesElement;

  public static final int TOP    = 0;
  public static final int BOTTOM = 1;
  public static final int CENTER = 2;
  public static final int LEFT   = 3;
  public static final int RIGHT  = 4;

  /**
   * One of TOP, BOTTOM, CENTER, LEFT or RIGHT. It starts as CENTER.
   */
  private int locationRelativeToComponent;

  private String value;

/**
 * Makes an empty modal XUI Dialog
 */
  public
  XUIDialog()
  {
    super();
    setModal(true);
  }


/**
 * Makes a modal XUI dialog owned by <code>owner</code>
 * @param owner The dialog's owner
 */
  public
  XUIDialog(java.awt.Dialog owner)
  {
    super(owner);
    parent = owner;
    setModal(true);
  }


/**
 * XUI dialog constructor
 * @param owner The dialog's owner
 * @param modal true if the dialog is to be modal
 */
  public
  XUIDialog(java.awt.Dialog owner, boolean modal)
  {
    super(owner, modal);
    parent = owner;
  }


/**
 * Makes a titled XUI dialog owned by <code>owner</code>
 * @param owner The dialog's owner
 * @param title The dialog's title
 */
  public
  XUIDialog(java.awt.Dialog owner, String title)
  {
    super(owner, title);
    parent = owner;
    setModal(true);
  }


/**
 * Makes a XUI dialog owned by <code>owner</code> with <code>modal</code>
 * managing which discipline to use to make the dialog modal or non-modal
 * @param owner The dialog's owner
 * @param title The dialog's title
 * @param modal Whether to make the dialog modal
 */
  public
  XUIDialog(java.awt.Dialog owner, String title, boolean modal)
  {
    super(owner, title, modal);
    parent = owner;
  }


/**
 * Makes an empty modal xui dialog owned by <code>owner</code>.
 * @param owner The dialog's owner
 */
  public
  XUIDialog(java.awt.Frame owner)
  {
    super(owner);
    parent = owner;
    setModal(true);
  }


/**
 * Makes a XUI dialog owned by <code>owner</code> with <code>modal</code>
 * managing that which discipline to use to make the dialog modal or non-modal
 * @param owner The dialog's owner
 * @param modal Whether to make the dialog modal
 */
  public
  XUIDialog(java.awt.Frame owner, boolean modal)
  {
    super(owner, modal);
    parent = owner;
  }


/**
 * Makes a titled XUI dialog owned by <code>owner</code>
 * @param owner The dialog's owner
 * @param title The dialog's title
 */
  public
  XUIDialog(java.awt.Frame owner, String title)
  {
    super(owner, title);
    parent = owner;
    setModal(true);
  }


/**
 * Makes a XUI dialog owned by <code>owner</code> with <code>modal</code>
 * managing that which discipline to use to make the dialog modal or non-modal
 * @param owner The dialog's owner
 * @param title The dialog's title
 * @param modal Whether to make the dialog modal
 */
  public
  XUIDialog(java.awt.Frame owner, String title, boolean modal)
  {
    super(owner, title, modal);
    parent = owner;
  }


/**
 * <code>Bridge</code> provides a visual bridge between the user and the model
 * @param bridge the bridge to the dom element in the model
 */
  public void
  setBridge(Bridge bridge)
  {
    this.bridge = bridge;

    Element element = this.bridge.getDOMElement();
    propertiesElement = XUI.getChildElement(element, "properties");
  }


  protected void
  dialogInit()
  {
    // JDialog constructors call dialogInit. super.dialogInit() adds the root pane while aggregator
    // is still null, so that add takes the plain path. aggregator and locationRelativeToComponent
    // have no field initializers, so the values set here survive the constructor.
    super.dialogInit();

    aggregator = new ContainerAggregator(this);
    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    java.awt.event.ActionListener actionListener =
        new java.awt.event.ActionListener()
        {
          public void
          actionPerformed(java.awt.event.ActionEvent actionEvent)
          {
            // Escape only hides the dialog. DISPOSE_ON_CLOSE applies to the window's close button.
            setVisible(false);
          }
        };
    KeyStroke stroke = KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0);
    getRootPane().registerKeyboardAction(actionListener, stroke,
        javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW);

    setResizable(false);

    locationRelativeToComponent = XUIDialog.CENTER;
  } // dialogInit()


  public void
  masterAddImpl(java.awt.Component componentToAdd, Object constraints, int index)
  {
    UI.delegateAddImpl(getContentPane(), componentToAdd, constraints, index);
  }

  public void
  masterRemove(java.awt.Component component)
  {
    super.remove(component);
  }

  public boolean
  isConstructed()
  {
    return aggregator != null;
  }

  public void
  checkBounds(int index)
  {
    aggregator.checkBounds(index);
  }


  public void
  addToContainer(java.awt.Container container, java.awt.Component componentToAdd, Object constraints,
                 int index)
  {
    aggregator.add(container, componentToAdd, constraints, index);
  }

  /**
   * Passes componentToAdd to the aggregator once this dialog is
   * constructed; before that, to the super.
   */
  protected void
  addImpl(java.awt.Component componentToAdd, Object constraints, int index)
  {
    if(!this.isConstructed()) {
      super.addImpl(componentToAdd, constraints, index);
      return;
    }

    checkBounds(index);
    addToContainer(this, componentToAdd, constraints, index);
  }

  /** Defers to the aggregator. */
  public void
  remove(java.awt.Component componentToRemove)
  {
    aggregator.remove(componentToRemove);
  }

  public void
  remove(int index)
  {
    aggregator.remove(index);
  }

  public void
  removeAll()
  {
    aggregator.removeAll();
  }

  /** Defers to the aggregator. */
  public int
  getAggregateComponentCount()
  {
    return aggregator.getComponentCount();
  }

  /** Defers to the aggregator. */
  public int
  getAggregateComponentIndex(java.awt.Component componentToFind)
  {
    return aggregator.getComponentIndex(componentToFind);
  }

  /** Defers to the aggregator. */
  public java.awt.Component
  getAggregateComponent(int index)
  {
    return aggregator.getComponent(index);
  }

  /** Defers to the aggregator. */
  public java.awt.Component[]
  getAggregateComponents()
  {
    return aggregator.getComponents();
  }

  /** Defers to the aggregator. */
  public java.awt.Component
  getAggregateComponentAt(int x, int y)
  {
    return aggregator.getComponentAt(x, y);
  }

  /** Defers to the aggregator. */
  public java.awt.Component
  getAggregateComponentAt(java.awt.Point p)
  {
    return aggregator.getComponentAt(p);
  }

  /** Defers to the aggregator. */
  public java.awt.Component
  findAggregateComponentAt(int x, int y)
  {
    return aggregator.findComponentAt(x, y);
  }

  /** Defers to the aggregator. */
  public java.awt.Component
  findAggregateComponentAt(java.awt.Point p)
  {
    return aggregator.findComponentAt(p);
  }

  static boolean
  needsRepacking(java.awt.Component component)
  {
    // A NeedsRepacking component answers for itself and its children are not examined. Aggregating
    // containers are checked through their aggregate children. An empty container gives false.
    if(component instanceof NeedsRepacking) {
      return ((NeedsRepacking)component).needsRepacking();
    }
    if(component instanceof XUIAggregatingContainer) {
      boolean needsRepacking = false;
      XUIAggregatingContainer container = (XUIAggregatingContainer)component;
      int ncomponents = container.getAggregateComponentCount();
      for(int i = 0; i < ncomponents; ++i) {
        boolean b = needsRepacking(container.getAggregateComponent(i));
        needsRepacking = needsRepacking || b;
      }
      return needsRepacking;
    }
    if(component instanceof java.awt.Container) {
      boolean needsRepacking = false;
      java.awt.Container container = (java.awt.Container)component;
      int ncomponents = container.getComponentCount();
      for(int i = 0; i < ncomponents; ++i) {
        boolean b = needsRepacking(container.getComponent(i));
        needsRepacking = needsRepacking || b;
      }
      return needsRepacking;
    }
    return false;
  }

  public void
  setVisible(boolean visible)
  {
    // Repeated calls with the same value do nothing, so packing and positioning run once per
    // showing.
    if(this.isVisible() == visible ) {
      return;
    }

    if(!visible) {
      java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner();
    }
    else if(!this.isVisible()) {
      // A second pack happens only when some descendant still reports needing it after the first.
      this.pack();
      if(needsRepacking(this)) {
        this.pack();
      }

      if(location == null) {
        // With a null owner as well, setLocationRelativeTo(null) centres on the screen.
        location = parent;
      }
      setLocationRelativeTo(location);

      if(focusOn != null) {
        focusOn.requestFocusInWindow();
      }
      try {
        // If lazy models fail to load, the dialog stays hidden and the Visible attribute is left
        // unchanged.
        loadLazyModels();
      }
      catch(ModelException lme) {
        return;
      }
    }

    String visibleStr = "" + visible;
    // Written only on change. Requires setBridge, which sets propertiesElement.
    if(!visibleStr.equals(propertiesElement.getAttribute("Visible"))) {
      propertiesElement.setAttribute("Visible", visibleStr);
    }
    super.setVisible(visible);
  }


  public void
  setValue(String value)
  {
    this.value = value;
  }


  public String
  getValue()
  {
    return value;
  }


  public void
  setDefaultButton(javax.swing.JButton defaultButton)
  {
    getRootPane().setDefaultButton(defaultButton);
  }


  public javax.swing.JButton
  getDefaultButton()
  {
    return getRootPane().getDefaultButton();
  }


  public void
  setFocusOn(java.awt.Component component)
  {
    focusOn = component;
  }


  public java.awt.Component
  getFocusOn()
  {
    return focusOn;
  }


  public void
  loadLazyModels()
  throws ModelException
  {
    if(this.bridge != null) {
      XUILazyModelsLoader.loadLazyModels((DOMBridge)bridge);
    }
  }


  public void
  setLocationRelativeToComponent(int location)
  {
    locationRelativeToComponent = location;
  }


  public int
  setLocationRelativeToComponent()
  {
    return locationRelativeToComponent;
  }


  public void
  setLocationRelativeTo(java.awt.Component component)
  {
    location = component;
    // Centres first, then moves one axis for TOP, BOTTOM, LEFT or RIGHT; the other axis keeps its
    // centred value. Any other mode, or a null component, keeps the centred position.
    super.setLocationRelativeTo(location);
    if(locationRelativeToComponent == XUIDialog.CENTER || location == null) {
      return;
    }

    if(locationRelativeToComponent == XUIDialog.TOP) {
      // For example, a component at y 100 and a dialog 300 high give -200, which is clamped to 0.
      int y = location.getLocationOnScreen().y - (int)(getSize().getHeight());
      if(y < 0) {
        y = 0;
      }
      setLocation(getLocation().x, y);
    }
    else if(locationRelativeToComponent == XUIDialog.BOTTOM) {
      int y = location.getLocationOnScreen().y +
          (int)(location.getSize().getHeight());
      // For example, a 768 screen and a 200-high dialog give maxY 568. A component at y 500 and
      // 100 high gives 600, which is clamped to 568.
      int maxY = getToolkit().getScreenSize().height - getSize().height;
      if(y > maxY) {
        y = maxY;
      }
      setLocation(getLocation().x, y);
    }
    else if(locationRelativeToComponent == XUIDialog.RIGHT) {
      int x = location.getLocationOnScreen().x +
          (int)(location.getSize().getWidth());
      int maxX = getToolkit().getScreenSize().width - getSize().width;
      if(x > maxX) {
        x = maxX;
      }
      setLocation(x, getLocation().y);
    }
    else if(locationRelativeToComponent == XUIDialog.LEFT) {
      int x = location.getLocationOnScreen().x -
          (int)(getSize().getWidth());
      if(x < 0) {
        x = 0;
      }
      setLocation(x, getLocation().y);
    }
  }


  public java.awt.Component
  getLocationRelativeTo()
  {
    return location;
  }


}
