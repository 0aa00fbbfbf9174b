package com.gallarel.model;

import com.gallarel.util.LogMessage;

import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JPanel;

import org.jdom.Element;
import org.jdom.JDOMException;

/***
 * A PageObject whose operations do nothing; it exports
 * itself as a "default" element.
 *
 */
public class DefaultPageObject extends PageObject
{
    /**
     * This public ProjectComponent constructor is the one Category.duplicateCategory looks up by
     * reflection.
     */
    public DefaultPageObject(ProjectComponent parentComponent)
    {
        super(parentComponent);
    }

    public Element exportToXML(boolean exportRuntime) throws JDOMException
    {
        // The exportRuntime flag has no effect on this element.
        return super.exportToXML("default");
    }
    
    @Override
	public void init(JPanel panel) {
	}

	@Override
	public void clean() {
	}
	
	@Override
	public boolean validate(LogMessage lm) {
		// Always reports no problems, and adds nothing to the log.
		return true;
	} 

	/**
	 * Default implementation, to be overridden by sub-classes
	 */
	public void draw(Graphics g)
	{
	}
	
	@Override
	public void setObjectRect(Rectangle rect) {
	}

	@Override
	public void setRotation(int rotation) {
	}

	@Override
	public void drawForPrint(Graphics g) {
	}
}
