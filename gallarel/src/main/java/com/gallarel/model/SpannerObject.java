/*
 * A page object that stands in for an object lying on the adjacent page, so the object can visibly
 * span both pages. init finds the linked object on the prior or the next sibling page and copies
 * its boundary, shifted by one canvas width, and its rotation. It then installs a pair of
 * SpannerChangeSupport listeners, so boundary, selection, resize and rotation changes on either
 * object are mirrored onto the other with the opposite shift. Drawing translates the graphics by
 * one canvas width and delegates to the linked object. clean removes the listeners and the
 * selection.
 */
package com.gallarel.model;

import com.gallarel.framework.Builder;
import com.gallarel.framework.ui.RBSelection;
import com.gallarel.renderer.ProjectCanvas;
import com.gallarel.renderer.RenderException;
import com.gallarel.util.LogMessage;
import com.gallarel.util.ProjectDefines;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;

import org.jdom.Element;
import org.jdom.JDOMException;

public class SpannerObject extends PageObject
{
	/**
	 * Stays null until init finds the object on an adjacent page.
	 */
	private PageObject linkedObject = null;
	/**
	 * True when the linked object sits on the prior page. Its bounds then appear here shifted by
	 * minus the canvas width; otherwise by plus the canvas width.
	 */
	private boolean onRightPage = false; 
	
	public static final String SKIPSPANNING = "skipSpanning";
	
	public SpannerObject(ProjectComponent parentComponent)
	{
		this(parentComponent, null);
	}
	
	public SpannerObject(ProjectComponent parentComponent, PageObject pLinkedObject)
	{
		super(parentComponent);
		linkedObject = pLinkedObject;
	}
	
	/**
	 * The panel is stored before the isInitialized check, so a repeated call still updates parent.
	 * When no linked object is found, isInitialized stays false and a later call searches again.
	 */
	public void init(JPanel panel) throws Exception 
	{
		parent = (ProjectCanvas) panel;
		if (isInitialized)
		{
			return;
		}
		
		//Look for the linked object on the prior page first; if it is there this spanner is on the right page.
		//Otherwise look on the next page, which puts this spanner on the left page.
		ProjectComponent priorPage = parentComponent.getPriorSibling();
		if (priorPage != null)
		{	
			PageObject pObj = findLinkedObject(priorPage); 
			if (pObj != null)
			{
				linkedObject = pObj;
				onRightPage = true;
			}
			else
			{
				ProjectComponent nextPage = parentComponent.getNextSibling();
				if (nextPage != null)
				{
					pObj = findLinkedObject(nextPage);
					if (pObj != null)
					{
						linkedObject = pObj;
						onRightPage = false;
					}
				}
			}
		}
		else
		{
			ProjectComponent nextPage = parentComponent.getNextSibling();
			if (nextPage != null)
			{
				PageObject pObj = findLinkedObject(nextPage);
				if (pObj != null)
				{
					linkedObject = pObj;
					onRightPage = false;
				}
			}
		}
		
		if (linkedObject != null)
		{
			if (!linkedObject.isInitialized)
			{
				linkedObject.init(panel);
			}
			//Translate the bounds according to the page the object is on.
			Rectangle r = linkedObject.getBoundary();
			int x = ProjectDefines.CanvasWidth;
			if (onRightPage)
			{
				x = -x;
			}
			// With canvas width W, a linked box at x = W - 50 on the prior page becomes x = -50
			// here, hanging 50 pixels over this page's left edge.
			r.translate(x, 0);
			setBoundary(r);
			int rotation = linkedObject.getPropertyValueInt("rotation");
			setRotation(rotation);
			// One listener forwards this spanner's changes to the linked object; the other
			// forwards the linked object's changes back to this spanner.
			addPropertyChangeListener(new SpannerChangeSupport(linkedObject));
			linkedObject.addPropertyChangeListener(new SpannerChangeSupport(this));
			isInitialized = true;
		}
	}
	
	/**
	 * Removes every SpannerChangeSupport listener from both objects, not only the two that init
	 * added.
	 */
	public void clean()
	{
		if (linkedObject != null)
		{
			if (linkedObject.isInitialized)
			{
				linkedObject.clean();
			}
		
			PropertyChangeListener[] listeners =  linkedObject.getPropertyChangeListeners();
			for (PropertyChangeListener listener : listeners)
			{
				if (listener instanceof SpannerChangeSupport)
				{
					linkedObject.removePropertyChangeListener(listener);
				}
			}	
		}

		PropertyChangeListener[] listeners =  getPropertyChangeListeners();
		for (PropertyChangeListener listener : listeners)
		{
			if (listener instanceof SpannerChangeSupport)
			{
				removePropertyChangeListener(listener);
			}
		}
		
		removeRBSelection();
		isInitialized = false;
	}
	
	public void draw(Graphics g) throws Exception
	{
 		Graphics2D g2 = (Graphics2D)g;		 
		AffineTransform oTx = g2.getTransform();
		Shape originalClip = g2.getClip();
		
		// rotatedBounds is derived from this spanner's own boundary, rotated about its centre.
		int rotation = getPropertyValueInt("rotation");
		if (rotation != 0)
		{
			Rectangle area = getBoundary();
			AffineTransform t = AffineTransform.getRotateInstance(Math.toRadians(rotation), area.getCenterX(),area.getCenterY());
			rotatedBounds = new GeneralPath(area).createTransformedShape(t);
		}
		else
		{
			rotatedBounds = null;
		}
		
		int x = ProjectDefines.CanvasWidth;
		if (onRightPage)
		{
			x = -x;
		}
		
        // The linked object draws in its own page coordinates, and the translation by one canvas
        // width maps them onto this page. The transform and clip are restored afterwards.
        AffineTransform tx = AffineTransform.getTranslateInstance(x, 0);
		g2.transform(tx);
		if (linkedObject != null)
		{
			if (!linkedObject.isInitialized)
			{
				linkedObject.init(parent);
			}
			
			// Passes on the final-rendering mode so the linked object draws the same way this
			// spanner was asked to.
			linkedObject.drawAsFinal = drawAsFinal;
			linkedObject.draw(g2);
		}
		else
		{
			logger.debug("Spanned object is missing from: " + parentComponent.getName());
		}
		
		g2.setTransform(oTx);
		g2.setClip(originalClip);
	}
	
	//Resizing the spanner fires a change event that resizes the linked object as well.
	public void setObjectRect(Rectangle rect)
	{
		Rectangle old = getBoundary();
		setBoundary(rect);

		if (selection != null)
		{
			selection.deleteAnchors();
			selection.setBounds(rect);
			createAnchors();
		}
		// SpannerChangeSupport listens for this event name and repeats the resize on the linked
		// object, shifted by one canvas width.
		firePropertyChange("setObjectRect", old, rect);
		Builder.mainDialog.setProjectDirty();
	}
	
	//Corner anchors always; edge anchors for everything except stamps.
	private void createAnchors()
	{
		Rectangle r = getBoundary();
		// Anchors are numbered clockwise from the top middle: 1 top middle, 2 top right, 3 right
		// middle, and so on to 8 top left. The caller must have created selection first.
		selection.addAnchor(new Point(r.x, r.y), 8);
		selection.addAnchor(new Point(r.x + r.width, r.y), 2);
		selection.addAnchor(new Point(r.x + r.width, r.y +r.height), 4);
		selection.addAnchor(new Point(r.x,  r.y+r.height), 6);
		if (linkedObject != null &&  !(linkedObject instanceof StampObject))
		{
			selection.addAnchor(new Point(r.x + r.width/2, r.y), 1);
			selection.addAnchor(new Point(r.x + r.width, r.y +r.height/2), 3);
			selection.addAnchor(new Point(r.x + r.width/2, r.y+r.height), 5);
			selection.addAnchor(new Point(r.x, r.y + r.height/2), 7);
		}
	}
	public void setRotation(int r)
	{
		int old = getPropertyValueInt("rotation");
		setPropertyValueInt("rotation", r);
		if (selection != null)
		{
			selection.setRotation(r);
		}
		// The listener installed on this spanner forwards the new rotation to the linked object.
		firePropertyChange("rotation", old, r);
	}
	
	public void createRBSelection()
	{
		if (selection == null) 
		{
			int rotation = getPropertyValueInt("rotation");
			selection = new RBSelection(parent, getBoundary());
			if (rotation != 0)
			{
				selection.setRotation(rotation);
			}
			selection.addObserver(parent);
			// Text and line objects may be stretched freely; all other linked types keep their
			// aspect ratio while resized.
			if (linkedObject != null && (linkedObject instanceof TextObject || linkedObject instanceof LineObject))
			{
				selection.keepAspectRatio = false;
			}
			else
			{
				selection.keepAspectRatio = true;
			}
			createAnchors();
		}			
	}
	
	public void removeRBSelection() 
	{
		if (selection != null) 
		{
			selection.deleteObservers();
			selection.delete();
			selection = null;
		}
	}	
	
	public void setSelected(boolean newValue)
	{
		// Locked objects ignore the call, and the selection handles change only when the state
		// actually flips.
		if (!isLocked() && isSelected() != newValue)
		{
			super.setSelected(newValue);
			if (newValue)
			{
				createRBSelection();
			}
			else
			{
				removeRBSelection();
			}		
		}
	}
	
	public Element exportToXML(boolean exportRuntime) throws JDOMException
	{
		// Runtime exports leave spanners out by returning null; otherwise they are saved under the
		// "spanner" element.
		if (exportRuntime)
		{
			return null;
		}
		else
		{
			return super.exportToXML("spanner");
		}
	}
	
	public boolean validate(LogMessage lm)
	{
		boolean valid = true;
		// Validity comes from a fresh lookup, not from the cached linkedObject field.
		PageObject linkedObj = findLinkedObject();
		if (linkedObj == null)
		{
			lm.appendToMessage("<font color=\"red\">Spanned object is missing from the adjacent page.</font>");
			valid = false;
		}
		return valid;
	}
	
	public String toString() 
	{
		if (linkedObject != null)
		{
			return linkedObject.toString();
		}
		else
		{
			return "Linked object is missing.";
		}
	}
	
	/**
	 * Unlike draw, a missing linked object stops printing with a RenderException, after the
	 * transform has been restored.
	 */
	public void drawForPrint(Graphics g) throws Exception
	{
 		Graphics2D g2 = (Graphics2D)g;		 
		AffineTransform oTx = g2.getTransform();
		int x = ProjectDefines.CanvasWidth;
		if (onRightPage)
		{
			x = -x;
		}
        AffineTransform tx = AffineTransform.getTranslateInstance(x, 0);
		g2.transform(tx);
		if (linkedObject != null)
		{
			if (!linkedObject.isInitialized)
			{
				linkedObject.init(parent);
			}
			if (linkedObject.isInitialized)
			{
				linkedObject.drawForPrint(g2);
			}
			g2.setTransform(oTx);
		}
		else
		{
			logger.debug("Spanned object is missing from: " + parentComponent.getName());
			g2.setTransform(oTx);
			throw new RenderException("A problem was encountered while trying to render page spanning object. The linked object is missing.\nThe rendering process cannot continue.");
		}
	}
	
	public PageObject getLinkedObject()
	{
		return linkedObject;
	}
	
	/**
	 * One instance is installed per direction; otherObject is the object that receives the
	 * mirrored change.
	 */
	private class SpannerChangeSupport implements PropertyChangeListener
	{
		private final PageObject otherObject;
		
		public SpannerChangeSupport(PageObject pOtherObject)
		{
			otherObject = pOtherObject;
		}

		@Override
		public void propertyChange(PropertyChangeEvent evt)
		{
			ProjectComponent parentComponent = ((PageObject)evt.getSource()).getParentComponent();
			String propertyName = evt.getPropertyName(); 
			// contentEquals requires a non-null property name. The new boundary is moved onto the
			// other object's page before it is applied.
			if (propertyName.contentEquals("setBoundary"))
			{
				int x = getXShift(parentComponent);
				Rectangle r = (Rectangle)evt.getNewValue();
				r.translate(x,  0);
				otherObject.setBoundary(r);
			}
			else if (propertyName.contentEquals("setSelected"))
			{
				 otherObject.setSelected((Boolean)evt.getNewValue());
			}
			else if (propertyName.contentEquals("setObjectRect") && linkedObject != null && !(linkedObject instanceof GroupObject)) 
			{
				int x = getXShift(parentComponent);
				Rectangle r = (Rectangle)evt.getNewValue();
				r.translate(x,  0);
				otherObject.setObjectRect(r);
			}
			else if (propertyName.contentEquals("rotation"))
			{
				int rot = (Integer)evt.getNewValue();

				otherObject.setRotation(rot);
			}
		}
		/**
		 * When the receiver is this spanner, the event came from the linked object and the shift
		 * matches init. Otherwise it runs the opposite way. With onRightPage and width W, the
		 * linked object at W - 50 maps to -50 here, and the spanner moved to -60 maps to W - 60
		 * there.
		 */
		private int getXShift(ProjectComponent parentComponent)
		{
			int x = ProjectDefines.CanvasWidth;
			if (otherObject.equals(SpannerObject.this))
			{
				if (onRightPage)
				{
					x = -x;
				}
			}
			else
			{
				if (!onRightPage)
				{
					x = -x;
				}
			}
			
			return x;
		}
	}
}
