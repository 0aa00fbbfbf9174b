/*
 * A single shared ActionListener that turns text-toolbar commands into style and property changes
 * on the selected text objects. Callers first hand setEdit the selected objects and a parallel
 * list of styled documents, one document per object. actionPerformed then dispatches on the action
 * command to setters that act on the first object and its document. When that first object is not
 * being edited on the canvas, a setter rewrites every document, saves it back through
 * writeDocument and posts an undo record; when it is being edited, the setter hands the change to
 * the object's text editor. Bold, italic, underline and alignment styles are built once in the
 * constructor; font, size, tracking and color styles are created the first time each value is
 * used, keyed by that value.
 */
package com.gallarel.framework;

import com.gallarel.dlog.MMColorChooser;
import com.gallarel.dlog.ShadowPropertiesDialog;
import com.gallarel.dlog.TextImageDialog;
import com.gallarel.dlog.ThumbnailChooser;
import com.gallarel.model.PageObject;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.ProjectUtils;
import com.gallarel.model.TextEditComponent;
import com.gallarel.model.TextObject;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.AddTextAction;
import com.gallarel.ui.actions.AddTextArtAction;
import com.gallarel.ui.undo.Undo_ObjectsEdit;
import com.gallarel.ui.undo.Undo_ObjectsProperty;
import com.gallarel.ui.undo.Undo_PropertyEdit;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileImageTracker;
import com.gallarel.util.FileUtils;
import com.gallarel.util.Prefs;
import com.gallarel.util.Res;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.font.TextAttribute;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.undo.CompoundEdit;

/**
 * Reached only through INSTANCE, since the constructor is private; all selection state lives in
 * instance fields and is shared by every caller.
 */
public class StyleEditor implements ActionListener {
	public static final StyleEditor INSTANCE = new StyleEditor(); 
	/**
	 * First entry of objects, cast to TextObject. Its editing state picks the branch in each
	 * setter, and its parent component is the one flagged for redraw. The shadow branch reassigns
	 * it while looping.
	 */
	private TextObject object;
	/**
	 * Parallel to docs: docs.get(i) is the document for objects.get(i), so docs must be at least
	 * as long as objects.
	 */
	private List<PageObject> objects;
	private List<DefaultStyledDocument> docs;
	/**
	 * Grows across buildUndo calls in the shadow branch and is posted and set back to null once
	 * that loop ends.
	 */
	private Undo_ObjectsEdit undo;
	/**
	 * The application-wide default context, so every style added here, including the value-keyed
	 * ones made on demand, lives there.
	 */
	private StyleContext styleContext;
	private Style defaultStyle;
	private Style boldStyle;
	private Style notBoldStyle;
	private Style underlineStyle;
	private Style notUnderlineStyle;
	private Style italicsStyle;
	private Style notItalicsStyle;
	private Style leftStyle; 
	private Style centerStyle; 
	private Style rightStyle; 
	private Style fullStyle; 
	/**
	 * Set and cleared through setProcessingEvent. While it is true, setLineSpacing and setTracking
	 * skip the redraw, dirty and render steps.
	 */
	private boolean processingEvent = false;
	/**
	 * One permit, fair ordering: a second setProcessingEvent(true) blocks until the first has been
	 * matched by setProcessingEvent(false).
	 */
	private Semaphore mutex = new Semaphore(1, true);
	/**
	 * Style names, which double as keys for getStyle; ADDTEXTART is also an action command.
	 */
	public static String ADDTEXTART = "addTextArt";
	public static String BOLDSTYLE = "bold";
	public static String NOTBOLDSTYLE = "notbold";
	public static String UNDERLINESTYLE = "underline";
	public static String NOTUNDERLINESTYLE = "notunderline";
	public static String ITALICSTYLE = "italics";
	public static String NOTITALICSTYLE = "notitalics";
	public static String LEFTSTYLE = "left";
	public static String CENTERSTYLE = "center";
	public static String RIGHTSTYLE = "right";
	public static String FULLSTYLE = "full";
	
	/**
	 * Each style is a child of the default style that sets a single attribute, so applying it with
	 * replace=false changes only that attribute and keeps the rest of the text's formatting.
	 */
	private StyleEditor() {
		styleContext = StyleContext.getDefaultStyleContext(); 
		defaultStyle = styleContext.getStyle(StyleContext.DEFAULT_STYLE); 
		boldStyle = styleContext.addStyle(BOLDSTYLE, defaultStyle); 
		StyleConstants.setBold(boldStyle, true);
		notBoldStyle = styleContext.addStyle(NOTBOLDSTYLE, defaultStyle); 
		StyleConstants.setBold(notBoldStyle, false);
		underlineStyle = styleContext.addStyle(UNDERLINESTYLE, defaultStyle); 
		StyleConstants.setUnderline(underlineStyle, true);
		notUnderlineStyle = styleContext.addStyle(NOTUNDERLINESTYLE, defaultStyle); 
		StyleConstants.setUnderline(notUnderlineStyle, false);
		italicsStyle = styleContext.addStyle(ITALICSTYLE, defaultStyle); 
		StyleConstants.setItalic(italicsStyle, true);
		notItalicsStyle = styleContext.addStyle(NOTITALICSTYLE, defaultStyle); 
		StyleConstants.setItalic(notItalicsStyle, false);
		leftStyle = styleContext.addStyle(LEFTSTYLE, defaultStyle); 
		StyleConstants.setAlignment(leftStyle, StyleConstants.ALIGN_LEFT);
		centerStyle = styleContext.addStyle(CENTERSTYLE, defaultStyle); 
		StyleConstants.setAlignment(centerStyle, StyleConstants.ALIGN_CENTER);
		rightStyle = styleContext.addStyle(RIGHTSTYLE, defaultStyle); 
		StyleConstants.setAlignment(rightStyle, StyleConstants.ALIGN_RIGHT);
		fullStyle = styleContext.addStyle(FULLSTYLE, defaultStyle); 
		StyleConstants.setAlignment(fullStyle, StyleConstants.ALIGN_JUSTIFIED);
	}
	
	/**
	 * Maps one of the style-name constants to its prebuilt style by exact text match; any other
	 * name returns null. A null name throws, because contentEquals is called on it.
	 */
	public Style getStyle(String name) {
		Style style = null; 
		if (name.contentEquals(BOLDSTYLE)) style = boldStyle; 
		else if (name.contentEquals(NOTBOLDSTYLE)) style = notBoldStyle; 
		else if (name.contentEquals(ITALICSTYLE)) style = italicsStyle; 
		else if (name.contentEquals(NOTITALICSTYLE)) style = notItalicsStyle; 
		else if (name.contentEquals(UNDERLINESTYLE)) style = underlineStyle; 
		else if (name.contentEquals(NOTUNDERLINESTYLE)) style = notUnderlineStyle; 
		else if (name.contentEquals(LEFTSTYLE)) style = leftStyle; 
		else if (name.contentEquals(CENTERSTYLE)) style = centerStyle; 
		else if (name.contentEquals(RIGHTSTYLE)) style = rightStyle; 
		else if (name.contentEquals(FULLSTYLE)) style = fullStyle; 
		return(style); 
	}
	
	public boolean isProcessingEvent() {
		return(processingEvent); 
	}
	
	/**
	 * Calls must pair true then false. An interrupt while waiting is swallowed and the flag is set
	 * anyway. Passing false always releases a permit.
	 */
	public void setProcessingEvent(boolean processing) {
		if (processing) {
			try {
				mutex.acquire();
			} catch (InterruptedException ie) {}
		}
		processingEvent = processing; 
		if (!processing) {
			mutex.release();
		}
	}
	
	/**
	 * Single-object form: wraps the object and its document into one-element lists and defers to
	 * the list form.
	 */
	public void setEdit(TextObject object, DefaultStyledDocument doc) {
		ArrayList<PageObject> pageObjects = new ArrayList<PageObject>(); 
		pageObjects.add(object); 
		ArrayList<DefaultStyledDocument> docs = new ArrayList<DefaultStyledDocument>(); 
		docs.add(doc); 
		setEdit(pageObjects, docs); 
	}
	
	/**
	 * Replaces the selection. The previously held list object is emptied first, which any other
	 * holder of that list will also see. A null objs leaves object null. An empty list throws on
	 * get(0), and the first element must be a TextObject.
	 */
	public void setEdit(List<PageObject> objs, List<DefaultStyledDocument> docs) {
		object = null; 
		if (objects != null) objects.clear();
		objects = null; 
		objects = objs; 
		this.docs = docs; 
		if (objects != null) object = (TextObject)objects.get(0); 
	}
	
	
	/**
	 * The new-text, text-art and project-font commands run first with no selection needed. The
	 * remaining commands pass through the guard below and share one final canvas render.
	 */
	public void actionPerformed(ActionEvent e) {
		String action = e.getActionCommand();
		if (action.equals("New Text")) {
			ActionFactory.getAction(AddTextAction.class).doAction(); 
		}
		else if (action.contentEquals(ADDTEXTART)) {
			ActionFactory.getAction(AddTextArtAction.class).doAction(); 
		}
		else if (action.equals("SetAllProjectFonts")) {
			AppCommander commander = Builder.mainDialog.getCommander(); 
			commander.chooseProjectFont();
		}
        // Resets object to the first selected entry, because the shadow branch leaves it pointing
        // at the last one.
        if (objects != null) object = (TextObject)objects.get(0); 
        // Java binds && before ||, so "Text Edit" and "Remove" enter this block even while
        // processingEvent is set or nothing is selected. Every other command needs processingEvent
        // false and both object and docs non-null.
        if (!processingEvent && (object != null && docs != null) || action.equals("Text Edit") || action.equals("Remove")) {
        	JComboBox cb = null;
        	String item = null;
        	// Commands from a combo box carry their value as its selected item; a null item aborts
        	// the whole command, and any non-null one marks the project dirty before dispatch.
        	if (e.getSource() instanceof JComboBox) {
        		cb = (JComboBox)e.getSource();
        		item = (String)cb.getSelectedItem();
        		if (item == null) return;
        		Builder.mainDialog.setProjectDirty();
        	}
			if (action.equals("Text Edit")) {
				Builder.mainDialog.getCommander().doEditTextObject(object);
			}
			else if (action.equals("Font Style")) {
				setTextFont(item);
			}
			else if (action.equals("Font Size")) {
				try {
					// Accepted range is 4 to 600 inclusive. For example, "3.5" parses but is out
					// of range, so the box is reset to the font size of the first character of the
					// first document. "abc" throws NumberFormatException and shows the message
					// instead.
					float size2D = Float.parseFloat((String)cb.getSelectedItem());
			        if (size2D >= 4 && size2D <= 600) setTextSize(size2D);
			        else {
			        	DefaultStyledDocument doc = docs.get(0);
				        AttributeSet attrSet = doc.getCharacterElement(0).getAttributes();
				        Object fontSize = attrSet.getAttribute(StyleConstants.FontSize);
				        if (fontSize != null) cb.setSelectedItem(fontSize.toString());
			        }
			    } catch (NumberFormatException nfe) {
			    	JOptionPane.showMessageDialog(Builder.mainDialog.getFrame(), "The Text Size box will only accept numeric values.");
			    	ErrorHandler.logError(nfe);
			    }
			}
			else if (action.equals("Bold")) {
				boolean bold = ((JToggleButton)e.getSource()).isSelected();
				setTextBold(bold);
			}
			else if (action.equals("Italic")) {
				boolean italic = ((JToggleButton)e.getSource()).isSelected();
				setTextItalic(italic);
			}
			else if (action.equals("Underline")) {
				boolean underline = ((JToggleButton)e.getSource()).isSelected();
				setTextUnderline(underline);
			}
			else if (action.equals("Left")) {
				setAlignment(StyleConstants.ALIGN_LEFT);
			}
			else if (action.equals("Center")) {
				setAlignment(StyleConstants.ALIGN_CENTER);
			}
			else if (action.equals("Right")) {
				setAlignment(StyleConstants.ALIGN_RIGHT);
			}
			else if (action.equals("Top")) {
				// Vertical alignment codes: 1 top, 2 middle, 3 bottom, stored as-is by
				// setVertical.
				setVertical(1);
			}
			else if (action.equals("Middle")) {
				setVertical(2);
			}
			else if (action.equals("Bottom")) {
				setVertical(3);
			}
			else if (action.equals("PICTURE")) {
				// When an image file name is stored and that file still exists in the project
				// object folder, the settings dialog for it opens. Otherwise, with no name or a
				// missing file, a new image is picked through addTextPhoto.
				String iName = object.getPropertyValue("textImageFile");
				if (iName != null) {
					Project project = ProjectUtils.getCurrentProject(object.getParentComponent());
					File iFile = new File(project.projUtils.getProjectObjectFolder(), iName);
					if (iFile.exists()) {
						TextImageDialog dialog = new TextImageDialog(Builder.mainDialog.getFrame(), object);
						dialog.setLocationRelativeTo(Builder.mainDialog.getCanvas());
						dialog.setVisible(true);
						if (dialog.success) {
							dialog.saveImageSettings();
							object.getParentComponent().redraw = true;
							Builder.mainDialog.setProjectDirty();
						}
						Builder.mainDialog.getAlbumEditPanel().selectPageObject(object);
						dialog.dispose();
					} else {
						addTextPhoto();
					}
				} else addTextPhoto();
			}
			else if (action.equals("NewColor") || action.equals("MatchColor")) {
				// The chooser opens seeded with the font color currently shown in the text
				// controls; MatchColor opens it on the picker panel. A null result leaves the text
				// unchanged.
				int value = Builder.mainDialog.getAlbumEditPanel().getTextControlsInterface().getFontColor().getRGB();
				Color color = getCustomColor(value, action.equals("MatchColor")); 
				if (color != null) setTextColor(color);
			}
			else if (action.equals("Shadow")) {
				// A wait cursor shows while the dialog is built. Its fields come from the object's
				// stored shadow properties or, when there is no shadow, from an offset of (1, 2)
				// overridden by the "textoffsetx"/"textoffsety" preferences. A non-numeric
				// preference would throw from Integer.valueOf.
				Builder.mainDialog.getFrame().getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				ShadowPropertiesDialog spd = new ShadowPropertiesDialog(Builder.mainDialog.getFrame());
				spd.setType(2);
				boolean hasShadow = object.getPropertyValueBoolean("shadow");
				if (hasShadow) {
					spd.setShadowEnabled(true);
					int red = object.getPropertyValueInt("shadowred"); 
					int green = object.getPropertyValueInt("shadowgreen"); 
					int blue = object.getPropertyValueInt("shadowblue"); 
					float opacity = (float)object.getPropertyValueDouble("shadowopacity");
					int offsetX = object.getPropertyValueInt("offsetx");
					int offsetY = object.getPropertyValueInt("offsety");
					spd.setShadowColor(new Color(red, green, blue));
					spd.setShadowOpacity(opacity);
					spd.setShadowOffset(new Point(offsetX, offsetY));
				} else {
					Point shadowOffset = new Point(1, 2); 
					String str = Prefs.getInstance().getProperty("textoffsetx"); 
					if (str != null) shadowOffset.x = Integer.valueOf(str).intValue(); 
					str = Prefs.getInstance().getProperty("textoffsety"); 
					if (str != null) shadowOffset.y = Integer.valueOf(str).intValue(); 
					spd.setShadowOffset(shadowOffset);
				}
				// On-canvas editing is ended before the modal dialog opens.
				if (object.isEditing()) {
					object.editOnCanvas(false);
				}

				// The dialog always opens with shadow enabled, whatever hasShadow was.
				spd.setShadowEnabled(true);
				Builder.mainDialog.getFrame().getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				spd.setVisible(true);
				if (spd.success) {
					// The toggle is recorded only for the first object, as its own undo step,
					// separate from the per-object record that buildUndo gathers below.
					if (spd.getShadowEnabled() != hasShadow) Builder.mainDialog.getUndo().postEdit(new Undo_PropertyEdit(
							object, "Shadow", "shadow", hasShadow));  
					if (spd.getShadowEnabled()) {
						// Each pass points object at the current entry so buildUndo records it.
						// Clearing setInitFlag and setting redraw make the shadow get rebuilt on
						// the next paint.
						for (PageObject obj : objects) {
							object = (TextObject)obj; 
							buildUndo(); 
							object.setPropertyValueBoolean("shadow", true);
							object.setPropertyValueDouble("shadowopacity", spd.getShadowOpacity());
							Color sC = spd.getShadowColor(); 
							object.setPropertyValueInt("shadowred", sC.getRed());
							object.setPropertyValueInt("shadowgreen", sC.getGreen());
							object.setPropertyValueInt("shadowblue", sC.getBlue());
							Point offset = spd.getShadowOffset(); 
							object.setPropertyValueInt("offsetx", offset.x);
							object.setPropertyValueInt("offsety", offset.y);
							object.resetShadow();
							object.modified = true;
							object.getParentComponent().redraw = true;
				            object.setInitFlag(false);
						}
					} 
					else {
						for (PageObject obj : objects) {
							object = (TextObject)obj; 
							buildUndo(); 
							object.setPropertyValueBoolean("shadow", false);
							object.modified = true;
							object.getParentComponent().redraw = true;
				            object.setInitFlag(false);
						}
					}
					if (undo != null) {
						Builder.mainDialog.getUndo().postEdit(undo); 
						undo = null; 
					}
					// After the loops, object is the last selected entry. Page scope uses its
					// parent component; all scope climbs one more level, then repaints slides,
					// frames and canvas.
					if (spd.getApplyToPage() || spd.getApplyToAll()) {
						ProjectComponent pc = object.getParentComponent(); 
						if (spd.getApplyToAll()) pc = pc.getParent(); 
						Builder.mainDialog.getCommander().applyShadowToAll(TextObject.class, pc, spd.getShadowColor(), spd.getShadowOffset(), spd.getShadowEnabled(), 
								spd.getBlurRatio(), spd.getShadowOpacity());
						if (spd.getApplyToAll()) {
							Builder.mainDialog.getPageTable().repaintAllSlides();
							Builder.mainDialog.getDesktopPane().repaintAllFrames(); 
							Builder.mainDialog.getAlbumEditPanel().selectPageObject(object); 
							Builder.mainDialog.getCanvas().render();
						}
					}
					Builder.mainDialog.setProjectDirty();
				}
				spd.dispose();
			} 
			else if (action.equals(Res.get("StyleEditor.Edit"))) {
				// The menu item text picks the shape. Over and under use shape 0, outside and
				// inside use shape 4; the under and inside variants set drawInside, and regular
				// text removes both properties. The undo stores the prior shape, and stores
				// drawInside only when a shape was present.
				JMenuItem mItem = (JMenuItem)e.getSource(); 
				item = mItem.getText(); 
				String prior = object.getPropertyValue("shape");
				boolean priorB = object.getPropertyValueBoolean("drawInside");
				Undo_PropertyEdit undoProperty = new Undo_PropertyEdit(object, "Text shape", "shape", prior);
				if (prior != null) undoProperty.addElement("drawInside", priorB);
				Builder.mainDialog.getUndo().postEdit(undoProperty);
				if (item.equals(Res.get("TextOver"))) {
					object.setPropertyValueInt("shape", 0);
					object.removeProperty("drawInside"); 
				} 
				else if (item.equals(Res.get("TextUnder"))) {
					object.setPropertyValueInt("shape", 0);
					object.setPropertyValueBoolean("drawInside", true);
				} 
				else if (item.equals(Res.get("TextOutside"))) {
					object.setPropertyValueInt("shape", 4);
					object.removeProperty("drawInside"); 
				} 
				else if (item.equals(Res.get("TextInside"))) {
					object.setPropertyValueInt("shape", 4);
					object.setPropertyValueBoolean("drawInside", true);
				} 
				else if (item.equals(Res.get("RegularText"))) {
					object.removeProperty("shape");
					object.removeProperty("drawInside"); 
				}
				Builder.mainDialog.getAlbumEditPanel().selectPageObject(object);
				object.editOnCanvas(false);
				object.modified = true;
				object.getParentComponent().redraw = true;
				Builder.mainDialog.setProjectDirty();
			}
			else if (action.equals("Remove")) {
				AppCommander commander = Builder.mainDialog.getCommander();
				commander.deleteSelectedObject();
			}
			Builder.mainDialog.getCanvas().render();
		}
	}
	
	//Stores line spacing as the "leading" property of the text object. 
	public void setLineSpacing(int value) {
		object.setPropertyValueInt("leading", value);
		// While processingEvent is set the property still changes, but redraw, dirty marking and
		// rendering are left to the caller. No undo is recorded, and only the first object is
		// touched.
		if (!processingEvent) {
			object.modified = true;
	        object.getParentComponent().redraw = true;
	        Builder.mainDialog.setProjectDirty();
	        Builder.mainDialog.getCanvas().render();
		}
	}

	//Drops any "leading" property and sets line spacing as a paragraph attribute instead. 
	public void setLineSpacing(float value) {
		Undo_ObjectsProperty undoObjProp = null; 
		// The docs null check is part of the loop condition, so a null docs list skips every
		// object. Passing the previous result back into writeDocument collects every object's
		// change into one undo record.
		for (int i=0; (docs != null && i<objects.size()); i++) {
			TextObject obj = (TextObject)objects.get(i); 
			DefaultStyledDocument doc = docs.get(i); 
			// The "leading" property is removed so it no longer exists alongside the paragraph
			// spacing written below.
			if (obj.getPropertyValue("leading") != null) {
				obj.removeProperty("leading");
			}
			if (!obj.isEditing()) {
				if (doc != null) {
 				    MutableAttributeSet attr = new SimpleAttributeSet();      
 				    StyleConstants.setLineSpacing(attr, value); 
 				    // Covers the whole document; replace=false keeps the other paragraph
 				    // attributes.
 				    doc.setParagraphAttributes(0, doc.getLength(), attr, false); 
 					undoObjProp = obj.writeDocument(doc, undoObjProp); 
 		            obj.setInitFlag(false);
				}
			} 
			else {
				// Objects being edited on the canvas get the spacing through their editor instead
				// of the document.
				obj.getTextEditor().setLineSpacing(value);
				obj.getTextEditor().requestFocusInWindow();
			}
			obj.modified = true; 
		}
		if (undoObjProp != null) Builder.mainDialog.getUndo().postEdit(undoObjProp);
		if (!processingEvent) {
			object.getParentComponent().redraw = true;
			Builder.mainDialog.setProjectDirty();
			if (!object.isEditing()) {
				Builder.mainDialog.getCanvas().render(); 
			}
		}
	}
	
	/**
	 * Applies tracking to every non-empty document, or hands it to the editor when the first
	 * object is being edited. The style name is "track" plus the value, e.g. 0.05f gives
	 * "track0.05". It is looked up by that name and created in the shared context only when
	 * missing and when TextObject supplies a tracking attribute.
	 */
	public void setTracking(float value) {
		if (!object.isEditing()) {
			Undo_ObjectsProperty undoObjProp = null; 
			for (int i=0; (i<objects.size() && docs != null); i++) {
				TextObject obj = (TextObject)objects.get(i); 
				DefaultStyledDocument doc = docs.get(i); 
				if (doc != null) {
					int length = doc.getLength(); 
					if (length > 0) {
						try {
							Style trackStyle = doc.getStyle("track"+value);
							TextAttribute trackAttr = TextObject.getTrackingAttr(); 
							if (trackStyle == null && trackAttr != null) {
								trackStyle = styleContext.addStyle("track"+value, defaultStyle); 
			 				    trackStyle.addAttribute(trackAttr, new Float(value));
							}
							doc.setCharacterAttributes(0, length, trackStyle, false);
		 					undoObjProp = obj.writeDocument(doc, undoObjProp); 
		 		            obj.setInitFlag(false);
				             obj.modified = true; 
						} catch (NumberFormatException e) {
							Toolkit.getDefaultToolkit().beep(); 
						}
					}
				}
			}
			if (undoObjProp != null) Builder.mainDialog.getUndo().postEdit(undoObjProp);
			Builder.mainDialog.getFrame().requestFocus();
		} else {
			TextEditComponent textEditor = object.getTextEditor(); 
			textEditor.setTracking(); 
			textEditor.requestFocusInWindow();
			object.modified = true;
		}
		if (!processingEvent) {
			object.getParentComponent().redraw = true;
			Builder.mainDialog.setProjectDirty();
			if (!object.isEditing()) {
				Builder.mainDialog.getCanvas().render(); 
			}
		}
	}
	
	/**
	 * Acts only on the first object: it records the old column count for undo, stores the new one,
	 * reselects the object and ends on-canvas editing so the layout is redrawn.
	 */
	public void setColumns(int value) {
		int columns = object.getPropertyValueInt("textColumns");
		Undo_PropertyEdit undoProperty = new Undo_PropertyEdit(object, "Text columns", "textColumns", columns);
		Builder.mainDialog.getUndo().postEdit(undoProperty);
		object.setPropertyValueInt("textColumns", value);
		Builder.mainDialog.getAlbumEditPanel().selectPageObject(object);
		object.editOnCanvas(false);
		object.getParentComponent().redraw = true;
        Builder.mainDialog.setProjectDirty();
        Builder.mainDialog.getCanvas().render();
	}

	/**
	 * The font family style is keyed by the font name itself. Empty documents and a null name are
	 * skipped, so nothing is written for them. The editing branch calls the editor without the
	 * name.
	 */
	public void setTextFont(String fontName) {
		if (!object.isEditing()) {
			Undo_ObjectsProperty undoObjProp = null; 
			for (int i=0; i<objects.size(); i++) {
				TextObject obj = (TextObject)objects.get(i); 
				DefaultStyledDocument doc = docs.get(i); 
				if (doc != null) {
					int length = doc.getLength(); 
					if (length > 0 && fontName != null) {
						Style fontStyle = doc.getStyle(fontName);
						if (fontStyle == null) {
							fontStyle = styleContext.addStyle(fontName, defaultStyle); 
		 				    StyleConstants.setFontFamily(fontStyle, fontName);
						}
						doc.setCharacterAttributes(0, length, fontStyle, false);
						undoObjProp = obj.writeDocument(doc, undoObjProp); 
			            obj.setInitFlag(false);
		                obj.modified = true; 
					}
				}
			}
			if (undoObjProp != null) Builder.mainDialog.getUndo().postEdit(undoObjProp);
		} else {
			TextEditComponent textEditor = object.getTextEditor(); 
			textEditor.setTextFont(); 
			object.modified = true;
		}
		object.getParentComponent().redraw = true;
		Builder.mainDialog.setProjectDirty();
	}
	
	/**
	 * Size styles are keyed "size" plus the float. For example, 12.5f gives "size12.5", whose
	 * StyleConstants size is Math.round(12.5f) = 13 while TextAttribute.SIZE keeps the exact 12.5.
	 */
	public void setTextSize(float size) {
		if (!object.isEditing()) {
			Undo_ObjectsProperty undoObjProp = null; 
			for (int i=0; i<objects.size(); i++) {
				TextObject obj = (TextObject)objects.get(i); 
				DefaultStyledDocument doc = docs.get(i); 
				if (doc != null) {
					int length = doc.getLength(); 
					if (length > 0) {
						try {
							Style sizeStyle = doc.getStyle("size"+size);
							if (sizeStyle == null) {
								sizeStyle = styleContext.addStyle("size"+size, defaultStyle); 
			 				    StyleConstants.setFontSize(sizeStyle, Math.round(size));
			 				    sizeStyle.addAttribute(TextAttribute.SIZE, new Float(size));
							}
							doc.setCharacterAttributes(0, length, sizeStyle, false);
		 					undoObjProp = obj.writeDocument(doc, undoObjProp); 
		 		            obj.setInitFlag(false);
				             obj.modified = true; 
						} catch (NumberFormatException e) {
							Toolkit.getDefaultToolkit().beep(); 
						}
					}
				}
			}
			if (undoObjProp != null) Builder.mainDialog.getUndo().postEdit(undoObjProp);
			Builder.mainDialog.getFrame().requestFocus();
		} else {
			TextEditComponent textEditor = object.getTextEditor(); 
			textEditor.setTextSize(); 
			textEditor.requestFocusInWindow();
			object.modified = true;
		}
		object.getParentComponent().redraw = true;
		Builder.mainDialog.setProjectDirty();
	}
	
	/**
	 * Applies boldStyle or notBoldStyle over each whole non-empty document, so only weight
	 * changes. The editing branch uses the editor's setTextFace, which also serves italic and
	 * underline.
	 */
	public void setTextBold(boolean bold) {
		if (!object.isEditing()) {
			Undo_ObjectsProperty undoObjProp = null; 
			for (int i=0; i<objects.size(); i++) {
				TextObject obj = (TextObject)objects.get(i); 
				DefaultStyledDocument doc = docs.get(i); 
				if (doc != null) {
					int length = doc.getLength(); 
					if (length > 0) {
						if (bold) doc.setCharacterAttributes(0, length, boldStyle, false);
						else doc.setCharacterAttributes(0, length, notBoldStyle, false);
						undoObjProp = obj.writeDocument(doc, undoObjProp); 
			            obj.setInitFlag(false);
		                obj.modified = true; 
					}
				}
			}
			if (undoObjProp != null) Builder.mainDialog.getUndo().postEdit(undoObjProp);
		} else {
			TextEditComponent textEditor = object.getTextEditor(); 
			textEditor.setTextFace(); 
			textEditor.requestFocusInWindow();
			object.modified = true; 
		}
		object.getParentComponent().redraw = true;
		Builder.mainDialog.setProjectDirty();
	}
	
	/**
	 * Same flow as setTextBold, using the underline pair of styles.
	 */
	public void setTextUnderline(boolean underline) {
		if (!object.isEditing()) {
			Undo_ObjectsProperty undoObjProp = null; 
			for (int i=0; i<objects.size(); i++) {
				TextObject obj = (TextObject)objects.get(i); 
				DefaultStyledDocument doc = docs.get(i); 
				if (doc != null) {
					int length = doc.getLength(); 
					if (length > 0) {
						if (underline) doc.setCharacterAttributes(0, length, underlineStyle, false);
						else doc.setCharacterAttributes(0, length, notUnderlineStyle, false);
						undoObjProp = obj.writeDocument(doc, undoObjProp); 
			            obj.setInitFlag(false);
		                obj.modified = true; 
					}
				}
			}
			if (undoObjProp != null) Builder.mainDialog.getUndo().postEdit(undoObjProp);
		} else {
			TextEditComponent textEditor = object.getTextEditor(); 
			textEditor.setTextFace(); 
			textEditor.requestFocusInWindow();
			object.modified = true;
		}
		object.getParentComponent().redraw = true;
		Builder.mainDialog.setProjectDirty();
	}
	
	/**
	 * Same flow as setTextBold, using the italic pair of styles.
	 */
	public void setTextItalic(boolean italic) {
		if (!object.isEditing()) {
			Undo_ObjectsProperty undoObjProp = null; 
			for (int i=0; i<objects.size(); i++) {
				TextObject obj = (TextObject)objects.get(i); 
				DefaultStyledDocument doc = docs.get(i); 
				if (doc != null) {
					int length = doc.getLength(); 
					if (length > 0) {
						if (italic) doc.setCharacterAttributes(0, length, italicsStyle, false);
						else doc.setCharacterAttributes(0, length, notItalicsStyle, false);
						undoObjProp = obj.writeDocument(doc, undoObjProp); 
			            obj.setInitFlag(false);
		                obj.modified = true; 
					}
				}
			}
			if (undoObjProp != null) Builder.mainDialog.getUndo().postEdit(undoObjProp);
		} else {
			TextEditComponent textEditor = object.getTextEditor(); 
			textEditor.setTextFace(); 
			textEditor.requestFocusInWindow();
			object.modified = true;
		}
		object.getParentComponent().redraw = true;
		Builder.mainDialog.setProjectDirty();
	}
	
	/**
	 * Center, right and justified map to their styles; any other value falls through to left.
	 * Unlike the character setters, empty documents are not skipped.
	 */
	public void setAlignment(int alignment) {
		if (!object.isEditing()) {
			Undo_ObjectsProperty undoObjProp = null; 
			for (int i=0; i<objects.size(); i++) {
				TextObject obj = (TextObject)objects.get(i); 
				DefaultStyledDocument doc = docs.get(i); 
				if (doc != null) {
					int length = doc.getLength(); 
					if (alignment == StyleConstants.ALIGN_CENTER)
						doc.setParagraphAttributes(0, length, centerStyle, false);
					else if (alignment == StyleConstants.ALIGN_RIGHT)				
						doc.setParagraphAttributes(0, length, rightStyle, false);
					else if (alignment == StyleConstants.ALIGN_JUSTIFIED)				
						doc.setParagraphAttributes(0, length, fullStyle, false);
					else
						doc.setParagraphAttributes(0, length, leftStyle, false);
					undoObjProp = obj.writeDocument(doc, undoObjProp); 
		            obj.setInitFlag(false);
	                obj.modified = true; 
				}
			}
			if (undoObjProp != null) Builder.mainDialog.getUndo().postEdit(undoObjProp);
		} else {
			TextEditComponent textEditor = object.getTextEditor(); 
			textEditor.setTextAlignment(); 
			textEditor.requestFocusInWindow();
			object.modified = true;
		}
        object.getParentComponent().redraw = true;
        Builder.mainDialog.setProjectDirty();
	}
	
	/**
	 * Every selected object gets the same code. Each prior value is added to one undo record. docs
	 * is only checked for null. There is no editing branch, and nothing is rendered here.
	 */
	public void setVertical(int vertical) {
		Undo_ObjectsProperty undoObjProp = null; 
		for (int i=0; (docs != null && i<objects.size()); i++) {
			TextObject obj = (TextObject)objects.get(i); 
			int value = obj.getPropertyValueInt("verticalAlignment");
			if (undoObjProp == null) undoObjProp = new Undo_ObjectsProperty(obj, "Vertical Alignment", "verticalAlignment", value); 
			else undoObjProp.addElement(obj, value);
			obj.setPropertyValueInt("verticalAlignment", vertical);
		}
		if (undoObjProp != null) Builder.mainDialog.getUndo().postEdit(undoObjProp);

        object.getParentComponent().redraw = true;
        Builder.mainDialog.setProjectDirty(); 
	}
	
	
	/**
	 * The text controls are updated first, so the shown color matches even when editing. Every
	 * document's change is grouped into one CompoundEdit, which is posted even when no document
	 * changed.
	 */
	public void setTextColor(Color textColor) {
		Builder.mainDialog.getAlbumEditPanel().getTextControlsInterface().setFontColor(textColor);
		if (!object.isEditing()) {
			CompoundEdit multiUndo = new CompoundEdit();
			for (int i=0; (docs != null && i<objects.size()); i++) {
				TextObject obj = (TextObject)objects.get(i); 
				DefaultStyledDocument doc = docs.get(i); 
				if (doc != null) {
					int length = doc.getLength(); 
					if (length > 0) {
						// Styles are keyed by Color.toString(), so a color whose style already
						// exists reuses it.
						Style colorStyle = doc.getStyle(textColor.toString());
						if (colorStyle == null) {
							colorStyle = styleContext.addStyle(textColor.toString(), defaultStyle); 
		 				    StyleConstants.setForeground(colorStyle, textColor);
						}
						doc.setCharacterAttributes(0, length, colorStyle, false);
						Undo_ObjectsProperty textUndo = obj.writeDocument(doc, null); 
						multiUndo.addEdit(textUndo); 
			            obj.setInitFlag(false);
		                obj.modified = true; 
		                // Color.getTransparency reports TRANSLUCENT only for alpha strictly
		                // between 0 and 255. For example, alpha 128 sets the image opacity to 0.1.
		                // An opaque color whose object sits at that 0.1 value puts the opacity
		                // back to 1.0. Both changes are recorded for undo.
		                if (textColor.getTransparency() == Transparency.TRANSLUCENT) {
		        			String iopacity = obj.getPropertyValue("imageopacity");
		        			multiUndo.addEdit(new Undo_PropertyEdit(obj, "Style Change", "imageopacity", iopacity));
		        			obj.setPropertyValueDouble("imageopacity", .1f);
		                } else if (obj.getPropertyValueDouble("imageopacity") == .1f) {
		        			String iopacity = obj.getPropertyValue("imageopacity");
		        			multiUndo.addEdit(new Undo_PropertyEdit(obj, "Style Change", "imageopacity", iopacity));
		        			obj.setPropertyValueDouble("imageopacity", 1.0);
		                }
					}
				}
			}
			multiUndo.end(); 
			Builder.mainDialog.getUndo().postEdit(multiUndo);
			Builder.mainDialog.getAlbumEditPanel().selectPageObjects(objects);
		} else {
			TextEditComponent textEditor = object.getTextEditor(); 
			textEditor.setTextColor(); 
			textEditor.requestFocusInWindow();
			object.modified = true;
		}
        object.getParentComponent().redraw = true;
        Builder.mainDialog.setProjectDirty(); 
	}
	
	/**
	 * When the object is being edited, its selection and caret are saved and on-canvas editing is
	 * closed before the modal chooser opens. Afterwards editing is reopened and the caret and
	 * selection restored. The selected state is also put back.
	 */
	private Color getCustomColor(int seed, boolean defaultToPicker) {
		boolean selected = object.isSelected(); 
		int selectionStart = 0;
		int selectionEnd = 0; 
		int caretPosition = 0; 
		boolean editing = object.isEditing(); 
		if (editing) {
			TextEditComponent textComponent = object.getTextEditor(); 
			selectionStart = textComponent.getSelectionStart(); 
			selectionEnd = textComponent.getSelectionEnd(); 
			caretPosition = textComponent.getCaretPosition(); 
			object.modified = true; 
			object.editOnCanvas(false);
			object.parent.render();
		} 
		MMColorChooser dialog = new MMColorChooser(Builder.mainDialog.getFrame(), Res.get("FillColorTitle"), 
				new Color(seed), Res.get("SampleText")); 
		dialog.SetCustomAlphaSupport(true); 
		if (defaultToPicker) dialog.selectColorPickerPanel(dialog); 
		dialog.setVisible(true); 
		if (selected) object.setSelected(true); 
		if (editing) {
			object.editOnCanvas(true);
			TextEditComponent textComponent = object.getTextEditor(); 
			textComponent.setCaretPosition(caretPosition); 
			textComponent.setSelectionStart(selectionStart); 
			textComponent.setSelectionEnd(selectionEnd); 
			object.parent.render();
		} 
		return(dialog.getColor()); 
	}
	
	/**
	 * The first chosen image is copied into the project object folder under a generated name with
	 * the same extension. If the copy throws, the error is reported and the object is left
	 * unchanged. On success the chosen path is saved as the preferred image location, and the old
	 * file name is recorded for undo.
	 */
	private void addTextPhoto() {
        ThumbnailChooser d = Builder.mainDialog.getDialogManager().getThumbnailChooserDialog(Builder.mainDialog.getFrame(), true); 
        d.setLocationRelativeTo(Builder.mainDialog.getFrame()); 
        d.setVisible(true);
        FileImageTracker[] trackers = d.getFiles();
        if (d.success && trackers != null) {
    		String fileName = trackers[0].getPath();
        	File origFile = new File(fileName); 
        	Project project = ProjectUtils.getCurrentProject(object.getParentComponent());
        	File localFile = new File(FileUtils.generateFilename(project.projUtils.getProjectObjectFolder(), FileUtils.getExtension(fileName))); 
        	String fName = null;
        	try {
        		fName = ImageToolKit.copyImage(origFile.getAbsolutePath(), localFile.getAbsolutePath()); 
        	} catch (Throwable t) {
    			ErrorHandler.handleError(t, "An error was encountered while copying the image to the " + 
    					Res.get("Common.project") + " object folder.");
        	}
        	if (fName != null) {
				Prefs.getInstance().imageDir = fileName; 
				String f = object.getPropertyValue("textImageFile");
				Undo_PropertyEdit undoProp = new Undo_PropertyEdit(object, "Text Image Fill", "textImageFile", f);
				Builder.mainDialog.getUndo().postEdit(undoProp);
				object.setPropertyValue("textImageFile", fName);
	            object.setInitFlag(false);
				Builder.mainDialog.getAlbumEditPanel().selectPageObject(object);
				object.getParentComponent().redraw = true;
		        Builder.mainDialog.setProjectDirty();
        	}
		}
		d.dispose(); 
	}
	
	/**
	 * Uses the current value of object, so callers must point it at each entry before calling. The
	 * first call starts a new record and later calls add to it until the shadow branch posts and
	 * clears it.
	 */
	private void buildUndo() {
		if (undo == null) undo = new Undo_ObjectsEdit(object, "Text Change"); 
		else undo.addElement(object);
	}
}
