/*
 * Builds a Swing overlay that shows a centred strip of six 16x16 transport buttons on a toolbar
 * drawn with a stretched background image. A caller places it with addToComponent, which sets its
 * bounds from a rectangle and adds it to a parent container, then calls setFile to build the
 * controls. setFile runs jbInit, which calls initPlayer, clears old button listeners, styles the
 * buttons and adds the toolbar at the bottom. removeFromComponent needs addToComponent to have run
 * first, because it detaches from the stored parent, and it clears isInitialized so the next
 * initPlayer call runs again.
 */
package com.gallarel.model;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JToolBar;

public class VideoComponent extends JComponent  {

    /**
     * Parent container set by addToComponent; stays null until then, so removeFromComponent must
     * not be called earlier.
     */
    private JComponent component;
    /**
     * Set by initPlayer and cleared by removeFromComponent.
     */
    private boolean isInitialized;

	/**
	 * Starts false and is protected, so subclasses can update it; isPlaying reports it.
	 */
	protected boolean playing = false;

    private JButton rrEndBtn = new JButton();
    private JButton rewBtn = new JButton();
    private JButton playBtn = new JButton();
    private JButton pauseBtn = new JButton();
    private JButton ffBtn = new JButton();
    private JButton ffEndBtn = new JButton();

    private final int controllerHt = 16;

	public VideoComponent()
	{

	}

    /**
     * Stops first, then removes every child, including any toolbars added by jbInit.
     */
    public void close()
    {
        stop();
        removeAll();
    }

    /**
     * Example: r = (10, 20, 320, 240) puts this component at x 10, y 20 with size 320x240 in c;
     * validate and repaint make c lay out and show it at once.
     */
    public void addToComponent(JComponent c, Rectangle r)
    {
        component = c;

        setBounds(r.x,r.y,r.width,r.height);

        component.add(this);
        component.validate();
        component.repaint();
    }

    /**
     * close runs before detaching so playback stops and children go away while still attached.
     */
    public void removeFromComponent() {
        close();

        component.remove(this);
        isInitialized = false;
    }

	/**
	 * Any exception from jbInit is printed and swallowed, so the caller gets no signal and the
	 * component may be left partly built.
	 */
	public void setFile(String filename)
	{
        try
        {
            jbInit();
        }
        catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Each call replaces the listener on every button and adds another toolbar to this component.
     */
    private void jbInit() throws Exception
    {
        // Runs first; after the first call its body is skipped until removeFromComponent resets
        // the flag.
        initPlayer();

        // Without this, each earlier call's listener would stay attached and a click would fire
        // the action once per call.
        for (JButton b : new JButton[] {rrEndBtn, rewBtn, playBtn, pauseBtn, ffBtn, ffEndBtn})
            for (ActionListener l : b.getActionListeners())
                b.removeActionListener(l);

        // controller
        this.setLayout(new BorderLayout());


        // Min, preferred and max are all 16x16, so the toolbar layout can neither stretch nor
        // shrink the button; the icon is read from the classpath root.
        rrEndBtn.setBorder(BorderFactory.createRaisedBevelBorder());
        rrEndBtn.setMaximumSize(new Dimension(16, 16));
        rrEndBtn.setMinimumSize(new Dimension(16, 16));
        rrEndBtn.setPreferredSize(new Dimension(16, 16));
        rrEndBtn.setIcon(new ImageIcon(getClass().getResource("/images/model/begin.png")));
        // Each button forwards to one transport method: this one to backToBegin, the others to
        // rewind, play, pause, fastForward and forwardToEnd.
        rrEndBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                backToBegin();
            }
        });

        rewBtn.setBorder(BorderFactory.createRaisedBevelBorder());
        rewBtn.setMaximumSize(new Dimension(16, 16));
        rewBtn.setMinimumSize(new Dimension(16, 16));
        rewBtn.setPreferredSize(new Dimension(16, 16));
        rewBtn.setIcon(new ImageIcon(getClass().getResource("/images/model/rewind.png")));
        rewBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                rewind();
            }
        });

        playBtn.setBorder(BorderFactory.createRaisedBevelBorder());
        playBtn.setMaximumSize(new Dimension(16, 16));
        playBtn.setMinimumSize(new Dimension(16, 16));
        playBtn.setPreferredSize(new Dimension(16, 16));
        playBtn.setIcon(new ImageIcon(getClass().getResource("/images/model/play.png")));
        playBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                play();
            }
        });

        pauseBtn.setBorder(BorderFactory.createRaisedBevelBorder());
        pauseBtn.setMaximumSize(new Dimension(16, 16));
        pauseBtn.setMinimumSize(new Dimension(16, 16));
        pauseBtn.setPreferredSize(new Dimension(16, 16));
        pauseBtn.setIcon(new ImageIcon(getClass().getResource("/images/model/pause.png")));
        pauseBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                pause();
            }
        });

        ffBtn.setBorder(BorderFactory.createRaisedBevelBorder());
        ffBtn.setMaximumSize(new Dimension(16, 16));
        ffBtn.setMinimumSize(new Dimension(16, 16));
        ffBtn.setPreferredSize(new Dimension(16, 16));
        ffBtn.setIcon(new ImageIcon(getClass().getResource("/images/model/forward.png")));
        ffBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                fastForward();
            }
        });

        ffEndBtn.setBorder(BorderFactory.createRaisedBevelBorder());
        ffEndBtn.setMaximumSize(new Dimension(16, 16));
        ffEndBtn.setMinimumSize(new Dimension(16, 16));
        ffEndBtn.setPreferredSize(new Dimension(16, 16));
        ffEndBtn.setIcon(new ImageIcon(getClass().getResource("/images/model/end.png")));
        ffEndBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                forwardToEnd();
            }
        });

        // Non-opaque, so whatever lies beneath shows through wherever the toolbar does not cover.
        this.setOpaque(false);

        //Controller buttons
        ImageToolBar jToolBar1 = new ImageToolBar();
        jToolBar1.setBackground(SystemColor.control);
        jToolBar1.setEnabled(true);
        jToolBar1.setOpaque(true);
        // Not floatable, so the bar cannot be dragged out of this component.
        jToolBar1.setFloatable(false);

        // Glue at both ends centres the buttons. Play and pause sit 4 px apart, then a 12 px gap
        // precedes the four seek buttons, which are 4 px apart.
        jToolBar1.add(Box.createHorizontalGlue(),null);
        jToolBar1.add(playBtn,null);
        jToolBar1.add(Box.createHorizontalStrut(4),null);
        jToolBar1.add(pauseBtn,null);
        jToolBar1.add(Box.createHorizontalStrut(12),null);
        jToolBar1.add(rrEndBtn,null);
        jToolBar1.add(Box.createHorizontalStrut(4),null);
        jToolBar1.add(rewBtn,null);
        jToolBar1.add(Box.createHorizontalStrut(4),null);
        jToolBar1.add(ffBtn,null);
        jToolBar1.add(Box.createHorizontalStrut(4),null);
        jToolBar1.add(ffEndBtn,null);
        jToolBar1.add(Box.createHorizontalGlue(),null);


        // In the SOUTH region the bar spans the full width at its preferred height along the
        // bottom edge.
        add(jToolBar1,BorderLayout.SOUTH);
    }

    /**
     * Guard makes repeated calls idempotent while initialized.
     */
    public void initPlayer()
    {
        if (isInitialized)
            return;

        isInitialized = true;
        
    }


	public void play()
	{
	}


	public void pause()
	{
	}


	public void stop()
	{
	}


	public void rewind()
	{
	}


	public void fastForward()
	{
	}

    public void forwardToEnd()
    {
    }

    public void backToBegin()
    {
    }

	public boolean isPlaying()
	{
        return playing;
	}


    /**
     * Inner toolbar whose paintComponent draws only the image and does not call super.
     */
    public class ImageToolBar extends JToolBar
    {
        Image img = null;

        public void paintComponent(Graphics g)
        {
            // Loaded lazily on the first paint and kept for later paints of the same toolbar.
            if (img == null)
            {
                ImageIcon ii = new ImageIcon(getClass().getResource("/images/model/base.png"));
                img = ii.getImage();
            }

            // Stretched to the toolbar's current width and height on each paint, so it follows
            // resizes.
            g.drawImage(img, 0, 0, getWidth(), getHeight(), null);
        }
    }
}
