package com.gallarel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.awt.Cursor;

import org.junit.Test;

/**
 * The print preview's zoom cursors come from the program's own cursor images.
 */
public class CursorUtilsTest {

	@Test
	public void zoomCursorsLoadFromTheProgramsImages() {
		Cursor in = CursorUtils.getCursor("zoomIn");
		Cursor out = CursorUtils.getCursor("zoomOut");
		assertNotNull(in);
		assertEquals(Cursor.CUSTOM_CURSOR, in.getType());
		assertEquals(Cursor.CUSTOM_CURSOR, out.getType());
		// Each cursor is made once and then handed out again.
		assertSame(in, CursorUtils.getCursor("zoomIn"));
	}
}
