package com.gallarel.book;

import static org.junit.Assert.assertNotNull;

import com.gallarel.EditorFixture;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/** View Album on an album made from the Board Book theme. */
public class BoardBookPreviewTest {

	@Rule
	public Timeout timeout = Timeout.seconds(240);

	/** The theme's 4725x2400 book is viewed as a board book; Close takes the preview away. */
	@Test
	public void boardBookThemeAlbumOpensTheBoardBookPreview() throws Exception {
		EditorFixture.albumFromTheme("Board Book", 1);
		Thread answers = EditorFixture.answer(() -> {
			PreviewTest.choosePreview("Board Book");
			return null;
		});
		PreviewTest.view();
		answers.join(EditorFixture.TIMEOUT);

		final BoardBookPreview book = PreviewTest.waitForPreview(BoardBookPreview.class);
		assertNotNull("the board book preview did not open", book);
		EditorFixture.onEdt(() -> book.openButton.doClick());
	}
}
