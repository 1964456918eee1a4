package com.dorrenex.funk.xui.ui;

import com.dorrenex.funk.xui.XUI;
import com.dorrenex.funk.xui.beandom.Bridge;
import com.dorrenex.funk.xui.beandom.Bridgeable;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A JXUITable component with selection behaviour and a default model for xml data.
 * The column values for the table are taken from a DOM object (XUITableModel).
 */

public class XUITable extends JTable implements Bridgeable, XUITableOperations {

    private boolean isAscending = true;
    private boolean sortByColumn = false;
    private Element element;
    private boolean isSortable;
    XUITableModel tableModel;
    boolean isSelfSorting;
    TableSorter sorter;
    XUITableColumnModel tableColumnModel;

    /*
    * An XUITable with the given Model
    */
    public XUITable(XUITableModel dm) {
        super(dm);
        tableModel = dm;
    }

    public XUITableModel getTableModel() {
        return tableModel;
    }

    public void setBridge(Bridge bridge) {
        /*
        * Note: The following line is here to force JTable to implement only
        * one row selection.
        */
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        UI.assertThat(bridge != null && tableModel != null);

        element = bridge.getDOMElement();

        // The column model must be installed before columns are created and sized, since
        // initColumnSizes reads each column's element from it.
        tableColumnModel = new XUITableColumnModel();
        tableColumnModel.setBridge(bridge);
        setColumnModel(tableColumnModel);

        createDefaultEditors();
        createDefaultRenderers();

        element.setAttribute("SelectedValue", "");

        Element propertiesElement = XUI.getChildElement(element, "properties");
        // An existing SelectedRow from the XML is kept; only a missing one gets -1.
        if (!propertiesElement.hasAttribute("SelectedRow")) {
            propertiesElement.setAttribute("SelectedRow", "-1");
        }
        createDefaultColumnsFromModel();
        initColumnSizes();

        String sort = element.getAttribute("sortByColumn");
        // Only the exact string "true" enables column sorting.
        sortByColumn = sort.equals("true");

        isSelfSorting = tableModel.isSelfSorting();


        if (isSelfSorting || sortByColumn) {
            element.setAttribute("SortedSelectedRow", "-1");
        }

        // Column sorting and self-sorting are mutually exclusive; later code relies on a sorter
        // existing whenever sortByColumn is true.
        if (sortByColumn) {
            UI.assertThat(!isSelfSorting);
            sorter = new TableSorter(tableModel);
        }

        tableModel.addTable(this);

        // reset the selection attributes of the bridged element
        setSelectionAttributes(-1);

        //Add a Tab key wherever it may occure and to make the table navigatable by Tab key
        addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                // Tab and Shift+Tab leave the table; processComponentKeyEvent consumes the event
                // afterwards so the cell selection does not move as well.
                if (evt.getKeyCode() == KeyEvent.VK_TAB && XUITable.this.hasFocus()) {
                    if (evt.isShiftDown()) {
                        XUITable.this.transferFocusBackward();
                    } else {
                        XUITable.this.transferFocus();
                    }

                }
            }
        });
    }


    /**
     * returns the name of a specfied column
     *
     * @param column
     * @return column name
     */
    public String getColumnName(int column) {

        UI.assertThat(tableModel != null);

        return tableModel.getColumnName(column);
    }


    /**
     * removes a selected row
     *
     * @param row the row index of the selected list element
     * @return the removed node
     */
    public Node removeRow(int row) {
        UI.assertThat(tableModel != null);

        int tableModelRow = getSortedIndex(row);

        Node removedNode = tableModel.removeRow(tableModelRow);
        // A null result means nothing was removed, so the selection is left as it is.
        if (removedNode == null) {
            row = -1;
        }

        setSelectedRowAfterRemoval(row);

        return removedNode;
    }

    /**
     * Selection stays at the same table index, which now shows the following row; when that index
     * is past the end, row 0 is selected. Example: deleting row 4 of 5 leaves 4 rows and selects
     * row 0. A row of -1 skips reselection and only refreshes the attributes.
     */
    protected void setSelectedRowAfterRemoval(int row) {
        if (row != -1) {

            if (row < getRowCount()) {
                setSelectedRow(row);
            } else if (getRowCount() == 0) {
                clearSelection();
            } else {
                setSelectedRow(0);
            }
        }
        setSelectionAttributes(getSelectedRow());
    }

    public void setBatch(boolean batch) {
        tableModel.setBatch(batch);
    }

    /**
     * removes a selected row
     */
    public void removeRow() {

        UI.assertThat(tableModel != null);

        int rowsSelected = getSelectedRowCount();
        int[] rowsToRemove = getSelectedRows();
        int rowToRemove = -1;

        // Batch mode brackets the removals and a single fireTableDataChanged follows; finally
        // restores non-batch mode even if a removal throws.
        setBatch(true);
        try {
            // Start with the last element first so no
            // renumbering is necessary
            for (int i = rowsSelected - 1; i >= 0; i--) {
                rowToRemove = rowsToRemove[i];

                tableModel.removeRow(getSortedIndex(rowToRemove));
            }
        } finally {
            setBatch(false);
        }

        tableModel.fireTableDataChanged();

        // rowToRemove ends as the lowest selected table row, or -1 when nothing
        // was selected.
        setSelectedRowAfterRemoval(rowToRemove);
    }

    /**
     * modifies the selected row
     *
     * @param newRow
     */
    public Element modifyRow(Object newRow) {

        int row = getSelectedRow();
        int tableModelRow = getSortedIndex(row);

        setBatch(true);
        Element modifiedRow = null;
        try {
            // newRow must be a Map or the cast throws ClassCastException; batch mode is reset in
            // finally either way.
            modifiedRow = tableModel.modifyRow(tableModel.getRowElement(tableModelRow), (java.util.Map) newRow);


        } finally {
            setBatch(false);
        }

        setSelectedRow(row);
        setSelectionAttributes(row);

        return modifiedRow;

    }

    /**
     * inserts a row at the end of the table
     *
     * @param newRow
     */
    public int insertRow(Object newRow) {
        return insertRow(newRow, null);
    }

    /**
     * inserts a row at the end of the table
     *
     * @param newRow
     */
    public int insertRow(Object newRow, String newNodeName) {

        UI.assertThat(tableModel != null);

        getSelectedRow();

        int newRowIndex = -1;

        if (newNodeName == null) {

            newRowIndex = tableModel.insertRow((Map) newRow);

        } else {

            newRowIndex = tableModel.insertRow((Map) newRow, newNodeName);

        }

        // Self-sorting models return the final row index themselves; -1 from the model means
        // nothing was inserted and the attributes are reset.
        if (newRowIndex != -1 && !isSelfSorting) {
            if (isSorterTable()) {


                // An empty map skips the search and keeps the index returned by the model.
                if (((Map) newRow).size() != 0) {

                    String value = null;
                    String sortingAttribute = getSortingAttribute();

                    //If it's sorted by column use column value for row selector
                    if (sortingAttribute == null) {
                        // The model appends the new row, so it is read at the last index; without
                        // a sorting attribute its sort column value is the search key and must be
                        // a String.
                        value = (String) tableModel.getValueAt(getRowCount() - 1, sorter.getSortingColumn());
                    }

                    //If it's sorted by attribute value, use attribute value for row selector
                    else {
                        value = tableModel.getRowElement(getRowCount() - 1).getAttribute(sortingAttribute);
                    }
                    newRowIndex = sorter.binarySearch(value);
                }

            } else {
                // Unsorted tables show rows in model order, so the appended row is the last one.
                newRowIndex = getRowCount() - 1;
            }

        }

        setSelectedRow(newRowIndex);

        setSelectionAttributes(newRowIndex);

        return newRowIndex;
    }

    /**
     * swaps a row in the table an selects the new row
     */
    public void insertBefore(int first, int second) {

        UI.assertThat(tableModel != null);

        // Sorted tables only report an error here; the move still goes ahead.
        if (isSorterTable()) {
            // Tables where order matters can't have Sorter
            UI.todoErrors("Tables where order matters can't have Sorter");
        }

        // Indices are checked against the model row count; any out-of-range index returns silently
        // with no selection change.
        if (first < 0 || first >= tableModel.getRowCount() ||
                second < 0 || second >= tableModel.getRowCount()) {
            // ignore bad index
            return;
        }

        int selectedRow = getSelectedRow();
        boolean action = tableModel.insertBefore(first, second);

        // Make sure selected line remains selected
        if (action) {
            // The row that was selected follows the move to second; otherwise first is selected.
            // Nothing changes when the model reports no move.
            if (selectedRow == first) {
                setSelectionAttributes(second);
                setSelectedRow(second);
            } else {
                setSelectionAttributes(first);
                setSelectedRow(first);
            }
        }
    }

    /*
    * delegate editing of rows to tablemodel
    */
    public void editRow(String columnName, Object value) {

        UI.assertThat(tableModel != null);


        int row = getSelectedRow();

        int tableModelRow = getSortedIndex(row);

        tableModel.editRow(columnName, value, tableModelRow);

        setSelectedRow(row);
    }

    /*
    * Sets the selected row and updates the bridged element.
    * @see: JTable.setRowSelectionInterval
    */
    public void setSelectedRow(int index) {

        // Already selected rows are skipped. Attributes are written before the selection changes,
        // and out-of-range indices such as -1 only reset the attributes.
        if (!isRowSelected(index)) {
            setSelectionAttributes(index);

            if (index >= 0 && index < getRowCount()) {
                setRowSelectionInterval(index, index);
            }
        }
    }


    /* gets the selected row.
    * @see: ListSelectionModel.getLeadSelectionIndex
    */
    public int getSelectedRow() {
        return super.getSelectedRow();
    }

    /*
    * Returns all currently selected rows
    */
    public int[] getSelectedRows() {
        return super.getSelectedRows();
    }


    /*
    * checks if it is possible to edit the selected list element
    */
    protected String isListElementEditable(int row) {
        int tableModelRow = getSortedIndex(row);

        boolean returnValue = tableModel.isListElementEditable(tableModelRow);

        return (returnValue ? "true" : "false");
    }

    /*
    * Checks if one or more list elements are above the current element.
    * @return "true" or "false"
    */
    protected String isListElementsAbove(int row) {
        // Uses the model's row count, so row 0 or an empty model gives "false".
        if (row != 0 && tableModel.getRowCount() != 0) {
            // list elements are above, return "true"
            return "true";
        } else {
            // no list elements above, return "false"
            return "false";
        }
    }

    /*
    * Checks if one or more list elements are below the current element.
    * @return "true" or "false"
    */
    protected String isListElementsBelow(int row) {
        int numOfRows = tableModel.getRowCount();

        // Example with 3 rows: row 2 gives "false", rows 0 and 1 give "true".
        if (row != numOfRows - 1 && numOfRows != 0) {
            // list elements are below, return "true"
            return "true";
        } else {
            // no list elements below, return "false"
            return "false";
        }
    }

    public void setRowSelectionInterval(int from, int to) {
        // JTable throws IllegalArgumentException for indices outside the table; this skips empty
        // tables and negative indices, but not indices past the end.
        if ((getRowCount() != 0) && (to >= 0) && (from >= 0)) {
            super.setRowSelectionInterval(from, to);
        }
    }

    /**
     * gives back the value of one specified cell
     *
     * @param row
     * @param column
     * @return Object from a specified cell
     */
    public Object getValueAt(int row, int column) {

        UI.assertThat(tableModel != null);

        int tableModelRow = getSortedIndex(row);
        // A negative row or column, e.g. from no selection, returns null instead of reaching the
        // model; the column is converted so reordered headers still read the right model column.
        if (tableModelRow < 0 || column < 0) {
            return null;
        }
        return tableModel.getValueAt(tableModelRow, convertColumnIndexToModel(column));
    }

    /*
    * Adds a listener for the changes in selection (from row selections to no selection and backwards)
    * This listener is needed for making bindings of XUIListDataElement elements.
    */
    public void addListSelectionListener(ListSelectionListener listener) {
        super.getSelectionModel().addListSelectionListener(listener);
    }

    /*
    * Removes the specified ListSelectionListener of the JTable.
    */
    public void removeListSelectionListener(ListSelectionListener listener) {
        super.getSelectionModel().removeListSelectionListener(listener);
    }

    /*
    * Define that the selected row and column should be updated in bridged element.
    */
    public void changeSelection(int rowIndex, int columnIndex, boolean toggle, boolean extend) {

        super.changeSelection(rowIndex, columnIndex, toggle, extend);

        // A toggle click that leaves no row selected reports no selection; every other change
        // reports the clicked row.
        if (toggle && (!extend) && getSelectedRowCount() == 0) {
            setSelectionAttributes(-1);
        } else {
            setSelectionAttributes(rowIndex);
        }
    }

    /**
     * sets attributes of the selected rows and row count
     */
    private void setSelectionAttributes(int selectedRow) {

        // element can be null since constructor is called before bridging
        if (element == null) {
            return;
        }

        // handle table with rows
        if (selectedRow != -1 && getRowCount() != 0) {
            // ListElementSelected means exactly one selected row; ListElementsSelected means at
            // least one.
            if (getSelectedRowCount() > 1) {
                element.setAttribute("ListElementSelected", "false");
            } else {
                element.setAttribute("ListElementSelected", "true");
            }
            element.setAttribute("ListElementsSelected", "true");

            element.setAttribute("ListElementEditable", isListElementEditable(selectedRow));
            element.setAttribute("ListElementsAbove", isListElementsAbove(selectedRow));
            element.setAttribute("ListElementsBelow", isListElementsBelow(selectedRow));


            // Sorting tables report through SortedSelectedRow and leave SelectedRow untouched;
            // sorter is non-null because sortByColumn is only true once a sorter exists.
            if (sortByColumn && (!isSelfSorting)) {
                int sortedRowIndex = sorter.getSortedIndex(selectedRow);
                element.setAttribute("SortedSelectedRow", Integer.toString(sortedRowIndex));
            } else if (isSelfSorting) {
                element.setAttribute("SortedSelectedRow", selectedRow + "");
            } else {
                element.setAttribute("SelectedRow", Integer.toString(selectedRow));
            }
        }

        // handle table with no rows (can't select)
        else {
            element.setAttribute("ListElementSelected", "false");
            element.setAttribute("ListElementsSelected", "false");
            element.setAttribute("ListElementEditable", "false");
            element.setAttribute("ListElementsAbove", "false");
            element.setAttribute("ListElementsBelow", "false");

            if (isSorterTable() || isSelfSorting) {
                element.setAttribute("SortedSelectedRow", "-1");
            }
        }

        element.setAttribute("SelectedRowCount", Integer.toString(super.getSelectedRowCount()));
    }

    /**
     * Adds a MouseListener to the table.
     *
     * @param listener the MouseListener
     */
    public void addMouseListener(MouseListener listener) {
        super.addMouseListener(listener);
    }

    /**
     * Removes a MouseListener from the table.
     *
     * @param listener the MouseListener
     */
    public void removeMouseListener(MouseListener listener) {
        super.removeMouseListener(listener);
    }

    /**
     * Adds a KeyListener to the table.
     *
     * @param listener the KeyListener
     */
    public void addKeyListener(KeyListener listener) {
        super.addKeyListener(listener);
    }

    /**
     * Removes a KeyListener from the table.
     *
     * @param listener the KeyListener
     */
    public void removeKeyListener(final KeyListener listener) {
        super.removeKeyListener(listener);
    }


    /*
        * Initializes table columns and proportions
        */
    private void initColumnSizes() {
        int preferredTableWidth = getPreferredSize().width;
        Component comp = null;
        TableColumn column = null;
        int headerWidth = 0;
        int cellWidth = 0;
        int maxCellWidth = 0;
        TableCellRenderer headerRenderer = getTableHeader().getDefaultRenderer();

        int size = getColumnCount();
        int rowCount = tableModel.getRowCount();

        // A trailing empty fill-up column is not sized here.
        if (tableModel.isLastColumnEmpty()) {
            // Ignore last column
            size -= 1;
        }

        for (int i = 0; i < size; i++) {
            boolean findWidth = false;
            column = getColumnModel().getColumn(i);

            int columnWidth = 75;

            Element tableColumnModelElement = tableColumnModel.getTableColumnElement(i);


            try {
                if (tableColumnModelElement.hasAttribute("proportion")) {
                    String proportion = tableColumnModelElement.getAttribute("proportion");

                    // Proportion is a fraction of the table's preferred width, e.g. 0.25 of 800
                    // pixels gives 200.
                    columnWidth = (int) (Double.parseDouble(proportion) * preferredTableWidth);
                }

            } catch (Exception e) {
                findWidth = true;
            }

            try {
                // A parseable width overrides any proportion; an absent or non-numeric width makes
                // parseInt throw, which marks the column for measuring unless a proportion is given.
                String width = tableColumnModelElement.getAttribute("width");
                columnWidth = Integer.parseInt(width);
            } catch (Exception e) {
                findWidth = findWidth || !tableColumnModelElement.hasAttribute("proportion");
            }

            if (findWidth) { // no width specified
                column.sizeWidthToFit();

                comp = headerRenderer.getTableCellRendererComponent(
                        null, column.getHeaderValue(),
                        false, false, 0, 0);
                headerWidth = comp.getPreferredSize().width;

                // Find width of widest cell in column.
                for (int j = 0; j < rowCount; j++) {
                    comp = getDefaultRenderer(getColumnClass(i)).
                            getTableCellRendererComponent(this, getValueAt(j, i),
                                    false, false, j, i);

                    cellWidth = comp.getPreferredSize().width;

                    if (cellWidth > maxCellWidth) {
                        maxCellWidth = cellWidth;
                    }
                }

                // Get margins so column width calculation accounts for all
                Insets pad = ((JComponent) comp).getInsets();
                columnWidth = Math.max(headerWidth, maxCellWidth);
                // Example: header 60, widest cell 150, left and right insets of 1 each give 150 +
                // 4 = 154, then clamped to the range 75 to 200.
                columnWidth += (pad.left + pad.right) * 2;

                // Constrain to min & max sizes for reasonability
                if (columnWidth > 200) {
                    columnWidth = 200;
                } else if (columnWidth < 75) {
                    columnWidth = 75;
                }

                // maxCellWidth is declared outside the column loop, so it must be reset or the
                // next column would start from this maximum.
                maxCellWidth = 0;
            }

            column.setPreferredWidth(columnWidth);
            column.setWidth(columnWidth);
        }

    }


    /**
     * makes it possible to sort mouseclicks on the header
     */
    public void addMouseListenerToHeaderInTable() {

        if (isSortable) {
            return;
        }

        isSortable = true;
        setColumnSelectionAllowed(false);


        /*
        * TableMouseListener gets, that a header click was performed.
        * A single click sorts by the clicked column.
        */
        MouseAdapter listMouseListener = new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                int viewColumn = tableColumnModel.getColumnIndexAtX(e.getX());
                int column = convertColumnIndexToModel(viewColumn);
                // -1 means the click fell outside all columns; the header is still repainted
                // below.
                if (e.getClickCount() == 1 && column != -1) {

                    if (tableModel.isLastColumnEmpty() && column == getColumnCount() - 1) {
                        // The column is a fill-up column, ignore it, and dont sort it
                        return;
                    }

                    if (isSelfSorting) {
                        // Clicking the current sort column reverses its direction; a different
                        // column starts ascending.
                        if (column == tableModel.getSortingColumn()) {
                            tableModel.flipDirection();
                        } else {
                            tableModel.setSortingColumnAndDirection(column, true);
                        }
                    } else {
                        sorter.sortByColumn(column);
                    }

                }
                // A repaint, not updateUI: the header UI's own click handler runs in this same
                // dispatch and fails once its UI has been uninstalled.
                getTableHeader().repaint();
            }
        };


        JTableHeader header = getTableHeader();
        header.addMouseListener(listMouseListener);
        header.setDefaultRenderer(new TableHeaderSortingRenderer(this));
    }


    /*
    * Shows columnheader in sort order and with a arrow in sort direction
    */
    static class TableHeaderSortingRenderer extends JLabel implements TableCellRenderer {

        private final Icon ICON_ASCENDING_ORDER;
        private final Icon ICON_DESCENDING_ORDER;
        private final Icon ICON_NO_ORDER;

        private final XUITable table;

        public TableHeaderSortingRenderer(final XUITable table) {
            this.table = table;

            ICON_ASCENDING_ORDER = new XUIArrowIcon(SwingConstants.NORTH, 8);
            ICON_DESCENDING_ORDER = new XUIArrowIcon(SwingConstants.SOUTH, 8);
            ICON_NO_ORDER = null;

            setHorizontalTextPosition(JLabel.LEFT);
        }

        /**
         * The table parameter only supplies header colors and font; sort state comes from the
         * table given to the constructor, compared by model column index.
         */
        public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, int column) {
            if (table != null) {
                JTableHeader header = table.getTableHeader();
                if (header != null) {
                    setForeground(header.getForeground());
                    setBackground(header.getBackground());
                    setFont(header.getFont());
                }
            }

            String columnTitle = (value == null) ? "" : value.toString();
            setText(columnTitle);

            column = this.table.convertColumnIndexToModel(column);

            Icon icon;

            if (this.table.isSelfSorting && this.table.tableModel.getSortingColumn() == column) {
                if (this.table.tableModel.isAscending()) {
                    icon = ICON_ASCENDING_ORDER;
                } else {
                    icon = ICON_DESCENDING_ORDER;
                }
            } else if (this.table.isSorterTable() && (this.table.sorter.getSortingColumn() == column)) {
                if (this.table.sorter.isAscending()) {
                    icon = ICON_ASCENDING_ORDER;
                } else {
                    icon = ICON_DESCENDING_ORDER;
                }
            } else {
                icon = ICON_NO_ORDER;
            }

            setIcon(icon);

            setBorder(UIManager.getBorder("TableHeader.cellBorder"));

            return this;
        }
    }

    /*
     * TransferModels row from one table to another
     */
    public Element transferRow(Object newRow, Element model) {

        UI.assertThat(tableModel != null);

        int[] rowsToTransfer = getSelectedRows();
        int size = rowsToTransfer.length;
        Element returnElement = null;


        for (int i = 0; i < size; i++) {

            int row = rowsToTransfer[i];

            int tableModelRow = getSortedIndex(row);

            Map rowMap = (Map) newRow;

            if (rowMap != null) {
                // The row's own id is used when the map lacks one, has an empty one, or several
                // rows are transferred; the caller's map is modified and reused for each row.
                // Returns the element for the last row, or null when nothing is selected.
                if (!rowMap.containsKey("id") || "".equals(rowMap.get("id")) || size > 1) {
                    rowMap.put("id", tableModel.getRowElement(tableModelRow).getAttribute("id"));
                }
            }

            returnElement = tableModel.transferRow(rowMap, model, tableModelRow);
        }

        return returnElement;
    }

    public int getSelectionMode() {
        // Reports the mode of the current selection model.
        return getSelectionModel().getSelectionMode();
    }

    /**
     * For right click
     *
     * @param e
     */
    protected void processMouseEvent(MouseEvent e) {
        super.processMouseEvent(e);

        // The modifiers must equal 4 exactly, so any extra modifier bit skips this handling.
        if ((e.getModifiers() == 4)) {
            if (e.isPopupTrigger()) {
                int row = rowAtPoint(e.getPoint());

                //Do nothing if selected already
                if ((getSelectedRow() != -1) && isRowSelected(row)) {
                    return;
                }

                // rowAtPoint gives -1 outside any row; then only the attributes are reset and the
                // selection stays.
                setSelectionAttributes(row);
                setSelectedRow(row);
            }
        }
    }

    /*
    * Selects the first row
    */
    protected void processFocusEvent(FocusEvent e) {
        super.processFocusEvent(e);

        // Gaining focus with nothing selected in a non-empty model selects the first row.
        if (hasFocus() && getSelectedRow() == -1 && tableModel.getRowCount() > 0) {
            setSelectedRow(0);
        }
    }

    /*
    * Consume ENTER and TAB, cos' they moves permanent trough the table cells
    */
    protected void processComponentKeyEvent(KeyEvent e) {
        int keyCode = e.getKeyCode();
        if (keyCode == KeyEvent.VK_ENTER ||
                (keyCode == KeyEvent.VK_TAB && hasFocus())) {

            // Key listeners run before this method; consuming ENTER and TAB stops JTable's key
            // bindings from moving between cells, so the listener added in setBridge moves focus
            // out of the table instead.
            e.consume();
        }
    }

    public boolean isSorterTable() {
        // sortByColumn only becomes true once a sorter exists, so the short-circuit never reaches
        // a null sorter; a sorter with neither a column nor an attribute counts as unsorted.
        return sortByColumn && (!isSelfSorting) && (sorter.getSortingColumn() != -1 || (sorter.getSortingAttribute() != null));
    }

    /**
     * Maps a table row to the row index passed to tableModel: through the sorter while it is
     * active, unchanged otherwise.
     */
    public int getSortedIndex(int row) {
        if (isSorterTable()) {
            return sorter.getSortedIndex(row);
        } else {
            return row;
        }
    }

    /**
     * Clears the selection
     */
    public void clearSelection() {

        // Resets the attributes even when there are no rows to clear.
        if (getSelectedRow() == -1) {
            setSelectionAttributes(-1);
        }

        // tableModel is null while the JTable constructor runs, so this guard covers calls made
        // before it is assigned.
        if (tableModel != null &&
                tableModel.getRowCount() != 0) {

            super.clearSelection();

            setSelectionAttributes(-1);

        }
    }


    public Element getRow() {

        return getRow(getSelectedRow());
    }

    /**
     * rowIndex is a table row and is converted before the model lookup.
     */
    public Element getRow(int rowIndex) {
        int tableModelRow = getSortedIndex(rowIndex);

        return tableModel.getRowElement(tableModelRow);
    }

    public void setSortingAttribute(String sortingAttribute) {
        if (isSelfSorting) {
            tableModel.setSortingAttribute(sortingAttribute);
            element.setAttribute("SortedSelectedRow", "-1");
        } else {
            if (sorter == null) {
                sorter = new TableSorter(tableModel);
                // sortByColumn is set only after the sorter exists, so isSorterTable and
                // setSelectionAttributes never see a null sorter.
                element.setAttribute("SortedSelectedRow", "-1");
                sortByColumn = true;
            }
            sorter.setSortingAttribute(sortingAttribute);
        }
    }

    public String getSortingAttribute() {
        if (isSelfSorting) {
            return tableModel.getSortingAttribute();
        } else {
            if (sorter == null) {
                return null;
            } else {
                return sorter.getSortingAttribute();
            }
        }
    }

    /**
     * Only sets the starting direction passed to a self-sorting model in setSortingColumn; header
     * clicks do not update it.
     */
    public boolean isAscending() {
        return isAscending;
    }

    public void setAscending(boolean isAscending) {
        this.isAscending = isAscending;
    }

    public void setSortingColumn(int sortingColumn) {
        if (isSelfSorting) {
            addMouseListenerToHeaderInTable();
            element.setAttribute("SortedSelectedRow", "-1");
            tableModel.setSortingColumnAndDirection(sortingColumn, isAscending);
        } else {
            if (sorter == null) {
                sorter = new TableSorter(tableModel);
                addMouseListenerToHeaderInTable();
                element.setAttribute("SortedSelectedRow", "-1");
                sortByColumn = true;
            }
            sorter.setSortingColumn(sortingColumn);
        }
    }

    public int getSortingColumn() {
        if (isSelfSorting) {
            return tableModel.getSortingColumn();
        } else {
            if (sorter == null) {
                return -1;
            } else {
                return sorter.getSortingColumn();
            }
        }
    }

    public void setClipboard(boolean isClipboard) {
        tableModel.setClipboard(isClipboard);
    }

    public boolean isClipboard() {
        return tableModel.isClipboard();
    }

    public void setAllowDuplicateEntries(boolean allowDuplicateEntries) {
        tableModel.setAllowDuplicateEntries(allowDuplicateEntries);
    }

    public boolean isAllowDuplicateEntries() {
        return tableModel.isAllowDuplicateEntries();
    }

    public void setReorderingAllowed(boolean reorderingAllowed) {
        getTableHeader().setReorderingAllowed(reorderingAllowed);
    }

    public boolean getReorderingAllowed() {
        return getTableHeader().getReorderingAllowed();
    }

    public void sortTable() {
        if (isSorterTable()) {
            sorter.sort();
        }
    }

    /**
     * The model reports updated rows by its own indexes, which a sorted table shows elsewhere, so
     * the whole table is repainted.
     */
    public void tableChanged(TableModelEvent e) {
        super.tableChanged(e);
        if (e.getType() == TableModelEvent.UPDATE && isSorterTable()) {
            repaint();
        }
    }
}
