/*
 * Lets the user spell check either the whole project or the current page, then walks the chosen
 * component and its subcomponents depth first. Holding Ctrl skips the choice dialog and checks the
 * whole project. Each text object's XML file is loaded from the temp or object folder and handed
 * to the shared `spellDialog`. When the dialog reports changes, the document is written to a new
 * temp file, the object is marked modified and the project is marked dirty. A cancel in the dialog
 * stops the whole walk and suppresses the completion message.
 */
package com.gallarel.ui.actions;

import com.gallarel.dlog.JSpellCheckDlg;
import com.gallarel.framework.AppCommander;
import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.framework.ui.ProjTreeNode;
import com.gallarel.model.Page;
import com.gallarel.model.PageObject;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.TextArtObject;
import com.gallarel.model.TextObject;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.Res;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;
import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class SpellCheckAction extends ApplicationAction {
	@InjectedResource(key="TB_spell")
	private ImageIcon largeIcon;
	@InjectedResource(key="TB_spellPressed")
	private ImageIcon largeIconPressed;
	@InjectedResource(key="TB_spellRollover")
	private ImageIcon largeIconRollover;
	@InjectedResource(key="MB_spell")
	private ImageIcon smallIcon;
	@InjectedResource(key="CP_spellCheck")
	private ImageIcon extraLargeIcon;
	@InjectedResource(key="CP_spellCheckPressed")
	private ImageIcon extraLargeIconPressed;
	@InjectedResource(key="CP_spellCheckRollover")
	private ImageIcon extraLargeIconRollover;
	
	/**
	 * Return codes of `whichOption`; `doAction()` maps `checkAll` to the project root and
	 * `checkPage` to the current page, while `checkNone` leaves the component null so nothing is
	 * checked.
	 */
	private final int checkNone = 0;
	private final int checkAll = 1;
	private final int checkPage = 2;
    
    /**
     * Created fresh at the start of each `doAction(pc)` run and set back to null at its end;
     * `checkPCTextObjsSpelling` uses it, so that method only works while a run is in progress.
     */
    private JSpellCheckDlg spellDialog;
    
	public SpellCheckAction() {
		super(Res.get("Item_Speller"));
		// Must run before the `putValue` calls below, because the icon fields are only filled in
		// by injection and would otherwise be stored as null.
		injectResources();
		putValue(Action.SHORT_DESCRIPTION, Res.get("TT_speller"));

		putValue(Action.LARGE_ICON_KEY, largeIcon);
		putValue("PressedIconKey", largeIconPressed);
		putValue("RolloverIconKey", largeIconRollover);
		putValue(Action.SMALL_ICON, smallIcon);

		putValue("ExtraLargeIconKey",
				extraLargeIcon);
		putValue("ExtraLargeIconKeyPressed",
				extraLargeIconPressed);
		putValue("ExtraLargeIconKeyRollover",
				extraLargeIconRollover);
	}
	
	private void injectResources() {
		// Fills this instance's `@InjectedResource` icon fields from the "images" resource set.
		ResourceInjector.get("images").inject(true, new Object [] { this } );
	}

	/**
	* Ask whether to check the whole project or the current page, then spell check it
	* @return - always 0
	*/
	public int doAction() {
	    MainDialog app = Builder.mainDialog;
	    ProjectComponent pc = null;
	    
	    int choice = whichOption();
	    if( choice == checkAll ) {
	        // The root node's user object is itself a `ProjTreeNode`, whose component is the top
	        // of the project tree.
	        ProjTreeNode root = (ProjTreeNode)app.getProjTree().getRoot().getUserObject();
	        pc = root.getNodeComponent();
	    } else if( choice == checkPage ) {
	        pc = app.getCanvas().getCurrentRendering();
	    }
	    // A `checkNone` choice reaches here with `pc` still null, which the overload treats as "do
	    // nothing".
	    return doAction(pc);
	}
	
	/**
	* Spell check the text objects of the given project component and its sub components
	* @param pc the project component to process
	* @return - always 0
	*/
	public int doAction(ProjectComponent pc) {
		// A null component opens no dialog and shows no message; the result is 0 either way.
		if (pc != null) {
		    MainDialog app = Builder.mainDialog;
			//Launch the spell check dialog
			spellDialog = new JSpellCheckDlg(app.getFrame());
		    spellDialog.initSpeller();
            
			boolean finished = checkPCTextObjsSpelling(pc);
			// The canvas is re-rendered even after a cancel, so any corrections already saved are
			// shown.
			app.getCanvas().render();
			
            spellDialog.finalize();
            spellDialog = null;
            
			// `finished` is false only when the user cancelled, in which case no completion
			// message appears.
			if (finished) {
			    String message = Res.get("SpellCheckDoneMsg");
		    	// A `Page` gets the page-specific message; any other component, such as the
		    	// project root, gets the general one.
		    	if( pc instanceof Page ) {
				    message = Res.get("SpellCheckPageDoneMsg");
		    	}
		        JOptionPane.showMessageDialog(app.getFrame(), message.toString(),
			    				Res.get("SpellCheckDoneTitle"), //Title
			    				JOptionPane.INFORMATION_MESSAGE);
		    }
		}
		return 0;
	}
				
	/**
	 * Returns false as soon as the user cancels, and callers stop their own loops on that value. A
	 * locked component's own objects are skipped, but its subcomponents are still visited.
	 */
	private boolean checkPCTextObjsSpelling(ProjectComponent pComp) {
	    AppCommander commander = Builder.mainDialog.getCommander();

	    boolean go = true;
	    if( ! pComp.isLocked() ) {
	        File docFile;
		    Project project = commander.project;

		    Iterator i = pComp.pageObjects.iterator();
		    while( i.hasNext() && go ) {
		        PageObject po = (PageObject)i.next();
		        if( po instanceof TextObject ) {
		            if( ((TextObject)po).isEditing() ) {
		                ((TextObject)po).editOnCanvas(false);
		            }
		            String fileName = po.getPropertyValue("fileName");
		            // Text objects with no "fileName" property have nothing to check and are
		            // passed over.
		            if (fileName != null) {
		                try {
	    		            // A `TextArtObject` prefers the temp copy and falls back to the object
	    		            // folder; other text objects choose the folder by their `modified`
	    		            // flag.
	    		            if( po instanceof TextArtObject ) {
		    			        docFile = new File(project.projUtils.getProjectTempFolder(), fileName);
		    			        if( ! docFile.exists() ) {	//check object folder if not found in temp
		    			            docFile = new File(project.projUtils.getProjectObjectFolder(), fileName);
		    			        }
	    		            } else {
			    		        if( po.modified ) {
			    			        docFile = new File(project.projUtils.getProjectTempFolder(), fileName);
			    			    } else {
			    			        docFile = new File(project.projUtils.getProjectObjectFolder(), fileName);
			    			    }
	    		            }
		    			    SAXBuilder builder = new SAXBuilder();
		    			    Document jDoc = TextObject.readXml(builder, docFile);
		    			    
		    			    spellDialog.setFoundOnText("Found on: " + pComp.getName());
		    			    // A result of 2 means cancel and 1 means the text was changed; any
		    			    // other value leaves the file untouched.
		    			    int result = spellDialog.processTextElements(jDoc.getRootElement());
		    			    //See if the user has cancelled the dialog
				            if( result == 2 ) {
				                // Clearing `go` ends this loop, the subcomponent loop below, and
				                // through the return value every enclosing call.
				                go = false;
				            }
		    			    
						    if( result == 1 ) {  //Update document changes if any were made
							    // Called before the `fileName` property is repointed to the new
							    // file.
							    po.prepareObjectFileForEdit();	//see if we need to backup the file first
							    
		    			        // Get a temp file for the serialization
	    					    File newFile = new File(FileUtils.generateFilename(project.projUtils.getProjectTempFolder(), ".srw"));
	    				        po.setPropertyValue("fileName", newFile.getName());
		    			        XMLOutputter outputter = new XMLOutputter(" ", true);
		    			        FileOutputStream output = new FileOutputStream(newFile);
		    			        outputter.output(jDoc, output);
		    			        output.close();
		    			        
						        // With `modified` set, later reads of this object in this method
						        // take its file from the temp folder.
						        po.modified = true;
						        po.setInitFlag(false);
						        Builder.mainDialog.setProjectDirty();
							    pComp.redraw = true;
						    }
		                } catch (IOException ioe) {
						    // Read or parse errors are reported per object, and the loop then
						    // moves on to the next object.
						    ErrorHandler.handleError(ioe, Res.get("StyleReadError") + pComp.getName(), Builder.mainDialog.getFrame());
		                } catch (JDOMException je) {
	                        ErrorHandler.handleError(je, Res.get("StyleReadError") + pComp.getName(), Builder.mainDialog.getFrame());
		                }
		            }
		        }
			}
	    }
		// Recurses depth first; a false result from a child stops the remaining siblings.
		Iterator i = pComp.subComponents.iterator();
		while( i.hasNext() && go ) {
		    go = checkPCTextObjsSpelling((ProjectComponent)i.next());
		}
		return go;
	}
	
	/**
	 * Builds a two-button radio panel with the whole-project option preselected. Holding Ctrl
	 * skips the dialog and returns `checkAll`; Cancel or closing the dialog returns `checkNone`.
	 */
	public int whichOption() {
		// Create option list data
		JRadioButton checkAllRB = new JRadioButton(Res.get("SpellCheckProjectMsg"), true);
		JRadioButton checkThisRB = new JRadioButton(Res.get("SpellCheckPageMsg"));
		// Add these radio buttons to a group
		ButtonGroup group = new ButtonGroup();
		group.add(checkAllRB);
		group.add(checkThisRB);
		// Create a panel to add these components
		JPanel radioPanel = new JPanel();
		BoxLayout box = new BoxLayout(radioPanel, BoxLayout.Y_AXIS);
		radioPanel.setLayout(box);
		radioPanel.add(new JLabel(Res.get("SpellCheckOptionTitle")));
		radioPanel.add(Box.createVerticalStrut(10));
		radioPanel.add(checkAllRB);
		radioPanel.add(checkThisRB);

		// Display the panel in a custom dialog
		int check;
		check = checkAll;	//default to check the whole project
		if(! Builder.mainDialog.isControlPressed() ) {
			int option = JOptionPane.showConfirmDialog(Builder.mainDialog.getFrame(),
					radioPanel, null, JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.QUESTION_MESSAGE);

			if (option == JOptionPane.OK_OPTION) {
				if (checkAllRB.isSelected()) {
					check = checkAll;
				} else if( checkThisRB.isSelected() ) {
					check = checkPage;
				}
			} else {
			    check = checkNone;
			}
	    }
		return check;
	}
}
