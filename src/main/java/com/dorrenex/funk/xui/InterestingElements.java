/*
 * Holds the model, listener, mapping and UI element node lists gathered from a document. Each
 * getter asserts through XUI.assertThat that its list was set, so reading a list before its setter
 * runs trips the assertion.
 */
package com.dorrenex.funk.xui;

import org.w3c.dom.NodeList;

class InterestingElements {

    /**
     * The flags are distinct powers of two, so they can be joined into one mask with bitwise OR;
     * for example, MODEL_ELEMENTS | UI_ELEMENTS is 9.
     */
    final static int
        MODEL_ELEMENTS = 1,
        LISTENER_ELEMENTS = 2,
        MAPPING_ELEMENTS = 4,
        UI_ELEMENTS = 8;

    private NodeList
        models,
        listeners,
        mappings,
        uiElements;

    NodeList getModels () {
        XUI.assertThat(models != null);
        return models;
    }

    NodeList getListeners () {
        XUI.assertThat(listeners != null);
        return listeners;
    }

    NodeList getMappings () {
        XUI.assertThat(mappings != null);
        return mappings;
    }

    NodeList getUIElements () {
        XUI.assertThat(uiElements != null);
        return uiElements;
    }

    void setModels (NodeList models) {
        this.models = models;
    }

    void setListeners (NodeList listeners) {
        this.listeners = listeners;
    }

    void setMappings (NodeList mappings) {
        this.mappings = mappings;
    }

    void setUIElements (NodeList uiElements) {
        this.uiElements = uiElements;
    }

}
