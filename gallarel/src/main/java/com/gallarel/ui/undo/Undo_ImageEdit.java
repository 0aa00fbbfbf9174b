/*
 * Undoes and redoes one image edit by rebuilding the image from its backup and replaying the
 * recorded effects. The constructor snapshots the object's boundary, sub-image rectangle, JPG flag
 * and effect stack. applyEffectStack restores that snapshot and replays every effect for redo, or
 * all but the last for undo. It then keeps the object's own effect stack in step by popping or
 * pushing the last effect.
 */
package com.gallarel.ui.undo;

import com.gallarel.framework.Builder;
import com.gallarel.framework.ImageEditor;
import com.gallarel.model.ImageEditObject;
import com.gallarel.model.ImageObject;
import com.gallarel.model.image.ImageEffects;
import com.gallarel.model.image.RotateImageFilter;
import com.gallarel.util.ImageDefines;
import com.gallarel.util.Res;

import java.awt.Rectangle;
import java.util.Stack;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class Undo_ImageEdit extends AbstractUndoableEdit {
  private final ImageObject object;

  private final String menuName;

  private final boolean isSubImage;

  /**
   * Both rectangles describe the object as it was when the edit was made. oSubImage is the
   * sub-image area, or the whole current image when SubImage is off, falling back to the boundary
   * size if there is no current image.
   */
  private final Rectangle oSubImage, oBoundary;

  /**
   * A separate stack filled from the object's effect stack at construction, so later pushes and
   * pops on the object's stack do not change which effects this edit replays.
   */
  public Stack effects;

  private boolean didCrop;

  /**
   * Holds the JPG flag the object does not currently have. Each applyEffectStack call swaps it
   * with the object's flag, so successive undo and redo calls alternate the two values.
   */
  private boolean isJPG;

  public Undo_ImageEdit(Object element) {

    effects = new Stack();
    object = (ImageObject) element;
    oBoundary = object.getBoundary();

    isJPG = object.isJPG;

    oSubImage = new Rectangle();
    if (object.getPropertyValueBoolean("SubImage")) {
      isSubImage = true;
      oSubImage.x = object.sX;
      oSubImage.y = object.sY;
      oSubImage.width = object.sW;
      oSubImage.height = object.sH;
    } else {
      isSubImage = false;
      oSubImage.x = 0;
      oSubImage.y = 0;
      if (object.getCurrentImage() != null) {
        oSubImage.width = object.getCurrentImage().getWidth();
        oSubImage.height = object.getCurrentImage().getHeight();
      } else {
        oSubImage.width = oBoundary.width;
        oSubImage.height = oBoundary.height;
      }
    }

    effects.addAll(object.effectStack);

    // The object's effect stack must not be empty here, since lastElement throws
    // NoSuchElementException on an empty stack; the newest effect supplies the menu label.
    ImageEditObject eObj = (ImageEditObject) effects.lastElement();
    menuName = translateEffect(eObj.type);
  }

  public void undo() throws CannotUndoException {
    applyEffectStack(1);
  }

  public void redo() throws CannotRedoException {
    applyEffectStack(0);
  }

  /**
   * ex is how many effects at the top of the stack to skip: 1 for undo, 0 for redo. With effects
   * BLUR, CROP and ROTATELEFT, undo replays BLUR and CROP, while redo replays all three.
   */
  public void applyEffectStack(int ex) {
    object.setCurrentImage(object.getBackupImage()); 
    didCrop = false;
    object.setBoundary(oBoundary);
    object.isSubImage = isSubImage;
    object.adjustSubimage(oSubImage);
    object.setShadowWidthHeight(oBoundary.width, oBoundary.height);
    object.setMatteWidthHeight(oBoundary.width, oBoundary.height);
    
    boolean wasJPG = object.isJPG;
    object.isJPG = isJPG;
    isJPG = wasJPG;
    
    for (int i = 0; i < effects.size() - ex; i++) {
      ImageEditObject eObj = (ImageEditObject) effects.get(i);
      switch (eObj.type) {
      // rotation
      case ImageDefines.ROTATELEFT:
      case ImageDefines.ROTATERIGHT:
        // Rotation goes through the image editor once a crop has been replayed, or when it is the
        // last effect in the stack, which can only happen on redo. Earlier rotations are applied
        // straight to the current image. In the example above, redo's ROTATELEFT takes the editor
        // path because CROP set didCrop.
        if (didCrop || i == effects.size() - 1) {
          ImageEditor.INSTANCE.applyRotateImage(eObj.type);
        } else
          object.setCurrentImage(RotateImageFilter.processImage(object.getCurrentImage(), eObj.type));
        break;
      // crop
      case ImageDefines.CROP:
        object.isSubImage = true;
        object.adjustSubimage(eObj.r);
        object.adjustRect(eObj.cropBoundary);
        didCrop = true;
        break;
      default:
        ImageEffects ie = new ImageEffects();
        ie.applyEffect(object, eObj.type, eObj.variation);
        break;
      }
    }
    // Brings the object's own effect stack in line with what was replayed: undo drops its top
    // entry if there is one, and redo pushes this edit's last effect back on.
    if (ex == 1) {
      if (object.effectStack.size() > 0)
        object.effectStack.pop();
    } else {
      object.effectStack.push((ImageEditObject) effects.lastElement());
    }

    object.resetAnchors(object.getBoundary());
    // Either branch leaves imageModified true; only an unselected object has its modified image
    // saved right away.
    if (!object.isSelected()) {
      object.imageModified = true;
      object.saveModifiedImage();
    } else if (!object.imageModified) {
      object.imageModified = true;
    }
    Builder.mainDialog.getCanvas().render();
    Builder.mainDialog.setProjectDirty();

  }

  public boolean canUndo() {
    return true;
  }

  public boolean canRedo() {
    return canUndo();
  }

  public String getPresentationName() {
    return menuName;
  }

  private String translateEffect(int index) {
    // Label used for any effect type without a case below.
    String effect = "Image Edit";
    switch (index) {
    case ImageDefines.BRIGHTEN:
      effect = Res.get("Img_Eff_Bright");
      break;
    case ImageDefines.DARKEN:
      effect = Res.get("Img_Eff_Dark");
      break;
    case ImageDefines.SHARPEN:
      effect = Res.get("Img_Eff_Sharp");
      break;
    case ImageDefines.BLUR:
      effect = Res.get("Img_Eff_Blur");
      break;
    case ImageDefines.NEGATIVE:
      effect = Res.get("Img_Eff_Neg");
      break;
    case ImageDefines.GAMMA:
      effect = Res.get("Img_Eff_Gamma");
      break;
    case ImageDefines.EMBOSS:
      effect = Res.get("Img_Eff_Emboss");
      break;
    case ImageDefines.SKETCH:
      effect = Res.get("Img_Eff_Sketch");
      break;
    case ImageDefines.BLACKWHITE:
      effect = Res.get("Img_Eff_BW");
      break;
    case ImageDefines.FISHEYE:
      effect = Res.get("Img_Eff_Fish");
      break;
    case ImageDefines.ZOOMIN:
      effect = Res.get("Img_ZoomIn");
      break;
    case ImageDefines.ZOOMOUT:
      effect = Res.get("Img_ZoomOut");
      break;
    case ImageDefines.PAINT:
      effect = Res.get("Img_Eff_Paint");
      break;
    case ImageDefines.MIRROR:
      effect = Res.get("Img_Eff_Mirror");
      break;
    case ImageDefines.FLIP:
      effect = Res.get("Img_Eff_Flip");
      break;
    case ImageDefines.FEATHER:
      effect = Res.get("Img_Eff_Feather");
      break;
    case ImageDefines.SEPIA:
      effect = Res.get("Img_Eff_Sepia");
      break;
    case ImageDefines.BLUE:
      effect = Res.get("Img_Eff_Blue");
      break;
    case ImageDefines.RED:
      effect = Res.get("Img_Eff_Red");
      break;
    case ImageDefines.CROP:
      effect = Res.get("Img_Crop");
      break;
    case ImageDefines.ROTATELEFT:
    case ImageDefines.ROTATERIGHT:
      effect = Res.get("Rotate");
      break;
    default:
      break;
    }
    return effect;

  }

}
