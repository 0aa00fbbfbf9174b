package com.gallarel.framework;

import com.gallarel.dlog.PrintHtmlDialog;
import com.gallarel.dlog.RestoreXmlDialog;
import com.gallarel.framework.ui.AnimatedPopupPanel;
import com.gallarel.framework.ui.ProjTreeNode;
import com.gallarel.framework.ui.Ruler;
import com.gallarel.model.Category;
import com.gallarel.model.Page;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.ProjectUtils;
import com.gallarel.renderer.ProjectCanvas;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.AddGuidesAction;
import com.gallarel.ui.actions.SaveAlbumAction;
import com.gallarel.util.AutoAnalyzer;
import com.gallarel.util.FileUtils;
import com.gallarel.util.LogMessage;
import com.gallarel.util.MemoryUtil;
import com.gallarel.util.Prefs;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;
import com.gallarel.util.RunProcess;
import com.gallarel.util.UsableFileFilter;
import com.gallarel.util.Utility;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.Iterator;
import java.util.List;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import org.jdesktop.swingx.JXLabel;

public abstract class AppCommander implements RunProcess
{
	protected MainDialog app;
	/**
	 * Null until a project file is set. getTitle, and doAnalyzeProject when the project is dirty,
	 * both read its name.
	 */
	public File projectFile = null;
	public Project project;
	protected ProjectUtils projUtils;
	public boolean projectDirty;
	
	/**
	 * Close the open project and restore a project file from a backup
	 * in the selected project's Restore directory.
	 */
	public void doRestoreXML()
	{			
		// The open project is fully torn down before the chooser opens. A cancelled dialog still
		// leaves no project open.
		if (project != null)
		{
			app.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			
			app.getUndoManager().discardAllEdits();
			app.refreshUndoRedo();
			
			app.getCanvas().cleanUp();
			app.getCanvas().render(null);
			app.getCanvas().setRoot(null);
			app.getProjTree().setRoot(null);
			app.getProjTree().clear();
			app.getStatusArea().setText("");
			
			projUtils.deleteTempFiles();

			app.getFillGauge().setGaugeLevel(0);
			
			project.clean();
			project = null;
			projUtils = null;
			projectDirty = false;
			
			app.getFrame().setCursor(Cursor.getDefaultCursor());
			MemoryUtil.gc();
		}
		
		JFileChooser chooser = new JFileChooser(Prefs.getInstance().currDir);
		chooser.setFileHidingEnabled(true);
		chooser.setMultiSelectionEnabled(false);
		chooser.setFileFilter( new UsableFileFilter(Res.get("proj_nodot_ext"), Res.get("ProjFileDesc")));
		// Only directories can be chosen. The project file is expected to be named after its
		// folder and placed inside it.
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setApproveButtonText("Select " + Res.get("Common.Project"));
		
		if (chooser.showOpenDialog(app.getCanvas()) == JFileChooser.APPROVE_OPTION)
		{
			File file = chooser.getSelectedFile();
			File proj = new File( file, file.getName() + Res.get("project_ext") );
			if ((proj.exists()) && (proj.isFile()))
			{
				Prefs.getInstance().currDir = file.getParentFile().getPath();
				// Backups are listed from the "Restore" subfolder of the chosen project folder.
				String backDir = file.getAbsolutePath() + File.separator + "Restore";
				RestoreXmlDialog rxd = new RestoreXmlDialog();
				rxd.setLocationRelativeTo( app.getFrame());
				rxd.buildTable(backDir);
				rxd.setVisible(true);
				
				if (rxd.success)
				{
					File sFile = rxd.getSelectedFile();
					if (proj.exists())
					{
						// The chosen backup overwrites the project file, and the project is then
						// opened from that path.
						FileUtils.copyFile(sFile, proj);
						openProject(proj);
					}
				}
			}
		}
	}
	
	/**
	 * Find errors in the active project.
	 */
	public void doAnalyzeProject()
	{
		// Starts as YES so a clean project goes straight to analysis. If the user picks NO, the
		// save is skipped but analysis still runs; only CANCEL stops it.
		int result = JOptionPane.YES_OPTION;
		if (projectDirty)
		{
			result = JOptionPane.showConfirmDialog(app.getFrame(), Res.get("SaveCompile"), projectFile.getName(), JOptionPane.YES_NO_CANCEL_OPTION);
			if (result == JOptionPane.YES_OPTION)
				ActionFactory.getAction(SaveAlbumAction.class).doAction();
		}
		
		if (result != JOptionPane.CANCEL_OPTION)
		{
			AutoAnalyzer aa = new AutoAnalyzer(app.getFrame(), project);
			aa.centerScreen();
		}
	}
	
	/**
	 * Analyze the current page.
	 */
	public void doAnalyzePage()
	{
		ProjTreeNode nodeInfo = app.getProjTree().getSelectedNode();
		if (nodeInfo == null)
			return;
		
		ProjectComponent page = nodeInfo.getNodeComponent();
		
		if (page instanceof Category)
		{
			// A selected Category is analysed through its slide show page.
			page = app.getCanvas().getSlideShowPage((Category) page);
		}

		app.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		LogMessage lm = page.validate();
		app.getFrame().setCursor(Cursor.getDefaultCursor());
		
		StringBuilder mText = new StringBuilder("");
		mText.append("<html><title>").append(Res.get("Common.Project")).append(" Error Report</title>");
		mText.append("<body>");
		// A null log means the page has no errors. Otherwise app must be an AppFrame for the
		// layers panel to be shown.
		if (lm != null)
		{
			((AppFrame) app).showLayersPanel();
			mText.append(lm.toHtml());
		}
		else
		{
			mText.append(Res.get("No_Page_Error"));
		}
		mText.append("</body></html>");		

		PrintHtmlDialog phd = new PrintHtmlDialog(app.getFrame());
		phd.setHtmlText(mText.toString());
		phd.setTitle("Page Error Log");
		phd.setLocationRelativeTo( app.getFrame());
		phd.setVisible(true);
	}
	
	/**
	 * Toggle the selected page's locked state.
	 * When unlocking a page that uses missing fonts, the
	 * user is asked whether to unlock it anyway.
	 */
	public void doToggleLock()
	{
		TreePath path = app.getProjTree().getJTree().getSelectionPath();
		if (path == null)
			return;
		
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
		ProjTreeNode nodeInfo = (ProjTreeNode) node.getUserObject();
		if (nodeInfo == null)
			return;
		
		ProjectComponent pc = nodeInfo.getNodeComponent();
		
		if (pc instanceof Category)
		{
			pc = app.getCanvas().getSlideShowPage((Category) pc);
		}
			
		if (pc.isLocked())
		{
			List<String> v = getListOfMissingFonts(pc, null);
			// A null list means no fonts are missing, so unlocking goes ahead without asking.
			if (v != null)
			{
				StringBuilder fNames = new StringBuilder();
				for (int x=0; x<v.size(); x++)
				{
					if (fNames.length() > 0)
						fNames.append(", ");
					
					fNames.append(v.get(x));
				}
				int result = JOptionPane.showConfirmDialog(app.getFrame(), Utility.buildString(Res.get("Unlock_MissingFontsMsg"), fNames.toString()), "", JOptionPane.YES_NO_OPTION);
				// Answering NO leaves the page locked and its flag unchanged.
				if (result == JOptionPane.NO_OPTION)
					return;
			}
			
			app.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			pc.setLocked(false);
			pc.setFlagged(false);
			Builder.mainDialog.setProjectDirty();
			app.getCanvas().render();
			app.getFrame().setCursor(Cursor.getDefaultCursor());
		}
		else
		{
			// The page button image is saved before locking, while the page still shows its
			// current editable state.
			app.getPageTable().savePageButtonImage();
			pc.setLocked(true);
			pc.setFlagged(false);
			Builder.mainDialog.setProjectDirty();
			// Locking clears the selection and refreshes the toolbars, since objects on a locked
			// page are no longer selected.
			app.getCanvas().setSelectedObject(null);
			app.setToolbarsForSelection();
			app.getCanvas().render();
		}

		// Runs after both branches, so the edit panel always matches the new lock state.
		app.getAlbumEditPanel().setStateForPage(pc);
	}	

	/**
	 * Show the trimming area for the current page.
	 * 
	 * @param action	Action command for the trim area to show.
	 */
	public void toggleCropTrimArea(String action)
	{
		// The command is the text after the last '.', or the whole string if there is none. For
		// example, "Trim.CoverTrim" gives "CoverTrim".
		String command = action.substring(action.lastIndexOf('.') + 1);
		String popupTitle = "";
		String trimMsg = "";
		
		// An unrecognised command keeps cropNone, which clears the trim area. "1x2" and "Remove"
		// leave the title and message empty.
		ProjectCanvas.TrimArea option = ProjectCanvas.TrimArea.cropNone;
		if (command.equals("Photobook"))
		{
			option = ProjectCanvas.TrimArea.cropBook;
			popupTitle = Res.get("Item_Trim_Photobook");
			trimMsg = Res.get("BookTrimMsg");
		}
		else if (command.equals("CoverTrim"))
		{
			option = ProjectCanvas.TrimArea.cropCover;
			popupTitle = Res.get("Item_Trim_PhotoCover");
			trimMsg = Res.get("CoverTrimMsg");
		}
		else if (command.equals("BookTrim"))
		{
			option = ProjectCanvas.TrimArea.cropBySize;
			popupTitle = Res.get("Item_Trim_Photobook");
			trimMsg = Res.get("BookTrimMsg");
		}
		else if (command.equals("Swatchbook"))
		{
			option = ProjectCanvas.TrimArea.swatchbook;
			popupTitle = Res.get("Item_Trim_Swatchbook");
			trimMsg = Res.get("SwatchbookTrimMsg");
		}
		else if (command.equals("Boardbook"))
		{
			option = ProjectCanvas.TrimArea.boardbook;
			popupTitle = Res.get("Item_Trim_Boardbook");
			trimMsg = Res.get("BoardbookTrimMsg");
		}
		else if (command.equals("Card"))
		{
			option = ProjectCanvas.TrimArea.cropCard;
			popupTitle = Res.get("Item_Trim_Card");
			trimMsg = Res.get("CardTrimMsg");
		}
		else if (command.equals("StoryBuilder"))
		{
			option = ProjectCanvas.TrimArea.cropSB;
			popupTitle = Res.get("Item_Trim_SB");
			trimMsg = Res.get("SBTrimMsg");
		}
		else if (command.equals("Tag"))
		{
			option = ProjectCanvas.TrimArea.cropTag;
			popupTitle = Res.get("Item_Trim_Tag");
			trimMsg = Res.get("TagTrimMsg");
		}
		else if (command.equals("Calendar"))
		{
			option = ProjectCanvas.TrimArea.cropCalendar;
			popupTitle = Res.get("Item_Trim_Calendar");
			trimMsg = Res.get("CalendarTrimMsg");
		}
		else if (command.equals("Easel"))
		{
			option = ProjectCanvas.TrimArea.cropEasel;
			popupTitle = Res.get("Item_Trim_Easel");
			trimMsg = Res.get("CalendarTrimMsg");
		}
		else if (command.equals("Large"))
		{
			option = ProjectCanvas.TrimArea.trimLarge;
			popupTitle = Res.get("Item_Trim_LargeBook");
			trimMsg = Res.get("BookTrimMsg");
		}
		else if (command.equals("Small"))
		{
			option = ProjectCanvas.TrimArea.trimSmall;
			popupTitle = Res.get("Item_Trim_SmallBook");
			trimMsg = Res.get("BookTrimMsg");
		}
		else if (command.equals("Cards"))
		{
			option = ProjectCanvas.TrimArea.trimCards;
			popupTitle = Res.get("Item_Trim_TradingCards");
			trimMsg = Res.get("TradingCardsMsg");
		}
		else if (command.equals("8x10"))
		{
			option = ProjectCanvas.TrimArea.crop8x10;
			popupTitle = Res.get("Item_Trim_8x10");
			trimMsg = Res.get("PrintTrimMsg");
		}
		else if (command.equals("5x7"))
		{
			option = ProjectCanvas.TrimArea.crop5x7;
			popupTitle = Res.get("Item_Trim_5x7");
			trimMsg = Res.get("PrintTrimMsg");
		}
		else if (command.equals("4x6"))
		{
			option = ProjectCanvas.TrimArea.crop4x6;
			popupTitle = Res.get("Item_Trim_4x6");
			trimMsg = Res.get("PrintTrimMsg");
		}
		else if (command.equals("1x2"))
		{
			option = ProjectCanvas.TrimArea.crop1x2;
		}
		else if (command.equals("A4"))
		{
			option = ProjectCanvas.TrimArea.cropA4;
			popupTitle = Res.get("Item_Trim_A4");
			trimMsg = Res.get("PrintTrimMsg");
		}
		else if (command.equals("TV"))
		{
			option = ProjectCanvas.TrimArea.tvSafe;
			popupTitle = Res.get("Item_Trim_TVSafeArea");
			trimMsg = Res.get("DVDTrimMsg");
		}
		else if (command.equals("Trifold"))
		{
			option = ProjectCanvas.TrimArea.trifold;
			popupTitle = Res.get("Item_Trim_Trifold");
			trimMsg = Res.get("TrifoldTrimMsg");
		}
		else if (command.equals("CDDVD"))
		{
			option = ProjectCanvas.TrimArea.cropCD;
			popupTitle = Res.get("Item_Trim_CDDVD");
			trimMsg = Res.get("CDDVDTrimMsg");
		}
		else if (command.equals("Remove"))
		{
			option = ProjectCanvas.TrimArea.cropNone;
		}
		
		// Choosing the active trim option again turns it off. The popup hides and the output
		// guides are cleared along with it.
		if (app.getCanvas().getTrimAreaOption() == option)
		{
			option = ProjectCanvas.TrimArea.cropNone;
		}

		app.setOutputGuides(option, action);

		app.getCanvas().setTrimAreaOption(option);
		app.getCanvas().render();
		
		displayTrimPopup(option, popupTitle, trimMsg);
	}

	/**
	 * Save the current page's guide info.
	 */
	public void doSavePageGuides()
	{
		AddGuidesAction action = (AddGuidesAction) ActionFactory.getAction(AddGuidesAction.class);
		action.doSavePageGuides();
	}	

	/**
	 * Remove all the guides for the current page.
	 */
	public void clearPageGuides()
	{
		// Either ruler may be absent, so each is cleared only if it exists.
		Ruler ruler = app.getRuler(0);
		if (ruler != null)
			ruler.clearGuides();

		ruler = app.getRuler(1);
		if (ruler != null)
			ruler.clearGuides();	

		app.setProjectDirty();
		app.getCanvas().repaint();
	}
	
	/**
	 * Get the title to display for the program.
	 * 
	 * @return the title of the program plus the project name
	 */
	private String getTitle()
	{
		String projName = FileUtils.getFileNameExtensionRemoved(projectFile.getName());
		// A bundle name carries two extensions, and both are removed, so only the bare project
		// name goes into the title.
		if (projName.endsWith(Res.get("supported.bundle_ext")))
		{
			projName = FileUtils.getFileNameExtensionRemoved(projName);
		}
		return Utility.formatResAll("MainWindowName", "AppName", "BuilderVersion") + " - " + projName;
	}
	
	/**
	 * Display a popup window showing trimming information.
	 * 
	 * @param option		trim area option currently selected
	 * @param popupTitle	title of the trim area popup to display
	 * @param trimMsg		message for the trim area popup
	 */
	protected void displayTrimPopup(ProjectCanvas.TrimArea option, String popupTitle, String trimMsg)
	{
		AnimatedPopupPanel popup = AnimatedPopupPanel.getInstance("TrimPopupMessageKey");
		
		if (option != ProjectCanvas.TrimArea.cropNone)
		{
			popup.setTitle(popupTitle);
			popup.setMessage(trimMsg);
			
			// The position is set only when the popup is hidden, so an open popup keeps its place
			// and just takes the new title and message.
			if (!popup.isVisible())
			{
				ProjectCanvas canvas = app.getCanvas();
				Point canvasLocation = canvas.getLocationOnScreen();
				Point2D.Double scale = canvas.getScale();
				// The popup sits just right of the scaled canvas. For example, a canvas width of
				// 1000 at scale 0.5 gives cWidth 500, plus the canvas offsets, and 20 pixels down.
				int cWidth = (int) (ProjectDefines.CanvasWidth * scale.x);

				Point pt = new Point(canvasLocation.x + cWidth + canvas.getOffsetX(), 
									 canvasLocation.y + 20 + canvas.getOffsetY());
				popup.setLocation(pt);
				popup.setSize(new Dimension(378, 276));
	
				popup.setVisible(true);
			}
		}
		else
		{
			if (popup.isVisible())
			{
				popup.setVisible(false);
			}
		}
	}
	
	/**
	 * Show or hide the theme instructions that were stored in the theme.
	 * 
	 * @param show	true to show, false to hide
	 */
	public void showThemeInstructions(boolean show)
	{
		AnimatedPopupPanel popup = AnimatedPopupPanel.getInstance("ThemeInfoPopupMessageKey");
		
		if (show)
		{
			popup.setTitle("Template Instructions");

			String instructions = project.getPropertyValue("themeInstructions");
			// This label is built only to measure the wrapped text height at 352 pixels. The extra
			// 100 pixels below make room around the text, and the width matches the trim popup's
			// 378.
			JXLabel msgLbl = Utility.getWrappedLabel(instructions, 352);
			Dimension dim = msgLbl.getPreferredSize();
			popup.setMessage(instructions);
			
			dim.height += 100;
			dim.width = 378;
			
			ProjectCanvas canvas = app.getCanvas();
			Point canvasLocation = canvas.getLocationOnScreen();
			Point2D.Double scale = canvas.getScale();
			int cWidth = (int) (ProjectDefines.CanvasWidth * scale.x);

			Point pt = new Point(canvasLocation.x + cWidth + canvas.getOffsetX(), 
								 canvasLocation.y + 20 + canvas.getOffsetY());
			AnimatedPopupPanel guidePopup = AnimatedPopupPanel.getInstance("TrimPopupMessageKey");
			// Moves down by the trim popup's height while that popup is opening or shown, so the
			// two do not overlap.
			if (guidePopup.isOpening() || guidePopup.isVisible())
				pt.y += guidePopup.getPreferredSize().height;
			
			popup.setLocation(pt);
			popup.setSize(dim);
		}

		popup.setVisible(show);
	}
	
	/**
	 * Show or hide the current page's instructions.
	 * 
	 * @param show	true to show, false to hide
	 */
	public void showPageInstructions(boolean show)
	{
		AnimatedPopupPanel popup = AnimatedPopupPanel.getInstance("PageInfoPopupMessageKey");
		
		if (show)
		{
			ProjTreeNode nodeInfo = app.getProjTree().getSelectedNode();
			if (nodeInfo != null)
			{
				ProjectComponent page = nodeInfo.getNodeComponent();
				
				if (page instanceof Category)
				{
					page = app.getCanvas().getSlideShowPage((Category) page);
				}
				
				// With no page resolved, this returns before the final visibility update, so the
				// popup keeps its current state.
				if (page == null)
					return;
				
				popup.useAltBackgroundColor();
				popup.setTitle("Page Instructions");
	
				String instructions = page.getPropertyValue("pageInstructions");
				// A page with null or empty instructions is treated as a hide request, so an empty
				// popup is never shown.
				show = instructions == null || instructions.length() <= 0 ? false : true; 
	
				JXLabel msgLbl = Utility.getWrappedLabel(instructions, 352);
				Dimension dim = msgLbl.getPreferredSize();
				popup.setMessage(instructions);
				
				dim.height += 100;
				dim.width = 378;
				
				ProjectCanvas canvas = app.getCanvas();
				Point canvasLocation = canvas.getLocationOnScreen();
				Point2D.Double scale = canvas.getScale();
				int cWidth = (int) (ProjectDefines.CanvasWidth * scale.x);
	
				Point pt = new Point(canvasLocation.x + cWidth + canvas.getOffsetX(), 
									 canvasLocation.y + 20 + canvas.getOffsetY());
				AnimatedPopupPanel guidePopup = AnimatedPopupPanel.getInstance("TrimPopupMessageKey");
				if (guidePopup.isOpening()  || guidePopup.isVisible())
					pt.y += guidePopup.getPreferredSize().height;
				
				popup.setLocation(pt);
				popup.setSize(dim);
			}
			else			// no page is selected
			{
				show = false;
			}
		}
		
		// Calls setVisible whenever the state changes, and on every show even if already visible,
		// so the popup is redisplayed with the new text and size.
		if ((popup.isVisible() != show) || show)
			popup.setVisible(show);
	}
	
	/**
	 * Add instructions to the current page.
	 */
	public void addPageInstructions()
	{
		ProjTreeNode nodeInfo = app.getProjTree().getSelectedNode();
		if (nodeInfo != null)
		{
			ProjectComponent page = nodeInfo.getNodeComponent();
			
			if (page instanceof Category)
			{
				page = app.getCanvas().getSlideShowPage((Category) page);
			}
			
			String instructions = page.getPropertyValue("pageInstructions");
			
			// build JOptionPane to show instructions 
			
			JTextArea textArea = new JTextArea(instructions);
			textArea.setLineWrap(true);
			textArea.setWrapStyleWord(true);
			textArea.setSize(350, 125);
			
			JScrollPane scrollPane = new JScrollPane();
			scrollPane.setPreferredSize(new Dimension(350, 125));
			scrollPane.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			scrollPane.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			scrollPane.getViewport().add(textArea);
			
			JPanel panel = new JPanel(new BorderLayout(0, 5));
			panel.add(new JLabel("Enter instructions for this page (500 max)."), BorderLayout.NORTH);
			panel.add(scrollPane, BorderLayout.CENTER);

			int ok = JOptionPane.showConfirmDialog(app.getCanvas(), panel, "Page Instructions", JOptionPane.OK_CANCEL_OPTION);	
			
			String message = textArea.getText().trim();
			// Empty or blank input leaves the existing instructions unchanged, so this dialog
			// cannot clear them.
			if ((ok == JOptionPane.OK_OPTION) && (message != null) && (message.length() > 0))
			{
				// Stored instructions never exceed 500 characters. Longer text is cut at that
				// length.
				if (message.length() > 500)
				{
					message = message.substring(0, 500);
				}

				page.setPropertyValue("pageInstructions", message);
				
				showPageInstructions(true);
				
				Builder.mainDialog.setProjectDirty();
			}
		}
	}	
	
    /**
     * Check that the pc and all of its parents are locked,
     * warning the user about an unlocked project or section.
     * 
     * @param pc			<code>ProjectComponent</code> to start check.
     * @return				<code>True</code> if pc and its parents are locked, else <code>false</code>.
     */
    public boolean checkParentPageLocks(ProjectComponent pc)
    {
    	boolean locked = pc.isLocked();
    	
    	// The parent chain is checked first, so only the highest unlocked Project or Category gets
    	// a warning. Every non-Project component must have a parent chain that reaches a Project.
    	// An unlocked page returns false with no message.
    	if (!(pc instanceof Project))
    	{
    		boolean parentLocked = checkParentPageLocks( pc.getParent() );
    		if (!parentLocked)
    			return parentLocked;
    	}
    	
    	if (!locked)
    	{
    		if (pc instanceof Project)
    		{
    			JOptionPane.showMessageDialog(Builder.mainDialog.getCanvas(), Res.get("MPNotLocked"), Res.get("ProofProjectTitle"), JOptionPane.WARNING_MESSAGE);
    		}
    		else if (pc instanceof Category)
    		{
        		JOptionPane.showMessageDialog(Builder.mainDialog.getCanvas(), Res.get("SecNotLocked1") + pc.getName() + Res.get("SecNotLocked2"), Res.get("ProofProjectTitle"), JOptionPane.WARNING_MESSAGE);
    		}
    	}
    	
		return locked;
    }	
    
    /**
     * Check a component for any locked child.
     * 
     * @param	pc	<code>ProjectComponent</code> to start search from.
     * @return	True if a child is locked, else false.
     */
   public static boolean hasChildLocks(ProjectComponent pc)
   {
	   // A Page has no children to search, so its own lock state is the answer.
	   if (pc instanceof Page)
	   {
		   return pc.isLocked();
	   }
	   
	   boolean hasLockedChild = false;
	   // The loop stops at the first locked child. A locked non-Page child counts without its own
	   // children being searched.
	   for (Iterator<ProjectComponent> i = pc.getSubComponents().iterator(); (i.hasNext() && !hasLockedChild);)
	   {
		   ProjectComponent child = i.next();
		   if (child instanceof Page)
			   hasLockedChild = child.isLocked();
		   else if (child.isLocked())
			   hasLockedChild = child.isLocked();
		   else
			   hasLockedChild = AppCommander.hasChildLocks(child);
	   }
	   
	   return hasLockedChild;
   }
    
    /**
     * Unlock and unflatten all children of a parent.
     * 
     * @param pc		Parent of children to unlock.
     */
    public void unlockChildLocks(ProjectComponent pc)
    {
    	Iterator<ProjectComponent> iList = pc.getSubComponents().iterator();
    	while (iList.hasNext())
    	{
    		ProjectComponent child = iList.next();
    		child.setLocked(false);
    		
    		// Children are unlocked before their parent is unflattened. The pc passed in is
    		// neither unlocked nor unflattened.
    		if (!(child instanceof Page))
    			unlockChildLocks(child);
    		
    		doUnflattenPage(child);
    	}    	
    }
    
    /**
     * Lock the selected node and its children.
     */
    public void lockChildren()
    {
		ProjTreeNode nodeInfo = app.getProjTree().getSelectedNode();
		if (nodeInfo != null)
		{
			ProjectComponent p = nodeInfo.getNodeComponent();	
			p.setLocked(true);
			
			lockChildren(p);
			
			// Sets the dirty field directly and then refreshes the tree and command states to show
			// the new locks.
			projectDirty = true;
			app.getProjTree().getJTree().repaint();
			app.setCommandStates();
		}
	}
}
