/*
 * Draws a thin strip under the page list that shows which pages play background music. The
 * constructor takes its colors from injected theme resources, or from look-and-feel colors if
 * injection fails, and asks for a 15-pixel height. Each repaint reads the pages of the main
 * dialog's page table from last to first. It merges the cells of music pages into one span, and
 * draws that span with the sound name and mute marks when it reaches the page that starts the
 * sound. update() only schedules that repaint.
 */
package com.gallarel.framework;

import com.gallarel.model.Category;
import com.gallarel.model.ProjectComponent;
import com.gallarel.util.ErrorHandler;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

/**
 * This class displays the music segments of the book display.
 * (Associated with the appropriate page when the 
 * background sound was selected.) 
 *
 */
public class MusicPanel extends JPanel implements MusicPanelInterface {

	private ImageIcon muteIcon;
	private ImageIcon noteIcon;
	/**
	 * Shared by all text in the strip; it is painted straight into the panel's graphics rather
	 * than added as a child.
	 */
	private JLabel label = new JLabel();
	
	@InjectedResource(key="musicPanel.background")
    private Color backgroundColor;
	@InjectedResource(key="musicPanel.noMusicForeground")
    private Color noMusicForeground;
	@InjectedResource(key="musicPanel.gradientStart")
    private Color gradientStart;
	@InjectedResource(key="musicPanel.gradientEnd")
    private Color gradientEnd;
	
	public MusicPanel() {
		super();
		
		try {
			ResourceInjector.get().inject(true, new Object[] { this });
		} catch (Throwable t) {
			ErrorHandler
					.handleError(t,
							"Error injecting ui resources, falling back to defaults.");
			
			// The colors get a fallback when injection fails.
			backgroundColor = UIManager.getColor("Panel.background");
			noMusicForeground = UIManager.getColor("Label.foreground"); 
			gradientStart = backgroundColor;
			gradientEnd = Color.LIGHT_GRAY;
		}
		
		// A zero preferred width leaves the width to the parent's layout; only the 15-pixel height
		// is requested.
		setLayout(null);
		setBackground(backgroundColor);
		Dimension dim = new Dimension(0, 15);
		setPreferredSize(dim);
		muteIcon = new ImageIcon(getClass().getResource("/images/mute.png"));
		noteIcon = new ImageIcon(getClass().getResource("/images/note.png"));
		label.setIcon(noteIcon);
		label.setOpaque(false);
	}
	
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		paintBackground(g);
		Graphics2D g2 = (Graphics2D) g;
		Rectangle r = getBounds();
		PageListInterface pageTable = Builder.mainDialog.getPageTable();
		
		if (pageTable.getParentComponent() == null)
			return;
		
		int count = 0;
		
		Rectangle box = new Rectangle(0, 1, 0, r.height);
		
		Rectangle multi = new Rectangle();
		
		List<Integer> array = new ArrayList<Integer>();
		
		boolean bNoMusic = true;
		// Reset on each paint because the placeholder branch below switches this shared label to
		// noMusicForeground.
		label.setForeground(UIManager.getColor("Label.foreground"));
		List<ProjectComponent> list = pageTable.getParentComponent().getSubComponents();
		ListIterator<ProjectComponent> iter = list.listIterator(list.size());
		// Walking backwards lets a span collect its later pages first and be drawn at its start
		// page. count is the list cell index: it starts at the last cell and drops once per
		// non-Category component, so the positions match the cells only when the list holds
		// exactly those pages.
		count = pageTable.getJList().getModel().getSize() - 1;
		while (iter.hasPrevious()) {
			ProjectComponent page = iter.previous();
			if (page instanceof Category)
				continue;
			String music = page.getBackgroundSound();
			if (music != null) {
				if (bNoMusic) {
					bNoMusic = false;
				}

				// Example with cell width W, where the sound is set on page 1 and carried through
				// page 3: pages 3 and 2 build the span 2W..4W, and page 1 extends it to x = W,
				// width 3W, then draws it.
				boolean startPage = page.getPropertyValue("backgroundSound") != null;

				box.x = count * PageTable.PageCellWidth;
				box.width = PageTable.PageCellWidth;
				// Width 0 marks an empty span, so the first box sets the bounds instead of being
				// unioned with an empty rectangle at the origin.
				if (multi.width == 0) {
					multi.setBounds(box);
				} else {
					multi.add(box);
				}
				if (page.getPropertyValueBoolean("muteMusic")) {
					array.add(new Integer(box.x));
				}

				if (startPage) {
					// Spans outside the clip are not drawn, but they are still reset below so they
					// do not merge into the next span.
					if (g2.getClipBounds().intersects(multi)) {
						GradientPaint grad = new GradientPaint(multi.x, multi.y, gradientStart, multi.x + multi.width,
								multi.y + multi.height, gradientEnd, false);
						g2.setPaint(grad);
						g2.fillRect(multi.x, multi.y, multi.width, multi.height);
						for (int i = 0; i < array.size(); i++) {
							Integer x = array.get(i);
							g.setColor(Color.WHITE);
							// White box inset 2 pixels on the left, right and top and 3 at the
							// bottom, inside the muted page's cell.
							g.fillRect(x.intValue() + 2, box.y + 2, box.width - 4, box.height - 5);
						}
						label.setText(page.getBackgroundSoundName());
						label.setBounds(multi);
						// The label paints at its own origin, so the graphics is shifted to the
						// span start and then shifted back.
						g2.translate(multi.x, 0);
						label.paint(g2);
						g2.translate(-multi.x, 0);
						for (int i = 0; i < array.size(); i++) {
							Integer x = array.get(i);
							// Centers the icon in the cell: for a 40-pixel cell and a 16-pixel
							// icon it starts at x + 12.
							int x2 = x.intValue() + (box.width - muteIcon.getIconWidth()) / 2;
							g.drawImage(muteIcon.getImage(), x2, box.y - 1, null);
						}
					}
					array.clear();
					// Empties the span by setting its width to 0 while keeping the strip's top and
					// height.
					multi.setRect(0, box.y, 0, box.height);
				}
			}
			count--;
		}
		// No page reported a sound, so the whole strip shows placeholder text in the dimmer color.
		if (bNoMusic) {
			label.setText("Background music shown here");
			label.setBounds(r);
			label.setForeground(noMusicForeground);
			label.paint(g2);
		}
	}
	
	/**
	 * Empty hook, called after the standard background fill and before the spans; subclasses can
	 * override it.
	 */
	protected void paintBackground(Graphics g) {
	}

	public void update() {	
		repaint();
	}
}
