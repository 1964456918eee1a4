package com.dorrenex.funk;

import org.w3c.dom.events.UIEvent;

import org.w3c.dom.views.AbstractView;

/**
 * The <code>KeyEvent</code> interface provides specific contextual
 * information associated with Key events. The <code>DOMKeyEvent</code> does 
 * not mean this KeyEvent is exactly corresponding to DOM Level 2 Event stream.
 * The mapping between native user input and this event is
 * not defined by this specification. Since not all devices and not all 
 * implementations support keyboard inputs, support for <code>KeyEvent</code> 
 * is <code>OPTIONAL</code> for a user agent. However, if a user agent 
 * implements this module, then the key event types specified in this 
 * module must be implemented.
 */
public abstract interface KeyEvent extends UIEvent {
    /**
     *  Defines the character generated for a particular key event as
     * a result of a character modification, as described in the composition
     * model. Otherwise, the value is an empty string. 
     */
    public abstract String getOutputString();

    public abstract void setOutputString(String outputString);

    /**
     *  Type of value returned depends on the key code type  
     */
    public abstract int getKeyVal();

    public abstract void setKeyVal(int keyVal);

    /**
     *  See the list of defined virtual key code constants below. 
     */
    public abstract int getVirtKeyVal();

    public abstract void setVirtKeyVal(int virtKeyVal);

    /**
     *  Indicates whether or not the key event was initiated by some other means than
     * a physical keypress. For example, when a particular key is made to repeat
     * automatically if it's held down, this repeated key is often reported as
     * an artificial input. Alternatively, spelling suggestions that appear in
     * drop-down lists are often inserted in documents through artificial input.
     * 
     */
    public abstract boolean getInputGenerated();

    public abstract void setInputGenerated(boolean inputGenerated);

    public abstract boolean getNumPad();

    public abstract void setNumPad(boolean numPad);

    public abstract boolean checkModifier(int modifier);

    /**
     * Sets every field in one call; detailArg is a short, so the detail value must fit in 16 bits.
     */
    public abstract void initKeyEvent(String typeArg, boolean canBubbleArg, boolean cancelableArg, AbstractView viewArg, short detailArg, String outputStringArg, int keyValArg, int virtKeyValArg, boolean inputGeneratedArg, boolean numPadArg);

    /**
     * Sets a single modifier flag and is the counterpart to checkModifier; initKeyEvent takes no
     * modifiers, so they are set here.
     */
    public abstract void initModifier(int modifier, boolean value);

    /**
     * Virtual key codes returned by getVirtKeyVal. 0 is reserved for undefined, and the rest run
     * consecutively up to 49.
     */
    public static final int DOM_VK_UNDEFINED = 0;
    /**
     * Left and right variants of each modifier key get separate codes.
     */
    public static final int DOM_VK_RIGHT_ALT = 1;
    public static final int DOM_VK_LEFT_ALT = 2;
    public static final int DOM_VK_LEFT_CONTROL = 3;
    public static final int DOM_VK_RIGHT_CONTROL = 4;
    public static final int DOM_VK_LEFT_SHIFT = 5;
    public static final int DOM_VK_RIGHT_SHIFT = 6;
    public static final int DOM_VK_LEFT_META = 7;
    public static final int DOM_VK_RIGHT_META = 8;
    public static final int DOM_VK_CAPS_LOCK = 9;
    public static final int DOM_VK_DELETE = 10;
    public static final int DOM_VK_END = 11;
    public static final int DOM_VK_ENTER = 12;
    public static final int DOM_VK_ESCAPE = 13;
    public static final int DOM_VK_HOME = 14;
    public static final int DOM_VK_INSERT = 15;
    public static final int DOM_VK_NUM_LOCK = 16;
    public static final int DOM_VK_PAUSE = 17;
    public static final int DOM_VK_PRINTSCREEN = 18;
    public static final int DOM_VK_SCROLL_LOCK = 19;
    /**
     * Arrow keys run left, right, up, down as 20 to 23, and PAGE_DOWN comes before PAGE_UP.
     */
    public static final int DOM_VK_LEFT = 20;
    public static final int DOM_VK_RIGHT = 21;
    public static final int DOM_VK_UP = 22;
    public static final int DOM_VK_DOWN = 23;
    public static final int DOM_VK_PAGE_DOWN = 24;
    public static final int DOM_VK_PAGE_UP = 25;
    /**
     * F1 through F24 are contiguous, so key Fn is DOM_VK_F1 + n - 1; for example, F10 is 26 + 9 =
     * 35.
     */
    public static final int DOM_VK_F1 = 26;
    public static final int DOM_VK_F2 = 27;
    public static final int DOM_VK_F3 = 28;
    public static final int DOM_VK_F4 = 29;
    public static final int DOM_VK_F5 = 30;
    public static final int DOM_VK_F6 = 31;
    public static final int DOM_VK_F7 = 32;
    public static final int DOM_VK_F8 = 33;
    public static final int DOM_VK_F9 = 34;
    public static final int DOM_VK_F10 = 35;
    public static final int DOM_VK_F11 = 36;
    public static final int DOM_VK_F12 = 37;
    public static final int DOM_VK_F13 = 38;
    public static final int DOM_VK_F14 = 39;
    public static final int DOM_VK_F15 = 40;
    public static final int DOM_VK_F16 = 41;
    public static final int DOM_VK_F17 = 42;
    public static final int DOM_VK_F18 = 43;
    public static final int DOM_VK_F19 = 44;
    public static final int DOM_VK_F20 = 45;
    public static final int DOM_VK_F21 = 46;
    public static final int DOM_VK_F22 = 47;
    public static final int DOM_VK_F23 = 48;
    public static final int DOM_VK_F24 = 49;
}
