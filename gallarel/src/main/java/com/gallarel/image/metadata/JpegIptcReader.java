package com.gallarel.image.metadata;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Reads the IPTC keywords of a JPEG file. The header segments up to the image data are collected
 * into a JpegSegmentData; the keywords (IPTC record 2, dataset 25) are taken from the Photoshop
 * IPTC-NAA resource (8BIM 0x0404) in the APP13 segments.
 */
public class JpegIptcReader
{
    private static final byte SEGMENT_SOS = (byte)0xDA;
    private static final byte SEGMENT_EOI = (byte)0xD9;
    private static final byte SEGMENT_APP13 = (byte)0xED;

    private static final String PHOTOSHOP_HEADER = "Photoshop 3.0";
    private static final int IPTC_RESOURCE_ID = 0x0404;

    private final JpegSegmentData segmentData = new JpegSegmentData();

    /**
     * Reads the segments from the start of the stream to the start of the image data. The stream
     * is left open.
     * @throws JpegProcessingException if the stream does not hold a JPEG
     */
    public JpegIptcReader(InputStream in) throws JpegProcessingException
    {
        DataInputStream stream = new DataInputStream(in);
        try
        {
            if (stream.readUnsignedShort() != 0xFFD8)
                throw new JpegProcessingException("JPEG start of image marker not found");

            while (true)
            {
                int b = stream.readUnsignedByte();
                if (b != 0xFF)
                    throw new JpegProcessingException("JPEG segment marker expected, found 0x" + Integer.toHexString(b));
                byte marker = stream.readByte();
                // fill bytes before a marker
                while (marker == (byte)0xFF)
                    marker = stream.readByte();
                if (marker == SEGMENT_SOS || marker == SEGMENT_EOI)
                    break;

                // the length counts its own two bytes
                int length = stream.readUnsignedShort() - 2;
                if (length < 0)
                    throw new JpegProcessingException("JPEG segment size out of range");
                byte[] bytes = new byte[length];
                stream.readFully(bytes);
                segmentData.addSegment(marker, bytes);
            }
        }
        catch (EOFException e)
        {
            // a file cut short keeps the segments read so far
        }
        catch (IOException e)
        {
            throw new JpegProcessingException(e);
        }
    }

    /**
     * True if any IPTC keyword contains one of the given words. Keywords are lowercased first, so
     * the words must already be lower case to match (as for PNGDecoder.readKeywords).
     */
    public boolean readKeywords(String[] keywordsToCheck) throws MetadataException
    {
        if (keywordsToCheck == null || keywordsToCheck.length == 0)
            return false;

        byte[] segment;
        for (int occurrence = 0; (segment = segmentData.getSegment(SEGMENT_APP13, occurrence)) != null; occurrence++)
        {
            byte[] iptc = findIptcResource(segment);
            if (iptc != null && matchKeywords(iptc, keywordsToCheck))
                return true;
        }
        return false;
    }

    /**
     * The data of the IPTC-NAA resource in a Photoshop APP13 segment, or null if it has none.
     * Resources are "8BIM", a 2 byte id, a Pascal name padded to an even size, a 4 byte size and
     * the data padded to an even size.
     */
    private byte[] findIptcResource(byte[] segment) throws MetadataException
    {
        int pos = PHOTOSHOP_HEADER.length() + 1;
        if (segment.length < pos || !new String(segment, 0, PHOTOSHOP_HEADER.length(), Charset.forName("ISO-8859-1")).equals(PHOTOSHOP_HEADER))
            return null;

        while (pos + 12 <= segment.length)
        {
            if (segment[pos] != '8' || segment[pos + 1] != 'B' || segment[pos + 2] != 'I' || segment[pos + 3] != 'M')
                throw new MetadataException("Photoshop resource signature not found");
            int id = readShort(segment, pos + 4);
            int nameLength = segment[pos + 6] & 0xFF;
            pos += 6 + ((nameLength + 2) & ~1);
            if (pos + 4 > segment.length)
                break;
            int size = (int)readInt(segment, pos);
            pos += 4;
            if (size < 0 || pos + size > segment.length)
                throw new MetadataException("Photoshop resource size out of range");
            if (id == IPTC_RESOURCE_ID)
            {
                byte[] data = new byte[size];
                System.arraycopy(segment, pos, data, 0, size);
                return data;
            }
            pos += (size + 1) & ~1;
        }
        return null;
    }

    /**
     * Walks the IPTC datasets: tag 0x1C, record, dataset, 2 byte size (or, with the top bit set,
     * the count of size bytes that follow) and the value.
     */
    private boolean matchKeywords(byte[] iptc, String[] keywordsToCheck) throws MetadataException
    {
        Charset charset = Charset.forName("ISO-8859-1");
        int pos = 0;
        while (pos + 5 <= iptc.length)
        {
            if (iptc[pos] != 0x1C)
                break;
            int record = iptc[pos + 1] & 0xFF;
            int dataset = iptc[pos + 2] & 0xFF;
            int size = readShort(iptc, pos + 3);
            pos += 5;
            if ((size & 0x8000) != 0)
            {
                int count = size & 0x7FFF;
                if (count > 4 || pos + count > iptc.length)
                    throw new MetadataException("IPTC dataset size out of range");
                size = 0;
                for (int i = 0; i < count; i++)
                    size = (size << 8) | (iptc[pos + i] & 0xFF);
                pos += count;
            }
            if (size < 0 || pos + size > iptc.length)
                throw new MetadataException("IPTC dataset size out of range");

            if (record == 1 && dataset == 90)
            {
                // coded character set: ESC % G is UTF-8
                if (size == 3 && iptc[pos] == 0x1B && iptc[pos + 1] == '%' && iptc[pos + 2] == 'G')
                    charset = Charset.forName("UTF-8");
            }
            else if (record == 2 && dataset == 25)
            {
                String value = new String(iptc, pos, size, charset).toLowerCase();
                for (String s : keywordsToCheck)
                {
                    if (value.contains(s))
                        return true;
                }
            }
            pos += size;
        }
        return false;
    }

    private static int readShort(byte[] b, int pos)
    {
        return ((b[pos] & 0xFF) << 8) | (b[pos + 1] & 0xFF);
    }

    private static long readInt(byte[] b, int pos)
    {
        return ((long)(b[pos] & 0xFF) << 24) | ((b[pos + 1] & 0xFF) << 16) | ((b[pos + 2] & 0xFF) << 8) | (b[pos + 3] & 0xFF);
    }
}
