/*
 * Shows a thumbnail of a page's image as an extra color-chooser tab, so the user can pick a color
 * by clicking a pixel of the page. buildChooser loads the thumbnail into pageBImg and
 * pageBImgRect, then lays out the image panel, a magnifier, the page name and Prev/Next buttons. A
 * click on the image writes that pixel's RGB to the chooser's selection model. actionPerformed
 * moves currentPage to a sibling page and reloads the same fields, which the image panel, the
 * click listener and the inner MagnifyingGlass all read.
 */
package com.gallarel.util;

import com.gallarel.model.Page;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.ProjectUtils;
import com.gallarel.renderer.ImageToolKit;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.colorchooser.AbstractColorChooserPanel;

public class PickColorPanel extends AbstractColorChooserPanel implements ActionListener {
	
	/**
	 * Page whose image is shown; starts as the constructor's page and is replaced by Prev/Next
	 * navigation.
	 */
	private Page currentPage;
	private JPanel pageImagePanel;
	private JLabel pageNameLbl;
	private MagnifyingGlass magnifier;
	private JButton prevBtn;
	private JButton nextBtn;
	/**
	 * Thumbnail drawn at the panel's origin at its own size, so panel coordinates are image pixel
	 * coordinates; null until an image file is found and loaded.
	 */
	private BufferedImage pageBImg;
	/**
	 * Bounds of pageBImg at (0,0); the click listener and the magnifier use it to keep reads
	 * inside the image, and treat null as no image.
	 */
	private Rectangle pageBImgRect;
	
	public PickColorPanel(Page page) {
		currentPage = page;
	}

	@Override
	protected void buildChooser() {
		setLayout(new BorderLayout(5, 0));
		
		JPanel right = new JPanel(new BorderLayout());
		
		// paint is replaced without calling the superclass, so only the thumbnail is drawn, with
		// no background fill.
		pageImagePanel = new JPanel() {
			@Override
			public void paint(Graphics g) {
				if(pageBImg != null) {
					g.drawImage(pageBImg, 0, 0, pageBImg.getWidth(), pageBImg.getHeight(), null);
				}
			}
		};
		pageImagePanel.setPreferredSize(new Dimension(300, 240));
		pageImagePanel.addMouseListener(new MouseAdapter(){
			@Override
			public void mousePressed(MouseEvent e) {
				Point pt = e.getPoint();
				// The point is shifted one pixel left and two up before sampling, the same offset
				// the magnifier applies in mouseMoved, so both use the same pixel for a given
				// mouse position.
				pt.translate(-1, -2);
				// The contains check keeps getRGB inside the image; clicks outside it, or with no
				// image loaded, change nothing.
				if(pageBImgRect != null && pageBImgRect.contains(pt)) {
					int color = pageBImg.getRGB(pt.x, pt.y);
					// Color(int) uses only the low 24 bits, so the selected color is fully opaque
					// even where the image has transparency.
					Color c = new Color(color);
					getColorSelectionModel().setSelectedColor(c);
				}
			}
		});
		
		// The image is found through the page's "pageimage" property, resolved against the
		// project's object folder; a missing property or file leaves pageBImg null and the panel
		// blank.
		String pageImgName = currentPage.getPropertyValue("pageimage");
		
		if(pageImgName != null) {
			Project proj = ProjectUtils.getCurrentProject(currentPage);
			String path = proj.projUtils.getProjectObjectFolder();
			
			File file = new File(path, pageImgName);
			
			if(file.exists()) {
				try {
					// Thumbnail bounds of 300 by 230 sit inside the 300 by 240 panel; any load
					// failure is only logged.
					pageBImg = ImageToolKit.getThumbnail(file.getAbsolutePath(), 300, 230);
					pageBImgRect = new Rectangle(pageBImg.getWidth(), pageBImg.getHeight());
				} catch (Exception ex) {
					ErrorHandler.logError(ex);
				}
			}
		}
		
		Box vertical = Box.createVerticalBox();
		Box horiz = Box.createHorizontalBox();
		Box box = Box.createHorizontalBox();
		box.add(Box.createHorizontalStrut(8));
		prevBtn = new JButton(Res.get("Prev"));
		prevBtn.addActionListener(this);
		prevBtn.setActionCommand("Prev");
		prevBtn.setFocusable(false);
		box.add(prevBtn);
		box.add(Box.createHorizontalGlue());
		nextBtn = new JButton(Res.get("Next"));
		nextBtn.addActionListener(this);
		nextBtn.setActionCommand("Next");
		nextBtn.setFocusable(false);
		box.add(nextBtn);
		box.add(Box.createHorizontalStrut(8));
		
		// The magnifier registers itself as a motion listener on pageImagePanel, so it follows the
		// mouse only over the image; at size 120 and zoom 16 it samples a 7 by 7 block (120 / 16 =
		// 7.5, truncated).
		magnifier = new MagnifyingGlass(pageImagePanel, new Dimension(120, 120), 16);
		
		pageNameLbl = new JLabel(currentPage.getName());
		horiz.add(pageNameLbl);
		vertical.add(horiz);
		vertical.add(Box.createVerticalStrut(4));
		vertical.add(box);
		
		right.add(magnifier, BorderLayout.NORTH);
		right.add(vertical, BorderLayout.SOUTH);
		add(pageImagePanel, BorderLayout.WEST);
		add(right, BorderLayout.EAST);
		
		// Called last because it needs both buttons to exist.
		setNextPrevBtns();
	}
	
	/**
	 * Left empty: the panel only writes to the selection model and does not react to colors set
	 * elsewhere.
	 */
	@Override
	public void updateChooser() {
		
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Next looks up the current page's index among the parent's subcomponents; Prev asks for
		// the prior sibling. Both cast to Page, so siblings are expected to be pages. At either
		// end page stays null and currentPage is unchanged.
		Page page = null;
		JButton b = (JButton)e.getSource();
		if(b.getActionCommand().equals("Next")) {
			ProjectComponent parent = currentPage.getParent();
			if(parent != null) {
				List<ProjectComponent> list = parent.getSubComponents();
				int n = list.indexOf(currentPage);
				if(n >= 0 && n < list.size() - 1) {
					page = (Page)list.get(n + 1);
				}
			}
		} else {
			page = (Page)currentPage.getPriorSibling();
		}
		
		if(page != null) {
			currentPage = page;
		}
		
		setNextPrevBtns();
		
		// The image is reloaded even when the page did not change. If the new page has no image
		// property or file, the label and thumbnail keep the previous page's values; the name
		// label changes only after a successful load.
		String pageImg = currentPage.getPropertyValue("pageimage");
		if(pageImg != null) {
			Project proj = ProjectUtils.getCurrentProject(currentPage);
			String path = proj.projUtils.getProjectObjectFolder();
			
			File file = new File(path, pageImg);
			
			if(file.exists()) {
				try {
					pageBImg = ImageToolKit.getThumbnail(file.getAbsolutePath(), 300, 230);
					pageBImgRect = new Rectangle(pageBImg.getWidth(), pageBImg.getHeight());
					pageNameLbl.setText(currentPage.getName());
					pageImagePanel.repaint();
				} catch (Exception ex) {
					ErrorHandler.logError(ex);
				}
			}
		}
	}

	@Override
	public String getDisplayName() {
		return Res.get("PickerTab");
	}
	
	@Override
	public Icon getSmallDisplayIcon() {
		return null;
	}

	@Override
	public Icon getLargeDisplayIcon() {
		return null;
	}
	
	/**
	 * Enables Next unless the page is last and Prev unless it is first; index 0 of 3 gives Next on
	 * and Prev off. With no parent the buttons keep their current state.
	 */
	private void setNextPrevBtns() {
		ProjectComponent parent = currentPage.getParent();
		if(parent != null) {
			List<ProjectComponent> list = parent.getSubComponents();
			int n = list.indexOf(currentPage);
			nextBtn.setEnabled(n < list.size() - 1);
			prevBtn.setEnabled(n > 0);
		}
	}
	
	/**
	 * Paints a zoomed view of pageBImg around the last mouse position on the image panel, with a
	 * crosshair at its center.
	 */
	public class MagnifyingGlass extends JComponent implements MouseMotionListener {

		private final double zoom;
		/**
		 * (-1,-1) means no mouse position yet; paint then draws only the crosshair.
		 */
		private Point point = new Point(-1, -1);
		private final Dimension mySize;

		public MagnifyingGlass(JComponent comp, Dimension size, double zoom) {
			comp.addMouseMotionListener(this);
			this.mySize = size;
			this.zoom = zoom;
		}
		
		@Override
		public void paint(Graphics g) {
			// The grab block is clipped to the image, so near an edge it is smaller than the
			// zoomed area; a mouse at (1,1) with a 7 by 7 block gives (-2,-2,7,7), clipped to
			// (0,0,5,5).
			Rectangle grabRect = computeGrabRect();
			if (point.x != -1 && point.y != -1 && !grabRect.isEmpty()) {
				BufferedImage grabImg = pageBImg.getSubimage(grabRect.x, grabRect.y, grabRect.width, grabRect.height);
				
				// The part of the target image that is off the screen
				// for the zoom.
				int offX = grabRect.x - (point.x - (int)((double)(mySize.width) / zoom) / 2);
				int offY = grabRect.y - (point.y - (int)((double)(mySize.height) / zoom) / 2);

				// don't worry about perfect anti-aliasing.
				Graphics2D g2 = (Graphics2D)g;
				g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
				// offX and offY restore the clipped part before scaling: in the (1,1) case offX =
				// 0 - (1 - 3) = 2, so the block is drawn 2 units right, 32 pixels after zoom,
				// keeping the pointer's pixel in the center unit.
				AffineTransform transform = AffineTransform.getScaleInstance(this.zoom, this.zoom);
				transform.translate(offX, offY);
				g2.drawImage(grabImg, transform, null);
				
				grabImg.flush();
				grabImg = null;
			}
			
			// Crosshair made of a 2 by 16 vertical bar and a 16 by 2 horizontal bar in the current
			// graphics color, crossing at (55,55) for a 120 by 120 size.
			g.fillRect(mySize.width / 2 - 5, mySize.height / 2 - 12, 2, 16);
			g.fillRect(mySize.width / 2 - 12, mySize.height / 2 - 5, 16, 2);
			
		}

		private Rectangle computeGrabRect() {
			// no page image loaded: nothing to grab
			if(pageBImgRect == null) {
				return new Rectangle();
			}
			// Integer division of the size by the zoom sets the block size, and subtracting half
			// of it centers the rectangle on point.
			int grabWidth = (int)((double)(mySize.width) / zoom);
			int grabHeight = (int)((double)(mySize.height) / zoom);
            Rectangle r = new Rectangle(point.x - grabWidth/2, point.y - grabHeight/2, grabWidth, grabHeight);
            
 			return pageBImgRect.intersection(r);
		}
		
		/**
		 * All three size methods return the same fixed Dimension, so layouts keep the glass at
		 * that size.
		 */
		@Override
		public Dimension getPreferredSize() {
			return mySize;
		}

		@Override
		public Dimension getMinimumSize() {
			return mySize;
		}

		@Override
		public Dimension getMaximumSize() {
			return mySize;
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			point = e.getPoint();
			point.translate(-1, -2);
			repaint();
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			// Dragging counts as moving, so the view also follows a pressed mouse.
			mouseMoved(e);
		}


		
	}
}
