/*
 * Represents a video placed on a project page and manages a VideoComponent overlay on a
 * ProjectCanvas. init finds the file named by the "fileName" property in the project temp or
 * object folder and, if it exists, builds the component and attaches it at the object's boundary.
 * Selection state drives an RBSelection handle that setSelected creates or removes, and draw
 * outlines the object while it is selected. setObjectRect keeps the boundary, selection and
 * overlay in step, then re-renders and marks the project dirty. clean reverses init, and validate
 * reports file, format and placement problems into a LogMessage.
 */
package com.gallarel.model;

import com.gallarel.framework.Builder;
import com.gallarel.framework.ui.RBSelection;
import com.gallarel.renderer.ProjectCanvas;
import com.gallarel.renderer.ValidateProjectFile;
import com.gallarel.util.LogMessage;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JPanel;

import org.jdom.Element;
import org.jdom.JDOMException;

public class VideoObject extends PageObject 
{

    /**
     * Null until init finds the file; clean sets it back to null.
     */
    private VideoComponent videoComponent;
    /**
     * Subtracted from the height in setObjectRect; at 0 the overlay gets the full rectangle.
     */
    public final int controllerHt = 0;

    public VideoObject(ProjectComponent parentComponent)
	{
		super(parentComponent);
    }

    /**
     * Throws ClassCastException if p is not a ProjectCanvas.
     */
    public void init(JPanel p)
    {
    	if (isInitialized)
    		return;

    	if (drawAsFinal)
            return;

    	// Set before the file checks, so setXY and setObjectRect can render even when no video is
    	// attached.
    	parent = (ProjectCanvas)p;
    	
        // Start Player
        ProjectUtils pUtils  = ProjectUtils.getCurrentProject(parentComponent).projUtils;
        String path = "";
        // Modified objects read from the temp folder, unmodified ones from the object folder.
        if (modified)
        	path = pUtils.getProjectTempFolder();
        else
        	path = pUtils.getProjectObjectFolder();

      	String fileName = getPropertyValue("fileName");
        // These early returns leave isInitialized false, so a later init retries.
        if (fileName == null || fileName.length() == 0)
        	return;
        File file = new File(path, fileName);
        if (!file.exists())
        	return;

        // The controls are built before the overlay is attached at the boundary.
        videoComponent = new VideoComponent();
        videoComponent.setFile(file.getAbsolutePath());

        Rectangle r = getBoundary();
        videoComponent.addToComponent(parent, r);
        isInitialized = true;

	}

    private void eventToParent(MouseEvent e)
    {

    }


    /**
     * Keeps width and height; the overlay's bounds are not changed here, only in setObjectRect.
     */
    public void setXY(int x, int y)
    {
        Rectangle r = getBoundary();
        r.x = x;
        r.y = y;
        setBoundary(r);
        parent.render();
    }

    public void clean()
    {

    	// super.setSelected skips this class's lock check and selection handling, so the selection
    	// is removed explicitly next.
    	if (isInitialized)
    	{
            super.setSelected(false);
            removeRBSelection();          
            removeVideo();
            videoComponent = null;
            isInitialized = false;
    	}

    }

    public void removeVideo()
    {
        //If Video is running then stop it
        if (videoComponent != null)
          videoComponent.removeFromComponent();
    }


    /**
     * File checks always use the object folder, never the temp folder, and are skipped when
     * fileName is null; origFile is only the name part of "originalFile", or empty if that is
     * unset.
     */
    public boolean validate(LogMessage lm)
    {
        boolean valid = true;

        String filename = this.getPropertyValue("fileName");
        String f = getPropertyValue("originalFile");
        String origFile = "";
        if (f != null)
        {
            File oF = new File(f);
            origFile = oF.getName();
        }

        if (filename != null)
        {
            ProjectUtils pUtils  = ProjectUtils.getCurrentProject(parentComponent).projUtils;
            String path = pUtils.getProjectObjectFolder() + File.separator + filename;

            if (!ValidateProjectFile.checkFile(path))
            {
                lm.appendToMessage("Movie: " + origFile + " <font color=\"red\">Video File does not exist in project folder</font> ("+filename+")");
                valid = false;
            }
            else if (!ValidateProjectFile.validateVideoClip(path)){
                lm.appendToMessage("Movie: " + origFile + " <font color=\"red\"> Video format is unreadable or corrupted</font> ("+filename+")");
                valid = false;
            }
        }

        Rectangle r = getBoundary();
        if (ValidateProjectFile.checkBoundary(r))
        {
            lm.appendToMessage("Movie: " + origFile + " <font color=\"red\"> Video rectangle is partly or completely off the page</font> ("+filename+")");
            valid = false;
        }
        else if((r.y +r.height)> 540)
        {
            lm.appendToMessage("Movie: " + origFile + " <font color=\"red\"> Video rectangle is inside the navigation space.</font> ("+filename+")");
            valid = false;
        }

        return valid;
    }

    public void setParent(JPanel parent)
    {
        this.parent = (ProjectCanvas)parent;
    }


    public Element exportToXML(boolean exportRuntime) throws JDOMException
    {
      return super.exportToXML("video");
    }

    public void drawForPrint(Graphics g)
    {
    }

    //draw methods
    public void draw(Graphics g)
    {
        if (drawAsFinal)
        {
        }


        if (!drawAsFinal)
        {

            if (isSelected())
            {

                // Two outlines: dark gray 1 px outside the boundary, light gray 2 px outside. For
                // r = (10, 10, 100, 50) the dark one starts at (9, 9) with size 101x51.
                Rectangle r = getBoundary();
                g.setColor(Color.darkGray);
                g.drawRect(r.x-1,r.y-1,r.width+1,r.height+1);
                g.setColor(Color.lightGray);
                g.drawRect(r.x-2,r.y-2,r.width+3,r.height+3);
                selection.paint(g);


            }

         }
    }

    //hit test against the object's boundary
    public boolean containsPoint(Point p)
    {
        Rectangle rect = getBoundary();
        rect.height = rect.height - 0;
        // Rectangle.contains excludes the right and bottom edges: for (10, 10, 100, 50), (109, 59)
        // hits and (110, 59) misses.
        return rect.contains(p);
    }

    /**
     * Locked objects ignore changes, and handles are created or removed only when the state
     * actually flips, which avoids duplicates.
     */
    public void setSelected(boolean newValue)
    {
        if (isLocked())
            return;

        if (!(isSelected() == newValue) )
        {
            super.setSelected(newValue);

            if (newValue == true)
                createRBSelection();
            else
                removeRBSelection();
        }
    }

    public void setObjectRect(Rectangle rect) 
    {
        // Order: store the boundary, move the handles, notify listeners with old and new, resize
        // the overlay, re-render, then mark the project dirty.
        Rectangle old = getBoundary();
        setBoundary(rect);
        if (selection != null)
            selection.setBounds(rect);
        firePropertyChange("setObjectRect", old, rect);

        if (videoComponent != null)
            videoComponent.setBounds(rect.x,rect.y,rect.width,rect.height-this.controllerHt);
        parent.render();
        
        Builder.mainDialog.setProjectDirty();
    }


    public void setRotation(int r)
    {

    }

    public boolean isPlaying() 
    {
    	if (videoComponent != null && videoComponent.isPlaying())
    		return true;

      return false;
    }

    /**
     * Does nothing when init never attached a component.
     */
    public void stopVideo() 
    {
        if (videoComponent != null)
          videoComponent.stop();
    }

    public BufferedImage getImageAt(int frame)
    {
        BufferedImage bImage = null;
        ProjectUtils pUtils  = ProjectUtils.getCurrentProject(parentComponent).projUtils;
        String path = pUtils.getProjectObjectFolder();
        String fileName = getPropertyValue("fileName");
        if (fileName == null || fileName.length() == 0)
            return null;
        File file = new File(path, fileName);
        if (!file.exists())
            return null;

        return bImage;
    }

    public void createRBSelection() 
    {
        // Created once, with the canvas registered as observer, so it is told about handle
        // changes.
        if (selection == null) 
        {
            selection = new RBSelection(parent, getBoundary());
            selection.addObserver(parent);
        }
    }

    public void removeRBSelection() 
    {
        if (selection != null) 
        {
            // Observers are cleared and the field is set to null, so the next createRBSelection
            // builds a fresh selection.
            selection.deleteObservers();
            selection.delete();
            selection = null;
        }
    }

}
