/*
 * Converts a Swing styled document into a JDOM tree of paragraph elements that hold content
 * elements, then writes it to a file as indented XML. writeDocumentToXML builds a fresh root and
 * processDoc walks each paragraph and its styled runs. setAttributes copies paragraph alignment
 * and bullets, or run font, colour, underline and tracking, into XML attributes and picks its
 * branch by the element's name. jRoot and jDoc keep the tree from the latest write.
 */
package com.gallarel.renderer;

import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.model.TextObject;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.Utility;

import java.awt.Color;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.StyleConstants;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * convert a rich-text document to an xml file
 *
 */
public class RichTextToXML {
	public 		Element jRoot;
	public 		Document jDoc;

	/**
	 * Read once from the feature map when the object is built; when true, paragraphs also carry
	 * their line spacing.
	 */
	private		boolean bEditTextOnCanvas = false;
	

	/**
	 * Constructor
	 */
	public RichTextToXML () {
		bEditTextOnCanvas = FeatureMap.getInstance().get("EditTextOnCanvas");
	}

	/**
	 * 
	 * @param doc
	 * @param xmlFileName
	 */
	public	void writeDocumentToXML(DefaultStyledDocument doc, String xmlFileName)
	{
		// Each call makes a new root, so repeated writes never add to an earlier tree.
		jRoot = new Element("document");
		jDoc = new Document(jRoot);
	
		doc.getDefaultRootElement();
		
		processDoc(doc, jRoot);
		
		try {
			File xmlFile = new File(xmlFileName);
			// Indents with one space and puts new lines between elements.
			XMLOutputter outputter = new XMLOutputter(" ", true);
			FileOutputStream output = new FileOutputStream(xmlFile);
			try {
				outputter.output(jDoc, output);
			} finally {
				output.close();
			}
		} catch (IOException e) {
			// A write failure is reported here and not thrown, so the caller gets no sign that the
			// file is missing or incomplete.
			ErrorHandler.handleError(e.toString());
		}
	}

	/**
	 * 
	 * @param doc
	 * @param jRoot
	 */
	public	void	processDoc(DefaultStyledDocument doc, Element jRoot)
	{
		javax.swing.text.Element	root;
		
		root = doc.getDefaultRootElement();
		
		for (int i = 0; i < root.getElementCount(); i ++)
		{
			String	subText = null;
			Element	jSub;
			javax.swing.text.Element	elm = root.getElement(i);
	
			int startOffset = elm.getStartOffset();
			int endOffset = elm.getEndOffset();
			
			// Elements that span no characters produce no paragraph at all.
			if (endOffset == startOffset)
				continue;
	
			// add a paragraph to the paragraph list
			Element	jElement = new Element("paragraph");
	
			// get the attributes of the paragraph: alignment, bullet, etc
			AttributeSet attributeSet = elm.getAttributes();
			setAttributes(jElement, attributeSet, doc);

			// now, get all the sub items with styles
			for (int j = 0; j < elm.getElementCount(); j ++)
			{
				javax.swing.text.Element	subElement = elm.getElement(j);
	
				int startIndex = subElement.getStartOffset();
				int endIndex = subElement.getEndOffset();
				int length = endIndex - startIndex;
				AttributeSet subAttr = subElement.getAttributes();
				
				try
				{
					subText = doc.getText(startIndex, length);
					subText = Utility.stripNonValidXMLCharacters(subText);

					// Only the text before the first newline is kept. For a run of "Hello\n", n is
					// 5 and "Hello" remains. A run that is just the paragraph's closing "\n" gives
					// n of 0 and is skipped.
					int n = subText.indexOf("\n");
					if (n > 0)
						subText = subText.substring(0, n); 
					
					if (n == 0)
						continue;

					// Skip a single undefined character
					if(length == 1) {
						if(subText.length() == 0)
							continue;
						char c = subText.charAt(0);
						if(!Character.isDefined(c))
							continue;
					}
					
					if (subText != null)
					{
						jSub = new Element("content");
						jSub.setText(subText);
						
						// Run attributes go on the content element. A BadLocationException for one
						// run is reported and the loop moves on to the next run.
						setAttributes(jSub, subAttr, doc);
						jElement.addContent(jSub);
					}
				}
				catch (BadLocationException ble)
				{
					ErrorHandler.handleError(ble.toString());
				}
			}
			
			jRoot.addContent(jElement);
		}				
	}
			
	/**
	 * 
	 * @param element
	 * @param attributeSet
	 * @param doc
	 */
	public	void	setAttributes(Element element, AttributeSet attributeSet, DefaultStyledDocument doc)
	{
		// The element name picks the branch: paragraph elements get layout attributes, and every
		// other element is treated as a styled run.
		if (element.getName().equals("paragraph"))
		{
			int	align;
			align = StyleConstants.getAlignment(attributeSet);
	
			// Only the four StyleConstants alignments are mapped; any other value leaves align
			// unset.
			if (align == StyleConstants.ALIGN_CENTER)
				element.setAttribute("align", "CENTER");
			
			if (align == StyleConstants.ALIGN_LEFT)
				element.setAttribute("align", "LEFT");
	
			if (align == StyleConstants.ALIGN_RIGHT)
				element.setAttribute("align", "RIGHT");
			
			if (align == StyleConstants.ALIGN_JUSTIFIED)
				element.setAttribute("align", "JUSTIFIED");

			if (bEditTextOnCanvas)
				element.setAttribute("linespacing", Float.toString(StyleConstants.getLineSpacing(attributeSet)));
			
			// bullet is a plain string key, not a StyleConstants attribute; when it is absent, no
			// bullet attribute is written.
			Boolean	bulleted = (Boolean)attributeSet.getAttribute("bullet");
	
			if (bulleted != null)
				element.setAttribute("bullet", bulleted.toString());
		}
		else
		{
			Color color = doc.getForeground(attributeSet);

			Font font = doc.getFont(attributeSet);

			// use the stored unscaled size when there is one
			Float size2D = (Float) attributeSet.getAttribute(TextAttribute.SIZE);
			// deriveFont keeps the family and style and swaps in only that float size.
			if(size2D != null) {
				font = font.deriveFont(size2D.floatValue());
			}
			
			boolean	underline = StyleConstants.isUnderline(attributeSet);
			
			element.setAttribute("fontFamily", font.getFamily());
			element.setAttribute("fontsize", Float.toString(font.getSize2D()));
			// Style is the java.awt.Font bit mask: 0 plain, 1 bold, 2 italic and 3 bold italic.
			element.setAttribute("fontstyle", Integer.toString(font.getStyle()));
			element.setAttribute("fontname", font.getName());
			
			if (underline)
				element.setAttribute("underline", "true");

			// Colour is written as three components from 0 to 255; alpha is not written.
			element.setAttribute("colorRed", Integer.toString(color.getRed()));
			element.setAttribute("colorGreen", Integer.toString(color.getGreen()));
			element.setAttribute("colorBlue", Integer.toString(color.getBlue()));

			TextAttribute trackAttr = TextObject.getTrackingAttr();
            Float tracking = null;
			if(trackAttr != null) {
				tracking = (Float)attributeSet.getAttribute(trackAttr);
			}
            // Tracking is written only when the attribute exists and is non-zero, so default
            // spacing adds nothing.
            if(tracking != null && tracking.floatValue() != 0 ) {
                element.setAttribute("tracking", Float.toString(tracking.floatValue()));
            }
		 }
	}
}
