package com.dorrenex.funk.xui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import com.dorrenex.jrad.dataman.DataLayer;

/**
 * Runs XUI documents in the test JVM: the process is not ended when the last window closes, and
 * each call waits for the event queue to settle.
 */
public class XUITestSupport
{
	static
	{
		XUI.exitRunnable = new Runnable()
		{
			public void run()
			{
			}
		};
	}

	/** Writes text to a new temporary file with the given suffix. */
	public static File write(String text, String suffix) throws IOException
	{
		File file = File.createTempFile("xui", suffix);
		file.deleteOnExit();
		Writer out = new FileWriter(file);
		out.write(text);
		out.close();
		return file;
	}

	/** Runs the document in the file, as XUI -xmlfile does, and waits until it is built. */
	public static XUI run(File document) throws Exception
	{
		return run(null, document);
	}

	public static XUI run(DataLayer dataLayer, File document) throws Exception
	{
		XUI xui = new XUI(dataLayer, null, null, document.getPath());
		xui.run();
		settle();
		return xui;
	}

	/**
	 * Lets the event queue run everything queued so far, twice over. A round that ran inside the
	 * event loop of a model operation (XUI.doModelData) does not count: it waits for the operation.
	 */
	public static void settle() throws Exception
	{
		final boolean[] inModelData = new boolean[1];
		for (int rounds = 0, idle = 0; idle < 2 && rounds < 200; rounds++) {
			SwingUtilities.invokeAndWait(new Runnable()
			{
				public void run()
				{
					inModelData[0] = false;
					StackTraceElement[] stack = new Throwable().getStackTrace();
					for (int i = 0; i < stack.length; i++) {
						inModelData[0] |= XUI.class.getName().equals(stack[i].getClassName())
							&& "doModelData".equals(stack[i].getMethodName());
					}
				}
			});
			idle = inModelData[0] ? 0 : idle + 1;
			Thread.sleep(50);
		}
	}

	/** The index-th showing component of the class, in depth-first order over every window. */
	public static Component find(Class type, int index)
	{
		List found = new ArrayList();
		Window[] windows = Window.getWindows();
		for (int i = 0; i < windows.length; i++) {
			if (windows[i].isShowing()) {
				collect(windows[i], type, found);
			}
		}
		return index < found.size() ? (Component) found.get(index) : null;
	}

	public static Component find(Class type)
	{
		return find(type, 0);
	}

	private static void collect(Container container, Class type, List found)
	{
		Component[] children = container.getComponents();
		for (int i = 0; i < children.length; i++) {
			if (type.isInstance(children[i])) {
				found.add(children[i]);
			}
			if (children[i] instanceof Container) {
				collect((Container) children[i], type, found);
			}
		}
	}

	/** Disposes every window, so the next test starts with none. */
	public static void closeAll() throws Exception
	{
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				Window[] windows = Window.getWindows();
				for (int i = 0; i < windows.length; i++) {
					windows[i].dispose();
				}
			}
		});
		settle();
	}
}
