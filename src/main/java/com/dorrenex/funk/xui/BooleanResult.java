package com.dorrenex.funk.xui;

/**
 * A mutable holder for a boolean result.
 */
class BooleanResult {
    private boolean value;

    /**
     * Starts with the given value; setBooleanValue may overwrite it any number of times.
     */
    BooleanResult (boolean value) {
        this.value = value;
    }

    boolean booleanValue () {
        return this.value;
    }

    void setBooleanValue (boolean value) {
        this.value = value;
    }
}
