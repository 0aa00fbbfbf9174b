/*
 * Collects a project name and the parent folder it will be created in, proposes a name that is
 * still free there, and rejects a name that already exists. The constructor settles the location
 * first and only then derives the default name, so the free-name search probes the final folder.
 * After construction the read-only location field changes only through the browse handler or
 * reset. The browse handler also records the chosen folder in Prefs, which the next instance of
 * this page starts from.
 */
package com.gallarel.dlog.themes;

import com.gallarel.dlog.wizard.SRWizardPage;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.model.ProjectUtils;
import com.gallarel.util.InvalidCharacterKeyAdapter;
import com.gallarel.util.Prefs;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;
import com.gallarel.util.ValidCharsDocument;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

/**
 * Page for entering the album name and location
 */

public class ProjNamePanel extends SRWizardPage implements FocusListener {
    protected JTextField projectNameFld = new JTextField();
    protected JTextField projectLocationFld = new JTextField();
    /**
     * Holds all of the page's controls at absolute positions; renderingPage retitles its titled
     * border.
     */
    private JPanel contents;

    public ProjNamePanel() {
        try {
            setWizardPageBackgroundColor(Color.WHITE);
            jbInit();

            // Try to make the last directory used the current directory
            //
            projectLocationFld.setText(ProjectUtils.getDefaultProjectLocation());
            // A remembered directory replaces the default only when it still exists and is
            // writable; otherwise the ProjectUtils default stays.
            if (Prefs.getInstance().currDir != null) {
                File defaultLoc = new File(Prefs.getInstance().currDir);
                if (defaultLoc.exists() && defaultLoc.canWrite()) {
                    projectLocationFld.setText(Prefs.getInstance().currDir);
                }
            }

            // Must run after the location is settled, because it probes that folder for names that
            // are not taken.
            setDefaultName();

        } catch (Exception ex) {
            // Any failure during setup is printed and swallowed, which can leave the page only
            // partly built.
            ex.printStackTrace();
        }
    }

    //Component initialization
    protected void jbInit() throws Exception {
        Font f = new Font("SansSerif", Font.BOLD, 13);
        Color c = new Color(75, 128, 151);

        // Null layout: every child below is placed with explicit bounds inside a preferred 480x360
        // area.
        this.contents = new JPanel(null);
        this.contents.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), "Current Theme: ", TitledBorder.LEFT, TitledBorder.TOP, f, c));
        this.contents.setPreferredSize(new Dimension(480, 360));

        JLabel messageLbl = new JLabel();
        messageLbl.setText(Res.get("Mix_ProjectNameMsg"));
        messageLbl.setBounds(10, 35, 420, 40);
        messageLbl.setFont(headerFont);

        JLabel explainLbl = new JLabel();
        explainLbl.setText(Res.get("MixNameMsg"));
        explainLbl.setBounds(10, 90, 320, 20);

        this.projectNameFld.setBounds(9, 115, 301, 22);
        this.projectNameFld.addKeyListener(new InvalidCharacterKeyAdapter(projectNameFld));
        this.projectNameFld.setDocument(new ValidCharsDocument());
        this.projectNameFld.setName(Res.get("dialog.instaMix.field.name.projectName"));

        JLabel projectLocLbl = new JLabel();
        projectLocLbl.setBounds(10, 155, 301, 22);
        projectLocLbl.setText(Res.get("LocationLbl"));

        projectLocationFld.setBounds(9, 180, 475, 22);
        // Read-only and unfocusable, so the user can change the location only with the browse
        // button.
        projectLocationFld.setEditable(false);
        projectLocationFld.setBackground(UIManager.getColor("control"));
        projectLocationFld.setHighlighter(null); // make it look like a label
        projectLocationFld.setFocusable(false);  // don't tab here
        projectLocationFld.setName("projectLocation");

        JButton browseBtn = new JButton(Res.get("Mix_ChangeLocationBtn"));
        browseBtn.setSize(browseBtn.getPreferredSize());
        // Right-aligns the button with the location field, 2 pixels below it. The field's right
        // edge is 9+475=484, so x is 484 minus the button width, and y is 180+22+2=204.
        browseBtn.setLocation(projectLocationFld.getX() + projectLocationFld.getWidth() - browseBtn.getWidth(), projectLocationFld.getY() + projectLocationFld.getHeight() + 2);
        browseBtn.setFocusable(false); // don't tab here
        browseBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                browseBtn_actionPerformed(e);
            }
        });

        contents.add(messageLbl);
        contents.add(explainLbl);
        contents.add(projectNameFld);
        contents.add(projectLocLbl);
        contents.add(projectLocationFld);
        contents.add(browseBtn);

        // The fixed-layout panel fills the whole page through one GridBag cell with both weights
        // set to 1.
        this.setLayout(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.weighty = 1.0;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.BOTH;

        this.add(contents, gbc);

        addFocusListener(this);
    }

    //
    // from the FocusListener
    //
    public void focusGained(FocusEvent e) {
        // Focus that reaches the page itself is handed on to the name field. Selecting all lets
        // typing replace the proposed default name.
        projectNameFld.requestFocus();
        projectNameFld.selectAll();
    }

    public void focusLost(FocusEvent e) {
    }

    public static String getDescription() {
        return Res.get("Mix_AlbumName");
    }

    public void renderingPage() {
        super.renderingPage();
        // The theme comes from shared wizard data under the key "theme". When it is absent, the
        // border keeps its bare "Current Theme: " title.
        File file = (File) getWizardData("theme");

        if (file != null) {
            ((TitledBorder) contents.getBorder()).setTitle("Current Theme: " + file.getName());
        }
    }

    /**
     * Returns null when the page is valid and a message otherwise, and reports an empty name
     * before any file-system check. The existence test goes through getProjectName, so it checks
     * the exact path, bundle extension included, that would be created.
     */
    protected String validateContents(Component component, Object event) {
        // test both name and location.. if name is empty just return name was empty error
        if (projectNameFld.getDocument().getLength() == 0)
            return Res.get("ProjNamePanel.EnterName");

        if (new File(getProjectLocation(), getProjectName()).exists()) {
            return Res.get("NameExistsMsg");
        }

        return null;
    }

    public void reset() {
        projectNameFld.setText("");
        // Restores the built-in default location rather than the remembered Prefs directory, and
        // leaves the name empty instead of proposing a new default.
        projectLocationFld.setText(ProjectUtils.getDefaultProjectLocation());
    }

    public String getProjectName() {
        String bndlExt = "";
        // On macOS, with the ProjectBundleExtensions feature enabled, the bundle extension from
        // resources is appended; the text field holds only the bare name.
        if (Utility.isMacOS() && FeatureMap.getInstance().get("ProjectBundleExtensions")) {
            bndlExt = Res.get("supported.bundle_ext");
        }

        // Spaces the user typed around the name are dropped before the extension is added.
        return projectNameFld.getText().trim() + bndlExt;
    }

    public String getProjectLocation() {
        return projectLocationFld.getText();
    }

    private void setDefaultName() {
        String path = getProjectLocation();

        // Uses the same extension rule as getProjectName, so the probed paths match what
        // validation will test.
        String bndlExt = "";
        if (Utility.isMacOS() && FeatureMap.getInstance().get("ProjectBundleExtensions")) {
            bndlExt = Res.get("supported.bundle_ext");
        }

        // try to get a non-conflicting name by appending an increasing index
        boolean done = false;
        int index = 1;
        // Tries indexes 1, 2, 3 and so on until nothing exists at that path. For example, if the
        // names built from 1 and 2 exist, index 3 is used. The field receives the name without the
        // extension.
        while (!done) {
            String name = Utility.buildString(Res.get("DefaultAlbumName"), "" + index);
            File file = new File(path, name + bndlExt);
            if (!file.exists()) {
                projectNameFld.setText(name);
                done = true;
            }
            index++;
        }
    }

    //
    // Handlers
    //

    /*
     * Brings up a folder chooser and sets the chosen location in the dialog
     */
    protected void browseBtn_actionPerformed(ActionEvent e) {
        // The chooser opens in the parent of the current location, so the current folder shows as
        // an entry that can be picked again.
        JFileChooser chooser = new JFileChooser(new File(getProjectLocation()).getParentFile());

        chooser.setFileHidingEnabled(true);
        chooser.setMultiSelectionEnabled(false);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setApproveButtonText(Res.get("SelectFolder"));

        int rc = chooser.showOpenDialog(this);
        if (rc == JFileChooser.APPROVE_OPTION) {
            // Only an approved choice is stored. Saving it in Prefs makes it the starting location
            // the next time this page is built, if it is still writable. The default name is not
            // recomputed for the new folder.
            Prefs.getInstance().currDir = chooser.getSelectedFile().getAbsolutePath();
            projectLocationFld.setText(chooser.getSelectedFile().getAbsolutePath());
        }
    }
}
