package com.gallarel.model;

import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.renderer.ProjectCanvas;
import com.gallarel.util.LogMessage;
import com.gallarel.util.ProjectDefines;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;

import javax.swing.JPanel;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Draws the page number for the page being rendered. Font, size, colour, location and the first
 * numbered page all come from properties.
 */
public class PageNumber extends PageObject {
	public static enum PageNumberLocation {
	    TOP_LEFT, TOP_CENTER, TOP_RIGHT, LOWER_LEFT, LOWER_CENTER, LOWER_RIGHT, 
	    TOP_OUTSIDE, LOWER_OUTSIDE, TOP_INSIDE, LOWER_INSIDE
	}
	private boolean drawForPrinting = false;

	/**
	 * Constructor for building a model object of type PageNumber.
	 * 
	 * @param component this objects parent.
	 */
	public PageNumber(ProjectComponent component) {
		super(component);
	}

	/**
	 * "Initializes" the Page Number object by attaching it to the canvas.
	 */
	public void init(JPanel p) throws Exception {
		// The canvas is reassigned on every call, even when already initialized, so drawing always
		// uses the latest canvas.
		parent = (ProjectCanvas) p;
		if (isInitialized) {
			return;
		}
		isInitialized = true;
	}
	
	public void draw(Graphics g) throws Exception {
		Graphics2D g2 = (Graphics2D) g;
		
		//first check to see if we want to draw a page number
		if (! getPropertyValueBoolean("pageNumbers")) {
			return;
		}
		
		//next we need to figure what "page"....we are drawing
		int firstPage = getPropertyValueInt("numberOnFirstPage");
		ProjectComponent page = parent.getCurrentRendering();
		if (parent.getViewMode() == ProjectCanvas.ViewMode.SPREAD) {
			ProjectComponent[] pages = parent.getPageSpread();
			// check to see if this is the right page (Right or left page)
			AffineTransform transform=g2.getTransform();
			// In spread view the right page is drawn under a translated transform. Any translation
			// selects the right page when one exists, otherwise the left page is used.
			if ((transform.getType() & AffineTransform.TYPE_TRANSLATION) != 0 && pages[1] != null) {
				page = pages[1];
			} else {
				page = pages[0];
			}
		}
		if (drawForPrinting) {
		}
		
		if (page == null) {
			return;
		}
		
		//find out what number we are in the book
		ProjectComponent section = getParentComponent();
		// The position is 1-based within the section. A page missing from the section gives
		// indexOf −1, so the position becomes 0.
		int currentPageNumber = section.getSubComponents().indexOf(page) + 1;
		// next check if we have a cover made out of photos
		// if the matching app preference has been set, the book cannot have a non-photo cover
		// in that case, we should compute the correct page number since the cover is also counted
		// in the subcomponent list. The cover can have 2 pages (like a dust cover) so first and
		// last page are automatically skipped.
		if (FeatureMap.getInstance().get("BooksCanShowCovers")) {
			Project project = ProjectUtils.getCurrentProject(page);
			boolean hasPhotoCover = ! project.getPropertyValueBoolean("bookHasNonPhotoCover");
			if (hasPhotoCover) {
				int pageCount = section.getSubComponents().size();
				// Example with photo covers and 10 pages: positions 1 and 10 become 0, and
				// position 2 becomes 1.
				if (currentPageNumber == 1 || currentPageNumber == pageCount) {
					// do not show number on first and last page
					currentPageNumber = 0;
				} else {
					// correct for fact that first page is cover
					currentPageNumber = currentPageNumber - 1;
				}
			}
		}
		//and remember if we are drawing a left or a right page
		// this is used to determine the most appropriate print location. 
		boolean leftPage = currentPageNumber % 2 == 0;
		
		// check if we want to fill in the page number	
		int pageNumber = currentPageNumber - firstPage;
		// Example: position 5 with numberOnFirstPage 2 draws "3". A result of zero or less draws
		// nothing.
		if (pageNumber > 0) {	// then we can draw the number

			String font = getPropertyValue("fontName");
			String size = getPropertyValue("fontSize");
			// A missing or non-numeric fontSize, or a location that is not an exact enum constant
			// name, throws out of draw.
			int iSize = Integer.parseInt(size);
			Font numFont = new Font(font, Font.PLAIN, iSize);
			int c = getPropertyValueInt("fontColor");
			Color color = new Color(c);
			String locStr = getPropertyValue("location");
			PageNumberLocation location = PageNumberLocation.valueOf(locStr);
			
			g2.setFont(numFont);
			g2.setColor(color);
			
			// A quarter inch at 300 units per inch gives 75 when the scale factor is 1.
			float quarterInch=0.25f*ProjectDefines.getScaleFactor(ProjectDefines.X_AXIS)*300.0f;	//0.25" margin
			String number = String.valueOf(pageNumber);
			FontMetrics metrics = g2.getFontMetrics(numFont);
			int pageNumWidth = metrics.stringWidth(number);
			
			float xLoc = (ProjectDefines.CanvasWidth- pageNumWidth)/2.0f;		// default center of baseline
			// The default is lower center: the baseline sits a quarter inch plus the font descent
			// above y = 600.
			float yLoc = ProjectDefines.CanvasHeight-quarterInch-metrics.getDescent();

			switch(location) {
			case TOP_LEFT:
				xLoc = quarterInch;
				yLoc = quarterInch + metrics.getAscent();
				break;
			case TOP_CENTER:
				xLoc = (ProjectDefines.CanvasWidth- pageNumWidth)/2.0f;
				yLoc = quarterInch + metrics.getAscent();
				break;
			case TOP_RIGHT:
				xLoc = ProjectDefines.CanvasWidth - quarterInch - pageNumWidth;
				yLoc = quarterInch + metrics.getAscent();
				break;
			case LOWER_LEFT:
				xLoc = quarterInch;
				break;
			case LOWER_RIGHT:
				xLoc = ProjectDefines.CanvasWidth - quarterInch - pageNumWidth;
				break;
			case TOP_OUTSIDE:
				// This falls through on purpose, so the top variant sets y and then shares the x
				// choice of LOWER_OUTSIDE.
				yLoc = quarterInch + metrics.getAscent();
			case LOWER_OUTSIDE: 
				if (leftPage) {
					xLoc = quarterInch;
				}
				else {
					xLoc = ProjectDefines.CanvasWidth - quarterInch - pageNumWidth;
				}
				break;
			case TOP_INSIDE:
				// This falls through on purpose, the same way as TOP_OUTSIDE.
				yLoc = quarterInch + metrics.getAscent();
			case LOWER_INSIDE: 
				if (leftPage) {
					xLoc = ProjectDefines.CanvasWidth - quarterInch - pageNumWidth;
				}
				else {
					xLoc = quarterInch;
				}
				break;
			case LOWER_CENTER: 
			default:
				// default is below center, already set when the variables where initialized.
			}
			// Here we draw the text antialiased to prevent aliassing on rotated text)
			RenderingHints origHints = g2.getRenderingHints();
            RenderingHints renderingHints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            renderingHints.put(RenderingHints.KEY_FRACTIONALMETRICS,RenderingHints.VALUE_FRACTIONALMETRICS_ON);
            g2.setRenderingHints(renderingHints);
			g2.drawString(number, xLoc, yLoc);			
            g2.setRenderingHints(origHints);
		}
	}

	public void clean() {
		isInitialized = false;	
	}
	
	/**
	 * The position comes only from the location property, so boundary changes are dropped.
	 */
	public void setObjectRect(Rectangle rect) {
		// Ignore this call
	}
	
	public void setRotation(int r) {
		// Ignore this call
	}
	
	public Element exportToXML(boolean exportRuntime) throws JDOMException {
		// Page numbers are left out of the runtime export.
		if (exportRuntime) {
			return null;
		}
		return super.exportToXML("pageNumber");
	}

	@Override
	public boolean validate(LogMessage lm) {
		// PageObjects do not validate
		return true;
	}
	
	@Override
	public void drawForPrint(Graphics g) throws Exception {
		// The flag is true only for the length of this draw call.
		drawForPrinting = true;
		this.draw(g);
		drawForPrinting = false;
	}
}
