package com.dorrenex.funk.xui.ui;

import com.dorrenex.funk.xui.XUI;
import com.dorrenex.funk.xui.beandom.Bridge;
import com.dorrenex.funk.xui.beandom.Bridgeable;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.w3c.dom.Element;

public class XUINumberSpinner extends JSpinner implements Bridgeable,DocumentListener{

    private Element properties;
    private JFormattedTextField textField;
    private SpinnerNumberModel model;

    protected JComponent createEditor(SpinnerModel model) {

        JComponent editor = super.createEditor(model);
        // This runs from the JSpinner constructor, before this class's field initializers.
        // textField must therefore never get an initializer, or it would overwrite the value set
        // here. The cast assumes the editor is a JSpinner.DefaultEditor.
        textField = ((JSpinner.DefaultEditor)editor).getTextField();
        textField.getDocument().addDocumentListener(this);
        return editor;
    }

    public void setBridge(Bridge bridge) {
        Element e = bridge.getDOMElement();
        properties = XUI.getChildElement( e,"properties");
        
        // A new model is built on every setBridge call. Minimum 0 stops the arrow buttons stepping
        // below zero until setMinimum changes it.
        model = new XUISpinnerNumberModel( this);
        model.setMinimum(new Integer(0) );
        // The model starts at the document's Value, so that a Minimum, Maximum or StepSize set
        // before Value shows this number, not 0, and writes it back to Value. The editor writes
        // grouped numbers such as "1,000".
        String value = properties == null ? "" : properties.getAttribute("Value").replaceAll(",", "");
        if ( !"".equals(value) ) {
            try {
                model.setValue( new Integer( value) );
            } catch (NumberFormatException ex) {
                // Text that is not an integer leaves the model at its starting number.
            }
        }

        setModel(model);
    }

    public void setValue( String s){
        // A String is not a Number, so the model keeps its current number and only the Value
        // attribute receives s.
        super.setValue( s);
        // The text is written directly because the model ignores strings. The comparison avoids a
        // needless document edit when the text already matches.
        if ( textField != null && !textField.getText().equals( s) )
            textField.setText(s);
        model.setValue(s);
    }

    public Object getValue() {
        return super.getValue();
    }

    public void setMinimum( String min) {
        // An empty string leaves the bound unchanged. Any other non-integer text throws
        // NumberFormatException.
        if ( "".equals(min) ) return;
        model.setMinimum( new Integer( min) );
    }

    public void setMaximum( String max) {
        if ( "".equals(max) ) return;
        model.setMaximum( new Integer( max) );
    }

    public void setStepSize( String stepsize) {
        if ( "".equals(stepsize) ) return;
        model.setStepSize( new Integer( stepsize) );
    }

    private static class XUISpinnerNumberModel extends SpinnerNumberModel {
        private final XUINumberSpinner spinner;

        private XUISpinnerNumberModel( XUINumberSpinner spinner){
            this.spinner = spinner;
        }


        /**
         * Only a Number changes the model's value, but every value, Number or not, is copied into
         * the Value attribute when it differs, so that the model data is not marked modified by
         * writing the value it holds.
         */
        public void setValue( Object o) {
            if ( o instanceof Number) {
                super.setValue( o);

            }
            if ( spinner.properties != null && !o.toString().equals( spinner.properties.getAttribute("Value") ) ) {
                spinner.properties.setAttribute("Value",o.toString() );
            }

        }

        public Object getValue() {

            return super.getValue();
        }

    }

    /**
     * Each document edit copies the raw text into Value before it is parsed or committed, so Value
     * can briefly hold text that is not a number.
     */
    public void changedUpdate(DocumentEvent e) {
        if (properties != null && textField != null)
            properties.setAttribute("Value",textField.getText() );
    }

    public void insertUpdate(DocumentEvent e) {
        if (properties != null && textField != null)
            properties.setAttribute("Value",textField.getText() );
    }

    public void removeUpdate(DocumentEvent e) {
        if (properties != null && textField != null)
            properties.setAttribute("Value",textField.getText() );
    }
}
