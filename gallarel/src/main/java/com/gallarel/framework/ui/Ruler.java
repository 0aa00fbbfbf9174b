/*
 * Draws a horizontal or vertical measuring strip with ticks and labels in inches, pixels,
 * millimetres or centimetres, and lets the user place and drag page guide lines on it. reSetRuler
 * works out the number of units and pixelsPerTick from the preferences, the print size and any
 * size saved in the project. paintComponent then draws the ticks, a red marker for the PointModel
 * position and the guides, all shifted by offset. Guides are kept in unscaled canvas coordinates
 * and mapped through the canvas scale captured during painting, so the mouse handlers rely on an
 * earlier paint having set canvasScale. A press adds or grabs a guide, a drag moves it, and a
 * release drops out-of-range guides and saves the rest as a comma-separated project or page
 * property.
 */
package com.gallarel.framework.ui;

import com.gallarel.framework.Builder;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectComponent;
import com.gallarel.renderer.ProjectCanvas;
import com.gallarel.util.Prefs;
import com.gallarel.util.ProjectDefines;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.text.DecimalFormat;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

public class Ruler extends JPanel
	implements SwingConstants, Observer, MouseMotionListener, MouseListener {
	/**
	 * Ruler length in pixels along its axis; it sets tick spacing and the range in which the
	 * pointer marker is drawn.
	 */
	private int length;
	private int orientation;
	private Font font;
	private PointModel pm = null;
	/**
	 * Prints at most one decimal and drops a zero fraction, so a label value of 3 prints as "3".
	 */
	private DecimalFormat format = new DecimalFormat("##.#");

	public final static int UNIT_INCHES = 0;
	public final static int UNIT_PIXELS = 1;
	public final static int UNIT_MILLIMETERS = 2;
	public final static int UNIT_CENTIMETERS = 3;

	/**
	 * Each major label shows (unit index + 1) times this multiplier, e.g. the third centimetre
	 * mark reads 3 * 2 = "6".
	 */
	private int labelMultiplier = 1;
	private int ticksPerUnit = 8;
	/**
	 * Number of major divisions; it may be fractional, and the drawing loops run while the unit
	 * index is below it.
	 */
	private float units = 11;
	private float pixelsPerTick = 1;
	/**
	 * When false, reSetRuler rescales units by scaleT, so a non-null transform must be supplied.
	 */
	private boolean onCanvas;
	private AffineTransform scaleT;

	/**
	 * Guide positions in unscaled canvas coordinates; null means no guides, and duplicates are
	 * allowed.
	 */
	private int pageGuides[];
	public final static Color guideColor = Color.RED;

	/**
	 * Pixel shift applied to ticks and guides when drawing and subtracted again when mapping mouse
	 * positions back to the canvas.
	 */
	private int offset;
	/**
	 * Captured on every paint; the mouse handlers divide by it, so they see the scale of the last
	 * paint.
	 */
	private Point2D.Double canvasScale;
	private boolean useOffset = true;

	private int minorTickLen = 5;
	private int overhang = 18;
	/**
	 * One of the UNIT_ constants, reloaded from the "RulerUnits" preference each time reSetRuler
	 * runs.
	 */
	private int type = Ruler.UNIT_INCHES;	

	@InjectedResource(key = "Ruler.shadowStart")
	protected Color shadowStart;
	@InjectedResource(key = "Ruler.shadowEnd")
	protected Color shadowEnd;
	@InjectedResource(key = "Ruler.showBackLine")
	private boolean showBackLine;
	@InjectedResource(key = "Ruler.backgroundColor")
	protected Color backgroundColor;	
	@InjectedResource(key = "Ruler.labelColor")
	private Color labelColor;

	public Ruler(int length, int orientation) {
		this(length, orientation, true, null);
	}

	/**
	 * A failure during resource injection is swallowed, which leaves the colours null and
	 * showBackLine false.
	 */
	public Ruler(int length, int orientation, boolean pOnCanvas, AffineTransform pScaleT) {
	    
	    try{
	      ResourceInjector.get().inject(this);
	    }catch(Exception e){
	    }

        this.length = length;
        this.orientation = orientation;
        font = new Font("sans-serif", Font.PLAIN, 9);
        // The thickness across the axis is fixed at 22 pixels, which the paint code relies on by
        // drawing labels at 19 and the marker up to 18.
        int width = orientation == HORIZONTAL ? length : 22;
        int height = orientation != HORIZONTAL ? length : 22;
        setPreferredSize(new Dimension(width, height));
        onCanvas = pOnCanvas;
        scaleT = pScaleT;
        offset = 0;
        setOpaque(false);
        addMouseMotionListener(this);
        addMouseListener(this);
        // Computes units and pixelsPerTick up front so the first paint already has tick spacing.
        prepareRuler();
	}


  private void prepareRuler(){
    reSetRuler();
  }

	/**
	 * The ruler registers itself as an observer, so every change to the model triggers update and
	 * a repaint; pm must not be null.
	 */
	public void setPointModel(PointModel pm) {
		this.pm = pm;
		pm.addObserver(this);
	}

	public PointModel getPointModel() {
		return pm;
	}

	/**
	 * pixelsPerTick depends on length, so the units are worked out again before repainting.
	 */
	public void setRulerLength(int len) {
	    length = len;
	    reSetRuler();
	    repaint();
	}

	public void setOffset(int pOffset) {
	    if ( pOffset != offset ){
	        offset = pOffset;
	        repaint();
	    }
	}
	
	/**
	 * On the canvas, the length along the axis follows the canvas width or height; if the main
	 * dialog or canvas is not there yet, the NullPointerException falls back to the size set in
	 * the constructor.
	 */
	public Dimension getPreferredSize() {
		if ( onCanvas ) {
			try {
				ProjectCanvas canvas = Builder.mainDialog.getCanvas();
				return orientation == HORIZONTAL ? new Dimension(canvas.getWidth(), super.getPreferredSize().height) : new Dimension(super.getPreferredSize().width, canvas.getHeight()); 
			} catch ( NullPointerException npe ) {
				return super.getPreferredSize();
			}
		} 
		return super.getPreferredSize();
	}	
	
	public void setLabelColor(Color color) {
	    labelColor = color;
	}
	
	public void setUseOffset( boolean v ) {
		useOffset = v;
	}

    /**
     * Example for inches: a print width of 3000 gives 3000/300 = 10 units of 8 ticks, and a length
     * of 800 gives pixelsPerTick 800/10/8 = 10.
     */
    public void reSetRuler() {
      
        if ( Prefs.getInstance() != null ) {
            String str = Prefs.getInstance().getProperty("RulerUnits");
            // A preference value that is not an integer makes Integer.valueOf throw a
            // NumberFormatException.
            if ( str != null ) type = Integer.valueOf(str).intValue();
        }
      
	    if ( type == Ruler.UNIT_PIXELS ) {
	        // Horizontally there is one unit per hundred canvas pixels, labelled 100, 200, ...;
	        // vertically the count is fixed at 6.
	        units = orientation == HORIZONTAL ? ProjectDefines.CanvasWidth/100.0f :  6;
	        labelMultiplier = 100;
	        ticksPerUnit = 10;
	    } else if ( type == Ruler.UNIT_MILLIMETERS ) {
	        
	        // Millimetres and centimetres share the same unit count and differ only in
	        // labelMultiplier; a width of 3000 gives 10 * 2.53999 / 2 ≈ 12.7 units of 10 ticks
	        // each.
	        Dimension dim = ProjectDefines.getMaxPrintSize();
	        if ( orientation == HORIZONTAL ) {
		        units = (float)dim.width/300.0f * 2.53999f/2.0f;
	        } else {
		        units = (float)dim.height/300.0f * 2.53999f/2.0f;
	        }
	        labelMultiplier = 20;
	        ticksPerUnit = 10;
	    }  else if ( type == Ruler.UNIT_CENTIMETERS ) {
	        
	        Dimension dim = ProjectDefines.getMaxPrintSize();
	        if ( orientation == HORIZONTAL ) {
		        units = (float)dim.width/300.0f * 2.53999f/2.0f;
	        } else {
		        units = (float)dim.height/300.0f * 2.53999f/2.0f;
	        }
	        labelMultiplier = 2;
	        ticksPerUnit = 10;
	    }  else {
	        Dimension dim = ProjectDefines.getMaxPrintSize();
	        if ( orientation == HORIZONTAL ) {
		        units = (float)dim.width/300.0f;
	        } else {
		        units = (float)dim.height/300.0f;
	        }
	        labelMultiplier = 1;
	        ticksPerUnit = 8;
	    }
	    
	    // Off the canvas, units shrink by the share of the canvas that the scaled length covers:
	    // scale 0.5 with length 1000 gives 500, and 500 / CanvasWidth 2000 leaves a quarter of the
	    // units.
	    if ( ! onCanvas ) {
	        if ( orientation == HORIZONTAL ) {
	            double temp = scaleT.getScaleX() * length;
	            units = ( (int)temp / (float)ProjectDefines.CanvasWidth) * units;
	        } else {
	            double temp = scaleT.getScaleY() * length;
	            units = ( (int)temp / (float)ProjectDefines.CanvasHeight) * units;
	        }
	    }
	    
	    // A ruler size saved in the project overrides the computed units
	    if ( Builder.mainDialog != null ) {
	    	Project project = Builder.mainDialog.getCommander().project;
		    // A saved size is ignored for pixel units.
		    if ( project != null && type != Ruler.UNIT_PIXELS ) {
				
				double savedVal;
				if ( orientation == HORIZONTAL ) {
					savedVal = project.getPropertyValueDouble("ruler_H_Size");
				} else {
					savedVal = project.getPropertyValueDouble("ruler_V_Size");
				}
				// An inch value above 20 is read as millimetres and converted to inches at 0.1
				// precision: 254 becomes round(2540 / 25.4) / 10 = 10.0.
				if ( type == Ruler.UNIT_INCHES && savedVal > 20 ) {
					
					long lVal = Math.round(savedVal * 10/25.4 );
					savedVal = lVal / 10.0;
				} else if ( (type == Ruler.UNIT_MILLIMETERS || type == Ruler.UNIT_CENTIMETERS) && savedVal > 0 ) {
					
					// A metric value below 20 is read as inches and first converted to
					// millimetres: 10 becomes 254.0, and the divisions by 10 and by 2 then give
					// 12.7 units, the same scale the print size produces.
					if ( savedVal < 20 ) {
						long lVal = Math.round(savedVal * 10 * 25.4 );
						savedVal = lVal / 10.0;
					} 
					savedVal = savedVal / 10.0; 					
					savedVal = savedVal / 2; 					
				}
				// A zero or negative result keeps the units computed from the print size.
				if ( savedVal > 0 ) units = (float)savedVal;
				
			}
	    }		
		
        // Float division, so a fractional unit count still spaces ticks evenly over the full
        // length.
        pixelsPerTick = length / units / ticksPerUnit;
    }
    

    /**
     * Called by the PointModel whenever it notifies its observers.
     */
    public void update(Observable o, Object arg) {
        repaint();
    }

    public void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);

        // The constructor clears opacity, so the background is filled only after a caller calls
        // setOpaque(true).
        if (isOpaque()) {
          graphics.setColor(backgroundColor);
          graphics.fillRect(0, 0, getWidth(), getHeight());
        }
      
        // Without a project, nothing is drawn beyond the background.
        if(Builder.mainDialog.getCommander().project == null){
          return;
        }
      
      	Graphics2D g = (Graphics2D)graphics;
    	ProjectCanvas canvas = Builder.mainDialog.getCanvas();
    	// Stored in a field so that the mouse handlers can convert between ruler pixels and canvas
    	// coordinates.
    	canvasScale = canvas.getScale();
    		
    	//Save Render Hints
    	RenderingHints origHints = g.getRenderingHints();
    	//Set our render hints
    	RenderingHints renderingHints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    	g.setRenderingHints(renderingHints);
    	
    	g.setFont(font);
    	
    	if(labelColor != null) {
    	    g.setColor(labelColor);
    	}
			
        if (orientation == HORIZONTAL) {
			// In spread view the first copy leaves off its final label, and a second copy shifted
			// one scaled canvas width to the right draws it, e.g. 1000 * 0.5 = 500 pixels.
			boolean spreadView = canvas.getViewMode() == ProjectCanvas.ViewMode.SPREAD;
			paintHorizontalRuler(g, !spreadView );
			if ( onCanvas && spreadView ) {
				int xShift = (int)Math.round(ProjectDefines.CanvasWidth * canvasScale.x );
    			AffineTransform origTx = g.getTransform();
    			g.translate(xShift, 0);
				paintHorizontalRuler(g, spreadView );
				g.setTransform(origTx);
			}
			
            if (pm != null) {
            	int px = pm.getX();
            	// The marker uses the raw model coordinate and is drawn only between offset and
            	// offset + length.
            	if ( px >= offset && px <= (length + offset) ) {
            		g.setColor(Color.red);
            		g.drawLine(px, 1, px, 18);
            	}	
            }
            // Guides show only while the canvas grid is on; a guide at 400 with scale 0.5 and
            // offset 20 is drawn at x 220.
            if ( pageGuides != null && ProjectCanvas.showGrid ) {
            	g.setColor(guideColor);
            	int h = getHeight() - 1;

            	for ( int i = 0; i < pageGuides.length; i++ ) {
            		int x = Math.round(pageGuides[i] * (float)canvasScale.x) + offset;
            		g.drawLine(x, 0, x, h);
          		}
            	
            }
        } else {
            paintVerticalRuler(g);
            if (pm != null) {
            	int py = pm.getY();
            	if ( py >= offset && py <= (length + offset)  ) {
            		g.setColor(Color.red);
            		g.drawLine(1, py, 18, py);
            	}	
            }	
            if ( pageGuides != null && ProjectCanvas.showGrid ) {
            	g.setColor(guideColor);
            	int w = getWidth() - 1;

            	for ( int i = 0; i < pageGuides.length; i++ ) {
            		int y = Math.round(pageGuides[i] * (float)canvasScale.y) + offset;
            		g.drawLine(0, y, w, y);
          		}
            	
            }
        }

        //restore hints
        g.setRenderingHints(origHints);
    }

	/**
	 * In spread view on the canvas, each half uses half the length, so with length 1000, 10 units
	 * and 8 ticks the spacing falls from 12.5 to 6.25 pixels.
	 */
	private void paintHorizontalRuler(Graphics2D g, boolean paintLastLabel) {
	    int xPos;
        int len = length;
        float ppt = pixelsPerTick;
        ProjectCanvas canvas = Builder.mainDialog.getCanvas();
		if (  onCanvas && canvas.getViewMode() == ProjectCanvas.ViewMode.SPREAD ) {
			len = len / 2;
			ppt = len / units / ticksPerUnit;
  		}
	  
		AffineTransform originalTx = g.getTransform();
		Color currentColor = g.getColor();
		// This resets the offset field itself, so later marker, guide and mouse calculations also
		// use 0.
		if ( ! useOffset ) offset = 0;
        g.translate(offset, 0);
	    
	  	g.setColor(shadowEnd);
        g.fillRect( 0, 0, length+overhang, getHeight()-1);
	  	g.setColor(currentColor);
        if ( showBackLine ) g.drawLine(0, 0, len+overhang, 0);
		
        //Draw Border Rectangle
        g.drawRect(0, 0, length+overhang, getHeight()-1);

        xPos = 0;
        g.drawLine(xPos, 1, xPos, getHeight());
        
        // Tick number ticksPerUnit/2 gets a half-height line, the last tick of a unit gets a full
        // line and a label, and the rest get short lines of minorTickLen.
        for (int xUnits = 0; xUnits < units; xUnits++) {
            for (int ticks = 1; ticks <= ticksPerUnit; ticks++) {
                xPos = Math.round(ppt * (xUnits * ticksPerUnit + ticks));
    			// Only millimetres let ticks run on into the overhang; the other unit types stop
    			// at the ruler length.
    			int span = type != Ruler.UNIT_INCHES && type != Ruler.UNIT_PIXELS && type != Ruler.UNIT_CENTIMETERS ? len+overhang : len;
    			if ( xPos <= span ) { 
	                if (ticks == ticksPerUnit/2) {
	                    g.drawLine(xPos, 1, xPos, getHeight()/2 + 1);
	                } else if (ticks == ticksPerUnit) {
	                	g.drawLine(xPos, 1, xPos, getHeight());
	                	//Draw Label
	                	String label = format.format((xUnits+1) * labelMultiplier);
	                	
	                	// With fractional units such as 10.5, the loop reaches index 10, but 11 is
	                	// neither below nor equal to 10.5, so that mark gets no label.
	                	if (  xUnits+1 < units || xUnits+1 == units && paintLastLabel ) g.drawString(label, xPos+2 , 19);
	                	// Only when units is a whole number does the last index match units - 1;
	                	// then up to three short ticks continue into the overhang.
	                	if ( xUnits == units - 1 ) {
	                	    for ( int i=0; i<3; i++ ) {
	                		xPos = (int)(xPos + ppt); 
	                		if ( xPos < length+overhang ) 		                		
				                g.drawLine(xPos, 1, xPos, minorTickLen);
	                	    }
	                	}
	                } else {
	                    g.drawLine(xPos, 1, xPos, minorTickLen);
	                }
	            }
            }
        } 		
		
        //Done with offset, reset
		g.setTransform(originalTx);
	}
	
		
		
	private void paintVerticalRuler(Graphics2D g) {
	    int yPos;
	    
		AffineTransform originalTx = g.getTransform();
		Color currentColor = g.getColor();
		if ( ! useOffset ) offset = 0;
        g.translate(0, offset);
		
	  	g.setColor(shadowEnd);
        g.fillRect( 0, 0, getWidth()-1, length+overhang);
	  	g.setColor(currentColor);
        if ( showBackLine ) g.drawLine(0, 0, 0, length+overhang);
		
        //Draw Border Rectangle
        g.drawRect(0, 0, getWidth()-1, length+overhang);

        yPos = 0;
        g.drawLine(1, yPos, getWidth(), yPos);
        
        // Unlike the horizontal ruler, this uses pixelsPerTick directly and has no spread-view
        // halving.
        for (int yUnits = 0; yUnits < units; yUnits++) {
            for (int ticks = 1; ticks <= ticksPerUnit; ticks++) {
                yPos = Math.round(pixelsPerTick * (yUnits * ticksPerUnit + ticks));
    			int span = type != Ruler.UNIT_INCHES && type != Ruler.UNIT_PIXELS && type != Ruler.UNIT_CENTIMETERS ? length+overhang : length;
    			if ( yPos <= span ) { 
	                if (ticks == ticksPerUnit/2) {
	                    g.drawLine(1, yPos, getWidth()/2 + 1, yPos);
	                } else if (ticks == ticksPerUnit) {
	                	g.drawLine(1, yPos, getWidth(), yPos);
	                	//Draw Label
	                	String label = format.format((yUnits+1) * labelMultiplier);
	                	
	                	// The x position depends on label length so that labels sit near the right
	                	// edge; labels of four or more characters, such as pixel labels from
	                	// "1000" on, are not drawn.
	                	if ( label.length() == 1 )
	                    	g.drawString(label, 13 , yPos + 10);	                		
	                	else if ( label.length() == 2 )
	                    	g.drawString(label, 10 , yPos + 10);	                		
	                	else if ( label.length() == 3 )
	                    	g.drawString(label, 6 , yPos + 10);	                		
	                	
	                	if ( yUnits == units - 1 ) {
	                	    for ( int i=0; i<3; i++ ) {
		                		yPos = (int)(yPos + pixelsPerTick); 
		                		if ( yPos < length+overhang )  		                		
					                g.drawLine(1, yPos, minorTickLen, yPos);
	                	    }
	                	}

	                } else {
	                    g.drawLine(1, yPos, minorTickLen, yPos);
	                }
	            }
            }
        } 		
		
        //Done with offset, reset
		g.setTransform(originalTx);
	}
	
	/**
	 * Index of the guide being dragged, or -1 when none; mousePressed sets it and mouseReleased
	 * clears it.
	 */
	int dragLine = -1;
	
  /**
   * Grows the array by one copy per call; when the "UseNewGuidesNotGrid" feature is off, the value
   * is ignored.
   */
  public void addPageGuide( int value ) {
    
    if(FeatureMap.getInstance().get("UseNewGuidesNotGrid")){
      if ( pageGuides == null ) {
        pageGuides = new int[1];
        pageGuides[0] = value;
      } else {
        int size = pageGuides.length;
        int[] newGuides = new int[size+1];
        System.arraycopy(pageGuides,0,newGuides,0,size);
        newGuides[size] = value;
        pageGuides = newGuides;
      }  
    }
  }

	/**
	 * Drops guides outside 0..canvas size, inclusive on both ends, and saves the rest, e.g.
	 * "120,480", under projectGuidesH or projectGuidesV; needs the main dialog with a project
	 * open.
	 */
	public void cleanupGuides() {
		
		if ( pageGuides == null ) return;
		
		int removeCount = 0;
		int size = ProjectDefines.CanvasHeight;
		if ( orientation == HORIZONTAL ) size = ProjectDefines.CanvasWidth;
  		for ( int i = 0; i < pageGuides.length; i++ ) {
  			if ( pageGuides[i] < 0 || pageGuides[i] > size ) {
  				removeCount++;
  			}
  		}
    	if ( removeCount > 0 ) {
    		// The keep condition is the exact complement of the count condition above, so the new
    		// array is filled completely.
    		int[] newGuides = new int[pageGuides.length - removeCount];
    		int newIndex = 0;
      		for ( int i = 0; i < pageGuides.length; i++ ) {
      			if (  pageGuides[i] >= 0 && pageGuides[i] <= size ) newGuides[newIndex++] = pageGuides[i];
      		}
      		pageGuides = newGuides;
     	}
    	
    	String key = "projectGuidesV";
  		if ( orientation == HORIZONTAL ) key = "projectGuidesH";
    	ProjectComponent saveToPC = Builder.mainDialog.getCommander().project;
    	ProjectComponent page = Builder.mainDialog.getCanvas().getCurrentRendering();
    	// The current page receives the guides only if it already holds its own value for this
    	// key; otherwise they go to the project.
    	if ( page != null && page.getPropertyValue(key) != null ) saveToPC = page;
    	
    	if ( pageGuides != null ) {
    		StringBuilder hGuides = new StringBuilder();
    		for ( int i = 0; i < pageGuides.length; i++ ) {
    			if ( hGuides.length() > 0 ) hGuides.append(',');
    			hGuides.append(pageGuides[i]);
    		}
    		// An empty list removes the property rather than storing an empty string.
    		if ( hGuides.length() > 0 ) {
    			saveToPC.setPropertyValue(key, hGuides.toString());
    		} else {
    			saveToPC.removeProperty(key);
    		}
    	} else {
    		saveToPC.removeProperty(key);
    	}
	}
	
	/**
	 * Clears the guides in memory only; the saved property stays as it is.
	 */
	public void clearGuides() {
		pageGuides = null;
	}
	
	/**
	 * Returns the internal array itself, so changes made by a caller show on the ruler.
	 */
	public int[] getPageGuides() {
		return pageGuides;
	}
	public void mouseDragged(MouseEvent e) {
		if ( dragLine >= 0 && pageGuides != null ) {
			if ( orientation == HORIZONTAL ) {
				// Reverses the paint mapping: mouse x 220 with offset 20 and scale 0.5 gives
				// canvas position 400.
				int x = Math.round((e.getPoint().x-offset) / (float)canvasScale.x);
				pageGuides[dragLine] = x;
				repaint();
				// Marks the project as changed and repaints the canvas, not just the ruler.
				Builder.mainDialog.setProjectDirty();
				Builder.mainDialog.getCanvas().repaint();
			} else {
				int y = Math.round((e.getPoint().y-offset) / (float)canvasScale.y);
				pageGuides[dragLine] = y;
				repaint();
				Builder.mainDialog.setProjectDirty();
				Builder.mainDialog.getCanvas().repaint();
			}
			
		}
	}

	/**
	 * The cursor switches to a resize shape when it is within one pixel of a guide, and only while
	 * the grid is shown.
	 */
	public void mouseMoved(MouseEvent e) {
		if ( ProjectCanvas.showGrid && pageGuides != null  ) {
			Point pt = e.getPoint();
			boolean onLine = false;
			if ( orientation == HORIZONTAL ) {
				for ( int i = 0; i < pageGuides.length && ! onLine; i++ ) {
					int x = Math.round(pageGuides[i] * (float)canvasScale.x) + offset;
					if ( pt.x == x || pt.x-1 == x || pt.x+1 == x ) {
						setCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
						onLine = true;
					}
				}
			} else {
				for ( int i = 0; i < pageGuides.length && ! onLine; i++ ) {
					int y = Math.round(pageGuides[i] * (float)canvasScale.y) + offset;
					if ( pt.y == y || pt.y-1 == y || pt.y+1 == y ) {
						setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
						onLine = true;
					}
				}
			}
			if ( ! onLine ) {
				setCursor(Cursor.getDefaultCursor());
			}    
		}
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
		
		Point pt = e.getPoint();
		boolean onLine = false;
		if ( ProjectCanvas.showGrid ) {
			if ( orientation == HORIZONTAL ) {
				if ( pageGuides != null ) {
					// The loop stops at the first guide within one pixel, so dragLine keeps that
					// guide's index.
					for ( int i = 0; i < pageGuides.length && ! onLine; i++ ) {
						int x = Math.round(pageGuides[i] * (float)canvasScale.x) + offset;
						if ( pt.x == x || pt.x-1 == x || pt.x+1 == x ) {
							onLine = true;
							dragLine = i;
						}
					}
				}
				if ( ! onLine ) {
					if ( pageGuides != null ) {
						// The new guide is appended, so its index is the array length before
						// adding, or 0 for the first guide.
						dragLine = pageGuides.length;
					} else {
						dragLine = 0;
					}
					int x = Math.round((pt.x - offset) / (float)canvasScale.x);
					addPageGuide(x);
					onLine = true;
					repaint();
					Builder.mainDialog.setProjectDirty();
					Builder.mainDialog.getCanvas().repaint();
				}
			} else {
				if ( pageGuides != null ) {
					for ( int i = 0; i < pageGuides.length && ! onLine; i++ ) {
						int y = Math.round(pageGuides[i] * (float)canvasScale.y) + offset;
						if ( pt.y == y || pt.y-1 == y || pt.y+1 == y ) {
							onLine = true;
							dragLine = i;
						}
					}
				}
				if ( ! onLine ) {
					if ( pageGuides != null ) {
						dragLine = pageGuides.length;
					} else {
						dragLine = 0;
					}
					int y = Math.round((pt.y - offset) / (float)canvasScale.y);
					addPageGuide(y);
					onLine = true;
					repaint();
					Builder.mainDialog.setProjectDirty();
					Builder.mainDialog.getCanvas().repaint();
				}
			}
		}
		// A press while the grid is hidden clears any drag state.
		if ( ! onLine ) {
			dragLine = -1;
		}
	}

	public void mouseReleased(MouseEvent e) {
		if ( dragLine >= 0 ) {
			dragLine = -1;
			repaint();
    		// Runs cleanupGuides on release, so a guide dragged past either canvas edge is deleted
    		// and the remaining guides are saved.
    		cleanupGuides();
			Builder.mainDialog.getCanvas().repaint();
		}
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}	
	
}
