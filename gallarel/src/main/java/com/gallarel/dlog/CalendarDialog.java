/*
 * Builds a modal three-tab Swing dialog (header, grid lines, date numbers) that edits the display
 * properties of a CalendarObject. The constructor lays out the widgets through jbInit and its
 * three setup methods, then setCalendarObject copies the object's properties into those widgets.
 * saveCalendarSettings writes the widget state back under the same property keys. actionPerformed
 * is the one listener for the buttons, check boxes and font combo boxes: OK saves and hides, Apply
 * saves and re-renders the main canvas while staying open, and Cancel hides without writing. The
 * static currentTab carries the last selected tab from one save into the next dialog instance.
 */
package com.gallarel.dlog;

import com.jidesoft.swing.SearchableUtils;
import com.gallarel.framework.Builder;
import com.gallarel.framework.CalendarEditor;
import com.gallarel.framework.ui.ccControls.FontsComboBoxHandler;
import com.gallarel.model.CalendarObject;
import com.gallarel.renderer.FontListCellRenderer;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.Res;
import com.gallarel.util.SetDialogDefault;
import com.gallarel.util.Utility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * The dialog registers itself as the ActionListener of its own controls, so every click is routed
 * through actionPerformed and told apart by comparing the event source with the fields below.
 */
public class CalendarDialog extends JDialog implements ActionListener
{
  private JTabbedPane tabbedSettings = new JTabbedPane();
  /**
   * Static, so it is shared by every instance: saveCalendarSettings records the selected tab here
   * and jbInit reopens on it. It starts at 0, the header tab.
   */
  private static int currentTab = 0;
  private JButton cancelBtn = new JButton();
  private JButton okBtn = new JButton();
  private JButton applyBtn = new JButton();
  private JPanel numbersTab = new JPanel();
  private JPanel linesTab = new JPanel();
  private JPanel headerTab = new JPanel();
  private JPanel monthPanel = new JPanel();
  private JPanel daysPanel = new JPanel();
  private JCheckBox monthNameCheck = new JCheckBox();
  private JCheckBox yearCheck = new JCheckBox();
  /**
   * Protected, unlike the size boxes, and assigned in setupHeaderPanel rather than here, so it is
   * null until jbInit has run.
   */
  protected JComboBox fontCB;
  private JComboBox fontSizeCB;
  protected JToggleButton boldBtn = new JToggleButton();
  protected JToggleButton italicBtn = new JToggleButton();
  private JButton colorSwatch = new JButton();
  private JButton colorBtn = new JButton();
  private JSlider opacitySlider = new JSlider();
  private JButton sameFont = new JButton();
  private JButton sameColor = new JButton();
  private JCheckBox daysCheck = new JCheckBox();
  protected JComboBox fontCB2;
  private JComboBox fontSizeCB2;
  protected JToggleButton boldBtn2 = new JToggleButton();
  protected JToggleButton italicBtn2 = new JToggleButton();
  private JButton colorSwatch2 = new JButton();
  private JButton colorBtn2 = new JButton();
  private JSlider opacitySlider2 = new JSlider();
  private JButton sameFont2 = new JButton();
  private JButton sameColor2 = new JButton();
  private JButton colorSwatch_Grid = new JButton();
  private JButton colorBtn_Grid = new JButton();
  private JSlider opacitySlider_Grid = new JSlider();
  private JSlider thicknessSlider_Grid = new JSlider();
  private JCheckBox  headerOutlineCheck = new JCheckBox();
  private JButton sameColor_Lines = new JButton();
  private JPanel positionPanel;
  protected JComboBox fontCB_Days;
  private JComboBox fontSizeCB_Days;
  protected JToggleButton boldBtn_Days = new JToggleButton();
  protected JToggleButton italicBtn_Days = new JToggleButton();
  private JButton colorSwatch_Days = new JButton();
  private JButton colorBtn_Days = new JButton();
  private JSlider opacitySlider_Days = new JSlider();
  private JButton sameFont_Days = new JButton();
  private JButton sameColor_Days = new JButton();
  /**
   * Together with position_Left, this picks the quadrant the date number sits in.
   * setCalendarObject loads it from the stored offsets, positionPanel's mouse handler changes it,
   * and saveCalendarSettings turns it into an offset of 10 or 90.
   */
  private boolean position_Top = true;
  private boolean position_Left= true;
  /**
   * Set only when setCalendarObject receives a non-null object. The no-argument
   * saveCalendarSettings and the Apply branch both act on this field.
   */
  private CalendarObject calendarObj;
  /**
   * Public result flag. OK or Apply sets it to true after a save, and it stays true if the user
   * applies and then cancels.
   */
  public boolean okClicked = false;

  /**
   * jbInit must run before setCalendarObject, because the font combo boxes and positionPanel are
   * only created inside the setup methods. Any exception is passed to ErrorHandler rather than
   * thrown, and pack is skipped if an earlier step fails.
   */
  public CalendarDialog(Frame parent, CalendarObject cObj)
  {
    super(parent);
    try
    {
      jbInit();
      setCalendarObject(cObj);
      pack();
    }
    catch(Exception ex)
    {
      ErrorHandler.handleError(ex);
    }
  }

  /**
   * Assembles the dialog. The three tab panels are filled first, then the tabbed pane is placed in
   * the centre and the Apply/Cancel/OK row along the bottom edge. The selected tab must be
   * restored only after all three tabs have been added.
   */
  protected void jbInit() throws Exception
  {
    setModal(true);
    setResizable(false);
    setTitle(Res.get("CalendarDialog.Header.Title"));
    // Wraps the tabbed pane's existing border in a 10-pixel outer margin (5 at the bottom) instead
    // of replacing it.
    tabbedSettings.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(10,10,5,10), tabbedSettings.getBorder()));
    cancelBtn.setText(Res.get("Cancel"));
    cancelBtn.setFocusable(false);
    cancelBtn.addActionListener(this);

    okBtn.setText(Res.get("OK"));
    okBtn.addActionListener(this);

    applyBtn.setText(Res.get("Apply"));
    applyBtn.setFocusable(false);
    applyBtn.addActionListener(this);

    // These calls create and lay out the controls that setCalendarObject later fills, so they have
    // to stay ahead of it.
    setupHeaderPanel();
    setupGridlinesPanel();
    setupNumbersPanel();

    // set up the buttons at the bottom
    Box hBox = Box.createHorizontalBox();
    // The leading glue pushes the three buttons to the right edge, and the struts keep 8 pixels
    // between and after them.
    hBox.add(Box.createGlue());
    hBox.add(applyBtn);
    hBox.add(Box.createHorizontalStrut(8));
    hBox.add(cancelBtn);
    hBox.add(Box.createHorizontalStrut(8));
    hBox.add(okBtn);
    hBox.add(Box.createHorizontalStrut(8));

    Box vBox = Box.createVerticalBox();
    vBox.add(Box.createVerticalStrut(8));
    vBox.add(hBox);
    vBox.add(Box.createVerticalStrut(8));

    JButton[] buttons = new JButton[3];
    buttons[0] = applyBtn;
    buttons[1] = cancelBtn;
    buttons[2] = okBtn;
    Utility.equalSizes(buttons);

    getContentPane().add(tabbedSettings, BorderLayout.CENTER);
    tabbedSettings.add(Res.get("CalendarDialog.HeaderTitle"), headerTab);
    tabbedSettings.add(Res.get("CalendarDialog.GridTitle"), linesTab);
    tabbedSettings.add(Res.get("CalendarDialog.DatesTitle"), numbersTab);

    // The index comes from the last save in any instance. Three tabs exist, so the values 0 to 2
    // are valid.
    tabbedSettings.setSelectedIndex(currentTab);
    getContentPane().add(vBox, BorderLayout.SOUTH);
    tabbedSettings.setFocusable(false);
    new SetDialogDefault(this, okBtn);
  }

  /**
   * Builds the header tab as two stacked sub-panels: month/year on top and weekday names below.
   * Both use absolute bounds with a null layout. Each sub-panel has a visibility check box
   * followed by font, size, bold/italic, colour and opacity controls.
   */
  protected void setupHeaderPanel()
  {
    headerTab.setLayout(new GridLayout(2, 1, 0, 0));
    Border border = BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2),
                                                       BorderFactory.createEtchedBorder());
    // A null layout cannot work out a size from its children, so pack depends on this explicit
    // 360x200 preferred size for each sub-panel.
    Dimension dim = new Dimension(360, 200);
    monthPanel.setBorder(border);
    monthPanel.setLayout(null);
    monthPanel.setPreferredSize(dim);
    daysPanel.setBorder(border);
    daysPanel.setLayout(null);
    daysPanel.setPreferredSize(dim);
    // Sizes are held as strings. setCalendarObject selects them with String.valueOf, so a stored
    // size that is not in this list, such as 15, leaves the box on its previous item (the first
    // item, 6, on a fresh dialog).
    String[] sizeArray = Utility.toArray("6,7,8,9,10,11,12,13,14,16,18,20");
    monthNameCheck.setText(Res.get("CalendarDialog.Month"));
    monthNameCheck.setBounds(20, 20, 85, 16);
    monthNameCheck.setSelected(true);
    monthNameCheck.setFocusable(false);
    monthNameCheck.addActionListener(this);
    yearCheck.setText(Res.get("CalendarDialog.Year"));
    yearCheck.setBounds(130, 20, 85, 16);
    yearCheck.setSelected(true);
    yearCheck.setFocusable(false);
    yearCheck.addActionListener(this);
    JLabel fontLabel = new JLabel();
    fontLabel.setText(Res.get("FontLbl"));
    fontLabel.setBounds(26, 50, 57, 16);
    // The list model comes from the FontsComboBoxHandler singleton and the box is registered with
    // it. Its action events reach the JComboBox branch of actionPerformed, which redraws the box
    // in the chosen font.
    fontCB = new JComboBox<>(FontsComboBoxHandler.getInstance().getFontsModel());
    SearchableUtils.installSearchable(fontCB);
    fontCB.setBounds(85, 47, 218, 23);
        fontCB.setRenderer(new FontListCellRenderer());
    FontsComboBoxHandler.getInstance().addComboBox(fontCB);
    fontCB.addActionListener(this);
    sameFont.setIcon(new ImageIcon(getClass().getResource("/images/dlg/applytoeach.png")));
    sameFont.setBounds(310, 47, 20, 20);
    sameFont.setFocusable(false);
    sameFont.setBorderPainted(false);
    sameFont.setToolTipText("Use this font in all parts of this calendar");
    sameFont.addActionListener(this);
    JLabel sizeLabel = new JLabel();
    sizeLabel.setText(Res.get("Size"));
    sizeLabel.setBounds(26, 82, 57, 16);
    fontSizeCB = new JComboBox<>(sizeArray);
    fontSizeCB.setBounds(85, 79, 80, 23);
    fontSizeCB.setFocusable(false);
    JLabel styleLabel = new JLabel();
    styleLabel.setText(Res.get("StyleLbl"));
    styleLabel.setBounds(187, 82, 47, 16);
    boldBtn.setBounds(236, 77, 26, 26);
    boldBtn.setFocusable(false);
    boldBtn.setIcon(new ImageIcon(getClass().getResource("/images/ccControls/bold1.png")));
    // The pressed-state icon is set only when its resource is found. Otherwise the toggle shows
    // the same icon in both states, and the selection state is still read on save.
    URL url = getClass().getResource("/images/ccControls/bold3.png");
    if (url != null)
      boldBtn.setSelectedIcon(new ImageIcon(url));
    boldBtn.setBorderPainted(false);
    italicBtn.setBounds(272, 77, 26, 26);
    italicBtn.setFocusable(false);
    italicBtn.setIcon(new ImageIcon(getClass().getResource("/images/ccControls/italic1.png")));
    url = getClass().getResource("/images/ccControls/italic3.png");
    if (url != null)
      italicBtn.setSelectedIcon(new ImageIcon(url));
    italicBtn.setBorderPainted(false);
    JLabel colorLabel = new JLabel();
    colorLabel.setText(Res.get("ColorLbl"));
    colorLabel.setBounds(26, 113, 57, 16);
    // The swatch shows its colour through its background. The foreground always gets the same
    // colour and is the value that actionPerformed and saveCalendarSettings read. BasicButtonUI
    // together with setOpaque(true) makes the background paint as a flat block.
    colorSwatch.setBorder(BorderFactory.createLineBorder(Color.BLACK));
    // Red is only the starting colour. setCalendarObject overwrites it when a calendar object is
    // supplied.
    colorSwatch.setBackground(Color.red);
    colorSwatch.setForeground(Color.red);
    colorSwatch.setUI(new BasicButtonUI());
    colorSwatch.setContentAreaFilled(false);
    colorSwatch.setFocusable(false);
    colorSwatch.setOpaque(true);
    colorSwatch.setBounds(90, 111, 25, 25);
    colorSwatch.addActionListener(this);
    colorBtn.setBounds(125, 111, 107, 26);
    colorBtn.setText(Res.get("CalendarDialog.ChangeBtn"));
    colorBtn.setFocusable(false);
    colorBtn.addActionListener(this);
    sameColor.setIcon(new ImageIcon(getClass().getResource("/images/dlg/applytoeach.png")));
    sameColor.setBounds(239, 114, 20, 20);
    sameColor.setFocusable(false);
    sameColor.setBorderPainted(false);
    sameColor.setToolTipText("Use this color in all parts of this calendar");
    sameColor.addActionListener(this);
    JLabel opacityLabel = new JLabel();
    opacityLabel.setText(Res.get("CalendarDialog.OpacityLbl"));
    opacityLabel.setBounds(26, 145, 57, 16);
    // The default JSlider range of 0 to 100 is used as a percentage. Labels and major ticks fall
    // every 25 and minor ticks every 5, and the value is divided by 100 on save.
    opacitySlider.setMajorTickSpacing(25);
    opacitySlider.setMinorTickSpacing(5);
    opacitySlider.setPaintLabels(true);
    opacitySlider.setPaintTicks(true);
    opacitySlider.setValue(100);
    opacitySlider.setBounds(78, 138, 260, 47);
    opacitySlider.setFocusable(false);

    monthPanel.add(monthNameCheck);
    monthPanel.add(yearCheck);
    monthPanel.add(fontLabel);
    monthPanel.add(fontCB);
    monthPanel.add(sameFont);
    monthPanel.add(sizeLabel);
    monthPanel.add(fontSizeCB);
    monthPanel.add(styleLabel);
    monthPanel.add(boldBtn);
    monthPanel.add(italicBtn);
    monthPanel.add(colorLabel);
    monthPanel.add(colorBtn);
    monthPanel.add(colorSwatch);
    monthPanel.add(sameColor);
    monthPanel.add(opacitySlider);
    monthPanel.add(opacityLabel);

    // The weekday sub-panel repeats the month layout with its own set of "2" controls. Only the
    // month panel has two visibility check boxes.
    daysCheck.setText(Res.get("CalendarDialog.Days"));
    daysCheck.setBounds(20, 20, 185, 16);
    daysCheck.setSelected(true);
    daysCheck.setFocusable(false);
    daysCheck.addActionListener(this);
    JLabel fontLabel2 = new JLabel();
    fontLabel2.setText(Res.get("FontLbl"));
    fontLabel2.setBounds(26, 50, 57, 16);
    fontCB2 = new JComboBox<>(FontsComboBoxHandler.getInstance().getFontsModel());
    SearchableUtils.installSearchable(fontCB2);
    fontCB2.setBounds(85, 47, 218, 23);
        fontCB2.setRenderer(new FontListCellRenderer());
    FontsComboBoxHandler.getInstance().addComboBox(fontCB2);
    fontCB2.addActionListener(this);
    sameFont2.setIcon(new ImageIcon(getClass().getResource("/images/dlg/applytoeach.png")));
    sameFont2.setBounds(310, 47, 20, 20);
    sameFont2.setFocusable(false);
    sameFont2.setBorderPainted(false);
    sameFont2.setToolTipText("Use this font in all parts of this calendar");
    sameFont2.addActionListener(this);
    JLabel sizeLabel2 = new JLabel();
    sizeLabel2.setText(Res.get("Size"));
    sizeLabel2.setBounds(26, 82, 57, 16);
    fontSizeCB2 = new JComboBox<>(sizeArray);
    fontSizeCB2.setBounds(85, 79, 90, 23);
    fontSizeCB2.setFocusable(false);
    JLabel styleLabel2 = new JLabel();
    styleLabel2.setText(Res.get("StyleLbl"));
    styleLabel2.setBounds(187, 82, 47, 16);
    boldBtn2.setBounds(236, 77, 26, 26);
    boldBtn2.setFocusable(false);
    boldBtn2.setIcon(new ImageIcon(getClass().getResource("/images/ccControls/bold1.png")));
    url = getClass().getResource("/images/ccControls/bold3.png");
    if (url != null)
      boldBtn2.setSelectedIcon(new ImageIcon(url));
    boldBtn2.setBorderPainted(false);
    italicBtn2.setBounds(272, 77, 26, 26);
    italicBtn2.setFocusable(false);
    italicBtn2.setIcon(new ImageIcon(getClass().getResource("/images/ccControls/italic1.png")));
    url = getClass().getResource("/images/ccControls/italic3.png");
    if (url != null)
      italicBtn2.setSelectedIcon(new ImageIcon(url));
    italicBtn2.setBorderPainted(false);
    JLabel colorLabel2 = new JLabel();
    colorLabel2.setText(Res.get("ColorLbl"));
    colorLabel2.setBounds(26, 113, 57, 16);
    colorSwatch2.setBorder(BorderFactory.createLineBorder(Color.BLACK));
    colorSwatch2.setBackground(Color.red);
    colorSwatch2.setForeground(Color.red);
    colorSwatch2.setUI(new BasicButtonUI());
    colorSwatch2.setContentAreaFilled(false);
    colorSwatch2.setFocusable(false);
    colorSwatch2.setOpaque(true);
    colorSwatch2.setBounds(90, 111, 25, 25);
    colorSwatch2.addActionListener(this);
    colorBtn2.setBounds(125, 111, 107, 26);
    colorBtn2.setText(Res.get("CalendarDialog.ChangeBtn"));
    colorBtn2.setFocusable(false);
    colorBtn2.addActionListener(this);
    sameColor2.setIcon(new ImageIcon(getClass().getResource("/images/dlg/applytoeach.png")));
    sameColor2.setBounds(239, 114, 20, 20);
    sameColor2.setFocusable(false);
    sameColor2.setBorderPainted(false);
    sameColor2.setToolTipText("Use this color in all parts of this calendar");
    sameColor2.addActionListener(this);
    JLabel opacityLabel2 = new JLabel();
    opacityLabel2.setText(Res.get("CalendarDialog.OpacityLbl"));
    opacityLabel2.setBounds(26, 145, 57, 16);
    opacitySlider2.setMajorTickSpacing(25);
    opacitySlider2.setMinorTickSpacing(5);
    opacitySlider2.setPaintLabels(true);
    opacitySlider2.setPaintTicks(true);
    opacitySlider2.setValue(100);
    opacitySlider2.setBounds(78, 138, 260, 47);
    opacitySlider2.setFocusable(false);

    daysPanel.add(daysCheck);
    daysPanel.add(fontLabel2);
    daysPanel.add(fontCB2);
    daysPanel.add(sameFont2);
    daysPanel.add(sizeLabel2);
    daysPanel.add(fontSizeCB2);
    daysPanel.add(styleLabel2);
    daysPanel.add(boldBtn2);
    daysPanel.add(italicBtn2);
    daysPanel.add(colorLabel2);
    daysPanel.add(colorSwatch2);
    daysPanel.add(sameColor2);
    daysPanel.add(opacitySlider2);
    daysPanel.add(opacityLabel2);
    daysPanel.add(colorBtn2);
    headerTab.add(monthPanel);
    headerTab.add(daysPanel);
  }

  /**
   * Builds the grid-lines tab: opacity, line thickness with picture labels, colour, and whether
   * the header is outlined. The outline check box has no listener, so it matters only when
   * saveCalendarSettings reads it.
   */
  protected void setupGridlinesPanel()
  {
    linesTab.setLayout(null);
    JLabel opacityLabel_Grid = new JLabel();
    opacityLabel_Grid.setText(Res.get("CalendarDialog.OpacityLbl"));
    opacityLabel_Grid.setBounds(26, 30, 57, 16);
    opacitySlider_Grid.setMajorTickSpacing(25);
    opacitySlider_Grid.setMinorTickSpacing(5);
    opacitySlider_Grid.setPaintLabels(true);
    opacitySlider_Grid.setPaintTicks(true);
    opacitySlider_Grid.setValue(100);
    opacitySlider_Grid.setBounds(98, 20, 245, 47);
    opacitySlider_Grid.setFocusable(false);
    JLabel thicknessLabel_Grid = new JLabel();
    thicknessLabel_Grid.setText(Res.get("CalendarDialog.ThicknessLbl"));
    thicknessLabel_Grid.setBounds(26, 90, 72, 16);
    thicknessSlider_Grid.setMajorTickSpacing(5);
    thicknessSlider_Grid.setMinorTickSpacing(1);
    // The range is 1 to 31. With major spacing 5, ticks fall at 1, 6, 11, 16, 21, 26 and 31. Minor
    // spacing 1 with snap-to-ticks lets every whole value from 1 to 31 be chosen.
    thicknessSlider_Grid.setMaximum(31);
    thicknessSlider_Grid.setMinimum(1);
    thicknessSlider_Grid.setPaintLabels(true);
    thicknessSlider_Grid.setSnapToTicks(true);
    thicknessSlider_Grid.setPaintTicks(true);
    // Starts at the thinnest line. setCalendarObject replaces it with the stored outlineThickness.
    thicknessSlider_Grid.setValue(1);
    thicknessSlider_Grid.setBounds(98, 80, 245, 52);
    thicknessSlider_Grid.setFocusable(false);

    // The table used here is the one built when labels were switched on above. The keys put below
    // match the major ticks, so line images appear at 1, 16 and 31, and blank labels hide the
    // numbers at the other ticks.
    java.util.Dictionary table = thicknessSlider_Grid.getLabelTable();
    ImageIcon icon = new ImageIcon(getClass().getResource("/images/dlg/line1.gif"));
    JLabel label = new JLabel(icon);
    icon = new ImageIcon(getClass().getResource("/images/dlg/line2.gif"));
    JLabel label2 = new JLabel(icon);
    icon = new ImageIcon(getClass().getResource("/images/dlg/line3.gif"));
    JLabel label3 = new JLabel(icon);
    table.put(new Integer(1), label);
    table.put(new Integer(6), new JLabel());
    table.put(new Integer(11), new JLabel());
    table.put(new Integer(16), label2);
    table.put(new Integer(21), new JLabel());
    table.put(new Integer(26), new JLabel());
    table.put(new Integer(31), label3);
    thicknessSlider_Grid.setLabelTable(table);

    JLabel colorLabel_Grid = new JLabel();
    colorLabel_Grid.setText(Res.get("ColorLbl"));
    colorLabel_Grid.setBounds(26, 150, 57, 16);
    colorSwatch_Grid.setBorder(BorderFactory.createLineBorder(Color.BLACK));
    colorSwatch_Grid.setBackground(Color.red);
    colorSwatch_Grid.setForeground(Color.red);
    colorSwatch_Grid.setUI(new BasicButtonUI());
    colorSwatch_Grid.setContentAreaFilled(false);
    colorSwatch_Grid.setFocusable(false);
    colorSwatch_Grid.setOpaque(true);
    colorSwatch_Grid.setBounds(90, 146, 25, 25);
    colorSwatch_Grid.addActionListener(this);
    colorBtn_Grid.setBounds(125, 146, 107, 26);
    colorBtn_Grid.setText(Res.get("CalendarDialog.ChangeBtn"));
    colorBtn_Grid.setFocusable(false);
    colorBtn_Grid.addActionListener(this);
    sameColor_Lines.setIcon(new ImageIcon(getClass().getResource("/images/dlg/applytoeach.png")));
    sameColor_Lines.setBounds(239, 149, 20, 20);
    sameColor_Lines.setFocusable(false);
    sameColor_Lines.setBorderPainted(false);
    sameColor_Lines.setToolTipText("Use this color in all parts of this calendar");
    sameColor_Lines.addActionListener(this);

    headerOutlineCheck.setText(Res.get("CalendarDialog.OutlineHeaderLbl"));
    headerOutlineCheck.setBounds(20, 186, 160, 22);
    headerOutlineCheck.setSelected(true);
    headerOutlineCheck.setFocusable(false);

    linesTab.add(opacitySlider_Grid);
    linesTab.add(opacityLabel_Grid);
    linesTab.add(thicknessSlider_Grid);
    linesTab.add(thicknessLabel_Grid);
    linesTab.add(colorLabel_Grid);
    linesTab.add(colorBtn_Grid);
    linesTab.add(colorSwatch_Grid);
    linesTab.add(sameColor_Lines);
    linesTab.add(headerOutlineCheck);
  }

  /**
   * Builds the date-numbers tab. A clickable 70x70 quadrant picker sets where the number sits in a
   * cell, followed by the same font, size, style, colour and opacity controls as the header, with
   * a longer size list.
   */
  protected void setupNumbersPanel()
  {
    numbersTab.setLayout(null);
    JLabel positionLabel = new JLabel();
    positionLabel.setText(Res.get("CalendarDialog.PositionLbl"));
    positionLabel.setBounds(20, 29, 60, 26);
    // Draws a light grey cross that splits the panel into four quadrants, then fills the selected
    // quadrant in grey. For the 70x70 panel with bottom-right chosen, the cross is at 35, r
    // becomes (35,35,35,35), and grow(-6,-6) gives a filled box at (41,41) sized 23x23.
    positionPanel = new JPanel()
    {
      public void paintComponent(Graphics g)
      {
        super.paintComponent(g);
        // getBounds is in parent coordinates, since the panel sits at (90,6), so x and y are reset
        // to 0 to draw in the panel's own space.
        Rectangle r = getBounds();
        g.setColor(new Color(210,210, 210));
        r.y = 0;
        r.x = 0;
        g.drawLine(r.x, r.height/2, r.width, r.height/2);
        g.drawLine(r.width/2, r.y, r.width/2, r.height);
        r.width /= 2;
        r.height /= 2;
        if (!position_Top)
          r.y = r.height;
        if (!position_Left)
          r.x = r.width;
        g.setColor(Color.GRAY);
        r.grow(-6,-6);
        g.fillRect(r.x, r.y, r.width, r.height);
      }
    };
    positionPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
    positionPanel.setBounds(90, 6, 70, 70);
    // Chooses the quadrant by comparing the click with half the panel size. A click at (50,10) on
    // the 70x70 panel gives left false (50 is not below 35) and top true, which selects the
    // top-right quadrant. Only the two flags change until a save.
    positionPanel.addMouseListener(new MouseAdapter()
    {
      public void mouseClicked(MouseEvent e)
      {
        Point pt = e.getPoint();
        Dimension dim = positionPanel.getSize();
        position_Left = (pt.x < dim.width /2);
        position_Top = (pt.y < dim.height /2);
        positionPanel.repaint();
      }
    });

    // The date numbers get sizes up to 72, while the header boxes stop at 20. setCalendarObject
    // selects sizes by string match against these entries.
    String[] sizeArray = Utility.toArray("6,7,8,9,10,11,12,13,14,16,18,20,22,24,26,28,30,32,36,40,44,48,52,58,64,68,72");
    JLabel fontLabel_Days = new JLabel();
    fontLabel_Days.setText(Res.get("FontLbl"));
    fontLabel_Days.setBounds(20, 90, 57, 16);
    fontCB_Days = new JComboBox<>(FontsComboBoxHandler.getInstance().getFontsModel());
    SearchableUtils.installSearchable(fontCB_Days);
    fontCB_Days.setBounds(79, 87, 218, 23);
    fontCB_Days.setRenderer(new FontListCellRenderer());
    FontsComboBoxHandler.getInstance().addComboBox(fontCB_Days);
    fontCB_Days.addActionListener(this);
    sameFont_Days.setIcon(new ImageIcon(getClass().getResource("/images/dlg/applytoeach.png")));
    sameFont_Days.setBounds(304, 87, 20, 20);
    sameFont_Days.setFocusable(false);
    sameFont_Days.setBorderPainted(false);
    sameFont_Days.setToolTipText("Use this font in all parts of this calendar");
    sameFont_Days.addActionListener(this);
    JLabel sizeLabel_Days = new JLabel();
    sizeLabel_Days.setText(Res.get("Size"));
    sizeLabel_Days.setBounds(20, 122, 57, 16);
    fontSizeCB_Days = new JComboBox<>(sizeArray);
    fontSizeCB_Days.setBounds(79, 119, 80, 23);
    fontSizeCB_Days.setFocusable(false);
    JLabel styleLabel_Days = new JLabel();
    styleLabel_Days.setText(Res.get("StyleLbl"));
    styleLabel_Days.setBounds(181, 122, 47, 16);
    boldBtn_Days.setBounds(230, 117, 26, 26);
    boldBtn_Days.setFocusable(false);
    boldBtn_Days.setIcon(new ImageIcon(getClass().getResource("/images/ccControls/bold1.png")));
    URL url = getClass().getResource("/images/ccControls/bold3.png");
    if (url != null)
      boldBtn_Days.setSelectedIcon(new ImageIcon(url));
    boldBtn_Days.setBorderPainted(false);
    italicBtn_Days.setBounds(266, 117, 26, 26);
    italicBtn_Days.setFocusable(false);
    italicBtn_Days.setIcon(new ImageIcon(getClass().getResource("/images/ccControls/italic1.png")));
    url = getClass().getResource("/images/ccControls/italic3.png");
    if (url != null)
      italicBtn_Days.setSelectedIcon(new ImageIcon(url));
    italicBtn_Days.setBorderPainted(false);
    JLabel colorLabel_Days = new JLabel();
    colorLabel_Days.setText(Res.get("ColorLbl"));
    colorLabel_Days.setBounds(20, 155, 57, 16);
    colorSwatch_Days.setBorder(BorderFactory.createLineBorder(Color.BLACK));
    colorSwatch_Days.setBackground(Color.red);
    colorSwatch_Days.setForeground(Color.red);
    colorSwatch_Days.setUI(new BasicButtonUI());
    colorSwatch_Days.setContentAreaFilled(false);
    colorSwatch_Days.setFocusable(false);
    colorSwatch_Days.setOpaque(true);
    colorSwatch_Days.setBounds(84, 151, 25, 25);
    colorSwatch_Days.addActionListener(this);
    colorBtn_Days.setBounds(119, 151, 107, 26);
    colorBtn_Days.setText(Res.get("CalendarDialog.ChangeBtn"));
    colorBtn_Days.setFocusable(false);
    colorBtn_Days.addActionListener(this);
    sameColor_Days.setIcon(new ImageIcon(getClass().getResource("/images/dlg/applytoeach.png")));
    sameColor_Days.setBounds(233, 154, 20, 20);
    sameColor_Days.setFocusable(false);
    sameColor_Days.setBorderPainted(false);
    sameColor_Days.setToolTipText("Use this color in all parts of this calendar");
    sameColor_Days.addActionListener(this);
    JLabel opacityLabel_Days = new JLabel();
    opacityLabel_Days.setText(Res.get("CalendarDialog.OpacityLbl"));
    opacityLabel_Days.setBounds(20, 185, 57, 16);
    opacitySlider_Days.setMajorTickSpacing(25);
    opacitySlider_Days.setMinorTickSpacing(5);
    opacitySlider_Days.setPaintLabels(true);
    opacitySlider_Days.setPaintTicks(true);
    opacitySlider_Days.setValue(100);
    opacitySlider_Days.setBounds(72, 179, 260, 47);
    opacitySlider_Days.setFocusable(false);

    numbersTab.add(positionPanel);
    numbersTab.add(positionLabel);
    numbersTab.add(fontLabel_Days);
    numbersTab.add(fontCB_Days);
    numbersTab.add(sameFont_Days);
    numbersTab.add(sizeLabel_Days);
    numbersTab.add(fontSizeCB_Days);
    numbersTab.add(styleLabel_Days);
    numbersTab.add(boldBtn_Days);
    numbersTab.add(italicBtn_Days);
    numbersTab.add(colorLabel_Days);
    numbersTab.add(colorBtn_Days);
    numbersTab.add(colorSwatch_Days);
    numbersTab.add(sameColor_Days);
    numbersTab.add(opacitySlider_Days);
    numbersTab.add(opacityLabel_Days);
  }
  /**
   * Branches are tested in order, and the final instanceof JComboBox test catches only the three
   * font boxes, because the size boxes have no listener. Each colour, check box and same-font
   * button is handled by identity before that point.
   */
  public void actionPerformed(ActionEvent e)
  {
    Object source = e.getSource();
    // Hides the dialog without writing to calendarObj. Anything saved earlier with Apply stays on
    // the object.
    if (source == cancelBtn)
      setVisible(false);
    else if (source == okBtn)
    {
      // saveCalendarSettings returns true on every path shown, so OK always saves, sets okClicked
      // and hides the dialog.
      if (saveCalendarSettings())
      {
        okClicked = true;
        setVisible(false);
      }
    }
    else if (source == applyBtn)
    {
      // Unlike OK, the dialog stays open. The object's init flag is cleared and its parent
      // component is marked for redraw before the main canvas renders again, so the saved values
      // show at once.
      if (saveCalendarSettings())
      {
        okClicked = true;
        calendarObj.setInitFlag(false);
        calendarObj.getParentComponent().redraw = true;
        Builder.mainDialog.getCanvas().render();
      }
    }
    else if (source == colorSwatch || source == colorBtn)
    {
      // The swatch's current foreground is passed as the chooser's starting colour. A null result
      // leaves the swatch unchanged.
      Color newColor = colorBtn_action(colorSwatch.getForeground());
      if (newColor != null)
      {
        colorSwatch.setBackground(newColor);
        colorSwatch.setForeground(newColor);
      }
    }
    else if (source == colorSwatch2 || source == colorBtn2)
    {
      Color newColor = colorBtn_action(colorSwatch2.getForeground());
      if (newColor != null)
      {
        colorSwatch2.setBackground(newColor);
        colorSwatch2.setForeground(newColor);
      }
    }
    else if (source == colorSwatch_Grid || source == colorBtn_Grid)
    {
      Color newColor = colorBtn_action(colorSwatch_Grid.getForeground());
      if (newColor != null)
      {
        colorSwatch_Grid.setBackground(newColor);
        colorSwatch_Grid.setForeground(newColor);
      }
    }
    else if (source == colorSwatch_Days || source == colorBtn_Days)
    {
      Color newColor = colorBtn_action(colorSwatch_Days.getForeground());
      if (newColor != null)
      {
        colorSwatch_Days.setBackground(newColor);
        colorSwatch_Days.setForeground(newColor);
      }
    }
    else if (source == sameColor || source == sameColor2 || source == sameColor_Lines || source == sameColor_Days)
    {
      // Takes the colour of the swatch next to the pressed button and copies it to all four
      // swatches, including that swatch itself. For example, sameColor_Lines with a blue grid
      // swatch turns the month, weekday and date swatches blue as well.
      Color newColor = null;
      if (source == sameColor)
        newColor = colorSwatch.getForeground();
      else if (source == sameColor2)
        newColor = colorSwatch2.getForeground();
      else if (source ==  sameColor_Lines)
        newColor = colorSwatch_Grid.getForeground();
      else if (source ==  sameColor_Days)
        newColor = colorSwatch_Days.getForeground();

      if (newColor != null)
      {
        colorSwatch.setBackground(newColor);
        colorSwatch.setForeground(newColor);
        colorSwatch2.setBackground(newColor);
        colorSwatch2.setForeground(newColor);
        colorSwatch_Grid.setBackground(newColor);
        colorSwatch_Grid.setForeground(newColor);
        colorSwatch_Days.setBackground(newColor);
        colorSwatch_Days.setForeground(newColor);
       }
    }
    else if (source == monthNameCheck || source == yearCheck)
    {
      // enableContainer also disables the two check boxes themselves, so they are re-enabled right
      // after. That way a user who clears both boxes, greying out the month controls, can still
      // tick one again.
      boolean enable = (monthNameCheck.isSelected() || yearCheck.isSelected());
      enableContainer(monthPanel, enable);
      monthNameCheck.setEnabled(true);
      yearCheck.setEnabled(true);
    }
    else if (source == daysCheck)
    {
      // Same pattern for the weekday panel. Only daysCheck is re-enabled, so it stays clickable
      // while the rest follow its state.
      enableContainer(daysPanel, daysCheck.isSelected());
      daysCheck.setEnabled(true);
    }
    else if (source == sameFont)
    {
      // Copies the selection by index rather than by name, which requires the three font lists to
      // hold the same entries in the same order.
      int index = fontCB.getSelectedIndex();
      fontCB2.setSelectedIndex(index);
      fontCB_Days.setSelectedIndex(index);
    }
    else if (source == sameFont2)
    {
      int index = fontCB2.getSelectedIndex();
      fontCB.setSelectedIndex(index);
      fontCB_Days.setSelectedIndex(index);
    }
    else if (source == sameFont_Days)
    {
      int index = fontCB_Days.getSelectedIndex();
      fontCB.setSelectedIndex(index);
      fontCB2.setSelectedIndex(index);
    }
    else if (source instanceof JComboBox)
    {
      // Shows the chosen font in the box itself. For "Serif", decode("Serif-PLAIN-14") gives plain
      // 14-point Serif. canDisplayUpTo returns -1 when that font can draw every character of its
      // own name. Otherwise the box falls back to the look-and-feel list font so the name stays
      // readable.
      JComboBox fontList = (JComboBox)source;
      String name = (String)fontList.getSelectedItem();
      if (name != null)
      {
        Font font = Font.decode(name+"-PLAIN-14");
        if (font.canDisplayUpTo(name) == -1)
          fontList.setFont(font);
        else
          fontList.setFont(javax.swing.UIManager.getFont("List.font"));
      }
    }
  }

  /**
   * A null argument leaves the widgets at their built-in defaults and calendarObj unset. Each
   * property is read from the object and mapped to its control. Check boxes also drive
   * enableContainer, so the disabled state matches the loaded values.
   */
  protected void setCalendarObject(CalendarObject obj)
  {
    if (obj != null)
    {
      calendarObj = obj;
      boolean bValue = obj.getPropertyValueBoolean("showMonth");
      monthNameCheck.setSelected(bValue);
      bValue = obj.getPropertyValueBoolean("showYear");
      yearCheck.setSelected(bValue);
      boolean enable = (monthNameCheck.isSelected() || yearCheck.isSelected());
      enableContainer(monthPanel, enable);
      monthNameCheck.setEnabled(true);
      yearCheck.setEnabled(true);
      String sValue = obj.getPropertyValue("headerFontName");
      // setSelectedItem on a non-editable box ignores a name that is not in the list, so an
      // unknown font keeps the current selection.
      fontCB.setSelectedItem(sValue);
      int iValue = obj.getPropertyValueInt("headerFontSize");
      fontSizeCB.setSelectedItem(String.valueOf(iValue));
      iValue = obj.getPropertyValueInt("headerFontStyle");
      // The style is a bit mask: Font.BOLD is 1 and Font.ITALIC is 2, so a stored 3 selects both
      // toggles and 0 selects neither.
      boldBtn.setSelected((iValue & Font.BOLD) != 0);
      italicBtn.setSelected((iValue & Font.ITALIC) != 0);
      iValue = obj.getPropertyValueInt("headerFontColor");
      // new Color(int) uses only the RGB bits, so any stored alpha is dropped. Saving writes
      // getRGB with alpha 0xFF, so a stored 0x0000FF returns as 0xFF0000FF, which is -16776961.
      Color cValue = new Color(iValue);
      colorSwatch.setBackground(cValue);
      colorSwatch.setForeground(cValue);
      float opacity = (float)obj.getPropertyValueDouble("headerOpacity");
      // The double read above is discarded when the raw property is missing, so a missing opacity
      // means fully opaque (slider 100). A stored 0.35 becomes round(35.0), which is 35.
      if (obj.getPropertyValue("headerOpacity") == null)
        opacity = 1f;
      opacitySlider.setValue(Math.round(opacity*100));
      bValue = obj.getPropertyValueBoolean("showWeekDays");
      daysCheck.setSelected(bValue);
      enableContainer(daysPanel, bValue);
      daysCheck.setEnabled(true);
      sValue = obj.getPropertyValue("headerDaysFontName");
      fontCB2.setSelectedItem(sValue);
      iValue = obj.getPropertyValueInt("headerDaysFontSize");
      fontSizeCB2.setSelectedItem(String.valueOf(iValue));
      iValue = obj.getPropertyValueInt("headerDaysFontStyle");
      boldBtn2.setSelected((iValue & Font.BOLD) != 0);
      italicBtn2.setSelected((iValue & Font.ITALIC) != 0);
      iValue = obj.getPropertyValueInt("headerDaysFontColor");
      cValue = new Color(iValue);
      colorSwatch2.setBackground(cValue);
      colorSwatch2.setForeground(cValue);
      opacity = (float)obj.getPropertyValueDouble("headerDaysOpacity");
      if (obj.getPropertyValue("headerDaysOpacity") == null)
        opacity = 1f;
      opacitySlider2.setValue(Math.round(opacity*100));
      opacity = (float)obj.getPropertyValueDouble("imageopacity");
      if (obj.getPropertyValue("imageopacity") == null)
        opacity = 1f;
      opacitySlider_Grid.setValue(Math.round(opacity*100));
      iValue = obj.getPropertyValueInt("outlineThickness");
      thicknessSlider_Grid.setValue(iValue);
      iValue = obj.getPropertyValueInt("outlineColor");
      cValue = new Color(iValue);
      colorSwatch_Grid.setBackground(cValue);
      colorSwatch_Grid.setForeground(cValue);
      bValue = obj.getPropertyValueBoolean("headerLines");
      headerOutlineCheck.setSelected(bValue);
      iValue = obj.getPropertyValueInt("xOffsetForDate");
      // Offsets are collapsed to a side. Below 50 means left or top, and anything from 50 up means
      // right or bottom. A stored 75 shows as right and is written back as 90.
      position_Left = (iValue < 50);
      iValue = obj.getPropertyValueInt("yOffsetForDate");
      position_Top = (iValue < 50);
      sValue = obj.getPropertyValue("calendarFontName");
      fontCB_Days.setSelectedItem(sValue);
      iValue = obj.getPropertyValueInt("calendarFontSize");
      fontSizeCB_Days.setSelectedItem(String.valueOf(iValue));
      iValue = obj.getPropertyValueInt("calendarFontStyle");
      boldBtn_Days.setSelected((iValue & Font.BOLD) != 0);
      italicBtn_Days.setSelected((iValue & Font.ITALIC) != 0);
      iValue = obj.getPropertyValueInt("fontColor");
      cValue = new Color(iValue);
      colorSwatch_Days.setBackground(cValue);
      colorSwatch_Days.setForeground(cValue);
      opacity = (float)obj.getPropertyValueDouble("calendarOpacity");
      if (obj.getPropertyValue("calendarOpacity") == null)
        opacity = 1f;
      opacitySlider_Days.setValue(Math.round(opacity*100));
    }
  }

  /**
   * Saves into the object held by the dialog. If setCalendarObject received null, no property is
   * written.
   */
  protected boolean saveCalendarSettings()
  {
    return saveCalendarSettings(calendarObj);
  }

  /**
   * Writes every control back under the keys setCalendarObject read from. Size strings come from
   * the fixed numeric lists of non-editable boxes, so Integer.parseInt gets one of those values.
   * With a null object, only the tab index is recorded. The method returns true in every case.
   */
  public boolean saveCalendarSettings(CalendarObject calObj)
  {
    if (calObj != null)
    {
      calObj.setPropertyValueBoolean("showMonth", monthNameCheck.isSelected());
      calObj.setPropertyValueBoolean("showYear", yearCheck.isSelected());
      calObj.setPropertyValue("headerFontName", (String)fontCB.getSelectedItem());
      String sValue = (String)fontSizeCB.getSelectedItem();
      int iValue = Integer.parseInt(sValue);
      calObj.setPropertyValueInt("headerFontSize", iValue);
      iValue = 0;
      if (boldBtn.isSelected())
        iValue |= Font.BOLD;
      if (italicBtn.isSelected())
        iValue |= Font.ITALIC;
      calObj.setPropertyValueInt("headerFontStyle", iValue);
      iValue = colorSwatch.getForeground().getRGB();
      calObj.setPropertyValueInt("headerFontColor", iValue);
      iValue = opacitySlider.getValue();
      // The slider's 0 to 100 value is stored as a fraction. For example, 35 becomes 0.35, which
      // setCalendarObject turns back into 35.
      calObj.setPropertyValueDouble("headerOpacity", iValue/100.0);
      calObj.setPropertyValueBoolean("showWeekDays", daysCheck.isSelected());
      calObj.setPropertyValue("headerDaysFontName", (String)fontCB2.getSelectedItem());
      sValue = (String)fontSizeCB2.getSelectedItem();
      iValue = Integer.parseInt(sValue);
      calObj.setPropertyValueInt("headerDaysFontSize", iValue);
      iValue = 0;
      if (boldBtn2.isSelected())
        iValue |= Font.BOLD;
      if (italicBtn2.isSelected())
        iValue |= Font.ITALIC;
      calObj.setPropertyValueInt("headerDaysFontStyle", iValue);
      iValue = colorSwatch2.getForeground().getRGB();
      calObj.setPropertyValueInt("headerDaysFontColor", iValue);
      iValue = opacitySlider2.getValue();
      calObj.setPropertyValueDouble("headerDaysOpacity", iValue/100.0);
      iValue = opacitySlider_Grid.getValue();
      calObj.setPropertyValueDouble("imageopacity", iValue/100.0);
      calObj.setPropertyValueInt("outlineThickness", thicknessSlider_Grid.getValue());
      iValue = colorSwatch_Grid.getForeground().getRGB();
      calObj.setPropertyValueInt("outlineColor", iValue);
      calObj.setPropertyValueBoolean("headerLines", headerOutlineCheck.isSelected());
      // The quadrant is stored as a percentage offset: 10 for left/top and 90 for right/bottom,
      // which both land on the same side of 50 when reloaded.
      iValue = 10;
      if (!position_Left)
        iValue = 90;
      calObj.setPropertyValueInt("xOffsetForDate", iValue);
      iValue = 10;
      if (!position_Top)
        iValue = 90;
      calObj.setPropertyValueInt("yOffsetForDate", iValue);
      calObj.setPropertyValue("calendarFontName", (String)fontCB_Days.getSelectedItem());
      sValue = (String)fontSizeCB_Days.getSelectedItem();
      iValue = Integer.parseInt(sValue);
      calObj.setPropertyValueInt("calendarFontSize", iValue);
      iValue = 0;
      if (boldBtn_Days.isSelected())
        iValue |= Font.BOLD;
      if (italicBtn_Days.isSelected())
        iValue |= Font.ITALIC;
      calObj.setPropertyValueInt("calendarFontStyle", iValue);
      iValue = colorSwatch_Days.getForeground().getRGB();
      calObj.setPropertyValueInt("fontColor", iValue);
      iValue = opacitySlider_Days.getValue();
      calObj.setPropertyValueDouble("calendarOpacity", iValue/100.0);
      // Marks the open project as modified after the properties change. This is skipped when there
      // is no object to write to.
      Builder.mainDialog.setProjectDirty();

    }
    // Recorded even when no object was saved, so the next CalendarDialog opens on the tab that was
    // showing here.
    currentTab = tabbedSettings.getSelectedIndex();
    return true;
  }

  /**
   * Jumps to the grid or dates tab when the string matches the CalendarEditor constants. Null or
   * any other value keeps the tab restored in jbInit, and this method never selects the header
   * tab.
   */
  public void showCalendarPanel(String panel)
  {
    if (panel != null)
    {
      if (panel.equals(CalendarEditor.GRIDSETTINGS))
        tabbedSettings.setSelectedComponent(linesTab);
      else if (panel.equals(CalendarEditor.DATESSETTINGS))
        tabbedSettings.setSelectedComponent(numbersTab);
    }
  }

  /**
   * Changes only the direct children of the container, with no recursion. On the header sub-panels
   * every control is a direct child, so one call covers them all, including the check boxes that
   * the callers then re-enable.
   */
  public void enableContainer(Container container, boolean enable)
  {
    java.awt.Component[] components = container.getComponents();
    for (Component component : components)
    {
      component.setEnabled(enable);
    }
  }

  /**
   * The wait cursor is shown only while the chooser is being built and is reset before it opens.
   * getColor is read as soon as setVisible returns, so the chooser must block while shown for the
   * result to reflect the user's choice.
   */
  protected Color colorBtn_action(Color currentColor)
  {
    this.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
    MMColorChooser dialog = new MMColorChooser(this, Res.get("CalendarDialog.ColorDlgTitle"), currentColor, null);
    this.setCursor(java.awt.Cursor.getDefaultCursor());
    dialog.setVisible(true);
    return dialog.getColor();
  }

}
