// Stand-in for the wizard library (org.netbeans.spi.wizard), which no registry serves: only the
// members the program calls, written from its callers.
package org.netbeans.spi.wizard;

import java.util.Map;

/**
 * A wizard whose initial pages are followed by the wizard getWizardForStep chooses from the
 * settings gathered so far (null while that cannot be told yet).
 */
public abstract class WizardBranchController {

    private final WizardPage[] initialPages;

    protected WizardBranchController(WizardPage[] initialPages) {
        this.initialPages = initialPages;
    }

    protected abstract Wizard getWizardForStep(String step, Map data);

    public Wizard createWizard() {
        return new Wizard(null, initialPages, null, this);
    }
}
