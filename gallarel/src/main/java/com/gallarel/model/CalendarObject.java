/*
 * Draws a page calendar: either one month, or twelve months in a 4-row by 3-column grid, inside
 * the object's boundary, with all sizes, fonts, colors and opacities read from the object's
 * property store. init must run before drawing, because it builds the GregorianCalendar whose year
 * and month every drawing and name method reads. draw calls drawMonth once per cell. drawMonth
 * strokes the grid, calls drawMonthHeader for the weekday names and the month/year title, then
 * places the date numbers. Selection handles live in an RBSelection that is created and removed as
 * the selected state changes, and drawForPrint sets a flag that turns off selection painting and
 * the on-screen minimum line width.
 */
package com.gallarel.model;

import com.gallarel.framework.Builder;
import com.gallarel.framework.ui.RBSelection;
import com.gallarel.renderer.ProjectCanvas;
import com.gallarel.renderer.ValidateProjectFile;
import com.gallarel.util.LogMessage;
import com.gallarel.util.Res;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.JPanel;

import org.jdom.Element;
import org.jdom.JDOMException;

public class CalendarObject extends PageObject
{
	/**
	 * True only while drawForPrint runs; it skips the minimum on-screen stroke width and selection
	 * painting.
	 */
	private boolean drawForprinting = false;
	/**
	 * Pixel height of the header band at the top of each month cell, cached by init from
	 * "headerSize", so later property edits take effect only after clean lets init run again.
	 */
	private int headerHeight;
	/**
	 * Holds the year and month being drawn; null until init, and temporarily changed by year-mode
	 * drawing.
	 */
	private GregorianCalendar calendar;
	
	/**
	 * Ordered from widest to narrowest; drawMonthHeader steps down this order until a name fits
	 * its column.
	 */
	public enum DayNameType
	{
		FULL, SHORT, MINI, NONE
	}
   
	public CalendarObject(ProjectComponent parentComponent)
	{
		super(parentComponent);
	}

	/**
	 * parent is refreshed on every call, but the calendar is only built once until clean resets
	 * isInitialized. A stored year of 0 is read as "no settings yet" and loads the month defaults.
	 */
	public void init(JPanel panel)
	{
		parent = (ProjectCanvas) panel;

		if(isInitialized == true)
			return;

		int year = getPropertyValueInt("calendarYear");
		if(year == 0)
		{
			setCalendarDefaults();
			year = getPropertyValueInt("calendarYear");
		}
		int month = getPropertyValueInt("calendarMonth");
		headerHeight = getPropertyValueInt("headerSize");
		
		// GregorianCalendar months are zero-based, so calendarMonth holds 0 to 11, matching what
		// setCalendarDefaults stores from Calendar.MONTH.
		calendar = new GregorianCalendar(year, month, 1);
		
		isInitialized = true;
	}

	public void draw(Graphics g) throws Exception
	{
		Graphics2D g2 = (Graphics2D) g;
		Rectangle r = getBoundary();
		if(getPropertyValueBoolean("yearCalendar") == true)
		{
			final int columnGap = 6;
			final int cols = 3;
			final int rows = 4;
			
			// Example: a 600x800 boundary gives (600 - 12) / 3 = 196 pixels per column and 800 / 4
			// = 200 per row, filled left to right, then top to bottom.
			r.width -= columnGap * (cols - 1);
			r.width /= cols;
			r.height /= rows;
			int x = r.x;
			// The loop rewrites the calendar's month and year, so both are saved here and restored
			// after the loop.
			int oldMonth = getMonth();
			int oldYear = getYear();
			int month = 0;
			for(int row = 0; row < rows; row++)
			{
				for(int column = 0; column < cols; column ++)
				{
					calendar.set(Calendar.MONTH, month);
					// getBounds hands drawMonth a copy, so its in-place shifts of x, y and height
					// do not move this grid cursor.
					drawMonth(g2, r.getBounds());
					// month starts at 0 and there are twelve cells, so the year increment happens
					// only after the last cell; it is then undone below.
					if(++month > 11)
					{
						month = 0;
						calendar.set(Calendar.YEAR, getYear() + 1);
					}
					r.x += r.width + columnGap;
				}
				r.x = x;
				r.y += r.height;
			}
			calendar.set(Calendar.YEAR, oldYear);
			calendar.set(Calendar.MONTH, oldMonth);
		}
		else
			drawMonth(g2, r);
		
		// Selection handles are painted only in the editing view, never in final or print output.
		if(drawAsFinal == false && isSelected() == true && drawForprinting == false)
			selection.paint(g2);
	}
	
	/**
	 * Lays out a header band of headerHeight on top and a grid of 7 columns by
	 * getNumberOfWeeksInMonth rows below it. The drawing order is grid lines, header, then dates.
	 */
	private void drawMonth(Graphics2D g2, Rectangle r)
	{
		int lineThickness = getPropertyValueInt("outlineThickness");
		// Thickness is stored in fifths of a pixel: the default 4 becomes a 0.8 stroke. A missing
		// property gives a stroke of 4.
		float dLineThickness = lineThickness / 5.0F; 
		boolean showLines =
			getPropertyValueBoolean("showGridLines");
		if(getPropertyValue("outlineThickness") == null)
			dLineThickness = 4;
		// Example: a 0.8 stroke at canvas scale 0.5 shows as 0.4, below 0.55, so the stroke is
		// raised to 0.55.
		double scale = Builder.mainDialog.getCanvas().getScale().getX();
		//Keep on-screen lines from becoming too thin to see at small scales.
		if(drawForprinting == false && (dLineThickness * scale) < 0.55F)
		{
			dLineThickness = 0.55F;
		}
		Color gridColor = new Color(getPropertyValueInt("outlineColor"));
		Color dateColor = new Color(getPropertyValueInt("fontColor"));
		int join = BasicStroke.JOIN_MITER;
	    int cap = BasicStroke.CAP_SQUARE;
        int weeks = getNumberOfWeeksInMonth();
        int calHeight = r.height - headerHeight; 
        float dayWidth = r.width / 7.0f;
        // Example: a cell 200 high with a 40 header leaves calHeight 160; over 5 weeks, each row
        // is 32 high.
        float dayHeight = (float)calHeight / (float)weeks;
        if(dLineThickness > 0 && showLines == true)
        {
	        Composite cmp = null;
			float gridOpacity = (float)getPropertyValueDouble("imageopacity");
	        if(getPropertyValue("imageopacity") == null)
	        	gridOpacity = 1;
	        // The composite is swapped only for opacities in [0, 1); cmp stays null otherwise, so
	        // the restore below runs only when something was changed.
	        if (gridOpacity >= 0.0 && gridOpacity < 1.0)
	        {
	            cmp = g2.getComposite();
	            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, gridOpacity));
	        }
        	Stroke oldStroke = g2.getStroke();
        	Stroke stroke = new BasicStroke(dLineThickness, cap, join);
	        g2.setStroke(stroke);
	        g2.setColor(gridColor);
	        //Draw vertical lines:
	        g2.drawRect(r.x, r.y + headerHeight, r.width, calHeight);
	        for(int i = 1; i < 7; i++)
	        {
		        int xOffset = r.x + Math.round(dayWidth * i);
		        g2.drawLine(xOffset, r.y + headerHeight, xOffset, r.y + headerHeight + calHeight);
	        }
	        //Draw horizontal lines:
	        for(int j = 1; j < weeks; j++)
	        {
		        int yOffset = r.y + headerHeight + Math.round(dayHeight * j);
		        g2.drawLine(r.x, yOffset, r.x + r.width, yOffset);
	        }
	        g2.setStroke(oldStroke);
	        if(cmp != null)
	           g2.setComposite(cmp);
        }
        // When headerHeight > 0, drawMonthHeader changes r in place, moving r.x and r.y in by one
        // pixel, and those shifted values carry into the date placement below.
        drawMonthHeader(g2, r);
        boolean hideDates = getPropertyValueBoolean("hideDates");
        if(hideDates == false)
        {
	        Composite cmp = null;
			float datesOpacity = (float)getPropertyValueDouble("calendarOpacity");
	        if(getPropertyValue("imageopacity") == null)
	        	datesOpacity = 1;
	        if (datesOpacity >= 0.0 && datesOpacity < 1.0)
	        {
	            cmp = g2.getComposite();
	            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, datesOpacity));
	        }
        
	        int maxDaysInMonth = getNumberOfDaysInMonth();
	        int current = 1;
	        g2.setColor(dateColor);
			String fName = getPropertyValue("calendarFontName");
			int fStyle = getPropertyValueInt("calendarFontStyle");
			int fSize = getPropertyValueInt("calendarFontSize");
			g2.setFont(new Font(fName, fStyle, fSize));
	        FontMetrics fm = g2.getFontMetrics();
	        int xOffset;
	        int yOffset;
	    	int xOffsetValue = getPropertyValueInt("xOffsetForDate");
	    	int yOffsetValue = getPropertyValueInt("yOffsetForDate");
	    	int halfThick = Math.round(dLineThickness / 2);
	    	// Width of a two-digit number, used as the reference slot so one- and two-digit dates
	    	// line up. At 0% offset they are left-aligned, and at 100% they are right-aligned
	    	// within the slot.
	    	int dateSpace = fm.stringWidth("30");
	        float xOffsetPercent = xOffsetValue / 100F;
	        // The offsets are percentages of the free space in a cell and are applied once to r,
	        // shifting every date. Example: dayWidth 40, dateSpace 14, stroke 0.8 and 10% gives
	        // round(25.2 * 0.1) = 3, plus round(0.4) = 0. Zero or negative values leave dates at
	        // the cell edge.
	        if(xOffsetValue > 0)
	        {
	        	r.x += halfThick + Math.round((dayWidth - dateSpace - dLineThickness) * xOffsetPercent);
	        }
	        if(yOffsetValue > 0)
	        {
	        	r.y += halfThick + Math.round((dayHeight - fm.getAscent() - dLineThickness) * (yOffsetValue / 100F));
	        }
	        for(int j = 0; j < weeks; j++) 
	        {
				// DAY_OF_WEEK is 1 for Sunday, so the 1st falls in column DAY_OF_WEEK - 1, with
				// Sunday in column 0, matching getDayName's order. Later rows start at column 0.
				int i = (j == 0 ? getNormalizedFirstDayOfMonth() - 1 : 0);
	        	for(; i < 7; i++)
	        	{
		        	String date = (new Integer(current)).toString(); 
		        	int dateAdj = Math.round((dateSpace - fm.stringWidth(date)) * xOffsetPercent);
			        xOffset = r.x + dateAdj + Math.round(dayWidth * i);
			        // The baseline sits one font ascent below the top of the week row.
			        yOffset = r.y + headerHeight + fm.getAscent() + Math.round(dayHeight * j);
			        g2.drawString(date, xOffset, yOffset);
			        // The inner break stops after the last day, and the outer check leaves the
			        // week loop as well, so the trailing cells stay empty.
			        if(++current > maxDaysInMonth)
			        	break;
	        	}
		        if(current > maxDaysInMonth)
		        	break;
	        }
	        if(cmp != null)
	 	       g2.setComposite(cmp);
        }
	}
	
	/**
	 * Does nothing when headerHeight is 0. Otherwise it optionally outlines the header band,
	 * writes weekday names along its bottom, then centers the month/year title in the height left
	 * above them. It narrows r in place as it goes.
	 */
	private void drawMonthHeader(Graphics2D g2, Rectangle r)
	{
		if(headerHeight > 0)
		{
			final boolean showYear = getPropertyValueBoolean("showYear");
			final boolean showMonth = getPropertyValueBoolean("showMonth");
			final boolean showDays = getPropertyValueBoolean("showWeekDays");
			final boolean headerLines = getPropertyValueBoolean("headerLines");
			float dLineThickness = getPropertyValueInt("outlineThickness") / 5.0F; 
			double scale = Builder.mainDialog.getCanvas().getScale().getX();
			//Keep on-screen lines from becoming too thin to see at small scales.
			if(drawForprinting == false && (dLineThickness * scale) < 0.55F)
			{
				dLineThickness = 0.55F;
			}
			if(headerLines == true && dLineThickness > 0)
			{
		        Composite cmp = null;
				float gridOpacity = (float)getPropertyValueDouble("imageopacity");
		        if(getPropertyValue("imageopacity") == null)
		        	gridOpacity = 1;
		        if (gridOpacity >= 0.0 && gridOpacity < 1.0)
		        {
		            cmp = g2.getComposite();
		            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, gridOpacity));
		        }
				int lineColor = getPropertyValueInt("outlineColor");
				if(getPropertyValue("outlineThickness") == null)
					dLineThickness = 4;
				Color gridColor = new Color(lineColor);
				int join = BasicStroke.JOIN_MITER;
				int cap = BasicStroke.CAP_SQUARE;
				
        		Stroke oldStroke = g2.getStroke();
        		Stroke stroke = new BasicStroke(dLineThickness, cap, join);
				g2.setStroke(stroke);
				g2.setColor(gridColor);
				//Draw the left, top and right header outline:
				g2.drawLine(r.x, r.y + headerHeight, r.x, r.y);
				g2.drawLine(r.x, r.y, r.x + r.width, r.y);
				g2.drawLine(r.x + r.width, r.y, r.x + r.width, r.y + headerHeight);
		        g2.setStroke(oldStroke);
		        if(cmp != null)
		 	       g2.setComposite(cmp);
			}
			
			//Adjust whitespace around header text of lines:
			r.x++;
			r.y++;
			r.width -= 2;
			r.height = headerHeight;
			
			if(showDays == true)
			{
				Color headerColor = new Color(getPropertyValueInt("headerDaysFontColor"));
				g2.setColor(headerColor);
				String fName = getPropertyValue("headerDaysFontName");
				int fStyle = getPropertyValueInt("headerDaysFontStyle");
				int fSize = getPropertyValueInt("headerDaysFontSize");
				g2.setFont(new Font(fName, fStyle, fSize));
				FontMetrics fm = g2.getFontMetrics();
				//Adjust rect for line thickness:
				float dayWidth = (r.width - (8 * dLineThickness)) / 7.0f;
				//Determine the longest string length that will fit:
		    	DayNameType type = DayNameType.FULL;
		    	// Example: at dayWidth 25, a full name 60 wide is too wide, so the short form is
		    	// tried; at 22 wide it fits, and SHORT is used for all seven days.
		    	int textWidth = fm.stringWidth(getDayName(3, DayNameType.FULL)); //Wednesday
		    	if(textWidth > dayWidth)
		    	{
		    		type = DayNameType.SHORT;
		    		textWidth = fm.stringWidth(getDayName(3, DayNameType.SHORT)); //Wed
			    	if(textWidth > dayWidth)
			    	{
			    		type = DayNameType.MINI;
			    		textWidth = fm.stringWidth(getDayName(3, DayNameType.MINI)); //W
				    	if(textWidth > dayWidth)
				    		type = DayNameType.NONE;
			    	}
		    	}
		    	dayWidth = r.width / 7.0f;
		        Composite cmp = null;
				float opacity = (float)getPropertyValueDouble("headerDaysOpacity");
		        if(getPropertyValue("imageopacity") == null)
		        	opacity = 1;
		        if (opacity >= 0.0 && opacity < 1.0)
		        {
		            cmp = g2.getComposite();
		            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
		        }
		        int xOffset;
		        // The names share one baseline, placed so descenders clear the bottom of the band
		        // minus half a line width.
		        int yOffset = r.y + r.height - fm.getDescent() - Math.round(dLineThickness / 2);
		        for(int i = 0; i <= 6; i++)
		        {
			        String dayName = getDayName(i, type);
			        textWidth = fm.stringWidth(dayName);
			        // Centers each name in its column; the int cast truncates the column width
			        // first.
			        int inset = ((int) dayWidth - textWidth) / 2;
			        xOffset = r.x + Math.round(dayWidth * i) + inset;
			        g2.drawString(dayName, xOffset, yOffset);
			    }
				// Leaves the title only the space above the weekday row. Example: a 40 header
				// minus a 15-pixel font height leaves 25.
				r.height -= fm.getHeight() + Math.round(dLineThickness / 2);
		        if(cmp != null)
		 	       g2.setComposite(cmp);
			}
			
			if(showMonth == true || showYear == true)
			{
				Color headerColor = new Color(getPropertyValueInt("headerFontColor"));
				g2.setColor(headerColor);
				String fName = getPropertyValue("headerFontName");
				int fStyle = getPropertyValueInt("headerFontStyle");
				int fSize = getPropertyValueInt("headerFontSize");
				g2.setFont(new Font(fName, fStyle, fSize));
				FontMetrics fm = g2.getFontMetrics();
		    	// The title is the month name, then the year, joined by two spaces when both are
		    	// shown.
		    	String headerStr = "";
		    	if(showMonth)
		    		headerStr = getMonthName();
		    	if(showMonth && showYear)
		    		headerStr += "  ";
		    	if(showYear)
		    		headerStr += (new Integer(getYear())).toString();
		    	int textWidth = fm.stringWidth(headerStr);
		    	
				Composite cmp = null;
				float opacity = (float)getPropertyValueDouble("headerOpacity");
		        if(getPropertyValue("imageopacity") == null)
		        	opacity = 1;
		        if (opacity >= 0.0 && opacity < 1.0)
		        {
		            cmp = g2.getComposite();
		            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
		        }
		    	
	
		        // Centered horizontally in the narrowed r, and roughly vertically by putting the
		        // baseline half an ascent below the middle of the remaining height.
		        int xOffset = r.x + (r.width - textWidth) / 2;
		        int yOffset = r.y + r.height / 2 + fm.getAscent() / 2;
		        g2.drawString(headerStr, xOffset, yOffset);
		        if(cmp != null)
		 	       g2.setComposite(cmp);
			}
		}
	}	
	
	/**
	 * Overwrites any existing values, taking the year and month from the current date; init calls
	 * this when the stored year is 0.
	 */
	public void setCalendarDefaults()
	{
		setPropertyValueInt("headerSize", 40);

		Calendar c = new GregorianCalendar();
		
		int year = c.get(Calendar.YEAR);   
		int month = c.get(Calendar.MONTH);
		setPropertyValueInt("calendarYear", year);
		setPropertyValueInt("calendarMonth", month);

		setPropertyValueBoolean("showGridLines", false);
		setPropertyValueBoolean("headerLines", false);
		setPropertyValueInt("outlineThickness", 4);

		setPropertyValueBoolean("showYear", true);
		setPropertyValueBoolean("showMonth", true);
		setPropertyValueBoolean("showWeekDays", true);
		
		setPropertyValue("headerFontName", "Arial");
		setPropertyValueInt("headerFontStyle", Font.BOLD);
		setPropertyValueInt("headerFontSize", 16);
		
		setPropertyValue("headerDaysFontName", "Arial");
		setPropertyValueInt("headerDaysFontStyle", Font.PLAIN);
		setPropertyValueInt("headerDaysFontSize", 12);
		
		setPropertyValue("calendarFontName", "Arial");
		setPropertyValueInt("calendarFontStyle", Font.PLAIN);
		setPropertyValueInt("calendarFontSize", 12);
		setPropertyValueInt("xOffsetForDate", 10);
		setPropertyValueInt("yOffsetForDate", 10);
	}
	
	/**
	 * Sets year mode with small fonts and 45% date offsets for the twelve small cells. It leaves
	 * calendarMonth and headerLines as they are, and an already-initialized object keeps its old
	 * calendar until clean is called.
	 */
	public void setYearDefaults()
	{
		setPropertyValueBoolean("yearCalendar", true);
		
		setPropertyValueInt("headerSize", 40);

		Calendar c = new GregorianCalendar();
		
		int year = c.get(Calendar.YEAR);   
		setPropertyValueInt("calendarYear", year);

		setPropertyValueBoolean("showGridLines", false);
		setPropertyValueInt("outlineThickness", 4);

		setPropertyValueBoolean("showYear", true);
		setPropertyValueBoolean("showMonth", true);
		setPropertyValueBoolean("showWeekDays", true);
		
		setPropertyValue("headerFontName", "Arial");
		setPropertyValueInt("headerFontStyle", Font.BOLD);
		setPropertyValueInt("headerFontSize", 7);
		
		setPropertyValue("headerDaysFontName", "Arial");
		setPropertyValueInt("headerDaysFontStyle", Font.PLAIN);
		setPropertyValueInt("headerDaysFontSize", 6);
		
		setPropertyValue("calendarFontName", "Arial");
		setPropertyValueInt("calendarFontStyle", Font.PLAIN);
		setPropertyValueInt("calendarFontSize", 6);
		setPropertyValueInt("xOffsetForDate", 45);
		setPropertyValueInt("yOffsetForDate", 45);
	}

	/**
	 * Dropping isInitialized makes the next init rebuild the calendar and headerHeight from the
	 * current properties.
	 */
	public void clean()
	{
		setSelected(false);
		isInitialized = false;
	}

	/**
	 * Always returns true; a boundary flagged by checkBoundary only adds an optional log message.
	 */
	public boolean validate(LogMessage lm)
	{
		boolean valid = true;
		
		Rectangle r = getBoundary();
		if(ValidateProjectFile.checkBoundary(r) == true) 
		{
			lm.appendOptional(MessageFormat.format(Res.get("ShapeObject.Validate3"), Res.get("CalendarOb"), Res.get("CalendarOb_low")));
		}
		return valid;
	}

	/**
	 * Runtime exports get no element; otherwise the parent class writes an element tagged
	 * "calendar".
	 */
	public Element exportToXML(boolean exportRuntime) throws JDOMException
	{
		if(exportRuntime == true)
			return null;

		return super.exportToXML("calendar");
	}
	
	/**
	 * The old boundary is captured before the change so listeners get both values. The anchors are
	 * rebuilt so the handles follow the new rectangle.
	 */
	public void setObjectRect(Rectangle rect)
	{
		Rectangle old = getBoundary();
		setBoundary(rect);
		if (selection != null)
		{
			selection.deleteAnchors();
			selection.setBounds(rect);
			createAnchors();
		}
		firePropertyChange("setObjectRect", old, rect);
		Builder.mainDialog.setProjectDirty();
	}

    /**
     * Rotation is ignored: this method and adjustRotation are empty, and createAnchors turns off
     * the rotate handle.
     */
    public void setRotation(int r)
    {
	}

    public void adjustRotation(int r)
    {
	}
    
	/**
	 * Locked objects and requests for the current state are ignored, so a selection is never
	 * created or removed twice.
	 */
	public void setSelected(boolean newValue)
    {
        if (isLocked() == false
                && isSelected() != newValue)
        {
			super.setSelected(newValue); // keep the old selection attribute up to date.

			if (newValue == true)
            {
                createRBSelection();
            }
            else
            {
                removeRBSelection();
            }
        }
    }
    
    public void createRBSelection()
    {
    	if(selection == null)
    	{
    		// Needs parent from init; the canvas observes the selection's changes.
    		selection = new RBSelection(parent, getBoundary());
    		selection.addObserver(parent);
    		createAnchors();
    	}
    }

    public void removeRBSelection()
    {
        if (selection != null)
        {
			selection.deleteObservers();
			selection.delete();
			selection = null;
        }
    }   
    
	/**
	 * Anchor ids run clockwise from 1 at top-middle through 2 top-right, 3 right-middle, 4
	 * bottom-right, 5 bottom-middle, 6 bottom-left and 7 left-middle to 8 top-left.
	 */
	private void createAnchors()
	{
		Rectangle r = getBoundary();
		
		// Draw the eight locations around the object
		selection.addAnchor(new Point(r.x, r.y), 8);
		selection.addAnchor(new Point(r.x + r.width, r.y), 2);
		selection.addAnchor(new Point(r.x + r.width, r.y + r.height), 4);
		selection.addAnchor(new Point(r.x, r.y + r.height), 6);

		selection.addAnchor(new Point(r.x + r.width / 2, r.y), 1);
		selection.addAnchor(new Point(r.x + r.width, r.y + r.height / 2), 3);
		selection.addAnchor(new Point(r.x + r.width / 2, r.y + r.height), 5);
		selection.addAnchor(new Point(r.x, r.y + r.height / 2), 7);
		
		selection.bRotateObject = false;
	}

	/**
	 * Builds an HTML summary: the year alone in year mode, otherwise month name and year, then the
	 * boundary's position and size.
	 */
	public String toString()
	{
		StringBuilder text = new StringBuilder("<b>");
		text.append(Res.get("CalendarOb"));
		text.append(":");
		text.append("</b>");
		if(getPropertyValueBoolean("yearCalendar") == true)
		{
			text.append(" Year: ");
			text.append(getYear());
			text.append("<br>");
		}
		else
		{
			text.append(" ");
			text.append(getMonthName());
			text.append(", ");
			text.append(getYear());
			text.append("<br>");
		}
		
		Rectangle r1 = getBoundary();
		text.append("&nbsp;&nbsp;&nbsp;&nbsp;Location: ");
		text.append(r1.x);
		text.append(",");
		text.append(r1.y);
		text.append(" ");
		text.append(r1.width);
		text.append("x");
		text.append(r1.height);
		return text.toString();
	}
	
	/**
	 * finally clears the flag even when draw throws, so later screen draws show the selection
	 * again.
	 */
	public void drawForPrint(Graphics g) throws Exception
	{
		drawForprinting = true;
		try {
			draw(g);
		} finally {
			drawForprinting = false;
		}
	}
	
	/**
	 * day must be 0 to 6 to land in that Sunday-started week. Names use the default locale; MINI
	 * keeps only the first character of the short name, and all forms are upper-cased when the
	 * "SundayShort" resource is "SUN".
	 */
	public String getDayName(int day, DayNameType type) //0 == Sunday ... 6 == Saturday
	{
		if(type == DayNameType.NONE)
			return "";
		
		Calendar c = new GregorianCalendar(2009, 10, day + 1); //Nov 1 2009 is a Sunday	
		DateFormat f;
		if(type != DayNameType.SHORT && type != DayNameType.MINI)
			f = new SimpleDateFormat("EEEE"); //Monday
		else
			f = new SimpleDateFormat("E"); //Mon
		String t = f.format(c.getTime());
		if(type == DayNameType.MINI)
			t = t.substring(0, 1);
		
		if(Res.get("SundayShort").equals("SUN") == true)
			return t.toUpperCase();
		else
			return t;
	}

	public String getMonthName()
	{
		// Four or more M letters give the full month name in the default locale.
		DateFormat f = new SimpleDateFormat("MMMMM");
		return f.format (calendar.getTime());
	}
	
	public int getYear()
	{
		return calendar.get(Calendar.YEAR);
	}
	
	public int getMonth()
	{
		return calendar.get(Calendar.MONTH);
	}
	
	public int getNumberOfDaysInMonth()
	{
		// Indexed by the zero-based month, with February's length taken from the calendar's own
		// year.
		int[] days = { 31, ((calendar.isLeapYear(getYear()) == true) ? 29 : 28), 31, 
		    30, 31, 30, 31, 
		    31, 30, 31, 
		    30, 31 };

		return days[getMonth()];
	}

	/**
	 * Year mode always uses 6 rows, the most any month needs, so all twelve cells share one
	 * layout. This call also resets the calendar's day to the 1st.
	 */
	public int getNumberOfWeeksInMonth()
	{
		if(getPropertyValueBoolean("yearCalendar") == true)
			return 6;
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		int firstWeekdayOfMonth = calendar.get(Calendar.DAY_OF_WEEK);
		int maximum= calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		// Counts the leading blank cells plus the days, rounded up to whole weeks. Example:
		// starting Saturday (7) with 31 days gives 43 / 7 = 6; starting Sunday (1) with 28 days
		// gives 34 / 7 = 4.
		return (firstWeekdayOfMonth + maximum + 5) / 7;
	}
	
	public int getNormalizedFirstDayOfMonth()
	{
		int ret = getFirstDayOfMonth();
		// Maps any value below 1 to 7; Calendar's DAY_OF_WEEK runs from 1 (Sunday) to 7
		// (Saturday).
		return ret < 1 ? 7 : ret;
	}

	private int getFirstDayOfMonth()
	{
		// Moves the calendar's day to the 1st as a side effect before reading the weekday.
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		return calendar.get(Calendar.DAY_OF_WEEK);
	}
}
