/*
 * Shows the first book cover wizard step, where the user picks a non-photo hard cover or a photo
 * cover with two grouped radio buttons, each beside an explanation and a sample icon. The photo
 * button's component name matches the "PhotoRadioButton" key that BookCoverOptions reads from
 * wizard data. Each time the page is rendered it counts the selected pages in wizard data and
 * warns past 100. Validation only checks that one cover type is selected.
 */
package com.gallarel.dlog.wizard;

import com.gallarel.util.ErrorHandler;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

import org.jdesktop.swingx.JXLabel;

public class BookCoverType extends SRWizardPage implements ActionListener
{
    JLabel jLabel1 = new JLabel();
    JRadioButton nonPhotoRadioBtn = new JRadioButton();
    JRadioButton photoRadioBtn = new JRadioButton();
    JXLabel jLabel2 = new JXLabel();
    JXLabel jLabel3 = new JXLabel();
    ButtonGroup coverTypeGroup = new ButtonGroup();

    public BookCoverType()
    {
        try
        {
            this.setWizardPageBackgroundColor(Color.WHITE);

            jbInit();
        }
        catch (Exception ex)
        {
            ErrorHandler.handleError(ex);
        }
    }

    private void jbInit() throws Exception
    {
        this.setLayout(null);

        jLabel1.setText("Choose your book cover type:");
        jLabel1.setBounds(10, 10, 365, 22);
        jLabel1.setFont(headerFont);

        nonPhotoRadioBtn.setText(Res.get("wizard.book.cover.options.leather"));
        nonPhotoRadioBtn.setBounds(10, 59, 270, 22);
        nonPhotoRadioBtn.setName("NonPhotoRadioButton");
        nonPhotoRadioBtn.setFocusable(false);
        // Non-photo is preselected, so the page starts in a valid state.
        nonPhotoRadioBtn.setSelected(true);
        nonPhotoRadioBtn.setFont(headerFont);

        ImageIcon icon = Utility.injectIcon("DLG_hardcover");
        JLabel nonPhotoIcon = new JLabel(icon);
        nonPhotoIcon.setBounds(343, 50, 170, 140);

        jLabel2 = Utility.getWrappedLabel("All non-photo cover options are hard cover only. "
                + "The specific cover type and color will be chosen when you "
                + "place your order on the website. Non-photo covers do not allow "
                + "for text on the book spine.", -1);
        jLabel2.setBounds(40, 87, 300, 100);
        jLabel2.setVerticalAlignment(SwingConstants.TOP);
        jLabel2.setLineWrap(true);
        jLabel2.setForegroundPainter(null);
        jLabel2.setFont(headerFont);

        photoRadioBtn.setText(Res.get("wizard.book.cover.options.photo"));
        photoRadioBtn.setBounds(10, 209, 290, 22);
        photoRadioBtn.setName("PhotoRadioButton");
        photoRadioBtn.setFocusable(false);
        photoRadioBtn.setFont(headerFont);

        icon = Utility.injectIcon("DLG_photocover");
        JLabel photobookIcon = new JLabel(icon);
        photobookIcon.setBounds(353, 202, 170, 140);

        jLabel3.setText("Photo covers are, by default, the first and last pages of " +
                "your project. You can use any pages of your project for the " +
                "front and back covers by rearranging them in this wizard or by " +
                "exiting the wizard and making the change in your project.");
        jLabel3.setBounds(40, 237, 300, 105);
        jLabel3.setVerticalAlignment(SwingConstants.TOP);
        jLabel3.setLineWrap(true);
        jLabel3.addPropertyChangeListener("graphicsConfiguration", Utility.KEEP_LINE_WRAP);
        jLabel3.setForegroundPainter(null);
        jLabel3.setFont(headerFont);

        // Both buttons notify this page, but its actionPerformed does nothing, so a choice takes
        // effect only through the buttons' selected state.
        nonPhotoRadioBtn.addActionListener(this);
        photoRadioBtn.addActionListener(this);

        // Grouping makes the two choices exclusive; with non-photo preselected, one of them stays
        // selected.
        coverTypeGroup.add(nonPhotoRadioBtn);
        coverTypeGroup.add(photoRadioBtn);

        this.add(jLabel1);
        this.add(nonPhotoRadioBtn);
        this.add(photoRadioBtn);
        this.add(jLabel2);
        this.add(jLabel3);
        this.add(nonPhotoIcon);
        this.add(photobookIcon);
    }

    @Override
    protected void renderingPage()
    {
        super.renderingPage();

        int i = 0;
        int count = 0;

        // Page:n keys are read from 1 upward until the first missing one, counting those set to
        // true, e.g. 101 true entries trigger the warning below.
        for (Object value = getWizardData("Page:" + ++i); 
             value != null; value = getWizardData("Page:" + ++i))
        {
            if (value.equals(Boolean.TRUE))
                count++;
        }

        if (count > 100)
        {
            // The warning only informs the user: the page still renders and can still pass
            // validation.
            JOptionPane.showMessageDialog(this,
                "Hardbound books are limited to 100 pages. If you intend to make\n" +
                "a hardbound book with this album, please go back and choose\n" +
                "fewer than 100 pages", "", JOptionPane.WARNING_MESSAGE);
        }
    }

    protected String validateContents(Component component, Object event)
    {
        // Returns the message while neither type is selected, and null once either one is.
        if ((!nonPhotoRadioBtn.isSelected()) && (!photoRadioBtn.isSelected()))
        {
            return "Choose one of the photo album cover types above.";
        }

        return null;
    }
            
    public static String getDescription()
    {
        return "Cover Type" ;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
    }
}
