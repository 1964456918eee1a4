package com.dorroto.dom;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class BTreeParentElementTest
{
    private static void write(DataOutputStream out, String value) throws Exception
    {
        byte[] bytes = value.getBytes("UTF-8");
        out.writeShort(bytes.length);
        out.write(bytes);
    }

    @Test
    public void readsRecordsAfterRawHeaderAsSortedChildElements() throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The header's numbers are written as digit strings.
        String[] header = { "3", "0", "rows", "row", "2", "id", "name" };
        for (int i = 0; i < header.length; i++) write(out, header[i]);
        String[] records = { "1", "pear", "2", "apple", "3", "fig" };
        for (int i = 0; i < records.length; i++) write(out, records[i]);
        InputStream in = new ByteArrayInputStream(bytes.toByteArray());

        RawHeader rawHeader = new RawHeader();
        rawHeader.read(in);
        assertEquals(3, rawHeader.count);
        BTreeParentElement parent = new BTreeParentElement(rawHeader);
        parent.setInputStream(in);
        parent.setDefaultComparator(new String[] { "name" }, new boolean[] { true });
        parent.readChildren();

        assertFalse(parent.hasInputStream());
        assertEquals("rows", parent.getNodeName());
        assertEquals(3, parent.getLength());
        StringBuffer names = new StringBuffer();
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
        {
            Element row = (Element)child;
            assertEquals("row", row.getTagName());
            assertSame(parent, row.getParentNode());
            names.append(row.getAttribute("id")).append(row.getAttribute("name")).append(' ');
        }
        assertEquals("2apple 3fig 1pear ", names.toString());
        assertEquals(1, parent.getIndex(parent.getLastChild().getPreviousSibling()));
    }
}
