/*
 * Root of the component tree, holding the project file path, a ProjectUtils helper and a table of
 * page IDs. parseProject builds it from a JDOM element: properties first, then "category" and
 * "page" children in document order, registering each page's id after the page is parsed; other
 * child elements are ignored. Page IDs are random decimal strings drawn until one is absent from
 * the table. clean walks the tree depth-first, emptying page objects and subcomponents.
 */
package com.gallarel.model;

import com.gallarel.util.LogMessage;
import com.gallarel.util.ProjectDefines;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * This object represents a project, the root of the component tree.
 */
public class Project extends ProjectComponent implements ModelDefines {
    private String projectFileName;
    /**
     * Keys and values are the same id; only presence is checked.
     */
    private Map<String, String> pageIdTable = new HashMap<String, String>(100);
    /**
     * Stays null when the no-argument constructor is used.
     */
    public ProjectUtils projUtils;

    public Project() {
    }

    public Project(File projectFile) {
        projectFileName = projectFile.getAbsolutePath();
        projUtils = new ProjectUtils(this);
    }

    public void resetProjUtils() {
        projUtils = null;
        projUtils = new ProjectUtils(this);
    }

    public String getProjectFileName() {
        return projectFileName;
    }

    public void setProjectFileName(String projectFileName) {
        this.projectFileName = projectFileName;
    }

    public static Project parseProject(Element projectElement, File projectFile)
            throws JDOMException {
        Project project = new Project(projectFile);

        // Parse properties
        parseComponent(projectElement, project);

        // Parse sub-elements
        Iterator<?> i = projectElement.getChildren().iterator();
        // Element names are compared ignoring case, so "Page" and "PAGE" are accepted.
        while (i.hasNext()) {
            Element element = (Element) i.next();
            if (element.getName().equalsIgnoreCase("category")) {
                Category category = Category.parseCategory(element, project);
                project.addSubComponent(category);
            }
            else if (element.getName().equalsIgnoreCase("page")) {
                Page page = Page.parsePage(element, project);
                project.addSubComponent(page);

                // now that the whole page has been parsed, add its ID to the page table
                String id = page.getPropertyValue("id");
                if (id != null) {
                    project.addToPageIdTable(id);
                }
            }
        }

        return project;
    }

    public Element exportToXML(boolean exportRuntime)
            throws JDOMException {
        return super.exportToXML("project", exportRuntime);
    }

    public ProjectDefines.ProjectType getProjectType() {
        ProjectDefines.ProjectType theProjectType = null;
        String value = getPropertyValue("projectType");
        if (value != null) {
            // valueOf throws IllegalArgumentException for a stored name that matches no constant;
            // an absent property gives null.
            theProjectType = ProjectDefines.ProjectType.valueOf(value);
        }
        return theProjectType;
    }

    public void setProjectType(ProjectDefines.ProjectType type) {
        setPropertyValue("projectType", type.toString());
    }

    /*----------------------------------------
     * Page ID methods
     *----------------------------------------*/

    /**
     * generate a unique ID for a page.
     */
    public String generateUniquePageId() {
        return generateUniqueIdInTable(pageIdTable);
    }

    public String generateUniqueIdInTable(Map<String, String> table) {
        Random random = new Random();
        String id = null;
        do {
            // nextInt(999999) yields 0 to 999998, written without padding, such as "42". The id is
            // not added to the table here, so until addToPageIdTable is called, repeated calls can
            // return the same value.
            int randNum = random.nextInt(999999);
            id = Integer.toString(randNum);
        }
        while (table.get(id) != null);
        return id;
    }

    public void addToPageIdTable(String id) {
        pageIdTable.put(id, id);
    }

    public Map<String, String> getPageIdTable() {
        return pageIdTable;
    }

    /**
     * Call to clean up memory on page objects.
     * Use sparingly.
     */
    public void clean() {
        cleanPageObjects(this);
    }

    @Override
    public LogMessage validate() {
        // Returns null when there is no overlay, without validating any children.
        LogMessage lm = null;
        if (hasOverlay()) {
            lm = super.validate();
        }
        return lm;
    }

    public void cleanPageObjects(ProjectComponent node) {
        // Each node's page objects are cleaned and its list cleared, then its children are
        // processed recursively and the child list is cleared, so the whole tree below the project
        // ends up empty.
        Iterator<PageObject> i = node.getPageObjects().iterator();
        while (i.hasNext()) {
            PageObject pg = i.next();
            pg.clean();
        }
        node.pageObjects.clear();

        Iterator<ProjectComponent> i1 = node.getSubComponents().iterator();
        while (i1.hasNext()) {
            ProjectComponent subNode = i1.next();
            cleanPageObjects(subNode);
        }

        node.getSubComponents().clear();
    }
}
