package com.gallarel.framework.ui.ccControls;
import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.framework.StyleEditor;
import com.gallarel.framework.ui.SRWindowsSlider;
import com.gallarel.model.PageObject;
import com.gallarel.model.TextArtObject;
import com.gallarel.ui.undo.Undo_ObjectsProperty;
import com.gallarel.util.Utility;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.List;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionListener;
import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.swingx.JXButton;
import org.jdesktop.swingx.painter.PainterIcon;
import org.jdesktop.swingx.painter.RectanglePainter;

/**
 * Panel of text-art controls for glow color, arc angle and direction, and X/Y shear. Every edit is
 * applied to all objects in textArtObjects as one undoable change.
 */
public class TextArtControls extends JPanel implements ccControlsInterface, ActionListener, ListSelectionListener {

	protected MainDialog app;
	/**
	 * Size of the glow color preview icon on the button.
	 */
	protected Dimension previewPanelSize = new Dimension(40, 40);
	
	/**
	 * These are the objects every control writes to. Each handler iterates over them, so the list
	 * must be non-null before any control fires.
	 */
	protected List<PageObject> textArtObjects;

	// Controls
	protected JButton strokeGlowFillBtn;
	protected RectanglePainter strokeGlowPreviewPainter;
	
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
		
	protected MouseHoverListener mouseHoverListener;
	
	@InjectedResource(key = "TextArtControls.labelColor")
	protected Color labelColor;
	@InjectedResource(key = "TextArtControls.labelFont")
	protected Font labelFont;

	public class TabKeyHandler extends KeyAdapter {

		public void keyPressed(KeyEvent pEvent) {
			
			// Tab moves focus to the main frame, so focus leaves the field instead of moving to
			// the next control.
			if (pEvent.getKeyCode() == KeyEvent.VK_TAB) {				
				logger.debug("Tab key pressed");
				Builder.mainDialog.getFrame().requestFocus();
			}
			
		}
	}
	
	protected JPanel getStrokeGlowOptionsPanel() throws Exception {
		
		JPanel		panel;
		GridBagConstraints gbc;

		panel = new JPanel(new GridBagLayout());
		panel.setOpaque(false);
		panel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.WHITE), "Glow Options"),
				BorderFactory.createEmptyBorder(0, 5, 5, 5)));
				
		strokeGlowFillBtn = new JButton("Glow Color");
		// On Windows only the content-area fill is dropped. Elsewhere the button is also made
		// non-opaque and loses its border.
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
		// Formatting keeps at most three integer digits, enough for 620 and for "-100".
		numberFormat.setMaximumIntegerDigits(3);
		shapeArcAngleField = new JFormattedTextField(numberFormat);
		shapeArcAngleField.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(labelColor, 1),
				BorderFactory.createEmptyBorder(2, 2, 2, 2)));
		shapeArcAngleField.setHorizontalAlignment(JFormattedTextField.CENTER);
		// Sized while showing "-100", the widest text it is meant to hold. The preferred size
		// measured below is frozen as min, max and preferred, so the field never resizes. Only
		// after that is the real starting value of 100 set.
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
		// The fixed strut keeps a minimum gap between label and field even when the glue has no
		// room to grow.
		opacityBox.add(Box.createHorizontalStrut(60));
		opacityBox.add(shapeArcAngleField);
		gbc = new GridBagConstraints();
		gbc.gridy = gridy;
		gbc.anchor = GridBagConstraints.EAST;
		panel.add(opacityBox, gbc);
		
		shapeArcAngleSlider =  ((Utility.isWindowsOS()) ? new SRWindowsSlider() : new JSlider());
		shapeArcAngleSlider.setOpaque(false);
		// Majors every 155 give ticks at 0, 155, 310, 465 and 620. Minors every 31 split each
		// major into five.
		shapeArcAngleSlider.setMaximum(620);
		shapeArcAngleSlider.setValue(100);
		shapeArcAngleSlider.setMajorTickSpacing(155);
		shapeArcAngleSlider.setMinorTickSpacing(31);
		shapeArcAngleSlider.setSnapToTicks(false);
		shapeArcAngleSlider.setPaintLabels(true);
		shapeArcAngleSlider.setPaintTicks(true);
		// Not focusable, so keyboard focus stays with the fields and the frame.
		shapeArcAngleSlider.setFocusable(false);
		app.getLookAndFeel().setJSliderLabels(shapeArcAngleSlider, labelFont, 155);
		// The 0 tick label reads "1" to match the clamp above. This needs setJSliderLabels to have
		// put a JLabel at key 0; otherwise the lookup gives null and setText throws.
		JLabel tick = (JLabel)shapeArcAngleSlider.getLabelTable().get(new Integer(0));
		tick.setText("1");
			
		shapeArcAngleSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// Changes are ignored while StyleEditor reports it is processing an event. Values
				// pushed into the controls that way then write no property and post no undo.
				if (!StyleEditor.INSTANCE.isProcessingEvent()) {	

					JSlider slider = (JSlider)e.getSource();
					int angle = slider.getValue();
					
					// The slider can reach 0, but the stored angle is never 0. Slider 0 becomes 1,
					// which is stored as 0.01.
					if (angle == 0) {
						angle = 1;
					}

					shapeArcAngleField.setText(String.valueOf(angle));
					
					// While the thumb is dragged, only the field text follows it. Properties and
					// undo are written once, on release, so a drag makes one undo step.
					if (!slider.getValueIsAdjusting()) {

						Undo_ObjectsProperty undo = null;
						PageObject currObj;
						for (Iterator<PageObject> iter = textArtObjects.iterator(); iter.hasNext();) {
							currObj = (PageObject)iter.next();
							
							// Each object's old value is recorded as a string before it is
							// overwritten. The first object starts the undo edit and later ones
							// are added to it, so one undo restores all of them.
							float val = (float)currObj.getPropertyValueDouble("shapeArcAngle");
							if (undo == null)
								undo = new Undo_ObjectsProperty(currObj, "Arc Angle", "shapeArcAngle", Float.toString(val));
							else
								undo.addElement(currObj, Float.toString(val));
							
							// Slider units are hundredths. With the range 0..620, 155 stores 1.55
							// and 620 stores 6.2.
							float arcAngle = angle/100f;
							currObj.setPropertyValueDouble("shapeArcAngle", arcAngle);	
							// Flags the owning component for redraw, so the render below repaints
							// it with the new angle.
							currObj.getParentComponent().redraw = true;
						}
						// With an empty object list nothing is posted, rendered or marked dirty.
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
		// Each control gets its own GridBag row, counted up from 0.
		gbc.gridy = ++gridy;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(0, 0, 10, 0);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		panel.add(shapeArcAngleSlider, gbc);

		// Arc down indicator button
		shapeArcDownBtn = (JXButton)(app.getLookAndFeel().createButton("Arc Down"));
		// A toggle model makes the button keep a selected state, which the handler reads as the
		// new arc-down value.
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
				
					boolean down = shapeArcDownBtn.isSelected();
	
					Undo_ObjectsProperty undo = null;
					PageObject currObj;
					for (Iterator<PageObject> iter = textArtObjects.iterator(); iter.hasNext();) {
	
						currObj = (PageObject)iter.next();
	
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
	
					// Unlike the slider handlers, this marks the project dirty and re-renders even
					// when the object list is empty.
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
		
		// SRWindowsSlider is used on Windows and a plain JSlider everywhere else; the same choice
		// is made for the other sliders.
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
							currObj = (PageObject)iter.next();
							
							double val = currObj.getPropertyValueDouble("shapeShearX");
							if (undo == null)
								undo = new Undo_ObjectsProperty(currObj, "Shear X", "shapeShearX", Double.toString(val));
							else
								undo.addElement(currObj, Double.toString(val));
							
							// Slider units are hundredths. -100 stores -1.0 and 50 stores 0.5.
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
		
		// Shares the X field's NumberFormat instance, so both fields keep the same three-digit
		// limit.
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
							currObj = (PageObject)iter.next();
							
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

}
