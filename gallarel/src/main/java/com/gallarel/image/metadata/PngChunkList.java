/*
 * Growable array of chunks, with a lookup that returns the first iTXt chunk's data as text.
 */
package com.gallarel.image.metadata;

final class PngChunkList {

    private int count = 0;
    private PngChunk[] chunks = new PngChunk[10];

    public final void add(PngChunk chunk) {
        // The array grows by ten as soon as it fills, so a free slot always remains for the next
        // add. For example, the tenth add raises the length to 20.
        chunks[count++] = chunk;
        if (count >= chunks.length) {
            PngChunk[] tmp = new PngChunk[chunks.length + 10];
            System.arraycopy(chunks, 0, tmp, 0, chunks.length);
            chunks = tmp;
        }
    }

    public final String getITXtContent() {
        int i;
        String ctype = "iTXt";
        PngChunk c = null;
        for (i = 0; i < count; i++)
            if (chunks[i].getType().equals(ctype)) {
                c = chunks[i];
                break;
            }

        if (c != null) {
            byte[] b = c.getData();
            // Decodes the whole data, keyword and header bytes included, with the platform default
            // charset.
            return new String(b);
        }
        // Returns null when no iTXt chunk was added.
        return null;
    }

}
