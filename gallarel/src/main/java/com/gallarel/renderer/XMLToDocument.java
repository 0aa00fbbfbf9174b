package com.gallarel.renderer;

import com.gallarel.framework.ui.FeatureMap;

import java.awt.Color;
import java.awt.font.TextAttribute;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

import org.jdom.Attribute;
import org.jdom.Document;

public class XMLToDocument {

    private DefaultStyledDocument doc;
    private StyleContext styleContext;
    private boolean firstParagraph = true;
    private Style contentStyle;
    private boolean editTextOnCanvas = false;


    public XMLToDocument() {
        styleContext = new StyleContext();
        doc = new DefaultStyledDocument(styleContext);
        FeatureMap featureMap = FeatureMap.getInstance();
        editTextOnCanvas = featureMap.get("EditTextOnCanvas");
    }


    public void walkXML(Document doc) {
        processElements(doc.getRootElement(), 0);

        // Check to see if we need to deal with creating an empty last line.
        // We will check to see if the length of the last character element is 1.
        // If it is 1, then that is strong evidence that we will need to create an empty line here.
        Element charElement = this.doc.getCharacterElement(this.doc.getLength());
        int charEnd = charElement.getEndOffset();
        int charStart = charElement.getStartOffset();
        int charSize = charEnd - charStart;
        
        if (charElement.getName().equals("content") && charSize == 1) {
            if (contentStyle != null) {
                this.doc.setCharacterAttributes(charElement.getStartOffset(), charSize, contentStyle, true);
            }
        }
    }

    public void processElements(org.jdom.Element element, int level) {
            
        Iterator i;
        org.jdom.Element child = null;
        boolean handleParagraph = false;

        int startHere = 0;

        String elementType = element.getName();
        Style styleAttrs = getAttributes(element.getAttributes());

        // If the element is a paragraph, let's go ahead and make sure of a few things.
        // Set the paragraph attributes, but make sure that the paragraph has at least one character in it.
        if (elementType.equals("paragraph")) {
                        
            handleParagraph = true;
            startHere = doc.getLength() + 1;
            startNewParagraph();

        }

        // Append the element's text with its style
        if (elementType.equals("content")) {

            contentStyle = styleAttrs;
            appendText(element.getText(), styleAttrs.copyAttributes());
            
        }

        List children = element.getChildren();
        for (i = children.iterator(); i.hasNext();){
            child = (org.jdom.Element) i.next();
            processElements(child, level + 1);
        }

        // Deal with matching up the paragraph attributes
        if (handleParagraph) {
            int endHere = (doc.getLength() - startHere);
            setParagraphStyle(styleAttrs.copyAttributes(), startHere, endHere);
            try {
                doc.getText(startHere, endHere);
            } catch (BadLocationException e) {
            }
        }
    }
    
    // This method will append text to the end of the document in the style passed in.
    public void appendText(String text, AttributeSet styleAttrs) {
        try {
           doc.insertString(doc.getLength(), text, styleAttrs);
        } catch (BadLocationException e) {
           System.err.println(e.toString()); 
        }
    }
    
    // This method will set the paragraph style for the text starting at offset, length, and with the given style.
    public void setParagraphStyle(AttributeSet styleAttrs, int offset, int length) {
        doc.setParagraphAttributes(offset, length, styleAttrs, false);
    }


    // This method will start a new paragraph logically. We have to be careful not to add new line at the very beginning.
    public void startNewParagraph() {
        
        if (firstParagraph == false) {
            appendText("\n", (contentStyle != null ? contentStyle.copyAttributes() : null));
        }
        
        firstParagraph = false;
    }



    
    // This method will return a handle to the document object created.
    public DefaultStyledDocument getDoc() {
        return doc;
    }
    
    public void clean() {
        
        styleContext = null;
        doc = null;
    }

    // Builds a style from the element's attributes.
    public Style getAttributes(List<?> l) {

        Style style = styleContext.addStyle(null, null);

        int red = 0, green = 0, blue = 0;
        float lineSpace = 0;
        Iterator attribs;
        for (attribs = l.iterator(); attribs.hasNext();) {
            Attribute attr = (Attribute) attribs.next();
            String attrName = attr.getName();
            String attrValue = attr.getValue();

            // What is the font name
            if (attrName.equals("fontname")) {
                StyleConstants.setFontFamily(style, attrValue);
            }
            
            // What is the font style
            if (attrName.equals("fontstyle")) {
                if (attrValue.equals("1")) { // Bold
                    StyleConstants.setBold(style, true);
                }
                if (attrValue.equals("2")) { // Italic
                    StyleConstants.setItalic(style, true);
                }
                if (attrValue.equals("3")) { // Bold Italic
                    StyleConstants.setItalic(style, true);
                    StyleConstants.setBold(style, true);
                }
            }
            
            // If we have a paragraph element, then try and get the align attribute
            if (attrName.equals("align")) {
                
                if (attrValue.equals("CENTER")) {
                    StyleConstants.setAlignment(style, StyleConstants.ALIGN_CENTER);
                }
                
                if (attrValue.equals("LEFT")) {
                    StyleConstants.setAlignment(style, StyleConstants.ALIGN_LEFT);
                }

                if (attrValue.equals("RIGHT")) {
                    StyleConstants.setAlignment(style, StyleConstants.ALIGN_RIGHT);
                }

                if (attrValue.equals("JUSTIFIED")) {
                    StyleConstants.setAlignment(style, StyleConstants.ALIGN_JUSTIFIED);
                }
                
            }
            
            // Get the font size
            if (attrName.equals("fontsize")) {
                StyleConstants.setFontSize(style, Math.round(Float.parseFloat(attrValue)));
                style.addAttribute(TextAttribute.SIZE, Float.valueOf(attrValue));
            }

            // Find out whether the text is supposed to be underlined
            if (attrName.equals("underline")) {
                StyleConstants.setUnderline(style, true);
            }
            
            // Set a red component of the color
            if (attrName.equals("colorRed")) {
                red = Integer.parseInt(attrValue);
            }
            
            // Set a green component of the color
            if (attrName.equals("colorGreen")) {
                green = Integer.parseInt(attrValue);
            }
            
            // Set a blue component of the color
            if (attrName.equals("colorBlue")) {    
                blue = Integer.parseInt(attrValue);
            }

            if (editTextOnCanvas == true) {

                // Get the line spacing. Only set it when we are editing interactively on the canvas.
                if (attrName.equals("linespacing")) {
                    lineSpace = Float.parseFloat(attrValue);
                }
            }
        }

        StyleConstants.setForeground(style, new Color(red, green, blue));

        if (editTextOnCanvas == true) {

            // Set the line spacing.
            StyleConstants.setLineSpacing(style, lineSpace);

        }

        
        return style;
    }
    
    // This method will return a string representing the style object passed in.
    public static String styleToString(Style style) {
        
        AttributeSet attrSet = style.copyAttributes();
        String returnString = null;
        
        if (attrSet != null) {
            StringBuffer string = new StringBuffer("[");

            Enumeration asdf = attrSet.getAttributeNames();
            while (asdf.hasMoreElements()) {
                Object value = asdf.nextElement();

                if (value != StyleConstants.ResolveAttribute) {
                    string.append(" ");
                    string.append(value);
                    string.append("=");
                    string.append(attrSet.getAttribute(value));
                }
            }

            string.append(" ]");

            returnString = string.toString();
        }
       
        return returnString;
        
    }
    
    // This method will return a string representing the attribute set passed in.
    public static String attributeToString(AttributeSet attrSet) {

        String returnString = null;

        if (attrSet != null) {
            StringBuffer string = new StringBuffer("[");

            Enumeration asdf = attrSet.getAttributeNames();
            while (asdf.hasMoreElements()) {
                Object value = asdf.nextElement();

                if (value != StyleConstants.ResolveAttribute) {
                    string.append(" ");
                    string.append(value);
                    string.append("=");
                    string.append(attrSet.getAttribute(value));
                }
            }

            string.append(" ]");

            returnString = string.toString();
        }

        return returnString;

    }



}
