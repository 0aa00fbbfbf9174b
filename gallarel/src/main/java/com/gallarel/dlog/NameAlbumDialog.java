/*
 * Modal dialog that asks for an album name and a parent folder, and reports acceptance through the
 * public success flag. The constructor builds the widgets and fills the folder from the given path
 * or the current-directory preference. It then either strips a bundle extension from a given name
 * or picks the first free numbered default name. OK and Enter in the name field run the same
 * validation. Callers then read getProjectLocation and getProjectName, the latter adding the
 * bundle extension on macOS when the feature flag is on.
 */
package com.gallarel.dlog;

import com.gallarel.framework.ui.FadeDialog;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.util.FileUtils;
import com.gallarel.util.Prefs;
import com.gallarel.util.Res;
import com.gallarel.util.SetDialogDefault;
import com.gallarel.util.Utility;
import com.gallarel.util.ValidCharsDocument;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

public class NameAlbumDialog extends FadeDialog implements ActionListener {
    protected JTextField fileNameFld = new JTextField();
    protected JTextField locationFld = new JTextField();
    protected JButton cancelBtn = new JButton();
    protected JButton okButton = new JButton();
    /**
     * Name field text as it stood when the constructor finished; OK accepts an already-existing
     * target only when the trimmed entry matches this exactly.
     */
    private String startName;
    
    /**
     * Set true only on a passing OK; Cancel, closing the window, or a failed check leave it false,
     * so callers read it after the modal dialog returns.
     */
    public boolean success = false;
    
    public NameAlbumDialog(Frame mainWin, String path, String name) {
        super(mainWin);
        try {
            this.setDefaultCloseOperation( WindowConstants.DISPOSE_ON_CLOSE );
            // Widgets must exist before the fields are filled below, and pack then replaces the
            // fixed size set in jbInit with the preferred size.
            this.jbInit();
            this.pack();

            // The location is set before the name because setDefaultName probes that folder for
            // existing albums.
            if (path == null)
                locationFld.setText(Prefs.getInstance().currDir);
            else
                locationFld.setText(path);

            if (name == null)
                setDefaultName();
            else {
                // A name carrying the bundle extension is shown without it; getProjectName adds it
                // back only on macOS with the feature enabled, so elsewhere the result lacks it.
                if (name.endsWith(Res.get("supported.bundle_ext")))
                    name = FileUtils.getFileNameExtensionRemoved(name);

                fileNameFld.setText(name);
            }
            
			// Captured after both branches, so it holds the stripped or generated name rather than
			// the raw argument.
			startName = fileNameFld.getText();
        }
        catch( Exception e ) { e.printStackTrace(); }
    }

    protected void jbInit() throws Exception {
        this.setTitle(Res.get("NewAlbumDlgTitle"));
        this.setModal(true);
        this.setResizable(false);
        // This size is overridden by the pack call the constructor makes after jbInit.
        this.setSize(475, 495);

        this.getContentPane().add(new DialogHeaderPanel(Res.get("NewAlbumDlgTitle"),
                              Res.get("NewAlbumNameHeader"),
                              new ImageIcon(this.getClass().
                                            getResource("/images/dlg/album.png"))),
                                  BorderLayout.NORTH);

        JPanel panel = new JPanel();
        JPanel namePanel = new JPanel();
        JLabel locLable = new JLabel(Res.get("ProjLoc"));
        JPanel locPanel = new JPanel();
        JLabel label = new JLabel();

        this.getContentPane().add(panel, BorderLayout.CENTER);
        panel.setLayout(new GridBagLayout());

        label.setText(Res.get("ProjName"));

        namePanel.setLayout(new BoxLayout(namePanel, BoxLayout.X_AXIS));
        locPanel.setLayout(new BoxLayout(locPanel, BoxLayout.X_AXIS));

        cancelBtn.addActionListener(this);
        okButton.addActionListener(this);
        cancelBtn.setText(Res.get("Cancel"));
        okButton.setText(Res.get("OK"));
        Utility.equalSizes(new JButton[] { cancelBtn, okButton });

        new SetDialogDefault(this, okButton);

        namePanel.add(label);
        namePanel.add(Box.createHorizontalStrut(5));
        namePanel.add(fileNameFld);
        fileNameFld.setDocument(new ValidCharsDocument());
        fileNameFld.setPreferredSize(new Dimension(170, 28));
        namePanel.add(Box.createHorizontalStrut(150));

        // Selecting everything on focus lets typing replace the whole suggested name in one go.
        fileNameFld.addFocusListener(new FocusAdapter() {
            public void focusGained( FocusEvent e) {
                fileNameFld.selectAll();
            }
        });

        fileNameFld.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                okBtn_actionPerformed(e);
            }
        });

        // OK is disabled while the field is empty, but whitespace-only text keeps it enabled;
        // okBtn_actionPerformed rejects that case after trimming.
        fileNameFld.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                okButton.setEnabled(fileNameFld.getText().length() > 0);
            }
        });

        // Read-only and unfocusable, so the browse button is the only way to change the location
        // after construction.
        locationFld.setEditable(false);
        locationFld.setHighlighter(null);
        locationFld.setFocusable(false);
        locationFld.setBackground(UIManager.getColor("control"));
        locationFld.setFont(new Font("SansSerif", Font.PLAIN, 11));
        locPanel.add(locLable);
        locPanel.add(Box.createHorizontalStrut(5));
        locPanel.add(locationFld);

        JButton browseBtn = new JButton();
        ImageIcon icon = new ImageIcon(this.getClass().getResource("/images/open.gif"));
        browseBtn.setIcon(icon);
        browseBtn.setPreferredSize(new Dimension(22, 20));
        browseBtn.setMinimumSize(new Dimension(22, 20));
        browseBtn.setMaximumSize(new Dimension(22, 20));
        browseBtn.setFocusable(false);
        browseBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                browseBtn_actionPerformed(e);
            }
        });
        locPanel.add(Box.createHorizontalGlue());
        locPanel.add(browseBtn);

        Box buttonBox = Box.createHorizontalBox();
        buttonBox.add(Box.createGlue());
        buttonBox.add(cancelBtn);
        buttonBox.add(Box.createHorizontalStrut(5));
        buttonBox.add(okButton);

        panel.add(namePanel,
                  new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                                         GridBagConstraints.NORTHWEST,
                                         GridBagConstraints.BOTH,
                                         new Insets(15, 15, 10, 10), 0, 0));
        panel.add(locPanel,
                  new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                                         GridBagConstraints.NORTHWEST,
                                         GridBagConstraints.HORIZONTAL,
                                         new Insets(0, 15, 10, 10), 0, 0));
        panel.add(buttonBox,
                  new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0,
                                         GridBagConstraints.CENTER,
                                         GridBagConstraints.BOTH,
                                         new Insets(10, 10, 10, 10), 0, 0));
    }

    public void actionPerformed(ActionEvent e) {
        // Cancel hides without touching success, so the caller sees a false flag.
        if (e.getSource() == cancelBtn)
            setVisible(false);
        else if (e.getSource() == okButton)
            okBtn_actionPerformed(e);
    }


    protected void browseBtn_actionPerformed(ActionEvent e) {
        // Opens at the parent of the current location, so that folder appears as an entry to pick;
        // with no parent the null argument makes the chooser use its default directory.
        JFileChooser chooser = new JFileChooser(new File(getProjectLocation()).getParentFile());
        chooser.setFileHidingEnabled(true);
        chooser.setMultiSelectionEnabled(false);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setApproveButtonText(Res.get("SelectFolder"));
        // Only an approved choice replaces the location; cancelling the chooser keeps the old
        // folder.
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
            locationFld.setText(chooser.getSelectedFile().getAbsolutePath());
    }


    public String getProjectLocation() {
        return locationFld.getText();
    }


    public String getProjectName() {
        String bndlExt = "";
        // Trimmed name plus, on macOS with the feature flag set, the bundle extension; for example
        // " Trip " becomes "Trip" followed by that extension.
        if (Utility.isMacOS() && FeatureMap.getInstance().get("ProjectBundleExtensions"))
            bndlExt = Res.get("supported.bundle_ext");
            
        return fileNameFld.getText().trim()+bndlExt;
    }


    /**
     * Fills the name field with the first default name whose target is free in the current
     * location, and enables OK.
     */
    private void setDefaultName() {
        String locPath = getProjectLocation();
        String bndlExt = "";
        if (Utility.isMacOS() && FeatureMap.getInstance().get("ProjectBundleExtensions"))
            bndlExt = Res.get("supported.bundle_ext");
    
        boolean done = false;
        int index = 1;
        
        // pick the first numbered default name that is not already taken
        while (!done) {
            // Index starts at 1 and rises by one per taken name; if names 1 and 2 exist, name 3 is
            // chosen. The loop has no upper bound and ends only when a free name is found.
            String name = Utility.buildString(Res.get("DefaultAlbumName"), index+"");
            // Probes with the same extension getProjectName would add, so the checked path matches
            // the path the caller would create.
            File file = new File(locPath, name + bndlExt);
            if ( !file.exists() ) {
                fileNameFld.setText(name);
                okButton.setEnabled(true);
                done = true;
            }

            index++;
        }
    }


    protected void okBtn_actionPerformed(ActionEvent e) {
        String fileName = fileNameFld.getText().trim();

        // Checks run in order: empty name, length, folder existence, then target collision or
        // write access, and only the first failing one is reported. Names of 28 or more trimmed
        // characters are rejected, so 27 is the longest accepted.
        if (fileName.length() == 0)
            JOptionPane.showMessageDialog(this, Res.get("New_MustHaveNameMsg"), "", JOptionPane.WARNING_MESSAGE);
        else if (fileName.length() >= 28)
            JOptionPane.showMessageDialog(this, Res.get("New_NameTooLongMsg"), "", JOptionPane.WARNING_MESSAGE);
        else if (!validateLocation(getProjectLocation()))
            JOptionPane.showMessageDialog(this, Res.get("New_BadLocationMsg"), "", JOptionPane.WARNING_MESSAGE);
        else if (!checkWriteAccess(getProjectLocation(), getProjectName())) {
			// Exact, case-sensitive match against the untrimmed start text; any edit, even case
			// only, shows the name-exists warning instead, or the bad-location one when the
			// folder cannot be written to.
			if (fileName.contentEquals(startName)) {
			    // The unchanged starting name is accepted even though its target already exists,
			    // so the dialog can confirm a name it was opened with.
			    success = true;
		        setVisible(false);
			}
            else if (!new File(getProjectLocation()).canWrite())
                JOptionPane.showMessageDialog(this, Res.get("New_BadLocationMsg"), "", JOptionPane.WARNING_MESSAGE);
            else {
	            // The message shows the trimmed name without the bundle extension.
	            String msg = Utility.buildString(Res.get("New_NameExistsMsg"), fileName);
	            JOptionPane.showMessageDialog(this, msg, "", JOptionPane.WARNING_MESSAGE);
            }
        }
        else {
            // The target does not exist yet and its folder is writable.
            success = true;
            setVisible(false);
        }

        // Runs after every attempt, so the name field regains focus while a warning leaves the
        // dialog open.
        fileNameFld.requestFocus();
    }


    /**
     * True only when the path names an existing directory; a plain file or a missing path fails.
     */
    protected boolean validateLocation( String dirctory ) {
        boolean valid = false;

        File dir = new File(dirctory);
        if (dir.isDirectory() && dir.exists())
            valid = true;

        return valid;
    }
    
    /**
     * An existing target gives false, so the caller reports its name as taken; a new one needs a
     * writable, existing parent. A missing parent gives false.
     */
    protected boolean checkWriteAccess( String dirPath, String fileName ) {
        // The target is the album path as getProjectName builds it, extension included, inside the
        // chosen folder.
        File f = new File( dirPath, fileName);
        if (f.exists())
            return false;
        
        File parent = f.getParentFile();
        if (parent != null && parent.exists())
            return parent.canWrite();
        
        return false;
    }
}
