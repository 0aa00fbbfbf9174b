/*
 * Lets the user pick how to preview the open project, then opens the matching viewer. doAction
 * offers to save a modified project, clears the canvas selection and undo history, reads the
 * project type and asks choosePreviewType for a PreviewType. A switch sends that type to the
 * classic preview dialog (doOldAction), to a book, calendar or card panel chosen by the maximum
 * print size, or to a high-resolution single-page dialog. Unless the save prompt is cancelled,
 * doAction ends by re-rendering the canvas and calling MemoryUtil.gc.
 */
package com.gallarel.ui.actions;

import com.gallarel.book.BoardBookPreview;
import com.gallarel.book.CalendarPreviewPanel;
import com.gallarel.book.CardPreviewHPanel;
import com.gallarel.book.CardPreviewPanel;
import com.gallarel.book.JournalPreviewPanel;
import com.gallarel.book.PreviewDialog;
import com.gallarel.dlog.ViewHResImageDlg;
import com.gallarel.framework.AppCommander;
import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.model.Page;
import com.gallarel.util.FileUtils;
import com.gallarel.util.MemoryUtil;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;

import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

public class PreviewAction extends ApplicationAction
{
	@InjectedResource(key="TB_preview") 												
	private ImageIcon largeIcon;
	@InjectedResource(key="TB_previewPressed") 										
	private ImageIcon largeIconPressed;
	@InjectedResource(key="TB_previewRollover") 										
	private ImageIcon largeIconRollover;
	@InjectedResource(key="MB_preview") 														
	private ImageIcon smallIcon;
	@InjectedResource(key="CP_preview") 										
	private ImageIcon extraLargeIcon;
	@InjectedResource(key="CP_previewPressed") 										
	private ImageIcon extraLargeIconPressed;
	@InjectedResource(key="CP_previewRollover") 										
	private ImageIcon extraLargeIconRollover;
	/**
	 * NONE stands for a cancelled chooser; each other value selects one branch of the switch in
	 * doAction.
	 */
	protected enum PreviewType{CUSTOMVIEW, BOOKVIEW, CARDVIEW, CALENDARVIEW, MOVIEVIEW, SLIDESHOWVIEW, HIRESPAGEVIEW, NONE};

	public PreviewAction()
	{
		this(Res.get("Item_Preview"));
	}

	public PreviewAction(String pName)
	{
		super(pName);
		// Injection fills the icon fields, so it must run before the putValue calls or they would
		// store null icons.
		injectResources();
		putValue("ShortDescription", Res.get("TT_preview"));
		putValue("SwingLargeIconKey", largeIcon);
		putValue("PressedIconKey", largeIconPressed);
		putValue("RolloverIconKey", largeIconRollover);
		putValue("SmallIcon", smallIcon);
		putValue("ExtraLargeIconKey", extraLargeIcon);
		putValue("ExtraLargeIconKeyPressed", extraLargeIconPressed);
		putValue("ExtraLargeIconKeyRollover", extraLargeIconRollover);
	}

	private void injectResources()
	{
		ResourceInjector.get("images").inject(true, new Object[]{this});
	}

	/**
	*  Shows the classic preview dialog, either page by page or as a movie.
	*/
	public int doOldAction(boolean viewAsMovie)
	{
		// A null pageId is handed to PreviewDialog; the method always returns 0.
		MainDialog app = Builder.mainDialog;
		AppCommander commander = app.getCommander();
		String pageId = null;
		PreviewDialog pd = new PreviewDialog(app.getFrame(), commander.project, pageId, viewAsMovie);
		//OS X with JVM 1.4.1 needs an explicit dispose.
		if(Utility.isMacOS() && System.getProperty("java.version").startsWith("1.4.1")) {
			pd.dispose();
		}
		// Toolbars and command states are refreshed only when the canvas has no selection, which
		// doAction ensures by clearing it before calling here.
		if(app.getCanvas().getSelectedObject() == null) {
			app.setToolbarsForSelection();
			app.setCommandStates();
		}
		app.getCanvas().render();
		//release our temporary gfx
		MemoryUtil.gc();
		return 0;
	}

	public int doAction()
	{
		MainDialog app = Builder.mainDialog;
		AppCommander commander = app.getCommander();
		// Starts as NO_OPTION so a clean project skips the prompt and previews without saving.
		int result = JOptionPane.NO_OPTION;
		//if its in process of modified then we need to save.
		if(commander.projectDirty) {
			result = JOptionPane.showConfirmDialog(app.getFrame(), Res.get("SaveBeforePreview"), FileUtils.getFileNameExtensionRemoved(commander.projectFile.getName()), JOptionPane.YES_NO_CANCEL_OPTION);
		}
		// OK_OPTION has the same value as YES_OPTION, so Yes saves first; No previews unsaved, and
		// Cancel skips everything below, including the re-render.
		if(result == JOptionPane.OK_OPTION) {
			ActionFactory.getAction(SaveAlbumAction.class).doAction();
		}
		if(result != JOptionPane.CANCEL_OPTION) {
			// Selection, page thumbnail and undo history are reset before previewing; after
			// discarding the edits nothing done before the preview can be undone.
			app.getCanvas().setSelectedObject(null);
			app.getPageTable().savePageButtonImage();
			app.getUndoManager().discardAllEdits();
			app.refreshUndoRedo();
			String sType = commander.project.getPropertyValue("projectType");
			// A missing projectType property falls back to CUSTOM; a name with no matching
			// constant makes Enum.valueOf throw IllegalArgumentException.
			ProjectDefines.ProjectType type = ProjectDefines.ProjectType.CUSTOM;
			if(sType != null) {
				type = ProjectDefines.ProjectType.valueOf(sType);
			}
			logger.debug("Found project type = " + type + ", " + sType);
			PreviewType previewType = choosePreviewType(type);

			Dimension size = ProjectDefines.getMaxPrintSize();
			switch(previewType) {
				case NONE:	// Let them cancel.
					break;
				case CUSTOMVIEW:
				case SLIDESHOWVIEW:
				case MOVIEVIEW:
					doOldAction(previewType == PreviewType.MOVIEVIEW);
					break;
				case BOOKVIEW:
					// These three size pairs are the same ones choosePreviewType uses to relabel
					// the book button, so the label matches the panel that opens; any other size
					// goes to BookPreviewAction.
					if((size.width == 1875) && (size.height == 2475)) {
						JournalPreviewPanel journalPreview = new JournalPreviewPanel(); // Journal Preview
						if(!journalPreview.canceled) {
							journalPreview.showPopupAnimation.start();
						}
					} else if((size.width == 1650) && (size.height == 975)) {
						CalendarPreviewPanel calendarPreview = new CalendarPreviewPanel(); // Calendar Preview
						calendarPreview.showPopupAnimation.start();
					} else if((size.width == 4725) && (size.height == 2400)) {
						BoardBookPreview boardBook = new BoardBookPreview();		// Board Book Preview
						if(!boardBook.canceled) {
							boardBook.showPopupAnimation.start();
						}
					} else {
						ActionFactory.getAction(BookPreviewAction.class).doAction();
					}
					break;
				case CALENDARVIEW:
					CalendarPreviewPanel calendarPreview = new CalendarPreviewPanel();
					calendarPreview.showPopupAnimation.start();
					break;
				case CARDVIEW:
					final int inches_9_25 = 2775;
					boolean isTrifold = false;
					// Each ORed pair marks a trifold size; for example 4500 by 2100 sets
					// isTrifold, so the horizontal panel is used even when the aspect ratio is 1.0
					// or more.
					isTrifold |= ((size.width == 3600) && (size.height == inches_9_25));
					isTrifold |= ((size.width == 4500) && (size.height == 2100));
					isTrifold |= ((size.width == 3150) && (size.height == 1462));
					isTrifold |= ((size.width == 4387) && (size.height == 1050));

					// Aspect ratio below 1.0 or a trifold size selects CardPreviewHPanel, anything
					// else CardPreviewPanel; a panel whose canceled flag is set is not animated
					// in.
					if((ProjectDefines.getAspectRatio() < 1.0) || isTrifold) {
						CardPreviewHPanel cardPreview = new CardPreviewHPanel();
						if(!cardPreview.canceled) {
							cardPreview.showPopupAnimation.start();
						}
					} else {
						CardPreviewPanel cardPreview = new CardPreviewPanel();
						if(!cardPreview.canceled) {
							cardPreview.showPopupAnimation.start();
						}
					}
					break;
				case HIRESPAGEVIEW:
					// The canvas's current rendering is cast to Page; the dialog is shown, then
					// cleaned up and disposed.
					Page p =(Page)app.getCanvas().getCurrentRendering();
					ViewHResImageDlg dlg = new ViewHResImageDlg(app.getFrame(), p);
					dlg.setVisible(true);
					dlg.cleanUp();
					dlg.dispose();
					break;
			}
			app.getCanvas().render();
			//release our temporary gfx
			MemoryUtil.gc();
		}
		return 0;
	}

	/**
	 * Builds a radio-button chooser, shows it in a confirm dialog and maps the selected button to
	 * a PreviewType. While Control is held the dialog is skipped and HIRESPAGEVIEW, the same
	 * default pagesRB starts selected with, is returned; Cancel or closing the dialog gives NONE.
	 */
	public PreviewType choosePreviewType(ProjectDefines.ProjectType type)
	{
		PreviewType previewType = PreviewType.HIRESPAGEVIEW;
		JRadioButton slidesRB = new JRadioButton(Res.get("preview.type.slideshow"));
		JRadioButton movieRB = new JRadioButton(Res.get("preview.type.movie"));
		JRadioButton bookRB = new JRadioButton(Res.get("preview.type.photobook"));
		JRadioButton calendarRB = new JRadioButton(Res.get("preview.type.calendar"));
		JRadioButton cardRB = new JRadioButton(Res.get("preview.type.card"));
		JRadioButton pagesRB = new JRadioButton(Res.get("preview.type.page"), true);

		ButtonGroup group = new ButtonGroup();
		group.add(slidesRB);
		group.add(movieRB);
		group.add(bookRB);
		group.add(calendarRB);
		group.add(cardRB);
		group.add(pagesRB);

		Dimension size = ProjectDefines.getMaxPrintSize();
		// Retitles the book choice for the three print sizes that doAction sends to the journal,
		// calendar and board-book panels.
		if((size.width == 1875) && (size.height == 2475)) {
			bookRB.setText("Journal");
		} else if((size.width == 1650) && (size.height == 975)) {
			bookRB.setText("Swatchbook");
		} else if((size.width == 4725) && (size.height == 2400)) {
			bookRB.setText("Board Book");
		}

		JPanel radioPanel = new JPanel();
		BoxLayout box = new BoxLayout(radioPanel, BoxLayout.Y_AXIS);
		radioPanel.setLayout(box);

		// The card choice is added only when the AppKeyName resource contains the quoted text;
		// otherwise cardRB never appears and cannot be chosen.
		boolean isMDS = Res.get("AppKeyName").contains("Digital Studio");
		radioPanel.add(new JLabel(Res.get("preview.type.message")));
		radioPanel.add(Box.createVerticalStrut(10));
		radioPanel.add(pagesRB);
		radioPanel.add(slidesRB);
		radioPanel.add(movieRB);
		radioPanel.add(bookRB);
		radioPanel.add(calendarRB);
		if(isMDS) {
			radioPanel.add(cardRB);
		}
		// Choices that don't fit the project type are disabled: BOOK disables card, and calendar
		// only when isMDS is true; CALENDAR disables book and card; CARD and POSTCARD disable book
		// and calendar; other types leave all enabled.
		if(type == ProjectDefines.ProjectType.BOOK) {
			if(isMDS) {
				calendarRB.setEnabled(false);
			} else {
				calendarRB.setEnabled(true);
			}
			cardRB.setEnabled(false);
		} else if(type == ProjectDefines.ProjectType.CALENDAR) {
			bookRB.setEnabled(false);
			cardRB.setEnabled(false);
		} else if((type == ProjectDefines.ProjectType.CARD) || (type == ProjectDefines.ProjectType.POSTCARD)) {
			bookRB.setEnabled(false);
			calendarRB.setEnabled(false);
		}
		if(!Builder.mainDialog.isControlPressed()) {
			ImageIcon icon = new ImageIcon(getClass().getResource("/images/branding_icon.png"));
			int option = JOptionPane.showConfirmDialog(Builder.mainDialog.getFrame(), radioPanel, null, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, icon);
			// The chain tests buttons in a fixed order, but the group allows only one selection,
			// so the first match is the user's choice.
			if(option == JOptionPane.OK_OPTION) {
				if(slidesRB.isSelected()) {
					previewType = PreviewType.SLIDESHOWVIEW;
				} else if(movieRB.isSelected()) {
					previewType = PreviewType.MOVIEVIEW;
				} else if(bookRB.isSelected()) {
					previewType = PreviewType.BOOKVIEW;
				} else if(calendarRB.isSelected()) {
					previewType = PreviewType.CALENDARVIEW;
				} else if(cardRB.isSelected()) {
					previewType = PreviewType.CARDVIEW;
				} else if(pagesRB.isSelected()) {
					previewType = PreviewType.HIRESPAGEVIEW;
				}
			} else {
				previewType = PreviewType.NONE;
			}
		}
		return previewType;
	}
}
