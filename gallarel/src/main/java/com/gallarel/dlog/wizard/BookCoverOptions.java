/*
 * Builds the book spine step of the cover wizard: a live preview of back cover, spine and front
 * cover, with controls for spine text, spine color, text color and spine font. Cover images and
 * spine color come from wizard data written by earlier steps, such as "PhotoRadioButton",
 * "JournalCoverOption", the "Page:n" and "Order:n" keys and "SpineColor", and are re-read each
 * time the page is rendered. Palette buttons and the color chooser both write the chosen color
 * back into the wizard data map under "SpineColor" as an RGB int. The spine panel paints its own
 * text from the text field, font menus and current text color, so every control change ends in a
 * spine repaint.
 */
package com.gallarel.dlog.wizard;

import com.gallarel.dlog.MMColorChooser;
import com.gallarel.framework.Builder;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.model.Page;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.ProjectUtils;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;
import org.jdesktop.swingx.JXLabel;

/**
 * Also listens to its own focus so that focus landing on the page is passed to the spine text
 * field.
 */
public class BookCoverOptions extends SRWizardPage implements FocusListener
{
    JLabel backCoverPanel = new JLabel();
    JLabel frontCoverPanel = new JLabel();
    JPanel spinePanel;
    JLabel backLabel = new JLabel();
    JLabel coverLabel = new JLabel();
    JLabel spineTextLbl = new JLabel();
    JTextField spineTextField = new JTextField();
    JCheckBox noTextCheckBox = new JCheckBox();
    JLabel spineColorLabel = new JLabel();
    JPanel spineColorPalette;
    JButton moreColorsButton = new JButton();
    JLabel spineTextColorLbl = new JLabel();
    ButtonGroup buttonGroup1 = new ButtonGroup();
    JRadioButton blackRadio = new JRadioButton();
    JRadioButton whiteRadio = new JRadioButton();
    JComboBox fontMenu;
    JComboBox sizeMenu;
    /**
     * Current spine text color, kept in step with the black/white radio pair by
     * blackRadio_stateChanged and read when the spine paints.
     */
    Color textColor = Color.BLACK;
    /**
     * Palette definition, filled by the resource injector in jbInit: entries split on '|', "BLANK"
     * entries skipped, and each other entry turned by Utility.toArray into parts, the first three
     * being integer R, G, B values and an optional fourth being a tooltip.
     */
    @InjectedResource(key = "CustomColorPanel.customColors")
    private String customColors;

    public BookCoverOptions()
    {
        try
        {
            this.setWizardPageBackgroundColor(Color.WHITE);
            
            jbInit();
        }
        catch (Exception ex)
        {
            ErrorHandler.handleError(ex);
        }
        // Deferred to a later event-dispatch turn so the covers are filled after construction
        // finishes; renderingPage also refreshes them each time the page is shown.
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                BookCoverOptions.this.setBookCovers();
            }
        });
    }

    private void jbInit() throws Exception
    {
        // Must run before the palette is built below, since customColors is null until injection.
        ResourceInjector.get().inject(this);

        // Absolute positioning: every child below gets explicit bounds and the cover panels derive
        // theirs from the spine panel's, so this order of setBounds calls matters.
        this.setLayout(null);

        JXLabel titleLabel = Utility.getWrappedLabel("<html><font size=\"-1\">Choose the color and text for the spine of your cover."
                + "  A maximum of 70 characters (including blank spaces) is available.  Book binding options "
                + "will be determined online. <br><b>Note:</b> Spine and spine text are not proportionate to "
                + "actual book size.</html>", -1);
        titleLabel.setFont(this.headerFont);
        titleLabel.setBounds(15, -1, 550, 45);
        titleLabel.setVerticalAlignment(SwingConstants.TOP);

        spinePanel = new JPanel()
                             {
            @Override
            public void paintComponent(Graphics g)
            {
                super.paintComponent(g);

                // When "No spine text" is checked, only the background and border are painted.
                if (!noTextCheckBox.isSelected())
                {
                    Graphics2D g2 = (Graphics2D) g;

                    // save our screen transform
                    AffineTransform origT = g2.getTransform();

                    // rotate 90 degrees so the text runs down the spine
                    AffineTransform t = AffineTransform.getRotateInstance(Math.toRadians(90));
                    g2.transform(t);

                    String spineText = spineTextField.getText();
                    String fontName = (String) fontMenu.getSelectedItem();
                    String size = (String) sizeMenu.getSelectedItem();
                    // Sizes in the menu are parsed as integers and halved for the preview, e.g. a
                    // menu value of 24 gives a 12-point font; a non-numeric size entry would throw
                    // NumberFormatException here.
                    int x = Integer.parseInt(size);
                    Font font = new Font(fontName, Font.PLAIN, x / 2);

                    font = font.deriveFont(x / 2.0f);
                    spinePanel.setFont(font);
                    spinePanel.setForeground(textColor);

                    // Under the 90° rotation a point (x, y) lands at (-y, x), so (6, -7) puts the
                    // text start 6 px down and the baseline 7 px from the left edge, with glyphs
                    // growing toward the right edge of the 19 px wide spine.
                    g2.drawString(spineText, 6, -7);

                    // restore transform
                    g2.setTransform(origT);
                }
            }
        };

        this.spinePanel.setBorder(BorderFactory.createLineBorder(Color.black));
        this.spinePanel.setBounds(256, 50, 19, 173);
        this.spinePanel.setOpaque(true);
        this.spinePanel.setBackground(Color.WHITE);
        // Called on the spine and each palette button, since their backgrounds show the chosen
        // colors.
        SRWizardPage.keepOpaque(spinePanel);

        this.frontCoverPanel.setBorder(BorderFactory.createLineBorder(Color.black));
        // The front cover sits 1 px right of the spine (256 + 19 + 1 = 276) and is 164 px tall
        // with width 164 × aspect ratio, e.g. a ratio of 0.75 gives 123 px.
        this.frontCoverPanel.setBounds(this.spinePanel.getX()
                + this.spinePanel.getWidth() + 1, 54, (int) (164 * ProjectDefines.getAspectRatio()), 164);
        this.frontCoverPanel.setOpaque(true);

        this.backCoverPanel.setBorder(BorderFactory.createLineBorder(Color.black));
        // The back cover mirrors the front: same width, placed so it ends 1 px left of the spine,
        // which needs the front cover's bounds to be set first.
        this.backCoverPanel.setBounds(this.spinePanel.getX()
                - this.frontCoverPanel.getWidth() - 1, 54, this.frontCoverPanel.getWidth(), 164);
        this.backCoverPanel.setOpaque(true);

        backLabel.setHorizontalAlignment(SwingConstants.CENTER);
        backLabel.setText("Back Cover");
        backLabel.setBounds(this.backCoverPanel.getX(), 219, this.backCoverPanel.getWidth(), 18);

        coverLabel.setHorizontalAlignment(SwingConstants.CENTER);
        coverLabel.setText("Front Cover");
        coverLabel.setBounds(this.frontCoverPanel.getX(), 219, this.frontCoverPanel.getWidth(), 18);

        spineTextLbl.setText("Spine Text:");
        spineTextLbl.setBounds(10, 301, 89, 18);

        spineTextField.setBounds(100, 298, 265, 28);
        spineTextField.setName("SpineText");
        // Only repaints the spine; the text itself is capped by the document installed at the end
        // of jbInit.
        spineTextField.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyTyped(KeyEvent e)
            {
                spineTextField_keyTyped(e);
            }
        });

       noTextCheckBox.setText("No spine text");
	    noTextCheckBox.setBounds(380, 301, 160, 20);
	    noTextCheckBox.setName("NoSpineText");
	    noTextCheckBox.setFocusable(false);
	    noTextCheckBox.addChangeListener(new ChangeListener()
	    {
	        @Override
	        public void stateChanged(ChangeEvent e)
	        {
    	        noTextCheckBox_stateChanged(e);
            }
	    });

        spineColorLabel.setText("Spine Color:");
        spineColorLabel.setBounds(10, 256, 89, 18);

        PaletteActionListener listener = new PaletteActionListener();
        spineColorPalette = new JPanel();
        spineColorPalette.setLayout(new GridLayout(0, 24, 0, 0));
        
        // With no injected palette string the palette stays empty, its height below works out to
        // zero, and only "More Colors" can change the spine color.
        if (customColors != null && customColors.length() > 0)
        {
            Border border = BorderFactory.createLineBorder(Color.BLACK, 1);
            Dimension dim = new Dimension(10, 10);
            BasicButtonUI buttonUI = new BasicButtonUI();
            
            if (customColors != null && customColors.length() > 0)
            {
                StringTokenizer tokenizer = new StringTokenizer(customColors, "|");
                
                while (tokenizer.hasMoreTokens())
                {
                    String colorSet = tokenizer.nextToken();
                    
                    // "BLANK" entries add no button, so they take no cell in the grid.
                    if ("BLANK".contentEquals(colorSet))
                    {
                        continue;
                    }

                    // Each entry must have at least three numeric parts; fewer parts or
                    // non-numeric values throw and end jbInit, and the constructor passes that
                    // exception to ErrorHandler.
                    String[] colorParts = Utility.toArray(colorSet);
                    Color color = new Color(Integer.parseInt(colorParts[0]),
                                            Integer.parseInt(colorParts[1]),
                                            Integer.parseInt(colorParts[2]));
                    JButton colorBtn = new JButton();
                    // A plain BasicButtonUI shared by all swatches, with content-area fill off and
                    // opaque on, lets each 10×10 swatch show its color as its background.
                    colorBtn.setUI(buttonUI);
                    colorBtn.setBorder(border);
                    colorBtn.setBackground(color);
                    colorBtn.setForeground(color);
                    colorBtn.setPreferredSize(dim);
                    colorBtn.setContentAreaFilled(false);
                    colorBtn.setFocusable(false);
                    colorBtn.setOpaque(true);
                    colorBtn.setMargin(new Insets(0, 0, 0, 0));
                    // One shared listener for all swatches; it reads the color back from the
                    // clicked button's background.
                    colorBtn.addActionListener(listener);
                    
                    if (colorParts.length > 3)
                    {
                        colorBtn.setToolTipText(colorParts[3]);
                    }
                    
                    SRWizardPage.keepOpaque(colorBtn);
                    spineColorPalette.add(colorBtn);
                }
            }
        }

        // Twelve pixels per row of 24 swatches, rounded up to whole rows, e.g. 30 swatches make
        // ceil(30 / 24) = 2 rows, so 24 px.
        int ht = ((int) Math.ceil(spineColorPalette.getComponentCount() / 24.0)) * 12;
        spineColorPalette.setBounds(100, 250, 265, ht);
 
        moreColorsButton.setBounds(371, 251, 127, 28);
        moreColorsButton.setText("More Colors");
        moreColorsButton.setFocusable(false);
        moreColorsButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                moreColorsButton_actionPerformed(e);
            }
        });

        spineTextColorLbl.setText("Spine Text Color:");
        spineTextColorLbl.setBounds(10, 345, 115, 18);

        blackRadio.setText("Black");
        blackRadio.setBounds(134, 343, 87, 22);
        blackRadio.setName("SpineBlackText");
        blackRadio.setFocusable(false);
        // Only the black button needs a listener: selecting white deselects black through the
        // button group, which fires this change event and switches the text color to white.
        blackRadio.addChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                blackRadio_stateChanged(e);
            }
        });
        // Set after the listener is attached, so the listener runs and textColor starts as black.
        blackRadio.setSelected(true);

        whiteRadio.setText("White");
        whiteRadio.setBounds(237, 343, 87, 22);
        whiteRadio.setName("SpineWhiteText");
        whiteRadio.setFocusable(false);

		JLabel spineFontLbl = new JLabel("Spine Font:");
		spineFontLbl.setBounds(10, 382, 80, 18);

		// The font menu items are used directly as Font family names by the spine painter.
		fontMenu = new JComboBox<String>(new String[]{"Arial", "Arial Black", "Comic Sans MS", "Courier New", "Georgia", "Impact", "Times New Roman", "Verdana"});
		fontMenu.setBounds(100, 382, 170, 24);
		fontMenu.setName("SpineFont");
		fontMenu.setFocusable(false);
		fontMenu.setSelectedItem("Arial");

		JLabel spineFontSizeLbl = new JLabel("Size:");
		spineFontSizeLbl.setBounds(290, 382, 30, 18);

		String[] sizes = Utility.toArray(Res.get("SpineFontSizes"));
		sizeMenu = new JComboBox<String>(sizes);
		sizeMenu.setBounds(330, 382, 70, 24);
		sizeMenu.setName("SpineFontSize");
		sizeMenu.setFocusable(false);
		// Sizes and the default size come from resources; the default must be one of the listed
		// sizes for the selection to take effect.
		sizeMenu.setSelectedItem(Res.get("SpineFontDefault"));

        this.add(titleLabel);
        this.add(this.backCoverPanel);
        this.add(this.frontCoverPanel);
        this.add(this.spinePanel);
        this.add(this.coverLabel);
        this.add(this.spineTextLbl);
        this.add(this.spineTextField);
        this.add(noTextCheckBox);
        this.add(this.moreColorsButton);
        this.add(this.spineColorLabel);
        this.add(this.spineTextColorLbl);
        this.add(this.spineColorPalette);
        this.add(this.blackRadio);
        this.add(this.whiteRadio);
        this.add(this.backLabel);
        
        // With the flag set, the font controls are not added, yet the spine painter still reads
        // fontMenu and sizeMenu, so it keeps using the defaults chosen above.
        if (FeatureMap.getInstance().get("DisableSpineFontOptions") == false)
        {
            this.add(spineFontLbl);
            this.add(fontMenu);
            this.add(spineFontSizeLbl);
            this.add(sizeMenu);
        }
        
        this.buttonGroup1.add(blackRadio);
        this.buttonGroup1.add(whiteRadio);

        this.addFocusListener(this);

        // Replacing the document caps the spine text at 70 characters for both typing and paste.
        spineTextField.setDocument(new PlainDocument()
        {
            @Override
            public void insertString(int i, String s, AttributeSet attrSet)
                    throws BadLocationException
            {
                // Inserts are trimmed to the room left, e.g. pasting 10 characters into 65 keeps
                // the first 5; once 70 is reached, further inserts are dropped.
                int room = 70 - super.getLength();
                if (room > 0)
                {
                    super.insertString(i, (s != null && s.length() > room) ? s.substring(0, room) : s, attrSet);
                }
            }
        });
    }

    @Override
    protected void renderingPage()
    {
        // Covers are refreshed here too, so choices changed on earlier steps show when the page
        // comes back into view.
        super.renderingPage();

        this.setBookCovers();
    }

    public void focusGained(FocusEvent e)
    {
        // Selecting all means typing replaces any existing spine text instead of appending to it.
        spineTextField.requestFocus();
        spineTextField.selectAll();
    }

    public void focusLost(FocusEvent e)
    {
    }

    /**
     * Sets the book covers according to wizard data before this step.
     */
    private void setBookCovers()
    {
        // Check cover photo type
        Object photoValue = getWizardData("PhotoRadioButton");
        // Wizard data values are compared with true, so a missing key or any non-true value counts
        // as false.
        boolean isPhotoCover = photoValue != null && photoValue.equals(true);
        
        photoValue = getWizardData("JournalCoverOption");
        boolean isJournal = photoValue != null && photoValue.equals(true);
        
        if (isPhotoCover)
        {
            if (isJournal)
            {
                frontCoverPanel.setIcon(null);
                backCoverPanel.setIcon(null);
                
                // Page:n flags page index n - 1; scanning stops at the first missing key. The
                // first selected page with an image goes to the front cover and each later one
                // overwrites the back, so the back ends up as the last selected page and stays
                // empty with only one.
                int i = 0;
                
                for (Object value = getWizardData("Page:" + ++i); 
                     value != null; value = getWizardData("Page:" + ++i))
                {
                    if (value.equals(Boolean.TRUE))
                    {
                        ImageIcon image = getNicePageImage(i - 1);
                        
                        if (image != null)
                        {
                            if (frontCoverPanel.getIcon() == null)
                            {
                                frontCoverPanel.setIcon(image);
                            }
                            else
                            {
                                backCoverPanel.setIcon(image);
                            }
                        }
                    }
                }
            }
            else
            {
                // Order:0 holds the front page index as a String; without it the first selected
                // page is used, e.g. Page:1 false and Page:2 true gives index "1".
                String key = "Order:0";
                Object coverPhoto = getWizardData(key);

                if (coverPhoto == null)
                {
                    // Find first used page for front cover
                    int i = 1;

                    for (Object value = getWizardData("Page:" + i); value != null
                            && coverPhoto == null; value = getWizardData("Page:" + ++i))
                    {
                        if (value.equals(Boolean.TRUE))
                        {
                            coverPhoto = String.valueOf(i - 1);
                        }
                    }
                }

                // Assumes some index was found; if neither Order:0 nor a selected page exists,
                // coverPhoto is null and no index is available.
                int page = Integer.valueOf((String) coverPhoto);
                ImageIcon icon = getNicePageImage(page);
                frontCoverPanel.setIcon(icon);

                int i = 1;

                // Walks Order:1, Order:2, ... to the first missing key; the decrement then reads
                // the last present one, e.g. Order:0 to Order:3 present stops at i = 4 and reads
                // Order:3.
                for (key = "Order:1"; getWizardData(key) != null; key = "Order:" + ++i)
                {
                }

                coverPhoto = getWizardData("Order:" + --i);

                if (coverPhoto == null)
                {
                    // Find last used page for back cover
                    i = page + 1;

                    for (Object value = getWizardData("Page:" + i); value != null
                            ; value = getWizardData("Page:" + ++i))
                    {
                        if (value.equals(Boolean.TRUE))
                        {
                            coverPhoto = String.valueOf(i - 1);
                        }
                    }
                }

                page = Integer.valueOf((String) coverPhoto);
                icon = getNicePageImage(page);
                backCoverPanel.setIcon(icon);
            }
            
            Object colorValue = getWizardData("SpineColor");

            if (colorValue == null)
            {
                spinePanel.setBackground(Color.WHITE);
            }
            else
            {
                // Stored as the Integer from Color.getRGB; the Color(int) constructor ignores its
                // alpha bits.
                int color = (Integer) colorValue;
                spinePanel.setBackground(new Color(color));
            }
        }
        else
        {
            frontCoverPanel.setIcon(null);
            backCoverPanel.setIcon(null);
            
            // Non-photo covers show one fixed color on both covers and the spine, and the palette
            // is disabled below so the spine color cannot be changed.
            Color coverColor = new Color(191, 175, 124);
            backCoverPanel.setBackground(coverColor);
            frontCoverPanel.setBackground(coverColor);
            spinePanel.setBackground(coverColor);
        }

        moreColorsButton.setEnabled(isPhotoCover);
        spineColorPalette.setEnabled(isPhotoCover);
        // Disabling the palette panel does not disable its children, so each swatch is disabled as
        // well.
        for (Component c : spineColorPalette.getComponents())
        {
            c.setEnabled(isPhotoCover);
        }
    }

    /**
     * Get the page image scaled to the size of the cover panels
     * @param pageNum index of the page, or negative for a blank white image
     * @return scaled ImageIcon
     */
    public ImageIcon getNicePageImage(int pageNum)
    {
        // Negative indices give a white image the size of the front cover panel, so that panel's
        // bounds must already be set.
        if (pageNum < 0)
        {
            BufferedImage img =
                new BufferedImage(frontCoverPanel.getWidth(),
                                  frontCoverPanel.getHeight(),
                                  BufferedImage.TYPE_3BYTE_BGR);
            
            Graphics gfx = img.getGraphics();
            gfx.setColor(Color.WHITE);
            gfx.fillRect(0, 0, img.getWidth(), img.getHeight());
            
            return new ImageIcon(img);
        }
        
        // The pages come from the node selected in the main project tree: a selected page is
        // replaced by its parent, and pageNum indexes that section's sub-components.
        ProjectComponent pc =
                Builder.mainDialog.getProjTree().getSelectedNode()
                        .getNodeComponent();
        
        if (pc instanceof Page)
            pc = pc.getParent();
        
        ProjectComponent section = pc;

        Project project = ProjectUtils.getCurrentProject(pc);
        
        String path = project.projUtils.getProjectObjectFolder();
        
        // An index outside the section's sub-components throws here, outside the try block below.
        Page page = (Page) section.getSubComponents().get(pageNum);
        String pageImageF = page.getPropertyValue("pageimage");
        ImageIcon tmp = null;
        
        try
        {
            String imgPath = path + File.separator + pageImageF;
            // The image file is the page's "pageimage" property resolved against the project
            // object folder, then scaled with SCALE_FAST to the front cover panel's size.
            Image image = Toolkit.getDefaultToolkit().createImage(imgPath);
            Image local = image.getScaledInstance(frontCoverPanel.getWidth(),
                    frontCoverPanel.getHeight(), Image.SCALE_FAST);
            
            if (local != null)
            {
                image = local;
                local = null;
            }
            
            tmp = new ImageIcon(image);
        }
        catch (Exception ex)
        {
            ErrorHandler.handleError(ex);
        }
        
        return tmp;
    }

    protected String validateContents(Component component, Object event)
    {
        // Text of one character or fewer fails unless "No spine text" is checked; returning null
        // lets the page pass validation.
        if ((!noTextCheckBox.isSelected()) && spineTextField.getText().length() <= 1)
        {
            return "You must either enter spine text or check the \"No spine text\" box.";
        }

        return null;
    }
            
    public static String getDescription()
    {
        return "Book Spine Options" ;
    }

    public void moreColorsButton_actionPerformed(ActionEvent e)
    {
        // The chooser starts from the current spine background, and its result is read only after
        // setVisible returns.
        MMColorChooser dialog =
                new MMColorChooser(this, Res.get("Choose_Text_Color"),
                        spinePanel.getBackground(), null);
        dialog.setVisible(true);

        if (dialog.getColor() != null)
        {
            Color spineColor = dialog.getColor();
            spinePanel.setBackground(spineColor);
            spineColorPalette.repaint();
            Map map = getWizardDataMap();
            String key = "SpineColor";
            // Replaces any earlier spine color in the shared wizard map, in the same int form that
            // setBookCovers reads back.
            map.remove(key);
            map.put(key, spineColor.getRGB());
        }
    }

    public void spineTextField_keyTyped(KeyEvent e)
    {
       spinePanel.repaint();
    }
    
    public void blackRadio_stateChanged(ChangeEvent e)
    {
    	if(blackRadio.isSelected())
    	{
    		textColor = Color.BLACK;
    	}
    	else
    	{
    		textColor = Color.WHITE;
		}
    	spinePanel.repaint();
    }
    
    public void noTextCheckBox_stateChanged(ChangeEvent e)
    {
		// While "No spine text" is checked, the text, text-color and font controls are disabled
		// and the repaint clears the spine text.
		boolean mod = !noTextCheckBox.isSelected();
		
		spineTextField.setEnabled(mod);
		blackRadio.setEnabled(mod);
		whiteRadio.setEnabled(mod);
		fontMenu.setEnabled(mod);
		sizeMenu.setEnabled(mod);
		spinePanel.repaint();
    }

    protected class PaletteActionListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            // The chosen color is the swatch's background, set from its palette entry in jbInit.
            Color chosenColor =
                    ((JButton) e.getSource()).getBackground();

            BookCoverOptions.this.spinePanel.setBackground(chosenColor);

            BookCoverOptions.this.spineColorPalette.repaint();
            
            // Writes the same "SpineColor" key as moreColorsButton_actionPerformed, so whichever
            // was used last wins when setBookCovers runs.
            Map map = BookCoverOptions.this.getWizardDataMap();
            String key = "SpineColor";
            map.remove(key);
            map.put(key, chosenColor.getRGB());
        }
    }
}
