/*
 * Lets the user pick one image file and places it as an image object on the page selected in the
 * project tree, or on the slide-show page of a selected category. doAction calls choosePhoto,
 * which shows a native file dialog on macOS and a thumbnail chooser elsewhere. It then passes the
 * path to addImageObject and, when that returns an object, fires an IMAGE_ADDED project event with
 * the file's folder and an image-extension filter. addImageObject first asks the user to confirm
 * images that have alpha or are too small for the target box, then copies the file into the
 * project object folder, sets its properties, adds it to the page, posts an undo edit and
 * refreshes selection and rendering. The overload taking a crop rectangle runs the same steps and
 * then turns the result into a cropped sub-image.
 */
package com.gallarel.ui.actions;

import com.gallarel.dlog.ThumbnailChooser;
import com.gallarel.event.ProjectEvent;
import com.gallarel.framework.AppCommander;
import com.gallarel.framework.AppFrame;
import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.framework.ui.ProjTreeNode;
import com.gallarel.model.Category;
import com.gallarel.model.ImageObject;
import com.gallarel.model.Page;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.TextObject;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.ui.undo.Undo_AddEdit;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileImageTracker;
import com.gallarel.util.FileUtils;
import com.gallarel.util.MsgDlgWithCheckBox;
import com.gallarel.util.Prefs;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;
import com.gallarel.util.UsableFileFilter;
import com.gallarel.util.Utility;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.stream.ImageInputStream;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;
import org.jdesktop.swingx.JXLabel;

public class AddImageAction extends ApplicationAction {
	/**
	 * Toolbar icons for the normal, pressed and rollover states, plus the menu icon; the resource
	 * injector fills them in the constructor.
	 */
	@InjectedResource(key="TB_addImage")			private ImageIcon largeIcon;
	@InjectedResource(key="TB_addImagePressed")		private ImageIcon largeIconPressed;
	@InjectedResource(key="TB_addImageRollover")	private ImageIcon largeIconRollover;
	@InjectedResource(key="MB_addImage")			private ImageIcon smallIcon;
	
	/**
	 * Extra-large icon set, stored under the custom ExtraLargeIcon keys rather than the standard
	 * Action keys.
	 */
	@InjectedResource(key="CP_addPhotos")			private ImageIcon extraLargeIcon;
	@InjectedResource(key="CP_addPhotosPressed")	private ImageIcon extraLargeIconPressed;
	@InjectedResource(key="CP_addPhotosRollover")	private ImageIcon extraLargeIconRollover;
	
	
	public AddImageAction() {
		super(Res.get("Item_AddImage"));
		// Injection must come before the putValue calls below, or every icon field would still be
		// null when stored.
		ResourceInjector.get("images").inject(true, this);
		
		putValue(SHORT_DESCRIPTION, Res.get("TT_newPicture"));
		putValue("SwingLargeIconKey", largeIcon);
		putValue("PressedIconKey", largeIconPressed);
		putValue("RolloverIconKey", largeIconRollover);
		putValue(SMALL_ICON, smallIcon);
		
		
		putValue("ExtraLargeIconKey", extraLargeIcon);
		putValue("ExtraLargeIconKeyPressed", extraLargeIconPressed);
		putValue("ExtraLargeIconKeyRollover", extraLargeIconRollover);
		
		
	}
	
	/**
	 * Returns 0 whether or not an image was added.
	 */
	public int doAction() {
		File file = choosePhoto();
		
		if( file != null ) {
			MainDialog app = Builder.mainDialog;
			
			// The wait cursor covers the copy and render done by addImageObject and is reset after
			// the add returns.
			app.getCanvas().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			
			// A null rectangle makes addImageObject centre a default-sized box in the visible
			// canvas.
			if(addImageObject(null, file.getAbsolutePath()) != null) {
				String directory = file.getParentFile().getAbsolutePath();
				// Same extension list that choosePhoto uses by default on macOS, sent with the
				// chosen file's folder in the event.
				UsableFileFilter filter = new UsableFileFilter(
						Utility.toArray(
								"jpeg,jpg,gif,tif,tiff,pct,pict,pic,bmp,png,jp2," +
								"qtif,qti,dib,jpe,pntg,pnt,mac,tga,targa"));
				
				((AppFrame)app).fireProjectEvent(ProjectEvent.EVENT.IMAGE_ADDED, directory, filter);
			}
			
			app.getCanvas().setCursor(Cursor.getDefaultCursor());
		}

		return 0;
	}
	
	public File choosePhoto() {
		return choosePhoto(null);
	}
	 
	/**
	 * Returns null when the user cancels or, on macOS, when the chosen file's extension is not in
	 * the filter; from the thumbnail chooser only the first file is used.
	 */
	public File choosePhoto(UsableFileFilter customFilter) {
		MainDialog app = Builder.mainDialog;
		File chosenFile = null;
		
		if( Utility.isMacOS() ) {
			FileDialog fileDialog = new FileDialog(app.getFrame());
			if( customFilter == null )
				customFilter = new UsableFileFilter(
						Utility.toArray(
								"jpeg,jpg,gif,tif,tiff,pct,pict,pic,bmp,png,jp2," +
								"qtif,qti,dib,jpe,pntg,pnt,mac,tga,targa"));
			fileDialog.setFilenameFilter(customFilter);
			fileDialog.setDirectory(Prefs.getInstance().imageDir);
			fileDialog.setMode(FileDialog.LOAD);

			// A FileDialog is modal, so this blocks until the user closes it; getFile then holds
			// the choice, or null on cancel.
			fileDialog.setVisible(true);

			String filename = fileDialog.getFile();
			String directory = fileDialog.getDirectory();

			if( filename != null ) {
				String ext = FileUtils.getExtensionOnly(filename);
				Set<String> extensions = customFilter.getExtensions();
				// The extension is checked again after the dialog closes, lower-cased; a name with
				// no extension, such as 'scan', yields null.
				if( ext != null && ext.length() > 0 && extensions.contains( ext.toLowerCase() ) ) {
					chosenFile = new File( directory, filename);
				}
			}
			
			fileDialog.dispose();

		} else {
		    ThumbnailChooser d = app.getDialogManager().getThumbnailChooserDialog(app.getFrame(), true);
	
			// Without a custom filter the chooser keeps the filter it already has.
			if( customFilter != null )
				d.replaceFilter(customFilter, customFilter.getDescription(), true);
			
			d.setLocationRelativeTo(app.getFrame());
			d.setVisible(true);

			FileImageTracker[] trackers = d.getFiles();
			// Only the first selected file is returned.
			if( d.success && trackers != null ) {
				chosenFile = new File(trackers[0].getPath());
			}
	
			d.dispose();
		}
		
		return chosenFile;
	}
	
	/**
	 * Lets the user pick a folder, starting at the saved image directory, or at its parent when
	 * that preference names a file; returns null on cancel.
	 */
	public File choosePhotoDirectory()
	{
		MainDialog app = Builder.mainDialog;
		File chosenFile = null;
		
		if( Utility.isMacOS() ) {
			
			// This property switches the macOS file dialog to folder selection; it is set back to
			// false once the modal dialog closes, so later file dialogs pick files again.
			System.setProperty("apple.awt.fileDialogForDirectories", "true");
			
			FileDialog fileDialog = new FileDialog(app.getFrame());
			File startFile=new File(Prefs.getInstance().imageDir);
			if(startFile.isFile())
				startFile=startFile.getParentFile();
			fileDialog.setDirectory(startFile.getPath());
			fileDialog.setMode(FileDialog.LOAD);

			fileDialog.setVisible(true);
			
			System.setProperty("apple.awt.fileDialogForDirectories", "false");

			String filename = fileDialog.getFile();
			String directory = fileDialog.getDirectory();

			// In folder mode the chosen folder comes back as getFile inside getDirectory, so both
			// parts are joined.
			if( directory != null && filename!=null) {
				chosenFile = new File( directory, filename);
			}
			
			fileDialog.dispose();

		} else {
			File startFile=new File(Prefs.getInstance().imageDir);
			if(startFile.isFile())
				startFile=startFile.getParentFile();
			JFileChooser chooser=new JFileChooser(startFile);
			chooser.setFileHidingEnabled(true);
			chooser.setMultiSelectionEnabled(false);
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			chooser.setApproveButtonText(Res.get("SelectFolder"));

			if(chooser.showOpenDialog(app.getFrame())==JFileChooser.APPROVE_OPTION) {
				chosenFile=chooser.getSelectedFile();
			}
		}
		
		return chosenFile;
	}
	
	
    /**
     * Adds the image through the two-argument overload, then marks it as a sub-image cropped to
     * crop and re-renders the canvas. Returns null if the user declined a prompt or no unlocked
     * page was selected.
     */
    public ImageObject addImageObject(final Rectangle objRect, final String objPath, final Rectangle crop) {
    	ImageObject iObj=addImageObject(objRect, objPath);
    	if(iObj!=null) {
    		iObj.isSubImage=true;
    		iObj.adjustSubimage(crop);
            iObj.getParentComponent().redraw=true;
            Builder.mainDialog.getCanvas().render();
    	}
    	return iObj;
    }
    
    /**
     * Returns the new object, or null when the user declines a prompt, nothing is selected in the
     * project tree, or the target page is null or locked. If copying fails, the object is still
     * returned but is never added to the page.
     */
    public ImageObject addImageObject(final Rectangle objRect, final String objPath) {
        MainDialog app=Builder.mainDialog;

        // Images with transparency raise a Yes/No/Cancel prompt; any answer but Yes, including
        // closing the prompt, abandons the add.
        boolean hasAlpha=checkImageForAlpha(objPath);
        
        if(hasAlpha) {
        	String msg=MessageFormat.format(Res.get("AddImageAction.alpha.msg"), FileUtils.getFileNameFromPath(objPath));
        	JXLabel label=Utility.getWrappedLabel(msg, 450);
    		if(JOptionPane.showConfirmDialog(app.getFrame(), label,
    				Res.get("AddImageAction.alpha.msg.title"),
    				JOptionPane.YES_NO_CANCEL_OPTION) != JOptionPane.YES_OPTION) {
    	        return null;
    		}
        }
        
        boolean bigEnough=checkImageSize(objPath, objRect);
        	
        // The small-image warning only lets the add continue when mBox.ok is true.
        if(!bigEnough) {
        	String msg=MessageFormat.format(Res.get("AddImageAction.smallSize.msg"), FileUtils.getFileNameFromPath(objPath));
        	MsgDlgWithCheckBox mBox=new MsgDlgWithCheckBox(Builder.mainDialog.getFrame(), msg, 
        			Res.get("AddImageAction.smallSize.msg.title"), "SmallPhotoAddKey", true, 450);
        			
        	if(!mBox.ok) {
        		return null;
        	}
        }
        
        AppCommander commander = app.getCommander();
        ImageObject iObj=null;

        ProjTreeNode nodeInfo = app.getProjTree().getSelectedNode();
        if( nodeInfo!=null ) {
            ProjectComponent page = nodeInfo.getNodeComponent();
            // Selecting a category targets the slide-show page that the canvas gives for it, which
            // may be null.
            if( page instanceof Category ) {
                page = app.getCanvas().getSlideShowPage((Category)page);
            }
            if( page != null && !page.isLocked() ) {
                iObj = new ImageObject(page);
                if( objRect != null ) {
                	iObj.setBoundary(objRect);
                } else {
					// Default box is half the canvas width by 300, centred in the visible view;
					// checkImageSize builds the same box, so the size test matches this placement.
					int w=ProjectDefines.CanvasWidth/2;
					int h=300;
                    Rectangle centeredRect = app.getCanvas().getCenteredViewBounds(new Dimension(w,h));
                    iObj.setBoundary(centeredRect);
                }
                File origFile = new File(objPath);
                // The copy gets a generated name in the project object folder and keeps the
                // original extension.
                File localFile = new File(FileUtils.generateFilename(commander.project.projUtils.getProjectObjectFolder(), FileUtils.getExtension(objPath)));
                String filename=null;
                Dimension dim=null;
                // The three steps share one try: a failure in copyImage leaves filename null and
                // skips the add, while a failure in a later step keeps filename set and the add
                // goes on.
                try {
                	filename=ImageToolKit.copyImage(origFile.getAbsolutePath(), localFile.getAbsolutePath());
                	dim=ImageToolKit.getImageSize(origFile.getAbsolutePath());
                	iObj.copyHiresFile(origFile);
                } catch(Exception t) {
                    ErrorHandler.handleError(t,
                    		"An error was encountered while" +
							"copying the image to the " + Res.get("Common.project") + " objects folder");
                }
                // A null filename means the copy failed; the object is not added, but the project
                // is still marked dirty and the page re-rendered below.
                if(filename!=null) {
                	iObj.setPropertyValue("fileName", filename);
                	iObj.setPropertyValue("originalFile", objPath);
                	if(dim!=null) {
                		// Pixel size of the original file; left unset when reading the size
                		// failed.
                		iObj.setPropertyValueInt("hires_Width", dim.width);
                		iObj.setPropertyValueInt("hires_Height", dim.height);
                	}
                	iObj.fitImageIn();
                    String defaultShadows = Prefs.getInstance().getProperty("defaultShadows");
                    // Boolean.valueOf is true only for 'true' in any case, so a missing or
                    // different value leaves shadows off.
                    if( defaultShadows != null && Boolean.valueOf(defaultShadows)  ) {
                        commander.addDropShadow(iObj);
                    }
                    page.addPageObject(iObj);
                    try {
                        // An init failure is reported but does not undo the add; the object stays
                        // on the page and in the undo history.
                        iObj.init(app.getCanvas());
                    } catch (Exception t) {
                        ErrorHandler.handleError(t, "Unable to initialize image object");
                    }
                    Undo_AddEdit add = new Undo_AddEdit(page, iObj);
                    app.getUndoSupport().postEdit(add);
                    if(page instanceof Page) {
                        String autoCaptions = Prefs.getInstance().getProperty("autoCaptions");
                        // Auto captions apply only to Page targets and use the original file name
                        // without its extension, e.g. 'beach.jpg' gives 'beach'; the caption is
                        // recorded in the same edit.
                        if( autoCaptions!=null && Boolean.valueOf(autoCaptions)) {
                            TextObject tObj = commander.addCaption((Page)page, iObj, FileUtils.getFileNameExtensionRemoved(origFile.getName()) );
                            if(tObj!=null)
                                add.addElement(tObj);
                        }
                    }
                    app.getCanvas().setSelectedObject(iObj);
                    app.setToolbarsForSelection();
                    app.setCommandStates();
                }
                app.setProjectDirty();
                page.redraw=true;
                app.getCanvas().render(page);
                commander.fixTextSizes();
            }
        }
        return iObj;
    }
    
    /**
     * JPEG files count as opaque without being read. For other types, the first ImageIO reader for
     * the extension checks each image type of each frame and stops at the first colour model with
     * alpha. An extension with no reader yields false, as does a read error, which is reported.
     */
    protected boolean checkImageForAlpha(String path) {
    	boolean hasAlpha = false;
        String filename=FileUtils.getFileNameFromPath(path);
        String ext=FileUtils.getExtensionOnly(filename);
        if(ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg"))
        	return hasAlpha;
        
        Iterator<ImageReader> readers = ImageIO.getImageReadersBySuffix(ext);
        if (readers.hasNext()) {
          ImageReader reader = readers.next();
          ImageInputStream iis = null;
          try
          {
            File imgFile = new File(path);
            iis =
              ImageIO.createImageInputStream(imgFile);
            reader.setInput(iis, false);
            // With allowSearch true the reader may scan the whole stream to count frames, which
            // can be slow for large multi-frame files.
            int numImages=reader.getNumImages(true);
            for(int i=0; i<numImages && !hasAlpha; i++) {
                Iterator<ImageTypeSpecifier> imageTypes = reader.getImageTypes(i);
                while (imageTypes.hasNext() && !hasAlpha) {
                   ImageTypeSpecifier type = imageTypes.next();
                   hasAlpha=type.getColorModel().hasAlpha();
                }
            }
          }
          catch(IOException ioex) 
          { ErrorHandler.handleError(ioex); }
          finally
          {
            // Reader and stream are released here even after an error.
            reader.dispose();
            if(iis != null) {
              try { iis.close(); } catch(IOException closeEx) { ErrorHandler.logError(closeEx); }
            }
          }
        }

        return hasAlpha;
    }
    
    /**
     * Returns false when the target box is wider or taller than the image scaled by twice the
     * X-axis scale factor. With a factor of 0.5, a 400x300 image allows a box up to 400x300, so a
     * 500-wide box fails. A null box is replaced by the default box that addImageObject uses.
     */
    public boolean checkImageSize(String path, Rectangle objRect) {
    	boolean sizeIsOK=true;
    	try {
	    	if(objRect==null) {
				MainDialog app = Builder.mainDialog;
				int w= ProjectDefines.CanvasWidth/2;
				int h= 300;
				objRect = app.getCanvas().getCenteredViewBounds(new Dimension(w,h));
			}
			Dimension size=ImageToolKit.getImageSize(path);
			float scale= ProjectDefines.getScaleFactor(ProjectDefines.X_AXIS)*2;
			float maxLoResWidth=size.width*scale;
			float maxLoResHeight=size.height*scale;
			if(objRect.width>maxLoResWidth || objRect.height>maxLoResHeight) {
				sizeIsOK=false;
			}
    	}catch(Exception ex) {
    		sizeIsOK=false;
    		ErrorHandler.logError(ex);
    	}
    	return sizeIsOK;
  }
}
