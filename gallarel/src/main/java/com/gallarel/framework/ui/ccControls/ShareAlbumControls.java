/*
 * Base panel for the share and export buttons: subclasses build the buttons in jbInit, and
 * setCurrentPage enables them according to the current project's type and the maximum print size.
 * Resources are injected before jbInit runs, and a jbInit failure is passed to ErrorHandler.
 */
package com.gallarel.framework.ui.ccControls;

import com.gallarel.model.Project;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.ProjectUtils;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.ProjectDefines;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JButton;
import javax.swing.JPanel;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

/**
 * ShareAlbumControls.java, base class for the share controls;
 * the view classes extend this.
 */
public abstract class ShareAlbumControls extends JPanel implements ShareAlbumInterface
{
    public ShareAlbumControls()
    {
	ResourceInjector.get().inject(true, new Object[] {
		this
	});
	try{
	    jbInit();
	}
	catch (Exception e){
	    ErrorHandler.handleError(e);
	}
    }
	protected abstract void jbInit() throws Exception;

    /**
     * A null page disables every button; otherwise every flag starts permissive except journal,
     * and a project with no projectType property, or a type not handled below, keeps those
     * defaults.
     */
    public void setCurrentPage(final ProjectComponent pc)
    {
    	boolean enable = true;
    	boolean canBook = true;
    	boolean canCard = true;
    	boolean canCalendar = true;
    	boolean canPhoto = true;
    	boolean canMedia = true;
    	boolean canJournal = false;
    	if (pc == null)
    	{
    		enable = false;
    	}
    	else
    	{
    		final Project project = ProjectUtils.getCurrentProject(pc);
    		Dimension size = ProjectDefines.getMaxPrintSize();
    		String sType = project.getPropertyValue("projectType");
    		if (sType != null)
    		{
	    		// A non-null projectType that names no ProjectType constant makes valueOf throw
	    		// IllegalArgumentException.
	    		ProjectDefines.ProjectType type = ProjectDefines.ProjectType.valueOf(sType);
	    		switch(type)
	    		{
	    		case SIGN:
	    		case BANNER:
	    		case CDDVD:
	    			canBook = false;
	    			canCalendar = false;
	    			canCard = false;
	    			break;
	    		// Custom projects allow each product only when its type is a professional print
	    		// type, and decide journal and high-resolution photo from the maximum print size.
	    		case CUSTOM:
	    			canBook = ProjectDefines.isProfessionalPrintType(ProjectDefines.ProjectType.BOOK);
	    			canCard = ProjectDefines.isProfessionalPrintType(ProjectDefines.ProjectType.CARD)
	    					|| ProjectDefines.isProfessionalPrintType(ProjectDefines.ProjectType.POSTCARD);
	    			canCalendar = ProjectDefines.isProfessionalPrintType(ProjectDefines.ProjectType.CALENDAR);
	    			// Journal needs the maximum print size to be exactly 1875 by 2475; photo needs
	    			// both sides at least 2550, so 2550 by 2400 fails.
	    			canJournal = (size.width == 1875 && size.height == 2475);
	    			canPhoto = (size.width >= 2550 && size.height >= 2550);
	    			break;
	    		case CALENDAR:
	    			canCalendar = ProjectDefines.isProfessionalPrintType(type);
	    			canBook = false;
	    			canCard = false;
	    			canPhoto = false;
	    			break;
	    		case BOOK:
	    			canBook = ProjectDefines.isProfessionalPrintType(type);
	    			canCard = false;
	    			canCalendar = false;
	    			canJournal = (size.width == 1875 && size.height == 2475);
	    			// A journal-sized book disables book, media and photo output, leaving journal
	    			// enabled.
	    			if (canJournal)
	    			{
		    			canBook = false;
		    			canMedia = false;
		    			canPhoto = false;
	    			}
	    			else
	    				canPhoto = (size.width >= 2550 && size.height >= 2550);
	    			break;
	    		case POSTCARD:
	    		case CARD:
	    			canCard = ProjectDefines.isProfessionalPrintType(type);
	    			canBook = false;
	    			canCalendar = false;
	    			canPhoto = false;
	    			break;
				default:
					break;
	    		}
    		}
    	}
		// Print, JPEG, SVG and email depend only on having a page; the other buttons also need
		// their capability flag.
		printBtn.setEnabled(enable);
		jpegBtn.setEnabled(enable);
		svgBtn.setEnabled(enable);
		cdRomBtn.setEnabled(enable && canMedia);
		hiResBtn.setEnabled(enable && canPhoto);
		bookBtn.setEnabled(enable && canBook);
		movieBtn.setEnabled(enable && canMedia);
		DVDBtn.setEnabled(enable && canMedia);
		cardBtn.setEnabled(enable && canCard);
		calendarBtn.setEnabled(enable && canCalendar);
		iPodBtn.setEnabled(enable && canMedia);
		journalBtn.setEnabled(enable && canJournal);
		emailBtn.setEnabled(enable);
    }

    @InjectedResource(key = "CCShare.panelTextColor")
    protected Color panelTextColor;
    @InjectedResource(key = "CCShare.labelFont")
    protected Font labelFont;

	protected JButton printBtn = new JButton();
	protected JButton jpegBtn = new JButton();
	protected JButton svgBtn = new JButton();
	protected JButton hiResBtn = new JButton();
	protected JButton bookBtn = new JButton();
	protected JButton cardBtn= new JButton();
	protected JButton cdRomBtn= new JButton();
	protected JButton movieBtn= new JButton();
	protected JButton iPodBtn = new JButton();
	protected JButton DVDBtn = new JButton();
	protected JButton calendarBtn = new JButton();
	protected JButton journalBtn = new JButton();
	protected JButton emailBtn = new JButton();
}
