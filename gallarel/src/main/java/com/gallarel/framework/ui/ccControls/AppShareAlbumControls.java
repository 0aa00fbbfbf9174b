/*
 * Sets up the share panel's inherited buttons and lays them out. jbInit gives each button its
 * caption, font and colour through AppControls.button. Most buttons get the listener that
 * AppControls.action returns for one action class. AppControls.stack then places all thirteen
 * buttons in three titled groups.
 */
package com.gallarel.framework.ui.ccControls;

import com.gallarel.framework.Builder;
import com.gallarel.ui.actions.BookWizardAction;
import com.gallarel.ui.actions.CalendarWizardAction;
import com.gallarel.ui.actions.CardWizardAction;
import com.gallarel.ui.actions.DVDWizardAction;
import com.gallarel.ui.actions.IPodWizardAction;
import com.gallarel.ui.actions.InteractiveWizardAction;
import com.gallarel.ui.actions.JournalWizardAction;
import com.gallarel.ui.actions.JpegWizardAction;
import com.gallarel.ui.actions.MovieWizardAction;
import com.gallarel.ui.actions.PrintAction;
import com.gallarel.ui.actions.PrintServicesAction;
import com.gallarel.ui.actions.SVGWizardAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The share panel: each button starts the program's print, export or order job for the album.
 */
public class AppShareAlbumControls extends ShareAlbumControls
{
	protected void jbInit() throws Exception
	{
		AppControls.button(printBtn, "Print", null, AppControls.action(PrintAction.class), labelFont, panelTextColor);
		AppControls.button(jpegBtn, "JPEG", null, AppControls.action(JpegWizardAction.class), labelFont, panelTextColor);
		AppControls.button(svgBtn, "SVG", null, AppControls.action(SVGWizardAction.class), labelFont, panelTextColor);
		AppControls.button(hiResBtn, "Photo Prints", null, AppControls.action(PrintServicesAction.class), labelFont, panelTextColor);
		AppControls.button(bookBtn, "Photo Book", null, AppControls.action(BookWizardAction.class), labelFont, panelTextColor);
		AppControls.button(cardBtn, "Card", null, AppControls.action(CardWizardAction.class), labelFont, panelTextColor);
		AppControls.button(calendarBtn, "Calendar", null, AppControls.action(CalendarWizardAction.class), labelFont, panelTextColor);
		AppControls.button(journalBtn, "Journal", null, AppControls.action(JournalWizardAction.class), labelFont, panelTextColor);
		AppControls.button(cdRomBtn, "CD-ROM", null, AppControls.action(InteractiveWizardAction.class), labelFont, panelTextColor);
		AppControls.button(DVDBtn, "DVD", null, AppControls.action(DVDWizardAction.class), labelFont, panelTextColor);
		AppControls.button(movieBtn, "Movie", null, AppControls.action(MovieWizardAction.class), labelFont, panelTextColor);
		AppControls.button(iPodBtn, "iPod", null, AppControls.action(IPodWizardAction.class), labelFont, panelTextColor);
		// E-mail is the only button with no action class. Its listener asks the main dialog's
		// commander to e-mail the pages. It reads Builder.mainDialog when the button is clicked,
		// not when the panel is built.
		AppControls.button(emailBtn, "E-mail", null, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Builder.mainDialog.getCommander().doEmailPages();
			}
		}, labelFont, panelTextColor);
		// Groups are passed to AppControls.stack in the order given here. Each configured button
		// is listed in exactly one group; E-mail is set up last but joins Print and Export.
		AppControls.stack(this,
			AppControls.group("Print and Export", 2, labelFont, panelTextColor, printBtn, jpegBtn, svgBtn, emailBtn),
			AppControls.group("Order", 2, labelFont, panelTextColor, hiResBtn, bookBtn, cardBtn, calendarBtn, journalBtn),
			AppControls.group("Disc and Video", 2, labelFont, panelTextColor, cdRomBtn, DVDBtn, movieBtn, iPodBtn));
	}
}
