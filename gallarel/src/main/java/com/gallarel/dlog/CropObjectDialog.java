package com.gallarel.dlog;

import com.gallarel.framework.Builder;
import com.gallarel.model.EmbellishObject;
import com.gallarel.model.ImageObject;
import com.gallarel.model.PageObject;
import com.gallarel.model.ShapeObject;
import com.gallarel.model.StampObject;
import com.gallarel.ui.undo.Undo_ModifyEdit;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;

/**
 * The crop dialog for embellishments, stamps and shapes. It shows the object's image (for a
 * shape, its outline at the shape's own size) in the photo crop dialog and keeps the crop as the
 * object's sub rectangle. Embellishments and stamps take the size of the crop at their scale;
 * a shape keeps its boundary, since its crop is measured against it.
 */
public class CropObjectDialog extends CropImageDialog {

	/** The object being cropped. */
	private PageObject pageObject;

	public CropObjectDialog(Frame frame) {
		super(frame);
	}

	/**
	 * Opens the crop of the object's image. The photo dialog works on a photo that holds the
	 * object's image, crop, size, rotation and crop shape.
	 */
	public void setImageObject(PageObject object) throws Exception {
		pageObject = object;
		BufferedImage image;
		Rectangle boundary = object.getBoundary();
		Dimension size;
		if (object instanceof ShapeObject) {
			size = ((ShapeObject) object).getCustomShapeDefaultSize();
			if (size.width <= 0 || size.height <= 0)
				size = boundary.getSize();
			image = drawShape((ShapeObject) object, size);
		} else {
			image = (object instanceof StampObject) ? ((StampObject) object).image : ((EmbellishObject) object).image;
			size = new Dimension(image.getWidth(), image.getHeight());
		}
		Rectangle crop = object.hasSubRect() ? object.getSubRect() : new Rectangle(0, 0, size.width, size.height);

		ImageObject photo = new ImageObject(object.getParentComponent());
		photo.setCurrentImage(image);
		photo.isSubImage = object.hasSubRect();
		photo.sX = crop.x;
		photo.sY = crop.y;
		photo.sW = crop.width;
		photo.sH = crop.height;
		photo.subRect = new Rectangle(crop);
		if (object instanceof ShapeObject) {
			// A shape's boundary holds its whole outline, so the crop is shown at the boundary's
			// scale.
			boundary.width = Math.round((float) crop.width * boundary.width / size.width);
			boundary.height = Math.round((float) crop.height * boundary.height / size.height);
		}
		photo.setBoundary(boundary);
		photo.setPropertyValueInt("rotation", object.getPropertyValueInt("rotation"));
		if (object.getPropertyValue("cropShapeType") != null) {
			photo.setPropertyValue("type", object.getPropertyValue("cropShapeType"));
			photo.setPropertyValue("sides", object.getPropertyValue("sides"));
			photo.setPropertyValue("customShapeName", object.getPropertyValue("cropShapeName"));
		}
		setImageObject(photo);
	}

	/**
	 * The shape's outline, filled, at the given size.
	 */
	private static BufferedImage drawShape(ShapeObject shape, Dimension size) {
		BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
		Rectangle saveRect = shape.getBoundary();
		shape.setBoundary(new Rectangle(0, 0, size.width, size.height));
		Shape outline = shape.getShape();
		shape.setBoundary(saveRect);
		Graphics2D g2 = image.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(Color.WHITE);
		g2.fillRect(0, 0, size.width, size.height);
		g2.setColor(new Color(shape.getPropertyValueInt("fillColor"), false));
		g2.fill(outline);
		g2.setColor(Color.DARK_GRAY);
		g2.draw(outline);
		g2.dispose();
		return image;
	}

	/**
	 * Keeps the crop as the object's sub rectangle; no crop removes it.
	 */
	@Override
	void cropObject(Rectangle newRect, Rectangle prevRect, boolean isSubImage) {
		Builder.mainDialog.getUndo().postEdit(new Undo_ModifyEdit(pageObject));
		pageObject.setSubRect(isSubImage ? newRect : null);
		if (!(pageObject instanceof ShapeObject))
			pageObject.setObjectRect(prevRect);
	}
}
