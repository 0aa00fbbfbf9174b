package com.gallarel.util;

import com.gallarel.model.Project;

import java.io.File;

public class NavigationUtils {
	/**
	 * Empties the project navigation folder, then copies path into it, or the default set when
	 * path is null. Delete results are not checked.
	 */
	public static void createNavigationDir(Project project, String path) throws Exception {
		String navFolder = project.projUtils.getProjectNavigationFolder();
		try {
			File[] files = new File(navFolder).listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					File f = files[i];
					f.delete();
				}
			}
		}
		catch (Throwable e2) {
			ErrorHandler.logError(e2);
			// Something went wrong so just load the default nav.
			path = null;
		}

		String defaultNav;
		if (path == null)
			defaultNav = Res.get("ComponentsDir") + File.separator + "Navigation" + File.separator
					+ Res.get("NavDefaultSetDir");
		else
			defaultNav = path; // To load an imported set of navigation
		// images
		FileUtils.copyDirectoryStructure(defaultNav, navFolder);
	}
}
