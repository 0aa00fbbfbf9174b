/*
 * Dispatches an effect code from ImageDefines to the matching filter, building it with the
 * variation where its constructor takes one. The instance applyEffect reads and replaces the
 * current image of an ImageObject, while the static versions take and return a BufferedImage. Only
 * the static one handles the rotate codes, through RotateImageFilter, and it returns the input
 * itself for unknown codes. drawnIntoRGB renders any image into a packed RGB or ARGB copy.
 */
package com.gallarel.model.image;

import com.gallarel.model.ImageObject;
import com.gallarel.util.ImageDefines;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class ImageEffects {
    /**
     * Variation is passed on unchanged. BlackWhite, Blur, Brighten, Darken, Emboss and FishEye
     * ignore values outside -10 to 10 and keep their defaults.
     */
    public void applyEffect(ImageObject imageObj, int effect, int variation) {
        BufferedImage nImage = null;
        switch(effect) {
        case ImageDefines.SHARPEN:
            SharpFilter sf = new SharpFilter(variation);
            nImage = sf.processImage(imageObj.getCurrentImage());
            break;
        case ImageDefines.BLUR:
            BlurFilter bf = new BlurFilter(variation);
            nImage = bf.processImage(imageObj.getCurrentImage());
            break;
        case ImageDefines.NEGATIVE:
            NegativeFilter nf = new NegativeFilter();
            nImage = nf.processImage(imageObj.getCurrentImage());            
            break;
        case ImageDefines.DARKEN:
            DarkenFilter dark = new DarkenFilter(variation);
            nImage = dark.processImage(imageObj.getCurrentImage());            
            break;
        case ImageDefines.BRIGHTEN:
            BrightenFilter bright = new BrightenFilter(variation);
            nImage = bright.processImage(imageObj.getCurrentImage());            
            break;
        case ImageDefines.GAMMA:
            GammaFilter gf = new GammaFilter();
            nImage = gf.processImage(imageObj.getCurrentImage());
            break;
        case ImageDefines.EMBOSS:
            EmbossFilter ef = new EmbossFilter(variation);
            nImage = ef.processImage(imageObj.getCurrentImage());
            break;
        case ImageDefines.SKETCH:
            SketchFilter sketch = new SketchFilter();
            nImage = sketch.processImage(imageObj.getCurrentImage());
            break;
        case ImageDefines.BLACKWHITE:
            BlackWhiteFilter bwf = new BlackWhiteFilter(variation);
            nImage = bwf.processImage(imageObj.getCurrentImage());
            break;
        case ImageDefines.FISHEYE:
            FishEyeFilter fef = new FishEyeFilter(variation);
            nImage = fef.processImage(imageObj.getCurrentImage());
            break;
        case ImageDefines.PAINT:
            PaintFilter pf = new PaintFilter(variation);
            nImage = pf.processImage(imageObj.getCurrentImage());
            break;
        case ImageDefines.MIRROR:
            MirrorFilter mf = new MirrorFilter();
            nImage = mf.processImage(imageObj.getCurrentImage());
            break;
        case ImageDefines.FLIP:
            FlipFilter ff = new FlipFilter();
            nImage = ff.processImage(imageObj.getCurrentImage());
            break;
        case ImageDefines.FEATHER:
            FeatherFilter feather = new FeatherFilter();
            nImage = feather.processImage(imageObj.getCurrentImage());
            // Feathering leaves an ARGB image with faded alpha, and the object's isJPG flag is
            // cleared along with it.
            imageObj.isJPG = false;
            break;
        case ImageDefines.SEPIA:
            SepiaFilter sepia = new SepiaFilter(variation);
            nImage = sepia.processImage(imageObj.getCurrentImage());
            break;
        case ImageDefines.BLUE:
            BlueFilter blue = new BlueFilter(variation);
            nImage = blue.processImage(imageObj.getCurrentImage());
            break;
        case ImageDefines.RED:
            RedFilter red = new RedFilter(variation);
            nImage = red.processImage(imageObj.getCurrentImage());
            break;
        case ImageDefines.COLOR:
            ColorFilter color = new ColorFilter(variation);
            nImage = color.processImage(imageObj.getCurrentImage());
            break;
    }
    
    // A null nImage leaves the current image in place; it comes from GammaFilter on an indexed
    // image, or from a code with no case here, such as the rotate codes. Otherwise the next call
    // works on this result.
    if(nImage != null)
        imageObj.setCurrentImage(nImage);
}
    
    /**
     * Draws the image into a new RGB image, or ARGB where it has alpha, as the screen shows it.
     */
    static BufferedImage drawnIntoRGB(BufferedImage img) {
      // Alpha decides the target type, so transparency survives while grey, palette or other
      // layouts become packed 8-bit RGB.
      BufferedImage rgb = new BufferedImage(img.getWidth(), img.getHeight(), img.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
      Graphics2D g = rgb.createGraphics();
      // Drawing converts every pixel through the source colour model, which turns palette indexes
      // and grey levels into RGB values.
      g.drawImage(img, 0, 0, null);
      g.dispose();
      return rgb;
    }

    /**
     * Uses variation 0, which is not always the no-argument default. Blur gets a 6x6 kernel
     * instead of 3x3 and FishEye power 4 instead of 3. BlackWhite and Emboss match their defaults,
     * and Brighten and Darken come out at gamma 1.3.
     */
    public static BufferedImage applyEffect(BufferedImage pImage, int pEffect) {
      return applyEffect(pImage, pEffect, 0);
    }
    /**
     * Same dispatch as the instance method, plus the rotate codes, which pass the effect code to
     * RotateImageFilter. Unknown codes return pImage itself, not a copy. A null from GammaFilter
     * on an indexed image is passed back as is.
     */
    public static BufferedImage applyEffect(BufferedImage pImage, int pEffect, int variation) {
      BufferedImage nImage;
      switch(pEffect) {
      case ImageDefines.SHARPEN:
          SharpFilter sf = new SharpFilter(variation);
          nImage = sf.processImage(pImage);
          break;
      case ImageDefines.BLUR:
          BlurFilter bf = new BlurFilter(variation);
          nImage = bf.processImage(pImage);
          break;
      case ImageDefines.NEGATIVE:
          NegativeFilter nf = new NegativeFilter();
          nImage = nf.processImage(pImage);
          break;
      case ImageDefines.DARKEN:
          DarkenFilter dark = new DarkenFilter(variation);
          nImage = dark.processImage(pImage);
          break;
      case ImageDefines.BRIGHTEN:
          BrightenFilter bright = new BrightenFilter(variation);
          nImage = bright.processImage(pImage);	         
          break;
      case ImageDefines.GAMMA:
          GammaFilter gf = new GammaFilter();
          nImage = gf.processImage(pImage);
          break;
      case ImageDefines.EMBOSS:
          EmbossFilter ef = new EmbossFilter(variation);
          nImage = ef.processImage(pImage);
          break;
      case ImageDefines.SKETCH:
          SketchFilter sketch = new SketchFilter();
          nImage = sketch.processImage(pImage);
          break;
      case ImageDefines.BLACKWHITE:
          BlackWhiteFilter bwf = new BlackWhiteFilter(variation);
          nImage = bwf.processImage(pImage);
          break;
      case ImageDefines.FISHEYE:
          FishEyeFilter fef = new FishEyeFilter(variation);
          nImage = fef.processImage(pImage);
          break;
      case ImageDefines.PAINT:
          PaintFilter pf = new PaintFilter(variation);
          nImage = pf.processImage(pImage);
          break;
      case ImageDefines.MIRROR:
          MirrorFilter mf = new MirrorFilter();
          nImage = mf.processImage(pImage);
          break;
      case ImageDefines.FLIP:
          FlipFilter ff = new FlipFilter();
          nImage = ff.processImage(pImage);
          break;
      case ImageDefines.FEATHER:
          FeatherFilter feather = new FeatherFilter();
          nImage = feather.processImage(pImage);
          break;
      case ImageDefines.SEPIA:
          SepiaFilter sepia = new SepiaFilter(variation);
          nImage = sepia.processImage(pImage);
          break;
      case ImageDefines.BLUE:
          BlueFilter blue = new BlueFilter(variation);
          nImage = blue.processImage(pImage);
          break;
      case ImageDefines.RED:
          RedFilter red = new RedFilter(variation); 
          nImage = red.processImage(pImage);
          break;
      case ImageDefines.COLOR:
          ColorFilter color = new ColorFilter(variation);
          nImage = color.processImage(pImage);
          break;
      case ImageDefines.ROTATELEFT:
      case ImageDefines.ROTATERIGHT:
          // rotate left / rotate right
          nImage = RotateImageFilter.processImage(pImage, pEffect);
          break;
      default: 
          nImage = pImage;
          break;
      }
    return nImage;
  }
}
