/*
 * Modal warning that a video's data rate is high; the user's choice is recorded in the public
 * flags success and dontCompress. Callers should call setRate before showing the dialog, then read
 * the flags once it hides. Compress gives success=true and dontCompress=false. Don't Compress sets
 * both to true. Cancel leaves success false and sets dontCompress. Print opens a help page if the
 * file exists, and More Info shows the rate message that setRate built.
 */
package com.gallarel.dlog;

import com.gallarel.renderer.RichTextLaunch;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Information dialog that warns about a high video rate and lets the
 * user choose whether the movie should be compressed.
 */
public class VideoRateDialog extends JDialog implements ActionListener
{
    protected JEditorPane textpane   = new JEditorPane();
    protected JButton     moreInfoBtn = new JButton();
    /**
     * Built by setRate; the More Info button shows it in a message box.
     */
    protected String      moreInfoString;
    protected JButton     noCompressBtn = new JButton();
    protected JButton     okBtn     = new JButton();
    protected JButton     cancelBtn = new JButton();
    protected JButton     printBtn  = new JButton();
    protected JLabel      compressLbl;
    protected JLabel      noCompressLbl;
    public    boolean     dontCompress = false;  // if true, don't compress the movies
    public    boolean     success = false;       // was this dialog successful?

    
    // --------------------------------------------------------------------------------
    // Constructor
    //
    public VideoRateDialog()
    {
    	// No owner frame; the title comes from resources.
    	this( null, Res.get( "VideoRateDialogTitle" ) );
    }


    // --------------------------------------------------------------------------------
    // Constructor
    //
    public VideoRateDialog(Frame frame, String title)
    {
        super(frame, title, true);
        try {
            // A build failure is only printed, and the dialog is still created.
            jbInit(); 
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // --------------------------------------------------------------------------------
    // Sets the rate we will display, in bytes per second
    //
    public void setRate( float bytesPerSecond) 
    {
    	// Converts bytes to bits for display. For example, 250000 bytes per second becomes
    	// "2000000.0" in the More Info message.
    	float rate = bytesPerSecond * 8;
    	moreInfoString = Utility.buildString( Res.get( "VideoRateMsg" ), String.valueOf( rate ));
    	// The main pane always shows the same resource text; the rate itself appears only under
    	// More Info.
    	textpane.setText( Res.get( "NewVideoRateMsg" ) );
    }

    // --------------------------------------------------------------------------------
    // Called by the constructor to build the UI structure
    //
    protected void jbInit() throws Exception
    {
        // Absolute positioning: the fixed bounds below are laid out for the 480x272 size and do
        // not adapt, which is why resizing is turned off.
        setModal(true);
        setResizable(false);
        setSize( new Dimension(480, 272));
        getContentPane().setLayout( null );
        // Pressing Enter triggers Compress.
        getRootPane().setDefaultButton(okBtn);
        
        // The editor pane takes the dialog's background so it reads as plain text rather than an
        // input field.
        Color paneColor = getBackground();
        
        JLabel titleLabel = new JLabel( Res.get( "VideoRateDialog.VideoHigh" ) );
        Font font = titleLabel.getFont();
        titleLabel.setFont( new Font( font.getFontName(), Font.BOLD, font.getSize() ) );
        titleLabel.setBounds(20, 14, 440, 20);
        
        textpane.setBackground( paneColor ); 
        textpane.setBounds(20, 34, 440, 100);
        textpane.setEditable( false );
        // HTML content type, so the resource message may contain markup.
        textpane.setContentType("text/html");
        
        
        moreInfoBtn.setText(Res.get( "MoreVideoInfo" ));
        moreInfoBtn.setBounds(10, 205, 100, 26);
        moreInfoBtn.addActionListener(this);
        
        okBtn.setBounds(10, 140, 110, 26);
        okBtn.setText(Res.get( "Compress" ));
        okBtn.addActionListener(this);
        okBtn.setDefaultCapable(true);
        
        compressLbl = new JLabel( Res.get( "CompressText" ) );
        compressLbl.setBounds(130, 140, 310, 26);
        
        noCompressBtn.setBounds(10, 170, 150, 26);
        noCompressBtn.setText(Res.get( "DontCompress" ));
        noCompressBtn.addActionListener(this);
        
        noCompressLbl = new JLabel( Res.get( "NoCompressText" ) );
        noCompressLbl.setBounds(170, 170, 270, 26);
        
        printBtn.setBounds(120, 205, 80, 26);
        printBtn.setText(Res.get( "Print" ));
        printBtn.addActionListener(this);
        
        cancelBtn.setBounds(210, 205, 90, 26);
        cancelBtn.setText(Res.get( "Cancel" ));
        cancelBtn.addActionListener(this);
        
        getContentPane().add(titleLabel, null);
        getContentPane().add(textpane, null);
        getContentPane().add(moreInfoBtn);
        getContentPane().add(okBtn, null);
        getContentPane().add(compressLbl, null);
        getContentPane().add(noCompressBtn, null);
        getContentPane().add(noCompressLbl, null);
        getContentPane().add(cancelBtn, null);
        getContentPane().add(printBtn, null);
    }

    // --------------------------------------------------------------------------------
    // Handle all the ActionEvents and such
    //
    public void actionPerformed(ActionEvent e)
    {
      // Each source matches at most one branch, so the order of the checks does not matter.
      if (e.getSource()== okBtn)
        okBtn_actionPerformed(e);
      if (e.getSource()== cancelBtn)
        cancelBtn_actionPerformed(e);
      if (e.getSource()== printBtn)
        printBtn_actionPerformed(e);
      if (e.getSource()== noCompressBtn)
        noCompressBtn_actionPerformed(e);
      if (e.getSource()== moreInfoBtn)
         JOptionPane.showMessageDialog( this, moreInfoString );
    }

    // --------------------------------------------------------------------------------
    // Compress the movie
    //
    protected void okBtn_actionPerformed(ActionEvent e)
    {
    	// Compress: success without dontCompress.
    	success = true;
    	setVisible( false );
    }


    // --------------------------------------------------------------------------------
    // Cancel the dialog without success
    //
    protected void cancelBtn_actionPerformed(ActionEvent e)
    {
    	// Cancel still sets dontCompress but leaves success false, so callers must check success
    	// first to tell Cancel from Don't Compress.
    	dontCompress = true; // don't compress at all.
    	setVisible( false );
    }


    // --------------------------------------------------------------------------------
    // Opens the video settings help page, if it exists
    //
    protected void printBtn_actionPerformed(ActionEvent e)
    {
    	// The path is the resource docs folder plus the help file name. If that file is missing,
    	// the button does nothing.
    	String path = Res.get( "DocsDir" )+File.separator+Res.get( "VideoSettingFile" );
    	File helpFile = new File( path );
    	if ( helpFile.exists()) 
    		RichTextLaunch.launchRichTextPage( helpFile.getAbsolutePath());
    }

    // --------------------------------------------------------------------------------
    // Don't compress, pass my movie along as is
    //
    protected void noCompressBtn_actionPerformed(ActionEvent e)
    { 
    	// Accepted with compression skipped, so the movie is passed on as it is.
    	success = true;
    	dontCompress = true; // don't compress at all.
    	setVisible( false );
    }
}
