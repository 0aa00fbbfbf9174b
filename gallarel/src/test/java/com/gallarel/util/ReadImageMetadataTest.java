/*
 * Builds small JPEG and PNG files whose metadata carries a keyword and checks that
 * ReadImageMetadata, given search words and a folder, lists only the matching files. ImageIO
 * writes each image, and a hand-built metadata block is then spliced into its bytes in the test's
 * temporary folder. Results come from getCurrentFoundFiles as FileImageTracker entries and are
 * compared by absolute path. The last test runs the search as a thread twice on one instance.
 */
package com.gallarel.util;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReadImageMetadataTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** A JPEG carrying the IPTC keyword in a Photoshop APP13 segment. */
    private File jpegWithKeyword(String name, String keyword) throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        byte[] image = jpeg.toByteArray();

        // ISO-8859-1 gives one byte per character, so kw.length counts characters. The length slot
        // is a single byte, so it can hold lengths only up to 255.
        byte[] kw = keyword.getBytes(StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream iptc = new ByteArrayOutputStream();
        iptc.write(new byte[] {0x1C, 2, 25, 0, (byte) kw.length});
        iptc.write(kw);
        ByteArrayOutputStream app13 = new ByteArrayOutputStream();
        app13.write("Photoshop 3.0\0".getBytes(StandardCharsets.ISO_8859_1));
        app13.write("8BIM".getBytes(StandardCharsets.ISO_8859_1));
        // Only the last byte carries iptc.size(), which is enough for data under 256 bytes such as
        // these keywords.
        app13.write(new byte[] {0x04, 0x04, 0, 0, 0, 0, 0, (byte) iptc.size()});
        app13.write(iptc.toByteArray());
        // Pads the resource data to an even number of bytes.
        if (iptc.size() % 2 == 1) app13.write(0);

        File f = new File(dir.getRoot(), name);
        FileOutputStream out = new FileOutputStream(f);
        // The APP13 segment goes straight after the first two bytes, the SOI marker, ahead of
        // everything else ImageIO wrote.
        out.write(image, 0, 2);                      // SOI
        // The JPEG segment length counts its own two length bytes, hence the + 2. It is written
        // high byte first.
        int len = app13.size() + 2;
        out.write(new byte[] {(byte) 0xFF, (byte) 0xED, (byte) (len >> 8), (byte) len});
        out.write(app13.toByteArray());
        out.write(image, 2, image.length - 2);
        out.close();
        return f;
    }

    /** A PNG carrying the keyword in an XMP iTXt chunk. */
    private File pngWithKeyword(String name, String keyword) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        byte[] image = png.toByteArray();

        byte[] type = "iTXt".getBytes(StandardCharsets.ISO_8859_1);
        // After the keyword, the five zero bytes follow the PNG iTXt layout: the keyword's
        // terminator, the compression flag and method, an empty language tag and an empty
        // translated keyword.
        byte[] data = ("XML:com.adobe.xmp\0\0\0\0\0<rdf:Bag><rdf:li>" + keyword + "</rdf:li></rdf:Bag>")
                .getBytes(StandardCharsets.ISO_8859_1);
        // The PNG chunk CRC covers the type and data but not the length.
        CRC32 crc = new CRC32();
        crc.update(type);
        crc.update(data);

        File f = new File(dir.getRoot(), name);
        DataOutputStream out = new DataOutputStream(new FileOutputStream(f));
        // 33 bytes are the 8-byte signature plus IHDR's 25 (4 length, 4 type, 13 data, 4 CRC), so
        // the new chunk lands right after IHDR.
        out.write(image, 0, 33);                     // signature and IHDR
        out.writeInt(data.length);
        out.write(type);
        out.write(data);
        out.writeInt((int) crc.getValue());
        out.write(image, 33, image.length - 33);
        out.close();
        return f;
    }

    @Test
    public void findsPhotosByKeyword() throws Exception {
        File beach = jpegWithKeyword("beach.jpg", "Summer Beach");
        // city.jpg is the file that must not match. BEACH in capitals must still find Summer
        // Beach.
        jpegWithKeyword("city.jpg", "Night City");

        ReadImageMetadata search = new ReadImageMetadata(new String[] {"BEACH"}, dir.getRoot());
        search.run();

        List<?> found = search.getCurrentFoundFiles();
        assertEquals(1, found.size());
        assertEquals(beach.getAbsolutePath(), ((FileImageTracker) found.get(0)).getPath());
    }

    @Test
    public void findsPngWhateverTheCaseOfItsSuffix() throws Exception {
        // Only the suffix is in capitals, and the search word is in lower case.
        File beach = pngWithKeyword("beach.PNG", "Summer Beach");

        ReadImageMetadata search = new ReadImageMetadata(new String[] {"beach"}, dir.getRoot());
        search.run();

        List<?> found = search.getCurrentFoundFiles();
        assertEquals(1, found.size());
        assertEquals(beach.getAbsolutePath(), ((FileImageTracker) found.get(0)).getPath());
    }

    @Test
    public void searchesAgainOnTheSameInstance() throws Exception {
        jpegWithKeyword("beach.jpg", "Summer Beach");
        File city = jpegWithKeyword("city.jpg", "Night City");

        ReadImageMetadata search = new ReadImageMetadata(new String[] {"BEACH"}, dir.getRoot());
        // join waits for the first search to end before the words are changed.
        search.startSearching();
        search.join();
        search.setSearchWords(new String[] {"CITY"});
        search.startSearching();

        // found is fetched once. The loop rereads it for up to 100 × 50 ms = 5 s, so it sees the
        // second search only if that same list is updated.
        List<?> found = search.getCurrentFoundFiles();
        for (int i = 0; i < 100 && (found.size() != 1
                || !city.getAbsolutePath().equals(((FileImageTracker) found.get(0)).getPath())); i++) {
            Thread.sleep(50);
        }
        assertEquals(1, found.size());
        assertEquals(city.getAbsolutePath(), ((FileImageTracker) found.get(0)).getPath());
    }
}
