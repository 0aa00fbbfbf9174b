package com.gallarel.dlog;

import com.gallarel.model.ProjectUtils;
import com.gallarel.model.StampObject;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.SetDialogDefault;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.WindowConstants;

import org.apache.log4j.Logger;

/**
 * Colours a stamp as with markers: the marker paints the stamp's inked pixels under the cursor,
 * the fill colours the area of one colour clicked on. OK keeps the coloured image, which
 * saveStampImage writes into the project and gives to the stamp in place of its file.
 */
public class StampMarkerDlg extends JDialog {
	public boolean success = false;

	static Logger logger = Logger.getLogger(StampMarkerDlg.class);

	/** The longest side the stamp is shown at. */
	private static final int VIEW_SIZE = 400;

	private final StampObject stampObject;
	/** The stamp as it was, kept for Reset. */
	private BufferedImage original;
	/** The image being coloured, at the stamp image's own size. */
	private BufferedImage image;
	private double viewScale = 1.0;
	private Color markerColor = Color.RED;

	public StampMarkerDlg(JFrame parent, StampObject stampObject) {
		super(parent, true);
		this.stampObject = stampObject;
		if (stampObject.image != null) {
			original = copyImage(stampObject.image);
			image = copyImage(original);
			viewScale = Math.min(1.0, (double) VIEW_SIZE / Math.max(image.getWidth(), image.getHeight()));
		}
		initComponents();
	}

	private static BufferedImage copyImage(BufferedImage source) {
		BufferedImage copy = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = copy.createGraphics();
		g2.drawImage(source, 0, 0, null);
		g2.dispose();
		return copy;
	}

	private void initComponents() {
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("Stamp Markers");
		setResizable(false);

		stampPanel = new JPanel() {
			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				if (image != null) {
					g.drawImage(image, 0, 0, (int) (image.getWidth() * viewScale), (int) (image.getHeight() * viewScale), null);
				}
			}
		};
		stampPanel.setBackground(Color.WHITE);
		stampPanel.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
		if (image != null)
			stampPanel.setPreferredSize(new Dimension((int) (image.getWidth() * viewScale), (int) (image.getHeight() * viewScale)));
		else
			stampPanel.setPreferredSize(new Dimension(VIEW_SIZE, VIEW_SIZE));
		MouseAdapter mouse = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				applyTool(e.getPoint(), true);
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				applyTool(e.getPoint(), false);
			}
		};
		stampPanel.addMouseListener(mouse);
		stampPanel.addMouseMotionListener(mouse);
		JPanel viewPanel = new JPanel(new BorderLayout());
		viewPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		viewPanel.add(stampPanel, BorderLayout.CENTER);

		markerButton = new JToggleButton("Marker", true);
		fillButton = new JToggleButton("Fill");
		ButtonGroup tools = new ButtonGroup();
		tools.add(markerButton);
		tools.add(fillButton);
		sizeSlider = new JSlider(1, 40, 8);
		colorButton = new JButton("Color...");
		colorButton.setForeground(markerColor);
		colorButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				MMColorChooser chooser = new MMColorChooser(StampMarkerDlg.this, "Marker Color", markerColor, null);
				chooser.setVisible(true);
				if (chooser.getColor() != null) {
					markerColor = chooser.getColor();
					colorButton.setForeground(markerColor);
				}
			}
		});
		resetButton = new JButton("Reset");
		resetButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				if (original != null) {
					image = copyImage(original);
					stampPanel.repaint();
				}
			}
		});
		JPanel toolPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		toolPanel.add(markerButton);
		toolPanel.add(fillButton);
		toolPanel.add(new JLabel("Size:"));
		toolPanel.add(sizeSlider);
		toolPanel.add(colorButton);
		toolPanel.add(resetButton);

		okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				success = image != null;
				setVisible(false);
			}
		});
		cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				setVisible(false);
			}
		});
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(cancelButton);
		buttonPanel.add(okButton);

		JPanel southPanel = new JPanel(new BorderLayout());
		southPanel.add(toolPanel, BorderLayout.NORTH);
		southPanel.add(buttonPanel, BorderLayout.SOUTH);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(viewPanel, BorderLayout.CENTER);
		getContentPane().add(southPanel, BorderLayout.SOUTH);
		new SetDialogDefault(this, okButton);
		pack();
	}

	/**
	 * Colours at a point of the view: the marker paints the inked pixels within its size, the fill
	 * (on a press only) floods the area of the colour under the point.
	 */
	private void applyTool(Point viewPoint, boolean pressed) {
		if (image == null)
			return;
		int x = (int) (viewPoint.x / viewScale);
		int y = (int) (viewPoint.y / viewScale);
		if (x < 0 || y < 0 || x >= image.getWidth() || y >= image.getHeight())
			return;
		int rgb = markerColor.getRGB() | 0xFF000000;
		if (markerButton.isSelected()) {
			double radius = sizeSlider.getValue() / viewScale / 2;
			stampObject.paintImageArea(image, new Ellipse2D.Double(x - radius, y - radius, radius * 2, radius * 2), rgb);
		} else if (pressed) {
			int old = image.getRGB(x, y);
			// Transparent pixels are outside the stamp and are not filled.
			if ((old & 0xFF000000) != 0)
				stampObject.floodFillQ(image, x, y, old, rgb);
		}
		stampPanel.repaint();
	}

	/**
	 * Writes the coloured stamp as a PNG into the project's object folder and makes it the stamp's
	 * image. Its colours are now in the file, so the single stamp colour is dropped.
	 */
	public void saveStampImage() {
		if (image == null)
			return;
		try {
			String folder = ProjectUtils.getCurrentProject(stampObject.getParentComponent()).projUtils.getProjectObjectFolder();
			File file = new File(FileUtils.generateFilename(folder, ".png"));
			ImageIO.write(image, "png", file);
			stampObject.setPropertyValue("fileName", file.getName());
			stampObject.removeProperty("fillColor");
			stampObject.image = image;
		} catch (Exception ex) {
			ErrorHandler.handleError(ex);
		}
	}

	private JPanel stampPanel;
	private JToggleButton markerButton;
	private JToggleButton fillButton;
	private JSlider sizeSlider;
	private JButton colorButton;
	private JButton resetButton;
	private JButton okButton;
	private JButton cancelButton;
}
