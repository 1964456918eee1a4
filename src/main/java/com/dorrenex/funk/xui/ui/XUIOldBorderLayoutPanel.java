package com.dorrenex.funk.xui.ui;

import com.dorrenex.funk.xui.beandom.Bridge;
import com.dorrenex.funk.xui.beandom.Bridgeable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

/**
 * A panel that places its components in an inner BorderLayout panel,
 * mainPanel, which is held in a scroll pane at this panel's CENTER.<br>
 * <br>
 * Each component added to mainPanel gets its BorderLayout constraint from
 * its position: NORTH, WEST, CENTER, then EAST.<br>
 * <br>
 * A single XUIButtonsPanel may be added; it is placed at this panel's EAST.
 */

public class XUIOldBorderLayoutPanel extends XUIBasePanel implements Bridgeable {

    private JPanel mainPanel = new JPanel();

    private JScrollPane areaScrollPane;

    private boolean hasButtonsPanel;

    public XUIOldBorderLayoutPanel() {

        mainPanel.setLayout( new BorderLayout());

        areaScrollPane = new JScrollPane( mainPanel);
        final int policy = ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED ;
        areaScrollPane.setVerticalScrollBarPolicy( policy );

        addToContainer(this, areaScrollPane, BorderLayout.CENTER,-1);
    }

    public void setBridge(Bridge bridge) {
        super.setBridge(bridge);
    }

    private boolean hasConstraints() {
        return super.getLayout() instanceof BorderLayout;
    }

    /**
     * Maps position 1 to NORTH, 2 to WEST, 3 to CENTER and 4 or 5 to EAST. Any other value,
     * including 0, gives CENTER.
     */
    private Object getConstraints(int index){     //TODO-ER CHECK recheck ordinal usage
        switch( index-1) {
            case 0: {
                return BorderLayout.NORTH;
            }
            case 1: {
                return BorderLayout.WEST;
            }
            case 2: {
                return BorderLayout.CENTER;
            }
            case 3:
            case 4: {
                return BorderLayout.EAST;
            }
        }

        return BorderLayout.CENTER;
    }


    protected void addImpl( Component component, Object constraints,int insertion) {

        // While the panel is still being built, the constructor's own scroll pane goes straight
        // onto this panel and skips the routing below.
        if ( !isConstructed() ) {
            super.addImpl(component, constraints, insertion);
            return;
        }

        checkBounds(insertion);

        final Container c;
        if ( component instanceof XUIButtonsPanel) {

            if (hasButtonsPanel) {
                final String msg = "Can't add more than one XUIButtonsPanel to an XUIDefaultPanel";
                throw UI.todoErrors(msg);
            }

            if (constraints != null) {
                final String msg = "Constraints must be null";
                throw UI.todoErrors(msg );
            }

            hasButtonsPanel = true;
            c = this;
            // The buttons panel sits at the outer panel's EAST, beside the scroll pane, not inside
            // mainPanel.
            constraints = BorderLayout.EAST;


        } else {  // delegate to the main UI Panel

            c = mainPanel;

            // Positions are assigned only while this outer panel uses a BorderLayout. Otherwise
            // the constraints pass through unchanged.
            if ( hasConstraints() ) {

                if (constraints != null) {
                    final String msg = "Constraints must be null";
                    throw UI.todoErrors( msg);
                }

                // Without an explicit insertion index, the current component count picks the slot.
                // For example, a count of 1 gives NORTH, 2 gives WEST and 0 gives CENTER.
                int index = ( insertion >= 0) ? insertion : getAggregateComponentCount();
                constraints = getConstraints(index);

            }
        }

        addToContainer(c, component, constraints, insertion);

    }

    /**
     * The remove methods also reset the flag, so another XUIButtonsPanel may be added
     * afterwards.
     */
    public void remove(Component component) {
        if ( component instanceof XUIButtonsPanel)
            hasButtonsPanel = false;
        super.remove( component);
    }

    public void remove(int index) {
        if ( getAggregateComponent( index) instanceof XUIButtonsPanel)
            hasButtonsPanel = false;
        super.remove( index);
    }

    public void removeAll() {
        // The scroll pane around mainPanel is the panel's own and stays.
        removeAllBut( areaScrollPane);
        hasButtonsPanel = false;
    }

}
