/*
 * Edits a drop shadow's color, opacity, blur and offset for one kind of page object, and shows a
 * live preview the user can drag. The constructors lay out the controls and, when given an image,
 * stamp or embellishment, load a rotated thumbnail on a background thread. The caller then calls
 * setType, which loads the saved settings for that kind, and for shapes setShapeObject, because
 * the preview painters read the renderer and shape those calls set up. The dialog fields are
 * shared with the inner preview panel: setters clear the cached shadowImage, each paint rebuilds
 * it and turns the dragged rectangle back into shadowOffset, and after the modal dialog closes the
 * caller reads success and the getters.
 */
package com.gallarel.dlog;

import com.gallarel.framework.Builder;
import com.gallarel.framework.ui.FadeDialog;
import com.gallarel.model.EmbellishObject;
import com.gallarel.model.ImageObject;
import com.gallarel.model.LineObject;
import com.gallarel.model.PageObject;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectUtils;
import com.gallarel.model.ShapeObject;
import com.gallarel.model.StampObject;
import com.gallarel.model.TextObject;
import com.gallarel.model.image.RotateImageFilter;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.ImageDefines;
import com.gallarel.util.MsgDlgWithCheckBox;
import com.gallarel.util.Prefs;
import com.gallarel.util.Res;
import com.gallarel.util.SetDialogDefault;
import com.gallarel.util.Utility;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.io.File;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicButtonUI;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;
import org.jdesktop.swingx.graphics.ShadowRenderer;

//THis dialog actually serves as both the properties dialog for images
//and the default dialog for all types

public class ShadowPropertiesDialog extends FadeDialog implements ItemListener {
    /**
     * Kind codes passed to setType; they choose the preference keys, the preview painter in
     * paintComponent and the class handed to doRemoveShadows.
     */
    public static final int SHADOW_IMAGE = 1;
    public static final int SHADOW_TEXT = 2;
    public static final int SHADOW_SHAPE = 3;
    public static final int SHADOW_EMBELLISH = 4;
    public static final int SHADOW_STAMP = 5;
    private JPanel contentPanel = new JPanel();
    private JSlider opacitySlider = new JSlider();
    private JLabel opacityLabel = new JLabel();
    private JButton changeColorButton = new JButton();
    private JButton colorButton = new JButton();
    private JLabel colorLabel = new JLabel();
    private JLabel offsetLabel = new JLabel();
    private JSlider blurSlider = new JSlider();
    private JLabel blurLabel = new JLabel();
    private JLabel applyAllLabel = new JLabel();
    private JCheckBox applyToPageBox = new JCheckBox();
    private JCheckBox applyToAllBox = new JCheckBox();
    private JCheckBox enabledBox = new JCheckBox();
    /**
     * Package-visible preview; its paint methods read this dialog's color, opacity, blur, offset
     * and type fields directly.
     */
    ShadowImagePanel previewPanel;
    private JButton saveDefaultButton = new JButton();
    private JButton removeButton = new JButton();
    private JButton cancelButton = new JButton();
    private JButton okButton = new JButton();
    /**
     * Shared blurred-shadow cache for all four paint methods; its size and layout depend on the
     * type that built it, and null means the next paint rebuilds it.
     */
    private BufferedImage shadowImage = null;
    /**
     * True makes the next paint lay out originBounds and shadowBounds again from shadowOffset, and
     * that paint clears it; setDefaultShadow sets it again so reloaded offsets take effect.
     */
    private boolean positionPending = true;
    /**
     * Set only by confirm, so Cancel, Remove and closing the window all leave it false for the
     * caller.
     */
    public boolean success = false;
    private Color shadowColor = Color.black;
    /**
     * Stored as 0 to 1 while the opacity slider holds whole percents 0 to 100.
     */
    private float shadowOpacity = 0.65f;
    /**
     * Updated in place by setShadowOffset and by every paint, and getShadowOffset hands out this
     * same Point.
     */
    private Point shadowOffset = new Point(0, 0);
    /**
     * Slider value divided by 100; the paint methods multiply it back, so 0.11 becomes an 11 by 11
     * blur kernel or an 11 pixel renderer size.
     */
    private float blurRatio = 0.0f;
    private boolean shadowEnabled = true;
    /**
     * Text until setType is called, so a dialog shown without setType previews the sample text.
     */
    private int type = SHADOW_TEXT;
    /**
     * Created only in the stamp and embellishment branch of setType; paintEmbellishment relies on
     * it.
     */
    private ShadowRenderer renderer;
    /**
     * A separate instance built in setShapeObject; paintShape resizes it to the preview and turns
     * its shadow property off.
     */
    private ShapeObject shapeObject;
    /**
     * Filled by ResourceInjector at the start of buildUi and used whenever no saved opacity
     * preference exists.
     */
    @InjectedResource(key = "Preferences.shadow.opacity")
    private float defaultOpacity;
    /**
     * Fallback blur ratio when the type's blur preference is absent.
     */
    @InjectedResource(key = "Preferences.shadow.blur")
    private float defaultBlur;

    /**
     * Builds the dialog without starting thumbnail creation, so image-based previews stay blank
     * until setThumbnail is called.
     */
    public ShadowPropertiesDialog(JFrame owner) {
        super(owner);
        buildUi(null);
    }

    /**
     * Passes the image to buildUi, which creates its thumbnail after construction.
     */
    public ShadowPropertiesDialog(JFrame owner, ImageObject imageObject) {
        super(owner);
        buildUi(imageObject);
    }

    public ShadowPropertiesDialog(JFrame owner, EmbellishObject imageObject) {
        super(owner);
        buildUi(imageObject);
    }

    public ShadowPropertiesDialog(JFrame owner, StampObject stampObject) {
        super(owner);
        buildUi(stampObject);
    }

    /**
     * Lays every control out by absolute position in a null-layout panel, wires each control to
     * its handler, then schedules thumbnail creation for a non-null object. Any exception while
     * building is sent to ErrorHandler rather than thrown, and the thumbnail is still requested
     * afterwards.
     */
    private void buildUi(final PageObject object) {
        // Must run before the opacity slider is set up, since the slider's starting value comes
        // from the injected defaultOpacity.
        ResourceInjector.get().inject(this);
        try {
            setModal(true);
            setTitle(Res.get("AppName"));
            getContentPane().setLayout(new BorderLayout());
            setResizable(false);

            // HEADER PANEL
            DialogHeaderPanel headerPanel = new DialogHeaderPanel(Res.get("ShadowPropertiesTitle"), // title
                    Res.get("ShadowHeader"), // subtitle
                    new ImageIcon(getClass().getResource("/images/dlg/photoshadow.png")));

            // Width fixed at 300 while keeping the header's own preferred height.
            headerPanel.setPreferredSize(new Dimension(300, headerPanel.getPreferredSize().height));

            getContentPane().add(headerPanel, BorderLayout.NORTH);

            // With no layout manager each child needs setBounds, and the 450 by 390 preferred size
            // is what pack uses for the center area.
            contentPanel.setLayout(null);
            contentPanel.setPreferredSize(new Dimension(450, 390));

            // Create a new hashtable that will be used as the tab labels
            // table
            Hashtable<Integer, JLabel> ht = new Hashtable<>();
            // Put some JLabels into the Hashtable, the string argument
            // becomes a JLabel
            ht.put(new Integer(opacitySlider.getMinimum()), new JLabel(opacitySlider.getMinimum() + "%"));
            ht.put(new Integer(25), new JLabel("25%"));
            ht.put(new Integer(50), new JLabel("50%"));
            ht.put(new Integer(75), new JLabel("75%"));
            ht.put(new Integer(opacitySlider.getMaximum()), new JLabel(opacitySlider.getMaximum() + "%"));

            opacitySlider.setOrientation(JSlider.HORIZONTAL);
            // Major ticks every 25 line up with the five labels above.
            opacitySlider.setMajorTickSpacing(25);
            opacitySlider.setMinorTickSpacing(5);
            opacitySlider.setLabelTable(ht);
            opacitySlider.setBounds(4, 62, 200, 50);
            // Turns the ratio into a whole percent, so a default of 0.65 starts the slider at 65.
            opacitySlider.setValue((int) (defaultOpacity * 100));
            opacitySlider.setFocusable(false);
            opacitySlider.setPaintTicks(true);
            opacitySlider.setPaintLabels(true);
            // Forwards to opacitySlider_stateChanged, which only updates the label during a drag
            // and applies the value on release.
            opacitySlider.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    opacitySlider_stateChanged(e);
                }
            });

            opacityLabel.setHorizontalAlignment(SwingConstants.LEFT);
            opacityLabel.setBounds(10, 44, 100, 16);

            updateOpacityLabel(opacitySlider.getValue());

            // BLUR
            // Create the label table
            ht = new Hashtable<>();
            // Named blur stops at 2, 11 and 20 match the range and tick spacing set below.
            ht.put(new Integer(2), new JLabel(Res.get("ShadowPropertiesDialog.None")));
            ht.put(new Integer(11), new JLabel(Res.get("ShadowPropertiesDialog.Medium")));
            ht.put(new Integer(20), new JLabel(Res.get("ShadowPropertiesDialog.Full")));

            blurSlider.setOrientation(JSlider.HORIZONTAL);
            // Spacing 9 from a minimum of 2 places major ticks at 2, 11 and 20, matching the label
            // table.
            blurSlider.setMajorTickSpacing(9);
            blurSlider.setMinorTickSpacing(1);
            blurSlider.setLabelTable(ht);
            blurSlider.setBounds(4, 149, 200, 50);
            blurSlider.setFocusable(false);
            // Range 2 to 20 means blur ratios 0.02 to 0.20; setType widens it to 1 to 25 for
            // stamps and embellishments.
            blurSlider.setMaximum(20);
            blurSlider.setMinimum(2);
            blurSlider.setPaintTicks(true);
            blurSlider.setPaintLabels(true);
            blurSlider.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    onBlurSliderChanged(e);
                }
            });

            blurLabel.setHorizontalAlignment(SwingConstants.LEFT);
            blurLabel.setBounds(10, 131, 100, 16);

            // updateBlurLabel reads the label table, which is already set on the slider by this
            // point.
            updateBlurLabel(blurSlider.getValue());

            colorLabel.setHorizontalAlignment(SwingConstants.LEFT);
            colorLabel.setText(Res.get("ShadowPropertiesDialog.Color"));
            colorLabel.setBounds(10, 222, 55, 16);

            // BasicButtonUI, no content fill and opaque painting let the background color show as
            // a plain swatch.
            colorButton.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
            colorButton.setBackground(Color.red);
            colorButton.setBounds(58, 220, 20, 20);
            colorButton.setForeground(Color.red);
            colorButton.setUI(new BasicButtonUI());
            colorButton.setContentAreaFilled(false);
            colorButton.setFocusable(false);
            colorButton.setOpaque(true);
            // The swatch and the Change button both open the same color chooser.
            colorButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    chooseColor();
                }
            });

            changeColorButton.setText(Res.get("ShadowPropertiesDialog.Change"));
            changeColorButton.setBounds(83, 218, 110, 26);
            changeColorButton.setFocusable(false);
            changeColorButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    chooseColor();
                }
            });

            // Focusable so its key listener receives the arrow keys that nudge the shadow.
            previewPanel = new ShadowImagePanel();
            previewPanel.setBounds(216, 35, 217, 178);
            previewPanel.setFocusable(true);

            // Plain 12 point copy of the label's font; every paint later overwrites the text with
            // the live offset.
            Font f = offsetLabel.getFont();
            offsetLabel.setFont(new Font(f.getName(), Font.PLAIN, 12));
            offsetLabel.setText(Res.get("ShadowPropertiesDialog.Pixel offset"));
            offsetLabel.setBounds(216, 216, 218, 16);

            JLabel dragLabel = new JLabel();
            dragLabel.setFont(new Font(f.getName(), Font.PLAIN, 10));
            dragLabel.setText(Res.get("ShadowPropertiesDialog.UseMouseInstructions"));
            dragLabel.setBounds(212, 234, 240, 14);

            applyAllLabel.setText(Res.get("ShadowPropertiesDialog.ApplyToAllPhotos"));
            applyAllLabel.setBounds(15, 276, 290, 15);

            applyToPageBox.setText(Res.get("ShadowPropertiesDialog.OnThisPage"));
            applyToPageBox.setBounds(115, 292, 130, 20);
            applyToPageBox.setFocusable(false);
            // The dialog itself handles all three check boxes; itemStateChanged tells them apart
            // by source.
            applyToPageBox.addItemListener(this);

            applyToAllBox.setText(Res.format("ShadowPropertiesDialog.InThis", Res.get("Common.project")));
            applyToAllBox.setBounds(115, 312, 130, 20);
            applyToAllBox.setFocusable(false);
            applyToAllBox.addItemListener(this);

            enabledBox.setText(Res.get("EnableShadow"));
            enabledBox.setBounds(10, 6, 350, 20);
            enabledBox.setFocusable(false);
            enabledBox.addItemListener(this);

            JPanel seperator1 = new JPanel();
            seperator1.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1));
            seperator1.setBounds(10, 35, 196, 1);

            JPanel seperator2 = new JPanel();
            seperator2.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1));
            seperator2.setBounds(10, 263, 430, 1);

            // Reloads the type's saved defaults through setDefaultShadow.
            JButton resetToDefaultButton = new JButton();
            resetToDefaultButton.setText(Res.get("ResetToDefault"));
            resetToDefaultButton.setBounds(286, 276, 153, 26);
            resetToDefaultButton.setFocusable(false);
            resetToDefaultButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setDefaultShadow();
                }
            });

            saveDefaultButton.setText(Res.get("SaveAsDefault"));
            saveDefaultButton.setBounds(286, 306, 153, 26);
            saveDefaultButton.setFocusable(false);
            // Writes the current values as the type's defaults through saveAsDefaultShadow.
            saveDefaultButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    saveAsDefaultShadow();
                }
            });

            JPanel seperator3 = new JPanel();
            seperator3.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1));
            seperator3.setBounds(10, 341, 430, 1);

            removeButton.setBounds(10, 350, 100, 26);
            removeButton.setText(Res.get("Remove"));
            removeButton.setFocusable(false);
            // Hides the dialog and removes shadows from every object of the current kind.
            removeButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    removeShadows();
                }
            });

            cancelButton.setBounds(259, 350, 90, 26);
            cancelButton.setText(Res.get("Cancel"));
            cancelButton.setFocusable(false);
            cancelButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    cancel();
                }
            });

            okButton.setText(Res.get("OK"));
            okButton.setBounds(356, 350, 83, 26);
            okButton.setFocusable(false);
            okButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    confirm();
                }
            });

            new SetDialogDefault(this, okButton);

            contentPanel.add(previewPanel, null);
            contentPanel.add(opacityLabel, null);
            contentPanel.add(changeColorButton, null);
            contentPanel.add(colorLabel, null);
            contentPanel.add(colorButton);
            contentPanel.add(opacitySlider, null);
            contentPanel.add(offsetLabel, null);
            contentPanel.add(blurSlider, null);
            contentPanel.add(blurLabel, null);
            contentPanel.add(applyAllLabel);
            contentPanel.add(applyToPageBox, null);
            contentPanel.add(applyToAllBox, null);
            contentPanel.add(enabledBox, null);
            contentPanel.add(seperator1);
            contentPanel.add(dragLabel, null);
            contentPanel.add(seperator2);
            contentPanel.add(resetToDefaultButton, null);
            contentPanel.add(saveDefaultButton);
            contentPanel.add(seperator3);
            contentPanel.add(removeButton);
            contentPanel.add(cancelButton);
            contentPanel.add(okButton);

            getContentPane().add(contentPanel, BorderLayout.CENTER);

            // pack sizes the window from the header's height and the content panel's preferred
            // size, then it is centered on the owner.
            pack();
            setLocationRelativeTo(getOwner());
        } catch (Exception exception) {
            // The dialog may be only partly built here, yet construction continues.
            ErrorHandler.handleError(exception);
        }

        // invokeLater defers the work until the constructor has returned, and the new thread keeps
        // file loading off the event thread; setThumbnail then posts the repaint back to it.
        if (object != null) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    Thread t = new Thread(new Runnable() {
                        public void run() {
                            BufferedImage thumb = createThumbnail(object);
                            previewPanel.setThumbnail(thumb);
                        }
                    });
                    t.start();
                }
            });
        }
    }

    /**
     * Fits the object's image into a 125 by 118 box keeping its aspect ratio, loads the thumbnail
     * from the file in the project object folder, then turns it to the nearest quarter turn of the
     * object's rotation. A 400 by 200 image gives ratio 2.0, so the box becomes 125 by 62; a 300
     * by 600 image gives 0.5, so it becomes 59 by 118. On a load failure the error is reported and
     * the dialog disposed, leaving thumb null.
     */
    private BufferedImage createThumbnail(PageObject object) {
        BufferedImage thumb = null;
        if (object instanceof StampObject) {
            StampObject stampObject = (StampObject) object;
            int width = 125, height = 118;
            // The ratio comes from the in-memory image, while the thumbnail pixels come from the
            // file named by the fileName property.
            double ar = (double) stampObject.image.getWidth() / (double) stampObject.image.getHeight();
            if (ar > 1.0) {
                height = (int) (width / ar);
            } else {
                width = (int) (height * ar);
            }
            String fileName = stampObject.getPropertyValue("fileName");
            Project project = ProjectUtils.getCurrentProject(stampObject.getParentComponent());
            File file = new File(project.projUtils.getProjectObjectFolder(), fileName);
            try {
                thumb = ImageToolKit.getThumbnail(file.getAbsolutePath(), width, height);
            } catch (Throwable e) {
                ErrorHandler.handleError(e, Res.get("ShadowPropertiesDialog.UnableToCreateThumbnail"));
                dispose();
            }
        } else if (object instanceof EmbellishObject) {
            EmbellishObject embObject = (EmbellishObject) object;
            int width = 125, height = 118;
            double ar = (double) embObject.image.getWidth() / (double) embObject.image.getHeight();
            if (ar > 1.0)
                height = (int) (width / ar);
            else
                width = (int) (height * ar);
            String fileName = embObject.getPropertyValue("fileName");
            Project project = ProjectUtils.getCurrentProject(embObject.getParentComponent());
            File file = new File(project.projUtils.getProjectObjectFolder(), fileName);
            try {
                // Only this branch clamps: a 2000 by 5 image gives ratio 400 and a height of
                // 125/400 = 0, which becomes 1.
                height = Math.max(height, 1);
                width = Math.max(width, 1);
                thumb = ImageToolKit.getThumbnail(file.getAbsolutePath(), width, height);
            } catch (Throwable e) {
                ErrorHandler.handleError(e, Res.get("ShadowPropertiesDialog.UnableToCreateThumbnail"));
                dispose();
            }
        } else if (object instanceof ImageObject) {
            ImageObject imageObject = (ImageObject) object;
            // When imageModified is set, saveModifiedImage is called before the file below is
            // read.
            if (imageObject.imageModified)
                imageObject.saveModifiedImage();
            int width = 125, height = 118;
            // With no current image the full 125 by 118 box is kept.
            if (imageObject.getCurrentImage() != null) {
                double ar = (double) imageObject.getCurrentImage().getWidth() / (double) imageObject.getCurrentImage().getHeight();
                if (ar > 1.0)
                    height = (int) (width / ar);
                else
                    width = (int) (height * ar);
            }
            String fileName = imageObject.getPropertyValue("fileName");
            File file = null;
            if (fileName != null) {
                Project project = ProjectUtils.getCurrentProject(imageObject.getParentComponent());
                file = new File(project.projUtils.getProjectObjectFolder(), fileName);
            }
            try {
                // Without a file name, or when the file is absent, the thumbnail is a box-sized
                // rectangle filled with templateColor.
                if (file == null || !file.exists()) {
                    thumb = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                    Graphics g = thumb.getGraphics();
                    g.setColor(imageObject.templateColor);
                    g.fillRect(0, 0, width, height);
                } else {
                    // Sub-images are thumbnailed from their subRect region of the file.
                    if (!imageObject.isSubImage)
                        thumb = ImageToolKit.getThumbnail(file.getAbsolutePath(), width, height);
                    else
                        thumb = ImageToolKit.getThumbnail(file.getAbsolutePath(), width, height, imageObject.subRect);

                }
            } catch (Throwable e) {
                ErrorHandler.handleError(e, Res.get("ShadowPropertiesDialog.UnableToCreateThumbnail"));
                dispose();
            }
        }
        // Rotation snaps to quarter turns: 46 to 135 turns right, -135 to -46 turns left, beyond
        // 135 either way turns 180, and -45 to 45 is left as is; for example 90 turns right and
        // 170 turns 180.
        int rotation = object.getPropertyValueInt("rotation");
        if (rotation > 45 && rotation <= 135)
            thumb = RotateImageFilter.processImage(thumb, ImageDefines.ROTATERIGHT);
        else if (rotation < -45 && rotation >= -135)
            thumb = RotateImageFilter.processImage(thumb, ImageDefines.ROTATELEFT);
        else if (rotation > 135 || rotation < -135)
            thumb = RotateImageFilter.processImage(thumb, ImageDefines.ROTATE180);
        return thumb;
    }

    /**
     * Leaves shadowImage untouched; in setType and setDefaultShadow it runs after setShadowOpacity
     * has already cleared the cache, so the next paint picks up the color.
     */
    public void setShadowColor(Color color) {
        shadowColor = color;
        colorButton.setBackground(shadowColor);
        colorButton.setForeground(shadowColor);
    }

    public Color getShadowColor() {
        return shadowColor;
    }

    /**
     * Clears the cache because the embellishment renderer bakes opacity into the shadow image.
     * Moving the slider fires opacitySlider_stateChanged when the value changes, which enables the
     * shadow and stores the truncated percent again, so 0.657 ends as 0.65.
     */
    public void setShadowOpacity(float op) {
        shadowOpacity = op;
        shadowImage = null;
        opacitySlider.setValue((int) (op * 100));
        updateOpacityLabel(opacitySlider.getValue());
        previewPanel.repaint();
    }

    /**
     * Shows whole percents, matching the slider's integer value.
     */
    private void updateOpacityLabel(int value) {
        opacityLabel.setText(Res.get("ShadowPropertiesDialog.OpacityPct") + value + "%");
    }

    /**
     * Looks the value up in the slider's label table: a named stop such as 11 on the default table
     * shows its name after the BlurPct prefix, while any other value such as 7 shows the raw
     * number after the Blur prefix.
     */
    private void updateBlurLabel(int value) {
        Dictionary<?, ?> dic = blurSlider.getLabelTable();
        JLabel label = (JLabel) dic.get(value);
        if (label != null)
            blurLabel.setText(Res.get("ShadowPropertiesDialog.BlurPct") + label.getText());
        else
            blurLabel.setText(Res.get("ShadowPropertiesDialog.Blur") + value);
    }

    public float getShadowOpacity() {
        return shadowOpacity;
    }

    /**
     * setSelected fires itemStateChanged when the state changes, which enables or disables the
     * other controls.
     */
    public void setShadowEnabled(boolean enabled) {
        shadowEnabled = enabled;
        enabledBox.setSelected(enabled);
    }

    public boolean getShadowEnabled() {
        return shadowEnabled;
    }

    /**
     * Copies into the existing Point; once the preview has laid out, the next paint recomputes the
     * offset from shadowBounds unless positionPending is set.
     */
    public void setShadowOffset(Point pt) {
        shadowOffset.x = pt.x;
        shadowOffset.y = pt.y;
    }

    /**
     * Returns the live Point that every paint updates, so after the dialog closes it holds the
     * last dragged offset.
     */
    public Point getShadowOffset() {
        return shadowOffset;
    }

    /**
     * Picks the preference keys for the kind, adjusts the labels and blur slider, then loads saved
     * opacity, blur, color and offset, falling back to the injected defaults, black and an offset
     * of 3,4. Text hides the blur controls but still reads the plain blur key.
     */
    public void setType(int type) {
        this.type = type;
        String operation = null;
        String shadowPrefix = "shadow";
        String opacityKey = shadowPrefix + "opacity";
        String blurKey = "blur";
        String colorKey = "shadow";
        String offsetXKey = "offsetx";
        String offsetYKey = "offsety";
        switch (type) {
            case SHADOW_TEXT:
                operation = Res.get("TextObs_low");
                blurSlider.setVisible(false);
                blurLabel.setVisible(false);
                shadowPrefix = "textshadow";
                opacityKey = shadowPrefix + "opacity";
                colorKey = shadowPrefix + "color";
                offsetXKey = "textoffsetx";
                offsetYKey = "textoffsety";
                break;
            case SHADOW_SHAPE:
                operation = Res.get("ShapeObs_low");
                shadowPrefix = "shapeshadow";
                opacityKey = shadowPrefix + "opacity";
                blurKey = shadowPrefix + "blur";
                colorKey = shadowPrefix + "color";
                offsetXKey = shadowPrefix + "offsetx";
                offsetYKey = shadowPrefix + "offsety";
                break;
            case SHADOW_STAMP:
                operation = Res.get("StampObs_low");
                shadowPrefix = "stampshadow";
                opacityKey = shadowPrefix + "opacity";
                blurKey = shadowPrefix + "blur";
                colorKey = shadowPrefix + "color";
                offsetXKey = shadowPrefix + "offsetx";
                offsetYKey = shadowPrefix + "offsety";
            // Stamps fall through to here: the type check keeps the stamp keys and label, and both
            // kinds share the renderer and the 1 to 25 blur range.
            case SHADOW_EMBELLISH:
                if (type == SHADOW_EMBELLISH) {
                    shadowPrefix = "embellshadow";
                    opacityKey = shadowPrefix + "opacity";
                    blurKey = shadowPrefix + "blur";
                    colorKey = shadowPrefix + "color";
                    offsetXKey = shadowPrefix + "offsetx";
                    offsetYKey = shadowPrefix + "offsety";
                    operation = Res.get("EmbellishObs_low");
                }
                // paintEmbellishment draws with this renderer, so these kinds need setType before
                // the preview paints.
                renderer = new ShadowRenderer();
                // Range 1 to 25 with major spacing 12 gives ticks at 1, 13 and 25, matching the
                // labels added next.
                blurSlider.setMinimum(1);
                blurSlider.setMaximum(25);
                blurSlider.setMajorTickSpacing(12);
                blurSlider.setMinorTickSpacing(2);

                Hashtable<Integer, JLabel> ht = new Hashtable<>();
                ht.put(new Integer(blurSlider.getMinimum()), new JLabel(Res.get("ShadowPropertiesDialog.None")));
                ht.put(new Integer(13), new JLabel(Res.get("ShadowPropertiesDialog.Medium")));
                ht.put(new Integer(blurSlider.getMaximum()), new JLabel(Res.get("ShadowPropertiesDialog.Full")));
                blurSlider.setLabelTable(ht);
                break;
            default:
                operation = Res.get("ImageObs_low");
        }
        // Fills the kind name into the AllXXXs text above the apply-to check boxes.
        applyAllLabel.setText(Utility.formatRes("AllXXXs", operation));
        // Preferences hold whole percents as text, so "40" becomes 0.40; text that is not an
        // integer makes Integer.valueOf throw NumberFormatException, which is not caught here.
        String temp = Prefs.getInstance().getProperty(opacityKey);
        if (temp != null)
            setShadowOpacity((float) Integer.valueOf(temp) / 100f);
        else
            setShadowOpacity(defaultOpacity);
        // Blur is also stored as a percent, so "11" becomes 0.11 and slider position 11.
        temp = Prefs.getInstance().getProperty(blurKey);
        if (temp != null)
            setBlurRatio((float) Integer.valueOf(temp) / 100f);
        else
            setBlurRatio(defaultBlur);
        // Color is stored as the Color.getRGB integer; new Color(int) ignores the alpha bits and
        // makes it opaque.
        temp = Prefs.getInstance().getProperty(colorKey);
        if (temp != null)
            setShadowColor(new Color(Integer.valueOf(temp).intValue()));
        else
            setShadowColor(Color.BLACK);
        // Each axis falls back to 3 or 4 on its own when its key is missing.
        Point pt = new Point(3, 4);
        temp = Prefs.getInstance().getProperty(offsetXKey);
        if (temp != null)
            pt.x = Integer.valueOf(temp);
        temp = Prefs.getInstance().getProperty(offsetYKey);
        if (temp != null)
            pt.y = Integer.valueOf(temp);
        setShadowOffset(pt);
    }

    /**
     * Builds a fresh LineObject or ShapeObject matching the argument and copies its properties
     * over; if rotateImage is set the copy also gets unrotateShape.
     */
    public void setShapeObject(ShapeObject so) {
        if (so instanceof LineObject)
            shapeObject = new LineObject(null);
        else
            shapeObject = new ShapeObject(null);
        so.copyPropertiesTo(shapeObject);
        if (shapeObject.getPropertyValueBoolean("rotateImage"))
            shapeObject.setPropertyValueBoolean("unrotateShape", true);
    }

    /**
     * Moving the slider fires onBlurSliderChanged when the value changes, and that calls back here
     * with the clamped value: 0.5 on the 2 to 20 slider becomes position 20 and ratio 0.20.
     */
    public void setBlurRatio(float ratio) {
        blurRatio = ratio;
        blurSlider.setValue((int) (100 * ratio));
        updateBlurLabel(blurSlider.getValue());
        shadowImage = null;
    }

    public float getBlurRatio() {
        return blurRatio;
    }

    /**
     * Read by the caller after the dialog closes.
     */
    public boolean getApplyToAll() {
        return applyToAllBox.isSelected();
    }

    public boolean getApplyToPage() {
        return applyToPageBox.isSelected();
    }

    /**
     * Reloads the type's saved defaults using the same keys as setType, but the text fallback
     * offset is 1,2 instead of 3,4. Setting positionPending before the offset makes the repaint
     * queued by setShadowOpacity lay the shadow out again from the reloaded offset.
     */
    public void setDefaultShadow() {
        String temp;
        String shadowPrefix = "shadow";
        String opacityKey = shadowPrefix + "opacity";
        String blurKey = "blur";
        String colorKey = "shadow";
        String offsetXKey = "offsetx";
        String offsetYKey = "offsety";
        Point pt = new Point(3, 4);
        if (type == SHADOW_TEXT) {
            shadowPrefix = "textshadow";
            opacityKey = shadowPrefix + "opacity";
            colorKey = shadowPrefix + "color";
            offsetXKey = "textoffsetx";
            offsetYKey = "textoffsety";
            pt.setLocation(1, 2);
        } else if (type == SHADOW_EMBELLISH || type == SHADOW_STAMP) {
            shadowPrefix = type == SHADOW_STAMP ? "stampshadow" : "embellshadow";
            opacityKey = shadowPrefix + "opacity";
            blurKey = shadowPrefix + "blur";
            colorKey = shadowPrefix + "color";
            offsetXKey = shadowPrefix + "offsetx";
            offsetYKey = shadowPrefix + "offsety";
        } else if (type == SHADOW_SHAPE) {
            shadowPrefix = "shapeshadow";
            opacityKey = shadowPrefix + "opacity";
            blurKey = shadowPrefix + "blur";
            colorKey = shadowPrefix + "color";
            offsetXKey = shadowPrefix + "offsetx";
            offsetYKey = shadowPrefix + "offsety";
        }

        temp = Prefs.getInstance().getProperty(opacityKey);
        if (temp != null)
            setShadowOpacity((float) Integer.valueOf(temp) / 100f);
        else
            setShadowOpacity(defaultOpacity);
        temp = Prefs.getInstance().getProperty(blurKey);
        if (temp != null)
            setBlurRatio((float) Integer.valueOf(temp) / 100f);
        else
            setBlurRatio(defaultBlur);
        temp = Prefs.getInstance().getProperty(colorKey);
        if (temp != null)
            setShadowColor(new Color(Integer.valueOf(temp).intValue()));
        else
            setShadowColor(Color.black);
        temp = Prefs.getInstance().getProperty(offsetXKey);
        if (temp != null)
            pt.x = Integer.valueOf(temp);
        temp = Prefs.getInstance().getProperty(offsetYKey);
        if (temp != null)
            pt.y = Integer.valueOf(temp);
        // Without this the next paint would recompute shadowOffset from the old shadowBounds and
        // lose the reloaded values.
        positionPending = true;
        setShadowOffset(pt);
        setShadowEnabled(true);
    }

    /**
     * Writes the current settings under the keys setType and setDefaultShadow read, as whole
     * percents and a getRGB integer; opacity 0.4 is stored as "40". Text skips the blur key since
     * its blur controls are hidden.
     */
    public void saveAsDefaultShadow() {
        String shadowPrefix = "shadow";
        String opacityKey = shadowPrefix + "opacity";
        String blurKey = "blur";
        String colorKey = "shadow";
        String offsetXKey = "offsetx";
        String offsetYKey = "offsety";
        if (type == SHADOW_TEXT) {
            shadowPrefix = "textshadow";
            opacityKey = shadowPrefix + "opacity";
            colorKey = shadowPrefix + "color";
            offsetXKey = "textoffsetx";
            offsetYKey = "textoffsety";
        } else if (type == SHADOW_EMBELLISH || type == SHADOW_STAMP) {
            shadowPrefix = type == SHADOW_STAMP ? "stampshadow" : "embellshadow";
            opacityKey = shadowPrefix + "opacity";
            blurKey = shadowPrefix + "blur";
            colorKey = shadowPrefix + "color";
            offsetXKey = shadowPrefix + "offsetx";
            offsetYKey = shadowPrefix + "offsety";
        } else if (type == SHADOW_SHAPE) {
            shadowPrefix = "shapeshadow";
            opacityKey = shadowPrefix + "opacity";
            blurKey = shadowPrefix + "blur";
            colorKey = shadowPrefix + "color";
            offsetXKey = shadowPrefix + "offsetx";
            offsetYKey = shadowPrefix + "offsety";
        }

        // Truncates to a whole percent, matching how setType divides the stored value by 100.
        Integer val = new Integer((int) (getShadowOpacity() * 100));
        Prefs.getInstance().setProperty(opacityKey, String.valueOf(val.intValue()));
        if (type != SHADOW_TEXT) {
            val = new Integer((int) (getBlurRatio() * 100));
            Prefs.getInstance().setProperty(blurKey, String.valueOf(val.intValue()));
        }
        Color color = getShadowColor();
        Prefs.getInstance().setProperty(colorKey, String.valueOf(color.getRGB()));
        // The offset is the live value the last paint computed from the dragged position.
        Point pt = getShadowOffset();
        Prefs.getInstance().setProperty(offsetXKey, String.valueOf(pt.x));
        Prefs.getInstance().setProperty(offsetYKey, String.valueOf(pt.y));
    }

    /**
     * During a drag only the label moves; on release the shadow is enabled and the value applied,
     * so 40 becomes opacity 0.40 with a cleared cache and repaint.
     */
    public void opacitySlider_stateChanged(ChangeEvent e) {
        JSlider source = (JSlider) e.getSource();
        if (!source.getValueIsAdjusting()) {
            setShadowEnabled(true);
            setShadowOpacity((float) source.getValue() / 100f);
        } else {
            updateOpacityLabel(source.getValue());
        }
    }

    /**
     * Hides rather than disposes, so the caller can still read the getters after the modal
     * setVisible call returns.
     */
    final void confirm() {
        success = true;
        setVisible(false);
    }

    /**
     * Leaves success false so the caller discards the settings.
     */
    final void cancel() {
        setVisible(false);
    }

    /**
     * Hides the dialog, then on a later event the main dialog's commander removes shadows for the
     * class that matches the type; success stays false.
     */
    final void removeShadows() {
        setVisible(false);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Class<? extends PageObject> clazz = null;
                switch (type) {
                    case SHADOW_TEXT:
                        clazz = TextObject.class;
                        break;
                    case SHADOW_SHAPE:
                        clazz = ShapeObject.class;
                        break;
                    case SHADOW_STAMP:
                        clazz = StampObject.class;
                        break;
                    case SHADOW_EMBELLISH:
                        clazz = EmbellishObject.class;
                        break;
                    case SHADOW_IMAGE:
                        clazz = ImageObject.class;
                        break;
                }
                Builder.mainDialog.getCommander().doRemoveShadows(clazz);
            }
        });

    }

    /**
     * Shows a wait cursor only while the chooser is built, then reads its color after setVisible
     * returns; a null color leaves everything unchanged.
     */
    final void chooseColor() {
        this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        MMColorChooser bipcc = new MMColorChooser(this, Res.get("ShadowPropertiesDialog.ShadowColor"), shadowColor,
                null);
        this.setCursor(Cursor.getDefaultCursor());
        bipcc.setVisible(true);
        Color newColor = bipcc.getColor();
        if (newColor != null) {
            setShadowEnabled(true);
            colorButton.setBackground(newColor);
            colorButton.setForeground(newColor);
            shadowColor = newColor;
            // Clearing the cache makes the next paint rebuild the shadow in the new color.
            shadowImage = null;
            previewPanel.repaint();
        }
    }

    /**
     * Handles drags like the opacity slider, turning the released value into a ratio kept within
     * 0.01 to 1, so 25 becomes 0.25. The preview repaints on every event, drag or release.
     */
    final void onBlurSliderChanged(ChangeEvent e) {
        JSlider source = (JSlider) e.getSource();
        if (!source.getValueIsAdjusting()) {
            setShadowEnabled(true);
            int value = source.getValue();
            float ratio = 0;
            ratio = (float) value / 100f;
            if (ratio <= 0.0f)
                ratio = 0.01f;
            if (ratio > 1.0f)
                ratio = 1.0f;
            setBlurRatio(ratio);
        } else {
            updateBlurLabel(source.getValue());
        }
        previewPanel.repaint();
    }

    /**
     * Confirms the apply-to-all choices and enables or disables the controls
     * with the shadow check box.
     * 
     * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
     */
    public void itemStateChanged(ItemEvent e) {

        // Checking either apply-to box asks the user to confirm, because the change cannot be
        // undone; declining unchecks it, and that second event skips the prompt since the box is
        // no longer selected.
        if (e.getSource() == applyToPageBox || e.getSource() == applyToAllBox) {
            if (((JCheckBox) e.getSource()).isSelected()) {
                // This local shadows the type field; the switch reads this.type to name the kind.
                String type = null;
                switch (this.type) {
                    case SHADOW_TEXT:
                        type = Res.get("TextObs_low");
                        break;
                    case SHADOW_SHAPE:
                        type = Res.get("ShapeObs_low");
                        break;
                    case SHADOW_EMBELLISH:
                        type = Res.get("EmbellishObs_low");
                        break;
                    case SHADOW_STAMP:
                        type = Res.get("StampObs_low");
                        break;
                    default:
                        type = Res.get("ImageObs_low");
                }
                MsgDlgWithCheckBox dialog = new MsgDlgWithCheckBox(this,
                        Utility.formatRes("ShadowNotUndoable", type), "shadowApplyToAllNotUndoable");
                if (!dialog.ok)
                    ((JCheckBox) e.getSource()).setSelected(false);
            }
        } else if (e.getSource() == enabledBox) {
            // Also reached through setShadowEnabled, so dragging or recoloring re-enables these
            // controls.
            if (enabledBox.isSelected()) {
                shadowEnabled = true;
                opacitySlider.setEnabled(true);
                changeColorButton.setEnabled(true);
                colorButton.setEnabled(true);
                blurSlider.setEnabled(true);
                applyToPageBox.setEnabled(true);
                applyToAllBox.setEnabled(true);
                saveDefaultButton.setEnabled(true);
            } else {
                shadowEnabled = false;
                opacitySlider.setEnabled(false);
                changeColorButton.setEnabled(false);
                colorButton.setEnabled(false);
                blurSlider.setEnabled(false);
                applyToPageBox.setEnabled(false);
                applyToAllBox.setEnabled(false);
                saveDefaultButton.setEnabled(false);
            }
            contentPanel.repaint();
        }

    }

    /**
     * Draws the object with its shadow and lets the user move the shadow by mouse or arrow keys.
     * originBounds marks where the object sits and shadowBounds where the shadow sits; boundRect
     * keeps them at most 25 pixels apart on each axis, and each paint writes the difference into
     * the dialog's shadowOffset.
     */
    public class ShadowImagePanel extends JPanel implements MouseListener, MouseMotionListener {
        /**
         * Text outline in panel coordinates, set only when paintText lays out and reused on later
         * text paints.
         */
        private Shape shape;
        /**
         * Sample word in 80 point Arial used for text previews.
         */
        private TextLayout textLayout;
        /**
         * Vector from the press point to the shadow's corner, so dragging moves the shadow without
         * jumping it to the cursor.
         */
        private Point dragOffset = new Point();
        /**
         * Null until the first paint lays out, so the mouse and key handlers check it first.
         */
        Rectangle shadowBounds;
        /**
         * Set while dragging; only paintText draws the frame.
         */
        private boolean showingFrame = false;

        private boolean dragging = false;
        private BufferedImage thumbnail = null;
        private Rectangle originBounds;

        public ShadowImagePanel() {
            super();
            textLayout = new TextLayout("TeXt", new Font("Arial", Font.PLAIN, 80),
                    new FontRenderContext(null, false, false));
            addMouseListener(this);
            addMouseMotionListener(this);
            // Each arrow key nudges the shadow by one pixel, then boundRect clamps it.
            addKeyListener(new KeyAdapter() {
                @Override
                public final void keyPressed(KeyEvent e) {
                    int code = e.getKeyCode();
                    // Before the first paint there is nothing to move.
                    if (shadowBounds == null)
                        return;

                    switch (code) {
                        case KeyEvent.VK_UP:
                            shadowBounds.y -= 1;
                            break;
                        case KeyEvent.VK_DOWN:
                            shadowBounds.y += 1;
                            break;
                        case KeyEvent.VK_LEFT:
                            shadowBounds.x -= 1;
                            break;
                        case KeyEvent.VK_RIGHT:
                            shadowBounds.x += 1;
                            break;
                    }
                    boundRect();
                    repaint();
                }
            });
        }

        /**
         * Clears to white, then picks the painter by type; image, stamp and embellishment wait for
         * their thumbnail, and any other type paints text.
         */
        @Override
        public void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g;
            g2.setColor(Color.white);
            g2.fillRect(0, 0, getWidth(), getHeight());
            if (type == SHADOW_IMAGE) {
                if (thumbnail != null)
                    paintImage(g2);
            } else if (type == SHADOW_EMBELLISH) {
                if (thumbnail != null)
                    paintEmbellishment(g2);
            } else if (type == SHADOW_STAMP) {
                if (thumbnail != null)
                    paintEmbellishment(g2);
            } else if (type == SHADOW_SHAPE) {
                paintShape(g2);
            } else {
                paintText(g2);

            }

        }

        /**
         * Centers the thumbnail and builds the shadow as a thumbnail-sized rectangle in
         * shadowColor with a 20 pixel clear margin, box-blurred with a square kernel of
         * blurRatio*100 pixels. A ratio of 0.11 gives an 11 by 11 kernel, each weight 1/121.
         */
        public void paintImage(Graphics2D g2) {
            int width = getWidth();
            int height = getHeight();
            int x = (width - thumbnail.getWidth()) / 2;
            int y = (height - thumbnail.getHeight()) / 2;
            // shadowImage is a cache; it is rebuilt only when it is null. setBlurRatio,
            // setShadowOpacity and chooseColor clear it, while opacity is applied here through the
            // composite at draw time.
            if (shadowImage == null) {
                // ConvolveOp zeroes pixels within half a kernel of the image edge by default, so
                // the margin keeps a kernel of up to 40 pixels from eating the rectangle.
                int offset = 20;
                int wid = thumbnail.getWidth() + offset * 2;
                int hit = thumbnail.getHeight() + offset * 2;
                BufferedImage bufferedImage = new BufferedImage(wid, hit, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g2d = (Graphics2D) bufferedImage.getGraphics();
                g2d.setColor(shadowColor);
                g2d.fillRect(offset, offset, thumbnail.getWidth(), thumbnail.getHeight());
                int kernelSize = (int) (blurRatio * 100.0);
                float[] data = new float[kernelSize * kernelSize];
                for (int i = 0; i < data.length; i++)
                    data[i] = 1.0f / data.length;
                Kernel kernel = new Kernel(kernelSize, kernelSize, data);
                ConvolveOp op = new ConvolveOp(kernel);
                shadowImage = op.filter(bufferedImage, null);
            }

            // For a 125 by 62 thumbnail in a 217 by 178 panel, the origin is (46,58) and an offset
            // of 3,4 puts the shadow at (49,62).
            if (positionPending) {
                originBounds = new Rectangle(x, y, thumbnail.getWidth(), thumbnail.getHeight());
                shadowBounds = new Rectangle(x + shadowOffset.x, y + shadowOffset.y, thumbnail.getWidth(),
                        thumbnail.getHeight());
                positionPending = false;
            }
            Composite oldComposite = g2.getComposite();
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, shadowOpacity));
            // Recomputing from the rectangles each paint feeds drags and key nudges back into
            // shadowOffset; a shadowBounds.x of 49 against an origin of 46 gives 3.
            shadowOffset.x = -(originBounds.x - shadowBounds.x);
            shadowOffset.y = -(originBounds.y - shadowBounds.y);

            // The target size equals the padded image size, and the 20 pixel shift lines the
            // rectangle up with shadowBounds.
            if (shadowEnabled)
                g2.drawImage(shadowImage, shadowBounds.x - 20, shadowBounds.y - 20, shadowBounds.width + 40,
                        shadowBounds.height + 40, null);
            g2.setComposite(oldComposite);
            // Drawn after the composite is restored, so the thumbnail is fully opaque over its
            // shadow.
            g2.drawImage(thumbnail, x, y, null);

            offsetLabel.setText(Utility.buildString(Res.get("ShadowOffsetLbl"), String.valueOf(shadowOffset.x),
                    String.valueOf(shadowOffset.y)));

        }

        public void paintEmbellishment(Graphics2D g2) {
            // A thumbnail without alpha has no outline to shade, so it gets the rectangle shadow
            // instead.
            if (!thumbnail.getColorModel().hasAlpha()) {
                paintImage(g2);
                return;
            }
            int width = getWidth();
            int height = getHeight();
            int x = (width - thumbnail.getWidth()) / 2;
            int y = (height - thumbnail.getHeight()) / 2;
            if (shadowImage == null) {
                // ShadowRenderer builds the shadow from the thumbnail's alpha with size
                // blurRatio*100, opacity and color; opacity is baked in here, which is why
                // setShadowOpacity clears the cache.
                int blurRadius = (int) (100 * getBlurRatio());
                ShadowPropertiesDialog.this.renderer.setSize(blurRadius);
                ShadowPropertiesDialog.this.renderer.setOpacity(getShadowOpacity());
                ShadowPropertiesDialog.this.renderer.setColor(getShadowColor());
                shadowImage = ShadowPropertiesDialog.this.renderer.createShadow(thumbnail);
            }

            if (positionPending) {
                originBounds = new Rectangle(x, y, thumbnail.getWidth(), thumbnail.getHeight());
                shadowBounds = new Rectangle(x + shadowOffset.x, y + shadowOffset.y, thumbnail.getWidth(),
                        thumbnail.getHeight());
                positionPending = false;
            }
            Composite oldComposite = g2.getComposite();
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, shadowOpacity));
            shadowOffset.x = -(originBounds.x - shadowBounds.x);
            shadowOffset.y = -(originBounds.y - shadowBounds.y);

            // The renderer pads its result by the blur size on each side, so shifting by that size
            // lines the shadow up with shadowBounds; a ratio of 0.13 shifts it by 13.
            if (shadowEnabled)
                g2.drawImage(shadowImage, shadowBounds.x - (int) (getBlurRatio() * 100),
                        shadowBounds.y - (int) (getBlurRatio() * 100), shadowImage.getWidth(), shadowImage.getHeight(),
                        null);
            g2.setComposite(oldComposite);
            g2.drawImage(thumbnail, x, y, null);

            offsetLabel.setText(Utility.buildString(Res.get("ShadowOffsetLbl"), String.valueOf(shadowOffset.x),
                    String.valueOf(shadowOffset.y)));

        }

        /**
         * Scales the shape's boundary to 75 percent of the panel keeping its proportions, then
         * blurs a panel-sized image with the shape filled in shadowColor and draws it shifted by
         * the offset.
         */
        public void paintShape(Graphics2D g2) {
            Shape shape;

            if (positionPending) {
                Rectangle r = shapeObject.getBoundary();
                // A 200 by 100 boundary in a 217 by 178 panel gives min(0.814, 1.335) = 0.814, so
                // 162 by 81 placed at (27,48).
                float ratio = Math.min((float) getWidth() * 0.75f / (float) r.width,
                        (float) getHeight() * 0.75f / (float) r.height);
                int x = (getWidth() - (int) (r.width * ratio)) / 2;
                int y = (getHeight() - (int) (r.height * ratio)) / 2;
                originBounds = new Rectangle(x, y, (int) (r.width * ratio), (int) (r.height * ratio));
                // After this getShape returns the outline in panel coordinates.
                shapeObject.setBoundary(originBounds);
                // Turns off the copy's own shadow property so it does not add to the preview
                // shadow.
                shapeObject.setPropertyValueBoolean("shadow", false);
                shadowBounds = new Rectangle(originBounds.x + shadowOffset.x, originBounds.y + shadowOffset.y,
                        originBounds.width, originBounds.height);
                positionPending = false;
            }

            shape = shapeObject.getShape();
            if (shadowImage == null) {
                int wid = getWidth();
                int hit = getHeight();
                BufferedImage bufferedImage = new BufferedImage(wid, hit, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g2d = (Graphics2D) bufferedImage.getGraphics();
                g2d.setColor(shadowColor);
                g2d.fill(shape);
                int kernelSize = (int) (blurRatio * 100.0);
                float[] data = new float[kernelSize * kernelSize];
                for (int i = 0; i < data.length; i++)
                    data[i] = 1.0f / data.length;
                Kernel kernel = new Kernel(kernelSize, kernelSize, data);
                ConvolveOp op = new ConvolveOp(kernel);
                shadowImage = op.filter(bufferedImage, null);
            }
            Composite oldComposite = g2.getComposite();
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, shadowOpacity));
            shadowOffset.x = -(originBounds.x - shadowBounds.x);
            shadowOffset.y = -(originBounds.y - shadowBounds.y);
            // The shadow image already holds the shape at its origin, so drawing it at the offset
            // puts it at shadowBounds.
            if (shadowEnabled)
                g2.drawImage(shadowImage, shadowOffset.x, shadowOffset.y, null);
            g2.setComposite(oldComposite);
            // The shape itself is shown in plain red.
            g2.setPaint(Color.red);
            g2.fill(shape);
            offsetLabel.setText(Utility.buildString(Res.get("ShadowOffsetLbl"), String.valueOf(shadowOffset.x),
                    String.valueOf(shadowOffset.y)));

        }

        /**
         * Builds the shadow from the sample text's outline with a 12 pixel margin and a fixed 6 by
         * 6 blur, since text has no blur control. On layout the outline is translated so it sits
         * about centered in the panel.
         */
        public void paintText(Graphics2D g2) {
            AffineTransform transform;
            // TextLayout outlines start at the baseline, so their bounds begin above it with a
            // negative y.
            Rectangle stringBounds = textLayout.getOutline(null).getBounds();

            if (shadowImage == null) {
                Shape outline = textLayout.getOutline(null);
                Rectangle outlineBounds = outline.getBounds();
                BufferedImage shadowImageCreator = new BufferedImage(outlineBounds.width + 24,
                        outlineBounds.height + 24, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g2d = (Graphics2D) shadowImageCreator.getGraphics();
                int bulbWidth, bulbHeight;
                bulbWidth = shadowImageCreator.getWidth();
                bulbHeight = shadowImageCreator.getHeight();

                g2d.setColor(shadowColor);
                // Shifts the outline's corner to (12,12), half of the 24 pixels of padding.
                g2d.translate(-outlineBounds.x + (bulbWidth - outlineBounds.width) / 2,
                        -outlineBounds.y + (bulbHeight - outlineBounds.height) / 2);
                g2d.fill(outline);
                // Half the kernel is 3 pixels, well inside the 12 pixel margin, so the edge
                // zero-fill does not clip the text.
                int kernelSize = 6;
                float[] data = new float[kernelSize * kernelSize];
                for (int i = 0; i < data.length; i++)
                    data[i] = 1.0f / data.length;
                Kernel kernel = new Kernel(kernelSize, kernelSize, data);
                ConvolveOp op = new ConvolveOp(kernel);
                shadowImage = op.filter(shadowImageCreator, null);
            }

            if (positionPending) {
                transform = new AffineTransform();
                // Adding the text height to the centered top moves the baseline down so the
                // outline appears near the middle.
                transform.translate((getWidth() - stringBounds.getWidth()) / 2.0 - 1,
                        ((getHeight() - stringBounds.getHeight()) / 2.0) + stringBounds.height);
                shape = textLayout.getOutline(transform);
                originBounds = shape.getBounds().getBounds();
                shadowBounds = new Rectangle(shape.getBounds().x + shadowOffset.x,
                        shape.getBounds().y + shadowOffset.y, (int) stringBounds.getWidth(),
                        (int) stringBounds.getHeight());
                positionPending = false;
            }

            Composite oldComposite = g2.getComposite();
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, shadowOpacity));
            // The 12 pixel shift cancels the margin, placing the blurred text at shadowBounds.
            if (shadowEnabled)
                g2.drawImage(shadowImage, shadowBounds.x - 12, shadowBounds.y - 12, null);

            g2.setComposite(oldComposite);
            g2.setColor(Color.red);
            g2.fill(shape);
            // Measured against the current outline bounds rather than originBounds.
            shadowOffset.x = -(shape.getBounds().x - shadowBounds.x);
            shadowOffset.y = -(shape.getBounds().y - shadowBounds.y);
            offsetLabel.setText(Utility.buildString(Res.get("ShadowOffsetLbl"), String.valueOf(shadowOffset.x),
                    String.valueOf(shadowOffset.y)));
            if (showingFrame) {
                g2.setColor(Color.black);
                g2.drawRect(shadowBounds.x, shadowBounds.y, shadowBounds.width, shadowBounds.height);
            }

        }

        /**
         * Keeps the grab point: shadow x 49 pressed at 60 gives a drag offset of -11, and applying
         * it returns x to 49, so pressing only enables the shadow and shows the frame.
         */
        public void mousePressed(MouseEvent me) {
            if (shadowBounds == null)
                return;
            Point pt = me.getPoint();
            dragOffset.x = shadowBounds.x - pt.x;
            dragOffset.y = shadowBounds.y - pt.y;
            pt.translate(dragOffset.x, dragOffset.y);
            shadowBounds.x = pt.x;
            shadowBounds.y = pt.y;
            setShadowEnabled(true);
            boundRect();
            showingFrame = true;
            dragging = true;

            repaint();
        }

        public void mouseDragged(MouseEvent me) {
            // Moves the shadow with the cursor using the press offset; dragging to x 70 gives 59
            // before clamping.
            if (dragging) {
                Point pt = me.getPoint();
                pt.translate(dragOffset.x, dragOffset.y);
                shadowBounds.x = pt.x;
                shadowBounds.y = pt.y;
            }
            boundRect();
            repaint();
        }

        public void mouseReleased(MouseEvent me) {
            // Sets the final position, then clears the drag state so the frame disappears.
            if (dragging) {
                Point pt = me.getPoint();

                pt.translate(dragOffset.x, dragOffset.y);
                shadowBounds.x = pt.x;
                shadowBounds.y = pt.y;

                dragging = false;
                showingFrame = false;
            }
            boundRect();
            repaint();
        }

        public void mouseMoved(MouseEvent me) {
        }

        public void mouseExited(MouseEvent me) {
        }

        public void mouseEntered(MouseEvent me) {
        }

        public void mouseClicked(MouseEvent me) {
        }

        /**
         * Clamps each axis to within 25 pixels of the origin; with an origin x of 46, an x of 80
         * becomes 71. Offsets therefore stay between -25 and 25.
         */
        public void boundRect() {
            final Rectangle origin = originBounds;
            if (shadowBounds == null || origin == null)
                return;
            if (shadowBounds.x < origin.x - 25)
                shadowBounds.x = origin.x - 25;
            if (shadowBounds.x > origin.x + 25)
                shadowBounds.x = origin.x + 25;
            if (shadowBounds.y < origin.y - 25)
                shadowBounds.y = origin.y - 25;
            if (shadowBounds.y > origin.y + 25)
                shadowBounds.y = origin.y + 25;
        }

        /**
         * Called from the thumbnail thread in buildUi; off the event thread the repaint is posted
         * through invokeLater.
         */
        public void setThumbnail(BufferedImage thumb) {
            this.thumbnail = thumb;
            if (!SwingUtilities.isEventDispatchThread()) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        repaint();
                    }
                });
            } else {
                repaint();
            }
        }
    }
}
