/*
 * Drives a text-styling control panel: a selection is filtered down to editable text objects, each
 * control is enabled or disabled to suit that selection, and the first object's styles, rotation,
 * opacity and spacing are loaded into the controls. The StyleEditor singleton is handed the
 * current objects and their documents, and its processing flag is raised around programmatic
 * control changes to turn off event processing while values are loaded. Getters read the controls
 * back for callers and for saveAsDefault, which writes them to Prefs under the keys that the
 * no-document branch of setTextEditObjects reads. Rotate, flip and colour buttons act directly on
 * the current objects, post undo edits and re-render the canvas. Subclasses build the widgets in
 * jbInit, which the constructor calls before binding the keyboard shortcuts.
 */
package com.gallarel.framework.ui.ccControls;

import com.gallarel.framework.Builder;
import com.gallarel.framework.StyleEditor;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.model.GroupObject;
import com.gallarel.model.PageObject;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.TextArtObject;
import com.gallarel.model.TextObject;
import com.gallarel.renderer.SRFontListRenderer;
import com.gallarel.ui.undo.Undo_ObjectsProperty;
import com.gallarel.ui.undo.Undo_Rotation;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.Prefs;
import com.gallarel.util.SwingWorker;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.font.TextAttribute;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.StyleConstants;

import org.apache.log4j.Logger;
import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

/**
 * The font list, size combo and three spinners start null and must be created by the subclass's
 * jbInit, since setSelectedObjects and setTextEditObjects use them without checks; only
 * defaultsBtn is null-checked.
 */
public abstract class TextControls extends JPanel implements FocusListener, ActionListener, TextControlsInterface {

	protected JButton addTextBtn = new JButton();
	protected JButton editTextBtn = new JButton();
	protected JButton textCaseBtn = new JButton();
	protected JButton shadowBtn = new JButton();
	protected JButton setAllTextBtn = new JButton();

	protected JComboBox fontList = null;
	protected JComboBox sizeCombo = null;
	
	protected JSpinner lineSpaceSpin = null;
	protected JSpinner trackingSpin = null;
	protected JSpinner columnsSpin = null;
	
	protected JToggleButton boldBtn = new JToggleButton();
	protected JToggleButton italicBtn = new JToggleButton();
	protected JToggleButton underlineBtn = new JToggleButton();
	protected JToggleButton bulletBtn = new JToggleButton();
	protected JToggleButton leftBtn = new JToggleButton();
	protected JToggleButton centerBtn = new JToggleButton();
	protected JToggleButton rightBtn = new JToggleButton();
	protected JToggleButton justifyBtn = new JToggleButton();
	/**
	 * getAlignment reads the selected button's action command, so buttons in this group need the
	 * commands "Center", "Right" or "Justify", with any other command counted as left.
	 */
	protected ButtonGroup alignmentGroup;
	
	/**
	 * Integer-formatted fields: commitEdit stores a parsed Number, which doRotation and doOpacity
	 * read through intValue to sync the matching slider.
	 */
	protected JFormattedTextField rotationFld = new JFormattedTextField(NumberFormat.getIntegerInstance());
	protected JSlider rotationSlider = new JSlider();
	protected JFormattedTextField opacityFld = new JFormattedTextField(NumberFormat.getIntegerInstance());
	protected JSlider opacitySlider = new JSlider();

	protected JButton blackObjBtn = new JButton();
	protected JButton whiteObjBtn = new JButton();
	protected JButton fillColorBtn = new JButton();
	protected JButton matchColorBtn = new JButton();		
	protected JButton rotateLeftBtn = new JButton();
	protected JButton rotateRightBtn = new JButton();
	protected JButton flipHorizBtn = new JButton();
	protected JButton flipVertBtn = new JButton();

	protected JButton photoTextBtn = new JButton();
	protected JButton textToShapeBtn = new JButton();
	protected JButton removeTextBtn = new JButton();
	protected AbstractButton defaultsBtn;

	protected JToggleButton topBtn = new JToggleButton();
	protected JToggleButton middleBtn = new JToggleButton();
	protected JToggleButton bottomBtn = new JToggleButton();
	protected ButtonGroup verticalGroup;
	
	/**
	 * Text objects of the last selection, with text art left out and group members expanded; null
	 * rather than empty when nothing qualified, which KeyHandlerAction checks before use.
	 */
	protected List<PageObject> currObjs;
	
	@InjectedResource(key = "CCTextEdit.panelTextColor")
	protected Color panelTextColor;
	
	@InjectedResource(key = "CCTextEdit.labelFont")
	protected Font labelFont;
	
	@InjectedResource(key = "controlPanel.fieldColor")
	protected Color panelFieldColor;
	
	@InjectedResource(key = "controlPanel.fieldBorder")
	protected Color panelFieldBorder;
	
	/**
	 * Colour reported by getFontColor and written by saveAsDefault; it comes from Prefs or
	 * defaults, from the document's foreground attribute, or from the black and white buttons.
	 */
	protected Color textColor;
	/**
	 * Feature switch read once in the constructor: when on, the line spacing spinner holds Float
	 * values, otherwise Integer, and getLineSpacing and setTextEditObjects cast to match.
	 */
	protected boolean bEditTextOnCanvas = false;
	
	static Logger logger = Logger.getLogger(TextControls.class);
	
	public TextControls() {
		
		// inject all the resources
		ResourceInjector.get().inject(true, this);

        bEditTextOnCanvas = FeatureMap.getInstance().get("EditTextOnCanvas");
		// Any failure while building widgets goes to ErrorHandler instead of propagating, so
		// construction continues and the key bindings below run against whatever jbInit managed to
		// create.
		try {this.jbInit();}
		catch (Exception pe) {ErrorHandler.handleError(pe);}

	    // One action instance serves all six bindings; it tells the buttons apart by the event
	    // source, which is the button whose input map matched the key.
	    KeyHandlerAction keyAction = new KeyHandlerAction();
	    keyAction.setEnabled(true);
	    // Platform menu shortcut modifier, so the bindings become Ctrl+B and so on, or Command+B
	    // on macOS.
	    int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
	    // put the key strokes for the 6 buttons in, so when the shortcut is pressed for any it will do this action.
	    boldBtn.getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_B,mask),boldBtn.getActionCommand());
	    boldBtn.getActionMap().put(boldBtn.getActionCommand(),keyAction);
	    // WHEN_IN_FOCUSED_WINDOW lets each shortcut fire while focus is anywhere in the window,
	    // not only on the button; the action-map key is the button's action command as set in
	    // jbInit.
	    italicBtn.getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_I, mask),italicBtn.getActionCommand());
	    italicBtn.getActionMap().put(italicBtn.getActionCommand(),keyAction);
	    underlineBtn.getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_U, mask),underlineBtn.getActionCommand());
	    underlineBtn.getActionMap().put(underlineBtn.getActionCommand(),keyAction);
	    leftBtn.getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_L, mask),leftBtn.getActionCommand());
	    leftBtn.getActionMap().put(leftBtn.getActionCommand(),keyAction);
	    centerBtn.getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_E, mask),centerBtn.getActionCommand());
	    centerBtn.getActionMap().put(centerBtn.getActionCommand(),keyAction);
	    rightBtn.getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_R, mask),rightBtn.getActionCommand());
	    rightBtn.getActionMap().put(rightBtn.getActionCommand(),keyAction);
	}

	protected abstract void jbInit() throws Exception;

	/**
	 * Copies the field's committed value into the slider, calling setValue only when they differ
	 * so an unchanged value fires no slider change.
	 */
	private void doRotation() {
		// update the slider
		Number val = (Number)rotationFld.getValue();
		if (rotationSlider.getValue() != val.intValue())
			rotationSlider.setValue(val.intValue());
	}

	/**
	 * Same sync as doRotation for opacity, on the 0 to 100 scale that setTextEditObjects loads.
	 */
	private void doOpacity() {
		// update the slider
		Number val = (Number)opacityFld.getValue();
		if (opacitySlider.getValue() != val.intValue())
			opacitySlider.setValue(val.intValue());
	}

	/**
	 * A null argument yields a one-element list holding null, which setSelectedObjects filters
	 * out, so passing null clears the panel; setCurrentPage relies on this.
	 */
	public boolean setSelectedObject(PageObject pItem) {
		List<PageObject> list = new ArrayList<PageObject>();
		list.add(pItem);
		return (setSelectedObjects(list));
	}

	/**
	 * Returns true only when at least one text object qualifies and the canvas has a current
	 * rendering that is not locked; with no rendering, locked stays true and every control is
	 * disabled.
	 */
	public boolean setSelectedObjects(List<PageObject> pItems) {
		boolean locked = true;
		boolean multiObj = false;
		if (Builder.mainDialog.getCanvas().getCurrentRendering() != null)
			locked = Builder.mainDialog.getCanvas().getCurrentRendering().isLocked();
		
		List<PageObject> list = new ArrayList<PageObject>();
		for (PageObject obj : pItems) {
			// Text art is a TextObject subtype but is excluded, so it never reaches these
			// controls.
			if (obj instanceof TextObject && !(obj instanceof TextArtObject))
				list.add(obj);
			else if (obj instanceof GroupObject) {
				// A group counts as a multi-selection even when it yields one text object, which
				// turns off single-object controls such as edit, rotation and photo text.
				ArrayList items = new ArrayList();
				((GroupObject)obj).getObjectsOfType(TextObject.class,items);
				if (items != null) {
					list.addAll(items);
					multiObj = true;
					items.clear();
				}
			}
		}
		
		boolean isOK = !list.isEmpty() && !locked;
		// Stored as null instead of an empty list, so later code tests for nothing editable with a
		// null check.
		currObjs = list.isEmpty()?null:list;
		
		// Two or more loose text objects also count as a multi-selection, and editOnCanvas(false)
		// is called on each; objects that came from a group skip this because multiObj is already
		// true.
		if (!multiObj && list.size() > 1) {
			multiObj = true;
			for (PageObject obj : list) {
				((TextObject)obj).editOnCanvas(false);
			}
		}
		
		boolean hasShape = false;
		boolean isPhotoText = false;
		
		// The shape and photo-text flags come from the first object only, so a mixed selection is
		// judged by whichever text object is first; a shape is ignored while that object is being
		// edited.
		if (isOK) {
			TextObject object = (TextObject)list.get(0);
			if (object.getPropertyValue("shape") != null && !object.isEditing())
				hasShape = true;
			if (object.getPropertyValue("textImageFile") != null)
				isPhotoText = true;
		}
		// Adjust the left panel buttons
		addTextBtn.setEnabled(!locked);
		editTextBtn.setEnabled(isOK && !multiObj);
		shadowBtn.setEnabled(isOK && !hasShape);
		textCaseBtn.setEnabled(isOK);
		// Like addTextBtn above, this depends only on the lock and not on having a text selection.
		setAllTextBtn.setEnabled(!locked);

		fontList.setEnabled(isOK);
		sizeCombo.setEnabled(isOK);
		
		lineSpaceSpin.setEnabled(isOK && !hasShape);
		// Tracking also needs TextObject.getTrackingAttr() to be non-null, so it stays disabled
		// when no tracking attribute exists.
		trackingSpin.setEnabled(isOK && !hasShape && (TextObject.getTrackingAttr() != null));
		columnsSpin.setEnabled(isOK && !hasShape);

		boldBtn.setEnabled(isOK);
		underlineBtn.setEnabled(isOK && !hasShape);
		italicBtn.setEnabled(isOK);
		bulletBtn.setEnabled(isOK);
		
		leftBtn.setEnabled(isOK && !hasShape);
		centerBtn.setEnabled(isOK && !hasShape);
		rightBtn.setEnabled(isOK && !hasShape);
		justifyBtn.setEnabled(isOK && !hasShape);

		rotationFld.setEnabled(isOK && !multiObj);
		rotationSlider.setEnabled(isOK && !multiObj);
		opacityFld.setEnabled(isOK);
		opacitySlider.setEnabled(isOK);
		
		blackObjBtn.setEnabled(isOK && !isPhotoText);
		whiteObjBtn.setEnabled(isOK && !isPhotoText);
		fillColorBtn.setEnabled(isOK && !isPhotoText);
		matchColorBtn.setEnabled(isOK && !isPhotoText);
		
		flipHorizBtn.setEnabled(isOK);
		flipVertBtn.setEnabled(isOK);
		rotateLeftBtn.setEnabled(isOK && !multiObj);
		rotateRightBtn.setEnabled(isOK && !multiObj);
		
		photoTextBtn.setEnabled(isOK && !hasShape && !multiObj);
		textToShapeBtn.setEnabled(isOK && !isPhotoText && !multiObj);
		removeTextBtn.setEnabled(isOK && !multiObj);
		if (defaultsBtn != null)
			defaultsBtn.setEnabled(isOK && !hasShape && !multiObj);
		
		topBtn.setEnabled(isOK);
		middleBtn.setEnabled(isOK);
		bottomBtn.setEnabled(isOK);
		
		return isOK;
	}
	
	/**
	 * Loads controls only for an object not currently being edited; the rotate buttons call this
	 * after changing rotation, so during editing the new angle is not reloaded.
	 */
	public void setTextEditObject(PageObject object) {
		if (!((TextObject)object).isEditing()) {
			ArrayList<PageObject> list = new ArrayList<PageObject>();
			list.add(object);
			setTextEditObjects(list);
		}
	}

	public void setTextEditObjects(List<PageObject> pItems) {
		// should be called when we have entered text edit mode.
		// stop listening for events.

		if (!setSelectedObjects(pItems))
			return;
		
		// Past the early return, currObjs is non-null and non-empty, and its first object supplies
		// the values shown.
		TextObject currObj = (TextObject) currObjs.get(0);
		
		StyleEditor tEditor = StyleEditor.INSTANCE;
		// The flag stays raised until one of the two exit paths below lowers it, covering every
		// control change made while loading.
		tEditor.setProcessingEvent(true);

		// Load the control panel colors with values from the new component
		int rVal = currObj.getPropertyValueInt("rotation");
		rotationSlider.setValue(rVal);
		rotationFld.setValue(new Integer(rVal));

		// Opacity is stored as a fraction: 0.45 gives a slider value of 45; a missing property
		// counts as 1.0 giving 100, and a negative value also shows 100.
		float alpha = (float) currObj.getPropertyValueDouble("imageopacity");
		if (currObj.getPropertyValue("imageopacity") == null) {
			alpha = 1.0f;
		}
		if (alpha >= 0.0) {
			opacitySlider.setValue((int) (alpha * 100));
		} else {
			opacitySlider.setValue(100);
		}
		opacityFld.setValue(new Integer(opacitySlider.getValue()));

		// Now get the text styles and place them into the panel
		DefaultStyledDocument doc = currObj.readDocument();

		TextAttribute trackAttr;
		// if doc is null
		if (doc == null) {
			// get font from prefs or default
			Font font = TextObject.DEFAULT_FONT;
			// With no document, the controls show saved defaults when Prefs has fontName, else
			// TextObject defaults; once fontName exists the other font keys must be present and
			// numeric, as saveAsDefault writes them.
			textColor = TextObject.DEFAULT_FONTCOLOR;
			boolean bUnderlined = false;
			int falign = TextObject.DEFAULT_FONTALIGNMENT;
			String fname = Prefs.getInstance().getProperty("fontName");
			if (fname != null) {
				String text = Prefs.getInstance().getProperty("fontSize");
				// Size may be saved with a fraction; "12.5" rounds to 13 because Font takes an int
				// size.
				int fsize = Math.round(Float.parseFloat(text));
				text = Prefs.getInstance().getProperty("fontStyle");
				int fstyle = Integer.valueOf(text).intValue();
				text = Prefs.getInstance().getProperty("fontColor");
				textColor = new Color(Integer.valueOf(text).intValue());
				text = Prefs.getInstance().getProperty("fontAlignment");
				falign = Integer.valueOf(text).intValue();
				// bit 4 of the saved style marks underline
				if ((fstyle & 4) > 0) {
					// Underline is not a Font style, so its bit is cleared before building the
					// font: a saved 5 (bold plus underline) becomes 1, bold only, with bUnderlined
					// set.
					fstyle &= ~4;
					bUnderlined = true;
				}
				font = new Font(fname, fstyle, fsize);
			}
			fontList.setSelectedItem(font.getName());
			// just in case font still didn't work, get from default prefs
			if (fontList.getSelectedIndex() < 0) {
				fontList.setSelectedItem(TextObject.DEFAULT_FONT.getFamily());
				fontList.setFont(Font.decode(TextObject.DEFAULT_FONT.getFamily()));

			} else {
				// The list is drawn in the chosen family at a fixed 17 points, independent of the
				// text size shown in the size combo.
				Font f = font.deriveFont((float) 17);
				fontList.setFont(f);
			}
			sizeCombo.setSelectedItem(String.valueOf(font.getSize()));
			boldBtn.setSelected(font.isBold());
			italicBtn.setSelected(font.isItalic());
			underlineBtn.setSelected(bUnderlined);
			bulletBtn.setSelected(false);
			// Prefs hold SwingConstants values as saveAsDefault writes them, so justify never
			// comes back here; anything but center or right shows left.
			if (falign == SwingConstants.CENTER) {
				centerBtn.setSelected(true);
			} else if (falign == SwingConstants.RIGHT) {
				rightBtn.setSelected(true);
			} else {
				leftBtn.setSelected(true);
			}
			topBtn.setSelected(true);
			
			// leading
			String leadingStr = Prefs.getInstance().getProperty("leading");
			if (leadingStr != null) {
				if (!bEditTextOnCanvas) {
					// In integer mode a saved "15.0" is rounded to 15; in canvas mode the float is
					// kept. Tracking and columns then reset to 0 and 1 because there is no
					// document to read.
					lineSpaceSpin.setValue(new Integer(Math.round(Float.parseFloat(leadingStr))));
				} else {
					lineSpaceSpin.setValue(new Float(leadingStr));
				}
			}
			// tracking
			trackingSpin.setValue(new Float(0.0f));
			// columns
			columnsSpin.setValue(new Integer(1));
			// A null document list is passed, since the object has no document yet.
			tEditor.setEdit(currObjs,null);
			tEditor.setProcessingEvent(false);
			return;
		}
		
		// Builds one entry per selected object, in order, for StyleEditor, reusing the first
		// object's already-read document; null documents are kept in the list, and doc ends as the
		// last non-null one, so the controls below show that document's first character rather
		// than necessarily the first object's.
		ArrayList<DefaultStyledDocument> docList = new ArrayList<DefaultStyledDocument>();
		DefaultStyledDocument tempDoc = doc;
		for (int i=0;i < currObjs.size(); i++) {
			TextObject object = (TextObject)currObjs.get(i);
			if (object != currObj)
				tempDoc = object.readDocument();
			docList.add(tempDoc);
			if (tempDoc != null)
				doc = tempDoc;
		}
		tEditor.setEdit(currObjs,docList);
		// get attr set from first element of doc
		AttributeSet attrSet = doc.getCharacterElement(0).getAttributes();

		// Only the attributes at offset 0 are read, so later runs with other styles are not
		// reflected in the controls.
		Object attribute = attrSet.getAttribute(StyleConstants.FontFamily);
		// select the document's font in the font list
		if (attribute != null && fontList.getRenderer() instanceof SRFontListRenderer) {
			// Deferred to the event queue when the list uses SRFontListRenderer; the flag is
			// raised again inside the runnable because the outer method has lowered it by the time
			// it runs.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// turn off event processing while the selection changes
					StyleEditor.INSTANCE.setProcessingEvent(true);
					fontList.setSelectedItem(attribute.toString());
					StyleEditor.INSTANCE.setProcessingEvent(false);
				}
			});
		}
		Object sizeAttr = attrSet.getAttribute(StyleConstants.FontSize);
		if (sizeAttr != null) {
			// The fractional TextAttribute.SIZE is preferred when present: under "#0.##" 12.5f
			// shows as "12.5" and 12.0f as "12"; otherwise the integer FontSize is shown.
			Float size2D = (Float) attrSet.getAttribute(TextAttribute.SIZE);
			if (size2D != null) {
				DecimalFormat format = new DecimalFormat("#0.##");
				format.setDecimalSeparatorAlwaysShown(false);
				sizeCombo.setSelectedItem(format.format(size2D));
			}
			else
				sizeCombo.setSelectedItem(sizeAttr.toString());
		}
		Boolean boolValue = (Boolean) attrSet.getAttribute(StyleConstants.Bold);
		boldBtn.setSelected(boolValue != null && boolValue.booleanValue());

		boolValue = (Boolean) attrSet.getAttribute(StyleConstants.Italic);
		italicBtn.setSelected(boolValue != null && boolValue.booleanValue());

		boolValue = (Boolean) attrSet.getAttribute(StyleConstants.Underline);
		underlineBtn.setSelected(boolValue != null && boolValue.booleanValue());

		// bullet
		boolValue = (Boolean) attrSet.getAttribute("bullet");
		bulletBtn.setSelected(boolValue != null && boolValue.booleanValue());

		Integer alignValue = (Integer) attrSet
				.getAttribute(StyleConstants.Alignment);
		// With no alignment attribute, the group keeps whatever button was selected before.
		if (alignValue != null) {
			if (alignValue.intValue() == StyleConstants.ALIGN_CENTER) {
				centerBtn.setSelected(true);
			} else if (alignValue.intValue() == StyleConstants.ALIGN_RIGHT) {
				rightBtn.setSelected(true);
			} else if (alignValue.intValue() == StyleConstants.ALIGN_JUSTIFIED) {
				justifyBtn.setSelected(true);
			} else {
				leftBtn.setSelected(true);
			}
		}
		// vertical alignment
		int vertical = currObj.getPropertyValueInt("verticalAlignment");
		// Stored values 0 and 1 both mean top, 2 middle and 3 bottom; any other value leaves the
		// previous selection.
		if (vertical == 0 || vertical == 1) {
			topBtn.setSelected(true);
		} else if (vertical == 2) {
			middleBtn.setSelected(true);
		} else if (vertical == 3) {
			bottomBtn.setSelected(true);
		}
		// tracking
		Object trackingValue;
		// Same tracking-attribute check as in setSelectedObjects; when the attribute or its value
		// is missing the spinner shows 0.
		trackAttr = TextObject.getTrackingAttr();
		if (trackAttr != null)
			trackingValue = attrSet.getAttribute(trackAttr);
		else
			trackingValue = null;
		if (trackingValue != null) {
			trackingSpin.setValue((Float)trackingValue);
		} else {
			trackingSpin.setValue(0.0f);
		}
		// columns
		int columns = currObj.getPropertyValueInt("textColumns");
		// A stored 0 is shown as one column.
		if (columns == 0)
			columns = 1;
		columnsSpin.setValue(new Integer(columns));

		// color
		textColor = StyleConstants.getForeground(attrSet);

		// leading
		if (!bEditTextOnCanvas) {
			int value = currObj.getPropertyValueInt("leading");
			lineSpaceSpin.setValue(new Integer(value));
		} else {
			// In canvas mode the leading property holds tenths, so a stored 15 shows as 1.5;
			// without it, the first paragraph's LineSpacing is used, and a null there leaves the
			// spinner unchanged.
			Float spacing = (float)TextObject.DEFAULT_FONTLEADING;
			if (currObj.getPropertyValue("leading") != null) {
				int value = currObj.getPropertyValueInt("leading");
				spacing = value/10.0f;
			} else {
				attrSet = doc.getParagraphElement(0).getAttributes();
				spacing = (Float) attrSet.getAttribute(StyleConstants.LineSpacing);
			}
			if (spacing != null) {
				lineSpaceSpin.setValue(spacing);
			}
		}
		tEditor.setProcessingEvent(false);	// turn back on
	} 

	/**
	 * commitEdit throws ParseException on unparsable text, which skips the slider sync; any source
	 * other than rotationFld is treated as the opacity field. Focus then goes to the main frame
	 * unless it is moving to another formatted field.
	 */
	public void focusLost(FocusEvent pEvent) {
		JFormattedTextField jftf = (JFormattedTextField) pEvent.getSource();
		try {
			jftf.commitEdit();
			if (jftf == rotationFld)
				this.doRotation();
			else
				this.doOpacity();
		} catch (ParseException pe) {/* Invalid edit */
		}
		Component opposite = pEvent.getOppositeComponent();
		if (opposite != null && !(opposite instanceof JFormattedTextField)) {
			Builder.mainDialog.getFrame().requestFocus();
		}
	}

	/**
	 * The select-all is queued to run after the focus events already pending have been handled.
	 */
	public void focusGained(final FocusEvent pEvent) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JFormattedTextField jftf = (JFormattedTextField) pEvent
						.getSource();
				jftf.selectAll();
			}
		});
	}

	public void actionPerformed(ActionEvent pEvent) {
		Object source = pEvent.getSource();
		if (source == rotationFld) {
			this.doRotation();
		} else if (source == opacityFld) {
			this.doOpacity();
		} else if (source == fontList) {
			// The combo is drawn in the selected font only if that font can display its own name,
			// which canDisplayUpTo reports as -1; otherwise it falls back to the look-and-feel
			// List.font.
			String name = (String) fontList.getSelectedItem();
			Font font = Font.decode(name + "-PLAIN-17");
			if (font.canDisplayUpTo(name) == -1) {
				fontList.setFont(font);
			} else {
				fontList.setFont(UIManager.getFont("List.font"));
			}
		} else {
			// Every other source lands here; after each, whether or not it matched a branch, the
			// project is marked dirty and the canvas re-rendered.
			TextObject currObj = null;
			if (currObjs != null && currObjs.size() > 0) {
				currObj = (TextObject) currObjs.get(0);
			}

			// The undo records the old angle before it changes; the slider is the angle's source
			// here.
			if (source == rotateLeftBtn) {
				int rotation = rotationSlider.getValue();
				// save the undo
				Builder.mainDialog.getUndo().postEdit(new Undo_Rotation(currObj, rotation));
				// Turning left keeps the angle within -180 to 180: -120 becomes -210, then 150.
				rotation -= 90;
				if (rotation < -180) {
					rotation += 360;
				}
				// save the new state
				currObj.adjustRotation(rotation);
				setTextEditObject(currObj);
			} else if (source == rotateRightBtn) {
				int rotation = rotationSlider.getValue();
				// save the undo
				Builder.mainDialog.getUndo().postEdit(new Undo_Rotation(currObj, rotation));
				// Turning right wraps the other way: 120 becomes 210, then -150.
				rotation += 90;
				if (rotation > 180) {
					rotation -= 360;
				}
				// save the new state
				currObj.adjustRotation(rotation);
				setTextEditObject(currObj);
			} else if (source == blackObjBtn) {
				// set text color only
				textColor = Color.BLACK;
				StyleEditor.INSTANCE.setTextColor(textColor);
			} else if (source == whiteObjBtn) {
				// set text color only
				textColor = Color.WHITE;
				StyleEditor.INSTANCE.setTextColor(textColor);
			} else if (source == flipHorizBtn) {
				// add the undo and flip each object
				Undo_ObjectsProperty undo = null;
				// One undo edit collects every object's previous mirror value so a single undo
				// restores the whole selection; each flag is then toggled on its own, so mixed
				// states stay mixed.
				for (PageObject obj : currObjs) {
					currObj = (TextObject) obj;
					if (undo == null)
						undo = new Undo_ObjectsProperty(currObj,"Horizontal Flip","mirror",currObj.getPropertyValueBoolean("mirror"));
					else
						undo.addElement(currObj, currObj.getPropertyValueBoolean("mirror"));
					currObj.setPropertyValueBoolean("mirror", !currObj.getPropertyValueBoolean("mirror"));
				}
				if (undo != null)
					Builder.mainDialog.getUndo().postEdit(undo);
			} else if (source == flipVertBtn) {
				// add the undo and flip each object
				Undo_ObjectsProperty undo = null;
				for (PageObject obj : currObjs) {
					currObj = (TextObject) obj;
					if (undo == null)
						undo = new Undo_ObjectsProperty(currObj,"Vertical Flip","flip",currObj.getPropertyValueBoolean("flip"));
					else
						undo.addElement(currObj, currObj.getPropertyValueBoolean("flip"));
					currObj.setPropertyValueBoolean("flip", !currObj.getPropertyValueBoolean("flip"));
				}
				if (undo != null)
					Builder.mainDialog.getUndo().postEdit(undo);
			}

			// After a flip loop currObj is the last object, so only that object's parent component
			// is marked for redraw.
			Builder.mainDialog.setProjectDirty();
			if (currObj != null) {
				currObj.getParentComponent().redraw = true;
			}
			Builder.mainDialog.getCanvas().render();
		}
	}

	/**
	 * Passes a null selection, which disables every control and sets currObjs to null.
	 */
	public void setCurrentPage(ProjectComponent pc) {
		this.setSelectedObject(null);
	}
	
	/**
	 * Needs one alignment button to be selected, since getSelection returns null when none is.
	 */
	public int getAlignment(){
		int align = StyleConstants.ALIGN_LEFT;
		String action = alignmentGroup.getSelection().getActionCommand();
		if (action.compareTo("Center")==0) {
			align = StyleConstants.ALIGN_CENTER;
		} else if (action.compareTo("Right")==0) {
			align = StyleConstants.ALIGN_RIGHT;
		} else if (action.compareTo("Justify")==0) {
			align = StyleConstants.ALIGN_JUSTIFIED;
		}			
		return align;
	}
	
	/**
	 * Values other than the four StyleConstants alignments leave the selection unchanged.
	 */
	public void setAlignment(int alignment){
		StyleEditor.INSTANCE.setProcessingEvent(true);
		switch (alignment) {
		case StyleConstants.ALIGN_LEFT:
			leftBtn.setSelected(true);		
			break;
		case StyleConstants.ALIGN_CENTER:
			centerBtn.setSelected(true);
			break;
		case StyleConstants.ALIGN_RIGHT:
			rightBtn.setSelected(true);		
			break;
		case StyleConstants.ALIGN_JUSTIFIED:
			justifyBtn.setSelected(true);		
			break;
		default:
			break;
		}
		StyleEditor.INSTANCE.setProcessingEvent(false);
	}

	/**
	 * The cast must match the spinner model for the current mode, Integer without on-canvas
	 * editing and Float with it.
	 */
	public float getLineSpacing() {
		if (!bEditTextOnCanvas) {
			return ((Integer)lineSpaceSpin.getValue()).floatValue();
		}
		return ((Float)lineSpaceSpin.getValue());
	}

	public boolean isBold(){
		return boldBtn.isSelected();
	}
	
	public void setBold(boolean bold){
		StyleEditor.INSTANCE.setProcessingEvent(true);
		boldBtn.setSelected(bold);
		StyleEditor.INSTANCE.setProcessingEvent(false);
	}
	
	public boolean isUnderlined(){
		return underlineBtn.isSelected();
	}
	
	public void setUnderlined(boolean underlined){
		StyleEditor.INSTANCE.setProcessingEvent(true);
		underlineBtn.setSelected(underlined);
		StyleEditor.INSTANCE.setProcessingEvent(false);
	}
	
	public boolean isItalic(){
		return italicBtn.isSelected();
	}

	public void setItalic(boolean italic){
		StyleEditor.INSTANCE.setProcessingEvent(true);
		italicBtn.setSelected(italic);
		StyleEditor.INSTANCE.setProcessingEvent(false);
	}

	public boolean isBulleted(){
		return bulletBtn.isSelected();
	}
	
	public void setBulleted(boolean bulleted){
		StyleEditor.INSTANCE.setProcessingEvent(true);
		bulletBtn.setSelected(bulleted);
		StyleEditor.INSTANCE.setProcessingEvent(false);
	}
	
	public String getFontFamily(){
		return (String)fontList.getSelectedItem();
	}

	public void setFontFamily(String fontname) {
		logger.debug("Setting font name to " + fontname);
		StyleEditor.INSTANCE.setProcessingEvent(true);
		fontList.setSelectedItem(fontname);
		StyleEditor.INSTANCE.setProcessingEvent(false);
	}

	/**
	 * Falls back from the combo's selection to the saved fontSize pref, then to the default font's
	 * size.
	 */
	public String getFontSize(){
		String sizeStr = (String)sizeCombo.getSelectedItem();
		if (sizeStr != null)
			return sizeStr;
		String str = Prefs.getInstance().getProperty("fontSize");
		if (str != null)
			return str;
		return String.valueOf(TextObject.DEFAULT_FONT.getSize());
	}

	public void setFontSize(String size){
		StyleEditor.INSTANCE.setProcessingEvent(true);
		sizeCombo.setSelectedItem(size);
		StyleEditor.INSTANCE.setProcessingEvent(false);
	}

	public float getTracking(){
		Float trackingValue = ((Float)trackingSpin.getValue());
		return trackingValue.floatValue();
	}

	public void setTracking(Float value){
		trackingSpin.setValue(value);
	}

	public int getColumns(){
		Integer colVal = ((Integer)columnsSpin.getValue());
		return colVal.intValue();
	}

	public void setColumns(Integer value){
		columnsSpin.setValue(value);
	}

	public Color getFontColor(){
		return textColor;
	}
	
	public void setFontColor(Color color){
		textColor = color;
	}
	
	/**
	 * Encodes style as the Prefs reader expects: bold 1, italic 2, underline 4, so bold underlined
	 * text saves 5. Justified maps to SwingConstants.LEFT like left, and getFontColor must be
	 * non-null here.
	 */
	public void saveAsDefault(){
		// first the attribute set
		int style = 0;
		if (this.isBold()) {
			style |= Font.BOLD;
		}
		if (this.isItalic()) {
			style |= Font.ITALIC;
		}
		// bit 4 marks underline
		if (this.isUnderlined()) {
			style |= 4;
		}
		int alignment = SwingConstants.LEFT;
		if (getAlignment() == StyleConstants.ALIGN_CENTER)
			alignment = SwingConstants.CENTER;
		else if (getAlignment() == StyleConstants.ALIGN_RIGHT)
			alignment = SwingConstants.RIGHT;
		Prefs prefs = Prefs.getInstance();
		prefs.setProperty("fontName", String.valueOf(getFontFamily()));
		prefs.setProperty("fontSize", String.valueOf(getFontSize()));
		prefs.setProperty("fontStyle", String.valueOf(style));
		prefs.setProperty("fontColor", String.valueOf(getFontColor().getRGB()));
		prefs.setProperty("fontAlignment", String.valueOf(alignment));
		// In integer mode a spacing of 15 saves as "15.0", which the reader rounds back to 15.
		prefs.setProperty("leading", String.valueOf(getLineSpacing()));
	}

	/**
	 *  Handle tab key used to take focus away from formatted text field
	 */
	public class TabKeyHandler extends KeyAdapter {
		/**
		 * Moving focus to the main frame takes it out of the formatted field, so focusLost runs
		 * and commits the edit.
		 */
		public void keyPressed(KeyEvent pEvent) {
			if (pEvent.getKeyCode() == KeyEvent.VK_TAB) {
				Builder.mainDialog.getFrame().requestFocus();
			}
		}
	}
	
	/**
	 * Clicks the bold, italic, underline, left, center or right button when its shortcut is pressed
	 */
	public class KeyHandlerAction extends AbstractAction{

		/**
		 * Acts only while there is a current selection whose first object is selected; doClick
		 * runs the button's own listeners as a real click would, then the canvas is re-rendered.
		 */
		public void actionPerformed(ActionEvent pEvent) {
			if (currObjs != null && !currObjs.isEmpty() && currObjs.get(0).isSelected()) {
				AbstractButton button = (AbstractButton)pEvent.getSource();
				button.doClick();
				Builder.mainDialog.getCanvas().render();
		      }
		}
		
	}

}
