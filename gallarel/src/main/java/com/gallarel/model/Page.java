package com.gallarel.model;

import com.gallarel.framework.Builder;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.renderer.ProjectCanvas;
import com.gallarel.renderer.ValidateProjectFile;
import com.gallarel.ui.undo.Undo_AddEdit;
import com.gallarel.ui.undo.Undo_ObjectsEdit;
import com.gallarel.ui.undo.Undo_RemoveEdit;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.LogMessage;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * A page's objects are rendered to an image only through the one static canvas below. Every
 * capture resets and reuses that canvas, so no other page's state survives between captures.
 */
public class Page extends ProjectComponent implements ModelDefines {
	// a page normally does not have rendered UI items; when a page has to be rendered into an image (thumbnails, exporting,
	// printing, compiling the runtime) one shared static canvas is used for all pages, and it is reset/cleaned each time
	// a page image has to be captured
	private static ProjectCanvas projStaticCanvas = new ProjectCanvas();

	/**
	 * Constructor for building a model object of type Page without a parent.
	 */
	public Page(){
	}

	/**
	 * Constructor for building a model object of type Page.
	 * 
	 * @param comp  a ProjectComponent object passed in as this object's parent
	 */
	public Page(ProjectComponent comp){
		super(comp);
	}
	
	/**
	 * Constructor for building a model object of type Page, no parent is supplied.  This is reserved for the edit object.
	 * 
	 * @param name  String name of this object
	 */
	public Page(String name){
		super(name);
	}
	
	/**
	 * Constructor for building a model object of type Page, including a parent is supplied.  This is reserved for the edit object.
	 * 
	 * @param name   String name of this object
	 * @param parent a ProjectComponent object passed in as this object's parent
	 * @param e boolean indicating the enable condition of this object
	 */
	public Page(String name, ProjectComponent parent, boolean e){
		super(name, parent, e);
	}

	/**
	 * Reset the static canvas object and set its trim area option to none.
	 */
	public static void resetPage() {
		// The canvas is shared, so this reset and the trim option apply to whichever page is
		// rendered next.
		projStaticCanvas.resetCanvas();
		projStaticCanvas.setTrimAreaOption(ProjectCanvas.TrimArea.cropNone);
	}
	
	/**
	 * Given a JDOM Element object representing a page, parse it and return a Project Component type object of page.
	 * 
	 * @param pageElement  an JDOM Element object representing the page
	 * @param parent a ProjectComponent object passed in as this object's parent
	 * @return a ProjectComponent type object of page
	 * @throws JDOMException
	 */
	public static Page parsePage(Element pageElement, ProjectComponent parent) throws JDOMException{
		Page page = new Page(parent);
		
		ProjectComponent.parseComponent(pageElement, page);
		
		return page;
	}
	
	/**
	 * Overrides the default versions of this method.  Returns a JDOM Element object representing this object.
	 * @return an element representing this object to be written to an XML file
	 * @throws JDOMException
	 */
	@Override
	public Element exportToXML(boolean exportRuntime) throws JDOMException{
		return super.exportToXML("page", exportRuntime);		
	}
	
	/**
	 * Check to see if the page contains excess text objects and returns true if there are
	 * @return Boolean true if contains excess text
	 */
	private boolean hasTextExcessObjs() {
		boolean hasExcess = false;
		List<PageObject> list = getPageObjects();
		Iterator<PageObject> obj = list.iterator();
		while (obj.hasNext() && !hasExcess) {
			PageObject po = obj.next();
			if (po instanceof TextObject) {
				if (((TextObject)po).hasBoxExcess()) {
					hasExcess = true;  // short circuit the loop, its enough to know one text is excess
				}
			}
		}
		return hasExcess;
	}
	/**
	 * Replace the existing pageObject image objects in the page without changing the rest of the objects
	 * The rotation property in the new image object will be overwritten by the one in the template (key = rotation)
	 * @param file is template file object
	 * @return true is template is set succesfully, false if not
	 */
	public boolean setPageTemplate(File file) {
		 // create the page template object from the file
		PageTemplate template = PageTemplate.importPageTemplateFromFile(file);
		// The page count covers only unlocked images, but the template count covers every image it
		// holds. The pairing loop below also skips locked page images, so locked images keep their
		// content.
		int nImage = countUnlockedObjectsOfType(ImageObject.class);
		int nTemp = template.countObjectsOfType(ImageObject.class);
		// The user is asked only when unlocked page images would be dropped. Holding Control skips
		// the prompt. Declining returns false before anything is changed or any undo entry is
		// posted.
		if (nImage > nTemp && !Builder.mainDialog.isControlPressed()) {
			// image count exceeds template image count
			String msg;
			// One surplus image gets the singular message. A surplus of 3 fills the count into the
			// plural message.
			if ((nImage - nTemp) == 1) {
				msg = Res.get("OneImageTemplateRemoved");
			}
			else {
				msg = Utility.buildString(Res.get("MoreImageTemplatesRemoved"), "" + (nImage - nTemp));
			}
			int result = JOptionPane.showConfirmDialog(Builder.mainDialog.getFrame(), msg, Res.get("TemplateChangeTitle"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
			if (result != JOptionPane.OK_OPTION) {
				// user declined
				return false;
			}
		}
		// Both lists are walked in order. The nth unlocked page image takes the properties of the
		// next unused template image. A locked page image consumes no template image. The inner
		// for loops can stop on a last element that is not an image, which is why the type is
		// checked again after each one.
		List<PageObject> list = getPageObjects();
		Iterator<PageObject> objs = list.iterator();  // get the page objects
		List<PageObject> tList = template.getPageObjects();
		Iterator<PageObject> tObjs = tList.iterator();  // get the template page objects
		Undo_ObjectsEdit mod = new Undo_ObjectsEdit(Res.get("Undo_Template"));  // create an undo object
		PageObject tPO;
		PageObject po;
		PageObject saveRemovePO = null;
		boolean didMod = false;
		// look for image objects in the page and replace them with template image objects
		// leave other pageobjects intact
		// do this until we run out of objects in either the page or the template
		while (objs.hasNext() && tObjs.hasNext()) {
			// find an page image object
			for (po = objs.next(); !(po instanceof ImageObject) && objs.hasNext(); po = objs.next()) {}
			// if not locked
			if (po instanceof ImageObject && !po.isLocked()) {
				// find the next template image object
				for (tPO = tObjs.next(); !(tPO instanceof ImageObject) && tObjs.hasNext(); tPO = tObjs.next()) {}
				if (tPO instanceof ImageObject) {    // if the template image object was found
		 			mod.addElement(po);  // we do this now, freezes the state before the modification
		 			didMod = true;
		 			tPO.copyPropertiesTo(po);  // replace the properties of the image object with those supplied by the template
		 			po.setInitFlag(false);
		 			po.setPropertyValueBoolean("templateobj", true);
		 			((ImageObject) po).setBestFit();
		 			((ImageObject) po).adjustRect(po.getBoundary());  //boundary has already been set part of copyPropertiesTo()
		 			// the template image object boundary is ignored, other than it may be an unrotated version image 
		 			if (tPO.getPropertyValue("rotation") == null) {
		 				po.removeProperty("rotation");
		 			}
				}
				else {
					// This page image found no template partner, so the template iterator is
					// exhausted and the while loop ends here. It is deleted along with any unlocked
					// page images still left after it.
					saveRemovePO = po;  // the last PageObject if an unused image object and any remaining image objects will be removed
				}
			}
		}
		// The property replacements are posted as their own undo edit, separate from the remove or
		// add edit posted below.
		if (didMod) {
			Builder.mainDialog.getUndo().postEdit(mod);
		}
		// When the surplus step runs, every unlocked image still left after the iterator position
		// is collected.
		if (nImage > nTemp) {  // delete any remaining pageobject image objects
			List<PageObject> delList = new ArrayList<PageObject>();
			if (saveRemovePO != null) {
				delList.add(saveRemovePO);  // put last extra image object on the list of ones to remove
			}
			while (objs.hasNext()) {
				// find next page image object and add it to the list
				// this does the rest of the pageobjs
				po = objs.next();
				if (po instanceof ImageObject && !po.isLocked()) {
					delList.add(po);
				}
			}
			// Deletions are gathered first and done only after the iterator walk, so the list is
			// not changed while objs is still walking it.
			Undo_RemoveEdit removeUndo = null;
			for (int i=0; i < delList.size(); i++) {
				po = delList.get(i);
				// The index is looked up fresh for each object because every earlier removal
				// shifts later positions down by one. The undo edit records the index that was
				// valid at that moment.
				int index = list.indexOf(po);  // identify the page object
				removePageObject(index);   // remove the page object
				if (removeUndo == null) {
					removeUndo = new Undo_RemoveEdit(this, po, index);    // make a delete Undo object
				}
				else {
					removeUndo.addElement(po, index);
				}
			}
			if (removeUndo != null) {
				Builder.mainDialog.getUndo().postEdit(removeUndo);
			}
		}
		else {  // we have template image objects left over, add them to the page
			Undo_AddEdit addUndo = null;
			while (tObjs.hasNext()) {
				// find next template image object and add it to the page
				// this does the rest of the template objects
				tPO = tObjs.next();
				if (tPO instanceof ImageObject) {
					addPageObject(tPO);
					tPO.setParentComponent(this);
					// The page gets the model parent, while the editing canvas gets the render
					// parent.
					tPO.parent = Builder.mainDialog.getCanvas();    //some fun around here, this parent should be owned by the canvas, but the parent in page list is owned by ProjectCanvas
					// save the undo information
					if (addUndo == null) {
						addUndo = new Undo_AddEdit(this, tPO);    // make a add Undo object
					}
					else {
						addUndo.addElement(tPO);
					}
				}
			}
			if (addUndo != null) {
				Builder.mainDialog.getUndo().postEdit(addUndo);
			}
		}
		// update the canvas
		redraw = true;
		// The page is marked for redraw and the project as dirty on every path that gets past the
		// prompt, even when nothing was changed.
		Builder.mainDialog.setProjectDirty();
		Builder.mainDialog.getCanvas().render();
		return true;
	}

	/**
	 * Replace the existing pageObject text objects in the page without changing the rest of the objects
	 * The rotation property in the new text object will be overwritten by the one in the template (key = rotation)
	 * @param file is template file object
	 * @return true is template is set succesfully, false if not
	 */
	public boolean setPageTemplateTexts(File file) {
		 // create the page template object from the file
		PageTemplate template = PageTemplate.importPageTemplateFromFile(file);
		// nImage holds the page's text count here. Locked text objects are counted, and they are
		// also replaced below, unlike the image version. No confirmation is asked before surplus
		// texts are deleted.
		int nImage = countObjectsOfType(TextObject.class);
		int nTemp = template.countObjectsOfType(TextObject.class);
		// A template without text leaves the page untouched and posts no undo entry.
		if (nTemp == 0) return false;
		List<PageObject> list = getPageObjects();
		Iterator<PageObject> objs = list.iterator();  // get the page objects
		List<PageObject> tList = template.getPageObjects();
		Iterator<PageObject> tObjs = tList.iterator();  // get the template page objects
		Undo_ObjectsEdit mod = new Undo_ObjectsEdit(Res.get("Undo_Template"));  // create an undo object
		PageObject tPO;
		PageObject po;
		PageObject saveRemovePO = null;
		boolean didMod = false;
		while (objs.hasNext() && tObjs.hasNext()) {
			// find an text object
			for (po = objs.next(); !(po instanceof TextObject) && objs.hasNext(); po = objs.next()) {}
			if (po instanceof TextObject) {
				// find the next template text object
				for (tPO = tObjs.next(); !(tPO instanceof TextObject) && tObjs.hasNext(); tPO = tObjs.next()) {}
				if (tPO instanceof TextObject) {    // if the template text object was found
		 			mod.addElement(po);  // we do this now, freezes the state before the modification
		 			didMod = true;
		 			// The text keeps its own boundary. Only the template's other properties are
		 			// taken over.
		 			tPO.copyPropertiesTo(po);  // replace the properties of the text object with those supplied by the template
		 			((TextObject) po).setObjectRect(po.getBoundary());  //object boundary remain intact
		 			// the template object boundary is ignored, other than it may be an unrotated version
		 			if (tPO.getPropertyValue("rotation") == null) {
		 				po.removeProperty("rotation");
		 			}
				}
				else {
					saveRemovePO = po;  // the last PageObject if an unused text object and any remaining text objects will be removed
				}
			}
		}
		if (didMod) {
			Builder.mainDialog.getUndo().postEdit(mod);
		}
		if (nImage > nTemp) {  // delete any remaining pageobject text objects
			List<PageObject> delList = new ArrayList<PageObject>();
			if (saveRemovePO != null) {
				delList.add(saveRemovePO);  // put last extra text object on the list of ones to remove
			}
			while (objs.hasNext()) {
				// find next page text object and add it to the list
				// this does the rest of the pageobjs
				po = objs.next();
				if (po instanceof TextObject) {
					delList.add(po);
				}
			}
			Undo_RemoveEdit removeUndo = null;
			for (int i=0; i < delList.size(); i++) {
				po = delList.get(i);
				int index = list.indexOf(po);  // identify the page object
				removePageObject(index);   // remove the page object
				if (removeUndo == null) {
					removeUndo = new Undo_RemoveEdit(this, po, index);    // make a delete Undo object
				}
				else {
					removeUndo.addElement(po, index);
				}
			}
			if (removeUndo != null) {
				Builder.mainDialog.getUndo().postEdit(removeUndo);
			}
		}
		else {  // we have template text objects left over, add them to the page
			Undo_AddEdit addUndo = null;
			while (tObjs.hasNext()) {
				// find next template text object and add it to the page
				// this does the rest of the template objects
				tPO = tObjs.next();
				if (tPO instanceof TextObject) {
					addPageObject(tPO);
					tPO.setParentComponent(this);
					tPO.parent = Builder.mainDialog.getCanvas();    //some fun around here, this parent should be owned by the canvas, but the parent in page list is owned by ProjectCanvas
					// save the undo information
					if (addUndo == null) {
						addUndo = new Undo_AddEdit(this, tPO);    // make a add Undo object
					}
					else {
						addUndo.addElement(tPO);
					}
				}
			}
			if (addUndo != null) {
				Builder.mainDialog.getUndo().postEdit(addUndo);
			}
		}
		// update the canvas
		redraw = true;
		Builder.mainDialog.setProjectDirty();
		Builder.mainDialog.getCanvas().render();
		return true;
	}
	
	/**
	 * Do a static page render and save out the image to a .png file.
	 * 
	 * @param outputFile, the file name and path to save the image
	 * @return the image captured
	 */
	public BufferedImage savePageImage(String outputFile) {
		// This is a normal capture, not compile mode.
		return savePageImage(outputFile, false);
	}

	/**
	 * Do a static page render and save out the image to a .png file.
	 * 
	 * @param outputFile, the file name and path to save the image
	 * @param compile is boolean if the page is being compiled
	 * @return the image captured
	 */
	public BufferedImage savePageImage(String outputFile, boolean compile) {
		// command canvas to render this page
		projStaticCanvas.drawForCompile = compile;  // set a setting on static canvas to indicate if we are in compile mode
		// The image is taken from the shared canvas right after rendering this page, before
		// cleanUp resets the canvas for the next caller.
		projStaticCanvas.render(this);
		BufferedImage buffImg = projStaticCanvas.getOffScreenImage();
		
		// The output is always written as PNG. Any other extension is replaced, so "page3.jpg" is
		// saved as "page3.png".
		if (!FileUtils.getExtension(outputFile).equals(".png")) { //to change the file suffix 
			outputFile = FileUtils.getFileNameExtensionRemoved(outputFile) + ".png";
		}
		ImageToolKit.savePngRGBImage(buffImg, outputFile);
		projStaticCanvas.cleanUp();
		return buffImg;
	}
	
	/**
	 * Create a duplicate page based on the current one.
	 * 
	 * @return a 'cloned' page.
	 */
	public Page duplicatePage() {
		// The copy has no parent. The caller must add it where it belongs.
		Page page = new Page();
		
		//1st duplicate the page components and create a page object ready to be added
		page.setName(this.getName());
		page.setEnabled(this.isEnabled());
		
		// Every property is copied by key as-is, including any property that refers to files.
		Enumeration<String> keysEnum = this.properties.keys(); 
		while (keysEnum.hasMoreElements())
		{
			String key = keysEnum.nextElement();
			String value = this.properties.get(key);
			page.setPropertyValue(key, value);
		}
		
		//then copy the objects from the current page to the new page
		List<PageObject> list=this.getPageObjects();
		if (list != null) {
			// Each object class must have a public constructor taking a ProjectComponent. A class
			// without one throws here, the error is reported, and only that object is left out of
			// the copy.
			Class<?>[] parameterTypes = { ProjectComponent.class };
			Object[] initargs = { page };
		
			Iterator<PageObject> iter = list.iterator();
			while (iter.hasNext()) {
				PageObject obj = iter.next();
				try {
					Constructor<? extends PageObject> constructor = obj.getClass().getConstructor(parameterTypes);
					PageObject newObj = constructor.newInstance(initargs);
					obj.copyPropertiesTo(newObj);
					// The modified and locked state are copied apart from the properties.
					newObj.modified = obj.modified;
					newObj.locked = obj.locked;
					// The copy must be on the new page before the group contents are duplicated
					// into it.
					page.addPageObject(newObj);
					if (obj instanceof GroupObject){ // if the page object is Group, we should duplicate the group contents from original one to the new one
						((GroupObject)obj).duplicateGroup((GroupObject)newObj);
					}
				} catch (Exception ex) {
					ErrorHandler.handleError(ex);
				}
			}
		}
		return page;
	}
	
	@Override
	public LogMessage validate(){
		// A null from the parent validation means it found nothing, so an empty log is started
		// under this page's name.
		LogMessage lm = super.validate();
		if (lm == null) {
			lm = new LogMessage();
			lm.setName(name);
		}
		// check pageNarration for audio clip
		String fName = getPropertyValue("pageNarration");
		String origFile = getPropertyValue("originalFile");
		boolean noPlay = getPropertyValueBoolean("narrationOff");
		// Narration is checked only when a file is set and narrationOff is not. A muted page with
		// a missing file passes.
		if(fName != null && !noPlay) {
			ProjectUtils pUtils = ProjectUtils.getCurrentProject(this).projUtils;
			String path = pUtils.getProjectObjectFolder() + File.separator + fName;
			if (!ValidateProjectFile.checkFile(path)) {
				lm.appendToMessage("Page Narration: " + origFile + " <font color=\"red\">File does not exist in project folder</font> (" + fName + ")");
			}
			else {
				if (!ValidateProjectFile.validateAudioClip(path)) {
					lm.appendToMessage("Page Narration: " + origFile + " <font color=\"red\">Audio format is not valid or corrupted</font> (" + fName + ")");
				}
			}
		}
		// check backgroundSound file
		fName = getPropertyValue("backgroundSound");
		origFile = getPropertyValue("backgroundSoundName");
		if(fName != null) {
			ProjectUtils pUtils = ProjectUtils.getCurrentProject(this).projUtils;
			String path = pUtils.getProjectObjectFolder() + File.separator + fName;
			if (!ValidateProjectFile.checkFile(path)) {
				lm.appendToMessage("Page Music: " + origFile + " <font color=\"red\">File does not exist in project folder</font> (" + fName + ")");
			}
			else {
				if (!ValidateProjectFile.validateAudioClip(path)) {
					lm.appendToMessage("Page Music: " + origFile + " <font color=\"red\">Audio format is not valid or corrupted</font> (" + fName + ")");
				}
			}
		}
		//check if current page is empty
		String msg = Res.get("CheckForEmptyPageMsg");
		// The empty-page check runs only when the resource text has a {0} placeholder for the page
		// name.
		if (msg.contains("{0}")) {
			boolean hasNoPageObjects = true;
			//check if page is cover, and no objects put on it, don't show no-objects warning
			if (name.contains(Res.get("PageTbl_CoverTitle"))) {
				hasNoPageObjects = false;
			}
			Iterator<PageObject> i = pageObjects.iterator();
			while(hasNoPageObjects && i.hasNext()){
				PageObject po = i.next();
				// if we find any shape object, it means this page is normal page has stuff drawn on it.
				if (po instanceof ShapeObject) {
					hasNoPageObjects = false;
				}
				else if(po instanceof ImageObject || po instanceof TextObject) {
					if (po.getPropertyValue("fileName") != null) {
						hasNoPageObjects = false;
					}
				}
			}
			if (hasNoPageObjects) {
				// This is added as an optional message, not through appendToMessage like the file
				// errors above.
				lm.appendOptional(Utility.buildString(msg, getName()));
			}
		}
		
		// Null means no findings, which matches the parent's convention.
		if(lm.hasMessages()) {
			return lm;
		}
		else {
			return null;
		}
	}

}
