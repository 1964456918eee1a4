/*
 * Listener base that ties an event handler to a named model element and the XUI instance owning
 * it. The constructor resolves the model from the listener element's attributes. The
 * get/put/add/replace helpers forward to that XUI with this listener as the caller, turning any
 * exception into a false result. lookupModel logs and throws when no name is given, and the parent
 * component comes from the dialog stack.
 */
package com.dorrenex.funk.xui.ui.listeners;

import com.dorroto.logging.Level;
import com.dorrenex.funk.xui.XUI;
import com.dorrenex.funk.xui.beandom.Bridge;
import com.dorrenex.funk.xui.ui.ParentComponentSource;
import com.dorrenex.funk.xui.ui.UI;

import java.awt.Component;

import org.w3c.dom.Element;

public abstract class XUIModelListener extends XUIListener implements ParentComponentSource {

    private boolean commit;
    private Element model;
    private String modelName;
    private XUI xui;

    public XUIModelListener() {
    }

    public XUIModelListener(Element listenerData) {
        super(listenerData);
        modelName = listenerData.getAttribute("model");
        String commitValue = listenerData.getAttribute("commit");
        // Only the exact string "true" enables commit; a missing attribute reads as an empty
        // string and so gives false.
        commit = commitValue.equals("true");

        // An empty name is reported here and then makes lookupModel throw, so construction fails
        // without a model.
        if (modelName.equals(""))
            UI.printTodoErrors("");
        model = lookupModel(modelName, listenerData);
        // The XUI is taken from the found model, so every later helper call depends on the model
        // having been found.
        xui = XUI.getXUI(model);
        UI.assertThat(model != null && xui != null);
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelElement(Element model) {
        System.out.println("Deprecated: use setModel instead");
        setModel(model);
    }

    public void setModel(Element model) {
        this.model = model;
    }

    public Element getModelElement() {
        System.out.println("Deprecated: use getModel instead");
        return getModel();
    }

    public Element getModel() {
        return model;
    }

    public Bridge getBridge(Element element) {
        // Events often target a component's properties child; the bridge belongs to the component
        // element itself, so its parent is used instead.
        if (element.getTagName().equals("properties")) {
            element = (Element) element.getParentNode();
        }
        return Bridge.getOrCreateBridge(element, xui);
    }

    public boolean getModelData() {
        return getModelData(getModel());
    }

    public boolean getModelData(Element modelElement) {
        // Callers only see true or false; the cause of the failure is not passed on.
        try {
            xui.getModelData(modelElement, this, true);
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    public boolean getModelDataIfInvalid(Element modelElement) {
        try {
            xui.getModelDataIfInvalid(modelElement, this, true);
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    public boolean putModelData() {
        return putModelData(getModel());
    }

    public boolean putModelData(Element modelElement) {
        try {
            xui.putModelData(modelElement, this, true);
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    public boolean addModelDataChild(Element model, Element child) {
        try {
            xui.addModelDataChild(model, child, this, true);
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    public boolean replaceModelDataChild(Element child) {
        return replaceModelDataChild(getModel(), child);
    }

    public boolean replaceModelDataChild(Element model, Element child) {
        try {
            xui.replaceModelDataChild(model, child, "id", this, true);
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    public boolean isModified() {
        return isModified(getModel());
    }

    public boolean isModified(Element modelElement) {
        // Only the exact value "true" counts; an absent attribute reads as empty and means
        // unmodified.
        String modified = modelElement.getAttribute("modified");
        return modified.equals("true");
    }

    public Element lookupModel(String modelName) {
        // Uses the last event target as context, so it needs handleEvent or setTarget to have run
        // first.
        return lookupModel(modelName, getTarget());
    }

    public Element lookupModel(String modelName, Element context) throws IllegalArgumentException {
        String msg = "Model name was not specified";
        IllegalArgumentException e = new IllegalArgumentException(msg);
        if (modelName.equals("")) {
            // In the constructor xui is not set yet, so the XUI is taken from the context.
            XUI logXUI = (xui != null) ? xui : XUI.getXUI(context);
            if (logXUI != null) {
                logXUI.lognThrow(Level.SEVERE, msg, null,context, "MODEL_NAME_NOT_SPECIFIED_LOG_INFO", e);
            }
            throw e;
        }
        return XUI.lookupModel(context, modelName);
    }

    public XUI getXUI() {
        return xui;
    }

    public boolean isCommit() {
        return commit;
    }

    public void setCommit(boolean commit) {
        this.commit = commit;
    }

    public Component getParentComponent() {
        // Delegates to the static stack lookup in XUIDialogListener instead of using this
        // listener's own target.
        return XUIDialogListener.getStackParentComponent();
    }
}
