package com.gallarel.book;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.Timer;

import org.apache.log4j.Logger;

/**
 * Shows pages as an open book, the left page beside the right one, and turns a leaf over the spine
 * when the book moves to the next or previous spread.
 * <p>
 * Pages are numbered from 0 up to the number of pages given. The left page index names the page on
 * the left; the page after it is on the right. -1 is the closed front: only page 0 shows, on the
 * right. The pages come from loadPage, which subclasses override to hand in their own images; by
 * default it reads prefix + index + "." + extension from the page location. A page that loads as
 * null inside the book is shown as getBlankPage.
 */
public class JBookPanel extends JPanel implements ActionListener {

	static Logger logger = Logger.getLogger(JBookPanel.class);

	/** The folder the page images come from; null until setPages. */
	protected String pageLocation;

	private String pagePrefix;
	private String pageExtension;
	private int numberOfPages;
	private int pageWidth;
	private int pageHeight;
	private int leftMargin;
	private int topMargin;

	/** True for a book turned on its side: pages above and below a horizontal fold. */
	private final boolean vertical;

	/** The first page shown: the left page, or the top one in a vertical book. */
	private int firstPageIndex = -1;

	/** The two pages at rest, scaled to the page size. */
	private Image firstPage;
	private Image secondPage;
	/**
	 * False until the pages at rest are loaded for the spread shown. They are loaded when painted,
	 * so a subclass may set the book up before the images that loadPage hands in exist.
	 */
	private boolean pagesLoaded;

	/** While a leaf turns: the pages beneath it and its two sides. */
	private Image firstUnder;
	private Image secondUnder;
	private Image leafFront;
	private Image leafBack;
	/** True when the leaf turns forward, from the second half over to the first. */
	private boolean turningForward;
	/** How far the leaf's edge has travelled, out of twice the page size. */
	private int turnPosition;

	/** How many pixels the leaf's edge travels at each refresh. */
	private int animationSpeed = 40;
	/** Milliseconds between two refreshes of a turning leaf. */
	private final int refreshSpeed = 25;
	private final Timer timer;

	public JBookPanel() {
		this(false);
	}

	/**
	 * @param vertical true to place the pages one above the other, the fold between them
	 */
	protected JBookPanel(boolean vertical) {
		super(null);
		this.vertical = vertical;
		timer = new Timer(refreshSpeed, this);
	}

	/**
	 * Sets where the pages come from and how large each is shown.
	 *
	 * @param location folder of the page images
	 * @param prefix file name before the page index
	 * @param extension file extension, without the dot
	 * @param pages index of the last page
	 * @param width width of one page
	 * @param height height of one page
	 */
	public void setPages(String location, String prefix, String extension, int pages, int width, int height) {
		pageLocation = location;
		pagePrefix = prefix;
		pageExtension = extension;
		numberOfPages = pages;
		pageWidth = width;
		pageHeight = height;
		updateSize();
		loadPages();
	}

	/**
	 * Sets the space left free around the book.
	 */
	public void setMargins(int left, int top) {
		leftMargin = left;
		topMargin = top;
		updateSize();
	}

	public void setNumberOfPages(int pages) {
		numberOfPages = pages;
		loadPages();
		repaint();
	}

	/**
	 * Opens the book at the given left page (-1 closes it on its front) and loads that spread
	 * again, so a page whose image changed is shown anew.
	 */
	public void setLeftPageIndex(int index) {
		stopTurn();
		firstPageIndex = index;
		loadPages();
		repaint();
	}

	public int getLeftPageIndex() {
		return firstPageIndex;
	}

	/**
	 * Turns one leaf forward: the spread moves on by two pages.
	 */
	public void nextPage() {
		startTurn(true);
	}

	/**
	 * Turns one leaf back: the spread moves back by two pages.
	 */
	public void previousPage() {
		startTurn(false);
	}

	/**
	 * Sets how many pixels a turning leaf's edge moves at each refresh.
	 */
	public void setAnimationSpeed(int speed) {
		animationSpeed = Math.max(1, speed);
	}

	/**
	 * Milliseconds between two refreshes while a leaf turns.
	 */
	public int getRefreshSpeed() {
		return refreshSpeed;
	}

	/**
	 * Loads one page image. The default reads prefix + index + "." + extension from the page
	 * location and gives null when there is no such file.
	 */
	protected Image loadPage(int index) {
		if (pageLocation == null)
			return null;
		File file = new File(pageLocation, pagePrefix + index + "." + pageExtension);
		if (!file.exists())
			return null;
		try {
			return ImageIO.read(file);
		} catch (Exception ex) {
			logger.error("Unable to read page " + file, ex);
			return null;
		}
	}

	/**
	 * The image of a page of the book, or null for an index outside it.
	 */
	protected Image getPage(int index) {
		if (index < 0 || index > numberOfPages)
			return null;
		Image page = loadPage(index);
		if (page == null)
			page = getBlankPage(index);
		return page;
	}

	/**
	 * A plain white page of the page size.
	 */
	protected BufferedImage getBlankPage(int index) {
		BufferedImage page = new BufferedImage(Math.max(1, pageWidth), Math.max(1, pageHeight), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = page.createGraphics();
		g2.setColor(Color.WHITE);
		g2.fillRect(0, 0, page.getWidth(), page.getHeight());
		g2.dispose();
		return page;
	}

	private void updateSize() {
		Dimension size = vertical
				? new Dimension(pageWidth + 2 * leftMargin, 2 * pageHeight + 2 * topMargin)
				: new Dimension(2 * pageWidth + 2 * leftMargin, pageHeight + 2 * topMargin);
		setPreferredSize(size);
		revalidate();
	}

	private void loadPages() {
		firstPage = null;
		secondPage = null;
		pagesLoaded = false;
	}

	private void ensurePagesLoaded() {
		if (!pagesLoaded) {
			firstPage = scaledPage(firstPageIndex);
			secondPage = scaledPage(firstPageIndex + 1);
			pagesLoaded = true;
		}
	}

	/**
	 * The page at the page size, so painting never scales it again.
	 */
	private Image scaledPage(int index) {
		Image page = getPage(index);
		if (page == null || pageWidth <= 0 || pageHeight <= 0)
			return null;
		// An image that is still being produced is waited for, so it can be drawn at once.
		if (!(page instanceof BufferedImage))
			page = new ImageIcon(page).getImage();
		BufferedImage scaled = new BufferedImage(pageWidth, pageHeight, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = scaled.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.drawImage(page, 0, 0, pageWidth, pageHeight, null);
		g2.dispose();
		return scaled;
	}

	private void startTurn(boolean forward) {
		stopTurn();
		int from = firstPageIndex;
		turningForward = forward;
		if (forward) {
			// The right page turns over; its back is the next left page.
			firstUnder = firstPage;
			leafFront = secondPage;
			firstPageIndex = from + 2;
			leafBack = scaledPage(from + 2);
			secondUnder = scaledPage(from + 3);
		} else {
			// The left page turns back; its back is the previous right page.
			secondUnder = secondPage;
			leafFront = firstPage;
			firstPageIndex = from - 2;
			leafBack = scaledPage(from - 1);
			firstUnder = scaledPage(from - 2);
		}
		firstPage = forward ? leafBack : firstUnder;
		secondPage = forward ? secondUnder : leafBack;
		pagesLoaded = true;
		turnPosition = 0;
		timer.start();
		repaint();
	}

	private void stopTurn() {
		if (timer.isRunning())
			timer.stop();
		leafFront = null;
		leafBack = null;
		firstUnder = null;
		secondUnder = null;
	}

	/**
	 * Moves the turning leaf on at each refresh of the timer.
	 */
	public void actionPerformed(ActionEvent e) {
		turnPosition += animationSpeed;
		if (turnPosition >= 2 * pageSpan()) {
			stopTurn();
		}
		repaint();
	}

	private int pageSpan() {
		return Math.max(1, vertical ? pageHeight : pageWidth);
	}

	/**
	 * Where a page of the given half is drawn: the first half is left (top), the second right
	 * (bottom).
	 */
	private Rectangle pageBounds(boolean first) {
		if (vertical)
			return new Rectangle(leftMargin, topMargin + (first ? 0 : pageHeight), pageWidth, pageHeight);
		return new Rectangle(leftMargin + (first ? 0 : pageWidth), topMargin, pageWidth, pageHeight);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		if (timer.isRunning()) {
			drawPage(g2, firstUnder, pageBounds(true));
			drawPage(g2, secondUnder, pageBounds(false));
			drawLeaf(g2);
		} else {
			ensurePagesLoaded();
			drawPage(g2, firstPage, pageBounds(true));
			drawPage(g2, secondPage, pageBounds(false));
		}
		g2.dispose();
	}

	private void drawPage(Graphics2D g2, Image page, Rectangle r) {
		if (page != null)
			g2.drawImage(page, r.x, r.y, null);
	}

	/**
	 * The leaf folds onto the spine: its front narrows over the half it leaves, then its back widens
	 * over the other half. It darkens as it stands upright.
	 */
	private void drawLeaf(Graphics2D g2) {
		int span = pageSpan();
		boolean frontShown = turnPosition < span;
		int size = frontShown ? span - turnPosition : turnPosition - span;
		if (size <= 0)
			return;
		// The front lies on the half the leaf leaves, the back on the half it reaches.
		boolean onFirst = frontShown ? !turningForward : turningForward;
		Image side = frontShown ? leafFront : leafBack;
		Rectangle r = pageBounds(onFirst);
		if (vertical) {
			if (onFirst)
				r.y += r.height - size;
			r.height = size;
		} else {
			if (onFirst)
				r.x += r.width - size;
			r.width = size;
		}
		if (side != null)
			g2.drawImage(side, r.x, r.y, r.width, r.height, null);
		else {
			g2.setColor(Color.WHITE);
			g2.fill(r);
		}
		int shade = (int) (120 * (1.0 - (double) size / span));
		g2.setColor(new Color(0, 0, 0, shade));
		g2.fill(r);
		g2.setColor(Color.GRAY);
		g2.draw(new Rectangle(r.x, r.y, r.width - 1, r.height - 1));
	}
}
