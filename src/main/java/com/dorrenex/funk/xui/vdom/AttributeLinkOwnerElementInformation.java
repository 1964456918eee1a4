/*
 * Keeps the attribute links of one owner element in a set and in three lookup maps: by the Attr's
 * own name, by a name the caller supplies, and by namespace and then local name. The NS add and
 * remove methods call the plain forms, then update the nested namespace map. Removal deletes a map
 * entry only while it still maps to that exact link, so a link added later under the same key
 * survives. Both remove methods report whether the set is now empty, so the caller can drop this
 * object.
 */
package com.dorrenex.funk.xui.vdom;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Attr;

/**
 * Information associated with an element which is the 'ownerElement'
 * of one or more 'attribute links' those attributes are not present in
 * the 'attributes' list of this element, but may be used as if they were.
 */

class AttributeLinkOwnerElementInformation {
    /**
     * The set alone decides membership and emptiness; the maps can hold fewer entries once a key
     * has been reused.
     */
    private Set attributeLinkSet = new HashSet(1);
    private Map literalNameToAttributeLinkMap = new HashMap(1);
    private Map nameToAttributeLinkMap = new HashMap(1);
    private Map namespaceToLocalNameToAttributeLinkMap = new HashMap(1);

    void addAttributeLink(Attr aLink, String name) {
	attributeLinkSet.add(aLink);
	literalNameToAttributeLinkMap.put(aLink.getName(), aLink);
	nameToAttributeLinkMap.put(name, aLink);
    }

    void addAttributeLinkNS(Attr aLink, String qname, String namespace, String localName) {
	addAttributeLink(aLink, qname);
	Map localNameToAttributeLinkMap = (Map)
	    namespaceToLocalNameToAttributeLinkMap.get(namespace);
	if (localNameToAttributeLinkMap == null) {
	    localNameToAttributeLinkMap = new HashMap();
	    namespaceToLocalNameToAttributeLinkMap.put(namespace, localNameToAttributeLinkMap);
	}
	localNameToAttributeLinkMap.put(localName, aLink);
    }

    boolean removeAttributeLink(Attr aLink, String name) {
	attributeLinkSet.remove(aLink);
	// Identity check: if a later link was stored under the same name, the entry now belongs to it
	// and is kept.
	if (literalNameToAttributeLinkMap.get(aLink.getName()) == aLink)
	    literalNameToAttributeLinkMap.remove(aLink.getName());
	if (nameToAttributeLinkMap.get(name) == aLink)
	    nameToAttributeLinkMap.remove(name);
	return attributeLinkSet.isEmpty();
    }

    /**
     * Expects the namespace to already have a nested map from addAttributeLinkNS, because the map
     * read at the next step is used without a null check.
     */
    boolean removeAttributeLinkNS(Attr aLink, String qname, String namespace, String localName) {
	boolean result = removeAttributeLink(aLink, qname);
	Map localNameToAttributeLinkMap = (Map)
	    namespaceToLocalNameToAttributeLinkMap.get(namespace);
	if (localNameToAttributeLinkMap.get(localName) == aLink)
	    localNameToAttributeLinkMap.remove(localName);
	// Drops the nested map once it is empty, so getAttributeLinkNS sees null for that namespace.
	if (localNameToAttributeLinkMap.size() == 0)
	    namespaceToLocalNameToAttributeLinkMap.remove(namespace);
	return result;
    }

    boolean isAttributeLink(Attr aLink) {
	return attributeLinkSet.contains(aLink);
    }

    Attr getAttributeLink(String name) {
	return (Attr)nameToAttributeLinkMap.get(name);
    }

    /**
     * HashMap accepts null keys, so a null namespace is looked up like any other. If nothing is
     * found there, a null namespace falls back to the plain name index. For example,
     * getAttributeLinkNS(null, "x") finds a link added with addAttributeLink(a, "x").
     */
    Attr getAttributeLinkNS(String namespace, String localName) {
	Map localNameToAttributeLinkMap = (Map)
	    namespaceToLocalNameToAttributeLinkMap.get(namespace);
	Attr aLink = (localNameToAttributeLinkMap != null) ?
	    (Attr)localNameToAttributeLinkMap.get(localName) : null;
        if (aLink != null)
            return aLink;
        else if (namespace == null)
            return getAttributeLink(localName);
        else
            return null;
    }

    /**
     * Looks up by the Attr's own getName(), not by the name the caller supplied when adding.
     */
    Attr getLiteralAttributeLink(String name) {
	return (Attr)literalNameToAttributeLinkMap.get(name);
    }
}
