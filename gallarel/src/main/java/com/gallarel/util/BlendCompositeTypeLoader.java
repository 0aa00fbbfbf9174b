/*
 * Turns a text value into a BlendComposite for Fuse type loading by upper-casing it and matching a
 * BlendingMode constant, so "multiply" gives MULTIPLY. An unknown name, a null value or any other
 * failure is rethrown as a TypeLoadingException with a formatted resource message naming the
 * value.
 */
package com.gallarel.util;

import java.util.Map;

import org.jdesktop.fuse.TypeLoader;
import org.jdesktop.fuse.TypeLoadingException;
import org.jdesktop.swingx.graphics.BlendComposite;

public class BlendCompositeTypeLoader extends TypeLoader<BlendComposite> {
	public BlendCompositeTypeLoader() {
		super(BlendComposite.class);
	}

	@Override
	public BlendComposite loadType(String name, String value, Class<?> resolver, Map<String, Object> args) {
		BlendComposite composite = null;
		try {
			composite = BlendComposite.getInstance(BlendComposite.BlendingMode.valueOf(value.toUpperCase()));
		}
		catch (Throwable e) {
			throw new TypeLoadingException(Utility.formatRes("BlendCompositeTypeLoader.ErrorMessage", value), e);
		}
		return composite;
	}
}
