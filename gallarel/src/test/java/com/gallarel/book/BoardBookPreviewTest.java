package com.gallarel.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.gallarel.EditorFixture;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.NewPageAction;

import java.awt.event.MouseEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/** View Album on an album made from the Board Book theme. */
public class BoardBookPreviewTest {

	@Rule
	public Timeout timeout = Timeout.seconds(240);

	/**
	 * The theme's 4725x2400 book of three pages is viewed as a board book, whose right arrow turns
	 * past the section's last spread to blank pages; Close takes the preview away.
	 */
	@Test
	public void boardBookThemeAlbumOpensTheBoardBookPreview() throws Exception {
		EditorFixture.albumFromTheme("Board Book", 1);
		for (int i = 0; i < 2; i++)
			EditorFixture.onEdt(() -> ((NewPageAction) ActionFactory.getAction(NewPageAction.class)).addNewPage());
		Thread answers = EditorFixture.answer(() -> {
			PreviewTest.choosePreview("Board Book");
			return null;
		});
		PreviewTest.view();
		answers.join(EditorFixture.TIMEOUT);

		final BoardBookPreview book = PreviewTest.waitForPreview(BoardBookPreview.class);
		assertNotNull("the board book preview did not open", book);
		// Front, 1-2 and 3-4 hold the section's pages; 5-6 is the first blank spread.
		for (int i = 0; i < 3; i++)
			EditorFixture.onEdt(() -> book.rightArrow.dispatchEvent(new MouseEvent(book.rightArrow,
					MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1, false)));
		assertEquals("5-6", EditorFixture.onEdt(() -> book.gotoPageCB.getSelectedItem()));
		EditorFixture.onEdt(() -> book.openButton.doClick());
	}
}
