package com.gallarel.framework.ui;

import com.gallarel.event.ProjectEvent;
import com.gallarel.framework.AppFrame;
import com.gallarel.framework.Builder;
import com.gallarel.framework.LookAndFeelInterface;
import com.gallarel.util.Prefs;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.TimingTargetAdapter;
import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;
import org.jdesktop.swingx.JXLabel;
import org.jdesktop.swingx.JXPanel;
import org.jdesktop.swingx.painter.AbstractPainter;

/**
 * The class animates a popup panel showing up and going down.
 */
public class AnimatedPopupPanel {
	static Logger logger = Logger.getLogger(AnimatedPopupPanel.class);

	protected Animator showPopupAnimation;
	protected Animator hidePopupAnimation;
	protected ShowPopupTimingTarget showPopupTimingTarget;
	protected HidePopupTimingTarget hidePopupTimingTarget;
	protected Point location;
	protected JXPanel popupPanel;
	protected String title;
	protected JButton cancelButton;
	protected JButton secondButton;
	protected PopupTitleLabel popupTitleLabel;
	protected JLabel popupDescriptionLabel;
	protected boolean visible = false;
	protected JPanel popupContents;
	protected String prefsKey;
	protected JCheckBox checkBox;
	
	/**
	 * One panel per prefsKey; entries are only added here, so a key's panel, with its title,
	 * contents and size, is reused on every later getInstance.
	 */
	protected static HashMap<String, AnimatedPopupPanel> instanceMap = new HashMap<String, AnimatedPopupPanel>();
	
	@InjectedResource(key="GalleryPanel.popupRoundness")
	protected int popupRoundness;
	@InjectedResource(key="GalleryPanel.popupBackground")
	protected GradientPaint popupBackground;
	@InjectedResource(key="GalleryPanel.altPopupBackground")
	protected GradientPaint altPopupBackground;
	@InjectedResource(key="GalleryPanel.popupBorderColor")
	protected Color popupBorderColor;
	@InjectedResource(key="GalleryPanel.popupRounded")
	protected boolean popupRounded;
	@InjectedResource(key="GalleryPanel.popupBorderWidth")
	protected float popupBorderWidth;
	@InjectedResource(key="GalleryPanel.popupTitleTextColor")
	protected Color popupTitleTextColor;
	@InjectedResource(key="GalleryPanel.popupTitleTextHighlight")
	protected Color popupTitleTextHighlight;
	@InjectedResource(key="GalleryPanel.popupTitleFont")
	protected Font popupTitleFont;
	@InjectedResource(key="GalleryPanel.popupTextColor")
	protected Color popupTextColor;
	@InjectedResource(key="HeaderPanel.descriptionFont")
	private Font descriptionFont;

	/**
	 * the getInstance method maintains a map of AnimatedPopupPanels and returns
	 * the AnimatedPopupPanel for the given key.  Therefore, no instance will be 
	 * shared among more than one key.
	 * 
	 * @param prefsKey String - key for storing this
	 * @return AnimatedPopupPanel 
	 */
	public static AnimatedPopupPanel getInstance(String prefsKey) {
		if (!instanceMap.containsKey(prefsKey)) {
			AnimatedPopupPanel panel = new AnimatedPopupPanel(prefsKey);
			instanceMap.put(prefsKey, panel);
		}
		return instanceMap.get(prefsKey);
	}
	
	protected AnimatedPopupPanel(String prefsKey) {
		// Default panel has an empty title and contents, origin (0,0) and a 0x0 target size, so a
		// show before setSize and setLocation grows to nothing.
		this("",new JComponent() { }, new Point(0,0), new Dimension(0,0), prefsKey);
	}

	protected AnimatedPopupPanel(String pTitle, JComponent contents, Point pLocation, Dimension popupSize, String pPrefsKey) {
		// Injection must come first: the animators and initComponents read the injected colors,
		// fonts and border settings.
		ResourceInjector.get().inject(true, this);
		
		title = pTitle;
		location = pLocation;
		prefsKey = pPrefsKey;
		// initialize the animators
		showPopupTimingTarget = new ShowPopupTimingTarget(popupSize);
		// Both animations last 500 ms. Show runs fraction 0 to 1 and grows the panel.
		showPopupAnimation = new Animator(500,showPopupTimingTarget);
		showPopupAnimation.setAcceleration(0.2f);
		showPopupAnimation.setDeceleration(0.4f);
		hidePopupTimingTarget = new HidePopupTimingTarget();
		hidePopupAnimation = new Animator(500,hidePopupTimingTarget);
		// Hide starts at fraction 1 and runs backward, so its timingEvent gets 1 down to 0 and
		// shrinks the panel.
		hidePopupAnimation.setStartFraction(1f);
		hidePopupAnimation.setStartDirection(Animator.Direction.BACKWARD);
		hidePopupAnimation.setAcceleration(0.2f);
		hidePopupAnimation.setDeceleration(0.3f);
		
		initComponents(contents);
	}
	
	/**
	 * Sets the title for ths component
	 * @param pTitle
	 */
	public void setTitle(String pTitle) {
		this.title = pTitle;
		popupTitleLabel.setText(title);
	}
	
	/**
	 * Sets the description for the component. This will typically be displayed below the title
	 * @param pDesc description for the component
	 */
	public void setDescription(String pDesc) {
		popupDescriptionLabel.setText(pDesc);
	}
	
	/**
	 * sets the size of the popup
	 * 
	 * @param pSize target Dimension
	 */
	public void setSize(Dimension pSize) {
		// Only changes the target for the next show; the panel's current size is untouched.
		this.showPopupTimingTarget.setPreferredSize(pSize);		
	}
	
	/**
	 * Set the location of this popup
	 * 
	 * @param pLocation
	 */
	public void setLocation(Point pLocation) {
		// The point is kept by reference and read as screen coordinates when the show begins.
		location = pLocation;
	}
	/**
	 * Sets the contents of the panel. The default contents will be a Panel with null layout.
	 * Calling this method can modify this contents of this panel. 
	 * @param pContents : Component contents 
	 */
	public void setContents(JComponent pContents) {
		popupContents.removeAll();
		// Repaint synchronously so the old contents vanish before the new component is added.
		popupPanel.paintImmediately(0, 0, popupPanel.getWidth(), popupPanel.getHeight());
		popupContents.add(pContents, BorderLayout.NORTH);
	}
	
	/**
	 * Build the popup window with "contents" containing a text label with "message"
	 * 
	 * @param message String
	 */
	public void setMessage(String message) {
		JXLabel msgLabel = Utility.getWrappedLabel(message, -1);
		msgLabel.setForeground(popupTextColor);
		this.setContents(msgLabel);
		popupContents.updateUI();
	}
	
	/**
	 * Indicate that the background painter should be set with the alternate background
	 * color
	 */
	public void useAltBackgroundColor() {
		LookAndFeelInterface lnf = Builder.mainDialog.getLookAndFeel();
		Insets insets = new Insets(0, 6, 20, 20);
		AbstractPainter painter = lnf.getPopupPanelPainter(popupRounded,
				  this.popupRoundness, this.altPopupBackground,
				  this.popupBorderColor, this.popupBorderWidth, insets);
		this.popupPanel.setBackgroundPainter(painter);
	}
	
	/**
	 * Sets the visibility of the popup. If visibility is true, the popup is shown
	 * unless the user chose not to show it again; otherwise it is hidden
	 * @param pVisible : boolean 
	 */
	public void setVisible(boolean pVisible) {
		if ( pVisible ) {
			String prefValue = Prefs.getInstance().getProperty(prefsKey);
			// Shows only when no preference exists or it is "false"; "true", written when the
			// don't-show box was ticked, suppresses it. Hiding has no such check.
			if (prefValue == null || prefValue.equals(Boolean.FALSE.toString()))
				showPopupAnimation.start();
		} else {
			hidePopupAnimation.start();
		}
	}
	/**
	 * Checks the visibility state of the component
	 * @return boolean
	 */
	public boolean isVisible() {
		return this.visible;
	}
	
	protected void initComponents(JComponent contents) {
		
		Insets insets = new Insets(0, 6, 20, 20);
		LookAndFeelInterface lnf = Builder.mainDialog.getLookAndFeel();
		popupPanel = lnf
				.createPopupPanel(this.popupRounded,
								  this.popupRoundness, this.popupBackground,
								  this.popupBorderColor, this.popupBorderWidth, insets);
		popupPanel.setLayout(new BorderLayout());
		// An empty mouse listener still makes the panel the mouse target, so clicks stop here
		// instead of reaching components in lower layers.
		popupPanel.addMouseListener(new MouseAdapter() {
		});
		popupPanel.addKeyListener(new KeyAdapter() {
		});
		
		//
		// Title Panel
		//
		popupTitleLabel = new PopupTitleLabel(title);
		popupTitleLabel.setTextColor(this.popupTitleTextColor);
		popupTitleLabel.setTextHighlight(this.popupTitleTextHighlight);
		popupTitleLabel.setFont(this.popupTitleFont);
		popupTitleLabel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 0));
		
		//
		// Description Label
		//
		popupDescriptionLabel = new JLabel();
		popupDescriptionLabel.setBorder(BorderFactory.createEmptyBorder(1, 20, 0, 10));
		popupDescriptionLabel.setFont(descriptionFont);
		popupDescriptionLabel.setForeground(popupTextColor);

		JPanel headerPanel = new JPanel();
		headerPanel.setOpaque(false);
		headerPanel.setLayout(new BorderLayout());
		headerPanel.add(popupTitleLabel, BorderLayout.NORTH);
		headerPanel.add(popupDescriptionLabel, BorderLayout.CENTER);

		popupPanel.add(headerPanel, BorderLayout.NORTH);

		//
		// Buttons Panel
		//
		// cancel button
		cancelButton = createCancelButton();
		cancelButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// OK only hides; the don't-show choice is saved when the hide animation ends.
				AnimatedPopupPanel.this.hidePopupAnimation.start();
			}
		});
		// alternate button
		secondButton = createAlternateButton();
		
		checkBox = new JCheckBox();
		checkBox.setOpaque(false);
		checkBox.setText(Res.get("MsgDontShow"));
		checkBox.setFocusable(false);
		checkBox.setForeground(popupTextColor);

		Box buttonPanel = Box.createHorizontalBox();
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
		buttonPanel.add(checkBox);
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(secondButton);
		buttonPanel.add(Box.createHorizontalStrut(10));
		buttonPanel.add(cancelButton);
		popupPanel.add(buttonPanel, BorderLayout.SOUTH);
		//
		// Contents Panel
		// 
		popupContents = new JPanel(new BorderLayout());
		popupContents.setOpaque(false);
		popupContents.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));
		popupContents.add(contents, BorderLayout.NORTH);
		popupPanel.add(popupContents, BorderLayout.CENTER);

	}
	
	/**
	 * Get the target size (which can change!)
	 * 
	 * @return Preferred size for this
	 */
	public Dimension getPreferredSize() {
		return showPopupTimingTarget.getPreferredSize();
	}
	
	/**
	 * Indicate if this object is seeping out
	 * 
	 * @return true if the seepage is happening
	 */
	public boolean isOpening() {
		return showPopupAnimation.isRunning();
	}
	
	protected JButton createCancelButton() {
		LookAndFeelInterface lnf = Builder.mainDialog.getLookAndFeel();
		return lnf.createButton(Res.get("OK"));
	}
	
	protected JButton createAlternateButton() {
		LookAndFeelInterface lnf = Builder.mainDialog.getLookAndFeel();
		JButton btn = lnf.createButton("");
		// Hidden with empty text; callers must set text and make it visible.
		btn.setVisible(false);
		return btn;
	}
	
	/**
	 * Affects only direct children of popupPanel.
	 */
	protected void setPopupChildrenVisible(boolean visible) {
		Component[] components = this.popupPanel.getComponents();
		for (Component component : components) {
			component.setVisible(visible);
		}
	}
	
	protected class ShowPopupTimingTarget extends TimingTargetAdapter {

		Dimension preferredSize;
		
		public ShowPopupTimingTarget(Dimension popupSize) {
			preferredSize = popupSize;
		}
		
		public void setPreferredSize(Dimension size) {
			preferredSize = size;
		}
		
		public Dimension getPreferredSize() {
			return preferredSize;
		}
		
		@Override
		public void timingEvent(float fraction) {
			Dimension size = new Dimension();
			// Size scales with the fraction, e.g. a 300x200 target at 0.5 gives 150x100.
			size.width = Math.round(preferredSize.width * fraction);
			size.height = Math.round(preferredSize.height * fraction);
			popupPanel.setSize(size);
			popupPanel.repaint();
		}

		@Override
		public void begin() {
			// Clear the box on each show so a tick from the last showing is not saved again.
			if ( AnimatedPopupPanel.this.checkBox.isSelected() )
				AnimatedPopupPanel.this.checkBox.setSelected(false); // reset the "don't show again" checkbox
			// hide children popups while popping up the panel
			AnimatedPopupPanel.this.setPopupChildrenVisible(false);
			Point origin = new Point(AnimatedPopupPanel.this.location);
			JFrame frame = Builder.mainDialog.getFrame();
			// Converts a copy of the stored Point from screen to root pane coordinates.
			SwingUtilities.convertPointFromScreen(origin, frame.getRootPane());
			// Adjust the origin x ordinate if the popup's width exceeds the width of the available real estate.
			if ((origin.x + preferredSize.width) > frame.getContentPane().getWidth())
				origin.x = frame.getContentPane().getWidth() - preferredSize.width;
			
			// Starts at zero size and sits in the palette layer, above the frame's normal content.
			popupPanel.setBounds(origin.x,origin.y, 0,0);
			JLayeredPane layeredPane = frame.getLayeredPane();
			layeredPane.add(popupPanel, JLayeredPane.PALETTE_LAYER);

		}

		@Override
		public void end() {
			
			// let's show the children components again
			AnimatedPopupPanel.this.setPopupChildrenVisible(true);
			popupPanel.validate();
			// visible turns true only once the show animation ends; isOpening covers the time
			// before.
			AnimatedPopupPanel.this.visible = true;
			((AppFrame) Builder.mainDialog).fireProjectEvent(AnimatedPopupPanel.this,
					ProjectEvent.EVENT.POPUP_TOGGLE, null, null);

		}
	}
	
	protected class HidePopupTimingTarget extends TimingTargetAdapter {
		
		private Dimension preferredSize;
		
		public void timingEvent(float fraction) {
			Dimension size = new Dimension();
			size.width = Math.round(preferredSize.width * fraction);
			size.height = Math.round(preferredSize.height * fraction);
			popupPanel.setSize(size);
			popupPanel.repaint();
		}

		@Override
		public void begin() {
			// Shrink from the panel's actual size, not the preferred size, so a resized panel
			// collapses smoothly.
			preferredSize = popupPanel.getSize();
			// hide children popups while closing the panel
			AnimatedPopupPanel.this.setPopupChildrenVisible(false);
		}
		@Override
		public void end() {
			JLayeredPane layeredPane = Builder.mainDialog.getFrame().getLayeredPane();
			// The panel is added to the layered pane on every show, so it is taken out here.
			layeredPane.remove(popupPanel);
			AnimatedPopupPanel.this.visible = false;
			// the preference for this key records that the popup should not be shown again
			if (AnimatedPopupPanel.this.checkBox.isSelected()) {
				Prefs.getInstance().setProperty(AnimatedPopupPanel.this.prefsKey,
						Boolean.TRUE.toString());
			}
			// notify listeners by firing the project event(POPUP_TOGGLE)
			((AppFrame) Builder.mainDialog).fireProjectEvent(AnimatedPopupPanel.this,
					ProjectEvent.EVENT.POPUP_TOGGLE, null, null);
		}
	}

	public String getKey() {
		return prefsKey;
	}
}
