package com.dorrenex.funk.xui.ui;

import java.awt.Dialog;

/**
 * Receives communication failures. The delay callback hands a Dialog back to the caller.
 */
public interface CommunicationErrorListener {

void notifyCommunicationError(ParentComponentSource pcs, String message);

Dialog notifyCommunicationDelay(ParentComponentSource componentSource);

}
