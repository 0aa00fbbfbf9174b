// Stand-in for the wizard library (org.netbeans.spi.wizard), which no registry serves: only the
// members the program calls, written from its callers.
package org.netbeans.spi.wizard;

import java.awt.Container;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.netbeans.api.wizard.WizardResultReceiver;

/**
 * A sequence of pages, given as instances or as page classes made when first needed, optionally
 * followed by the wizard a branch controller picks.
 */
public class Wizard {

    private final String title;
    private WizardPage[] pages;
    private final Class<?>[] pageClasses;
    private final WizardBranchController brancher;
    /** The navigator showing this wizard, while it is displayed. */
    WizardNavigator navigator;

    Wizard(String title, WizardPage[] pages, Class<?>[] pageClasses, WizardBranchController brancher) {
        this.title = title;
        this.pages = pages;
        this.pageClasses = pageClasses;
        this.brancher = brancher;
    }

    public String getTitle() {
        return title;
    }

    /** True while a page is being asked whether it may be left. */
    public boolean isBusy() {
        return navigator != null && navigator.busy;
    }

    /** Cancels the displayed wizard, which tells the result receiver; refused while busy. */
    public boolean cancel(Map settings) {
        if (isBusy()) {
            return false;
        }
        if (navigator != null) {
            navigator.cancel();
        }
        return true;
    }

    /** Hand-off from WizardDisplayer.installInContainer. */
    public void installIn(Container container, Object layoutConstraint, Map initialProperties,
            WizardResultReceiver receiver) {
        WizardNavigator nav = new WizardNavigator(this, initialProperties, receiver);
        navigator = nav;
        container.add(nav, layoutConstraint);
        nav.start();
    }

    private WizardPage[] pages() {
        if (pages == null) {
            pages = new WizardPage[pageClasses.length];
            for (int i = 0; i < pageClasses.length; i++) {
                try {
                    pages[i] = (WizardPage) pageClasses[i].getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot make wizard page " + pageClasses[i].getName(), e);
                }
            }
        }
        return pages;
    }

    /**
     * Appends this wizard's pages and those of the branches chosen from data; returns false when a
     * branch cannot be chosen yet.
     */
    boolean appendPath(List<WizardPage> path, Map data) {
        WizardPage[] own = pages();
        path.addAll(Arrays.asList(own));
        if (brancher == null) {
            return true;
        }
        String step = own.length > 0 ? WizardNavigator.stepId(own[own.length - 1]) : null;
        Wizard next = brancher.getWizardForStep(step, data);
        return next != null && next.appendPath(path, data);
    }
}
