/*
 * Wizard page where the user picks where an export is written, shaped by the ExportType passed in.
 * For most types the file chooser works in directory mode, and the target is a folder named after
 * the project plus a type suffix. For ISO, INTERACTIVE_ISO and MOVIE a file name field sits above
 * an extension-filtered chooser, and the target is a file. getChooserFolder derives that target
 * and publishes it under OUTPUT_KEY whenever the chooser, the name field, page rendering or
 * navigation changes it. On next or finish, an existing target triggers a delete prompt whose
 * answer decides whether the wizard moves on.
 */
package com.gallarel.dlog.wizard;

import com.gallarel.framework.Builder;
import com.gallarel.renderer.ExportJpegImagesWorker.ExportType;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.InvalidCharacterKeyAdapter;
import com.gallarel.util.Prefs;
import com.gallarel.util.Res;
import com.gallarel.util.UsableFileFilter;
import com.gallarel.util.Utility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.jdesktop.swingx.JXLabel;
import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardPanelNavResult;

public class ExportLocation extends SRWizardPage
{
   static Logger logger = Logger.getLogger(ExportLocation.class);
   
   /**
    * Its file selection mode decides how getChooserFolder builds the target: a suffixed folder
    * name in directory mode, otherwise the name field's text.
    */
   protected JFileChooser chooser;
   public static final String OUTPUT_KEY = "OutputDir";
   /**
    * Picks the header text, the layout, the chooser filter and the target naming rule.
    */
   protected ExportType type;
   protected JXLabel header;
   /**
    * Always built and read in file mode, but only placed on the page for ISO, INTERACTIVE_ISO and
    * MOVIE.
    */
   protected JTextField nameFld;
   
	/**
	 * Used for both ISO types; the mov and dv filters below are swapped by setChooserFilter
	 * according to the chosen movie quality.
	 */
	protected UsableFileFilter isoFilter = new UsableFileFilter(
			new String[] { "iso" },
			                      "ISO (*.iso)");
    protected UsableFileFilter movFilter = new UsableFileFilter(
            new String[] { "mov" },
		    "MOV (*.mov)");
	protected UsableFileFilter dvFilter = new UsableFileFilter(
			new String[] { "dv" },
	                        "DV (*.dv)");

public ExportLocation()
{
	// With no argument the page behaves as a calendar export.
	this(ExportType.CALENDAR);
}

public ExportLocation(ExportType pType)
{	
      type = pType;
      // Any failure while building the page goes to ErrorHandler instead of escaping the
      // constructor, so the page may be left partly built.
      try
      {
    	  setWizardPageBackgroundColor(Color.WHITE);
          initComponents();
      }
      catch (Exception ex) {
        ErrorHandler.handleError(ex);
      }
   }

	   protected void initComponents()
	   {
		   setLayout(new BorderLayout(0, 5));
		   
		   String description = null;
		   
		   // The switch has no default, so a type not listed here leaves description null.
		   switch(type)
		   {
		   case PHOTOBOOK:
			   description = Res.get("dialog.export.header.location.photobook");
			   break;
		   case JPEG:
			   description = Res.get("dialog.export.header.location");
			   break;
		   case CALENDAR:
			   description = Res.get("dialog.export.header.location.calendar");
			   break;
		   case TRADINGCARD:
		 	case GREETINGCARD:
		   case POSTCARD:
		        description = Res.get("dialog.export.header.location.card");
		        break;
		   case ISO:
			   description = Res.get("dialog.export.header.location.iso");
			   break;
		   case INTERACTIVE_ISO:
			   description = Res.get("wizard.interactive.iso.location");
			   break;
		   case MOVIE:
			   description = Res.get("wizard.movie.location");
			   break;
		   case PRINTSERVICE:
			   description = Res.get("dialog.export.header.location.professional");
			   break;
		   case JOURNAL:
			   description = Res.get("dialog.export.header.location.journal");
			   break;
		   case RIVETBOUND:
			   description = Res.get("dialog.export.header.location.swatchbook");
			   break;
		   case BOARDBOOK:
			   description = Res.get("dialog.export.header.location.boardbook");
			   break;
		   }
		   header = Utility.getWrappedLabel(description, -1);
		   header.setFont(headerFont);
		   header.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
		   add(header, BorderLayout.NORTH);
		   
		   nameFld = new JTextField();
           nameFld.setName("fileName");
           nameFld.addKeyListener(new InvalidCharacterKeyAdapter(nameFld));
		   nameFld.addFocusListener(new FocusAdapter() {
		   // Selecting inside invokeLater runs it after the focus event has been fully processed,
		   // so focus handling does not undo the selection.
		   public void focusGained(FocusEvent e) {
			   SwingUtilities.invokeLater(new Runnable() {
				   public void run() {
					   nameFld.selectAll();
				   }
			   });
		   }
		   public void focusLost(FocusEvent e) {
			   SwingUtilities.invokeLater(new Runnable() {
				   public void run() {
					   String filename = nameFld.getText();
					   // Normalises the typed name when the field loses focus, e.g. "Trip" becomes
					   // "Trip_DVD.iso" for ISO; the text is written back only if it changed.
					   String adjname = adjustFilename(filename);
					   if (!adjname.contentEquals(filename))
					   {
					      nameFld.setText(adjname);
					   }
					   putWizardData(OUTPUT_KEY, getChooserFolder());
				   }
			   });
		   }
		   });
		   
		   chooser = new JFileChooser();
		   // The wizard's own buttons drive navigation, so the chooser's approve and cancel
		   // buttons are hidden.
		   chooser.setControlButtonsAreShown(false);
		   chooser.setMultiSelectionEnabled(false);
		   setChooserFilter();

		   FileUtils.hideFileNameHack(chooser, false);
		   
		   if (type == ExportType.MOVIE)
		   {
			   chooser.setCurrentDirectory(new File(Prefs.getInstance().movieDir));
		   }
		   
		   chooser.addPropertyChangeListener(new PropertyChangeListener() {
			   public void propertyChange(PropertyChangeEvent e)
			   {
				   // These strings are the values of JFileChooser's SELECTED_FILE_CHANGED_PROPERTY
				   // and DIRECTORY_CHANGED_PROPERTY, so both a new selection and a change of
				   // folder republish the target.
				   if (e.getPropertyName().contentEquals("SelectedFileChangedProperty"))
				   {
					   File selection = (File)e.getNewValue();
					   // Only a regular file's name is copied into the field; choosing a directory
					   // leaves the typed name alone.
					   if (selection != null && selection.isFile())
					   {
						   nameFld.setText(selection.getName());
					   }
					   putWizardData(OUTPUT_KEY, getChooserFolder());
				   }
				   else if (e.getPropertyName().contentEquals("directoryChanged"))
				   {
					   putWizardData(OUTPUT_KEY, getChooserFolder());
				   }
			   }
		   });

			// Directory-mode types show just the chooser; file types get a labelled name row above
			// it, whose trailing strut keeps the field from filling the full width.
			if (type != ExportType.ISO && type != ExportType.INTERACTIVE_ISO && type != ExportType.MOVIE)
			{
				add(chooser, BorderLayout.CENTER);
			}
			else
			{
				JLabel label = new JLabel("File name:");
				
				Box nameBox = Box.createHorizontalBox();
				nameBox.add(Box.createHorizontalStrut(5));
				nameBox.add(label);
				nameBox.add(Box.createHorizontalStrut(5));
				nameBox.add(nameFld);
				nameBox.add(Box.createHorizontalStrut(200));
				
				Box box = Box.createVerticalBox();
				box.add(nameBox);
				box.add(Box.createVerticalStrut(2));
				box.add(chooser);
				
				add(box, BorderLayout.CENTER);
			}
	   }
	   
	   public static String getDescription() {
	      return Res.get("dialog.export.title.location");
	   }
	   
	   @Override
	   protected void renderingPage() 
	   {
		   super.renderingPage();
		   // The filter is reapplied on every display because the movie quality may have changed
		   // on an earlier page. Clearing the field first makes getChooserFolder fall back to the
		   // adjusted project name, which is then shown, e.g. project "Trip" with HD chosen gives
		   // "Trip_HD.mov".
		   setChooserFilter();
		   nameFld.setText("");
			File folder = getChooserFolder();
			nameFld.setText(folder.getName());		
			putWizardData(OUTPUT_KEY, folder);
	   }  	   
	   
	    protected void recycle()
	    {
	   	 putWizardData(OUTPUT_KEY, getChooserFolder());
	    }

	   /**
	    * Only non-ISO, non-movie types switch to DIRECTORIES_ONLY; the other types keep
	    * JFileChooser's default files-only mode, which is what getChooserFolder and
	    * handleNavigation test.
	    */
	   protected void setChooserFilter()
	   {
		   if (type == ExportType.ISO || type == ExportType.INTERACTIVE_ISO)
		   {
			   chooser.setAcceptAllFileFilterUsed(false);
			   chooser.addChoosableFileFilter(isoFilter);
		   }
		   else if (type == ExportType.MOVIE)
		   {
			   chooser.setAcceptAllFileFilterUsed(false);
			   UsableFileFilter filter = movFilter;
			   Object dvOption = getWizardData("movieHighRadio");
			   if (dvOption != null && dvOption.equals(Boolean.TRUE))
			   {
				   filter = dvFilter;
			   }
			   // Both movie filters are removed before one is added, so exactly one of them
			   // remains whatever the quality chosen on earlier visits.
			   chooser.removeChoosableFileFilter(movFilter);
			   chooser.removeChoosableFileFilter(dvFilter);
			   chooser.addChoosableFileFilter(filter);
		   }
		   else
		   {
		      chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		   }
	   }
	   
	   public WizardPanelNavResult allowNext(String stepName, 
			      Map settings,  
			      Wizard wizard)
    {
	    return handleNavigation(settings);
	 }
	   
	 public WizardPanelNavResult allowFinish(String stepName,  
			      Map settings,  
			      Wizard wizard)
     {
		 return handleNavigation(settings);
     }
	 
	 /**
	  * Shared by next and finish. Without a main dialog it proceeds with no checks. Otherwise it
	  * copies the image type choices from settings into this page's data, so getChooserFolder
	  * picks the right suffix, and then stores the target both there and in settings.
	  */
	 protected WizardPanelNavResult handleNavigation(Map settings)
	 {
		if (Builder.mainDialog != null)
		{
	      if (settings != null)
	      {
	      Object value = settings.get("JpegRadioButton");
	      if (value != null)
	      {
	    	  putWizardData("JpegRadioButton", value);
	      }
		  value = settings.get("PDFRadioButton");
		  if (value != null)
		  {
			  putWizardData("PDFRadioButton", value);
		  }
		  value = settings.get("SVGRadioButton");
		  if (value != null)
		  {
			  putWizardData("SVGRadioButton", value);
		  }
		  value = settings.get("PngRadioButton");
		  if (value != null)
		  {
			  putWizardData("PngRadioButton", value);
		  }
	      }
		  
	      File outputFolder = getChooserFolder();
	      putWizardData(OUTPUT_KEY, outputFolder);
	      if (settings != null)
	      {
	         settings.put(OUTPUT_KEY, outputFolder);
	      }
	      
	      logger.debug("Output folder: " + outputFolder);
		         
		 // listFiles returns null for a missing folder or a plain file, so the prompt appears only
		 // for an existing file or a non-empty directory; an empty folder passes straight through.
		 File[] files = outputFolder.listFiles();
		 
		 if (outputFolder.exists() && (outputFolder.isFile() || (files != null && files.length > 0)))
		 {
		    String msg = null;
		    String title = null;
		    
		    if (outputFolder.isDirectory())
		    {
		       msg = "A \"" + outputFolder.getName() +
		                "\" project ouput folder already exists.\n\nWould you like to delete the contents of the existing output folder before exporting new pages?";
		       title = "Project Output Folder Exists";
		    }
		    else
		    {
		       msg = "A \"" + outputFolder.getName() + 
		           "\" file already exists in this location.\n\nWould you like to delete the existing file before continuing?\n\nIf you choose No, you will have to enter a different file name or select a different folder in order to continue.";
		            title = "ISO File Exists";
		    }
		         
		     JXLabel label = Utility.getWrappedLabel(msg, 400);
		     int ret = JOptionPane.showConfirmDialog(this, 
		        label,
		       title,
		       JOptionPane.YES_NO_CANCEL_OPTION,
		       JOptionPane.WARNING_MESSAGE);
		            
		     // Yes hands the target to FileUtils.deleteFiles before the mode-specific outcome
		     // below.
		     if (ret == JOptionPane.YES_OPTION)
				{
					FileUtils.deleteFiles(outputFolder);
				}
				
			// In directory mode No still proceeds and exports into the folder as it is, and only
			// Cancel or closing the dialog stays. In file mode No also stays, as the message tells
			// the user.
			if (chooser.getFileSelectionMode() == JFileChooser.DIRECTORIES_ONLY)
			{
				if (ret == JOptionPane.CANCEL_OPTION || ret == JOptionPane.CLOSED_OPTION)
				{
					return WizardPanelNavResult.REMAIN_ON_PAGE;
				}
				else
			    {
			      return WizardPanelNavResult.PROCEED;
			    }
			}
			else
			{
				if (ret == JOptionPane.CANCEL_OPTION || ret == JOptionPane.CLOSED_OPTION || ret == JOptionPane.NO_OPTION)
				{
					return WizardPanelNavResult.REMAIN_ON_PAGE;
				}
				else
				{
					return WizardPanelNavResult.PROCEED;
				}
			}
		         }
			}
			return WizardPanelNavResult.PROCEED;
		}
	   
	   
	   public JFileChooser getChooser()
	   {
		   return chooser;
	   }
	   
	   // Directory mode: project name plus a type suffix; file mode: the typed file name.
	   protected File getChooserFolder()
	   {
		   // A selected directory overrides the chooser's current directory as the parent of the
		   // target.
		   File folder = chooser.getCurrentDirectory();
		   File file = chooser.getSelectedFile();
		   if (file != null && file.isDirectory())
		   {
			   folder = file;
		   }
		   // Needs Builder.mainDialog and its project file to be set. The extension is removed
		   // once, and once more if what remains still ends with the bundle extension.
		   String albumName = FileUtils.getFileNameExtensionRemoved(Builder.mainDialog.getCommander().projectFile.getName());
		   if (albumName.endsWith(Res.get("supported.bundle_ext")))
		   {
			   albumName = FileUtils.getFileNameExtensionRemoved(albumName);
		   }
		   
		   if (chooser.getFileSelectionMode() == JFileChooser.DIRECTORIES_ONLY)
		   {
		   switch(type)
		   {
		   case PHOTOBOOK:
		   case RIVETBOUND:
		   case BOARDBOOK:
			   albumName = albumName.concat("_PHOTOBOOK");
			   break;
		   case JPEG:
			   // Later checks override earlier ones, so the precedence is SVG, then PDF, then PNG,
			   // then JPEG. With no JPEG flag stored, the default is "_JPEG"; with JPEG false and
			   // nothing else set, it is "_PNG"; with JPEG true and PDF true, it is "_PDF".
			   Boolean value = (Boolean)getWizardData("JpegRadioButton");
			   String suffix = (value == null || value.equals(Boolean.TRUE)) ? "_JPEG" : "_PNG";
			   value = (Boolean)getWizardData("PngRadioButton");
			   if (value != null && value.equals(Boolean.TRUE))
			   {
				   suffix = "_PNG";
			   }
			   Boolean pdf = (Boolean)getWizardData("PDFRadioButton");
			   if (pdf != null && pdf.equals(Boolean.TRUE))
			   {
				   suffix = "_PDF";
			   }
			   Boolean svg = (Boolean)getWizardData("SVGRadioButton");
			   if (svg != null && svg.equals(Boolean.TRUE))
			   {
				   suffix = "_SVG";
			   }
			   albumName = albumName.concat(suffix);
			   break;
		   case CALENDAR:
			   albumName = albumName.concat("_CALENDAR");
			   break;
		   case TRADINGCARD:
			   albumName = albumName.concat("_CARDS");
			   break;
		   case GREETINGCARD:
	   	   case POSTCARD:
		        albumName = albumName.concat("_CARD");
		        break;
			   
		   case PRINTSERVICE:
			   albumName = albumName.concat("_PAGES");
			   break;
		   case JOURNAL:
			   albumName = albumName.concat("_JOURNAL");
			   break;
		   }
		   }
		   
		   else
		   {
			   // A typed name is used as it stands, since focus loss has already adjusted it; an
			   // empty field falls back to the adjusted project name.
			   String filename = nameFld.getText();
			   if (filename.length() > 0)
			   {
				   albumName = filename;
			   }
			   else
			   {
			       albumName = adjustFilename(albumName);
			   }
		   }
		   
		   // Only a File path is built here; nothing is created on disk.
		   folder = new File(folder, albumName);
		   return folder;
	   }
	   
	   protected String adjustFilename(String filename)
	   {
		   // An empty name is returned unchanged, and types other than the three file types pass
		   // through as they are.
		   if (filename.length() > 0)
		   {
		   switch(type)
		   {
		   case ISO:
			   if (!filename.endsWith(".iso"))
			   {
				   filename = filename.concat("_DVD.iso");
			   }
			   break;
		   case INTERACTIVE_ISO:
			   if (!filename.endsWith(".iso"))
			   {
				   filename = filename.concat(".iso");
			   }
			   break;
		   case MOVIE:
			   // The extension and any text from the last underscore are removed, so an earlier
			   // quality suffix is replaced, e.g. "Trip_web.mov" with HD selected becomes
			   // "Trip_HD.mov".
			   String name = FileUtils.getFileNameExtensionRemoved(filename);
			   int index = name.lastIndexOf('_');
			   if (index != -1)
			   {
				   name = name.substring(0, index);
			   }
			   Object hdOption = getWizardData("movieHDRadio");
			   Object dvOption = getWizardData("movieHighRadio");
			   Object medOption = getWizardData("movieMediumRadio");
			   Object webOption = getWizardData("movieWebRadio");
			   if (hdOption != null && hdOption.equals(Boolean.TRUE))
			   {
				   filename = name.concat("_HD.mov");
			   }
			   else if (dvOption != null && dvOption.equals(Boolean.TRUE))
			   {
				   filename = name.concat("_DVD.dv");
			   }
			   else if (medOption != null && medOption.equals(Boolean.TRUE))
			   {
				   filename = name.concat("_computer.mov");
			   }
			   else if (webOption != null && webOption.equals(Boolean.TRUE))
			   {
				   filename = name.concat("_web.mov");
			   }
			   
			   // When no quality flag is true, the original filename is kept, and this step only
			   // makes sure it has the matching ".dv" or ".mov" ending.
			   if (dvOption != null && dvOption.equals(Boolean.TRUE))
			   {
				   if (!filename.endsWith(".dv"))
				   {
					   filename = filename.concat(".dv");
				   }
			   }
			   else if (!filename.endsWith(".mov"))
			   {
				   filename = filename.concat(".mov");
			   }
			   break;
		   }
		   }
		   return filename;
	   }
	   
	   /**
	    * Only the name field is checked; a returned message blocks the page, and null means the
	    * contents are valid.
	    */
	   protected String validateContents(Component component, Object event)
	   {
		   if (component != null && component.equals(nameFld))
		   {
			   if (nameFld.getText().length() == 0)
			   {
				   return "The file name cannot be empty";
			   }
		   }
		   return null;
	   }

}
