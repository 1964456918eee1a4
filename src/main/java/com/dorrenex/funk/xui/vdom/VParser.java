/*
 * Walks a DOM subtree on behalf of a VTree, carrying an int of bit flags that records whether
 * parsing is before or at a chosen target node and whether links should be checked. A call to
 * initializeInsertion or initializeResolution must come first; parse, insert or remove then record
 * the target, test the start node, and recurse through attributes and children. At each node
 * checkLink looks up or builds a link resolver, and when a link leads somewhere, followLink
 * creates or reuses a VDomain so the walk continues from the target node. checkLink hands its
 * results back through the domain, node and parserFlags fields.
 */
package com.dorrenex.funk.xui.vdom;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class VParser
{
	/**
	 * Each flag is a distinct power of two, so any mix of them fits in one int.
	 */
	protected static final int PARSER_FLAG_AT_TARGET = 1;
	protected static final int PARSER_FLAG_CHECK_LINKS = 2;
	protected static final int PARSER_FLAG_BEFORE_TARGET = 4;
	protected static final int PARSER_FLAG_ALREADY_RESOLVED = 8;
	/**
	 * Highest bit used by this class (8).
	 */
	protected static final int PARSER_FLAG_VPARSER_LAST = PARSER_FLAG_ALREADY_RESOLVED;

	/**
	 * All four bits (value 15), so a flags value triggers checkLink unless it is zero.
	 */
	protected static final int PARSER_FLAGS_CALL_CHECK_LINKS = 
		PARSER_FLAG_AT_TARGET |
		PARSER_FLAG_CHECK_LINKS |
		PARSER_FLAG_BEFORE_TARGET |
		PARSER_FLAG_ALREADY_RESOLVED;

	/**
	 * Only recorded as targetAction by setTarget and read back through getTargetAction.
	 */
	protected static final int PARSER_ACTION_INSERT = 1;
	protected static final int PARSER_ACTION_REMOVE = 2;


	protected Node root;			// top of the node tree we're working on

	private VDocument document;
	private VTree vtree;
	private int treeFlags;
	private boolean findLinks;				// doing treewide link scan - not just down links to precomputed resolved links
	private boolean preserveInsertedChild;	// don't modify the inserted child
	private boolean checkLinks;
	private boolean isInsertion;			// inserting or removing a subtree
	private Map inboundCrossLinkMap;
	private Map outboundCrossLinkMap;
	/**
	 * Link nodes that failed to resolve during this pass; created on first use and reset to null
	 * by initialize.
	 */
	private Set newChildRadicals;
	private boolean resolveParentLinks;
	private int childVTreeFlags;
	/**
	 * Set by setTarget and compared by reference in checkAtTarget.
	 */
	private VDomain targetDomain;
	private Node targetNode;
	private int targetAction;


	/**
	 * These three fields are written only when checkLink returns true; after a false return they
	 * still hold values from an earlier call.
	 */
	protected VDomain domain;		// link result
	protected Node node;			// link result
	protected int parserFlags;


	/**
	 * Returns 8 when vtree is non-null and resolved, otherwise 0.
	 */
	protected int getVTreeFlags( VTree vtree )
	{
		return vtree != null  &&  vtree.isResolved() ? PARSER_FLAG_ALREADY_RESOLVED : 0;
	}

	protected int getChildVTreeFlags()
	{
		return childVTreeFlags;
	}


	// inserting subtree into vdom
	void initializeInsertion( 
		Node root,
		VTree vtree,
		int childVTreeFlags,
		int treeFlags,
		boolean checkLinks,
		boolean resolveParentLinks,		// inserted child resolves to parent
		boolean preserveInsertedChild,
		boolean isInsideInsertedChild,
		Map inboundCrossLinkMap,
		Map outboundCrossLinkMap )
	{
		initialize( 
			root,
			vtree,
			childVTreeFlags,
			treeFlags,
			true,		// insertion
			checkLinks,
			resolveParentLinks,
			preserveInsertedChild,
			isInsideInsertedChild,
			inboundCrossLinkMap,
			outboundCrossLinkMap );
	}

	// resolving existing vdom & possibly another vtree
	void initializeResolution( 
		Node root,
		VTree vtree,
		int treeFlags )
	{
		// links are checked only when starting before the target
		boolean checkLinks = (treeFlags & PARSER_FLAG_BEFORE_TARGET) != 0;

		// Zero child flags and null maps mean isChildVTreeResolved is false and checkOutbound
		// never changes the flags during a resolution pass.
		initialize( 
			root,
			vtree,
			0,
			treeFlags,
			false,					// not insertion; resolving
			checkLinks,
			false,
			false,
			false,
			null,
			null );		
	}

	protected void initialize( 
		Node root,
		VTree vtree,
		int childVTreeFlags,
		int treeFlags,
		boolean insertion,
		boolean checkLinks,
		boolean resolveParentLinks,
		boolean preserveInsertedChild,
		boolean insideInsertedSubtree,
		Map inboundCrossLinkMap,
		Map outboundCrossLinkMap )
	{
		this.root = root;
		// Stored before the checks below because isChildVTreeResolved reads this field.
		this.childVTreeFlags = childVTreeFlags;

		if ( insertion )
		{
			// if !preserveInsertedChild, we will resolve inserted elements as new
			if ( !isChildVTreeResolved() )
				VDom.assertThat( preserveInsertedChild == false );

			// Outside the inserted subtree an insertion must always check links.
			if ( !insideInsertedSubtree )
				VDom.assertThat( checkLinks );
		}

		// Insertion looks at the AT_TARGET bit, resolution at BEFORE_TARGET; for example
		// resolution with treeFlags 4 gives true, and so does insertion with treeFlags 1.
		boolean atTarget = insertion ? (treeFlags & PARSER_FLAG_AT_TARGET) != 0 : (treeFlags & PARSER_FLAG_BEFORE_TARGET) != 0;

		// if we resolved all children, we have to parse again to find referers & targets
		if ( isChildVTreeResolved() || atTarget )
			VDom.assertThat( checkLinks );

		// inserting a previously resolved vtree -- we can't modify it because it might be referenced elsewhere 
		if ( preserveInsertedChild )
			VDom.assertThat( insertion && isChildVTreeResolved() );

		this.vtree = vtree;
		this.treeFlags = treeFlags;
		// vtree must be non-null here, or this dereference throws NullPointerException.
		this.document = vtree.getVirtualDocument();
		// Enables the scan in checkLink that builds new resolvers for nodes without one.
		this.findLinks = atTarget;
		this.resolveParentLinks = resolveParentLinks;
		this.preserveInsertedChild = preserveInsertedChild;
		this.checkLinks = checkLinks;
		this.isInsertion = insertion;
		this.inboundCrossLinkMap = inboundCrossLinkMap;
		this.outboundCrossLinkMap = outboundCrossLinkMap;
		this.newChildRadicals = null;
	}

	boolean isChildVTreeResolved()
	{
		return (childVTreeFlags & PARSER_FLAG_ALREADY_RESOLVED) != 0;
	}

	/**
	 * Sets or clears only bit 8 and leaves the other child flags as they were.
	 */
	void setChildVTreeResolved( boolean resolved )
	{
		if ( resolved )
			childVTreeFlags |=  PARSER_FLAG_ALREADY_RESOLVED;
		else
			childVTreeFlags &= ~PARSER_FLAG_ALREADY_RESOLVED;
	}



	//-------------------------------------------------------------------------
	// support functions
	//-------------------------------------------------------------------------

	protected VTree getVTree()
	{
		return vtree;
	}

	protected boolean isInsertion()
	{
		return isInsertion;
	}

	/**
	 * The int is passed by value, so callers must keep the returned flags.
	 */
	protected int addAlreadyResolved( int parserFlags )
	{
		parserFlags |= PARSER_FLAG_ALREADY_RESOLVED;
		return parserFlags;
	}

	protected int removeAlreadyResolved( int parserFlags )
	{
		parserFlags &= ~PARSER_FLAG_ALREADY_RESOLVED;
		return parserFlags;
	}

	protected final int setAtTarget( VDomain domain, Node node, int parserAction )
	{
		int parserFlags = setTarget( domain, node, parserAction );

		// are we already there
		return checkAtTarget( domain, node, parserFlags );
	}

	/**
	 * Moves from BEFORE to AT only when BEFORE is set and both domain and node are the same
	 * references as the target; any other node clears AT, so AT holds only on the target itself.
	 * Example: flags 6 on the target become 3, or 11 with preserveInsertedChild; flags 6 elsewhere
	 * stay 6.
	 */
	protected int checkAtTarget( VDomain domain, Node node, int parserFlags )	// no link followed
	{
		if ( (parserFlags & PARSER_FLAG_BEFORE_TARGET) != 0  &&  domain == targetDomain  &&  node == targetNode )
		{
			parserFlags &= ~PARSER_FLAG_BEFORE_TARGET;
			parserFlags |= PARSER_FLAG_AT_TARGET;

			if ( preserveInsertedChild )
			{
				// flag will be used by checkLink()
				parserFlags = addAlreadyResolved( parserFlags );
			}
		}
		else	// !targetReached
		{
			parserFlags &= ~PARSER_FLAG_AT_TARGET;
		}

		return parserFlags;
	}

	/**
	 * Applies only when ALREADY_RESOLVED is set and an outbound map exists; a link that is a key
	 * in that map swaps ALREADY_RESOLVED for AT_TARGET, so followLink builds new structure for it,
	 * e.g. 11 becomes 3.
	 */
	private int checkOutbound( Node link, int parserFlags )
	{
		// already found target, only finding outbound xlations in preserved subtree
		if ( (parserFlags & PARSER_FLAG_ALREADY_RESOLVED) != 0  &&  outboundCrossLinkMap != null )
		{
			if ( outboundCrossLinkMap.containsKey( link ) )
			{
				parserFlags = removeAlreadyResolved( parserFlags );
				parserFlags |= PARSER_FLAG_AT_TARGET;
			}
		}

		return parserFlags;
	}

	/**
	 * Discards earlier flags: returns 4, or 6 when checkLinks is set.
	 */
	protected int setTarget( VDomain domain, Node node, int parserAction )
	{
		targetNode = node;
		targetDomain = domain;
		targetAction = parserAction;

		int parserFlags = PARSER_FLAG_BEFORE_TARGET;
		if ( checkLinks )
			parserFlags |= PARSER_FLAG_CHECK_LINKS;

		return parserFlags;
	}

	/**
	 * Called for each attribute in parseUninteresting; does nothing in this class.
	 */
	protected void checkId( Node node )
	{
	}

	protected boolean putIdElement( String id, Element owner )
	{
		return vtree.putIdElement( id, owner );
	}

	// returns true if a link was followed or the target was reached;
	// the results are stored in this.domain, this.node and this.parserFlags
	protected boolean checkLink( VDomain lVDomain, Node link, int parserFlags )
	{
		VTree lVTree = lVDomain.getVTree();
		VDocumentLinkResolver resolver = vtree.getLinkResolver( link );
		boolean followed;				// True if followed link or at target node

		VDomain targetVDomain;
		Node targetLVNode;
		// Any change made by checkAtTarget, either reaching the target or clearing AT on leaving
		// it, counts as followed, with the link itself as the result.
		int newParserFlags = checkAtTarget( lVDomain, link, parserFlags );
		if ( newParserFlags != parserFlags )
		{
			followed = true;
			targetVDomain = lVDomain;
			targetLVNode = link;
		}
		else
		{
			followed = false;
			targetVDomain = null;
			targetLVNode = null;
		}

		if ( resolver != null )
		{
			Node target = resolver.getTarget();
			if ( target == null  &&  resolveParentLinks  &&  !isChildVTreeResolved() )
			{
				// skip links already recorded as free radicals in this pass
				if ( newChildRadicals == null  ||  !newChildRadicals.contains( link ) )
				{
					// Resolved against the link's own vtree and registered as a target only when a
					// node is found.
					target = resolver.resolve( lVTree );
					if ( target != null )
						vtree.addTarget( resolver );
				}
			}

			if ( target != null )
			{
				followed = true;
				// When a link is followed, checkOutbound starts from the flags returned by
				// checkAtTarget.
				newParserFlags = checkOutbound( link, newParserFlags );
				targetVDomain = followLink( lVDomain, link, target, newParserFlags );
				targetLVNode = target;
			}
		}
		else
        {
			short linkType = link.getNodeType();
			// Only during a target scan, with an unresolved child vtree, and for nodes the
			// document accepts as possible links.
			if ( findLinks  &&  !isChildVTreeResolved()  &&  document.isNodePotentialLink( link, linkType ) )
			{
				VDocumentLinkResolver newResolver = document.makeLinkResolver( link );
				Node rLVNode = newResolver.resolve( lVTree );
				if ( rLVNode != null )
				{
					vtree.addLink( newResolver );
					followed = true;
					newParserFlags = checkOutbound( link, newParserFlags );
					targetVDomain = followLink( lVDomain, link, rLVNode, newParserFlags );
					targetLVNode = rLVNode;
				}
				else	// not found -- freeRadical.  
				{
					// Remembering the link lets a later resolveParentLinks check in this pass skip
					// resolving it again.
					vtree.addFreeRadical( newResolver );

					if ( newChildRadicals == null )
						newChildRadicals = new HashSet();
					newChildRadicals.add( link );
				}
            }
        }

		if ( followed )
		{
			this.domain = targetVDomain;
			this.node = targetLVNode; 
			this.parserFlags = newParserFlags;
		}

		return followed;
	}


	/**
	 * With ALREADY_RESOLVED clear, asks the link's vtree for a new domain, roots it at an object
	 * for the target plus an object for the link, and maps both literal nodes to the target
	 * object; otherwise it reuses the domain already mapped for the link.
	 */
	private VDomain followLink( VDomain lVDomain, Node link, Node targetLVNode, int parserFlags )
	{
		VDomain rVDomain;						// target domain

		VDocument lVDocument = document;		// for attribute link accessors

		if ( (parserFlags & PARSER_FLAG_ALREADY_RESOLVED) == 0 )
		{
			VTree rVTree = lVDomain.getVTree();
			rVDomain = rVTree.makeDomain( lVDomain );

			VObject rVObject;
			// An attribute target requires the link to be an Attr too, because of the cast below;
			// the link name and optional namespace go into a VLinkObject.
			if ( targetLVNode.getNodeType() == Node.ATTRIBUTE_NODE )
			{
				Attr lAttr = (Attr) link;
				String lLinkName = lVDocument.getAttributeLinkName( lAttr );
				if ( lVDocument.hasAttributeLinkNamespaceURI( lAttr ) )
				{
					String lUri = lVDocument.getAttributeLinkNamespaceURI( lAttr );
					rVObject = new VLinkObject( targetLVNode, rVDomain, lLinkName, lUri );
				}
				else
					rVObject = new VLinkObject( targetLVNode, rVDomain, lLinkName );
			}
			else
				rVObject = new VObject( targetLVNode, rVDomain );

			// make a linkObject
			VObject lVLinkObject = new VObject( link, lVDomain );

			rVDomain.setRootNode( rVObject );
			rVDomain.setRootLinkNode( lVLinkObject );

			rVDomain.putStrongLiteralToVirtual( targetLVNode, rVObject );
			lVDomain.putStrongLiteralToVirtual( link, rVObject );
		}
		else
		{
			// virtual structure was already set up for this link
			rVDomain = lVDomain.getLiteralToVirtual( link ).getDomain();
		}

		return rVDomain;
	}


	/**
	 * When checkLink follows, the child's subtree is parsed in the target's domain with the
	 * updated flags.
	 */
	protected void parseUninterestingChild( VDomain domain, Node node, int parserFlags )
	{
		if ( (parserFlags & PARSER_FLAGS_CALL_CHECK_LINKS) != 0 )
		{
			if ( checkLink( domain, node, parserFlags ) )
			{
				node = this.node;
				domain = this.domain;
				parserFlags = this.parserFlags;
			}
		}

		parseUninteresting( domain, node, parserFlags );
	}

	/**
	 * For each attribute, only the node returned by checkLink reaches checkId; the domain and
	 * flags passed to the children stay as given. Recursion depth follows tree depth.
	 */
	protected void parseUninteresting( VDomain domain, Node node, int parserFlags )
	{
		// check attribute links of uninteresting subtree root
		NamedNodeMap map = node.getAttributes();
		if ( map != null )
		{
			int length = map.getLength();
			for ( int i = 0;  i < length;  ++i )
			{
				Node attr = map.item( i );
				if ( (parserFlags & PARSER_FLAGS_CALL_CHECK_LINKS) != 0 )
				{
					if ( checkLink( domain, attr, parserFlags ) )
						attr = this.node;
				}

				checkId( attr );
			}
		}

		for ( Node child = node.getFirstChild();  child != null;  child = child.getNextSibling() )
		{
			parseUninterestingChild( domain, child, parserFlags );
		}
	}

	protected int getTargetAction()
	{
		return targetAction;
	}

	/**
	 * Entry point: resets the target to this node, so the start node is at target from the first
	 * check.
	 */
	protected void parse( VDomain domain, Node node, int parserAction )
	{
		int parserFlags = setAtTarget( domain, node, parserAction );

		if ( (PARSER_FLAGS_CALL_CHECK_LINKS & parserFlags) != 0 )
		{
			if ( checkLink( domain, node, parserFlags ) )
			{
				node = this.node;
				domain = this.domain;
				parserFlags = this.parserFlags;
			}
		}

		parseUninteresting( domain, node, parserFlags );
	}

	/**
	 * insert and remove differ only in the action recorded for getTargetAction.
	 */
	protected final void insert( VDomain domain, Node node )
	{
		parse( domain, node, PARSER_ACTION_INSERT );
	}

	protected final void remove( VDomain domain, Node node )
	{
		parse( domain, node, PARSER_ACTION_REMOVE );
	}
}
