/*
 * Modal dialog for picking pages through a PageSelectionPanel. OK is enabled only while the
 * selection count lies within minPages..maxPages (1 to 3 unless changed). After the dialog hides,
 * callers check okSelected and read the choice through getSelectedPageNumbers or getPageRange.
 */
package com.gallarel.dlog;

import com.gallarel.util.Res;
import com.gallarel.util.SetDialogDefault;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.print.attribute.standard.PageRanges;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class PageChooserDlog extends JDialog implements ActionListener {

    private JButton cancelButton;
    private JButton okButton;
    protected PageSelectionPanel pagesSelectionPanel;
    private WizardDialogInterface wizardInterface;
    public boolean okSelected = false;
    private int minPages = 1;
    private int maxPages = 3;

    public PageChooserDlog(Frame pFrame, String titleTxt, String headerTxt, ImageIcon icon, String selectRange) {
        super(pFrame);
        setModal(true);
        setResizable(false);
        getContentPane().setLayout(new BorderLayout());
        setTitle(titleTxt);
        getContentPane().add(new DialogHeaderPanel(titleTxt, headerTxt, icon), BorderLayout.NORTH);
        cancelButton = new JButton(Res.get("Cancel"));
        cancelButton.addActionListener(this);
        okButton = new JButton(Res.get("OK"));
        okButton.addActionListener(this);
        Box buttonPanel = Box.createHorizontalBox();
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(4, 0, 6, 10));
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(cancelButton);
        buttonPanel.add(Box.createHorizontalStrut(5));
        buttonPanel.add(okButton);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        // okButton is handed to the wizard interface as its next control, and
        // setNextEnabled(false) starts it disabled before any selection exists.
        wizardInterface = new WizardDialogInterfaceImpl(okButton, (AbstractButton[]) null);
        wizardInterface.setNextEnabled(false);
        JPanel pagesPanel = new JPanel(new BorderLayout());
        pagesSelectionPanel = new PageSelectionPanel(wizardInterface, selectRange);
        pagesSelectionPanel.addPropertyChangeListener(new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {
                // Re-evaluated on every property change from the panel, whatever the property.
                // With the defaults, counts of 0 or 4 disable OK and a count of 2 enables it.
                int selectionCount = pagesSelectionPanel.getSelectionCount();
                wizardInterface.setNextEnabled(selectionCount >= minPages && selectionCount <= maxPages);
            }
        });
        pagesPanel.add(pagesSelectionPanel, BorderLayout.CENTER);
        getContentPane().add(pagesPanel, BorderLayout.CENTER);
        new SetDialogDefault(this, okButton);
        pack();
        setLocationRelativeTo(getParent());
    }

    /**
     * Cancel hides the dialog without touching okSelected, so it stays false.
     */
    public void actionPerformed(ActionEvent evt) {
        if (evt.getSource().equals(okButton)) {
            okSelected = true;
            setVisible(false);
        } else if (evt.getSource().equals(cancelButton)) {
            setVisible(false);
        }
    }
    
    /**
     * New limits take effect only at the panel's next property change; the current enabled state
     * is not recomputed here.
     */
    public void setMinPages(int count) {
        minPages = count;
    }
    
    public void setMaxPages(int count) {
        maxPages = count;
    }
    
    public int[] getSelectedPageNumbers()
    {
        return pagesSelectionPanel.getSelectedPageNumbers();
    }
    
    public String getPageRange()
    {
        PageRanges pageRange = pagesSelectionPanel.getPrintRange();
        // Returns an empty string when the panel gives no range.
        return pageRange != null ? pageRange.toString() : "";
    }
}
