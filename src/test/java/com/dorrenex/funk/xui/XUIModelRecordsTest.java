/*
 * Checks record-level edits of a file-linked model: a cloned item is added, an item is replaced by
 * matching its id attribute, and another is removed. Each call runs on the event thread through
 * edt, and the result is checked twice: in the document with XUIPath, and in the file text read
 * back. The second test gives a replacement that has no key attribute, expects a ModelException,
 * and checks that neither the document nor the file changed.
 */
package com.dorrenex.funk.xui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Test;
import org.w3c.dom.Element;

/**
 * Adding, replacing and removing one record of a list model changes the model's data and
 * the data source alike, and does not mark the model modified.
 */
public class XUIModelRecordsTest extends ModelJobs
{
	@Test
	public void addsReplacesAndRemovesOneRecordLocallyAndAtTheSource() throws Exception
	{
		File items = file("<items><item id='a' v='1'/><item id='b' v='2'/></items>");
		final XUI xui = run("<model name='r'>" + link(items) + "</model>",
			new String[0]);
		final Element model = model(xui, "r");
		final Element root = xui.getDocument().getDocumentElement();

		edt(new Task()
		{
			public void run() throws Exception
			{
				// Item 1 is the record with id a; both clones below start from it, so each also
				// starts with id a.
				Element first = (Element) XUIPath.getNode(root, "model('r')/items/item[1]");
				Element added = (Element) first.cloneNode(true);
				// The id is changed to c so the added record does not collide with the key of item
				// a.
				added.setAttribute("id", "c");
				added.setAttribute("v", "3");
				xui.addModelDataChild(model, added);
				// The replacement keeps id a from the clone, so the key id picks item a as the
				// record to replace.
				Element replacement = (Element) first.cloneNode(true);
				replacement.setAttribute("v", "9");
				xui.replaceModelDataChild(model, replacement, "id");
				xui.removeModelDataChild(model,
					(Element) XUIPath.getNode(root, "model('r')/items/item[@id='b']"), "id");
			}
		});

		assertEquals("9", XUIPath.getString(root, "model('r')/items/item[@id='a']/@v"));
		// Order after the three calls: a, b, c after the add, then a, c after removing b, so
		// item[2] is the added record with v 3.
		assertEquals("3", XUIPath.getString(root, "model('r')/items/item[2]/@v"));
		assertEquals(2, XUIPath.getNodes(root, "model('r')/items/item").getLength());
		// Per the class comment, the state reads as valid then modified, and record edits leave
		// the model unmodified.
		assertEquals("true false", state(model));
		String saved = read(items);
		// The message is the saved text, so a failure shows the whole file; the check on "b"
		// catches any leftover attribute with the value b.
		assertTrue(saved, saved.contains("<item id=\"a\" v=\"9\"/>")
			&& saved.contains("<item id=\"c\" v=\"3\"/>") && !saved.contains("\"b\""));
	}

	@Test
	public void aReplacementWithoutTheKeyReplacesNoRecord() throws Exception
	{
		// The first item has no id, so a keyless replacement must not be matched against it
		// either.
		String data = "<items><item v='1'/><item id='b' v='2'/></items>";
		File items = file(data);
		final XUI xui = run("<model name='r'>" + link(items) + "</model>", new String[0]);
		final Element root = xui.getDocument().getDocumentElement();
		try {
			edt(new Task()
			{
				public void run() throws Exception
				{
					// Item 2 is the record with id b; dropping its id leaves the replacement
					// without the key.
					Element replacement = (Element) XUIPath.getNode(root, "model('r')/items/item[2]").cloneNode(true);
					replacement.removeAttribute("id");
					replacement.setAttribute("v", "9");
					xui.replaceModelDataChild(model(xui, "r"), replacement, "id");
				}
			});
			fail("a record without the key is replaced");
		} catch (ModelException expected) {
		}
		// The document keeps its first record as it was.
		assertEquals("1", XUIPath.getString(root, "model('r')/items/item[1]/@v"));
		// The file text must equal the exact string written at the start.
		assertEquals(data, read(items));
	}
}
