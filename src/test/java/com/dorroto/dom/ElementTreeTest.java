/*
 * Tests BTreeParentElement, a parent element that keeps its row children in a B-tree ordered by
 * their id attribute. The degree is 2, so inserting 40 rows and then removing 14 of them forces
 * the tree to restructure many times, and the test checks that the elements handed out still
 * answer for their own ids and link to their neighbours in order.
 */
package com.dorroto.dom;

import static org.junit.Assert.*;

import org.junit.Test;
import org.w3c.dom.Element;

public class ElementTreeTest
{
    /**
     * Elements handed out stay bound to their keys while splits, rotations and merges move the keys
     * between tree nodes.
     */
    @Test
    public void handedOutElementsFollowTheirKeys() throws Exception
    {
        BTreeParentElement parent = new BTreeParentElement(null, "rows", "rows", null, "row", "row",
            new String[] { "id" });
        parent.setDegree(2);
        parent.setDefaultComparator(new String[] { "id" }, new boolean[] { true });
        parent.setEmpty();
        Element proto = Xml.parse("<row/>").getDocumentElement();

        Element[] held = new Element[40];
        for (int i = 0; i < 40; i++)
        {
            // Because 7 and 40 share no factor, i * 7 % 40 gives each id from 0 to 39 exactly
            // once, in the scrambled order 0, 7, 14, 21, 28, 35, 2, and so on.
            int id = i * 7 % 40;
            // Padding to two digits makes string order match numeric order, so "07" sorts before
            // "14".
            proto.setAttribute("id", id < 10 ? "0" + id : "" + id);
            parent.add(proto);
            // proto is reused with a new id each time, so the element kept is the one read back at
            // proto's index, not proto itself.
            held[id] = (Element)parent.item(parent.getIndex(proto));
        }
        // Removes ids 0, 3, ..., 39, which is 14 rows, leaving 26.
        for (int id = 0; id < 40; id += 3) parent.remove(held[id]);

        assertEquals(26, parent.getLength());
        for (int id = 1; id < 40; id++)
        {
            if (id % 3 == 0) continue;
            assertSame(held[id], parent.item(parent.getIndex(held[id])));
            Element next = (Element)held[id].getNextSibling();
            // With multiples of 3 gone, the next survivor after id is id + 1, or id + 2 when id +
            // 1 is a multiple of 3; for example 5 is followed by 7, and 38 is last because 39 was
            // removed.
            if (id < 38) assertSame(held[id % 3 == 2 ? id + 2 : id + 1], next);
            else assertNull(next);
        }
    }
}
