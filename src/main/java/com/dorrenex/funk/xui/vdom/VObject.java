/*
 * Wraps a literal W3C DOM object with the VDomain it belongs to and forwards each DOM call to it,
 * casting the literal to the interface the call needs and passing returned nodes through the
 * domain's make methods so callers keep seeing virtual objects. Mutations ask the VTree for
 * insertion information, hand it to the tree, run the literal operation, then move the child into
 * this domain; attributes the VTree marks as links are hidden from reads and refused on writes.
 * Tag-name node lists are cached behind weak references and invalidated on DOMSubtreeModified
 * dispatch, and events run capture, target and bubble phases over the virtual ancestor path.
 */
package com.dorrenex.funk.xui.vdom;

import com.dorroto.dom.LimitedElement;
import com.dorroto.logging.Level;
import com.dorrenex.funk.xui.XUI;

import java.lang.ref.ReferenceQueue;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Entity;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.TypeInfo;
import org.w3c.dom.UserDataHandler;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventException;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/**
 * Implementing every interface on one class lets one wrapper type stand for any literal; a call
 * meant for an interface the literal lacks fails with a ClassCastException in the getLiteral
 * helper it uses, or through VDom.badType in methods shared by several interfaces such as getName,
 * getLength, item, getPublicId and getSystemId.
 */
public class VObject implements Node, Attr, CharacterData, Document, DocumentType, Element, Entity, NamedNodeMap, NodeList, Text, EventTarget {

	/**
	 * Tag passed with every log entry written by unimplemented(), alongside this object as
	 * context.
	 */
	private static final String UNIMPLEMENTED_LOG_INFO = "UNIMPLEMENTED_LOG_INFO";
	// The flags of appendChild, insertBefore, replaceChild and setAttribute without flags.
	private static final int DEFAULT_FLAGS =
		VTree.INSERTION_FLAG_CHILD_HAS_LINKS | VTree.INSERTION_FLAG_RESOLVE_PARENT_LINKS;
	/**
	 * Changed by setDomain when this node is inserted under a parent, so afterwards its tree,
	 * reference queue and virtual document come from the parent's domain.
	 */
	private VDomain domain;
	/**
	 * The wrapped DOM object; its runtime type decides which of the implemented interface methods
	 * can succeed.
	 */
	private Object literal;

	/**
	 * Node-list key to NodeListReference; created on first put and set back to null when its last
	 * entry is removed, so a null map means no cached lists.
	 */
	private Map keyToNodeListMap;
	/**
	 * EventListenerKey to the Set of listeners for that type and phase; non-null exactly while
	 * this object is registered with the domain as an event target.
	 */
	private Map keyToListenerSetMap;

	//===========================================================
	// Methods
	//===========================================================

	VObject(
		Object literal,
		VDomain domain) {

		 // Stores the pair as given with no check on the literal's type; a mismatch only shows
		 // when an interface method casts it.
		 this.literal = literal;
		 this.domain = domain;
	}

    /**
     * Builds the exception, logs it at SEVERE through the virtual document with this object as
     * context, and returns it rather than throwing, so callers write throw this.unimplemented()
     * and the compiler sees no fall-through.
     */
    private RuntimeException unimplemented() {
		String method = "Unimplemented method";
		
		RuntimeException ex = new RuntimeException(method);
        getVirtualDocument().lognThrow(Level.SEVERE, method, null, this, UNIMPLEMENTED_LOG_INFO, ex);
        
        return ex;
    }
    
	Object getLiteral() {
		return literal;
	}

	public VDomain getDomain() {
		return domain;
	}

	void setDomain(VDomain domain) {
		this.domain = domain;
	}

	/**
	 * Picks the object whose literal and domain are used for parent, sibling and owner lookups. An
	 * ordinary node uses itself. A domain's root node has no usable position of its own: in the
	 * root domain it counts as orphaned and null comes back, while in any other domain the
	 * domain's root link node is used instead, so for example getParentNode on that root answers
	 * with the parent of the link node.
	 */
	private VObject getLiteralAndDomain() {
		if(isDomainRootNode()) {
			VDomain domain = this.domain;
			
			if(domain.isRoot()) {
				return null;
			}
			else {
				return domain.getRootLinkNode();
			}
		}
		else {
			return this;
		}
	}

	ReferenceQueue getOrMakeReferenceQueue() {
		return domain.getOrMakeReferenceQueue();
	}
	
	/**
	 * Run before node-list lookups and invalidations so the domain can first process references
	 * whose lists were collected.
	 */
	void pollReferenceQueue() {
		domain.pollReferenceQueue();
	}

	public final VTree getVTree() {
		
		return domain.getVTree();
	}

	final boolean isDomainRootNode() {
		
		return domain.isRootNode(this);
	}

	public VDocument getVirtualDocument() {
		
		return domain.getVirtualDocument();
	}

	/**
	 * Resolves through getLiteralAndDomain, so a root node of a non-root domain reports the link
	 * node's parent or owner; the answer is wrapped by the domain of the object actually used,
	 * which need not be this one's.
	 */
	public final VObject getParentOrOwner() {

		VObject x = getLiteralAndDomain();

		if (x == null) {
			return null;
			}

		Node parentOrOwner = VDom.getNodeParentOrOwner(x.getLiteralNode());

		return x.getDomain().getOrMakeVirtual(parentOrOwner);
	}

	/**
	 * Returns the next element after current in document order without leaving root's subtree.
	 * Each step descends to the first child if there is one; otherwise it stops at root, takes the
	 * next sibling, or climbs the ancestors below root looking for one with a next sibling. Steps
	 * repeat until an element or null turns up, and the start node itself is never returned.
	 * Example: root R holds text T then element A containing B; from R the walk passes T and
	 * returns A, from A it returns B, and from B it climbs to A, finds no sibling, reaches R and
	 * returns null.
	 */
	static Element getNextElement(Node current, final Node root) {
		
		do {
			if(current.hasChildNodes()) {
				current = current.getFirstChild();
				}
			else if(current == root) {
				current = null;
				}
			else {
				Node next = current.getNextSibling();
				
				if(next == null) {
					Node parent = current.getParentNode();
					
					current = null;
					
					while(parent != null && parent != root) {
						Node node = parent.getNextSibling();
						
						if(node != null) {
							current = node;
							break;
							}
						
						parent = parent.getParentNode();
					}
				}
				else {
					current = next;
				}
			}
		} while(current != null && current.getNodeType() != Node.ELEMENT_NODE);
		
		return (Element)current;
	}

	/**
	 * Used by all Node methods; a literal that is only a NodeList or NamedNodeMap makes these
	 * casts throw ClassCastException.
	 */
	public final Node getLiteralNode() {
		
		return (Node)literal;
	}

	private Attr getLiteralAttr() {
		
		return (Attr)literal;
	}

	private CharacterData getLiteralCharacterData() {
		
		return (CharacterData)literal;
	}

	public final Document getLiteralDocument() {
		
		return (Document)literal;
	}

	private DocumentType getLiteralDocumentType() {
		
		return (DocumentType)literal;
	}

	private Element getLiteralElement() {
		
		return (Element)literal;
	}

	private Entity getLiteralEntity() {
		
		return (Entity)literal;
	}
	
	private NamedNodeMap getLiteralNamedNodeMap() {
		
		return (NamedNodeMap)literal;
	}
	
	private NodeList getLiteralNodeList() {
		
		return (NodeList)literal;
	}
	
	private Text getLiteralText() {
		
		return (Text)literal;
	}


	//-----------------------------------------------------------
	// Virtual object creation helpers
	//-----------------------------------------------------------

	final Node makeNode(final Node node) {
		
		// The make helpers hand literal results straight to the domain, including nulls such as
		// the first child of a childless node, so wrapping and null handling happen there.
		return domain.makeNode(node);
	}

	final Attr makeAttribute(final Attr attribute) {
		
		return domain.makeAttribute(attribute);
	}

	
	final CharacterData makeCharacterData(final CharacterData characterData) {
		
		return domain.makeCharacterData(characterData);
	}

	
	final Document makeDocument(final Document document) {
		
		return domain.makeDocument(document);
	}

	
	final DocumentType makeDocumentType(final DocumentType documentType) {
		
		return domain.makeDocumentType(documentType);
	}

	
	final Element makeElement(final Element element) {
		
		return domain.makeElement(element);
	}

	
	final Entity makeEntity(final Entity entity) {
		
		return domain.makeEntity(entity);
	}

	
	final NamedNodeMap makeNamedNodeMap(final NamedNodeMap namedNodeMap) {
		
		return domain.makeNamedNodeMap(namedNodeMap);
	}

	
	final NodeList makeNodeList(final NodeList nodeList) {
		
		return domain.makeNodeList(nodeList);
	}

	final Text makeText(final Text text) {
		
		return domain.makeText(text);
	}

	//-----------------------------------------------------------
	// Node list support
	//-----------------------------------------------------------

	/*
	 * Node list invalidation
	 */

    private void invalidateNodeLists() {
		
    	// Invalidates every cached list still alive; entries whose list was collected are skipped
    	// here and left to the reference queue. The cast holds because getElementsByTagName and
    	// getElementsByTagNameNS are the only callers of putNodeList and both store
    	// DescendantElementsNodeList instances.
    	Map map = keyToNodeListMap;
    	
    	if(map == null) {
			return;
    	}
    	
    	Iterator i = map.values().iterator();
    	
    	while(i.hasNext()) {
			NodeListReference reference = (NodeListReference)i.next();
			DescendantElementsNodeList nodeList = (DescendantElementsNodeList)reference.get();
					
			if(nodeList != null) {
				nodeList.invalidate();
			}
		}
    }

    /**
     * A change below this node can alter any tag-name list rooted at this node, at any ancestor,
     * or at the document, so all of them are invalidated. parentPath stops before the owner
     * document, which is why the virtual document is handled separately, and it is skipped when it
     * is this node so it isn't invalidated twice.
     */
    private void invalidateNodeLists(final List parentPath) {
		
    	this.pollReferenceQueue();
    	this.invalidateNodeLists();
    	
    	int pathLength = parentPath.size();
    	
    	for(int j=0;j<pathLength;++j) {
			VObject parent = (VObject)parentPath.get(j);
    	
    		parent.invalidateNodeLists();
    	}
    	
    	VObject vdoc = this.getVirtualDocument();
    	
    	if(vdoc != this) {
    		vdoc.invalidateNodeLists();
    	}
    }

	/*
	 * Node list reference
	 */

	 private static class NodeListReference extends RemovableWeakReference {
	 	
    	/**
    	 * The VObject whose map holds this reference and the key to remove from that map once the
    	 * list is collected.
    	 */
    	VObject node;
    	Object key;
    	
    	NodeListReference(NodeList nodeList, VObject node, Object key) {
    		
    		// Registered with the domain's queue, so the JVM enqueues this reference there after
    		// the list becomes weakly reachable and the reference is cleared.
    		super(nodeList, node.getOrMakeReferenceQueue());
   			this.node = node;
    		this.key = key;
    	}
    	
    	/**
    	 * Drops the owner's map entry for the key; removeNodeList asserts the entry exists, so
    	 * this must run at most once per entry.
    	 */
    	public void remove() {
    		
    		node.removeNodeList(key);
    	}
	}

	/*
	 * Node list map accessors
	 */

	private NodeList getNodeList(Object key) {
		
		// Null means no map, no entry, or a list already collected; callers treat all three as a
		// miss and build a new list.
		Map map = keyToNodeListMap;
		
		if(map == null) {
			return null;
			}

		NodeListReference reference = (NodeListReference)map.get(key);
		
		return reference != null? (NodeList)reference.get() : null;
	}
	
	/**
	 * Creates the map lazily and stores only a weak reference, so the map never keeps a list alive
	 * on its own.
	 */
	private void putNodeList(Object key, NodeList nodeList) {
		
		Map map = keyToNodeListMap;
		
		if(map == null) {
			map = new HashMap();
			
			keyToNodeListMap = map;
		}
		
		map.put(key, new NodeListReference(nodeList, this, key));
	}
	
	/**
	 * Resetting an emptied map to null lets invalidateNodeLists and getNodeList return early.
	 */
	private void removeNodeList(Object key) {
		
		Map map = keyToNodeListMap;
		
		VDom.assertThat(map != null);
		
		Object removedReference = map.remove(key);
		
		VDom.assertThat(removedReference != null);
		
		if(map.size() == 0) {
			keyToNodeListMap = null;
		}
	}

	//-----------------------------------------------------------
	// Utility
	//-----------------------------------------------------------

	public void resolveNode(int flags) {
		
		// Resolves the virtual subtree rooted here once. The literal must be detached, else
		// HIERARCHY_REQUEST_ERR; the tree must not already be resolved, else NOT_SUPPORTED_ERR;
		// and this node must be the tree's root, which is asserted rather than reported.
		VTree vtree = this.getVTree();
		Node literal = this.getLiteralNode();
		
		if(literal.getParentNode() != null) {
			String reason = "Inserting an attached literal node";
			
			throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, reason);
			}

		if(vtree.isResolved()) {
			String reason = "Node is already resolved";
			
			throw new DOMException(DOMException.NOT_SUPPORTED_ERR, reason);
		}
		
		VDom.assertThat(vtree.isRootNode(this.getLiteralNode()));

		vtree.resolveVirtualSubTree(this, flags);
	}

	//===========================================================
	// Mutation
	//===========================================================

	//-----------------------------------------------------------
	// Mutation - Node
	//-----------------------------------------------------------

	public Node appendChild(Node newChild) {
		return this.appendChild(newChild, DEFAULT_FLAGS);
	}

	/**
	 * Works only while VDom reports writeable. newChild must be a VObject or the cast throws.
	 * Insertion information is computed before anything changes, so an exception from the cast or
	 * from makeNodeInsertion happens before the child is detached from its current parent or owner
	 * through the virtual removeChild.
	 */
	public Node appendChild(Node newChild, int flags) {
		
		if(VDom.isWriteable()) {
			VTree vtree = this.getVTree();
			VObject newChild_ = (VObject)newChild;
			VTree.InsertionInformation insertionInformation =
				vtree.makeNodeInsertion(newChild_, this, flags);
		
			Node parent = VDom.getNodeParentOrOwner(newChild);
		
			if(parent != null) {
				parent.removeChild(newChild);
			}
			
			// If the literal is still attached after the virtual removal, the call fails before
			// the tree receives insertion information or the literal tree changes.
			if(newChild_.getLiteralNode().getParentNode() != null) {
				String reason = "Inserting an attached literal node";
				
				throw new DOMException(DOMException.NOT_SUPPORTED_ERR, reason);
			}

			// The tree gets the insertion information immediately before the literal append it
			// describes.
			vtree.setInsertionInformation(insertionInformation);
		
			this.getLiteralNode().appendChild(newChild_.getLiteralNode());
			
			// Moving the child into this domain last means it keeps its old domain if the literal
			// append throws.
			newChild_.setDomain(this.domain);
			
			return newChild;
		}
		
		throw this.unimplemented();
	}

	public Node cloneNode(boolean deep) {
		
		VDocument document = this.getVirtualDocument();
		// The document's default resolution flags are used for the new virtual root.
		int flags = document.getDefaultResolutionFlags();
		
		return this.cloneNode(deep, flags);
	}

	/**
	 * Clones the literal with VDom.cloneNode and wraps the copy as a new virtual root in this
	 * domain with the given flags, rather than as a child of anything.
	 */
	public Node cloneNode(boolean deep, int flags) {
		
		Node literal = VDom.cloneNode(this.getLiteralNode(), deep);

		return this.getDomain().createVirtualRoot(literal, flags);
	}

	/**
	 * Wraps the literal map in an OwnedNamedNodeMap that remembers the literal owner, which
	 * getNamedNodeListOwner later needs for named lookups; a node without attributes yields null,
	 * passed on to makeNamedNodeMap unchanged.
	 */
	public NamedNodeMap getAttributes() {
		
		Node literal = this.getLiteralNode();
		NamedNodeMap namedNodeMap = literal.getAttributes();
		
		NamedNodeMap ownedNamedNodeMap =
			namedNodeMap == null?
				null :
				new OwnedNamedNodeMap(namedNodeMap, literal);
			
		return makeNamedNodeMap(ownedNamedNodeMap);
	}

	/**
	 * Only the child accessors go through this, so a proxy's children come from the node XUI
	 * returns while sibling and parent navigation still use this node's own literal.
	 */
	private Node resolveProxy(Node node) {
		
		return XUI.isProxy(node)?
			XUI.getProxy(node) :
			node;
		
	}

	/**
	 * The OwnedNodeList records the resolved node as its owner, not the proxy.
	 */
	public NodeList getChildNodes() {
		
		Node literal = resolveProxy(this.getLiteralNode());
		NodeList list = literal.getChildNodes();
		NodeList ownedNodeList = new OwnedNodeList(list, literal);
		
		return makeNodeList(ownedNodeList);
	}

	public Node getFirstChild() {
		
		return makeNode(this.resolveProxy(this.getLiteralNode()).getFirstChild());
	}

	public Node getLastChild() {
		
		return makeNode(this.resolveProxy(this.getLiteralNode()).getLastChild());
	}

	public String getLocalName() {
		
		// No need to make virtual, since this is always a primitive
		// type
		
		return this.getLiteralNode().getLocalName();
	}

	public String getNamespaceURI() {
		
		// No need to make virtual, since this is always a primitive
		// type
		
		return this.getLiteralNode().getNamespaceURI();
	}

	/**
	 * Goes through getLiteralAndDomain, so a domain root answers with its link node's sibling in
	 * the link node's domain, and a root of the root domain has none.
	 */
	public Node getNextSibling() {
		
		VObject x = this.getLiteralAndDomain();
		
		if(x != null) {
			return x.getDomain().makeNode(x.getLiteralNode().getNextSibling());
			}
		
		// Orphaned node
		
		return null;
	}

	public String getNodeName() {
		
		// No need to make virtual, since this is always a primitive
		// type
		
		return this.getLiteralNode().getNodeName();
	}

	public short getNodeType() {
		
		// No need to make virtual, since this is always a primitive
		// type
		
		return getLiteralNode().getNodeType();
	}

	public String getNodeValue() {
		
		// No need to make virtual, since this is always a primitive
		// type
		
		return this.getLiteralNode().getNodeValue();
	}

	/**
	 * Answers with the virtual document rather than the literal's owner, which lets removeChild
	 * compare owners by identity against it.
	 */
	public Document getOwnerDocument() {
		
		return getVirtualDocument();
	}

	/**
	 * Same rule as getNextSibling: a domain root reports the parent of its link node, wrapped in
	 * that node's domain.
	 */
	public Node getParentNode() {
		
		VObject x = this.getLiteralAndDomain();

		if (x != null) {
			return x.getDomain().makeNode(x.getLiteralNode().getParentNode());
			}
			
		// Orphaned node
	
		return null;
	}

	public String getPrefix() {
		
		// No need to make virtual, since this is always a primitive
		// type
		
		return this.getLiteralNode().getPrefix();
	}

	public Node getPreviousSibling() {
		
		VObject x = this.getLiteralAndDomain();
		
		if(x != null) {
			return x.getDomain().makeNode(x.getLiteralNode().getPreviousSibling());
			}
		
		// Orphaned node
		
		return null;
	}

	public boolean hasAttributes() {
		
		return this.getLiteralNode().hasAttributes();
	}

	public boolean hasChildNodes() {
		
		return this.getLiteralNode().hasChildNodes();
	}

	public Node insertBefore(Node newChild, Node refChild) {
		return this.insertBefore(newChild, refChild, DEFAULT_FLAGS);
	}
	
	/**
	 * Writeable mode only, as in appendChild. A given refChild must already have this node as its
	 * virtual parent, else NOT_FOUND_ERR, and this is checked before newChild is detached. A null
	 * refChild gives a null literal reference, which DOM insertBefore treats as an append.
	 */
	public Node insertBefore(Node newChild, Node refChild, int flags) {
		
		if(VDom.isWriteable()) {
			VTree vtree = this.getVTree();
			VObject newChild_ = (VObject)newChild;
			VTree.InsertionInformation insertionInformation =
				vtree.makeNodeInsertion(newChild_, this, flags);
			
			if(refChild != null) {
				if(refChild.getParentNode() != this) {
					String reason = "Not found";
					
					throw new DOMException(DOMException.NOT_FOUND_ERR, reason);
				}
			}
			
			Node parent = VDom.getNodeParentOrOwner(newChild);
		
			if(parent != null) {
				parent.removeChild(newChild);
			}
			
			if(newChild_.getLiteralNode().getParentNode() != null) {
				String reason = "Inserting an attached literal node";
				
				throw new DOMException(DOMException.NOT_SUPPORTED_ERR, reason);
			}
			
			// refChild must be a VObject for this cast; its literal is the reference point of the
			// literal insertion.
			Node literalRefChild = refChild != null?
					((VObject)refChild).getLiteralNode() :
					null;

			vtree.setInsertionInformation(insertionInformation);
			
			getLiteralNode().insertBefore(newChild_.getLiteralNode(), literalRefChild);
			
			newChild_.setDomain(this.domain);
			
			return newChild;
		}
		
		throw this.unimplemented();
	}

	public void normalize() {
		
		this.getLiteralNode().normalize();
	}

	/**
	 * Three checks each give NOT_FOUND_ERR: oldChild must be a VObject, belong to the same virtual
	 * document, and have this node as its virtual parent. Only the literal is detached; no
	 * insertion information is set and the child's domain is left as it was.
	 */
	public Node removeChild(Node oldChild) {
		
		if(VDom.isWriteable()) {
			VDocument document = this.getVirtualDocument();
			
			if(!(oldChild instanceof VObject)) {
				String reason = "Not found";
				
				throw new DOMException(DOMException.NOT_FOUND_ERR, reason);
				}
			
			if(oldChild.getOwnerDocument() != document) {
				String reason = "Not found";
				
				throw new DOMException(DOMException.NOT_FOUND_ERR, reason);
			}
			
			if(oldChild.getParentNode() != this) {
				String reason = "Not found";
				
				throw new DOMException(DOMException.NOT_FOUND_ERR, reason);
			}
			
			VObject oldChild_ = (VObject)oldChild;
			
			this.getLiteralNode().removeChild(oldChild_.getLiteralNode());
			
			return oldChild;
		}
		
		throw this.unimplemented();
	}

	public Node replaceChild(Node newChild, Node oldChild) {
		return this.replaceChild(newChild, oldChild, DEFAULT_FLAGS);
	}
	
	/**
	 * Writeable mode only. A null oldChild or one whose virtual parent isn't this node gives
	 * NOT_FOUND_ERR before newChild is detached from its current place. The literal replace swaps
	 * the two literals, and only newChild is moved into this domain.
	 */
	public Node replaceChild(Node newChild, Node oldChild, int flags) {
		
		if(VDom.isWriteable()) {
			VTree vtree = this.getVTree();
			VObject newChild_ = (VObject)newChild;
			VTree.InsertionInformation insertionInformation =
				vtree.makeNodeInsertion(newChild_, this, flags);
				
			if(oldChild == null || oldChild.getParentNode() != this) {
				String reason = "Not found";
				
				throw new DOMException(DOMException.NOT_FOUND_ERR, reason);
			}
			
			Node parent = VDom.getNodeParentOrOwner(newChild);
		
			if(parent != null) {
				parent.removeChild(newChild);
			}
			
			VObject oldChild_ = (VObject)oldChild;
	
			vtree.setInsertionInformation(insertionInformation);
	
			getLiteralNode().replaceChild(newChild_.getLiteralNode(), oldChild_.getLiteralNode());
	
			newChild_.setDomain(this.domain);
	
			return newChild;
		}

		throw this.unimplemented();
	}

	public void setNodeValue(String nodeValue) {
		
		this.getLiteralNode().setNodeValue(nodeValue);
	}

	public void setPrefix(String prefix) {
		
		this.getLiteralNode().setPrefix(prefix);
	}

	public boolean supports(String feature, String version) {
		
		return isSupported(feature, version);
	}
	
	/**
	 * Asks the DOMImplementation of the owner document, which here is the virtual document.
	 */
	public boolean isSupported(String feature, String version) {
	
		DOMImplementation domImplementation = this.getOwnerDocument().getImplementation();
		
		return domImplementation.hasFeature(feature, version);
	}

	/**
	 * Shared by Attr and DocumentType; any other literal type ends in VDom.badType.
	 */
	public String getName() {
		
		if(this.literal instanceof Attr) {
			return this.getLiteralAttr().getName();
			}
		
		if(this.literal instanceof DocumentType) {
			return this.getLiteralDocumentType().getName();
			}
		
		throw VDom.badType(literal);
	}

	/**
	 * Resolved through getLiteralAndDomain like the navigation methods, so a root of the root
	 * domain returns null even when its literal attribute has an owner.
	 */
	public Element getOwnerElement() {
		
		VObject x = this.getLiteralAndDomain();
		
		if(x != null) {
			VDomain domain = x.getDomain();
			Attr attr = x.getLiteralAttr();
			Element element = attr.getOwnerElement();
			
			return domain.makeElement(element);
			}
		
		return null;
	}

	/**
	 * Like getOwnerElement, but an attribute detached from every element falls back to the element
	 * the VTree records for it as an attribute link, so link attributes still find the element
	 * they belong to.
	 */
	Element getOwnerElementMaybeRemembered() {
		
		VObject x = this.getLiteralAndDomain();
		
		if(x != null) {
			VDomain domain = x.getDomain();
			Attr attr = x.getLiteralAttr();
			Element element = attr.getOwnerElement();
			
			if(element == null) {
				VTree vtree = this.getVTree();
				
				element = vtree.getAttributeLinkOwnerElement(attr);
			}
			
			return domain.makeElement(element);
			}
		
		return null;
	}

	public boolean getSpecified() {
		
		return this.getLiteralAttr().getSpecified();
	}

	public String getValue() {
		
		return this.getLiteralAttr().getValue();
	}

	public void setValue(String value) {
		
		this.getLiteralAttr().setValue(value);
	}

	public void appendData(String arg) {

		throw this.unimplemented();
	}
	
	public void deleteData(int offset, int count) {

		throw this.unimplemented();
	}

	public String getData() {

		throw this.unimplemented();
	}

	//-----------------------------------------------------------
	// Mutation - CharacterData
	//-----------------------------------------------------------

	public int getLength() {
		
		// Checked as NodeList, then NamedNodeMap, then CharacterData; a literal implementing more
		// than one gets the first match, so a node that is also a NodeList reports its child count
		// rather than its text length.
		if(this.literal instanceof NodeList) {
			return this.getLiteralNodeList().getLength();
			}
		else if(this.literal instanceof NamedNodeMap) {
			return this.getLiteralNamedNodeMap().getLength();
			}
		else if(this.literal instanceof CharacterData) {
			return this.getLiteralCharacterData().getLength();
			}
		
		throw VDom.badType(this.literal);
	}

	public void insertData(int offset, String arg) {

		throw this.unimplemented();
	}

	public void replaceData(int offset, int count, String arg) {

		throw this.unimplemented();
	}

	public void setData(String data) {

		throw this.unimplemented();
	}

	public String substringData(int offset, int count) {

		throw this.unimplemented();
	}

	//-----------------------------------------------------------
	// Mutation - Document
	//-----------------------------------------------------------

	public Attr createAttribute(String name) {

		throw this.unimplemented();
	}

	public Attr createAttributeNS(String namespaceURI, String qualifiedName) {

		throw this.unimplemented();
	}

	public CDATASection createCDATASection(String data) {

		throw this.unimplemented();
	}

	public Comment createComment(String data) {

		throw this.unimplemented();
	}

	public DocumentFragment createDocumentFragment() {

		throw this.unimplemented();
	}

	public Element createElement(String tagName) {

		throw this.unimplemented();
	}

	public Element createElementNS(String namespaceURI, String qualifiedName) {

		throw this.unimplemented();
	}

	public EntityReference createEntityReference(String name) {

		throw this.unimplemented();
	}

	public ProcessingInstruction createProcessingInstruction(String target, String data) {

		throw this.unimplemented();
	}

	public Text createTextNode(String data) {

		throw this.unimplemented();
	}

	public DocumentType getDoctype() {

		throw this.unimplemented();
	}

	public Element getDocumentElement() {

		throw this.unimplemented();
	}

	public DOMImplementation getImplementation() {

		throw this.unimplemented();
	}

	public Node importNode(Node importedNode, boolean deep) {

		throw this.unimplemented();
	}

	public Element getElementById(String elementId) {

		throw this.unimplemented();
	}

	public NamedNodeMap getEntities() {

		throw this.unimplemented();
	}

	/**
	 * DocumentType only; any other literal fails in the cast.
	 */
	public String getInternalSubset() {
		
		return this.getLiteralDocumentType().getInternalSubset();
	}

	public NamedNodeMap getNotations() {

		throw this.unimplemented();
	}

	/**
	 * DocumentType and Entity both carry public and system identifiers; getSystemId below follows
	 * the same dispatch.
	 */
	public String getPublicId() {
		
		if(this.literal instanceof DocumentType) {
			return this.getLiteralDocumentType().getPublicId();
			}
		else if(this.literal instanceof Entity) {
			return this.getLiteralEntity().getPublicId();
			}
		
		throw VDom.badType(this.literal);
	}

	public String getSystemId() {
		
		if(this.literal instanceof DocumentType) {
			return this.getLiteralDocumentType().getSystemId();
			}
		else if(this.literal instanceof Entity) {
			return this.getLiteralEntity().getSystemId();
			}
		
		throw VDom.badType(this.literal);
	}
	
	//-----------------------------------------------------------
	// Mutation - Element
	//-----------------------------------------------------------

	private Attr getLiteralAttributeNode(Element element, String name) {
		
		// Core of attribute hiding. An attribute the element holds that the VTree doesn't mark as
		// a link is returned; one the element holds that is a link comes back null, so it stays
		// hidden; if the element lacks the name, the VTree's attribute link for that name is
		// returned, possibly null. So a link attribute sitting on the element is invisible to
		// getAttribute, while one the VTree keeps apart from the element is visible.
		Attr attr = null;
		VTree vtree = this.getVTree();

		attr = element.getAttributeNode(name);
		
		if(attr == null) {
			return vtree.getAttributeLink(element, name);
			}
		else {
			if(vtree.isAttributeLink(element, attr)) {
				return null;
				}
			else {
				return attr;
			}
		}
	}

	/**
	 * Same three cases as getLiteralAttributeNode, matched by namespace URI and local name.
	 */
	private Attr getLiteralAttributeNodeNS(Element element, String nsURI, String localName) {
		
		VTree vtree = this.getVTree();
		Attr attr = element.getAttributeNodeNS(nsURI, localName);
		
		if(attr == null) {
			return vtree.getAttributeLinkNS(element, nsURI, localName);
			}
		else {
			if(vtree.isAttributeLink(element, attr)) {
				return null;
				}
			else {
				return attr;
			}
		}
	}
	
	/**
	 * A LimitedElement literal is read directly, skipping the link lookup; any other element goes
	 * through getAttributeNode, and a missing or hidden attribute reads as the empty string, as
	 * DOM getAttribute requires.
	 */
	public String getAttribute(String name) {
		
		if(this.literal instanceof LimitedElement) {
			return ((Element)literal).getAttribute(name);
			}
		else {
			Attr attr = getAttributeNode(name);
		
			return attr != null? attr.getValue() : "";
		}
	}

	public String getAttributeNS(String namespaceURI, String localName) {
		
		Attr attr = getAttributeNodeNS(namespaceURI, localName);
		
		return attr != null? attr.getValue() : "";
	}

	/**
	 * Returns the virtual wrapper for the visible attribute; a null from the lookup goes to
	 * makeAttribute as is.
	 */
	public Attr getAttributeNode(String name) {

		Element element = getLiteralElement();
		Attr attr = getLiteralAttributeNode(element, name);

		return makeAttribute(attr);
	}

	public Attr getAttributeNodeNS(String nsURI, String localName) {

		Element element = getLiteralElement();
		Attr attr = getLiteralAttributeNodeNS(element, nsURI, localName);

		return makeAttribute(attr);
	}

	public NodeList getElementsByTagName(String tagname) {
		
		// Polling first lets the domain process collected lists before the lookup. A list still
		// alive under an equal key is returned again, so repeated calls with the same name share
		// one cache; otherwise a new list is rooted at this virtual node, so its walk uses the
		// virtual child and sibling accessors and yields virtual elements.
		this.pollReferenceQueue();
		
		DescendantElementsNodeListKey key =
			new DescendantElementsNodeListKey(tagname);
		NodeList nodeList = this.getNodeList(key);
	
		if(nodeList == null) {
		
			nodeList = new DescendantElementsNodeList(this, key);
	
			this.putNodeList(key, nodeList);
		}

		return nodeList;
	}

	/**
	 * Rooted at this node like getElementsByTagName; the key adds the namespace to the name, and
	 * the list compares namespaces as well as local names.
	 */
	public NodeList getElementsByTagNameNS(String nsURI, String localName) {

		this.pollReferenceQueue();

		DescendantElementsNSNodeListKey key =
			new DescendantElementsNSNodeListKey(nsURI, localName);
		NodeList nodeList = this.getNodeList(key);

		if(nodeList == null) {

			nodeList = new DescendantElementsNSNodeList(this, key);

			this.putNodeList(key, nodeList);
		}

		return nodeList;
	}

	public String getTagName() {

		return getLiteralElement().getTagName();
	}

	/**
	 * Presence follows the hiding rules of getAttributeNode: a link attribute on the element
	 * counts as absent, a link the VTree holds apart counts as present.
	 */
	public boolean hasAttribute(String name) {

		Element element = getLiteralElement();

		return getLiteralAttributeNode(element, name) != null;
	}

	public boolean hasAttributeNS(String nsURI, String localName) {

		Element element = getLiteralElement();

		return getLiteralAttributeNodeNS(element, nsURI, localName) != null;
	}

	/**
	 * A name that is neither on the element nor a VTree link is a no-op. An attribute on the
	 * element that is a link is refused with NO_MODIFICATION_ALLOWED_ERR; only plain attributes
	 * reach the literal removeAttribute.
	 */
	public void removeAttribute(String name) {

		Element element = getLiteralElement();
		Attr attr = element.getAttributeNode(name);
		VTree vtree = getVTree();

		if(attr == null) {
			if(vtree.getAttributeLink(element, name) != null) {

				// HIDDEN ATTRIBUTE
				// Replace it with an empty attribute, or with nothing?
				// Is this path needed?

				throw this.unimplemented();
			}
		}
		else {
			if(vtree.isAttributeLink(element, attr)) {
				String reason = "Tried to remove hidden attribute: " + name;

				throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, reason);
			}
			else {
				element.removeAttribute(name);
			}
		}
	}

	/**
	 * Namespace form of removeAttribute with the same three outcomes.
	 */
	public void removeAttributeNS(String nsURI, String localName) {

		Element element = getLiteralElement();
		Attr attr = element.getAttributeNodeNS(nsURI, localName);
		VTree vtree = getVTree();

		if(attr == null) {
			if(vtree.getAttributeLinkNS(element, nsURI, localName) != null) {

				// HIDDEN ATTRIBUTE
				// Replace it with an empty attribute, or with nothing?
				// Is this path needed?

				throw this.unimplemented();
			}
		}
		else {
			if(vtree.isAttributeLink(element, attr)) {
				String reason = "Tried to remove hidden attribute: " + localName +
					" (xmlns = '" + nsURI + "'";

				throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, reason);
			}
			else {
				element.removeAttributeNS(nsURI, localName);
			}
		}
	}

	public Attr removeAttributeNode(Attr oldAttr) {

		throw this.unimplemented();
	}

	public void setAttribute(String name, String value) {
		setAttribute(name, value, DEFAULT_FLAGS);
	}

	/**
	 * Four outcomes: a plain attribute on the element gets its value set in place; a link
	 * attribute on the element is refused with NO_MODIFICATION_ALLOWED_ERR; an attribute the VTree
	 * holds as a link is set through its virtual wrapper; and a new name makes the tree record
	 * attribute insertion information right before the literal setAttribute creates it. Only the
	 * last path uses flags.
	 */
	public void setAttribute(String name, String value, int flags) {

		VTree vtree = this.getVTree();
		Element element = this.getLiteralElement();
		Attr attribute = element.getAttributeNode(name);

		if(attribute == null) {
			attribute = vtree.getAttributeLink(element, name);

			if(attribute != null) {
				makeAttribute(attribute).setValue(value);
			}
			else {
				VTree.InsertionInformation insertionInformation =
					vtree.makeAttributeInsertion(flags);
					
				vtree.setInsertionInformation(insertionInformation);
				element.setAttribute(name, value);
			}
		}
		else {
			if(vtree.isAttributeLink(element, attribute)) {
				String reason = "Tried to set attribute value of hidden attribute: "
					+ name;

				throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, reason);
			}
			else {
				attribute.setValue(value);
			}
		}
	}

	public void setAttributeNS(String nsURI, String localName, String value) {
		setAttributeNS(nsURI, localName, value, DEFAULT_FLAGS);
	}
	
	/**
	 * Same outcomes as setAttribute, but qname may carry a prefix. Since getAttributeNodeNS
	 * matches by local name, a prefixed qname such as p:size usually finds nothing on the first
	 * lookup, so the part after the first colon, here size, is looked up and refused if it is a
	 * link attribute.
	 */
	public void setAttributeNS(String nsURI, String qname, String value, int flags) {

		VTree vtree = this.getVTree();
		Element element = this.getLiteralElement();
		Attr attribute = element.getAttributeNodeNS(nsURI, qname);

		if(attribute == null) {
			int colonIx = qname.indexOf(':');

			if(colonIx >= 0) {
				String localName = qname.substring(colonIx + 1);
				Attr attributeForPrefix = element.getAttributeNodeNS(nsURI, localName);

				if(vtree.isAttributeLink(element, attributeForPrefix)) {
					String reason = "Tried to set attribute value of hidden attribute: "
						+ qname + " (xmlns = '" + nsURI + "'";

					throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, reason);
				}
			}
		}
		
		// From here the lookup and the new-attribute path use the full qname; the literal
		// setAttributeNS takes it as a qualified name.
		if(attribute == null) {
			attribute = vtree.getAttributeLinkNS(element, nsURI, qname);

			if(attribute != null) {
				makeAttribute(attribute).setValue(value);
			}
			else {
				VTree.InsertionInformation insertionInformation =
					vtree.makeAttributeInsertion(flags);
					
				vtree.setInsertionInformation(insertionInformation);
				element.setAttributeNS(nsURI, qname, value);
			}
		}
		else {
			if(vtree.isAttributeLink(element, attribute)) {
				String reason = "Tried to set attribute value of hidden attribute: "
					+ qname + " (xmlns = '" + nsURI + "'";

				throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, reason);
			}
			else {
				attribute.setValue(value);
			}
		}
	}

	public Attr setAttributeNode(Attr newAttr) {

		throw this.unimplemented();
	}

	public Attr setAttributeNodeNS(Attr newAttr) {

		throw this.unimplemented();
	}

	//-----------------------------------------------------------
	// Mutation - Entity
	//-----------------------------------------------------------

	public String getNotationName() {

		return getLiteralEntity().getNotationName();
	}

	//===========================================================
	// NodeMap operations
	//===========================================================

	private Element getNamedNodeListOwner() {

		// Only maps made by getAttributes carry their owner; for other maps, or for an owner that
		// isn't an element, named lookups have no element to search.
		NamedNodeMap namedNodeMap = getLiteralNamedNodeMap();

		if(!(namedNodeMap instanceof OwnedNamedNodeMap)) {

			// We don't even support this method for directly-created nodeLists

			throw this.unimplemented();
		}

		OwnedNamedNodeMap ownedNamedNodeMap = (OwnedNamedNodeMap)namedNodeMap;
		Node owner = ownedNamedNodeMap.getOwner();

		if(owner.getNodeType() != Node.ELEMENT_NODE) {
			throw this.unimplemented();
		}

		return (Element)owner;
	}

	/**
	 * Looks up through the owner element with the same hiding rules as getAttributeNode, so the
	 * map and the element agree on which attributes exist.
	 */
	public Node getNamedItem(String name) {
		
		Element element = getNamedNodeListOwner();
		Attr attr = getLiteralAttributeNode(element, name);
		
		return makeAttribute(attr);
	}

	public Node getNamedItemNS(String nsURI, String localName) {

		Element element = getNamedNodeListOwner();
		Attr attr = getLiteralAttributeNodeNS(element, nsURI, localName);
		
		return makeAttribute(attr);
	}

	//-----------------------------------------------------------
	// Mutation - NamedNodeMap
	//-----------------------------------------------------------

	public Node item(int index) {
		
		// NodeList is checked before NamedNodeMap, so a literal implementing both is indexed as a
		// list.
		if(this.literal instanceof NodeList) {
			return makeNode(this.getLiteralNodeList().item(index));
			}
		else if(this.literal instanceof NamedNodeMap) {
			return makeNode(this.getLiteralNamedNodeMap().item(index));
			}
		
		throw VDom.badType(this.literal);
	}

	public Node removeNamedItem(String name) {

		throw this.unimplemented();
	}

	public Node removeNamedItemNS(String nsURI, String localName) {

		throw this.unimplemented();
	}

	public Node setNamedItem(Node node) {

		throw this.unimplemented();
	}

	public Node setNamedItemNS(Node node) {
		
		throw this.unimplemented();
	}

	//-----------------------------------------------------------
	// Mutation - Text
	//-----------------------------------------------------------

	public Text splitText(int offset) {

		throw this.unimplemented();
	}

	//-----------------------------------------------------------
	// DOM Level 3
	//-----------------------------------------------------------

	public String getBaseURI() {

		throw this.unimplemented();
	}

	public short compareDocumentPosition(Node other) {

		throw this.unimplemented();
	}

	public String getTextContent() {

		throw this.unimplemented();
	}

	public void setTextContent(String textContent) {

		throw this.unimplemented();
	}

	public boolean isSameNode(Node other) {

		throw this.unimplemented();
	}

	public String lookupPrefix(String namespaceURI) {

		throw this.unimplemented();
	}

	public boolean isDefaultNamespace(String namespaceURI) {

		throw this.unimplemented();
	}

	public String lookupNamespaceURI(String prefix) {

		throw this.unimplemented();
	}

	public boolean isEqualNode(Node arg) {

		throw this.unimplemented();
	}

	public Object getFeature(String feature, String version) {

		throw this.unimplemented();
	}

	public Object setUserData(String key, Object data, UserDataHandler handler) {

		throw this.unimplemented();
	}

	public Object getUserData(String key) {

		throw this.unimplemented();
	}

	public boolean isId() {

		throw this.unimplemented();
	}

	public TypeInfo getSchemaTypeInfo() {

		throw this.unimplemented();
	}

	public void setIdAttribute(String name, boolean isId) {

		throw this.unimplemented();
	}

	public void setIdAttributeNS(String namespaceURI, String localName, boolean isId) {

		throw this.unimplemented();
	}

	public void setIdAttributeNode(Attr idAttr, boolean isId) {

		throw this.unimplemented();
	}

	public String getWholeText() {

		throw this.unimplemented();
	}

	public Text replaceWholeText(String content) {

		throw this.unimplemented();
	}

	public boolean isElementContentWhitespace() {

		throw this.unimplemented();
	}

	public Node adoptNode(Node source) {

		throw this.unimplemented();
	}

	public String getDocumentURI() {

		throw this.unimplemented();
	}

	public void setDocumentURI(String documentURI) {

		throw this.unimplemented();
	}

	public DOMConfiguration getDomConfig() {

		throw this.unimplemented();
	}

	public boolean getStrictErrorChecking() {

		throw this.unimplemented();
	}

	public void setStrictErrorChecking(boolean strictErrorChecking) {

		throw this.unimplemented();
	}

	public boolean getXmlStandalone() {

		throw this.unimplemented();
	}

	public void setXmlStandalone(boolean xmlStandalone) {

		throw this.unimplemented();
	}

	public void setXmlVersion(String xmlVersion) {

		throw this.unimplemented();
	}

	public void normalizeDocument() {

		throw this.unimplemented();
	}

	public Node renameNode(Node n, String namespaceURI, String qualifiedName) {

		throw this.unimplemented();
	}

	public String getInputEncoding() {

		throw this.unimplemented();
	}

	public String getXmlEncoding() {

		throw this.unimplemented();
	}

	public String getXmlVersion() {

		throw this.unimplemented();
	}

	//===========================================================
	// Helpers
	//===========================================================

	private List getParentPath() {

		// Lists the virtual ancestors nearest first, stopping before the owner document, so the
		// document is never on the path, and returns null rather than an empty list when there are
		// none. Example: a text node inside element E inside element F under the document gives
		// [E, F]. Attributes are ruled out by the assertion because they have no parent node.
		VDom.assertThat(getNodeType() != Node.ATTRIBUTE_NODE,
			"can't call on an attribute node");

		java.util.List parentPath = null;
		Document stopAt = getOwnerDocument();
		Node parent = getParentNode();

		while(parent != null && parent != stopAt) {

			if(parentPath == null) {
				parentPath = new ArrayList();
			}

			parentPath.add(parent);
			parent = parent.getParentNode();
		}

		return parentPath;
	}

	//===========================================================
	// Events
	//===========================================================

	public boolean dispatchEvent(Event eventArg) {

		// A null or empty type fails with UNSPECIFIED_EVENT_TYPE_ERR; after that the event must be
		// an EventImpl, or the cast throws.
		if(eventArg.getType() == null || eventArg.getType().equals("")) {
			throw new org.w3c.dom.events.EventException(EventException.UNSPECIFIED_EVENT_TYPE_ERR,
				"unknown event type");
		}

		com.dorrenex.funk.EventImpl event = (com.dorrenex.funk.EventImpl)eventArg;

		// The target is set before the path is built and any listener runs, and stays this node
		// through every phase.
		event.setTarget(this);

		// One path serves both loops: capture walks it from the far end toward this node and
		// bubbling walks it outward. The document never receives propagated calls because the path
		// stops before it.
		List parentPath = getParentPath();
		int size = parentPath != null? parentPath.size() : 0;

		// Node lists are invalidated before any listener runs, so listeners that query tag-name
		// lists see the modified subtree.
		if(eventArg.getType().equals("DOMSubtreeModified")) {
			invalidateNodeLists(parentPath != null? parentPath : new ArrayList());
		}

		// In testing mode the event is dumped once at dispatch, with this node as current target.
		if(VDom.isTesting()) {
			event.setCurrentTarget(this);
			VDom.dumpEvent(eventArg);
		}

		// Capture
		
		if(parentPath != null) {
			event.setEventPhase(Event.CAPTURING_PHASE);

			// Propagation is checked before each ancestor, so stopping it in one listener skips
			// the remaining ancestors but not the other listeners on the current one.
			for(int j=size-1;j>=0 && !event.getStopPropagation();--j) {
				VObject vobject = (VObject)parentPath.get(j);

				event.setCurrentTarget(vobject);
				vobject.callEventListeners(event);
			}
		}

		// At target
		
		if(!event.getStopPropagation()) {
			VObject vobject = this;

			// Target listeners run under AT_TARGET, which callEventListeners maps to the
			// non-capture set.
			event.setEventPhase(Event.AT_TARGET);
			event.setCurrentTarget(vobject);
			vobject.callEventListeners(event);
		}
	
		// Bubble

		if(parentPath != null && event.getBubbles()) {
			// Bubbling happens only for events whose bubbles flag is set, nearest ancestor first.
			event.setEventPhase(Event.BUBBLING_PHASE);

			for(int j=0;j<size && !event.getStopPropagation();++j) {
				VObject vobject = (VObject)parentPath.get(j);

				event.setCurrentTarget(vobject);
				vobject.callEventListeners(event);
			}
		}

		return event.getPreventDefault();
	}
	
	/**
	 * Only the assertions in addEventListener and removeEventListener use this.
	 */
	private boolean hasEventListener(String type, EventListener listener, boolean useCapture) {
		
    	if(this.keyToListenerSetMap == null) {
			return false;
    	}
		else {
			EventListenerKey key = new EventListenerKey(type, useCapture);
		
			Set listenerSet = (Set)this.keyToListenerSetMap.get(key);
			
			if(listenerSet == null) {
				return false;
			}
			else {
				return listenerSet.contains(listener);
			}
		}
	}
	
	/**
	 * The first listener of any kind registers this object with the domain as an event target.
	 * Listeners are kept in a HashSet per type and capture flag, so adding the same listener twice
	 * for one pair keeps one entry, while capture and non-capture registrations stay separate.
	 */
	public void addEventListener(String type, EventListener listener, boolean useCapture) {
		
		if(this.keyToListenerSetMap == null) {
			this.keyToListenerSetMap = new HashMap(3);
			
			domain.addEventTarget(this);
		}
		
		EventListenerKey key = new EventListenerKey(type, useCapture);
		Set listenerSet = (Set)this.keyToListenerSetMap.get(key);
		
		if(listenerSet == null) {
			listenerSet = new HashSet(3);
			
			this.keyToListenerSetMap.put(key, listenerSet);
		}
		
		listenerSet.add(listener);
		
		VDom.assertThat(this.hasEventListener(type, listener, useCapture));
	}
	
	/**
	 * An unknown type or listener is a no-op. Emptied sets are dropped, and when the last set goes
	 * the map is reset and this object unregistered from the domain, mirroring addEventListener.
	 */
	public void removeEventListener(String type, EventListener listener, boolean useCapture) {
		
		if(this.keyToListenerSetMap == null) {
			return;
			}
		
		EventListenerKey key = new EventListenerKey(type, useCapture);
		Set listenerSet = (Set)this.keyToListenerSetMap.get(key);
		
		if(listenerSet == null) {
			return;
			}
		
		listenerSet.remove(listener);

		if(listenerSet.size() == 0) {
			this.keyToListenerSetMap.remove(key);

			if(this.keyToListenerSetMap.size() == 0) {
				this.keyToListenerSetMap = null;
				this.domain.removeEventTarget(this);
			}
		}

		VDom.assertThat(!this.hasEventListener(type, listener, useCapture));
	}
	
	/**
	 * Only capture listeners run during CAPTURING_PHASE; AT_TARGET and BUBBLING_PHASE both run the
	 * non-capture set.
	 */
	private void callEventListeners(com.dorrenex.funk.EventImpl event) {
		
		VDom.assertThat(event.getCurrentNode() == this,
			"Current node is not event's current node");
		
		String type = event.getType();
		boolean useCapture = event.getEventPhase() == Event.CAPTURING_PHASE;
		
		if(this.keyToListenerSetMap == null) {
			return;
			}

		EventListenerKey key = new EventListenerKey(type, useCapture);
		Set listenerSet = (Set)this.keyToListenerSetMap.get(key);
		
		if(listenerSet == null) {
			return;
			}
		
		// Iterating a copy lets listeners add or remove listeners on this node without a
		// ConcurrentModificationException; such changes take effect at the next dispatch. Order
		// follows the HashSet and isn't fixed.
		Iterator listenerSetIterator = new ArrayList(listenerSet).iterator();
		
		while(listenerSetIterator.hasNext()) {
			try {
				EventListener listener = (EventListener)listenerSetIterator.next();
				
				listener.handleEvent(event);
				}
		
	    	catch(Exception ex) {
	    		
				// A failing listener is logged at SEVERE and the loop carries on, so one
				// listener's exception neither stops the others nor reaches the caller of
				// dispatchEvent.
				VDocument document = this.getVirtualDocument();

				document.logn(Level.SEVERE, "Unexpected exception", ex, this, UNEXPECTED_EXCEPTION_LOG_INFO);    			

	    	}
		}
	}
	
	/**
	 * Listener map key: event type plus capture flag.
	 */
	private static class EventListenerKey {

		private String type;
		private boolean useCapture;

		EventListenerKey(String type, boolean useCapture) {
			// Interning makes equal types the same String, which is why equals compares them with
			// ==; a null type fails here with NullPointerException.
			this.type = type.intern();
			this.useCapture = useCapture;
		}

		/**
		 * Flipping the low bit for capture keys makes the two keys of one type hash differently,
		 * consistent with equals.
		 */
		public int hashCode() {
			return type.hashCode() ^ (useCapture? 1 : 0);
		}

		public boolean equals(Object object) {

			if(object instanceof EventListenerKey) {
				EventListenerKey key = (EventListenerKey)object;

				return this.type == key.type && this.useCapture == key.useCapture;
			}
			else {
				return false;
			}
		}
	}
	//===========================================================
	//
	// Utility
	//
	//===========================================================

	static Class loadClass(String name) {

		// Turns the checked ClassNotFoundException into NoClassDefFoundError, so the key classes'
		// equals methods can load a class inline.
		try {
			return Class.forName(name);
		}
		catch(ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

	//===========================================================
	//
	// DescendantElementsNodeList
	//
	//===========================================================

	private static class DescendantElementsNodeList implements NodeList {

		/**
		 * The enclosing list holds descendant elements of rootNode that match a key, filled
		 * lazily: the walk runs only as far as a request needs, caching matches in document order
		 * and remembering where to resume. This flag is passed as computingLength, and item passes
		 * its negation.
		 */
		private static final boolean COMPUTE_LENGTH = true;
		/**
		 * Negative sentinel shared by index and length, so every index from zero up lies beyond
		 * the cache of a fresh list.
		 */
		private static final int INVALID_INDEX = -314159;
		private static final int INVALID_LENGTH = INVALID_INDEX;

	//-----------------------------------------------------------
	// Variables
	//-----------------------------------------------------------

	private java.util.List items;
	/**
	 * Match count once fully scanned, or INVALID_LENGTH until getLength has run since the last
	 * invalidate.
	 */
	private int length;
	/**
	 * Index of the last cached match, INVALID_INDEX when none; otherwise items.size() is this plus
	 * one.
	 */
	private int lastCachedIndex;
	/**
	 * Root of the walk; getElementsByTagName passes the owning VObject, so traversal uses its
	 * virtual accessors.
	 */
	private Node rootNode;
	/**
	 * Next element not yet examined, or null once the walk has reached the end of the subtree.
	 */
	private Element nextElement;
	private DescendantElementsNodeListKey key;

	//-----------------------------------------------------------
	// Construction
	//-----------------------------------------------------------

	DescendantElementsNodeList(Node rootNode, DescendantElementsNodeListKey key) {

		this.rootNode = rootNode;
		this.key = key;

		invalidate();
	}
	
	//-----------------------------------------------------------
	// Utility
	//-----------------------------------------------------------
	
	final DescendantElementsNodeListKey getKey() {
		
		return key;
	}

	final String getMatchName() {
		
		return getKey().matchName;
	}
	
	final boolean isMatchAllNames() {
		
		return getKey().matchAllNames;
	}

	/**
	 * Restarts at the first element after the root; since getNextElement never returns its start
	 * node, the root is never a member of its own list.
	 */
	void invalidate() {

		this.items = null;
		this.length = INVALID_LENGTH;
		this.lastCachedIndex = INVALID_INDEX;
		this.nextElement = VObject.getNextElement(rootNode, rootNode);
	}
	
	/**
	 * Tag name here; the namespace list overrides this with the local name.
	 */
	String getElementMatchName(Element element) {
		
		return element.getTagName();		
	}
	
	/**
	 * The name * matches every element; otherwise names must be equal, with null matching only
	 * null.
	 */
	boolean checkElement(Element element) {
		
		if(isMatchAllNames()) {
			return true;
		}

		String elementMatchName = getElementMatchName(element);
		String matchName = getMatchName();
		
		if(matchName == null || elementMatchName == null) {
			return matchName == elementMatchName;
		}
		else {
			return matchName.equals(elementMatchName);
		}
	}

	/**
	 * Appends a match and moves lastCachedIndex from INVALID_INDEX to 0 or up by one. In length
	 * mode it raises length to the count so far and never reports a hit, so the scan runs to the
	 * end; in item mode it reports a hit when the match just cached has the requested index.
	 */
	private boolean checkElementAndCache(
		Element element,
		int lookingForIndex,
		boolean computingLength) {

		if(checkElement(element)) {

			if(items == null) {
				items = new ArrayList();
				VDom.assertThat(lastCachedIndex == INVALID_INDEX,
					"last cached index must be INVALID_INDEX");
			}

			items.add(element);

			if(lastCachedIndex == INVALID_INDEX) {
				lastCachedIndex = 0;
			}
			else {
				lastCachedIndex++;
			}

			VDom.assertThat(items.size() == lastCachedIndex + 1,
				"Assertion violation: " + items.size() + " != " + lastCachedIndex);

			if(computingLength) {
				if(length == INVALID_LENGTH || length <= lastCachedIndex) {
					length = lastCachedIndex + 1;
				}
			}
			else if(lastCachedIndex == lookingForIndex) {

				// Hit

				return true;
			}
		}

		// Continue searching

		return false;
	}

	/**
	 * Scans from nextElement; in length mode length restarts at the number already cached and
	 * grows with each match. The loop moves current past the element that hit before stopping, so
	 * nextElement never points at a cached element. Example: with matches M0, M1 and M2, item(1)
	 * on a fresh list caches M0 and M1 and stops after M1; a later getLength starts at 2, scans
	 * on, caches M2 and ends at 3.
	 */
	private void cache(int lookingForIndex, boolean computingLength) {

		if(computingLength) {
			if(lastCachedIndex == INVALID_INDEX) {
				length = 0;
			}
			else {
				length = lastCachedIndex + 1;
			}
		}

		Element current = nextElement;
		boolean hit = false;

		while(!hit && current != null) {
			hit = checkElementAndCache(current, lookingForIndex, computingLength);
			current = getNextElement(current, rootNode);
		}

		nextElement = current;
	}

	//-----------------------------------------------------------
	// NodeList implementation
	//-----------------------------------------------------------

	public int getLength() {

		// Computed once per invalidation; afterwards every match is cached and nextElement is
		// null.
		if(length == INVALID_LENGTH) {
			cache(INVALID_INDEX, COMPUTE_LENGTH);
		}

		return length;
	}

	/**
	 * An index beyond the cache extends the scan until that index is reached; if the subtree runs
	 * out first, null is returned, as for any past-the-end NodeList index.
	 */
	public Node item(int index) {

		if(index > lastCachedIndex) {
			cache(index, !COMPUTE_LENGTH);

			if(index > lastCachedIndex) {
				return null;
			}
		}

		return (Node)items.get(index);
	}
}

/**
 * Cache key for getElementsByTagName lists: the name, with * marking match-all.
 */
private static class DescendantElementsNodeListKey {
	
	private String matchName;
	private boolean matchAllNames;
	
	DescendantElementsNodeListKey(String matchName) {
		
		this.matchName = matchName;
		// Only the literal * matches all names; a null name is matched exactly.
		this.matchAllNames = matchName != null && matchName.equals("*");
	}
	
	final String getMatchName() {
		
		return matchName;
	}
	
	final boolean isMatchAllNames() {
		
		return matchAllNames;
	}
	
	/**
	 * Requires the other object's runtime class to be exactly this key class, so a namespace key
	 * never equals a plain key with the same name and the two kinds of list never share a map
	 * entry. The Class object is loaded once and kept in the static field.
	 */
	public boolean equals(Object object) {

		if(object.getClass().equals(descendantElementsNodeListKeyClass != null?
			descendantElementsNodeListKeyClass :
			(descendantElementsNodeListKeyClass = loadClass("com.dorrenex.funk.xui.vdom.VObject$DescendantElementsNodeListKey")))) {
			
			DescendantElementsNodeListKey otherKey =
				(DescendantElementsNodeListKey)object;
			
			if(this.matchName != null && otherKey.matchName != null) {
				return this.matchName.equals(otherKey.matchName);
				}
			else {
				return this.matchName == otherKey.matchName;
			}
		}
		else {
			return false;
		}
	}

	/**
	 * Equal names give equal hashes, with null hashing to 0.
	 */
	public int hashCode() {

		return this.matchName == null? 0 : this.matchName.hashCode();
	}
}

/**
 * Filled on first use by the plain key's equals.
 */
static Class descendantElementsNodeListKeyClass;

/**
 * Adds a namespace URI to the name; * as namespace matches any.
 */
private static class DescendantElementsNSNodeListKey extends DescendantElementsNodeListKey {
	
	private String matchNamespaceURI;
	private boolean matchAllNamespaceURIs;
	
	DescendantElementsNSNodeListKey(String matchNamespaceURI, String matchName) {
		super(matchName);
		
		this.matchNamespaceURI = matchNamespaceURI;
		this.matchAllNamespaceURIs = matchNamespaceURI != null && matchNamespaceURI.equals("*");
	}
	
	final String getMatchNamespaceURI() {
		
		return matchNamespaceURI;
	}
	
	final boolean isMatchAllNamespaceURIs() {
		
		return matchAllNamespaceURIs;
	}
	
	public boolean equals(Object object) {

		if(object.getClass().equals(descendantElementsNSNodeListKeyClass != null?
			descendantElementsNSNodeListKeyClass :
			(descendantElementsNSNodeListKeyClass = loadClass("com.dorrenex.funk.xui.vdom.VObject$DescendantElementsNSNodeListKey")))) {
			
			DescendantElementsNSNodeListKey otherKey =
				(DescendantElementsNSNodeListKey)object;
				
			if(!super.equals(object)) {
				return false;
			}

			if(this.matchNamespaceURI != null && otherKey.matchNamespaceURI != null) {
				return this.matchNamespaceURI.equals(otherKey.matchNamespaceURI);
				}
			else {
				return this.matchNamespaceURI == otherKey.matchNamespaceURI;
			}
		}
		else {
			return false;
		}
	}

	/**
	 * Name hash XOR namespace hash, each null contributing 0.
	 */
	public int hashCode() {

		return super.hashCode() ^ (this.matchNamespaceURI == null? 0 : this.matchNamespaceURI.hashCode());
	}
}

/**
 * Filled on first use by the namespace key's equals.
 */
static Class descendantElementsNSNodeListKeyClass;

/**
 * Namespace-aware list: names are compared against local names and namespaces must match as well.
 */
private static class DescendantElementsNSNodeList extends DescendantElementsNodeList {
	
	DescendantElementsNSNodeList(Node rootNode, DescendantElementsNSNodeListKey key) {
		super(rootNode, key);
	}
	
	/**
	 * Local name instead of tag name; an element with a null local name matches only a null name,
	 * unless the name is *.
	 */
	String getElementMatchName(Element element) {
		
		return element.getLocalName();
	}
	
	final DescendantElementsNSNodeListKey getNSKey() {
		return (DescendantElementsNSNodeListKey)getKey();
	}
	
	final String getMatchNamespaceURI() {
		
		return getNSKey().getMatchNamespaceURI();
	}
	
	final boolean isMatchAllNamespaceURIs() {

		return getNSKey().isMatchAllNamespaceURIs();
	}
	
	/**
	 * Name check first, then namespace: * accepts any, otherwise the URIs must be equal, with null
	 * matching only null.
	 */
	boolean checkElement(Element element) {
		
		if(!super.checkElement(element)) {
			return false;
		}
		if(isMatchAllNamespaceURIs()) {
			return true;
		}

		String elementNamespaceURI = element.getNamespaceURI();
		String matchNamespaceURI = getMatchNamespaceURI();
		
		if(matchNamespaceURI == null || elementNamespaceURI == null) {
			return matchNamespaceURI == elementNamespaceURI;
		}
		else {
			return matchNamespaceURI.equals(elementNamespaceURI);
		}
	}
}

/**
 * Tag used when logging an exception thrown by an event listener.
 */
static final String UNEXPECTED_EXCEPTION_LOG_INFO = "UNEXPECTED_EXCEPTION_LOG_INFO";
}
