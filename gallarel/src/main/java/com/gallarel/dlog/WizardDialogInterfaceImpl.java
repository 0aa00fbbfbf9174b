package com.gallarel.dlog;

import com.gallarel.framework.Builder;
import com.gallarel.model.Page;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.renderer.ProjectCanvas;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;

/**
 * Implementation of the WizardDialogInterface which provides access to the
 * "Next" button on the Wizard Dialog as well as access to Page Images for the 
 * current project.
 */
public class WizardDialogInterfaceImpl implements WizardDialogInterface {
	private AbstractButton nextButton;
	private AbstractButton[] extraButtons;

	/**  
	 * Constructs wizard dialog interface with given "Next" button.  
	 * @param pNextButton 
	 */
	public WizardDialogInterfaceImpl(AbstractButton pNextButton) {
		// The cast picks the varargs constructor with a null array, so only the "Next" button is
		// managed.
		this(pNextButton, (AbstractButton[])null);
	}

	/**  
	 * Constructs wizard dialog interface with given "Next" button, and extra buttons.
	 * @param pNextButton Button to manage 
	 * @param pExtraButton Array of extra buttons to also manage.   
	 */
	public WizardDialogInterfaceImpl(AbstractButton pNextButton, AbstractButton... pExtraButton) {
		this.nextButton = pNextButton;
		// A null array is allowed and skipped in setNextEnabled, but a null element inside the
		// array would throw there.
		this.extraButtons = pExtraButton;
	}
	
	/**  
	 *  Returns state of next button. 
	 *  @return boolean
	 */
	public boolean isNextEnabled() {
		return nextButton.isEnabled();
	}

	 /**  
	 * Set the enabled state of next button. 
	 * @param pEnabled boolean 
	 */
	public void setNextEnabled(boolean pEnabled) {
		// Extra buttons always take the same enabled state as the "Next" button.
		this.nextButton.setEnabled(pEnabled);
		// see if we have any extra buttons to manage as well
		if (extraButtons != null) {
			for (AbstractButton extraButton : extraButtons) {
				extraButton.setEnabled(pEnabled);
			}
		}
	}

	/**  
	 * Method to retrieve the page image for the given page of the current
	 * (active) project document. 
	 * @param pageNum Page number for image to retrieve
	 * @param width Width at which to scale page image.
	 * @param height Height at which to scale page image. 
	 * @param bounds Bounding rectangle for image.
	 * @param forPrintPreview If true thumbnail for print preview will be generated.    
	 * @return ImageIcon
	 * @throws Exception A generic exception is thrown.
	 */
	public ImageIcon getPageImage(int pageNum, int width, int height, Rectangle bounds, boolean forPrintPreview) throws Exception {
		ProjectCanvas canvas = null;
		ImageIcon pageImage = null;
		if (Builder.mainDialog != null) {
			canvas = Builder.mainDialog.getCanvas();
		}
		// Returns null when there is no main dialog or canvas, no page at that number, or no
		// thumbnail could be made.
		if (canvas != null) { 
			// get the page image from the current (visible) document
			Page page = canvas.getSlideShowPage(pageNum - 1);
			if (page != null) {
				String fileName = page.getPropertyValue("pageimage");
				String path = Builder.mainDialog.getCommander().project.projUtils.getProjectObjectFolder();
				// The "pageimage" property holds a file name relative to the project object
				// folder.
				File iFile = new File(path, fileName);
				BufferedImage img;
				if (forPrintPreview) {
					img = ImageToolKit.getThumbnailForPrintPreview(iFile.getAbsolutePath(), width, height, bounds);	
				}
				else {
					img = ImageToolKit.getThumbnail(iFile.getAbsolutePath(), width, height, bounds);
				}
				if (img != null) {
					pageImage = new ImageIcon(img);
				}
			}
		}
		return pageImage;
	}
}
