package com.dorrenex.funk.xui;

import java.lang.reflect.Method;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * MethodRefBridge
 */
class XUIMethodRefBridge extends XUIParentObjectBridge
{
  //
  //--------------
  // Constants
  //--------------
  //

  private static final String METHOD_REF_GET_ERROR =
    "METHOD_REF_GET_ERROR";

  private static final String METHOD_REF_INVOKE_ERROR =
    "METHOD_REF_INVOKE_ERROR";

  //
  // Fields
  //

  // Result of performing the invocation
  private Object resultObject;
  /**
   * Declared return type of the invoked method, not the runtime class of the result; null until an
   * invocation succeeds.
   */
  private Class resultClass;

  //
  //--------------
  // Constructors
  //--------------
  //

  /**
   * Creates a method call bridge for
   * the specified element.
   *
   * @param element The element associated with this bridge.
   */
  XUIMethodRefBridge(Element element)
  {
    super(element);
  }


  //
  //---------------------------
  // XUIObjectBridge Overrides
  //---------------------------
  //

  String getArgumentsTag()
  {
    // Replaces the 'init' tag name inherited from XUIObjectBridge.
    return "args";
  }

  Class getBridgeClass()
  {
    return resultClass;
  }

  Object getObject()
  {
    return resultObject;
  }

  Object createErrorObject()
  {
    return new Object();
  }

  //
  //---------------------------
  // Methods
  //---------------------------
  //

  /**
   * Resolves the bridge's target and sets the necessary information.
   */
  void setTargetInformation(boolean isStatic, String pathStringOrClassName,
                            String methodName, List argClasses, List args)
  {
    // Get the target object.

    Object target;
    Class clazz;
    // A static call needs a class but no receiver; invoke ignores the null target for static
    // methods.
    if (isStatic) {
      target = null;
      XUI xui = getXUI();
      clazz = xui.getToolkit().getClass(xui, element, pathStringOrClassName, false);
    }
    else {
      Node node = selectTarget(pathStringOrClassName);
      // selectTarget reports a missing node, but an unbridged target returns below without any
      // report.
      if (node == null) return;
      target = getTargetObject(node);
      if (target == null) return;
      clazz = target.getClass();
    }

    // Get the method.

    Method method = (Method)getMethodOrConstructor(clazz, methodName, argClasses, args);
    // getMethodOrConstructor has already reported the missing method.
    if (method == null) return;

    // Invoke the method.

    try {
      // A null list becomes a null array, which invoke treats as no arguments.
      Object[] methodArgs = args != null ? args.toArray() : null;
      this.resultObject = method.invoke(target, methodArgs);
      this.resultClass  = method.getReturnType();
    }
    catch(Exception ex) {
      // On failure any earlier result and result class are left as they were.
      XUI xui = getXUI();
      xui.error(METHOD_REF_INVOKE_ERROR, element, ex,
                "Method '"+methodName+"' of class '"+clazz.getName()+
                "' could not be invoked.");
    }
  }

}
