/*
 * Lets the user pick a two-page or one-page calendar with a pair of radio buttons, each followed
 * by a wrapped description and a sample image. The buttons share one ButtonGroup and start with
 * the two-page option selected. Outside code can switch the selection to one-page through
 * setAsSinglePageType. validateContents returns a message only when neither button is selected.
 */
package com.gallarel.dlog.wizard;

import com.gallarel.util.ErrorHandler;
import com.gallarel.util.Utility;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

import org.jdesktop.swingx.JXLabel;

public class CalendarType extends SRWizardPage
{
    /**
     * Package-visible fields, created before the constructor body runs so both jbInit and
     * validateContents can use them.
     */
    JRadioButton topAndBottomRadioBtn = new JRadioButton();
    JRadioButton onePageRadioBtn = new JRadioButton();
    
    public CalendarType()
    {
        try 
        {
            Color color = Color.WHITE;
            setWizardPageBackgroundColor(color);
            jbInit();
        }
        catch(Exception ex) {ErrorHandler.handleError(ex);}
    }
    
    private void jbInit() throws Exception
    {
        // With a null layout every child is placed by its own setBounds rectangle; a child whose
        // bounds were never set would have zero size and not show.
        setLayout( null );
        
        setPreferredSize( new Dimension(500, 400) );
        
        JLabel jLabel1 = new JLabel();
        jLabel1.setFont( headerFont );
        jLabel1.setText( "Choose your calendar type:" );
        jLabel1.setBounds( new Rectangle(10, 10, 365, 22) );

        topAndBottomRadioBtn.setFont( headerFont );
        topAndBottomRadioBtn.setText( "Two Pages Per Month" );
        topAndBottomRadioBtn.setBounds( new Rectangle(10, 59, 216,22) );
        topAndBottomRadioBtn.setName("Calendar_2PageOption");
        topAndBottomRadioBtn.setFocusable(false);
        topAndBottomRadioBtn.setSelected(true);
        ImageIcon icon = new ImageIcon(getClass().getResource("/images/dlg/calendar2page.png"));
        JLabel twoPageIcon = new JLabel(icon);
        // The image column starts at x 341, just past the description labels, which begin at x 40
        // and are 300 wide, so they end at 340.
        twoPageIcon.setBounds( new Rectangle(341, 45, 66, 128) );

        JXLabel jLabel2 = Utility.getWrappedLabel( "These calendars typically have two pages for each month: a page of designs and photos and a calendar grid for that month. When displayed, the binding is between the two pages for that month." , -1 );
        jLabel2.setFont( headerFont );
        jLabel2.setBounds( new Rectangle(40, 87, 300, 90) );
        jLabel2.setVerticalAlignment(JLabel.TOP);

        onePageRadioBtn.setFont( headerFont );
        onePageRadioBtn.setText( "One Page Per Month" );
        onePageRadioBtn.setBounds( new Rectangle(10, 209, 189,22) );
        onePageRadioBtn.setName("Calendar_1PageOption");
        onePageRadioBtn.setFocusable(false);
        icon = new ImageIcon(getClass().getResource("/images/dlg/calendar1page.png"));
		JLabel onePageIcon = new JLabel(icon);
		onePageIcon.setBounds( new Rectangle(341, 209, 66, 70) );

        JXLabel jLabel3 = Utility.getWrappedLabel( "These calendars typically have one page for each month. The page consists of designs, photos, and a calendar grid for that month. When displayed, the binding is at the top of the page for that month." , -1 );
        jLabel3.setFont( headerFont );
        jLabel3.setBounds( new Rectangle(40, 237, 300, 90) );
        jLabel3.setVerticalAlignment(JLabel.TOP);

        // Grouping makes selecting one option clear the other, so at most one is selected at a
        // time.
        ButtonGroup coverTypeGroup = new ButtonGroup();
        coverTypeGroup.add( topAndBottomRadioBtn );
        coverTypeGroup.add( onePageRadioBtn );

        add( jLabel1, null );
        add( topAndBottomRadioBtn, null );
        add( onePageRadioBtn, null );
        add( jLabel2, null );
        add( jLabel3, null );
        add( twoPageIcon, null );
        add( onePageIcon, null );
    }

    /**
     * Returns the message shown when no type is chosen, and null when either button is selected.
     */
    protected String validateContents( Component component, Object event )
    {
        if ( !topAndBottomRadioBtn.isSelected() && !onePageRadioBtn.isSelected() )
            return "Choose one of the calendar types above.";
        else
            return null;
    }

    
    public static String getDescription() {return "Calendar Type";}

    public void setAsSinglePageType()
    {
        // Because of the ButtonGroup, selecting this button also deselects the two-page option.
        onePageRadioBtn.setSelected(true);
    }
}
