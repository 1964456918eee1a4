/*
 * Extends the Swing TableColumn with a free-form class-name string; the remaining methods pass
 * straight through to TableColumn, adding String overloads for the identifier and header value.
 */
package com.dorrenex.funk.xui.ui;

import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class XUITableColumn extends TableColumn
{
    private String className;

    public String getClassName (){
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public Object getIdentifier(){
        return super.getIdentifier();
    }

    public void setIdentifier(Object ident){
        super.setIdentifier(ident);
    }

    /**
     * A String argument picks this overload at compile time, but it stores the identifier exactly
     * as the Object version does.
     */
    public void setIdentifier(String ident){
        super.setIdentifier(ident);
    }

    public Object getHeaderValue(){
        return super.getHeaderValue();
    }

    public void setHeaderValue(String hv){
        super.setHeaderValue(hv);
    }

    public void setCellRenderer (TableCellRenderer tcr){
        super.setCellRenderer(tcr);
    }

    public TableCellRenderer getCellRenderer(){
        return super.getCellRenderer();
    }
}
