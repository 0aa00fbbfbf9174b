package com.gallarel.util;

import com.gallarel.framework.ui.FeatureMap;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.colorchooser.AbstractColorChooserPanel;
import javax.swing.plaf.basic.BasicButtonUI;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

public class CustomColorPanel extends AbstractColorChooserPanel
		implements
			ActionListener {

	/**
	 * Filled by ResourceInjector in buildChooser, so it is null before the first build. Holds the
	 * default arrangement.
	 */
	@InjectedResource(key = "CustomColorPanel.customColors")
	private String customColors;

	private BufferedImage imgGhost;

	private Point ptOffset = new Point();

	private DraggableButton movedButton;

	private JButton resetBtn;

	/**
	 * Off by default, so colors with an alpha part get hidden buttons until setAlphaSupport(true)
	 * is called.
	 */
	private boolean supportAlpha = false;

	/**
	 * Columns per grid row. The preferred width 462 below equals 14 cells of 33 pixels.
	 */
	public static final int customWide = 14;

	@Override
	protected void buildChooser() {
		// Must run before customColors is read below.
		ResourceInjector.get().inject(this);
		setLayout(new BorderLayout(0, 5));

		boolean hasCustom = true;

		JLabel message = new JLabel(Res.get("CustomColorsMsg"));
		message.setHorizontalAlignment(JLabel.CENTER);

		JPanel colorPanel = new JPanel();
		colorPanel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
		colorPanel.setLayout(new GridLayout(0, customWide, 3, 3));
		// With no default resource the grid stays empty, and the saved arrangement is not read
		// either.
		if (customColors != null && customColors.length() > 0) {
			String prefsColors = Settings.getInstance()
					.getProperty("CustomColorPanel.customColors");
			// A saved arrangement wins over the default. The reset button is enabled only when one
			// exists.
			if (prefsColors == null) {
				prefsColors = customColors;
				hasCustom = false;
			}

			Border border1 = BorderFactory.createLineBorder(Color.BLACK, 1);
			Dimension dim = new Dimension(30, 30);

			BasicButtonUI buttonUI = new BasicButtonUI();
			StringTokenizer tokenizer = new StringTokenizer(prefsColors, "|");
			while (tokenizer.hasMoreTokens()) {
				String colorSet = tokenizer.nextToken();

				// If the token is "BLANK" insert a JPanel; otherwise
				// assume it's a color set.
				if ("BLANK".contentEquals(colorSet)) {
					JPanel blank = new JPanel();
					blank.setPreferredSize(dim);
					blank.setOpaque(true);
					colorPanel.add(blank);
				} else {
					Color color;
					String name;
					String[] colorParts = Utility.toArray(colorSet);
					JButton colorBtn = new DraggableButton();
					// Three parts are r,g,b, and the tooltip becomes "[r,g,b]". Four are
					// r,g,b,name. Any other count is read as r,g,b,a,name, so one or two parts
					// throw ArrayIndexOutOfBoundsException. Non-numeric values throw
					// NumberFormatException.
					if (colorParts.length == 3) {
						color = new Color(Integer.parseInt(colorParts[0]),
								Integer.parseInt(colorParts[1]),
								Integer.parseInt(colorParts[2]));
						name = "[" + colorParts[0] + "," + colorParts[1] + ","
								+ colorParts[2] + "]";
					} else if (colorParts.length == 4) {
						color = new Color(Integer.parseInt(colorParts[0]),
								Integer.parseInt(colorParts[1]),
								Integer.parseInt(colorParts[2]));
						name = colorParts[3];
					} else {
						color = new Color(Integer.parseInt(colorParts[0]),
								Integer.parseInt(colorParts[1]),
								Integer.parseInt(colorParts[2]),
								Integer.parseInt(colorParts[3]));
						name = colorParts[4];
						colorBtn.setIcon(new ImageIcon(getClass().getResource(
								"/images/dlg/watermarkIcon.png")));
						// Hidden buttons stay in the panel, so writeColorOrderToPrefs still saves
						// them.
						if (!supportAlpha)
							colorBtn.setVisible(false);
					}
					colorBtn.setUI(buttonUI);
					colorBtn.setBorder(border1);
					colorBtn.setBackground(color);
					colorBtn.setForeground(color);

					colorBtn.setPreferredSize(dim);
					colorBtn.setContentAreaFilled(false);
					colorBtn.setFocusable(false);
					colorBtn.setOpaque(true);
					colorBtn.setMargin(new Insets(0, 0, 0, 0));
					colorBtn.addActionListener(this);
					colorBtn.setToolTipText(name);
					colorPanel.add(colorBtn);
				}
			}

			// Calculate the preferred height of the color grid.
			// The +.5 will round up.
			int count = colorPanel.getComponentCount();
			// Example with 14 columns: 30 cells give 2.14+0.5, which rounds to 3 rows. 28 cells
			// give exactly 2.5, which also rounds to 3, so the exact-multiple case is recomputed
			// as 2. Each row is a 30-pixel cell plus a 3-pixel gap.
			int rows = Math.round((float) count / (float) customWide + .5f);
			if (count % customWide == 0)
				rows = count / customWide;
			colorPanel.setPreferredSize(new Dimension(462, rows * 33));
		}

		add(message, BorderLayout.NORTH);
		add(colorPanel, BorderLayout.CENTER);

		if (FeatureMap.getInstance().get("ReorderColorSupport")) {
			Box box = Box.createHorizontalBox();

			// Button to reset the customized color arrangement back
			// to the default.
			if (resetBtn == null) {
				resetBtn = new JButton("Reset");
				resetBtn.setFocusable(false);
				resetBtn.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						resetPanel();
					}
				});
			}
			resetBtn.setEnabled(hasCustom);
			box.add(Box.createHorizontalGlue());
			box.add(resetBtn);
			add(box, BorderLayout.SOUTH);

			// Add a Drag and Drop listener to the color panel
			new ColorDropTargetListener(colorPanel);
		}
	}

	public void actionPerformed(ActionEvent e) {
		// The button background carries the parsed color, alpha included.
		getColorSelectionModel().setSelectedColor(
				((JButton) e.getSource()).getBackground());
	}

	/**
	 * Reset the color panel back to the default color arrangement. Also
	 * remove any modified version from the user's preferences file so the
	 * default will be loaded next time.
	 */
	public void resetPanel() {
		int opt = JOptionPane.showConfirmDialog(this,
				"Are you sure you want to reset your color arrangement "
						+ "to default?", "Reset Color Arrangement",
				JOptionPane.OK_CANCEL_OPTION);

		// If ok was selected, remove the key from the properties file and
		// reset the dialog panel so the default version will be loaded.
		if (opt == JOptionPane.OK_OPTION) {
			Settings.getInstance().removeProperty(
					"CustomColorPanel.customColors");
			// With the saved key removed, the rebuild falls back to the default resource and
			// disables the reset button.
			removeAll();
			buildChooser();
		}
		validate();
	}

	/**
	 * Turns the display of translucent colors on or off and rebuilds the
	 * panel. When on, colors that aren't fully opaque are shown with the
	 * watermark icon; when off, the buttons for those colors are hidden.
	 */
	public void setAlphaSupport(boolean value) {
		// Visibility of translucent buttons is fixed at build time, so the grid is rebuilt.
		supportAlpha = value;
		removeAll();
		buildChooser();
		validate();
	}

	public String getDisplayName() {
		return Res.get("CustomerPanelName");
	}

	public Icon getLargeDisplayIcon() {
		return null;
	}

	public Icon getSmallDisplayIcon() {
		return null;
	}

	public void updateChooser() {
	}

	/**
	 * Writes the contents of the color panel to the user preferences file as a
	 * String with the following format: "r,g,b,name|r,g,b,a,name|BLANK...",
	 * where the alpha value is only written for colors that aren't fully
	 * opaque and "BLANK" stands for an empty cell.
	 * 
	 * @param panel
	 *            the panel holding the color buttons
	 */
	private void writeColorOrderToPrefs(Container panel) {
		String name;
		StringBuilder colorString = new StringBuilder();
		Component[] components = panel.getComponents();
		// The separator goes before every entry but the first. Buttons whose alpha is 255 are
		// written as r,g,b,name and others as r,g,b,a,name, matching the four- and five-part forms
		// buildChooser reads. A three-part entry is written with its tooltip "[r,g,b]" as the
		// name, so it reloads as four parts with the same tooltip.
		for (int i = 0; i < components.length; i++) {
			if (components[i] instanceof JButton) {
				if (i > 0) {
					colorString.append("|");
				}
				JButton button = (JButton) components[i];
				Color color = button.getBackground();
				name = button.getToolTipText();
				colorString.append(color.getRed());
				colorString.append(",");
				colorString.append(color.getGreen());
				colorString.append(",");
				colorString.append(color.getBlue());
				colorString.append(",");
				if (color.getAlpha() != 255) {
					colorString.append(color.getAlpha());
					colorString.append(",");
				}
				colorString.append(name);
			} else if (components[i] instanceof JPanel) {
				if (i > 0) {
					colorString.append("|");
				}
				colorString.append("BLANK");
			}
		}
		Settings.getInstance().setProperty("CustomColorPanel.customColors",
				colorString.toString());
		// resetBtn exists here: this method runs only after a drag, and drags are set up only when
		// ReorderColorSupport is on, which also creates resetBtn.
		resetBtn.setEnabled(true);

		// Get the currently selected color, switch to a different color
		// and then set it back to the original. This is done to
		// force a color change event so any listener can update its UI
		// to reflect the current active color.
		Color color = getColorSelectionModel().getSelectedColor();
		getColorSelectionModel().setSelectedColor(Color.MAGENTA);
		getColorSelectionModel().setSelectedColor(color);
	}

	/**
	 * Loaded once from the resource loader and kept for the life of the class; saved
	 * rearrangements are not consulted.
	 */
	private static String customColorStr = null;

	/**
	 * Return the user-supplied name of the color if it's found in the
	 * CustomColorPanel.customColors resource. It will return null if the color
	 * can't be found, has no name, or if the resource isn't available.
	 * The supplied color is formatted as "r,g,b" and any match will have that
	 * string followed by a separator, the color name and '|'.
	 */
	public static String getCustomColorName(Color c) {
		String rgb = c.getRed() + "," + c.getGreen() + "," + c.getBlue();
		String name = null;
		if (customColorStr == null) {
			customColorStr = ResourceInjector.get().getLoader()
					.get("CustomColorPanel.customColors");
		}

		if (customColorStr != null) {
			// Example: for 255,0,0 and the string "255,0,0,Red|..." the match is at 0. The name
			// starts after the comma at 8 and ends at the '|', giving "Red". The last entry has no
			// trailing '|' and yields null.
			int index = ("|" + customColorStr).indexOf("|" + rgb + ",");
			if (index > -1) {
				int end = customColorStr.indexOf('|', index);
				if (end > -1) {
					name = customColorStr.substring(index + rgb.length() + 1,
							end);
				}
			}
		}
		return name;
	}

	/**
	 * This extends JButton so individual color buttons can be dragged and
	 * dropped at will.
	 */
	class DraggableButton extends JButton implements DragGestureListener,
			DragSourceListener {
		private DragSource dragSource;
		private JPanel parent;
		private Rectangle2D _raCueLine = new Rectangle2D.Float();
		private Rectangle2D _raGhost = new Rectangle2D.Float();
		private Color _colorCueLine;
		private Point _ptLast = new Point();

		/**
		 * Without ReorderColorSupport no drag recognizer is attached, and dragSource stays null.
		 */
		public DraggableButton() {
			if (FeatureMap.getInstance().get("ReorderColorSupport")) {
				dragSource = new DragSource();
				dragSource.createDefaultDragGestureRecognizer(this,
						DnDConstants.ACTION_MOVE, this);
				_colorCueLine = Color.RED;
			}
		}

		public void dragGestureRecognized(DragGestureEvent evt) {
			Transferable t = new StringSelection("aString");
			Rectangle bounds = getBounds();
			// The ghost is the button painted at half opacity. The image offset keeps the grab
			// point under the cursor.
			imgGhost = new BufferedImage(bounds.width, bounds.height,
					BufferedImage.TYPE_INT_ARGB_PRE);
			Graphics2D g2 = imgGhost.createGraphics();
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC,
					0.5f));
			paint(g2);

			Point ptOrigin = evt.getDragOrigin();
			ptOffset.setLocation(bounds.x - ptOrigin.x, bounds.y - ptOrigin.y);

			// Store the panel this button is contained in to make drops faster.
			parent = (JPanel) getParent();
			dragSource.startDrag(evt, DragSource.DefaultMoveDrop, imgGhost,
					new Point(-ptOrigin.x, -ptOrigin.y), t, this);
			// Shared with ColorDropTargetListener, which reads it to know which button is being
			// moved.
			movedButton = this;
		}

		public void dragOver(DragSourceDragEvent evt) {
			Point pt = evt.getLocation();
			SwingUtilities.convertPointFromScreen(pt, parent);
			// Repeats at the same point are skipped so the cue line is not redrawn.
			if (pt.equals(_ptLast))
				return;
			_ptLast.setLocation(pt);

			Graphics2D g2 = (Graphics2D) parent.getGraphics();
			// Repainting the old cue area erases the previous line before the new one is drawn.
			parent.paintImmediately(_raCueLine.getBounds());

			Component closest = parent.getComponentAt(pt);
			if (closest != null) {
				Rectangle cRect = closest.getBounds();
				// A point right of the cell's midpoint marks a drop after the cell, otherwise
				// before it. Example: a cell at x 33 with width 30 splits at 48 and puts the
				// right-hand line at x 63.
				if (pt.x > cRect.x + cRect.width / 2) {
					_raCueLine.setRect(cRect.x + cRect.width, cRect.y, 3,
							getHeight());
				} else {
					_raCueLine.setRect(cRect.x - 3, cRect.y, 3, getHeight());
				}
			}
			g2.setColor(_colorCueLine);
			g2.fill(_raCueLine);
			_raGhost = _raGhost.createUnion(_raCueLine);
			g2.dispose();
		}

		public void dragEnter(DragSourceDragEvent evt) {
		}

		public void dragExit(DragSourceEvent evt) {
		}

		public void dropActionChanged(DragSourceDragEvent evt) {
		}

		public void dragDropEnd(DragSourceDropEvent evt) {
			// Only a successful drop is persisted.
			if (evt.getDropSuccess()) {
				writeColorOrderToPrefs(parent);
			}
		}
	}

	/**
	 * This DropTargetAdapter is assigned to the color panel wherein all drag
	 * events will be processed. It reacts to drop events by rearranging the
	 * color grid so the moved color begins at the location of the drop target.
	 */
	class ColorDropTargetListener extends DropTargetAdapter {
		private JPanel panel;

		public ColorDropTargetListener(JPanel panel) {
			this.panel = panel;
			new DropTarget(panel, DnDConstants.ACTION_MOVE, this, true,
					null);
		}

		public void drop(DropTargetDropEvent event) {
			Point pt = event.getLocation();
			boolean success = false;
			try {
				if (movedButton != null) {
					Component closest = panel.getComponentAt(pt);
					// A drop on a gap between cells or on the dragged button itself is refused.
					if (closest == null || closest == movedButton) {
						event.rejectDrop();
					} else {
						int index = -1;
						boolean insertedAfter = false;
						Component[] components = panel.getComponents();
						// The loop stops at the target. insertedAfter is set when the moved button
						// comes earlier, because Container.add removes it from its old slot first
						// and shifts later indices down by one. Example: moved at 2, target at 5,
						// right half: index 6-1=5, so it lands just after the target.
						for (int i = 0; i < components.length && index < 0; i++) {
							if (components[i] == closest)
								index = i;
							else if (components[i] == movedButton)
								insertedAfter = true;
						}

						if (index >= 0) {
							event.acceptDrop(event.getDropAction());
							Rectangle cRect = closest.getBounds();
							if (pt.x > cRect.x + cRect.width / 2)
								index++;
							if (insertedAfter)
								index--;
							panel.add(movedButton, index);
							panel.validate();
							success = true;
						} else {
							event.rejectDrop();
						}
					}
				} else {
					event.rejectDrop();
				}
			} catch (Exception e) {
				e.printStackTrace();
				event.rejectDrop();
			}
			// Cleared on every path, so a later drop without a fresh drag is rejected.
			movedButton = null;
			event.dropComplete(success);
			panel.repaint();
		}

		public void dragEnter(DropTargetDragEvent e) {
			e.acceptDrag(e.getDropAction());
		}
	}
}
