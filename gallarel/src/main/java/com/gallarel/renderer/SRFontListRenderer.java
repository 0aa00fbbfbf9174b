/*
 * Declares an empty interface with no members.
 */
package com.gallarel.renderer;

public interface SRFontListRenderer {
}
