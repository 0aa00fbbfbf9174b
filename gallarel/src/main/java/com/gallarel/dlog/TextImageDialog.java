/*
 * A modal dialog where the user positions and scales a fill image behind a text object's shape.
 * The constructor copies the text object's properties into a local working copy. It loads the
 * image named by "textImageFile" from the project object folder and places imageRect at the best
 * fit plus the stored offsets. Zoom buttons, arrow keys and mouse drags change imageRect, and
 * ShapePanel paints the image under a translucent mask with the text shape cut out. OK only sets
 * success; saveImageSettings writes imageRect back as offsets and posts an undo edit, while Revert
 * edits the original object directly.
 */
package com.gallarel.dlog;

import com.gallarel.framework.Builder;
import com.gallarel.framework.ui.FadeDialog;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.ProjectUtils;
import com.gallarel.model.TextArtObject;
import com.gallarel.model.TextObject;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.ui.undo.Undo_PropertyEdit;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileImageTracker;
import com.gallarel.util.FileUtils;
import com.gallarel.util.Prefs;
import com.gallarel.util.Res;
import com.gallarel.util.SetDialogDefault;
import com.gallarel.util.Utility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class TextImageDialog extends FadeDialog {
	private JPanel topPanel = new JPanel();
	private ShapePanel shapePanel;

	private JButton zoomOutBtn = new JButton();
	private JButton zoomInBtn = new JButton();
	private JLabel zoomLbl = new JLabel();
	private JCheckBox outlineCheck = new JCheckBox();
	private JButton replaceBtn = new JButton();
	private JButton resetImageBtn = new JButton();
	private JButton revertImageBtn = new JButton();
	private JButton closeBtn = new JButton();
	private JButton okBtn = new JButton();

	/**
	 * The object being edited; only Revert and saveImageSettings change it.
	 */
	private TextObject originalText;
	/**
	 * Working copy, so toggles and image replacement made here are dropped on Cancel.
	 */
	private TextObject localObj;
	/**
	 * Stays null when no image file exists or was found, and is cleared by Revert.
	 */
	private BufferedImage image;

	/**
	 * Image placement relative to the text boundary's origin; painting adds the panel's centering
	 * offset dX/dY.
	 */
	private Rectangle imageRect;
	/**
	 * Text boundary read in jbInit; it sizes the panel and centers the drawing.
	 */
	private Rectangle rect;
	/**
	 * Vector from the press point to the image's top-left corner, so a drag keeps the grabbed
	 * point under the cursor.
	 */
	private Point offsetPoint;
	private boolean movingFlag = false;

	/**
	 * Set this flag to true when the dialog terminates on an "OK" result.
	 */
	public boolean success = false;

	/**
	 * Displays the dialog to setup a TextObject's image settings.
	 * @param parent the parent frame
	 * @param text the TextObject associated with this image
	 */
	public TextImageDialog(Frame parent, TextObject text) {
		super(parent);
		originalText = text;
		try {
			jbInit();
			pack();
			
			// get a copy of the object
			localObj = new TextObject(null);
			originalText.copyPropertiesTo(localObj);
			
			// set the gui settings
			outlineCheck.setSelected(localObj.getPropertyValueBoolean("outlineText"));
			
			//load the image
			String fileName = localObj.getPropertyValue("textImageFile");
			File iFile = null;
			if (fileName != null) {
				ProjectComponent pc = originalText.getParentComponent();
				ProjectUtils pUtils = ProjectUtils.getCurrentProject(pc).projUtils;
				String path = pUtils.getProjectObjectFolder();
				iFile = new File(path, fileName);
			}
			// centerShape needs the loaded image because getBestImageFit works from it.
			if (iFile != null && iFile.exists()) {
				image = ImageToolKit.loadImage(iFile.getAbsolutePath(), BufferedImage.TYPE_INT_ARGB);
				centerShape();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void jbInit() throws Exception {
		Box vBox = Box.createVerticalBox();
		Box hBox = Box.createHorizontalBox();
		Box hBox2 = Box.createHorizontalBox();
		Component leftStrut = Box.createHorizontalStrut(8);
		Component zoomOutSpacer = Box.createHorizontalStrut(4);
		Component zoomInSpacer = Box.createHorizontalStrut(4);
		Component resetSpacer = Box.createHorizontalStrut(30);
		Component hBox2LeftStrut = Box.createHorizontalStrut(8);
		Component hBottomGlue = Box.createHorizontalGlue();
		Component hBox2RightStrut = Box.createHorizontalStrut(8);
		Component vStrutTop = Box.createVerticalStrut(4);
		Component vStrutBottom = Box.createVerticalStrut(8);

		setModal(true);
		setResizable(false);
		this.setSize(new Dimension(410, 380));
		setTitle(Res.get("TextImageDialog.Title"));
		// Panel size is the boundary plus 20 with a floor of 400x300: a 300x150 boundary gives
		// 400x300, a 500x400 boundary gives 520x420. Height is then capped at the usable screen
		// height minus 120.
		rect = originalText.getBoundary();
		Dimension dim = new Dimension(
				Math.max(rect.width + 20, 400), Math.max(rect.height + 20, 300));
		
		Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		dim.height = Math.min(dim.height, screen.height - 120);

		shapePanel = new ShapePanel();
		shapePanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		shapePanel.setMaximumSize(dim);
		shapePanel.setMinimumSize(dim);
		shapePanel.setPreferredSize(dim);
		shapePanel.setSize(dim);
		// The panel takes keyboard focus for arrow-key nudging, which is why every button below is
		// set non-focusable.
		shapePanel.setFocusable(true);

		zoomInBtn.setIcon(new ImageIcon(this.getClass().getResource("/images/dlg/zoomin.png")));
		zoomInBtn.setFocusable(false);
		zoomInBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				zoomInBtn_actionPerformed(e);
			}
		});
		zoomOutBtn.setIcon(new ImageIcon(this.getClass().getResource("/images/dlg/zoomout.png")));
		zoomOutBtn.setFocusable(false);
		zoomOutBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				zoomOutBtn_actionPerformed(e);
			}
		});
		zoomLbl.setHorizontalAlignment(SwingConstants.LEFT);
		zoomLbl.setText(Res.get("ShapeEdit_Zoom"));
		resetImageBtn.setText(Res.get("ShapeEdit_Reset"));
		resetImageBtn.setFocusable(false);
		resetImageBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Drops any offsets and returns to the plain best fit for the current image.
				imageRect = localObj.getBestImageFit(image);
				repaint();
			}
		});
		outlineCheck.setText(Res.get("TextImageDialog.ShowTextOutline"));
		outlineCheck.setFocusable(false);
		outlineCheck.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Written to the local copy, so Cancel leaves the original's setting unchanged.
				localObj.setPropertyValueBoolean("outlineText", outlineCheck.isSelected());
				repaint();
			}
		});
		replaceBtn.setText(Res.get("ShapeEdit_Replace"));
		replaceBtn.setFocusable(false);
		replaceBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openBtn_actionPerformed(e);
			}
		});
		revertImageBtn.setText(Res.get("ShapeEdit_RevertText"));
		revertImageBtn.setFocusable(false);
		revertImageBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Revert acts on the original object at once and posts no undo edit. It clears the
				// image file, the init flag and all four offsets, then closes without setting
				// success.
				image = null;
				originalText.removeProperty("textImageFile");
				originalText.setInitFlag(false);
				originalText.removeProperty("xOffset");
				originalText.removeProperty("yOffset");
				originalText.removeProperty("wOffset");
				originalText.removeProperty("hOffset");
				originalText.getParentComponent().redraw = true; 
				Builder.mainDialog.setProjectDirty();
				setVisible(false);
			}
		});
		closeBtn.setText(Res.get("Cancel"));
		closeBtn.setFocusable(false);
		closeBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		okBtn.setText(Res.get("OK"));
		okBtn.setDefaultCapable(true);
		okBtn.setFocusable(false);
		okBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The dialog is modal, so hiding it returns control to whoever showed it, who can
				// then read success.
				success = true;
				setVisible(false);
			}
		});
		Utility.equalSizes(new JButton[] {okBtn, closeBtn});
		new SetDialogDefault(this, okBtn);

		topPanel.add(shapePanel);
		hBox.add(leftStrut, null);
		hBox.add(zoomLbl, null);
		hBox.add(zoomOutSpacer, null);
		hBox.add(zoomOutBtn, null);
		hBox.add(zoomInSpacer, null);
		hBox.add(zoomInBtn, null);
		hBox.add(resetSpacer, null);
		hBox.add(Box.createHorizontalGlue());
		hBox.add(resetImageBtn);
		hBox2.add(hBox2LeftStrut, null);
		// TextArtObject gets no Replace or Revert button.
		if (! (originalText instanceof TextArtObject)) {
			hBox.add(replaceBtn);
		}
		hBox.add(Box.createHorizontalStrut(8));
		if (! (originalText instanceof TextArtObject)) {
			hBox2.add(revertImageBtn);
		} else {
			// A Swing component has a single parent, so adding the reset button here moves it off
			// the top row into the bottom one.
			hBox2.add(resetImageBtn);
		}
		hBox2.add(hBottomGlue, null);
		hBox2.add(closeBtn, null);
		hBox2.add(Box.createHorizontalStrut(5));
		hBox2.add(okBtn, null);
		hBox2.add(hBox2RightStrut, null);
		vBox.add(vStrutTop);
		vBox.add(hBox,null);
		vBox.add(Box.createVerticalStrut(10));
		vBox.add(hBox2,null);
		vBox.add(vStrutBottom);
		
		getContentPane().add(topPanel, BorderLayout.CENTER);
		getContentPane().add(vBox, BorderLayout.SOUTH);
	}

	/**
	 * Moves the local copy's boundary to the origin so the best fit is computed in the same
	 * coordinates as imageRect. The stored offsets are then applied: a fit of (10,5,200,100) with
	 * offsets 3,-2,20,10 gives (13,3,220,110).
	 */
	private void centerShape() {
		imageRect = localObj.getBoundary();
		imageRect.setLocation(0, 0);
		localObj.setBoundary(imageRect);
		Rectangle r = localObj.getBestImageFit(image);
		int xAdj = localObj.getPropertyValueInt("xOffset");
		int yAdj = localObj.getPropertyValueInt("yOffset");
		int wAdj = localObj.getPropertyValueInt("wOffset");
		int hAdj = localObj.getPropertyValueInt("hOffset");
		imageRect.setBounds(r.x + xAdj, r.y + yAdj, r.width + wAdj, r.height + hAdj);			
	}

	/**
	 * Captures the original's current rotateImage and four offsets in an undo edit before
	 * overwriting them. Offsets are stored as imageRect minus the best fit, the inverse of
	 * centerShape: imageRect (13,3,220,110) against a fit (10,5,200,100) stores 3,-2,20,10.
	 */
	public void saveImageSettings() {
		boolean bVal = originalText.getPropertyValueBoolean("rotateImage");
		Undo_PropertyEdit undo = new Undo_PropertyEdit(originalText, Res.get("TextImageDialog.Fill Change"),
				"rotateImage", bVal);
		int iVal = originalText.getPropertyValueInt("xOffset");
		undo.addElement("xOffset", iVal);
		iVal = originalText.getPropertyValueInt("yOffset");
		undo.addElement("yOffset", iVal);
		iVal = originalText.getPropertyValueInt("wOffset");
		undo.addElement("wOffset", iVal);
		iVal = originalText.getPropertyValueInt("hOffset");
		undo.addElement("hOffset", iVal);

		String filename = localObj.getPropertyValue("textImageFile");
		// The old file name is added to the undo edit only when the image actually changed.
		if (! filename.equals(originalText.getPropertyValue("textImageFile"))) {
			// have image change
			undo.addElement("textImageFile", originalText.getPropertyValue("textImageFile"));
			originalText.setPropertyValue("textImageFile", filename);
			// Clearing the init flag marks the original to be set up again with the new image.
			originalText.setInitFlag(false);
		}
		// Posted once the old values are in the edit; the new values written below are not part of
		// what it records.
		Builder.mainDialog.getUndo().postEdit(undo);
		Rectangle r = localObj.getBestImageFit(image);
		int xAdj = imageRect.x - r.x;
		int yAdj = imageRect.y - r.y;
		int wAdj = imageRect.width - r.width;
		int hAdj = imageRect.height - r.height;
		originalText.setPropertyValueInt("xOffset", xAdj);
		originalText.setPropertyValueInt("yOffset", yAdj);
		originalText.setPropertyValueInt("wOffset", wAdj);
		originalText.setPropertyValueInt("hOffset", hAdj);
		originalText.setPropertyValueBoolean("outlineText", outlineCheck.isSelected());
	}

	/**
	 * Shrinks to 90% around the current center and does nothing once either side is under 15
	 * pixels. Example: 200x100 at (0,0) has center (100,50) and becomes 180x90 at (10,5).
	 */
	private void zoomOutBtn_actionPerformed(ActionEvent e) {
		Point center = new Point();
		if (imageRect.width < 15 || imageRect.height < 15) {
			return;
		}
		center.x = imageRect.x + imageRect.width / 2;
		center.y = imageRect.y + imageRect.height / 2;
		imageRect.width = (int)((float)imageRect.getWidth() * 0.9f);
		imageRect.height = (int)((float)imageRect.getHeight() * 0.9f);
		imageRect.x = center.x - imageRect.width / 2;
		imageRect.y = center.y - imageRect.height / 2;
		repaint();
	}

	/**
	 * Grows to 110% around the center with no upper limit. Example: 200x100 at (0,0) becomes
	 * 220x110 at (-10,-5).
	 */
	private void zoomInBtn_actionPerformed(ActionEvent e) {
		Point center = new Point();
		center.x = imageRect.x + imageRect.width / 2;
		center.y = imageRect.y + imageRect.height / 2;
		imageRect.width = (int)((float)imageRect.getWidth() * 1.1f);
		imageRect.height = (int)((float)imageRect.getHeight() * 1.1f);
		imageRect.x = center.x - imageRect.width / 2;
		imageRect.y = center.y - imageRect.height / 2;
		repaint();
	}

	/**
	 * Lets the user pick an image and copies it into the project object folder under a generated
	 * name. It then loads the copy and places it at the best fit, which drops earlier offsets.
	 */
	private void openBtn_actionPerformed(ActionEvent e) {
		Project project;
		ThumbnailChooser chooser = Builder.mainDialog.getDialogManager().getThumbnailChooserDialog(Builder.mainDialog.getFrame(), true);
		chooser.setLocationRelativeTo(Builder.mainDialog.getFrame());
		chooser.setVisible(true);
		FileImageTracker[] trackers = chooser.getFiles();
		if (chooser.success && trackers != null) {
			// Only the first selected file is used.
			String fileName = trackers[0].getPath();
			File origFile = new File(fileName);
			File localFile;
			// set space for file
			project = ProjectUtils.getCurrentProject(originalText.getParentComponent());
			localFile = new File(FileUtils.generateFilename(project.projUtils.getProjectObjectFolder(), 
					FileUtils.getExtension(fileName)));
			// put a copy of the file there
			try {
				String fName = ImageToolKit.copyImage(origFile.getAbsolutePath(), localFile.getAbsolutePath());
				// copyImage returns the stored file name, or null when nothing was copied, in
				// which case the dialog keeps its old image.
				if (fName != null) {
					// The image-folder preference remembers the source path for the next pick.
					Prefs.getInstance().imageDir = fileName;
					localObj.setPropertyValue("textImageFile", fName);
					localFile = new File(project.projUtils.getProjectObjectFolder(), fName);
					image = null;
					image = ImageToolKit.loadImage(localFile.getAbsolutePath(), BufferedImage.TYPE_INT_ARGB);
					imageRect = localObj.getBestImageFit(image);
					repaint();
				}
			} catch (Throwable t) {
				// Copy or load failures are reported through ErrorHandler and leave the dialog
				// open.
				ErrorHandler.handleError(t, 
						Res.format("TextImageDialog.DialogError", 
								Res.get("Common.project")));
			}
		}
		// The chooser is disposed whether or not a file was chosen.
		chooser.dispose();
	}
	
	
	/*************** class embedded ***************/

	private class ShapePanel extends JPanel implements MouseMotionListener, MouseListener {
		/**
		 * Text shape as an area, built on the first paint, shifted by that paint's dX/dY, and
		 * reused afterwards.
		 */
		private Area cutout = null;
		private ShapePanel() {
			addMouseListener(this);
			addMouseMotionListener(this);
			// Arrow keys nudge the image one pixel; other keys change nothing but still repaint.
			addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent e) {
					switch (e.getKeyCode()) {
					case KeyEvent.VK_LEFT :
						imageRect.x--;
						break;
					case KeyEvent.VK_RIGHT :
						imageRect.x++;
						break;
					case KeyEvent.VK_UP :
						imageRect.y--;
						break;
					case KeyEvent.VK_DOWN :
						imageRect.y++;
						break;
					}
					repaint();
				}
			});
		}
		public void mouseClicked(MouseEvent e) {}
		public void mouseEntered(MouseEvent e) {}
		public void mouseExited(MouseEvent e) {}
		public void mouseMoved(MouseEvent e) {}
		public void mousePressed(MouseEvent e) {
			Point pt = e.getPoint();
			if (imageRect.contains(pt)) {
				movingFlag = true;
				// Example: imageRect at (50,40) pressed at (70,60) gives offset (-20,-20);
				// dragging to (100,90) places the image at (80,70).
				offsetPoint = new Point(imageRect.x - pt.x, imageRect.y - pt.y);
			}
			repaint();
		}
		public void mouseReleased(MouseEvent e) {
			movingFlag = false;
			repaint();
		}
		public void mouseDragged(MouseEvent e) {
			if (movingFlag) {
				Point p = e.getPoint();
				p.translate(offsetPoint.x, offsetPoint.y);
				imageRect.x = p.x;
				imageRect.y = p.y;
			}
			repaint();
		}

		/* (non-Javadoc)
		 * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
		 */
		public void paintComponent(Graphics g) {
			super.paintChildren(g);
			Graphics2D g2 = (Graphics2D)g;
			// Centers the text boundary in the panel: a 400-wide panel with a 300-wide boundary
			// gives dX 50. A boundary larger than the panel clamps to 0.
			int dX = (getWidth() - rect.width) / 2;
			int dY = (getHeight() - rect.height) / 2;
			if (dX < 0) {
				dX = 0;
			}
			if (dY < 0) {
				dY = 0;
			}
			
			g2.setColor(Color.white);
			// The white fill covers the whole panel, so anything drawn before it is hidden.
			g2.fillRect(0, 0, getWidth(), getHeight());
			if (image != null) {
				g2.drawImage(image, imageRect.x + dX, imageRect.y + dY, imageRect.width, imageRect.height, null);
			}
			Shape r = new Rectangle(0, 0, shapePanel.getWidth(), shapePanel.getHeight());
			// The mask is the whole panel minus the text shape, filled in a dark translucent red
			// so the image shows clearly only through the text.
			Area a = new Area(r);
			Shape s;

			g2.setColor(new Color(100, 25, 25, 200));
			if (cutout == null) {
				if (originalText instanceof TextArtObject) {
					s = ((TextArtObject)originalText).getShape(g2, rect);
					cutout = new Area(s);
				} else {
					s = originalText.makeTextBlock();
					cutout = new Area(s);
				}
				cutout.transform(AffineTransform.getTranslateInstance(dX, dY));
			}
			a.subtract(cutout);	
			g2.fill(a);

			// With the outline option on, the mask's edge is stroked as well, which traces the
			// text outline and the panel border.
			if (outlineCheck.isSelected()) {
				g2.draw(a);
			}
		}
	}
}
