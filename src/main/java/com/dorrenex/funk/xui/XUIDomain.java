/*
 * A VDomain that also records which elements have bridges, using a SparseSet of elements plus an
 * element-to-bridge map. Both are created on the first addBridge and dropped to null when the last
 * bridge is removed. When a subtree moves to another domain, the bridges under it move first, into
 * structures created in the destination if needed. The superclass transfer runs after that.
 */
package com.dorrenex.funk.xui;

import com.dorrenex.funk.xui.vdom.SparseSet;
import com.dorrenex.funk.xui.vdom.VDomain;
import com.dorrenex.funk.xui.vdom.VObject;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

class XUIDomain extends VDomain
{
	private SparseSet sparseBridgeElementSet;
	private Map elementToBridgeMap;

	XUIDomain(XUITree tree)
	{
		this(null, tree);
	}

	XUIDomain(XUIDomain parentDomain, XUITree tree)
	{
		super(parentDomain, tree);
	}

	protected void transferSubTreeTo(
		VObject root, VDomain dest, boolean includeLast)
	{
		// The destination must itself be an XUIDomain, or this cast fails.
		XUIDomain xuiDest = (XUIDomain) dest; 
		SparseSet ss = sparseBridgeElementSet;
		// Bridge bookkeeping moves only when the set holds the subtree root or something beneath
		// it.
		if (ss != null && ss.containsSelfOrDescendant(root)) {
			if (xuiDest.sparseBridgeElementSet == null) {
				// A new destination set is rooted at the subtree being moved.
				xuiDest.sparseBridgeElementSet = new SparseSet(root);
				xuiDest.elementToBridgeMap = new HashMap();
			}
			ss.transferSubTreeTo(
				root,
				xuiDest.sparseBridgeElementSet,
				elementToBridgeMap,
				xuiDest.elementToBridgeMap);
		}			
		super.transferSubTreeTo(root, xuiDest, includeLast);
	}

	void addBridge(XUIBridge bridge)
	{
		if (sparseBridgeElementSet == null) {
			// The set is rooted at this domain's root node, and the map is created alongside it,
			// so the two are always null together.
			sparseBridgeElementSet = new SparseSet(getRootNode());
			elementToBridgeMap = new HashMap();
		}
		Element element = bridge.element;
		sparseBridgeElementSet.add(element);
		elementToBridgeMap.put(element, bridge);
	}

	XUIBridge getBridge(Element element)
	{
		// A null map means no bridges exist, so every lookup gives null.
		if (elementToBridgeMap == null) {
			return null;
		} else {
			return (XUIBridge) elementToBridgeMap.get(element);
		}
	}

	void removeBridge(Element element)
	{
		if (sparseBridgeElementSet == null) {
			// Throws whenever no bridge is registered, including after the last one has been
			// removed.
			throw new IllegalArgumentException(
				"Bridge can't be removed: it is not registered.");
		} else {
			sparseBridgeElementSet.remove(element);
			elementToBridgeMap.remove(element);
			// Once the last bridge is gone, both structures return to null, matching the state
			// before any addBridge.
			if (sparseBridgeElementSet.size() == 0) {
				sparseBridgeElementSet = null;
				elementToBridgeMap = null;
			}
		}
	}

}
