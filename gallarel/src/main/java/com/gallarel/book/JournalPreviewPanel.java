/*
 * Popup that previews one or two pages of the chapter selected in the main project tree as a
 * six-page book with page turning. The constructor sizes the popup from the main frame, and
 * createPanel resolves the chapter. If it has more than two pages, PageChooser asks which ones to
 * show. createPanel then fills pageImages: slot 0 holds the second chosen page, or a blank page
 * when only one is chosen. Slots 1 to 4 hold shared endsheet and ruled fill-sheet images, and slot
 * 5 holds the first chosen page. The bookPanel pulls these slots through its loadPage override.
 * Toggling the bleed checkbox reloads slots 0 and 5 and resets the spread.
 */
package com.gallarel.book;

import com.gallarel.framework.Builder;
import com.gallarel.framework.LookAndFeelInterface;
import com.gallarel.framework.ui.PopupTitleLabel;
import com.gallarel.model.Page;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.ProjectUtils;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.renderer.ProjectCanvas;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

import org.jdesktop.animation.timing.Animator;
import org.jdesktop.fuse.ResourceInjector;

public class JournalPreviewPanel extends CardPreviewPanel
{
	protected JBookPanel bookPanel;
	protected BufferedImage endsheetImage;
	protected BufferedImage fillSheetImage;
	
	public JournalPreviewPanel()
	{
		super(true);
		
		// this is main frame's contentpane width
		pWidth = Builder.mainDialog.getFrame().getContentPane().getWidth() - 30;
		pHeight = Builder.mainDialog.getFrame().getContentPane().getHeight();
		
		// don't create image bigger than page
		pWidth = Math.min(pWidth,pHeight);
		// The width is first capped at the height, then the height is set for two side-by-side
		// pages; with 800 and an aspect ratio of 0.8, 800/2/0.8 gives 500.
		pHeight = (int)(pWidth/2/ProjectDefines.getAspectRatio());
		// If the page plus 140 pixels would not fit in the frame, the height is cut to fit and the
		// width is rederived for two pages; a frame 600 high gives a height of 460 and, at ratio
		// 0.8, a width of 460*0.8*2 = 736.
		if(pHeight + 140 > Builder.mainDialog.getFrame().getHeight()) {
			pHeight = Builder.mainDialog.getFrame().getHeight() - 140;
			pWidth = (int)(pHeight * ProjectDefines.getAspectRatio() * 2.0);
		}

		createPanel();		
		// The popup grows to 80 pixels taller than the page area over 1000 ms.
		showPopupAnimation = new Animator(1000, new ShowPopupTimingTarget(new Dimension(pWidth, pHeight + 80)));
		showPopupAnimation.setAcceleration(0.2f);
		showPopupAnimation.setDeceleration(0.4f);
		hidePopupAnimation = new Animator(600, new HidePopupTimingTarget());
		// Hiding plays its own 600 ms timeline backward from the end.
		hidePopupAnimation.setStartFraction(1.0f);
		hidePopupAnimation.setStartDirection(Animator.Direction.BACKWARD);
		hidePopupAnimation.setAcceleration(0.4f);
		hidePopupAnimation.setDeceleration(0.2f);	
	}
	
	@SuppressWarnings("serial")
	private void createPanel()
	{		
		ResourceInjector.get().inject(true, new Object[] {this});
		setSize(0, 0);
		LookAndFeelInterface lookAndFeel = Builder.mainDialog.getLookAndFeel();
		setBackgroundPainter(lookAndFeel.getPopupPanelPainter(popupRounded, popupRoundness, popupBackground, popupBorderColor, popupBorderWidth));
		PopupTitleLabel popupTitle = new PopupTitleLabel(Res.get("JournalPreviewTitle"));
		popupTitle.setTextColor(popupTitleTextColor);
		popupTitle.setTextHighlight(popupTitleTextHighlight);
		popupTitle.setFont(popupTitleFont);

		popupTitle.setBorder(BorderFactory.createEmptyBorder(3, 20, 0, 0));
		add(popupTitle, BorderLayout.NORTH);
		
		// readPage repeats this same lookup on each call, so the chosen page numbers are applied
		// to whichever chapter is selected at that moment.
		ProjectComponent pc = Builder.mainDialog.getProjTree().getSelectedNode().getNodeComponent();
		if(pc instanceof Page)
			pc = pc.getParent();	// get chapter, we want to make sure to preview entire chapter pretend to be book
		Project project = ProjectUtils.getCurrentProject(pc);		
	
		// //// Create book spread effect
		bookPanel = new JBookPanel()
		{
			// Out-of-range indexes return null, and an empty slot is filled once with
			// getBlankPage(pageIndex) and kept.
			protected Image loadPage(int pageIndex) 
			{
				if (pageLocation == null)
					return null;

				if ((pageIndex < 0) || (pageIndex >= JournalPreviewPanel.this.pageImages.length))
					return null;

				if (JournalPreviewPanel.this.pageImages[pageIndex] == null)
				{
					// create blank page
					JournalPreviewPanel.this.pageImages[pageIndex] = getBlankPage(pageIndex);
				}

				return JournalPreviewPanel.this.pageImages[pageIndex];
			}
		};
		
		String dir = project.projUtils.getProjectObjectFolder();
		int max = 2;// max selectable for layout
		int subSize = pc.getSubComponents().size();
		// This holds the number of chosen pages during the reads below. It becomes 6 only
		// afterwards.
		pageCount = subSize;
		if(subSize > max)
		{
			String headText = Res.get("preview.journal.header.pages");
			PageChooser chooser = new PageChooser(Builder.mainDialog.getFrame(), max, headText);
			chooser.setVisible(true);
			choosenPages = chooser.pagesSelectionPanel.getSelectedPageNumbers();
			// Any of these marks the preview canceled and returns before pageImages is built or
			// the book is added to the panel.
			if(!chooser.okSelected || choosenPages == null || choosenPages.length == 0 || choosenPages.length > max)
			{
				canceled = true;
				return;
			}
			pageCount = choosenPages.length;			
		}
		else
		{
			// With two or fewer pages all are chosen in order, numbered from 1, e.g. two pages
			// give {1, 2}; readPage subtracts one.
			choosenPages = new int[pageCount];
			for(int i=0; i<pageCount; i++)
				choosenPages[i] = i + 1;			
		}
		
		// 6 pages and we always create them separately with redraw to allow changing visibility for trim area
		pageImages = new BufferedImage[6];
		// readPage reads images into page slots [0] and [5], so create other pages at [1]..[4]
		readPage(1, 0);
		// Both helpers cache their image, so slots 1 and 4 share one image and slots 2 and 3 share
		// another.
		pageImages[1] = getEndsheetPage();
		pageImages[2] = getFillsheetPage();
		pageImages[3] = getFillsheetPage();
		pageImages[4] = getEndsheetPage();
		readPage(0, 5);
		// Slot 5 is null only when loading the page failed.
		if(pageImages[5] == null) {
			pageImages[5] = getBackPage();
		}
		pageCount = 6;		
		// Each page gets half of pWidth less 20, e.g. 800 gives 390.
		bookPanel.setPages(dir, "", "png", pageCount, (pWidth-20)/2, pHeight);
		bookPanel.setMargins(10, 10);
		bookPanel.setOpaque(false);
		bookPanel.setAnimationSpeed(50);
		// The back arrow acts only while the left index is 0 or more, so -1 is where backward
		// paging stops.
		bookPanel.setLeftPageIndex(-1);
		
		add(bookPanel, BorderLayout.CENTER);
				
		openButton = lookAndFeel.createButton(Res.get("Close"));
		openButton.addActionListener(new ActionListener() {
			 public void actionPerformed(ActionEvent e) {
				 handleSelection();				
			 }
		});
		
		showTrimGuideCB = new JCheckBox("Show Bleed Area");
		showTrimGuideCB.setRequestFocusEnabled(false);
		Dimension dim = showTrimGuideCB.getPreferredSize();
		// Keeps the natural width but fixes the height at 22 for minimum, preferred and maximum
		// size.
		dim.height = 22;
		showTrimGuideCB.setMaximumSize(dim);
		showTrimGuideCB.setMinimumSize(dim);
		showTrimGuideCB.setPreferredSize(dim);
		showTrimGuideCB.addActionListener(new ActionListener() {
			 public void actionPerformed(ActionEvent e) {
				// reload the outer pages so the bleed area setting is applied to them
				readPage(1, 0);
				readPage(0, 5);
				if(pageImages[5] == null)
					pageImages[5] = getBackPage();
				// reset to same leftPageIndex, which will force it to read pages and repaint 
				bookPanel.setLeftPageIndex(bookPanel.getLeftPageIndex());
				bookPanel.repaint();
			 }
		});

		ImageIcon icon = new ImageIcon(getClass().getResource("/images/dlg/leftarrow32.png"));
		upArrow = new JLabel(icon);
		
		icon = new ImageIcon(getClass().getResource("/images/dlg/rightarrow32.png"));
		downArrow = new JLabel(icon);
		
		Box buttonPanel = Box.createHorizontalBox();
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 4, 10, 10));
		buttonPanel.add(showTrimGuideCB);
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(upArrow);
		buttonPanel.add(Box.createHorizontalStrut(6));
		buttonPanel.add(downArrow);
		buttonPanel.add(Box.createHorizontalGlue());
		// The strut plus the button matches the checkbox's width, so the two glues centre the
		// arrows in the row.
		buttonPanel.add(Box.createHorizontalStrut(showTrimGuideCB.getPreferredSize().width - openButton.getPreferredSize().width));
		buttonPanel.add(openButton);		
		add(buttonPanel, BorderLayout.SOUTH);
		
		MouseAdapter arrowListener = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getSource() == downArrow) {
					// Forward paging stops once the left index reaches pageCount-1, which is 5
					// after the six slots are set.
					if (bookPanel.getLeftPageIndex() < pageCount-1) {
						bookPanel.nextPage();
					}
				} else if(e.getSource() == upArrow) {
					if (bookPanel.getLeftPageIndex() >= 0) {
						bookPanel.previousPage();
					}
				}
			}
		};
		upArrow.addMouseListener(arrowListener);
		downArrow.addMouseListener(arrowListener);
	}
	
	@Override
	protected BufferedImage getBackPage()
	{
		// A new plain white page, half the popup width, is made on each call.
		BufferedImage pageImage = new BufferedImage(pWidth/2, pHeight, BufferedImage.TYPE_3BYTE_BGR);
		// fill with white
		Graphics2D gfx = (Graphics2D) pageImage.getGraphics();
		gfx.setColor(Color.WHITE);			
		gfx.fillRect(0, 0, pageImage.getWidth(), pageImage.getHeight());
		return pageImage;
	}
	
	protected BufferedImage getEndsheetPage()
	{
		if(endsheetImage == null) {
			// Built on first use at the current pWidth and pHeight and reused afterwards.
			endsheetImage = new BufferedImage(pWidth/2, pHeight, BufferedImage.TYPE_3BYTE_BGR);
			// fill with white
			Graphics gfx = endsheetImage.getGraphics();
			gfx.setColor(Color.WHITE);			
			gfx.fillRect(0, 0, endsheetImage.getWidth(), endsheetImage.getHeight());
			// add some text
			gfx.setColor(Color.DARK_GRAY);
			int w = gfx.getFontMetrics().stringWidth(Res.get("preview.book.Endsheet"));
			// The label is centred horizontally with its baseline at half the page height.
			gfx.drawString(Res.get("preview.book.Endsheet"), (endsheetImage.getWidth() - w)/2, endsheetImage.getHeight()/2);
		}
		return endsheetImage;
	}

	protected BufferedImage getFillsheetPage()
	{
		if(fillSheetImage == null) {
			fillSheetImage = new BufferedImage(pWidth/2, pHeight, BufferedImage.TYPE_3BYTE_BGR);
			// fill with white
			Graphics gfx = fillSheetImage.getGraphics();
			gfx.setColor(Color.WHITE);			
			gfx.fillRect(0, 0, fillSheetImage.getWidth(), fillSheetImage.getHeight());
			// add some lines
			int lm = 20;
			int space = 40;
			int lh = 20;
			gfx.setColor(new Color(129, 123, 129));
			for(int i=0; i<22; i++)
				gfx.drawLine(lm, space + (i * lh), fillSheetImage.getWidth()-lm, space + (i * lh));
		}
		return fillSheetImage;
	}
	
	/**
	 * Loads the chapter page chosen at position index of choosenPages into slot pageNo.
	 */
	protected void readPage(int index, int pageNo)
	{		
		ProjectComponent pc = Builder.mainDialog.getProjTree().getSelectedNode().getNodeComponent();
		if(pc instanceof Page)
			pc = pc.getParent();	// get chapter, we want to make sure to preview entire chapter pretend to be book
		Project project = ProjectUtils.getCurrentProject(pc);		
		String dir = project.projUtils.getProjectObjectFolder();	
		// Cleared first so that a failed load leaves the slot empty.
		pageImages[pageNo] = null;	// in case of error loading component
		if(index >= choosenPages.length)
			pageImages[pageNo] = getBlankPage();
		else
		{
			// Page numbers are 1-based, so number 3 reads sub component index 2.
			Page page = (Page)pc.getSubComponents().get(choosenPages[index] - 1);
			String pageImage = page.getPropertyValue("pageimage");
			try {
				pageImages[pageNo] = ImageToolKit.loadImage(dir + File.separator + pageImage, BufferedImage.TYPE_INT_ARGB, false);
				// The bleed checkbox calls this again for slots 0 and 5, so the crop overlay
				// follows its state.
				if(showTrimGuideCB != null && showTrimGuideCB.isSelected())
					drawPageWithCrop(pageNo, ProjectCanvas.TrimArea.cropCover);
			} catch(Exception ex) {
				// The error is reported and the slot stays null; createPanel then puts a back page
				// in slot 5, and loadPage fills an empty slot 0 with a blank page.
				pageImages[pageNo] = null;
				ErrorHandler.handleError(ex);
			}
		}
	}
}
