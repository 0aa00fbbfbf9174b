package com.gallarel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/**
 * The file rules that saving, backing up and restoring albums rest on.
 */
public class FileUtilsTest {

	@Test
	public void freeSpaceIsTheUsableSpaceInKilobytesOnThisJava() throws Exception {
		File dir = Files.createTempDirectory("space").toFile();
		long expected = dir.getUsableSpace() / 1024;
		long free = FileUtils.getDiskFreeSpace(dir);
		assertTrue(free + " KB against " + expected, Math.abs(free - expected) < 100 * 1024);
		assertTrue(free > 0);
	}

	@Test
	public void aBackupUnpacksIntoItsAlbumFolder() throws Exception {
		File dir = Files.createTempDirectory("backup").toFile();
		File zip = new File(dir, "Trip_Jan01_0905.bkp");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String name : new String[] {"Trip/Trip.gal", "Trip/objects/a.png"}) {
				out.putNextEntry(new ZipEntry(name));
				out.write(name.getBytes("UTF-8"));
				out.closeEntry();
			}
		}
		File to = new File(dir, "_tmp");
		File album = FileUtils.extractBkupZipFile(zip, to);
		assertEquals(new File(to, "Trip/Trip.gal"), album);
		assertTrue(album.isFile());
		assertTrue(new File(to, "Trip/objects/a.png").isFile());
	}
}
