/*
 * Runs a modal dialog that switches the album between square, landscape and portrait shapes.
 * jbInit builds the window: it shows the current shape and offers the other two as radio choices,
 * and OK stays disabled until one is picked. OK asks whether to replace the album or save it under
 * a new name; either way doChangeProjectSize then runs. That method sets the new output size in
 * ProjectDefines and records it in the project and the caller's map. It resets the canvas, zoom
 * and page, clears locks and may rescale object bounds. Then it refreshes the slides, canvas and
 * rulers and fires an OPENED project event.
 */
package com.gallarel.dlog;

import com.gallarel.event.ProjectEvent;
import com.gallarel.framework.AppFrame;
import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.framework.PageTable;
import com.gallarel.framework.ui.FadeDialog;
import com.gallarel.framework.ui.Ruler;
import com.gallarel.model.BackgroundObject;
import com.gallarel.model.GroupObject;
import com.gallarel.model.Page;
import com.gallarel.model.PageObject;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectComponent;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.SaveAlbumAction;
import com.gallarel.ui.actions.ZoomCanvasAction;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;
import com.gallarel.util.SetDialogDefault;
import com.gallarel.util.Utility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Iterator;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

public class ChangeProjectSizeDlg extends FadeDialog implements ActionListener {
  protected JRadioButton squareRB = new JRadioButton();
  protected JRadioButton landscapeRB = new JRadioButton();
  protected JRadioButton portraitRB = new JRadioButton();
  protected JCheckBox rearrangeCB = new JCheckBox();
  protected JButton cancelBtn = new JButton();
  protected JButton okButton = new JButton();
  /**
   * Set to true only on the paths that go on to apply a new shape. Cancel, closing the warning
   * box, or a failed save-as leave it false.
   */
  public boolean success = false;
  protected Project project;
  /**
   * New canvas width divided by the old one. It stays 1.0 unless the rearrange branch of
   * doChangeProjectSize computes it, and scaleAllChildren multiplies every coordinate by it.
   */
  public float ratio = 1.0f;
  /**
   * Map passed in by the caller; doChangeProjectSize writes the projectSize and projectType
   * entries into it.
   */
  protected Map<String, Object> map;

  public ChangeProjectSizeDlg(Frame frame, Project pc, Map<String, Object> map) {
    super(frame);
    this.map = map;
    project = pc;
    // Any exception from jbInit is printed and swallowed, so the dialog may still be returned
    // partly built.
    try {
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      jbInit();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  protected void jbInit() {
    setTitle(Res.get("AppName"));
    // Being modal, the caller's setVisible(true) blocks until this dialog is hidden.
    setModal(true);
    setResizable(false);
    setSize(475, 405);
    DialogHeaderPanel header = new DialogHeaderPanel
    (Res.get("ChangeSizeDlgTitle"),
        Res.get("ChangeSizeHeader"),
        new ImageIcon(getClass().getResource("/images/dlg/albumshape.png")));

    JPanel dlgPanel = new JPanel();
    JPanel currProjPanel = new JPanel();
    JLabel curProjLabel = new JLabel();
    JLabel sizeLabel = new JLabel();
    JPanel newSizePanel = new JPanel();
    JPanel squarePanel = new JPanel();
    JPanel landscapePanel = new JPanel();
    JPanel portraitPanel = new JPanel();
    JPanel squareBox = new JPanel();
    JPanel landscapeBox = new JPanel();
    JPanel portraitBox = new JPanel();
    JPanel optionPanel = new JPanel();
    JTextArea squareLabel = new JTextArea();
    JTextArea landscapeLabel = new JTextArea();
    JTextArea portraitLabel = new JTextArea();
    JLabel noteLabel = new JLabel();

    getContentPane().add(header, BorderLayout.NORTH);
    getContentPane().add(dlgPanel, BorderLayout.CENTER);
    // The landscape radio's default font is the base for the bold and smaller fonts derived below.
    Font font = landscapeRB.getFont();


    dlgPanel.setLayout(new GridBagLayout());

    curProjLabel.setText(Res.get("CurrentAlbumIs"));

    sizeLabel.setFont(new Font(font.getName(), Font.BOLD, font.getSize()));


    currProjPanel.setLayout(new BorderLayout());

    newSizePanel.setLayout(new GridLayout(2, 1, 0, 5));

    newSizePanel.setBorder(BorderFactory.createTitledBorder(Res.get("ChangeTo")));

    // Fires on both selection and deselection, so the first choice made enables OK and it never
    // goes back to disabled.
    ItemListener radioListener = new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        okButton.setEnabled(true);
      }
    };

    squareRB.setText(Res.get("Dir_Square"));
    squareRB.setFont(new Font(font.getName(), Font.BOLD, font.getSize()));
    squareRB.addItemListener(radioListener);

    squareLabel.setOpaque(false);
    squareLabel.setEditable(false);
    squareLabel.setText(Res.get("Mix_SquareExp"));
    squareLabel.setLineWrap(true);
    squareLabel.setWrapStyleWord(true);
    squareLabel.setFont(new Font(font.getName(), Font.PLAIN, font.getSize() - 1));
    // The coloured boxes are empty shape swatches; their proportions come from the ipad values
    // given when they are added below (60x60 square, 78x60 landscape, 46x60 portrait).
    squareBox.setBackground(new Color(145, 176, 213));
    squareBox.setBorder(BorderFactory.createLineBorder(Color.black));
    squarePanel.setLayout(new GridBagLayout());

    landscapeRB.setText(Res.get("Dir_Landscape"));
    landscapeRB.setFont(new Font(font.getName(), Font.BOLD, font.getSize()));
    landscapeRB.addItemListener(radioListener);

    landscapeLabel.setOpaque(false);
    landscapeLabel.setEditable(false);
    landscapeLabel.setText(Res.get("Mix_LandscapeExp"));
    landscapeLabel.setLineWrap(true);
    landscapeLabel.setWrapStyleWord(true);
    landscapeLabel.setFont(new Font(font.getName(), Font.PLAIN, font.getSize() - 1));
    landscapeBox.setBackground(new Color(212, 219, 144));
    landscapeBox.setBorder(BorderFactory.createLineBorder(Color.black));
    landscapePanel.setLayout(new GridBagLayout());

    portraitRB.setText(Res.get("Dir_Portrait"));
    portraitRB.setFont(new Font(font.getName(), Font.BOLD, font.getSize()));
    portraitRB.addItemListener(radioListener);

    portraitLabel.setOpaque(false);
    portraitLabel.setEditable(false);
    portraitLabel.setText(Res.get("Mix_PortraitExp"));
    portraitLabel.setLineWrap(true);
    portraitLabel.setWrapStyleWord(true);
    portraitLabel.setFont(new Font(font.getName(), Font.PLAIN, font.getSize() - 1));

    portraitBox.setBackground(new Color(219, 144, 212));
    portraitBox.setBorder(BorderFactory.createLineBorder(Color.black));
    portraitPanel.setLayout(new GridBagLayout());


    // Grouping keeps at most one shape selected; none is selected at first, which is why OK starts
    // disabled.
    ButtonGroup group = new ButtonGroup();
    group.add(squareRB);
    group.add(landscapeRB);
    group.add(portraitRB);

    optionPanel.setLayout(new BorderLayout());
    // Rearranging is on by default; doChangeProjectSize reads this box to decide whether to
    // rescale object bounds.
    rearrangeCB.setSelected(true);
    rearrangeCB.setText(Res.get("AskToRearrange"));
    noteLabel.setFont(new Font(font.getName(), Font.PLAIN, font.getSize() - 2));
    noteLabel.setText(Res.get("WontBePretty"));
    noteLabel.setBorder(BorderFactory.createEmptyBorder(0, 25, 0, 0));

    cancelBtn.addActionListener(this);
    okButton.addActionListener(this);
    cancelBtn.setText(Res.get("Cancel"));
    okButton.setText(Res.get("OK"));
    okButton.setEnabled(false);

    Utility.equalSizes(new JButton[]{cancelBtn, okButton});

    new SetDialogDefault(this, okButton);


    currProjPanel.add(curProjLabel, BorderLayout.WEST);
    currProjPanel.add(sizeLabel, BorderLayout.CENTER);

    Box buttonBox = Box.createHorizontalBox();
    buttonBox.add(Box.createGlue());
    buttonBox.add(cancelBtn);
    buttonBox.add(Box.createHorizontalStrut(5));
    buttonBox.add(okButton);


    {

      // 0 = landscape, 1 = square, 2 = portrait; offer the two other shapes
      int orientation = ProjectDefines.getOrientation();
      // Each case adds two panels to the two-row grid, so the radio for the current shape is in
      // the group but never shown. An orientation matching no case leaves the grid empty and the
      // size label blank.
      switch (orientation) {
        case ProjectDefines.LANDSCAPE:
          newSizePanel.add(squarePanel);
          newSizePanel.add(portraitPanel);
          sizeLabel.setText("  " + Res.get("Dir_Landscape"));
          break;

        case ProjectDefines.SQUARE:
          newSizePanel.add(landscapePanel);
          newSizePanel.add(portraitPanel);
          sizeLabel.setText("  " + Res.get("Dir_Square"));
          break;


        case ProjectDefines.PORTRAIT:
          newSizePanel.add(squarePanel);
          newSizePanel.add(landscapePanel);
          sizeLabel.setText("  " + Res.get("Dir_Portrait"));
          break;
      }
    }


    optionPanel.add(rearrangeCB, BorderLayout.NORTH);
    optionPanel.add(noteLabel, BorderLayout.CENTER);

    // Each shape panel uses the same grid: radio at top left, wrapped description under it filling
    // the spare space, and the swatch in a second column spanning both rows.
    squarePanel.add(squareRB, new GridBagConstraints
        (0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
            GridBagConstraints.NONE, new Insets(1, 5, 0, 0), 0, 0));

    squarePanel.add(squareLabel, new GridBagConstraints
        (0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
            GridBagConstraints.BOTH, new Insets(0, 28, 1, 0), 0, 0));

    squarePanel.add(squareBox, new GridBagConstraints
        (1, 0, 1, 2, 0.0, 0.0, GridBagConstraints.NORTHEAST,
            GridBagConstraints.NONE, new Insets(1, 10, 1, 28), 60, 60));

    landscapePanel.add(landscapeRB, new GridBagConstraints
        (0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
            GridBagConstraints.NONE, new Insets(1, 5, 0, 0), 0, 0));

    landscapePanel.add(landscapeLabel, new GridBagConstraints
        (0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
            GridBagConstraints.BOTH, new Insets(0, 28, 1, 0), 0, 0));

    landscapePanel.add(landscapeBox, new GridBagConstraints
        (1, 0, 1, 2, 0.0, 0.0, GridBagConstraints.NORTHEAST,
            GridBagConstraints.NONE, new Insets(1, 10, 1, 10), 78, 60));

    portraitPanel.add(portraitRB, new GridBagConstraints
        (0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
            GridBagConstraints.NONE, new Insets(1, 5, 0, 113), 0, 0));

    portraitPanel.add(portraitLabel, new GridBagConstraints
        (0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
            GridBagConstraints.BOTH, new Insets(0, 28, 1, 0), 0, 0));

    portraitPanel.add(portraitBox, new GridBagConstraints
        (1, 0, 1, 2, 0.0, 0.0, GridBagConstraints.NORTHWEST,
            GridBagConstraints.NONE, new Insets(1, 10, 1, 42), 46, 60));

    // Panels are added out of order, but gridy fixes the vertical order: current shape (0), new
    // shape (1), rearrange option (2), buttons (3).
    dlgPanel.add(optionPanel, new GridBagConstraints
        (0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
            GridBagConstraints.BOTH, new Insets(0, 10, 0, 10), 0, 0));

    dlgPanel.add(currProjPanel, new GridBagConstraints
        (0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
            GridBagConstraints.BOTH, new Insets(15, 15, 10, 10), 0, 0));

    dlgPanel.add(newSizePanel, new GridBagConstraints
        (0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
            GridBagConstraints.BOTH, new Insets(0, 10, 0, 10), 0, 0));

    dlgPanel.add(buttonBox, new GridBagConstraints
        (0, 3, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));


  }

  /**
   * Cancel only hides the dialog; success stays false and nothing is changed.
   */
  public void actionPerformed(ActionEvent e) {
    if (e.getSource() == cancelBtn) {
      setVisible(false);
    } else if (e.getSource() == okButton) {
      okBtn_actionPerformed(e);
    }
  }


  /**
   * Asks whether to overwrite the album or keep the old one by saving as new before resizing.
   */
  protected void okBtn_actionPerformed(ActionEvent e) {
    String str = Res.get("ReplaceMsg");

    Object options[] = new Object[]{Res.get("Replace"), Res.get("SaveAsNew"), Res.get("Cancel")};

    // Returns the index of the chosen option, or -1 (CLOSED_OPTION) if the box is closed.
    int result = JOptionPane.showOptionDialog
        (this, str, Res.get("Warning"), JOptionPane.DEFAULT_OPTION,
            JOptionPane.WARNING_MESSAGE, null, options, options[0]);

    // The choice is matched by comparing button text. Picking the third (Cancel) button or closing
    // the box does nothing, and this dialog stays open.
    if (result >= 0) {
      if (options[result].equals(Res.get("Replace"))) {
        // Hiding the modal dialog first lets the caller's blocked setVisible return once this
        // handler finishes. The map is therefore filled before the caller reads it.
        success = true;
        setVisible(false);
        doChangeProjectSize();
      } else if (options[result].equals(Res.get("SaveAsNew"))) {
        setVisible(false);
        // If the save-as step fails or is cancelled, the dialog is already hidden but no change is
        // made and success stays false.
        if (Builder.mainDialog.getCommander().doSaveAs()) {  // rename and save current project
          success = true;
          doChangeProjectSize();
          // Saved after the change, so the renamed copy holds the new shape.
          ActionFactory.getAction(SaveAlbumAction.class).doAction();
        }
      }
    }
  }


  protected void doChangeProjectSize() {

    // Read before setMaxOutputSize so the current shape's values survive. The rescale test below
    // calls getOrientation again to get the new shape.
    int old = ProjectDefines.getOrientation();
    int oldW = ProjectDefines.CanvasWidth;

    // Both flags are cleared first, so at most the chosen one is set again; a landscape album has
    // neither flag.
    project.removeProperty("square");
    project.removeProperty("portrait");

    if (landscapeRB.isSelected()) {
      // Output sizes per shape: landscape 3300x2550, square 3600x3600, portrait 2550x3300.
      ProjectDefines.setMaxOutputSize(3300, 2550);
    } else if (squareRB.isSelected()) {
      ProjectDefines.setMaxOutputSize(3600, 3600);
      project.setPropertyValueBoolean("square", true);
    } else if (portraitRB.isSelected()) {
      ProjectDefines.setMaxOutputSize(2550, 3300);
      project.setPropertyValueBoolean("portrait", true);
    } else {
      // With no shape chosen, none of the size, canvas or lock updates below run.
      return;
    }
    Dimension dim = ProjectDefines.getMaxPrintSize();
    // The caller reads the new size and the album's type back from the map.
    map.put("projectSize", dim);
    map.put("projectType", project.getProjectType());

    // Page-list cell width is reapplied from PageTable.PageCellWidth.
    Builder.mainDialog.getPageTable().getJList().setFixedCellWidth(PageTable.PageCellWidth);
    // The project stores the canvas width and output size as properties, alongside the shape flag.
    project.setPropertyValueInt("canvasWidth", ProjectDefines.CanvasWidth);
    project.setPropertyValueInt("maxOutputWidth", dim.width);
    project.setPropertyValueInt("maxOutputHeight", dim.height);


    // Canvas, zoom and page state are reset before any rescaling, and the views are redrawn only
    // after the objects have their new bounds.
    Builder.mainDialog.getCanvas().resetCanvas();
    ZoomCanvasAction zoomCanvas = (ZoomCanvasAction) ActionFactory.getAction(ZoomCanvasAction.class);
    zoomCanvas.resetZoom();
    Page.resetPage();


    // rescale only when coming from landscape, or going from square to portrait
    if (rearrangeCB.isSelected() &&
        (old == ProjectDefines.LANDSCAPE ||
            (old == ProjectDefines.SQUARE && ProjectDefines.getOrientation() == ProjectDefines.PORTRAIT))) {
      // Float division keeps the fraction: for example an old width of 800 and a new one of 600
      // give 0.75, where int division would give 0.
      ratio = (float) ProjectDefines.CanvasWidth / (float) oldW;
      // Locks are cleared in both branches; only this one also rescales.
      unlockChildLocks(project, true);

    } else {
      unlockChildLocks(project, false);
    }
    // Slides and canvas are redrawn once the bounds are final, and the project is marked as
    // needing a save.
    Builder.mainDialog.getPageTable().repaintAllSlides();
    Builder.mainDialog.getCanvas().render();
    Builder.mainDialog.setProjectDirty();

    // Both rulers, when present, are set to the new canvas size. The OPENED event then tells
    // listeners that the project should be treated as freshly loaded.
    MainDialog app = Builder.mainDialog;
    Ruler oldR = app.getRuler(SwingConstants.HORIZONTAL);
    if (oldR != null)
      oldR.setRulerLength(ProjectDefines.CanvasWidth);

    oldR = app.getRuler(SwingConstants.VERTICAL);
    if (oldR != null)
      oldR.setRulerLength(ProjectDefines.CanvasHeight);

    ((AppFrame) app).fireProjectEvent(ProjectEvent.EVENT.OPENED);

  }

  /* unlocks all Subcomponent locks in a ProjectComponent -- if pageobjects are rescaled, also rescales */
  public void unlockChildLocks(ProjectComponent pc, boolean scale) {
    // Walks the component tree depth-first, unlocking each child and, when scale is true,
    // rescaling that child's page objects. Recursion stops at a Page, so a Page is itself unlocked
    // and scaled but its own subcomponents are not visited.
    Iterator i = pc.getSubComponents().iterator();
    while (i.hasNext()) {
      ProjectComponent child = (ProjectComponent) i.next();
      child.setLocked(false);
      if (scale) scaleAllChildren(child);
      if (!(child instanceof Page))
        unlockChildLocks(child, scale);
    }
  }

  /* rescales the objects' boundary for the new canvas/page sizes */
  public void scaleAllChildren(ProjectComponent pc) {
    // Only page objects held directly by pc are scaled. Background and group objects are skipped
    // and keep their bounds.
    Iterator p = pc.getPageObjects().iterator();
    while (p.hasNext()) {
      PageObject po = (PageObject) p.next();
      if (BackgroundObject.class.isInstance(po) || GroupObject.class.isInstance(po))
        continue;

      Rectangle rect = po.getBoundary();

      // Each field is rounded on its own. At ratio 0.75, x=100 and width=250 become 75 and 188
      // (187.5 rounds up), so edges may shift by a pixel.
      rect.x = Math.round(rect.x * ratio);
      rect.y = Math.round(rect.y * ratio);
      rect.width = Math.round(rect.width * ratio);
      rect.height = Math.round(rect.height * ratio);
      // The scaled rectangle is written back through setBoundary.
      po.setBoundary(rect);
    }
  }


}
