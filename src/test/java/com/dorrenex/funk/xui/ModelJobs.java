package com.dorrenex.funk.xui;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.w3c.dom.Element;

import com.dorrenex.funk.xui.ui.XUITextField;
import com.dorroto.logging.Handler;
import com.dorroto.logging.Level;
import com.dorroto.logging.LogManager;
import com.dorroto.logging.LogRecord;
import com.sun.net.httpserver.HttpServer;

/**
 * Runs the model job documents: a frame holding the given models and one text field per linked
 * path, in that order.
 */
class ModelJobs
{
	/** Collects the messages of the SEVERE records published to it. */
	protected final List severe = new ArrayList();
	protected final Handler handler = new Handler()
	{
		public void publish(LogRecord record)
		{
			if (record.getLevel() == Level.SEVERE) {
				severe.add(record.getMessage());
			}
		}

		public void flush()
		{
		}

		public void close()
		{
		}
	};

	/** The registry root and the server a test makes, removed and stopped after it. */
	protected Preferences registry;
	protected HttpServer server;

	@After
	public void tearDown() throws Exception
	{
		LogManager.getLogManager().getLogger("").removeHandler(handler);
		XUITestSupport.closeAll();
		if (registry != null) {
			registry.removeNode();
		}
		if (server != null) {
			server.stop(0);
		}
	}

	interface Task
	{
		void run() throws Exception;
	}

	static String frame(String root, String models, String[] paths)
	{
		StringBuffer fields = new StringBuffer();
		for (int i = 0; i < paths.length; i++) {
			fields.append("<c:XUITextField><init><int value='20'/></init><properties xui-ref.Text=\""
				+ paths[i] + "\"/></c:XUITextField>");
		}
		return "<c:" + root + " xmlns:c='http://interdimensions.com/funk/xui/classnode'>" + models
			+ "<properties Title='Models' Size='400,300' Visible='true'/>"
			+ "<children><c:JPanel><children>" + fields + "</children></c:JPanel></children></c:"
			+ root + ">";
	}

	static XUI run(String models, String[] paths) throws Exception
	{
		return XUITestSupport.run(XUITestSupport.write(frame("JFrame", models, paths), ".xml"));
	}

	/** The model of the document, as the virtual element that the program's code hands around. */
	static Element model(XUI xui, String name)
	{
		return XUI.lookupModel(xui.getDocument().getDocumentElement(), name);
	}

	static XUITextField field(int index)
	{
		return (XUITextField) XUITestSupport.find(XUITextField.class, index);
	}

	/** Runs the task on the event thread, as the program's listeners do, then settles the queue. */
	static void edt(final Task task) throws Exception
	{
		final Exception[] thrown = new Exception[1];
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				try {
					task.run();
				} catch (Exception ex) {
					thrown[0] = ex;
				}
			}
		});
		XUITestSupport.settle();
		if (thrown[0] != null) {
			throw thrown[0];
		}
	}

	static void type(final int field, final String text) throws Exception
	{
		edt(new Task()
		{
			public void run()
			{
				field(field).setText(text);
			}
		});
	}

	static File file(String text) throws Exception
	{
		return XUITestSupport.write(text, ".xml");
	}

	static String read(File file) throws Exception
	{
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	static void write(File file, String text) throws Exception
	{
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	static String link(File file)
	{
		return "<link ref='" + file.toURI() + "'/>";
	}

	/** "valid modified" of the model, e.g. "true false". */
	static String state(Element model)
	{
		return model.getAttribute("valid") + " " + model.getAttribute("modified");
	}
}
