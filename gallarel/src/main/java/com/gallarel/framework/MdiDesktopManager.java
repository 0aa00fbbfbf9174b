/*
 * Manages the internal frames of an MDI desktop of project canvases, extending Swing's default
 * desktop manager. Activating a frame selects the matching row in the main dialog's page list and
 * activates the canvas inside that frame. Maximizing or minimizing a frame switches the dialog's
 * maximized-canvas state. When a drag or resize ends, the desktop's preferred size is recomputed
 * later on the event thread so the enclosing scroll pane can reach every frame.
 */
package com.gallarel.framework;

import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.renderer.ProjectCanvas;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.DefaultDesktopManager;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

final class MdiDesktopManager extends DefaultDesktopManager 
{
    /**
     * The desktop whose parent chain is searched for the enclosing scroll pane and whose frames
     * are measured and moved.
     */
    private MDIDesktopPane desktop;
    
    public MdiDesktopManager(MDIDesktopPane desktop) 
    {
        this.desktop = desktop;
    }
    
    public final void activateFrame(JInternalFrame frame)
    {
        super.activateFrame(frame);
        
        MainDialog mainDialog = Builder.mainDialog;
        
        int index;
        // The row selection is left unchanged when the title suffix is not a number and -1 comes
        // back.
        if((index=getPageIndex(frame))>=0)
            mainDialog.getPageTable().getJList().setSelectedIndex(index);

        // Each frame's content pane must hold a JScrollPane as its first component, with a
        // ProjectCanvas as the viewport's view, or these casts throw ClassCastException.
        mainDialog.activateCanvas((ProjectCanvas)((JScrollPane)frame.getContentPane().getComponent(0)).getViewport().getView());
        
        Builder.mainDialog.getFrame().requestFocus();
        
    }
    
    public final void endResizingFrame(JComponent f) 
    {
        super.endResizingFrame(f);
        updateDesktopBounds();
    }
    
    public final void endDraggingFrame(JComponent f) 
    {
        super.endDraggingFrame(f);
        updateDesktopBounds();
    }
    
    public final void maximizeFrame(JInternalFrame frame)
    {
        super.maximizeFrame(frame);
        
        MainDialog mainDialog = Builder.mainDialog;
        
        // The dialog is told after the frame is maximized, while minimizing clears the state
        // before the frame is minimized.
        mainDialog.maximizeCanvas(true);
    }
    
    
    public final void minimizeFrame(JInternalFrame frame)
    {
        
        MainDialog mainDialog = Builder.mainDialog;
        
        mainDialog.maximizeCanvas(false);
        super.minimizeFrame(frame);
    }
    
    
    public final void refreshLayout()
    {
        JScrollPane scrollPane = getScrollPane();
        
        // Zero insets are used when there is no scroll pane or it has no border.
        Insets insets = (scrollPane==null?new Insets(0,0,0,0):
                        (getScrollPane().getBorder()==null?new Insets(0,0,0,0):
                            getScrollPane().getBorder().getBorderInsets(scrollPane)));
        
        // Nothing is laid out when the desktop is not the view of a scroll pane.
        if (scrollPane != null) 
        {
            Dimension availableSize = scrollPane.getVisibleRect().getSize();
            if (scrollPane.getBorder() != null) 
                availableSize.setSize(availableSize.getWidth() - insets.left - insets.right, availableSize.getHeight() - insets.top - insets.bottom);
            availableSize.setSize(availableSize.getWidth() - 20, availableSize.getHeight() - 20);
            desktop.setAllSize(0, 0);
            
            // Invalidating and then validating runs the layout pass now instead of waiting for a
            // later one.
            scrollPane.invalidate();
            scrollPane.validate();
        }
    }
    
    // Frame titles have the form "Page N"; returns the page's index in the page list or -1.
    private static int getPageIndex(JInternalFrame frame)
    {
        int index = -1;
        String title = frame.getTitle();
        // Everything after the first five characters is parsed, so "Page 3" gives index 2, or 3
        // with cover pages enabled.
        String iStr = title.substring("Page ".length());
        
        try
        {
            index = Integer.parseInt(iStr)-1;
            // With cover pages the front cover comes first, so "Page 1" is the second page.
            if (FeatureMap.getInstance().get("EnableCoverPageSupport"))
                index++;
        }
        catch(NumberFormatException e){}
       
        return index;
    }
    
    private JScrollPane getScrollPane() 
    {
        // Returns the scroll pane only when the desktop is a viewport's view and that viewport
        // sits in a JScrollPane, otherwise null.
        if (desktop.getParent() instanceof JViewport) 
        {
            JViewport viewPort = (JViewport)desktop.getParent();
            if (viewPort.getParent() instanceof JScrollPane)
                return (JScrollPane)viewPort.getParent();
        }
        return null;
    }

    // Grows the desktop to enclose all frames and shifts them so none lies at negative coordinates.
    protected final void updateDesktopBounds()
    {
        final JScrollPane scrollPane = getScrollPane();
        
        // Deferred until queued events finish, so the frame positions read here are the final
        // ones.
        SwingUtilities.invokeLater(new Runnable() 
        {
            public void run() 
            {
                // The bounds start from the visible rectangle, so the desktop never becomes
                // smaller than what is on screen.
                Rectangle r = scrollPane.getViewport().getViewRect();
                int maxWidth = r.width + r.x;
                int maxHeight = r.height + r.y;
                int shiftX = r.x;
                int shiftY = r.y;
                
                JInternalFrame frames[] = desktop.getAllFrames();
                for (int i = 0; i < frames.length; i++) 
                {
                    JInternalFrame frame = frames[i];
                    if (frame.getX() < shiftX) 
                        shiftX = frame.getX();
                    if (frame.getX() + frame.getWidth() > maxWidth) 
                        maxWidth = frame.getX() + frame.getWidth();
                    if (frame.getY() < shiftY) 
                        shiftY = frame.getY();
                    if (frame.getY() + frame.getHeight() > maxHeight) 
                        maxHeight = frame.getY() + frame.getHeight();
                }
                
                // The scroll pane stays hidden while frames move and sizes change, and is shown
                // again at the end.
                scrollPane.setVisible(false);
                if (shiftX != 0 || shiftY != 0) 
                {
                    for (int i = 0; i < frames.length; i++) 
                    {
                        JInternalFrame frame = frames[i];
                        frame.setLocation(frame.getX() - shiftX, frame.getY() - shiftY);
                    }
                    JViewport viewPort = scrollPane.getViewport();
                    // Example: with view rect (0,0,800,600) and a 900-wide frame at x=-30,
                    // maxWidth is 870 and shiftX is -30. Every frame moves 30 to the right, the
                    // view becomes 900 wide, and the view position moves to x=30, so the content
                    // stays where it was on screen.
                    Dimension dim = new Dimension(maxWidth - shiftX, maxHeight - shiftY);
                    viewPort.setViewSize(dim);
                    viewPort.setViewPosition(new Point(r.x - shiftX, r.y - shiftY));
                    scrollPane.setViewport(viewPort);
                }
                
                // The preferred size sets the scrollable area, and revalidate schedules the layout
                // that applies it.
                desktop.setPreferredSize(new Dimension((maxWidth-shiftX), maxHeight - shiftY));
                desktop.revalidate();
                scrollPane.setVisible(true);
            }
        });
        
    }
    
}
