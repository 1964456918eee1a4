/*
 * Checks that debug level 75 dumps a model's traffic. The test loads a one-attribute person file
 * into a frame whose text field is bound to it, changes the field, clicks Save, and then matches
 * the XML that was read and the XML that was written in the text captured from System.err. Every
 * run and click happens while System.err points at the buffer, and closeAll disposes what the run
 * opened.
 */
package com.dorrenex.funk.xui;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

public class XUIDumpTest
{
	static
	{
		// Read by com.dorroto.Debug when XUI loads: 75 turns on the XML dumps (and the timings).
		System.setProperty("com.dorrenex.funk.xui.XUI.debug", "75");
	}

	@After
	public void closeAll() throws Exception
	{
		XUITestSupport.closeAll();
	}

	/** At debug level 75 the console shows the XML a model gets and the XML it puts. */
	@Test
	public void debugLevel75DumpsTheModelTraffic() throws Exception
	{
		// The file URI serves both as the model's link ref and as the URL each dump entry must
		// name.
		String data = XUITestSupport.write("<person name='Ada'/>", ".xml").toURI().toString();
		PrintStream err = System.err;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		// Autoflush sends each println to the buffer at once; the real stream is kept so the
		// finally block can restore it for later tests.
		System.setErr(new PrintStream(console, true));
		try {
			XUITestSupport.run(XUITestSupport.write(
				"<c:JFrame xmlns:c='http://interdimensions.com/funk/xui/classnode'>"
				+ "<model name='person'><link ref='" + data + "'/></model>"
				+ "<properties Title='Dump' DefaultCloseOperation='DISPOSE_ON_CLOSE' Visible='true'/>"
				+ "<children><c:XUIDefaultPanel model='person'><children><c:XUITextField>"
				+ "<properties xui-ref.Text=\"model('person')/person/@name\"/></c:XUITextField>"
				+ "<c:XUIButtonsPanel><properties SaveReset='true'/></c:XUIButtonsPanel>"
				+ "</children></c:XUIDefaultPanel></children></c:JFrame>", ".xml"));
			final JTextField field = (JTextField) XUITestSupport.find(JTextField.class);
			// The field is changed on the Swing event thread, and invokeAndWait returns only after
			// the text is set.
			SwingUtilities.invokeAndWait(new Runnable()
			{
				public void run()
				{
					field.setText("Grace");
				}
			});
			XUITestSupport.settle();
			SwingUtilities.invokeAndWait(new Runnable()
			{
				public void run()
				{
					// The loop has no end test and stops only on a button whose text is Save,
					// which the SaveReset property of the buttons panel provides.
					for (int i = 0; ; i++) {
						JButton button = (JButton) XUITestSupport.find(JButton.class, i);
						if ("Save".equals(button.getText())) {
							button.doClick();
							return;
						}
					}
				}
			});
			XUITestSupport.settle();
		} finally {
			System.setErr(err);
		}
		String output = console.toString();
		// (?s) lets .* cross newlines, so an entry may sit anywhere in the output, and [^']* skips
		// the XML declaration without leaving the quoted value; the first dump must hold the
		// loaded name Ada, the second the saved name Grace.
		assertTrue(output, output.matches("(?s).*MESSAGE = 'Got model XML'\nURL = '" + data
			+ "'\nXML = '<\\?xml[^']*<person name=\"Ada\"/>'\n.*"));
		assertTrue(output, output.matches("(?s).*MESSAGE = 'Put model XML'\nURL = '" + data
			+ "'\nXML = '<\\?xml[^']*<person name=\"Grace\"/>'\n.*"));
	}
}
