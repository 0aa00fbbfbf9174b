package com.gallarel.framework.ui;

import com.gallarel.util.ErrorHandler;
import com.gallarel.util.Utility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.RoundRectangle2D;
import java.lang.reflect.Method;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.ProgressBarUI;
import javax.swing.plaf.basic.BasicProgressBarUI;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;
import org.jdesktop.swingx.JXPanel;
import org.jdesktop.swingx.painter.MattePainter;

/**
 *	Simple class to show a GIF image on an undecorated
 *	frame (typically for a splash screen).  It is
 *	expected that the image used is the same
 *	size as the frame, or reasonably close.
 *
 *
 */
public class SplashScreen
{
	private JLabel imageViewer;
	private JFrame frame;

	private JProgressBar progress;
	private JLabel feedback;
	private int maxProgress = 0;
	private int currentProgress = 0;

	/**
	 * Field initializers run before initialize changes these keys, so they capture the previous
	 * look-and-feel values that dispose restores.
	 */
	private ColorUIResource defaultProgressSelectionBackground = (ColorUIResource)UIManager.getColor( "ProgressBar.selectionBackground" );
	private ColorUIResource defaultProgressSelectionForeground = (ColorUIResource)UIManager.getColor( "ProgressBar.selectionForeground" );

	@InjectedResource(key="splash.feedbackColor")
	private Color textColor;

	@InjectedResource(key="splash.progressForeground")
	private Color progressForeground;

	@InjectedResource(key="splash.progressBackground")
	private Color progressBackground;

	@InjectedResource(key="splash.progressBounds")
	private Rectangle progressBounds;

	@InjectedResource(key="splash.feedbackBounds")
	private Rectangle feedbackBounds;

	// static methods for ease of use
	public static SplashScreen showGifFile( String gifFile )
	{
		final SplashScreen gvw = new SplashScreen( gifFile );
		// Shown later on the event-dispatch thread; the instance is returned before the frame is
		// visible.
		SwingUtilities.invokeLater( new Runnable() {
			public void run() {
				gvw.setVisible( true );
			}
		});
		return gvw;
	}


	public static SplashScreen showGifFile( Image gifImage )
	{
		final SplashScreen gvw = new SplashScreen( gifImage );
		SwingUtilities.invokeLater( new Runnable() {
			public void run() {
				gvw.setVisible( true );
			}
		});
		return gvw;
	}


	/**
	 *	Creates an empty splash screen without a frame.
	 */
	public SplashScreen() {
	}



	/**
	 *	Creates a splash panel from a GIF image
	 */
	public SplashScreen( Image gifImage ) {
		initialize( gifImage );
	}


	/**
	 *	Creates a splash panel from a gif
	 *	in the "images" folder
	 */
	public SplashScreen( String gifFileName ) {
		// The name is resolved against /images/ on the classpath.
		Image gifImage = new ImageIcon(
								getClass().getResource("/images/"+gifFileName) ).getImage();
		initialize( gifImage );
	}


	/**
	 *	Changes the size of this frame
	 */
	public void setSize( Dimension d ) {
		frame.setSize( d );
		if( imageViewer != null ) {
			imageViewer.setSize( d );
		}
	}


	/**
	 *	Changes the location of this frame
	 */
	public void setLocation( int x, int y ) {
		frame.setLocation( x, y );
	}


	/**
	 *	Shows or hides the splash screen
	 */
	public void setVisible( boolean newValue ) {
		// center on screen
		if( newValue ) {
			// Centres the frame on the screen, e.g. a 1920x1080 screen and a 600x400 frame give
			// (660,340).
			Dimension sd = Toolkit.getDefaultToolkit().getScreenSize();
	        int x = (sd.width - frame.getWidth()) / 2;
	        int y = (sd.height - frame.getHeight()) / 2;
	        frame.setLocation( x, y );
		}

		frame.setVisible( newValue );
	}


	/**
	 *	Brings the splash screen to the front.
	 */
	public void toFront() {
		frame.toFront();
	}


	/**
	 *	Draws the text directly onto the image
	 */
	public void setTextDisplay( String text, int x, int y )
	{
		if (text != null)
		{
			// Painted once through getGraphics and not kept, so the next repaint of the label
			// erases it.
			Graphics g = imageViewer.getGraphics();
			g.setColor( textColor );
			g.drawString( text, x, y );
			g.dispose();
		}
	}

	/**
	 *	Displays the text in a label on the frame
	 */
	public void displayText( String text, int x, int y )
	{
		JLabel l = new JLabel( text );
		l.setForeground( textColor );
		FontMetrics fm = frame.getFontMetrics( l.getFont() );
		// Width is the text width plus 4 pixels; the height is fixed at 16.
		l.setBounds( x, y, fm.stringWidth(text) + 4, 16 );
		// Index 0 puts the label on top of the image. The layout is null, so its own bounds decide
		// the placement.
		frame.add( l, 0);
		l.updateUI();
	}


	private void updateProgress( String text )
	{
		// Each call advances the bar by one step. The maximum starts at 0, so setMaxProgress must
		// be called first, or the value stays clamped at 0.
		progress.setValue( ++currentProgress );

		// The label is created on the first call and only updated after that.
		if ( feedback == null )
		{
			feedback = new JLabel( text );
			feedback.setForeground( textColor );
			feedback.setBounds( feedbackBounds );
			frame.add( feedback, 0 );
		}
		else
		{
			feedback.setText( text );
		}
	}

	public void setFeedbackText( final String text )
	{
		if (!SwingUtilities.isEventDispatchThread())
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					// Swing components must be updated on the event-dispatch thread, so calls from
					// other threads are queued.
					updateProgress(text);
				}
			});
		}
		else
		{
			updateProgress( text );
		}
	}

	//	Initializes the frame that holds the splash image
	private void initialize( Image gifImage ) {

		// Must run first so the injected colours and bounds are set before the code below uses
		// them.
		ResourceInjector.get().inject( this );

		frame = new JFrame();
		// set app icon
		try
		{
			Image windowIcon = Utility.injectImage( "iconforpc" );
			if ( windowIcon != null )
			{
				frame.setIconImage( windowIcon );
			}
		}
		catch ( Exception ex )
		{
			ErrorHandler.logError( ex );
		}
		// Null layout: every child is placed by its own explicit bounds.
		frame.getContentPane().setLayout( null );
		frame.setUndecorated( true );
		// setUndecorated is only allowed before the frame is displayable, so it must stay before
		// addNotify.
		frame.addNotify();

		frame.addComponentListener( new ComponentAdapter()
		{
			@Override
			public void componentResized(ComponentEvent evt)
			{
				// round the window corners where the platform supports it
				try
				{
					Shape shape = new RoundRectangle2D.Float( 0, 0, frame.getWidth(), frame.getHeight(), 24, 24 );
					// Found by reflection because this class is not present on every runtime. Any
					// failure is ignored, and the window keeps square corners.
					Class awtUtilClass = Class.forName( "com.sun.awt.AWTUtilities" );
					@SuppressWarnings("unchecked")
					Method setWindowShape = awtUtilClass.getMethod( "setWindowShape", Window.class, Shape.class );
					setWindowShape.invoke(null, frame, shape );
				}
				catch ( Throwable e )
				{
				}
			}
		});

		// turn off highlight colors
		UIManager.put( "ProgressBar.selectionBackground", Color.WHITE );
		UIManager.put( "ProgressBar.selectionForeground", Color.WHITE );

		// set up progress bar
		progress = new JProgressBar();
		progress.setOpaque( false );
		// Uses the basic UI so the bar is drawn the same way under any look and feel.
		progress.setUI(
			(ProgressBarUI)BasicProgressBarUI.createUI( progress ));
		progress.setBorderPainted( false );
		progress.setBorder( BorderFactory.createEmptyBorder() );
		progress.setForeground( progressForeground );
		progress.setMaximum( maxProgress );
		progress.setStringPainted( true );
		// String painting is enabled with an empty string, so no percentage text appears.
		progress.setString(""); // paint no text on the bar
		JXPanel panel = new JXPanel( new BorderLayout() );
		panel.setOpaque( false );
		panel.setBackgroundPainter( new MattePainter( progressBackground ));
		panel.setBounds( progressBounds );
		panel.add( progress, BorderLayout.CENTER );
		// Added before the image; under a null layout earlier children paint on top, so the bar
		// shows over the image.
		frame.getContentPane().add( panel );

        // set up image viewer
        imageViewer = new JLabel( new ImageIcon( gifImage ) );
        imageViewer.setOpaque( true );
        // ImageIcon has already waited for the image to load, so its size is known here.
        imageViewer.setBounds( 0, 0, gifImage.getWidth(null), gifImage.getHeight(null) );
        frame.getContentPane().add( imageViewer );

        // set frame size
		frame.setSize(
			new Dimension( gifImage.getWidth( null ), gifImage.getHeight( null ) ) );
	}


	public Frame getParent() {
		return frame;
	}


	public void removeNotify() {
		frame.removeNotify();
	}


	public void dispose() {
		UIManager.put( "ProgressBar.selectionBackground", defaultProgressSelectionBackground );
		UIManager.put( "ProgressBar.selectionForeground", defaultProgressSelectionForeground );

		removeNotify();

		frame.dispose();
		// After this the instance cannot be used; later calls that reach frame will fail.
		frame = null;
		imageViewer = null;
	}


	public void setMaxProgress( int max ) {
		// Only the bar is updated; the maxProgress field keeps its initial value.
		progress.setMaximum( max );
	}

	public void setProgressLocation( Rectangle bounds )
	{
		progress.setBounds( bounds );
	}

}
