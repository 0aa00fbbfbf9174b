/*
 * Swing dialog that collects what is needed to export an album as a reusable template: a name, a
 * destination folder, a project type, a placeholder image picked from a grid of toggle buttons,
 * and optional instructions. The constructor injects themed resources, builds the form through
 * initComponents, then wires initial focus, a keyboard toggle for the instructions panel and a
 * feature flag that hides the placeholder grid. The OK handler validates the input and works out
 * the target folder and .st1 file. Only when every check passes does it record that file and set
 * OPTION to OK before hiding; Cancel just hides. Results are read back once the dialog is hidden:
 * OPTION tells OK from Cancel, and the getters report the file, folder, type, placeholder and
 * instructions.
 */
package com.gallarel.dlog;

import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.InvalidCharacterKeyAdapter;
import com.gallarel.util.Prefs;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;
import com.gallarel.util.SetDialogDefault;
import com.gallarel.util.Utility;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;
import org.jdesktop.fuse.swing.SwingModule;

/**
 * This dialog prompts the user for the theme name and the location to save the theme.
 */
public class SaveAsThemeDlg extends javax.swing.JDialog 
{
	/**
	 * Stays CANCEL_OPTION unless the OK handler reaches its last step. Cancel, the window close
	 * box and the Cancel answer in the overwrite prompt therefore all leave it as cancel.
	 */
	public int OPTION = JOptionPane.CANCEL_OPTION;			//Option the user chose: OK or Cancel
	/**
	 * Cached folder. The browse handler keeps it in step with exportFolderField, and
	 * getExportFolder rebuilds it from the field when the user has typed a different path.
	 */
	private File exportFolder;							//Location of the theme
	/**
	 * Null until the OK handler accepts the input. After that it is the name.st1 file inside the
	 * name subfolder of the export location.
	 */
	private File newThemeFile;								//The new theme file
	/**
	 * Filled by injectResources from the loaded resource key. The constructor copies it into
	 * UIManager before the header is built.
	 */
	@InjectedResource(key = "HeaderPanel.background")
	private Color background;
	@InjectedResource(key = "HeaderPanel.foreground")
	private Color foreground;
	@InjectedResource(key = "HeaderPanel.titleFont")
	private Font titleFont;
	@InjectedResource(key = "HeaderPanel.descriptionFont")
	private Font descriptionFont;
	

		/** Creates new form SaveAsThemeDlg */
	public SaveAsThemeDlg(Frame parent, String pThemeName, String pExportFolder, boolean modal) 
	{
		super(parent, modal);
		// Must run before the UIManager puts below, because background is still null until
		// injection fills it.
		this.injectResources();
		// Header defaults are set ahead of initComponents so that the JXHeader created there can
		// pick up the injected colour.
		UIManager.put("JXHeader.background",background);
		UIManager.put("JXHeader.startBackground", background);
		initComponents();
		// The header is built but hidden here. The feature check further down still changes its
		// preferred size.
		this.jXHeader1.setVisible(false);
		// nameField's document was replaced in initComponents, so this text goes into that custom
		// document.
		nameField.setText(pThemeName);
		// The field shows the absolute form of the given path. For example, a relative "exports"
		// is shown as the full path under the working directory.
		exportFolder = new File(pExportFolder);
		exportFolderField.setText(exportFolder.getAbsolutePath());
		// ancestorAdded fires once nameField joins a displayed hierarchy, which is when focus can
		// actually be granted. Selecting all lets typing replace the suggested name. Removing the
		// listener makes this happen only once, so later re-adds do not pull focus back.
		nameField.addAncestorListener(new AncestorListener()
		{
			public void ancestorAdded(AncestorEvent e)
			{
				nameField.selectAll();
				JComponent component = e.getComponent();
				component.requestFocusInWindow();
				component.removeAncestorListener(this);
			}
			public void ancestorRemoved(AncestorEvent event){}
			public void ancestorMoved(AncestorEvent event){}
			
		} );
		
		ToggleInstructionsKeyHandlerAction toggleInstructions = new ToggleInstructionsKeyHandlerAction();
		int SHORTCUT_MASK = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
		// WHEN_IN_FOCUSED_WINDOW lets the keystroke fire whichever field currently holds focus, as
		// long as the focus is inside this dialog.
		jPanel1.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_I, SHORTCUT_MASK | KeyEvent.SHIFT_DOWN_MASK), "toggle");
		jPanel1.getActionMap().put("toggle", toggleInstructions);

		// With UseTextPhotoTemplates on, the placeholder grid is hidden and the header's preferred
		// width drops to 500, so pack sizes the dialog without the grid. getPlaceholderImage still
		// returns the default selection in that case.
		if (FeatureMap.getInstance().get("UseTextPhotoTemplates"))
		{
			jPanel2.setVisible(false);
			jXHeader1.setPreferredSize(new Dimension(500,85));
		}
		// Needs okButton, so it can only run after initComponents has created it.
		new SetDialogDefault(this, okButton);
		Utility.equalSizes(new JButton[]{cancelButton, okButton});
		// pack must come before setLocationRelativeTo, which centres the dialog using the packed
		// size. setResizable(false) then keeps that size.
		pack();
		setLocationRelativeTo(parent);
		setResizable(false);
	}

	private void injectResources()
	{
		ResourceInjector.get().inject(new Object[] { this });
	}
	
	/**
	 * Returns the folder the user last chose or typed. If the field text differs from the cached
	 * absolute path, for example after typing, a new File is built from the text. Otherwise the
	 * cached File, possibly straight from the browse dialog, is returned unchanged.
	 */
	public File getExportFolder()
	{
		String text = exportFolderField.getText();
		if (!text.contentEquals(exportFolder.getAbsolutePath()))
			exportFolder = new File(exportFolderField.getText());
		return exportFolder;
	}
	
	/**
	 * Returns the raw text of the instructions area, possibly empty. This works even while the
	 * panel is hidden, and it stays hidden until the shortcut toggles it.
	 */
	public String getInstructions()
	{
		return instructionsText.getText();
	}
	
	/**
	 * Walks buttonGroup1 and returns the action command of the first selected button. No button
	 * sets an explicit action command, so Swing falls back to the button text, e.g. "Woman" for
	 * the default selection. Returns null only if nothing in the group is selected.
	 */
	public String getPlaceholderImage()
	{
		String cmd = null;
		for (Enumeration<AbstractButton> buttons = buttonGroup1.getElements(); buttons.hasMoreElements();) 
		{
            AbstractButton b = buttons.nextElement();
            if (b.isSelected()) {
            	cmd = b.getActionCommand();
                break;
            }
        }
		return cmd;
	}
	
	/**
	 * Maps the combo label to a ProjectType name. "Greeting Card" becomes "Card", labels starting
	 * with "Postcard" become "Postcard", and the rest pass through. After upper-casing, "Calendar"
	 * gives CALENDAR and "Greeting Card" gives CARD. valueOf throws IllegalArgumentException when
	 * no constant has that name, so a new combo label needs a matching constant or a mapping here.
	 */
	public ProjectDefines.ProjectType getThemeType()
	{
		String type = (String)typeCombo.getSelectedItem();
		if (type.contentEquals("Greeting Card"))
			type = "Card";
		else if (type.startsWith("Postcard"))
			type = "Postcard";
		return ProjectDefines.ProjectType.valueOf(type.toUpperCase());
	}
	
	/**
	 * Null unless the OK handler completed, so check OPTION for OK_OPTION before using it.
	 */
	public File getThemeFile()
	{
		return newThemeFile;
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	//GEN-BEGIN:initComponents
	private void initComponents() {
		// All components are created first. Configuration and layout then follow panel by panel:
		// placeholder grid, instructions, export settings, header, button row.
		buttonGroup1 = new javax.swing.ButtonGroup();
		jPanel1 = new javax.swing.JPanel();
		jPanel2 = new javax.swing.JPanel();
		jToggleButton1 = new javax.swing.JToggleButton();
		jToggleButton2 = new javax.swing.JToggleButton();
		jToggleButton3 = new javax.swing.JToggleButton();
		jToggleButton4 = new javax.swing.JToggleButton();
		jToggleButton5 = new javax.swing.JToggleButton();
		jToggleButton6 = new javax.swing.JToggleButton();
		jToggleButton7 = new javax.swing.JToggleButton();
		jToggleButton8 = new javax.swing.JToggleButton();
		jToggleButton9 = new javax.swing.JToggleButton();
		jToggleButton10 = new javax.swing.JToggleButton();
		jToggleButton11 = new javax.swing.JToggleButton();
		jToggleButton12 = new javax.swing.JToggleButton();
		jToggleButton13 = new javax.swing.JToggleButton();
		jToggleButton14 = new javax.swing.JToggleButton();
		jToggleButton15 = new javax.swing.JToggleButton();
		jToggleButton16 = new javax.swing.JToggleButton();
		jToggleButton17 = new javax.swing.JToggleButton();
		jToggleButton18 = new javax.swing.JToggleButton();
		jToggleButton19 = new javax.swing.JToggleButton();
		jToggleButton20 = new javax.swing.JToggleButton();
		jToggleButton21 = new javax.swing.JToggleButton();
		jPanel3 = new javax.swing.JPanel();
		jScrollPane1 = new javax.swing.JScrollPane();
		instructionsText = new javax.swing.JTextArea();
		jPanel4 = new javax.swing.JPanel();
		typeCombo = new javax.swing.JComboBox<String>();
		jLabel2 = new javax.swing.JLabel();
		jLabel4 = new javax.swing.JLabel();
		nameField = new javax.swing.JTextField();
		// The custom document replaces the default one, so whatever it enforces applies to
		// programmatic text as well as typed text, including the name the constructor sets.
		nameField.setDocument(new com.gallarel.util.ValidCharsDocument());
		exportFolderField = new javax.swing.JTextField();
		jLabel1 = new javax.swing.JLabel();
		browseButton = new javax.swing.JButton();
		jXHeader1 = new org.jdesktop.swingx.JXHeader();
		buttonPanel = new javax.swing.JPanel();
		cancelButton = new javax.swing.JButton();
		okButton = new javax.swing.JButton();
		// A fixed 5-pixel-wide filler, added after OK, that leaves a small gap at the right end of
		// the button row.
		filler1 = new javax.swing.Box.Filler(new java.awt.Dimension(5, 0),
				new java.awt.Dimension(5, 0), new java.awt.Dimension(5,
						32767));

		setTitle("Export Album as Template");
		jPanel1.setRequestFocusEnabled(false);
		jPanel1.setLayout(new java.awt.GridBagLayout());

		jPanel2.setBorder(javax.swing.BorderFactory.createTitledBorder("Select Placeholder Image"));
		jPanel2.setLayout(new java.awt.GridBagLayout());

		// All 21 toggle buttons share buttonGroup1, so selecting one deselects the others. Each
		// shows its icon with the label centred below it.
		buttonGroup1.add(jToggleButton1);
		jToggleButton1.setIcon(new javax.swing.ImageIcon(getClass()
				.getResource("/images/model/Holder-Babies-small.jpg")));
		jToggleButton1.setText("Babies");
		jToggleButton1.setFocusPainted(false);
		jToggleButton1.setHorizontalTextPosition(SwingConstants.CENTER);
		jToggleButton1.setMargin(new java.awt.Insets(4, 4, 2, 4));
		jToggleButton1.setVerticalTextPosition(SwingConstants.BOTTOM);
		// The first three buttons use default constraints (gridx and gridy RELATIVE) and fill row
		// 0 in order. From Dogs on, the cells are explicit, giving a grid of 7 columns by 3 rows.
		jPanel2.add(jToggleButton1, new java.awt.GridBagConstraints());

		buttonGroup1.add(jToggleButton2);
		jToggleButton2.setIcon(new javax.swing.ImageIcon(getClass()
				.getResource("/images/model/Holder-Boys-small.jpg")));
		jToggleButton2.setText("Boys");
		jToggleButton2.setHorizontalTextPosition(SwingConstants.CENTER);
		jToggleButton2.setMargin(new java.awt.Insets(4, 4, 2, 4));
		jToggleButton2.setVerticalTextPosition(SwingConstants.BOTTOM);
		jPanel2.add(jToggleButton2, new java.awt.GridBagConstraints());

		buttonGroup1.add(jToggleButton3);
		jToggleButton3.setIcon(new javax.swing.ImageIcon(getClass()
				.getResource("/images/model/Holder-Christmas-small.jpg")));
		jToggleButton3.setText("Christmas");
		jToggleButton3.setHorizontalTextPosition(SwingConstants.CENTER);
		jToggleButton3.setMargin(new java.awt.Insets(4, 4, 2, 4));
		jToggleButton3.setVerticalTextPosition(SwingConstants.BOTTOM);
		jPanel2.add(jToggleButton3, new java.awt.GridBagConstraints());

		buttonGroup1.add(jToggleButton4);
		jToggleButton4.setIcon(new javax.swing.ImageIcon(getClass()
				.getResource("/images/model/Holder-Dogs-small.jpg")));
		jToggleButton4.setText("Dogs");
		jToggleButton4.setHorizontalTextPosition(SwingConstants.CENTER);
		jToggleButton4.setMargin(new java.awt.Insets(4, 4, 2, 4));
		jToggleButton4.setVerticalTextPosition(SwingConstants.BOTTOM);
		GridBagConstraints gridBagConstraints;
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 3;
		gridBagConstraints.gridy = 0;
		jPanel2.add(jToggleButton4, gridBagConstraints);

		buttonGroup1.add(jToggleButton5);
		jToggleButton5.setIcon(new javax.swing.ImageIcon(getClass()
				.getResource("/images/model/Holder-Family-small.jpg")));
		jToggleButton5.setText("Family");
		jToggleButton5.setHorizontalTextPosition(SwingConstants.CENTER);
		jToggleButton5.setMargin(new java.awt.Insets(4, 4, 2, 4));
		jToggleButton5.setVerticalTextPosition(SwingConstants.BOTTOM);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 4;
		gridBagConstraints.gridy = 0;
		jPanel2.add(jToggleButton5, gridBagConstraints);

		buttonGroup1.add(jToggleButton6);
		jToggleButton6.setIcon(new javax.swing.ImageIcon(getClass()
				.getResource("/images/model/Holder-Father-small.jpg")));
		jToggleButton6.setText("Father");
		jToggleButton6.setHorizontalTextPosition(SwingConstants.CENTER);
		jToggleButton6.setMargin(new java.awt.Insets(4, 4, 2, 4));
		jToggleButton6.setVerticalTextPosition(SwingConstants.BOTTOM);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 5;
		gridBagConstraints.gridy = 0;
		jPanel2.add(jToggleButton6, gridBagConstraints);

		buttonGroup1.add(jToggleButton7);
		jToggleButton7.setIcon(new javax.swing.ImageIcon(getClass()
				.getResource("/images/model/Holder-Generic-small.jpg")));
		jToggleButton7.setText("Generic");
		jToggleButton7.setHorizontalTextPosition(SwingConstants.CENTER);
		jToggleButton7.setMargin(new java.awt.Insets(4, 4, 2, 4));
		jToggleButton7.setVerticalTextPosition(SwingConstants.BOTTOM);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 6;
		gridBagConstraints.gridy = 0;
		jPanel2.add(jToggleButton7, gridBagConstraints);

		buttonGroup1.add(jToggleButton8);
		jToggleButton8.setIcon(new javax.swing.ImageIcon(getClass()
				.getResource("/images/model/Holder-Girls-small.jpg")));
		jToggleButton8.setText("Girls");
		jToggleButton8.setHorizontalTextPosition(SwingConstants.CENTER);
		jToggleButton8.setMargin(new java.awt.Insets(4, 4, 2, 4));
		jToggleButton8.setVerticalTextPosition(SwingConstants.BOTTOM);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		jPanel2.add(jToggleButton8, gridBagConstraints);

		buttonGroup1.add(jToggleButton9);
		jToggleButton9.setIcon(new javax.swing.ImageIcon(getClass()
				.getResource("/images/model/Holder-Halloween-small.jpg")));
		jToggleButton9.setText("Halloween");
		jToggleButton9.setHorizontalTextPosition(SwingConstants.CENTER);
		jToggleButton9.setMargin(new java.awt.Insets(4, 4, 2, 4));
		jToggleButton9.setVerticalTextPosition(SwingConstants.BOTTOM);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		jPanel2.add(jToggleButton9, gridBagConstraints);

		buttonGroup1.add(jToggleButton10);
		jToggleButton10.setIcon(new javax.swing.ImageIcon(getClass()
				.getResource("/images/model/Holder-Kid Fun-small.jpg")));
		jToggleButton10.setText("Kid Fun");
		jToggleButton10.setHorizontalTextPosition(SwingConstants.CENTER);
		jToggleButton10.setMargin(new java.awt.Insets(4, 4, 2, 4));
		jToggleButton10.setVerticalTextPosition(SwingConstants.BOTTOM);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 1;
		jPanel2.add(jToggleButton10, gridBagConstraints);

		buttonGroup1.add(jToggleButton11);
		jToggleButton11.setIcon(new javax.swing.ImageIcon(getClass()
				.getResource("/images/model/Holder-Kitten-small.jpg")));
		jToggleButton11.setText("Kitten");
		jToggleButton11.setHorizontalTextPosition(SwingConstants.CENTER);
		jToggleButton11.setMargin(new java.awt.Insets(4, 4, 2, 4));
		jToggleButton11.setVerticalTextPosition(SwingConstants.BOTTOM);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 3;
		gridBagConstraints.gridy = 1;
		jPanel2.add(jToggleButton11, gridBagConstraints);

		buttonGroup1.add(jToggleButton12);
		jToggleButton12.setIcon(new javax.swing.ImageIcon(getClass()
				.getResource("/images/model/Holder-Love-small.jpg")));
		jToggleButton12.setText("Love");
		jToggleButton12.setHorizontalTextPosition(SwingConstants.CENTER);
		jToggleButton12.setMargin(new java.awt.Insets(4, 4, 2, 4));
		jToggleButton12.setVerticalTextPosition(SwingConstants.BOTTOM);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 4;
		gridBagConstraints.gridy = 1;
		jPanel2.add(jToggleButton12, gridBagConstraints);

		buttonGroup1.add(jToggleButton13);
		jToggleButton13.setIcon(new javax.swing.ImageIcon(getClass()
				.getResource("/images/model/Holder-Men-small.jpg")));
		jToggleButton13.setText("Men");
		jToggleButton13.setHorizontalTextPosition(SwingConstants.CENTER);
		jToggleButton13.setMargin(new java.awt.Insets(4, 4, 2, 4));
		jToggleButton13.setVerticalTextPosition(SwingConstants.BOTTOM);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 5;
		gridBagConstraints.gridy = 1;
		jPanel2.add(jToggleButton13, gridBagConstraints);

		buttonGroup1.add(jToggleButton14);
		jToggleButton14.setIcon(new javax.swing.ImageIcon(getClass()
				.getResource("/images/model/Holder-Military-small.jpg")));
		jToggleButton14.setText("Military");
		jToggleButton14.setHorizontalTextPosition(SwingConstants.CENTER);
		jToggleButton14.setMargin(new java.awt.Insets(4, 4, 2, 4));
		jToggleButton14.setVerticalTextPosition(SwingConstants.BOTTOM);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 6;
		gridBagConstraints.gridy = 1;
		jPanel2.add(jToggleButton14, gridBagConstraints);

		buttonGroup1.add(jToggleButton15);
		jToggleButton15.setIcon(new javax.swing.ImageIcon(getClass()
				.getResource("/images/model/Holder-Miscellaneous-small.jpg")));
		jToggleButton15.setText("Miscellaneous");
		jToggleButton15.setHorizontalTextPosition(SwingConstants.CENTER);
		jToggleButton15.setMargin(new java.awt.Insets(4, 4, 2, 4));
		jToggleButton15.setVerticalTextPosition(SwingConstants.BOTTOM);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		jPanel2.add(jToggleButton15, gridBagConstraints);

		buttonGroup1.add(jToggleButton16);
		jToggleButton16.setIcon(new javax.swing.ImageIcon(getClass()
				.getResource("/images/model/Holder-Mother-small.jpg")));
		jToggleButton16.setText("Mother");
		jToggleButton16.setHorizontalTextPosition(SwingConstants.CENTER);
		jToggleButton16.setMargin(new java.awt.Insets(4, 4, 2, 4));
		jToggleButton16.setVerticalTextPosition(SwingConstants.BOTTOM);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		jPanel2.add(jToggleButton16, gridBagConstraints);

		buttonGroup1.add(jToggleButton17);
		jToggleButton17.setIcon(new javax.swing.ImageIcon(getClass()
				.getResource("/images/model/Holder-School-small.jpg")));
		jToggleButton17.setText("School");
		jToggleButton17.setHorizontalTextPosition(SwingConstants.CENTER);
		jToggleButton17.setMargin(new java.awt.Insets(4, 4, 2, 4));
		jToggleButton17.setVerticalTextPosition(SwingConstants.BOTTOM);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 2;
		jPanel2.add(jToggleButton17, gridBagConstraints);

		buttonGroup1.add(jToggleButton18);
		jToggleButton18.setIcon(new javax.swing.ImageIcon(getClass()
				.getResource("/images/model/Holder-Sports-small.jpg")));
		jToggleButton18.setText("Sports");
		jToggleButton18.setHorizontalTextPosition(SwingConstants.CENTER);
		jToggleButton18.setMargin(new java.awt.Insets(4, 4, 2, 4));
		jToggleButton18.setVerticalTextPosition(SwingConstants.BOTTOM);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 3;
		gridBagConstraints.gridy = 2;
		jPanel2.add(jToggleButton18, gridBagConstraints);

		buttonGroup1.add(jToggleButton19);
		jToggleButton19.setIcon(new javax.swing.ImageIcon(getClass()
				.getResource("/images/model/Holder-Summer-small.jpg")));
		jToggleButton19.setText("Summer");
		jToggleButton19.setHorizontalTextPosition(SwingConstants.CENTER);
		jToggleButton19.setMargin(new java.awt.Insets(4, 4, 2, 4));
		jToggleButton19.setVerticalTextPosition(SwingConstants.BOTTOM);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 4;
		gridBagConstraints.gridy = 2;
		jPanel2.add(jToggleButton19, gridBagConstraints);

		buttonGroup1.add(jToggleButton20);
		jToggleButton20.setIcon(new javax.swing.ImageIcon(getClass()
				.getResource("/images/model/Holder-Wedding-small.jpg")));
		jToggleButton20.setText("Wedding");
		jToggleButton20.setHorizontalTextPosition(SwingConstants.CENTER);
		jToggleButton20.setMargin(new java.awt.Insets(4, 4, 2, 4));
		jToggleButton20.setVerticalTextPosition(SwingConstants.BOTTOM);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 5;
		gridBagConstraints.gridy = 2;
		jPanel2.add(jToggleButton20, gridBagConstraints);

		buttonGroup1.add(jToggleButton21);
		jToggleButton21.setIcon(new javax.swing.ImageIcon(getClass()
				.getResource("/images/model/Holder-Woman-small.jpg")));
		// Woman is the initial selection, so getPlaceholderImage returns "Woman" unless the user
		// picks another image.
		jToggleButton21.setSelected(true);
		jToggleButton21.setText("Woman");
		jToggleButton21.setHorizontalTextPosition(SwingConstants.CENTER);
		jToggleButton21.setMargin(new java.awt.Insets(4, 4, 2, 4));
		jToggleButton21.setVerticalTextPosition(SwingConstants.BOTTOM);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 6;
		gridBagConstraints.gridy = 2;
		jPanel2.add(jToggleButton21, gridBagConstraints);

		// The placeholder grid sits in row 1 of jPanel1 and spans both columns, below the export
		// settings and instructions panels.
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(6, 10, 5, 10);
		jPanel1.add(jPanel2, gridBagConstraints);

		jPanel3.setBorder(javax.swing.BorderFactory.createTitledBorder("Template Instructions (Optional)"));
		jPanel3.setLayout(new java.awt.BorderLayout());

		// Three rows of 20 columns with word wrap, inside a scroll pane that adds scrollbars when
		// the text outgrows the area.
		instructionsText.setColumns(20);
		instructionsText.setLineWrap(true);
		instructionsText.setRows(3);
		instructionsText.setWrapStyleWord(true);
		jScrollPane1.setViewportView(instructionsText);

		jPanel3.add(jScrollPane1, java.awt.BorderLayout.CENTER);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(11, 10, 0, 10);
		jPanel1.add(jPanel3, gridBagConstraints);
		// The instructions panel starts hidden. Only the shortcut handled by
		// ToggleInstructionsKeyHandlerAction shows it.
		jPanel3.setVisible(false);

		jPanel4.setBorder(javax.swing.BorderFactory.createTitledBorder("Export Settings"));
		jPanel4.setLayout(new java.awt.GridBagLayout());

		// getThemeType maps these exact labels to ProjectType names, so renaming a label here
		// changes or breaks that mapping.
		typeCombo.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[] {
				"Book", "Calendar", "Greeting Card", "Postcard, Tag or Trifold" }));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.gridheight = 2;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new java.awt.Insets(10, 5, 5, 0);
		jPanel4.add(typeCombo, gridBagConstraints);

		jLabel2.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel2.setText("Name:");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
		gridBagConstraints.weighty = 1.0;
		jPanel4.add(jLabel2, gridBagConstraints);

		jLabel4.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel4.setText("Type:");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.gridheight = 2;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(3, 0, 0, 0);
		jPanel4.add(jLabel4, gridBagConstraints);

		// This key listener works alongside the custom document installed earlier; both act on the
		// name field.
		nameField.addKeyListener(new InvalidCharacterKeyAdapter(nameField));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.gridheight = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 0);
		jPanel4.add(nameField, gridBagConstraints);

		// The location field sits in row 2 and spans columns 1 and 2 like the name field. The
		// browse button takes column 3 of the same row.
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.gridheight = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(10, 5, 0, 0);
		jPanel4.add(exportFolderField, gridBagConstraints);

		jLabel1.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel1.setText("Location:");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(10, 5, 0, 0);
		jPanel4.add(jLabel1, gridBagConstraints);

		browseButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/dlg/open.gif")));
		browseButton.setToolTipText("Click to browse for export folder location");
		browseButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
		browseButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				browseButtonActionPerformed(evt);
			}
		});

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 3;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridheight = 3;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new java.awt.Insets(9, 6, 0, 16);
		jPanel4.add(browseButton, gridBagConstraints);

		// The export settings panel is the first column of jPanel1. ipadx adds 300 pixels of
		// internal padding to its width so the text fields get room.
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.ipadx = 300;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(11, 10, 0, 0);
		jPanel1.add(jPanel4, gridBagConstraints);

		getContentPane().add(jPanel1, java.awt.BorderLayout.CENTER);

		// A one-pixel bottom border in the look-and-feel's controlShadow colour separates the
		// header from the form.
		jXHeader1.setBorder(javax.swing.BorderFactory.createMatteBorder(0, 0, 1, 0, javax.swing.UIManager
				.getDefaults().getColor("controlShadow")));
		jXHeader1.setDescription("Exports your album as a reusable template. This will create page thumbnails with template photo boxes while preserving the layout of the album elements.");
		jXHeader1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/dlg/exportAsTheme.png")));
		// The constructor overrides this size to 500 wide when UseTextPhotoTemplates is on.
		jXHeader1.setPreferredSize(new java.awt.Dimension(879, 85));
		jXHeader1.setTitle("Export Album as Template");
		getContentPane().add(jXHeader1, java.awt.BorderLayout.PAGE_START);

		// The right-aligned flow lays out Cancel, then OK, then the filler at the far right.
		buttonPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

		cancelButton.setText("Cancel");
		cancelButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				cancelButtonActionPerformed(evt);
			}
		});

		buttonPanel.add(cancelButton);

		okButton.setText("OK");
		okButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				okButtonActionPerformed(evt);
			}
		});

		buttonPanel.add(okButton);

		buttonPanel.add(filler1);

		getContentPane().add(buttonPanel, java.awt.BorderLayout.PAGE_END);

	}//GEN-END:initComponents

	/**
	 * The chooser starts in the field's folder if the field is non-empty and the path exists;
	 * otherwise it starts in Prefs exportDir. For example, a field naming a deleted folder falls
	 * back to exportDir. Only directories can be chosen. On approval, both exportFolder and the
	 * field are updated, so getExportFolder finds them equal and returns the chooser's File. On
	 * cancel nothing changes.
	 */
	private void browseButtonActionPerformed(java.awt.event.ActionEvent evt) //GEN-FIRST:event_browseButtonActionPerformed
	{
		String exportText = exportFolderField.getText();
		if (exportText == null || exportText.length() == 0)
			exportText = Prefs.getInstance().exportDir;
		File file = new File(exportText);
		if (!file.exists())
			file = new File(Prefs.getInstance().exportDir);
		JFileChooser chooser = new JFileChooser(file);
		chooser.setDialogTitle("Select Export Location");
		chooser.setDialogType(JFileChooser.SAVE_DIALOG);
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setApproveButtonText("Select");
		chooser.setMultiSelectionEnabled(false);
		if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
		{
			exportFolder = chooser.getSelectedFile();
			exportFolderField.setText(exportFolder.getAbsolutePath());
		}
	}//GEN-LAST:event_browseButtonActionPerformed

	private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) //GEN-FIRST:event_cancelButtonActionPerformed
	{ //GEN-HEADEREND:event_cancelButtonActionPerformed
		// Only hides the dialog. OPTION keeps CANCEL_OPTION and newThemeFile stays null. For a
		// modal dialog, hiding returns control to the code that showed it.
		setVisible(false);
	}//GEN-LAST:event_cancelButtonActionPerformed

	/**
	 * Each failed check shows a message, moves focus to the field to correct and returns. The
	 * dialog stays open with OPTION unchanged.
	 */
	private void okButtonActionPerformed(java.awt.event.ActionEvent evt) //GEN-FIRST:event_okButtonActionPerformed
	{ //GEN-HEADEREND:event_okButtonActionPerformed
		String name = nameField.getText();
		if (name == null || name.length() == 0)
		{
			JOptionPane.showMessageDialog(this, "The theme name cannot be empty.", "Theme Name Empty",
										  JOptionPane.INFORMATION_MESSAGE);
			nameField.requestFocusInWindow();
			return;
		}
		String exportDir = exportFolderField.getText();
		if (exportDir == null || exportDir.length() == 0)
		{
			JOptionPane.showMessageDialog(this, "The export location cannot be empty.", 
					"Export Location is Empty", JOptionPane.INFORMATION_MESSAGE);
			exportFolderField.requestFocusInWindow();
			return;
		}
		
		// getExportFolder picks up any path typed into the field since the last browse.
		File export = getExportFolder();
		// With ExportToContentFolders on, a subfolder named after the theme is added before the
		// checks below, so they apply to that subfolder rather than to the chosen folder.
		if (FeatureMap.getInstance().get("ExportToContentFolders"))
			export = new File(export, name);
		// A target that already holds an "objects" entry is refused. The user is sent back to the
		// location field with its text selected.
		if (new File(export, "objects").exists())
		{
			JOptionPane.showMessageDialog(this, Res.get("CantSaveToProjDir"), Res.get("Warning"), JOptionPane.ERROR_MESSAGE);
			exportFolderField.requestFocusInWindow();
			exportFolderField.selectAll();
			return;
		}
		// Creates the folder checked so far plus any missing parents. Its return value is not
		// needed, because canWrite returns false for a folder that does not exist.
		export.mkdirs();
		if (!export.canWrite())
		{
			ErrorHandler.handleError(Res.get("LockedLocation"), this);
			return;
		}
		// The check is case-sensitive: "Beach.st1" becomes "Beach", while "Beach.ST1" is kept
		// whole and later gets .st1 appended.
		if (name.endsWith(".st1"))		//If name ends with .st1 then remove it
			name = FileUtils.getFileNameExtensionRemoved(name);
		// Worked example with the feature flag off: location /home/u/Exports and name "Beach" give
		// folder /home/u/Exports/Beach and file /home/u/Exports/Beach/Beach.st1. With the flag on,
		// the folder gains a second Beach level. This innermost folder is not created in this
		// handler.
		export = new File(export, name);
		File newProjectFile = new File(export, name.concat(".st1"));
		// Yes falls through and accepts the existing file. Cancel hides the whole dialog with
		// OPTION still cancel. No, or closing the prompt, returns to the name field with its text
		// selected.
		if (newProjectFile.exists())
		{
			String msg = Utility.formatRes("ThemeExists", newProjectFile.getName());
			int result = JOptionPane.showConfirmDialog(this, msg, Res.get("Warning"), 
					JOptionPane.YES_NO_CANCEL_OPTION);
			if (result == JOptionPane.CANCEL_OPTION)
			{
				setVisible(false);
				return;
			}
			else if (result == JOptionPane.NO_OPTION || result == JOptionPane.CLOSED_OPTION)
			{
				nameField.requestFocusInWindow();
				nameField.selectAll();
				return;
			}
		}
	

		// Reached only when every check passed. newThemeFile is set before OPTION, so anyone
		// seeing OK_OPTION also finds the file.
		newThemeFile = newProjectFile;
		OPTION = JOptionPane.OK_OPTION;
		this.setVisible(false);
	}//GEN-LAST:event_okButtonActionPerformed

	/**
	 * @param args the command line arguments
	 */
	public static void main(String args[]) 
	{
		// Standalone harness. Look-and-feel failures are only logged, and the dialog is still
		// shown with the default look.
		try
		{
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (ClassNotFoundException ex)
		{
			Logger.getLogger(SaveAsThemeDlg.class.getName()).log(Level.SEVERE, null, ex);
		}
		catch (InstantiationException ex)
		{
			Logger.getLogger(SaveAsThemeDlg.class.getName()).log(Level.SEVERE, null, ex);
		}
		catch (IllegalAccessException ex)
		{
			Logger.getLogger(SaveAsThemeDlg.class.getName()).log(Level.SEVERE, null, ex);
		}
		catch (UnsupportedLookAndFeelException ex)
		{
			Logger.getLogger(SaveAsThemeDlg.class.getName()).log(Level.SEVERE, null, ex);
		}
		// Resources must be registered and loaded before the dialog is constructed, because the
		// constructor's injectResources reads them.
		ResourceInjector.addModule( new SwingModule() );
		ResourceInjector.get().load(SaveAsThemeDlg.class, new String[] { "/com/gallarel/framework/resource/baseTheme.properties" });

		// The dialog is built on the event dispatch thread, as Swing requires. A new, never-shown
		// JFrame is the parent, the name is "Test" and the user's home folder is the starting
		// location.
		EventQueue.invokeLater(new Runnable() {

			public void run() {
				SaveAsThemeDlg dialog = new SaveAsThemeDlg(new JFrame(), "Test",System.getProperty("user.home"), true);
				dialog.addWindowListener(new WindowAdapter() {

					// Fires on a title-bar close request. OK and Cancel only hide the dialog, so
					// they do not reach this exit.
					public void windowClosing(WindowEvent e) {
						System.exit(0);
					}
				});
				dialog.setVisible(true);
			}
		});
	}

	/**
	 * Bound in the constructor to the shortcut plus Shift+I. It flips the instructions panel's
	 * visibility, and the source check makes it do nothing when invoked from any component other
	 * than jPanel1.
	 */
	private class ToggleInstructionsKeyHandlerAction extends AbstractAction
	{	
		public void actionPerformed(java.awt.event.ActionEvent e) 
		{
			if (e.getSource().equals(jPanel1))
				jPanel3.setVisible(!jPanel3.isVisible());
		}
	}


	// Variables declaration - do not modify//GEN-BEGIN:variables
	private javax.swing.JButton browseButton;
	/**
	 * Holds the 21 placeholder toggle buttons. getPlaceholderImage scans it to find the selected
	 * one.
	 */
	private javax.swing.ButtonGroup buttonGroup1;
	private javax.swing.JPanel buttonPanel;
	private javax.swing.JButton cancelButton;
	/**
	 * Once edited, this field is the authoritative location. getExportFolder, the browse handler
	 * and the OK handler all read it.
	 */
	private javax.swing.JTextField exportFolderField;
	private javax.swing.Box.Filler filler1;
	private javax.swing.JTextArea instructionsText;
	private javax.swing.JLabel jLabel1;
	private javax.swing.JLabel jLabel2;
	private javax.swing.JLabel jLabel4;
	/**
	 * The root panel holding the export settings, instructions and placeholder panels. It also
	 * carries the instructions toggle key binding.
	 */
	private javax.swing.JPanel jPanel1;
	/**
	 * The placeholder image grid, hidden when UseTextPhotoTemplates is on.
	 */
	private javax.swing.JPanel jPanel2;
	/**
	 * The instructions panel, hidden until the shortcut toggles it.
	 */
	private javax.swing.JPanel jPanel3;
	/**
	 * The export settings panel with the name, location and type rows.
	 */
	private javax.swing.JPanel jPanel4;
	private javax.swing.JScrollPane jScrollPane1;
	private javax.swing.JToggleButton jToggleButton1;
	private javax.swing.JToggleButton jToggleButton10;
	private javax.swing.JToggleButton jToggleButton11;
	private javax.swing.JToggleButton jToggleButton12;
	private javax.swing.JToggleButton jToggleButton13;
	private javax.swing.JToggleButton jToggleButton14;
	private javax.swing.JToggleButton jToggleButton15;
	private javax.swing.JToggleButton jToggleButton16;
	private javax.swing.JToggleButton jToggleButton17;
	private javax.swing.JToggleButton jToggleButton18;
	private javax.swing.JToggleButton jToggleButton19;
	private javax.swing.JToggleButton jToggleButton2;
	private javax.swing.JToggleButton jToggleButton20;
	private javax.swing.JToggleButton jToggleButton21;
	private javax.swing.JToggleButton jToggleButton3;
	private javax.swing.JToggleButton jToggleButton4;
	private javax.swing.JToggleButton jToggleButton5;
	private javax.swing.JToggleButton jToggleButton6;
	private javax.swing.JToggleButton jToggleButton7;
	private javax.swing.JToggleButton jToggleButton8;
	private javax.swing.JToggleButton jToggleButton9;
	private org.jdesktop.swingx.JXHeader jXHeader1;
	private javax.swing.JTextField nameField;
	private javax.swing.JButton okButton;
	/**
	 * Holds the four type labels that getThemeType maps to ProjectType names.
	 */
	private javax.swing.JComboBox typeCombo;
	// End of variables declaration//GEN-END:variables
}
