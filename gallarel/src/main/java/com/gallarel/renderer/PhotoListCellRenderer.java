/*
 * Draws each image in a list as a centred icon, with its file name as a caption below and its full
 * path as the tooltip. The icon is the bad-image picture when the image is flagged bad, its loaded
 * image when it has one, and a placeholder otherwise. Those pictures, the text colour and the font
 * come from resources injected by key at construction. Minimum, maximum and preferred sizes are
 * all the same size, worked out from the icon and the border insets.
 */
package com.gallarel.renderer;

import com.gallarel.util.FileImageTracker;
import com.gallarel.util.FileUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;
import org.jdesktop.swingx.graphics.ReflectionRenderer;

public class PhotoListCellRenderer extends DefaultListCellRenderer {

	private static final int THUMBNAIL_HEIGHT = 128;
	private static final int THUMBNAIL_WIDTH = 128;
	private static final int REFLECTION_HEIGHT = 0;

	private final Border empty = BorderFactory.createEmptyBorder(3, 3, 5, 3);
	/**
	 * The outer 0,0,2,0 gap plus a 3-pixel white line gives insets of 3,3,5,3, the same as the
	 * empty border, so selecting a cell does not change its size.
	 */
	private final Border selection = new CompoundBorder(BorderFactory.createEmptyBorder(0, 0, 2, 0),  BorderFactory.createLineBorder(Color.WHITE, 3) );

	@InjectedResource (key="PhotoListCellRenderer.badImageIcon")
	private ImageIcon badImageIcon;
	
	@InjectedResource (key="PhotoListCellRenderer.icon")
	private ImageIcon icon;

	private final ReflectionRenderer reflectionRenderer;
	
	@InjectedResource (key="PhotoListCellRenderer.textColor")
	private Color textColor;

	@InjectedResource (key="PhotoListCellRenderer.font")
	private Font font; 
	
	private boolean selectable=true;

	public PhotoListCellRenderer() {
		
		// Injection must run before the colour and font are applied below, since both fields are
		// only filled in by it.
		ResourceInjector.get().inject(this);
        reflectionRenderer = new ReflectionRenderer();
        setForeground(textColor);
        setFont(font);
	}
	
	public void setSelectable(boolean pSelectable) {
		selectable=pSelectable;
	}

	@Override
	public Component getListCellRendererComponent(
			JList list,
			Object value,
			int index,
			boolean isSelected,
			boolean cellHasFocus) {

		// Any other value returns the label unchanged, still carrying the text and icon of the
		// last image cell it drew.
		if (value != null && value instanceof FileImageTracker) {
			FileImageTracker photo = (FileImageTracker)value;
	
			// Add description of the image
			setText(FileUtils.getFileNameFromPath(photo.getPath()));
			setHorizontalTextPosition(JLabel.CENTER);
			setVerticalTextPosition(JLabel.BOTTOM);
			setHorizontalAlignment(JLabel.CENTER);
			setToolTipText(photo.getPath());
			if(photo.isBad()) {
				setIcon(badImageIcon);
			} else if (photo.getImage()!=null){
			setIcon(photo.getImage());
			} else {
				setIcon(icon);
			}
					
			// When selection is turned off the white frame never shows, whatever the list's
			// selection state.
			if (selectable)
				setBorder(isSelected ? selection : empty);
			else setBorder(empty);
		}
		return this;
	}
	/**
	 * not opaque, so the list background shows through the cell
	 */
	@Override
	public boolean isOpaque() {
		return false;
	}
	
	@Override
	public Dimension getMaximumSize() {
		return getPreferredSize();
	}

	@Override
	public Dimension getMinimumSize() {
		return getPreferredSize();
	}
        
    @Override
    public Dimension getPreferredSize() {
            Insets insets = getInsets();
            // Without an icon the cell is 128 by 148 plus insets; with the empty border that is
            // 134 by 156.
            if(getIcon() == null){
                    // thumbnail height plus room for the caption
                    int height = Math.round((float)(THUMBNAIL_HEIGHT + 20));
                    return new Dimension(THUMBNAIL_WIDTH+insets.left+insets.right,
                            height+insets.top+insets.bottom);
            }
            // size to the icon, leaving 20 pixels for the caption
            return new Dimension(getIcon().getIconWidth()+insets.left+insets.right,
                    getIcon().getIconHeight()+insets.top+insets.bottom+20);
    }

}
