/*
 * Previews the current book in a popup panel, after deciding whether the cover is a photo cover or
 * a non-photo cover. When the BooksCanShowCovers feature is on, the project's bookHasNonPhotoCover
 * property decides. Otherwise a preset defaultOption is used, or, while it is left at USERCHOOSE,
 * the user picks in a small confirm dialog. Every path that reaches a choice ends in
 * doBookPreview, which saves the page button image before it opens the panel.
 */
package com.gallarel.ui.actions;

import com.gallarel.book.BookPreviewPanel;
import com.gallarel.framework.Builder;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.model.Project;
import com.gallarel.util.Res;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

public class BookPreviewAction extends ApplicationAction {

  @InjectedResource(key = "TB_preview")
  private ImageIcon largeIcon;
  @InjectedResource(key = "TB_previewPressed")
  private ImageIcon largeIconPressed;
  @InjectedResource(key = "TB_previewRollover")
  private ImageIcon largeIconRollover;
  @InjectedResource(key = "MB_preview")
  private ImageIcon smallIcon;

  /**
   * Cover choice handed to doBookPreview. USERCHOOSE only matters as defaultOption, where it makes
   * doAction ask the user; doBookPreview treats it like PHOTOCOVER, since only NONPHOTOCOVER sets
   * the non-photo flag.
   */
  public enum CoverOption { USERCHOOSE, PHOTOCOVER, NONPHOTOCOVER }
  /**
   * Public and mutable, so a caller can preset the cover kind and skip the dialog; it is ignored
   * while BooksCanShowCovers is on.
   */
  public CoverOption defaultOption = CoverOption.USERCHOOSE;

  public BookPreviewAction() {
    this(Res.get("Item_Preview"));
  }

  public BookPreviewAction(String pName) {
    super(pName);
    ResourceInjector.get("images").inject(true, new Object[]{this});
    putValue(SHORT_DESCRIPTION, Res.get("TT_preview"));
    putValue(LARGE_ICON_KEY, largeIcon);
    putValue("PressedIconKey", largeIconPressed);
    putValue("RolloverIconKey", largeIconRollover);
    putValue(SMALL_ICON, smallIcon);
  }

  public int doAction() {

    FeatureMap featureMap = FeatureMap.getInstance();
    if (featureMap.get("BooksCanShowCovers")) {

      Project project = Builder.mainDialog.getCommander().getProject();
      // The property names the non-photo case, so it is negated: true there leads to
      // NONPHOTOCOVER.
      boolean photoCover = !project.getPropertyValueBoolean("bookHasNonPhotoCover");

      doBookPreview(photoCover ?  CoverOption.PHOTOCOVER : CoverOption.NONPHOTOCOVER);
    } else if (defaultOption == CoverOption.USERCHOOSE) {
      // The photo button starts selected, so pressing OK without touching the buttons previews a
      // photo cover.
      JRadioButton photoRB = new JRadioButton(Res.get("preview.book.cover.photo"),
                                              true);
      JRadioButton nonPhotoRB = new JRadioButton(Res.get("preview.book.cover.nonphoto"));
      ButtonGroup group = new ButtonGroup();
      group.add(photoRB);
      group.add(nonPhotoRB);

      JPanel radioPanel = new JPanel();
      BoxLayout box = new BoxLayout(radioPanel, BoxLayout.Y_AXIS);
      radioPanel.setLayout(box);
      radioPanel.add(new JLabel(Res.get("preview.book.cover.message")));
      radioPanel.add(Box.createVerticalStrut(10));
      radioPanel.add(photoRB);
      radioPanel.add(nonPhotoRB);

      ImageIcon icon = new ImageIcon(getClass().getResource("/images/branding_icon.png"));
      int option = JOptionPane.showConfirmDialog(Builder.mainDialog.getFrame(),
              radioPanel, null,
              JOptionPane.OK_CANCEL_OPTION,
              JOptionPane.QUESTION_MESSAGE, icon);
      // Cancel or closing the dialog gives no preview at all.
      if (option == JOptionPane.OK_OPTION) {
        doBookPreview(nonPhotoRB.isSelected() ?
                       CoverOption.NONPHOTOCOVER : CoverOption.PHOTOCOVER);
      }
    } else {
      doBookPreview(defaultOption);
    }
    return 0;
  }


  protected void doBookPreview(CoverOption option) {
    // Runs on every path before the panel is built, whether or not the project is dirty.
    Builder.mainDialog.getPageTable().savePageButtonImage();
    BookPreviewPanel bookPreview = new BookPreviewPanel();
    bookPreview.setNonPhotoCover(option == BookPreviewAction.CoverOption.NONPHOTOCOVER);
    bookPreview.showPopupAnimation.start();
  }

}
