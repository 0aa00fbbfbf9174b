/*
 * Rescales font sizes stored in text objects' XML files throughout the project. Each file is
 * converted to a styled document, every character run's size is multiplied by a scale factor, and
 * the result is written back with the object marked modified. `doAction` walks the tree from the
 * project down to each `Page`, including objects nested in groups, using `1 /
 * ProjectDefines.getTextScaleFactor()`. The `deScale` methods multiply by the factor itself or by
 * a given scale, which undoes that.
 */
package com.gallarel.ui.actions;

import com.gallarel.framework.Builder;
import com.gallarel.model.GroupObject;
import com.gallarel.model.Page;
import com.gallarel.model.PageObject;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.ProjectUtils;
import com.gallarel.model.TextObject;
import com.gallarel.renderer.XMLToDocument;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.ProjectDefines;

import java.awt.font.TextAttribute;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class TextScaleAction extends ApplicationAction {

	public TextScaleAction() {
		super("ScaleTextFontSizes");
	}
	
	public int doAction() {
		scaleAllTextObjectFontSizes(Builder.mainDialog.getCommander().project);
		return 0;
	}
	public void scaleAllTextObjectFontSizes(ProjectComponent pc) {
		// Only a `Page`'s own objects are scaled; any other component is treated as a container
		// and only its subcomponents are visited.
		if( pc instanceof Page ) {
			logger.debug("Scaling: " + pc.getName() + " fonts sizes");
			List<PageObject> list = pc.getPageObjects();
			if (list != null) {
				Iterator<PageObject> i = list.iterator();
				while( i.hasNext() ) {
					PageObject pageObj = i.next();
					if( pageObj instanceof TextObject) {
						//divide font size of text objects by scale
						float scale = 1.0F/ProjectDefines.getTextScaleFactor();
						scaleTextObjectFontSizes((TextObject)pageObj,scale);
					} else if( pageObj instanceof GroupObject ) {	//its a group of objects
						scaleGroupedTextObjectFontSizes((GroupObject)pageObj);
					}
				}
			}
		} else {
			//recurse into the sub components
			List<ProjectComponent> list = pc.getSubComponents();
			if (list != null) {
				Iterator<ProjectComponent> i = list.iterator();
				while (i.hasNext()) {
					ProjectComponent subComp = i.next();
					scaleAllTextObjectFontSizes(subComp);
				}
			}
		}
	}
	
	public void scaleGroupedTextObjectFontSizes(GroupObject group) {
		List<PageObject> groupList = group.getGroupObjects();
		// Walks an array snapshot of the group's objects; nested groups are handled recursively.
		Object[] groupies = groupList.toArray();
		for( int n = 0; n < groupies.length; n++ ) {
			PageObject groupedObj = (PageObject)groupies[n];
			if( groupedObj instanceof TextObject ) {
				float scale = 1.0F/ProjectDefines.getTextScaleFactor();
				scaleTextObjectFontSizes((TextObject)groupedObj,scale);
			} else if( groupedObj instanceof GroupObject ) {
				scaleGroupedTextObjectFontSizes((GroupObject)groupedObj);
			}
		}
	}

	/**
	 * Multiplies by the factor itself, the inverse of `scaleGroupedTextObjectFontSizes`; with a
	 * factor of 2, 12 pt text goes back to 24 pt.
	 */
	public void deScaleGroupedTextObjectFontSizes(GroupObject group) {
		float scale = ProjectDefines.getTextScaleFactor();
		deScaleGroupedTextObjectFontSizes(group,scale);
	}
	
	public void deScaleGroupedTextObjectFontSizes(GroupObject group,float scale) {
		List<PageObject> groupList = group.getGroupObjects();
		Object[] groupies = groupList.toArray();
		for( int n = 0; n < groupies.length; n++ ) {
			PageObject groupedObj = (PageObject)groupies[n];
			if( groupedObj instanceof TextObject ) {
				scaleTextObjectFontSizes((TextObject)groupedObj,scale);
			} else if( groupedObj instanceof GroupObject ) {
				deScaleGroupedTextObjectFontSizes((GroupObject)groupedObj,scale);
			}
		}
	}
	
	/**
	 * The file is read from the temp folder once the object has been modified, and from the object
	 * folder otherwise. Objects with no "fileName" property or no existing file are skipped
	 * without notice.
	 */
	public void scaleTextObjectFontSizes(TextObject object,float scale) {
        String path;
        ProjectUtils pUtils = ProjectUtils.getCurrentProject(object.getParentComponent()).projUtils;
        if (object.modified) { //if object has been edited, grab it from temp location
            path = pUtils.getProjectTempFolder();
        } else {
            path = pUtils.getProjectObjectFolder();
        }

		String fileName = object.getPropertyValue("fileName");
		if( fileName != null ) {
			File docFile = new File(path, fileName);
			if( docFile.exists() ) {
				try {
	    			Document jDoc = TextObject.readXml(new SAXBuilder(), docFile);
	    			XMLToDocument xmlDoc = new XMLToDocument();
	    			xmlDoc.walkXML(jDoc);
	    			// The styled document is taken before `clean` is called on the converter.
	    			DefaultStyledDocument sDoc = xmlDoc.getDoc();
	    			xmlDoc.clean();
	    			xmlDoc = null;
	                
	    			StyleContext styleContext = StyleContext.getDefaultStyleContext();
	  	            Style defaultStyle = styleContext.getStyle(StyleContext.DEFAULT_STYLE);
	
	    			if( sDoc != null ) {
	    				Element elm;
	    				Element root = sDoc.getDefaultRootElement();
	    				// Root children are paragraphs and their children are character runs;
	    				// empty runs, where the start offset is not below the end offset, are
	    				// skipped.
	    				for( int i=0; i < root.getElementCount(); i++ ) {
	    					elm = root.getElement(i);
	    					int startOffset = elm.getStartOffset();
	    					int endOffset = elm.getEndOffset();
	    					if( startOffset < endOffset ) {
	    						Element subElement; 
	    						for (int j=0; j < elm.getElementCount(); j++ ) {
	    							subElement = elm.getElement(j);
	    							startOffset = subElement.getStartOffset();
	    							endOffset = subElement.getEndOffset();
	    						    if( startOffset < endOffset ) {
		    						    AttributeSet subAttributeSet = subElement.getAttributes();
			    						// Styles are named by the exact float size, for example
			    						// "size7.5" for 0.5 × 15. A new style stores `FontSize`
			    						// rounded to 8 and `TextAttribute.SIZE` as the exact 7.5.
			    						float newSize = scale * StyleConstants.getFontSize(subAttributeSet);
				    					Style sizeStyle = sDoc.getStyle("size"+newSize);
					    				if( sizeStyle == null ) {
						    				sizeStyle = styleContext.addStyle("size"+newSize, defaultStyle);
						    				sizeStyle.addAttribute( StyleConstants.FontSize, Math.round(newSize) );
						    				sizeStyle.addAttribute( TextAttribute.SIZE, new Float(newSize) );
						    			}
							    		// With replace set to false, only the size is merged into
							    		// the run, so its other character attributes are kept.
							    		sDoc.setCharacterAttributes( startOffset, endOffset - startOffset, sizeStyle, false );
		    						}
	    						}
	    					}
	    		    	}
	    				object.writeDocument(sDoc);
	    				// Marking the object modified makes later calls read it from the temp
	    				// folder.
	    				object.modified = true;
	    			}
				} catch (IOException io)  {
					// On either error the object is left as it was and the walk carries on with
					// the next object.
					System.err.println("Error in TextObject - reading in Document file");
					io.printStackTrace();
				} catch (JDOMException je)  {
	                ErrorHandler.handleError(je);
				}
			}
		}
	}
}
