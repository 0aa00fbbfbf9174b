/*
 * Replaces the parent's side-by-side spread with a vertically stacked preview that uses up and
 * down arrows, for products where pages turn top to bottom. The parent constructor builds the
 * horizontal layout first. This constructor then swaps in a JBookVPanel, moves the checkbox, and
 * recomputes pWidth and pHeight. The max print size sets the swatchbook or easel flags, which
 * choose which pages are drawn upside down and what bleed shape and holes are shaded. At the end
 * of jbInit the two sizes are converted back to the parent's spread convention. Inherited image
 * loading then scales to one page.
 */
package com.gallarel.dlog.wizard;

import com.gallarel.book.JBookVPanel;
import com.gallarel.framework.Builder;
import com.gallarel.model.Page;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.ProjectUtils;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.ProjectDefines;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class PrintOptionsV extends PrintOptions
{
    /**
     * Hides the parent's field of the same name, so code in this class and its overrides works on
     * the vertical panel. The parent's own methods still use the horizontal one.
     */
    protected JBookVPanel previewPanel;
    private boolean isSwatchbook = false;
    private boolean isEasel = false;
    protected JLabel upArrow;
    protected JLabel downArrow;

    /** Construct the panel */
    public PrintOptionsV()  {
        try {
            // Runs after the parent constructor has already laid out the horizontal preview and
            // arrows, which this class's jbInit then removes.
            setWizardPageBackgroundColor(Color.WHITE);
            jbInit();
        }
        catch(Exception ex) {
            ErrorHandler.handleError(ex);
        }
        stateChanged(null);
    }

    /** Component initialization */
    private void jbInit() throws Exception {
        ProjectComponent pc = Builder.mainDialog.getProjTree().getSelectedNode().getNodeComponent();
        if (pc instanceof Page) pc = pc.getParent();
        Project project = ProjectUtils.getCurrentProject(pc);
        String dir = project.projUtils.getProjectObjectFolder();
        Dimension size = ProjectDefines.getMaxPrintSize();
        // The swatchbook and easel flags are derived only from the max print size; any other size
        // uses the default bleed and rotation rules.
        isSwatchbook = (size.width == 1650 && size.height == 975);
        isEasel = (size.width == 1650 && size.height == 1950) || (size.width == 3000 && size.height == 1500);
        // At this point pWidth and pHeight still hold the parent's values; renderingPage rebuilds
        // pageArray later with the final sizes.
        buildPageArray();
        // Here pWidth is one page's width and pHeight the full height of two stacked pages. With
        // aspect 2.0, pWidth is 160*2.0 = 320, which exceeds 250, so pWidth becomes 250 and
        // pHeight (int)(250/2.0*2) = 250.
        pHeight = 320;
        pWidth = (int) ((pHeight/2)*ProjectDefines.getAspectRatio());
        if (pWidth > 250) {
            pWidth = 250;
            pHeight = (int) ((pWidth)/ProjectDefines.getAspectRatio()*2);
        }
        previewPanel =  new JBookVPanel() {
            protected Image loadPage(int index) {
                if (pageLocation == null || index < 0 || index >= pageArray.size())
                    return null;
                if (pageArray.get(index).image == null) return getBlankPage(index);
                Image image = pageArray.get(index).image;
                // On swatchbook and easel products every odd-indexed page is drawn rotated 180
                // degrees; on other products only the last page is.
                if ((isSwatchbook || isEasel) && (index % 2) != 0) {
                    image = rotatePageImage(image);
                }
                if (!(isSwatchbook || isEasel) && (index == (pageArray.size()-1))) {
                    image = rotatePageImage(image);
                }
                if (showGuideCB.isSelected()) {
                    Image edged = drawPageWithCrop(image, index);
                    if (edged != null) image = edged;
                }
                return image;
            }
        };
        // Centres the preview inside a 320-pixel band starting at y = 96. For example, pHeight 250
        // gives 96 + 35 = 131.
        int panelY = 96 + ((320-pHeight)/2);
        // Each page cell is the full width and half the height, so two pages stack vertically.
        previewPanel.setPages(dir, "", "png", pageArray.size()-1, pWidth, pHeight/2);
        previewPanel.setMargins(10,1);
        previewPanel.setTopPageIndex(-1);
        previewPanel.setBackground(new Color(255,255,255,0));
        previewPanel.setBounds(55,panelY,pWidth+20,pHeight+20);

        // Only the position changes; the checkbox and its listener come from the parent, and its
        // events reach this class's actionPerformed.
        showGuideCB.setBounds(70+pWidth,panelY+pHeight-14,135,24);

        remove(super.previewPanel);
        add(previewPanel);

        remove(super.leftArrow);
        remove(super.rightArrow);

        ImageIcon icon = new ImageIcon(this.getClass().getResource("/images/dlg/uparrow.png"));
        upArrow = new JLabel(icon);
        icon = new ImageIcon(this.getClass().getResource("/images/dlg/downarrow.png"));
        downArrow = new JLabel(icon);
        Rectangle preview = previewPanel.getBounds();
        // Both arrows sit to the right of the preview, the up arrow ending at the vertical midline
        // and the down arrow starting there.
        upArrow.setBounds(preview.x+pWidth+15, preview.y+preview.height/2-icon.getIconHeight(),
            icon.getIconWidth(), icon.getIconHeight());
        downArrow.setBounds(preview.x+pWidth+15, preview.y+preview.height/2, icon.getIconWidth(), icon.getIconHeight());

        add(upArrow);
        add(downArrow);
        MouseAdapter arrowListener = new MouseAdapter() {
            public void mouseClicked(MouseEvent event) {
                if (event.getSource() == downArrow) {
                    // Navigation limits match the parent's: forward stops at the last pageArray
                    // index and backward stops below 0.
                    if (previewPanel.getTopPageIndex() < pageArray.size()-1)
                        previewPanel.nextPage();
                }
                else if (event.getSource() == upArrow) {
                    if (previewPanel.getTopPageIndex() >= 0)
                        previewPanel.previousPage();
                }
            }
        };
        upArrow.addMouseListener(arrowListener);
        downArrow.addMouseListener(arrowListener);
        // Converts back to the parent's convention, where pWidth is a two-page spread and pHeight
        // one page. A page of 160 by 320 becomes 320 by 160, so getPageImage scales to 160 by 160.
        pWidth*=2;
        pHeight/=2;
    }

    public void actionPerformed(ActionEvent event) {
        if (event.getSource() == showGuideCB) {
            previewPanel.setTopPageIndex(previewPanel.getTopPageIndex());
            previewPanel.repaint();
        }
    }

    /**
     * The parent call also rebuilds pageArray and updates the removed horizontal panel. This
     * override then rebuilds again and passes the last index to the vertical panel.
     */
    protected void renderingPage()  {
        super.renderingPage();
        buildPageArray();
        previewPanel.setNumberOfPages(pageArray.size()-1);
    }

    public static String getDescription() {
        return "Print Options";
    }

    /**
     * Waits for the image to load, then paints it rotated 180 degrees about the centre of a white
     * canvas. The canvas is the panel's full width and half its height, margins included.
     */
    protected BufferedImage rotatePageImage(Image image) {
        MediaTracker tracker = new MediaTracker(this);
        tracker.addImage(image,0);
        try { tracker.waitForID(0); } catch (InterruptedException e) { }
        int w = previewPanel.getWidth();
        int h = previewPanel.getHeight()/2;
        BufferedImage pageImage = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D gfx = (Graphics2D) pageImage.getGraphics();
        gfx.setColor(Color.WHITE);
        gfx.fillRect(0, 0, pageImage.getWidth(), pageImage.getHeight());

        AffineTransform saveTransform = gfx.getTransform();
        // The rotation is undone after drawing so the graphics context is left in its original
        // state.
        gfx.rotate(Math.PI, pageImage.getWidth()/2, pageImage.getHeight()/2);
        gfx.drawImage(image, 0,0,w,h, null);
        gfx.setTransform(saveTransform);

        return pageImage;
    }

    protected Image drawPageWithCrop(Image image, int column) {
    	// only draw the crop for content pages...
        MediaTracker tracker = new MediaTracker(this);
        tracker.addImage(image,0);
        try { tracker.waitForID(0); } catch (InterruptedException e) { }
    	// Non-PAGE entries are returned unshaded; the image is loaded first so its size is known
    	// for the crop below.
    	if (pageArray.get(column).type != PageType.PAGE) return image;

        BufferedImage newImg = null;
        if (image != null) {
            int width = image.getWidth(null);
            int height = image.getHeight(null);
            newImg = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D gfx = newImg.createGraphics();
            gfx.drawImage(image, 0, 0, null);

            int w = width;	// width of the image
            int h = height;	// height of the image
            Dimension size = ProjectDefines.getMaxPrintSize();
            // oneEighth is an eighth of an inch at 300 dpi expressed in preview pixels, based on
            // the image's share of the full print width.
            float oneEighth = ((float) w / size.width) * 300 * .125f;
            Shape inside;
            if (isEasel) {
            	// Easel
                width -= Math.round((oneEighth * 2));
                height -= Math.round((oneEighth * 2));
                inside = new Rectangle2D.Double((w-width)/2, (h-height)/2, width, height);
                Area area = new Area(inside);
                float sixth = ((float) w / size.width) * 300 * .1667f;
            	Rectangle2D.Double out = new Rectangle2D.Double(sixth, sixth, sixth, sixth);
            	int i = 0;
            	if ((column%2) != 0) out.y = h - (sixth * 2);
            	while (out.x < w) {
	                Area hole = new Area(out);
	                out.x += (sixth * 2);
	                area.subtract(hole);
	                i += sixth;
        		}
                inside = area;
            } else if (isSwatchbook) {
            	// Swatchbook
                width -= Math.round((oneEighth * 2));
                // The swatchbook keeps a rounded rectangle, with 30-pixel corner arcs, inset one
                // eighth per side. One round hole two eighths across is cut three eighths from the
                // left. It is placed three eighths from the top, or for odd columns five eighths
                // from the bottom.
                height -= Math.round((oneEighth * 2));
                inside = new RoundRectangle2D.Double((w-width)/2, (h-height)/2, width, height, 30.0, 30.0);

                Area area = new Area(inside);
                double y = (oneEighth * 3);
                if ((column%2) != 0) y = h-(y + (oneEighth * 2));
                Area hole = new Area(new Ellipse2D.Double((oneEighth * 3), y, (oneEighth * 2), (oneEighth * 2)));
                area.subtract(hole);
                inside = area;
            } else {
                // The default inset is two eighths on the left and right and four on the top and
                // bottom.
                width -= Math.round((oneEighth * 2) * 2);
                height -= Math.round((oneEighth * 2) * 4);

                inside = new Rectangle2D.Double((w-width)/2, (h-height)/2, width, height);

                Area area = new Area(inside);
                float sixth = ((float) w / size.width) * 300 * .1667f;
            	Rectangle2D.Double out = new Rectangle2D.Double(sixth, sixth, sixth, sixth);
            	// The squares start one sixth below the inset area's integer-rounded top edge. For
            	// odd columns they sit two sixths above its bottom edge instead.
            	out.y = inside.getBounds().y + sixth;
            	int i = 0;
            	if ((column%2) != 0) out.y = inside.getBounds().y + inside.getBounds().height - (sixth * 2);
            	while (out.x < w) {
	                Area hole = new Area(out);
	                out.x += (sixth * 2);
	                area.subtract(hole);
	                i += sixth;
        		}
                inside = area;
            }
            // Everything outside the chosen shape, including its cut-outs, is shaded grey. The
            // shape's outline is then drawn darker so the edge stays visible.
            Area area = new Area(new Rectangle(w,h));
            area.subtract(new Area(inside));
            gfx.setColor(new Color(100,100,100,100));
            gfx.fill(area);
            gfx.setColor(new Color(10,10,10,100));
            gfx.draw(inside);
        }
        return newImg;
    }

}
