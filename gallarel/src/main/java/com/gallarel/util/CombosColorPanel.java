/*
 * Adds a color chooser tab with a 14-column grid of palette colors above a strip that shows one
 * color combo as a row of larger swatches. The palette comes from saved settings or, failing that,
 * an injected resource string. The combos come from a second injected string, split on '#' into
 * strings of '|'-separated color names or BLANK. Clicking a palette color steps through combos
 * that begin with its name, Surprise Me jumps to a random other combo, and clicking a combo swatch
 * makes it the selected color. The favorites button copies the shown combo into the panel passed
 * to showFavorites, and currentCombo ties these together.
 */
package com.gallarel.util;

import com.gallarel.framework.AppFrame;
import com.gallarel.framework.Builder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.colorchooser.AbstractColorChooserPanel;
import javax.swing.plaf.basic.BasicButtonUI;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

/**
 * Color chooser panel that shows color combos built from the custom palette.
 */
public class CombosColorPanel
    extends AbstractColorChooserPanel
    implements ActionListener
{
    /**
     * Palette source, used only when no palette is saved in settings. Each '|' entry is BLANK, or
     * is split by Utility.toArray into red, green, blue and an optional name.
     */
    @InjectedResource(key = "CustomColorPanel.customColors")
    private String customColors;
    /**
     * All combos in one string, with '#' between combos and '|' between the color names of a
     * combo.
     */
    @InjectedResource(key = "CombosColorPanel.customColors")    
    private String combos;
    
    private JPanel colorPanel = new JPanel();
    /**
     * One combo string per entry, filled at the end of buildChooser; stays null when the combos
     * resource is empty.
     */
    private String[] comboColors;
    private JButton suggestBtn;
    private JButton favoriteBtn;
    /**
     * Null until showFavorites is called; the favorites button writes into it.
     */
    private FavoritesColorPanel favoritesPanel;
    private Box workPanel;
    private JLabel comboName;
    private Box comboBox = Box.createHorizontalBox();
    private Random random = new Random();
    /**
     * Index of the combo last shown, starting at 0. The random pick avoids it, and the search by
     * color starts just after it.
     */
    private int currentCombo;
    
    public CombosColorPanel()
    {
        super();
    }

    /**
     * From AbstractColorChooserPanel.
     */
    protected void buildChooser()
    {
        // Injection has to come first, since both resource strings are null before it. With no
        // combos, the tab stays empty and no buttons are built.
        ResourceInjector.get().inject(this);
        if(combos == null || combos.length() == 0)
            return;
        
        this.setLayout(new BorderLayout(0,5));
        
        JLabel message = new JLabel(Res.get("CombosColorsMsg"));
        message.setHorizontalAlignment(JLabel.CENTER);
        add(message, BorderLayout.NORTH);

        fillColorPanel();
        JPanel outerPanel = new JPanel();
        outerPanel.add(colorPanel);
        add(outerPanel, BorderLayout.CENTER);

        // Builder.mainDialog must be an AppFrame here, or the cast throws ClassCastException.
        AppFrame app = (AppFrame)Builder.mainDialog;
        Insets btnInsets = app.getLookAndFeel().getButtonInsets();
        JButton helpBtn = new JButton("?");
        helpBtn.setFocusable(false);
        if(Utility.isWindowsOS())
            helpBtn.setText(" ? ");
        helpBtn.setActionCommand("Help");
        helpBtn.setPreferredSize(new Dimension(24,24));
        helpBtn.setMargin(btnInsets);
        Box box = Box.createVerticalBox();
        box.add(Box.createVerticalGlue());
        box.add(helpBtn);
        box.add(Box.createVerticalStrut(10));
        add(box, BorderLayout.EAST);

        box = Box.createVerticalBox();
        // The 24-pixel strut on the west matches the 24-pixel help button on the east.
        box.add(Box.createHorizontalStrut(24));
        add(box, BorderLayout.WEST);
        helpBtn.addActionListener(this);

        JPanel comboPanel = new JPanel(new BorderLayout());
        comboPanel.setPreferredSize(new Dimension(450,100));
        comboPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        add(comboPanel, BorderLayout.SOUTH);

        suggestBtn = new JButton("Surprise Me");
        suggestBtn.setFocusable(false);
        suggestBtn.addActionListener(this);
        
        favoriteBtn = new JButton("Add All To Favorites");
        favoriteBtn.setFocusable(false);
        favoriteBtn.addActionListener(this);
        // Stays disabled until a combo is on show.
        favoriteBtn.setEnabled(false);

        Box btnBox = Box.createVerticalBox();
        btnBox.add(Box.createVerticalGlue());
        btnBox.add(suggestBtn);
        btnBox.add(Box.createVerticalStrut(5));
        btnBox.add(favoriteBtn);
        btnBox.add(Box.createVerticalGlue());
        comboPanel.add(btnBox, BorderLayout.EAST);

        comboName = new JLabel();
        Box nameBox = Box.createHorizontalBox();
        nameBox.add(Box.createHorizontalGlue());
        nameBox.add(comboName);
        nameBox.add(Box.createHorizontalGlue());
        
        workPanel = Box.createVerticalBox();
        workPanel.add(Box.createVerticalGlue());
        workPanel.add(nameBox);
        workPanel.add(comboBox);
        workPanel.add(Box.createVerticalGlue());
        comboPanel.add(workPanel, BorderLayout.CENTER);

        // get the combos for later playing
        if(combos != null && combos.length() > 0)
        {
            // StringTokenizer skips empty tokens, so countTokens sizes the array exactly:
            // "a|b##c|d" gives two combos.
            StringTokenizer groups = new StringTokenizer(combos, "#");
            int count = groups.countTokens();
            comboColors = new String[count];
            int i = 0;
            while(groups.hasMoreTokens())
                comboColors[i++] = groups.nextToken();
        }
    }

    /**
     * Load the color panel with the pre-defined custom colors.
     */
    public void fillColorPanel()
    {
        // Clearing first lets updateChooser rebuild the grid without doubling it.
        colorPanel.removeAll();

        colorPanel.setBorder(BorderFactory.createEmptyBorder(0,3,0,3));
        colorPanel.setLayout(new GridLayout(0, 14, 3, 3));
        
        if(customColors != null && customColors.length() > 0)
        {
            // colors saved in the settings take precedence
            String prefsColors = Settings.getInstance().getProperty("CustomColorPanel.customColors"); 
            if(prefsColors == null)
                prefsColors = customColors; // this is read from the resource bundle
                
            Border colorBorder =
                BorderFactory.createLineBorder(Color.BLACK, 1);

            Dimension dim = new Dimension(15,15);
            BasicButtonUI buttonUI = new BasicButtonUI();

            StringTokenizer tokenizer = new StringTokenizer(prefsColors, "|");
            while(tokenizer.hasMoreTokens())
            {
                String colorSet = tokenizer.nextToken();
                if("BLANK".equals(colorSet))
                {
                    JPanel blank = new JPanel();
                    blank.setPreferredSize(dim);
                    blank.setOpaque(true);
                    colorPanel.add(blank);
                    continue;
                }
                
                Color color = null;
                String colorName = null;
                
                String[] colorParts = Utility.toArray(colorSet);
                if(colorParts.length == 3) // color values only
                {
                    color = new Color(Integer.parseInt(colorParts[0]),
                        Integer.parseInt(colorParts[1]), Integer.parseInt(colorParts[2]));
                    // A color without a name is named by its values, such as [255,0,0], and a
                    // combo must use that exact text, in any case, to show the color.
                    colorName = "[" + colorParts[0] + "," + colorParts[1] + "," + colorParts[2] + "]";
                }
                else if(colorParts.length == 4) // color values and name
                {
                    color = new Color(Integer.parseInt(colorParts[0]),
                        Integer.parseInt(colorParts[1]), Integer.parseInt(colorParts[2]));
                    colorName = colorParts[3];
                }
                else
                {
                    // unrecognized entry: leave a blank cell
                    JPanel blank = new JPanel();
                    blank.setPreferredSize(dim);
                    blank.setOpaque(true);
                    colorPanel.add(blank);
                    continue;
                }    

                JButton colorBtn = new JButton();
                colorBtn.setUI(buttonUI);
                colorBtn.setBorder(colorBorder);
                colorBtn.setBackground(color);
                colorBtn.setForeground(color);
                colorBtn.setPreferredSize(dim);
                colorBtn.setMinimumSize(dim);
                colorBtn.setMaximumSize(dim);
                colorBtn.setContentAreaFilled(false);
                colorBtn.setFocusable(false);
                colorBtn.setOpaque(true);
                colorBtn.setMargin(new Insets(0,0,0,0));
                colorBtn.addActionListener(this);
                colorBtn.setToolTipText(colorName);
                // findNamedColor matches combo tokens against this button name.
                colorBtn.setName(colorName);
                
                colorPanel.add(colorBtn);
            }
            
            int count = colorPanel.getComponentCount();
            // Rounds up to whole rows: 30 buttons give round(2.14 + 0.5) = 3 rows. An exact
            // multiple such as 28 also gives round(2.5) = 3, so the check below sets it back to 2.
            int rows = Math.round((count / 14.0f) + 0.5f);
            if(count % 14 == 0)
                rows = count / 14;
            // Each row is 18 pixels, a 15-pixel cell plus the 3-pixel grid gap.
            colorPanel.setPreferredSize(new Dimension(266,rows * 18));
            
        }
        
        colorPanel.validate();
    }

    /**
     * Handle all color button clicks.
     * 
     * @param e The action event.
     */
    public void actionPerformed(ActionEvent e)
    {
        // The two strip buttons are told apart by source, and help by its action command. Any
        // other source is taken to be a JButton, either a combo swatch or a palette button.
        if (e.getSource() == suggestBtn)
        {
            favoriteBtn.setEnabled(true);
            showCombo(null);
        }
        else if(e.getSource() == favoriteBtn)
        {
            // we'll get the colors from the combo itself
            String comboString = comboColors[currentCombo];
            String[] tokens = comboString.split(Pattern.quote("|"));
            // Walking the tokens from last to first hands the first combo color to the favorites
            // panel last.
            for(int i=tokens.length-1;i>=0;i--) // get colors in correct order
            {
                if(!"BLANK".equals(tokens[i]))
                {
                    Color color = findNamedColor(tokens[i]);
                    favoritesPanel.addFavorite(color);
                    // Disabled after adding, so the same combo cannot be added again until
                    // showCombo shows another.
                    favoriteBtn.setEnabled(false);
                }
            }
        }
        else if("Help".equals(e.getActionCommand()))
        {
            JOptionPane.showMessageDialog(this, 
                "Click on a color in the palette to display a combo featuring that color.\n" +
                "Continue to click the color to see more combos.",
                Res.get("AppName"), JOptionPane.PLAIN_MESSAGE);
        }
        else
        {
            JButton button = (JButton)e.getSource();
            if("COMBOCOLOR".equals(button.getActionCommand()))
            {
                // get the color
                getColorSelectionModel().setSelectedColor(button.getBackground());
            }
            else
                showCombo(button.getName());
        }
    }

    /**
     * Stores the chosen index in currentCombo; a null name means a random pick, and any other name
     * means a search by first color.
     */
    private void showCombo(String colorName)
    {
        String comboString = null;
        if(colorName == null) // from surprise button
        {
            // get any random combo but not the same one again
            int r = random.nextInt(comboColors.length);
            // Rerolls until the pick differs from the current combo, except with a single combo,
            // where 0 is accepted at once.
            while(r == currentCombo && comboColors.length > 1)
                r = random.nextInt(comboColors.length);
                
            comboString = comboColors[r];
            currentCombo = r;
        }
        else
        {
            // keep circling around for combos with the same first color
            // until we get back to the beginning
            int i = currentCombo + 1;
            if(i == comboColors.length) // if the last combo, get the first one
                i = 0;
            while(comboString == null && i != currentCombo)
            {
                if(comboColors[i].startsWith(colorName))
                {
                    comboString = comboColors[i];
                    currentCombo = i;
                }
                i++;
                
                if(i == comboColors.length)
                    i = 0;
            }
            // If nothing matches, comboString stays null and parseCombo2 clears the strip.
            if(comboString == null && comboColors[currentCombo].startsWith(colorName))
                comboString = comboColors[currentCombo];
        }
        
        parseCombo2(comboString);
        
        workPanel.validate();
        workPanel.repaint();
    }

    /**
     * For adding color to the favorites panel.
     * @param panel The favorites panel.
     */
    public void showFavorites(FavoritesColorPanel panel)
    {
        // hang on to this for adding colors to favorites
        favoritesPanel = panel;
    }

    /**
     * Builds 30-pixel swatches with a 3-pixel gap after each, between glue so the row is centred.
     * BLANK gives an empty cell, and names with no palette match are dropped.
     */
    private void parseCombo2(String combo)
    {
        comboBox.removeAll();

        if(combo == null)
        {
            comboName.setText("");
            favoriteBtn.setEnabled(false);
            return;
        }
        
        Border colorBorder =
            BorderFactory.createLineBorder(Color.BLACK, 1);

        Dimension dim = new Dimension(30,30);
        BasicButtonUI buttonUI = new BasicButtonUI();

        StringTokenizer tokenizer = new StringTokenizer(combo, "|");
        comboBox.add(Box.createHorizontalGlue());
        while(tokenizer.hasMoreTokens())
        {
            String colorName = tokenizer.nextToken();          
            if("BLANK".equals(colorName))
            {
                JPanel blank = new JPanel();
                blank.setPreferredSize(dim);
                blank.setMinimumSize(dim);
                blank.setMaximumSize(dim);
                blank.setOpaque(true);
                comboBox.add(blank);
                comboBox.add(Box.createHorizontalStrut(3));
            }
            else
            {
                Color color = findNamedColor(colorName);
                if(color != null)
                {
                    JButton colorBtn = new JButton();
                    colorBtn.setUI(buttonUI);
                    colorBtn.setBorder(colorBorder);
                    colorBtn.setBackground(color);
                    colorBtn.setForeground(color);
                    colorBtn.setPreferredSize(dim);
                    colorBtn.setMinimumSize(dim);
                    colorBtn.setMaximumSize(dim);
                    colorBtn.setContentAreaFilled(false);
                    colorBtn.setFocusable(false);
                    colorBtn.setOpaque(true);
                    colorBtn.setMargin(new Insets(0,0,0,0));
                    colorBtn.addActionListener(this);
                    // actionPerformed uses this command to tell a swatch click from a palette
                    // click.
                    colorBtn.setActionCommand("COMBOCOLOR");
                    colorBtn.setToolTipText(colorName);
                    comboBox.add(colorBtn);
                    comboBox.add(Box.createHorizontalStrut(3));
                }
            }
            // Any token, BLANK or unmatched included, turns the favorites button on.
            favoriteBtn.setEnabled(true);
        }
        
        comboBox.add(Box.createHorizontalGlue());
    }
    
    /**
     * Does a linear, case-insensitive search of the palette grid by component name, and the first
     * match's background wins. BLANK cells have no name and never match; null means no palette
     * color has the name.
     */
    private Color findNamedColor(String colorName)
    {
        int count = colorPanel.getComponentCount();
        for(int i=0;i<count;i++)
        {
            Component button = colorPanel.getComponent(i);
            if(colorName.equalsIgnoreCase(button.getName()))
                return(button.getBackground());
        }
        return(null);
    }
    
    public String getDisplayName()
    {
        return(Res.get("CombosPanelName"));
    }

    public Icon getLargeDisplayIcon()
    {
        return(null);
    }

    public Icon getSmallDisplayIcon()
    {
        return(null);
    }

    /**
     * Rebuilds the palette whenever the chooser updates, so a palette changed in settings shows
     * up.
     */
    public void updateChooser()
    {
        fillColorPanel();
    }
}
