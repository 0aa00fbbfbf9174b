// Stand-in for the wizard library (org.netbeans.api.wizard), which no registry serves: only the
// members the program calls, written from its callers.
package org.netbeans.api.wizard;

import java.awt.Container;
import java.util.Map;

import javax.swing.Action;

import org.netbeans.spi.wizard.Wizard;

/**
 * Puts a wizard into a container: steps sidebar (over the UIManager image "wizard.sidebar.image"),
 * the current page under its title, the problem text (in UIManager "nb.errorColor") and the
 * Back/Next/Finish/Cancel bar.
 */
public final class WizardDisplayer {

    private WizardDisplayer() {
    }

    /** helpAction: the callers pass none, and no help button is shown. */
    public static void installInContainer(Container container, Object layoutConstraint, Wizard wizard,
            Action helpAction, Map initialProperties, WizardResultReceiver receiver) {
        wizard.installIn(container, layoutConstraint, initialProperties, receiver);
    }
}
