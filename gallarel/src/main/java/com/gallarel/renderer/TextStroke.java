/*
 * Lays the glyphs of a string along the outline of a shape, so that Graphics2D can draw text
 * following a path when this is set as its stroke. createStrokedShape flattens the shape into
 * straight segments and walks them, keeping the distance left to the next glyph centre. Each glyph
 * is centred at that point and rotated to the segment's direction. The overflow flag records when
 * text ran out of path, and the shown code never resets it.
 */
package com.gallarel.renderer;

import java.awt.Font;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;

/**
 * A stroke that lays the glyphs of a text along the path of a shape.
 *
 */
public class TextStroke implements Stroke {
	private String text;
	private Font font;

	private float spacing;
    private AffineTransform transform = new AffineTransform();
	private boolean overflow = false;

	/**
	 * Instantiates a new text stroke.
	 * 
	 * @param text the text
	 * @param font the font
	 */
	public TextStroke(String text, Font font) {
        this(text, font, 0.0f);
    }


	/**
	 * Instantiates a new text stroke.
	 * 
	 * @param text the text
	 * @param font the font
	 * @param spacing the spacing
	 */
	public TextStroke(String text, Font font, float spacing) {
		this.text = text;
        this.font = font;
        this.spacing = spacing;
	}

	/**
	 * Creates the stroked shape.
	 * 
	 * @param shape the shape
	 * @return the shape
	 */
	public Shape createStrokedShape(Shape shape) {
		FontRenderContext frc = new FontRenderContext(null, true, true);
		GlyphVector glyphVector = font.createGlyphVector(frc, text);
		GeneralPath path = new GeneralPath();
		// A flatness of 1 replaces curves with line segments, so only MOVETO, LINETO and CLOSE
		// reach the switch.
		PathIterator it = new FlatteningPathIterator(
				shape.getPathIterator(null), 1);
		float points[] = new float[6];
		float moveX = 0, moveY = 0;
		float lastX = 0, lastY = 0;
		float thisX = 0, thisY = 0;
		int type = 0;
		float next = 0;
		int currentChar = 0;
		int length = glyphVector.getNumGlyphs();
		float glyphAdvance = 0.0f;

		if (length == 0) {
			return path;
		}

		while(currentChar < length && !it.isDone()) {
			type = it.currentSegment(points);
			switch(type) {
			case PathIterator.SEG_MOVETO:
				moveX = lastX = points[0];
				moveY = lastY = points[1];
				path.moveTo(moveX, moveY);
				// The first glyph's centre lies half its advance from the subpath start.
				next = glyphAdvance =
                    glyphVector.getGlyphMetrics(currentChar).getAdvance() * 0.5f;
				break;

			// No break: the segment back to the subpath start is measured as a LINETO.
			case PathIterator.SEG_CLOSE:
				points[0] = moveX;
				points[1] = moveY;

			case PathIterator.SEG_LINETO:
				thisX = points[0];
				thisY = points[1];
				float dx = thisX-lastX;
				float dy = thisY-lastY;
				float distance = (float)Math.sqrt(dx*dx + dy*dy);
				if (distance >= next) {
					float r = 1.0f/distance;
					float angle = (float)Math.atan2(dy, dx);
					while (currentChar < length && distance >= next) {
						Shape glyph = glyphVector.getGlyphOutline(currentChar);
						Point2D p = glyphVector.getGlyphPosition(currentChar);
						float px = (float)p.getX();
						float py = (float)p.getY();
						// Segment (0,0) to (10,0) with next 4 places the centre at (4,0).
						float x = lastX + next*dx*r;
						float y = lastY + next*dy*r;

						// half advance of this glyph, then of the following one
						float currentAdvance = glyphAdvance;
						glyphAdvance = (currentChar < length-1) ?
                            glyphVector.getGlyphMetrics(currentChar+1).getAdvance() * 0.5f : 0.0f;
						transform.setToTranslation(x, y);
						transform.rotate(angle);
						// Puts the glyph's centre at the origin, so it lands on (x, y) along the
						// segment direction.
						transform.translate(-px - currentAdvance, -py);
						path.append(transform.createTransformedShape(glyph), false);
						// Advances 8 and 6 with spacing 1 put the next centre 4+3+1 = 8 further
						// on.
						next += currentAdvance + glyphAdvance + spacing;
                        ++currentChar;
                    }
				}
				// Carries the unused distance into the following segment.
				next -= distance;
				lastX = thisX;
				lastY = thisY;
                break;
            }

			it.next();
        }
		// Set only when at least two glyphs were left unplaced.
		if (currentChar < length-1) {
			overflow = true;
		}

		return path;
    }
	
	
	public boolean getTextOverflow() {
		return overflow;
	}
}
