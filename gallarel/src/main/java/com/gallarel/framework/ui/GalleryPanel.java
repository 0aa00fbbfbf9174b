/*
 * Draws a panel with an optional centred bold title over a contents area and, when the popup is
 * enabled, a header button that grows a styled popup out from under itself. The constructor stores
 * the texts, builds the header and contents through initComponents, and then creates two 500 ms
 * animators. A button click checks on the event thread that the commander has a project, then
 * starts the show animation. That animation places the popup below the button inside a new
 * FadePanel and grows it. Cancel and Open start the hide animation, which shrinks the popup to
 * nothing and detaches it. Open then also forwards the event to openAction.
 */
package com.gallarel.framework.ui;

import com.gallarel.framework.AppCommander;
import com.gallarel.framework.Builder;
import com.gallarel.framework.LookAndFeelInterface;
import com.gallarel.framework.MainDialog;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.TimingTargetAdapter;
import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;
import org.jdesktop.swingx.JXPanel;

/** a panel with a title and an optional animated popup
 *
 */

public class GalleryPanel extends JXPanel implements ActionListener {

	protected static Logger logger = Logger.getLogger(GalleryPanel.class);

	protected MainDialog app;

	/**
	 * Created only when the popup is enabled, so they stay null otherwise.
	 */
	protected Animator showPopupAnimation;
	protected Animator hidePopupAnimation;

	/**
	 * Built by createHeader only when the popup is enabled, and resized in place by both timing
	 * targets.
	 */
	protected JXPanel popupPanel;	
	protected JButton cancelButton;
	protected JButton openButton;
	protected JLabel titleLabel;
	protected String title;
	protected boolean enablePopup;
	protected JButton popupButton;
	protected String popupTitle;
	protected String popupButtonToolTip;
	/**
	 * Holds a transparent BorderLayout panel from initComponents until setContents replaces the
	 * reference.
	 */
	protected JPanel contents;
	/**
	 * Run by the Open button after the hide animation starts; when it is null, Open only hides the
	 * popup.
	 */
	protected Action openAction;

	/**
	 * These injected values are filled in at the start of initComponents, before any header or
	 * popup component reads them.
	 */
	@InjectedResource(key="GalleryPanel.popupRoundness")
	protected int popupRoundness;

	@InjectedResource(key="GalleryPanel.popupBackground")
	protected GradientPaint popupBackground;

	@InjectedResource(key="GalleryPanel.popupBorderColor")
	protected Color popupBorderColor;

	@InjectedResource(key="GalleryPanel.popupRounded")
	protected boolean popupRounded;

	@InjectedResource(key="GalleryPanel.popupBorderWidth")
	protected float popupBorderWidth;

	@InjectedResource(key="GalleryPanel.titleColor")
	protected Color titleColor;

	@InjectedResource(key="GalleryPanel.popupTitleTextColor")
	protected Color popupTitleTextColor;

	@InjectedResource(key="GalleryPanel.popupTitleTextHighlight")
	protected Color popupTitleTextHighlight;

	@InjectedResource(key="GalleryPanel.popupTitleFont")
	protected Font popupTitleFont;

	/**
	 * When true, the popup hangs from the button's right edge and grows leftward, because its x
	 * shifts by each frame's gain in width.
	 */
	@InjectedResource(key="GalleryPanel.popupToLeft")
	protected boolean popupToLeft;

	@InjectedResource(key="GalleryPanel.headerSeparator")
	protected Color headerSeparator;

	public GalleryPanel(MainDialog pApp, String pTitle, boolean pEnablePopup, String pPopupTitle, Dimension popupSize,
			String pPopupButtonToolTip) {
		app = pApp;
		title = pTitle;
		enablePopup = pEnablePopup;
		popupTitle = pPopupTitle;
		popupButtonToolTip = pPopupButtonToolTip;
		// Must follow the assignments above, because building the header reads title, enablePopup,
		// popupTitle and popupButtonToolTip.
		initComponents();
		if (enablePopup) {
			// Runs forward from fraction 0 to 1, so ShowPopupTimingTarget grows the popup from
			// zero to popupSize.
			showPopupAnimation = new Animator(500, new ShowPopupTimingTarget(popupSize));
			showPopupAnimation.setAcceleration(.2f);
			showPopupAnimation.setDeceleration(.4f);
			hidePopupAnimation = new Animator(500, new HidePopupTimingTarget());
			// Starting at fraction 1 and running backward makes the fraction fall to 0, so
			// HidePopupTimingTarget shrinks the popup from its captured size.
			hidePopupAnimation.setStartFraction(1f);
			hidePopupAnimation.setStartDirection(Animator.Direction.BACKWARD);
			hidePopupAnimation.setAcceleration(.2f);
			hidePopupAnimation.setDeceleration(.3f);
		}
	}

	public void actionPerformed(ActionEvent e) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				AppCommander commander = app.getCommander();
				if (commander.project != null) {
					// A click while the popup is still growing is ignored rather than restarting
					// it.
					if (!showPopupAnimation.isRunning())
						showPopupAnimation.start();
				}
				else {
					// Without an open project, the popup is not shown and the user gets an
					// information message instead.
					JOptionPane.showMessageDialog(app.getFrame(), Res.get("GalleryPopupNoAlbum"), Res.get("GalleryPopupNoAlbumTitle"), JOptionPane.INFORMATION_MESSAGE);
				}
			}
		});
	}

	public JPanel getContents() {
		return contents;
	}

	public void setContents(JPanel pContents) {
		contents = pContents;
		this.add(contents, BorderLayout.CENTER);
	}

	protected void initComponents() {

		// Injection runs first so that titleColor, headerSeparator and the popup styles already
		// hold resource values when the lines below use them.
		ResourceInjector.get().inject(true, this);

		this.setLayout(new BorderLayout());
		this.setBorder(BorderFactory.createEmptyBorder(1, 0, 0, 0));
		this.setOpaque(false);

		contents = new JPanel(new BorderLayout());
		contents.setOpaque(false);
		this.add(contents, BorderLayout.CENTER);

		titleLabel = new JLabel(title);
		titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
		titleLabel.setFont(this.titleLabel.getFont().deriveFont(Font.BOLD));
		titleLabel.setForeground(titleColor);

		popupButton = createPopupButton();
		// The panel listens to its own button, so clicks reach actionPerformed.
		popupButton.addActionListener(this);

		this.add(createHeader(), BorderLayout.NORTH);
	}

	protected JComponent createHeader() {
		Box topBox = Box.createVerticalBox();

		// Add the title
		if (!(title == null || title.contentEquals(""))) {
			topBox.add(createTitleArea());
		}

		// if popup allowed
		if (enablePopup) {
			// The separator line and the button row appear only with the popup enabled.
			topBox.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, headerSeparator));
			topBox.add(Box.createVerticalStrut(4));
			topBox.add(createButtonArea());

			// The popup is built here but not added to any container; ShowPopupTimingTarget.begin
			// places it each time it is shown.
			popupPanel = createPopupPanel();
		}

		// give space between the header to the contents
		topBox.add(Box.createVerticalStrut(4));

		return topBox;
	}

	protected JComponent createTitleArea() {
		Box titleBox = Box.createHorizontalBox();
		titleBox.add(Box.createHorizontalGlue());
		titleBox.add(titleLabel);
		titleBox.add(Box.createHorizontalGlue());
		return titleBox;
	}

	protected JComponent createButtonArea() {
		Box buttonBox = Box.createHorizontalBox();
		buttonBox.add(Box.createHorizontalGlue());
		buttonBox.add(popupButton);
		buttonBox.add(Box.createHorizontalGlue());
		return buttonBox;
	}

	protected JButton createPopupButton() {
		final LookAndFeelInterface lnf = app.getLookAndFeel();
		JButton button = lnf.createButton(Res.get("GalleryPanel.popup.button.label"));
		// Only on Windows does the button get the injected icon, left alignment and the title
		// colour; if the icon fails to load, the error is reported and the button keeps its text.
		if (Utility.isWindowsOS()) {
			String key = "RG_popup";
			try {
				button.setIcon(Utility.injectIcon(key));
				button.setHorizontalAlignment(SwingConstants.LEFT);
			} catch (Exception ex) {
				ErrorHandler.handleError(ex, Utility.formatRes("GalleryPanel.error.prefix", key));
			}
			button.setForeground(titleColor);
		}

		button.setOpaque(false);
		button.setToolTipText(popupButtonToolTip);
		return button;
	}

	protected JXPanel createPopupPanel() {

		final LookAndFeelInterface lnf = app.getLookAndFeel();

		JXPanel popup = lnf.createPopupPanel(popupRounded, popupRoundness, popupBackground, popupBorderColor, popupBorderWidth);
		popup.setLayout(new BorderLayout());

		// add popup title
		PopupTitleLabel popupTitleLabel = new PopupTitleLabel(popupTitle);
		popupTitleLabel.setTextColor(popupTitleTextColor);
		popupTitleLabel.setTextHighlight(popupTitleTextHighlight);
		popupTitleLabel.setFont(popupTitleFont);
		popupTitleLabel.setBorder(BorderFactory.createEmptyBorder(3, 20, 3, 0));
		popup.add(popupTitleLabel, BorderLayout.NORTH);

		// add cancel and "open" buttons
		cancelButton = lnf.createButton(Res.get("Cancel"));
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				hidePopupAnimation.start();
			}
		});

		openButton = lnf.createButton(Res.get("Open"));
		openButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				handleOpenAction(e);
			}
		});

		// Gives Cancel and Open one common size before they are laid out side by side.
		Utility.equalSizes(new JButton[]{cancelButton,openButton});
		Box buttonPanel = Box.createHorizontalBox();
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 25));
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(cancelButton);
		buttonPanel.add(Box.createHorizontalStrut(5));
		buttonPanel.add(openButton);
		popup.add(buttonPanel, BorderLayout.SOUTH);

		return popup;
	}

	/**
	 * The hide animation starts before openAction runs, so the popup closes whether or not an
	 * action is set.
	 */
	protected void handleOpenAction(ActionEvent e) {
		hidePopupAnimation.start();
		if (openAction != null) {
			openAction.actionPerformed(e);
		}
	}

	/**
	 * Called from the end of the show animation, after the popup's children are visible and Cancel
	 * has asked for focus.
	 */
	protected void popupVisibleAction() {
		// meant to be overridden in children
	}

	private class ShowPopupTimingTarget extends TimingTargetAdapter {
		Dimension preferredSize;
		int maxHeight;

		/**
		 * Keeps a reference to the caller's Dimension, which begin later changes; maxHeight keeps
		 * the first height so that a later show can grow back after an earlier clamp.
		 */
		public ShowPopupTimingTarget(Dimension popupSize) {
			preferredSize = popupSize;
			maxHeight = popupSize.height;
		}

		@Override
		public void timingEvent(float fraction) {
			// The size scales with the fraction; for example, 300x200 at fraction 0.5 gives
			// 150x100.
			Dimension size = new Dimension();
			size.width = Math.round(preferredSize.width * fraction);
			size.height = Math.round(preferredSize.height * fraction);
			if (popupToLeft) {
				Rectangle r = popupPanel.getBounds();
				// Keeps the right edge fixed: with x 500, width 100 and new width 150, x becomes
				// 450.
				popupPanel.setLocation(r.x - (size.width - r.width), r.y);
			}
			popupPanel.setSize(size);
			popupPanel.repaint();
		}

		@Override
		public void begin() {
			// Space kept free below the popup within the frame height; it is 180 on macOS.
			int offset = 230;
			if (Utility.isMacOS())
				offset = 180;

			Dimension size = Builder.mainDialog.getFrame().getSize();

			// Caps the height by the frame height minus that offset; for example, maxHeight 600
			// and a frame height of 700 give min(600, 470) = 470.
			int height = Math.max(preferredSize.height, maxHeight);
			preferredSize.height = Math.min(height, size.height - offset);


			// Children stay hidden while the popup grows, so they are not laid out at tiny sizes.
			setPopupChildrenVisible(false);
			Point origin = popupButton.getLocationOnScreen();
			JFrame frame = app.getFrame();
			// Turns the button's screen position into content-pane coordinates, which is where the
			// popup bounds are set.
			SwingUtilities.convertPointFromScreen(origin, frame.getContentPane());

			offset = (Utility.isWindowsOS()) ? 15 : 0;
			// Shifts the popup down by the menu bar height, or by 15 on Windows when that is
			// larger, plus the button height below.
			offset = Math.max(frame.getJMenuBar().getHeight(), offset);
			origin.y += (offset + popupButton.getHeight());
			if (popupToLeft)
				origin.x += popupButton.getWidth();
			popupPanel.setBounds(origin.x, origin.y, 0, 0);
			// Each show gets a new FadePanel, which is given the hide animator.
			FadePanel fade = new FadePanel();
			fade.setVisible(true);
			fade.setAnimator(hidePopupAnimation);
			fade.add(popupPanel);
		}

		@Override
		public void end() {
			// Shows the children, lays them out at the final size, focuses Cancel and then calls
			// the subclass hook.
			setPopupChildrenVisible(true);
			popupPanel.validate();
			cancelButton.requestFocusInWindow();
			popupVisibleAction();
		}
	}

	private class HidePopupTimingTarget extends TimingTargetAdapter {

		private Dimension preferredSize;

		@Override
		public void timingEvent(float fraction) {
			Dimension size = new Dimension();
			size.width = Math.round(preferredSize.width * fraction);
			size.height = Math.round(preferredSize.height * fraction);
			if (popupToLeft) {
				Rectangle r = popupPanel.getBounds();
				// Mirrors the show step and keeps the right edge fixed as the popup narrows.
				popupPanel.setLocation(r.x + (r.width - size.width), r.y);
			}
			popupPanel.setSize(size);
			popupPanel.repaint();
		}

		@Override
		public void begin() {
			// Captures the current size as the full size, so hiding shrinks from whatever size the
			// popup actually reached.
			preferredSize = popupPanel.getSize();
			setPopupChildrenVisible(false);
		}

		@Override
		public void end() {
			// Removes the popup from each component in the palette layer above the button; every
			// component in that layer is cast to FadePanel.
			JLayeredPane layeredPane = JLayeredPane.getLayeredPaneAbove(popupButton);
			Component[] components = layeredPane.getComponentsInLayer(JLayeredPane.PALETTE_LAYER);
			for (Component c : components) {
				((FadePanel) c).remove(popupPanel);
			}
		}

	}

	/**
	 * Changes only the popup's direct children, not the popup itself.
	 */
	private void setPopupChildrenVisible(boolean visible) {
		// show or hide the popup's children
		Component[] components = popupPanel.getComponents();
		for (Component component : components) {
			component.setVisible(visible);
		}
	}
}
