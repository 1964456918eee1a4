package com.dorrenex.funk.xui.vdom;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

/**
 * Class <code>ParserContext</code> is a visitor for a
 * <code>ParserElement</code> object. The typical way of using a parser context
 * is to override <code>prepareToParse</code> and possibly <code>save</code>
 * and <code>restore</code>. Note on parser semantics:
 * 
 * <ul>
 * <li>When the <code>checkLinks</code> member is set to false, the inner algorithim never
 *     advances the node, even if a link is detected.</li>
 * 
 * <li>On linked advance, <code>domain</code> becomes the domain of the newly
 *     established target node, if not the parsed node.</li>
 * 
 * <li>On linked advance, <code>node</code> becomes the target node.</li>
 * 
 * <li>On every parsed node outside a preserved inserted child,
 *     <code>notifyBegin</code> is called.</li>
 * 
 * <li>On every parsed node, <code>notifyEnd</code> is called.
 * </ul>
 */

public abstract class ParserContext {
	/** Constants to denote transitory states of inserted child */

    private static final short
        DONT_CARE_INSERTED_CHILD = 0, // before, inside or after
        BEFORE_INSERTED_CHILD = 1, // inside child VTree, but outside inserted child
        INSIDE_INSERTED_CHILD = 2, // inside inserted child
        AFTER_INSERTED_CHILD = 3; // inside child VTree, but after inserted child

    /** <code>ParserContext</code> instances may store values on the context
     *  stack. That stack is implemented as concrete subclasses of this
     *  abstract class
     */

	public static class ParserFrame {
		VDomain domain;
		short insertedChildState;
		boolean checkLinks;
	}

	/** The root node of the parse */

	protected Node root;

	private Node node;

	/** The current parsed document */

	private VDocument document;

	/** The VTree that holds the succesfully resovled nodes we are parsing */

	private VTree vtree;
	
	/** a flag that was given during insertion or resolution */
	
	private int flags;

	/** set to true if we are inserting a child vtree, unresolved vnodes are radicals */

	private boolean isChildVTreeResolved;

	/** if true, at least one link exists in the VTree we are parsing */

	private boolean childHasLinks;

	/** if true, the inserted child is preserved during this parse */

	private boolean preserveInsertedChild;

	/**
	 * A map of cross links between the parent's subtree and the child's subtree
	 * created prior to this insertion. Only non-null member when
	 * <code>preserveInsertedChild</code> is true.
	 */

	private Map inboundCrossLinkMap;

	/**
	 * A map of cross links between the child's subtree and the parent's subtree
	 * to be created after this insertion. Only non-null member when
	 * <code>preserveInsertedChild</code> is true.
	 */

	private Map outboundCrossLinkMap;

	/**
	 * A set of nodes newly found to be free radicals during this parse. The
	 * set is created lazily, and its nodes are not resolved again.
	 */

	private Set newChildRadicals;
	
	/**
	 * Flag to enable resolution of the parent's unresolved links.
	 */

	private boolean resolveParentLinks;

	/** set to true if links are checked */

	protected boolean checkLinks;

	/** The current domain */

	protected VDomain domain;

	/**
	 * A state that is specific to insertion. This is used to track if we are
     * inside, before or after child virtual tree nodes while parsing the parent
     * virtual tree.
	 */

	protected short insertedChildState;
	
	/** initializer for insertion */

	void initializeInsertion(final Node root, final VTree vtree,
			final int flags, final boolean checkLinks,
            final boolean resolveParentLinks, final boolean preserveInsertedChild,
            final boolean isInsideInsertedChild, final boolean isChildVTreeResolved,
            final Map inboundCrossLinkMap, final Map outboundCrossLinkMap) {
        // Only insertion passes isInsertion as true, which turns on the insertion assertions in
        // initialize.
        initialize(
            root, vtree, flags, true, checkLinks, resolveParentLinks,
            preserveInsertedChild, isInsideInsertedChild, isChildVTreeResolved,
            inboundCrossLinkMap, outboundCrossLinkMap
        ); 
	}

	/** initializer for resolution */

	void initializeResolution(final Node root, final VTree vtree, final int flags) {
        // bit 0 of the flags enables link checking
        final boolean checkLinks = (flags & 1) != 0;

        // Resolution is never an insertion: parent links are not resolved, no inserted child is
        // preserved and no cross-link maps are used.
        initialize(root, vtree, flags,
            false, checkLinks, false, false, false, false, null, null
        );
	}

	/** generic initializer */
	
	private void initialize(final Node root, final VTree vtree,
			final int flags, final boolean isInsertion, final boolean checkLinks,
			final boolean resolveParentLinks, final boolean preserveInsertedChild,
			final boolean isInsideInsertedChild, final boolean isChildVTreeResolved,
			final Map inboundCrossLinkMap, final Map outboundCrossLinkMap) {

        this.root = root;

        if (isInsertion) {
            if (!isChildVTreeResolved) {
                // A child tree without resolved links cannot be preserved.
                VDom.assertThat(!preserveInsertedChild);
            }

            if (!isInsideInsertedChild) {
                // A parse that starts outside the inserted child must check links, since the
                // inserted-child state only changes in followLink, which is reached through
                // checkLink.
                VDom.assertThat(checkLinks);
            }
        }

		// bit 0 of the flags marks a child that has links
		final boolean childHasLinks = (flags & 1) != 0;

        // Both cases depend on checkLink, which runs only while checkLinks is true. In resolution
        // both values come from bit 0, so flags of 1 sets both and the assertion holds.
        if (isChildVTreeResolved || childHasLinks) {
            VDom.assertThat(checkLinks);
        }

        this.vtree = vtree;
		this.flags = flags;
		this.document = vtree.getVirtualDocument();
		this.childHasLinks = childHasLinks;
        this.checkLinks = checkLinks;
		this.resolveParentLinks = resolveParentLinks;
		this.isChildVTreeResolved = isChildVTreeResolved;

		if (preserveInsertedChild) {
			VDom.assertThat(isInsertion && isChildVTreeResolved);
			this.preserveInsertedChild = true;

			// A preserved child starts INSIDE when parsing begins within it; otherwise it starts
			// BEFORE and waits for an inbound cross link.
			insertedChildState = isInsideInsertedChild
                ? INSIDE_INSERTED_CHILD
                : BEFORE_INSERTED_CHILD;
		}
		else {
			this.preserveInsertedChild = false;
			insertedChildState = DONT_CARE_INSERTED_CHILD;
		}

		VDom.assertThat(insertedChildState != BEFORE_INSERTED_CHILD || checkLinks);
		this.inboundCrossLinkMap = inboundCrossLinkMap;
		this.outboundCrossLinkMap = outboundCrossLinkMap;
		// Radicals noted by an earlier parse are forgotten, so this parse may try to resolve them
		// again.
		this.newChildRadicals = null;
	}
	
	/**
	 * Initializes a special state to begin parsing at a node.
	 * 
	 * @param node
	 *            The node to begin parsing at.
	 * @param domain
	 *            The domain or the node.
	 */

	void prepareToParseInternal(final Node node, final VDomain domain) {
		this.node = node;
		this.domain = domain;
		// node and domain are set before the hook runs, so an override can already call
		// getCurrentVirtualNode.
		prepareToParse(node, flags);
    }
    	
	/**
	 * Set the state to begin parsing at a node. The method does nothing by
     * default.
	 * 
	 * @param node
	 *            The node to begin parsing at.
	 * @param flags
	 *            The flags for this node.
	 */

	protected void prepareToParse(final Node node, final int flags) {
    }
    	
	/**
	 * Check if links are detected.
	 * 
	 * @return The value.
	 */

	protected boolean isCheckLinks() {
		return checkLinks;
	}

	/**
	 * Set true to enable checking for links.
	 * 
	 * @param checkLinks
	 *            The value.
	 */

	protected void setCheckLinks(final boolean checkLinks) {
		this.checkLinks = checkLinks;
	}

	/**
	 * Set to true when we are inserting a vtree with preset links. Unresolved
	 * vnodes are radicals otherwise.
	 * 
	 * @param isChildVTreeResolved
	 *            The value.
	 */

	void setChildVTreeResolved(final boolean isChildVTreeResolved) {
		this.isChildVTreeResolved = isChildVTreeResolved;
	}

	/**
	 * Returns the target vtree.
	 * 
	 * @return The vtree.
	 */

	protected VTree getVTree() {
		return vtree;
	}

	/**
	 * Switches the current domain to a child domain rooted at target. Inside a preserved inserted
	 * child it reuses the domain already recorded for link instead of building a new one.
	 */
	private void followLink(final Node link, final Node target) {
	    boolean makeLink = true;

	    // BEFORE becomes INSIDE on a link found in inboundCrossLinkMap, and INSIDE becomes AFTER
	    // on a link found in outboundCrossLinkMap. AFTER never changes, and DONT_CARE is not
	    // expected while a child is preserved.
	    if (preserveInsertedChild) switch (insertedChildState) {
	        case BEFORE_INSERTED_CHILD: {
	            if (inboundCrossLinkMap != null
                    && inboundCrossLinkMap.containsKey(link)) {
                insertedChildState = INSIDE_INSERTED_CHILD;
            }

            break;
	        }

	        case INSIDE_INSERTED_CHILD: {
	            if (outboundCrossLinkMap != null
                    && outboundCrossLinkMap.containsKey(link)) {
                insertedChildState = AFTER_INSERTED_CHILD;
                break;
            }

	            // Links inside the preserved child already have domains, so no new one is made.
	            makeLink = false;
	            break;
	        }

	        case AFTER_INSERTED_CHILD: {
                break;
            }

	        default: {
                VDom.assertThat(false);
	        }
	    }

	    final VDocument document = this.document;
	    final VDomain domain = this.domain;
	    final VDomain childDomain;

	    if (makeLink) {
            // The child domain is made in the VTree of the current domain, with the current domain
            // as its source.
            childDomain = domain.getVTree().makeDomain(domain);
            final VObject virtualRootNode;
            final int targetType = target.getNodeType();

            // An attribute target gets a VLinkObject that carries the link name, plus the
            // namespace URI when the document has one for this attribute link.
            if (targetType == Node.ATTRIBUTE_NODE) {
                final Attr attrLink = (Attr) link;
                final String linkName = document.getAttributeLinkName(attrLink);

                if (document.hasAttributeLinkNamespaceURI(attrLink)) {
                    final String namespaceURI = document.getAttributeLinkNamespaceURI(attrLink);
                    virtualRootNode = new VLinkObject(target, childDomain, linkName, namespaceURI);
                }
                else {
                    virtualRootNode = new VLinkObject(target, childDomain, linkName);
                }
            }
            else {
                virtualRootNode = new VObject(target, childDomain);
            }

            // The link node stays in the current domain, while the target becomes the root of the
            // child domain.
            final VObject virtualRootLinkNode = new VObject(link, domain);

            childDomain.setRootNode(virtualRootNode);
            childDomain.setRootLinkNode(virtualRootLinkNode);
            // Target and link both map to the same virtual root, so a lookup through either node
            // reaches the child domain.
            childDomain.putStrongLiteralToVirtual(target, virtualRootNode);
            domain.putStrongLiteralToVirtual(link, virtualRootNode);
        }
        else {
            // Relies on link having been mapped to a virtual node in the current domain by an
            // earlier parse.
            childDomain = domain.getLiteralToVirtual(link).getDomain();
        }

        // Later calls see the child domain until an earlier saved frame is restored.
        this.domain = childDomain;
    }

	/**
	 * Returns the node that parsing continues at: the link target when one is known or resolved,
	 * otherwise the node itself.
	 */
	private Node checkLink(final Node link) {
		final VDocumentLinkResolver linkResolver = vtree.getLinkResolver(link);

		if (linkResolver != null) {
		    Node target = linkResolver.getTarget();

		    // A known but unresolved link is retried only when parent links may be resolved, the
		    // child tree is not preset, and this parse has not already made the link a radical.
		    if (target == null && resolveParentLinks && !isChildVTreeResolved
                && (newChildRadicals == null
		        || !newChildRadicals.contains(link)))
            {
                target = linkResolver.resolve();

                if (target != null) {
                    vtree.addTarget(linkResolver);
                }
            }

		    if (target != null) {
		        followLink(link, target);
                return target;
            }

			return link;
		}

		short nodeType = link.getNodeType();

        // A node not yet known as a link becomes one only in an unresolved child tree that has
        // links. If resolution fails, the node is registered as a free radical.
        if (childHasLinks && !isChildVTreeResolved
            && document.isNodePotentialLink(link, nodeType))
        {
			final VDocumentLinkResolver newResolver = document.makeLinkResolver(link);
			final Node target = newResolver.resolve();

			if (target != null) {
				vtree.addLink(newResolver);
                followLink(link, target);
                return target;
			}

            vtree.addFreeRadical(newResolver);

            if (newChildRadicals == null) {
                newChildRadicals = new HashSet();
            }

            // Remembered so that the retry in the branch above skips this link for the rest of
            // this parse.
            newChildRadicals.add(link);
        }

		return link;
	}

	Node notifyBeginInternal(final Node node) {
		// With link checking on, node may be replaced by its target, and the caller descends into
		// that target.
		final Node target = checkLinks ? checkLink(node) : node;

		// Nodes inside a preserved inserted child are walked but not reported, and they do not
		// become the current node.
		if (insertedChildState == INSIDE_INSERTED_CHILD) {
			VDom.assertThat(preserveInsertedChild);
			return target;
        }

		this.node = target;
        notifyBegin(target);
		return target;
	}

	void notifyEndInternal(final Node node) {
		this.node = node;
        notifyEnd(node);
	}
	
	/**
	 * Called when <code>node</code> becomes available for inspection.
     * This method does nothing by default.
	 * 
	 * @param node
	 *            The node to be inspected.
	 */

	protected void notifyBegin(final Node node) {
    	}
	
	/**
	 * Called after <code>node</code> was inspected. This method does nothing by
     * default.
	 * 
	 * @param node
	 *            The node that was inspected.
	 */

	protected void notifyEnd(final Node node) {
    	}
	
	/**
	 * Returns current virtual node. Only meaningful after <code>notifyBegin</code>.
	 * 
	 * @return The node.
	 */

	protected VObject getCurrentVirtualNode() {
		// Uses the node last set by prepareToParseInternal or a notify call, looked up in the
		// domain that is current now.
		return domain.getOrMakeVirtual(node);
	}

	/**
	 * Save stack frame.
	 * 
	 * @param frame
	 *            The frame.
	 */

	protected void saveFrame(final ParserFrame frame) {
		// These three fields are what followLink and subclasses change within a subtree; node is
		// not saved because every notify call sets it again.
		frame.domain = domain;
		frame.checkLinks = checkLinks;
		frame.insertedChildState = insertedChildState;
	}

	/**
	 * Restore stack frame.
	 * 
	 * @param frame
	 *            The frame.
	 */

	protected void restoreFrame(final ParserFrame frame) {
		domain = frame.domain;
		checkLinks = frame.checkLinks;
		insertedChildState = frame.insertedChildState;
	}
	
	/**
	 * Saves a frame before a node is parsed.
	 */

	protected abstract void save();

	/**
	 * Restores a frame after a node was parsed.
	 */

	protected abstract void restore();
}
