/*
 * Contract for shape transforms that can be chained on either side.
 */
package com.gallarel.geometry;

import java.awt.Shape;

public interface Transform {
	public void concatenate(Transform t);
	public void preConcatenate(Transform t);
	public Shape transform(Shape shape);
}
