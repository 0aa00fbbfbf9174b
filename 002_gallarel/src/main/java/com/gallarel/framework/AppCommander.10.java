package com.gallarel.framework;
import com.gallarel.dlog.PageChooserDlog;
import com.gallarel.dlog.PrintHtmlDialog;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.framework.ui.ProjTreeNode;
import com.gallarel.framework.ui.RubberBand;
import com.gallarel.licensing.ProductKey;
import com.gallarel.model.BackgroundObject;
import com.gallarel.model.Category;
import com.gallarel.model.EmbellishObject;
import com.gallarel.model.ImageObject;
import com.gallarel.model.LinkObject;
import com.gallarel.model.Page;
import com.gallarel.model.PageObject;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.ProjectUtils;
import com.gallarel.model.ShapeObject;
import com.gallarel.model.StampObject;
import com.gallarel.model.TextObject;
import com.gallarel.model.VideoObject;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.renderer.RichTextLaunch;
import com.gallarel.renderer.WebApp;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.BookWizardAction;
import com.gallarel.ui.actions.CalendarWizardAction;
import com.gallarel.ui.actions.CardWizardAction;
import com.gallarel.ui.actions.JpegWizardAction;
import com.gallarel.ui.actions.PreferencesAction;
import com.gallarel.ui.actions.PrintServicesAction;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.Prefs;
import com.gallarel.util.QuickTimeUtils;
import com.gallarel.util.Res;
import com.gallarel.util.RunProcess;
import com.gallarel.util.Utility;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;
import org.jdom.output.XMLOutputter;

public abstract class AppCommander implements RunProcess {
	
	protected MainDialog app;
	public Project project;
	protected ProjectUtils projUtils;
	
	private RubberBand rubberBand;
	
	public static  Logger logger= Logger.getLogger(AppCommander.class);

	public TextObject addCaption(final Page page, final PageObject obj, final String caption) {
		final Rectangle rect = obj.getBoundary();
		final TextObject tObj = new TextObject(obj.getParentComponent());
		if(rect.y+rect.height+21 > 600) {
			rect.y -= 21;
		}
		tObj.setBoundary(new Rectangle(rect.x, rect.y+rect.height, rect.width, 30));
		
		try {
			final File toFile = new File(FileUtils.generateFilename(projUtils.getProjectObjectFolder(), ".srw"));
			final XMLOutputter outputter = new XMLOutputter(" ", true);
			final FileOutputStream outStream = new FileOutputStream(toFile);
			String fontName = Prefs.getInstance().getProperty("fontName");
			if(fontName == null) fontName = TextObject.DEFAULT_FONT.getName();
			
			String fontSize = Prefs.getInstance().getProperty("fontSize");
			if(fontSize == null) {
				int size = TextObject.DEFAULT_FONT.getSize();
				fontSize = String.valueOf(size);
			}
			
			String fontStyle = Prefs.getInstance().getProperty("fontStyle");
			String fontUnderline = "";
			if(fontStyle == null) fontStyle = "0";
			else {
				int style = Integer.valueOf(fontStyle).intValue();
				if((style & 4) > 0) {
					fontUnderline = "\" underline=\"true";
					style &= ~4;
				}
				fontStyle = String.valueOf(style);
			}
			
			String fontAlign = Prefs.getInstance().getProperty("fontAlignment");
			if(fontAlign == null) fontAlign = "CENTER";
			else {
				int alignment = Integer.valueOf(fontAlign).intValue();
				if(alignment == 0) fontAlign = "CENTER";
				else if(alignment==4) fontAlign = "RIGHT";
				else fontAlign = "LEFT";
			}
			
			Color fontColor = Color.black;
			String color = Prefs.getInstance().getProperty("fontColor");
			if(color != null) fontColor = new Color(Integer.valueOf(color).intValue());

			final byte[] headerBytes =
				("<document><paragraph align=\"" + fontAlign + "\"><content fontsize=\"" + fontSize + "\" fontstyle=\"" + fontStyle + fontUnderline + "\" colorRed=\"" + fontColor.getRed() + "\" colorGreen=\"" + fontColor.getGreen() + "\" colorBlue=\"" +
						fontColor.getBlue() + "\" fontname=\"" + fontName + "\">").getBytes();
			final byte[] footerBytes = "</content></paragraph></document>".getBytes();
			
			//Write out text
			outStream.write(headerBytes, 0, headerBytes.length);
			outputter.output(caption, outStream);
			outStream.write(footerBytes, 0, footerBytes.length);

			outStream.close();

			tObj.setPropertyValue("fileName", toFile.getName());
			
			//Add the object to the page
			page.addPageObject(tObj);
		}
		catch(final Exception e) {
			ErrorHandler.handleError(e);
		}
		return tObj;
	}
	
	public void copyBackgroundFile(final String background) {
		final File backFile = new File(project.projUtils.getProjectBackgroundsFolder() + File.separatorChar + background);
		final String projectPath = project.getProjectFileName();
		final String pName = FileUtils.getFileNameFromPath(projectPath);
		final String projectName = FileUtils.getFileNameExtensionRemoved(pName);
		
		if(!backFile.exists()) {
			File backFrom;
			
			//Locate the background file to copy
			if(background != null && background.charAt(0)=='_' && background.charAt(1)=='M') {
				backFrom = new File(Res.get("ProjectsDir") + File.separator + projectName + File.separator + Res.get("BackgroundDir") + File.separatorChar + background);
			}
			else {
				backFrom = new File(Res.get("ComponentsDir") + File.separatorChar + Res.get("BackgroundDir") + File.separatorChar + background);
			}
			
			//Copy the background to the project's folder
			FileUtils.copyFile(backFrom, backFile);		
		}	
	}
	
	public void fixMovieSizeProblem() {
		final ProjTreeNode nodeInfo = app.getProjTree().getSelectedNode();
		if (nodeInfo != null) {
			ProjectComponent p = nodeInfo.getNodeComponent();
			final List<PageObject> list = p.getPageObjects();
			
			for (final PageObject po : list) {
				if(po instanceof VideoObject) {
					int numberOfVideos = 1;
					final Rectangle r = po.getBoundary();
					final List<PageObject> inner = p.getPageObjects();
					for (final PageObject innerPO : inner) {
						final Rectangle innerR = innerPO.getBoundary();
						if(innerPO instanceof VideoObject && po != innerPO && r.width == innerR.width && r.height == innerR.height) {
							numberOfVideos++;
							
							if(numberOfVideos % 2 == 0) {
								innerR.width += numberOfVideos / 2;
								innerR.height += numberOfVideos / 2;
							}
							else {
								innerR.width -= (numberOfVideos-1) / 2;
								innerR.height -= (numberOfVideos-1) / 2;
							}
							
							innerPO.setBoundary(innerR);
							innerPO.setInitFlag(false);
						}
					}
				}
			}
			
			app.setProjectDirty();
			app.getCanvas().render();
		}
	}
	
	public void fixTextSizes() {
		final ProjTreeNode nodeInfo = app.getProjTree().getSelectedNode();
		if (nodeInfo != null) {
			ProjectComponent p = nodeInfo.getNodeComponent();
			//If a slide show is selected, use its slide show page
			if(p instanceof Category) p = app.getCanvas().getSlideShowPage((Category)p);
			
			final List<PageObject> list = p.getPageObjects();
			
			for (final PageObject po : list) {
				if(po instanceof TextObject) {
					((TextObject) po).fixTextSize();
				}
			}
		}
	}
	
	/**
	 * Opens the selected object's file with the rich text launcher.
	 */
	public void openObjectFileExternal() {
		final PageObject obj = app.getCanvas().getSelectedObject();
		if (obj != null) {
			String fName = obj.getPropertyValue("fileName");
			if(obj instanceof TextObject) fName = obj.getPropertyValue("textImageFile");
			
			if (fName != null && fName.length() > 0) {
				final String path = projUtils.getProjectObjectFolder();
				RichTextLaunch.launchRichTextPage(path + File.separator + fName);
			}
		}
	}

	public void recoverOriginalImage() {
		final PageObject obj = app.getCanvas().getSelectedObject();
		if (obj != null) {
			final String original = obj.getPropertyValue("originalFile");
			if(original != null) {
				boolean copied = false;
				final File origFile = new File(original);
				if(origFile.exists() && origFile.canRead()) {
					app.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					
					obj.setSelected(false);
					obj.clean();
					
					//Create new local name
					final File localFile = new File(FileUtils.generateFilename(projUtils.getProjectObjectFolder(), FileUtils.getExtension(Prefs.getInstance().imageDir)));
					Dimension dim = null;
					String filename = null;
					
					//Copy the file into the project's object folder
					try {
						filename = ImageToolKit.copyImage(origFile.getAbsolutePath(), localFile.getAbsolutePath());
						dim = ImageToolKit.getImageSize(origFile.getAbsolutePath());
						obj.copyHiresFile(origFile);
					}
					catch(final Exception t) {
						ErrorHandler.handleError(t, "An error was encountered while copying the image");
					}
					
					//Update the object
					if(filename != null) {
						copied = true;
						obj.setPropertyValue("fileName", filename);
						logger.debug("New local filename: " + filename);
						
						if(dim != null) {
							obj.setPropertyValueInt("hires_Width", dim.width);
							obj.setPropertyValueInt("hires_Height", dim.height);
						}
						
						try {
							obj.init(Builder.mainDialog.getCanvas());
						} catch(final Exception ex) { }
						
						app.setProjectDirty();
						app.getCanvas().render();
						app.setToolbarsForSelection();
						app.getFrame().setCursor(Cursor.getDefaultCursor());
						JOptionPane.showMessageDialog(app.getFrame(), "Original image at:\n"+original+"\nwas readded to the current project.");
					}
				}
				if(!copied) {
					JOptionPane.showMessageDialog(app.getFrame(), "Original image at:\n"+original+"\nwas not found.");
				}
			}
		}
	}
	
	public void listAllVideos() {
		final ArrayList<String> videos = new ArrayList<String>();
		
		listAllSubVideos(project, videos);
		
		final StringBuilder mText = new StringBuilder("");
		mText.append("<html><title>Project Video Report</title>");
		mText.append("<body>");
		
		for(int i=0; i<videos.size(); i++) {
			final String entry = videos.get(i);
			mText.append(entry).append("<br>");
		}
		mText.append("</body></html>");
		
		final PrintHtmlDialog phd = new PrintHtmlDialog(app.getFrame());
		phd.setHtmlText(mText.toString());
		phd.setLocationRelativeTo(app.getFrame());
		phd.setTitle(Res.get("Common.Project") + " Video Report");
		phd.setVisible(true);
	}
	
	private void listAllSubVideos(final ProjectComponent pc, final List<String> v) {
		listAllVideos(pc, v);
		
		for(final ProjectComponent sub : pc.subComponents) {
			if(sub.isEnabled()) {
				if(sub instanceof Page) {
					listAllVideos(sub, v);
				}
				else {
					listAllSubVideos(sub, v);
				}
			}
		}
	}
	
	private void listAllVideos(final ProjectComponent pc, final List<String> v) {
		for(final PageObject obj : pc.getPageObjects()) {
			if(obj instanceof LinkObject) {
				if(obj.getPropertyValueInt("type")==5) {
					final String fName = obj.getPropertyValue("fileName");
					v.add("Link on: " + pc.getName() + " to " + fName);
				}
			}
			else if(obj instanceof VideoObject) {
				final String fName = obj.getPropertyValue("fileName");
				v.add("Movie on: " + pc.getName() + " - " + fName);
			}
		}
	}
	
	public void showSelectedObjectInfo() {
		PageObject obj = app.getCanvas().getSelectedObject();
		if(obj == null) {
			final ProjectComponent pc = app.getCanvas().getCurrentRendering();
			if(pc != null) obj = pc.getBackgroundObject();
		}
		
		if (obj != null) {
			if(obj instanceof ImageObject || obj instanceof EmbellishObject || obj instanceof StampObject || obj instanceof BackgroundObject) {
				String type = Res.get("Common.Embellishment");
				if(obj instanceof ImageObject) type = "Image";
				else if(obj instanceof StampObject) type = "Stamp";
				else if(obj instanceof BackgroundObject) type = "Background";
				
				final String objDir = projUtils.getProjectObjectFolder();
				final String originalFile = obj.getPropertyValue("originalFile");
				final String localFileName = obj.getPropertyValue("fileName");
				final String hiresFileName = obj.getPropertyValue("hiresFileName");
				
				String res1 = "??";
				String res2 = "??";
				String size1 = "??";
				String size2 = "??";
				
				final Rectangle rect = new Rectangle();
				final Point res = new Point();
				
				if(hiresFileName != null) {
					if(Utility.isQuickTimeInstalled()) {
						try {
							QuickTimeUtils.getImageSizeAndResolution(objDir+File.separator+hiresFileName, rect, res);
							size1 = "Original size = " + rect.width + "x" + rect.height;
							res1 = "Resolution: " + res.x + "x" + res.y;
						}
						catch (final Exception ex) {
							ErrorHandler.logError(ex);
						}
					}
					else {
						size1 = "Original size = N/A (QuickTime not found)";
						res1 = "Resolution: N/A (QuickTime not found)";
					}
				}
				
				if(localFileName != null) {
					final String path = objDir+File.separator+localFileName;
					if(Utility.isQuickTimeInstalled()) {
						try {
							QuickTimeUtils.getImageSizeAndResolution(path, rect, res);
							size2 = "New size = " + rect.width + "x" + rect.height;
							res2 = "New: " + res.x + "x" + res.y;
						}
						catch (final Exception ex) {
							ErrorHandler.logError(ex);
						}
					}
					else {
						size2 = "New size = N/A (QuickTime not found)";
						res2 = "New: N/A (QuickTime not found)";
					}
				}
				
				if(originalFile != null && localFileName != null) {
					JOptionPane.showMessageDialog(app.getFrame(),
							"Original file = " + originalFile + "\nLocal filename = " + localFileName + "\nHiRes filename = " + hiresFileName + "\n" + size1 + ",  " + size2 + "\n" + res1 + ",  " + res2, type, JOptionPane.INFORMATION_MESSAGE);
				}
				else if(originalFile != null) {
					JOptionPane.showMessageDialog(app.getFrame(), "Original file = " + originalFile + "\n" + size1 + "\n" + res1, type, JOptionPane.INFORMATION_MESSAGE);
				}
				else if(localFileName != null) {
					JOptionPane.showMessageDialog(app.getFrame(), "Object filename = " + localFileName + "\nHiRes filename = " + hiresFileName + "\n" + size1 + ",  " + size2 + "\n" + res1 + ",  " + res2, type, JOptionPane.INFORMATION_MESSAGE);
				}
			}
			else if(obj instanceof TextObject) {
				final String textFileName = obj.getPropertyValue("fileName");
				final String textImageName = obj.getPropertyValue("textImageFile");
				if(textFileName != null && textImageName != null) {
					String res = "??";
					String size = "??";
					final Rectangle rect = new Rectangle();
					final Point pt = new Point();
					final String path = projUtils.getProjectObjectFolder() + File.separator + textImageName;
					if(Utility.isQuickTimeInstalled()) {
						try {
							QuickTimeUtils.getImageSizeAndResolution(path, rect, pt);
							size = "Original size = " + rect.width + "x" + rect.height;
							res = "Resolution: " + pt.x + "x" + pt.y;
						}
						catch (final Exception ex) {
							ErrorHandler.logError(ex);
						}
					}
					else {
						size = "Original size = N/A (QuickTime not found)";
						res = "Resolution: N/A (QuickTime not found)";
					}
					JOptionPane.showMessageDialog(app.getFrame(), "Text file = " + textFileName + "\nText fill image = " + textImageName + "\n" + size + "\n" + res, "Text", JOptionPane.INFORMATION_MESSAGE);
				}
				else if(textFileName != null) {
					JOptionPane.showMessageDialog(app.getFrame(), "Text file = " + textFileName, "Text", JOptionPane.INFORMATION_MESSAGE);
				}
			}
			else if(obj instanceof ShapeObject) {
				final String shapeFileName = obj.getPropertyValue("fileName");
				if(shapeFileName != null) {
					String res = "??";
					String size = "??";
					final Rectangle rect = new Rectangle();
					final Point pt = new Point();
					final String path = projUtils.getProjectObjectFolder() + File.separator + shapeFileName;
					if(Utility.isQuickTimeInstalled()) {
						try {
							QuickTimeUtils.getImageSizeAndResolution(path, rect, pt);
							size = "Original size = " + rect.width + "x" + rect.height;
							res = "Resolution: " + pt.x + "x" + pt.y;
						}
						catch (final Exception ex) {
							ErrorHandler.logError(ex);
						}
					}
					else {
						size = "Original size = N/A (QuickTime not found)";
						res = "Resolution: N/A (QuickTime not found)";
					}
					JOptionPane.showMessageDialog(app.getFrame(), "Object filename = " + shapeFileName + "\n" + size + "\n" + res, Res.get("AppCommander.Shape"), JOptionPane.INFORMATION_MESSAGE);
				}
			}
		}
	}
	
	public void doSelectAllEmbellishments() {
		app.getCanvas().selectAllObjectsOfType(EmbellishObject.class);
		app.setToolbarsForSelection();
		app.getCanvas().render();
	}
	
	public void doSelectAllPhotos() {
		app.getCanvas().selectAllObjectsOfType(ImageObject.class);
		app.setToolbarsForSelection();
		app.getCanvas().render();
	}
	
	public List<ProjectComponent> getAlbumPages() {
		List<ProjectComponent> pageList = null;
		
		final ProjTreeNode nodeInfo = app.getProjTree().getSelectedNode();
		if (nodeInfo != null) {
			ProjectComponent selPage = nodeInfo.getNodeComponent();
			
			//If a slide show object was selected then use the slide show page
			if(selPage instanceof Category) {
				selPage = app.getCanvas().getSlideShowPage((Category)selPage);
			}
		
			if(selPage != null) {
				final Category section = (Category)selPage.getParent();
				pageList = section.getSubComponents();
			}
		}
		
		return pageList;
	}
	
	
	public Project getProject() {
		return project;
	}
	
	public void setProjectUtils(final ProjectUtils projUtils) {
		this.projUtils = projUtils;
	}
	
	public void editSectionLayer() {
		final int index = app.getPageTable().getJList().getSelectedIndex();
		app.getPageTable().getJList().removeSelectionInterval(index, index);
	}
	
	public RubberBand getRubberBand() {
		return rubberBand;
	}
	/**************************************************
	 * OS X Adapter requests
	 **************************************************/
	public void handleOSXRequest(final OSXAdapter.OSX_REQUEST_TYPE type, final File projectFile) {
		switch(type) {
		case QUIT:
			doThreadedSafeQuit();
			break;
		case ABOUT:
			doAboutBuilder();
			break;
		case PREFS:
			ActionFactory.getAction(PreferencesAction.class).doAction();
			break;
		case OPEN:
			Builder.handleOpenFileRequest(projectFile);
			break;
		default:
			break;
		}
	}
	
	/*************************************************************
	 * Menu Actions
	 *************************************************************/
	public void doJpegExport() { ActionFactory.getAction(JpegWizardAction.class).doAction(); }
	public void doPrintServices() { ActionFactory.getAction(PrintServicesAction.class).doAction(); }
	public void doPhotoAlblum() { ActionFactory.getAction(BookWizardAction.class).doAction(); }
	public void doGreetingCard() { ActionFactory.getAction(CardWizardAction.class).doAction(); }
	public void doShareCalendar() { ActionFactory.getAction(CalendarWizardAction.class).doAction(); }
	public void doEmailPages() {
		//In the limited trial, ask the user to register instead
		if(Builder.getRunMode()==ProductKey.APP_TYPES.TRIAL && FeatureMap.getInstance().get("LimitedTrial")) {
			Builder.mainDialog.getCommander().doRegister();
		}
		else {
			final ImageIcon icon = new ImageIcon(getClass().getResource("/images/dlg/album.png"));
			final PageChooserDlog chooser = new PageChooserDlog(app.getFrame(), Res.get("dialog.export.title.pages"), Res.get("dialog.export.header.pages"), icon, null);
			chooser.setLocationRelativeTo(app.getCanvas());
			chooser.setMinPages(1);
			chooser.setMaxPages(100);
			chooser.setVisible(true);
			if(chooser.okSelected) {
				final int[] pNums = chooser.getSelectedPageNumbers();
				final ProjectComponent pc = app.getPageTable().getParentComponent();
				final List<ProjectComponent> list = pc.getSubComponents();
				final String dir = projUtils.getProjectObjectFolder();
				
				final File[] files = new File[pNums.length];
				int selectedCount = 0;
				int pageCount = 1;
				for (final ProjectComponent page : list) {
					if(page instanceof Page) {
						//If the page number is selected then add it to the list
						if (Arrays.binarySearch(pNums, pageCount) >= 0) {
							final String pageImage = page.getPropertyValue("pageimage");
							files[selectedCount++] = new File(dir, pageImage);
						}
						pageCount++;
					}
				}

				if(files.length > 0) {
					WebApp.sendEmail(null, null, null, files);
				}
			}
		}
	}
}
