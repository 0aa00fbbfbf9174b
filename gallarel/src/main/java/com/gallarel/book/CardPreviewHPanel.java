/*
 * Shows the selected card or postcard project as a two-page flip-book popup. The constructor sizes
 * the panel from the main frame so that two side-by-side pages keep the project aspect ratio.
 * createPanel then reads styling, works out which pages to show (asking through a PageChooser when
 * there are more than fit), calls readPages, and wires a JBookPanel to arrow labels, a bleed-area
 * checkbox and a close button. If the chooser is cancelled, canceled is set and createPanel
 * returns before the book and buttons are added; the show and hide Animators are still built
 * afterwards.
 */
package com.gallarel.book;

import com.gallarel.framework.Builder;
import com.gallarel.framework.LookAndFeelInterface;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.framework.ui.PopupTitleLabel;
import com.gallarel.model.Page;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.ProjectUtils;
import com.gallarel.renderer.ProjectCanvas;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

import org.jdesktop.animation.timing.Animator;
import org.jdesktop.fuse.ResourceInjector;

public class CardPreviewHPanel extends CardPreviewPanel
{
	/**
	 * The flip-book component; its loadPage override serves images from the shared pageImages
	 * array.
	 */
	protected JBookPanel bookPanel;
	
	public CardPreviewHPanel()
	{
		super(true);
		
		pWidth = Builder.mainDialog.getFrame().getContentPane().getWidth() - 30;
		pHeight = Builder.mainDialog.getFrame().getContentPane().getHeight();
		// Each page is half the width, so height is half the width over the aspect ratio; for
		// example, pWidth 1000 with ratio 1.25 gives pHeight 400.
		pHeight = (int) ((pWidth / 2) / ProjectDefines.getAspectRatio());
		// Reserves 140 pixels for title, buttons and frame; for example, with a 600 pixel frame
		// and pHeight 500, the height drops to 460 and the width is rederived from it.
		if (pHeight + 140 > Builder.mainDialog.getFrame().getHeight())
		{
			pHeight = Builder.mainDialog.getFrame().getHeight() - 140;
			pWidth = (int) (pHeight * ProjectDefines.getAspectRatio() * 2);
		}
		createPanel();
		
		// The target height adds 80 pixels for the title and button rows around the book.
		showPopupAnimation = new Animator(1000, new ShowPopupTimingTarget(new Dimension(pWidth, pHeight + 80)));
		showPopupAnimation.setAcceleration(0.2f);
        showPopupAnimation.setDeceleration(0.4f);
        
        // Runs backward from fraction 1, so the popup shrinks from full size to nothing.
        hidePopupAnimation = new Animator(600, new HidePopupTimingTarget());
        hidePopupAnimation.setStartFraction(1f);
        hidePopupAnimation.setStartDirection(Animator.Direction.BACKWARD);
        hidePopupAnimation.setAcceleration(0.4f);
        hidePopupAnimation.setDeceleration(0.2f);
	}

	private void createPanel()
	{
		// Must run first: the popup style fields read below are filled by injection.
		ResourceInjector.get().inject(true, new Object[] { this });
		
		// Starts at zero size; the show animation grows the panel to its target.
		setSize(0, 0);
		
		// Rounded corners leave areas outside the painted shape, which must stay see-through.
		if(popupRoundness > 5)
			setOpaque(false);

		LookAndFeelInterface lookAndFeel = Builder.mainDialog.getLookAndFeel();
		setBackgroundPainter(lookAndFeel.getPopupPanelPainter(popupRounded, popupRoundness, 
				popupBackground, popupBorderColor, popupBorderWidth));
        
        PopupTitleLabel popupTitle = new PopupTitleLabel(Res.get("CardPreviewTitle"));
        popupTitle.setTextColor(popupTitleTextColor);
        popupTitle.setTextHighlight(popupTitleTextHighlight);
        popupTitle.setFont(popupTitleFont);
        popupTitle.setBorder(BorderFactory.createEmptyBorder(3,20,0,0));
        add(popupTitle, BorderLayout.NORTH);
		
		// A selected page is replaced by its parent, so that pc's subcomponents are the pages.
		ProjectComponent pc = Builder.mainDialog.getProjTree().getSelectedNode().getNodeComponent();
		// If a page is selected, use its parent component
		if(pc instanceof Page)
		{
			pc = pc.getParent();
		}
		Project project = ProjectUtils.getCurrentProject(pc);
		
		// Get the project type - card, poster, postcard
		ProjectDefines.ProjectType type = ProjectDefines.ProjectType.CARD;
		// valueOf throws if the stored string is not a ProjectType constant name.
		String sType = Builder.mainDialog.getCommander().project.getPropertyValue("projectType");
		if(sType != null)
			type = ProjectDefines.ProjectType.valueOf(sType);
		
		bookPanel = new JBookPanel()
		{
			// Returns null while pageLocation is unset; otherwise an empty slot is filled once
			// with getBlankPage and reused afterwards.
			protected Image loadPage(int index)
			{
				if(pageLocation == null)
					return null;
				
				if(pageImages[index] == null)
				{
					pageImages[index] = getBlankPage(index);
				}
				return pageImages[index];
			}
		};

		// set the pages
		String dir = project.projUtils.getProjectObjectFolder();
		
		int subSize = pc.getSubComponents().size();
		pageCount = subSize;
		// max is how many user pages can be shown: 3 by default, 4 with the logo feature, 2 for
		// postcards.
		int max = 3;
		if(FeatureMap.getInstance().get("AddLogoToLastPage"))
		{
			max = 4;
		}
		// For postcard this is 2
		if(type == ProjectDefines.ProjectType.POSTCARD)
			max = 2;
		
		// Check for trifold, etc
		Dimension size = ProjectDefines.getMaxPrintSize();
		// What kind of printing?
		if(((size.width == 3600) && (size.height == 2775))
			|| ((size.width == 4500) && (size.height == 2100))
			|| ((size.width == 3150) && (size.height == 1462))
			|| ((size.width == 4387) && (size.height == 1050)))
		{
			postcardType = ProjectCanvas.TrimArea.trifold; 
		}
		else if(((size.width == 975) && (size.height == 975)) ||
			((size.width == 750) && (size.height == 1275)))
		{
			postcardType = ProjectCanvas.TrimArea.cropTag; 
		}

		if(subSize > max)
		{
			String headText = Res.get("preview.card.header.pages");
			if(max == 2)
				headText = Res.get("preview.postcard.header.pages");
			else if(max == 1)
				headText = Res.get("preview.trifold.header.pages");
			// The selection is read right after setVisible returns.
			PageChooser chooser = new PageChooser(Builder.mainDialog.getFrame(), max, headText);
			chooser.setVisible(true);
			
			choosenPages = chooser.pagesSelectionPanel.getSelectedPageNumbers();
			
			// Cancelling, or choosing no pages or too many, abandons the preview.
			if(!chooser.okSelected || choosenPages == null || choosenPages.length == 0 || choosenPages.length > max)
			{
				canceled = true;
				return;
			}
			pageCount = choosenPages.length;
		}
		else
		{
			// Without a chooser every page is used, with 1-based numbers; 3 pages give {1, 2, 3}.
			choosenPages = new int[pageCount];
			for(int i = 0; i < pageCount; i ++)
				choosenPages[i] = i+1;
		}
		
		// For project types other than postcards, read pages 1 to 3, and 
		// build the back cover separately
		if(type != ProjectDefines.ProjectType.POSTCARD)
		{
			// Four slots are always made, and pageCount becomes 4 whatever number of pages was
			// chosen; without the logo feature, slot 3 gets the generated back page.
			pageImages = new BufferedImage[4];
			readPages(postcardType);
			// Is this a card without the default back page? Then generate 
			// a back page with the branding logo
			if(max != 4)
				pageImages[3] = getBackPage();
			pageCount = 4;
		}
		else
		{
			pageImages = new BufferedImage[2];
			readPages(postcardType);
			pageCount = 2;
		}
		
		// Passes the last page index, and a page width that leaves 20 pixels for the two 10-pixel
		// margins set next.
		bookPanel.setPages(dir, "", "png", pageCount - 1, ((pWidth - 20)/2), pHeight);
		bookPanel.setMargins(10, 10);
		bookPanel.setOpaque(false);
		bookPanel.setAnimationSpeed(50);
		// -1 is the lowest left index; the up arrow stops going back at that value.
		bookPanel.setLeftPageIndex(-1);
		add(bookPanel, BorderLayout.CENTER);
		
		openButton = lookAndFeel.createButton(Res.get("Close"));
		openButton.setMaximumSize(openButton.getPreferredSize());
		openButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				handleSelection();
			}
		});
		
		// Create the up and down arrows
		ImageIcon icon = new ImageIcon(getClass().getResource("/images/dlg/leftarrow32.png"));
		upArrow = new JLabel(icon);
		icon = new ImageIcon(getClass().getResource("/images/dlg/rightarrow32.png"));
		downArrow = new JLabel(icon);

		showTrimGuideCB = new JCheckBox("Show Bleed Area");
		showTrimGuideCB.setRequestFocusEnabled(false);
		Dimension dim = showTrimGuideCB.getPreferredSize();
		dim.height = 22;
		showTrimGuideCB.setMaximumSize(dim);
		showTrimGuideCB.setMinimumSize(dim);
		showTrimGuideCB.setPreferredSize(dim);
		showTrimGuideCB.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Re-reads the pages with the current trim type. Setting the left index to itself
				// and repainting makes the book show the new images.
				readPages(CardPreviewHPanel.this.postcardType);
				bookPanel.setLeftPageIndex(bookPanel.getLeftPageIndex());
				bookPanel.repaint();
			}
		});
		
		Box buttonPanel = Box.createHorizontalBox();
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 4, 10, 10));
		if(showTrimCheck)
			buttonPanel.add(showTrimGuideCB);
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(upArrow);
		buttonPanel.add(Box.createHorizontalStrut(6));
		buttonPanel.add(downArrow);
		buttonPanel.add(Box.createHorizontalGlue());
		// Balances the checkbox width on the left against the button width, so the arrows sit near
		// the centre.
		buttonPanel.add(Box.createHorizontalStrut(showTrimGuideCB.getPreferredSize().width - openButton.getPreferredSize().width));
		buttonPanel.add(openButton);
		add(buttonPanel, BorderLayout.SOUTH);

		MouseAdapter arrowListener = new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				if(e.getSource() == downArrow)
				{
					// Each arrow only flips while a page remains in its direction: forward until
					// the left index reaches pageCount - 1, back until it reaches -1.
					if(bookPanel.getLeftPageIndex() < pageCount - 1)
						bookPanel.nextPage();
				}
				else if(e.getSource() == upArrow)
				{
					if(bookPanel.getLeftPageIndex() >= 0)
						bookPanel.previousPage();
				}
			}
		};
			
		upArrow.addMouseListener(arrowListener);
		downArrow.addMouseListener(arrowListener);

	}

	/**
	 * Draws a white half-width page with the branding logo in the bottom-right corner, 10 pixels
	 * in. A logo wider than 70% of the page is scaled down and keeps its aspect ratio. For a
	 * 500-pixel page and a 400x100 logo: w = 350, h = 88, x = 140. If the resource is missing, the
	 * page stays blank.
	 */
	protected BufferedImage getBackPage()
	{
		BufferedImage pageImage = new BufferedImage(pWidth / 2, pHeight, BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D gfx = (Graphics2D) pageImage.getGraphics();
		gfx.setColor(Color.WHITE);
		gfx.fillRect(0, 0, pageImage.getWidth(), pageImage.getHeight());
		
		URL url = getClass().getResource("/images/Toolbar/branding_print.png");
		if(url != null)
		{
			ImageIcon icon = new ImageIcon(url);
			// Limit the logo to 70% of the page width
			int w = icon.getIconWidth();
			int h = icon.getIconHeight();
			if(icon.getIconWidth() > pageImage.getWidth() * 0.7)
			{
				double aspect = (double) h / w;
				w = Math.round((float)(pageImage.getWidth() * 0.7));
				h = Math.round((float)(w * aspect));
			}
			int x = pageImage.getWidth() - w - 10;	// 10 is arbitrary pad
			int y = pageImage.getHeight() - h - 10;
			gfx.drawImage(icon.getImage(), x, y, w, h, null);
		}
		return pageImage;
	}

}
