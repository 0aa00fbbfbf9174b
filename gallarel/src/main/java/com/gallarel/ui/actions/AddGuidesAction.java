/*
 * Loads and saves page guide templates: XML files holding comma-separated horizontal and vertical
 * guide positions, kept in the PageGuides folder under the components directory next to a JPEG
 * preview. doAction lets the user pick a template and converts each stored position into canvas
 * coordinates. It then replaces the matching ruler's guides and stores the rounded canvas
 * positions as properties on the project or on the current page. doSavePageGuides does the reverse
 * conversion from the current rulers, rounds to two decimals, draws a small preview and writes
 * both files unless the name is already taken.
 */
package com.gallarel.ui.actions;

import com.gallarel.dlog.GuidePreviewSelector;
import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.framework.ui.Ruler;
import com.gallarel.model.ProjectComponent;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;
import com.gallarel.util.ValidCharsDocument;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class AddGuidesAction extends ApplicationAction
{
	public AddGuidesAction() {
		super("Set Page Guide Template...");
	}

	@Override
	public int doAction()
	{
		MainDialog app = Builder.mainDialog;
		GuidePreviewSelector dlg = new GuidePreviewSelector(app.getFrame(), Res.get("AppName"),"PageGuides");
		dlg.setLocationRelativeTo(app.getFrame());
		dlg.setVisible(true);
		// Nothing happens unless the selector reports success.
		if(dlg.success) {
			File f = dlg.getSelectedFile();
			try {
				SAXBuilder saxBuilder = new SAXBuilder();
				// Guide templates never need external entities or DTDs
				saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
				saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				Document doc = saxBuilder.build(f);
				Element root = doc.getRootElement();

				Dimension dim = ProjectDefines.getMaxPrintSize();
				// Template values are positions within an extent equal to the max print size
				// divided by 300. Example: a print width of 3000 gives width 10, so a stored 2.5
				// on a canvas 800 wide maps to 2.5*800/10 = 200.
				float height = dim.height / 300f;
				float width = dim.width / 300f;

				ProjectComponent setOn = app.getCommander().project;
				// The check option puts the guides on the current page instead of the whole
				// project.
				if(dlg.getCheckOption()) {
					setOn = app.getCanvas().getCurrentRendering();
				}
				
				// Unrecognized elements are ignored. A ruler is cleared only when its element is
				// present, so a template without projectGuidesV leaves the existing vertical
				// guides in place.
				Iterator<?> i = root.getChildren().iterator();

				while (i.hasNext()) {
					Element element = (Element) i.next();

					if(element.getName().equalsIgnoreCase("projectGuidesH")) {
						String guides = element.getText();
						
						Ruler ruler = app.getRuler(SwingConstants.HORIZONTAL);
						ruler.clearGuides();
						String[] hGuidesArray = Utility.toArray(guides);
						StringBuilder hGuides = new StringBuilder();
						for(String hGuide : hGuidesArray) {
							// A non-numeric entry throws, and the catch below abandons the rest of
							// the template. Elements already applied stay, and the catch marks the
							// project dirty and reports the error.
							float x = Float.valueOf(hGuide).floatValue();
							float xPos = x * ProjectDefines.CanvasWidth / width;
							// Positions at or beyond the canvas edge are dropped from both the
							// ruler and the property.
							if(xPos < ProjectDefines.CanvasWidth) {
								ruler.addPageGuide(Math.round(xPos));
								if(hGuides.length() > 0) {
									hGuides.append(',');
								}
								hGuides.append(Math.round(xPos));
							}
						}
						// The property holds the rounded canvas positions joined by commas, not
						// the template values, and is empty when no position fits.
						setOn.setPropertyValue("projectGuidesH",hGuides.toString());
					} else if (element.getName().equalsIgnoreCase("projectGuidesV")) {
						String guides = element.getText();
						Ruler ruler = app.getRuler(SwingConstants.VERTICAL);
						ruler.clearGuides();
						String[] vGuidesArray = Utility.toArray(guides);
						StringBuilder vGuides = new StringBuilder();
						for(String vGuide : vGuidesArray) {
							float y = Float.valueOf(vGuide).floatValue();
							// Same conversion as the horizontal case, using the canvas height and
							// the print height.
							float yPos = y * ProjectDefines.CanvasHeight / height;
							if(yPos < ProjectDefines.CanvasHeight) {
								ruler.addPageGuide(Math.round(yPos));
								if(vGuides.length() > 0) {
									vGuides.append(',');
								}
								vGuides.append(Math.round(yPos));
							}
						}
						setOn.setPropertyValue("projectGuidesV",vGuides.toString());
					}
				}

				// Both success and failure mark the project dirty and repaint, because guides may
				// already have been changed before an error.
				app.setProjectDirty();
				app.getCanvas().repaint();
				
			} catch (Exception e) {
				app.setProjectDirty();
				app.getCanvas().repaint();
				ErrorHandler.handleError(e, "Cannot load the guide template.");
			}
			
		}
		return 0;
	}

	public void doSavePageGuides()
	{
		MainDialog app = Builder.mainDialog;
		
		JPanel panel = new JPanel(new BorderLayout());
		JTextField field = new JTextField(20);
		// Requests focus when the field is shown inside the option pane, so typing goes straight
		// into it.
		field.addAncestorListener(new AncestorListener() {
			public void ancestorRemoved(AncestorEvent event) {}
			public void ancestorMoved(AncestorEvent event) {}
			public void ancestorAdded(AncestorEvent event) {
				JComponent component = event.getComponent();
				component.requestFocusInWindow();
			}
		});

		// The first focus loss is answered by taking focus back; isFirstTime limits this to once,
		// and later losses are left alone.
		field.addFocusListener(new FocusListener() {
			private boolean isFirstTime = true;
			public void focusGained(FocusEvent event) {}
			public void focusLost(FocusEvent event) {
				if (isFirstTime) {
					JComponent component = (JComponent) event.getComponent();
					component.requestFocusInWindow();
					isFirstTime = false;
				}
			}
		});
		
		field.setDocument(new ValidCharsDocument());
		panel.add(new JLabel("Enter a name for the guide template:"),BorderLayout.NORTH);
		panel.add(field,BorderLayout.CENTER);

		field.requestFocus();
		
		int value = JOptionPane.showConfirmDialog(app.getCanvas(), panel, "Save Guide", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null);

		String result = field.getText();
		// Cancel, or an empty or blank name, does nothing. The name is used untrimmed as the file
		// name.
		if (JOptionPane.OK_OPTION == value && result != null && result.trim().length() > 0) {
			String path = Utility.getComponentsDir()+File.separator+"PageGuides"+File.separator;
			File f = new File(path, result+".xml");
			// If the folder is still missing or not writable after mkdirs, the method returns
			// without any message.
			if(!f.getParentFile().exists()) {
				f.getParentFile().mkdirs();
			}
			if(!f.getParentFile().exists() || !f.getParentFile().canWrite()) {
				return;
			}
			
			// An existing template is never overwritten; the user is asked for another name.
			if (!f.exists()) {
				try {
					// The divisor makes the preview 200 wide: a canvas of 800 by 600 gives divisor
					// 4 and a 200 by 150 image.
					float divisor = ProjectDefines.CanvasWidth / 200f;
					Rectangle r = new Rectangle(Math.round(ProjectDefines.CanvasWidth / divisor), Math.round(ProjectDefines.CanvasHeight / divisor));
					BufferedImage image = new BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_RGB);
					Graphics2D g2d = image.createGraphics();
					g2d.setColor(Color.WHITE);
					g2d.fillRect(0, 0, r.width, r.height);
					g2d.setColor(Ruler.guideColor);

					Dimension dim = ProjectDefines.getMaxPrintSize();
					float width = dim.width / 300f;
					
					Ruler ruler = Builder.mainDialog.getRuler(SwingConstants.HORIZONTAL);
					int[] pageGuides = ruler.getPageGuides();
					StringBuilder hGuides = new StringBuilder();
					if(pageGuides != null) {
						for (int x : pageGuides) {
							g2d.drawLine(Math.round(x / divisor), 0, Math.round(x / divisor), r.height);
							// This reverses the load conversion: canvas x=200 on a canvas 800 wide
							// with width 10 gives 2.5. Rounding keeps two decimals, so 2.4567
							// becomes 2.46.
							float xPos = ((float)x/(float)ProjectDefines.CanvasWidth)*width;
							xPos = Math.round(xPos*100.0f)/100.0f;
							if(hGuides.length()>0)
								hGuides.append(',');
							hGuides.append(xPos);
						}
					}

					float height = dim.height / 300f;
					StringBuilder vGuides = new StringBuilder();
					ruler = Builder.mainDialog.getRuler(SwingConstants.VERTICAL);
					pageGuides = ruler.getPageGuides();
					if(pageGuides != null) {
						for (int y : pageGuides) {
							// Vertical-ruler guides are drawn as lines across the full preview
							// width.
							g2d.drawLine(0, Math.round(y / divisor), r.width, Math.round(y / divisor));
							float yPos = ((float)y/(float)ProjectDefines.CanvasHeight)*height;
							yPos = Math.round(yPos*100.0f)/100.0f;
							if(vGuides.length()>0)
								vGuides.append(',');
							vGuides.append(yPos);
						}
					}
					
					// The preview shares the template's base name and is written before the XML
					// file.
					File previewFile = new File(path, result + ".jpg");
					
					
					ImageToolKit.saveJPEGImage(image, previewFile.getPath());
					FileOutputStream out = new FileOutputStream(f);

					// These element names match the ones doAction reads back.
					Element root = new Element("PageGuides");
					Element propertyElement = new Element("projectGuidesH");
					propertyElement.setText(hGuides.toString());
					root.addContent(propertyElement);

					propertyElement = new Element("projectGuidesV");
					propertyElement.setText(vGuides.toString());
					root.addContent(propertyElement);
					
					Document outDoc = new Document(root);
					
					// Writes the XML with a two-space indent and new lines between elements.
					XMLOutputter outputter = new XMLOutputter("  ", true);
					outputter.output(outDoc, out);
					
					out.close();

				} catch (Exception ex) {
					ErrorHandler.handleError(ex, "Cannot save the guide template.");
				}
			} else {
				JOptionPane.showMessageDialog(app.getCanvas(), "The name \""+result+"\" has already been used. Please try a different name.");
			}
			
		}
		
	}

}
