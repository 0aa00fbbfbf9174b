package com.gallarel.framework.ui.ccControls;

import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.framework.StyleEditor;
import com.gallarel.framework.ui.GalleryPanel;
import com.gallarel.framework.ui.ResourcesPanel;
import com.gallarel.framework.ui.SRWindowsSlider;
import com.gallarel.model.PageObject;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.TextArtObject;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.AddTextArtAction;
import com.gallarel.ui.undo.Undo_OpacityEdit;
import com.gallarel.ui.undo.Undo_Rotation;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.DefaultStyledDocument;
import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.swingx.JXButton;
import org.jdesktop.swingx.JXPanel;
import org.jdesktop.swingx.icon.EmptyIcon;
import org.jdesktop.swingx.painter.AbstractAreaPainter;
import org.jdesktop.swingx.painter.CompoundPainter;
import org.jdesktop.swingx.painter.RectanglePainter;

/**
 * This is the control panel for headline text art: text entry, opacity, rotation and tabbed style
 * galleries. Each row is placed at the next gridy.
 */
public class TextArtControls extends JPanel implements ccControlsInterface, ActionListener, ListSelectionListener
	{
	protected MainDialog		app;

	protected JButton			addArtBtn;
	protected JTextArea			textArea;
	protected TextArtObject		textArtObj;
	protected List <PageObject>	textArtObjects;
	protected DocumentListener	textArtDocumentListener;
	protected JSlider			opacitySlider;
	protected JFormattedTextField opacityField;
	protected JFormattedTextField	rotationField;
	protected JSlider			rotationSlider;

	@InjectedResource(key = "TextArtControls.labelColor")
	protected Color				labelColor;
	@InjectedResource(key = "TextArtControls.labelFont")
	protected Font				labelFont;


	public class RotationFieldFocusListener implements FocusListener
		{
			public void focusGained(final FocusEvent e)
				{
				// The select-all is deferred until focus handling has finished, so the field
				// cannot reset the selection afterwards.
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
				// If the text cannot be parsed, commitEdit throws, doRotation is skipped and the
				// error is ignored. Focus still moves to the main frame below.
				try { jftf.commitEdit(); logger.debug("Rotation field focus lost"); doRotation(); } catch (ParseException e1) { }
				
				logger.debug("Main frame requesting focus.");
				// Focus leaves the field after every edit, whether or not the value committed.
				Builder.mainDialog.getFrame().requestFocus();
				}
		}
		
	public class TabKeyHandler extends KeyAdapter
		{
			public void keyPressed(KeyEvent pEvent) 
				{ 
				// Tab moves focus to the main frame instead of to the next field.
				if (pEvent.getKeyCode() == KeyEvent.VK_TAB)
					{
					logger.debug("Tab key pressed");
					Builder.mainDialog.getFrame().requestFocus();
					}
				}
		}
	
		/**
		 * Each gallery wraps one option panel in a GalleryPanel titled for that option group.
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
			public ShadowGallery (MainDialog pApp) 
				{ super(pApp, "Shadow Options", false, "", new Dimension(0, 0), ""); contents.add(getShadowPanel(), BorderLayout.CENTER); }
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
		contents.setOpaque(false);
		contents.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		
		// The HTML centres the two-line caption.
		addArtBtn = new JButton("<html><center>Add<br>Headline</center></html>");
		// On Windows only the content fill is dropped. Elsewhere the button is made transparent
		// and its border is not painted.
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
					// The action runs after the button's event has finished dispatching.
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
		textArea = new JTextArea(new DefaultStyledDocument());
		textArea.getDocument().addDocumentListener(textArtDocumentListener);
		JScrollPane textScroll = new JScrollPane(textArea);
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
		// The same format instance is shared by the opacity and rotation fields, so any change to
		// it affects both. Three digits covers 0–100 and ±180.
		NumberFormat numberFormat = NumberFormat.getIntegerInstance();
		numberFormat.setMaximumIntegerDigits(3);
		opacityField = new JFormattedTextField(numberFormat);
		opacityField.setBorder(
				BorderFactory.createCompoundBorder(
						BorderFactory.createLineBorder(labelColor, 1), 
						BorderFactory.createEmptyBorder(2, 2, 2, 2)));
		opacityField.setHorizontalAlignment(SwingConstants.CENTER);
		opacityField.setValue(new Integer(100));
		opacityField.setFont(labelFont);
		opacityField.setForeground(labelColor);
		opacityField.addFocusListener(new FormattedTextFieldFocusListener());
		// Pressing Enter in either field is reported to this class's actionPerformed.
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
		
		// The default JSlider range of 0–100 is used directly as opacity percent.
		opacitySlider = Utility.isWindowsOS() ? new SRWindowsSlider() : new JSlider();
		opacitySlider.setOpaque(false);
		opacitySlider.setValue(100);
		opacitySlider.setMajorTickSpacing(10);
		opacitySlider.setMinorTickSpacing(5);
		opacitySlider.setSnapToTicks(false);
		opacitySlider.setPaintLabels(true);
		opacitySlider.setPaintTicks(true);
		// The sliders never take focus, so keyboard focus stays where it was.
		opacitySlider.setFocusable(false);
		app.getLookAndFeel().setJSliderLabels(opacitySlider, labelFont, 20);
		opacitySlider.addChangeListener(
				new ChangeListener()
				{
				public void stateChanged (ChangeEvent e)
					{
					// While StyleEditor reports that it is processing an event, slider changes
					// neither touch the field nor edit the objects.
					if (!StyleEditor.INSTANCE.isProcessingEvent())
						{
						JSlider slider = (JSlider) e.getSource();
						int opacity=slider.getValue();
						opacityField.setText(String.valueOf(opacity));
						// While the user drags, only the field text follows the slider. The
						// objects change and an undo is posted once, when the drag ends.
						if (!slider.getValueIsAdjusting())
							{
							Undo_OpacityEdit undo = null;
							for (PageObject currObj : textArtObjects)
								{
								float val=(float)currObj.getPropertyValueDouble("imageopacity");
								// An object with no "imageopacity" property is recorded as fully
								// opaque (1.0) in the undo.
								if (currObj.getPropertyValue("imageopacity")==null) val=1.0f;
								// A single Undo_OpacityEdit collects every selected object, so one
								// undo restores all of their old opacities together.
								if (undo==null) undo = new Undo_OpacityEdit(currObj, val);
								else undo.addElement(currObj, val);
								// This maps the slider's 0–100 percent to a 0–1 opacity; for
								// example, 75 becomes 0.75f.
								float imageOpacity=(float)((float)opacity/(float)100);
								currObj.setPropertyValueDouble("imageopacity", imageOpacity);
								currObj.getParentComponent().redraw = true;
								}
							// A null undo means textArtObjects was empty, so nothing is posted,
							// rendered or marked dirty.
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
		// The rotation field uses its own focus listener because losing focus must also apply the
		// rotation.
		rotationField.addFocusListener(new RotationFieldFocusListener());
		rotationField.addActionListener(this);
		rotationField.addKeyListener(new TabKeyHandler());
		// Both fields get one shared size so the two label rows line up.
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
		
		rotationSlider = Utility.isWindowsOS() ? new SRWindowsSlider() : new JSlider();
		rotationSlider.setMajorTickSpacing(45);
		rotationSlider.setMinorTickSpacing(15);
		rotationSlider.setSnapToTicks(false);
		// Zero lies inside the default 0–100 range, so it is valid before the range widens to
		// -180..180.
		rotationSlider.setValue(0);
		rotationSlider.setMaximum(180);
		rotationSlider.setMinimum(-180);
		rotationSlider.setPaintTicks(true);
		rotationSlider.setPaintLabels(true);
		rotationSlider.setOpaque(false);
		rotationSlider.setFocusable(false);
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
						// Rotation acts only on textArtObj, not on the whole selection. An
						// unchanged value posts no undo.
						int val=textArtObj.getPropertyValueInt("rotation");
						if (rotation != val)
							{
				//		Register the undo object on the undo stack
							Builder.mainDialog.getUndo().postEdit(new Undo_Rotation(textArtObj, val));
							textArtObj.adjustRotation(rotation);
							// The shadow is reset after the rotation is applied, so it is rebuilt
							// from the new angle.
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
				// The expand box is kept hidden whenever preferences are applied.
				if (expandBox.isVisible()) expandBox.setVisible(false);
				}

			protected JComponent createHeader()
				{
				JComponent resourceTitle = super.createHeader();
				Dimension dim = resourceTitle.getPreferredSize();
				dim.height += 5;
				resourceTitle.setPreferredSize(dim);
				// This assumes the header's first child is its title label. The label is moved
				// between two glues so it sits centred.
				JLabel title = (JLabel) resourceTitle.getComponent(0);
				title.setText("Headline Style");
				title.setIcon(null);
				dim = title.getPreferredSize();
				dim.width += 15;
				title.setPreferredSize(dim);
				title.setHorizontalAlignment(SwingConstants.CENTER);
				// Removing the mouse adapter stops clicks on the title from triggering the
				// header's behaviour.
				title.removeMouseListener(mouseAdapter);
				resourceTitle.remove(0);
				resourceTitle.add(Box.createHorizontalGlue());
				resourceTitle.add(title);
				resourceTitle.add(Box.createHorizontalGlue());
				return resourceTitle;
				}

			protected JComponent createFooter() { return Box.createHorizontalBox(); }

//		===========================================================================
//		Override add resource tabs to style the tab buttons with the
//		look and feel's button painter.
//		===========================================================================
			public AbstractButton addResourceTab (JXPanel resource, Icon icon, String id, String tooltip)
				{
				// A null icon is replaced by a blank 16x16 icon so that every tab button has the
				// same size.
				if (icon == null) icon = new EmptyIcon(16, 16);
				JXButton button = (JXButton) lookAndFeel.createButton("");
				button.setIcon(icon);
				// A toggle model keeps the pressed tab selected, and buttonGroup makes the tabs
				// mutually exclusive.
				button.setModel(new JToggleButton.ToggleButtonModel());
				button.putClientProperty("RolloverKey", Boolean.TRUE);
				button.setMargin(new Insets(2, 4, 2, 4));
				if (Utility.isMacOS())
					{
					button.setMargin(new Insets(0, 0, 0, 0 ));
					// The margin is zeroed first so getInsets reports only the border. The margin
					// then cancels the border and leaves 2/4 px of padding. For example, a top
					// border inset of 5 gives a margin of -3, for an effective 2.
					button.setMargin(new Insets(-button.getInsets().top+2, -button.getInsets().left+4, -button.getInsets().bottom+2, -button.getInsets().right+4 ));
					}
				button.setToolTipText(tooltip);
				button.setActionCommand(id);
				// This assumes the look and feel's painter has rectangle painters at index 0 and
				// 1. Both are set to Style.NONE.
				CompoundPainter painters = (CompoundPainter) lookAndFeel.getButtonPainter(button.getPreferredSize().height );
				RectanglePainter rect = (RectanglePainter) painters.getPainters()[0];
				RectanglePainter gloss = (RectanglePainter) painters.getPainters()[1];
				rect.setStyle(AbstractAreaPainter.Style.NONE);
				gloss.setStyle(AbstractAreaPainter.Style.NONE);
				if (Utility.isWindowsOS()) rect.setInsets(new Insets(0, 1, 1, 1));
				button.setBackgroundPainter(painters);
				// Inside this anonymous ResourcesPanel, "this" is the ResourcesPanel itself, not
				// TextArtControls, so tab clicks go to the panel's own listener.
				button.addActionListener(this);
				buttonBox.add(button);
				// With only one tab, the button bar is hidden. Once a second tab is added, the bar
				// and all its buttons are shown.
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
				// Each resource is added to contents under its id and stays hidden until its tab
				// is selected.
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
		// All galleries share one size, and the resource panel is made 50 px taller than a
		// gallery.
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
		// The font tab is shown first.
		resourcesPanel.setSelectedTab(0);
		gbc = new GridBagConstraints();
		gridy++;
		gbc.gridy = gridy;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		contents.add(resourcesPanel, gbc);
		return contents;
		}
		
		public void beginTextEdit()
		{
		textArea.selectAll();
		textArea.requestFocusInWindow();
		}

		/**
		 * Changing page clears the selection.
		 */
		public void setCurrentPage (ProjectComponent pc)
			{ setSelectedObject(null); }

		/**
		 * A null object still produces a one-element list holding null, not an empty list, so
		 * setSelectedObjects must handle a null entry.
		 */
		public boolean setSelectedObject(PageObject object)
			{
			ArrayList<PageObject> list = new ArrayList<PageObject>();
			list.add(object);
			return setSelectedObjects(list);
			}

	}
