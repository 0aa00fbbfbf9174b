/*
 * Shows a scrollable grid of image thumbnails over a vertical gradient background, plus a separate
 * panel with a size slider and two step icons. Each added label has an ImageHolder at the same
 * index in images, so add, remove, removeAll, getIcon and setIcon keep the two lists in step. When
 * the slider settles, stateChanged sets a new thumbnail width, scrolls to the origin and starts a
 * screen transition. The transition calls setupNextScreen to rebuild every icon, and the
 * animator's end callback then either runs one queued resize or restores the saved scroll
 * position.
 */
package com.gallarel.framework.ui;

import com.gallarel.renderer.ImageHolder;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.Utility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;
import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.TimingTargetAdapter;
import org.jdesktop.animation.transitions.Effect;
import org.jdesktop.animation.transitions.EffectsManager;
import org.jdesktop.animation.transitions.ScreenTransition;
import org.jdesktop.animation.transitions.TransitionTarget;
import org.jdesktop.animation.transitions.effects.CompositeEffect;
import org.jdesktop.animation.transitions.effects.Move;
import org.jdesktop.animation.transitions.effects.Scale;
import org.jdesktop.fuse.ResourceInjector;
import org.jdesktop.fuse.swing.SwingModule;

public class ImageBrowser extends ScrollableFlowPanel implements TransitionTarget, ChangeListener {

	private static Logger logger						= Logger.getLogger(ImageBrowser.class);
	private static final int SLIDER_INCREMENT			= 50;
	private static final int SCALE_FACTOR				= 25;
	
	/**
	 * Starts at the slider's default of 5 times SCALE_FACTOR 25, which is 125 pixels.
	 */
	private int thumbnailWidth							= 125;
	/**
	 * A 500 ms animator shared with the screen transition; its end callback drives the
	 * pending-resize and scroll-restore logic.
	 */
	private Animator animator 							= new Animator(500, new AnimationTimingTargetAdapter());
	private ScreenTransition transition;
	private List<ImageHolder> images					= new ArrayList<ImageHolder>();
	/**
	 * The range 1 to 15 gives thumbnail widths from 25 to 375 pixels.
	 */
	private JSlider slider								= Utility.isWindowsOS() 
														? new SRWindowsSlider(1, 15, 5) 
														: new JSlider(1, 15, 5);
	private JPanel scalePanel;
	/**
	 * The height the cached gradient was built for; a new gradient is made only when the painted
	 * height changes.
	 */
	private int prevHeight								= 0;
	private GradientPaint bgGradient					= null;
	private Color gradientStart							= new Color(232, 232, 232);
	private Color gradientEnd							= new Color(210, 208, 208);
	private class AnimationTimingTargetAdapter extends TimingTargetAdapter {
		
		/**
		 * The view was moved to the origin when the slider changed. Once the transition ends, the
		 * saved position is restored, or a pending resize is started first, queued on the event
		 * thread rather than set inside the timing callback.
		 */
		public void end() {
			
			{
				
				SwingUtilities.invokeLater(new Runnable() {
					
					public void run() {
						
						// A restart here uses whatever width the latest slider change stored, and
						// viewPosition is left alone so it is restored after that later run ends.
						if (resizePending) {
							
							resizePending = false;
							transition.start();
						} else if (getParent() instanceof JViewport && viewPosition != null) {
							
							((JViewport)getParent()).setViewPosition(viewPosition);
						}
					}
				});
			}
		}
	}
	
	private class SliderMouseAdapter extends MouseAdapter {
		
		private Border PLAIN_BORDER = new EmptyBorder(1, 1, 1, 1);
		private Border HOVER_BORDER = LineBorder.createGrayLineBorder();
		
		/**
		 * The clicked label is told apart by the name set in initComponents, and any label other
		 * than the small icon counts as the large one. Values are clamped, so at maximum 15 a
		 * click on the large icon sets 15 again.
		 */
		public void mouseClicked(MouseEvent e) {
			
			int val = slider.getValue();
			
			if (((JLabel)e.getSource()).getName().contentEquals("smallSliderLabel")) {
				
				slider.setValue(Math.max(val-1, slider.getMinimum()));
			} else {
				
				slider.setValue(Math.min(val+1, slider.getMaximum()));
			}
		}
		
		public void mouseEntered(MouseEvent e) {
			
			((JLabel)e.getSource()).setBorder(HOVER_BORDER);
		}
		
		public void mouseExited(MouseEvent e) {
			
			((JLabel)e.getSource()).setBorder(PLAIN_BORDER);
		}
	}
	
	/**
	 * The scroll position saved before a resize transition; it stays null until the first slider
	 * change made inside a viewport.
	 */
	Point viewPosition;
	/**
	 * Set when the slider settles while a transition runs; at most one further transition is
	 * queued, however many changes arrive meanwhile.
	 */
	private boolean resizePending						= false;
	
	public ImageBrowser() {
		
		super(1);
		animator.setAcceleration(0.1F);
        animator.setDeceleration(0.4F);
        transition = new ScreenTransition(this, this, animator);
        
		// If building the controls fails, ErrorHandler handles it and construction goes on with
		// whatever components were made.
		try {
			
			init();
		} catch (Exception e) {
			
			ErrorHandler.handleError(e);
		}
		slider.addChangeListener(this);
	}
	
	private void init() throws Exception {
		
		initComponents();
	}
	
	public ImageBrowser(int scaleMin, int scaleMax, int scaleValue) {
		
		this();
		// These setters fire through the change listener already registered, so a changed value
		// starts a resize transition.
		slider.setMinimum(scaleMin);
		slider.setMaximum(scaleMax);
		slider.setValue(scaleValue);
	}
	
	protected void initComponents() throws Exception {
		
		if (slider instanceof SRWindowsSlider) {
			
			((SRWindowsSlider)slider).setIsFocusPainted(false);
		}
		JLabel label					= new JLabel("Preview Size:");
		label.setAlignmentX(Component.LEFT_ALIGNMENT);
		slider.setAlignmentX(Component.LEFT_ALIGNMENT);
		// The slider's minimum and maximum sizes are pinned to its preferred size, narrowed by 10
		// pixels on macOS, so the grid bag layout cannot stretch or shrink it.
		Dimension dim					= slider.getPreferredSize();
		if (Utility.isMacOS()) {
			
			dim.width -= 10;
		}
		slider.setMaximumSize(dim);
		slider.setMinimumSize(dim);
		// Grid columns are 0 for the caption, 1 for the small icon, 2 for the slider and 3 for the
		// large icon; the negative side insets pull each icon a few pixels toward the slider.
		scalePanel						= new JPanel(new GridBagLayout());
		GridBagConstraints gbc			= new GridBagConstraints();
		gbc.anchor						= GridBagConstraints.NORTH;
		gbc.insets						= Utility.isWindowsOS() ? new Insets(3, 0, 0, 5) : new Insets(5, 0, 0, 5);
		scalePanel.add(label, gbc);
		SliderMouseAdapter sliderMouseAdapter = new SliderMouseAdapter();
		JLabel smLabel					= new JLabel(Utility.injectIcon("COMPONENT_imageBrowserSm"));
		smLabel.setName("smallSliderLabel");
		smLabel.addMouseListener(sliderMouseAdapter);
		gbc								= new GridBagConstraints();
		gbc.gridx						= 1;
		gbc.anchor						= GridBagConstraints.NORTH;
		gbc.insets						= Utility.isWindowsOS() ? new Insets(3, 0, 0, -2) : new Insets(6, 0, 0, -4);
		scalePanel.add(smLabel, gbc);
		JLabel lgLabel					= new JLabel(Utility.injectIcon("COMPONENT_imageBrowserLg"));
		lgLabel.setName("largeSliderLabel");
		lgLabel.addMouseListener(sliderMouseAdapter);
		gbc								= new GridBagConstraints();
		gbc.gridx						= 3;
		gbc.anchor						= GridBagConstraints.NORTH;
		gbc.insets						= Utility.isWindowsOS() ? new Insets(3, -2, 0, 0) : new Insets(6, -4, 0, 0);
		scalePanel.add(lgLabel, gbc);
		gbc								= new GridBagConstraints();
		gbc.gridx						= 2;
		scalePanel.add(slider, gbc);
	}
	
	protected void paintComponent(Graphics g) {
		
		// Needs a parent. Painting to the larger of its own and the parent's height keeps the
		// gradient covering the viewport when a few thumbnails leave the panel shorter than it.
		int h							= Math.max(getHeight(), getParent().getHeight());
		
		if (h != prevHeight) {
			
			prevHeight					= h;
			bgGradient					= new GradientPaint(0, 0, gradientStart, 0, prevHeight, gradientEnd, true);
		}
		((Graphics2D) g).setPaint(bgGradient);
		g.fillRect(0, 0, getWidth(), prevHeight);
	}
	
	public void removeAll() {
		
		images.clear();
		super.removeAll();
	}
	
	/**
	 * Drops the ImageHolder at the component's index before removing it, so the parallel list
	 * stays aligned; an unknown component leaves images unchanged.
	 */
	public void remove(Component component) {
		
		for (int i=0;i<getComponentCount();i++) {
			
			Component c			= getComponent(i);
			
			if (c.equals(component)) {
				
				images.remove(i);
				break;
			}
		}
		super.remove(component);
	}
	
	public Component add(JLabel label, BufferedImage image) {
		
		// The thumbnail is scaled to the current thumbnailWidth, and the Move plus Scale effect
		// makes the label slide and resize during the changing phase of each transition.
		ImageHolder imageHolder			= new ImageHolder(image);
		images.add(imageHolder);
		label.setIcon(new ImageIcon(imageHolder.getImage(thumbnailWidth)));
        Effect move						= new Move();
        Effect scale					= new Scale();
        CompositeEffect comp			= new CompositeEffect(move);
        comp.addEffect(scale);
        comp.setRenderComponent(true);
        EffectsManager.setEffect(label, comp, EffectsManager.TransitionType.CHANGING);
		return add(label);
	}
	
	/**
	 * Builds a new icon from the stored holder at the current width, or returns null if thumb is
	 * not a child.
	 */
	public Icon getIcon(JLabel thumb) {
		
		Icon icon						= null;
		
		for (int i=0;i<getComponentCount();i++) {
			
			Component c					= getComponent(i);
			
			if (c.equals(thumb)) {
				
				icon					= new ImageIcon(images.get(i).getImage(thumbnailWidth));
				break;
			}
		}
		return icon;
	}
	
	public void setIcon(JLabel thumb, BufferedImage image) {
		
		// Replaces the holder at thumb's index and its icon; if thumb is not a child, nothing
		// changes.
		ImageHolder imageHolder			= new ImageHolder(image);
		for (int i=0;i<getComponentCount();i++) {
			
			try {
				
				Component c				= getComponent(i);
				
				if (c.equals(thumb)) {
					
					images.set(i, imageHolder);
					thumb.setIcon(new ImageIcon(imageHolder.getImage(thumbnailWidth)));
				}	
			} catch (IndexOutOfBoundsException e) {
				
				//sometimes we are trying to set an image that is no longer on the canvas.
				//Swallow the exception
			}
		}
	}
	
	public JPanel getScalePanel() {
		
		return scalePanel;
	}
	
	/**
	 * The height argument is ignored: the image takes the parent's height and holds only the
	 * background gradient from paintComponent.
	 */
	public BufferedImage createImage(int width, int height) {
		
		//reference height from the canvas
		BufferedImage img	= (BufferedImage)super.createImage(width, getParent().getHeight());
		Graphics2D g2		= img.createGraphics();
		paintComponent(g2);
		g2.dispose();
		return img;
	}
	
	/**
	 * Called by ScreenTransition once the current layout is captured. It rescales every thumbnail
	 * to the new width, pairing component i with images entry i, and revalidate re-lays out the
	 * flow so the effects can animate the change.
	 */
	public void setupNextScreen() {
		
		for (int i=0;i<images.size();i++) {
			
			((JLabel)getComponent(i)).setIcon(new ImageIcon(images.get(i).getImage(thumbnailWidth)));
		}
		revalidate();
	}
	
	public void stateChanged(ChangeEvent event) {
		
		// Events are ignored while the thumb is being dragged, so there is one resize per release;
		// for example, value 8 gives a width of 200.
		if (!slider.getValueIsAdjusting()) {
			
			thumbnailWidth		= slider.getValue() * SCALE_FACTOR;
			// The position is saved only when no transition runs, so a queued resize keeps the
			// position saved before the first run.
			if (getParent() instanceof JViewport && !transition.getAnimator().isRunning()) {
				
				viewPosition	= ((JViewport)getParent()).getViewPosition();
				((JViewport)getParent()).setViewPosition(new Point(0, 0));
			}
			// A transition already running is not restarted; the new width is applied when it ends.
			if (!transition.getAnimator().isRunning()) {
				
				transition.start();
			} else {
				
				resizePending	= true;
			}
		}
	}
	
	/**
	 * The browser sits in a scroll pane so its parent is a JViewport, which both paintComponent
	 * and the scroll save and restore rely on.
	 */
	private static void createAndShowGUI () {
		  
    JFrame frame = new JFrame ("Image Browser");
    frame.setLayout(new BorderLayout());
    frame.setDefaultCloseOperation (JFrame.EXIT_ON_CLOSE);
    frame.setSize(500, 400);
    JScrollPane scroll = new JScrollPane();
    ImageBrowser component = new ImageBrowser();
    scroll.setViewportView(component);
    frame.add(scroll,  BorderLayout.CENTER);
    JPanel scalePanel			= component.getScalePanel();
    frame.add(scalePanel, BorderLayout.SOUTH);
    frame.setVisible (true);
	}

	public static void main (String[] args) {
	 
		// A failed look and feel setup is only logged at debug level, and the default look stays.
		try {
			
			UIManager.setLookAndFeel (UIManager.getSystemLookAndFeelClassName());
		} catch (ClassNotFoundException ex) {
		  
			logger.debug(ex);
		} catch (InstantiationException ex) {
		  
			logger.debug(ex);
		} catch (IllegalAccessException ex) {
		  
			logger.debug(ex);
		} catch (UnsupportedLookAndFeelException ex) {
		  
			logger.debug(ex);
		}
		// The scale panel's icons are read from the "images" resources, as the program loads them.
		ResourceInjector.addModule(new SwingModule());
		ResourceInjector.get("images").load(ImageBrowser.class, new String[] { "/com/gallarel/framework/resource/baseImages.properties" });
		
		Runnable doCreateAndShowGUI = new Runnable() {
			
			public void run() {
				
				createAndShowGUI();
			}
		};
		SwingUtilities.invokeLater(doCreateAndShowGUI);
	}
}
