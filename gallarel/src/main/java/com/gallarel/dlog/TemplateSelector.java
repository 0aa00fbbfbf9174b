/*
 * A modal dialog for choosing the page to add, either from a folder of page template images with
 * matching .xml files, or from the pages of a theme project held in a folder with an .st1 file or
 * in a zipped .stz file. The constructor picks the mode and folder, jbInit builds the layout, and
 * initListTemplates fills the list. Each settled selection runs list_valueChanged, which refreshes
 * the preview and enables OK. After the dialog closes, the caller reads success, then
 * getSelectedTemplateAsPage or getSelectedTemplate, and getQuantity. An optional blank entry at
 * the top of the list shifts every list index by startIdx.
 */
package com.gallarel.dlog;

import com.gallarel.framework.Builder;
import com.gallarel.framework.ui.FadeDialog;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.model.BackgroundObject;
import com.gallarel.model.Page;
import com.gallarel.model.PageTemplate;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.ProjectUtils;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.ImageComponent;
import com.gallarel.util.Prefs;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;
import com.gallarel.util.SetDialogDefault;
import com.gallarel.util.Utility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Dialog to select a page template
 *
 */
public class TemplateSelector extends FadeDialog {
	private JList listTemplates = new JList();
	private ImageComponent panelPreview = new ImageComponent();

	private JButton buttonOk = new JButton();
	private JButton buttonCancel = new JButton();
	/**
	 * Either a directory path or the path of an .stz file, depending on the mode and on the
	 * project's theme property.
	 */
	private String templateFolder;
	public JLabel pageNameField = new JLabel();

	private JSpinner eQuantity;

	private final String PAGETEMPLATE = "PageTemplate";

	/**
	 * Theme project loaded by initListTemplates; its first sub component holds the pages that the
	 * list entries map to.
	 */
	private Project localProject = null;
	private boolean pageSelector = false;
	/**
	 * Set true only by the OK button, so a dialog closed by Cancel or by the window leaves it
	 * false.
	 */
	public boolean success = false;
	
	// number of leading blank page entries in the list; 0 means no blank page choice
	private int startIdx = 1;
	
	public TemplateSelector(Frame frame, String title, boolean pageSelector) {
		super(frame, title, true);
		this.pageSelector = pageSelector;
		try {
			if(pageSelector) {
				templateFolder = getTemplateFolder();
			} else {
				Project project = Builder.mainDialog.getCommander().project;
				templateFolder = project.getPropertyValue("projectTheme");
				File dir = templateFolder == null ? null : new File(templateFolder);
				// Falls back to the image template folder when the theme path is null or missing,
				// or when it names something that is neither an .stz file nor a directory.
				if( (templateFolder == null || !dir.exists() || !templateFolder.endsWith(".stz")) &&
					(templateFolder == null || !dir.exists() || !dir.isDirectory())) {
					// Flips the field, not the parameter, so jbInit and the OK listener see page
					// selector mode from here on.
					this.pageSelector = true;
					templateFolder = getTemplateFolder();
				}
			}
			jbInit();
			initListTemplates(templateFolder);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public TemplateSelector(Frame parentFrame, boolean pageSelector) {
		this(parentFrame, Res.get("TemplateSelect"), pageSelector);
	}

	void jbInit() throws Exception {
		// Declarations
		JScrollPane listScroller = new JScrollPane();
		GridBagLayout gridBagLayout1 = new GridBagLayout();
		
		// Set up dialog
		setModal(true);
		setSize(new Dimension(440, 410));

		this.addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				// make the selected entry visible
				int index = listTemplates.getSelectedIndex();
				// Needed because initListTemplates selects the entry without scrolling to it.
				if (index >= 0)
					listTemplates.scrollRectToVisible(listTemplates.getCellBounds(index, index));
			}
		});
		// Header Panel
		DialogHeaderPanel headerPanel = new DialogHeaderPanel(
			Res.get("TemplateSelect"), 
			Res.get("TemplateDlgMessage"), 
			new ImageIcon(this.getClass().getResource("/images/dlg/TemplateSelector.png"))) ;
		// Widens a narrow header to 550 so the header text is not cramped.
		if (headerPanel.getPreferredSize().width <= 500)
			headerPanel.setPreferredSize(new Dimension(550, headerPanel.getPreferredSize().height));
		
		// Determine whether blank page choice allowed
		if (FeatureMap.getInstance().get("DisableBlankNewPage")) 
			startIdx = 0;

		
		JPanel panel1 = new JPanel();
		panel1.setLayout(gridBagLayout1);
		
		// preview panel

		int preW = 200;
		int preH = 150;
		// Preview box keeps the project shape: landscape is 200x150, square is 150x150, and
		// portrait swaps the sides to 150x200.
		if (ProjectDefines.getAspectRatio() == 1.0) {
			preW = preH;
		} else if (ProjectDefines.getAspectRatio() < 1.0) {
			int t = preW;
			preW = preH;
			preH = t;
		}

		panelPreview.setBackground(Color.WHITE);
		panelPreview.setBorder(BorderFactory.createEtchedBorder());
		panelPreview.setPreferredSize(new Dimension(preW, preH));
		panelPreview.setMinimumSize(new Dimension(preW, preH));
		panelPreview.setMaximumSize(new Dimension(preW, preH));
		panelPreview.setSize(preW, preH);
		panelPreview.setFitInFlag(true);

		// set the background of the panel preview to the background of the current page
		ProjectComponent pc = 
			Builder.mainDialog.getCanvas().getCurrentRendering();
		// A Page takes its background from its parent, so the parent's BackgroundObject is used.
		if (pc instanceof Page) {
			pc = pc.getParent();
		}
		BackgroundObject bkgndObj = null;
		if (pc != null) 
			bkgndObj = pc.getBackgroundObject();
		if (bkgndObj != null) {
			int type = bkgndObj.getPropertyValueInt("type");
			if (type == BackgroundObject.BKGND_COLOR) {
				// a color fill: set the previewPanel background color to the color fill color
				Color color = new Color(bkgndObj.getPropertyValueInt("fillColor"));
				panelPreview.setBackground(color);
			} else {
				// must be a picture or background fill: show the picture in the previewPanel
				Project project = Builder.mainDialog.getCommander().project;
				String path = project.projUtils.getProjectObjectFolder();
				String name = bkgndObj.getPropertyValue("fileName");
				String imageFileName = path + File.separator + name;
				
				BufferedImage im = null;

				// check for a thumbnail
				int size = Math.max(getWidth(), getHeight());					
				im = ImageToolKit.getThumbnail(imageFileName, size,size);
				// Falls back to loading the full image when no thumbnail is returned.
				if (im == null) {
					// load the image
					im = ImageToolKit.loadImage(imageFileName, BufferedImage.TYPE_INT_ARGB, false);
				}
				
				// display the image
				panelPreview.setBackgroundImage(im);
			}
		}
		
		String lblText = pageSelector ?
				Res.get("TemplateSelector.PhotoPreview") :
				Res.get("TemplateSelector.TemplatePreview");
		JPanel preview = new JPanel(new BorderLayout());
		preview.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(),lblText,
				TitledBorder.LEFT, TitledBorder.TOP));
		preview.add(panelPreview, BorderLayout.CENTER);

		// page name panel
		JLabel pageNameLabel = new JLabel();
		pageNameLabel.setText(Res.get("PageNumberLbl"));
		
		// build the quantity panel
		Box quantityPanel = Box.createHorizontalBox();
		JLabel label = new JLabel(Res.get("Quantity"));
		quantityPanel.add(label);
		quantityPanel.add(Box.createHorizontalStrut(4));
		// Starts at 1 and allows 1 to 100 pages in steps of 1.
		eQuantity = new JSpinner(new SpinnerNumberModel(1,1,100,1));
		eQuantity.setMaximumSize(new Dimension(56,23));
		quantityPanel.add(eQuantity);		
		
		// list panel
		listScroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		listScroller.getViewport().add(listTemplates);

		lblText = pageSelector ?
				Res.get("TemplateSelector.AvailablePhoto") :
				Res.get("TemplateSelector.AvailableTemplates");
		JPanel listPanel = new JPanel(new BorderLayout());
		listPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(),lblText,
				TitledBorder.LEFT, TitledBorder.TOP));
		listPanel.add(listScroller, BorderLayout.CENTER);
		listTemplates.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		listTemplates.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Skips the events fired while a selection is still changing, so the preview is
				// loaded once per settled choice.
				if (!e.getValueIsAdjusting()) {
					list_valueChanged(e);
				}
			}
		});

		// Ok & Cancel buttons
		buttonOk.setText(Res.get("OK"));
		buttonOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String last = (String)listTemplates.getSelectedValue();
				if(pageSelector) {
					// Remembers the chosen image template name so the next dialog preselects it;
					// theme choices are not stored.
					Prefs.getInstance().setProperty(PAGETEMPLATE, last);
				}
				success = true;
				setVisible(false);
			}
		});
		buttonCancel.setText(Res.get("Cancel"));
		buttonCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		// OK copies Cancel's size so both buttons match before equalSizes runs.
		Dimension btnSize = buttonCancel.getPreferredSize();
		buttonOk.setPreferredSize(btnSize);
		buttonOk.setMaximumSize(btnSize);
		buttonOk.setMinimumSize(btnSize);

		new SetDialogDefault(this, buttonOk);

		Utility.equalSizes(new JButton[] { buttonCancel, buttonOk });

		// Button Panel
		Box buttonBox = Box.createHorizontalBox();
		buttonBox.add(Box.createHorizontalGlue());
		buttonBox.add(buttonCancel);
		buttonBox.add(Box.createHorizontalStrut(6));
		buttonBox.add(buttonOk);
		buttonBox.add(Box.createHorizontalStrut(10));

		// Compose Main Panel
		this.getContentPane().add(panel1,  null);
		// The list spans columns 0 to 1 and rows 0 to 1. The preview and the quantity sit in
		// column 2, the page name in row 2, and the buttons across all four columns in row 3.
		panel1.add(listPanel,          new GridBagConstraints(0, 0, 2, 2, 1.0, 2.0
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 0, 0), 155, 55));
		panel1.add(pageNameLabel,        new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 0, 0), 0, 2));
		panel1.add(pageNameField,        new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 5, 0, 10), 40, 3));
		panel1.add(preview,           new GridBagConstraints(2, 1, 2, 1, 1.0, 1.0
				,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(20, 10, 10, 10), 0, 0));
		panel1.add(quantityPanel,           new GridBagConstraints(2, 2, 2, 1, 1.0, 1.0
				,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 10, 0, 10), 0, 0));
		panel1.add(buttonBox,         new GridBagConstraints(0, 3, 4, 1, 0.0, 0.0
				,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 0, 10, 0), 0, 0));
	}

	public void centerScreen() {

		Dimension dim = getToolkit().getScreenSize();
		Rectangle abounds = getBounds();

		// Moves the dialog up by an eighth of the free height. For example, a 1080 high screen and
		// a 410 high dialog give 670 / 8 = 83, so y = 335 - 83 = 252. Any slop under 10 is dropped
		// and the dialog is exactly centred.
		int slop = (dim.height - abounds.height) / 8;
		slop = slop < 10 ? 0 : slop;
		setLocation((dim.width - abounds.width) / 2, (dim.height - abounds.height) / 2 - slop);
		super.setVisible(true);
	}

	// get the GallaRel template folder
	private String getTemplateFolder() {
		// Built from resource names, with a suffix for square or portrait projects and none for
		// landscape.
		String path = Res.get("ComponentsDir") + File.separator + Res.get("TemplateDir") +
		File.separator + Res.get("PageTemplateDir");
		if (ProjectDefines.getAspectRatio() == 1.0) {
			path += Res.get("Dir_Square");
		} else if (ProjectDefines.getAspectRatio() < 1.0) {
			path += Res.get("Dir_Portrait");
		}
		return path;
	}

	// get the user's own template folder, for user-added templates
	private String getWritableTemplateFolder() { 
		String path = Utility.getWritableComponentsDir() + File.separator + Res.get("TemplateDir") +
		File.separator + Res.get("PageTemplateDir");
		if (ProjectDefines.getAspectRatio() == 1.0) {
			path += Res.get("Dir_Square");
		} else if (ProjectDefines.getAspectRatio() < 1.0) {
			path += Res.get("Dir_Portrait");
		}
		return path;
	}

	/**
	 * Fills the list in one of three ways: sorted image names from a directory in page selector
	 * mode, page names from the .st1 project inside a theme directory, or page names from a zipped
	 * theme file. A missing folder returns early and leaves the list empty.
	 */
	private void initListTemplates(String folder) {
		File topDir = new File(folder);
		String[] fileNames = new String[1];

		if (!topDir.exists()) 
			return;

		if(topDir.isDirectory()) {
			if(pageSelector) {
				File[] templateFiles =
					topDir.listFiles(new TemplateSelectorFilter(".jpg", ".png"));
				fileNames = new String[templateFiles.length+startIdx];
				if (startIdx > 0)
					fileNames[0] = "  "; // fileNames[0] never empty; must have some spaces to show up!
				for (int i=0; i<templateFiles.length; i++) {
					fileNames[i+startIdx] = FileUtils.getFileNameExtensionRemoved(templateFiles[i].getName());
				}
				// The two-space placeholder sorts ahead of names that begin with a letter or
				// digit, so the blank slot stays at index 0. For example, with startIdx 1, ["
				// ","b","A"] sorts to ["  ","A","b"], and index 0 is then renamed.
				Arrays.sort(fileNames, String.CASE_INSENSITIVE_ORDER);
				if (startIdx > 0) 
					fileNames[0] = Res.get("TemplateBlankPageName");
			} else {
				File file = new File(folder);
				File localProjectFile = 
					new File(file, file.getName() + ".st1");
				try {
					// A failed load leaves localProject null, and only the blank entry, if any, is
					// listed.
					localProject = ProjectUtils.createProjectFromZipFile(localProjectFile);
				} catch (Exception e) { 
				}
				if (localProject != null) {
					ProjectComponent localParent = 
						localProject.getSubComponents().get(0);
					
					// Each page goes to list index i + startIdx, which list_valueChanged and
					// getSelectedTemplateAsPage undo by subtracting startIdx.
					fileNames = new String[localParent.getSubComponents().size()+startIdx];
					Iterator<ProjectComponent> iter = localParent.getSubComponents().iterator();
					int i=startIdx;
					while (iter.hasNext()) {
						Page page = (Page)iter.next();
						fileNames[i] = page.getName();
						i++;
					}
				}
				if (startIdx > 0) 
					fileNames[0] = Res.get("ThemeBlankPageName");
			}
		} else {
			try {
				localProject = ProjectUtils.createProjectFromZippedThemeFile(topDir);
			} catch (Exception e) { 
			}
			if (localProject != null) {
				ProjectComponent localParent = 
					localProject.getSubComponents().get(0);
				
				fileNames = new String[localParent.getSubComponents().size()+startIdx];
				Iterator<ProjectComponent> iter = localParent.getSubComponents().iterator();
				int i=startIdx;
				while (iter.hasNext()) {
					Page page = (Page)iter.next();
					fileNames[i] = page.getName();
					i++;
				}
			}
		}
		// Puts the blank entry name on the theme list, which the zipped theme branch does not set
		// itself.
		if (startIdx > 0 && !pageSelector) 
			fileNames[0] = Res.get("ThemeBlankPageName");
		listTemplates.setListData(fileNames);

		String last = Prefs.getInstance().getProperty(PAGETEMPLATE);
		if(last != null && pageSelector) {
			// With shouldScroll false the list does not scroll here. A stored name that is no
			// longer listed leaves nothing selected, and OK then starts disabled.
			listTemplates.setSelectedValue(last, false);
		} else {
			listTemplates.setSelectedIndex(0);
		}
		// Called directly so the preview and the OK state are set even if no selection event
		// fires.
		list_valueChanged(null);
	}

	protected void list_valueChanged(ListSelectionEvent e) {
		String name = (String)listTemplates.getSelectedValue();
		String s = null;
		if(pageSelector) {
			// Image templates may be .jpg or .png; the .png path is used whenever no .jpg exists.
			s = templateFolder + File.separator + name + ".jpg";
			if (!(new File(s)).exists()) {
				s = templateFolder + File.separator + name + ".png";
			}
		} else {
			if(localProject != null) {
				ProjectComponent localParent = 
					localProject.getSubComponents().get(0);
				
				int n = listTemplates.getSelectedIndex();
				// Maps the list index to a page. For example, with startIdx 1, index 3 is sub
				// component 2; the blank entry at index 0 gets no path.
				if (n >= startIdx) {
					Page page = (Page)localParent.getSubComponents().get(n-startIdx);
					String fileName = page.getPropertyValue("pageimage");
					if (templateFolder.endsWith(".stz")) {
						// Inside an .stz file, the page image is addressed with "!" after the
						// archive path, then the objects folder.
						s = templateFolder + "!" + File.separator + "objects" +
							File.separator + fileName;
					} else {
						s = localProject.projUtils.getProjectObjectFolder() + 
							File.separator + fileName;
					}
				}
			}
		}
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		try {
			// With startIdx 1 this matches the blank entry at index 0. With startIdx 0 it matches
			// -1, meaning nothing is selected; either way the preview is cleared.
			if (listTemplates.getSelectedIndex() == startIdx-1)
				panelPreview.setImageFilePath((String)null);
			else
				panelPreview.setImageFilePath(s);
		} catch (Throwable t) {
			ErrorHandler.handleError(t,this);			
		}
		panelPreview.repaint();
		setCursor(Cursor.getDefaultCursor());

		// OK works only while some entry is selected.
		buttonOk.setEnabled(name != null);
	}

	public PageTemplate getSelectedTemplate() {
		// Looks for an .xml file named after the entry in templateFolder, whatever the mode.
		String s = templateFolder + File.separator + listTemplates.getSelectedValue() + ".xml";
		File templateFile = new File(s);
		return PageTemplate.importPageTemplateFromFile(templateFile);
	}

	public Page getSelectedTemplateAsPage() {
		// Any index below startIdx, including -1 when nothing is selected, returns a new empty
		// Page.
		if (listTemplates.getSelectedIndex() < startIdx) {
			// blank page option selected, return empty page
			return(new Page());
		}
		Page page = null;
		if(pageSelector) {
			String s = templateFolder + File.separator + listTemplates.getSelectedValue() + ".xml";
			File templateFile = new File(s);
			page = PageTemplate.importPageFromPageTemplateFile(templateFile);
		} else {
			if(localProject != null) {
				ProjectComponent localParent = 
					localProject.getSubComponents().get(0);

				int n = listTemplates.getSelectedIndex();
				if (n >= startIdx) {
					page = (Page)localParent.getSubComponents().get(n-startIdx);
					// Works on a copy so the page in the loaded theme project is not handed out or
					// changed.
					page = page.duplicatePage();
					
					// move the page's objects from the local project to the current project
					ProjectUtils projUtils =
						Builder.mainDialog.getCommander().project.projUtils;
					// Copies the files the page's objects refer to from the theme project into the
					// current project, so the new page's pictures resolve there.
					projUtils.importPageObjectFilesToProject(page,  localProject);
				}
			}
		}

		return page;
	}
	
	/**
	 * Get the specified quantity of pages
	 * @return quantity
	 */
	public int getQuantity() {
		// Always between 1 and 100, as limited by the spinner model.
		return ( (SpinnerNumberModel)eQuantity.getModel()).getNumber().intValue();
	}


	/*===================================================================
	 * Filter
	 *===================================================================*/
	class TemplateSelectorFilter implements FileFilter {

		private String[] extensions;

		/**
		 * Set filter with desired file extensions
		 */
		TemplateSelectorFilter(String... exts) {
			extensions = exts;
		}

		/**
		 * Accepts a file whose extension equals any of the given ones, ignoring case; with no
		 * extensions, nothing is accepted.
		 */
		public boolean accept(File file) {
			for (int i = 0; i < extensions.length; i++)
				if (extensions[i].equalsIgnoreCase(FileUtils.getExtension(file.getName())))
					return true;
			return false;
		}
	}		  
}
