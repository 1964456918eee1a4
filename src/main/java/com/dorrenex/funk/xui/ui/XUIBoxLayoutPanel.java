/*
 * Declares a panel type that adds nothing to XUIPanel's behaviour.
 */
package com.dorrenex.funk.xui.ui;

public class XUIBoxLayoutPanel extends XUIPanel {
}
