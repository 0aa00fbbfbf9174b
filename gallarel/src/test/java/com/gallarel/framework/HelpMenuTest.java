package com.gallarel.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gallarel.EditorFixture;
import com.gallarel.util.Res;

import java.io.File;
import java.util.List;

import javax.swing.JMenuItem;

import org.junit.Test;

/**
 * The Help menu's pages go to the shell (the rundll32 stand-in): a local file where the program
 * has one, the online page where it has none.
 */
public class HelpMenuTest {

	@Test
	public void helpOpensTheLocalHelpFile() throws Exception {
		AppFrame frame = (AppFrame) EditorFixture.start().getFrame();
		File index = new File(Res.get("ComponentsDir") + File.separator + Res.get("HelpSystem"),
				Res.get("MainHelpFile"));
		assertTrue(index.isFile());

		assertEquals("shell32.dll,ShellExec_RunDLL\t" + index.getAbsolutePath(), handedToShell(frame.miBuilderHelp));
	}

	@Test
	public void usersGuideWithoutALocalCopyOpensTheOnlineGuide() throws Exception {
		AppFrame frame = (AppFrame) EditorFixture.start().getFrame();
		assertFalse(new File(Res.get("DocsDir"), Res.get("UserGuideFile")).exists());

		assertEquals("url.dll,FileProtocolHandler\t" + Res.get("UsersGuide.online.url"),
				handedToShell(frame.miUsersGuide));
	}

	/** Clicks the menu item and returns the call it makes to the shell. */
	private static String handedToShell(final JMenuItem item) throws Exception {
		int before = EditorFixture.rundll32Calls().size();
		EditorFixture.onEdt(() -> item.doClick());
		long end = System.currentTimeMillis() + EditorFixture.TIMEOUT;
		List<String> calls = EditorFixture.rundll32Calls();
		while (calls.size() == before && System.currentTimeMillis() < end) {
			Thread.sleep(100);
			calls = EditorFixture.rundll32Calls();
		}
		assertEquals("one call to the shell", before + 1, calls.size());
		return calls.get(before);
	}
}
