/*
 * Declares factory methods that hand out the application's dialogs. Each method returns one dialog
 * type, built from an owner window and the model objects or settings that dialog edits. Several
 * dialogs have overloads that differ only in the owner type (Frame or JDialog) or in how many
 * starting values are passed. The implementing class decides how each instance is created and
 * configured.
 */
package com.gallarel.dlog;

import com.gallarel.framework.ui.AboutBox;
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

public interface DialogManager {
    /**
     * The style dialog has three overloads: project only, project plus starting text, or text with
     * a starting font, color and int value.
     */
    StyleDialog getStyleDialog(Frame owner, Project project);

    StyleDialog getStyleDialog(Frame owner, String text, Project project);

    StyleDialog getStyleDialog(Frame owner, String text, Font font, Color color, int value, Project project);

    ThumbnailChooser getThumbnailChooserDialog(Frame owner, String title, boolean option, boolean otherOption);

    ThumbnailChooser getThumbnailChooserDialog(Frame owner, boolean option);

    /**
     * These overloads take a JDialog owner so the chooser can open on top of another dialog rather
     * than a frame.
     */
    ThumbnailChooser getThumbnailChooserDialog(JDialog owner, String title, boolean option);

    ThumbnailChooser getThumbnailChooserDialog(JDialog owner, boolean option);

    ShowPictureDlg getShowPictureDlg(Frame owner, String title, String path);

    ShowPictureDlg getShowPictureDlg(Frame owner, String title, String path, String text);

    AlbumPropertiesDialog getAlbumPropertiesDialog ();

    AlbumPropertiesDialog getAlbumPropertiesDialog (Frame owner, String title, boolean option);

    AboutBox getAboutBox ();

    LinkEditorDialog getLinkEditorDialog (Frame owner, Project project, int index);

    NewAlbumDialog getNewAlbumDialog (Frame owner, Map<String, Object> settings);

    ChangeProjectSizeDlg getChangeProjectSizeDlg (Frame owner, Project project, Map<String, Object> settings);

    FindReplaceDlog getFindReplaceDialog (Frame owner);

    MMColorChooser getColorChooserDialog(Component parent, String title, Color color, String id);

    /**
     * The color chooser can start from a plain Color, a MultipleGradientPaint, or both; the last
     * overload also takes a gradientEditor flag.
     */
    MMColorChooser getColorChooserDialog(Component parent, String title, MultipleGradientPaint paint, String id);

    MMColorChooser getColorChooserDialog(Component parent, String title, Color color, MultipleGradientPaint paint, String id, boolean gradientEditor);

    PhotoEffectsDialog getPhotoEffectsDialog (Frame owner, ImageObject imgObj, ImageEffects fxData);

    MattePropertiesDialog getMattePropertiesDialog (JFrame owner, ImageObject imgObj);

    VideoRateDialog getVideoRateDialog ();

    VideoRateDialog getVideoRateDialog (Frame owner, String title);

    CalendarDialog getCalendarDialog (Frame owner, CalendarObject calendarObj);

    /**
     * Callers must handle Throwable, because creating the print wizard is declared to fail with
     * any error.
     */
    PrintWizardDialog getPrintWizardDialog (Frame owner)
        throws Throwable;

}
