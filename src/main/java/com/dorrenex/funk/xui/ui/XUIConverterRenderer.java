/*
 * Renders table cells by passing each cell's string value through an XUIConverter and showing the
 * result as an icon or as text. The converter comes from the constructor or, if none was given, is
 * built on the first render from the table's column class. That class must implement XUIConverter
 * and have a public no-argument constructor.
 */
package com.dorrenex.funk.xui.ui;

import java.awt.Color;
import java.awt.Component;
import java.lang.reflect.Constructor;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * This applies a set of conversions to some data. 
 */
public class XUIConverterRenderer extends DefaultTableCellRenderer {

    //////////////////////////////////////////////////////////////////////////
    // Instance Variables
    //////////////////////////////////////////////////////////////////////////

    private XUIConverter c; 

    public XUIConverterRenderer() { 
        setOpaque(true);
    }

    public XUIConverterRenderer(XUIConverter conv) {
        this();
        c = conv; 
    }
    
    public Component getTableCellRendererComponent(JTable table,
                                                   Object value,
                                                   boolean isSelected,
                                                   boolean hasFocus,
                                                   int row, 
                                                   int column) {
        
        Object out;
        // Once built, the converter is kept and used for every later cell, whatever its column.
        if (c == null) {
            Class typeConv = table.getColumnClass(column);
            c = (XUIConverter) construct(typeConv);              
        }
        // Cell values must be Strings or null; any other type fails the cast.
        out = c.convertFrom((String) value);
        // The renderer is shared by the cells, so each cell sets both the icon and the text.
        if (out instanceof Icon) {
            setIcon( (Icon) out );
            setValue( null );
        } else {
            setIcon( null );
            setValue( out );
        }
        if (isSelected) {
            setBackground(table.getSelectionBackground());
            setForeground(table.getSelectionForeground());
        } else {
            // Unselected cells use black text rather than the table's foreground colour.
            setForeground(Color.black);
        setBackground(table.getBackground());
        }
        return this;

    }

    private Object construct(Class c) { 
        Class[] params = new Class[0]; 
        Object[] p_args = new Object[0]; 
        
        try {
            Constructor construct = c.getConstructor(params); 
            return construct.newInstance(p_args); 
        } catch (Exception e) { 
            throw UI.todoErrors(e);
        }
    }
}
