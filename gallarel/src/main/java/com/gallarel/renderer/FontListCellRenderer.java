/*
 * Renders font names in a list, each drawn in its own font at size 17, and marks the end of the
 * recently used fonts with a line. Only String values are styled; any other value comes back as
 * the label the superclass set up. The cell whose index equals the number of names stored under
 * mostRecentFonts minus one is wrapped in a shared panel that adds a black bottom line and a
 * 5-pixel gap below it.
 */
package com.gallarel.renderer;

import com.gallarel.util.Prefs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.Border;

public class FontListCellRenderer extends DefaultListCellRenderer implements SRFontListRenderer{
	private JPanel separatorPanel = new JPanel(new BorderLayout());
	private Border separatorBorder =
		BorderFactory.createMatteBorder(0, 0, 2, 0, Color.BLACK);
	private Border emptyBorder =
		BorderFactory.createEmptyBorder(0, 0, 5, 0);

	@Override
	public Component getListCellRendererComponent(JList list, // list
												  Object value, // value to display
												  int index, // cell index
												  boolean isSelected, // is the cell selected
												  boolean cellHasFocus) // does the cell have focus

	{
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		
		if (value instanceof String) {
			String s = (String) value;
			Font f=Font.decode(s+"-PLAIN-17");
			// canDisplayUpTo returns -1 only when the font has glyphs for the whole name, so a
			// font that cannot show its own name falls back to the list's default font.
			if (f.canDisplayUpTo(s)==-1)
				setFont(f);
			else
				setFont(UIManager.getFont("List.font"));
		} else
			return this;
		
		String[] recentFonts = Prefs.getInstance().getPropertyArray("mostRecentFonts");
		// draw a separator below the last of the recently used fonts
		if(recentFonts != null && index != -1 && index == recentFonts.length-1) {
			setBorder(separatorBorder);
			separatorPanel.removeAll();
			separatorPanel.add(this, BorderLayout.CENTER);
			separatorPanel.setBorder(emptyBorder);
			return separatorPanel;
		}
		return this;

	}
	
}
