/*
 * Builds the first page of the SVG export wizard: a description, the chosen page range and the
 * output folder, each with a button that swaps in a sub-panel. A CardLayout holds three cards: the
 * main screen, a PageChooser and an ExportLocation. The Change buttons switch to a sub-card and
 * hide the wizard's navigation row. Each sub-card's OK button, with action command "Back", returns
 * to the main card, reads the selections back from the wizard data and restores the row.
 * isMainShowing links actionPerformed and validateContents so the wizard cannot advance while a
 * sub-card is up.
 */
package com.gallarel.dlog.wizard;

import com.gallarel.framework.Builder;
import com.gallarel.renderer.ExportJpegImagesWorker;
import com.gallarel.util.FileUtils;
import com.gallarel.util.Prefs;
import com.gallarel.util.Res;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.print.attribute.standard.PageRanges;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.border.Border;

public class SVGWelcome extends BookWelcome {

	/**
	 * Read-only display of the selected pages, such as "1-5"; validateContents treats empty text
	 * as no selection.
	 */
	private JTextPane pagesText;
	private JButton pagesButton;
	private JTextPane pathField;
	private JButton pathButton;
	private CardLayout cardLayout;
	private PageChooser pageChooser;
	private ExportLocation exportLocation;
	/**
	 * True only while the SVGMainScreen card is visible.
	 */
	private boolean isMainShowing;

	public SVGWelcome () {
		
		setWizardPageBackgroundColor(Color.WHITE);
	}

	protected void initComponents() {

		cardLayout = new CardLayout();
		// Cards are added under the names SVGMainScreen, pageChooserPanel and exportLocationPanel,
		// which actionPerformed uses to switch between them.
		setLayout(cardLayout);

		JPanel mainPanel = new JPanel(new GridBagLayout());

		String message = 
			"<html><font face=\"Arial\"><p>Save your project pages as a high-quality SVG vector file for use with an electronic cutting machine. Only the SVG vector content in your project will be saved.</p></font></html>";
		JEditorPane textPane = new JEditorPane("text/html", message);
		textPane.setEditable(false);
		textPane.setBorder(BorderFactory.createEmptyBorder(0, 10, 30, 10));
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;

		mainPanel.add(textPane, gridBagConstraints);

		JPanel optionsPane = new JPanel(new GridBagLayout());

		pagesText = new JTextPane();
		pagesButton = new JButton();

		pathField = new JTextPane();
		pathButton = new JButton();

		JLabel pagesLbl = new JLabel("Pages:");
		pagesText.setEditable(false);
		pagesText.setOpaque(false);

		// The initial selection covers every entry in the main dialog's page list: 1 page gives
		// "1", and 5 pages give "1-5".
		int numPages = Builder.mainDialog.getPageTable().getJList().getModel()
				.getSize();

		if (numPages == 1) {
			pagesText.setText("1");
		} else {
			pagesText.setText("1-" + numPages);
		}

		pagesButton.setText("Change Pages");
		pagesButton.setFocusable(false);
		Font font = pagesButton.getFont();
		// Both Change buttons share this 9-point plain version of the default button font.
		font = new Font(font.getName(), Font.PLAIN, 9);
		pagesButton.setFont(font);
		pagesButton.addActionListener(this);

		String suffix = "_SVG";
		// Stored here and stored again on every return to the main card.
		putWizardData("SVGRadioButton", Boolean.TRUE);

		// Setup path change button and text area

		JLabel locationLbl = new JLabel("Output location:");
		// The default output is a folder in the export preference directory, named from the
		// project file through FileUtils plus "_SVG". A name of Trip gives exportDir/Trip_SVG,
		// which is also stored under OutputDir.
		String albumName = FileUtils.getFileNameExtensionRemoved(Builder.mainDialog.getCommander().projectFile.getName()) + suffix;
		String folder = Prefs.getInstance().exportDir;
		File file = new File(folder, albumName);
		pathField.setEditable(false);
		pathField.setOpaque(false);
		pathField.setText(file.toString());
		putWizardData("OutputDir", file);
		pathField.setPreferredSize(new java.awt.Dimension(250, 35));
		pathButton.setText("Change Location");
		pathButton.setFocusable(false);
		pathButton.setFont(font);
		pathButton.addActionListener(this);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.insets = new java.awt.Insets(0, 6, 20, 0);
		optionsPane.add(pagesLbl, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(0, 0, 20, 0);
		optionsPane.add(pagesText, gridBagConstraints);
	          
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(0, 0, 20, 0);
		optionsPane.add(pagesButton, gridBagConstraints);
	          
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.insets = new java.awt.Insets(30, 6, 0, 0);
		optionsPane.add(locationLbl, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridheight = 2;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 2;
		gridBagConstraints.insets = new java.awt.Insets(30, 0, 0, 6);
		optionsPane.add(pathField, gridBagConstraints);
	          
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.gridx = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(30, 0, 0, 0);
		optionsPane.add(pathButton, gridBagConstraints);

		// Places the options panel in row 1 below the description and lets it take all spare
		// space.
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weighty = 1.0D;
		gridBagConstraints.weightx = 1.0D;

		optionsPane.setPreferredSize(new Dimension(560, 200));
		Border line = BorderFactory.createMatteBorder(1, 0, 0, 0, Color.GRAY);
		optionsPane.setBorder(line);

		mainPanel.add(optionsPane, gridBagConstraints);

		add(mainPanel, "SVGMainScreen");
		// The main card is shown first, so the flag starts true.
		isMainShowing = true;

		JPanel subPanel = new JPanel(new BorderLayout());

		JButton backButton = new JButton (Res.get("OK"));
		Dimension dim = backButton.getPreferredSize();
		// Only the width is forced to 90 and the height stays at the button's preferred height;
		// the same Dimension is reused for the second OK button.
		dim.width = 90;
		backButton.setPreferredSize(dim);
		backButton.setActionCommand("Back");
		backButton.setFocusable(false);
		backButton.addActionListener(this);
		Box backBox = Box.createHorizontalBox();
		backBox.add(Box.createHorizontalGlue());
		backBox.add(backButton);
		backBox.add(Box.createHorizontalStrut(10));

		// Seeded with the current pages text so the chooser starts from the full range.
		pageChooser = new PageChooser(ExportJpegImagesWorker.ExportType.JPEG, pagesText.getText());

		subPanel.add (pageChooser, BorderLayout.NORTH);
		subPanel.add (backBox, BorderLayout.SOUTH);
		add (subPanel, "pageChooserPanel");

		subPanel = new JPanel(new BorderLayout());
		backButton = new JButton (Res.get("OK"));
		backButton.setPreferredSize(dim);
		backButton.setActionCommand("Back");
		backButton.setFocusable(false);
		backButton.addActionListener(this);
		backBox = Box.createHorizontalBox();
		backBox.add(Box.createHorizontalGlue());
		backBox.add(backButton);
		backBox.add(Box.createHorizontalStrut(10));
		exportLocation = new ExportLocation(ExportJpegImagesWorker.ExportType.JPEG);
		// The chooser opens in the default folder with the default output file selected.
		exportLocation.chooser.setCurrentDirectory(file.getParentFile());
		exportLocation.chooser.setSelectedFile(file);
		subPanel.add (exportLocation, BorderLayout.NORTH);
		subPanel.add (backBox, BorderLayout.SOUTH);
		add (subPanel, "exportLocationPanel");		

		setPreferredSize (new Dimension (595, 440));	
	}

	public static String getDescription() {
		return "Welcome to the SVG Export Wizard";
	}

	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		// Cleared for every button press; only the Back branch sets it true again, so validation
		// fails while a sub-card is showing.
		isMainShowing = false;

		if (source == pathButton) {
			cardLayout.show(this, "exportLocationPanel");
			// Hides the wizard's button row, so the card's own OK button is the only way back.
			hideNavigationBar(getRootPane(), true);
		} else if (source == pagesButton) {
			cardLayout.show(this, "pageChooserPanel");
			hideNavigationBar(getRootPane(), true);
		} else if ((source instanceof JButton) 
				&& (((JButton) source).getActionCommand().equals("Back"))) {
			putWizardData("SVGRadioButton", Boolean.TRUE);
			cardLayout.show(this, "SVGMainScreen");
			hideNavigationBar(getRootPane(), false);
			isMainShowing = true;
			// The page keys are rebuilt into a comma list and normalised by PageRanges. For
			// example, picks 1, 2, 3 and 5 give "1,2,3,5", which is shown as "1-3,5". An empty
			// list leaves the text empty, and validateContents then rejects the page.
			String numbers = getPageNumbers();
			if ((numbers != null) && (numbers.length() > 0)){
				PageRanges ranges = new PageRanges(numbers);
				pagesText.setText(ranges.toString());
			} else {
				pagesText.setText("");
			}
			// OutputDir is then read back from the wizard data. When it is present, the path field
			// shows it and the export preference records the chooser's current folder.
			exportLocation.allowNext("", getWizardDataMap(), null);
			Object location = getWizardData("OutputDir");
			if (location != null) {
				pathField.setText(location.toString());
				Prefs.getInstance().exportDir = exportLocation.chooser.getCurrentDirectory().toString();
			}
		}
		// Runs after every button press, not only Back.
		putWizardData("Empty", null);
	}

	/**
	 * A non-null result blocks the wizard. The two-space string does so while a sub-card is up
	 * without showing a real message. On the main card, any non-empty pages text passes.
	 */
	protected String validateContents(Component component, Object event) {

		if (!isMainShowing) {
			return "  ";
		} else if (pagesText.getText().length() > 0) {
			return null;
		}

		return "You much choose at least one page to export!";
	}
	
	/**
	 * Scans the keys Page:1, Page:2 and so on, stops at the first index with no value, and lists
	 * the indices whose value is Boolean.TRUE. For Page:1=TRUE, Page:2=FALSE, Page:3=TRUE and no
	 * Page:4, the result is "1,3". If Page:1 has no value, the result is empty.
	 */
	public String getPageNumbers () {
		int i = 0;
		StringBuilder result = new StringBuilder ();
		Object value = getWizardData(WizardConstants.PAGEKEY + ++i);
		while (value != null) {
			if (value.equals(Boolean.TRUE)) {
				if (result.length() > 0) {
					 result.append(',');
				}
				result.append(i);
			}
			value = getWizardData(WizardConstants.PAGEKEY + ++i);
		}
		return result.toString();
	}	
}
