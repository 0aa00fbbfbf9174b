package com.gallarel.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.gallarel.EditorFixture;
import com.gallarel.licensing.ProductKey;
import com.gallarel.util.Res;

import java.awt.Dialog;
import java.text.MessageFormat;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Without a product key the editor sets its run type to TRIAL, and its registration dialog
 * says so. (The trial-limited jobs ending at that dialog: ui.actions.ShareTrialTest.)
 */
public class TrialModeTest {

	@Test
	public void withoutAKeyTheEditorRunsAsATrial() throws Exception {
		final MainDialog app = EditorFixture.start();
		assertEquals(ProductKey.APP_TYPES.TRIAL, Builder.getRunMode());

		SwingUtilities.invokeLater(() -> app.getCommander().doRegister());
		final Dialog dlg = EditorFixture.findDialog(EditorFixture.TIMEOUT, Res.get("Register"));
		assertNotNull("the registration dialog did not show", dlg);
		final String trialInfo = MessageFormat.format(Res.get("RegisterDlg.trialInfoLabel"), Res.get("AppName"));
		JLabel label = EditorFixture.onEdt(() -> EditorFixture.find(dlg, JLabel.class, l -> trialInfo.equals(l.getText())));
		assertNotNull(label);
		assertTrue("the trial notice is hidden", label.isVisible());
		EditorFixture.press(dlg, Res.get("Cancel"));
	}
}
