package com.gallarel.framework.ui.ccControls;
import com.gallarel.framework.MainDialog;
import com.gallarel.model.PageObject;
import com.gallarel.model.TextArtObject;
import com.gallarel.util.ErrorHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.ListCellRenderer;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.MouseInputAdapter;
import org.apache.log4j.Logger;
import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;
import org.jdesktop.swingx.painter.ImagePainter;
import org.jdesktop.swingx.painter.RectanglePainter;

public class TextArtControls extends JPanel implements ccControlsInterface, ActionListener, ListSelectionListener {

	protected static Logger logger = Logger.getLogger(TextArtControls.class);

	protected MainDialog app;
	protected JButton addArtBtn;
	protected JTextArea textArea;

	protected TextArtObject textArtObj;
	protected List<PageObject> textArtObjects;
	protected DocumentListener textArtDocumentListener;

	protected JComboBox fontList;
	protected ListCellRenderer fontListCellRenderer;

	protected JSlider opacitySlider;
	protected JFormattedTextField opacityField;
	protected JFormattedTextField rotationField;
	protected JFormattedTextField fillOpacityField;
	protected JSlider rotationSlider;
	protected JComboBox sizeCombo;
	protected JSpinner lineSpaceSpin;

	protected JToggleButton boldBtn;
	protected JToggleButton italicBtn;
	protected JToggleButton underlineBtn;

	protected JCheckBox enableFillCheck;
	protected JComboBox fillTypeCombo;
	protected JSlider fillOpacitySlider;
	protected JLabel fillTypeLabel;
	protected JLabel fillOpacityLabel;

	protected JButton solidFillBtn;
	protected JButton gradientFillBtn;
	protected JButton imageFillBtn;
	protected JButton imageEditBtn;

	protected JPanel fillTypeOptions;

	protected RectanglePainter solidColorPreviewPainter;
	protected RectanglePainter gradientPreviewPainter;
	protected ImagePainter imageFillPreviewPainter;
	protected JTable textureTable;
	/**
	 * Fixed 40 x 40 size for the fill preview panels.
	 */
	protected Dimension previewPanelSize = new Dimension(40,40);

	protected JCheckBox enableStrokeCheck;
	protected JLabel strokeFillTypeLabel;
	protected JComboBox strokeFillTypeCombo;
	protected JLabel strokeOpacityLabel;
	protected JFormattedTextField strokeOpacityField;
	protected JSlider strokeOpacitySlider;
	protected JPanel strokeFillTypeOptions;
	protected JLabel strokeWidthLabel;
	protected JFormattedTextField strokeWidthField;
	protected JSlider strokeWidthSlider;
	protected JCheckBox enableBevelCheck;
	protected JLabel bevelShapeLabel;
	protected JComboBox bevelShapeCombo;
	protected JLabel bevelHeightLabel;
	protected JFormattedTextField bevelHeightField;
	protected JSlider bevelHeightSlider;
	protected JLabel bevelSoftnessLabel;
	protected JFormattedTextField bevelSoftnessField;
	protected JSlider bevelSoftnessSlider;
	protected JButton strokeSolidFillBtn;
	protected RectanglePainter strokeSolidColorPreviewPainter;
	protected JButton strokeGradientFillBtn;
	protected RectanglePainter strokeGradientPreviewPainter;
	protected JButton strokeNeonEdgeFillBtn;
	protected RectanglePainter strokeNeonEdgePreviewPainter;
	protected JButton strokeNeonCenterFillBtn;
	protected RectanglePainter strokeNeonCenterPreviewPainter;
	protected JButton strokeGlowFillBtn;
	protected RectanglePainter strokeGlowPreviewPainter;

	protected JCheckBox enableShadowCheck;
	protected JLabel shadowOpacityLabel;
	protected JFormattedTextField shadowOpacityField;
	protected JSlider shadowOpacitySlider;
	protected JSpinner xOffsetSpin;
	protected JSpinner yOffsetSpin;
	protected JLabel shadowBlurLabel;
	protected JFormattedTextField shadowBlurField;
	protected JSlider shadowBlurSlider;
	protected JButton shadowFillBtn;
	protected RectanglePainter shadowColorPreviewPainter;


	protected JCheckBox enableShapeCheck;
	protected JLabel shapeTypeLabel;
	protected JComboBox shapeTypeCombo;
	protected JPanel shapeTypeOptions;
	protected JLabel shapeArcAngleLabel;
	protected JFormattedTextField shapeArcAngleField;
	protected JSlider shapeArcAngleSlider;
	protected JButton shapeArcDownBtn;
	protected JLabel shapeShearXLabel;
	protected JFormattedTextField shapeShearXField;
	protected JSlider shapeShearXSlider;
	protected JLabel shapeShearYLabel;
	protected JFormattedTextField shapeShearYField;
	protected JSlider shapeShearYSlider;
	protected JLabel shapeWaveHeightLabel;
	protected JFormattedTextField shapeWaveHeightField;
	protected JSlider shapeWaveHeightSlider;

	protected MouseHoverListener mouseHoverListener;
	protected JCheckBox enableThreeDCheck;
	protected JSlider x3DOffset;
	protected JSlider y3DOffset;
	protected JButton threeDEdgeColorBtn;
	protected RectanglePainter threeDEdgeColorPainter;

	@InjectedResource(key = "TextArtControls.labelColor")
	protected Color labelColor;
	@InjectedResource(key = "TextArtControls.labelFont")
	protected Font labelFont;
	@InjectedResource(key = "controlPanel.fieldColor")
	protected Color panelFieldColor;
	@InjectedResource(key = "controlPanel.fieldBorder")
	protected Color panelFieldBorder;

	public TextArtControls(MainDialog pApp, ListCellRenderer pFontListCellRenderer) {
		this.app = pApp;
		this.fontListCellRenderer = pFontListCellRenderer;
		// Injection must run before initComponents so the @InjectedResource fields (label color
		// and font, field color and border) already hold their values while the components are
		// built. Moving it later would leave them null during construction.
		ResourceInjector.get().inject(true, this);
		// Created ahead of initComponents so this listener is never null while the contents are
		// being built.
		mouseHoverListener = new MouseHoverListener();
		// A failure while building the contents goes to ErrorHandler and is not rethrown. The
		// constructor then still returns a panel that may be only partly built, for example with
		// the layout set but no contents added.
		try {
			initComponents();
		} catch (Exception e) {
			ErrorHandler.handleError(e);
		}
	}

	protected void initComponents() throws Exception {
		this.setLayout(new BorderLayout());
		// Non-opaque, so whatever lies behind this panel shows through around the contents.
		this.setOpaque(false);
		// The contents panel sits alone in CENTER and so takes all the space of this panel.
		add(getContentsPanel(), BorderLayout.CENTER);
	}

	/**
	 * Sets the hand cursor on whichever component raised the event and restores the default cursor
	 * on exit. Because it keeps no per-component state, one instance can serve any number of
	 * components.
	 */
	protected class MouseHoverListener extends MouseInputAdapter {
		@Override
		public void mouseEntered(MouseEvent e) {
			e.getComponent().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		}
		@Override
		public void mouseExited(MouseEvent e) {
			e.getComponent().setCursor(Cursor.getDefaultCursor());
		}
	};

}
