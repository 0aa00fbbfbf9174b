/*
 * Shows a header above a page selection panel and checks how many pages are selected against rules
 * for each export type. The constructor reads the limits for photobooks, calendars and greeting
 * cards from resources once, before any validation. validateContents returns null when the count
 * is acceptable and a localized message when it is not; types without a branch always pass. For
 * RIVETBOUND and BOARDBOOK the constructor also stores PhotoRadioButton = FALSE in wizard data.
 */
package com.gallarel.dlog.wizard;

import com.gallarel.dlog.PageSelectionPanel;
import com.gallarel.dlog.WizardDialogInterface;
import com.gallarel.dlog.WizardDialogInterfaceImpl;
import com.gallarel.renderer.ExportJpegImagesWorker.ExportType;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;

import org.jdesktop.swingx.JXLabel;

public class PageChooser extends SRWizardPage {

	protected PageSelectionPanel pagesPanel;
	protected ExportType type;
	protected JXLabel header;
	/**
	 * These limit fields keep Java's defaults (false or 0) when their resource is missing.
	 */
	protected boolean bookHasLimits;
	protected int bookTopLimit;
	protected boolean calendarHasLimits;
	protected int calendarTopLimit;
	/**
	 * Also serves, together with calendarTopLimit, as the page range for RIVETBOUND.
	 */
	protected int calendarLowLimit;
	protected int greetingCardTopLimit;


	public PageChooser () {
		this(ExportType.CALENDAR);
	}

	public PageChooser (ExportType pType) {
		this(pType, null);
	}

	public PageChooser (ExportType pType, String selectedPages) {
		super();
		this.setWizardPageBackgroundColor(Color.WHITE);
		// loadOptions does not depend on type, so calling it before type is assigned is harmless.
		this.loadOptions();
		this.setLayout(new GridBagLayout ());
		this.type = pType;
		// The interface wraps a new button that is never added to this page.
		WizardDialogInterface wizardInterface = new WizardDialogInterfaceImpl(new JButton ());
		JPanel panel = new JPanel (new BorderLayout ());
		header = Utility.getWrappedLabel(Res.get("dialog.export.header.pages"), -1);
		header.setFont(headerFont);
		header.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
		panel.add(header, BorderLayout.NORTH);
		// selectedPages is null when either shorter constructor is used.
		pagesPanel = new PageSelectionPanel(wizardInterface, selectedPages);
		panel.add(pagesPanel, BorderLayout.CENTER);
		GridBagConstraints gridBagConstraints = new GridBagConstraints ();
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		this.add (panel, gridBagConstraints);
		if (type == ExportType.RIVETBOUND || type == ExportType.BOARDBOOK) {
			putWizardData("PhotoRadioButton", Boolean.FALSE);
		}
	}

	/**
	 * Integer.parseInt throws NumberFormatException on a non-numeric value, and nothing here
	 * catches it, so a bad resource fails the constructor.
	 */
	protected void loadOptions () {
		String value = Res.get("Photobook.hasLimit");
		if (value != null) {
			// Boolean.parseBoolean gives true only for "true", ignoring case; any other text turns
			// the limit off.
			bookHasLimits = Boolean.parseBoolean(value); 
		}
		value = Res.get("Photobook.UpperLimit");
		if (value != null) {
			bookTopLimit = Integer.parseInt(value); 
		}
		value = Res.get("Calendar.hasLimit");
		if (value != null) {
			calendarHasLimits = Boolean.parseBoolean(value); 
		}
		value = Res.get("Calendar.UpperLimit");
		if (value != null) {
			calendarTopLimit = Integer.parseInt(value); 
		}
		value = Res.get("Calendar.LowerLimit");
		if (value != null) {
			calendarLowLimit = Integer.parseInt(value); 
		}
		value = Res.get("GreetingCard.UpperLimit");
		if (value != null) {
			greetingCardTopLimit = Integer.parseInt(value); 
		}
	}

	protected String validateContents(Component component, Object event) {
		int pages = pagesPanel.getSelectionCount();
		if (type == ExportType.PHOTOBOOK) {
			if (bookHasLimits) {
				// With limits on, the count must be 1 to bookTopLimit. With a limit of 100, 0
				// gives the plain book message and 101 gives the max message showing 100.
				if (pages > 0 && pages <= bookTopLimit) {
					return null;
				} else if (pages > bookTopLimit) {
					return Utility.formatRes("dialog.export.pages.book.max", bookTopLimit);
				} else {
					return Res.get("dialog.export.pages.book");
				}
			} else {
				if (pages > 0) {
					return null;
				} else {
					return Res.get("dialog.export.pages.book");
				}
			}
		} else if (type == ExportType.JPEG) {
			// JPEG only rejects an empty selection; any other count falls through to the final
			// return null.
			if (pages == 0) {
				return Res.get("dialog.export.pages.jpeg");
			}
		} else if (type == ExportType.CALENDAR) {
			if (calendarHasLimits) {
				// With lower 12 and upper 13, a count of 5 or 0 gets the plain calendar message and
				// 14 gets the max message. If the lower limit is
				// 0, a count of 0 passes.
				if (pages >= calendarLowLimit && pages <= calendarTopLimit) {
					return null;
				} else if (pages > calendarTopLimit) {
					return Utility.formatRes("dialog.export.pages.calendar.max", calendarTopLimit);
				} else {
					return Res.get("dialog.export.pages.calendar");
				}
			} else {
				if (pages > 0) {
					return null;
				} else {
					return Res.get("dialog.export.pages.calendar");
				}
			}
		} else if (type == ExportType.GREETINGCARD) {
			// Greeting cards have no on/off flag, so the top limit always applies; if it stays 0,
			// a count of 1 gets the max message showing 0.
			if (pages > 0 && pages <= greetingCardTopLimit) {
				return null;
			} else if (pages > greetingCardTopLimit) {
				return Utility.formatRes("dialog.export.pages.card.max", greetingCardTopLimit);
			} else {
				return Res.get("dialog.export.pages.card");
			}
		} else if (type == ExportType.POSTCARD) {
			// Postcards, trifold cards and journals share a fixed cap of 2 pages.
			if (pages > 0 && pages <= 2) {
				return null;
			} else if (pages > 2) {
				return Res.get("dialog.export.pages.postcard.max"); 
			} else {
				return Res.get("dialog.export.pages.postcard");
			}
		} else if (type == ExportType.TRIFOLDCARD) {
			if (pages > 0 && pages <= 2) {
				return null;
			} else if (pages > 2) {
				return Res.get("dialog.export.pages.trifold.max"); 
			} else {
				return Res.get("dialog.export.pages.trifold");
			}
		} else if (type == ExportType.TRADINGCARD) {
			if (pages == 0) {
				return Res.get("dialog.export.pages.tradingcard");
			}
		} else if (type == ExportType.PRINTSERVICE) {
			if (pages == 0) {
				return Res.get("dialog.export.pages.printservice");
			}
		} else if (type == ExportType.JOURNAL) {
			if (pages > 0 && pages <= 2) {
				return null;
			} else if (pages > 2) {
				return Res.get("dialog.export.pages.journal.max");
			} else {
				return Res.get("dialog.export.pages.journal");
			}
		} else if (type == ExportType.RIVETBOUND) {
			// Uses the calendar limits whether or not calendarHasLimits is set. With lower 12 and
			// upper 13, both 5 and 14 get the max message showing 13, while 0 gets the plain
			// swatchbook message.
			if (pages >= calendarLowLimit && pages <= calendarTopLimit) {
				return null;
			} else if (pages > 0 && (pages < calendarLowLimit || pages > calendarTopLimit)) {
				return Utility.formatRes("dialog.export.pages.swatchbook.max", calendarTopLimit);
			} else {
				return Res.get("dialog.export.pages.swatchbook");
			}
		} else if (type == ExportType.BOARDBOOK) {
			// A board book passes only with exactly 17 pages; any other nonzero count gets the min
			// message.
			if (pages == 17) {
				return null;
			} else if (pages == 0) {
				return Res.get("dialog.export.pages.boardbook");
			} else {
				return Res.get("dialog.export.pages.boardbook.min");
			}
		}
		// Reached by types without a branch and by the JPEG, TRADINGCARD and PRINTSERVICE branches
		// when the count is nonzero.
		return null;
	}


	public static String getDescription() {
		return Res.get("dialog.export.title.pages");
	}
}
