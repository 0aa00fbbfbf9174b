package com.gallarel.model;

import com.gallarel.framework.Builder;
import com.gallarel.util.LogMessage;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * The definition of a major component in a project's hierarchy.
 */
public abstract class ProjectComponent implements ModelDefines {

	/**
	 * The getters return these lists themselves, so changes made by callers change the component.
	 */
	public List<ProjectComponent> subComponents = new ArrayList<ProjectComponent>(); 
	protected Hashtable<String, String> properties; 
	public List<PageObject> pageObjects = new ArrayList<PageObject>(); 
	protected boolean enabled; 
	protected boolean locked; 
	protected boolean flagged; 
	protected boolean overlay;	 
	protected String name;
	protected ProjectComponent parent;
	
	/**
	 * This is set on Pages by setAllSubComponentsToRedraw.
	 */
	public boolean redraw;


	// Constructors
	public ProjectComponent(){
		this(null, null, false);
	}
	public ProjectComponent(ProjectComponent parent){
		this(null, parent, false);
	}
	public ProjectComponent(String name){
		this(name, null, false);
	}
	public ProjectComponent(String name, ProjectComponent parent, boolean enabled){
		properties = new Hashtable<>();
		this.enabled = enabled;
		this.parent = parent;
		this.name = name;

		// Pages start with the overlay flag on. A later "overlay" attribute in parseComponent can
		// still turn it off.
		if (this instanceof Page) {
			setHasOverlay(true);
		}
	}
	
	/**
	 * Remove a property from the properties list.
	 */
	public void removeProperty(String key){
		properties.remove(key);
	}

	/**
	 * Get an integer value for a property.
	 */
	public int getPropertyValueInt(String key){
		try{

			String val = properties.get(key);

			// A missing key and an unparsable value both read as 0, so neither can be told apart
			// from a stored "0".
			if(val == null) val = "0";

			return Integer.parseInt(val);

		} catch(NumberFormatException e){
			return 0;
		}
	}
	
	/**
	 * Set the value of an integer property.
	 */
	public void setPropertyValueInt(String key, int value){
		if(key==null) return;
		
		properties.put(key,Integer.toString(value));
	}
	
	/**
	 * Get a property value.
	 */
	public String getPropertyValue(String key){
		return properties.get(key);
	}
	
	/**
	 * Set a property to a string value.
	 */
	public void setPropertyValue(String key, String value){
		// A null key or value is ignored because Hashtable rejects nulls. Use removeProperty to
		// clear a key.
		if(key==null || value==null) return;
		
		properties.put(key, value);

	}

	/**
	 * Get a boolean property.
	 */
	public boolean getPropertyValueBoolean(String key){
		// This is true only for the text "true" in any case. A missing key or any other text reads
		// as false.
		return new Boolean(properties.get(key));
	}
	
	/**
	 * Set a boolean property.
	 */
	public void setPropertyValueBoolean(String key, boolean value) {
		if(key==null) return;

		Boolean b = new Boolean(value);
		properties.put(key, b.toString());
	}

	/**
	 * Get a double value for a property.
	 */
	public double
	getPropertyValueDouble(
			String key) {
		try{
			String val = properties.get(key);

			if(val == null) val = "0.0";

			return Double.parseDouble(val);

		} catch(NumberFormatException e){
			return 0.0;
		}
	}
	
	/**
	 * Set a double property.
	 */
	public void setPropertyValueDouble(String key, double value){
		if(key==null) return;
		
		properties.put(key,Double.toString(value));
	}

	/**
	 * Add a sub component to the component.
	 */
	public void addSubComponent(ProjectComponent sc){ 	
		subComponents.add(sc); 
	}
	
	/**
	 * Insert a sub component at the provided index.
	 */
	public void insertSubComponent(ProjectComponent sc, int index){
		subComponents.add(index, sc);
	}
	
	/**
	 * Remove a sub component from the component, by index.
	 */
	public void removeSubComponent(int index){ 
		subComponents.remove(index);
	}
	
	/**
	 * Get the sub components for this component.
	 */
	public List<ProjectComponent> getSubComponents(){ 
		return subComponents;
	}
	
	/**
	 * Set redraw property on all sub-components.
	 * 
	 */
	public void
	setAllSubComponentsToRedraw() {
		for (Iterator<ProjectComponent> i = subComponents.iterator(); i.hasNext();) {
			ProjectComponent sub = i.next();

			// Pages are treated as leaves. A Page is flagged but its own sub components are not
			// visited, while non-Page components are only recursed into, never flagged.
			if (sub instanceof Page) {
				sub.redraw = true;
			}
			else {
				sub.setAllSubComponentsToRedraw();
			}
		}
	}
	/**
	 * Add a new page object to the component's hierarchy.
	 * 
	 * @param newObj The new page object to add
	 */
	public void addPageObject(PageObject newObj){
		// Appending still goes through the placement rules, so a non-video object can land before
		// trailing videos or links.
		insertPageObject(newObj, pageObjects.size());
	}
	
	/**
	 * Insert page object into this component's hierarchy at provided index.
	 * Video objects go exactly at the index; other objects are placed after the
	 * nearest preceding object that is not a video object, and non-link objects
	 * also skip past link objects.
	 */
	public void insertPageObject(PageObject newObj, int index){
		// Video objects go exactly at index. Any other object scans back from index-1 for the
		// first slot after a non-video object; a non-link object also passes over links. With
		// [Video, Text, Link], inserting a Text at 3 skips the Link and lands at 2, giving [Video,
		// Text, Text, Link]. If no slot is found, the object goes to position 0, ahead of any
		// videos.
		boolean added = false;
		
		if(newObj instanceof VideoObject) {
			pageObjects.add(index, newObj);
			added = true;
		}
		else {
			// index 0 skips the scan and falls through to position 0. An index above size() makes
			// get(i) throw.
			for(int i=index-1; i>=0 && !added; --i) {
				PageObject cObj = pageObjects.get(i);
				
				if( !(cObj instanceof VideoObject) && (newObj instanceof LinkObject || !(cObj instanceof LinkObject))) {
					pageObjects.add(i+1, newObj);
					added = true;
				}
			}
		}
		
		if(!added) {
			pageObjects.add(0, newObj);
		}		
	}
	
	/**
	 * Remove the page object at provided index.
	 */
	public void removePageObject(int index){
		pageObjects.remove(index);
	}
	
	/**
	 * Get all the page objects for this component's hierarchy.
	 */
	public List<PageObject> getPageObjects(){ 
		return pageObjects;
	}

	public int
	countObjectsOfType(
			Class<?> objType)
	{
		int count = 0;

		List<PageObject> list = getPageObjects();

		if (list != null)
		{
			for (Iterator<PageObject> i = list.iterator(); i.hasNext();) {
				PageObject obj = i.next();

				// isInstance also counts subclasses, unlike getObjectsOfType, which matches the
				// exact class.
				if ( objType.isInstance(obj)) {

					count++;
				}
			}

		}

		return count;
	}

	public int
	countUnlockedObjectsOfType(
			Class<?> objType)
	{
		int count = 0;

		List<PageObject> list = getPageObjects();

		if (list != null)
		{
			for (Iterator<PageObject> i = list.iterator(); i.hasNext();) 
			{
				PageObject obj = i.next();

				if ( objType.isInstance(obj)) 
				{

					if ( !obj.isLocked()){

						count++;
					}
				}
			}
		}

		return count;
	}

	/**
	 * Gets a list of all page objects that match the specified type.
	 *
	 * @param c
	 *            the type of page object to search for or null for all types
	 * @param list
	 *            a list which will have added to it all page objects found.
	 */
	public void
	getObjectsOfType(
			Class c,
			ArrayList<PageObject> list)
	{
		for (PageObject pageObject : getPageObjects())
		{
			// Groups are never added themselves; only their members are collected, recursively.
			// With c null, every non-group object is collected.
			if (pageObject instanceof GroupObject)
			{
				((GroupObject) pageObject).getObjectsOfType(c, list);
			}
			else if (c == null || c.equals(pageObject.getClass()))
			{
				list.add(pageObject);
			}
		}
	}

	// return if enabled
	public boolean isEnabled(){
		return enabled;
	}

	// Set as enabled or not
	public void setEnabled(boolean e){
		enabled = e;
	}
	
	
	public boolean isLocked(){
		return locked;
	}
	
	public void setLocked(boolean flag){
		locked = flag;
	}
	
	public boolean isFlagged() {
		return flagged;
	}
	
	public void setFlagged(boolean flagVal) {
		flagged = flagVal;
	}

	/**
	 * @return true if this page has an overlay image.
	 */
	public boolean
	hasOverlay() 
	{
		return overlay;
	}
	
	/**
	 * Set flag specifying whether this page has an overlay image.
	 * @param showOverlay true/false
	 */
	public void
	setHasOverlay(boolean showOverlay) 
	{
		overlay = showOverlay;
	}

	
	// Return component name
	public String getName(){
		return name;
	}
	
	// Set component name
	public void setName(String name){
		this.name = name;
	}
	
	/**
	 * Get the parent of this component.
	 * 
	 * @return parent component.
	 */
	public ProjectComponent getParent(){
		return parent;
	}
	
	/**
	 * Set the parent of this component.
	 */
	public void setParent(ProjectComponent parent){
		this.parent = parent;
	}
	
	/**
	 * Get the background image this component wants.
	 * 
	 * @return Background image, null if default
	 */
	public String getBackground(){
		String bkgnd = getPropertyValue("background");
		
		if(bkgnd==null && parent!=null) {
			bkgnd = parent.getBackground();
		}
		
		return bkgnd;
	}
	
	/**
	 * Get the background opacity this component wants, inherited from the
	 * parent when this component has no background of its own.
	 */
	public float
	getBackgroundOpacity() 
	{
		float opacity = (float)getPropertyValueDouble("backgroundOpacity");

		String bkgnd = getPropertyValue("background");

		// The own opacity applies only when this component has its own "background". Otherwise the
		// parent's opacity is used. A missing opacity reads as 0.0.
		if(bkgnd==null && parent!=null) {
			opacity = parent.getBackgroundOpacity();
		}

		return opacity;
	}
	
	public BackgroundObject
	getBackgroundObject()
	{
		List<PageObject> pageObjectList = getPageObjects();
		
		if (pageObjectList != null) {
			for (PageObject pageObject : pageObjectList) {
				if (pageObject instanceof BackgroundObject) {
					return (BackgroundObject)pageObject;
				}
			}
		}

		return null;
	}
	
	/**
	 * Get the background sound looping behavior.
	 */
	public boolean getBackgroundSoundLoop(){
		boolean doLoop = getPropertyValueBoolean("loop");
		
		// Sound settings are inherited from the prior sibling, not the parent, and the lookup
		// walks back through the siblings one by one. Each step calls indexOf, so a long run
		// without sound costs quadratic time.
		String bkgndSnd = getPropertyValue("backgroundSound");
		//if no bkgdSnd for this one, inherit from Sibling
		if(bkgndSnd == null){
			ProjectComponent pc = getPriorSibling();
			if(pc!= null){
				doLoop = pc.getBackgroundSoundLoop();
			} 
		}
		return doLoop;
	}

	
	/**
	 * Get the background sound name for this component, or null for none.
	 */
	public String getBackgroundSoundName(){
		String bkgndSnd = getPropertyValue("backgroundSound");
		//if no bkgdSnd for this one, inherit from Sibling
		if(bkgndSnd == null){
			ProjectComponent pc = getPriorSibling();
			if(pc!= null){
				bkgndSnd = pc.getBackgroundSoundName();
			}
		}	
		else bkgndSnd = getPropertyValue("backgroundSoundName");
			
		return bkgndSnd;
	}

	/**
	 * Get the background sound for this component, or null for none.
	 */
	public String getBackgroundSound(){
		String bkgndSnd = getPropertyValue("backgroundSound");
		//if no bkgdSnd for this one, inherit from Sibling
		if(bkgndSnd == null){
			ProjectComponent pc = getPriorSibling();
			if(pc!= null){
				bkgndSnd = pc.getBackgroundSound();
			}
		}		
			
		return bkgndSnd;
	}

	/**
	 * Retrieve the transition type to be used by this page.
	 */
	public String getTransitionType(){
		String transition = getPropertyValue("pageTransition");
		
		if(transition==null && parent!=null){
			transition = parent.getTransitionType();
		}
		
		return transition;
	}
	
	/**
	 * Get the component prior to this one (or null if it is the first one).
	 */
	public ProjectComponent getPriorSibling(){
		if(parent != null){
			// indexOf compares with equals. A component missing from its parent's list gets -1 and
			// so has no prior sibling.
			int index = parent.getSubComponents().indexOf(this);
			
			if(index > 0) return parent.getSubComponents().get(index-1);
		}
		
		return null;
	}
	
	/**
	 * Returns the next sibling to this component, or null if one doesn't exist.
	 */
	public ProjectComponent
	getNextSibling()
	{
		ProjectComponent sibling = null;
		
		if ( parent != null)
		{
			int index = parent.getSubComponents().indexOf(this);
			
			try
			{
				// For the last child, index+1 is out of range. The exception is swallowed, and
				// null is returned.
				sibling = parent.getSubComponents().get(index+1);
			}
			catch (Exception e)
			{
				// nothing we can do about this
			}
		}
		
		return sibling;
	}
		
	/**
	 * Parse an XML component into the component object.
	 * 
	 * @param ce
	 * @param pc
	 * @throws JDOMException
	 */
	public static void parseComponent(Element ce, ProjectComponent pc) 
	throws JDOMException 
	{
		// Name
		if(ce.getAttributeValue("name")!=null) {
			pc.setName(ce.getAttributeValue("name"));
		}

		// Enabled
		if(ce.getAttributeValue("enabled")!=null){
			Boolean benabled = new Boolean(ce.getAttributeValue("enabled"));
			pc.setEnabled(benabled);
		}

		// Overlay
		if(ce.getAttributeValue("overlay")!=null){
			Boolean boverlay = new Boolean(ce.getAttributeValue("overlay"));
			pc.setHasOverlay(boverlay);
		}
		
		// Locked
		if(ce.getAttributeValue("locked")!=null){
			Boolean blocked = new Boolean(ce.getAttributeValue("locked"));
			pc.setLocked(blocked);
		}
		
		// Flagged
		if(ce.getAttributeValue("flagged")!=null){
			Boolean bflagged = new Boolean(ce.getAttributeValue("flagged"));
			pc.setFlagged(bflagged);
		}
		
		for (Iterator<?> i = ce.getChildren().iterator(); i.hasNext();) 
		{
			Element child = (Element) i.next();
			String childName = child.getName();

			// Every other child element becomes a string property keyed by its element name. The
			// structural names are matched ignoring case.
			if (!childName.equalsIgnoreCase("category")	&&
				!childName.equalsIgnoreCase("page") &&
				!childName.equalsIgnoreCase("pageTemplate") &&
				!childName.equalsIgnoreCase("pageObject")) 
			{ 	
				pc.setPropertyValue(child.getName(), child.getText());
			}
		}

		for (Iterator<?> pageObjectIterator = ce.getChildren("pageObject").iterator(); pageObjectIterator.hasNext();)
		{
			Element poElement = (Element) pageObjectIterator.next();

			PageObject pageObject = PageObject.parsePageObject(pc, poElement);
			// Page objects go through addPageObject, so the video and link placement rules apply
			// to their document order. clean runs only after the object has been added.
			pc.addPageObject(pageObject);

			pageObject.clean();

			pageObject = null;
		}
	}
	
	// Text string representation
	@Override
	public String toString(){
		return name;
	}
	
	// Detailed String representation
	public String
	toStringDebug() 
	{
		StringBuffer strBuf = new StringBuffer();

		strBuf.append("\nType: ");
		strBuf.append(getClass().getName() + '@' + Integer.toHexString(hashCode()));
		strBuf.append("\nName: " + name + "\n");

		strBuf.append("\nProperties:\n");
		strBuf.append(properties.toString());
		
		strBuf.append("\nPageObjects:\n");
		for (Iterator<PageObject> i = pageObjects.iterator(); i.hasNext();) 
		{
			String poStr = i.next().toString();
			strBuf.append(poStr);
			strBuf.append("\n");
		}
		
		strBuf.append("\nSubComponents:\n");
		for (Iterator<ProjectComponent> i = subComponents.iterator(); i.hasNext();) 
		{
			String scStr = i.next().toString();
			strBuf.append(scStr);
			strBuf.append("\n");
		}
		
		strBuf.append("End " + name + "\n");
				
		return strBuf.toString();
	}

	/**
	 * Convert component to an XML element. 
	 */
	public abstract Element exportToXML(boolean exportRuntime) 
	throws JDOMException;

	/**
	 * Export to XML using provided element name.
	 * @param elementName Name of resulting element.
	 * @return XML element with properties and all sub components (included processed pageObjects)
	 */
	public Element exportToXML(String elementName, boolean exportRuntime) 
	throws JDOMException
	{
		// Get XML element for component
		Element element = new Element(elementName);
		
		// Add common attributes
		if(name!=null){
			element.setAttribute("name", name);
		}
		
		// A disabled component exports as null in a runtime export. The callers at the page object
		// and sub component loops skip null results.
		if(enabled){
			element.setAttribute("enabled", "true");
		}
		else if ( exportRuntime)
		{
			// If we are generating an export file for run-time if something is not enabled we have nothing to do so skip it.
			return null;
		}
		
		if ( overlay )
		{
			element.setAttribute("overlay", "true");
		}
		
		if(locked){
			element.setAttribute("locked", "true");
		}
		
		if(flagged) {
			element.setAttribute("flagged", "true");
		}
		
		// Add properties hashtable.
		Enumeration<String> keys = properties.keys();
		
		while(keys.hasMoreElements()){
			String key = keys.nextElement();
			// The background property is left out of runtime exports.
			if( key.equals("background") && exportRuntime ) continue;
			String value = properties.get(key);
			
			Element e = new Element(key);
			e.setText(value);
			
			element.addContent(e);
		}
		
		// Process page objects
		for (Iterator<PageObject> i = pageObjects.iterator(); i.hasNext();) 
		{
			PageObject obj = i.next();
			
			// Ensure valid values before export
			if(obj.getPropertyValue("width")!=null) 
			{
				if (obj.getPropertyValueInt("width") < 1)
				{
					obj.setPropertyValueInt("width", 1);
				}

				if (obj.getPropertyValueInt("height") < 1)
				{
					obj.setPropertyValueInt("height", 1);
				}

			}

			Element pageObjectElement = obj.exportToXML(exportRuntime);
			if(pageObjectElement != null){
				element.addContent(pageObjectElement);
			}
		}

		// Clean up page objects
		for (PageObject pageObject : pageObjects)
		{
			// Cleanup runs only after every page object has been exported.
			pageObject.clean();
		}
		
		// Process each sub-component
		for (Iterator<ProjectComponent> i = subComponents.iterator(); i.hasNext() && !ProjectUtils.cCanceled; ) 
		{
			Element subComponentElement = i.next().exportToXML(exportRuntime);
			
			if(subComponentElement != null){
				element.addContent(subComponentElement);
			}
		}
					
		return element;
	}
	
	/**
	 * Fills a list with the filenames of each page object associated with this project component.
	 * 
	 * @param namesList List of names up to now
	 */
	public void
	getAllPageObjectFileNames(
			List<String> namesList) 
	{
		// Names are lowercased, and duplicates are kept. Page object names are added only when
		// non-empty, while the component's sound, narration and image names below are checked only
		// for null.
		for (Iterator<PageObject> i = pageObjects.iterator(); i.hasNext();) 
		{
			PageObject po = i.next();

			if(po instanceof TextObject)
			{
				String imageFile = po.getPropertyValue("textImageFile");
				if (imageFile != null && !imageFile.isEmpty())
				{
					namesList.add(imageFile.toLowerCase());
				}
			}
			else if (po instanceof GroupObject)
			{
				// A group's own fileName, displayFile and hiresFileName are still added after its
				// members.
				getAllGroupObjectFileNames(namesList, (GroupObject)po);
			}
			else if (po instanceof BackgroundObject)
			{
				// External main image
				String imageFile = po.getPropertyValue("pageFinish");
				if (imageFile != null && !imageFile.isEmpty())
				{
					namesList.add(imageFile.toLowerCase());
				}
				
				// Hi-res image
				imageFile = po.getPropertyValue("pageHResFinish");
				if (imageFile != null && !imageFile.isEmpty())
				{
					namesList.add(imageFile.toLowerCase());
				}
			}

			String fileName = po.getPropertyValue("fileName");
			if (fileName != null && !fileName.isEmpty())
			{
				namesList.add(fileName.toLowerCase());
			}

			String displayName = po.getPropertyValue("displayFile");
			if (displayName != null && !displayName.isEmpty())
			{
				namesList.add(displayName.toLowerCase());
			}

			String hiresName = po.getPropertyValue("hiresFileName");
			if(hiresName != null && !hiresName.isEmpty())
			{
				namesList.add(hiresName.toLowerCase());
			}
		}
		
		if (getPropertyValue("backgroundSound") != null)
		{
			namesList.add(getPropertyValue("backgroundSound").toLowerCase());
		}

		String pageNarration = getPropertyValue("pageNarration");
		if (pageNarration != null)
		{
			namesList.add(pageNarration.toLowerCase());
		}

		String pageimage = getPropertyValue("pageimage");
		if (pageimage != null)
		{
			namesList.add(pageimage.toLowerCase());
		}
		
		/* If firstplay exists add its filename */
		if (getPropertyValue("firstPlayFilename") != null)
		{
			// This name is added without lowercasing.
			namesList.add(getPropertyValue("firstPlayFilename"));
		}
		
		// recursion for sub components
		Iterator<ProjectComponent> i = subComponents.iterator();
		
		while(i.hasNext())
		{
			i.next().getAllPageObjectFileNames(namesList);
		}

	}
	
	/**
	 * Fills a list with the filenames of each page object in the given group, including nested groups.
	 * 
	 * @param namesList List of names up to now
	 */
	public void
	getAllGroupObjectFileNames(
			List<String> namesList,
			GroupObject group) 
	{
		Iterator<PageObject> n = group.getGroupObjects().iterator();
		
		while(n.hasNext())
		{
			PageObject obj = n.next();
			
			// text image filename for this object
			if (obj instanceof TextObject)
			{
				String imageFile = obj.getPropertyValue("textImageFile");
				if ( imageFile != null && !imageFile.isEmpty())
				{
					namesList.add(imageFile.toLowerCase());
				}
			}
			
			String fileName = obj.getPropertyValue("fileName");
			if (fileName != null && !fileName.isEmpty())
			{
				namesList.add(fileName.toLowerCase());
			}

			String displayName = obj.getPropertyValue("displayFile");
			if (displayName != null && !displayName.isEmpty())
			{
				namesList.add(displayName.toLowerCase());
			}

			String hiresName = obj.getPropertyValue("hiresFileName");
			if (hiresName != null && !hiresName.isEmpty())
			{
				namesList.add(hiresName.toLowerCase());
			}
		
			// A nested group's own names are added before its members.
			if(obj instanceof GroupObject)
			{
				// recurse for nested group
				getAllGroupObjectFileNames(namesList, (GroupObject)obj);
			}

		}
	}

	/**
	 * Set the initialization flag on the pageobjects.
	 * @param set
	 */
	public void setPageObjectsInitializedFlag(boolean set)
	{
		Iterator<PageObject> i = pageObjects.iterator();

		while(i.hasNext())
		{
			PageObject po = i.next();
			po.setInitFlag(set);
		}
	}
	
	/**
	 * Validate the page objects of this component.
	 * 
	 * @return log message with the findings, or null if there are none
	 */
	public LogMessage
	validate() 
	{
		LogMessage lm = new LogMessage();
		
		if( this instanceof Page) 
		{
			// For a Page, the log name comes from the page table at the Page's index in its
			// parent. This needs a non-null parent and Builder.mainDialog.
			lm.setName(Builder.mainDialog.getPageTable().
				getPageTitle(parent.getSubComponents().indexOf(this)));
		}
		else 
		{
			lm.setName(name);
		}
		
		for (Iterator<PageObject> i = pageObjects.iterator(); i.hasNext();) 
		{
			PageObject po = i.next();
			po.validate(lm);
		}
		
		// The result is null when no page object reported anything.
		if(lm.hasMessages()) {
			return lm;
		}
		
		return null;
	}
}
