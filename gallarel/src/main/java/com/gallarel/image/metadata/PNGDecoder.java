/*
 * Checks a PNG stream's signature and scans its chunks up to the first iTXt chunk, verifying that
 * chunk's CRC. It then searches the chunk's text for XMP rdf:Bag list items that contain any of
 * the given keywords. readKeywords drives the flow: readSignature must run first so the stream
 * sits at the first chunk, then findChunk walks the chunk records, and PngChunkList turns the
 * found chunk back into text. Any IOException along the way, including a bad signature or CRC,
 * yields false.
 */
package com.gallarel.image.metadata;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

public class PNGDecoder {

	public static boolean readKeywords(InputStream in, String[] keywordsToCheck) {
		boolean match = false;
		DataInputStream stream = new DataInputStream(in);
		PngChunkList chunks = null;

		try {
			readSignature(stream);
			chunks = findChunk(stream, "iTXt");
		} catch (IOException e) {
			// not a readable PNG: no chunks to check
		}

		String itext;
		// With no keywords or no readable PNG the answer is false without parsing. An empty chunk
		// list gives a null itext, which fails the test below.
		if (keywordsToCheck.length > 0 && chunks != null) {
			itext = chunks.getITXtContent();
			// Only the text between the first <rdf:Bag> and the next </rdf:Bag> is searched; any
			// later bags are ignored.
			int bagStart = itext != null ? itext.indexOf("<rdf:Bag>") : -1;
			int bagEnd = bagStart >= 0 ? itext.indexOf("</rdf:Bag>", bagStart) : -1;
			// The chunk data begins with its keyword, so this tests that the iTXt keyword is the
			// XMP one.
			if (itext != null && itext.startsWith("XML:com.adobe.xmp")
					&& bagStart >= 0 && bagEnd >= 0) {
				String iTextClean = itext.substring(bagStart
						+ "<rdf:Bag>".length(), bagEnd);
				if (iTextClean.length() > 0) {
					int bt = iTextClean.indexOf("<rdf:li>");
					while (bt >= 0) {
						int st = bt + "<rdf:li>".length();

						int end = iTextClean.indexOf("</rdf:li>", st);
						if (end < 0) {
							break;
						}

						// Item text is lowercased but keywords are not, so only lowercase keywords
						// can match. For example, the item "Beach" matches "beach" or "each".
						String value = iTextClean.substring(st, end)
								.toLowerCase();
						for (String s : keywordsToCheck) {
							if (value.contains(s)) {
								match = true;
								// This break leaves only the keyword loop, so scanning of later
								// items continues even though the result is already true.
								break;
							}
						}
						// Searching from end moves past the current item; the loop ends when no
						// further <rdf:li> follows.
						bt = iTextClean.indexOf("<rdf:li>", end);
					}
				}
			}
		}

		return match;
	}

	protected static void readSignature(DataInputStream stream)
			throws IOException {
		// readLong takes the eight signature bytes big-endian and compares them as one signed
		// long.
		if (stream.readLong() != -8552249625308161526L) {
			throw new IOException("PNG signature not found!");
		}
	}

	protected static PngChunkList findChunk(DataInputStream stream,
			String findChunk) throws IOException {
		boolean done = false;
		PngChunkList res = new PngChunkList();

		while (!done) {
			try {

				// Each chunk is a 4-byte big-endian length, a 4-byte type, the data and a 4-byte
				// CRC. A length with its top bit set reads as negative and is rejected.
				int chunkLength = stream.readInt();
				if (chunkLength < 0) {
					throw new IOException("Sorry, that file is too long.");
				}

				byte[] chunkType = new byte[4];
				stream.readFully(chunkType);

				// The four type bytes are decoded with the platform default charset before
				// comparing.
				if (findChunk.contentEquals(new String(chunkType))) {
					byte[] b = readChunkData(stream, chunkLength);
					int crc = stream.readInt();
					// Masking widens the CRC to its unsigned value so it can equal CRC32.getValue,
					// which is never negative.
					if (!verifyCRC(chunkType, b, crc & 0xFFFFFFFFL)) {
						throw new IOException(
								"That file appears to be corrupted.");
					}
					res.add(new PngChunk(chunkType, b));
					// Only the first matching chunk is collected.
					done = true;
				} else {
					// For a non-matching chunk, its data is skipped and its CRC is read and
					// discarded without checking.
					stream.skipBytes(chunkLength);
					stream.readInt();
				}

			} catch (EOFException e) {
				// Running out of input, even inside a matching chunk's data, ends the search
				// normally and returns what was collected, possibly an empty list.
				done = true;
			}
		}
		return res;
	}

	private static byte[] readChunkData(DataInputStream stream, int length)
			throws IOException {
		// Data is read in 8192-byte blocks, and the buffer starts no larger, so a huge declared
		// length allocates nothing up front. A stream that ends early raises EOFException.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
		byte[] buf = new byte[8192];
		int remaining = length;
		while (remaining > 0) {
			int n = stream.read(buf, 0, Math.min(buf.length, remaining));
			if (n < 0) {
				throw new EOFException();
			}
			out.write(buf, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	protected static boolean verifyCRC(byte[] chunkType, byte[] chunkData, long crc) {

		CRC32 crcEngine = new CRC32();
		// The CRC covers the type bytes then the data, not the length field.
		crcEngine.update(chunkType);
		crcEngine.update(chunkData);
		if (crcEngine.getValue() == crc)
			return true;

		return false;
	}
}
