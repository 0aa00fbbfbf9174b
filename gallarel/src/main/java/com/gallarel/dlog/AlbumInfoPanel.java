/*
 * A Swing form that shows a project's album details and lets the user edit them. The constructor
 * builds the layout first, then fills it from the project held by the main dialog's commander. The
 * author, title, date and notes fields are editable, while the theme, size and type values are
 * read-only labels. saveProjectInfo writes the edited fields and the cover choice back to the
 * Project it is given and marks the main dialog's project as dirty. The values are read from the
 * global project but written to the argument, so callers should pass that same project.
 */
package com.gallarel.dlog;

import com.gallarel.framework.Builder;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.model.Project;
import com.gallarel.util.FileUtils;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.MessageFormat;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;

/**
 * Two-column form: captions sit in column 0 and values in column 1, with one row per property and
 * a filler row at the bottom.
 */
public class AlbumInfoPanel extends JPanel {
    private JLabel albumSizeFld;
    private JLabel albumSizeLabel;
    private JLabel albumTypeFld;
    private JLabel albumTypeLabel;
    private JTextField authorField;
    private JLabel authorLabel;
    private JLabel currentThemeFld;
    private JLabel currentThemeLabel;
    private JTextField dateField;
    private JLabel dateLabel;
    /**
     * Occupies the last grid row and takes all spare vertical space, so the visible rows stay
     * packed at the top.
     */
    private Box.Filler filler1;
    private JScrollPane jScrollPane1;
    private JTextArea notesArea;
    private JLabel notesLabel;
    private JLabel originalThemeFld;
    private JLabel originalThemeLabel;
    /**
     * Its checked state is the inverse of the bookHasNonPhotoCover property, and its visibility
     * decides whether saveProjectInfo writes that property at all.
     */
    private JCheckBox photoCoverCheck;
    private JTextField titleField;
    private JLabel titleLabel;

    /**
     * Creates new form AlbumInfoPanel
     */
    public AlbumInfoPanel() {
        // Must run before populateFields, because every field stays null until initComponents
        // creates it.
        initComponents();
        populateFields();
    }

    /**
     * Requires a project to be open on the main dialog's commander. Text fields receive raw
     * property values, and missing or derived values are replaced by display text.
     */
    private void populateFields() {
        Project project = Builder.mainDialog.getCommander().project;
        String author = project.getPropertyValue("albumAuthor");
        String title = project.getPropertyValue("title");
        String date = project.getPropertyValue("year");
        String notes = project.getPropertyValue("albumNotes");
        String quickmix = project.getPropertyValue("originalTheme");
        String theme = project.getPropertyValue("projectTheme");
        
        authorField.setText(author);
        titleField.setText(title);
        dateField.setText(date);
        notesArea.setText(notes);
        // A missing original theme is shown as the literal text Unknown.
        if (quickmix == null) quickmix = "Unknown";
        originalThemeFld.setText(quickmix);
        // With no projectTheme property, the label shows the resource string
        // dialog.startingPoints.task.scratch instead of a file name.
        if (theme == null) {
            currentThemeFld.setText(Res.get("dialog.startingPoints.task.scratch"));
        } else {
            // The stored theme is a path, and only its file-name part is shown.
            theme = FileUtils.getFileNameFromPath(theme);
            currentThemeFld.setText(theme);
        }
        // Each dimension of the maximum print size is divided by 300 to get the displayed size,
        // for example 2400 by 3000 becomes 8.0 and 10.0.
        Dimension maxSize = ProjectDefines.getMaxPrintSize();
        double w = maxSize.getWidth()/300d;
        double h = maxSize.getHeight()/300d;
        String wStr = String.valueOf(w);
        // A whole number drops its ".0" through the int cast, so 8.0 shows as "8", while 8.5 keeps
        // its fraction. The result is shown as "8x10".
        if (wStr.endsWith(".0")) {
            wStr = String.valueOf((int)w);
        }
        String hStr = String.valueOf(h);
        if (hStr.endsWith(".0")) {
            hStr = String.valueOf((int)h);
        }
        
        albumSizeFld.setText(wStr + "x" + hStr);
        
        // When the feature flag is off the checkbox is hidden for every type. The BOOK branch
        // below never makes it visible again.
        if (!FeatureMap.getInstance().get("BooksCanShowCovers")) {
            photoCoverCheck.setVisible(false);
        }
        
        String type = project.getPropertyValue("projectType");
        if (type != null) {
            // Enum valueOf throws IllegalArgumentException when the stored string is not exactly a
            // ProjectType constant name.
            ProjectDefines.ProjectType pType = ProjectDefines.ProjectType.valueOf(type);
            albumTypeFld.setText(ProjectDefines.toTypeString(pType));
            if (pType != ProjectDefines.ProjectType.BOOK) {
                photoCoverCheck.setVisible(false);
            } else {
                // The checkbox reads as "has photo cover", so it is checked when the property
                // bookHasNonPhotoCover is false.
                photoCoverCheck.setSelected(!project.getPropertyValueBoolean("bookHasNonPhotoCover"));
            }
        } else {
            // Without a projectType both the caption and the value are hidden. The checkbox keeps
            // whatever visibility the feature flag gave it.
            albumTypeLabel.setVisible(false);
            albumTypeFld.setVisible(false);
        }
    }
    
    /**
     * Each text field maps to one property. Non-empty text is stored, and empty text removes the
     * property rather than storing an empty string.
     */
    public void saveProjectInfo(Project project) {
        String value = authorField.getText();
        if (value != null && value.length() > 0) {
            project.setPropertyValue("albumAuthor",value);
        } else {
            project.removeProperty("albumAuthor");
        }
        value = titleField.getText();
        if (value != null && value.length() > 0) {
            project.setPropertyValue("title",value);
        } else {
            project.removeProperty("title");
        }
        value = dateField.getText();
        if (value != null && value.length() > 0) {
            project.setPropertyValue("year",value);
        } else {
            project.removeProperty("year");
        }
        value = notesArea.getText();
        if (value != null && value.length() > 0) {
            project.setPropertyValue("albumNotes",value);
        } else {
            project.removeProperty("albumNotes");
        }
        
        // isVisible is the checkbox's own visible flag, which populateFields cleared unless the
        // feature is on and the type is BOOK. Only then is the cover property written, inverted
        // back from the checked state.
        if (photoCoverCheck.isVisible()) {
            project.setPropertyValueBoolean("bookHasNonPhotoCover", !photoCoverCheck.isSelected());
        }
        // The project is marked dirty on every call, even when no value changed.
        Builder.mainDialog.setProjectDirty();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        // Each component is created here and then placed with a fresh GridBagConstraints. Captions
        // are right-aligned in column 0, and values fill horizontally in column 1.
        authorLabel = new JLabel();
        authorField = new JTextField();
        titleLabel = new JLabel();
        titleField = new JTextField();
        dateLabel = new JLabel();
        dateField = new JTextField();
        notesLabel = new JLabel();
        jScrollPane1 = new JScrollPane();
        notesArea = new JTextArea();
        originalThemeLabel = new JLabel();
        originalThemeFld = new JLabel();
        currentThemeLabel = new JLabel();
        currentThemeFld = new JLabel();
        albumSizeLabel = new JLabel();
        albumSizeFld = new JLabel();
        albumTypeLabel = new JLabel();
        albumTypeFld = new JLabel();
        photoCoverCheck = new JCheckBox();
        // The filler has a minimum size of 0x10, a preferred size of 10x10 and a maximum size of
        // 32767x10, so it stretches wide but stays 10 pixels tall.
        filler1 = new Box.Filler(new Dimension(0, 10), new Dimension(10, 10), new Dimension(32767, 10));

        setLayout(new GridBagLayout());

        // The resource text passes through MessageFormat with no arguments, so its apostrophe
        // quoting and escapes are processed before display.
        authorLabel.setText(MessageFormat.format(Res.get("AuthorLabel"), new Object[] {}));
        // The first row leaves gridx and gridy at RELATIVE, so the author field is placed just
        // right of its label in row 0. Later rows set explicit cells.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.LINE_END;
        gridBagConstraints.insets = new Insets(10, 10, 10, 5);
        add(authorLabel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(10, 0, 10, 10);
        add(authorField, gridBagConstraints);

        titleLabel.setText(MessageFormat.format(Res.get("TitleLabel"), new Object[] {}));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.LINE_END;
        gridBagConstraints.insets = new Insets(0, 0, 10, 5);
        add(titleLabel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(0, 0, 10, 10);
        add(titleField, gridBagConstraints);

        dateLabel.setText(MessageFormat.format(Res.get("DatesLabel"), new Object[] {}));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.LINE_END;
        gridBagConstraints.insets = new Insets(0, 0, 10, 5);
        add(dateLabel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(0, 0, 10, 10);
        add(dateField, gridBagConstraints);

        notesLabel.setText(MessageFormat.format(Res.get("NotesLabel"), new Object[] {}));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_END;
        gridBagConstraints.insets = new Insets(0, 0, 0, 5);
        add(notesLabel, gridBagConstraints);

        // The vertical scrollbar is always shown, so the width of the notes area does not jump
        // when its text starts to overflow.
        jScrollPane1.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

        // The preferred size is 20 columns by 5 rows, and long lines wrap at word boundaries
        // instead of scrolling sideways.
        notesArea.setColumns(20);
        notesArea.setLineWrap(true);
        notesArea.setRows(5);
        notesArea.setWrapStyleWord(true);
        jScrollPane1.setViewportView(notesArea);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        // This is the only non-zero weightx in the layout, so column 1 takes all extra width. The
        // other value cells fill horizontally to match it.
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 0, 10, 10);
        add(jScrollPane1, gridBagConstraints);

        originalThemeLabel.setText(MessageFormat.format(Res.get("OriginalThemeLbl"), new Object[] {}));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
        gridBagConstraints.insets = new Insets(0, 10, 10, 5);
        add(originalThemeLabel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(0, 0, 10, 10);
        add(originalThemeFld, gridBagConstraints);

        currentThemeLabel.setText(MessageFormat.format(Res.get("CurrentThemeLbl"), new Object[] {}));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.anchor = GridBagConstraints.LINE_END;
        gridBagConstraints.insets = new Insets(0, 10, 10, 5);
        add(currentThemeLabel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(0, 0, 10, 10);
        add(currentThemeFld, gridBagConstraints);

        albumSizeLabel.setText(MessageFormat.format(Res.get("AlbumPropertiesDialog.ProjectSize"), new Object[] {}));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.anchor = GridBagConstraints.LINE_END;
        gridBagConstraints.insets = new Insets(0, 0, 10, 5);
        add(albumSizeLabel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(0, 0, 10, 10);
        add(albumSizeFld, gridBagConstraints);

        albumTypeLabel.setText(MessageFormat.format(Res.get("AlbumPropertiesDialog.ProjectType"), new Object[] {}));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.anchor = GridBagConstraints.LINE_END;
        gridBagConstraints.insets = new Insets(0, 0, 0, 5);
        add(albumTypeLabel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(0, 0, 0, 10);
        add(albumTypeFld, gridBagConstraints);

        // Non-opaque, so the panel's background shows through behind the checkbox.
        photoCoverCheck.setText(MessageFormat.format(Res.get("AlbumPropertiesDialog.info.hasPhotoCover"), new Object[] {}));
        photoCoverCheck.setOpaque(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(0, 0, 0, 10);
        add(photoCoverCheck, gridBagConstraints);

        // The filler spans both columns and has the only non-zero weighty, so any extra height
        // collects in this bottom row.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 9;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weighty = 1.0;
        add(filler1, gridBagConstraints);
    }


}
