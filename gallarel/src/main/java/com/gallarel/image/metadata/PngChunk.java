/*
 * Pairs a chunk's type bytes with its data bytes, keeping both arrays as passed.
 */
package com.gallarel.image.metadata;

import java.io.UnsupportedEncodingException;

final class PngChunk {

    private byte[] type;
    private byte[] data;

    public PngChunk(byte[] type, byte[] data) {
        this.type = type;
        this.data = data;
    }

    public final String getType() {
        try {
            // Decodes the type as UTF-8; the empty-string fallback is reached only if that charset
            // name is unsupported.
            return new String(type, "UTF8");
        } catch (UnsupportedEncodingException e) {
        }
        return "";
    }

    public final byte[] getData() {
        return this.data;
    }

}
