/*
 * Switches a `CardLayout` panel to a card on events. The card name is the fixed "card" attribute,
 * or when that is empty it comes from the event target. With no target properties it is the
 * target's "Text" attribute; otherwise it is the first non-empty of `SelectedValue`,
 * `SelectedItem` and `SelectedIndex`. The panel is fetched lazily from a bridge made at
 * construction.
 */
package com.dorrenex.funk.xui.ui.listeners;

import com.dorrenex.funk.xui.XUI;
import com.dorrenex.funk.xui.beandom.Bridge;
import com.dorrenex.funk.xui.ui.XUICardLayoutPanel;

import java.awt.CardLayout;

import org.w3c.dom.Element;
import org.w3c.dom.events.Event;

public class XUIChangeCardListener extends XUIListener {
    /**
     * "" means the card is derived from the target on each event.
     */
    private String card;

    private Bridge bridge;

    private XUICardLayoutPanel clp;

    public XUIChangeCardListener(Element listenerData, Element cardLayout) {
        super(listenerData);
        card = listenerData.getAttribute("card");

        XUI xui = XUI.getXUI(cardLayout);
        bridge = Bridge.getOrCreateBridge(cardLayout, xui);
    }

    public void handleEvent(Event evt) {
        super.handleEvent(evt);

        if (!checkTarget(evt)) {
            return;
        }

        if (applyListener()) {
            // Example: `SelectedValue` "" and `SelectedItem` "Details" gives "Details"; if all
            // three are empty, "" is passed on.
            if (card.equals("")) {
                String gotoCard;
                Element targetProperties = getTargetProperties();
                if (targetProperties == null) {
                    gotoCard = getTarget().getAttribute("Text");
                } else {
                    gotoCard = targetProperties.getAttribute("SelectedValue");
                    if (gotoCard.equals("")) {
                        gotoCard = targetProperties.getAttribute("SelectedItem");
                    }
                    if (gotoCard.equals("")) {
                        gotoCard = targetProperties.getAttribute("SelectedIndex");
                    }
                }
                changeCard(gotoCard);
            } else {
                changeCard(card);
            }
        }
    }

    public void changeCard(String card) {
        if (clp == null) {
            clp = (XUICardLayoutPanel)bridge.getObject();
        }

        // Assumes the panel's layout is a `CardLayout`; `show` does nothing for a name no
        // component was added under.
        CardLayout cl = (CardLayout)clp.getLayout();
        cl.show(clp, card);
    }
}
