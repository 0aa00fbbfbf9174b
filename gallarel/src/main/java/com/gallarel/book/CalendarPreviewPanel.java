/*
 * Shows the selected calendar section as a popup flip-book preview with page navigation, a page
 * menu and an optional bleed-area overlay. The constructor sizes the preview from the main frame's
 * content pane, reads page limits from resources, builds the panel and creates the show and hide
 * animators. The book panel's loadPage pulls each page image from the project object folder, flips
 * back-facing pages and draws the trim overlay into the image. pageCount is shared by the loader,
 * the page menu and the arrow handlers. The inEvent flag stops the page menu's listener from
 * moving the book while the code itself updates the menu. handleShow grows the panel into a
 * FadePanel, and Close shrinks it and removes it from every panel in the fade layer.
 */
package com.gallarel.book;

import com.gallarel.framework.Builder;
import com.gallarel.framework.LookAndFeelInterface;
import com.gallarel.framework.ui.FadePanel;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.framework.ui.PopupTitleLabel;
import com.gallarel.model.Page;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.ProjectUtils;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;

import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.TimingTargetAdapter;
import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;
import org.jdesktop.swingx.JXPanel;

public class CalendarPreviewPanel extends JXPanel {

   /**
    * Injected fields are filled only by ResourceInjector.get().inject(this) in createPanel, so
    * they hold default zero or null values until then.
    */
   @InjectedResource(key = "GalleryPanel.popupRoundness")
   private int popupRoundness;
   @InjectedResource(key = "GalleryPanel.popupBackground")
   private GradientPaint popupBackground;
   @InjectedResource(key = "GalleryPanel.popupBorderColor")
   private Color popupBorderColor;
   @InjectedResource(key = "GalleryPanel.popupRounded")
   private boolean popupRounded;
   @InjectedResource(key = "GalleryPanel.popupBorderWidth")
   private float popupBorderWidth;
   @InjectedResource(key = "GalleryPanel.popupTitleTextColor")
   protected Color popupTitleTextColor;
   @InjectedResource(key = "GalleryPanel.popupTitleTextHighlight")
   protected Color popupTitleTextHighlight;
   @InjectedResource(key = "GalleryPanel.popupTitleFont")
   protected Font popupTitleFont;
   /**
    * Only decides whether the checkbox is placed in the button panel; the checkbox is created
    * anyway, and loadPage still checks its selection.
    */
   @InjectedResource(key = "Preview.showTrimGuid")
   protected boolean showTrimCheck;

   // calendar limits
   protected boolean calendarHasLimits;
   /**
    * The limits are applied to pageCount in createPanel only when calendarHasLimits is true; a
    * missing resource key leaves each field at false or 0.
    */
   protected int calendarLowLimit;
   protected int calendarTopLimit;
   protected boolean useCustomBackPage;

   /**
    * Started by handleShow; its timing target adds this panel to a new FadePanel in begin().
    */
   public Animator showPopupAnimation;
   private Animator hidePopupAnimation;

   private JBookVPanel bookPanel;
   private JLabel upArrow;
   private JLabel downArrow;
   private JLabel firstPageArrow;
   private JLabel lastPageArrow;
   /**
    * Entries are Front, one per inner spread, then Back; selecting entry i shows top page index
    * 2i-1.
    */
   private JComboBox gotoPageCB;
   private JButton openButton;
   private JCheckBox showTrimGuideCB;

   /**
    * pHeight is the content pane height minus 110, and pWidth is half of pHeight times the aspect
    * ratio; for example a height of 710 gives pHeight 600, and aspect 1.5 gives pWidth 450.
    */
   private int pWidth;
   private int pHeight;
   /**
    * Rounded up to an even number in createPanel so that pages pair into spreads.
    */
   private int pageCount;
   /**
    * Set while code changes gotoPageCB so that its action listener ignores the resulting events.
    */
   private boolean inEvent = false;
   private boolean isSwatchbook = false;
   private boolean isEasel = false;
   public boolean canceled = false;

   public CalendarPreviewPanel() {
      super(new BorderLayout());

      // The main frame's content pane must already be laid out, otherwise the heights are negative
      // or zero.
      pHeight = Builder.mainDialog.getFrame().getContentPane().getHeight() - 110;
      pWidth = (int) ((pHeight / 2 ) * ProjectDefines.getAspectRatio());
      
      // note special cases
      Dimension size = ProjectDefines.getMaxPrintSize();
      // Max print sizes with exactly these dimensions switch to the swatchbook or easel page
      // layouts, title, menu labels and trim shapes.
      isSwatchbook = (size.width == 1650 && size.height == 975);
      isEasel = (size.width == 1650 && size.height == 1950) || (size.width == 3000 && size.height == 1500);
      
      // loadOptions must run before createPanel, because createPanel applies the limits to
      // pageCount.
      loadOptions();
      createPanel();

      // The popup grows over 1000 ms to 60 pixels wider and taller than the book area.
      showPopupAnimation = new Animator(1000, new ShowPopupTimingTarget(new Dimension(pWidth + 60, pHeight + 60)));
      showPopupAnimation.setAcceleration(.2f);
      showPopupAnimation.setDeceleration(.4f);

      this.hidePopupAnimation = new Animator(600, new HidePopupTimingTarget());
      // Running backward from fraction 1 feeds timingEvent fractions falling toward 0, so the
      // panel shrinks from its captured size to nothing.
      hidePopupAnimation.setStartFraction(1f);
      hidePopupAnimation.setStartDirection(Animator.Direction.BACKWARD);
      hidePopupAnimation.setAcceleration(.4f);
      hidePopupAnimation.setDeceleration(.2f);
   }

   /**
    * Each resource key is optional and leaves the field unchanged when missing; a non-numeric
    * limit makes Integer.parseInt throw NumberFormatException out of the constructor.
    */
   protected void loadOptions()
   {
      // calendar limits
      String value = Res.get("Calendar.hasLimit");
      if(value != null) {
         calendarHasLimits = Boolean.parseBoolean(value);
      }
      value = Res.get("Calendar.UpperLimit");
      if(value != null) {
         calendarTopLimit = Integer.parseInt(value);
      }
      value = Res.get("Calendar.LowerLimit");
      if(value != null) {
         calendarLowLimit = Integer.parseInt(value);
      }
      value = Res.get("Calendar.SpecialBackPage");
      if(value != null) {
         useCustomBackPage = Boolean.parseBoolean(value);
      }
   }
   
   private void createPanel() {
      // Injection must come before the popup resources below are read.
      ResourceInjector.get().inject(this);
      // Starts at zero size; the show animation grows it.
      setSize(0, 0);

      if (popupRoundness > 5) {
         setOpaque(false);
      }
      LookAndFeelInterface lookAndFeel = Builder.mainDialog.getLookAndFeel();
      setBackgroundPainter(lookAndFeel.getPopupPanelPainter(popupRounded, popupRoundness, popupBackground, popupBorderColor, popupBorderWidth));

      PopupTitleLabel popupTitle = new PopupTitleLabel(Res.get("CalendarPreviewTitle"));
      if(isSwatchbook) { popupTitle.setText(Res.get("preview.book.swatchbook")); }
      popupTitle.setTextColor(popupTitleTextColor);
      popupTitle.setTextHighlight(popupTitleTextHighlight);
      popupTitle.setFont(popupTitleFont);
      popupTitle.setBorder(BorderFactory.createEmptyBorder(3, 20, 0, 0));
      add(popupTitle, BorderLayout.NORTH);

      // A selected project tree node is required; if it is a page, its parent section is used so
      // the preview covers all sibling pages.
      ProjectComponent pc = Builder.mainDialog.getProjTree().getSelectedNode().getNodeComponent();
      if(pc instanceof Page) { pc = pc.getParent(); }
      final ProjectComponent section = pc;
      
      final Project project = ProjectUtils.getCurrentProject(pc);
      
      bookPanel = new JBookVPanel()
      {
         // First syncs the page menu to the current top page under inEvent (top -1 selects Front
         // at 0, top 3 selects entry 2). It then returns null past pageCount, a blank page for
         // padding past the section's real pages, or the loaded image.
         @Override
         protected Image loadPage(int index) {
            int top = bookPanel.getTopPageIndex();
            if (gotoPageCB != null) {
               inEvent = true;
               if (top < 0) {
                  gotoPageCB.setSelectedIndex(0);
               } else {
                  gotoPageCB.setSelectedIndex((top / 2) + 1);
               }
               inEvent = false;
            }
            
            if (pageLocation == null) {
               return null;
            }
            
            if(index >= CalendarPreviewPanel.this.pageCount) {
              return null;
            }
            
            // Padding pages added by even rounding or by the lower limit have no Page object
            // behind them.
            if(index >= section.getSubComponents().size()) {
               return getBlankPage(index);
            }

            Page page = (Page) section.getSubComponents().get(index);
            String pageImage = page.getPropertyValue("pageimage");
            
            BufferedImage tmp = null;
            try {                  
               tmp = ImageToolKit.loadImage(pageLocation+File.separator+pageImage, BufferedImage.TYPE_INT_ARGB, false);
               // In normal calendars only the last page is shown flipped as the back. Swatchbooks
               // and easels flip every odd index (1, 3, 5…) so that their back faces read
               // correctly.
               if(index == CalendarPreviewPanel.this.pageCount - 1 && !isSwatchbook && !isEasel) {
                  tmp = CalendarPreviewPanel.this.getBackPage(tmp);
               }
               if((isSwatchbook || isEasel) && (index % 2) != 0) {
                  tmp = CalendarPreviewPanel.this.getBackPage(tmp);
               }
               // The overlay is drawn into the loaded image itself, so it only changes when pages
               // are loaded again.
               if(showTrimGuideCB != null && showTrimGuideCB.isSelected()) {
                  CalendarPreviewPanel.this.drawPageWithCrop(tmp, index);
               }
            } catch(Exception ex) {
               ErrorHandler.handleError(ex);
            }
            
            return tmp;
         }

         @Override
         protected BufferedImage getBlankPage(int index)
         {
            // With a custom back page, the last padding page becomes the generated logo page.
            if(useCustomBackPage && (index == CalendarPreviewPanel.this.pageCount - 1)) {
               return CalendarPreviewPanel.this.getBackPage();
            }

            return super.getBlankPage(index);
         }
      };
      
      String dir = project.projUtils.getProjectObjectFolder();
      // pc is already the section here, so this counts its pages.
      pageCount = pc.getSubComponents().size();
      
      // handle page limits
      if(calendarHasLimits) {
         if(pageCount > calendarTopLimit) {
            pageCount = Math.min(calendarTopLimit, pageCount);
         }
         pageCount = Math.max(calendarLowLimit, pageCount);
      }
      
      if(pageCount % 2 != 0) {
         pageCount++;
      }

      // Without the AddLogoToLastPage feature, the book is given one page fewer than pageCount.
      if ( FeatureMap.getInstance().get("AddLogoToLastPage")) {
         bookPanel.setPages(dir, "", "png", pageCount, pWidth, (pHeight - 20) / 2);
      } else {
         bookPanel.setPages(dir, "", "png", pageCount - 1, pWidth, (pHeight - 20) / 2);
      }
      bookPanel.setMargins(10, 10);
      bookPanel.setOpaque(false);
      bookPanel.setAnimationSpeed(50);
      // Index -1 is the closed front cover, which matches Front at menu entry 0.
      bookPanel.setTopPageIndex(-1);
      add(bookPanel, BorderLayout.CENTER);

      // up and down arrow buttons
      ImageIcon icon = new ImageIcon(getClass().getResource("/images/dlg/UpWhite32.png"));
      
      upArrow = new JLabel(icon);
      icon = new ImageIcon(getClass().getResource("/images/dlg/DownWhite32.png"));
      downArrow = new JLabel(icon);
      
      icon = new ImageIcon(getClass().getResource("/images/dlg/UpEndWhite32.png"));
      firstPageArrow = new JLabel(icon);
      icon = new ImageIcon(getClass().getResource("/images/dlg/DownEndWhite32.png"));
      lastPageArrow = new JLabel(icon);
      
      // The side panel has a null layout, so the arrows are placed by absolute bounds around
      // pHeight/2, all using the size of the last loaded icon. With 32-pixel icons and pHeight
      // 600, up sits at y 265 and down at y 303.
      upArrow.setBounds(0, (pHeight / 2) - icon.getIconHeight() - 3, icon.getIconWidth(), icon.getIconHeight());
      downArrow.setBounds(0, (pHeight / 2) + 3, icon.getIconWidth(), icon.getIconHeight());
      firstPageArrow.setBounds(0, upArrow.getY() - icon.getIconHeight() - 20, icon.getIconWidth(), icon.getIconHeight());
      lastPageArrow.setBounds(0, downArrow.getY() + downArrow.getHeight() + 20, icon.getIconWidth(), icon.getIconHeight());
      
      JPanel sidePanel = new JPanel();
      sidePanel.setLayout(null);
      // The side panel is 38 pixels wide.
      sidePanel.setPreferredSize(new Dimension(38, (pHeight)));
      sidePanel.setOpaque(false);
      sidePanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 10));
      sidePanel.add(upArrow);
      sidePanel.add(downArrow);
      sidePanel.add(firstPageArrow);
      sidePanel.add(lastPageArrow);
      
      // close button bottom right
      openButton = lookAndFeel.createButton(Res.get("Close"));
      openButton.setMaximumSize(openButton.getPreferredSize());
      openButton.addActionListener(new ActionListener() {

         @Override
         public void actionPerformed(ActionEvent e) {
            // Close only starts the hide animation; the hide target's end() removes the panel.
            handleSelection();
         }
      });
      
      // show or hide bleed/safe area checkbox
      showTrimGuideCB = new JCheckBox("Show Bleed Area");
      showTrimGuideCB.setRequestFocusEnabled(false);
      Dimension dim = showTrimGuideCB.getPreferredSize();
      // Height is fixed at 22 to match the page menu in the button row.
      dim.height = 22;
      showTrimGuideCB.setMaximumSize(dim);
      showTrimGuideCB.setMinimumSize(dim);
      showTrimGuideCB.setPreferredSize(dim);
      showTrimGuideCB.addActionListener(new ActionListener() {

         @Override
         public void actionPerformed(ActionEvent e) {
            // The overlay is drawn only inside loadPage, so the current top index is applied again
            // and the panel repainted to redraw the pages with the new checkbox state.
            bookPanel.setTopPageIndex(bookPanel.getTopPageIndex());
            bookPanel.repaint();
         }
         
      });
      
      // page selection box
      initPageMenu();
      dim = new Dimension(120, 22);
      gotoPageCB.setMaximumSize(dim);
      gotoPageCB.setMinimumSize(dim);
      gotoPageCB.setPreferredSize(dim);
      
      // button panel
      Box buttonPanel = Box.createHorizontalBox();
      buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 4, 10, 10));
      if(showTrimCheck) {
         buttonPanel.add(showTrimGuideCB);
      }
      buttonPanel.add(Box.createHorizontalGlue());
      buttonPanel.add(gotoPageCB);
      buttonPanel.add(Box.createHorizontalGlue());
      buttonPanel.add(openButton);
      
      add(buttonPanel, BorderLayout.SOUTH);   
      add(sidePanel, BorderLayout.EAST);

      // listeners
      MouseAdapter arrowListener = new MouseAdapter() {

         @Override
         public void mouseClicked(MouseEvent e) {
            // Down stops at top pageCount-1, up stops at the cover (-1), and the end arrows jump
            // straight to pageCount-1 or -1.
            if (e.getSource() == downArrow) {
               if (bookPanel.getTopPageIndex() < pageCount - 1) {
                  bookPanel.nextPage();
               }
            } else if (e.getSource() == upArrow) {
                if (bookPanel.getTopPageIndex() >= 0) {
                  bookPanel.previousPage();
               }    
            } else if(e.getSource() == lastPageArrow) {
               bookPanel.setTopPageIndex(pageCount-1);
               bookPanel.repaint();
            } else if (e.getSource() == firstPageArrow) {
               bookPanel.setTopPageIndex(-1);
               bookPanel.repaint();
            }
         }
      };
      
      upArrow.addMouseListener(arrowListener);
      downArrow.addMouseListener(arrowListener);
      firstPageArrow.addMouseListener(arrowListener);
      lastPageArrow.addMouseListener(arrowListener);
   }
   
   /**
    * Builds the page menu for the current pageCount, creating the combo box once and clearing it
    * on later calls. inEvent stays set while items are added, so selection events from addItem do
    * not move the book.
    */
   private void initPageMenu() {
      inEvent = true;
      if(gotoPageCB == null) {
         gotoPageCB = new JComboBox();
         gotoPageCB.setOpaque(false);
         gotoPageCB.setFocusable(false);
         gotoPageCB.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
               if(!inEvent) {
                  int index = gotoPageCB.getSelectedIndex();
                  index = (index * 2) - 1;
                  bookPanel.setTopPageIndex(index);
                  bookPanel.repaint();
               }              
            }
         }); 
      } else {
         gotoPageCB.removeAllItems();
      }
      
      // Example: pageCount 14 gives 6 spreads and entries Front, Month 1–6, Back. Back at index 7
      // maps to top page 13, which is pageCount-1. pageCount 2 gives just Front and Back.
      int pageSpreads = (pageCount - 2) / 2;
      String pages[] = new String[pageSpreads + 2];
      pages[0] = "Front";
      pages[pages.length-1] = "Back";
      
      for(int i=1;i<=pageSpreads;i++) {
         if(isSwatchbook) {
            pages[i] = "Swatch "+i;
         } else {
            pages[i] = "Month "+i;
         }
         
      }
      
      for(int i=0;i<pages.length;i++) {
         gotoPageCB.addItem(pages[i]);
      }
      inEvent = false;
   }
   
   /**
    * Returns an opaque copy of the page turned 180° about its centre on white, so transparent
    * areas show white. The custom logo page replaces it when that option is on.
    */
   protected BufferedImage getBackPage(BufferedImage image) {
      if(useCustomBackPage) {
         return getBackPage();
      }
      
      BufferedImage pageImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
      Graphics2D gfx = (Graphics2D)pageImage.getGraphics();
      
      // fill with white
      gfx.setColor(Color.WHITE);
      gfx.fillRect(0, 0, pageImage.getWidth(), pageImage.getHeight());
      
      // rotate image and place in pageImage
      AffineTransform saveTransform = gfx.getTransform();
      gfx.rotate(Math.PI, pageImage.getWidth()/2, pageImage.getHeight()/2);
      gfx.drawImage(image, null, 0, 0);
      gfx.setTransform(saveTransform);
      
      return pageImage;
   }
   
   /**
    * Builds the generated back page, pWidth by pHeight/2 in white, with the branding logo drawn
    * upside down. If the logo resource is missing, the page stays plain white.
    */
   protected BufferedImage getBackPage() {
      BufferedImage pageImage = new BufferedImage(pWidth, (pHeight/2), BufferedImage.TYPE_3BYTE_BGR);
      Graphics2D gfx = (Graphics2D)pageImage.getGraphics();
      
      // fill with white
      gfx.setColor(Color.WHITE);
      gfx.fillRect(0, 0, pageImage.getWidth(), pageImage.getHeight());
      
      // rotate so the logo is drawn upside down
      AffineTransform saveTransform = gfx.getTransform();
      gfx.rotate(Math.PI, pageImage.getWidth()/2, pageImage.getHeight()/2);
      
      // load branding logo
      URL url = this.getClass().getResource("/images/Toolbar/branding_print.png");
      if(url != null) {         
         ImageIcon icon = new ImageIcon(url);
         
         // Scale if too wide
         int w = icon.getIconWidth();
         int h = icon.getIconHeight();
         // Logos wider than 70% of the page are scaled to that width with the same aspect; for
         // example, a 500×100 logo on a 450-pixel page becomes 315×63.
         if(icon.getIconWidth() > (pageImage.getWidth() * 0.7)) {
            double aspect = (double)h / w;
            w = Math.round((float)(pageImage.getWidth() * 0.7));
            h = Math.round((float)(w * aspect));
         }

         // center the logo horizontally near the bottom edge
         int x = (pageImage.getWidth() - w) / 2;
         int y = (pageImage.getHeight() - h) - 10;
         gfx.drawImage(icon.getImage(), x, y, w, h, null);
      }
      
      gfx.setTransform(saveTransform);
      
      return pageImage;
   }
   
   /**
    * Shades everything outside the trim region in translucent grey and outlines the region, which
    * includes binding holes cut into it. column is the page index, and odd indices move the holes
    * to the opposite edge.
    */
   protected void drawPageWithCrop(BufferedImage image,int column) {
      if(image != null) {
         Graphics2D gfx = (Graphics2D)image.getGraphics();
         int width = image.getWidth();
         int height = image.getHeight();
         int w = width;
         int h = height;

         Dimension size = ProjectDefines.getMaxPrintSize();
         // Example: a 400-pixel image with a max print width of 1650 gives a scale of about 72.7,
         // so oneEighth is about 9.1 pixels.
         float scale = ((float)w / size.width) * 300; // dpi;
         float oneEighth = 2f * .0625f * scale;
         Shape inside;
         
         // Easel pages: the border is inset by oneEighth on each side, and a row of sixTH squares
         // is cut every 2·sixTH across the top edge, or the bottom edge on odd pages.
         if(isEasel) {
            width = width - Math.round(2 * oneEighth);
            height = height - Math.round(2 * oneEighth);
            inside = new Rectangle2D.Double((w-width)/2, (h-height)/2, width, height);
            Area area = new Area(inside);
                        
            // sixTH is 0.1667 times the scale, about 12.1 pixels in the example above.
            float sixTH = (((float)w / size.width) * 300 * 0.1667f);
            
            Rectangle2D.Double out = new Rectangle2D.Double(sixTH,sixTH,sixTH,sixTH);
            if(column % 2 != 0) {
               out.y = h - (sixTH * 2f);
            }
            int pos = 0;
            while(out.x < w) {
               Area hole = new Area(out);
               out.x += sixTH * 2f;
               area.subtract(hole);
               pos += sixTH;
            }
            
            inside = area;

         }
         else if(isSwatchbook) {
            // Swatchbook pages get a rounded inset with arc 30 and one round hole of diameter
            // 2·oneEighth, set 3·oneEighth from the left and from the top, or near the bottom on
            // odd pages.
            width = width - Math.round(2 * oneEighth);
            height = height - Math.round(2 * oneEighth);
            inside = new RoundRectangle2D.Double((w-width)/2, (h-height)/2, width, height,30,30);
            Area area = new Area(inside);
            
            // punch hole position
            double y = (oneEighth * 3f);
            if(column % 2 != 0) {
               y = h - (y + (oneEighth * 2f));
            }
            Area hole = new Area(new Ellipse2D.Double(oneEighth * 3f, y,oneEighth * 2f,oneEighth * 2f));
            area.subtract(hole);
            
            inside = area;
         } else {
            // Default calendar pages are inset by 2·oneEighth on the left and right and
            // 4·oneEighth on the top and bottom, with the hole row placed relative to the inset
            // bounds.
            width = width - Math.round((oneEighth * 2) * 2);
            height = height - Math.round((oneEighth * 2) * 4);
            inside = new Rectangle2D.Double((w-width)/2, (h-height)/2, width, height);
            Area area = new Area(inside);
            
            float sixTH = (((float)w / size.width) * 300 * 0.1667f);
            
            Rectangle2D.Double out = new Rectangle2D.Double(sixTH,sixTH,sixTH,sixTH);
            out.y = inside.getBounds().y + sixTH;
            if(column % 2 != 0) {
               out.y = inside.getBounds().y +  inside.getBounds().height - (sixTH * 2f);
            }
            int pos = 0;
            while(out.x < w) {
               Area hole = new Area(out);
               out.x += sixTH * 2f;
               area.subtract(hole);
               pos += sixTH;
            }
            
            inside = area;
         }

         // The shaded area is the whole image minus the trim region, including its holes.
         Area area = new Area(new Rectangle(w, h));
         area.subtract(new Area(inside));
         gfx.setColor(new Color(100,100,100,100));
         gfx.fill(area);

         gfx.setColor(new Color(10,10,10,100));
         gfx.draw(inside);
      }
   }
   
   /**
    * Children are hidden while the panel is resized by the animations and shown again at full
    * size.
    */
   private void setPopupChildrenVisible(boolean visible) {
      Component[] components = getComponents();
      for (Component component : components) {
         component.setVisible(visible);
      }
   }

   public void handleShow() {
      showPopupAnimation.start();
   }

   private void handleSelection() {
      hidePopupAnimation.start();
   }

   private class ShowPopupTimingTarget extends TimingTargetAdapter {

      Dimension preferredSize;

      public ShowPopupTimingTarget(Dimension popupSize) {
         this.preferredSize = popupSize;
      }

      @Override
      public void timingEvent(float fraction) {
         Dimension size = new Dimension();
         size.width = Math.round(preferredSize.width * fraction);
         size.height = Math.round(preferredSize.height * fraction);
         CalendarPreviewPanel.this.setSize(size);
         CalendarPreviewPanel.this.repaint();
      }

      /**
       * Places the empty panel at x 115, and at y 15 plus the larger of the menu bar height and 15
       * on Windows or 0 elsewhere; a 22-pixel menu bar gives y 37. It then adds the panel to a new
       * FadePanel tied to the hide animator.
       */
      public void begin() {
         setPopupChildrenVisible(false);
         
         // place the popup near the top left, below the menu bar
         Point origin = new Point(115, 15);
         JFrame frame = Builder.mainDialog.getFrame();
         int offset = (Utility.isWindowsOS()) ? 15 : 0;
         offset = Math.max(frame.getJMenuBar().getHeight(), offset);
         origin.y+=offset;
         setBounds(origin.x, origin.y, 0, 0);
         FadePanel fade = new FadePanel();
         fade.setVisible(true);
         fade.setAnimator(hidePopupAnimation);
         fade.add(CalendarPreviewPanel.this);
      }

      /**
       * validate lays out the children at the final size.
       */
      public void end() {
         setPopupChildrenVisible(true);
         validate();
      }
   }

   private class HidePopupTimingTarget extends TimingTargetAdapter {

      private Dimension preferredSize;

      @Override
      public void timingEvent(float fraction) {
         Dimension size = new Dimension();
         size.width = Math.round(preferredSize.width * fraction);
         size.height = Math.round(preferredSize.height * fraction);
         CalendarPreviewPanel.this.setSize(size);
         CalendarPreviewPanel.this.repaint();
      }

      /**
       * Capturing the current size lets the shrink start from whatever size the panel has.
       */
      public void begin() {
         this.preferredSize = CalendarPreviewPanel.this.getSize();
         setPopupChildrenVisible(false);
      }

      /**
       * Removes this panel from every component in the fade layer above the canvas; each one is
       * cast to FadePanel.
       */
      public void end() {
         JLayeredPane layeredPane = JLayeredPane.getLayeredPaneAbove(Builder.mainDialog.getCanvas());
         Component[] components = layeredPane.getComponentsInLayer(FadePanel.FADE_LAYER);
         for (Component c : components) {
            ((FadePanel) c).remove(CalendarPreviewPanel.this);
         }
      }
   }
}
