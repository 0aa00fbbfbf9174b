package com.gallarel.model;

import com.jhlabs.image.BrushedMetalFilter;
import com.jhlabs.image.CausticsFilter;
import com.jhlabs.image.CellularFilter;
import com.jhlabs.image.CheckFilter;
import com.jhlabs.image.FBMFilter;
import com.jhlabs.image.Gradient;
import com.jhlabs.image.LightFilter;
import com.jhlabs.image.PlasmaFilter;
import com.jhlabs.image.ScratchFilter;
import com.jhlabs.image.ShapeFilter;
import com.jhlabs.image.TextureFilter;
import com.jhlabs.image.WoodFilter;
import com.jhlabs.math.ImageFunction2D;
import com.gallarel.geometry.BumpTransform;
import com.gallarel.geometry.MunchTransform;
import com.gallarel.geometry.WaveTransform;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.renderer.RichTextToXML;
import com.gallarel.renderer.ValidateProjectFile;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.LogMessage;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.JPanel;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

import org.apache.batik.ext.awt.LinearGradientPaint;
import org.apache.batik.ext.awt.MultipleGradientPaint;
import org.jdesktop.swingx.color.ColorUtil;
import org.jdesktop.swingx.graphics.GraphicsUtilities;
import org.jdesktop.swingx.graphics.ShadowRenderer;
import org.jdesktop.swingx.painter.AbstractAreaPainter;
import org.jdesktop.swingx.painter.ShapePainter;
import org.jdesktop.swingx.painter.effects.AreaEffect;
import org.jdesktop.swingx.painter.effects.GlowPathEffect;
import org.jdesktop.swingx.painter.effects.NeonBorderEffect;
import org.jdesktop.swingx.util.PaintUtils;
import org.jdom.Element;
import org.jdom.JDOMException;

public class TextArtObject extends TextObject {

	/**
	 * FILL_TYPE Enum contains the fill type for the text object.
	 */
	public enum FILL_TYPE {
		SOLIDFILL, GRADIENTFILL, IMAGEFILL, TEXTUREFILL
	}

	/**
	 * BEVEL_SHAPE Enum contains all different bevel shapes.
	 */
	public enum BEVEL_SHAPE {
		NORMAL, OUTER, INNER, PILLOW, UP, DOWN
	}

	/**
	 * SHAPE_TYPE Enum contains all different shape types.
	 */
	public enum SHAPE_TYPE {
		ARC, SHEAR, WAVE
	}

	/**
	 * SHAPE_DIRECTION Enum contains all different shape directions.
	 */
	public enum SHAPE_DIRECTION {
		UP, DOWN, LEFT, RIGHT
	}

	/**
	 * TEXTURE_FILTER Enum contains the available texture filters.
	 */
	public enum TEXTURE_FILTER {
		BRUSHEDMETALFILTER, CAUSTICSFILTER, CELLULARFILTER, CHECKFILTER, FBMFILTER, PLASMAFILTER, TEXTUREFILTER, SCRATCHFILTER, WOODFILTER
	}

	/**
	 * STROKE_FILL_TYPE Enum contains the stroke fill type for the text object.
	 */
	public enum STROKE_FILL_TYPE {
		SOLIDSTROKE, GRADIENTSTROKE, NEONSTROKE, GLOWSTROKE
	}

	public static Color DEFAULT_SOLID_FILL_COLOR = Color.BLACK;

	/**
	 * A unit-length vertical gradient, white at the top and black at the bottom;
	 * getDefaultGradientPaint scales it to the boundary.
	 */
	public static LinearGradientPaint DEFAULT_GRADIENT_FILL = new LinearGradientPaint(0, 0, 0, 1f, new float[] {
	        0.0f, 1.0f }, new Color[] { Color.WHITE, Color.BLACK }, MultipleGradientPaint.NO_CYCLE);

	public static float DEFAULT_STROKE_WIDTH = 3;
	public static float DEFAULT_BEVEL_HEIGHT = 1f;
	public static float DEFAULT_BEVEL_SOFTNESS = 5f;
	public static Color DEFAULT_STROKE_NEON_EDGE_FILL = Color.GREEN;
	public static Color DEFAULT_STROKE_NEON_CENTER_FILL = Color.WHITE;
	public static Color DEFAULT_STROKE_GLOW_FILL = Color.GRAY;

	public static int DEFAULT_SHADOW_BLUR = 5;
	public static float DEFAULT_SHADOW_OPACITY = 0.5f;
	protected Font DEFAULT_TEXT_ART_FONT = new Font(Font.SANS_SERIF, Font.BOLD, 10);

	protected AttributeSet attributes; // holds most recent text style
	protected float strokeWidth;
	protected float bevelHeight;
	protected BEVEL_SHAPE bevelShape;
	protected float bevelSoftness;
	protected boolean drawForPrint;
	protected boolean saveStyle;

	public TextArtObject(ProjectComponent projectComp) {
		super(projectComp);
	}

	public void init(JPanel componentParent) throws Exception {

		super.init(componentParent);

		if (doc == null) {
			doc = new DefaultStyledDocument();
			SimpleAttributeSet atts = new SimpleAttributeSet();
			atts.addAttribute(StyleConstants.FontFamily, DEFAULT_TEXT_ART_FONT.getFamily());
			atts.addAttribute(StyleConstants.FontSize, DEFAULT_TEXT_ART_FONT.getSize());
			atts.addAttribute(StyleConstants.Bold, Boolean.TRUE);
			this.attributes = atts;

			// set the text to default
			doc.insertString(0, Res.get("TextArt.defaultText"), attributes);
			// The new document is written straight away, so the fileName property exists before
			// anything else reads it.
			saveDefaultDocument(doc);

			javax.swing.text.Element root = doc.getDefaultRootElement();
			processElements(root);
		} else {
			// restore the last attributes in use
			if (attributes == null) {
				// The style of the first character becomes the current style when an existing
				// document is reopened.
				javax.swing.text.Element el = doc.getCharacterElement(0);
				attributes = el.getAttributes();
				logger.debug(attributes);
			}
		}

		if (getPropertyValue("fillEnabled") == null) {
			setPropertyValueBoolean("fillEnabled", Boolean.TRUE);
		}

		String fillType = getPropertyValue("fillType");
		if (fillType == null) {
			setPropertyValue("fillType", FILL_TYPE.GRADIENTFILL.name());
			setPropertyValue("gradientFill", Utility.gradientToString(getDefaultGradientPaint()));
		}

		if (getPropertyValue("fillOpacity") == null) {
			setPropertyValueDouble("fillOpacity", 1.0d);
		}

		if (getPropertyValue("strokeFillType") == null) {
			setPropertyValue("strokeFillType", STROKE_FILL_TYPE.SOLIDSTROKE.name());
			setPropertyValueInt("strokeSolidFill", DEFAULT_SOLID_FILL_COLOR.getRGB());
		}

		if (getPropertyValue("strokeWidth") == null) {
			setPropertyValueDouble("strokeWidth", DEFAULT_STROKE_WIDTH);
		}

		String strokeEnabled = getPropertyValue("strokeEnabled");
		if (strokeEnabled == null) {
			setPropertyValueBoolean("strokeEnabled", Boolean.FALSE);
			// strokeWidth is read only here, so changing strokeEnabled or strokeWidth later takes
			// effect only after init runs again.
			strokeWidth = 0;
		} else {
			if ((Boolean.valueOf(strokeEnabled)).equals(Boolean.TRUE)) {
				strokeWidth = (float) getPropertyValueDouble("strokeWidth");
			} else {
				strokeWidth = 0;
			}
		}

		if (getPropertyValue("strokeOpacity") == null) {
			setPropertyValueDouble("strokeOpacity", 1.0d);
		}

		if (getPropertyValue("bevelEnabled") == null) {
			setPropertyValueBoolean("bevelEnabled", Boolean.FALSE);
		}

		String heightString = getPropertyValue("bevelHeight");
		if (heightString == null) {
			bevelHeight = DEFAULT_BEVEL_HEIGHT;
			setPropertyValueDouble("bevelHeight", bevelHeight);
		} else {
			bevelHeight = (float) getPropertyValueDouble("bevelHeight");
		}

		String softnessString = getPropertyValue("bevelSoftness");
		if (softnessString == null) {
			bevelSoftness = DEFAULT_BEVEL_SOFTNESS;
			setPropertyValueDouble("bevelSoftness", bevelSoftness);
		} else {
			bevelSoftness = (float) getPropertyValueDouble("bevelSoftness");
		}

		String shapeString = getPropertyValue("bevelShape");
		if (shapeString == null) {
			bevelShape = BEVEL_SHAPE.NORMAL;
			setPropertyValue("bevelShape", bevelShape.name());
		} else {
			// valueOf throws for a stored name that is not in BEVEL_SHAPE.
			bevelShape = BEVEL_SHAPE.valueOf(shapeString);
		}

		if (getPropertyValue("shapeType") == null) {
			setPropertyValue("shapeType", SHAPE_TYPE.ARC.name());
			setPropertyValueDouble("shapeArcAngle", 1.0);
			setPropertyValueDouble("shapeShearY", 0.2);
			setPropertyValueInt("shapeWaveHeight", -31);
		}

	}

	/**
	 * getDefaultGradientPaint returns the default gradient for the fill type.
	 * It uses the global gradient and resizes it to the current rectangle
	 * boundary.
	 * 
	 * @return
	 */
	public MultipleGradientPaint getDefaultGradientPaint() {
		return (MultipleGradientPaint) PaintUtils.resizeGradient(TextArtObject.DEFAULT_GRADIENT_FILL, getBoundary().width,
		        getBoundary().height);
	}

	public void setAttributeSet(AttributeSet attributes) {
		this.attributes = attributes;
		// set all the text to the attributes selected
		doc.setCharacterAttributes(0, doc.getLength(), this.attributes, false);
	}

	public AttributeSet getAttributeSet() {
		return attributes;
	}

	/**
	 * draw this object on a Graphics object
	 */
	public void draw(Graphics g) {
		Graphics2D g2D = (Graphics2D) g;
		resetText();

		Composite savedComposite = null;

		// we want to set the line spacing in text edit mode to get a wysiwyg
		// edit
		if (!bEditTextOnCanvas) {
			leading = getPropertyValueInt("leading");
		} else {
			if (doc != null) {
				javax.swing.text.Element el = doc.getParagraphElement(0);
				AttributeSet attribs = el.getAttributes();
				// In edit mode the leading is taken from the paragraph line spacing, times 10, so
				// the canvas matches the editor.
				leading = (int) (StyleConstants.getLineSpacing(attribs) * 10);
			}
		}

		Rectangle bounds = getBoundary();

		int rotater = getPropertyValueInt("rotation");
		AffineTransform rotateAT = null;
		AffineTransform savedAT = g2D.getTransform();
		if (rotater != 0) {
			rotateAT = AffineTransform.getRotateInstance(Math.toRadians(rotater), bounds.x + (bounds.width / 2), bounds.y + (bounds.height / 2));
			rotatedBounds = (new GeneralPath(bounds)).createTransformedShape(rotateAT);
		} else {
			rotatedBounds = null;
		}

		float imageopacity = (float) getPropertyValueDouble("imageopacity");
		// The value read above is replaced by 1 when the property is absent.
		if (getPropertyValue("imageopacity") == null) {
			imageopacity = 1f;
		}

		RenderingHints rhSet;
		RenderingHints rhSave = g2D.getRenderingHints();
		rhSet = new RenderingHints(null);

		rhSet.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// basic image
		if (doc == null) {
			super.draw(g);
		} else {

			if (imageopacity >= 0 && imageopacity < 1) {
				savedComposite = g2D.getComposite();
				g2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, imageopacity));
			}

			// create aliased text
			rhSet.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

			// Accurate rendering setting
			rhSet.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
			rhSet.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			rhSet.put(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
			rhSet.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			rhSet.put(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_NORMALIZE);
			rhSet.put(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
			rhSet.put(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);

			// set the new hints
			g2D.setRenderingHints(rhSet);

			// draw the image onto layer
			BufferedImage layer = GraphicsUtilities.createCompatibleTranslucentImage(bounds.width + 1, bounds.height + 1);
			Graphics2D gLayer = layer.createGraphics();
			gLayer.setRenderingHints(rhSet);

			// to create the text image we will draw the text to the gLayer
			// using the base x,y start
			// shift the pen to keep the border in the bounds
			int delta = Math.round(strokeWidth / 2);
			gLayer.translate(delta, delta);

			// get the shape of the text i.e. outline of the letters
			Shape shape = getShape(g2D, bounds);

			fillShape(gLayer, shape, bounds);

			strokeShape(gLayer, shape, bounds);

			gLayer.dispose();

			// since the text is drawn to a layer - the affinetransform will be
			// different at this point
			if (rotateAT != null) {
				g2D.transform(rotateAT);
			}

			// The layer holds coordinates local to the object, so it is drawn after translating to
			// the boundary origin, on top of any rotation about the boundary centre.
			AffineTransform savedAfterRotate = g2D.getTransform();
			AffineTransform t = new AffineTransform(savedAfterRotate);
			t.translate(bounds.x, bounds.y);
			g2D.setTransform(t);

			// Order matters here: shadow first, then the 3D ribbon, then the text layer, so each
			// later part covers the earlier ones.
			drawShadow(g2D, layer);

			draw3DRibbon(g2D, shape);

			// 'stamp' the layer image onto the Graphic g2D
			g2D.drawImage(layer, null, null);

			// The transform is restored first, and the rotation is then applied again on its own
			// so the text border is drawn rotated but not translated.
			g2D.setTransform(savedAT);
		}

		if (savedComposite != null) {
			g2D.setComposite(savedComposite);
		}

		if (rotateAT != null) {
			g2D.transform(rotateAT);
		}

		// When saving a style image or printing, the text box border is left off.
		if (saveStyle || drawForPrint) {
			// draw nothing
		} else {
			// draw the text box border on top of image
			drawTextBorder(g2D);
		}
		g2D.setTransform(savedAT);
		g2D.setRenderingHints(rhSave);
	}

	/**
	 * draw3DRibbon paints a three dimensional effect which is a ribbon offset
	 * by a tranlation value.
	 * 
	 * @param g2D
	 * @param shape
	 */
	protected void draw3DRibbon(Graphics2D g2D, Shape shape) {

		if (!getPropertyValueBoolean("threeDEnabled")) {
			return;
		}

		getBoundary();

		AffineTransform at = AffineTransform.getTranslateInstance(getPropertyValueInt("threeDXTranslation"), getPropertyValueInt("threeDYTranslation"));
		Shape translatedShape = at.createTransformedShape(shape);

		PathIterator pi = shape.getPathIterator(null);
		float[] pts = new float[6];
		float[] tpts = new float[6];
		GeneralPath gp = new GeneralPath(GeneralPath.WIND_NON_ZERO);

		float x = 0;
		float y = 0;
		float tx = 0;
		float ty = 0;
		float move_x = 0;
		float move_y = 0;
		float tmove_x = 0;
		float tmove_y = 0;

		// Each path segment and its translated copy are joined into a closed four-sided face, so
		// the faces together form the side walls of the extrusion.
		for (; !pi.isDone(); pi.next()) {
			int type = pi.currentSegment(pts);
			switch (type) {
			case PathIterator.SEG_MOVETO:
				at.transform(pts, 0, tpts, 0, 1);
				x = pts[0];
				y = pts[1];
				tx = tpts[0];
				ty = tpts[1];
				move_x = x;
				move_y = y;
				tmove_x = tx;
				tmove_y = ty;
				break;
			case PathIterator.SEG_LINETO:
				at.transform(pts, 0, tpts, 0, 1);
				// The relativeCCW test picks the order the face corners are visited so every face
				// winds the same way; with WIND_NON_ZERO, faces of opposite winding that overlap
				// could cancel and leave gaps in the ribbon.
				if (Line2D.relativeCCW(x, y, tx, ty, pts[0], pts[1]) < 0) {
					gp.moveTo(x, y);
					gp.lineTo(pts[0], pts[1]);
					gp.lineTo(tpts[0], tpts[1]);
					gp.lineTo(tx, ty);
					gp.lineTo(x, y);
				} else {
					gp.moveTo(x, y);
					gp.lineTo(tx, ty);
					gp.lineTo(tpts[0], tpts[1]);
					gp.lineTo(pts[0], pts[1]);
					gp.lineTo(x, y);
				}
				x = pts[0];
				y = pts[1];
				tx = tpts[0];
				ty = tpts[1];
				break;
			case PathIterator.SEG_QUADTO:
				at.transform(pts, 0, tpts, 0, 2);
				if (Line2D.relativeCCW(x, y, tx, ty, pts[2], pts[3]) < 0) {
					gp.moveTo(x, y);
					gp.quadTo(pts[0], pts[1], pts[2], pts[3]);
					gp.lineTo(tpts[2], tpts[3]);
					gp.quadTo(tpts[0], tpts[1], tx, ty);
					gp.lineTo(x, y);
				} else {
					gp.moveTo(x, y);
					gp.lineTo(tx, ty);
					gp.quadTo(tpts[0], tpts[1], tpts[2], tpts[3]);
					gp.lineTo(pts[2], pts[3]);
					gp.quadTo(pts[0], pts[1], x, y);
				}
				x = pts[2];
				y = pts[3];
				tx = tpts[2];
				ty = tpts[3];
				break;
			case PathIterator.SEG_CUBICTO:
				at.transform(pts, 0, tpts, 0, 3);
				if (Line2D.relativeCCW(x, y, tx, ty, pts[4], pts[5]) < 0) {
					gp.moveTo(x, y);
					gp.curveTo(pts[0], pts[1], pts[2], pts[3], pts[4], pts[5]);
					gp.lineTo(tpts[4], tpts[5]);
					// The translated curve is traced backwards, so its control points are given in
					// reverse order; this keeps it the same curve as the forward one.
					gp.curveTo(tpts[2], tpts[3], tpts[0], tpts[1], tx, ty);
					gp.lineTo(x, y);
				} else {
					gp.moveTo(x, y);
					gp.lineTo(tx, ty);
					gp.curveTo(tpts[0], tpts[1], tpts[2], tpts[3], tpts[4], tpts[5]);
					gp.lineTo(pts[4], pts[5]);
					gp.curveTo(pts[2], pts[3], pts[0], pts[1], x, y);
				}
				x = pts[4];
				y = pts[5];
				tx = tpts[4];
				ty = tpts[5];
				break;
			// A closing segment adds the last face, from the current point back to the subpath's
			// start and its translated copy.
			case PathIterator.SEG_CLOSE:
				if (Line2D.relativeCCW(x, y, tx, ty, move_x, move_y) < 0) {
					gp.moveTo(x, y);
					gp.lineTo(move_x, move_y);
					gp.lineTo(tmove_x, tmove_y);
					gp.lineTo(tx, ty);
					gp.lineTo(x, y);
				} else {
					gp.moveTo(x, y);
					gp.lineTo(tx, ty);
					gp.lineTo(tmove_x, tmove_y);
					gp.lineTo(move_x, move_y);
					gp.lineTo(x, y);
				}
				x = move_x;
				y = move_y;
				tx = tmove_x;
				ty = tmove_y;
				break;
			}
		}

		Shape ribbonShape = gp;

		Color edgeColor;
		String edgeColorStr = getPropertyValue("threeDEdgeColor");
		if (edgeColorStr == null) {
			edgeColor = Color.WHITE;
		} else {
			// Color.decode accepts decimal, 0x or # forms and ignores any alpha byte.
			edgeColor = Color.decode(edgeColorStr);
		}
		// The translated copy and the side faces are filled with the same edge colour, so the
		// extrusion reads as one solid block. The text layer is stamped over it later in draw.
		g2D.setPaint(edgeColor);
		g2D.fill(translatedShape);
		g2D.setPaint(edgeColor);
		g2D.fill(ribbonShape);

	}

	protected void fillShape(Graphics2D g2D, Shape shape, Rectangle bounds) {

		Boolean fillEnabled = getPropertyValueBoolean("fillEnabled");
		if (fillEnabled == null || (!fillEnabled.equals(Boolean.TRUE))) {
			return;
		}

		float fillOpacity = 1.0f;
		String fillOpacityStr = getPropertyValue("fillOpacity");
		if (fillOpacityStr != null) {
			fillOpacity = (float) getPropertyValueDouble("fillOpacity");
		}

		// The current composite must be an AlphaComposite or this cast throws. Fill opacity is
		// multiplied with it: 0.5 existing times 0.5 fill gives 0.25.
		AlphaComposite savedComposite = (AlphaComposite) g2D.getComposite();
		// Only opacities from 0 up to below 1 change the composite; 1 or more, or a negative
		// value, paints at the existing alpha.
		if (fillOpacity >= 0 && fillOpacity < 1) {
			float oldAlpha = 1.0f;
			if (savedComposite != null) {
				oldAlpha = savedComposite.getAlpha();
			}
			g2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, oldAlpha * fillOpacity));
		}

		Boolean bevelEnabled = getPropertyValueBoolean("bevelEnabled");
		if (bevelEnabled == null || (!bevelEnabled.equals(Boolean.TRUE))) {
			// not beveled so just paint the fill
			g2D.setPaint(getFillPaint(bounds));
			g2D.fill(shape);
		} else {
			BufferedImage layer2_temp = GraphicsUtilities.createCompatibleTranslucentImage(bounds.width, bounds.height);
			Graphics2D gLayer2 = layer2_temp.createGraphics();
			gLayer2.setRenderingHints(g2D.getRenderingHints());
			gLayer2.setPaint(DEFAULT_SOLID_FILL_COLOR);
			gLayer2.fill(shape);
			gLayer2.dispose();

			BufferedImage layer1_temp = GraphicsUtilities.createCompatibleTranslucentImage(bounds.width, bounds.height);
			Graphics2D gLayer1 = layer1_temp.createGraphics();
			gLayer1.setRenderingHints(g2D.getRenderingHints());
			gLayer1.setPaint(getFillPaint(bounds));
			gLayer1.fill(shape);
			gLayer1.dispose();

			// The plain silhouette is turned into a height profile by ShapeFilter and used as the
			// bump map, while the real fill paint is what gets lit.
			ShapeFilter shpfilter = new ShapeFilter();
			BufferedImage layer3 = shpfilter.filter(layer2_temp, null);

			// Create a heightmap using the bevel
			ImageFunction2D heightfunction = new ImageFunction2D(layer3);

			LightFilter lightfilter = new LightFilter();
			lightfilter.setBumpFunction(heightfunction);
			lightfilter.setBumpSource(LightFilter.BUMPS_FROM_MAP);
			// bevelHeight is divided by 10, so the default of 1 gives a bump height of 0.1.
			lightfilter.setBumpHeight(bevelHeight / 10f);
			// The enum's ordinal is passed as the bump shape, so reordering BEVEL_SHAPE changes
			// the bevel drawn. Saved values use the name, so renaming breaks loading.
			lightfilter.setBumpShape(bevelShape.ordinal());
			lightfilter.setBumpSoftness(bevelSoftness);
			BufferedImage layer5 = lightfilter.filter(layer1_temp, null);

			// TexturePaint anchors its image in user space at 0,0, the same origin the temporary
			// images were filled in, so the lit pixels line up with the shape.
			g2D.setPaint(new TexturePaint(layer5, new Rectangle(0, 0, bounds.width, bounds.height)));

			g2D.fill(shape);
		}

		g2D.setComposite(savedComposite);

	}

	/**
	 * strokeShape draws the stroke on the shape.
	 * 
	 * @param g2D
	 * @param shape
	 * @param bounds
	 */
	protected void strokeShape(Graphics2D g2D, Shape shape, Rectangle bounds) {

		// draw the stroke (shapestroke or a color stroke)
		Boolean strokeEnabled = getPropertyValueBoolean("strokeEnabled");
		if (strokeEnabled == null || (!strokeEnabled.equals(Boolean.TRUE))) {
			return;
		}

		float strokeOpacity = 1.0f;
		String strokeOpacityStr = getPropertyValue("strokeOpacity");
		if (strokeOpacityStr != null) {
			strokeOpacity = (float) getPropertyValueDouble("strokeOpacity");
		}

		AlphaComposite savedComposite = (AlphaComposite) g2D.getComposite();
		if (strokeOpacity >= 0 && strokeOpacity < 1) {
			float oldAlpha = 1.0f;
			if (savedComposite != null) {
				oldAlpha = savedComposite.getAlpha();
			}
			g2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, oldAlpha * strokeOpacity));
		}

		drawStroke(g2D, shape, bounds);

		g2D.setComposite(savedComposite);

	}

	/**
	 * drawStroke draws a stroke based on stroke fill type.
	 * 
	 * @param g2D
	 * @param shape
	 * @param bounds
	 */
	protected void drawStroke(Graphics2D g2D, Shape shape, Rectangle bounds) {

		// valueOf throws when the property is missing or not an enum name; init sets SOLIDSTROKE
		// as the default.
		STROKE_FILL_TYPE type = STROKE_FILL_TYPE.valueOf(getPropertyValue("strokeFillType"));
		switch (type) {

		case SOLIDSTROKE:
			Stroke originalStroke = g2D.getStroke();

			g2D.setPaint(Color.decode(getPropertyValue("strokeSolidFill")));
			g2D.setStroke(new BasicStroke(strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			g2D.draw(shape);

			g2D.setStroke(originalStroke);

			break;

		case GRADIENTSTROKE:
			Stroke originalStroke1 = g2D.getStroke();

			MultipleGradientPaint grad = Utility.stringToGradient(getPropertyValue("strokeGradientFill"));
			g2D.setPaint(Utility.proportionateGradient(grad, new Rectangle(0, 0, bounds.width, bounds.height)));
			g2D.setStroke(new BasicStroke(strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			g2D.draw(shape);

			g2D.setStroke(originalStroke1);
			break;

		case NEONSTROKE:
			// Apply a neon effect to the shape
			// only apply if more than one letter

			if (vText.get(0).getText().length() > 1) {
				TextArtShapePainter neonPainter = new TextArtShapePainter(shape);
				neonPainter.setStyle(AbstractAreaPainter.Style.OUTLINE);
				// The outline itself is made fully transparent so only the effect around it shows.
				Color neonedgecolor = ColorUtil.setAlpha(DEFAULT_SOLID_FILL_COLOR, 0);
				neonPainter.setBorderPaint(neonedgecolor);

				NeonBorderEffect neon = new NeonBorderEffect();
				neon.setEffectWidth(Math.round(strokeWidth));

				String neonEdge = getPropertyValue("strokeNeonEdgeFill");
				if (neonEdge != null) {
					neon.setEdgeColor(new Color(getPropertyValueInt("strokeNeonEdgeFill")));
				}
				String neonCenter = getPropertyValue("strokeNeonCenterFill");
				if (neonCenter != null) {
					neon.setCenterColor(new Color(getPropertyValueInt("strokeNeonCenterFill")));
				}
				neonPainter.setAreaEffects(new AreaEffect[] { neon });
				// The painter is shifted back by half the stroke width while painting and then
				// shifted forward again, so later drawing keeps its position.
				g2D.translate(-(strokeWidth / 2), -(strokeWidth / 2));
				neonPainter.doPaint(g2D, parent, bounds.width, bounds.height);
				g2D.translate((strokeWidth / 2), (strokeWidth / 2));
			}
			break;

		case GLOWSTROKE:
			// Apply a glow effect to the shape
			// only apply if more than one letter
			if (vText.get(0).getText().length() > 1) {
				TextArtShapePainter painter = new TextArtShapePainter(shape);
				painter.setStyle(AbstractAreaPainter.Style.OUTLINE);
				Color fillglowcolor = ColorUtil.setAlpha(DEFAULT_SOLID_FILL_COLOR, 0);
				painter.setBorderPaint(fillglowcolor);

				GlowPathEffect fillgloweffect = new GlowPathEffect();

				Color gl = Color.GRAY;
				String glowFillStr = getPropertyValue("strokeGlowFill");
				if (glowFillStr != null) {
					gl = new Color(getPropertyValueInt("strokeGlowFill"));
				}
				fillgloweffect.setBrushColor(gl);
				fillgloweffect.setEffectWidth(Math.round(strokeWidth));
				painter.setAreaEffects(new AreaEffect[] { fillgloweffect });
				g2D.translate(-(strokeWidth / 2), -(strokeWidth / 2));
				painter.doPaint(g2D, parent, bounds.width, bounds.height);
				g2D.translate((strokeWidth / 2), (strokeWidth / 2));
			}
			break;

		default:
			break;
		}

	}

	/**
	 * drawShadow draws a shadow behind the image using the shadow renderer
	 * 
	 * @param image
	 */
	protected void drawShadow(Graphics2D g2D, BufferedImage image) {

		Boolean shadow = getPropertyValueBoolean("shadow");
		if (!shadow) {
			return;
		}

		// One renderer is created on first use and kept; its colour, opacity and size are set
		// again on every call.
		if (shadowRenderer == null) {
			// create a new ShadowRenderer
			shadowRenderer = new ShadowRenderer();
		}

		int shadowred = getPropertyValueInt("shadowred");
		int shadowgreen = getPropertyValueInt("shadowgreen");
		int shadowblue = getPropertyValueInt("shadowblue");

		Color shadowColor = new Color(shadowred, shadowgreen, shadowblue);
		shadowRenderer.setColor(shadowColor);

		float shadowopacity = DEFAULT_SHADOW_OPACITY;
		if (getPropertyValue("shadowopacity") != null) {
			shadowopacity = (float) getPropertyValueDouble("shadowopacity");
		}
		shadowRenderer.setOpacity(shadowopacity);

		int blur = DEFAULT_SHADOW_BLUR;
		if (getPropertyValue("blur") != null) {
			blur = getPropertyValueInt("blur");
		}
		shadowRenderer.setSize(blur);

		BufferedImage shadow_image = shadowRenderer.createShadow(image);

		int offsetx = getPropertyValueInt("offsetx");
		int offsety = getPropertyValueInt("offsety");

		// With the 3D effect on, the shadow moves by the extrusion offset too, so it falls behind
		// the extruded copy.
		if (getPropertyValueBoolean("threeDEnabled")) {
			offsetx = offsetx + getPropertyValueInt("threeDXTranslation");
			offsety = offsety + getPropertyValueInt("threeDYTranslation");
		}

		g2D.drawImage(shadow_image, offsetx, offsety, null);
	}

	/**
	 * drawForPrint draws the object for print at print dpi
	 */
	public void drawForPrint(Graphics g) {
		// if a multi-media object do nothing
		if (getPropertyValueBoolean("multimediaObject")) {
			return;
		}

		drawForPrint = true;

		draw(g);

		drawForPrint = false;

	}

	/**
	 * scaleFontToBounds scales a text shape to fit inside the boundary.
	 * 
	 * @param g2D
	 * @param text
	 * @param bounds
	 * @return
	 */
	protected Font scaleFontToBounds(Graphics2D g2D, String text, Rectangle bounds) {

		Font currentFont = getFont();

		TextLayout tl = new TextLayout(text, currentFont, g2D.getFontRenderContext());

		Rectangle2D bnds = tl.getBounds();

		// Each line gets its own horizontal scale, so lines of different length are all stretched
		// to the full width. Example: bounds 200x100, two lines, text 50x20 gives a scale of 4 by
		// 2.5.
		double w = bounds.width / bnds.getWidth();

		double h = bounds.height / vText.size();
		h /= bnds.getHeight();

		Font f = currentFont.deriveFont(AffineTransform.getScaleInstance(w, h));

		return f;
	}

	/**
	 * getTextScaledBounds returns rectangle that fits the list of strings.
	 * 
	 * @param text
	 * @return
	 */
	public Rectangle getTextScaledBounds(String[] text) {

		Font poBaseFont = getFont();

		Rectangle poRectangleTotal = new Rectangle();

		for (int i = 0; i < text.length; i++) {
			Graphics2D poG2D = (Graphics2D) this.parent.getGraphics();
			FontRenderContext poFrc = poG2D.getFontRenderContext();
			poG2D.dispose();
			TextLayout poTextLayout1 = new TextLayout(text[i], poBaseFont, poFrc);
			Shape poShape = poTextLayout1.getOutline(null);
			Rectangle bndsTemp = poShape.getBounds();
			// create union
			poRectangleTotal = poRectangleTotal.union(bndsTemp);
		}

		// add in current x and y location
		Rectangle poBounds = getBoundary();
		// Only the size comes from the text; the position is replaced by the boundary origin. The
		// text is measured at the unscaled font size.
		poRectangleTotal.x = poBounds.x;
		poRectangleTotal.y = poBounds.y;

		return poRectangleTotal;
	}

	/**
	 * getFont returns the Font in use
	 */
	protected Font getFont() {

		Font poBaseFont = DEFAULT_TEXT_ART_FONT;

		StyleContext styleContext = StyleContext.getDefaultStyleContext();
		// The default font is overwritten at once, so attributes must already be set, as init
		// does.
		poBaseFont = styleContext.getFont(attributes);

		return poBaseFont;
	}

	/**
	 * getShape returns the shape of the text using a generalpath
	 * 
	 * @param g2D
	 * @param bounds
	 * @return
	 */
	public Shape getShape(Graphics2D g2D, Rectangle bounds) {

		// build up a shape for the text
		GeneralPath shape = new GeneralPath();

		// set up 'pen'
		Point2D.Float pen = new Point2D.Float();

		// get text and stroke
		for (int i = 0; i < vText.size(); i++) {

			String text = vText.get(i).getText();
			Font currentFont = scaleFontToBounds(g2D, text, bounds);

			TextLayout tl = new TextLayout(text, currentFont, g2D.getFontRenderContext());
			float advance = tl.getVisibleAdvance();

			if (advance > 0) {
				// Each line starts with its leftmost ink at x 0, not at the layout origin.
				pen.x = -(float) tl.getBounds().getX();

				// firstLine must be true when the first visible line is laid out; it places that
				// line's top at y 0. Later lines advance by ascent plus leading.
				if (firstLine) {
					// start the first line at the top of its bounds
					pen.y = Math.abs((float) tl.getBounds().getY());
				} else {
					pen.y += tl.getAscent() + leading;
				}

				Shape outline = tl.getOutline(AffineTransform.getTranslateInstance(pen.getX(), pen.getY()));

				Shape shape2;

				// was the user specified shape effect warping applied
				shape2 = warpShape(outline);

				if (shape2 != null) {
					shape.append(shape2, false);
				} else {
					shape.append(outline, false);
				}

				firstLine = false;
			}
		}

		// check shape boundary to fit the bounds
		// adjust using shrink or expand ratio
		double scaleX = 1d, scaleY = 1d;
		// The joined outline is rescaled to fill the bounds less the stroke width, leaving room
		// for the stroke that draw offsets by half its width.
		int width = Math.round(bounds.width - strokeWidth);
		int height = Math.round(bounds.height - strokeWidth);

		Rectangle2D shapeBounds = shape.getBounds2D();

		// Scaling happens only when the rounded size differs from the target; a shape whose size
		// already matches is returned unmoved, even if its origin is not at 0,0.
		if (Math.round((float) shapeBounds.getWidth()) != width) {
			scaleX = width / shapeBounds.getWidth();
		}
		if (Math.round((float) shapeBounds.getHeight()) != height) {
			scaleY = height / shapeBounds.getHeight();
		}
		if (scaleX == 1 && scaleY == 1) {
			// nothing to do
			return shape;
		}

		AffineTransform at = AffineTransform.getScaleInstance(scaleX, scaleY);

		// need to move the shape to keep it inside the area
		double translateX = 0;
		double translateY = 0;
		if (shapeBounds.getX() != 0) {
			translateX = -shapeBounds.getX();
		}
		if (shapeBounds.getY() != 0) {
			translateY = -shapeBounds.getY();
		}
		// Because translate is concatenated after the scale, the shift acts first in unscaled
		// units. Example: x 2, width 194, target 197 moves the shape to x 0 and then scales it by
		// 197/194.
		at.translate(translateX, translateY);

		Shape outline = at.createTransformedShape(shape);

		return outline;
	}

	/**
	 * warpShape provides image warping - which is really multiple types of
	 * vector shapes based on SHAPE_TYPE
	 * 
	 * @param input
	 * @return
	 */
	protected Shape warpShape(Shape input) {

		Shape output = null;

		Boolean shapeEnabled = getPropertyValueBoolean("shapeEnabled");
		// only if enabled
		if (shapeEnabled) {

			SHAPE_TYPE type = SHAPE_TYPE.valueOf(getPropertyValue("shapeType"));
			switch (type) {

			case ARC:
				float v = (float) getPropertyValueDouble("shapeArcAngle");

				if (getPropertyValueBoolean("shapeArcDown")) {
					v = -v;
				}
				BumpTransform bumpTransform = new BumpTransform(v);
				MunchTransform trans2 = new MunchTransform(1f);
				bumpTransform.concatenate(trans2);

				output = bumpTransform.transform(input);

				break;

			case SHEAR:

				// Shear is implemented as a shape
				AffineTransform at = AffineTransform.getShearInstance(getPropertyValueDouble("shapeShearX"), getPropertyValueDouble("shapeShearY"));

				output = at.createTransformedShape(input);
				break;

			case WAVE:

				int amount = getPropertyValueInt("shapeWaveHeight");

				WaveTransform waveTransform = new WaveTransform(1, amount);
				MunchTransform munchTransform = new MunchTransform(1f);

				waveTransform.concatenate(munchTransform);

				output = waveTransform.transform(input);
				break;

			default:
				break;
			}
		}

		return output;

	}

	/**
	 * getFilterClassName returns the Filter class based on the enum
	 * 
	 * @param filter
	 * @return
	 */
	public String getFilterClassName(TEXTURE_FILTER filter) {

		// The name returned is what the textureFill property holds and what getFillPaint loads
		// with Class.forName, so moving or renaming a filter class changes the stored value.
		String name = null;
		switch (filter) {

		case BRUSHEDMETALFILTER:
			name = BrushedMetalFilter.class.getName();
			break;
		case CAUSTICSFILTER:
			name = CausticsFilter.class.getName();
			break;
		case CELLULARFILTER:
			name = CellularFilter.class.getName();
			break;
		case CHECKFILTER:
			name = CheckFilter.class.getName();
			break;
		case FBMFILTER:
			name = FBMFilter.class.getName();
			break;
		case PLASMAFILTER:
			name = PlasmaFilter.class.getName();
			break;
		case TEXTUREFILTER:
			name = TextureFilter.class.getName();
			break;
		case SCRATCHFILTER:
			name = ScratchFilter.class.getName();
			break;
		case WOODFILTER:
			name = WoodFilter.class.getName();
			break;
		default:
			break;

		}

		return name;
	}

	/**
	 * getFillPaint returns the fill paint based on the fill type
	 * 
	 * @param bounds
	 * @return
	 */
	protected Paint getFillPaint(Rectangle bounds) {

		Paint paint = null;
		// valueOf throws when the property is missing or not an enum name; init sets a default.
		FILL_TYPE type = FILL_TYPE.valueOf(getPropertyValue("fillType"));

		switch (type) {
		case SOLIDFILL:
			paint = Color.decode(getPropertyValue("solidFill"));
			break;
		case GRADIENTFILL:
			MultipleGradientPaint grad = Utility.stringToGradient(getPropertyValue("gradientFill"));
			paint = Utility.proportionateGradient(grad, new Rectangle(0, 0, bounds.width, bounds.height));
			break;
		case IMAGEFILL:
			try {

				// With no image loaded, or when an error is handled, this returns null.
				if (textImage != null) {
					// convert the image to be painted to a compatible image to
					// increase performance and drawing capabilities
					textImage = GraphicsUtilities.toCompatibleImage(textImage);

					// Paint image to fill text
					// fit the image into the selection rectangle - place in
					// center and maintain aspect ratio
					Rectangle useRect = getBestImageFit(textImage);

					// scale and offset using x,y
					Rectangle rect = getBoundary();
					int xoverride = getPropertyValueInt("xOffset");
					int yoverride = getPropertyValueInt("yOffset");
					int woverride = getPropertyValueInt("wOffset");
					int hoverride = getPropertyValueInt("hOffset");
					// The texture is anchored at the best-fit rectangle relative to the object,
					// plus the offset properties. Example: fit x 120, boundary x 100 and xOffset 5
					// gives an anchor x of 25; wOffset and hOffset grow or shrink the tile.
					TexturePaint tp = new TexturePaint(textImage, new Rectangle(useRect.x - rect.x + xoverride, useRect.y - rect.y + yoverride, useRect.width + woverride, useRect.height
					        + hoverride));
					paint = tp;
				}
			} catch (Exception ex) {
				ErrorHandler.handleError(ex);
			}
			break;
		case TEXTUREFILL:
			try {
				String filtername = getPropertyValue("textureFill");

				Class filterclass;
				filterclass = Class.forName(filtername);
				BufferedImageOp filter = (BufferedImageOp) filterclass.newInstance();

				// FBM uses a colormap
				if (filter instanceof FBMFilter) {
					int[] xPoints = { 0, 63, 127, 190, 255, 256 };
					int[] rgb = { 0xff000000, 0xffdd4307, 0xfffba709, 0xfffff72e, 0xffffffff };
					Gradient gradient = new Gradient(xPoints, rgb, null);
					((FBMFilter) filter).setColormap(gradient);
				}

				// The filters are used as generators over an empty image the size of the bounds;
				// the output becomes the texture tile.
				BufferedImage layer1_temp = GraphicsUtilities.createCompatibleTranslucentImage(bounds.width, bounds.height);
				BufferedImage texturedImage = filter.filter(layer1_temp, null);
				paint = new TexturePaint(texturedImage, new Rectangle(0, 0, bounds.width, bounds.height));

			} catch (Exception e) {
				ErrorHandler.handleError(e);
			}
			break;
		default:
			break;

		}

		return paint;

	}

	/**
	 * exportToXML - Creates the XML element for this text art object
	 * 
	 * @param exportTempFile
	 * @return XML element
	 * @throws org.jdom.JDOMException
	 */
	public Element exportToXML(boolean exportTempFile) throws JDOMException {

		if (exportTempFile) {
			// Temp exports produce no element for text art.
			return null;
		}

		return super.exportToXML("textArt");
	}

	/**
	 * resetText initializes/resets the text
	 */
	protected void resetText() {
		super.resetText();
		pen = new Point2D.Float(0, 0);
	}

	/**
	 * saveDefaultDocument will save a document to the project temp folder,
	 * generating a file name if none is set
	 * 
	 * @param doc
	 */
	public void saveDefaultDocument(DefaultStyledDocument doc) {

		// get the filename - if not generate one
		// if a new filename generate a name add it to the fileName property
		Project proj = ProjectUtils.getCurrentProject(getParentComponent());
		ProjectUtils pu = proj.projUtils;

		String filename = "";

		String f = getPropertyValue("fileName");
		if (f == null) {
			filename = FileUtils.generateFilename(pu.getProjectTempFolder(), ".srw");
		} else {
			filename = pu.getProjectTempFolder() + File.separator + f;

		}
		// set the filename
		File newFile = new File(filename);

		if (newFile.exists()) {
			// An existing file is removed before writing. Only the bare name is stored; it is
			// resolved against the project temp folder.
			newFile.delete();
		}

		RichTextToXML writer = new RichTextToXML();
		// write to xml temp file
		writer.writeDocumentToXML(doc, newFile.getAbsolutePath());
		setPropertyValue("fileName", newFile.getName());
		modified = true;

	}

	public DefaultStyledDocument getDocument() {
		return doc;
	}

	public void setDocument(DefaultStyledDocument doc) {
		this.doc = doc;
		modified = true;
	}

	/**
	 * removeRBSelection removes any RB selection that this object has
	 */
	public void removeRBSelection() {
		super.removeRBSelection();

		// check if no text = add default
		if (doc.getLength() == 0) {
			// restore the text
			try {
				doc.insertString(0, Res.get("TextArt.defaultText"), doc.getDefaultRootElement().getAttributes());
				writeDocument(doc);
			} catch (BadLocationException e) {
				ErrorHandler.handleError(e);
			}
		}

	}

	/**
	 * editOnCanvas does nothing; text art is not edited on the canvas.
	 */
	public void editOnCanvas(boolean bEditTextOnCanvas) {
		return;
	}

	/**
	 * loadImage loads up the text art using the hires image when doing a print
	 * preview.
	 */
	protected void loadImage() throws Exception {

		if (drawForPrint) {

			// load up the heavy image
			String filename = getPropertyValue("textImageFile");
			if (filename != null) {
				String hiresFilename = getPropertyValue("hiresFileName");
				// The hires file name is set only while the image loads, then the screen file name
				// is put back.
				setPropertyValue("textImageFile", hiresFilename);

				super.loadImage();

				// reset for screen display
				setPropertyValue("textImageFile", filename);
			}
		} else {
			// screen load
			super.loadImage();
		}
	}

	/**
	 * loadStyleFromFile loads a properties file and updates the object.
	 * 
	 * @param file
	 * @throws java.io.IOException
	 */
	public void loadStyleFromFile(File file) throws IOException {
		Properties props = new Properties();
		// load use the property file to set up initial properties
		FileInputStream fs;

		fs = new FileInputStream(file);
		try {
			props.load(fs);
		} finally {
			fs.close();
		}
		Iterator it = props.keySet().iterator();
		while (it.hasNext()) {
			// Every key overwrites the matching property, but fields cached by init, such as
			// strokeWidth and the bevel values, are not refreshed until init runs again.
			String key = (String) it.next();
			setPropertyValue(key, props.getProperty(key));
		}

	}

	/**
	 * saveStyleToFile saves out the style properties
	 * 
	 * @param styleFile
	 * @throws java.io.IOException
	 */
	public void saveStyleToFile(File styleFile) throws IOException {

		Properties style = new Properties();
		Iterator<String> iter = getPropertyKeys().iterator();
		while (iter.hasNext()) {
			String key = iter.next();

			// The file name and geometry are left out so a style can be applied to any object
			// without moving or resizing it.
			if (key.contentEquals("fileName") || //
			        key.contentEquals("startX") || //
			        key.contentEquals("startY") || //
			        key.contentEquals("width") || //
			        key.contentEquals("height")) {
				continue;
			}
			style.put(key, getPropertyValue(key));
		}
		FileOutputStream fs = new FileOutputStream(styleFile);
		try {
			style.store(fs, null);
		} finally {
			fs.close();
		}

		// make the image match
		// need to pad the image to match the output from drawTextbox Shadow
		Rectangle oldBounds = (Rectangle) getBoundary().clone();

		Rectangle newBounds = oldBounds;

		boolean padImage = getPropertyValueBoolean("shadow");
		if (padImage) {
			// pad image fixed size 50 extra
			newBounds.width += (2 * 25);
			newBounds.height += (2 * 25);
		}
		// write out the text image
		BufferedImage savedbufImage = GraphicsUtilities.createCompatibleTranslucentImage(newBounds.width, newBounds.height);
		Graphics2D g2D = savedbufImage.createGraphics();
		// Shifting by the boundary origin draws the object at the image's top-left.
		g2D.translate(-newBounds.x, -newBounds.y);
		saveStyle = true;
		draw(g2D);
		saveStyle = false;
		g2D.dispose();

		String imagefile = FileUtils.getFileNameExtensionRemoved(styleFile.getName());
		// The preview PNG sits beside the style file with the same base name, so gold.properties
		// gives gold.png.
		File saveImageFile = new File(styleFile.getParent(), imagefile + ".png");
		ImageToolKit.savePngImage(savedbufImage, saveImageFile.getAbsolutePath());

	}

	/**
	 * clean removes any additional resources used.
	 */
	public void clean() {
		super.clean();
	}

	/**
	 * validate checks the object and contents for any information that may
	 * cause the project to break down.
	 * 
	 * @param messages
	 * @return
	 */
	public boolean validate(LogMessage messages) {

		boolean bStatus = true;

		/*
		 * requires re-init of font issues so make sure to revert initDone
		 */
		setInitFlag(false);

		// get the text snippet
		String snippet = "";
		try {
			init(parent);
			if (doc != null) {
				snippet = doc.getText(0, doc.getLength());
			}
		} catch (Exception e) {
			ErrorHandler.logError(e);
		}

		// rich text document file
		String filename = getPropertyValue("fileName");
		if (filename != null) {

			ProjectUtils pu = ProjectUtils.getCurrentProject(parentComponent).projUtils;

			String filepath = pu.getProjectTempFolder() + File.separator + filename;

			// The document file counts as present if it is in either the temp folder or the object
			// folder.
			if (ValidateProjectFile.checkFile(filepath)) {
				// ok
			} else {
				// check project folder
				filepath = pu.getProjectObjectFolder() + File.separator + filename;
				if (ValidateProjectFile.checkFile(filepath)) {
					// ok
				} else {
					// problem
					bStatus = false;
					messages.appendToMessage(Res.get("TextArt.defaultText") + ": " + filename + " <font color=\"red\">" + "File does not exist in project folder." + "</font>");
				}
			}

		}

		// font
		if (missingFonts != null && missingFonts.size() > 0) {
			String missingFontsStr = "";
			for (int i = 0; i < missingFonts.size(); i++) {
				if (i == 0) {
					missingFontsStr += missingFonts.get(i);
				} else {
					missingFontsStr += ", " + missingFonts.get(i);
				}
			}
			messages.appendToMessage(Res.get("TextArt.defaultText") + ": \"" + snippet + "...\" " + "<font color=\"red\">" + "Missing font family." + "</font> (" + missingFontsStr + ")");
			bStatus = false;
		}

		// check if off the page
		Rectangle bounds = getBoundary();
		int rotater = getPropertyValueInt("rotation");
		// Rotated bounds are built here when draw has not set them yet.
		if (rotatedBounds == null && rotater != 0) {
			AffineTransform rotateAT = AffineTransform.getRotateInstance(Math.toRadians(rotater), bounds.x + (bounds.width / 2), bounds.y + (bounds.height / 2));
			rotatedBounds = (new GeneralPath(bounds)).createTransformedShape(rotateAT);
		}

		if (rotatedBounds != null) {
			bounds = rotatedBounds.getBounds();
			logger.debug("Checking rotated text bounds: " + bounds.x + "," + bounds.y + ',' + bounds.width + ',' + bounds.height);
		}
		// Being off the page only adds an optional message and does not make validation fail.
		if (ValidateProjectFile.checkBoundary(bounds)) {
			messages.appendOptional(Res.get("TextArt.defaultText") + " - \"" + snippet + "...\": This object is partly or completely off the page.");
		}

		return bStatus;

	}

	public class TextArtShapePainter extends ShapePainter {

		public TextArtShapePainter(Shape shape) {
			super(shape);
		}

		@Override
		public void doPaint(Graphics2D g, Object component, int width, int height) {
			super.doPaint(g, component, width, height);

		}
	}

}
