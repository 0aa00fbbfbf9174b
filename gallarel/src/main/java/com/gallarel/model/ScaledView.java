/*
 * Lays out and paints Swing text at the editor canvas's zoom. Every measure is multiplied by the
 * canvas scale times the text scale factor. Painting, spans and model-to-view results are scaled
 * up, while layout sizes and view-to-model points are scaled down. The superclass therefore always
 * works in unscaled units. Each call reads both factors afresh, so a zoom change takes effect at
 * the next layout or paint.
 */
package com.gallarel.model;

import com.gallarel.framework.Builder;
import com.gallarel.util.ProjectDefines;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

import javax.swing.text.BadLocationException;
import javax.swing.text.BoxView;
import javax.swing.text.Element;
import javax.swing.text.Position;

public class ScaledView 
extends BoxView
{

	public ScaledView(Element elem, int axis)
	{
		super(elem, axis);
	}

	@Override
	public void paint(
			Graphics g, 
			Shape allocation) 
	{
		Graphics2D g2d = (Graphics2D) g;
		Point2D.Double scale = Builder.mainDialog.getCanvas().getScale();
		double tScale = ProjectDefines.getTextScaleFactor();
		
		// The prior transform is restored after painting so the scaling does not carry over to
		// later drawing on the same Graphics.
		AffineTransform old = g2d.getTransform();
		g2d.scale(scale.x * tScale, scale.y * tScale);
		super.paint(g2d, allocation);
		g2d.setTransform(old);
	}


	@Override
	public float getMinimumSpan(int axis) 
	{
		float f = super.getMinimumSpan(axis);
		Point2D.Double scale = Builder.mainDialog.getCanvas().getScale();
		
		// Axis 0 is the X axis, so horizontal spans use scale.x and vertical spans use scale.y;
		// e.g. a span of 100 at scale 2.0 with text factor 0.5 stays 100.
		return  ( (float)(f * (axis == 0 ? scale.x : scale.y)) ) * ProjectDefines.getTextScaleFactor();
	}

	@Override
	public float getMaximumSpan(int axis) 
	{
		float f = super.getMaximumSpan(axis);
		Point2D.Double scale = Builder.mainDialog.getCanvas().getScale();
		
		return ( (float)(f * (axis == 0 ? scale.x : scale.y)) ) * ProjectDefines.getTextScaleFactor();
	}

	@Override
	public float getPreferredSpan(int axis) 
	{
		float f = super.getPreferredSpan(axis);
		Point2D.Double scale = Builder.mainDialog.getCanvas().getScale();
		
		return ( (float)(f * (axis == 0 ? scale.x : scale.y)) ) * ProjectDefines.getTextScaleFactor();
	}

	
	@Override
	protected void layout(int width, int height) 
	{
		Point2D.Double scale = Builder.mainDialog.getCanvas().getScale();
		double tScale = ProjectDefines.getTextScaleFactor();
		// Dividing by the combined factor has the superclass lay out in unscaled units; e.g. width
		// 200 at scale 2.0 and factor 1.0 lays out at 100, with intValue truncating fractions.
		super.layout( new Double(width / (scale.x * tScale)).intValue(), ( new Double( height / (scale.y * tScale)).intValue() ) );
	}

	@Override
	public Shape modelToView(int pos, Shape a, Position.Bias b) 
	throws BadLocationException 
	{
		Point2D.Double scale = Builder.mainDialog.getCanvas().getScale();
		double tScale = ProjectDefines.getTextScaleFactor();
		
		Rectangle alloc = a.getBounds();
		
		Shape s = super.modelToView(pos, alloc, b);
		// The superclass result is in unscaled units and is multiplied up to view coordinates,
		// with the int casts truncating.
		alloc = s.getBounds();
		
		alloc.x = (int)((alloc.x * (scale.x * tScale)));
		alloc.y = (int)(alloc.y * (scale.y * tScale));
		alloc.width = (int)(alloc.width * (scale.x * tScale));
		alloc.height = (int)(alloc.height * (scale.y * tScale));
		
		return alloc;
	}

	
	@Override
	public int viewToModel(float x, float y, Shape a, Position.Bias[] bias) 
	{
		Point2D.Double scale = Builder.mainDialog.getCanvas().getScale();
		double tScale = ProjectDefines.getTextScaleFactor();
		
		Rectangle alloc = a.getBounds();
		
		// The point and allocation are divided by the same factors that modelToView multiplies by.
		x = (float)(x / (scale.x * tScale));
		y = (float)(y / (scale.y * tScale));
		alloc.x = (int)(alloc.x / (scale.x * tScale));
		alloc.y = (int)(alloc.y / (scale.y * tScale));
		alloc.width = (int)(alloc.width / (scale.x * tScale));
		alloc.height = (int)(alloc.height / (scale.y * tScale));
		
		return super.viewToModel(x, y, alloc, bias);
	}
}
