/*
 * Shows base profile attributes followed by local attributes in one Swing table, and keeps local
 * DOM entries that suppress base profile attributes. Path queries resolved in resolveMapping
 * select the base profile nodes (bpAttr) and the local entries (localSuppressAttr). setTable
 * re-runs those queries through setNodeLists whenever isModifyingList is false, moves local
 * entries that match a base attribute to the end of their parent, and subtracts their count in
 * getRowCount. Row indexes below bpAttr.getLength() are treated as base rows throughout: they are
 * read-only, can't be moved, and offer Suppress or Unsuppress instead of Del. setBridge must run
 * before the row methods, since both node lists stay null until its first refresh.
 */
package com.dorrenex.funk.xui.ui;

import com.dorrenex.funk.xui.XUIPath;
import com.dorrenex.funk.xui.beandom.Bridge;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;

/**
 * <code>UserTableModel</code>, table model that shows the base profile attributes
 * together with the local attributes.
 */
public class UserTableModel extends TableModel {
    /**
     * While true, setTable leaves the node lists and localSuppressSize untouched. It starts true
     * so nothing is queried before setBridge has resolved the mappings, and replaceAttr raises it
     * while it moves nodes.
     */
    private boolean isModifyingList;
    /**
     * Path query, relative to getElement(), for the base profile attribute nodes; set by
     * resolveMapping from the bpAttr mapping.
     */
    private String bpAttrQuery;
    private String localSuppressAttrQuery;
    private String localNotSuppressAttrQuery;

    /**
     * Row indexes below this list's length map to these nodes, so every base row check compares a
     * row index with bpAttr.getLength().
     */
    private NodeList bpAttr;
    /**
     * Indexes returned by getLocalSuppressAttrIndex point into this list unless another list was
     * passed; every refresh replaces it with a new query result.
     */
    private NodeList localSuppressAttr;

    /**
     * Number of local entries whose name and value match a base attribute, as counted by
     * countLocalSuppress.
     */
    private int localSuppressSize;

    {
        // Class instances construction code
        isModifyingList = true;
        // The queries stay empty until resolveMapping runs; isModifyingList keeps them from being
        // evaluated before then.
        bpAttrQuery = "";
        localNotSuppressAttrQuery = "";
        localSuppressAttrQuery = "";
    }

    public void setBridge(Bridge bridge) {

        super.setBridge(bridge);
        // The flag is cleared only after super.setBridge, so a refresh the superclass triggers
        // skips setNodeLists; the lists are first built by the setTable call below, once the
        // queries are resolved.
        isModifyingList = false;
        //remap
        this.resolveMapping();

        this.setTable();
    }

    /**
     * Wraps the superclass string in a JLabel styled by row kind: base rows are blue, and italic
     * when suppressed; local rows marked suppress="y" are red italic.
     */
    public Object getValueAt(int rowIndex, int columnIndex) {
        String value = (String) super.getValueAt(rowIndex, columnIndex);
        JLabel label = new JLabel(value);
        if (rowIndex < bpAttr.getLength()) {
            label.setForeground(Color.blue);
            // Reuses the button text, so the italic state follows the same name and value match as
            // the Suppress/Unsuppress button.
            if (getDelSuppressButtonText(rowIndex).equals("Unsuppress")) {
                label.setFont(label.getFont().deriveFont(Font.ITALIC));
            }
        } else {
            //highlights the attributes that are locally suppressed
            Node node = (Element) getNode(rowIndex);
            if (((Element) node).getAttribute("suppress").equals("y")) {
                label.setForeground(Color.red);
                label.setFont(label.getFont().deriveFont(Font.ITALIC));
            }
        }

        return label;
    }

    public int getRowCount() {
        // Example: 5 superclass rows with 2 local entries matching base attributes gives 3;
        // replaceAttr has already moved those 2 entries to the end of their parent.
        return super.getRowCount() - localSuppressSize;
    }

    public void setTable() {

        if (isModifyingList == false) {
            setNodeLists();
            localSuppressSize = countLocalSuppress();
        }
        super.setTable();
    }

    /**
     * set the bpAttribute and the localSuppressAttribute nodeLists from the element params
     */
    private void setNodeLists() {
        try {
            bpAttr = XUIPath.getNodes(getElement(), bpAttrQuery);
            localSuppressAttr = XUIPath.getNodes(getElement(), localSuppressAttrQuery);
            // Runs after both lists are queried, because it matches the local entries against
            // bpAttr.
            this.replaceAttr();
        } catch (Exception e) {
            throw UI.todoErrors(e);
        }
    }

    /**
     * Refreshes the table on an event, resolving the mappings again on a mapping change.
     */
    public void handleEvent(Event ev) {
        try {
            super.handleEvent(ev);
            // A mapping change can alter the queries, so they are resolved again and listeners are
            // told all data changed before the final refresh.
            if (ev.getType().equals("XUIMappingChange")) {
                /* resolve the mappings */
                this.resolveMapping();
                setTable();
                /* inform the table of the update */
                fireTableDataChanged();
            }
            /* refresh the table */
            setTable();
        } catch (RuntimeException ex) {
            UI.printShouldNotReachHere(ex);
            // The exception is printed and then rethrown, so the caller still sees the failure.
            throw ex;
        }
    }

    public String getRow(int index) {
        NodeList rowNodes = null;
        //display " " for the bp attr rows
        if (index < bpAttr.getLength()) {
            // Base rows show a single space instead of the superclass row text.
            return " ";
        }
        return super.getRow(index);
    }

    /**
     * @return the number of local suppress attrs that match a bp attr.
     */
    private int countLocalSuppress() {
        int localLength = localSuppressAttr.getLength();
        int count = 0;
        for (int i = 0; i < localLength; i++) {
            Node node = localSuppressAttr.item(i);
            String attrName = ((Element) node).getAttribute("name");
            String attrValue = ((Element) node).getAttribute("value");
            // A local entry with an empty value matches the first base attribute with that name,
            // whatever that attribute's value.
            int matchIndex = this.getBPAttrIndex(attrName, attrValue);
            if (matchIndex != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * helper methode used to know if a localSuppressAttr exists for a given bpAttr
     * @param rowIndex row index that references the bpAttr
     * @return row index in the localSuppressAttr Nodelist that references the same attribute
     */
    private int getLocalSuppressAttrIndex(int rowIndex) {
        boolean isValueIgnored = false;
        int startIndex = 0;
        NodeList notSuppressedAttr = null;
        // Defaults: compare values, scan from 0, and search localSuppressAttr.
        return this.getLocalSuppressAttrIndex(rowIndex, isValueIgnored, startIndex, notSuppressedAttr);
    }

    private int getLocalSuppressAttrIndex(int rowIndex, boolean isValueIgnored) {
        int startIndex = 0;
        NodeList notSuppressedAttr = null;
        return this.getLocalSuppressAttrIndex(rowIndex, isValueIgnored, startIndex, notSuppressedAttr);
    }

    private int getLocalSuppressAttrIndex(int rowIndex, boolean isValueIgnored, NodeList notSuppressedAttr) {
        int startIndex = 0;
        return this.getLocalSuppressAttrIndex(rowIndex, isValueIgnored, startIndex, notSuppressedAttr);
    }

    private int getLocalSuppressAttrIndex(int rowIndex, boolean isValueIgnored, int startIndex) {
        NodeList notSuppressedAttr = null;
        return this.getLocalSuppressAttrIndex(rowIndex, isValueIgnored, startIndex, notSuppressedAttr);
    }

    /**
     * Scans for an entry named like the base attribute at rowIndex; unless isValueIgnored, the
     * entry's value must be empty or equal. Example: base color/red with local [size, color/blue,
     * color/""] gives 2, or 1 with values ignored, else -1.
     */
    private int getLocalSuppressAttrIndex(int rowIndex, boolean isValueIgnored, int startIndex, NodeList notSuppressedAttr) {
        NodeList localModelSuppress;
        // A null list means the current localSuppressAttr; suppress passes the not-suppressed list
        // instead.
        if (notSuppressedAttr == null) {
            localModelSuppress = localSuppressAttr;
        } else {
            localModelSuppress = notSuppressedAttr;
        }
        int localLength = localModelSuppress.getLength();
        // rowIndex must be a base row, since it is looked up in bpAttr directly.
        Node bpNode = bpAttr.item(rowIndex);

        String bpAttrName = ((Element) bpNode).getAttribute("name");
        for (int i = startIndex; i < localLength; i++) {
            Node localSuppressObject = localModelSuppress.item(i);
            String attrName = ((Element) localSuppressObject).
                    getAttribute("name");
            if (attrName.equals(bpAttrName)) {
                if (isValueIgnored) {
                    return i;
                } else {
                    String localSuppressedAttrValue =
                            ((Element) localSuppressObject).getAttribute(
                                    "value");
                    if ((localSuppressedAttrValue == null) ||
                            (localSuppressedAttrValue.equals(""))) {
                        return i;
                    } else {
                        String bpAttrValue = ((Element) bpNode).getAttribute(
                                "value");
                        if (localSuppressedAttrValue.equals(bpAttrValue)) {
                            return i;
                        }
                    }
                }
            }
        }

        return -1;
    }

    /**
     * helper methode to know if a given attribute exists in the bpAttr
     * @param row row index of a bpAttr whose name is looked for in the other bpAttr
     * @return index of this attribute iff it exists in bpAttr;
     * else -1
     */
    private int getBPAttrIndex(int row) {
        // Passing the row as index makes the loop skip it, so the result is another base attribute
        // with the same name, values not compared.
        return this.getBPAttrIndex(row, null, null);

    }

    private int getBPAttrIndex(String name, String value) {
        // Index -1 skips no row, so name must not be null.
        return this.getBPAttrIndex(-1, name, value);
    }

    private int getBPAttrIndex(int index, String name, String value) {
        int length = bpAttr.getLength();
        Node bpNode;

        // A row index overrides the name argument with that row's name.
        if (index != -1) {
            bpNode = bpAttr.item(index);
            name = ((Element) bpNode).getAttribute("name");
        }

        /* process the bpAttr */
        for (int i = 0; i < length; i++) {

            if (i != index) {
                bpNode = bpAttr.item(i);
                String attrName = ((Element) bpNode).getAttribute("name");

                if (name.equals(attrName)) {
                    /* return the index if no value is provided */
                    if ((value == null) || (value.equals(""))) {
                        return i;
                    } else {
                        if (value == null) {
                            return i;
                        }
                        /* compare the value if one is provided */
                        String bpAttrValue = ((Element) bpNode).getAttribute(
                                "value");
                        // Example: name color, value red against base [color/blue, color/red]
                        // returns 1; an empty value returns 0.
                        if (value.equals(bpAttrValue)) {
                            return i;
                        }
                    }
                }
            }
        }

        return -1;
    }

    public Component getTableCellEditorComponent(JTable table, Object value,
                                                 boolean isSelected, int row, int column) {
        //put a checkBox in the last column of the bpAttr rows
        if ((column == getColumnCount() - 1) && (row < bpAttr.getLength())) {
            // Base rows get a fresh checkbox editor in the last column; other cells return the
            // value they hold.
            return new JCheckBox();
        } else {
            return (Component) value;
        }
    }

    //bp attr rows are not editable
    public boolean isListElementEditable(int rowIndex) {
        if (rowIndex < bpAttr.getLength()) {
            return false;
        } else {
            return true;
        }
    }

    //false for the bpAttr rows and the first local attr
    public boolean isListElementsAbove(int rowIndex) {
        // Uses <= so the first local row, which sits right after the base rows, can't move above
        // them.
        if (rowIndex <= bpAttr.getLength()) {
            return false;
        } else {
            return true;
        }
    }

    //false for the bpAttr rows and the last attr
    public boolean isListElementsBelow(int rowIndex) {
        if (rowIndex < bpAttr.getLength()) {
            return false;
        } else {
            // getRowCount already excludes the matching entries that were moved to the end.
            if (rowIndex == (getRowCount() - 1)) {
                return false;
            } else {
                return true;
            }
        }
    }

    public String getDelSuppressButtonText(int rowIndex) {
        if (rowIndex < bpAttr.getLength()) {
            // Unsuppress when a local entry has this attribute's name and either an empty or the
            // same value.
            if (this.getLocalSuppressAttrIndex(rowIndex) != -1) {
                return "Unsuppress";
            }
            else {
                return "Suppress";
            }

        } else {
            return "Del";
        }
    }

    //disable the move capabilities for bp attr
    public boolean insertBefore(int from, int to) {
        // Both indexes must be local rows, so the base rows keep their place at the top.
        if ((from >= bpAttr.getLength()) && (to >= bpAttr.getLength())) {
            return super.insertBefore(from, to);
        } else {
            return false;
        }
    }

    public void suppress(int suppressAttrIndex) {

        // Refreshes the lists first, so the checks below see the current nodes.
        setTable();

        //ask whether to suppress all when another bp attr has the same name
        if (getBPAttrIndex(suppressAttrIndex) != -1) {
            // The choice matters only when another base attribute shares this name: suppressing
            // every value then differs from suppressing this one.
            int result = XUIDialogOptionPane.createDialog("Do you want to Suppress All?",
                    JOptionPane.QUESTION_MESSAGE,
                    JOptionPane.YES_NO_CANCEL_OPTION, "Suppress/SuppressAll");
            // Result 0 suppresses every value of the name and is refused when any not-suppressed
            // local entry has that name, whatever its value.
            if (result == 0) {
                if (this.getLocalSuppressAttrIndex(suppressAttrIndex, true, this.getLocalNotSuppressedAttr()) != -1) {
                    result = XUIDialogOptionPane.createDialog("The Attribute you are trying to suppress exist. \nPlease delete it first",
                            JOptionPane.ERROR_MESSAGE, -1, "");
                    return;
                }
                this.suppressAttribute(suppressAttrIndex, true);

            } else if (result == 1) {
                // Result 1 suppresses only this value and is refused when a not-suppressed local
                // entry has this name and an empty or equal value.
                if (this.getLocalSuppressAttrIndex(suppressAttrIndex, false, this.getLocalNotSuppressedAttr()) != -1) {
                    result = XUIDialogOptionPane.createDialog("The Attribute you are trying to suppress exist. \nPlease delete it first",
                            JOptionPane.ERROR_MESSAGE, -1, "");
                    return;
                }
                this.suppressAttribute(suppressAttrIndex, false);
            } else {
                // Any other result leaves the DOM unchanged.
                return;
            }
        } else {
            // With a unique name both forms are equal, so the value-less form is used.
            this.suppressAttribute(suppressAttrIndex, true);
        }
    }

    //suppress the attribute
    public void suppressAttribute(int suppressAttrIndex, boolean suppressAll) {
        Node suppressedNode = null;

        //clone the attrNode
        suppressedNode = getNode(suppressAttrIndex);
        // A shallow clone of an element copies its attributes but not its children; the base node
        // itself stays in place.
        suppressedNode = suppressedNode.cloneNode(false);

        //reference to the List of Suppressed Attributes
        Node parent;
        /* take the parent of the first local attribute, if there is one */
        if (getRowCount() > bpAttr.getLength()) {
            // With local rows visible, the new entry goes beside the first of them; otherwise
            // getMainListParent locates the list.
            parent = getNode(bpAttr.getLength()).getParentNode();
        } else {
            parent = getMainListParent();
        }

        ((Element) suppressedNode).setAttribute("suppress", "y");
        // Suppressing all removes local entries with this name and drops the value; a value-less
        // entry matches every base attribute of that name in getLocalSuppressAttrIndex.
        if (suppressAll) {
            /* remove the matching local attributes and drop the value */
            this.removeAllChildren(suppressAttrIndex);
            Attr valueNode = ((Element) suppressedNode).getAttributeNode(
                    "value");
            ((Element) suppressedNode).removeAttributeNode(valueNode);
        }
        parent.appendChild(suppressedNode);
    }

    public void unSuppressAttribute(int suppressedAttrIndex) {
        int bpAttrLength = bpAttr.getLength();
        //check to see if the attribute has really been suppressed
        int localSuppressIndex = this.getLocalSuppressAttrIndex(
                suppressedAttrIndex);
        // Only the first matching entry is removed.
        if (localSuppressIndex != -1) {
            Node nodeToRemove = localSuppressAttr.item(localSuppressIndex);
            Node parent = nodeToRemove.getParentNode();
            parent.removeChild(nodeToRemove);
            // Refreshes so the node lists and the row count reflect the removal.
            setTable();
        }
    }

    private void removeAllChildren(int suppressAttrIndex) {
        //remove every local attr with the same name as the bp attr
        int localSuppressIndex = this.getLocalSuppressAttrIndex(
                suppressAttrIndex, true);
        while (localSuppressIndex != -1) {
            Node nodeToRemove = localSuppressAttr.item(localSuppressIndex);
            Node parent = nodeToRemove.getParentNode();
            parent.removeChild(nodeToRemove);
            // Re-queries localSuppressAttr, since the removed node is no longer in the document.
            setTable();

            // Resumes at the removed entry's index rather than one past it: earlier entries were
            // already scanned, and the new list no longer holds the removed node.
            localSuppressIndex = this.getLocalSuppressAttrIndex(
                    suppressAttrIndex, true, localSuppressIndex);
        }
    }

    private void replaceAttr() {
        int localLength = localSuppressAttr.getLength();
        // While set, setTable skips setNodeLists, so a refresh triggered during the moves does not
        // replace the list being iterated.
        isModifyingList = true;
        //re-append all the attribs that are already in bpAttr
        for (int i = 0; i < localLength; i++) {
            Node node = localSuppressAttr.item(i);
            String attrName = ((Element) node).getAttribute("name");
            String attrValue = ((Element) node).getAttribute("value");
            int matchIndex = this.getBPAttrIndex(attrName, attrValue);
            if (matchIndex != -1) {
                Node parent = node.getParentNode();
                // appendChild moves a node already in the tree to the end of its parent: local [a,
                // b, c] with only a matching becomes [b, c, a].
                parent.appendChild(node);
            }
        }
        isModifyingList = false;
    }

    private void setLocalNotSuppressAttrQuery() {
        String localSuppressQuery = localSuppressAttrQuery;
        int index = localSuppressQuery.lastIndexOf("[@suppress");
        // Cuts at the last "[@suppress" and appends [@suppress='n'], so "x/attr[@suppress='y']"
        // becomes "x/attr[@suppress='n']"; without that text lastIndexOf gives -1 and substring
        // throws.
        localSuppressQuery = localSuppressQuery.substring(0, index);
        localNotSuppressAttrQuery = localSuppressQuery + "[@suppress='n']";
    }

    private NodeList getLocalNotSuppressedAttr() {
        NodeList notSuppressedAttr = null;
        try {
            Element element = getElement();
            // Queried on each call rather than cached, so it sees entries added since the last
            // refresh.
            notSuppressedAttr =
                    XUIPath.getNodes(element, localNotSuppressAttrQuery);
        } catch (Exception ex) {
            throw UI.todoErrors(ex);
        }

        return notSuppressedAttr;
    }

    public void editRow(String attrName, Object attrValue, int rowIndex) {
        /* the value has to be non empty for the check to occur */
        if (((String) attrValue).equals("")) {
            super.editRow(attrName, attrValue, rowIndex);
            return;
        }

        /* get the name of the attribute */
        Node rowNode = getNode(rowIndex);
        // The check uses the name already on the row's node, not attrName.
        String name = ((Element) rowNode).getAttribute("name");

        /* check if this already exist as a bp attr */
        int matchIndex = this.getBPAttrIndex(name, (String) attrValue);
        // A match would duplicate a base attribute, so after the dialog the edit is refused and
        // the row keeps its old value.
        if (matchIndex != -1) {
            int result;
            result = XUIDialogOptionPane.createDialog(
                    "The result of the action is the same as:\n" +
                    "1) Deleting this attribute\n" +
                    "2) Suppressing base profile attribute at index " + matchIndex,
                    JOptionPane.ERROR_MESSAGE, -1, "Error");
            return;
        }

        super.editRow(attrName, attrValue, rowIndex);
    }

    public Node createElement(Map newRow) {
        Node childNode = null;

        childNode = super.createElement(newRow);

        /* return if we failed to create a node on the parent */
        if (childNode == null) {
            return null;
        }

        //check whether the new attribute matches a bp attr
        String name = ((Element) childNode).getAttribute("name");
        String value = ((Element) childNode).getAttribute("value");
        int matchIndex = this.getBPAttrIndex(name, value);

        if (matchIndex != -1) {
            /* return if it has already been suppressed */
            if (getLocalSuppressAttrIndex(matchIndex) != -1) {
                // When that base attribute is already suppressed, null is returned without
                // detaching childNode.
                return null;
            }
            int result;
            result = XUIDialogOptionPane.createDialog(
                    "The result of the action is the same as:\n" +
                    "Suppressing base profile attribute at index " + matchIndex,
                    JOptionPane.QUESTION_MESSAGE,
                    JOptionPane.YES_NO_CANCEL_OPTION, "Error");
            // Only result 0 keeps the node; any other answer detaches it from its parent and
            // returns null.
            if (result != 0) {
                Node parent = childNode.getParentNode();
                parent.removeChild(childNode);
                return null;
            } else {
                //suppress the interactively added attribute
                ((Element) childNode).setAttribute("suppress", "y");
                result = XUIDialogOptionPane.createDialog(
                        "Index " + matchIndex + " is now suppressed",
                        JOptionPane.INFORMATION_MESSAGE, -1, "");
            }
        } else {
            ((Element) childNode).setAttribute("suppress", "n");
        }
        return childNode;
    }

    public int insertRow(Map row) {
        int rowCount = getRowCount();
        // With no local row visible there is nothing to insert beside, so the node is appended to
        // the list parent directly.
        if (rowCount == bpAttr.getLength()) {
            Node newChild = createElement(row);
            if (newChild != null) {
                newChild = getMainListParent().appendChild(newChild);
            }
            // Returns the last visible row index even when createElement returned null and nothing
            // was appended.
            return (getRowCount() - 1);
        }
        return super.insertRow(row);

    }

    public Node getMainListParent() {
        String mainListQuery = localSuppressAttrQuery;
        int lastQueryIndex = mainListQuery.lastIndexOf('/');
        // Drops the last path step: "x/attrs/attr[@suppress='y']" gives "x/attrs"; a query without
        // '/' makes substring throw.
        mainListQuery = mainListQuery.substring(0, lastQueryIndex);
        Node mainListNode = null;
        try {
            mainListNode = XUIPath.getNode(getElement(), mainListQuery);
        } catch (Exception ex) {
            throw UI.todoErrors(ex);
        }
        return mainListNode;
    }

    public void resolveMapping() {
        // The item path is this element's model attribute wrapped in model('...'), followed by the
        // resolved itemPath mapping.
        setItemPath("model('" + getElement().getAttribute("model") + "')" + resolveMappings("itemPath"));

        /* starting resolving the other settings */

        bpAttrQuery = resolveMappings("bpAttr");

        localSuppressAttrQuery = resolveMappings("localSuppressAttr");
        // Must follow the assignment above, as the not-suppressed query is derived from
        // localSuppressAttrQuery.
        this.setLocalNotSuppressAttrQuery();
    }

}
