package com.dorrenex.funk.xui;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLClassLoader;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Element;

import com.dorrenex.funk.xui.beandom.bridges.DOMToSwingBridge;

public class XUIJarTest
{
	/** The component class of the jar's document. */
	public static class Label extends JLabel
	{
		public Label()
		{
			super("from the jar");
		}
	}

	/** A bridge class for the jar's own element name B. */
	public static class Bridge extends DOMToSwingBridge
	{
		public Bridge(Element element, XUI xui)
		{
			super(element, xui);
		}

		public void createObject()
		{
			setObject(new JLabel("bridged"));
		}
	}

	@After
	public void closeAll() throws Exception
	{
		XUITestSupport.closeAll();
	}

	/**
	 * XUI -main app/main.xml -jar file:...: the document, its component and bridge classes and the
	 * data of its resource: model all come from the jar, and so does XML that xui.loadXML reads.
	 */
	@Test
	public void mainAndJarRunTheDocumentOfTheJar() throws Exception
	{
		File jar = File.createTempFile("xui", ".jar");
		jar.deleteOnExit();
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		put(out, "app/main.xml", ("<c:JFrame xmlns:c='http://interdimensions.com/funk/xui/classnode'>"
			+ "<model name='person'><link ref='resource:app/data.xml'/></model>"
			+ "<properties Title='Jar' DefaultCloseOperation='DISPOSE_ON_CLOSE' Visible='true'/>"
			+ "<children><c:com.dorrenex.funk.xui.XUIJarTest_Label/><c:B/>"
			+ "<c:XUITextField><properties xui-ref.Text=\"model('person')/person/@name\"/></c:XUITextField>"
			+ "</children></c:JFrame>").getBytes("UTF-8"));
		put(out, "app/data.xml", "<person name='Ada'/>".getBytes("UTF-8"));
		put(out, "app/dialog.xml", "<dialog/>".getBytes("UTF-8"));
		putClass(out, Label.class, "com/dorrenex/funk/xui/XUIJarTest_Label");
		putClass(out, Bridge.class, "com/dorrenex/funk/xui/beandom/bridges/B");
		out.close();

		XUI xui = new XUI(null, jar.toURI().toURL(), "app/main.xml", null);
		xui.run();
		XUITestSupport.settle();

		JLabel label = (JLabel) XUITestSupport.find(JLabel.class);
		assertEquals("com.dorrenex.funk.xui.XUIJarTest_Label", label.getClass().getName());
		assertEquals("from the jar", label.getText());
		assertEquals(URLClassLoader.class, label.getClass().getClassLoader().getClass());
		assertEquals("bridged", ((JLabel) XUITestSupport.find(JLabel.class, 1)).getText());
		assertEquals("Ada", ((JTextField) XUITestSupport.find(JTextField.class)).getText());
		assertEquals("dialog", ((Element) xui.loadXML("app/dialog.xml")).getTagName());
	}

	/**
	 * Copies the class under another name of the same length, so that it is found only in the jar,
	 * not on the class path.
	 */
	private static void putClass(JarOutputStream out, Class type, String name) throws Exception
	{
		InputStream in = type.getResourceAsStream("/" + type.getName().replace('.', '/') + ".class");
		String bytes = new String(in.readAllBytes(), "ISO-8859-1");
		in.close();
		String oldName = type.getName().replace('.', '/');
		assertEquals(oldName.length(), name.length());
		put(out, name + ".class", bytes.replace(oldName, name).getBytes("ISO-8859-1"));
	}

	private static void put(JarOutputStream out, String name, byte[] bytes) throws Exception
	{
		out.putNextEntry(new JarEntry(name));
		out.write(bytes);
		out.closeEntry();
	}
}
