/*
 * Identifies a dependent descriptor by its node and attribute name. Two keys are equal when both
 * parts are equal, and the hash XORs the hashes of both parts.
 */
package com.dorrenex.funk.xui;

import org.w3c.dom.Node;

class MappingDescriptorKey {
    Node node;
    String name;

    MappingDescriptorKey (Node node, String name) {
        this.node = node;
        this.name = name;
    }

    public int hashCode () {
        return node.hashCode() ^ name.hashCode();
    }

    public boolean equals (Object object) {
        if (object instanceof MappingDescriptorKey) {
            MappingDescriptorKey key = (MappingDescriptorKey) object;
            return key.node.equals(node) && key.name.equals(name);
        }
        else return false;
    }
}
