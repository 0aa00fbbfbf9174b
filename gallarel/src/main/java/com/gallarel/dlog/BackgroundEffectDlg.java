/*
 * Shows a modal dialog where the user previews one of sixteen image effects on a background's
 * image, then reports the chosen effect code and amount to the caller. The constructor builds the
 * controls in jbInit and takes the image from the BackgroundObject. Each effect toggle goes
 * through actionPerformed, which maps it to a numeric code, renders a preview from the untouched
 * original with ImageEffects.applyEffect, and switches the effect off when the same one is chosen
 * twice. The optional amount slider re-renders through stateChanged. OK or Cancel hides the
 * dialog; after that, getEffect returns the code only if OK was pressed, and getVariation returns
 * the slider value.
 */
package com.gallarel.dlog;

import com.gallarel.framework.ui.FadeDialog;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.model.BackgroundObject;
import com.gallarel.model.image.ImageEffects;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.ImageComponent;
import com.gallarel.util.Res;
import com.gallarel.util.SetDialogDefault;
import com.gallarel.util.Utility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Acts as its own ActionListener for the sixteen effect buttons, OK and Cancel, and as the
 * ChangeListener of effectSlider. All of these handlers update the shared fields effect,
 * applyEffect and previewPanel.image.
 */
public class BackgroundEffectDlg extends FadeDialog implements
	ActionListener, ChangeListener {

	protected JButton cancelBtn = new JButton();
	protected JButton okButton = new JButton();
	protected ImageComponent previewPanel = new ImageComponent();
	protected JToggleButton effectBtn1 = new JToggleButton();
	protected JToggleButton effectBtn2 = new JToggleButton();
	protected JToggleButton effectBtn3 = new JToggleButton();
	protected JToggleButton effectBtn4 = new JToggleButton();
	protected JToggleButton effectBtn5 = new JToggleButton();
	protected JToggleButton effectBtn6 = new JToggleButton();
	protected JToggleButton effectBtn7 = new JToggleButton();
	protected JToggleButton effectBtn8 = new JToggleButton();
	protected JToggleButton effectBtn9 = new JToggleButton();
	protected JToggleButton effectBtn10 = new JToggleButton();
	protected JToggleButton effectBtn11 = new JToggleButton();
	protected JToggleButton effectBtn12 = new JToggleButton();
	protected JToggleButton effectBtn13 = new JToggleButton();
	protected JToggleButton effectBtn14 = new JToggleButton();
	protected JToggleButton effectBtn15 = new JToggleButton();
	protected JToggleButton effectBtn16 = new JToggleButton();
	/**
	 * Belongs to the button group but is never added to a panel. Selecting it is how the code
	 * clears the visible effect toggles, because clicking a selected toggle in a ButtonGroup does
	 * not unselect it.
	 */
	protected JRadioButton noneBtn = new JRadioButton();

	protected ButtonGroup effectButtonGroup;
	/**
	 * Ranges from -10 to 10 and starts at 0. Its value is the third argument of
	 * ImageEffects.applyEffect and is what getVariation returns.
	 */
	protected JSlider effectSlider = new JSlider(-10, 10, 0);

	/**
	 * Unmodified source for every preview. Each effect and each slider change renders from it, so
	 * effects never stack. Set to null when OK or Cancel closes the dialog.
	 */
	private BufferedImage originalImg;

	/**
	 * Code of the selected effect, or -1 when no effect is active.
	 */
	private int effect = -1;
	/**
	 * Set only when OK closes the dialog; getEffect reports the effect only while this is true.
	 */
	private boolean applyEffect = false;

	public BackgroundEffectDlg(Frame owner, BackgroundObject bkObj) {
		super(owner);
		try {
			jbInit();
			pack();
			int type = bkObj.getPropertyValueInt("type");

			// The image is taken only when the property type is not 1; otherwise originalImg stays
			// null.
			if (type != 1) {
				originalImg = bkObj.image;
			}

			// The preview starts on the unchanged image, scaled to fit, with its size read from
			// that image.
			previewPanel.image = originalImg;
			previewPanel.imagePath = "";
			previewPanel.setFitInFlag(true);
			previewPanel.imageSize = new Dimension(originalImg.getWidth(),
													originalImg.getHeight());

		} catch (Exception ex) {
			// Any failure while building or filling the dialog is passed to ErrorHandler rather
			// than thrown, so construction still completes.
			ErrorHandler.handleError(ex);
		}
	}

	/**
	 * Builds the header at the top, the effects panel in the center and the preview column on the
	 * east side. It runs before pack in the constructor, so the preferred sizes set here decide
	 * the dialog's size.
	 */
	protected void jbInit() throws Exception {
		getContentPane().setLayout(new BorderLayout());
		// Modal, so showing the dialog blocks the caller until OK or Cancel hides it.
		setModal(true);
		setResizable(false);
		setTitle(Res.get("Bkg_Eff_Title"));

		// A 10-point font lets the captions fit in labels 48 pixels wide.
		Font lblFont = new Font("SansSerif", Font.PLAIN, 10);

		getContentPane().add(new DialogHeaderPanel(
				Res.get("photoEffectsHeaderTitle"), Res.get("photoEffectsHeaderMsg"),
				new ImageIcon(
						getClass().getResource("/images/dlg/effect-normal1.png"))), "North");

		// The panel is 336 pixels tall for four rows of buttons. With the slider feature on, it
		// grows to 410 so the slider panel fits inside the border: that panel starts at y 310 and
		// is 77 tall, so it ends at 387.
		boolean bUseEffectSlider = FeatureMap.getInstance().get("UseEffectSlider");
		int effectPanelHt = 336;
		if (bUseEffectSlider) {
			effectPanelHt = 410;
		}

		/*
		 * Effects panel
		 */

		JPanel effectPanel = new JPanel();
		effectPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory
				.createEmptyBorder(10, 10, 6, 10), new TitledBorder(BorderFactory
				.createLineBorder(Color.lightGray, 1), Res.get("EffectsTitle"))));
		effectPanel.setPreferredSize(new Dimension(300, effectPanelHt));
		// With no layout manager, each child of this panel is placed by its own setBounds call.
		effectPanel.setLayout(null);

		// One listener instance handles double-clicks on all sixteen effect buttons.
		ButtonMouseListener listener = new ButtonMouseListener();

		/*
		 * Preview panel
		 */
		JPanel outerPreview = new JPanel(new BorderLayout());
		outerPreview.setBorder(BorderFactory.createCompoundBorder(
							BorderFactory.createEmptyBorder(10, 0, 6, 10),
							new TitledBorder(
								BorderFactory.createLineBorder(Color.lightGray,
																1),
																Res.get("Preview"))));
		outerPreview.setPreferredSize(new Dimension(280, 290));
		outerPreview.add(previewPanel, "Center");

		// Meta-click resets the effect image back to the original (not applied)

		// --------------- Image Buttons ------------------------
		effectBtn1.setBounds(new Rectangle(20, 29, 48, 42));
		// The bounds just set start a 4 by 4 grid of 48 by 42 buttons. Columns sit at x 20, 90,
		// 160 and 230, and rows at y 29, 99, 169 and 239, a step of 70 each way.
		effectBtn1.addActionListener(this);
		effectBtn1.addMouseListener(listener);
		effectBtn1.setBorderPainted(false);
		effectBtn1.setContentAreaFilled(false);
		effectBtn1.setIcon(new ImageIcon(getClass().getResource(
				"/images/dlg/effect-bw1.png")));
		effectBtn1.setPressedIcon(new ImageIcon(getClass().getResource(
				"/images/dlg/effect-bw2.png")));
		// The selected state reuses the pressed icon, so the active effect stays highlighted after
		// the mouse is released.
		effectBtn1.setSelectedIcon(effectBtn1.getPressedIcon());
		JLabel btn1Lbl = new JLabel(Res.get("PhotoEffectsDialog.Black"));
		// Each caption sits 41 pixels below its button's top edge, for example at y 70 for the
		// first row at y 29.
		btn1Lbl.setBounds(20, 70, 48, 12);
		btn1Lbl.setHorizontalAlignment(SwingConstants.CENTER);
		btn1Lbl.setVerticalAlignment(SwingConstants.BOTTOM);
		btn1Lbl.setFont(lblFont);
		effectPanel.add(btn1Lbl);

		// A two-word caption is split across two labels; the second goes 12 pixels lower, at y 82.
		btn1Lbl = new JLabel(Res.get("PhotoEffectsDialog.AndWhite"));
		btn1Lbl.setBounds(20, 82, 48, 12);
		btn1Lbl.setHorizontalAlignment(SwingConstants.CENTER);
		btn1Lbl.setVerticalAlignment(SwingConstants.BOTTOM);
		btn1Lbl.setFont(lblFont);
		effectPanel.add(btn1Lbl);

		effectBtn2.setBounds(new Rectangle(90, 29, 48, 42));
		effectBtn2.addActionListener(this);
		effectBtn2.addMouseListener(listener);
		effectBtn2.setBorderPainted(false);
		effectBtn2.setContentAreaFilled(false);
		effectBtn2.setIcon(new ImageIcon(getClass().getResource(
				"/images/dlg/effect-sepia1.png")));
		effectBtn2.setPressedIcon(new ImageIcon(getClass().getResource(
				"/images/dlg/effect-sepia2.png")));
		effectBtn2.setSelectedIcon(effectBtn2.getPressedIcon());
		btn1Lbl = new JLabel(Res.get("PhotoEffectsDialog.Sepia"));
		btn1Lbl.setBounds(90, 70, 48, 12);
		btn1Lbl.setHorizontalAlignment(SwingConstants.CENTER);
		btn1Lbl.setVerticalAlignment(SwingConstants.BOTTOM);
		btn1Lbl.setFont(lblFont);
		effectPanel.add(btn1Lbl);

		effectBtn3.setBounds(new Rectangle(160, 29, 48, 42));
		effectBtn3.addActionListener(this);
		effectBtn3.addMouseListener(listener);
		effectBtn3.setBorderPainted(false);
		effectBtn3.setContentAreaFilled(false);
		effectBtn3.setIcon(new ImageIcon(getClass().getResource(
				"/images/dlg/effect-blue1.png")));
		effectBtn3.setPressedIcon(new ImageIcon(getClass().getResource(
				"/images/dlg/effect-blue2.png")));
		effectBtn3.setSelectedIcon(effectBtn3.getPressedIcon());
		btn1Lbl = new JLabel(Res.get("PhotoEffectsDialog.Blue"));
		btn1Lbl.setBounds(160, 70, 48, 12);
		btn1Lbl.setHorizontalAlignment(SwingConstants.CENTER);
		btn1Lbl.setVerticalAlignment(SwingConstants.BOTTOM);
		btn1Lbl.setFont(lblFont);
		effectPanel.add(btn1Lbl);

		effectBtn4.setBounds(new Rectangle(230, 29, 48, 42));
		effectBtn4.addActionListener(this);
		effectBtn4.addMouseListener(listener);
		effectBtn4.setBorderPainted(false);
		effectBtn4.setContentAreaFilled(false);
		effectBtn4.setIcon(new ImageIcon(getClass().getResource(
				"/images/dlg/effect-red1.png")));
		effectBtn4.setPressedIcon(new ImageIcon(getClass().getResource(
				"/images/dlg/effect-red2.png")));
		effectBtn4.setSelectedIcon(effectBtn4.getPressedIcon());
		btn1Lbl = new JLabel(Res.get("PhotoEffectsDialog.Red"));
		btn1Lbl.setBounds(230, 70, 48, 12);
		btn1Lbl.setHorizontalAlignment(SwingConstants.CENTER);
		btn1Lbl.setVerticalAlignment(SwingConstants.BOTTOM);
		btn1Lbl.setFont(lblFont);
		effectPanel.add(btn1Lbl);

		effectBtn5.setBounds(new Rectangle(20, 99, 48, 42));
		effectBtn5.addActionListener(this);
		effectBtn5.addMouseListener(listener);
		effectBtn5.setBorderPainted(false);
		effectBtn5.setContentAreaFilled(false);
		effectBtn5.setIcon(new ImageIcon(getClass().getResource(
				"/images/dlg/effect-brighten1.png")));
		effectBtn5.setPressedIcon(new ImageIcon(getClass().getResource(
				"/images/dlg/effect-brighten2.png")));
		effectBtn5.setSelectedIcon(effectBtn5.getPressedIcon());
		btn1Lbl = new JLabel(Res.get("PhotoEffectsDialog.Brighten"));
		btn1Lbl.setBounds(20, 140, 48, 12);
		btn1Lbl.setHorizontalAlignment(SwingConstants.CENTER);
		btn1Lbl.setVerticalAlignment(SwingConstants.BOTTOM);
		btn1Lbl.setFont(lblFont);
		effectPanel.add(btn1Lbl);

		effectBtn6.setBounds(new Rectangle(90, 99, 48, 42));
		effectBtn6.setBorderPainted(false);
		effectBtn6.setContentAreaFilled(false);
		effectBtn6.addActionListener(this);
		effectBtn6.addMouseListener(listener);
		effectBtn6.setIcon(new ImageIcon(getClass().getResource(
				"/images/dlg/effect-darken1.png")));
		effectBtn6.setPressedIcon(new ImageIcon(getClass().getResource(
				"/images/dlg/effect-darken2.png")));
		effectBtn6.setSelectedIcon(effectBtn6.getPressedIcon());
		btn1Lbl = new JLabel(Res.get("PhotoEffectsDialog.Darken"));
		btn1Lbl.setBounds(90, 140, 48, 12);
		btn1Lbl.setHorizontalAlignment(SwingConstants.CENTER);
		btn1Lbl.setVerticalAlignment(SwingConstants.BOTTOM);
		btn1Lbl.setFont(lblFont);
		effectPanel.add(btn1Lbl);

		effectBtn7.setBounds(new Rectangle(160, 99, 48, 42));
		effectBtn7.setBorderPainted(false);
		effectBtn7.setContentAreaFilled(false);
		effectBtn7.addActionListener(this);
		effectBtn7.addMouseListener(listener);
		effectBtn7.setIcon(new ImageIcon(getClass().getResource(
				"/images/dlg/effect-mirror1.png")));
		effectBtn7.setPressedIcon(new ImageIcon(getClass().getResource(
				"/images/dlg/effect-mirror2.png")));
		effectBtn7.setSelectedIcon(effectBtn7.getPressedIcon());
		btn1Lbl = new JLabel(Res.get("PhotoEffectsDialog.Mirror"));
		btn1Lbl.setBounds(160, 140, 48, 12);
		btn1Lbl.setHorizontalAlignment(SwingConstants.CENTER);
		btn1Lbl.setVerticalAlignment(SwingConstants.BOTTOM);
		btn1Lbl.setFont(lblFont);
		effectPanel.add(btn1Lbl);

		effectBtn8.setBounds(new Rectangle(230, 99, 48, 42));
		effectBtn8.setBorderPainted(false);
		effectBtn8.setContentAreaFilled(false);
		effectBtn8.addActionListener(this);
		effectBtn8.addMouseListener(listener);
		effectBtn8.setIcon(new ImageIcon(getClass().getResource(
				"/images/dlg/effect-flip1.png")));
		effectBtn8.setPressedIcon(new ImageIcon(getClass().getResource(
				"/images/dlg/effect-flip2.png")));
		effectBtn8.setSelectedIcon(effectBtn8.getPressedIcon());
		btn1Lbl = new JLabel(Res.get("PhotoEffectsDialog.Flip"));
		btn1Lbl.setBounds(230, 140, 48, 12);
		btn1Lbl.setHorizontalAlignment(SwingConstants.CENTER);
		btn1Lbl.setVerticalAlignment(SwingConstants.BOTTOM);
		btn1Lbl.setFont(lblFont);
		effectPanel.add(btn1Lbl);

		effectBtn9.setBounds(new Rectangle(20, 169, 48, 42));
		effectBtn9.setBorderPainted(false);
		effectBtn9.setContentAreaFilled(false);
		effectBtn9.addActionListener(this);
		effectBtn9.addMouseListener(listener);
		effectBtn9.setIcon(new ImageIcon(getClass().getResource(
				"/images/dlg/effect-blur1.png")));
		effectBtn9.setPressedIcon(new ImageIcon(getClass().getResource(
				"/images/dlg/effect-blur2.png")));
		effectBtn9.setSelectedIcon(effectBtn9.getPressedIcon());
		btn1Lbl = new JLabel(Res.get("PhotoEffectsDialog.Blur"));
		btn1Lbl.setBounds(20, 210, 48, 12);
		btn1Lbl.setHorizontalAlignment(SwingConstants.CENTER);
		btn1Lbl.setVerticalAlignment(SwingConstants.BOTTOM);
		btn1Lbl.setFont(lblFont);
		effectPanel.add(btn1Lbl);

		effectBtn10.setBounds(new Rectangle(90, 169, 48, 42));
		effectBtn10.setBorderPainted(false);
		effectBtn10.setContentAreaFilled(false);
		effectBtn10.addActionListener(this);
		effectBtn10.addMouseListener(listener);
		effectBtn10.setIcon(new ImageIcon(getClass().getResource(
				"/images/dlg/effect-sharpen1.png")));
		effectBtn10.setPressedIcon(new ImageIcon(getClass().getResource(
				"/images/dlg/effect-sharpen2.png")));
		effectBtn10.setSelectedIcon(effectBtn10.getPressedIcon());
		btn1Lbl = new JLabel(Res.get("PhotoEffectsDialog.Sharpen"));
		btn1Lbl.setBounds(90, 210, 48, 12);
		btn1Lbl.setHorizontalAlignment(SwingConstants.CENTER);
		btn1Lbl.setVerticalAlignment(SwingConstants.BOTTOM);
		btn1Lbl.setFont(lblFont);
		effectPanel.add(btn1Lbl);

		effectBtn11.setBounds(new Rectangle(160, 169, 48, 42));
		effectBtn11.setBorderPainted(false);
		effectBtn11.setContentAreaFilled(false);
		effectBtn11.addActionListener(this);
		effectBtn11.addMouseListener(listener);
		effectBtn11.setIcon(new ImageIcon(getClass().getResource(
				"/images/dlg/effect-negative1.png")));
		effectBtn11.setPressedIcon(new ImageIcon(getClass().getResource(
				"/images/dlg/effect-negative2.png")));
		effectBtn11.setSelectedIcon(effectBtn11.getPressedIcon());
		btn1Lbl = new JLabel(Res.get("PhotoEffectsDialog.Negative"));
		btn1Lbl.setBounds(160, 210, 48, 12);
		btn1Lbl.setHorizontalAlignment(SwingConstants.CENTER);
		btn1Lbl.setVerticalAlignment(SwingConstants.BOTTOM);
		btn1Lbl.setFont(lblFont);
		effectPanel.add(btn1Lbl);

		effectBtn12.setBounds(new Rectangle(230, 169, 48, 42));
		effectBtn12.setBorderPainted(false);
		effectBtn12.setContentAreaFilled(false);
		effectBtn12.addActionListener(this);
		effectBtn12.addMouseListener(listener);
		effectBtn12.setIcon(new ImageIcon(getClass().getResource(
				"/images/dlg/effect-gamma1.png")));
		effectBtn12.setPressedIcon(new ImageIcon(getClass().getResource(
				"/images/dlg/effect-gamma2.png")));
		effectBtn12.setSelectedIcon(effectBtn12.getPressedIcon());
		btn1Lbl = new JLabel(Res.get("PhotoEffectsDialog.Gamma"));
		btn1Lbl.setBounds(230, 210, 48, 12);
		btn1Lbl.setHorizontalAlignment(SwingConstants.CENTER);
		btn1Lbl.setVerticalAlignment(SwingConstants.BOTTOM);
		btn1Lbl.setFont(lblFont);
		effectPanel.add(btn1Lbl);

		// This second caption line is widened to 52 pixels and moved 2 pixels left, so its center
		// stays at x 254, the same as effectBtn12 (230 + 24).
		btn1Lbl = new JLabel(Res.get("PhotoEffectsDialog.Correction"));
		btn1Lbl.setBounds(228, 222, 52, 12);
		btn1Lbl.setHorizontalAlignment(SwingConstants.CENTER);
		btn1Lbl.setVerticalAlignment(SwingConstants.BOTTOM);
		btn1Lbl.setFont(lblFont);
		effectPanel.add(btn1Lbl);

		effectBtn13.setBounds(new Rectangle(20, 239, 48, 42));
		effectBtn13.setBorderPainted(false);
		effectBtn13.setContentAreaFilled(false);
		effectBtn13.addActionListener(this);
		effectBtn13.addMouseListener(listener);
		effectBtn13.setIcon(new ImageIcon(getClass().getResource(
				"/images/dlg/effect-emboss1.png")));
		effectBtn13.setPressedIcon(new ImageIcon(getClass().getResource(
				"/images/dlg/effect-emboss2.png")));
		effectBtn13.setSelectedIcon(effectBtn13.getPressedIcon());
		btn1Lbl = new JLabel(Res.get("PhotoEffectsDialog.Emboss"));
		btn1Lbl.setBounds(20, 280, 48, 12);
		btn1Lbl.setHorizontalAlignment(SwingConstants.CENTER);
		btn1Lbl.setVerticalAlignment(SwingConstants.BOTTOM);
		btn1Lbl.setFont(lblFont);
		effectPanel.add(btn1Lbl);

		effectBtn14.setBounds(new Rectangle(90, 239, 48, 42));
		effectBtn14.setBorderPainted(false);
		effectBtn14.setContentAreaFilled(false);
		effectBtn14.addActionListener(this);
		effectBtn14.addMouseListener(listener);
		effectBtn14.setIcon(new ImageIcon(getClass().getResource(
				"/images/dlg/effect-sketch1.png")));
		effectBtn14.setPressedIcon(new ImageIcon(getClass().getResource(
				"/images/dlg/effect-sketch2.png")));
		effectBtn14.setSelectedIcon(effectBtn14.getPressedIcon());
		btn1Lbl = new JLabel(Res.get("PhotoEffectsDialog.Sketch"));
		btn1Lbl.setBounds(90, 280, 48, 12);
		btn1Lbl.setHorizontalAlignment(SwingConstants.CENTER);
		btn1Lbl.setVerticalAlignment(SwingConstants.BOTTOM);
		btn1Lbl.setFont(lblFont);
		effectPanel.add(btn1Lbl);

		effectBtn15.setBounds(new Rectangle(160, 239, 48, 42));
		effectBtn15.setBorderPainted(false);
		effectBtn15.setContentAreaFilled(false);
		effectBtn15.addActionListener(this);
		effectBtn15.addMouseListener(listener);
		effectBtn15.setIcon(new ImageIcon(getClass().getResource(
				"/images/dlg/effect-impressionist1.png")));
		effectBtn15.setPressedIcon(new ImageIcon(getClass().getResource(
				"/images/dlg/effect-impressionist2.png")));
		effectBtn15.setSelectedIcon(effectBtn15.getPressedIcon());
		btn1Lbl = new JLabel(Res.get("PhotoEffectsDialog.Impressionist"));
		// This caption is 68 pixels wide at x 150, which keeps its center at 184, the same as the
		// button at x 160 with width 48.
		btn1Lbl.setBounds(150, 280, 68, 12);
		btn1Lbl.setHorizontalAlignment(SwingConstants.CENTER);
		btn1Lbl.setVerticalAlignment(SwingConstants.BOTTOM);
		btn1Lbl.setFont(lblFont);
		effectPanel.add(btn1Lbl);

		btn1Lbl = new JLabel(Res.get("PhotoEffectsDialog.Painting"));
		btn1Lbl.setBounds(160, 292, 48, 12);
		btn1Lbl.setHorizontalAlignment(SwingConstants.CENTER);
		btn1Lbl.setVerticalAlignment(SwingConstants.BOTTOM);
		btn1Lbl.setFont(lblFont);
		effectPanel.add(btn1Lbl);

		effectBtn16.setBounds(new Rectangle(230, 239, 48, 42));
		effectBtn16.setBorderPainted(false);
		effectBtn16.setContentAreaFilled(false);
		effectBtn16.addActionListener(this);
		effectBtn16.addMouseListener(listener);
		effectBtn16.setIcon(new ImageIcon(getClass().getResource(
				"/images/dlg/effect-fisheye1.png")));
		effectBtn16.setPressedIcon(new ImageIcon(getClass().getResource(
				"/images/dlg/effect-fisheye2.png")));
		effectBtn16.setSelectedIcon(effectBtn16.getPressedIcon());
		btn1Lbl = new JLabel(Res.get("PhotoEffectsDialog.FishEye"));
		btn1Lbl.setBounds(230, 280, 48, 12);
		btn1Lbl.setHorizontalAlignment(SwingConstants.CENTER);
		btn1Lbl.setVerticalAlignment(SwingConstants.BOTTOM);
		btn1Lbl.setFont(lblFont);
		effectPanel.add(btn1Lbl);

		// Stays null when the feature is off; under the same flag it is added to effectPanel
		// further down.
		JPanel sliderPanel = null;
		if (bUseEffectSlider) {
			sliderPanel = new JPanel(new BorderLayout(0, 0));
			// Placed below the last row of captions, which ends at y 292 + 12 = 304.
			sliderPanel.setBounds(12, 310, 276, 77);
			sliderPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory
					.createLineBorder(Color.LIGHT_GRAY, 1), BorderFactory
					.createEmptyBorder(3, 2, 2, 2)));

			JLabel sliderLabel = new JLabel(Res.get("PhotoEffectsDialog.EffectAmmount"));
			// sliderPanel uses BorderLayout, which sets its children's bounds itself, so these
			// coordinates and the slider's below do not decide where they appear.
			sliderLabel.setBounds(20, 320, 260, 14);
			sliderLabel.setHorizontalAlignment(SwingConstants.CENTER);
			sliderLabel.setVerticalAlignment(SwingConstants.BOTTOM);
			sliderPanel.add(sliderLabel, "North");

			Hashtable<Integer, JLabel> labelTable = new Hashtable<Integer, JLabel>();
			labelTable = new Hashtable<Integer, JLabel>();
			// Only the two ends of the 21 positions get text; major ticks at -10, 0 and 10 and
			// minor ticks at each step mark the rest.
			labelTable.put(new Integer(-10), new JLabel(Res.get("PhotoEffectsDialog.LessEffect")));
			labelTable.put(new Integer(10), new JLabel(Res.get("PhotoEffectsDialog.MoreEffect")));

			effectSlider.setBounds(20, 340, 260, 45);
			effectSlider.setFocusable(false);
			effectSlider.setLabelTable(labelTable);
			effectSlider.setMajorTickSpacing(10);
			effectSlider.setMinorTickSpacing(1);
			effectSlider.setPaintLabels(true);
			effectSlider.setPaintTicks(true);
			effectSlider.setSnapToTicks(true);
			// Starts disabled; actionPerformed enables it only for effects that take an amount.
			effectSlider.setEnabled(false);
			// Every value change, whether from the user or from setValue, reaches stateChanged.
			effectSlider.addChangeListener(this);
			sliderPanel.add(effectSlider, "Center");
		}

		cancelBtn.setText(Res.get("Cancel"));
		cancelBtn.addActionListener(this);
		okButton.setText(Res.get("OK"));
		okButton.addActionListener(this);

		Utility.equalSizes(new JComponent[] { okButton, cancelBtn });

		// Grouping makes the sixteen toggles and noneBtn mutually exclusive, so at most one effect
		// appears selected.
		effectButtonGroup = new ButtonGroup();

		effectButtonGroup.add(effectBtn1);
		effectButtonGroup.add(effectBtn2);
		effectButtonGroup.add(effectBtn3);
		effectButtonGroup.add(effectBtn4);
		effectButtonGroup.add(effectBtn5);
		effectButtonGroup.add(effectBtn6);
		effectButtonGroup.add(effectBtn7);
		effectButtonGroup.add(effectBtn8);
		effectButtonGroup.add(effectBtn9);
		effectButtonGroup.add(effectBtn10);
		effectButtonGroup.add(effectBtn11);
		effectButtonGroup.add(effectBtn12);
		effectButtonGroup.add(effectBtn13);
		effectButtonGroup.add(effectBtn14);
		effectButtonGroup.add(effectBtn15);
		effectButtonGroup.add(effectBtn16);
		effectButtonGroup.add(noneBtn);

		effectPanel.add(effectBtn1);
		effectPanel.add(effectBtn2);
		effectPanel.add(effectBtn3);
		effectPanel.add(effectBtn4);
		effectPanel.add(effectBtn5);
		effectPanel.add(effectBtn6);
		effectPanel.add(effectBtn7);
		effectPanel.add(effectBtn8);
		effectPanel.add(effectBtn9);
		effectPanel.add(effectBtn10);
		effectPanel.add(effectBtn11);
		effectPanel.add(effectBtn12);
		effectPanel.add(effectBtn13);
		effectPanel.add(effectBtn14);
		effectPanel.add(effectBtn15);
		effectPanel.add(effectBtn16);

		if (bUseEffectSlider) {
			effectPanel.add(sliderPanel);
		}

		Box buttonBox = Box.createHorizontalBox();
		buttonBox.add(Box.createGlue());
		buttonBox.add(cancelBtn);
		buttonBox.add(Box.createHorizontalStrut(10));
		buttonBox.add(okButton);
		buttonBox.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
		// Adding buttonBox to rightSide just below takes it out of outerPreview, because a Swing
		// component has only one parent. It ends up at the bottom of rightSide, under the preview.
		outerPreview.add(buttonBox, "South");

		JPanel rightSide = new JPanel(new BorderLayout(0, 0));
		rightSide.add(outerPreview, "Center");
		rightSide.add(buttonBox, "South");

		// The effects panel takes the center and the preview column the east side, below the
		// header added earlier at North.
		getContentPane().add(effectPanel, "Center");
		getContentPane().add(rightSide, "East");

		new SetDialogDefault(this, okButton);
	}

	/**
	 * Returns the effect code only after OK. After Cancel, after the window is closed any other
	 * way, or when no effect is selected, it returns -1.
	 */
	public int getEffect() {
		if (applyEffect) {
			return effect;
		} else {
			return -1;
		}
	}

	/**
	 * Returns the slider value whether or not OK was pressed. Choosing a new effect or turning one
	 * off resets it to 0. When the slider feature is off, the slider is never shown, so the value
	 * stays 0.
	 */
	public int getVariation() {
		return effectSlider.getValue();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		// Kept so that a second click on the active effect can be detected below.
		int oldEffect = effect;

		// The slider is disabled first, and only the branches for effects that take an amount
		// enable it again. effectBtn7, 8, 11, 12 and 14 leave it disabled.
		effectSlider.setEnabled(false);

		// A meta-modified click is checked before anything else. So even on OK or Cancel it only
		// clears the effect and shows the original image, and the dialog stays open.
		if ((e.getModifiers() & ActionEvent.META_MASK) != 0) {
			// meta-click to remove effects
			noneBtn.setSelected(true);
			source = noneBtn;
			applyEffect = false;
			effect = -1;
			previewPanel.image = originalImg;
			previewPanel.repaint();
			return;
		}

		// OK and Cancel differ only in setting applyEffect. Both drop the image references and
		// hide the dialog, which returns control to the code that showed it.
		if (source == okButton || source == cancelBtn) {
			if (source == okButton) {
				applyEffect = true;
			}
			previewPanel.image = null;
			originalImg = null;
			setVisible(false);
			return;
		} else if (source == effectBtn1) { // black and white
			effect = 9;
			effectSlider.setEnabled(true);
		} else if (source == effectBtn2) { // sepia
			effect = 15;
			effectSlider.setEnabled(true);
		} else if (source == effectBtn3) { // blue
			effect = 16;
			effectSlider.setEnabled(true);
		} else if (source == effectBtn4) { // red
			effect = 17;
			effectSlider.setEnabled(true);
		} else if (source == effectBtn5) { // bright
			effect = 5;
			effectSlider.setEnabled(true);
		} else if (source == effectBtn6) { // dark
			effect = 4;
			effectSlider.setEnabled(true);
		} else if (source == effectBtn7) { // mirror
			effect = 12;
		} else if (source == effectBtn8) { // flip
			effect = 13;
		} else if (source == effectBtn9) { // blur
			effect = 2;
			effectSlider.setEnabled(true);
		} else if (source == effectBtn10) { // sharpen
			effect = 1;
			effectSlider.setEnabled(true);
		} else if (source == effectBtn11) { // negative
			effect = 3;
		} else if (source == effectBtn12) { // gamma
			effect = 6;
		} else if (source == effectBtn13) { // emboss
			effect = 7;
			effectSlider.setEnabled(true);
		} else if (source == effectBtn14) { // sketch
			effect = 8;
		} else if (source == effectBtn15) { // impressionist
			effect = 11;
			effectSlider.setEnabled(true);
		} else if (source == effectBtn16) { // fisheye
			effect = 10;
			effectSlider.setEnabled(true);
		}

		// selecting the active effect again turns it off
		if (oldEffect == effect) {
			// Trace: clicking effectBtn2 twice sets effect to 15 on the first click (oldEffect -1)
			// and renders it. On the second click, oldEffect and effect are both 15, so the
			// selection moves to noneBtn, effect returns to -1, the slider resets to 0 and is
			// disabled, and the original image is shown.
			noneBtn.setSelected(true);
			applyEffect = false;
			effect = -1;
			effectSlider.setValue(0);
			previewPanel.image = originalImg;
			previewPanel.repaint();
			effectSlider.setEnabled(false);
		}

		// Every assigned code is positive, so only the -1 left by the turn-off path skips
		// rendering.
		if (effect > 0) {

			// The effect is computed synchronously on the event thread, so the wait cursor stays
			// up until it finishes.
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			// Each new effect starts at amount 0, and the render below uses 0 to match. If the
			// slider held another value, this reset also fires stateChanged, which renders once
			// with the new effect before the render below runs.
			effectSlider.setValue(0);
			// Always rendered from originalImg, never from the current preview.
			BufferedImage nImage = ImageEffects.applyEffect(originalImg,
					effect, 0);

			previewPanel.image = nImage;
			nImage = null;
			previewPanel.repaint();

			setCursor(Cursor.getDefaultCursor());

		}
		return;
	}


	/**
	 * Runs on every slider change, including the setValue(0) calls in actionPerformed. While the
	 * knob is being dragged, getValueIsAdjusting is true and nothing is rendered, so the effect is
	 * computed once, when the knob is released.
	 */
	@Override
	public void stateChanged(ChangeEvent changeEvent) {

		// Re-apply the effect with the slider's value once it settles

		if (!effectSlider.getValueIsAdjusting()) {
			int value = effectSlider.getValue();
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			// Renders the current effect at the slider's amount from originalImg. Moving from 5 to
			// -3 therefore shows the -3 result directly, not -3 applied on top of 5.
			BufferedImage nImage = ImageEffects.applyEffect(originalImg,
					effect, value);
			previewPanel.image = nImage;
			nImage = null;
			previewPanel.repaint();

			setCursor(Cursor.getDefaultCursor());
		}
	}

	/////////////////////////////////////////////////////////////////
	// INNER CLASSES
	/////////////////////////////////////////////////////////////////
	public class ButtonMouseListener extends MouseAdapter {

		/**
		 * Double-click to apply and exit dialog.
		 * 
		 * @param e
		 */
		@Override
		public void mouseClicked(MouseEvent e) {
			// A double-click arrives as two single clicks first. By the time this handler sees a
			// click count of 2, both clicks have already gone through actionPerformed.
			if (e.getClickCount() == 2) {
				// The second click of a double-click may have toggled the effect off; select it again.
				JToggleButton btn = (JToggleButton) e.getSource();
				// Trace with effectBtn9 inactive: the first click selects it and sets effect 2.
				// The second click repeats it, which turns it off and selects noneBtn. The button
				// is then unselected, so doClick(0) runs actionPerformed again with oldEffect -1
				// and renders effect 2 again. If the button was already active, the first click
				// turns it off and the second turns it back on, so no extra click is needed.
				if (!btn.isSelected()) {
					btn.doClick(0);
				}
				// A synthetic event with okButton as its source and no modifiers takes the OK
				// branch, which sets applyEffect and hides the dialog.
				actionPerformed(new ActionEvent(okButton, 0, ""));
			}
		}
	}
}
