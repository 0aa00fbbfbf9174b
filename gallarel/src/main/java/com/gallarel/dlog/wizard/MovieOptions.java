/*
 * Builds a white wizard page where the user picks a movie quality and a per-slide interval, or, in
 * the iPod variant, only the interval. The constructor calls one of two layout builders. Each
 * builder puts its widgets into a fixed-size contents panel that fills the page's GridBagLayout.
 * The standard layout stacks four quality radio buttons in one column, each followed by an HTML
 * description, then a separator and a settings panel. Both layouts read the project's slide
 * duration through the main dialog's commander and preselect the matching entry of a
 * resource-defined wait-time list.
 */
package com.gallarel.dlog.wizard;

import com.gallarel.framework.Builder;
import com.gallarel.model.Project;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.UIManager;

public class MovieOptions extends SRWizardPage {
	
	/**
	 * Holds the four quality radios so that only one can be selected; only initComponents assigns
	 * it, so it stays null on the iPod path.
	 */
	protected ButtonGroup buttonGroup;
	
	public MovieOptions () {
		this(false);
	}
	
	public MovieOptions (boolean doiPod) {
		super();
		// Any Throwable from building the layout goes to ErrorHandler instead of propagating, so
		// the page can end up only partly filled.
		try {
			setWizardPageBackgroundColor(Color.WHITE);
			if (doiPod) {
				initiPodComponents();
			} else {
				initComponents();
			}
		} 
		catch (Throwable t) {
			ErrorHandler.handleError(t);
		}	
	}
	
	protected void initComponents() throws Exception {
		this.setLayout(new GridBagLayout ());
		JPanel contents = new JPanel (new GridBagLayout ());
		contents.setBackground(Color.WHITE);
		contents.setPreferredSize(new Dimension(570, 415));   
		// Bold 14pt font derived from the look and feel's radio button font, shared by the four
		// radios and the settings label.
		Font boldFont = UIManager.getFont("RadioButton.font").deriveFont(Font.BOLD, 14f);
		
		buttonGroup = new ButtonGroup ();

		// HD button
		JRadioButton movieHDRadio =  new JRadioButton (Res.get("dialog.share.option.movie.HD"));
		// The action command is the localized label text, so a selection read back through the
		// group's action command comes in the current language.
		movieHDRadio.setActionCommand(Res.get("dialog.share.option.movie.HD"));
		movieHDRadio.setName ("movieHDRadio");
		movieHDRadio.setFont(boldFont);
		movieHDRadio.setOpaque(false);
		buttonGroup.add(movieHDRadio);
		// These constraints keep the default gridx/gridy, so the HD radio lands in row 0; every
		// later row is placed explicitly from the gridy counter.
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets (0,10,0,0);
		contents.add (movieHDRadio, gridBagConstraints);
		// Transparent, non-editable HTML pane, so the white panel shows through and the user
		// cannot change the description.
		JEditorPane htmlPane = new JEditorPane ("text/html", Res.get("dialog.share.option.movie.HD.description"));
		htmlPane.setOpaque(false);
		htmlPane.setEditable(false);
		// Starts at 1 because row 0 already holds the HD radio; it rises by one per row: HD
		// description 1, High 2 and 3, Medium 4 and 5, Web 6 and 7, separator 8, settings panel 9.
		int gridy = 1;
		gridBagConstraints = new GridBagConstraints ();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = gridy++;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		// Each description takes half weight, while the settings panel's 1.0 weights give it a
		// larger share of any spare space.
		gridBagConstraints.weighty = .5;
		gridBagConstraints.weightx = .5;
		// The left inset of 35 against the radios' 10 indents each description under its button.
		gridBagConstraints.insets = new Insets (0,35,0,0);
		contents.add (htmlPane, gridBagConstraints);

		// High button
		JRadioButton movieHighRadio =  new JRadioButton (Res.get("dialog.share.option.movie.high"));
		movieHighRadio.setActionCommand(Res.get("dialog.share.option.movie.high"));
		movieHighRadio.setName ("movieHighRadio");
		movieHighRadio.setFont(boldFont);
		movieHighRadio.setOpaque(false);
		buttonGroup.add(movieHighRadio);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = gridy++;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets (0,10,0,0);
		contents.add (movieHighRadio, gridBagConstraints);
		htmlPane = new JEditorPane ("text/html", Res.get("dialog.share.option.movie.high.description"));
		htmlPane.setOpaque(false);
		htmlPane.setEditable(false);
		gridBagConstraints = new GridBagConstraints ();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = gridy++;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weighty = .5;
		gridBagConstraints.weightx = .5;
		gridBagConstraints.insets = new Insets (0,35,0,0);
		contents.add (htmlPane, gridBagConstraints);

		// Medium button
		JRadioButton movieMedRadio =  new JRadioButton (Res.get("dialog.share.option.movie.medium"));
		movieMedRadio.setActionCommand(Res.get("dialog.share.option.movie.medium"));
		movieMedRadio.setName ("movieMediumRadio");
		movieMedRadio.setFont(boldFont);
		movieMedRadio.setOpaque(false);
		buttonGroup.add(movieMedRadio);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = gridy++;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets (0,10,0,0);
		contents.add (movieMedRadio, gridBagConstraints);
		htmlPane = new JEditorPane ("text/html", Res.get("dialog.share.option.movie.medium.description"));
		htmlPane.setOpaque(false);
		htmlPane.setEditable(false);
		gridBagConstraints = new GridBagConstraints ();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = gridy++;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weighty = .5;
		gridBagConstraints.weightx = .5;
		gridBagConstraints.insets = new Insets (0,35,0,0);
		contents.add (htmlPane, gridBagConstraints);

		// Web button
		JRadioButton movieWebRadio =  new JRadioButton (Res.get("dialog.share.option.movie.web"));
		movieWebRadio.setActionCommand(Res.get("dialog.share.option.movie.web"));
		movieWebRadio.setName ("movieWebRadio");
		movieWebRadio.setFont(boldFont);
		movieWebRadio.setOpaque(false);
		buttonGroup.add(movieWebRadio);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = gridy++;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets (0,10,0,0);
		contents.add (movieWebRadio, gridBagConstraints);
		htmlPane = new JEditorPane ("text/html", Res.get("dialog.share.option.movie.web.description"));
		htmlPane.setOpaque(false);
		htmlPane.setEditable(false);
		gridBagConstraints = new GridBagConstraints ();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = gridy++;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weighty = .5;
		gridBagConstraints.weightx = .5;
		gridBagConstraints.insets = new Insets (0,35,0,0);
		contents.add (htmlPane, gridBagConstraints);

		// Default medium
		buttonGroup.setSelected(movieMedRadio.getModel(), true);

		JSeparator separator = new JSeparator ();
		gridBagConstraints = new GridBagConstraints ();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = gridy++;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets (0,0,0,0);
		contents.add (separator, gridBagConstraints);
		
		// setting interval wait time		
		JPanel setPanel = new JPanel (new GridBagLayout ());
		setPanel.setOpaque(false);
		gridBagConstraints = new GridBagConstraints ();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = gridy++;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets (10,35,0,0);
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		contents.add (setPanel, gridBagConstraints);
		JLabel setLabel = new JLabel (Res.get("dialog.share.movie.settingLbl"));
		setLabel.setFont(boldFont);
		gridBagConstraints = new GridBagConstraints ();
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets (0,0,0,0);
		// Default constraints put the heading in row 0 of setPanel; the interval label and combo
		// share row 1 in columns 0 and 1.
		setPanel.add (setLabel, gridBagConstraints);
		gridBagConstraints = new GridBagConstraints ();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets (10,10,0,0);
		setPanel.add (new JLabel (Res.get("dialog.share.movie.intervalLbl")), gridBagConstraints);
		// Falls back to 5000 ms when the project has no preview.SlideDuration property.
		int duration = 5000;

		// Builder.mainDialog must already have a commander with a project, or this throws into the
		// constructor's catch.
		Project project = Builder.mainDialog.getCommander().project;
		if (project.getPropertyValue("preview.SlideDuration") != null) {
			duration = project.getPropertyValueInt("preview.SlideDuration"); 
		}
		String[] waitTimes = Utility.toArray(Res.get("DurationTimes"));
		JComboBox waitMovCombo = new JComboBox (waitTimes);
		waitMovCombo.setName("waitMovieCombo");
		waitMovCombo.setOpaque(false);
		waitMovCombo.setFocusable(false);
		// The index is the duration in whole seconds minus 2, so entry 0 stands for 2 seconds:
		// 5000 ms gives 5 - 2 = 3, the fourth entry, and 5500 ms also gives 3 after integer
		// division. A duration below 2000 ms, or beyond the list's end, gives an index outside the
		// array, and that exception reaches the constructor's catch.
		waitMovCombo.setSelectedItem(waitTimes[duration/1000 - 2]);
		gridBagConstraints = new GridBagConstraints ();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.ipadx = 10;
		gridBagConstraints.insets = new Insets (7,5,3,5);
		setPanel.add (waitMovCombo, gridBagConstraints);
		
		// add contents panel
		gridBagConstraints = new GridBagConstraints ();
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		// Fill BOTH with full weights makes the contents panel take all of the page.
		this.add (contents, gridBagConstraints);
			
	}
	

	/**
	 * Builds only the interval settings with the same combo logic; it adds no quality radios and
	 * leaves buttonGroup null.
	 */
	protected void initiPodComponents() throws Exception {
		this.setLayout(new GridBagLayout ());
		JPanel contents = new JPanel (new GridBagLayout ());
		contents.setBackground(Color.WHITE);
		contents.setPreferredSize(new Dimension(570, 415));  
		// Starts at 1, so the settings panel sits in row 1 and row 0 stays empty.
		int gridy = 1;
		Font boldFont = UIManager.getFont("RadioButton.font").deriveFont(Font.BOLD, 14f);
		
		// setting interval wait time		
		JPanel setPanel = new JPanel (new GridBagLayout ());
		setPanel.setOpaque(false);
		GridBagConstraints gridBagConstraints = new GridBagConstraints ();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = gridy++;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets (10,35,0,0);
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		contents.add (setPanel, gridBagConstraints);
		// The heading is prefixed with the iPod option text so it names the chosen format.
		JLabel setLabel = new JLabel (Res.get("dialog.share.option.movie.iPod")+" "+Res.get("dialog.share.movie.settingLbl"));
		setLabel.setFont(boldFont);
		gridBagConstraints = new GridBagConstraints ();
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets (0,0,0,0);
		setPanel.add (setLabel, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints ();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets (10,10,0,0);
		setPanel.add (new JLabel (Res.get("dialog.share.movie.intervalLbl")), gridBagConstraints);
		int duration = 5000;

		Project project = Builder.mainDialog.getCommander().project;
		if (project.getPropertyValue("preview.SlideDuration") != null) {
			duration = project.getPropertyValueInt("preview.SlideDuration"); 
		}
		String[] waitTimes = Utility.toArray(Res.get("DurationTimes"));
		JComboBox waitMovCombo = new JComboBox (waitTimes);
		waitMovCombo.setName("waitMovieCombo");
		waitMovCombo.setOpaque(false);
		waitMovCombo.setFocusable(false);
		waitMovCombo.setSelectedItem(waitTimes[duration/1000 - 2]);
		gridBagConstraints = new GridBagConstraints ();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.ipadx = 10;
		gridBagConstraints.insets = new Insets (7,5,3,5);
		setPanel.add (waitMovCombo, gridBagConstraints);
		
		// add contents panel
		gridBagConstraints = new GridBagConstraints ();
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		this.add (contents, gridBagConstraints);
		// Marks the iPod choice in wizard data, in place of a radio selection. This runs last, so
		// if any earlier step throws, the flag is never stored.
		this.putWizardData("movieiPodRadio", Boolean.TRUE);	
	}

	public static String getDescription() {
		return "Movie Options";
	}
}
