package com.gallarel.util;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Toolkit;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

public class CursorUtils {

	private static final Map<String, Cursor> cursorMap = new HashMap<String, Cursor>();

	/*
	 * The name of the cursor is the name of the file minus the .png extension.
	 */
	public static Cursor getCursor(String cursorName) {
		Cursor cursor = cursorMap.get(cursorName);
		// Each cursor is built once per name and then reused from the map; the hotspot is pixel
		// (15,15) of the image.
		if (cursor == null) {
			cursor = Toolkit.getDefaultToolkit().createCustomCursor(
					new ImageIcon(CursorUtils.class.getResource("/images/Cursors/"
							+ cursorName + ".png")).getImage(), new Point(15,
							15), null);
			cursorMap.put(cursorName, cursor);
		}
		return cursor;
	}
}
