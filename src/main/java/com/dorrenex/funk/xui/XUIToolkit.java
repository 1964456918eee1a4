/*
 * Maps XUI tags and class names to the object classes and bridges that represent them, with hooks
 * that a concrete toolkit overrides to add its own tags, class prefixes and bridge choices. Tag
 * lookups go through the overridable Impl methods; where a result is required, a miss is logged
 * and the lookup falls back to the 'error' tag. Class lookups read a per-instance cache of weak
 * references before loading anything, and only successful lookups are stored there. A concrete
 * toolkit is created by name through newInstance, and it supplies the log handler and the way to
 * run work on the UI thread.
 */
package com.dorrenex.funk.xui;

import com.dorroto.ExceptionChaining;
import com.dorroto.logging.Handler;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

abstract class XUIToolkit {
    private static final String TOOLKIT_ALREADY_INSTALLED_WARNING = 
        "TOOLKIT_ALREADY_INSTALLED_WARNING";
    private static final String COULD_NOT_FIND_STANDARD_OBJECT_CLASS_ERROR =
        "COULD_NOT_FIND_STANDARD_OBJECT_CLASS_ERROR";
    private static final String COULD_NOT_FIND_STANDARD_BRIDGE_CLASS_ERROR =
        "COULD_NOT_FIND_STANDARD_BRIDGE_CLASS_ERROR";
    private static final String COULD_NOT_CONSTRUCT_STANDARD_BRIDGE_ERROR =
        "COULD_NOT_CONSTRUCT_STANDARD_BRIDGE_ERROR";
    private static final String COULD_NOT_FIND_CLASS_ERROR =
        "COULD_NOT_FIND_CLASS_ERROR";

    /**
     * Needs a public no-argument constructor. Any failure, whether a bad name, a failing
     * constructor or a class that is not an XUIToolkit, surfaces as one XUIException with the
     * original exception as its cause.
     */
    public static XUIToolkit newInstance(String className) 
    throws XUIException 
    {
        try {
            Class cls = Class.forName(className);
            return (XUIToolkit)cls.newInstance();
        } 
        catch (Exception e) {
            XUIException xuiException = new XUIException
                ("Toolkit could not be created");
            ExceptionChaining.initCause(xuiException, e);
            throw xuiException;
        }
    }

    static Class elementClass;
  
    /**
     * Holds one entry, the Element class, which is filled when this class initializes.
     */
    private static Class[] constructorTypes = { 
        elementClass == null ?
        (elementClass = classForName("org.w3c.dom.Element")) :
        elementClass };

    /** Returns null if no class was found */
    protected Class getStandardObjectClassImpl(String type) {
        return (Class)standardNameToObjectClassMap.get(type);
    }

    /** Finds a standard type, and if it cannot be found, logs
        an error and returns the class for the standard 'error'. */
    final Class getStandardObjectClass(XUI xui, 
                                       Element element, String type) 
    {
        // The fallback calls this method again with 'error', so it ends only while 'error' is
        // registered, as the static block below does. An unknown tag therefore logs once and
        // returns the error class.
        Class c = getStandardObjectClassImpl(type);
        if (c == null) {
            xui.error("COULD_NOT_FIND_STANDARD_OBJECT_CLASS_ERROR",
                 element, null, 
                 "Could not make object with tag = '" + type + "'.");
            c = getStandardObjectClass(xui, element, "error");
        }
        return c;
    }


    /** Returns null if no factory was found */
    protected XUIBridgeFactory getStandardBridgeFactoryImpl(String type) {
        return 
            (XUIBridgeFactory)standardNameToBridgeFactoryMap.get(type);
    }


    /** Returns null if no factory was found */
    final XUIObjectBridge makeStandardBridge(XUI xui, 
                                             Element element, String type) 
    {

        // Returns null rather than an error bridge when the tag has no factory, leaving the choice
        // to the caller.
        XUIBridgeFactory factory = 
            getStandardBridgeFactoryImpl(type);
        if (factory == null)
            return null;
        else 
            return factory.make(xui, element);
    }

    /** Checks entire class name, with the prefix if prefix is non-null. */
    final Class checkClass(XUI xui, String prefix, String className)
        {
            try {
                // A null prefix means the name is used as it stands; the empty prefix gives the
                // same result.
                String fullClassName = (prefix != null) ? 
                    prefix + className : className;
                return xui.loadClass(fullClassName);
            } catch (Exception e) {
                return null;
            }
        }

    private static Map standardNameToObjectClassMap = new HashMap();
    private static Map standardNameToBridgeFactoryMap = new HashMap();
   
    /**
     * Per instance. A weak reference lets an unused class be collected, after which getCachedClass
     * returns null and the next getClass loads it again.
     */
    private Map cachedClasses = new HashMap();

    final Class getCachedClass(String className) {
        WeakReference ref = (WeakReference)cachedClasses.get(className);
        return ref != null ? (Class)ref.get() : (Class)null;
    }

    final void putCachedClass(String className, Class c) {
        cachedClasses.put(className, new WeakReference(c));
    }

    /**
     * Returns null here, so this toolkit resolves only names that contain a dot; subclasses supply
     * their package prefixes.
     */
    protected Class getClassWithPrefixes(XUI xui,
					 String className) {
        return null;
    }

    /** Gets the class if there is one.  
        Otherwise, if getError is 'true', logs an error and gets the class 
        for the standard 'error'. */
    final Class getClass(XUI xui, Element element, String className, 
                         boolean getError) 
    {
        Class c = getCachedClass(className);
        if (c != null)
            return c;

        // A dot marks a qualified name, which is tried once as written: 'javax.swing.JButton'
        // skips the prefixes, while 'JButton' goes through them.
        if (className.indexOf('.') >= 0) {
            c = checkClass(xui, "", className);
        } else {
            c = getClassWithPrefixes(xui, className);
        }

        if (c == null) {
            // With getError false, a miss returns null and nothing is logged.
            if (getError) {
                xui.error("COULD_NOT_FIND_CLASS_ERROR",
                    element, null, 
                    "Could not make object with class = '" + className 
                    + "'.");
                // The error class is not cached under this name, so every later request for the
                // same missing name is looked up and logged again.
                c = getStandardObjectClass(xui, element, "error");
            }
        }
        else
            putCachedClass(className, c);

        return c;
    }
    

    /** Call to make a bridge when there is no obvious tag that
        designates it.  This decides according to the class. */
    protected XUIObjectBridge makeBridge(XUI xui, Element element, 
                                         Class objectClass) {
        // Primitive types and String match by identity. List is tested before Collection because
        // every List is also a Collection, so an ArrayList gets a list bridge and a HashSet gets a
        // collection bridge. Anything else, including other primitive types, gets a plain object
        // bridge.
        if (objectClass == int.class)
            return new XUIIntBridge(element);
        else if (objectClass == boolean.class)
            return new XUIBooleanBridge(element);
        else if (objectClass == (stringClass == null ? 
                                 stringClass = classForName("java.lang.String") :
                                 stringClass))
            return new XUIStringBridge(element);
        else if ((listClass == null ? 
                  listClass = classForName("java.util.List") :
                  listClass).isAssignableFrom(objectClass))
            return new XUIListBridge(element);
        else if ((collectionClass == null?
                  collectionClass = classForName("java.util.Collection") : 
                  collectionClass).isAssignableFrom(objectClass))
            return new XUICollectionBridge(element);
        return new XUIPlainObjectBridge(element);
    }

    static Class objectClass;
    static Class stringClass;
    static Class listClass;
    static Class collectionClass;

    protected abstract Handler newHandler();

    abstract void runInUIThread(Runnable runnable);

    static Class classForName(String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    static {
        // Runs after the maps above have been created. Registers the base tags, 'error' as Object,
        // 'int' and 'boolean' as primitive classes and 'string' as String, each paired with its
        // matching bridge factory.
        XUIBridgeFactory bridgeFactory;
        bridgeFactory = new XUIBridgeFactory() {
                XUIObjectBridge make(XUI xui, Element element) {
                    return new XUIPlainObjectBridge(element);
                }
            };
        standardNameToObjectClassMap.put("error", 
                                          objectClass == null ?
                           (objectClass = classForName("java.lang.Object")) :
                                         objectClass);
        standardNameToBridgeFactoryMap.put("error", bridgeFactory);


        bridgeFactory = new XUIBridgeFactory() {
                XUIObjectBridge make(XUI xui, Element element) {
                    return new XUIIntBridge(element);
                }
            };
        standardNameToObjectClassMap.put("int", int.class);
        standardNameToBridgeFactoryMap.put("int", bridgeFactory);

        bridgeFactory = new XUIBridgeFactory() {
                XUIObjectBridge make(XUI xui, Element element) {
                    return new XUIBooleanBridge(element);
                }
            };
        standardNameToObjectClassMap.put("boolean", boolean.class);
        standardNameToBridgeFactoryMap.put("boolean", bridgeFactory);
        bridgeFactory = new XUIBridgeFactory() {
                XUIObjectBridge make(XUI xui, Element element) {
                    return new XUIStringBridge(element);
                }
            };
        standardNameToObjectClassMap.put("string", 
                                          stringClass == null ?
               (stringClass = classForName("java.lang.String")) :
                                          stringClass);
        standardNameToBridgeFactoryMap.put("string", bridgeFactory);
    }
}
