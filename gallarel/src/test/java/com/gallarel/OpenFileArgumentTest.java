/*
 * Saves an album with a known author to a fresh temporary folder, starts the editor with that
 * file's path as its only argument, and waits for the commander to hold an album.
 */
package com.gallarel;

import static org.junit.Assert.assertEquals;

import com.gallarel.framework.Builder;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectUtils;
import com.gallarel.util.Res;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * An album file given on the command line is opened when the editor starts.
 */
public class OpenFileArgumentTest {

	@Test
	public void theAlbumNamedOnTheCommandLineIsOpened() throws Exception {
		File file = new File(Files.createTempDirectory("albums").toFile(), "Trip/Trip" + Res.get("project_ext"));
		Project album = ProjectUtils.createEmptyProject();
		album.setProjectFileName(file.getPath());
		album.setPropertyValue("author", "Ed");
		album.projUtils.getProjectObjectFolder();
		ProjectUtils.saveProjectToZipFile(album, file, false);

		EditorFixture.start(file.getPath());
		long end = System.currentTimeMillis() + EditorFixture.TIMEOUT;
		// The wait gives up after TIMEOUT without failing; the asserts then report an album that
		// never opened.
		while (Builder.mainDialog.getCommander().project == null && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertEquals(file, Builder.mainDialog.getCommander().projectFile);
		assertEquals("Ed", Builder.mainDialog.getCommander().project.getPropertyValue("author"));
	}
}
