package com.gallarel.util;

import com.gallarel.dlog.MMColorChooser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.batik.ext.awt.LinearGradientPaint;
import org.apache.batik.ext.awt.MultipleGradientPaint;
import org.apache.batik.ext.awt.RadialGradientPaint;

/**
 * Editor for a linear or radial gradient, shown in GradientColorPanel. The preview square is the
 * area gradient points are kept in (see Utility.proportionateGradient): dragging its handles moves
 * the start and end points of a linear gradient, or the centre and the radius of a radial one.
 * The bar below holds the colour stops: a stop is picked and dragged along the bar, and a
 * double-click or the colour button changes its colour. reversedCheck gives the colours in the
 * opposite order. Each change fires a "gradient" property change whose new value is the
 * MultipleGradientPaint.
 */
public class GradientChooser extends JPanel
{
	// The size of the area gradient points are relative to.
	private static final int PREVIEW_WIDTH = 130;
	private static final int PREVIEW_HEIGHT = 137;
	private static final int HANDLE = 4;
	// Stops keep at least this far apart, so the fractions stay increasing.
	private static final float MIN_GAP = 0.01f;

	public JCheckBox reversedCheck = new JCheckBox("Reverse");

	private MultipleGradientPaint gradient;
	// The stops as edited, before any reversal.
	private List<Float> fractions = new ArrayList<Float>();
	private List<Color> colors = new ArrayList<Color>();
	private int selectedStop = 0;
	// Geometry: start and end, or centre and the point on the radius.
	private Point2D.Float pointA = new Point2D.Float();
	private Point2D.Float pointB = new Point2D.Float();

	private final Preview preview = new Preview();
	private final StopBar stopBar = new StopBar();
	private final JButton colorButton = new JButton();
	private final JButton addButton = new JButton(Res.get("Add"));
	private final JButton removeButton = new JButton(Res.get("Remove"));

	public GradientChooser()
	{
		super(new BorderLayout(8, 0));
		setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

		colorButton.setIcon(new Icon() {
			public void paintIcon(Component c, Graphics g, int x, int y) {
				if (!colors.isEmpty()) {
					g.setColor(colors.get(selectedStop));
					g.fillRect(x, y, getIconWidth(), getIconHeight());
				}
				g.setColor(Color.DARK_GRAY);
				g.drawRect(x, y, getIconWidth() - 1, getIconHeight() - 1);
			}
			public int getIconWidth() {
				return 24;
			}
			public int getIconHeight() {
				return 14;
			}
		});
		colorButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				chooseStopColor();
			}
		});
		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addStop();
			}
		});
		removeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				removeStop();
			}
		});
		reversedCheck.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				gradientChanged();
			}
		});

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
		buttons.add(colorButton);
		buttons.add(addButton);
		buttons.add(removeButton);

		Box controls = Box.createVerticalBox();
		stopBar.setAlignmentX(LEFT_ALIGNMENT);
		buttons.setAlignmentX(LEFT_ALIGNMENT);
		reversedCheck.setAlignmentX(LEFT_ALIGNMENT);
		controls.add(stopBar);
		controls.add(Box.createVerticalStrut(6));
		controls.add(buttons);
		controls.add(Box.createVerticalStrut(6));
		controls.add(reversedCheck);
		controls.add(Box.createVerticalGlue());

		add(preview, BorderLayout.WEST);
		add(controls, BorderLayout.CENTER);
	}

	/**
	 * Shows the gradient for editing. This fires no change: the caller already has it.
	 */
	public void setGradient(MultipleGradientPaint paint)
	{
		gradient = paint;
		fractions.clear();
		colors.clear();
		for (float f : paint.getFractions())
			fractions.add(f);
		for (Color c : paint.getColors())
			colors.add(c);
		if (paint instanceof RadialGradientPaint)
		{
			RadialGradientPaint rgp = (RadialGradientPaint) paint;
			Point2D c = rgp.getCenterPoint();
			pointA.setLocation(c);
			pointB.setLocation(c.getX() + rgp.getRadius(), c.getY());
		}
		else if (paint instanceof LinearGradientPaint)
		{
			pointA.setLocation(((LinearGradientPaint) paint).getStartPoint());
			pointB.setLocation(((LinearGradientPaint) paint).getEndPoint());
		}
		selectedStop = 0;
		updateButtons();
		repaint();
	}

	/**
	 * The gradient as edited, with its colours in reverse when reversed is set.
	 */
	private MultipleGradientPaint buildGradient(boolean reversed)
	{
		int n = fractions.size();
		float[] f = new float[n];
		Color[] c = new Color[n];
		for (int i = 0; i < n; i++)
		{
			int j = reversed ? n - 1 - i : i;
			f[i] = reversed ? 1f - fractions.get(j) : fractions.get(j);
			c[i] = colors.get(j);
		}
		if (gradient instanceof RadialGradientPaint)
		{
			RadialGradientPaint rgp = (RadialGradientPaint) gradient;
			float radius = Math.max(1f, (float) pointA.distance(pointB));
			// The focus keeps its place relative to the centre.
			Point2D oldCenter = rgp.getCenterPoint();
			Point2D focus = new Point2D.Double(
					pointA.x + rgp.getFocusPoint().getX() - oldCenter.getX(),
					pointA.y + rgp.getFocusPoint().getY() - oldCenter.getY());
			return new RadialGradientPaint(new Point2D.Float(pointA.x, pointA.y), radius, focus, f, c,
					gradient.getCycleMethod(), gradient.getColorSpace(), gradient.getTransform());
		}
		// A linear gradient needs two different points.
		Point2D end = pointA.equals(pointB) ? new Point2D.Float(pointB.x + 1, pointB.y) : pointB;
		return new LinearGradientPaint(new Point2D.Float(pointA.x, pointA.y), end, f, c,
				gradient.getCycleMethod(), gradient.getColorSpace(), gradient.getTransform());
	}

	private void gradientChanged()
	{
		if (gradient == null)
			return;
		MultipleGradientPaint old = gradient;
		// The kept gradient is the unreversed one; the reversal is applied on the way out.
		gradient = buildGradient(false);
		updateButtons();
		repaint();
		firePropertyChange("gradient", old, buildGradient(reversedCheck.isSelected()));
	}

	private void updateButtons()
	{
		removeButton.setEnabled(fractions.size() > 2);
		colorButton.repaint();
	}

	private void chooseStopColor()
	{
		if (colors.isEmpty())
			return;
		MMColorChooser chooser = new MMColorChooser(this, Res.get("FillColorTitle"), colors.get(selectedStop), null);
		chooser.setVisible(true);
		Color c = chooser.getColor();
		if (c != null)
		{
			colors.set(selectedStop, c);
			gradientChanged();
		}
	}

	/**
	 * A new stop goes halfway between the picked stop and the next one (or the previous one, for
	 * the last stop), in the colour the gradient has there.
	 */
	private void addStop()
	{
		int a = selectedStop < fractions.size() - 1 ? selectedStop : selectedStop - 1;
		int b = a + 1;
		if (a < 0 || fractions.get(b) - fractions.get(a) < 2 * MIN_GAP)
			return;
		Color ca = colors.get(a);
		Color cb = colors.get(b);
		Color mid = new Color((ca.getRed() + cb.getRed()) / 2, (ca.getGreen() + cb.getGreen()) / 2,
				(ca.getBlue() + cb.getBlue()) / 2, (ca.getAlpha() + cb.getAlpha()) / 2);
		fractions.add(b, (fractions.get(a) + fractions.get(b)) / 2f);
		colors.add(b, mid);
		selectedStop = b;
		gradientChanged();
	}

	private void removeStop()
	{
		if (fractions.size() <= 2)
			return;
		fractions.remove(selectedStop);
		colors.remove(selectedStop);
		selectedStop = Math.min(selectedStop, fractions.size() - 1);
		gradientChanged();
	}

	/**
	 * The gradient in the area its points are relative to, with handles for its geometry.
	 */
	private class Preview extends JComponent
	{
		// 0 none, 1 pointA, 2 pointB
		private int dragging = 0;

		Preview()
		{
			setPreferredSize(new Dimension(PREVIEW_WIDTH + 1, PREVIEW_HEIGHT + 1));
			setMinimumSize(getPreferredSize());
			MouseAdapter mouse = new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					if (e.getPoint().distance(pointB) <= HANDLE + 2)
						dragging = 2;
					else if (e.getPoint().distance(pointA) <= HANDLE + 2)
						dragging = 1;
				}
				public void mouseDragged(MouseEvent e) {
					if (dragging == 0)
						return;
					float x = Math.max(0, Math.min(PREVIEW_WIDTH, e.getX()));
					float y = Math.max(0, Math.min(PREVIEW_HEIGHT, e.getY()));
					if (dragging == 1 && gradient instanceof RadialGradientPaint)
					{
						// Moving the centre carries the radius point with it.
						pointB.setLocation(pointB.x + x - pointA.x, pointB.y + y - pointA.y);
					}
					(dragging == 1 ? pointA : pointB).setLocation(x, y);
					gradientChanged();
				}
				public void mouseReleased(MouseEvent e) {
					dragging = 0;
				}
			};
			addMouseListener(mouse);
			addMouseMotionListener(mouse);
		}

		@Override
		protected void paintComponent(Graphics g)
		{
			if (gradient == null)
				return;
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setPaint(buildGradient(reversedCheck.isSelected()));
			g2.fillRect(0, 0, PREVIEW_WIDTH, PREVIEW_HEIGHT);
			g2.setColor(Color.DARK_GRAY);
			g2.drawRect(0, 0, PREVIEW_WIDTH, PREVIEW_HEIGHT);
			g2.drawLine((int) pointA.x, (int) pointA.y, (int) pointB.x, (int) pointB.y);
			drawHandle(g2, pointA);
			drawHandle(g2, pointB);
			g2.dispose();
		}

		private void drawHandle(Graphics2D g2, Point2D.Float p)
		{
			int x = Math.round(p.x) - HANDLE;
			int y = Math.round(p.y) - HANDLE;
			g2.setColor(Color.WHITE);
			g2.fillOval(x, y, 2 * HANDLE, 2 * HANDLE);
			g2.setColor(Color.BLACK);
			g2.drawOval(x, y, 2 * HANDLE, 2 * HANDLE);
		}
	}

	/**
	 * The stops along a bar showing the gradient's colours from left to right.
	 */
	private class StopBar extends JComponent
	{
		private static final int BAR_HEIGHT = 18;
		private static final int MARKER = 6;
		private boolean dragging = false;

		StopBar()
		{
			setPreferredSize(new Dimension(2 * PREVIEW_WIDTH, BAR_HEIGHT + 2 * MARKER + 2));
			setMaximumSize(new Dimension(Integer.MAX_VALUE, getPreferredSize().height));
			MouseAdapter mouse = new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					int stop = stopAt(e.getX());
					dragging = stop >= 0;
					if (stop >= 0)
					{
						selectedStop = stop;
						updateButtons();
						repaint();
						if (e.getClickCount() == 2)
						{
							dragging = false;
							chooseStopColor();
						}
					}
				}
				public void mouseDragged(MouseEvent e) {
					if (!dragging)
						return;
					// A stop stays between its neighbours.
					float low = selectedStop > 0 ? fractions.get(selectedStop - 1) + MIN_GAP : 0f;
					float high = selectedStop < fractions.size() - 1 ? fractions.get(selectedStop + 1) - MIN_GAP : 1f;
					float f = Math.max(low, Math.min(high, toFraction(e.getX())));
					fractions.set(selectedStop, f);
					gradientChanged();
				}
				public void mouseReleased(MouseEvent e) {
					dragging = false;
				}
			};
			addMouseListener(mouse);
			addMouseMotionListener(mouse);
		}

		private int barWidth()
		{
			return getWidth() - 2 * MARKER;
		}

		private float toFraction(int x)
		{
			return barWidth() <= 0 ? 0f : (x - MARKER) / (float) barWidth();
		}

		private int toX(float fraction)
		{
			return MARKER + Math.round(fraction * barWidth());
		}

		/**
		 * The stop whose marker is nearest x, within the marker's width, or -1.
		 */
		private int stopAt(int x)
		{
			int best = -1;
			int bestDistance = MARKER + 1;
			for (int i = 0; i < fractions.size(); i++)
			{
				int d = Math.abs(toX(fractions.get(i)) - x);
				if (d < bestDistance)
				{
					best = i;
					bestDistance = d;
				}
			}
			return best;
		}

		@Override
		protected void paintComponent(Graphics g)
		{
			if (fractions.isEmpty())
				return;
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			float[] f = new float[fractions.size()];
			Color[] c = colors.toArray(new Color[colors.size()]);
			for (int i = 0; i < f.length; i++)
				f[i] = fractions.get(i);
			int x0 = toX(0f);
			int x1 = toX(1f);
			g2.setPaint(new LinearGradientPaint(x0, 0, Math.max(x0 + 1, x1), 0, f, c));
			g2.fillRect(x0, 0, x1 - x0, BAR_HEIGHT);
			g2.setColor(Color.DARK_GRAY);
			g2.drawRect(x0, 0, x1 - x0, BAR_HEIGHT);

			for (int i = 0; i < f.length; i++)
			{
				int x = toX(f[i]);
				Polygon marker = new Polygon(
						new int[] { x, x - MARKER, x + MARKER },
						new int[] { BAR_HEIGHT + 1, BAR_HEIGHT + 1 + 2 * MARKER, BAR_HEIGHT + 1 + 2 * MARKER }, 3);
				g2.setColor(c[i]);
				g2.fillPolygon(marker);
				g2.setColor(i == selectedStop ? Color.BLACK : Color.GRAY);
				g2.drawPolygon(marker);
				if (i == selectedStop)
					g2.drawLine(x, 0, x, BAR_HEIGHT);
			}
			g2.dispose();
		}
	}
}
