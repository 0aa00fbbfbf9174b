/*
 * Shows one page image and animates a timed transition from it to a staged next page. The shown
 * page lives in an offscreen buffer that is written through its own Graphics2D; loadCurrentPage
 * stages the incoming page, and startTransition starts a timer task that repaints on the event
 * thread. Each repaint turns elapsed time into a 0..1 progress value, and drawTransitionPoint
 * hands it to the effect picked by transitionType. When the time is up, endTransition copies the
 * staged page into the buffer and the timer task cancels itself. A menu hint image is loaded on
 * first paint and drawn over the bottom-left corner.
 */
package com.gallarel.book;

import com.gallarel.renderer.ImageToolKit;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.ProjectDefines;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JComponent;

import org.apache.log4j.Logger;

public class BookPanel extends JComponent
{
    /**
     * Read during painting: the menu hint image is hidden only while this is non-null and its
     * isPage2 flag is set.
     */
    public BookViewer parent;
    private Dimension size;
    /**
     * Offscreen buffer holding the page shown between transitions; created once at canvas size and
     * written only through g2Context.
     */
    private BufferedImage currentPage;
    /**
     * Incoming page staged by loadCurrentPage; endTransition copies it into currentPage and clears
     * it.
     */
    private BufferedImage nextPage;
    public boolean drawForPreview;
    private Graphics2D g2Context;
    /**
     * Timer period in milliseconds between animation frames, measured by initFrameRate rather than
     * being a rate.
     */
    private long frameRate = 0;

    /**
     * startTime and totalTime bound the running transition and are both set to -1 once it ends.
     */
    private long startTime;
    private long totalTime;
    /**
     * Transition length in milliseconds, copied into totalTime by each startTransition.
     */
    private long totalFadeTime = 600;
    private boolean transitionFlag = false;

    /**
     * Selects the effect case in drawTransitionPoint; starts at 1, the dissolve.
     */
    private int transitionType;
    private Timer javaTimer = new Timer();
    private Random random = new Random();
    /**
     * Per-row horizontal offsets filled by crossFade, one entry per canvas row.
     */
    private int[] scanlines = new int[ProjectDefines.CanvasHeight];
    /**
     * Square centred on the canvas whose side is the canvas diagonal, so circles and arcs
     * inscribed in it reach every corner at full size.
     */
    private Rectangle2D effectRect;
    public BufferedImage popupImage = null;
    static Logger logger = Logger.getLogger(BookPanel.class);

    public BookPanel()
    {
        size = new Dimension(ProjectDefines.CanvasWidth, ProjectDefines.CanvasHeight);
        currentPage = new BufferedImage(ProjectDefines.CanvasWidth, ProjectDefines.CanvasHeight, BufferedImage.TYPE_INT_ARGB);
        g2Context = (Graphics2D)currentPage.getGraphics();
        transitionType = 1;
        // w is half the diagonal; for an 800x600 canvas w = sqrt(400^2 + 300^2) = 500, giving the
        // square (-100, -200, 1000, 1000).
        double w = Math.sqrt(Math.pow(size.width/2.0,2) + Math.pow(size.height/2.0,2));
        double x = (size.width/2.0) - w;
        double y = (size.height/2.0) - w;
        effectRect = new Rectangle2D.Double(x, y, w*2, w*2);

        try
        {
            jbInit();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        // Runs last so the timing paints use the finished buffer; transitionFlag is still false,
        // so they measure the plain page path.
        initFrameRate();
    }

    public void setTransitionType(int type)
    {
        // 12 picks a random transition different from the current one
        if(type == 12)
        {
            // Draws a value from 1 to 15, so 0 (cut) is never picked at random.
            type = random.nextInt(15) + 1;
            if(type == transitionType)
                type = 12;
        }

        // A draw equal to the current type, or equal to 12 itself, stays 12 and recurses until it
        // yields some other value.
        if(type == 12)
            setTransitionType(type);
        else
            transitionType = type;

        if(logger.isDebugEnabled()) logger.debug("Transition: " + transitionType);
    }

    public Dimension getPreferredSize()
    {
    	return size;
    }

    public void setParent(BookViewer book)
    {
    	parent = book;
    }

    public void loadCurrentPage(BufferedImage cPage)
    {
    	// Only stages the page; nothing visible changes until a transition ends or an effect draws
    	// it.
    	nextPage = cPage;
    }

    public void setCurrentPage(BufferedImage cPage)
    {
    	// Draws straight onto the shown buffer without clearing it, so pixels the new image leaves
    	// transparent keep the old page.
    	g2Context.drawImage(cPage,0,0,null);
    }

    public void initFrameRate()
    {
        // Measures the average paint time to derive the timer period
        BufferedImage img = new BufferedImage(ProjectDefines.CanvasWidth, ProjectDefines.CanvasHeight,BufferedImage.TYPE_INT_ARGB);

        Graphics g = img.getGraphics();
        long dt = 0, startTime;
        // Averages 20 paints; dividing by 20 and adding 10% gives the period, e.g. dt = 200 ms
        // gives 10 * 1.1 = 11 ms.
        for(int i = 0; i < 20; i++)
        {
            startTime = System.currentTimeMillis();
            paintComponent(g);
            dt += System.currentTimeMillis() - startTime;
        }
        frameRate = (long)((dt/(float)20) * 1.1f);
        // Clock granularity can make every sample 0, and Timer.schedule rejects a period that is
        // not positive.
        if(frameRate <= 0) frameRate = 1;

        g.dispose();
        img = null;
    }

    public void startTransition()
    {
        TimerTask updatePanTask = new SwingTimerTask()
        {
            @Override
            public void doRun()
            {
                // Runs on the event thread; once the elapsed time reaches totalTime the page is
                // committed and the task stops, and repaint still follows so the final frame shows
                // the new page.
                if((System.currentTimeMillis() - startTime) >= totalTime)
                {
                    endTransition();
                    cancel();
                }
                repaint();
            }
        };

        // Timing fields are set before scheduling because the task has no delay and reads them on
        // its first run.
        totalTime = totalFadeTime;
        startTime = System.currentTimeMillis();
        transitionFlag = true;
        javaTimer.schedule(updatePanTask, 0, frameRate);
    }

    public void endTransition()
    {
        // The flag makes repeat calls harmless, as cut ends the transition from inside painting
        // while the timer task also calls this.
        if(transitionFlag)
        {
            startTime = -1;
            totalTime = -1;
            transitionFlag = false;
            if(nextPage != null)
                g2Context.drawImage(nextPage,0,0,null);
            nextPage = null;
        }
    }

    public void paintComponent(Graphics g)
    {
        Graphics2D g2 = (Graphics2D) g;
        whiteOutGraphics(g2);

        if(transitionFlag)
        {
            // Elapsed fraction of the transition, e.g. 300 ms into 600 ms gives 0.5; it can pass 1
            // before the timer task ends things.
            float alpha = (float) (System.currentTimeMillis() - startTime) / (float) totalTime;
            // Effects narrow the clip with g2.clip, so it is saved and restored to let the hint
            // image draw unclipped.
            Shape clip = g2.getClip();
            drawTransitionPoint(g2, alpha);
            g2.setClip(clip);
        }
        else
        {
            g2.drawImage(currentPage,0,0,ProjectDefines.CanvasWidth,ProjectDefines.CanvasHeight,null);
        }

        // Loaded once on demand; a failed load leaves it null, so the next paint tries again.
        if(popupImage == null)
        {
            try
            {
                popupImage = ImageToolKit.loadImage(
                    getClass().getResource("/images/book/MenuShow.png"),
                    2, false);
            }
            catch(Throwable t)
            {
                ErrorHandler.handleError(t);
            }
        }
        if (popupImage != null)
        {
            if (parent == null || (parent != null && !parent.isPage2))
            {
                int h = popupImage.getHeight();
                g2.drawImage(popupImage, 0, getHeight() - h, null);
            }
        }
    }

    public void whiteOutGraphics(Graphics2D g2)
    {
    }

    public void drawTransitionPoint(Graphics2D g2, float alpha)
    {
        // Clamped because painting can fall just before the start or past the end of the period.
        if(alpha > 1) alpha = 1;
        if(alpha < 0) alpha = 0;

        // No case 12 is needed, as setTransitionType never stores 12; any unlisted value falls
        // back to the dissolve.
        switch(transitionType)
        {
            case 0:
                cut(g2, alpha);
                break;
            case 1:
                disolve(g2, alpha);
                break;
            case 2:
                crossFade(g2, alpha);
                break;
            case 3:
                wipeBot(g2, alpha);
                break;
            case 4:
                wipeTop(g2, alpha);
                break;
            case 5:
                wipeRight(g2, alpha);
                break;
            case 6:
                wipeLeft(g2, alpha);
                break;
            case 7:
                wipeOutCenter(g2, alpha);
                break;
            case 8:
                wipeClock(g2, alpha);
                break;
            case 9:
                wipeRightDiag(g2, alpha);
                break;
            case 10:
                boxIn(g2, alpha);
                break;
            case 11:
                boxOut(g2, alpha);
                break;
            case 13:
                wipeInCenter(g2, alpha);
                break;
            case 14:
                wipeWindowWipeLeft(g2, alpha);
                break;
            case 15:
                wipeWindowWipeRight(g2, alpha);
                break;
            default:
                disolve(g2, alpha);
        }
    }

    //## Initialze ##########################################################
    private void jbInit() throws Exception
    {
        setLayout(null);
    }

    public void clean()
    {
        // Cancels all scheduled frames and releases the buffer's graphics; afterwards currentPage
        // is null, so the panel cannot repaint its page.
        javaTimer.cancel();
        g2Context.dispose();
        currentPage = null;
        nextPage = null;
        parent = null;
        random = null;
    }

    //## Transitions ###############################################################################################

    public void disolve(Graphics2D g2, float alpha)
    {
        // Old page drawn opaque, then the new page over it with opacity alpha, so it fades in from
        // 0 to fully covering.
        g2.drawImage(currentPage, 0, 0, null);
        Composite comp = g2.getComposite();
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
        if(nextPage != null)
            g2.drawImage(nextPage, 0, 0, null);
        g2.setComposite(comp);
    }

    public void wipeOutCenter(Graphics2D g2, float alpha)
    {
        g2.drawImage(currentPage,0,0,null);
        // Ellipse grows from zero to the size of effectRect, so at alpha 1 it covers the corners;
        // the clip it sets is undone by paintComponent.
        int w = (int)(alpha * effectRect.getWidth());
        int h = (int)(alpha * effectRect.getHeight());
        int x = (ProjectDefines.CanvasWidth/2) - (w/2);
        int y = (ProjectDefines.CanvasHeight/2) - (h/2);
        Ellipse2D.Double el = new Ellipse2D.Double(x,y,w,h);
        Area shape = new Area(el);
        g2.clip(shape);
        g2.drawImage(nextPage,0,0,null);
    }

    public void wipeInCenter(Graphics2D g2, float alpha)
    {
        g2.drawImage(nextPage,0,0,null);
        // Reverse of wipeOutCenter: the old page is kept inside an ellipse that shrinks from
        // covering the canvas to nothing.
        int w = (int)((1-alpha) * effectRect.getWidth());
        int h = (int)((1-alpha) * effectRect.getHeight());
        int x = (ProjectDefines.CanvasWidth/2) - (w/2);
        int y = (ProjectDefines.CanvasHeight/2) - (h/2);
        Ellipse2D.Double el = new Ellipse2D.Double(x,y,w,h);
        Area shape = new Area(el);
        g2.clip(shape);
        g2.drawImage(currentPage,0,0,null);
    }

    public void wipeBot(Graphics2D g2, float alpha)
    {

        // Top edge of the revealed band, e.g. height 600 at alpha 0.25 gives h = 450, so rows
        // 450-600 show the new page.
        int h = (int)((1-alpha)*ProjectDefines.CanvasHeight);

        g2.drawImage(currentPage,0, 0, null); // Draw the backpage

        // Reveal the new page from the bottom to the top by offsetting
        // both the source and the destination rectangles by "h".
        g2.drawImage(nextPage, 0, h, ProjectDefines.CanvasWidth, ProjectDefines.CanvasHeight, 0,h, ProjectDefines.CanvasWidth, ProjectDefines.CanvasHeight, null);
    }

    public void wipeClock(Graphics2D g2, float alpha)
    {
        g2.drawImage(currentPage, 0, 0, null);
        // Pie starting at 12 o'clock; the negative extent sweeps clockwise in Java2D, reaching a
        // full circle at alpha 1.
        Arc2D arc = new Arc2D.Double(effectRect, 90 , -(alpha * 360), Arc2D.PIE);
        Area shape = new Area(arc);
        g2.clip(shape);
        g2.drawImage(nextPage, 0, 0, null);
    }

    public void wipeWindowWipeLeft(Graphics2D g2, float alpha)
    {
        g2.drawImage(currentPage, 0, 0, null);
        // Same clockwise sweep but closed by a chord, so the revealed region is the segment
        // between arc and chord, not a wedge.
        Arc2D arc = new Arc2D.Double(effectRect, 90 , -(alpha * 360), Arc2D.CHORD);
        Area shape = new Area(arc);
        g2.clip(shape);
        g2.drawImage(nextPage, 0, 0, null);
    }

    public void wipeWindowWipeRight(Graphics2D g2, float alpha)
    {
        g2.drawImage(currentPage, 0, 0, null);
        // Positive extent sweeps the chord segment counterclockwise from 12 o'clock.
        Arc2D arc = new Arc2D.Double(effectRect, 90 , (alpha * 360), Arc2D.CHORD);
        Area shape = new Area(arc);
        g2.clip(shape);
        g2.drawImage(nextPage, 0, 0, null);
    }

    public void wipeTop(Graphics2D g2, float alpha)
    {
        /*
         * Reveal the new page from the top downwards; alpha is the
         * elapsed fraction of the transition, so the revealed height
         * grows from 0 to the full page height.
         */
        int h = (int)((alpha) * ProjectDefines.CanvasHeight);
        // Draw the un-revealed page
        g2.drawImage(currentPage,0, 0, null);
        // Draw the revealed page
        g2.drawImage(nextPage, 0,0, ProjectDefines.CanvasWidth, h, 0, 0, ProjectDefines.CanvasWidth, h, null);
    }

    public void wipeRight(Graphics2D g2, float alpha)
    {
        // Reveals a left-side strip of the new page whose width grows to the full canvas.
        int w = (int)((alpha) * ProjectDefines.CanvasWidth);
        g2.drawImage(currentPage, 0,0, null);
        g2.drawImage(nextPage, 0,0, w, ProjectDefines.CanvasHeight, 0, 0, w, ProjectDefines.CanvasHeight, null);
    }

    public void wipeLeft(Graphics2D g2, float alpha)
    {
        // Left edge of the revealed strip moves from the right border to 0, so the new page grows
        // in from the right.
        int w = (int)((1-alpha) * ProjectDefines.CanvasWidth);
        g2.drawImage(currentPage, 0,0, null);
        g2.drawImage(nextPage, w,0, ProjectDefines.CanvasWidth, ProjectDefines.CanvasHeight, w, 0, ProjectDefines.CanvasWidth, ProjectDefines.CanvasHeight, null);
    }

    public void wipeRightDiag(Graphics2D g2, float alpha)
    {
        // The path outlines the region still showing the old page; the new page is drawn first and
        // the old one clipped over it.
        GeneralPath gp = new GeneralPath();

        float f = 0.5f;

        // First half: a cut line from (dist*W, 0) to (0, dist*H) moves from the top-left corner
        // until at alpha 0.5 it joins top-right to bottom-left.
        if(alpha <= .5f)
        {
            float dist = alpha*2;
            float xFrom = dist * ProjectDefines.CanvasWidth;
            float yTo = dist * ProjectDefines.CanvasHeight;
            gp.moveTo(xFrom, 0);
            gp.lineTo(ProjectDefines.CanvasWidth, 0);
            gp.lineTo(ProjectDefines.CanvasWidth, ProjectDefines.CanvasHeight);
            gp.lineTo(0, ProjectDefines.CanvasHeight);
            gp.lineTo(0, yTo);
            gp.closePath();
        }
        else
        {
            // Second half: the remaining triangle at the bottom-right corner shrinks to that
            // corner as dist runs from 0 to 1.
            float dist = (alpha - f)*2;
            float yFrom = dist * ProjectDefines.CanvasHeight;
            float xTo = dist * ProjectDefines.CanvasWidth;
            gp.moveTo(ProjectDefines.CanvasWidth, yFrom);
            gp.lineTo(ProjectDefines.CanvasWidth, ProjectDefines.CanvasHeight);
            gp.lineTo(xTo, ProjectDefines.CanvasHeight);
            gp.closePath();
        }

        g2.drawImage(nextPage, 0,0, null);
        Area shape = new Area(gp);
        g2.clip(shape);
        g2.drawImage(currentPage, 0,0, null);
    }

    public void cut(Graphics2D g2, float alpha)
    {
        g2.drawImage(nextPage, 0,0, null);
        // Ends the transition at the first frame, so the switch is instant.
        endTransition();
    }

    public void crossFade(Graphics2D g2, float alpha)
    {
        g2.drawImage(currentPage, 0,0, null);
        // Despite its name this slides rows in: even rows move from -W to 0, odd rows mirror them
        // from +W to 0; e.g. W = 800 at alpha 0.25 gives dw = 200, offsets -600 and +600.
        int dw = (int)(ProjectDefines.CanvasWidth*alpha);
        // Even scanlines slide in from the left, odd ones from the right
        for (int r = 0; r < scanlines.length; r += 2)
        {
            scanlines[r] = Math.min(0, dw - ProjectDefines.CanvasWidth);
            // Guards the odd partner of the last row when the canvas height is odd.
            if (r + 1 < scanlines.length)
            {
                scanlines[r + 1] = Math.max(0, -scanlines[r]);
            }

        }

        Insets insets = getInsets();
        int sx1 = 0;
        int sx2 = ProjectDefines.CanvasWidth;

        for (int r = 0; r < scanlines.length; r+=1)
        {
            // Each row of the new page is drawn one pixel high, shifted by its offset and by the
            // component insets.
            int dx1 = insets.left + scanlines[r];
            int dy1 = insets.top + r;
            int dx2 = dx1 + ProjectDefines.CanvasWidth;
            int dy2 = dy1 + 1;
            int sy1 = r;
            int sy2 = sy1 + 1;
            g2.drawImage(nextPage, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null);
        }
    }

    public void boxOut(Graphics2D g2, float alpha)
    {
        // New page scaled down into a centred box that grows to the full canvas.
        int w = (int)(ProjectDefines.CanvasWidth * (alpha));
        int h = (int)(ProjectDefines.CanvasHeight * (alpha));
        int x = (ProjectDefines.CanvasWidth/2) - (w/2);
        int y = (ProjectDefines.CanvasHeight/2) - (h/2);

        g2.drawImage(currentPage, 0, 0, null);
        g2.drawImage(nextPage, x, y, w, h, null);
    }

    public void boxIn(Graphics2D g2, float alpha)
    {
        // Old page scaled into a centred box that shrinks to nothing, revealing the new page drawn
        // beneath it.
        int w = (int)(ProjectDefines.CanvasWidth * (1-alpha));
        int h = (int)(ProjectDefines.CanvasHeight * (1-alpha));
        int x = (ProjectDefines.CanvasWidth/2) - (w/2);
        int y = (ProjectDefines.CanvasHeight/2) - (h/2);

        g2.drawImage(nextPage, 0, 0, null);
        g2.drawImage(currentPage, x, y, w, h, null);
    }

    /**
     * An abstract {@link TimerTask} class that ensures the work
     * is performed on the EDT.
     */
    private static abstract class SwingTimerTask extends TimerTask
    {
        /**
         * The work that should take place on the EDT thread.
         */
        public abstract void doRun();

        /**
         * Void method that manages obtaining the EDT and disptaching
         * the doRun() method.
         */
        @Override
        public void run()
        {
            // Run first on the Timer thread, which reposts this same task to the event queue; that
            // second run is on the event thread and calls doRun.
            if (!EventQueue.isDispatchThread())
            {
                EventQueue.invokeLater(this);
            }
            else
            {
                doRun();
            }
        }
     }
}
