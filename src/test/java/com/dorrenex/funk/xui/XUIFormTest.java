/*
 * Drives a form end to end: it types a name, saves, checks the file on disk, types again and
 * resets. document() must run first because it sets the data field that the save check parses. The
 * button, type and click helpers each act on the Swing event thread and then call
 * XUITestSupport.settle.
 */
package com.dorrenex.funk.xui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Element;

public class XUIFormTest
{
	private File data;

	/**
	 * A frame with one text field linked to the name of the person in the file model, and the
	 * Save and Reset buttons of its panel.
	 */
	private File document() throws Exception
	{
		data = XUITestSupport.write("<person name='Ada'/>", ".xml");
		return XUITestSupport.write(
			"<c:JFrame xmlns:c='http://interdimensions.com/funk/xui/classnode'>"
			+ "<model name='person'><link ref='" + data.toURI() + "'/></model>"
			+ "<properties Title='Person' DefaultCloseOperation='DISPOSE_ON_CLOSE' Visible='true'/>"
			+ "<children><c:XUIDefaultPanel model='person'><children>"
			+ "<c:XUITextField><init><int value='20'/></init>"
			+ "<properties xui-ref.Text=\"model('person')/person/@name\"/></c:XUITextField>"
			+ "<c:XUIButtonsPanel><properties SaveReset='true'/></c:XUIButtonsPanel>"
			+ "</children></c:XUIDefaultPanel></children></c:JFrame>", ".xml");
	}

	@After
	public void closeAll() throws Exception
	{
		XUITestSupport.closeAll();
	}

	@Test
	public void saveWritesTheFileAndResetReadsItBack() throws Exception
	{
		XUITestSupport.run(document());
		final JTextField field = (JTextField) XUITestSupport.find(JTextField.class);
		final JButton save = button("Save");
		// Save starts disabled while the model is unchanged; typing enables it and a save disables
		// it again.
		assertFalse(save.isEnabled());

		type(field, "Grace");
		assertTrue(save.isEnabled());
		click(save);
		// A separate parser reads the file, so the check sees what reached the disk and not the
		// model in memory.
		Element saved = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(data)
			.getDocumentElement();
		assertEquals("Grace", saved.getAttribute("name"));
		assertFalse(save.isEnabled());

		type(field, "Lin");
		// Reset is clicked with invokeLater rather than through click, because the confirmation
		// dialog it opens would block invokeAndWait until answered; the test settles first and
		// then presses Yes.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				button("Reset").doClick();
			}
		});
		XUITestSupport.settle();
		click(button("Yes"));
		assertEquals("Grace", field.getText());
		assertFalse(save.isEnabled());
	}

	private static JButton button(String text)
	{
		// Walks the buttons by index. A null from find ends the walk and is returned, so a missing
		// button comes back as null.
		for (int i = 0; ; i++) {
			JButton button = (JButton) XUITestSupport.find(JButton.class, i);
			if (button == null || text.equals(button.getText())) {
				return button;
			}
		}
	}

	private static void type(final JTextField field, final String text) throws Exception
	{
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				field.setText(text);
			}
		});
		XUITestSupport.settle();
	}

	private static void click(final JButton button) throws Exception
	{
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				button.doClick();
			}
		});
		XUITestSupport.settle();
	}
}
