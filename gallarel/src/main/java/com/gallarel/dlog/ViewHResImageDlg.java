/*
 * Shows one page of a multi-page project as a large rendered image in a modal dialog that can
 * zoom, step between sibling pages and jump to a page from a combo box. Rendering does not run in
 * the dialog itself. Each page change calls centerScreen on a modal WaitProgressDlg, which runs
 * call() and renderHiResPage on a SwingWorker thread and stays up until the worker finishes. After
 * that the panel repaints hiresImage scaled into rect. For business card, label and sticker
 * projects, one rendered item may be tiled across a paper-sized image, and the view is resized to
 * the paper's aspect ratio.
 */
package com.gallarel.dlog;

import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.framework.ui.FadeDialog;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.model.Page;
import com.gallarel.model.PageObject;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.ProjectUtils;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.AlterPrintAction;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.MemoryUtil;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;
import com.gallarel.util.SetDialogDefault;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.jdesktop.swingx.graphics.GraphicsUtilities;

/**
 * Dialog for viewing a page at very high rez.
 */
public class ViewHResImageDlg extends FadeDialog implements Callable
{
    /** The high rez image created for viewing. */
    BufferedImage hiresImage;
    
    /** The rendered hires page image */
    private BufferedImage hiresPage;

    /** The canvas that displays the image. */
    JPanel imagePanel;

    /** The canvas scroll pane. */
    JScrollPane scrollPane;

    /** The current viewing rectangle. */
    Rectangle rect;

    /** The amount to zoom at each step. */
    Dimension zoom;
    
    /** The combo box holding the page index. */
    private JComboBox gotoPageCB;
    
    /** Flag used when altering the current page index. */
    private boolean inEvent=false;
    
    /** The page being displayed. */
    private Page currentPage;
    
    /** The progress dialog. */
    private WaitProgressDlg progressDlg;
    
    /**
     * Create the dialog and display the given page image.
     * @param frame The parent frame.
     * @param page The page image to display.
     */
    public ViewHResImageDlg(Frame frame, Page page)
    {
        // Builds the UI, then immediately renders and shows the first page before the constructor
        // returns.
        super(frame);
        
        // Get desired page.
        currentPage = page;
       
        try
        {
            jbInit();
            
            // Create render progress dialog.
            progressDlg = new WaitProgressDlg(this,Res.get("ViewHResImageDlg.RenderHiResPage"),this);
            
            // Calculate maximum progress based on number of page components(images, text, etc)
            progressDlg.setCurrentMaximum(currentPage.getPageObjects().size());
            // centerScreen starts the background render and blocks in the modal progress dialog
            // until the worker's done() hides it, so hiresImage holds the rendered page once this
            // returns.
            progressDlg.centerScreen();
        }
        catch(Exception e)
        {
            ErrorHandler.logError(e);
        }
    }

    /** 
     * Called by the progress dialogued to generate the 
     * rendered page image within a thread.
     */
    public Boolean call() throws Exception
    {
        // Runs on the SwingWorker thread through WaitProgressDlg.doWork. Exceptions that escape
        // are caught there, and the progress dialog is then hidden.
        renderHiResPage();
        
        return Boolean.TRUE;
    }
    
    /**
     * Create the dialogs UI.
     * @throws Exception if there is an error creating the UI.
     */
    private void jbInit() throws Exception{
        final JButton goLeftBtn  = new JButton();
        final JButton goRightBtn = new JButton();
        final JButton zoomOutBtn = new JButton();
        final JButton zoomInBtn  = new JButton();
        final JButton resetImage = new JButton(Res.get("Reset"));
        final JButton okButton   = new JButton(Res.get("OK"));
        
        final Box toolBar = Box.createHorizontalBox();
        
         // Modal
        setModal(true); 
        setTitle(Res.get("ViewHResImageDlg.Title"));
        
        scrollPane = new JScrollPane();
        scrollPane.getVerticalScrollBar().setUnitIncrement(10);
        scrollPane.getHorizontalScrollBar().setUnitIncrement(10);
        
        // Must run before imagePanel is built, because it creates rect and zoom, which the panel's
        // size and paint code read.
        setupSize(ProjectDefines.getAspectRatio());
         
        RenderingHints renderingHints = new RenderingHints(RenderingHints.KEY_ANTIALIASING,
                            RenderingHints.VALUE_ANTIALIAS_ON);
        renderingHints.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        renderingHints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    
        imagePanel = new JPanel() {
            // @see javax.swing.JComponent#paintComponent(java.awt.Graphics).
            @Override
            public void paintComponent(final Graphics g) {
                final Graphics2D g2= (Graphics2D)g;
                g2.setRenderingHints(renderingHints);  
                super.paintComponent(g);
                // Scales the whole rendered image into rect, whose origin stays at 0,0 (setupSize
                // builds it from width and height only), so zooming only changes rect.width and
                // rect.height.
                g2.drawImage(hiresImage,rect.x,rect.y,rect.width,rect.height,null);
            }
        };
        scrollPane.getViewport().add(imagePanel);
        imagePanel.setAutoscrolls(true);
        imagePanel.setPreferredSize(rect.getSize());
        imagePanel.setSize(rect.getSize());
        scrollPane.validate();
        
        resetImage.setFocusable(false);
        resetImage.addActionListener(
            new ActionListener(){
                public void actionPerformed(final ActionEvent e) {
                    resetButton_actionPerformed(e);
                }
            });
        // OK Button
        okButton.setDefaultCapable(true);
        okButton.addActionListener(
            new ActionListener(){
            public void actionPerformed(final ActionEvent e) {
                okButton_actionPerformed(e);
	        }
        });
        new SetDialogDefault(this, okButton);
        
        toolBar.setRequestFocusEnabled(false);
 
        goLeftBtn.setMaximumSize(new Dimension(32, 34));
        goLeftBtn.setMinimumSize(new Dimension(32, 34));
        goLeftBtn.setPreferredSize(new Dimension(32, 34));
        goLeftBtn.setBorderPainted(false);
        goLeftBtn.setContentAreaFilled(false);
        goLeftBtn.setToolTipText(Res.get("HRImg_TT_Left"));
        goLeftBtn.setIcon(new ImageIcon(getClass().getResource("/images/dlg/LeftGray32.png")));
        goLeftBtn.setFocusable(false);
        goLeftBtn.addActionListener(
          new java.awt.event.ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                // Siblings are read from the parent's sub-component list, and every entry there is
                // cast to Page.
                final ProjectComponent parent = currentPage.getParent();
                int index = parent.getSubComponents().indexOf(currentPage);
                // Index 0 is the first page, so there is nothing to step back to.
                if (index>0) {
                    // Move to previous page.
                    final Page page = (Page)parent.getSubComponents().get(--index);
                    if (page != null) {
                        currentPage = page;
                        // Re-renders the new currentPage through the modal progress dialog before
                        // the repaint below shows it.
                        progressDlg.centerScreen();
                        // Regenerate page.
                        repaint();
                        
                        // Change page index in combo box
                        inEvent = true;
                        // setSelectedIndex fires the combo box's listener synchronously, and
                        // inEvent makes that listener skip, so the page is not rendered a second
                        // time.
                        gotoPageCB.setSelectedIndex(index);
                        inEvent = false;
                    }
                }
            }
        });
        
        goRightBtn.setMaximumSize(new Dimension(32, 34));
        goRightBtn.setMinimumSize(new Dimension(32, 34));
        goRightBtn.setPreferredSize(new Dimension(32, 34));
        goRightBtn.setBorderPainted(false);
        goRightBtn.setContentAreaFilled(false);
        goRightBtn.setToolTipText(Res.get("HRImg_TT_Right"));
        goRightBtn.setIcon(new ImageIcon(getClass().getResource("/images/dlg/RightGray32.png")));
        goRightBtn.setFocusable(false);
        goRightBtn.addActionListener(
          new java.awt.event.ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                final ProjectComponent parent = currentPage.getParent();
                int index = parent.getSubComponents().indexOf(currentPage);
                // Only steps forward when a next sibling exists. For example, with 4 pages and
                // index 2, 3 < 4 allows moving to index 3.
                if ((index+1)<parent.getSubComponents().size()) {
                    // Move to next page.
                    final Page page = (Page)parent.getSubComponents().get(++index);
                    if (page != null) {
                        currentPage = page;
                        progressDlg.centerScreen();
                        // Regenerate page.
                        repaint();
                        
                        // Change page index in combo box
                        inEvent = true;
                        gotoPageCB.setSelectedIndex(index);
                        inEvent = false;
                    }
                }
            }
        });
        
        zoomOutBtn.setMaximumSize(new Dimension(25, 25));
        zoomOutBtn.setMinimumSize(new Dimension(25, 25));
        zoomOutBtn.setPreferredSize(new Dimension(25, 25));
        zoomOutBtn.setBorderPainted(false);
        zoomOutBtn.setContentAreaFilled(false);
        zoomOutBtn.setToolTipText(Res.get("HRImg_TT_ZoomOut"));
        zoomOutBtn.setIcon(new ImageIcon(getClass().getResource("/images/ControlPanel/Zoom Out-up.png")));
        zoomOutBtn.setRolloverIcon(new ImageIcon(getClass().getResource("/images/ControlPanel/Zoom Out-over.png")));
        zoomOutBtn.setPressedIcon(new ImageIcon(getClass().getResource("/images/ControlPanel/Zoom Out-down.png")));
        zoomOutBtn.setFocusable(false);
        zoomOutBtn.addActionListener(
            new ActionListener(){
                public void actionPerformed(final ActionEvent e) {
                    // Shrinks when either dimension would still be at least the viewport's size
                    // after the step. For example, with a viewport of 800×600, a rect of 900×1200
                    // and a zoom of 75×100, the height check 1100 >= 600 allows the step.
                    if (rect.width - zoom.width >= scrollPane.getViewport().getWidth() 
                       || rect.height - zoom.height >= scrollPane.getViewport().getHeight()) {
                        rect.width  -= zoom.width;
                        rect.height -= zoom.height;
                        imagePanel.repaint();
                        // The preferred size must follow rect so the scroll pane's scrollbars
                        // match the drawn image.
                        imagePanel.setPreferredSize(rect.getSize());
                        imagePanel.setSize(rect.getSize());
                        scrollPane.validate();
                    } 
                }
            });
            
        zoomInBtn.setMaximumSize(new Dimension(25, 25));
        zoomInBtn.setMinimumSize(new Dimension(25, 25));
        zoomInBtn.setPreferredSize(new Dimension(25, 25));
        zoomInBtn.setBorderPainted(false);
        zoomInBtn.setContentAreaFilled(false);
        zoomInBtn.setToolTipText(Res.get("HRImg_TT_ZoomIn"));
        zoomInBtn.setIcon(new ImageIcon(getClass().getResource("/images/ControlPanel/Zoom in-up.png")));
        zoomInBtn.setRolloverIcon(new ImageIcon(getClass().getResource("/images/ControlPanel/Zoom in-over.png")));
        zoomInBtn.setPressedIcon(new ImageIcon(getClass().getResource("/images/ControlPanel/Zoom in-down.png")));
        zoomInBtn.setFocusable(false);
        zoomInBtn.addActionListener(
            new ActionListener(){
                public void actionPerformed(final ActionEvent e) {
                    // Grows only while both dimensions stay within the rendered image's pixel
                    // size, so the view never scales the image past 1:1.
                    if (rect.width + zoom.width <= hiresImage.getWidth() && 
                        rect.height + zoom.height <= hiresImage.getHeight()) {
                        rect.width  += zoom.width;
                        rect.height += zoom.height;
                        imagePanel.repaint();
                        imagePanel.setPreferredSize(rect.getSize());
                        imagePanel.setSize(rect.getSize());
                        scrollPane.validate();
                    } 
                }
            });
               
        getContentPane().add(toolBar,BorderLayout.SOUTH);
        getContentPane().add(scrollPane,BorderLayout.CENTER);

       	// Create page selection combo-box.
		final int pageCount = currentPage.getParent().getSubComponents().size();
		final String []pages = new String[pageCount];
		
		// The default labels are plain 1-based numbers. For 5 pages they are "1" to "5".
		for(int i=0; i<pageCount; i++) {
		    pages[i] = ""+(i+1);
		}
		
		// With cover support, the first entry is the cover, the last is the back, and the pages
		// between are numbered from 1. For 5 pages the labels are Cover, 1, 2, 3, Back.
		if(FeatureMap.getInstance().get("EnableCoverPageSupport")) {
			pages[0] = Res.get("ViewHResImageDlg.Cover");
			
			for(int i=1; i<pageCount; i++) {
				pages[i] = ""+i;
			}
			
			pages[pageCount-1] = Res.get("ViewHResImageDlg.Back");
		}
		
		// Create combo box for "goto".
		gotoPageCB = new JComboBox(pages);
		gotoPageCB.setOpaque(false);
		gotoPageCB.setFocusable(false);
		gotoPageCB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Combo box indices match the parent's sub-component indices one to one.
				if(!inEvent) {
					final int index = gotoPageCB.getSelectedIndex();
					final ProjectComponent parent = currentPage.getParent();
					final Page page = (Page)parent.getSubComponents().get(index);
					if (page != null) {
						currentPage = page;
                        progressDlg.centerScreen();
						// Regenerate page.
						repaint();
					}
				}
			}
		});
		final Dimension cbSize = new Dimension(90, 22);
		gotoPageCB.setMaximumSize(cbSize);
		gotoPageCB.setMinimumSize(cbSize);
		gotoPageCB.setPreferredSize(cbSize);

		// note: The "in event" boolean is used to prevent the change event
		// from triggering and regenerating the page since it is already there as-is.
		inEvent = true;
		// Selects the starting page without a render, because the constructor starts the first
		// render itself.
		final int index = currentPage.getParent().getSubComponents().indexOf(currentPage);
		gotoPageCB.setSelectedIndex(index);
		inEvent = false;
        
        final JLabel gotoLabel = new JLabel(Res.get("preview.gotopage.label"));
        
        toolBar.add(Box.createHorizontalStrut(18), null);

        toolBar.add(zoomOutBtn, null);
        toolBar.add(Box.createHorizontalStrut(6), null);
        toolBar.add(zoomInBtn, null);
        toolBar.add(Box.createHorizontalStrut(10), null);
        toolBar.add(resetImage, null);
        toolBar.add(Box.createHorizontalGlue(), null);
        toolBar.add(goLeftBtn, null);
        toolBar.add(Box.createHorizontalStrut(6), null);
        toolBar.add(goRightBtn, null);
        toolBar.add(Box.createHorizontalGlue(), null);
        toolBar.add(gotoLabel);
        toolBar.add(Box.createHorizontalStrut(4));
        toolBar.add(gotoPageCB);
        toolBar.add(Box.createHorizontalGlue(), null);
        toolBar.add(okButton);
        toolBar.add(Box.createHorizontalStrut(18), null);

        // Sizes the dialog from the preferred size that setupSize gave it.
        pack();
        
        // Center the dialog.
        setLocationRelativeTo(getOwner());
    }
    
    /**
     * Render the selected page at an extra high rez for viewing.
     */
    public void renderHiResPage() {
        MemoryUtil.gc();
       
        final MainDialog app = Builder.mainDialog;

        // Create image for creating the page.
        final Dimension dim = ProjectDefines.getMaxPrintSize();

        // For large project types, the print size is reduced to a third. For example, a width of
        // 3000 becomes (3000 / 300) * 100 = 1000.
        if (ProjectDefines.isLargeProjectType()) {
        	dim.width = ((int) ((dim.width / 300d) * 100.0));
        	dim.height = ((int) ((dim.height / 300d) * 100.0));
        }
        
        // The page buffer is allocated once, on the first render, and is reused for every later
        // page at that first size. The fill below clears the previous page.
        if (hiresPage==null) {
        	hiresPage = GraphicsUtilities.createCompatibleImage(dim.width,dim.height);
        }
        // hiresImage starts as the single rendered page. The label branch below may replace it
        // with a tiled paper image, while hiresPage keeps the single page.
        hiresImage = hiresPage;
        Graphics2D g2 = hiresImage.createGraphics();
        g2.setPaint(Color.WHITE);
        g2.fillRect(0,0,dim.width,dim.height);
        g2.setClip(0,0,dim.width,dim.height);
                            
        final AlterPrintAction action = (AlterPrintAction)ActionFactory.getAction(AlterPrintAction.class);
        // Rendering is bracketed by the action's doPreAction and doPostAction. The canvas's
        // selected objects are captured before rendering and marked selected again afterwards.
        action.doPreAction(currentPage);
        final List<PageObject> list = app.getCanvas().getSelectedObjects();
        try {
            // The progress dialog is passed to the canvas as the progress sink for this render.
            app.getCanvas().renderPageForPrint(g2,currentPage,progressDlg);
        } catch (Exception e) {
            ErrorHandler.handleError(e);
        }
        if (list != null) {
            for (final PageObject obj : list) {
                obj.setSelected(true);
            }
        }
        action.doPostAction();

        final Project project                         = ProjectUtils.getCurrentProject(currentPage);
        final ProjectDefines.ProjectType type         = project.getProjectType();
        
        // Update the scaled image to reflect label gapping.
	    if (type==ProjectDefines.ProjectType.BUSINESSCARD || type==ProjectDefines.ProjectType.LABELS
	            || type==ProjectDefines.ProjectType.STICKERS) {
	    	// Set the rects to reflect the new gap values. Start by creating
	    	// a new image set to the current paper's size and fill it with white.
   
        	int gapX = project.getPropertyValueInt("labelGapX");
	    	int gapY = project.getPropertyValueInt("labelGapY");

	    	// A zero gap is raised to 1. The vertical gap is left at 0 only when the rendered
	    	// height is 1650.
	    	if (gapX == 0) { gapX = 1; }
	    	if (gapY == 0 && dim.height != 1650) { gapY = 1; }

	    	// The paper is 2550×3300 pixels, and the two values are swapped when the aspect ratio
	    	// is below 1.
	    	int width  = 2550;
	    	int height = 3300;
	    	
	        final double aspect = ProjectDefines.getAspectRatio();
	        if (aspect < 1.0) {
	        	width = 3300;
	        	height = 2550;
	        }
	    	
	    	// Counts how many rendered items fit across and down with gaps between them. For
	    	// example, (2550 + 1) / (1050 + 1) = 2 across and (3300 + 1) / (600 + 1) = 5 down.
	    	final int wX  = ((width + gapX)/(dim.width + gapX));
	    	final int hY = ((height + gapY)/(dim.height + gapY));
	    	
	    		// Tiling happens only when more than one copy fits in either direction. Otherwise
	    		// hiresImage stays the single rendered page.
	    		if (wX > 1 || hY > 1) {
	    			// Rebuilds rect and zoom for the paper's aspect ratio so the panel shows the
	    			// whole sheet.
	    			setupSize((double)width/height);
	    			imagePanel.setPreferredSize(rect.getSize());
	    			imagePanel.setSize(rect.getSize());
	    			scrollPane.validate();
	    			pack();
	    		
		    		final Dimension paperDim = new Dimension(width, height);
		    		hiresImage = GraphicsUtilities.createCompatibleImage(paperDim.width,paperDim.height);
		    		g2 = hiresImage.createGraphics();
		    		g2.setColor(Color.WHITE);
		    		g2.fillRect(0,0,paperDim.width,paperDim.height);
                
	            	// Get the offsets.
	            	final int xOffset = (paperDim.width  - ((dim.width  * wX ) + gapX * (wX -1)))/2;
	            	final int yOffset = (paperDim.height - ((dim.height * hY) + gapY * (hY-1)))/2;
                
	            	// The offsets centre the grid on the paper. With the example above, the x
	            	// offset is (2550 - (2 * 1050 + 1)) / 2 = 224 and the y offset is (3300 - (5 *
	            	// 600 + 4)) / 2 = 148.
	            	for (int y = 0; y < hY; y++) {
		            	for (int x = 0; x < wX; x++) {
		                    // Each copy is placed at its column or row times the item size plus
		                    // the gap.
		                    g2.drawImage(hiresPage, null, xOffset + x * dim.width + x * gapX,yOffset + y * dim.height + y * gapY);
		            	}
	            	}
	            
	    		}
	    }  
    }
    
    /**
     * Compute the initial rectangle and zoom size.
     * @param aspect The paper aspect ratio.
     */
    private void setupSize(final double aspect) {
        // The usable area is the screen size minus the screen insets, minus fixed allowances of 80
        // pixels vertically and 14 pixels horizontally.
        final Dimension dim = getToolkit().getScreenSize();
        final Insets insets = getToolkit().getScreenInsets(this.getGraphicsConfiguration());
        
        // Create initial size 
        dim.height -= insets.top + insets.bottom + 10 + 70; // Borders and embedded component height
        dim.width  -= insets.left + insets.right + 10 + 4; // Borders
        
        int h = dim.height;
        // Fits by height first and falls back to fitting by width. For example, with a usable
        // height of 1000, an aspect of 0.75 gives a width of 750. If 750 exceeded the usable width
        // w, the height would become w / 0.75.
        int w = Math.round((float)(h * aspect)); // default to width from height
        if (w > dim.width) {
            w = dim.width;
            h = Math.round((float)(w / aspect));
        }
        
        // The dialog is 10 pixels wider and 60 pixels taller than the image so that the borders
        // and the bottom toolbar fit.
        setPreferredSize(new Dimension(w + 10,h + 60));
        rect = new Rectangle(w,h);
        zoom = new Dimension();
        zoom.height = 100;
        // Each zoom step is 100 pixels vertically and proportional horizontally. For example, an
        // aspect of 0.75 gives a step of 75 pixels.
        zoom.width  = Math.round((float)(zoom.height * aspect));
        
        scrollPane.getViewport().setSize(dim);
        scrollPane.setSize(dim);
    }

    /**
     * Clean up allocated memory.
     */
    public void cleanUp() {
        // Only the displayed image reference is dropped here, and hiresPage keeps its buffer.
        hiresImage = null;
        progressDlg.dispose();
    }
    
    /**
     * OK button pressed; close the dialog.
     * @param e event that generated the action.
     */
    public void okButton_actionPerformed(final ActionEvent e) {
        // Hides the dialog without disposing it.
        setVisible(false);
    }
    
    /**
     * Reset button pressed; reset the image to start.
     * @param e event that generated the action.
     */
    public void resetButton_actionPerformed(final ActionEvent e) {
        // Repeats the zoom-out step until no further step is allowed. For example, with a viewport
        // height of 600 and a zoom height of 100, a rect height of 1200 shrinks to 600 if the
        // width check also fails by then.
        while (rect.width - zoom.width >= scrollPane.getViewport().getWidth() 
               || rect.height - zoom.height >= scrollPane.getViewport().getHeight()) {
            rect.width  -= zoom.width;
            rect.height -= zoom.height;
        }
        imagePanel.repaint();
        imagePanel.setPreferredSize(rect.getSize());
        imagePanel.setSize(rect.getSize());
        scrollPane.validate();
    }
}
