/*
 * Builds a modal dialog that edits a photo's torn-edge settings and shows them on a scaled copy of
 * the photo. The constructor gathers the rip data set numbers from the EdgeRips bundle, builds the
 * controls, loads the photo's stored Rip properties, then draws the first preview. Every checkbox,
 * finished slider move or New Rip click reruns updatePreview, which tears a fresh copy of
 * previewSource. Only OK writes to the photo; Cancel hides the dialog and leaves success false.
 */
package com.gallarel.dlog;

import com.gallarel.model.ImageObject;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.RipEdgeAction;
import com.gallarel.util.SetDialogDefault;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

/**
 * Chooses which edges of a photo are torn, how jagged the tear is and how deep it reaches, with a
 * preview drawn by RipEdgeAction. OK stores the choice in the photo's Rip properties, which the
 * photo reads each time it draws; no edge chosen removes the tear.
 */
public class RipEdgeDlg extends JDialog {
	/**
	 * Set true only by OK. Cancel and closing the window leave it false.
	 */
	public boolean success = false;

	static Logger logger = Logger.getLogger(RipEdgeDlg.class);

	private static final int PREVIEW_SIZE = 300;

	/** The edges in the order of the RipEdges bit mask: 1 top, 2 right, 4 bottom, 8 left. */
	private static final String[] EDGE_NAMES = { "Top", "Right", "Bottom", "Left" };
	/**
	 * These arrays and EDGE_NAMES share one index, so index i always pairs with bit 1 << i of
	 * RipEdges.
	 */
	private static final String[] PERCENT_KEYS = { "RipTop_Percent", "RipRight_Percent", "RipBottom_Percent", "RipLeft_Percent" };
	private static final String[] SET_KEYS = { "ripSetTop", "ripSetRight", "ripSetBottom", "ripSetLeft" };
	/** The sides RipEdgeAction.ripEdge takes for those edges. */
	private static final int[] RIP_SIDES = { 1, 4, 3, 2 };

	private final ImageObject imageObject;
	private final RipEdgeAction ripAction;
	/** The rip data sets of the EdgeRips bundle. */
	private final List<Integer> ripSets = new ArrayList<Integer>();
	/**
	 * The rip set number for each edge, in EDGE_NAMES order. It is 0 when the bundle has no sets.
	 */
	private final int[] edgeSets = new int[4];
	private final Random random = new Random();
	/**
	 * Stays null when the photo has no current image, and then updatePreview draws nothing.
	 */
	private BufferedImage previewSource;
	private BufferedImage preview;

	public RipEdgeDlg(JFrame parent, ImageObject imageObject) {
		super(parent, true);
		this.imageObject = imageObject;
		ripAction = (RipEdgeAction) ActionFactory.getAction(RipEdgeAction.class);
		ResourceBundle rips = ResourceBundle.getBundle("com.gallarel.res.EdgeRips");
		// Probes keys rip0 to rip99, so the numbers need not be contiguous. For example, keys rip3
		// and rip7 give ripSets [3, 7].
		for (int i = 0; i < 100; i++) {
			if (rips.containsKey("EdgeRipData.rip" + i))
				ripSets.add(Integer.valueOf(i));
		}
		// The order matters. initComponents creates the sliders that setupValues sets, and
		// setupValues builds previewSource, without which updatePreview returns early. The
		// edgeBoxes array already exists here because field initializers run before the
		// constructor body, even though it is declared at the end.
		initComponents();
		setupValues();
		updatePreview();
	}

	private void initComponents() {
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("Rip Photo Edges");
		setResizable(false);

		previewPanel = new JPanel() {
			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				// preview is null until the first updatePreview. The offsets center it, so a 300
				// pixel wide image in a 320 pixel wide panel starts at x = 10.
				if (preview != null) {
					g.drawImage(preview, (getWidth() - preview.getWidth()) / 2, (getHeight() - preview.getHeight()) / 2, null);
				}
			}
		};
		previewPanel.setPreferredSize(new Dimension(PREVIEW_SIZE + 20, PREVIEW_SIZE + 20));
		previewPanel.setBackground(new Color(133, 133, 133));

		ActionListener update = new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				updatePreview();
			}
		};
		ChangeListener sliderUpdate = new ChangeListener() {
			public void stateChanged(ChangeEvent evt) {
				// Redraws only once the drag ends, because each preview tears the whole image
				// again.
				if (!((JSlider) evt.getSource()).getValueIsAdjusting())
					updatePreview();
			}
		};

		JPanel edgePanel = new JPanel(new GridLayout(2, 2));
		edgePanel.setBorder(BorderFactory.createTitledBorder("Edges to rip"));
		for (int i = 0; i < edgeBoxes.length; i++) {
			edgeBoxes[i] = new JCheckBox(EDGE_NAMES[i]);
			edgeBoxes[i].addActionListener(update);
			edgePanel.add(edgeBoxes[i]);
		}

		// Jaggedness runs from 10 to 100 with 50 as the default. Depth runs from 1 to 20 percent
		// with 5 as the default.
		jaggedSlider = new JSlider(10, 100, 50);
		jaggedSlider.addChangeListener(sliderUpdate);
		depthSlider = new JSlider(1, 20, 5);
		depthSlider.addChangeListener(sliderUpdate);
		JPanel sliderPanel = new JPanel(new GridLayout(4, 1));
		sliderPanel.add(new JLabel("Jaggedness:"));
		sliderPanel.add(jaggedSlider);
		sliderPanel.add(new JLabel("Depth (% of the photo):"));
		sliderPanel.add(depthSlider);

		newRipButton = new JButton("New Rip");
		newRipButton.setFocusable(false);
		newRipButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				chooseRipSets();
				updatePreview();
			}
		});

		JPanel optionsPanel = new JPanel(new BorderLayout(0, 10));
		optionsPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		optionsPanel.add(edgePanel, BorderLayout.NORTH);
		optionsPanel.add(sliderPanel, BorderLayout.CENTER);
		JPanel newRipPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		newRipPanel.add(newRipButton);
		optionsPanel.add(newRipPanel, BorderLayout.SOUTH);

		okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				okButtonActionPerformed(evt);
			}
		});
		cancelButton = new JButton("Cancel");
		cancelButton.setFocusable(false);
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				setVisible(false);
			}
		});
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(cancelButton);
		buttonPanel.add(okButton);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(previewPanel, BorderLayout.CENTER);
		getContentPane().add(optionsPanel, BorderLayout.EAST);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		new SetDialogDefault(this, okButton);
		pack();
	}

	/**
	 * Shows the photo's current tear, or, for a photo without one, all four edges with new rip
	 * data.
	 */
	private void setupValues() {
		// Runs first so that any edge without a stored set number still gets a random one.
		chooseRipSets();
		if (imageObject.getPropertyValue("RipEdges") != null) {
			int edges = imageObject.getPropertyValueInt("RipEdges");
			for (int i = 0; i < edgeBoxes.length; i++) {
				// For example, a stored 5 is 1 | 4, which ticks Top and Bottom.
				edgeBoxes[i].setSelected((edges & (1 << i)) != 0);
				if (imageObject.getPropertyValue(SET_KEYS[i]) != null)
					edgeSets[i] = imageObject.getPropertyValueInt(SET_KEYS[i]);
			}
			int jaggie = imageObject.getPropertyValueInt("RipJagged");
			// A stored 0 counts as unset and gives the default 50.
			jaggedSlider.setValue(jaggie == 0 ? 50 : jaggie);
			// One depth slider covers all edges, so the first nonzero percent is taken. If top is
			// 0 and right is 0.08, the slider shows 8. If all are 0, it keeps 5.
			double percent = imageObject.getPropertyValueDouble(PERCENT_KEYS[0]);
			for (int i = 0; i < PERCENT_KEYS.length && percent == 0; i++)
				percent = imageObject.getPropertyValueDouble(PERCENT_KEYS[i]);
			if (percent > 0)
				depthSlider.setValue((int) Math.round(percent * 100));
		} else {
			for (JCheckBox box : edgeBoxes)
				box.setSelected(true);
		}

		// The preview tears a copy of the photo scaled into the preview area.
		BufferedImage image = imageObject.getCurrentImage();
		if (image != null) {
			// A 1200 by 800 photo gets a scale of 0.25 and becomes 300 by 200. A 200 by 100 photo
			// keeps scale 1, so it is never enlarged. Math.max keeps very thin images at least one
			// pixel wide.
			double scale = Math.min(1.0, (double) PREVIEW_SIZE / Math.max(image.getWidth(), image.getHeight()));
			int w = Math.max(1, (int) (image.getWidth() * scale));
			int h = Math.max(1, (int) (image.getHeight() * scale));
			previewSource = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2 = previewSource.createGraphics();
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g2.drawImage(image, 0, 0, w, h, null);
			g2.dispose();
		}
	}

	/**
	 * Picks rip data for each edge at random from the bundle's sets.
	 */
	private void chooseRipSets() {
		for (int i = 0; i < edgeSets.length; i++) {
			edgeSets[i] = ripSets.isEmpty() ? 0 : ripSets.get(random.nextInt(ripSets.size())).intValue();
		}
	}

	private void updatePreview() {
		if (previewSource == null)
			return;
		// Drawing into a new image gives each update an untorn starting copy, so previewSource
		// itself is passed to no rip call.
		BufferedImage image = new BufferedImage(previewSource.getWidth(), previewSource.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = image.createGraphics();
		g2.drawImage(previewSource, 0, 0, null);
		g2.dispose();
		// A fraction of the photo, so a slider value of 5 becomes 0.05.
		float percent = depthSlider.getValue() / 100f;
		for (int i = 0; i < edgeBoxes.length; i++) {
			// The edges are torn one after another, and each call's result feeds the next.
			if (edgeBoxes[i].isSelected())
				image = ripAction.ripEdge(image, RIP_SIDES[i], jaggedSlider.getValue(), percent, edgeSets[i]);
		}
		preview = image;
		previewPanel.repaint();
	}

	private void okButtonActionPerformed(ActionEvent evt) {
		// For example, Top and Left give 1 | 8 = 9.
		int edges = 0;
		for (int i = 0; i < edgeBoxes.length; i++) {
			if (edgeBoxes[i].isSelected())
				edges |= 1 << i;
		}
		if (edges == 0) {
			// Only RipEdges is removed. The other Rip properties stay on the photo.
			imageObject.removeProperty("RipEdges");
		} else {
			double percent = depthSlider.getValue() / 100.0;
			imageObject.setPropertyValueInt("RipEdges", edges);
			imageObject.setPropertyValueInt("RipJagged", jaggedSlider.getValue());
			// All four percent and set keys are written, even for edges that are not ticked, and
			// each gets the same depth.
			for (int i = 0; i < edgeBoxes.length; i++) {
				imageObject.setPropertyValueDouble(PERCENT_KEYS[i], percent);
				imageObject.setPropertyValueInt(SET_KEYS[i], edgeSets[i]);
			}
		}
		// Set even when the tear was removed, because OK still changed the photo.
		success = true;
		setVisible(false);
	}

	private JPanel previewPanel;
	private final JCheckBox[] edgeBoxes = new JCheckBox[4];
	private JSlider jaggedSlider;
	private JSlider depthSlider;
	private JButton newRipButton;
	private JButton okButton;
	private JButton cancelButton;
}
