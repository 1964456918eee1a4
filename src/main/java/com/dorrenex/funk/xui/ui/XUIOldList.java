/*
 * Shows a single-selection JList whose rows come from an XUIListModel bound to a DOM element
 * through a Bridge, and mirrors the selection into that element. setBridge must run before any
 * other method, since it creates the model, reads the element and its properties child, and starts
 * with nothing selected. Selection changes reported through fireSelectionValueChanged write
 * SelectedValue and the four ListElement* flags. Row operations (insert, remove, move, transfer)
 * go to the model and then reselect a row so the flags follow the change, and setTextField selects
 * the first row that starts with typed text.
 */
package com.dorrenex.funk.xui.ui;

import com.dorrenex.funk.xui.XUI;
import com.dorrenex.funk.xui.beandom.Bridge;
import com.dorrenex.funk.xui.beandom.Bridgeable;

import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XUIOldList extends JList implements Bridgeable, XUITableOperations{

    /**
     * Bridged DOM element; receives SelectedValue and the ListElementSelected,
     * ListElementEditable, ListElementsAbove and ListElementsBelow flags.
     */
    private Element element;
    /**
     * The "properties" child of element; holds SelectedIndex, Visible, Enabled and, after a prefix
     * match, TextField.
     */
    private Element propertiesElement;
    private XUIListModel listModel;
    /**
     * Last text passed to setTextField; starts empty so getTextField never returns null before the
     * first call.
     */
    private String textField = "";

    public void setBridge( Bridge bridge) {

        // A default model exists before constructListModel runs, so if that reflective
        // construction fails with a checked exception, which it only prints, the list still has a
        // model to bind.
        listModel = new XUIListModel();
        setSelectionMode( ListSelectionModel.SINGLE_SELECTION);
        UI.assertThat( bridge != null );
        element = bridge.getDOMElement();

        // The XUIModel attribute's value is the simple class name that constructListModel
        // instantiates in place of the default model.
        if ( element.hasAttribute( "XUIModel") ) {
            String modelName = element.getAttribute( "XUIModel");
            constructListModel( modelName);
        }
        else
            listModel = new XUIListModel();

        // The model is bound to the same bridge before setModel installs it, so its rows are
        // available when the list first reads them.
        listModel.setBridge( bridge);
        propertiesElement = XUI.getChildElement( element, "properties");

        setModel( listModel);

        // The initial state is no selection: SelectedIndex -1, an empty SelectedValue, and all
        // four ListElement* flags "false" through setSelectionAttributes(-1).
        propertiesElement.setAttribute( "SelectedIndex", "-1");
        propertiesElement.setAttribute( "Visible", "true");
        propertiesElement.setAttribute( "Enabled", "true");
        element.setAttribute( "SelectedValue", "");
        setSelectionAttributes( -1);
    }
    
    public int getSelectedIndex() {
        return super.getSelectedIndex();
    }

    public void setSelectedIndex(int index) {
        super.setSelectedIndex( index);
    }

    /**
     * Blank or whitespace-only text is ignored; otherwise JList selects the equal item and scrolls
     * it into view because the second argument is true.
     */
    public void setSelectedValue( String item){
        if ( item.trim().length() == 0 )
            return;

        super.setSelectedValue( item, true);
    }

    /**
     * Reads through listModel at JList's selected index, whereas fireSelectionValueChanged takes
     * the value from super.getSelectedValue.
     */
    public Object getSelectedValue(){
        return listModel.getElementAt( getSelectedIndex() );
    }

    public Object getElementAt( int index){
        return listModel.getElementAt( index);
    }

    public int getListSize(){
        return listModel.getSize();
    }

    /**
     * Each item is cast to String, so the model must hold Strings. Example with items "apple",
     * "banana", "cherry": text "b" skips "apple", matches "banana", selects index 1 and writes
     * TextField="banana"; text "bz" passes "banana" (it sorts before "bz"), stops at "cherry" (it
     * sorts after), finds nothing and clears the selection.
     */
    public void setTextField( String textField) {
        this.textField = textField;

        int size = listModel.getSize();
        if (size == 0)
            return;

        boolean found = false;

        // The loop stops at the first item that starts with the text or sorts after it, so it
        // finds a match only when the items are in ascending order.
        for (int i = 0; i < size; i++) {
            String item = (String) listModel.getElementAt( i);
            if ( item.startsWith( this.textField)) {

                found = true;
                if (this.textField.length() != 0 )
                    propertiesElement.setAttribute("TextField", item);

                setSelectedIndex( i);
                ensureIndexIsVisible( i);
                break;
            } else if ( item.compareTo( this.textField) > 0 )
                    break;
        }

        // Empty text matches the first item, since every string starts with "", but the selection
        // is then cleared here and TextField is not written.
        if ( ( !found) || this.textField.equals( "") )
            clearSelection();

    }

    public String getTextField() {
        return textField;
    }

    /**
     * After the listeners are notified, the selection is set again to its lowest selected index,
     * and the DOM then receives JList's own selected value and the flags for that index.
     */
    protected void fireSelectionValueChanged(int firstIndex, int lastIndex, boolean isAdjusting) {
        super.fireSelectionValueChanged(firstIndex, lastIndex, isAdjusting);
        if ( !isSelectionEmpty() )
            setSelectedIndex( getSelectedIndex());

        setDomAttributes( (String) super.getSelectedValue() );
    }

    private void setDomAttributes( String selectedValue){
        element.setAttribute( "SelectedValue", selectedValue);

        setSelectionAttributes( getSelectedIndex());
    }
    
    /**
     * Index -1 sets all four flags to "false"; any other index asks the model whether that row is
     * editable and compares it with the first and last rows.
     */
    private void setSelectionAttributes(int selectedRow) {
        if ( selectedRow != -1 ) {
            element.setAttribute("ListElementSelected", "true");
            element.setAttribute("ListElementEditable", isListElementEditable( selectedRow) );
            element.setAttribute("ListElementsAbove", isListElementsAbove( selectedRow) );
            element.setAttribute("ListElementsBelow", isListElementsBelow( selectedRow) );
        }
        else {
            element.setAttribute("ListElementSelected","false");
            element.setAttribute("ListElementEditable","false");
            element.setAttribute("ListElementsAbove","false");
            element.setAttribute("ListElementsBelow","false");
        }
    }

    public void addListSelectionListener(ListSelectionListener listener) {
        super.addListSelectionListener(listener);
    }

    public void removeListSelectionListener(ListSelectionListener listener) {
        super.removeListSelectionListener(listener);
    }

    public void addMouseListener(MouseListener listener) {
        super.addMouseListener(listener);
    }


    public void removeMouseListener(MouseListener listener) {
        super.removeMouseListener(listener);
    }


    public void addKeyListener(KeyListener listener) {
        super.addKeyListener(listener);
    }


    public void removeKeyListener(KeyListener listener) {
        super.removeKeyListener(listener);
    }

    /**
     * Both indexes must lie in 0..size-1, otherwise nothing happens. When the model reports a
     * move, the selection goes to second if the row at first was selected, and to first in every
     * other case.
     */
    public void insertBefore(int first, int second){

        if ( ( first < 0) || ( first >= listModel.getSize() ) )
            return;

        if ( ( second < 0) || ( second >= listModel.getSize() ) )
            return;

        int selectedIndex = getSelectedIndex();

        boolean action = listModel.insertBefore( first, second);

        if ( action) {
            if ( selectedIndex == first )
                setSelectedIndex( second);
            else
                setSelectedIndex( first);
        }

    }

    /**
     * Only index 0 gives "false"; the String result is written directly into a DOM attribute.
     */
    public String isListElementsAbove(int index){
        if ( index == 0 )
            return "false";

        return "true";
    }

    /**
     * "true" only when rows follow the index: with 3 rows, index 1 gives "true" and index 2 gives
     * "false"; an empty list always gives "false".
     */
    public String isListElementsBelow(int index){
        int numOfRows = getListSize();

        if ( numOfRows == 0)
            return "false";

        if ( index < (numOfRows - 1) )
            return "true";

        return "false";
    }

    public String isListElementEditable(int index){
        boolean returnValue = listModel.isListElementEditable( index);
        return (returnValue) ? "true" : "false";
    }

    /**
     * After a removal the same index is reselected, which now holds the next row; removing the
     * last row moves the selection to row 0. Example with 3 rows: removing index 2 leaves 2 rows,
     * 2 is not below 2, so row 0 is selected. The flags are refreshed even when nothing was
     * removed.
     */
    public Node removeRow(int index){
        Node removedNode = listModel.removeRow( index);
        if ( removedNode != null ) {

            if ( index < getListSize() )
                setSelectedIndex( index);
            else if ( getListSize() == 0)
                    clearSelection();
                else
                    setSelectedIndex( 0);

        }

        setSelectionAttributes( getSelectedIndex());
        return removedNode;
    }

    public void removeRow(){
        removeRow( getSelectedIndex() );
    }

    /**
     * The row must be a String; the model's index (-1 when nothing was inserted) decides between
     * selecting the new row and clearing the selection, and updateUI runs both before the
     * selection and after the DOM update.
     */
    public int insertRow(Object newRow) {
        int insertIndex = listModel.insertRow( (String) newRow);

        updateUI();
        if ( insertIndex != -1 )
            setSelectedIndex( insertIndex );
        else
            clearSelection();

        setDomAttributes( (String) listModel.getElementAt( insertIndex) );

        updateUI();
        return insertIndex;
    }

    public Element modifyRow(Object newRow) {
        return null;
    }

    public Element transferRow(Object newRow,Element listElement) {
        // The model transfers the row at the current selected index into listElement and returns
        // its result.
        return listModel.transferRow( getSelectedIndex(), newRow, listElement);
    }

    public void setAllowDuplicateEntries( boolean b) {
        listModel.setAllowDuplicateEntries(b);
    }

    public boolean isAllowDuplicateEntries() {
        return listModel.isAllowDuplicateEntries();
    }

    /**
     * The class must be in this package, have a public no-argument constructor and extend
     * XUIListModel. A wrong type throws an uncaught ClassCastException.
     */
    private void constructListModel(String model) {
        Class [] noTypes = new Class[0];
        Object [] noArgs = new Object[0];
        Class c = null;
        // Each checked failure below is only printed, so listModel keeps the model setBridge
        // assigned before the call.
        try {
            c = Class.forName( "com.dorrenex.funk.xui.ui." + model);
            Constructor construct = c.getConstructor( noTypes);
            listModel = (XUIListModel) construct.newInstance( noArgs);
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        } catch (InstantiationException ex) {
            ex.printStackTrace();
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
        } catch (InvocationTargetException ex) {
            ex.printStackTrace();
        }
    }

    public void setPrototypeCellValue(Object cellValue) {
        super.setPrototypeCellValue(cellValue);
    }

    public Object getPrototypeCellValue() {
        return super.getPrototypeCellValue();
    }

    public Element getRow() {
        return null;
    }
 }
