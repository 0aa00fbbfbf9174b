/*
 * Lays out and paints a rectangular box of styled text on a project canvas, reading the text from
 * an XML file in the project's object or temp folder. init parses the file into a
 * DefaultStyledDocument, processElements turns each paragraph into a TextDocument carrying an
 * AttributedString, and draw or drawForPrint pass those paragraphs in order to one of four
 * alignment renderers. The renderers share the pen position, leading, column counters and the
 * boxExcess overflow flag, so resetText or resetPosition must run before each pass. makeTextBlock
 * repeats the layout as an outline shape used for height, vertical alignment and shadows, while
 * style changes and on-canvas edits write the changed document to a new file in the temp folder,
 * which init reads from while modified is set.
 */
package com.gallarel.model;

import com.gallarel.framework.Builder;
import com.gallarel.framework.StyleEditor;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.framework.ui.RBSelection;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.renderer.ProjectCanvas;
import com.gallarel.renderer.RichTextToXML;
import com.gallarel.renderer.TextStroke;
import com.gallarel.renderer.ValidateProjectFile;
import com.gallarel.renderer.XMLToDocument;
import com.gallarel.ui.undo.Undo_ObjectsProperty;
import com.gallarel.ui.undo.Undo_PropertyEdit;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.LogMessage;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.font.TextMeasurer;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

import org.jdesktop.swingx.graphics.GraphicsUtilities;
import org.jdesktop.swingx.graphics.ShadowRenderer;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Layout state lives in instance fields shared by every render path, so draw, drawForPrint,
 * makeTextBlock and drawTextInShape each reset the parts they rely on before laying out, and one
 * pass must finish before the next starts.
 */
public class TextObject extends TransformObject {
	/**
	 * Base font for paragraph bullets; the renderers and makeTextBlock draw the bullet glyph with
	 * a 20-point copy derived from it.
	 */
	public static Font DEFAULT_FONT = Font.decode("Arial-PLAIN-12");
	public static int DEFAULT_FONTALIGNMENT = StyleConstants.ALIGN_RIGHT;
	public static Color DEFAULT_FONTCOLOR = Color.BLACK;
	public static int DEFAULT_FONTLEADING = 0;

	/**
	 * Styled document parsed from the object's text file; while it is null, draw paints the
	 * placeholder and getTextBlockSize returns 0.
	 */
	protected DefaultStyledDocument doc;
	/**
	 * One TextDocument per non-empty paragraph element, in document order; init replaces the list,
	 * clean sets it to null, and drawTextInShape re-runs init when it finds it null.
	 */
	protected List<TextDocument> vText;
	protected JTextPane textPane;

	/**
	 * Inner padding in pixels on every side; draw overwrites it from the padding property, so
	 * later init or setObjectRect calls use whatever value the last draw set.
	 */
	public int MARGIN = 3;

	/**
	 * Baseline position shared by the renderers: resetPosition puts it at the top-left inside the
	 * margin, and each rendered line moves y down, so consecutive paragraphs stack below each
	 * other.
	 */
	protected Point2D.Float pen = null;
	/**
	 * Set true at the start of each paragraph and cleared after its first line, so a bullet is
	 * drawn only beside a paragraph's first line.
	 */
	protected boolean newParagraph = false;
	/**
	 * Width available for wrapping: the box width less both margins, or the full width when that
	 * is not positive; e.g. width 100 with MARGIN 3 gives 94, while width 5 with MARGIN 3 gives 5.
	 */
	protected float wrappingWidth;
	/**
	 * Extra vertical gap in pixels placed above every line except the first line of the whole box.
	 */
	protected int leading = 0;
	/**
	 * True until the first line of the box is placed; it suppresses leading above that line and is
	 * not reset between paragraphs.
	 */
	protected boolean firstLine = true;
	/**
	 * Overflow flag, set when laid-out text passes the box bottom, needs more columns than
	 * textColumns, or does not fit a shape path; init and setObjectRect clear it, and draw and
	 * drawForPrint clear it before laying out again.
	 */
	private boolean boxExcess;
	/**
	 * Column count from the textColumns property, at least 1; each column gets an equal share of
	 * wrappingWidth.
	 */
	private int textColumns = 1;
	/**
	 * 1-based index of the column the pen is in; a line whose bottom would pass the box bottom
	 * moves to the next column while one remains.
	 */
	private int currentColumn;
	/**
	 * Optional picture from the textImageFile property, painted through the glyph outlines instead
	 * of filling them with the text colour.
	 */
	protected BufferedImage textImage = null;
	/**
	 * Cached shadow raster; null makes the next draw with the shadow property rebuild it, so code
	 * that changes the box size or text sets it to null.
	 */
	private BufferedImage shadowTextImage = null;
	/**
	 * Font families used in the text but absent from Utility.getOKFontsArray, rebuilt on each
	 * processElements run and reported by validate.
	 */
	protected List<String> missingFonts;
	// Font families encountered while processing text documents.
	public static List<String> fintsUsed = new ArrayList<String>();

	/**
	 * Editor placed on the canvas while editing; it is assigned only by editOnCanvas(true) and set
	 * back to null by editOnCanvas(false).
	 */
	private TextEditComponent textEditComponent;
	/**
	 * While true, draw paints only the selection, because the editor component shows the text.
	 */
	protected boolean editing = false;
	/**
	 * Value of the EditTextOnCanvas feature read by init; when true, leading is kept as paragraph
	 * line spacing in the document and a JTextPane is sized with the box.
	 */
	protected boolean bEditTextOnCanvas = false;

	/** Define Vertical Alignment **/
	public static final int TOP = 1;
	public static final int MIDDLE = 2;
	public static final int BOTTOM = 3;

	public TextObject(ProjectComponent parentComponent) {
		super(parentComponent);
	}

	/**
	 * Reads the XML document in docFile with builder, and closes the file.
	 */
	public static Document readXml(SAXBuilder builder, File docFile) throws JDOMException, IOException {
		FileInputStream fis = new FileInputStream(docFile);
		try {
			return builder.build(fis);
		} finally {
			fis.close();
		}
	}

	// Parses project text files without resolving external entities.
	private static SAXBuilder createSAXBuilder() {
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		return builder;
	}

	/**
	 * Builds the paragraph list from the text file unless the object is already initialised and
	 * unmodified. The order matters: the image is loaded, the file is read from the temp folder
	 * when modified or from the object folder otherwise, leading becomes line spacing,
	 * processElements fills vText, and only then are the default sizes and wrappingWidth fixed.
	 * Read and parse errors go to ErrorHandler instead of being thrown.
	 */
	@Override
	public void init(JPanel parent) throws Exception {
		// Stored before the early return, so a repeated call still picks up the panel it was
		// given.
		this.parent = (ProjectCanvas) parent;
		if (isInitialized && !modified)
			return;

		Rectangle r;

		// Clearing the cached image first makes loadImage read the file again, since loadImage
		// keeps any image it already holds.
		textImage = null;
		loadImage();

		shadowTextImage = null;
		bEditTextOnCanvas = FeatureMap.getInstance().get("EditTextOnCanvas");
		if (bEditTextOnCanvas) {
			textPane = new JTextPane();
			textPane.setMargin(new Insets(MARGIN, MARGIN, 1, MARGIN));
			textPane.setEditable(false);
			textPane.setOpaque(false);
		}
		// A fresh list on every run, so repeated init calls do not append the same paragraphs
		// twice.
		vText = new ArrayList<TextDocument>();

		ProjectUtils pUtils = ProjectUtils.getCurrentProject(parentComponent).projUtils;
		String path;
		// Once modified, the current file is in the temp folder, where writeDocument puts new
		// files; otherwise the file name is resolved against the object folder.
		if (modified)
			path = pUtils.getProjectTempFolder();
		else
			path = pUtils.getProjectObjectFolder();
		String fileName = getPropertyValue("fileName");
		if (fileName != null) {
			File docFile = new File(path, fileName);
			if (docFile.exists()) {
				try {
					SAXBuilder builder = createSAXBuilder();
					Document jDoc = readXml(builder, docFile);
					XMLToDocument xmlDoc = new XMLToDocument();
					xmlDoc.walkXML(jDoc);
					doc = xmlDoc.getDoc();
					xmlDoc.clean();
					if (bEditTextOnCanvas)
						doc.putProperty("i18n", Boolean.TRUE);

				} catch (IOException io) {
					ErrorHandler.handleError(io, "Error in TextObject - reading in Document file");
				} catch (JDOMException je) {
					ErrorHandler.handleError(je);
				}
			}
			if (doc != null) {
				// Apply the leading property as paragraph line spacing.
				if (bEditTextOnCanvas && getPropertyValue("leading") != null) {
					int value = getPropertyValueInt("leading");
					// Leading is stored in tenths: a leading of 15 becomes line spacing 1.5, and
					// resetText turns the spacing back into 15.
					Float spacing = value / 10.0F;
					MutableAttributeSet attr = new SimpleAttributeSet();
					attr.addAttribute(StyleConstants.LineSpacing, spacing);
					doc.setParagraphAttributes(0, doc.getLength(), attr, false);
				}

				Element root = doc.getDefaultRootElement();
				processElements(root);
				if (bEditTextOnCanvas)
					textPane.setStyledDocument(doc);

			}
		}
		// A negative width or height is replaced by 100, both in the property and in the local
		// rectangle used just below.
		r = getBoundary();
		if (r.width < 0) {
			setPropertyValue("width", "100");
			r.width = 100;
		}
		if (r.height < 0) {
			setPropertyValue("height", "100");
			r.height = 100;
		}
		wrappingWidth = r.width - MARGIN * 2;
		if (wrappingWidth <= 0)
			wrappingWidth = r.width;

		boxExcess = false;
		isInitialized = true;
	}

	/**
	 * Walks the root's paragraph elements and, for each non-empty one with readable text, creates
	 * a TextDocument, applies the paragraph attributes to the whole string and then each run's
	 * attributes to its own range, so run styles win over paragraph styles. Every run's font
	 * family is added to the shared fintsUsed list and, when it is not in the approved font list,
	 * to missingFonts.
	 */
	protected void processElements(Element root) {
		Element elm;
		Element subElement;
		String text;
		String fName;
		AttributeSet as;
		AttributeSet subAttributeSet;
		int startOffset;
		int endOffset;
		int beginIndex;
		int endIndex;

		// Arrays.binarySearch below needs this array sorted in the same case-insensitive order as
		// the comparator; a null array turns the missing-font check off.
		String[] fonts = Utility.getOKFontsArray();
		if (missingFonts != null)
			missingFonts.clear();
		else
			missingFonts = new ArrayList<String>();
		Comparator<String> comparator = String.CASE_INSENSITIVE_ORDER;
		for (int i = 0; i < root.getElementCount(); i++) {
			TextDocument textDoc;
			elm = root.getElement(i);
			startOffset = elm.getStartOffset();
			endOffset = elm.getEndOffset();
			// An element with equal start and end offsets holds no characters and gets no
			// TextDocument.
			if (startOffset == endOffset) {
				continue;
			}
			// The second argument is a length, not an end offset.
			text = getTextFromDocument(startOffset, endOffset - startOffset);
			if (text == null) {
				continue;
			}

			textDoc = new TextDocument(text, startOffset, endOffset);
			as = root.getAttributes();
			// Root attributes set font, colour and alignment first; the paragraph's
			// setAttributeSet call below overwrites all three, so the paragraph element's
			// alignment is the one kept.
			int alignment = StyleConstants.getAlignment(as);
			textDoc.setAttributeSet(as);
			textDoc.setAlignment(alignment);

			as = elm.getAttributes();
			// Font and color of the paragraph come from its attributes.
			textDoc.setAttributeSet(as);

			for (int j = 0; j < elm.getElementCount(); j++) {
				subElement = elm.getElement(j);
				beginIndex = subElement.getStartOffset();
				endIndex = subElement.getEndOffset();
				if (beginIndex == endIndex)
					continue;
				// Run offsets are document offsets; applyAttributeSet converts them to positions
				// within this paragraph.
				subAttributeSet = subElement.getAttributes();
				// Add the attribute to the TextDocument.
				textDoc.applyAttributeSet(subAttributeSet, beginIndex, endIndex);
				fName = StyleConstants.getFontFamily(subAttributeSet);
				if (!fintsUsed.contains(fName))
					fintsUsed.add(fName);
				// A negative binarySearch result means the family is not in the list; one family
				// named in the code is never reported as missing.
				if (fonts != null && Arrays.binarySearch(fonts, fName, comparator) < 0) {
					if (!missingFonts.contains(fName) && !fName.equals("MS Sans Serif"))
						missingFonts.add(fName);
				}
			}
			vText.add(textDoc);
		}
	}

	/**
	 * Returns up to end characters of the document from start, loading the document through
	 * readDocument first when none is held; returns null when there is no document or the range is
	 * rejected.
	 */
	private String getTextFromDocument(int start, int end) {
		String subText = null;
		try {
			if (doc == null) {
				doc = readDocument();
			}
			if (doc != null) {
				// The last paragraph element ends one past getLength(), at the document's closing
				// newline, so the request is capped at getLength()+1-start; e.g. validate asks for
				// 20 characters of a 10-character document and gets 11.
				int len = Math.min(end, doc.getLength() + 1 - start);
				subText = doc.getText(start, len);
			}
		} catch (BadLocationException ble) {
			System.err.println("Error getting text from document in TextObject [" + start + "," + end + "] on: " + getParentComponent().getName());
		}
		return subText;
	}

	/**
	 * Runtime exports get no element; otherwise export is delegated to TransformObject with the
	 * element name text.
	 */
	@Override
	public org.jdom.Element exportToXML(boolean exportRuntime) throws JDOMException {
		if (exportRuntime)
			return null;
		return super.exportToXML("text");
	}

	/**
	 * Paints the box on the canvas. Editing mode paints only the selection, and objects with an id
	 * property paint nothing; otherwise resetText prepares the layout, rotation, mirror and flip
	 * are applied to g2, and then a placeholder (no document), text along a shape (shape
	 * property), or the shadow and paragraphs clipped to the box are drawn. Transform, composite
	 * and hints are put back before returning.
	 */
	@Override
	public void draw(Graphics g) {

		Graphics2D g2 = (Graphics2D) g;
		RenderingHints origHints = g2.getRenderingHints();
		RenderingHints renderingHints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		Rectangle r = getBoundary();
		// If we are editing text on the screen than we draw a selection box and
		// return.
		if (editing) {
			selection.paint(g2);
			return;
		}
		if (getPropertyValue("id") != null)
			return;

		// Resets pen, columns and leading before layout; the renderers and shape drawing then set
		// boxExcess again if the text overflows.
		resetText();
		boxExcess = false;

		Composite cmp = null;
		int rotation = getPropertyValueInt("rotation");
		AffineTransform originalTrans = g2.getTransform();

		Shape originalClip = g2.getClip();
		if (rotation != 0) {
			// Rotation is about the box centre; rotatedBounds is kept for the off-page check in
			// validate.
			AffineTransform t = AffineTransform.getRotateInstance(Math.toRadians(rotation), r.x + r.width / 2, r.y + r.height / 2);
			g2.transform(t);
			rotatedBounds = new GeneralPath(r).createTransformedShape(t);
		} else
			rotatedBounds = null;

		boolean mirror = getPropertyValueBoolean("mirror");
		boolean flip = getPropertyValueBoolean("flip");
		if (mirror || flip) {
			AffineTransform trans = new AffineTransform();
			trans.scale(mirror ? -1 : 1, flip ? -1 : 1);
			// Scaling by -1 and translating by -(2x+w) maps the box onto itself: with x 10 and
			// width 100, a point at 10 maps to 110 and a point at 110 maps to 10.
			trans.translate(mirror ? -(2 * r.x + r.width) : 0, flip ? -(2 * r.y + r.height) : 0);
			g2.transform(trans);
		}

		// With no imageopacity property the text is fully opaque, whatever getPropertyValueDouble
		// returns for a missing value.
		float opacity = (float) getPropertyValueDouble("imageopacity");
		if (getPropertyValue("imageopacity") == null)
			opacity = 1.0f;
		if (doc == null) {
			g2.setRenderingHints(renderingHints);
			// The placeholder is only for editing; final rendering leaves an empty text box blank.
			if (!drawAsFinal) {
				g.setColor(new Color(192, 189, 183, 230)); // #c0bdb7 E6=90%
															// trans.
				g.fillRect(r.x, r.y, r.width, r.height);
				g.setColor(Color.black);

				int x;
				int fSize = 12;
				g.setFont(new Font("SansSerif", Font.PLAIN, fSize));
				FontMetrics fm = g.getFontMetrics();
				// Only the third placeholder line is measured: the font shrinks one point at a
				// time from 12 until that line fits in the box width less 10, or the size reaches
				// 9.
				while (fm.stringWidth(Res.get("NoFileLine3")) > r.width - 10 && fSize > 9) {
					fSize--;
					g.setFont(new Font("SansSerif", Font.PLAIN, fSize));
					fm = g.getFontMetrics();
				}
				// Each line is centred, x being half the space left beside it; e.g. a box 200 wide
				// with text 120 wide gives 40.
				x = (r.width - fm.stringWidth(Res.get("NoTextLine1"))) / 2;
				g.drawString(Res.get("NoTextLine1"), r.x + x, r.y + r.height / 2 - 8);
				x = (r.width - fm.stringWidth(Res.get("NoTextLine2"))) / 2;
				g.drawString(Res.get("NoTextLine2"), r.x + x, r.y + r.height / 2 + 5);
				x = (r.width - fm.stringWidth(Res.get("NoFileLine3"))) / 2;
				g.drawString(Res.get("NoFileLine3"), r.x + x, r.y + r.height / 2 + 18);
			}

		} else {

			renderingHints.put(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
			g2.setRenderingHints(renderingHints);

			// Only opacities in [0,1) switch the composite; cmp records the old composite so it
			// can be restored.
			if (opacity >= 0.0f && opacity < 1.0f) {
				cmp = g2.getComposite();
				g2.setComposite(java.awt.AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
			}

			// The padding property overrides MARGIN, and wrappingWidth is recomputed from it
			// before the pen is placed.
			if (getPropertyValue("padding") != null)
				MARGIN = getPropertyValueInt("padding");
			wrappingWidth = r.width - MARGIN * 2;
			if (wrappingWidth <= 0)
				wrappingWidth = r.width;

			resetPosition();

			// Shape mode strokes all the text along an ellipse or rectangle outline and returns
			// early, skipping the shadow, the clipping and the thick outline.
			if (getPropertyValue("shape") != null) {
				drawTextShapeBorder(g2);
				g2.setRenderingHints(origHints);
				if (cmp != null)
					g2.setComposite(cmp); // opaque
				drawTextBorder(g2);
				g2.setTransform(originalTrans);
				return;
			}
			if (bEditTextOnCanvas) {
				textPane.setSize(r.width, r.height);
			}

			// The shadow raster is built once from the laid-out outline and reused until something
			// sets shadowTextImage back to null.
			if (getPropertyValueBoolean("shadow")) {

				if (shadowTextImage == null)
					createTextShadow2(renderingHints, makeTextBlock());
				drawTextShadow2(g2);
			}

			Shape clipShape = g2.getClip();
			// In spread view a box without spannerId gets its clip x clamped to 0, cutting off
			// anything left of x 0; the extra pixel on width and height keeps the right and bottom
			// edge rows inside the clip.
			if (parent.getViewMode() == ProjectCanvas.ViewMode.SPREAD) {
				if (getPropertyValue("spannerId") != null)
					g2.setClip(r.x, r.y, r.width + 1, r.height + 1);
				else {
					Rectangle clipRect = (Rectangle) r.clone();
					if (clipRect.x < 0)
						clipRect.x = 0;
					g2.setClip(clipRect.x, clipRect.y, clipRect.width + 1, clipRect.height + 1);
				}
			} else
				g2.setClip(r.x, r.y, r.width + 1, r.height + 1);

			TextDocument td;
			// Paragraphs are drawn in order, each continuing from where the previous one left the
			// pen; any alignment value not listed falls back to left.
			for (int i = 0; vText != null && i < vText.size(); i++) {
				td = vText.get(i);
				switch (td.alignment) {
				case StyleConstants.ALIGN_RIGHT:
					renderTextDocumentRight(g2, td);
					break;
				case StyleConstants.ALIGN_CENTER:
					renderTextDocumentCenter(g2, td);
					break;
				case StyleConstants.ALIGN_JUSTIFIED:
					renderTextDocumentJustified(g2, td);
					break;
				case StyleConstants.ALIGN_LEFT:	
				default:
					renderTextDocumentLeft(g2, td);
					break;

				}
				newParagraph = false;
			}
			g2.setClip(clipShape);
		}

		// The thick outline is drawn before the composite is restored, so it shares the text's
		// opacity, while the overlays from drawTextBorder are drawn opaque.
		drawNewCoolTextBorder(g2);
		if (cmp != null) // Solid now
			g2.setComposite(cmp);
		drawTextBorder(g2);
		g2.setTransform(originalTrans);
		g2.setClip(originalClip);

		g2.setRenderingHints(origHints);
	}

	/**
	 * Draws an outline of outlineThickness pixels in outlineColor around the box when the
	 * thickness is positive. The rectangle grows by half the thickness because the stroke is
	 * centred on the path: with thickness 6 it grows by 3, so the stroke covers from the box edge
	 * to 6 pixels outside.
	 */
	protected void drawNewCoolTextBorder(Graphics2D g2) {

		int thickness = getPropertyValueInt("outlineThickness");
		if (thickness > 0) {

			Rectangle r = getBoundary();

			int lineRGB = getPropertyValueInt("outlineColor");
			Color color = new Color(lineRGB);

			r.grow(thickness / 2, thickness / 2);

			g2.setColor(color);
			Stroke oldStroke = g2.getStroke();
			Stroke stroke = new BasicStroke(thickness, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
			g2.setStroke(stroke);
			g2.draw(r);
			g2.setStroke(oldStroke);
		}
	}

	/**
	 * Editor-only overlays, skipped when drawing as final: when the text overflows, a red tab with
	 * a plus sign under the bottom edge and a red frame; when selected, a frame and the selection
	 * handles.
	 */
	protected void drawTextBorder(Graphics2D g2) {
		Rectangle r = getBoundary();

		if (drawAsFinal)
			return;

		if (hasBoxExcess()) { // Box excess overlay
			g2.setColor(Color.red);
			// A 20-by-10 tab centred under the bottom edge, with a 4-pixel and a 5-pixel stroke
			// crossing at its middle to form a plus.
			g2.drawRect(r.x + r.width / 2 - 10, r.y + r.height, 20, 10);
			g2.drawLine(r.x + r.width / 2 - 2, r.y + r.height + 5, r.x + r.width / 2 + 2, r.y + r.height + 5);
			g2.drawLine(r.x + r.width / 2, r.y + r.height + 2, r.x + r.width / 2, r.y + r.height + 7);
		}

		if (isSelected()) {
			if (hasBoxExcess())
				g2.setColor(Color.red);
			else
				g2.setColor(Color.darkGray);
			g2.drawRect(r.x, r.y, r.width, r.height);
			selection.paint(g2);
		} else {
			if (hasBoxExcess()) {
				g2.setColor(Color.red);
				g2.drawRect(r.x, r.y, r.width, r.height);
			}
		}
	}

	/**
	 * Strokes the text of all paragraphs, joined together, along a shape using TextStroke. Font
	 * and colour come from the first character of the first paragraph; with no paragraphs they
	 * fall back to the fontName, fontStyle and fontSize properties (a default family and size 12
	 * when absent) in black. A shape value of 0 gives a full ellipse starting at its left point,
	 * any other value a rectangle, and TextStroke reporting overflow sets boxExcess.
	 */
	private void drawTextShapeBorder(Graphics2D g2) {
		Color color;
		Font font;

		Stroke oldStroke = g2.getStroke();
		Rectangle r = getBoundary();
		String fontName = getPropertyValue("fontName");
		if (fontName == null)
			fontName = "Arial";
		int style = getPropertyValueInt("fontStyle");
		int size = getPropertyValueInt("fontSize");
		if (size == 0)
			size = 12;
		color = Color.BLACK;
		double kern = getPropertyValueDouble("fontKern");

		AttributedString aString;
		String text = "";

		TextDocument td;
		for (int i = 0; i < vText.size(); i++) {
			td = vText.get(i);
			text += td.getText();
			if (i == 0) {
				aString = td.getAttributedString();
				font = (Font) aString.getIterator().getAttribute(TextAttribute.FONT);
				fontName = font.getName();
				style = font.getStyle();
				size = font.getSize();
				color = (Color) aString.getIterator().getAttribute(TextAttribute.FOREGROUND);
			}
		}

		Shape shape;

		font = new Font(fontName, style, size);
		// The stroke draws the glyphs itself, so g2.draw below renders the text rather than a
		// line.
		Stroke stroke = new TextStroke(text, font, (float) kern);
		g2.setStroke(stroke);
		// Half the font size is used as the ascent: a 24-point font insets the path by 12 on each
		// side when the text sits outside it.
		int ascent = size / 2;

		if (getPropertyValueInt("shape") == 0) {
			int degrees = -360;
			if (getPropertyValueBoolean("drawInside"))
				degrees = 360;
			else
				r.grow(-ascent, -ascent);

			// Starting at 180 degrees (the left point), an extent of -360 runs clockwise over the
			// top and +360 runs counter-clockwise under the bottom, so drawInside reverses the
			// direction the glyphs follow.
			shape = new Arc2D.Double(r.x, r.y, r.width, r.height, 180, degrees, Arc2D.OPEN);
		} else {
			if (getPropertyValueBoolean("drawInside")) {
				// The drawInside path runs down the left edge first, the reverse of a Rectangle's
				// own outline, which goes along the top edge first.
				GeneralPath path = new GeneralPath();
				path.moveTo(r.x, r.y);
				path.lineTo(r.x, r.y + r.height);
				path.lineTo(r.x + r.width, r.y + r.height);
				path.lineTo(r.x + r.width, r.y);
				path.closePath();
				shape = path;
			} else {
				r.grow(-ascent, -ascent);
				shape = r;
			}
		}
		g2.setColor(color);
		g2.draw(shape);
		if (((TextStroke) stroke).getTextOverflow())
			boxExcess = true;
		g2.setStroke(oldStroke);
	}

	/**
	 * Prepares the shared layout state for a full render: paragraph and first-line flags, column
	 * 1, at least one column, and leading, then places the pen. With canvas editing the leading is
	 * paragraph 0's line spacing times 10, e.g. 1.5 gives 15; without a document it keeps its
	 * previous value.
	 */
	protected void resetText() {
		newParagraph = false;
		firstLine = true;
		currentColumn = 1;
		getBoundary();
		textColumns = getPropertyValueInt("textColumns");
		if (textColumns < 1)
			textColumns = 1;

		if (!bEditTextOnCanvas) {
			leading = getPropertyValueInt("leading");
		} else if (doc != null) {
			AttributeSet attributes = doc.getParagraphElement(0).getAttributes();
			float spacing = StyleConstants.getLineSpacing(attributes);
			leading = (int) (spacing * 10.0F);
		}

		resetPosition();
	}

	/**
	 * Puts the pen at the top-left inside the margin, shifted down for MIDDLE or BOTTOM vertical
	 * alignment only when the whole text fits and there is one column. With height 200, MARGIN 3,
	 * text height 100 and scale 1, MIDDLE gives (200-6-100)/2 = 47 and BOTTOM gives 200-100-3 =
	 * 97; in every other case the shift is MARGIN.
	 */
	protected void resetPosition() {
		Rectangle r = getBoundary();
		float scale = ProjectDefines.getTextScaleFactor();
		// getTextBlockSize lays out the whole text once through makeTextBlock, which leaves
		// currentColumn at 1.
		float textHeight = getTextBlockSize();
		// If the text does not fit vertically, or is in more than one column,
		// then we use the default top alignment.
		float shift = MARGIN;
		if (textHeight < r.height && textColumns <= 1) {
			int value = getPropertyValueInt("verticalAlignment");
			if (value == MIDDLE)
				shift = (r.height - 2 * MARGIN - textHeight) / 2.0F / scale;
			else if (value == BOTTOM)
				shift = (r.height - textHeight - MARGIN) / scale;
		}

		// Note pen.y has offset of shift from here on out.
		if (pen == null)
			pen = new Point2D.Float();
		pen.y = r.y + shift;
		pen.x = r.x + MARGIN;
	}

	/**
	 * Draws one paragraph right-aligned in the current column. Lines break greedily: the search
	 * extends while the width up to the next break opportunity stays under localWrap, then lays
	 * out from start to the last fitting break. Each line moves the pen down by its ascent (plus
	 * leading after the box's first line), switches column when its bottom would pass the box, is
	 * drawn, then moves down by descent and leading, rounded to a whole pixel.
	 */
	private void renderTextDocumentRight(Graphics g, TextDocument td) {
		Graphics2D g2 = (Graphics2D) g;
		float scale = ProjectDefines.getTextScaleFactor();
		float localWrap = wrappingWidth / scale;
		localWrap = localWrap / (float) textColumns;
		float localMargin = MARGIN / scale;
		Rectangle loc = getBoundary();
		// Right edge of the first column in text-scaled units; pen.x adds (localWrap +
		// localMargin) for each later column.
		float right = loc.x + localMargin + localWrap;

		AffineTransform oldTrans = g2.getTransform();
		AffineTransform transform = new AffineTransform(oldTrans);
		transform.scale(scale, scale);
		// Scales about the box's top-left: the translate term keeps loc fixed, e.g. scale 2 and
		// loc.x 100 give a translate of -50, and 100 maps to (100-50)*2 = 100. Layout then runs in
		// unscaled units, which is why widths and margins are divided by scale.
		transform.translate(loc.x * (1 / scale - 1), loc.y * (1 / scale - 1));
		g2.setTransform(transform);

		Rectangle r = null;
		if (textImage != null)
			r = getBestImageFit(textImage);

		newParagraph = true;
		Object bullet = td.attributeSet.getAttribute("bullet");
		boolean bulleted = (bullet != null && (Boolean) bullet);
		// A bulleted paragraph gives up 40 units of wrap width for the bullet.
		if (bulleted)
			localWrap -= 40;

		AttributedString as = td.getAttributedString();
		BreakIterator breaker = BreakIterator.getLineInstance();
		breaker.setText(as.getIterator());
		// Identity transform, antialiasing and fractional metrics, the same settings draw puts in
		// its rendering hints, so measuring and drawing use the same metrics.
		TextMeasurer measurer = new TextMeasurer(as.getIterator(), new FontRenderContext(null, true, true));

		int start = breaker.first();
		int next = breaker.following(start);
		// prev starts at the first break, so a first word wider than localWrap still forms a line
		// by itself instead of an empty layout; each later line likewise starts with one segment
		// already taken.
		int prev = next;

		while (next != BreakIterator.DONE) {
			while (next != BreakIterator.DONE && measurer.getAdvanceBetween(start, next) < localWrap) {
				prev = next;
				next = myFollowing(breaker, next);
			}
			// We could have made it to the end without using a forced break.
			TextLayout layout = measurer.getLayout(start, prev);

			// The next line starts at the last break used; when that is already the end of the
			// text, following returns DONE and the outer loop ends after this line.
			start = prev;
			next = myFollowing(breaker, prev);
			prev = next;

			pen.y += (layout.getAscent() + (firstLine ? 0 : leading));
			// The test is in canvas pixels, hence the multiply by scale; the column switch
			// restarts near the top only while a column remains, otherwise the line is drawn below
			// the box and the check after the loop flags overflow.
			if ((pen.y - loc.y + layout.getDescent()) * scale > loc.height) {
				// Switch to next column.
				if (textColumns > 1 && textColumns > currentColumn) {
					pen.y = loc.y + localMargin + layout.getAscent();
					currentColumn++;
				}
			}
			// The line ends at the column's right edge, e.g. right 300 with a 120-wide line puts
			// pen.x at 180 in column 1.
			pen.x = (right - layout.getVisibleAdvance()) + (localWrap + localMargin) * (currentColumn - 1);

			// Only the paragraph's first line carries the bullet, a 20-point dot drawn 20 units in
			// from the column's left edge.
			if (newParagraph) {
				newParagraph = false;
				if (bulleted) {
					g2.setFont(DEFAULT_FONT.deriveFont(20.0f));
					g2.setColor(Color.BLACK);
					float x = loc.x + localMargin + (localWrap) * (currentColumn - 1) + 20;
					g2.drawString("\u2022", x, pen.y);
				}
			}

			if (textImage != null)
				drawTextShapeImage(g2, layout, pen, r);
			else if (layout.getVisibleAdvance() > 0)
				layout.draw(g2, pen.x, pen.y);

			// Rounding keeps each baseline on a whole pixel row, so fractional descents do not
			// build up over many lines.
			pen.y += layout.getDescent() + layout.getLeading();
			pen.y = Math.round(pen.y);

			firstLine = false;
		}
		// The paragraph overflowed if the pen ended below the box or more columns were needed than
		// exist.
		if ((pen.y - loc.y) * scale > loc.height || currentColumn > textColumns)
			boxExcess = true;
		// Reset the transformation and rendering hints.
		g2.setTransform(oldTrans);

	}

	/**
	 * Draws one paragraph centred in the current column, with the same greedy line breaking,
	 * column switching and overflow test as renderTextDocumentRight.
	 */
	private void renderTextDocumentCenter(Graphics g, TextDocument td) {
		Graphics2D g2 = (Graphics2D) g;
		float localWrap;
		float scale = ProjectDefines.getTextScaleFactor();
		localWrap = wrappingWidth / scale;
		localWrap = localWrap / (float) textColumns;
		float localMargin = MARGIN / scale;
		Rectangle loc = getBoundary();
		// Each page has a scale. This scale is based on the drawing info. If
		// the current drawing is larger than the standard we need to scale it
		// so it will fit on the page properly.
		AffineTransform oldTrans = g2.getTransform();
		AffineTransform transform = new AffineTransform(oldTrans);
		transform.scale(scale, scale);
		transform.translate(loc.x * (1 / scale - 1), loc.y * (1 / scale - 1));
		g2.setTransform(transform);

		Rectangle r = null;
		if (textImage != null)
			r = getBestImageFit(textImage);

		newParagraph = true;
		Object bullet = td.attributeSet.getAttribute("bullet");
		boolean bulleted = (bullet != null && (Boolean) bullet);
		if (bulleted)
			localWrap -= 40;

		AttributedString as = td.getAttributedString();
		BreakIterator breaker = BreakIterator.getLineInstance();
		breaker.setText(as.getIterator());
		TextMeasurer measurer = new TextMeasurer(as.getIterator(), new FontRenderContext(null, true, true));

		int start = breaker.first();
		int next = breaker.following(start);
		int prev = next;
		while (next != BreakIterator.DONE) {

			while (next != BreakIterator.DONE && measurer.getAdvanceBetween(start, next) < localWrap) {
				prev = next;
				next = myFollowing(breaker, next);
			}
			// We could have made it to the end without using a forced break.
			TextLayout layout = measurer.getLayout(start, prev);

			start = prev;
			next = myFollowing(breaker, prev);
			prev = next;

			pen.y += (layout.getAscent() + (firstLine ? 0 : leading));

			if ((pen.y - loc.y + layout.getDescent()) * scale > loc.height) {
				// Switch to next column.
				if (textColumns > 1 && textColumns > currentColumn) {
					pen.y = loc.y + localMargin + layout.getAscent();
					currentColumn++;
				}
			}

			// Half the unused width goes before the line, e.g. localWrap 200 and a 120-wide line
			// start 40 in; bulleted lines move a further 30.
			pen.x = (loc.x + localMargin + (localWrap) * (currentColumn - 1)) + (localWrap - layout.getVisibleAdvance()) / 2;
			if (bulleted)
				pen.x += 30;

			if (newParagraph) {
				newParagraph = false;
				if (bulleted) {
					g2.setFont(DEFAULT_FONT.deriveFont(20.0f));
					g2.setColor(Color.BLACK);
					float x = loc.x + localMargin + (localWrap) * (currentColumn - 1) + 20;
					g2.drawString("\u2022", x, pen.y);
				}
			}

			if (textImage != null)
				drawTextShapeImage(g2, layout, pen, r);
			else if (layout.getVisibleAdvance() > 0)
				layout.draw(g2, pen.x, pen.y);

			pen.y += layout.getDescent() + layout.getLeading();
			pen.y = Math.round(pen.y);

			firstLine = false;
		}
		if ((pen.y - loc.y) * scale > loc.height || currentColumn > textColumns)
			boxExcess = true;
		// Reset the transformation and rendering hints.
		g2.setTransform(oldTrans);
	}

	/**
	 * Draws one paragraph justified across the column width. All lines are gathered with
	 * LineBreakMeasurer first, because the last line must be known before drawing; every line but
	 * the last is stretched to localWrap with getJustifiedLayout. Pen, column and overflow
	 * handling match the other renderers.
	 */
	private void renderTextDocumentJustified(Graphics g, TextDocument td) {

		Graphics2D g2 = (Graphics2D) g;
		float localWrap;
		float scale = ProjectDefines.getTextScaleFactor();
		localWrap = wrappingWidth / scale;
		localWrap = localWrap / (float) textColumns;
		float localMargin = MARGIN / scale;
		Rectangle loc = getBoundary();

		AffineTransform oldTrans = g2.getTransform();
		AffineTransform transform = new AffineTransform(oldTrans);
		transform.scale(scale, scale);
		transform.translate(loc.x * (1 / scale - 1), loc.y * (1 / scale - 1));
		g2.setTransform(transform);

		newParagraph = true;
		Object bullet = td.attributeSet.getAttribute("bullet");
		boolean bulleted = (bullet != null && (Boolean) bullet);
		if (bulleted)
			localWrap -= 40;

		TextLayout layout, justifyLayout;
		List<TextLayout> vLayouts = new ArrayList<TextLayout>();
		AttributedString as = td.getAttributedString();
		LineBreakMeasurer lineBreaker = new LineBreakMeasurer(as.getIterator(), new FontRenderContext(null, true, true));

		// nextLayout returns null once the paragraph is used up, which ends the collection.
		while ((layout = lineBreaker.nextLayout(localWrap)) != null) {
			// Collect the wrapped lines.
			vLayouts.add(layout);
		}

		for (int i = 0; i < vLayouts.size(); i++) {
			layout = vLayouts.get(i);
			if (i != vLayouts.size() - 1) // last line is left-justified
				justifyLayout = layout.getJustifiedLayout(localWrap);
			else
				justifyLayout = layout;

			pen.y += (layout.getAscent() + (firstLine ? 0 : leading));
			if ((pen.y - loc.y + layout.getDescent()) * scale > loc.height) {
				// Switch to next column.
				if (textColumns > 1 && textColumns > currentColumn) {
					pen.y = loc.y + localMargin + layout.getAscent();
					currentColumn++;
				}
			}

			pen.x = loc.x + localMargin + (localWrap) * (currentColumn - 1);
			if (bulleted)
				pen.x += 40;

			if (newParagraph) {
				newParagraph = false;
				if (bulleted) {
					g2.setFont(DEFAULT_FONT.deriveFont(20.0f));
					g2.setColor(Color.BLACK);
					// The bullet sits 20 units left of the text, inside the 40 units the text was
					// moved by.
					g2.drawString("\u2022", (pen.x) - 20, pen.y);
				}
			}

			if (justifyLayout.getVisibleAdvance() > 0)
				justifyLayout.draw(g2, pen.x, pen.y);

			pen.y += (justifyLayout.getDescent() + justifyLayout.getLeading());
			pen.y = Math.round(pen.y);

			firstLine = false;
		}
		if ((pen.y - loc.y) * scale > loc.height || currentColumn > textColumns)
			boxExcess = true;
		// Reset the transformation and rendering hints.
		g2.setTransform(oldTrans);
	}

	/**
	 * Draws one paragraph flush left in the current column, with the same line breaking, column
	 * switching and overflow test as renderTextDocumentRight; bulleted text starts 40 units in,
	 * with the bullet 20 units before it.
	 */
	private void renderTextDocumentLeft(Graphics g, TextDocument td) {

		Graphics2D g2 = (Graphics2D) g;
		float localWrap;
		float scale = ProjectDefines.getTextScaleFactor();
		localWrap = wrappingWidth / scale;
		localWrap = localWrap / (float) textColumns;
		float localMargin = MARGIN / scale;
		Rectangle loc = getBoundary();

		AffineTransform oldTrans = g2.getTransform();
		AffineTransform transform = new AffineTransform(oldTrans);
		transform.scale(scale, scale);
		transform.translate(loc.x * (1 / scale - 1), loc.y * (1 / scale - 1));
		g2.setTransform(transform);
		// Each page has a scale. This scale is based on the drawing info. If
		// the current drawing is larger than the standard we need to scale it
		// so it will fit on the page properly.

		Rectangle r = null;
		if (textImage != null)
			r = getBestImageFit(textImage);

		newParagraph = true;
		Object bullet = td.attributeSet.getAttribute("bullet");
		boolean bulleted = (bullet != null && (Boolean) bullet);
		if (bulleted)
			localWrap -= 40;

		AttributedString as = td.getAttributedString();
		BreakIterator breaker = BreakIterator.getLineInstance();
		breaker.setText(as.getIterator());
		TextMeasurer measurer = new TextMeasurer(as.getIterator(), new FontRenderContext(null, true, true));

		int start = breaker.first();
		int next = breaker.following(start);
		int prev = next;
		while (next != BreakIterator.DONE) {

			while (next != BreakIterator.DONE && measurer.getAdvanceBetween(start, next) < localWrap) {
				prev = next;
				next = myFollowing(breaker, next);
			}
			// We could have made it to the end without using a forced break.
			TextLayout layout = measurer.getLayout(start, prev);
			start = prev;
			next = myFollowing(breaker, prev);
			prev = next;

			pen.y += (layout.getAscent() + (firstLine ? 0 : leading));

			if ((pen.y - loc.y + layout.getDescent()) * scale > loc.height) {
				// Switch to next column.
				if (textColumns > 1 && textColumns > currentColumn) {
					pen.y = loc.y + localMargin + layout.getAscent();
					currentColumn++;
				}
			}

			pen.x = loc.x + localMargin + (localWrap) * (currentColumn - 1);
			if (bulleted)
				pen.x += 40;
			if (newParagraph) {
				newParagraph = false;
				if (bulleted) {
					g2.setFont(DEFAULT_FONT.deriveFont(20.0f));
					g2.setColor(Color.BLACK);
					g2.drawString("\u2022", (pen.x) - 20, pen.y);
				}
			}

			if (textImage != null)
				drawTextShapeImage(g2, layout, pen, r);
			else if (layout.getVisibleAdvance() > 0)
				layout.draw(g2, pen.x, pen.y);

			pen.y += layout.getDescent() + layout.getLeading();
			pen.y = Math.round(pen.y);

			firstLine = false;
		}
		if ((pen.y - loc.y) * scale > loc.height || currentColumn > textColumns)
			boxExcess = true;
		// Reset the transformation and rendering hints.
		g2.setTransform(oldTrans);

	}

	// Set the rectangle to the largest portion of the image we can fit into the
	// nominal rectangle.
	public Rectangle getBestImageFit(BufferedImage image) {
		int dW;
		int dH;
		Rectangle rect = getBoundary();
		// Fits the image to cover the box, centred: it starts at full width, and if that leaves
		// the image shorter than the box, full height is used instead. A 200x200 image in a 100x50
		// box becomes 100x100 at y offset -25; a 400x100 image becomes 200x50 at x offset -50. The
		// drawing clip cuts off whatever lies outside.
		double aspect = (double) image.getHeight() / (double) image.getWidth();

		// First try full width.
		dW = rect.width;
		dH = (int) (aspect * (double) dW);
		if (dH < rect.height) {
			// This fit is within the rectangle. Adjust it down.
			dH = rect.height;
			dW = (int) ((double) dH / aspect);
		}
		rect.x += (rect.width - dW) / 2;
		rect.y += (rect.height - dH) / 2;
		rect.width = dW;
		rect.height = dH;
		return rect;
	}

	/**
	 * Clips to the outline of one line of text at the pen and paints textImage through it, moved
	 * and resized by the xOffset, yOffset, wOffset and hOffset properties; the old clip is
	 * restored before the optional black outline is drawn over the glyph edges.
	 */
	private void drawTextShapeImage(Graphics2D g2, TextLayout layout, Point2D.Float pen, Rectangle r) {
		Shape s = layout.getOutline(AffineTransform.getTranslateInstance(pen.x, pen.y));
		int xAdj = getPropertyValueInt("xOffset");
		int yAdj = getPropertyValueInt("yOffset");
		int wAdj = getPropertyValueInt("wOffset");
		int hAdj = getPropertyValueInt("hOffset");
		Shape clip = g2.getClip();
		// clip intersects with the current clip, so the box clip set by draw still applies.
		g2.clip(s);
		g2.drawImage(textImage, r.x + xAdj, r.y + yAdj, r.width + wAdj, r.height + hAdj, null);
		g2.setClip(clip);
		g2.setColor(Color.black);
		if (getPropertyValueBoolean("outlineText"))
			g2.draw(s);
	}

	/**
	 * Flows the text of all paragraphs into an arbitrary shape, using the first paragraph's font
	 * (scaled by the text scale factor), colour and alignment for all of it. It scans horizontal
	 * strips one text height tall from the top and, in each strip, fills successive runs that lie
	 * inside the shape with as many words as fit. Returns boxExcess, which this method itself only
	 * sets to true, and only when text is left over.
	 */
	public boolean drawTextInShape(Graphics2D g2, Shape shape) {
		String text = "";
		int x, y;
		boolean lineUsed;
		Font font = null;
		Color color = Color.BLACK;
		int alignment = StyleConstants.ALIGN_CENTER;

		// An uninitialised object is loaded first; if that fails, the current flag is returned
		// without drawing.
		if (vText == null) {
			try {
				init(parent);
			} catch (Exception e) {
				ErrorHandler.logError(e);
				return boxExcess;
			}
		}

		TextDocument td;
		for (int i = 0; i < vText.size(); i++) {
			td = vText.get(i);
			text += td.getText();
			if (i == 0) {
				// Use the first style for rendering.
				AttributedCharacterIterator iter = td.getAttributedString().getIterator();
				font = (Font) iter.getAttribute(TextAttribute.FONT);
				color = (Color) iter.getAttribute(TextAttribute.FOREGROUND);
				alignment = td.alignment;
			}
		}
		float scale = ProjectDefines.getTextScaleFactor();
		// font comes from the first paragraph, so vText must hold at least one paragraph here.
		font = font.deriveFont(font.getSize2D() * scale);

		AttributedString attrStr = new AttributedString(text);
		attrStr.addAttribute(TextAttribute.FONT, font);
		attrStr.addAttribute(TextAttribute.FOREGROUND, color);
		Rectangle r;

		Rectangle loc = shape.getBounds();
		FontMetrics metrics = g2.getFontMetrics(font);
		// Every strip is one ascent plus descent tall; leading is added only after a strip that
		// was used.
		int textHeight = metrics.getAscent() + metrics.getDescent();
		y = loc.y + MARGIN;
		x = loc.x;
		firstLine = true;

		AttributedCharacterIterator iter;
		iter = attrStr.getIterator();
		BreakIterator breaker = BreakIterator.getLineInstance();
		breaker.setText(iter);
		TextMeasurer measurer = new TextMeasurer(iter, g2.getFontRenderContext());

		int start = breaker.first();
		int next = breaker.following(start);
		int prev = next;

		this.pen = new Point2D.Float(x, y);
		// Stops when the text is used up or the next strip would reach the shape's bottom.
		while (next != BreakIterator.DONE && this.pen.y + textHeight < loc.y + loc.height) {
			x = loc.x;
			lineUsed = false;
			// Searches from the left edge of the bounds, at the current strip, for the first run
			// inside the shape.
			Rectangle bounds = getNextBoundingBox(shape, x, y, textHeight);
			r = bounds;
			// A run narrower than 2 pixels ends the strip; each new search starts where the
			// previous run ended.
			while (r.width > 1 && next != BreakIterator.DONE) {
				int localWrap = r.width;

				this.pen.x = r.x;
				// set up for next search
				x = r.x + r.width;

				// Determine how much text will fit within the bounding
				// box.

				while (next != BreakIterator.DONE && measurer.getAdvanceBetween(start, next) < localWrap) {
					prev = next;
					next = myFollowing(breaker, next);
				}
				// We could have made it to the end without using a forced
				// break.
				if (measurer.getAdvanceBetween(start, prev) < localWrap) {
					// Reached only when the words fit; otherwise start stays put and the same
					// words are tried in the next run or strip, so a word wider than every run
					// leaves the strips running to the bottom and boxExcess set.
					TextLayout layout = measurer.getLayout(start, prev);
					start = prev;
					next = myFollowing(breaker, prev);
					prev = next;

					switch (alignment) {
					case StyleConstants.ALIGN_LEFT:
						break;
					case StyleConstants.ALIGN_CENTER:
					default:
						this.pen.x += (localWrap - layout.getVisibleAdvance()) / 2.0f;
						break;
					case StyleConstants.ALIGN_RIGHT:
						this.pen.x += localWrap - layout.getVisibleAdvance();
						break;
					case StyleConstants.ALIGN_JUSTIFIED:
						layout = layout.getJustifiedLayout(localWrap);
						break;
					}
					if (layout.getVisibleAdvance() > 0) {
						// The baseline is the strip top plus the ascent, plus leading after the
						// first used strip; any alignment value not listed is centred.
						layout.draw(g2, this.pen.x, this.pen.y + (layout.getAscent() + (firstLine ? 0 : leading)));
						lineUsed = true;
					}
				}
				r = getNextBoundingBox(shape, x, y, textHeight);
			}
			// A used strip moves down by its height plus leading; an empty one moves down only 2
			// pixels, to probe the shape again just below.
			if (lineUsed) {
				firstLine = false;
				this.pen.y += textHeight + leading;
				this.pen.y = y = Math.round(this.pen.y);
			} else
				this.pen.y = y += 2;
		}
		if (next != BreakIterator.DONE)
			boxExcess = true;
		return boxExcess;
	}

	/**
	 * Finds the run of the strip at y, of the given height, that lies wholly inside the shape at
	 * or right of x. The box slides right one pixel at a time until contained or past the right
	 * edge of the bounds, then widens until it no longer fits, e.g. growth stops at width 51 and
	 * 50 is returned. When nothing fits, the width ends at 0, which the caller treats as the end
	 * of the strip.
	 */
	private Rectangle getNextBoundingBox(Shape shape, int x, int y, int height) {
		Rectangle rect = shape.getBounds();
		Rectangle box = new Rectangle(x, y, 1, height);
		while (!shape.contains(box) && box.x < rect.x + rect.width)
			box.x++;
		if (shape.contains(box)) {
			while (shape.contains(box))
				box.width++;
		}
		// Back off to the last width that still fitted inside the shape.
		box.width--;

		return box;
	}

	/**
	 * Loads textImage from the object folder as ARGB when the textImageFile property is set; a
	 * missing property or file leaves it null, and an image already held is kept, so init clears
	 * it first to force a reload.
	 */
	protected void loadImage() throws Exception {

		String fileName = this.getPropertyValue("textImageFile");
		if (fileName == null) {
			textImage = null;
			return;
		}
		if (textImage != null)
			return;

		ProjectUtils pUtils = ProjectUtils.getCurrentProject(parentComponent).projUtils;
		String path = pUtils.getProjectObjectFolder();
		File iFile = new File(path, fileName);
		if (iFile.exists()) {
			textImage = ImageToolKit.loadImage(iFile.getAbsolutePath(), BufferedImage.TYPE_INT_ARGB);
		} else
			textImage = null;
	}

	/**
	 * Reads TextAttribute.TRACKING by reflection and returns null if the field cannot be read, in
	 * which case callers apply no tracking. The field is static, so the argument passed to get is
	 * ignored.
	 */
	public static TextAttribute getTrackingAttr() {
		TextAttribute tracking = null;
		try {
			Field trackAttr = TextAttribute.class.getDeclaredField("TRACKING");
			tracking = (TextAttribute) trackAttr.get(trackAttr);
		} catch (Exception e) {
		}
		return tracking;
	}

	/**
	 * One paragraph of the document: its original text, its offsets in the document, and an
	 * AttributedString holding fonts, colours and underline per character range for the renderers.
	 * processElements applies whole-paragraph attributes first and run attributes after, so runs
	 * override the paragraph.
	 */
	protected class TextDocument {
		private final int startOffset;
		private final int endOffset;
		private int alignment;
		private final AttributedString attributedString;
		private AttributeSet attributeSet;
		private final String text;

		public TextDocument(String text, int start, int end) {
			super();
			this.text = text;
			this.startOffset = start;
			this.endOffset = end;
			// Newlines become spaces one for one, so the string keeps the text's length and
			// document offsets still map onto the same indices.
			this.attributedString = new AttributedString(text.replace('\n', ' '));
		}

		public String getText() {
			return text;
		}

		public AttributedString getAttributedString() {
			return attributedString;
		}

		public int getAlignment() {
			return alignment;
		}

		private void setAlignment(int align) {
			alignment = align;
		}

		/**
		 * Applies one font and colour to the whole paragraph and takes its alignment; tracking
		 * from the attributes is folded into the font unless the paragraph is justified.
		 */
		private void setAttributeSet(AttributeSet as) {
			// AttributedString rejects attributes on an empty string, so an empty paragraph keeps
			// no attributes.
			if (text.length() == 0)
				return;
			attributeSet = as;
			Color myColor = doc.getForeground(as);
			Font myFont = doc.getFont(as);

			TextAttribute trackAttr = getTrackingAttr();
			if (trackAttr != null) {
				Float tracking = (Float) as.getAttribute(trackAttr);
				if (tracking != null && StyleConstants.getAlignment(as) != StyleConstants.ALIGN_JUSTIFIED) {
					HashMap<TextAttribute, Object> map = new HashMap<TextAttribute, Object>();
					map.put(trackAttr, tracking.floatValue());
					myFont = myFont.deriveFont(map);
				}
			}
			attributedString.addAttribute(TextAttribute.FONT, myFont);
			attributedString.addAttribute(TextAttribute.FOREGROUND, myColor);
			alignment = StyleConstants.getAlignment(as);
		}

		/**
		 * Applies a run's font, colour and underline to its range within this paragraph, with the
		 * same tracking rule as setAttributeSet.
		 */
		private void applyAttributeSet(AttributeSet as, int start, int end) {
			Font subFont = doc.getFont(as);
			Color subColor = doc.getForeground(as);

			// A fractional size stored in the SIZE attribute overrides the
			// integer font size.
			Float size2D = (Float) as.getAttribute(TextAttribute.SIZE);
			if (size2D != null) {
				subFont = subFont.deriveFont(size2D.floatValue());
			}
			TextAttribute trackAttr = getTrackingAttr();
			if (trackAttr != null) {
				Float tracking = (Float) as.getAttribute(trackAttr);
				if (tracking != null && StyleConstants.getAlignment(as) != StyleConstants.ALIGN_JUSTIFIED) {
					HashMap<TextAttribute, Object> map = new HashMap<TextAttribute, Object>();
					map.put(trackAttr, tracking.floatValue());
					subFont = subFont.deriveFont(map);
				}
			}

			// Subtracting the paragraph start turns document offsets into string indices, e.g. a
			// run 15..20 in a paragraph starting at 10 covers 5..10.
			attributedString.addAttribute(TextAttribute.FONT, subFont, start - startOffset, end - startOffset);
			attributedString.addAttribute(TextAttribute.FOREGROUND, subColor, start - startOffset, end - startOffset);
			if (StyleConstants.isUnderline(as)) {
				// Fonts above 100 points get the two-pixel low underline, others the one-pixel
				// one.
				if (subFont.getSize() > 100)
					attributedString.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_LOW_TWO_PIXEL, start - startOffset, end - startOffset);
				else
					attributedString.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_LOW_ONE_PIXEL, start - startOffset, end - startOffset);
			}
		}

		/**
		 * Debug text with the paragraph, its offsets and, once attributes are set, font, colour
		 * and alignment.
		 */
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder("TextDocument\n");
			sb.append("String Length[").append(text.length()).append("]: ").append(text).append("\n");
			sb.append("\tOffset are [").append(startOffset).append(",").append(endOffset).append("]\n");
			sb.append("\t");
			if (attributeSet != null) {
				Font myFont = doc.getFont(attributeSet);
				Color myColor = doc.getForeground(attributeSet);
				sb.append("\tFont is ").append(myFont.toString()).append("\n");
				sb.append("\tColor is ").append(myColor.toString()).append("\n");
				sb.append("\tAlignment is ").append(alignment).append("\n");
			}
			return sb.toString();
		}
	}

	/**
	 * HTML summary: a bold resource label, then the box location and size on the next line;
	 * objects with an id property give an empty string.
	 */
	@Override
	public String toString() {
		if (getPropertyValue("id") != null)
			return "";
		StringBuilder text = new StringBuilder("<b>");
		text.append(Res.get("TextObs"));
		text.append(": ");
		text.append("</b>");
		text.append("<br>");
		Rectangle r1 = getBoundary();
		text.append("&nbsp;&nbsp;&nbsp;&nbsp;Location: ");
		text.append(r1.x);
		text.append(",");
		text.append(r1.y);
		text.append(" ");
		text.append(r1.width);
		text.append("x");
		text.append(r1.height);
		return text.toString();
	}

	/**
	 * Reports the overflow flag left by the last layout, init, resize or editing session.
	 */
	public boolean hasBoxExcess() {
		if (bEditTextOnCanvas) {
			return boxExcess;
		} else
			return boxExcess;
	}

	/**
	 * Stores the new rotation, ends any on-canvas edit, turns the selection handles to match, and
	 * fires a rotation change carrying the old value.
	 */
	public void adjustRotation(int r) {
		int old = getPropertyValueInt("rotation");
		setPropertyValueInt("rotation", r);
		if (editing)
			editOnCanvas(false);
		if (selection != null)
			selection.setRotation(r);
		firePropertyChange("rotation", old, r);
	}

	/**
	 * Locked objects and unchanged states are ignored; selecting creates the handles, deselecting
	 * removes them, which also ends editing and may grow the box to fit its text.
	 */
	@Override
	public void setSelected(boolean newValue) {
		if (isLocked())
			return;
		if (this.isSelected() == newValue)
			return;

		super.setSelected(newValue);
		if (newValue) {
			// Create the Selection Rectangle
			createRBSelection();
		} else {
			// Remove the RB Rectangle for this object.
			removeRBSelection();

		}
	}

	/**
	 * Moves or resizes the box: recomputes the wrap width, clears the overflow flag, rebuilds the
	 * handles and the editor bounds, drops the cached shadow, fires setObjectRect with the old
	 * bounds, and marks the project dirty.
	 */
	@Override
	public void setObjectRect(Rectangle rect) {
		Rectangle old = getBoundary();
		setBoundary(rect);
		wrappingWidth = rect.width - MARGIN * 2;
		if (wrappingWidth <= 0)
			wrappingWidth = rect.width;

		boxExcess = false;

		// Rebuild the selection anchors for the new bounds.
		if (selection != null) {
			selection.deleteAnchors();
			selection.setBounds(rect);
			createAnchors();
		}
		if (editing)
			textEditComponent.setBounds(rect);

		// The shadow raster is sized to the box, so it has to be rebuilt after a resize.
		shadowTextImage = null;
		firePropertyChange("setObjectRect", old, rect);

		Builder.mainDialog.setProjectDirty();

	}

	@Override
	public void setRotation(int r) {
		adjustRotation(r);
	}

	/**
	 * Releases the parsed document, paragraphs, pen and shadow and clears isInitialized, so the
	 * next init reads the file again; deselecting first also ends any edit.
	 */
	@Override
	public void clean() {
		setSelected(false);
		vText = null;
		doc = null;
		pen = null;
		shadowTextImage = null;
		isInitialized = false;

	}

	/**
	 * Checks the object and appends a message to lm for each problem found: a missing text file,
	 * an image load failure, overflowing text, missing font families and, as an optional note,
	 * bounds off the page. It re-runs init to refresh fonts and overflow, and returns false if any
	 * of the first four was found; validationCode is set by the file, load and font checks, the
	 * later one winning.
	 */
	@Override
	public boolean validate(LogMessage lm) {
		boolean valid = true;
		String s;

		String filename = getPropertyValue("fileName");
		validationCode = PageObject.ErrorCodes.NOERROR;
		if (filename != null) {
			ProjectUtils pUtils = ProjectUtils.getCurrentProject(parentComponent).projUtils;
			String path;
			if (modified)
				path = pUtils.getProjectTempFolder() + File.separator + filename;
			else
				path = pUtils.getProjectObjectFolder() + File.separator + filename;
			if (!ValidateProjectFile.checkFile(path)) {
				lm.appendToMessage("Text Box: " + filename + "<br><font color=\"red\">File does not exist in the project folder.</font>");
				valid = false;
				validationCode = PageObject.ErrorCodes.MISSINGTEXTFILE;
			}
		}

		setInitFlag(false);
		// A short preview of the text for the messages, with newlines flattened; when it is null,
		// string concatenation prints null.
		s = getTextFromDocument(0, 20);
		if (s != null)
			s = s.replace('\n', ' ');
		// Captured before init, which clears boxExcess, so overflow found by the last draw is
		// still reported.
		boolean excess = boxExcess;
		try {
			init(parent);
		} catch (Exception qte) {
			ErrorHandler.logError(qte);
			lm.appendToMessage("Text Box: \"" + s + "...\"<br><font color=\"red\">Error loading image to display inside text box.</font>");
			valid = false;
			validationCode = PageObject.ErrorCodes.TEXTEXCEEDSBOUNDARY;
		}
		if (excess || hasBoxExcess()) {
			lm.appendToMessage("Text Box: \"" + s + "...\" <font color=\"red\">Text exceeds boundary of the text box.</font>");
			valid = false;
		}
		if (missingFonts != null && missingFonts.size() > 0) {
			String fontList = "";
			for (int i = 0; i < missingFonts.size(); i++) {
				if (i == 0)
					fontList += missingFonts.get(i);
				else
					fontList += ", " + missingFonts.get(i);
			}
			lm.appendToMessage("Text Box: \"" + s + "...\"<br><font color=\"red\">Missing font family.</font> (" + fontList + ")");
			valid = false;
			validationCode = PageObject.ErrorCodes.MISSINGFONT;
		}

		Rectangle r = getBoundary();
		int rotation = getPropertyValueInt("rotation");
		// When draw has not stored rotated bounds yet, they are computed here the same way, about
		// the box centre, so the page check uses the rotated extent.
		if (rotatedBounds == null && rotation != 0) {
			AffineTransform t = AffineTransform.getRotateInstance(Math.toRadians(rotation), r.x + r.width / 2, r.y + r.height / 2);
			rotatedBounds = new GeneralPath(r).createTransformedShape(t);
		}

		if (rotatedBounds != null) {
			r = rotatedBounds.getBounds();
			logger.debug("Checking rotated text bounds: " + r.x + "," + r.y + "," + r.width + "," + r.height);

		}

		// Off-page placement is reported as optional and does not make the object invalid.
		if (ValidateProjectFile.checkBoundary(r))
			lm.appendOptional("Text Box - \"" + s + "...\": This object is partly or completely off the page.");

		return valid;

	}

	/**
	 * Parses the text file afresh, independent of doc, and appends to v every run font family
	 * missing from the approved list, skipping duplicates and one family named in the code. v is
	 * changed in place and returned; a null v yields a new list only if something is missing,
	 * otherwise null.
	 */
	public List<String> checkForMissingFonts(List<String> v) {
		List<String> missing = v;
		Element root;
		Element elm;
		Element subElement;
		String text, fName;

		ProjectUtils pUtils = ProjectUtils.getCurrentProject(parentComponent).projUtils;
		String path;
		if (modified)
			path = pUtils.getProjectTempFolder();
		else
			path = pUtils.getProjectObjectFolder();
		String fileName = getPropertyValue("fileName");
		if (fileName != null) {
			File docFile = new File(path, fileName);
			if (docFile.exists()) {
				try {
					SAXBuilder builder = createSAXBuilder();
					Document jDoc = readXml(builder, docFile);
					XMLToDocument xmlDoc = new XMLToDocument();
					xmlDoc.walkXML(jDoc);
					DefaultStyledDocument sDoc = xmlDoc.getDoc();
					xmlDoc.clean();
					if (sDoc != null) {
						root = sDoc.getDefaultRootElement();
						int start;
						int end;
						AttributeSet subAttributeSet;
						String[] fonts = Utility.getOKFontsArray();
						Comparator<String> comparator = String.CASE_INSENSITIVE_ORDER;
						for (int i = 0; i < root.getElementCount(); i++) {
							elm = root.getElement(i);
							start = elm.getStartOffset();
							end = elm.getEndOffset();
							if (start == end) {
								continue;
							}

							try {
								text = sDoc.getText(start, end - start);
							} catch (BadLocationException ble) {
								text = null;
							}

							if (text == null) {
								continue;
							}

							for (int j = 0; j < elm.getElementCount(); j++) {
								subElement = elm.getElement(j);
								start = subElement.getStartOffset();
								end = subElement.getEndOffset();
								if (start == end)
									continue;
								subAttributeSet = subElement.getAttributes();
								fName = StyleConstants.getFontFamily(subAttributeSet);
								if (fonts != null && Arrays.binarySearch(fonts, fName, comparator) < 0) {
									if ((missing == null || !missing.contains(fName)) && !fName.equals("MS Sans Serif")) {
										if (missing == null)
											missing = new ArrayList<String>();
										missing.add(fName);
									}
								}
							}

						}
					}
				} catch (IOException io) {
					ErrorHandler.handleError(io, "Error in TextObject - reading in Document file");
				} catch (JDOMException je) {
					ErrorHandler.handleError(je);
				}
			}
		}
		return missing;
	}

	/**
	 * Applies one font, size, style and colour to all the text by re-reading the file, merging
	 * named styles over every character, and writing the result to a new temp file. A null name or
	 * colour, a size of 0 or less, or a negative style leaves that aspect unchanged. Afterwards
	 * modified is true and the init flag is cleared, so the next init reads the new file from the
	 * temp folder.
	 */
	public void setObjectFont(String fontName, float fontSize, int fontStyle, Color fontColor) {
		DefaultStyledDocument sDoc = null;
		ProjectUtils pUtils = ProjectUtils.getCurrentProject(parentComponent).projUtils;
		String path;
		if (modified)
			path = pUtils.getProjectTempFolder();
		else
			path = pUtils.getProjectObjectFolder();
		String fileName = getPropertyValue("fileName");
		if (fileName != null) {
			File docFile = new File(path, fileName);
			if (docFile.exists()) {
				try {
					SAXBuilder builder = createSAXBuilder();
					Document jDoc = readXml(builder, docFile);
					XMLToDocument xmlDoc = new XMLToDocument();
					xmlDoc.walkXML(jDoc);
					sDoc = xmlDoc.getDoc();
					xmlDoc.clean();
					if (sDoc != null) {
						int length = sDoc.getLength();
						// An empty document is left untouched and nothing is written.
						if (length > 0) {
							StyleContext styleContext = StyleContext.getDefaultStyleContext();
							Style defaultStyle = styleContext.getStyle(StyleContext.DEFAULT_STYLE);
							if (fontName != null) {
								// Each style is looked up by name on the parsed document and, when
								// absent, created in the shared default StyleContext;
								// setCharacterAttributes with false merges it into the existing
								// attributes.
								Style nameStyle = sDoc.getStyle(fontName);
								if (nameStyle == null) {
									nameStyle = styleContext.addStyle(fontName, defaultStyle);
									StyleConstants.setFontFamily(nameStyle, fontName);
								}
								sDoc.setCharacterAttributes(0, length, nameStyle, false);
							}
							if (fontSize > 0) {
								// The style name keeps the fractional size: 10.5 gives size10.5
								// with integer font size 11 and TextAttribute.SIZE 10.5, which
								// applyAttributeSet reads back as the exact size.
								Style sizeStyle = sDoc.getStyle("size" + fontSize);
								if (sizeStyle == null) {
									sizeStyle = styleContext.addStyle("size" + fontSize, defaultStyle);
									StyleConstants.setFontSize(sizeStyle, Math.round(fontSize));
									sizeStyle.addAttribute(TextAttribute.SIZE, new Float(fontSize));
								}
								sDoc.setCharacterAttributes(0, length, sizeStyle, false);
							}
							// Bold
							if (fontStyle >= 0) {
								// fontStyle is a bit mask of Font.BOLD and Font.ITALIC plus 4 for
								// underline, e.g. 5 means bold and underlined but not italic; each
								// clear bit applies the matching not- style.
								if ((fontStyle & java.awt.Font.BOLD) > 0) {
									Style boldStyle = sDoc.getStyle(StyleEditor.BOLDSTYLE);
									if (boldStyle == null) {
										boldStyle = styleContext.addStyle(StyleEditor.BOLDSTYLE, defaultStyle);
										StyleConstants.setBold(boldStyle, true);
									}
									sDoc.setCharacterAttributes(0, length, boldStyle, false);
								} else {
									Style notBoldStyle = sDoc.getStyle(StyleEditor.NOTBOLDSTYLE);
									if (notBoldStyle == null) {
										notBoldStyle = styleContext.addStyle(StyleEditor.NOTBOLDSTYLE, defaultStyle);
										StyleConstants.setBold(notBoldStyle, false);
									}
									sDoc.setCharacterAttributes(0, length, notBoldStyle, false);
								}

								// 4 is the underline flag
								if ((fontStyle & 4) > 0) {
									Style underlineStyle = sDoc.getStyle(StyleEditor.UNDERLINESTYLE);
									if (underlineStyle == null) {
										underlineStyle = styleContext.addStyle(StyleEditor.UNDERLINESTYLE, defaultStyle);
										StyleConstants.setUnderline(underlineStyle, true);
									}
									sDoc.setCharacterAttributes(0, length, underlineStyle, false);
								} else {
									Style notUnderlineStyle = sDoc.getStyle(StyleEditor.NOTUNDERLINESTYLE);
									if (notUnderlineStyle == null) {
										notUnderlineStyle = styleContext.addStyle(StyleEditor.NOTUNDERLINESTYLE, defaultStyle);
										StyleConstants.setUnderline(notUnderlineStyle, false);
									}
									sDoc.setCharacterAttributes(0, length, notUnderlineStyle, false);
								}

								if ((fontStyle & java.awt.Font.ITALIC) > 0) {
									Style italicsStyle = sDoc.getStyle(StyleEditor.ITALICSTYLE);
									if (italicsStyle == null) {
										italicsStyle = styleContext.addStyle(StyleEditor.ITALICSTYLE, defaultStyle);
										StyleConstants.setItalic(italicsStyle, true);
									}
									sDoc.setCharacterAttributes(0, length, italicsStyle, false);
								} else {
									Style notItalicsStyle = sDoc.getStyle(StyleEditor.NOTITALICSTYLE);
									if (notItalicsStyle == null) {
										notItalicsStyle = styleContext.addStyle(StyleEditor.NOTITALICSTYLE, defaultStyle);
										StyleConstants.setItalic(notItalicsStyle, false);
									}
									sDoc.setCharacterAttributes(0, length, notItalicsStyle, false);
								}
							}
							// color
							if (fontColor != null) {
								Style colorStyle = sDoc.getStyle(fontColor.toString());
								if (colorStyle == null) {
									colorStyle = styleContext.addStyle(fontColor.toString(), defaultStyle);
									StyleConstants.setForeground(colorStyle, fontColor);
								}
								sDoc.setCharacterAttributes(0, length, colorStyle, false);
							}

							// writeDocument records the old file name for undo and points fileName
							// at the new file.
							writeDocument(sDoc);
							setInitFlag(false);
							modified = true;
						}
					}
				} catch (IOException io) {
					ErrorHandler.handleError(io, "Error in TextObject - reading Document file");
				} catch (JDOMException je) {
					ErrorHandler.handleError(je);
				}
			}
		}
	}

	/**
	 * Rewrites the text file in place with every fontsize attribute rounded to an integer, e.g.
	 * 10.5 becomes 11 and 10.4 becomes 10; unlike setObjectFont it keeps the same file name.
	 */
	public void convertSizesToInts() {
		ProjectUtils pUtils = ProjectUtils.getCurrentProject(parentComponent).projUtils;
		String path;
		if (modified)
			path = pUtils.getProjectTempFolder();
		else
			path = pUtils.getProjectObjectFolder();
		String fileName = getPropertyValue("fileName");
		if (fileName != null) {
			File docFile = new File(path, fileName);
			if (docFile.exists()) {
				try {
					SAXBuilder builder = createSAXBuilder();
					Document jDoc = readXml(builder, docFile);
					processSizesToInt(jDoc.getRootElement());
					// Indents with one space and puts newlines between elements.
					XMLOutputter outputter = new XMLOutputter(" ", true);
					FileOutputStream output = new FileOutputStream(docFile);
					try {
						outputter.output(jDoc, output);
					} finally {
						output.close();
					}

				} catch (IOException io) {
					ErrorHandler.handleError(io, "Error in TextObject - reading in Document file");
				} catch (JDOMException je) {
					ErrorHandler.handleError(je);
				}
			}
		}

	}

	/**
	 * Visits the element and all its descendants depth-first, rounding each fontsize attribute
	 * value.
	 */
	private void processSizesToInt(org.jdom.Element element) {
		org.jdom.Element elm;
		List attributes = element.getAttributes();
		List children;
		Attribute a;
		Iterator i = attributes.iterator();
		while (i.hasNext()) {
			a = (Attribute) i.next();
			String attributeName = a.getName();
			String value = a.getValue();
			if (attributeName.equals("fontsize")) {
				int size = Math.round(Float.valueOf(value).floatValue());
				a.setValue(String.valueOf(size));
			}
		}
		children = element.getChildren();
		i = children.iterator();
		while (i.hasNext()) {
			elm = (org.jdom.Element) i.next();
			processSizesToInt(elm);
		}

	}

	/**
	 * Creates the selection rectangle and its handles once; a call while one exists does nothing.
	 * The aspect ratio is not locked, so the box can be resized freely.
	 */
	public void createRBSelection() {
		if (selection == null) {
			int rotation = getPropertyValueInt("rotation");
			selection = new RBSelection(parent, getBoundary());
			if (rotation != 0)
				selection.setRotation(rotation);
			selection.addObserver(parent);
			selection.keepAspectRatio = false;

			createAnchors();
		}
	}

	/**
	 * Tears down the selection: an open edit is ended first, so its changes are written when
	 * modified, an overflowing box is grown by fixTextSize, and then the observers are detached.
	 */
	public void removeRBSelection() {
		if (selection != null) {
			if (editing) 
				editOnCanvas(false);
			if (vText != null)
				fixTextSize();
			selection.deleteObservers();
			selection.delete();
			selection = null;
		}
	}

	// Anchor 8 is the rotate handle; 1 to 7 are the resize handles clockwise
	// from the top edge.
	private void createAnchors() {
		Rectangle r;
		r = getBoundary();

		selection.addAnchor(new Point(r.x, r.y), 8);
		selection.addAnchor(new Point(r.x + r.width / 2, r.y), 1);
		selection.addAnchor(new Point(r.x + r.width, r.y), 2);
		selection.addAnchor(new Point(r.x + r.width, r.y + r.height / 2), 3);
		selection.addAnchor(new Point(r.x + r.width, r.y + r.height), 4);
		selection.addAnchor(new Point(r.x + r.width / 2, r.y + r.height), 5);
		selection.addAnchor(new Point(r.x, r.y + r.height), 6);
		selection.addAnchor(new Point(r.x, r.y + r.height / 2), 7);
	}

	/**
	 * Returns a freshly parsed copy of the text file from the temp folder, or null when there is
	 * no file name, no such file, or a read error; prepareObjectFileForEdit runs first, and the
	 * result is not stored in doc here.
	 */
	public DefaultStyledDocument readDocument() {

		DefaultStyledDocument localDoc = null;

		prepareObjectFileForEdit();

		String docName = getPropertyValue("fileName");
		if (docName == null)
			return null;

		Project project = ProjectUtils.getCurrentProject(this.getParentComponent());
		ProjectUtils projUtils = project.projUtils;
		File file = new File(projUtils.getProjectTempFolder(), docName);

		if (file.exists()) {
			String fileName = file.getAbsolutePath();
			try {

				File docFile = new File(fileName);

				SAXBuilder builder = createSAXBuilder();
				Document jDoc = readXml(builder, docFile);

				XMLToDocument xmlDoc = new XMLToDocument();
				xmlDoc.walkXML(jDoc);
				localDoc = xmlDoc.getDoc();
				xmlDoc.clean();
				if (bEditTextOnCanvas)
					localDoc.putProperty("i18n", Boolean.TRUE);

			} catch (IOException ioe) {
				ErrorHandler.handleError(ioe, Res.get("StyleReadError"));
			} catch (JDOMException je) {
				ErrorHandler.handleError(je, Res.get("StyleReadError"));
			}
		}
		return localDoc;
	}

	/**
	 * Saves doc as XML under a newly generated .srw name in the temp folder and points fileName at
	 * it, after posting an undo edit that holds the previous name.
	 */
	public void writeDocument(DefaultStyledDocument doc) {

		String docName = getPropertyValue("fileName");
		Builder.mainDialog.getUndo().postEdit(new Undo_PropertyEdit(this, "Style Change", "fileName", docName));

		Project project = ProjectUtils.getCurrentProject(this.getParentComponent());
		ProjectUtils projUtils = project.projUtils;
		File file = new File(FileUtils.generateFilename(projUtils.getProjectTempFolder(), ".srw"));

		RichTextToXML rtfXml = new RichTextToXML();
		rtfXml.writeDocumentToXML(doc, file.getAbsolutePath());

		this.setPropertyValue("fileName", file.getName());
	}

	/**
	 * Like writeDocument, but gathers the old file names of several objects into one
	 * Undo_ObjectsProperty, creating it on the first call and returning it for the next.
	 */
	public Undo_ObjectsProperty writeDocument(DefaultStyledDocument doc, Undo_ObjectsProperty undo) {

		String docName = getPropertyValue("fileName");
		if (undo == null) {
			undo = new Undo_ObjectsProperty(this, "Style Change", "fileName", docName);
		} else {
			undo.addElement(this, docName);
		}

		Project project = ProjectUtils.getCurrentProject(this.getParentComponent());
		ProjectUtils projUtils = project.projUtils;
		File file = new File(FileUtils.generateFilename(projUtils.getProjectTempFolder(), ".srw"));

		RichTextToXML rtfXml = new RichTextToXML();
		rtfXml.writeDocumentToXML(doc, file.getAbsolutePath());

		this.setPropertyValue("fileName", file.getName());
		return undo;
	}

	/**
	 * Lays out all paragraphs like the renderers but appends each line's outline and bullet to one
	 * path instead of drawing, in box-relative coordinates from 0,0, scaled by the text scale
	 * factor. Its height drives vertical alignment and fixTextSize, and createTextShadow2 fills
	 * the shape itself for the shadow. Justified paragraphs take each line from a
	 * LineBreakMeasurer advanced in step with the break search, which decides how many lines there
	 * are.
	 */
	public Shape makeTextBlock() {

		float width;
		float scale = ProjectDefines.getTextScaleFactor();
		float localWrap = wrappingWidth / scale;
		localWrap = localWrap / (float) textColumns;
		width = localWrap;
		float localMargin = MARGIN / scale;

		int next, prev, start, align;
		TextDocument textDocument;
		List<TextDocument> vT = vText;

		GeneralPath textPath = new GeneralPath();
		FontRenderContext frc = new FontRenderContext(null, true, true);
		// y starts at MARGIN - 3, which is 0 with the default margin; no vertical-alignment shift
		// is applied here.
		Point2D.Float localPen = new Point2D.Float(0, MARGIN - 3);
		boolean lineOne = true;

		// currentColumn is shared with the renderers, so it is reset here and again before
		// returning.
		currentColumn = 1;

		AttributedString as;
		Font font = DEFAULT_FONT.deriveFont(20.0f);
		GlyphVector gVector = font.createGlyphVector(frc, "\u2022");
		Shape bulletShape = gVector.getOutline();

		Rectangle rect = getBoundary();
		for (int i = 0; i < vT.size(); i++) {
			textDocument = vT.get(i);
			as = textDocument.getAttributedString();
			align = textDocument.alignment;

			BreakIterator breaker = BreakIterator.getLineInstance();
			breaker.setText(as.getIterator());
			TextMeasurer measurer = new TextMeasurer(as.getIterator(), frc);
			LineBreakMeasurer lineBreaker = new LineBreakMeasurer(as.getIterator(), frc);

			AffineTransform t;
			Shape lineShape;

			start = breaker.first();
			next = breaker.following(start);
			prev = next;

			newParagraph = true;

			localWrap = width;
			// A width of 0 or less turns wrapping off by allowing any line width.
			if (localWrap <= 0)
				localWrap = Float.MAX_VALUE;
			Object bullet = textDocument.attributeSet.getAttribute("bullet");
			boolean bulleted = (bullet != null && (Boolean) bullet);

			if (bulleted)
				localWrap -= 40;

			while (next != BreakIterator.DONE) {

				while (next != BreakIterator.DONE && measurer.getAdvanceBetween(start, next) < localWrap) {
					prev = next;
					next = myFollowing(breaker, next);
				}
				TextLayout layout;
				if (align == StyleConstants.ALIGN_JUSTIFIED) {
					layout = lineBreaker.nextLayout(localWrap);
				} else {
					layout = measurer.getLayout(start, prev);
				}

				start = prev;
				next = myFollowing(breaker, prev);
				prev = next;

				localPen.y += (layout.getAscent() + (lineOne ? 0 : leading));
				if ((localPen.y + layout.getDescent()) * scale > rect.height) {
					// Switch to next column.
					if (textColumns > 1 && textColumns > currentColumn) {
						localPen.y = localMargin + layout.getAscent();
						currentColumn++;
					}
				}

				if (align == StyleConstants.ALIGN_CENTER) {
					localPen.x = localMargin + (localWrap - layout.getVisibleAdvance()) / 2;
					if (bulleted)
						localPen.x += 30;
				} else if (align == StyleConstants.ALIGN_RIGHT) {
					localPen.x = localMargin + localWrap - layout.getVisibleAdvance();
					if (bulleted)
						localPen.x += 40;
				} else if (align == StyleConstants.ALIGN_JUSTIFIED) {
					// The last line of a justified paragraph, when no break follows it, is left
					// unstretched.
					if (next != BreakIterator.DONE)
						layout = layout.getJustifiedLayout(localWrap);
					localPen.x = localMargin;
					if (bulleted)
						localPen.x += 40;
				} else {
					localPen.x = localMargin;
					if (bulleted)
						localPen.x += 40;
				}
				// Scaling comes after translating, so the pen position is in unscaled units, e.g.
				// pen (3,14) at scale 2 lands at (6,28).
				t = new AffineTransform();
				t.scale(scale, scale);
				t.translate(localPen.x, localPen.y);
				lineShape = layout.getOutline(t);

				if (bulleted && newParagraph) {
					newParagraph = false;
					// The bullet goes 10 units in from the column's left edge, at the line's
					// scaled baseline.
					float x = localMargin + (localWrap) * (currentColumn - 1) + 10;
					AffineTransform move = AffineTransform.getTranslateInstance(x, localPen.y * scale);
					Shape newBullet = move.createTransformedShape(bulletShape);
					textPath.append(newBullet, false);
				}
				if (layout.getVisibleAdvance() > 0)
					textPath.append(lineShape, false);
				localPen.y += layout.getDescent() + layout.getLeading();
				localPen.y = Math.round(localPen.y);
				lineOne = false;
			}
		}
		currentColumn = 1;
		return textPath;
	}

	/**
	 * Height of the laid-out text: the outline height from makeTextBlock plus the descent and
	 * leading of the first non-empty line found. Returns 0 without a document.
	 */
	public float getTextBlockSize() {
		TextDocument textDocument;
		float decent = 0;
		AttributedString as;
		FontRenderContext frc = new FontRenderContext(null, true, true);

		if (doc == null)
			return 0;
		int i = 0;
		// Stops at the first paragraph that has a line with visible glyphs; only that line's
		// descent and leading are used.
		while ((i < vText.size()) && (decent == 0)) {
			textDocument = vText.get(i++);
			as = textDocument.getAttributedString();
			LineBreakMeasurer lineBreaker = new LineBreakMeasurer(as.getIterator(), frc);
			TextLayout layout;
			while ((layout = lineBreaker.nextLayout(wrappingWidth)) != null && decent == 0)
				if (layout.getVisibleAdvance() > 0) {
					decent = layout.getDescent() + layout.getLeading();
				}
		}
		Shape shape = makeTextBlock();
		return (float) shape.getBounds2D().getHeight() + decent;

	}

	/**
	 * BreakIterator.following throws IllegalArgumentException for an offset outside the text, e.g.
	 * a DONE (-1) carried over from the previous step; the exception is logged and DONE returned,
	 * so the caller's loop ends.
	 */
	private int myFollowing(BreakIterator breaker, int next) {
		try {
			next = breaker.following(next);
		} catch (Exception e) {
			logger.debug("Excetion in breaker.following", e);
			next = BreakIterator.DONE;
		}
		return next;
	}

	/**
	 * Builds a blurred shadow raster from textShape, padded by 2*blurWidth on every side: a box
	 * 100 pixels wide gives an image 124 wide, with the shape drawn 12 pixels in. It builds only
	 * when no shadow is cached, and drawTextShadow draws it back 12 pixels up and left.
	 */
	public void createTextShadow(Shape textShape) {

		// expand border size so shadow does not get clipped
		int blurWidth = 6;
		int blurValue = 4;
		int width = getBoundary().width;
		int height = getBoundary().height;

		int red, green, blue;

		red = getPropertyValueInt("shadowred");
		green = getPropertyValueInt("shadowgreen");
		blue = getPropertyValueInt("shadowblue");
		Color shadowColor;
		shadowColor = new Color(red, green, blue);

		if (shadowTextImage == null) {
			BufferedImage off = new BufferedImage(width + blurWidth * 4, height + blurWidth * 4, BufferedImage.TYPE_INT_ARGB_PRE);

			Graphics2D offG = (Graphics2D) off.getGraphics();
			offG.setPaint(shadowColor);
			offG.translate(blurWidth * 2, blurWidth * 2);
			offG.fill(textShape);
			offG.dispose();

			shadowTextImage = off;
			// blur kernel
			float k[] = new float[blurValue * blurValue];
			// A 4x4 box blur: all 16 weights are 1/16, so each pixel becomes the mean of its
			// neighbourhood; ConvolveOp zero-fills the edge pixels it cannot cover, and the
			// padding keeps the shape clear of them.
			for (int i = 0; i < k.length; i++) {
				k[i] = 1.0f / k.length;
			}
			Kernel kernel = new Kernel(blurValue, blurValue, k);
			ConvolveOp blur = new ConvolveOp(kernel);

			shadowTextImage = blur.filter(off, null);
		}
	}

	/**
	 * Created on first use and reused for every shadow of this object.
	 */
	protected ShadowRenderer shadowRenderer;

	/**
	 * Fills textShape into a translucent image the size of the box and asks ShadowRenderer for a
	 * 3-pixel soft shadow in the shadowred, shadowgreen and shadowblue colour at shadowopacity,
	 * caching the result in shadowTextImage. The shape from makeTextBlock is box-relative, so it
	 * lands in the image without translation; colour components outside 0 to 255 make the Color
	 * constructor throw IllegalArgumentException.
	 */
	public void createTextShadow2(RenderingHints hints, Shape textShape) {

		BufferedImage tmp = GraphicsUtilities.createCompatibleTranslucentImage(getBoundary().width, getBoundary().height);
		Graphics2D tmpg2 = tmp.createGraphics();
		tmpg2.setRenderingHints(hints);
		tmpg2.fill(textShape);
		tmpg2.dispose();

		if (shadowRenderer == null)
			shadowRenderer = new ShadowRenderer();

		int red, green, blue;
		red = getPropertyValueInt("shadowred");
		green = getPropertyValueInt("shadowgreen");
		blue = getPropertyValueInt("shadowblue");
		double op = getPropertyValueDouble("shadowopacity");
		Color shadowColor;
		shadowColor = new Color(red, green, blue);
		float t = (float) op;

		shadowRenderer.setColor(shadowColor);
		shadowRenderer.setSize(3);
		shadowRenderer.setOpacity(t);
		shadowTextImage = shadowRenderer.createShadow(tmp);
	}

	public void resetShadow() {
		shadowTextImage = null;
	}

	/**
	 * Draws the createTextShadow raster at the box origin less its 12-pixel padding, moved by the
	 * offsetx and offsety properties, with its opacity lowered by the text's own transparency.
	 */
	public void drawTextShadow(Graphics g) {
		float opacity = (float) getPropertyValueDouble("shadowopacity");
		int offsetX = getPropertyValueInt("offsetx");
		int offsetY = getPropertyValueInt("offsety");
		int blurWidth = 6;

		float textOpacity = (float) getPropertyValueDouble("imageopacity");
		// Text transparency is taken off the shadow opacity, e.g. shadow 0.8 with text opacity 0.7
		// gives 0.5, and the result never goes below 0.
		if (textOpacity >= 0.0f && textOpacity < 1.0f && getPropertyValue("imageopacity") != null) {
			opacity -= 1.0f - textOpacity;
			if (opacity < 0.0f)
				opacity = 0.0f;

		}
		Graphics2D g2 = (Graphics2D) g;
		Composite saveC = g2.getComposite();

		if (opacity >= 0.0f && opacity < 1.0f)
			g2.setComposite(java.awt.AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));

		Point pt = new Point(offsetX, offsetY);
		int rotation = getPropertyValueInt("rotation");
		// The offset is rotated by the negative rotation, e.g. (5,0) at rotation 90 becomes
		// (0,-5).
		AffineTransform t = AffineTransform.getRotateInstance(Math.toRadians(-rotation));
		t.transform(pt, pt);
		offsetX = pt.x;
		offsetY = pt.y;

		Rectangle r = getBoundary();
		g2.drawImage(shadowTextImage, (r.x - blurWidth * 2) + offsetX, (r.y - blurWidth * 2) + offsetY, null);

		g2.setComposite(saveC);
	}

	/**
	 * Draws the createTextShadow2 raster with the same opacity reduction as drawTextShadow, at the
	 * box origin less MARGIN, moved by offsetx and offsety, plus a vertical shift worked out like
	 * resetPosition's but without the text scale and rounded to whole pixels.
	 */
	public void drawTextShadow2(Graphics2D g2) {
		float opacity = (float) getPropertyValueDouble("shadowopacity");
		float textOpacity = (float) getPropertyValueDouble("imageopacity");
		if (textOpacity >= 0.0f && textOpacity < 1.0f && getPropertyValue("imageopacity") != null) {
			opacity -= 1.0f - textOpacity;
			if (opacity < 0.0f)
				opacity = 0.0f;
		}

		Composite saveC = g2.getComposite();
		if (opacity >= 0.0f && opacity < 1.0f)
			g2.setComposite(java.awt.AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));

		int offsetX = getPropertyValueInt("offsetx");
		int offsetY = getPropertyValueInt("offsety");

		Rectangle r = getBoundary();

		float textHeight = getTextBlockSize();
		// If the text does not fit vertically, then we use the default top
		// alignment.
		int shift = MARGIN;
		if (textHeight < r.height && textColumns <= 1) {
			int value = getPropertyValueInt("verticalAlignment");
			if (value == MIDDLE)
				shift = Math.round((r.height - 2 * MARGIN - textHeight) / 2.0F);
			else if (value == BOTTOM)
				shift = Math.round(r.height - MARGIN - textHeight);
		}

		g2.drawImage(shadowTextImage, (r.x - MARGIN) + offsetX, (r.y - MARGIN) + offsetY + shift, null);

		g2.setComposite(saveC);
	}

	/**
	 * Grows an overflowing box so the text fits: first to the laid-out outline height when that is
	 * taller, then in 5-pixel steps while overflow is flagged. If the box grew and now fails the
	 * page-boundary check, it moves up by the amount it passes the canvas bottom, but never above
	 * y 0.
	 */
	public void fixTextSize() {
		boolean changed = false;
		if (hasBoxExcess()) {
			Shape shape = makeTextBlock();
			float blockHeight = (float) shape.getBounds2D().getHeight();
			Rectangle r = getBoundary();
			if (r.height < blockHeight) {
				r.height = Math.round(blockHeight);
				setObjectRect(r);
				changed = true;
			}
		}
		while (hasBoxExcess()) {
			Rectangle r = getBoundary();
			r.height += 5;
			setObjectRect(r);
			changed = true;
		}
		// We may have moved it onto the next page since it is taller.
		Rectangle r = getBoundary();
		if (changed && ValidateProjectFile.checkBoundary(r)) {
			// E.g. y 700, height 200 and canvas height 800 give dY 100 and a new y of 600; with y
			// 50 the move is capped at 50, putting the box at 0.
			int dY = (r.y + r.height - ProjectDefines.CanvasHeight);
			dY = Math.min(dY, r.y);
			if (dY > 0) {
				r.y -= dY;
				setObjectRect(r);
			}
		}
	}

	/**
	 * Print counterpart of draw: the same transforms, opacity, shape mode, shadow and
	 * per-alignment rendering, without the editing view, placeholder, spread-view clipping or
	 * editor overlays, and without updating rotatedBounds.
	 */
	@Override
	public void drawForPrint(Graphics g) {
		// Multimedia text objects are not printed.
		if (getPropertyValueBoolean("multimediaObject"))
			return;
		if (getPropertyValue("id") != null)
			return;

		Graphics2D g2 = (Graphics2D) g;

		AffineTransform originalTrans = g2.getTransform();

		// resetText runs before boxExcess is cleared, as in draw, so the printed layout recomputes
		// overflow.
		resetText();
		boxExcess = false;

		Rectangle r = getBoundary();
		Composite cmp = null;

		int rotation = getPropertyValueInt("rotation");
		if (rotation != 0) {
			AffineTransform t = AffineTransform.getRotateInstance(Math.toRadians(rotation), r.x + r.width / 2, r.y + r.height / 2);
			g2.transform(t);
		}

		boolean mirror = getPropertyValueBoolean("mirror");
		boolean flip = getPropertyValueBoolean("flip");
		if (mirror || flip) {
			AffineTransform trans = new AffineTransform();
			trans.scale(mirror ? -1 : 1, flip ? -1 : 1);
			trans.translate(mirror ? -(2 * r.x + r.width) : 0, flip ? -(2 * r.y + r.height) : 0);
			g2.transform(trans);
		}

		float opacity = (float) getPropertyValueDouble("imageopacity");
		if (getPropertyValue("imageopacity") == null)
			opacity = 1.0f;

		if (opacity >= 0.0f && opacity < 1.0f) {
			cmp = g2.getComposite();
			g2.setComposite(java.awt.AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
		}

		if (doc != null) {

			RenderingHints origHints = g2.getRenderingHints();
			RenderingHints renderingHints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			renderingHints.put(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
			g2.setRenderingHints(renderingHints);

			if (getPropertyValue("shape") != null) {
				drawTextShapeBorder(g2);
				g2.setRenderingHints(origHints);
				if (cmp != null)
					g2.setComposite(cmp); // opaque
				g2.setTransform(originalTrans);
				return;
			}
			if (bEditTextOnCanvas) {
				textPane.setSize(r.width, r.height);
			}

			if (getPropertyValueBoolean("shadow")) {

				if (shadowTextImage == null)
					createTextShadow2(renderingHints, makeTextBlock());
				drawTextShadow2(g2);
			}

			Shape clipShape = g.getClip();
			g.setClip(r.x, r.y, r.width + 1, r.height + 1);
			TextDocument td;
			for (int i = 0; i < vText.size(); i++) {
				td = vText.get(i);

				switch (td.alignment) {
				case StyleConstants.ALIGN_RIGHT:
					renderTextDocumentRight(g, td);
					break;
				case StyleConstants.ALIGN_CENTER:
					renderTextDocumentCenter(g, td);
					break;
				case StyleConstants.ALIGN_JUSTIFIED:
					renderTextDocumentJustified(g, td);
					break;
				case StyleConstants.ALIGN_LEFT:
				default:
					renderTextDocumentLeft(g, td);
					break;

				}
				newParagraph = false;
			}
			g.setClip(clipShape);
			g2.setRenderingHints(origHints);
		}

		drawNewCoolTextBorder(g2);
		if (cmp != null) // Solid now
			g2.setComposite(cmp);

		g2.setTransform(originalTrans);
	}

	/** Editing text directly on the canvas. **/

	public void editOnCanvas(boolean edit) {
		// With true, opens a TextEditComponent over the box: the selection is unrotated and handed
		// to the editor, StyleEditor is pointed at the editor's document, and focus and caret go
		// to the editor on a later event-queue pass. With false, removes the editor and gives the
		// selection back to the canvas with its rotation; when modified, non-empty text is saved
		// to a new file and init re-run, while empty text drops fileName and the document after an
		// undo edit is posted.
		if (edit) {
			editing = true;
			selection.setRotation(0);
			textEditComponent = new TextEditComponent(this);
			selection.setOwner(textEditComponent);
			StyleEditor.INSTANCE.setEdit(this, (DefaultStyledDocument) textEditComponent.getDocument());

			parent.add(textEditComponent);
			// Deferred with invokeLater, so the focus request runs after the current event
			// finishes and the add above has taken effect.
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					textEditComponent.requestFocusInWindow();
					textEditComponent.setCaretPosition(0);

				}
			});
			parent.render();
		} else {
			if (textEditComponent != null) {
				if (textEditComponent != null && parent != null) {
					parent.remove(textEditComponent);
					if (selection != null) {
						// The editor's overflow flag replaces the one left by the last draw.
						boxExcess = textEditComponent.hasBoxExcess();
						selection.setOwner(parent);
						selection.setRotation(getPropertyValueInt("rotation"));
						StyleEditor.INSTANCE.setEdit(this, (DefaultStyledDocument) textEditComponent.getDocument());
					}
				}
				if (modified) {
					if (textEditComponent.getText().length() > 0) {
						writeDocument((DefaultStyledDocument) textEditComponent.getStyledDocument());
						try {
							init(parent);
						} catch (Exception e) {
							ErrorHandler.handleError(e, Res.get("StyleReadError"));
						}
						// init clears boxExcess, so the editor's flag is read again after it.
						boxExcess = textEditComponent.hasBoxExcess();

					} else {
						String docName = getPropertyValue("fileName");
						Builder.mainDialog.getUndo().postEdit(new Undo_PropertyEdit(this, "Style Change", "fileName", docName));
						doc = null;
						removeProperty("fileName");
					}
					getParentComponent().redraw = true;
					Builder.mainDialog.setProjectDirty();

				}
			}
			// Focus returns to the main frame whether or not anything changed.
			Builder.mainDialog.getFrame().requestFocus();
			// Now we can clean up.
			textEditComponent = null;
			editing = false;
		}
	}

	public boolean isEditing() {
		return editing;
	}

	public TextEditComponent getTextEditor() {
		return textEditComponent;
	}

}
