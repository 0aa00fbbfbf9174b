/*
 * A modal dialog that lets the user pick one of sixteen image effects, preview it on an image, and
 * either apply it at once to the canvas selection or confirm it with OK for the caller to read
 * back. Every toggle button, OK, Cancel and Apply goes through actionPerformed, which sets the
 * shared `effect` code and redraws the preview from `originalImg`. Slider moves go through
 * stateChanged, which redraws the preview with the same effect at the new amount. Apply writes the
 * result into `originalImg`, so later effects build on it, and pushes the effect onto every
 * selected canvas object through the recursive applyEffect, posting an undo edit for each image.
 * OK only sets a flag, which getEffect and getVariation report once the modal dialog has closed.
 */
package com.gallarel.dlog;

import com.gallarel.framework.Builder;
import com.gallarel.framework.ui.FadeDialog;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.model.GroupObject;
import com.gallarel.model.ImageObject;
import com.gallarel.model.PageObject;
import com.gallarel.model.image.ImageEffects;
import com.gallarel.ui.undo.Undo_ImageEdit;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.ImageComponent;
import com.gallarel.util.ImageDefines;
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
import java.util.List;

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
 * The dialog is its own ActionListener, for the sixteen effect toggles and the Cancel, Apply and
 * OK buttons, and its own ChangeListener, for the amount slider.
 */
public class PhotoEffectsDialog extends FadeDialog implements ActionListener, ChangeListener {

    
    protected JButton cancelBtn = new JButton(); 
    protected JButton okButton = new JButton();
    protected JButton applyButton = new JButton(); 
    protected ImageComponent previewPanel = new ImageComponent(); 
    /**
     * The toggles form a four-by-four grid, numbered left to right and then top to bottom;
     * actionPerformed maps each one to a fixed effect constant.
     */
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
     * This radio button is put in the button group but never added to any panel. Selecting it in
     * code is how the dialog clears every visible toggle, because a ButtonGroup member is only
     * deselected when another member is selected.
     */
    protected JRadioButton noneBtn = new JRadioButton(); 
    protected ButtonGroup effectButtonGroup; 
    /**
     * The amount runs from -10 to 10 and starts at 0, which is also the amount every fresh preview
     * uses.
     */
    protected JSlider effectSlider = new JSlider( -10,10, 0);

    /**
     * This is the base image for every preview. Apply replaces it with the applied result, and OK
     * or Cancel set it to null.
     */
    private BufferedImage originalImg;
    /**
     * -1 means no effect is chosen. Otherwise it holds the code of the last toggle clicked. Apply,
     * a repeat click on the same toggle and a Meta-click all put it back to -1.
     */
    private int effect = -1;
    /**
     * Set to true only by OK. getEffect uses it to tell an OK close from a Cancel close.
     */
    private boolean applyEffect = false;
    /**
     * Canvas objects are changed through this instance, while the preview images come from the
     * static ImageEffects.applyEffect.
     */
    private ImageEffects ie;
    
    /**
     * The widgets are built and packed before the image is read. Any exception from either step,
     * including a null current image failing on getWidth, is passed to ErrorHandler, and the
     * constructor then returns normally with the dialog only partly set up.
     */
    public PhotoEffectsDialog(Frame owner, ImageObject obj, ImageEffects effects){
        super(owner);

        try {
            jbInit();
            pack();
            originalImg = obj.getCurrentImage();
            ie = effects;
            previewPanel.image = originalImg;
            previewPanel.imagePath = "";
            previewPanel.setFitInFlag(true);
            // The preview is told the full pixel size of the source image, not the size of the
            // panel.
            previewPanel.imageSize = new Dimension( originalImg.getWidth(), originalImg.getHeight());
        } catch (Exception ex) {
            // Make sure that any errors are reported to the user.
            ErrorHandler.handleError(ex);
        }
    }

    
    /**
     * Builds the whole layout: a header at the top, the absolutely positioned effect grid in the
     * centre, and the preview with its buttons on the east side.
     */
    protected void jbInit() throws Exception
    {
        // Set basic dialog properties.
        this.getContentPane().setLayout(new BorderLayout());
        // Because the dialog is modal, setVisible(true) blocks its caller until OK or Cancel hides
        // the dialog, and only then can getEffect and getVariation be read.
        this.setModal(true);
        this.setResizable(false);
        this.setTitle(Res.get("Img_Eff_Title"));

        // This small font is shared by every caption under the effect toggles.
        Font lblFont = new java.awt.Font("SansSerif", Font.PLAIN, 10);
        
        getContentPane().add(new DialogHeaderPanel(
                Res.get("photoEffectsHeaderTitle"),
                Res.get("photoEffectsHeaderMsg"),                
                new ImageIcon(getClass().getResource("/images/dlg/effect-normal1.png"))), BorderLayout.NORTH);
        // Build the content area panel.
        boolean bUseEffectSlider = FeatureMap.getInstance().get("UseEffectSlider").booleanValue();
        // 336 px is enough for the four rows of toggles, whose lowest caption ends at y = 292 + 12
        // = 304. 410 px also makes room for the slider panel, which starts at y = 310 and is 77 px
        // tall, so it ends at y = 387.
        int effectPanelHt = 336;
        if( bUseEffectSlider)
            effectPanelHt = 410; 
        JPanel effectPanel = new JPanel();
        effectPanel.setBorder( BorderFactory.createCompoundBorder( 
                BorderFactory.createEmptyBorder(10, 10, 6, 10), 
                new TitledBorder( BorderFactory.createLineBorder(Color.lightGray, 1), Res.get("EffectsTitle")) ));
        effectPanel.setPreferredSize(new Dimension(300, effectPanelHt));
        // With a null layout, each child needs its own setBounds. Columns sit at x = 20, 90, 160
        // and 230 and rows at y = 29, 99, 169 and 239, 70 px apart. Each toggle is 48 by 42, and
        // its caption starts 41 px below the toggle's top and is 12 px high.
        effectPanel.setLayout(null);

        // One mouse listener instance is shared by all sixteen toggles; it only reacts to double
        // clicks.
        ButtonMouseListener listener = new ButtonMouseListener();

        JPanel outerPreview = new JPanel(new BorderLayout()); 
        outerPreview.setBorder( BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(10, 0, 6, 10),
                new TitledBorder( BorderFactory.createLineBorder( Color.lightGray, 1), Res.get("Preview"))));
        outerPreview.setPreferredSize( new Dimension(280, 290));
        outerPreview.add( previewPanel, BorderLayout.CENTER);        
        
        // Effect Btns ------------------------------------------------------------
        effectBtn1.setBounds(new Rectangle(20, 29, 48, 42));
        // Every toggle sends its clicks to actionPerformed and its double clicks to the shared
        // listener. With no border or filled background, only the icon is drawn.
        effectBtn1.addActionListener(this);
        effectBtn1.addMouseListener(listener);
        effectBtn1.setBorderPainted(false);
        effectBtn1.setContentAreaFilled(false);
        effectBtn1.setIcon(new ImageIcon(getClass().getResource("/images/dlg/effect-bw1.png")));
        effectBtn1.setPressedIcon(new ImageIcon(getClass().getResource("/images/dlg/effect-bw2.png")));
        // Reusing the pressed icon as the selected icon keeps the chosen effect looking pressed
        // after the mouse is released.
        effectBtn1.setSelectedIcon( effectBtn1.getPressedIcon());
        JLabel btn1Lbl = new JLabel(Res.get("PhotoEffectsDialog.Black")); 
        btn1Lbl.setBounds(20,70,48,12);
        btn1Lbl.setHorizontalAlignment(SwingConstants.CENTER);
        btn1Lbl.setVerticalAlignment(SwingConstants.BOTTOM);
        btn1Lbl.setFont(lblFont);        
        effectPanel.add( btn1Lbl);
        // This caption is split over two 12 px lines, at y = 70 and y = 82, to fit the 48 px
        // column.
        btn1Lbl = new JLabel(Res.get("PhotoEffectsDialog.AndWhite")); 
        btn1Lbl.setBounds(20,82,48,12);
        btn1Lbl.setHorizontalAlignment(SwingConstants.CENTER);
        btn1Lbl.setVerticalAlignment(SwingConstants.BOTTOM);
        btn1Lbl.setFont(lblFont);
        effectPanel.add( btn1Lbl);

        effectBtn2.setBounds(new Rectangle(90, 29, 48, 42));
        effectBtn2.addActionListener(this);
        effectBtn2.addMouseListener(listener);
        effectBtn2.setBorderPainted(false);
        effectBtn2.setContentAreaFilled(false);
        effectBtn2.setIcon(new ImageIcon(getClass().getResource("/images/dlg/effect-sepia1.png")));
        effectBtn2.setPressedIcon(new ImageIcon(getClass().getResource("/images/dlg/effect-sepia2.png")));
        effectBtn2.setSelectedIcon(effectBtn2.getPressedIcon());
        btn1Lbl = new JLabel(Res.get("PhotoEffectsDialog.Sepia")); 
        btn1Lbl.setBounds(90,70,48,12);
        btn1Lbl.setHorizontalAlignment(SwingConstants.CENTER);
        btn1Lbl.setVerticalAlignment(SwingConstants.BOTTOM);
        btn1Lbl.setFont(lblFont);
        effectPanel.add( btn1Lbl);
        
        effectBtn3.setBounds(new Rectangle(160, 29, 48, 42));
        effectBtn3.addActionListener(this);
        effectBtn3.addMouseListener(listener);
        effectBtn3.setBorderPainted(false);
        effectBtn3.setContentAreaFilled(false);
        effectBtn3.setIcon(new ImageIcon(getClass().getResource("/images/dlg/effect-blue1.png")));
        effectBtn3.setPressedIcon(new ImageIcon(getClass().getResource("/images/dlg/effect-blue2.png")));
        effectBtn3.setSelectedIcon(effectBtn3.getPressedIcon());
        btn1Lbl = new JLabel(Res.get("PhotoEffectsDialog.Blue")); 
        btn1Lbl.setBounds(160,70,48,12);
        btn1Lbl.setHorizontalAlignment(SwingConstants.CENTER);
        btn1Lbl.setVerticalAlignment(SwingConstants.BOTTOM);
        btn1Lbl.setFont(lblFont);
        effectPanel.add( btn1Lbl);

        effectBtn4.setBounds(new Rectangle(230, 29, 48, 42));
        effectBtn4.addActionListener(this);
        effectBtn4.addMouseListener(listener);
        effectBtn4.setBorderPainted(false);
        effectBtn4.setContentAreaFilled(false);
        effectBtn4.setIcon(new ImageIcon(getClass().getResource("/images/dlg/effect-red1.png")));
        effectBtn4.setPressedIcon(new ImageIcon(getClass().getResource("/images/dlg/effect-red2.png")));
        effectBtn4.setSelectedIcon(effectBtn4.getPressedIcon());
        btn1Lbl = new JLabel(Res.get("PhotoEffectsDialog.Red")); 
        btn1Lbl.setBounds(230,70,48,12);
        btn1Lbl.setHorizontalAlignment(SwingConstants.CENTER);
        btn1Lbl.setVerticalAlignment(SwingConstants.BOTTOM);
        btn1Lbl.setFont(lblFont);
        effectPanel.add( btn1Lbl);
        
        effectBtn5.setBounds(new Rectangle(20, 99, 48, 42));
        effectBtn5.addActionListener(this);
        effectBtn5.addMouseListener(listener);
        effectBtn5.setBorderPainted(false);
        effectBtn5.setContentAreaFilled(false);
        effectBtn5.setIcon(new ImageIcon(getClass().getResource("/images/dlg/effect-brighten1.png")));
        effectBtn5.setPressedIcon(new ImageIcon(getClass().getResource("/images/dlg/effect-brighten2.png")));
        effectBtn5.setSelectedIcon(effectBtn5.getPressedIcon());
        btn1Lbl = new JLabel(Res.get("PhotoEffectsDialog.Brighten")); 
        btn1Lbl.setBounds(20,140,48,12);
        btn1Lbl.setHorizontalAlignment(SwingConstants.CENTER);
        btn1Lbl.setVerticalAlignment(SwingConstants.BOTTOM);
        btn1Lbl.setFont(lblFont);        
        effectPanel.add( btn1Lbl);
        
        effectBtn6.setBounds(new Rectangle(90, 99, 48, 42));
        effectBtn6.setBorderPainted(false);
        effectBtn6.setContentAreaFilled(false);
        effectBtn6.addActionListener(this);
        effectBtn6.addMouseListener(listener);
        effectBtn6.setIcon(new ImageIcon(getClass().getResource("/images/dlg/effect-darken1.png")));
        effectBtn6.setPressedIcon(new ImageIcon(getClass().getResource("/images/dlg/effect-darken2.png")));
        effectBtn6.setSelectedIcon(effectBtn6.getPressedIcon());
        btn1Lbl = new JLabel(Res.get("PhotoEffectsDialog.Darken")); 
        btn1Lbl.setBounds(90,140,48,12);
        btn1Lbl.setHorizontalAlignment(SwingConstants.CENTER);
        btn1Lbl.setVerticalAlignment(SwingConstants.BOTTOM);
        btn1Lbl.setFont(lblFont);
        effectPanel.add( btn1Lbl);

        effectBtn7.setBounds(new Rectangle(160, 99, 48, 42));
        effectBtn7.setBorderPainted(false);
        effectBtn7.setContentAreaFilled(false);
        effectBtn7.addActionListener(this);
        effectBtn7.addMouseListener(listener);
        effectBtn7.setIcon(new ImageIcon(getClass().getResource("/images/dlg/effect-mirror1.png")));
        effectBtn7.setPressedIcon(new ImageIcon(getClass().getResource("/images/dlg/effect-mirror2.png")));
        effectBtn7.setSelectedIcon(effectBtn7.getPressedIcon());
        btn1Lbl = new JLabel(Res.get("PhotoEffectsDialog.Mirror")); 
        btn1Lbl.setBounds(160,140,48,12);
        btn1Lbl.setHorizontalAlignment(SwingConstants.CENTER);
        btn1Lbl.setVerticalAlignment(SwingConstants.BOTTOM);
        btn1Lbl.setFont(lblFont);
        effectPanel.add( btn1Lbl);
        
        effectBtn8.setBounds(new Rectangle(230, 99, 48, 42));
        effectBtn8.setBorderPainted(false);
        effectBtn8.setContentAreaFilled(false);
        effectBtn8.addActionListener(this);
        effectBtn8.addMouseListener(listener);
        effectBtn8.setIcon(new ImageIcon(getClass().getResource("/images/dlg/effect-flip1.png")));
        effectBtn8.setPressedIcon(new ImageIcon(getClass().getResource("/images/dlg/effect-flip2.png")));
        effectBtn8.setSelectedIcon(effectBtn8.getPressedIcon());
        btn1Lbl = new JLabel(Res.get("PhotoEffectsDialog.Flip")); 
        btn1Lbl.setBounds(230,140,48,12);
        btn1Lbl.setHorizontalAlignment(SwingConstants.CENTER);
        btn1Lbl.setVerticalAlignment(SwingConstants.BOTTOM);
        btn1Lbl.setFont(lblFont);
        effectPanel.add( btn1Lbl);
        
        effectBtn9.setBounds(new Rectangle(20, 169, 48, 42));
        effectBtn9.setBorderPainted(false);
        effectBtn9.setContentAreaFilled(false);
        effectBtn9.addActionListener(this);
        effectBtn9.addMouseListener(listener);
        effectBtn9.setIcon(new ImageIcon(getClass().getResource("/images/dlg/effect-blur1.png")));
        effectBtn9.setPressedIcon(new ImageIcon(getClass().getResource("/images/dlg/effect-blur2.png")));
        effectBtn9.setSelectedIcon(effectBtn9.getPressedIcon());
        btn1Lbl = new JLabel(Res.get("PhotoEffectsDialog.Blur")); 
        btn1Lbl.setBounds(20,210,48,12);
        btn1Lbl.setHorizontalAlignment(SwingConstants.CENTER);
        btn1Lbl.setVerticalAlignment(SwingConstants.BOTTOM);
        btn1Lbl.setFont(lblFont);
        effectPanel.add( btn1Lbl);
        
        effectBtn10.setBounds(new Rectangle(90, 169, 48, 42));
        effectBtn10.setBorderPainted(false);
        effectBtn10.setContentAreaFilled(false);
        effectBtn10.addActionListener(this);
        effectBtn10.addMouseListener(listener);
        effectBtn10.setIcon(new ImageIcon(getClass().getResource("/images/dlg/effect-sharpen1.png")));
        effectBtn10.setPressedIcon(new ImageIcon(getClass().getResource("/images/dlg/effect-sharpen2.png")));
        effectBtn10.setSelectedIcon(effectBtn10.getPressedIcon());
        btn1Lbl = new JLabel(Res.get("PhotoEffectsDialog.Sharpen")); 
        btn1Lbl.setBounds(90,210,48,12);
        btn1Lbl.setHorizontalAlignment(SwingConstants.CENTER);
        btn1Lbl.setVerticalAlignment(SwingConstants.BOTTOM);
        btn1Lbl.setFont(lblFont);
        effectPanel.add( btn1Lbl);
        
        effectBtn11.setBounds(new Rectangle(160, 169, 48, 42));
        effectBtn11.setBorderPainted(false);
        effectBtn11.setContentAreaFilled(false);
        effectBtn11.addActionListener(this);
        effectBtn11.addMouseListener(listener);
        effectBtn11.setIcon(new ImageIcon(getClass().getResource("/images/dlg/effect-negative1.png")));
        effectBtn11.setPressedIcon(new ImageIcon(getClass().getResource("/images/dlg/effect-negative2.png")));
        effectBtn11.setSelectedIcon(effectBtn11.getPressedIcon());
        btn1Lbl = new JLabel(Res.get("PhotoEffectsDialog.Negative")); 
        btn1Lbl.setBounds(160,210,48,12);
        btn1Lbl.setHorizontalAlignment(SwingConstants.CENTER);
        btn1Lbl.setVerticalAlignment(SwingConstants.BOTTOM);
        btn1Lbl.setFont(lblFont);
        effectPanel.add( btn1Lbl);
        
        effectBtn12.setBounds(new Rectangle(230, 169, 48, 42));
        effectBtn12.setBorderPainted(false);
        effectBtn12.setContentAreaFilled(false);
        effectBtn12.addActionListener(this);
        effectBtn12.addMouseListener(listener);
        effectBtn12.setIcon(new ImageIcon(getClass().getResource("/images/dlg/effect-gamma1.png")));
        effectBtn12.setPressedIcon(new ImageIcon(getClass().getResource("/images/dlg/effect-gamma2.png")));
        effectBtn12.setSelectedIcon(effectBtn12.getPressedIcon());
        btn1Lbl = new JLabel(Res.get("PhotoEffectsDialog.Gamma")); 
        btn1Lbl.setBounds(230,210,48,12);
        btn1Lbl.setHorizontalAlignment(SwingConstants.CENTER);
        btn1Lbl.setVerticalAlignment(SwingConstants.BOTTOM);
        btn1Lbl.setFont(lblFont);
        effectPanel.add( btn1Lbl);
        // The second caption line is 52 px wide at x = 228, so its centre is 228 + 26 = 254, the
        // same as the toggle's centre of 230 + 24.
        btn1Lbl = new JLabel(Res.get("PhotoEffectsDialog.Correction")); 
        btn1Lbl.setBounds(228,222,52,12);
        btn1Lbl.setHorizontalAlignment(SwingConstants.CENTER);
        btn1Lbl.setVerticalAlignment(SwingConstants.BOTTOM);
        btn1Lbl.setFont(lblFont);
        effectPanel.add( btn1Lbl);
        
        effectBtn13.setBounds(new Rectangle(20, 239, 48, 42));
        effectBtn13.setBorderPainted(false);
        effectBtn13.setContentAreaFilled(false);
        effectBtn13.addActionListener(this);
        effectBtn13.addMouseListener(listener);
        effectBtn13.setIcon(new ImageIcon(getClass().getResource("/images/dlg/effect-emboss1.png")));
        effectBtn13.setPressedIcon(new ImageIcon(getClass().getResource("/images/dlg/effect-emboss2.png")));
        effectBtn13.setSelectedIcon(effectBtn13.getPressedIcon());
        btn1Lbl = new JLabel(Res.get("PhotoEffectsDialog.Emboss")); 
        btn1Lbl.setBounds(20,280,48,12);
        btn1Lbl.setHorizontalAlignment(SwingConstants.CENTER);
        btn1Lbl.setVerticalAlignment(SwingConstants.BOTTOM);
        btn1Lbl.setFont(lblFont);
        effectPanel.add( btn1Lbl);
        
        effectBtn14.setBounds(new Rectangle(90, 239, 48, 42));
        effectBtn14.setBorderPainted(false);
        effectBtn14.setContentAreaFilled(false);
        effectBtn14.addActionListener(this);
        effectBtn14.addMouseListener(listener);
        effectBtn14.setIcon(new ImageIcon(getClass().getResource("/images/dlg/effect-sketch1.png")));
        effectBtn14.setPressedIcon(new ImageIcon(getClass().getResource("/images/dlg/effect-sketch2.png")));
        effectBtn14.setSelectedIcon(effectBtn14.getPressedIcon());
        btn1Lbl = new JLabel(Res.get("PhotoEffectsDialog.Sketch")); 
        btn1Lbl.setBounds(90,280,48,12);
        btn1Lbl.setHorizontalAlignment(SwingConstants.CENTER);
        btn1Lbl.setVerticalAlignment(SwingConstants.BOTTOM);
        btn1Lbl.setFont(lblFont);
        effectPanel.add( btn1Lbl);
        
        effectBtn15.setBounds(new Rectangle(160, 239, 48, 42));
        effectBtn15.setBorderPainted(false);
        effectBtn15.setContentAreaFilled(false);
        effectBtn15.addActionListener(this);
        effectBtn15.addMouseListener(listener);
        effectBtn15.setIcon(new ImageIcon(getClass().getResource("/images/dlg/effect-impressionist1.png")));
        effectBtn15.setPressedIcon(new ImageIcon(getClass().getResource("/images/dlg/effect-impressionist2.png")));
        effectBtn15.setSelectedIcon(effectBtn15.getPressedIcon());
        btn1Lbl = new JLabel(Res.get("PhotoEffectsDialog.Impressionist")); 
        // The wider 68 px caption at x = 150 keeps the centre at 150 + 34 = 184, which matches the
        // toggle's centre of 160 + 24.
        btn1Lbl.setBounds(150,280,68,12);
        btn1Lbl.setHorizontalAlignment(SwingConstants.CENTER);
        btn1Lbl.setVerticalAlignment(SwingConstants.BOTTOM);
        btn1Lbl.setFont(lblFont);
        effectPanel.add( btn1Lbl);
        btn1Lbl = new JLabel(Res.get("PhotoEffectsDialog.Painting"));
        btn1Lbl.setBounds(160,292,48,12);
        btn1Lbl.setHorizontalAlignment(SwingConstants.CENTER);
        btn1Lbl.setVerticalAlignment(SwingConstants.BOTTOM);
        btn1Lbl.setFont(lblFont);
        effectPanel.add( btn1Lbl);
        
        effectBtn16.setBounds(new Rectangle(230, 239, 48, 42));
        effectBtn16.setBorderPainted(false);
        effectBtn16.setContentAreaFilled(false);
        effectBtn16.addActionListener(this);
        effectBtn16.addMouseListener(listener);
        effectBtn16.setIcon(new ImageIcon(getClass().getResource("/images/dlg/effect-fisheye1.png")));
        effectBtn16.setPressedIcon(new ImageIcon(getClass().getResource("/images/dlg/effect-fisheye2.png")));
        effectBtn16.setSelectedIcon(effectBtn16.getPressedIcon());
        btn1Lbl = new JLabel(Res.get("PhotoEffectsDialog.FishEye")); 
        btn1Lbl.setBounds(230,280,48,12);
        btn1Lbl.setHorizontalAlignment(SwingConstants.CENTER);
        btn1Lbl.setVerticalAlignment(SwingConstants.BOTTOM);
        btn1Lbl.setFont(lblFont);
        effectPanel.add( btn1Lbl);

        // When the feature is off, sliderPanel stays null, is never added, and the slider stays at
        // 0, so getVariation and Apply both see an amount of 0.
        JPanel sliderPanel = null;
        if( bUseEffectSlider)
        {
            sliderPanel = new JPanel( new BorderLayout( 0, 0));
            sliderPanel.setBounds( 12,310,276,77);
            sliderPanel.setBorder( javax.swing.BorderFactory.createCompoundBorder( 
                    BorderFactory.createLineBorder( Color.LIGHT_GRAY, 1),
                    BorderFactory.createEmptyBorder(3,2,2,2)));
            JLabel sliderLabel = new JLabel(Res.get("PhotoEffectsDialog.EffectAmmount"));
            sliderLabel.setBounds( 20,320,260,14);
            sliderLabel.setHorizontalAlignment(SwingConstants.CENTER);
            sliderLabel.setVerticalAlignment(SwingConstants.BOTTOM);
            sliderPanel.add( sliderLabel, BorderLayout.NORTH);

            java.util.Hashtable<Integer, JLabel> labelTable = new java.util.Hashtable<Integer, JLabel>();
            labelTable = new java.util.Hashtable<Integer, JLabel>();
            // Text labels appear only at the two ends of the range, in place of numbers.
            labelTable.put( new Integer( -10), new JLabel(Res.get("PhotoEffectsDialog.LessEffect")));
            labelTable.put( new Integer( 10), new JLabel(Res.get("PhotoEffectsDialog.MoreEffect")));
            effectSlider.setBounds( 20,340,260,45);
            effectSlider.setFocusable( false );
            effectSlider.setLabelTable(labelTable);
            // The major spacing of 10 puts ticks at -10, 0 and 10. The minor spacing of 1,
            // together with snap-to-ticks, keeps every released value a whole step.
            effectSlider.setMajorTickSpacing(10);
            effectSlider.setMinorTickSpacing(1);
            effectSlider.setPaintLabels(true);
            effectSlider.setPaintTicks(true);
            effectSlider.setSnapToTicks(true);
            // The slider starts disabled. actionPerformed enables it only for the effects that
            // take an amount.
            effectSlider.setEnabled(false);
            // The listener is attached after the slider is configured, so the setup calls above do
            // not redraw the preview.
            effectSlider.addChangeListener(this);
            sliderPanel.add( effectSlider, BorderLayout.CENTER);
        }

        cancelBtn.setText(Res.get("Cancel"));
        cancelBtn.addActionListener(this);        
        okButton.setText(Res.get("OK"));
        okButton.addActionListener(this);
        applyButton.setText(Res.get("Apply"));
        applyButton.addActionListener(this);
        
        Utility.equalSizes(new JComponent[] { okButton, cancelBtn});

        // noneBtn is the seventeenth member. It lets the code clear the selection, which a user
        // click on a selected toggle cannot do.
        effectButtonGroup = new ButtonGroup(); 
        effectButtonGroup.add( effectBtn1);
        effectButtonGroup.add( effectBtn2);
        effectButtonGroup.add( effectBtn3);
        effectButtonGroup.add( effectBtn4);
        effectButtonGroup.add( effectBtn5);
        effectButtonGroup.add( effectBtn6);
        effectButtonGroup.add( effectBtn7);
        effectButtonGroup.add( effectBtn8);
        effectButtonGroup.add( effectBtn9);
        effectButtonGroup.add( effectBtn10);
        effectButtonGroup.add( effectBtn11);
        effectButtonGroup.add( effectBtn12);
        effectButtonGroup.add( effectBtn13);
        effectButtonGroup.add( effectBtn14);
        effectButtonGroup.add( effectBtn15);
        effectButtonGroup.add( effectBtn16);
        effectButtonGroup.add( noneBtn);
        effectPanel.add( effectBtn1);
        effectPanel.add( effectBtn2);
        effectPanel.add( effectBtn3);
        effectPanel.add( effectBtn4);
        effectPanel.add( effectBtn5);
        effectPanel.add( effectBtn6);
        effectPanel.add( effectBtn7);
        effectPanel.add( effectBtn8);
        effectPanel.add( effectBtn9);
        effectPanel.add( effectBtn10);
        effectPanel.add( effectBtn11);
        effectPanel.add( effectBtn12);
        effectPanel.add( effectBtn13);
        effectPanel.add( effectBtn14);
        effectPanel.add( effectBtn15);
        effectPanel.add( effectBtn16);
        if( bUseEffectSlider)
            effectPanel.add( sliderPanel);
        
        // The buttons run from left to right as Cancel, Apply and OK, with the glue pushing them
        // to the right edge.
        Box buttonBox = Box.createHorizontalBox();
        buttonBox.add(Box.createGlue());        
        buttonBox.add( cancelBtn);
        buttonBox.add(Box.createHorizontalStrut(10));
        buttonBox.add( applyButton);
        buttonBox.add(Box.createHorizontalStrut(10));
        buttonBox.add( okButton);
        buttonBox.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));        
        outerPreview.add( buttonBox, BorderLayout.SOUTH);        
                
        // Bundle preview panel/button box
        JPanel rightSide = new JPanel(new BorderLayout(0,0));
        rightSide.add(outerPreview, BorderLayout.CENTER);
        // A Swing component has only one parent, so adding buttonBox here takes it back out of
        // outerPreview, and it ends up below the preview panel.
        rightSide.add(buttonBox, BorderLayout.SOUTH);
        
        // Add Content Panels...
        getContentPane().add(effectPanel, BorderLayout.CENTER);
        // The effect grid takes the centre of the content pane and the preview column sits to its
        // east.
        getContentPane().add(rightSide, BorderLayout.EAST);
        
        // Make the "OK" button focused and the default button.
        new SetDialogDefault( this, okButton);
        
    }

    /**
     * @return the chosen effect if the dialog was confirmed with OK, otherwise -1
     */
    public int getEffect()
    {
        // Worked case: the user picks an effect and presses Apply, which resets effect to -1, then
        // presses OK. This returns -1 even though the canvas was already changed, so only an
        // effect chosen after the last Apply reaches the caller.
        if( applyEffect )
            return effect;
        return -1;
    }

    /**
     * @return the current effect amount from the slider
     */
    public int getVariation()
    {
        // Unlike getEffect, this returns the raw slider value whether the dialog ended with OK or
        // Cancel.
        return effectSlider.getValue();
    }
    
    /**
     * Applies the current effect code at the given amount to one page object. Groups are walked
     * recursively, so nested groups are covered, and objects that are neither images nor groups
     * are skipped.
     */
    private void applyEffect( PageObject obj, int value)
    {
        if( obj instanceof ImageObject)
        {
            ((ImageObject)obj).addEffect( effect);
            // The undo edit is created and posted before ie.applyEffect changes the object. Each
            // image inside a group gets its own edit.
            Builder.mainDialog.getUndo().postEdit(new Undo_ImageEdit(obj));
            ie.applyEffect((ImageObject)obj, effect, value);
        }
        else if( obj instanceof GroupObject)
        {
            java.util.List<PageObject> objs = ((GroupObject)obj).getGroupObjects();
            for( PageObject subObj : objs)
            {
                // Each child receives the same amount; the effect code comes from the shared
                // field.
                applyEffect( subObj, value);
            }
        }
    }
    
    @Override
    public void actionPerformed(ActionEvent e) 
    {
        Object source = e.getSource();
        // The previous code is kept so that a repeat click on the chosen toggle can be recognised
        // and turned off further down.
        int oldEffect = effect;
        // The slider is disabled on every action. Only the effect branches that take an amount
        // turn it back on.
        effectSlider.setEnabled(false);
        // The Meta modifier is tested before the source, so a Meta-click on any control, including
        // OK, Cancel or Apply, just clears the choice and restores the preview; it does not close
        // or apply anything.
        if( (((e.getModifiers() & ActionEvent.META_MASK)!=0)) )
        {
            noneBtn.setSelected(true); 
            source = noneBtn;
            applyEffect = false;
            effect = -1;
            // After an Apply, originalImg already holds the applied image, so this shows that
            // image and not the one the dialog opened with.
            previewPanel.image = originalImg;
            previewPanel.repaint();
            return;
        }
        // OK and Cancel differ only in the flag. Both release the images and hide the dialog.
        if(source == okButton || source == cancelBtn)
        {
            if( source == okButton)
                applyEffect = true;
            previewPanel.image = null;
            originalImg = null;
            // Hiding the modal dialog returns control to the code that showed it.
            setVisible(false);
            return;
        }
        else if( source == applyButton)
        {
            // Apply renders the chosen effect at the slider's amount, makes that result the new
            // base image, and then changes the real canvas objects.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            int value = effectSlider.getValue();
            BufferedImage nImage = ImageEffects.applyEffect(originalImg, effect, value);
                
            previewPanel.image = nImage;
            originalImg = null;
            // From here on, previews and later Apply presses work on the applied image, so
            // successive effects stack.
            originalImg = nImage;
            nImage = null;
            previewPanel.repaint();
            noneBtn.setSelected(true); 
            setCursor(Cursor.getDefaultCursor());            
            // Every object selected on the canvas gets the effect, not only the image whose
            // picture the dialog shows.
            List<PageObject> objs = Builder.mainDialog.getCanvas().getSelectedObjects();
            for( PageObject obj : objs)
                applyEffect( obj, value);
            // effect is reset before the slider, so if setValue(0) fires stateChanged, that redraw
            // runs with -1 rather than the effect just applied.
            effect = -1;
            effectSlider.setValue(0);
            // The project is marked changed and the canvas is redrawn, so the edit shows behind
            // the dialog.
            Builder.mainDialog.setProjectDirty();
            Builder.mainDialog.getCanvas().render(); 
                
            return;      
        }        
        // Of the sixteen effects, eleven enable the amount slider. MIRROR, FLIP, NEGATIVE, GAMMA
        // and SKETCH leave it disabled, so they always preview at amount 0. A source matching no
        // branch leaves effect as it was.
        if (source == effectBtn1 )
        { 
            effect = ImageDefines.BLACKWHITE;
            effectSlider.setEnabled( true);
        }
        else if (source == effectBtn2 )
        {   
            effect = ImageDefines.SEPIA;
            effectSlider.setEnabled( true);
        }
        else if (source == effectBtn3 )
        {   
            effect = ImageDefines.BLUE;
            effectSlider.setEnabled( true);
        }
        else if (source == effectBtn4 )
        {   
            effect = ImageDefines.RED;
            effectSlider.setEnabled( true);
        }
        else if (source == effectBtn5 )
        {   
            effect = ImageDefines.BRIGHTEN;
            effectSlider.setEnabled( true);
        }
        else if (source == effectBtn6 )
        {   
            effect = ImageDefines.DARKEN;
            effectSlider.setEnabled( true);
        }
        else if (source == effectBtn7 )
        {   
            // No slider here, so getVariation keeps reporting whatever value the slider last held.
            effect = ImageDefines.MIRROR;
        }
        else if (source == effectBtn8 )
        {  
            effect = ImageDefines.FLIP;
        }
        else if (source == effectBtn9 )
        { 
            effect = ImageDefines.BLUR;
            effectSlider.setEnabled( true);
        }
        else if (source == effectBtn10 )
        { 
            effect = ImageDefines.SHARPEN;
            effectSlider.setEnabled( true);
        }
        else if (source == effectBtn11 )
        {   
            effect = ImageDefines.NEGATIVE;
        }
        else if (source == effectBtn12 )
        {    
            effect = ImageDefines.GAMMA;           
        }
        else if (source == effectBtn13 )
        {
            effect = ImageDefines.EMBOSS;
            effectSlider.setEnabled( true);
        }
        else if (source == effectBtn14 )
        {   
            effect = ImageDefines.SKETCH;
        }
        else if (source == effectBtn15 )
        {   
           effect = ImageDefines.PAINT;
           effectSlider.setEnabled( true);
        }
        else if (source == effectBtn16 )
        {   
            effect = ImageDefines.FISHEYE;
            effectSlider.setEnabled( true);
        }
        
        // If they selected the same one again, turn it off.
        if( oldEffect == effect)
        {
            // A re-clicked toggle in a ButtonGroup stays selected, so noneBtn is selected to clear
            // it. Example: effect is SEPIA, and a second click on the sepia toggle sets effect to
            // SEPIA again, so oldEffect == effect and everything resets to -1 with the slider at
            // 0.
            noneBtn.setSelected(true); 
            applyEffect = false;
            effect = -1;
            effectSlider.setValue(0);
            previewPanel.image = originalImg;
            previewPanel.repaint();
            effectSlider.setEnabled(false);
        }
        
        // A preview is drawn only for a newly chosen effect. After the reset above, effect is -1
        // and this block is skipped.
        if( effect > 0)
        {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // Each newly chosen effect starts at the neutral amount, so an amount from the
            // previous effect does not carry over.
            effectSlider.setValue(0);
            // The preview is always built from originalImg, never from the previous preview, so
            // switching effects does not compound them.
            BufferedImage nImage = ImageEffects.applyEffect(originalImg, effect, 0);
                
            previewPanel.image = nImage;
            nImage = null;
            previewPanel.repaint();
            setCursor(Cursor.getDefaultCursor());            
        }

    }

    @Override
    public void stateChanged( ChangeEvent changeEvent)
    {
        // While the user is dragging, nothing is recomputed; the preview is redrawn once the
        // slider is released. Changes made in code report not-adjusting, so they redraw at once.
        if( !effectSlider.getValueIsAdjusting())
        {
            int value = effectSlider.getValue();
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // Every amount is rendered from originalImg, so moving from 3 to 5 gives the effect at
            // 5, not 3 followed by 5.
            BufferedImage nImage = ImageEffects.applyEffect(originalImg, effect, value);
            previewPanel.image = nImage;
            nImage = null;
            previewPanel.repaint();
            setCursor(Cursor.getDefaultCursor());            
        }
    }
    
    /**
     * Turns a double click on an effect toggle into choosing that effect and pressing Apply.
     */
    public class ButtonMouseListener extends MouseAdapter {
            
        /**
         * Trace of a double click on a toggle with no effect chosen. The first click selects the
         * effect. The second click fires actionPerformed with the same effect and turns it off, so
         * effect is -1 when this handler runs; doClick then selects it again before Apply runs. A
         * triple click reports a click count of 3 and is ignored here.
         */
        @Override
        public void mouseClicked(MouseEvent e) 
        {
            // Double clicking in a button is a shortcut for selecting and hitting "Apply".
            if(e.getClickCount() == 2) 
            {
                // The second click turned the effect off again, so select it once more.
                if( effect == -1)
                    ((JToggleButton)e.getSource()).doClick(0);
                // The synthetic event carries no modifiers, so it is never taken for a Meta-click.
                // Its source is applyButton, so it runs the Apply branch on the effect that is
                // currently chosen.
                actionPerformed( new ActionEvent( applyButton, 0, ""));
            }
        }
    }
    
}
