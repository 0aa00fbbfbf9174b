/*
 * Estimates how full an output disc would be for the current project and draws it as a horizontal
 * bar, with a popup menu for choosing CD-ROM, DVD video or DVD-ROM. setGaugeProject reads the
 * project's diskType property, picks the limits for that type and calls calcProjectSize. That
 * method sums bytes into megabytes, or page durations into minutes for video, and stores the
 * result through setGaugeLevel. paintComponent scales the stored level against max, critLevel and
 * base. Picking a popup item writes diskType back to the project, marks it dirty and reruns
 * setGaugeProject.
 */
package com.gallarel.framework;

import com.gallarel.model.LinkObject;
import com.gallarel.model.Page;
import com.gallarel.model.PageObject;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.ProjectUtils;
import com.gallarel.model.VideoObject;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.Prefs;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Arrays;
import java.util.Iterator;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

public class FillGauge
    extends JPanel implements FillGaugeInterface{

    /**
     * Limits are in gauge units (MB, or minutes for video), and setGaugeProject overwrites all
     * four per disk type. base is a fixed offset drawn as already filled and added to every stored
     * level.
     */
    private int base = 40;
    private int max = 680;
    private int critLevel = 600;
    private final int small = 52;
    /**
     * Stored level including base; getGaugeLevel subtracts base again.
     */
    private int level = 0;

    //for popup menu
    private File projFile;
    protected ProjectUtils projUtils;
    protected Project project;
    /**
     * At most one of isDVD and isVideo is true; both false means CD-ROM.
     */
    private boolean isDVD = false;
    private boolean isVideo = false;
    private int _restrictLevel = 640;
    /**
     * Pixels kept free at the right for the popup button and a label; paintComponent spreads max
     * over the remaining width.
     */
    private final int BUTTON_W = 15;
    private final int TEXT_W = 50;

    private JButton button;
    private JPopupMenu menu;

    /**
     * Filled by ResourceInjector in the constructor; injection has to run before setFont(font), or
     * font would still be null.
     */
    @InjectedResource(key = "FillGauge.textColor")
    private Color textColor;
    @InjectedResource(key = "FillGauge.fillColor")
    private Color fillColor;
    @InjectedResource(key = "FillGauge.font")
    private Font font;

    public FillGauge() {

        ResourceInjector.get().inject(this);

        setOpaque(false);
        // With a null layout, the button's size is set from its icon and its position is set by
        // hand on each paint.
        setLayout(null);
        setFont(font);

        String key = null;
        button = new JButton();
        key = "RG_popup";
        try {
            ImageIcon icon = Utility.injectIcon(key);
            button.setIcon(icon);
            button.setSize(icon.getIconWidth(), icon.getIconHeight());
        } catch (Exception ex) {
            ErrorHandler.handleError(ex, "Unable to load icon resource: " + key);
        }
        button.setToolTipText("Change disk type/size");
        button.setBorderPainted(false);
        button.setContentAreaFilled(false);
        button.setFocusPainted(false);
        button.setMargin(new Insets(2, 2, 2, 2));
        button.setRequestFocusEnabled(false);
        button.setFocusable(false);
        // Opens on press, with the menu's top edge just under the button.
        button.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
              menu.show(FillGauge.this, button.getX(), button.getY()+button.getHeight()-1);
            }
        });
        add(button);

        ActionListener listener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The item text is the disk type and is compared with the localized Type_*
                // resource strings.
                String command = ((JMenuItem) e.getSource()).getText();

                if (project != null) {
                    // if changing type of disk, set modifed flag
                    String disk = project.getPropertyValue("diskType");
                    // A missing diskType counts as CD-ROM, so picking CD-ROM on a project without
                    // the property does not mark it dirty.
                    if (! command.equals(disk == null ? Res.get("Type_CDROM") : disk)) {
                        project.setPropertyValue("diskType", command);
                        Builder.mainDialog.setProjectDirty();
                    }
                }

                if (command.equals(Res.get("Type_DVDROM"))) {
                    isDVD = true;
                    isVideo = false;
                }
                else if (command.equals(Res.get("Type_CDROM"))) {
                    isDVD = false;
                    isVideo = false;
                    if (project != null) {
                        // CD-ROM is stored as the absence of diskType, which matches the null
                        // default read in setPopMenu and setGaugeProject.
                        project.removeProperty("diskType");
                    }
                }
                else if (command.equals(Res.get("Type_DVD"))) {
                    isDVD = false;
                    isVideo = true;
                }

                //recalculate size of project
                if (projFile != null) {
                    // setGaugeProject re-reads diskType and resets both flags, so the flags set
                    // above only remain when no project file is bound.
                    setGaugeProject(project, projFile);
                }
                repaint();
            }
        };
        // The ButtonGroup keeps exactly one item checked; items are added as CD-ROM, DVD, DVD-ROM,
        // and setPopMenu selects by that position.
        ButtonGroup group = new ButtonGroup();
        menu = new JPopupMenu();
        JMenuItem mItem = menu.add(new JCheckBoxMenuItem(Res.get("Type_CDROM")));
        mItem.addActionListener(listener);
        group.add(mItem);
        mItem.setSelected(true);
        mItem = menu.add(new JCheckBoxMenuItem(Res.get("Type_DVD")));
        mItem.addActionListener(listener);
        group.add(mItem);
        mItem = menu.add(new JCheckBoxMenuItem(Res.get("Type_DVDROM")));
        mItem.addActionListener(listener);
        group.add(mItem);
    }

    /**
     * Checks the item at position 0, 1 or 2 that matches diskType; null counts as CD-ROM, an
     * unrecognized value leaves the check unchanged, and a null project changes nothing.
     */
    public void setPopMenu(Project proj) {
      if (proj != null) {
        String disk = proj.getPropertyValue("diskType");
        if (disk == null || (disk != null && disk.equals(Res.get("Type_CDROM")))) {
          ((JCheckBoxMenuItem)menu.getComponent(0)).setSelected(true);
        }
        else if (disk.equals(Res.get("Type_DVD"))) {
            ((JCheckBoxMenuItem)menu.getComponent(1)).setSelected(true);
        }
        else if (disk.equals(Res.get("Type_DVDROM"))) {
          ((JCheckBoxMenuItem)menu.getComponent(2)).setSelected(true);
        }
      }
    }

    /**
     * Must run before calcProjectSize, which reads the projFile and projUtils assigned here.
     */
    public void setGaugeProject(Project proj, File pFile) {
        isDVD = false;
        isVideo = false;
        if (proj != null) {
            String disk = proj.getPropertyValue("diskType");
            if (disk != null){
                if (disk.equals(Res.get("Type_DVDROM"))) {
                    isDVD = true;
                    isVideo = false;
                }
                else if (disk.equals(Res.get("Type_DVD"))) {
                    isDVD = false;
                    isVideo = true;
                }
            }
        }
        // DVD-ROM allows 4300 MB and turns red from 4200; video allows 60 minutes with no base and
        // turns red from 55; CD-ROM allows 680 MB and turns red from 600.
        if (isDVD) {
            base = 40;
            max = 4300;
            critLevel = 4200;
            _restrictLevel = 4300;
        }
        else if (isVideo) {
            base = 0;
            max = 60;
            critLevel = 55;
            _restrictLevel = 58;
        }
        else {
            base = 40;
            max = 680;
            critLevel = 600;
            _restrictLevel = 640;
        }
        project = proj;
        projFile = pFile;
        projUtils = proj.projUtils;
        calcProjectSize();
    }

    /**
     * Example: on CD-ROM with base 40, a 100 MB project is stored as 140 and getGaugeLevel returns
     * 100.
     */
    public void setGaugeLevel(int level) {
        this.level = level + base;
        repaint();
    }

    public int getGaugeLevel() {
        return level - base;
    }

    public int getRestrictLevel() {
        return _restrictLevel;
    }

    public int getCriticalLevel() {
        return critLevel;
    }

    /**
     * Sums the project file, media files in the object folder and a per-page estimate, then stores
     * whole megabytes; video projects use calcVideoSize instead.
     */
    public void calcProjectSize() {
        if (isVideo) {
            int total = calcVideoSize();
            // Seconds become whole minutes, at least 1; e.g. 59 seconds divides to 0 and is raised
            // to 1.
            setGaugeLevel(Math.max(1,total / 60));
            return;
        }

        long total = projFile.length();

        String path = projUtils.getProjectObjectFolder();
        // Sorted because Arrays.binarySearch requires sorted input; each file extension is
        // lowercased before lookup, so matching ignores case.
        String [] extensions = Utility.toArray("au,wav,mp3,aif,aiff,mid,midi,m4a,aac,3gp,mov,mpg,mpeg,avi,swf,mp4,dv");
        Arrays.sort(extensions);
        File dir = new File( path );
        // listFiles returns null when the folder is missing or unreadable, in which case no media
        // bytes are added.
        File files[] = dir.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
              String ext = FileUtils.getExtensionOnly(files[i].getName()).toLowerCase();
              if (Arrays.binarySearch(extensions, ext) >= 0 ) {
                  // Files with these name prefixes are left out even when they have a media
                  // extension.
                  if (
                  !files[i].getName().startsWith("flatmovie.") &&
                  !files[i].getName().startsWith("objects.") &&
                  !files[i].getName().startsWith("formatmovie.")
                  ) {
                    total += files[i].length();
                  }
              }
            }
        }
        // Each active page adds a fixed byte estimate: 700000 when imagequality is "best" or
        // unset, otherwise 350000. E.g. 10 pages at best quality add 7,000,000 bytes, about 6 MB.
        String qualitySetting = Prefs.getInstance().getProperty("imagequality");
        boolean quality = true;
        if (qualitySetting != null) {
            if (qualitySetting.equals("best")) quality = true; else quality=false;
        }
        int num = countActivePages(project) ;
        if (quality) total += num * 700000;
        else  total += num * 350000;

        // Converts bytes to whole megabytes by truncating division by 1048576 (1024 * 1024).
        setGaugeLevel((int)(total / 1048576));
    }

    /**
     * Returns seconds: SlideDuration is in milliseconds (default 5000), plus one second per gap
     * between pages and any media lengths. E.g. 10 pages at 5000 ms give 50 + 9 = 59 seconds
     * before media; no project gives 0.
     */
    public int calcVideoSize() {
        //for video, calculate length of all pages
        int total = 0;
        if (project != null) {
            int pageLength = 5000;
            if (project.getPropertyValue("preview.SlideDuration") != null) {
                pageLength = project.getPropertyValueInt("preview.SlideDuration");
            }
            int num = countActivePages(project);
            total = num*pageLength / 1000;
            total += num - 1; //one second per transition between pages
            total += getMediaLengths(project);
        }
        return total;
    }

    /**
     * Counts enabled Page objects anywhere in the tree; every non-Page child is recursed into,
     * while a disabled page adds nothing.
     */
    public int countActivePages(ProjectComponent component) {
      int count = 0;

      Iterator i = component.subComponents.iterator();
      while (i.hasNext()) {
        ProjectComponent pc = (ProjectComponent) i.next();
          if (pc instanceof Page) {
            if (pc.isEnabled()) {
              count++;
            }
        }
        else {
          count += countActivePages(pc);
        }
      }
      return count;
    }

    /**
     * Sums media seconds over the tree: Category children are recursed into and every other child
     * is read as a page.
     */
    private int getMediaLengths(ProjectComponent component) {
        int length = 0;
        //get media lengths of all audio and video components
        Iterator i = component.subComponents.iterator();
        while (i.hasNext()) {
            //if Page, get all audio items, else is category, get media lengths of that category
            ProjectComponent pc = (ProjectComponent) i.next();
            if (pc instanceof com.gallarel.model.Category) {
                length += getMediaLengths(pc);
            }
            else {
               int num = getPageMediaLengths(pc);
               length += num;
            }
        }
        return length;
    }

    /**
     * Adds the page narration file plus the files of each VideoObject and of each LinkObject whose
     * type is movieType.
     */
    private int getPageMediaLengths(ProjectComponent component) {
        int length = 0;
        // get narration for page
        String nName = component.getPropertyValue("pageNarration");
        if (nName != null) {
            length += getMediaFileLength(nName);
        }
        java.util.List list = component.getPageObjects();
        if (list != null) {
            Iterator i = list.iterator();
            while (i.hasNext()) {
                PageObject pageObj = (PageObject) i.next();
                if (pageObj instanceof VideoObject) {
                    String fileName = pageObj.getPropertyValue("fileName");
                    length += getMediaFileLength(fileName);
                }
                else if (pageObj instanceof LinkObject) {
                    int type = pageObj.getPropertyValueInt("type");
                    if (type == LinkObject.movieType) {
                          String fileName = pageObj.getPropertyValue("fileName");
                          length += getMediaFileLength(fileName);
                    }
                }
            }
        }
        return length;
    }

    /**
     * File names are resolved against the project object folder; any exception goes to
     * ErrorHandler and the current length is still returned.
     */
    private int getMediaFileLength(String fileName) {
        int length = 0;
        try {
            String path = projUtils.getProjectObjectFolder();
            File file = new File(path, fileName);
            if (file.exists() && Utility.isQuickTimeInstalled() ) {
            }
        } catch (Exception e) { ErrorHandler.handleError(e); }
        return length;
    }

    /**
     * Draws the white track, the filled level with a red overflow past critLevel, tick marks, the
     * limit label and the disk-type name.
     */
    public void paintComponent(Graphics g) {
        super.paintComponent(g);

        Rectangle r = getBounds();
        r.setBounds(0, 0, r.width, r.height);

        // The button is repositioned on each paint, 2 px from the right edge, so it follows
        // resizes.
        int btnLeft = r.width - button.getWidth() - 2;
        button.setLocation(btnLeft, 1);

        boolean critical = false;
        // Pixels per gauge unit. E.g. width 745 on CD-ROM: (745 - 50 - 15) / 680 = 1.0, so the
        // white track ends at 600 px and base fills the first 40 px.
        double pace = (double)(r.width-TEXT_W-BUTTON_W) / (double)max;

        int start = r.x;
        int top = r.y+1;
        int h = r.height - 1;
        int end = (int)(base * pace);

        g.setColor(Color.WHITE);
        // The white track stops at the critical level; the panel is not opaque, so beyond that
        // point the background shows through.
        g.fillRect(0, 0, (int)(critLevel * pace), r.height);

        g.setColor(fillColor);

        g.fillRect(start,top,end,h);
        start += end;

        // Example at pace 1.0 on CD-ROM: level 140 fills 100 px after base; level 650 fills up to
        // 600 px and then 50 px red; level 700 has its red capped at 80 px, ending at max.
        if(level>base) {
            int localLevel = level;
            if(localLevel > critLevel) {
                localLevel = critLevel;
                critical = true;
            }
            end = (int)((localLevel - base) * pace);
            g.fillRect(start,top,end,h);
            start += end;

            if (critical) {
                end = (int)((level - critLevel) * pace);
                if (level > max) { //keep the red part within the gauge maximum
                    end = (int)((max - critLevel) * pace) ;
                }
                g.setColor(Color.red);
                g.fillRect(start, top, end, h);
            }
        }

        g.setColor(textColor);

        // Ticks sit at a quarter, half and three quarters of the critical width, with the half
        // tick taller; a full-height line marks the critical level and anchors the limit label.
        end = (int)(critLevel * pace);
        start = r.x + end/4;
        g.drawLine(start,top+7,start,h);
        start = r.x + end/2;
        g.drawLine(start,top+4,start,h);
        start = r.x + end/4*3;
        g.drawLine(start,top+7,start,h);
        start = r.x + (int)(critLevel*pace);
        g.drawLine(start,top,start,h);

        FontMetrics fm = g.getFontMetrics();

        String typeStr = Res.get("Type_CDROM");
        if(isDVD) {
            // Integer division followed by tenths: 4200 / 100 = 42, shown as 4.2GB.
            int gbLevel = critLevel/100;
            float gbF = gbLevel/10f;
            int w = fm.stringWidth(gbF + "GB");
            g.drawString(gbF + "GB", start-w-1, h-1);
            typeStr = Res.get("Type_DVDROM");
        }
        else if (isVideo) {
            int w = fm.stringWidth(critLevel + "min");
            g.drawString(critLevel + "min", start-w-1, h-1);
            typeStr = Res.get("Type_DVD");
        }
        else {
            int w = fm.stringWidth(critLevel + "MB");
            g.drawString(critLevel + "MB", start-w, h-7);
        }

        // The disk-type name is right-aligned against the button's left edge.
        int w = fm.stringWidth(typeStr);
        g.drawString(typeStr, btnLeft-w-1, h-1);

    }
}
