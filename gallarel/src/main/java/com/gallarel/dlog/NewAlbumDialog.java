/*
 * A modal dialog that collects a new album's name, folder and shape. When OK succeeds, it writes
 * them into a map the caller supplies and sets success. The constructor builds the layout in
 * jbInit and picks a starting folder from the shared Prefs. It then proposes a numbered default
 * name that isn't yet on disk. OK validates the name and location, then calls checkWriteAccess,
 * which creates the project folder. Only after that does it fill the map with the name, location
 * and a pixel Dimension. Three methods compute the Mac bundle extension the same way, so their
 * names stay consistent.
 */
package com.gallarel.dlog;

import com.gallarel.framework.ui.FadeDialog;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.model.ProjectUtils;
import com.gallarel.util.FileUtils;
import com.gallarel.util.Prefs;
import com.gallarel.util.Res;
import com.gallarel.util.SetDialogDefault;
import com.gallarel.util.Utility;
import com.gallarel.util.ValidCharsDocument;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;

public class NewAlbumDialog extends FadeDialog implements ActionListener {
    protected JTextField fileNameFld = new JTextField();
    protected JTextField locationFld = new JTextField();

    protected JRadioButton squareRB = new JRadioButton();
    protected JRadioButton landscapeRB = new JRadioButton();
    protected JRadioButton portraitRB = new JRadioButton();

    protected JButton cancelBtn = new JButton();
    protected JButton okButton = new JButton();

    /**
     * The caller's map receives three entries only on a successful OK: the name under a
     * resource-supplied key, plus projectLocation and projectSize. It is never cleared here, so
     * earlier entries stay.
     */
    protected Map<String, Object> map;
    /**
     * Set true only in the successful OK branch, just before hiding. Cancel and closing the window
     * leave it false.
     */
    public boolean success = false;

    public NewAlbumDialog(Frame owner, Map<String, Object> pMap) {
        super(owner);
        map = pMap;

        try {
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            jbInit();
            pack();

            // The null test must come first because validateLocation builds a File from the
            // string. The fallback is written back into the shared Prefs instance, not just into
            // this dialog.
            if (Prefs.getInstance().currDir == null || !validateLocation(Prefs.getInstance().currDir))
                Prefs.getInstance().currDir = ProjectUtils.getDefaultProjectLocation();

            locationFld.setText(Prefs.getInstance().currDir);
            // Must run after locationFld is filled, because setDefaultName reads the location to
            // probe for existing names.
            setDefaultName();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    protected void jbInit() throws Exception {
        setTitle(Res.get("AppName"));
        // Being modal, setVisible(true) blocks the caller until the dialog is hidden by Cancel, a
        // successful OK, or the close box.
        setModal(true);
        setResizable(false);
        // pack() in the constructor runs after this and resizes the window from the components'
        // preferred sizes, so this fixed size does not last.
        setSize(475, 495);

        DialogHeaderPanel header =
                new DialogHeaderPanel(Res.get("NewAlbumDlgTitle"),
                        Res.get("NewAlbumHeader"),
                        new ImageIcon(getClass().getResource("/images/dlg/album.png")));

        JPanel dlgPanel = new JPanel();
        JPanel projPanel = new JPanel();

        JLabel curProjLabel = new JLabel();
        JLabel locLable = new JLabel(Res.get("ProjLoc"));

        JPanel projLocPanel = new JPanel();

        JPanel sizePanel = new JPanel();
        JPanel squarePanel = new JPanel();
        JPanel landscapePanel = new JPanel();
        JPanel portraitPanel = new JPanel();

        JPanel squareBox = new JPanel();
        JPanel landscapeBox = new JPanel();
        JPanel portraitBox = new JPanel();

        JTextArea squareLabel = new JTextArea();
        JTextArea landscapeLabel = new JTextArea();
        JTextArea portraitLabel = new JTextArea();

        getContentPane().add(header, BorderLayout.NORTH);
        getContentPane().add(dlgPanel, BorderLayout.CENTER);

        // Read before any font is changed. It is the base for the bold radio-button fonts and the
        // descriptions, which are one point smaller.
        Font font = landscapeRB.getFont();

        dlgPanel.setLayout(new GridBagLayout());

        curProjLabel.setText(Res.get("ProjName"));
        projPanel.setLayout(new BoxLayout(projPanel, BoxLayout.X_AXIS));
        projLocPanel.setLayout(new BoxLayout(projLocPanel, BoxLayout.X_AXIS));

        sizePanel.setLayout(new GridLayout(3, 1, 0, 2));
        sizePanel.setBorder(BorderFactory.createTitledBorder(Res.get("AlbumShapeLbl")));

        // /////////////
        // Square Panel
        // /////////////
        squareRB.setText(Res.get("Dir_Square"));
        squareRB.setFont(new Font(font.getName(), Font.BOLD, font.getSize()));
        squareRB.setFocusable(false);

        squareLabel.setOpaque(false);
        squareLabel.setEditable(false);
        squareLabel.setText(Res.get("Scratch_SquareExp"));
        squareLabel.setLineWrap(true);
        squareLabel.setWrapStyleWord(true);
        squareLabel.setFont(new Font(font.getName(), Font.PLAIN, font.getSize() - 1));
        squareLabel.setFocusable(false);

        squareBox.setBackground(new Color(145, 176, 213));
        squareBox.setBorder(BorderFactory.createLineBorder(Color.black));

        squarePanel.setLayout(new GridBagLayout());

        // /////////////////
        // Landscape Panel
        // /////////////////
        landscapeRB.setText(Res.get("Dir_Landscape"));
        landscapeRB.setFont(new Font(font.getName(), Font.BOLD, font.getSize()));
        landscapeRB.setFocusable(false);

        landscapeLabel.setOpaque(false);
        landscapeLabel.setEditable(false);
        landscapeLabel.setText(Res.get("Scratch_LandscapeExp"));
        landscapeLabel.setLineWrap(true);
        landscapeLabel.setWrapStyleWord(true);
        landscapeLabel.setFont(new Font(font.getName(), Font.PLAIN, font.getSize() - 1));
        landscapeLabel.setFocusable(false);

        landscapeBox.setBackground(new Color(212, 219, 144));
        landscapeBox.setBorder(BorderFactory.createLineBorder(Color.black));

        landscapePanel.setLayout(new GridBagLayout());

        // ////////////////
        // portrait Panel
        // ////////////////
        portraitRB.setText(Res.get("Dir_Portrait"));
        portraitRB.setFont(new Font(font.getName(), Font.BOLD, font.getSize()));
        portraitRB.setFocusable(false);

        portraitLabel.setOpaque(false);
        portraitLabel.setEditable(false);
        portraitLabel.setText(Res.get("Scratch_PortraitExp"));
        portraitLabel.setLineWrap(true);
        portraitLabel.setWrapStyleWord(true);
        portraitLabel.setFont(new Font(font.getName(), Font.PLAIN, font.getSize() - 1));
        portraitLabel.setFocusable(false);

        portraitBox.setBackground(new Color(219, 144, 212));
        portraitBox.setBorder(BorderFactory.createLineBorder(Color.black));

        portraitPanel.setLayout(new GridBagLayout());

        // Add orientation radiobuttons to group
        ButtonGroup group = new ButtonGroup();
        group.add(squareRB);
        group.add(landscapeRB);
        group.add(portraitRB);
        // Square is preselected, although the OK handler's fallback dimensions when neither square
        // nor portrait is selected are the landscape ones.
        squareRB.setSelected(true);

        cancelBtn.addActionListener(this);
        okButton.addActionListener(this);
        cancelBtn.setText(Res.get("Cancel"));
        okButton.setText(Res.get("OK"));
        // OK starts disabled. setDefaultName enables it once a free name is proposed, and the key
        // listener below then keeps it in step with typing.
        okButton.setEnabled(false);
        Utility.equalSizes(new JButton[]{cancelBtn, okButton});

        // hook OK up for button as default on dialog
        new SetDialogDefault(this, okButton);

        // ////////////
        // put in panels
        // ////////////
        projPanel.add(curProjLabel);
        projPanel.add(Box.createHorizontalStrut(5));
        projPanel.add(fileNameFld);

        // Replacing the document means the setText call in setDefaultName also goes through
        // ValidCharsDocument.
        fileNameFld.setDocument(new ValidCharsDocument());
        fileNameFld.setPreferredSize(new Dimension(170, 28));
        projPanel.add(Box.createHorizontalStrut(150));

        // Selecting all on focus lets typing replace the proposed default name at once.
        fileNameFld.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                fileNameFld.selectAll();
            }
        });

        // Pressing Enter in the name field runs the same validation as clicking OK.
        fileNameFld.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                okBtn_actionPerformed(e);
            }
        });

        fileNameFld.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                // Only key releases update this. Whitespace-only text still enables OK, but
                // okBtn_actionPerformed rejects it after trimming.
                okButton.setEnabled(fileNameFld.getText().length() > 0);
            }
        });

        // The location can't be typed or focused, so the Browse button is the only way to change
        // it after the constructor.
        locationFld.setEditable(false);
        locationFld.setHighlighter(null);
        locationFld.setFocusable(false);
        locationFld.setBackground(UIManager.getColor("control"));
        locationFld.setFont(new Font("SansSerif", Font.PLAIN, 11));

        projLocPanel.add(locLable);
        projLocPanel.add(Box.createHorizontalStrut(5));
        projLocPanel.add(locationFld);

        JButton browseBtn = new JButton();
        ImageIcon icon = new ImageIcon(getClass().getResource("/images/open.gif"));

        browseBtn.setIcon(icon);
        browseBtn.setPreferredSize(new Dimension(22, 20));
        browseBtn.setMinimumSize(new Dimension(22, 20));
        browseBtn.setMaximumSize(new Dimension(22, 20));
        browseBtn.setFocusable(false);

        browseBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                browseBtn_actionPerformed(e);
            }
        });

        projLocPanel.add(Box.createHorizontalGlue());
        projLocPanel.add(browseBtn);

        Box buttonBox = Box.createHorizontalBox();
        buttonBox.add(Box.createGlue());
        buttonBox.add(cancelBtn);
        buttonBox.add(Box.createHorizontalStrut(5));
        buttonBox.add(okButton);

        // /////////////
        // Put controls in sizeBox
        // /////////////

        sizePanel.add(squarePanel);
        sizePanel.add(portraitPanel);
        sizePanel.add(landscapePanel);

        landscapePanel.add(landscapeRB, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, new Insets(1, 5, 0, 0), 0, 0));

        landscapePanel.add(landscapeLabel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(0, 28, 1, 0), 0, 0)); // WEST

        landscapePanel.add(landscapeBox, new GridBagConstraints(1, 0, 1, 2, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, new Insets(1, 10, 1, 10), 60, 45));

        squarePanel.add(squareRB, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, new Insets(1, 5, 0, 0), 0, 0));

        squarePanel.add(squareLabel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(0, 28, 1, 0), 0, 0)); // WEST

        squarePanel.add(squareBox, new GridBagConstraints(1, 0, 1, 2, 0.0, 0.0, GridBagConstraints.NORTHEAST,
                GridBagConstraints.NONE, new Insets(1, 10, 1, 10), 60, 60));

        portraitPanel.add(portraitRB, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, new Insets(1, 5, 0, 113), 0, 0));

        portraitPanel.add(portraitLabel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(0, 28, 1, 0), 0, 0)); // WEST

        portraitPanel.add(portraitBox, new GridBagConstraints(1, 0, 1, 2, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, new Insets(1, 10, 1, 24), 46, 60));

        // /////
        // put controls on dlgBox
        // /////
        dlgPanel.add(projPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH, new Insets(15, 15, 10, 10), 0, 0));

        dlgPanel.add(projLocPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 15, 10, 10), 0, 0));

        dlgPanel.add(sizePanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH, new Insets(0, 10, 0, 10), 0, 0));

        dlgPanel.add(buttonBox, new GridBagConstraints(0, 4, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
    }

    // ------------------------------------------------------------------------------------------
    // ActionListener implementation
    // ------------------------------------------------------------------------------------------
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == cancelBtn) {
            // Cancel only hides the dialog. success stays false and the map is not touched.
            setVisible(false);
        } else if (e.getSource() == okButton) {
            okBtn_actionPerformed(e);
        }
    }

    protected void browseBtn_actionPerformed(ActionEvent e) {

        // Opening in the parent folder shows the current location as an entry. If the path has no
        // parent, getParentFile gives null and JFileChooser falls back to its default directory.
        JFileChooser chooser = new JFileChooser(new File(getProjectLocation()).getParentFile());
        chooser.setFileHidingEnabled(true);
        chooser.setMultiSelectionEnabled(false);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setApproveButtonText(Res.get("SelectFolder"));

        // The chosen folder isn't checked here; validateLocation checks it when OK is pressed.
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
            locationFld.setText(chooser.getSelectedFile().getAbsolutePath());
    }

    protected String getProjectLocation() {
        return locationFld.getText();
    }

    protected String getProjectName() {
        // The trimmed name gets the bundle extension (Mac with the feature on) and the project
        // extension. The exception is a name that already ends with the project extension,
        // compared case-insensitively; then neither is added. For example, "Trip" becomes "Trip" +
        // bndlExt + project_ext.
        String projName = fileNameFld.getText().trim();

        // First, we need to check to see about making this project an album
        // package instead of a project document.
        String bndlExt = "";
        if (Utility.isMacOS()) {
            if (FeatureMap.getInstance().get("ProjectBundleExtensions"))
                bndlExt = Res.get("supported.bundle_ext");
        }
        // Add the bundle extension (if any) and the project extension
        // when the name doesn't already end with the project extension
        if (!FileUtils.getExtension(projName).equalsIgnoreCase(Res.get("project_ext")))
            projName = projName + bndlExt + Res.get("project_ext");

        return projName;
    }

    // Figure out what project name to start with
    private void setDefaultName() {
        // This reads locationFld, so the constructor must set the location before calling here.
        String path = getProjectLocation();

        String bndlExt = "";

        if (Utility.isMacOS()) {
            if (FeatureMap.getInstance().get("ProjectBundleExtensions")) {
                bndlExt = Res.get("supported.bundle_ext");
            }
        }

        // Pick the first numbered name that doesn't exist yet in the location
        boolean done = false;
        // Starting at 1, each pass builds the default name for index and tests name+bndlExt in the
        // location. If the names for 1 and 2 exist, the field gets the one for 3. Because this is
        // the same file checkWriteAccess will create, the proposal passes that check unless
        // something appears meanwhile.
        int index = 1;

        while (!done) {
            String name = Utility.buildString(Res.get("DefaultAlbumName"), "" + index);
            File file = new File(path, name + bndlExt);

            if (!file.exists()) {
                fileNameFld.setText(name);
                okButton.setEnabled(true);
                done = true;
            }

            // The increment also runs after a free name is found, but the loop ends right after,
            // so it has no effect.
            index++;
        }
    }

    protected void okBtn_actionPerformed(ActionEvent e) {
        // make sure they typed in a name for the project
        if (fileNameFld.getText().trim().length() == 0) {
            JOptionPane.showMessageDialog(this, Res.get("New_MustHaveNameMsg"), "", JOptionPane.WARNING_MESSAGE);
        }
        // make sure the name is shorter than 28 characters
        else if (fileNameFld.getText().length() >= 28) {
            JOptionPane.showMessageDialog(this, Res.get("New_NameTooLongMsg"), "", JOptionPane.WARNING_MESSAGE);
        }

        else if (!validateLocation(getProjectLocation()))
            JOptionPane.showMessageDialog(this, Res.get("New_BadLocationMsg"), "", JOptionPane.WARNING_MESSAGE);
        else if (checkWriteAccess(getProjectLocation(), fileNameFld.getText().trim())) {

            // The name key comes from resources, while the other two keys are literals. Readers of
            // the map must use the same Res lookup.
            map.put(Res.get("dialog.instaMix.field.name.projectName"), getProjectName());
            map.put("projectLocation", getProjectLocation());

            // add dimension to the map
            int w = 3300;
            int h = 2550;

            if (squareRB.isSelected()) {
                w = 3600;
                h = 3600;
            } else if (portraitRB.isSelected()) {
                w = 2550;
                h = 3300;
            }
            map.put("projectSize", new Dimension(w, h));

            // Set before hiding, so the flag is already true when the blocked setVisible(true) in
            // the caller returns.
            success = true;
            setVisible(false);
        } else if (!new File(getProjectLocation()).canWrite()) {
            JOptionPane.showMessageDialog(this, Res.get("New_BadLocationMsg"), "", JOptionPane.WARNING_MESSAGE);
        } else {
            // The message is built from the untrimmed field text, not from the full project name
            // with its extensions.
            String msg = Utility.buildString(Res.get("New_NameExistsMsg"), fileNameFld.getText());

            JOptionPane.showMessageDialog(this, msg, "", JOptionPane.WARNING_MESSAGE);
        }

        // Runs after every outcome, including the success path where the dialog is already hidden,
        // so a failed attempt leaves the user in the name field.
        fileNameFld.requestFocus();
    }

    protected boolean validateLocation(String location) {
        boolean valid = false;
        // This expects a non-null path. The constructor checks for a null saved directory before
        // calling this.
        File dir = new File(location);
        // A path to a regular file or to nothing gives false. Only an existing directory is
        // accepted.
        if (dir.isDirectory() && dir.exists())
            valid = true;

        return valid;
    }

    /**
     * Despite the name, this creates the project folder as a side effect. It returns true only
     * when nothing with this name (plus the bundle extension, if any) existed yet and mkdirs
     * succeeded. If the name is already taken, it returns false, and the caller reports that as
     * "name exists" unless the location cannot be written to.
     */
    protected boolean checkWriteAccess(String pathname, String filename) {
        String bndlExt = "";

        // First, we need to check to see about making this project an album
        // package instead of a project document.
        if (Utility.isMacOS()) {
            if (FeatureMap.getInstance().get("ProjectBundleExtensions")) {
                bndlExt = Res.get("supported.bundle_ext");
            }
        }

        // The name gets only the bundle extension, matching what setDefaultName probes, not the
        // project extension that getProjectName adds.
        File f = new File(pathname, filename + bndlExt);
        if (!f.exists()) {
            // mkdirs would also create missing parent folders. Callers reach here only after
            // validateLocation has confirmed that pathname is a directory.
            return f.mkdirs();
        } else {
            return false;
        }
    }

}
