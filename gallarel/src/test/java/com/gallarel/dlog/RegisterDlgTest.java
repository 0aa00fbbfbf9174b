/*
 * Checks that the registration dialog refuses a product key. The test opens the dialog through the
 * commander, fills the two plain text fields, the six-column formatted field and the
 * fifteen-column key field, and then runs the key field's verifier. It expects the invalid-key
 * message and a Register button that stays disabled.
 */
package com.gallarel.dlog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.gallarel.EditorFixture;
import com.gallarel.framework.MainDialog;
import com.gallarel.util.Res;

import java.awt.Dialog;

import javax.swing.AbstractButton;
import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Help ▸ Register: a product key typed into the registration dialog is refused with the
 * program's own message, and Register stays disabled.
 */
public class RegisterDlgTest {

	@Test
	public void aTypedKeyIsRefusedAsInvalid() throws Exception {
		final MainDialog app = EditorFixture.start();
		// Queued rather than run and waited on, because the registration dialog is modal and would
		// block until closed.
		SwingUtilities.invokeLater(() -> app.getCommander().doRegister());
		final Dialog dlg = EditorFixture.findDialog(EditorFixture.TIMEOUT, Res.get("Register"));
		assertNotNull("the registration dialog did not show", dlg);

		final JFormattedTextField keyField = EditorFixture.onEdt(() -> {
			// The first plain field is filled here; the next search then asks for an empty one, so
			// it finds the other field.
			EditorFixture.find(dlg, JTextField.class, f -> !(f instanceof JFormattedTextField)).setText("Ann");
			EditorFixture.find(dlg, JTextField.class,
					f -> !(f instanceof JFormattedTextField) && f.getText().isEmpty()).setText("Lee");
			EditorFixture.find(dlg, JFormattedTextField.class, f -> f.getColumns() == 6).setText("12345");
			JFormattedTextField key = EditorFixture.find(dlg, JFormattedTextField.class, f -> f.getColumns() == 15);
			key.setText("ABCDE-12345-FGH");
			return key;
		});
		// Leaving the key field runs its verifier, which checks the whole screen.
		SwingUtilities.invokeLater(() -> keyField.getInputVerifier().verify(keyField));
		// The verifier's refusal is itself a modal dialog, found by its title.
		Dialog message = EditorFixture.findDialog(EditorFixture.TIMEOUT, "Product Key Invalid");
		assertNotNull("the key was not refused", message);
		JOptionPane pane = EditorFixture.find(message, JOptionPane.class, p -> true);
		assertTrue(String.valueOf(pane.getMessage()).contains("is not valid"));
		// Dismissed first so the registration dialog can be read again.
		EditorFixture.press(message, Res.get("OK"));

		AbstractButton register = EditorFixture.onEdt(() -> EditorFixture.find(dlg, AbstractButton.class,
				b -> Res.get("Register").equals(b.getText())));
		assertFalse("Register was enabled for a refused key", register.isEnabled());
		// Cancel closes the registration dialog, leaving nothing open for later tests.
		EditorFixture.press(dlg, Res.get("Cancel"));
	}
}
