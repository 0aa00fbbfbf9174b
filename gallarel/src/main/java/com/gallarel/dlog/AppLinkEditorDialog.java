/*
 * Builds the link editor's window on the fields LinkEditorDialog declares. A bar of five toggle
 * buttons runs across the top, a CardLayout panel below holds one card per link type, and Cancel
 * and OK sit at the bottom. The type buttons' action commands are the card names web, page, audio,
 * file and video. Tree selection, typing in the web address and clearing the audio each call
 * setButtonState. The dialog itself listens to the type buttons, the Browse buttons, the mute
 * checkbox, OK and Cancel.
 */
package com.gallarel.dlog;

import com.gallarel.model.Project;
import com.gallarel.util.Res;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

/**
 * The link dialog: a bar of link types over a card for each, where the target and its tooltip are
 * chosen.
 */
public class AppLinkEditorDialog extends LinkEditorDialog
{
	public AppLinkEditorDialog(Frame parent, Project project, int type)
	{
		super(parent, project, type);
	}

	protected void initComponents()
	{
		setModal(true);
		setTitle(Res.get("AppName"));
		// The group must exist before typeButton runs, since each button joins it. Because all
		// five share one group, only one link type is selected at a time.
		buttonBarGroup = new ButtonGroup();
		webButton = typeButton("Web Page", "web");
		pageButton = typeButton("Page", "page");
		audioButton = typeButton("Audio", "audio");
		fileButton = typeButton("File", "file");
		videoButton = typeButton("Movie", "video");
		// One row of five equal cells, with 4 px between them.
		JPanel bar = new JPanel(new GridLayout(1, 5, 4, 0));
		bar.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
		for (JToggleButton button : new JToggleButton[] {webButton, pageButton, audioButton, fileButton, videoButton})
			bar.add(button);

		// A fresh, empty root is hidden; the root handles still let its first-level children be
		// expanded.
		root = new DefaultMutableTreeNode();
		pageLinkTree.setModel(new DefaultTreeModel(root));
		pageLinkTree.setRootVisible(false);
		pageLinkTree.setShowsRootHandles(true);
		pageLinkTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		pageLinkTree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				setButtonState();
			}
		});
		pageLinkScrollPane.getViewport().add(pageLinkTree);
		pageLinkScrollPane.setPreferredSize(new Dimension(300, 200));
		// All three callbacks refresh the buttons, so any insert, removal or attribute change in
		// the web address counts.
		webLinkField.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				setButtonState();
			}

			public void removeUpdate(DocumentEvent e) {
				setButtonState();
			}

			public void changedUpdate(DocumentEvent e) {
				setButtonState();
			}
		});
		for (JTextField field : new JTextField[] {webLinkField, webTooltipField, pageTooltipField, audioTooltipField,
				fileTooltipField, movieTooltipField})
			field.addFocusListener(focusAdapter);
		// These three path fields cannot be typed into; each sits in a row beside its Browse
		// button.
		for (JTextField field : new JTextField[] {audioLinkField, fileLinkField, movieLinkField})
			field.setEditable(false);

		audioLinkButton.setText(Res.get("Browse"));
		fileLinkButton.setText(Res.get("Browse"));
		movieLinkButton.setText(Res.get("Browse"));
		audioLinkButton.addActionListener(this);
		fileLinkButton.addActionListener(this);
		movieLinkButton.addActionListener(this);
		playButton.setText(Res.get("Play"));
		playButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				playSound();
			}
		});
		recordButton.setText(Res.get("Record"));
		recordButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				recordSound();
			}
		});
		clearButton.setText(Res.get("Clear"));
		// Clearing stops any playback, then empties the audio field and audioPath, then refreshes
		// the buttons to match.
		clearButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				stopSound();
				audioLinkField.setText("");
				audioPath = null;
				setButtonState();
			}
		});
		audioFadeCB.setText("Fade the page music while it plays");
		movieFadeCB.setText(Res.get("FadeMusic4Video"));
		movieMuteCB.setText("Mute the movie's sound");
		movieMuteCB.addActionListener(this);

		settingsPanel = new JPanel(new CardLayout());
		settingsPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		settingsPanel.add(card(new Component[] {new JLabel("Web address"), webLinkField}, webTooltipField), "web");
		settingsPanel.add(card(new Component[] {new JLabel("Page"), pageLinkScrollPane}, pageTooltipField), "page");
		// The audio card has four rows: the label, the path with Browse, the record, play and
		// clear buttons in one flowing row, and the fade checkbox. The tooltip rows follow.
		settingsPanel.add(card(new Component[] {new JLabel("Sound file"), row(audioLinkField, audioLinkButton),
			row(recordButton, playButton, clearButton), audioFadeCB}, audioTooltipField), "audio");
		settingsPanel.add(card(new Component[] {new JLabel("File"), row(fileLinkField, fileLinkButton)}, fileTooltipField), "file");
		settingsPanel.add(card(new Component[] {new JLabel("Movie file"), row(movieLinkField, movieLinkButton), movieMuteCB,
			movieFadeCB}, movieTooltipField), "video");

		okButton = new JButton(Res.get("OK"));
		cancelButton = new JButton(Res.get("Cancel"));
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		// OK starts disabled. While it stays disabled, Enter does nothing, even though OK is the
		// default button set below.
		okButton.setEnabled(false);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(cancelButton);
		buttons.add(okButton);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(bar, BorderLayout.NORTH);
		getContentPane().add(settingsPanel, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(okButton);
		pack();
	}

	/**
	 * A link type button; its command names its card.
	 */
	private JToggleButton typeButton(String text, String card)
	{
		JToggleButton button = new JToggleButton(text);
		button.setActionCommand(card);
		// The button is not focusable, so clicking a link type leaves keyboard focus where it was.
		button.setFocusable(false);
		button.addActionListener(this);
		button.addItemListener(this);
		button.addMouseListener(mouseAdapter);
		buttonBarGroup.add(button);
		return button;
	}

	/**
	 * A card: its rows from the top, then the tooltip shown over the link.
	 */
	private JPanel card(Component[] rows, JTextField tooltip)
	{
		// Lays the card out in one GridBag column, where each row takes the next y, weight 0 and 6
		// px below. For the web card the label sits at y 0, the address at 1, the Tooltip label at
		// 2 and the tooltip field at 3. Only the tooltip field has a vertical weight, so it takes
		// any spare height and the rows above stay packed at the top.
		JPanel card = new JPanel(new GridBagLayout());
		int y = 0;
		for (Component component : rows)
			card.add(component, new GridBagConstraints(0, y++, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 6, 0), 0, 0));
		card.add(new JLabel("Tooltip"), new GridBagConstraints(0, y++, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
			GridBagConstraints.HORIZONTAL, new Insets(6, 0, 6, 0), 0, 0));
		card.add(tooltip, new GridBagConstraints(0, y++, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
			GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		return card;
	}

	private JComponent row(Component... components)
	{
		// With two components, the first stretches in the centre and the second keeps its own
		// width at the east, as a path field does beside its Browse button. Any other count
		// switches to a left-aligned FlowLayout with 6 px gaps, as for the record, play and clear
		// buttons.
		JPanel row = new JPanel(new BorderLayout(6, 0));
		if (components.length == 2) {
			row.add(components[0], BorderLayout.CENTER);
			row.add(components[1], BorderLayout.EAST);
		} else {
			row.setLayout(new FlowLayout(FlowLayout.LEFT, 6, 0));
			for (Component component : components)
				row.add(component);
		}
		return row;
	}
}
