/*
 * Shows a modal dialog where the user turns a matte around a photo on or off, sets its width and
 * color, and sees a live preview; the same dialog can instead preview a shape's outline. The
 * constructor that takes an image object builds a preview thumbnail that fits 125x118 and is
 * turned to the nearest quarter turn, then jbInit lays out controls at fixed positions. The
 * slider, color chooser and checkbox handlers write matteWidth, matteColor and matteEnabled, and
 * the preview panels read these fields on every repaint. Results are read back through the getters
 * and the public success flag. Only the OK button sets that flag.
 */
package com.gallarel.dlog;

import com.gallarel.framework.Builder;
import com.gallarel.framework.ui.FadeDialog;
import com.gallarel.model.ImageObject;
import com.gallarel.model.MatteObject;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectUtils;
import com.gallarel.model.ShapeObject;
import com.gallarel.model.image.RotateImageFilter;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.ImageDefines;
import com.gallarel.util.MsgDlgWithCheckBox;
import com.gallarel.util.Res;
import com.gallarel.util.SetDialogDefault;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicButtonUI;

public class MattePropertiesDialog extends FadeDialog
		implements ItemListener {

	protected JPanel mattePropertiesPanel = new JPanel();
	protected JSlider borderSlider = new JSlider();
	protected JLabel sizeLbl = new JLabel();
	protected JLabel colorLbl = new JLabel();
	protected JButton colorSwatch = new JButton();
	protected JButton colorBtn = new JButton();
	private JCheckBox matteCheckBox = new JCheckBox();
	private JLabel applyToAllLbl = new JLabel();
	private JCheckBox applyToPage = new JCheckBox();
	private JCheckBox applyToAll = new JCheckBox();
	private JPanel separator = new JPanel();
	private JPanel separator2 = new JPanel();
	private MatteImagePanel matteImagePanel;
	private JButton removeBtn = new JButton();
	private JButton cancelBtn = new JButton();
	private JButton okBtn = new JButton();
	/**
	 * Set true only by the OK button; Cancel and Remove close the dialog with it still false.
	 */
	public boolean success = false;
	private boolean matteEnabled = true;
	protected Color matteColor = Color.black;
	/**
	 * Starts at 10 even though jbInit puts the slider at 2, so the two disagree until
	 * setMatteWidth is called or the slider is moved.
	 */
	protected int matteWidth = 10;
	private boolean isForShapes = false;
	/**
	 * Must be assigned before MatteImagePanel is constructed, because that constructor reads it;
	 * when it is null the preview falls back to a bundled sample image.
	 */
	private BufferedImage thumbnail;
	private static final int DEFAULT_THUMBNAIL_WIDTH = 125;
	private static final int DEFAULT_THUMBNAIL_HEIGHT = 118;

	/**
	 * Leaves thumbnail null, so the preview shows the sample image; any layout failure is only
	 * printed, which can leave the dialog partly built.
	 */
	public MattePropertiesDialog(JFrame parent) {
		super(parent);
		this.matteImagePanel = new MatteImagePanel();
		try {
			jbInit();
			pack();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public MattePropertiesDialog(JFrame parent, ImageObject imgObj) {
		super(parent);

		if (imgObj.imageModified) {
			imgObj.saveModifiedImage();
		}

		int width = DEFAULT_THUMBNAIL_WIDTH; //thumbnail width
		int height = DEFAULT_THUMBNAIL_HEIGHT; //thumbnail height
		if (imgObj.getCurrentImage() != null) {
			// Fits the image inside 125x118 by aspect ratio: a 400x200 image (aspect 2.0, above
			// 125/118 ≈ 1.06) gives 125x62, and a 200x400 image (aspect 0.5) gives 59x118.
			double aspect = (double) imgObj.getCurrentImage().getWidth() / imgObj.getCurrentImage().getHeight();
			if (aspect > (double) DEFAULT_THUMBNAIL_WIDTH / DEFAULT_THUMBNAIL_HEIGHT) {
				height = (int) (width / aspect);
			} else {
				width = (int) (height * aspect);
			}
		}

		String fileName = imgObj.getPropertyValue("fileName");
		File objFile = null;
		if (fileName != null) {
			Project project = ProjectUtils.getCurrentProject(imgObj.getParentComponent());
			objFile = new File(project.projUtils.getProjectObjectFolder(), fileName);
		}

		try {
			// With no file name or no file on disk, the preview is a solid block of templateColor;
			// a sub-image thumbnail covers only subRect.
			if ((objFile == null) || (!objFile.exists())) {
				this.thumbnail = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
				Graphics g = this.thumbnail.getGraphics();
				g.setColor(imgObj.templateColor);
				g.fillRect(0, 0, width, height);
			} else if (!imgObj.isSubImage) {
				this.thumbnail = ImageToolKit.getThumbnail(objFile.getAbsolutePath(), width, height);
			} else {
				this.thumbnail = ImageToolKit.getThumbnail(objFile.getAbsolutePath(), width, height, imgObj.subRect);
			}
			// Snaps rotation to quarter turns: 46..135 turns right, -135..-46 turns left, anything
			// beyond ±135 is 180, and -45..45 is left as is; for example 90 turns right and -170
			// turns 180.
			int rotation = imgObj.getPropertyValueInt("rotation");
			if ((rotation > 45) && (rotation <= 135)) {
				this.thumbnail = RotateImageFilter.processImage(this.thumbnail, ImageDefines.ROTATERIGHT);
			} else if ((rotation < -45) && (rotation >= -135)) {
				this.thumbnail = RotateImageFilter.processImage(this.thumbnail, ImageDefines.ROTATELEFT);
			} else if ((rotation > 135) || (rotation < -135)) {
				this.thumbnail = RotateImageFilter.processImage(this.thumbnail, ImageDefines.ROTATE180);
			}

			// Created only after thumbnail is final, so the preview uses the rotated image; if any
			// step above throws, this panel and the layout are never built.
			this.matteImagePanel = new MatteImagePanel();
			jbInit();
			pack();
		} catch (Exception e) {
			ErrorHandler.handleError(e);
		}
	}

	/**
	 * The panel uses a null layout, so every control is placed by its fixed Rectangle inside the
	 * 380x418 area; moving a control means editing its bounds.
	 */
	protected void jbInit() throws Exception {
		setModal(true);
		setTitle(Res.get("MatDlogTitle"));
		getContentPane().setLayout(new BorderLayout());
		setResizable(false);
		DialogHeaderPanel header = new DialogHeaderPanel(Res.get("MatDlogTitle"), Res.get("MatHeader"),
				new ImageIcon(getClass().getResource("/images/dlg/photomat.png")));
		header.setPreferredSize(new Dimension(300, header.getPreferredSize().height));

		this.mattePropertiesPanel.setLayout(null);
		this.mattePropertiesPanel.setPreferredSize(new Dimension(380, 418));

		this.sizeLbl.setText(Res.get("MatSizeLbl"));
		this.sizeLbl.setBounds(new Rectangle(10, 222, 44, 16));

		this.borderSlider.setOrientation(JSlider.HORIZONTAL);
		// The range is 0..20 with a tick at each integer, so snapping gives whole widths, and
		// labels show at every second value.
		this.borderSlider.setMajorTickSpacing(2);
		this.borderSlider.setMinorTickSpacing(1);
		this.borderSlider.setMaximum(20);
		this.borderSlider.setMinimum(0);
		this.borderSlider.setPaintTicks(true);
		this.borderSlider.setSnapToTicks(true);
		this.borderSlider.setPaintLabels(true);

		this.borderSlider.setBounds(new Rectangle(53, 217, 281, 44));
		// Set before the change listener is added, so this value does not run
		// borderSlider_stateChanged or change matteWidth.
		this.borderSlider.setValue(2);
		this.borderSlider.setFocusable(false);
		this.borderSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				MattePropertiesDialog.this.borderSlider_stateChanged(e);
			}
		});
		this.colorLbl.setText(Res.get("MatColorLbl"));
		this.colorLbl.setBounds(new Rectangle(10, 275, 55, 16));

		this.colorSwatch.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
		this.colorSwatch.setBackground(Color.red);
		this.colorSwatch.setBounds(new Rectangle(64, 273, 20, 20));
		this.colorSwatch.setForeground(Color.red);
		// A basic UI with no content fill, made opaque, so the button paints as a plain block of
		// its background color.
		this.colorSwatch.setUI(new BasicButtonUI());
		this.colorSwatch.setContentAreaFilled(false);
		this.colorSwatch.setFocusable(false);
		this.colorSwatch.setOpaque(true);
		// Clicking the swatch opens the same chooser as the Change button.
		this.colorSwatch.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				MattePropertiesDialog.this.colorBtn_actionPerformed(e);
			}
		});
		this.colorBtn.setText(Res.get("MattePropertiesDialog.Change"));
		this.colorBtn.setBounds(new Rectangle(92, 271, 110, 26));
		this.colorBtn.setFocusable(false);
		this.colorBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				MattePropertiesDialog.this.colorBtn_actionPerformed(e);
			}
		});
		this.separator.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1));
		this.separator.setBounds(new Rectangle(10, 310, 360, 1));
		this.applyToAllLbl.setText(Res.get("MattePropertiesDialog.ApplyToAllPhotos"));
		this.applyToAllLbl.setBounds(new Rectangle(15, 325, 150, 14));
		this.applyToPage.setText(Res.get("MattePropertiesDialog.OnThisPage"));
		this.applyToPage.setBounds(new Rectangle(150, 322, 130, 20));
		this.applyToPage.setFocusable(false);
		// Both apply-to checkboxes report to itemStateChanged, which asks for confirmation and
		// keeps them exclusive.
		this.applyToPage.addItemListener(this);
		this.applyToAll.setText(Res.format("MattePropertiesDialog.InThis", Res.get("Common.project")));
		this.applyToAll.setBounds(new Rectangle(150, 342, 140, 20));
		this.applyToAll.setFocusable(false);
		this.applyToAll.addItemListener(this);
		// setForShapeEdit reuses these bounds for the shape preview.
		this.matteImagePanel.setBounds(new Rectangle(66, 35, 247, 178));
		this.matteImagePanel.setFocusable(true);

		this.separator2.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1));
		this.separator2.setBounds(new Rectangle(10, 371, 360, 1));
		this.removeBtn.setBounds(new Rectangle(10, 382, 100, 26));
		this.removeBtn.setText(Res.get("Remove"));
		this.removeBtn.setFocusable(false);
		this.removeBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				MattePropertiesDialog.this.removeBtn_actionPerformed(e);
			}
		});
		this.cancelBtn.setBounds(new Rectangle(190, 382, 90, 26));
		this.cancelBtn.setText(Res.get("Cancel"));
		this.cancelBtn.setFocusable(false);
		this.cancelBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				MattePropertiesDialog.this.cancelBtn_actionPerformed(e);
			}
		});
		this.okBtn.setBounds(new Rectangle(287, 382, 83, 26));
		this.okBtn.setText(Res.get("OK"));
		this.okBtn.setFocusable(false);
		this.okBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				MattePropertiesDialog.this.okBtn_actionPerformed(e);
			}
		});
		this.matteCheckBox.setText(Res.get("EnableMat"));
		this.matteCheckBox.setBounds(new Rectangle(10, 6, 330, 20));
		this.matteCheckBox.setFocusable(false);
		this.matteCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				MattePropertiesDialog.this.matteCheckBox_actionPerformed(e);
			}
		});
		new SetDialogDefault(this, this.okBtn);
		this.mattePropertiesPanel.add(this.colorLbl, null);
		this.mattePropertiesPanel.add(this.matteCheckBox, null);
		this.mattePropertiesPanel.add(this.sizeLbl, null);
		this.mattePropertiesPanel.add(this.borderSlider, null);
		this.mattePropertiesPanel.add(this.matteImagePanel, null);
		this.mattePropertiesPanel.add(this.colorBtn, null);
		this.mattePropertiesPanel.add(this.colorSwatch, null);
		this.mattePropertiesPanel.add(this.separator);
		this.mattePropertiesPanel.add(this.applyToAllLbl, null);
		this.mattePropertiesPanel.add(this.applyToPage, null);
		this.mattePropertiesPanel.add(this.applyToAll, null);
		this.mattePropertiesPanel.add(this.separator2);
		this.mattePropertiesPanel.add(this.okBtn, null);
		this.mattePropertiesPanel.add(this.cancelBtn, null);
		this.mattePropertiesPanel.add(this.removeBtn);
		getContentPane().add(this.mattePropertiesPanel, "Center");
	}

	/**
	 * Updates the swatch but does not repaint the preview.
	 */
	public void setMatteColor(Color c) {
		this.matteColor = c;
		this.colorSwatch.setBackground(this.matteColor);
		this.colorSwatch.setForeground(this.matteColor);
	}

	public Color getMatteColor() {
		return this.matteColor;
	}

	/**
	 * Moving the slider fires its change listener only when the value actually changes, and that
	 * listener also turns the matte on, so calling this after setMatteEnabled(false) can re-enable
	 * it. Out-of-range values are clamped by the slider: with the slider at 2, setMatteWidth(30)
	 * first stores 30, then the listener stores the clamped 20.
	 */
	public void setMatteWidth(int width) {
		this.matteWidth = width;
		this.borderSlider.setValue(this.matteWidth);
	}

	public int getMatteWidth() {
		return this.matteWidth;
	}

	/**
	 * setSelected fires no action event, so unlike matteCheckBox_actionPerformed this neither
	 * enables nor disables the slider and color controls.
	 */
	public void setMatteEnabled(boolean enabled) {
		this.matteEnabled = enabled;
		this.matteCheckBox.setSelected(enabled);
	}

	public boolean getMatteEnabled() {
		return this.matteEnabled;
	}

	public boolean getApplyToAll() {
		return this.applyToAll.isSelected();
	}

	public boolean getApplyToPage() {
		return this.applyToPage.isSelected();
	}

	/**
	 * Must run after jbInit, since it copies the matte preview's bounds and swaps that panel for a
	 * shape preview; Remove then targets shapes instead of images.
	 */
	public void setForShapeEdit(ShapeObject obj) {
		this.isForShapes = true;
		setTitle(Res.get("ShapeOutline"));
		this.applyToAllLbl.setText(Res.get("MattePropertiesDialog.ApplyToAllShapes"));
		ShapeOutlinePanel shapeOutlinePanel = new ShapeOutlinePanel(obj);
		shapeOutlinePanel.setBounds(this.matteImagePanel.getBounds());
		this.mattePropertiesPanel.remove(this.matteImagePanel);
		this.mattePropertiesPanel.add(shapeOutlinePanel, null);
	}

	/**
	 * Skips events fired while the thumb is still being dragged, so the width and preview change
	 * only when it is released.
	 */
	public void borderSlider_stateChanged(ChangeEvent e) {
		JSlider slider = (JSlider) e.getSource();
		if (!slider.getValueIsAdjusting()) {
			setMatteEnabled(true);
			this.matteWidth = slider.getValue();
			repaint();
		}
	}

	void okBtn_actionPerformed(ActionEvent e) {
		this.success = true;
		setVisible(false);
	}

	void cancelBtn_actionPerformed(ActionEvent e) {
		setVisible(false);
	}

	/**
	 * Queues the removal on the event thread so it runs after this handler returns, with the
	 * target type picked by isForShapes.
	 */
	void removeBtn_actionPerformed(ActionEvent e) {
		setVisible(false);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				Builder.mainDialog.getCommander().doRemoveMattes(
						MattePropertiesDialog.this.isForShapes ? ShapeObject.class : ImageObject.class);
			}
		});
	}

	/**
	 * The wait cursor covers only building the chooser. A null color leaves every field as it was;
	 * a chosen color turns the matte on and repaints.
	 */
	void colorBtn_actionPerformed(ActionEvent e) {
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		MMColorChooser dialog = new MMColorChooser(this, Res.get("MatColorTitle"), this.matteColor, null);
		setCursor(Cursor.getDefaultCursor());
		dialog.setVisible(true);
		Color newColor = dialog.getColor();
		if (newColor != null) {
			setMatteEnabled(true);
			this.colorSwatch.setBackground(newColor);
			this.colorSwatch.setForeground(newColor);
			this.matteColor = newColor;
			repaint();
		}
	}

	/**
	 * The only place that enables or disables the size and color controls to match the checkbox.
	 */
	void matteCheckBox_actionPerformed(ActionEvent e) {
		this.matteEnabled = this.matteCheckBox.isSelected();
		this.borderSlider.setEnabled(this.matteEnabled);
		this.colorSwatch.setEnabled(this.matteEnabled);
		this.colorBtn.setEnabled(this.matteEnabled);
		this.matteImagePanel.repaint();
	}

	/**
	 * Centers the preview image and draws the matte behind it. In the 247x178 panel, a 125x62
	 * thumbnail sits at x=61, y=58.
	 */
	class MatteImagePanel extends JPanel {
		BufferedImage mandrill = null;
		MatteObject mo = new MatteObject();

		public MatteImagePanel() {
			// With no thumbnail, the sample image is copied into an RGB buffer so its size is
			// known for the matte.
			if (MattePropertiesDialog.this.thumbnail == null) {
				Image m = new ImageIcon(getClass().getResource("/images/dlg/sampleimage.jpg")).getImage();
				this.mandrill = new BufferedImage(m.getWidth(null), m.getHeight(null), BufferedImage.TYPE_INT_RGB);
				Graphics g = this.mandrill.getGraphics();
				g.drawImage(m, 0, 0, null);
				g.dispose();
				m = null;
			} else {
				this.mandrill = MattePropertiesDialog.this.thumbnail;
			}
			// The matte object is sized once to the preview image; color and width are refreshed
			// on each paint.
			this.mo.setObjHeight(this.mandrill.getHeight());
			this.mo.setObjWidth(this.mandrill.getWidth());
		}

		public void paintComponent(Graphics g) {
			Graphics2D g2 = (Graphics2D) g;
			g2.setColor(Color.LIGHT_GRAY);
			g2.fillRect(0, 0, getWidth(), getHeight());

			int x = (getWidth() - this.mandrill.getWidth()) / 2;
			int y = (getHeight() - this.mandrill.getHeight()) / 2;
			this.mo.setMatteColor(MattePropertiesDialog.this.matteColor);
			this.mo.setMatteWidth(MattePropertiesDialog.this.matteWidth);
			if (MattePropertiesDialog.this.matteEnabled) {
				this.mo.drawMatte(g2, x, y);
			}
			// Drawn after the matte so the image covers its inner area.
			g2.drawImage(this.mandrill, x, y, null);
		}
	}

	/**
	 * Draws a copy of the shape, so the outline preview never changes the edited object; file and
	 * shadow properties are dropped from the copy.
	 */
	class ShapeOutlinePanel extends JPanel {
		ShapeObject localShape = new ShapeObject(null);
		private boolean init = false;

		public ShapeOutlinePanel(ShapeObject shape) {
			shape.copyPropertiesTo(this.localShape);
			this.localShape.removeProperty("fileName");
			this.localShape.removeProperty("hiresFileName");
			this.localShape.removeProperty("shadow");
		}

		public void paintComponent(Graphics g) {
			// Scaling waits for the first paint, when the panel has its real size. It fits the
			// shape into 75% of the panel: a 200x100 boundary in 247x178 gives scale min(0.926,
			// 1.335), size 185x92, placed at 31,43.
			if (!this.init) {
				Rectangle oRect = this.localShape.getBoundary();

				float scaleX = getWidth() * 0.75F / oRect.width;
				float scaleY = getHeight() * 0.75F / oRect.height;
				float scale = Math.min(scaleX, scaleY);

				int x = (getWidth() - (int) (scale * oRect.width)) / 2;
				int y = (getHeight() - (int) (scale * oRect.height)) / 2;
				Rectangle rect = new Rectangle(x, y, (int) (scale * oRect.width), (int) (scale * oRect.height));
				this.localShape.setBoundary(rect);
				this.init = true;
			}

			// Outline thickness and color are copied from the dialog fields on every paint, so
			// changes show at once.
			this.localShape.setPropertyValueInt("outlineThickness", MattePropertiesDialog.this.matteWidth);
			this.localShape.setPropertyValueInt("outlineColor", MattePropertiesDialog.this.matteColor.getRGB());
			Graphics2D g2 = (Graphics2D) g;
			g2.setColor(Color.LIGHT_GRAY);
			g2.fillRect(0, 0, getWidth(), getHeight());
			// Drawing errors are reported through ErrorHandler and not passed on to Swing's paint
			// loop.
			try {
				this.localShape.draw(g2);
			} catch (Throwable t) {
				ErrorHandler.handleError(t, Res.get("MattePropertiesDialog.UnableToDrawShapeOutline"));
			}
		}
	}

	/**
	 * Reacts only when one of the two apply-to boxes becomes selected; deselecting returns early,
	 * so the setSelected(false) calls below cause no second prompt. Declining the confirmation
	 * unchecks the box, and accepting unchecks the other one, so at most one stays selected.
	 */
	public void itemStateChanged(ItemEvent pEvent) {
		Object source = pEvent.getSource();
		if (((source != this.applyToPage) && (source != this.applyToAll)) || (!((JCheckBox) source).isSelected())) {
			return;
		}
		String message = Res.get("matteNotUndoable." + (this.isForShapes ? "shapes" : "photo"));
		MsgDlgWithCheckBox mBox = new MsgDlgWithCheckBox(this, message, "matteApplyToAllNotUndoable");
		if (!mBox.ok) {
			((JCheckBox) source).setSelected(false);
		} else {
			if (source == this.applyToAll) {
				this.applyToPage.setSelected(false);
			} else if (source == this.applyToPage) {
				this.applyToAll.setSelected(false);
			}
		}
	}
}
