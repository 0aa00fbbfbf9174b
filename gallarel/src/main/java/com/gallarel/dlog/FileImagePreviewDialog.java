/*
 * Shows a modal dialog that wraps a JFileChooser, with a header, a status line and a preview pane
 * on the right. It has two modes, chosen by whether the filter string starts with the project
 * extension. Photo mode previews the thumbnail of the selected image file. Album mode accepts
 * project folders and previews their page thumbnails, and moving the mouse across the preview
 * switches between up to six pages. Chooser events reach propertyChange, which loads previews and
 * auto-approves project folders, and actionPerformed, which records the result and hides the
 * dialog. After the dialog hides, callers read succeeded() and getFileName().
 */
package com.gallarel.dlog;

import com.gallarel.framework.ui.FadeDialog;
import com.gallarel.model.ProjectUtils;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.Res;
import com.gallarel.util.UsableFileFilter;
import com.gallarel.util.Utility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileView;

import org.apache.log4j.Logger;

public class FileImagePreviewDialog extends FadeDialog
        implements ActionListener, PropertyChangeListener {
    protected JFileChooser chooser;

    private JLabel commentArea;

    private ImagePreview preview;

    /**
     * Holds the image currently painted by ImagePreview. Both the preview and the outer event
     * handlers write to it.
     */
    private Image img;

    /**
     * Holds the file being previewed. ImagePreview.setFile sets it, and loadImage may replace it
     * or clear it to null.
     */
    private File file;

    protected String fileName = null;

    /**
     * Set to true only when the chooser's approve command fires for an acceptable selection.
     */
    protected boolean success = false;

    /**
     * Set by loadImage when no thumbnail could be made in photo mode, and cleared again each time
     * a readable file is selected.
     */
    boolean badImageFormat = false;

    private Icon icon;

    protected DialogHeaderPanel header;

    public enum Mode {CHOOSEPHOTO, CHOOSEALBUM};
    
    /**
     * Fixed once in initDialog. It decides selection rules, icons, header text and whether page
     * previews exist.
     */
    private Mode chooserMode;

    /**
     * Created only in album mode and null in photo mode, so code that runs in both modes checks it
     * for null first.
     */
    private ArrayList<Image> pageImageList;

    static Logger logger = Logger.getLogger(FileImagePreviewDialog.class);

    public FileImagePreviewDialog (Frame f, String title, String dir) {
        super(f, title, true);
        // The default filter is one comma-separated list of image file extensions.
        initDialog(title, dir, "jpeg,jpg,gif,tif,tiff,pct,pict,pic,bmp,png,jp2,qtif,qti,dib,jpe," + //
                                "pntg,pnt,mac,tga,targa");
    }

    public FileImagePreviewDialog (Frame f, String title, String dir, String sfilter) {
        super(f, title, true);
        initDialog(title, dir, sfilter);
    }

    public FileImagePreviewDialog (Dialog f, String title, String dir, String sfilter) {
        super(f, title, true);
        initDialog(title, dir, sfilter);
    }

    
    private void initDialog (String title, String dir, String types) {
        // A null dir passes a null File, which makes JFileChooser start in its default directory.
        File dirFile = dir == null ? null : new File(dir);
        chooser = new JFileChooser(dirFile);

        String description = Res.get("YearbookImages");

        // A filter string that begins with the project extension switches the dialog into album
        // mode. Directories must then be selectable, because projects are folders.
        if (types.startsWith(Res.get("project_ext"))) {
            chooserMode = Mode.CHOOSEALBUM;
            description = Utility.formatResAll("dialog.open.filter", "AppName");
            chooser.setFileView(new ProjectFileView());
            chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            chooser.setApproveButtonText(Res.get("dialog.open.button.approve"));
            icon = new ImageIcon(getClass().getResource("/images/dlg/album.png"));
            pageImageList = new ArrayList<Image>();
        } else {
            chooserMode = Mode.CHOOSEPHOTO;
            icon = new ImageIcon(getClass().getResource("/images/dlg/camera.png"));
        }

        UsableFileFilter filter; 
        
        // A comma in the types string picks the one-argument toArray form; otherwise the
        // space-separated form is used.
        if (types.contains(",")) {
            filter = new UsableFileFilter(Utility.toArray(types), description);
        } else {
            filter  = new UsableFileFilter(Utility.toArray(types, " "), description);
        }
        
        chooser.setMultiSelectionEnabled(false);
        // Only the built filter is offered, so the chooser lists just the matching files and
        // folders.
        chooser.setAcceptAllFileFilterUsed(false);

        chooser.setFileFilter(filter);

        chooser.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        try {
            jbInit(title);
        } catch (Exception e) {
            ErrorHandler.handleError(e);
        }
    }

    private void jbInit (String title) throws Exception {
        String headerStr = Res.format("FileImagePreviewDialog.HeaderText", 
                                      Res.get("FileImagePreviewDialog.Type"));
        if (chooserMode == Mode.CHOOSEALBUM) {
           headerStr  = Res.get("DirFilePreviewHeader");
        }
        header = new DialogHeaderPanel(title, headerStr, icon);

        preview = new ImagePreview();
        // ImagePreview overrides getPreferredSize, so the layout takes its size from that
        // override.
        preview.setPreferredSize(new Dimension(184, 184));

        JPanel controlPanel = new JPanel();
        controlPanel.setLayout(new BorderLayout());

        JPanel previewPanel = new JPanel();
        previewPanel.setMinimumSize(new Dimension(128, 128));
        previewPanel.setPreferredSize(new Dimension(256, 256));

        JPanel commentPanel = new JPanel();
        commentArea = new JLabel(Res.get("SelectFile"), JLabel.LEFT);
        commentArea.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
        commentPanel.setLayout(new BorderLayout());
        commentPanel.add(new JSeparator(), BorderLayout.NORTH);
        commentPanel.add(commentArea, BorderLayout.SOUTH);

        controlPanel.add(chooser, BorderLayout.CENTER);
        controlPanel.add(commentPanel, BorderLayout.SOUTH);

        previewPanel.setLayout(new BorderLayout());
        previewPanel.add(new JScrollPane(preview), BorderLayout.CENTER);

        previewPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(5,
                                                                                                0,
                                                                                                12,
                                                                                                5),
                                                                Res.get("Preview"), TitledBorder.CENTER,
                                                                TitledBorder.TOP));

        getContentPane().add(previewPanel, BorderLayout.EAST);
        getContentPane().add(controlPanel, BorderLayout.CENTER);

        // The dialog is packed before it is positioned, so its final size is known when it is
        // centered on the owner.
        pack();
        setLocationRelativeTo(getOwner());

        addWindowListener(new WindowAdapter() {
            public void windowClosing (WindowEvent evt) {
                // Closing the window only hides it and leaves success unchanged, which the caller
                // reads as a cancel unless an approve already happened.
                setVisible(false);
            }
        });
        chooser.addActionListener(this);
        chooser.addPropertyChangeListener(this);

    }

    public String getFileName () {
        return fileName;
    }

    /**
     * A bad image format overrides a recorded approval, so an approved file whose thumbnail could
     * not be loaded still counts as a failure.
     */
    public boolean succeeded () {
        // if showDialog was really called and the selected file is a good
        // image then success is true
        if (badImageFormat) {
            return false;
        }
        return success;
    }

    // process the filechooser events
    public void actionPerformed (ActionEvent evt) {

        File selectedFile = chooser.getSelectedFile();

        // In album mode, having no selected file falls back to the current directory, so approving
        // while inside a project folder picks that folder.
        if (chooserMode == Mode.CHOOSEALBUM && selectedFile == null) {
            selectedFile = chooser.getCurrentDirectory();
        }
        // The selection counts only if it is a regular file in photo mode, or a supported project
        // folder in album mode.
        if (selectedFile != null && //
            (selectedFile.isFile() && chooserMode == Mode.CHOOSEPHOTO || //
             selectedFile.isDirectory() && chooserMode == Mode.CHOOSEALBUM && //
             ProjectUtils.isSupportedProjectFolder(selectedFile))) {
            fileName = selectedFile.getPath();
            // fileName is recorded for an acceptable selection on any chooser action, including
            // cancel, but success only becomes true for the approve command.
            if (evt.getActionCommand().contentEquals("ApproveSelection")) {
                success = true;
            }
        }
        // Every action ends the dialog, so the cached page thumbnails are flushed and dropped
        // before it hides.
        if (pageImageList != null) {

            for (int i = 0; i < pageImageList.size(); i++) {
                Image x = pageImageList.get(i);
                pageImageList.set(i, null);
                if (x != null) {
                    x.flush();
                }
            }
            pageImageList.clear();
        }
        img = null;
        setVisible(false);
    }

    // process property changes events
    public void propertyChange (PropertyChangeEvent evt) {
        // This is the chooser's selected-file property. A null value clears the preview image.
        if (evt.getPropertyName().equals("SelectedFileChangedProperty")) {
            File selectedFile = (File) evt.getNewValue();
            if (selectedFile == null) {
                img = null;
                preview.repaint();
                return;
            }
            if (selectedFile.canRead()) {
                badImageFormat = false;
                preview.setFile(selectedFile);
                preview.loadImage();
                preview.repaint();
                commentArea.setText(Res.get("DblClickForFile"));
            } else {
                // For an unreadable selection, the status line says whether it is not a regular
                // file or is a file that cannot be read.
                if (!selectedFile.isFile()) {
                    commentArea.setText(Res.get("NotAFile"));
                } else {
                    commentArea.setText(Res.get("NotReadable"));
                }
            }
        } else if (evt.getPropertyName().equals("directoryChanged")) {
            File selectedDir = (File) evt.getNewValue();
            logger.debug(selectedDir.getName());
            if (selectedDir != null && chooserMode == Mode.CHOOSEALBUM && //
                        ProjectUtils.isSupportedProjectFolder(selectedDir)) {
                actionPerformed(new ActionEvent(chooser, 0, "ApproveSelection"));
            }
        }
    }

    /**
     * Paints the current thumbnail scaled to fit its bounds. In album mode it also listens to
     * mouse motion so hovering can page through the project's thumbnails.
     */
    protected class ImagePreview extends JComponent implements MouseMotionListener {

        Dimension preferredSize = new Dimension(128, 128);

        int ht, wid;

        public ImagePreview() {
            if (chooserMode == Mode.CHOOSEALBUM) {
                addMouseMotionListener(this);
            }
        }
        public Dimension getPreferredSize () {
            return preferredSize;
        }

        public void setFile (File previewFile) {
            file = previewFile;
        }

        /**
         * When the file is a supported project folder, the old page thumbnails are flushed first.
         * The first page file that exists then becomes the preview file, and thumbnails of
         * existing pages among the first six are cached. For example, pages [p1 missing, p2, p3]
         * make p2 the preview file.
         */
        public void loadImage () {
            if (file == null) {
                return;
            }
            img = null;
            FileImagePreviewDialog.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            try {
                if (file.isDirectory() && chooserMode == Mode.CHOOSEALBUM && //
                    ProjectUtils.isSupportedProjectFolder(file)) {
                    File projFile = ProjectUtils.getProjectPath(file);
                    final int SHOW2PAGE = 6;
                    int x;
                    File[] pageFiles = ProjectUtils.getProjectPageFiles(projFile);

                    for (int i=0; i < pageImageList.size(); i++) {
                        Image imgx = pageImageList.get(i);
                        pageImageList.set(i, null);
                        if (imgx != null) {
                            imgx.flush();
                        }
                    }
                    pageImageList.clear();
                    if (pageFiles.length>0) {
                        setFile(null);
                        // The loop stops as soon as setFile gives file a non-null value, so only
                        // the first existing page is chosen.
                        for (x=0; x<pageFiles.length && file == null; x++) {
                            if (pageFiles[x].exists()) {
                                setFile(pageFiles[x]);
                            }
                        }                        
                    }
                    for (x=0; x< pageFiles.length && x<SHOW2PAGE; x++) {
                        File pageFile = pageFiles[x];
                        if (pageFile.exists()) {
                            Image image = ImageToolKit.getThumbnailFromCache(pageFile.getAbsolutePath(), 256);
                            pageImageList.add(image);
                        }
                        
                    }
                    
                }
                // Thumbnails are fetched through the cache at size 256, for both a chosen page and
                // a photo.
                if (file != null && file.isFile()) {
                    img = ImageToolKit.getThumbnailFromCache(file.getAbsolutePath(), 256);
                }
            } catch (Exception ioex) {
                ErrorHandler.handleError(ioex);
            }

            // When no thumbnail was produced, the cursor is restored and the file is forgotten.
            // Only photo mode marks this as a bad image format.
            if (img == null) {
                FileImagePreviewDialog.this.setCursor(Cursor.getDefaultCursor());
                file = null;
                if (chooserMode != Mode.CHOOSEALBUM) {
                    badImageFormat = true;
                }
                return;
            }
            int imgW = img.getWidth(null);
            int imgH = img.getHeight(null);

            Rectangle r = getBounds();
            float imageScale = 1;
            float xScale = 1;
            float yScale = 1;
            if (imgW > r.width) {
                xScale = (float) r.width / (float) imgW;
            }
            if (imgH > r.height) {
                yScale = (float) r.height / (float) imgH;
            }

            // The scale fits the image inside the component's bounds and never enlarges it. In
            // 184x184 bounds, a 256x192 image gets xScale 0.71875 and yScale 0.958, so it is drawn
            // at 184x138, while a 100x80 image keeps scale 1.
            imageScale = Math.min(1, Math.min(xScale, yScale));
            wid = (int) (imageScale * imgW);
            ht = (int) (imageScale * imgH);
            repaint();
            FileImagePreviewDialog.this.setCursor(Cursor.getDefaultCursor());
        }

        /**
         * Fills the whole area with white, then draws the image at the top-left corner at its
         * scaled size.
         */
        public void paintComponent (Graphics g) {
            g.setColor(Color.white);
            g.fillRect(0, 0, getWidth(), getHeight());
            if (img != null) {
                g.drawImage(img, 0, 0, wid, ht, null);
            }
        }

        @Override
        public void mouseDragged(MouseEvent e) {
        }

        /**
         * The scaled width is split into one band per cached page. With wid 184 and 6 pages, each
         * band is 30 pixels, so x=95 shows page index 3. At x=183 the index is 6, so it is skipped
         * and the current image stays.
         */
        @Override
        public void mouseMoved(MouseEvent e) {
            int x = e.getX();
            if (x>0 && x<wid && !pageImageList.isEmpty()) {
                int range = wid/pageImageList.size();
                int index = x/range;
                
                if (index<pageImageList.size()) {
                    img = pageImageList.get(index);
                } 
                repaint();
            }
        }
        
    }

    /**
     * Lets the chooser show project folders with their own icons and list them without their
     * extensions.
     */
    private class ProjectFileView extends FileView {
        private ImageIcon projectIcon = new ImageIcon(getClass().getResource("/images/dlg/newproject.png"));
        private ImageIcon supportedIcon = new ImageIcon(getClass().getResource("/images/dlg/oldproject.png"));

        @Override
        public Icon getIcon (File f) {
            // The isProjectFolder check runs first, so a folder that passes both checks gets
            // projectIcon.
            if (ProjectUtils.isProjectFolder(f)) {
                return projectIcon;
            } else if (ProjectUtils.isSupportedProjectFolder(f)) {
                return supportedIcon;
            }
            return super.getIcon(f);
        }

        @Override
        public String getName (File file) {
            String projName = FileUtils.getFileNameExtensionRemoved(file.getName());
            // A name that still ends with the supported bundle extension after one extension is
            // removed has a second extension stripped as well.
            if (projName.endsWith(Res.get("supported.bundle_ext"))) {
                projName =FileUtils.getFileNameExtensionRemoved(projName);
            }
            return projName;
        }
    }
}
