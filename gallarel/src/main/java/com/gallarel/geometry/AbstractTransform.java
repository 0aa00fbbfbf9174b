/*
 * Wraps a subclass's own shape change between two optional transforms: one applied before
 * transformImpl and one after it, each extended by delegation when already set.
 */
package com.gallarel.geometry;

import java.awt.Shape;

public abstract class AbstractTransform implements Transform{
	Transform preTransform;
	Transform postTransform;
	
	final public void concatenate(Transform t) {
		if (preTransform == null) preTransform = t;
		else preTransform.concatenate(t);
	}
	final public void preConcatenate(Transform t) {
		if (postTransform == null) postTransform = t;
		else postTransform.preConcatenate(t);
	}
	/**
	 * Order matters: the pre transform runs first, then transformImpl, then the post transform,
	 * and any null side is skipped.
	 */
	final public Shape transform(Shape shape) {
		if (preTransform != null) shape = preTransform.transform(shape);
		shape =  transformImpl(shape);
		if (postTransform != null) shape = postTransform.transform(shape);
		return shape;

	}
	public abstract Shape transformImpl(Shape shape);
}
