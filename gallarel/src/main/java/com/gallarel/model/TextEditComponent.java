/*
 * Turns a TextObject into an in-place rich-text editor laid over the project canvas. The
 * constructor loads the object's stored document, or starts an empty one seeded from the text
 * controls panel, and then builds the named styles. Each formatting setter reads the panel and
 * applies the value to the selection (or to the whole text when rich text is disabled), or to the
 * input attributes when nothing is selected. cursorMoved works the other way, copying the
 * attributes at the caret back into the panel. Mouse presses and releases are also forwarded to
 * the object's selection handler in canvas coordinates, and the border turns red when the text
 * overflows its box.
 */
package com.gallarel.model;

import com.gallarel.dlog.JSpellCheckDlg;
import com.gallarel.framework.Builder;
import com.gallarel.framework.StyleEditor;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.framework.ui.ccControls.TextControlsInterface;
import com.gallarel.renderer.ProjectCanvas;
import com.gallarel.util.BackgroundChecker;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;
import com.wintertree.ssce.PropSpellingSession;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.font.TextAttribute;
import java.lang.reflect.Field;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.Caret;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

import org.apache.log4j.Logger;
import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

/**
 * Key presses and the cut/copy/paste popup set textObject.modified; the formatting setters below
 * leave that flag as it is.
 */
@SuppressWarnings("serial")
public class TextEditComponent extends JTextPane {

	/**
	 * Supplies the parent to track for resizes, the boundary, the selection mouse handler, the
	 * stored document and the modified flag.
	 */
	private TextObject textObject;
	/**
	 * Spell checker bound to this pane; the right-click handler asks it whether the click hit a
	 * misspelled word and for the suggestion menu.
	 */
	private BackgroundChecker textFieldBackgroundChecker;
	/**
	 * Kept as a field so paintBorder can recolour it before each paint.
	 */
	private ColoredLineBorder border;
	/**
	 * Last pointer position from mouseMoved, in this component's coordinates; borderHit and
	 * setCursor read it, and it starts at (0,0).
	 */
	private Point mousePoint = new Point();

	/**
	 * StyleContext's default style; every named style below is a child of it.
	 */
	private Style defaultStyle;
	private Style plainStyle;
	private Style boldStyle;
	private Style underlineStyle;
	private Style italicsStyle;
	private Style leftStyle;
	private Style centerStyle;
	private Style rightStyle;
	private Style fullStyle;

	/**
	 * Set from the "DisableRichText" feature; when true, each formatting setter ignores the
	 * selection and uses the range 0 to getLength(), so all text shares one format.
	 */
	private boolean styleAllOrNothing = false;

	/**
	 * Refits this pane when the parent component resizes; the ancestor listener adds and removes
	 * it as the pane enters and leaves the hierarchy.
	 */
	private TextEditComponentAdapter textEditComponentAdapter;
	/**
	 * Shared by all popup items and dispatched on the item's label, so it matches only labels
	 * built from the same Res keys.
	 */
	private ActionListener textActionListener;

	@InjectedResource(key = "MB_cut")
	private ImageIcon cutIcon;
	@InjectedResource(key = "MB_copy")
	private ImageIcon copyIcon;
	@InjectedResource(key = "MB_paste")
	private ImageIcon pasteIcon;

	static Logger logger = Logger.getLogger(TextEditComponent.class);

	/**
	 * setEditorKit runs first because installing a kit replaces the pane's document, which would
	 * throw away a document loaded before it.
	 */
	public TextEditComponent(TextObject pObj) {
		super();
		// set the JTextPane's EditorKit to be a ScaledEditorKit
		setEditorKit(new ScaledEditorKit());

		textObject = pObj;

		textEditComponentAdapter = new TextEditComponentAdapter();
		textObject.parent.addComponentListener(textEditComponentAdapter);

		textActionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Compares against the localized label text, because the menu items are created
				// from these same Res strings.
				if(e.getActionCommand().contentEquals(Res.get("Item_Cut"))) {
					cut();
				} else if(e.getActionCommand().contentEquals(Res.get("Item_Copy"))) {
					copy();
				} else if(e.getActionCommand().contentEquals(Res.get("Item_Paste"))) {
					paste();
				}
				// Set after any command, including one that matched none of the labels.
				textObject.modified = true;
			}
		};

		addAncestorListener(new AncestorListener() {
			public void ancestorAdded(AncestorEvent ae) {
				// Removing before adding keeps the adapter registered once, since AWT accepts the
				// same listener more than once.
				textObject.parent.removeComponentListener(textEditComponentAdapter);
				textObject.parent.addComponentListener(textEditComponentAdapter);
			}

			public void ancestorRemoved(AncestorEvent ae) {
				textObject.parent.removeComponentListener(textEditComponentAdapter);
			}

			public void ancestorMoved(AncestorEvent ae) {}
		});

		// Stored content is used as it is; an empty document instead gets its input attributes
		// from the panel, so the first characters typed match the controls.
		DefaultStyledDocument doc = textObject.readDocument();
		if(doc != null) {
			setStyledDocument(textObject.readDocument());
		} else {
			setStyledDocument(new DefaultStyledDocument());
			setInputAttributes();
		}

		styleAllOrNothing = FeatureMap.getInstance().get("DisableRichText");

		// Swing text views check this document property to choose their internationalized layout
		// path.
		getDocument().putProperty("i18n", Boolean.TRUE);

		// Needs textObject to be set already, because it sizes the pane from the object's boundary
		// and its border reads the object's margin.
		initComponents();

		// Done last because addStyle registers each style in the current document, so they must be
		// added after the final document is in place.
		createStyles();

	}

	/**
	 * Builds one named style per formatting choice; the format setters then apply these shared
	 * styles instead of building attribute sets each time.
	 */
	private void createStyles() {
		defaultStyle = StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);

		// Clears all three face flags, so setTextFace can reset a range before adding back the
		// flags the panel still has on.
		plainStyle = addStyle("plain", defaultStyle);
		StyleConstants.setBold(plainStyle, false);
		StyleConstants.setUnderline(plainStyle, false);
		StyleConstants.setItalic(plainStyle, false);
		
		boldStyle = addStyle(StyleEditor.BOLDSTYLE, defaultStyle);
		StyleConstants.setBold(boldStyle, true);

		underlineStyle = addStyle(StyleEditor.UNDERLINESTYLE, defaultStyle);
		StyleConstants.setUnderline(underlineStyle, true);

		italicsStyle = addStyle(StyleEditor.ITALICSTYLE, defaultStyle);
		StyleConstants.setItalic(italicsStyle, true);

		leftStyle = addStyle(StyleEditor.LEFTSTYLE, defaultStyle);
		StyleConstants.setAlignment(leftStyle, StyleConstants.ALIGN_LEFT);

		centerStyle = addStyle(StyleEditor.CENTERSTYLE, defaultStyle);
		StyleConstants.setAlignment(centerStyle, StyleConstants.ALIGN_CENTER);

		rightStyle = addStyle(StyleEditor.RIGHTSTYLE, defaultStyle);
		StyleConstants.setAlignment(rightStyle, StyleConstants.ALIGN_RIGHT);

		fullStyle = addStyle(StyleEditor.FULLSTYLE, defaultStyle);
		StyleConstants.setAlignment(fullStyle, StyleConstants.ALIGN_JUSTIFIED);
	}
	
	/**
	 * Copies every panel setting into the input attributes, plus alignment and line spacing into
	 * the paragraphs, so new text takes the panel's current format.
	 */
	private void setInputAttributes() {
		// Get the current controls interface and set the initial
		// input attributes to match those chosen in the user interface
		TextControlsInterface textControls = Builder.mainDialog.getAlbumEditPanel().getTextControlsInterface();
		Float fSize = Float.valueOf(textControls.getFontSize());

		// Set the rounded integer FontSize along with the exact TextAttribute.SIZE.
		getInputAttributes().addAttribute(StyleConstants.FontSize, Math.round(fSize.floatValue()));
		getInputAttributes().addAttribute(TextAttribute.SIZE, fSize);

		String fontName = textControls.getFontFamily();
		// With no family selected, the document's default family stays in effect.
		if (fontName != null)
			getInputAttributes().addAttribute(StyleConstants.FontFamily, fontName);

		// Face flags are added only when on; a flag that is off is not written here.
		if(textControls.isBold())
			getInputAttributes().addAttribute(StyleConstants.Bold, true);
		if(textControls.isUnderlined())
			getInputAttributes().addAttribute(StyleConstants.Underline, true);
		if(textControls.isItalic())
			getInputAttributes().addAttribute(StyleConstants.Italic, true);
		if (textControls.isBulleted())
			getInputAttributes().addAttribute("bullet", true);

		getInputAttributes().addAttribute(StyleConstants.Foreground, textControls.getFontColor());

		// Tracking
		TextAttribute trackAttr = TextObject.getTrackingAttr();
		// Tracking is written only when TextObject provides the attribute key.
		if (trackAttr != null)
			getInputAttributes().addAttribute(trackAttr, textControls.getTracking());

		// Alignment
		MutableAttributeSet attr = new SimpleAttributeSet();
		attr.addAttribute(StyleConstants.Alignment, textControls.getAlignment());
		setParagraphAttributes(attr, false);
		// Applies to the whole document, not just the caret's paragraph.
		setLineSpacing(textControls.getLineSpacing());
 
	}

	/**
	 * Takes a rectangle in project coordinates, scales it to screen pixels through the canvas and,
	 * on a right-hand page, shifts it right by one scaled page width (CanvasWidth times scale.x,
	 * rounded).
	 */
	public void setBounds(Rectangle r) {
		ProjectCanvas canvas = Builder.mainDialog.getCanvas();
		canvas.scaleScreenRect(r);
		if(canvas.isRightHandPage())
			r.translate((int)Math.round(ProjectDefines.CanvasWidth * canvas.getScale().x), 0); 
		super.setBounds(r);
	}

	private void initComponents() {
		// Insert the image resources for this component.
		ResourceInjector.get("images").inject(this);

		// Set an attractive border for this component.
		border = new ColoredLineBorder(Color.DARK_GRAY);
		setBorder(border);

		// Goes through the setBounds override above, so the boundary gets scaled and shifted for
		// the page.
		setBounds(textObject.getBoundary());

		// Make it transparent so that our background image shows.
		setOpaque(false);

		// If text is selected, make its colors match those of the unselected text.
		setSelectedTextColor(null);


		// Set up the background checker
		Properties properties = JSpellCheckDlg.getSetSpellProperties();
		// The spelling session is configured with the same properties the spell-check dialog uses.
		PropSpellingSession sentry = new PropSpellingSession(properties);
		textFieldBackgroundChecker = new BackgroundChecker(this, sentry);

		// Set up the listeners for this component.
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				textKeyReleased(e);
			}

			@Override
			public void keyPressed(KeyEvent e) {
				textKeyPressed(e);
			}
		});

		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// The canvas's selection handler gets the press in canvas coordinates, so the
				// box's selection logic still sees clicks made inside the editor; cursorMoved then
				// resyncs the panel.
				MouseEvent ce = SwingUtilities.convertMouseEvent(TextEditComponent.this, e, Builder.mainDialog.getCanvas());
				textObject.selection.getMouseHandler().mousePressed(ce);
				textMousePressed(e);
				// The equality test matches the right button only when no modifier key is held.
				if(e.isPopupTrigger() || e.getModifiers() == MouseEvent.BUTTON3_MASK) {
					Point pt = new Point(e.getX(), e.getY());
					if(textFieldBackgroundChecker.isInMisspelledWord(pt)) {
						JPopupMenu popup = textFieldBackgroundChecker.createPopupMenu(
								e.getX(), e.getY(), 8,
								"Ignore All", "Add", "(No suggestions)");
						// When the checker gives no menu, the plain cut/copy/paste menu is shown
						// instead.
						if(popup == null) {
							// No spelling popup available - just invoke the generic text popup.
							showStandardTextPopup(e);
							return;
						}
						// Spelling suggestions come first, then a separator, then the usual edit
						// items.
						popup.addSeparator();
						addTextEditItemsToPopup(popup);
						popup.show(e.getComponent(), e.getX(), e.getY());
					} else {
						// Cursor is not on misspelled word - use the usual generic text popup
						showStandardTextPopup(e);
					}
				}
			}
			@Override
			public void mouseReleased(MouseEvent e) {
				// Releases are forwarded too, so the selection handler sees the whole
				// press-release pair.
				MouseEvent ce = SwingUtilities.convertMouseEvent(TextEditComponent.this, e, Builder.mainDialog.getCanvas());
				textObject.selection.getMouseHandler().mouseReleased(ce);
			}
		});

		addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				mousePoint = e.getPoint();
				// The text cursor is set only inside the insets and above the laid-out text
				// height; on the border or in the empty area below the text, the cursor stays as
				// other code set it.
				if(!borderHit() && mousePoint.y <= getPreferredSize().height)
					setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
			}
		});
	}

	private void showStandardTextPopup(MouseEvent e) {
		JPopupMenu menu = new JPopupMenu();
		addTextEditItemsToPopup(menu);
		Point mLoc = e.getPoint();
		menu.show(e.getComponent(), mLoc.x, mLoc.y);
	}

	/**
	 * Creates fresh items on each call and wires every one to the shared textActionListener.
	 */
	private void addTextEditItemsToPopup(JPopupMenu popup) {
		JMenuItem mItem = new JMenuItem(Res.get("Item_Cut"), cutIcon);
		mItem.addActionListener(textActionListener);
		popup.add(mItem);

		mItem = new JMenuItem(Res.get("Item_Copy"), copyIcon);
		mItem.addActionListener(textActionListener);
		popup.add(mItem);

		mItem = new JMenuItem(Res.get("Item_Paste"), pasteIcon);
		mItem.addActionListener(textActionListener);
		popup.add(mItem);
	}

	private void textMousePressed(MouseEvent e) {
		cursorMoved();
	}


	private void textKeyReleased(KeyEvent e) {
		// Keys with no character, such as arrows, report KeyEvent.CHAR_UNDEFINED, which
		// Character.isDefined rejects, so only typed characters outside Meta/Ctrl shortcuts resync
		// the panel.
		if(Character.isDefined(e.getKeyChar()) && !e.isMetaDown() && !e.isControlDown())
			cursorMoved();
	}


	private void textKeyPressed(KeyEvent e) {
		// Consuming Tab marks the event as handled for the handlers that run after this listener.
		if(e.getKeyCode() == KeyEvent.VK_TAB)
			e.consume();

		if(getSelectedText() != null && getSelectedText().length() > 0) {
			// When all the text is selected and a character is typed, the text is cleared and the
			// input attributes reseeded, so the replacement takes the panel's format and not that
			// of the deleted first character.
			if(getText().length() == getSelectedText().length() && Character.isDefined(e.getKeyChar()) && !e.isMetaDown() && !e.isControlDown()) {
				setText("");
				setInputAttributes();
			}
		}
		// Any key press sets the flag, including navigation keys.
		textObject.modified = true;
	}


	/**
	 * Returns true when the last pointer position lies in the inset band on any side, edges
	 * included; for example, with width 200 and a right inset of 1, x of 199 or more counts.
	 */
	private boolean borderHit() {
		boolean hit = false;
		Insets insets = getInsets();

		if(mousePoint != null) {
			if(mousePoint.x <= insets.left || mousePoint.x >= getWidth() - insets.right ||
					mousePoint.y <= insets.top || mousePoint.y >= getHeight() - insets.bottom)
				hit = true;
		}
		return hit;
	}

	/**
	 * True when the laid-out text needs more height than the box has; paintBorder uses this to
	 * show overflow.
	 */
	public boolean hasBoxExcess() {
		return getPreferredSize().height > getHeight();
	}

	/**
	 * Null and text cursors pass straight through; move and default cursors are replaced by the
	 * text cursor over the text area; any other cursor, such as a resize cursor, passes unchanged.
	 */
	public void setCursor(Cursor cursor) {
		if(cursor == null || cursor.getType() == Cursor.TEXT_CURSOR) {
			super.setCursor(cursor);
			return;
		}
		if(cursor.getType() == Cursor.MOVE_CURSOR || cursor.getType() == Cursor.DEFAULT_CURSOR) {
			// Inside the text area, keep the text cursor.
			if(!borderHit() && mousePoint.y <= getPreferredSize().height) {
				super.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
				return;
			}
		}
		super.setCursor(cursor);
	}

	public void paintBorder(Graphics g) {
		// Recomputed on each paint, so the colour follows edits that grow or shrink the text.
		border.setColor(hasBoxExcess() ? Color.RED : Color.DARK_GRAY);
		super.paintBorder(g);
	}

	public void paintComponent(Graphics g){
		// Paint a solid color, then paint the text
		g.setColor(new Color(0xff, 0xff, 0xff, 0x7f));
		g.fillRect(0, 0, getWidth(), getHeight());
		super.paintComponent(g);
	}

	public void repaint(int x, int y, int width, int height) {
		// Every partial repaint is widened to the whole component, so the translucent fill and the
		// overflow border repaint together.
		super.repaint(0, 0, getWidth(), getHeight());
	}

	/**
	 * A LineBorder whose colour can be changed and whose insets are the object's margin on top,
	 * left and right, with only the line thickness at the bottom.
	 */
	private class ColoredLineBorder extends LineBorder {
		private Insets insets;

		public ColoredLineBorder(Color color) {
			super(color);
			int margin = textObject.MARGIN;
			insets = new Insets(margin, margin, thickness, margin);
		}

		public void setColor(Color color) {
			// lineColor is LineBorder's protected colour field, changed here directly.
			lineColor = color;
		}

		/**
		 * The same Insets instance is returned on every call.
		 */
		public Insets getBorderInsets(Component c) {
			return insets;
		}
	}


	/**
	 * Copies the formatting at the caret into the panel controls, unless the caret is at the end,
	 * where the panel formats the text to be typed instead.
	 */
	private void cursorMoved() {
		if(getSelectionStart() == 0 && (getSelectionEnd() == getText().length())) {
			selectAll();
		}

		// At the end of the text, the panel stays as it is and the input attributes are reseeded
		// from it.
		if(getCaretPosition() == getText().length()) {
			setInputAttributes();
		} else {
			StyledDocument doc = (StyledDocument) getDocument();
			int end = getSelectionEnd();
			// Reads the character just before the selection end; for a selection 3 to 7 that is
			// offset 6, for a caret at 5 it is offset 4, and at 0 it stays 0.
			if(end > 0) end--;
			TextControlsInterface textControls = Builder.mainDialog.getAlbumEditPanel().getTextControlsInterface();		


			AttributeSet attrSet = doc.getCharacterElement(end).getAttributes();
			// A missing alignment, or one not listed, shows as left in the panel.
			Integer alignment = (Integer)attrSet.getAttribute(StyleConstants.Alignment);

			if (alignment != null) {
				if (alignment.intValue() == StyleConstants.ALIGN_CENTER) {
					textControls.setAlignment(StyleConstants.ALIGN_CENTER);
				} else if (alignment.intValue() == StyleConstants.ALIGN_RIGHT) {
					textControls.setAlignment(StyleConstants.ALIGN_RIGHT);
				} else if (alignment.intValue() == StyleConstants.ALIGN_JUSTIFIED) {
					textControls.setAlignment(StyleConstants.ALIGN_JUSTIFIED);
				} else {
					textControls.setAlignment(StyleConstants.ALIGN_LEFT);
				}
			} else {
				textControls.setAlignment(StyleConstants.ALIGN_LEFT);
			}
			// A missing flag counts as off.
			Boolean flag = (Boolean)attrSet.getAttribute(StyleConstants.Bold);
			textControls.setBold((flag != null) && flag.booleanValue());
			flag = (Boolean)attrSet.getAttribute(StyleConstants.Underline);
			textControls.setUnderlined((flag != null) && flag.booleanValue());
			flag = (Boolean)attrSet.getAttribute(StyleConstants.Italic);
			textControls.setItalic((flag != null) && flag.booleanValue());
			flag = (Boolean)attrSet.getAttribute("bullet");
			textControls.setBulleted((flag != null) && flag.booleanValue());

			Object attrValue = attrSet.getAttribute(StyleConstants.FontFamily);
			if(attrValue != null) {
				// Only change GUI if different to what's there, to avoid messing with other
				// action listeners
				if(!textControls.getFontFamily().equals(attrValue.toString()))
					textControls.setFontFamily(attrValue.toString());
			}
			// Reads the rounded integer size, so text stored as SIZE 10.5 and FontSize 11 shows
			// "11" in the size box.
			attrValue = attrSet.getAttribute(StyleConstants.FontSize);
			if(attrValue != null) {
				// Only change GUI if different to what's there, to avoid messing with other
				// action listeners
				if(!textControls.getFontSize().equals(attrValue.toString()))
					textControls.setFontSize(attrValue.toString());
			}
			attrValue = attrSet.getAttribute(StyleConstants.Foreground);
			if(attrValue != null) {
				// Only change GUI if different to what's there, to avoid messing with other
				// action listeners
				if(!textControls.getFontColor().equals((Color)attrValue))
					textControls.setFontColor((Color)attrValue);
			}
			// Tracking
			TextAttribute trackAttr = TextObject.getTrackingAttr();
			// With no tracking attribute on the text, the panel shows the neutral value 0.
			if (trackAttr != null) {
				attrValue = attrSet.getAttribute(trackAttr);
				if(attrValue != null) {
					textControls.setTracking((Float)attrValue);
				} else {
					// Neutral value is 0
					textControls.setTracking(0.0f);
				}
			}
		}
	}


	/**
	 * Applies plain to the range first and then each face the panel has on, so faces switched off
	 * in the panel are cleared; with no range, all three flags are written to the input attributes
	 * as true or false.
	 */
	public void setTextFace() {
		TextControlsInterface textControls = Builder.mainDialog.getAlbumEditPanel().getTextControlsInterface();
		Caret caret = getCaret();
		// Keeps the selection highlight showing while the user works the panel controls.
		caret.setSelectionVisible(true);

		int cursorStart = getSelectionStart();
		int cursorLen = getSelectionEnd() - cursorStart;

		if(styleAllOrNothing) {
			cursorStart = 0;
			cursorLen = getDocument().getLength();
		}

		if(cursorLen > 0) {
			StyledDocument doc = (StyledDocument) getDocument();
			doc.setCharacterAttributes(cursorStart, cursorLen, plainStyle, false);
			if(textControls.isBold()) doc.setCharacterAttributes(cursorStart, cursorLen, boldStyle, false);
			if(textControls.isUnderlined()) doc.setCharacterAttributes(cursorStart, cursorLen, underlineStyle, false);
			if(textControls.isItalic()) doc.setCharacterAttributes(cursorStart, cursorLen, italicsStyle, false);
		} else {
			// Sets the attributes for any text inserted after the current cursor position.
			getInputAttributes().addAttribute(StyleConstants.Bold, textControls.isBold());
			getInputAttributes().addAttribute(StyleConstants.Underline, textControls.isUnderlined());
			getInputAttributes().addAttribute(StyleConstants.Italic, textControls.isItalic());
		}
	}

	/**
	 * Colour styles are cached under the Color's toString name and reused by later calls with the
	 * same colour.
	 */
	public void setTextColor() {
		TextControlsInterface textControls = Builder.mainDialog.getAlbumEditPanel().getTextControlsInterface();
		Color textColor = textControls.getFontColor();

		StyledDocument doc = (StyledDocument) getDocument();

		int cursorStart = getSelectionStart();
		int cursorLen = getSelectionEnd() - cursorStart;

		if(styleAllOrNothing) {
			cursorStart = 0;
			cursorLen = getDocument().getLength();
		}

		if(cursorLen > 0) {
			Style colorStyle = getStyle(textColor.toString());
			if(colorStyle == null) {
				colorStyle = addStyle(textColor.toString(), defaultStyle);
				StyleConstants.setForeground(colorStyle, textColor);
			}
			doc.setCharacterAttributes(cursorStart, cursorLen, colorStyle, false);
		} else {
			// Sets the attributes for any text inserted after the current cursor position.
			getInputAttributes().addAttribute(StyleConstants.Foreground, textColor);
		}
	}


	/**
	 * Paragraph attributes reach every paragraph the range touches, even with zero length, so
	 * there is no separate input-attribute branch here.
	 */
	public void setTextAlignment() {
		TextControlsInterface textControls = Builder.mainDialog.getAlbumEditPanel().getTextControlsInterface();
		Caret caret = getCaret();
		caret.setSelectionVisible(true);

		StyledDocument doc = (StyledDocument) getDocument();
		int cursorStart = getSelectionStart();
		int cursorLen = getSelectionEnd() - cursorStart;
		if(styleAllOrNothing) {
			cursorStart = 0;
			cursorLen = getDocument().getLength();
		}

		switch (textControls.getAlignment()) {
		case StyleConstants.ALIGN_CENTER:
			doc.setParagraphAttributes(cursorStart, cursorLen, centerStyle, false);
			break;
		case StyleConstants.ALIGN_RIGHT:
			doc.setParagraphAttributes(cursorStart, cursorLen, rightStyle, false);
			break;
		case StyleConstants.ALIGN_JUSTIFIED:
			doc.setParagraphAttributes(cursorStart, cursorLen, fullStyle, false);
			break;
		case StyleConstants.ALIGN_LEFT:
		default:
			doc.setParagraphAttributes(cursorStart, cursorLen, leftStyle, false);
			break;
		}
	}


	/**
	 * Font styles are cached under the family name; with a range, a null family leaves the text
	 * unchanged.
	 */
	public void setTextFont() {
		TextControlsInterface textControls = Builder.mainDialog.getAlbumEditPanel().getTextControlsInterface();
		Caret caret = getCaret();
		caret.setSelectionVisible(true);

		int cursorStart = getSelectionStart();
		int cursorLen = getSelectionEnd() - cursorStart;
		if(styleAllOrNothing) {
			cursorStart = 0;
			cursorLen = getDocument().getLength();
		}
		String fontName = textControls.getFontFamily();

		if(cursorLen > 0) {
			StyledDocument doc = (StyledDocument) getDocument();
			if(fontName != null) {

				Style fontStyle = getStyle(fontName);
				if(fontStyle == null) {
					fontStyle = addStyle(fontName, defaultStyle);
					StyleConstants.setFontFamily(fontStyle, fontName);
				}
				doc.setCharacterAttributes(cursorStart, cursorLen, fontStyle, false);
			}
		} else {
			// Sets the attributes for any text inserted after the current cursor position.
			getInputAttributes().addAttribute(StyleConstants.FontFamily, fontName);
		}
	}


	/**
	 * Applies the panel's size to the range or to the input attributes; a non-numeric value shows
	 * a dialog and is logged.
	 */
	public void setTextSize() {
		TextControlsInterface textControls = Builder.mainDialog.getAlbumEditPanel().getTextControlsInterface();
		Caret caret = getCaret();
		caret.setSelectionVisible(true);

		int cursorStart = getSelectionStart();
		int cursorLen = getSelectionEnd() - cursorStart;
		if(styleAllOrNothing) {
			cursorStart = 0;
			cursorLen = getDocument().getLength();
		}

		try {
			Float fSize = Float.valueOf(textControls.getFontSize());
			// The range check uses the truncated value, so "3.9" (3) is rejected and "600.7" (600)
			// is accepted.
			if(fSize.intValue() >= 4 && fSize.intValue() <= 600) {
				// Size is in the accepted range.
				if(cursorLen > 0) {
					StyledDocument doc = (StyledDocument) getDocument();
					float size = fSize.floatValue();

					// Cached by the float's text, for example "size12.0", so each distinct size
					// gets one style.
					Style sizeStyle = getStyle("size" + size);

					if(sizeStyle == null) {
						sizeStyle = addStyle("size" + size, defaultStyle);
						StyleConstants.setFontSize(sizeStyle, Math.round(size));
						sizeStyle.addAttribute(TextAttribute.SIZE, new Float(size));
					}

					doc.setCharacterAttributes(cursorStart, cursorLen, sizeStyle, false);
				} else {
					// Sets the attributes for any text inserted after the current cursor position.
					getInputAttributes().addAttribute(StyleConstants.FontSize, Math.round(fSize.floatValue()));
					getInputAttributes().addAttribute(TextAttribute.SIZE, fSize);
				}
			} else {
				// Size too big or small - revert to old.
				StyledDocument doc = (StyledDocument) getDocument();
				// Out of range, the size box is reset to the stored FontSize at the selection
				// start; if that character has none, the box keeps the rejected text.
				AttributeSet attrSet = doc.getCharacterElement(cursorStart).getAttributes();
				Object attrValue = attrSet.getAttribute(StyleConstants.FontSize);
				if(attrValue != null) {
					textControls.setFontSize(attrValue.toString());
				}
			}
		} catch (NumberFormatException nfe) {
			JOptionPane.showMessageDialog(this, "The Text Size box will only accept numeric values.");
			ErrorHandler.logError(nfe);
		}
	}

	/**
	 * Applies the given spacing to every paragraph, whatever the selection.
	 */
	public void setLineSpacing(float spacing) {
		StyledDocument doc = getStyledDocument();
		MutableAttributeSet attr = new SimpleAttributeSet();
		attr.addAttribute(StyleConstants.LineSpacing, spacing);
		doc.setParagraphAttributes(0, doc.getLength(), attr, false);
	}

	/**
	 * Applies the panel's tracking to the range or to the input attributes; values outside -0.1 to
	 * 0.3, both included, return with no change and no message.
	 */
	public void setTracking() {
		TextAttribute trackAttr = TextObject.getTrackingAttr();
		if (trackAttr == null) {
			return;
		}
		TextControlsInterface textControls = Builder.mainDialog.getAlbumEditPanel().getTextControlsInterface();
		Caret caret = getCaret();
		caret.setSelectionVisible(true);

		int cursorStart = getSelectionStart();
		int cursorLen = getSelectionEnd() - cursorStart;
		if(styleAllOrNothing) {
			cursorStart = 0;
			cursorLen = getDocument().getLength();
		}

		try {
			Float tracking = textControls.getTracking();
			if(tracking.floatValue() < -0.1f || tracking.floatValue() > 0.3f) {
				// Tracking is out of range
				return;
			}
			// Look up TRACKING reflectively, as the field may not exist
			Field trackingField = TextAttribute.class.getField("TRACKING");
			if(cursorLen > 0) {
				StyledDocument doc = (StyledDocument) getDocument();
				float value = tracking.floatValue();

				// Cached by the float's text, for example "track0.05".
				Style trackStyle = getStyle("track" + value);

				if(trackStyle == null) {
					trackStyle = addStyle("track" + value, defaultStyle);
					try {
						trackStyle.addAttribute((TextAttribute) trackingField.get(null), tracking);
					} catch (IllegalArgumentException ex) {
						ErrorHandler.logError(ex);
					} catch (IllegalAccessException ex) {
						ErrorHandler.logError(ex);
					}
				}
				doc.setCharacterAttributes(cursorStart, cursorLen, trackStyle, false);
			} else {
				// Sets the attributes for any text inserted after the current cursor position.
				try {
					getInputAttributes().addAttribute((TextAttribute) trackingField.get(null), tracking);
				} catch (IllegalArgumentException ex) {
					ErrorHandler.logError(ex);
				} catch (IllegalAccessException ex) {
					ErrorHandler.logError(ex);
				}
			}
		} catch (NumberFormatException nfe) {
			JOptionPane.showMessageDialog(this, "The Tracking box will only accept numeric values.");
			ErrorHandler.logError(nfe);
		} catch (NoSuchFieldException e) {
			// without tracking
			return;
		}
	}


	/**
	 * Uses the "bullet" and "notBullet" paragraph styles from the StyleEditor instance; like
	 * alignment, this reaches the caret's paragraph even with no selection.
	 */
	public void setBulleted(boolean value) {
		Caret caret = getCaret();
		caret.setSelectionVisible(true);

		StyledDocument doc = (StyledDocument) getDocument();
		int cursorStart = getSelectionStart();
		int cursorLen = getSelectionEnd() - cursorStart;

		if(styleAllOrNothing) {
			cursorStart = 0;
			cursorLen = getDocument().getLength();
		}

		if(value) {
			doc.setParagraphAttributes(cursorStart, cursorLen, StyleEditor.INSTANCE.getStyle("bullet"), false);
		} else {
			doc.setParagraphAttributes(cursorStart, cursorLen, StyleEditor.INSTANCE.getStyle("notBullet"), false);
		}		
	}

	/**
	 * Recomputes the bounds from the object's boundary whenever the parent's size changes, so the
	 * editor stays lined up with the canvas scale.
	 */
	private class TextEditComponentAdapter extends ComponentAdapter {
		public void componentResized(ComponentEvent e) {
			setBounds(textObject.getBoundary());
		}
	}

}
