package com.dorrenex.funk.xui.vdom;

import com.dorroto.logging.Level;
import com.dorroto.logging.Logger;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.SwingUtilities;

import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Entity;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Maps literal DOM objects to virtual objects per domain and keeps the links between the virtual
 * and literal trees. Mapped virtual objects are held only weakly unless a strong mapping pins
 * them.
 */
public class VDomain {

  private static final Logger logger = Logger.getLogger(VDomain.class.getName());
  private static final Object cleanupLock = new Object();

  private static boolean cleanupPaused;

  /**
   * Keys are the live domains. Each value is a WeakReference to its own key, registered on
   * cleanupQueue, so collecting a domain also wakes the cleanup thread.
   */
  private static final Map domains = new WeakHashMap();
  private static final Lock domainsLock = new Lock();

  /**
   * Receives the weak references to domains and to mapped virtual objects, so any collection of
   * either triggers a cleanup pass.
   */
  private static final ReferenceQueue cleanupQueue = new ReferenceQueue();

  static {
    Thread thread = new Thread() {
      public void run() {
        // Thread to invoke the cleanup of stale references in our weak hash
        // maps. The actual cleanup is done as a synchronous event in the
        // AWT dispatch thread.
        while (true) {
          try {
            // Blocks until some registered reference has been cleared. An interrupt just resumes
            // waiting.
            cleanupQueue.remove();
          } catch (InterruptedException ex) {
              continue;
          }
          // Holding the pause flag here means a caller that paused cleanup delays this pass until
          // it resumes, and vice versa.
          pauseCleanup();
          while (true) {
            try {
              // The cleanup runs synchronously on the event dispatch thread, so it cannot
              // interleave with map access made from that thread.
              SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                  cleanup();
                }
              });
            } catch (InterruptedException ex) {
              continue;
            } catch (InvocationTargetException ex) {
              logger.log(Level.SEVERE, "Exception while cleaning domain references", ex);
              continue;
            }
            break;
          }
          resumeCleanup();
        }
      }
    };
    thread.setDaemon(true);
    thread.setPriority(Thread.MIN_PRIORITY);
    thread.start();
  }

  /**
   * Pause the thread that invokes the cleanup of stale references.
   *
   * While cleanup is paused, {@link #cleanup()} will not be invoked.
   * Also, a further {@link #pauseCleanup()} call will not return and cleanup
   * will not occur until a corresponding {@link #resumeCleanup()} call.
   */
  public static void pauseCleanup() {
    synchronized (cleanupLock) {
      // Not reentrant: a second pause blocks until resumeCleanup is called, even from the same
      // thread. Interrupts are ignored while waiting.
      while (cleanupPaused) {
        try {
          cleanupLock.wait();
        } catch (InterruptedException ex) {
        }
      }
      cleanupPaused = true;
      cleanupLock.notifyAll();
    }
  }

  /**
   * Resume the thread that invokes the cleanup of stale references.
   *
   * @see #pauseCleanup()
   */
  public static void resumeCleanup() {
    synchronized (cleanupLock) {
      cleanupPaused = false;
      cleanupLock.notifyAll();
    }
  }

  private static void cleanup() {
    // Drains every pending reference first, so many cleared references lead to a single sweep.
    while (cleanupQueue.poll() != null) {
    }
    synchronized (domainsLock) {
      for (Iterator iter1 = domains.keySet().iterator(); iter1.hasNext(); ) {
        VDomain domain = (VDomain) iter1.next();
        synchronized (domain.literalToVirtualMapLock) {
          for (Iterator iter2 = domain.literalToVirtualMap.values().iterator();
          iter2.hasNext(); ) {
            WeakReference ref = (WeakReference) iter2.next();
            // Removes only entries whose virtual object was collected. Entries with a live virtual
            // object stay in place.
            if (ref.get() == null)
              iter2.remove();
          }
        }
      }
    }
  }

  // Stands in for the missing root link node of root domains.
  private static final VObject MAGIC_ROOT_LINK_NODE = new VObject(null, null);

  private static class Lock {}

  private VTree vtree;
  // Invariant: vtree is the VTree owning this VDomain.

  // Invariants:
  //   rootNode != null
  //   rootNode.getDomain() == this
  // or
  //   rootNode == null after the domain has been uninitialized.
  private VObject rootNode;

  // Invariants:
  //   rootLinkNode == null
  //     this domain is not initialized.
  // or
  //   rootLinkNode == MAGIC_ROOT_LINK_NODE
  //     this domain is a root domain.
  // or
  //   rootLinkNode is the link node this domain hangs from.
  private VObject rootLinkNode;

  // Invariants:
  //   strongLiteralToVirtualMap != null
  //   strongLiteralToVirtualMap.get(literal) == virtual
  //     only if literalToVirtualMap.get(literal) == new WeakReference(virtual).
  //   This keeps the strongly held virtual objects alive.
  private Map strongLiteralToVirtualMap = new HashMap();

  // Invariants:
  //   literalToVirtualMap != null
  // Semantics:
  //   key is a literal DOM object.
  //   value is either
  //     (1) WeakReference(virtualDOMNode) or
  //     (2) virtualDOMNode
  private Map literalToVirtualMap = new WeakHashMap();
  private Lock literalToVirtualMapLock = new Lock();

  // Invariant: documentDomain is the domain whose root node is the virtual
  //            document; it is inherited from the parent domain.
  private VDomain documentDomain;

  // Invariants:
  //   sparseEventTargetSet is null when this domain has no event targets.
  private SparseSet sparseEventTargetSet;

  public VDomain(VTree vtree) {
    this(null, vtree);
  }

  public VDomain(VDomain parentDomain, VTree vtree) {
    synchronized (domainsLock) {
      // Registers before any field is set, so cleanup can already see this domain.
      domains.put(this, new WeakReference(this, cleanupQueue));
    }
    this.vtree = vtree;
    // A domain without a parent is its own document domain.
    setDocumentDomain(parentDomain != null ? parentDomain.getDocumentDomain() : this);
  }

  // Returns the VTree this VDomain belongs to.
  VTree getVTree() {
    return vtree;
  }

  // Associates this VDomain with another VTree.
  void setVTree(VTree vtree) {
    this.vtree = vtree;
  }

  boolean isRoot() {
    // Root domains hold the sentinel, which getRootLinkNode reports as null. Asserts if the domain
    // is not initialized.
    return getRootLinkNode() == null;
  }

  void makeRoot() {
    setRootLinkNode(null);
  }

  VDomain getDocumentDomain() {
    return documentDomain;
  }

  VDocument getVirtualDocument() {
    // It is an error to call this method if the root node of
    // getDocumentDomain() is not a VDocument.
    return (VDocument) getDocumentDomain().getRootNode();
  }

  private void setDocumentDomain(VDomain documentDomain) {
    this.documentDomain = documentDomain;
  }

  // It is an error to call this method if this domain has no root node.
  protected VObject getRootNode() {
    VObject node = rootNode;
    VDom.assertThat(node != null, "the root node must not be null");
    return node;
  }

  // This method does not preserve any invariants!  It initializes a
  // VDomain for VTree implementors!
  void setRootNode(VObject node) {
    VDom.assertThat(node != null, "the root node must not be null");
    VDom.assertThat(node.getDomain() == this, "the root node's domain must be this domain");
    rootNode = node;
    // The root node must be set before the VTree is told about this domain.
    vtree.addDomain(this);
  }

  // This method does not preserve any invariants!  It is part of
  // uninitializing a VDomain for VTree implementors!
  void unsetRootNode() {
    VDom.assertThat(rootNode != null);
    vtree.removeDomain(this);
    rootNode = null;
  }

  boolean isRootNode(VObject node) {
    return node == rootNode;
  }

  boolean isInitialized() {
    return rootLinkNode != null;
  }

  // This method does not preserve any invariants!  It is part of
  // uninitializing a VDomain for VTree implementors!
  void uninitialize() {
    rootLinkNode = null;
  }

  VObject getRootLinkNode() {
    VDom.assertThat(isInitialized());
    VObject node = rootLinkNode;
    VDom.assertThat(node != null, "the root link node must not be null");
    // The sentinel never leaks out: callers see null for a root domain.
    return node == MAGIC_ROOT_LINK_NODE ? null : node;
  }

  // This method does not preserve any invariants!  It initializes a non-root
  // VDomain or first step in setting up the root domain for VTree implementors.
  void setRootLinkNode(VObject node) {
    // A domain may only be linked once. Call uninitialize first to relink it.
    VDom.assertThat(!isInitialized());
    if (node != null) {
      rootLinkNode = node;
    } else {
      // A null argument means that the root link node should be MAGIC_ROOT_LINK_NODE.
      rootLinkNode = MAGIC_ROOT_LINK_NODE;
    }
    VDom.assertThat(isInitialized());
  }

  ReferenceQueue getOrMakeReferenceQueue() {
    return vtree.getOrMakeReferenceQueue();
  }

  void pollReferenceQueue() {
    vtree.pollReferenceQueue();
  }

  /**
   * Accepts both value forms described on literalToVirtualMap. Returns null when a weak reference
   * has been cleared.
   */
  private VObject getValueToVirtual(Object value) {
    if (value == null) {
      return null;
    } else if (value instanceof WeakReference) {
      return (VObject) ((WeakReference) value).get();
    } else {
      return (VObject) value;
    }
  }

  VObject getLiteralToVirtual(Object literal) {
    Object value;
    synchronized (literalToVirtualMapLock) {
      value = literalToVirtualMap.get(literal);
    }
    return getValueToVirtual(value);
  }

  // This method does not preserve any invariants!  It establishes a link
  // between virtual and literal DOM trees for VTree implementors!
  private void putLiteralToVirtual(Object literal, VObject virtual) {
    synchronized (literalToVirtualMapLock) {
      // Storing a plain weak mapping also drops any strong pin for this literal, which turns a
      // strong mapping back into a weak one.
      literalToVirtualMap.put(literal, new WeakReference(virtual, cleanupQueue));
    }
    strongLiteralToVirtualMap.remove(literal);
  }

  // This method does not preserve any invariants!  It removes a link between
  // virtual and literal DOM trees for VTree implementors!
  void removeLiteralToVirtual(Object literal) {
    synchronized (literalToVirtualMapLock) {
      literalToVirtualMap.remove(literal);
    }
    strongLiteralToVirtualMap.remove(literal);
  }

  // This method does not preserve any invariants!  It establishes a link
  // between virtual and literal DOM trees for VTree implementors!
  void putStrongLiteralToVirtual(Object literal, VObject virtual) {
    // Order matters: putLiteralToVirtual clears the strong entry, so the strong put must come
    // after it.
    putLiteralToVirtual(literal, virtual);
    strongLiteralToVirtualMap.put(literal, virtual);
  }

  public VObject getOrMakeVirtual(Object literal) {
    // A null literal maps to null. Otherwise the same literal returns the same virtual object for
    // as long as that object stays reachable.
    if (literal == null)
      return null;
    VObject virtual = getLiteralToVirtual(literal);
    if (virtual == null) {
      virtual = new VObject(literal, this);
      // New mappings are weak only. Nothing pins them except other references to the virtual
      // object.
      putLiteralToVirtual(literal, virtual);
      return virtual;
    } else {
      return virtual;
    }
  }

  void addEventTarget(VObject target) {
    if (sparseEventTargetSet == null)
      sparseEventTargetSet = new SparseSet(rootNode);
    sparseEventTargetSet.add(target);
  }

  void removeEventTarget(VObject target) {
    // The target must have been added before. The set is dropped once it is empty, to keep the
    // null-when-empty invariant.
    boolean wasRemoved = sparseEventTargetSet.remove(target);
    VDom.assertThat(wasRemoved);
    if (sparseEventTargetSet.size() == 0)
      sparseEventTargetSet = null;
  }

  void enumerateSparseEventTargets(VObject root, SparseSet.EnumerationClosure closure) {
    if (sparseEventTargetSet != null)
      sparseEventTargetSet.enumerate(root, closure);
  }

  // **** Virtual DOM construction methods called by the implementation of
  // **** the various DOM objects.

  Node makeNode(Node literalNode) {
    return getOrMakeVirtual(literalNode);
  }

  Attr makeAttribute(Attr literalAttr) {
    return getOrMakeVirtual(literalAttr);
  }

  CharacterData makeCharacterData(CharacterData literalCharacterData) {
    return getOrMakeVirtual(literalCharacterData);
  }

  Document makeDocument(Document literalDocument) {
    return getOrMakeVirtual(literalDocument);
  }

  DocumentType makeDocumentType(DocumentType literalDocumentType) {
    return getOrMakeVirtual(literalDocumentType);
  }

  Element makeElement(Element literalElement) {
    return getOrMakeVirtual(literalElement);
  }

  Entity makeEntity(Entity literalEntity) {
    return getOrMakeVirtual(literalEntity);
  }

  NamedNodeMap makeNamedNodeMap(NamedNodeMap literalNamedNodeMap) {
    return getOrMakeVirtual(literalNamedNodeMap);
  }

  NodeList makeNodeList(NodeList literalNodeList) {
    return getOrMakeVirtual(literalNodeList);
  }

  Text makeText(Text literalText) {
    return getOrMakeVirtual(literalText);
  }

  // **** Domain construction, destruction or fusion

  // This method does not preserve any invariants!  It makes this a root
  // domain with the given root node for VTree implementors!
  void initializeVirtualRoot(VObject root) {
    // Asserts if the domain is already initialized (see setRootLinkNode). The root's domain must
    // already be this domain.
    Node literalRoot = root.getLiteralNode();
    makeRoot();
    setRootNode(root);
    // Root mappings are strong, so a root stays alive while its domain exists.
    putStrongLiteralToVirtual(literalRoot, root);
  }

  // This method does not preserve any invariants!  It undoes
  // initializeVirtualRoot for VTree implementors!
  void uninitializeVirtualRoot(VObject root) {
    uninitialize();
    unsetRootNode();
  }

  // This method does not preserve any invariants!  It is called to unlink a
  // domain from the domain above for VTree implementors!
  void unlinkVirtualRoot() {
    // Remove the root link node's literal from its domain's literalToVirtualMap.
    VObject rootLinkNode = getRootLinkNode();
    // Fails for root domains, because getRootLinkNode returns null for them.
    VDom.assertThat(rootLinkNode != null);
    rootLinkNode.getDomain().removeLiteralToVirtual(rootLinkNode.getLiteral());
    // setRootLinkNode asserts an uninitialized domain, so this must come before makeRoot.
    uninitialize();
    makeRoot();
  }

  private void transferVirtualToDomain(Object literal,
      VObject virtual,
      boolean isStrong,
      VDomain newDomain) {
    if (virtual.getDomain() == this) {
      // virtual belongs to this domain.
      virtual.setDomain(newDomain);
    } else {
      // Otherwise the literal must be a link node.
      VDom.assertThat(literal instanceof Node);
      VDom.assertThat(vtree.isLink((Node) literal));
    }
    // Whether the mapping was strong is preserved in the new domain.
    if (isStrong) {
      newDomain.putStrongLiteralToVirtual(literal, virtual);
    } else {
      newDomain.putLiteralToVirtual(literal, virtual);
    }
  }

  private Node getLiteralOwner(Object literal) {
    // Owned literals are classified by their owner node. Any other literal must be a Node.
    if (literal instanceof OwnedLiteral)
      return ((OwnedLiteral) literal).getOwner();
    else
      return (Node) literal;
  }

  // This method does not preserve any invariants!  It moves the mappings of
  // the subtree below root (or of all nodes) to another domain for VTree
  // implementors!
  protected void transferSubTreeTo(VObject root, VDomain newDomain, boolean allNodes) {
    SparseSet targetSet = sparseEventTargetSet;
    // Event targets move before the mappings. The receiving set is created, rooted at the new
    // domain's root node, only if something needs to move.
    if (targetSet != null && targetSet.containsSelfOrDescendant(root)) {
      if (newDomain.sparseEventTargetSet == null)
        newDomain.sparseEventTargetSet = new SparseSet(newDomain.rootNode);
      targetSet.transferSubTreeTo(root, newDomain.sparseEventTargetSet);
    }
    Node literalRoot = root.getLiteralNode();
    synchronized (literalToVirtualMapLock) {
      for (Iterator iterator = literalToVirtualMap.entrySet().iterator(); iterator.hasNext(); ) {
        Map.Entry entry = (Map.Entry) iterator.next();
        Object literal = entry.getKey();
        Object value = entry.getValue();
        VObject virtual = getValueToVirtual(value);
        boolean isStrong = strongLiteralToVirtualMap.containsKey(literal);
        // Mappings whose virtual object was already collected are left for cleanup to remove.
        if (virtual != null) {
          // Owner lookup is skipped when every mapping moves anyway.
          Node owner = !allNodes ? getLiteralOwner(literal) : null;

          if (allNodes || VDom.isNodeDescendantOrSelf(owner, literalRoot)) {
            // Remove link from iterator.
            iterator.remove();
            strongLiteralToVirtualMap.remove(literal);

            transferVirtualToDomain(literal, virtual, isStrong, newDomain);
          }
        }
      }
    }
  }

  // This method does not preserve any invariants!  It merges the child domain
  // rooted at literalRoot back into this domain for VTree implementors!
  void insertSubTree(Node literalRoot, VDomain childDomain) {
    // The root literal node must have a virtual mapping in the child domain.
    VObject root = childDomain.getLiteralToVirtual(literalRoot);
    VDom.assertThat(root != null);

    childDomain.transferSubTreeTo(root, this, true);
    // The child ends with no root node and is removed from its VTree.
    childDomain.uninitializeVirtualRoot(root);
  }

  // This method does not preserve any invariants!  It moves the subtree
  // rooted at literalRoot into a new child domain for VTree implementors!
  VDomain removeSubTree(Node literalRoot, VTree vtree) {
    VDomain childDomain = vtree.makeDomain(this);

    VObject root = getLiteralToVirtual(literalRoot);
    VDom.assertThat(root != null);
    // The root mapping is removed here so the transfer below does not move it again. That second
    // move would replace the strong root mapping in the child with a weak one.
    removeLiteralToVirtual(literalRoot);
    // initializeVirtualRoot asserts that the root node's domain is the child, so the domain must
    // be set first.
    root.setDomain(childDomain);
    childDomain.initializeVirtualRoot(root);

    transferSubTreeTo(root, childDomain, false);
    return childDomain;
  }

  // This method does not preserve any invariants!  It creates a new tree and
  // domain with a new virtual root for literalRoot for VTree implementors!
  VObject createVirtualRoot(Node literalRoot, int flags) {
    // Bit 8 requests resolving; bit 4 (finding links) requires bit 8.
    boolean resolve = (flags & 8) != 0;
    boolean findLinks = (flags & 4) != 0;
    // Example: flags 12 resolves and finds links, 8 only resolves, 0 does neither, 4 is rejected.
    if (!resolve && findLinks)
      throw new IllegalArgumentException("'flags' are inconsistent");

    // Requires the document domain's root to be a VDocument.
    VDocument document = getVirtualDocument();
    VTree newVTree = document.makeTree(literalRoot, true);

    VDomain newDomain = newVTree.makeDomain(this);
    VObject root = new VObject(literalRoot, newDomain);
    newDomain.initializeVirtualRoot(root);
    newVTree.setPrimaryDomain(newDomain);

    if (resolve)
      newVTree.resolveVirtualSubTree(root, flags);

    return root;
  }
}
