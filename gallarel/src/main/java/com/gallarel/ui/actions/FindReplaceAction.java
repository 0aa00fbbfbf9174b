/*
 * Shows the find/replace dialog, then walks the project tree depth-first from the root. For each
 * text object it parses the object's XML file and passes the root element to the dialog for
 * processing. When processing returns 1, it writes the changed document to a new file in the
 * project temp folder and points the object at that file. A cancel in the dialog makes the walk
 * return false and stop.
 */
package com.gallarel.ui.actions;

import com.gallarel.dlog.FindReplaceDlog;
import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.framework.ui.ProjTreeNode;
import com.gallarel.model.PageObject;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.ProjectUtils;
import com.gallarel.model.TextObject;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.Res;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.swing.JOptionPane;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class FindReplaceAction extends ApplicationAction {
    public FindReplaceAction() {
        super(Res.get("Item_FindReplace"));
        putValue(SHORT_DESCRIPTION, Res.get("TT_findReplace"));
    }

    /* (non-Javadoc)
     * @see com.gallarel.ui.actions.ApplicationAction#doAction()
     */
    public int doAction() {
        MainDialog app = Builder.mainDialog;

        // create the dialog
        FindReplaceDlog findDlog = app.getDialogManager().getFindReplaceDialog(app.getFrame());

        findDlog.setLocationRelativeTo(app.getFrame());
        findDlog.setVisible(true);

        if (!findDlog.canceled) {
            // start with root
            ProjTreeNode root = (ProjTreeNode) app.getProjTree().getRoot().getUserObject();
            boolean finished = doTextObjsFindReplace(findDlog, root.getNodeComponent());

            // The canvas is rendered even when the walk was cancelled partway, so changes made
            // before the cancel are shown.
            app.getCanvas().render();

            // The completion message appears only when the whole tree was walked without a cancel.
            if (finished) {
                JOptionPane.showMessageDialog(app.getFrame(), Res.get("FindReplaceDoneMsg"), Res.get("FindReplaceTitle"), JOptionPane.INFORMATION_MESSAGE);
            }
        }

        return 0;
    }

    /**
     * Returns false once the dialog is cancelled; that stops this component's object loop, and the
     * false return also stops the caller's loop over the remaining sibling components.
     */
    public boolean doTextObjsFindReplace(FindReplaceDlog dialog, ProjectComponent pComp) {
        boolean go = true;
        ProjectUtils projUtils = ProjectUtils.getCurrentProject(pComp).projUtils;
        MainDialog app = Builder.mainDialog;

        // page objects first
        if (!pComp.isLocked()) {
            Iterator i = pComp.pageObjects.iterator();

            while (i.hasNext() && go) {
                PageObject po = (PageObject) i.next();

                // only for text objects
                if (po instanceof TextObject) {
                    String fileName = po.getPropertyValue("fileName");

                    if (fileName != null) {
                        try {
                            // construct file from project location
                            File docFile;

                            // An object already edited is read from the temp folder, where its
                            // edited copy is written below; otherwise the object folder is used.
                            if (po.modified) {
                                docFile = new File(projUtils.getProjectTempFolder(), fileName);
                            } else {
                                docFile = new File(projUtils.getProjectObjectFolder(), fileName);
                            }

                            // read in the file
                            SAXBuilder builder = new SAXBuilder();
                            Document jDoc;
                            try (FileInputStream input = new FileInputStream(docFile)) {
                                jDoc = builder.build(input);
                            }

                            // process it
                            dialog.setTitle("Searching: " + pComp.getName());

                            // Only a result of 1 leads to saving; any other value leaves the
                            // object's file and properties as they are.
                            int result = dialog.processTextElements(pComp, jDoc.getRootElement());

                            // cancel?
                            if (dialog.canceled) {
                                go = false;
                            }

                            // now what'cha gonna do?
                            if (result == 1) {
                                // prepare the object file for editing
                                File newFile = po.prepareObjectFileForEdit();

                                // ya know, just give it a new name straight off
                                newFile = new File(FileUtils.generateFilename(projUtils.getProjectTempFolder(), ".srw"));
                                // The file returned by prepareObjectFileForEdit is replaced with a
                                // freshly generated .srw name in the temp folder, so the edited
                                // document is never written over the file it was read from.
                                po.setPropertyValue("fileName", newFile.getName());

                                // save it!
                                XMLOutputter outputter = new XMLOutputter(" ", true);
                                try (FileOutputStream output = new FileOutputStream(newFile)) {
                                    outputter.output(jDoc, output);
                                }

                                // mark it dirty
                                po.modified = true;
                                po.setInitFlag(false);	// so we can edit if immediate

                                // successful changes
                                app.setProjectDirty();

                                // redraw it
                                pComp.redraw = true;
                            }
                        } catch (IOException ioe) {
                            // A read, write or parse failure is reported for this object, and the
                            // loop moves on to the next one.
                            ErrorHandler.handleError(ioe, Res.get("StyleReadError") + pComp.getName(), app.getFrame());
                        } catch (JDOMException je) {
                            ErrorHandler.handleError(je, Res.get("StyleReadError") + pComp.getName(), app.getFrame());
                        }
                    }
                }
            }
        }

        // recurse through the sub-components
        Iterator i = pComp.subComponents.iterator();

        // Recursion stops as soon as one sub-tree reports a cancel.
        while (i.hasNext() && go) {
            go = doTextObjsFindReplace(dialog, (ProjectComponent) i.next());
        }

        return go;
    }
}
