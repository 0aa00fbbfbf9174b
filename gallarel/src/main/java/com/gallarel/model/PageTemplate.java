package com.gallarel.model;

import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class PageTemplate extends ProjectComponent {
	/**
	 * One shared generator picks among matching auto templates.
	 */
	private static Random rand=new Random();;

	/**
	 * Constructor for building a model object of type PageTemplate without a parent.
	 */
	public PageTemplate(){
	}

	/**
	 * Constructor for building a model object of type PageTemplate.
	 * 
	 * @param comp  a ProjectComponent object passed in as this object's parent
	 */
	public PageTemplate(ProjectComponent comp){
		super(comp);
	}
	
	/**
	 * Constructor for building a model object of type PageTemplate, no parent is supplied.  This is reserved for the edit object.
	 * 
	 * @param name  String name of this object
	 */
	public PageTemplate(String name){
		super(name);
	}
	
	/**
	 * Constructor for building a model object of type PageTemplate, including a parent is supplied.  This is reserved for the edit object.
	 * 
	 * @param name   String name of this object
	 * @param parent a ProjectComponent object passed in as this object's parent
	 * @param e boolean indicating the enable condition of this object
	 */
	public PageTemplate(String name, ProjectComponent parent, boolean e){
		super(name, parent, e);
	}

	/**
	 * Given a JDOM Element object representing a page template, parse it and return a Project Component type object of page template.
	 * 
	 * @param pageTemplateElement  an JDOM Element object representing the page template
	 * @param parent a ProjectComponent object passed in as this object's parent
	 * @return a ProjectComponent type object of page template
	 * @throws JDOMException
	 */
	public static PageTemplate parsePageTemplate(Element pageTemplateElement, ProjectComponent parent) throws JDOMException{
		PageTemplate pageTemplate = new PageTemplate(parent);
		
		ProjectComponent.parseComponent(pageTemplateElement, pageTemplate);
		
		return pageTemplate;
	}
	
	/**
	 * Overrides the default versions of this method.  Returns a JDOM Element object representing this object.
	 * @return an element representing this object to be written to an XML file
	 * @throws JDOMException
	 */
	@Override
	public Element exportToXML(boolean exportRuntime) throws JDOMException{
		return super.exportToXML("pageTemplate", exportRuntime);		
	}

	/**
	 * This static method takes it's argument (supplied by a Page) and returns a PageTemplate object if one exists in the subcomponent list
	 * @param pc is a ProjectComponent object which is usually a ProjectPage
	 * @return the pagetemplate object or null if it does not exist
	 */
 	public static PageTemplate getPageTemplate(ProjectComponent pc) {
		// Only the first PageTemplate in the list is returned, or null when there is none.
		PageTemplate pt = null;  // assume not found
		List<ProjectComponent> subComp = pc.getSubComponents();
		Iterator<ProjectComponent> i = subComp.iterator();
		while (i.hasNext()) {
			ProjectComponent pc2 = i.next();
			if (pc2 instanceof PageTemplate) {
				pt = (PageTemplate) pc2;
				break;
			}
		}
		return pt;  // return it if found
	}

	 /**
	 * This static method takes it's argument (supplied by a Page) and removes a PageTemplate object from the subcomponent list
	 * @param pc is a ProjectComponent object which is usually a ProjectPage
	 */
	public static void removePageTemplate(ProjectComponent pc) {
		List<ProjectComponent> subComp = pc.getSubComponents();
		Iterator<ProjectComponent> i = subComp.iterator();
		while (i.hasNext()) {
			ProjectComponent pc2 = i.next();
			if (pc2 instanceof PageTemplate) {
				// The removal goes through the iterator so the list can be changed during the
				// walk. Only the first template is removed.
				i.remove();   // remove the pagetemplate object
				break;  // exit the loop
			}
		}
	}

	/**
	 * Returns a page template built from the actual page object saved out from an xml file
	 * @param xmlFile is a File object which holds the xml page information
	 * @returns a PageTemplate object if xml file is valid otherwise null
	 */
	public static PageTemplate importPageTemplateFromFile(File xmlFile) {
		// Any parse or I/O failure only prints a trace and returns null, so callers must check for
		// null.
		PageTemplate pt = null;
		try {
			// set up JDOM to get a document object for the page
			SAXBuilder saxBuilder = new SAXBuilder();
			// do not resolve external entities or load external DTDs
			saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			//import the file
			Document doc = saxBuilder.build(xmlFile);
			// The template is parsed with no parent, so it is not attached to any project.
			pt = PageTemplate.parsePageTemplate(doc.getRootElement(), null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pt;
	}
	
	/**
	 * Returns a page object built from the actual page object saved out from an xml file
	 * @param xmlFile is a File object which holds the xml page information
	 * @returns a Page object if xml file is valid otherwise null
	 */
	public static Page importPageFromPageTemplateFile(File xmlFile) {
		Page page = null;
		try {
			// set up JDOM to get a document object for the page
			SAXBuilder saxBuilder = new SAXBuilder();
			// do not resolve external entities or load external DTDs
			saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			//import the file
			Document doc = saxBuilder.build(xmlFile);
			// The same file format is read here as a Page, again with no parent.
			page = Page.parsePage(doc.getRootElement(), null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return page;
	}
	
	/**
	 * Returns a page object built from the actual page pageTemplates folder. Based on input parameters
	 * the correct page is chosen and sent as a page object
	 * @param landscapes is number of images in landscapes
	 * @param portraits is number of images in portraits
	 * @returns a page object if correct page exists otherwise null
	 */
	public static Page getNewPageTemplate(int landscapes, int portraits) {
		// Orientation 1 adds "Square" and 2 adds "Portrait" to the folder name. Any other value
		// uses the base folder.
		String s = Res.get("ComponentsDir") + File.separator + Res.get("TemplateDir") 
						+ File.separator + Res.get("AutoTemplateDir");
		if (ProjectDefines.getOrientation() == 1) {
			s = s+"Square";
		}
		else if (ProjectDefines.getOrientation() == 2) {
			s = s+"Portrait";
		}
		File tDir = new File(s);
		File[] templates = tDir.listFiles();
		// listFiles returns null when the folder is missing or not a directory.
		if (templates == null) {
			return null;
		}
		// Example: 2 landscapes and 1 portrait give the prefix "2L1P", which matches "2L1P_b.xml".
		s = landscapes + "L" + portraits + "P";
		List<File> fVector=new Vector<File>();
		for (int i = 0; i < templates.length; i++) {
			if (templates[i].getName().startsWith(s) && templates[i].getName().endsWith(".xml")) {
				fVector.add(templates[i]);
			}
		}
		Page page = null;
		// One match is picked at random. The result is null when nothing matches or the chosen
		// file fails to import.
		int n = fVector.isEmpty() ? -1 : rand.nextInt(fVector.size());
		if (n >= 0 && fVector.size() > 0) {
			page = importPageFromPageTemplateFile(fVector.get(n));
		}
		fVector.clear();
		return page;
	}
}
