/*
 * Shows a modal Swing color chooser in its own dialog, adding custom, combo, pick-from-page,
 * favorites and gradient tabs according to feature flags. The constructor builds a text or swatch
 * preview, turns the initial color and gradient into a usable pair, puts the panel list in order
 * and then creates the dialog. The dialog's initDialog wires the tab listener and the preview
 * monitor. The shared currentFillType, solid or gradient, is set by tab changes, preview property
 * events and setPaint, and reset, addFavorite, the preview and OK all branch on it. Only OK copies
 * the result into the fields read by getColor and getPaint; cancel just hides the dialog.
 */
package com.gallarel.dlog;

import com.gallarel.framework.Builder;
import com.gallarel.framework.ui.FadeDialog;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.model.Category;
import com.gallarel.model.Page;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectComponent;
import com.gallarel.util.CombosColorPanel;
import com.gallarel.util.CustomColorPanel;
import com.gallarel.util.FavoritesColorPanel;
import com.gallarel.util.FileUtils;
import com.gallarel.util.GradientChooser;
import com.gallarel.util.GradientColorPanel;
import com.gallarel.util.PickColorPanel;
import com.gallarel.util.Res;
import com.gallarel.util.SetDialogDefault;
import com.gallarel.util.Utility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultSingleSelectionModel;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.colorchooser.AbstractColorChooserPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicButtonUI;

import org.apache.batik.ext.awt.LinearGradientPaint;
import org.apache.batik.ext.awt.MultipleGradientPaint;
import org.jdesktop.swingx.JXButton;
import org.jdesktop.swingx.painter.CompoundPainter;
import org.jdesktop.swingx.painter.MattePainter;

/**
 * The chooser is hosted by a separate dialog, and setVisible on this component is forwarded to
 * that dialog.
 */
public class MMColorChooser extends JColorChooser {
	public static String FILL_TYPE_SOLID = "SOLID";
	/**
	 * ChangeMonitor compares preview property names with this value ignoring case, so a preview
	 * property named "gradient" also switches the fill type.
	 */
	public static String FILL_TYPE_GRADIENT = "GRADIENT";

	/**
	 * Stays null until initDialog calls setFillType; the preview and OK check for null, while
	 * reset and addFavorite need it set.
	 */
	private String currentFillType;
	/**
	 * Set by setPaint, or by OK with the selected color when the fill is solid.
	 */
	private Paint paint;
	/**
	 * Null until OK is pressed; getPaint also returns null while this is null.
	 */
	private Color color;
	private JDialog chooser;
	/**
	 * Index into getChooserPanels(), taken from the tab model's selected index, so tab order must
	 * match panel order.
	 */
	private int currentSelectedColorTab;

	private CustomColorPanel customColorPanel;
	private FavoritesColorPanel favoritesPanel;
	private GradientColorPanel gradientPanel;

	/**
	 * Solid-color entry point: no gradient is passed and the gradient tab is never added.
	 */
	public MMColorChooser(Component component, String title, Color initialColor, String sampleText) {
		this(component, title, initialColor, null, sampleText, false);
	}

	/**
	 * Gradient entry point: the initial color becomes the gradient's first stop.
	 */
	public MMColorChooser(Component component, String title, MultipleGradientPaint initialGradient, String sampleText) {
		this(component, title, null, initialGradient, sampleText, true);
	}

	/**
	 * A null sampleText gives a swatch preview and any other value a text preview. An empty string
	 * falls back to the "SampleText" resource.
	 */
	public MMColorChooser(Component component, String title, Color initialColor,
						  MultipleGradientPaint initialGradient, String sampleText, boolean showGradient) {
		// Preview Size and Color Update
		if (sampleText != null) {
			if (sampleText.length() <= 0)
				sampleText = Res.get("SampleText");
			TextPreviewPanel preview = new TextPreviewPanel(sampleText);
			preview.setSize(preview.getPreferredSize());
			setPreviewPanel(preview);
			// The preview listens to the selection model, so every color change reaches its
			// stateChanged.
			getSelectionModel().addChangeListener(preview);
		} else { // color preview instead of text preview
			ColorPreviewPanel preview;
			if (initialGradient == null)
				preview = new ColorPreviewPanel(initialColor);
			else
				preview = new ColorPreviewPanel(initialGradient);
			preview.setSize(preview.getPreferredSize());
			setPreviewPanel(preview);
			getSelectionModel().addChangeListener(preview);
			// The swatch preview listens to its own property changes. The "PanelChange" event
			// fired on a tab switch then recomputes its fill and repaints it.
			preview.addPropertyChangeListener(preview);
		}

		// Insure initialColor and initialGradient are non-null.
		// If only one is specified, set the "other" arg
		if (initialColor == null && initialGradient == null)
			initialColor = Color.BLACK;
		if (initialColor == null)
			initialColor = initialGradient.getColors()[0];
		// A given gradient always overrides initialColor with its first stop. Otherwise a two-stop
		// gradient is made, e.g. red at fraction 0 to white at 1 over (0,0)-(50,50), so the
		// gradient panel always has a start value.
		if (initialGradient != null)
			initialColor = initialGradient.getColors()[0];
		else {
			Color colors[] = new Color[2];
			colors[0] = initialColor;
			colors[1] = Color.WHITE;
			float fractions[] = new float[2];
			fractions[0] = 0.0f;
			fractions[1] = 1.0f;
			initialGradient = new LinearGradientPaint(new Point(0, 0), new Point(50, 50),
													  fractions, colors);
		}
		// This fires the selection model before the dialog exists, which is why
		// ColorPreviewPanel.stateChanged must handle a null currentFillType.
		setColor(initialColor);
		// TextPreviewPanel keeps the first non-null foreground it receives as its "previous"
		// color.
		getPreviewPanel().setForeground(initialColor);

		// update the main canvas before building the color matching panel
		Builder.mainDialog.getPageTable().savePageButtonImage();
		Builder.mainDialog.getCanvas().render();
		if (FeatureMap.getInstance().get("CustomColorPalette"))
			customColorPanel = new CustomColorPanel();

		// add Color Pickerpanel
		PickColorPanel ccp = null;
		// getCurrentRendering is read after the render above. A Project steps to its first
		// sub-component, and a Category then steps to its first; both need a non-empty list, or
		// get(0) throws.
		ProjectComponent pc = Builder.mainDialog.getCanvas().getCurrentRendering();
		if (pc != null) {
			if (pc instanceof Project) pc = pc.getSubComponents().get(0);
			if (pc instanceof Category) pc = pc.getSubComponents().get(0);
			if (FeatureMap.getInstance().get("ColorMatching") && pc instanceof Page)
				ccp = new PickColorPanel((Page) pc);
		}
		// add Favorites panel
		favoritesPanel = new FavoritesColorPanel(this);

		// add Gradient panel
		if (FeatureMap.getInstance().get("CustomGradientPalette") && showGradient) {
			// Left null unless the flag is on and showGradient is true; reset in gradient mode
			// calls into it.
			gradientPanel = new GradientColorPanel(initialGradient, this);
		}

		// Resulting order with every flag on: custom, combos, the standard panels, pick,
		// favorites, gradient. Combos is inserted at 0 first and custom at 0 after it, so custom
		// ends up ahead of combos.
		List<AbstractColorChooserPanel> colorPanels = new ArrayList<>(Arrays.asList(getChooserPanels()));
		if (FeatureMap.getInstance().get("CustomColorComboPalette")) {
			CombosColorPanel combosColorPanel = new CombosColorPanel();
			combosColorPanel.showFavorites(favoritesPanel);
			colorPanels.add(0, combosColorPanel);
		}
		if (customColorPanel != null)
			colorPanels.add(0, customColorPanel);
		if (ccp != null)
			colorPanels.add(ccp);
		if (favoritesPanel != null)
			colorPanels.add(favoritesPanel);
		if (gradientPanel != null)
			colorPanels.add(gradientPanel);
		AbstractColorChooserPanel[] temp = colorPanels.toArray(new AbstractColorChooserPanel[colorPanels.size()]);

		// The panels are matched by class-name string, since the standard swatch panel class is
		// not public.
		setChooserPanels(temp);
		for (int i = 0; i < temp.length; i++)
			if (temp[i].getClass().toString().equals("class javax.swing.colorchooser.DefaultSwatchChooserPanel"))
				hideRecentSwatchPanelHack(temp[i]);

		// Create the dialog owned by the component's window
		if (component instanceof JFrame)
			chooser = new MMColorChooserDialog((JFrame) component, title, true, this,
											   new OKListener(), null);
		else if (component instanceof JDialog)
			chooser = new MMColorChooserDialog((JDialog) component, title, true, this,
											   new OKListener(), null);
		else {
			// Any other component must be a JComponent whose top-level ancestor is a JFrame or
			// JDialog; an ancestor that is not a JFrame is cast to JDialog.
			Container container = ((JComponent) component).getTopLevelAncestor();
			if (container instanceof JFrame)
				chooser = new MMColorChooserDialog((JFrame) container, title, true, this,
												   new OKListener(), null);
			else
				chooser = new MMColorChooserDialog((JDialog) container, title, true, this,
												   new OKListener(), null);
		}

		// Handle position of chooser if this is from GradientChooser panel

		if (component instanceof GradientChooser) {
			// Runs after initDialog's setLocationRelativeTo, so it overrides that centering.
			// getLocationOnScreen needs the GradientChooser to be showing.
			Point p = component.getLocationOnScreen();
			chooser.setLocation(p.x, p.y);
		}
	}

	/**
	 * The dialog is modal, so setVisible(true) blocks until OK or cancel hides it; getColor and
	 * getPaint can be read afterwards.
	 */
	public void setVisible(boolean vis) {
		chooser.setVisible(vis);
	}


	/**
	 * Empty hook, called from initDialog with the dialog's content pane before the preview monitor
	 * is attached.
	 */
	public void addHeader(Container pane) {
	}

	public Color getColor() {
		return color;
	}

	/**
	 * Returns null until OK has stored a color, even if setPaint was already called.
	 */
	public Paint getPaint() {
		if (color != null)
			return paint;
		else
			return null;
	}

	// Hides the recent swatches of the default swatch chooser panel
	private boolean hideRecentSwatchPanelHack(Container parent) {
		// Depth-first search by class name that hides every JLabel it passes before the
		// recent-swatch panel. Returning true stops the loops at every level of recursion.
		boolean finished = false;
		int count = parent.getComponentCount();
		Component c[] = parent.getComponents();
		for (int i = 0; i < count && finished == false; i++) {
			if (c[i].getClass().toString().equals("class javax.swing.colorchooser.RecentSwatchPanel")) {
				c[i].setVisible(false);

				// on Java 1.6 and later also hide the enclosing panel
				int[] version = FileUtils.getJavaVersion();
				// With the array from FileUtils.getJavaVersion, a first element above 1, or a
				// second of at least 6 (e.g. {1,6}), also hides the parent; {1,5} hides only the
				// panel.
				if (version[0] > 1 || version[1] >= 6) {
					c[i].getParent().setVisible(false);
				}
				finished = true;
			} else if (c[i] instanceof JLabel) {
				c[i].setVisible(false);
			} else if (c[i] instanceof Container) {
				finished = hideRecentSwatchPanelHack((Container) c[i]);
			}
		}
		return finished;
	}

	/**
	 * Picks the last PickColorPanel among the chooser's panels. If none exists, ccp stays null and
	 * selectColorPanel falls back to tab 0.
	 */
	public boolean selectColorPickerPanel(Container parent) {
		PickColorPanel ccp = null;
		AbstractColorChooserPanel[] panels = ((MMColorChooser) parent).getChooserPanels();
		for (int x = 0; x < panels.length; x++)
			if (panels[x] instanceof PickColorPanel)
				ccp = (PickColorPanel) panels[x];

		return selectColorPanel(ccp);
	}

	public void selectGradientPanel() {
		selectColorPanel(gradientPanel);
	}

	public void selectFavoritesPanel() {
		selectColorPanel(favoritesPanel);
	}

	/**
	 * Takes the index of the last panel equal to ccp, defaulting to 0, and applies it to the first
	 * JTabbedPane among the direct children. This relies on tabs being in getChooserPanels()
	 * order.
	 */
	protected boolean selectColorPanel(AbstractColorChooserPanel ccp) {
		boolean finished = false;
		AbstractColorChooserPanel[] panels = getChooserPanels();
		int index = 0;
		for (int x = 0; x < panels.length; x++)
			if (panels[x].equals(ccp))
				index = x;
		int count = getComponentCount();
		Component c[] = getComponents();
		for (int i = 0; i < count && finished == false; i++) {
			if (c[i] instanceof JTabbedPane) {
				((JTabbedPane) c[i]).setSelectedIndex(index);
				finished = true;
			} else if (c[i] instanceof Container)
				finished = selectColorPickerPanel((Container) c[i]);
		}
		return finished;
	}

	/**
	 * Does nothing when the CustomColorPalette feature is off, because customColorPanel is then
	 * null.
	 */
	public void SetCustomAlphaSupport(boolean alphaSupport) {
		if (customColorPanel != null)
			customColorPanel.setAlphaSupport(alphaSupport);
	}

	/**
	 * Must run after setChooserPanels so the tabbed pane exists. Each call adds one more listener
	 * to every directly held tabbed pane.
	 */
	private void addChangeListener() {
		int count = getComponentCount();
		Component c[] = getComponents();
		for (int i = 0; i < count; i++)
			if (c[i] instanceof JTabbedPane) {
				JTabbedPane temp = (JTabbedPane) c[i];
				temp.getModel().addChangeListener(new NewChangeListener());
			}
	}

	private AbstractColorChooserPanel getSelectedPanel(int index) {
		AbstractColorChooserPanel[] panels = getChooserPanels();
		// No bounds check: the index must lie within the current panel array.
		return panels[index];
	}

	/**
	 * Only a GradientColorPanel tab gives a gradient fill; every other tab is solid.
	 */
	private void setFillType() {
		AbstractColorChooserPanel acp = getSelectedPanel(currentSelectedColorTab);
		if (acp instanceof GradientColorPanel) {
			currentFillType = FILL_TYPE_GRADIENT;
		} else {
			currentFillType = FILL_TYPE_SOLID;
		}
	}

	/**
	 * Forces gradient mode whatever tab is showing, and does not refresh the preview itself.
	 */
	public void setPaint(Paint p) {
		paint = p;
		currentFillType = FILL_TYPE_GRADIENT;
	}

	protected class MMColorChooserDialog extends FadeDialog {
		/**
		 * Snapshot of the selected color, taken each time the dialog is shown; reset restores it.
		 */
		private Color initialColor;
		private JColorChooser chooserPane;

		public MMColorChooserDialog(JFrame c, String title, boolean modal, JColorChooser chooserPane,
									ActionListener okListener, ActionListener cancelListener) throws HeadlessException {
			super(c, title, modal);
			initDialog(chooserPane, okListener, cancelListener);
		}

		public MMColorChooserDialog(JDialog c, String title, boolean modal, JColorChooser chooserPane,
									ActionListener okListener, ActionListener cancelListener) throws HeadlessException {
			super(c, title, modal);
			initDialog(chooserPane, okListener, cancelListener);
		}

		/**
		 * The tab listener and the initial setFillType must run before any button can be pressed,
		 * since reset and addFavorite read currentFillType.
		 */
		protected void initDialog(JColorChooser pChooserPane, ActionListener okListener, ActionListener cancelListener) {
			this.chooserPane = pChooserPane;
			// The button labels come from the current look and feel.
			String okString = UIManager.getString("ColorChooser.okText");
			String cancelString = UIManager.getString("ColorChooser.cancelText");
			String resetString = UIManager.getString("ColorChooser.resetText");
			Container contentPane = getContentPane();
			contentPane.setLayout(new BorderLayout());
			contentPane.add(chooserPane, BorderLayout.CENTER);

			MMColorChooser.this.addHeader(contentPane);

			chooserPane.getPreviewPanel().addPropertyChangeListener(new ChangeMonitor());
			MMColorChooser.this.addChangeListener();
			currentSelectedColorTab = 0;
			MMColorChooser.this.setFillType();

			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.CENTER));
			JButton okButton = new JButton(okString);

			okButton.setActionCommand("OK");
			if (okListener != null) {
				okButton.addActionListener(okListener);
			}
			okButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setVisible(false);
				}
			});
			buttonPane.add(okButton);

			JButton cancelButton = new JButton(cancelString);

			new SetDialogDefault(this, okButton);

			// Cancel only hides the dialog, so color and paint keep whatever OK last stored.
			cancelButton.setActionCommand("cancel");
			if (cancelListener != null) {
				cancelButton.addActionListener(cancelListener);
			}
			cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setVisible(false);
				}
			});
			buttonPane.add(cancelButton);

			JButton resetButton = new JButton(resetString);
			resetButton.setMnemonic('R');
			resetButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					reset();
				}
			});
			buttonPane.add(resetButton);

			Utility.equalSizes(new JButton[]{okButton, cancelButton, resetButton});

			buttonPane.add(Box.createHorizontalStrut(20));
			JButton additionFavoriteButton = new JButton(Res.get("Add2Favorites"));
			// Uses the first character of the resource string, so that string must not be empty.
			additionFavoriteButton.setMnemonic(Res.get("Add2FavMNemonic").charAt(0));
			additionFavoriteButton.setToolTipText(Res.get("TT_Add2Fav"));
			additionFavoriteButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					addFavorite();
				}
			});
			buttonPane.add(additionFavoriteButton);

			contentPane.add(buttonPane, BorderLayout.SOUTH);

			// The color-chooser decoration style is applied only when default decoration is on and
			// the look and feel supports it.
			if (JDialog.isDefaultLookAndFeelDecorated()) {
				boolean supportsWindowDecorations =
						UIManager.getLookAndFeel().getSupportsWindowDecorations();
				if (supportsWindowDecorations) {
					getRootPane().setWindowDecorationStyle(JRootPane.COLOR_CHOOSER_DIALOG);
				}
			}
			// Orientation follows the owner window, or this dialog's own root pane when there is
			// no owner.
			applyComponentOrientation(((getOwner() == null) ? getRootPane() : getOwner()).getComponentOrientation());

			pack();
			setLocationRelativeTo(getOwner());
		}

		@Override
		public void setVisible(boolean vis) {
			if (vis)
				initialColor = MMColorChooser.this.getSelectionModel().getSelectedColor();
			super.setVisible(vis);
		}

		/**
		 * In gradient mode this needs gradientPanel to exist; in solid mode it restores the color
		 * captured by setVisible.
		 */
		public void reset() {
			if (currentFillType.contentEquals(FILL_TYPE_GRADIENT)) {
				gradientPanel.reset();
			} else {
				chooserPane.setColor(initialColor);
			}
		}

		/**
		 * A solid fill stores the selected color and a gradient fill stores the paint field; the
		 * wait cursor covers the favorites update.
		 */
		public void addFavorite() {
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			if (currentFillType.contentEquals(FILL_TYPE_SOLID)) {
				Color c = MMColorChooser.this.getSelectionModel().getSelectedColor();
				favoritesPanel.addFavorite(c);
			} else if (currentFillType.contentEquals(FILL_TYPE_GRADIENT)) {
				Paint p = paint;
				favoritesPanel.addFavorite(p);
			}
			setCursor(Cursor.getDefaultCursor());
		}
	}

	protected class ColorPreviewPanel extends JComponent implements ChangeListener, PropertyChangeListener {
		private JXButton colorBtn = new JXButton();
		private MattePainter fgColor;
		/**
		 * The new-color button is 250x60 and the initial swatch 100x60, which together fill the
		 * panel's 350x60 preferred width.
		 */
		private Dimension prevSize = new Dimension(250, 60);

		public ColorPreviewPanel(Paint color) {
			setLayout(new BorderLayout());
			setPreferredSize(new Dimension(350, 60));
			setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 1));
			Dimension initialPrevSize = new Dimension(100, 60);
			MattePainter prevColor;
			// A plain Color is painted directly. A gradient goes through
			// Utility.proportionateGradient with each button's own bounds.
			if (color instanceof Color) {
				fgColor = new MattePainter(color);
				prevColor = new MattePainter(color);
			} else {
				fgColor = new MattePainter(Utility.proportionateGradient(
						color, new Rectangle(prevSize)));
				prevColor = new MattePainter(Utility.proportionateGradient(
						color, new Rectangle(initialPrevSize)));
			}
			Border brdr = BorderFactory.createLineBorder(Color.BLACK, 1);
			// The UI and border are shared by both buttons. The content area is not filled and
			// focus is off, so only the painter's fill shows.
			BasicButtonUI butUI = new BasicButtonUI();
			JXButton initialColorBtn = new JXButton();
			initialColorBtn.setUI(butUI);
			initialColorBtn.setBorder(brdr);
			initialColorBtn.setForegroundPainter(new CompoundPainter(prevColor));
			initialColorBtn.setPreferredSize(initialPrevSize);
			initialColorBtn.setContentAreaFilled(false);
			initialColorBtn.setFocusable(false);
			initialColorBtn.setOpaque(true);
			initialColorBtn.setMargin(new Insets(0, 0, 0, 0));
			initialColorBtn.setToolTipText("Current color");
			colorBtn.setUI(butUI);
			colorBtn.setBorder(brdr);
			colorBtn.setForegroundPainter(new CompoundPainter(fgColor));
			colorBtn.setPreferredSize(prevSize);
			colorBtn.setContentAreaFilled(false);
			colorBtn.setFocusable(false);
			colorBtn.setOpaque(true);
			colorBtn.setMargin(new Insets(0, 0, 0, 0));
			colorBtn.setToolTipText("New color");
			add(initialColorBtn, BorderLayout.WEST);
			add(colorBtn, BorderLayout.CENTER);
		}

		/**
		 * In gradient mode this paints the paint field, otherwise the selection model's color. The
		 * null check covers the setColor call in the constructor that runs before initDialog.
		 */
		public void stateChanged(ChangeEvent e) {
			if (currentFillType != null && currentFillType.contentEquals(FILL_TYPE_GRADIENT))
				fgColor.setFillPaint(Utility.proportionateGradient(
						paint, new Rectangle(prevSize)));
			else
				fgColor.setFillPaint(MMColorChooser.this.getSelectionModel().getSelectedColor());
		}

		/**
		 * Any property change, including the "PanelChange" fired on tab switches, recomputes the
		 * fill and repaints the new-color button.
		 */
		public void propertyChange(PropertyChangeEvent evt) {
			stateChanged(null);
			colorBtn.repaint();
		}
	}

	/**
	 * The top label keeps the first color and the center label follows the chooser. getColor here
	 * resolves to MMColorChooser.getColor, the value stored by OK.
	 */
	protected class TextPreviewPanel extends JComponent implements ChangeListener {
		private JLabel initial;
		private JLabel testLbl;
		private Color firstColor;

		public TextPreviewPanel(String sampleText) {
			initial = new JLabel();
			testLbl = new JLabel();
			setLayout(new BorderLayout());
			add(initial, BorderLayout.NORTH);
			add(testLbl, BorderLayout.CENTER);
			if (sampleText != null && sampleText.length() > 0) {
				testLbl.setText(sampleText);
			} else {
				testLbl.setText(Res.get("SampleText"));
			}
			initial.setText("Previous text color");
			setPreferredSize(new Dimension(350, 60));
			setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 1));
			testLbl.setFont(new Font(testLbl.getFont().getName(), Font.PLAIN, 18));
			testLbl.setForeground(getColor());
			testLbl.setHorizontalAlignment(JLabel.CENTER);
			initial.setFont(testLbl.getFont());
			initial.setForeground(getColor());
			initial.setHorizontalAlignment(JLabel.CENTER);
		}

		/**
		 * Fixed at 350x60, the same as the swatch preview's preferred size.
		 */
		public Dimension getPreferredSize() {
			return new Dimension(350, 60);
		}

		/**
		 * Only the first non-null color is kept as firstColor; later calls change just the
		 * component's foreground.
		 */
		public void setForeground(Color color) {
			super.setForeground(color);
			if (firstColor == null) {
				firstColor = color;
			}
		}

		public void stateChanged(ChangeEvent e) {
			initial.setForeground(firstColor);
			testLbl.setForeground(getColor());
		}
	}

	protected class NewChangeListener implements ChangeListener {

		@Override
		public void stateChanged(ChangeEvent e) {
			// The cast needs the tabbed pane's model to be a DefaultSingleSelectionModel, which is
			// the standard model of a JTabbedPane.
			DefaultSingleSelectionModel model = (DefaultSingleSelectionModel) e.getSource();
			currentSelectedColorTab = model.getSelectedIndex();
			setFillType();
			// Old and new values differ (true to false), so the event is always delivered and the
			// swatch preview refreshes for the new tab.
			getPreviewPanel().firePropertyChange("PanelChange", true, false);
		}
	}

	/**
	 * Attached to the preview in initDialog. A "foreground" change switches to solid and a
	 * "gradient" property switches to gradient; other names are ignored.
	 */
	protected class ChangeMonitor implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			if (evt.getPropertyName().equalsIgnoreCase("foreground")) {
				currentFillType = FILL_TYPE_SOLID;
			} else if (evt.getPropertyName().equalsIgnoreCase(FILL_TYPE_GRADIENT)) {
				currentFillType = FILL_TYPE_GRADIENT;
			}
		}
	}

	/**
	 * The color is always stored. paint is replaced by that color only in solid mode, so in
	 * gradient mode it keeps the value from setPaint.
	 */
	protected class OKListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			MMColorChooser.this.color = MMColorChooser.this.getSelectionModel().getSelectedColor();
			if (currentFillType != null && currentFillType.contentEquals(FILL_TYPE_SOLID)) {
				paint = MMColorChooser.this.getSelectionModel().getSelectedColor();
			}
		}
	}
}
