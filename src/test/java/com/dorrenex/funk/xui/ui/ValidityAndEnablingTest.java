/*
 * Builds a panel whose AND validity group covers four bound fields and an OR choice group over two
 * check boxes. An XUIEnabler takes that group's Valid property as its Source, and OK's Enabled is
 * bound to the enabler. Save is checked against the model's modified state. The single test walks
 * through edits that make the groups invalid and valid again, then saves and reads the name back
 * from the data file.
 */
package com.dorrenex.funk.xui.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.FocusEvent;

import javax.swing.JButton;

import org.junit.After;
import org.junit.Test;

import com.dorrenex.funk.xui.XUI;
import com.dorrenex.funk.xui.XUITestSupport;

/**
 * A validity group over the field validators enables OK through an XUIEnabler; Save and Reset are
 * enabled while the model is modified.
 */
public class ValidityAndEnablingTest
{
	@After
	public void closeAll() throws Exception
	{
		XUITestSupport.closeAll();
	}

	private static String member(String name)
	{
		return "<Indirection xpath=\"//*[@name='" + name + "']\"/>";
	}

	@Test
	public void okFollowsTheGroupsAndSaveFollowsTheModel() throws Exception
	{
		// The empty pw and the two unchecked boxes make the groups start out invalid, and the data
		// is unmodified.
		final XUI xui = Jobs.run(Jobs.frame("<c name='Ada' ip='10.0.0.1' pw='' count='1'/>",
			"<c:XUIDefaultPanel model='m'><children>"
			+ "<c:XUITextField name='name'><properties xui-ref.Text=\"model('m')/c/@name\"/></c:XUITextField>"
			+ "<c:XUIIPTextField name='ip'><properties xui-ref.Text=\"model('m')/c/@ip\"/></c:XUIIPTextField>"
			+ "<c:XUIPasswordField name='pw'><properties xui-ref.Text=\"model('m')/c/@pw\"/></c:XUIPasswordField>"
			+ "<c:XUINumberSpinner name='n'><properties xui-ref.Value=\"model('m')/c/@count\"/></c:XUINumberSpinner>"
			+ "<c:XUICheckBox name='a'><properties Text='A' Selected='false'/></c:XUICheckBox>"
			+ "<c:XUICheckBox name='b'><properties Text='B' Selected='false'/></c:XUICheckBox>"
			+ "<c:JButton><properties Text='OK' xui-ref.Enabled=\"//*[@name='en']/@Enabled\"/></c:JButton>"
			+ "<c:XUIValidityChoiceGroup name='any'><properties/><children>" + member("a") + member("b")
			+ "</children></c:XUIValidityChoiceGroup>"
			+ "<c:XUIValidityGroup name='all'><properties/><children>" + member("name") + member("ip") + member("pw")
			+ member("n") + member("any") + "</children></c:XUIValidityGroup>"
			+ "<c:XUIEnabler name='en'><properties xui-ref.Source=\"//*[@name='all']/properties/@Valid\"/>"
			+ "</c:XUIEnabler>"
			+ "<c:XUIButtonsPanel><properties SaveReset='true'/></c:XUIButtonsPanel>"
			+ "</children></c:XUIDefaultPanel>"));
		final JButton ok = Jobs.button("OK");
		final JButton save = Jobs.button("Save");
		final XUITextField name = (XUITextField) Jobs.find(XUITextField.class, 0);
		final XUIIPTextField ip = (XUIIPTextField) Jobs.find(XUIIPTextField.class, 0);
		final XUIPasswordField pw = (XUIPasswordField) Jobs.find(XUIPasswordField.class, 0);
		final XUICheckBox a = (XUICheckBox) Jobs.find(XUICheckBox.class, 0);
		assertFalse(ok.isEnabled());
		assertFalse(save.isEnabled());

		// The password is the last empty member of the AND group; the choice group still has no
		// box checked.
		Jobs.edt(() -> pw.setText("x"));
		// The password is filled in, but with no box checked the choice group, and so the AND
		// group, stays invalid; the edit does mark the model modified.
		assertFalse(ok.isEnabled());
		assertTrue(save.isEnabled());
		Jobs.edt(() -> a.doClick());
		assertTrue(ok.isEnabled());
		// An empty name makes the group invalid, yet the model still takes the empty value.
		Jobs.edt(() -> name.setText(""));
		assertFalse(ok.isEnabled());
		assertEquals("", Jobs.value(xui, "/c/@name"));
		Jobs.edt(() -> name.setText("Bob"));
		assertTrue(ok.isEnabled());
		// The IP field is checked when it loses the focus.
		Jobs.edt(() -> ip.setText(""));
		// Clearing the IP does not change OK until the field loses the focus.
		assertTrue(ok.isEnabled());
		Jobs.edt(() -> ip.processFocusEvent(new FocusEvent(ip, FocusEvent.FOCUS_LOST)));
		assertFalse(ok.isEnabled());
		Jobs.edt(() -> {
			ip.setText("10.0.0.2");
			ip.processFocusEvent(new FocusEvent(ip, FocusEvent.FOCUS_LOST));
		});
		assertTrue(ok.isEnabled());

		Jobs.edt(() -> save.doClick());
		// After the save the model is unmodified again, and the file holds the edited name.
		assertFalse(save.isEnabled());
		assertTrue(new String(java.nio.file.Files.readAllBytes(Jobs.data.toPath())).contains("Bob"));
	}
}
