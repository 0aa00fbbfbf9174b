package com.gallarel.model;

import com.gallarel.framework.Builder;
import com.gallarel.framework.ui.RBSelection;
import com.gallarel.geometry.Dimension2D;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.renderer.ProjectCanvas;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.LogMessage;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Utility;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.JPanel;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * This abstract class is implemented by each of the various type
 * of page objects that exist. The basic mechanism for a page object
 * is a set of properties which can be either specified by the user
 * or by default. Each property are stored as simple name, value pairs
 * which makes it relatively easy to manipulate. Each of the properites is
 * used to either determine the location and size of the page objects or
 * how they look once they are drawn.
 */
public abstract class PageObject implements ModelDefines {
    /**
     * An hashmap containing all the properties for this object;
     * the key is a string containing the property name and the data is
     * a string containing the property value. It is important to note that
     * all data is stored as strings in this hashmap. It is all converted
     * to it's needed type as necessary.
     */

    protected Map<String, String> properties;

    /**
     * Is this object locked and thus not able to be selected or moved.
     */
    protected boolean locked;

    /**
     * Is this object currently selected.
     */
    protected boolean selected;
    /**
     * This flag when set indicates that the object data has changed in some way
     */
    public boolean modified;
    //--------------------------------
    //Various error codes.
    /**
     * List of numeric error codes for various errors that can occur.
     */
    public static enum ErrorCodes {
        /**
         * No error has occured.
         */
        NOERROR,
        /** error code for a missing embedded file */
        MISSINGFILE,
        /** error code for a hi-res image file that goes missing after the object is added */
        MISSINGHIRESFILE,
        /** error code of a file which cannot be opened because it is corrupted */
        CORRUPTFILE,
        /** error code of a hi-res file which cannot be opened because it is corrupted */
        CORRUPTHIRESFILE,
        /** error code of a shape file which is missing */
        MISSINGSHAPEFILE,
        /** error code of a text file which is missing */
        MISSINGTEXTFILE,
        /** error code for text which exceeds its boundary */
        TEXTEXCEEDSBOUNDARY,
        /** error code for a missing font */
        MISSINGFONT
    }

    /**
     * All of the validate methods should set this value before they return
     * to indicate the error is not NOERROR (0). The default value is
     * set to always indicate no error.
     */
    public ErrorCodes validationCode = ErrorCodes.NOERROR;

    //--------------------------------

    protected boolean isInitialized;
    protected RBSelection selection;
    /**
     * This is the shapeobject after transformation; any rotation, scaling, or translation
     */
    protected Shape rotatedBounds;
    /**
     * One copy runner per object, created on the first copyHiresFile call; it stays null until
     * then.
     */
    protected CopyHiresImageThread copyHiresImageThread;
    // used when printing spanning objects to draw the final print output
    public boolean drawAsFinal = false;
    //--------------------------------
    //working variables.

    /**
     * This is a variable for handling the connection between the PageObject
     * which belongs to at most 1 page. This is how we link spanning objects
     * together as well as anything else we like.
     */
    protected ProjectComponent parentComponent;
    /**
     * This is a reference back to the canvas the object displays on.
     */
    public ProjectCanvas parent;
    /**
     * The <code>PropertyChangeSupport</code> instance used to fire property changes
     */
    protected PropertyChangeSupport propertyChangeSupport;
    //--------------------------------
    // Class data
    static Logger logger = Logger.getLogger(PageObject.class);

    /**
     * The PageObject parent constructor used to make sure that the page
     * object stores a pointer to the project component that contains all
     * the page objects. The fancy bit is that when a page object get moved
     * to a new page, the containing project component can be changed using this
     * variable.
     */
    public PageObject(ProjectComponent parentComponent) {
        //pointer to the project component
        this.parentComponent = parentComponent;
        //intialize the hashmap
        properties = new HashMap<String, String>();
        // mark the object as unselected
        selected = false;
        drawAsFinal = false;
        // Change support must exist before any setter fires an event, including setters called
        // from subclass constructors.
        setupChangeSupport();
    } //end parent constructor

    private void setupChangeSupport() {
        propertyChangeSupport = new PropertyChangeSupport(this);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(listener);
    }

    public PropertyChangeListener[] getPropertyChangeListeners() {
        return propertyChangeSupport.getPropertyChangeListeners();
    }

    public void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }

    /**
     * Add a new property to the page object.
     */
    public void addProperty(String key, String value) {
        properties.put(key, value);
    } //end addProperty

    /**
     * Remove a property from the properties map.
     */
    public void removeProperty(String key) {
        properties.remove(key);
    } //end removeProperty

    /**
     * Get the parent component for the page object.
     */
    public ProjectComponent getParentComponent() {
        return parentComponent;
    }

    /**
     * Set the parent component for the page object.
     */
    public void setParentComponent(ProjectComponent parentComponent) {
        this.parentComponent = parentComponent;
    }

    /**
     * This is a way to get printable (debugging or otherwise) content from the default page object. This looks into the
     * properties hashmap and prints the name and string value. We dont print nested page objects because they could get
     * quite messy.
     *
     * @return a string which represents the pageobject
     */

    public String toString() {
        StringBuilder strBuf = new StringBuilder();

        // An object without a "name" property prints "null" here.
        strBuf.append("\nPageObject: ").append(properties.get("name")).append("\n");
        strBuf.append(getClass().getName()).append('@').append(Integer.toHexString(hashCode()));
        strBuf.append("\nProperties:\n");
        String propStr = properties.toString();
        strBuf.append(propStr);
        strBuf.append("\nEnd PageObject ").append(properties.get("name")).append("\n");
        return (strBuf.toString());
    } //end toString

    /**
     * This function is used so that only 1 place in the program code needs to know what page objects are allowed and
     * which ones are not. When parsing the list of page objects in a project component, we have to call this function
     * in order to create the proper type of objects.
     *
     * @param pc        the project component which contains the page object.
     * @param poElement a JDOM Element representing the XML chunk which defined the page object we are constructing.
     */
    public static PageObject parsePageObject(ProjectComponent pc, Element poElement) throws JDOMException {
        PageObject po;

        //get the type of the object for processing
        String type = poElement.getAttributeValue("type");

        // The element must carry a type attribute. Names are matched ignoring case.
        if (type.equalsIgnoreCase("image")) {
            po = new ImageObject(pc);
        } else if (type.equalsIgnoreCase("video")) {
            po = new VideoObject(pc);
        } else if (type.equalsIgnoreCase("text")) {
            po = new TextObject(pc);
        } else if (type.equalsIgnoreCase("textArt")) {
            po = new TextArtObject(pc);
        } else if (type.equalsIgnoreCase("link")) {
            po = new LinkObject(pc);
        } else if (type.equalsIgnoreCase("shape")) {
            po = new ShapeObject(pc);
        } else if (type.equalsIgnoreCase("line")) {
            po = new LineObject(pc);
        } else if (type.equalsIgnoreCase("embellishment")) {
            po = new EmbellishObject(pc);
        } else if (type.equalsIgnoreCase("stamp")) {
            po = new StampObject(pc);
        } else if (type.equalsIgnoreCase("background")) {
            po = new BackgroundObject(pc);
        } else if (type.equalsIgnoreCase("group")) {
            po = new GroupObject(pc);
            // The nested page objects of a group are parsed before the group's own properties are
            // loaded.
            PageObject.parseGroupObject((GroupObject) po, pc, poElement);
        } else if (type.equalsIgnoreCase("calendar")) {
            po = new CalendarObject(pc);
        } else if (type.equalsIgnoreCase("paint")) {
            po = new PaintObject(pc);
        } else if (type.equalsIgnoreCase("spanner")) {
            po = new SpannerObject(pc);
        } else if (type.equalsIgnoreCase("pageNumber")) {
            po = new PageNumber(pc);
        } else {
            // An unknown type still loads, as a DefaultPageObject, so its properties are kept.
            po = new DefaultPageObject(pc);
        }

        // check for locked attribute
        if (poElement.getAttributeValue("locked") != null) {
            // Only "true", in any case, locks the object; any other text unlocks it. This runs
            // before the properties are loaded, so spannerId is not yet set, isSpanning() is
            // false, and the lock is not copied to a linked object during parsing.
            Boolean bLocked = Boolean.valueOf(poElement.getAttributeValue("locked"));
            po.setLocked(bLocked.booleanValue());
        }

        //iterate through all the  subelements in the element
        Iterator<?> i = poElement.getChildren().iterator();
        while (i.hasNext()) {
            //get the element name
            Element child = (Element) i.next();
            String childName = child.getName();
            // Nested pageObject children belong to a group and are handled by parseGroupObject, so
            // they are kept out of the property map.
            if (!childName.equalsIgnoreCase("pageObject")) {
                // this must be a name, value pair so lets
                // stuff it into the hashmap
                po.addProperty(child.getName(), child.getText());
            }
        } // end while

        return po;
    } //end parsePageObject

    /**
     * Parse a group object from the document for the given page
     */
    public static void parseGroupObject(GroupObject group, ProjectComponent pc, Element poElement) throws JDOMException {
        Iterator<?> i = poElement.getChildren("pageObject").iterator();
        while (i.hasNext()) {
            Element subElement = (Element) i.next();
            PageObject pageObject = PageObject.parsePageObject(pc, subElement);
            group.getGroupObjects().add(pageObject);
            // clean() runs on each child right after it is added to the group.
            pageObject.clean();
        }
    }
    //------------------------------------------
    // Methods to be implemented by the various type of Page Objects
    //------------------------------------------

    /**
     * Exports to XML all of the page object properties which all page objects inherit. This method will set the type
     * which is required for all page objects.
     *
     * @param type the type of object to be exported using the attribute <type>
     * @return A JDOM Element which contains all the information required to regenerate all of the properties of the
     * object.
     * @throws JDOMException A JDOM exception if any error in the JDOM build phase occurs
     */
    protected Element exportToXML(String type) throws JDOMException {
        // ensure that the background hires copy has completed before writing the object file
        if (copyHiresImageThread != null && copyHiresImageThread.isAlive()) {
            // The worker sets hiresFileName when its copy finishes, so waiting here lets that
            // property reach the XML below. An interrupt ends the wait early, and the export then
            // goes on without that value.
            try {
                copyHiresImageThread.join();
            } catch (InterruptedException e) {
                ;
            }
        }

        // An edited object keeps its working file in the temp folder; it is copied back over the
        // object folder copy before the XML refers to it. Clearing the flag afterwards means later
        // exports skip the copy until the object is modified again.
        if (modified) {
            copyObjectFileFromTempFolder();
            modified = false;
        }

        // create the element to hold the page object
        Element poElement = new Element("pageObject");
        //set the property attribute for the page object
        poElement.setAttribute("type", type);

        // handle the locked attribute
        if (isLocked()) {
            poElement.setAttribute("locked", Boolean.TRUE.toString());
        }

        // write each property to the xml document
        for (String key : properties.keySet()) {
            String value = properties.get(key);
            // Each property key becomes an element name, so keys must be legal XML names, or JDOM
            // throws while building the element. Element order follows HashMap iteration, and
            // parsePageObject reads the properties back in any order.
            Element propertyElement = new Element(key);
            propertyElement.setText(value);
            poElement.addContent(propertyElement);
        }

        // return the pageobject element for further processing
        return (poElement);
    } //end exportToXML

    /**
     * This method is to be used to initialize or reinitlalize the object for display after the scalefactor has changed.
     * This method is used for objects which have data that needs to be recalculated when the scalefactor changes.
     */
    public abstract void init(JPanel master) throws Exception;

    /**
     * This method is overriden for each class which extends page object.
     */
    public abstract Element exportToXML(boolean asFinal) throws JDOMException;

    //=========================================================
    //Object drawing methods.
    //========================================================

    /**
     * This method should be implemented to completely take care of drawing the page object on the canvas it is assigned
     * to.
     */
    public abstract void draw(Graphics g) throws Exception;

    /**
     * This method should be implemented to completely take care of painting the page object on the printable graphics
     * context it is assigned to. It should be the same as draw() except that it is setup to deal with high-res objects.
     */
    public abstract void drawForPrint(Graphics g) throws Exception;

    /**
     * This method should be implemented to null out all resources and other objects which would be pointed.
     */
    public abstract void clean();

    /**
     * this method is called after a page object has been successfully decoded from a file. We need to validate all the
     * properties have been decoded properly and check the object data for integrity. If the pagedata is not intact, we
     * remove it.
     */
    public abstract boolean validate(LogMessage message);

//==================================

    /**
     * Recomputes the rotated bounds from the boundary and the "rotation" property;
     * clears them when the object is not rotated.
     */
    public void resetRotatedBounds() {
        int rotation = getPropertyValueInt("rotation");
        if (rotation != 0) {
            Rectangle r = getBoundary();
            // The rotation is in degrees about the centre, found with integer division. For r =
            // (10, 20, 101, 50) the centre is (60, 45). A rotation of 0 clears rotatedBounds, and
            // hit tests and the outline then use the plain boundary.
            AffineTransform t = AffineTransform.getRotateInstance(Math.toRadians(rotation),
                    r.x + r.width / 2, r.y + r.height / 2);
            rotatedBounds = (new GeneralPath(r)).createTransformedShape(t);
        } else {
            rotatedBounds = null;
        }
    }

    //----------------

    /**
     * Checks if the image size will grow too large when resized or repositioned
     *
     * @param newBounds the new object bounds
     * @param subRect   the subrect being used to crop the image
     * @return false if the image will go too large, otherwise true
     */
    public boolean checkImageGrowth(Rectangle newBounds, Rectangle subRect) {
        boolean growIsOK = true;

        // get the hires size which we'll use to compute the grow factor
        int hiResWidth = 0;
        int hiResHeight = 0;

        if (getPropertyValue("hires_Width") != null) {
            // A stored hires_Width is trusted as it is; if hires_Height is absent it reads as 0.
            hiResWidth = getPropertyValueInt("hires_Width");
            hiResHeight = getPropertyValueInt("hires_Height");
        } else {
            // we're only interested in image-based objects
            if (!(this instanceof ImageObject)
                    && !(this instanceof EmbellishObject)
                    && !(this instanceof StampObject)
                    && !(this instanceof ShapeObject)) {
                return growIsOK;
            }
            // we need to find the size of the hires copy of the image
            ProjectUtils pUtils = ProjectUtils.getCurrentProject(parentComponent).projUtils;
            String path = pUtils.getProjectObjectFolder();
            String pFileName = getPropertyValue("hiresFileName");
            File imageFile = null;
            if (pFileName != null && isFolderEntry(pFileName)) {
                imageFile = new File(path, pFileName);
            }
            if (imageFile == null || !imageFile.exists()) {
                String localFile = getPropertyValue("fileName");
                if (localFile != null && isFolderEntry(localFile)) {
                    imageFile = new File(path, localFile);
                }
            }

            // A tiled fill, or a missing hires and local file, returns before any size check, so
            // such objects always pass.
            if (imageFile != null && imageFile.exists() && !getPropertyValueBoolean("tileFill")) {
                // get the image size
                try {
                    Dimension dim = ImageToolKit.getImageSize(imageFile.getAbsolutePath());
                    if (dim != null) {
                        hiResWidth = dim.width;
                        hiResHeight = dim.height;
                        // Only ImageObject caches the measured size, so other image-based types
                        // read the file again on every call.
                        if (this instanceof ImageObject) {
                            setPropertyValueInt("hires_Width", dim.width);
                            setPropertyValueInt("hires_Height", dim.height);
                        }
                    }
                } catch (Exception e) {
                    // do nothing; we cant get the file info
                }
            } else {
                return growIsOK;
            }
        }

        // we found something, now compute the grow factor
        float scale = ProjectDefines.getScaleFactor(ProjectDefines.X_AXIS);
        // The hires pixel size times the scale factor gives the largest allowed on-screen size. If
        // the factor were 0.5, a 2000x1000 hires image would allow at most 1000x500.
        float maxLoResWidth = hiResWidth * scale;
        float maxLoResHeight = hiResHeight * scale;

        float unCroppedWidth;
        float unCroppedHeight;

        if (this instanceof ImageObject && ((ImageObject) this).getCurrentImage() != null) {
            // put the uncropped image size into the variables for checking
            if (subRect == null) {
                subRect = getSubRect();
            }
            // The size is scaled up from the cropped area to the whole image. A current image 800
            // wide, shown 400 wide with a subrect 200 wide, counts as 1600 wide.
            unCroppedWidth = (float) (((ImageObject) this).getCurrentImage().getWidth() * newBounds.width) / subRect.width;
            unCroppedHeight = (float) (((ImageObject) this).getCurrentImage().getHeight() * newBounds.height) / subRect.height;
        } else {
            unCroppedWidth = newBounds.width;
            unCroppedHeight = newBounds.height;
        }

        // Either axis going past its limit is enough to refuse the growth.
        if (unCroppedWidth > maxLoResWidth || unCroppedHeight > maxLoResHeight) {
            growIsOK = false;
        }
        return growIsOK;
    }

    /**
     * Gets the scale value of the image by which it would grow based on the new bounds
     *
     * @param newBounds the new object bounds
     * @param subRect   the subRect being used to crop the image
     * @return the current scale of the image
     */
    public Dimension2D.Double getImageGrowth(Rectangle newBounds, Rectangle subRect) {
        Dimension2D.Double growScale = new Dimension2D.Double(1, 1);

        // get the hires size which we'll use to compute the grow factor
        int hiResWidth = 0;
        int hiResHeight = 0;

        if (getPropertyValue("hires_Width") != null) {
            hiResWidth = getPropertyValueInt("hires_Width");
            hiResHeight = getPropertyValueInt("hires_Height");
        } else {
            // we're only interested in image-based objects
            if (!(this instanceof ImageObject)
                    && !(this instanceof EmbellishObject)
                    && !(this instanceof StampObject)
                    && !(this instanceof ShapeObject)) {
                return growScale;
            }
            // we need to find the size of the hires copy of the image
            ProjectUtils pUtils = ProjectUtils.getCurrentProject(parentComponent).projUtils;
            String path = pUtils.getProjectObjectFolder();
            String pFileName = getPropertyValue("hiresFileName");
            File imageFile = null;
            if (pFileName != null && isFolderEntry(pFileName)) {
                imageFile = new File(path, pFileName);
            }
            if (imageFile == null || !imageFile.exists()) {
                String localFile = getPropertyValue("fileName");
                if (localFile != null && isFolderEntry(localFile)) {
                    imageFile = new File(path, localFile);
                }
            }

            if (imageFile != null && imageFile.exists() && !getPropertyValueBoolean("tileFill")) {
                // get the image size
                try {
                    Dimension dim = ImageToolKit.getImageSize(imageFile.getAbsolutePath());
                    if (dim != null) {
                        hiResWidth = dim.width;
                        hiResHeight = dim.height;
                        if (this instanceof ImageObject) {
                            setPropertyValueInt("hires_Width", dim.width);
                            setPropertyValueInt("hires_Height", dim.height);
                        }
                    }
                } catch (Exception e) {
                    // do nothing; we cant get the file info
                }
            } else {
                return growScale;
            }
        }

        // we found something, now compute the grow factor
        float scale = ProjectDefines.getScaleFactor(ProjectDefines.X_AXIS);
        float maxLoResWidth = hiResWidth * scale;
        float maxLoResHeight = hiResHeight * scale;

        float unCroppedWidth;
        float unCroppedHeight;

        if (this instanceof ImageObject && ((ImageObject) this).getCurrentImage() != null) {
            // put the uncropped image size into the variables for checking
            if (subRect == null) {
                subRect = getSubRect();
            }

            unCroppedWidth = (float) (((ImageObject) this).getCurrentImage().getWidth() * newBounds.width) / subRect.width;
            unCroppedHeight = (float) (((ImageObject) this).getCurrentImage().getHeight() * newBounds.height) / subRect.height;

        } else {
            unCroppedWidth = newBounds.width;
            unCroppedHeight = newBounds.height;
        }

        if (unCroppedWidth > maxLoResWidth || unCroppedHeight > maxLoResHeight) {
            // Both ratios are set even when only one axis is past its limit, so one of them can be
            // below 1. An uncropped 1500x400 against a limit of 1000x500 gives (1.5, 0.8).
            // Otherwise the result stays (1, 1).
            growScale.setSize((double) unCroppedWidth / maxLoResWidth, (double) unCroppedHeight / maxLoResHeight);
        }
        return growScale;
    }

    /**
     * Sets the bounds of the object.
     */
    public abstract void setObjectRect(Rectangle rect);

    /**
     * Get the property as a String.
     *
     * @param key the name of the property to use
     * @return a String containing the value of the property
     */
    public String getPropertyValue(String key) {
        return (properties.get(key));
    } //end getPropertyValue

    /**
     * Sets the property specified by key to the value as a String
     *
     * @param key   the property to change
     * @param value the value of the property to be changed
     */
    public void setPropertyValue(String key, String value) {
        // A null key or value is ignored, so a property cannot be cleared by setting it to null;
        // removeProperty does that.
        if (key == null || value == null) {
            return;
        }
        properties.put(key, (value));
    } //end setPropertyValue

    /**
     * Get the property as an "int". This is used for property values which are numeric.
     *
     * @param key the name of the property to use
     * @return the property as an integer
     */
    public int getPropertyValueInt(String key) {
        // Text that is not a plain integer is parsed as a double and truncated toward zero, so
        // "12.7" gives 12 and "-3.9" gives -3. Text that is neither number gives 0, as does a
        // missing key. A value beyond int range is clamped by the cast, so "3000000000" gives
        // Integer.MAX_VALUE.
        try {
            String val = properties.get(key);
            if (val == null) {
                val = "0";
            }
            return (Integer.parseInt(val));
        } catch (java.lang.NumberFormatException e) {
            double d = getPropertyValueDouble(key);
            logger.debug("Checking if " + key + " int is double: " + d);
            return ((int) d);
        }
    } //end getPropertyValueInt

    /**
     * Sets the property of the key to the specified int value
     *
     * @param key   the property to change
     * @param value the interger value of the property to change
     */

    public void setPropertyValueInt(String key, int value) {
        if (key == null) {
            return;
        }
        properties.put(key, Integer.toString(value));
    } //end setPropertyValueInt

    /**
     * Get the property as a boolean.
     *
     * @param key the name of the property to use
     * @return true or false
     */
    public boolean getPropertyValueBoolean(String key) {
        // A missing key or any text other than "true", in any case, reads as false.
        Boolean b = Boolean.valueOf(properties.get(key));
        return b.booleanValue();
    } //end getPropertyValueBoolean

    /**
     * Sets the property specified by the key to the boolean value
     *
     * @param key   the property to change
     * @param value the boolean value of the property
     */
    public void setPropertyValueBoolean(String key, boolean value) {
        if (key == null) {
            return;
        }
        Boolean b = value;
        properties.put(key, b.toString());
    } //end setPropertyValueBoolean

    /**
     * Get the property as a double.
     *
     * @param key the name of the property to use
     * @return a double containing the property
     */
    public double getPropertyValueDouble(String key) {
        try {
            String val = properties.get(key);
            if (val == null) {
                val = "0.0";
            }
            return (Double.parseDouble(val));
        } catch (java.lang.NumberFormatException e) {
            // Unparsable text reads as 0.0, the same as a missing key.
            return 0.0;
        }
    } //end getPropertyValueDouble

    /**
     * Sets the property specified by the key to the double value.
     *
     * @param key   the property to change
     * @param value the double value of the property
     */
    public void setPropertyValueDouble(String key, double value) {
        if (key == null) {
            return;
        }
        properties.put(key, Double.toString(value));
    } //end setPropertyValueDouble

    /**
     * Returns whether or not this page object has been initialized
     *
     * @return true if the page objects has been initialized
     */
    public boolean isInitialized() {
        return isInitialized;
    }

    /**
     * @return true if this object is spanning
     */
    public boolean isSpanning() {
        // Any stored spannerId counts as spanning, even one that findLinkedObject will not link,
        // such as "0".
        String id = getPropertyValue("spannerId");
        return (id != null);
    }

    /**
     * Given a spanning object, it finds the object which it is linked to
     *
     * @return the linked Object
     */
    public PageObject findLinkedObject() {
        PageObject linkedObj = null;

        if (parentComponent != null) {
            // spannable objects must be in a spread
            // see if we can find the object in the facing page first
            ProjectComponent priorPage = parentComponent.getPriorSibling();
            // The prior sibling is searched first, and the next sibling only when nothing is found
            // there. The object's own page is never searched.
            if (priorPage != null) {
                linkedObj = findLinkedObject(priorPage);
                if (linkedObj == null) {
                    ProjectComponent nextPage = parentComponent.getNextSibling();
                    if (nextPage != null) {
                        linkedObj = findLinkedObject(nextPage);
                    }
                }
            } else {
                ProjectComponent nextPage = parentComponent.getNextSibling();
                if (nextPage != null) {
                    linkedObj = findLinkedObject(nextPage);
                }
            }
        }
        return linkedObj;
    }


    public PageObject findLinkedObject(ProjectComponent page) {
        PageObject linkedObj = null;
        int id = getPropertyValueInt("spannerId");

        // An id of 0 or less, including a missing or unparsable spannerId, never links. The first
        // object on the page with the same id is returned.
        if (id > 0) {
            for (Object obj : page.getPageObjects()) {
                PageObject nextObj = (PageObject) obj;
                int objID = nextObj.getPropertyValueInt("spannerId");
                if (objID == id) {
                    linkedObj = nextObj;
                    break;
                }
            }
        }
        return linkedObj;
    }


    public class CopyHiresImageThread implements Runnable {
        File origFile;
        volatile Thread thread;

        public void setOrigFile(File pOrigFile) {
            // A copy already running for this object is waited for before its source is replaced,
            // so one object never has two copies in flight. The caller blocks until then.
            if (isAlive()) {
                try {
                    join();
                } catch (InterruptedException e) {
                    ;
                }
            }

            origFile = pOrigFile;
        }

        public void start() {
            thread = new Thread(this);
            thread.start();
        }

        public void join() throws InterruptedException {
            Thread t = thread;
            if (t != null)
                t.join();
        }

        public boolean isAlive() {
            Thread t = thread;
            return t != null ? t.isAlive() : false;
        }

        public void run() {
            try {
                logger.debug("Preparing to copy hires files in worker thread...");
                String objFolder = Builder.mainDialog.getCommander().getProject().projUtils.getProjectObjectFolder();

                // A new name is generated in the object folder and the original extension is kept,
                // so the copy never overwrites an existing object file.
                File hiresFile = new File(FileUtils.generateFilename(objFolder,
                        FileUtils.getExtension(origFile.getName())));

                logger.debug("Copying " + origFile.getAbsolutePath() + " to objects dir...");
                FileUtils.copyFile(origFile, hiresFile, false);
                String hiresName = hiresFile.getName();
                logger.debug("Done copying.");

                if (hiresName != null) {
                    logger.debug("Setting object hiresname property value to " + hiresName);
                    setPropertyValue("hiresFileName", hiresName);

                    // update the used background entry to point at the hires copy
                    if (PageObject.this instanceof BackgroundObject
                            || PageObject.this instanceof ShapeObject) {
                        String original = origFile.getPath();

                        String hash = null;
                        if (original != null) hash = ProjectUtils.getUsedBackground(original);

                        logger.debug("Background: " + origFile.getName() + ", use local: " + hash);

                        if (hash != null) {
                            String[] hashes = Utility.toArray(hash);
                            // The used-background entry is re-pointed at the hires copy only when
                            // it holds exactly one value; an entry with more values is left as it
                            // is.
                            if (hashes.length == 1) {
                                ProjectUtils.removeUsedBackground(original);
                                ProjectUtils.putUsedBackground(original, hashes[0], hiresName);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ErrorHandler.logError(ex);
            } finally {
                // Clearing the thread in finally makes isAlive() false after both success and
                // failure, so exportToXML and setOrigFile do not wait on a finished copy.
                thread = null;
            }
        }
    }

    /**
     * Is this node currently selected.
     *
     * @return true if this node is selected
     */
    public boolean isSelected() {
        // Both the flag and a selection object are needed, so setSelected(true) alone does not
        // make this return true.
        return (selected && selection != null);
    }

    /**
     * Set the current page object to be selected or not.
     *
     * @param selected if true, then this object will be drawn as
     *                 being selected or false to be drawn as unselected.
     */
    public void setSelected(boolean selected) {
        boolean old = this.selected;
        this.selected = selected;
        // PropertyChangeSupport sends no event when the old and new values are equal, so selecting
        // an object that is already selected notifies no one.
        firePropertyChange("setSelected", old, selected);
    }

    /**
     * Returns whether or not this page object is locked
     *
     * @return true if the page object is locked
     */
    public boolean isLocked() {
        return locked;
    }

    /**
     * Sets the locked flag for this object If the object is spanning, then set the flag for the linked object also.
     *
     * @param locked true if object is locked
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
        if (isSpanning()) {
            PageObject linked = findLinkedObject();
            if (linked != null) {
                // The field is set directly rather than through setLocked, so the linked object
                // does not search back and set this object again.
                linked.locked = locked;
            }
        }
    }

    /**
     * If the initialization flag is set to true, this tells a page object that it is initialized and PageObject init
     * method will not be called during draw().
     *
     * @param set
     */
    public void setInitFlag(boolean set) {
        isInitialized = set;
    }

    /**
     * Find the bounding rectangle for the page object.
     */
    public Rectangle getBoundary() {
        Rectangle r = new Rectangle();

        r.x = getPropertyValueInt("startX");
        r.y = getPropertyValueInt("startY");
        r.width = getPropertyValueInt("width");
        r.height = getPropertyValueInt("height");

        return (r);
    } //end getBoundary

    //~ Getters and setters ...................................................................................................

    public Rectangle getRotatedBounds() {
        if (rotatedBounds != null) {
            // This is the axis-aligned box that encloses the rotated shape. A 100x50 boundary
            // rotated 90 degrees gives a 50x100 box around the same centre.
            return rotatedBounds.getBounds();
        } else {
            return getBoundary();
        }
    }

    /**
     * Set the boundary of the object on the page (note that this is before the object is rotated). Obviously this
     * setting is used as the starting point for the rotation to occur.
     */
    public void setBoundary(Rectangle r) {
        Rectangle oldRect = getBoundary();

        setPropertyValueInt("startX", r.x);
        setPropertyValueInt("startY", r.y);
        setPropertyValueInt("width", r.width);
        setPropertyValueInt("height", r.height);

        // Listeners get the caller's rectangle as the new value. No event is sent when the
        // rectangle equals the old boundary.
        firePropertyChange("setBoundary", oldRect, r);
    } //end setBoundary


    //----------------------------------------------

    /**
     * Gets the amount by which the object must be shifted on the X axis to exist on the facing page.
     *
     * @return the amount by which the object must be shift on the X axis.
     */
    public int getSpanningXShift() {
        int x = ProjectDefines.CanvasWidth;
        // see which page number we're on in the spread
        ProjectComponent[] pages = Builder.mainDialog.getCanvas().getPageSpread();
        ProjectComponent facingPage;
        // The facing page is pages[0] unless that slot is empty or is this object's own page;
        // otherwise it is pages[1].
        if (pages[0] != null && pages[0] != this.parentComponent) {
            facingPage = pages[0];
        } else {
            facingPage = pages[1];
        }

        // A facing page in slot 1 gives a shift of minus CanvasWidth; a facing page in slot 0
        // gives plus CanvasWidth.
        if (facingPage == pages[1]) {
            // shift to the left
            x = -x;
        }
        return x;
    }

    /**
     * Set the subrect used to crop the object; an empty or null rectangle removes it.
     */
    public void setSubRect(Rectangle r) {
        // A null rectangle, or one with zero or negative width or height, removes the flag and all
        // four coordinates together.
        if (r != null && r.width > 0 && r.height > 0) {
            setPropertyValueBoolean("SubImage", true);
            setPropertyValueInt("sX", r.x);
            setPropertyValueInt("sY", r.y);
            setPropertyValueInt("sW", r.width);
            setPropertyValueInt("sH", r.height);
        } else {
            removeProperty("SubImage");
            removeProperty("sX");
            removeProperty("sY");
            removeProperty("sW");
            removeProperty("sH");
        }
    }

    /**
     * Get the subrect for the object
     */
    public Rectangle getSubRect() {
        Rectangle r = new Rectangle();

        r.x = getPropertyValueInt("sX");
        r.y = getPropertyValueInt("sY");
        r.width = getPropertyValueInt("sW");
        r.height = getPropertyValueInt("sH");

        return (r);
    }

    public boolean hasSubRect() {
        // The flag alone is not enough; sW and sH must be present as well. getSubRect returns 0
        // for any coordinate that is missing.
        return (getPropertyValueBoolean("SubImage") && getPropertyValue("sW") != null && getPropertyValue("sH") != null);
    }

    /**
     * Yank the x,y location of the page object from the properties and stick it into the point for returning.
     */
    public Point getPosition() {
        Point p = new Point();

        p.x = getPropertyValueInt("startX");
        p.y = getPropertyValueInt("startY");

        return (p);
    } //end getPosition

    /**
     * Set the x,y location of the page object.
     */
    public void setPosition(Point p) {
        // Unlike setBoundary, moving the object this way sends no property change.
        setPropertyValueInt("startX", p.x);
        setPropertyValueInt("startY", p.y);
    } //end setPosition

    /**
     * Does this object contain the specified point within it's boundary, taking rotation into account
     *
     * @return true if the page object contains the specified point.
     */
    public boolean containsPoint(Point p) {
        boolean contained = this.getBoundary().contains(p);
        if (rotatedBounds != null) {
            // When the object is rotated, the rotated shape replaces the plain boundary test, so
            // points in the corners of the unrotated box miss.
            contained = rotatedBounds.contains(p);
        }

        if (!contained && isSelected()) {
            // A selected object also claims points on its selection anchors, even outside its
            // bounds, so the anchors stay draggable.
            contained = selection.getAnchor(p) != null;
        }

        return contained;
    } //end containsPoint

    /**
     * Finds if this object intersects at all with this rectangle.
     */
    public boolean intersects(Rectangle r) {
        if (rotatedBounds != null) {
            return rotatedBounds.intersects(r);
        } else {
            return r.intersects(this.getBoundary());
        }
    }

    public abstract void setRotation(int rotation);

    public RBSelection getSelection() {
        return selection;
    }

    public CopyHiresImageThread getHiResImageThread() {
        return copyHiresImageThread;
    }

    public void drawOutline(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        g.setColor(Color.GRAY);

        //save the old stroke for restoration.
        Stroke oldStroke = g2.getStroke();

        //create a new Stroke object which will allow us to draw the line in
        //a dotted line style.
        float dotted[] = {1, 2};
        Stroke stroke = new BasicStroke(1.0f, BasicStroke.CAP_BUTT,
                BasicStroke.JOIN_MITER, 10.0f, dotted, 0.0f);
        // The stroke draws 1 unit on and 2 units off.
        g2.setStroke(stroke);
        if (rotatedBounds != null) {
            g2.draw(rotatedBounds);
        } else {
            Rectangle rect = this.getBoundary();
            g.drawRect(rect.x, rect.y, rect.width, rect.height);
        }
        // Only the stroke is restored; the graphics context is left set to gray.
        g2.setStroke(oldStroke);
    }

    /**
     * Copies the object file (from the object folder, or else the temp folder) to the same name in the temp folder
     * so it can be edited. The copy is skipped if the object is already modified.
     */

    public File prepareObjectFileForEdit() {
        File editFile = null;
        String fileName = getPropertyValue("fileName");
        // Only names that stay inside the folder are resolved, so the edit copy cannot point
        // outside the project folders.
        if (fileName != null && isFolderEntry(fileName)) {
            ProjectUtils pUtils = ProjectUtils.getCurrentProject(parentComponent).projUtils;
            File fromFile = new File(pUtils.getProjectObjectFolder(), fileName);
            if (!fromFile.exists())
                fromFile = new File(pUtils.getProjectTempFolder(), fileName);
            if (fromFile.exists()) {
                editFile = new File(pUtils.getProjectTempFolder(), fileName);
                // A modified object already has its working copy in the temp folder, and that copy
                // is kept rather than overwritten. The result is null when the file is in neither
                // folder.
                if (!modified) {
                    FileUtils.copyFile(fromFile, editFile);
                }
            }
        }
        return editFile;
    }

    public void copyObjectFileFromTempFolder() {
        String fileName = getPropertyValue("fileName");
        if (fileName != null && isFolderEntry(fileName)) {
            ProjectUtils pUtils = ProjectUtils.getCurrentProject(parentComponent).projUtils;
            File tmpFile = new File(pUtils.getProjectTempFolder(), fileName);
            File realFile = new File(pUtils.getProjectObjectFolder(), fileName);
            // The object folder file is overwritten with the temp copy under the same name.
            FileUtils.copyFile(tmpFile, realFile);
        }
    }

    public void copyPropertiesTo(PageObject pageObj) {
        for (String key : properties.keySet()) {
            String value = properties.get(key);
            // Keys the target already has and this object lacks are kept; keys in both are
            // overwritten.
            pageObj.setPropertyValue(key, value);
        }
    }

    public Set<String> getPropertyKeys() {
        // This is the map's live key view, so removing a key through it removes the property.
        return properties.keySet();
    }

    public void clearProperties() {
        properties.clear();
    }

    public BufferedImage getPrintImage(String pFileName) throws Exception {
        BufferedImage printImage = null;
        ProjectUtils pUtils = ProjectUtils.getCurrentProject(parentComponent).projUtils;
        String path = pUtils.getProjectObjectFolder();
        File imageFile = null;

        if (pFileName != null && isFolderEntry(pFileName)) {
            imageFile = new File(path, pFileName);
        }
        // If the requested file is missing, the object's own fileName is tried next; the result is
        // null when neither exists.
        if (imageFile == null || !imageFile.exists()) {
            String localFile = getPropertyValue("fileName");
            if (localFile != null && isFolderEntry(localFile)) {
                imageFile = new File(path, localFile);
            }
        }

        if (imageFile != null && imageFile.exists()) {
            printImage = ImageToolKit.loadImage(imageFile.getAbsolutePath(), 2, false);
        }

        return printImage;
    }

    public void copyHiresFile(File pOrigFile) {
        if (copyHiresImageThread == null)
            copyHiresImageThread = new CopyHiresImageThread();

        // One runner is reused per object. setOrigFile may block here until an earlier copy ends,
        // and a new Thread is then started for this file.
        copyHiresImageThread.setOrigFile(pOrigFile);
        copyHiresImageThread.start();
    }

    /**
     * Returns true if the given name denotes an entry within a folder,
     * i.e. it has no root and does not lead above the folder.
     */
    private static boolean isFolderEntry(String name) {
        try {
            // Normalizing first collapses inner "..", so "a/../b" becomes "b" and is accepted,
            // while "../b" still starts with ".." and is rejected. A name with a root, such as
            // "/b", is rejected as well, and so is a string the platform cannot turn into a path.
            Path p = Paths.get(name).normalize();
            return p.getRoot() == null && !p.isAbsolute() && !p.startsWith("..");
        } catch (InvalidPathException e) {
            return false;
        }
    }


} //end PageObject
