package com.gallarel.dlog;

import com.gallarel.framework.Builder;
import com.gallarel.framework.ui.FadeDialog;
import com.gallarel.model.PageObject;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectUtils;
import com.gallarel.renderer.RichTextToXML;
import com.gallarel.renderer.XMLToDocument;
import com.gallarel.ui.undo.Undo_PropertyEdit;
import com.gallarel.util.BackgroundChecker;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.Prefs;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Arrays;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.Caret;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public abstract class StyleDialog extends FadeDialog
{
	protected JList fontList;
	protected JComboBox sizeComboBox = new JComboBox();
	protected JCheckBox boldCheckBox = new JCheckBox();
	protected JCheckBox underlineCheckBox = new JCheckBox();
	protected JCheckBox italicCheckBox = new JCheckBox();
	protected JRadioButton  alignLeftButton = new JRadioButton();
	protected JRadioButton  alignCenterButton = new JRadioButton();
	protected JRadioButton  alignRightButton = new JRadioButton();
	protected JRadioButton  alignFullButton = new JRadioButton();
	protected JButton colorButton = new JButton();
	protected TextPanel jTextPane = new TextPanel();
	protected JButton okButton = new JButton();
	protected JButton cancelButton = new JButton();
	protected JButton defaultButton = new JButton();
	protected JPanel alignPanel = new JPanel();

	protected JLabel colorPalette;

	protected Style defaultStyle;
	protected Style plainStyle;
	protected Style boldStyle;
	protected Style underlineStyle;
	protected Style italicsStyle;
	protected Style leftStyle;
	protected Style centerStyle;
	protected Style rightStyle;
	protected Style fullStyle;

	protected BackgroundChecker        textFieldBackgroundChecker;

	protected boolean processingEvent = false;
	protected boolean allSingleStyle = false;
	protected String fileName;
	protected Color textColor;
	public boolean success = false;
	protected ProjectUtils projUtils;

	protected final int paletteColors[][] =
	{
			{0xFFFFFF, 0xE6E6E6, 0xCCCCCC, 0xB3B3B3, 
			 0x999999, 0x888888, 0x777777, 0x666666, 
			 0x4C4C4C, 0x333333, 0x191919, 0x000000},
			{0xFF66CC, 0xFF66FF, 0xFF0080, 0xFF00FF, 
			 0x800040, 0x800080, 0x000080, 0x400080, 
			 0x0000FF, 0x8000FF, 0x6666FF, 0xCC66FF},
			{0x66CCFF, 0x66FFFF, 0x0080FF, 0x00FFFF,
			 0x004080, 0x008080, 0x008000, 0x008040, 
			 0x00FF00, 0x00FF80, 0x66FF66, 0x66FFCC},
			{0xCCFF66, 0xFFFF66, 0x80FF00, 0xFFFF00,
			 0x408000, 0x808000, 0x800000, 0x804000, 
			 0xFF0000, 0xFF8000, 0xFF6666, 0xFFCC66},
	};
	
	/** Constructor */
	public StyleDialog(Frame parent, Project project)
	{
		super(parent);
		// Any setup failure is reported, and the dialog is still created with whatever state was
		// reached.
		try
		{
			jbInit();
			projUtils = project.projUtils;
			setUpFromProject(project);
		}
		catch (Exception e)
		{
			ErrorHandler.handleError(e, Res.get("StyleDialogError"));
		}
	}

	/** Constructor */
	public StyleDialog(Frame parent, String document, Project project)
	{
		super(parent);
		try
		{
			jbInit();
			projUtils = project.projUtils;
			File file = new File(projUtils.getProjectTempFolder(), document);

			if (file.exists())
			{
				fileName = file.getAbsolutePath();
				// cursorMoved syncs the controls to the loaded text. Setting up from defaults is
				// skipped here, so the controls show the document's own attributes.
				readDocument(fileName);
				cursorMoved();
			}
			else
			{
				// fileName is assigned after setUpFromProject, because setUpDocFont sets a
				// generated object-folder name that must be replaced by the requested temp file
				// path.
				setUpFromProject(project);
				fileName = file.getAbsolutePath();
			}
		}
		catch (Exception e)
		{
			ErrorHandler.handleError(e, Res.get("StyleDialogError"));
		}
	}

	/** Constructor for passed in arguments */
	public StyleDialog(Frame parent, String inputText, Font font, Color color, int align, Project project)
	{
		super(parent);
		try
		{
			jbInit();
			projUtils = project.projUtils;					
			setUpDocFont(inputText, font, color, align);
		}
		catch (Exception e)
		{
			ErrorHandler.handleError(e, Res.get("StyleDialogError"));
		}
	}

	/** Set up based on the last default font used, if it exists */
	private void setUpFromProject(Project project)
	{
		// Read the default font (if it exists) 
		String fname = Prefs.getInstance().getProperty("fontName");

		if (fname != null)
		{
			String str = Prefs.getInstance().getProperty("fontSize");
			// These values are parsed only when fontName is present. A stored size such as "12.5"
			// is rounded to the nearest whole point.
			int fsize = Math.round(Float.valueOf(str).floatValue());

			str = Prefs.getInstance().getProperty("fontStyle");
			int fstyle = Integer.valueOf(str).intValue();

			str = Prefs.getInstance().getProperty("fontColor");
			// The colour was saved with getRGB(), which includes alpha. This Color constructor
			// ignores the alpha bits, so the default colour always comes back fully opaque.
			Color fcolor = new Color(Integer.valueOf(str).intValue());

			str = Prefs.getInstance().getProperty("fontAlignment");
			int falign = Integer.valueOf(str).intValue();

			// Underline has no Font style bit, so it is stored in the LAYOUT_NO_LIMIT_CONTEXT bit
			// of the saved style, which saveAsDefault writes. The bit is cleared before building
			// the Font so only BOLD and ITALIC reach the constructor.
			if ((fstyle & Font.LAYOUT_NO_LIMIT_CONTEXT) > 0) // fontUnderline extended
			{
				fstyle &= ~Font.LAYOUT_NO_LIMIT_CONTEXT;
				underlineCheckBox.setSelected(true);
			}
									
			setUpDocFont("", new Font(fname, fstyle, fsize), fcolor, falign);
		}
		else
		{
			setUpDocFont("", new Font("Arial", Font.PLAIN, 48), Color.black, JLabel.LEFT);
		}
	}

	/** Set up the text styled document with the default values */
	private void setUpDocFont(String inputText, Font font, Color color, int align)
	{
		// A fresh document replaces any earlier one. Every setup also generates a new .srw name in
		// the project object folder.
		jTextPane.setStyledDocument(new DefaultStyledDocument());
		jTextPane.setText(inputText);
		textColor = color;
		setControlsCorrectly(font, align);
		setTextPaneAttrs();
		fileName = FileUtils.generateFilename(projUtils.getProjectObjectFolder(), ".srw");
	}
	
	public void hideAlignmentPanel(boolean hide){
		alignPanel.setVisible(!hide);
	}

	private float bkgndOpacity = 0f;
	private Rectangle bkgndRect;
	private BufferedImage backgroundImage = null;
	
	/** Clears the background image shown under the text */
	public void setEditorBackground(PageObject textObj)
	{
		backgroundImage = null;
	}
	
	/** Text pane that paints a backdrop image under the text */
	protected class TextPanel extends JTextPane
	{
		public void paintComponent(Graphics g)
		{			
			if (backgroundImage != null)
			{
				Graphics2D g2 = (Graphics2D) g;
				// Alpha for image if there is one
				Composite cmp = null;
				// Opacity is inverted into alpha, so bkgndOpacity 0.25 draws the image at 75
				// percent. At 0, or outside (0, 1], the composite is left alone and the image is
				// drawn opaque. The old composite is kept so the text painted afterwards is not
				// faded.
				if (bkgndOpacity > 0 && bkgndOpacity <= 1)
				{
					cmp = g2.getComposite();
					g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 
									1f - bkgndOpacity));
				}
				// Paint at 0 / 0 or negative to left and up
				int xOffset = getWidth() - (ProjectDefines.CanvasWidth - bkgndRect.x);
				if (xOffset < 0)
				{
					xOffset = 0;
				}
				// Example: with a pane height of 300 and bkgndRect.y of 400, yOffset = 300 - (600
				// - 400) = 100. The draw y is min(-400 + 100, 0) = -300, so the image's bottom
				// edge sits on the pane's bottom edge. A negative offset is clamped to 0, and
				// min(..., 0) keeps the image from starting below or right of the origin.
				int yOffset = getHeight() - (ProjectDefines.CanvasHeight - bkgndRect.y);
				if (yOffset < 0)
				{
					yOffset = 0;
				}

				g2.drawImage(backgroundImage, 
							  Math.min(-bkgndRect.x + xOffset, 0), 
								Math.min(-bkgndRect.y + yOffset, 0), 
								ProjectDefines.CanvasWidth, ProjectDefines.CanvasHeight, null);
				// Restore the composite
				if (cmp != null)
				{
					g2.setComposite(cmp);
				}
			}
			// Now paint the editor text over the top
			super.paintComponent(g);
		}
	}

	/** Read the styled document from its XML file */
	protected void readDocument(String document)
	{
		try
		{
			File                       docFile;
			DefaultStyledDocument     doc;
			SAXBuilder                 sxb;
			Document                   jDoc;
			XMLToDocument				xmlDoc;

			docFile = new File(document);

			sxb = new SAXBuilder();
			// Do not resolve external entities
			sxb.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sxb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			try (FileInputStream in = new FileInputStream(docFile))
			{
				// try-with-resources closes the stream even when parsing throws. On a read or
				// parse error the pane keeps its previous document.
				jDoc = sxb.build(in);
			}

			xmlDoc = new XMLToDocument();
			xmlDoc.walkXML(jDoc);
			doc = xmlDoc.getDoc();
			xmlDoc.clean();
			xmlDoc = null;

			jTextPane.setDocument(doc);
		}
		catch (IOException ioe)
		{
			ErrorHandler.handleError(ioe, Res.get("StyleReadError"));
		}
		catch (JDOMException je)
		{
			ErrorHandler.handleError(je, Res.get("StyleReadError"));
		}
	}		


	/** Write the styled document to fileName as XML */
	protected boolean writeDocument()
	{
		DefaultStyledDocument     doc;
		RichTextToXML             rtfXml;

		doc = (DefaultStyledDocument)jTextPane.getDocument();
		rtfXml = new RichTextToXML();
		rtfXml.writeDocumentToXML(doc, fileName.toString());
		rtfXml = null;

		return (true);
	}
	
	protected abstract void jbInit() throws Exception;

	/** Build the defined list of fonts that can be used on both platforms 
	* including intelnational fonts */
	public void buildLiteFontList()
	{
		GraphicsEnvironment ge;
		String[]                   fontNames;
		String[]                   okFonts;
		String                     fontName;
		DefaultListModel           model;

		// Get the best list for everyone
		ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		fontNames = ge.getAvailableFontFamilyNames();
		Arrays.sort(fontNames);
		// Get the OK list
		okFonts = Utility.toArray(Res.get("OKFonts"));
		// binarySearch needs a sorted array. That is why okFonts is sorted, while fontNames is
		// sorted only to keep the list order. Empty names are skipped.
		Arrays.sort(okFonts);

		model = new DefaultListModel();
		fontList = new JList(model);
		for (int i = 0; i < fontNames.length; i++)
		{
			fontName = fontNames[i];

			if (fontName.length() > 0 && (Arrays.binarySearch(okFonts, fontName) >= 0))
			{
				model.addElement(fontName);
			}
		}
	}	

	/** Get a list of the fonts that work well in Windows */
	public void buildWinFontList()
	{
		String[] fontNames;
		String[] badFonts;
		DefaultListModel model;

		// Get the best list for everyone
		fontNames = Utility.getOKFontsArray();
		// Get the list of the Fonts that don't work to remove
		badFonts = Utility.toArray(Res.get("BadWinFonts"));
		// badFonts is sorted for binarySearch. Every non-empty font not on that list is kept in
		// its original order.
		Arrays.sort(badFonts);
		
		model = new DefaultListModel();
		fontList = new JList(model);
		for (int i = 0; i < fontNames.length; i++)
		{
			if (fontNames[i].length() > 0 && (Arrays.binarySearch(badFonts, fontNames[i]) < 0))
			{
				model.addElement(fontNames[i]);
			}
		}
	}	

	/** Build the list of fonts available */
	public void buildFontList()
	{
		// Get the ok array
		String[] fontNames;
		try
		{
			// This blocks the calling thread, polling every 100 ms until the OK font list is
			// ready. An interrupt ends the wait early.
			while (Utility.getOKFontsArray() == null)
			{
				Thread.sleep(100);
			}
		}
		catch (InterruptedException ie){}

		fontNames = Utility.getOKFontsArray();
		
		DefaultListModel model = new DefaultListModel();
		fontList = new JList(model);
		for (int i = 0; i < fontNames.length; i++)
		{
			model.addElement(fontNames[i]);
		}		
	}



	/** Writes the styled document back to the fileName */
	public boolean writeTextDocument()
	{
		return (writeDocument());
	}

	public boolean writeTextDocument(PageObject obj)
	{
		File docFile = new File(fileName);
		
		// When the file does not exist yet, the text is written straight to fileName and no undo
		// entry is posted.
		if (docFile.exists())
		{
			// The undo edit is posted with the current file name before the property changes, so
			// undo can restore the earlier file. The new text then goes to a fresh temp file, and
			// the old file is left untouched.
			Builder.mainDialog.getUndo().postEdit(new Undo_PropertyEdit(obj, Res.get("StyleDialog.TextEdit"), "fileName", docFile.getName()));
			
			// Create a new temp file for the object instead of overwriting the existing one
			docFile = new File(FileUtils.generateFilename(projUtils.getProjectTempFolder(), ".srw"));
			obj.setPropertyValue("fileName", docFile.getName());
			fileName = docFile.getAbsolutePath();
		}

		return (writeDocument());
	}


	/** return the file name */
	public String getFileName()
	{
		return (fileName);
	}



	/** Color Button Action - lets the user choose the text color */
	protected void colorButtonAction(ActionEvent e)
	{
		// If no text is selected use a sample
		String selectedText = jTextPane.getSelectedText();
		if ((selectedText == null) || (selectedText.length() <= 0))
		{
			selectedText = Res.get("SampleText");
		}
		MMColorChooser dialog = new MMColorChooser(this, Res.get("Choose_Text_Color"), textColor, selectedText);
		dialog.setVisible(true);
		if (dialog.getColor() != null)
		{
			textColor = dialog.getColor();
			setTextColor();
		}
	}

	/** If there is a selection, apply the font style to only the selection. If 
	 * there is not selection, add the attribute to the input attributes for new 
	 * entries. */
	public void setTextFont()
	{
		int           start;
		int           length;
		StyledDocument doc;
		Style          fontStyle;
		String         fontName;
		Caret          c;

		if (processingEvent)
		{
			return;
		}

		// Make the selection persistent
		c = jTextPane.getCaret();
		c.setSelectionVisible(true);

		start = jTextPane.getSelectionStart();
		length = jTextPane.getSelectionEnd() - start;
		fontName = (String) fontList.getSelectedValue();
		
		if (allSingleStyle)
		{
			// Apply the font to the whole document
			doc = (StyledDocument)jTextPane.getDocument();
					
			if (fontName != null)
			{
				fontStyle = jTextPane.getStyle(fontName);
				if (fontStyle == null)
				{
					fontStyle = jTextPane.addStyle(fontName, defaultStyle);
					StyleConstants.setFontFamily(fontStyle, fontName);
				}
					
				length = jTextPane.getText().length();
				// With replace false, the font family is merged into the existing character
				// attributes, so size, colour and faces are kept. Font styles are cached on the
				// pane under the font name and inherit from defaultStyle.
				doc.setCharacterAttributes(0, length, fontStyle, false);
				jTextPane.getInputAttributes().addAttribute(StyleConstants.FontFamily, fontName);
			}
		}
		else 
		{
			if (length > 0)
			{
					doc = (StyledDocument)jTextPane.getDocument();
					
					if (fontName != null)
					{
						fontStyle = jTextPane.getStyle(fontName);
						if (fontStyle == null)
						{
							fontStyle = jTextPane.addStyle(fontName, defaultStyle);
							StyleConstants.setFontFamily(fontStyle, fontName);
						}						
						doc.setCharacterAttributes(start, length, fontStyle, false);			
					}
			}
			else 
			{
				jTextPane.getInputAttributes().addAttribute(StyleConstants.FontFamily, fontName);
			}
		}
		
		// On Mac OS, disable the style checkboxes for styles the font doesn't have
		if(Utility.isMacOS())
		{
			Font f1 = Font.decode(fontName);

			// If deriving BOLD yields the same face name, the font has no bold face. The checkbox
			// is then cleared and disabled so it cannot claim a style that will not render.
			if ( f1.getFontName().equals(f1.deriveFont( Font.BOLD).getFontName() ))
			{
				// If this font does not have a bold style, reset checkbox
				boldCheckBox.setSelected(false);
				boldCheckBox.setEnabled(false);
			}
			else
			{
				boldCheckBox.setEnabled(true);
			}		
			
			if ( f1.getFontName().equals(f1.deriveFont( Font.ITALIC).getFontName() ))
			{
				// If this font does not have a italic style, reset checkbox
				italicCheckBox.setSelected(false);
				italicCheckBox.setEnabled(false);
			}
			else
			{
				italicCheckBox.setEnabled(true);
			}
		}
	}

	/** If there is a selection, apply the same font size to only the selection.
	 * If there is not selection, add the attribute to the input attributes for
	 * new entries. */
	public void setTextSize()
	{
		int            start;
		int            length;
		float          size;
		Float          fSize;
		StyledDocument doc;
		AttributeSet   attrSet;
		Style          sizeStyle;
		Float          size2D;
		Object         attr;
		DecimalFormat  format;

		if (processingEvent)
		{
			return;
		}

		// Make the selection persistent
		Caret c = jTextPane.getCaret();
		c.setSelectionVisible(true);

		start = jTextPane.getSelectionStart();
		length = jTextPane.getSelectionEnd() - start;

		// Check possible errors
		try
		{
			// Sizes are accepted only from 4 to 600 points. Anything else puts the combo back to
			// the size at the selection start. Non-numeric input shows a message and is logged,
			// and the document is left unchanged.
			fSize = Float.valueOf((String)sizeComboBox.getSelectedItem());
			if ((fSize >= 4) && (fSize <= 600))
			{
				if (allSingleStyle)
				{
					// Add the size style to the document
					doc = (StyledDocument)jTextPane.getDocument();
					
					size = fSize.floatValue();
					// Size styles are cached on the pane by name, for example "size12.5". The
					// integer FontSize is rounded to 13, while TextAttribute.SIZE keeps the exact
					// 12.5 for rendering and for reading back.
					sizeStyle = jTextPane.getStyle("size" + size);
					if (sizeStyle == null)
					{
						sizeStyle = jTextPane.addStyle("size" + size, defaultStyle);
						StyleConstants.setFontSize(sizeStyle, Math.round(size));
						sizeStyle.addAttribute(TextAttribute.SIZE, fSize);
					}
					
					length = jTextPane.getText().length();
					doc.setCharacterAttributes(0, length, sizeStyle, false);
					jTextPane.getInputAttributes().addAttribute(StyleConstants.FontSize, Math.round(fSize));
					jTextPane.getInputAttributes().addAttribute(TextAttribute.SIZE, fSize);
				}
				else
				{
					if (length > 0)
					{
						doc = (StyledDocument)jTextPane.getDocument();					
						size = fSize.floatValue();
						sizeStyle = jTextPane.getStyle("size" + size);
						if (sizeStyle == null)
							{
								sizeStyle = jTextPane.addStyle("size" + size, defaultStyle);
								StyleConstants.setFontSize(sizeStyle, Math.round(size));	
								sizeStyle.addAttribute(TextAttribute.SIZE, fSize);
							}
						
						doc.setCharacterAttributes(start, length, sizeStyle, false);
					}
					else
					{					
						jTextPane.getInputAttributes().addAttribute(StyleConstants.FontSize, Math.round(fSize));
						jTextPane.getInputAttributes().addAttribute(TextAttribute.SIZE, fSize);
					}
				}
			}
			else
			{
				// Need to set the selected item back to what it really is
				doc = (StyledDocument)jTextPane.getDocument();
				attrSet = doc.getCharacterElement(start).getAttributes();
				attr = attrSet.getAttribute(StyleConstants.FontSize);
				
				if (attr != null)
				{
					size2D = (Float) attrSet.getAttribute(TextAttribute.SIZE);
					if (size2D != null)
					{
						// "#0.##" shows at most two decimals and drops a trailing ".0". For
						// example, 12.0 shows as "12" and 12.5 as "12.5", matching the items in
						// the combo.
						format = new DecimalFormat("#0.##");
						format.setDecimalSeparatorAlwaysShown(false);
						sizeComboBox.setSelectedItem(format.format(size2D));
					}
					else
					{
						sizeComboBox.setSelectedItem(attr.toString());
					}
				}				
			}			
		}

		catch(NumberFormatException nfe)
		{
			JOptionPane.showMessageDialog(this, Res.get("StyleDialog.OnlyNumericValues"));
			ErrorHandler.logError(nfe);
		}
		jTextPane.requestFocus();
	}

	/** If there is a selection, apply the same font face to only the selection.
	 * If there is not selection, add the attribute to the input attributes for
	 * new entries. */
	public void setTextFace(ItemEvent e)
	{
		int              start;
		int              length;
		StyledDocument   doc;

		if (processingEvent)
		{
			return;
		}
		
		// Make the selection persistent
		Caret c = jTextPane.getCaret();
		c.setSelectionVisible(true);

		start = jTextPane.getSelectionStart();
		length = jTextPane.getSelectionEnd() - start;

		if (allSingleStyle)
		{
			// Add the docStyle attributes to the document
			doc = (StyledDocument)jTextPane.getDocument();

			length = jTextPane.getText().length();
			// plainStyle is applied first to clear bold, underline and italic. Each checked style
			// is then merged on top, so unchecking a box really removes that style.
			doc.setCharacterAttributes(0, length, plainStyle, false);
			if (boldCheckBox.isSelected())
			{
				doc.setCharacterAttributes(0, length, boldStyle, false);
			}
			if (underlineCheckBox.isSelected())
			{
				doc.setCharacterAttributes(0, length, underlineStyle, false);
			}
			if (italicCheckBox.isSelected())
			{
				doc.setCharacterAttributes(0, length, italicsStyle, false);
			}
			jTextPane.getInputAttributes().addAttribute(StyleConstants.Bold, boldCheckBox.isSelected());
			jTextPane.getInputAttributes().addAttribute(StyleConstants.Underline, underlineCheckBox.isSelected());
			jTextPane.getInputAttributes().addAttribute(StyleConstants.Italic, italicCheckBox.isSelected());
		}
		else 
		{
			if (length > 0)
			{
				doc = (StyledDocument)jTextPane.getDocument();

				doc.setCharacterAttributes(start, length, plainStyle, false);			
				if (boldCheckBox.isSelected())
				{
					doc.setCharacterAttributes(start, length, boldStyle, false);
				}
				if (underlineCheckBox.isSelected())
				{
					doc.setCharacterAttributes(start, length, underlineStyle, false);
				}
				if (italicCheckBox.isSelected())
				{
					doc.setCharacterAttributes(start, length, italicsStyle, false);
				}
			}
			else
			{
					jTextPane.getInputAttributes().addAttribute(StyleConstants.Bold, boldCheckBox.isSelected());
					jTextPane.getInputAttributes().addAttribute(StyleConstants.Underline, underlineCheckBox.isSelected());
					jTextPane.getInputAttributes().addAttribute(StyleConstants.Italic, italicCheckBox.isSelected());
			}
		}
	}

	/** Set the Text Alignment for a selection or the whole document */
	public void setAlignment()
	{
		if (processingEvent)
		{
			return;
		}

		// Make the selection persistent
		Caret c = jTextPane.getCaret();
		c.setSelectionVisible(true);

		StyledDocument doc = (StyledDocument)jTextPane.getDocument();

		int start = jTextPane.getSelectionStart();
		int length = jTextPane.getSelectionEnd() - start;
		
		if (allSingleStyle)
		{
			start = 0;
			length = jTextPane.getText().length();
		}
		
		if (alignCenterButton.isSelected())
		{
			doc.setParagraphAttributes(start, length, centerStyle, false);
		}
		else if (alignRightButton.isSelected())
		{
			doc.setParagraphAttributes(start, length, rightStyle, false);
		}
		else if (alignFullButton.isSelected())
		{
			doc.setParagraphAttributes(start, length, fullStyle, false);
		}
		else
		{
			doc.setParagraphAttributes(start, length, leftStyle, false);
		}
	}


	/** Set the text color of the selection or the input attributes */
	public void setTextColor()
	{		
		StyledDocument     doc;
		int                start;
		int                length;
		Style              colorStyle;

		doc = (StyledDocument)jTextPane.getDocument();
		start = jTextPane.getSelectionStart();
		length = jTextPane.getSelectionEnd() - start;
		
		if (allSingleStyle)
		{
			// One colour style is cached per Color.toString() value, so repeated picks of the same
			// colour reuse the style.
			colorStyle = jTextPane.getStyle(textColor.toString());
			if (colorStyle == null)
			{
				colorStyle = jTextPane.addStyle(textColor.toString(), defaultStyle);
				StyleConstants.setForeground(colorStyle, textColor);
			}
			
			length = jTextPane.getText().length();
			doc.setCharacterAttributes(0, length, colorStyle, false);
			jTextPane.getInputAttributes().addAttribute(StyleConstants.Foreground, textColor);
		}		
		else
		{
			if (length > 0)
			{
				colorStyle = jTextPane.getStyle(textColor.toString());
				if (colorStyle == null)
				{
					colorStyle = jTextPane.addStyle(textColor.toString(), defaultStyle);
					StyleConstants.setForeground(colorStyle, textColor);
				}			
				doc.setCharacterAttributes(start, length, colorStyle, false);
			}
			else
			{
				jTextPane.getInputAttributes().addAttribute(StyleConstants.Foreground, textColor);
			}
		}
		// The palette is repainted so it can show the new textColor.
		colorPalette.repaint();
	}

	/** Save the setting as the current default */
	protected void saveAsDefault()
	{
		String          string;
		int             style;
		int             alignment;
		Prefs           prefs;

		// Convert the style & attributes into the default
		style = 0x0000;
		if (boldCheckBox.isSelected())
		{
			style |= Font.BOLD;
		}
		if (italicCheckBox.isSelected())
		{
			style |= Font.ITALIC;
		}
		if (underlineCheckBox.isSelected())
		{
			style |= Font.LAYOUT_NO_LIMIT_CONTEXT;
		}
		
		// Only left, center and right are stored, so full justification is saved as left.
		alignment = JLabel.LEFT;
		if (alignCenterButton.isSelected())
		{
			alignment = JLabel.CENTER;
		}
		else if (alignRightButton.isSelected())
		{
			alignment = JLabel.RIGHT;
		}

		// Write each value for the default to preferences
		prefs = Prefs.getInstance();
		
		string = (String)fontList.getSelectedValue();
		prefs.setProperty("fontName", string);

		string = (String)sizeComboBox.getSelectedItem();
		prefs.setProperty("fontSize", string);

		prefs.setProperty("fontStyle", String.valueOf(style));

		prefs.setProperty("fontColor", String.valueOf(textColor.getRGB()));

		prefs.setProperty("fontAlignment", String.valueOf(alignment));
		
		// Add in the leading in points
		Float leading = Builder.mainDialog.getAlbumEditPanel().getTextControlsInterface().getLineSpacing();
		// Leading is read from the main edit panel's text controls, not from this dialog.
		prefs.setProperty("leading", String.valueOf(leading));
	}


	/** Sets the Attribute of the JTextPane, based on the selected text properties
	* and the values from the input controls. */
	public void setTextPaneAttrs()
	{
		int            start;
		int            length;
		StyledDocument doc;
		Style          sizeStyle;
		Style          fontStyle;
		Style          colorStyle;

		if (processingEvent)
		{
			return;
		}
		
		// Setup some basics
		Integer iSize = Integer.valueOf((String)sizeComboBox.getSelectedItem());
		int size = iSize.intValue();
		String fontName = (String) fontList.getSelectedValue();

		// Styles are applied to the whole document; an empty document
		// gets them as input attributes instead
		doc = (StyledDocument)jTextPane.getDocument();
		start = jTextPane.getSelectionStart();
		length = jTextPane.getSelectionEnd() - start;

		// Apply the alignment to the whole document
		start = 0;
		length = doc.getLength();

		if(alignCenterButton.isSelected())
		{
			// With replace true, existing paragraph attributes are swapped for the alignment style
			// rather than merged.
			doc.setParagraphAttributes(start, length, centerStyle, true);
		}
		else if(alignRightButton.isSelected())
		{
			doc.setParagraphAttributes(start, length, rightStyle, true);
		}
		else if(alignFullButton.isSelected())
		{
			doc.setParagraphAttributes(start, length, fullStyle, true);
		}
		else
		{
			doc.setParagraphAttributes(start, length, leftStyle, true);
		}

		// Add the size style to the document
		sizeStyle = jTextPane.getStyle("size" + size);
		if (sizeStyle == null)
		{
			sizeStyle = jTextPane.addStyle("size" + size, defaultStyle);
			StyleConstants.setFontSize(sizeStyle, size);
		}
		if (length > 0)
		{
			doc.setCharacterAttributes(start, length, sizeStyle, false);
		}
		else
		{
			jTextPane.getInputAttributes().addAttribute(StyleConstants.FontSize, iSize);
		}

		// Add the face style to the document
		if (fontName != null)
		{
			 fontStyle = jTextPane.getStyle(fontName);
			 if (fontStyle == null)
			 {
				  fontStyle = jTextPane.addStyle(fontName, defaultStyle);
				  StyleConstants.setFontFamily(fontStyle, fontName);
			 }
			if (length > 0)
			{
				doc.setCharacterAttributes(start, length, fontStyle, false);
			}
			else
			{
				jTextPane.getInputAttributes().addAttribute(StyleConstants.FontFamily, fontName);
			}
		}			

		// Add the docStyle attributes to the document
		if (boldCheckBox.isSelected())
		{
			if (length > 0)
			{
				doc.setCharacterAttributes(start, length, boldStyle, false);
			}
			else
			{
				jTextPane.getInputAttributes().addAttribute(StyleConstants.Bold, boldCheckBox.isSelected());
			}
		}
		if (underlineCheckBox.isSelected())
		{
			if (length > 0)
			{
				doc.setCharacterAttributes(start, length, underlineStyle, false);
			}
			else
			{
				jTextPane.getInputAttributes().addAttribute(StyleConstants.Underline, underlineCheckBox.isSelected());
			}
			
		}
		if (italicCheckBox.isSelected())
		{
			if (length > 0)
			{
				doc.setCharacterAttributes(start, length, italicsStyle, false);
			}
			else
			{
				jTextPane.getInputAttributes().addAttribute(StyleConstants.Italic, italicCheckBox.isSelected());
			}
		}

		// Add the color to the document
		colorStyle = jTextPane.getStyle(textColor.toString());
		if (colorStyle == null)
		{
			colorStyle = jTextPane.addStyle(textColor.toString(), defaultStyle);
			StyleConstants.setForeground(colorStyle, textColor);
		}
		if (length > 0)
		{
			doc.setCharacterAttributes(start, length, colorStyle, false);
		}
		else
		{
			jTextPane.getInputAttributes().addAttribute(StyleConstants.Foreground, textColor);
		}
	}


	/** Sets the Attribute Sets on the JTextPane for incoming characters */
	public void setInputAttrs()
	{
		if (processingEvent)
		{
			return;
		}

		Float iSize = Float.valueOf((String)sizeComboBox.getSelectedItem());
		String fontName = (String) fontList.getSelectedValue();

		// Setup the Attribute Set for the Text Pane ----------------------------
		// Set the font -- size attribute
		jTextPane.getInputAttributes().addAttribute(StyleConstants.FontSize, Math.round(iSize));
		jTextPane.getInputAttributes().addAttribute(TextAttribute.SIZE, iSize);
		// Set the font -- name/Face attribute if a font is selected
		if (fontName != null)
		{
				jTextPane.getInputAttributes().addAttribute(StyleConstants.FontFamily, fontName);
		}
		// Set the font -- style attributes
		if (boldCheckBox.isSelected())
		{
				jTextPane.getInputAttributes().addAttribute(StyleConstants.Bold, true);
		}
		if (underlineCheckBox.isSelected())
		{
				jTextPane.getInputAttributes().addAttribute(StyleConstants.Underline, true);
		}
		if (italicCheckBox.isSelected())
		{
				jTextPane.getInputAttributes().addAttribute(StyleConstants.Italic, true);
		}
		// Set the font color
		jTextPane.getInputAttributes().addAttribute(StyleConstants.Foreground, textColor);

	}


	/** Set the left/right alignment buttons - selected and font face correctly */
	public void setControlsCorrectly(Font font, int align)
	{
		try
		{
			// Controls are changed with processingEvent set so their listeners do not apply styles
			// while the dialog is being filled in. Checkboxes are only ever turned on here, never
			// cleared. Left alignment relies on the button's existing state.
			processingEvent = true;

			// Set the fontSize
			sizeComboBox.setSelectedItem(String.valueOf(font.getSize()));

			// Set the fontName
			fontList.setSelectedValue(font.getName(), true);
			// If the font is not in the list, Arial is selected instead. If Arial is also missing,
			// nothing is selected.
			if (fontList.getSelectedIndex() < 0)
			{
				fontList.setSelectedValue("Arial", true);
			}

			// Set bold, italic and underlined
			if (font.isBold())
			{
				boldCheckBox.setSelected(true);
			}

			if (font.isItalic())
			{
				italicCheckBox.setSelected(true);
			}

			if ((font.getStyle() & Font.LAYOUT_NO_LIMIT_CONTEXT) > 0)
			{
				underlineCheckBox.setSelected(true);
			}
			
			// Set the alignment button
			if (align == JLabel.CENTER)
			{
				alignCenterButton.setSelected(true);
			}
			else if (align == JLabel.RIGHT)
			{
				alignRightButton.setSelected(true);
			}
		}
		finally
		{
			processingEvent = false;
		}
	}


	protected class PaletteMouseHandler extends MouseAdapter
	{
		public void mousePressed(MouseEvent e)
		{
			Point p = e.getPoint();
			int width = colorPalette.getSize().width;
			// Palette cells are 10 pixels square in 12 columns and 4 rows, centred horizontally
			// with a 1 pixel border. For example, a width of 140 gives an offset of (140 - 120) /
			// 2 + 1 = 11, and a click at x = 35 picks column (35 - 11) / 10 = 2.
			int offset = (width - (10 * 12)) / 2 + 1;
			int xVal = (p.x - offset)/10;
			int yVal = (p.y - 1)/10;
			// The raw (p.x - offset) >= 0 test is needed because integer division truncates toward
			// zero. Without it a click a few pixels left of the grid, such as -5 / 10 = 0, would
			// still select column 0.
			if (((p.x - offset) >= 0) && (xVal < 12) && (yVal >= 0) && (yVal < 4))
			{
				textColor = new Color(paletteColors[yVal][xVal]);
				setTextColor();
			}
		}
	}

	
	/** Renderer used in fontList */
	protected class FontListCellRenderer extends DefaultListCellRenderer
	{
		private float FONT_SIZE = 17.0f;

	  	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			if (!(value instanceof String))
			{
				return this;
			}

			String s = (String) value;
			Font font = Font.decode(s);

			// A font name is drawn in its own face only when that font can display every character
			// of the name. Otherwise it is drawn in the default list font, so the 17 point size is
			// always applied.
			if (font.canDisplayUpTo(s) == -1 )
			{
				font = font.deriveFont(FONT_SIZE);
				setFont(font);
			} 
			else
			{
				setFont(getFont().deriveFont(FONT_SIZE));
			}
			return this;
	  	}
	}


	protected void textMousePressed(MouseEvent e)
	{
		cursorMoved();
	}
	
	
	protected void textKeyReleased(KeyEvent e)
	{
		cursorMoved();
	}	
	
	
	protected void textKeyPressed(KeyEvent e)
	{
		int                 code;

		code = e.getKeyCode();
		if (code == KeyEvent.VK_TAB)
		{
			// Tab is consumed so the pane does not act on it.
			e.consume();
		}

		if ((code == KeyEvent.VK_UP) || (code == KeyEvent.VK_DOWN))
		{
			// With a selection, up/down steps through the font list
			if (jTextPane.getSelectionStart() != jTextPane.getSelectionEnd())
			{
				int index = fontList.getSelectedIndex() + (code == KeyEvent.VK_DOWN ? 1 : -1);
				if ((index >= 0) && (index < fontList.getModel().getSize()))
				{
					fontList.setSelectedIndex(index);
					fontList.scrollRectToVisible(fontList.getCellBounds(index, index));
				}
				e.consume();
			}
		} 
		else if (jTextPane.getSelectedText() != null
					 && jTextPane.getSelectedText().length() > 0
					 && jTextPane.getText().length() == jTextPane.getSelectedText().length()
					 && Character.isDefined(e.getKeyChar()) && !e.isMetaDown() && !e.isControlDown())
		{
			// If the all the text is selected and entry is made, blow the old text
			// and reset the input attributes
			jTextPane.setText("");
			setInputAttrs();
		}
	}

	/** implementation for both mouse and key routines above */
	private void cursorMoved()
	{
		StyledDocument doc;
		int end;

		// Caret at the end of the text: just set up the input attributes
		if ( jTextPane.getCaretPosition() == jTextPane.getText().length()){
			setInputAttrs();
		}
		else{

			try
			{
				// processingEvent keeps the control changes below from firing the setText*
				// handlers and rewriting the text. The finally block clears it even if a cast
				// fails.
				processingEvent = true;

				doc = (StyledDocument)jTextPane.getDocument();
				// This reads the character before the selection end, so a caret just after a
				// styled character reflects that character. For example, a caret at 5 reads
				// character 4. At position 0 it reads character 0.
				end = jTextPane.getSelectionEnd();
				if (end > 0)
				{
					end--;
				}
				AttributeSet attrSet = doc.getCharacterElement(end).getAttributes();

				// Set the alignment button
				Integer alignment = (Integer) attrSet.getAttribute(StyleConstants.Alignment);

				if (alignment != null)
				{
					if (alignment.intValue() == StyleConstants.ALIGN_CENTER)
					{
						alignCenterButton.setSelected(true);
					}
					else if (alignment.intValue() == StyleConstants.ALIGN_RIGHT)
					{
						alignRightButton.setSelected(true);
					}
					else if (alignment.intValue() == StyleConstants.ALIGN_JUSTIFIED)
					{
						alignFullButton.setSelected(true);
					}
					else
					{
						alignLeftButton.setSelected(true);
					}
				}
				else
				{
					alignLeftButton.setSelected(true);
				}

				// Set the style button
				Boolean b = (Boolean) attrSet.getAttribute(StyleConstants.Bold);
				boldCheckBox.setSelected(b != null && b);

				b = (Boolean) attrSet.getAttribute(StyleConstants.Underline);
				underlineCheckBox.setSelected(b != null && b);

				b = (Boolean) attrSet.getAttribute(StyleConstants.Italic);
				italicCheckBox.setSelected(b != null && b);

				// Set the fontName
				Object attr = attrSet.getAttribute(StyleConstants.FontFamily);
				if (attr != null)
				{
					fontList.setSelectedValue(attr.toString(), true);
				}

				// Set the fontSize
				attr = attrSet.getAttribute(StyleConstants.FontSize);
				if (attr != null)
				{

					Float size2D = (Float) attrSet.getAttribute(TextAttribute.SIZE);
					if (size2D != null)
					{
						DecimalFormat format = new DecimalFormat("#0.##");
						format.setDecimalSeparatorAlwaysShown(false);
						sizeComboBox.setSelectedItem(format.format(size2D));
					}
					else
					{
						sizeComboBox.setSelectedItem(attr.toString());
					}
				}

				// Set the color
				attr = attrSet.getAttribute(StyleConstants.Foreground);
				if (attr != null)
				{
					textColor = (Color)attr;
				}
			}
			finally
			{
				processingEvent = false;
			}
		}
		// Enable the OK button only when there is text
		okButton.setEnabled(jTextPane.getText().length() > 0);

	}

}
