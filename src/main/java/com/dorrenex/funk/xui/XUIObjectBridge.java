/*
 * Base for bridges that tie an XUI element to a Java object, supplying target lookup by path and
 * reflective choice of a method or constructor for given argument classes. Subclasses supply
 * getObject and createErrorObject; initializeObject builds the object and passes it to setObject,
 * falling back to the error object when no constructor fits or construction throws. Failures are
 * reported through the XUI error log. The AWT, button, int and object accessors here only report
 * an error, and subclasses that support them override them.
 */
package com.dorrenex.funk.xui;

import java.awt.Component;
import java.lang.reflect.Constructor;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.List;

import javax.swing.AbstractButton;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A XUIObjectBridge
 */
abstract class XUIObjectBridge extends XUIBridge
{
  //
  //---------------------------
  // Constants
  //---------------------------
  //

  // The error type used when a ui-reference has no default object.
  static final String NO_DEFAULT_OBJECT_ERROR =
    "NO_DEFAULT_OBJECT_ERROR";

  private static final String IS_NOT_JAVA_VALUE_ERROR =
    "IS_NOT_JAVA_VALUE_ERROR";

  private static final String REF_TARGET_MUST_BE_ELEMENT_ERROR =
    "REF_TARGET_MUST_BE_ELEMENT_ERROR";

  private static final String NOT_AN_INT_ERROR =
    "NOT_AN_INT_ERROR";

  private static final String NOT_AN_OBJECT_ERROR =
    "NOT_AN_OBJECT_ERROR";

  private static final String REF_TARGET_ERROR =
    "REF_TARGET_ERROR";

  private static final String GET_METHOD_ERROR =
    "GET_METHOD_ERROR";

  private static final String GET_CONSTRUCTOR_ERROR =
    "GET_CONSTRUCTOR_ERROR";

  private static final String IS_NOT_SWING_ERROR =
    "IS_NOT_SWING_ERROR";

  private static final String IS_NOT_ABSTRACT_BUTTON_ERROR =
    "IS_NOT_ABSTRACT_BUTTON_ERROR";

  private static final String COULD_NOT_CONSTRUCT_ERROR =
    "COULD_NOT_CONSTRUCT_ERROR";

  //
  //---------------------------
  // Constructor
  //---------------------------
  //

  /**
   * Creates a xui object bridge for the
   * specified element.
   *
   * @param element The element associated with this bridge.
   */
  XUIObjectBridge(Element element)
  {
    super(element);
  }

  //
  //---------------------------
  // Abstract Methods
  //---------------------------
  //

  abstract Object getObject();

  abstract Object createErrorObject();

  //
  //---------------------------
  // Overrides
  //---------------------------
  //

  void resolve()
  {
    // Nothing to resolve.
  }

  String getArgumentsTag()
  {
    return "init";
  }

  XUIObjectBridge asaXUIObjectBridge()
  {
    return this;
  }

  /**
   * Default for bridges that are not components: it logs the error and returns null, so callers
   * must handle a null component.
   */
  Component getAWTComponent()
  {
    XUI xui = XUI.getXUI(element);
    xui.error(IS_NOT_SWING_ERROR, element, null,
              "This is not a Java AWT component.");
    return null;
  }

  AbstractButton getAbstractButton()
  {
    XUI xui = XUI.getXUI(element);
    xui.error(IS_NOT_ABSTRACT_BUTTON_ERROR, element, null,
              "This is not a Java AbstractButton.");
    return null;
  }

  /**
   * The class comes from the current object, so a bridge whose object is null reports an error and
   * yields null instead of a declared type.
   */
  Class getBridgeClass()
  {
    Object object = getObject();
    if (object == null) {
      XUI xui = XUI.getXUI(element);
      xui.error(IS_NOT_JAVA_VALUE_ERROR, element, null,
                "This element is neither a Java object nor a Java primitive value.");
      return null;
    }
    return object.getClass();
  }

  //
  //---------------------------
  // Methods
  //---------------------------
  //

  Node selectTarget(String path)
  {
    // A thrown evaluation error and an empty selection are both reported under REF_TARGET_ERROR,
    // and in both cases the returned node is null.
    Node node = null;
    boolean error = false;
    Exception thrown = null;
    try {
      node = XUIPath.getNode(element, path);
      error = node == null;
    }
    catch(Exception ex) {
      error = true;
      thrown = ex;
    }
    if (error) {
      XUI xui = getXUI();
      xui.error(REF_TARGET_ERROR, element, thrown,
                "Could not find the target for this reference element.");
    }
    return node;
  }

  Object getTargetObject(Node node)
  {
    // A non-element target is reported and yields null; a missing bridge, or one that is not an
    // object bridge, yields null with no error.
    if (node.getNodeType() != Node.ELEMENT_NODE) {
      XUI xui = getXUI();
      xui.error(REF_TARGET_MUST_BE_ELEMENT_ERROR, element, null,
                "The target of an this reference element "+
                " must be an element.");
      return null;
    }
    XUIBridge bridge = XUI.getBridge((Element)node);
    if (bridge == null) {
      return null;
    }
    if (bridge.asaXUIObjectBridge() == null) {
      return null;
    }
    return bridge.asaXUIObjectBridge().getObject();
  }

  //
  // Private methods
  //

  private boolean doArgumentsMatch(Method testMethod, Method method, List argClasses)
  {
    return doArgumentsMatch(testMethod.getParameterTypes(),
                            method != null
                            ? method.getParameterTypes() : null,
                            argClasses);
  }

  private boolean doArgumentsMatch(Constructor testConstructor,
                                   Constructor constructor, List argClasses)
  {
    return doArgumentsMatch(testConstructor.getParameterTypes(),
                            constructor != null ?
                            constructor.getParameterTypes() : null,
                            argClasses);
  }

  private boolean doArgumentsMatch(Class[] testTypes, Class[] types, List argClasses)
  {
    int n1 = testTypes.length;
    // A null argument list counts as zero arguments, so only parameterless members match it.
    int n2 = argClasses != null ? argClasses.size() : 0;
    if (n1 != n2) return false;
    for (int i = 0; i < n2; i++) {
      Class testType = testTypes[i];
      Class argClass = (Class)argClasses.get(i);
      // Primitive parameters need the exact primitive class, so Integer.class does not match an
      // int parameter, while Integer.TYPE does.
      if (testType.isPrimitive()) {
        if (!testType.equals(argClass)) return false;
      }
      else if (!testType.isAssignableFrom(argClass)) {
        return false;
      }
      else if (types != null) {
        // Only accept a candidate at least as specific as the current one.
        Class type = types[i];
        if (!type.isAssignableFrom(testType)) return false;
      }
    }
    return true;
  }

  Member getMethodOrConstructor(Class clazz, String methodName,
                                     List argClasses, List args)
  {
    Class[] classes = argClasses != null ?
                      (Class[])argClasses.toArray(new Class[argClasses.size()]) : null;
    Member member = null;
    Exception thrown = null;
    try {
      // A null methodName switches the search from public methods to public constructors.
      if (methodName != null) {
        Method[] methods = clazz.getMethods();
        int      n = methods.length;
        Method   method = null;
        for (int i = 0; i < n; i++) {
          Method testMethod = methods[i];
          // Candidates are scanned in reflection order, and an acceptable one replaces the current
          // choice only if each parameter is at least as specific; for incomparable candidates the
          // pick therefore depends on that order.
          if (testMethod.getName().equals(methodName)
              && doArgumentsMatch(testMethod, method, argClasses)) {
            method = testMethod;
          }
        }
        member = method;
      }
      else {
        Constructor[] constructors = clazz.getConstructors();
        int           n = constructors.length;
        Constructor   constructor = null;
        for (int i = 0; i < n; i++) {
          Constructor testConstructor = constructors[i];
          if (doArgumentsMatch(testConstructor, constructor, argClasses)) {
            constructor = testConstructor;
          }
        }
        member = constructor;
      }
    }
    catch(Exception ex) {
      thrown = ex;
    }
    // No match and a reflection exception are logged alike, as a method or a constructor lookup
    // failure, and null is returned.
    if (member == null) {
      XUI xui = getXUI();
      xui.error(methodName != null ?
                GET_METHOD_ERROR : GET_CONSTRUCTOR_ERROR,
                element, thrown,
                (methodName != null ? "Method '"+methodName+"' of" : "Constructor for")+
                " class '"+clazz.getName()+
                "' could not be gotten.");
    }
    return member;
  }

  /**
   * Initializes the object associated with this bridge.
   *
   * @param xui The current XUI instance.
   * @param clazz The class of the object.
   * @param argClasses The list of classes representing the arguments types.
   * @param args The list of argument values to pass in when instantiating the object.
   */
  void initializeObject(XUI xui, Class clazz, List argClasses, List args)
  {
    Object object = null;
    try {
      // A null args list means the no-argument constructor through Class.newInstance, whatever
      // argClasses holds.
      if (args == null) {
        object = clazz.newInstance();
      }
      else {
        Constructor constructor =
          (Constructor)getMethodOrConstructor(clazz, null, argClasses, args);
        // getMethodOrConstructor has already logged the missing constructor, so the error object
        // is used without a second report.
        if (constructor == null) {
          object = createErrorObject();
        }
        else {
          object = constructor.newInstance(args.toArray());
        }
      }
      // Logs each created object as a warning, including an error object from a failed constructor
      // lookup.
      xui.warn("*", element, null, "NEW OBJECT = "+object);
    }
    catch(Exception ex) {
      // Any failure, including an exception thrown by the constructor itself, is logged and
      // replaced by the error object, so setObject always runs.
      xui.error(COULD_NOT_CONSTRUCT_ERROR, element, ex,
                "Object of class '"+clazz.getName()+"' could not be constructed.");
      object = createErrorObject();
    }
    // The default setObject only reports an error, so subclasses that keep an object must override
    // it.
    setObject(object);
  }

  void setInt(int value)
  {
    // The value is ignored; only bridges that override setInt accept an int.
    XUI xui = getXUI();
    xui.error(NOT_AN_INT_ERROR, element, null,
              "This is not an 'int' element.");
  }

  boolean bridgeTypeNeedsObjectInitialization()
  {
    // Parent bridges override this to return true.
    return false;
  }

  void setObject(Object object)
  {
    XUI xui = getXUI();
    xui.error(NOT_AN_OBJECT_ERROR, element, null,
              "This is not a java.lang.Object element.");
  }
}
