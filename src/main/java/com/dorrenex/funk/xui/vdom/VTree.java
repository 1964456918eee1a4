/*
 * Keeps, for one literal DOM subtree, the bookkeeping that maps it onto virtual domains. That
 * bookkeeping is a weak global registry from root node to tree, sparse sets of links, free
 * radicals, targets and id elements, and maps from link nodes to their resolvers. When the root is
 * an event target, a weakly held listener feeds each literal event of the document's virtual event
 * types into virtualizeEvent. virtualizeEvent finds the target's copy in every containing domain
 * and redispatches synthetic events there. Insertions take pending InsertionInformation, merge the
 * child tree's state in and parse new virtual nodes. Removals split cross links, move the
 * subtree's state into a fresh tree and turn links that lose their targets into free radicals.
 */
package com.dorrenex.funk.xui.vdom;

import com.dorroto.logging.Level;
import com.dorrenex.funk.xui.XUI;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.WeakHashMap;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;
import org.w3c.dom.UserDataHandler;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MutationEvent;

/**
 * Virtual Tree object.
 * This maps a literal tree onto its virtual domains and keeps track of
 * the links, targets, free radicals and id elements inside it.  It also
 * turns the literal mutation events of its root into virtual events.
 **/
public class VTree implements EventListener
{

/**
 * Indicates that the inserted child should be searched for links.
 **/
    public static final int INSERTION_FLAG_CHILD_HAS_LINKS = 0x1;

/**
 * Indicates that links from the parent tree into the inserted
 * (sub-)tree should be resolved.
 **/
    public static final int INSERTION_FLAG_RESOLVE_PARENT_LINKS = 0x2;

/**
 * Resolution flag to find links.
 **/
    public static final int RESOLUTION_FLAG_FIND_LINKS = 0x4;

/**
 * Resolution flag to resolve the virtual (sub-)tree.
 **/
    public static final int RESOLUTION_FLAG_RESOLVE = 0x8;

/**
 * The last bit reserved for use by the VTree class
 **/
    public static final int INSERTION_FLAG_VTREE_LAST = 0x8;


    /**
     * Records a pending insertion: the virtual child and parent, both null for an attribute
     * insertion, and the INSERTION_FLAG bits. It is stored with setInsertionInformation and
     * consumed once, by the next insert event.
     */
    public static class InsertionInformation
    {

        VObject child;
        VObject parent;

        int flags;

        InsertionInformation(VObject child, VObject parent, int flags)
        {
            this.child = child;
            this.parent = parent;
            this.flags = flags;
        }

        /**
         * Two records are equal only when they hold the very same child and parent objects and
         * identical flag bits.
         */
        public boolean equals(Object object)
        {
            if (!(object instanceof InsertionInformation))
            {
                return false;
            }
            InsertionInformation ii = (InsertionInformation) object;
            return child == ii.child && parent == ii.parent &&
                flags == ii.flags;
        }

        /**
         * True only for records built by makeNodeInsertion. makeAttributeInsertion passes nulls,
         * so this is false there, and dispatchVirtualInsertEvents falls back to the vtree
         * registered for the inserted literal root.
         */
        boolean isNodeInsertion()
        {
            return child != null && parent != null;
        }

        /**
         * Tests bit 0x1. For example, flags 0x3 give true here and in isResolveParentLinks, while
         * flags 0x2 give false here.
         */
        boolean isChildHasLinks()
        {
            return (flags & INSERTION_FLAG_CHILD_HAS_LINKS) != 0;
        }

        /**
         * Tests bit 0x2; flags 0x1 give false.
         */
        boolean isResolveParentLinks()
        {
            return (flags & INSERTION_FLAG_RESOLVE_PARENT_LINKS) != 0;
        }

    }



/*******************************************************************/

    /**
     * Associates a Node that is the root of a virtual tree with
     * the virtual tree itself.  Used by the <code>getVTree(Node)</code>
     * method.
     **/
    private static Map vtreeMap = new WeakHashMap();

    /**
     * Stores only a weak reference as the value, so the registry does not keep the vtree alive.
     * The map's weak keys also let the root node be collected. Registering a second vtree for a
     * root that already has one fails the assertion.
     */
    static synchronized void putVTree(Node root, VTree vtree)
    {
        VDom.assertThat(getVTree(root) == null);
        vtreeMap.put(root, new WeakReference(vtree));
    }

    /**
     * Return the vtree from the specified root node or the next node
     * up the parental chain that has one, or null if none of them
     * have one.
     **/
    public static VTree findVTree(Node node)
    {
        // Walks upward one step at a time through VDom.getNodeParentOrOwner and returns the first
        // registered vtree. Returns null once the chain runs out without finding one.
        for (;;)
        {
            VTree vtree = getVTree(node);
            if (vtree != null)
            {
                return vtree;
            }
            node = VDom.getNodeParentOrOwner(node);
            if (node == null)
            {
                return null;
            }
        }
    }

    /**
     * Returns the VTree with the specifed root or null if none exists.
     **/
    public static synchronized VTree getVTree(Node root)
    {
        // A present entry whose referent has already been cleared is treated as an error by the
        // assertion rather than as absence. Such entries are expected to be gone through
        // uninitialize or cleanDomains before anyone asks.
        WeakReference ref = (WeakReference) vtreeMap.get(root);
        if (ref != null)
        {
            VTree vtree = (VTree) ref.get();
            VDom.assertThat(vtree != null);
            return vtree;
        }
        else
        {
            return null;
        }
    }

    /**
     * Removes the specified root and its vtree if it has one from the global
     * map of root nodes and vtrees.
     **/
    static synchronized void removeVTree(Node root)
    {
        // Called from uninitialize, so a vtree that is uninitialized, or collected and finalized,
        // stops being found by getVTree and findVTree.
        vtreeMap.remove(root);
    }


/*******************************************************************/

    /**
     * Used with the <code>sparseTargetSet</code> collection.  Counts the
     * links to each target, since several links can point to the same
     * target node.  A target is only removed from the target set when
     * there aren't any more links to it.
     **/
    private Collection sparseTargetCountCollection = new HashCountCollection();
    /**
     * Link nodes that have a resolver but no target, indexed by position under root so that a
     * subtree can be tested or enumerated. Like the other sparse sets, it is created on first add
     * by addSparse and set back to null when removeSparse empties it.
     */
    private SparseSet sparseFreeRadicalSet;
    /**
     * Target nodes of resolved links. A node stays here while sparseTargetCountCollection still
     * counts at least one link to it.
     */
    private SparseSet sparseTargetSet;
    /**
     * Link nodes whose resolvers currently have a target.
     */
    private SparseSet sparseLinkSet;
    /**
     * Elements registered through putIdElement. This set is created and discarded together with
     * the two id maps.
     */
    private SparseSet sparseIdElementSet;
    /**
     * Id string to element. A given id maps to at most one element, because putIdElement refuses
     * duplicates.
     */
    private Map idToElementMap;
    /**
     * Element to id string, the inverse of idToElementMap. getElementId reads it while moving id
     * elements to another vtree.
     */
    private Map elementToIdMap;

    /**
     * Returned by getID and shown by toString and toShortString.
     */
    private int id;

    /**
     * The document to which this vtree is attached, or null.
     **/
    private VDocument virtualDocument;

    /**
     * The "root" node of this vtree.
     **/
    private Node root;
    /**
     * Maps the literal root nodes of domains to weak sets of those domains.
     **/
    private Map targetToDomainSetMap;
    /**
     * Maps link and free radical nodes to their resolvers.
     **/
    private Map linkToLinkResolverMap;
    // Maps "xid(" xpath strings to their resolvers
    private Map resolverMap;
    /**
     * Maps an owner element to the AttributeLinkOwnerElementInformation that lists its attribute
     * links. It is created on the first attribute link and set back to null when its last entry is
     * removed.
     */
    private Map ownerElementInformationMap;
    /**
     * Whether this vtree has been resolved.
     **/
    private boolean isResolved;
    /**
     * Set to true while the vtree is resolving or reacting to an
     * insertion of a sub-tree.  This prevents the vtree from virtualizing
     * events that happen while its other fields are in an inconsistent
     * state.
     **/
    private boolean isResolving;
    /**
     * The primary domain of this vtree.
     **/
    private VDomain primaryDomain;
    /**
     * Pending record set by setInsertionInformation and taken, and cleared, by the next insert
     * event through getAndClearInsertionInformation.
     */
    private InsertionInformation insertionInformation;
    /**
     * Created lazily by getOrMakeReferenceQueue and drained by pollReferenceQueue.
     */
    private ReferenceQueue refQueue;
    /**
     * Weak handle to the Listener registered on root. It is kept so that unsetVirtualDocument can
     * unregister the same object. It stays null when root was not an EventTarget.
     */
    private WeakReference listenerRef;
    /**
     * Guard that makes uninitialize do its work only once, whether it is called explicitly or from
     * finalize.
     */
    private boolean uninitialized;

    /**
     * Constructs a new VTree object for the specified root literal node
     * and registers it as that node's vtree.
     **/
    public VTree(Node root, VDocument virtualDocument)
    {
        // Logging only happens when a document is given, and the same null test guards attachment
        // below.
        if (virtualDocument != null)
        {
            virtualDocument.logTime("Creating virtual tree");
        }
        if (virtualDocument != null)
        {
            virtualDocument.logTime("Got virtual tree id");
        }
        // Set this vtree's root
        this.root = root;
        // Register a weak reference to this VTree
        putVTree(root, this);
        if (virtualDocument != null)
        {
            virtualDocument.logTime("Put static virtual tree");
        }
        // With a null document the vtree stays detached: no listener is added to root, and
        // virtualDocument remains null until later code sets it.
        if (virtualDocument != null)
        {
            setVirtualDocument(virtualDocument);
            virtualDocument.logTime("Set virtual tree document");
        }
    }

    /**
     * Overides the default finalize method so that the vtree is
     * uninitialized when it is garbage collected.
     *
     * @see uninitialize
     **/
    protected void finalize()
    {
        // Delegates to uninitialize. Its flag makes this a no-op when uninitialize already ran,
        // for example after insertVirtualSubTree tore down a merged child vtree.
        uninitialize();
    }

    /**
     * Removes the root to vtree mapping for this vtree and detaches it
     * from its virtual document.
     *
     * It only does this once, after which the tree is marked as
     * uninitialized.
     **/
    private synchronized void uninitialize()
    {
        if (uninitialized)
        {
            return;
        }
        // The flag is set before any work, so a second call, even one made while this call is
        // still running, returns at once.
        uninitialized = true;
        // Removes the registry entry before detaching, so getVTree(root) already returns null
        // while listeners are being removed.
        removeVTree(root);
        if (virtualDocument != null)
        {
            unsetVirtualDocument();
        }
    }

    int getID()
    {
        return id;
    }

    /**
     * For a vtree with id 7 this returns "vtree id=7".
     */
    public String toString()
    {
        StringBuffer strBuf = new StringBuffer();
        strBuf.append("vtree id=").append(getID());
        return strBuf.toString();
    }

    /**
     * Returns only the number, for example "7".
     */
    String toShortString()
    {
        return Integer.toString(getID());
    }

    /**
     * Returns the vtree's root literal node.
     **/
    protected Node getRoot()
    {
        return root;
    }

    /**
     * Used by transferSubTreesToNewDomains to tell whether a domain being split was this vtree's
     * primary one.
     */
    private VDomain getPrimaryDomain()
    {
        return primaryDomain;
    }

    /**
     * Sets the specified domain as the primary domain of this vtree.
     **/
    void setPrimaryDomain(VDomain primaryDomain)
    {
        this.primaryDomain = primaryDomain;
    }

    /**
     * Returns the document this vtree is attached to, or null if it's not
     * attached to a virtual document.
     **/
    VDocument getVirtualDocument()
    {
        return virtualDocument;
    }

    /**
     * EventListener method implemented to virtualize the events of the
     * vtree's literal root node.
     *
     * Unexpected exceptions are logged.
     **/
    public void handleEvent(Event event)
    {
        // Reads virtualDocument.handleEvents directly, so the vtree must be attached when events
        // arrive. findLinks is true here, unlike the synthetic events built by
        // virtualizeLinkChangeEvent.
        if (virtualDocument.handleEvents)
        {
            try
            {
                virtualizeEvent(event, true);
            }
            catch (Exception ex)
            {
                // Exceptions are logged and not rethrown, so a failure during virtualization does
                // not propagate into the literal DOM's event dispatch.
                virtualDocument.logn(Level.SEVERE, "Unexpected exception", ex,
                    root, "UNEXPECTED_EXCEPTION_LOG_INFO");
            }
        }
    }

    /**
     * Registered on the literal root in place of the vtree and holding it only weakly, so the
     * DOM's listener list does not keep the vtree reachable. Once the vtree is collected, events
     * reaching this listener are ignored.
     */
    private static class Listener implements EventListener
    {
        WeakReference ref;

        /**
         * The weak reference is made once, at construction; no later call can re-point it at
         * another vtree.
         */
        Listener(VTree vtree)
        {
            ref = new WeakReference(vtree);
        }

        public void handleEvent(Event event)
        {
            VTree vtree = (VTree) ref.get();
            if (vtree != null)
            {
                vtree.handleEvent(event);
            }
        }
    }

    /**
     * The assertions allow attaching only once, and only to a non-null document.
     */
    private void setVirtualDocument(VDocument virtualDocument)
    {
        VDom.assertThat(virtualDocument != null);
        VDom.assertThat(this.virtualDocument == null);
        this.virtualDocument = virtualDocument;
        // Registers one shared Listener for every type in getVirtualEventTypes. With useCapture
        // false it hears events at root and those bubbling up from descendants, but not during
        // capture.
        if (root instanceof EventTarget)
        {
            EventTarget target = (EventTarget) root;
            EventListener listener = new Listener(this);
            listenerRef = new WeakReference(listener);
            ArrayList eventTypes = virtualDocument.getVirtualEventTypes();
            int nEventTypes = eventTypes.size();
            for (int i = 0; i < nEventTypes; i++)
            {
                String eventType = (String) eventTypes.get(i);
                target.addEventListener(eventType, listener, false);
            }
        }
    }

    private void unsetVirtualDocument()
    {
        VDom.assertThat(virtualDocument != null);
        // The old document is kept in a local because the field is cleared first, yet its event
        // type list is still needed for removal.
        VDocument virtualDocument = this.virtualDocument;
        this.virtualDocument = null;
        // Nothing was registered when root was not an EventTarget, so there is nothing to remove.
        if (listenerRef == null)
        {
            return;
        }
        EventTarget target = (EventTarget) root;
        EventListener listener = (EventListener) listenerRef.get();
        if (listener == null)
        {
            return;
        }
        // Removes each type with the same listener object and useCapture flag used when adding,
        // which is what DOM requires for a removal to match a registration.
        ArrayList eventTypes = virtualDocument.getVirtualEventTypes();
        int nEventTypes = eventTypes.size();
        for (int i = 0; i < nEventTypes; i++)
        {
            String eventType = (String) eventTypes.get(i);
            target.removeEventListener(eventType, listener, false);
        }
    }

    /**
     * Creates and returns a new VDomain object with this vtree and the
     * specified parent domain.
     **/
    protected VDomain makeDomain(VDomain parentDomain)
    {
        // Overridable factory. Every domain made here is bound to this vtree, and the no-argument
        // form makes a domain without a parent.
        return new VDomain(parentDomain, this);
    }

    protected VDomain makeDomain()
    {
        return makeDomain(null);
    }

    /**
     * Iterates over the domains rooted at the given node, then at each ancestor in turn up to and
     * including root, reading targetToDomainSetMap. Nodes with no set or an empty set are skipped.
     * hasNext finds the next non-empty set lazily and parks its iterator in currentIterator. For
     * target T under element E under root R, with sets for E and R, it yields E's domains, then
     * R's, then stops.
     */
    private class AllContainingDomainsIterator implements Iterator
    {

        private Node nextNode;
        private Iterator currentIterator;
        private boolean hasNext;

        AllContainingDomainsIterator(Node target)
        {
            nextNode = target;
        }

        public boolean hasNext()
        {
            // A cached non-exhausted set answers at once, without walking further up.
            if (hasNext)
            {
                return true;
            }
            // A null map means this vtree has no domains at all, so no node has a containing
            // domain.
            Map map = targetToDomainSetMap;
            if (map == null)
            {
                return false;
            }
            Node node = nextNode;
            while (node != null)
            {
                Set set = (Set) map.get(node);
                // The parent is computed before the set is checked so that, after a hit, the walk
                // can resume from the parent on the next call.
                Node next = VDom.getNodeParentOrOwner(node);
                if (set != null)
                {
                    Iterator iter = set.iterator();
                    if (iter.hasNext())
                    {
                        hasNext = true;
                        currentIterator = iter;
                        nextNode = next;
                        return true;
                    }
                }
                // Stops at root so that ancestors outside this vtree are never searched. Setting
                // nextNode to null makes every later call return false at once.
                if (node == root)
                {
                    nextNode = null;
                    break;
                }
                node = next;
            }
            return false;
        }

        /**
         * Takes one domain from the current set. When that set is exhausted, hasNext is cleared so
         * the next hasNext call resumes the upward walk.
         */
        public Object next()
        {
            if (hasNext())
            {
                Object next = currentIterator.next();
                hasNext = currentIterator.hasNext();
                return next;
            }
            else
            {
                throw new NoSuchElementException();
            }
        }

        /**
         * The iterator is read-only, since its domains come from sets owned by
         * targetToDomainSetMap.
         */
        public void remove()
        {
            throw new UnsupportedOperationException();
        }

    }

    private Iterator getAllContainingDomainsIterator(Node target)
    {
        return new AllContainingDomainsIterator(target);
    }

    /**
     * Over every target enumerated in a subtree, collects the union of the domains rooted at those
     * targets. getDomains returns null when none were found, and the set is created only on the
     * first domain.
     */
    private class FindDomainsClosure extends SparseSet.EnumerationClosure
    {
        private Set domainSet;
        public void perform(Node node)
        {
            // Expects each enumerated target to have a set in targetToDomainSetMap.
            Set set = (Set) targetToDomainSetMap.get(node);
            if (set.size() > 0)
            {
                Iterator iter = set.iterator();
                while (iter.hasNext())
                {
                    if (domainSet == null)
                    {
                        domainSet = new HashSet();
                    }
                    domainSet.add(iter.next());
                }
            }
        }
        Set getDomains()
        {
            return domainSet;
        }

    }

    /**
     * Moves this vtree's state for the subtree into destVTree, which must already be resolved. The
     * map lists this vtree's free radicals that resolveNewLinks just resolved, so they arrive
     * there as links.
     */
    protected void insertSubTree(VTree destVTree, final Node root,
        final Map outboundCrossLinkMap)
    {
        VDom.assertThat(destVTree.isResolved);
        transferSubTreeTo(destVTree, root, true, outboundCrossLinkMap);
    }

    /**
     * The destination must be an unresolved vtree. After the move it takes this vtree's resolved
     * state, so a subtree cut from a resolved tree stays resolved.
     */
    protected void removeSubTree(VTree destVTree, final Node root,
        final Map outboundCrossLinkMap)
    {
        VDom.assertThat(!destVTree.isResolved);
        transferSubTreeTo(destVTree, root, false, outboundCrossLinkMap);
        destVTree.isResolved = isResolved;
    }

    /**
     * Moves four kinds of state found under root from this vtree to destVTree, in order: id
     * elements, domains rooted at targets, free radicals, then links. Each section first
     * enumerates and adds to the destination while collecting keys in a local set, and removes
     * from this vtree only afterwards. That way the sparse set is not changed while it is being
     * enumerated.
     */
    protected void transferSubTreeTo(final VTree destVTree, Node root,
        final boolean isInsert, final Map outboundCrossLinkMap)
    {
        final boolean isRemove = !isInsert;
        SparseSet sparseIdElementSet = this.sparseIdElementSet;
        // containsSelfOrDescendant lets a whole section be skipped when nothing of that kind lies
        // under root.
        if (sparseIdElementSet != null &&
            sparseIdElementSet.containsSelfOrDescendant(root))
        {
            final Set elementIdSet = new HashSet();
            sparseIdElementSet.enumerate(root,
                new SparseSet.EnumerationClosure()
                {
                    public void perform(Node node)
                    {
                        Element idElement = (Element) node;
                        // The id is read from elementToIdMap here, before removeIdElement drops
                        // the entry below.
                        String elementId = getElementId(idElement);
                        elementIdSet.add(elementId);
                        destVTree.putIdElement(elementId, idElement);
                    }
                });
            for (Iterator iter = elementIdSet.iterator(); iter.hasNext(); )
            {
                removeIdElement((String) iter.next());
            }
        }
        SparseSet sparseTargetSet = this.sparseTargetSet;
        if (sparseTargetSet != null &&
            sparseTargetSet.containsSelfOrDescendant(root))
        {
            // Collects the domains rooted at every target in the subtree before moving any, since
            // removeDomain changes targetToDomainSetMap, which the closure reads.
            FindDomainsClosure fdc = new FindDomainsClosure();
            sparseTargetSet.enumerate(root, fdc);
            Set domainSet = fdc.getDomains();
            if (domainSet != null)
            {
                for (Iterator iter = domainSet.iterator(); iter.hasNext(); )
                {
                    VDomain domain = (VDomain) iter.next();
                    // Removed from this vtree before being re-pointed, because removeDomain and
                    // addDomain key on the domain's literal root. Each vtree then holds the domain
                    // exactly once.
                    removeDomain(domain);
                    domain.setVTree(destVTree);
                    destVTree.addDomain(domain);
                }
            }
        }
        SparseSet sparseFreeRadicalSet = this.sparseFreeRadicalSet;
        if (sparseFreeRadicalSet != null &&
            sparseFreeRadicalSet.containsSelfOrDescendant(root))
        {
            final Set freeRadicalResolverSet = new HashSet();
            sparseFreeRadicalSet.enumerate(root,
                new SparseSet.EnumerationClosure()
                {
                    public void perform(Node freeRadical)
                    {
                        VDocumentLinkResolver resolver =
                            getLinkResolver(freeRadical);
                        freeRadicalResolverSet.add(resolver);
                        // On insert, a free radical listed in outboundCrossLinkMap was resolved by
                        // resolveNewLinks, so it arrives in the destination as a link with a
                        // target. Every other free radical, and all of them on removal, stay free
                        // radicals.
                        if (isInsert && outboundCrossLinkMap != null &&
                            outboundCrossLinkMap.containsKey(freeRadical))
                        {
                            destVTree.addLink(resolver);
                        }
                        else
                        {
                            destVTree.addFreeRadical(resolver);
                        }
                    }
                });
            for (Iterator iter = freeRadicalResolverSet.iterator();
                iter.hasNext(); )
            {
                VDocumentLinkResolver resolver =
                    (VDocumentLinkResolver) iter.next();
                // Removal uses resolver.getLink(), the same node that was enumerated, which
                // removeLinkResolver requires to have a resolver.
                removeFreeRadical(resolver.getLink());
            }
        }
        SparseSet sparseLinkSet = this.sparseLinkSet;
        if (sparseLinkSet != null && sparseLinkSet.containsSelfOrDescendant(root))
        {
            final Set linkResolverSet = new HashSet();
            sparseLinkSet.enumerate(root, new SparseSet.EnumerationClosure()
            {
                public void perform(Node link)
                {
                    VDocumentLinkResolver resolver = getLinkResolver(link);
                    linkResolverSet.add(resolver);
                    if (isRemove && outboundCrossLinkMap != null &&
                        outboundCrossLinkMap.containsKey(link))
                    {
                        /* A removed link pointing outside of the removed
                         * tree keeps its target but becomes a free radical
                         * in the new tree. */
                        VDom.assertThat(resolver.getTarget() != null);
                        destVTree.addFreeRadical(resolver, true);
                    }
                    else
                    {
                        // On insert every link stays a link. On removal, so does each link whose
                        // target lies inside the removed subtree and moves along with it.
                        destVTree.addLink(resolver);
                    }
                }
            });
            // Each removeLink also uncounts the link's target, so a target stays in this vtree's
            // target set only while links left behind still point at it.
            for (Iterator iter = linkResolverSet.iterator(); iter.hasNext(); )
            {
                VDocumentLinkResolver resolver =
                    (VDocumentLinkResolver) iter.next();
                removeLink(resolver.getLink());
            }
        }
    }

    /**
     * Removes empty target to domain mapping sets from each vtree in the
     * global weak map of vtree's, and drops the entries of collected
     * vtrees.
     **/
    public static synchronized void cleanDomains()
    {
        // Holds the class lock for the whole sweep, so putVTree, getVTree and removeVTree wait
        // meanwhile. Entries are removed through their iterators so the maps are not changed
        // behind them.
        for (Iterator iter = vtreeMap.values().iterator(); iter.hasNext(); )
        {
            WeakReference ref = (WeakReference) iter.next();
            VTree vtree = (VTree) ref.get();
            if (vtree != null)
            {
                if (vtree.targetToDomainSetMap != null)
                {
                    for (Iterator iter2 =
                        vtree.targetToDomainSetMap.values().iterator();
                        iter2.hasNext(); )
                    {
                        Set set = (Set) iter2.next();
                        // Domain sets can be found empty here even though removeDomain drops empty
                        // ones. This pass discards any that remain, while entries whose vtree was
                        // collected are dropped from the registry.
                        if (set.size() == 0)
                        {
                            iter2.remove();
                        }
                    }
                }
            }
            else
            {
                iter.remove();
            }
        }
    }

    /**
     * Adds the specified domain to the vtree's map of root nodes of domains to
     * sets containing domains.
     **/
    void addDomain(VDomain domain)
    {
        // Keyed by the literal node of the domain's root node, so several domains rooted at the
        // same literal node share one set.
        if (targetToDomainSetMap == null)
        {
            targetToDomainSetMap = new HashMap();
        }
        Node target = domain.getRootNode().getLiteralNode();
        Set domainSet = (Set) targetToDomainSetMap.get(target);
        if (domainSet == null)
        {
            domainSet = new WeakHashSet();
            targetToDomainSetMap.put(target, domainSet);
        }
        domainSet.add(domain);
    }

    /**
     * Expects the domain to have been added before. The set is looked up by the same literal root
     * that addDomain used.
     */
    void removeDomain(VDomain domain)
    {
        VDom.assertThat(targetToDomainSetMap != null);
        Node target = domain.getRootNode().getLiteralNode();
        Set domainSet = (Set) targetToDomainSetMap.get(target);
        domainSet.remove(domain);
        // Empty sets and an empty map are discarded, so a null targetToDomainSetMap means this
        // vtree has no domains. addDomain and AllContainingDomainsIterator both handle that null
        // case.
        if (domainSet.size() == 0)
        {
            targetToDomainSetMap.remove(target);
        }
        if (targetToDomainSetMap.size() == 0)
        {
            targetToDomainSetMap = null;
        }
    }

    /**
     * Returns null for a target without a domain set. findRootVirtualNodes asserts that the set
     * exists for every cross link target.
     */
    private Set getTargetDomains(Node target)
    {
        return (Set) targetToDomainSetMap.get(target);
    }

    /**
     * Returns true if this vtree has been resolved.
     **/
    boolean isResolved()
    {
        return isResolved;
    }

    /**
     * Returns true if the specified node is this vtree's root literal
     * node.
     **/
    boolean isRootNode(Node node)
    {
        return root == node;
    }

    /**
     * Created lazily so that vtrees which never hand out weak references need no queue.
     */
    ReferenceQueue getOrMakeReferenceQueue()
    {
        ReferenceQueue refQueue = this.refQueue;
        if (refQueue == null)
        {
            refQueue = new ReferenceQueue();
            this.refQueue = refQueue;
        }
        return refQueue;
    }

    /**
     * Drains every reference enqueued so far without blocking, since poll returns null once the
     * queue is empty, and calls remove on each RemovableWeakReference.
     */
    void pollReferenceQueue()
    {
        ReferenceQueue refQueue = this.refQueue;
        if (refQueue != null)
        {
            RemovableWeakReference ref;
            while ((ref = (RemovableWeakReference) refQueue.poll()) != null)
            {
                ref.remove();
            }
        }
    }

    /**
     * Handles the insertion of a literal node (sub-)tree by creating the
     * corresponding virtual nodes and dispatching the virtual events.
     * Insertion information set beforehand through makeInsertion is used
     * and cleared.
     *
     * @see makeNodeInsertion, makeAttributeInsertion
     **/
    private void dispatchVirtualInsertEvents(Event event, Node root,
        Set shadowVirtualNodeSet, boolean isSubtreeEvent, boolean findLinks)
    {
        VTree childVTree;
        VTree parentVTree;
        VObject child;
        VObject parent;
        try
        {
            // Takes and clears the pending record, so it applies to exactly this one insertion.
            InsertionInformation ii = getAndClearInsertionInformation(root);
            int flags;
            // Flags come from the record when there is one. Without one, an event from the root
            // listener (findLinks true) searches both ways, 0x1 | 0x2 = 0x3, while a synthetic
            // link change event uses 0.
            if (ii != null)
            {
                flags = ii.flags;
            }
            else if (findLinks)
            {
                flags =
                    VTree.INSERTION_FLAG_CHILD_HAS_LINKS |
                    VTree.INSERTION_FLAG_RESOLVE_PARENT_LINKS;
            }
            else
            {
                flags = 0;
            }
            // For a node insertion the child's vtree comes from its domain and the parent must be
            // this vtree. Otherwise the vtree registered for the inserted literal root is used,
            // which may be null.
            if (ii != null && ii.isNodeInsertion())
            {
                child = ii.child;
                parent = ii.parent;
                childVTree = child.getDomain().getVTree();
                parentVTree = parent.getDomain().getVTree();
                VDom.assertThat(parentVTree == this);
            }
            else
            {
                child = null;
                parent = null;
                childVTree = getVTree(root);
                parentVTree = this;
                VDom.assertThat(parentVTree != null);
            }
            // Set so that events raised by the parser's own DOM changes are ignored by
            // virtualizeEvent and makeInsertion returns null meanwhile. finally resets it even
            // when the insertion throws.
            isResolving = true;
            Set rootVirtualNodeSet = null;
            try
            {
                rootVirtualNodeSet = insertVirtualSubTree(root,
                    shadowVirtualNodeSet, child, childVTree, parent, flags);
            }
            finally
            {
                isResolving = false;
            }
            // Events are dispatched only after isResolving is reset, and at the root virtual nodes
            // returned by insertVirtualSubTree rather than at the shadow nodes.
            dispatchVirtualEvents(event, "DOMNodeInsertedIntoDocument",
                rootVirtualNodeSet, isSubtreeEvent);
        }
        catch (Exception ex)
        {
            virtualDocument.logn(Level.SEVERE, "Unexpected exception", ex,
                root, "UNEXPECTED_EXCEPTION_LOG_INFO");
        }
    }

    /**
     * For each cross link, finds the domains rooted at its target whose root link is that same
     * link, and adds their root virtual nodes to the set. A null skip keeps every link. For
     * example, with skip set to the removed subtree's root, a link targeting that root itself is
     * passed over.
     */
    private void findRootVirtualNodes(Node skip, Map crossLinkMap,
        Set rootVirtualNodeSet)
    {
        for (Iterator iter = crossLinkMap.entrySet().iterator();
            iter.hasNext(); )
        {
            Map.Entry entry = (Map.Entry) iter.next();
            Node link = (Node) entry.getKey();
            VDocumentLinkResolver resolver =
                (VDocumentLinkResolver) entry.getValue();
            Node target = resolver.getTarget();
            VDom.assertThat(target != null);
            // Links targeting the skipped node itself are left out.
            if (target != skip)
            {
                Set domainSet = getTargetDomains(target);
                VDom.assertThat(domainSet != null);
                for (Iterator iter2 = domainSet.iterator(); iter2.hasNext(); )
                {
                    VDomain domain = (VDomain) iter2.next();
                    // Root domains have no root link, so only domains created by a link are
                    // matched.
                    if (!domain.isRoot())
                    {
                        Node rootLink = domain.getRootLinkNode().
                            getLiteralNode();
                        // Matches on the literal link, so of several domains rooted at one target
                        // only those created by this link are collected.
                        if (rootLink.equals(link))
                        {
                            VObject rootVirtualNode =
                                domain.getRootNode();
                            VDom.assertThat(rootVirtualNode ==
                                domain.getOrMakeVirtual(target));
                            rootVirtualNodeSet.add(rootVirtualNode);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the removal of a literal node (sub-)tree: dispatches the
     * virtual removal events and moves the removed subtree, with its
     * domains and links, into a new vtree.
     **/
    private void dispatchVirtualRemoveEvents(Event event, Node root,
        Set shadowVirtualNodeSet, boolean isSubtreeEvent)
    {
        try
        {
            VTree parentVTree = this;
            // Inbound links are found before anything changes, so that the domains those links
            // created receive the removal events as well as the shadow nodes.
            Map inboundCrossLinkMap = findInboundLinks(root);
            Set eventVirtualNodeSet = null;
            if (inboundCrossLinkMap != null)
            {
                eventVirtualNodeSet = new HashSet();
                findRootVirtualNodes(root, inboundCrossLinkMap,
                    eventVirtualNodeSet);
            }
            // Removal events go out before the tree is split, while the virtual nodes still sit in
            // their domains and can reach their listeners.
            dispatchVirtualEvents(event, "DOMNodeRemovedFromDocument",
                shadowVirtualNodeSet, isSubtreeEvent);
            if (eventVirtualNodeSet != null)
            {
                dispatchVirtualEvents(event, "DOMNodeRemovedFromDocument",
                    eventVirtualNodeSet, isSubtreeEvent);
            }
            // Cross links are computed for the split: inbound ones from outside whose targets lie
            // in the subtree, and outbound ones inside the subtree whose targets do not.
            CrossLinkMaps crossLinkMaps = findCrossLinks(root);
            Set rootVirtualNodeSet = null;
            if (crossLinkMaps != null)
            {
                rootVirtualNodeSet = new HashSet();
                if (crossLinkMaps.inboundCrossLinkMap != null)
                {
                    findRootVirtualNodes(root, crossLinkMaps.inboundCrossLinkMap,
                        rootVirtualNodeSet);
                }
                if (crossLinkMaps.outboundCrossLinkMap != null)
                {
                    // Outbound links are passed with a null skip, so every target they name
                    // counts.
                    findRootVirtualNodes(null, crossLinkMaps.outboundCrossLinkMap,
                        rootVirtualNodeSet);
                }
            }
            // The removed subtree gets its own vtree from the document, into which
            // removeVirtualSubTree moves the state.
            VTree childVTree = virtualDocument.makeTree(root, true);
            removeVirtualSubTree(root, crossLinkMaps, shadowVirtualNodeSet,
                rootVirtualNodeSet, childVTree, parentVTree);
        }
        catch (Exception ex)
        {
            virtualDocument.logn(Level.SEVERE, "Unexpected exception", ex,
                root, "UNEXPECTED_EXCEPTION_LOG_INFO");
        }
    }

    /**
     * Fires a non-bubbling, non-cancelable mutation event of the given type at each sparse event
     * target that the node's domain enumerates from it. REMOVAL is used for the removal type and
     * ADDITION for anything else.
     */
    private void dispatchDocumentEvents(final VObject root,
        final String type)
    {
        final short attrChange;
        // Compared by reference. This matches because every caller passes the same interned string
        // literal.
        if (type == "DOMNodeRemovedFromDocument")
        {
            attrChange = MutationEvent.REMOVAL;
        }
        else
        {
            attrChange = MutationEvent.ADDITION;
        }
        SparseSet.EnumerationClosure eventTargetClosure =
            new SparseSet.EnumerationClosure()
        {
            public void perform(Node node)
            {
                com.dorrenex.funk.MutationEventImpl vmutationEvent =
                    new com.dorrenex.funk.MutationEventImpl();
                vmutationEvent.initMutationEvent(type, false, false, null,
                    null, null, null, attrChange);
                ((EventTarget) node).dispatchEvent(vmutationEvent);
            }
        };
        root.getDomain().enumerateSparseEventTargets(root,
            eventTargetClosure);
    }

    /**
     * Dispatches node by node. A failure at one node is logged inside dispatchVirtualEvent and the
     * loop continues with the next.
     */
    private void dispatchVirtualEvents(Event event, String eventModType,
        Set virtualNodes, boolean isSubtreeEvent)
    {
        for (Iterator iter = virtualNodes.iterator(); iter.hasNext(); )
        {
            VObject virtualNode = (VObject) iter.next();
            dispatchVirtualEvent(event, eventModType, virtualNode,
                isSubtreeEvent);
        }
    }

    /**
     * Dispatches the virtual version of the event at the specified virtual
     * node.
     *
     * Note that the specified virtual node may be an attribute.  In that
     * case the event is dispatched as an attribute modification event at
     * its owner element, if it has one.
     **/
    private void dispatchVirtualEvent(Event event, String eventModType,
        VObject adjustedTargetNode, boolean isSubtreeEvent)
    {
        try
        {
            VDom.assertThat(adjustedTargetNode != null);
            VDocument document = virtualDocument;
            // Decided from the node before link substitution, so an attribute link keeps attribute
            // handling.
            boolean isTargetAttr =
                adjustedTargetNode.getNodeType() == Node.ATTRIBUTE_NODE;
            Node literal = adjustedTargetNode.getLiteralNode();
            // Use the virtual node the link stands for.
            if (isLink(literal))
            {
                VDomain domain = adjustedTargetNode.getDomain();
                adjustedTargetNode = domain.getOrMakeVirtual(literal);
                VDom.assertThat(!isLink(adjustedTargetNode.getLiteralNode()));
            }
            // If it's an attribute, get the element if it has one yet.
            VObject targetNode = isTargetAttr ?
                (VObject) adjustedTargetNode.getOwnerElementMaybeRemembered() :
                adjustedTargetNode;
            // An attribute that has no owner element yet gets no event at all.
            if (targetNode == null)
            {
                return;
            }
            com.dorrenex.funk.EventImpl vevent;
            if (event instanceof MutationEvent)
            {
                MutationEvent mutationEvent = (MutationEvent) event;
                com.dorrenex.funk.MutationEventImpl vmutationEvent =
                    new com.dorrenex.funk.MutationEventImpl();
                String veventType;
                String attrName;
                String prevValue;
                String newValue;
                short attrChange;
                Node relatedNode;
                String eventType = mutationEvent.getType();
                // Attribute targets always become DOMAttrModified at the owner element, with
                // eventModType choosing ADDITION, REMOVAL or MODIFICATION. The values come from
                // the literal event when it was itself DOMAttrModified. For an inserted or removed
                // attribute node they come from the attribute's current value, for example prev
                // null and new "v" for an added attribute whose value is "v".
                if (isTargetAttr)
                {
                    relatedNode = null;
                    attrName = adjustedTargetNode.getName();
                    boolean isAttrEvent = eventType.equals("DOMAttrModified");
                    boolean isInsertEvent = eventType.equals("DOMNodeInserted");
                    boolean isRemoveEvent = eventType.equals("DOMNodeRemoved");
                    VDom.assertThat(isAttrEvent || isInsertEvent ||
                        isRemoveEvent);
                    veventType = "DOMAttrModified";
                    // Compared by reference against the string literals the callers pass.
                    if (eventModType == "DOMNodeInsertedIntoDocument")
                    {
                        prevValue = null;
                        if (isAttrEvent)
                        {
                            newValue = mutationEvent.getNewValue();
                        }
                        else
                        {
                            newValue = adjustedTargetNode.getValue();
                        }
                        attrChange = MutationEvent.ADDITION;
                    }
                    else if (eventModType == "DOMNodeRemovedFromDocument")
                    {
                        if (isAttrEvent)
                        {
                            prevValue = mutationEvent.getPrevValue();
                        }
                        else
                        {
                            prevValue = adjustedTargetNode.getValue();
                        }
                        newValue = null;
                        attrChange = MutationEvent.REMOVAL;
                    }
                    else
                    {
                        prevValue = mutationEvent.getPrevValue();
                        newValue = mutationEvent.getNewValue();
                        attrChange = MutationEvent.MODIFICATION;
                    }
                }
                else
                {
                    // Non-attribute events keep their type and values. relatedNode becomes the
                    // target's virtual parent, except for character data changes, where it is
                    // null.
                    boolean isCharacterDataEvent =
                        eventType.equals("DOMCharacterDataModified");
                    relatedNode = isCharacterDataEvent ?
                        null : targetNode.getParentNode();
                    attrName = null;
                    veventType = mutationEvent.getType();
                    prevValue = mutationEvent.getPrevValue();
                    newValue = mutationEvent.getNewValue();
                    attrChange = MutationEvent.MODIFICATION;
                }
                vmutationEvent.initMutationEvent(
                    veventType,
                    mutationEvent.getBubbles(),
                    mutationEvent.getCancelable(),
                    relatedNode,
                    prevValue,
                    newValue,
                    attrName,
                    attrChange);
                vevent = vmutationEvent;
            }
            else
            {
                // Non-mutation events are copied with only their type, bubbles and cancelable
                // flags.
                vevent = new com.dorrenex.funk.EventImpl();
                vevent.initEvent(
                    event.getType(),
                    event.getBubbles(),
                    event.getCancelable());
            }
            targetNode.dispatchEvent(vevent);
            // Also fire the document insertion or removal events at the
            // sparse event targets below the target node.
            if (!isTargetAttr && eventModType != EventModType.NONE)
            {
                dispatchDocumentEvents(targetNode, eventModType);
            }
            // A bubbling DOMSubtreeModified event follows. For an attribute it is fired at its
            // owner element, otherwise at the virtual parent, and it is skipped when there is no
            // parent.
            if (isSubtreeEvent)
            {
                com.dorrenex.funk.MutationEventImpl vmutationEvent =
                    new com.dorrenex.funk.MutationEventImpl();
                vmutationEvent.initMutationEvent("DOMSubtreeModified",
                    true, false, null, null, null, null,
                    MutationEvent.MODIFICATION);
                VObject parentNode = isTargetAttr ?
                    targetNode :
                    (VObject) VDom.
                        getNodeParentOrOwner(adjustedTargetNode);
                if (parentNode != null)
                {
                    parentNode.dispatchEvent(vmutationEvent);
                }
            }
        }
        catch (Exception ex)
        {
            virtualDocument.logn(Level.SEVERE, "Unexpected exception", ex,
                root, "UNEXPECTED_EXCEPTION_LOG_INFO");
        }
    }

    /**
     * Recasts a change to a link as a removal followed by an insertion of the linked content. Both
     * events are fed back through virtualizeEvent with findLinks false, keeping the original
     * phase, target and current target. An attribute link carries the attribute's name and values.
     * A link whose target attribute changed gets node removed and inserted events, with the
     * target's parent as related node.
     */
    private void virtualizeLinkChangeEvent(Event event, boolean isAttrLink)
    {
        Node currentNode = (Node) event.getCurrentTarget();
        String removeEventType;
        String insertEventType;
        String attrName;
        String prevValue;
        String newValue;
        Node relatedNode;
        if (isAttrLink)
        {
            removeEventType = "DOMAttrModified";
            insertEventType = "DOMAttrModified";
            MutationEvent mutationEvent = (MutationEvent) event;
            attrName = mutationEvent.getAttrName();
            prevValue = mutationEvent.getPrevValue();
            newValue = mutationEvent.getNewValue();
            relatedNode = mutationEvent.getRelatedNode();
        }
        else
        {
            removeEventType = "DOMNodeRemoved";
            insertEventType = "DOMNodeInserted";
            attrName = null;
            prevValue = null;
            newValue = null;
            relatedNode = ((Node) event.getTarget()).getParentNode();
        }
        com.dorrenex.funk.MutationEventImpl vremoveEvent =
            new com.dorrenex.funk.MutationEventImpl();
        vremoveEvent.initMutationEvent(removeEventType, true, false,
            relatedNode, prevValue, null, attrName,
            MutationEvent.REMOVAL);
        vremoveEvent.setEventPhase(event.getEventPhase());
        vremoveEvent.setTarget(event.getTarget());
        vremoveEvent.setCurrentTarget((EventTarget) currentNode);
        // The removal runs first, so the old linked content is torn down before the new one is
        // built.
        virtualizeEvent(vremoveEvent, false);
        com.dorrenex.funk.MutationEventImpl vinsertEvent =
            new com.dorrenex.funk.MutationEventImpl();
        vinsertEvent.initMutationEvent(insertEventType, true, false,
            relatedNode, null, newValue, attrName,
            MutationEvent.ADDITION);
        vinsertEvent.setEventPhase(event.getEventPhase());
        vinsertEvent.setTarget(event.getTarget());
        vinsertEvent.setCurrentTarget((EventTarget) currentNode);
        virtualizeEvent(vinsertEvent, false);
    }

    /**
     * Minimal Attr standing in for an attribute that is no longer on its owner. It carries only
     * name, value and owner, answers ATTRIBUTE_NODE and its name and value, and throws
     * VDom.doNotImplement() from the remaining methods.
     */
    private static final class TemporaryAttr implements Attr
    {

        private Element owner;
        private String name;
        private String value;

        TemporaryAttr(String name, String value, Element owner)
        {
            this.name = name;
            this.value = value;
            this.owner = owner;
        }

        public boolean equals(Object object)
        {
            if (!(object instanceof Attr))
            {
                return false;
            }
            Attr attr = (Attr) object;
            return name.equals(attr.getName()) &&
                value.equals(attr.getValue()) &&
                owner.equals(attr.getOwnerElement());
        }

        public Node appendChild(Node newChild)
        {
            throw VDom.doNotImplement();
        }

        public Node cloneNode(boolean deep)
        {
            throw VDom.doNotImplement();
        }

        public NamedNodeMap getAttributes()
        {
            throw VDom.doNotImplement();
        }

        public NodeList getChildNodes()
        {
            throw VDom.doNotImplement();
        }

        public Node getFirstChild()
        {
            throw VDom.doNotImplement();
        }

        public Node getLastChild()
        {
            throw VDom.doNotImplement();
        }

        public String getLocalName()
        {
            throw VDom.doNotImplement();
        }

        public String getNamespaceURI()
        {
            throw VDom.doNotImplement();
        }

        public Node getNextSibling()
        {
            throw VDom.doNotImplement();
        }

        public String getNodeName()
        {
            return name;
        }

        public short getNodeType()
        {
            return Node.ATTRIBUTE_NODE;
        }

        public String getNodeValue()
        {
            return value;
        }

        public Document getOwnerDocument()
        {
            throw VDom.doNotImplement();
        }

        public Node getParentNode()
        {
            throw VDom.doNotImplement();
        }

        public String getPrefix()
        {
            throw VDom.doNotImplement();
        }

        public Node getPreviousSibling()
        {
            throw VDom.doNotImplement();
        }

        public boolean hasAttributes()
        {
            throw VDom.doNotImplement();
        }

        public boolean hasChildNodes()
        {
            throw VDom.doNotImplement();
        }

        public Node insertBefore(Node newChild, Node refChild)
        {
            throw VDom.doNotImplement();
        }

        public void normalize()
        {
            throw VDom.doNotImplement();
        }

        public Node removeChild(Node oldChild)
        {
            throw VDom.doNotImplement();
        }

        public Node replaceChild(Node newChild, Node oldChild)
        {
            throw VDom.doNotImplement();
        }

        public void setNodeValue(String nodeValue)
        {
            throw VDom.doNotImplement();
        }

        public void setPrefix(String prefix)
        {
            throw VDom.doNotImplement();
        }

        /**
         * Delegates to isSupported, so it throws as well.
         */
        public boolean supports(String feature, String version)
        {
            return isSupported(feature, version);
        }

        public boolean isSupported(String feature, String version)
        {
            throw VDom.doNotImplement();
        }

        public String getName()
        {
            return name;
        }

        public Element getOwnerElement()
        {
            return owner;
        }

        public boolean getSpecified()
        {
            throw VDom.doNotImplement();
        }

        public String getValue()
        {
            return value;
        }

        public void setValue(String value)
        {
            throw VDom.doNotImplement();
        }

        public String getBaseURI()
        {
            throw VDom.doNotImplement();
        }

        public short compareDocumentPosition(Node other)
        {
            throw VDom.doNotImplement();
        }

        public String getTextContent()
        {
            throw VDom.doNotImplement();
        }

        public void setTextContent(String textContent)
        {
            throw VDom.doNotImplement();
        }

        public boolean isSameNode(Node other)
        {
            throw VDom.doNotImplement();
        }

        public String lookupPrefix(String namespaceURI)
        {
            throw VDom.doNotImplement();
        }

        public boolean isDefaultNamespace(String namespaceURI)
        {
            throw VDom.doNotImplement();
        }

        public String lookupNamespaceURI(String prefix)
        {
            throw VDom.doNotImplement();
        }

        public boolean isEqualNode(Node arg)
        {
            throw VDom.doNotImplement();
        }

        public Object getFeature(String feature, String version)
        {
            throw VDom.doNotImplement();
        }

        public Object setUserData(String key, Object data, UserDataHandler handler)
        {
            throw VDom.doNotImplement();
        }

        public Object getUserData(String key)
        {
            throw VDom.doNotImplement();
        }

        public boolean isId()
        {
            throw VDom.doNotImplement();
        }

        public TypeInfo getSchemaTypeInfo()
        {
            throw VDom.doNotImplement();
        }

    }

    /**
     * Finds the attribute a DOMAttrModified event is about. It tries the live attribute on the
     * owner, then an attribute link registered under that name, then a TemporaryAttr built from
     * the previous value, as after a removal when the node is no longer on its owner.
     */
    private Node getAttributeTargetNode(Event event)
    {
        MutationEvent mutationEvent = (MutationEvent) event;
        String attrName = mutationEvent.getAttrName();
        Element owner = (Element) event.getTarget();
        Attr attr = owner.getAttributeNode(attrName);
        if (attr != null)
        {
            return attr;
        }
        attr = getLiteralAttributeLink(owner, attrName);
        if (attr != null)
        {
            return attr;
        }
        // Make one up.
        String attrValue = mutationEvent.getPrevValue();
        return new TemporaryAttr(attrName, attrValue, owner);
    }

    /**
     * Reroutes a literal DOM event to the applicable virtual nodes in the
     * VTree.
     *
     * Events are ignored while the vtree is resolving.
     **/
    private void virtualizeEvent(Event event, boolean findLinks)
    {
        if (isResolving)
        {
            return;
        }
        {
            // Ignore events from nodes that are inside an attribute.
            Node attrTestTarget = (Node) event.getTarget();
            if (attrTestTarget.getNodeType() != Node.ATTRIBUTE_NODE)
            {
                Node parent = attrTestTarget.getParentNode();
                while (parent != null)
                {
                    if (parent.getNodeType() == Node.ATTRIBUTE_NODE)
                    {
                        return;
                    }
                    parent = parent.getParentNode();
                }
            }
        }
        String eventType = event.getType();
        Node target = (Node) event.getTarget();
        boolean isAttrEvent = false;
        boolean isInsertEvent = false;
        boolean isRemoveEvent = false;
        if (eventType.equals("DOMAttrModified"))
        {
            isAttrEvent = true;
        }
        else if (eventType.equals("DOMNodeInserted"))
        {
            isInsertEvent = true;
        }
        else if (eventType.equals("DOMNodeRemoved"))
        {
            isRemoveEvent = true;
        }
        /* Note that the values of the insert and remove flags
         * may be adjusted again below. */
        boolean isSubtreeEvent = isAttrEvent || isInsertEvent ||
            isRemoveEvent;
        // Insertion of the root itself is not virtualized by this tree.
        if (isInsertEvent && target == root)
        {
            return;
        }
        if (VDom.isTesting())
        {
            VDom.testPrintln("---+++*** BEGIN LITERAL EVENT DUMP ***+++---");
            VDom.dumpEvent(event);
            VDom.testPrintln("---+++*** END LITERAL EVENT DUMP ***+++---");
        }
        // For attribute events the target becomes the attribute node rather than the owner element
        // that the event was fired at.
        Node adjustedTargetNode = isAttrEvent ?
            getAttributeTargetNode(event) : target;
        VDocument document = virtualDocument;
        String attrName = null;
        if (isAttrEvent)
        {
            MutationEvent mutationEvent = (MutationEvent) event;
            // A DOMAttrModified from null to a value counts as an insertion, and from a value to
            // null as a removal. For example, prev null and new "x" sets isInsertEvent. Other
            // combinations stay a plain change.
            if (mutationEvent.getPrevValue() == null &&
                mutationEvent.getNewValue() != null)
            {
                isInsertEvent = true;
            }
            else
            if (mutationEvent.getPrevValue() != null &&
                mutationEvent.getNewValue() == null)
            {
                isRemoveEvent = true;
            }
            attrName = mutationEvent.getAttrName();
        }
        // Only plain value changes can be link changes; attribute insertions and removals go
        // through the normal paths.
        if (isAttrEvent && !isInsertEvent && !isRemoveEvent)
        {
            // The attribute itself is a link.
            if (isLinkOrFreeRadical(adjustedTargetNode))
            {
                virtualizeLinkChangeEvent(event, true);
                return;
            }
            else
            // The event target is a link and the attribute names its target.
            if (isLinkOrFreeRadical((Node) event.getTarget()) &&
                document.isElementAttributeLinkName(attrName))
            {
                virtualizeLinkChangeEvent(event, false);
                return;
            }
        }
        // Each containing domain yields its own virtual copy of the target, so one literal event
        // may fan out to several virtual nodes.
        Set shadowVirtualNodeSet = new HashSet();
        for (Iterator iter = getAllContainingDomainsIterator(
            adjustedTargetNode); iter.hasNext(); )
        {
            VDomain domain = (VDomain) iter.next();
            VObject virtualNode = domain.getOrMakeVirtual(adjustedTargetNode);
            shadowVirtualNodeSet.add(virtualNode);
        }
        // At least one containing domain must hold the target node.
        VDom.assertThat(shadowVirtualNodeSet.size() > 0);
        // Exactly one of the three paths runs, after the insert and remove flags have been
        // adjusted for attribute events.
        if (isInsertEvent)
        {
            dispatchVirtualInsertEvents(event, adjustedTargetNode,
                shadowVirtualNodeSet, isSubtreeEvent, findLinks);
        }
        else if (isRemoveEvent)
        {
            dispatchVirtualRemoveEvents(event, adjustedTargetNode,
                shadowVirtualNodeSet, isSubtreeEvent);
        }
        else
        {
            dispatchVirtualEvents(event, EventModType.NONE,
                shadowVirtualNodeSet, isSubtreeEvent);
        }
    }

    /**
     * Returns the document shared by the two vtrees, preferring the child's. The assertions
     * require the two to agree and at least one of them to be non-null.
     */
    static VDocument getVTreePairDocument(VTree childVTree, VTree parentVTree)
    {
        VDocument virtualDocument = null;
        if (childVTree != null)
        {
            virtualDocument = childVTree.virtualDocument;
            if (parentVTree != null)
            {
                VDom.assertThat(virtualDocument ==
                    parentVTree.virtualDocument);
            }
        }
        else if (parentVTree != null)
        {
            virtualDocument = parentVTree.virtualDocument;
        }
        else
        {
            virtualDocument = null;
            VDom.assertThat(false, "Either the parent or the child vtree " +
                "must be non-null");
        }
        return virtualDocument;
    }

    /**
     * Builds a new VObject for each cross link in every domain of parentVTree that contains it,
     * giving one virtual link per link and domain.
     */
    private Set findVirtualLinks(Map crossLinkMap, VTree parentVTree)
    {
        VDom.assertThat(crossLinkMap != null);
        Set virtualLinkSet = new HashSet();
        Iterator iter = crossLinkMap.keySet().iterator();
        while (iter.hasNext())
        {
            Node link = (Node) iter.next();
            for (Iterator iter2 =
                parentVTree.getAllContainingDomainsIterator(link);
                iter2.hasNext(); )
            {
                VDomain domain = (VDomain) iter2.next();
                virtualLinkSet.add(new VObject(link, domain));
            }
        }
        return virtualLinkSet;
    }

    /**
     * Parses the literal subtree in the virtual root's domain as an insertion, then marks the
     * parser's child vtree resolved. When a set is given it also records the root virtual node:
     * the virtual root itself for a plain node, or, for a link, the root node of the domain the
     * link produced.
     */
    private void parseVirtual(VObject virtualRoot,
        boolean isVirtualNode, VParser parser,
        Set rootVirtualNodeSet)
    {
        Node literalRoot = virtualRoot.getLiteralNode();
        VDomain domain = virtualRoot.getDomain();
        parser.parse(domain, literalRoot, VParser.PARSER_ACTION_INSERT);
        parser.setChildVTreeResolved(true);
        // Collect the root virtual node only when a set is given.
        if (rootVirtualNodeSet != null)
        {
            VObject virtualNode;
            // For a link, getOrMakeVirtual returns a node in another domain, whose root link lies
            // in this domain on this same literal, as the assertions check.
            if (isVirtualNode && !isLink(literalRoot))
            {
                virtualNode = virtualRoot;
                VDom.assertThat(virtualNode ==
                    domain.getOrMakeVirtual(literalRoot));
            }
            else
            {
                virtualNode = domain.getOrMakeVirtual(literalRoot);
                VDom.assertThat(virtualNode != virtualRoot);
                VDom.assertThat(virtualNode.getDomain() != domain);
                VDom.assertThat(virtualNode.getDomain().
                    getRootLinkNode().getDomain() == domain);
                VDom.assertThat(virtualNode.getDomain().
                    getRootLinkNode().getLiteral() == literalRoot);
            }
            rootVirtualNodeSet.add(virtualNode);
        }
    }

    /**
     * Parses the primary domain's copy first. Then it parses every other virtual node or link,
     * skipping the entry that matches the primary copy by literal and domain so it is not parsed
     * twice.
     */
    private void parseVirtualNodes(VParser parser, Node literalRoot,
        VDomain primaryDomain, Set virtualLinksOrNodes,
        boolean areVirtualNodes, Set rootVirtualNodeSet)
    {
        // With no primary domain, as in an insertion without a record or in the inbound link pass,
        // every entry is parsed in iteration order.
        VObject primaryVirtual =
            primaryDomain != null ? primaryDomain.getOrMakeVirtual(literalRoot) : null;
        if (primaryVirtual != null)
        {
            parseVirtual(primaryVirtual, areVirtualNodes, parser, rootVirtualNodeSet);
        }
        for (Iterator iter = virtualLinksOrNodes.iterator();
            iter.hasNext(); )
        {
            VObject virtual = (VObject) iter.next();
            // Skip the primary virtual node, which was parsed first.
            if (primaryVirtual == null ||
                virtual.getLiteral() != primaryVirtual.getLiteral() ||
                virtual.getDomain() != primaryVirtual.getDomain())
            {
                parseVirtual(virtual, areVirtualNodes, parser, rootVirtualNodeSet);
            }
        }
    }

    /**
     * Forwards to the document's logger and so needs an attached document.
     */
    void logn(Level level, String message, Throwable exception,
        Node node, Object info)
    {
        virtualDocument.logn(level, message, exception, node, info);
    }

    /**
     * Merges an inserted literal subtree into this parent vtree and builds its virtual nodes,
     * returning the root virtual nodes to notify. It splices the child domain into the parent
     * domain when both are known, and stops early when the parent is unresolved. It resolves the
     * child's free radicals, moves the child vtree's state here and resolves parent free radicals
     * that now reach the subtree. It then parses the subtree in each shadow domain and finally
     * parses the links that newly resolve into it.
     */
    private Set insertVirtualSubTree(Node literalRoot,
        Set shadowVirtualNodeSet, VObject child, VTree childVTree,
        VObject parent, int flags)
    {
        VTree parentVTree = this;
        VDomain childDomain = child != null ? child.getDomain() : null;
        VDomain parentDomain = parent != null ? parent.getDomain() : null;
        VDom.assertThat(shadowVirtualNodeSet != null);
        VDom.assertThat(parentVTree != null);
        VDom.assertThat(childDomain == null ||
            childVTree == childDomain.getVTree());
        VDom.assertThat(parentDomain == null ||
            parentVTree == parentDomain.getVTree());
        // The two vtrees must belong to the same document, or either may be unattached.
        if (childVTree != null && parentVTree != null)
        {
            VDocument childDocument = childVTree.virtualDocument;
            VDocument parentDocument = parentVTree.virtualDocument;
            VDom.assertThat(childDocument == null ||
                parentDocument == null ||
                childDocument == parentDocument);
        }
        VDomain primaryDomain = null;
        // Only a node insertion knows both domains. In that case the child's root domain is
        // spliced into the parent domain under literalRoot and becomes the primary domain for
        // parsing.
        if (childDomain != null && parentDomain != null)
        {
            VDom.assertThat(childDomain.isRoot());
            parentDomain.insertSubTree(literalRoot, childDomain);
            primaryDomain = parentDomain;
        }
        boolean isChildVTreeResolved = childVTree != null &&
            childVTree.isResolved;
        // An unresolved parent builds no virtual nodes. Inserting a resolved child there is logged
        // as an error, any child vtree is torn down, and the shadow nodes themselves are returned
        // as the event targets.
        if (!parentVTree.isResolved)
        {
            if (isChildVTreeResolved)
            {
                Node virtual = child != null ? child : new VErrorObject(root);
                logn(Level.SEVERE,
                    "Attempting to insert a resolved tree into an unresolved one.", null,
                    virtual, "INSERTED_RESOLVED_INTO_UNRESOLVED_ERROR");
            }
            if (childVTree != null)
            {
                childVTree.uninitialize();
            }
            return shadowVirtualNodeSet;
        }
        parentVTree.virtualDocument.insertLiteralNode(literalRoot);
        // A resolved child holding id elements may appear in only one containing domain. With two
        // or more shadow nodes the insertion is refused with NOT_SUPPORTED_ERR.
        if (isChildVTreeResolved && childVTree.sparseIdElementSet != null &&
            shadowVirtualNodeSet.size() > 1)
        {
            throw new DOMException(DOMException.NOT_SUPPORTED_ERR,
                "There can't be more than one path to an element with an id attribute");
        }
        boolean childHasLinks = (flags & INSERTION_FLAG_CHILD_HAS_LINKS) != 0;
        /* The child's new outbound links are resolved before its contents
         * are transferred into this vtree. */
        Map newOutboundCrossLinkMap = null;
        // Resolves the child's free radicals against the child vtree without moving them to its
        // link set. The returned map tells transferSubTreeTo which of them to add here as links.
        if (isChildVTreeResolved)
        {
            newOutboundCrossLinkMap = childVTree.resolveNewLinks(false, null);
        }
        VDocument document = parentVTree.virtualDocument;
        VParser parser = document.makeParser();
        int childVTreeFlags;
        if (childVTree != null)
        {
            // After the transfer the child vtree no longer owns any state, so its parser flags are
            // read and it is uninitialized, which removes its registry entry and listener.
            childVTree.insertSubTree(parentVTree, literalRoot,
                newOutboundCrossLinkMap);
            childVTreeFlags = parser.getVTreeFlags(childVTree);
            childVTree.uninitialize();
            childVTree = null;
        }
        else
        {
            childVTreeFlags = 0;
        }
        // When a resolved child with a known domain is inserted, parent links are resolved before
        // parsing, so the parser receives them. Otherwise they are resolved after parsing.
        boolean preserveInsertedChild = childDomain != null &&
            isChildVTreeResolved;
        boolean resolveParentLinks =
            (flags & INSERTION_FLAG_RESOLVE_PARENT_LINKS) != 0;
        Map newInboundCrossLinkMap = null;
        if (resolveParentLinks && preserveInsertedChild)
        {
            newInboundCrossLinkMap = parentVTree.resolveNewLinks(true, literalRoot);
        }
        // Links need checking when the caller asked for it, when the child was already resolved,
        // or when parent links now reach into it.
        boolean checkLinks = childHasLinks ||
            isChildVTreeResolved ||
            newInboundCrossLinkMap != null;
        parser.initializeInsertion(literalRoot, parentVTree, childVTreeFlags,
            flags, checkLinks, resolveParentLinks, preserveInsertedChild, true,
            newInboundCrossLinkMap, newOutboundCrossLinkMap);
        Set rootVirtualNodeSet = new HashSet();
        parseVirtualNodes(parser, literalRoot, primaryDomain, shadowVirtualNodeSet, true, rootVirtualNodeSet);
        if (resolveParentLinks && !preserveInsertedChild)
        {
            newInboundCrossLinkMap = parentVTree.resolveNewLinks(true, literalRoot);
        }
        // Parse the links that now resolve into the inserted subtree.
        if (newInboundCrossLinkMap != null)
        {
            VDom.assertThat(newInboundCrossLinkMap != null);
            Set newInboundVirtualLinkSet = findVirtualLinks(newInboundCrossLinkMap, parentVTree);
            parser.initializeInsertion(literalRoot, parentVTree, childVTreeFlags,
                flags, true, false, false, false,
                newInboundCrossLinkMap, newOutboundCrossLinkMap);
            parseVirtualNodes(parser, literalRoot, null, newInboundVirtualLinkSet, false, rootVirtualNodeSet);
        }
        return rootVirtualNodeSet;
    }

    /**
     * Does nothing unless RESOLUTION_FLAG_RESOLVE (0x8) is set; for example, flags 0x4 alone
     * return at once. Otherwise it parses the subtree with resolution settings and marks this
     * vtree resolved, with events suppressed meanwhile.
     */
    protected void resolveVirtualSubTree(VObject virtualRoot, int resolutionFlags)
    {
        boolean resolve = (resolutionFlags & RESOLUTION_FLAG_RESOLVE) != 0;
        if (!resolve)
        {
            return;
        }
        isResolving = true;
        try
        {
            Node literalRoot = virtualRoot.getLiteralNode();
            VDom.assertThat(literalRoot != null);
            VDomain domain = virtualRoot.getDomain();
            VDom.assertThat(domain != null);
            VTree vtree = domain.getVTree();
            // The domain's vtree must not be resolved yet, so a tree is resolved only once.
            VDom.assertThat(vtree != null && !vtree.isResolved);
            VDocument document = vtree.virtualDocument;
            VParser parser = document.makeParser();
            parser.initializeResolution(literalRoot, vtree, resolutionFlags);
            parseVirtual(virtualRoot, true, parser, null);
            // Set only after parsing completes. If parsing throws, isResolved stays false while
            // isResolving is still reset.
            isResolved = true;
        }
        finally
        {
            isResolving = false;
        }
    }

    /**
     * Each entry must be the root node of its own domain, and unlinkVirtualRoot is called on that
     * domain.
     */
    private void unlinkRootVirtualNodes(Set rootVirtualNodeSet)
    {
        for (Iterator iter = rootVirtualNodeSet.iterator(); iter.hasNext(); )
        {
            VObject rootVirtualNode = (VObject) iter.next();
            VDomain domain = rootVirtualNode.getDomain();
            VDom.assertThat(domain.getRootNode() == rootVirtualNode);
            domain.unlinkVirtualRoot();
        }
    }

    /**
     * Splits each shadow node that is not already a domain root off its domain, into a new domain
     * owned by childVTree. If the split domain was the parent's primary one, the new domain
     * becomes the child's primary.
     */
    private void transferSubTreesToNewDomains(Node root,
        Set shadowVirtualNodeSet, VTree childVTree, VTree parentVTree)
    {
        for (Iterator iter = shadowVirtualNodeSet.iterator(); iter.hasNext(); )
        {
            VObject shadowVirtualNode = (VObject) iter.next();
            if (!shadowVirtualNode.isDomainRootNode())
            {
                VDom.assertThat(shadowVirtualNode.getLiteralNode() == root);
                VDom.assertThat(root == shadowVirtualNode.getLiteralNode());
                VDomain oldDomain = shadowVirtualNode.getDomain();
                VDomain newDomain = oldDomain.removeSubTree(root, childVTree);
                if (oldDomain == parentVTree.getPrimaryDomain())
                {
                    childVTree.setPrimaryDomain(newDomain);
                }
            }
        }
    }

    /**
     * Turns each resolver's link back into a free radical through removeTarget.
     */
    private void removeTargets(final Collection resolverCollection)
    {
        for (Iterator iterator = resolverCollection.iterator();
            iterator.hasNext(); )
        {
            VDocumentLinkResolver resolver = (VDocumentLinkResolver)
                iterator.next();
            removeTarget(resolver);
        }
    }

    /**
     * The order matters. Domains created by cross links are unlinked first, then the shadow
     * subtrees are split into new domains, then the state is moved with removeSubTree. Only after
     * that do inbound links lose their targets, once those targets have left this vtree.
     */
    private void removeVirtualSubTree(Node literalRoot,
        CrossLinkMaps crossLinkMaps, Set shadowVirtualNodeSet,
        Set rootVirtualNodeSet, VTree childVTree, VTree parentVTree)
    {
        if (rootVirtualNodeSet != null)
        {
            unlinkRootVirtualNodes(rootVirtualNodeSet);
        }
        transferSubTreesToNewDomains(literalRoot, shadowVirtualNodeSet,
            childVTree, parentVTree);
        Map outboundCrossLinkMap = crossLinkMaps != null ?
            crossLinkMaps.outboundCrossLinkMap : null;
        parentVTree.removeSubTree(childVTree, literalRoot,
            outboundCrossLinkMap);
        Map inboundCrossLinkMap = crossLinkMaps != null ?
            crossLinkMaps.inboundCrossLinkMap : null;
        if (inboundCrossLinkMap != null)
        {
            removeTargets(inboundCrossLinkMap.values());
        }
        // The literal node is unregistered from the document last, after all virtual state has
        // moved.
        parentVTree.virtualDocument.removeLiteralNode(literalRoot);
    }

    /**
     * Returns the pending record once. A second call before another setInsertionInformation
     * returns null.
     */
    private InsertionInformation getAndClearInsertionInformation(Node root)
    {
        InsertionInformation ii = insertionInformation;
        insertionInformation = null;
        return ii;
    }

    /**
     * Builds a record without child and parent, so isNodeInsertion is false and only the flags are
     * used.
     */
    InsertionInformation makeAttributeInsertion(int flags)
    {
        return makeInsertion(null, null, flags);
    }

    /**
     * Checks that both nodes share a document, that the child cannot be a link, and that a
     * resolved child is not going into an unresolved parent. Each check fails with a DOMException
     * before any record is made.
     */
    protected InsertionInformation makeNodeInsertion(VObject child,
        VObject parent, int flags)
    {
        if (!(child instanceof VObject))
        {
            throw new DOMException(DOMException.WRONG_DOCUMENT_ERR,
                "Wrong document");
        }
        VDocument virtualDocument;
        if ((virtualDocument = child.getVirtualDocument()) !=
            parent.getVirtualDocument())
        {
            throw new DOMException(DOMException.WRONG_DOCUMENT_ERR,
                "Wrong document");
        }
        if (virtualDocument.isNodePotentialLink(child))
        {
            throw new DOMException(DOMException.NOT_SUPPORTED_ERR,
                "Inserting a link node in a virtual document");
        }
        if (child.getVTree().isResolved() && !parent.getVTree().isResolved())
        {
            throw new DOMException(DOMException.NOT_SUPPORTED_ERR,
                "Can't insert a resolved child into an unresolved parent");
        }
        return makeInsertion(child, parent, flags);
    }

    private InsertionInformation makeInsertion(VObject child,
        VObject parent, int flags)
    {
        // No insertion information is made while the vtree is resolving.
        if (isResolving)
        {
            return null;
        }
        InsertionInformation ii = new InsertionInformation(child, parent, flags);
        // Flags 0x1 or 0x2 require this vtree to be resolved. For example, flags 0x1 on an
        // unresolved vtree throw, while flags 0 are accepted.
        if (!isResolved && (ii.isChildHasLinks() ||
            ii.isResolveParentLinks()))
        {
            throw new DOMException(DOMException.NOT_SUPPORTED_ERR,
                "Can't find links when parent is not resolved.");
        }
        return ii;
    }

    /**
     * Replaces any record not yet consumed.
     */
    void setInsertionInformation(InsertionInformation insertionInformation)
    {
        this.insertionInformation = insertionInformation;
    }

    /**
     * Pairs, for one subtree, the links leaving it and the links entering it. Each map goes from
     * link node to resolver and is null when empty.
     */
    class CrossLinkMaps
    {
        Map outboundCrossLinkMap;
        Map inboundCrossLinkMap;
    }

    /**
     * Collects each enumerated link whose target passes the set test into a map that is created
     * lazily. getCrossLinkMap returns null when no link passed.
     */
    private class LinksClosure extends SparseSet.EnumerationClosure
    {
        private Set targetSet;
        private boolean checkInTargetSet;
        private Map crossLinkMap;

        /**
         * Constructs a closure that collects the links whose targets are
         * (or, if checkInTargetSet is false, are not) in the target set.
         **/
        LinksClosure(Set targetSet, boolean checkInTargetSet)
        {
            this.targetSet = targetSet;
            this.checkInTargetSet = checkInTargetSet;
        }

        public void perform(Node link)
        {
            VDocumentLinkResolver resolver = getLinkResolver(link);
            Node target = resolver.getTarget();
            // && binds tighter than ||, giving two alternatives. With checkInTargetSet true a link
            // counts when its target is in targetSet. With false it counts when the set is null or
            // lacks the target.
            if (checkInTargetSet && targetSet != null &&
                targetSet.contains(target) ||
                !checkInTargetSet && (targetSet == null ||
                !targetSet.contains(target)))
            {
                if (crossLinkMap == null)
                {
                    crossLinkMap = new HashMap();
                }
                crossLinkMap.put(link, resolver);
            }
        }

        Map getCrossLinkMap()
        {
            return crossLinkMap;
        }

    }

    /**
     * Returns the targets inside the specified subtree, or null if there
     * are none.
     **/
    private Set findTargets(final Node childRoot)
    {
        SparseSet sparseTargetSet = this.sparseTargetSet;
        if (sparseTargetSet == null)
        {
            return null;
        }
        // Skips enumeration entirely when no target lies in or under childRoot.
        if (sparseTargetSet.containsSelfOrDescendant(childRoot))
        {
            final Set finalTargetSet = new HashSet();
            enumerateSparseTargets(childRoot,
                new SparseSet.EnumerationClosure()
            {
                public void perform(Node target)
                {
                    finalTargetSet.add(target);
                }
            });
            return finalTargetSet;
        }
        else
        {
            // None of the targets are inside the child root.
            return null;
        }
    }

    /**
     * This finds links from outside of the specified root node that point to
     * nodes inside of the root node's subtree -- an inbound link.
     **/
    private Map findInboundLinks(Node childRoot)
    {
        // Inbound links need both links and targets to exist in this vtree.
        if (sparseLinkSet == null ||
            sparseTargetSet == null)
        {
            return null;
        }
        else
        {
            Set targetSet = findTargets(childRoot);
            return targetSet != null ?
                findInboundLinks(childRoot, targetSet) :
                null;
        }
    }

    private Map findInboundLinks(final Node childRoot,
        Set targetSet)
    {
        SparseSet sparseLinkSet = this.sparseLinkSet;
        VDom.assertThat(sparseLinkSet != null);
        LinksClosure inboundCrossLinkClosure = new LinksClosure(
           targetSet, true);
        // Enumerates links from the vtree root rather than from childRoot, since inbound links lie
        // outside the subtree. Each link whose target is in targetSet is kept.
        sparseLinkSet.enumerate(root, childRoot, inboundCrossLinkClosure);
        return inboundCrossLinkClosure.getCrossLinkMap();
    }

    private Map findOutboundLinks(final Node childRoot,
        Set targetSet)
    {
        SparseSet sparseLinkSet = this.sparseLinkSet;
        VDom.assertThat(sparseLinkSet != null);
        LinksClosure outboundCrossLinkClosure = new LinksClosure(
            targetSet, false);
        // Walks only links under childRoot and keeps those whose targets are not among the
        // subtree's targets. With a null targetSet every link inside counts.
        sparseLinkSet.enumerate(childRoot, outboundCrossLinkClosure);
        return outboundCrossLinkClosure.getCrossLinkMap();
    }

    /**
     * Returns null when there are no links or targets at all, or when both directions come up
     * empty.
     */
    private CrossLinkMaps findCrossLinks(final Node childRoot)
    {
        if (sparseLinkSet == null ||
            sparseTargetSet == null)
        {
            return null;
        }
        Set targetSet = findTargets(childRoot);
        Map outboundCrossLinkMap = findOutboundLinks(childRoot, targetSet);
        Map inboundCrossLinkMap = targetSet != null ?
            findInboundLinks(childRoot, targetSet) :
            null;
        if (outboundCrossLinkMap == null && inboundCrossLinkMap == null)
        {
            return null;
        }
        CrossLinkMaps crossLinkMaps = new CrossLinkMaps();
        crossLinkMaps.outboundCrossLinkMap = outboundCrossLinkMap;
        crossLinkMaps.inboundCrossLinkMap = inboundCrossLinkMap;
        return crossLinkMaps;
    }

    /**
     * Tries to resolve each enumerated free radical against this vtree. Successes go into a
     * link-to-resolver map and, when addTargets is set, into a resolver set for later addTarget
     * calls. With attrTargetName set, only free radicals whose resolver names that attribute
     * target are tried.
     */
    private class ResolveNewLinksClosure extends SparseSet.EnumerationClosure
    {
        private Map newLinkToLinkResolverMap;
        private Set targetResolverSet;
        private boolean addTargets;
        private String attrTargetName;

        ResolveNewLinksClosure(boolean addTargets, String attrTargetName)
        {
            this.addTargets = addTargets;
            this.attrTargetName = attrTargetName;
        }

        public void perform(Node freeRadical)
        {
            VDocumentLinkResolver resolver = getLinkResolver(freeRadical);
            String resolverAttrTargetName =  resolver.getAttributeTargetName();
            // A mismatching name yields null without calling resolve; for example, attrTargetName
            // "a" skips resolvers whose attribute target name is "b".
            Node target = attrTargetName != null &&
                !attrTargetName.equals(resolverAttrTargetName)
                ? null
                : resolver.resolve(VTree.this);
            if (target != null)
            {
                Node link = freeRadical;
                if (addTargets)
                {
                    if (targetResolverSet == null)
                    {
                        targetResolverSet = new HashSet();
                    }
                    targetResolverSet.add(resolver);
                }
                if (newLinkToLinkResolverMap == null)
                {
                    newLinkToLinkResolverMap = new HashMap();
                }
                newLinkToLinkResolverMap.put(link, resolver);
            }
        }

        Set getTargetResolvers()
        {
            return targetResolverSet;
        }

        Map getNewLinksToLinkResolvers()
        {
            return newLinkToLinkResolverMap;
        }

    }

    private Map resolveNewLinks(boolean addTargets, Node child)
    {
        // A global XUI switch can turn this resolution off entirely.
        if (XUI.getSkipResolveNewLinks())
        {
            return null;
        }
        if (sparseFreeRadicalSet == null)
        {
            return null;
        }
        // Only an attribute child restricts resolution to links naming that attribute. An element
        // or a null child lets every free radical be tried.
        String attrName = child != null && child.getNodeType() ==
            Node.ATTRIBUTE_NODE ?
            child.getNodeName() :
            null;
        ResolveNewLinksClosure closure = new ResolveNewLinksClosure(addTargets,
            attrName);
        // Enumerates every free radical under root. Targets are added only after enumeration,
        // because addTarget removes links from the free radical set being walked.
        enumerateSparseFreeRadicals(root, closure);
        Set targetResolverSet = closure.getTargetResolvers();
        if (targetResolverSet != null)
        {
            for (Iterator iterator = targetResolverSet.iterator();
                iterator.hasNext(); )
            {
                VDocumentLinkResolver resolver = (VDocumentLinkResolver)
                    iterator.next();
                addTarget(resolver);
            }
        }
        return closure.getNewLinksToLinkResolvers();
    }

    /**
     * Creates the set on first use and asserts that the node is not already in it. Callers store
     * the returned set back into their field.
     */
    private SparseSet addSparse(SparseSet sparseSet, Node link)
    {
        if (sparseSet == null)
        {
            sparseSet = new SparseSet(root);
        }
        VDom.assertThat(!sparseSet.contains(link));
        sparseSet.add(link);
        return sparseSet;
    }

    /**
     * Returns null once the set is empty, so the field can drop it.
     */
    private SparseSet removeSparse(SparseSet sparseSet, Node link)
    {
        VDom.assertThat(sparseSet != null);
        boolean removeResult = sparseSet.remove(link);
        VDom.assertThat(removeResult);
        return sparseSet.isEmpty() ? null : sparseSet;
    }

    /**
     * Adds the specified element id-element pair to the vtree's id maps.
     * Returns false if the id is already mapped.
     *
     * If the maps don't yet exist, they are created to add the mapping.
     **/
    boolean putIdElement(String elementId, Element idElement)
    {
        // The three structures are created together on first use. After that, an id already
        // present makes this return false and change nothing; the first call cannot collide
        // because the new map is empty.
        Map idToElementMap = this.idToElementMap;
        if (idToElementMap == null)
        {
            idToElementMap = new HashMap();
            this.idToElementMap = idToElementMap;
            elementToIdMap = new HashMap();
            this.elementToIdMap = elementToIdMap;
            sparseIdElementSet = new SparseSet(root);
            this.sparseIdElementSet = sparseIdElementSet;
        }
        else if (idToElementMap.containsKey(elementId))
        {
            return false;
        }
        elementToIdMap.put(idElement, elementId);
        idToElementMap.put(elementId, idElement);
        sparseIdElementSet.add(idElement);
        return true;
    }

    /**
     * Removes the element associated with the specified element id from the
     * id -> element map.
     *
     * If the map becomes empty as a result, the maps are discarded to reduce
     * the vtree's memory footprint.
     **/
    private void removeIdElement(String elementId)
    {
        // Requires the id to be mapped. The element also leaves the sparse set and the reverse
        // map.
        Map idToElementMap = this.idToElementMap;
        Object idElement = idToElementMap.remove(elementId);
        VDom.assertThat(idElement != null);
        boolean removeResult = sparseIdElementSet.remove(idElement);
        VDom.assertThat(removeResult);
        elementToIdMap.remove(idElement);
        if (idToElementMap.isEmpty())
        {
            this.sparseIdElementSet = null;
            this.idToElementMap = null;
            this.elementToIdMap = null;
        }
    }

    /**
     * Gets the element for the specified element id from the vtree's
     * id -> element map.
     *
     * Returns null if the map doesn't yet exist or it doesn't contain a
     * mapping.
     **/
    public Element getIdElement(String elementId)
    {
        Map map = idToElementMap;
        return map != null ? (Element) map.get(elementId) : null;
    }

    /**
     * Returns null when no id maps exist or when the element has no id.
     */
    private String getElementId(Element idElement)
    {
        Map map = elementToIdMap;
        String elementId = map != null ?
            (String) map.get(idElement) :
            null;
        return elementId;
    }

    /**
     * Creates a primary domain element version of the specified
     * element.
     **/
    Element makePrimaryDomainElement(Element idElement)
    {
        // Requires a primary domain to have been set.
        return primaryDomain.makeElement(idElement);
    }

    /**
     * Writes the field only when addSparse created a new set; the sibling add and remove helpers
     * follow the same pattern.
     */
    private void addSparseLink(Node link)
    {
        SparseSet oldSet = sparseLinkSet;
        SparseSet newSet = addSparse(oldSet, link);
        if (newSet != oldSet)
        {
            sparseLinkSet = newSet;
        }
    }

    private void removeSparseLink(Node link)
    {
        SparseSet oldSet = sparseLinkSet;
        SparseSet newSet = removeSparse(oldSet, link);
        if (newSet != oldSet)
        {
            sparseLinkSet = newSet;
        }
    }

    private void enumerateSparseLinks(Node enumerationRoot,
        SparseSet.EnumerationClosure closure)
    {
        SparseSet sparseSet = sparseLinkSet;
        if (sparseSet == null)
        {
            return;
        }
        sparseSet.enumerate(enumerationRoot, closure);
    }

    /**
     * Only the first link to a target adds it to the sparse set. For example, two links to T leave
     * T in the set once, with a count of two.
     */
    private void addSparseTarget(Node target)
    {
        if (sparseTargetCountCollection.add(target))
        {
            SparseSet oldSet = sparseTargetSet;
            SparseSet newSet = addSparse(oldSet, target);
            if (newSet != oldSet)
            {
                sparseTargetSet = newSet;
            }
        }
    }

    private void removeSparseTarget(Node target)
    {
        // Drops the target from the sparse set only when the count collection's remove returns
        // true, which the field comment ties to the last link to it going away.
        if (sparseTargetCountCollection.remove(target))
        {
            SparseSet oldSet = sparseTargetSet;
            SparseSet newSet = removeSparse(oldSet, target);
            if (newSet != oldSet)
            {
                sparseTargetSet = newSet;
            }
        }
    }

    private void enumerateSparseTargets(Node enumerationRoot,
        SparseSet.EnumerationClosure closure)
    {
        // All three enumerate helpers do nothing when their set is null, so callers need no null
        // test.
        SparseSet sparseTargetSet = this.sparseTargetSet;
        if (sparseTargetSet == null)
        {
            return;
        }
        sparseTargetSet.enumerate(enumerationRoot, closure);
    }

    private void addSparseFreeRadical(Node freeRadical)
    {
        SparseSet oldSet = sparseFreeRadicalSet;
        SparseSet newSet = addSparse(oldSet, freeRadical);
        if (newSet != oldSet)
        {
            sparseFreeRadicalSet = newSet;
        }
    }

    private void removeSparseFreeRadical(Node freeRadical)
    {
        SparseSet oldSet = sparseFreeRadicalSet;
        SparseSet newSet = removeSparse(oldSet, freeRadical);
        if (newSet != oldSet)
        {
            sparseFreeRadicalSet = newSet;
        }
    }

    private void enumerateSparseFreeRadicals(Node enumerationRoot,
        SparseSet.EnumerationClosure closure)
    {
        SparseSet sparseFreeRadicalSet = this.sparseFreeRadicalSet;
        if (sparseFreeRadicalSet == null)
        {
            return;
        }
        sparseFreeRadicalSet.enumerate(enumerationRoot, closure);
    }

    private AttributeLinkOwnerElementInformation
        getAttributeLinkOwnerElementInformation(Element owner)
    {
        Map map = ownerElementInformationMap;
        if (map == null)
        {
            return null;
        }
        return (AttributeLinkOwnerElementInformation) map.get(owner);
    }

    /**
     * Acts on attribute links only. It records the attribute under its owner element's
     * AttributeLinkOwnerElementInformation using the resolver's link name, and logs a severe
     * message when the owner already has a real attribute of that name.
     */
    private void addLinkInformation(VDocumentLinkResolver resolver)
    {
        Node link = resolver.getLink();
        if (link.getNodeType() == Node.ATTRIBUTE_NODE)
        {
            Attr attrLink = (Attr) link;
            Element owner = attrLink.getOwnerElement();
            Map map = ownerElementInformationMap;
            if (map == null)
            {
                map = new HashMap();
                ownerElementInformationMap = map;
            }
            AttributeLinkOwnerElementInformation info =
                (AttributeLinkOwnerElementInformation) map.get(owner);
            if (info == null)
            {
                info = new AttributeLinkOwnerElementInformation();
                map.put(owner, info);
            }
            String linkName = resolver.getAttributeLinkName();
            String linkPrefix = null;
            String linkNamespaceURI = null;
            // The conflict check looks up the link name with a null namespace.
            Attr conflictAttr = owner.getAttributeNodeNS(linkNamespaceURI,
                linkName);
            if (conflictAttr != null)
            {
                logn(Level.SEVERE,
                    "A link (\'" + attrLink + "\') conflicts " +
                        "with an " + "attribute (\'" + conflictAttr + "\').",
                    null, new VErrorObject(owner), "LINK_ATTRIBUTE_CONFLICT_WARNING");
            }
            if (linkNamespaceURI != null)
            {
                info.addAttributeLinkNS(attrLink, linkPrefix + linkName,
                    linkNamespaceURI, linkName);
            }
            else
            {
                info.addAttributeLink(attrLink, linkName);
            }
        }
    }

    /**
     * Uses the resolver's recorded owner rather than the attribute's current owner. When
     * removeAttributeLink returns true, the owner's entry is dropped, and the whole map when it
     * empties.
     */
    private void removeLinkInformation(VDocumentLinkResolver resolver)
    {
        Node link = resolver.getLink();
        if (link.getNodeType() == Node.ATTRIBUTE_NODE)
        {
            Attr attrLink = (Attr) link;
            Element owner = resolver.getLinkParentOrOwner();
            AttributeLinkOwnerElementInformation info =
                getAttributeLinkOwnerElementInformation(owner);
            VDom.assertThat(info != null);
            String linkName = resolver.getAttributeLinkName();
            if (info.removeAttributeLink(attrLink, linkName))
            {
                Map map = ownerElementInformationMap;
                map.remove(owner);
                if (map.size() == 0)
                {
                    ownerElementInformationMap = null;
                }
            }
        }
    }

    /**
     * Returns false when the owner has no attribute link information.
     */
    boolean isAttributeLink(Element owner, Attr attr)
    {
        AttributeLinkOwnerElementInformation info =
            getAttributeLinkOwnerElementInformation(owner);
        return info != null ? info.isAttributeLink(attr) : false;
    }

    /**
     * This and the two following lookups delegate to the owner's information and return null when
     * the owner has none.
     */
    Attr getAttributeLink(Element owner, String linkName)
    {
        AttributeLinkOwnerElementInformation info = getAttributeLinkOwnerElementInformation(owner);
        return info != null ? info.getAttributeLink(linkName) : null;
    }

    Attr getAttributeLinkNS(Element owner, String linkNamespaceURI,
        String linkLocalName)
    {
        AttributeLinkOwnerElementInformation info = getAttributeLinkOwnerElementInformation(owner);
        return info != null ? info.getAttributeLinkNS(linkNamespaceURI, linkLocalName) : null;
    }

    Attr getLiteralAttributeLink(Element owner, String linkName)
    {
        AttributeLinkOwnerElementInformation info = getAttributeLinkOwnerElementInformation(owner);
        return info != null ?
            info.getLiteralAttributeLink(linkName) :
            null;
    }

    /**
     * Returns null only when no resolvers exist at all; otherwise the link must have a resolver.
     */
    Element getAttributeLinkOwnerElement(Attr link)
    {
        Map map = linkToLinkResolverMap;
        if (map == null)
        {
            return null;
        }
        VDocumentLinkResolver resolver = (VDocumentLinkResolver) map.get(link);
        return resolver.getLinkParentOrOwner();
    }

    /**
     * Returns the resolver of a link or free radical, or null when the node has none.
     */
    VDocumentLinkResolver getLinkResolver(Node link)
    {
        Map map = linkToLinkResolverMap;
        if (map == null)
        {
            return null;
        }
        return (VDocumentLinkResolver) map.get(link);
    }

    /**
     * Each link node may be registered once. Replacing an existing key fails the assertion.
     */
    private void addLinkResolver(VDocumentLinkResolver resolver)
    {
        Map map = linkToLinkResolverMap;
        if (map == null)
        {
            map = new HashMap();
            linkToLinkResolverMap = map;
        }
        VDocumentLinkResolver oldResolver = (VDocumentLinkResolver)
            map.put(resolver.getLink(), resolver);
        // The addLinkResolver method shouldn't replace link keys.
        VDom.assertThat(oldResolver == null);
    }

    /**
     * The link must have a resolver, so removing twice fails the assertion.
     */
    private VDocumentLinkResolver removeLinkResolver(Node link)
    {
        Map map = linkToLinkResolverMap;
        VDom.assertThat(map != null);
        VDocumentLinkResolver resolver =
            (VDocumentLinkResolver) map.remove(link);
        // The link must have had a resolver.
        VDom.assertThat(resolver != null);
        return resolver;
    }

    /**
     * Registers a resolved link everywhere: resolver map, link set, target count and set, xid
     * resolver map and attribute link information. removeLink undoes the same steps.
     */
    void addLink(VDocumentLinkResolver resolver)
    {
        Node link = resolver.getLink();
        Node target = resolver.getTarget();
        VDom.assertThat(target != null);
        addLinkResolver(resolver);
        addSparseLink(link);
        addSparseTarget(target);
        String expression = resolver.getXPathString();
        putResolver(expression, resolver);
        addLinkInformation(resolver);
    }

    /**
     * Removes the link from every structure addLink filled and returns its resolver.
     */
    private VDocumentLinkResolver removeLink(Node link)
    {
        VDocumentLinkResolver resolver = removeLinkResolver(link);
        Node target = resolver.getTarget();
        VDom.assertThat(target != null);
        removeSparseLink(link);
        removeSparseTarget(target);
        String expression = resolver.getXPathString();
        removeResolver(expression);
        removeLinkInformation(resolver);
        return resolver;
    }

    /**
     * Only expressions starting with "xid(" are indexed. For example, "xid(a)" is stored and "/b"
     * is ignored, and a later link with the same expression replaces the earlier one.
     */
    private void putResolver(String expression, VDocumentLinkResolver linkResolver)
    {
        if (!expression.startsWith("xid("))
        {
            return;
        }
        Map resolverMap = this.resolverMap;
        if (resolverMap == null)
        {
            this.resolverMap = resolverMap = new HashMap(1);
        }
        resolverMap.put(expression, linkResolver);
    }

    /**
     * Non-xid expressions always return null, since putResolver never stores them.
     */
    VDocumentLinkResolver getResolver(String expression)
    {
        Map resolverMap = this.resolverMap;
        if (resolverMap != null && expression.startsWith("xid("))
        {
            return (VDocumentLinkResolver) resolverMap.get(expression);
        }
        else
        {
            return null;
        }
    }

    /**
     * Removes by expression, so it drops whichever resolver now holds that key.
     */
    private void removeResolver(String expression)
    {
        if (resolverMap == null || !expression.startsWith("xid("))
        {
            return;
        }
        else
        {
            resolverMap.remove(expression);
        }
    }

    /**
     * Promotes a free radical that has just gained a target to a link. It leaves the free radical
     * set and joins the link and target sets, while its resolver stays in linkToLinkResolverMap.
     */
    void addTarget(VDocumentLinkResolver resolver)
    {
        Node link = resolver.getLink();
        Node target = resolver.getTarget();
        VDom.assertThat(target != null);
        removeSparseFreeRadical(link);
        addSparseLink(link);
        addSparseTarget(target);
        String expression = resolver.getXPathString();
        putResolver(expression, resolver);
        addLinkInformation(resolver);
    }

    /**
     * Reverse of addTarget. The target is read before resolver.removeTarget so it can still be
     * uncounted, and the link goes back to the free radicals.
     */
    private void removeTarget(VDocumentLinkResolver resolver)
    {
        Node link = resolver.getLink();
        Node target = resolver.getTarget();
        VDom.assertThat(target != null);
        resolver.removeTarget();
        removeSparseLink(link);
        removeSparseTarget(target);
        String expression = resolver.getXPathString();
        removeResolver(expression);
        addSparseFreeRadical(link);
        removeLinkInformation(resolver);
    }

    void addFreeRadical(VDocumentLinkResolver resolver)
    {
        addFreeRadical(resolver, false);
    }

    /**
     * hasTarget true is used for a removed link that keeps its target outside the subtree.
     * Otherwise the resolver must have no target.
     */
    private void addFreeRadical(VDocumentLinkResolver resolver,
        boolean hasTarget)
    {
        if (hasTarget)
        {
            VDom.assertThat(resolver.getTarget() != null);
        }
        else
        {
            VDom.assertThat(resolver.getTarget() == null);
        }
        addLinkResolver(resolver);
        addSparseFreeRadical(resolver.getLink());
    }

    /**
     * Removes the resolver entry and the sparse entry and returns the resolver.
     */
    private VDocumentLinkResolver removeFreeRadical(Node freeRadicalLink)
    {
        VDocumentLinkResolver resolver = removeLinkResolver(freeRadicalLink);
        removeSparseFreeRadical(resolver.getLink());
        return resolver;
    }

    /**
     * Tells links from free radicals by whether the resolver currently has a target.
     * isLinkOrFreeRadical accepts both kinds.
     */
    boolean isLink(Node link)
    {
        Map map = linkToLinkResolverMap;
        if (map == null)
        {
            return false;
        }
        VDocumentLinkResolver resolver =
            (VDocumentLinkResolver) map.get(link);
        return resolver != null && resolver.getTarget() != null;
    }

    boolean isLinkOrFreeRadical(Node link)
    {
        Map map = linkToLinkResolverMap;
        if (map == null)
        {
            return false;
        }
        VDocumentLinkResolver resolver =
            (VDocumentLinkResolver) map.get(link);
        return resolver != null;
    }

}
