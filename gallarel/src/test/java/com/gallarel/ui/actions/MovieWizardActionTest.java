/*
 * Drives the movie wizard from the answering thread started by EditorFixture.answer while doAction
 * runs on the event thread: it picks High definition, reads the summary page's text and cancels,
 * then the test checks the summary names that movie type.
 */
package com.gallarel.ui.actions;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.gallarel.EditorFixture;
import com.gallarel.util.Res;

import java.awt.Dialog;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JRadioButton;
import javax.swing.JTextPane;
import javax.swing.UIManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * The movie wizard's summary names the movie type chosen on its options page, High definition
 * included.
 */
public class MovieWizardActionTest {

	@Rule
	public Timeout timeout = Timeout.seconds(120);

	@Test
	public void summaryNamesTheHighDefinitionMovieType() throws Exception {
		EditorFixture.newAlbum("Movie");
		final MovieWizardAction action = (MovieWizardAction) ActionFactory.getAction(MovieWizardAction.class);
		final String title = (String) action.getValue(MovieWizardAction.NAME);
		final AtomicReference<String> summary = new AtomicReference<String>();
		Thread answers = EditorFixture.answer(() -> {
			// The first dialog may be the save prompt rather than the wizard, so its title is
			// checked and No pressed before waiting for the wizard itself.
			Dialog d = EditorFixture.findDialog(EditorFixture.TIMEOUT, Res.get("SaveTitle"), title);
			if (!title.equals(d.getTitle())) {
				EditorFixture.press(d, UIManager.getString("OptionPane.noButtonText"));
				d = EditorFixture.findDialog(EditorFixture.TIMEOUT, title);
			}
			final Dialog wizard = d;
			EditorFixture.press(wizard, "Next >");
			// The first Next leaves the welcome page; the HD choice is found by its component
			// name.
			EditorFixture.onEdt(() -> EditorFixture.find(wizard, JRadioButton.class, b -> "movieHDRadio".equals(b.getName())).doClick());
			// Options, location: then the summary.
			EditorFixture.press(wizard, "Next >");
			EditorFixture.press(wizard, "Next >");
			summary.set(EditorFixture.onEdt(() -> EditorFixture.find(wizard, JTextPane.class, p -> true).getText()));
			// Only the summary text is needed, so the wizard is closed with Cancel rather than
			// Finish.
			EditorFixture.press(wizard, "Cancel");
			return null;
		});
		EditorFixture.onEdt(() -> action.doAction());
		// The wait is bounded by TIMEOUT, so a wizard that never reaches its summary leaves
		// summary null and fails the first assertion.
		answers.join(EditorFixture.TIMEOUT);

		assertNotNull("the summary page did not come up", summary.get());
		assertTrue(summary.get(), summary.get().contains("Movie Type: " + Res.get("dialog.share.option.movie.HD")));
	}
}
