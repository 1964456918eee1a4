/*
 * Resolves XUI tags and short class names to Swing and AWT classes, and picks the bridge type for
 * each object class, layering its own tables over the base toolkit's. Each lookup reads this
 * class's static maps first and falls back to the base maps, so an entry here shadows a base entry
 * with the same tag. The classes named in the code are loaded on first use into static fields
 * through classForName. UI work is queued on the Swing event thread, and the log handler prints
 * records below WARNING only while time logging is on.
 */
package com.dorrenex.funk.xui;

import com.dorroto.logging.Handler;
import com.dorroto.logging.Level;
import com.dorroto.logging.LogRecord;
import com.dorrenex.funk.ConsoleFormatter;
import com.dorrenex.funk.xui.vdom.VDocument;

import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.w3c.dom.Element;

class XUISwingToolkit extends XUIToolkit {
    /**
     * The prefixes are tried in this order, stopping at the first joined name that loads; the
     * empty prefix lets a name that is already complete match before any package is tried.
     */
    protected static final String[] classPrefixes = {
        "",   // just try original string first
            "com.dorrenex.funk.xui.ui.",
            "com.dorrenex.funk.xui.ui.listeners.",
            "javax.swing.",
            "javax.swing.border.",
            "java.awt.",
            "java.util.",
            "java.lang.",
        };

    /**
     * Declared above the static block so that they exist when it fills them, because static
     * initializers run in text order.
     */
    private static Map standardNameToObjectClassMap = new HashMap();
    private static Map standardNameToBridgeFactoryMap = new HashMap();

    static Class errorPanelClass;
    static Class jButtonClass;
    static Class containerClass;
    static Class aggregatingContainerClass;
    static Class rootPaneContainerClass;
    static Class buttonGroupClass;
    static Class sizeGroupClass;

    static {
        XUIBridgeFactory bridgeFactory;

        bridgeFactory = new XUIBridgeFactory() {
                XUIObjectBridge make(XUI xui, Element element) {
                    return new XUIErrorPanelBridge(element);
                }
            };
        // Maps 'error' to ErrorPanel, shadowing the base toolkit's Object entry, with a factory
        // that builds an error panel bridge.
        standardNameToObjectClassMap.put("error", 
                                          errorPanelClass == null ?
                           (errorPanelClass = classForName("com.dorrenex.funk.xui.ErrorPanel")) :
                                         errorPanelClass);
        standardNameToBridgeFactoryMap.put("error", bridgeFactory);

        // Buttons get a container bridge, and the checking variant only when the XUI shows
        // warnings.
        bridgeFactory = new XUIBridgeFactory() {
                XUIObjectBridge make(XUI xui, Element element) {
                    return (xui.showWarnings ?
                            new XUICheckingAWTContainerBridge(element) :
                            new XUIAWTContainerBridge(element));
                }
            };
        standardNameToObjectClassMap.put("button", 
                                          jButtonClass == null ?
                           (jButtonClass = classForName("javax.swing.JButton")) :
                                         jButtonClass);
        standardNameToBridgeFactoryMap.put("button", bridgeFactory);
    }


    /**
     * Falls back to the base table only on a miss, so 'int', 'boolean' and 'string' still resolve,
     * while 'error' yields ErrorPanel.
     */
    protected Class getStandardObjectClassImpl(String tag) {
        Class c = (Class)standardNameToObjectClassMap.get(tag);
        if (c == null)
            c = super.getStandardObjectClassImpl(tag);
        return c;
    }

    protected XUIBridgeFactory getStandardBridgeFactoryImpl(String tag) {
        XUIBridgeFactory factory = (XUIBridgeFactory)standardNameToBridgeFactoryMap.get(tag);
        if (factory == null)
            factory =
                super.getStandardBridgeFactoryImpl(tag);
        return factory;
    }

    /**
     * For 'JButton' the names tried are 'JButton', then 'com.dorrenex.funk.xui.ui.JButton', then
     * 'com.dorrenex.funk.xui.ui.listeners.JButton', then 'javax.swing.JButton', and so on until
     * one loads. checkClass turns any load failure into null, so the loop simply moves on. The
     * base lookup is asked only when every prefix fails.
     */
    protected Class getClassWithPrefixes(XUI xui, String className) {
        Class c = null;
        for (String prefix : classPrefixes) {
            if (c != null)
                break;
            c = checkClass(xui, prefix, className);
        }
        return c != null ? c : super.getClassWithPrefixes(xui, className);
    }

    /**
     * invokeLater queues the task on the event dispatch thread and returns without waiting for it
     * to run.
     */
    void runInUIThread(Runnable runnable) {
        SwingUtilities.invokeLater(runnable);
    }

    /* Call to make a bridge when there is no obvious tag that
       designates it.  This decides according to the class. */
    protected XUIObjectBridge makeBridge(XUI xui, Element element, 
                                         Class objectClass) {
        // The tests run in order and the first match wins, so ErrorPanel subclasses are caught
        // before the general Container test, and among containers the aggregating test comes
        // before the root pane test. A JButton is a Container, so it lands in the container
        // branch. A class that matches none of these goes to the base rules.
        if ((errorPanelClass == null ?
             (errorPanelClass = classForName("com.dorrenex.funk.xui.ErrorPanel")) :
             errorPanelClass).isAssignableFrom(objectClass)) {
            return new XUIErrorPanelBridge(element);
        } else if ((containerClass == null ?
                    (containerClass = classForName("java.awt.Container")) :
                    containerClass).isAssignableFrom(objectClass)) {
            if ((aggregatingContainerClass == null ?
                 (aggregatingContainerClass = classForName("com.dorrenex.funk.xui.ui.XUIAggregatingContainer")) :
                 aggregatingContainerClass).isAssignableFrom(objectClass))
                return new XUIAggregatingContainerBridge(element);
            else if ((rootPaneContainerClass == null ?
                      (rootPaneContainerClass = classForName("javax.swing.RootPaneContainer")) :
                      rootPaneContainerClass).isAssignableFrom(objectClass))
                return new XUIAWTRootPaneContainerBridge(element);
            else 
                return (xui.showWarnings ?
                        new XUICheckingAWTContainerBridge(element) :
                        new XUIAWTContainerBridge(element));
        } else if ((buttonGroupClass == null ?
                    (buttonGroupClass = classForName("javax.swing.ButtonGroup")) :
                    buttonGroupClass).isAssignableFrom(objectClass))
            return new XUIButtonGroupBridge(element);
        else if ((sizeGroupClass == null ?
                  (sizeGroupClass = classForName("com.dorrenex.funk.xui.ui.XUISizeGroup")) :
                  sizeGroupClass).isAssignableFrom(objectClass)) {
            return new XUISizeGroupBridge(element);
        }
        return super.makeBridge(xui, element, objectClass);
    }

    protected Handler newHandler()
    {
        // With a debug level of XUI, the records below WARNING that XUI gives this handler (its
        // timings, its XML dumps and the other records of its work) are printed to System.err.
        // Warnings and errors reach the console through the root logger's handler; without a
        // debug level every record is discarded.
        final ConsoleFormatter formatter = new ConsoleFormatter(true);
        formatter.adapter = VDocument.getErrorNodeAdapter();
        return new Handler() {
                public void close() 
                {
                }
                public void flush() 
                {
                }
                public void publish(LogRecord record)
                {
                    // Records at WARNING and above are dropped here whatever the flag says.
                    if (XUI.IS_LOGGING_TIME &&
                        record.getLevel().intValue() < Level.WARNING.intValue())
                        System.err.print(formatter.format(record));
                }
            };
    }

    /**
     * Turns a missing class into NoClassDefFoundError, which is unchecked, so the lazy field
     * lookups and the static block need no try.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
