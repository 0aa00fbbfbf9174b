package com.gallarel.dlog;

import com.gallarel.framework.Builder;
import com.gallarel.model.LineObject;
import com.gallarel.model.ShapeObject;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.AddShapeAction;
import com.gallarel.ui.undo.Undo_PropertyEdit;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import org.apache.batik.parser.AWTPathProducer;
import org.apache.log4j.Logger;

/**
 * Draws a shape outline point by point: each click adds a point to the current part, a point is
 * dragged to move it, and a part can be closed or a new one begun. The outline is saved as a new
 * shape of the user's shapes, added to the page as a line, or, for a line being edited, given back
 * to that line as its path.
 * <p>
 * The save runs in SaveShapeWorker.
 */
public class ShapeEditDialog extends JDialog {
	static Logger logger = Logger.getLogger(ShapeEditDialog.class);

	private static final int CANVAS_SIZE = 400;
	private static final int MARGIN = 20;
	/** How near, in pixels, a press must be to a point to pick it up. */
	private static final int PICK_DISTANCE = 5;

	/** The parts of the outline; each is a list of points. */
	private final List<List<Point2D.Double>> parts = new ArrayList<List<Point2D.Double>>();
	private final List<Boolean> closedParts = new ArrayList<Boolean>();
	/** The line whose path is edited; null when a new outline is drawn. */
	private final ShapeObject editObject;
	private Point2D.Double draggedPoint;

	/**
	 * Opens the editor on an empty outline.
	 */
	public ShapeEditDialog() {
		this(null);
	}

	/**
	 * Opens the editor on the outline of a shape: the path of a line, or any shape's outline.
	 */
	public ShapeEditDialog(ShapeObject shape) {
		super(Builder.mainDialog.getFrame(), true);
		editObject = (shape instanceof LineObject) ? shape : null;
		if (shape != null)
			loadShape(shape);
		if (parts.isEmpty())
			newPart();
		initComponents();
	}

	/**
	 * New shapes go into the user's shapes folder, so they can be made only where it can be
	 * written.
	 */
	public static boolean canEditShapes() {
		File folder = getUserShapesFolder();
		// A folder not made yet is made on the first save, inside the nearest one that exists.
		while (folder != null && !folder.exists())
			folder = folder.getParentFile();
		return folder != null && folder.canWrite();
	}

	private static File getUserShapesFolder() {
		return new File(Utility.getWritableComponentsDir() + File.separator + Res.get("ShapesDir") + File.separator + "Users");
	}

	private void initComponents() {
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("Shape Editor");
		setResizable(false);

		canvas = new OutlineCanvas();
		JPanel canvasPanel = new JPanel(new BorderLayout());
		canvasPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		canvasPanel.add(canvas, BorderLayout.CENTER);

		ButtonListener listener = new ButtonListener();
		newPartButton = new JButton("New Part");
		closePartButton = new JButton("Close Part");
		removePointButton = new JButton("Remove Point");
		clearButton = new JButton("Clear");
		saveButton = new JButton("Save as Shape...");
		applyButton = new JButton(editObject != null ? "Apply" : "Add to Page");
		closeButton = new JButton(Res.get("Close"));
		JButton[] buttons = { newPartButton, closePartButton, removePointButton, clearButton, saveButton, applyButton, closeButton };
		for (JButton button : buttons) {
			button.setFocusable(false);
			button.addActionListener(listener);
		}
		JPanel editPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		editPanel.add(newPartButton);
		editPanel.add(closePartButton);
		editPanel.add(removePointButton);
		editPanel.add(clearButton);
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(saveButton);
		buttonPanel.add(applyButton);
		buttonPanel.add(closeButton);
		JPanel southPanel = new JPanel(new BorderLayout());
		southPanel.add(editPanel, BorderLayout.NORTH);
		southPanel.add(buttonPanel, BorderLayout.SOUTH);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(canvasPanel, BorderLayout.CENTER);
		getContentPane().add(southPanel, BorderLayout.SOUTH);
		pack();
	}

	/**
	 * Takes the outline of the shape into the editor, fitted into the drawing area.
	 */
	private void loadShape(ShapeObject shape) {
		Shape outline;
		String pathData = shape.getPropertyValue("svgPathData");
		try {
			// The path data is read as LineObject reads it.
			if (pathData != null)
				outline = AWTPathProducer.createShape(new StringReader(pathData), GeneralPath.WIND_NON_ZERO);
			else
				outline = shape.getShape();
		} catch (IOException e) {
			ErrorHandler.logError(e);
			return;
		}
		if (outline == null)
			return;
		Rectangle2D bounds = outline.getBounds2D();
		double size = Math.max(bounds.getWidth(), bounds.getHeight());
		double scale = size > 0 ? (CANVAS_SIZE - 2 * MARGIN) / size : 1.0;
		AffineTransform fit = new AffineTransform();
		fit.translate(MARGIN, MARGIN);
		fit.scale(scale, scale);
		fit.translate(-bounds.getX(), -bounds.getY());
		List<Point2D.Double> part = null;
		double[] coords = new double[6];
		for (PathIterator it = outline.getPathIterator(fit, 1.0); !it.isDone(); it.next()) {
			int type = it.currentSegment(coords);
			if (type == PathIterator.SEG_MOVETO) {
				part = new ArrayList<Point2D.Double>();
				parts.add(part);
				closedParts.add(Boolean.FALSE);
				part.add(new Point2D.Double(coords[0], coords[1]));
			} else if (type == PathIterator.SEG_LINETO && part != null) {
				part.add(new Point2D.Double(coords[0], coords[1]));
			} else if (type == PathIterator.SEG_CLOSE && part != null) {
				closedParts.set(closedParts.size() - 1, Boolean.TRUE);
				// A closing point that repeats the first one is dropped; closing draws it.
				if (part.size() > 1 && part.get(0).distance(part.get(part.size() - 1)) < 0.5)
					part.remove(part.size() - 1);
			}
		}
	}

	/**
	 * The outline as SVG path data, moved so that its bounds start at 0,0.
	 */
	private String getPathData(Rectangle2D bounds) {
		StringBuilder data = new StringBuilder();
		for (int i = 0; i < parts.size(); i++) {
			List<Point2D.Double> part = parts.get(i);
			for (int n = 0; n < part.size(); n++) {
				Point2D.Double p = part.get(n);
				data.append(n == 0 ? " M " : " L ");
				data.append(Math.round((p.x - bounds.getX()) * 10) / 10.0).append(' ');
				data.append(Math.round((p.y - bounds.getY()) * 10) / 10.0);
			}
			if (part.size() > 2 && closedParts.get(i).booleanValue())
				data.append(" Z");
		}
		return data.toString();
	}

	private GeneralPath getOutline() {
		GeneralPath path = new GeneralPath();
		for (int i = 0; i < parts.size(); i++) {
			List<Point2D.Double> part = parts.get(i);
			for (int n = 0; n < part.size(); n++) {
				Point2D.Double p = part.get(n);
				if (n == 0)
					path.moveTo((float) p.x, (float) p.y);
				else
					path.lineTo((float) p.x, (float) p.y);
			}
			if (part.size() > 2 && closedParts.get(i).booleanValue())
				path.closePath();
		}
		return path;
	}

	private boolean hasOutline() {
		int points = 0;
		for (List<Point2D.Double> part : parts)
			points += part.size();
		return points >= 2;
	}

	private List<Point2D.Double> currentPart() {
		return parts.get(parts.size() - 1);
	}

	private void newPart() {
		if (!parts.isEmpty() && currentPart().isEmpty())
			return;
		parts.add(new ArrayList<Point2D.Double>());
		closedParts.add(Boolean.FALSE);
	}

	/**
	 * Writes the outline as an SVG file into the user's shapes folder and adds it to the shapes
	 * and the page.
	 */
	private void saveAsShape() {
		if (!hasOutline())
			return;
		String name = JOptionPane.showInputDialog(this, "Name of the new shape:", getTitle(), JOptionPane.QUESTION_MESSAGE);
		if (name == null || name.trim().length() == 0)
			return;
		name = name.trim().replaceAll("[\\\\/:*?\"<>|]", "_");
		File folder = getUserShapesFolder();
		folder.mkdirs();
		File file = new File(folder, name + ".svg");
		if (file.exists() && JOptionPane.showConfirmDialog(this, "A shape with this name exists. Replace it?", getTitle(),
				JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
			return;
		Rectangle2D bounds = getOutline().getBounds2D();
		long width = Math.max(1, Math.round(bounds.getWidth()));
		long height = Math.max(1, Math.round(bounds.getHeight()));
		try {
			Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			try {
				out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
				out.write("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"" + width + "\" height=\"" + height
						+ "\" viewBox=\"0 0 " + width + " " + height + "\">\n");
				out.write("  <path d=\"" + getPathData(bounds).trim() + "\" fill=\"black\" fill-rule=\"evenodd\"/>\n");
				out.write("</svg>\n");
			} finally {
				out.close();
			}
		} catch (Exception ex) {
			ErrorHandler.handleError(ex);
			return;
		}
		new SaveShapeWorker(this, this, file.getAbsolutePath()).start();
	}

	/**
	 * Gives the path to the line being edited, or adds a new line with it to the page.
	 */
	private void apply() {
		if (!hasOutline())
			return;
		Rectangle2D bounds = getOutline().getBounds2D();
		String pathData = getPathData(bounds);
		if (editObject != null) {
			Builder.mainDialog.getUndo().postEdit(new Undo_PropertyEdit(editObject, "Shape Change", "svgPathData",
					editObject.getPropertyValue("svgPathData")));
			editObject.setPropertyValue("svgPathData", pathData);
			Builder.mainDialog.setProjectDirty();
			editObject.getParentComponent().redraw = true;
			Builder.mainDialog.getCanvas().render();
		} else {
			AddShapeAction action = (AddShapeAction) ActionFactory.getAction(AddShapeAction.class);
			// The new line goes in the middle of the view, as new shapes do.
			Rectangle rect = Builder.mainDialog.getCanvas().getCenteredViewBounds(new Dimension(
					(int) Math.max(1, Math.round(bounds.getWidth())), (int) Math.max(1, Math.round(bounds.getHeight()))));
			action.addLineObject(rect, pathData);
			Builder.mainDialog.setProjectDirty();
			Builder.mainDialog.getCanvas().render();
		}
		setVisible(false);
	}

	/**
	 * The drawing area: the outline with its points, edited with the mouse.
	 */
	private class OutlineCanvas extends JPanel {
		OutlineCanvas() {
			setBackground(Color.WHITE);
			setBorder(BorderFactory.createLineBorder(Color.GRAY));
			setPreferredSize(new Dimension(CANVAS_SIZE, CANVAS_SIZE));
			CanvasMouse mouse = new CanvasMouse();
			addMouseListener(mouse);
			addMouseMotionListener(mouse);
		}

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setColor(new Color(235, 235, 235));
			for (int i = MARGIN; i < CANVAS_SIZE; i += MARGIN) {
				g2.drawLine(i, 0, i, CANVAS_SIZE);
				g2.drawLine(0, i, CANVAS_SIZE, i);
			}
			GeneralPath outline = getOutline();
			g2.setColor(new Color(0, 0, 0, 40));
			g2.fill(outline);
			g2.setColor(Color.BLACK);
			g2.setStroke(new BasicStroke(1.5f));
			g2.draw(outline);
			for (List<Point2D.Double> part : parts) {
				for (Point2D.Double p : part) {
					g2.setColor(part == currentPart() ? Color.RED : Color.BLUE);
					g2.fillRect((int) p.x - 3, (int) p.y - 3, 7, 7);
				}
			}
			g2.dispose();
		}
	}

	private class CanvasMouse extends MouseAdapter {
		@Override
		public void mousePressed(MouseEvent e) {
			draggedPoint = null;
			for (List<Point2D.Double> part : parts) {
				for (Point2D.Double p : part) {
					if (p.distance(e.getX(), e.getY()) <= PICK_DISTANCE)
						draggedPoint = p;
				}
			}
			if (draggedPoint == null)
				currentPart().add(new Point2D.Double(e.getX(), e.getY()));
			canvas.repaint();
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			if (draggedPoint != null) {
				draggedPoint.setLocation(Math.max(0, Math.min(CANVAS_SIZE, e.getX())), Math.max(0, Math.min(CANVAS_SIZE, e.getY())));
				canvas.repaint();
			}
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			draggedPoint = null;
		}
	}

	private class ButtonListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			Object source = e.getSource();
			if (source == newPartButton) {
				newPart();
			} else if (source == closePartButton) {
				int last = closedParts.size() - 1;
				closedParts.set(last, Boolean.valueOf(!closedParts.get(last).booleanValue()));
			} else if (source == removePointButton) {
				if (!currentPart().isEmpty())
					currentPart().remove(currentPart().size() - 1);
				else if (parts.size() > 1) {
					parts.remove(parts.size() - 1);
					closedParts.remove(closedParts.size() - 1);
				}
			} else if (source == clearButton) {
				parts.clear();
				closedParts.clear();
				newPart();
			} else if (source == saveButton) {
				saveAsShape();
			} else if (source == applyButton) {
				apply();
			} else if (source == closeButton) {
				setVisible(false);
			}
			canvas.repaint();
		}
	}

	private OutlineCanvas canvas;
	private JButton newPartButton;
	private JButton closePartButton;
	private JButton removePointButton;
	private JButton clearButton;
	private JButton saveButton;
	private JButton applyButton;
	private JButton closeButton;
}
