package com.gallarel.renderer;

import com.gallarel.util.FileImageTracker;
import com.gallarel.util.FileUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;
import org.jdesktop.swingx.icon.EmptyIcon;

/**
 * The Class EmbellishmentListCellRenderer.
 */
public class EmbellishmentListCellRenderer extends DefaultListCellRenderer{
	
	/** The Constant THUMBNAIL_HEIGHT. */
	public static final int THUMBNAIL_HEIGHT = 128;
	
	/** The Constant THUMBNAIL_WIDTH. */
	public static final int THUMBNAIL_WIDTH = 128;

	/** The empty border. */
	private final Border emptyBorder = BorderFactory.createEmptyBorder(3, 3, 5, 3);
	
	/** The highlight border. */
	private final Border highlightBorder = new CompoundBorder(
			BorderFactory.createEmptyBorder(0, 0, 2, 0),
			BorderFactory.createLineBorder(Color.WHITE, 3));

	/** The placeholder icon. */
	private Icon placeholderIcon = new EmptyIcon(THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
	
	/** The selectable. */
	private boolean selectable = true;
	
	/** The text color. */
	@InjectedResource(key="EmbellishmentListCellRenderer.textColor")
	private Color textColor;

	/**
	 * Instantiates a new embellishment list cell renderer.
	 */
	public EmbellishmentListCellRenderer(){
		// Injection must run before setForeground, since textColor stays null until the injector
		// fills it.
		ResourceInjector.get().inject(true, this);
		setForeground(textColor);
	}
	
	/**
	 * Sets the selectable.
	 * 
	 * @param selectable the new selectable
	 */
	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}
	
	/**
	 * Gets the list cell renderer component.
	 * 
	 * @param list the list
	 * @param value the value
	 * @param index the index
	 * @param isSelected the is selected
	 * @param cellHasFocus the cell has focus
	 * @return the list cell renderer component
	 */
	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		
		// Only FileImageTracker values update the label; any other value returns the label with
		// the text, icon and border of the last rendered cell.
		if(value != null && value instanceof FileImageTracker){
			FileImageTracker trackedImage = (FileImageTracker) value;
			String path = trackedImage.getPath();
			String name = FileUtils.getFileNameFromPath(path);
			String nameWithoutExt = FileUtils.getFileNameExtensionRemoved(name);
			setText(nameWithoutExt);
			setHorizontalTextPosition(JLabel.CENTER);
			setVerticalTextPosition(JLabel.TOP);
			setHorizontalAlignment(JLabel.CENTER);
			setToolTipText(nameWithoutExt);
			// Until a thumbnail is loaded, a blank icon of thumbnail size keeps the cell from
			// collapsing.
			if(trackedImage.getImage() != null) {
				setIcon(trackedImage.getImage());
			} else {
				setIcon(placeholderIcon);
			}
			// When selection is disabled every cell gets the empty border, so selected cells look
			// like the rest.
			if(selectable)
				setBorder(isSelected ? highlightBorder : emptyBorder);
			else
				setBorder(emptyBorder);
		}
		return this;
	}
	
	/**
	 * Checks if is opaque.
	 * 
	 * @return true, if is opaque
	 */
	@Override
	public boolean isOpaque() {
		// Always transparent so the list background shows around the thumbnail.
		return false;
	}
	
	/**
	 * Gets the maximum size.
	 * 
	 * @return the maximum size
	 */
	@Override
	public Dimension getMaximumSize() {
		// Minimum and maximum are pinned to the preferred size so layouts cannot stretch or
		// squeeze the cell.
		return getPreferredSize();
	}
	
	/**
	 * Gets the minimum size.
	 * 
	 * @return the minimum size
	 */
	@Override
	public Dimension getMinimumSize() {
		return getPreferredSize();
	}
	
	/**
	 * Gets the preferred size.
	 * 
	 * @return the preferred size
	 */
	@Override
	public Dimension getPreferredSize() {
		// Icon size plus 20 pixels for the text line plus insets; with the empty border (3,3,5,3)
		// a 128x128 icon gives 134 wide and 128+20+3+5 = 156 tall.
		Insets insets = getInsets();
		if(getIcon() == null)
			return new Dimension(THUMBNAIL_WIDTH + insets.left + insets.right,
				Math.round(THUMBNAIL_HEIGHT + 20.0f) + insets.top + insets.bottom);
		else
			return new Dimension(getIcon().getIconWidth() + insets.left + insets.right,
								 getIcon().getIconHeight() + insets.top + insets.bottom + 20);
	}
}
