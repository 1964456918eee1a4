/*
 * Asks the XUI which model elements the bridged element depends on. It calls getModelDataIfInvalid
 * on each one, so data is fetched only for models marked invalid; a null dependency set loads
 * nothing.
 */
package com.dorrenex.funk.xui.ui;

import com.dorrenex.funk.xui.ModelException;
import com.dorrenex.funk.xui.XUI;
import com.dorrenex.funk.xui.beandom.DOMBridge;

import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.Element;

public class XUILazyModelsLoader {
	public static void loadLazyModels(DOMBridge bridge) throws ModelException {
		XUI xui = bridge.getXUI();
		Element element = (Element) bridge.getDOMElement();
		Set dependencies = xui.findModelDependencies(element);

		if (dependencies != null) {
			Iterator iterator = dependencies.iterator();

			while (iterator.hasNext()) {
				Element model = (Element) iterator.next();

				xui.getModelDataIfInvalid(model, null, true);
			}
		}
	}
}
