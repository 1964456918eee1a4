package com.dorrenex.funk.xui.ui.listeners;

import com.dorroto.logging.Level;
import com.dorrenex.funk.xui.XUI;
import com.dorrenex.funk.xui.XUIPath;
import com.dorrenex.funk.xui.beandom.Bridge;
import com.dorrenex.funk.xui.ui.XUIDialog;
import com.dorrenex.funk.xui.vdom.VDocument;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.InputEvent;
import java.util.ArrayList;
import java.util.HashSet;

import javax.swing.SwingUtilities;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;
import com.dorrenex.funk.KeyEvent;
import org.w3c.dom.events.MouseEvent;
import org.w3c.dom.events.UIEvent;

/**
 * Base class for listeners that open a dialog, fill its items and read
 * back the value the dialog was closed with.
 */
public abstract class XUIDialogListener extends XUIModelListener {

   /**
    * Each thread keeps its own ArrayList of DialogStackNode entries, so dialogs opened on one
    * thread are tracked separately from other threads. The innermost open dialog is the last
    * entry.
    */
   private static ThreadLocal stack = new ThreadLocal();

   /**
    * Holds one open dialog: the listener that opened it and the row data handed to the modify
    * check when the dialog closes. doClose sets isModified when that check accepts.
    */
   static class DialogStackNode {
      private XUIDialogListener listener;
      private Node origData;
      private Node rowNode;
      private Node oldChild;
      boolean isModified;
      
      DialogStackNode(XUIDialogListener listener, Node origData,
                      Node rowNode, Node oldChild) {
         this.listener = listener;
         this.origData = origData;
         this.rowNode = rowNode;
         this.oldChild = oldChild;
      }
   }

   /**
    * Not for API clients use!
    * @exclude
    */
   static DialogStackNode push(XUIDialogListener listener, Node origData,
                               Node rowNode, Node oldChild) {
      // The thread's list is created on its first push.
      ArrayList s = (ArrayList)stack.get();
      if (s==null) {
         s = new ArrayList();
         stack.set(s);
      }
      DialogStackNode node = new DialogStackNode(listener, origData,
                                                 rowNode, oldChild);
      // The end of the list is always the innermost dialog.
      s.add(node);
      return node;
   }

   /**
    * Not for API clients use!
    * @exclude
    */
   static void pop() {
      // Removes the innermost entry. It does nothing when this thread has pushed nothing or the
      // list is already empty.
      ArrayList s = (ArrayList)stack.get();
      if (s!=null) {
         if (s.size()>0) {
            s.remove(s.size()-1);
         }
      }
   }
   
   /**
    * Not for API clients use!
    * @exclude
    */
   static Component getStackParentComponent() {
      ArrayList s = (ArrayList)stack.get();
      if (s!=null) {
         int size = s.size();
         // Walks from the innermost entry outward and returns the parent component of the first
         // listener found. Returns null when this thread has no entries.
         for (int i=size-1; i>=0; i--) {
            DialogStackNode top =(DialogStackNode)s.get(i);
            if (top.listener instanceof XUIDialogListener) {
               return ((XUIDialogListener)top.listener).getParentComponent();
            }
         }
      }
      return null;
   }

   /**
    * Not for API clients use!
    * @exclude
    */
   static boolean doClose() {
      // Decides whether the innermost dialog may close. Only a XUIModifyRowListener entry can
      // refuse: false from handleModify keeps it open, true marks the entry modified. Returns true
      // when this thread has no list. Expects at least one entry pushed on this thread.
      ArrayList s = (ArrayList)stack.get();
      if (s!=null) {
         int last = s.size()-1;
         DialogStackNode top = (DialogStackNode)s.get(last);
         if (top.listener instanceof XUIModifyRowListener) {
            if (((XUIModifyRowListener)top.listener).handleModify(top.origData, top.rowNode, top.oldChild)) {
               top.isModified = true;
            }
            else {
               return false;
            }
         }
      }
      return true;
   }
   
   private boolean dynamicDialog = false;
   private boolean initItems = true;
   private Element dialogProperties;
   private int clickCount = 2;
   private Node dialog;   
   /**
    * Button texts that give close value "0". These are matched case-sensitively, unlike Yes, No,
    * Cancel and Close.
    */
   private static final HashSet okValues = new HashSet();
   static {
      okValues.add("OK");
      okValues.add("Edit");
      okValues.add("Add");
      okValues.add("Finish");
      okValues.add("Save");
      okValues.add("Apply");
   }
   private String dialogXPath;
   private String dialogSource;
   private String itemsXPath;

   /**
    * Reads the <code>dialog</code>, <code>dialogSource</code>,
    * <code>items</code>, <code>clickCount</code>,
    * <code>dynamicDialog</code> and <code>close</code> attributes
    * of the listener element.
    */
   public XUIDialogListener(Element listenerData) {
      super(listenerData);
      // getAttribute returns "" for an absent attribute. An empty dialogXPath is logged by
      // findDialog and makes loadDialog return false.
      dialogXPath = listenerData.getAttribute("dialog");
      if (listenerData.hasAttribute("dialogSource")) {
         dialogSource = listenerData.getAttribute("dialogSource");
      }
      // An explicit items path turns item initialisation off. The default is derived from the
      // dialog path, e.g. "dialog" gives "dialog/items/item".
      if (listenerData.hasAttribute("items")) {
         initItems = false;
         itemsXPath = listenerData.getAttribute("items");
      }
      else {
         itemsXPath = dialogXPath+"/items/item";
      }
      // A clickCount that does not parse as an integer falls back to 2, a double click.
      if (listenerData.hasAttribute("clickCount")) {
         String doubleClick = listenerData.getAttribute("clickCount");
         try {
            clickCount = Integer.parseInt(doubleClick);
         }
         catch (NumberFormatException e) {
            clickCount = 2;
         }
      }
      String dynamic = listenerData.getAttribute("dynamicDialog");
      this.dynamicDialog = dynamic.equals("true");

      String c = listenerData.getAttribute("close");
      // The dialog closes unless close is exactly "false"; an absent attribute means it closes.
      close = !c.equals("false");
      
   }

   /**
    * No-argument constructor.
    */
   public XUIDialogListener() {
   }

   /**
    * API clients should not need to call this method.
    * 
    * Sets the dialog (used for a specific invocation of the dialogListener rather
    * than the complete life of the component)
    *
    * @param dialog The dialog for this dialogListener
    */
   public void setDialog(Node dialog) {
      this.dialog = dialog;
   }

   /**
    * API clients should not need to call this method.
    * <p>
    * Set to true if this dialog is dynamic
    */
   public void setDynamicDialog(boolean dynamicDialog) {
      this.dynamicDialog = dynamicDialog;
   }

   /**
    * API clients should not need to call this method.
    * <p>
    * Is this dialog dynamic?
    * @return true if this dialog is dynamic
    */
   public boolean isDynamicDialog() {
      return dynamicDialog;
   }

   /**
    * Retrieves the dialog for this dialogListener
    * @return The dialog object
    */   
   public Node getDialog() {
      // A dynamic dialog is looked up again on every call. Any other dialog is looked up once and
      // then cached.
      if (dynamicDialog || dialog==null) {
         return findDialog();
      }
      return dialog;
   }

   /**
    * API clients should not need to call this method.
    * 
    * Sets the dialog properties for this dialogListener
    * @param dialogProperties The node for the properties object of the dialog
    */   
   public void setDialogProperties(Element dialogProperties) {
      this.dialogProperties = dialogProperties;
   }

   /**
    * API clients should not need to call this method.
    * 
    * Gets the properties for this dialog
    * @return The node for the properties object of the dialog
    */   
   public Element getDialogProperties() {
      if (dialogProperties==null) {
         return findDialogProperties();
      }
      return dialogProperties;
   }

   /**
    * Find the properties for the dialog specified by the dialogXPath
    */
   private Element findDialogProperties() {
      if (dynamicDialog || dialog==null) {
         dialog = findDialog();
      }
      // Only an element dialog yields properties. For any other node the previous
      // dialogProperties, possibly null, is returned.
      if (dialog!=null && dialog.getNodeType()==Node.ELEMENT_NODE) {
         /* Get the bridge so we can get the element properties. */
         getBridge((Element)dialog);
         dialogProperties = XUI.getChildElement((Element)dialog, "properties");
      }
      return dialogProperties;
   }

   /**
    * Find the dialog specified by the dialogXPath
    * @return The dialog looked up by the dialogXPath
    */
   private Node findDialog() {
      // An empty XPath is only logged, and the current dialog, possibly null, is returned.
      if (dynamicDialog || dialog==null) {
         if (dialogXPath.equals(""))
            getXUI().logn(Level.SEVERE, "No Dialog XPath was specified", new Exception(), getTarget(), "SELECT_NODE_FAILURE_LOG_INFO");
         else if (!loadDialog())
            return null;
      }
      return dialog;
   }

   /**
    * Resolves dialogXPath against the target. If that fails and dialogSource is set, it loads XML
    * from the source, imports it into the target's document and appends it under the target.
    * Returns true when a dialog is available. A failure is logged once, with the last message and
    * exception.
    */
   public boolean loadDialog() {
      Exception exception = null;
      boolean error = false;
      String errorMsg = "Exception caught while selecting dialog node";
      if (dialog!=null && !dynamicDialog)
         return true;
      if (dialogXPath.equals(""))
         return false;
      // Each lookup shows a wait cursor on the target's root window. The previous cursor is
      // restored in finally, even when an exception escapes.
      Component root = SwingUtilities.getRoot((Component)getBridge(getTarget()).getObject());
      Cursor oldCursor = null;
      if (root!=null) {
         oldCursor = root.getCursor();
         root.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      }
      try {
         dialog = XUIPath.getNode(getTarget(), dialogXPath);
         // A null result counts as a failure even without an exception.
         error = dialog==null;
         exception = null;
      }
      catch (Exception e) {
         dialog = null;
         error = true;
         exception = e;
      } finally {
         if (root!=null) {
            root.setCursor(oldCursor);
         }
      }
      // The dialogSource fallback runs only after the XPath lookup has failed.
      if (error && dialogSource!=null) {
         try {
            if (root!=null) {
               root.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            }
            XUI xui = getXUI();
            Element loaded = (Element)xui.loadXML(dialogSource);
            Element element = getTarget();
            VDocument document = (VDocument)element.getOwnerDocument();
            dialog = document.importNode(loaded, true, 0);
            if (dialog==null) {
               errorMsg = "Dialog source is invalid";
               exception = null;
            }
            else {
               XUI.appendChildResolveOnce(element,
                                          dialog);
               error = false;
            }
         }
         catch (Exception e) {
            errorMsg = "Dialog source is invalid";
            exception = e;
         } finally {
            if (root!=null) {
               root.setCursor(oldCursor);
            }
         }
      }
      if (error) {
         getXUI().logn(Level.SEVERE, errorMsg, exception, getTarget(), "SELECT_NODE_FAILURE_LOG_INFO");
         return false;
      }
      return true;
   }

   /**
    * Returns the xPath to call to get the dialog.
    */
   public String getDialogXPath() {
      return dialogXPath;
   }

   /**
    * Sets the xPath to be called to get the dialog
    * @param dialogXPath The xPath in the XUI to be called to get the dialog
    */
   public void setDialogXPath(String dialogXPath) {
      this.dialogXPath = dialogXPath;
   }

   public String getDialogSource() {
      return dialogSource;
   }

   public void setDialogSource(String dialogSource) {
      this.dialogSource = dialogSource;
   }

   /**
    * Get the close value for the dialog.
    * @return The value stored by the dialog when it is closed
    */
   public String getDialogCloseValue() {
      // "-1" is also the value that "close" maps to. It is returned while no properties have been
      // found.
      if (dialogProperties==null) {
         return "-1";
      }
      // An empty Value is first filled from the target button, so reading the close value can also
      // write it.
      String val = dialogProperties.getAttribute("Value");
      if (!val.equals(""))
         return val;
      setDialogCloseValue();
      return dialogProperties.getAttribute("Value");
   }

   /**
    * Set the dialog to visible or invisible
    * @param show <code>true</code> to show the dialog
    */
   public void setDialogVisible(boolean show) {
      // A dynamic dialog always finds its properties again; any other dialog reuses the cached
      // ones.
      if (dynamicDialog) {
         findDialogProperties();
      }
      else {
         getDialogProperties();
      }
      
      if (show) {
         // An already visible dialog is set to "false" first, so that setting "true" is always a
         // real change of value.
         if (dialogProperties.getAttribute("Visible").equals("true")) {
            dialogProperties.setAttribute("Visible", "false");
         }
         dialogProperties.setAttribute("Visible", "true");
      }
      else {
         dialogProperties.setAttribute("Visible", "false");
      }
   }

   /**
    * Set the close value for the dialog from the text of the target button,
    * or "close" if the target is not a button. Ok values and yes map to 0,
    * no to 1, cancel to 2 and close to -1.
    */
   public void setDialogCloseValue() {
      // Only a button supplies its Text. Any other target closes with "close", which maps to -1.
      if (getTarget().getNodeName().equals("class:JButton")) {
         String buttonAction = getTargetProperties().getAttribute("Text");
         setDialogCloseValue(buttonAction);
      }
      else
         setDialogCloseValue("close");
   }

   public void setDialogCloseValue(String buttonAction) {
      // Texts outside these sets are stored unchanged.
      if (okValues.contains(buttonAction))
         buttonAction = "0";
      else if (buttonAction.equalsIgnoreCase("Yes"))
         buttonAction = "0";
      else if (buttonAction.equalsIgnoreCase("NO"))
         buttonAction = "1";
      else if (buttonAction.equalsIgnoreCase("Cancel"))
         buttonAction = "2";
      else if (buttonAction.equalsIgnoreCase("Close"))
         buttonAction = "-1";
      if (dialogProperties==null)
         dialogProperties = findDialogProperties();
      dialogProperties.setAttribute("Value", buttonAction);
   }

   /**
    * Checks to see if the dialog exists.
    * @return True if the dialog exists
    */
   public boolean isDialogExist() {
      return loadDialog();
   }

   /**
    * The close value is reset to -1 before showing, so a dialog dismissed without a button reads
    * as closed.
    */
   protected void openDialogImpl() {
      setDialogCloseValue("close");
      setDialogVisible(true);
      if (getDialog().getNodeName().equals("class:XUIDialogOptionPane")) {
         setDialogVisible(false);
      }      
   }

   public void openDialog() {
      // This listener is on the stack while openDialogImpl runs, so getStackParentComponent and
      // doClose can find it. finally pops it even if opening throws.
      push(this, null, null, null);
      try {
         openDialogImpl();
      }
      finally {
         pop();
      }
   }

   /**
    * Handles a listened to event. Events that are not allowed by
    * {@link #isEventAllowed(Event)} are stopped.
    */
   public void handleEvent(Event evt) {
      if (!checkTarget(evt)) {
         return;
      }
      if (!isEventAllowed(evt)) {
         setStopEvent(true);
         return;
      }
      super.handleEvent(evt);
   }

   public boolean isEventAllowed(Event evt) {
      String eventType = evt.getType();
      // A click passes only with the configured click count and button 1, whatever modifier keys
      // are held (the button field carries the AWT modifiers). Key events pass only for Enter. All
      // other event types pass.
      if (eventType.equals("click")) {
         if (((UIEvent)evt).getDetail()!=clickCount ||
             (((MouseEvent)evt).getButton()&InputEvent.BUTTON1_MASK)==0)
            return false;
      }
      else if (eventType.equals("keydown") ||
               eventType.equals("keyup")) {
         if (((KeyEvent)evt).getKeyVal()!=java.awt.event.KeyEvent.VK_ENTER) {
            return false;
         }
      }
      return true;
   }
   
   /** 
    * Whether the dialog should be closed.
    */
   private boolean close;

   public void setClose(boolean close) {
      this.close = close;
   }

   public boolean isClose() {
      return this.close;
   }

   /**
    *  Closes the dialog
    */
   public void closeDialog() {
      Object o = getDialogObject();
      if (o instanceof XUIDialog) {
         XUIDialog dialog = (XUIDialog)o;
         setDialogVisible(false);
         dialog.setVisible(false);
      }
   }

   /**
    * Returns the java Object for the dialog, or null when the listener has no dialog.
    */
   public Object getDialogObject() {
      Node dialogNode = getDialog();
      if (dialogNode==null)
         return null;
      Bridge bridge = getBridge((Element)dialogNode);
      return bridge.getObject();
   }

   /**
    * Returns the parent of all items for the dialog
    * @return The element containing all the items for the dialog
    */
   public Element getItems() {
      try {
         // "/.." selects the parent of the first matching item, e.g. "dialog/items/item/.." gives
         // the items element.
         return (Element)XUIPath.getNode(getTarget(), itemsXPath+"/..");
      }
      catch (Exception e) {
         getXUI().logn(Level.SEVERE, "Exception caught while selecting node", e, getTarget(), "SELECT_NODE_FAILURE_LOG_INFO");
         return null;
      }
   }

   public NodeList getItemsNodeList() {
      try {
         return XUIPath.getNodes(getTarget(), itemsXPath);
      }
      catch (Exception e) {
         getXUI().logn(Level.SEVERE, "Exception caught while selecting node list", e, getTarget(), "SELECT_NODE_LIST_FAILURE_LOG_INFO");
         return null;
      }
   }

   /**
    * Get the parent component of the dialog.
    * @return The parent component
    */
   public Component getParentComponent() {
      Object o = getDialogObject();
      if (o==null)
         return null;
      return ((Component)o).getParent();
   }

   /**
    * Sets the value of an item from its <code>source</code> attribute, or
    * from evaluating its <code>xpath</code> attribute against the items
    * element, or to an empty string otherwise.
    */
   protected void initItem(Element items, Element item) {
      if (item.hasAttribute("source")) {
         item.setAttribute("value", item.getAttribute("source"));
      }
      else if (item.hasAttribute("xpath")) {
         String xpathString = item.getAttribute("xpath");
         String newValue;
         try {
            newValue =
               XUIPath.getString(items, xpathString);
         }
         catch (Exception e) {
            newValue = null;
            getXUI().logn(Level.SEVERE, "Exception caught while selecting string", e, getTarget(), "SELECT_STRING_FAILURE_LOG_INFO");
         }
         item.setAttribute("value", newValue);
      }
      else
         item.setAttribute("value", "");
   }

   public void initItems() {
      if (isInitItems()) {
         Element items = getItems();
         if (items!=null) {
            // Only direct "item" element children of the items element are initialised, whatever
            // itemsXPath selects.
            Node child = items.getFirstChild();
            while (child!=null) {
               if (child.getNodeType()==Node.ELEMENT_NODE &&
                   "item".equals(child.getNodeName())) {
                  Element item = (Element)child;
                  initItem(items, (Element)child);
               }
               child = child.getNextSibling();
            }
         }
      }
   }

   public boolean isInitItems() {
      return initItems;
   }

   public void setInitItems(boolean init) {
      this.initItems = init;
   }
   
}
