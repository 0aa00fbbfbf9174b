/*
 * Builds the side panel that edits the style of one or more selected headline objects
 * (TextArtObject). It covers text, overall opacity, rotation, font, fill, stroke, bevel, shadow,
 * 3D edges and shape warps. Construction builds every widget once. setSelectedObjects narrows the
 * canvas selection to headlines and enables or disables the controls; setEditObjects then copies
 * the first headline's properties into the widgets with StyleEditor.INSTANCE's processing flag
 * raised, so the listeners ignore those programmatic changes. User changes run from sliders,
 * spinners, combos and buttons into property writes on each object in textArtObjects. Each change
 * is bundled into an undo edit posted to the main dialog, followed by a redraw mark, a canvas
 * render and a dirty flag.
 */
package com.gallarel.framework.ui.ccControls;

import com.gallarel.dlog.MMColorChooser;
import com.gallarel.dlog.TextImageDialog;
import com.gallarel.event.ProjectEvent;
import com.gallarel.framework.AppFrame;
import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.framework.StyleEditor;
import com.gallarel.framework.ui.GalleryPanel;
import com.gallarel.framework.ui.ResourcesPanel;
import com.gallarel.framework.ui.SRWindowsSlider;
import com.gallarel.model.GroupObject;
import com.gallarel.model.PageObject;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.ProjectUtils;
import com.gallarel.model.TextArtObject.FILL_TYPE;
import com.gallarel.model.TextArtObject.TEXTURE_FILTER;
import com.gallarel.model.TextArtObject;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.AddImageAction;
import com.gallarel.ui.actions.AddTextArtAction;
import com.gallarel.ui.undo.Undo_MoveEdit;
import com.gallarel.ui.undo.Undo_ObjectsAttrEdit;
import com.gallarel.ui.undo.Undo_ObjectsProperty;
import com.gallarel.ui.undo.Undo_OpacityEdit;
import com.gallarel.ui.undo.Undo_PropertyEdit;
import com.gallarel.ui.undo.Undo_Rotation;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.Prefs;
import com.gallarel.util.Res;
import com.gallarel.util.UsableFileFilter;
import com.gallarel.util.Utility;
import com.jhlabs.image.BrushedMetalFilter;
import com.jidesoft.swing.SearchableUtils;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.MouseInputAdapter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.undo.CompoundEdit;
import org.apache.batik.ext.awt.MultipleGradientPaint;
import org.apache.log4j.Logger;
import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;
import org.jdesktop.swingx.JXButton;
import org.jdesktop.swingx.JXLabel;
import org.jdesktop.swingx.JXPanel;
import org.jdesktop.swingx.icon.EmptyIcon;
import org.jdesktop.swingx.painter.AbstractAreaPainter;
import org.jdesktop.swingx.painter.AbstractLayoutPainter;
import org.jdesktop.swingx.painter.CompoundPainter;
import org.jdesktop.swingx.painter.ImagePainter;
import org.jdesktop.swingx.painter.PainterIcon;
import org.jdesktop.swingx.painter.RectanglePainter;

/**
 * Serves as the ActionListener for the formatted fields, combo boxes and colour/image buttons, and
 * as the ListSelectionListener for the texture grid. actionPerformed tells sources apart by
 * identity or by action command. A new control wired with addActionListener(this) needs its own
 * branch there; without one, the click only reaches the shared redraw at the end of that method.
 */
public class TextArtControls extends JPanel implements ccControlsInterface, ActionListener, ListSelectionListener {

	protected static Logger logger = Logger.getLogger(TextArtControls.class);

	/**
	 * Dialog supplied at construction. The code uses it for the look-and-feel helpers, dialog
	 * manager, frame, undo manager and canvas, alongside the static Builder.mainDialog used by
	 * many listeners.
	 */
	protected MainDialog app;
	protected JButton addArtBtn;
	protected JTextArea textArea;

	/**
	 * First entry of textArtObjects once setEditObjects has run, and null whenever
	 * setSelectedObjects rejects the selection. Text editing, rotation, image fill, image
	 * positioning and the glow colour seed read this single object rather than the list. That is
	 * why setSelectedObjects disables the text, rotation and image controls for multi-object
	 * selections.
	 */
	protected TextArtObject textArtObj;
	/**
	 * Headlines that the style listeners loop over and write to. It is replaced on each accepted
	 * selection and set to null when the selection is empty or locked. The listeners iterate it
	 * without a null check, relying on setSelectedObjects having disabled their controls in that
	 * case.
	 */
	protected List<PageObject> textArtObjects;
	/**
	 * Kept in a field so disableTextListener and enableTextListener can detach and reattach the
	 * same instance around programmatic text changes. Without that, setting the text area's text
	 * would be copied straight back into the object's document and mark it modified.
	 */
	protected DocumentListener textArtDocumentListener;

	protected JComboBox fontList;
	/**
	 * Renderer handed in by the caller for the font combo; this class installs it as it is and
	 * does not build one of its own.
	 */
	protected ListCellRenderer fontListCellRenderer;

	protected JSlider opacitySlider;
	protected JFormattedTextField opacityField;
	protected JFormattedTextField rotationField;
	protected JFormattedTextField fillOpacityField;
	protected JSlider rotationSlider;
	protected JComboBox sizeCombo;
	protected JSpinner lineSpaceSpin;

	protected JToggleButton boldBtn;
	protected JToggleButton italicBtn;
	protected JToggleButton underlineBtn;

	protected JCheckBox enableFillCheck;
	protected JComboBox fillTypeCombo;
	protected JSlider fillOpacitySlider;
	protected JLabel fillTypeLabel;
	protected JLabel fillOpacityLabel;

	protected JButton solidFillBtn;
	protected JButton gradientFillBtn;
	protected JButton imageFillBtn;
	protected JButton imageEditBtn;

	/**
	 * Card panel whose cards are keyed by FILL_TYPE constant names. The visible card is switched
	 * with CardLayout.show using the selected type's name(), so card names and enum names have to
	 * stay in step.
	 */
	protected JPanel fillTypeOptions;

	protected RectanglePainter solidColorPreviewPainter;
	protected RectanglePainter gradientPreviewPainter;
	protected ImagePainter imageFillPreviewPainter;
	protected JTable textureTable;
	/**
	 * Size of the colour preview icons, 40 x 40 pixels. Gradients are re-scaled to a rectangle of
	 * this size before previewing, and the image-fill thumbnail and its panel use twice each
	 * dimension, 80 x 80.
	 */
	protected Dimension previewPanelSize = new Dimension(40,40);

	protected JCheckBox enableStrokeCheck;
	protected JLabel strokeFillTypeLabel;
	protected JComboBox strokeFillTypeCombo;
	protected JLabel strokeOpacityLabel;
	protected JFormattedTextField strokeOpacityField;
	protected JSlider strokeOpacitySlider;
	protected JPanel strokeFillTypeOptions;
	protected JLabel strokeWidthLabel;
	protected JFormattedTextField strokeWidthField;
	protected JSlider strokeWidthSlider;
	protected JCheckBox enableBevelCheck;
	protected JLabel bevelShapeLabel;
	protected JComboBox bevelShapeCombo;
	protected JLabel bevelHeightLabel;
	protected JFormattedTextField bevelHeightField;
	protected JSlider bevelHeightSlider;
	protected JLabel bevelSoftnessLabel;
	protected JFormattedTextField bevelSoftnessField;
	protected JSlider bevelSoftnessSlider;
	protected JButton strokeSolidFillBtn;
	protected RectanglePainter strokeSolidColorPreviewPainter;
	protected JButton strokeGradientFillBtn;
	protected RectanglePainter strokeGradientPreviewPainter;
	protected JButton strokeNeonEdgeFillBtn;
	protected RectanglePainter strokeNeonEdgePreviewPainter;
	protected JButton strokeNeonCenterFillBtn;
	protected RectanglePainter strokeNeonCenterPreviewPainter;
	protected JButton strokeGlowFillBtn;
	protected RectanglePainter strokeGlowPreviewPainter;

	protected JCheckBox enableShadowCheck;
	protected JLabel shadowOpacityLabel;
	protected JFormattedTextField shadowOpacityField;
	protected JSlider shadowOpacitySlider;
	protected JSpinner xOffsetSpin;
	protected JSpinner yOffsetSpin;
	protected JLabel shadowBlurLabel;
	protected JFormattedTextField shadowBlurField;
	protected JSlider shadowBlurSlider;
	protected JButton shadowFillBtn;
	protected RectanglePainter shadowColorPreviewPainter;


	protected JCheckBox enableShapeCheck;
	protected JLabel shapeTypeLabel;
	protected JComboBox shapeTypeCombo;
	/**
	 * Card panel for the shape options, keyed by SHAPE_TYPE constant names in the same way as the
	 * fill and stroke cards.
	 */
	protected JPanel shapeTypeOptions;
	protected JLabel shapeArcAngleLabel;
	protected JFormattedTextField shapeArcAngleField;
	protected JSlider shapeArcAngleSlider;
	protected JButton shapeArcDownBtn;
	protected JLabel shapeShearXLabel;
	protected JFormattedTextField shapeShearXField;
	protected JSlider shapeShearXSlider;
	protected JLabel shapeShearYLabel;
	protected JFormattedTextField shapeShearYField;
	protected JSlider shapeShearYSlider;
	protected JLabel shapeWaveHeightLabel;
	protected JFormattedTextField shapeWaveHeightField;
	protected JSlider shapeWaveHeightSlider;

	/**
	 * Single listener shared by the colour and image buttons. It only swaps the cursor to a hand
	 * on entry and back to the default on exit.
	 */
	protected MouseHoverListener mouseHoverListener;
	protected JCheckBox enableThreeDCheck;
	protected JSlider x3DOffset;
	protected JSlider y3DOffset;
	protected JButton threeDEdgeColorBtn;
	protected RectanglePainter threeDEdgeColorPainter;

	/**
	 * These fields are filled by ResourceInjector.inject in the constructor. Every panel builder
	 * reads labelColor and labelFont, so injection has to happen before initComponents runs or the
	 * widgets would get null colours and fonts.
	 */
	@InjectedResource(key = "TextArtControls.labelColor")
	protected Color labelColor;
	@InjectedResource(key = "TextArtControls.labelFont")
	protected Font labelFont;
	@InjectedResource(key = "controlPanel.fieldColor")
	protected Color panelFieldColor;
	@InjectedResource(key = "controlPanel.fieldBorder")
	protected Color panelFieldBorder;

	/**
	 * Stores the dialog and renderer, injects resources and creates the shared hover listener
	 * before building the widgets, because the builders use all of them. A failure while building
	 * is passed to ErrorHandler instead of propagating, so the panel may be left partly built with
	 * some control fields still null.
	 */
	public TextArtControls(MainDialog pApp, ListCellRenderer pFontListCellRenderer) {
		this.app = pApp;
		this.fontListCellRenderer = pFontListCellRenderer;
		ResourceInjector.get().inject(true, this);
		mouseHoverListener = new MouseHoverListener();
		try {
			initComponents();
		} catch (Exception e) {
			ErrorHandler.handleError(e);
		}
	}

	protected void initComponents() throws Exception {
		// Transparent border layout whose centre holds the whole contents panel, letting the
		// host's background show through.
		this.setLayout(new BorderLayout());
		this.setOpaque(false);
		add(getContentsPanel(), BorderLayout.CENTER);
	}

	/**
	 * Gives clickable preview buttons a hand cursor while the pointer is over them.
	 */
	protected class MouseHoverListener extends MouseInputAdapter {
		@Override
		public void mouseEntered(MouseEvent e) {
			e.getComponent().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		}
		@Override
		public void mouseExited(MouseEvent e) {
			e.getComponent().setCursor(Cursor.getDefaultCursor());
		}
	}


	/**
	 * Focus handler used by the rotation field alone. It differs from
	 * FormattedTextFieldFocusListener by routing the committed value through doRotation, which
	 * moves the rotation slider.
	 */
	public class RotationFieldFocusListener implements FocusListener
		{
			public void focusGained(final FocusEvent e)
				{
				// Selecting the text is deferred to the event queue so it runs after the field has
				// finished its own focus-gained handling, which would otherwise reset the
				// selection. The user can then type straight over the old number.
				SwingUtilities.invokeLater(new Runnable()
					{
					public void run()
						{
						( (JFormattedTextField) e.getSource() ).selectAll();
						}
					});
				}

			public void focusLost(final FocusEvent e)
				{
				JFormattedTextField jftf = (JFormattedTextField) e.getSource();
				// commitEdit throws ParseException for text the integer format cannot read. The
				// exception is dropped, so the field keeps its last valid value and doRotation is
				// not reached. On success doRotation moves the slider, and the slider's listener
				// applies the angle and records undo.
				try { jftf.commitEdit(); logger.debug("Rotation field focus lost"); doRotation(); } catch (ParseException e1) { }
				
				logger.debug("Main frame requesting focus.");
				// Focus is handed back to the main frame whenever this field loses focus, whether
				// the commit succeeded or not.
				Builder.mainDialog.getFrame().requestFocus();
				}
		}
		
	/**
	 * Makes Tab leave a numeric field by focusing the main frame rather than moving to the next
	 * component. The focus change in turn fires the field's focus-lost handler, which commits the
	 * value.
	 */
	public class TabKeyHandler extends KeyAdapter
		{
			public void keyPressed(KeyEvent pEvent) 
				{ 
				if (pEvent.getKeyCode() == KeyEvent.VK_TAB)
					{
					logger.debug("Tab key pressed");
					Builder.mainDialog.getFrame().requestFocus();
					}
				}
		}
	
		/**
		 * Each gallery wraps one panel builder in a GalleryPanel with a zero preferred size.
		 * Constructing a gallery runs its builder, which is what assigns the control fields. All
		 * six galleries must therefore exist before setSelectedObjects or setEditObjects touch
		 * those fields.
		 */
		protected class FontGallery extends GalleryPanel
			{
			public FontGallery (MainDialog pApp) throws Exception
				{ super(pApp, "Font Options", false, "", new Dimension(0, 0), ""); contents.add(getFontPanel(), BorderLayout.CENTER); }
			}
	
		protected class FillGallery extends GalleryPanel
			{
			public FillGallery (MainDialog pApp) throws Exception
				{ super(pApp, "Fill Options", false, "", new Dimension(0, 0), ""); contents.add(getFillPanel(), BorderLayout.CENTER); }
			}
	
		protected class StrokeGallery extends GalleryPanel
			{
			public StrokeGallery (MainDialog pApp) throws Exception
				{ super(pApp, "Stroke Options", false, "", new Dimension(0, 0), ""); contents.add(getStrokePanel(), BorderLayout.CENTER); }
			}
	
		protected class BevelGallery extends GalleryPanel
			{
			public BevelGallery (MainDialog pApp) 
				{ super(pApp, "Bevel Options", false, "", new Dimension(0, 0), ""); contents.add(getBevelPanel(), BorderLayout.CENTER); }
			}
	
		protected class ShadowGallery extends GalleryPanel
			{
			/**
			 * The shadow gallery stacks two builders: the shadow options in the centre and the 3D
			 * options below them.
			 */
			public ShadowGallery (MainDialog pApp) throws Exception
				{ super(pApp, "Shadow Options", false, "", new Dimension(0, 0), ""); contents.add(getShadowPanel(), BorderLayout.CENTER); contents.add(get3DPanel(), BorderLayout.SOUTH); }
			}
	
		protected class ShapeGallery extends GalleryPanel
			{
			public ShapeGallery (MainDialog pApp) throws Exception
				{ super(pApp, "Shape Options", false, "", new Dimension(0, 0), ""); contents.add(getShapePanel(), BorderLayout.CENTER); }
			}
	
		/**
		 * Builds the panel holding the text art controls.
		 * 
		 * @return javax.swing.JPanel
		 */
		protected JPanel getContentsPanel() throws Exception
		{
//		========================================================================== 
//		Add new text art button 
//		========================================================================== 
		JPanel contents = new JPanel(new GridBagLayout());
		// Rows are stacked with a running gridy counter. The add button takes the first row with
		// default constraints, and every later block increments the counter before it is added.
		contents.setOpaque(false);
		contents.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		
		addArtBtn = new JButton("<html><center>Add<br>Headline</center></html>");
		// On Windows only the content fill is switched off; elsewhere the button is made
		// transparent and its border hidden. In both cases the icons alone carry the look.
		if (Utility.isWindowsOS()) addArtBtn.setContentAreaFilled(false);
		else { addArtBtn.setOpaque(false); addArtBtn.setBorderPainted(false); }
		addArtBtn.setIcon(Utility.injectIcon("CP_addTextArt"));
		addArtBtn.setRolloverIcon(Utility.injectIcon("CP_addTextArtOver"));
		addArtBtn.setPressedIcon(Utility.injectIcon("CP_addTextArtPressed"));
		addArtBtn.setIconTextGap(2);
		addArtBtn.setFont(labelFont);
		addArtBtn.setForeground(labelColor);
		addArtBtn.setVerticalTextPosition(SwingConstants.TOP);
		addArtBtn.setHorizontalTextPosition(SwingConstants.CENTER);
		addArtBtn.setMargin(app.getLookAndFeel().getButtonInsets());
		addArtBtn.setFocusPainted(false);
		addArtBtn.setActionCommand(StyleEditor.ADDTEXTART);
		addArtBtn.addActionListener(
			new ActionListener()
				{
				public void actionPerformed (ActionEvent e)
					{
					// The add action runs on a later event-queue turn, after this click has
					// finished processing.
					SwingUtilities.invokeLater(
						new Runnable()
							{
							public void run() { ((AddTextArtAction) ActionFactory.getAction(AddTextArtAction.class)).doAction(); }
							} );
					}
				} );
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.insets = new Insets(0, 0, 10, 0);
		contents.add(addArtBtn, gbc);
		
//		========================================================================== 
//		Create text labels and attach listeners 
//		==========================================================================
		int gridy = 1;
//		text to display label
		JLabel textLbl = new JLabel(Res.get("TextArt.textLabel"));
		textLbl.setFont(labelFont);
		textLbl.setForeground(labelColor);
		gbc = new GridBagConstraints();
		gbc.gridy = gridy;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.insets = new Insets(0, 0, 2, 0);
		contents.add(textLbl, gbc);
//		text box
		textArtDocumentListener = this.getTextArtDocumentListener();
		// The text area owns its own DefaultStyledDocument. TextArtDocumentListener mirrors edits
		// made here into the selected object's separate document, so the two documents are kept in
		// step by hand rather than shared.
		textArea = new JTextArea(new DefaultStyledDocument());
		textArea.getDocument().addDocumentListener(textArtDocumentListener);
		JScrollPane textScroll = new JScrollPane(textArea);
		// A fixed preferred size of 200 x 35 keeps the box short; longer text scrolls inside the
		// scroll pane.
		textScroll.setPreferredSize(new Dimension(200, 35));
		gbc = new GridBagConstraints();
		gridy++;
		gbc.gridy = gridy;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(0, 0, 10, 0);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		contents.add(textScroll, gbc);
		
//		========================================================================== 
//		Create opacity label, text field and slider 
//		==========================================================================
		JLabel opacityLabel = new JLabel("Opacity");
		opacityLabel.setFont(labelFont);
		opacityLabel.setForeground(labelColor);
		// Integer-only format capped at three integer digits, shared by the opacity and rotation
		// fields. Values such as 100 or -180 fit within that limit.
		NumberFormat numberFormat = NumberFormat.getIntegerInstance();
		numberFormat.setMaximumIntegerDigits(3);
		opacityField = new JFormattedTextField(numberFormat);
		opacityField.setBorder(
				BorderFactory.createCompoundBorder(
						BorderFactory.createLineBorder(labelColor, 1), 
						BorderFactory.createEmptyBorder(2, 2, 2, 2)));
		opacityField.setHorizontalAlignment(SwingConstants.CENTER);
		// Starts at 100 to match the slider's initial full opacity.
		opacityField.setValue(new Integer(100));
		opacityField.setFont(labelFont);
		opacityField.setForeground(labelColor);
		// Three routes commit a typed value. Focus loss goes through
		// FormattedTextFieldFocusListener, Enter goes through actionPerformed to doOpacity, and
		// Tab goes through TabKeyHandler, which moves focus away and so triggers the focus-loss
		// path.
		opacityField.addFocusListener(new FormattedTextFieldFocusListener());
		opacityField.addActionListener(this);
		opacityField.addKeyListener(new TabKeyHandler());
		Box opacityBox = Box.createHorizontalBox();
		opacityBox.add(opacityLabel);
		opacityBox.add(Box.createHorizontalGlue());
		opacityBox.add(Box.createHorizontalStrut(70));
		opacityBox.add(opacityField);
		gbc = new GridBagConstraints();
		gridy++;
		gbc.gridy = gridy;
		gbc.anchor = GridBagConstraints.EAST;
		contents.add(opacityBox, gbc);
		
		// Windows gets the project's own slider subclass; other platforms use a plain JSlider.
		// Both keep the default 0 to 100 range, which matches percent opacity.
		opacitySlider = Utility.isWindowsOS() ? new SRWindowsSlider() : new JSlider();
		opacitySlider.setOpaque(false);
		opacitySlider.setValue(100);
		opacitySlider.setMajorTickSpacing(10);
		opacitySlider.setMinorTickSpacing(5);
		opacitySlider.setSnapToTicks(false);
		opacitySlider.setPaintLabels(true);
		opacitySlider.setPaintTicks(true);
		opacitySlider.setFocusable(false);
		// The look-and-feel helper paints tick labels every 20 units in the label font.
		app.getLookAndFeel().setJSliderLabels(opacitySlider, labelFont, 20);
		opacitySlider.addChangeListener(
				new ChangeListener()
				{
				public void stateChanged (ChangeEvent e)
					{
					// The processing flag is raised while setEditObjects loads values into the
					// widgets. Skipping here keeps those programmatic changes from being written
					// back to the objects and from creating undo entries.
					if (!StyleEditor.INSTANCE.isProcessingEvent())
						{
						JSlider slider = (JSlider) e.getSource();
						int opacity=slider.getValue();
						// The field mirrors the slider on every change, including mid-drag, so the
						// number tracks the thumb.
						opacityField.setText(String.valueOf(opacity));
						// Objects change only when the drag ends. One drag therefore produces a
						// single undo entry and one render, instead of one per intermediate value.
						if (!slider.getValueIsAdjusting())
							{
							Undo_OpacityEdit undo = null;
							for (PageObject currObj : textArtObjects)
								{
								// Captures the previous opacity for undo. When the property is
								// absent the recorded value is 1.0, fully opaque.
								float val=(float)currObj.getPropertyValueDouble("imageopacity");
								if (currObj.getPropertyValue("imageopacity")==null) val=1.0f;
								// The first object creates the undo edit and later ones are
								// appended to it, so one undo step restores every object in the
								// selection.
								if (undo==null) undo = new Undo_OpacityEdit(currObj, val);
								else undo.addElement(currObj, val);
								// Percent to fraction: a slider value of 75 is stored as 0.75.
								float imageOpacity=(float)opacity/(float)100;
								currObj.setPropertyValueDouble("imageopacity", imageOpacity);
								currObj.getParentComponent().redraw = true;
								}
							// The edit is still null only when the loop ran zero times. In that
							// case nothing is posted, rendered or dirtied.
							if (undo!=null)
								{
				//		Register the undo object on the undo stack
								Builder.mainDialog.getUndo().postEdit(undo);
								Builder.mainDialog.getCanvas().render();
								Builder.mainDialog.setProjectDirty();
								}
							}
						}
					}
				});
		gbc = new GridBagConstraints();
		gridy++;
		gbc.gridy = gridy;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(0, 0, 10, 0);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		contents.add(opacitySlider, gbc);
		
//		========================================================================== 
//		Create rotation label, text field and slider 
//		==========================================================================
		JLabel rotationLabel = new JLabel("Rotation");
		rotationLabel.setFont(labelFont);
		rotationLabel.setForeground(labelColor);
		rotationField = new JFormattedTextField(numberFormat);
		rotationField.setBorder(
				BorderFactory.createCompoundBorder(
						BorderFactory.createLineBorder(labelColor, 1), 
						BorderFactory.createEmptyBorder(2, 2, 2, 2)));
		rotationField.setHorizontalAlignment(SwingConstants.CENTER);
		rotationField.setValue(new Integer(0));
		rotationField.setFont(labelFont);
		rotationField.setForeground(labelColor);
		rotationField.addFocusListener(new RotationFieldFocusListener());
		rotationField.addActionListener(this);
		rotationField.addKeyListener(new TabKeyHandler());
		Utility.equalSizes(new JComponent[] {opacityField, rotationField});
		Box rotationBox = Box.createHorizontalBox();
		rotationBox.add(rotationLabel);
		rotationBox.add(Box.createHorizontalGlue());
		rotationBox.add(Box.createHorizontalStrut(70));
		rotationBox.add(rotationField);
		gbc = new GridBagConstraints();
		gridy++;
		gbc.gridy = gridy;
		gbc.anchor = GridBagConstraints.EAST;
		contents.add(rotationBox, gbc);
		
		// The range is set after the value of 0. Zero lies inside both the default 0..100 range
		// and the final -180..180 range, so the value is not clamped along the way.
		rotationSlider = Utility.isWindowsOS() ? new SRWindowsSlider() : new JSlider();
		rotationSlider.setMajorTickSpacing(45);
		rotationSlider.setMinorTickSpacing(15);
		rotationSlider.setSnapToTicks(false);
		rotationSlider.setValue(0);
		rotationSlider.setMaximum(180);
		rotationSlider.setMinimum(-180);
		rotationSlider.setPaintTicks(true);
		rotationSlider.setPaintLabels(true);
		rotationSlider.setOpaque(false);
		rotationSlider.setFocusable(false);
		// With a label spacing of 90 the labels fall at -180, -90, 0, 90 and 180.
		app.getLookAndFeel().setJSliderLabels(rotationSlider, labelFont, 90);
		rotationSlider.addChangeListener(
			new ChangeListener()
			{
			public void stateChanged (ChangeEvent e)
				{
				if (!StyleEditor.INSTANCE.isProcessingEvent())
					{
					JSlider slider = (JSlider) e.getSource();
					int rotation=slider.getValue();
					rotationField.setText(String.valueOf(rotation));
					if (!slider.getValueIsAdjusting()) 
						{
						// Rotation reads and writes textArtObj only. setSelectedObjects disables
						// this slider for multi-object selections, so here the first object is the
						// whole selection.
						int val=textArtObj.getPropertyValueInt("rotation");
						// An unchanged angle posts no undo and skips the redraw.
						if (rotation != val)
							{
				//		Register the undo object on the undo stack
							Builder.mainDialog.getUndo().postEdit(new Undo_Rotation(textArtObj, val));
							// The rotation is applied first and the shadow reset afterwards, so
							// the shadow is rebuilt for the new angle before the parent is marked
							// for redraw.
							textArtObj.adjustRotation(rotation);
							textArtObj.resetShadow();
							textArtObj.getParentComponent().redraw = true;
							Builder.mainDialog.getCanvas().render();
							Builder.mainDialog.setProjectDirty();
							}
						}
					}
				}
			});
		gbc = new GridBagConstraints();
		gridy++;
		gbc.gridy = gridy;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(0, 0, 10, 0);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		contents.add(rotationSlider, gbc);
		
//		========================================================================== 
//		Resource panel for galleries 
//		==========================================================================
		ResourcesPanel resourcesPanel = new ResourcesPanel(new JLabel(), app.getLookAndFeel(), 4)
			{
			protected void adjustPanelForPrefs()
				{
				// The expand box is hidden whenever preferences would otherwise show it.
				if (expandBox.isVisible()) expandBox.setVisible(false);
				}

			protected JComponent createHeader()
				{
				// The base header is reused, but its first child, the title label, is taken out,
				// retitled, stripped of its icon and click handler, and re-added between two glues
				// so it sits centred.
				JComponent resourceTitle = super.createHeader();
				Dimension dim = resourceTitle.getPreferredSize();
				// The header grows 5 px in height and the title 15 px in width.
				dim.height += 5;
				resourceTitle.setPreferredSize(dim);
				JLabel title = (JLabel) resourceTitle.getComponent(0);
				title.setText("Headline Style");
				title.setIcon(null);
				dim = title.getPreferredSize();
				dim.width += 15;
				title.setPreferredSize(dim);
				title.setHorizontalAlignment(SwingConstants.CENTER);
				title.removeMouseListener(mouseAdapter);
				resourceTitle.remove(0);
				resourceTitle.add(Box.createHorizontalGlue());
				resourceTitle.add(title);
				resourceTitle.add(Box.createHorizontalGlue());
				return resourceTitle;
				}

			// An empty box replaces the base footer.
			protected JComponent createFooter() { return Box.createHorizontalBox(); }

//		===========================================================================
//		Override add resource tabs to style the tab buttons with the
//		look and feel's button painter.
//		===========================================================================
			public AbstractButton addResourceTab (JXPanel resource, Icon icon, String id, String tooltip)
				{
				// A null icon becomes a 16 x 16 empty icon so that tab buttons keep the same
				// footprint.
				if (icon == null) icon = new EmptyIcon(16, 16);
				JXButton button = (JXButton) lookAndFeel.createButton("");
				button.setIcon(icon);
				// The toggle model and the shared buttonGroup make the tabs mutually exclusive and
				// keep the active tab shown as pressed.
				button.setModel(new JToggleButton.ToggleButtonModel());
				button.putClientProperty("RolloverKey", Boolean.TRUE);
				button.setMargin(new Insets(2, 4, 2, 4));
				if (Utility.isMacOS())
					{
					// Zeroing the margin first makes getInsets report the border alone; the second
					// margin subtracts that border and adds the wanted padding. For a border with
					// a top inset of 5, the top margin becomes -3, giving an effective 2 px of
					// padding.
					button.setMargin(new Insets(0, 0, 0, 0 ));
					button.setMargin(new Insets(-button.getInsets().top+2, -button.getInsets().left+4, -button.getInsets().bottom+2, -button.getInsets().right+4 ));
					}
				button.setToolTipText(tooltip);
				button.setActionCommand(id);
				// The look-and-feel painter is a CompoundPainter whose first two painters are cast
				// to a rectangle and a gloss painter. Both are set to style NONE so neither is
				// drawn for these tab buttons.
				CompoundPainter painters = (CompoundPainter) lookAndFeel.getButtonPainter(button.getPreferredSize().height );
				RectanglePainter rect = (RectanglePainter) painters.getPainters()[0];
				RectanglePainter gloss = (RectanglePainter) painters.getPainters()[1];
				rect.setStyle(AbstractAreaPainter.Style.NONE);
				gloss.setStyle(AbstractAreaPainter.Style.NONE);
				if (Utility.isWindowsOS()) rect.setInsets(new Insets(0, 1, 1, 1));
				button.setBackgroundPainter(painters);
				// Clicks go to the ResourcesPanel itself, which switches the visible card using
				// the button's action command id.
				button.addActionListener(this);
				buttonBox.add(button);
				// With a single tab the strip is hidden. When the second tab arrives, the strip
				// and every button in it are made visible.
				if (buttonBox.getComponentCount() <= 1)
					{
					button.setVisible(false);
					buttonBox.setVisible(false);
					}
				else
					{
					buttonBox.setVisible(true);
					Component buttons [] = buttonBox.getComponents();
					for (Component btn : buttons) btn.setVisible(true);
					}
				buttonGroup.add(button);
				// Resources start hidden and are added to the card container under their id;
				// setSelectedTab later reveals the chosen one.
				resource.setVisible(false);
				this.contents.add(resource, id );
				return (AbstractButton) button;
				}
			};
//		===========================================================================
//		Create the galleries and attach them to the resource panels
//		===========================================================================
		FontGallery fontGallery = new FontGallery(app);
		FillGallery fillGallery = new FillGallery(app);
		StrokeGallery strokeGallery = new StrokeGallery(app);
		BevelGallery bevelGallery = new BevelGallery(app);
		ShadowGallery shadowGallery = new ShadowGallery(app);
		ShapeGallery shapeGallery = new ShapeGallery(app);
		// The galleries are made the same size. The resources panel then gets the shared preferred
		// size plus 50 px of height for its header and tab strip.
		Utility.equalSizes(new JComponent [] {fontGallery, fillGallery, strokeGallery, bevelGallery, shadowGallery, shapeGallery});
		Dimension dim = fontGallery.getPreferredSize();
		dim.height = dim.height + 50;
		resourcesPanel.setPreferredSize(dim);
		resourcesPanel.addResourceTab(fontGallery, Utility.injectIcon("CP_textArtFont"), "font", "Click to show font options");
		resourcesPanel.addResourceTab(fillGallery, Utility.injectIcon("CP_textArtFill"), "fill", "Click to show fill options");
		resourcesPanel.addResourceTab(strokeGallery, Utility.injectIcon("CP_textArtStroke"), "stroke", "Click to show stroke options");
		resourcesPanel.addResourceTab(bevelGallery, Utility.injectIcon("CP_textArtBevel"), "bevel", "Click to show bevel options");
		resourcesPanel.addResourceTab(shadowGallery, Utility.injectIcon("CP_textArtShadow"), "shadow", "Click to show shadow options");
		resourcesPanel.addResourceTab(shapeGallery, Utility.injectIcon("CP_textArtShape"), "shape", "Click to show shape options");
		// The font options are the tab shown first.
		resourcesPanel.setSelectedTab(0);
		gbc = new GridBagConstraints();
		gridy++;
		gbc.gridy = gridy;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		contents.add(resourcesPanel, gbc);
		return contents;
		}
		
		/**
		 * Selects the whole text and requests focus so the user's first keystroke replaces it.
		 */
		public void beginTextEdit()
		{
		textArea.selectAll();
		textArea.requestFocusInWindow();
		}

		/**
		 * Passing null yields a one-element list holding null. The instanceof checks skip it, the
		 * filtered list is empty, and setSelectedObjects disables the controls and clears the
		 * text.
		 */
		public void setCurrentPage (ProjectComponent pc)
			{ setSelectedObject(null); }

		/**
		 * Wraps one object in a list for setSelectedObjects; a null argument becomes a list
		 * containing null, which filters to empty.
		 */
		public boolean setSelectedObject(PageObject object)
			{
			ArrayList<PageObject> list = new ArrayList<PageObject>();
			list.add(object);
			return setSelectedObjects(list);
			}
	//////////////////////////////////////////////////////////////////////

	///////////////////////////////////////////////////////////////////////////////////////////

	public boolean setSelectedObjects(List<PageObject> objs) {

		// Defaults to locked, so when the canvas has no current rendering every control, the add
		// button included, is disabled.
		boolean locked = true;
		boolean multiObj = false;
		if (Builder.mainDialog.getCanvas().getCurrentRendering() != null) {
			locked = Builder.mainDialog.getCanvas().getCurrentRendering().isLocked();
		}

		// Flattens the selection. TextArtObjects are kept directly, groups contribute the
		// TextArtObjects found inside them, and other object types are dropped.
		List<PageObject> list = new ArrayList<PageObject>();
		for (PageObject obj : objs) {
			if (obj instanceof TextArtObject) {
				list.add(obj);
			} else if (obj instanceof GroupObject) {
				ArrayList groupList = new ArrayList();
				((GroupObject)obj).getObjectsOfType(TextArtObject.class, groupList);
				if (groupList != null) {
					list.addAll(groupList);
					// A group counts as a multi-object selection even when it contains a single
					// headline.
					multiObj = true;
					groupList.clear();
				}
			}
		}

		// Editable only when at least one headline was found and the rendering is unlocked.
		boolean isOK = list.isEmpty() || locked ? false : true;

		if (!multiObj) {
			if (list.size() > 1) {
				multiObj = true;
			}
		}

		// Adding a new headline depends on the lock alone, not on what is selected.
		addArtBtn.setEnabled(locked ? false : true);
		// Text, rotation, image choice and image positioning act on one object, so they are also
		// disabled when more than one headline is selected.
		textArea.setEnabled(isOK && !multiObj);
		fontList.setEnabled(isOK);
		sizeCombo.setEnabled(isOK);
		lineSpaceSpin.setEnabled(isOK);
		boldBtn.setEnabled(isOK);
		italicBtn.setEnabled(isOK);
		opacitySlider.setEnabled(isOK);
		rotationSlider.setEnabled(isOK && !multiObj);
		opacityField.setEnabled(isOK);
		rotationField.setEnabled(isOK && !multiObj);
		enableFillCheck.setEnabled(isOK);
		fillTypeCombo.setEnabled(isOK);
		fillTypeLabel.setEnabled(isOK);
		fillOpacitySlider.setEnabled(isOK);
		fillOpacityField.setEnabled(isOK);
		solidFillBtn.setEnabled(isOK);
		gradientFillBtn.setEnabled(isOK);
		imageFillBtn.setEnabled(isOK && !multiObj);
		imageEditBtn.setEnabled(isOK && !multiObj);
		textureTable.setEnabled(isOK);
		enableStrokeCheck.setEnabled(isOK);
		strokeFillTypeCombo.setEnabled(isOK);
		strokeFillTypeLabel.setEnabled(isOK);
		strokeOpacityLabel.setEnabled(isOK);
		strokeOpacityField.setEnabled(isOK);
		strokeOpacitySlider.setEnabled(isOK);
		strokeWidthLabel.setEnabled(isOK);
		strokeWidthField.setEnabled(isOK);
		strokeWidthSlider.setEnabled(isOK);
		enableBevelCheck.setEnabled(isOK);
		bevelShapeCombo.setEnabled(isOK);
		bevelShapeLabel.setEnabled(isOK);
		bevelHeightField.setEnabled(isOK);
		bevelHeightLabel.setEnabled(isOK);
		bevelHeightSlider.setEnabled(isOK);
		bevelSoftnessLabel.setEnabled(isOK);
		bevelSoftnessField.setEnabled(isOK);
		bevelSoftnessSlider.setEnabled(isOK);
		strokeSolidFillBtn.setEnabled(isOK);
		strokeGradientFillBtn.setEnabled(isOK);
		strokeNeonEdgeFillBtn.setEnabled(isOK);
		strokeNeonCenterFillBtn.setEnabled(isOK);
		strokeGlowFillBtn.setEnabled(isOK);
		enableShadowCheck.setEnabled(isOK);
		shadowOpacityLabel.setEnabled(isOK);
		shadowOpacityField.setEnabled(isOK);
		shadowOpacitySlider.setEnabled(isOK);
		xOffsetSpin.setEnabled(isOK);
		yOffsetSpin.setEnabled(isOK);
		shadowBlurLabel.setEnabled(isOK);
		shadowBlurField.setEnabled(isOK);
		shadowBlurSlider.setEnabled(isOK);
		shadowFillBtn.setEnabled(isOK);

		enableShapeCheck.setEnabled(isOK);
		shapeTypeCombo.setEnabled(isOK);
		shapeArcAngleLabel.setEnabled(isOK);
		shapeArcAngleField.setEnabled(isOK);
		shapeArcAngleSlider.setEnabled(isOK);
		shapeArcDownBtn.setEnabled(isOK);
		shapeShearXLabel.setEnabled(isOK);
		shapeShearXField.setEnabled(isOK);
		shapeShearXSlider.setEnabled(isOK);
		shapeShearYLabel.setEnabled(isOK);
		shapeShearYField.setEnabled(isOK);
		shapeShearYSlider.setEnabled(isOK);
		shapeWaveHeightLabel.setEnabled(isOK);
		shapeWaveHeightField.setEnabled(isOK);
		shapeWaveHeightSlider.setEnabled(isOK);

		// Repeats the shape-widget toggles through the shared helper, which changes widgets only
		// and writes nothing to the objects.
		setShapeOptionsState(isOK);

		enableThreeDCheck.setEnabled(isOK);
		x3DOffset.setEnabled(isOK);
		y3DOffset.setEnabled(isOK);
		threeDEdgeColorBtn.setEnabled(isOK);

		if (isOK) {
			// The list is stored but textArtObj keeps its old value; setEditObjects sets it to the
			// first entry.
			textArtObjects = list;
		} else {
			textArtObj = null;
			textArtObjects = null;
			// The text area is cleared with its listener detached because TextArtDocumentListener
			// dereferences textArtObj, which was just set to null.
			disableTextListener();
			textArea.setText("");
			enableTextListener();
		}

		// setEditObjects stops before loading any values when this returns false.
		return isOK;
	}

	///////////////////////////////////////////////////////////////////////////////////

	protected JPanel getFontPanel() throws Exception {

		// create fontPanel
		JPanel fontPanel = new JPanel();
		fontPanel.setOpaque(false);
		// Vertical BoxLayout stacking the font title, the font combo, the size and spacing row,
		// and the style buttons.
		fontPanel.setLayout(new BoxLayout(fontPanel, BoxLayout.Y_AXIS));
		Border empty0553 = BorderFactory.createEmptyBorder(0, 5, 5, 5);
		fontPanel.setBorder(empty0553);

		// font label
		JLabel fontLbl = new JLabel("Select Font");
		fontLbl.setFont(labelFont);
		fontLbl.setForeground(labelColor);
		Box fontTitleBox = Box.createHorizontalBox();
		fontTitleBox.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		fontTitleBox.add(Box.createHorizontalGlue());
		fontTitleBox.add(fontLbl);
		fontTitleBox.add(Box.createHorizontalGlue());
		fontPanel.add(fontTitleBox);

		// The combo shares the font list model held by the FontsComboBoxHandler singleton and is
		// registered with it below, so registered combos show the same font list.
		fontList = new JComboBox(FontsComboBoxHandler.getInstance().getFontsModel());
		// Lets the user type to jump to a matching font name in the list.
		SearchableUtils.installSearchable(fontList);
		fontList.setRenderer(fontListCellRenderer);
		fontList.setActionCommand("Font Style");
		fontList.setOpaque(false);
		// select font
		String fontName = Prefs.getInstance().getProperty("fontName");
		if (fontName == null) {
			fontName = "Arial";
		}
		fontList.setPrototypeDisplayValue(fontName);
		fontList.setSelectedItem(fontName);
		fontList.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		fontList.addActionListener(this);
		FontsComboBoxHandler.getInstance().addComboBox(fontList);

		fontPanel.add(Box.createVerticalStrut(2));
		fontPanel.add(fontList);
		///////
		JLabel sizeLbl = new JLabel("Size");
		sizeLbl.setFont(labelFont);
		sizeLbl.setForeground(labelColor);
		Box sizeTitle = Box.createHorizontalBox();
		sizeTitle.add(sizeLbl);

		// Sizes come from the FontSizes resource string as Strings. The combo is editable so any
		// size can be typed, and setTextSize accepts either a String or an Integer as the selected
		// item.
		String[] sizeArray = Utility.toArray(Res.get("FontSizes"));
		sizeCombo = new JComboBox(sizeArray);
		sizeCombo.setOpaque(false);
		sizeCombo.setRequestFocusEnabled(false);
		sizeCombo.setEditable(true);
		sizeCombo.addActionListener(this);
		sizeCombo.setFont(labelFont);
		sizeCombo.setForeground(labelColor);
		Dimension dim = sizeCombo.getPreferredSize();
		// Narrows the combo by 60 px, but not below 40 px.
		dim.width -= 60;
		dim.width = Math.max(dim.width, 40);
		sizeCombo.setPreferredSize(dim);

		// List entries and the editor's text are both right-aligned so typed and picked sizes line
		// up.
		DefaultListCellRenderer rightRenderer = new DefaultListCellRenderer();
		rightRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
		sizeCombo.setRenderer(rightRenderer);
		Component editor = sizeCombo.getEditor().getEditorComponent();
		if (editor instanceof JTextField) {
			JTextField field = (JTextField)editor;
			field.setHorizontalAlignment(SwingConstants.RIGHT);
		}

		Box sizeBox = Box.createVerticalBox();
		sizeBox.add(sizeTitle);
		sizeBox.add(Box.createVerticalStrut(2));
		sizeBox.add(sizeCombo);

		////////
		JLabel spaceLbl = new JLabel("Line Spacing");
		spaceLbl.setFont(labelFont);
		spaceLbl.setForeground(labelColor);
		Box spaceTitle = Box.createHorizontalBox();
		spaceTitle.add(spaceLbl);

		// Float model from -10 to 10 in steps of 0.1. setLineSpacing casts the value to Float, so
		// the model has to keep producing Float values.
		lineSpaceSpin = new JSpinner(new SpinnerNumberModel(new Float(0), new Float(-10.0), new Float(10), new Float(0.1)));
		lineSpaceSpin.setEditor(new JSpinner.NumberEditor(lineSpaceSpin, "0.0"));
		lineSpaceSpin.setOpaque(false);
		// Neither the spinner nor its editor takes focus, so spacing changes come from the arrow
		// buttons.
		lineSpaceSpin.setFocusable(false);
		lineSpaceSpin.getEditor().setFocusable(false);
		lineSpaceSpin.getEditor().setFont(labelFont);
		lineSpaceSpin.getEditor().setForeground(labelColor);
		// Every step is applied at once through setLineSpacing. Unlike the sliders, there is no
		// wait for an adjusting gesture to end.
		lineSpaceSpin.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent event) {
				if (!StyleEditor.INSTANCE.isProcessingEvent()) {
					setLineSpacing();
				}
			}
		});

		// Narrows the spinner by 10 px and pins that size as its maximum so the box layout cannot
		// stretch it.
		dim = lineSpaceSpin.getPreferredSize();
		dim.width -= 10;
		lineSpaceSpin.setPreferredSize(dim);
		lineSpaceSpin.setMaximumSize(dim);

		Box spaceBox = Box.createVerticalBox();
		spaceBox.add(spaceTitle);
		spaceBox.add(Box.createVerticalStrut(2));
		spaceBox.add(lineSpaceSpin);

		Box sizeSpaceBox = Box.createHorizontalBox();
		sizeSpaceBox.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		sizeSpaceBox.add(Box.createHorizontalGlue());
		sizeSpaceBox.add(sizeBox);
		sizeSpaceBox.add(Box.createHorizontalStrut(20));
		sizeSpaceBox.add(spaceBox);
		sizeSpaceBox.add(Box.createHorizontalGlue());

		fontPanel.add(Box.createVerticalStrut(10));
		fontPanel.add(sizeSpaceBox);

		//////
		JLabel styleLbl = new JLabel("Style");
		styleLbl.setFont(labelFont);
		styleLbl.setForeground(labelColor);
		Box styleTitle = Box.createHorizontalBox();
		styleTitle.add(styleLbl);

		// Bold and italic are toggles. actionPerformed recognises them by action command rather
		// than by source, and the button's isSelected state decides which style is applied.
		boldBtn = new JToggleButton();
		if (Utility.isWindowsOS()) {
			boldBtn.setContentAreaFilled(false);
		} else {
			boldBtn.setOpaque(false);
			boldBtn.setBorderPainted(false);
		}
		boldBtn.setIcon(Utility.injectIcon("CP_textArtBold"));
		boldBtn.setRolloverIcon(Utility.injectIcon("CP_textArtBoldOver"));
		// The pressed icon doubles as the selected icon, so an active style stays visibly down.
		boldBtn.setSelectedIcon(Utility.injectIcon("CP_textArtBoldPressed"));
		boldBtn.setPressedIcon(Utility.injectIcon("CP_textArtBoldPressed"));
		boldBtn.setFocusable(false);
		boldBtn.setFocusPainted(false);
		boldBtn.setActionCommand(StyleEditor.BOLDSTYLE);
		boldBtn.addActionListener(this);
		boldBtn.setMargin(app.getLookAndFeel().getButtonInsets());

		italicBtn = new JToggleButton();
		if (Utility.isWindowsOS()) {
			italicBtn.setContentAreaFilled(false);
		} else {
			italicBtn.setOpaque(false);
			italicBtn.setBorderPainted(false);
		}
		italicBtn.setIcon(Utility.injectIcon("CP_textArtItalic"));
		italicBtn.setRolloverIcon(Utility.injectIcon("CP_textArtItalicOver"));
		italicBtn.setSelectedIcon(Utility.injectIcon("CP_textArtItalicPressed"));
		italicBtn.setPressedIcon(Utility.injectIcon("CP_textArtItalicPressed"));
		italicBtn.setFocusable(false);
		italicBtn.setFocusPainted(false);
		italicBtn.setActionCommand(StyleEditor.ITALICSTYLE);
		italicBtn.addActionListener(this);
		italicBtn.setMargin(app.getLookAndFeel().getButtonInsets());

		Utility.equalSizes(new JComponent[]{boldBtn, italicBtn});

		// Equal 0.5 weights with north-east and north-west anchors push the two buttons together
		// at the middle of the row.
		JPanel styleBtnPanel = new JPanel(new GridBagLayout());
		styleBtnPanel.setOpaque(false);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTHEAST;
		gbc.weighty = 1;
		gbc.weightx = 0.5;
		styleBtnPanel.add(boldBtn, gbc);
		gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.weightx = 0.5;
		gbc.weighty = 1;
		styleBtnPanel.add(italicBtn, gbc);
		Box styleBox = Box.createVerticalBox();
		styleBox.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		styleBox.add(styleTitle);
		styleBox.add(styleBtnPanel);
		fontPanel.add(Box.createVerticalStrut(10));
		fontPanel.add(styleBox);
		fontPanel.add(Box.createVerticalGlue());

		return fontPanel;
	}

	/**
	 * Builds the stroke tab: an enable check, a style combo whose choice switches a card of colour
	 * buttons, and width and opacity rows. Everything is stacked vertically and wrapped in a
	 * grid-bag panel anchored north, so the stack keeps its natural height instead of stretching.
	 */
	protected JPanel getStrokePanel() throws Exception {
		JPanel strokePanel = new JPanel();
		strokePanel.setOpaque(false);
		strokePanel.setLayout(new BoxLayout(strokePanel, BoxLayout.Y_AXIS));
		strokePanel.setBorder(BorderFactory
				.createEmptyBorder(0, 5, 5, 5));

		enableStrokeCheck = new JCheckBox("Enable Stroke");
		// The default is set before the item listener is attached, so building the panel fires no
		// enable event while no objects are selected.
		enableStrokeCheck.setSelected(false);
		enableStrokeCheck.setForeground(labelColor);
		enableStrokeCheck.setFont(labelFont);
		enableStrokeCheck.setAlignmentX(LEFT_ALIGNMENT);
		enableStrokeCheck.setOpaque(false);
		enableStrokeCheck.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				// Both states call enableStrokeOptions, which toggles the widgets and, unless
				// values are being loaded, writes strokeEnabled to the selection.
				if (e.getStateChange() == ItemEvent.SELECTED) {
					enableStrokeOptions(true);
				} else if (e.getStateChange() == ItemEvent.DESELECTED) {
					enableStrokeOptions(false);
				}
			}
		});

		strokeFillTypeLabel = new JLabel("Stroke Style:");
		strokeFillTypeLabel.setFont(labelFont);
		strokeFillTypeLabel.setForeground(labelColor);

		// Four stroke styles; their enum names double as the card names in strokeFillTypeOptions.
		strokeFillTypeCombo = new JComboBox(
				new TextArtObject.STROKE_FILL_TYPE[] {
						TextArtObject.STROKE_FILL_TYPE.SOLIDSTROKE,
						TextArtObject.STROKE_FILL_TYPE.GRADIENTSTROKE,
						TextArtObject.STROKE_FILL_TYPE.NEONSTROKE,
						TextArtObject.STROKE_FILL_TYPE.GLOWSTROKE });
		strokeFillTypeCombo.setOpaque(false);
		strokeFillTypeCombo.setEditable(false);
		strokeFillTypeCombo.setFont(labelFont);
		strokeFillTypeCombo.setForeground(labelColor);
		strokeFillTypeCombo.addActionListener(this);
		strokeFillTypeCombo.setRenderer(new DefaultListCellRenderer() {

			@Override
			public Component getListCellRendererComponent(JList list,
					Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				JLabel label = (JLabel) super.getListCellRendererComponent(
						list, value, index, isSelected, cellHasFocus);
				// Anything that is not a stroke type keeps the default rendering.
				if (!(value instanceof TextArtObject.STROKE_FILL_TYPE))
					return label;

				switch ((TextArtObject.STROKE_FILL_TYPE) value) {
				case SOLIDSTROKE:
					label.setText("Solid Color");
					break;
				case GRADIENTSTROKE:
					label.setText("Gradient Color");
					break;
				case NEONSTROKE:
					label.setText("Neon");
					break;
				case GLOWSTROKE:
					label.setText("Glow");
					break;
				}

				return label;
			}

		});

		Box typeBox = Box.createHorizontalBox();
		typeBox.setAlignmentX(LEFT_ALIGNMENT);
		typeBox.add(strokeFillTypeLabel);
		typeBox.add(Box.createHorizontalStrut(5));
		typeBox.add(strokeFillTypeCombo);

		strokeWidthLabel = new JLabel("Stroke Width");
		strokeWidthLabel.setForeground(labelColor);
		strokeWidthLabel.setFont(labelFont);

		// A fresh integer format for the stroke fields, capped at three integer digits.
		NumberFormat numberFormat = NumberFormat.getIntegerInstance();
		numberFormat.setMaximumIntegerDigits(3);
		strokeWidthField = new JFormattedTextField(numberFormat);
		strokeWidthField.setBorder(BorderFactory.createCompoundBorder(BorderFactory
				.createLineBorder(labelColor, 1), BorderFactory
				.createEmptyBorder(2, 2, 2, 2)));
		strokeWidthField.setHorizontalAlignment(SwingConstants.CENTER);
		strokeWidthField.setValue(new Integer(100));
		strokeWidthField.setFont(labelFont);
		strokeWidthField.setForeground(labelColor);
		strokeWidthField.addFocusListener(new FormattedTextFieldFocusListener());
		strokeWidthField.addActionListener(this);
		strokeWidthField.addKeyListener(new TabKeyHandler());

		Box widthBox = Box.createHorizontalBox();
		widthBox.setAlignmentX(LEFT_ALIGNMENT);
		widthBox.add(Box.createHorizontalGlue());
		widthBox.add(strokeWidthLabel);
		widthBox.add(Box.createHorizontalStrut(50));
		widthBox.add(strokeWidthField);
		// Here the Windows-specific slider is chosen by the Vista check, whereas the opacity and
		// rotation sliders use the general Windows check.
		strokeWidthSlider = Utility.isWindowsVista() ? new SRWindowsSlider()
				: new JSlider();
		strokeWidthSlider.setOpaque(false);
		// Default 0..100 range, starting at 100.
		strokeWidthSlider.setValue(100);
		strokeWidthSlider.setMajorTickSpacing(20);
		strokeWidthSlider.setMinorTickSpacing(5);
		strokeWidthSlider.setPaintLabels(true);
		strokeWidthSlider.setPaintTicks(true);
		strokeWidthSlider.setFocusable(false);
		strokeWidthSlider.setAlignmentX(LEFT_ALIGNMENT);
		this.app.getLookAndFeel().setJSliderLabels(strokeWidthSlider,
				labelFont, 20);
		strokeWidthSlider.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				if (StyleEditor.INSTANCE.isProcessingEvent())
					return;

				JSlider slider = (JSlider) e.getSource();
				int strokeWidth = slider.getValue();
				strokeWidthField.setText(String.valueOf(strokeWidth));

				// As with opacity, the objects change only once the drag has ended.
				if (!slider.getValueIsAdjusting()) {
					Undo_ObjectsProperty undo = null;
					for (PageObject currObj : textArtObjects) {
						// Previous width for undo, or DEFAULT_STROKE_WIDTH when the property is
						// absent; undo stores it as a Float string.
						float val = (float) currObj
								.getPropertyValueDouble("strokeWidth");
						if (currObj
								.getPropertyValue("strokeWidth") == null) {
							val = TextArtObject.DEFAULT_STROKE_WIDTH;
						}
						if (undo == null) {
							undo = new Undo_ObjectsProperty(currObj,
									"Stroke Width",
									"strokeWidth", Float
											.toString(val));
						} else {
							undo.addElement(currObj, Float.toString(val));
						}

						// Width is stored as the raw slider number, not scaled: a slider value of
						// 12 becomes a width of 12.0.
						currObj.setPropertyValueDouble(
								"strokeWidth", strokeWidth);
						currObj.getParentComponent().redraw = true;
					}

					if (undo != null) {
						Builder.mainDialog.getUndo().postEdit(undo);
						Builder.mainDialog.getCanvas().render();
						Builder.mainDialog.setProjectDirty();
					}
				}
			}

		});

		strokeOpacityLabel = new JLabel("Stroke Opacity");
		strokeOpacityLabel.setForeground(labelColor);
		strokeOpacityLabel.setFont(labelFont);

		strokeOpacityField = new JFormattedTextField(numberFormat);
		strokeOpacityField.setBorder(BorderFactory.createCompoundBorder(BorderFactory
				.createLineBorder(labelColor, 1), BorderFactory
				.createEmptyBorder(2, 2, 2, 2)));
		strokeOpacityField.setHorizontalAlignment(SwingConstants.CENTER);
		strokeOpacityField.setValue(new Integer(100));
		strokeOpacityField.setFont(labelFont);
		strokeOpacityField.setForeground(labelColor);
		strokeOpacityField
				.addFocusListener(new FormattedTextFieldFocusListener());
		strokeOpacityField.addActionListener(this);
		strokeOpacityField.addKeyListener(new TabKeyHandler());

		// The opacity field's natural size is pinned as its preferred, minimum and maximum size,
		// then copied to the width field so the two rows align.
		Dimension dim = strokeOpacityField.getPreferredSize();
		strokeOpacityField.setPreferredSize(dim);
		strokeOpacityField.setMaximumSize(dim);
		strokeOpacityField.setMinimumSize(dim);
		strokeWidthField.setPreferredSize(dim);
		strokeWidthField.setMaximumSize(dim);
		strokeWidthField.setMinimumSize(dim);

		Box opacityBox = Box.createHorizontalBox();
		opacityBox.setAlignmentX(LEFT_ALIGNMENT);
		opacityBox.add(Box.createHorizontalGlue());
		opacityBox.add(strokeOpacityLabel);
		opacityBox.add(Box.createHorizontalStrut(45));
		opacityBox.add(strokeOpacityField);

		strokeOpacitySlider = Utility.isWindowsVista() ? new SRWindowsSlider()
				: new JSlider();
		strokeOpacitySlider.setOpaque(false);
		strokeOpacitySlider.setValue(100);
		strokeOpacitySlider.setMajorTickSpacing(20);
		strokeOpacitySlider.setMinorTickSpacing(5);
		strokeOpacitySlider.setPaintLabels(true);
		strokeOpacitySlider.setPaintTicks(true);
		strokeOpacitySlider.setFocusable(false);
		strokeOpacitySlider.setAlignmentX(LEFT_ALIGNMENT);
		this.app.getLookAndFeel().setJSliderLabels(strokeOpacitySlider,
				labelFont, 20);
		strokeOpacitySlider.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				if (StyleEditor.INSTANCE.isProcessingEvent()) {
					return;
				}

				JSlider slider = (JSlider) e.getSource();
				int strokeOpacity = slider.getValue();
				strokeOpacityField.setText(String.valueOf(strokeOpacity));

				if (!slider.getValueIsAdjusting()) {
					Undo_ObjectsProperty undo = null;
					for (PageObject currObj : textArtObjects) {
						// Previous stroke opacity for undo, or 1.0 when the property is absent.
						float val = (float) currObj
								.getPropertyValueDouble("strokeOpacity");
						if (currObj
								.getPropertyValue("strokeOpacity") == null) {
							val = 1.0F;
						}
						if (undo == null) {
							undo = new Undo_ObjectsProperty(currObj,
									"Stroke Opacity",
									"strokeOpacity", Float
											.toString(val));
						} else {
							undo.addElement(currObj, Float.toString(val));
						}

						// Percent to fraction: 40 becomes 0.4.
						float opacity = (((float) strokeOpacity) / ((float) 100));
						currObj.setPropertyValueDouble(
								"strokeOpacity", opacity);
						currObj.getParentComponent().redraw = true;
					}

					if (undo != null) {
						Builder.mainDialog.getUndo().postEdit(undo);
						Builder.mainDialog.getCanvas().render();
						Builder.mainDialog.setProjectDirty();
					}
				}
			}

		});

		// One card per stroke style, keyed by enum name; setEditObjects and doChangeStrokeFillType
		// pick the card with name().
		strokeFillTypeOptions = new JPanel(new CardLayout());
		strokeFillTypeOptions.setOpaque(false);
		strokeFillTypeOptions.setAlignmentX(LEFT_ALIGNMENT);
		strokeFillTypeOptions.add(getStrokeSolidFillOptionsPanel(),
				TextArtObject.STROKE_FILL_TYPE.SOLIDSTROKE.name());
		strokeFillTypeOptions.add(getStrokeGradientFillOptionsPanel(),
				TextArtObject.STROKE_FILL_TYPE.GRADIENTSTROKE.name());
		strokeFillTypeOptions.add(getStrokeNeonOptionsPanel(),
				TextArtObject.STROKE_FILL_TYPE.NEONSTROKE.name());
		strokeFillTypeOptions.add(getStrokeGlowOptionsPanel(),
				TextArtObject.STROKE_FILL_TYPE.GLOWSTROKE.name());

		strokePanel.add(enableStrokeCheck);
		strokePanel.add(Box.createVerticalStrut(10));

		strokePanel.add(typeBox);
		strokePanel.add(Box.createVerticalStrut(10));

		strokePanel.add(strokeFillTypeOptions);
		strokePanel.add(Box.createVerticalStrut(10));

		strokePanel.add(widthBox);
		strokePanel.add(strokeWidthSlider);
		strokePanel.add(Box.createVerticalStrut(10));

		strokePanel.add(opacityBox);
		strokePanel.add(strokeOpacitySlider);

		JPanel p = new JPanel(new GridBagLayout());
		p.setOpaque(false);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weighty = 1;
		gbc.weightx = 1;
		p.add(strokePanel, gbc);

		return p;
	}

	/**
	 * Solid stroke card: one button whose icon is a rounded preview swatch in the current colour.
	 * The painter is updated when a colour is loaded or picked, and the icon repaints from it.
	 */
	protected JPanel getStrokeSolidFillOptionsPanel() throws Exception {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setOpaque(false);
		panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory
				.createTitledBorder(BorderFactory.createLineBorder(Color.WHITE),
						"Solid Color Options"), BorderFactory.createEmptyBorder(
				0, 5, 5, 5)));

		strokeSolidFillBtn = new JButton("Change Color");
		if (Utility.isWindowsOS()) {
			strokeSolidFillBtn.setContentAreaFilled(false);
		} else {
			strokeSolidFillBtn.setOpaque(false);
			strokeSolidFillBtn.setBorderPainted(false);
		}
		strokeSolidFillBtn.setIconTextGap(2);
		strokeSolidFillBtn.setFont(labelFont);
		strokeSolidFillBtn.setForeground(labelColor);
		strokeSolidFillBtn.setVerticalTextPosition(SwingConstants.TOP);
		strokeSolidFillBtn.setHorizontalTextPosition(SwingConstants.CENTER);
		strokeSolidFillBtn.setMargin(this.app.getLookAndFeel()
				.getButtonInsets());
		strokeSolidFillBtn.setFocusPainted(false);
		strokeSolidFillBtn.addActionListener(this);
		strokeSolidFillBtn.addMouseListener(this.mouseHoverListener);

		// Rounded rectangle with 12 px arcs and no border, starting in the default solid fill
		// colour.
		strokeSolidColorPreviewPainter = new RectanglePainter(0, 0, 0, 0, 12,
				12, true, TextArtObject.DEFAULT_SOLID_FILL_COLOR, 0, null);
		PainterIcon painterIcon = new PainterIcon(previewPanelSize);
		painterIcon.setPainter(strokeSolidColorPreviewPainter);
		strokeSolidFillBtn.setIcon(painterIcon);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridheight = 2;
		panel.add(strokeSolidFillBtn, gbc);

		return panel;
	}

	/**
	 * Gradient stroke card. The default gradient is stretched to the 40 x 40 preview rectangle so
	 * its stops span the whole swatch.
	 */
	protected JPanel getStrokeGradientFillOptionsPanel() throws Exception {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setOpaque(false);
		panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory
				.createTitledBorder(BorderFactory.createLineBorder(Color.WHITE),
						"Gradient Color Options"), BorderFactory
				.createEmptyBorder(0, 5, 5, 5)));

		strokeGradientFillBtn = new JButton("Change Gradient");
		if (Utility.isWindowsOS()) {
			strokeGradientFillBtn.setContentAreaFilled(false);
		} else {
			strokeGradientFillBtn.setOpaque(false);
			strokeGradientFillBtn.setBorderPainted(false);
		}
		strokeGradientFillBtn.setIconTextGap(2);
		strokeGradientFillBtn.setFont(labelFont);
		strokeGradientFillBtn.setForeground(labelColor);
		strokeGradientFillBtn.setVerticalTextPosition(SwingConstants.TOP);
		strokeGradientFillBtn.setHorizontalTextPosition(SwingConstants.CENTER);
		strokeGradientFillBtn.setMargin(this.app.getLookAndFeel()
				.getButtonInsets());
		strokeGradientFillBtn.setFocusPainted(false);
		strokeGradientFillBtn.addActionListener(this);
		strokeGradientFillBtn.addMouseListener(this.mouseHoverListener);

		Paint p = Utility.proportionateGradient(
				TextArtObject.DEFAULT_GRADIENT_FILL, new Rectangle(0, 0,
						previewPanelSize.width, previewPanelSize.height));
		strokeGradientPreviewPainter = new RectanglePainter(0, 0, 0, 0, 12, 12,
				true, p, 0, null);
		PainterIcon painterIcon = new PainterIcon(previewPanelSize);
		painterIcon.setPainter(strokeGradientPreviewPainter);
		strokeGradientFillBtn.setIcon(painterIcon);

		GridBagConstraints gbc = new GridBagConstraints();
		panel.add(strokeGradientFillBtn, gbc);

		return panel;
	}

	/**
	 * Neon card with edge and centre colour buttons side by side, the second in column 1 with a 20
	 * px gap. Both buttons are sized equally.
	 */
	protected JPanel getStrokeNeonOptionsPanel() throws Exception {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setOpaque(false);
		panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory
				.createTitledBorder(BorderFactory.createLineBorder(Color.WHITE),
						"Neon Options"), BorderFactory.createEmptyBorder(0,
				5, 5, 5)));

		strokeNeonEdgeFillBtn = new JButton("Edge Color");
		if (Utility.isWindowsOS()) {
			strokeNeonEdgeFillBtn.setContentAreaFilled(false);
		} else {
			strokeNeonEdgeFillBtn.setOpaque(false);
			strokeNeonEdgeFillBtn.setBorderPainted(false);
		}
		strokeNeonEdgeFillBtn.setIconTextGap(2);
		strokeNeonEdgeFillBtn.setFont(labelFont);
		strokeNeonEdgeFillBtn.setForeground(labelColor);
		strokeNeonEdgeFillBtn.setVerticalTextPosition(SwingConstants.TOP);
		strokeNeonEdgeFillBtn.setHorizontalTextPosition(SwingConstants.CENTER);
		strokeNeonEdgeFillBtn.setMargin(this.app.getLookAndFeel()
				.getButtonInsets());
		strokeNeonEdgeFillBtn.setFocusPainted(false);
		strokeNeonEdgeFillBtn.addActionListener(this);
		strokeNeonEdgeFillBtn.addMouseListener(this.mouseHoverListener);

		strokeNeonEdgePreviewPainter = new RectanglePainter(0, 0, 0, 0, 12, 12,
				true, TextArtObject.DEFAULT_STROKE_NEON_EDGE_FILL, 0, null);
		PainterIcon painterIcon = new PainterIcon(previewPanelSize);
		painterIcon.setPainter(strokeNeonEdgePreviewPainter);
		strokeNeonEdgeFillBtn.setIcon(painterIcon);

		GridBagConstraints gbc = new GridBagConstraints();
		panel.add(strokeNeonEdgeFillBtn, gbc);

		strokeNeonCenterFillBtn = new JButton("Center Color");
		if (Utility.isWindowsOS()) {
			strokeNeonCenterFillBtn.setContentAreaFilled(false);
		} else {
			strokeNeonCenterFillBtn.setOpaque(false);
			strokeNeonCenterFillBtn.setBorderPainted(false);
		}
		strokeNeonCenterFillBtn.setIconTextGap(2);
		strokeNeonCenterFillBtn.setFont(labelFont);
		strokeNeonCenterFillBtn.setForeground(labelColor);
		strokeNeonCenterFillBtn.setVerticalTextPosition(SwingConstants.TOP);
		strokeNeonCenterFillBtn.setHorizontalTextPosition(SwingConstants.CENTER);
		strokeNeonCenterFillBtn.setMargin(this.app.getLookAndFeel()
				.getButtonInsets());
		strokeNeonCenterFillBtn.setFocusPainted(false);
		strokeNeonCenterFillBtn.addActionListener(this);
		strokeNeonCenterFillBtn.addMouseListener(this.mouseHoverListener);

		strokeNeonCenterPreviewPainter = new RectanglePainter(0, 0, 0, 0, 12,
				12, true, TextArtObject.DEFAULT_STROKE_NEON_CENTER_FILL, 0,
				null);
		painterIcon = new PainterIcon(previewPanelSize);
		painterIcon.setPainter(strokeNeonCenterPreviewPainter);
		strokeNeonCenterFillBtn.setIcon(painterIcon);

		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.insets = new Insets(0, 20, 0, 0);
		panel.add(strokeNeonCenterFillBtn, gbc);

		Utility.equalSizes(new JButton[] { strokeNeonEdgeFillBtn,
				strokeNeonCenterFillBtn });

		return panel;
	}
	
	/**
	 * Glow card with a single colour button and its swatch.
	 */
	protected JPanel getStrokeGlowOptionsPanel() throws Exception {
		
		JPanel		panel;
		GridBagConstraints gbc;

		panel = new JPanel(new GridBagLayout());
		panel.setOpaque(false);
		panel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.WHITE), "Glow Options"),
				BorderFactory.createEmptyBorder(0, 5, 5, 5)));
				
		strokeGlowFillBtn = new JButton("Glow Color");
		if (Utility.isWindowsOS()) {
			strokeGlowFillBtn.setContentAreaFilled(false);
		}
		else {
			strokeGlowFillBtn.setOpaque(false);
			strokeGlowFillBtn.setBorderPainted(false);
		}
		strokeGlowFillBtn.setIconTextGap(2);
		strokeGlowFillBtn.setFont(labelFont);
		strokeGlowFillBtn.setForeground(labelColor);
		strokeGlowFillBtn.setVerticalTextPosition(JButton.TOP);
		strokeGlowFillBtn.setHorizontalTextPosition(JButton.CENTER);
		strokeGlowFillBtn.setMargin(app.getLookAndFeel().getButtonInsets());
		strokeGlowFillBtn.setFocusPainted(false);
		strokeGlowFillBtn.addActionListener(this);
		strokeGlowFillBtn.addMouseListener(mouseHoverListener);
				
		// Create the painter for the preview icon
		strokeGlowPreviewPainter = new RectanglePainter(0, 0, 0, 0, 12, 12,
				true, TextArtObject.DEFAULT_STROKE_GLOW_FILL, 0.0f, null);
		
		// Create the preview icon
		PainterIcon painterIcon = new PainterIcon(previewPanelSize);
		painterIcon.setPainter(strokeGlowPreviewPainter);
		strokeGlowFillBtn.setIcon(painterIcon);
		
		gbc = new GridBagConstraints();
		panel.add(strokeGlowFillBtn, gbc);
		
		return panel;
	}


	/**
	 * Arc card: an angle field and slider plus a toggle for arcing downward. The slider runs
	 * 0..620, and the stored angle is the slider value divided by 100.
	 */
	protected JPanel getShapeArcOptionsPanel() throws Exception {
		
		JPanel		panel;
		GridBagConstraints gbc;
		int gridy = 0;
		
		panel = new JPanel(new GridBagLayout());
		panel.setOpaque(false);
		panel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.WHITE), "Arc Options"),
				BorderFactory.createEmptyBorder(0, 5, 5, 5)));
				
		// Angle controls
		shapeArcAngleLabel = new JLabel("Angle");
		shapeArcAngleLabel.setFont(labelFont);
		shapeArcAngleLabel.setForeground(labelColor);
		
		NumberFormat numberFormat = NumberFormat.getIntegerInstance();
		numberFormat.setMaximumIntegerDigits(3);
		shapeArcAngleField = new JFormattedTextField(numberFormat);
		shapeArcAngleField.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(labelColor, 1),
				BorderFactory.createEmptyBorder(2, 2, 2, 2)));
		shapeArcAngleField.setHorizontalAlignment(JFormattedTextField.CENTER);
		// The field is given -100 so its preferred size is measured with room for four characters.
		// That size is then pinned and the real value set. The shear, wave and bevel fields repeat
		// the same pattern.
		shapeArcAngleField.setValue(Integer.valueOf(-100));			
		shapeArcAngleField.setFont(labelFont);
		shapeArcAngleField.setForeground(labelColor);
		shapeArcAngleField.addFocusListener(new FormattedTextFieldFocusListener());
		shapeArcAngleField.addKeyListener(new TabKeyHandler());

		Dimension dim = shapeArcAngleField.getPreferredSize();
		shapeArcAngleField.setPreferredSize(dim);
		shapeArcAngleField.setMaximumSize(dim);
		shapeArcAngleField.setMinimumSize(dim);
		shapeArcAngleField.setValue(new Integer(100));
		shapeArcAngleField.addActionListener(this);
				
		Box opacityBox = Box.createHorizontalBox();
		opacityBox.add(shapeArcAngleLabel);
		opacityBox.add(Box.createHorizontalGlue());
		opacityBox.add(Box.createHorizontalStrut(60));
		opacityBox.add(shapeArcAngleField);
		gbc = new GridBagConstraints();
		gbc.gridy = gridy;
		gbc.anchor = GridBagConstraints.EAST;
		panel.add(opacityBox, gbc);
		
		shapeArcAngleSlider =  ((Utility.isWindowsOS()) ? new SRWindowsSlider() : new JSlider());
		shapeArcAngleSlider.setOpaque(false);
		// The minimum stays at the default 0 and the maximum becomes 620, with major ticks every
		// 155.
		shapeArcAngleSlider.setMaximum(620);
		shapeArcAngleSlider.setValue(100);
		shapeArcAngleSlider.setMajorTickSpacing(155);
		shapeArcAngleSlider.setMinorTickSpacing(31);
		shapeArcAngleSlider.setSnapToTicks(false);
		shapeArcAngleSlider.setPaintLabels(true);
		shapeArcAngleSlider.setPaintTicks(true);
		shapeArcAngleSlider.setFocusable(false);
		app.getLookAndFeel().setJSliderLabels(shapeArcAngleSlider, labelFont, 155);
		// The 0 label is relabelled 1 because the listener turns a zero angle into 1.
		JLabel tick = (JLabel)shapeArcAngleSlider.getLabelTable().get(new Integer(0));
		tick.setText("1");
			
		shapeArcAngleSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (!StyleEditor.INSTANCE.isProcessingEvent()) {	

					JSlider slider = (JSlider)e.getSource();
					int angle = slider.getValue();
					
					// A zero angle becomes 1, so the smallest stored angle is 0.01.
					if (angle == 0) {
						angle = 1;
					}

					shapeArcAngleField.setText(String.valueOf(angle));
					
					if (!slider.getValueIsAdjusting()) {

						Undo_ObjectsProperty undo = null;
						PageObject currObj;
						for (Iterator<PageObject> iter = textArtObjects.iterator(); iter.hasNext();) {
							currObj = iter.next();
							
							// Previous angle for undo; no default is substituted when the property
							// is absent.
							float val = (float)currObj.getPropertyValueDouble("shapeArcAngle");
							if (undo == null)
								undo = new Undo_ObjectsProperty(currObj, "Arc Angle", "shapeArcAngle", Float.toString(val));
							else
								undo.addElement(currObj, Float.toString(val));
							
							// A slider value of 310 is stored as 3.1.
							float arcAngle = angle/100f;
							currObj.setPropertyValueDouble("shapeArcAngle", arcAngle);	
							currObj.getParentComponent().redraw = true;
						}
						if (undo != null) {
							Builder.mainDialog.getUndo().postEdit(undo);
							Builder.mainDialog.getCanvas().render();
							Builder.mainDialog.setProjectDirty();
						}
					}
				}
			}
		});				

		gbc = new GridBagConstraints();
		gbc.gridy = ++gridy;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(0, 0, 10, 0);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		panel.add(shapeArcAngleSlider, gbc);

		// Arc down indicator button
		shapeArcDownBtn = (JXButton)(app.getLookAndFeel().createButton("Arc Down"));
		shapeArcDownBtn.setModel(new JToggleButton.ToggleButtonModel());
		shapeArcDownBtn.setIcon(Utility.injectIcon("CP_textArtArcDown"));
		shapeArcDownBtn.setIconTextGap(2);
		shapeArcDownBtn.setFont(labelFont);
		shapeArcDownBtn.setForeground(labelColor);
		shapeArcDownBtn.setVerticalTextPosition(JButton.TOP);
		shapeArcDownBtn.setHorizontalTextPosition(JButton.CENTER);
		shapeArcDownBtn.setMargin(app.getLookAndFeel().getButtonInsets());
		shapeArcDownBtn.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				
				if (!StyleEditor.INSTANCE.isProcessingEvent()) {		
				
					// The button's selected state is written as shapeArcDown to each selected
					// object under one undo entry.
					boolean down = shapeArcDownBtn.isSelected();
	
					Undo_ObjectsProperty undo = null;
					PageObject currObj;
					for (Iterator<PageObject> iter = textArtObjects.iterator(); iter.hasNext();) {
	
						currObj = iter.next();
	
						boolean oldVal = currObj.getPropertyValueBoolean("shapeArcDown");
						if (undo == null)
							undo = new Undo_ObjectsProperty(currObj, "Arc Down", "shapeArcDown", oldVal);
						else
							undo.addElement(currObj, oldVal);
	
						currObj.setPropertyValueBoolean("shapeArcDown", down);
	
						currObj.getParentComponent().redraw = true;
					}
					if (undo != null) {
						Builder.mainDialog.getUndo().postEdit(undo);
					}
	
					app.setProjectDirty();
	
					app.getCanvas().render();
				}
			}

		});
		((JXButton)shapeArcDownBtn).setBackgroundPainter(app.getLookAndFeel().getButtonPainter(shapeArcDownBtn.getPreferredSize().height));
		gbc = new GridBagConstraints();
		gbc.gridy = ++gridy;
		panel.add(shapeArcDownBtn, gbc);
				
		return panel;			
	}

	/**
	 * Shear card: X and Y rows, each with a field and a -100..100 slider whose value is stored
	 * divided by 100.
	 */
	protected JPanel getShapeShearOptionsPanel() {
		
		JPanel		panel;
		GridBagConstraints gbc;
		int gridy = 0;
		
		panel = new JPanel(new GridBagLayout());
		panel.setOpaque(false);
		panel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.WHITE), "Shear Options"),
				BorderFactory.createEmptyBorder(0, 5, 5, 5)));
				
		// Shear X controls
		shapeShearXLabel = new JLabel("X Magnitude");
		shapeShearXLabel.setFont(labelFont);
		shapeShearXLabel.setForeground(labelColor);
		
		NumberFormat numberFormat = NumberFormat.getIntegerInstance();
		numberFormat.setMaximumIntegerDigits(3);
		shapeShearXField = new JFormattedTextField(numberFormat);
		shapeShearXField.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(labelColor, 1),
				BorderFactory.createEmptyBorder(2, 2, 2, 2)));
		shapeShearXField.setHorizontalAlignment(JFormattedTextField.CENTER);
		shapeShearXField.setValue(Integer.valueOf(-100));			
		shapeShearXField.setFont(labelFont);
		shapeShearXField.setForeground(labelColor);
		shapeShearXField.addFocusListener(new FormattedTextFieldFocusListener());
		shapeShearXField.addKeyListener(new TabKeyHandler());

		Dimension dim = shapeShearXField.getPreferredSize();
		shapeShearXField.setPreferredSize(dim);
		shapeShearXField.setMaximumSize(dim);
		shapeShearXField.setMinimumSize(dim);
		shapeShearXField.setValue(new Integer(100));
		shapeShearXField.addActionListener(this);
		
				
		Box shearXBox = Box.createHorizontalBox();
		shearXBox.add(shapeShearXLabel);
		shearXBox.add(Box.createHorizontalGlue());
		shearXBox.add(Box.createHorizontalStrut(42));
		shearXBox.add(shapeShearXField);

		gbc = new GridBagConstraints();
		gbc.gridy = gridy;
		gbc.anchor = GridBagConstraints.EAST;
		panel.add(shearXBox, gbc);
		
		shapeShearXSlider =  ((Utility.isWindowsOS()) ? new SRWindowsSlider() : new JSlider());
		shapeShearXSlider.setOpaque(false);
		shapeShearXSlider.setMinimum(-100);
		shapeShearXSlider.setMajorTickSpacing(50);
		shapeShearXSlider.setMinorTickSpacing(10);
		shapeShearXSlider.setSnapToTicks(false);
		shapeShearXSlider.setPaintLabels(true);
		shapeShearXSlider.setPaintTicks(true);
		shapeShearXSlider.setFocusable(false);
		app.getLookAndFeel().setJSliderLabels(shapeShearXSlider, labelFont, 50);
			
		shapeShearXSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (!StyleEditor.INSTANCE.isProcessingEvent()) {
					
					JSlider slider = (JSlider)e.getSource();
					int shearX = slider.getValue();
					shapeShearXField.setText(String.valueOf(shearX));
					
					if (!slider.getValueIsAdjusting()) {

						Undo_ObjectsProperty undo = null;
						PageObject currObj;
						for (Iterator<PageObject> iter = textArtObjects.iterator(); iter.hasNext();) {
							currObj = iter.next();
							
							// The previous shear is recorded for undo as a Double string.
							double val = currObj.getPropertyValueDouble("shapeShearX");
							if (undo == null)
								undo = new Undo_ObjectsProperty(currObj, "Shear X", "shapeShearX", Double.toString(val));
							else
								undo.addElement(currObj, Double.toString(val));
							
							// A slider value of -50 is stored as -0.5.
							double x = ((double)shearX)/100;
							currObj.setPropertyValueDouble("shapeShearX", x);	
							
							currObj.getParentComponent().redraw = true;
						}
						if (undo != null) {
							Builder.mainDialog.getUndo().postEdit(undo);
							Builder.mainDialog.getCanvas().render();
							Builder.mainDialog.setProjectDirty();
						}
					}
				}
			}
		});				

		gbc = new GridBagConstraints();
		gbc.gridy = ++gridy;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(0, 0, 10, 0);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		panel.add(shapeShearXSlider, gbc);

		shapeShearYLabel = new JLabel("Y Magnitude");
		shapeShearYLabel.setFont(labelFont);
		shapeShearYLabel.setForeground(labelColor);
		
		shapeShearYField = new JFormattedTextField(numberFormat);
		shapeShearYField.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(labelColor, 1),
				BorderFactory.createEmptyBorder(2, 2, 2, 2)));
		shapeShearYField.setHorizontalAlignment(JFormattedTextField.CENTER);
		shapeShearYField.setValue(Integer.valueOf(-100));			
		shapeShearYField.setFont(labelFont);
		shapeShearYField.setForeground(labelColor);
		shapeShearYField.addFocusListener(new FormattedTextFieldFocusListener());
		shapeShearYField.addKeyListener(new TabKeyHandler());

		dim = shapeShearYField.getPreferredSize();
		shapeShearYField.setPreferredSize(dim);
		shapeShearYField.setMaximumSize(dim);
		shapeShearYField.setMinimumSize(dim);
		shapeShearYField.setValue(new Integer(100));
		shapeShearYField.addActionListener(this);
		
		
		Box shearYBox = Box.createHorizontalBox();
		shearYBox.add(shapeShearYLabel);
		shearYBox.add(Box.createHorizontalGlue());
		shearYBox.add(Box.createHorizontalStrut(42));
		shearYBox.add(shapeShearYField);
		gbc = new GridBagConstraints();
		gbc.gridy = ++gridy;
		gbc.anchor = GridBagConstraints.EAST;
		panel.add(shearYBox, gbc);
		
		shapeShearYSlider =  ((Utility.isWindowsOS()) ? new SRWindowsSlider() : new JSlider());
		shapeShearYSlider.setOpaque(false);
		shapeShearYSlider.setMinimum(-100);
		shapeShearYSlider.setMajorTickSpacing(50);
		shapeShearYSlider.setMinorTickSpacing(10);
		shapeShearYSlider.setSnapToTicks(false);
		shapeShearYSlider.setPaintLabels(true);
		shapeShearYSlider.setPaintTicks(true);
		shapeShearYSlider.setFocusable(false);
		app.getLookAndFeel().setJSliderLabels(shapeShearYSlider, labelFont, 50);

		shapeShearYSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (!StyleEditor.INSTANCE.isProcessingEvent()) {
					JSlider slider = (JSlider)e.getSource();
					int shearY = slider.getValue();
					shapeShearYField.setText(String.valueOf(shearY));
					
					if (!slider.getValueIsAdjusting()) {

						Undo_ObjectsProperty undo = null;
						PageObject currObj;
						for (Iterator<PageObject> iter = textArtObjects.iterator(); iter.hasNext();) {
							currObj = iter.next();
							
							double val = currObj.getPropertyValueDouble("shapeShearY");
							if (undo == null)
								undo = new Undo_ObjectsProperty(currObj, "Shear Y", "shapeShearY", Double.toString(val));
							else
								undo.addElement(currObj, Double.toString(val));
							
							double y = ((double)shearY)/100;
							currObj.setPropertyValueDouble("shapeShearY", y);	
							
							currObj.getParentComponent().redraw = true;
						}
						if (undo != null) {
							Builder.mainDialog.getUndo().postEdit(undo);
							Builder.mainDialog.getCanvas().render();
							Builder.mainDialog.setProjectDirty();
						}
					}
				}
			}
		});				

		gbc = new GridBagConstraints();
		gbc.gridy = ++gridy;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(0, 0, 10, 0);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		panel.add(shapeShearYSlider, gbc);
				
		return panel;
	}

    /**
     * Wave card: one height field and a -100..100 slider whose value is stored as an unscaled
     * integer.
     */
    protected JPanel getShapeWaveOptionsPanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setOpaque(false);

        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(Color.WHITE), "Wave Options"),
                BorderFactory.createEmptyBorder(0, 5, 5, 5)));

        shapeWaveHeightLabel = new JLabel("Wave Height");
        shapeWaveHeightLabel.setFont(labelFont);
        shapeWaveHeightLabel.setForeground(labelColor);
        NumberFormat numberFormat = NumberFormat.getIntegerInstance();
        numberFormat.setMaximumIntegerDigits(3);
        shapeWaveHeightField = new JFormattedTextField(numberFormat);
        shapeWaveHeightField.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(labelColor, 1),
                BorderFactory.createEmptyBorder(2, 2, 2, 2)));
        shapeWaveHeightField.setHorizontalAlignment(SwingConstants.CENTER);
        shapeWaveHeightField.setValue(new Integer(-100));
        shapeWaveHeightField.setFont(labelFont);
        shapeWaveHeightField.setForeground(labelColor);
        shapeWaveHeightField.addFocusListener(new FormattedTextFieldFocusListener());
        shapeWaveHeightField.addKeyListener(new TabKeyHandler());
        Dimension dim = shapeWaveHeightField.getPreferredSize();
        shapeWaveHeightField.setPreferredSize(dim);
        shapeWaveHeightField.setMaximumSize(dim);
        shapeWaveHeightField.setMinimumSize(dim);
        shapeWaveHeightField.setValue(new Integer(100));
        shapeWaveHeightField.addActionListener(this);

        Box waveHeightBox = Box.createHorizontalBox();
        waveHeightBox.add(shapeWaveHeightLabel);
        waveHeightBox.add(Box.createHorizontalGlue());
        waveHeightBox.add(Box.createHorizontalStrut(42));
        waveHeightBox.add(shapeWaveHeightField);

        int gridy = 0;

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridy = gridy;
        // The north-east anchor here and the vertical weight on the slider keep both rows at the
        // top of the card.
        gbc.anchor = GridBagConstraints.NORTHEAST;
        panel.add(waveHeightBox, gbc);

        shapeWaveHeightSlider = Utility.isWindowsOS() ? new SRWindowsSlider() : new JSlider();
        shapeWaveHeightSlider.setOpaque(false);
        shapeWaveHeightSlider.setMinimum(-100);
        shapeWaveHeightSlider.setMajorTickSpacing(50);
        shapeWaveHeightSlider.setMinorTickSpacing(10);
        shapeWaveHeightSlider.setSnapToTicks(false);
        shapeWaveHeightSlider.setPaintLabels(true);
        shapeWaveHeightSlider.setPaintTicks(true);
        shapeWaveHeightSlider.setFocusable(false);
        app.getLookAndFeel().setJSliderLabels(shapeWaveHeightSlider, labelFont, 50);

        shapeWaveHeightSlider.addChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                if (!StyleEditor.INSTANCE.isProcessingEvent())
                {
                    JSlider slider = (JSlider)e.getSource();
                    int waveHeight = slider.getValue();
                    shapeWaveHeightField.setText(String.valueOf(waveHeight));

                    if (!slider.getValueIsAdjusting())
                    {
                        Undo_ObjectsProperty undo = null;
                        for (PageObject currObj : textArtObjects)
                        {
                            // Previous height for undo, recorded as an int.
                            int val = currObj.getPropertyValueInt("shapeWaveHeight");

                            if (undo == null)
                            {
                                undo = new Undo_ObjectsProperty(currObj,
                                        "Wave Height",
                                        "shapeWaveHeight",
                                        val);
                            }
                            else
                            {
                                undo.addElement(currObj, val);
                            }

                            currObj.setPropertyValueInt("shapeWaveHeight", waveHeight);
                            currObj.getParentComponent().redraw = true;
                        }
                        if (undo != null)
                        {
                            Builder.mainDialog.getUndo().postEdit(undo);
                            Builder.mainDialog.getCanvas().render();
                            Builder.mainDialog.setProjectDirty();
                        }
                    }
                }
            }
        });

        gbc = new GridBagConstraints();
        gbc.gridy = ++gridy;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.weighty = 1.0;
        gbc.insets = new Insets(0, 0, 10, 0);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel.add(shapeWaveHeightSlider, gbc);

        return panel;
    }

    /**
     * Builds the bevel tab: an enable check, a shape combo, a height row with a -500..500 slider
     * and a softness row with a 0..100 slider. The rows are stacked vertically and anchored north.
     */
    protected JPanel getBevelPanel()
    {
        JPanel bevelPanel = new JPanel();
        bevelPanel.setOpaque(false);
        bevelPanel.setLayout(new BoxLayout(bevelPanel, BoxLayout.Y_AXIS));
        bevelPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));

        enableBevelCheck = new JCheckBox("Enable Bevel");
        enableBevelCheck.setSelected(false);
        enableBevelCheck.setForeground(labelColor);
        enableBevelCheck.setFont(labelFont);
        enableBevelCheck.setAlignmentX(LEFT_ALIGNMENT);
        enableBevelCheck.setOpaque(false);
        enableBevelCheck.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                if (e.getStateChange() == ItemEvent.SELECTED)
                {
                    enableBevelOptions(true);
                }
                else if (e.getStateChange() == ItemEvent.DESELECTED)
                {
                    enableBevelOptions(false);
                }
            }
        });

        bevelShapeLabel = new JLabel("Bevel Shape:");
        bevelShapeLabel.setFont(labelFont);
        bevelShapeLabel.setForeground(labelColor);
        // Six bevel shapes; the selected enum's name is what doChangeBevelShape stores.
        bevelShapeCombo = new JComboBox(new TextArtObject.BEVEL_SHAPE[] { TextArtObject.BEVEL_SHAPE.NORMAL, TextArtObject.BEVEL_SHAPE.OUTER, TextArtObject.BEVEL_SHAPE.INNER, TextArtObject.BEVEL_SHAPE.PILLOW, TextArtObject.BEVEL_SHAPE.UP, TextArtObject.BEVEL_SHAPE.DOWN });
        bevelShapeCombo.setOpaque(false);
        bevelShapeCombo.setEditable(false);
        bevelShapeCombo.setFont(labelFont);
        bevelShapeCombo.setForeground(labelColor);
        bevelShapeCombo.addActionListener(this);
        bevelShapeCombo.setRenderer(new DefaultListCellRenderer()
        {
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
            {
                JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (!(value instanceof TextArtObject.BEVEL_SHAPE))
                    return(label);

                switch ((TextArtObject.BEVEL_SHAPE)value)
                {
                    case NORMAL:    label.setText("Normal"); break;
                    case OUTER:     label.setText("Outer"); break;
                    case INNER:     label.setText("Inner"); break;
                    case PILLOW:    label.setText("Pillow"); break;
                    case UP:        label.setText("Up"); break;
                    case DOWN:      label.setText("Down"); break;
                }
                return(label);
            }
        });

        Box shapeBox = Box.createHorizontalBox();
        shapeBox.setAlignmentX(Component.LEFT_ALIGNMENT);
        shapeBox.add(bevelShapeLabel);
        shapeBox.add(Box.createHorizontalStrut(5));
        shapeBox.add(bevelShapeCombo);

        bevelHeightLabel = new JLabel("Bevel Height");
        bevelHeightLabel.setForeground(labelColor);
        bevelHeightLabel.setFont(labelFont);
        NumberFormat numberFormat = NumberFormat.getIntegerInstance();
        numberFormat.setMaximumIntegerDigits(3);
        bevelHeightField = new JFormattedTextField(numberFormat);
        bevelHeightField.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(labelColor, 1),
                BorderFactory.createEmptyBorder(2, 2, 2, 2)));
        bevelHeightField.setHorizontalAlignment(SwingConstants.CENTER);
        bevelHeightField.setValue(new Integer(-100));
        bevelHeightField.setFont(labelFont);
        bevelHeightField.setForeground(labelColor);
        bevelHeightField.addFocusListener(new FormattedTextFieldFocusListener());
        bevelHeightField.addActionListener(this);
        bevelHeightField.addKeyListener(new TabKeyHandler());

        Box heightBox = Box.createHorizontalBox();
        heightBox.setAlignmentX(Component.LEFT_ALIGNMENT);
        heightBox.add(Box.createHorizontalGlue());
        heightBox.add(bevelHeightLabel);
        heightBox.add(Box.createHorizontalStrut(42));
        heightBox.add(bevelHeightField);

        bevelHeightSlider = Utility.isWindowsVista() ? new SRWindowsSlider() : new JSlider();
        bevelHeightSlider.setOpaque(false);
        bevelHeightSlider.setMinimum(-500);
        bevelHeightSlider.setMaximum(500);
        // The default height is cast to int because the slider holds integers.
        bevelHeightSlider.setValue((int)TextArtObject.DEFAULT_BEVEL_HEIGHT);
        bevelHeightSlider.setMajorTickSpacing(250);
        bevelHeightSlider.setMinorTickSpacing(50);
        bevelHeightSlider.setPaintLabels(true);
        bevelHeightSlider.setPaintTicks(true);
        bevelHeightSlider.setFocusable(false);
        bevelHeightSlider.setAlignmentX(Component.LEFT_ALIGNMENT);

        app.getLookAndFeel().setJSliderLabels(bevelHeightSlider, labelFont, 250);

        bevelHeightSlider.addChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                if (!StyleEditor.INSTANCE.isProcessingEvent())
                {
                    JSlider slider = (JSlider)e.getSource();
                    int bevelHeight = slider.getValue();
                    bevelHeightField.setText(String.valueOf(bevelHeight));

                    if (!slider.getValueIsAdjusting())
                    {
                        Undo_ObjectsProperty undo = null;
                        for (PageObject currObj : textArtObjects)
                        {
                            // Previous height, or DEFAULT_BEVEL_HEIGHT when the property is
                            // absent.
                            float val = (float)currObj.getPropertyValueDouble("bevelHeight");
                            if (currObj.getPropertyValue("bevelHeight") == null)
                            {
                                val = TextArtObject.DEFAULT_BEVEL_HEIGHT;
                            }

                            if (undo == null)
                            {
                                undo = new Undo_ObjectsProperty(currObj,
                                        "Bevel Height",
                                        "bevelHeight",
                                        Float.toString(val));
                            }
                            else
                            {
                                undo.addElement(currObj, Float.toString(val));
                            }

                            // Height is stored unscaled: a slider value of -250 becomes -250.0.
                            currObj.setPropertyValueDouble("bevelHeight", bevelHeight);
                            currObj.getParentComponent().redraw = true;
                        }
                        if (undo != null)
                        {
                            Builder.mainDialog.getUndo().postEdit(undo);
                            Builder.mainDialog.getCanvas().render();
                            Builder.mainDialog.setProjectDirty();
                        }
                    }
                }
            }
        });

        bevelSoftnessLabel = new JLabel("Bevel Softness");
        bevelSoftnessLabel.setForeground(labelColor);
        bevelSoftnessLabel.setFont(labelFont);
        bevelSoftnessField = new JFormattedTextField(numberFormat);
        bevelSoftnessField.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(labelColor, 1),
                BorderFactory.createEmptyBorder(2, 2, 2, 2)));
        bevelSoftnessField.setHorizontalAlignment(SwingConstants.CENTER);
        bevelSoftnessField.setValue(new Integer(100));
        bevelSoftnessField.setFont(labelFont);
        bevelSoftnessField.setForeground(labelColor);
        bevelSoftnessField.addFocusListener(new FormattedTextFieldFocusListener());
        bevelSoftnessField.addActionListener(this);
        bevelSoftnessField.addKeyListener(new TabKeyHandler());

        // Ensure equal widths for numeric fields
        Dimension dim = bevelHeightField.getPreferredSize();
        bevelHeightField.setPreferredSize(dim);
        bevelHeightField.setMaximumSize(dim);
        bevelHeightField.setMinimumSize(dim);
        bevelSoftnessField.setPreferredSize(dim);
        bevelSoftnessField.setMaximumSize(dim);
        bevelSoftnessField.setMinimumSize(dim);

        Box softnessBox = Box.createHorizontalBox();
        softnessBox.setAlignmentX(Component.LEFT_ALIGNMENT);
        softnessBox.add(Box.createHorizontalGlue());
        softnessBox.add(bevelSoftnessLabel);
        softnessBox.add(Box.createHorizontalStrut(40));
        softnessBox.add(bevelSoftnessField);

        bevelSoftnessSlider = Utility.isWindowsVista() ? new SRWindowsSlider() : new JSlider();
        bevelSoftnessSlider.setOpaque(false);
        bevelSoftnessSlider.setValue(100);
        bevelSoftnessSlider.setMajorTickSpacing(20);
        bevelSoftnessSlider.setMinorTickSpacing(5);
        bevelSoftnessSlider.setPaintLabels(true);
        bevelSoftnessSlider.setPaintTicks(true);
        bevelSoftnessSlider.setFocusable(false);
        bevelSoftnessSlider.setAlignmentX(Component.LEFT_ALIGNMENT);

        app.getLookAndFeel().setJSliderLabels(bevelSoftnessSlider, labelFont, 20);

        bevelSoftnessSlider.addChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                if (!StyleEditor.INSTANCE.isProcessingEvent())
                {
                    JSlider slider = (JSlider)e.getSource();
                    int softness = slider.getValue();
                    bevelSoftnessField.setText(String.valueOf(softness));

                    if (!slider.getValueIsAdjusting())
                    {
                        Undo_ObjectsProperty undo = null;
                        for (PageObject currObj : textArtObjects)
                        {
                            float val = (float)currObj.getPropertyValueDouble("bevelSoftness");
                            if (currObj.getPropertyValue("bevelSoftness") == null)
                            {
                                // Previous softness, or DEFAULT_BEVEL_SOFTNESS when the property
                                // is absent.
                                val = TextArtObject.DEFAULT_BEVEL_SOFTNESS;
                            }

                            if (undo == null)
                            {
                                undo = new Undo_ObjectsProperty(currObj,
                                        "Bevel Softness",
                                        "bevelSoftness",
                                        Float.toString(val));
                            }
                            else
                            {
                                undo.addElement(currObj, Float.toString(val));
                            }

                            // Softness is stored unscaled from the 0..100 slider.
                            currObj.setPropertyValueDouble("bevelSoftness", softness);
                            currObj.getParentComponent().redraw = true;
                        }
                        if (undo != null)
                        {
                            Builder.mainDialog.getUndo().postEdit(undo);
                            Builder.mainDialog.getCanvas().render();
                            Builder.mainDialog.setProjectDirty();
                        }
                    }
                }
            }
        });

        bevelPanel.add(enableBevelCheck);
        bevelPanel.add(Box.createVerticalStrut(10));
        bevelPanel.add(shapeBox);
        bevelPanel.add(Box.createVerticalStrut(10));
        bevelPanel.add(heightBox);
        bevelPanel.add(bevelHeightSlider);
        bevelPanel.add(Box.createVerticalStrut(10));
        bevelPanel.add(softnessBox);
        bevelPanel.add(bevelSoftnessSlider);

        JPanel p = new JPanel(new GridBagLayout());
        p.setOpaque(false);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        p.add(bevelPanel, gbc);

        return p;
    }

	/**
	 * Builds the shadow tab: an enable check, a row with the colour button beside X and Y offset
	 * spinners, a blur row and an opacity row.
	 */
	protected JPanel getShadowPanel() {
		JPanel shadowPanel = new JPanel();
		shadowPanel.setOpaque(false);
		shadowPanel.setLayout(new BoxLayout(shadowPanel, BoxLayout.Y_AXIS));
		shadowPanel.setBorder(BorderFactory.createEmptyBorder(0,5,5,5));

		enableShadowCheck = new JCheckBox("Enable Shadow");
		enableShadowCheck.setForeground(labelColor);
		enableShadowCheck.setFont(labelFont);
		enableShadowCheck.setAlignmentX(Component.LEFT_ALIGNMENT);
		enableShadowCheck.setOpaque(false);
		enableShadowCheck.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if( e.getStateChange() == ItemEvent.SELECTED ) {
					enableShadowOptions(true);
				}
				else if( e.getStateChange() == ItemEvent.DESELECTED ) {
					enableShadowOptions(false);
				}
			}
		});

		shadowFillBtn = new JButton("Shadow Color");
		if( Utility.isWindowsOS() ) {
			shadowFillBtn.setContentAreaFilled(false);
		}
		else {
			shadowFillBtn.setOpaque(false);
			shadowFillBtn.setBorderPainted(false);
		}
		shadowFillBtn.setIconTextGap(2);
		shadowFillBtn.setFont(labelFont);
		shadowFillBtn.setForeground(labelColor);
		shadowFillBtn.setVerticalTextPosition(SwingConstants.TOP);
		shadowFillBtn.setHorizontalTextPosition( SwingConstants.CENTER );
		shadowFillBtn.setMargin(app.getLookAndFeel().getButtonInsets());
		shadowFillBtn.setFocusPainted(false);
		shadowFillBtn.addActionListener(this);
		shadowFillBtn.addMouseListener(mouseHoverListener);

		shadowColorPreviewPainter = new RectanglePainter(0, 0, 0, 0, 12, 12, true, TextArtObject.DEFAULT_SOLID_FILL_COLOR, 0.0f, null);
		PainterIcon painterIcon = new PainterIcon(previewPanelSize);
		painterIcon.setPainter(shadowColorPreviewPainter);
		shadowFillBtn.setIcon(painterIcon);

		JLabel xOffsetLbl = new JLabel("X offset:");
		xOffsetLbl.setFont(labelFont);
		xOffsetLbl.setForeground(labelColor);
        Box xOffsetTitle = Box.createHorizontalBox();
		xOffsetTitle.add(xOffsetLbl);

        // Integer offsets from -25 to 25 in steps of 1.
        xOffsetSpin = new JSpinner( new SpinnerNumberModel(new Integer(0), new Integer(-25), new Integer(25), new Integer(1)) );
        xOffsetSpin.setOpaque(false);
        xOffsetSpin.setFocusable(false);
        xOffsetSpin.getEditor().setFocusable(false);
        xOffsetSpin.getEditor().setFont(labelFont);
        xOffsetSpin.getEditor().setForeground(labelColor);
        // Applied on every spinner step. The undo records the property's stored string, which is
        // null when the property is absent.
        xOffsetSpin.addChangeListener( new ChangeListener() {
			public void stateChanged(ChangeEvent event) {
				if( !StyleEditor.INSTANCE.isProcessingEvent() ) {
					Undo_ObjectsProperty undo = null;
					for(PageObject currObj : textArtObjects) {
						String currentOffset = currObj.getPropertyValue("offsetx");
						if( undo == null ) {
							undo = new Undo_ObjectsProperty(currObj, "Shadow Offset", "offsetx", currentOffset);
						}
						else {
							undo.addElement(currObj, currentOffset);
						}

						// The spinner value is read inside the loop, so each object receives the
						// same offset.
						Integer val = (Integer)xOffsetSpin.getValue();
						currObj.setPropertyValueInt("offsetx", val);
						currObj.getParentComponent().redraw = true;
					}

					if( undo != null ) {
						app.getUndo().postEdit(undo);
					}
					app.setProjectDirty();
					app.getCanvas().render();
				}
			}
		} );
        Dimension dim = xOffsetSpin.getPreferredSize();
        // Narrows the spinner by 5 px and pins that width as its maximum.
        dim.width -= 5;
        xOffsetSpin.setPreferredSize(dim);
        xOffsetSpin.setMaximumSize(dim);

        Box xOffsetBox = Box.createHorizontalBox();
        xOffsetBox.add(xOffsetTitle);
        xOffsetBox.add(Box.createHorizontalStrut(2));
        xOffsetBox.add(xOffsetSpin);

		JLabel yOffsetLbl = new JLabel("Y offset:");
		yOffsetLbl.setFont(labelFont);
		yOffsetLbl.setForeground(labelColor);
        Box yOffsetTitle = Box.createHorizontalBox();
		yOffsetTitle.add(yOffsetLbl);

        yOffsetSpin = new JSpinner( new SpinnerNumberModel(new Integer(0), new Integer(-25), new Integer(25), new Integer(1)));
        yOffsetSpin.setOpaque(false);
        yOffsetSpin.setFocusable(false);
        yOffsetSpin.getEditor().setFocusable(false);
        yOffsetSpin.getEditor().setFont(labelFont);
        yOffsetSpin.getEditor().setForeground(labelColor);
        // Mirror of the X spinner, writing offsety.
        yOffsetSpin.addChangeListener( new ChangeListener() {
			public void stateChanged(ChangeEvent event) {
				if( !StyleEditor.INSTANCE.isProcessingEvent() ) {
					Undo_ObjectsProperty undo = null;
					for(PageObject currObj : textArtObjects) {
						String currentOffset = currObj.getPropertyValue("offsety");
						if( undo == null ) {
							undo = new Undo_ObjectsProperty(currObj, "Shadow Offset", "offsety", currentOffset);
						}
						else {
							undo.addElement(currObj, currentOffset);
						}

						Integer val = (Integer)yOffsetSpin.getValue();
						currObj.setPropertyValueInt("offsety", val);
						currObj.getParentComponent().redraw = true;
					}

					if( undo != null ) {
						app.getUndo().postEdit(undo);
					}
					app.setProjectDirty();
					app.getCanvas().render();
				}
			}
		} );
        dim = yOffsetSpin.getPreferredSize();
        dim.width -= 5;
        yOffsetSpin.setPreferredSize(dim);
        yOffsetSpin.setMaximumSize(dim);

        Box yOffsetBox = Box.createHorizontalBox();
        yOffsetBox.add(yOffsetTitle);
        yOffsetBox.add(Box.createHorizontalStrut(2));
        yOffsetBox.add(yOffsetSpin);

        Box offsetBox = Box.createVerticalBox();
        offsetBox.add(xOffsetBox);
        offsetBox.add(Box.createVerticalStrut(10));
        offsetBox.add(yOffsetBox);

        Box colorOffsetBox = Box.createHorizontalBox();
        colorOffsetBox.setAlignmentX(Component.LEFT_ALIGNMENT);
        colorOffsetBox.add(Box.createHorizontalGlue());
        colorOffsetBox.add(shadowFillBtn);
        colorOffsetBox.add(Box.createHorizontalStrut(20));
        colorOffsetBox.add(offsetBox);
        colorOffsetBox.add(Box.createHorizontalGlue());

		shadowBlurLabel = new JLabel("Shadow Blur");
		shadowBlurLabel.setForeground(labelColor);
		shadowBlurLabel.setFont(labelFont);
		NumberFormat numberFormat = NumberFormat.getIntegerInstance();
		numberFormat.setMaximumIntegerDigits(3);
		shadowBlurField = new JFormattedTextField(numberFormat);
		shadowBlurField.setBorder( BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(labelColor, 1), BorderFactory.createEmptyBorder(2,2,2,2)));
		shadowBlurField.setHorizontalAlignment(JFormattedTextField.CENTER);
		// The field starts at the default blur.
		shadowBlurField.setValue(TextArtObject.DEFAULT_SHADOW_BLUR);
		shadowBlurField.setFont(labelFont);
		shadowBlurField.setForeground(labelColor);
		shadowBlurField.addFocusListener( new FormattedTextFieldFocusListener() );
		shadowBlurField.addActionListener(this);
		shadowBlurField.addKeyListener(new TabKeyHandler());
		Box blurBox = Box.createHorizontalBox();
		blurBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		blurBox.add(Box.createHorizontalGlue());
		blurBox.add(shadowBlurLabel);
		blurBox.add(Box.createHorizontalStrut(45));
		blurBox.add(shadowBlurField);

		shadowBlurSlider = Utility.isWindowsVista() ? new SRWindowsSlider() : new JSlider();
		shadowBlurSlider.setOpaque(false);
		// Maximum 50 with the default minimum of 0; the listener turns a 0 reading into 1.
		shadowBlurSlider.setMaximum(50);
		shadowBlurSlider.setValue(TextArtObject.DEFAULT_SHADOW_BLUR);
		shadowBlurSlider.setMajorTickSpacing(10);
		shadowBlurSlider.setMinorTickSpacing(5);
		shadowBlurSlider.setPaintLabels(true);
		shadowBlurSlider.setPaintTicks(true);
		shadowBlurSlider.setFocusable(false);
		shadowBlurSlider.setAlignmentX(Component.LEFT_ALIGNMENT);

		app.getLookAndFeel().setJSliderLabels(shadowBlurSlider, labelFont, 10);

		// The blur never goes below 1, so the zero tick is shown as 1
		JLabel tick = (JLabel)shadowBlurSlider.getLabelTable().get(new Integer(0));
		tick.setText("1");
		shadowBlurSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if( !StyleEditor.INSTANCE.isProcessingEvent() ) {
					JSlider slider = (JSlider)e.getSource();
					int shadowBlur = slider.getValue();
					// Blur 0 is raised to 1, so the stored blur runs from 1 to 50.
					if( shadowBlur == 0 ) shadowBlur++;
					shadowBlurField.setText(String.valueOf(shadowBlur));
					if(!slider.getValueIsAdjusting()) {
						Undo_ObjectsProperty undo = null;
						for(PageObject currObj : textArtObjects) {
							int val = currObj.getPropertyValueInt("blur");
							// Previous blur, or DEFAULT_SHADOW_BLUR when the property is absent.
							if( currObj.getPropertyValue("blur") == null ) val = TextArtObject.DEFAULT_SHADOW_BLUR;
							if( undo == null ) {
								undo = new Undo_ObjectsProperty(currObj, "Shadow Blur", "blur", val);
							}
							else {
								undo.addElement(currObj, val);
							}

							currObj.setPropertyValueInt("blur", shadowBlur);
							currObj.getParentComponent().redraw = true;
						}

						if( undo != null ) {
							Builder.mainDialog.getUndo().postEdit(undo);
							Builder.mainDialog.getCanvas().render();
							Builder.mainDialog.setProjectDirty();
						}
					}
				}
			}
		});

		shadowOpacityLabel = new JLabel("Shadow Opacity");
		shadowOpacityLabel.setForeground(labelColor);
		shadowOpacityLabel.setFont(labelFont);
		// Default shadow opacity in percent, rounded; a default of 0.35 would give 35.
		int defaultOpacity = Math.round(100.0f * TextArtObject.DEFAULT_SHADOW_OPACITY);
		shadowOpacityField = new JFormattedTextField(numberFormat);
		shadowOpacityField.setBorder( BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(labelColor, 1), BorderFactory.createEmptyBorder(2,2,2,2)));
		shadowOpacityField.setHorizontalAlignment(JFormattedTextField.CENTER);
		// 100 is set first so the pinned size fits three digits. The real default is set only
		// after the sizes are fixed, and the blur field takes the same size.
		shadowOpacityField.setValue(100);
		shadowOpacityField.setFont(labelFont);
		shadowOpacityField.setForeground(labelColor);
		shadowOpacityField.addFocusListener( new FormattedTextFieldFocusListener() );
		shadowOpacityField.addActionListener(this);
		shadowOpacityField.addKeyListener(new TabKeyHandler());
		dim = shadowOpacityField.getPreferredSize();
		shadowOpacityField.setPreferredSize(dim);
		shadowOpacityField.setMaximumSize(dim);
		shadowOpacityField.setMinimumSize(dim);
		shadowBlurField.setPreferredSize(dim);
		shadowBlurField.setMaximumSize(dim);
		shadowBlurField.setMinimumSize(dim);

		shadowOpacityField.setValue(defaultOpacity);
		Box opacityBox = Box.createHorizontalBox();
		opacityBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		opacityBox.add(Box.createHorizontalGlue());
		opacityBox.add(shadowOpacityLabel);
		opacityBox.add(Box.createHorizontalStrut(37));
		opacityBox.add(shadowOpacityField);

		shadowOpacitySlider = Utility.isWindowsVista() ? new SRWindowsSlider() : new JSlider();
		shadowOpacitySlider.setOpaque(false);
		shadowOpacitySlider.setValue(defaultOpacity);
		shadowOpacitySlider.setMajorTickSpacing(20);
		shadowOpacitySlider.setMinorTickSpacing(5);
		shadowOpacitySlider.setPaintLabels(true);
		shadowOpacitySlider.setPaintTicks(true);
		shadowOpacitySlider.setFocusable(false);
		shadowOpacitySlider.setAlignmentX(Component.LEFT_ALIGNMENT);
		app.getLookAndFeel().setJSliderLabels(shadowOpacitySlider, labelFont, 20);
		shadowOpacitySlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if( !StyleEditor.INSTANCE.isProcessingEvent() ) {
					JSlider slider = (JSlider)e.getSource();
					int shadowOpacity = slider.getValue();
					shadowOpacityField.setText(String.valueOf(shadowOpacity));
					if(!slider.getValueIsAdjusting()) {
						Undo_ObjectsProperty undo = null;
						for(PageObject currObj : textArtObjects) {
							float val = (float)currObj.getPropertyValueDouble("shadowopacity");
							// Previous shadow opacity for undo, or DEFAULT_SHADOW_OPACITY when the
							// property is absent.
							if( currObj.getPropertyValue("shadowopacity") == null ) val = TextArtObject.DEFAULT_SHADOW_OPACITY;
							if( undo == null ) {
								undo = new Undo_ObjectsProperty(currObj, "Shadow Opacity", "shadowopacity", Float.toString(val));
							}
							else {
								undo.addElement(currObj, Float.toString(val));
							}
							// Convert value from 0-100 scale to 0-1.0
							float opacity = (float)shadowOpacity / 100.0f;
							currObj.setPropertyValueDouble("shadowopacity", opacity);
							currObj.getParentComponent().redraw = true;
						}

						if( undo != null ) {
							Builder.mainDialog.getUndo().postEdit(undo);
							Builder.mainDialog.getCanvas().render();
							Builder.mainDialog.setProjectDirty();
						}
					}
				}
			}
		});

		shadowPanel.add(enableShadowCheck);
		shadowPanel.add(Box.createVerticalStrut(10));
		shadowPanel.add(colorOffsetBox);
		shadowPanel.add(Box.createVerticalStrut(10));
		shadowPanel.add(blurBox);
		shadowPanel.add(shadowBlurSlider);
		shadowPanel.add(Box.createVerticalStrut(10));
		shadowPanel.add(opacityBox);
		shadowPanel.add(shadowOpacitySlider);

		JPanel wrapper = new JPanel(new GridBagLayout());
		wrapper.setOpaque(false);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.weighty = 1.0f;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0f;
		wrapper.add(shadowPanel, gbc);

		return wrapper;
	}

	/**
	 * Builds the shape tab: an enable check, a type combo with icons, and a card of options per
	 * shape type.
	 */
	protected JPanel getShapePanel() throws Exception {
		JPanel shapePanel = new JPanel();
		shapePanel.setOpaque(false);
		shapePanel.setLayout(new BoxLayout(shapePanel, BoxLayout.Y_AXIS));
		shapePanel.setBorder(BorderFactory.createEmptyBorder(0,5,5,5));

		enableShapeCheck = new JCheckBox("Enable Shape");
		// The default is chosen before the item listener exists, so building fires no enable
		// event.
		enableShapeCheck.setSelected(false);
		enableShapeCheck.setForeground(labelColor);
		enableShapeCheck.setFont(labelFont);
		enableShapeCheck.setAlignmentX(Component.LEFT_ALIGNMENT);
		enableShapeCheck.setOpaque(false);
		enableShapeCheck.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if( e.getStateChange() == ItemEvent.SELECTED ) {
					enableShapeOptions(true);
				}
				else if( e.getStateChange() == ItemEvent.DESELECTED ) {
					enableShapeOptions(false);
				}
			}
		});

		shapeTypeLabel = new JLabel("Shape Type:");
		shapeTypeLabel.setFont(labelFont);
		shapeTypeLabel.setForeground(labelColor);

		shapeTypeCombo = new JComboBox( new TextArtObject.SHAPE_TYPE[] { 
				TextArtObject.SHAPE_TYPE.ARC, TextArtObject.SHAPE_TYPE.SHEAR, TextArtObject.SHAPE_TYPE.WAVE } );
		shapeTypeCombo.setOpaque(false);
		shapeTypeCombo.setEditable(false);
		shapeTypeCombo.setFont(labelFont);
		shapeTypeCombo.setForeground(labelColor);
		shapeTypeCombo.addActionListener(this);
		// The three icons are loaded once when the renderer is created and reused for every cell.
		shapeTypeCombo.setRenderer( new DefaultListCellRenderer() {
			ImageIcon arcIcon = Utility.injectIcon("CP_textArtArc");
			ImageIcon shearIcon = Utility.injectIcon("CP_textArtShear");
			ImageIcon waveIcon = Utility.injectIcon("CP_textArtWave");
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if( !(value instanceof TextArtObject.SHAPE_TYPE) ) return label;
				switch( (TextArtObject.SHAPE_TYPE)value ) {
				case ARC:
					label.setText("Arc");
					label.setIcon(arcIcon);
					break;
				case SHEAR:
					label.setText("Shear");
					label.setIcon(shearIcon);
					break;
				case WAVE:
					label.setText("Wave");
					label.setIcon(waveIcon);
					break;
				}
				return label;
			}
		});

		Box typeBox = Box.createHorizontalBox();
		typeBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		typeBox.add(shapeTypeLabel);
		typeBox.add(Box.createHorizontalStrut(5));
		typeBox.add(shapeTypeCombo);

		// Cards keyed by SHAPE_TYPE names, matching the combo's enum values.
		shapeTypeOptions = new JPanel( new CardLayout() );
		shapeTypeOptions.setOpaque(false);
		shapeTypeOptions.setAlignmentX(Component.LEFT_ALIGNMENT);

		shapeTypeOptions.add(getShapeArcOptionsPanel(), TextArtObject.SHAPE_TYPE.ARC.name());
		shapeTypeOptions.add(getShapeShearOptionsPanel(), TextArtObject.SHAPE_TYPE.SHEAR.name());
		shapeTypeOptions.add(getShapeWaveOptionsPanel(), TextArtObject.SHAPE_TYPE.WAVE.name());

		shapePanel.add(enableShapeCheck);
		shapePanel.add(Box.createVerticalStrut(10));
		shapePanel.add(typeBox);
		shapePanel.add(Box.createVerticalStrut(10));
		shapePanel.add(shapeTypeOptions);

		JPanel wrapper = new JPanel(new GridBagLayout());
		wrapper.setOpaque(false);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.weighty = 1.0f;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0f;
		wrapper.add(shapePanel, gbc);

		return wrapper;
	}

	// the CellRenderer class determines the string to show corresponding to
	// the fill type
	public class FillTypeCellRenderer extends DefaultListCellRenderer {

		/**
		 * Maps each fill type to its display text; non-enum values keep the default rendering.
		 */
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

			if (!(value instanceof TextArtObject.FILL_TYPE)) {
				return label;
			}
			switch ((TextArtObject.FILL_TYPE) value) {
			case SOLIDFILL:
				label.setText("Solid Color");
				break;
			case GRADIENTFILL:
				label.setText("Gradient Color");
				break;
			case IMAGEFILL:
				label.setText("Image");
				break;
			case TEXTUREFILL:
				label.setText("Texture");
				break;
			}
			return label;
		}
	} // end FillTypeCellRenderer

	/**
	 * Builds the 3D block: an enable check with the edge colour button on the same row, and
	 * horizontal and vertical offset sliders of -20..20 that snap to whole steps.
	 */
	protected JPanel get3DPanel() throws Exception {

		JPanel threeDPanel = new JPanel();
		threeDPanel.setOpaque(false);
		threeDPanel.setLayout(new BoxLayout(threeDPanel, BoxLayout.Y_AXIS));
		threeDPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));

		enableThreeDCheck = new JCheckBox("Enable");
		enableThreeDCheck.setForeground(labelColor);
		enableThreeDCheck.setFont(labelFont);
		enableThreeDCheck.setOpaque(false);
		enableThreeDCheck.setFocusable(false);
		enableThreeDCheck.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					enable3DOptions(true);
				} else if (e.getStateChange() == ItemEvent.DESELECTED) {
					enable3DOptions(false);
				}
			}
		});

		Box checkBoxBox = Box.createHorizontalBox();
		checkBoxBox.add(enableThreeDCheck);
		checkBoxBox.add(Box.createHorizontalGlue());

		JLabel x3DAdjLabel = new JLabel("Horizontal");
		x3DAdjLabel.setForeground(labelColor);
		x3DAdjLabel.setFont(labelFont);
		Box depthBoxX = Box.createHorizontalBox();
		depthBoxX.add(x3DAdjLabel);
		depthBoxX.add(Box.createHorizontalGlue());

		x3DOffset = (Utility.isWindowsVista()) ? new SRWindowsSlider() : new JSlider();
		x3DOffset.setOpaque(false);
		x3DOffset.setMinimum(-20);
		x3DOffset.setMaximum(20);
		// Both offset sliders start at -3.
		x3DOffset.setValue(-3);
		x3DOffset.setMajorTickSpacing(5);
		x3DOffset.setMinorTickSpacing(1);
		x3DOffset.setPaintLabels(true);
		x3DOffset.setPaintTicks(true);
		x3DOffset.setSnapToTicks(true);
		x3DOffset.setFocusable(false);
		app.getLookAndFeel().setJSliderLabels(x3DOffset, labelFont, 5);

		// register listeners for value changes
		x3DOffset.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {

				if (StyleEditor.INSTANCE.isProcessingEvent()) {
					return;
				}

				JSlider slider = (JSlider) e.getSource();
				int depth = slider.getValue();
				// Written when the adjusting gesture ends; there is no text field to mirror here.
				if (!slider.getValueIsAdjusting()) {
					Undo_ObjectsProperty undo = null;
					for (PageObject currObj : textArtObjects) {
						int val = currObj.getPropertyValueInt("threeDXTranslation");
						// Previous X offset for undo, recorded as 3 when the property is absent.
						if (currObj.getPropertyValue("threeDXTranslation") == null) val = 3;

						if (undo == null) {
							undo = new Undo_ObjectsProperty(currObj, "3D Adjustment",
									"threeDXTranslation", val);
						} else {
							undo.addElement(currObj, val);
						}
						currObj.setPropertyValueInt("threeDXTranslation", depth);
						currObj.getParentComponent().redraw = true;
					}

					if (undo != null) {
						Builder.mainDialog.getUndo().postEdit(undo);
						Builder.mainDialog.getCanvas().render();
						Builder.mainDialog.setProjectDirty();
					}
				}
			}
		});

		JLabel y3DAdjLabel = new JLabel("Vertical");
		y3DAdjLabel.setForeground(labelColor);
		y3DAdjLabel.setFont(labelFont);
		Box depthBoxY = Box.createHorizontalBox();
		depthBoxY.add(y3DAdjLabel);
		depthBoxY.add(Box.createHorizontalGlue());

		y3DOffset = (Utility.isWindowsVista()) ? new SRWindowsSlider() : new JSlider();
		y3DOffset.setOpaque(false);
		y3DOffset.setMinimum(-20);
		y3DOffset.setMaximum(20);
		y3DOffset.setValue(-3);
		y3DOffset.setMajorTickSpacing(5);
		y3DOffset.setMinorTickSpacing(1);
		y3DOffset.setPaintLabels(true);
		y3DOffset.setPaintTicks(true);
		y3DOffset.setSnapToTicks(true);
		y3DOffset.setFocusable(false);
		app.getLookAndFeel().setJSliderLabels(y3DOffset, labelFont, 5);

		// register listeners for value changes
		y3DOffset.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {

				if (StyleEditor.INSTANCE.isProcessingEvent()) {
					return;
				}

				JSlider slider = (JSlider) e.getSource();
				int depth = slider.getValue();
				if (!slider.getValueIsAdjusting()) {
					Undo_ObjectsProperty undo = null;
					for (PageObject currObj : textArtObjects) {
						int val = currObj.getPropertyValueInt("threeDYTranslation");
						if (currObj.getPropertyValue("threeDYTranslation") == null) val = 3;

						if (undo == null) {
							undo = new Undo_ObjectsProperty(currObj, "3D Adjustment",
									"threeDYTranslation", val);
						} else {
							undo.addElement(currObj, val);
						}
						currObj.setPropertyValueInt("threeDYTranslation", depth);
						currObj.getParentComponent().redraw = true;
					}

					if (undo != null) {
						Builder.mainDialog.getUndo().postEdit(undo);
						Builder.mainDialog.getCanvas().render();
						Builder.mainDialog.setProjectDirty();
					}
				}
			}
		});

		threeDEdgeColorBtn = new JButton("Change");
		if (Utility.isWindowsOS()) {
			threeDEdgeColorBtn.setContentAreaFilled(false);
		} else {
			threeDEdgeColorBtn.setOpaque(false);
			threeDEdgeColorBtn.setBorderPainted(false);
		}

		threeDEdgeColorBtn.setFont(labelFont);
		threeDEdgeColorBtn.setForeground(labelColor);
		threeDEdgeColorBtn.setHorizontalTextPosition(SwingConstants.LEFT);
		threeDEdgeColorBtn.setFocusPainted(false);
		threeDEdgeColorBtn.addActionListener(this);
		threeDEdgeColorBtn.addMouseListener(mouseHoverListener);

		// 2 px corners and a half-pixel dark grey border, drawn on a 50 x 20 icon rather than the
		// square preview size.
		threeDEdgeColorPainter = new RectanglePainter(0, 0, 0, 0, 2, 2, true,
				TextArtObject.DEFAULT_SOLID_FILL_COLOR, 0.5f, Color.DARK_GRAY);
		PainterIcon painterIcon = new PainterIcon(new Dimension(50, 20));
		painterIcon.setPainter(threeDEdgeColorPainter);
		threeDEdgeColorBtn.setIcon(painterIcon);

		Box colorBox = Box.createHorizontalBox();
		colorBox.add(Box.createHorizontalGlue());
		colorBox.add(threeDEdgeColorBtn);

		// The colour box joins the checkbox row, pushed to the right by glue.
		checkBoxBox.add(colorBox);

		threeDPanel.add(checkBoxBox);

		threeDPanel.add(Box.createVerticalStrut(4));

		threeDPanel.add(x3DOffset);
		threeDPanel.add(depthBoxX);
		threeDPanel.add(Box.createVerticalStrut(8));

		threeDPanel.add(y3DOffset);
		threeDPanel.add(depthBoxY);

		threeDPanel.add(Box.createVerticalGlue());

		JPanel p = new JPanel(new GridBagLayout());
		p.setOpaque(false);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		p.add(threeDPanel, gbc);

		return p;
	}

	/**
	 * Builds the fill tab: an enable check, a fill type combo driving a card of options, and a
	 * fill opacity row.
	 */
	protected JPanel getFillPanel() throws Exception {
		JPanel fillPanel = new JPanel();
		fillPanel.setOpaque(false);
		fillPanel.setLayout(new BoxLayout(fillPanel, BoxLayout.Y_AXIS));
		fillPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));

		enableFillCheck = new JCheckBox("Enable Fill");
		// Fill starts enabled, unlike stroke, bevel and shape. The value is set before the
		// listener is attached, so no event fires during construction.
		enableFillCheck.setSelected(true);
		enableFillCheck.setForeground(labelColor);
		enableFillCheck.setFont(labelFont);
		enableFillCheck.setAlignmentX(Component.LEFT_ALIGNMENT);
		enableFillCheck.setOpaque(false);
		enableFillCheck.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					enableFillOptions(true);
				} else if (e.getStateChange() == ItemEvent.DESELECTED) {
					enableFillOptions(false);
				}
			}
		});

		fillTypeLabel = new JLabel("Fill Type:");
		fillTypeLabel.setFont(labelFont);
		fillTypeLabel.setForeground(labelColor);
		// Four fill types; their enum names double as the card names.
		fillTypeCombo = new JComboBox(new TextArtObject.FILL_TYPE[] { TextArtObject.FILL_TYPE.SOLIDFILL,
				TextArtObject.FILL_TYPE.GRADIENTFILL, TextArtObject.FILL_TYPE.IMAGEFILL,
				TextArtObject.FILL_TYPE.TEXTUREFILL });

		fillTypeCombo.setOpaque(false);
		fillTypeCombo.setEditable(false);
		fillTypeCombo.setFont(labelFont);
		fillTypeCombo.setForeground(labelColor);
		fillTypeCombo.addActionListener(this);
		fillTypeCombo.setRenderer(new FillTypeCellRenderer());

		Box typeBox = Box.createHorizontalBox();
		typeBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		typeBox.add(fillTypeLabel);
		typeBox.add(Box.createHorizontalStrut(5));
		typeBox.add(fillTypeCombo);

		fillOpacityLabel = new JLabel("Fill Opacity");
		fillOpacityLabel.setForeground(labelColor);
		fillOpacityLabel.setFont(labelFont);

		NumberFormat numberFormat = NumberFormat.getIntegerInstance();
		numberFormat.setMaximumIntegerDigits(3);

		fillOpacityField = new JFormattedTextField(numberFormat);
		fillOpacityField.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(labelColor, 1),
				BorderFactory.createEmptyBorder(2, 2, 2, 2)));
		fillOpacityField.setHorizontalAlignment(SwingConstants.CENTER);
		fillOpacityField.setValue(new Integer(100));
		fillOpacityField.setFont(labelFont);
		fillOpacityField.setForeground(labelColor);
		fillOpacityField.addFocusListener(new FormattedTextFieldFocusListener());
		fillOpacityField.addActionListener(this);
		fillOpacityField.addKeyListener(new TabKeyHandler());
		// Only the minimum and maximum sizes are pinned here.
		Dimension dim = fillOpacityField.getPreferredSize();
		fillOpacityField.setMaximumSize(dim);
		fillOpacityField.setMinimumSize(dim);

		Box opacityBox = Box.createHorizontalBox();
		opacityBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		opacityBox.add(Box.createHorizontalGlue());
		opacityBox.add(fillOpacityLabel);
		opacityBox.add(Box.createHorizontalStrut(45));
		opacityBox.add(fillOpacityField);

		fillOpacitySlider = (Utility.isWindowsVista()) ? new SRWindowsSlider() : new JSlider();
		fillOpacitySlider.setOpaque(false);
		fillOpacitySlider.setValue(100);
		fillOpacitySlider.setMajorTickSpacing(20);
		fillOpacitySlider.setMinorTickSpacing(5);
		fillOpacitySlider.setPaintLabels(true);
		fillOpacitySlider.setPaintTicks(true);
		fillOpacitySlider.setFocusable(false);
		fillOpacitySlider.setAlignmentX(Component.LEFT_ALIGNMENT);
		app.getLookAndFeel().setJSliderLabels(fillOpacitySlider, labelFont, 20);

		// register listeners for value changes
		fillOpacitySlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {

				if (StyleEditor.INSTANCE.isProcessingEvent()) {
					return;
				}

				JSlider slider = (JSlider) e.getSource();
				int fillOpacity = slider.getValue();
				fillOpacityField.setText(String.valueOf(fillOpacity));
				if (!slider.getValueIsAdjusting()) {
					Undo_ObjectsProperty undo = null;
					for (PageObject currObj : textArtObjects) {
						float val = (float) currObj.getPropertyValueDouble("fillOpacity");
						// Previous fill opacity for undo, or 1.0 when the property is absent.
						if (currObj.getPropertyValue("fillOpacity") == null) val = 1.0f;

						if (undo == null) {
							undo = new Undo_ObjectsProperty(currObj, "Fill Opacity",
									"fillOpacity", Float.toString(val));
						} else {
							undo.addElement(currObj, Float.toString(val));
						}
						// Percent to fraction: 60 becomes 0.6.
						float opacity = fillOpacity / 100f;
						currObj.setPropertyValueDouble("fillOpacity", opacity);
						currObj.getParentComponent().redraw = true;
					}

					if (undo != null) {
						Builder.mainDialog.getUndo().postEdit(undo);
						Builder.mainDialog.getCanvas().render();
						Builder.mainDialog.setProjectDirty();
					}
				}
			}
		});

		// One card per fill type, keyed by enum name.
		fillTypeOptions = new JPanel(new CardLayout());
		fillTypeOptions.setOpaque(false);
		fillTypeOptions.setAlignmentX(Component.LEFT_ALIGNMENT);
		fillTypeOptions.add(getSolidFillOptionsPanel(), TextArtObject.FILL_TYPE.SOLIDFILL.name());
		fillTypeOptions.add(getGradientFillOptionsPanel(), TextArtObject.FILL_TYPE.GRADIENTFILL.name());
		fillTypeOptions.add(getImageFillOptionsPanel(), TextArtObject.FILL_TYPE.IMAGEFILL.name());
		fillTypeOptions.add(getTextureFillOptionsPanel(), TextArtObject.FILL_TYPE.TEXTUREFILL.name());

		fillPanel.add(enableFillCheck);
		fillPanel.add(Box.createVerticalStrut(10));
		fillPanel.add(typeBox);
		fillPanel.add(Box.createVerticalStrut(10));
		fillPanel.add(fillTypeOptions);
		fillPanel.add(Box.createVerticalStrut(10));
		fillPanel.add(opacityBox);
		fillPanel.add(fillOpacitySlider);

		JPanel p = new JPanel(new GridBagLayout());
		p.setOpaque(false);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weighty = 1;
		gbc.weightx = 1;
		p.add(fillPanel, gbc);

		return p;
	}

	/**
	 * Solid fill card: one button whose icon previews the current fill colour.
	 */
	protected JPanel getSolidFillOptionsPanel() throws Exception {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setOpaque(false);
		panel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.WHITE), "Solid Color Options"),
				BorderFactory.createEmptyBorder(0, 5, 5, 5)));

		solidFillBtn = new JButton("Change Color");
		if (Utility.isWindowsOS()) {
			solidFillBtn.setContentAreaFilled(false);
		} else {
			solidFillBtn.setOpaque(false);
			solidFillBtn.setBorderPainted(false);
		}
		solidFillBtn.setIconTextGap(2);
		solidFillBtn.setFont(labelFont);
		solidFillBtn.setForeground(labelColor);
		solidFillBtn.setVerticalTextPosition(SwingConstants.TOP);
		solidFillBtn.setHorizontalTextPosition(SwingConstants.CENTER);
		solidFillBtn.setMargin(app.getLookAndFeel().getButtonInsets());
		solidFillBtn.setFocusPainted(false);
		solidFillBtn.addActionListener(this);
		solidFillBtn.addMouseListener(mouseHoverListener);

		solidColorPreviewPainter = new RectanglePainter(0, 0, 0, 0, 12, 12, true,
				TextArtObject.DEFAULT_SOLID_FILL_COLOR, 0, null);
		PainterIcon painterIcon = new PainterIcon(previewPanelSize);
		painterIcon.setPainter(solidColorPreviewPainter);
		solidFillBtn.setIcon(painterIcon);

		GridBagConstraints gbc = new GridBagConstraints();
		panel.add(solidFillBtn, gbc);

		return panel;
	}

	/**
	 * Gradient fill card, with the default gradient stretched to the preview size.
	 */
	protected JPanel getGradientFillOptionsPanel() throws Exception {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setOpaque(false);
		panel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.WHITE), "Gradient Color Options"),
				BorderFactory.createEmptyBorder(0, 5, 5, 5)));

		gradientFillBtn = new JButton("Change Gradient");
		if (Utility.isWindowsOS()) {
			gradientFillBtn.setContentAreaFilled(false);
		} else {
			gradientFillBtn.setOpaque(false);
			gradientFillBtn.setBorderPainted(false);
		}
		gradientFillBtn.setIconTextGap(2);
		gradientFillBtn.setFont(labelFont);
		gradientFillBtn.setForeground(labelColor);
		gradientFillBtn.setVerticalTextPosition(SwingConstants.TOP);
		gradientFillBtn.setHorizontalTextPosition(SwingConstants.CENTER);
		gradientFillBtn.setMargin(app.getLookAndFeel().getButtonInsets());
		gradientFillBtn.setFocusPainted(false);
		gradientFillBtn.addActionListener(this);
		gradientFillBtn.addMouseListener(mouseHoverListener);

		Paint p = Utility.proportionateGradient(TextArtObject.DEFAULT_GRADIENT_FILL,
				new Rectangle(0, 0, previewPanelSize.width, previewPanelSize.height));
		gradientPreviewPainter = new RectanglePainter(0, 0, 0, 0, 12, 12, true, p, 0, null);
		PainterIcon painterIcon = new PainterIcon(previewPanelSize);
		painterIcon.setPainter(gradientPreviewPainter);
		gradientFillBtn.setIcon(painterIcon);

		GridBagConstraints gbc = new GridBagConstraints();
		panel.add(gradientFillBtn, gbc);

		return panel;
	}

 

    /**
     * Image card: the change button spans two rows on the left, and a caption and an 80 x 80
     * thumbnail panel sit in column 1 with a 35 px indent.
     */
    protected JPanel getImageFillOptionsPanel() throws Exception {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setOpaque(false);
        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.WHITE), "Image Options"), BorderFactory.createEmptyBorder(0, 5, 5, 5)));

        imageFillBtn = new JButton("<html><center>Change<br>Image</center></html>");
        if (Utility.isWindowsOS()) {
            imageFillBtn.setContentAreaFilled(false);
        } else {
            imageFillBtn.setOpaque(false);
            imageFillBtn.setBorderPainted(false);
        }
        imageFillBtn.setIcon(Utility.injectIcon("CP_textArtImage"));
        imageFillBtn.setIconTextGap(2);
        imageFillBtn.setFont(labelFont);
        imageFillBtn.setForeground(labelColor);
        imageFillBtn.setVerticalTextPosition(SwingConstants.TOP);
        imageFillBtn.setHorizontalTextPosition(SwingConstants.CENTER);
        imageFillBtn.setMargin(app.getLookAndFeel().getButtonInsets());
        imageFillBtn.setFocusPainted(false);
        imageFillBtn.addActionListener(this);
        imageFillBtn.addMouseListener(mouseHoverListener);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridheight = 2;
        panel.add(imageFillBtn, gbc);

        // created but not added to the panel
        imageEditBtn = new JButton("<html><center>Position</center></html>");

        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridx = 1;
        JLabel label = new JLabel("Current Image");
        label.setFont(labelFont);
        label.setForeground(labelColor);
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.insets = new Insets(0, 35, 0, 0);
        panel.add(label, gbc);

        // The thumbnail shows through the panel's background painter, aligned to the top.
        // setEditObjects, doChangeFillType and doImageFill set its image.
        JXPanel previewPanel = new JXPanel();
        previewPanel.setOpaque(false);
        imageFillPreviewPainter = new ImagePainter();
        imageFillPreviewPainter.setVerticalAlignment(AbstractLayoutPainter.VerticalAlignment.TOP);
        Dimension previewSize = new Dimension(previewPanelSize.width * 2, previewPanelSize.height * 2);
        previewPanel.setBackgroundPainter(imageFillPreviewPainter);
        previewPanel.setPreferredSize(previewSize);
        previewPanel.setMaximumSize(previewSize);
        previewPanel.setMinimumSize(previewSize);
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.insets = new Insets(0, 35, 0, 0);
        panel.add(previewPanel, gbc);

        return panel;
    }


    /**
     * Texture card: a 3 x 3 table of texture icons where the row and column of the selected cell
     * pick the texture. The row order built here has to match getTextureFilter and
     * setSelectedFilter.
     */
    protected JPanel getTextureFillOptionsPanel() throws Exception {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setOpaque(false);
        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.WHITE), "Texture Options"), BorderFactory.createEmptyBorder(0, 5, 5, 5)));

        Vector<Vector> rowData;
        Vector<String> columnNames;
        ImageIcon metalIcon = Utility.injectIcon("CP_textArtMetalIcon");
        ImageIcon causticsIcon = Utility.injectIcon("CP_textArtCausticsIcon");
        ImageIcon cellularIcon = Utility.injectIcon("CP_textArtCellularIcon");
        ImageIcon checkIcon = Utility.injectIcon("CP_textArtCheckIcon");
        ImageIcon fbmIcon = Utility.injectIcon("CP_textArtFBMIcon");
        ImageIcon plasmaIcon = Utility.injectIcon("CP_textArtPlasmaIcon");
        ImageIcon scratchIcon = Utility.injectIcon("CP_textArtScratchIcon");
        ImageIcon textureIcon = Utility.injectIcon("CP_textArtTextureIcon");
        ImageIcon woodIcon = Utility.injectIcon("CP_textArtWoodIcon");

        Vector<ImageIcon> row1 = new Vector<>();
        row1.add(metalIcon);
        row1.add(causticsIcon);
        row1.add(cellularIcon);
        Vector<ImageIcon> row2 = new Vector<>();
        row2.add(checkIcon);
        row2.add(fbmIcon);
        row2.add(plasmaIcon);
        Vector<ImageIcon> row3 = new Vector<>();
        row3.add(textureIcon);
        row3.add(scratchIcon);
        row3.add(woodIcon);
        rowData = new Vector<>();
        rowData.add(row1);
        rowData.add(row2);
        rowData.add(row3);
        columnNames = new Vector<>();
        // One empty header name per column, three in total.
        for (int i=0; i<row1.size(); i++) {
            columnNames.add("");
        }

        textureTable = new JTable(rowData, columnNames) {
            @Override
            public Class<?> getColumnClass(int column) {
                return ImageIcon.class;
            }

            @Override
            public boolean isCellEditable(int rowIndex, int vColIndex) {
                // Cells are not editable, so a click selects the cell instead of starting an
                // editor.
                return false;
            }
        };
        // Single-cell selection.
        textureTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        textureTable.setCellSelectionEnabled(true);
        // The row height and column widths are set from the metal icon's dimensions.
        textureTable.setRowHeight(metalIcon.getIconHeight());
        textureTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        for (int i=0; i<row1.size(); i++) {
            textureTable.getColumnModel().getColumn(i).setPreferredWidth(metalIcon.getIconWidth());
        }

        textureTable.setDefaultRenderer(ImageIcon.class, new DefaultTableCellRenderer() {
            Border selected = BorderFactory.createLineBorder(Color.WHITE);
            Border deselected = BorderFactory.createEmptyBorder();

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                if (value instanceof ImageIcon) {
                    label.setHorizontalAlignment(JLabel.CENTER);
                    label.setIcon((ImageIcon) value);
                    label.setText(null);
                    label.setBorder(isSelected ? selected : deselected);
                    String tooltip = "";
                    TextArtObject.TEXTURE_FILTER filter = getTextureFilter(row, column);
                    switch (filter) {
                        case BRUSHEDMETALFILTER:
                            tooltip = "Brushed Metal Texture";
                            break;
                        case CAUSTICSFILTER:
                            tooltip = "Water Texture";
                            break;
                        case CELLULARFILTER:
                            tooltip = "Cellular Texture";
                            break;
                        case CHECKFILTER:
                            tooltip = "Checks Texture";
                            break;
                        case FBMFILTER:
                            tooltip = "Fire Texture";
                            break;
                        case PLASMAFILTER:
                            tooltip = "Plasma Texture";
                            break;
                        case TEXTUREFILTER:
                            tooltip = "Marble Texture";
                            break;
                        case SCRATCHFILTER:
                            tooltip = "Scratch Texture";
                            break;
                        case WOODFILTER:
                            tooltip = "Wood Texture";
                            break;
                    }
                    label.setToolTipText(tooltip);
                }
                return label;
            }
        });
        // Both the row and the column selection models report here, because moving to another cell
        // in the same row changes the column selection alone.
        textureTable.getSelectionModel().addListSelectionListener(this);
        textureTable.getColumnModel().getSelectionModel().addListSelectionListener(this);

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.BOTH;
        panel.add(textureTable, gbc);

        return panel;
    }


    /**
     * Inverse of getTextureFilter: moves the table selection to the filter's cell. The change
     * fires valueChanged, so callers raise the processing flag first to keep it from writing a
     * texture back.
     */
    protected void setSelectedFilter(TextArtObject.TEXTURE_FILTER filter) {
        switch (filter) {
            case BRUSHEDMETALFILTER:
                    textureTable.changeSelection(0, 0, false, false);
                    break;
            case CAUSTICSFILTER:
                    textureTable.changeSelection(0, 1, false, false);
                    break;
            case CELLULARFILTER:
                    textureTable.changeSelection(0, 2, false, false);
                    break;
            case CHECKFILTER:
                    textureTable.changeSelection(1, 0, false, false);
                    break;
            case FBMFILTER:
                    textureTable.changeSelection(1, 1, false, false);
                    break;
            case PLASMAFILTER:
                    textureTable.changeSelection(1, 2, false, false);
                    break;
            case TEXTUREFILTER:
                    textureTable.changeSelection(2, 0, false, false);
                    break;
            case SCRATCHFILTER:
                    textureTable.changeSelection(2, 1, false, false);
                    break;
            case WOODFILTER:
                    textureTable.changeSelection(2, 2, false, false);
                    break;
        }
    }


    /**
     * Returns the filter for a grid cell, or null outside the 3 x 3 grid, for instance when
     * nothing is selected and the indexes are -1.
     */
    protected TextArtObject.TEXTURE_FILTER getTextureFilter(int row, int column) {
        TextArtObject.TEXTURE_FILTER filter = null;
        if ((row == 0) && (column == 0)) {
            filter = TextArtObject.TEXTURE_FILTER.BRUSHEDMETALFILTER;
        } else if ((row == 0) && (column == 1)) {
            filter = TextArtObject.TEXTURE_FILTER.CAUSTICSFILTER;
        } else if ((row == 0) && (column == 2)) {
            filter = TextArtObject.TEXTURE_FILTER.CELLULARFILTER;
        } else if ((row == 1) && (column == 0)) {
            filter = TextArtObject.TEXTURE_FILTER.CHECKFILTER;
        } else if ((row == 1) && (column == 1)) {
            filter = TextArtObject.TEXTURE_FILTER.FBMFILTER;
        } else if ((row == 1) && (column == 2)) {
            filter = TextArtObject.TEXTURE_FILTER.PLASMAFILTER;
        } else if ((row == 2) && (column == 0)) {
            filter = TextArtObject.TEXTURE_FILTER.TEXTUREFILTER;
        } else if ((row == 2) && (column == 1)) {
            filter = TextArtObject.TEXTURE_FILTER.SCRATCHFILTER;
        } else if ((row == 2) && (column == 2)) {
            filter = TextArtObject.TEXTURE_FILTER.WOODFILTER;
        }
        return filter;
    }


    /**
     * Toggles the fill widgets and, unless values are being loaded, writes fillEnabled to each
     * selected object. The checkbox fires only on real changes, so the previous value is recorded
     * as the opposite of the new one.
     */
    protected void enableFillOptions(boolean enable) {
        fillTypeCombo.setEnabled(enable);
        fillOpacitySlider.setEnabled(enable);
        fillOpacityField.setEnabled(enable);
        fillTypeLabel.setEnabled(enable);
        fillOpacityLabel.setEnabled(enable);

        solidFillBtn.setEnabled(enable);
        gradientFillBtn.setEnabled(enable);
        imageFillBtn.setEnabled(enable);
        imageEditBtn.setEnabled(enable);

        textureTable.setEnabled(enable);

        // create undo action
        if (!StyleEditor.INSTANCE.isProcessingEvent()) {
            Undo_ObjectsProperty undo = null;
            for (PageObject currObj : textArtObjects) {
                if (undo == null) {
                    undo = new Undo_ObjectsProperty(currObj, "Enable Fill", "fillEnabled", !enable);
                } else {
                    undo.addElement(currObj, !enable);
                }
                currObj.setPropertyValueBoolean("fillEnabled", enable);
                currObj.getParentComponent().redraw = true;
            }
            if (undo != null) {
                Builder.mainDialog.getUndo().postEdit(undo);
            }
            Builder.mainDialog.getCanvas().render();
            Builder.mainDialog.setProjectDirty();
        }
    }


    /**
     * Stroke counterpart of enableFillOptions: toggles the stroke widgets, then writes
     * strokeEnabled with undo unless values are being loaded.
     */
    protected void enableStrokeOptions(boolean enable) {
        strokeFillTypeCombo.setEnabled(enable);
        strokeOpacitySlider.setEnabled(enable);
        strokeOpacityField.setEnabled(enable);
        strokeFillTypeLabel.setEnabled(enable);
        strokeOpacityLabel.setEnabled(enable);
        strokeWidthLabel.setEnabled(enable);
        strokeWidthField.setEnabled(enable);
        strokeWidthSlider.setEnabled(enable);

        strokeSolidFillBtn.setEnabled(enable);
        strokeGradientFillBtn.setEnabled(enable);
        strokeNeonEdgeFillBtn.setEnabled(enable);
        strokeNeonCenterFillBtn.setEnabled(enable);
        strokeGlowFillBtn.setEnabled(enable);

        // create undo action
        if (!StyleEditor.INSTANCE.isProcessingEvent()) {
            Undo_ObjectsProperty undo = null;
            for (PageObject currObj : textArtObjects) {
                if (undo == null) {
                    undo = new Undo_ObjectsProperty(currObj, "Enable Stroke", "strokeEnabled", !enable);
                } else {
                    undo.addElement(currObj, !enable);
                }
                currObj.setPropertyValueBoolean("strokeEnabled", enable);
                currObj.getParentComponent().redraw = true;
            }
            if (undo != null) {
                Builder.mainDialog.getUndo().postEdit(undo);
            }
            Builder.mainDialog.getCanvas().render();
            Builder.mainDialog.setProjectDirty();
        }
    }


    /**
     * Same pattern for the bevel widgets and bevelEnabled.
     */
    protected void enableBevelOptions(boolean enable) {
        bevelShapeCombo.setEnabled(enable);
        bevelShapeLabel.setEnabled(enable);
        bevelHeightField.setEnabled(enable);
        bevelHeightLabel.setEnabled(enable);
        bevelHeightSlider.setEnabled(enable);
        bevelSoftnessLabel.setEnabled(enable);
        bevelSoftnessField.setEnabled(enable);
        bevelSoftnessSlider.setEnabled(enable);
        
        // create undo action
        if (!StyleEditor.INSTANCE.isProcessingEvent()) {
            Undo_ObjectsProperty undo = null;
            for (PageObject currObj : textArtObjects) {
                if (undo == null) {
                    undo = new Undo_ObjectsProperty(currObj, "Enable Bevel", "bevelEnabled", !enable);
                } else {
                    undo.addElement(currObj, !enable);
                }
                currObj.setPropertyValueBoolean("bevelEnabled", enable);
                currObj.getParentComponent().redraw = true;
            }
            if (undo != null) {
                Builder.mainDialog.getUndo().postEdit(undo);
            }
            Builder.mainDialog.getCanvas().render();
            Builder.mainDialog.setProjectDirty();
        }
    }


    /**
     * Same pattern for the shadow widgets; the enable state is stored in the property named
     * shadow.
     */
    protected void enableShadowOptions(boolean enable) {
        shadowOpacityLabel.setEnabled(enable);
        shadowOpacityField.setEnabled(enable);
        shadowOpacitySlider.setEnabled(enable);
        xOffsetSpin.setEnabled(enable);
        yOffsetSpin.setEnabled(enable);
        shadowBlurLabel.setEnabled(enable);
        shadowBlurField.setEnabled(enable);
        shadowBlurSlider.setEnabled(enable);
        shadowFillBtn.setEnabled(enable);

        // create undo action
        if (!StyleEditor.INSTANCE.isProcessingEvent()) {
            Undo_ObjectsProperty undo = null;
            for (PageObject currObj : textArtObjects) {
                if (undo == null) {
                    undo = new Undo_ObjectsProperty(currObj, "Enable Shadow", "shadow", !enable);
                } else {
                    undo.addElement(currObj, !enable);
                }
                currObj.setPropertyValueBoolean("shadow", enable);
                currObj.getParentComponent().redraw = true;
            }
            if (undo != null) {
                Builder.mainDialog.getUndo().postEdit(undo);
            }
            Builder.mainDialog.getCanvas().render();
            Builder.mainDialog.setProjectDirty();
        }
    }


    /**
     * Widget-only toggle for the shape controls. It writes nothing to the objects, so
     * setSelectedObjects can call it freely.
     */
    protected void setShapeOptionsState(boolean state) {
        shapeTypeCombo.setEnabled(state);
        shapeArcAngleLabel.setEnabled(state);
        shapeArcAngleField.setEnabled(state);
        shapeArcAngleSlider.setEnabled(state);
        shapeArcDownBtn.setEnabled(state);
        shapeShearXLabel.setEnabled(state);
        shapeShearXField.setEnabled(state);
        shapeShearXSlider.setEnabled(state);
        shapeShearYLabel.setEnabled(state);
        shapeShearYField.setEnabled(state);
        shapeShearYSlider.setEnabled(state);
        shapeWaveHeightLabel.setEnabled(state);
        shapeWaveHeightField.setEnabled(state);
        shapeWaveHeightSlider.setEnabled(state);
    }


    /**
     * Toggles the shape widgets, then writes shapeEnabled with undo unless values are being
     * loaded.
     */
    protected void enableShapeOptions(boolean enable) {
        setShapeOptionsState(enable);

        // create undo action
        if (!StyleEditor.INSTANCE.isProcessingEvent()) {
            Undo_ObjectsProperty undo = null;
            for (PageObject currObj : textArtObjects) {
                if (undo == null) {
                    undo = new Undo_ObjectsProperty(currObj, "Enable Shape", "shapeEnabled", !enable);
                } else {
                    undo.addElement(currObj, !enable);
                }
                currObj.setPropertyValueBoolean("shapeEnabled", enable);
                currObj.getParentComponent().redraw = true;
            }
            if (undo != null) {
                Builder.mainDialog.getUndo().postEdit(undo);
            }
            Builder.mainDialog.getCanvas().render();
            Builder.mainDialog.setProjectDirty();
        }
    }



    /**
     * Toggles the 3D widgets, then writes threeDEnabled with undo unless values are being loaded.
     */
    protected void enable3DOptions(boolean enable) {
        x3DOffset.setEnabled(enable);
        y3DOffset.setEnabled(enable);
        threeDEdgeColorBtn.setEnabled(enable);


        // create undo action
        if (!StyleEditor.INSTANCE.isProcessingEvent()) {
            Undo_ObjectsProperty undo = null;
            for (PageObject currObj : textArtObjects) {
                if (undo == null) {
                    undo = new Undo_ObjectsProperty(currObj, "Enable 3D", "threeDEnabled", !enable);
                } else {
                    undo.addElement(currObj, !enable);
                }
                currObj.setPropertyValueBoolean("threeDEnabled", enable);
                currObj.getParentComponent().redraw = true;
            }
            if (undo != null) {
                Builder.mainDialog.getUndo().postEdit(undo);
            }
            Builder.mainDialog.getCanvas().render();
            Builder.mainDialog.setProjectDirty();
        }
    }


    /**
     * Pair with enableTextListener around any programmatic change to the text area's document.
     */
    protected void disableTextListener() {
        textArea.getDocument().removeDocumentListener(textArtDocumentListener);
    }


    protected void enableTextListener() {
        textArea.getDocument().addDocumentListener(textArtDocumentListener);
    }


    // Sets a single object to be edited
    public void setEditObject(PageObject object) {
        // save the object to be edited
        java.util.List<PageObject> list = new ArrayList<>();
        list.add(object);
        setEditObjects(list);
    }

    public void setEditObjects(List<PageObject> objList) {
        // Rejected selections leave the controls disabled and load nothing.
        if (!setSelectedObjects(objList)) {
            return;
        }
        // The first object supplies the displayed values; for a multi-object selection the
        // controls show its settings.
        textArtObj = (TextArtObject) textArtObjects.get(0);
        StyleEditor tEditor = StyleEditor.INSTANCE;
        // Raised for the whole load so the slider, combo, checkbox and table changes below are not
        // written back or recorded for undo; it is lowered at the end.
        tEditor.setProcessingEvent(true);
        int rVal = textArtObj.getPropertyValueInt("rotation");
        rotationSlider.setValue(rVal);
        rotationField.setValue(new Integer(rVal));
        // Opacity falls back to 1.0 when absent, and a negative value shows as 100.
        float alpha = (float) textArtObj.getPropertyValueDouble("imageopacity");
        if (textArtObj.getPropertyValue("imageopacity") == null) {
            alpha = 1.0f;
        }

        if (alpha >= 0) {
            // The cast truncates: 0.5 shows as 50.
            opacitySlider.setValue((int) (100 * alpha));
        } else {
            opacitySlider.setValue(100);
        }
        opacityField.setValue(new Integer(opacitySlider.getValue()));
        // Prepares the object's file state before its document is read.
        textArtObj.prepareObjectFileForEdit();
        DefaultStyledDocument doc = textArtObj.getDocument();
        if (doc != null) {
            try {
                // Detached so the load is not echoed back into the object's document.
                disableTextListener();
                textArea.setText(doc.getText(0, doc.getLength()));
                enableTextListener();
            } catch (Exception ex) {
                ErrorHandler.handleError(ex);
            }
        }
        // Font, bold and italic come from the first character's attributes. With no document an
        // empty set is used, and those controls keep their previous state.
        AttributeSet attrSet = doc != null ? doc.getCharacterElement(0).getAttributes() : SimpleAttributeSet.EMPTY;
        String fontFamily = (String) attrSet.getAttribute(
                StyleConstants.FontFamily);
        if (fontFamily != null) {
            fontList.setSelectedItem(fontFamily);
        }
        Object bold = attrSet.getAttribute(StyleConstants.Bold);
        if (bold != null) {
            boldBtn.setSelected((Boolean) bold);
        }
        Object italic = attrSet.getAttribute(StyleConstants.Italic);
        if (italic != null) {
            italicBtn.setSelected((Boolean) italic);
        }
        // Size comes from the object-level attribute set rather than from the document.
        AttributeSet attributes = textArtObj.getAttributeSet();
        Object size = attributes.getAttribute(StyleConstants.FontSize);
        if (size != null) {
            sizeCombo.setSelectedItem(size);
        }
        //Fill Tab
        boolean fillEnabled = textArtObj.getPropertyValueBoolean("fillEnabled");
        // setSelected fires the item listener only when the state changes. The direct
        // enableFillOptions call syncs the widgets either way, and the raised flag stops it from
        // writing.
        enableFillCheck.setSelected(fillEnabled);
        enableFillOptions(fillEnabled);
        alpha = (float) textArtObj.getPropertyValueDouble("fillOpacity");
        if (alpha >= 0) {
            fillOpacitySlider.setValue((int) (100 * alpha));
        } else {
            fillOpacitySlider.setValue(100);
        }
        fillOpacityField.setValue(new Integer(fillOpacitySlider.getValue()));
        // The stored string must equal an enum constant name, as valueOf requires.
        TextArtObject.FILL_TYPE fillType = TextArtObject.FILL_TYPE.valueOf(textArtObj.getPropertyValue("fillType"));
        fillTypeCombo.setSelectedItem(fillType);
        ((CardLayout) fillTypeOptions.getLayout()).show(fillTypeOptions, fillType.name());
        switch (fillType) {
            case SOLIDFILL:
                // The stored int becomes an opaque Color, since Color(int) ignores the alpha byte.
                Color fill = new Color(textArtObj.getPropertyValueInt("solidFill"));
                solidColorPreviewPainter.setFillPaint(fill);
                break;
            case GRADIENTFILL:
                Paint paint = Utility.stringToGradient(textArtObj.getPropertyValue("gradientFill"));
                paint = Utility.proportionateGradient(paint, new Rectangle(0, 0, previewPanelSize.width, previewPanelSize.height));
                gradientPreviewPainter.setFillPaint(paint);
                break;
            case IMAGEFILL:
                BufferedImage thumbnail = getImageFillThumbnail();
                if (thumbnail != null) {
                    imageFillPreviewPainter.setImage(thumbnail);
                }
                break;
            case TEXTUREFILL:
                String filterName = textArtObj.getPropertyValue("textureFill");
                try {
                    // The texture is stored as a class name, and its simple name upper-cased
                    // selects the enum: BrushedMetalFilter gives BRUSHEDMETALFILTER. Failures go
                    // to ErrorHandler.
                    Class filterClass = Class.forName(filterName);
                    TextArtObject.TEXTURE_FILTER filter = TextArtObject.TEXTURE_FILTER.valueOf(filterClass.getSimpleName().toUpperCase());
                    setSelectedFilter(filter);
                } catch (Exception ex) {
                    ErrorHandler.handleError(ex);
                }
                break;
        }
        //Stroke Tab
        boolean strokeEnabled = textArtObj.getPropertyValueBoolean("strokeEnabled");
        enableStrokeCheck.setSelected(strokeEnabled);
        enableStrokeOptions(strokeEnabled);
        alpha = (float) textArtObj.getPropertyValueDouble("strokeOpacity");
        if (alpha >= 0) {
            strokeOpacitySlider.setValue((int) (100 * alpha));
        } else {
            strokeOpacitySlider.setValue(100);
        }
        strokeOpacityField.setValue(new Integer(strokeOpacitySlider.getValue()));
        TextArtObject.STROKE_FILL_TYPE strokeFillType = TextArtObject.STROKE_FILL_TYPE.valueOf(textArtObj.getPropertyValue("strokeFillType"));
        strokeFillTypeCombo.setSelectedItem(strokeFillType);
        ((CardLayout) strokeFillTypeOptions.getLayout()).show(strokeFillTypeOptions, strokeFillType.name());
        // Only the active stroke style's swatches are refreshed; the others keep their earlier
        // colours.
        switch (strokeFillType) {
            case SOLIDSTROKE:
                Color fill = new Color(textArtObj.getPropertyValueInt("strokeSolidFill"));
                strokeSolidColorPreviewPainter.setFillPaint(fill);
                break;
            case GRADIENTSTROKE:
                Paint paint = Utility.stringToGradient(textArtObj.getPropertyValue("strokeGradientFill"));
                paint = Utility.proportionateGradient(paint, new Rectangle(0, 0, previewPanelSize.width, previewPanelSize.height));
                strokeGradientPreviewPainter.setFillPaint(paint);
                break;
            case NEONSTROKE:
                Color edgeFill = new Color(textArtObj.getPropertyValueInt("strokeNeonEdgeFill"));
                strokeNeonEdgePreviewPainter.setFillPaint(edgeFill);
                Color centerFill = new Color(textArtObj.getPropertyValueInt("strokeNeonCenterFill"));
                strokeNeonCenterPreviewPainter.setFillPaint(centerFill);
                break;
            case GLOWSTROKE:
                Color glowFill = new Color(textArtObj.getPropertyValueInt("strokeGlowFill"));
                strokeGlowPreviewPainter.setFillPaint(glowFill);
                break;
        }

        double width = textArtObj.getPropertyValueDouble("strokeWidth");
        // The width is truncated to an int for the slider.
        strokeWidthSlider.setValue((int) width);
        strokeWidthField.setValue(new Integer(strokeWidthSlider.getValue()));
        //Bevel tab
        boolean bevelEnabled = textArtObj.getPropertyValueBoolean("bevelEnabled");
        enableBevelCheck.setSelected(bevelEnabled);
        enableBevelOptions(bevelEnabled);
        bevelShapeCombo.setSelectedItem(TextArtObject.BEVEL_SHAPE.valueOf(textArtObj.getPropertyValue("bevelShape")));
        float bevelHeight = (float) textArtObj.getPropertyValueDouble("bevelHeight");
        // Bevel values are rounded to the nearest integer.
        bevelHeightSlider.setValue(Math.round(bevelHeight));
        bevelHeightField.setValue(bevelHeightSlider.getValue());
        float bevelSoftness = (float) textArtObj.getPropertyValueDouble("bevelSoftness");
        bevelSoftnessSlider.setValue(Math.round(bevelSoftness));
        bevelSoftnessField.setValue(bevelSoftnessSlider.getValue());
        //Shadow tab
        boolean shadowEnabled = textArtObj.getPropertyValueBoolean("shadow");
        enableShadowCheck.setSelected(shadowEnabled);
        enableShadowOptions(shadowEnabled);
        // Shadow opacity is clamped at 0 when negative and falls back to the default when absent.
        if (textArtObj.getPropertyValue("shadowopacity") != null) {
            alpha = (float) textArtObj.getPropertyValueDouble("shadowopacity");
            if (alpha < 0) {
                alpha = 0;
            }
            shadowOpacitySlider.setValue((int) (100 * alpha));
        } else {
            shadowOpacitySlider.setValue(Math.round(100 * TextArtObject.DEFAULT_SHADOW_OPACITY));
        }
        shadowOpacityField.setValue(new Integer(shadowOpacitySlider.getValue()));
        int xOffset = textArtObj.getPropertyValueInt("offsetx");
        xOffsetSpin.setValue(xOffset);
        int yOffset = textArtObj.getPropertyValueInt("offsety");
        yOffsetSpin.setValue(yOffset);
        int shadowBlur = TextArtObject.DEFAULT_SHADOW_BLUR;
        if (textArtObj.getPropertyValue("blur") != null) {
            shadowBlur = textArtObj.getPropertyValueInt("blur");
        }
        shadowBlurSlider.setValue(shadowBlur);
        shadowBlurField.setValue(new Integer(shadowBlurSlider.getValue()));
        // The shadow colour is kept as three separate channel properties.
        int r = textArtObj.getPropertyValueInt("shadowred");
        int g = textArtObj.getPropertyValueInt("shadowgreen");
        int b = textArtObj.getPropertyValueInt("shadowblue");
        Color shadowColor = new Color(r, g, b);
        shadowColorPreviewPainter.setFillPaint(shadowColor);
        //Shape tab
        boolean shapeEnabled = textArtObj.getPropertyValueBoolean("shapeEnabled");
        enableShapeCheck.setSelected(shapeEnabled);
        enableShapeOptions(shapeEnabled);
        TextArtObject.SHAPE_TYPE shapeType = TextArtObject.SHAPE_TYPE.valueOf(textArtObj.getPropertyValue("shapeType"));
        shapeTypeCombo.setSelectedItem(shapeType);
        ((CardLayout) shapeTypeOptions.getLayout()).show(shapeTypeOptions, shapeType.name());
        // Only the active shape type's controls are loaded.
        switch (shapeType) {
            case ARC:
                float angle = (float) textArtObj.getPropertyValueDouble("shapeArcAngle");
                // An angle of 3.1 shows as 310.
                int arcAngle = (int) (100 * angle);
                shapeArcAngleSlider.setValue(arcAngle);
                shapeArcAngleField.setValue(shapeArcAngleSlider.getValue());
                shapeArcDownBtn.setSelected(textArtObj.getPropertyValueBoolean("shapeArcDown"));
                break;
            case SHEAR:
                double shearX = textArtObj.getPropertyValueDouble("shapeShearX");
                int x = (int) (100 * shearX);
                shapeShearXSlider.setValue(x);
                shapeShearXField.setValue(shapeShearXSlider.getValue());
                double shearY = textArtObj.getPropertyValueDouble("shapeShearY");
                int y = (int) (100 * shearY);
                shapeShearYSlider.setValue(y);
                shapeShearYField.setValue(shapeShearYSlider.getValue());
                break;
            case WAVE:
                int waveHeight = textArtObj.getPropertyValueInt("shapeWaveHeight");
                shapeWaveHeightSlider.setValue(waveHeight);
                shapeWaveHeightField.setValue(shapeWaveHeightSlider.getValue());
                break;
        }
        //3D tab
        boolean threeDEnabled = textArtObj.getPropertyValueBoolean("threeDEnabled");
        enableThreeDCheck.setSelected(threeDEnabled);
        enable3DOptions(threeDEnabled);
        int xAdj = textArtObj.getPropertyValueInt("threeDXTranslation");
        int yAdj = textArtObj.getPropertyValueInt("threeDYTranslation");
        x3DOffset.setValue(xAdj);
        y3DOffset.setValue(yAdj);
        // The edge colour is a string parsed with Color.decode, or white when absent.
        String eObj = textArtObj.getPropertyValue("threeDEdgeColor");
        Color fill;
        if (eObj == null) {
            fill = Color.WHITE;
        } else {
            fill = Color.decode(eObj);
        }
        threeDEdgeColorPainter.setFillPaint(fill);

        // Lowering the flag re-arms the listeners for user changes.
        tEditor.setProcessingEvent(false);
    }

    /**
     * Resolves textImageFile against the current project's object folder and returns an 80 x 80
     * thumbnail. It returns null when the property is unset, when the file does not exist, or when
     * thumbnail creation fails, which is reported through ErrorHandler.
     */
    protected BufferedImage getImageFillThumbnail() {
        BufferedImage thumbnail = null;
        String fileName = textArtObj.getPropertyValue("textImageFile");
        File iFile = null;
        if (fileName != null) {
            ProjectUtils pUtils = ProjectUtils.getCurrentProject(textArtObj.getParentComponent()).projUtils;
            String path = pUtils.getProjectObjectFolder();
            iFile = new File(path, fileName);
        }
        if (iFile != null && iFile.exists()) {
            try {
                thumbnail = ImageToolKit.getThumbnail(iFile.getAbsolutePath(), previewPanelSize.width * 2, previewPanelSize.height * 2); //make thumbnail higher res.
            } catch (Exception ex) {
                ErrorHandler.handleError(ex);
            }
        }

        return thumbnail;
    }

    /**
     * Applies the chosen font family to each selected headline. The whole document gets a named
     * style carrying the family, and the object-level attribute set is updated as well.
     */
    protected void setTextFont() {
        String fontName = (String) fontList.getSelectedItem();

        if (fontName != null) {
            Undo_ObjectsProperty undo = null;
            Undo_ObjectsAttrEdit undoAttr = null;
            for (int i = 0; i < textArtObjects.size(); i++) {
                TextArtObject currObj = (TextArtObject) textArtObjects.get(i);
                DefaultStyledDocument doc = currObj.getDocument();
                AttributeSet attributes = currObj.getAttributeSet();
                String oldFontFamily = (String) attributes.getAttribute(StyleConstants.FontFamily);
                StyleContext styleContext = StyleContext.getDefaultStyleContext();

                if (doc != null) {

                    int length = doc.getLength();

                    if ((length > 0) && (fontName != null)) {
                        // Reuses a style of that name if the document has one; otherwise a style
                        // is created in the default StyleContext, based on its default style.
                        Style fontStyle = doc.getStyle(fontName);
                        if (fontStyle == null) {
                            Style defaultStyle = styleContext.getStyle(
                                    StyleContext.DEFAULT_STYLE);
                            fontStyle = styleContext.addStyle(fontName, defaultStyle);
                            StyleConstants.setFontFamily(fontStyle, fontName);
                        }
                        // replace=false merges the family into the existing character attributes,
                        // keeping bold, italic and size.
                        doc.setCharacterAttributes(0, length, fontStyle, false);
                        // writeDocument receives the edit built so far and returns it, so one undo
                        // covers the document writes of every object.
                        undo = currObj.writeDocument(doc, undo);
                        currObj.setInitFlag(false);
                        currObj.modified = true;
                        currObj.getParentComponent().redraw = true;
                    }
                }
                // The old family is recorded for every object, including one whose document was
                // empty.
                if (undoAttr == null) {
                    undoAttr = new Undo_ObjectsAttrEdit(currObj,
                            "Style Edit", StyleConstants.FontFamily, oldFontFamily);
                } else {
                    undoAttr.addElement(currObj, oldFontFamily);
                }
                // AttributeSet values are immutable here; remove and then add produce the new set
                // that replaces the old one.
                attributes = styleContext.removeAttribute(attributes, StyleConstants.FontFamily);
                attributes = styleContext.addAttribute(attributes, StyleConstants.FontFamily, fontName);
                currObj.setAttributeSet(attributes);
            }
            // The document edit and the attribute edit are posted together as one CompoundEdit;
            // when no document was written, nothing is posted.
            if (undo != null) {
                CompoundEdit multiUndo = new CompoundEdit();
                multiUndo.addEdit(undo);
                multiUndo.addEdit(undoAttr);
                multiUndo.end();
                app.getUndo().postEdit(multiUndo);
            }
            app.setProjectDirty();
        }
    }

    /**
     * Sets the size combo without triggering setTextSize again. The flag makes actionPerformed
     * ignore the resulting event, and its previous value is restored rather than cleared.
     */
    private void selectSizeQuietly(Integer size) {
        boolean wasProcessing = StyleEditor.INSTANCE.isProcessingEvent();
        StyleEditor.INSTANCE.setProcessingEvent(true);
        sizeCombo.setSelectedItem(size);
        StyleEditor.INSTANCE.setProcessingEvent(wasProcessing);
    }

    protected void setTextSize() {
        Integer size = 0;
        // Picked and typed sizes arrive as Strings; a value placed by code, such as by
        // selectSizeQuietly, arrives as an Integer.
        Object selSize = sizeCombo.getSelectedItem();
        if (selSize instanceof String) {
            try {
                size = Integer.parseInt((String) selSize);
            } catch (NumberFormatException ex1) {
                // Text that is not a whole number becomes 600.
                size = 600;
                selectSizeQuietly(size);
            }
        } else {
            size = (Integer) sizeCombo.getSelectedItem();
        }

        // Clamped to 4..600: 3 becomes 4 and 800 becomes 600, with the combo updated quietly to
        // match.
        if (size < 4) {
            size = 4;
            selectSizeQuietly(size);
        } else if (size > 600) {
            size = 600;
            selectSizeQuietly(size);
        }

        Undo_ObjectsProperty undo = null;
        Undo_MoveEdit sizeUndo = null;
        for (PageObject obj : textArtObjects) {
            TextArtObject currObj = (TextArtObject) obj;
            AttributeSet attributes = currObj.getAttributeSet();
            StyleContext styleContext = StyleContext.getDefaultStyleContext();
            // The size goes into the object-level attributes only; the document is then rewritten
            // to the object.
            attributes = styleContext.removeAttribute(attributes, StyleConstants.FontSize);
            attributes = styleContext.addAttribute(attributes, StyleConstants.FontSize, size);
            currObj.setAttributeSet(attributes);
            currObj.modified = true;
            DefaultStyledDocument doc = currObj.getDocument();
            undo = currObj.writeDocument(doc, undo);
            // The object's boundary before resizing is recorded so undo can restore its size and
            // position.
            if (sizeUndo == null) {
                sizeUndo = new Undo_MoveEdit(currObj, currObj.getBoundary());
            } else {
                sizeUndo.addElement(currObj, currObj.getBoundary());
            }
            try {
                String text = doc.getText(0, doc.getLength());
                // Splits on CRLF, CR or LF; the resulting lines feed getTextScaledBounds, whose
                // rectangle becomes the object's new bounds.
                String[] splitText = text.split("\r\n|\r|\n");
                Rectangle bounds = currObj.getTextScaledBounds(splitText);
                currObj.setObjectRect(bounds);
            } catch (BadLocationException ex) {
                ErrorHandler.logError(ex);
            }
        }
        if (undo != null) {
            CompoundEdit multiUndo = new CompoundEdit();
            multiUndo.addEdit(undo);
            multiUndo.addEdit(sizeUndo);
            multiUndo.end();
            // The document and boundary edits are undone together.
            app.getUndo().postEdit(multiUndo);
        }
    }

  /**
   * Applies or removes bold across each headline's whole document using the StyleEditor's shared
   * styles. It records the old Bold attribute, then stores the new value in the object-level
   * attribute set.
   */
  protected void setTextBold() {

    Undo_ObjectsProperty undo = null;
    Undo_ObjectsAttrEdit undoAttr = null;

    for (PageObject obj : textArtObjects) {

      TextArtObject currObj = (TextArtObject) obj;

      AttributeSet attributes = currObj.getAttributeSet();
      // The old value is null when Bold was never set, and that null is what the undo records.
      Boolean o = (Boolean) attributes.getAttribute(StyleConstants.Bold);

      // modify the document
      DefaultStyledDocument doc = currObj.getDocument();
      int length = doc.getLength();
      if (length > 0) {
        if (boldBtn.isSelected()) {
          doc.setCharacterAttributes(0, length, StyleEditor.INSTANCE.getStyle(StyleEditor.BOLDSTYLE), false);
        }
        else {
          doc.setCharacterAttributes(0, length, StyleEditor.INSTANCE.getStyle(StyleEditor.NOTBOLDSTYLE), false);
        }

        undo = currObj.writeDocument(doc, undo);
        currObj.setInitFlag(false);
        currObj.modified = true;
      }

      // record the previous attribute value for undo
      if (undoAttr == null)
        undoAttr = new Undo_ObjectsAttrEdit(currObj, "Style Edit", StyleConstants.Bold, o);
      else
        undoAttr.addElement(currObj, o);

      StyleContext sc = StyleContext.getDefaultStyleContext();
      attributes = sc.removeAttribute(attributes, StyleConstants.Bold);
      attributes = sc.addAttribute(attributes, StyleConstants.Bold, boldBtn.isSelected() ? Boolean.TRUE : Boolean.FALSE);
      currObj.setAttributeSet(attributes);
    }

    if (undo != null) {
      CompoundEdit multiUndo = new CompoundEdit();
      multiUndo.addEdit(undo);
      multiUndo.addEdit(undoAttr);
      multiUndo.end();
      app.getUndo().postEdit(multiUndo);
    }
  }

  /**
   * Italic counterpart of setTextBold. Documents that are null or empty are skipped, but the
   * attribute and its undo are still updated.
   */
  public void setTextItalic() {
    Undo_ObjectsProperty undo = null;
    Undo_ObjectsAttrEdit undoAttr = null;

    for (PageObject obj : textArtObjects) {
      TextArtObject currObj = (TextArtObject) obj;

      AttributeSet attributes = currObj.getAttributeSet();
      Boolean o = (Boolean) attributes.getAttribute(StyleConstants.Italic);

      // modify the document
      DefaultStyledDocument doc = currObj.getDocument();
      if (doc != null) {
        int length = doc.getLength();
        if (length > 0) {
          if (italicBtn.isSelected()) {
            doc.setCharacterAttributes(0, length, StyleEditor.INSTANCE.getStyle(StyleEditor.ITALICSTYLE), false);
          }
          else {
            doc.setCharacterAttributes(0, length, StyleEditor.INSTANCE.getStyle(StyleEditor.NOTITALICSTYLE), false);
          }

          undo = currObj.writeDocument(doc, undo);
          currObj.setInitFlag(false);
          currObj.modified = true;
        }
      }

      // record the previous attribute value for undo
      if (undoAttr == null)
        undoAttr = new Undo_ObjectsAttrEdit(currObj, "Style Edit", StyleConstants.Italic, o);
      else
        undoAttr.addElement(currObj, o);

      StyleContext sc = StyleContext.getDefaultStyleContext();
      attributes = sc.removeAttribute(attributes, StyleConstants.Italic);
      attributes = sc.addAttribute(attributes, StyleConstants.Italic, italicBtn.isSelected() ? Boolean.TRUE : Boolean.FALSE);
      currObj.setAttributeSet(attributes);
    }

    if (undo != null) {
      CompoundEdit multiUndo = new CompoundEdit();
      multiUndo.addEdit(undo);
      multiUndo.addEdit(undoAttr);
      multiUndo.end();
      app.getUndo().postEdit(multiUndo);
    }
  }

  /**
   * Sets paragraph line spacing across each selected document from the spinner value, removing any
   * leading property first.
   */
  public void setLineSpacing() {
    Float f = (Float) lineSpaceSpin.getValue();
    float value = f.floatValue();
    Undo_ObjectsProperty undo = null;

    for (int i = 0; i < textArtObjects.size(); i++) {
      TextArtObject obj = (TextArtObject) textArtObjects.get(i);
      DefaultStyledDocument doc = obj.getDocument();

      // delete leading property
      if (obj.getPropertyValue("leading") != null) {
        obj.removeProperty("leading");
      }

      if (doc != null) {
        MutableAttributeSet attr = new SimpleAttributeSet();
        attr.addAttribute(StyleConstants.LineSpacing, value);
        // replace=false merges LineSpacing into the existing paragraph attributes.
        doc.setParagraphAttributes(0, doc.getLength(), attr, false);

        undo = obj.writeDocument(doc, undo);
        obj.setInitFlag(false);
      }

      obj.modified = true;
      // Redraw and dirtying happen for user changes only; while values are loading, the document
      // is still written.
      if (!StyleEditor.INSTANCE.isProcessingEvent()) {
        obj.getParentComponent().redraw = true;
        app.setProjectDirty();

        // The canvas is not rendered for an object that is being edited in place.
        if (!obj.isEditing()) {
          app.getCanvas().render();
        }
      }
    }

    if (undo != null) {
      app.getUndo().postEdit(undo);
    }

  }

  /**
   * Factory hook through which subclasses can supply their own document listener.
   */
  protected DocumentListener getTextArtDocumentListener() {
    return new TextArtDocumentListener();
  }
  /**
   * Programmatic setters move the slider alone. The slider's own listener then writes the value,
   * mirrors it in the field and posts the undo, as long as the processing flag is down.
   */
  public void setOpacity(int pValue) {
    opacitySlider.setValue(pValue);
  }

  public void setFillOpacity(int pValue) {
    fillOpacitySlider.setValue(pValue);
  }

  public void setStrokeOpacity(int pValue) {
    strokeOpacitySlider.setValue(pValue);
  }

  public void setStrokeWidth(int pValue) {
    strokeWidthSlider.setValue(pValue);
  }

  public void setBevelHeight(int pValue) {
    bevelHeightSlider.setValue(pValue);
  }

  public void setBevelSoftness(int pValue) {
    bevelSoftnessSlider.setValue(pValue);
  }

  public void setShadowOpacity(int pValue) {
    shadowOpacitySlider.setValue(pValue);
  }

  /**
   * Accepts 1..50; anything else shows a message dialog and is clamped, so 70 produces the dialog
   * and a slider value of 50.
   */
  public void setShadowBlur(int pValue) {
    /* if valid, apply; otherwise show an error and clamp to the valid range */
    if (pValue >= 1 && pValue <= 50) {
      shadowBlurSlider.setValue(pValue);
    }
    else {
      JXLabel msg = Utility.getWrappedLabel("The shadow blur must be a value between 1 and 50.", -1);
      JOptionPane.showMessageDialog(app.getFrame(), msg, "Invalid Input", JOptionPane.PLAIN_MESSAGE);
      if (pValue < 1) {
        shadowBlurSlider.setValue(1);
      }
      else if (pValue > 50) {
        shadowBlurSlider.setValue(50);
      }
    }
  }

  public void setShapeWaveHeight(int pValue) {
    shapeWaveHeightSlider.setValue(pValue);
  }

  public void setShapeArcAngle(int pValue) {
    shapeArcAngleSlider.setValue(pValue);
  }

  public void setShapeShearX(int pValue) {
    shapeShearXSlider.setValue(pValue);
  }

  public void setShapeShearY(int pValue) {
    shapeShearYSlider.setValue(pValue);
  }

  /**
   * Copies a committed field value to its slider when the two differ. JSlider clamps out-of-range
   * values, so typing 150 gives a slider value of 100, and the listener resets the field text to
   * 100.
   */
  protected void doOpacity() {
    Number value = (Number) opacityField.getValue();
    if (opacitySlider.getValue() != value.intValue()) {
      setOpacity(value.intValue());
    }
  }

  protected void doFillOpacity() {
    Number value = (Number) fillOpacityField.getValue();
    if (fillOpacitySlider.getValue() != value.intValue()) {
      setFillOpacity(value.intValue());
    }
  }

  protected void doStrokeOpacity() {
    Number value = (Number) strokeOpacityField.getValue();
    if (strokeOpacitySlider.getValue() != value.intValue()) {
      setStrokeOpacity(value.intValue());
    }
  }

  protected void doStrokeWidth() {
    Number value = (Number) strokeWidthField.getValue();
    if (strokeWidthSlider.getValue() != value.intValue()) {
      setStrokeWidth(value.intValue());
    }
  }

  /**
   * A typed height outside -500..500 is clamped by the slider to the nearest end.
   */
  protected void doBevelHeight() {
    Number value = (Number) bevelHeightField.getValue();
    if (bevelHeightSlider.getValue() != value.intValue()) {
      setBevelHeight(value.intValue());
    }
  }

  protected void doBevelSoftness() {
    Number value = (Number) bevelSoftnessField.getValue();
    if (bevelSoftnessSlider.getValue() != value.intValue()) {
      setBevelSoftness(value.intValue());
    }
  }

  protected void doShadowOpacity() {
    Number value = (Number) shadowOpacityField.getValue();
    if (shadowOpacitySlider.getValue() != value.intValue()) {
      setShadowOpacity(value.intValue());
    }
  }

  /**
   * Routed through setShadowBlur rather than straight to the slider, so out-of-range values get
   * the message dialog.
   */
  protected void doShadowBlur() {
    Number value = (Number) shadowBlurField.getValue();
    if (shadowBlurSlider.getValue() != value.intValue()) {
      setShadowBlur(value.intValue());
    }
  }

  protected void doShapeWaveHeight() {
    Number value = (Number) shapeWaveHeightField.getValue();
    if (shapeWaveHeightSlider.getValue() != value.intValue()) {
      setShapeWaveHeight(value.intValue());
    }
  }

  /**
   * A typed 0 moves the slider to 0; the listener then shows 1 and stores 0.01.
   */
  protected void doShapeArcAngle() {
    Number value = (Number) shapeArcAngleField.getValue();
    if (shapeArcAngleSlider.getValue() != value.intValue()) {
      setShapeArcAngle(value.intValue());
    }
  }

  /**
   * A typed 250 is clamped to a slider value of 100, which is stored as 1.0.
   */
  protected void doShapeShearX() {
    Number value = (Number) shapeShearXField.getValue();
    if (shapeShearXSlider.getValue() != value.intValue()) {
      setShapeShearX(value.intValue());
    }
  }

  protected void doShapeShearY() {
    Number value = (Number) shapeShearYField.getValue();
    if (shapeShearYSlider.getValue() != value.intValue()) {
      setShapeShearY(value.intValue());
    }
  }

  /**
   * Applies the combo's fill type to each selected object. It records the old type for undo,
   * stores the new name, fills in a default value for that type when missing, refreshes the
   * preview and shows the matching card. Class.forName can throw, which actionPerformed reports.
   */
  protected void doChangeFillType() throws ClassNotFoundException {
    Undo_ObjectsProperty undo = null;

    for (PageObject currObj : textArtObjects) {

      String currentType = currObj.getPropertyValue("fillType");

      if (undo == null) {
        undo = new Undo_ObjectsProperty(currObj, "Fill Type", "fillType", currentType);
      }
      else {
        undo.addElement(currObj, currentType);
      }

      // update the object
      TextArtObject.FILL_TYPE newType = (TextArtObject.FILL_TYPE) fillTypeCombo.getSelectedItem();
      currObj.setPropertyValue("fillType", newType.name());

      // update the appropriate fill
      switch (newType) {

        case SOLIDFILL:
          // if missing, set fill to default
          if (currObj.getPropertyValue("solidFill") == null) {
            currObj.setPropertyValueInt("solidFill", TextArtObject.DEFAULT_SOLID_FILL_COLOR.getRGB());
          }

          // update the preview panel
          Color fill = new Color(currObj.getPropertyValueInt("solidFill"));
          // The preview ends up showing the last object's colour.
          solidColorPreviewPainter.setFillPaint(fill);
          break;

        case GRADIENTFILL:
          // if missing, set fill to default
          if (currObj.getPropertyValue("gradientFill") == null) {
            currObj.setPropertyValue(
              "gradientFill",
              Utility.gradientToString(((TextArtObject)currObj).getDefaultGradientPaint()));
          }

          // update the preview panel
          Paint paint = Utility.stringToGradient(currObj.getPropertyValue("gradientFill"));
          paint = Utility.proportionateGradient(paint, new Rectangle(0, 0, previewPanelSize.width, previewPanelSize.height));
          gradientPreviewPainter.setFillPaint(paint);
          break;

        case IMAGEFILL:
          // update the preview panel
          BufferedImage thumbnail = getImageFillThumbnail();
          if (thumbnail != null) {
            imageFillPreviewPainter.setImage(thumbnail);
          }
          else {
            imageFillPreviewPainter.setImage(null);
          }
          break;

        case TEXTUREFILL:
          // if missing, set fill to default
          if (currObj.getPropertyValue("textureFill") == null) {
            currObj.setPropertyValue(
              "textureFill",
              BrushedMetalFilter.class.getName());
          }

          // update the preview panel
          String filterName = currObj.getPropertyValue("textureFill");
          Class filterClass = Class.forName(filterName);
          logger.debug(filterClass.getSimpleName().toUpperCase());
          TextArtObject.TEXTURE_FILTER filter = TextArtObject.TEXTURE_FILTER.valueOf(filterClass.getSimpleName().toUpperCase());
          // The flag is raised around the table selection so valueChanged does not write a
          // texture, and is restored to its earlier value afterwards.
          boolean wasProcessing = StyleEditor.INSTANCE.isProcessingEvent();
          StyleEditor.INSTANCE.setProcessingEvent(true);
          setSelectedFilter(filter);
          StyleEditor.INSTANCE.setProcessingEvent(wasProcessing);
          break;

      }
      ((CardLayout) fillTypeOptions.getLayout()).show(fillTypeOptions, newType.name());
    }

    if (undo != null) {
      app.getUndo().postEdit(undo);
    }

  }

  /**
   * Stroke counterpart of doChangeFillType for the solid, gradient, neon and glow styles; missing
   * colours are filled with their defaults.
   */
  protected void doChangeStrokeFillType() {
    Undo_ObjectsProperty undo = null;

    for (PageObject currObj : textArtObjects) {

      String currentType = currObj.getPropertyValue("strokeFillType");

      if (undo == null) {
        undo = new Undo_ObjectsProperty(currObj, "Stroke Fill", "strokeFillType", currentType);
      }
      else {
        undo.addElement(currObj, currentType);
      }

      TextArtObject.STROKE_FILL_TYPE newType = (TextArtObject.STROKE_FILL_TYPE) strokeFillTypeCombo.getSelectedItem();
      currObj.setPropertyValue("strokeFillType", newType.name());

      switch (newType) {
        case SOLIDSTROKE:

          // if missing, set fill to default
          if (currObj.getPropertyValue("strokeSolidFill") == null) {
            currObj.setPropertyValueInt("strokeSolidFill", TextArtObject.DEFAULT_SOLID_FILL_COLOR.getRGB());
          }

          // update the preview color
          Color fill = new Color(currObj.getPropertyValueInt("strokeSolidFill"));
          strokeSolidColorPreviewPainter.setFillPaint(fill);
          break;

        case GRADIENTSTROKE:

          // if missing, set fill to default
          if (currObj.getPropertyValue("strokeGradientFill") == null) {
            currObj.setPropertyValue(
              "strokeGradientFill",
              Utility.gradientToString(((TextArtObject)currObj).getDefaultGradientPaint()));
          }

          // update the preview panel
          Paint paint = Utility.stringToGradient(currObj.getPropertyValue("strokeGradientFill"));
          paint = Utility.proportionateGradient(paint, new Rectangle(0, 0, previewPanelSize.width, previewPanelSize.height));
          strokeGradientPreviewPainter.setFillPaint(paint);
          break;

        case NEONSTROKE:
          // Neon colours default to the class constants, and those defaults are written back so
          // the object holds explicit values.
          Color edgeFill = TextArtObject.DEFAULT_STROKE_NEON_EDGE_FILL;
          String edgeVal = currObj.getPropertyValue("strokeNeonEdgeFill");
          if (edgeVal != null) {
            edgeFill = new Color(currObj.getPropertyValueInt("strokeNeonEdgeFill"));
          }
          else {
            currObj.setPropertyValueInt("strokeNeonEdgeFill", edgeFill.getRGB());
          }
          strokeNeonEdgePreviewPainter.setFillPaint(edgeFill);

          Color centerFill = TextArtObject.DEFAULT_STROKE_NEON_CENTER_FILL;
          String centerVal = currObj.getPropertyValue("strokeNeonCenterFill");
          if (centerVal != null) {
            centerFill = new Color(currObj.getPropertyValueInt("strokeNeonCenterFill"));
          }
          else {
            currObj.setPropertyValueInt("strokeNeonCenterFill", centerFill.getRGB());
          }
          strokeNeonCenterPreviewPainter.setFillPaint(centerFill);
          break;

        case GLOWSTROKE:
          Color glowFill = TextArtObject.DEFAULT_STROKE_GLOW_FILL;
          String fillVal = currObj.getPropertyValue("strokeGlowFill");
          if (fillVal != null) {
            glowFill = new Color(currObj.getPropertyValueInt("strokeGlowFill"));
          }
          else {
            currObj.setPropertyValueInt("strokeGlowFill", glowFill.getRGB());
          }
          strokeGlowPreviewPainter.setFillPaint(glowFill);
          break;
        default:
      }
      ((CardLayout) strokeFillTypeOptions.getLayout()).show(strokeFillTypeOptions, newType.name());
    }

    if (undo != null) {
      app.getUndo().postEdit(undo);
    }
  }

  /**
   * Stores the selected bevel shape's name on each object under one undo entry.
   */
  protected void doChangeBevelShape() {
    Undo_ObjectsProperty undo = null;

    for (PageObject currObj : textArtObjects) {

      String currentType = currObj.getPropertyValue("bevelShape");

      if (undo == null) {
        undo = new Undo_ObjectsProperty(currObj, "Bevel Shape", "bevelShape", currentType);
      }
      else {
        undo.addElement(currObj, currentType);
      }

      // update the object
      TextArtObject.BEVEL_SHAPE newShape = (TextArtObject.BEVEL_SHAPE) bevelShapeCombo.getSelectedItem();
      currObj.setPropertyValue("bevelShape", newShape.name());
    }

    if (undo != null) {
      app.getUndo().postEdit(undo);
    }

  }

  /**
   * Stores the selected shape type on each object, loads that type's values into the sliders and
   * fields, and shows its card.
   */
  protected void doChangeShapeType() {
    Undo_ObjectsProperty undo = null;

    for (PageObject currObj : textArtObjects) {

      String currentType = currObj.getPropertyValue("shapeType");

      if (undo == null) {
        undo = new Undo_ObjectsProperty(currObj, "Shape Type", "shapeType", currentType);
      }
      else {
        undo.addElement(currObj, currentType);
      }

      TextArtObject.SHAPE_TYPE newType = (TextArtObject.SHAPE_TYPE) shapeTypeCombo.getSelectedItem();
      currObj.setPropertyValue("shapeType", newType.name());

      // update the style
      switch (newType) {

        case ARC:
          float angle = (float) currObj.getPropertyValueDouble("shapeArcAngle");
          int arcAngle = (int) (angle * 100);
          shapeArcAngleSlider.setValue(arcAngle);
          shapeArcAngleField.setValue(shapeArcAngleSlider.getValue());
          shapeArcDownBtn.setSelected(currObj.getPropertyValueBoolean("shapeArcDown"));
          break;

        case SHEAR:
          double shearX = currObj.getPropertyValueDouble("shapeShearX");
          int x = (int) (shearX * 100);
          shapeShearXSlider.setValue(x);
          shapeShearXField.setValue(shapeShearXSlider.getValue());

          double shearY = currObj.getPropertyValueDouble("shapeShearY");
          int y = (int) (shearY * 100);
          shapeShearYSlider.setValue(y);
          shapeShearYField.setValue(shapeShearYSlider.getValue());

          break;

        case WAVE:
          int waveHeight = currObj.getPropertyValueInt("shapeWaveHeight");
          shapeWaveHeightSlider.setValue(waveHeight);
          shapeWaveHeightField.setValue(shapeWaveHeightSlider.getValue());
          break;
        default:
      }

      // update the options panel
      ((CardLayout) shapeTypeOptions.getLayout()).show(shapeTypeOptions, newType.name());

    }

    if (undo != null) {
      app.getUndo().postEdit(undo);
    }

  }

    /**
     * Opens the modal colour chooser seeded with the first object's solid fill and a sample of the
     * text, then writes the chosen colour to each selected object. Returns false on cancel so
     * actionPerformed skips the redraw.
     */
    protected boolean doSolidFill()
    {
        boolean changed = false;
        PageObject firstObject = textArtObjects.get(0);
        boolean isSelected = firstObject.isSelected();
        // solidFill is parsed with Color.decode.
        Color currentColor =
            Color.decode(firstObject.getPropertyValue("solidFill"));
        MMColorChooser chooser = app.getDialogManager().
            getColorChooserDialog(app.getFrame(), "Choose Fill Color", currentColor, textArea.getText());
        chooser.setVisible(true);

        // Ensure all objects selected
        if (isSelected && !firstObject.isSelected())
            for (PageObject currObj : textArtObjects)
                if (!currObj.isSelected())
                    currObj.setSelected(true);

        // Check Results
        Color color = chooser.getColor();
        if (color != null) // Not canceled
        {
            // Save Undo Info
            Undo_ObjectsProperty undo = null;
            for (PageObject currObj : textArtObjects)
            {
                currentColor =
                    Color.decode(currObj.getPropertyValue("solidFill"));
                if (undo == null)
                    undo = new Undo_ObjectsProperty(currObj, "Fill Color",
                        "solidFill", currentColor.getRGB());
                else
                    undo.addElement(currObj, currentColor.getRGB());
                // Save New Color
                currObj.setPropertyValueInt("solidFill", color.getRGB());
            }
            if (undo != null)
                app.getUndo().postEdit(undo);
            solidColorPreviewPainter.setFillPaint(color);
            changed = true;
        }
        return changed;
    }
    /**
     * Single chooser for solid or gradient fills. It seeds the chooser from the first object's
     * current fill and optionally opens the picker panel. It then sets the fill type from the
     * result, where a MultipleGradientPaint means gradient, and stores the colour or gradient on
     * each object.
     */
    protected boolean doPickerFill(boolean pickerDefault)
    {
        boolean changed = false;
        PageObject firstObject = textArtObjects.get(0);
        boolean isSelected = firstObject.isSelected();
        Color currentColor = null;
        MultipleGradientPaint gradient = null;
        FILL_TYPE fillType =
            FILL_TYPE.valueOf(firstObject.getPropertyValue("fillType"));
        if (fillType == FILL_TYPE.GRADIENTFILL)
            gradient =
                Utility.stringToGradient(firstObject.
                                           getPropertyValue("gradientFill"));
        else
            currentColor =
                Color.decode(firstObject.getPropertyValue("solidFill"));
        MMColorChooser chooser = app.getDialogManager().
            getColorChooserDialog(app.getFrame(), "Choose Fill Color",
                                  currentColor, gradient, textArea.getText(),
                                  true);
        // The picker panel opens when requested; otherwise the gradient panel opens when a
        // gradient was the seed.
        if (pickerDefault)
            chooser.selectColorPickerPanel(chooser);
        else if (gradient != null)
            chooser.selectGradientPanel();
        chooser.setVisible(true);

        // Ensure all objects selected
        if (isSelected && !firstObject.isSelected())
            for (PageObject currObj : textArtObjects)
                if (!currObj.isSelected())
                    currObj.setSelected(true);

        // Check Results
        Color color = chooser.getColor();
        Paint paint = chooser.getPaint();

        // Determine new Fill Type
        FILL_TYPE newType = FILL_TYPE.SOLIDFILL;
        if (paint instanceof MultipleGradientPaint)
            newType = FILL_TYPE.GRADIENTFILL;

        // Either result being non-null means the dialog was confirmed.
        if (color != null || paint != null) // Not canceled
        {
            // Save Undo Info
            String currentType;
            Undo_ObjectsProperty fillTypeUndo = null;
            Undo_ObjectsProperty fillValueUndo = null;
            for (PageObject currObj : textArtObjects) // Save All Changes
            {
                // Change if Necessary
                currentType = currObj.getPropertyValue("fillType");
                FILL_TYPE oldType = FILL_TYPE.valueOf(currentType);
                if (oldType != newType)
                {
                    if (fillTypeUndo == null)
                        fillTypeUndo =
                                new Undo_ObjectsProperty(currObj, "Fill Type",
                                                         "fillType",
                                                         currentType);
                    else
                        fillTypeUndo.addElement(currObj, currentType);
                    currObj.setPropertyValue("fillType", newType.name());
                }

                // Save Current Fill
                if (oldType == FILL_TYPE.GRADIENTFILL)
                {
                    gradient =
                            Utility.stringToGradient(currObj.getPropertyValue("gradientFill"));
                    if (fillValueUndo == null)
                        fillValueUndo =
                                new Undo_ObjectsProperty(currObj, "Headline Fill",
                                                         "gradientFill",
                                                         Utility.gradientToString(gradient));
                    else
                        fillValueUndo.addElement(currObj,
                                                 Utility.gradientToString(gradient));
                } else
                {
                    currentColor =
                            Color.decode(currObj.getPropertyValue("solidFill"));
                    if (fillValueUndo == null)
                        fillValueUndo =
                                new Undo_ObjectsProperty(currObj, "Headline Fill",
                                                         "solidFill",
                                                         currentColor.getRGB());
                    else
                        fillValueUndo.addElement(currObj, currentColor.getRGB());
                }
                // Save New Color/Gradient
                if (newType == FILL_TYPE.GRADIENTFILL)
                {
                    // The cast holds because the new type is gradient only when the paint is a
                    // MultipleGradientPaint.
                    MultipleGradientPaint mgp = (MultipleGradientPaint) paint;
                    currObj.setPropertyValue("gradientFill",
                                             Utility.gradientToString(mgp));
                } else
                    currObj.setPropertyValueInt("solidFill", color.getRGB());
            }
            // When no object changed type, only the value edit is posted; otherwise the type and
            // value edits form one CompoundEdit.
            if (fillTypeUndo == null)
                app.getUndo().postEdit(fillValueUndo);
            else
            {
                CompoundEdit multiUndo = new CompoundEdit();
                multiUndo.addEdit(fillTypeUndo);
                multiUndo.addEdit(fillValueUndo);
                multiUndo.end();
                app.getUndo().postEdit(multiUndo);
            }
            changed = true;
        }
        return changed;
    }

    /**
     * Opens the chooser on its gradient panel, seeded with the first object's gradient, and stores
     * the chosen gradient on each object.
     */
    protected boolean doGradientFill()
    {
        boolean changed = false;
        PageObject firstObject = textArtObjects.get(0);
        boolean isSelected = firstObject.isSelected();
        MultipleGradientPaint gradient =
            Utility.stringToGradient(firstObject.getPropertyValue("gradientFill"));
        MMColorChooser chooser = app.getDialogManager().
            getColorChooserDialog(app.getFrame(), "Choose Gradient Color", gradient, textArea.getText());
        chooser.selectGradientPanel();
        chooser.setVisible(true);
        // Ensure all objects selected
        if (isSelected && !firstObject.isSelected())
            for (PageObject currObj : textArtObjects)
                if (!currObj.isSelected())
                    currObj.setSelected(true);

        // Check Results
        Paint paint = chooser.getPaint();
        if (paint != null) // Not canceled
        {
            // Save Undo Info
            Undo_ObjectsProperty undo = null;
            for (PageObject currObj : textArtObjects) // Save All Changes
            {
                // Save Current Fill
                gradient =
                        Utility.stringToGradient(currObj.getPropertyValue("gradientFill"));
                if (undo == null)
                    undo =
                            new Undo_ObjectsProperty(currObj, "Gradient Fill",
                                                     "gradientFill",
                                                     Utility.gradientToString(gradient));
                else
                    undo.addElement(currObj, Utility.gradientToString(gradient));
                // Save New Color/Gradient
                if (paint instanceof Color)
                    paint = gradient;

                MultipleGradientPaint mgp = (MultipleGradientPaint) paint;
                currObj.setPropertyValue("gradientFill",
                                         Utility.gradientToString(mgp));
            }
            if (undo != null)
                app.getUndo().postEdit(undo);

            // The paint we get is not propertionate to our preview panel.
            // We need to 'stretch' the gradient
            paint =
                    Utility.proportionateGradient(paint, new Rectangle(0, 0, previewPanelSize.width,
                                                                       previewPanelSize.height));
            gradientPreviewPainter.setFillPaint(paint);
            changed = true;
        }
        return changed;
    }

    /**
     * Writes the class name for the chosen texture filter to each selected object under one undo,
     * then redraws; valueChanged calls it.
     */
    protected void doTextureFill(TEXTURE_FILTER filter)
    {
        Undo_ObjectsProperty undo = null;
        for (PageObject currObj : textArtObjects) // Save All Changes
        {
            String currentTexture = currObj.getPropertyValue("textureFill");
            if (undo == null)
                undo =
                        new Undo_ObjectsProperty(currObj, "Texture Fill",
                                                 "textureFill", currentTexture);
            else
                undo.addElement(currObj, currentTexture);

            currObj.setPropertyValue("textureFill",
                                     ((TextArtObject) currObj).getFilterClassName(filter));
            // Force a redraw
            currObj.getParentComponent().redraw = true;
        }
        if (undo != null)
            app.getUndo().postEdit(undo);
        app.setProjectDirty();
        app.getCanvas().render();
    }



    /**
     * Lets the user pick an image and copies it, under a generated name, into the project's object
     * folder, with a high-resolution copy made through the object. It then points textImageFile at
     * the copy and refreshes the thumbnail. Returns true whenever a file was chosen, even if
     * copying failed.
     */
    protected boolean doImageFill()
    {
        boolean changed = false;
        // Select File to import
        AddImageAction addImage =
            (AddImageAction) ActionFactory.getAction(AddImageAction.class);
        File origFile = addImage.choosePhoto();

        if (origFile != null)
        {
            String path = origFile.getPath();
            app.getCanvas().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            // Copy to the project objects directory
            ProjectUtils projUtils =
                ProjectUtils.getCurrentProject(textArtObj.getParentComponent()).projUtils;
            // The generated file keeps the source file's extension.
            File localFile =
                new File(FileUtils.generateFilename(projUtils.getProjectObjectFolder(),
                                                    FileUtils.getExtension(path)));

            String filename = null;
            try
            {
                filename =
                        ImageToolKit.copyImage(origFile.getAbsolutePath(), localFile.getAbsolutePath());
                // Copy the selected file to the high-res objects directory
                textArtObj.copyHiresFile(origFile);
            } catch (Throwable t)
            {
                ErrorHandler.handleError(t,
                                         "An error was encountered while" +
                                         "copying the image to the " +
                                         Res.get("Common.project") +
                                         " objects folder");
            }

            if (filename != null)
            {
                // Save undo data
                String currentImageFile =
                    textArtObj.getPropertyValue("textImageFile");
                // Undo is recorded only when a previous image file was set.
                if (currentImageFile != null)
                    app.getUndo().postEdit(new Undo_PropertyEdit(textArtObj,
                                                                 "Image Fill",
                                                                 "textImageFile",
                                                                 currentImageFile));

                textArtObj.setPropertyValue("textImageFile", filename);
                // The offset properties are removed so the new image is positioned afresh.
                textArtObj.removeProperty("xOffset");
                textArtObj.removeProperty("yOffset");
                textArtObj.removeProperty("wOffset");
                textArtObj.removeProperty("hOffset");
                textArtObj.setInitFlag(false);
                // Update the preview pane
                BufferedImage thumbnail = getImageFillThumbnail();
                if (thumbnail != null)
                    imageFillPreviewPainter.setImage(thumbnail);
            }
            changed = true; // It's always actually changed
            // IMAGE_ADDED is fired with the source file's folder and a filter of image extensions.
            UsableFileFilter filter =
                new UsableFileFilter(Utility.toArray("jpeg,jpg,gif,tif,tiff,pct,"
                + "pict,pic,bmp,png,jp2,qtif,qti,dib,jpe,pntg,pnt,mac,tga,"
                + "targa"));
            ((AppFrame) app).fireProjectEvent(ProjectEvent.EVENT.IMAGE_ADDED,
                                    origFile.getParentFile().getAbsolutePath(),
                                    filter);
            // The default cursor returns after the event has been fired.
            app.getCanvas().setCursor(Cursor.getDefaultCursor());
        }
        return changed;
    }

    /**
     * Opens the image positioning dialog for textArtObj when its image file exists in the project
     * object folder, and saves the settings when the dialog reports success.
     */
    protected boolean doImageEdit()
    {
        boolean changed = false;
        String iName = textArtObj.getPropertyValue("textImageFile");
        if (iName != null)
        {
            ProjectUtils projUtils =
                ProjectUtils.getCurrentProject(textArtObj.getParentComponent()).projUtils;
            File iFile =
                new File(projUtils.getProjectObjectFolder(), iName);
            if (iFile.exists())
            {
                TextImageDialog dialog =
                    new TextImageDialog(Builder.mainDialog.getFrame(), textArtObj);
                dialog.setLocationRelativeTo(Builder.mainDialog.getCanvas());
                dialog.setVisible(true);
                if (dialog.success)
                {
                    dialog.saveImageSettings();
                    changed = true;
                }
                dialog.dispose();
            }
        }
        return changed;
    }

    /**
     * Stroke solid colour counterpart of doSolidFill, working on strokeSolidFill.
     */
    protected boolean doStrokeSolidFill()
    {
        boolean changed = false;
        PageObject firstObject = textArtObjects.get(0);
        boolean isSelected = firstObject.isSelected();
        Color currentColor =
            Color.decode(firstObject.getPropertyValue("strokeSolidFill"));
        MMColorChooser chooser = app.getDialogManager().
            getColorChooserDialog(app.getFrame(), "Choose Stroke Color", currentColor, textArea.getText());
        chooser.setVisible(true);
        // Ensure all objects selected
        if (isSelected && !firstObject.isSelected())
            for (PageObject currObj : textArtObjects)
                if (!currObj.isSelected())
                    currObj.setSelected(true);

        // Check Results
        Color color = chooser.getColor();
        if (color != null) // Not canceled
        {
            // Save Undo Info
            Undo_ObjectsProperty undo = null;
            for (PageObject currObj : textArtObjects)
            {
                currentColor =
                        Color.decode(currObj.getPropertyValue("strokeSolidFill"));
                if (undo == null)
                    undo =
                            new Undo_ObjectsProperty(currObj, "Stroke Color",
                                                     "strokeSolidFill",
                                                     currentColor.getRGB());
                else
                    undo.addElement(currObj, currentColor.getRGB());

                // Save New Color
                currObj.setPropertyValueInt("strokeSolidFill", color.getRGB());
            }
            if (undo != null)
                app.getUndo().postEdit(undo);
            strokeSolidColorPreviewPainter.setFillPaint(color);
            changed = true;
        }
        return changed;
    }

    /**
     * Edge colour chooser. An absent threeDEdgeColor counts as white, both for the seed and for
     * each object's undo value; the new colour is stored with setPropertyValueInt.
     */
    protected boolean do3DEdgeColorFill()
    {
        boolean changed = false;
        PageObject firstObject = textArtObjects.get(0);
        boolean isSelected = firstObject.isSelected();
        String eObj = firstObject.getPropertyValue("threeDEdgeColor");
        Color currentColor;
        if (eObj == null)
            currentColor = Color.WHITE;
        else
            currentColor = Color.decode(eObj);
        MMColorChooser chooser = app.getDialogManager().
            getColorChooserDialog(app.getFrame(), "Choose Edge Color", currentColor, "Sample");
        chooser.setVisible(true);

        // Ensure all objects selected
        if (isSelected && !firstObject.isSelected())
            for (PageObject currObj : textArtObjects)
                if (!currObj.isSelected())
                    currObj.setSelected(true);

        // Check Results
        Color color = chooser.getColor();
        if (color != null) // Not canceled
        {
            // Save Undo Info
            Undo_ObjectsProperty undo = null;
            for (PageObject currObj : textArtObjects)
            {
                String edgeValue = currObj.getPropertyValue("threeDEdgeColor");
                currentColor = edgeValue == null ? Color.WHITE : Color.decode(edgeValue);
                if (undo == null)
                    undo =
                            new Undo_ObjectsProperty(currObj, "Edge Color",
                                                     "threeDEdgeColor",
                                                     currentColor.getRGB());
                else
                    undo.addElement(currObj, currentColor.getRGB());

                // Save New Color
                currObj.setPropertyValueInt("threeDEdgeColor", color.getRGB());
            }
            if (undo != null)
                app.getUndo().postEdit(undo);

            threeDEdgeColorPainter.setFillPaint(color);
            changed = true;
        }
        return changed;
    }

    /**
     * Stroke gradient counterpart of doGradientFill, working on strokeGradientFill.
     */
    protected boolean doStrokeGradientFill()
    {
        boolean changed = false;
        PageObject firstObject = textArtObjects.get(0);
        boolean isSelected = firstObject.isSelected();
        MultipleGradientPaint gradient =
            Utility.stringToGradient(firstObject.getPropertyValue("strokeGradientFill"));
        MMColorChooser chooser = app.getDialogManager().
            getColorChooserDialog(app.getFrame(), "Stroke Gradient Color", gradient, textArea.getText());
        chooser.selectGradientPanel();
        chooser.setVisible(true);
        // Ensure all objects selected
        if (isSelected && !firstObject.isSelected())
            for (PageObject currObj : textArtObjects)
                if (!currObj.isSelected())
                    currObj.setSelected(true);

        // Check Results
        Paint paint = chooser.getPaint();
        if (paint != null) // Not canceled
        {
            // Save Undo Info
            Undo_ObjectsProperty undo = null;
            for (PageObject currObj : textArtObjects) // Save All Changes
            {
                // Save Current Fill
                gradient =
                        Utility.stringToGradient(currObj.getPropertyValue("strokeGradientFill"));
                if (undo == null)
                    undo =
                            new Undo_ObjectsProperty(currObj, "Stroke Gradient",
                                                     "strokeGradientFill",
                                                     Utility.gradientToString(gradient));
                else
                    undo.addElement(currObj, Utility.gradientToString(gradient));
                // Save New Color/Gradient
                if (paint instanceof Color)
                    paint = gradient;

                MultipleGradientPaint mgp = (MultipleGradientPaint) paint;
                currObj.setPropertyValue("strokeGradientFill",
                                         Utility.gradientToString(mgp));
            }
            if (undo != null)
                app.getUndo().postEdit(undo);

            // The paint we get is not propertionate to our preview panel.
            // We need to 'stretch' the gradient
            paint =
                    Utility.proportionateGradient(paint, new Rectangle(0, 0, previewPanelSize.width,
                                                                       previewPanelSize.height));
            strokeGradientPreviewPainter.setFillPaint(paint);
            changed = true;
        }
        return changed;
    }

    /**
     * Neon edge colour, read and written as an int property.
     */
    protected boolean doStrokeNeonEdgeFill()
    {
        boolean changed = false;
        PageObject firstObject = textArtObjects.get(0);
        boolean isSelected = firstObject.isSelected();
        Color currentColor =
            new Color(firstObject.getPropertyValueInt("strokeNeonEdgeFill"));
        MMColorChooser chooser = app.getDialogManager().
            getColorChooserDialog(app.getFrame(), "Choose Edge Color", currentColor, textArea.getText());
        chooser.setVisible(true);

        // Ensure all objects selected
        if (isSelected && !firstObject.isSelected())
            for (PageObject currObj : textArtObjects)
                if (!currObj.isSelected())
                    currObj.setSelected(true);

        // Check Results
        Color color = chooser.getColor();
        if (color != null) // Not canceled
        {
            // Save Undo Info
            Undo_ObjectsProperty undo = null;
            for (PageObject currObj : textArtObjects)
            {
                currentColor =
                        new Color(currObj.getPropertyValueInt("strokeNeonEdgeFill"));
                if (undo == null)
                    undo =
                            new Undo_ObjectsProperty(currObj, "Stroke Edge",
                                                     "strokeNeonEdgeFill",
                                                     currentColor.getRGB());
                else
                    undo.addElement(currObj, currentColor.getRGB());
                // Save New Color
                currObj.setPropertyValueInt("strokeNeonEdgeFill",
                                            color.getRGB());
            }
            if (undo != null)
                app.getUndo().postEdit(undo);

            strokeNeonEdgePreviewPainter.setFillPaint(color);
            changed = true;
        }
        return changed;
    }

    /**
     * Neon centre colour, following the same pattern as the edge colour.
     */
    protected boolean doStrokeNeonCenterFill()
    {
        boolean changed = false;
        PageObject firstObject = textArtObjects.get(0);
        boolean isSelected = firstObject.isSelected();
        Color currentColor =
            new Color(firstObject.getPropertyValueInt("strokeNeonCenterFill"));
        MMColorChooser chooser = app.getDialogManager().
            getColorChooserDialog(app.getFrame(), "Choose Center Color", currentColor, textArea.getText());
        chooser.setVisible(true);

        // Ensure all objects selected
        if (isSelected && !firstObject.isSelected())
            for (PageObject currObj : textArtObjects)
                if (!currObj.isSelected())
                    currObj.setSelected(true);

        // Check Results
        Color color = chooser.getColor();
        if (color != null) // Not canceled
        {
            // Save Undo Info
            Undo_ObjectsProperty undo = null;
            for (PageObject currObj : textArtObjects)
            {
                currentColor =
                        new Color(currObj.getPropertyValueInt("strokeNeonCenterFill"));
                if (undo == null)
                    undo =
                            new Undo_ObjectsProperty(currObj, "Stroke Center",
                                                     "strokeNeonCenterFill",
                                                     currentColor.getRGB());
                else
                    undo.addElement(currObj, currentColor.getRGB());
                // Save New Color
                currObj.setPropertyValueInt("strokeNeonCenterFill",
                                            color.getRGB());
            }
            if (undo != null)
                app.getUndo().postEdit(undo);

            strokeNeonCenterPreviewPainter.setFillPaint(color);
            changed = true;
        }
        return changed;
    }

    /**
     * Glow colour; the chooser's starting colour comes from textArtObj.
     */
    protected boolean doStrokeGlowFill()
    {
        boolean changed = false;
        PageObject firstObject = textArtObjects.get(0);
        boolean isSelected = firstObject.isSelected();
        Color currentColor =
            new Color(textArtObj.getPropertyValueInt("strokeGlowFill"));
        MMColorChooser chooser = app.getDialogManager().
            getColorChooserDialog(app.getFrame(), "Choose Glow Color", currentColor, textArea.getText());
        chooser.setVisible(true);

        // Ensure all objects selected
        if (isSelected && !firstObject.isSelected())
            for (PageObject currObj : textArtObjects)
                if (!currObj.isSelected())
                    currObj.setSelected(true);

        // Check Results
        Color color = chooser.getColor();
        if (color != null) // Not canceled
        {
            // Save Undo Info
            Undo_ObjectsProperty undo = null;
            for (PageObject currObj : textArtObjects)
            {
                currentColor =
                        new Color(currObj.getPropertyValueInt("strokeGlowFill"));
                if (undo == null)
                    undo =
                            new Undo_ObjectsProperty(currObj, "Stroke Glow",
                                                     "strokeGlowFill",
                                                     currentColor.getRGB());
                else
                    undo.addElement(currObj, currentColor.getRGB());
                // Save New Color
                currObj.setPropertyValueInt("strokeGlowFill", color.getRGB());
            }
            if (undo != null)
                app.getUndo().postEdit(undo);

            strokeGlowPreviewPainter.setFillPaint(color);
            changed = true;
        }
        return changed;
    }

    /**
     * Shadow colour chooser; the three channels are written to each selected object.
     */
    protected boolean doShadowFill()
    {
        boolean res = false;

        // The assumption here is that the style of the shadow for each item will be the same,
        // so the first object's shadow color is used as the starting color.
        PageObject firstObject = textArtObjects.get(0);
        boolean isSelected = firstObject.isSelected();
        int r = firstObject.getPropertyValueInt("shadowred"), g = firstObject.getPropertyValueInt("shadowgreen"),
                b = firstObject.getPropertyValueInt("shadowblue");
        Color currentColor = new Color(r, g, b);
        MMColorChooser chooser = app.getDialogManager().getColorChooserDialog(app.getFrame(), "Choose Shadow Color",
                currentColor, textArea.getText());
        chooser.setVisible(true);
        
        if (isSelected && !firstObject.isSelected())
        {
            for (PageObject currObj : textArtObjects)
            {
                if (!currObj.isSelected())
                {
                    currObj.setSelected(true);
                }
            }
        }

        Color color = chooser.getColor();
        if (color != null)
        {
            // Each object gets one Undo_PropertyEdit grouping the three channel values, and the
            // per-object edits are combined into one CompoundEdit.
            CompoundEdit multiUndo = new CompoundEdit();

            for (PageObject currObj : textArtObjects)
            {
                Undo_PropertyEdit undo = new Undo_PropertyEdit(currObj, "Shadow Color", "shadowred", r);
                undo.addElement("shadowgreen", g);
                undo.addElement("shadowblue", b);
                multiUndo.addEdit(undo);
                currObj.setPropertyValueInt("shadowred", color.getRed());
                currObj.setPropertyValueInt("shadowgreen", color.getGreen());
                currObj.setPropertyValueInt("shadowblue", color.getBlue());
            }

            multiUndo.end();
            app.getUndo().postEdit(multiUndo);

            shadowColorPreviewPainter.setFillPaint(color);
            res = true;
        }

        return res;
    }

    /**
     * Moves the rotation slider to the field's committed value; the slider listener then rotates
     * the object and records undo.
     */
    protected void doRotation()
    {
        // set text art angle by moving the slider to the field's value
        Number value = (Number) rotationField.getValue();
        if (rotationSlider.getValue() != value.intValue())
        {
            rotationSlider.setValue(value.intValue());
        }
    }
    
    /**
     * Central dispatcher for fields, combos and buttons; it is ignored while values are being
     * loaded.
     */
    public void actionPerformed(ActionEvent e)
    {
        if (!StyleEditor.INSTANCE.isProcessingEvent())
        {
            // setFont
            if (e.getSource().equals(this.fontList))
            {
                setTextFont();
            }
            else if (e.getSource().equals(this.sizeCombo))
            {
                setTextSize();
            }
            else if (e.getActionCommand().contentEquals(StyleEditor.BOLDSTYLE))
            {
                setTextBold();
            }
            else if (e.getActionCommand().contentEquals(StyleEditor.ITALICSTYLE))
            {
                setTextItalic();
            }
            else if (e.getSource().equals(this.opacityField))
            {
                doOpacity();
            }
            else if (e.getSource().equals(this.rotationField))
            {
                doRotation();
            }
            else if (e.getSource().equals(this.fillOpacityField))
            {
                doFillOpacity();
            }
            else if (e.getSource().equals(this.solidFillBtn))
            {
                // Dialog-based handlers return false when cancelled, and returning here skips the
                // redraw below.
                if (!doSolidFill()) return;
            }
            else if (e.getSource().equals(this.gradientFillBtn))
            {
                if (!doGradientFill()) return;
            }
            else if (e.getSource().equals(this.fillTypeCombo))
            {
                // A failure while changing the fill type is reported and the redraw is skipped.
                try
                {
                    doChangeFillType();
                }
                catch (Exception ex)
                {
                    ErrorHandler.handleError(ex);
                    return;
                }
            }
            else if (e.getSource().equals(this.imageFillBtn))
            {
                if (!doImageFill()) return;
            }
            else if (e.getSource().equals(this.imageEditBtn))
            {
                if (!doImageEdit()) return;
            }
            else if (e.getSource().equals(this.strokeFillTypeCombo))
            {
                doChangeStrokeFillType();
            }
            else if (e.getSource().equals(this.bevelShapeCombo))
            {
                doChangeBevelShape();
            }
            else if (e.getSource().equals(this.bevelHeightField))
            {
                doBevelHeight();
            }
            else if (e.getSource().equals(this.bevelSoftnessField))
            {
                doBevelSoftness();
            }
            else if (e.getSource().equals(this.strokeSolidFillBtn))
            {
                if (!doStrokeSolidFill()) return;
            }
            else if (e.getSource().equals(this.strokeGradientFillBtn))
            {
                if (!doStrokeGradientFill()) return;
            }
            else if (e.getSource().equals(this.strokeNeonEdgeFillBtn))
            {
                if (!doStrokeNeonEdgeFill()) return;
            }
            else if (e.getSource().equals(this.strokeNeonCenterFillBtn))
            {
                if (!doStrokeNeonCenterFill()) return;
            }
            else if (e.getSource().equals(this.strokeGlowFillBtn))
            {
                if (!doStrokeGlowFill()) return;
            }
            else if (e.getSource().equals(this.shadowOpacityField))
            {
                doShadowOpacity();
            }
            else if (e.getSource().equals(this.shadowBlurField))
            {
                doShadowBlur();
            }
            else if (e.getSource().equals(this.shadowFillBtn))
            {
                if (!doShadowFill()) return;
            }
            else if (e.getSource().equals(this.shapeTypeCombo))
            {
                doChangeShapeType();
            }
            else if (e.getSource().equals(this.shapeWaveHeightField))
            {
                doShapeWaveHeight();
            }
            else if (e.getSource().equals(this.shapeArcAngleField))
            {
                doShapeArcAngle();
            }
            else if (e.getSource().equals(this.shapeShearXField))
            {
                doShapeShearX();
            }
            else if (e.getSource().equals(this.shapeShearYField))
            {
                doShapeShearY();
            }
            else if (e.getSource().equals(this.strokeWidthField))
            {
                doStrokeWidth();
            }
            else if (e.getSource().equals(this.strokeOpacityField))
            {
                doStrokeOpacity();
            }
            else if (e.getSource().equals(this.threeDEdgeColorBtn))
            {
                if (!do3DEdgeColorFill()) return;
            }

            // After a handled event, the first object's parent is marked for redraw, the project
            // dirtied and the canvas rendered; nothing happens when no object is loaded.
            if (this.textArtObj != null)
            {
                this.textArtObj.getParentComponent().redraw = true;
                this.app.setProjectDirty();
                this.app.getCanvas().render();
            }
        }
    }

    /**
     * Texture grid selection: acts once the selection settles, maps the selected cell to a filter
     * and applies it. A cell outside the grid gives null and is ignored.
     */
    public void valueChanged(ListSelectionEvent e)
    {
        if (!StyleEditor.INSTANCE.isProcessingEvent() && !e.getValueIsAdjusting())
        {
            TextArtObject.TEXTURE_FILTER filter = getTextureFilter(this.textureTable.getSelectedRow(), this.textureTable.getSelectedColumn());
            if (filter != null)
            {
                doTextureFill(filter);
            }
        }
    }

    /**
     * when the text changes, we immediately update the underlying model and
     * redraw the display
     */
    protected class TextArtDocumentListener implements DocumentListener
    {
        /**
         * Insertions rebuild the object's document from the text area's full text, inserted with
         * the object-level attribute set. Typing one character therefore re-inserts the whole
         * text.
         */
        public void insertUpdate(DocumentEvent e)
        {
            DefaultStyledDocument doc = TextArtControls.this.textArtObj.getDocument();
            try
            {
                if (doc.getLength() > 0)
                {
                    // The old content is cleared before the full copy is inserted.
                    doc.remove(0, doc.getLength());
                }
                String text = e.getDocument().getText(0, e.getDocument().getLength());
                doc.insertString(0, text, TextArtControls.this.textArtObj.getAttributeSet());
            }
            catch (Exception ex)
            {
                ErrorHandler.handleError(ex);
            }

            handleUpdate(e);

        }

        /**
         * Removals delete the same offset and length from the object's document, relying on both
         * documents holding the same text.
         */
        public void removeUpdate(DocumentEvent e)
        {
            DefaultStyledDocument doc = TextArtControls.this.textArtObj.getDocument();
            try
            {
                doc.remove(e.getOffset(), e.getLength());
            }
            catch (Exception ex)
            {
                ErrorHandler.handleError(ex);
            }
            handleUpdate(e);
        }

        /**
         * Attribute-only changes just trigger the write and the redraw.
         */
        public void changedUpdate(DocumentEvent e)
        {
            handleUpdate(e);
        }

        /**
         * Writes the document back to the object with the one-argument writeDocument, which
         * records no undo here, then marks the object modified, dirties the project and renders.
         */
        private void handleUpdate(DocumentEvent e)
        {
            try
            {
                DefaultStyledDocument doc = TextArtControls.this.textArtObj.getDocument();
                TextArtControls.this.textArtObj.writeDocument(doc);

                TextArtControls.this.textArtObj.modified = true;
                TextArtControls.this.textArtObj.getParentComponent().redraw = true;
                Builder.mainDialog.setProjectDirty();
                Builder.mainDialog.getCanvas().render();
            }
            catch (Exception ex)
            {
                ErrorHandler.handleError(ex);
            }
        }
    }
    
    /**
     * Shared focus handler for the numeric fields. It selects the text on focus and, on focus
     * loss, commits the value and routes it to the matching do method.
     */
    public class FormattedTextFieldFocusListener implements FocusListener
    {
        public void focusGained(final FocusEvent e)
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    ((JFormattedTextField) e.getSource()).selectAll();
                }
            });
        }
        
        public void focusLost(FocusEvent e)
        {
            JFormattedTextField jftf = (JFormattedTextField)e.getSource();
            try
            {
                // Unparsable text throws ParseException, skipping the routing; the field keeps its
                // last value.
                jftf.commitEdit();
                // Rotation is not listed here; it has its own focus listener.
                if (jftf.equals(opacityField))
                {
                    logger.debug("Opacity field focus lost");
                    doOpacity();
                }
                else if (jftf.equals(fillOpacityField))
                {
                    logger.debug("Fill opacity field focus lost");
                    doFillOpacity();
                }
                else if (jftf.equals(strokeOpacityField))
                {
                    logger.debug("Stroke opacity field focus lost");
                    doStrokeOpacity();
                }
                else if (jftf.equals(strokeWidthField))
                {
                    logger.debug("Stroke width field focus lost");
                    doStrokeWidth();
                }
                else if (jftf.equals(bevelHeightField))
                {
                    logger.debug("Bevel height field focus lost");
                    doBevelHeight();
                }
                else if (jftf.equals(bevelSoftnessField))
                {
                    logger.debug("Bevel softness field focus lost");
                    doBevelSoftness();
                }
                else if (jftf.equals(shadowBlurField))
                {
                    logger.debug("Shadow blur field focus lost");
                    doShadowBlur();
                }
                else if (jftf.equals(shadowOpacityField))
                {
                    logger.debug("Shadow opacity field focus lost");
                    doShadowOpacity();
                }
                else if (jftf.equals(shapeWaveHeightField))
                {
                    logger.debug("Wave height field focus lost");
                    doShapeWaveHeight();
                }
                else if (jftf.equals(shapeArcAngleField))
                {
                    logger.debug("Arc angle field focus lost");
                    doShapeArcAngle();
                }
                else if (jftf.equals(shapeShearXField))
                {
                    logger.debug("Shear X field focus lost");
                    doShapeShearX();
                }
                else if (jftf.equals(shapeShearYField))
                {
                    logger.debug("Shear Y field focus lost");
                    doShapeShearY();
                }
            }
            catch (ParseException e1)
            {
                ;
            }
            logger.debug("Main frame requesting focus.");
            // Focus goes to the main frame after every focus loss.
            Builder.mainDialog.getFrame().requestFocus();
        }
    }
}
