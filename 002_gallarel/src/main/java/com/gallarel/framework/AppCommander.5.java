package com.gallarel.framework;

import com.gallarel.dlog.CustomizeToolbarDlg;
import com.gallarel.dlog.RegisterDlg;
import com.gallarel.dlog.SectionSelector;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.framework.ui.ProjTreeNode;
import com.gallarel.model.BackgroundObject;
import com.gallarel.model.Category;
import com.gallarel.model.EmbellishObject;
import com.gallarel.model.GroupObject;
import com.gallarel.model.ImageObject;
import com.gallarel.model.Page;
import com.gallarel.model.PageObject;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.ProjectUtils;
import com.gallarel.model.TextObject;
import com.gallarel.renderer.RichTextLaunch;
import com.gallarel.renderer.WebApp;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.TextScaleAction;
import com.gallarel.ui.undo.Undo_AddEdit;
import com.gallarel.ui.undo.Undo_ObjectsEdit;
import com.gallarel.ui.undo.Undo_PropertyEdit;
import com.gallarel.ui.undo.Undo_RemoveEdit;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;
import com.gallarel.util.RunProcess;
import com.gallarel.util.UsableFileFilter;

import java.awt.BorderLayout;
import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.prefs.Preferences;
import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.undo.CompoundEdit;

import org.apache.log4j.Logger;

/**
 * Carries out application commands on the current project through the main dialog.
 */
public abstract class AppCommander implements RunProcess
{
	protected MainDialog app;
	/** The current project. */
	public Project project;
	/** Helper for project operations. */
	protected ProjectUtils projUtils;
	/** Dirty flag for the project. */
	public boolean projectDirty;
	public static Logger logger = Logger.getLogger(AppCommander.class);

	/**
	 * Imports a saved group file into the page being rendered. Nothing happens if no page is
	 * rendered, the folder is empty, or the dialog is cancelled.
	 */
	public void doAddSavedObjectsToPage()
	{
		ProjectComponent page = app.getCanvas().getCurrentRendering();

		if (page != null)
		{
			try
			{
				String path = (String) Res.get("ComponentsDir") + File.separator + "SavedGroups" + File.separator;
				File directory = new File(path);
				String files[] = directory.list(new UsableFileFilter("srzgf"));
				Object selectedValue = null;
				ArrayList<String> names = new ArrayList<String>();

				if ((files != null) && (files.length > 0))
				{
					for (String name : files)
					{
						names.add(FileUtils.getFileNameExtensionRemoved(name));
					}

					selectedValue = JOptionPane.showInputDialog(app.getCanvas(), "Choose a saved group to import:", "Import Group",
							JOptionPane.INFORMATION_MESSAGE, null, names.toArray(), names.get(0));

					if (selectedValue != null)
					{
						// The list shows names without the extension, so it is added back here to
						// find the file.
						File file = new File(path, selectedValue + ".srzgf");

						if (file.exists() && file.isFile())
						{
							PageObject obj = ProjectUtils.createObjectFromZipFile(page, file);
							projUtils.importZippedFilesToObject(obj, file);

							// Font scaling applies only to groups, and only when the feature map
							// does not disable it.
							if (!FeatureMap.getInstance().get("DisableFontScaling"))
							{
								if (obj instanceof GroupObject)
								{
									TextScaleAction action = (TextScaleAction) ActionFactory.getAction(TextScaleAction.class);
									action.scaleGroupedTextObjectFontSizes((GroupObject) obj);
								}
							}

							app.getUndoSupport().postEdit(new Undo_AddEdit(page, obj));
							page.redraw = true;
							app.setProjectDirty();
							app.getCanvas().render();
						}
					}
				}
			}
			catch (Exception ex)
			{
				ErrorHandler.handleError(ex, "Error adding group file.");
			}
		}
	}

	/**
	 * Deletes a saved group after a second confirmation. Only HeadlessException is caught here.
	 */
	public void doDeleteSavedGroup()
	{
		try
		{
			String path = (String) Res.get("ComponentsDir") + File.separator + "SavedGroups" + File.separator;
			File directory = new File(path);
			String files[] = directory.list(new UsableFileFilter("srzgf"));
			Object selectedValue = null;
			ArrayList<String> names = new ArrayList<String>();

			if ((files != null) && (files.length > 0))
			{
				for (String name : files)
				{
					names.add(FileUtils.getFileNameExtensionRemoved(name));
				}

				selectedValue = JOptionPane.showInputDialog(app.getCanvas(), "Choose a saved group to delete:", "Delete Saved Group",
						JOptionPane.INFORMATION_MESSAGE, null, names.toArray(), names.get(0));

				if (selectedValue != null)
				{
					File file = new File(path, selectedValue + ".srzgf");

					if (file.exists() && file.isFile())
					{
						int result = JOptionPane.showConfirmDialog(Builder.mainDialog.getFrame(),
								"Are you sure you want to delete the saved group: \"" + selectedValue + "\"?", "", JOptionPane.OK_CANCEL_OPTION,
								JOptionPane.WARNING_MESSAGE);

						if (result == JOptionPane.OK_OPTION)
						{
							file.delete();
						}
					}
				}
			}
		}
		catch (HeadlessException ex)
		{
			ErrorHandler.handleError(ex, "Error deleting group file.");
		}
	}

	/**
	 * Renames a saved group. A blank name or Cancel does nothing, and an existing target name is
	 * reported instead of overwritten.
	 */
	public void doRenameSavedGroup()
	{
		try
		{
			String path = (String) Res.get("ComponentsDir") + File.separator + "SavedGroups" + File.separator;
			File directory = new File(path);
			String files[] = directory.list(new UsableFileFilter("srzgf"));
			Object selectedValue = null;
			ArrayList<String> names = new ArrayList<String>();

			if ((files != null) && (files.length > 0))
			{
				for (String name : files)
				{
					names.add(FileUtils.getFileNameExtensionRemoved(name));
				}

				Box box = Box.createHorizontalBox();
				JComboBox combo = new JComboBox(names.toArray());
				box.add(combo);
				box.add(Box.createHorizontalGlue());

				JTextField textField = new JTextField();

				JPanel panel = new JPanel(new BorderLayout(0, 10));
				panel.add(new JLabel("Choose a saved group and enter a new name here."), BorderLayout.NORTH);
				panel.add(box, BorderLayout.CENTER);
				panel.add(textField, BorderLayout.SOUTH);

				int ok = JOptionPane.showConfirmDialog(app.getCanvas(), panel, "Rename Saved Group", JOptionPane.OK_CANCEL_OPTION);

				selectedValue = combo.getSelectedItem();
				String newValue = textField.getText().trim();

				if ((ok == JOptionPane.OK_OPTION) && (newValue != null) && newValue.length() > 0)
				{
					File file = new File(path, selectedValue + ".srzgf");
					File newFile = new File(path, newValue + ".srzgf");

					// A SavedGroup with the newly chosen name already exists
					if (newFile.exists())
					{
						JOptionPane.showMessageDialog(app.getCanvas(), "A group named \"" + newValue + "\" already exists. Please try a different name.");
					}
					else if (file.exists() && file.isFile())
					{
						file.renameTo(newFile);
					}
				}
			}
		}
		catch (HeadlessException ex)
		{
			ErrorHandler.handleError(ex, "Error deleting group file.");
		}
	}

	public void flipGroup()
	{
		PageObject obj = app.getCanvas().getSelectedObject();

		if (obj instanceof GroupObject)
		{
			boolean flip = obj.getPropertyValueBoolean("flip");
			// The undo edit keeps the old value, which is then inverted.
			Undo_PropertyEdit undo = new Undo_PropertyEdit(obj, "Flip", "flip", flip);
			app.getUndo().postEdit(undo);
			obj.setPropertyValueBoolean("flip", !flip);
			obj.getParentComponent().redraw = true;
			app.setProjectDirty();
			app.getCanvas().render();
		}
	}

	public void mirrorGroup()
	{
		PageObject obj = app.getCanvas().getSelectedObject();

		if (obj instanceof GroupObject)
		{
			boolean mirror = obj.getPropertyValueBoolean("mirror");
			// The undo edit keeps the old value, which is then inverted.
			Undo_PropertyEdit undo = new Undo_PropertyEdit(obj, "Mirror", "mirror", mirror);
			app.getUndo().postEdit(undo);
			obj.setPropertyValueBoolean("mirror", !mirror);
			obj.getParentComponent().redraw = true;
			app.setProjectDirty();
			app.getCanvas().render();
		}
	}

	public void customizeToolbar()
	{
		CustomizeToolbarDlg dlg = new CustomizeToolbarDlg(app.getFrame());
		dlg.setLocationRelativeTo(app.getFrame());
		dlg.setVisible(true);
	}

	/**
	 * Recurses into categories and gives every other child a new unique id.
	 */
	public void doRandomizePageIDs(ProjectComponent pc)
	{
		if (pc != null)
		{
			for (ProjectComponent child : pc.getSubComponents())
			{
				if (child instanceof Category)
				{
					doRandomizePageIDs(child);
				}
				else
				{
					String newID = project.generateUniquePageId();
					String oldID = child.getPropertyValue("id");
					logger.info("Changing page id for: " + child.getName() + " from: " + oldID + " to: " + newID);
					// Links are rewritten while the old id is still known. The id table then swaps
					// the old id for the new one, so it keeps one entry per page.
					modifyLinksToPage(project, oldID, newID);
					child.setPropertyValue("id", newID);
					project.getPageIdTable().remove(oldID);
					project.addToPageIdTable(newID);
					app.setProjectDirty();
				}
			}
		}
	}

	public void doPageMirror(Page page)
	{
		// The first object starts the undo edit and later ones are added to it. The edit is posted
		// only if the page had objects, but the page is still marked dirty and redrawn either way.
		Undo_ObjectsEdit undo = null;
		List<PageObject> list = page.getPageObjects();

		if (list != null)
		{
			Iterator<PageObject> iter = list.iterator();

			while (iter.hasNext())
			{
				PageObject obj = iter.next();

				if (undo == null)
				{
					undo = new Undo_ObjectsEdit(obj, "Mirror");
				}
				else
				{
					undo.addElement(obj);
				}

				mirrorObj(obj, undo);
			}
		}

		if (undo != null)
		{
			app.getUndo().postEdit(undo);
		}

		app.setProjectDirty();
		page.redraw = true;
		app.getCanvas().render(page);
	}

	/**
	 * Mirrors one object across the vertical centre of the canvas. Its x becomes CanvasWidth - (x
	 * + width), so with a width of 1000, a box at x 100 and 200 wide moves to x 700. Its rotation
	 * is negated.
	 */
	private void mirrorObj(PageObject obj, Undo_ObjectsEdit undo)
	{
		Rectangle rect = obj.getBoundary();
		rect.x = ProjectDefines.CanvasWidth - (rect.x + rect.width);
		obj.setBoundary(rect);
		int rotation = obj.getPropertyValueInt("rotation");
		obj.setRotation(-rotation);

		// Text objects never get the mirror flag. Image objects get it only when they have a
		// fileName. Every other type has its flag toggled.
		if (!(obj instanceof TextObject) && (!(obj instanceof ImageObject) || (obj.getPropertyValue("fileName") != null)))
		{
			boolean value = obj.getPropertyValueBoolean("mirror");
			obj.setPropertyValueBoolean("mirror", !value);
		}

		// Each child is added to the same undo before it is changed. Its own mirror flag is then
		// restored after the recursive call, so children only change position and rotation, and
		// the flip shows through the group's flag.
		if (obj instanceof GroupObject)
		{
			for (PageObject pageObject : ((GroupObject) obj).getGroupObjects())
			{
				undo.addElement(pageObject);
				boolean value = pageObject.getPropertyValueBoolean("mirror");
				mirrorObj(pageObject, undo);
				pageObject.setPropertyValueBoolean("mirror", value);
			}
		}
	}

	/**
	 * Swaps the selected object between image and embellishment. Any other type is left as it is.
	 */
	public boolean doChange()
	{
		ProjectComponent page = app.getCanvas().getCurrentRendering();
		PageObject obj = app.getCanvas().getSelectedObject();

		if (obj != null)
		{
			obj.setSelected(false);
			obj.clean();
			PageObject newObj = null;

			if (obj instanceof ImageObject)
			{
				// Shadow, matte and sub-image properties are copied and then dropped from the new
				// embellishment.
				newObj = new EmbellishObject(page);
				obj.copyPropertiesTo(newObj);
				newObj.removeProperty("dropShadow");
				newObj.removeProperty("shadow");
				newObj.removeProperty("shadowred");
				newObj.removeProperty("shadowgreen");
				newObj.removeProperty("shadowblue");
				newObj.removeProperty("offsetx");
				newObj.removeProperty("offsety");
				newObj.removeProperty("shadowopacity");
				newObj.removeProperty("blur");
				newObj.removeProperty("matte");
				newObj.removeProperty("mattered");
				newObj.removeProperty("mattegreen");
				newObj.removeProperty("matteblue");
				newObj.removeProperty("mattewidth");
				newObj.removeProperty("SubImage");
				newObj.removeProperty("sX");
				newObj.removeProperty("sY");
				newObj.removeProperty("sW");
				newObj.removeProperty("sH");
			}
			else if (obj instanceof EmbellishObject)
			{
				newObj = new ImageObject(page);
				obj.copyPropertiesTo(newObj);
				newObj.removeProperty("flip");
				newObj.removeProperty("mirror");
			}

			// The replacement goes back at the same list index, so the stacking order is kept.
			// This method posts no undo edit, and it always returns true.
			if (newObj != null)
			{
				List<PageObject> list = page.getPageObjects();
				int index = list.indexOf(obj);
				list.remove(index);
				list.add(index, newObj);
			}
		}

		app.getCanvas().render();
		app.setToolbarsForSelection();
		return true;
	}

	/**
	 * Turns the selected image into the page background. The background is created first if the
	 * page has none, and all of it is undoable as one compound edit.
	 */
	public void setImageAsBackground()
	{
		ProjectComponent page = app.getCanvas().getCurrentRendering();
		PageObject obj = app.getCanvas().getSelectedObject();

		if (obj != null)
		{
			obj.setSelected(false);
			obj.clean();
			PageObject newObj = null;

			if ((obj instanceof ImageObject))
			{
				CompoundEdit multiUndo = new CompoundEdit();
				BackgroundObject bkgnd = page.getBackgroundObject();
				boolean isNew = false;

				// get or create a background object
				if (bkgnd == null)
				{
					bkgnd = new BackgroundObject(page);
					isNew = true;
					page.addPageObject(bkgnd);
					multiUndo.addEdit(new Undo_AddEdit(page, bkgnd));
				}

				// remove the existing image object
				int index = page.getPageObjects().indexOf(obj);
				// The index is read before removal so the remove edit can put the image back at
				// the same position.
				page.removePageObject(index);
				multiUndo.addEdit(new Undo_RemoveEdit(page, obj, index));

				// set up undo info for all the properties that will need to be changed
				if (!isNew)
				{
					int type = bkgnd.getPropertyValueInt("type");

					if (type == 1)
					{
						Undo_PropertyEdit undo = new Undo_PropertyEdit(bkgnd, "Background Setting", "type", type);
						undo.addElement("fillColor", bkgnd.getPropertyValueInt("fillColor"));
						multiUndo.addEdit(undo);
					}
					else
					{
						String f = bkgnd.getPropertyValue("fileName");
						Undo_PropertyEdit undo = new Undo_PropertyEdit(bkgnd, "Background Setting", "fileName", f);
						undo.addElement("hiresFileName", bkgnd.getPropertyValue("hiresFileName"));
						multiUndo.addEdit(undo);
					}
				}

				// The compound edit is closed once the old values are captured, before the
				// properties below change.
				multiUndo.end();

				// remove properties that aren't used by an image background and set the file name properties
				bkgnd.removeProperty("fillColor");
				bkgnd.removeProperty("GradientDefinition");
				bkgnd.removeProperty("imageopacity");
				bkgnd.removeProperty("tileBackground");
				bkgnd.setPropertyValueInt("type", 2);

				// File names are copied only when the image has them, so a null leaves the
				// background's existing value in place.
				String fName = obj.getPropertyValue("fileName");

				if (fName != null)
				{
					bkgnd.setPropertyValue("fileName", fName);
				}
				fName = obj.getPropertyValue("originalFile");

				if (fName != null)
				{
					bkgnd.setPropertyValue("originalFile", fName);
				}
				fName = obj.getPropertyValue("hiresFileName");

				if (fName != null)
				{
					bkgnd.setPropertyValue("hiresFileName", fName);
				}

				app.getUndo().postEdit(multiUndo);
				bkgnd.setInitFlag(false);
				app.setProjectDirty();
				((Page) page).redraw = true;
			}
		}

		app.getCanvas().render();
		app.setToolbarsForSelection();
	}

	public void doClear()
	{
		deleteSelectedObject();
	}

	public void doSelectAll()
	{
		PageObject obj = app.getCanvas().getSelectedObject();

		if ((obj != null) && (obj instanceof TextObject) && ((TextObject) obj).isEditing())
		{
			((TextObject) obj).getTextEditor().selectAll();
			// While text is being edited, Select All selects the text instead of page objects.
			// Focus goes back to the editor after the current event finishes, and the selected
			// object is read again at that time.
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					PageObject o = app.getCanvas().getSelectedObject();
					((TextObject) o).getTextEditor().requestFocus();
				} // run()
			});
			return;
		}

		app.getCanvas().selectAllObjects();
		app.setToolbarsForSelection();
		app.getCanvas().render();
	}

	public void doFinalizeHelp()
	{
		String s = (String) Res.get("ComponentsDir") + File.separator + (String) Res.get("HelpSystem") + File.separator + (String) Res.get("FinalizeProject");
		File helpFile = new File(s);

		// Nothing opens when the help file is missing.
		if (helpFile.exists())
		{
			RichTextLaunch.launchRichTextPage(helpFile.getAbsolutePath());
		}
	}

	public void doCheckForUpdates()
	{
		try
		{
			URL url = new URL((String) Res.get("VersionURL"));
			InputStream instrm = url.openStream();
			byte[] bytearr = new byte[3];
			instrm.read(bytearr);
			String newVersion = new String(bytearr);
			String curVersion = (String) Res.get("CurrentVersion");

			// The server version is the first three bytes of the response, compared as an integer.
			// For example, "105" against a CurrentVersion of "104" reports an update. A network or
			// parse failure shows NoUpdateFound.
			if (Integer.parseInt(newVersion) > Integer.parseInt(curVersion))
			{
				Object[] possibleValues = { Res.get("Continue") };
				JOptionPane.showOptionDialog(app.getFrame(), MessageFormat.format((String) Res.get("UpdateAvailable"), (String) Res.get("AppName")),
						(String) Res.get("AppName"), JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, possibleValues, possibleValues[0]);
				WebApp.launchWebPage((String) Res.get("MemoryMixerDownloads"));
			}
			else
			{
				JOptionPane.showMessageDialog(app.getFrame(), MessageFormat.format((String) Res.get("UpToDate"), (String) Res.get("AppName")),
						(String) Res.get("AppName"), JOptionPane.INFORMATION_MESSAGE);
			}
		}
		catch (Exception e)
		{
			ErrorHandler.logError(e);
			JOptionPane.showMessageDialog(app.getFrame(), (String) Res.get("NoUpdateFound"), (String) Res.get("AppName"), JOptionPane.WARNING_MESSAGE);
		}
	}

	public void doUsersGuide()
	{
		// The local file is used when present, and the online page otherwise.
		String s = (String) Res.get("DocsDir") + File.separator + (String) Res.get("UserGuideFile");
		File guideFile = new File(s);

		if (guideFile.exists())
		{
			RichTextLaunch.launchRichTextPage(guideFile.getAbsolutePath());
		}
		else
		{
			WebApp.launchWebPage((String) Res.get("UsersGuide.online.url"));
		}
	}

	public void doTutorial()
	{
		// The local file is used when present, and the online page otherwise.
		String s = (String) Res.get("DocsDir") + File.separator + (String) Res.get("TutorialFile");
		File tutorialFile = new File(s);

		if (tutorialFile.exists())
		{
			RichTextLaunch.launchRichTextPage(tutorialFile.getAbsolutePath());
		}
		else
		{
			WebApp.launchWebPage((String) Res.get("Tutorials.online.url"));
		}
	}

	public void doSupport()
	{
		// The local file is used when present, and the online page otherwise.
		String s = (String) Res.get("DocsDir") + File.separator + (String) Res.get("SupportFile");
		File supportFile = new File(s);

		if (supportFile.exists())
		{
			RichTextLaunch.launchRichTextPage(supportFile.getAbsolutePath());
		}
		else
		{
			WebApp.launchWebPage((String) Res.get("Support.online.url"));
		}
	}

	public void doRegister()
	{
		new RegisterDlg(app.getFrame(), true).setVisible(true);
	}

	// Opens the registration web page with the stored client info pre-populated
	public void doLaunchRegistrationPage()
	{
		try
		{
			Preferences root = Preferences.systemRoot();

			// Runs only when the preferences node exists. The stored user name is split on spaces,
			// with the first token sent as the first name and the second as the last name.
			if (root.nodeExists("com/gallarel/" + (String) Res.get("PreferencesNode")))
			{
				Preferences mmNode = root.node("com/gallarel/" + (String) Res.get("PreferencesNode"));
				String user = mmNode.get("User", "first last");
				String[] userSplit = user.split(" ");
				String zip = mmNode.get("Zip", "00000");
				String key = mmNode.get("Key", "000000000000000000000000");
				String urlParams = "?last_name=" + URLEncoder.encode(userSplit[1], "UTF-8") + "&first_name=" + URLEncoder.encode(userSplit[0], "UTF-8")
						+ "&zip=" + URLEncoder.encode(zip, "UTF-8") + "&key=" + URLEncoder.encode(key, "UTF-8");
				WebApp.launchWebPage((String) Res.get("MemoryMixerDotcom") + (String) Res.get("MMixerRegister") + urlParams);
			}
		}
		catch (Exception ex)
		{
			ErrorHandler.logError(ex);
		}
	}

	public void doGoToMemoryMixerDotcom()
	{
		WebApp.launchWebPage((String) Res.get("MemoryMixerDotcom"));
	}

	public void doMoveTo()
	{
		DefaultMutableTreeNode target, source;
		TreePath[] paths = ((app.getProjTree().getJTree().getSelectionPaths()));

		if ((paths != null) && (paths.length > 0))
		{
			SectionSelector selector = new SectionSelector(app.getFrame(), project);
			selector.setLocationRelativeTo(app.getFrame());
			selector.setVisible(true);

			if (selector.success)
			{
				ProjectComponent pc = selector.getSelectedComponent();
				target = app.getProjTree().getTreeNode(pc);

				// Paths are walked from last to first. Locked components are skipped, as are nodes
				// whose ancestor is also selected, since that ancestor carries them along.
				for (int i = paths.length - 1; i >= 0; i--)
				{
					source = (DefaultMutableTreeNode) paths[i].getLastPathComponent();
					ProjectComponent p = ((ProjTreeNode) source.getUserObject()).getNodeComponent();

					if (!p.isLocked())
					{
						if (!isAncestorInList(paths, source))
						{
							app.getProjTree().insertProjectTreeNode(target, source, true, 1);
						}
					}
				}

				// Set once the selector succeeds, even if every source was locked or skipped.
				projectDirty = true;
			}

			selector.dispose();
		}
	}

	/**
	 * Returns true when another selected path is an ancestor of the node. isNodeAncestor is also
	 * true for the node itself, so the identity check skips that case.
	 */
	public boolean isAncestorInList(TreePath[] paths, DefaultMutableTreeNode node)
	{
		TreeNode source;

		for (TreePath path : paths)
		{
			source = (TreeNode) path.getLastPathComponent();

			if (node != source)
			{
				if (node.isNodeAncestor(source))
				{
					return true;
				}
			}
		}

		return false;
	}
}
