/*
 * Tests DataLayer over the file, resource and rawfile schemes: reading an XML file, adding,
 * replacing and removing children by a key attribute, writing to a path whose directories do not
 * exist, reading through a supplied class loader, and reading a gzipped raw record file as a
 * proxy. The static helpers raw, RAW_ROWS, records and attributes are package visible because
 * DataLayerHttpTest serves and checks the same records. Every file lives in a JUnit
 * TemporaryFolder, so the tests leave nothing behind.
 */
package com.dorrenex.jrad.dataman;

import static org.junit.Assert.*;

import com.dorrenex.funk.xui.XUI;
import com.dorrenex.jrad.JradException;
import com.dorrenex.jrad.protocol.ResourceProtocol;
import com.dorroto.dom.BTreeParentElement;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DataLayerFileTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A RawHeader and its records: each field a u16 big-endian length and its UTF-8 bytes. */
    static byte[] raw(String... fields) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (String field : fields) {
            // The length is the count of UTF-8 bytes, not of chars: "rows" is written as 00 04
            // followed by its four bytes.
            byte[] b = field.getBytes("UTF-8");
            out.writeShort(b.length);
            out.write(b);
        }
        return bytes.toByteArray();
    }

    /**
     * These fields decode to the element tag rows and two records, 1 pear and 2 apple.
     */
    static final String[] RAW_ROWS = { "2", "0", "rows", "row", "2", "id", "name", "1", "pear", "2", "apple" };

    /** Reads the records behind a raw proxy as XUITableModel does, sorted by name: "id:name ...". */
    static String records(Node proxy) throws Exception {
        assertTrue(XUI.isProxy(proxy));
        BTreeParentElement parent = (BTreeParentElement) XUI.getProxy(proxy);
        // The records are sorted by name, so apple (id 2) comes before pear (id 1), giving "rows:
        // 2 apple 1 pear".
        parent.setDefaultComparator(new String[] { "name" }, new boolean[] { true });
        parent.readChildren();
        // The result is the proxy's tag followed by the id and name of each record, for example
        // "rows: 2 apple 1 pear".
        return ((Element) proxy).getTagName() + ":" + attributes(parent, "id", "name");
    }

    static String attributes(Node parent, String... names) {
        StringBuilder b = new StringBuilder();
        // Every child is cast to Element, and each value gets a leading space, so two people give
        // " 1 ann 2 bob".
        for (Node kid = parent.getFirstChild(); kid != null; kid = kid.getNextSibling()) {
            for (String name : names) {
                b.append(' ').append(((Element) kid).getAttribute(name));
            }
        }
        return b.toString();
    }

    private static Element person(DataLayer dl, String id, String name) {
        // Each person is created in a document of its own, so addChild and replaceChild receive
        // nodes from a document other than the file's.
        Element e = dl.getDocumentBuilder().newDocument().createElement("person");
        e.setAttribute("id", id);
        e.setAttribute("name", name);
        return e;
    }

    @Test
    public void fileReadsAndRewritesTheDocument() throws Exception {
        File file = tmp.newFile("people.xml");
        Files.writeString(file.toPath(), "<people><person id='1' name='ann'/><person id='2' name='bob'/></people>");
        DataLayer dl = new DataLayer();
        URL url = dl.newURL("file:" + file.getPath());

        // dl.get returns the root people element, so its children are read in file order.
        assertEquals(" 1 ann 2 bob", attributes(dl.get(url), "id", "name"));
        assertEquals("bob", dl.getChild(url, "person", "id", "2").getAttribute("name"));
        dl.addChild(url, person(dl, "3", "cy"));
        dl.replaceChild(url, person(dl, "1", "al"), "person", "id", "1");
        dl.removeChild(url, "person", "id", "2");
        // The second remove of id 2 finds no match and must throw JradException.
        try {
            dl.removeChild(url, "person", "id", "2");
            fail();
        } catch (JradException expected) {
        }
        assertEquals(" 1 al 3 cy", attributes(dl.get(url), "id", "name"));
        // getChildren with "name" gives a list element whose listitem children carry each name in
        // text.
        Element list = dl.getChildren(url, "name");
        assertEquals("list", list.getTagName());
        assertEquals(" al cy", attributes(list, "text"));

        // put makes the missing directories
        URL copy = dl.newURL("file:" + new File(tmp.getRoot(), "a/b/copy.xml").getPath());
        // Neither a nor b exists under the temp folder, so this put must create both before
        // writing copy.xml.
        dl.put(copy, dl.get(url));
        assertEquals(" al cy", attributes(dl.get(copy), "name"));
    }

    @Test
    public void putWritesAWholeDocument() throws Exception {
        DataLayer dl = new DataLayer();
        Document doc = dl.getDocumentBuilder().newDocument();
        Element person = doc.createElement("person");
        person.setAttribute("name", "ann");
        doc.appendChild(doc.createElement("people")).appendChild(person);
        URL url = dl.newURL("file:" + new File(tmp.getRoot(), "doc.xml").getPath());
        dl.put(url, doc);
        // get returns the root element, not the Document: a Document's first child would be
        // people, which has no name, and the result would be a single space.
        assertEquals(" ann", attributes(dl.get(url), "name"));
    }

    @Test
    public void resourceIsReadThroughTheClassLoaderXUIHandsOver() throws Exception {
        File dir = tmp.newFolder("cp", "data");
        Files.writeString(new File(dir, "r.xml").toPath(), "<r v='1'/>");
        DataLayer dl = new DataLayer();
        dl.putProperty(ResourceProtocol.CLASS_LOADER_PROPERTY,
            new URLClassLoader(new URL[] { dir.getParentFile().toURI().toURL() }, null));
        assertEquals("1", ((Element) dl.get(dl.newURL("resource:data/r.xml"))).getAttribute("v"));
    }

    @Test
    public void rawFileGivesAProxyOverItsRecords() throws Exception {
        File file = tmp.newFile("rows.raw");
        // try-with-resources closes the GZIPOutputStream, which writes the gzip trailer before the
        // file is read.
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(file))) {
            out.write(raw(RAW_ROWS));
        }
        DataLayer dl = new DataLayer();
        assertEquals("rows: 2 apple 1 pear", records(dl.get(dl.newURL("rawfile:" + file.getPath()))));
    }
}
