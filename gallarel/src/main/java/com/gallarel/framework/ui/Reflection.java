/*
 * Appends a reflection below an image, using one ReflectionRenderer that is created on first use
 * and shared by all later calls.
 */
package com.gallarel.framework.ui;

import java.awt.image.BufferedImage;

import org.jdesktop.swingx.graphics.ReflectionRenderer;

/**
 * Creates images with a reflection appended below them.
 */
public final class Reflection {
	private static ReflectionRenderer renderer;

	public static BufferedImage createReflectedPicture(final BufferedImage avatar) {
		if (Reflection.renderer == null) {
			Reflection.renderer = new ReflectionRenderer();
		}
		return Reflection.renderer.appendReflection(avatar);
	}

}
