package com.gallarel.util;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

/**
 * Lays a drawing larger than one page over as many pages as it takes. The painter draws the whole
 * drawing as if on one page; each page shows its own part of it, in rows from the top left.
 */
public class Vista implements Pageable
{
	private final Printable painter;
	private final PageFormat format;
	private final int columns;
	private final int rows;

	/**
	 * @param width  the drawing's width in points
	 * @param height the drawing's height in points
	 */
	public Vista(int width, int height, Printable painter, PageFormat format)
	{
		this.painter = painter;
		this.format = format;
		columns = Math.max(1, (int) Math.ceil(width / format.getImageableWidth()));
		rows = Math.max(1, (int) Math.ceil(height / format.getImageableHeight()));
	}

	public int getNumberOfPages()
	{
		return columns * rows;
	}

	public PageFormat getPageFormat(int pageIndex) throws IndexOutOfBoundsException
	{
		checkIndex(pageIndex);
		return format;
	}

	public Printable getPrintable(int pageIndex) throws IndexOutOfBoundsException
	{
		checkIndex(pageIndex);
		final double dx = (pageIndex % columns) * format.getImageableWidth();
		final double dy = (pageIndex / columns) * format.getImageableHeight();
		return new Printable() {
			public int print(Graphics g, PageFormat pf, int index) throws PrinterException
			{
				// The part of the drawing that falls outside this page's printable area is
				// clipped away, so it does not spill into the margins.
				Graphics2D g2 = (Graphics2D) g.create();
				try
				{
					g2.clipRect((int) pf.getImageableX(), (int) pf.getImageableY(),
							(int) Math.ceil(pf.getImageableWidth()), (int) Math.ceil(pf.getImageableHeight()));
					g2.translate(-dx, -dy);
					return painter.print(g2, pf, index);
				}
				finally
				{
					g2.dispose();
				}
			}
		};
	}

	private void checkIndex(int pageIndex)
	{
		if (pageIndex < 0 || pageIndex >= getNumberOfPages())
			throw new IndexOutOfBoundsException("Page " + pageIndex + " of " + getNumberOfPages());
	}
}
