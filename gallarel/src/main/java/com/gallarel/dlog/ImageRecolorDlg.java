/*
 * Modal dialog that previews a page object's image tinted with a chosen color and hands that color
 * back to its caller. The constructor builds the layout and packs it. It then loads the image
 * named by the object's "fileName" property from the project object folder and fits it into the
 * preview panel. Picking a palette cell or a chooser color stores it in currentColor and repaints,
 * and the preview panel filters the unchanged source image on every paint. After the dialog
 * closes, the caller reads success, which only OK sets, and getChosenColor.
 */
package com.gallarel.dlog;

import com.gallarel.framework.ui.FadeDialog;
import com.gallarel.model.BackgroundObject;
import com.gallarel.model.EmbellishObject;
import com.gallarel.model.PageObject;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.ProjectUtils;
import com.gallarel.model.image.ColorFilter;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;
import com.gallarel.util.SetDialogDefault;
import com.gallarel.util.Settings;
import com.gallarel.util.Utility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicButtonUI;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

public class ImageRecolorDlg extends FadeDialog {

    /**
     * Default palette string, filled in by the resource injector at the start of jbInit; tokens
     * are separated by "|", and "BLANK" marks an empty cell.
     */
    @InjectedResource(key = "CustomColorPanel.customColors")
    private String customColors;

    //Top Panel Staff
    private JPanel topPanel = new JPanel();

    private ImagePanel imagePanel;
    private JScrollPane scrollPane;
    private JPanel colorPalette = new JPanel();

    private JButton colorSwatch = new JButton();
    private JButton colorBtn = new JButton();

    //Bottom Panel Staff
    private JButton okBtn = new JButton();
    private JButton cancelBtn = new JButton();

    private PageObject original;
    /**
     * Source image, null when the file property is absent or the file does not exist; filtered
     * copies are never stored back here, so repeated color changes don't stack.
     */
    private BufferedImage image;
    /**
     * Set only by centerImage, so it stays null when no image was loaded; painting skips it then
     * because image is null too.
     */
    private Rectangle imageRect;
    /**
     * Null until a color is picked or set; while null the preview shows the image unfiltered.
     */
    private Color currentColor;

    /**
     * Becomes true only through OK; Cancel leaves it false.
     */
    public boolean success = false;

    public ImageRecolorDlg(Frame parent, PageObject object) {
        super(parent);
        original = object;
        try {
            jbInit();
            // pack runs before centerImage so the preview panel already has its laid-out width and
            // height, which the fitting loop compares against.
            pack();

            // Without a file name iFile stays null and no image is loaded.
            String fileName = original.getPropertyValue("fileName");
            File iFile = null;
            if(fileName != null) {
                ProjectComponent pc = original.getParentComponent();
                ProjectUtils pUtils = ProjectUtils.getCurrentProject(pc).projUtils;
                String path = pUtils.getProjectObjectFolder();
                iFile = new File(path, fileName);
            }
            if (iFile != null && iFile.exists()) {
                image = ImageToolKit.loadImage(iFile.getAbsolutePath(), 2);
                centerImage();
            }

        } catch (Exception e) {
            ErrorHandler.logError(e);
        }
    }

    private void jbInit() throws Exception {
        //inject resources
        ResourceInjector.get().inject(this);

        Box vBox = Box.createVerticalBox();
        Box hBox = Box.createHorizontalBox();

        setModal(true);
        setResizable(false);
        setSize(new Dimension(410, 380));

        if (original instanceof EmbellishObject) {
            setTitle("Recolor Embellishment");
        } else if (original instanceof BackgroundObject) {
            setTitle("Recolor Background");
        } else {
            setTitle("Recolor Photo");
        }

        //set dialog size
        Rectangle screenSize = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        Rectangle r = original.getBoundary();

        Dimension paletteSize = new Dimension(85, 100);
        // Preview area is the object's boundary plus a 20 px margin, at least 400 by 300; its
        // height is capped so it, the 100 px palette strip and 95 px for buttons and spacing fit
        // on screen. Example: a 600 by 900 boundary on a screen 800 high gives 620 by 920, then
        // 800 - 195 = 605.
        Dimension dlgSize = new Dimension(Math.max(r.width + 20, 400), Math.max(r.height + 20, 300));
        if (dlgSize.height + paletteSize.height + 95 > screenSize.height) {
            dlgSize.height = screenSize.height - (paletteSize.height + 95);
        }

        ////////////////////
        //SETUP TOP PANEL
        ////////////////////
        imagePanel = new ImagePanel();
        imagePanel.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
        // Equal minimum, maximum and preferred sizes keep the layout from stretching or squeezing
        // the preview.
        imagePanel.setMaximumSize(dlgSize);
        imagePanel.setMinimumSize(dlgSize);
        imagePanel.setPreferredSize(dlgSize);
        imagePanel.setFocusable(true);

        //////////////////////////////////////////
        //Color components
        colorSwatch.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
        // toolPalette uses a null layout, so these bounds place the swatch and button directly
        // inside its 85 by 100 area.
        colorSwatch.setBounds(22, 0, 40, 40);
        colorSwatch.setUI(new BasicButtonUI());
        colorSwatch.setContentAreaFilled(false);
        colorSwatch.setFocusable(false);
        colorSwatch.setOpaque(true);
        // Clicking the swatch opens the same chooser as the More... button.
        colorSwatch.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(ActionEvent e) {
                colorBtn_actionPerformed(e);
            }
        });

        colorBtn.setText("More...");
        colorBtn.setBounds(0, 75, 84, 24);
        colorBtn.setFocusable(false);
        colorBtn.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(ActionEvent e) {
                colorBtn_actionPerformed(e);
            }
        });

        //////////////////////////////////////////
        //OK/Cancel panel
        //////////////////////////////////////////

        cancelBtn.setText(Res.get("Cancel"));
        cancelBtn.setFocusable(false);

        cancelBtn.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        });

        okBtn.setText(Res.get("OK"));
        okBtn.setFocusable(false);

        okBtn.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(ActionEvent e) {
                success = true;
                setVisible(false);
            }
        });

        Utility.equalSizes(new JButton[]{cancelBtn, okBtn});

        //make this the default button
        new SetDialogDefault(this, okBtn);

        //////////////////

        scrollPane = new JScrollPane(imagePanel);
        topPanel.add(scrollPane);

        JPanel toolPalette = new JPanel(null);
        toolPalette.setPreferredSize(paletteSize);
        toolPalette.setMinimumSize(paletteSize);
        toolPalette.setMaximumSize(paletteSize);

        toolPalette.add(colorSwatch);
        toolPalette.add(colorBtn);

        Box toolBox = Box.createHorizontalBox();
        toolBox.add(Box.createHorizontalStrut(8));
        toolBox.add(Box.createHorizontalGlue());
        toolBox.add(toolPalette);
        toolBox.add(Box.createHorizontalStrut(8));
        toolBox.add(colorPalette);
        toolBox.add(Box.createHorizontalGlue());

        hBox.add(Box.createHorizontalStrut(8), null);
        hBox.add(Box.createHorizontalGlue(), null);
        hBox.add(cancelBtn, null);
        hBox.add(Box.createHorizontalStrut(8), null);
        hBox.add(okBtn, null);
        hBox.add(Box.createHorizontalStrut(8), null);

        // Built once here and rebuilt after each use of the chooser.
        fillColorPalette();

        vBox.add(Box.createVerticalStrut(4));
        vBox.add(toolBox);
        vBox.add(Box.createVerticalStrut(4));
        vBox.add(hBox, null);
        vBox.add(Box.createVerticalStrut(8));

        getContentPane().add(topPanel, BorderLayout.CENTER);
        getContentPane().add(vBox, BorderLayout.SOUTH);
    }

    private void centerImage() {
        imageRect = original.getBoundary();
        // A zero-size boundary falls back to the full canvas size.
        if (imageRect.width == 0 && imageRect.height == 0) {
            imageRect.width = ProjectDefines.CanvasWidth;
            imageRect.height = ProjectDefines.CanvasHeight;
        }
        // With a sub-rectangle, the loaded image's own size replaces the boundary size; this needs
        // image to be non-null, which the constructor ensures.
        if (original.hasSubRect()) { // remake imageRect
            imageRect.width = image.getWidth();
            imageRect.height = image.getHeight();
        }
        // Shrinks both sides by 10/11 per pass until both fit. Example: 500 by 300 in a 400 by 300
        // panel becomes 454 by 272, then 412 by 247, then 374 by 224.
        while (imageRect.width > imagePanel.getWidth() || imageRect.height > imagePanel.getHeight()) {
            imageRect.width = (int) ((float) imageRect.getWidth() * 10f / 11f);
            imageRect.height = (int) ((float) imageRect.getHeight() * 10f / 11f);
        }

        // Centers the fitted rectangle: (400 - 374) / 2 = 13 and (300 - 224) / 2 = 38.
        int x = (imagePanel.getWidth() - imageRect.width) / 2;
        int y = (imagePanel.getHeight() - imageRect.height) / 2;
        imageRect.setLocation(x, y);
    }

    private void fillColorPalette() {
        JPanel colorPanel = new JPanel();
        colorPanel.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 0));
        colorPanel.setLayout(new GridLayout(0, 14, 2, 2));
        if (customColors != null && customColors.length() > 0) {
            // blank entry = |BLANK|
            String prefsColors = Settings.getInstance().getProperty("CustomColorPanel.customColors");
            if (prefsColors == null) {
                prefsColors = customColors;
            }
            // One listener is shared by all cells; it takes the clicked button's background as the
            // new color.
            ActionListener listener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    JButton button = (JButton) e.getSource();
                    Color newColor = button.getBackground();
                    colorSwatch.setBackground(newColor);
                    colorSwatch.setForeground(newColor);
                    currentColor = newColor;
                    imagePanel.repaint();
                }
            };
            Border border1 = BorderFactory.createLineBorder(Color.BLACK, 1);
            Dimension dim = new Dimension(15, 15);
            BasicButtonUI buttonUI = new BasicButtonUI();

            StringTokenizer tokenizer = new StringTokenizer(prefsColors, "|");
            while (tokenizer.hasMoreTokens()) {
                String colorSet = tokenizer.nextToken();
                if ("BLANK".equals(colorSet)) {
                    JPanel blank = new JPanel();
                    blank.setPreferredSize(dim);
                    blank.setOpaque(true);
                    colorPanel.add(blank);
                    continue;
                }
                Color color;
                String name;
                String[] colorParts = Utility.toArray(colorSet);
                // Three parts become red, green and blue with a bracketed name such as
                // "[255,0,0]"; four parts take the fourth as the name; any other count gets a
                // blank cell. Parts must be integers from 0 to 255, otherwise parseInt or the
                // Color constructor throws.
                if (colorParts.length == 3) {
                    color = new Color(Integer.parseInt(colorParts[0]), Integer.parseInt(colorParts[1]), Integer.parseInt(colorParts[2]));
                    name = "[" + colorParts[0] + "," + colorParts[1] + "," + colorParts[2] + "]";
                } else if (colorParts.length == 4) {
                    color = new Color(Integer.parseInt(colorParts[0]), Integer.parseInt(colorParts[1]), Integer.parseInt(colorParts[2]));
                    name = colorParts[3];
                } else {
                    JPanel blank = new JPanel();
                    blank.setPreferredSize(dim);
                    blank.setOpaque(true);
                    colorPanel.add(blank);
                    continue;
                }
                JButton btn = new JButton();
                btn.setUI(buttonUI);
                btn.setBorder(border1);
                btn.setBackground(color);
                btn.setForeground(color);
                btn.setPreferredSize(dim);
                btn.setMinimumSize(dim);
                btn.setMaximumSize(dim);
                btn.setContentAreaFilled(false);
                btn.setFocusable(false);
                btn.setOpaque(true);
                btn.setMargin(new Insets(0, 0, 0, 0));
                btn.addActionListener(listener);
                btn.setToolTipText(name);
                // The same name serves as tooltip and component name.
                btn.setName(name);

                colorPanel.add(btn);
            }

            int count = colorPanel.getComponentCount();
            // Rows for the 14-column grid: 20 cells give round(1.43 + 0.5) = 2. An exact multiple
            // such as 28 would give round(2.5) = 3, so the next check resets it to 28 / 14 = 2.
            // Each row gets 18 px, a 15 px cell plus spacing.
            int rows = Math.round(((float) count / 14f) + 0.5f);
            if (count % 14 == 0) {// multiple of 14
                rows = count / 14;
            }
            colorPanel.setPreferredSize(new Dimension(266, (rows * 18)));
        }
        // The old grid is removed first so a rebuild replaces it instead of adding a second one.
        colorPalette.removeAll();
        colorPalette.add(colorPanel);
        colorPalette.validate();
    }

    /**
     * Takes a packed RGB int; it does not repaint, so the preview shows the color on its next
     * paint.
     */
    public void setChosenColor(int rgb) {
        currentColor = new Color(rgb);
        colorSwatch.setBackground(currentColor);
        colorSwatch.setForeground(currentColor);
    }

    //////////////////////////////////////////////////////////////////////
    public Color getChosenColor() {
        return currentColor;
    }

    //////////////////////////////////////////////////////////////////////
    void colorBtn_actionPerformed(ActionEvent e) {
        // The wait cursor covers only the chooser's construction and is restored before the
        // chooser is shown.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        MMColorChooser dialog = new MMColorChooser(this, "Image Color", currentColor, null);
        setCursor(Cursor.getDefaultCursor());
        dialog.setVisible(true);
        // A null result leaves the current color and the preview unchanged.
        Color newColor = dialog.getColor();
        if (newColor != null) {
            colorSwatch.setBackground(newColor);
            colorSwatch.setForeground(newColor);
            currentColor = newColor;
            imagePanel.repaint();
        }
        // Rebuilt even when nothing was chosen, rereading the Settings property each time.
        fillColorPalette();
    }

    ///////////////////////////////////////////////////Inner Class////////////
    private class ImagePanel extends JPanel {

        @Override
        public void paintComponent(Graphics g) {
            super.paintChildren(g);

            Graphics2D g2 = (Graphics2D) g;
            g2.setColor(Color.white);
            // The white fill clears the area around the centered image.
            g2.fillRect(0, 0, getWidth(), getHeight());
            if (image != null) {
                BufferedImage drawImage = image;
                if (currentColor != null) {
                    // A new filter is made on each paint from the current color and applied to the
                    // source image.
                    ColorFilter filter = new ColorFilter(currentColor.getRGB());
                    drawImage = filter.processImage(image);
                }
                g2.drawImage(drawImage, imageRect.x, imageRect.y, imageRect.width, imageRect.height, null);
            }
        }
    }
}
