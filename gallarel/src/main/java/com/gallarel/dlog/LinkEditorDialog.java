/*
 * Presents a dialog for choosing one of five link kinds (web, page, audio, file, movie) through a
 * group of toggle buttons; each button switches a CardLayout settings panel to its card, where the
 * user types or picks the target. Which kind is active is read from the ButtonGroup selection, so
 * the isXLink checks drive setButtonState, getLinkData, getLinkPath and getToolTip alike.
 * setLinkObject loads an existing LinkObject into the fields. After the dialog hides, the caller
 * reads success and calls saveAndCopyLinkData, which writes type, link, tooltip and
 * background-audio properties and copies newly chosen media into the project object folder. The
 * page tree is built once in the constructor from categories and pages, and audio can also be
 * previewed or recorded to a WAV file through the inner RecordDialog.
 */
package com.gallarel.dlog;

import com.gallarel.framework.Builder;
import com.gallarel.framework.ui.FadeDialog;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.model.Category;
import com.gallarel.model.LinkObject;
import com.gallarel.model.Page;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.ProjectUtils;
import com.gallarel.util.AudioPlayer;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.Prefs;
import com.gallarel.util.QuickTimeUtils;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;

import java.awt.CardLayout;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public abstract class LinkEditorDialog extends FadeDialog
implements ActionListener, ItemListener {
  /**
   * Set true by OK and false by Cancel, but also set true when a browse dialog succeeds, so
   * callers see whichever of these happened last.
   */
  public boolean success = false;

  /**
   * Each toggle button's action command must equal a card name in settingsPanel, because
   * actionPerformed shows the card named by the command.
   */
  protected JToggleButton audioButton;
  protected JToggleButton fileButton;
  protected JToggleButton webButton;
  protected JToggleButton pageButton;
  protected JToggleButton videoButton;
  protected JTextField audioLinkField = new JTextField();
  protected JButton audioLinkButton = new JButton();
  protected JButton clearButton = new JButton();
  protected JButton recordButton = new JButton();
  protected JButton playButton = new JButton();
  protected JTextField audioTooltipField = new JTextField();
  protected JCheckBox audioFadeCB = new JCheckBox();
  protected JTextField fileLinkField = new JTextField();
  protected JButton fileLinkButton = new JButton();
  protected JTextField fileTooltipField = new JTextField();
  protected JTextField movieLinkField = new JTextField();
  protected JButton movieLinkButton = new JButton();
  protected JCheckBox movieMuteCB = new JCheckBox();
  protected JTextField movieTooltipField = new JTextField();
  protected JCheckBox movieFadeCB = new JCheckBox();

  protected JTextField webLinkField = new JTextField();
  protected JTextField webTooltipField = new JTextField();
  protected JTree pageLinkTree = new JTree();
  protected JScrollPane pageLinkScrollPane = new JScrollPane();
  protected JTextField pageTooltipField = new JTextField();
  /**
   * The one record of which link kind is active; with nothing selected every isXLink check is
   * false and the page branches act as the fallback.
   */
  protected ButtonGroup buttonBarGroup;
  protected JPanel settingsPanel;
  protected JButton cancelButton;
  protected JButton okButton;
  protected ButtonBarMouseAdapter mouseAdapter;
  protected FocusAdapter focusAdapter;
  /**
   * buildSubTree and setSelectedNode fall back to this node when given null, so it must exist
   * before the constructor builds the tree.
   */
  protected DefaultMutableTreeNode root;
  /**
   * The full source paths; the text fields show only file names, and getLinkPath returns these
   * paths for copying.
   */
  protected String audioPath;
  protected String filePath;
  protected String moviePath;
  /**
   * Each becomes true only after a new file is picked or a recording is saved here, so
   * saveAndCopyLinkData copies media only then and reopening an unchanged link leaves its stored
   * copy alone.
   */
  protected boolean copyMovie = false;
  protected boolean copyAudio = false;
  protected boolean copyFile = false;
  /**
   * Supplies the project object folder that receives copies and recordings.
   */
  protected ProjectUtils pUtils = null;
  /**
   * Created lazily by playSound for audioPath; it is closed and nulled whenever audioPath changes
   * so the next play opens the new file.
   */
  protected AudioPlayer audio = null;
  protected Frame frame;

  /**
   * Failures while building components or the tree go to ErrorHandler instead of propagating, so
   * construction still finishes and setLinkOption still runs.
   */
  public LinkEditorDialog(Frame pParent, Project project, int type) {
    super(pParent);
    this.frame = pParent;
    pUtils = project.projUtils;
    setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
    ProjectComponent pc;

    try {
      mouseAdapter = new ButtonBarMouseAdapter();
      // Selects a field's whole text when it gains focus; the cast means it may only be attached
      // to JTextFields.
      focusAdapter = new java.awt.event.FocusAdapter() {
        public void focusGained(FocusEvent e) {
          JTextField tf = (JTextField)e.getComponent();
          tf.selectAll();
        }
      };

      // Must run first: the buttons, group, settings panel, tree and root used below come from the
      // subclass here.
      this.initComponents();

			// By default only the first subcomponent of the project feeds the tree; an empty
			// project makes this get throw, which the catch below reports.
			pc = project.getSubComponents().get( 0 );

			// With multiple sections, offer pages from all sections as link targets
			if (FeatureMap.getInstance().get("SupportMultiSection")){
			  pc = project;
			}

			// Nodes are added after the tree model exists, so nodeStructureChanged is needed for
			// the JTree to show them.
			buildSubTree( pc, null );
			((DefaultTreeModel)this.pageLinkTree.getModel()).nodeStructureChanged( root );

		} catch( Throwable t ) {
      ErrorHandler.handleError(t);
    }

    // Outside the try so the starting kind is selected even when tree building failed.
    setLinkOption( type );
    // Re-packs on every show so the window size matches its current content.
    this.addComponentListener(new java.awt.event.ComponentAdapter() {
      public void componentShown(ComponentEvent ce) {
        pack();
      }
    });
  }

  protected abstract void initComponents() ;

  /**
   * Maps a LinkObject type constant to its toggle button, selects and focuses it, then feeds a
   * synthetic event to actionPerformed so the matching card is shown and the OK state is
   * refreshed. An unknown type returns with nothing changed, and a button not yet created is
   * skipped.
   */
  public void setLinkOption( int option ) {

    JToggleButton button = null;

    switch ( option ){

      case LinkObject.webType:
        button = webButton; break;

      case LinkObject.pageType:
        button = pageButton; break;

      case LinkObject.audioType:
        button = audioButton; break;

      case LinkObject.rtfType:
        button = fileButton; break;

      case LinkObject.movieType:
        button = videoButton; break;

      default:
        return;

    }
    if (button != null) {
			button.setSelected( true );
			button.requestFocus( true );
      actionPerformed( new ActionEvent( button, 0,
                         button.getActionCommand() ));
    }
  }

  /**
   * Depth-first walk: Categories become branch nodes (allowsChildren true) and are recursed into,
   * Pages become leaves, and other components are skipped. setUserObject replaces the name given
   * to the node constructor, so the tree displays each component's toString, and the component
   * itself is what setButtonState, getLinkData and setSelectedNode read back. Example: a category
   * holding pages A and B becomes one branch with leaves A and B.
   */
  protected void buildSubTree( ProjectComponent pComp, DefaultMutableTreeNode node  ) {

		if (node == null)
			node = root;

		List list = pComp.getSubComponents();

		Iterator i = list.iterator();
		while (i.hasNext()){

			ProjectComponent subComp = (ProjectComponent)i.next();

	    if (subComp instanceof Category) {
				DefaultMutableTreeNode subNode = new DefaultMutableTreeNode( subComp.getName() );
				subNode.setAllowsChildren( true );
				subNode.setUserObject( subComp );
				node.add( subNode );
				buildSubTree( subComp, subNode );
			}
	    else if (subComp instanceof Page) {
				DefaultMutableTreeNode subNode = new DefaultMutableTreeNode( subComp.getName() );
				subNode.setAllowsChildren( false );
				subNode.setUserObject( subComp );
				node.add( subNode );
			}
		} // while
  }
  //------------------------------------------------------------------------------------------------------------

  public void actionPerformed( ActionEvent pEvent ) {
    // OK and Cancel both release the audio player before hiding, then record the outcome in
    // success.
    Object source = pEvent.getSource();

    if ( source == this.okButton ){
      killSound();
      this.success = true;
      setVisible( false );
    } else if ( source == this.cancelButton ){
      killSound();
      this.success = false;
      setVisible( false );
    } else if ( source instanceof JToggleButton ){
      // Playback stops whenever the kind changes, and the OK state is recomputed for the newly
      // chosen kind.
      stopSound();
      setButtonState();
      CardLayout cl = (CardLayout)(settingsPanel.getLayout());
      cl.show(settingsPanel, pEvent.getActionCommand());
      if(source == movieMuteCB){
        // Muting relabels the fade box and forces it on; unmuting restores the label but leaves
        // the box as it is.
        if (movieMuteCB.isSelected()){
					movieFadeCB.setText(Res.get("PlayMusic4Video"));
					movieFadeCB.setSelected(true);
				}
        else
					movieFadeCB.setText(Res.get("FadeMusic4Video"));
      }
    } else if ( source == audioLinkButton ){
      audioLinkButton_action( pEvent );
    } else if ( source == movieLinkButton ){
      movieLinkButton_action( pEvent );
    } else if ( source == fileLinkButton ){
      fileLinkButton_action( pEvent );
    }

  }

  public void itemStateChanged( ItemEvent pEvent ){
    // Assumes only toggle buttons register; clearing the border on deselection undoes the rollover
    // border ButtonBarMouseAdapter paints on Mac.
    JToggleButton tb = (JToggleButton)pEvent.getSource();
    // hide the border of a button once it is deselected
    if(!tb.isSelected()){
      tb.setBorderPainted( false );
    }

  }

  /**
   * OK is enabled only when the current kind has a target: non-empty text for web, file and movie;
   * non-empty text plus QuickTime for audio; an enabled Page leaf selected for pages.
   */
  protected void setButtonState(){

    boolean enable = false;

    if ( isWebLink() ) {
      if (webLinkField.getText().length() > 0)
        enable = true;
    } else if ( isAudioLink() ) {
      if ((audioLinkField.getText().length() > 0) &&
          Utility.isQuickTimeInstalled() )
        enable = true;
      // Only the audio branch also updates Play, Clear and Record; Record depends on QuickTime
      // alone, since recording needs no existing file.
      playButton.setEnabled(enable);
      recordButton.setEnabled(Utility.isQuickTimeInstalled());
      clearButton.setEnabled(enable);

    } else if ( isFileLink() ) {
      if (fileLinkField.getText().length() > 0)
        enable = true;
    } else if ( isMovieLink() ) {
      if (movieLinkField.getText().length() > 0)
        enable = true;
    } else {
      // Reached for page links and also when no kind is selected at all.
      TreePath tPath = this.pageLinkTree.getSelectionPath();

      if (tPath != null) {
        DefaultMutableTreeNode n = (DefaultMutableTreeNode)tPath.getLastPathComponent();

        // The leaf check excludes categories, so selecting a branch keeps OK disabled.
        if (n.getAllowsChildren() == false &&
            n.getUserObject() instanceof Page &&
            ((Page)n.getUserObject()).isEnabled()){

          enable = true;
        }
      }
    }
    okButton.setEnabled( enable );
  }

  /**
   * Returns false only when a movie copy is cancelled or fails; that path returns before anything
   * is written, so lObj is left unchanged.
   */
  public boolean saveAndCopyLinkData( LinkObject lObj ) {
    if (isWebLink()) {
      lObj.setPropertyValueInt( "type", LinkObject.webType );
    } else {
      if (isAudioLink()) {
        // Type and copy are written only for a newly picked file; an unchanged existing audio or
        // file link keeps its stored type and fileName.
        if (copyAudio) {
          lObj.setPropertyValueInt( "type", LinkObject.audioType );
          copyLinkToFolder( lObj, this.getLinkPath() );
        }
      } else if (isFileLink()) {
        if (copyFile) {
          lObj.setPropertyValueInt( "type", LinkObject.rtfType );
          copyLinkToFolder( lObj, this.getLinkPath() );
        }
      } else if (isMovieLink()) {
          if (copyMovie) {
						// The copy runs before the type is set so a failed or cancelled copy
						// leaves the object as it was.
						if (!copyVideoLinkToFolder( lObj, this.getLinkPath() ))
							return false; // abort
            lObj.setPropertyValueInt( "type", LinkObject.movieType );
          }
      } else {
        lObj.setPropertyValueInt( "type", LinkObject.pageType );
      }
    }
    // link holds the displayed name for media, the URL text for web, and the page id for page
    // links.
    lObj.setPropertyValue( "link", this.getLinkData() );

    // && binds tighter than ||, so the test reads (audio fade and audio link) or (movie fade and
    // movie link). Example: a movie link with fade checked and mute unchecked stores 0.3 and
    // removes muteMovieAudio.
    if(audioFadeCB.isSelected() && isAudioLink() ||
       movieFadeCB.isSelected() && isMovieLink())
			lObj.setPropertyValueDouble("fadeBkgndAudio", (float).3);
    else
      lObj.removeProperty("fadeBkgndAudio");

    // Example: a movie link with mute and fade both checked first gets 0.3 above, and this block
    // replaces it with 0.8.
    if (movieMuteCB.isSelected()) {
			lObj.setPropertyValueBoolean("muteMovieAudio", true);
			if (movieFadeCB.isSelected())
				lObj.setPropertyValueDouble("fadeBkgndAudio", (float).8);
    } else
      lObj.removeProperty("muteMovieAudio");

    // getToolTip is null only with no kind selected; an empty tooltip field is still stored as an
    // empty string.
    if (getToolTip() != null)
      lObj.setPropertyValue("tooltip", this.getToolTip());
		return true;
	}

  /**
   * Copies the source to a freshly generated name with the same extension in the object folder;
   * fileName records that name and originalFile the source path, which setLinkObject reads back
   * later.
   */
  protected void copyLinkToFolder( LinkObject lObj, String path ) {

    File origFile = new File( path );
    File localFile =
			new File( FileUtils.generateFilename(pUtils.getProjectObjectFolder(),
			FileUtils.getExtension(path )));
    FileUtils.copyFile( origFile, localFile );
    lObj.setPropertyValue( "fileName", localFile.getName() );
    lObj.setPropertyValue( "originalFile", path );
  }

  /**
   * Three routes: without QuickTime a plain copy; with QuickTime, a data rate above 250 and export
   * possible, the user decides between exporting and a flattened copy; otherwise a flattened copy.
   * fileName and originalFile are written only when the chosen route succeeds.
   */
  protected boolean copyVideoLinkToFolder( LinkObject lObj, String path ) {
		boolean bSuccess = true;
		File origFile = new File( path );
    File localFile =
			new File( FileUtils.generateFilename(  pUtils.getProjectObjectFolder(),
			FileUtils.getExtension( path )));

		// An .mp4 source gets a .mov destination, keeping the generated base name: a generated
		// name ending .mp4 becomes the same base ending .mov.
		if (origFile.getName().endsWith(".mp4")) {
			String name = FileUtils.getFileNameExtensionRemoved(localFile.getName());
      localFile = new File(localFile.getParentFile(), name + ".mov");
    }

		if (Utility.isQuickTimeInstalled()) {
			float dataRate =QuickTimeUtils.getDataRate(origFile.getPath());

			// no export under Java 1.4.1 on Mac
			boolean canExport = true;
			if (System.getProperty("os.name").startsWith("Mac")){
				if (System.getProperty("java.version").startsWith("1.4.1")){
					canExport = false;
				}
			}
			// Example: a rate of 300 with export possible opens the rate dialog, while 200, or any
			// rate when export is off, goes straight to the flattened copy below.
			if (dataRate > 250 && canExport){
				VideoRateDialog vrd =
					Builder.mainDialog.getDialogManager().getVideoRateDialog(frame, Res.get("LinkEditorDialog.VideoDataRate"));
				vrd.setRate(dataRate);
				vrd.setLocationRelativeTo(frame);
				vrd.setVisible(true);
				// Cancelling the rate dialog returns before any file is written, so the link
				// object stays untouched.
				if(!vrd.success) {
					return false; // Abort
				} else {
					if(vrd.dontCompress) {
						// A failed copy sets bSuccess to false.
						bSuccess = QuickTimeUtils.flattenAndCopyMovie( origFile, localFile );
      } else {
          // Any export failure is reported through the false return, and the caller then aborts
          // the save.
          if(!QuickTimeUtils.exportMovieFile(origFile, localFile)){
            bSuccess=false;
          }
        }
      }
			}
			else
				bSuccess = QuickTimeUtils.flattenAndCopyMovie( origFile, localFile );
    } else { //QT not installed
			// The plain copy is counted as a success without checking its outcome.
			FileUtils.copyFile(origFile, localFile);
			bSuccess = true;
		}
		if(bSuccess) {
			lObj.setPropertyValue( "fileName", localFile.getName() );
			lObj.setPropertyValue( "originalFile", path );
    }
		return bSuccess;
  }

  /**
   * Depth-first search for a leaf whose component id equals id, selecting and scrolling to it.
   * break ends only the current level's scan, and the caller's loop continues, so if several pages
   * share an id a later match in tree order can replace the selection. A null id never matches.
   */
  protected void setSelectedNode( DefaultMutableTreeNode node, String id ){
    if (node == null)
      node = root;

    String pageID;
    Enumeration nodeEnum = node.children();

    while( nodeEnum.hasMoreElements() ){
      DefaultMutableTreeNode item = (DefaultMutableTreeNode)nodeEnum.nextElement();
      if (item.getAllowsChildren()){
        setSelectedNode( item, id );
      }
      else {

				ProjectComponent pc = (ProjectComponent)item.getUserObject();
				if (pc == null)
					continue;

				pageID = pc.getPropertyValue("id");
				if( pageID != null && pageID.equals( id ) ){
					TreePath treePath = new TreePath(item.getPath());
					this.pageLinkTree.setSelectionPath( treePath );
					this.pageLinkTree.scrollPathToVisible( treePath );
					break;
				}
      }
    }
  }

  /**
   * The kind is selected first because every isXLink check below reads the group selection; OK is
   * enabled regardless of content. A type unknown to setLinkOption keeps the previous selection,
   * and its link data lands in the web field.
   */
  public void  setLinkObject( LinkObject lObj ){
    String tooltip,data;

    data = lObj.getPropertyValue( "link" );
    tooltip = lObj.getPropertyValue( "tooltip" );
    int type = lObj.getPropertyValueInt( "type" );
    this.setLinkOption( type );
    this.okButton.setEnabled(true);

    if (type == LinkObject.pageType){
      setSelectedNode( root, data );
    } else if (type == LinkObject.audioType){
      // Points audioPath at the stored copy in the object folder so Play works on it; copyAudio
      // stays false, so saving again will not copy.
      String path = lObj.getPropertyValue("fileName");
      File localFile = new File(pUtils.getProjectObjectFolder(), path);
      audioPath = localFile.getPath();
      this.audioLinkField.setText( data );
      playButton.setEnabled( (audioPath.length()>0) && Utility.isQuickTimeInstalled() );
      this.clearButton.setEnabled( (data.length()>0) );
    } else if (type == LinkObject.rtfType){
      // File and movie paths come back from originalFile, the source path recorded when they were
      // copied.
      this.filePath = lObj.getPropertyValue("originalFile");
      this.fileLinkField.setText( data );
    } else if (type == LinkObject.movieType){
      this.moviePath = lObj.getPropertyValue("originalFile");
      this.movieLinkField.setText( data );
    } else {
      this.webLinkField.setText( data );
    }

    //..initialize the checkboxes ...
    if(lObj.getPropertyValue("fadeBkgndAudio") != null){
      if(isMovieLink()){
				this.movieFadeCB.setSelected(true);
      } else if(isAudioLink()) this.audioFadeCB.setSelected(true);
    }
    if(lObj.getPropertyValueBoolean("muteMovieAudio") && isMovieLink()){
      this.movieMuteCB.setSelected(true);
      this.movieFadeCB.setText(Res.get("PlayMusic4Video"));
    }

    // The tooltip goes into the field for whichever kind setLinkOption selected.
    if(tooltip != null) {
      if(isMovieLink()){
				this.movieTooltipField.setText(tooltip);
      } else if(isAudioLink()){
				this.audioTooltipField.setText(tooltip);
      } else if(isFileLink()){
				this.fileTooltipField.setText(tooltip);
      } else if(isWebLink()) {
				this.webTooltipField.setText(tooltip);
      } else if(isPageLink()){
				this.pageTooltipField.setText(tooltip);
      }
    }
  }

  /**
   * Returns null only when no kind is selected.
   */
  public String getToolTip() {
    if(isMovieLink()){
      return this.movieTooltipField.getText();
    } else if(isAudioLink()){
      return this.audioTooltipField.getText();
    } else if(isFileLink()){
      return this.fileTooltipField.getText();
    } else if(isWebLink()) {
      return this.webTooltipField.getText();
    } else if(isPageLink()){
      return this.pageTooltipField.getText();
    } else return null;
  }

  protected boolean isMovieLink(){
    // ButtonGroup tracks ButtonModels, so each check compares against the button's model rather
    // than the button.
    return (this.buttonBarGroup.getSelection() == this.videoButton.getModel()) ;
  }

  protected boolean isAudioLink(){
    return (this.buttonBarGroup.getSelection() == this.audioButton.getModel()) ;
  }

  protected boolean isFileLink(){
    return (this.buttonBarGroup.getSelection() == this.fileButton.getModel()) ;
  }

  protected boolean isWebLink(){
    return (this.buttonBarGroup.getSelection() == this.webButton.getModel()) ;
  }

  protected boolean isPageLink(){
    return (this.buttonBarGroup.getSelection() == this.pageButton.getModel()) ;
  }

  /**
   * Page branch: returns "" with nothing selected or a node without a user object; a selected
   * category also yields its id, and only setButtonState keeps OK disabled for it.
   */
  public String getLinkData(){

    String data = "";

    if ( isWebLink() ) {
      data = webLinkField.getText();
    } else if ( isAudioLink() ) {
      data = this.audioLinkField.getText();
    } else if ( isFileLink() ) {
      data = this.fileLinkField.getText();
    } else if ( isMovieLink() ) {
      data = this.movieLinkField.getText();
    } else {
      TreePath tPath = this.pageLinkTree.getSelectionPath();
      if (tPath != null) {
        DefaultMutableTreeNode n = (DefaultMutableTreeNode)tPath.getLastPathComponent();
				ProjectComponent subComp = (ProjectComponent) n.getUserObject();
				if (subComp != null)
					data = subComp.getPropertyValue("id");
      }
    }
    return( data );
  }

  /**
   * Source path for media kinds, which stays null until a file is chosen or loaded; link data for
   * web and page.
   */
  public String getLinkPath(){

    String path = "";

    if ( isAudioLink() ) {
      path = this.audioPath;
    } else if ( isFileLink() ) {
      path = this.filePath;
    } else if ( isMovieLink() ) {
      path = this.moviePath;
    } else {
      path = this.getLinkData();
    }

    return( path );
  }

  //------------------------------------------------------------------------------------------------------------
  void audioLinkButton_action( ActionEvent e ) {

    // Playback stops before browsing. On success the full path is kept and saved as the next start
    // directory, the field shows only the name, the old player is closed so the next play loads
    // the new file, and copyAudio marks it for copying.
    stopSound();

    // Comma-separated extensions handed to FilePreviewDialog as its filter.
    String filter =
			"au"+"," + "wav"+ "," +"mp3" + "," +"aif" + "," +"aiff" + "," +"mid"+ "," +"midi" + "," +"m4a" + "," +"aac"  + "," +"3gp";

    FilePreviewDialog d = new FilePreviewDialog( (Frame) super.getParent(),
                                          Res.get("SoundPreview"), Prefs.getInstance().soundDir, filter );
    d.setLocationRelativeTo(this);
    d.setVisible( true );

    if ( d.succeeded() ) {
      audioPath = d.getFileName();
      Prefs.getInstance().soundDir = audioPath;
      File file = new File( audioPath );
      audioLinkField.setText( file.getName() );
      this.okButton.setEnabled(true);
      this.playButton.setEnabled(Utility.isQuickTimeInstalled());
      this.clearButton.setEnabled(true);
      if (audio != null)
				audio.closePlayer();
      audio = null;
      this.success = true;
      this.copyAudio = true;
    }
  }
  //------------------------------------------------------------------------------------------------------------
  void fileLinkButton_action( ActionEvent e ) {

    // The chooser opens on the last chosen file, remembered in linkFileDir.
    String dir = Prefs.getInstance().linkFileDir;
    File dirFile = dir == null ? null : new File(dir);

    JFileChooser jfc = new JFileChooser();
    jfc.setSelectedFile(dirFile);
    int returnVal = jfc.showOpenDialog(this);

    if(returnVal == JFileChooser.APPROVE_OPTION) {

      File file = jfc.getSelectedFile();
      // Directories are ignored; only a regular file is accepted.
      if (file.isFile()) {
        filePath = file.toString();
        // Starts at 0, equal to JOptionPane.OK_OPTION, so non-HTML files pass straight through;
        // only .htm or .html files ask, and choosing Cancel leaves everything unchanged.
        int result = 0;
        // ask for confirmation before linking to an HTML file
        if(filePath.endsWith(".htm") || filePath.endsWith(".html"))
          result = JOptionPane.showConfirmDialog(this,
                                   Res.get("HTMLWarningMsg"),
                                   Res.get("Warning"), JOptionPane.OK_CANCEL_OPTION,
                                   JOptionPane.WARNING_MESSAGE);
        if(result == JOptionPane.OK_OPTION) {
          Prefs.getInstance().linkFileDir = filePath;
          fileLinkField.setText( file.getName() );
          this.okButton.setEnabled(true);
          this.success = true;
          this.copyFile = true;
        }
      }
    }
  }
  //------------------------------------------------------------------------------------------------------------
  void movieLinkButton_action( ActionEvent e ) {

    // Same flow as the audio picker, without a player to reset; copyMovie marks the file for
    // copying on save.
    String filter = "mov"+","+"mpg"+","+"mpeg"+","+"avi"+ "," +"swf"+ "," + "mp4"
		                +","+"dv";

    FilePreviewDialog d = new FilePreviewDialog( (Frame) super.getParent(),
                               Res.get("VideoPreview"), Prefs.getInstance().movieDir, filter );
    d.setLocationRelativeTo(this);
    d.setVisible( true );

    if ( d.succeeded() ) {

      moviePath = d.getFileName();
      Prefs.getInstance().movieDir = moviePath;
      File file = new File( moviePath );
      this.movieLinkField.setText( file.getName() );
      this.okButton.setEnabled(true);
      this.success = true;
      this.copyMovie = true;
    }

  }
  //------------------------------------------------------------------------------------------------------------

    protected void recordSound(){
        // Does nothing without QuickTime. showDialog blocks until the recording thread hides the
        // dialog.
        stopSound();
        if(Utility.isQuickTimeInstalled()){
            RecordDialog dialog = new RecordDialog(this);
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {}
            dialog.showDialog();
        }
    }


    /**
     * Modal dialog that records from the default input line. showDialog queues the start of the
     * recording thread before setVisible, because setVisible on a modal dialog blocks until the
     * thread hides it; the thread starts once the dialog is shown. Closing the window does nothing,
     * so only Stop ends a recording.
     */
    public class RecordDialog extends JDialog implements Runnable{

        /**
         * Updated from the recording thread through invokeLater, so Swing is touched only on the
         * event thread.
         */
        JLabel status = new JLabel();
        private TargetDataLine line;
        private JButton stopButton = new JButton();
        /**
         * Written on the event thread by Stop and read by the recording loop; volatile makes that
         * write visible to the other thread.
         */
        private volatile boolean done = false;

        /**
         * parent is the enclosing link dialog; the window is centred on it and then moved 50
         * pixels down.
         */
        public RecordDialog( JDialog parent) {
            super( parent );
            try{
                jbInit();
            }catch(Exception e){
                e.printStackTrace();
            }
            setLocationRelativeTo(parent);
            setLocation(getX(), getY() + 50);
        }

        /**
         * Uses a null layout with fixed bounds; making Stop the default button lets Enter end the
         * recording.
         */
        private void jbInit() throws Exception{

            getRootPane().setDefaultButton( this.stopButton );

            JLabel messageLbl = new JLabel();
            messageLbl.setBounds( new Rectangle( 20, 10, 250, 20 ) );
            messageLbl.setText( Res.get("Recording"));

            status.setBounds( new Rectangle( 40, 42, 180, 24 ) );
            Font font = status.getFont();
            font = new Font(font.getName(), Font.BOLD, font.getSize() + 2);
            status.setFont(font);
            stopButton.setBounds( new Rectangle( 210, 35, 90, 28) );
            stopButton.setText( Res.get("Stop") );
            stopButton.setDefaultCapable( true );
            stopButton.addActionListener( new java.awt.event.ActionListener()
            {
                public void actionPerformed( ActionEvent e )
                {
                    done = true; // Stop
                }
            });
            this.setSize(310, 125);
            this.setResizable(false);
            this.setModal(true);
            this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
            this.getContentPane().setLayout( null );
            this.getContentPane().add(messageLbl, null);
            this.getContentPane().add(status, null);
            getContentPane().add(stopButton, null);
        }

        public void showDialog(){
            final Thread t = new Thread(this);
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    t.start();
                }
            });
            setVisible(true);
        }

        public void run(){
            // 44100 Hz, 16-bit, mono, signed, big-endian, so each frame is 2 bytes.
            AudioFormat format = new AudioFormat(44100, 16, 1, true, true);

            DataLine.Info info = new DataLine.Info( TargetDataLine.class, format );
            // Each failure hides the dialog, which lets the blocked showDialog return, and reports
            // the problem to the user except for unexpected exceptions, which are only printed.
            if(!AudioSystem.isLineSupported(info)) {
                System.out.println("Line matching " + info + " not supported.");
                setVisible(false);
                ErrorHandler.handleError(Res.get("LinkEditorDialog.AudioInputDeviceNotFound"), this.getParent());
                return;
            }
            try {
                line = (TargetDataLine) AudioSystem.getLine(info);
                line.open(format, line.getBufferSize());
            }catch(LineUnavailableException ex) {
                System.out.println(Res.get("LinkEditorDialog.UnableToOpenLine") + ex);
                setVisible(false);
                ErrorHandler.handleError(Res.get("LinkEditorDialog.UnableToOpenLine") + ex, this.getParent());
                return;
            }catch(Exception ex) {
                System.out.println(ex.toString());
                setVisible(false);
                return;
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int    frameSizeInBytes = format.getFrameSize();
            // Chunk size: a line buffer of 88200 bytes gives 11025 frames, or 22050 bytes per
            // read, about a quarter second at 44100 frames per second.
            int    bufferLengthInFrames = line.getBufferSize() / 8;
            int    bufferLengthInBytes = bufferLengthInFrames * frameSizeInBytes;
            byte[] data = new byte[bufferLengthInBytes];
            int    audioBytesRead = 0;
            line.start();

            // done is checked before each read, so a read in progress finishes before Stop takes
            // effect; a -1 from read also ends the loop.
            while(!done && (audioBytesRead = line.read(data, 0, bufferLengthInBytes)) != -1) {
                out.write(data, 0, audioBytesRead);
                // Microseconds to seconds: 2,500,000 µs becomes 2500 ms and shows as 2.5.
                long milliseconds = line.getMicrosecondPosition() / 1000;
                double seconds = milliseconds / (double)1000;
                final String text = Res.get("LinkEditorDialog.Length") +  String.valueOf(seconds);
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        status.setText(text);
                    }
                });
            }
            line.stop();
            line.close();
            line = null;
            try {
                out.flush();
                out.close();
            } catch(IOException ex) {
                ex.printStackTrace();
            }
            byte audioBytes[] = out.toByteArray();
            ByteArrayInputStream bais = new ByteArrayInputStream(audioBytes);
            // Length in frames is bytes divided by frame size: 176400 bytes make 88200 frames, two
            // seconds.
            AudioInputStream audioInputStream = new AudioInputStream(bais, format, audioBytes.length / frameSizeInBytes);
            try {
                // Rewinds to the start of the byte array; on failure the recording is discarded
                // and the dialog hidden.
                audioInputStream.reset();
            } catch(Exception ex) {
                ex.printStackTrace();
                setVisible(false);
                return;
            }
            final AudioInputStream recorded = audioInputStream;
            // Saving runs before hiding on the event thread, so showDialog returns only after the
            // file is written and the fields are updated.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    saveToFile(recorded);
                    setVisible(false);
                }
            });
        }
    }

    /**
     * Writes a WAV file under a generated name in the object folder. On success the field shows
     * the narration title, audioPath points at the new file, the old player is dropped, and
     * copyAudio is set, so a later save copies it once more to a second generated name.
     */
    private void saveToFile(AudioInputStream audioStream){
        if(audioStream == null) return;

        File file = new File(FileUtils.generateFilename( pUtils.getProjectObjectFolder(), ".wav"));

        try{
            // A -1 result is turned into an IOException so it follows the same error path as a
            // thrown one.
            if(AudioSystem.write(audioStream, AudioFileFormat.Type.WAVE, file) == -1)
                throw new IOException(Res.get("LinkEditorDialog.ProblemWritingToDisk"));
        }catch(Exception ex){
            ErrorHandler.handleError(ex);
            return;
        }

        if (audio != null) audio.closePlayer();
        audio = null;
        audioLinkField.setText(Res.get("NarrTitle"));
        this.okButton.setEnabled(true);
        audioPath = file.getAbsolutePath();
        playButton.setEnabled(Utility.isQuickTimeInstalled());
        this.clearButton.setEnabled(true);
        copyAudio = true;
    }

  /**
   * Acts as a toggle: the player is created lazily for audioPath and reused; while playing it
   * stops, otherwise it starts and Play is relabelled Stop.
   */
  protected void playSound(){
    if (audioLinkField.getText().length() > 0) {
      String playStr = null;

        if (audioPath != null)
					playStr = audioPath;

      if ( playStr != null ){
        if (audio == null) {
          audio = new AudioPlayer();
          audio.initPlayer(playStr);
        }
        if(audio.isPlaying()){
          stopSound();
        }else{
          audioCallBack();
          audio.startPlayer();
          playButton.setText(Res.get("Stop"));
        }
      }
    }
  }

  /**
   * Stops without closing, so the same player can start again; the button goes back to Play.
   */
  public void stopSound(){
    if (audio != null) {
      audio.stopPlayer();
      playButton.setText(Res.get("Play"));
    }
  }

  /**
   * Stops, closes and drops the player so the next play reopens the file; a wait cursor is shown
   * while closing.
   */
  protected void killSound(){
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    if (audio != null) {
      audio.stopPlayer();
      audio.closePlayer();
      audio = null;
    }
    setCursor(Cursor.getDefaultCursor());

  }

  private void audioCallBack(){
    try{
      if( Utility.isQuickTimeInstalled() ){
      }
    }  catch(Exception qe){
      ErrorHandler.handleError(qe.toString());
    }
  }

	/**
	 * Shows a hand cursor over toggle buttons, and on Mac paints a border on unselected buttons
	 * only while the pointer is over them; itemStateChanged clears it when a button is deselected.
	 */
	protected class ButtonBarMouseAdapter extends MouseAdapter{
	  public void mouseEntered( MouseEvent pEvent ){
	    Object obj = pEvent.getSource();
	    if ( obj instanceof JToggleButton ){
	      JToggleButton button = (JToggleButton)obj;

	      button.setCursor(Cursor.getPredefinedCursor (Cursor.HAND_CURSOR ));
				// rollover border (on mac only)
	      if( Utility.isMacOS() && !button.isSelected()){
	        button.setBorderPainted( true );
	      }
	    }
	  }
	  public void mouseExited( MouseEvent pEvent ){
	    Object obj = pEvent.getSource();
	    if ( obj instanceof JToggleButton ){
	      JToggleButton button = (JToggleButton)obj;
	      button.setCursor(Cursor.getDefaultCursor ());
				// rollover border (on mac only)
	      if( Utility.isMacOS() && !button.isSelected()){
	        button.setBorderPainted( false );
	      }
	    }
	  }
	}


}
