/*
 * Bridges one DOM element to a Swing or XUI object. createObject builds the object from the
 * element's resolved class and optional init arguments, createObjectEventListeners attaches a
 * single listener to its supported event sets, and the descriptor methods use factories named by
 * system properties or fall back to the default descriptors. isDOMChild, addDOMChild,
 * getDOMChildIndex and removeDOMChild keep the object's children in step with DOM children, each
 * testing the container's type in the same fixed order. Shared static state is a lazily filled
 * cache of Class objects and a set of container classes whose component count did not grow by
 * exactly one on an add.
 */
package com.dorrenex.funk.xui.beandom.bridges;

import com.dorroto.logging.Level;
import com.dorrenex.funk.xui.XUI;
import com.dorrenex.funk.xui.beandom.AttributePropertyDescriptorFactory;
import com.dorrenex.funk.xui.beandom.Beandom;
import com.dorrenex.funk.xui.beandom.BeandomConversionException;
import com.dorrenex.funk.xui.beandom.Bridge;
import com.dorrenex.funk.xui.beandom.DOMAttrPropertyDescriptor;
import com.dorrenex.funk.xui.beandom.DOMBridge;
import com.dorrenex.funk.xui.beandom.DOMElementPropertyDescriptor;
import com.dorrenex.funk.xui.beandom.DOMPropertyDescriptor;
import com.dorrenex.funk.xui.beandom.ElementPropertyDescriptorFactory;
import com.dorrenex.funk.xui.beandom.SwingConverters;
import com.dorrenex.funk.xui.ui.ListGroup;
import com.dorrenex.funk.xui.ui.UI;
import com.dorrenex.funk.xui.ui.XUIAggregatingContainer;
import com.dorrenex.funk.xui.ui.XUIContainer;
import com.dorrenex.funk.xui.ui.XUINumberSpinner;
import com.dorrenex.funk.xui.ui.XUIPasswordField;
import com.dorrenex.funk.xui.ui.XUIScrollPaneList;
import com.dorrenex.funk.xui.ui.XUIString;
import com.dorrenex.funk.xui.ui.XUITextField;
import com.dorrenex.funk.xui.ui.XUIValidityGroup;
import com.dorrenex.funk.xui.vdom.VDocument;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.beans.BeanInfo;
import java.beans.EventSetDescriptor;
import java.beans.Introspector;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Every child operation assumes getObject() already holds the object built by createObject; the
 * container tests all run against that object.
 */
public class DOMToSwingBridge extends DOMBridge {
   private static final String BROKEN_SWING_CONTAINER_LOG_INFO = 
      "BROKEN_SWING_CONTAINER_LOG_INFO";
   private static final String OBJECT_CREATION_EXCEPTION_LOG_INFO = 
      "OBJECT_CREATION_EXCEPTION_LOG_INFO";
   private static final String COULD_NOT_CREATE_OBJECT_LOG_INFO = 
      "COULD_NOT_CREATE_OBJECT_LOG_INFO";
   /**
    * Container classes whose component count did not match after an add. Created lazily and read
    * or changed only while holding the lock on the DOMToSwingBridge Class object, so the check and
    * the insert in checkContainerComponentCount happen together.
    */
   private static Set brokenClasses;

   /**
    * Called right after an add with the count taken before the add plus one. For example, a panel
    * that had 3 components must now report 4; if it reports 3 or 5, its class is recorded and an
    * INFO entry is logged. The entry is logged only the first time a class is recorded, and
    * getDOMChildIndex refuses recorded classes from then on. Aggregating containers are skipped
    * because getDOMChildIndex searches their aggregate components, not their plain component list.
    */
   private void checkContainerComponentCount(final Container master, final int expectedCount) {
      if (!(master instanceof XUIAggregatingContainer)) {
         if (master.getComponentCount() != expectedCount) {
            final Class masterClass = master.getClass();
            synchronized (domToSwingBridgeClass == null ?
               domToSwingBridgeClass = classForName("com.dorrenex.funk.xui.beandom.bridges.DOMToSwingBridge") :
               domToSwingBridgeClass) {
               Set classes = brokenClasses;
               if (classes == null) {
                  brokenClasses = classes = new HashSet();
               }
               if (!classes.contains(masterClass)) {
                  classes.add(masterClass);
                  String message = "Broken Swing container: '" + masterClass.getName() + "'";
                  final VDocument vdoc = (VDocument) getXUI().getDocument();
                  vdoc.logn(Level.INFO, message, null, this.getDOMElement(), BROKEN_SWING_CONTAINER_LOG_INFO);
               }
            }
         }
      }
   }



   public DOMToSwingBridge(final Element domElement, final XUI xui) {
      super(domElement, xui);
   }
   /**
    * Set by createObjectEventListeners; the same instance is registered for every matching event
    * set.
    */
   private DOMToSwingListener listener = null;
   static Class[] noTypes = new Class[0];
   static Object[] noArgs = new Object[0];
   /**
    * Resolved once when the class initializes. It is null when the system property is unset or
    * loading fails, and createDOMAttrPropertyDescriptor then always uses the default descriptor.
    */
   final static AttributePropertyDescriptorFactory attrDescriptorFactory = getAttributePropertyDescriptorFactory();
   /**
    * Loads a class object whose name is defined by the system property
    * <code>com.dorroto.xui.beandom.AttributePropertyDescriptorFactory</code>.
    */
   /**
    * A scroll-pane list is unwrapped to its inner JList, since a ListGroup holds JLists.
    */
   private static JList listOf(Object bridgeObject) {
      // Any other object type makes the cast throw ClassCastException, so ListGroup children must
      // be a JList or a scroll-pane list.
      return bridgeObject instanceof XUIScrollPaneList ? ((XUIScrollPaneList) bridgeObject).getList() : (JList) bridgeObject;
   }

   private static AttributePropertyDescriptorFactory getAttributePropertyDescriptorFactory() {
      // The named class is instantiated through its public no-argument constructor. A missing
      // class, a class of the wrong type or a failed constructor is printed and yields null, so
      // static initialization still completes.
      final String name = System.getProperty("com.dorroto.xui.beandom.AttributePropertyDescriptorFactory");
      AttributePropertyDescriptorFactory factory = null;
      if (name != null) {
         try {
            factory = (AttributePropertyDescriptorFactory) Class.forName(name).newInstance();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
      return factory;
   }
   /**
    * Resolved once at class initialization with the same rules as the attribute factory; null
    * means the default element descriptors are used.
    */
   final static ElementPropertyDescriptorFactory elementDescriptorFactory = getElementPropertyDescriptorFactory();
   /**
    * Loads a class object whose name is defined by the system property
    * <code>com.dorroto.xui.beandom.ElementPropertyDescriptorFactory</code>.
    */
   private static ElementPropertyDescriptorFactory getElementPropertyDescriptorFactory() {
      // Failures are printed and yield null rather than stopping class initialization.
      final String name = System.getProperty("com.dorroto.xui.beandom.ElementPropertyDescriptorFactory");
      ElementPropertyDescriptorFactory factory = null;
      if (name != null) {
         try {
            factory = (ElementPropertyDescriptorFactory) Class.forName(name).newInstance();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
      return factory;
   }

   /**
    * The configured factory gets the first chance; if it is absent or returns null, a
    * DOMToSwingAttrPropertyDescriptor for this bridge is built instead.
    */
   public DOMPropertyDescriptor createDOMAttrPropertyDescriptor(final Attr domAttr) {
      final String propertyName = getObject().getClass().getName() + ":" + domAttr.getName();
      DOMAttrPropertyDescriptor propertyDescriptor = null;
      if (attrDescriptorFactory != null) {
         propertyDescriptor = attrDescriptorFactory.newPropertyDescriptor(
            this, domAttr);
         if (propertyDescriptor != null) {
            return propertyDescriptor;
         }
      }
      
      // Fall back to the default descriptor when no factory supplied one.
      if (propertyDescriptor == null) {
         propertyDescriptor = new DOMToSwingAttrPropertyDescriptor(this, domAttr);
      }
      return propertyDescriptor;
   }
   
   
   /**
    * Same order as the attribute case: a non-null descriptor from the factory wins, otherwise a
    * DOMToSwingElementPropertyDescriptor is built.
    */
   public DOMPropertyDescriptor createDOMElementPropertyDescriptor(final Element domElement) {
      final String propertyName = getObject().getClass().getName() + ":" + domElement.getTagName();
      DOMElementPropertyDescriptor propertyDescriptor = null;
      if (elementDescriptorFactory != null) {
         propertyDescriptor = elementDescriptorFactory.newPropertyDescriptor(
            this, domElement);
         if (propertyDescriptor != null) {
            return propertyDescriptor;
         }
      }

      // Fall back to the default descriptor when no factory supplied one.
      if (propertyDescriptor == null) {
         propertyDescriptor = new DOMToSwingElementPropertyDescriptor(this, domElement);
      }

      return propertyDescriptor;
   }   
   
   /**
    * Creates a DOMToSwingListener and registers it with the object for each
    * of the supported listener types that the object's bean info exposes.
    */
   public void createObjectEventListeners() {
      // The listener is given this bridge before any add method can hand it to the object.
      this.listener = new DOMToSwingListener();
      this.listener.setBridge(this);
      // Any exception here, including one from an add method, ends the loop, so event sets later
      // in the descriptor array are then left without the listener.
      try {
         Class clazz = getObject().getClass();
         // Introspector derives event sets from the bean's listener add and remove methods, so
         // only types the object's class exposes that way are seen.
         BeanInfo beanInfo = Introspector.getBeanInfo(clazz);
         EventSetDescriptor[] eventSetDescriptors = beanInfo.getEventSetDescriptors();
         if (eventSetDescriptors != null) {
            for (int i = 0, n = eventSetDescriptors.length; i < n; i++) {
               EventSetDescriptor eventSetDescriptor = eventSetDescriptors[i];
               Class listenerType = eventSetDescriptor.getListenerType();
               // Each listener type is compared by identity with a cached Class object, loaded on
               // first evaluation. Because of short-circuiting, later fields stay null until a
               // comparison actually reaches them.
               if (listenerType == (actionListenerClass == null ? actionListenerClass = classForName("java.awt.event.ActionListener") : actionListenerClass) ||
                  listenerType == (caretListenerClass == null ? caretListenerClass = classForName("javax.swing.event.CaretListener") : caretListenerClass) ||
                  listenerType == (componentListenerClass == null ? componentListenerClass = classForName("java.awt.event.ComponentListener") : componentListenerClass) ||
                  listenerType == (containerListenerClass == null ? containerListenerClass = classForName("java.awt.event.ContainerListener") : containerListenerClass) ||
                  listenerType == (documentListenerClass == null ? documentListenerClass = classForName("javax.swing.event.DocumentListener") : documentListenerClass) ||
                  listenerType == (focusListenerClass == null ? focusListenerClass = classForName("java.awt.event.FocusListener") : focusListenerClass) ||
                  listenerType == (itemListenerClass == null ? itemListenerClass = classForName("java.awt.event.ItemListener") : itemListenerClass) ||
                  listenerType == (keyListenerClass == null ? keyListenerClass = classForName("java.awt.event.KeyListener") : keyListenerClass) ||
                  listenerType == (listSelectionListenerClass == null ? listSelectionListenerClass = classForName("javax.swing.event.ListSelectionListener") : listSelectionListenerClass) ||
                  listenerType == (mouseListenerClass == null ? mouseListenerClass = classForName("java.awt.event.MouseListener") : mouseListenerClass) ||
                  listenerType == (mouseMotionListenerClass == null ? mouseMotionListenerClass = classForName("java.awt.event.MouseMotionListener") : mouseMotionListenerClass) ||
                  listenerType == (windowListenerClass == null ? windowListenerClass = classForName("java.awt.event.WindowListener") : windowListenerClass)) {
                  Method addMethod = eventSetDescriptor.getAddListenerMethod();
                  // The one listener object is passed to every matching add method, so reflection
                  // accepts it only for listener interfaces DOMToSwingListener implements.
                  addMethod.invoke(getObject(), new Object[]{ listener });
               }
            }
         }
      } catch (Exception e) {
         Beandom.printTodoErrors(e);
      }
   }


    /**
     * A constructor matches only if the parameter count equals the argument count and each
     * argument fits its parameter. Integer arguments are checked as int. With arguments "abc" and
     * Integer 5, (String, int) and (Object, int) match, but (String, Integer) and (String, long)
     * do not.
     */
    private boolean doArgumentsMatchConstructor(Constructor n, List arguments) {
        
      Class[] types = n.getParameterTypes();
      int ntypes = types.length;
      int narguments = arguments.size();
      if (ntypes != narguments) {
         return false;
      }

      for (int i = 0; i < narguments; ++i) {
         Class type = types[i];
         Object argument = arguments.get(i);
         Class argumentType = argument != null ? argument.getClass() : null;
         if (argumentType == (integerClass == null ? integerClass = classForName("java.lang.Integer") : integerClass)) {
            argumentType = int.class;
         }

         // A null argument never fits a primitive parameter.
         if (argument == null && type.isPrimitive() || 
            !type.isAssignableFrom(argumentType)) {

            return false;
         }
      }
         
      return true;
   }
   
   /**
    * With an argument list, every public constructor is tested and the last match in
    * getConstructors order is used; that order is not specified by the reflection API. Reflection
    * unboxes Integer arguments for int parameters. Any exception goes back to createObject, which
    * logs it and substitutes a placeholder.
    */
   private void checkClass(Class clazz, List arguments) throws InstantiationException, IllegalAccessException,
      IllegalArgumentException, InvocationTargetException {

      if (arguments != null) {
         Constructor domConstructor = null;

         Constructor[] constructors = clazz.getConstructors();
         int n = constructors.length;
         for (int i = 0; i < n; ++i) {
            Constructor currentDomConstructor = constructors[i];
            if (doArgumentsMatchConstructor(currentDomConstructor, arguments)) {
               domConstructor = currentDomConstructor;
            }
         }
         
         // An empty argument list matches only a public no-argument constructor.
         setObject(domConstructor.newInstance(arguments.toArray()));
      } else {
         // Works only if the class has a no-argument constructor.
         setObject(clazz.newInstance());
      }
   }

   /**
    * An optional init child supplies constructor arguments, one per element child in document
    * order; text and other non-element nodes are skipped.
    */
   public void createObject() {
      final XUI xui = getXUI();
      final Element element = getDOMElement();

      Element initElement = null;
      List arguments = null;

      if ((initElement = 
         XUI.getChildElement(element, "init")) != null) {

         Node domChild = initElement.getFirstChild();
         if (domChild != null) {
            // The list is created as soon as init has any child node, even whitespace text alone.
            // It then stays empty and a public no-argument constructor is looked up through the
            // matching path.
            arguments = new ArrayList();
            for (; domChild != null; domChild = domChild.getNextSibling()) {
               if (domChild.getNodeType() == Node.ELEMENT_NODE) {
                  Element domChildElement = (Element) domChild;

                  // An element that is not bridgeable and is neither string nor int is passed as
                  // the DOM element itself.
                  Object argument = domChild;// this is just as a default!
                  if (Bridge.isElementBridgeable(domChildElement)) {
                     Bridge childBridge = 
                        Bridge.getOrCreateBridge(domChildElement, xui);

                     // Indirection bridges are followed to their targets until a bridge that is
                     // not an Indirection is reached, and that bridge's object becomes the
                     // argument.
                     while (childBridge instanceof Indirection) {
                        final Element delegateElement = ((Indirection) childBridge).getTargetDOMElement();
                        
                        childBridge = 
                           Bridge.getOrCreateBridge(delegateElement, xui);
                     }
                     argument = childBridge.getObject();
                  } else if ("string".equals(domChildElement.getNodeName())) {
                     // For example, a string element with value="OK" gives the String "OK"; with
                     // no value attribute, the DOM getAttribute call returns an empty string.
                     argument = domChildElement.getAttribute("value");
                  } else if ("int".equals(domChildElement.getNodeName())) {
                     try {
                        // For example, an int element with value="42" gives Integer 42, which
                        // matches an int parameter; a value of "4x" is reported and replaced by 0.
                        argument = new Integer(domChildElement.getAttribute("value"));
                     } catch (NumberFormatException nfe) {
                        Beandom.printTodoErrors(nfe);

                        argument = new Integer(0);
                     }
                  }
                  arguments.add(argument);
               }
            }
         }
      }

      Class clazz = null;
      try {
         // The class is resolved by the XUI instance from the element and its local name.
         clazz = xui.getClass(element, element.getLocalName(), false);

         checkClass(clazz, arguments);
      } catch (Exception e) {
         final VDocument vdoc = (VDocument) getXUI().getDocument();
         vdoc.logn(Level.SEVERE, "Could not create object", e, getDOMElement(), COULD_NOT_CREATE_OBJECT_LOG_INFO);
      
         // Use a red placeholder panel in place of the object that failed.
         final JPanel placeholder = new JPanel();
         placeholder.setBackground(Color.red);
         setObject(placeholder);
      }
   }
   
   /**
    * All four conversions delegate to SwingConverters, so this bridge adds no type-specific rules
    * of its own.
    */
   public String convertObjectToString(Class type, Object value) {
      return SwingConverters.convertObjectToString(type, value);
   }
   
   public Object convertStringToObject(Class type, String value) throws BeandomConversionException {
      return SwingConverters.convertStringToObject(type, value);
   }
   
   public Element convertObjectToElement(Class type, Object value) {
      return SwingConverters.convertObjectToElement(type, value);
   }
   
   public Object convertElementToObject(Class type, Element e) throws BeandomConversionException {
      return SwingConverters.convertElementToObject(type, e);
   }
   
   
   /**
    * Reads the child's optional constraints element. Its first element child is bridged and that
    * bridge's object is the layout constraint; any further element children are ignored. The
    * result is null when there is no constraints element or it holds no element children.
    */
   private Object getConstraints(Element domElement, XUI xui) {
      Element constraintsElement = XUI.getChildElement(domElement, "constraints");
      if (constraintsElement != null) {
         Element constraintsElementElement = null;
         for (Node constraintsElementNode = constraintsElement.getFirstChild(); constraintsElementNode != null; constraintsElementNode = constraintsElementNode.getNextSibling()) {
            if (constraintsElementNode.getNodeType() == Node.ELEMENT_NODE) {
               constraintsElementElement = (Element) constraintsElementNode;
               break;
            }
         }
         if (constraintsElementElement != null) {
            final DOMBridge bridge = (DOMBridge) Bridge.getOrCreateBridge(constraintsElementElement, xui);
            return bridge.getObject();
         } else {
            return null;
         }
      } else {
         return null;
      }
   }
   
   /**
    * The superclass check must pass first; the container object's type then decides, and the first
    * matching branch wins. Container objects of any other type raise an error instead of returning
    * false.
    */
   public boolean isDOMChild(Element domElement) {
      if (!super.isDOMChild(domElement)) {
         return false;
      }
      
      final XUI xui = getXUI();
      final Bridge bridge = Bridge.getOrCreateBridge(domElement, xui);
      final Object containerObject = this.getObject();
      // Only buttons can join a ButtonGroup.
      if (containerObject instanceof ButtonGroup) {
         return bridge.getObject() instanceof AbstractButton;
      } else if (containerObject instanceof XUIValidityGroup) {
         // A validity group accepts the listed input types and nested validity groups.
         return bridge.getObject() instanceof XUITextField || bridge.getObject() instanceof XUIPasswordField || bridge.getObject() instanceof JComboBox || bridge.getObject() instanceof JCheckBox || bridge.getObject() instanceof JRadioButton || bridge.getObject() instanceof XUINumberSpinner || bridge.getObject() instanceof JButton || bridge.getObject() instanceof JList || bridge.getObject() instanceof XUIValidityGroup;
      } else if (containerObject instanceof ListGroup) {
         return bridge.getObject() instanceof XUIScrollPaneList || bridge.getObject() instanceof JList;
      } else if (containerObject instanceof XUIContainer) {
         // Any bridged object may join an XUIContainer; strings are unwrapped at add, index and
         // remove time.
         return true;
      } else if (containerObject instanceof Container) {
         return bridge.getObject() instanceof Component;
      } else {
         throw Beandom.todoErrors("Unknown container type: " + containerObject.getClass().getName());
      }
   }
   
   /**
    * The index is used only by the XUIContainer and Container branches; ButtonGroup, validity
    * group and ListGroup children are always appended. ButtonGroup and ListGroup children must
    * have no constraints. A validity group receives the DOM element rather than its object.
    */
   public void addDOMChild(int index, Element domElement) {
      Beandom.assertThat(isDOMChild(domElement));
      
      final XUI xui = getXUI();
      final Bridge bridge = Bridge.getOrCreateBridge(domElement, xui);
      final Object containerObject = this.getObject();
      if (containerObject instanceof ButtonGroup) {
         final ButtonGroup ob = (ButtonGroup) containerObject;
         final AbstractButton o = (AbstractButton) bridge.getObject();
         final Object constraints = this.getConstraints(domElement, xui);
         if (constraints != null) {
            throw UI.todoErrors("ButtonGroup child constraints must be null");
         }
         ob.add(o);
      } else if (containerObject instanceof XUIValidityGroup) {
         final XUIValidityGroup ob = (XUIValidityGroup) containerObject;
         ob.add(domElement);
      } else if (containerObject instanceof ListGroup) {
         final ListGroup ob = (ListGroup) containerObject;
         final JList o = listOf(bridge.getObject());
         final Object constraints = this.getConstraints(domElement, xui);
         if (constraints != null) {
            throw UI.todoErrors("ListGroup child constraints must be null");
         }
         ob.add(o);
      } else if (containerObject instanceof XUIContainer) {
         final XUIContainer ob = (XUIContainer) containerObject;
         Object o = bridge.getObject();
         final Object constraints = this.getConstraints(domElement, xui);
         // An XUIString child is stored as its string form, so getDOMChildIndex and removeDOMChild
         // unwrap it the same way to find it.
         if (o instanceof XUIString) {
            o = ((XUIString) o).getStringAsObject();
         }
         ob.add(index, o);
      } else if (containerObject instanceof Container) {
         final Container ob = (Container) containerObject;
         final Component o = (Component) bridge.getObject();
         // AWT's Container.add would otherwise quietly detach the component from its current
         // parent.
         if (o.getParent() != null) {
            final String hint = "Component must not already have a parent when adding it to a container";
            throw Beandom.todoErrors(hint);
         }
         final Object constraints = this.getConstraints(domElement, xui);
         // The count is taken before the add so the check can require exactly one more component.
         final int componentCount = ob.getComponentCount();
         if (constraints != null) {
            ob.add(o, constraints, index);
         } else {
            ob.add(o, index);
         }
         // A mismatch records the container class, and later getDOMChildIndex calls on that class
         // fail.
         this.checkContainerComponentCount(ob, componentCount + 1);
      } else {
         throw Beandom.todoErrors("Unknown container type: " + containerObject.getClass().getName());
      }
   }
   
   
   /**
    * Appends the child under the same rules as the indexed overload.
    */
   public void addDOMChild(Element domElement) {
      Beandom.assertThat(isDOMChild(domElement));
      
      final XUI xui = getXUI();
      final Bridge bridge = Bridge.getOrCreateBridge(domElement, xui);
      final Object containerObject = this.getObject();
      if (containerObject instanceof ButtonGroup) {
         final ButtonGroup ob = (ButtonGroup) containerObject;
         final AbstractButton o = (AbstractButton) bridge.getObject();
         final Object constraints = this.getConstraints(domElement, xui);
         if (constraints != null) {
            throw UI.todoErrors("ButtonGroup child constraints must be null");
         }
         ob.add(o);
      } else if (containerObject instanceof XUIValidityGroup) {
         final XUIValidityGroup ob = (XUIValidityGroup) containerObject;
         ob.add(domElement);
      } else if (containerObject instanceof ListGroup) {
         final ListGroup ob = (ListGroup) containerObject;
         final JList o = listOf(bridge.getObject());
         final Object constraints = this.getConstraints(domElement, xui);
         if (constraints != null) {
            throw UI.todoErrors("ListGroup child constraints must be null");
         }
         ob.add(o);
      } else if (containerObject instanceof XUIContainer) {
         final XUIContainer ob = (XUIContainer) containerObject;
         Object o = bridge.getObject();
         final Object constraints = this.getConstraints(domElement, xui);
         if (o instanceof XUIString) {
            o = ((XUIString) o).getStringAsObject();
         }
         // Appends at the end; the constraints are read but not passed to the XUIContainer.
         ob.add(o);
      } else if (containerObject instanceof Container) {
         final Container ob = (Container) containerObject;
         final Component o = (Component) bridge.getObject();
         if (o.getParent() != null) {
            final String hint = "Component must not already have a parent when adding it to a container";
            throw Beandom.todoErrors(hint);
         }
         final Object constraints = this.getConstraints(domElement, xui);
         final int componentCount = ob.getComponentCount();
         if (constraints != null) {
            ob.add(o, constraints);
         } else {
            // Appends at the end, unlike the indexed overload.
            ob.add(o);
         }
         this.checkContainerComponentCount(ob, componentCount + 1);
      } else {
         throw Beandom.todoErrors("Unknown container type: " + containerObject.getClass().getName());
      }
   }
   
   /**
    * Every group type reports 0 for any child. XUIContainer uses indexOf on the unwrapped object.
    * A plain Container returns the position found by identity search, or -1 when the component is
    * absent.
    */
   public int getDOMChildIndex(Element domElement) {
      Beandom.assertThat(isDOMChild(domElement));
      
      final XUI xui = getXUI();
      final Bridge bridge = Bridge.getOrCreateBridge(domElement, xui);
      final Object containerObject = this.getObject();
      if (containerObject instanceof ButtonGroup) {
         return 0;
      } else if (containerObject instanceof XUIValidityGroup) {
         return 0;
      } else if (containerObject instanceof ListGroup) {
         return 0;
      } else if (containerObject instanceof XUIContainer) {
         final XUIContainer ob = (XUIContainer) containerObject;
         Object o = bridge.getObject();
         if (o instanceof XUIString) {
            o = ((XUIString) o).getStringAsObject();
         }
         return ob.indexOf(o);
      } else if (containerObject instanceof Container) {
         final Container container = (Container) containerObject;
         final Component component = (Component) bridge.getObject();
         
         // A recorded broken class is refused because its component list does not follow adds one
         // for one, so positions in it cannot be trusted.
         synchronized (domToSwingBridgeClass == null ? domToSwingBridgeClass = classForName("com.dorrenex.funk.xui.beandom.bridges.DOMToSwingBridge") : domToSwingBridgeClass) {
            Set classes = brokenClasses;
            Class containerClass = container.getClass();
            if (classes != null && classes.contains(containerClass)) {
               throw Beandom.todoErrors("Can't insert a component into the middle of a broken Swing container: " + containerClass.getName());
            }
         }
         
         // Aggregating containers are searched through their aggregate components, the same set
         // that checkContainerComponentCount does not count.
         if (container instanceof XUIAggregatingContainer) {
            final XUIAggregatingContainer master = (XUIAggregatingContainer) container;
            int count = master.getAggregateComponentCount();
            for (int i = 0; i < count; ++i) {
               if (component == master.getAggregateComponent(i)) {
                  return i;
               }
            }
         } else {
            int count = container.getComponentCount();
            for (int i = 0; i < count; ++i) {
               if (component == container.getComponent(i)) {
                  return i;
               }
            }
         }
         return -1;
      } else {
         throw Beandom.todoErrors("Unknown container type: " + containerObject.getClass().getName());
      }
   }
   
   
   
   /**
    * Mirrors addDOMChild's unwrapping: a validity group is given the element, a ListGroup the
    * inner JList, and an XUIContainer the string form of an XUIString. No constraint or
    * broken-class checks are made on removal.
    */
   public void removeDOMChild(Element domElement) {
      Beandom.assertThat(isDOMChild(domElement));
      
      final XUI xui = getXUI();
      final Bridge bridge = Bridge.getOrCreateBridge(domElement, xui);
      final Object containerObject = this.getObject();
      if (containerObject instanceof ButtonGroup) {
         final ButtonGroup ob = (ButtonGroup) containerObject;
         final AbstractButton o = (AbstractButton) bridge.getObject();
         ob.remove(o);
      } else if (containerObject instanceof XUIValidityGroup) {
         final XUIValidityGroup ob = (XUIValidityGroup) containerObject;
         ob.remove(domElement);
      } else if (containerObject instanceof ListGroup) {
         final ListGroup ob = (ListGroup) containerObject;
         final JList o = listOf(bridge.getObject());
         ob.remove(o);
      } else if (containerObject instanceof XUIContainer) {
         final XUIContainer ob = (XUIContainer) containerObject;
         Object o = bridge.getObject();
         if (o instanceof XUIString) {
            o = ((XUIString) o).getStringAsObject();
         }
         ob.remove(o);
      } else if (containerObject instanceof Container) {
         final Container ob = (Container) containerObject;
         final Component o = (Component) bridge.getObject();
         ob.remove(o);
      } else {
         throw Beandom.todoErrors("Unknown container type: " + containerObject.getClass().getName());
      }
   }
   
   
   /**
    * <p>Loads a class object whose name is defined by the
    * <code>name</code> parameter.  If the name denotes
    * a valid class, the class is returned.
    *
    * <p>In other words, this method returns <code>Class.forName(name)</code>,
    * turning a <code>ClassNotFoundException</code> into a NoClassDefFoundError.
    *
    * @return      the class object.
    * @param       name   the name of the class.
    */
   static Class classForName(String name) {
      Class clazz = null;
      try {
         clazz = Class.forName(name);
      } catch (ClassNotFoundException e) {
         // Being an Error, this is not caught by the Exception handler in
         // createObjectEventListeners and propagates to the caller.
         throw new NoClassDefFoundError(e.getMessage());
      }
      return clazz;
   }

   /**
    * Lazily filled Class cache used by the inline lookups above. Assignments happen outside any
    * lock; a race at most repeats a lookup, which returns the same Class object for the same name.
    */
   static Class domToSwingBridgeClass;
   static Class actionListenerClass;
   static Class caretListenerClass;
   static Class componentListenerClass;
   static Class containerListenerClass;
   static Class documentListenerClass;
   static Class focusListenerClass;
   static Class itemListenerClass;
   static Class keyListenerClass;
   static Class listSelectionListenerClass;
   static Class mouseListenerClass;
   static Class mouseMotionListenerClass;
   static Class windowListenerClass;
   /**
    * Lets constructor matching treat Integer arguments as int.
    */
   static Class integerClass;
   

}
