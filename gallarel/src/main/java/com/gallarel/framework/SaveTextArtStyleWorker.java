/*
 * Saves the selected TextArt object's style to a properties file the user picks. doNonUILogic does
 * all the work: it reads the selection through the listener's frame, shows a save dialog, asks
 * before overwriting, and hands the file to the object. doUIUpdateLogic is empty.
 */
package com.gallarel.framework;

import com.gallarel.model.PageObject;
import com.gallarel.model.TextArtObject;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.SwingWorkerVariant;

import java.awt.Component;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

final class SaveTextArtStyleWorker extends SwingWorkerVariant
{
	private ShortcutKeyListener	listener;

	SaveTextArtStyleWorker(ShortcutKeyListener listener, Component comp)
	{
		super(comp);
		this.listener = listener;
	}

	@Override
	protected final void doNonUILogic() throws RuntimeException
	{
		PageObject	selObject;
		// instanceof is false for null, so having no selection or a non-TextArt selection ends the
		// method without showing any dialog.
		if ((selObject = listener.frame.projectCanvas.getSelectedObject()) instanceof TextArtObject)
		{
			JFileChooser	jfc;
			(jfc = new JFileChooser()).setDialogTitle("Save TextArt Style");
			jfc.setApproveButtonText("Save Style");
			jfc.setSelectedFile(new File("textArtStyle.properties"));
			
			if (jfc.showSaveDialog(listener.frame) == JFileChooser.APPROVE_OPTION)
			{
				File file;
				if ((file = jfc.getSelectedFile()).exists())
				{
					// Any answer other than Yes abandons the save, including No, Cancel or closing
					// the prompt.
					if (JOptionPane.showConfirmDialog(listener.frame, file.getName() + " already exists. Overwrite?") != JOptionPane.YES_OPTION)
					{
						return;
					}
				}
				
				try 
				{
					((TextArtObject)selObject).saveStyleToFile(file);
				} 
				catch (IOException ioe) 
				{
					// A failed write is passed to ErrorHandler and not thrown to the caller.
					ErrorHandler.handleError(ioe);
				}
			}
		}
	}

	@Override
	protected final void doUIUpdateLogic() throws RuntimeException
	{
	}
}
