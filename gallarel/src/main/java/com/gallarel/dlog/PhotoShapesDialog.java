/*
 * Shows a modal picker of every available shape as a toggle button with a rendered preview, and
 * reports which one the user picked. jbInit gathers the built-in names (when the feature flag is
 * on) and the custom .shp/.svg names from the shapes directory. It puts two common shapes first,
 * sorts the rest, and draws each one through getShape into a normal icon and a pressed icon.
 * actionPerformed records the clicked shape's index and name. OK or None set applyShape so that
 * getChosenShape returns that index, while Cancel leaves it returning -1. setChosenShape
 * preselects a button by name before the dialog is shown.
 */
package com.gallarel.dlog;

import com.kitfox.svg.SVGDiagram;
import com.kitfox.svg.SVGRoot;
import com.kitfox.svg.SVGUniverse;
import com.gallarel.framework.ui.FadeDialog;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.model.LineObject;
import com.gallarel.model.ShapeObject;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.Res;
import com.gallarel.util.SetDialogDefault;
import com.gallarel.util.Utility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

import org.apache.batik.ext.awt.MultipleGradientPaint;

public class PhotoShapesDialog extends FadeDialog implements ActionListener {
  private JButton cancelBtn = new JButton();
  private JButton okButton = new JButton();
  private JButton noneBtn = new JButton();
  private ButtonGroup shapeButtonGroup = new ButtonGroup();
  /**
   * Index worked out in actionPerformed for the last clicked shape, or set by None; -1 until one
   * of these happens.
   */
  private int chosenShape = -1;
  /**
   * Set true only by OK or None and never cleared, so after Cancel getChosenShape still reports -1
   * whatever was clicked.
   */
  private boolean applyShape=false;
  private String chosenShapeName;

  public PhotoShapesDialog(Frame frame) {
    super(frame);
    try {
      jbInit();
      pack();
    }
    catch (Exception e) {
      ErrorHandler.handleError(e);
    }
  }

  private void jbInit() throws Exception {
    getContentPane().setLayout(new BorderLayout());
    this.setModal(true);
    setTitle(Res.get("photoShapeTitle"));
    Font lblFont = new Font("SansSerif",Font.PLAIN,10);
    getContentPane().add(new DialogHeaderPanel(Res.get("photoShapeHeaderTitle"),Res.get("photoShapeHeaderMsg"),new ImageIcon(getClass().getResource("/images/dlg/effect-normal1.png"))),BorderLayout.NORTH);
    JPanel jPanel1 = new JPanel();
    jPanel1.setLayout(new GridLayout (0, 4, 0, 0));
    
    JScrollPane iconScroller = new JScrollPane(jPanel1);
    iconScroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    iconScroller.setRequestFocusEnabled(false);
    // One scroll step is 78 pixels, close to the 80-pixel row height used to size the panel below.
    iconScroller.getVerticalScrollBar().setUnitIncrement(78);
    iconScroller.setPreferredSize(new Dimension(460,338));

    ButtonMouseListener listener = new ButtonMouseListener();

    //Draw all shapes
    MultipleGradientPaint radial = Utility.stringToGradient("radialGradient~60.0`60.0~60.0`60.0~90.0~-1795990`-8371660~0.0`1.0~NO_CYCLE~SRGB");
    // The gradient is fitted to a 36x36 box, the same size getShape uses for previews, so each
    // shape gets the full gradient sweep.
    Paint p = Utility.proportionateGradient(radial, new Rectangle(0,0,36,36));
    
    ArrayList<String> names = new ArrayList<>();
    // With the flag off, the list holds only the custom shapes plus the two names forced to the
    // top below.
    if (FeatureMap.getInstance().get("EnableStandardShapes")) {
      String[] buildInShapes = Utility.toArray(Res.get("ShapeTypes"));
      names.addAll(Arrays.asList(buildInShapes));
    }
    
    //Add custom shapes
    Object[] customArray = this.getUserDefinedShapes();
    for (int x=0;x<customArray.length;x++) {
      names.add((String)customArray[x]);
    }
    //Get most commonly used shapes to top
    String[] orderAtTop = {"Square/Rectangle","Circle/Oval"};

    // Removing and then inserting at i puts the names at positions 0 and 1. If a name was absent,
    // for example with built-ins disabled, it is still added, so both always appear.
    for (int i=0;i<orderAtTop.length;i++) {
      names.remove(orderAtTop[i]);
      names.add(i,orderAtTop[i]);
    }
    
    Object[] typeArray = names.toArray();

    //Sort the shapes below the top ones
    Arrays.sort(typeArray,orderAtTop.length, typeArray.length);

    for (int i=0;i<typeArray.length;i++) {
      String shapeName = (String)typeArray[i];
      // No button is made for "line", but it still counts in typeArray.length when the panel
      // height is computed.
      if (shapeName.equalsIgnoreCase("line")) continue;
      JToggleButton shapeBtn = new JToggleButton();
      shapeBtn.setFocusable(false);
      shapeBtn.setBorderPainted(false);
      shapeBtn.setContentAreaFilled(false);
      shapeBtn.addActionListener(this);
      shapeBtn.addMouseListener(listener);
      shapeBtn.setName(shapeName);
      shapeBtn.setText(shapeName);
      shapeBtn.setHorizontalTextPosition(AbstractButton.CENTER);
      shapeBtn.setVerticalTextPosition(AbstractButton.BOTTOM);
      shapeBtn.setFont(lblFont);
      shapeButtonGroup.add(shapeBtn);
      FontMetrics fm = shapeBtn.getFontMetrics(lblFont);
      // Names wider than 100 pixels at the 10-point font get their first space turned into an HTML
      // line break, so the label takes two lines; a name without spaces stays on one line.
      if (fm.stringWidth(shapeName) > 100) {
        String wrapped = shapeName.replaceFirst(" ","<br>");
        wrapped = "<html><center>"+wrapped;
        shapeBtn.setText(wrapped);
      }
      
      // null when an SVG file fails to load, in which case the icon is left blank.
      Shape shape = this.getShape(shapeName);
      
      // The first image is the normal icon, the shape on a transparent background. The second,
      // used for pressed and selected, adds a gray box with a black outline.
      BufferedImage shapeImage = new BufferedImage(48,40,BufferedImage.TYPE_4BYTE_ABGR);
      Graphics2D g = shapeImage.createGraphics();
      
      RenderingHints renderingHints = new RenderingHints(
          RenderingHints.KEY_ANTIALIASING,
          RenderingHints.VALUE_ANTIALIAS_ON);
      g.setRenderingHints(renderingHints);

      g.setPaint(p);
      if (shape != null)
        g.fill(shape);
      
      shapeBtn.setIcon(new ImageIcon(shapeImage));
      
      shapeImage = new BufferedImage(48,40,BufferedImage.TYPE_4BYTE_ABGR);
      g = shapeImage.createGraphics();
      g.setRenderingHints(renderingHints);
      g.setColor(Color.LIGHT_GRAY);
      // 47x39 keeps the outline's right and bottom edges inside the 48x40 image.
      g.fillRect(0, 0, 47, 39);
      g.setColor(Color.BLACK);
      g.drawRect(0, 0, 47, 39);
      g.setPaint(p);
      if (shape != null)
        g.fill(shape);
      shapeBtn.setPressedIcon(new ImageIcon(shapeImage));
      shapeBtn.setSelectedIcon(shapeBtn.getPressedIcon());
      jPanel1.add(shapeBtn);
    }
    
    // Rows are length/4+1, each 80 pixels: 10 names give 3 rows and 240 pixels. The +1 covers a
    // partial last row but also adds an empty row when the count divides by 4, for example 8 names
    // give 3 rows.
    Dimension dim = new Dimension(440,(typeArray.length/4+1)*80);
    jPanel1.setPreferredSize(dim);
    
    cancelBtn.setText(Res.get("Cancel"));
    cancelBtn.addActionListener(this);
    okButton.setText(Res.get("OK"));
    okButton.addActionListener(this);
    
    noneBtn.setText(Res.get("None"));
    noneBtn.addActionListener(this);
    noneBtn.setFocusable(false);
    Utility.equalSizes(new JComponent[]{okButton,cancelBtn});
    Box buttonBox = Box.createHorizontalBox();
    buttonBox.add(noneBtn);
    buttonBox.add(Box.createGlue());
    buttonBox.add(cancelBtn);
    buttonBox.add(Box.createHorizontalStrut(10));
    buttonBox.add(okButton);
    buttonBox.setBorder(BorderFactory.createEmptyBorder(0,10,10,10));
    getContentPane().add(buttonBox,  BorderLayout.SOUTH);
    getContentPane().add(iconScroller,BorderLayout.CENTER);
    new SetDialogDefault(this,okButton);
  }
  
  /**
   * Returns the index only after OK or None.
   */
  public int getChosenShape() {
    if (applyShape)
      return chosenShape;
    return -1;
  }

  public String getChosenShapeName() {
    return chosenShapeName;
  }

  /**
   * Built-in types are mapped through getShapeIndex to their ShapeTypes name. User-defined names
   * lose their extension to match button names, and a null name leaves the selection alone.
   * Matching ignores case; the button group keeps only the last matching button selected.
   */
  public void setChosenShape(int type, String name) {
    // 20 is the SVG shape type; its name comes from the file name
    if (type != ShapeObject.userDefinedType) {
      String[] typeArray = Utility.toArray(Res.get("ShapeTypes"));
      int index = ShapeObject.getShapeIndex(type);
      name = typeArray[index];
    }
    else {
      if (name == null) return;
      name = FileUtils.getFileNameExtensionRemoved(name);
    }
    Enumeration e = shapeButtonGroup.getElements();
    while (e.hasMoreElements()) {
      JToggleButton button = (JToggleButton)e.nextElement();
      String b = button.getName();
      if (b.equalsIgnoreCase(name)) {
        button.setSelected(true);
        button.scrollRectToVisible(new Rectangle(button.getSize()));
      }
    }
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    Object source = e.getSource();
    if (source == okButton) {
      applyShape = true;
      this.setVisible(false); 
    }
    else if (source == cancelBtn) {
      this.setVisible(false); 
    }
    else if (source == noneBtn) {
      applyShape = true;
      // Type 4 is mapped through getShapeIndex; chosenShapeName keeps whatever value it had.
      chosenShape = ShapeObject.getShapeIndex(4);
      this.setVisible(false); 
    }
    else if (source instanceof JToggleButton) {
      String shape = ((JToggleButton) source).getName();
      String[] typeArray = Utility.toArray(Res.get("ShapeTypes"));
      // contentEquals is exact and case-sensitive; the loop stops at the first match.
      chosenShape = -1;
      for (int i=0;i<typeArray.length && chosenShape<0;i++) {
        if (typeArray[i].contentEquals(shape)) 
          chosenShape = i;
      }
      // Not a built-in shape, so it is a custom shape: an SVG one is named with its .svg
      // extension, a .shp one by its bare name, as ShapeObject stores them
      if (chosenShape == -1) {
        chosenShape = ShapeObject.getShapeIndex(20);
        // When both files share a base name, the .svg one wins.
        if (new File(Res.get("ComponentsDir")+File.separator+Res.get("ShapesDir"),shape+".svg").exists())
          shape = shape+".svg";
      }
      chosenShapeName = shape;
    }
  }
  
  /**
   * Returns the file names without extensions, matching extensions without regard to case. A .shp
   * and a .svg with the same base name give two identical entries; a missing directory gives an
   * empty array.
   */
  private Object[] getUserDefinedShapes() {
    Vector<String> names = new Vector<>();
    String s = Res.get("ComponentsDir")+File.separator+Res.get("ShapesDir")+File.separator;
      File shapeDir = new File(s);
      if (shapeDir.exists() ) {
        File[] files = shapeDir.listFiles();
        for (int i=0;i<files.length;i++) {
          if (files[i].getName().toLowerCase().endsWith(".shp")) {
            names.add(FileUtils.getFileNameExtensionRemoved(files[i].getName()));
          }
          else if (files[i].getName().toLowerCase().endsWith(".svg")) {
            names.add(FileUtils.getFileNameExtensionRemoved(files[i].getName()));
          }
        }
      }
      return names.toArray();
  }
  
  /**
   * Fits the shape into a 36-pixel square at (6,2) inside the 48x40 icon: 6+36+6 is 48 and 2+36+2
   * is 40. An SVG file with the name takes precedence over a built-in shape of that name.
   */
  protected Shape getShape(String name) {
    Shape shape = null;
    int size = 36;
    String path = Res.get("ComponentsDir")+File.separator+Res.get("ShapesDir")+File.separator;
    File shapeFile = new File(path,name+".svg");
    if (shapeFile.exists() == false) {
      ShapeObject shapeObj;
      if (name.equalsIgnoreCase("line"))
        shapeObj = new LineObject(null);
      else 
        shapeObj = new ShapeObject(null);
      shapeObj.setDefaultShape(name);
      int type = shapeObj.getPropertyValueInt("type");
      // Round rectangles and photo frames get fixed corner and frame values so the small preview
      // shows their form.
      if (type == ShapeObject.roundRectType)
        shapeObj.setPropertyValueInt("cornerRounding",10);
      else if (type == ShapeObject.photoFrameType)
        shapeObj.setPropertyValueInt("frameWidth",4);
      shapeObj.setBoundary(new Rectangle(6,2,size,size));
      shape = shapeObj.getShape();
      Rectangle r = shape.getBounds();
      // A shape reaching into negative coordinates is shifted back by half the overshoot, using
      // integer division: x=-5 gives -(-5/2) = +2.
      if (r.x < 0 || r.y < 0) {
        Area area = new Area(shape);
        area.transform(AffineTransform.getTranslateInstance(-(r.x/2),-(r.y/2)));
        shape = area;
      }
    }
    else {
      SVGUniverse universe = new SVGUniverse();
      SVGDiagram diagram = universe.getDiagram(shapeFile.toURI());
      if (diagram != null) {
        diagram.setIgnoringClipHeuristic(true);
        SVGRoot root = diagram.getRoot();
        Area a = new Area(root.getShape());
        Rectangle bounds = a.getBounds();
        // Scales by the larger side to keep the aspect ratio: 72x48 gives a scale of 0.5 and a
        // size of 36x24. Shapes already within 36 pixels are not enlarged.
        if (bounds.width > size || bounds.height > size) {
          double scale = 1.0;
          //Scale down to picture size
            if (bounds.width > bounds.height)
              scale = (double)size/bounds.width;
            else
              scale = (double)size/bounds.height;
          a.transform(AffineTransform.getScaleInstance(scale,scale));
        }
        bounds = a.getBounds();
        // Centers the bounds in the 36-pixel box at (6,2). A 36x24 shape at the origin moves by
        // (6, 2+6) = (6, 8).
        a.transform(AffineTransform.getTranslateInstance(6+(float)(size-bounds.width)/(float)2-bounds.x,(float)2+(float)(size-bounds.height)/(float)2-bounds.y));
        shape = a;
      }
    }
    return shape;
  }

  /**
   * A double-click acts as OK; the first click of the pair has already fired the toggle's action,
   * so the clicked shape is recorded first.
   */
  public class ButtonMouseListener extends MouseAdapter {
    @Override
    public void mouseClicked(MouseEvent e) {
      //Look for a double click to ok button.
      if (e.getClickCount() == 2) {
        actionPerformed(new ActionEvent(okButton,0,""));
      }
    }
  }

}
