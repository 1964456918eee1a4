/*
 * Provides Add and Remove buttons that edit a list-backed XML model. setBridge reads the item
 * path, list, mapping and dialog settings from the bridged element, and setModel must supply the
 * model element before either button is used, since both paths read model and modelName. Add gets
 * a name from a built or preset dialog, checks it against the list items, clones the default item
 * into the model's data and points the mapping at it. Remove deletes the model data and either
 * moves the mapping on or resets the data to its default, and both paths then reload the edited
 * model and the list model.
 */
package com.dorrenex.funk.xui.ui;

import com.dorroto.logging.Level;
import com.dorrenex.funk.xui.XUI;
import com.dorrenex.funk.xui.XUIPath;
import com.dorrenex.funk.xui.beandom.Bridge;
import com.dorrenex.funk.xui.beandom.Bridgeable;
import com.dorrenex.funk.xui.beandom.bridges.DOMToSwingBridge;
import com.dorrenex.funk.xui.vdom.VDom;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class XUIAddRemoveButtons extends XUIRowColumnPanel implements ActionListener, Bridgeable {
    private Component dialogParent;
    private Element dialog;
    private Element element;
    private Element model;
    private JButton add = new JButton("Add");
    private JButton remove = new JButton("Remove");
    private String itemPath;
    private String list;
    private String modelName;
    private XUISelector selector;
    /**
     * Lays the two buttons out in a single column with a spring below them, and sends both
     * buttons' clicks to actionPerformed.
     */
    public XUIAddRemoveButtons() {
        setColumns(1);
        add(add);
        add(remove);
        XUIRowColumnSpring s = new XUIRowColumnSpring();
        s.setSprings(1);
        add(s);
        add.addActionListener(this);
        remove.addActionListener(this);
    }
    /**
     * Reads the itemPath, mapping, list and dialog attributes of the bridged element. An empty
     * mapping attribute leaves selector unset; Remove then moves no mapping.
     */
    public void setBridge(Bridge bridge) {
        UI.assertThat(bridge != null);
        element = ((DOMToSwingBridge) bridge).getDOMElement();
        itemPath = element.getAttribute("itemPath");
        String mapping = element.getAttribute("mapping");
        if (!mapping.equals("")) {
            selector = new XUISelector(mapping);
        }
        list = element.getAttribute("list");
        String dialogXPath = element.getAttribute("dialog");
        boolean error = false;
        Exception exception = null;
        try {
            if (!dialogXPath.equals("")) {
                // A dialog attribute that resolves to no node is logged the same way as a lookup
                // that throws, but with no exception attached.
                dialog = (Element) XUIPath.getNode(element, dialogXPath);
                if (dialog == null) {
                    error = true;
                    exception = null;
                }
            }
        } catch (Exception e) {
            error = true;
            exception = e;
            dialog = null;
        }
        if (error) {
            XUI.getXUI(model).logn(Level.SEVERE, "Exception caught while selecting dialog node", exception, element, "SELECT_NODE_FAILURE_LOG_INFO");
        }
    }
    public Element getModel() {
        return model;
    }
    public Element getModelData() {
        return getModelData(modelName);
    }
    /**
     * Looks up the named model from the bridged element and loads its data; an exception from the
     * load is caught here and the element is still returned.
     */
    public Element getModelData(String modelName) {
        Element modelElement = null;
        modelElement = XUI.getModel(element, modelName);
        try {
            XUI.getXUI(modelElement).getModelData(modelElement, null, true);
        } catch (Exception ex) {
        }
        return modelElement;
    }
    public void setModel(Element model) {
        this.model = model;
        modelName = this.model.getAttribute("name");
    }
    public void actionPerformed(ActionEvent e) {
        int selectedValue = 0;
        String actionCommand = e.getActionCommand();
        // The Add button's command is "Add"; any other command, including Remove's, goes to the
        // confirmation branch.
        if (actionCommand.equalsIgnoreCase("Add")) {
            selectedValue = openAddDialog();
        } else {
            selectedValue = XUIDialogOptionPane.createDialog(
                    new StringBuffer().append("Are you sure you want to delete ").append(modelName).append("?").toString(),
                    3, 
                    2, 
                    new StringBuffer().append("Remove ").append(modelName).toString(), dialogParent);
            // Only a dialog result of 0 counts as confirmation; any other result leaves the model
            // untouched.
            if (selectedValue == 0) {
                removeElement();
            }
        }
    }
    /**
     * Clones the default item stored under itemPath, gives it the new name as its id, and points
     * the mapping at that name. The clone replaces the data child whose tag matches the model's
     * tag attribute, so the previous item's data is swapped out rather than added to.
     */
    private void addElement(String newNodeName) {
        try {
            Node newNode = null;
            XUIModelDefault modelDefault = new XUIModelDefault(model);
            Element defaultChildElement = modelDefault.getModelDefaultByPath(itemPath);
            if (defaultChildElement != null) {
                newNode = defaultChildElement.cloneNode(true);
            }
            ((Element) newNode).setAttribute("id", newNodeName);
            selector.changeMapping(element, newNodeName);
            Element data = XUI.getChildElement(model, "data");
            Element dataContents = XUI.getChildElement(data, model.getAttribute("tag"));
            data.replaceChild(newNode, dataContents);
            // A failed put is reported and the reloads do not run.
            try {
                XUI.getXUI(model).putModelData(model, null, true);
            } catch (Exception ex) {
                throw UI.todoErrors(ex);
            }
            // Reloads the edited model first, then the model named by list, which
            // allowToAddElement and removeElement read item names from.
            getModelData();
            getModelData(list);            
        } catch (Exception e) {
            throw UI.todoErrors(e);
        }
    }
    private void removeElement() {
        XUI xui = XUI.getXUI(model);
        try {
            // A failed removal is logged and the remaining steps still run, so the mapping and
            // data move on either way.
            xui.removeModelData(model);
        } catch (Exception e) {
            xui.logn(Level.SEVERE, "Exception caught while removing model data child", e, model, "REMOVE_MODEL_DATA_CHILD_FAILURE_LOG_INFO");
        }
        NodeList list = getList();
        // Without a mapping no value follows, so the data child is reset.
        String remove = (selector != null) ? selector.findCurrentMappingValue(element) : null;
        String next = VDom.nextValueInList(list, remove);
        if (selector != null) {
            selector.changeMapping(element, next);
        }
        // When next is null, the mapping has just been set to null and the data child is replaced
        // by a fresh copy of the default item.
        if (next == null) {
            XUIModelDefault modelDefault = new XUIModelDefault(model);
            Element defaultChildElement = modelDefault.getModelDefaultByPath(itemPath);
            Node newNode = null;
            if (defaultChildElement != null) {
                newNode = defaultChildElement.cloneNode(true);
            }
            Element data = XUI.getChildElement(model, "data");
            Element dataContents = XUI.getChildElement(data, model.getAttribute("tag"));
            data.replaceChild(newNode, dataContents);
        }
        getModelData();
        getModelData(this.list);
    }
    private NodeList getList() {
        NodeList list = null;
        // With list "users" the query is model('users')/list/listitem, giving one node per list
        // entry.
        String listString = new StringBuffer().append("model('").append(this.list).append("')/list/listitem").toString();
        try {
            list = XUIPath.getNodes(element, listString);
        } catch (Exception e) {
            throw UI.todoErrors(e);
        }
        return list;
    }
    /**
     * Rejects a name that is blank after trimming or that equals, after trimming, the text
     * attribute of any list item; for example " a " is refused when an item has text "a".
     */
    private boolean allowToAddElement(String id) {
        id = id.trim();
        if (id.equals("")) {
            return false;
        }
        NodeList list = getList();
        int size = list.getLength();
        for (int i = 0; i < size; i++) {
            if (((Element) list.item(i)).getAttribute("text").equals(id)) {
                return false;
            }
        }
        return true;
    }
    public int openAddDialog() {
        int selectedValue = -1;
        // With no resolved dialog element a form is built on the fly; otherwise the preset dialog
        // element is used.
        if (dialog == null) {
            return openDefaultAddDialog();
        }
        return openPreSetAddDialog();
    }
    public int openDefaultAddDialog() {
        // Capitalises only the first letter, so modelName "user" gives the label "User name:".
        String modelNameUpperCase = new StringBuffer().append(String.valueOf(modelName.charAt(0)).toUpperCase()).append(modelName.substring(1)).toString();
        XUIForm dialogPanel = new XUIForm();
        JLabel label = new JLabel(
                new StringBuffer().append(modelNameUpperCase).append(" name:").toString());
        javax.swing.JTextField textField = new JTextField(20);
        dialogPanel.add(label);
        dialogPanel.add(textField);
        int selectedValue = XUIDialogOptionPane.createDialog(dialogPanel, 
                -1, 
                2, 
                new StringBuffer().append("Add ").append(modelName).toString(), dialogParent);
        String addName = textField.getText();
        // The name is checked only when the dialog returns 0; a rejected name shows a notice and
        // returns 2 whatever the notice returns.
        if (selectedValue == 0) {
            if (!allowToAddElement(addName)) {
                selectedValue = XUIDialogOptionPane.createDialog(
                        new StringBuffer().append(modelName).append(" ").append(addName).append(" already exist!").toString(), 
                        0, 
                        -1, 
                        new StringBuffer().append("Add ").append(modelName).toString(), dialogParent);
                return 2;
            }
            addElement(addName);
        }
        return selectedValue;
    }
    /**
     * Reads the preset dialog's properties child and makes sure the dialog has a bridge tied to
     * the XUI of the model named modelName. Value is read after Visible is set to true and before
     * it is set back to false, and is parsed as an int, so a non-numeric Value throws
     * NumberFormatException; with no properties child the result is 2.
     */
    public int openPreSetAddDialog() {
        Element dialogProperties = null;
        try {
            dialogProperties = XUI.getChildElement(dialog, "properties");
            Bridge.getOrCreateBridge(dialog, XUI.getXUI(XUI.getModel(dialog, modelName)));
        } catch (Exception e) {
            throw UI.todoErrors(e);
        }
        int selectedValue = 2;
        if (dialogProperties != null) {
            dialogProperties.setAttribute("Visible", "true");
            selectedValue = Integer.parseInt(dialogProperties.getAttribute("Value"));
            dialogProperties.setAttribute("Visible", "false");
        }
        return selectedValue;
    }
    /**
     * The parent component passed to every dialog this class opens.
     */
    public void setDialogParent(Component parent) {
        dialogParent = parent;
    }   
}
