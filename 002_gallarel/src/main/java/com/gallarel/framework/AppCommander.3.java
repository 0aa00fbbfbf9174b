package com.gallarel.framework;

import com.gallarel.dlog.BackupProjectDialog;
import com.gallarel.dlog.RunProcessWithWaitDialog;
import com.gallarel.dlog.SaveAsThemeDlg;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.framework.ui.ProjTreeNode;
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
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.renderer.ProjectCanvas;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.CloseAlbumAction;
import com.gallarel.ui.actions.SaveAlbumAction;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.Prefs;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;
import com.gallarel.util.RunProcess;
import com.gallarel.util.UsableFileFilter;
import com.gallarel.util.Utility;
import java.awt.Cursor;
import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * Runs the commands on the open project, such as save-as, theme export,
 * backup and restore, compile and flatten.
 */
public abstract class AppCommander implements RunProcess
{
	protected MainDialog app;

	public File projectFile;
	private File newProjectFile;
	public Project project;

	// Work with the project utilities to handle loading and saving properly.
	protected ProjectUtils projUtils;

	// Variable to flag dirty projects
	public boolean projectDirty;

	public static Logger logger = Logger.getLogger(AppCommander.class);

	////////////////////////////////////////////////////////////////////////
	private void runSaveAsProcess()
	{
		try
		{
			// Read before the file name changes, because the main folder is derived from the
			// project file name.
			String oldMainFolder = projUtils.getProjectMainFolder();

			project.setProjectFileName(newProjectFile.getAbsolutePath());

			// The old utilities are kept so their temp files can be deleted after the new save
			// succeeds.
			ProjectUtils projUtilsOld = projUtils;
			project.resetProjUtils();
			projUtils = new ProjectUtils(project);

			String newMainFolder = projUtils.getProjectMainFolder();

			FileUtils.copyDirectoryStructure(oldMainFolder, newMainFolder);

			// Handle delete of old project file
			File deleteMe = new File(newMainFolder, projectFile.getName());
			// The copy brought the old project file along under its old name; only the new file
			// should remain.
			if (deleteMe.exists())
				deleteMe.delete();

			// The successful save-as complete.
			// Set the locations of new file names.
			// And do a regular Save.
			projectFile = newProjectFile;
			app.getFillGauge().setGaugeProject(project, projectFile);
			ActionFactory.getAction(SaveAlbumAction.class).doAction();

			// Don't need the temp files anymore.
			projUtilsOld.deleteTempFiles();

			File oldLockFile = new File(oldMainFolder, Res.get("ProjLockFile"));
			oldLockFile.delete();

			// Everything went fine.
			// Set status line, recent file, and tree:
			app.getStatusArea().setText(newProjectFile.getName());
			Prefs.getInstance().addProperty_Reorder("Recent", projectFile.getPath());

			app.getFileMenu().removeAll();
			app.addFileMenuItems();
			app.getFrame().setTitle(getTitle());

		} // end of try
		catch (Exception e)
		{
			ErrorHandler.handleError(e);
			JOptionPane.showMessageDialog(app.getFrame(), Res.get("SaveAsError"), Res.get("Save"), JOptionPane.INFORMATION_MESSAGE);
			// Cleared so the close that follows does not treat the half-moved project as unsaved.
			projectDirty = false;
			ActionFactory.getAction(CloseAlbumAction.class).doAction();
		}
	}

	/////////////////////////////////////////////////////////
	public void doSaveAsTheme()
	{
		if (projectDirty)
		{
			// YES saves first and NO goes on with the saved state. Any other result, such as
			// closing the dialog, aborts.
			int save = JOptionPane.showConfirmDialog(app.getFrame(), Res.get("SaveAsThemeSaveMsg"), projectFile.getName(),
				JOptionPane.YES_NO_OPTION);
			if (save == JOptionPane.YES_OPTION)
			{
				ActionFactory.getAction(SaveAlbumAction.class).doAction();
			}
			else if (save != JOptionPane.NO_OPTION)
			{
				return;
			}
		}

		String themeFolder = Prefs.getInstance().exportTemplates;

		// Open save dialog
		String newFileName = FileUtils.getFileNameExtensionRemoved(projectFile.getName());
		HashMap<String, Object> themeMap = new HashMap<String, Object>();
		SaveAsThemeDlg saveAsThemeDlg = new SaveAsThemeDlg(app.getFrame(), newFileName, themeFolder, true);
		saveAsThemeDlg.setVisible(true);
		if (saveAsThemeDlg.OPTION == JOptionPane.OK_OPTION)
		{
			themeMap.put("themeFile", saveAsThemeDlg.getThemeFile());
			themeMap.put("exportFolder", saveAsThemeDlg.getExportFolder());
			themeMap.put("projectType", saveAsThemeDlg.getThemeType());
			themeMap.put("placeholderImage", saveAsThemeDlg.getPlaceholderImage());
			themeMap.put("themeInstructions", saveAsThemeDlg.getInstructions());

			// Save project path to Recent
			String oldProjPath = project.getProjectFileName();

			Prefs.getInstance().exportTemplates = saveAsThemeDlg.getExportFolder().getPath();

			// Call the SaveAsThemeProcess
			app.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			RunProcessWithWaitDialog rpwwd = new RunProcessWithWaitDialog(new SaveAsThemeProcess(themeMap),
				Res.get("SavingThemeMsg"), Res.get("Save"));
			rpwwd.doProcessWithDialog();
			app.getFrame().setCursor(Cursor.getDefaultCursor());
			app.getCanvas().render();

			// Add back to Recent the old Project
			doRecent(oldProjPath);
		}
	}

	/////////////////////////
	private class SaveAsThemeProcess implements RunProcess
	{
		private final Map map;
		public SaveAsThemeProcess(Map pMap)
		{
			map = pMap;
		}
		public void runThisProcess()
		{
			runSaveAsThemeProcess();
		}

		// Being an inner class of AppCommander, this can work on the AppCommander fields directly.
		private void runSaveAsThemeProcess()
		{
			try
			{
				String oldMainFolder = projUtils.getProjectMainFolder();

				File themeFile = (File)map.get("themeFile");

				project.setProjectFileName(themeFile.getAbsolutePath());

				project.resetProjUtils();
				projUtils = new ProjectUtils(project);

				String newMainFolder = projUtils.getProjectMainFolder();

				// Clear grid
				boolean showGrid = ProjectCanvas.showGrid;
				// Pages are imaged without the grid. The saved setting is restored at the end of
				// the try.
				ProjectCanvas.showGrid = false;

				FileUtils.copyDirectoryStructure(oldMainFolder, newMainFolder);

				// The successful save-as complete.
				// Set the locations of new file names.
				// And do a regular Save.
				projectFile = themeFile;

				// Theme-specific changes
				// Remove print properties from project
				project.removeProperty("paperWidth");
				project.removeProperty("paperHeight");
				project.removeProperty("printableX");
				project.removeProperty("printableY");
				project.removeProperty("printableWidth");
				project.removeProperty("printableHeight");
				project.removeProperty("printerName");
				project.removeProperty("printOrientation");

				// Reset shape property to proper value
				double aspect = ProjectDefines.getAspectRatio();
				// Square aspect sets shape 1 and taller-than-wide sets shape 2. Wider keeps its
				// current value.
				if (aspect == 1)
					project.setPropertyValueInt("shape", 1);
				else if (aspect < 1)
					project.setPropertyValueInt("shape", 2);

				// Set project type from chooser
				ProjectDefines.ProjectType projectType = (ProjectDefines.ProjectType)map.get("projectType");
				project.setPropertyValue("projectType", projectType.toString());

				// Set the placeholder image from chooser
				String placeholder = (String)map.get("placeholderImage");
				project.setPropertyValue("placeholderImage", placeholder);
				ProjectUtils.setFillerImage(placeholder);

				// Set the theme instructions from chooser
				String themeInstructions = (String)map.get("themeInstructions");
				if (themeInstructions != null)
					project.setPropertyValue("themeInstructions", themeInstructions);

				// Get category
				Category c = (Category)project.getSubComponents().get(0);
				int count = 0;
				ProjectComponent page;

				// Content folders go beside the theme folder, one level up if it is nested in a same-named folder
				File parentDir = themeFile.getParentFile();
				// If the theme folder has the same name as its parent (".../Beach/Beach/"),
				// content folders go in the outer one. Samples still go beside the theme file.
				if (parentDir.getName().equals(parentDir.getParentFile().getName()))
					parentDir = parentDir.getParentFile();

				File samplesDir = new File(themeFile.getParentFile(), Res.get("SamplesDir"));
				samplesDir.mkdir();

				// Add file to the /samples folder that indicates that sample files were
				// automatically generated, and not hand created!
				File infoFile = new File(samplesDir, Res.get("SaveAsTheme.File"));
				// createNewFile is false when the file already exists, so the marker text is
				// written only once.
				if (infoFile.createNewFile())
					Utility.saveStringAsFile(Res.get("SaveAsTheme.Text"), infoFile.getAbsolutePath());

				String objFolder = projUtils.getProjectObjectFolder();
				boolean exportToContentFolders = FeatureMap.getInstance().get("ExportToContentFolders");

				File bkgndsDir = new File(parentDir, Res.get("BackgroundDir"));
				if (exportToContentFolders)
					bkgndsDir.mkdir();

				File embellishmentsDir = new File(parentDir, Res.get("EmbellishmentsDir"));
				if (exportToContentFolders)
					embellishmentsDir.mkdir();

				File stampsDir = new File(parentDir, Res.get("StampsDir"));
				if (exportToContentFolders)
					stampsDir.mkdir();

				File shapesDir = new File(parentDir, Res.get("ShapesDir"));
				if (exportToContentFolders)
					shapesDir.mkdir();

				Iterator<ProjectComponent> i = c.subComponents.iterator();
				while (i.hasNext())
				{
					page = i.next();

					logger.debug("Cleaning up page: " +  page.getName());

					page.setLocked(false);

					// Remove the page audio properties and the original file reference
					page.removeProperty("backgroundSound");
					page.removeProperty("backgroundSoundName");
					page.removeProperty("loop");
					page.removeProperty("muteMusic");
					page.removeProperty("originalFile");
					page.removeProperty("pageNarration");
					page.removeProperty("narrationOff");

					// Call doUngroup for all groups
					doUngroupAllGroups(page);

					List<PageObject> list = page.getPageObjects();
					for (PageObject po : list)
					{
						// Move all the non-text page obj image files to new location
						if (po instanceof ImageObject)
						{
							logger.debug("Cleaning up image: " + po.getPropertyValue("fileName"));

							po.removeProperty("originalFile");

							// If it is Image, nothing to move
						}
						else if (po instanceof EmbellishObject ||
							po instanceof StampObject ||
							po instanceof BackgroundObject ||
							po instanceof ShapeObject)
						{
							logger.debug("Cleaning up other: " + po.getPropertyValue("fileName"));

							if (exportToContentFolders)
							{
								// Move to correct new location
								String filename = po.getPropertyValue("hiresFileName");
								// The hi-res file is preferred, with the plain file name as
								// fallback.
								if (filename == null)
									filename = po.getPropertyValue("fileName");

								if (po instanceof ShapeObject)
								{
									// Get the name of custom shape image file
									filename = po.getPropertyValue("customShapeName");

									if (filename != null)
									{
										String original = FileUtils.getFileNameFromPath(filename);
										if (original == null)
											original = filename;

										// Copy the custom shape to new location
										String shapesFolder = Res.get("ComponentsDir") + File.separatorChar + Res.get("ShapesDir");
										File oldFile = new File(shapesFolder, filename);
										File newFile = new File(shapesDir, original);
										FileUtils.copyFile(oldFile, newFile);

										// Then copy the image of the object to the backgrounds folder, if it is there
										filename = po.getPropertyValue("hiresFileName");
										if (filename == null)
											filename = po.getPropertyValue("fileName");

										if (filename != null)
										{
											original = po.getPropertyValue("originalFile");
											if (original != null)
												original = FileUtils.getFileNameFromPath(original);

											if (original == null)
												original = filename;

											oldFile = new File(objFolder, filename);
											newFile = new File(bkgndsDir, original); // default
											FileUtils.copyFile(oldFile, newFile);
										}
									}
								}
								else if (filename != null)
								{
									// The export keeps the name from the original path when known,
									// e.g. "C:/pics/rose.png" gives "rose.png". Otherwise the
									// stored object file name is used.
									String original = po.getPropertyValue("originalFile");
									if (original != null)
										original = FileUtils.getFileNameFromPath(original);
									if (original == null)
										original = filename;

									File oldFile = new File(objFolder, filename);
									File newFile = null;
									if (po instanceof EmbellishObject)
										newFile = new File(embellishmentsDir, original);
									else if (po instanceof StampObject)
										newFile = new File(stampsDir, original);
									else if (po instanceof BackgroundObject)
										newFile = new File(bkgndsDir, original); // default
									else if (po instanceof ShapeObject)
										;//nothing
									// Shapes never reach this branch, so newFile is always set
									// here.
									FileUtils.copyFile(oldFile, newFile);
								}
							}
						}
						else if (po instanceof LinkObject)
						{
							logger.debug("Cleaning up link: " + po.getPropertyValue("fileName"));

							// Drop the user's link targets for these link types
							po.removeProperty("originalFile");
							int type = po.getPropertyValueInt("type");
							// Only these two link types lose their target, link and tooltip.
							if (type == 5 || type == 3)
							{
								po.removeProperty("fileName");
								po.removeProperty("link");
								po.removeProperty("tooltip");
							}
						}
						// Unify the text object data
						else if (po instanceof TextObject)
						{
							((TextObject)po).convertSizesToInts();
						}

						// Every object is unlocked and cleaned, whatever its type.
						po.setLocked(false);
						po.clean();
					}

					// Copy the page to the themeFile location for the sample page
					if (page instanceof Page)
					{
						// Only Page components are counted, so sample numbers skip other
						// components.
						count++;

						// Generate a unique filename in the object folder
						File pageImg = new File(FileUtils.generateFilename(objFolder, "b.png"));

						// Set new pageimage property value
						page.setPropertyValue("pageimage", pageImg.getName());
						// Forces a fresh draw for the saved image, then turns it back off.
						page.redraw = true;

						// Saves the png page image to pageImg location, not taking screenshot
						((Page)page).savePageImage(pageImg.getAbsolutePath(), false);
						page.redraw = false;

						// File name composed of the theme folder name and then the sample number
						String name = themeFile.getParentFile().getName();
						String ext = "jpg";
						String num = String.valueOf(count);

						// Provide the filler (zero)
						if (count >= 1 && count <= 9)
							num = Res.get("Between1and9Filler") + num;
						else if (count >= 10 && count <= 99)
							num = Res.get("Between10and99Filler") + num;

						// Pattern arguments: {0} theme folder name, {1} padded number, {2}
						// extension.
						name = MessageFormat.format(Res.get("SamplesNamePattern"), name, num, ext);
						File file = new File(samplesDir, name);

						BufferedImage image = ImageToolKit.loadImage(pageImg);
						ImageToolKit.saveJPEGImage(image, file.getAbsolutePath(), 0.80f);
					}
				}

				// Save the first page image as the theme preview beside the theme file
				ProjectComponent page1 = (ProjectComponent)c.getSubComponents().get(0);
				String page1Img = page1.getPropertyValue("pageimage");

				String dir = projUtils.getProjectObjectFolder();

				File file = new File(dir, page1Img);
				dir = themeFile.getAbsolutePath();
				// The preview uses the theme file's path with its extension replaced by ".jpg".
				dir = FileUtils.getFileNameExtensionRemoved(dir) + ".jpg";
				File previewFile = new File(dir);

				BufferedImage image = ImageToolKit.loadImage(file);
				ImageToolKit.saveJPEGImage(image, dir, 0.80f);

				// Save and Delete extraneous files from new theme folder
				ActionFactory.getAction(SaveAlbumAction.class).doAction();

				File folder = new File(newMainFolder);
				File[] files = folder.listFiles();
				// Keeps only "objects", the theme file, the preview and the samples folder.
				// Everything else is deleted.
				for (File f : files)
				{
					if (!f.getName().equals("objects") &&
						!themeFile.equals(f) &&
						!previewFile.equals(f) &&
						!f.getName().contentEquals(Res.get("SamplesDir")))
					{
						// Directories are emptied first because File.delete does not remove a
						// non-empty directory.
						if (f.isDirectory())
							FileUtils.deleteDirectoryStructure(f);

						f.delete();
					}
				}

				// Reset grid
				ProjectCanvas.showGrid = showGrid;
			} // end of try
			catch (Exception e)
			{
				ErrorHandler.handleError(e);
				JOptionPane.showMessageDialog(app.getFrame(), Res.get("SaveAsThemeError"), Res.get("Save"), JOptionPane.INFORMATION_MESSAGE);
			}

			// Runs after both success and failure.
			doMiniClose();
		}
	}

	////////////////////////////////////////////////////////////
	private void doPromptForBackup()
	{
		// 24 × 60 × 60 × 1000 = 86,400,000 ms.
		final long DATE_DAY_LENGTH = 24*60*60*1000L; // Number millisecs per 24 hours

		try
		{
			// check and see if we are past the next day of backup
			Date today = new Date();

			String strNextBackup = Prefs.getInstance().getProperty("NextBackup");
			// On first run the date is set seven days ahead and nothing is prompted this time.
			if (strNextBackup == null)
			{
				// First time?  Default to seven days from today
				Long nextBackup = new Long(today.getTime() + (7L * DATE_DAY_LENGTH));
				strNextBackup = nextBackup.toString();
				Prefs.getInstance().setProperty("NextBackup", strNextBackup);
			}

			// Test to see if it is time for backup
			if (Long.parseLong(strNextBackup) < today.getTime())
			{
				if (project != null)
				{
					int opt = JOptionPane.showConfirmDialog(app.getFrame(), Res.get("BackupPrompt"), Res.get("BackupProject"),
						JOptionPane.YES_NO_OPTION);
					if (opt == JOptionPane.YES_OPTION)
						doProjectBackup();
				}

				// Set the next backup prompt date:
				Long nextBackup = new Long(today.getTime() + (7L * DATE_DAY_LENGTH));
				Prefs.getInstance().setProperty("NextBackup", nextBackup.toString());
			}
		}
		catch (HeadlessException e)
		{
			ErrorHandler.handleError(e);
		}
		catch (NumberFormatException e)
		{
			ErrorHandler.handleError(e);
		}
	}

	public void doProjectBackup()
	{
		if (project == null)
			return;

		// Offer to save the project before backup
		if (projectFile != null && projectDirty)
		{
			// NO backs up the last saved state and CANCEL abandons the backup.
			int result = JOptionPane.showConfirmDialog(app.getFrame(), Res.get("SaveCompile"), projectFile.getName(),
				JOptionPane.YES_NO_CANCEL_OPTION);
			if (result == JOptionPane.YES_OPTION)
			{
				ActionFactory.getAction(SaveAlbumAction.class).doAction();
			}
			else if (result == JOptionPane.CANCEL_OPTION)
			{
				return;
			}
		}

		BackupProjectDialog bpd = new BackupProjectDialog(app.getFrame(), Res.get("BackupProject"), this.projUtils,
			this.projectFile);
		bpd.setLocationRelativeTo(app.getFrame());
		bpd.setVisible(true);
		// Read after setVisible returns.
		if (bpd.success)
			JOptionPane.showMessageDialog(app.getFrame(), Res.get("BackupMessage"));

		bpd.dispose();
	}

	public void doProjectRestore()
	{
		// First close any open project
		if (ActionFactory.getAction(CloseAlbumAction.class).doAction() ==
			JOptionPane.CANCEL_OPTION)
		{
			return;
		}

		File zipFile, toFolder;
		File projFile = null;

		JFileChooser chooser = new JFileChooser(Prefs.getInstance().currDir);
		chooser.setDialogTitle("Choose the backup \".bkp\" file:");
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.setFileHidingEnabled(true);
		chooser.setMultiSelectionEnabled(false);
		chooser.setFileFilter(new UsableFileFilter("bkp", Res.get("Common.Project") + " Backup Archives"));
		if (chooser.showOpenDialog(app.getCanvas()) == JFileChooser.APPROVE_OPTION)
		{
			zipFile = chooser.getSelectedFile();

			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			chooser.setApproveButtonText("Select Directory");
			chooser.setDialogTitle("Choose the \"restore to\" location:");
			if (chooser.showOpenDialog(app.getCanvas()) == JFileChooser.APPROVE_OPTION)
			{
				// Extraction goes into a "_tmp" subfolder of the chosen directory.
				toFolder = new File(chooser.getSelectedFile(), "_tmp");

				try
				{
					projFile = FileUtils.extractBkupZipFile(zipFile, toFolder);
				}
				catch (IOException ioex)
				{
					ErrorHandler.handleError(ioex);
				}

				if (projFile != null)
				{
					String zipName = zipFile.getName();
					// The date part is the six characters before the last underscore plus the
					// underscore itself, so "Trip240115_1.bkp" gives "240115_". The name needs at
					// least six characters before an underscore, or substring throws.
					int underscore = zipName.lastIndexOf("_");
					String date = zipName.substring(underscore - 6, underscore + 1);

					// Rename the extracted project file
					File newProj = new File(projFile.getParentFile(),
						projFile.getParentFile().getName() + date + "Restored" + Res.get("project_ext"));
					projFile.renameTo(newProj);

					// Change the folder name to newProj folder:
					File newDir = new File(chooser.getSelectedFile(),
						projFile.getParentFile().getName() + date + "Restored");

					// The projFile points to the extracted file, not the zipped up file
					if (projFile.getParentFile().renameTo(newDir))
					{
						openProject(new File(newDir, newProj.getName()));

						// Select the main album first node
						app.getProjTree().getJTree().setSelectionRow(1);
					}
					else
						ErrorHandler.logMessage("Problem renaming restore folder");

					// The "_tmp" folder is removed whether or not the rename worked.
					FileUtils.deleteDirectoryStructure(toFolder);
					toFolder.delete();
				}
			}
		}
	}

	// Writes the selected page as a JPEG image named after the page.
	public void doCompileCurrentPage()
	{
		ProjectComponent page = null;

		ProjTreeNode nodeInfo = app.getProjTree().getSelectedNode();
		if (nodeInfo != null)
		{
			try
			{
				page = nodeInfo.getNodeComponent();
				// A category is turned into its slideshow page when there is one.
				if (page != null && page instanceof Category)
				{
					// This may make a slideshow page:
					page = app.getCanvas().getSlideShowPage((Category)page);
				}
			}
			catch (ClassCastException e)
			{
				// A node that is not a project component is ignored without a message.
				return;
			}
		}

		if (page != null)
		{
			try
			{
				// Render the page the way it looks when compiled
				app.getCanvas().drawForCompile = true;
				app.getCanvas().render(page);

				// Write out the compile file
				BufferedImage buffImg = app.getCanvas().getOffScreenImage();
				// The name is relative, so the file lands in the process working directory.
				ImageToolKit.saveJPEGImage(buffImg, page.getName() + ".jpg");

				// Set back the drawing to proper previous state
				app.getCanvas().drawForCompile = false;
				app.getCanvas().render(page);
			}
			catch (Exception e)
			{
				ErrorHandler.handleError(e, app.getFrame());
			}
		}
	}

	public void doFlattenPage(ProjectComponent pc)
	{
		if (pc instanceof Page)
		{
			app.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			String dir = projUtils.getProjectObjectFolder();
			// generateFilename gives a unique name in the object folder
			String name = FileUtils.generateFilename(dir, "b.png");
			((Page)pc).savePageImage(name, true);

			File file = new File(name);
			// The image object is added only if the page image was actually written.
			if (file.exists())
			{
				ImageObject obj = new ImageObject(pc);
				obj.setPropertyValue("pageimage", file.getName());
				// Placed at the origin, full canvas width and 600 high.
				obj.setBoundary(new Rectangle(ProjectDefines.CanvasWidth, 600));
				pc.addPageObject(obj);
			}

			app.getFrame().setCursor(Cursor.getDefaultCursor());
		}
	}
}
