package com.gallarel.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gallarel.util.Res;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProjectUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Open Album on an album bundle whose project file no longer has the bundle's name: the one
     * project file among the bundle's files and folders is found and renamed to the bundle's name.
     */
    @Test
    public void bundleWithRenamedProjectFileOpensUnderTheBundleName() throws Exception {
        File bundle = tmp.newFolder("Trip" + Res.get("supported.bundle_ext"));
        new File(bundle, "Images").mkdir();
        new File(bundle, "notes.txt").createNewFile();
        File renamed = new File(bundle, "Old name" + Res.get("project_ext"));
        assertTrue(renamed.createNewFile());

        File project = ProjectUtils.getProjectPath(bundle);

        assertEquals(new File(bundle, bundle.getName() + Res.get("project_ext")), project);
        assertTrue(project.isFile());
    }
}
