/*
 * Lays out the text dialog and hands every control's events to a StyleDialog method: font list
 * selection, size choice, face boxes, alignment buttons, colour button, palette clicks, and mouse
 * and key events in the text pane. Before any control is wired, it creates named styles, each
 * derived from the pane's default style, and keeps them in base-class fields. OK and Cancel only
 * set success and hide the dialog. Because the dialog is modal, the caller reads the outcome after
 * the show returns.
 */
package com.gallarel.dlog;

import com.gallarel.model.Project;
import com.gallarel.util.Res;
import com.gallarel.util.SetDialogDefault;
import com.gallarel.util.Utility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

/**
 * The text dialog: a font list, size, style, alignment and colour controls over the text being
 * typed. Each control calls the StyleDialog method that applies it.
 */
public class AppStyleDialog extends StyleDialog
{
	public AppStyleDialog(Frame parent, Project project)
	{
		super(parent, project);
	}

	public AppStyleDialog(Frame parent, String document, Project project)
	{
		super(parent, document, project);
	}

	public AppStyleDialog(Frame parent, String inputText, Font font, Color color, int align, Project project)
	{
		super(parent, inputText, font, color, align, project);
	}

	protected void jbInit() throws Exception
	{
		setModal(true);
		setTitle(Res.get("AppName"));

		// Every named style below has the default style as its parent, so each sets one attribute
		// and inherits the rest. plain is the exception: it clears bold, italic and underline
		// together.
		defaultStyle = jTextPane.getStyle(StyleContext.DEFAULT_STYLE);
		plainStyle = jTextPane.addStyle("plain", defaultStyle);
		StyleConstants.setBold(plainStyle, false);
		StyleConstants.setItalic(plainStyle, false);
		StyleConstants.setUnderline(plainStyle, false);
		boldStyle = jTextPane.addStyle("bold", defaultStyle);
		StyleConstants.setBold(boldStyle, true);
		italicsStyle = jTextPane.addStyle("italic", defaultStyle);
		StyleConstants.setItalic(italicsStyle, true);
		underlineStyle = jTextPane.addStyle("underline", defaultStyle);
		StyleConstants.setUnderline(underlineStyle, true);
		leftStyle = jTextPane.addStyle("left", defaultStyle);
		StyleConstants.setAlignment(leftStyle, StyleConstants.ALIGN_LEFT);
		centerStyle = jTextPane.addStyle("center", defaultStyle);
		StyleConstants.setAlignment(centerStyle, StyleConstants.ALIGN_CENTER);
		rightStyle = jTextPane.addStyle("right", defaultStyle);
		StyleConstants.setAlignment(rightStyle, StyleConstants.ALIGN_RIGHT);
		fullStyle = jTextPane.addStyle("full", defaultStyle);
		StyleConstants.setAlignment(fullStyle, StyleConstants.ALIGN_JUSTIFIED);

		// The list is filled before its renderer and listener are attached, so any selection made
		// while filling never reaches setTextFont.
		buildFontList();
		fontList.setCellRenderer(new FontListCellRenderer());
		fontList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		fontList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// A drag through the list fires a run of adjusting events; only the settled
				// selection changes the font.
				if (!e.getValueIsAdjusting())
					setTextFont();
			}
		});
		// FontSizes is one resource string that Utility.toArray splits into the offered sizes. The
		// box is editable, so any other size can be typed, and both picking and committing an edit
		// fire setTextSize.
		for (String size : Utility.toArray(Res.get("FontSizes")))
			sizeComboBox.addItem(size);
		sizeComboBox.setEditable(true);
		sizeComboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setTextSize();
			}
		});

		// One listener serves all three face boxes, and passing the event lets setTextFace tell
		// which box changed.
		ItemListener face = new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				setTextFace(e);
			}
		};
		boldCheckBox.setText(Res.get("Bold"));
		italicCheckBox.setText(Res.get("Italic"));
		underlineCheckBox.setText(Res.get("Underline"));
		boldCheckBox.addItemListener(face);
		italicCheckBox.addItemListener(face);
		underlineCheckBox.addItemListener(face);

		// One listener serves all four alignment buttons; setAlignment receives no event, so it
		// must work out the alignment by itself.
		ActionListener align = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setAlignment();
			}
		};
		alignLeftButton.setText("Left");
		alignCenterButton.setText("Center");
		alignRightButton.setText("Right");
		alignFullButton.setText("Justify");
		// The group keeps exactly one alignment selected at a time, and Left is selected to start.
		ButtonGroup alignGroup = new ButtonGroup();
		alignLeftButton.setSelected(true);
		alignPanel.setLayout(new GridLayout(1, 4));
		alignPanel.setBorder(BorderFactory.createTitledBorder(Res.get("AlignLbl")));
		for (JRadioButton button : new JRadioButton[] {alignLeftButton, alignCenterButton, alignRightButton, alignFullButton}) {
			alignGroup.add(button);
			button.addActionListener(align);
			alignPanel.add(button);
		}

		colorButton.setText("Color...");
		colorButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				colorButtonAction(e);
			}
		});
		// The palette label paints paletteColors one row per outer array, as 9-pixel swatches on a
		// 10-pixel pitch; clicks on it go to PaletteMouseHandler.
		colorPalette = new JLabel() {
			protected void paintComponent(Graphics g) {
				// Centres a 12-swatch-wide strip: at the preferred 124-pixel width, offset = (124
				// - 120) / 2 + 1 = 3, and each row starts one pixel down.
				int offset = (getWidth() - (10 * 12)) / 2 + 1;
				for (int y = 0; y < paletteColors.length; y++) {
					for (int x = 0; x < paletteColors[y].length; x++) {
						g.setColor(new Color(paletteColors[y][x]));
						g.fillRect(offset + x * 10, 1 + y * 10, 9, 9);
					}
				}
			}
		};
		colorPalette.setPreferredSize(new Dimension(124, 42));
		colorPalette.addMouseListener(new PaletteMouseHandler());

		jTextPane.setPreferredSize(new Dimension(480, 160));
		// Mouse presses, key presses and key releases in the text pane go to the base-class
		// handlers.
		jTextPane.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				textMousePressed(e);
			}
		});
		jTextPane.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				textKeyPressed(e);
			}

			public void keyReleased(KeyEvent e) {
				textKeyReleased(e);
			}
		});

		okButton.setText(Res.get("OK"));
		// OK starts disabled, and nothing in this method enables it.
		okButton.setEnabled(false);
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Both buttons hide the dialog rather than dispose it, so the dialog and its state
				// remain after the modal show returns.
				success = true;
				setVisible(false);
			}
		});
		cancelButton.setText(Res.get("Cancel"));
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				success = false;
				setVisible(false);
			}
		});
		defaultButton.setText(Res.get("SaveAsDefault"));
		defaultButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveAsDefault();
			}
		});

		JPanel controls = new JPanel(new GridBagLayout());
		JScrollPane fonts = new JScrollPane(fontList);
		fonts.setPreferredSize(new Dimension(220, 200));
		// The font list spans rows 0 to 4 of column 0 and takes spare space. Column 1 stacks size,
		// face, alignment and colour in rows 0 to 3. The text pane spans both columns in row 5 and
		// also grows.
		controls.add(fonts, new GridBagConstraints(0, 0, 1, 5, 1.0, 1.0, GridBagConstraints.NORTHWEST,
			GridBagConstraints.BOTH, new Insets(0, 0, 0, 10), 0, 0));
		JPanel sizePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		sizePanel.add(new JLabel("Size "));
		sizePanel.add(sizeComboBox);
		controls.add(sizePanel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
			GridBagConstraints.NONE, new Insets(0, 0, 4, 0), 0, 0));
		JPanel facePanel = new JPanel(new GridLayout(1, 3));
		facePanel.setBorder(BorderFactory.createTitledBorder(Res.get("StyleLbl")));
		facePanel.add(boldCheckBox);
		facePanel.add(italicCheckBox);
		facePanel.add(underlineCheckBox);
		controls.add(facePanel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
			GridBagConstraints.HORIZONTAL, new Insets(0, 0, 4, 0), 0, 0));
		controls.add(alignPanel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
			GridBagConstraints.HORIZONTAL, new Insets(0, 0, 4, 0), 0, 0));
		JPanel colorPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		colorPanel.add(colorButton);
		colorPanel.add(colorPalette);
		controls.add(colorPanel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
			GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		controls.add(new JScrollPane(jTextPane), new GridBagConstraints(0, 5, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER,
			GridBagConstraints.BOTH, new Insets(10, 0, 0, 0), 0, 0));
		controls.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(defaultButton);
		buttons.add(cancelButton);
		buttons.add(okButton);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new DialogHeaderPanel("Text", "Type the text, then choose its font, size, style and color.",
			new ImageIcon(getClass().getResource("/images/dlg/text_chooser.png"))), BorderLayout.NORTH);
		getContentPane().add(controls, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// okButton becomes the dialog's default. pack comes last, after every component is added,
		// so the preferred sizes set above decide the window's size.
		new SetDialogDefault(this, okButton);
		pack();
	}
}
