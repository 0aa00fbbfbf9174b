package com.gallarel.model;

import com.gallarel.renderer.ValidateProjectFile;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.LogMessage;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;

public class Category
	extends com.gallarel.model.ProjectComponent
	implements com.gallarel.model.ModelDefines
{

    public Category()
    {
        super();
    }
    
    /***
     * Create the cat and set its name
     */
    public Category(String name)
    {
        super(name);
    }

    public Category(ProjectComponent parent)
    {
        super(parent);
    }

    public Category(String name,ProjectComponent parent,boolean enabled)
    {
        super(name,parent,enabled);
    }
    
    /***
     * Get the category object from the element
     * parse recursively.
     * @throws JDOMException 
     */
    public static Category parseCategory(Element catElement,ProjectComponent parent) throws JDOMException
    {
        // The parent is set before parsing so that pages, templates and nested categories parsed
        // below can receive this category as their parent.
        Category category = new Category(parent);
        com.gallarel.model.ProjectComponent.parseComponent(catElement,category);
        
        Iterator i = catElement.getChildren().iterator();
        
        // Children keep their document order. Element names are matched without regard to case,
        // and any other element name is skipped without an error.
        while (i.hasNext())
        {
            Element element = (Element)i.next();
            
            if (element.getName().equalsIgnoreCase("category"))
            {
                // Nested categories recurse to any depth, and each one is attached to this
                // category.
                Category subCat = parseCategory(element,category);
                category.addSubComponent(subCat);
            }
            else if (element.getName().equalsIgnoreCase("page"))
            {
                Page page = Page.parsePage(element,category);
                category.addSubComponent(page);
                
                // add this page id into the project's table of page ids
                String id = page.getPropertyValue("id");
                // Only pages that have an "id" property are registered in the project's page id
                // table. Pages without one are still added as sub-components.
                if (id != null)
                    ProjectUtils.getCurrentProject(parent).addToPageIdTable(id);
            }
            else if (element.getName().equalsIgnoreCase("pageTemplate"))
            {
                PageTemplate pt = PageTemplate.parsePageTemplate(element,category);
                category.addSubComponent(pt);
            }
        }
        return category;
    }

    
    public Element exportToXML(boolean exportRuntime) throws JDOMException
    {
        return super.exportToXML("category",exportRuntime);  
    }

    
    /**
     * Create and return a new category object. The new category object
     *    is a duplicate copy of this one.  All pageobjects are duplicated as well
     * Note that the parent reference is not copied.  The new cat must be added
     *    as a subcomponent to some other project component to establish the hierarchy
     */
    public Category duplicateCategory()
    {
        // Only the name, flags, properties and page objects are copied. Sub-components, such as
        // nested categories and pages, are not carried over.
        Category category = new Category();
        
        // copy name
        category.setName(getName());
        category.setEnabled(isEnabled());
        category.setFlagged(isFlagged());
        category.setHasOverlay(hasOverlay());
        
        // copy properties
        Enumeration<String> keysEnum = properties.keys();
        
        while (keysEnum.hasMoreElements())
        {
            String key = keysEnum.nextElement();
            String value = properties.get(key);
            category.setPropertyValue(key, value);
        }
        
        // copy the pageObjects
        List<PageObject> list = getPageObjects();
        
        if (list != null)
        {
            // set up constructor params
            @SuppressWarnings("rawtypes")
            Class[] parameterTypes = new Class[]{ProjectComponent.class};
            // constructor arg is the new category
            Object[] initargs = new Object[]{category};
            // Each page object is rebuilt through its own class's public constructor that takes a
            // ProjectComponent. A class without that constructor throws here.
            Constructor<? extends com.gallarel.model.PageObject> constructor;
            PageObject obj,newObj;
        
            // create a new instance of each pageObject's own class
            Iterator<PageObject> iter = list.iterator();
            
            while (iter.hasNext())
            {
                obj = iter.next();
            
	            try
	            {    	
	                constructor = obj.getClass().getConstructor(parameterTypes);
	                newObj = constructor.newInstance(initargs);
	        
	                if (newObj != null)
	                {
	                    obj.copyPropertiesTo(newObj);
	                    // The modified and locked fields are copied directly, next to the
	                    // properties.
	                    newObj.modified = obj.modified;
	                    newObj.locked = obj.locked;
	                    category.addPageObject(newObj);
	                    
	                    // take care of duplicating sub-components of the object
	                    //    if there are any (like groups)
	                    if (obj instanceof GroupObject)
	                        ((GroupObject)obj).duplicateGroup((GroupObject)newObj);
	                }
	            }
	            catch (Exception ex)
	            {
	                // A failed copy is reported, and that object is left out of the new category.
	                // The remaining objects are still copied.
	                ErrorHandler.handleError(ex);
	            }
	        }
        }
             
        return category;
    }
    


    /***
     * Validate this object
     *   - create a LogMessage containing info regarding broken/missing
     *   media, etc.  Returns null if there is nothing to report.
     */
    public LogMessage validate()
    {
        // Returns null when nothing is wrong. Otherwise it returns one LogMessage named after this
        // category.
        LogMessage lm = null;
        
        // the inherited validation is only done when
        //  the category has an overlay
        if (hasOverlay())
            lm = super.validate();
        
        if (lm == null)
        {
            // The inherited result may be null, or skipped when there is no overlay, so a fresh
            // message collects the checks below.
            lm = new LogMessage();
            lm.setName(name);
        }

        // check if the category background exists
        String  bkgnd = getPropertyValue("background");

        if (bkgnd != null)
        {
            ProjectUtils pUtils = ProjectUtils.getCurrentProject(this).projUtils;
            String backDir = pUtils.getProjectBackgroundsFolder();
            // The background path is normalized and then resolved under the project's backgrounds
            // folder.
            String bkPath = new String(backDir+File.separator+
                                      FileUtils.normalizePath(bkgnd));
         
            // Existence is checked first, so each file gets at most one message.
            if (!ValidateProjectFile.checkFile(bkPath))
            {
                lm.appendToMessage("Background: "+bkgnd+" <font color=\"red\">"+
                                  "File does not exist in project folder"+"</font>");
            }
            else if (!ValidateProjectFile.validateImageFile(bkPath))
            {
                lm.appendToMessage("Background: "+bkgnd+" <font color=\"red\">"+
                                  "File format is unreadable or corrupted"+"</font>");
            }
        }
        
        // Check the audio clip - this has the file/db name and the original file
        //  name.  Check the db name
        String bkgndSnd = getPropertyValue("backgroundSound");
        
        if (bkgndSnd != null)
        {
            // If "originalFile" is absent, string concatenation shows it as "null" in the message.
            String origFile = getPropertyValue("originalFile");
            ProjectUtils pUtils = ProjectUtils.getCurrentProject(this).projUtils;
            // The sound's stored name is resolved under the object folder without normalization.
            String path = pUtils.getProjectObjectFolder()+File.separator+bkgndSnd;
                 
            if (!ValidateProjectFile.checkFile(path))
            {
                lm.appendToMessage("Background Audio: "+origFile+" <font color=\"red\">"+
                                  "File does not exist in project folder"+"</font> ("+bkgndSnd+")");
            }
            else if (!ValidateProjectFile.validateAudioClip(path))
            {
                lm.appendToMessage("Background Audio: "+origFile+" <font color=\"red\">"+
                                   "Audio format is not valid or corrupted"+"</font> ("+bkgndSnd+")");
            }
        }
        
        // Even a message from the inherited validation is dropped when it holds nothing.
        if (lm.hasMessages())
        {
            return lm;
        }
        
        return null;
    }
}
