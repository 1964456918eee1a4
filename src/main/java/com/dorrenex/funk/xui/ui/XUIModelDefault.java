/*
 * Finds the default template node for an item path by evaluating "default" plus the path against
 * the model, e.g. "/item" becomes "default/item". An empty path gives null, and so does a failed
 * lookup, after it is logged through the model's XUI.
 */
package com.dorrenex.funk.xui.ui;

import com.dorroto.logging.Level;
import com.dorrenex.funk.xui.XUI;
import com.dorrenex.funk.xui.XUIPath;

import org.w3c.dom.Element;

public class XUIModelDefault {
	private Element model;

	public XUIModelDefault(Element model) {
		this.model = model;
	}

	public Element getModelDefaultByPath(String itemPath) {
		UI.assertThat(model != null);

		if ( ! itemPath.equals("")) {
			try {
				return (Element) XUIPath.getNode(model, "default" + itemPath);
			}
			catch (Exception e) {
				XUI.getXUI(model).logn(Level.SEVERE, "Exception caught while selecting node", e, model,
					"SELECT_NODE_FAILURE_LOG_INFO");
				return null;
			}
		}
		else {
			return null;
		}
	}
}
