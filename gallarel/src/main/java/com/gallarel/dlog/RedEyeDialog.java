/*
 * Shows a modal dialog that wraps a RedEyePanel for editing an image, with an instruction header
 * and OK and Cancel buttons. The choice is reported in the public OPTION field: it starts as
 * CANCEL_OPTION, OK sets OK_OPTION and hides the window, and closing the window sets
 * CLOSED_OPTION. Cancel resets the panel's image and disposes the dialog. A caller shows the
 * dialog, which blocks because it is modal, then reads OPTION, getImage and getResetHiresFileName.
 * The overridden setVisible fits the window into the screen's usable area before showing it.
 */
package com.gallarel.dlog;

import com.gallarel.framework.ui.FadeDialog;
import com.gallarel.model.ImageObject;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.Res;
import com.gallarel.util.SetDialogDefault;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import org.apache.log4j.Logger;

public class RedEyeDialog  extends FadeDialog implements ActionListener{
    String title;
    RedEyePanel redEyePanel;
    static Logger logger = Logger.getLogger(RedEyeDialog.class);
   
    /**
     * Cancel never changes this value, so the default already stands for Cancel.
     */
    public int OPTION = JOptionPane.CANCEL_OPTION;
    
    public RedEyeDialog(Frame pOwner, String pTitle, BufferedImage pImage) {
        super(pOwner, pTitle,  true);
        redEyePanel = new RedEyePanel(pImage);
        initDialog(pTitle);       
    }

    public RedEyeDialog(Frame pOwner, String pTitle, ImageObject iObj) {
        super(pOwner, pTitle,  true);
        try {
            redEyePanel = new RedEyePanel(iObj);
        } catch (Throwable t) {
            ErrorHandler.handleError(t);
            // After reporting, the error is rethrown, so the constructor fails instead of
            // returning a dialog without a panel.
            throw new RuntimeException(t);
        }
        initDialog(pTitle);     
    }
    
    private void initDialog(String pTitle) {
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        title = pTitle;
        this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent w) {
                // Records a title-bar close; DISPOSE_ON_CLOSE then disposes the window.
                OPTION = JOptionPane.CLOSED_OPTION;
            }

        });
        
        try {
            initComponents();
        } catch (Exception e) {
            ErrorHandler.handleError(e);
        }
        
    }
    
    public BufferedImage getImage() {
       return redEyePanel.getImage();
    }
    public String getResetHiresFileName() {
       return redEyePanel.resetHiresFilename;
    }
    private void initComponents() {
        DialogHeaderPanel header = new DialogHeaderPanel(
            title,
            Res.get("RedEyeDialog.Instructions"),
            new ImageIcon(getClass().getResource("/images/dlg/redeyes.png")));
 
        getContentPane().add(header, BorderLayout.NORTH);
        getContentPane().add(redEyePanel);
        

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 10, 10));

		JButton cancelButton = new JButton(Res.get("Cancel"));
		// Action commands are set to the same localized strings that actionPerformed compares
		// against.
		cancelButton.setActionCommand(Res.get("Cancel"));
		cancelButton.addActionListener(this);

		JButton okButton = new JButton(Res.get("OK"));
        // This gives OK the same size as Cancel so the two buttons line up.
        okButton.setPreferredSize(cancelButton.getPreferredSize());
		okButton.setActionCommand(Res.get("OK"));
		okButton.addActionListener(this);

		buttonPanel.add(cancelButton);
		buttonPanel.add(Box.createHorizontalStrut(5));
		buttonPanel.add(okButton);
		
		new SetDialogDefault(this, okButton);

		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
       
        pack();
		setLocationRelativeTo(getOwner());  
    }
    
    public void actionPerformed(ActionEvent e) {
		String action = e.getActionCommand();
		if (action.equals(Res.get("Cancel"))) {
		    // The panel's edits are undone before disposing, and OPTION stays at CANCEL_OPTION.
		    redEyePanel.resetImage();
            this.dispose();
		} else if (action.equals(Res.get("OK")) ) {
			OPTION = JOptionPane.OK_OPTION;
			// OK hides rather than disposes, so the caller can still read the edited image.
			setVisible(false);
		}
	}
    
    public void setVisible(boolean bVisible) {
        if (bVisible) {

            // Usable area is the screen minus insets, for example 1920x1080 with a 40-pixel bottom
            // inset gives 1920x1040.
            Dimension dim = this.getToolkit().getScreenSize();
            Insets insets = this.getToolkit().getScreenInsets(this.getGraphicsConfiguration());
            dim.height -= (insets.top + insets.bottom);
            dim.width -= (insets.left + insets.right);
            Rectangle abounds = this.getBounds();
            if (abounds.width > dim.width) {
                abounds.width = dim.width - 20;
            }
            if (abounds.height > dim.height) {
                // A 900x1200 window becomes 995 high, which brings up the image's vertical scroll
                // bar, so its width is added: with a 17-pixel bar the width becomes 917, which
                // still fits.
                abounds.height = dim.height - 45;
                int scrollW = this.redEyePanel.imageScrollPane.getVerticalScrollBar().getPreferredSize().width;
                if (abounds.width + scrollW < dim.width) {
                    abounds.width += scrollW;
                }
            }
            this.setSize(abounds.width, abounds.height);
            // This lifts the window above centre by a sixth of the spare height, but only when
            // that is at least 10: spare 45 gives 7, so 0; a 400-high window with 640 spare is
            // lifted 106.
            int slop = (dim.height - abounds.height) / 6;
            slop = (slop < 10) ? 0 : slop;

            // For the 917x995 case this places the window at x 501, y 22.
            this.setLocation((dim.width - abounds.width) / 2, ((dim.height - abounds.height) / 2) - slop);
        }
        // The superclass is called for both show and hide; sizing runs only when showing.
        super.setVisible(bVisible);
    }

}
