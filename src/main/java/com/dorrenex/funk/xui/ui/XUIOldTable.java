/*
 * Shows a single-selection JTable whose rows and columns come from a TableModel and an
 * XUITableColumnModel, both bound to a DOM element through a Bridge, and mirrors the selected rows
 * into that element. setBridge must run first: it installs the column model, builds the table
 * model (a class named by UIModel, or the default), sizes the columns and starts with no
 * selection. Selection changes from changeSelection and from the row operations (insert, remove,
 * move, edit, transfer) end in setDOMAttributes or setSelectionAttributes, which write
 * SelectedValue and the four ListElement* flags. Rows go in as Maps and come out of getRow as
 * Strings.
 */
package com.dorrenex.funk.xui.ui;

import com.dorrenex.funk.xui.XUI;
import com.dorrenex.funk.xui.beandom.Bridge;
import com.dorrenex.funk.xui.beandom.Bridgeable;

import java.awt.Component;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.lang.reflect.Constructor;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XUIOldTable extends JTable implements Bridgeable, XUITableOperations{

    private Element element;
    /**
     * The "properties" child of element; holds SelectedRow, Visible and Enabled.
     */
    private Element propertiesElement;
    private TableModel tableModel;
    private XUITableColumnModel tableColumnModel;

     public void setBridge( Bridge bridge) {
        // The column model is installed before the table model so that the columns later built
        // from the model go into this bridged column model.
        setSelectionMode( ListSelectionModel.SINGLE_SELECTION);
        UI.assertThat( bridge != null );
        element = bridge.getDOMElement();
        propertiesElement = XUI.getChildElement( element, "properties");

        tableColumnModel = new XUITableColumnModel();
        tableColumnModel.setBridge( bridge);
        setColumnModel( tableColumnModel);

        // The UIModel attribute's value is the simple class name that constructTableModel
        // instantiates; a failure there is thrown, so setBridge does not finish.
        if ( element.hasAttribute( "UIModel") ) {
            String modelName = element.getAttribute( "UIModel");
            constructTableModel( modelName);
        }
        else
            tableModel = new TableModel();

        tableModel.setBridge( bridge);

        // Default editors and renderers are created before setModel, so that the renderers exist
        // when initColumnSizes asks for them by column class.
        createDefaultEditors();
        createDefaultRenderers();

        setModel( tableModel);

        propertiesElement.setAttribute( "SelectedRow", "-1");
        propertiesElement.setAttribute( "Visible", "true");
        propertiesElement.setAttribute( "Enabled", "true");
        element.setAttribute( "SelectedValue", "");

        // Columns are built from the model before initColumnSizes, which fetches a column for
        // every model column index. Reordering is turned off so that a column's view index always
        // equals its model index, which initColumnSizes, getValueAt and transferRow rely on.
        createDefaultColumnsFromModel();
        initColumnSizes();
        getTableHeader().setReorderingAllowed( false);
        setSelectionAttributes( -1);
    }

    public String getColumnName(int i) {
        return tableModel.getColumnName( i);
    }

    /**
     * After a removal the same index is reselected, which now holds the next row; removing the
     * last row moves the selection to row 0, and an emptied table clears it. Example with 4 rows:
     * removing row 3 leaves 3 rows, so row 0 is selected. The DOM is updated even when nothing was
     * removed.
     */
    public Node removeRow(int index){
        int origRow = index;

        Node removedNode = tableModel.removeRow( index);

        if ( removedNode != null) {

            if ( origRow < getRowCount() )
                setSelectedRow( origRow);
            else if ( getRowCount() == 0)
                    clearSelection();
                else
                    setSelectedRow( 0);

        }

        setDOMAttributes( getSelectedRow());
        return removedNode;
    }

    /**
     * With several rows selected, rows are removed from the highest index down, so each removal
     * leaves the indexes still to be removed unchanged: with rows 1 and 3 selected, row 3 goes
     * first, then row 1. With no selection the loop does nothing.
     */
    public void removeRow(){
        int rowsSelected = getSelectedRowCount();

        if ( rowsSelected == 1)
            removeRow( getSelectedRow() );
        else{
            int [] rowsToRemove = getSelectedRows();

            for( int i = ( rowsSelected - 1); i >= 0; i--)
                removeRow( rowsToRemove[i]);    
        }
    }

    /**
     * The row must be a Map. The model's result only tells success: -1 keeps the row that was
     * selected, and any other value selects the last row, so an inserted row is taken to be at the
     * end. Example: after inserting into 3 rows, row 3 is selected.
     */
    public int insertRow(Object newRow) {
        int currentRow = getSelectedRow();
        int newRowIndex = tableModel.insertRow( (Map) newRow);

        if ( newRowIndex == -1)
            newRowIndex = currentRow;
        else
            newRowIndex = getRowCount() - 1;

        setSelectedRow( newRowIndex);
        setDOMAttributes( newRowIndex);

        return newRowIndex;
    }

    /**
     * Both indexes must lie in 0..rowCount-1, otherwise nothing happens. When the model reports a
     * move, the selection goes to second if row first was selected, and to first in every other
     * case.
     */
    public void insertBefore(int first, int second) {
        if ( ( first < 0) || ( first >= tableModel.getRowCount() ) )
            return;

        if ( ( second < 0) || ( second >= tableModel.getRowCount() ) )
            return;

        int selectedRow = getSelectedRow();

        boolean action = tableModel.insertBefore( first, second);

        if ( action) {
            if ( selectedRow == first )
                setSelectedRow( second);
            else
                setSelectedRow( first);
        }
    }

    /**
     * The named column of the selected row is edited, then that row is selected again; with no
     * selection, -1 is passed to the model and the reselect is skipped.
     */
    public void editRow(String columnName,Object value) {
        final int selectedRow = getSelectedRow();
        tableModel.editRow(columnName, value, selectedRow);
        setSelectedRow( selectedRow);
    }

    /**
     * A negative row is ignored; otherwise exactly one row becomes selected through the guarded
     * setRowSelectionInterval below.
     */
    public void setSelectedRow( int row){
        if ( row >= 0)
            setRowSelectionInterval( row, row);
    }

    public int getSelectedRow(){
        return super.getSelectedRow();
    }

    public int [] getSelectedRows() {
        return super.getSelectedRows();
    }    

    public String isListElementEditable(int index) {
        boolean returnValue = tableModel.isListElementEditable( index);
        return (returnValue) ? "true" : "false";
    }

    /**
     * "true" only for a row other than 0 in a non-empty table; the String result is written
     * directly into a DOM attribute.
     */
    public String isListElementsAbove(int row) {
        if ( ( row != 0) && ( tableModel.getRowCount() != 0 ) )
            return "true";

        return "false";
    }

    /**
     * "false" for the last row or an empty table: with 3 rows, row 1 gives "true" and row 2 gives
     * "false".
     */
    public String isListElementsBelow(int row) {
        int numOfRows = tableModel.getRowCount();

        if ( ( row == (numOfRows - 1) ) || ( numOfRows == 0) )
            return "false";

        return "true";
    }

    public void setSelectedInterval( int index) {
        setRowSelectionInterval( index, index);
    }

    /**
     * Calls on an empty table or with a negative bound are ignored instead of reaching JTable.
     */
    public void setRowSelectionInterval( int index0, int index1) {
        if ( ( getRowCount() != 0) && ( index1 >= 0) && ( index0 >= 0) )
            super.setRowSelectionInterval( index0, index1);
    }

    /**
     * Does nothing; a table row cannot be selected by value.
     */
    public void setSelectedValue( String item){
    }

    /**
     * Returns the model's String form of the selected row, the same text setDOMAttributes writes
     * for a single selection.
     */
    public String getSelectedValue(){
            return tableModel.getRow( getSelectedRow() );
    }

    /**
     * Indexes pass straight to the model, which matches the view only because column reordering is
     * off.
     */
    public Object getValueAt( int row, int column) {
        return tableModel.getValueAt( row, column);
    }

    public String getRow( int row) {
        return tableModel.getRow( row);
    }

    public int getTableSize(){
        return tableModel.getSize();
    }

    public void addListSelectionListener(ListSelectionListener listener) {
        // Listeners are attached to the row selection model, so they receive its row selection
        // events.
        super.getSelectionModel().addListSelectionListener( listener);
    }

    public void removeListSelectionListener(ListSelectionListener listener) {
        super.getSelectionModel().removeListSelectionListener( listener);
    }

    public void changeSelection(int rowIndex, int columnIndex, boolean toggle, boolean extend){
        super.changeSelection( rowIndex, columnIndex, toggle, extend);
        // Every mouse or keyboard selection change updates the DOM from the row that was clicked
        // or reached, or clears it when no row is left selected.
        if ( getSelectedRowCount() == 0) {
            element.setAttribute("SelectedValue", "");
            setSelectionAttributes( -1);
        }
        else
            setDOMAttributes( rowIndex);
    }

    /**
     * Index -1 or an empty table sets all four flags to "false"; otherwise the model decides
     * editability and the row's position decides the other two.
     */
    private void setSelectionAttributes(int selectedRow) {
        if ( ( selectedRow != -1) && ( getRowCount() != 0) ) {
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


    /**
     * For a row inside the table, SelectedValue is that row's text when one row is selected, or
     * each selected row's text followed by a newline, in ascending order: rows 0 and 2 give
     * "r0\nr2\n". With no rows selected the text is empty. The flags always follow rowIndex, and
     * -1 or an out-of-range index leaves SelectedValue unchanged.
     */
    private void setDOMAttributes(int rowIndex){

        if ( rowIndex < getRowCount() && rowIndex != -1) {
            String selectedRow = "";

            int numRowsSelected = getSelectedRowCount();
            if ( numRowsSelected == 1)
                selectedRow = getRow( rowIndex);
            else {
                int [] rowsSelected = getSelectedRows();

                for( int i = 0; i < numRowsSelected; i++)
                    selectedRow += getRow(rowsSelected[i]) + "\n";
            }

            element.setAttribute("SelectedValue",selectedRow);
            setSelectionAttributes( rowIndex);
        }

        else
            setSelectionAttributes( rowIndex);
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

    private void constructTableModel( String model) {
        Class [] noTypes = new Class[0];
        Object [] noArgs = new Object[0];
        Class c = null;

        try {
            c = Class.forName( "com.dorrenex.funk.xui.ui." + model);
            Constructor construct = c.getConstructor( noTypes);
            tableModel = (TableModel) construct.newInstance( noArgs);
        } catch (Exception ex) {
            throw UI.todoErrors( ex);
        }
    }

    public void initColumnSizes() {
        Component comp = null;
        // The column we are currently dealing with.
        TableColumn column = null;
        int headerWidth = 0;
        int cellWidth = 0;
        // Get the default renderer for the column headers.
        TableCellRenderer headerRenderer =
                getTableHeader().getDefaultRenderer();

        // The header renderer is called with a null table because only the header text's preferred
        // width is wanted.
        for ( int i = 0; i < tableModel.getColumnCount(); i++) {
            column = getColumnModel().getColumn( i);
            // The preferred width is the larger of the header width
            // and the width of the cell in the first row.
            comp = headerRenderer.getTableCellRendererComponent( null, column.getHeaderValue(), false, false, 0, 0);
            headerWidth = comp.getPreferredSize().width;

            // An empty table has no first row, so the header width alone decides: a 60-pixel
            // header with no rows gives 60, and with a first-row cell of 80 it gives 80.
            if ( getTableSize() != 0 ) {
                comp = getDefaultRenderer(tableModel.getColumnClass(i)).
                        getTableCellRendererComponent(this,tableModel.getValueAt( 0, i), false, false, 0, i);
                cellWidth = comp.getPreferredSize().width;
            }
            else
               cellWidth = 0;

            column.setPreferredWidth( Math.max(headerWidth, cellWidth) );
        }
    }

    public Element modifyRow(Object newRow) {
        return null;
    }

    /**
     * The same Map is reused for every selected row: only its "id" entry, taken from model column
     * 0, changes before each call to the model, so other keys carry over from row to row. The
     * result is null in every case.
     */
    public Element transferRow(Object newRow,Element listElement) {

        int [] rowsToTransfer = getSelectedRows();

        for ( int i = 0; i < rowsToTransfer.length; i++) {
            int rowToTransfer = rowsToTransfer[i];

            ( (Map) newRow).put( "id", tableModel.getValueAt( rowToTransfer, 0) );

            tableModel.transferRow( (Map) newRow, listElement);

        }

        return null;
    }

    /**
     * Reads the mode from the selection model, which setBridge set to single selection.
     */
    public int getSelectionMode() {
        return getSelectionModel().getSelectionMode();
    }

    public Element getRow() {
        return null;
    }
}
