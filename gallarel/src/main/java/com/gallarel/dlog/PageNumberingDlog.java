/*
 * Edits one section's page numbering in a modal dialog. The constructor finds the section from the
 * project tree selection and locates its PageNumber, builds the controls, and then loads the
 * current settings into them. OK writes the controls back as PageNumber properties, first creating
 * a PageNumber and adding it to the section when there is none. With no section, OK shows a
 * message and leaves the dialog open. Cancel and closing the window change nothing and leave
 * success false.
 */
package com.gallarel.dlog;

import com.gallarel.framework.Builder;
import com.gallarel.framework.ui.ProjTreeNode;
import com.gallarel.model.Category;
import com.gallarel.model.Page;
import com.gallarel.model.PageNumber;
import com.gallarel.model.PageObject;
import com.gallarel.model.ProjectComponent;
import com.gallarel.util.SetDialogDefault;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.WindowConstants;

import org.apache.log4j.Logger;

/**
 * Sets the page numbers of the section selected in the project tree: whether they show, their
 * font, size and colour, where on the page they sit, and the page the numbering starts on. The
 * settings are the properties of the section's PageNumber object, which is created when the
 * section has none.
 */
public class PageNumberingDlog extends JDialog {
	/**
	 * Set only by OK, after every property is written; the caller reads it once the modal dialog
	 * has closed.
	 */
	public boolean success = false;

	static Logger logger = Logger.getLogger(PageNumberingDlog.class);

	/** The location names shown, in the order of PageNumber.PageNumberLocation. */
	private static final String[] LOCATION_NAMES = {
		"Top left", "Top center", "Top right", "Bottom left", "Bottom center", "Bottom right",
		"Top outside", "Bottom outside", "Top inside", "Bottom inside"
	};

	/** The section the numbers belong to; null when the tree selection is in no section. */
	private ProjectComponent section;
	/**
	 * Null until OK creates one for a section that has none.
	 */
	private PageNumber pageNumber;
	/**
	 * Held here because only the colour button's foreground shows it. It is loaded from the
	 * PageNumber and replaced by the chooser.
	 */
	private Color fontColor = Color.BLACK;

	public PageNumberingDlog(Frame parent) {
		super(parent, true);
		// Order matters: setupValues fills controls that initComponents creates, using the
		// pageNumber found here.
		section = getSelectedSection();
		pageNumber = findPageNumber(section);
		initComponents();
		setupValues();
	}

	/**
	 * The section of the tree selection: the selected section itself, or the section of a selected
	 * page.
	 */
	private static ProjectComponent getSelectedSection() {
		ProjTreeNode nodeInfo = Builder.mainDialog.getProjTree().getSelectedNode();
		if (nodeInfo == null)
			return null;
		ProjectComponent pc = nodeInfo.getNodeComponent();
		// A page is replaced by its parent. Anything that is then not a Category gives null,
		// including a page whose parent is not a Category.
		if (pc instanceof Page)
			pc = pc.getParent();
		return (pc instanceof Category) ? pc : null;
	}

	/**
	 * The section's page number object; the last one when it holds several, as PageNumberAction
	 * does.
	 */
	private static PageNumber findPageNumber(ProjectComponent section) {
		PageNumber found = null;
		if (section != null) {
			List<PageObject> list = section.getPageObjects();
			if (list != null) {
				for (PageObject object : list) {
					if (object instanceof PageNumber)
						found = (PageNumber) object;
				}
			}
		}
		return found;
	}

	private void initComponents() {
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("Page Numbering");
		setResizable(false);

		showCheckBox = new JCheckBox("Show page numbers in this section");
		fontCombo = new JComboBox(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
		// Sizes run 4 to 144 in steps of 1, starting at 12. The first-page spinner below runs 1 to
		// 9999.
		sizeSpinner = new JSpinner(new SpinnerNumberModel(12, 4, 144, 1));
		colorButton = new JButton("Color...");
		// Indexes in this combo are PageNumberLocation ordinals, so LOCATION_NAMES must stay in
		// the enum's order.
		locationCombo = new JComboBox(LOCATION_NAMES);
		firstPageSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 9999, 1));
		okButton = new JButton("OK");
		cancelButton = new JButton("Cancel");

		colorButton.setFocusable(false);
		colorButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				colorButtonActionPerformed(evt);
			}
		});
		showCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				enableControls();
			}
		});
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				okButtonActionPerformed(evt);
			}
		});
		cancelButton.setFocusable(false);
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				setVisible(false);
			}
		});

		JPanel optionsPanel = new JPanel(new GridBagLayout());
		optionsPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
		GridBagConstraints gbc = new GridBagConstraints();
		// The check box spans both columns of row 0. addRow then fills rows 1 to 5 with a label in
		// column 0 and its control in column 1.
		gbc.gridwidth = 2;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(0, 0, 8, 0);
		optionsPanel.add(showCheckBox, gbc);
		addRow(optionsPanel, 1, "Font:", fontCombo);
		addRow(optionsPanel, 2, "Size:", sizeSpinner);
		addRow(optionsPanel, 3, "Color:", colorButton);
		addRow(optionsPanel, 4, "Location:", locationCombo);
		addRow(optionsPanel, 5, "Number 1 is on page:", firstPageSpinner);

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(cancelButton);
		buttonPanel.add(okButton);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(optionsPanel, BorderLayout.CENTER);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		new SetDialogDefault(this, okButton);
		pack();
	}

	/**
	 * The label is right-aligned against its left-aligned control, with 5 pixels between them.
	 */
	private static void addRow(JPanel panel, int row, String label, JComponent control) {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridy = row;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.insets = new Insets(2, 0, 2, 5);
		panel.add(new JLabel(label), gbc);
		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = row;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(2, 0, 2, 0);
		panel.add(control, gbc);
	}

	/**
	 * Shows the section's current settings; a section without page numbers starts from the values
	 * PageNumberAction gives a new one.
	 */
	private void setupValues() {
		String fontName = "Serif";
		int fontSize = 12;
		PageNumber.PageNumberLocation location = PageNumber.PageNumberLocation.LOWER_OUTSIDE;
		int firstPage = 0;
		boolean show = true;
		if (pageNumber != null) {
			// pageNumbers and numberOnFirstPage are read unconditionally. Each of the other
			// settings is read only when stored, so a missing one keeps the default above.
			show = pageNumber.getPropertyValueBoolean("pageNumbers");
			if (pageNumber.getPropertyValue("fontName") != null)
				fontName = pageNumber.getPropertyValue("fontName");
			if (pageNumber.getPropertyValue("fontSize") != null)
				fontSize = pageNumber.getPropertyValueInt("fontSize");
			if (pageNumber.getPropertyValue("fontColor") != null)
				fontColor = new Color(pageNumber.getPropertyValueInt("fontColor"));
			if (pageNumber.getPropertyValue("location") != null)
				location = PageNumber.PageNumberLocation.valueOf(pageNumber.getPropertyValue("location"));
			firstPage = pageNumber.getPropertyValueInt("numberOnFirstPage");
		}
		showCheckBox.setSelected(show);
		// A font name that is not an installed family is not in the model, and a non-editable
		// JComboBox ignores setSelectedItem for it.
		fontCombo.setSelectedItem(fontName);
		sizeSpinner.setValue(Integer.valueOf(fontSize));
		locationCombo.setSelectedIndex(location.ordinal());
		// A page's number is its position less numberOnFirstPage, so number 1 is on page
		// numberOnFirstPage + 1.
		firstPageSpinner.setValue(Integer.valueOf(firstPage + 1));
		colorButton.setForeground(fontColor);
		// Runs after the check box is set, so enabled state matches the loaded setting.
		enableControls();
	}

	private void enableControls() {
		// Hiding numbers greys out the other settings but keeps them, and OK still writes them.
		boolean enabled = showCheckBox.isSelected();
		fontCombo.setEnabled(enabled);
		sizeSpinner.setEnabled(enabled);
		colorButton.setEnabled(enabled);
		locationCombo.setEnabled(enabled);
		firstPageSpinner.setEnabled(enabled);
	}

	private void colorButtonActionPerformed(ActionEvent evt) {
		MMColorChooser chooser = new MMColorChooser(this, "Page Number Color", fontColor, null);
		chooser.setVisible(true);
		// A null result keeps the previous colour.
		Color color = chooser.getColor();
		if (color != null) {
			fontColor = color;
			colorButton.setForeground(fontColor);
		}
	}

	private void okButtonActionPerformed(ActionEvent evt) {
		// Without a section there is nowhere to store the settings, so the dialog stays open and
		// success stays false.
		if (section == null) {
			JOptionPane.showMessageDialog(this, "Select a section or one of its pages in the album tree first.",
					getTitle(), JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		if (pageNumber == null) {
			pageNumber = new PageNumber(section);
			section.addPageObject(pageNumber);
		}
		pageNumber.setPropertyValueBoolean("pageNumbers", showCheckBox.isSelected());
		pageNumber.setPropertyValue("fontName", (String) fontCombo.getSelectedItem());
		// fontSize is stored as the spinner's number in text. fontColor is stored as getRGB's
		// packed int, alpha included, and setupValues reads it back with new Color(int), which
		// ignores alpha.
		pageNumber.setPropertyValue("fontSize", String.valueOf(sizeSpinner.getValue()));
		pageNumber.setPropertyValueInt("fontColor", fontColor.getRGB());
		// Stored as the toString of the constant at the combo's index; setupValues reads it back
		// with valueOf.
		pageNumber.setPropertyValue("location",
				PageNumber.PageNumberLocation.values()[locationCombo.getSelectedIndex()].toString());
		// The inverse of setupValues. For example, a spinner value of 5 stores 4, which puts
		// number 1 on page 5.
		pageNumber.setPropertyValueInt("numberOnFirstPage", ((Integer) firstPageSpinner.getValue()).intValue() - 1);
		success = true;
		setVisible(false);
	}

	/**
	 * Created in initComponents; setupValues and the handlers need them built first.
	 */
	private JCheckBox showCheckBox;
	private JComboBox fontCombo;
	private JSpinner sizeSpinner;
	private JButton colorButton;
	private JComboBox locationCombo;
	private JSpinner firstPageSpinner;
	private JButton okButton;
	private JButton cancelButton;
}
