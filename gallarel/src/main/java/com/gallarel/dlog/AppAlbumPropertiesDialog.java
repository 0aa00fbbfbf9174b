/*
 * Lays out the album properties dialog: five panels go into one tabbed pane, with a header above,
 * Cancel and OK below, and the dialog packed to fit.
 */
package com.gallarel.dlog;

import com.gallarel.util.Res;
import com.gallarel.util.SetDialogDefault;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * The album properties dialog: the information, viewer, transition, disc and intro video panels
 * that AlbumPropertiesDialog builds, one to a tab.
 */
public class AppAlbumPropertiesDialog extends AlbumPropertiesDialog
{
    public AppAlbumPropertiesDialog()
    {
        super();
    }

    public AppAlbumPropertiesDialog(Frame frame, String title, boolean modal)
    {
        super(frame, title, modal);
    }

    protected void initComponents() throws Exception
    {
        setupInfoPanel();
        setupNavPanel();
        setupTransitionPanel();
        setupDiscTypePanel();
        setupIntroVideoPanel();

        // Each tab label is looked up in Res by key. The empty border leaves 10 px at the top and
        // sides but none at the bottom, where the button row follows.
        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab(Res.get("TabLbl_Album"), projInfoPanel);
        tabs.addTab(Res.get("TabLbl_Viewer"), viewerPanel);
        tabs.addTab(Res.get("TabLbl_Transitions"), transitionPanel);
        tabs.addTab(Res.get("TabLbl_Disc"), discTypePanel);
        tabs.addTab(Res.get("TabLbl_IntroVideo"), videoPanel);
        tabs.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));

        // Both buttons report to this dialog, each with its own action command.
        okButton = new JButton(Res.get("OK"));
        okButton.setActionCommand("OK");
        okButton.addActionListener(this);
        cancelButton = new JButton(Res.get("Cancel"));
        cancelButton.setActionCommand("Cancel");
        cancelButton.addActionListener(this);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        // Cancel is added first, so in the right-aligned row OK ends up at the far right.
        buttons.add(cancelButton);
        buttons.add(okButton);

        getContentPane().setLayout(new BorderLayout());
        // The leading slash makes the header image resolve from the classpath root, not from this
        // class's package.
        getContentPane().add(new DialogHeaderPanel(getTitle(), Res.get("AlbumPropertiesHeader"),
            new ImageIcon(getClass().getResource("/images/dlg/album.png"))), BorderLayout.NORTH);
        getContentPane().add(tabs, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        new SetDialogDefault(this, okButton);
        // pack sizes the dialog to the preferred sizes of everything just added, so it comes last.
        pack();
    }
}
