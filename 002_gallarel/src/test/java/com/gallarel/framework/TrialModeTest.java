package com.gallarel.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.gallarel.EditorFixture;
import com.gallarel.licensing.ProductKey;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.PrintAction;
import com.gallarel.util.Res;

import java.awt.Dialog;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Without a product key the editor runs as a trial, and a trial-limited job ends at the
 * registration dialog.
 */
public class TrialModeTest {

	@Test
	public void withoutAKeyTheEditorIsATrialAndPrintingAsksToRegister() throws Exception {
		EditorFixture.start();
		assertEquals(ProductKey.APP_TYPES.TRIAL, Builder.getRunMode());

		EditorFixture.newAlbum(null);
		SwingUtilities.invokeLater(() -> ActionFactory.getAction(PrintAction.class).doAction());
		Dialog dlg = EditorFixture.findDialog(EditorFixture.TIMEOUT, Res.get("Register"));
		assertNotNull("printing in the trial did not end at the registration dialog", dlg);
		EditorFixture.press(dlg, Res.get("Cancel"));
	}
}
