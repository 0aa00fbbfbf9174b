/*
 * Hands out dialogs to the rest of the program. Each getter builds a new dialog on every call and
 * passes its arguments straight to the matching constructor. The class holds no fields, so no
 * dialog is cached or shared between calls, and a caller that wants the same dialog again must
 * keep the one it got. Some getters return the App subclasses defined alongside, such as
 * AppAlbumPropertiesDialog, AppLinkEditorDialog and AppFindReplaceDlog, while others return the
 * declared dialog type itself.
 */
package com.gallarel.dlog;

import com.gallarel.framework.ui.AboutBox;
import com.gallarel.framework.ui.AppAboutBox;
import com.gallarel.model.CalendarObject;
import com.gallarel.model.ImageObject;
import com.gallarel.model.Project;
import com.gallarel.model.image.ImageEffects;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JFrame;

import org.apache.batik.ext.awt.MultipleGradientPaint;

/**
 * Hands out the program's own dialogs; where a dialog class is abstract, its App subclass beside
 * it.
 */
public class AppDialogManager implements DialogManager
{
    public AppDialogManager()
    {
    }

    /**
     * The three style dialog overloads differ only in what the dialog starts with: the project
     * alone, a text, or a text with its font, colour and a value.
     */
    public StyleDialog getStyleDialog(Frame owner, Project project)
    {
        return new AppStyleDialog(owner, project);
    }

    public StyleDialog getStyleDialog(Frame owner, String text, Project project)
    {
        return new AppStyleDialog(owner, text, project);
    }

    public StyleDialog getStyleDialog(Frame owner, String text, Font font, Color color, int value, Project project)
    {
        return new AppStyleDialog(owner, text, font, color, value, project);
    }

    /**
     * The Frame owner overloads take a title and modality. The JDialog owner overloads below pass
     * no modality flag, leaving it to the AppThumbnailChooser constructor.
     */
    public ThumbnailChooser getThumbnailChooserDialog(Frame owner, String title, boolean modal, boolean singleSelection)
    {
        return new AppThumbnailChooser(owner, title, modal, singleSelection);
    }

    /**
     * Modal, as its callers read the choice when it closes.
     */
    public ThumbnailChooser getThumbnailChooserDialog(Frame owner, boolean singleSelection)
    {
        return new AppThumbnailChooser(owner, null, true, singleSelection);
    }

    public ThumbnailChooser getThumbnailChooserDialog(JDialog owner, String title, boolean singleSelection)
    {
        return new AppThumbnailChooser(owner, title, singleSelection);
    }

    public ThumbnailChooser getThumbnailChooserDialog(JDialog owner, boolean singleSelection)
    {
        return new AppThumbnailChooser(owner, singleSelection);
    }

    public ShowPictureDlg getShowPictureDlg(Frame owner, String imgName, String okTitle)
    {
        return new AppShowPictureDlg(owner, imgName, okTitle);
    }

    public ShowPictureDlg getShowPictureDlg(Frame owner, String imgName, String okTitle, String cancelTitle)
    {
        return new AppShowPictureDlg(owner, imgName, okTitle, cancelTitle);
    }

    public AlbumPropertiesDialog getAlbumPropertiesDialog()
    {
        // The returned dialog puts its panels into tabs, as AppAlbumPropertiesDialog in this
        // package shows.
        return new AppAlbumPropertiesDialog();
    }

    public AlbumPropertiesDialog getAlbumPropertiesDialog(Frame owner, String title, boolean modal)
    {
        return new AppAlbumPropertiesDialog(owner, title, modal);
    }

    public AboutBox getAboutBox()
    {
        return new AppAboutBox();
    }

    public LinkEditorDialog getLinkEditorDialog(Frame owner, Project project, int type)
    {
        // type is passed to the LinkEditorDialog constructor unchanged. The returned dialog adds
        // its own bar of five link types.
        return new AppLinkEditorDialog(owner, project, type);
    }

    public NewAlbumDialog getNewAlbumDialog(Frame owner, Map<String, Object> settings)
    {
        return new NewAlbumDialog(owner, settings);
    }

    public ChangeProjectSizeDlg getChangeProjectSizeDlg(Frame owner, Project project, Map<String, Object> settings)
    {
        return new ChangeProjectSizeDlg(owner, project, settings);
    }

    public FindReplaceDlog getFindReplaceDialog(Frame owner)
    {
        // AppFindReplaceDlog adds a header only when setHeader is called, so a caller that wants
        // one calls it on the returned dialog.
        return new AppFindReplaceDlog(owner);
    }

    public MMColorChooser getColorChooserDialog(Component parent, String title, Color color, String sampleText)
    {
        // The three colour chooser overloads start the chooser from a plain colour, from a
        // gradient paint, or from both. The last of them also says whether the gradient editor
        // shows.
        return new MMColorChooser(parent, title, color, sampleText);
    }

    public MMColorChooser getColorChooserDialog(Component parent, String title, MultipleGradientPaint paint, String sampleText)
    {
        return new MMColorChooser(parent, title, paint, sampleText);
    }

    public MMColorChooser getColorChooserDialog(Component parent, String title, Color color, MultipleGradientPaint paint,
            String sampleText, boolean gradientEditor)
    {
        return new MMColorChooser(parent, title, color, paint, sampleText, gradientEditor);
    }

    public PhotoEffectsDialog getPhotoEffectsDialog(Frame owner, ImageObject imgObj, ImageEffects fxData)
    {
        return new PhotoEffectsDialog(owner, imgObj, fxData);
    }

    public MattePropertiesDialog getMattePropertiesDialog(JFrame owner, ImageObject imgObj)
    {
        return new MattePropertiesDialog(owner, imgObj);
    }

    public VideoRateDialog getVideoRateDialog()
    {
        return new VideoRateDialog();
    }

    public VideoRateDialog getVideoRateDialog(Frame owner, String title)
    {
        return new VideoRateDialog(owner, title);
    }

    public CalendarDialog getCalendarDialog(Frame owner, CalendarObject calendarObj)
    {
        return new CalendarDialog(owner, calendarObj);
    }

    public PrintWizardDialog getPrintWizardDialog(Frame owner) throws Throwable
    {
        // This method declares Throwable, so every caller must catch or declare it, and whatever
        // the constructor throws reaches the caller as is.
        return new PrintWizardDialog(owner);
    }
}
