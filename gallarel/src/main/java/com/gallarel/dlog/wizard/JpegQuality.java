/*
 * Builds a wizard page for choosing JPEG quality from 0 to 100, using a slider and a spinner that
 * are kept in step. The starting value comes from the project's "jpegQuality" property when it is
 * set. Otherwise it comes from DEFAULT_QUALITY, which the constructor first overrides with the
 * "DefaultJpegQuality" resource. getSelectedQuality and setSelectedQuality touch only the slider,
 * and the spinner follows through its listener.
 */
package com.gallarel.dlog.wizard;

import com.gallarel.framework.Builder;
import com.gallarel.model.Project;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Collection;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdesktop.swingx.JXLabel;

/**
 * Wizard panel that asks the user for the quality of the JPEG images
 * to export.
 */
public class JpegQuality extends SRWizardPage {

    /**
     * Static and rewritten by every constructor call, so the resource value applies to all
     * instances; it stays 100 when the lookup returns null or text starting with "[MISSING".
     */
    public static int DEFAULT_QUALITY = 100;

    protected JSpinner jSpinner1;
    protected JSlider jSlider1;

    /**
     * Creates new form JpegQuality
     */
    public JpegQuality() {
        try {
            String value = Res.get("DefaultJpegQuality");
            // A non-numeric resource makes parseInt throw before initComponents runs, so the
            // handler reports it and the page is left without its controls.
            if (value != null && !value.startsWith("[MISSING")) {
                DEFAULT_QUALITY = Integer.parseInt(value);
            }

            setWizardPageBackgroundColor(Color.WHITE);
            initComponents();
        } catch (Exception ex) {
            ErrorHandler.handleError(ex);
        }
    }

    protected void initComponents() {
        setLayout(new BorderLayout());
        JXLabel header = Utility.getWrappedLabel(Res.get("wizard.jpeg.quality.header"), -1);
        header.setFont(headerFont);
        header.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));
        add(header, BorderLayout.NORTH);
        add(createQualityPanel(), BorderLayout.CENTER);
    }

    /**
     * Creates the panel we use to select quality.
     */
    public JPanel createQualityPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(20, 0, 0, 0)); // leave space above the controls
        JLabel label = new JLabel();
        label.setText("Quality Level:"); // LOCALIZE
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weighty = 1.0f; // so this doesn't float too high
        gridBagConstraints.insets = new Insets(5, 20, 0, 5); // inset the label
        // to look nice
        panel.add(label, gridBagConstraints);

        // The project property overrides the default only when it is present.
        int quality = DEFAULT_QUALITY;
        Project project = Builder.mainDialog.getCommander().project;
        if (project.getPropertyValue("jpegQuality") != null) {
            quality = project.getPropertyValueInt("jpegQuality");
        }

        jSlider1 = new JSlider();
        jSlider1.setName("Quality"); // allow 'quality' field retrieval
        // Set before the change listener is attached, because jSpinner1 is still null here and the
        // listener would dereference it; the default JSlider range of 0 to 100 bounds this value.
        jSlider1.setValue(quality);
        jSlider1.setMajorTickSpacing(10);
        jSlider1.setMinorTickSpacing(5);
        jSlider1.setPaintLabels(true);
        jSlider1.setPaintTicks(true);
        jSlider1.setFocusable(false);

        // Standard labels fall at every 10 from 0 to 100. The 80 and 100 labels get a second line
        // holding a bar, and 90 gets a "Recommended" line, each written in HTML so the text can
        // span lines. Every other label just gains a percent sign.
        Hashtable labelTable = jSlider1.createStandardLabels(10);
        Collection<JLabel> values = labelTable.values();
        for (JLabel value : values) {
            if (value.getText().contentEquals("80")) {
                value.setText("<html><p align=\"center\">80%<br>|</p></html>");
            } else if (value.getText().contentEquals("90")) {
                value.setText("<html><p align=\"center\">90%<br><br>Recommended</p></html>"); // LOCALIZE
            } else if (value.getText().contentEquals("100")) {
                value.setText("<html><p align=\"center\">100%<br>|</p></html>");
            } else {
                value.setText(value.getText() + "%");
            }
        }
        jSlider1.setLabelTable(labelTable);

        // widen the slider beyond its default preferred size
        Dimension dim = jSlider1.getPreferredSize();
        dim.width += 150;
        jSlider1.setPreferredSize(dim);

        // The slider and spinner listeners call each other, but the loop stops because setting
        // either control to the value it already holds fires no change event.
        jSlider1.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                jSpinner1.setValue(jSlider1.getValue());
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0f;
        panel.add(jSlider1, gridBagConstraints);

        jSpinner1 = new JSpinner();
        // Uses the same 0 to 100 range as the slider, stepping by 1.
        jSpinner1.setModel(new SpinnerNumberModel(0, 0, 100, 1));
        // Set before the spinner's own listener is added, so the slider is not written back during
        // construction.
        jSpinner1.setValue(quality);
        jSpinner1.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                jSlider1.setValue((Integer) jSpinner1.getValue());
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weighty = 1.0f; // so this doesn't float too high
        gridBagConstraints.insets = new Insets(0, 5, 0, 20);

        panel.add(jSpinner1, gridBagConstraints);

        return panel;
    }

    /**
     * Reads the slider; the listeners keep the spinner in step, so both hold the same value.
     */
    public int getSelectedQuality() {
        return jSlider1.getValue();
    }

    public void setSelectedQuality(int quality) {
        jSlider1.setValue(quality);
    }

    public static String getDescription() {
        return Res.get("wizard.jpeg.quality.title");
    }
}
