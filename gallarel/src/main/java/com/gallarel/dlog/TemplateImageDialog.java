/*
 * A modal dialog in which the user fits an image to a fixed trim rectangle, rotating and zooming
 * it with toolbar buttons. The constructor builds the widgets first, then picks a display scale,
 * scales the caller's rectangle into screen coordinates, loads the image and fits it to that trim.
 * Each rotation is applied at once through the ImageManager and also pushed onto rotateStack. On
 * OK, that stack is replayed onto the image object's hi-res effects. Callers read the public
 * success and trim fields after the modal show returns.
 */
package com.gallarel.dlog;

import com.gallarel.image.ImageManager;
import com.gallarel.model.ImageEditObject;
import com.gallarel.model.ImageObject;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Stack;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

/**
 * Dialog for trimming, rotating and zooming a template image
 */
public class TemplateImageDialog extends JDialog {

    private ImageObject iObj;

    /**
     * Set to true by the constructor; when true, cancelling removes the file and sub-image
     * properties from the image object.
     */
    public boolean fixTrim = false;

    /**
     * Becomes true only when OK is pressed, the trim is accepted and applyChanges completes
     * without throwing.
     */
    public boolean success = false;

    private ImageManager imageManager;

    private JScrollPane scrollPane;

    /**
     * The same Rectangle instance the caller passed in, rewritten in place into scaled screen
     * coordinates, so the caller's object changes too.
     */
    public Rectangle trim;

    /**
     * Holds the rotation codes in the order they were applied, so they can be replayed on the
     * hi-res image at OK and dropped on reset.
     */
    private Stack<ImageEditObject> rotateStack;   // Record rotates in order

    public TemplateImageDialog(Frame app, ImageObject iObj, Rectangle r) {
        super(app);
        fixTrim = true;
        trim = r;
        try {
            // Must run first, because imageManager is created inside jbInit and every following
            // statement dereferences it.
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The scale makes the trim 500 pixels tall. It is then lowered if the trim would be wider
        // than the canvas minus 100, and it never goes above 1. For example, with a height of 1000
        // and a width of 600, the scale is 0.5 unless the width bound is lower.
        imageManager.image.scale = 500.0 / r.height;
        if (imageManager.image.scale > (ProjectDefines.CanvasWidth - 100) / ((double) r.width))
            imageManager.image.scale = (ProjectDefines.CanvasWidth - 100) / ((double) r.width);
        if (imageManager.image.scale > 1)
            imageManager.image.scale = 1;

        // Each line reads its own field of r before overwriting it, so aliasing trim and r is
        // harmless here. With a scale of 0.5, a 600x1000 rectangle at (40,20) becomes 300x500 at
        // (20,10).
        trim.x = (int) Math.round(r.x * imageManager.image.scale);
        trim.y = (int) Math.round(r.y * imageManager.image.scale);
        trim.width = (int) Math.round(r.width * imageManager.image.scale);
        trim.height = (int) Math.round(r.height * imageManager.image.scale);

        // The image is loaded only after the scale is set and before bestFit, so the fit uses the
        // scaled trim.
        setImageObject(iObj);
        imageManager.bestFit(trim);

        imageManager.setTrim(trim);
        rotateStack = new Stack<ImageEditObject>();

        Rectangle rect = imageManager.image.getScreenRect();
        // The window is sized to the fitted image plus a 100-pixel margin, but never smaller than
        // 450x350.
        this.setSize(Math.max(rect.width + 100, 450), Math.max(rect.height + 100, 350));
    }

    /**
     * initialization of editor
     * 
     * @throws Exception
     */
    private void jbInit() throws Exception {
        JButton rotateLeftBtn = new JButton();
        JButton rotateRightBtn = new JButton();
        JButton zoomOutBtn = new JButton();
        JButton zoomInBtn = new JButton();
        JButton resetImage = new JButton(Res.get("Reset"));
        JButton rejectButton = new JButton(Res.get("Cancel"));
        JButton okButton = new JButton(Res.get("OK"));
        Box toolBar = Box.createHorizontalBox();

        setModal(true);

        setTitle(Res.get("ImageEditorTitle"));
        getRootPane().setDefaultButton(okButton);
        setSize(ProjectDefines.CanvasWidth, ProjectDefines.CanvasHeight);

        // Closing the window counts as a cancel, so the property rollback also runs on that path.
        addWindowListener(new WindowAdapter() {

            public void windowClosing(WindowEvent e) {
                rejectButton_actionPerformed(null);
            }

        });

        imageManager = new ImageManager(this);
        scrollPane = new JScrollPane(imageManager);
        scrollPane.setMinimumSize(new Dimension(400, 350));
        scrollPane.setMaximumSize(new Dimension(900, 900));
        scrollPane.setPreferredSize(new Dimension(ProjectDefines.CanvasWidth, ProjectDefines.CanvasHeight));
        scrollPane.getVerticalScrollBar().setUnitIncrement(5);
        scrollPane.getHorizontalScrollBar().setUnitIncrement(5);

        // A fresh viewport replaces the scroll pane's default one. The image manager is added to
        // it further down, when the components are assembled.
        JViewport jpv = new JViewport();
        jpv.setViewPosition(new Point(200, 200));
        scrollPane.setViewport(jpv);

        scrollPane.getViewport().setBackground(UIManager.getColor("ScrollBar.darkShadow"));
        imageManager.setAutoscrolls(true);

        resetImage.setFocusable(false);
        resetImage.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(ActionEvent e) {
                resetButton_actionPerformed(e);
            }

        });

        okButton.setDefaultCapable(true);
        okButton.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(ActionEvent e) {
                okButton_actionPerformed(e);
            }

        });
        rejectButton.setFocusable(false);
        rejectButton.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(ActionEvent e) {
                rejectButton_actionPerformed(e);
            }

        });

        // Bound to Escape on the root pane for any focused descendant, so Escape cancels the same
        // way the Cancel button does.
        AbstractAction act = new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                rejectButton_actionPerformed(e);
            }

        };

        getRootPane().getActionMap().put("close", act);
        InputMap im = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");

        toolBar.setRequestFocusEnabled(false);
        rotateLeftBtn.setMaximumSize(new Dimension(24, 24));
        rotateLeftBtn.setMinimumSize(new Dimension(24, 24));
        rotateLeftBtn.setPreferredSize(new Dimension(24, 24));
        rotateLeftBtn.setBorderPainted(false);
        rotateLeftBtn.setContentAreaFilled(false);
        rotateLeftBtn.setToolTipText(Res.get("Img_TT_Rot2"));
        rotateLeftBtn.setIcon(new ImageIcon(this.getClass().getResource("/images/rotateleft.png")));
        rotateLeftBtn.setFocusable(false);
        rotateLeftBtn.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // The same code passed to rotate is recorded on the stack, so the replay at OK
                // matches what was shown.
                imageManager.rotate(20);
                rotateStack.push(new ImageEditObject(20, 0));
            }

        });
        rotateRightBtn.setMaximumSize(new Dimension(24, 24));
        rotateRightBtn.setMinimumSize(new Dimension(24, 24));
        rotateRightBtn.setPreferredSize(new Dimension(24, 24));
        rotateRightBtn.setBorderPainted(false);
        rotateRightBtn.setContentAreaFilled(false);
        rotateRightBtn.setToolTipText(Res.get("Img_TT_Rot1"));
        rotateRightBtn.setIcon(new ImageIcon(this.getClass().getResource("/images/rotateright.png")));
        rotateRightBtn.setFocusable(false);
        rotateRightBtn.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(ActionEvent e) {
                imageManager.rotate(21);
                rotateStack.push(new ImageEditObject(21, 0));
            }

        });

        zoomOutBtn.setMaximumSize(new Dimension(24, 24));
        zoomOutBtn.setMinimumSize(new Dimension(24, 24));
        zoomOutBtn.setPreferredSize(new Dimension(24, 24));
        zoomOutBtn.setBorderPainted(false);
        zoomOutBtn.setContentAreaFilled(false);
        zoomOutBtn.setToolTipText(Res.get("Img_TT_Dec"));
        zoomOutBtn.setIcon(new ImageIcon(this.getClass().getResource("/images/dlg/zoomout.png")));
        zoomOutBtn.setFocusable(false);
        zoomOutBtn.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // After zooming out, the view scrolls only as much as is needed to bring the whole
                // trim bound into view.
                imageManager.zoomOut();
                Rectangle r = imageManager.getTrimBound();
                imageManager.scrollRectToVisible(r);// Scroll to the trim bounds
            }

        });

        zoomInBtn.setMaximumSize(new Dimension(24, 24));
        zoomInBtn.setMinimumSize(new Dimension(24, 24));
        zoomInBtn.setPreferredSize(new Dimension(24, 24));
        zoomInBtn.setBorderPainted(false);
        zoomInBtn.setContentAreaFilled(false);
        zoomInBtn.setToolTipText(Res.get("Img_TT_Inc"));
        zoomInBtn.setIcon(new ImageIcon(this.getClass().getResource("/images/dlg/zoomin.png")));
        zoomInBtn.setFocusable(false);
        zoomInBtn.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // A zoom-in failure is reported to the user, but the scroll below still runs using
                // whatever trim bound the manager then reports.
                try {
                    imageManager.zoomIn();
                } catch (Exception ex) {
                    ErrorHandler.handleError(ex, Res.get("TemplateImageDialog.ErrorZooming"), TemplateImageDialog.this);
                }
                Rectangle r = imageManager.getTrimBound();
                // Scroll the view to the top left corner of the trim bounds
                scrollPane.getHorizontalScrollBar().setValue(r.x);
                scrollPane.getVerticalScrollBar().setValue(r.y);
            }

        });
        JLabel line1 = new JLabel(new ImageIcon(this.getClass().getResource("/images/line.gif")));
        getContentPane().add(toolBar, BorderLayout.SOUTH);
        getContentPane().add(scrollPane, BorderLayout.CENTER);
        scrollPane.getViewport().add(imageManager);
        // The toolbar is laid out left to right: Reset, then the rotate pair, a separator image,
        // the zoom pair, and glue that pushes Cancel and OK to the right edge.
        toolBar.add(Box.createHorizontalStrut(8), null);
        toolBar.add(resetImage, null);
        toolBar.add(Box.createHorizontalStrut(40), null);
        toolBar.add(rotateLeftBtn, null);
        toolBar.add(Box.createHorizontalStrut(6), null);
        toolBar.add(rotateRightBtn, null);
        toolBar.add(Box.createHorizontalStrut(6), null);
        toolBar.add(line1, null);
        toolBar.add(Box.createHorizontalStrut(6), null);
        toolBar.add(zoomOutBtn, null);
        toolBar.add(Box.createHorizontalStrut(6), null);
        toolBar.add(zoomInBtn, null);
        toolBar.add(Box.createHorizontalGlue(), null);
        toolBar.add(rejectButton, null);
        toolBar.add(Box.createHorizontalStrut(10), null);
        toolBar.add(okButton, null);
        toolBar.add(Box.createHorizontalStrut(18), null);
    }

    /**
     * Sets an image for image editor
     * 
     * @param iObj
     *        image, which should be edited
     */
    public void setImageObject(ImageObject iObj) {
        // The image object is kept for later use: the OK path adds the rotation stack to it, and
        // the cancel path removes properties from it.
        this.iObj = iObj;
        imageManager.loadImageObject(iObj);
    } // setImageObject

    /**
     * Free resources
     */
    public void cleanUp() {
        // Every handler dereferences imageManager, so call this only once the dialog has been
        // hidden.
        imageManager.cleanUp();
        imageManager = null;
    } // cleanUp

    /**
     * Return changes to image object
     * 
     * @param e
     */
    public void okButton_actionPerformed(ActionEvent e) {
        // If the manager rejects the trim, the dialog stays open and only the cursors are
        // restored.
        boolean accept = imageManager.acceptTrim();
        setCursor(new Cursor(Cursor.WAIT_CURSOR));
        if (accept) {
            try {
                // applyChanges runs before success is set and before the rotations are recorded.
                // If it throws, both steps are skipped, the error is reported, and the dialog
                // still closes.
                imageManager.applyChanges();
                success = true;
                iObj.modifyHiresImage.addEffectStack(rotateStack, true);
            } catch (Throwable t) {
                ErrorHandler.handleError(t, Res.get("TemplateImageDialog.ErrorWhileChanging"), this);
            }
            // Hiding the modal dialog returns control to the code that showed it, which can then
            // check success.
            setVisible(false);
        }
        imageManager.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    } // okButton_actionPerformed

    /**
     * Discard changes and close the dialog
     * 
     * @param e
     */
    public void rejectButton_actionPerformed(ActionEvent e) {
        imageManager.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

        // Removes the file name, original file, hi-res file, sub-image and the sX/sY/sW/sH
        // properties from the image object.
        if (fixTrim) {
            // Roll back the image file properties
            iObj.removeProperty("fileName");
            iObj.removeProperty("originalFile");
            iObj.removeProperty("hiresFileName");
            iObj.removeProperty("SubImage");
            iObj.removeProperty("sX");
            iObj.removeProperty("sY");
            iObj.removeProperty("sW");
            iObj.removeProperty("sH");
        }

        // The cleanup goes through the image held by the manager, not through the iObj field.
        imageManager.image.iObj.clean();
        setVisible(false);
    } // rejectButton_actionPerformed

    /**
     * Reset the image and the trim
     * 
     * @param e
     */
    public void resetButton_actionPerformed(ActionEvent e) {
        // Clearing the stack keeps rotations undone by the reset from being replayed at OK. The
        // trim passed back in is already in scaled coordinates from the constructor.
        imageManager.resetImage();
        rotateStack.clear();
        imageManager.bestFit(trim);
        imageManager.setTrim(trim);
        // The view scrolls back to the top-left, matching the layout the dialog opened with.
        scrollPane.getHorizontalScrollBar().setValue(0);
        scrollPane.getVerticalScrollBar().setValue(0);
        repaint();
    } // resetButton_actionPerformed

} // class TemplateImageDialog
