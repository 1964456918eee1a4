package com.dorrenex.funk.xui;

import com.dorrenex.funk.xui.vdom.VDomain;
import com.dorrenex.funk.xui.vdom.VObject;
import com.dorrenex.funk.xui.vdom.VTree;

import java.util.Map;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

/** A VTree for XUI.  It refuses to parse a subtree without resolving it
 *  and refuses to insert a parsed child into an unparsed parent. */
class XUITree extends VTree {
    /** This flag indicates that we are inserting a node we ignore. */
    public static final int INSERTION_FLAG_UNINTERESTING = 0x10;

    /** This flag indicates that parsing should happen during processing
        of the subtree. */
    public static final int RESOLUTION_FLAG_PARSE = 0x20;

    private boolean isParsed;

    XUITree(Node root, XUIDocument document) {
        super(root, document);
    }

    boolean isParsed() { return isParsed; }


    protected VDomain makeDomain(VDomain env) {
        return new XUIDomain((XUIDomain)env, this);
    }

    /**
     * Parsing also requires the resolve bit. For example, flags 0x28 are accepted but 0x20 alone
     * throws. The parsed mark is set only after the base resolution returns, so a failed
     * resolution leaves it unset.
     */
    protected void resolveVirtualSubTree(VObject rootV, int flags) {
        boolean shouldParse = (flags & RESOLUTION_FLAG_PARSE) != 0;
        boolean shouldResolve = (flags & RESOLUTION_FLAG_RESOLVE) != 0;
        if (shouldParse && !shouldResolve)
            throw new DOMException(DOMException.NOT_SUPPORTED_ERR,
                        "Can't parse node without resolving it");
        super.resolveVirtualSubTree(rootV, flags);
        if (shouldParse)
            isParsed = true;
    }


    /**
     * A parsed subtree may go only under a parsed parent; the other three combinations pass
     * straight through.
     */
    protected InsertionInformation makeNodeInsertion(VObject childV,
                                                   VObject parentV,
                                                   int flags)
    {
        XUITree childVTree = (XUITree)childV.getVTree();
        XUITree parentVTree = (XUITree)parentV.getVTree();
        if (childVTree.isParsed && !parentVTree.isParsed)
            throw new DOMException(DOMException.NOT_SUPPORTED_ERR,
                        "Can't insert a parsed child into an unparsed parent");
        return super.makeNodeInsertion(childV, parentV, flags);
    }



    /**
     * After the move, the destination tree takes on this tree's parsed state.
     */
    protected void removeSubTree(VTree destVTree, Node node, Map linkMap) {
        super.removeSubTree(destVTree, node, linkMap);
        ((XUITree)destVTree).isParsed = isParsed;
    }

}
