/*
 * Builds a side panel whose resource tabs slide out to the right inside a JXCollapsiblePane, and
 * leaves a vertical expand button when it is collapsed. The constructor injects the styling fields
 * and then calls initComponents, which assembles the expand box, the header and footer end caps,
 * the tab button bar and a layered content pane. addResourceTab adds a toggle button to the bar
 * and places the resource in the layer that matches the button's index. Clicking a tab fires
 * GALLERY_CHANGED with the old and new indices, and the layered pane crossfades between those two
 * layers. The collapsed state and the pane's visibility are saved in Prefs under HidePhotoPanel
 * and ShowGallery and are read back when the panel is built.
 */
package com.gallarel.framework.ui;

import com.gallarel.framework.Builder;
import com.gallarel.framework.LookAndFeelInterface;
import com.gallarel.util.Prefs;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.MouseInputAdapter;

import org.apache.log4j.Logger;
import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.TimingTargetAdapter;
import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;
import org.jdesktop.swingx.JXButton;
import org.jdesktop.swingx.JXCollapsiblePane;
import org.jdesktop.swingx.JXPanel;
import org.jdesktop.swingx.icon.EmptyIcon;
import org.jdesktop.swingx.painter.AbstractAreaPainter;
import org.jdesktop.swingx.painter.Painter;
import org.jdesktop.swingx.painter.RectanglePainter;

/**
 * 
 * The entire panel which contains all Resources such as BackgroundImages, Clouds, and Photographs.
 * 
 */

public class ResourcesPanel extends JPanel implements ActionListener {

	protected static Logger logger = Logger.getLogger(ResourcesPanel.class);

	/**
	 * Property name fired by actionPerformed with the old and new tab indices; initComponents
	 * registers the contents pane as its listener.
	 */
	public static String GALLERY_CHANGED = "GalleryChanged";

	/**
	 * Tab buttons use their resource id as action command, so a tab whose id equals this string
	 * would be routed to the expand branch of actionPerformed.
	 */
	protected static final String EXPAND_COMMAND = "expand";

	protected JXCollapsiblePane collapsiblePane;

	/**
	 * Visible only while the collapsible pane is collapsed; adjustPanelForPrefs, actionPerformed
	 * and the animation listener keep it in step.
	 */
	protected JComponent expandBox;
	protected JButton expandButton;
	protected JLabel titleLabel;
	/**
	 * Holds the tab button bar in the north and the layered contents in the center; it is hidden
	 * when the title is clicked and shown again once expansion finishes.
	 */
	protected JPanel resourceTabs;

	/**
	 * Painted inner panel that sits inside the collapsible pane; setPreferredSize on this outer
	 * panel is redirected here.
	 */
	protected JXPanel resourcesPanel;

	@InjectedResource(key = "ResourcesPanel.titleForeground")
	protected Color titleForeground;
	@InjectedResource(key = "ResourcesPanel.titleOver")
	protected Color titleOver;
	@InjectedResource(key = "ResourcesPanel.titleFont")
	protected Font titleFont;
	@InjectedResource(key = "ResourcesPanel.gradientFill")
	protected GradientPaint gradientFill;
	/**
	 * When true, createResourcesPanel paints gradientFill instead of using the look and feel's
	 * painter unchanged.
	 */
	@InjectedResource(key = "ResourcesPanel.useFill")
	protected boolean useFill;
	/**
	 * Passed to the look and feel's button painter for the expand button.
	 */
	@InjectedResource(key = "ResourcesPanel.expandButtonRoundness")
	protected int expandButtonRoundness;

	/**
	 * Separator color used on Windows; the Mac color below is used on every other OS.
	 */
	@InjectedResource(key = "common.borderColor")
	protected Color tabsSeparatorColor;
	@InjectedResource(key = "common.borderColorMac")
	protected Color tabsSeparatorColorMac;

	/**
	 * Both icons are created only when still null, so a subclass may assign them before
	 * initComponents runs.
	 */
	protected Icon collapseIcon;
	protected Icon expandIcon;

	protected JPanel buttonBox;
	protected JComponent contents;
	protected ButtonGroup buttonGroup;

	protected LookAndFeelInterface lookAndFeel;
	/**
	 * Compared against SwingConstants.LEFT and RIGHT to pick the padding side and the chevron
	 * directions.
	 */
	protected int location;

	protected JLabel statusArea;

	/**
	 * Index of the selected tab in buttonBox, or -1 before the first selection; it becomes the old
	 * value of the next GALLERY_CHANGED event.
	 */
	protected int currentSelection = -1;

	/**
	 * Shared by the expand button and the title label, so it must exist before initComponents
	 * attaches it.
	 */
	protected MouseInputAdapter mouseAdapter;

	public ResourcesPanel(JLabel statusLabel, LookAndFeelInterface pLookAndFeel, int pLocation) {
		// Injection comes first because initComponents reads injected fields such as titleFont,
		// useFill and expandButtonRoundness.
		ResourceInjector.get().inject(true, this);
		statusArea = statusLabel;
		lookAndFeel = pLookAndFeel;
		location = pLocation;
		mouseAdapter = getTitleAreaMouseListener();
		initComponents();
	}

	/** Note: The ResourcePanel is given a bit of padding so that an upper right hand corner may be added. */
	protected void initComponents() {
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

		// The Expand Button is always created at the start
		expandButton = createExpandButton();
		expandButton.addMouseListener(mouseAdapter);
		expandBox = createExpandBox();

		add(expandBox);

		resourcesPanel = createResourcesPanel();

		JComponent header = createHeader();
		if (header != null) {
			resourcesPanel.add(header, BorderLayout.NORTH);
		}

		// footer may be null
		JComponent footer = createFooter();
		if (footer != null) {
			resourcesPanel.add(footer, BorderLayout.SOUTH);
		}

		resourceTabs = new JPanel(new BorderLayout());
		resourceTabs.setOpaque(false);

		// buttonBox must be created before any tab is added, because the layered pane's add reads
		// its component count to choose a layer.
		buttonBox = createTabButtonsPanel();
		resourceTabs.add(buttonBox, BorderLayout.NORTH);

		buttonGroup = new ButtonGroup();

		contents = createContents();
		// The cast requires createContents to return a PropertyChangeListener; any other component
		// would throw ClassCastException here.
		addPropertyChangeListener(ResourcesPanel.GALLERY_CHANGED, (PropertyChangeListener) contents);
		resourceTabs.add(contents, BorderLayout.CENTER);
		resourcesPanel.add(resourceTabs, BorderLayout.CENTER);

		// The Toggle panel always expands out to the right.
		collapsiblePane = new JXCollapsiblePane(JXCollapsiblePane.Direction.RIGHT);
		JPanel toggleContents = new JPanel(new BorderLayout());
		toggleContents.add(resourcesPanel, BorderLayout.CENTER);
		toggleContents.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 1));

		collapsiblePane.setContentPane(toggleContents);
		// Runs after the content pane is set so the collapse state applies to the finished pane.
		adjustPanelForPrefs();
		{
			// TODO Hacky - there's a bunch of hidden panels with opaque true. Need to clean up.
			JComponent c = (JComponent) collapsiblePane.getContentPane();
			// Three levels are cleared: the content pane, its parent and its grandparent inside
			// the collapsible pane. Each is cast to JComponent, so a different internal structure
			// would fail here.
			c.setOpaque(false);
			((JComponent) c.getParent()).setOpaque(false);
			((JComponent) ((JComponent) c.getParent()).getParent()).setOpaque(false);
		}
		// Reacts when the collapse animation reaches the "expanded" or "collapsed" state.
		collapsiblePane.addPropertyChangeListener("animationState", new ResourcePanelPropertyChangeListener());
		add(collapsiblePane);
	}

	/** Retrieve the initial visibility state from the Preferences. */
	protected void adjustPanelForPrefs() {
		boolean collapsed = false;
		// HidePhotoPanel decides whether the pane starts collapsed, with the expand box shown. A
		// missing key means not collapsed.
		String collapsedString = Prefs.getInstance().getProperty("HidePhotoPanel");
		if (collapsedString != null) {
			// parseBoolean yields true only for "true" in any case; every other value leaves the
			// pane expanded.
			collapsed = Boolean.parseBoolean(collapsedString);
		}

		// ShowGallery controls whether the whole pane is visible, not its collapse; a missing key
		// leaves the visibility unchanged.
		String value = Prefs.getInstance().getProperty("ShowGallery");
		if (value != null) {
			collapsiblePane.setVisible(Boolean.valueOf(value));
		}
		// Animation is switched off briefly so the initial state applies at once, then the
		// previous setting is restored. For example, HidePhotoPanel=true collapses the pane
		// instantly and shows the expand box.
		boolean animated = collapsiblePane.isAnimated();
		collapsiblePane.setAnimated(false);
		collapsiblePane.setCollapsed(collapsed);
		collapsiblePane.setAnimated(animated);
		expandBox.setVisible(collapsed);
	}

	protected MouseInputAdapter getTitleAreaMouseListener() {
		// Called from the constructor before initComponents; subclasses may override it to supply
		// a different listener.
		return this.new TitleAreaMouseInputAdapter();
	}

	/** Use a JPanel with a simple text and chevron. Notice that this adapter is for the JLabel, not the button */
	protected JComponent createHeader() {
		EndCap resourceTitle = new EndCap(null, EndCap.Position.TOP);
		resourceTitle.setLayout(new BoxLayout(resourceTitle, BoxLayout.X_AXIS));
		// Keeps the computed width but fixes the header height at 23 pixels.
		resourceTitle.setPreferredSize(new Dimension(resourceTitle.getPreferredSize().width, 23));
		// A bit of padding between inner side of rounded cornered border and the label
		Border border = BorderFactory.createEmptyBorder(0, 4, 0, 0);
		// The 4-pixel padding moves to the right edge when the panel sits on the right side.
		if (location == javax.swing.SwingConstants.RIGHT) {
			border = BorderFactory.createEmptyBorder(0, 0, 0, 4);
		}
		resourceTitle.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(), border));

		if (collapseIcon == null) {
			collapseIcon = new ChevronIcon(location);
		}

		titleLabel = new JLabel(Res.get("ResourcesTitle"), collapseIcon, JLabel.LEFT);
		titleLabel.setToolTipText(Res.get("ResourcesTitleToolTip"));
		titleLabel.addMouseListener(mouseAdapter);

		titleLabel.setFont(titleFont);
		titleLabel.setForeground(titleForeground);

		resourceTitle.add(titleLabel);
		return resourceTitle;
	}

	/** Use only if a JLabel statusArea has been set. */
	protected JComponent createFooter() {
		// Returns null without a status label, and initComponents then leaves the south area
		// empty.
		if (statusArea != null) {
			EndCap resourceFooter = new EndCap(new BorderLayout(), EndCap.Position.BOTTOM);
			// The footer height is fixed at 18 pixels while the width follows its content.
			resourceFooter.setPreferredSize(new Dimension(resourceFooter.getPreferredSize().width, 18));
			resourceFooter.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(),
					BorderFactory.createEmptyBorder(4, 4, 3, 0)));
			resourceFooter.add(statusArea, BorderLayout.CENTER);
			return resourceFooter;
		}
		return null;
	}

	protected JXPanel createResourcesPanel() {
		JXPanel panel = new JXPanel(new BorderLayout());
		panel.setOpaque(false);
		Painter panelPainter = lookAndFeel.getPanelPainter();
		// With useFill, any painter that is not a RectanglePainter is replaced by a filled one.
		// Since RectanglePainter is an AbstractAreaPainter, the next check passes and the gradient
		// is stretched over the whole area.
		if (useFill) {
			if (!(panelPainter instanceof RectanglePainter))
				panelPainter = new RectanglePainter(null, null, 0.0f, AbstractAreaPainter.Style.FILLED);

			if (panelPainter instanceof AbstractAreaPainter) {
				((AbstractAreaPainter) panelPainter).setFillPaint(gradientFill);
				((AbstractAreaPainter) panelPainter).setPaintStretched(true);
			}
		}
		panel.setBackgroundPainter(panelPainter);
		return panel;
	}

	protected JComponent createExpandBox() {
		// Add a vertical box with a glue between the button and top
		Box box = Box.createVerticalBox();
		// The glue below the button pushes it to the top of the box.
		box.add(expandButton);
		box.add(Box.createVerticalGlue());
		return box;
	}

	/** Explicitly adjust the margins on the button */
	protected JButton createExpandButton() {
		JButton button = lookAndFeel.createButton("");

		if (button instanceof JXButton) {
			((JXButton) button).setBackgroundPainter(lookAndFeel.getButtonPainter(button.getPreferredSize().height, expandButtonRoundness));
		}
		// The system look and feel gets the wider right margin only on Windows and is always
		// non-opaque; any other look and feel always gets the margin.
		if (Utility.isSystemLookAndFeel()) {
			if (Utility.isWindowsOS()) {
				button.setMargin(new Insets(2, 2, 2, 6));
			}
			button.setOpaque(false);
		} else {
			button.setMargin(new Insets(2, 2, 2, 6));
		}

		button.setActionCommand(EXPAND_COMMAND);
		button.addActionListener(this);
		button.setFont(button.getFont().deriveFont(Font.BOLD));
		button.setToolTipText(Res.get("ResourcesExpandToolTip"));

		// The vertical text's last argument is 2 for a left-side panel and 4 otherwise. The
		// chevron points away from the panel's side, e.g. RIGHT for a LEFT location.
		VTextIcon vti = new VTextIcon(button, Res.get("ResourcesExpand"), this.location == javax.swing.SwingConstants.LEFT ? 2 : 4);
		if (expandIcon == null) {
			expandIcon = new ChevronIcon(this.location == javax.swing.SwingConstants.LEFT ? javax.swing.SwingConstants.RIGHT : javax.swing.SwingConstants.LEFT, button);
		}

		// Combines the chevron and the vertical text into one icon, passing TOP, CENTER and CENTER
		// as the position constants.
		CompositeIcon ci = new CompositeIcon(expandIcon, vti, javax.swing.SwingConstants.TOP, javax.swing.SwingConstants.CENTER, javax.swing.SwingConstants.CENTER);
		button.setIcon(ci);
		return button;

	}

	protected JPanel createTabButtonsPanel() {
		// Left-aligned flow with zero gaps keeps the tab buttons flush against one another.
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		panel.setOpaque(false);
		panel.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 1));
		return panel;
	}

	protected JComponent createContents() {
		// Must remain a PropertyChangeListener for the listener registration in initComponents.
		FadeAnimationFilledLayeredPane tabLayeredPane = new FadeAnimationFilledLayeredPane();
		tabLayeredPane.setOpaque(false);
		tabLayeredPane.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 1));
		return tabLayeredPane;
	}

	/** Create a tab for the ResourcesPanel */
	public AbstractButton addResourceTab(JXPanel resource, Icon icon, String id, String tooltip) {
		// The button is added to buttonBox before the resource reaches contents, so the layer
		// index (count minus one) equals this button's index. For example, the third tab gives a
		// count of 3 and uses layer 2.
		JToggleButton button = createTabButton(icon);
		button.setToolTipText(tooltip);
		button.setActionCommand(id);
		button.addActionListener(this);

		// A single tab needs no tab buttons
		buttonBox.add(button);
		// With one tab, both the button and the bar are hidden. Adding a second tab makes all
		// buttons and the bar visible again.
		if (buttonBox.getComponentCount() <= 1) {
			button.setVisible(false);
			buttonBox.setVisible(false);
		} else {
			buttonBox.setVisible(true);
			Component[] buttons = buttonBox.getComponents();
			for (Component btn : buttons)
				btn.setVisible(true);
		}
		buttonGroup.add(button);

		// The resource starts hidden; the crossfade's begin makes it visible when its tab is
		// selected.
		resource.setVisible(false);
		contents.add(resource, id);
		return button;
	}

	/** Create the tab but add a MouseAdapter for colors and subtle changes */
	public static JToggleButton createTabButton(Icon icon) {
		if (icon == null)
			icon = new EmptyIcon(16, 16);
		JToggleButton button = new JToggleButton(icon);

		// Surrounding space for buttons - stays the same
		button.setFocusPainted(false);
		button.setMargin(new Insets(2, 4, 2, 4));
		if (Utility.isMacOS()) {
			// Zeroing the margin first makes getInsets reflect only the border. The negative
			// margin then cancels it, for a net inset of 2,4,2,4 as on other platforms.
			button.setMargin(new Insets(0, 0, 0, 0));
			button.setMargin(new Insets(-button.getInsets().top + 2, -button.getInsets().left + 4, -button.getInsets().bottom + 2, -button.getInsets().right + 4));
		}

		button.setContentAreaFilled(false);
		button.setBorderPainted(false);
		button.addMouseListener(new MouseAdapter() {
			public void mouseEntered(MouseEvent me) {
				// Hover always highlights; on exit the highlight stays while the button is
				// selected.
				AbstractButton btn = (AbstractButton) me.getSource();
				ResourcesPanel.highlightThisTab(btn, true);
			}

			public void mouseExited(MouseEvent me) {
				AbstractButton btn = (AbstractButton) me.getSource();
				if (btn.isSelected())
					return;
				ResourcesPanel.highlightThisTab(btn, false);
			}
		});
		return button;
	}

	/** Set the selected button */
	public void setSelectedTab(int index) {
		// getComponent throws for an out-of-range index. doClick runs actionPerformed, which
		// updates currentSelection and fires GALLERY_CHANGED before the tab is highlighted.
		AbstractButton btn = (AbstractButton) buttonBox.getComponent(index);
		btn.doClick();

		highlightTab(btn, true);
	}

	/** Retrieve the selected button */
	public int getSelectedTab() {
		// Returns the first selected button's index, or -1 when none is selected; the ButtonGroup
		// allows at most one selected button.
		int idx = -1;
		int tabCount = buttonBox.getComponentCount();
		for (int i = 0; i < tabCount; i++) {
			AbstractButton tab = (AbstractButton) buttonBox.getComponent(i);
			if (tab.isSelected()) {
				idx = i;
				break;
			}
		}
		return idx;
	}

	/** Preferred width of the tabs panel */
	public int getPreferredTabsWidth() {
		return resourceTabs.getPreferredSize().width;
	}

	protected void highlightTab(AbstractButton btn, boolean highlight) {
		ResourcesPanel.highlightThisTab(btn, highlight);
	}

	/** Change the appearance of the specified button. */
	public static void highlightThisTab(AbstractButton btn, boolean highlight) {
		// On Windows the highlight flag is ignored and the button is only made non-opaque.
		// Elsewhere the border is painted only while highlighted, since createTabButton turns it
		// off.
		if (Utility.isWindowsOS()) {
			btn.setOpaque(false);
		} else {
			btn.setBorderPainted(highlight);
		}
	}

	@Override
	public boolean isOpaque() {
		// Always transparent, so whatever lies behind shows through the padding around the painted
		// inner panel.
		return false;
	}

	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);

		// Paints the line separator within the Tabs panel
		if (buttonBox.isShowing()) {
			paintTabsPanelSeparator(g);
		}
	}

	protected void paintTabsPanelSeparator(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		g2.setColor(Utility.isWindowsOS() ? tabsSeparatorColor : tabsSeparatorColorMac);

		Point pt = buttonBox.getLocationOnScreen();
		// Converting from screen coordinates gives the bar's position in this panel, however
		// deeply it is nested.
		SwingUtilities.convertPointFromScreen(pt, this);

		// The line sits 2 pixels above the bar's bottom except on Mac. For example, a bar at y=23
		// with height 24 gives y=45 on Windows. It spans from x=0 to the width minus 3.
		int offset = Utility.isMacOS() ? 0 : 2;
		pt.translate(0, buttonBox.getHeight() - offset);
		Line2D.Float line = new Line2D.Float();
		line.setLine(0, pt.y, getWidth() - 3, pt.y);

		g2.draw(line);
	}

	@Override
	public void setPreferredSize(Dimension preferredSize) {
		// The ResourcesPanel is larger than the resourcesPanel. Set only the size of the resourcesPanel.
		resourcesPanel.setPreferredSize(preferredSize);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Expand hides the box first and then runs the pane's toggle action. Re-clicking the
		// selected tab fires nothing, because firePropertyChange skips equal old and new values,
		// so no crossfade starts.
		if (e.getActionCommand().contentEquals(EXPAND_COMMAND)) {
			expandBox.setVisible(false);
			AbstractAction toggle = (AbstractAction) collapsiblePane.getActionMap().get("toggle");
			toggle.actionPerformed(null);

		} else if (e.getSource() instanceof AbstractButton) {
			if (currentSelection > -1) {
				AbstractButton oldButton = (AbstractButton) buttonBox.getComponent(currentSelection);
				highlightTab(oldButton, false);
			}
			int newSelection = getIndexForButton((AbstractButton) e.getSource());
			firePropertyChange(GALLERY_CHANGED, currentSelection, newSelection);
			currentSelection = newSelection;
		}
	}

	public void togglePane() {
		// Toggle
		boolean value = !collapsiblePane.isVisible();
		Prefs.getInstance().setProperty("ShowGallery", Boolean.valueOf(value).toString());
		collapsiblePane.setVisible(value);
	}

	protected int getIndexForButton(AbstractButton button) {
		// Linear scan of the bar by equality; returns -1 for a button that is not in it.
		for (int i = 0; i < buttonBox.getComponentCount(); i++) {
			AbstractButton ab = (AbstractButton) buttonBox.getComponent(i);
			if (ab.equals(button)) {
				return i;
			}
		}
		return -1;
	}

	/** Listens to the highlight state of the Title text */
	protected class TitleAreaMouseInputAdapter extends MouseInputAdapter {

		@Override
		public void mouseClicked(MouseEvent e) {
			// Clicks on the expand button are handled by actionPerformed. A title click hides the
			// tabs before collapsing, and the animation listener shows them again after expansion.
			if (e.getSource() != expandButton) {
				resourceTabs.setVisible(false);
				AbstractAction toggle = (AbstractAction) collapsiblePane.getActionMap().get("toggle");
				toggle.actionPerformed(null);
			}
		}

		@Override
		public void mouseEntered(MouseEvent e) {
			// While expanded, hover styles the title label and chevron; while collapsed, it styles
			// the expand button instead.
			if (!collapsiblePane.isCollapsed()) {
				titleLabel.setForeground(titleOver);
				if (collapseIcon instanceof ChevronIcon) {
					((ChevronIcon) collapseIcon).setHover(true);

				}
				titleLabel.repaint();
				titleLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			} else {
				if (expandIcon instanceof ChevronIcon) {
					((ChevronIcon) expandIcon).setHover(true);
				}
				expandButton.repaint();
				expandButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			}
		}

		@Override
		public void mouseExited(MouseEvent e) {
			// Restores whichever element mouseEntered styled, using the same collapsed test.
			if (!collapsiblePane.isCollapsed()) {
				titleLabel.setForeground(titleForeground);
				if (collapseIcon instanceof ChevronIcon) {
					((ChevronIcon) collapseIcon).setHover(false);
				}
				titleLabel.repaint();
				titleLabel.setCursor(Cursor.getDefaultCursor());
			} else {
				if (expandIcon instanceof ChevronIcon) {
					((ChevronIcon) expandIcon).setHover(false);
				}
				expandButton.repaint();
				expandButton.setCursor(Cursor.getDefaultCursor());
			}
		}
	}

	public class ResourcePanelPropertyChangeListener implements PropertyChangeListener {

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// Intermediate animation states match neither branch and reach only the focus step.
			// Each final state is saved so adjustPanelForPrefs restores it later.
			if (evt.getNewValue() == "expanded") {
				resourceTabs.setVisible(true);
				Prefs.getInstance().setProperty("HidePhotoPanel", Boolean.toString(false));
			}
			if (evt.getNewValue() == "collapsed") {
				expandBox.setVisible(true);
				Prefs.getInstance().setProperty("HidePhotoPanel", Boolean.toString(true));
			}

			// Give the focus back to the main frame after the animation
			if (Builder.mainDialog != null)
				Builder.mainDialog.getFrame().requestFocus();
		}

	}

	/** A JLayeredPane using an Animator and a TimingTarget to do some crossfading between panels */
	private class FadeAnimationFilledLayeredPane extends JLayeredPane implements PropertyChangeListener {
		/**
		 * 500 ms crossfade; 0.2 and 0.4 are the fractions of that time spent accelerating and
		 * decelerating.
		 */
		private Animator crossFadeAnimation = new Animator(500, new CrossFadeTimingTarget());
		private int previousTab;
		private int nextTab;

		public FadeAnimationFilledLayeredPane() {
			crossFadeAnimation.setAcceleration(0.2f);
			crossFadeAnimation.setDeceleration(0.4f);
		}

		/** Each resource goes into its own layer, numbered by the index of its tab */
		public void add(Component comp, Object constraints) {
			if (constraints instanceof String) {
				// The layer number relies on addResourceTab adding the tab button before the
				// resource. Non-String constraints throw.
				int pos = buttonBox.getComponentCount() - 1;
				super.add(comp, Integer.valueOf(pos));
			} else {
				throw new IllegalArgumentException("unknown constraint");
			}
		}

		/** Listen for a PropertyChangeEvent called ResourcesPanel.GALLERY_CHANGED. newValue is int value of selected tab */
		public void propertyChange(PropertyChangeEvent evt) {
			if (evt.getPropertyName().contentEquals(ResourcesPanel.GALLERY_CHANGED)) {
				// Stores the indices for CrossFadeTimingTarget.begin and restarts the animation,
				// so a new selection always fades from the start.
				previousTab = (Integer) evt.getOldValue();
				nextTab = (Integer) evt.getNewValue();
				if (crossFadeAnimation.isRunning())
					crossFadeAnimation.stop();
				crossFadeAnimation.start();
			}
		}

		public void doLayout() {
			synchronized (getTreeLock()) {
				// Every layer is stretched over the full area so the panels overlap exactly during
				// the fade.
				int w = getWidth();
				int h = getHeight();
				for (Component c : getComponents()) {
					c.setBounds(0, 0, w, h);
				}
			}
		}

		private class CrossFadeTimingTarget extends TimingTargetAdapter {
			JXPanel oldTab;
			JXPanel newTab;

			public void timingEvent(float fraction) {
				// The fraction runs from 0 to 1; at 0.25, the new tab is at alpha 0.25 and the old
				// tab at 0.75.
				newTab.setAlpha(fraction);
				if (oldTab != null)
					oldTab.setAlpha(1.0f - fraction);
			}

			public void begin() {
				// previousTab is -1 only for the first selection, when there is no old tab to
				// fade.
				if (previousTab > -1) {
					oldTab = (JXPanel) getComponentsInLayer(previousTab)[0];
					oldTab.setAlpha(1.0f);
				}
				newTab = (JXPanel) getComponentsInLayer(nextTab)[0];
				// Update the Alpha before setting Visibility
				newTab.setAlpha(0f);
				newTab.setVisible(true);
			}

			public void end() {
				// The old tab is hidden only after the fade ends, so both layers stay visible
				// while they blend.
				if (oldTab != null)
					oldTab.setVisible(false);
			}
		}

	}

}
