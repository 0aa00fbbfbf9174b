/*
 * Builds a tabbed preferences dialog for default text, captions, shadows, rulers and grid, the
 * image cache, and re-enabling message prompts, and fills each control from the shared Prefs store
 * while it is constructed. Edits stay in the controls until savePreferences copies them back into
 * Prefs, into the static grid fields of ProjectCanvas and into the ruler properties of the current
 * project. savePreferences is not called from within the dialog. Clearing the cache, the shadow
 * Apply button, the shadow Reset button and the photo-gallery Clear button act at once instead. OK
 * sets the public success flag and hides the dialog, while Cancel only hides it. On the Shadow
 * tab, a ShadowObject preview follows the sliders and a draggable rectangle in ShadowImgPanel, and
 * the rectangle's position becomes the stored shadow offset.
 */
package com.gallarel.dlog;

import com.gallarel.event.ProjectEvent;
import com.gallarel.framework.AppCommander;
import com.gallarel.framework.AppFrame;
import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.framework.ui.FadeDialog;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.framework.ui.Ruler;
import com.gallarel.model.Project;
import com.gallarel.model.ShadowObject;
import com.gallarel.model.TextObject;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.renderer.ProjectCanvas;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.Prefs;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;
import com.gallarel.util.SetDialogDefault;
import com.gallarel.util.UsableFileFilter;
import com.gallarel.util.Utility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicButtonUI;

import org.apache.log4j.Logger;
import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

public class PreferencesDialog extends FadeDialog implements ActionListener, ItemListener
{
	/**
	 * Saved shadow offset, read from the "offsetx" and "offsety" preferences in setupShadowPanel,
	 * with 3 and 4 as fallbacks. The preview adds it to the drag rectangle's corner, so the offset
	 * shown is r plus this value minus the image square's corner.
	 */
	private Point shadowOffset = new Point(10, 10);
	/**
	 * Largest offset, in preview pixels, that boundRect lets the shown shadow offset reach on each
	 * axis, giving a range of -25 to 25.
	 */
	final int MAXOFFSET = 25;
	/**
	 * Starting corner of the preview's drag rectangle r. In the 180-pixel preview the centred
	 * image square also sits at 60,60, so the first offset shown equals shadowOffset.
	 */
	final int RECT_POSITION = 60;
	final int RECT_ORIG = 60;

	protected JPanel topPanel = new JPanel();
	protected JPanel fontPanel = new JPanel();
	protected JPanel gridPanel = new JPanel();
	protected JPanel shadowPanel = new JPanel();
	protected JPanel captionsPanel = new JPanel();
	protected JPanel messagePanel = new JPanel();
	protected JButton cancelButton = new JButton();
	protected JButton okButton = new JButton();
	protected JButton shadowColorButton = new JButton();
	protected JTabbedPane prefTabPane;
	protected Box buttonBox;
	protected Box innerBox;
	protected BorderLayout topLayout = new BorderLayout();
	protected Border emptyBorder;
	protected JCheckBox showGridCB = new JCheckBox();
	protected JCheckBox snap2GridCB = new JCheckBox();
	protected JCheckBox inflateCanvas = new JCheckBox();
	protected JSlider gridSlider = new JSlider();

	/**
	 * Preview shadow, created at the end of setupShadowPanel. The slider, colour and Reset
	 * handlers update it, and ShadowImgPanel draws it at the rectangle r.
	 */
	protected ShadowObject shadowObject;

	// FONT
	protected JComboBox fontCombo;
	protected JLabel fontLbl = new JLabel();
	protected JLabel sizeLbl = new JLabel();
	protected JComboBox sizeCombo;
	protected JCheckBox boldCheck = new JCheckBox();
	protected JCheckBox italicCheck = new JCheckBox();
	protected JCheckBox underlineCheck = new JCheckBox();
	protected JRadioButton leftRadio = new JRadioButton();
	protected JRadioButton centerRadio = new JRadioButton();
	protected JRadioButton rightRadio = new JRadioButton();
	protected JLabel styleLbl = new JLabel();
	protected ButtonGroup alignGroup = new ButtonGroup();
	protected JLabel alignLbl = new JLabel();
	protected JLabel colorLbl = new JLabel();
	protected JLabel colorPalette;
	protected JButton moreBtn = new JButton();
	/**
	 * Live sample whose font, size, alignment, colour and underline follow the Font tab controls.
	 * savePreferences reads the controls themselves, not this label.
	 */
	protected uJLabel sampleLbl = new uJLabel();
	protected Border lineBorder;
	protected int xOffset = 0;
	protected int yOffset = 0;
	protected Color newColor;
	protected Color color;
	/**
	 * Holds a percentage on the slider scale right after the preferences are read. Once the
	 * ShadowObject is built, and on each settled slider change, it holds a fraction (slider value
	 * / 100).
	 */
	protected float blur;
	/**
	 * Goes from a percentage to a fraction in the same way as blur, here for shadow opacity.
	 */
	protected float alpha;
	private JLabel cacheSize;

	private JTextField cacheDirField;
	private JCheckBox useCacheCheckBox;
	protected JCheckBox showCropCheckBox;
	protected JTextArea showCropMsgArea;
	private JButton browse;
	private JButton clear;
	private JLabel cacheSizeLabel;
	private JList checkBoxList;

	/**
	 * Injected in the constructor before jbInit runs, as a fraction. It is multiplied by 100 for
	 * the opacity slider when no "shadowopacity" preference exists and when Reset is pressed.
	 */
	@InjectedResource(key = "Preferences.shadow.opacity")
	private float defaultOpacity;

	/**
	 * Injected fraction that is multiplied by 100 for the blur slider. A result outside the
	 * slider's 2 to 20 range is clamped by the slider model to the nearer end.
	 */
	@InjectedResource(key = "Preferences.shadow.blur")
	private float defaultBlur;

	/**
	 * Text colour for the Font tab. It is replaced by the "fontColor" preference, by a palette
	 * click or by the colour chooser, and is saved as the int from getRGB.
	 */
	private Color textColor = TextObject.DEFAULT_FONTCOLOR;
	/**
	 * Set true only by the OK button, so it stays false after Cancel or any other way of closing.
	 */
	public boolean success = false;
	public boolean shadowFirst = true;

	// Text color palette, 4 rows of 12 RGB values
	private final int[][] paletteColors = new int[][]{
			{16777215, 15132390, 13421772, 11776947, 10066329, 8947848, 7829367, 6710886, 5000268, 3355443, 1644825, 0},
			{16737996, 16738047, 16711808, 16711935, 8388672, 8388736, 128, 4194432, 255, 8388863, 6711039, 13395711},
			{6737151, 6750207, 33023, 65535, 16512, 32896, 32768, 32832, 65280, 65408, 6750054, 6750156},
			{13434726, 16777062, 8453888, 16776960, 4227072, 8421376, 8388608, 8404992, 16711680, 16744448, 16737894, 16764006}};

	JSlider opacitySlider = new JSlider();
	JLabel blurLbl = new JLabel();
	JSlider blurSlider = new JSlider();
	JLabel opacityLbl = new JLabel();

	JLabel colorLabel = new JLabel();
	ShadowImgPanel shadowImagePanel = new ShadowImgPanel();
	TitledBorder titledBorder1;

	JLabel offsetField = new JLabel();
	JCheckBox captionsCB = new JCheckBox();
	JLabel captionsNote = new JLabel();
	JCheckBox shadowByDefaultCB = new JCheckBox();

	JCheckBox photosCB;
	JCheckBox embellishCB;
	JCheckBox shapesCB;
	JCheckBox textCB;
	JCheckBox stampCB;
	JButton applyButton;

	/**
	 * True from a press to a release in ShadowImgPanel. Drag and release events move the rectangle
	 * only while it is set.
	 */
	boolean mouseMovingFlag = false;
	/**
	 * While a drag is in progress, makes paintComponent outline the rectangle at its offset
	 * position.
	 */
	boolean showRectangle = false;

	JTextArea jTextArea1 = new JTextArea();
	private JComboBox unitCombo;
	/**
	 * Canvas width divided by canvas height, set in setupGridPanel. The spinner listener uses it
	 * to keep the horizontal and vertical ruler sizes in that ratio.
	 */
	private float aspect = 1;
	/**
	 * Guard against re-entry: when one spinner's listener sets the other spinner, the listener
	 * fires again, and this flag makes that nested call do nothing.
	 */
	private boolean inProcess = false;
	protected JSpinner hField;
	protected JSpinner vField;
	private SpinnerNumberModel hSpinModel;
	private SpinnerNumberModel vSpinModel;

	static Logger logger = Logger.getLogger(PreferencesDialog.class);

	public PreferencesDialog(Frame frame, String title, boolean modal)
	{
		super( frame, Res.get("Preferences"), modal);
		// Must run before jbInit, because setupShadowPanel reads the injected defaultBlur and
		// defaultOpacity.
		injectResources();
		
		try
		{
			// An exception while a tab is being built goes to ErrorHandler and the constructor
			// still returns, so the tabs that come after the failing step may be missing.
			jbInit();
		}
		catch (Exception ex)
		{
			ErrorHandler.handleError(ex);
		}
	}

	private void injectResources()
	{
		ResourceInjector.get().inject(this);
	}

	protected void jbInit() throws Exception
	{

		buttonBox = Box.createVerticalBox();
		innerBox = Box.createHorizontalBox();
		Component vStrut8 = Box.createVerticalStrut(8);
		Component hGlue = Box.createHorizontalGlue();
		Component hStrut8 = Box.createHorizontalStrut(8);
		Component hStrut10 = Box.createHorizontalStrut(10);
		emptyBorder = BorderFactory.createEmptyBorder(10, 10, 10, 10);
		lineBorder = BorderFactory.createLineBorder(Color.gray, 1);
		titledBorder1 = new TitledBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED, UIManager.getColor("controlHighlight"), UIManager.getColor("controlLtHighlight"), UIManager.getColor("controlShadow"), UIManager.getColor("controlDkShadow")), "");
		// The size is fixed and resizing is off because the Font, Shadow, Captions and message
		// tabs place their controls with absolute bounds under a null layout.
		this.setSize(485, 460);
		this.setResizable(false);

		cancelButton.setText(Res.get("Cancel"));
		cancelButton.setFocusable(false);
		cancelButton.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent e)
			{
				setVisible(false);
			}
		});
		okButton.setText(Res.get("OK"));
		okButton.setFocusable(false);
		okButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// success is set before the dialog is hidden, so code that resumes after a modal
				// setVisible already sees it as true.
				success = true;
				setVisible(false);
			}
		});
		new SetDialogDefault(this, okButton);

		Utility.equalSizes(new JButton[]{cancelButton, okButton});

		topPanel.setLayout(topLayout);

		Insets tabInsets = null;
		// On macOS the shared UIManager tab insets are narrowed to 7 pixels left and right only
		// while this JTabbedPane is created. They are put back right afterwards, so other tabbed
		// panes keep the original insets.
		if (Utility.isMacOS())
		{
			tabInsets = (Insets) UIManager.get("TabbedPane.tabInsets");
			UIManager.put("TabbedPane.tabInsets", new Insets(tabInsets.top, 7, tabInsets.bottom, 7));
		}
		prefTabPane = new JTabbedPane();
		prefTabPane.setBorder(emptyBorder);
		if (Utility.isMacOS())
		{
			Font tabFont = prefTabPane.getFont();
			prefTabPane.setFont(new Font(tabFont.getName(), Font.PLAIN, tabFont.getSize() - 1));
			UIManager.put("TabbedPane.tabInsets", tabInsets);
		}

		// Each FeatureMap flag hides one group of Grid-tab controls after they are built: the
		// first flag hides the ruler size spinners and their note, the second hides the grid
		// checkboxes and slider.
		setupGridPanel(FeatureMap.getInstance().get("HideRulerSizePrefs"), FeatureMap.getInstance().get("HideGridPrefs"));
		setupFontPanel();
		setupShadowPanel();
		// Reads prefTabPane's background, so it has to run after prefTabPane is created above.
		setupCaptionsPanel();
		setupMessagePrefsPanel();

		this.getContentPane().add(topPanel);
		topPanel.add(prefTabPane, BorderLayout.CENTER);
		topPanel.add(buttonBox, BorderLayout.SOUTH);
		buttonBox.add(innerBox, null);
		buttonBox.add(vStrut8, null);
		innerBox.add(hGlue, null);
		innerBox.add(cancelButton);
		innerBox.add(hStrut8, null);
		innerBox.add(okButton);
		innerBox.add(hStrut10, null);

		// The on-screen tab order follows these add calls, not the order in which the panels were
		// set up.
		prefTabPane.add(fontPanel, Res.get("TabLbl_Font"));
		prefTabPane.add(captionsPanel, Res.get("TabLbl_Captions"));
		prefTabPane.add(shadowPanel, Res.get("TabLbl_Shadow"));
		prefTabPane.add(gridPanel, Res.get("TabLbl_Grid"));
		// setupCachePanel runs here, after setupCaptionsPanel, because it copies the font that
		// setupCaptionsPanel gave jTextArea1.
		prefTabPane.addTab( Res.get("TabLbl_Cache"), setupCachePanel());
		prefTabPane.add(messagePanel, Res.get("TabLbl_MsgReset"));
		prefTabPane.setFocusable(false);
		prefTabPane.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				if (prefTabPane.getSelectedComponent() == shadowPanel)
				{
					shadowImagePanel.requestFocus(); // so keylistener works

					Project project = Builder.mainDialog.getCommander().project;
					if(project != null &&  (!project.isLocked()) && AppCommander.hasChildLocks(project))
					{
					}
				}
			}
		});
	}

	/**
	 * Reads the stored ruler unit and the project's saved ruler sizes, builds spinner models whose
	 * ranges depend on the unit and the page orientation, and adds the grid, snap, grid-size and
	 * smooth-rendering controls. The unit combo's listener swaps both spinner models whenever the
	 * unit changes. A shared change listener keeps the two spinners in the canvas aspect ratio.
	 */
	public void setupGridPanel(boolean hideSizingOptions, boolean hideGrid) throws Exception
	{
		gridPanel.setLayout(new GridBagLayout());
		gridPanel.setOpaque(false);
		String value = null;

		// A stored "RulerUnits" code of 0 selects combo index 1, a code of 2 selects index 2, and
		// any other code selects index 0. savePreferences maps them back the same way, so index 1
		// is stored as 0 and index 0 as 1.
		int unitVal = 0;
		if (Prefs.getInstance() != null)
			value = Prefs.getInstance().getProperty("RulerUnits");
		if ((value != null))
			unitVal = Integer.valueOf(value).intValue();

		JLabel displayLbl = new JLabel(Res.get("RulerUnitsMsg"));
		displayLbl.setHorizontalAlignment(SwingConstants.RIGHT);
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.EAST;
		c.insets = new Insets(20, 20, 0, 5);
		gridPanel.add(displayLbl, c);

		unitCombo = new JComboBox(Utility.toArray(Res.get("RulerUnits")));
		unitCombo.setFocusable(false);
		unitCombo.setRequestFocusEnabled(false);
		unitCombo.setOpaque(false);
		unitCombo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Index 0 disables both spinners and leaves their models alone. Index 1 or 2
				// replaces both models with the ranges for that unit and the current orientation.
				if (unitCombo.getSelectedIndex() == 0) {
					hField.setEnabled(false);
					vField.setEnabled(false);
				} else {
					hField.setEnabled(true);
					vField.setEnabled(true);

					if (unitCombo.getSelectedIndex() == 1)  // inches
					{
						double dHVal = (Double)hField.getValue();
						double dVVal = (Double)vField.getValue();
						// A value above 20 is treated as millimetres and turned into inches with
						// one decimal: 279.4 gives round(2794 / 25.4) = 110, which becomes 11.0. A
						// value of 20 or less is kept as it is.
						if(dHVal > 20.0)
						{
							long lVal = Math.round( (dHVal * 10.0) / 25.4);  // too many decimal places
							dHVal = lVal/10.0;
							lVal = Math.round( (dVVal * 10.0) / 25.4);  // too many decimal places
							dVVal = lVal/10.0;
						}
						logger.debug("Switching to inches, dHVal: " + dHVal + ", dVVal: " + dVVal);
						// SpinnerNumberModel throws IllegalArgumentException when the value lies
						// outside minimum..maximum, so the value carried over must fit the inch
						// range for the current orientation.
						if (ProjectDefines.getOrientation() == ProjectDefines.SQUARE)	// square
						{
							hSpinModel = new SpinnerNumberModel(dHVal, 4.0, 12.0, .1);
							vSpinModel = new SpinnerNumberModel(dVVal, 4.0, 12.0, .1);
						} else if (ProjectDefines.getOrientation() == ProjectDefines.PORTRAIT) {	// portrait
							hSpinModel = new SpinnerNumberModel(dHVal, 4.0, 8.5, .1);
							vSpinModel = new SpinnerNumberModel(dVVal, 5.2, 11.0, .1);
						} else  {	// landscape
							hSpinModel = new SpinnerNumberModel(dHVal, 5.2, 11.0, .1);
							vSpinModel = new SpinnerNumberModel(dVVal, 4.0, 8.5, .1);
						}
						hField.setModel(hSpinModel);
						vField.setModel(vSpinModel);
					} else {    // millimeters
						double dHVal = (Double)hField.getValue();
						double dVVal = (Double)vField.getValue();
						// A value below 20 is treated as inches and scaled up: 8.5 gives round(85
						// × 25.4) = 2159, which becomes 215.9.
						if(dHVal < 20.0)
						{
							long lVal = Math.round( (dHVal * 10.0) * 25.4);
							dHVal = lVal/10.0;
							lVal = Math.round( (dVVal * 10.0) * 25.4);
							dVVal = lVal/10.0;
						}
						logger.debug("Switching to mm, dHVal: " + dHVal + ", dVVal: " + dVVal);
						// The millimetre ranges are the inch ranges multiplied by 25.4 (4.0
						// becomes 101.6, 11.0 becomes 279.4), stepping by 1 instead of 0.1.
						if (ProjectDefines.getOrientation() == ProjectDefines.SQUARE)	// square
						{
							hSpinModel = new SpinnerNumberModel(dHVal, 101.6, 304.8, 1);
							vSpinModel = new SpinnerNumberModel(dVVal, 101.6, 304.8, 1);
						} else if (ProjectDefines.getOrientation() == ProjectDefines.PORTRAIT) {	// portrait
							hSpinModel = new SpinnerNumberModel(dHVal, 101.6, 215.9, 1);
							vSpinModel = new SpinnerNumberModel(dVVal, 132.1, 279.4, 1);
						} else {	// landscape
							hSpinModel = new SpinnerNumberModel(dHVal, 132.1, 279.4, 1);
							vSpinModel = new SpinnerNumberModel(dVVal, 101.6, 215.9, 1);
						}
						hField.setModel(hSpinModel);
						vField.setModel(vSpinModel);
					}
				}
			}
		});
		c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 1.0;
		c.gridwidth = 3;
		c.insets = new Insets(20, 0, 0, 0);
		gridPanel.add(unitCombo, c);

		ChangeListener listener = new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				if(!inProcess)
				{
					Object source = e.getSource();
					// Setting the other spinner fires this listener again. inProcess is true at
					// that point, so the nested call returns without writing back.
					if (source == hField || source == vField) {
						inProcess = true;
						long lVal;
						if (source == hField)
						{
							// If aspect is 0.75, a horizontal value of 9.0 sets the vertical
							// spinner to round(9.0 / 0.75 × 10) / 10 = 12.0. A change to the
							// vertical spinner multiplies by aspect instead.
							lVal = Math.round( ((Double)hField.getValue()/aspect) * 10.0);
							vField.setValue(new Double(lVal/10.0));
						} else if(source == vField){
							lVal = Math.round( ((Double)vField.getValue()*aspect) * 10.0);
							hField.setValue(new Double(lVal/10.0));
						}
					}
					// Cleared after every call that was not nested, including calls fired by other
					// sources.
					inProcess = false;
				}
			}
		};
        // Both sizes are cast to float before the division, so the ratio keeps its fractional
        // part.
        aspect = (float) ProjectDefines.CanvasWidth / (float) ProjectDefines.CanvasHeight;
		logger.debug("Setting default ruler values");
		// The first models are in inches, with the maximum as the value. The unit selection below
		// may replace them through the combo listener.
		if (ProjectDefines.getOrientation() == ProjectDefines.SQUARE) {
			hSpinModel = new SpinnerNumberModel(12.0, 4.0, 12.0, 0.1);
			vSpinModel = new SpinnerNumberModel(12.0, 4.0, 12.0, 0.1);
		}
		else if (ProjectDefines.getOrientation() == ProjectDefines.PORTRAIT)
		{
			hSpinModel = new SpinnerNumberModel(8.5, 4.0, 8.5, 0.1);
			vSpinModel = new SpinnerNumberModel(11.0, 5.2, 11.0, 0.1);
		}
		else
		{
			hSpinModel = new SpinnerNumberModel(11.0, 5.2, 11.0, 0.1);
			vSpinModel = new SpinnerNumberModel(8.5, 4.0, 8.5, 0.1);
		}

		JLabel sizeLabel = new JLabel(Res.get("HorizontalLbl"));
		c = new GridBagConstraints();
		c.anchor = GridBagConstraints.EAST;
		c.insets = new Insets(10, 20, 0, 5);
		c.gridy = 1;
		gridPanel.add(sizeLabel, c);

		// The listener is attached before the saved sizes are applied, so each later setValue on
		// one spinner also recomputes the other spinner.
		hField = new JSpinner(hSpinModel);
		hField.addChangeListener(listener);

		c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(10, 0, 0, 20);
		c.gridy = 1;
		gridPanel.add(hField, c);

		JLabel vLbl = new JLabel(Res.get("VerticalLbl"));
		c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(10, 0, 0, 5);
		c.gridy = 1;
		gridPanel.add(vLbl, c);

		vField = new JSpinner(vSpinModel);
		vField.addChangeListener(listener);
		c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(10, 0, 0, 0);
		c.gridy = 1;
		c.weightx = 1.0;
		gridPanel.add(vField, c);

		Project project = Builder.mainDialog.getCommander().project;

		// With no open project both saved sizes stay 0, which is below every model minimum, so the
		// spinners keep their defaults.
		double savedH = 0;
		double savedV = 0;
		if (project != null)
		{
			savedH = project.getPropertyValueDouble("ruler_H_Size");
			savedV = project.getPropertyValueDouble("ruler_V_Size");
		}
		// Selecting index 1 or 2 fires the unit combo's listener, which reads hField and vField,
		// so this block must come after both spinners exist. That listener has already swapped the
		// models, and this block converts the saved project sizes to the same unit.
		if (unitVal == 0)
		{
			unitCombo.setSelectedIndex(1);
			if(savedH > 20.0)
			{
				long lVal = Math.round( (savedH * 10.0) / 25.4);  // too many decimal places
				savedH = lVal/10.0;
				lVal = Math.round( (savedV * 10.0) / 25.4);  // too many decimal places
				savedV = lVal/10.0;
			}
		}
		else if (unitVal == 2) {
			unitCombo.setSelectedIndex(2);
			if((savedH > 0) && (savedH < 20.0))
			{
				long lVal = Math.round( (savedH * 10.0) * 25.4);
				savedH = lVal/10.0;
				lVal = Math.round( (savedV * 10.0) * 25.4);
				savedV = lVal/10.0;
			}
		} else  {
			unitCombo.setSelectedIndex(0);
		}
		Double dH = new Double(savedH);
		// A saved size is applied only if it lies inside the current model's range; otherwise the
		// spinner keeps the value it already has.
		if ( (hSpinModel.getMinimum().compareTo(dH) <= 0) &&  (hSpinModel.getMaximum().compareTo(dH) >= 0))
			hField.setValue(new Double(savedH));
		Double dV = new Double(savedV);
		if ( (vSpinModel.getMinimum().compareTo(dV) <= 0) && (vSpinModel.getMaximum().compareTo(dV) >= 0))
			vField.setValue(new Double(savedV));

		JLabel noteLbl = new JLabel(Res.get("RulersMsg"));
		noteLbl.setFont(new Font(noteLbl.getFont().getName(), Font.PLAIN, 10));
		c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.gridy = 2;
		c.weightx = 1.0;
		c.gridwidth = 4;
		c.insets = new Insets(5, 20, 0, 0);
		gridPanel.add(noteLbl, c);

		showGridCB.setText(Res.get("Item_ShowGrid"));
		showGridCB.setSelected(ProjectCanvas.showGrid);
		showGridCB.setOpaque(false);
		showGridCB.setRequestFocusEnabled(false);
		c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.gridy = 3;
		c.weightx = 1.0;
		c.gridwidth = 4;
		c.insets = new Insets(20, 20, 0, 0);
		gridPanel.add(showGridCB, c);

		snap2GridCB.setText(Res.get("SnapToGrid"));
		snap2GridCB.setSelected(ProjectCanvas.snapToGrid);
		snap2GridCB.setOpaque(false);
		snap2GridCB.setRequestFocusEnabled(false);
		c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.gridy = 4;
		c.weightx = 1.0;
		c.gridwidth = 4;
		c.insets = new Insets(5, 20, 0, 0);
		gridPanel.add(snap2GridCB, c);

		JLabel sliderValue = new JLabel();
		// The label is made just wide enough for "72 ", the slider's largest value. Its minimum,
		// preferred and maximum sizes are all fixed so the slider does not shift when the text
		// appears and clears.
		FontMetrics fm = sliderValue.getFontMetrics(sliderValue.getFont());
		int w = fm.stringWidth("72 ");
		Dimension dim = sliderValue.getPreferredSize();
		dim.width = w;
		dim.height = fm.getHeight() + fm.getAscent() + fm.getDescent();
		sliderValue.setPreferredSize(dim);
		sliderValue.setMaximumSize(dim);
		sliderValue.setMinimumSize(dim);

		gridSlider.setBorder(BorderFactory.createTitledBorder(Res.get("GridSizeLbl")));
		gridSlider.setMajorTickSpacing(10);
		gridSlider.setMaximum(72);
		gridSlider.setMinimum(10);
		gridSlider.setValue(ProjectCanvas.gridSize);
		gridSlider.setMinorTickSpacing(5);
		gridSlider.setPaintLabels(true);
		gridSlider.setPaintTicks(true);
		gridSlider.setBounds(16, 180, 324, 81);
		gridSlider.setOpaque(false);
		gridSlider.setRequestFocusEnabled(false);
		gridSlider.addChangeListener(new ChangeListener()
		{

			@Override
			public void stateChanged(ChangeEvent e)
			{
				// The number next to the slider shows only while the knob is being dragged, and it
				// is cleared when the drag ends.
				if (gridSlider.getValueIsAdjusting())
					sliderValue.setText("" + gridSlider.getValue());
				else
					sliderValue.setText("");
			}
		});

		JPanel gridSizePanel = new JPanel(new GridBagLayout());
		gridSizePanel.setOpaque(false);

		c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		gridSizePanel.add(gridSlider, c);

		c = new GridBagConstraints();
		c.insets = new Insets(0, 10, 0, 20);
		gridSizePanel.add(sliderValue, c);

		c = new GridBagConstraints();
		c.anchor = GridBagConstraints.NORTHWEST;
		c.gridy = 5;
		c.weightx = 1.0;
		c.gridwidth = 4;
		c.weighty = 1.0;
		c.insets = new Insets(5, 20, 0, 0);
		c.fill = GridBagConstraints.HORIZONTAL;
		gridPanel.add(gridSizePanel, c);

		inflateCanvas.setText("Smooth canvas rendering");
		// Only whether the key exists matters: any stored value ticks the box, and savePreferences
		// removes the key when the box is unticked.
		inflateCanvas.setSelected(Prefs.getInstance().getProperty("inflateCanvas") != null);
		inflateCanvas.setOpaque(false);
		inflateCanvas.setToolTipText("Increase memory and processing requirements to provide smoother on-screen rendering.");
		inflateCanvas.setFocusable(false);
		inflateCanvas.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				// The notice appears only when the box is ticked. The setting itself is written
				// later, by savePreferences.
				if (inflateCanvas.isSelected()) {
					JOptionPane.showMessageDialog(PreferencesDialog.this, "This feature requires 8GB or more of system memory, but will allow for higher\n" +
							"quality on-screen viewing.\n\nPlease close and re-open the current project for this change to take effect.\n" +
							"If you notice a reduction in performance uncheck this feature.");
				}
			}
		});
		c = new GridBagConstraints();
		c.anchor = GridBagConstraints.NORTHWEST;
		c.gridy = 6;
		c.weightx = 1.0;
		c.gridwidth = 3;
		c.insets = new Insets(20, 20, 20, 5);
		gridPanel.add(inflateCanvas, c);

		// The hidden spinners are still built. savePreferences skips writing the ruler sizes when
		// the same HideRulerSizePrefs flag is set.
		if (hideSizingOptions)
		{
			sizeLabel.setVisible(false);
			hField.setVisible(false);
			vLbl.setVisible(false);
			vField.setVisible(false);
			noteLbl.setVisible(false);
		}
		if (hideGrid)
		{
			showGridCB.setVisible(false);
			snap2GridCB.setVisible(false);
			gridSlider.setVisible(false);
		}
	}

	/**
	 * Reads the shadow preferences into blur, alpha, color, shadowOffset and the default-shadows
	 * checkbox. It then lays out the sliders, colour button, preview and apply controls with
	 * absolute bounds, and builds the ShadowObject last. Each slider gets its value before its
	 * change listener is added, because the listeners update shadowObject, which does not exist
	 * until the end of this method.
	 */
	public void setupShadowPanel() throws Exception
	{
		shadowPanel.setLayout(null);
		shadowPanel.setOpaque(false);
		String value = null;

		// When "blur" is missing, defaultBlur × 100 puts the fraction on the slider's scale; for
		// example 0.11 becomes 11.
		if (Prefs.getInstance() != null)
			value = Prefs.getInstance().getProperty("blur");
		if (value != null)
			blur = Float.valueOf(value).floatValue();
		else
			blur = defaultBlur * 100;

		if (Prefs.getInstance() != null)
			value = Prefs.getInstance().getProperty("shadowopacity");
		if (value != null)
			alpha = Float.valueOf(value).floatValue();
		else
			alpha = defaultOpacity * 100;

		if (Prefs.getInstance() != null)
			value = Prefs.getInstance().getProperty("shadow");
		// The colour is stored as the int from Color.getRGB. new Color(int) keeps the low 24 bits
		// and makes the colour opaque.
		if (value != null)
			color = new Color(Integer.valueOf(value).intValue());
		else
			color = Color.black;

		if (Prefs.getInstance() != null)
			value = Prefs.getInstance().getProperty("offsetx");
		if (value != null)
			shadowOffset.x = Integer.valueOf(value).intValue();
		else
			shadowOffset.x = 3;

		if (Prefs.getInstance() != null)
			value = Prefs.getInstance().getProperty("offsety");
		if (value != null)
			shadowOffset.y = Integer.valueOf(value).intValue();
		else
			shadowOffset.y = 4;

		if (Prefs.getInstance() != null)
			value = Prefs.getInstance().getProperty("defaultShadows");
		if (value != null)
			shadowByDefaultCB.setSelected(Boolean.valueOf(value));

		opacityLbl.setText(Res.get("Opacity"));
		opacityLbl.setBounds(new Rectangle(10, 10, opacityLbl.getPreferredSize().width, opacityLbl.getPreferredSize().height));

		// The keys of the label table are slider values. The first and last keys use the slider's
		// minimum and maximum, which are 0 and 100 for a default JSlider.
		Hashtable labelTable = new Hashtable();
		labelTable.put(new Integer(opacitySlider.getMinimum()), new JLabel(opacitySlider.getMinimum() + "%"));
		labelTable.put(new Integer(25), new JLabel("25%"));
		labelTable.put(new Integer(50), new JLabel("50%"));
		labelTable.put(new Integer(75), new JLabel("75%"));
		labelTable.put(new Integer(opacitySlider.getMaximum()), new JLabel(opacitySlider.getMaximum() + "%"));
		opacitySlider.setLabelTable(labelTable);

		opacitySlider.setBounds(new Rectangle(10, 24, 215, 50));
		opacitySlider.setRequestFocusEnabled(false);
		opacitySlider.setValue((int) alpha);
		opacitySlider.setFocusable(false);
		opacitySlider.setOpaque(false);
		opacitySlider.setMajorTickSpacing(25);
		opacitySlider.setMinorTickSpacing(5);
		opacitySlider.setPaintTicks(true);
		opacitySlider.setPaintLabels(true);
		opacitySlider.addChangeListener(new ChangeListener() {

			public void stateChanged(ChangeEvent e) {
				opacitySlider_stateChanged(e);
			}
		});

		blurLbl.setText(Res.get("Blur"));
		blurLbl.setBounds(new Rectangle(10, 90, blurLbl.getPreferredSize().width, blurLbl.getPreferredSize().height));

		labelTable = new Hashtable();
		// The blur slider runs from 2 to 20. Its labels sit at 2, 11 and 20, which matches a major
		// tick spacing of 9 counted from the minimum.
		labelTable.put(new Integer(2), new JLabel(Res.get("ShadowPropertiesDialog.None")));
		labelTable.put(new Integer(11), new JLabel(Res.get("ShadowPropertiesDialog.Medium")));
		labelTable.put(new Integer(20), new JLabel(Res.get("ShadowPropertiesDialog.Full")));

		blurSlider.setBounds(new Rectangle(10, 104, 215, 50));
		blurSlider.setMaximum(20);
		blurSlider.setMinimum(2);
		blurSlider.setLabelTable(labelTable);
		blurSlider.setRequestFocusEnabled(false);
		blurSlider.setValue((int) blur);
		blurSlider.setFocusable(false);
		blurSlider.setOpaque(false);
		blurSlider.setMajorTickSpacing(9);
		blurSlider.setMinorTickSpacing(1);
		blurSlider.setPaintTicks(true);
		blurSlider.setPaintLabels(true);
		blurSlider.addChangeListener(new ChangeListener() {

			public void stateChanged(ChangeEvent e) {
				blurSlider_stateChanged(e);
			}
		});

		colorLabel.setText(Res.get("ShadowColorTitle"));
		colorLabel.setBounds(new Rectangle(10, 168, colorLabel.getPreferredSize().width, colorLabel.getPreferredSize().height));
		// The button sits 8 pixels to the right of the label. The setBounds call on the label just
		// above is what gives getX and getWidth real values here, since the panel has no layout
		// manager.
		shadowColorButton.setBounds(colorLabel.getX() + colorLabel.getWidth() + 8, colorLabel.getY(), 18, 18);
		shadowColorButton.setBackground(color);
		shadowColorButton.setForeground(color);
		shadowColorButton.setUI(new BasicButtonUI());
		shadowColorButton.setContentAreaFilled(false);
		shadowColorButton.setOpaque(true);
		shadowColorButton.setBorderPainted(false);
		shadowColorButton.setFocusable(false);
		shadowColorButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				shadowColorButton_actionPerformed(e);
			}
		});

		shadowImagePanel.setBackground(Color.white);
		shadowImagePanel.setBorder(titledBorder1);
		shadowImagePanel.setBounds(new Rectangle(245, 10, 180, 180));
		shadowImagePanel.setLayout(null);
		shadowImagePanel.setFocusable(true);

		offsetField.setBounds(new Rectangle(240, 180, 190, 20));
		offsetField.setText(Utility.buildString(Res.get("ShadowOffsetLbl"), String.valueOf(shadowOffset.x), String.valueOf(shadowOffset.y)));
		offsetField.setFocusable(false);
		offsetField.setHorizontalAlignment(SwingConstants.CENTER);

		shadowByDefaultCB.setText(Res.get("DefAddShadows"));
		shadowByDefaultCB.setBounds(new Rectangle(6, 196, 280, 18));
		shadowByDefaultCB.setRequestFocusEnabled(false);
		shadowByDefaultCB.setFocusable(false);
		shadowByDefaultCB.setOpaque(false);

		ItemListener checkListener = new ItemListener()
		{
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				// Apply is enabled while at least one object kind is ticked. Apply and Reset
				// untick every kind, which disables Apply again through this listener.
				applyButton.setEnabled(photosCB.isSelected() || embellishCB.isSelected() || shapesCB.isSelected() || textCB.isSelected() || stampCB.isSelected());
			}
		};

		JLabel label1 = new JLabel(Res.get("ApplyToAbove"));
		label1.setBounds(10, 230, 300, 16);

		photosCB = new JCheckBox(Res.get("ImageObs"), false);
		embellishCB = new JCheckBox(Res.get("EmbellishObs"), false);
		shapesCB = new JCheckBox(Res.get("ShapeObs"), false);
		textCB = new JCheckBox(Res.get("TextObs"), false);
		stampCB = new JCheckBox(Res.get("StampObs"), false);
		photosCB.setBounds(6, 250, photosCB.getPreferredSize().width, 18);
		photosCB.setFocusable(false);
		photosCB.setOpaque(false);
		photosCB.addItemListener(checkListener);
		shapesCB.setBounds(photosCB.getX(), 270, shapesCB.getPreferredSize().width, 18);
		shapesCB.setFocusable(false);
		shapesCB.setOpaque(false);
		shapesCB.addItemListener(checkListener);
		// The second column starts 10 pixels to the right of the wider box in the first column.
		// Widths come from preferred sizes, so longer labels push the later boxes and the Apply
		// button further right.
		int nextLeft = Math.max(photosCB.getX() + photosCB.getWidth(), shapesCB.getX() + shapesCB.getWidth());
		embellishCB.setBounds(10 + nextLeft, 250, embellishCB.getPreferredSize().width, 18);
		embellishCB.setFocusable(false);
		embellishCB.setOpaque(false);
		embellishCB.addItemListener(checkListener);
		textCB.setBounds(10 + nextLeft, 270, textCB.getPreferredSize().width, 18);
		textCB.setFocusable(false);
		textCB.setOpaque(false);
		textCB.addItemListener(checkListener);
		stampCB.setBounds(10 + textCB.getX() + textCB.getWidth(), 270, stampCB.getPreferredSize().width, 18);
		stampCB.setFocusable(false);
		stampCB.setOpaque(false);
		stampCB.addItemListener(checkListener);

		JButton defaultsBtn = new JButton(Res.get("ResetToSystem"));
		defaultsBtn.setBounds(10, 305, 196, 26);
		defaultsBtn.setFocusable(false);
		defaultsBtn.setOpaque(false);
		defaultsBtn.setToolTipText(Res.get("TT_ResetShadowButton"));
		defaultsBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				// Setting the sliders fires their change listeners, which push the default blur
				// and opacity into shadowObject.
				blurSlider.setValue((int)(defaultBlur*100));
				opacitySlider.setValue((int)(defaultOpacity*100));
				color=Color.BLACK;
				newColor=Color.BLACK;
				shadowOffset.x=3;
				shadowOffset.y=4;
				shadowObject.setPointOffset(new Point(shadowOffset));
				// Moves the drag rectangle back to its start at 60,60. With shadowOffset reset to
				// 3,4, the preview again shows an offset of 3,4.
				shadowImagePanel.r.x=60;
				shadowImagePanel.r.y=60;
				shadowColorButton.setBackground(newColor);
				shadowObject.setShadowColor(newColor);
				shadowImagePanel.repaint();
				// Writes the reset values for every object kind. The two text offset keys are then
				// overwritten with 1 and 2, so text shadows get a different default offset from
				// the other kinds.
				applyShadowPrefs(true);
				Prefs.getInstance().setProperty("textoffsetx", "1");
				Prefs.getInstance().setProperty("textoffsety", "2");
				photosCB.setSelected(false);
				embellishCB.setSelected(false);
				shapesCB.setSelected(false);
				textCB.setSelected(false);
				stampCB.setSelected(false);
			}
		});

		applyButton = new JButton(Res.get("Apply"));
		// Placed 10 pixels to the right of the stamp box and raised 8 pixels above the stamp row.
		applyButton.setBounds(10 + stampCB.getX() + stampCB.getWidth(), stampCB.getY() - 8, 80, 26);
		applyButton.setFocusable(false);
		applyButton.setOpaque(false);
		applyButton.setEnabled(false);
		applyButton.setToolTipText(Res.get("TT_ApplyShadowButton"));
		applyButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent evt)
			{
				applyShadowPrefs(false);
				photosCB.setSelected(false);
				embellishCB.setSelected(false);
				shapesCB.setSelected(false);
				textCB.setSelected(false);
				stampCB.setSelected(false);
			}
		});

		// Built after the sliders hold their values, so blur and opacity start as slider value /
		// 100; a blur slider at 11 gives 0.11. The panel already has its 180-pixel bounds, so the
		// shadow is 60 by 60, the same size as the red image square.
		shadowObject = new ShadowObject();
		shadowObject.setHeight(shadowImagePanel.getHeight() / 3);
		shadowObject.setWidth(shadowImagePanel.getWidth() / 3);
		blur = blurSlider.getValue() / 100f;
		shadowObject.setBlurRatio(blur);
		alpha = opacitySlider.getValue() / 100f;
		shadowObject.setOpacity(alpha);
		shadowObject.setPointOffset(new Point(shadowOffset));
		shadowObject.setShadowColor(color);

		shadowPanel.add(blurLbl, null);
		shadowPanel.add(colorLabel, null);
		shadowPanel.add(opacityLbl, null);
		shadowPanel.add(shadowColorButton, null);
		shadowPanel.add(shadowImagePanel, null);
		shadowPanel.add(blurSlider, null);
		shadowPanel.add(opacitySlider, null);
		shadowPanel.add(shadowByDefaultCB, null);
		shadowPanel.add(defaultsBtn);

		shadowPanel.add(label1);
		shadowPanel.add(photosCB);
		shadowPanel.add(embellishCB);
		shadowPanel.add(shapesCB);
		shadowPanel.add(textCB);
		// The stamp box appears only when SupportStampObject is on, but applyShadowPrefs and the
		// Apply enabling rule still read it.
		if(FeatureMap.getInstance().get("SupportStampObject"))
			shadowPanel.add(stampCB);
		shadowPanel.add(applyButton);
	}

	//handler for shadowColorButton
	void shadowColorButton_actionPerformed(ActionEvent e)
	{
		// The chooser starts from the preview's current colour. A null result leaves the button,
		// the preview and color unchanged.
		color = shadowObject.getShadowColor();
		MMColorChooser dialog = new MMColorChooser(PreferencesDialog.this, Res.get("ShadowColorTitle"), color, null);
		dialog.setVisible(true);
		newColor = dialog.getColor();

		if (newColor != null)
		{
			shadowColorButton.setBackground(newColor);
			shadowObject.setShadowColor(newColor);
			color = newColor;
		}
		repaint();
	}

	void blurSlider_stateChanged(ChangeEvent e)
	{
		JSlider slider = (JSlider) e.getSource();
		// Only settled values are applied, so dragging the knob does not update the preview at
		// each step; the new value arrives when the drag ends.
		if (!slider.getValueIsAdjusting())
		{
			blur = slider.getValue() / 100f;
			shadowObject.setBlurRatio(blur);
			repaint();
		}
	}

	void opacitySlider_stateChanged(ChangeEvent e)
	{
		JSlider slider = (JSlider) e.getSource();
		if (!slider.getValueIsAdjusting())
		{
			alpha = slider.getValue() / 100f;
			shadowObject.setOpacity(alpha);
			repaint();
		}
	}

	/**
	 * Builds the text-default controls and loads each one from Prefs, falling back to the
	 * TextObject defaults. Every control's listener updates sampleLbl, so the sample follows font,
	 * size, style, alignment and colour as they change. The font listener also disables Bold or
	 * Italic when the chosen face has no distinct variant.
	 */
	public void setupFontPanel() throws Exception
	{
		fontPanel.setLayout(null);
		fontPanel.setOpaque(false);
		String value = null;

		Prefs prefs = Prefs.getInstance();

		fontLbl.setText(Res.get("FontLbl"));
		fontLbl.setBounds(new Rectangle(10, 16, 53, 22));

		// A null font list leaves the combo empty, so the selection calls below select nothing.
		if (Utility.getOKFontsArray() == null)
			fontCombo = new JComboBox(new String[0]);
		else
			fontCombo = new JComboBox(Utility.getOKFontsArray());

		fontCombo.setBounds(new Rectangle(75, 15, 278, 24));
		fontCombo.setOpaque(false);
		fontCombo.setRequestFocusEnabled(false);

		fontCombo.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				String fName = (String) fontCombo.getSelectedItem();
				Font font = sampleLbl.getFont();

				sampleLbl.setFont(new Font(fName, font.getStyle(), font.getSize()));

				Font plainFont = sampleLbl.getFont().deriveFont(Font.PLAIN);
				// A style counts as unavailable when deriving it gives the same font name as the
				// plain face. Its checkbox is then cleared and disabled.
				if (plainFont.getFontName().equals(plainFont.deriveFont(Font.BOLD).getFontName()))
				{
					boldCheck.setSelected(false);
					boldCheck.setEnabled(false);
				} else
				{
					boldCheck.setEnabled(true);
				}

				if (plainFont.getFontName().equals(plainFont.deriveFont(Font.ITALIC).getFontName()))
				{
					italicCheck.setSelected(false);
					italicCheck.setEnabled(false);
				} else
				{
					italicCheck.setEnabled(true);
				}
			}
		});

		if (prefs != null)
			value = prefs.getProperty("fontName");
		if (value != null)
		{
			// setSelectedItem ignores a name that is not in a non-editable combo's list. The
			// equality check catches that case and falls back to the default family.
			fontCombo.setSelectedItem(value);
			if (!value.equals(fontCombo.getSelectedItem()))
			{
				fontCombo.setSelectedItem(TextObject.DEFAULT_FONT.getFamily());
			}
		} else
		{
			fontCombo.setSelectedItem(TextObject.DEFAULT_FONT.getFamily());
		}

		sizeLbl.setText(Res.get("Size"));
		sizeLbl.setBounds(new Rectangle(10, 46, 53, 22));

		sizeCombo = new JComboBox(Utility.toArray(Res.get("FontSizes")));
		sizeCombo.setBounds(new Rectangle(75, 45, 103, 24));
		sizeCombo.setOpaque(false);
		sizeCombo.setRequestFocusEnabled(false);

		sizeCombo.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				int size = Integer.valueOf((String) sizeCombo.getSelectedItem()).intValue();
				Font font = sampleLbl.getFont();

				sampleLbl.setFont(new Font(font.getName(), font.getStyle(), size));
			}
		});

		if (prefs != null)
			value = prefs.getProperty("fontSize");
		if (value != null)
		{
			sizeCombo.setSelectedItem(value);
		} else
		{
			int size = TextObject.DEFAULT_FONT.getSize();
			sizeCombo.setSelectedItem(String.valueOf(size));
		}

		sampleLbl.setVerticalAlignment(SwingConstants.TOP);

		// Grouping makes the three radios exclusive. A change fires itemStateChanged on both the
		// deselected and the newly selected button, so setAlignment runs twice with the same
		// result.
		alignGroup.add(leftRadio);
		alignGroup.add(centerRadio);
		alignGroup.add(rightRadio);

		ItemListener styleListener = new ItemListener()
		{
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				setTextFace();
			}
		};

		styleLbl.setText(Res.get("StyleLbl"));
		styleLbl.setBounds(new Rectangle(10, 75, 53, 22));

		boldCheck.setText(Res.get("Bold"));
		boldCheck.setBounds(new Rectangle(75, 75, 105, 22));
		boldCheck.addItemListener(styleListener);
		boldCheck.setOpaque(false);
		boldCheck.setRequestFocusEnabled(false);

		italicCheck.setText(Res.get("Italic"));
		italicCheck.setBounds(new Rectangle(75, 99, 105, 22));
		italicCheck.addItemListener(styleListener);
		italicCheck.setOpaque(false);
		italicCheck.setRequestFocusEnabled(false);

		underlineCheck.setText(Res.get("Underline"));
		underlineCheck.setBounds(new Rectangle(75, 123, 105, 22));
		underlineCheck.addItemListener(styleListener);
		underlineCheck.setOpaque(false);
		underlineCheck.setRequestFocusEnabled(false);

		// Style is a set of bits: BOLD is 1, ITALIC 2 and uJLabel.UNDERLINE 4, so a stored 5 ticks
		// Bold and Underline. Ticking a box fires styleListener, which updates the sample.
		int style = TextObject.DEFAULT_FONT.getStyle();
		if (prefs != null)
			value = prefs.getProperty("fontStyle");
		if (value != null)
		{
			style = Integer.valueOf(value).intValue();
		}
		if ((style & Font.BOLD) > 0)
		{
			boldCheck.setSelected(true);
		}
		if ((style & Font.ITALIC) > 0)
		{
			italicCheck.setSelected(true);
		}
		if ((style & uJLabel.UNDERLINE) > 0)
		{
			underlineCheck.setSelected(true);
		}

		ItemListener alignListener = new ItemListener()
		{
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				setAlignment();
			}
		};

		alignLbl.setText(Res.get("AlignLbl"));
		alignLbl.setBounds(new Rectangle(224, 75, 53, 22));

		// Left is selected first as the fallback. A stored CENTER or RIGHT then moves the
		// selection, and any other stored value leaves Left selected.
		leftRadio.setSelected(true);
		leftRadio.setText(Res.get("Left"));
		leftRadio.setBounds(new Rectangle(289, 75, 84, 22));
		leftRadio.addItemListener(alignListener);
		leftRadio.setOpaque(false);
		leftRadio.setRequestFocusEnabled(false);


		centerRadio.setText(Res.get("Center"));
		centerRadio.setBounds(new Rectangle(289, 99, 84, 22));
		centerRadio.addItemListener(alignListener);
		centerRadio.setOpaque(false);
		centerRadio.setRequestFocusEnabled(false);

		rightRadio.setText(Res.get("Right"));
		rightRadio.setBounds(new Rectangle(289, 123, 84, 22));
		rightRadio.addItemListener(alignListener);
		rightRadio.setOpaque(false);
		rightRadio.setRequestFocusEnabled(false);

		int alignment = TextObject.DEFAULT_FONTALIGNMENT;
		if (prefs != null)
			value = prefs.getProperty("fontAlignment");
		if (value != null)
		{
			alignment = Integer.valueOf(value).intValue();
		}
		if (alignment == SwingConstants.CENTER)
		{
			centerRadio.setSelected(true);
		} else if (alignment == SwingConstants.RIGHT)
		{
			rightRadio.setSelected(true);
		}

		colorLbl.setText(Res.get("ColorLbl"));
		colorLbl.setBounds(new Rectangle(10, 161, 53, 22));

		colorPalette = new JLabel(){
			@Override
			public void paintComponent(Graphics g)
			{
				super.paintComponent(g);
				Point pt = new Point(-1, -1);
				// The alpha bits are masked off so the colour can be compared with the 24-bit
				// palette entries.
				int rgb = 0xffffff & textColor.getRGB();
				// break leaves only the inner loop, so a colour listed in two rows would mark the
				// later row. Cells are 10 pixels, so the outline goes at column j × 10 and row i ×
				// 10.
				for(int i=0; i<paletteColors.length; i++)
				{
					for(int j=0; j<paletteColors[i].length; j++)
					{
						if(paletteColors[i][j] == rgb)
						{
							pt.setLocation(j, i);
							break;
						}
					}
				}
				if(pt.x >= 0)
				{
					Color c = g.getColor();
					g.setColor(Color.white);
					g.drawRect( pt.x * 10, pt.y * 10, 10, 10);
					g.setColor(c);
				}
			}
		};

		// Text color palette
		colorPalette.setBounds(new Rectangle(75, 153, 121, 41));
		// The image draws the visible swatches. PaletteMouseHandler maps clicks to paletteColors
		// using the same 12-by-4 grid of 10-pixel cells.
		ImageIcon palette = new ImageIcon(getClass().getResource("/images/Palette2.gif"));
		colorPalette.addMouseListener(new PaletteMouseHandler());
		colorPalette.setIcon(palette);
		colorPalette.setHorizontalAlignment(SwingConstants.LEFT);
		colorPalette.setVerticalAlignment(SwingConstants.TOP);

		moreBtn.setBounds(new Rectangle(213, 162, 127, 29));

		moreBtn.setText(Res.get("MoreColors"));
		moreBtn.setOpaque(false);
		moreBtn.setRequestFocusEnabled(false);
		moreBtn.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				colorButtonAction(e);
			}
		});

		if (prefs != null)
			value = prefs.getProperty("fontColor");
		if (value != null)
		{
			textColor = new Color(Integer.valueOf(value).intValue());
		}

		sampleLbl.setBorder(lineBorder);
		sampleLbl.setText(Res.get("SampleText1"));
		sampleLbl.setBounds(new Rectangle(26, 200, 390, 70));
		sampleLbl.setForeground(textColor);

		// Applied once here because the style and alignment listeners may not have fired for the
		// values read above, for example when the style stays plain and Left stays selected.
		setTextFace();
		setAlignment();

		fontPanel.add(fontLbl, null);
		fontPanel.add(fontCombo, null);
		fontPanel.add(sizeLbl, null);
		fontPanel.add(sizeCombo, null);
		fontPanel.add(styleLbl, null);
		fontPanel.add(boldCheck, null);
		fontPanel.add(italicCheck, null);
		fontPanel.add(underlineCheck, null);
		fontPanel.add(alignLbl, null);
		fontPanel.add(leftRadio, null);
		fontPanel.add(centerRadio, null);
		fontPanel.add(rightRadio, null);
		fontPanel.add(colorLbl, null);
		fontPanel.add(colorPalette, null);
		fontPanel.add(moreBtn, null);
		fontPanel.add(sampleLbl, null);
	}

	/**
	 * Builds the cache tab: a checkbox that enables the folder field, Browse, Clear and the size
	 * labels; the crop-after-fill option; and a button that resets the image folder. Browse and
	 * Clear go through this dialog's actionPerformed, and the checkbox goes through
	 * itemStateChanged.
	 */
	private JPanel setupCachePanel()
	{
		JPanel cachePanel = new JPanel(new GridBagLayout());
		cachePanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		cachePanel.setOpaque(false);
		Prefs prefs = Prefs.getInstance();

		useCacheCheckBox = new JCheckBox(Res.get("UseCache"));
		useCacheCheckBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		useCacheCheckBox.setMargin(new Insets(0, 0, 0, 0));
		// On by default, and a stored "UseCache" overrides it. The item listener is added only
		// afterwards, so loading does not run itemStateChanged, and the controls below take their
		// enabled state straight from the box.
		useCacheCheckBox.setSelected(true);
		useCacheCheckBox.setOpaque(false);
		useCacheCheckBox.setRequestFocusEnabled(false);

		String value = null;
		if (prefs != null)
			value = prefs.getProperty("UseCache");
		if (value != null)
			useCacheCheckBox.setSelected(Boolean.valueOf(value));
		useCacheCheckBox.addItemListener(this);

		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(0, 0, 10, 0);
		cachePanel.add(useCacheCheckBox, gridBagConstraints);

		cacheDirField = new JTextField();
		// Shows the toolkit's current cache directory. Browse changes only this field, and
		// savePreferences passes a new path to ImageToolKit when it differs.
		cacheDirField.setText(ImageToolKit.getCacheDirectory().getAbsolutePath());
		cacheDirField.setEditable(false);
		cacheDirField.setEnabled(useCacheCheckBox.isSelected());
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.weightx = .5;
		gridBagConstraints.insets = new Insets(0, 0, 0, 0);
		cachePanel.add(cacheDirField, gridBagConstraints);

		browse = new JButton(Res.get("Browse"));
		browse.setEnabled(useCacheCheckBox.isSelected());
		// actionPerformed tells the buttons apart by matching the action command, which defaults
		// to the button text, against Res.get("Browse").
		browse.addActionListener(this);
		browse.setOpaque(false);
		browse.setRequestFocusEnabled(false);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(0, 2, 0, 0);
		cachePanel.add(browse, gridBagConstraints);

		clear = new JButton(Res.get("Clear"));
		clear.setEnabled(useCacheCheckBox.isSelected());
		clear.setPreferredSize(browse.getPreferredSize());
		clear.addActionListener(this);
		clear.setOpaque(false);
		clear.setRequestFocusEnabled(false);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weighty = .5;
		gridBagConstraints.insets = new Insets(5, 16, 0, 0);
		cachePanel.add(clear, gridBagConstraints);

		JTextArea jTextArea = new JTextArea(5, 20);
		jTextArea.setFont(jTextArea1.getFont());
		jTextArea.setEditable(false);
		jTextArea.setLineWrap(true);
		jTextArea.setText(MessageFormat.format(Res.get("PrefCacheExplain"), Res.get("AppName")));
		jTextArea.setWrapStyleWord(true);
		jTextArea.setAutoscrolls(false);
		jTextArea.setBorder(null);
		jTextArea.setOpaque(false);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(0, 0, 10, 0);
		cachePanel.add(jTextArea, gridBagConstraints);

		Box box = Box.createHorizontalBox();
		// A component has only one parent, so adding clear to this box removes it from cachePanel,
		// where it was added above. The box then fills grid row 3 together with the size labels.
		box.add(clear);
		box.add(Box.createHorizontalGlue());
		cacheSizeLabel = new JLabel(Res.get("CacheSizeLbl"));
		cacheSizeLabel.setEnabled(useCacheCheckBox.isSelected());
		box.add(cacheSizeLabel);
		box.add(Box.createHorizontalStrut(5));
		cacheSize = new JLabel();
		cacheSize.setEnabled(useCacheCheckBox.isSelected());
		cacheSize.setText(getCacheSize());
		box.add(cacheSize);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTH;
		gridBagConstraints.weighty = .5;
		gridBagConstraints.insets = new Insets(10, 0, 0, 0);
		cachePanel.add(box, gridBagConstraints);

		showCropMsgArea = new JTextArea();
		showCropMsgArea.setFont(jTextArea1.getFont());
		showCropMsgArea.setEditable(false);
		showCropMsgArea.setLineWrap(true);
		showCropMsgArea.setText(Res.get("ShowCropAfterFill.msg"));
		showCropMsgArea.setWrapStyleWord(true);
		showCropMsgArea.setAutoscrolls(false);
		showCropMsgArea.setBorder(null);
		showCropMsgArea.setOpaque(false);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.anchor = GridBagConstraints.NORTH;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(0, 0, 10, 0);
		cachePanel.add(showCropMsgArea, gridBagConstraints);

		showCropCheckBox = new JCheckBox(Res.get("ShowCropAfterFill.title"));
		showCropCheckBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		showCropCheckBox.setMargin(new Insets(0, 0, 0, 0));
		showCropCheckBox.setSelected(true);
		showCropCheckBox.setOpaque(false);
		showCropCheckBox.setRequestFocusEnabled(false);

		// The value is stored inverted: "NoCropOnTemplateFill" set to true leaves the box
		// unticked, and savePreferences writes the negation back.
		if (prefs != null)
			value = prefs.getProperty("NoCropOnTemplateFill");
		if (value != null)
			showCropCheckBox.setSelected(!Boolean.valueOf(value));
		else
			showCropCheckBox.setSelected(true);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(0, 0, 10, 0);
		gridBagConstraints.weighty = .5;
		cachePanel.add(showCropCheckBox, gridBagConstraints);

		final JButton clearBtn = new JButton(Res.get("Clear"));
		// This button is not registered with the dialog's actionPerformed, so although it shares
		// the "Clear" label it never clears the cache. It sets imageDir to user.home, or "." when
		// that property is absent, and stores it under "ImageDir" at once. It then fires
		// IMAGE_ADDED with that folder's parent and a filter of image extensions.
		clearBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Prefs.getInstance().imageDir = System.getProperty("user.home", ".");
				Prefs.getInstance().setProperty("ImageDir", Prefs.getInstance().imageDir);
				File file = new File(Prefs.getInstance().imageDir);
				String directory = file.getParentFile().getAbsolutePath();
				UsableFileFilter filter = new UsableFileFilter(Utility.toArray(
						"jpeg,jpg,gif,tif,tiff,pct,pict,pic,bmp,png,jp2,qtif,qti,dib,jpe,pntg,pnt,mac,tga,targa"));

				AppFrame mainDialog = (AppFrame) Builder.mainDialog;
				mainDialog.fireProjectEvent(ProjectEvent.EVENT.IMAGE_ADDED, directory, filter);
			}
		});
		clearBtn.setFocusable(false);
		JLabel label = new JLabel(Res.get("PrefClearPhotoGallery.msg"));
		Box clearBox = Box.createHorizontalBox();
		clearBox.add(clearBtn);
		clearBox.add(Box.createHorizontalStrut(2));
		clearBox.add(label);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(0, 0, 10, 0);
		gridBagConstraints.weighty = .5;
		cachePanel.add(clearBox, gridBagConstraints);
		return cachePanel;
	}

	/**
	 * Places the explanatory text and the auto-captions checkbox, which starts from the
	 * "autoCaptions" preference when one is stored.
	 */
	public void setupCaptionsPanel() throws Exception
	{
		captionsPanel.setLayout(null);
		captionsPanel.setOpaque(false);
		String value = null;

		if (Prefs.getInstance() != null)
			value = Prefs.getInstance().getProperty("autoCaptions");
		if (value != null)
		{
			captionsCB.setSelected(Boolean.valueOf(value));
		}

		captionsCB.setText(Res.get("AutoCaptions"));
		captionsCB.setBounds(new Rectangle(19, 104, 299, 25));
		captionsCB.setOpaque(false);
		captionsCB.setRequestFocusEnabled(false);

		captionsNote.setBounds(new Rectangle(22, 113, 288, 32));

		Color dlgColor = prefTabPane.getBackground();

		jTextArea1.setBackground(dlgColor);
		jTextArea1.setFont(new Font("SansSerif", Font.PLAIN, 11));
		jTextArea1.setText(MessageFormat.format(Res.get("PageCaptionLbl"), Res.get("AppName")));
		jTextArea1.setBounds(new Rectangle(21, 26, 370, 78));
		jTextArea1.setEditable(false);
		jTextArea1.setOpaque(false);
		jTextArea1.setLineWrap(true);
		jTextArea1.setWrapStyleWord(true);
		captionsPanel.add(jTextArea1, null);
		captionsPanel.add(captionsNote, null);
		captionsPanel.add(captionsCB, null);

	}

	/**
	 * Builds the message-reset tab as a list of checkboxes, one for each prompt key whose stored
	 * value is "true". Clicking a row toggles its box, and saveMessagePrefs later writes "false"
	 * for every box left unticked.
	 */
	private void setupMessagePrefsPanel()
	{
		messagePanel.setLayout(null);
		messagePanel.setOpaque(false);

		JLabel explain = new JLabel(Res.get("MsgResetMsg"));
		explain.setBounds(20, 8, 400, 42);

		checkBoxList = new JList()
		{
			@Override
			public void paintComponent(Graphics g)
			{
				super.paintComponent(g);
				// When no keys qualify, two centred grey lines are drawn above the middle of the
				// list; the first sits one font ascent higher than the second.
				if (checkBoxList.getModel().getSize() <= 0)
				{
					g.setColor(Color.GRAY);
					g.setFont(new Font("SansSerif", Font.PLAIN, 16));
					FontMetrics fm = g.getFontMetrics();
					int x = (getWidth() - fm.stringWidth(Res.get("MsgResetNone1"))) / 2;
					g.drawString(Res.get("MsgResetNone1"), x, getHeight() / 2 - 15 - fm.getAscent());
					x = (getWidth() - fm.stringWidth(Res.get("MsgResetNone2"))) / 2;
					g.drawString(Res.get("MsgResetNone2"), x, getHeight() / 2 - 15);
				}
			}
		};

		// Put the list into a scroll pane
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		scrollPane.setBounds(20, 60, 400, 235);

		// Install the custom list cell renderer
		// It will return the checkbox component corresponding to each row
		checkBoxList.setCellRenderer(new ListCellRenderer()
		{
			public Component getListCellRendererComponent(JList list,
					Object value,
					int index,
					boolean selected,
					boolean focus)
			{
				// The list data holds the JCheckBox objects themselves, so the renderer returns
				// each one unchanged and ignores selection and focus styling.
				return (JCheckBox) value;
			}
		});
		// This listener selects/unselects items when they are clicked
		checkBoxList.addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
				// locationToIndex returns the nearest row, so a click below the last row toggles
				// the last box. It returns -1 only when the list is empty.
				int index = checkBoxList.locationToIndex(e.getPoint());
				if (index != -1)
				{
					JCheckBox checkbox = (JCheckBox) checkBoxList.getModel().getElementAt(index);
					checkbox.setSelected(!checkbox.isSelected());
					repaint();
				}
			}
		});

		checkBoxList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// getMessagesList reads checkBoxList's background, so the list must exist before this
		// call.
		checkBoxList.setListData(getMessagesList().toArray());

		scrollPane.getViewport().add(checkBoxList);

		messagePanel.add(explain);
		messagePanel.add(scrollPane);
	}

	/**
	 * Returns one pre-ticked checkbox for each prompt key whose stored value equals "true", in the
	 * order the keys are checked here. A missing key, or any other value, adds nothing, so the
	 * result may be empty.
	 */
	protected List<JCheckBox> getMessagesList()
	{
		List<JCheckBox> cbArray = new ArrayList<JCheckBox>();
		JCheckBox checkBox;
		String prop;

		prop = Prefs.getInstance().getProperty("ZoomInKey");
		// The comparison is case-sensitive, so only the exact text "true" adds a box.
		if (prop != null && prop.equals(Boolean.TRUE.toString()))
		{
			checkBox = new JCheckBox(Res.get("MsgZoomInMsg"));
			checkBox.setBackground(checkBoxList.getBackground());
			// The component name carries the preference key back to saveMessagePrefs.
			checkBox.setName("ZoomInKey");
			checkBox.setSelected(true);
			cbArray.add(checkBox);
		}
		prop = Prefs.getInstance().getProperty("ZoomOutKey");
		if (prop != null && prop.equals(Boolean.TRUE.toString()))
		{
			checkBox = new JCheckBox(Res.get("MsgZoomOutMsg"));
			checkBox.setBackground(checkBoxList.getBackground());
			checkBox.setName("ZoomOutKey");
			checkBox.setSelected(true);
			cbArray.add(checkBox);
		}
		prop = Prefs.getInstance().getProperty("ZoomInOnAddKey");
		if (prop != null && prop.equals(Boolean.TRUE.toString()))
		{
			checkBox = new JCheckBox(Res.get("MsgZoomAddMsg"));
			checkBox.setBackground(checkBoxList.getBackground());
			checkBox.setName("ZoomInOnAddKey");
			checkBox.setSelected(true);
			cbArray.add(checkBox);
		}
		prop = Prefs.getInstance().getProperty("matteApplyToAllNotUndoable");
		if (prop != null && prop.equals(Boolean.TRUE.toString()))
		{
			checkBox = new JCheckBox(Res.get("MsgApplyMatMsg"));
			checkBox.setBackground(checkBoxList.getBackground());
			checkBox.setName("matteApplyToAllNotUndoable");
			checkBox.setSelected(true);
			cbArray.add(checkBox);
		}
		prop = Prefs.getInstance().getProperty("shadowApplyToAllNotUndoable");
		if (prop != null && prop.equals(Boolean.TRUE.toString()))
		{
			checkBox = new JCheckBox(Res.get("MsgApplyShadowMsg"));
			checkBox.setBackground(checkBoxList.getBackground());
			checkBox.setName("shadowApplyToAllNotUndoable");
			checkBox.setSelected(true);
			cbArray.add(checkBox);
		}
		prop = Prefs.getInstance().getProperty("thumbnailShowOutOfMemory");
		if (prop != null && prop.equals(Boolean.TRUE.toString()))
		{
			checkBox = new JCheckBox(Res.get("MsgThumbMemoryMsg"));
			checkBox.setBackground(checkBoxList.getBackground());
			checkBox.setName("thumbnailShowOutOfMemory");
			checkBox.setSelected(true);
			cbArray.add(checkBox);
		}
		prop = Prefs.getInstance().getProperty("thumbnailShowIOError");
		if (prop != null && prop.equals(Boolean.TRUE.toString()))
		{
			checkBox = new JCheckBox(Res.get("MsgBadPhotoMsg"));
			checkBox.setBackground(checkBoxList.getBackground());
			checkBox.setName("thumbnailShowIOError");
			checkBox.setSelected(true);
			cbArray.add(checkBox);
		}
		prop = Prefs.getInstance().getProperty("addBkgndAsPhotoWarnKey");
		if (prop != null && prop.equals(Boolean.TRUE.toString()))
		{
			checkBox = new JCheckBox(Res.get("MsgAddBkgnsAsPhotoMsg"));
			checkBox.setBackground(checkBoxList.getBackground());
			checkBox.setName("addBkgndAsPhotoWarnKey");
			checkBox.setSelected(true);
			cbArray.add(checkBox);
		}
		prop = Prefs.getInstance().getProperty("importDifferentShapeKey");
		if (prop != null && prop.equals(Boolean.TRUE.toString()))
		{
			checkBox = new JCheckBox(Res.get("MsgImportDiffPageSizeMsg"));
			checkBox.setBackground(checkBoxList.getBackground());
			checkBox.setName("importDifferentShapeKey");
			checkBox.setSelected(true);
			cbArray.add(checkBox);
		}
		prop = Prefs.getInstance().getProperty("addDiffShapeAlbumKey");
		if (prop != null && prop.equals(Boolean.TRUE.toString()))
		{
			checkBox = new JCheckBox(Res.get("MsgAddDiffShapeAlbumMsg"));
			checkBox.setBackground(checkBoxList.getBackground());
			checkBox.setName("addDiffShapeAlbumKey");
			checkBox.setSelected(true);
			cbArray.add(checkBox);
		}
		prop = Prefs.getInstance().getProperty("TrimPopupMessageKey");
		if (prop != null && prop.equals(Boolean.TRUE.toString()))
		{
			checkBox = new JCheckBox(Res.get("MsgShowTrimAreaPopup"));
			checkBox.setBackground(checkBoxList.getBackground());
			checkBox.setName("TrimPopupMessageKey");
			checkBox.setSelected(true);
			cbArray.add(checkBox);
		}
		prop = Prefs.getInstance().getProperty("GrowPhotoKey");
		if (prop != null && prop.equals(Boolean.TRUE.toString()))
		{
			checkBox = new JCheckBox(Res.get("MsgGrowPhotoMsg"));
			checkBox.setBackground(checkBoxList.getBackground());
			checkBox.setName("GrowPhotoKey");
			checkBox.setSelected(true);
			cbArray.add(checkBox);
		}
		prop = Prefs.getInstance().getProperty("PremiumCDPrintKey");
		if (prop != null && prop.equals(Boolean.TRUE.toString()))
		{
			checkBox = new JCheckBox(Res.get("MsgPremiumCDSurface"));
			checkBox.setBackground(checkBoxList.getBackground());
			checkBox.setName("PremiumCDPrintKey");
			checkBox.setSelected(true);
			cbArray.add(checkBox);
		}
		prop = Prefs.getInstance().getProperty("ThemeInfoPopupMessageKey");
		if (prop != null && prop.equals(Boolean.TRUE.toString()))
		{
			checkBox = new JCheckBox(Res.get("MsgShowThemeInfoPopup"));
			checkBox.setBackground(checkBoxList.getBackground());
			checkBox.setName("ThemeInfoPopupMessageKey");
			checkBox.setSelected(true);
			cbArray.add(checkBox);
		}

		prop = Prefs.getInstance().getProperty("PageInfoPopupMessageKey");
		if (prop != null && prop.equals(Boolean.TRUE.toString()))
		{
			checkBox = new JCheckBox(Res.get("MsgShowPageInfoPopup"));
			checkBox.setBackground(checkBoxList.getBackground());
			checkBox.setName("PageInfoPopupMessageKey");
			checkBox.setSelected(true);
			cbArray.add(checkBox);
		}

		prop = Prefs.getInstance().getProperty("SmallPhotoAddKey");
		if (prop != null && prop.equals(Boolean.TRUE.toString()))
		{
			checkBox = new JCheckBox(Res.get("MsgSmallPhotoWarnOnAdd"));
			checkBox.setBackground(checkBoxList.getBackground());
			checkBox.setName("SmallPhotoAddKey");
			checkBox.setSelected(true);
			cbArray.add(checkBox);
		}

		prop = Prefs.getInstance().getProperty("ContinueWithErrorsKey");
		if (prop != null && prop.equals(Boolean.TRUE.toString()))
		{
			checkBox = new JCheckBox(Res.get("MsgContinueWithErrorsMsg"));
			checkBox.setBackground(checkBoxList.getBackground());
			checkBox.setName("ContinueWithErrorsKey");
			checkBox.setSelected(true);
			cbArray.add(checkBox);
		}
		prop = Prefs.getInstance().getProperty("NoSpannedObjectsInGroupKey");
		if (prop != null && prop.equals(Boolean.TRUE.toString()))
		{
			checkBox = new JCheckBox(Res.get("MsgNoSpannersInGroupsMsg"));
			checkBox.setBackground(checkBoxList.getBackground());
			checkBox.setName("NoSpannedObjectsInGroupKey");
			checkBox.setSelected(true);
			cbArray.add(checkBox);
		}

		return cbArray;
	}

	protected void saveMessagePrefs()
	{
		// Only unticked boxes are written, each as "false"; ticked boxes leave their stored "true"
		// untouched. This runs from savePreferences, so Cancel changes nothing here.
		int size = checkBoxList.getModel().getSize();
		for (int i = 0; i < size; i++)
		{
			JCheckBox cb = (JCheckBox) checkBoxList.getModel().getElementAt(i);
			if (!cb.isSelected())
			{
				String key = cb.getName();
				Prefs.getInstance().setProperty(key, Boolean.FALSE.toString());
			}
		}
	}

	/**
	 * For each ticked object kind, or for every kind when setAll is true, writes the slider values
	 * and colour under that kind's keys. Once the preview has painted, it also writes the offset,
	 * computed as r + shadowOffset − imageRect on each axis. For example, imageRect.x 60, r.x 70
	 * and shadowOffset.x 3 give -(60 − 73) = 13.
	 */
	protected void applyShadowPrefs(boolean setAll)
	{
		Prefs prefs = Prefs.getInstance();
		Point offset = new Point();

		if (photosCB.isSelected() || setAll)
		{
			prefs.setProperty("blur", String.valueOf(blurSlider.getValue()));
			prefs.setProperty("shadowopacity", String.valueOf(opacitySlider.getValue()));
			prefs.setProperty("shadow", String.valueOf(color.getRGB()));
			// imageRect stays null until ShadowImgPanel first paints; before then the offset keys
			// keep their stored values.
			if (shadowImagePanel.imageRect != null)
			{
				offset.x = -(shadowImagePanel.imageRect.x - (shadowImagePanel.r.x + shadowOffset.x));
				offset.y = -(shadowImagePanel.imageRect.y - (shadowImagePanel.r.y + shadowOffset.y));
				prefs.setProperty("offsetx", String.valueOf(offset.x));
				prefs.setProperty("offsety", String.valueOf(offset.y));
			}
		}
		if (embellishCB.isSelected() || setAll)
		{
			prefs.setProperty("embellshadowblur", String.valueOf(blurSlider.getValue()));
			prefs.setProperty("embellshadowopacity", String.valueOf(opacitySlider.getValue()));
			prefs.setProperty("embellshadowcolor", String.valueOf(color.getRGB()));
			if (shadowImagePanel.imageRect != null)
			{
				offset.x = -(shadowImagePanel.imageRect.x - (shadowImagePanel.r.x + shadowOffset.x));
				offset.y = -(shadowImagePanel.imageRect.y - (shadowImagePanel.r.y + shadowOffset.y));
				prefs.setProperty("embellshadowoffsetx", String.valueOf(offset.x));
				prefs.setProperty("embellshadowoffsety", String.valueOf(offset.y));
			}
		}
		if (shapesCB.isSelected() || setAll)
		{
			prefs.setProperty("shapeshadowblur", String.valueOf(blurSlider.getValue()));
			prefs.setProperty("shapeshadowopacity", String.valueOf(opacitySlider.getValue()));
			prefs.setProperty("shapeshadowcolor", String.valueOf(color.getRGB()));
			if (shadowImagePanel.imageRect != null)
			{
				offset.x = -(shadowImagePanel.imageRect.x - (shadowImagePanel.r.x + shadowOffset.x));
				offset.y = -(shadowImagePanel.imageRect.y - (shadowImagePanel.r.y + shadowOffset.y));
				prefs.setProperty("shapeshadowoffsetx", String.valueOf(offset.x));
				prefs.setProperty("shapeshadowoffsety", String.valueOf(offset.y));
			}
		}		
		if (textCB.isSelected() || setAll)
		{
			// Text shadows store opacity, colour and offset, but no blur value.
			prefs.setProperty("textshadowopacity", String.valueOf(opacitySlider.getValue()));
			prefs.setProperty("textshadowcolor", String.valueOf(color.getRGB()));
			if (shadowImagePanel.imageRect != null)
			{
				offset.x = -(shadowImagePanel.imageRect.x - (shadowImagePanel.r.x + shadowOffset.x));
				offset.y = -(shadowImagePanel.imageRect.y - (shadowImagePanel.r.y + shadowOffset.y));
				prefs.setProperty("textoffsetx", String.valueOf(offset.x));
				prefs.setProperty("textoffsety", String.valueOf(offset.y));
			}
		}		
		if (stampCB.isSelected() || setAll)
		{
			prefs.setProperty("stampshadowblur", String.valueOf(blurSlider.getValue()));
			prefs.setProperty("stampshadowopacity", String.valueOf(opacitySlider.getValue()));
			prefs.setProperty("stampshadowcolor", String.valueOf(color.getRGB()));
			if (shadowImagePanel.imageRect != null)
			{
				offset.x = -(shadowImagePanel.imageRect.x - (shadowImagePanel.r.x + shadowOffset.x));
				offset.y = -(shadowImagePanel.imageRect.y - (shadowImagePanel.r.y + shadowOffset.y));
				prefs.setProperty("stampshadowoffsetx", String.valueOf(offset.x));
				prefs.setProperty("stampshadowoffsety", String.valueOf(offset.y));
			}
		}		
	}

	/**
	 * Copies the state of every tab back into Prefs and the application. It updates the
	 * ProjectCanvas grid statics, the project ruler sizes and the rulers, shadow settings for
	 * ticked kinds, the text defaults, captions, the cache choices, the smooth-rendering key and
	 * the message prompts. The project is marked dirty only when a ruler size actually changes.
	 */
	public void savePreferences()
	{
		// The static ProjectCanvas fields are set first and then persisted below from the same
		// values.
		ProjectCanvas.gridSize = gridSlider.getValue();
		ProjectCanvas.showGrid = showGridCB.isSelected();
		ProjectCanvas.snapToGrid = snap2GridCB.isSelected();
		Prefs prefs = Prefs.getInstance();

		int unit = unitCombo.getSelectedIndex();
		// Reverses the mapping used when loading: index 0 is stored as 1, index 2 as 2, and index
		// 1 as 0.
		if (unit == 0)
			prefs.setProperty("RulerUnits", String.valueOf(1));
		else if (unit == 2)
			prefs.setProperty("RulerUnits", String.valueOf(2));
		else
			prefs.setProperty("RulerUnits", String.valueOf(0));

		boolean hideRulerSize = FeatureMap.getInstance().get("HideRulerSizePrefs");
		Project project = Builder.mainDialog.getCommander().project;
		if (!hideRulerSize)
		{
			if (project != null)
			{
				Double dVal = (Double) hField.getValue();
				double d = project.getPropertyValueDouble("ruler_H_Size");
				// The sizes are compared exactly as doubles, so the project is marked dirty only
				// when a spinner value differs from the stored one.
				if (d != dVal.doubleValue())
				{
					project.setPropertyValueDouble("ruler_H_Size", dVal);
					Builder.mainDialog.setProjectDirty();
				}
				dVal = (Double) vField.getValue();
				d = project.getPropertyValueDouble("ruler_V_Size");
				if (d != dVal.doubleValue())
				{
					project.setPropertyValueDouble("ruler_V_Size", dVal);
					Builder.mainDialog.setProjectDirty();
				}
			}
		}
		MainDialog app = Builder.mainDialog;
		// Both rulers are reset even when no size was written; a ruler that returns null is
		// skipped.
		Ruler ruler = app.getRuler(SwingConstants.HORIZONTAL);
		if (ruler != null)
			ruler.reSetRuler();
		ruler = app.getRuler(SwingConstants.VERTICAL);
		if (ruler != null)
			ruler.reSetRuler();

		prefs.setProperty("GridSize", String.valueOf(ProjectCanvas.gridSize));
		prefs.setProperty("ShowGrid", String.valueOf(ProjectCanvas.showGrid));
		prefs.setProperty("SnapToGrid", String.valueOf(ProjectCanvas.snapToGrid));

		// false means only the kinds that are still ticked are written, and Apply and Reset untick
		// every kind.
		applyShadowPrefs(false);
		prefs.setProperty("defaultShadows", String.valueOf(shadowByDefaultCB.isSelected()));

		// Save the text settings as preferences
		int style = Font.PLAIN;
		// Packs the style the same way the loading code reads it, so Bold plus Italic gives 3.
		if (boldCheck.isSelected())
			style |= Font.BOLD;
		if (italicCheck.isSelected())
			style |= Font.ITALIC;
		if (underlineCheck.isSelected())
			style |= uJLabel.UNDERLINE;

		int alignment = SwingConstants.LEFT;
		if (centerRadio.isSelected())
			alignment = SwingConstants.CENTER;
		else if (rightRadio.isSelected())
			alignment = SwingConstants.RIGHT;
		
		prefs.setProperty("fontName", String.valueOf(fontCombo.getSelectedItem()));
		prefs.setProperty("fontSize", String.valueOf(sizeCombo.getSelectedItem()));
		prefs.setProperty("fontStyle", String.valueOf(style));
		prefs.setProperty("fontColor", String.valueOf(textColor.getRGB()));
		prefs.setProperty("fontAlignment", String.valueOf(alignment));
		prefs.setProperty("autoCaptions", String.valueOf(captionsCB.isSelected()));

		prefs.setProperty("UseCache", String.valueOf(useCacheCheckBox.isSelected()));
		// The cache choice goes to the main dialog at once, as well as into Prefs.
		Builder.mainDialog.setCacheEnabled(useCacheCheckBox.isSelected());
		prefs.setProperty("NoCropOnTemplateFill", String.valueOf(!showCropCheckBox.isSelected()));
		prefs.setProperty("CacheDir", cacheDirField.getText());
		// ImageToolKit changes directory only when the field text differs from its current
		// absolute path.
		if (cacheDirField.getText().compareTo(ImageToolKit.getCacheDirectory().getAbsolutePath()) != 0)
			ImageToolKit.setCacheDirectory(cacheDirField.getText());

		if (inflateCanvas.isSelected()) {
			prefs.setProperty("inflateCanvas", "true");
		} else {
			prefs.removeProperty("inflateCanvas");
		}

		// The message prompts are saved last, from the list's current checkbox states.
		saveMessagePrefs();
	}

	/**
	 * Derives the sample's font with the Bold and Italic bits from the checkboxes. Underline is
	 * not a Font style here, so it travels through the label's underlineFont flag and is drawn by
	 * uJLabel.
	 */
	public void setTextFace()
	{
		Font font = sampleLbl.getFont();
		int style = Font.PLAIN;
		if (boldCheck.isSelected())
			style |= Font.BOLD;
		if (italicCheck.isSelected())
			style |= Font.ITALIC;
		sampleLbl.underlineFont = underlineCheck.isSelected();

		sampleLbl.setFont(font.deriveFont(style));
	}

	/**
	 * Maps the selected radio to a SwingConstants alignment, with Left as the fallback, and
	 * applies it to the sample.
	 */
	public void setAlignment()
	{
		int alignment = SwingConstants.LEFT;
		if (centerRadio.isSelected())
			alignment = SwingConstants.CENTER;
		else if (rightRadio.isSelected())
			alignment = SwingConstants.RIGHT;

		sampleLbl.setHorizontalAlignment(alignment);
	}

	void colorButtonAction(ActionEvent e)
	{
		// The chooser starts from the current text colour. A null result keeps it, and otherwise
		// the palette repaint moves or removes the white outline.
		MMColorChooser dialog = new MMColorChooser(PreferencesDialog.this, Res.get("Choose_Text_Color"), textColor, null);
		dialog.setVisible(true);

		if (dialog.getColor() != null)
		{
			textColor = dialog.getColor();
			sampleLbl.setForeground(textColor);
			colorPalette.repaint();
		}
	}

	private class PaletteMouseHandler extends MouseAdapter {

		/** 
		 * mousePressed()
		 *  
		 * Picks the palette color under the mouse as text color
		 *  
		 */
		public void mousePressed(MouseEvent e) {
			// The palette label is 121 pixels wide, so offset = (121 − 120) / 2 + 1 = 1. A press
			// at 35,25 gives xVal = 34 / 10 = 3 and yVal = 24 / 10 = 2, which picks
			// paletteColors[2][3].
			Point p = e.getPoint();
			int width = colorPalette.getSize().width;
			int offset = (width-120)/2 + 1;
			int xVal = (p.x-offset)/10;
			int yVal = (p.y-1)/10;

			// Integer division rounds toward zero, so p.x − offset is checked separately; without
			// that check a press a few pixels left of the grid would map to column 0.
			if( ((p.x-offset) >= 0) && (xVal < 12) && (yVal >= 0) && (yVal < 4) )
			{
				textColor = new Color(paletteColors[yVal][xVal]);
				sampleLbl.setForeground(textColor);
				colorPalette.repaint();
			}
		}
	}

	/**
	 * A JLabel that can draw its own line under its text, controlled by underlineFont rather than
	 * by a Font style.
	 */
	public class uJLabel extends JLabel
	{
		/**
		 * 4 is a bit that Font.BOLD (1) and Font.ITALIC (2) do not use, so all three fit in the
		 * one stored style int.
		 */
		public static final int UNDERLINE = 4;
		public boolean underlineFont = false;

		public void paint(Graphics g)
		{
			super.paint(g);
			if (underlineFont)
				underlineText(g);
		}

		/**
		 * Asks SwingUtilities to lay out the text with the same alignment inputs the label uses,
		 * then fills a one-pixel line one pixel below the baseline across the text width. The icon
		 * gap and shift offset come from the "Button" keys in UIManager, not from label settings.
		 */
		protected void underlineText(Graphics g)
		{
			Insets i = getInsets();
			FontMetrics fm = g.getFontMetrics();
			Rectangle textRect = new Rectangle();
			Rectangle viewRect = new Rectangle(i.left, i.top, getWidth() - (i.right + i.left), getHeight()
					- (i.bottom + i.top));
			SwingUtilities.layoutCompoundLabel(this, fm, getText(), getIcon(), getVerticalAlignment(),
					getHorizontalAlignment(), getVerticalTextPosition(), getHorizontalTextPosition(), viewRect,
					new Rectangle(), textRect, getText() == null ? 0 : ((Integer) UIManager.get("Button.textIconGap")).intValue());
			int textShiftOffset = ((Integer) UIManager.get("Button.textShiftOffset")).intValue();
			g.fillRect(textRect.x + textShiftOffset, textRect.y + fm.getAscent() + textShiftOffset + 1, textRect.width, 1);
		}
	}

	/**
	 * Preview panel that draws a red image square in the centre, the ShadowObject at rectangle r,
	 * and the offset text. A mouse drag or the arrow keys move r, and boundRect keeps the shown
	 * offset within ±MAXOFFSET. Arrow keys need keyboard focus, which the tab-change listener
	 * requests.
	 */
	protected class ShadowImgPanel extends JPanel implements MouseMotionListener, MouseListener
	{
		/**
		 * Distance from the pressed point to r's corner, kept during the drag so the rectangle
		 * moves with the mouse instead of jumping to it.
		 */
		Point offsetPoint = new Point();
		Rectangle r = new Rectangle(RECT_POSITION, RECT_ORIG, 0, 0);
		/**
		 * Centred image square, recomputed on every paint. boundRect reads it, so the panel must
		 * have painted before any mouse or key input moves r.
		 */
		Rectangle imageRect;

		public ShadowImgPanel()
		{
			addMouseMotionListener(this);
			addMouseListener(this);
			addKeyListener(new KeyAdapter()
			{
				@Override
				public void keyPressed(KeyEvent e)
				{
					switch (e.getKeyCode())
					{
					case KeyEvent.VK_UP:
						// Each arrow press moves r by one pixel, and boundRect then clamps it.
						r.y--;
						break;
					case KeyEvent.VK_DOWN:
						r.y++;
						break;
					case KeyEvent.VK_LEFT:
						r.x--;
						break;
					case KeyEvent.VK_RIGHT:
						r.x++;
						break;
					}
					boundRect();
					repaint();
				}
			});
		}

		public void mousePressed(MouseEvent e)
		{
			Point pt = e.getPoint();
			// With r at 60,60 and a press at 70,75, offsetPoint becomes -10,-15 and r stays put.
			// Dragging to 80,85 then sets r to 70,70.
			offsetPoint.x = r.x - pt.x;
			offsetPoint.y = r.y - pt.y;
			pt.translate(offsetPoint.x, offsetPoint.y);
			r.x = pt.x;
			r.y = pt.y;
			boundRect();
			showRectangle = true;
			mouseMovingFlag = true;
		}

		public void mouseDragged(MouseEvent e)
		{
			// Only a drag that began with a press moves r, but boundRect and repaint run on every
			// drag event.
			if (mouseMovingFlag)
			{
				Point pt = e.getPoint();
				pt.translate(offsetPoint.x, offsetPoint.y);
				r.x = pt.x;
				r.y = pt.y;
			}
			boundRect();
			repaint();
		}

		public void mouseReleased(MouseEvent e)
		{
			if (mouseMovingFlag)
			{
				Point pt = e.getPoint();
				pt.translate(offsetPoint.x, offsetPoint.y);
				r.x = pt.x;
				r.y = pt.y;
				// Release ends the drag and hides the outline.
				mouseMovingFlag = false;
				showRectangle = false;
			}
			boundRect();
			repaint();
		}

		public void mouseMoved(MouseEvent e)
		{
		}

		public void mouseExited(MouseEvent e)
		{
		}

		public void mouseEntered(MouseEvent e)
		{
		}

		public void mouseClicked(MouseEvent e)
		{
		}

		@Override
		public void paintComponent(Graphics g)
		{
			Graphics2D g2 = (Graphics2D) g;
			g2.setColor(Color.white);
			g2.fillRect(0, 0, getWidth(), getHeight());

			// In the 180-pixel panel, w and h are 60, so imageRect is 60,60,60,60.
			int w = getWidth() / 3;
			int h = getHeight() / 3;
			imageRect = new Rectangle((getWidth() - w) / 2, (getHeight() - h) / 2, w, h);

			// offsetField is not added to any panel; it only holds the text that is drawn at the
			// bottom left below. At the start it shows 60 + 3 − 60 = 3 and 60 + 4 − 60 = 4.
			offsetField.setText(Utility.buildString(Res.get("ShadowOffsetLbl"), String.valueOf(-(imageRect.x - (r.x + shadowOffset.x))), String
					.valueOf(-(imageRect.y - (r.y + shadowOffset.y)))));
			shadowObject.drawPrefShadow(g, r.x, r.y);
			g2.setColor(Color.red);
			g2.fillRect(imageRect.x, imageRect.y, imageRect.width, imageRect.height);

			// r gets its size only here, after the shadow is drawn, as a third of the panel, so
			// the outline matches the image square.
			r.width = getWidth() / 3;
			r.height = getHeight() / 3;
			g2.setColor(Color.black);
			// The outline is drawn at r + shadowOffset, the position the stored offset is measured
			// from.
			if (showRectangle)
				g2.drawRect(r.x + shadowOffset.x, r.y + shadowOffset.y, r.width, r.height);
			g2.drawString(offsetField.getText(), 6, getHeight() - 10);
		}

		/**
		 * Clamps r so that r + shadowOffset − imageRect stays within -25..25 on each axis. With
		 * imageRect.x 60 and shadowOffset.x 3, r.x is held between 60 − 28 = 32 and 60 + 22 = 82.
		 */
		public void boundRect()
		{
			if (r.x < imageRect.x - (MAXOFFSET + shadowOffset.x))
				r.x = imageRect.x - (MAXOFFSET + shadowOffset.x);
			if (r.x > imageRect.x + (MAXOFFSET - shadowOffset.x))
				r.x = imageRect.x + (MAXOFFSET - shadowOffset.x);
			if (r.y < imageRect.y - (MAXOFFSET + shadowOffset.y))
				r.y = imageRect.y - (MAXOFFSET + shadowOffset.y);
			if (r.y > imageRect.y + (MAXOFFSET - shadowOffset.y))
				r.y = imageRect.y + (MAXOFFSET - shadowOffset.y);
		}
	}

	/**
	 * Purpose: Return a human readable string of the cache size
	 */
	private String getCacheSize() {
		DecimalFormat form = new DecimalFormat();
		form.setMaximumFractionDigits(1);
		long cache = FileUtils.getFileSize(ImageToolKit.getCacheDirectory());
		// The long division by 1024 happens before the result widens to float, so kilobytes are
		// whole numbers. For example, 3,500,000 bytes gives 3417, which is above 1024, and 3417 /
		// 1024 is about 3.34, shown as "3.3 MB" with one fraction digit.
		float size = cache / (1024);

		if (size > 1024) {
			size /= 1024;
			return form.format(size)+" MB";
		}
		return form.format(size)+" KB";
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent pEvent) {
		// Perform selected action
		if (pEvent.getActionCommand().contentEquals(Res.get("Browse"))) {
			// The chooser opens in the parent of the current cache directory, and ".thumbnails" is
			// added to the chosen folder. Nothing moves until savePreferences.
			JFileChooser chooser = new JFileChooser(ImageToolKit.getCacheDirectory().getParentFile());
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			chooser.setDialogTitle(Res.get("SelectCacheFolder"));
			chooser.setMultiSelectionEnabled(false);
			if (chooser.showDialog(this, Res.get("Select")) == JFileChooser.APPROVE_OPTION) {
				cacheDirField.setText(chooser.getSelectedFile().getAbsolutePath()+File.separator+".thumbnails");
			}
		}
		// After confirmation, Clear deletes the files at once, without waiting for OK, and
		// refreshes the size label.
		if (pEvent.getActionCommand().contentEquals(Res.get("Clear"))) {
			if (JOptionPane.showConfirmDialog(this, Res.get("AskClearCache"), Res.get("ClearCacheTitle"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
				FileUtils.deleteFiles(ImageToolKit.getCacheDirectory());
				cacheSize.setText(getCacheSize());
			}
		}
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
	 */
	@Override
	public void itemStateChanged(ItemEvent pEvent) {
		// Enables or disables every cache control together to match the checkbox. Events from
		// other sources are ignored.
		if (pEvent.getItemSelectable() == useCacheCheckBox) {
			cacheDirField.setEnabled(useCacheCheckBox.isSelected());
			browse.setEnabled(useCacheCheckBox.isSelected());
			clear.setEnabled(useCacheCheckBox.isSelected());
			cacheSizeLabel.setEnabled(useCacheCheckBox.isSelected());
			cacheSize.setEnabled(useCacheCheckBox.isSelected());
		}
	}
}
