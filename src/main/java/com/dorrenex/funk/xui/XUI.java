/*
 * Runs a user interface described in XML: the description is read from a class-path resource or a
 * file and imported into a virtual document. Once run hands control to the toolkit's UI thread, an
 * old-format document is scanned for models, listeners, mappings and bridgeable UI elements, and
 * each gets DOM event listeners, dependency records or a bridge. Model data is fetched and stored
 * through a DataLayer on one shared daemon worker thread, while the calling thread pumps the
 * system event queue itself until the worker's notifier arrives; after a set delay a dialog may be
 * shown, and closing it aborts the connection. Attribute values read through mappings are cached
 * as descriptors keyed by node and attribute name, and listeners drop or invalidate those
 * descriptors, and dependent models, when the document changes. Log records pass through a
 * per-thread handler stack fed by a proxy on the root logger, and the last instance to unregister
 * ends the process.
 */
package com.dorrenex.funk.xui;

import com.dorroto.Assertion;
import com.dorroto.Debug;
import com.dorroto.ExceptionChaining;
import com.dorroto.dom.DOMAdapter;
import com.dorroto.dom.xpath.XPathException;
import com.dorroto.logging.FileHandler;
import com.dorroto.logging.Handler;
import com.dorroto.logging.Level;
import com.dorroto.logging.LogManager;
import com.dorroto.logging.LogRecord;
import com.dorroto.logging.Logger;
import com.dorroto.logging.ext.RootLogger;
import com.dorroto.util.BTreeException;
import com.dorroto.util.BTreeKeyAlreadyExistsException;
import com.dorrenex.funk.ArrayNodeList;
import com.dorrenex.funk.NodeLogRecord;
import com.dorrenex.funk.xui.beandom.Beandom;
import com.dorrenex.funk.xui.beandom.Bridge;
import com.dorrenex.funk.xui.beandom.bridges.Indirection;
import com.dorrenex.funk.xui.ui.CommunicationErrorListener;
import com.dorrenex.funk.xui.ui.ParentComponentSource;
import com.dorrenex.funk.xui.ui.UI;
import com.dorrenex.funk.xui.util.Util;
import com.dorrenex.funk.xui.vdom.DOMTreeTraversal;
import com.dorrenex.funk.xui.vdom.VDocument;
import com.dorrenex.funk.xui.vdom.VDom;
import com.dorrenex.funk.xui.vdom.VDomain;
import com.dorrenex.funk.xui.vdom.VObject;
import com.dorrenex.funk.xui.vdom.VTree;
import com.dorrenex.jrad.JradException;
import com.dorrenex.jrad.dataman.DataLayer;
import com.dorrenex.jrad.protocol.BadResultException;
import com.dorrenex.jrad.protocol.Protocol;

import java.awt.AWTEvent;
import java.awt.ActiveEvent;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.MenuComponent;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.DocumentEvent;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MutationEvent;
import org.xml.sax.SAXParseException;

/**
 * One instance drives one document: the constructor loads and imports the XML, and run, which may
 * be called only once, attaches it on the toolkit's UI thread.
 */
public class XUI implements Runnable
{
    /**
     * Read once at class load; gates checks that exist only to catch inconsistent use, such as the
     * isURL comparison when a cached mapping descriptor is reused.
     */
    static final boolean IS_ASSERTING = Assertion.isAsserting(XUI.class);
    /**
     * When false, logTime returns at once, so the many timing calls scattered through startup and
     * the model code cost only a flag test.
     */
    static final boolean IS_LOGGING_TIME = Debug.isDebugging(XUI.class);
    /**
     * The debug level is requested with LOW as its default, so XML dumps are produced only when
     * the level configured for this class reaches HIGH.
     */
    static final boolean IS_LOGGING_XML = Debug.getDebugLevel(XUI.class, Debug.LOW) >= Debug.HIGH;

    /**
     * These tag strings are passed as the info argument of logn, warn and lognThrow, labelling
     * each record with the condition that produced it; each value equals its constant's name.
     */
    private static final String INITIALIZATION_LAZY_DEPRECATED_LOG_INFO =
        "INITIALIZATION_LAZY_DEPRECATED_LOG_INFO";
    private static final String ARRAYLIST_CONSTRUCTOR_DEPRECATED_LOG_INFO =
        "ARRAYLIST_CONSTRUCTOR_DEPRECATED_LOG_INFO";

    private static final String ROLLBACK_PUT_MODEL_DATA_UNIMPLEMENTED_LOG_INFO =
        "ROLLBACK_PUT_MODEL_DATA_UNIMPLEMENTED_LOG_INFO";
    private static final String MAPPING_EXCEPTION_IGNORED_LOG_INFO =
        "MAPPING_EXCEPTION_IGNORED_LOG_INFO";
    private static final String GET_XML_FAILED_LOG_INFO =
        "GET_XML_FAILED_LOG_INFO";
    private static final String GET_XML_NULL_LOG_INFO =
        "GET_XML_NULL_LOG_INFO";
    private static final String PUT_XML_FAILED_LOG_INFO =
        "PUT_XML_FAILED_LOG_INFO";
    private static final String PUT_XML_NULL_LOG_INFO =
        "PUT_XML_NULL_LOG_INFO";
    private static final String COULD_NOT_INITIALIZE_MAPPING_LOG_INFO =
        "COULD_NOT_INITIALIZE_MAPPING_LOG_INFO";
    private static final String COULD_NOT_INITIALIZE_LISTENER_LOG_INFO =
        "COULD_NOT_INITIALIZE_LISTENER_LOG_INFO";
    private static final String COULD_NOT_INITIALIZE_MODEL_LINK_LOG_INFO =
        "COULD_NOT_INITIALIZE_MODEL_LINK_LOG_INFO";
    private static final String INVALID_MODEL_LOG_INFO =
        "INVALID_MODEL_LOG_INFO";
    private static final String NO_MODEL_URL_LOG_INFO =
        "NO_MODEL_URL_LOG_INFO";
    private static final String UNINITIALIZED_MODEL_DATA_LOG_INFO =
        "UNINITIALIZED_MODEL_DATA_LOG_INFO";
    private static final String BAD_MODEL_DATA_CHILD_OPERATION_LOG_INFO =
        "BAD_MODEL_DATA_CHILD_OPERATION_LOG_INFO";
    private static final String UNINITIALIZED_MODEL_DATA_CONTENTS_LOG_INFO =
        "UNINITIALIZED_MODEL_DATA_CONTENTS_LOG_INFO";
    private static final String INITIALIZE_MODEL_FAILURE_LOG_INFO =
        "INITIALIZE_MODEL_FAILURE_LOG_INFO";
    private static final String URL_ALREADY_HAS_QUERY_LOG_INFO =
        "URL_ALREADY_HAS_QUERY_LOG_INFO";
    private static final String ELEMENT_HAS_NO_KEY_LOG_INFO =
        "ELEMENT_HAS_NO_KEY_LOG_INFO";
    private static final String UNKNOWN_NODE_TYPE_LOG_INFO =
        "UNKNOWN_NODE_TYPE_LOG_INFO";

    /**
     * Used only by the static startup, usage and exit code; per-instance messages go through the
     * document's logn methods, which attach the offending node.
     */
    private static final Logger logger = Logger.getLogger(XUI.class.getName());

    /**
     * Added to the root logger when the first instance registers and removed when the last
     * unregisters; it forwards each record to whatever handler sits on top of the publishing
     * thread's stack.
     */
    private static Handler proxyHandler;
    /**
     * Count of registered instances, read and changed only while holding the XUI.class lock inside
     * register and unregister.
     */
    static int instanceCount;

    //
    // @TODO @FIXME: Currently there is one model thread --
    // presumably this should be fixed with a thread pool.
    //
    private static ModelThread modelThread;

    /**
     * Each thread gets its own list, used as a stack: pushHandler appends and popHandler removes
     * the last entry, so nested push and pop pairs restore the previous handler.
     */
    private static ThreadLocal activeStack = new ThreadLocal()
    {
        protected Object initialValue()
        {
            return new ArrayList();
        }
    };

    /**
     * Runs once at class load, after the static fields above are set: it obtains the root logger
     * through RootLogger and builds the shared proxy handler.
     */
    static
    {
        RootLogger.getRootLogger();

        proxyHandler = new Handler()
        {
            public void close()
            {
            }

            public void flush()
            {
            }

            // Looks only at the publishing thread's stack, so records logged on a thread that
            // never pushed a handler, the model worker for instance, are dropped here.
            public void publish(LogRecord record)
            {
                List activeStack = (List) XUI.activeStack.get();
                // An empty stack means no instance is currently routing this thread's records; the
                // record is ignored instead of failing on index -1.
                if (activeStack.size() > 0) {
                    Handler handler =
                        (Handler) activeStack.get(activeStack.size() - 1);
                    handler.publish(record);
                }
            }
        };
    }

    /**
     * Buffers records in memory while the constructor runs, before the toolkit and its real
     * handler exist; construct later replays the list into the toolkit's handler in arrival order.
     */
    static class ListHandler extends Handler
    {
        List records = new ArrayList();

        public void close()
        {
        }

        public void flush()
        {
        }

        public void publish(LogRecord record)
        {
            records.add(record);
        }
    }

    /**
     * Run from unregister when the instance count drops to zero: it releases log file locks
     * through FileHandler.deleteOnExit and then terminates the virtual machine.
     */
    static Runnable exitRunnable = new Runnable()
    {
        public void run()
        {
            logger.log(Level.INFO, "Deleting logfile locks");
            FileHandler.deleteOnExit();
            logger.log(Level.INFO, "Exiting");
            // Exit status 0 ends every thread, including the daemon model worker and any Swing
            // timers still scheduled.
            System.exit(0);
        }
    };

    //
    // public static constants.
    //

    public static final String XMLNS_NAMESPACE =
        "http://www.w3.org/2000/xmlns/";

    /**
     * A root element whose local name is "xui" in this namespace marks the new document format;
     * isXuiNode tests exactly that pair.
     */
    public static final String XUI_NAMESPACE =
        "http://www.dorroto.com/xui";
    public static final String XUIREF_NAMESPACE =
        "http://www.dorroto.com/xuiref";

    /**
     * Weak keys let an entry vanish once its proxy node is no longer referenced elsewhere; the map
     * is created lazily by putProxy and every access below holds the XUI.class lock.
     */
    public static Map proxyMap;

    /**
     * Builds a bare element with the same namespace and tag name in the given document; no
     * attributes or children are copied, and nothing is recorded in proxyMap until the caller
     * invokes putProxy.
     */
    public static Element createProxy(Document document, Element element)
    {
        return document.createElementNS(element.getNamespaceURI(),
                                        element.getTagName());
    }

    /**
     * Returns false before the first putProxy call, since the map does not exist yet.
     */
    public static boolean isProxy(Node proxy)
    {
        synchronized (XUI.class) {
            if (proxyMap == null) {
                return false;
            }
            return proxyMap.containsKey(proxy);
        }
    }

    /**
     * Creates the map on first use with an initial capacity of one; a second put for the same
     * proxy replaces the earlier target.
     */
    public static void putProxy(Node proxy, Node node)
    {
        synchronized (XUI.class) {
            if (proxyMap == null) {
                proxyMap = new WeakHashMap(1);
            }
            proxyMap.put(proxy, node);
        }
    }

    /**
     * Returns the node registered for the proxy, or null when the map is missing or the node was
     * never registered.
     */
    public static Node getProxy(Node proxy)
    {
        synchronized (XUI.class) {
            if (proxyMap == null) {
                return null;
            }
            return (Node) proxyMap.get(proxy);
        }
    }

    /**
     * Returns the target that was registered, or null, so callers can tell whether anything was
     * removed.
     */
    public static Object removeProxy(Node proxy)
    {
        synchronized (XUI.class) {
            if (proxyMap == null) {
                return null;
            }
            return proxyMap.remove(proxy);
        }
    }

    //
    //
    // Debugging, tracing and testing accessors --
    // fans out to appropriate classes.
    //
    //

    private static Util util = new Util();
 
    /**
     * Only Util's flag is read back; the setters below keep the other packages in step with it.
     */
    static boolean isDebug()
    {
        return util.isDebug();
    }

    /**
     * Fans the flag out to Util, VDom, Beandom and UI so all four layers switch debugging on or
     * off together.
     */
    static void setDebug(boolean isDebug)
    {
        util.setDebug(isDebug);
        VDom.setDebug(isDebug);
        Beandom.setDebug(isDebug);
        UI.setDebug(isDebug);
    }

    static boolean isTracing()
    {
        return util.isTracing();
    }

    /**
     * Same fan-out as setDebug, applied to tracing.
     */
    static void setTracing(boolean isTracing)
    {
        util.setTracing(isTracing);
        VDom.setTracing(isTracing);
        Beandom.setTracing(isTracing);
        UI.setTracing(isTracing);
    }

    static boolean isTesting()
    {
        return util.isTesting();
    }

    /**
     * Same fan-out as setDebug, applied to testing mode.
     */
    static void setTesting(boolean isTesting)
    {
        util.setTesting(isTesting);
        VDom.setTesting(isTesting);
        Beandom.setTesting(isTesting);
        UI.setTesting(isTesting);
    }

    /**
     * What happens on a false predicate is decided by Util; callers here continue after the call
     * only if Util returns.
     */
    static void assertThat(boolean predicate)
    {
        util.assertThat(predicate);
    }

    static void assertThat(boolean predicate, String message)
    {
        util.assertThat(predicate, message);
    }

    static void printShouldNotReachHere(Throwable th)
    {
        util.printShouldNotReachHere(th);
    }

    /**
     * Returns the exception instead of throwing it, so call sites can write throw
     * shouldNotReachHere() and keep the compiler's flow analysis satisfied.
     */
    static RuntimeException shouldNotReachHere()
    {
        return util.shouldNotReachHere();
    }

    static void debugPrintStackTrace()
    {
        util.debugPrintStackTrace();
    }

    static void debugPrintException(Throwable th)
    {
        util.debugPrintException(th);
    }

    static RuntimeException unimplemented()
    {
        return util.unimplemented();
    }

    static void printTodoErrors(Throwable th)
    {
        util.printTodoErrors(th);
    }

    /**
     * Like shouldNotReachHere, returns the exception; a caller that does not throw the result gets
     * only whatever reporting Util performs.
     */
    static RuntimeException todoErrors(Throwable th)
    {
        return util.todoErrors(th);
    }

    static RuntimeException todoErrors(String message)
    {
        return util.todoErrors(message);
    }

    //
    // Useful utility functions that don't deserve cluttering Util.
    // Should most likely eventually be migrated to funk.dom.
    //

    public static Element getChildElement(Element parent, String name)
    {
        // Returns the first direct child element whose node name equals name; the loop either
        // breaks with child on the match or runs off the end with child null, which is then
        // returned. The comparison uses the qualified node name, so a prefixed child such as
        // "x:model" does not match "model".
        Node child;
        for (child = parent.getFirstChild();
             child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE &&
                name.equals(child.getNodeName())) {
                break;
            }
        }

        return (Element) child;
    }

    /**
     * Matches by local name and namespace instead of qualified name; both arguments are the
     * receivers of equals, so they must be non-null, and a child without a namespace never
     * matches.
     */
    public static Element getChildElementNS(Element parent,
                                            String localName,
                                            String namespaceURI)
    {
        Node child;
        for (child = parent.getFirstChild();
             child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE &&
                (localName.equals(child.getLocalName()) &&
                 namespaceURI.equals(child.getNamespaceURI()))) {
                break;
            }
        }

        return (Element) child;
    }

    /**
     * Returns the first element child of the model's "default" child; text and comments are
     * skipped, and null comes back when there is no "default" child or it holds no element.
     */
    public static Element getModelDefault(Element model)
    {
        Element defaultElement = getChildElement(model, "default");
        if (defaultElement != null) {
            Node child;
            for (child = defaultElement.getFirstChild();
                 child != null; child = child.getNextSibling()) {
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    break;
                }
            }

            return (Element) child;
        }

        return null;
    }

    /**
     * Starts from getModelDefault and, when childPath is non-empty, narrows to the node that
     * XUIPath finds relative to that default element.
     */
    public static Element getModelDefaultByPath(Element model,
                                                String childPath)
    {
        Element defaultChildElement = getModelDefault(model);
        Element defaultElementByPath = null;

        // An empty path, or a model without a default, skips the XPath lookup entirely.
        if (!childPath.equals("") && (defaultChildElement != null)) {
            try {
                defaultElementByPath = (Element)
                    XUIPath.getNode(defaultChildElement, childPath);
            } catch (Exception e) {
                todoErrors(e);
            }
        }

        // Falls back to the whole default element when the path matched nothing; for example a
        // path naming a missing child yields the default child itself.
        if (defaultElementByPath == null) {
            return defaultChildElement;
        } else {
            return defaultElementByPath;
        }
    }

    // e.g. lookupElementByAttrName(element, null, "mapping", "from", "$mfile")
    public static Element lookupElementByAttrName(Element element,
                                                  String namespaceURI,
                                                  String name,
                                                  String attrName,
                                                  String mappingName)
    {
        // Searches scope by scope: first the element's own children, then its parent's children,
        // and so on to the document. Children are scanned last to first, so within one level a
        // later sibling wins, and an inner scope shadows an outer one. With a null namespaceURI
        // the qualified node name is compared, otherwise local name plus namespace; a match also
        // needs attrName to equal mappingName exactly.
        Node ancestor = element;
        do {
            for (Node node = ancestor.getLastChild();
                 node != null; node = node.getPreviousSibling()) {
                if ((node.getNodeType() == Node.ELEMENT_NODE &&
                     ((namespaceURI == null &&
                       node.getNodeName().equals(name)) ||
                      (namespaceURI != null &&
                       node.getLocalName().equals(name) &&
                       node.getNamespaceURI().equals(namespaceURI))))) {
                    Node attrNode =
                        node.getAttributes().getNamedItem(attrName);
                    if (attrNode != null &&
                        mappingName.equals(attrNode.getNodeValue())) {
                        return (Element) node;
                    }
                }
            }
            // A Document node has no parent, so the walk ends after the document level, whose only
            // element child is the document element.
            ancestor = ancestor.getParentNode();
        } while (ancestor != null);

        return null;
    }

    /**
     * Builds the old-format key by prefixing "$": getMapping(e, "mfile") searches for a mapping
     * whose "from" attribute is "$mfile". The instance method lookupMapping decides the prefix by
     * document format instead.
     */
    public static Element getMapping(Element element, String mappingName)
    {
        return lookupElementByAttrName(element, null,
                                       "mapping", "from",
                                       "$" + mappingName);
    }

    /**
     * Returns null for literal DOM elements and for virtual elements whose domain is not an
     * XUIDomain; only those domains can hold bridges.
     */
    public static XUIBridge getBridge(Element element)
    {
        if (element instanceof VObject) {
            VDomain domain = ((VObject) element).getDomain();
            if (domain instanceof XUIDomain) {
                return ((XUIDomain) domain).getBridge(element);
            }
        }
        return null;
    }

    /**
     * Resolves through the owner document, so it returns null for a null node, for nodes of any
     * document that is not an XUIDocument, and for a Document node itself, whose owner document is
     * null under DOM rules.
     */
    public static XUI getXUI(Node node)
    {
        if (node == null) {
            return null;
        }

        Document document = node.getOwnerDocument();
        if (document instanceof XUIDocument) {
            return ((XUIDocument) document).getXUI();
        }

        return null;
    }

    /**
     * The nearest "model" element in scope whose "name" attribute equals modelName, found with the
     * same inner-to-outer search as mappings; null when no scope has one.
     */
    public static Element lookupModel(Element element, String modelName)
    {
        return lookupElementByAttrName(element, null,
                                       "model", "name",
                                       modelName);
    }

    /**
     * Both getModel and getModelByName end in lookupModel; they differ only in name.
     */
    public static Element getModel(Element context, String name)
    {
        return getModelByName(context, name);
    }

    public static Element getModelByName(Element context, String name)
    {
        return lookupModel(context, name);
    }

    // @TODO: use NodeListImpl
    public static NodeList getModels(Document context) throws XPathException
    {
        // Relative to a document, descendant-or-self::* reaches every element, and /model then
        // selects each "model" child of any of them, which covers every unprefixed model except a
        // document element named "model".
        String queryString = "./descendant-or-self::*/model";
        return XUIPath.getNodes(context, queryString);
    }

    // @TODO: use NodeListImpl
    public static NodeList getListeners(Document context) throws XPathException
    {
        // Same query shape as getModels, selecting "listener" elements anywhere below the
        // document.
        String queryString = "./descendant-or-self::*/listener";
        return XUIPath.getNodes(context, queryString);
    }

    /**
     * Builds the event through the target's owner document, which must implement DocumentEvent and
     * support "MutationEvent". The event is returned after dispatch so the caller can ask whether
     * a listener prevented its default, as MappingListener does.
     */
    static MutationEvent dispatchMutationEvent(Node target,
                                               String type,
                                               boolean bubbles,
                                               boolean cancelable,
                                               Node relatedNode,
                                               String prevValue,
                                               String newValue,
                                               String attrName,
                                               short attrChange)
    {
        DocumentEvent docEvent = (DocumentEvent) target.getOwnerDocument();
        MutationEvent event =
            (MutationEvent) docEvent.createEvent("MutationEvent");
        event.initMutationEvent(type, bubbles, cancelable,
                                relatedNode, prevValue, newValue,
                                attrName, attrChange);
        ((EventTarget) target).dispatchEvent(event);

        return event;
    }

    //
    //
    // STARTUP.
    //
    //

    private static void usage()
    {
        // Usage text is logged at SEVERE level through the class logger, not printed to standard
        // output.
        logger.log(Level.SEVERE,
                   "Usage: XUI [-jar jarfile] [-main resourcepath] " +
                   "[-xmlfile xmlfile]");
    }

    /**
     * Arguments are read as option and value pairs: for example "-xmlfile ui.xml" is one pair, and
     * any odd count is rejected before parsing. "-jar" gives the URL that feeds the class loader,
     * "-main" a resource path, "-xmlfile" a file path.
     */
    public static void main(String args[])
    {
        // Boolean.getBoolean yields true only when the system property exists and equals "true"
        // ignoring case; anything else leaves debugging off.
        setDebug(Boolean.getBoolean("com.dorroto.xui.debug"));

        try {
            // A look-and-feel failure is logged as a warning and startup goes on with the default
            // look and feel.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ex) {
            logger.log(Level.WARNING, "This was not supposed to happen");
        }

        URL url = null;
        String resourcePath = null;
        String xmlfile = null;
        // The low bit of the length is 1 exactly when the count is odd, meaning some option lacks
        // a value.
        if ((args.length & 1) == 1) {
            usage();
            return;
        }
        // Steps two at a time so args[i] is always an option and args[i + 1] its value; a repeated
        // option overwrites the earlier value.
        for (int i = 0; i < args.length; i += 2) {
            if (args[i].equals("-jar")) {
                try {
                    url = new URL(args[i + 1]);
                } catch (MalformedURLException ex) {
                    logger.log(Level.SEVERE,
                               "Invalid URL: '" + args[i + 1] + "'", ex);
                    usage();
                    return;
                }
            } else if (args[i].equals("-main")) {
                resourcePath = args[i + 1];
            } else if (args[i].equals("-xmlfile")) {
                xmlfile = args[i + 1];
            } else {
                logger.log(Level.SEVERE,
                           "Unexpected argument: '" + args[i] + "'");
                usage();
                return;
            }
        }

        // At least one document source is required; when both are given, construct uses the
        // resource path and ignores the file.
        if (resourcePath == null && xmlfile == null) {
            logger.log(Level.SEVERE,
                       "Must specify one of: 'main' or 'xmlfile'");
            usage();
            return;
        }

        // A fresh DataLayer is passed in; construct gives it the document builder it creates.
        try {
            XUI xui = new XUI(new DataLayer(),
                              url,
                              resourcePath,
                              xmlfile);
            // Called directly on the main thread; run returns once the remaining start-up has been
            // handed to the toolkit's UI thread.
            xui.run();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Unexpected exception", ex);
            usage();
        }
    }

    /**
     * Appends child with link resolution suppressed for this thread, then restores the caller's
     * setting even if appendChild throws.
     */
    public static void appendChildResolveOnce(Node parent, Node child)
    {
        boolean oldSkipResolve = getSkipResolveNewLinks();
        setSkipResolveNewLinks(true);
        try {
            parent.appendChild(child);
        } finally {
            setSkipResolveNewLinks(oldSkipResolve);
        }
        // After the flag is restored, a new element named "dummy", created by the parent's owner
        // document, is appended under the caller's own resolution setting.
        parent.appendChild(parent.getOwnerDocument().createElement("dummy"));
    }

    //
    //
    // INFRASTRUCTURE.
    //
    //

    public static ArrayList virtualEventTypes = new ArrayList();

    /**
     * Extends the virtual event types inherited from VDocument with the two mapping events that
     * MappingListener dispatches.
     */
    static
    {
        virtualEventTypes.addAll(VDocument.virtualEventTypes);
        virtualEventTypes.add("XUIMappingChangeRequest");
        virtualEventTypes.add("XUIMappingChange");
    }
   
    public boolean showWarnings = true;

    /**
     * Set in construct: a URLClassLoader over the -jar URL when one was given, otherwise the
     * loader that loaded XUI.
     */
    private ClassLoader classLoader;

    private Map properties;
    private DocumentBuilder docBuilder;
    private DataLayer dataLayer;
    /**
     * Set by run; a second run on the same instance throws IllegalStateException.
     */
    private boolean isRunning;
    private XUIDocument document;
    private XUIToolkit toolkit;
    /**
     * Windows currently shown; when removeVisibleWindow empties the set, the instance unregisters,
     * which may end the process.
     */
    private Set visibleWindows = new HashSet();
    /**
     * Starts as the ListHandler buffer and is replaced at the end of construct by the toolkit's
     * handler; logTime and logXML publish straight to it.
     */
    private Handler handler;
    /**
     * Mouse events captured while the UI thread waits on the model worker; created lazily and
     * replayed once the job ends successfully.
     */
    private ArrayList deferredEvents;
    /**
     * The description imported into the virtual document but not yet attached; runInUIThread
     * appends it.
     */
    private Node importedData;
    /**
     * True only while a bridge is being created in initUIElements, which makes isActive report
     * false.
     */
    private boolean isCreatingBridges;
    /**
     * Becomes true with the first visible window and never goes back.
     */
    private boolean isOpen;

    // Key is MappingDescriptorKey
    // Value is MappingDescriptor
    private Map mappingDescriptors;

    /**
     * modelDependents maps a model to the models that declared it in their "modeldependencies";
     * modelDependencies holds the reverse direction. The put and remove helpers keep both maps in
     * step.
     */
    private Map modelDependents;
    private Map modelDependencies;

    /**
     * Created lazily; holds models whose data a query is currently rewriting, so ModelListener
     * does not mark those models modified.
     */
    private Set ignoreModels;

    /**
     * The buffer is pushed onto this thread's handler stack so records routed through the proxy
     * handler during construction are caught instead of dropped.
     */
    public XUI(DataLayer dataLayer, URL url, String resourcePath,
               String xmlfile)
        throws ParserConfigurationException, XUIException
    {
        ListHandler handler = new ListHandler();
        this.handler = handler;

        pushHandler(handler);
        try {
            construct(dataLayer, url, resourcePath, xmlfile);
        } finally {
            // Popped in finally so a failing construct does not leave the buffer on the thread's
            // stack.
            popHandler();
        }
    }

    private void construct(DataLayer dataLayer, URL url,
                           String resourcePath, String xmlfile)
        throws ParserConfigurationException, XUIException
    {
        // Resources, listener classes and resource: model URLs are all resolved through this
        // loader.
        classLoader = url != null ?
            new URLClassLoader(new URL [] { url }) :
            XUI.class.getClassLoader();

        properties = new HashMap();

        // Construct the DOM document builder factory and builder,
        // which are used for xui document creation.
        docBuilder =
            VDom.makeDocumentBuilder(new VDom.Closure()
            {
                public void perform()
                {
                    XUI.this.logTime("Created new DocumentBuilderFactory");
                }
            });

        logTime("Created new DocumentBuilder (parser)");

        // A caller-supplied DataLayer is kept but switched to this instance's document builder, so
        // both parse with the same builder.
        if (dataLayer == null) {
            dataLayer = new DataLayer(docBuilder);
        } else {
            dataLayer.setDocumentBuilder(docBuilder);
        }
        this.dataLayer = dataLayer;

        // Publishes the class loader under this property key so the data layer's resource protocol
        // resolves paths through it.
        dataLayer.putProperty("com.dorroto.data.protocol.ResourceProtocol.class.loader",
                              classLoader);

        logTime("Start initializing XUI");

        mappingDescriptors = new HashMap();
        modelDependents = new HashMap();
        modelDependencies = new HashMap();

        logTime("Getting XML from data source");

        // The resource path is checked first, which is why main lets it win over -xmlfile.
        Node data = null;
        if (resourcePath != null) {
            try {
                data = loadXML(resourcePath);
            } catch (Exception ex) {
                throw new XUIException("Could not load '" + resourcePath +
                                       "' from '" + url + "'", ex);
            }
        } else if (xmlfile != null) {
            try {
                data = loadXMLFile(xmlfile);
            } catch (Exception ex) {
                throw new XUIException("Could not load '" + xmlfile + "'", ex);
            }
        }

        // Decided once from the root element and never changed; it selects how model, object and
        // mapping names are recognised, and for new-format documents handleVirtualInsertion does
        // nothing.
        isNewfangled = isXuiNode(data);

        logTime("Got XML from data source (is new format=" +
                isNewfangled + ")");

        Document literalDocument = docBuilder.newDocument();

        logTime("Created new document");

        logTime("Creating virtual document");

        // The virtual document wraps the empty literal document created just above and keeps a
        // reference back to this instance.
        XUIDocument document =
            new XUIDocument(literalDocument, this);
        this.document = document;

        // Only the new format can name a toolkit, through the root's "toolkit" attribute;
        // getAttribute returns an empty string when it is missing, which selects the Swing default
        // below.
        String toolkitClass = "";
        if (isNewfangled) {
            toolkitClass = ((Element) data).getAttribute("toolkit");
        }
        if (toolkitClass.length() == 0) {
            // @TODO @FIXME: Give this a class definition.
            toolkitClass = "com.dorrenex.funk.xui.XUISwingToolkit";
        }
        toolkit = XUIToolkit.newInstance(toolkitClass);

        // Publish the existing log records to the new handler.
        Handler newHandler = toolkit.newHandler();
        // Replays the records buffered during construction into the toolkit's handler in their
        // original order; from here on records go straight to that handler.
        Iterator iter = ((ListHandler) handler).records.iterator();
        while (iter.hasNext()) {
            newHandler.publish((LogRecord) iter.next());
        }
        handler = newHandler;

        // Imported with flag 0 and left detached; runInUIThread appends it on the UI thread so the
        // insertion work runs there.
        importedData = document.importNode(data, true, 0);

        logTime("Imported XML");
    }

    /**
     * Returns true if <code>node</code> is an xui node.
     *
     * This method is necessary to permit the simultaneous existence
     * of two implementations of the xui format, 'old-fangled' and 'new-fangled'.
     *
     */
    boolean isXuiNode(Node node)
    {
        // Requires an element node, the XUI namespace and the local name "xui"; prefixes are
        // ignored because local names are compared.
        return node.getNodeType() == Node.ELEMENT_NODE &&
            XUI_NAMESPACE.equals(node.getNamespaceURI()) &&
            "xui".equals(node.getLocalName());
    }

    boolean isModelNode(Node node)
    {
        // Compares the qualified node name, so a new-format model must be written without a prefix
        // even though it is namespaced; old-format models must have no namespace at all.
        if (isNewfangled) {
            return node.getNodeType() == Node.ELEMENT_NODE &&
                XUI_NAMESPACE.equals(node.getNamespaceURI()) &&
                "model".equals(node.getNodeName());
        } else {
            return node.getNodeType() == Node.ELEMENT_NODE &&
                node.getNamespaceURI() == null &&
                "model".equals(node.getNodeName());
        }
    }

    boolean isObjectNode(Node node)
    {
        // Same rule as isModelNode, for "object" elements.
        if (isNewfangled) {
            return node.getNodeType() == Node.ELEMENT_NODE &&
                XUI_NAMESPACE.equals(node.getNamespaceURI()) &&
                "object".equals(node.getNodeName());
        } else {
            return node.getNodeType() == Node.ELEMENT_NODE &&
                node.getNamespaceURI() == null &&
                "object".equals(node.getNodeName());
        }
    }

    /**
     * Looks up the mapping element named <code>mappingName</code>,
     * starting the lookup from <code>element</code>.
     *
     * This method is necessary to permit the mapping name to have
     * or not have the old-fangled '$' prepended it.
     *
     */
    public Element lookupMapping(Element element, String mappingName)
        throws MappingException
    {
        // New-format names are looked up as written, old-format names with "$" prefixed: for
        // "mfile" the keys are "mfile" and "$mfile" respectively.
        String key;
        if (isNewfangled) {
            key = mappingName;
        } else {
            key = "$" + mappingName;
        }
        return lookupElementByAttrName(element, null,
                                       "mapping", "from", key);
    }

    public boolean isNewfangled;

    void logTime(String msg)
    {
        if (IS_LOGGING_TIME) {
            // Publishes straight to this instance's handler instead of through the thread's
            // handler stack.
            TimeLogger.logTime(msg, getHandler());
        }
    }

    /**
     * Logs at WARNING level through the document, attaching node, cause and tag; error does the
     * same at SEVERE.
     */
    public void warn(Object info, Node node, Throwable thrown, String message)
    // @TODO: need to convert to proper message file
    {
        logn(Level.WARNING, message, thrown, node, info);
    }

    public void error(Object info, Node node, Throwable thrown, String message)
    // @TODO: need to convert to proper message file
    {
        logn(Level.SEVERE, message, thrown, node, info);
    }

    public Handler getHandler()
    {
        return handler;
    }

    /**
     * All four logging variants delegate to the document, which owns the record format; the
     * lognThrow variants also receive the exception the caller is about to throw.
     */
    public void logn(Level level, String message, Throwable thrown,
                     Node node, Object info)
    {
        document.logn(level, message, thrown, node, info);
    }

    public void lognThrow(Level level, String message, Throwable thrown,
                          Node node, Object info, Throwable result)
    {
        document.lognThrow(level, message, thrown, node, info, result);
    }

    public void logn(Level level, String message, Throwable thrown,
                     Node node, Map attributes, Object info)
    {
        document.logn(level, message, thrown, node, attributes, info);
    }

    public void lognThrow(Level level, String message, Throwable thrown,
                          Node node, Map attributes, Object info, Throwable result)
    {
        document.lognThrow(level, message, thrown, node, attributes, info, result);
    }

    XUIToolkit getToolkit()
    {
        return toolkit;
    }

    /**
     * The loader of the -jar URL, or XUI's own: component, listener and bridge classes, -main
     * documents and resource: models come through it.
     */
    public ClassLoader getClassLoader()
    {
        return classLoader;
    }

    /**
     * Any failure, including ClassNotFoundException, becomes an XUIException with the original
     * chained as its cause.
     */
    Class loadClass(String className) throws XUIException
    {
        try {
            return classLoader.loadClass(className);
        } catch (Exception inner) {
            XUIException outer =
                new XUIException("Could not load className: '" + className +
                                 "'");
            ExceptionChaining.initCause(outer, inner);
            throw outer;
        }
    }

    /**
     * A missing resource gives a null stream, and parsing it fails; every such failure is wrapped
     * in an XUIException with its cause. The result is the document element of a freshly parsed
     * Document.
     */
    public Node loadXML(String resourcePath) throws XUIException
    {
        try {
            InputStream in = classLoader.getResourceAsStream(resourcePath);
            Document document = docBuilder.parse(in);
            return document.getDocumentElement();
        } catch (Exception inner) {
            XUIException outer =
                new XUIException("Could not load xml: '" + resourcePath + "'");
            ExceptionChaining.initCause(outer, inner);
            throw outer;
        }
    }

    /**
     * The file stream is closed in finally whether parsing succeeds or fails; the cause's stack
     * trace is printed before it is wrapped.
     */
    public Node loadXMLFile(String xmlfile) throws XUIException
    {
        try {
            FileInputStream in = new FileInputStream(new File(xmlfile));
            try {
                Document document = docBuilder.parse(in);
                return document.getDocumentElement();
            } finally {
                in.close();
            }
        } catch (Exception inner) {
            inner.printStackTrace();
            XUIException outer =
                new XUIException("Could not load xml: '" + xmlfile + "'");
            ExceptionChaining.initCause(outer, inner);
            throw outer;
        }
    }

    /**
     * With getError false the toolkit's lookup may return null instead of failing;
     * ListenerListener relies on that.
     */
    public Class getClass(Element element, String className, boolean getError)
    {
        return toolkit.getClass(this, element, className, getError);
    }

    public boolean isNodePotentialLink(Node node)
    {
        return document.isNodePotentialLink(node);
    }

    /**
     * Handles only old-format documents. 15 is 1 | 2 | 4 | 8, requesting models, listeners,
     * mappings and UI elements in a single walk.
     */
    private void handleVirtualInsertion(Element element)
    {
        if (isNewfangled) {
            return;
        }

        logTime("Inserting virtual node");

        // Look for models (1), listeners (2), mappings (4)
        // and UI elements (8).
        InterestingElements virtualElements = new InterestingElements();
        boolean found =
            findInterestingElements(element, 15, virtualElements);
        // False means scanning is switched off for this thread, as during append calls that insert
        // model data.
        if (!found) {
            return;
        }

        logTime("Found models, mappings, ui, and listeners (virtual)");

        NodeList listeners = virtualElements.getListeners();
        // Mappings are gathered but not initialized on this path; their descriptors are created on
        // first request through getOrMakeMappingDescriptor.
        virtualElements.getMappings();
        NodeList models = virtualElements.getModels();
        NodeList uiElements = virtualElements.getUIElements();

        //
        // ORDER IS VERY IMPORTANT IN THIS FOLLOWING CODE
        //

        logTime("Initialized models data");

        // Listeners come first, then dependency maps, then model listeners, which record each
        // model's "data" and "modeldependencies" children, and bridges last, so a bridge created
        // for a UI element finds those models already wired.
        initListeners(listeners);

        logTime("Initialized listeners");

        logTime("Initialized mappings");

        initModelsDependencies(models);

        logTime("Initialized models dependencies");

        initModelsListener(models);

        logTime("Initialized models listeners");

        initUIElements(uiElements);

        logTime("Initialized UI elements");
    }

    /**
     * register runs before the hand-off so the proxy handler is on the root logger by the time the
     * UI thread starts logging.
     */
    public void run()
    {
        if (isRunning) {
            throw new IllegalStateException("XUI is already running");
        }
        isRunning = true;
        register();
        toolkit.runInUIThread(new Runnable()
        {
            public void run()
            {
                XUI.this.runInUIThread();
            }
        });
    }

    public void logXML(String message, Node node, Node data, URL url)
    {
        // Returns at once unless XML logging is on, so callers may call it without checking the
        // flag.
        if (!IS_LOGGING_XML) {
            return;
        }

        String xmlString = null;
        Exception thrown = null;
        // A null node is shown as the placeholder text; a serialization failure leaves the text
        // out and attaches the IOException to the record.
        if (data == null) {
            xmlString = "<<NULL>>";
        } else {
            try {
                StringWriter writer = new StringWriter();
                VDom.dumpXMLToWriter(data, writer, "");
                xmlString = writer.toString();
            } catch (IOException ex) {
                thrown = ex;
            }
        }

        // The attribute map carries only what is available: the URL when given and the XML text
        // when serialization worked.
        Map attrs = new HashMap(2);
        if (url != null) {
            attrs.put("url", url);
        }
        if (xmlString != null) {
            attrs.put("xml", xmlString);
        }

        LogRecord record =
            new NodeLogRecord(Level.INFO, message, null, node, thrown, attrs, true);
        // Published straight to this XUI's handler, as the timings are, so that the dumps made on
        // the model thread (whose handler stack is empty) are shown too.
        getHandler().publish(record);
    }

    /**
     * The timer repeats every 3250 ms on the UI thread and skips its cleanup while any model
     * operation is running, since doingModelData is static and shared by all instances.
     */
    public void runInUIThread()
    {
        //
        // Periodically clean up the virtual domains, but never
        // while a model operation is in progress.
        //
        new Timer(3250, new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                if (!doingModelData) {
                    VTree.cleanDomains();
                }
            }
        }).start();

        // Pushed so that records routed through the proxy while the document is built on the UI
        // thread reach this instance's handler; popped in finally.
        pushHandler(getHandler());
        try {
            // Attaching the imported tree is what makes the document live; the flag tells the
            // virtual tree that the subtree contains links.
            document.appendChild(importedData, VTree.INSERTION_FLAG_CHILD_HAS_LINKS);
            logTime("Appended XML");

            if (isNewfangled && IS_LOGGING_XML) {
                logXML("Got document XML", document, document, null);
            }

            Element documentElement = document.getDocumentElement();

            EventTarget target = (EventTarget) documentElement;
            // Registered with capture on the document element, so every later insertion beneath it
            // reaches handleVirtualInsertion. It is added after the initial append, and the
            // initial tree is handled by the direct call below instead.
            target.addEventListener("DOMNodeInserted",
                                    new VirtualDocumentInsertionListener(),
                                    true);  // USE CAPTURE

            handleVirtualInsertion(documentElement);
        } finally {
            popHandler();
        }
    }

    /**
     * ListenerListener installs the configured listener as soon as it is constructed; the two
     * registrations here make it react when the listener element leaves the document or its
     * subtree changes.
     */
    private void initListener(Element listenerElement)
    {
        assertThat(listenerElement != null);

        ListenerListener listener = new ListenerListener(listenerElement);
        EventTarget target = (EventTarget) listenerElement;
        target.addEventListener("DOMNodeRemovedFromDocument",
                                listener, false);
        target.addEventListener("DOMSubtreeModified",
                                listener, false);
    }

    /**
     * A failure is logged against that listener element and the loop moves on, so one bad listener
     * does not stop the rest.
     */
    void initListeners(NodeList listenerElements)
    {
        for (int i = 0; i < listenerElements.getLength(); i++) {
            Element listenerElement = (Element) listenerElements.item(i);
            try {
                initListener(listenerElement);
            } catch (Exception ex) {
                logn(Level.SEVERE,
                     "Could not initialize listener",
                     ex,
                     listenerElement,
                     COULD_NOT_INITIALIZE_LISTENER_LOG_INFO);
            }
        }
    }

    //
    //
    // MAPPINGS.
    //
    //

    public String getValueWithMappings(Element element, String refAttrName,
                                       boolean isURL)
        throws MalformedURLException, MappingException
    {
        // Resolves the attribute through a cached or new descriptor and returns its current value.
        return getOrMakeMappingDescriptor(element, refAttrName, isURL)
            .getValue();
    }

    /**
     * Returns null when no descriptor has been cached for the key.
     */
    MappingDescriptor getMappingDescriptor(MappingDescriptorKey key)
    {
        return (MappingDescriptor) mappingDescriptors.get(key);
    }

    /**
     * In these two overloads the element is also the key node of the descriptor.
     */
    MappingDescriptor getOrMakeMappingDescriptor(Element element,
                                                 String refAttrName)
        throws MalformedURLException, MappingException
    {
        return getOrMakeMappingDescriptor(element, element, refAttrName, false);
    }

    MappingDescriptor getOrMakeMappingDescriptor(Element element,
                                                 String refAttrName, boolean isURL)
        throws MalformedURLException, MappingException
    {
        return getOrMakeMappingDescriptor(element, element, refAttrName, isURL);
    }

    /**
     * The cache is keyed by node and attribute name only. The first caller's isURL is baked into
     * the descriptor; later callers receive that same descriptor whatever they pass, and the
     * mismatch is only checked when asserting.
     */
    MappingDescriptor getOrMakeMappingDescriptor(Node node,
                                                 Element element,
                                                 String refAttrName,
                                                 boolean isURL)
        throws MalformedURLException, MappingException
    {
        MappingDescriptorKey key =
            new MappingDescriptorKey(node, refAttrName);
        MappingDescriptor mappingDescriptor = getMappingDescriptor(key);
        if (mappingDescriptor == null) {
            mappingDescriptor = new MappingDescriptor(node,
                                                      element,
                                                      refAttrName,
                                                      isURL,
                                                      this);
            putMappingDescriptor(key, mappingDescriptor);
        } else if (IS_ASSERTING) {
            // An existing mapping must have been made with
            // the same isURL parameter.
            assertThat(mappingDescriptor.isURL() == isURL);
        }

        return mappingDescriptor;
    }

    void putMappingDescriptor(MappingDescriptorKey key,
                              MappingDescriptor mapping)
    {
        mappingDescriptors.put(key, mapping);
    }

    /**
     * Drops every descriptor of the node (the map is keyed by node and attribute name). The
     * descriptors that read one of them resolve again on their next use.
     */
    void removeMappingDescriptor(Node key)
    {
        // Matches by identity on the descriptor's key node, removing every attribute of that node;
        // removal goes through the iterator so the values view stays consistent.
        Iterator iter = mappingDescriptors.values().iterator();
        while (iter.hasNext()) {
            MappingDescriptor descriptor = (MappingDescriptor) iter.next();
            if (descriptor.getKey() == key) {
                iter.remove();
                Set dependents = descriptor.getDependents();
                if (dependents != null) {
                    Iterator dependentsIter = dependents.iterator();
                    while (dependentsIter.hasNext()) {
                        MappingDescriptor dependent = getMappingDescriptor(
                            (MappingDescriptorKey) dependentsIter.next());
                        // Only descriptors that are still valid are invalidated; a dependent
                        // already removed from the map comes back null and is skipped.
                        if (dependent != null && dependent.isValid()) {
                            dependent.invalidate();
                        }
                    }
                }
            }
        }
    }

    /**
     * The "to" descriptor is created before the listener is registered; MappingListener asserts it
     * exists whenever an event arrives.
     */
    private void initMapping(Element mapping)
        throws MalformedURLException, MappingException
    {
        assertThat(mapping != null);

        getOrMakeMappingDescriptor(mapping, "to");
        MappingListener listener = new MappingListener(mapping);
        EventTarget target = (EventTarget) mapping;
        target.addEventListener("DOMNodeRemovedFromDocument",
                                listener, false);
        target.addEventListener("DOMSubtreeModified",
                                listener, false);
    }

    /**
     * Each failing mapping is logged against its own element and the rest continue.
     */
    void initMappings(NodeList mappings)
    {
        for (int i = 0; i < mappings.getLength(); i++) {
            try {
                initMapping((Element) mappings.item(i));
            } catch (Exception ex) {
                logn(Level.SEVERE,
                     "Could not initialize mapping",
                     ex,
                     mappings.item(i),
                     COULD_NOT_INITIALIZE_MAPPING_LOG_INFO);
            }
        }
    }

    //
    //
    // MODELS.
    //
    //

    //
    // Model relationships must be explicitly declared in a
    // 'modeldependencies' node.  If a model is invalidated, all
    // of its dependents are invalidated too.
    //

    /**
     * Initializes the link of <code>model</code>.
     *
     */
    private void initModelLinkDependencies(Element model)
    {
        // @FIXME: This method sets up dependencies only for model links,
        // not for the initialization of model data.
        Element link = getChildElement(model, "link");

        // Creates URL descriptors for the link's own "ref" and for the "ref" of its "get" and
        // "put" children, so later URL lookups find them cached. element follows each step so a
        // failure is reported against the element being processed.
        if (link != null) {
            Element element = link;
            Element getter, putter;
            try {
                if (link.hasAttribute("ref")) {
                    getOrMakeMappingDescriptor(link, "ref", true);
                }
                element = getter = getChildElement(link, "get");
                if (getter != null) {
                    getOrMakeMappingDescriptor(getter, "ref", true);
                }
                element = putter = getChildElement(link, "put");
                if (putter != null) {
                    getOrMakeMappingDescriptor(putter, "ref", true);
                }
            } catch (Exception ex) {
                logn(Level.SEVERE,
                     "Could not initialize model link",
                     ex,
                     element,
                     COULD_NOT_INITIALIZE_MODEL_LINK_LOG_INFO);

                // On failure no listener is attached, so later removals of this link do not clear
                // its descriptors.
                return;
            }

            ModelLinkListener listener = new ModelLinkListener(link, getter, putter);

            EventTarget target = (EventTarget) link;
            // DOMNodeRemoved bubbles, so removing the link, its "get" or "put" child, or anything
            // deeper reaches this listener; the handler acts only when the target is one of the
            // three tracked elements.
            target.addEventListener("DOMNodeRemoved",
                                    listener, false);
            target.addEventListener("DOMNodeRemovedFromDocument",
                                    listener, false);
            target.addEventListener("DOMSubtreeModified",
                                    listener, false);
        }
    }

    /**
     * Invalidates <code>model</code> by
     * setting the 'valid' attribute.  This method must be called
     * when a model is changed.
     *
     */
    public void invalidateModel(Element model)
    {
        // The model itself is marked invalid first, then the change spreads through the recorded
        // dependents.
        setModelValid(model, false);
        invalidateAllDependentModels(model);
    }

    /**
     * Marks every valid dependent invalid and recurses into its own dependents. Stopping at models
     * that are already invalid also ends cycles: if A and B depend on each other, invalidating A
     * sets B invalid, and B's walk finds A already invalid. The starting model itself is left
     * untouched.
     */
    private void invalidateAllDependentModels(Element model)
    {
        Set dependents = (Set) modelDependents.get(model);

        if (dependents != null) {
            Iterator iter = dependents.iterator();
            while (iter.hasNext()) {
                Element dependent = (Element) iter.next();
                if (isModelValid(dependent)) {
                    setModelValid(dependent, false);
                    invalidateAllDependentModels(dependent);
                }
            }
        }
    }

    /**
     * The set is created on first use; each model maps to the models it depends on.
     */
    private void putModelDependency(Element model, Element dependency)
    {
        Set dependencies = (Set) modelDependencies.get(model);
        if (dependencies == null) {
            dependencies = new HashSet();
            modelDependencies.put(model, dependencies);
        }
        dependencies.add(dependency);
    }

    /**
     * Assumes a set exists for model; the entry is dropped once it becomes empty so the map holds
     * no empty sets.
     */
    private void removeModelDependency(Element model, Element dependency)
    {
        Set dependencies = (Set) modelDependencies.get(model);
        dependencies.remove(dependency);
        if (dependencies.size() == 0) {
            modelDependencies.remove(model);
        }
    }

    /**
     * Mirror of putModelDependency in the other direction: dependency model to the models that
     * depend on it.
     */
    private void putModelDependent(Element model, Element dependent)
    {
        Set dependents = (Set) modelDependents.get(model);
        if (dependents == null) {
            dependents = new HashSet();
            modelDependents.put(model, dependents);
        }
        dependents.add(dependent);
    }

    /**
     * Assumes a set exists; an emptied set is removed from the map.
     */
    private void removeModelDependent(Element model, Element dependent)
    {
        Set dependents = (Set) modelDependents.get(model);
        dependents.remove(dependent);
        if (dependents.size() == 0) {
            modelDependents.remove(model);
        }
    }

    /**
     * Returns the models named by the 'modeldependency' children
     * of the 'modeldependencies' child of <code>element</code>,
     * or <code>null</code> if there are none.
     *
     */
    public Set findModelDependencies(Element element)
    {
        // Only the direct "modeldependencies" child is read, and the result stays null when it is
        // missing or holds no elements.
        Element dependenciesElement =
            getChildElement(element, "modeldependencies");
        Set dependencies = null;

        if (dependenciesElement != null) {
            for (Node childNode = dependenciesElement.getFirstChild();
                 childNode != null; childNode = childNode.getNextSibling()) {
                // Non-element children are only expected to be text or comments; whether a
                // violation stops the call is up to assertThat.
                assertThat(childNode.getNodeType() == Node.ELEMENT_NODE ||
                           childNode.getNodeType() == Node.TEXT_NODE ||
                           childNode.getNodeType() == Node.COMMENT_NODE);

                // Quietly ignore non-element children, for
                // convenience in development.
                if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element child = (Element) childNode;
                    String name = child.getNodeName();
                    assertThat(name != null &&
                               name.equals("modeldependency"));
                    String dependencyModelName = child.getAttribute("name");
                    // The name is resolved from the model upward with the usual scope search; a
                    // name with no matching model adds null to the set.
                    Element dependencyModel =
                        getModelByName(element, dependencyModelName);
                    if (dependencies == null) {
                        dependencies = new HashSet();
                    }
                    dependencies.add(dependencyModel);
                }
            }
        }

        return dependencies;
    }

    private void removeOldDependencies(Element model)
    {
        // Each old dependency is unlinked in both maps, leaving the model with no recorded
        // dependencies.
        Set oldDependencies = (Set) modelDependencies.get(model);

        if (oldDependencies != null) {
            // Remove all dependencies
            Iterator oldDependenciesIterator = new HashSet(oldDependencies).iterator();
            while (oldDependenciesIterator.hasNext()) {
                Element dependency = (Element) oldDependenciesIterator.next();
                removeModelDependent(dependency, model);
                removeModelDependency(model, dependency);
            }
        }
    }

    private void addNewDependencies(Element model)
    {
        // Reads the current "modeldependencies" child and records each named model in both maps; a
        // model without one records nothing.
        Set newDependencies = findModelDependencies(model);

        if (newDependencies != null) {
            // Add all new dependencies
            Iterator newDependenciesIterator = newDependencies.iterator();
            while (newDependenciesIterator.hasNext()) {
                Element dependency = (Element) newDependenciesIterator.next();
                putModelDependent(dependency, model);
                putModelDependency(model, dependency);
            }
        }
    }

    /**
     * Only adds; callers that re-read dependencies call removeOldDependencies first, as
     * ModelListener does.
     */
    private void initModelDependencies(Element model)
    {
        // @TODO -- need to handle 'old fangled'
        // and qualified names --
        addNewDependencies(model);
    }

    private void initModelListener(Element model)
    {
        // The constructor records the model's "data" and "modeldependencies" children first, so
        // addEventListeners can attach to them as well.
        ModelListener listener = new ModelListener(model);
        listener.addEventListeners();
    }

    //
    // MODEL LINKS INITIALIZATION.
    //

    /**
     * Initializes the model data links dependencies.
     *
     */
    void initModelsLinkDependencies(NodeList models)
    {
        // @TODO: assert that there are no dependencies already for these models --
        // accidentally calling this more than once will be bad
        for (int i = 0; i < models.getLength(); i++) {
            // Sets up descriptors and listeners for each model's "link" child; models without a
            // link are passed over.
            Element model = (Element) models.item(i);
            initModelLinkDependencies(model);
        }
    }

    void initModelsDependencies(NodeList models)
    {
        // @TODO: assert that there are no dependencies already for these models --
        // accidentally calling this more than once will be bad

        for (int i = 0; i < models.getLength(); i++) {
            Element model = (Element) models.item(i);
            // Running this twice for the same model leaves the sets unchanged, since they are
            // sets, but ModelListener does not call it again for a dependencies child it has
            // already recorded.
            initModelDependencies(model);
        }
    }

    void initModelsListener(NodeList models)
    {
        for (int i = 0; i < models.getLength(); i++) {
            Element model = (Element) models.item(i);
            // Each model gets its own ModelListener instance.
            initModelListener(model);
        }
    }

    /**
     * A failure is logged against the model that failed and the remaining models are still
     * initialized.
     */
    void initModelsData(NodeList models) {
        for (int i = 0; i < models.getLength(); i++) {
            Element model = (Element) models.item(i);
            try {
                initModelData(model);
            } catch (Exception ex) {
                logn(Level.SEVERE,
                     "Exception caught while initializing model",
                     ex,
                     model,
                     INITIALIZE_MODEL_FAILURE_LOG_INFO);
            }
        }
    }

    //
    //
    // UI ELEMENTS.
    //
    //

    void initUIElements(NodeList uiElements)
    {
        // The flag is true only around each bridge creation and is cleared in finally, so isActive
        // reports false exactly while a bridge is being built.
        for (int i = 0; i < uiElements.getLength(); i++) {
            Element uiElement = (Element) uiElements.item(i);

            try {
                isCreatingBridges = true;
                Bridge.getOrCreateBridge(uiElement, this);
            } finally {
                isCreatingBridges = false;
            }
        }
    }

    //
    //
    // NON-INFRA.
    //
    //

    public DataLayer getDataLayer()
    {
        // The data layer is set in construct, so this check fails only if construction did not get
        // that far.
        assertThat(dataLayer != null);
        return dataLayer;
    }

    public Document getDocument()
    {
        return document;
    }

    /**
     * The first registration anywhere in the process adds the proxy handler to the root logger,
     * named by the empty string; later ones only count.
     */
    public void register()
    {
        synchronized (XUI.class) {
            if (instanceCount++ == 0) {
                Logger rootLogger = LogManager.getLogManager().getLogger("");
                rootLogger.addHandler(proxyHandler);
            }
        }
    }

    /**
     * When the count reaches zero the proxy is removed and exitRunnable ends the process, all
     * while the XUI.class lock is held.
     */
    public void unregister()
    {
        synchronized (XUI.class) {
            if (--instanceCount == 0) {
                Logger rootLogger = LogManager.getLogManager().getLogger("");
                rootLogger.removeHandler(proxyHandler);
                exitRunnable.run();
            }
        }
    }

    /**
     * Must be paired with a later popHandler on the same thread; the constructor and runInUIThread
     * do this in try/finally.
     */
    public static void pushHandler(Handler handler)
    {
        ((List) activeStack.get()).add(handler);
    }

    public Handler popHandler()
    {
        List activeStack = (List) XUI.activeStack.get();
        // Removing index size - 1 from an empty list throws IndexOutOfBoundsException, so an
        // unpaired pop fails instead of silently doing nothing.
        return (Handler) activeStack.remove(activeStack.size() - 1);
    }

    public void addVisibleWindow(Element window)
    {
        // The first window logs its opening time once and marks the instance open, which isActive
        // needs.
        if (!isOpen) {
            logTime("Window opened");
            isOpen = true;
        }
        visibleWindows.add(window);
    }

    public void removeVisibleWindow(Element window)
    {
        // Any call that leaves the set empty unregisters the instance, even if the window removed
        // was never added.
        visibleWindows.remove(window);
        if (visibleWindows.size() == 0) {
            unregister();
        }
    }

    public boolean isActive()
    {
        // Reports true only after the first window has opened and outside bridge creation.
        return isOpen && !isCreatingBridges;
    }

    /**
     * Returns the single element child, or null when there is none. Other children must be text or
     * comments; if assertThat lets a second element through, the later one replaces the earlier.
     */
    public static Element getOnlyChild(Element parent)
    {
        Element onlyChild = null;
        Node child = parent.getFirstChild();

        while (child != null) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                assertThat(onlyChild == null);
                onlyChild = (Element) child;
            } else {
                assertThat(child.getNodeType() == Node.TEXT_NODE ||
                           child.getNodeType() == Node.COMMENT_NODE);
            }

            child = child.getNextSibling();
        }

        return onlyChild;
    }

    //
    //
    // MODELS.
    //
    //

    private static final ThreadLocal modelException = new ThreadLocal();
    /**
     * True only while the model worker is running a job. modelException is thread-local, so
     * setModelException has an effect only when called on the worker thread during that window.
     */
    private static boolean solicitModelException;

    /**
     * Milliseconds before the delay dialog is offered, 3000 unless the system property gives
     * another value; a non-numeric value makes parseInt fail during class initialization.
     */
    private static int NAG_DELAY =
        Integer.parseInt(System.getProperty("com.dorroto.xui.communicationNagDelay",
                                            "3000"));

    public boolean isCommunicationErrorAccessDenied(Exception ex)
    {
        // Only the exact chain ModelException, then a JradException cause, then a
        // BadResultException cause is examined; any other shape returns false.
        if (ex instanceof ModelException) {
            Throwable modelCause = ((ModelException) ex).getCause();
            if (modelCause instanceof JradException) {
                Throwable jradCause = ((JradException) modelCause).getCause();
                if (jradCause instanceof BadResultException) {
                    // 403 = Forbidden
                    return ((BadResultException) jradCause).getStatusCode() == 403;
                }
            }
        }

        return false;
    }

    public boolean isCommunicationErrorFileNotFound(Exception ex)
    {
        // Same chain as isCommunicationErrorAccessDenied, testing for status 404.
        if (ex instanceof ModelException) {
            Throwable modelCause = ((ModelException) ex).getCause();
            if (modelCause instanceof JradException) {
                Throwable jradCause = ((JradException) modelCause).getCause();
                if (jradCause instanceof BadResultException) {
                    // 404 = Not Found
                    return ((BadResultException) jradCause).getStatusCode() == 404;
                }
            }
        }

        return false;
    }

    /**
     * Maps the innermost cause to a short message, or returns null for unrecognised types.
     * SocketTimeoutException is a subclass of InterruptedIOException, so it must be tested first;
     * a timeout message mentioning "read" gives the read text, "write" the write text, anything
     * else the general text.
     */
    public String getCommunicationErrorRootCauseShortDescription(Throwable rootCause)
    {
        String str = null;
        if (rootCause instanceof BadResultException) {
            BadResultException resultException = (BadResultException) rootCause;
            str = resultException.getShortDescription();
        } else if (rootCause instanceof BTreeKeyAlreadyExistsException) {
            str = "Bad data from server (duplicate entry).";
        } else if (rootCause instanceof SAXParseException ||
                   rootCause instanceof BTreeException) {
            str = "Bad data from server.";
        } else if (rootCause instanceof ConnectException) {
            str = "     Connection to server refused.     ";
        } else if (rootCause instanceof SocketTimeoutException) {
            if (rootCause.getMessage().toLowerCase().indexOf("read") >= 0) {
                str = "Read from server timed out.";
            } else if (rootCause.getMessage().toLowerCase().indexOf("write") >= 0) {
                str = "Write to server timed out.";
            } else {
                str = "Connection with server timed out.";
            }
        } else if (rootCause instanceof InterruptedIOException) {
            if (rootCause.getMessage().toLowerCase().indexOf("timed") >= 0) {
                str = "Connection with server timed out.";
            } else {
                str = "Connection with server interrupted.";
            }
        }

        return str;
    }

    public String getCommunicationErrorShortDescription(Exception ex)
    {
        // Returns null when the exception is not a ModelException wrapping a JradException;
        // communicationError then falls back to the exception's own message.
        if (ex instanceof ModelException) {
            Throwable modelCause = ((ModelException) ex).getCause();
            if (modelCause instanceof JradException) {
                return getCommunicationErrorRootCauseShortDescription(((JradException) modelCause).getCause());
            }
        }

        return null;
    }

    /**
     * A ModelCancellationException means the user cancelled, so it is neither logged nor reported.
     */
    public void communicationError(String message,
                                   Exception ex,
                                   Element model,
                                   ParentComponentSource source)
    {
        // These exceptions are thrown when a model operation
        // is canceled, so it is not a communication error.
        if (!(ex instanceof ModelCancellationException)) {
            logn(Level.SEVERE, message, ex, model, null);
            String shortDescription = getCommunicationErrorShortDescription(ex);
            notifyCommunicationError(model, source,
                                     shortDescription != null ? shortDescription : ex.getMessage());
        }
    }

    /**
     * The user may or may not be told, but a non-null exception is always rethrown, so callers
     * such as getOrInitModelData still propagate the failure.
     */
    public void communicationError(String message,
                                   ModelException ex,
                                   Element model,
                                   ParentComponentSource source,
                                   boolean notifyUser) throws ModelException
    {
        if (notifyUser) {
            communicationError(message, ex, model, source);
        }

        if (ex instanceof ModelException) {
            throw (ModelException) ex;
        }
    }

    /**
     * Goes through the bridge of the document element; if that bridge's object implements
     * CommunicationErrorListener it is told, otherwise the call does nothing.
     */
    public void notifyCommunicationError(Element element,
                                         ParentComponentSource source,
                                         String shortDescription)
    {
        Element docElement = element.getOwnerDocument().getDocumentElement();
        Bridge bridge = docElement != null && Bridge.hasBridge(docElement) ?
            Bridge.getBridge(docElement) : null;
        Object docObject = bridge != null ? bridge.getObject() : null;

        if (docObject instanceof CommunicationErrorListener) {
            ((CommunicationErrorListener) docObject).notifyCommunicationError(source, shortDescription);
        }
    }

    /**
     * Returns the dialog the document's listener shows, or null when nobody can show one, in which
     * case doModelData cannot offer cancellation.
     */
    public Dialog notifyCommunicationDelay(Element element,
                                           ParentComponentSource source)
    {
        Element docElement = element.getOwnerDocument().getDocumentElement();
        Bridge bridge = docElement != null && Bridge.hasBridge(docElement) ?
            Bridge.getBridge(docElement) : null;
        Object docObject = bridge != null ? bridge.getObject() : null;

        if (docObject instanceof CommunicationErrorListener) {
            return ((CommunicationErrorListener) docObject).notifyCommunicationDelay(source);
        } else {
            return null;
        }
    }

    public void getModelData(Element model) throws ModelException
    {
        // Defaults: no parent component source, notify the user, drop mouse events while waiting,
        // and use the model worker.
        getModelData(model, null, true);
    }

    public void getModelData(Element model,
                             ParentComponentSource source,
                             boolean notifyUser) throws ModelException
    {
        getModelData(model, source, notifyUser, true);
    }

    public void getModelData(Element model,
                             ParentComponentSource source,
                             boolean notifyUser,
                             boolean dropMouseEvents) throws ModelException
    {
        // isInit false means any "init" child is ignored and data is fetched from the model's
        // link.
        getOrInitModelData(model, false, source, notifyUser, dropMouseEvents, false);
    }

    public void getModelData(Element model,
                             ParentComponentSource source,
                             boolean notifyUser,
                             boolean dropMouseEvents,
                             boolean useDispatchThread) throws ModelException
    {
        getOrInitModelData(model, false, source, notifyUser, dropMouseEvents, useDispatchThread);
    }

    public void pingModelData(Element model) throws ModelException
    {
        // Like getModelData, but access-denied and not-found failures are swallowed by
        // pingModelDataPrivate.
        pingModelData(model, null, true);
    }

    public void pingModelData(Element model,
                              ParentComponentSource source,
                              boolean notifyUser) throws ModelException
    {
        pingModelData(model, source, notifyUser, false);
    }

    public void pingModelData(Element model,
                              ParentComponentSource source,
                              boolean notifyUser,
                              boolean useDispatchThread) throws ModelException
    {
        pingModelDataPrivate(model, source, notifyUser, useDispatchThread);
    }

    public void pingModelDataIfInvalid(Element model) throws ModelException
    {
        pingModelDataIfInvalid(model, null, true);
    }

    public void pingModelDataIfInvalid(Element model,
                                       ParentComponentSource source,
                                       boolean notifyUser) throws ModelException
    {
        pingModelDataIfInvalid(model, source, notifyUser, false);
    }

    public void pingModelDataIfInvalid(Element model,
                                       ParentComponentSource source,
                                       boolean notifyUser,
                                       boolean useDispatchThread) throws ModelException
    {
        // Pings only models whose "valid" attribute is not "true".
        if (!isModelValid(model)) {
            pingModelDataPrivate(model, source, notifyUser, useDispatchThread);
        }
    }

    public void initModelData(Element model) throws ModelException
    {
        // isInit true lets an "init" child or a lazy flag supply the first data without contacting
        // the server.
        initModelData(model, null, true);
    }

    public void initModelData(Element model,
                              ParentComponentSource source,
                              boolean notifyUser) throws ModelException
    {
        // Mouse events are dropped during an initial load and the model worker is used unless the
        // URL is a file URL.
        getOrInitModelData(model, true, source, notifyUser, true, false);
    }

    void getNewfangledModelDataIfInvalid(Element model) throws ModelException
    {
        // Re-fetches only when the model is not marked valid.
        if (!isModelValid(model)) {
            getNewfangledModelData(model);
        }
    }

    /**
     * Two passes: every link is fetched first, and only when all fetches succeed are the old
     * contents replaced, so a failure partway leaves the model's links untouched.
     */
    void getNewfangledModelData(Element model) throws ModelException
    {
        // First do all the gets. If any fail, nothing is affected.
        Node contents = null;
        // With one link contents holds the result directly. From the second link on the list holds
        // them all: for three links it ends as [c1, c2, c3], and the second pass reads it by index
        // in the same child order.
        ArrayList contentsList = null; // avoid creating the arraylist if possible
        Node child;
        for (child = model.getFirstChild();
             child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                Element link = (Element) child;
                Node newContents = getNewfangledLinkContents(link);
                if (contents == null) {
                    contents = newContents;
                } else {
                    if (contentsList == null) {
                        contentsList = new ArrayList();
                        contentsList.add(contents);
                        contentsList.add(newContents);
                    } else {
                        contentsList.add(newContents);
                    }
                }
            }
        }

        // Now that all the gets have worked, delete any old data
        // from all the links and put the new data in.
        //
        // @FIXME: we should be constructing the
        // model dynamically from the links using a
        // query, not constructing the value by gluing
        // all the links together.
        setModelModified(model, false);
        // Valid and unmodified are set before the new contents go in, and the insertion flags keep
        // the appended data from being scanned again.
        setModelValid(model, true);
        int flags = XUITree.INSERTION_FLAG_UNINTERESTING | VTree.INSERTION_FLAG_RESOLVE_PARENT_LINKS;
        child = model.getFirstChild();
        int index = 0;
        for (;
             child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                Element link = (Element) child;
                Node newContents;
                if (contentsList != null) {
                    newContents = (Node) contentsList.get(index++);
                } else {
                    newContents = contents;
                }
                // Any previous contents are removed first so each link keeps at most one child,
                // which getOnlyChild relies on.
                Node oldContents = getOnlyChild(link);
                if (oldContents != null) {
                    link.removeChild(oldContents);
                }
                ((VObject) link).appendChild(newContents, flags);
            }
        }

        String modelName = model.getAttribute("name");
        logTime("Got model data (" + modelName + ")");
    }

    /**
     * Earlier links in the same put are not restored; the call only logs a warning against the
     * link's URL attribute.
     */
    private void rollbackPutModelData(Element model, Element link)
    {
        // @FIXME: Must keep log of old model values in memory
        // to fix this...
        Attr urlAttr = getNewfangledLinkURLNode(link, false);
        warn(ROLLBACK_PUT_MODEL_DATA_UNIMPLEMENTED_LOG_INFO,
             urlAttr,
             null,
             "Rolling back model put transactions is not yet implemented.");
    }

    /**
     * Refuses to write a model that is not valid; links are written in document order, and the
     * first failure stops the loop after links before it were already written.
     */
    void putNewfangledModelData(Element model) throws ModelException
    {
        if (!isModelValid(model)) {
            String modelName = model.getAttribute("name");
            String msg = "Model is invalid: '" + modelName + "'";
            ModelException ex = new ModelException(msg);
            lognThrow(Level.SEVERE, msg, null, model, INVALID_MODEL_LOG_INFO, ex);
            throw ex;
        }

        for (Node child = model.getFirstChild();
             child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                Element link = (Element) child;
                try {
                    putNewfangledLinkContents(link);
                } catch (ModelException ex) {
                    rollbackPutModelData(model, link);
                    throw ex;
                }
            }
        }

        setModelModified(model, false);
        String modelName = model.getAttribute("name");
        logTime("Put model data (" + modelName + ")");
    }

    /**
     * New skip values are OR-ed with the current ones so an enclosing caller's skip is never
     * switched off, and both are restored in finally even if appendChild throws.
     */
    private void append(VObject parent, Node child, int flags,
                        boolean skipInteresting, boolean skipResolve)
    {
        boolean oldSkipInteresting = getSkipFindInterestingElements();
        boolean oldSkipResolve = getSkipResolveNewLinks();

        setSkipFindInterestingElements(skipInteresting || oldSkipInteresting);
        setSkipResolveNewLinks(skipResolve || oldSkipResolve);
        try {
            parent.appendChild(child, flags);
        } finally {
            setSkipFindInterestingElements(oldSkipInteresting);
            setSkipResolveNewLinks(oldSkipResolve);
        }
    }

    /**
     * Stores the exception only while the worker is soliciting; outside a job the call is ignored.
     */
    public static synchronized void setModelException(Exception ex)
    {
        if (solicitModelException) {
            modelException.set(ex);
        }
    }

    private void addDeferredEvent(AWTEvent event)
    {
        // Created on the first deferred event and handed off as a whole in doModelData.
        if (deferredEvents == null) {
            deferredEvents = new ArrayList();
        }
        deferredEvents.add(event);
    }

    /**
     * Active events, such as the invocation events behind invokeLater, run themselves. Events from
     * components go to their source unless they count as mouse events here (IDs 500 to 507 and
     * 1001): those are dropped when dropMouseEvents is set, otherwise deferred when
     * deferMouseEvents is set. Any other source is logged.
     */
    private void dispatchEvent(AWTEvent event,
                               boolean dropMouseEvents,
                               boolean deferMouseEvents)
    {
        Object src = event.getSource();
        int eventID = event.getID();
        boolean isMouseEvent =
            (eventID >= 500 &&
             eventID <= 507) ||
            (eventID >= 1001 &&
             eventID <= 1001);

        if (event instanceof ActiveEvent) {
            ((ActiveEvent) event).dispatch();
        } else if (src instanceof Component || src instanceof MenuComponent) {
            // Example: during a model job with dropMouseEvents false and defer true, a click is
            // added to deferredEvents and dispatched after the job; with dropMouseEvents true it
            // is discarded.
            if (!(isMouseEvent && dropMouseEvents)) {
                if (isMouseEvent && deferMouseEvents) {
                    addDeferredEvent(event);
                } else {
                    if (src instanceof Component) {
                        ((Component) src).dispatchEvent(event);
                    } else {
                        ((MenuComponent) src).dispatchEvent(event);
                    }
                }
            }
        } else {
            logn(Level.SEVERE,
                 "Unable to dispatch event, class = " +
                 event.getClass().getName() +
                 ", thread = " + Thread.currentThread().toString(),
                 new Exception(),
                 null,
                 "");
        }
    }

    /**
     * One unit of work for the model worker; the returned node, or null, becomes the worker's
     * result.
     */
    interface DoModelData
    {
        Node doModelData() throws ModelException;
    }

    /**
     * A single worker shared by all instances. doModelData hands over a job and a notifier; run
     * waits for a job, executes it, stores the node or the exception, clears the job, sets isDone,
     * wakes waiters, and finally posts the notifier to the event dispatch thread.
     */
    private static class ModelThread extends Thread
    {
        private Exception ex;
        private DoModelData doModelData;
        private Runnable notifier;
        private Node node;
        private boolean isDone;

        ModelThread()
        {
            this.doModelData = doModelData;
        }

        public void run()
        {
            while (true) {
                synchronized (this) {
                    // Waits under its own monitor until a job is handed over; interrupts are
                    // ignored and the wait resumes.
                    while (this.doModelData == null) {
                        try {
                            wait();
                        } catch (InterruptedException ex) {
                        }
                    }
                    // Reset before the job starts, so waitFor blocks until this job, not a
                    // previous one, has finished.
                    isDone = false;
                }

                // Soliciting is switched on under the class lock used by setModelException, and
                // any stale exception on this thread is cleared.
                synchronized (XUI.class) {
                    solicitModelException = true;
                    setModelException(null);
                }

                try {
                    Node node = doModelData.doModelData();
                    synchronized (this) {
                        this.node = node;
                    }
                } catch (Exception e) {
                    Exception ex = e;
                    // A RuntimeModelException is turned into a checked ModelException with the
                    // same message and cause, so doModelData rethrows it without wrapping it
                    // again.
                    if (ex instanceof RuntimeModelException) {
                        ex = new ModelException(ex.getMessage(),
                                                ex.getCause());
                    }
                    synchronized (this) {
                        this.ex = ex;
                    }
                }

                // An exception solicited during the job overrides its normal outcome, even when
                // doModelData returned a node.
                Exception solicited = (Exception) modelException.get();
                if (solicited != null) {
                    synchronized (this) {
                        if (solicited instanceof RuntimeModelException) {
                            this.ex = new ModelException(solicited.getMessage(),
                                                         solicited.getCause());
                        } else {
                            this.ex = solicited;
                        }
                    }
                }

                synchronized (XUI.class) {
                    solicitModelException = false;
                }

                // The notifier is read before the lock clears it, then posted outside the lock.
                Runnable notifier = this.notifier;

                synchronized (this) {
                    isDone = true;
                    this.doModelData = null;
                    this.notifier = null;
                    // Wakes any waitFor caller once the result and isDone are in place.
                    notifyAll();
                }

                // Posting through invokeLater places an event on the system queue, which wakes the
                // getNextEvent loop in XUI.doModelData so it can run the notifier.
                SwingUtilities.invokeLater(notifier);
            }
        }

        /**
         * Installs the job and notifier and wakes the worker if it is waiting.
         */
        public synchronized void doModelData(DoModelData doModelData,
                                             Runnable notifier)
        {
            this.doModelData = doModelData;
            this.notifier = notifier;
            notifyAll();
        }

        synchronized boolean isDone()
        {
            return isDone;
        }

        /**
         * Blocks until the current job has finished; interrupts are ignored.
         */
        synchronized void waitFor()
        {
            while (!this.isDone) {
                try {
                    wait();
                } catch (InterruptedException ex) {
                }
            }
        }

        synchronized Exception getException()
        {
            return ex;
        }

        synchronized Node getNode()
        {
            return node;
        }

        /**
         * Clears the previous result so a later job cannot see a stale node or exception.
         */
        synchronized void clean()
        {
            node = null;
            ex = null;
        }
    }

    /**
     * Static, so the cleanup timers of all instances see it; set for the whole of any doModelData
     * call and cleared in its finally.
     */
    private static boolean doingModelData;

    /**
     * Runs the job on the worker while this thread, normally the UI thread, pumps the system event
     * queue itself so the interface stays responsive. It returns the job's node, or throws
     * ModelCancellationException or the job's exception as a ModelException.
     */
    private Node doModelData(DoModelData doModelData,
                             ParentComponentSource source,
                             Element model,
                             boolean isGet,
                             boolean dropMouseEvents)
        throws ModelException
    {
        doingModelData = true;
        try {
            // The worker is created on first use and shared afterwards; as a daemon it does not
            // keep the process alive.
            if (modelThread == null) {
                modelThread = new ModelThread();
                modelThread.setDaemon(true);
                modelThread.start();
            }

            Element documentElement = document.getDocumentElement();

            // One-element arrays let the anonymous notifier and timer classes change state that
            // this method then reads.
            final Dialog [] dialog = { null };
            final boolean [] done = { false };
            final boolean [] cancelled = { false };

            modelThread.doModelData(doModelData, new Runnable()
            {
                public void run()
                {
                    done[0] = true;
                    if (dialog[0] != null && dialog[0].isVisible()) {
                        // Finishing while the delay dialog is shown counts as success: cancelled
                        // is cleared before the dialog is hidden.
                        cancelled[0] = false;
                        dialog[0].setVisible(false);
                    }
                }
            });

            Timer timer;
            // Without a document element there is nobody to show a dialog, so no timer is started
            // and the wait cannot be cancelled.
            if (documentElement != null) {
                // Fires once, NAG_DELAY milliseconds after the job is handed over, unless stopped
                // first.
                timer = new Timer(NAG_DELAY, new ActionListener()
                {
                    public void actionPerformed(ActionEvent event) {
                        // A job that has already finished needs no dialog; done is set directly.
                        if (modelThread.isDone()) {
                            done[0] = true;
                            return;
                        }
                        // Pre-cancel, in case some other thread cancels
                        // the model action before this dialog is created.
                        cancelled[0] = true;
                        // cancelled was set to true just before, so a dialog closed by the user
                        // leaves it true, while the notifier sets it back to false when the job
                        // ends first.
                        dialog[0] = notifyCommunicationDelay(documentElement,
                                                             source);
                        if (dialog[0] == null) {
                            // Nobody to show a delay dialog, so the
                            // operation can't be cancelled.
                            cancelled[0] = false;
                            return;
                        }
                        // For a modal dialog setVisible blocks here until the dialog is hidden; if
                        // cancelled is still true afterwards, the user closed it and the pump loop
                        // is released.
                        dialog[0].setVisible(true);
                        // Only change the state if it wasn't already cancelled.
                        if (cancelled[0]) {
                            done[0] = true;
                        }
                    }
                });

                timer.setRepeats(false);
                timer.start();
            } else {
                timer = null;
            }

            // This is the same queue the notifier is posted to, so the loop below is certain to
            // receive it.
            EventQueue queue = Toolkit.getDefaultToolkit().getSystemEventQueue();

            // getNextEvent blocks until an event arrives; each one is dispatched with mouse
            // deferral on, and the loop ends once the notifier or the timer handler sets done.
            while (!done[0]) {
                try {
                    AWTEvent event = queue.getNextEvent();
                    // The model do operation is supposed to be short-lived,
                    // so this edge case of dropping an intermediate
                    // user action should not be too annoying. Plus,
                    // the user will receive visual feedback of the busy
                    // operation anyway.
                    dispatchEvent(event, dropMouseEvents, true);
                } catch (InterruptedException ex) {
                }
            }

            // Stopped so a slow timer cannot open a dialog after the wait has ended.
            if (timer != null) {
                timer.stop();
            }
            if (dialog[0] != null && dialog[0].isVisible()) {
                dialog[0].setVisible(false);
            }

            // On cancellation the model's get or put URL is looked up again and the connection to
            // its host and port is aborted; the protocol is chosen by the text before the first
            // colon.
            if (cancelled[0]) {
                URL url;
                try {
                    url = getModelURL(model, isGet);
                } catch (Exception ex) {
                    // A failed URL lookup is logged and only skips the abort; cancellation is
                    // still reported below.
                    logn(Level.SEVERE, "Unexpected exception", ex, null, "");
                    url = null;
                }
                if (url != null) {
                    String urlString = url.toString();
                    int colonIndex = urlString.indexOf(':');
                    try {
                        Protocol protocol =
                            Protocol.newInstance(urlString.substring(0, colonIndex));
                        protocol.abortConnection(url.getHost(), url.getPort());
                    } catch (JradException ex) {
                        logn(Level.SEVERE, "Unexpected exception", ex, null, "");
                    }
                }
            }

            // Even after an abort the call waits for the worker to finish this job, so the single
            // worker never has two jobs at once.
            modelThread.waitFor();
            Exception exception = modelThread.getException();
            Node node = modelThread.getNode();

            // Cancellation wins over any job exception, and clean runs in finally so the worker's
            // result slots are empty for the next job.
            try {
                // If the operation was cancelled, the exception
                // indicating that fact supercedes any other exceptions.
                if (cancelled[0]) {
                    throw new ModelCancellationException();
                }

                if (exception != null) {
                    if (exception instanceof ModelException) {
                        throw (ModelException) exception;
                    } else {
                        // A non-ModelException is wrapped with its message and kept as the cause.
                        throw new ModelException(exception.getMessage(),
                                                 exception);
                    }
                }
            } finally {
                modelThread.clean();
            }

            // Deferred mouse events are replayed only after a successful, uncancelled job; the
            // field is cleared first and replay runs with deferral off, so nothing is deferred
            // again.
            if (deferredEvents != null) {
                int size = deferredEvents.size();
                ArrayList deferredEvents = this.deferredEvents;
                this.deferredEvents = null;

                try {
                    for (int i = 0; i < size; i++) {
                        dispatchEvent((AWTEvent) deferredEvents.get(i),
                                      false, false);
                    }
                } catch (Exception ex) {
                    // A failure while replaying is logged and the remaining deferred events are
                    // not dispatched.
                    logn(Level.SEVERE, "Unexpected exception", ex, null, "");
                }
                deferredEvents = null;
            }

            return node;
        } finally {
            // Cleared on every exit path, which lets the cleanup timers run again.
            doingModelData = false;
        }
    }

    private void getOrInitModelData(Element model, boolean isInit,
                                    ParentComponentSource source,
                                    boolean notifyUser,
                                    boolean dropMouseEvents,
                                    boolean useDispatchThread)
        throws ModelException
    {
        // Failures go through communicationError, which optionally notifies the user and always
        // rethrows.
        try {
            getOrInitModelDataImpl(model, isInit, source, dropMouseEvents, useDispatchThread);
        } catch (ModelException ex) {
            communicationError("Error getting data", ex, model, source, notifyUser);
        }
    }

    private void pingModelDataPrivate(Element model,
                                      ParentComponentSource source,
                                      boolean notifyUser,
                                      boolean useDispatchThread)
        throws ModelException
    {
        // Mouse events are always dropped during a ping; 403 and 404 failures are swallowed,
        // neither logged nor rethrown, while every other ModelException is reported and rethrown.
        try {
            getOrInitModelDataImpl(model, false, source, true, useDispatchThread);
        } catch (ModelException ex) {
            if (!isCommunicationErrorAccessDenied(ex) &&
                !isCommunicationErrorFileNotFound(ex)) {
                communicationError("Error getting data", ex, model, source, notifyUser);
            }
        }
    }

    /**
     * Chooses the new data from three sources: a clone of the "init" child during initialization,
     * nothing for a lazy initialization, or otherwise a fetch from the model's link. The result is
     * placed in the model's "data" child, which is created when missing, and the valid and
     * modified flags are updated.
     */
    private void getOrInitModelDataImpl(Element model,
                                        boolean isInit,
                                        ParentComponentSource source,
                                        boolean dropMouseEvents,
                                        boolean useDispatchThread)
        throws ModelException
    {
        Node node;
        boolean isValid;
        String modelName = model.getAttribute("name");
        // Only the exact string "true" makes the model lazy; other values count as false.
        boolean isLazy = "true".equals(model.getAttribute("lazy"));
        boolean skipResolve =
            "true".equals(model.getAttribute("skipResolveNewLinks"));

        // The deprecated spelling is honoured, with a warning, only in new-format documents.
        if (isNewfangled &&
            "lazy".equals(model.getAttribute("initialization"))) {
            warn(INITIALIZATION_LAZY_DEPRECATED_LOG_INFO,
                 model,
                 null,
                 "'initialization'='lazy' is deprecated -- use 'lazy'='true'.");
            isLazy = true;
        }

        // The "init" child is consulted only when initializing; a plain get ignores it.
        Element init = isInit ? getChildElement(model, "init") : null;
        if (init != null) {
            Node initContents = getOnlyChild(init);
            String packageName =
                initContents.getClass().getPackage().getName();
            // Literal Xerces nodes are cloned through VDom, virtual nodes through their own
            // cloneNode with flag 0, and any other node class makes the call fail with a
            // ModelException.
            if (packageName.equals("org.apache.xerces.dom")) {
                node = VDom.cloneNode(initContents, true);
            } else if (initContents instanceof VObject) {
                node = ((VObject) initContents).cloneNode(true, 0);
            } else {
                String msg = "Node type is unknown: '" +
                    initContents.getClass() + "'";
                ModelException ex = new ModelException(msg);
                lognThrow(Level.SEVERE, msg, null, model,
                          UNKNOWN_NODE_TYPE_LOG_INFO, ex);
                throw ex;
            }
            // Cloned init data leaves the model invalid, so a later getModelDataIfInvalid fetches
            // real data.
            isValid = false;

            logTime("Cloned model init data contents (" + modelName + ")");
        } else if (isInit && isLazy) {
            // A lazy model starts empty and invalid; its data arrives on the first later get.
            node = null;
            isValid = false;
        } else {
            // The get URL is resolved once only to test its scheme. File URLs, and callers asking
            // for the current thread, are fetched directly with no worker and no event pumping; a
            // failed lookup is logged and treated as not a file.
            boolean isFileURL;
            try {
                // @TODO: is there any way to do it with out
                // resolve the mapping again?
                isFileURL = getModelURL(model, true).toString().startsWith("file:");
            } catch (Exception ex) {
                logn(Level.SEVERE, "Unexpected exception", ex, null, "");
                isFileURL = false;
            }
            if (!isFileURL && !useDispatchThread) {
                node = getModelDataContents(model, source, dropMouseEvents);
            } else {
                node = getModelDataContentsImpl(model);
            }
            isValid = true;

            logTime("Got model data contents (" + modelName + ")");
        }

        // These flags are used when appending into a data element that already exists. A data
        // element created here gets 0 for its content while it is still detached.
        int flags = XUITree.INSERTION_FLAG_UNINTERESTING | VTree.INSERTION_FLAG_RESOLVE_PARENT_LINKS;
        // Reuses the existing "data" child or makes a new one, virtual when the model is virtual,
        // otherwise in the literal document.
        Element data = getChildElement(model, "data");
        boolean createdData = data == null;
        if (createdData) {
            if (model instanceof VObject) {
                data = document.createElementNS(null, "data", 0);
            } else {
                data = document.getLiteralDocument().createElementNS(null, "data");
            }
        } else {
            // The previous contents are removed so the data element holds at most one child, which
            // getOnlyChild and putOrRemoveModelDataImpl expect.
            Node oldDataContents = getOnlyChild(data);
            if (oldDataContents != null) {
                data.removeChild(oldDataContents);
            }
        }

        if (node != null) {
            if (data instanceof VObject) {
                // Element scanning is always suppressed here, and link resolution too when the
                // model sets "skipResolveNewLinks" to "true".
                append((VObject) data, node, createdData ? 0 : flags,
                       true, skipResolve);
            } else {
                data.appendChild(node);
            }
            logTime("Appended model data contents (" + modelName + ")");
        }

        // Set here to undo any modified mark left by changes to the existing data element, since
        // ModelListener marks the model modified on changes under its data child.
        setModelModified(model, false);
        setModelValid(model, isValid);

        // A new data element is attached only after it is filled, so the model sees one complete
        // insertion.
        if (createdData) {
            if (model instanceof VObject) {
                append((VObject) model, data, flags, true, skipResolve);
            } else {
                model.appendChild(data);
            }
            logTime("Appended model data (" + modelName + ")");
        }
        // Set again because attaching a new data child happens after the first reset.
        setModelModified(model, false);

        logTime("Initialized model data (" + modelName + ")");
    }

    public void getModelDataIfInvalid(Element model)
        throws ModelException
    {
        getModelDataIfInvalid(model, null, true);
    }

    public void getModelDataIfInvalid(Element model,
                                      ParentComponentSource source,
                                      boolean notifyUser)
        throws ModelException
    {
        // Fetches only when the "valid" attribute is not "true", which includes models never
        // initialized.
        if (!isModelValid(model)) {
            getModelData(model, source, notifyUser);
        }
    }

    /**
     * "ref" serves both directions and is checked first; "getref" is used only for gets and
     * "putref" only for puts, and null means the link has no usable URL.
     */
    Attr getNewfangledLinkURLNode(Element link, boolean isGet)
    {
        if (link.hasAttribute("ref")) {
            return link.getAttributeNode("ref");
        }
        if (isGet && link.hasAttribute("getref")) {
            return link.getAttributeNode("getref");
        }
        if (!isGet && link.hasAttribute("putref")) {
            return link.getAttributeNode("putref");
        }
        return null;
    }

    /**
     * Keyed by the attribute's owner element and name, so repeated lookups reuse the same cached
     * descriptor.
     */
    URL getNewfangledLinkURL(Attr urlAttr)
        throws MalformedURLException, MappingException
    {
        String attrName = urlAttr.getName();
        Element owner = urlAttr.getOwnerElement();
        MappingDescriptor descriptor =
            getOrMakeMappingDescriptor(owner, owner, attrName, true);
        return descriptor.getURL();
    }

    /**
     * A missing URL attribute is logged against the link and raised as a ModelException naming the
     * direction.
     */
    URL getNewfangledLinkURL(Element link, boolean isGet)
        throws MalformedURLException, MappingException, ModelException
    {
        Attr urlAttr = getNewfangledLinkURLNode(link, isGet);
        if (urlAttr == null) {
            String msg = "No URL to " + (isGet ? "get" : "put") + " model data";
            ModelException ex = new ModelException(msg);
            lognThrow(Level.SEVERE, msg, null, link, NO_MODEL_URL_LOG_INFO, ex);
            throw ex;
        }

        return getNewfangledLinkURL(urlAttr);
    }

    /**
     * Returns the 'ref' attribute holding the URL of <code>model</code>,
     * or <code>null</code> if the model has no link.
     *
     */
    Attr getModelURLNode(Element model, boolean isGet)
    {
        // Reads the literal link. A "get" or "put" child's "ref" takes priority over the link's
        // own "ref": with ref="a" on the link and a "get" child with ref="b", gets use b while
        // puts use a.
        Element link = getChildElement(model, "link");

        Attr urlAttr = null;
        if (link != null) {
            Element literalLink;
            if (link instanceof VObject) {
                literalLink = (Element) VDom.getLiteralNode(link);
            } else {
                literalLink = link;
            }

            String elementName = isGet ? "get" : "put";

            Element getOrPut = getChildElement(literalLink, elementName);
            if (getOrPut != null) {
                urlAttr = getOrPut.getAttributeNode("ref");
            } else {
                urlAttr = literalLink.getAttributeNode("ref");
            }
        }

        return urlAttr;
    }

    /**
     * Returns the URL of <code>model</code>.
     *
     */
    public URL getModelURL(Element model, boolean isGet)
        throws MalformedURLException, MappingException
    {
        // The URL is produced by the descriptor for the owner element and attribute name, and the
        // descriptor is created when none is cached yet.
        Attr urlAttr = getModelURLNode(model, isGet);
        String attrName = urlAttr.getName();
        Element owner = urlAttr.getOwnerElement();
        MappingDescriptor descriptor =
            getOrMakeMappingDescriptor(owner, owner, attrName, true);
        return descriptor.getURL();
    }

    //
    // MODEL PUTTING.
    //

    public void addModelDataChild(Element model, Element child)
        throws ModelException
    {
        // Defaults to no component source and notifying the user.
        addModelDataChild(model, child, null, true);
    }

    public void addModelDataChild(Element model,
                                  Element child,
                                  ParentComponentSource source,
                                  boolean notifyUser)
        throws ModelException
    {
        // The query records an "add" of child to the model's data, applied and sent by
        // putOrRemoveModelDataImpl.
        XmlQuery query =
            new XmlQuery(this, "add", model, child, null);
        putOrRemoveModelData(model, query, false, false, null, source, notifyUser);
    }

    public void removeModelDataChild(Element model,
                                     Element child,
                                     String attrName)
        throws ModelException
    {
        removeModelDataChild(model, child, attrName, null, true);
    }

    public void removeModelDataChild(Element model,
                                     Element child,
                                     String attrName,
                                     ParentComponentSource source,
                                     boolean notifyUser)
        throws ModelException
    {
        // A "remove" query; attrName is passed to the query along with the child.
        XmlQuery query =
            new XmlQuery(this, "remove", model, child, attrName);
        putOrRemoveModelData(model, query, false, false, null, source, notifyUser);
    }

    public void replaceModelDataChild(Element model,
                                      Element child,
                                      String attrName)
        throws ModelException
    {
        replaceModelDataChild(model, child, attrName, null, true);
    }

    public void replaceModelDataChild(Element model,
                                      Element child,
                                      String attrName,
                                      ParentComponentSource source,
                                      boolean notifyUser)
        throws ModelException
    {
        // A "replace" query built the same way as removal.
        XmlQuery query =
            new XmlQuery(this, "replace", model, child, attrName);
        putOrRemoveModelData(model, query, false, false, null, source, notifyUser);
    }

    public void putModelData(Element model) throws ModelException
    {
        // A plain put with no query; the remove and post flags are both off.
        putOrRemoveModelData(model, null, false, false, null, null, true);
    }

    public void postModelData(Element model) throws ModelException
    {
        postModelData(model, null);
    }

    public void postModelData(Element model, Node [] postReturn) throws ModelException
    {
        // Posts instead of putting; postReturn is handed to the data layer, which may fill it with
        // what the server returns.
        putOrRemoveModelData(model, null, false, true, postReturn, null, true);
    }

    public void putModelData(Element model,
                             ParentComponentSource source,
                             boolean notifyUser) throws ModelException
    {
        putOrRemoveModelData(model, null, false, false, null, source, notifyUser);
    }

    public void removeModelData(Element model) throws ModelException
    {
        // remove skips the validity and contents checks and sends no data.
        putOrRemoveModelData(model, null, true, false, null, null, true);
    }

    public void removeModelData(Element model,
                                ParentComponentSource source,
                                boolean notifyUser) throws ModelException
    {
        putOrRemoveModelData(model, null, true, false, null, source, notifyUser);
    }

    /**
     * The parameters are final so the anonymous job can capture them. The job runs on the model
     * worker with isGet false and mouse events dropped, and failures go through
     * communicationError, which always rethrows.
     */
    private void putOrRemoveModelData(final Element model,
                                      final XmlQuery query,
                                      final boolean remove,
                                      final boolean post,
                                      final Node [] postReturn,
                                      ParentComponentSource source,
                                      boolean notifyUser)
        throws ModelException
    {
        try {
            doModelData(new DoModelData() {
                    public Node doModelData() throws ModelException
                    {
                        XUI.this.putOrRemoveModelDataImpl(model, query, remove, post, postReturn);
                        return null;
                    }
                }, source, model, false, true);
        } catch (ModelException ex) {
            communicationError("Error putting data", ex, model, source, notifyUser);
        }
    }

    private void putOrRemoveModelDataImpl(Element model,
                                          XmlQuery query,
                                          boolean remove,
                                          boolean post,
                                          Node [] postReturn)
        throws ModelException
    {
        Element dataContents;
        // Removal does not need valid data; every other operation refuses an invalid model.
        if (!remove && !isModelValid(model)) {
            String modelName = model.getAttribute("name");
            String msg = "Model is invalid: '" + modelName + "'";
            ModelException ex = new ModelException(msg);
            lognThrow(Level.SEVERE, msg, null, model, INVALID_MODEL_LOG_INFO, ex);
            throw ex;
        }

        if (remove) {
            dataContents = null;
        } else {
            // Puts need a "data" child holding exactly one element; a missing child or empty
            // contents both count as uninitialized.
            Element data = getChildElement(model, "data");
            if (data == null) {
                String modelName = model.getAttribute("name");
                String msg = "Model is uninitialized: '" + modelName + "'";
                ModelException ex = new ModelException(msg);
                lognThrow(Level.SEVERE, msg, null, model, UNINITIALIZED_MODEL_DATA_LOG_INFO, ex);
                throw ex;
            }

            dataContents = (Element) getOnlyChild(data);
            if (dataContents == null) {
                String modelName = model.getAttribute("name");
                String msg = "Model is uninitialized: '" + modelName + "'";
                ModelException ex = new ModelException(msg);
                lognThrow(Level.SEVERE, msg, null, data, UNINITIALIZED_MODEL_DATA_CONTENTS_LOG_INFO, ex);
                throw ex;
            }
        }

        URL putURL;
        try {
            // Any failure resolving the put URL becomes a ModelException with the original as its
            // cause.
            putURL = getModelURL(model, false);
        } catch (Exception ex) {
            throw new ModelException(ex.getMessage(), ex);
        }

        // A missing "key" gives null; "list" is true only for "true" in any case.
        String key =
            model.hasAttribute("key") ? model.getAttribute("key") : null;
        boolean list =
            model.hasAttribute("list") ?
            model.getAttribute("list").equalsIgnoreCase("true") : false;

        URL view;
        try {
            // The view URL is resolved from the literal model, which keeps its descriptor separate
            // from one created for the virtual model.
            view =
                model.hasAttribute("view") ?
                getOrMakeMappingDescriptor
                ((Element) VDom.getLiteralNode(model),
                 (Element) VDom.getLiteralNode(model),
                 "view",
                 true).getURL() : null;
        } catch (Exception ex) {
            throw new ModelException(ex.getMessage(), ex);
        }

        // List models can be fetched but never written.
        if (list) {
            model.getAttribute("name");
            String message =
                "Can't put a model with the 'list' attribute";
            ModelException ex = new ModelException(message);
            lognThrow(Level.SEVERE, message, null, model,
                      BAD_MODEL_DATA_CHILD_OPERATION_LOG_INFO, ex);
            throw ex;
        }
        // A key without a view cannot be combined with a query; with a view present, the key is
        // passed through to the query instead.
        if (view == null && key != null && query != null) {
            // @FIXME: Actually, we could put a model with a 'key'
            // attribute element if we are adding, but you'd have
            // to have one per adding operation.
            model.getAttribute("name");
            String message =
                "Can't use a query and have a 'key' attribute";
            ModelException ex = new ModelException(message);
            lognThrow(Level.SEVERE, message, null, model,
                      BAD_MODEL_DATA_CHILD_OPERATION_LOG_INFO, ex);
            throw ex;
        }

        String value = null;
        String tag = null;
        // While the query rewrites the data, the model sits in ignoreModels so ModelListener does
        // not mark it modified; it is removed in finally, and the query's resulting contents
        // replace dataContents.
        if (query != null) {
            if (ignoreModels == null) {
                ignoreModels = new HashSet();
            }
            ignoreModels.add(model);
            try {
                query.applyToModelData(dataContents);
            } finally {
                ignoreModels.remove(model);
            }
            dataContents = query.getDataContents();
        } else if (view == null && key != null) {
            String urlQueryString = putURL.getQuery();
            if (urlQueryString != null && urlQueryString.length() > 0) {
                String msg = "URL already has a query";
                MalformedURLException ex = new MalformedURLException(msg);
                lognThrow(Level.SEVERE, msg, null, model, URL_ALREADY_HAS_QUERY_LOG_INFO, ex);
                throw new ModelException(ex.getMessage(), ex);
            }

            try {
                // The value comes from the literal model's "value" attribute resolved through
                // mappings; without it the put fails.
                value = model.hasAttribute("value") ?
                    getOrMakeMappingDescriptor
                    ((Element) VDom.getLiteralNode(model), "value").getValue() : null;
            } catch (Exception ex) {
                throw new ModelException(ex.getMessage(), ex);
            }
            if (value == null) {
                String msg = "Missing value attribute for putting list model data";
                ModelException ex = new ModelException(msg);
                lognThrow(Level.SEVERE, msg, null, dataContents,
                          ELEMENT_HAS_NO_KEY_LOG_INFO, ex);
                throw ex;
            }
            tag = model.hasAttribute("tag") ? model.getAttribute("tag") : null;
            if (tag == null) {
                String msg = "Missing 'tag' attribute for setting list model attributes";
                ModelException ex = new ModelException(msg);
                lognThrow(Level.SEVERE, msg, null, model,
                          ELEMENT_HAS_NO_KEY_LOG_INFO, ex);
            }

            // In keyed mode a removal sends no element, which selects removeChild below.
            if (remove) {
                dataContents = null;
            }
        }

        // must invalidate all dependent models before
        // sending the data.
        invalidateAllDependentModels(model);

        if (IS_LOGGING_XML) {
            logXML("Put model XML", model, dataContents, putURL);
        }

        // The data layer receives the literal node behind the virtual contents, or null when
        // nothing is sent.
        Node xml = dataContents != null ?
            VDom.getLiteralNode(dataContents) : null;

        try {
            Element element = (Element) xml;

            // Chooses the operation: a query sends itself; otherwise a view uses putView, no
            // element and no key removes the whole resource, no element with a key removes one
            // child, an element without a key is put or posted, and an element with a key replaces
            // the child keyed by its tag name.
            if (query != null) {
                query.put(getDataLayer(), putURL, element, view, key);
            } else {
                if (view != null) {
                    getDataLayer().putView(putURL, element, view, key);
                } else if (element == null && key == null) {
                    getDataLayer().remove(putURL);
                } else if (element == null) {
                    getDataLayer().removeChild(putURL, tag, key, value);
                } else if (key == null) {
                    if (post) {
                        getDataLayer().post(putURL, element, postReturn);
                    } else {
                        getDataLayer().put(putURL, element);
                    }
                } else {
                    getDataLayer().replaceChild(putURL, element, dataContents.getTagName(), key, value);
                }
            }
        } catch (JradException inner) {
            // Only data-layer failures are wrapped here; the message names the model and the
            // record carries the URL as an attribute.
            Attr urlAttr = getModelURLNode(model, false);
            String modelName = model.getAttribute("name");
            String msg = "Could not put data for model: '" + modelName + "'";
            Map attributes = new HashMap(1);
            attributes.put("url", putURL);
            ModelException outer = new ModelException(msg, inner);
            lognThrow(Level.SEVERE, msg, inner, urlAttr, attributes, PUT_XML_FAILED_LOG_INFO, outer);
            throw outer;
        }

        // Reached only after the write succeeded, so a failed put leaves the model marked
        // modified.
        setModelModified(model, false);
    }

    public void setModelAttributes(Element model,
                                   Hashtable attributes) throws ModelException
    {
        // Defaults to no component source and notifying the user.
        setModelAttributes(model, attributes, null, true);
    }

    public void setModelAttributes(final Element model,
                                   final Hashtable attributes,
                                   ParentComponentSource source,
                                   boolean notifyUser) throws ModelException
    {
        // Runs on the model worker like a put, with mouse events dropped; failures are reported
        // and always rethrown.
        try {
            doModelData(new DoModelData() {
                    public Node doModelData() throws ModelException
                    {
                        setModelAttributesImpl(model, attributes);
                        return null;
                    }
                }, source, model, false, true);
        } catch (ModelException ex) {
            communicationError("Error setting attributes", ex, model, source, notifyUser);
        }
    }

    public void setModelAttributesImpl(Element model,
                                       Hashtable attributes) throws ModelException
    {
        URL putURL;
        try {
            putURL = getModelURL(model, false);
        } catch (Exception ex) {
            throw new ModelException(ex.getMessage(), ex);
        }

        String key =
            model.hasAttribute("key") ? model.getAttribute("key") : null;
        String value;
        String tag;
        // With a key, the put URL must have no query part, and both "value" and "tag" are required
        // to address a single child.
        if (key != null) {
            String urlQueryString = putURL.getQuery();
            if (urlQueryString != null && urlQueryString.length() > 0) {
                String msg = "URL already has a query";
                MalformedURLException ex = new MalformedURLException(msg);
                lognThrow(Level.SEVERE, msg, null, model, URL_ALREADY_HAS_QUERY_LOG_INFO, ex);
                throw new ModelException(ex.getMessage(), ex);
            }

            try {
                value = model.hasAttribute("value") ?
                    getOrMakeMappingDescriptor
                    ((Element) VDom.getLiteralNode(model), "value").getValue() : null;
            } catch (Exception ex) {
                throw new ModelException(ex.getMessage(), ex);
            }
            if (value == null) {
                String msg = "Missing value attribute for setting list model attributes";
                ModelException ex = new ModelException(msg);
                lognThrow(Level.SEVERE, msg, null, model,
                          ELEMENT_HAS_NO_KEY_LOG_INFO, ex);
                throw ex;
            }
            tag = model.hasAttribute("tag") ? model.getAttribute("tag") : null;
            if (tag == null) {
                String msg = "Missing 'tag' attribute for setting list model attributes";
                ModelException ex = new ModelException(msg);
                lognThrow(Level.SEVERE, msg, null, model,
                          ELEMENT_HAS_NO_KEY_LOG_INFO, ex);
                throw ex;
            }
        } else {
            value = null;
            tag = null;
        }

        // must invalidate all dependent models before
        // sending the data.
        invalidateAllDependentModels(model);

        // Without a key the attributes are set on the whole resource, otherwise on the child
        // picked by tag, key and value.
        try {
            if (key == null) {
                getDataLayer().setAttributes(putURL, attributes);
            } else {
                getDataLayer().setChildAttributes(putURL, tag, key, value, attributes);
            }
        } catch (JradException inner) {
            Attr urlAttr = getModelURLNode(model, false);
            String modelName = model.getAttribute("name");
            String msg = "Could not put data for model: '" + modelName + "'";
            Map logAttributes = new HashMap(1);
            logAttributes.put("url", putURL);
            ModelException outer = new ModelException(msg, inner);
            lognThrow(Level.SEVERE, msg, inner, urlAttr, logAttributes, PUT_XML_FAILED_LOG_INFO, outer);
            throw outer;
        }
    }

    /**
     * Writes the single child of the link to its put URL; a link with no child fails before
     * anything is sent.
     */
    private void putNewfangledLinkContents(Element link)
        throws ModelException
    {
        URL url;
        try {
            url = getNewfangledLinkURL(link, false);
        } catch (Exception ex) {
            throw new ModelException(ex.getMessage(), ex);
        }

        Node contents = getOnlyChild(link);
        if (contents == null) {
            Attr urlAttr = getNewfangledLinkURLNode(link, false);
            String msg = "No data to put";
            ModelException ex = new ModelException(msg);
            lognThrow(Level.SEVERE, msg, null, urlAttr, PUT_XML_NULL_LOG_INFO, ex);
            throw ex;
        }

        // The literal node behind the virtual contents is what the data layer sends.
        Node xml = VDom.getLiteralNode(contents);

        try {
            getDataLayer().put(url, xml);
        } catch (JradException inner) {
            Attr urlAttr = getNewfangledLinkURLNode(link, false);
            String msg = "Could not put data for model";
            Map attributes = new HashMap(1);
            attributes.put("url", url);
            ModelException outer = new ModelException(msg, inner);
            lognThrow(Level.SEVERE, msg, inner, urlAttr, attributes, PUT_XML_FAILED_LOG_INFO, outer);
            throw outer;
        }
    }

    /**
     * Fetches from the link's get URL and imports the result into the link's virtual document with
     * flag 0, detached; the caller attaches it.
     */
    private Node getNewfangledLinkContents(Element link)
        throws ModelException
    {
        URL url;
        try {
            url = getNewfangledLinkURL(link, true);
        } catch (Exception ex) {
            throw new ModelException(ex.getMessage(), ex);
        }

        Node contents;
        try {
            contents = getDataLayer().get(url);
        } catch (JradException inner) {
            Attr urlAttr = getNewfangledLinkURLNode(link, true);
            String msg = "Could not get data for model";
            Map attributes = new HashMap(1);
            attributes.put("url", url);
            ModelException outer = new ModelException(msg, inner);
            lognThrow(Level.SEVERE, msg, inner, urlAttr, attributes, GET_XML_FAILED_LOG_INFO, outer);
            throw outer;
        }
        // A fetch that succeeds but returns nothing is also an error, logged against the URL
        // attribute.
        if (contents == null) {
            Attr urlAttr = getNewfangledLinkURLNode(link, true);
            String msg = "Get returned no data";
            ModelException ex = new ModelException(msg);
            lognThrow(Level.SEVERE, msg, null, urlAttr, GET_XML_NULL_LOG_INFO, ex);
            throw ex;
        }

        VDocument document = (VDocument) link.getOwnerDocument();
        return document.importNode(contents, true, 0);
    }

    /**
     * Returns the contents of <code>model</code>.
     *
     */
    private Node getModelDataContents(final Element model,
                                      ParentComponentSource source,
                                      boolean dropMouseEvents) throws ModelException
    {
        // Wraps the fetch as a job for the model worker, with isGet true so a cancellation aborts
        // the get URL.
        return doModelData(new DoModelData() {
                public Node doModelData() throws ModelException
                {
                    return XUI.this.getModelDataContentsImpl(model);
                }
            }, source, model, true, dropMouseEvents);
    }

    /**
     * Returns the contents of <code>model</code>.
     *
     */
    private Node getModelDataContentsImpl(Element model) throws ModelException
    {
        // Fetches the model's data directly on the calling thread; getModelDataContents runs this
        // same code on the worker.
        URL getURL;
        try {
            getURL = getModelURL(model, true);
        } catch (Exception ex) {
            throw new ModelException(ex.getMessage(), ex);
        }

        Element literalModel;

        boolean list =
            model.hasAttribute("list") ?
            model.getAttribute("list").equalsIgnoreCase("true") : false;

        // Descriptors for "view" and "value" are created on the literal model so both the worker
        // and the direct path share one cache entry.
        if (model instanceof VObject) {
            literalModel = (Element) VDom.getLiteralNode(model);
        } else {
            literalModel = model;
        }

        URL view;
        try {
            view =
                model.hasAttribute("view") ?
                getOrMakeMappingDescriptor(literalModel,
                                           literalModel,
                                           "view",
                                           true).getURL() : null;
        } catch (Exception ex) {
            throw new ModelException(ex.getMessage(), ex);
        }

        // A model cannot be both a list and a view.
        if (list && view != null) {
            model.getAttribute("name");
            String message =
                "Can't have both a 'list' attribute and a 'view' attribute";
            ModelException ex = new ModelException(message);
            lognThrow(Level.SEVERE, message, null, model, BAD_MODEL_DATA_CHILD_OPERATION_LOG_INFO, ex);
            throw ex;
        }

        String key =
            model.hasAttribute("key") ? model.getAttribute("key") : null;
        String tag = null;
        String value = null;
        // Only a plain keyed fetch needs "value" and "tag"; view and list fetches pass the key
        // through as it stands.
        if (key != null && view == null && !list) {
            String urlQueryString = getURL.getQuery();
            if (urlQueryString != null && urlQueryString.length() > 0) {
                String msg = "URL already has a query";
                MalformedURLException ex =
                    new MalformedURLException(msg);
                lognThrow(Level.SEVERE, msg, null, model, URL_ALREADY_HAS_QUERY_LOG_INFO, ex);
                throw new ModelException(ex.getMessage(), ex);
            }

            try {
                value = model.hasAttribute("value") ?
                    getOrMakeMappingDescriptor(literalModel, "value").getValue() : null;
            } catch (Exception ex) {
                throw new ModelException(ex.getMessage(), ex);
            }
            if (value == null) {
                String msg = "Missing 'value' attribute for getting list model data";
                ModelException ex = new ModelException(msg);
                lognThrow(Level.SEVERE, msg, null, model, ELEMENT_HAS_NO_KEY_LOG_INFO, ex);
                throw ex;
            }
            tag = model.hasAttribute("tag") ? model.getAttribute("tag") : null;
            if (tag == null) {
                String msg = "Missing 'tag' attribute for getting list model data";
                ModelException ex = new ModelException(msg);
                lognThrow(Level.SEVERE, msg, null, model, ELEMENT_HAS_NO_KEY_LOG_INFO, ex);
                throw ex;
            }
        }

        Node dataContents;
        try {
            // The first matching form wins: view, then list, then keyed child, then the whole
            // resource.
            if (view != null) {
                dataContents = getDataLayer().getView(getURL, view, key);
            } else if (list) {
                dataContents = getDataLayer().getChildren(getURL, key);
            } else if (key != null) {
                dataContents = getDataLayer().getChild(getURL, tag, key, value);
            } else {
                dataContents = getDataLayer().get(getURL);
            }
        } catch (JradException inner) {
            Attr urlAttr = getModelURLNode(model, true);
            String modelName = model.getAttribute("name");
            String msg = "Could not get data for model: '" + modelName + "'";
            Map attributes = new HashMap(1);
            attributes.put("url", getURL);
            ModelException outer = new ModelException(msg, inner);
            lognThrow(Level.SEVERE, msg, inner, urlAttr, attributes, GET_XML_FAILED_LOG_INFO, outer);
            throw outer;
        }

        if (dataContents == null) {
            Attr urlAttr = getModelURLNode(model, true);
            String modelName = model.getAttribute("name");
            String msg = "Get returned no data: '" + modelName + "'";
            ModelException ex = new ModelException(msg);
            lognThrow(Level.SEVERE, msg, null, urlAttr, GET_XML_NULL_LOG_INFO, ex);
            throw ex;
        }

        Document document = model.getOwnerDocument();
        Node imported;

        // If the fetched node was registered as a proxy, the registration is moved to the imported
        // literal node so the link survives the copy.
        Node proxyTarget = getProxy(dataContents);
        if (proxyTarget != null) {
            removeProxy(dataContents);
        }

        // Virtual documents import with flag 0; other documents use the standard deep import.
        if (document instanceof VDocument) {
            imported =
                ((VDocument) document).importNode(dataContents, true, 0);
        } else {
            imported = document.importNode(dataContents, true);
        }

        Node literalImported;
        if (imported instanceof VObject) {
            literalImported = (Element) VDom.getLiteralNode(imported);
        } else {
            literalImported = imported;
        }
        if (proxyTarget != null) {
            putProxy(literalImported, proxyTarget);
        }

        // The dump shows the imported node together with the URL it came from.
        if (IS_LOGGING_XML) {
            logXML("Got model XML", model, imported, getURL);
        }

        return imported;
    }

    /**
     * Returns the value of 'valid'.
     */
    public boolean isModelValid(Element model)
    {
        // Only the exact string "true" counts; a missing attribute reads as the empty string, so
        // an uninitialized model is invalid.
        return "true".equals(model.getAttribute("valid"));
    }

    /**
     * Sets the value of 'modified'.
     */
    public void setModelModified(Element model, boolean isModified)
    {
        // Writes "true" or "false" through setModelAttribute, which skips the write when nothing
        // changes.
        setModelAttribute(model, "modified", isModified);
    }

    private void setModelAttribute(Element model,
                                   String attrName,
                                   boolean flag)
    {
        // The write happens only when the text differs, so a repeated call fires no mutation
        // event; a missing attribute reads as "" and is written.
        String attrValue = flag ? "true" : "false";

        if (!model.getAttribute(attrName).equals(attrValue)) {
            if (model instanceof VObject) {
                // Virtual models are updated with flags that keep the change from being scanned
                // for interesting elements.
                int flags = XUITree.INSERTION_FLAG_UNINTERESTING | VTree.INSERTION_FLAG_RESOLVE_PARENT_LINKS;
                ((VObject) model).setAttribute(attrName, attrValue, flags);
            } else {
                model.setAttribute(attrName, attrValue);
            }
        }
    }

    /**
     * Sets the value of 'valid'.
     */
    public void setModelValid(Element model, boolean isValid)
    {
        // Same mechanism as setModelModified, for the "valid" attribute.
        setModelAttribute(model, "valid", isValid);
    }

    //
    //
    // MAPPINGS.
    //
    //

    // @TODO: use NodeListImpl
    public NodeList getMappings(Document context) throws XPathException
    {
        // Selects every "mapping" element that is a child of any element at or below the context.
        String queryString = "./descendant-or-self::*/mapping";
        return XUIPath.getNodes(context, queryString);
    }

    //
    //
    // VIRTUAL TREE STUFF.
    //
    //

    static ThreadLocal skipFindInterestingElements =
        new ThreadLocal();

    /**
     * A thread that never set the flag gets FALSE stored and returned.
     */
    static boolean getSkipFindInterestingElements()
    {
        Boolean isSkipping = (Boolean) skipFindInterestingElements.get();
        if (isSkipping == null) {
            isSkipping = Boolean.FALSE;
            skipFindInterestingElements.set(isSkipping);
        }
        return isSkipping.booleanValue();
    }

    /**
     * Set only through save and restore pairs such as append, so the caller's value comes back
     * afterwards.
     */
    static void setSkipFindInterestingElements(boolean skipValue)
    {
        skipFindInterestingElements.set(Boolean.valueOf(skipValue));
    }

    //
    //
    // LINKS.
    //
    //

    static ThreadLocal skipResolveNewLinks = new ThreadLocal();

    /**
     * Same lazy default as getSkipFindInterestingElements: false until a thread sets it.
     */
    public static boolean getSkipResolveNewLinks()
    {
        Boolean isSkipping = (Boolean) skipResolveNewLinks.get();
        if (isSkipping == null) {
            isSkipping = Boolean.FALSE;
            skipResolveNewLinks.set(isSkipping);
        }
        return isSkipping.booleanValue();
    }

    public static void setSkipResolveNewLinks(boolean skipValue)
    {
        skipResolveNewLinks.set(Boolean.valueOf(skipValue));
    }

    // Flags: 1 = models, 2 = listeners, 4 = mappings, 8 = UI elements.
    //
    // Returns false if the search is skipped for this thread,
    // true otherwise.
    boolean findInterestingElements(Element root, int flags,
                                    InterestingElements interestingElements)
    {
        // Returns false without touching interestingElements while scanning is suppressed for this
        // thread.
        if (getSkipFindInterestingElements()) {
            return false;
        }

        final boolean findModels =
            (flags & 1) != 0;
        final boolean findListeners =
            (flags & 2) != 0;
        final boolean findMappings =
            (flags & 4) != 0;
        final boolean findUIElements =
            (flags & 8) != 0;

        // Lists are allocated only for the requested categories; the others stay null and are not
        // handed over.
        final ArrayNodeList models =
            findModels ? new ArrayNodeList() : null;
        final ArrayNodeList listeners =
            findListeners ? new ArrayNodeList() : null;
        final ArrayNodeList mappings =
            findMappings ? new ArrayNodeList() : null;
        final ArrayNodeList uiElements =
            findUIElements ? new ArrayNodeList() : null;

        // Copied into a final local so the anonymous traversal can start from it.
        final int elementFlags = flags;

        // @REVISIT -- ugly wrapper here just to
        // find interesting elements --
        // should use some combination of VTree.walk() and
        // a cache of where models, mappings,
        // and listeners are located to cut down on
        // the too-many-traversals dilemma.
        DOMTreeTraversal traversal = new DOMTreeTraversal() {
                // The traversal's own copy of the flags; traverse restores it after super.traverse
                // returns, so a bit cleared while visiting is undone once that call ends.
                private int flags = elementFlags;

                public void traverse(Node node) {
                    int oldFlags = flags;
                    try {
                        super.traverse(node);
                    } finally {
                        flags = oldFlags;
                    }
                }

                public boolean visitNode(Node node)
                {
                    if (node == null) {
                        throw todoErrors("null in visitNode");
                    }

                    // With no categories left there is nothing to find below, so descent stops.
                    if (flags == 0) {
                        return false;
                    }

                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        String name = ((Element) node).getTagName();
                        node.getNamespaceURI();
                        // Models, mappings and listeners are recognised only as elements without a
                        // namespace.
                        if (node.getNamespaceURI() == null && name != null) {
                            int flags = this.flags;
                            boolean findModels =
                                (flags & 1)
                                != 0;
                            boolean findListeners =
                                (flags & 2)
                                != 0;
                            boolean findMappings =
                                (flags & 4)
                                != 0;
                            // Matched models, mappings and listeners are recorded but not
                            // descended into, so nested ones are not collected.
                            if (findModels && name.equals("model")) {
                                models.add(node);
                                // Don't descend into models.
                                return false;
                            }
                            if (findMappings && name.equals("mapping")) {
                                mappings.add(node);
                                // Don't descend into mappings.
                                return false;
                            }
                            if (findListeners && name.equals("listener")) {
                                listeners.add(node);
                                // Don't descend into listeners.
                                return false;
                            }
                        }

                        boolean findUIElements =
                            (flags & 8)
                            != 0;
                        // A bridgeable element is recorded and bit 8 is cleared, so bridgeable
                        // elements inside it are not collected as separate UI elements; the rest
                        // of the walk continues.
                        if (findUIElements) {
                            if (Bridge.isElementBridgeable((Element) node)) {
                                uiElements.add(node);
                                // There's nothing special about
                                // sub-UI elements that are
                                // bridgeable, so we can remove
                                // the UI elements flag (and
                                // save some time in the
                                // traversal the sooner we do).
                                flags &= ~8;
                            }
                        }

                        // Descend into other elements.
                        return true;
                    }

                    // Text, comments and other non-element nodes have no children worth visiting.
                    return false;
                }
            };

        traversal.traverse(root);

        // Only the requested categories are stored; with flags 15 all four are.
        if (findModels) {
            interestingElements.setModels(models);
        }
        if (findListeners) {
            interestingElements.setListeners(listeners);
        }
        if (findMappings) {
            interestingElements.setMappings(mappings);
        }
        if (findUIElements) {
            interestingElements.setUIElements(uiElements);
        }

        return true;
    }

    public String resolveMappings(Element element, String attrName)
        throws MalformedURLException, MappingException
    {
        // The descriptor is keyed on the literal element, so virtual and literal callers share the
        // cached value.
        Element literal = (Element) VDom.getLiteralNode(element);
        MappingDescriptor mapping = getOrMakeMappingDescriptor(literal, attrName);
        return mapping.getValue();
    }

    /**
     * Watches one model element: its removal, changes in its subtree, and its namespace-less
     * "modeldependencies" and "data" children. handleEvent routes each event to the nearest watched
     * node above its target. Events under "data" go to handleDataEvent, events under
     * "modeldependencies" to handleDependenciesEvent, and the rest to handleModelEvent.
     */
    private class ModelListener implements EventListener
    {
        /**
         * model is the watched element; dependencies and data record its current special children,
         * and listenersAdded tells checkAddChild whether to attach at once.
         */
        private Element model;
        private Element dependencies;
        private Element data;
        private boolean listenersAdded;

        /**
         * Compile-time constants, allowed in this inner class; removeEventListeners declares local
         * strings with the same values.
         */
        private static final String removedType = "DOMNodeRemovedFromDocument";
        private static final String subtreeType = "DOMSubtreeModified";

        ModelListener(Element model)
        {
            this.model = model;

            Node child = model.getFirstChild();
            // Stop as soon as both a dependencies child and a
            // data child have been found.
            int count = 0;
            // Stops once both children are recorded. A second "data" or "modeldependencies" child
            // fails in checkAddChild only if it is reached before the count hits 2.
            while (child != null && count < 2) {
                // Only qualifying children raise the count; other children are passed over.
                if (checkAddChild(child)) {
                    ++count;
                }
                child = child.getNextSibling();
            }
        }

        /**
         * Returns true when child is a namespace-less "data" or "modeldependencies" element and
         * records it. If addEventListeners has already run, the child's listener is attached right
         * away.
         */
        boolean checkAddChild(Node child)
        {
            String localName = child.getNodeName();
            if (child.getNodeType() == Node.ELEMENT_NODE &&
                child.getNamespaceURI() == null && localName != null) {
                if (localName.equals("data")) {
                    if (data != null) {
                        String msg =
                            "A model can't have more than one data child.";
                        throw todoErrors(msg);
                    }
                    data = (Element) child;
                    // A child recorded after addEventListeners ran gets its listener right away;
                    // before that, addEventListeners attaches it.
                    if (listenersAdded) {
                        addDataEventListeners();
                    }
                    return true;
                }
                if (localName.equals("modeldependencies")) {
                    if (dependencies != null) {
                        String msg =
                            "A model can't have more than one dependencies child.";
                        throw todoErrors(msg);
                    }
                    dependencies = (Element) child;
                    if (listenersAdded) {
                        addDependenciesEventListeners();
                    }
                    return true;
                }
            }

            return false;
        }

        void addDependenciesEventListeners()
        {
            // Only removal is watched on the dependencies child; subtree changes reach the model's
            // own subtree listener and are routed back here by handleEvent.
            EventTarget dependenciesTarget = (EventTarget) dependencies;
            dependenciesTarget.addEventListener(removedType, this, false);
        }

        void addDataEventListeners()
        {
            // As with dependencies, only removal is watched directly on the data child.
            EventTarget dataTarget = (EventTarget) data;
            dataTarget.addEventListener(removedType, this, false);
        }

        void addEventListeners()
        {
            // The model listens for its own removal, any subtree change, and insertions so new
            // children can be recorded.
            EventTarget modelTarget = (EventTarget) model;
            modelTarget.addEventListener(removedType, this, false);
            modelTarget.addEventListener(subtreeType, this, false);
            modelTarget.addEventListener("DOMNodeInserted", this, false);

            if (dependencies != null) {
                addDependenciesEventListeners();
            }
            if (data != null) {
                addDataEventListeners();
            }

            listenersAdded = true;
        }

        /**
         * Undoes addEventListeners exactly, with the same types and capture setting, so the
         * listener stops receiving events.
         */
        void removeEventListeners()
        {
            String removedType = "DOMNodeRemovedFromDocument";
            String subtreeType = "DOMSubtreeModified";

            EventTarget modelTarget = (EventTarget) model;
            modelTarget.removeEventListener(removedType, this, false);
            modelTarget.removeEventListener(subtreeType, this, false);
            modelTarget.removeEventListener("DOMNodeInserted", this, false);

            if (dependencies != null) {
                EventTarget dependenciesTarget = (EventTarget) dependencies;
                dependenciesTarget.removeEventListener(removedType, this, false);
            }

            if (data != null) {
                EventTarget dataTarget = (EventTarget) data;
                dataTarget.removeEventListener(removedType, this, false);
            }

            listenersAdded = false;
        }

        /**
         * Any event under "modeldependencies" first drops the model's recorded dependencies. On a
         * subtree change they are read again; on removal the model is left without dependencies.
         */
        void handleDependenciesEvent(Event event)
        {
            // Every event under "modeldependencies" drops the old records first, so re-reading
            // never accumulates stale entries.
            try {
                removeOldDependencies(model);

                String eventType = event.getType();
                if (eventType.equals(removedType)) {
                    assertThat(event.getTarget() == dependencies);
                    dependencies = null;
                } else if (eventType.equals(subtreeType)) {
                    XUI.this.addNewDependencies(model);
                }
            } catch (RuntimeException ex) {
                printShouldNotReachHere(ex);
                throw ex;
            }
        }

        /**
         * Removal of the data child clears the record so a later "data" child can be recorded
         * without tripping the duplicate check.
         */
        void handleDataEvent(Event event)
        {
            try {
                // Every modification of the data marks the model
                // as modified, except while a query is being
                // applied to it.
                Set ignoreModels = XUI.this.ignoreModels;
                // Any event under data marks the model modified unless a query is rewriting it.
                if (ignoreModels == null || !ignoreModels.contains(model)) {
                    setModelModified(model, true);
                }

                String eventType = event.getType();
                if (eventType.equals(removedType)) {
                    assertThat(event.getTarget() == data);
                    data = null;
                }
            } catch (RuntimeException ex) {
                printShouldNotReachHere(ex);
                throw ex;
            }
        }

        /**
         * Handles events targeted at the model or its other descendants.
         *
         */
        void handleModelEvent(Event event)
        {
            // Handles the model's own removal and insertions of its direct children; subtree
            // changes aimed at the model fall through without effect.
            try {
                String eventType = event.getType();

                if (eventType.equals(removedType)) {
                    assertThat(event.getTarget() == model);
                    // Once the model leaves the document it stops listening entirely.
                    removeEventListeners();
                } else if (eventType.equals("DOMNodeInserted")) {
                    // checkAddChild runs only for direct children, and dependencies are read only
                    // when the child just recorded is the dependencies element.
                    Node target = (Node) event.getTarget();
                    // Ignore child changes in children of children. A new data child is only
                    // recorded: XUI inserts it already filled.
                    if (target.getParentNode() == model &&
                        checkAddChild(target) && target == dependencies) {
                        initModelDependencies(model);
                    }
                }
            } catch (RuntimeException ex) {
                printShouldNotReachHere(ex);
                throw ex;
            } catch (Exception ex) {
                throw todoErrors(ex);
            }
        }

        /**
         * Walks up from the event target until it meets one of the watched nodes, so the nearest
         * one wins: an event on a text node inside data reaches data before the model. Reaching
         * the top without a match fails the assertion.
         */
        public void handleEvent(Event event)
        {
            Node target = (Node) event.getTarget();
            Node handlerNode = target;

            while (handlerNode != null) {
                if (handlerNode == model) {
                    handleModelEvent(event);
                    return;
                }
                if (handlerNode == dependencies) {
                    handleDependenciesEvent(event);
                    return;
                }
                if (handlerNode == data) {
                    handleDataEvent(event);
                    return;
                }
                handlerNode = handlerNode.getParentNode();
            }

            assertThat(false);
        }
    }


    /**
     * Keeps the link and its "get" and "put" children so their descriptors can be dropped when
     * they are removed.
     */
    private class ModelLinkListener implements EventListener
    {
        private Element linkElement;
        private Element getElement;
        private Element putElement;

        public ModelLinkListener(Element linkElement,
                                 Element getElement,
                                 Element putElement)
        {
            this.linkElement = linkElement;
            this.getElement = getElement;
            this.putElement = putElement;
        }

        public void handleEvent(Event event)
        {
            try {
                String eventType = event.getType();

                // Bubbling DOMNodeRemoved identifies which tracked element was removed; that
                // element's descriptors go and its reference is cleared.
                if (eventType.equals("DOMNodeRemoved")) {
                    // Removed mapping descriptor
                    EventTarget target = event.getTarget();
                    if (target == linkElement) {
                        removeMappingDescriptor(linkElement);
                        linkElement = null;
                    } else if (target == getElement) {
                        removeMappingDescriptor(getElement);
                        getElement = null;
                    } else if (target == putElement) {
                        removeMappingDescriptor(putElement);
                        putElement = null;
                    }
                } else if (eventType.equals("DOMNodeRemovedFromDocument")) {
                    // Removed mapping descriptor
                    if (linkElement != null) {
                        removeMappingDescriptor(linkElement);
                        linkElement = null;
                    }
                    if (getElement != null) {
                        removeMappingDescriptor(getElement);
                        getElement = null;
                    }
                    if (putElement != null) {
                        removeMappingDescriptor(putElement);
                        putElement = null;
                    }

                    EventTarget target = event.getTarget();

                    // DOMNodeRemovedFromDocument does not bubble, so the target should be the link
                    // the listener is registered on.
                    if (IS_ASSERTING) {
                        assertThat(event.getCurrentTarget() == target);
                    }

                    target.removeEventListener("DOMNodeRemoved", this, false);
                    target.removeEventListener("DOMNodeRemovedFromDocument",
                                               this, false);
                    target.removeEventListener("DOMSubtreeModified", this, false);
                }
            } catch (RuntimeException ex) {
                printShouldNotReachHere(ex);
                throw ex;
            }
        }
    }

    //
    // MAPPING LISTENER.
    //

    private class MappingListener implements EventListener
    {
        /**
         * The mapping element whose "to" descriptor changes are spread from.
         */
        private Element mapping;
        /**
         * True while this listener writes the previous attribute value back, so the mutation event
         * caused by that write is ignored.
         */
        private boolean cancelling;

        public MappingListener(Element mapping)
        {
            this.mapping = mapping;
        }

        private void findDependents(MappingDescriptorKey key,
                                    Map allDependents)
        {
            // Depth-first closure over the dependents; the map doubles as the visited set, so
            // cycles end. For A depending on B and B on A, starting at A adds A, then B, and stops
            // when A is met again.
            MappingDescriptor mapping = getMappingDescriptor(key);
            // A dependent whose descriptor was removed with its node is passed over.
            Set dependentsKeySet = allDependents.keySet();
            if (mapping != null && !dependentsKeySet.contains(mapping)) {
                allDependents.put(mapping, null);
                Set newDependents = mapping.getDependents();
                if (newDependents != null) {
                    Iterator newDependentsIter = newDependents.iterator();
                    while (newDependentsIter.hasNext()) {
                        MappingDescriptorKey dependentKey =
                            (MappingDescriptorKey) newDependentsIter.next();
                        findDependents(dependentKey, allDependents);
                    }
                }
            }
        }

        /**
         * Mapping failures during propagation are logged against the descriptor's key node and the
         * loop continues.
         */
        private void logMappingException(MappingDescriptor mapping, Exception ex)
        {
            // @TODO: probably need a better error message than this.
            logn(Level.SEVERE,
                 "Mapping exception ignored",
                 ex,
                 mapping.getKey(),
                 MAPPING_EXCEPTION_IGNORED_LOG_INFO);
        }

        /**
         * Three phases over the closure of dependent descriptors: record each old value and
         * invalidate; dispatch a change request with old and new values; then, if no listener
         * prevented the default, run mappingChange and dispatch the change events, otherwise
         * restore the attribute that triggered the event.
         */
        private void dispatchXUIMappingEvent(Event event)
        {
            // We want to eliminate double invalidations
            // from changes in mapping dependencies,
            // so we eliminate redundant dependencies
            // by mapping each dependent mapping to its
            // previous value.
            //
            // @TODO: this should be cleverer, and determine
            // the closed set of dependencies using some
            // simple but powerful heuristics.

            MappingDescriptorKey key =
                new MappingDescriptorKey(mapping, "to");
            Map allDependents = new HashMap();
            findDependents(key, allDependents);

            Iterator allDependentsIterator = allDependents.keySet().iterator();
            while (allDependentsIterator.hasNext()) {
                MappingDescriptor mapping = (MappingDescriptor) allDependentsIterator.next();
                try {
                    // Replacing a value under an existing key is not a structural change to the
                    // HashMap, so iterating its key set here does not fail.
                    allDependents.put(mapping, mapping.getValue());
                    mapping.invalidate();
                } catch (Exception ex) {
                    logMappingException(mapping, ex);
                }
            }

            boolean cancelled = false;
            allDependentsIterator = allDependents.keySet().iterator();
            while (allDependentsIterator.hasNext()) {
                MappingDescriptor mapping = (MappingDescriptor) allDependentsIterator.next();
                String prevValue = (String) allDependents.get(mapping);
                String newValue;
                try {
                    newValue = mapping.getValue();
                } catch (Exception ex) {
                    logMappingException(mapping, ex);
                    continue;
                }

                Element element = mapping.getElement();
                MutationEvent mutationEvent =
                    dispatchMutationEvent(element,
                                          "XUIMappingChangeRequest",
                                          true,  // can bubble
                                          false,  // not cancelable
                                          null,
                                          prevValue,
                                          newValue,
                                          null,
                                          MutationEvent.MODIFICATION);

                DOMAdapter adapter = DOMAdapter.getAdapter(element);
                // The events are created non-cancelable, so a veto is read through the DOM adapter
                // instead; any single veto cancels the whole change.
                boolean preventDefault =
                    adapter.isMutationEventDefaultPrevented(mutationEvent);
                cancelled = cancelled || preventDefault;
            }

            if (!cancelled) {
                allDependentsIterator = allDependents.keySet().iterator();
                while (allDependentsIterator.hasNext()) {
                    MappingDescriptor mapping = (MappingDescriptor) allDependentsIterator.next();
                    String prevValue = (String) allDependents.get(mapping);
                    String newValue;
                    try {
                        newValue = mapping.getValue();
                        mapping.mappingChange();
                    } catch (Exception ex) {
                        logMappingException(mapping, ex);
                        continue;
                    }

                    Element element = mapping.getElement();
                    dispatchMutationEvent(element,
                                          "XUIMappingChange",
                                          true,  // can bubble
                                          false,  // not cancelable
                                          null,
                                          prevValue,
                                          newValue,
                                          null,
                                          MutationEvent.MODIFICATION);
                }
            } else {
                // Cancel the modification event by setting the
                // previous value.
                MutationEvent mutationEvent = (MutationEvent) event;
                // Restores the attribute named by the triggering event to its previous value;
                // cancelling is cleared in finally even if the write throws.
                Element target = (Element) event.getTarget();
                cancelling = true;
                try {
                    target.setAttribute(mutationEvent.getAttrName(),
                                        mutationEvent.getPrevValue());
                } finally {
                    cancelling = false;
                }
            }
        }

        public void handleEvent(Event event)
        {
            try {
                // Ignores the event caused by its own restore write.
                if (!cancelling) {
                    dispatchXUIMappingEvent(event);

                    MappingDescriptor mappingDescriptor =
                        getMappingDescriptor(new MappingDescriptorKey(mapping, "to"));
                    assertThat(mappingDescriptor != null);
                    // After the change has been spread, removal from the document drops the
                    // mapping's descriptors and detaches both listeners.
                    if (event.getType().equals("DOMNodeRemovedFromDocument")) {
                        removeMappingDescriptor(mapping);

                        EventTarget target = event.getTarget();

                        if (IS_ASSERTING) {
                            assertThat(event.getCurrentTarget() == target);
                        }

                        target.removeEventListener("DOMNodeRemovedFromDocument",
                                                   this, false);
                        target.removeEventListener("DOMSubtreeModified", this, false);
                    }
                }
            } catch (RuntimeException ex) {
                printShouldNotReachHere(ex);
                throw ex;
            }
        }
    }

    //
    // LISTENER LISTENER.
    //

    /**
     * Listener for listener.
     *
     */
    private class ListenerListener implements EventListener
    {
        /**
         * Stores exactly what was registered on the parent so removeListener can undo it with the
         * same type, object and capture setting.
         */
        private Element listenerElement;
        private EventListener listener;
        private String type;
        private boolean useCapture;

        public ListenerListener(Element listenerElement)
        {
            // The configured listener is installed as soon as this wrapper exists.
            this.listenerElement = listenerElement;
            addListener();
        }

        private void removeListener()
        {
            // The listener element's current parent is used, which is where addListener registered
            // the listener.
            Node parent = listenerElement.getParentNode();
            EventTarget target = (EventTarget) parent;
            target.removeEventListener(type, listener, useCapture);
            listener = null;
            type = null;
            useCapture = false;
        }

        /**
         * Requires equal counts and each argument to be an instance of its parameter type;
         * isInstance is false for null, so a null argument never matches.
         */
        private boolean doArgumentsMatchConstructor(Constructor constructor,
                                                    ArrayList arguments)
        {
            Class [] types = constructor.getParameterTypes();
            int ntypes = types.length;
            int narguments = arguments.size();

            if (ntypes != narguments) {
                return false;
            }

            for (int i = 0; i < narguments; i++) {
                Class type = types[i];
                Object argument = arguments.get(i);
                if ((argument == null && type.isPrimitive()) || (!type.isInstance(argument))) {
                    return false;
                }
            }

            return true;
        }

        /**
         * Matches only a constructor taking exactly one ArrayList.
         */
        private boolean isArrayListArgumentConstructor(Constructor constructor)
        {
            Class [] types = constructor.getParameterTypes();
            int ntypes = types.length;

            return ntypes == 1 && types[0] == ArrayList.class;
        }

        /**
         * Returns null when the class cannot be found. With arguments, the last exactly matching
         * constructor in getConstructors order wins, and a single-ArrayList constructor is the
         * fallback, used with a deprecation warning; without arguments the no-argument constructor
         * is used.
         */
        private EventListener newListener(String className, ArrayList arguments)
        {
            Class objectClass = XUI.this.getClass(listenerElement, className, false);
            if (objectClass == null) {
                return null;
            }

            int narguments = arguments != null ? arguments.size() : 0;
            Constructor best = null, backup = null;

            if (narguments > 0) {
                Constructor [] constructors = objectClass.getConstructors();
                int n = constructors.length;
                for (int i = 0; i < n; i++) {
                    Constructor constructor = constructors[i];
                    if (doArgumentsMatchConstructor(constructor, arguments)) {
                        best = constructor;
                    } else if (isArrayListArgumentConstructor(constructor)) {
                        // We don't break out of the loop, because we want to favor
                        // a perfectly matched argument list, if one is available.
                        backup = constructor;
                    }
                }

                if (best == null && backup == null) {
                    throw todoErrors("Could not find an appropriate constructor for " + className);
                }
            }

            try {
                if (narguments > 0) {
                    if (best != null) {
                        listener = (EventListener) best.newInstance(arguments.toArray());
                    } else {
                        XUI xui = getXUI(listenerElement);
                        xui.warn(ARRAYLIST_CONSTRUCTOR_DEPRECATED_LOG_INFO,
                                 listenerElement,
                                 null,
                                 "The ArrayList constructor for listeners is deprecated.");

                        Object [] args = new Object [1];
                        args[0] = arguments;
                        listener = (EventListener) backup.newInstance(args);
                    }
                } else {
                    // A creation failure is logged and the listener field stays unchanged, null
                    // when called from addListener, so createListener reports the failure.
                    listener = (EventListener) objectClass.newInstance();
                }
            } catch (Exception ex) {
                // @TODO: figure out how to log this properly for a listener being created.
                logn(Level.SEVERE, "Unexpected exception while creating listener", ex, null, "");
            }

            return listener;
        }

        /**
         * Turns a missing class or failed instantiation into a RuntimeException naming the class.
         */
        private EventListener createListener(String className,
                                             ArrayList arguments)
        {
            EventListener listener = newListener(className, arguments);
            if (listener == null) {
                throw new RuntimeException("Could not create object for bridge " +
                                           className);
            }

            return listener;
        }

        private void addListener()
        {
            // The wrapper must be empty, as after construction or removeListener.
            assertThat(listener == null &&
                       type == null &&
                       !useCapture);
            String className = listenerElement.getAttribute("class");
            if (className == null) {
                todoErrors("class must not be null");
            }

            // Each element child becomes one constructor argument, in document order; text and
            // comments are skipped.
            Node argument = listenerElement.getFirstChild();
            ArrayList arguments = new ArrayList();
            while (argument != null) {
                if (argument.getNodeType() == Node.ELEMENT_NODE) {
                    Element argumentElement = (Element) argument;
                    Node resolvedArgument = argument;
                    // We may be listening on some specially wrapped component.
                    if (Bridge.isElementBridgeable(argumentElement)) {
                        Bridge bridge = Bridge.getOrCreateBridge(argumentElement, XUI.this);
                        // A bridgeable argument is followed through Indirection bridges until a
                        // bridge of another kind is reached, and that element is passed instead.
                        while (bridge instanceof Indirection) {
                            resolvedArgument = ((Indirection) bridge).getTargetDOMElement();
                            bridge = Bridge.getOrCreateBridge((Element) resolvedArgument, XUI.this);
                        }
                    }
                    arguments.add(resolvedArgument);
                }

                // @TODO: assert that only text and comments are allowed??

                argument = argument.getNextSibling();
            }

            listener = createListener(className, arguments);

            String useCaptureString =
                listenerElement.getAttribute("useCapture");
            // An empty or "false" attribute means bubbling phase, "true" capture phase; any other
            // value throws.
            if (useCaptureString == null ||
                useCaptureString.equals("false") ||
                useCaptureString.equals("")) {
                useCapture = false;
            } else if (useCaptureString.equals("true")) {
                useCapture = true;
            } else {
                throw todoErrors("useCapture must be \"true\" or \"false\"");
            }

            // The listener is registered on the listener element's parent for the event type named
            // by "type".
            type = listenerElement.getAttribute("type");

            Node parent = listenerElement.getParentNode();
            EventTarget target = (EventTarget) parent;
            target.addEventListener(type, listener, useCapture);
        }

        public void handleEvent(Event event)
        {
            try {
                // Every event first removes the installed listener; removal from the document then
                // detaches this wrapper as well, while any other change installs a new listener
                // built from the current attributes and children.
                removeListener();

                if (event.getType().equals("DOMNodeRemovedFromDocument")) {
                    EventTarget target = event.getTarget();

                    if (IS_ASSERTING) {
                        assertThat(event.getCurrentTarget() == target);
                    }

                    target.removeEventListener("DOMNodeRemovedFromDocument",
                                               this, false);
                    target.removeEventListener("DOMSubtreeModified", this, false);
                } else {
                    addListener();
                }
            } catch (RuntimeException ex) {
                printShouldNotReachHere(ex);
                throw ex;
            }
        }
    }

    //
    // VIRTUAL TREE LISTENERS.
    //

    /**
     * A listener for insertion of an element
     * into the virtual document, which initializes
     * the inserted subtree.
     *
     */
    private class VirtualDocumentInsertionListener implements EventListener
    {
        public void handleEvent(Event event)
        {
            // Receives DOMNodeInserted events captured at the document element.
            Node target = (Node) event.getTarget();

            // Only element insertions can contain models, listeners or UI elements.
            if (target.getNodeType() != Node.ELEMENT_NODE) {
                return;
            }

            handleVirtualInsertion((Element) target);
        }
    }
}
