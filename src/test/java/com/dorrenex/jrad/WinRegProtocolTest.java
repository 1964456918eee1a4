/*
 * Exercises the xwinreg protocol through DataLayer against a Preferences subtree: keys read as
 * elements, values as attributes, and key names with a "#n" suffix become repeated elements of one
 * tag, ordered by n. Each test makes a fresh user node, points WinRegContextFactory's root
 * property at it, builds a DataLayer, and removes the node afterwards. Helpers build xwinreg URLs,
 * parse XML strings with DataLayer's own builder, and serialize nodes to compact single-quoted
 * strings for comparison. A "views/list" key holding listitem entries selects and orders a model's
 * children by a key attribute.
 */
package com.dorrenex.jrad;

import static org.junit.Assert.*;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.Hashtable;
import java.util.prefs.Preferences;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import com.dorrenex.jrad.dataman.DataLayer;
import com.dorrenex.jrad.winreg.WinRegContextFactory;

/**
 * xwinreg: models through DataLayer, as XUI calls it, on a registry root (a user preferences
 * node) that each test makes and removes. "m" is a one-level name, so its parent is the shared
 * initial context.
 */
public class WinRegProtocolTest {

    private Preferences root;
    private DataLayer dl;

    @Before
    public void setUp() throws Exception {
        // The nanoTime suffix gives each test its own node, so keys left by another run cannot
        // show up in this one.
        root = Preferences.userRoot().node("jradWinRegTest" + System.nanoTime());
        // Preferences.name() is only the last path segment; it equals the full path here because
        // root is a direct child of userRoot.
        System.setProperty(WinRegContextFactory.ROOT_PROPERTY, root.name());
        dl = new DataLayer();
    }

    @After
    public void tearDown() throws Exception {
        root.removeNode();
        // Flushing userRoot forces the removal through to the backing store, not just the
        // in-memory tree.
        Preferences.userRoot().flush();
    }

    private URL url(String path) throws Exception {
        return dl.newURL("xwinreg://localhost/" + path);
    }

    private Element parse(String xml) throws Exception {
        return dl.getDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }

    private static String xml(Node node) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        // The XML declaration is dropped and double quotes become single ones, so the expected
        // strings can be Java literals without escapes; this holds only because no test value
        // contains a quote.
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter out = new StringWriter();
        t.transform(new DOMSource(node), new StreamResult(out));
        return out.toString().replace('"', '\'');
    }

    private static Hashtable attrs(String name, String value) {
        Hashtable h = new Hashtable();
        h.put(name, value);
        return h;
    }

    @Test
    public void readsKeysAsElementsAndValuesAsAttributes() throws Exception {
        Preferences m = root.node("m");
        m.put("a", "1");
        // The "#1" suffix is dropped on read: item#1 reads back as an item element, and its sub#1
        // key nests as a sub element inside it.
        m.node("item#1").put("id", "x");
        m.node("item#1").node("sub#1").put("q", "2");
        m.node("item#2").put("id", "y");
        m.node("item#3").put("id", "z");
        // The view lists z before x and has no entry for y, which is why the getView result below
        // holds only item z and then item x.
        root.node("views/list/listitem#1").put("id", "z");
        root.node("views/list/listitem#2").put("id", "x");

        assertEquals("<m a='1'><item id='x'><sub q='2'/></item><item id='y'/><item id='z'/></m>",
                     xml(dl.get(url("m"))));
        // getAttributes gives the key's element with its values but none of its child keys.
        assertEquals("<m a='1'/>", xml(dl.getAttributes(url("m"))));
        assertEquals("<item id='y'/>", xml(dl.getChild(url("m"), "item", "id", "y")));
        assertEquals("<item id='x'><sub q='2'/></item>", xml(dl.get(url("m/item[@id='x']"))));
        // getChildren puts each child's id value into the text attribute of a listitem, in child
        // order.
        assertEquals("<list><listitem text='x'/><listitem text='y'/><listitem text='z'/></list>",
                     xml(dl.getChildren(url("m"), "id")));
        assertEquals("<m a='1'><item id='z'/><item id='x'><sub q='2'/></item></m>",
                     xml(dl.getView(url("m"), url("views/list"), "id")));
    }

    @Test
    public void findsAChildPastASiblingWithoutTheAttribute() throws Exception {
        // The first item has no id, so getChild must skip past it instead of stopping at the first
        // item.
        root.node("m/item#1").put("v", "1");
        root.node("m/item#2").put("id", "y");
        assertEquals("<item id='y'/>", xml(dl.getChild(url("m"), "item", "id", "y")));
    }

    @Test
    public void writesElementsAndAttributes() throws Exception {
        root.node("m");
        dl.put(url("m"), parse("<m a='1'><item id='x'/><item id='y'/></m>"));
        // The key is read through childrenNames()[0] rather than by the name "m", so this check
        // does not depend on the name the put stored under.
        assertEquals("1", root.node(root.childrenNames()[0]).get("a", null));

        dl.setAttributes(url("m"), attrs("b", "2"));
        dl.setChildAttributes(url("m"), "item", "id", "y", attrs("v", "9"));
        assertEquals("<m a='1' b='2'><item id='x'/><item id='y' v='9'/></m>", xml(dl.get(url("m"))));

        dl.remove(url("m"));
        assertEquals(0, root.childrenNames().length);

        // A put to a key that does not exist creates it, and its missing parent.
        dl.put(url("apps/m"), parse("<m c='3'/>"));
        assertEquals("<m c='3'/>", xml(dl.get(url("apps/m"))));

        // Mistakes are refused: a remove of a missing key, a malformed step, a filter on a missing key
        String[] wrong = {"apps/nope", "apps/m[@c='3", "grp[@id='g1']/item"};
        // Index 0 tries a remove and the others try a put. fail() throws an AssertionError, which
        // the JradException catch does not swallow, so any call that succeeds fails the test.
        for (int i = 0; i < wrong.length; i++) {
            try {
                if (i == 0) {
                    dl.remove(url(wrong[i]));
                } else {
                    dl.put(url(wrong[i]), parse("<item v='1'/>"));
                }
                fail(wrong[i]);
            } catch (JradException e) {
            }
        }
        // The refused puts left apps/m unchanged and created no key for the filtered path.
        assertEquals("<m c='3'/>", xml(dl.get(url("apps/m"))));
        assertFalse(root.nodeExists("grp[@id='g1']"));
    }

    @Test
    public void addsReplacesAndRemovesChildren() throws Exception {
        root.node("m");
        dl.addChild(url("m"), parse("<item id='x'/>"));
        dl.addChild(url("m"), parse("<item id='y'/>"));
        dl.addChild(url("m"), parse("<item id='z'/>"));
        // replaceChild swaps the whole item whose id is z, which adds v and keeps its position
        // after y.
        dl.replaceChild(url("m"), parse("<item id='z' v='new'/>"), "item", "id", "z");
        dl.removeChild(url("m"), "item", "id", "x");
        assertEquals("<m><item id='y'/><item id='z' v='new'/></m>", xml(dl.get(url("m"))));
    }

    @Test
    public void keepsAViewOfChildren() throws Exception {
        root.node("m");
        root.node("views/list");
        URL view = url("views/list");
        // putView writes the children into m and a listitem per child, keyed by id, into the view;
        // item q keeps its w value.
        dl.putView(url("m"), parse("<m><item id='p'/><item id='q' w='1'/><item id='r'/></m>"), view, "id");
        dl.addChildToView(url("m"), parse("<item id='s'/>"), view, "id");
        dl.replaceChildInView(url("m"), parse("<item id='s' w='2'/>"), view, "item", "id", "s");
        dl.removeChildFromView(url("m"), view, "item", "id", "p");
        assertEquals("<m><item id='q' w='1'/><item id='r'/><item id='s' w='2'/></m>",
                     xml(dl.getView(url("m"), view, "id")));
        // The view stores the key value under id, whereas getChildren above reports it as text.
        assertEquals("<list><listitem id='q'/><listitem id='r'/><listitem id='s'/></list>",
                     xml(dl.get(view)));

        // Leaving a view leaves the children in place.
        dl.removeView(url("m"), view, "id");
        assertEquals("<list/>", xml(dl.get(view)));
        // The count of 4 matches p, q, r and s, so removeChildFromView took p out of the view
        // only, not out of m.
        assertEquals(4, dl.get(url("m")).getChildNodes().getLength());
    }

    /**
     * The timeout makes the test fail instead of hanging if removeView does not return.
     */
    @Test(timeout = 20000)
    public void removingAViewKeepsItsValues() throws Exception {
        // The view has its own value a and an entry for p, while m does not exist at all;
        // removeView drops the entries but keeps a.
        root.node("views/list").put("a", "1");
        root.node("views/list/listitem#1").put("id", "p");
        dl.removeView(url("m"), url("views/list"), "id");
        assertEquals("<list a='1'/>", xml(dl.get(url("views/list"))));
    }
}
