/*
 * Walks a DOM tree of XUI-namespace elements and builds a bridge for each element it recognises,
 * registering every new bridge in that element's domain. parse is the entry point. It climbs to
 * the nearest element that already has a bridge and hands the work to that bridge. With no such
 * bridge, it starts from the document, an xui element or a top-level element reached through
 * checkToplevel. The parse methods then recurse by element kind (document, xui, model, link,
 * object, ref, listener), and most child and attribute steps first let checkLink redirect them to
 * the parser's own node, domain and parserFlags fields. Nested objects share an ObjectParseState
 * chain, and each object is constructed by the first of its init element, its properties element,
 * its first child object or the end of its element, then added to its parent's bridge.
 */
package com.dorrenex.funk.xui;

import com.dorroto.logging.Level;
import com.dorrenex.funk.xui.vdom.VDomain;
import com.dorrenex.funk.xui.vdom.VObject;
import com.dorrenex.funk.xui.vdom.VParser;
import com.dorrenex.funk.xui.vdom.VTree;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

class XUIParser
    extends VParser
{   
    // Logging Message Keys

    
    private static final String PARSE_LOG_INFO =
	"PARSE_LOG_INFO";
    /**
     * Every key tags one kind of message and is handed to xui.error, xui.warn or xui.logn together
     * with the virtual node the message concerns.
     */
    private static final String COULD_NOT_FIND_CLASS_ATTRIBUTE_LOG_INFO =
	"COULD_NOT_FIND_CLASS_ATTRIBUTE_LOG_INFO";
    private static final String MALFORMED_MODEL_URL_LOG_INFO =
	"MALFORMED_MODEL_URL_LOG_INFO";
    private static final String COULD_NOT_GET_MODEL_DATA_LOG_INFO =
	"COULD_NOT_GET_MODEL_DATA_LOG_INFO";

    private static final String LATE_CONSTRAINT_LOG_INFO = 
	"LATE_CONSTRAINT_LOG_INFO";
    private static final String LATE_INIT_LOG_INFO = 
	"LATE_INIT_LOG_INFO";
    private static final String TOO_MANY_MODEL_LINK_ELEMENT_CHILDREN_LOG_INFO = 
	"TOO_MANY_MODEL_MODEL_LINK_ELEMENT_CHILDREN_LOG_INFO";
    private static final String TOO_MANY_REF_ATTRIBUTES_LOG_INFO = 
	"TOO_MANY_REF_ATTRIBUTES_LOG_INFO";
    private static final String TOO_MANY_OBJECT_CONSTRAINT_ELEMENT_CHILDREN_LOG_INFO = 
	"TOO_MANY_MODEL_OBJECT_CONSTRAINT_ELEMENT_CHILDREN_LOG_INFO";
    private static final String USELESS_MODEL_DATA_LOG_INFO = 
	"USELESS_MODEL_DATA_LOG_INFO";
    private static final String REDUNDANT_REF_LOG_INFO = 
	"REDUNDANT_REF_LOG_INFO";

    private static final String NO_REF_LOG_INFO = 
	"NO_REF_LOG_INFO";
    private static final String ELEMENT_CANT_HAVE_CHILD_LOG_INFO = 
	"ELEMENT_CANT_HAVE_CHILD_LOG_INFO";
    private static String DUPLICATE_ID_LOG_INFO = 
	"DUPLICATE_ID_LOG_INFO";
    private static final String NO_PROPERTY_SETTER_LOG_INFO = 
	"NO_PROPERTY_SETTER_LOG_INFO";
    private static final String NOT_AN_EVENT_LISTENER_LOG_INFO = 
	"NOT_AN_EVENT_LISTENER_LOG_INFO";


    // Object Flags
	    
    private static final int REF_FLAG_GET          = 1;
    /**
     * The two ref flags are separate bits so parseLinkAttribute can OR them: 'ref' sets both
     * (value 3), 'getref' adds 1 and 'putref' adds 2.
     */
    private static final int REF_FLAG_PUT          = 1 << 1;
    
    /**
     * This bit lies above the four bits of PARSER_FLAGS_CALL_CHECK_LINKS. When it is set, the parse
     * methods look up the existing bridge instead of creating and registering a new one.
     */
    protected static final int PARSER_FLAG_ALREADY_PARSED =
	16;


    /**
     * The XUI this parser reports to. It supplies the toolkit that makes object bridges, the
     * logging and error calls, the isNewfangled switch read by parse, and the modified and valid
     * flags set for lazy models.
     */
    private XUI xui;
	
    XUIParser(XUI xui)
    {
	this.xui = xui;
    }


    // XUITree

	
    protected int getVTreeFlags(VTree tree)
    {
	int theFlags = super.getVTreeFlags(tree);

	// A null tree keeps only the base-class flags. A non-null tree must be an XUITree or the cast
	// throws ClassCastException, and a parsed one gets PARSER_FLAG_ALREADY_PARSED added.
	if((tree != null) && ((XUITree)tree).isParsed())
	    theFlags |= PARSER_FLAG_ALREADY_PARSED;

	return theFlags;

    }


    boolean isChildXUITreeParsed()
    {

	// Tests the already-parsed bit in the flags VParser reports for the child tree, not in the
	// flags of the tree this parser is attached to.
	return((getChildVTreeFlags() & PARSER_FLAG_ALREADY_PARSED) != 0);

    }


    protected int addAlreadyResolved(int theFlags)
    {

	// The parsed bit is carried along only while the child tree is parsed, and
	// removeAlreadyResolved always clears it, so the bit follows the base class's resolved state
	// in both directions.
	theFlags = super.addAlreadyResolved(theFlags);

	if(isChildXUITreeParsed())
	    theFlags |= PARSER_FLAG_ALREADY_PARSED;

	return theFlags;

    }


    protected int removeAlreadyResolved(int theFlags)
    {

	theFlags = super.removeAlreadyResolved(theFlags);

	theFlags &= ~PARSER_FLAG_ALREADY_PARSED;

	return theFlags;

    }

	
    protected void checkId(Node node)
    {

	// The assertion, active only when XUI.IS_ASSERTING is set, requires an attribute node, because
	// the value and owner element are read below through a cast to Attr.
	if(XUI.IS_ASSERTING)
	    XUI.assertThat(node.getNodeType() == Node.ATTRIBUTE_NODE);

	String namespaceURI = node.getNamespaceURI();
	String localName = node.getLocalName();
    
	// Matches only an attribute named id in the XUI namespace; an id with no namespace is ignored
	// here. The length and character tests amount to comparing the local name with "id".
	if(
	    (namespaceURI != null) &&
	    (namespaceURI.equals("http://www.dorroto.com/xui")) &&
	    (localName != null) &&
	    (localName.length() == 2) &&
	    (localName.charAt(0) == 'i') &&
	    (localName.charAt(1) == 'd'))
	{

	    Attr idAttribute = (Attr)node;
	    Element textElement = idAttribute.getOwnerElement();
	    // putIdElement reports false when this id value already has an element registered. The
	    // duplicate is logged at INFO level and parsing goes on.
	    boolean isNew = putIdElement(idAttribute.getValue(), textElement);
		    
	    if(!isNew)
		xui.logn(
		    Level.INFO, 
		    "There can't be more than one path to an element with an id attribute",
		    null, 
		    textElement,
		    DUPLICATE_ID_LOG_INFO);

	}

    }


    protected void parse(VDomain domain, Node node, int theFlags)
    {


	XUITree tree = (XUITree)getVTree();

	// An unparsed tree that receives an insertion is left to VParser.parse. Inserting a parsed
	// child tree into it is reported through xui.error before that base call.
	if(!tree.isParsed() && isInsertion())
	{

	    if(isChildXUITreeParsed())
		xui.error(PARSE_LOG_INFO,
			  domain.getOrMakeVirtual(node),
			  null,
			  "Can't add a parsed tree to an unparsed tree.");

	    super.parse(domain, node, theFlags);
		    
	    return;

	}
	
	XUIDomain xdomain = (XUIDomain)domain;
	VObject element = xdomain.getOrMakeVirtual(node);	 
	XUIBridge bridge = null;
		

	// Dispatch to leaf bridge, if there is one.
	
	while(element != null) 
	{
	
	    // Climbs from the node's virtual element through parents or owners until some element has
	    // a bridge, asking each element's own domain rather than xdomain. During an insertion the
	    // loop stops at the first element whether or not it has a bridge.
	    XUIDomain d = (XUIDomain)element.getDomain();

	    if( ((bridge=d.getBridge(element)) != null) ||
		isInsertion())
		break;
	    element = element.getParentOrOwner();

	}
		
	// With no bridge above the node, newfangled mode handles three starts: a document node, a
	// non-insertion on any other node, and an insertion whose parent is the document. Every other
	// case falls back to VParser.parse, with an error logged first in newfangled mode.
	if(bridge == null) 
	{

	    if (xui.isNewfangled && (node.getNodeType() == Node.DOCUMENT_NODE)) 
	    {
	    
		theFlags = setAtTarget(xdomain, node, theFlags);
	    
		// When PARSER_FLAGS_CALL_CHECK_LINKS is set and checkLink returns true, parsing continues
		// from the parser's node, domain and parserFlags fields instead of the arguments. The
		// child and attribute methods below repeat this step.
		if(((theFlags & PARSER_FLAGS_CALL_CHECK_LINKS) != 0) && 
		   checkLink(xdomain, node, theFlags))
		{
		
		    node = this.node;
		    xdomain = (XUIDomain)this.domain;
		    theFlags = this.parserFlags;

		}
	    
		parseDocument(xdomain, node, theFlags);
	    
	    }
	    else if (xui.isNewfangled && !isInsertion())
	    {

		theFlags = setAtTarget(xdomain, node, theFlags);
	    
		if(((theFlags & PARSER_FLAGS_CALL_CHECK_LINKS) != 0) && 
		   checkLink(xdomain, node, theFlags))
		{
		
		    node = this.node;
		    xdomain = (XUIDomain)this.domain;
		    theFlags = this.parserFlags;

		}
	    
		// On a non-insertion the node must be something checkToplevel recognises. checkXUI is true
		// here, so an xui element also counts, and a null result is reported as not bridgeable.
		XUIBridge checkBridge = checkToplevel(xdomain, node, theFlags, true);
	    
		if(checkBridge == null)
		    xui.error(PARSE_LOG_INFO,
			      xdomain.getOrMakeVirtual(node),
			      null,
			      "Can't resolve a node which is not bridgeable.");

	    }
	    else if (xui.isNewfangled && 
		     isInsertion() && 
		     (node.getParentNode().getNodeType() == Node.DOCUMENT_NODE)) 
	    {

		// Reached only for an insertion directly under the document node. Only an xui element in
		// the XUI namespace is accepted there, and any other node, including text or a comment,
		// goes to parseError.
		theFlags = setAtTarget(xdomain, node, theFlags);
	    
		if(((theFlags & PARSER_FLAGS_CALL_CHECK_LINKS) != 0) && 
		   checkLink(xdomain, node, theFlags))
		{
		
		    node = this.node;
		    xdomain = (XUIDomain)this.domain;
		    theFlags = this.parserFlags;

		}

		if(("xui".equals(node.getLocalName()) &&
		    "http://www.dorroto.com/xui".equals(node.getNamespaceURI()))) 
		    parseXUI(xdomain, node, theFlags);
		else
		    parseError(xdomain, node, theFlags);

	    }
	    else 
	    {

		if (xui.isNewfangled)
		    xui.error(PARSE_LOG_INFO,
			      xdomain.getOrMakeVirtual(node),
			      null,
			      "Can't add to an unbridged parsed tree.");
			
		super.parse(domain, node, theFlags);

	    }

	}
	else
	{

	    // A bridged ancestor was found. The changed node becomes the target, and the flags are
	    // then checked against the ancestor's literal node.
	    theFlags = setTarget(xdomain, node, theFlags);
	    theFlags = checkAtTarget(element.getDomain(), element.getLiteralNode(), theFlags);
	    
	    
	    if(
		((theFlags & PARSER_FLAGS_CALL_CHECK_LINKS) != 0) && 
		checkLink(xdomain, node, theFlags))
	    {
		
		node = this.node;
		xdomain = (XUIDomain)this.domain;
		theFlags = this.parserFlags;

	    }

	    // Parsing restarts at the bridged ancestor's element and domain rather than at the changed
	    // node, with this parser and the target flags passed to the bridge.
	    bridge.parse(element.getDomain(), element.getLiteralNode(), this, theFlags);

	}

    }

    private void parseErrorChild(XUIDomain domain, Node node, int theFlags) 
    {

	if(((theFlags & PARSER_FLAGS_CALL_CHECK_LINKS) != 0) && 
	   checkLink(domain, node, theFlags)) {

	    node = this.node;
	    domain = (XUIDomain)this.domain;
	    theFlags = this.parserFlags;

	}

	// Whatever node the link check ends on is reported as a validation error.
	parseError(domain, node, theFlags);

    }

    private void parseError(XUIDomain xdomain, Node node, int theFlags)
    {
	
	// Most validation failures end here. The node is logged in its virtual form and then passed to
	// parseUninteresting, the same call used for text and comments, so the caller's loop over
	// siblings continues past a bad node.
	xui.error(PARSE_LOG_INFO,
		  xdomain.getOrMakeVirtual(node),
		  null,
		  "XUI document validation error.");
	parseUninteresting(xdomain, node, theFlags);
	
    }		

    private void parseDocumentChild(XUIDomain domain, Node node, int theFlags) 
    {

	if(((theFlags & PARSER_FLAGS_CALL_CHECK_LINKS) != 0) && 
	   checkLink(domain, node, theFlags)) {

	    node = this.node;
	    domain = (XUIDomain)this.domain;
	    theFlags = this.parserFlags;

	}

	// A document's children are sorted by node type. Text and comments are passed over, an element
	// must be the xui element, and any other type, such as a processing instruction or document
	// type node, is a validation error.
	short nodeType = node.getNodeType();

	switch(nodeType)
	{

	case Node.ELEMENT_NODE:
	    break;
    
	case Node.TEXT_NODE:
	case Node.COMMENT_NODE:
	    {

		parseUninteresting(domain, node, theFlags);

	    }
	    return;

	default:
	    {

		parseError(domain, node, theFlags);

	    }
	    return;
    
	}

	if(("xui".equals(node.getLocalName()) &&
	   "http://www.dorroto.com/xui".equals(node.getNamespaceURI()))) 
	    parseXUI(domain, node, theFlags);
	else
	    parseError(domain, node, theFlags);

    }

    private void parseDocument(XUIDomain xdomain, Node node, int theFlags)
    {

	// DOM returns null from getAttributes for a Document node, so for a document only the child
	// loop does work. Any attribute map that is present goes through parseTypicalAttribute, which
	// accepts only namespace declarations.
	NamedNodeMap attribute_map = node.getAttributes();

	if(attribute_map != null) 
	{

	    int numAttributes = attribute_map.getLength();

	    for(int i = 0; i < numAttributes; ++i)
		parseTypicalAttribute(xdomain, attribute_map.item(i), null, theFlags);

	}

	Node childNode = node.getFirstChild();

	while(childNode != null)
	{

	    parseDocumentChild(xdomain, childNode, theFlags);
	    childNode = childNode.getNextSibling();

	}

    }

    private void parseXUIAttribute(XUIDomain xdomain, Node node, XUIBridge parentBridge, int theFlags)
    {

	if(((theFlags & PARSER_FLAGS_CALL_CHECK_LINKS) != 0) && 
	   checkLink(xdomain, node, theFlags)) {

	    node = this.node;
	    xdomain = (XUIDomain)this.domain;
	    theFlags = this.parserFlags;
	    
	}

	// Process XUI attribute.
	
	String namespaceURI = node.getNamespaceURI();

	// On the xui element only namespace declarations and an unnamespaced 'toolkit' attribute pass.
	// The toolkit value is not read here, and every other attribute is a validation error.
	if("http://www.w3.org/2000/xmlns/".equals(namespaceURI) ||
	   ("toolkit".equals(node.getLocalName()) && (namespaceURI == null)))
	    return;

	parseError(xdomain, node, theFlags);
	return;

    }

    private void parseXUIChild(XUIDomain xdomain, Node node, XUIBridge parentBridge, int theFlags)
    {

	if(((theFlags & PARSER_FLAGS_CALL_CHECK_LINKS) != 0) && 
	   checkLink(xdomain, node, theFlags)) {

	    node = this.node;
	    xdomain = (XUIDomain)this.domain;
	    theFlags = this.parserFlags;
	    
	}

	short nodeType = node.getNodeType();
	String namespaceURI = node.getNamespaceURI();
	String localName = node.getLocalName();

	switch(nodeType)
	{

	case Node.TEXT_NODE:
	case Node.COMMENT_NODE:
	    {

		parseUninteresting(xdomain, node, theFlags);
		return;

	    }

	case Node.ELEMENT_NODE:
	    {

		if ("http://www.dorroto.com/xui".equals(namespaceURI))
		{

		    // Children of the xui element go through checkToplevel with checkXUI false, so a
		    // nested xui element is not accepted. No parent state is passed, so an object here is
		    // built standalone and is not added to another object's bridge.
		    XUIBridge bridge = checkToplevel(xdomain, node, parentBridge, theFlags, false, null, localName);

		    if(bridge == null)
			parseError(xdomain, node, theFlags);

		    return;

		}

	    } // Fall through

	// An element outside the XUI namespace reaches this case through the fall-through, together
	// with every node type not handled above.
	default:
	    {

		parseError(xdomain, node, theFlags);
		return;

	    }

	}

    }


    private XUIDocumentElementBridge parseXUI(XUIDomain domain, Node node, int theFlags)
    {

	Element xuiElement = domain.getOrMakeVirtual(node);

	// With PARSER_FLAG_BEFORE_TARGET set, the bridge registered earlier is returned as is, and no
	// attributes or children are visited.
	if((theFlags & PARSER_FLAG_BEFORE_TARGET) != 0)
	    return(domain.getBridge(xuiElement).asaXUIDocumentElementBridge());

	XUIDocumentElementBridge bridge = null;
	    
	// A tree that was parsed before reuses the registered bridge. Otherwise a new bridge is made
	// and registered before the attributes and children are visited.
	if((theFlags & PARSER_FLAG_ALREADY_PARSED) != 0)
	    bridge = domain.getBridge(xuiElement).asaXUIDocumentElementBridge();
	else
	{

	    bridge = new XUIDocumentElementBridge(xuiElement);
	    domain.addBridge(bridge);

	}
	    
	NamedNodeMap attribute_map = node.getAttributes();

	if (attribute_map != null)
	{
	    
	    int numAttributes = attribute_map.getLength();
	    
	    for(int i = 0; i < numAttributes; i++)
		parseXUIAttribute(domain, attribute_map.item(i), bridge, theFlags);

	}
	    
	Node childNode = node.getFirstChild();

	while(childNode != null)
	{

	    // Each child receives the document element's bridge as its parent bridge.
	    parseXUIChild(domain, childNode, bridge, theFlags);
	    childNode = childNode.getNextSibling();

	}

	return(bridge);

    }


    static class ObjectParseState 
    {

	/**
	 * State for one object element while it is being parsed. parent links to the enclosing
	 * object's state, or is null for a standalone object, and that state's bridge is the one this
	 * object is added to.
	 */
	ObjectParseState parent;
	/**
	 * Becomes true once initializeObjectBridge has run for this state, or right away when the
	 * bridge is reused from an earlier parse. After that, init and constraint elements are
	 * reported as late.
	 */
	boolean isConstructed;
	/**
	 * Set from a constraint element and passed along when the object is added to its parent.
	 */
	Object constraint;
	Class objectClass;
	XUIObjectBridge bridge;
	/**
	 * Shared by every state and raised by one on each constructor call, so the first state gets id
	 * 0 and the next gets id 1.
	 */
	static int staticId = 0;
	int id;

	ObjectParseState(ObjectParseState parent)
	{

	    this.parent = parent;
	    id = staticId++;

	}

    }


    private void parseTypicalAttribute(XUIDomain domain, Node node, XUIBridge bridge, int theFlags)
    {

	if(((theFlags & PARSER_FLAGS_CALL_CHECK_LINKS) != 0) && 
	   checkLink(domain, node, theFlags)) {

	    node = this.node;
	    domain = (XUIDomain)this.domain;
	    theFlags = this.parserFlags;
	    
	}

	// Used where an element allows no attributes of its own. Only namespace declarations pass, and
	// anything else is a validation error.
	if("http://www.w3.org/2000/xmlns/".equals(node.getNamespaceURI()))
	    return;

	parseError(domain, node, theFlags);

	return;

    }

    private Object parseObjectConstraintChild(XUIDomain domain, Node node, XUIBridge bridge, int theFlags)
    {

	if(((theFlags & PARSER_FLAGS_CALL_CHECK_LINKS) != 0) && 
	   checkLink(domain, node, theFlags)) {

	    node = this.node;
	    domain = (XUIDomain)this.domain;
	    theFlags = this.parserFlags;
	    
	}

	short nodeType = node.getNodeType();
	String namespaceURI = node.getNamespaceURI();
	String localName = node.getLocalName();

	switch(nodeType)
	{

	case Node.TEXT_NODE:
	case Node.COMMENT_NODE:
	    {

		parseUninteresting(domain, node, theFlags);

		return(null);
    
	    }

	case Node.ELEMENT_NODE:
	    {

		if ("http://www.dorroto.com/xui".equals(namespaceURI)) 
		{

		    // The child is parsed with no parent state and with listeners not allowed, so it is
		    // not added to any object's bridge. It is resolved at once, and its object becomes the
		    // constraint value.
		    XUIObjectBridge objectBridge = 
			checkObject(domain, node, bridge, theFlags, null, false);
		
		    if(objectBridge == null) 
		    {
		
			parseError(domain, node, theFlags);
			return(null);
		
		    }
			
		    objectBridge.resolve();
		    return(objectBridge.getObject());

		}

	    } // Fallthrough

	default:
	    {

		parseError(domain, node, theFlags);
		return(null);

	    }
    
	}

    }

    private Object parseObjectConstraint(XUIDomain domain, Node node, XUIBridge bridge, int theFlags)
    {

	NamedNodeMap attribute_map = node.getAttributes();

	if(attribute_map != null) 
	{

	    int numAttributes = attribute_map.getLength();

	    for(int i = 0; i < numAttributes; ++i)
	    {

		parseTypicalAttribute(domain, attribute_map.item(i), bridge, theFlags);

	    }

	}
	    
	Object constraint = null;
	Node childNode = node.getFirstChild();

	while(childNode != null)
	{
	    
	    Object thisConstraint = parseObjectConstraintChild(domain, childNode, bridge, theFlags);

	    // Only children that yield an object count. The first becomes the constraint, and each
	    // later one is logged as an error and ignored, although checkObject has already built its
	    // bridge. For children a, text, b, the constraint is a's object and b is reported.
	    if(thisConstraint != null) 
	    {

		if(constraint != null)
		    xui.error(TOO_MANY_OBJECT_CONSTRAINT_ELEMENT_CHILDREN_LOG_INFO,
			       domain.getOrMakeVirtual(childNode),
			       null,
			       "The object constraint has too many element children.");
		else
		    constraint = thisConstraint;

	    }
	    
	    childNode = childNode.getNextSibling();

	}

	return(constraint);

    }

    /**
     * Each attribute, or the attribute an xr: link selects, sets the owner's property of that
     * name through its one-argument setter ('Visible' calls setVisible), now and again whenever an
     * attribute of this element changes. An int setter gets an XUIIntPropertyBridge. The owner is
     * built first if nothing has built it yet.
     */
    private void parseObjectProperties(
	XUIDomain domain, Node node, XUIBridge bridge, int theFlags, ObjectParseState objectParseState)
    {

	// Setters need a live object, so the owner is constructed here with no constructor arguments
	// unless an earlier init element or child object already built it. An init element that comes
	// after this is then reported as late.
	if(!objectParseState.isConstructed)
	{

	    initializeObjectBridge(
		objectParseState.bridge, 
		objectParseState.objectClass, 
		objectParseState.constraint, 
		objectParseState.parent != null ? objectParseState.parent.bridge : null, 
		null, 
		null);

	    objectParseState.isConstructed = true;

	}

	XUIObjectBridge owner = (XUIObjectBridge)bridge;
	Element element = domain.getOrMakeVirtual(node);
	NamedNodeMap attribute_map = node.getAttributes();

	for(int i = 0; i < attribute_map.getLength(); ++i)
	{

	    Node attrNode = attribute_map.item(i);
	    XUIDomain attrDomain = domain;

	    // A link replaces only the attribute node and its domain. theFlags stays as passed, unlike
	    // in the other link checks.
	    if(((theFlags & PARSER_FLAGS_CALL_CHECK_LINKS) != 0) && 
	       checkLink(domain, attrNode, theFlags)) {

		attrNode = this.node;
		attrDomain = (XUIDomain)this.domain;

	    }

	    // Namespace declarations, and xr: links that select nothing, set no property. A parsed
	    // tree keeps the property bridges it has.
	    if("http://www.w3.org/2000/xmlns/".equals(attrNode.getNamespaceURI()) ||
	       XUI.XUIREF_NAMESPACE.equals(attrNode.getNamespaceURI()) ||
	       ((theFlags & PARSER_FLAG_ALREADY_PARSED) != 0))
		continue;

	    Attr attr = (Attr)attrDomain.getOrMakeVirtual(attrNode);
	    String name = attr.getLocalName();
	    Method setter = null;
	    // getMethods lists public methods, inherited ones included. The attribute's local name is
	    // used unchanged and method names are case-sensitive, so an attribute 'visible' needs a
	    // method named exactly setvisible. When several one-argument setters share the name, the
	    // last in getMethods order wins, and that order is not specified.
	    Method[] methods = owner.getObject().getClass().getMethods();

	    for(int m = 0; m < methods.length; ++m)
		if(methods[m].getName().equals("set" + name) && (methods[m].getParameterTypes().length == 1))
		    setter = methods[m];

	    // An attribute with no matching setter is logged and skipped, and the remaining attributes
	    // are still processed.
	    if(setter == null)
	    {

		xui.error(NO_PROPERTY_SETTER_LOG_INFO, attr, null, "The object has no setter for property '" + name + "'.");
		continue;

	    }

	    // Integer.TYPE is the primitive int, so a setter taking int gets the int bridge, while one
	    // taking java.lang.Integer gets the general bridge.
	    XUIPrimitivePropertyBridge property = (setter.getParameterTypes()[0] == Integer.TYPE) ?
		new XUIIntPropertyBridge(element, owner, name) :
		new XUIPrimitivePropertyBridge(element, owner, name);

	    property.attr = attr;
	    property.setter = setter;
	    property.enabled = true;

	    // Only an owner that can hold children records the property by name.
	    if(owner.asaXUIParentObjectBridge() != null)
		owner.asaXUIParentObjectBridge().putProperty(name, property);

	    ((EventTarget)element).addEventListener("DOMAttrModified", property, false);
	    // The listener is added before the first handleEvent call, and that first call passes a
	    // null event.
	    property.handleEvent(null);

	}

    }

    
    private void insertChildObjectBridge(
	XUIObjectBridge childBridge, 
	XUIObjectBridge parentBridge, 
	XUIDomain domain,
	Element element,
	Object constraint)
    {

	XUIParentObjectBridge parentObjectBridge = parentBridge.asaXUIParentObjectBridge();

	if(XUI.IS_ASSERTING)
	    XUI.assertThat(parentObjectBridge != null);

	// The index stays -1 when no later sibling element has an object bridge in this domain. For a
	// parent holding A and B, with the new element just before B's element, B's index 1 is found
	// and passed on to add.
	int insertAfterIndex = -1;

	Node sibling = element.getNextSibling();

	// Find the first following sibling that has an object bridge.
	while((sibling != null) && (insertAfterIndex < 0)) 
	{

	    XUIBridge siblingBridge;

	    if(
		(sibling.getNodeType() == Node.ELEMENT_NODE) &&
		((siblingBridge=domain.getBridge((Element)sibling)) != null) && 
		((siblingBridge.asaXUIObjectBridge()) != null))
	    {

		insertAfterIndex = 
		    parentObjectBridge.indexOf(siblingBridge.asaXUIObjectBridge());
	    
		if(XUI.IS_ASSERTING)
		    XUI.assertThat(insertAfterIndex >= 0);

		// When indexOf is negative, the search moves on to the next sibling instead of stopping.
		if(insertAfterIndex < 0)
		    sibling = sibling.getNextSibling();

	    }
	    else
		sibling = sibling.getNextSibling();

	}

	addChildObjectBridge(
	    childBridge, 
	    parentObjectBridge,
	    insertAfterIndex,
	    constraint);

    }


    private void addChildObjectBridge(
	XUIObjectBridge childBridge,
	XUIObjectBridge parentBridge,
	int insertAfterIndex,
	Object constraint)
    {

	XUIParentObjectBridge parentObjectBridge = parentBridge.asaXUIParentObjectBridge();

	if(XUI.IS_ASSERTING)
	    XUI.assertThat(parentObjectBridge != null);

	// Child, parent and constraint are logged at INFO level with the "*" key before the add.
	xui.logn(Level.INFO, "ADDING CHILD = " + childBridge.getObject(), null, childBridge.element, "*");
	xui.logn(Level.INFO, "ADDING PARENT = " + parentObjectBridge.getObject(), null, parentObjectBridge.element, "*");
	xui.logn(Level.INFO, "ADDING CONSTRAINT = " + constraint, null, childBridge.element, "*");

	// Four add calls cover the cases. A non-null constraint picks the overloads that take it, and
	// a non-negative index picks the indexed ones, while -1 picks the unindexed add.
	if(constraint != null)
	{

	    if(insertAfterIndex >= 0)
		parentObjectBridge.add(insertAfterIndex, childBridge, constraint); 
	    else
		parentObjectBridge.add(childBridge, constraint);

	}
	else
	{

	    if(insertAfterIndex >= 0)
		parentObjectBridge.add(insertAfterIndex, childBridge); 
	    else
		parentObjectBridge.add(childBridge);

	}
	    
    }


    private void removeChildObjectBridge(
	XUIObjectBridge childBridge,
	XUIObjectBridge parentBridge)
    {

	XUIParentObjectBridge parentObjectBridge = parentBridge.asaXUIParentObjectBridge();

	if(XUI.IS_ASSERTING)
	    XUI.assertThat(parentObjectBridge != null);

	xui.logn(Level.INFO, "REMOVING CHILD = " + childBridge.getObject(), null, childBridge.element, "*");
	xui.logn(Level.INFO, "REMOVING PARENT = " + parentObjectBridge.getObject(), null, parentObjectBridge.element, "*");
	// The removal is logged first and then delegated to the parent bridge; the parent is not
	// checked for the child beforehand.
	parentObjectBridge.remove(childBridge);

    }
    
    private void initializeObjectBridge(
	XUIObjectBridge objectBridge,
	Class objectClass,
	Object constraint,
	XUIObjectBridge parentBridge,
	List arg_types,
	List args)
    {
		
	// The object is made only for bridge types that need one and only while none exists, so a
	// bridge whose object is already set keeps it. Null arg_types and args come from the paths
	// that construct without an init element.
	if(
	    objectBridge.bridgeTypeNeedsObjectInitialization() &&
	    (objectBridge.getObject() == null))
	    
	    objectBridge.initializeObject(xui, objectClass, arg_types, args);

	// A standalone object, one with no parent state, is built but never added to a parent bridge.
	if(parentBridge == null)
	    return;

	// Always appended with index -1. Placement next to siblings happens only through
	// insertChildObjectBridge when inserting at a target.
	addChildObjectBridge(objectBridge, parentBridge, -1, constraint);
	
    }


    private void parseObjectInitChild(XUIDomain domain, Node node, XUIBridge bridge, int theFlags, List arg_types, List args)
    {

	if(((theFlags & PARSER_FLAGS_CALL_CHECK_LINKS) != 0) && 
	   checkLink(domain, node, theFlags)) {

	    node = this.node;
	    domain = (XUIDomain)this.domain;
	    theFlags = this.parserFlags;
	    
	}

	short nodeType = node.getNodeType();
	String namespaceURI = node.getNamespaceURI();

	switch(nodeType)
	{

	case Node.TEXT_NODE:
	case Node.COMMENT_NODE:
	    {

		parseUninteresting(domain, node, theFlags);

		return;

	    } 
	
	case Node.ELEMENT_NODE:
	    {

		if ("http://www.dorroto.com/xui".equals(namespaceURI)) 
		{

		    // Each argument is parsed with no parent state and with listeners not allowed, so it
		    // becomes a constructor argument rather than a child of the object being built.
		    XUIObjectBridge objectBridge = 
			checkObject(domain, node, bridge, theFlags, null, false);
		
		    if(objectBridge == null) 
		    {
		
			parseError(domain, node, theFlags);
			return;

		    }

		    // Arguments are only collected while the object is not yet constructed.
		    if(arg_types != null) 
		    {

			objectBridge.resolve();
			// Types and values are appended in document order. An init holding objects a then b
			// yields arg_types of a's then b's bridge class, and args of a's then b's object.
			arg_types.add(objectBridge.getBridgeClass());
			args.add(objectBridge.getObject());

		    }

		    return;

		}

	    } // Fall through

	default:
	    {

		parseError(domain, node, theFlags);
		break;

	    }
    
	}

    }


    private void parseObjectInit(XUIDomain domain, Node node, XUIBridge bridge, int theFlags, ObjectParseState objectParseState)
    {

	NamedNodeMap attribute_map = node.getAttributes();

	if (attribute_map != null) 
	{

	    int numAttributes = attribute_map.getLength();

	    for(int i = 0; i < numAttributes; ++i)
	    {

		parseTypicalAttribute(domain, attribute_map.item(i), bridge, theFlags);

	    }

	}
	    

	    
	List arg_types = null, args = null;

	// The lists exist only while the object is unbuilt. For a late init element they stay null, so
	// its children are still parsed but not collected.
	if(!objectParseState.isConstructed) 
	{

	    arg_types = new ArrayList();
	    args = new ArrayList();

	}

	
	Node childNode = node.getFirstChild();

	while(childNode != null)
	{

	    parseObjectInitChild(domain, childNode, bridge, theFlags, arg_types, args);
	    childNode = childNode.getNextSibling();
	    
	}

	if(!objectParseState.isConstructed)
	{
		
	    XUIObjectBridge parentBridge = 
		objectParseState.parent != null ? objectParseState.parent.bridge : null;

	    // With the arguments gathered, the object is built and, when there is a parent state,
	    // added to its parent's bridge.
	    initializeObjectBridge(
		objectParseState.bridge, 
		objectParseState.objectClass, 
		objectParseState.constraint, 
		parentBridge, 
		arg_types, 
		args);

	    xui.logn(Level.INFO, "CONSTRUCTED IN OBJECT INIT", null, objectParseState.bridge.element, "*");
	    objectParseState.isConstructed = true;

	}

    }


    private XUIObjectBridge makeObjectBridge(
	Element element,
	ObjectParseState objectParseState,
	XUIObjectBridge standardBridge)
    {

	XUIToolkit toolkit = xui.getToolkit();
	XUIObjectBridge objectBridge = null;

	
	// A standard element name gets its class from the toolkit and reuses the bridge checkObject
	// already made. An element without a 'class' attribute is reported and built from the
	// toolkit's "error" standard class and bridge. Otherwise the 'class' attribute names the class
	// to load.
	if (standardBridge != null) 
	{

	    String bridgeTypeName = element.getLocalName();
	    objectParseState.objectClass = toolkit.getStandardObjectClass(xui, element, bridgeTypeName);
	    objectBridge = standardBridge;
	    
	}
	else if (!element.hasAttributeNS(null, "class")) 
	{

	    xui.error(COULD_NOT_FIND_CLASS_ATTRIBUTE_LOG_INFO,
		      element,
		      null,
		      "Could not find 'class' attribute.");
	    
	    objectParseState.objectClass = toolkit.getStandardObjectClass(xui, element, "error");
	    objectBridge = toolkit.makeStandardBridge(xui, element, "error");

	}
	else 
	{
		
	    String objectClassName = element.getAttributeNS(null, "class");
	    objectParseState.objectClass = toolkit.getClass(xui, element, objectClassName, true);
	    objectBridge = toolkit.makeBridge(xui, element, objectParseState.objectClass);

	}
		    
	xui.logn(Level.INFO, "OBJECT BRIDGE = " + objectBridge, null, element, "*");
	xui.logn(Level.INFO, "CLASS = " + objectParseState.objectClass, null, element, "*");
	
	ObjectParseState parentState = objectParseState.parent;

	// The first child object forces its parent to be built with no constructor arguments, because
	// the child is added to the parent's bridge when the child itself is built. This is why
	// parseObjectChild reports an init or constraint element that follows a child object as late.
	if((parentState != null) && !parentState.isConstructed) 
	{

	    XUIObjectBridge grandparentBridge = 
		parentState.parent != null ? parentState.parent.bridge : null;

	    initializeObjectBridge(
		parentState.bridge, 
		parentState.objectClass, 
		parentState.constraint, 
		grandparentBridge, 
		null, 
		null);
	    
	    xui.logn(Level.INFO, "CONSTRUCTED IN MAKE OBJECT BRIDGE", null, parentState.bridge.element, "*");
	    parentState.isConstructed = true;

	}

	// The state's bridge is stored only after the parent has been built.
	objectParseState.bridge = objectBridge;

	return(objectBridge);

    }

    	
    private XUIObjectBridge parseObjectMakeBridge(
	XUIDomain domain, 
	Element element, 
	int theFlags,
	ObjectParseState objectParseState,
	XUIObjectBridge standardBridge)
    {

	if(XUI.IS_ASSERTING)
	    XUI.assertThat(
		(element instanceof VObject) &&
		(((VObject)element).getDomain() == domain));
		
	XUIObjectBridge objectBridge = null;
	    
	// On a tree parsed before, the registered bridge and its object are reused and the state is
	// marked built. Neither the end of parseObject nor a later properties or init element then
	// constructs the object again.
	if((theFlags & PARSER_FLAG_ALREADY_PARSED) != 0) 
	{

	    objectBridge = domain.getBridge(element).asaXUIObjectBridge();

	    Object obj = objectBridge.getObject();
		     
	    objectParseState.bridge = objectBridge;	
	    objectParseState.objectClass = obj.getClass();

	    xui.logn(Level.INFO, "CONSTRUCTED IN ALREADY PARSED", null, objectParseState.bridge.element, "*");
	    objectParseState.isConstructed = true;
	    
	}
	else
	{

	    // A new bridge is registered in the domain before the element's children are parsed.
	    objectBridge = makeObjectBridge(element, objectParseState, standardBridge);
	    domain.addBridge(objectBridge);

	}

	// Attaching or detaching only happens when PARSER_FLAG_AT_TARGET is set and there is a parent
	// object state. PARSER_ACTION_INSERT inserts the bridge next to its document siblings, and
	// PARSER_ACTION_REMOVE removes it.
	if ((theFlags & PARSER_FLAG_AT_TARGET) == 0 || objectParseState == null || objectParseState.parent == null) 
	    return(objectBridge);

	XUIObjectBridge parentBridge = objectParseState.parent.bridge;
	int targetAction = getTargetAction();

	if (targetAction == PARSER_ACTION_INSERT) 
	{
		
	    // The parent must be able to hold children; otherwise checkParent logs an error and the
	    // bridge is not inserted.
	    if(checkParent(objectParseState.parent.bridge, domain, node)) 
		insertChildObjectBridge(objectBridge, parentBridge, domain, element, objectParseState.constraint);
	    
	}
	else if (targetAction == PARSER_ACTION_REMOVE)
		
	    removeChildObjectBridge(objectBridge, parentBridge);
	    
	return(objectBridge);
	    
    }
    

    private void parseObjectAttribute(XUIDomain domain, Node node, XUIBridge objectBridge, int theFlags)
    {

	if(((theFlags & PARSER_FLAGS_CALL_CHECK_LINKS) != 0) && 
		   checkLink(domain, node, theFlags)) {

	    node = this.node;
	    domain = (XUIDomain)this.domain;
	    theFlags = this.parserFlags;
	    
	}

	// Only an XUI-namespace id is acted on here. Attributes such as 'class' are read elsewhere,
	// and no attribute of an object element is reported as an error at this point.
	checkId(node);

    }

    private void parseObjectChild(
	XUIDomain domain, 
	Node node, 
	XUIObjectBridge bridge,
	int theFlags,
	ObjectParseState objectParseState)
    {

	if(((theFlags & PARSER_FLAGS_CALL_CHECK_LINKS) != 0) && 
		   checkLink(domain, node, theFlags)) {

	    node = this.node;
	    domain = (XUIDomain)this.domain;
	    theFlags = this.parserFlags;
	    
	}

	short nodeType = node.getNodeType();
	String namespaceURI = node.getNamespaceURI();
	String localName = node.getLocalName();

	switch(nodeType)
	{

	case Node.TEXT_NODE:
	case Node.COMMENT_NODE:
	    {

		parseUninteresting(domain, node, theFlags);

		return;

	    }

	case Node.ELEMENT_NODE:
	    {

		if ("http://www.dorroto.com/xui".equals(namespaceURI)) 
		{

		    // Top-level kinds are tried first with this object's state, so a nested object or
		    // standard element becomes a child of this object. Only names checkToplevel rejects
		    // are then matched against constraint, properties and the argument tag.
		    XUIBridge toplevel = 
			checkToplevel(domain, node, bridge, theFlags, false, objectParseState, localName);

		    if(toplevel != null)
			return;

		    if ("constraint".equals(localName)) 
		    {

			// A late constraint is reported, then still parsed and stored. By then the object has
			// already been added to its parent, and initializeObjectBridge does not run again for
			// this state.
			if(objectParseState.isConstructed)
			    xui.error(LATE_CONSTRAINT_LOG_INFO, domain.getOrMakeVirtual(node), null, 
				      "The constraint element must come before the init element and before any child element.");
		
			objectParseState.constraint = parseObjectConstraint(domain, node, bridge, theFlags);

		    } 
		    else if("properties".equals(localName)) 
		    {

			parseObjectProperties(domain, node, bridge, theFlags, objectParseState);

		    }
		    else if (bridge.getArgumentsTag().equals(localName)) 
		    {

			if(objectParseState.isConstructed)
			    xui.error(LATE_INIT_LOG_INFO, domain.getOrMakeVirtual(node), null, 
				      "The init element must come before any child element.");
		
			parseObjectInit(domain, node, bridge, theFlags, objectParseState);

		    }
		    else 
		    {

			parseError(domain, node, theFlags);

		    }

		    return;

		} // Fall through

	    }
    
	default:
	    {

		parseError(domain, node, theFlags);

		return;

	    }

	}

    }


    private XUIObjectBridge parseObject(
	XUIDomain domain, 
	Node node,
	XUIBridge bridge,
	int theFlags, 
	ObjectParseState parentState,
	XUIObjectBridge standardBridge)
    {

	// The state is made before the early return below, so staticId advances even for a
	// before-target call.
	ObjectParseState objectParseState = new ObjectParseState(parentState);

	Element element = domain.getOrMakeVirtual(node);

	// With PARSER_FLAG_BEFORE_TARGET set, the registered bridge is returned as is, and no
	// attributes or children are visited.
	if((theFlags & PARSER_FLAG_BEFORE_TARGET) != 0)
	    return(domain.getBridge(element).asaXUIObjectBridge());

	NamedNodeMap attribute_map = node.getAttributes();

	if(attribute_map != null) 
	{

	    int numAttributes = attribute_map.getLength();

	    for(int i = 0; i < numAttributes; ++i)
	    {

		parseObjectAttribute(domain, attribute_map.item(i), bridge, theFlags);

	    }

	}
	    
	// Attributes are visited before the bridge is made, so id registration happens first. Making
	// the bridge may also build the parent object.
	XUIObjectBridge objectBridge = 
	    parseObjectMakeBridge(domain, element, theFlags, objectParseState, standardBridge);
	    
	Node childNode = node.getFirstChild();

	while(childNode != null)
	{

	    parseObjectChild(domain, childNode, objectBridge, theFlags, objectParseState);
	    childNode = childNode.getNextSibling();
	    
	}

	// If no init element, properties element or child object built it, the object is built now
	// with no arguments and added to its parent.
	if(!objectParseState.isConstructed)
	{
		
	    XUIObjectBridge parentBridge = 
		objectParseState.parent != null ? objectParseState.parent.bridge : null;
	
	    initializeObjectBridge(
		objectParseState.bridge, 
		objectParseState.objectClass, 
		objectParseState.constraint, 
		parentBridge, 
		null, 
		null);

	    xui.logn(Level.INFO, "CONSTRUCTED IN ALREADY PARSED", null, objectParseState.bridge.element, "*");
	    objectParseState.isConstructed = true;

	}

	return(objectBridge);

    }


    /**
     * Listeners are always parsed with no parent state, so they are never attached to an object.
     * A newly built listener object is registered as a DOM event listener on the parent element,
     * for the event named by 'type', in the capture phase when 'useCapture' is "true".
     */
    private XUIObjectBridge parseListener(
	XUIDomain domain, 
	Node node,
	XUIBridge bridge,
	int theFlags, 
	ObjectParseState parentState)
    {

	if(XUI.IS_ASSERTING)
	    XUI.assertThat(parentState == null);

	XUIObjectBridge objectBridge = parseObject(domain, node, bridge, theFlags, parentState, null);

	// When the flags contain the bit with value 4 or PARSER_FLAG_ALREADY_PARSED, the listener is
	// returned without being registered again.
	if((theFlags & (4 | PARSER_FLAG_ALREADY_PARSED)) != 0)
	    return(objectBridge);

	// The 'type' and 'useCapture' attributes are read from the listener element itself, while the
	// registration goes on the element of the enclosing bridge.
	Element element = objectBridge.element;
	Object listener = objectBridge.getObject();

	if(listener instanceof EventListener)
	    ((EventTarget)bridge.element).addEventListener(
		element.getAttribute("type"), 
		(EventListener)listener, 
		"true".equals(element.getAttribute("useCapture")));
	else
	    xui.error(NOT_AN_EVENT_LISTENER_LOG_INFO, element, null, "The listener is not a DOM EventListener.");

	return(objectBridge);

    }


    private boolean checkParent(XUIBridge bridge, XUIDomain domain, Node node)
    {

	// A false result makes callers drop the parent state, so the element is parsed as a standalone
	// object instead of being added to a bridge that can't hold children.
	XUIParentObjectBridge parentObjectBridge = bridge.asaXUIParentObjectBridge();

	if(parentObjectBridge != null)
	    return(true);
	else
	{

	    xui.error(ELEMENT_CANT_HAVE_CHILD_LOG_INFO, domain.getOrMakeVirtual(node), null, "Parent element can't have children.");
	    return(false);

	}

    }

    private XUIObjectBridge checkObject(
	XUIDomain domain,
	Node node,
	XUIBridge bridge,
	int theFlags, 
	ObjectParseState parentObjectParseState,
	boolean allowListener)
    {
	
	if(XUI.IS_ASSERTING)
	    XUI.assertThat(
		(node.getNodeType() == Node.ELEMENT_NODE) &&
		("http://www.dorroto.com/xui".equals(node.getNamespaceURI())));
		
	String localName = node.getLocalName();

	if("object".equals(localName))
	{

	    if((parentObjectParseState != null) && 
	       !checkParent(bridge, domain, node))
		parentObjectParseState = null;

	    return(parseObject(domain, node, bridge, theFlags, parentObjectParseState, null));

	}
	else if ("noderef".equals(localName)) 
	{
		
	    // For refs the parent check only reports a parent that can't have children. parseRef takes
	    // no parent state, so the cleared value is not used.
	    if((parentObjectParseState != null) && 
	       !checkParent(bridge, domain, node))
		parentObjectParseState = null;

	    return(parseRef(domain, node, bridge, theFlags, true));

	} 
	else if ("objectref".equals(localName)) 
	{
		
	    if((parentObjectParseState != null) && 
	       !checkParent(bridge, domain, node))
		parentObjectParseState = null;

	    return(parseRef(domain, node, bridge, theFlags, false));

	} 
	else if (allowListener && "listener".equals(localName))
	{

	    // A listener is parsed with no parent state whatever the check gives.
	    if((parentObjectParseState != null) && 
	       !checkParent(bridge, domain, node))
		parentObjectParseState = null;

	    return(parseListener(domain, node, bridge, theFlags, null));

	}
	else
	{

	    Element element = domain.getOrMakeVirtual(node);
	    XUIObjectBridge standardBridge = null;

	    // Any other local name counts as an object only when the toolkit makes a standard bridge
	    // for it. Otherwise null is returned, and most callers then report a validation error.
	    if(
		(element != null) && 
		((standardBridge = 
		  xui.getToolkit().makeStandardBridge(xui, element, localName)) != null))
	    {
	    
		if((parentObjectParseState != null) && 
		   !checkParent(bridge, domain, node))
		    parentObjectParseState = null;

		return(parseObject(domain, node, bridge, theFlags, parentObjectParseState, standardBridge));

	    }

	}

	return(null);

    }    

    private void parseModelAttribute(XUIDomain domain, Node node, XUIBridge bridge, int theFlags)
    {

	if(((theFlags & PARSER_FLAGS_CALL_CHECK_LINKS) != 0) && 
	   checkLink(domain, node, theFlags)) {

	    node = this.node;
	    domain = (XUIDomain)this.domain;
	    theFlags = this.parserFlags;
	    
	}

	checkId(node);

	String localName = node.getLocalName();
	String namespaceURI = node.getNamespaceURI();

	if("http://www.w3.org/2000/xmlns/".equals(namespaceURI))
	    return;

	// Besides namespace declarations, a model accepts unnamespaced 'lazy', 'id' and 'name'. Their
	// values are not read here.
	if((namespaceURI == null) && 
	   ("lazy".equals(localName) ||
	    "id".equals(localName) ||
	    "name".equals(localName)))
	    return;

	parseError(domain, node, theFlags);

	return;

    }

    private void parseModelChild(XUIDomain domain, Node node, XUIModelBridge bridge, int theFlags)
    {

	if(((theFlags & PARSER_FLAGS_CALL_CHECK_LINKS) != 0) && 
	   checkLink(domain, node, theFlags)) {

	    node = this.node;
	    domain = (XUIDomain)this.domain;
	    theFlags = this.parserFlags;
	    
	}

	short nodeType = node.getNodeType();
	String localName = node.getLocalName();
    
	switch(nodeType)
	{

	case Node.TEXT_NODE:
	case Node.COMMENT_NODE:
	    {

		parseUninteresting(domain, node, theFlags);

		return;

	    }

	case Node.ELEMENT_NODE:
	    {

		if ("http://www.dorroto.com/xui".equals(node.getNamespaceURI())) 
		{

		    // A link element goes to parseLink. Any other XUI element must be a top-level kind and
		    // is parsed with no parent state, so an object inside a model is standalone.
		    if ("link".equals(localName))
		    
			parseLink(domain, node, bridge, theFlags);
		  		    
		    else
		    {

			XUIBridge toplevel = 
			    checkToplevel(domain, node, bridge, theFlags, false, null, localName);

			if(toplevel != null)
			    return;

			parseError(domain, node, theFlags);

		    }

		    return;

		} // Fall through

	    }
    
	default:
	    {

		parseError(domain, node, theFlags);
		return;

	    }

	}

    }	    
    

    private XUIModelBridge parseModel(XUIDomain domain, Node node, XUIBridge bridge, int theFlags)
    {

	Element modelElement = domain.getOrMakeVirtual(node);

	if((theFlags & PARSER_FLAG_BEFORE_TARGET) != 0)
	    return(domain.getBridge(modelElement).asaXUIModelBridge());

	XUIModelBridge modelBridge = null;
	    
	// A model parsed before reuses its registered bridge. Otherwise a new one is registered, and
	// its data is loaded only after every attribute and child has been visited.
	if((theFlags & PARSER_FLAG_ALREADY_PARSED) != 0)
	    modelBridge = domain.getBridge(modelElement).asaXUIModelBridge();
	else
	{

	    modelBridge = new XUIModelBridge(modelElement);
	    domain.addBridge(modelBridge);

	}
	    
	NamedNodeMap attribute_map = node.getAttributes();

	if(attribute_map != null)
	{

	    int numAttributes = attribute_map.getLength();

	    for(int i = 0; i < numAttributes; ++i)
		parseModelAttribute(domain, attribute_map.item(i), modelBridge, theFlags);

	}
	    
	Node childNode = node.getFirstChild();

	while(childNode != null) 
	{

	    parseModelChild(domain, childNode, modelBridge, theFlags);
	    childNode = childNode.getNextSibling();

	}
	    
	// A non-lazy model loads its data right away. Any failure is logged as severe and not
	// rethrown, so the rest of the document still parses. A lazy model is marked unmodified and
	// invalid without loading, so its first use through model() fetches it.
	if(!modelBridge.isLazy())
	{

	    try 
	    {

		modelBridge.getModelData();
	    
	    } 
	    catch (Exception e) 
	    {

		xui.logn(Level.SEVERE, "Could not get model data", 
			  e, modelBridge.element, 
			  COULD_NOT_GET_MODEL_DATA_LOG_INFO);
		
	    }

	} 
	else 
	{
	    
	    xui.setModelModified(modelElement, false);
	    xui.setModelValid(modelElement, false);

	}

	return(modelBridge);
    }

    private int parseLinkAttribute(XUIDomain domain, Node node, XUIBridge bridge, int theFlags, int refType)
    {

	if(((theFlags & PARSER_FLAGS_CALL_CHECK_LINKS) != 0) && 
	   checkLink(domain, node, theFlags)) {

	    node = this.node;
	    domain = (XUIDomain)this.domain;
	    theFlags = this.parserFlags;
	    
	}

	// refType builds up over a link's attributes as ref flag bits, so getref followed by putref
	// goes from 0 to 1 to 3. Only the attribute names count, and their values are not read here.
	int newRefType = refType;

	String localName = node.getLocalName();
	String namespaceURI = node.getNamespaceURI();
	
	if("http://www.w3.org/2000/xmlns/".equals(namespaceURI))
	    return(refType);
	// Any namespaced attribute other than a declaration is an error, and refType is returned
	// unchanged.
	if(namespaceURI != null)
	{

	    parseError(domain, node, theFlags);
	    return(refType);

	}
	    
	if ("ref".equals(localName)) 
	{
	    
	    // A 'ref' after an earlier ref attribute warns once for each direction already set; after
	    // getref, for example, it warns about 'get'. It then sets both bits.
	    if(refType != 0) 
	    {

		if((refType & REF_FLAG_GET) != 0)
		    xui.warn(REDUNDANT_REF_LOG_INFO, domain.getOrMakeVirtual(node), null, "Shouldn't have more than one 'get' attribute.");
		
		if((refType & REF_FLAG_PUT) != 0)
		    xui.warn(REDUNDANT_REF_LOG_INFO, domain.getOrMakeVirtual(node), null, "Shouldn't have more than one 'put' attribute.");
	    
	    }
	    
	    newRefType = REF_FLAG_GET | REF_FLAG_PUT;
	    
	} 
	else if ("getref".equals(localName)) 
	{
		
	    if((refType & REF_FLAG_GET) != 0)
		xui.warn(REDUNDANT_REF_LOG_INFO, domain.getOrMakeVirtual(node), null, "Shouldn't have more than one 'get' attribute.");

	    newRefType |= REF_FLAG_GET;

	} 
	else if ("putref".equals(localName))
	{

	    if((refType & REF_FLAG_PUT) != 0)
		xui.warn(REDUNDANT_REF_LOG_INFO, domain.getOrMakeVirtual(node), null, "Shouldn't have more than one 'put' attribute.");

	    newRefType |= REF_FLAG_PUT;

	}
	else 
	{
		
	    parseError(domain, node, theFlags);

	}
	
	return newRefType;

    }

    private boolean parseLinkChild(XUIDomain domain, Node node, XUIModelBridge bridge, int theFlags)
    {

	if(((theFlags & PARSER_FLAGS_CALL_CHECK_LINKS) != 0) && 
	   checkLink(domain, node, theFlags)) {

	    node = this.node;
	    domain = (XUIDomain)this.domain;
	    theFlags = this.parserFlags;
	    
	}

	short nodeType = node.getNodeType();
	    
	switch(nodeType)
	{

	case Node.TEXT_NODE:
	case Node.COMMENT_NODE:
	    {

		parseUninteresting(domain, node, theFlags);

		return(false);

	    }

	// Any element child counts as initial data and returns true, whatever its namespace. For a
	// model that is not lazy it only draws a warning, and the element is passed to
	// parseUninteresting rather than parsed.
	case Node.ELEMENT_NODE:
	    {

		if(!bridge.isLazy())
		    xui.warn(USELESS_MODEL_DATA_LOG_INFO, domain.getOrMakeVirtual(node), null, "The model is not lazy but it has initial data.");
		    
		parseUninteresting(domain, node, theFlags);

		return(true);

	    }

	default:
	    {

		parseError(domain, node, theFlags);

		return(false);

	    }

	}

    }

    private void parseLink(XUIDomain domain, Node node, XUIModelBridge bridge, int theFlags)
    {

	NamedNodeMap attribute_map = node.getAttributes();

	int refType = 0;
	    
	if (attribute_map != null) 
	{

	    int numAttributes = attribute_map.getLength();

	    for(int i = 0; i < numAttributes; ++i)
		refType = parseLinkAttribute(domain, attribute_map.item(i), bridge, theFlags, refType);

	}
	    
	Node childNode = node.getFirstChild();
	boolean hasData = false;

	while(childNode != null)
	{

	    boolean isData = parseLinkChild(domain, childNode, bridge, theFlags);
	    
	    // Only the first element child is accepted as data. For children a, text, b, the second
	    // element b is logged as an error.
	    if(isData) 
	    {

		if(hasData)
		    xui.error(TOO_MANY_MODEL_LINK_ELEMENT_CHILDREN_LOG_INFO, 
			      domain.getOrMakeVirtual(childNode), 
			      null, 
			      "The model link has too many element children.");
		else
		    hasData = true;

	    }

	    childNode = childNode.getNextSibling();

	}

    }


    private String parseRefAttribute(XUIDomain domain, Node node, XUIRefBridge bridge, int theFlags, boolean has_target, boolean shouldBeNode)
    {

	if(((theFlags & PARSER_FLAGS_CALL_CHECK_LINKS) != 0) && 
	   checkLink(domain, node, theFlags)) {

	    node = this.node;
	    domain = (XUIDomain)this.domain;
	    theFlags = this.parserFlags;
	    
	}

	String namespaceURI = node.getNamespaceURI();

	if("http://www.w3.org/2000/xmlns/".equals(namespaceURI))
	    return(null);

	if(namespaceURI != null)
	{

	    parseError(domain, node, theFlags);

	    return(null);

	}

	String localName = node.getLocalName();

	// Returns the value of the first 'ref' seen and null for anything else. has_target is true
	// once the caller holds a value, and another 'ref' is then reported rather than used.
	if("ref".equals(localName)) 
	{

	    if (has_target)
		xui.error(TOO_MANY_REF_ATTRIBUTES_LOG_INFO, domain.getOrMakeVirtual(node), null, 
			  "The " + (shouldBeNode ? "'noderef'" : "'objectref'") +
			  " has too many 'ref' attributes.");
	    else
		return(((Attr)node).getValue());

	} 
	else 
	{
		
	    parseError(domain, node, theFlags);

	}
	
	return(null);

    }

    private void parseRefChild(XUIDomain domain, Node node, XUIRefBridge bridge, int theFlags, boolean shouldBeNode)
    {

	if(((theFlags & PARSER_FLAGS_CALL_CHECK_LINKS) != 0) && 
	   checkLink(domain, node, theFlags)) {

	    node = this.node;
	    domain = (XUIDomain)this.domain;
	    theFlags = this.parserFlags;
	    
	}

	short nodeType = node.getNodeType();
	String namespaceURI = node.getNamespaceURI();
	String localName = node.getLocalName();
    
	// A ref element may hold only text and comments. Any child element, an object included, is a
	// validation error and is not built.
	switch(nodeType)
	{

	case Node.TEXT_NODE:
	case Node.COMMENT_NODE:
	    {

		parseUninteresting(domain, node,theFlags);
		break;

	    }

	default:
	    {

		parseError(domain, node,theFlags);
		break;

	    }

	}

    }

    private XUIRefBridge parseRef(XUIDomain domain, Node node, XUIBridge bridge, int theFlags, boolean shouldBeNode)
    {

	Element element = domain.getOrMakeVirtual(node);

	if((theFlags & PARSER_FLAG_BEFORE_TARGET) != 0)
	    return(domain.getBridge(element).asaXUIRefBridge());

	XUIRefBridge refBridge = null;
	    
	if((theFlags & PARSER_FLAG_ALREADY_PARSED) != 0)
	    refBridge = domain.getBridge(element).asaXUIRefBridge();
	else
	{

	    // shouldBeNode is true for 'noderef' and false for 'objectref', and it picks the matching
	    // bridge type.
	    refBridge = shouldBeNode ? new XUINodeRefBridge(element) : new XUIObjectRefBridge(element);
	    domain.addBridge(refBridge);

	}

	String targetString = null;
	    
	NamedNodeMap attribute_map = node.getAttributes();

	if (attribute_map != null) 
	{

	    int numAttributes = attribute_map.getLength();

	    for(int i = 0; i < numAttributes; ++i) 
	    {

		String newTargetString = 
		    parseRefAttribute(domain, attribute_map.item(i), refBridge, theFlags, targetString != null, shouldBeNode);
			
		// The first non-null value is kept, so a later 'ref' never replaces it.
		if(targetString == null)
		    targetString = newTargetString;

	    }

	}
	    
	Node childNode = node.getFirstChild();

	while(childNode != null)
	{

	    parseRefChild(domain, childNode, refBridge, theFlags, shouldBeNode);
	    childNode = childNode.getNextSibling();

	}

	// A target is set only when the bridge has none yet, so a reused bridge that already has one
	// ignores the attribute. With neither a target nor a 'ref' value, the element is reported.
	if(refBridge.target == null) 
	{

	    if(targetString != null)
		refBridge.setTargetString(targetString);
	    else
		this.xui.error(NO_REF_LOG_INFO, domain.getOrMakeVirtual(node), null, "Should have a 'ref' attribute.");

	}

	return(refBridge);

    }

    private XUIBridge checkToplevel(XUIDomain domain, Node node, int theFlags, boolean checkXUI)
    {

	// Called from parse for a node with no bridged ancestor: it passes no parent bridge, no object
	// state, and the node's own local name.
	return(checkToplevel(domain, node, null, theFlags, checkXUI, null, node.getLocalName()));

    }

    private XUIBridge checkToplevel(
	XUIDomain domain, 
	Node node,
	XUIBridge bridge,
	int theFlags, 
	boolean checkXUI, 
	ObjectParseState objectParseState,
	String localName)
    {

	if(XUI.IS_ASSERTING)
	    XUI.assertThat(
		(node.getNodeType() == Node.ELEMENT_NODE) &&
		    "http://www.dorroto.com/xui".equals(node.getNamespaceURI()) &&
		    (localName != null));

	// Model, scratch and, when checkXUI is set, xui are matched by local name first. Everything
	// else, listeners included, goes to checkObject, which returns null for names it doesn't know.
	if ("model".equals(localName)) 
	{
	    
	    return(parseModel(domain, node, bridge, theFlags));

	}
	else if("scratch".equals(localName))
	{

	    // Every scratch element maps to the same shared bridge. Nothing inside it is visited, and
	    // nothing is registered in the domain.
	    return(XUIScratchBridge.singleton);

	}
	else if(checkXUI && "xui".equals(localName))
	{

	    return(parseXUI(domain, node, theFlags));

	}

	return(checkObject(domain, node, bridge, theFlags, objectParseState, true));

    }


}
