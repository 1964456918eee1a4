/*
 * Opens a dialog whose temporary model starts with a copy of either a default item from the
 * original model or the original model's current data. The default is resolved once in the
 * constructor from the itemPath attribute. initItems refills the temporary data before the
 * superclass initializes the dialog's items.
 */
package com.dorrenex.funk.xui.ui.listeners;

import com.dorrenex.funk.xui.XUI;
import com.dorrenex.funk.xui.ui.XUIModelDefault;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XUIOpenDialogAndSetTempModel extends XUIOpenDialogListener {

    private Element origModel;
    private Element defaultElement;

    public XUIOpenDialogAndSetTempModel(Element listenerData) {
        super(listenerData);
        String modelStr = listenerData.getAttribute("origModel");
        origModel = lookupModel(modelStr, listenerData);
        XUIModelDefault modelDefault = new XUIModelDefault(origModel);
        String defaultPath = listenerData.getAttribute("itemPath");
        defaultElement = modelDefault.getModelDefaultByPath(defaultPath);
    }

    @Override
    public void initItems() {
        Element tempModelData = XUI.getChildElement(getModel(), "data");
        Node previousData = tempModelData.getFirstChild();
        if (previousData != null) {
            tempModelData.removeChild(previousData);
        }
        if (defaultElement != null) {
            // Clones are used so edits in the dialog never touch the default or the original data.
            Node tempData = defaultElement.cloneNode(true);
            tempModelData.appendChild(tempData);
        } else {
            Element origModelData = XUI.getChildElement(origModel, "data");
            Node origData = origModelData.getFirstChild();
            // data wrapped in a clipboard element is unwrapped first
            if (origData != null &&
                    "clipboard".equals(origData.getNodeName())) {
                origData = XUI.getOnlyChild((Element) origData);
            }
            if (origData != null) {
                origData = origData.cloneNode(true);
                tempModelData.appendChild(origData);
            }
        }
        // Runs last so the superclass sees the new temporary data.
        super.initItems();
    }
}
