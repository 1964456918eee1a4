/*
 * Key event that adds an output string, a key value, a virtual key value and two flags,
 * input-generated and numeric-pad, to a UI event. initKeyEvent sets the inherited UI fields and
 * all five of these at once. Each setter changes one field without re-running the inherited
 * initialisation, and the getters read the fields back.
 */
package com.dorrenex.funk;

import com.dorrenex.funk.KeyEvent;
import org.w3c.dom.views.AbstractView;

public class KeyEventImpl extends UIEventImpl implements KeyEvent {
    public String getOutputString() {
        return outputString;
    }

    public int getKeyVal() {
        return keyVal;
    }

    public int getVirtKeyVal() {
        return virtKeyVal;
    }

    public boolean getInputGenerated() {
        return inputGenerated;
    }

    public boolean getNumPad() {
        return numPad;
    }

    public boolean checkModifier(int modifier) {
        return false;
    }

    public void initModifier(int modifier, boolean value) {
    }

    public void initKeyEvent(String type,
            boolean bubbles,
            boolean cancelable,
            AbstractView view,
            short detail,
            String outputString,
            int keyVal,
            int virtKeyVal,
            boolean inputGenerated,
            boolean numPad) {
        // Runs first so the type, bubbling and cancel flags, view and detail pass through the UI
        // and base event initialisers; the short detail widens to int.
        initUIEvent(type, bubbles, cancelable, view, detail);

        this.outputString = outputString;
        this.keyVal = keyVal;
        this.virtKeyVal = virtKeyVal;
        this.inputGenerated = inputGenerated;
        this.numPad = numPad;
    }

    public void setInputGenerated(boolean value) {
        inputGenerated = value;
    }

    public void setOutputString(String value) {
        outputString = value;
    }

    public void setNumPad(boolean value) {
        numPad = value;
    }

    public void setKeyVal(int value) {
        keyVal = value;
    }

    public void setVirtKeyVal(int value) {
        virtKeyVal = value;
    }

    private String outputString;
    private int keyVal;
    private int virtKeyVal;
    private boolean inputGenerated;
    private boolean numPad;
}
