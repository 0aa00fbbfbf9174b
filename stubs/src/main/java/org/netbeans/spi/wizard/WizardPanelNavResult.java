// Stand-in for the wizard library (org.netbeans.spi.wizard), which no registry serves: only the
// members the program calls, written from its callers.
package org.netbeans.spi.wizard;

/** A page's answer to a request to leave it. */
public final class WizardPanelNavResult {

    public static final WizardPanelNavResult PROCEED = new WizardPanelNavResult();
    public static final WizardPanelNavResult REMAIN_ON_PAGE = new WizardPanelNavResult();

    private WizardPanelNavResult() {
    }
}
