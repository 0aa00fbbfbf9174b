package com.gallarel.dlog.themes;

import java.awt.event.ActionEvent;

/**
 * Implemented by pages that react when the user presses the wizard's "Next" button.
 */
public interface ContinueButtonListener {
	/** Handle action performed by user - Next Button */
	void continueBtn_actionPerformed(ActionEvent e);
}
