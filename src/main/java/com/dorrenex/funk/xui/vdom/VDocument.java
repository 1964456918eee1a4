/*
 * Wraps a literal W3C Document as a virtual document whose nodes are created and resolved through
 * a VTree and a VDomain. The constructor registers DOM adapters for the literal and the virtual
 * implementations, then usually runs resolve(). resolve() builds the tree, stores the domain,
 * initializes the virtual root and resolves the subtree. The element and import factories create
 * literal nodes and hand them to the domain that resolve() stored. The class also decides which
 * nodes count as links and where a link keeps its reference text, and it sends node-aware log
 * records to VDom.logger.
 */
package com.dorrenex.funk.xui.vdom;

import com.dorroto.dom.DOMAdapter;
import com.dorroto.logging.Handler;
import com.dorroto.logging.Level;
import com.dorroto.logging.LogRecord;
import com.dorroto.logging.Logger;
import com.dorrenex.funk.ErrorNodeAdapter;
import com.dorrenex.funk.LogRecordMap;
import com.dorrenex.funk.NodeLogRecord;

import java.util.ArrayList;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.DocumentEvent;
import org.w3c.dom.events.Event;

/**
 * Implements DocumentEvent, so callers obtain event objects from the document through createEvent.
 */
public class VDocument
    extends VObject
    implements DocumentEvent
    {
    public static final String UNEXPECTED_EXCEPTION_LOG_INFO = "UNEXPECTED_EXCEPTION_LOG_INFO";
    public static final String UNEXPECTED_EXCEPTION_MESSAGE = "Unexpected exception";

    /**
     * Info tag on the warning that lognThrow logs when it receives no result throwable.
     */
    private static final String NO_THROWABLE_LOG_INFO = "NO_THROWABLE_LOG_INFO";

    private Handler handler;
    
    static private final Logger logger = Logger.getLogger (VDocument.class.getName ());

    public static final String XUI_REF_ATTR_NAME_PREFIX = "xui-ref.";
    public static final String XUI_REF_ELEMENT_TAG_NAME = "xui-indirect";
    public static final String XUI_REF_ELEMENT_ATTR_NAME = "xui-ref";

    /**
     * One static list shared by every VDocument; getVirtualEventTypes returns this same list
     * object.
     */
    public static ArrayList virtualEventTypes;

    /**
     * Fills the list with the four DOM mutation event type names.
     */
    static
        {
        virtualEventTypes = new ArrayList();

        virtualEventTypes.add ("DOMNodeInserted");
        virtualEventTypes.add ("DOMNodeRemoved");
        virtualEventTypes.add ("DOMAttrModified");
        virtualEventTypes.add ("DOMCharacterDataModified");
        }

    /**
     * Field initializers run after super() returns, so this is already set when the constructor
     * body registers the virtual adapter.
     */
    private DOMImplementation implementation = VDomImplementation.implementation;
    
    /**
     * Set at the start of resolve() and never cleared, which limits each document to a single
     * resolution.
     */
    private boolean isResolved;

    protected boolean showWarnings;
    
    boolean handleEvents = true;
    
    /**
     * One adapter instance shared by all documents, returned by getErrorNodeAdapter.
     */
    static VErrorNodeAdapter errorNodeAdapter = new VErrorNodeAdapter();
    
    public VDocument (Document literalDocument)
        {
        // The public constructor always resolves immediately.
        this (literalDocument, true);
        }

    /**
     * With resolve false the caller must call resolve() itself. The adapters of the literal and
     * the virtual implementation are registered either way, before any resolution.
     */
    protected VDocument (Document literalDocument, boolean resolve)
        {
        super (literalDocument, null);
        
        DOMImplementation literalImplementation = literalDocument.getImplementation ();
        
        // Both registered adapters wrap this same adapter for the literal document; only the key
        // differs, the literal implementation or the virtual one.
        DOMAdapter adapter = DOMAdapter.newAdapter (literalDocument);

        DOMAdapter.putAdapter (literalImplementation, new VDOMLiteralAdapter (adapter));
        DOMAdapter.putAdapter (implementation, new VDOMAdapter (adapter));
        
        // resolve() runs only after both adapters are in place.
        if (resolve && ! isResolved)
            resolve ();
        }
    
    protected int getDefaultResolutionFlags ()
        {
        // Used by resolve, createElement, createElementNS and importNode when the caller passes no
        // flags; a subclass can override it to change all of them.
        return 12;
        }

    protected final void resolve ()
        {
        if (isResolved)
            throw new IllegalStateException ("Can't resolve a virtual document twice.");

        // The flag is set before any work, so a second call is rejected even when the first one
        // threw partway through.
        isResolved = true;
        
        Document literalDocument = (Document)getLiteralDocument ();

        // In this class makeTree ignores the listener flag.
        VTree vtree = makeTree (literalDocument, true);

        logTime ("Made virtual tree");
        
        // TODO : abstract out the domain so that we can get the correct type.
        
        VDomain domain = vtree.makeDomain ();
        
        // The domain is stored before the root is initialized and before the factory methods can
        // read it through getDomain().
        setDomain (domain);
        
        logTime ("Made virtual domain");
        
        domain.initializeVirtualRoot (this);
        
        logTime ("Initialized virtual root");
        
        vtree.setPrimaryDomain (domain);

        logTime ("Made virtual document");
        
        // The tree must be unresolved before resolveVirtualSubTree and resolved after it.
        VDom.assertThat (! vtree.isResolved ());
        
        vtree.resolveVirtualSubTree (this, getDefaultResolutionFlags ());

        logTime ("Resolved virtual document");
        
        VDom.assertThat (vtree.isResolved ());
        }

    // TODO : move out to VTree, need vtree to know it started subphase & ended subphase if we do.
    
    /**
     * Called to indicate a subphase in the virtual domain creation has completed.
     * 
     * @param subphase
     */
    
    protected void logTime (String subphase)
        {
        }

    protected void insertLiteralNode (Node node)
        {
        
        }

    protected void removeLiteralNode (Node node)
        {
        
        }

    protected void setHandler (Handler handler)
        {
        this.handler = handler;
        }
    
    public void logn (Level level, String message, Throwable thrown, Node node, Object info)
        {
        // Delegates with no attributes map.
        logn (level, message, thrown, node, (Map)null, info);
        }

    public void lognThrow (Level level, String message, Throwable thrown, Node node, Object info, Throwable result)
        {
        lognThrow (level, message, thrown, node, (Map)null, info, result);
        }
    
    public void logn (Level level, String msg, Throwable thrown, Node node, Map attributes, Object info)
        {
        // Unlike lognThrow, this passes true as the last argument and registers the record against
        // thrown.
        LogRecord record = new NodeLogRecord (level, msg, info, node, thrown, attributes, true);

        // TODO : log record map is basically a hack, NodeLogRecord should
        // extend throwable, and it should have extradata.
        
        LogRecordMap.add (record, thrown);
        
        VDom.logger.log (record);
        }
    
    public void lognThrow (Level level, String msg, Throwable thrown,
        Node node, Map attributes, Object info, Throwable result)
        {
        // A null result only adds a warning; the record is still built and registered against
        // null.
        if (result == null)
            logn (Level.WARNING, "Throwable must be non-null", null, null, null, NO_THROWABLE_LOG_INFO);

        LogRecord record = new NodeLogRecord (level, msg, info, node, thrown, attributes, false);

        LogRecordMap.add (record, result);
        
        VDom.logger.log (record);
        }
    
    public static ErrorNodeAdapter getErrorNodeAdapter ()
        {
        return errorNodeAdapter;
        }
    
    public final boolean isNodePotentialLink (Node node)
        {
        return isNodePotentialLink (node, node.getNodeType ());
        }
    
    public boolean isNodePotentialLink (Node node, short nodeType)
        {
        // For example, an attribute named "xui-ref.label" is a potential link, while "xui-ref"
        // alone is not, because the dot is part of the prefix.
        if (nodeType == Node.ATTRIBUTE_NODE)
            return node.getNodeName().startsWith (XUI_REF_ATTR_NAME_PREFIX);
        else if (nodeType == Node.ELEMENT_NODE)
            {
            // TODO : is getLocalName the correct method for this (what about prefixes?) - 
            
            String localName = ((Element)node).getLocalName (); 
                
            // getLocalName is null for elements created without a namespace, so those are never
            // links. A prefix match means a name such as "xui-indirectX" also qualifies. Every
            // node type other than attribute and element returns false.
            if (localName != null && localName.startsWith (XUI_REF_ELEMENT_TAG_NAME))
                return true;
            }

        // else
        return false;
        }
    
    protected Element getLinkContext (Node link)
        {
        short nodeType = link.getNodeType ();
                
        // An attribute link's context is its owner element; an element link is its own context;
        // any other node type fails the assertion.
        if (nodeType == Node.ATTRIBUTE_NODE)
            return ((Attr)link).getOwnerElement ();
        else
            {
            VDom.assertThat (nodeType == Node.ELEMENT_NODE);
            return (Element)link;
            }
        }
    
    protected final Attr getLinkReferenceAttrNode (Node link)
        {
        short nodeType = link.getNodeType ();
        
        if (nodeType == Node.ATTRIBUTE_NODE)
            return (Attr)link;
        else
            {
            VDom.assertThat (nodeType == Node.ELEMENT_NODE);
            
            // An element link keeps its reference in its "xui-ref" attribute, so this returns null
            // when that attribute is absent.
            String attrName = getLinkReferenceAttrName (link);
            
            return ((Element)link).getAttributeNode (attrName);
            }
        }
    
    protected String getLinkReferenceAttrName (Node link)
        {
        short nodeType = link.getNodeType ();
        
        if (nodeType == Node.ATTRIBUTE_NODE)
            return link.getNodeName ();
        else
            {
            VDom.assertThat (nodeType == Node.ELEMENT_NODE);
            return XUI_REF_ELEMENT_ATTR_NAME;
            }        
        }

    protected boolean isElementAttributeLinkName (String name)
        {
        // Exact match only, unlike the prefix test used for attribute names.
        return name.equals (XUI_REF_ELEMENT_ATTR_NAME);
        }
    
    protected String getAttributeLinkName (Attr attr)
        {
        final String attrNamePrefix = XUI_REF_ATTR_NAME_PREFIX;
        // Removes the 8-character prefix, so "xui-ref.label" gives "label". The name must start
        // with the prefix; a shorter name makes substring throw.
        return attr.getName ().substring (attrNamePrefix.length ());
        }

    
    protected boolean hasAttributeLinkNamespaceURI (Attr attr)
        {
        // The base class never treats attribute links as namespaced; getAttributeLinkNamespaceURI
        // returns null to match.
        return false;
        }


    protected String getAttributeLinkNamespaceURI (Attr attr)
        {
        return null;
        }

    protected VDocumentLinkResolver makeLinkResolver (Node node)
        {
        return new VDocumentLinkResolver (node, this);
        }

    protected VTree makeTree (Node root, boolean addListeners)
        {
        // The addListeners argument is not used here.
        return new VTree (root, this);
        }

    protected ParserContext makeParserContext ()
        {
        return new VParserContext ();
        }
    
    protected VParser makeParser ()
        {
        return new VParser ();
        }
    
    public ArrayList getVirtualEventTypes ()
        {
        return virtualEventTypes;
        }

    public Element createElement (String tagName)
        {
        return createElement (tagName, getDefaultResolutionFlags());
        }
    
    public Element createElement (String tagName, int flags)
        {
        // The element is created in the literal document, then the domain wraps it as a new
        // virtual root resolved with the given flags.
        Element root = ((Document)getLiteralDocument ()).createElement (tagName);

        return (Element)getDomain().createVirtualRoot (root, flags);
        }

    public Element createElementNS (String namespaceURI, String qualifiedName)
        {
        return createElementNS (namespaceURI, qualifiedName, getDefaultResolutionFlags ());
        }
    
    public Element createElementNS (String namespaceURI, String qualifiedName, int flags)
        {
        Element root = ((Document)getLiteralDocument ()).createElementNS (namespaceURI, qualifiedName);

        return (Element)getDomain().createVirtualRoot (root, flags);
        }

    public DOMImplementation getImplementation ()
        {
        return implementation;
        }

    public Element getDocumentElement ()
        {
        // This will always be a base/gen instance no matter what the virtual doc type is,
        // so the created virtual element will create a base/gen instance.
        
        return makeElement (((Document)getLiteralDocument ()).getDocumentElement ());
        }

    public Element getElementById (String elementId)
        {
        // TODO : This is not right for multiple domains, must also get refs?
        
        VTree vtree = getVTree ();
        
        // Looks the id up through the tree, then maps the result into the primary domain.
        Element idElement = vtree.getIdElement (elementId);

        return vtree.makePrimaryDomainElement (idElement);
        }

    public Node importNode (Node importedNode, boolean deep)
        {
        return importNode (importedNode, deep, getDefaultResolutionFlags ());
        }
    
    public Node importNode (Node importedNode, boolean deep, int resolutionFlags)
        {
        // Only a writable VDom allows import; otherwise the call throws VDom.unimplemented().
        if (VDom.isWriteable ())
            {
            Node root = ((Document)getLiteralDocument ()).importNode (importedNode, deep);
            
            return getDomain().createVirtualRoot (root, resolutionFlags);
            }
        else
            throw VDom.unimplemented ();
        }

    public Event createEvent (String eventType) throws DOMException
        {
        // Type names are matched ignoring case, so "mouseevent" returns a MouseEventImpl. Any name
        // not listed, for example "TextEvent", throws NOT_SUPPORTED_ERR with the requested name as
        // the message.
        if (eventType.equalsIgnoreCase("UIEvent"))
            return new com.dorrenex.funk.UIEventImpl();
        if (eventType.equalsIgnoreCase("MouseEvent"))
            return new com.dorrenex.funk.MouseEventImpl();
        if (eventType.equalsIgnoreCase("KeyEvent"))
            return new com.dorrenex.funk.KeyEventImpl();
        if (eventType.equalsIgnoreCase("MutationEvent"))
            return new com.dorrenex.funk.MutationEventImpl();
        if (eventType.equalsIgnoreCase("Event"))
            return new com.dorrenex.funk.EventImpl();
        
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, eventType);
        }
    
    protected boolean getHandleEvents ()
        {
        // Starts true and changes only through setHandleEvents.
        return handleEvents;
        }
    
    protected void setHandleEvents (boolean handleEvents)
        {
        this.handleEvents = handleEvents;
        }
    }
