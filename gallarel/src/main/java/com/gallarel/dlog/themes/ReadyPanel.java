/*
 * Final wizard page that shows a single bold 14-point message, centred by a GridBag cell that uses
 * default constraints.
 */
package com.gallarel.dlog.themes;

import com.gallarel.dlog.wizard.SRWizardPage;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.Res;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;

public class ReadyPanel extends SRWizardPage {
    public ReadyPanel() {
        try {
            setWizardPageBackgroundColor(Color.WHITE);
            initComponents();
        } catch (Exception e) {
            // Setup errors go to the shared error handler instead of escaping the constructor.
            ErrorHandler.handleError(e);
        }
    }

    protected void initComponents() {
        this.setLayout(new GridBagLayout());
        JLabel label = new JLabel(Res.get("ReadyPanel.label"));
        label.setFont(label.getFont().deriveFont(Font.BOLD, 14.0F));
        this.add(label, new GridBagConstraints());
    }

    /**
     * Static, so the description can be read without building the page.
     */
    public static String getDescription() {
        return Res.get("ReadyPanel.description");
    }
}
