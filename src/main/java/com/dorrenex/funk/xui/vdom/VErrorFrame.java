/*
 * Collects warnings and errors in a list that is created on the first add. Both warn and error go
 * through warnOrError, which fills a missing message from the exception and supplies an exception
 * when none is given. Subclasses decide how the records are shown through setVisible.
 */
package com.dorrenex.funk.xui.vdom;

import java.util.ArrayList;

import org.w3c.dom.Node;

public abstract class VErrorFrame {

	private static String NODE_NOT_VIRTUAL_WARNING = "NODE_NOT_VIRTUAL_WARNING";

	public abstract void setVisible(boolean b);

	public final void warn(String type, Node nd, Exception ex, String msg) {
		warnOrError(type, nd, ex, msg, true);
	}

	public final void error(String type, Node nd, Exception excp, String msg) {
		warnOrError(type, nd, excp, msg, false);
	}

	final void warnOrError(String ty, Node nd, Exception excp, String msg,
			boolean isWarn) {
		if ((msg == null) && (excp != null)) {
			msg = excp.getMessage();
		}

		// Patch exception with a stack trace.
		if (excp == null) {
			// Throwing and catching here records the caller's stack trace, so every stored record
			// has a non-null exception.
			try {
				throw new RuntimeException();
			} catch (RuntimeException runExcp) {
				excp = runExcp;
			}
		}

		add(new VError(ty, nd, excp, msg, isWarn));
	}

	protected void add(VError err) {
		// A node that is not a VObject first adds a separate warning about it. That warning's node
		// is a VErrorObject, which is a VObject, so the nested add stops there.
		if (err.node != null && !(err.node instanceof VObject)) {
			warn(
				NODE_NOT_VIRTUAL_WARNING,
				new VErrorObject(err.node),
				null,
				"Node passed to "
					+ (err.isWarning ? "'warn'" : "'error'")
					+ " is not virtual.");
		}

		if (list == null) {
			list = new ArrayList();
		}
		list.add(err);
	}

	protected VError get(int i) {
		if (list == null) {
			throw new IndexOutOfBoundsException();
		}
		return (VError) list.get(i);
	}

	protected void remove(VError err) {
		if (list == null) {
			return;
		}
		list.remove(err);
	}

	private ArrayList list;
}
