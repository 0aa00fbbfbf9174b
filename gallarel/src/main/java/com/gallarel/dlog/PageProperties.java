/*
 * Dialog for a page's narration settings. The user can browse for a sound file, record one from an
 * audio input line, play it, clear it, and set two flags: don't play narration, and play music
 * faded. Three pieces of state track the sound: currSnd holds a browsed path that is not yet
 * copied, playFile holds a file name inside the project object folder, and sndTextField shows
 * which case applies. OK runs makeFileLocal and sets success, and savePageProperties then writes
 * these values into a Page. Recording runs in the inner RecordDialog on its own thread and passes
 * the captured audio to saveToFile on the event queue.
 */
package com.gallarel.dlog;

import com.gallarel.framework.ui.FadeDialog;
import com.gallarel.model.Page;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.ProjectUtils;
import com.gallarel.util.AudioPlayer;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.Prefs;
import com.gallarel.util.Res;
import com.gallarel.util.SetDialogDefault;
import com.gallarel.util.Utility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * Displays page properties
 */

public class PageProperties extends FadeDialog implements ActionListener
{
	   /**
	    * A label, not an editable field. Its text comes from a constructor or setDefaultName,
	    * getCompName returns it, and the OK button is enabled only when it is non-empty.
	    */
	   private JLabel nameTextField = new JLabel();

	   private JTextArea jTextArea1 = new JTextArea();

	   /**
	    * Shows the browsed file's name, or the NarrTitle resource text for a sound already in the
	    * project folder, or nothing when there is no sound. getNarrationSound turns these three
	    * states back into a value.
	    */
	   private JTextField sndTextField = new JTextField();
	   
	   private JButton browseButton = new JButton();
	   
	   private JButton playButton = new JButton();

       private JButton recordButton = new JButton();
	   
       private JButton clearButton = new JButton();

	   private JCheckBox noNarrationCB = new JCheckBox();
	 
	   private JCheckBox playBkgndCB = new JCheckBox();

	   private JButton cancelButton = new JButton();

	   private JButton okButton = new JButton();

	   /**
	    * Set true only by the OK button; Cancel and closing the window leave it false.
	    */
	   public boolean success = false;

	   /**
	    * Full path of a sound picked in the file browser that has not yet been copied into the
	    * project. It is null for a recorded sound or for one already stored on the page.
	    */
	   private String currSnd = null;
	   /**
	    * Bare file name inside the project object folder, not a path. It is set from the
	    * pageNarration property, by saveToFile after recording, or by makeFileLocal when OK is
	    * pressed.
	    */
	   private String playFile = null;
	   
	   /**
	    * Created on the first press of Play. saveToFile closes it and sets it to null, so the next
	    * Play opens the newly recorded file.
	    */
	   private AudioPlayer audio = null;
	   private ProjectUtils pUtils;
	   
	   /**
	    * Constructor for a new page. The narration controls and OK stay disabled until
	    * setDefaultName or a later action enables them. If any step throws, the exception is
	    * printed and the remaining steps, including pack, are skipped.
	    */
	   public PageProperties(Frame parentFrame, Project project) {
	      super(parentFrame);
	      try {
	         jbInit();
	    	 pUtils = project.projUtils;
	         pack();
	      } catch (Exception e) {
	         e.printStackTrace();
	      }
	 }
		   
	   public PageProperties(Frame parentFrame, Project project, ProjectComponent projComp)
	   {
	      super(parentFrame);
	      
	      try {
		         jbInit();
		         pUtils = project.projUtils;
		         pack();
	         nameTextField.setText(projComp.getName());
             recordButton.setEnabled(Utility.isQuickTimeInstalled());
	         // originalFile sets the starting state. Null means no narration and every control
	         // stays disabled. An empty string means a recorded sound, shown as NarrTitle. Any
	         // other value is the original browsed name, shown as it is. currSnd stays null, so
	         // Play looks up playFile in the project folder.
	         String narrFile = projComp.getPropertyValue("originalFile");
	         if (narrFile != null) {
                 playButton.setEnabled(Utility.isQuickTimeInstalled());
                 clearButton.setEnabled(true);
                 if (narrFile.length() == 0) {
             		 sndTextField.setText(Res.get("NarrTitle"));
                 } else {
                     sndTextField.setText(narrFile);
                 }
                 playFile = projComp.getPropertyValue("pageNarration");
	        	playBkgndCB.setEnabled(true);
	        	// Only the presence of fadeBkgndAudio ticks the box; its stored number is not read
	        	// here.
	        	if (projComp.getPropertyValue("fadeBkgndAudio") != null) {
		        	playBkgndCB.setSelected(true);
	        	}
                noNarrationCB.setEnabled(true);
                noNarrationCB.setSelected(projComp.getPropertyValueBoolean("narrationOff"));
	         }
	      } catch (Exception e) {
	         e.printStackTrace();
	      }
	   }
		

   /**
    * Save all property information to the given Page Component
    */
   public void savePageProperties(Page page)
   {
       // getNarrationSound returns null, "" or a file name. Null removes both narration properties
       // so the page keeps no stale sound. For example, a browsed "intro.wav" confirmed with OK
       // saves originalFile "intro.wav" and pageNarration as the generated local name.
       String fName = getNarrationSound(); // need original name
       if (fName != null) {
       	page.setPropertyValue("pageNarration", getNarrationSndFile());
       	page.setPropertyValue("originalFile", fName);
       } else {
           page.removeProperty("pageNarration");
           page.removeProperty("originalFile");
       }

       // Each flag is written only when it is on and is removed otherwise, so an absent property
       // means off. This matches the constructor's null checks.
       if (getDontPlayNarration()) {
    	   page.setPropertyValueBoolean("narrationOff", true);
       } else {
       	   page.removeProperty("narrationOff");
       }
       
       if (playBkgndCB.isSelected()) {
       	// Whenever the box is ticked the stored value is this same .30; no control in the dialog
       	// sets another value.
       	page.setPropertyValueDouble("fadeBkgndAudio", .30f);
       } else {
       	page.removeProperty("fadeBkgndAudio");
       }
   }
   
   /**
    * Initializes the dialog GUI
    */
   private void jbInit() throws Exception
   {
       Dimension buttonSize = new Dimension(77, 28);
	   Dimension bigBtnSize = new Dimension(87, 28);
       DialogHeaderPanel header = new DialogHeaderPanel(Res.get("PageProps"), Res.get("PageProperties.RecordANarrationOrSelect"), 
       							new ImageIcon(this.getClass().getResource("/images/dlg/narration.png")));
		Dimension dim = header.getPreferredSize();
		dim.width = 446;
		header.setPreferredSize(dim);
		getContentPane().add(header, BorderLayout.NORTH);

      Container content = new JPanel();
	  content.setLayout(new GridBagLayout());
	  setModal(true);
	  setTitle(Res.get("PageProps"));

      JPanel recordPanel = new JPanel();

      // Closing from the title bar runs killSound, as Cancel does, so playback stops with the
      // dialog and success stays false.
      addWindowListener(new WindowAdapter(){
          public void windowOpened(WindowEvent e) {
             nameTextField.requestFocus();
           }
         public void windowClosing( WindowEvent e ) {
            killSound();
         }
      });

      JLabel nameLabel = new JLabel(Res.get("PageName"));
      // The field cannot be edited and has no highlighter. Its text changes only through browse,
      // record and clear, which keeps getNarrationSound's comparison with NarrTitle reliable.
      sndTextField.setEditable(false);
      sndTextField.setHighlighter(null);
      sndTextField.setBackground(Color.white);

      ImageIcon browseIcon = new ImageIcon(this.getClass().getResource("/images/dlg/open.gif"));
      browseButton.setIcon(browseIcon);
      Dimension size = new Dimension(26,26);
      browseButton.setMinimumSize(size);
      browseButton.setPreferredSize(size);
      browseButton.setMaximumSize(size);
      browseButton.addActionListener(this);
      browseButton.setToolTipText(Res.get("TT_filebrowser"));
      // Pressing Enter on the focused browse button opens the browser. The event is consumed so
      // that other key listeners treat it as handled.
      browseButton.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				if (e.getKeyCode()==KeyEvent.VK_ENTER) {
					e.consume();
					browseSndButton_action();
				}
			}	
		});
      
      playButton.setText(Res.get("Play"));
      playButton.setMinimumSize(buttonSize);
      playButton.setMaximumSize(buttonSize);
      playButton.setPreferredSize(buttonSize);
      // Play, Clear and the two check boxes start disabled. They are enabled together once a sound
      // exists, in the constructor, after browsing or after recording, and Clear disables them
      // again.
      playButton.setEnabled(false);
      playButton.addActionListener(this);
      
      recordButton.setText(Res.get("Record"));
      recordButton.setMinimumSize(buttonSize);
      recordButton.setMaximumSize(bigBtnSize);
      recordButton.setPreferredSize(bigBtnSize);
      recordButton.addActionListener(this);
      
      clearButton.setText(Res.get("Clear"));
      clearButton.setMinimumSize(buttonSize);
      clearButton.setMaximumSize(buttonSize);
      clearButton.setPreferredSize(buttonSize);
      clearButton.addActionListener(this);
      clearButton.setEnabled(false); // disabled at start

      noNarrationCB.setText(Res.get("DontPlayNarr"));
      noNarrationCB.addActionListener(this);
      noNarrationCB.setEnabled(false);

      playBkgndCB.setText(Res.get("PageProperties.PlayMusicFaded"));
      playBkgndCB.addActionListener(this);
      playBkgndCB.setEnabled(false);

      cancelButton.setText(Res.get("Cancel"));
      cancelButton.setMinimumSize(bigBtnSize);
      cancelButton.setMaximumSize(bigBtnSize);
      cancelButton.setPreferredSize(bigBtnSize);
      cancelButton.addActionListener(this);

      // OK starts disabled; later actions enable it only while the page name is non-empty, except
      // setDefaultName, which enables it directly.
      okButton.setEnabled(false);
      okButton.setMinimumSize(buttonSize);
      okButton.setMaximumSize(buttonSize);
      okButton.setPreferredSize(buttonSize);
      okButton.setText(Res.get("OK"));
      okButton.addActionListener(this);
      new SetDialogDefault(this,okButton);

      JPanel topPanel = new JPanel();
      topPanel.setLayout(new GridBagLayout());

      jTextArea1.setBackground(UIManager.getColor("control"));
      jTextArea1.setFont(UIManager.getFont("Label.font"));
      jTextArea1.setText( Res.get("PageNarrDialog"));
      jTextArea1.setEditable(false);

      topPanel.add(nameLabel, 
			 new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
		            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
   topPanel.add(nameTextField, 
			 new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
		            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 120, 0));

      Box audioBox = Box.createHorizontalBox();

      audioBox.add(noNarrationCB);
      audioBox.add(Box.createGlue());
      audioBox.add(playButton);
      audioBox.add(Box.createHorizontalStrut(5));
      audioBox.add(recordButton);
      audioBox.add(Box.createHorizontalStrut(5));
      audioBox.add(clearButton);
      
      TitledBorder titledBorder = new TitledBorder(new EtchedBorder(EtchedBorder.RAISED,
    		  	Color.white,new Color(178, 178, 178)),Res.get("PageNarr"));

      recordPanel.setBorder(titledBorder);
      recordPanel.setLayout(new GridBagLayout());


      recordPanel.add(jTextArea1, 
			 new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
		            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 8, 10, 0), 0, 0));
	  recordPanel.add(sndTextField,
    	 new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 4, 0, 2), 0, 5));
   	  recordPanel.add(browseButton, 
			 new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
		            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 0, 0, 1), 0, 0));

	  recordPanel.add(audioBox,
    	 new GridBagConstraints(0, 2, 2, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 4, 0, 0), 0, 5));
	  recordPanel.add(playBkgndCB,
	     	new GridBagConstraints(0, 3, 2, 1, 0.0, 0.0
	            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 4, 0, 1), 0, 3));
	  Box buttonBox = Box.createHorizontalBox();
      buttonBox.add(Box.createGlue());
      buttonBox.add(cancelButton);
      buttonBox.add(Box.createRigidArea(new Dimension(5, 36)));
      buttonBox.add(okButton);


      // The outer grid uses rows 0, 1 and 3: name row, narration panel, then the button row. Row 2
      // has no component.
      content.add(recordPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
			            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(15, 10, 0, 10), 0, 0));
      content.add(topPanel, 
			new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
		            ,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 10), 100, 0));
      content.add(buttonBox, 
				new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0
			            ,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 130, 0));
      getContentPane().add(content, BorderLayout.CENTER);
   }
   
   public String getCompName() {
	   return nameTextField.getText();
   }
   
   public int getPageTransition() {
	   return 0;
   }
   
   public String getTransitionTime() {
	   return null;
   }
   
   /**
    * Decodes the text field. NarrTitle gives "" (a sound recorded into the project), any other
    * non-empty text such as "song.mp3" is returned as it is, and empty text gives null (no
    * narration). Callers test for null, not for identity.
    */
   public String getNarrationSound() {
	   String sndName = sndTextField.getText();
	   if (sndName.equals(Res.get("NarrTitle"))) {
		   return new String(""); // now we have a local audio
	   } else if (sndName.length() > 0) {
		   return sndName;
	   }
	   
	   return null;
   }
   
   public String getNarrationSndFile() {
	   return playFile;
   }

   public boolean getDontPlayNarration() {
	   return noNarrationCB.isSelected();
   }
   
   /**
    * Enables OK even when the given name is empty.
    */
   public void setDefaultName(String name) {
	   nameTextField.setText(name);
	   okButton.setEnabled(true);
   }
   
   public void actionPerformed(ActionEvent e) 
   {
	  Object o = e.getSource();
	  // Playback is stopped and closed before the copy, and makeFileLocal runs before success is
	  // set, so playFile already holds the local name when the caller reads it.
	  if (o == okButton) {
	     killSound();
	     makeFileLocal(); // may be copying a sound to project folder
	     success = true;
	     setVisible(false);
	  }
	  else if (o == cancelButton) {
	     killSound();
	     setVisible(false);
	  }
      else if (o == browseButton) {
         browseSndButton_action();
      }
      else if (o == playButton) {
	      playSound();
      } else if (o == recordButton) {
	    	  doRecordNarration();
      } else if (o == clearButton) {
    	  // remove the sound
    	  stopSound();
    	  // Resetting both currSnd and playFile makes savePageProperties remove both narration
    	  // properties. The page name is kept.
    	  currSnd = null;
    	  playFile = null;
          noNarrationCB.setSelected(false);
    	  sndTextField.setText("");
          playButton.setEnabled(false);
          clearButton.setEnabled(false);
      	  noNarrationCB.setEnabled(false);
          noNarrationCB.setSelected(false);
      	  playBkgndCB.setEnabled(false);
          playBkgndCB.setSelected(false);
      	  okButton.setEnabled(nameTextField.getText().length() > 0);
      } else {
	      okButton.setEnabled(nameTextField.getText().length() > 0);
      }
   }

   /**
    * Stops any playback before recording. showDialog blocks until the recording thread hides the
    * dialog. When recording succeeds, saveToFile has already updated this dialog by then.
    */
   private void doRecordNarration() {
	   this.stopSound();
	   if (Utility.isQuickTimeInstalled()) {
		   RecordDialog dialog = new RecordDialog(this);
		   try {Thread.sleep(100);} catch (InterruptedException e) {};
		   dialog.showDialog();
	   }
   }

   /**
    * Handles events from the file browser button, both
    * from a click and from the Enter key.
    */
   private void browseSndButton_action()
   {
	  // Stops playback first. Prefs.soundDir is then set to the chosen file's full path, so the
	  // next browser opens from there.
	  stopSound();
      FilePreviewDialog d = new FilePreviewDialog(this, Res.get("NarrationPreview"), Prefs.getInstance().soundDir,
              "au,wav,mp3,aif,aiff,mid,midi,m4a,aac,3gp");
      d.setLocationRelativeTo(this);
      d.setVisible(true);
      if (d.succeeded()) {
          okButton.setEnabled(nameTextField.getText().length() > 0);
          Prefs.getInstance().soundDir = d.getFileName();
          // A browsed sound replaces a recorded or stored one only when OK is pressed. A non-null
          // currSnd makes makeFileLocal copy it and overwrite playFile, which keeps its old value
          // until then.
          currSnd = new String(d.getFileName());
          File f = new File(currSnd);
          sndTextField.setText(f.getName());
          playButton.setEnabled(Utility.isQuickTimeInstalled());
          clearButton.setEnabled(true);
          playBkgndCB.setEnabled(true);
          noNarrationCB.setEnabled(true);
  	      // An existing player is pointed at the new file. If there is none, playSound creates one
  	      // with this path on the first press.
  	      if (audio != null && Utility.isQuickTimeInstalled()) {
  	    	  audio.initPlayer(currSnd); // new sound
  	      }
      }
	  d.dispose();
   }

   /**
    * Only a browsed sound is copied, because recorded sounds are written straight into the folder.
    * The copy gets a generated name in the project object folder with the original extension.
    * playFile becomes that name, while the text field still shows the original name for
    * originalFile.
    */
   private void makeFileLocal() {
	   // copy the sound file to the project object folder and save the destination
	   if (currSnd != null) {
		   File origFile = new File(currSnd);
		   File localFile = new File(FileUtils.generateFilename(pUtils.getProjectObjectFolder(), FileUtils.getExtension(currSnd)));
		   FileUtils.copyFile(origFile, localFile);
		   playFile = localFile.getName();
	   }
   }

   /**
    * Plays currSnd when a sound has been browsed but not yet copied; otherwise it plays playFile
    * from the project folder, and only if that file exists. With no path, the button does nothing.
    */
   private void playSound() {
       if ( sndTextField.getText().length() > 0 && Utility.isQuickTimeInstalled()) {
		   String playStr = null;
		   if (currSnd != null) { // see if this is a new sound
			   playStr = currSnd;
		   } else { // see if the sound is already local
			   File localFile = new File(pUtils.getProjectObjectFolder(),playFile);
			   if (localFile.exists()) {
				   playStr = localFile.getPath();
			   }
		   }
		   
		   if (playStr != null) {  // play sound from either location
			   // The player is created once, with the first path. Later file changes reach it
			   // through initPlayer in browse or by saveToFile discarding it.
			   if (audio == null) {
				   audio = new AudioPlayer();
				   audio.initPlayer(playStr);
			   }
			   // The same button starts and stops playback; while a sound is playing, a press
			   // stops it and restores the Play label.
			   if (audio.isPlaying()) {
				   stopSound();
			   } else {
				   audioCallBack();
				   audio.startPlayer();
				   playButton.setText(Res.get("Stop"));
			   }
		   }
       }
   }

   /**
    * Pauses playback but keeps the player open for a later Play. killSound also closes it, and
    * runs on OK, Cancel and window closing.
    */
   public void stopSound() {
       if (audio != null && Utility.isQuickTimeInstalled()) {
           audio.stopPlayer();
           playButton.setText(Res.get("Play"));
       }
   }

   private void killSound() {
	    // don't allow the user to push other buttons while this is closing
	    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		if (audio != null && Utility.isQuickTimeInstalled()) {
			audio.stopPlayer();
			audio.closePlayer();
		}
		setCursor(Cursor.getDefaultCursor());
	}

   /**
    * Dialog to display whenever recording a new sound
    */
   public class RecordDialog extends JDialog implements Runnable
   {
      JLabel status = new JLabel();
   	  private TargetDataLine line;
   	  private JButton stopButton = new JButton();
   	  /**
   	   * Volatile because the event thread writes it and the recording thread reads it.
   	   */
   	  private volatile boolean done = false;

   	  public RecordDialog(JDialog parent) {
   		super(parent);
        try {
          jbInit();
        } catch (Exception e) {
           e.printStackTrace();
        }
        setLocationRelativeTo(parent);
        // Places the dialog 50 pixels below the position centered on the parent.
        setLocation(getX(),getY()+50);
      }
   	  
     private void jbInit() throws Exception {
    	// Stop is the default button, so Enter also ends the recording.
    	getRootPane().setDefaultButton(stopButton);
   		JLabel messageLbl = new JLabel();
   		messageLbl.setBounds(20, 10, 250, 20);
   		messageLbl.setText(Res.get("Recording"));
   		status.setBounds(40, 42, 180, 24);
   		Font font = status.getFont();
		font = new Font(font.getName(),Font.BOLD,font.getSize() + 2);
		status.setFont(font);
	    stopButton.setBounds(210, 35, 90, 28);
	    stopButton.setText(Res.get("Stop"));
	    stopButton.setDefaultCapable(true);
	   	stopButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				done = true;
			}
		});
	    setSize(310,125);
	    setResizable(false);
	    setModal(true);
	    setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
	    // Uses a null layout, so the setBounds values above place each component.
	    getContentPane().setLayout(null);
	    getContentPane().add(messageLbl);
	    getContentPane().add(status);
	    getContentPane().add(stopButton);
     }
     
   	  /**
   	   * The thread is started from the event queue once setVisible(true) has shown this modal
   	   * dialog, because setVisible blocks until run() hides it. run() hides it on every exit path, whether recording
   	   * succeeded, failed or was stopped.
   	   */
   	  public void showDialog() {
   		  final Thread t = new Thread(this);
   		  SwingUtilities.invokeLater(new Runnable() {
   			  public void run() {
   				  t.start();
   			  }
   		  });
   		  setVisible(true);
   	  }

   			/**
   			 * Opens the input line, reads chunks until done, wraps the bytes in an
   			 * AudioInputStream, and passes it to saveToFile on the event thread. Every exit path
   			 * hides the dialog so the blocked showDialog can return.
   			 */
   			public void run() {
   				double duration = 0.0;
   				AudioInputStream audioInputStream = null;
   				// Signed PCM at 44100 Hz, 16-bit, mono, 2-byte frames, 44100 frames per second,
   				// big-endian, so one second of audio is 88200 bytes.
   				AudioFormat     format      = new AudioFormat(AudioFormat
   													.Encoding.PCM_SIGNED,
   												44100, // 44.1k ~ CD quality
   												16,
   												1,
   												2,
   												44100,
   												true);
   				
   				DataLine.Info info = new DataLine.Info(TargetDataLine.class,
   					format);
   				
   				// When no line matches, the dialog is hidden before the error is reported. Nothing
   				// is saved and the page dialog keeps its previous state.
   				if (!AudioSystem.isLineSupported(info)) {
   					System.out.println("Line matching " + info + " not supported.");
   					setVisible(false);
   					ErrorHandler.handleError(Res.get("PageProperties.InputAudioNotFound"),getParent());
   					return;
   				}
   				
   				try {
   					line = (TargetDataLine)AudioSystem.getLine(info);
   					// The line is opened with its own default buffer size, which sets the read
   					// chunk size below.
   					line.open(format, line.getBufferSize());
   				} catch (LineUnavailableException ex) { 
   					System.out.println(Res.get("PageProperties.UnableToOpenLine") + ex);
   					setVisible(false);
   					ErrorHandler.handleError(Res.get("PageProperties.UnableToOpenLine") + ex, getParent());
   					return;
   				} catch (Exception ex) { 
   					System.out.println(ex.toString());
   					setVisible(false);
   					return;
   				}
   				
   				//Assume that the line is open;
   				ByteArrayOutputStream out  = new ByteArrayOutputStream();
   				int             frameSizeInBytes = format.getFrameSize();
   				// Each read asks for one eighth of the line buffer, counted as frames and then
   				// multiplied by the frame size. For example, a 88200-byte buffer gives 11025,
   				// times 2 bytes, so 22050 bytes per read, about a quarter second.
   				int             bufferLengthInFrames = line.getBufferSize() / 8;
   				int             bufferLengthInBytes = bufferLengthInFrames
   												* frameSizeInBytes;
   				byte[]          data        = new byte[bufferLengthInBytes];
   				int             numBytesRead = 0;
   				
   				line.start();
   				// done is checked only between reads, so Stop takes effect after the current
   				// blocking read returns.
   				while (true && !done) {
   					if ((numBytesRead = line.read(data, 0, bufferLengthInBytes)) == -1) {
   						break;
   					}
   					out.write(data, 0, numBytesRead);
   					// Converts the line position from microseconds to seconds, for example
   					// 2,500,000 to 2500 ms to "2.5". The label is updated through the event queue
   					// because Swing components are changed on that thread.
   					long milliseconds = line.getMicrosecondPosition() / 1000;
   					double seconds = (double) milliseconds / 1000.0;
   					final String text = Res.get("PageProperties.Length") + String.valueOf(seconds);
   					SwingUtilities.invokeLater(new Runnable() {
   						public void run() {
   							status.setText(text);
   						}
   					});
   				}
   			
   				// Releases the input device before the captured bytes are written out.
   				line.stop();
   				line.close();
   				line = null;
   				
   				
   				try {
   					out.flush();
   					out.close();
   				} catch (IOException ex) { ex.printStackTrace(); }
   				
   				byte[] audioBytes = out.toByteArray();
   				ByteArrayInputStream bais = new ByteArrayInputStream(audioBytes);
   				// The length is given in frames: byte count divided by frame size, so 88200 bytes
   				// is 44100 frames, or one second.
   				audioInputStream = new AudioInputStream(bais, format, audioBytes.length / frameSizeInBytes);
   				
   				try {
   					audioInputStream.reset();
   				} catch (Exception ex) { ex.printStackTrace(); setVisible(false); return; }

   				final AudioInputStream recorded = audioInputStream;
   				// Saving and hiding run in one event-queue task, so when setVisible(true) in
   				// showDialog returns, the page dialog already shows the recording.
   				SwingUtilities.invokeLater(new Runnable() {
   					public void run() {
   						saveToFile(recorded);
   						setVisible(false);
   					}
   				});
   			} //run
		}
   /**
    * Writes the audio as WAVE under a generated .wav name in the project object folder. On any
    * failure the error is reported and the dialog state is left unchanged.
    */
   private void saveToFile(AudioInputStream audioStream) {
	   if (audioStream != null) {
		   File file = new File(FileUtils.generateFilename(pUtils.getProjectObjectFolder(), ".wav"));
		   try {
			   if (AudioSystem.write(audioStream, AudioFileFormat.Type.WAVE, file) == -1) {
			     throw new IOException(Res.get("PageProperties.ProblemWritingToDisk"));
			   }
		   } catch (Exception ex) {
			   ErrorHandler.handleError(ex);
			   return;
		   }
           // currSnd is cleared so makeFileLocal copies nothing and Play uses playFile. The old
           // player is closed and dropped so the next Play opens the new file. NarrTitle makes
           // getNarrationSound return "", which saves an empty originalFile, the form the
           // constructor checks for.
           currSnd = null; // no wav is currently selected
           if (audio != null) {audio.closePlayer();}
           audio = null;
		   sndTextField.setText(Res.get("NarrTitle"));
		   playFile = file.getName();
           noNarrationCB.setSelected(false);
           playButton.setEnabled(Utility.isQuickTimeInstalled());
           clearButton.setEnabled(true);
       	   noNarrationCB.setEnabled(true);
       	   playBkgndCB.setEnabled(true);
    	   okButton.setEnabled(nameTextField.getText().length() > 0);
	   }
	}
   
   private void audioCallBack() {
	   try {
		   if (Utility.isQuickTimeInstalled()) {
		   }
	   } catch (Exception qe) {
		   ErrorHandler.handleError(qe.toString());
	   }
   }
}
