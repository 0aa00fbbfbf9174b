/*
 * Abstract base for the album-check panel: it owns the preview, spell-check, analyze and list
 * buttons plus six size labels, and subclasses build the layout in jbInit. Clicks reach
 * actionPerformed, which dispatches by event source to the preview or spell-check action or to the
 * project commander. setCurrentPage enables the buttons for a non-null page and fills the labels
 * from the fill gauge and the size of the project file's folder, or blanks them when there is no
 * page.
 */
package com.gallarel.framework.ui.ccControls;

import com.gallarel.framework.AppCommander;
import com.gallarel.framework.Builder;
import com.gallarel.framework.FillGaugeInterface;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.ProjectUtils;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.PreviewAction;
import com.gallarel.ui.actions.SpellCheckAction;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

public abstract class CheckAlbumControls extends JPanel implements ActionListener, CheckAlbumInterface
{
    /**
     * Created by field initializers, so these controls already exist when the base constructor
     * calls jbInit.
     */
    protected JButton previewBtn = new JButton();
    protected JButton spellBtn = new JButton();
    protected JButton checkBtn = new JButton();
    protected JButton listBtn = new JButton();
    protected JLabel workingSizeLbl = new JLabel();
    protected JLabel digitalSizeLbl = new JLabel();
    protected JLabel digitalSizeDVDLbl = new JLabel();
    protected JLabel videoSizeLbl = new JLabel();
    protected JLabel bookSizeLbl = new JLabel();
    protected JLabel bookPagesLbl = new JLabel();
    /**
     * Not created here: it stays null unless jbInit assigns it, which is why setCurrentPage checks
     * it before use.
     */
    protected JButton detailsBtn;

    // properties

    @InjectedResource (key = "CCFinalize.panelTextColor")
    protected Color panelTextColor;
    /**
     * Both fields are filled from the CCFinalize resource keys by the constructor, before jbInit
     * runs.
     */
    @InjectedResource (key = "CCFinalize.labelFont")
    protected Font labelFont;


    public CheckAlbumControls()
    {
        // Injection comes first so jbInit can read panelTextColor and labelFont.
        ResourceInjector.get().inject(true, this);

        try {
            jbInit();
        }
        catch (Exception ex) {
            ErrorHandler.handleError(ex);
        }
    }

    /**
     * Called from the base constructor, before any field initializers a subclass declares have
     * run, so an implementation must not rely on its own initialized fields.
     */
    protected abstract void jbInit() throws Exception;

    /** --------------------------------------------------
     * Handle button events
     * @param actionEvent
     */

    public void actionPerformed(ActionEvent actionEvent)
    {
        // Sources are compared by identity against the three action buttons; any other source,
        // such as listBtn, takes no action in this method.
        Object obj = actionEvent.getSource();
        AppCommander commander = Builder.mainDialog.getCommander();
        if (obj == previewBtn) {
            ActionFactory.getAction(PreviewAction.class).doAction();
        } else {
            if (obj == spellBtn)
                ActionFactory.getAction(SpellCheckAction.class).doAction();
            else {
                if (obj == checkBtn)
                    commander.doAnalyzeProject();
            }
        }
    }

    /** --------------------------------------------------
     * Updates the controls for the current page
     * @param pc
     */

    public void setCurrentPage(ProjectComponent pc)
    {
        // A null page means no project is open, which disables every button and blanks the labels.
        boolean enable = true;
        if (pc == null)
            enable = false;

        previewBtn.setEnabled(enable);
        spellBtn.setEnabled(enable);
        checkBtn.setEnabled(enable);
        listBtn.setEnabled(enable);
        if (detailsBtn != null)
            detailsBtn.setEnabled(enable);

        //Update size info

        if (enable) {
            ProjectComponent project = ProjectUtils.getCurrentProject(pc);

            FillGaugeInterface gauge = Builder.mainDialog.getFillGauge();
            // The value shown in both digital labels is the gauge level plus 80.
            int level = gauge.getGaugeLevel() + 80;
            int pages = gauge.countActivePages(project);
            int length = gauge.calcVideoSize();

            File file = Builder.mainDialog.getCommander().projectFile;
            // Integer division by 0x100000 (1,048,576) truncates, so a folder size below that
            // divisor shows as 0.
            long total = FileUtils.getFileSize(file.getParentFile()) / 0x100000L;

            workingSizeLbl.setText(Utility.buildString(Res.get("mixPanel.checkAlbum.details.workDir.data"), total + ""));
            digitalSizeLbl.setText(Utility.buildString(Res.get("mixPanel.checkAlbum.details.digital.data"), level + ""));
            digitalSizeDVDLbl.setText(Utility.buildString(Res.get("mixPanel.checkAlbum.details.digitaldvd.data"), level + ""));
            // The video length is divided by 60 and rounded, half up, and clamped at zero: 150
            // gives 2.5 and shows 3, while a negative length shows 0.
            videoSizeLbl.setText(Utility.buildString(Res.get("mixPanel.checkAlbum.details.video.data"),
                Math.max(0, Math.round((double)length / 60)) + ""));
            // The photobook figure is the active page count times six, so 20 pages show 120.
            bookSizeLbl.setText(Utility.buildString(Res.get("mixPanel.checkAlbum.details.photobook.data"),
                (pages * 6) + ""));
            bookPagesLbl.setText(Utility.buildString(Res.get("mixPanel.checkAlbum.details.pages.data"), pages + ""));
        } else {
            // Labels are cleared to empty strings rather than left with the last project's
            // figures.
            workingSizeLbl.setText("");
            digitalSizeLbl.setText("");
            digitalSizeDVDLbl.setText("");
            videoSizeLbl.setText("");
            bookSizeLbl.setText("");
            bookPagesLbl.setText("");
        }
    }
}
