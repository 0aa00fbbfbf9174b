/*
 * Builds and runs the extra print settings panel of the print wizard. It covers centered or custom
 * margins, images per page, spacing between images, output resolution and JPEG quality. All
 * controls share state through a NotificationMap: control handlers write user edits into the map,
 * and a listener added in the constructor reacts to map keys by updating the controls, the static
 * PrintWorker page format and derived keys such as printable area and compression. Updates travel
 * both ways, so four boolean flags mark when the panel itself is changing a control; the matching
 * handler then does not write the value back. Changes to margins or spacing, and every show or
 * hide, refit the images-per-page choices to the media size, image size and page selection, and a
 * layout where nothing fits is reported to the wizard dialog.
 */
package com.gallarel.dlog.printing;

import com.gallarel.dlog.PageSelectionPanel;
import com.gallarel.dlog.PrintWizardDialog;
import com.gallarel.printing.PicWrapper;
import com.gallarel.printing.PrintWorker;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.JpegWizardAction;
import com.gallarel.util.Res;

import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

/**
 * Swing panel that expects the properties map to already hold "picWrapper", "imageSize" and
 * "pageSelectionPanel" entries, which it reads without null checks.
 */
public class MoreOptionsPanel extends javax.swing.JPanel {

	/**
	 * Logs the intermediate numbers of the fit calculation at debug level.
	 */
	static Logger logger = Logger.getLogger(MoreOptionsPanel.class);

	/**
	 * Shared settings map, written by the control handlers and observed by the listener added in
	 * the constructor, so one put can update both print settings and controls.
	 */
	private NotificationMap<String, Object> printPropertiesMap;
	private PrintWizardDialog printWizardDialog;
	/**
	 * Supplies the borderless checkbox whose state chooses which printable area PrintWorker
	 * returns for the fit calculation.
	 */
	private PicWrapper picWrapper;

	/**
	 * Set while the panel itself changes margin spinners or the page format, so
	 * marginSpinnerStateChanged ignores the resulting change events instead of writing the value
	 * back into the map.
	 */
	private boolean marginsAdjusting = false;
	/**
	 * Set around space spinner updates and around the map puts from spaceSpinnerStateChanged, so a
	 * value does not bounce between spinner and map.
	 */
	private boolean spaceIsAdjusting = false;
	/**
	 * Set while the images-per-page combo is rebuilt or its selection is being published;
	 * removeAllItems and addItem fire action events, and this flag keeps
	 * imagesPerPageComboActionPerformed from acting on them.
	 */
	private boolean imagesPerPageAdjusting = false;
	/**
	 * Set only while the listener copies a new quality into the slider and spinner, so their
	 * handlers do not put "Quality" again.
	 */
	private boolean qualityAdjusting = false;
	/**
	 * Entries shown by positionComboBox; the selected entry is sent as the new value of the
	 * "layoutChanged" event.
	 */
	public static final String[] POSITION_OPTIONS = {
			Res.get("dialog.print.center.page"),
			Res.get("dialog.print.center.vertical"),
			Res.get("dialog.print.center.horizontal")

	};

	/** Creates new form MoreOptionsPanel */
	public MoreOptionsPanel(PrintWizardDialog wizardDialog,
			NotificationMap<String, Object> propertiesMap) {
		// The dialog must be stored before initComponents, because every spinner editor there is
		// created as an inner object of this dialog.
		this.printWizardDialog = wizardDialog;
		this.printPropertiesMap = propertiesMap;
		// The map must already hold a PicWrapper under this key, since calculateImagesAlongEdge
		// calls it without a null check.
		this.picWrapper = (PicWrapper) printPropertiesMap.get("picWrapper");

		// Controls are built before the listener is added, since every branch of the listener
		// touches them.
		initComponents();

		// Keeps the controls and the page format in step with the map, choosing a branch by
		// property name; keys not named here are ignored.
		printPropertiesMap.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				String property = evt.getPropertyName();
				boolean enabled;
				// Enable flags switch both the spinner and its label; these keys are put by
				// imagesPerPageComboActionPerformed and by the imagesPerPage branch below.
				if (property.contentEquals("verticalSpaceEnabled")) {
					enabled = (Boolean) evt.getNewValue();
					vSpaceSpinner.setEnabled(enabled);
					verticalSpaceLabel.setEnabled(enabled);
				} else if (property.contentEquals("verticalSpace")) {
					// Skipped while spaceSpinnerStateChanged or resetImageSpaceSpinners is putting
					// this key, so a spinner is not set back from the echo of its own value.
					if (!spaceIsAdjusting) {
						spaceIsAdjusting = true;
						Object value = evt.getNewValue();
						// Float values and numeric strings pass through convertToInteger to reach
						// spinner units, Integer values are taken as spinner values as they are,
						// and any other type leaves the spinner unchanged.
						if (value instanceof String) {
							vSpaceSpinner.setValue(PrintWorker.convertToInteger(Float.parseFloat((String) value)));
						} else if (value instanceof Float) {
							vSpaceSpinner.setValue(PrintWorker.convertToInteger((Float) value));
						} else if (value instanceof Integer) {
							vSpaceSpinner.setValue((Integer) value);
						}
						spaceIsAdjusting = false;
					}
				} else if (property.contentEquals("horizontalSpaceEnabled")) {
					enabled = (Boolean) evt.getNewValue();
					hSpaceSpinner.setEnabled(enabled);
					horizontalSpaceLabel.setEnabled(enabled);
				} else if (property.contentEquals("horizontalSpace")) {
					// Same guard and conversion rules as the vertical branch.
					if (!spaceIsAdjusting) {
						spaceIsAdjusting = true;
						Object value = evt.getNewValue();
						if (value instanceof String) {
							hSpaceSpinner.setValue(PrintWorker.convertToInteger(Float.parseFloat((String) value)));
						} else if (value instanceof Float) {
							hSpaceSpinner.setValue(PrintWorker.convertToInteger((Float) value));
						} else if (value instanceof Integer) {
							hSpaceSpinner.setValue((Integer) value);
						}
						spaceIsAdjusting = false;
					}
				} else if (property.contentEquals("imagesPerPage")) {
					// Ignored while adjustImagesPerPageCombo or imagesPerPageComboActionPerformed
					// holds the flag, since they already own the combo.
					if (!imagesPerPageAdjusting) {
						imagesPerPageAdjusting = true;
						Object value = evt.getNewValue();
						int imagesPerPage;
						if (value instanceof String) {
							imagesPerPage = Integer.parseInt((String) value);
						} else {
							// Anything that is not a String must be an Integer, or the cast throws
							// ClassCastException.
							imagesPerPage = ((Integer) evt.getNewValue()).intValue();
						}

						// Rebuilds the choices as 1 through n with n selected, so the value put in
						// the map becomes the largest offered count; e.g. 3 gives items 1, 2, 3
						// with 3 selected.
						imagesPerPageCombo.removeAllItems();

						for (int i = 1; i <= imagesPerPage; i++) {
							imagesPerPageCombo.addItem(new Integer(i));
						}
						imagesPerPageCombo.setSelectedItem(new Integer(imagesPerPage));

						// Spacing only matters with more than one image; when the map reports
						// these puts, the enable branches above turn the spacing spinners on. A
						// count of 1 leaves their state as it was.
						if (imagesPerPage > 1) {
							printPropertiesMap.put("horizontalSpaceEnabled", true);
							printPropertiesMap.put("verticalSpaceEnabled", true);
						}
						imagesPerPageAdjusting = false;
					}
				} else if (property.contentEquals("marginLeft")) {
					// Ignored while adjustMarginControls runs or while a margin branch is already
					// applying a change.
					if (!marginsAdjusting) {
						marginsAdjusting = true;
						Object value = evt.getNewValue();

						float left;
						// A non-String value must be a Float; an Integer here would throw
						// ClassCastException.
						if (value instanceof String) {
							left = PrintWorker.convertToPixels(Float.parseFloat((String) value));
						} else {
							left = PrintWorker.convertToPixels((Float) value);
						}

						// The right margin is measured before the width changes so it stays fixed:
						// right = paper width - (x + imageable width). E.g. width 612, x 72,
						// imageable 468 gives right 72, and a new left of 36 gives imageable width
						// 612 - (36 + 72) = 504.
						Paper paper = PrintWorker.getPageFormat().getPaper();
						double x = paper.getImageableX();
						double imageableW = paper.getImageableWidth();
						double right = paper.getWidth() - (x + imageableW);
						imageableW = paper.getWidth() - (left + right);
						paper.setImageableArea(left, paper.getImageableY(), imageableW,
								paper.getImageableHeight());
						// Publishes the new printable origin and width in the units
						// convertToPixels returns.
						printPropertiesMap.put("printableX", Float.valueOf(left));
						printPropertiesMap.put("printableWidth", Float.valueOf((float) imageableW));
						// PageFormat.getPaper returns a copy, so the edits take effect only once
						// the Paper is set back.
						PrintWorker.getPageFormat().setPaper(paper);
						// Shows the applied margin in spinner units; marginsAdjusting keeps this
						// setValue from being treated as a user edit.
						leftSpinner.setValue(PrintWorker.convertToInteger(PrintWorker.convertToInches(left)));
						marginsAdjusting = false;
					}
				} else if (property.contentEquals("marginTop")) {
					// Vertical mirror of the left branch: the bottom margin is kept and the
					// imageable height absorbs the change. E.g. height 792, y 72, imageable 648
					// gives bottom 72, and a top of 36 gives height 792 - (36 + 72) = 684.
					if (!marginsAdjusting) {
						marginsAdjusting = true;
						Object value = evt.getNewValue();
						float top;
						if (value instanceof String) {
							top = PrintWorker.convertToPixels(Float.parseFloat((String) value));
						} else {
							top = PrintWorker.convertToPixels((Float) value);
						}

						Paper paper = PrintWorker.getPageFormat().getPaper();
						double y = paper.getImageableY();
						double imageableH = paper.getImageableHeight();
						double bottom = paper.getHeight() - (y + imageableH);
						imageableH = paper.getHeight() - (top + bottom);
						paper.setImageableArea(paper.getImageableX(), top, paper.getImageableWidth(),
								imageableH);
						printPropertiesMap.put("printableY", Float.valueOf(top));
						printPropertiesMap.put("printableHeight", Float.valueOf((float) imageableH));
						PrintWorker.getPageFormat().setPaper(paper);

						topSpinner.setValue(PrintWorker.convertToInteger(PrintWorker.convertToInches(top)));
						marginsAdjusting = false;
					}
				} else if (property.contentEquals("marginBottom")) {
					// Keeps the current top edge and lets the imageable height take up the change;
					// only printableHeight is published because the origin does not move. E.g.
					// height 792, top 72, bottom 36 gives 684.
					if (!marginsAdjusting) {
						marginsAdjusting = true;
						Object value = evt.getNewValue();
						float bottom;
						if (value instanceof String) {
							bottom = PrintWorker.convertToPixels(Float.parseFloat((String) value));
						} else {
							bottom = PrintWorker.convertToPixels((Float) value);
						}

						Paper paper = PrintWorker.getPageFormat().getPaper();
						double top = paper.getImageableY();
						double imageableH = paper.getHeight() - (top + bottom);
						paper.setImageableArea(paper.getImageableX(), top, paper.getImageableWidth(),
								imageableH);
						printPropertiesMap.put("printableHeight", Float.valueOf((float) imageableH));
						PrintWorker.getPageFormat().setPaper(paper);

						bottomSpinner.setValue(PrintWorker.convertToInteger(PrintWorker.convertToInches(bottom)));
						marginsAdjusting = false;
					}
				} else if (property.contentEquals("marginRight")) {
					// Horizontal mirror of the bottom branch: the left edge is kept, width = paper
					// width - (left + right), and only printableWidth is published.
					if (!marginsAdjusting) {
						marginsAdjusting = true;
						Object value = evt.getNewValue();
						float right;
						if (value instanceof String) {
							right = PrintWorker.convertToPixels(Float.parseFloat((String) value));
						} else {
							right = PrintWorker.convertToPixels((Float) value);
						}

						Paper paper = PrintWorker.getPageFormat().getPaper();
						double left = paper.getImageableX();
						double imageableW = paper.getWidth() - (left + right);
						paper.setImageableArea(left, paper.getImageableY(), imageableW,
								paper.getImageableHeight());
						printPropertiesMap.put("printableWidth", Float.valueOf((float) imageableW));
						PrintWorker.getPageFormat().setPaper(paper);

						rightSpinner.setValue(PrintWorker.convertToInteger(PrintWorker.convertToInches(right)));
						marginsAdjusting = false;
					}
				} else if (property.contentEquals("Quality")) {
					// The value must be an Integer; it is raised to at least 1 before becoming a
					// compression factor, so a quality of 0 is treated as 1.
					Integer value = (Integer) evt.getNewValue();
					Map<String, Integer> map = new HashMap<String, Integer>();
					map.put("Quality", Math.max(value.intValue(), 1));

					// The shared JPEG wizard action derives compression from a one-entry map keyed
					// "Quality", and the result is stored under "compression".
					JpegWizardAction jpegAction = (JpegWizardAction) ActionFactory
							.getAction(JpegWizardAction.class);
					float compression = jpegAction.getCompression(map);
					printPropertiesMap.put("compression", Float.valueOf(compression));
					// Both quality controls are synced under qualityAdjusting so neither handler
					// puts "Quality" again; the unclamped value is shown, so 0 stays 0 on screen.
					qualityAdjusting = true;
					qualitySpinner.setValue(value);
					qualitySlider.setValue(value.intValue());
					qualityAdjusting = false;
				}
			}
		});

		// The contact sheet button is laid out but kept hidden.
		contactSheetButton.setVisible(false);
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// Refits the images-per-page list on every show and hide, since margins, media or page
		// selection may have changed since the panel was last shown; a layout where not one image
		// fits is handed to the dialog.
		try {
			adjustImagesPerPageCombo();
		} catch (IllegalArgumentException iae) {
			printWizardDialog.handleImageSizeProblem();
		}
	}

	/**
	 * Loads the margin spinners for a new page format. The Integer arguments are spinner values,
	 * the minimums come from the imageable area of newPageFormat, and bottom and right values are
	 * paper size minus the maximum, e.g. paper height 11000 with marginHeightMax 10500 gives a
	 * bottom of 500.
	 */
	public void adjustMarginControls(Integer paperWidth, Integer paperHeight, Integer printableX,
			Integer printableY, int marginWidthMax, int marginHeightMax, PageFormat newPageFormat) {
		// Held for the whole method; setMinimum, setMaximum and setValue all fire change events
		// that would otherwise reach marginSpinnerStateChanged and write into the map.
		marginsAdjusting = true;

		// Minimum values are derived from the imageable area of the new page format, converted to inches.
		SpinnerNumberModel topMarginModel = (SpinnerNumberModel) topSpinner.getModel();
		SpinnerNumberModel leftMarginModel = (SpinnerNumberModel) leftSpinner.getModel();
		SpinnerNumberModel bottomMarginModel = (SpinnerNumberModel) bottomSpinner.getModel();
		SpinnerNumberModel rightMarginModel = (SpinnerNumberModel) rightSpinner.getModel();

		// Top minimum is the imageable Y in page units, converted to inches and then to spinner
		// units.
		topMarginModel.setMinimum(PrintWorker.convertToInteger(PrintWorker
				.convertToInches((float) newPageFormat.getImageableY())));
		topMarginModel.setMaximum(new Integer(marginHeightMax));
		topMarginModel.setValue(printableY);

		leftMarginModel.setMinimum(PrintWorker.convertToInteger(PrintWorker
				.convertToInches((float) newPageFormat.getImageableX())));
		leftMarginModel.setMaximum(new Integer(marginWidthMax));
		leftMarginModel.setValue(printableX);

		// Must calculate the difference to derive the margin at the new page format setting.
		int bottomMargin = paperHeight.intValue() - marginHeightMax;
		// The unprintable strip below the imageable area becomes the least allowed bottom margin,
		// e.g. height 792 - (36 + 720) leaves 36.
		double minBottomMargin = newPageFormat.getHeight()
				- (newPageFormat.getImageableY() + newPageFormat.getImageableHeight());
		bottomMarginModel.setMinimum(PrintWorker.convertToInteger(PrintWorker
				.convertToInches((float) minBottomMargin)));
		bottomMarginModel.setMaximum(new Integer(marginHeightMax));
		bottomMarginModel.setValue(new Integer(bottomMargin));

		int rightMargin = paperWidth.intValue() - marginWidthMax;
		// Same for the right edge: page width minus (imageable X + imageable width).
		double minRightMargin = newPageFormat.getWidth()
				- (newPageFormat.getImageableX() + newPageFormat.getImageableWidth());
		rightMarginModel.setMinimum(PrintWorker.convertToInteger(PrintWorker
				.convertToInches((float) minRightMargin)));
		rightMarginModel.setMaximum(new Integer(marginWidthMax));
		rightMarginModel.setValue(new Integer(rightMargin));

		marginsAdjusting = false;
	}

	/**
	 * Reset the vertical and horizontal space spinners to zero.
	 */
	public void resetImageSpaceSpinners() {
		// Both writes happen under spaceIsAdjusting, so neither the spinner handler nor the
		// listener's space branches react; the images-per-page list and imagesPerRow are therefore
		// not recomputed here.
		spaceIsAdjusting = true;
		vSpaceSpinner.setValue(PrintWorker.convertToInteger(PrintWorker.ZERO));
		// The map value is read back from the spinner, so the map holds exactly what the spinner
		// model accepted.
		printPropertiesMap.put("verticalSpace",
				PrintWorker.convertToFloat(((Integer) vSpaceSpinner.getValue()).intValue()));
		hSpaceSpinner.setValue(PrintWorker.convertToInteger(PrintWorker.ZERO));
		printPropertiesMap.put("horizontalSpace",
				PrintWorker.convertToFloat(((Integer) hSpaceSpinner.getValue()).intValue()));
		spaceIsAdjusting = false;
	}

	/**
	 * Calculate the number of images along the given axis at the currently set page attributes.
	 * 
	 * @param edge
	 *            the axis (SwingConstants.HORIZONTAL or SwingConstants.VERTICAL)
	 * @return number of images along the given axis
	 */
	private int calculateImagesAlongEdge(int edge) {
		// Cloned because the landscape branch may swap the two entries, which must not change the
		// array stored in the map; index 0 is compared with widths and index 1 with heights.
		float[] imageSize = ((float[]) printPropertiesMap.get("imageSize")).clone();
		MediaSize mediaSize = PrintWorker.getSelectedMediaSize();
		// The borderless checkbox state selects which printable area PrintWorker reports.
		MediaPrintableArea printableArea = PrintWorker.getPrintableArea(this.picWrapper.getBorderlessCheck(null).isSelected());
		float paperWidth = mediaSize.getX(MediaSize.INCH);
		float paperHeight = mediaSize.getY(MediaSize.INCH);
		float printWidth = printableArea.getWidth(MediaPrintableArea.INCH);
		float printHeight = printableArea.getHeight(MediaPrintableArea.INCH);
		// In landscape the paper and printable dimensions swap, and a portrait image (width/height
		// below 1) is turned so its longer side runs across; e.g. 4 x 6 becomes 6 x 4.
		if (PrintWorker.getPageFormat().getOrientation() == PageFormat.LANDSCAPE) {
			paperWidth = mediaSize.getY(MediaSize.INCH);
			paperHeight = mediaSize.getX(MediaSize.INCH);
			printWidth = printableArea.getHeight(MediaPrintableArea.INCH);
			printHeight = printableArea.getWidth(MediaPrintableArea.INCH);
			if (imageSize[0] / imageSize[1] < 1f) {
				float temp = imageSize[0];
				imageSize[0] = imageSize[1];
				imageSize[1] = temp;
			}
		}

		int num;
		if (edge == SwingConstants.HORIZONTAL) {
			float hSpacing = 0;
			// Spacing counts only while its spinner is enabled, which
			// imagesPerPageComboActionPerformed ties to more than one image per page.
			if (hSpaceSpinner.isEnabled()) {
				hSpacing = PrintWorker.convertToFloat(((Integer) hSpaceSpinner.getValue()).intValue());
			}
			logger.debug("Horizontal spacing: " + hSpacing);

			// Custom layout fits images into the paper width less the left and right spinner
			// margins; centered layout uses the printable area width instead.
			if (customRadio.isSelected()) {
				float left = getMargin(SwingConstants.LEFT);
				float right = getMargin(SwingConstants.RIGHT);
				float margin = left + right;

				// The first estimate ignores spacing.
				num = (int) ((paperWidth - margin) / imageSize[0]);

				// The horizontal space gained by putting one less item in a row than actually can be put in a row
				// divided by the number of items gives us the extra horizontal space per item we can actually show.
				float adjhSpacing = hSpacing;
				// For more than two images the spacing per image is cut to s(n-2)/(n-1), since n
				// images need only n-1 gaps. E.g. usable 8, image 2, spacing 0.5: n = 4, adjusted
				// 0.5 - 0.5/3 ≈ 0.333, and 8 / 2.333 gives 3. With n of 2 or less the full spacing
				// is added to each image.
				if (num > 2) {
					adjhSpacing = hSpacing - (hSpacing / (num - 1));
				}
				// The int cast drops partial images; a result of 0 means even one image does not
				// fit, which adjustImagesPerPageCombo turns into an exception.
				num = (int) ((paperWidth - margin) / (imageSize[0] + adjhSpacing));
				logger.debug("Calculating horizontal images with paper width: " + paperWidth + " - margin width: " + margin + " / image width: " + imageSize[0] + " + horizontal space: " + hSpacing);
			} else {
				// Same two-step estimate against the printable width.
				num = (int) (printWidth / imageSize[0]);
				float adjhSpacing = hSpacing;
				if (num > 2) {
					adjhSpacing = hSpacing - (hSpacing / (num - 1));
				}
				num = (int) (printWidth / (imageSize[0] + adjhSpacing));
				logger.debug("Calculating horizontal images with paper width: " + printWidth + ", image width: " + imageSize[0] + " + horizontal space: " + hSpacing);
			}
			logger.debug("Horizontal images: " + num);
		} else {
			float vSpacing = 0;
			if (vSpaceSpinner.isEnabled()) {
				vSpacing = PrintWorker.convertToFloat(((Integer) vSpaceSpinner.getValue()).intValue());
			}
			logger.debug("Vertical spacing: " + vSpacing);

			// The vertical axis repeats the horizontal steps with heights, top and bottom margins
			// and the vertical spacing spinner.
			if (customRadio.isSelected()) {
				float top = getMargin(SwingConstants.TOP);
				float bottom = getMargin(SwingConstants.BOTTOM);
				float margin = top + bottom;

				num = (int) ((paperHeight - margin) / imageSize[1]);

				// The vertical space gained by putting one less item in a column than actually can be put in a column
				// divided by the number of items gives us the extra vertical space per item we can actually show.
				float adjvSpacing = vSpacing;
				if (num > 2) {
					adjvSpacing = vSpacing - (vSpacing / (num - 1));
				}
				num = (int) ((paperHeight - margin) / (imageSize[1] + adjvSpacing));
				logger.debug("Calculating vertical images with paper height: " + paperHeight + " - margin height: " + margin + " / image height: " + imageSize[1] + " + vertical space: " + vSpacing);
			} else {
				num = (int) (printHeight / imageSize[1]);
				float adjvSpacing = vSpacing;
				if (num > 2) {
					adjvSpacing = vSpacing - (vSpacing / (num - 1));
				}
				num = (int) (printHeight / (imageSize[1] + adjvSpacing));
				logger.debug("Calculating vertical images with paper height: " + printHeight + ", image height: " + imageSize[1] + " + vertical space: " + vSpacing);
			}
			logger.debug("Vertical images: " + num);
		}

		return num;
	}

	/**
	 * Rows needed for the chosen count at the current per-row fit, rounded up: 5 images with 2 per
	 * row need 3 rows. Returns 0 when no image fits in a row instead of dividing by zero.
	 */
	private int getRowCount() {
		int imagesPerRow = calculateImagesAlongEdge(SwingConstants.HORIZONTAL);
		// Item i sits at index i - 1, so index + 1 is the chosen count; no selection gives 0 and
		// thus 0 rows.
		int imagesPerPage = imagesPerPageCombo.getSelectedIndex() + 1;
		return imagesPerRow > 0 ? (int) Math.ceil((double) imagesPerPage / (double) imagesPerRow) : 0;
	}

	/**
	 * Returns a margin in map units: the spinner value while the spinner is enabled, otherwise the
	 * spinner's minimum, which adjustMarginControls sets from the page format's imageable area.
	 * Edges other than the four named ones give 0.
	 */
	private float getMargin(int edge) {
		float value = 0;
		switch (edge) {
		case SwingConstants.TOP:
			if (topSpinner.isEnabled()) {
				value = PrintWorker.convertToFloat(((Integer) topSpinner.getValue()).intValue());
			} else {
				SpinnerNumberModel model = (SpinnerNumberModel) topSpinner.getModel();
				value = PrintWorker.convertToFloat(((Integer) model.getMinimum()).intValue());
			}
			logger.debug("Top margin " + value);
			break;
		case SwingConstants.LEFT:
			if (leftSpinner.isEnabled()) {
				value = PrintWorker.convertToFloat(((Integer) leftSpinner.getValue()).intValue());
			} else {
				SpinnerNumberModel model = (SpinnerNumberModel) leftSpinner.getModel();
				value = PrintWorker.convertToFloat(((Integer) model.getMinimum()).intValue());
			}
			logger.debug("Left margin " + value);
			break;
		case SwingConstants.BOTTOM:
			if (bottomSpinner.isEnabled()) {
				value = PrintWorker.convertToFloat(((Integer) bottomSpinner.getValue()).intValue());
			} else {
				SpinnerNumberModel model = (SpinnerNumberModel) bottomSpinner.getModel();
				value = PrintWorker.convertToFloat(((Integer) model.getMinimum()).intValue());
			}
			logger.debug("Bottom margin " + value);
			break;
		case SwingConstants.RIGHT:
			if (rightSpinner.isEnabled()) {
				value = PrintWorker.convertToFloat(((Integer) rightSpinner.getValue()).intValue());
			} else {
				SpinnerNumberModel model = (SpinnerNumberModel) rightSpinner.getModel();
				value = PrintWorker.convertToFloat(((Integer) model.getMinimum()).intValue());
			}
			logger.debug("Right margin " + value);
		}

		return value;
	}

	/**
	 * Rebuilds the images-per-page list to the counts that currently fit, keeps the user's choice
	 * while it still fits, and returns the selected count. Throws IllegalArgumentException when
	 * not one image fits; every caller in this panel catches it and calls handleImageSizeProblem.
	 */
	public int adjustImagesPerPageCombo() throws IllegalArgumentException {
		int currentSelection;

		currentSelection = imagesPerPageCombo.getSelectedIndex() + 1;

		if (currentSelection < 0) {
			currentSelection = 1;
		}

		logger.debug("Current # of images: " + currentSelection);

		int hCount = calculateImagesAlongEdge(SwingConstants.HORIZONTAL);
		int vCount = calculateImagesAlongEdge(SwingConstants.VERTICAL);
		logger.debug("h count " + hCount + ", v count " + vCount);
		// Images per page is the grid size, e.g. 2 across by 3 down gives 6.
		int total = hCount * vCount;

		logger.debug("total images " + total);

		if (total == 0) {
			throw new IllegalArgumentException();
		}

		// The map must hold the page selection panel under this key; there is no null check.
		final PageSelectionPanel pageSelectionPanel = (PageSelectionPanel) printPropertiesMap.get("pageSelectionPanel");
		final int count = pageSelectionPanel.getSelectionCount();

		// No more per page than pages selected: a 6-image grid with 4 pages selected offers 1 to
		// 4. With no pages selected the list ends up empty and the method returns 0.
		if (total > count) {
			total = count;
		}

		// Guards the rebuild: each removeAllItems and addItem call can fire the combo's action
		// event, which must not publish half-built counts to the map.
		imagesPerPageAdjusting = true;

		imagesPerPageCombo.removeAllItems();

		for (int i = 1; i <= total; i++) {
			imagesPerPageCombo.addItem(new Integer(i));
		}

		// A choice larger than the new maximum is lowered to the maximum, e.g. 5 chosen with 4
		// offered selects 4; otherwise the old count is reselected.
		if (currentSelection > 1 && total < currentSelection) {
			imagesPerPageCombo.setSelectedItem(new Integer(total));
		} else
			imagesPerPageCombo.setSelectedItem(currentSelection);

		// This method puts nothing into the map; the new selection reaches the map only through
		// the combo handler.
		imagesPerPageAdjusting = false;

		Object ret = imagesPerPageCombo.getSelectedItem();

		// An empty list has no selection.
		if (ret == null)
			return 0;

		return (Integer) imagesPerPageCombo.getSelectedItem();
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void initComponents() {
		positionButtonGroup = new javax.swing.ButtonGroup();
		positionLabel = new javax.swing.JLabel();
		jPanel11 = new javax.swing.JPanel();
		centerRadio = new javax.swing.JRadioButton();
		customRadio = new javax.swing.JRadioButton();
		// Position choices come from POSITION_OPTIONS; the combo starts enabled because the center
		// radio starts selected.
		positionComboBox = new javax.swing.JComboBox(POSITION_OPTIONS);
		marginsPanel = new javax.swing.JPanel();
		leftLabel = new javax.swing.JLabel();
		topLabel = new javax.swing.JLabel();
		bottomLabel = new javax.swing.JLabel();
		rightLabel = new javax.swing.JLabel();
		leftSpinner = new javax.swing.JSpinner();
		rightSpinner = new javax.swing.JSpinner();
		topSpinner = new javax.swing.JSpinner();
		bottomSpinner = new javax.swing.JSpinner();
		jPanel10 = new javax.swing.JPanel();
		jPanel13 = new javax.swing.JPanel();
		imagesPerPageCombo = new javax.swing.JComboBox();
		filler13 = new javax.swing.Box.Filler(new java.awt.Dimension(100, 0), new java.awt.Dimension(100, 0), new java.awt.Dimension(100, 32767));
		contactSheetButton = new javax.swing.JButton();
		spaceBetweenLabel = new javax.swing.JLabel();
		spaceBetweenPanel = new javax.swing.JPanel();
		verticalSpaceLabel = new javax.swing.JLabel();
		vSpaceSpinner = new javax.swing.JSpinner();
		horizontalSpaceLabel = new javax.swing.JLabel();
		hSpaceSpinner = new javax.swing.JSpinner();
		resolutionLabel = new javax.swing.JLabel();
		resolutionCombo = new javax.swing.JComboBox();
		qualityLabel = new javax.swing.JLabel();
		qualityPanel = new javax.swing.JPanel();
		qualitySlider = new javax.swing.JSlider();
		qualitySpinner = new javax.swing.JSpinner();
		imagesPerPageLabel = new javax.swing.JLabel();

		setLayout(new java.awt.GridBagLayout());

		positionLabel.setText("Position:");
		java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHEAST;
		gridBagConstraints.insets = new java.awt.Insets(15, 5, 0, 5);
		add(positionLabel, gridBagConstraints);

		jPanel11.setLayout(new java.awt.GridBagLayout());

		positionButtonGroup.add(centerRadio);
		centerRadio.setSelected(true);
		centerRadio.setText("Center:");
		centerRadio.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				centerRadioActionPerformed(evt);
			}
		});

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
		gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 5);
		jPanel11.add(centerRadio, gridBagConstraints);

		positionButtonGroup.add(customRadio);
		customRadio.setText("Custom:");
		customRadio.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				customRadioActionPerformed(evt);
			}
		});

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridheight = 2;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
		gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 6);
		jPanel11.add(customRadio, gridBagConstraints);

		positionComboBox.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				positionComboBoxActionPerformed(evt);
			}
		});

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
		jPanel11.add(positionComboBox, gridBagConstraints);

		marginsPanel.setLayout(new java.awt.GridBagLayout());

		leftLabel.setText("Left");
		leftLabel.setEnabled(false);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridheight = 2;
		gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 5);
		marginsPanel.add(leftLabel, gridBagConstraints);

		topLabel.setText("Top");
		topLabel.setEnabled(false);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.insets = new java.awt.Insets(0, 0, 5, 0);
		marginsPanel.add(topLabel, gridBagConstraints);

		bottomLabel.setText("Bottom");
		bottomLabel.setEnabled(false);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.insets = new java.awt.Insets(5, 0, 0, 0);
		marginsPanel.add(bottomLabel, gridBagConstraints);

		rightLabel.setText("Right");
		rightLabel.setEnabled(false);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 4;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridheight = 2;
		gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 0);
		marginsPanel.add(rightLabel, gridBagConstraints);

		// Margin spinners hold integer spinner units (start 12000, range 0 to 12000, step 125) and
		// start disabled until Custom is chosen; adjustMarginControls later replaces their bounds
		// and values.
		leftSpinner.setModel(new javax.swing.SpinnerNumberModel(12000, 0, 12000, 125));
		// The editor is an inner class of the wizard dialog, which is why printWizardDialog must
		// be set before this method runs.
		leftSpinner.setEditor(printWizardDialog.new MarginNumberEditor(leftSpinner));
		leftSpinner.setEnabled(false);
		leftSpinner.setMinimumSize(new java.awt.Dimension(50, 20));
		leftSpinner.setPreferredSize(new java.awt.Dimension(70, 20));
		// All four margin spinners share one handler that tells them apart by event source.
		leftSpinner.addChangeListener(new javax.swing.event.ChangeListener() {
			public void stateChanged(javax.swing.event.ChangeEvent evt) {
				marginSpinnerStateChanged(evt);
			}
		});

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridheight = 2;
		gridBagConstraints.ipady = 5;
		gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 5);
		marginsPanel.add(leftSpinner, gridBagConstraints);

		rightSpinner.setModel(new javax.swing.SpinnerNumberModel(12000, 0, 12000, 125));
		rightSpinner.setEditor(printWizardDialog.new MarginNumberEditor(rightSpinner));
		rightSpinner.setEnabled(false);
		rightSpinner.setMinimumSize(new java.awt.Dimension(50, 20));
		rightSpinner.setPreferredSize(new java.awt.Dimension(70, 20));
		rightSpinner.addChangeListener(new javax.swing.event.ChangeListener() {
			public void stateChanged(javax.swing.event.ChangeEvent evt) {
				marginSpinnerStateChanged(evt);
			}
		});

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 3;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridheight = 2;
		gridBagConstraints.ipady = 5;
		gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 0);
		marginsPanel.add(rightSpinner, gridBagConstraints);

		topSpinner.setModel(new javax.swing.SpinnerNumberModel(12000, 0, 12000, 125));
		topSpinner.setEditor(printWizardDialog.new MarginNumberEditor(topSpinner));
		topSpinner.setEnabled(false);
		topSpinner.setMinimumSize(new java.awt.Dimension(50, 20));
		topSpinner.setPreferredSize(new java.awt.Dimension(70, 20));
		topSpinner.addChangeListener(new javax.swing.event.ChangeListener() {
			public void stateChanged(javax.swing.event.ChangeEvent evt) {
				marginSpinnerStateChanged(evt);
			}
		});

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.ipady = 5;
		gridBagConstraints.insets = new java.awt.Insets(0, 0, 5, 0);
		marginsPanel.add(topSpinner, gridBagConstraints);

		bottomSpinner.setModel(new javax.swing.SpinnerNumberModel(12000, 0, 12000, 125));
		bottomSpinner.setEditor(printWizardDialog.new MarginNumberEditor(bottomSpinner));
		bottomSpinner.setEnabled(false);
		bottomSpinner.setMinimumSize(new java.awt.Dimension(50, 20));
		bottomSpinner.setPreferredSize(new java.awt.Dimension(70, 20));
		bottomSpinner.addChangeListener(new javax.swing.event.ChangeListener() {
			public void stateChanged(javax.swing.event.ChangeEvent evt) {
				marginSpinnerStateChanged(evt);
			}
		});

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.ipady = 5;
		marginsPanel.add(bottomSpinner, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
		gridBagConstraints.insets = new java.awt.Insets(5, 25, 0, 0);
		jPanel11.add(marginsPanel, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
		gridBagConstraints.insets = new java.awt.Insets(10, 5, 0, 0);
		add(jPanel11, gridBagConstraints);

		jPanel10.setLayout(new java.awt.GridBagLayout());
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		add(jPanel10, gridBagConstraints);

		jPanel13.setLayout(new javax.swing.BoxLayout(jPanel13, javax.swing.BoxLayout.LINE_AXIS));

		// Starts with String items; adjustImagesPerPageCombo and the listener replace them with
		// Integers, which adjustImagesPerPageCombo's return cast relies on. Handlers read the
		// index, not the item, so both kinds work there.
		imagesPerPageCombo.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "1", "2", "3", "4" }));
		imagesPerPageCombo.setMinimumSize(new java.awt.Dimension(45, 20));
		imagesPerPageCombo.setPreferredSize(new java.awt.Dimension(45, imagesPerPageCombo.getPreferredSize().height));
		imagesPerPageCombo.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				imagesPerPageComboActionPerformed(evt);
			}
		});

		jPanel13.add(imagesPerPageCombo);
		jPanel13.add(filler13);

		contactSheetButton.setText("Contact Sheet");
		jPanel13.add(contactSheetButton);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(10, 9, 0, 200);
		add(jPanel13, gridBagConstraints);

		spaceBetweenLabel.setText("Space Between:");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHEAST;
		gridBagConstraints.insets = new java.awt.Insets(10, 5, 0, 5);
		add(spaceBetweenLabel, gridBagConstraints);

		spaceBetweenPanel.setLayout(new java.awt.GridBagLayout());

		verticalSpaceLabel.setText("Vertical:");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
		gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 5);
		spaceBetweenPanel.add(verticalSpaceLabel, gridBagConstraints);

		// Spacing spinners start at 0 and disabled, matching a single image per page.
		vSpaceSpinner.setModel(new javax.swing.SpinnerNumberModel(0, 0, 12000, 125));
		vSpaceSpinner.setEditor(printWizardDialog.new MarginNumberEditor(vSpaceSpinner));
		vSpaceSpinner.setEnabled(false);
		vSpaceSpinner.setMinimumSize(new java.awt.Dimension(50, 20));
		vSpaceSpinner.setPreferredSize(new java.awt.Dimension(70, 20));
		vSpaceSpinner.addChangeListener(new javax.swing.event.ChangeListener() {
			public void stateChanged(javax.swing.event.ChangeEvent evt) {
				spaceSpinnerStateChanged(evt);
			}
		});

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.ipady = 5;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		spaceBetweenPanel.add(vSpaceSpinner, gridBagConstraints);

		horizontalSpaceLabel.setText("Horizontal:");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
		gridBagConstraints.insets = new java.awt.Insets(5, 10, 0, 5);
		spaceBetweenPanel.add(horizontalSpaceLabel, gridBagConstraints);

		hSpaceSpinner.setModel(new javax.swing.SpinnerNumberModel(0, 0, 12000, 125));
		hSpaceSpinner.setEditor(printWizardDialog.new MarginNumberEditor(hSpaceSpinner));
		hSpaceSpinner.setEnabled(false);
		hSpaceSpinner.setMinimumSize(new java.awt.Dimension(50, 20));
		hSpaceSpinner.setPreferredSize(new java.awt.Dimension(70, 20));
		hSpaceSpinner.addChangeListener(new javax.swing.event.ChangeListener() {
			public void stateChanged(javax.swing.event.ChangeEvent evt) {
				spaceSpinnerStateChanged(evt);
			}
		});

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.ipady = 5;
		gridBagConstraints.insets = new java.awt.Insets(5, 0, 0, 0);
		spaceBetweenPanel.add(hSpaceSpinner, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new java.awt.Insets(7, 1, 0, 0);
		add(spaceBetweenPanel, gridBagConstraints);

		resolutionLabel.setText("Resolution:");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_END;
		gridBagConstraints.insets = new java.awt.Insets(10, 5, 0, 5);
		add(resolutionLabel, gridBagConstraints);

		// Order matters: resolutionComboActionPerformed maps indexes 0 to 3 to 300, 200, 150 and
		// 75.
		resolutionCombo.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Best (300 PPI)", "Better (200 PPI)", "Good (150 PPI)", "Draft (75 PPI)" }));
		resolutionCombo.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				resolutionComboActionPerformed(evt);
			}
		});

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
		gridBagConstraints.insets = new java.awt.Insets(10, 8, 0, 0);
		add(resolutionCombo, gridBagConstraints);

		qualityLabel.setText("Quality:");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.FIRST_LINE_END;
		gridBagConstraints.insets = new java.awt.Insets(15, 5, 0, 5);
		add(qualityLabel, gridBagConstraints);

		qualityPanel.setLayout(new java.awt.GridBagLayout());

		qualitySlider.setMajorTickSpacing(20);
		qualitySlider.setMinorTickSpacing(5);
		qualitySlider.setPaintLabels(true);
		qualitySlider.setPaintTicks(true);
		// The slider keeps its default 0 to 100 range and starts at 100 like the spinner below.
		qualitySlider.setValue(100);
		qualitySlider.addChangeListener(new javax.swing.event.ChangeListener() {
			public void stateChanged(javax.swing.event.ChangeEvent evt) {
				qualitySliderStateChanged(evt);
			}
		});

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
		qualityPanel.add(qualitySlider, gridBagConstraints);

		// Range 0 to 100 matches the slider, so either control can show the other's value.
		qualitySpinner.setModel(new javax.swing.SpinnerNumberModel(100, 0, 100, 1));
		qualitySpinner.addChangeListener(new javax.swing.event.ChangeListener() {
			public void stateChanged(javax.swing.event.ChangeEvent evt) {
				qualitySpinnerStateChanged(evt);
			}
		});

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.ipadx = 15;
		gridBagConstraints.ipady = 5;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 0);
		qualityPanel.add(qualitySpinner, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
		gridBagConstraints.insets = new java.awt.Insets(10, 0, 0, 0);
		add(qualityPanel, gridBagConstraints);

		imagesPerPageLabel.setText("Images per Page:");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.insets = new java.awt.Insets(10, 0, 0, 5);
		add(imagesPerPageLabel, gridBagConstraints);

	}

	/**
	 * Centered layout: the margins are fixed and the position combo picks how the image is
	 * centered; the selected position text is sent as the layoutChanged value.
	 */
	private void centerRadioActionPerformed(java.awt.event.ActionEvent evt)
	{
		// Disable the margin change spinners
		topLabel.setEnabled(false);
		topSpinner.setEnabled(false);
		leftLabel.setEnabled(false);
		leftSpinner.setEnabled(false);
		bottomLabel.setEnabled(false);
		bottomSpinner.setEnabled(false);
		rightLabel.setEnabled(false);
		rightSpinner.setEnabled(false);
		positionComboBox.setEnabled(true);

		// Let any registered listeners know that the layout type has changed to
		// "center."
		printPropertiesMap.firePropertyChange("layoutChanged", null, positionComboBox.getSelectedItem());
	}

	/**
	 * Custom layout enables the four margin spinners and disables the position combo; listeners
	 * receive the custom label text as the layoutChanged value. The images-per-page list is refit
	 * on the next margin, spacing or visibility change.
	 */
	private void customRadioActionPerformed(java.awt.event.ActionEvent evt)
	{
		// Enable the margin change spinners
		topLabel.setEnabled(true);
		topSpinner.setEnabled(true);
		leftLabel.setEnabled(true);
		leftSpinner.setEnabled(true);
		bottomLabel.setEnabled(true);
		bottomSpinner.setEnabled(true);
		rightLabel.setEnabled(true);
		rightSpinner.setEnabled(true);
		positionComboBox.setEnabled(false);

		// Let any registered listeners know that the layout type has changed to
		// "custom"
		printPropertiesMap.firePropertyChange("layoutChanged", null, Res.get("dialog.print.center.custom"));
	}

	/**
	 * Publishes a user edit of one margin in map units, refits the images-per-page list and fires
	 * marginChanged so listeners redraw. Skipped while marginsAdjusting is set, which covers
	 * adjustMarginControls and the listener echoing a value back into the spinner.
	 */
	private void marginSpinnerStateChanged(javax.swing.event.ChangeEvent evt)
	{
		if (marginsAdjusting == false) {
			Object source = evt.getSource();
			if (source == topSpinner) {
				printPropertiesMap.put("marginTop", PrintWorker.convertToFloat(((Integer) topSpinner.getValue()).intValue()));
			} else if (source == leftSpinner) {
				printPropertiesMap.put("marginLeft", PrintWorker.convertToFloat(((Integer) leftSpinner.getValue()).intValue()));
			} else if (source == bottomSpinner) {
				printPropertiesMap.put("marginBottom", PrintWorker.convertToFloat(((Integer) bottomSpinner.getValue()).intValue()));
			} else if (source == rightSpinner) {
				printPropertiesMap.put("marginRight", PrintWorker.convertToFloat(((Integer) rightSpinner.getValue()).intValue()));
			}

			// calculateImagesAlongEdge reads the spinners directly, so the refit sees the new
			// margin whether or not a listener has run.
			try {
				adjustImagesPerPageCombo();
			} catch (IllegalArgumentException iae) {
				printWizardDialog.handleImageSizeProblem();
			}
			printPropertiesMap.firePropertyChange("marginChanged", null, null);
		}
	}

	/**
	 * Picking a position acts like choosing Center, so the new position is announced through
	 * layoutChanged.
	 */
	private void positionComboBoxActionPerformed(java.awt.event.ActionEvent evt)
	{
		centerRadioActionPerformed(evt);
	}

	/**
	 * Publishes a user choice of images per page together with the values derived from it.
	 */
	private void imagesPerPageComboActionPerformed(java.awt.event.ActionEvent evt)
	{
		if (imagesPerPageAdjusting == false) {
			// Held during the puts so the listener's imagesPerPage branch does not rebuild the
			// combo that raised this event.
			imagesPerPageAdjusting = true;
			int count = imagesPerPageCombo.getSelectedIndex() + 1;
			final boolean enabled = count > 1;
			// Enable flags go in before imagesPerRow is computed: if the map notifies on put, the
			// spacing spinners are enabled first and their spacing counts in the per-row fit.
			printPropertiesMap.put("verticalSpaceEnabled", enabled);
			printPropertiesMap.put("horizontalSpaceEnabled", enabled);
			printPropertiesMap.put("imagesPerPage", count);
			// At least 1 per row is published even when none fits.
			printPropertiesMap.put("imagesPerRow", Math.max(calculateImagesAlongEdge(SwingConstants.HORIZONTAL), 1));
			printPropertiesMap.put("numRows", getRowCount());
			printPropertiesMap.firePropertyChange("marginChanged", null, null);
			imagesPerPageAdjusting = false;
		}
	}

	private void spaceSpinnerStateChanged(javax.swing.event.ChangeEvent evt)
	{
		// The flag covers only the put, so the listener's space branches skip setting the spinner
		// back; it is cleared before the refit, which does not set the spinners' values.
		if (spaceIsAdjusting == false) {
			spaceIsAdjusting = true;
			Object source = evt.getSource();
			if (source == vSpaceSpinner) {
				printPropertiesMap.put("verticalSpace", PrintWorker.convertToFloat(((Integer) vSpaceSpinner.getValue()).intValue()));
			} else if (source == hSpaceSpinner) {
				printPropertiesMap.put("horizontalSpace", PrintWorker.convertToFloat(((Integer) hSpaceSpinner.getValue()).intValue()));
			}
			spaceIsAdjusting = false;
			// Spacing changes how many images fit across, so imagesPerRow is refreshed before the
			// list is rebuilt and marginChanged is fired.
			printPropertiesMap.put("imagesPerRow", Math.max(calculateImagesAlongEdge(SwingConstants.HORIZONTAL), 1));
			try {
				adjustImagesPerPageCombo();
			} catch (IllegalArgumentException iae) {
				printWizardDialog.handleImageSizeProblem();
			}
			printPropertiesMap.firePropertyChange("marginChanged", null, null);
		}
	}

	private void qualitySliderStateChanged(javax.swing.event.ChangeEvent evt)
	{
		if (!qualityAdjusting) {
			JSlider slider = (JSlider) evt.getSource();

			// Publishes only when the drag ends, so compression is recomputed once per drag
			// instead of on every step.
			if (!slider.getValueIsAdjusting()) {
				int quality = slider.getValue();
				printPropertiesMap.put("Quality", quality);
			}
		}
	}

	private void qualitySpinnerStateChanged(javax.swing.event.ChangeEvent evt)
	{
		// Each spinner step is published at once; the listener then moves the slider under
		// qualityAdjusting.
		if (!qualityAdjusting) {
			JSpinner spinner = (JSpinner) evt.getSource();
			int quality = ((Integer) spinner.getValue()).intValue();
			printPropertiesMap.put("Quality", quality);
		}
	}

	private void resolutionComboActionPerformed(java.awt.event.ActionEvent evt)
	{
		// The default of 300 also covers index -1 when nothing is selected.
		int resolution = 300;
		int index = resolutionCombo.getSelectedIndex();
		switch (index) {
		case 0:
			resolution = 300;
			break;
		case 1:
			resolution = 200;
			break;
		case 2:
			resolution = 150;
			break;
		case 3:
			resolution = 75;
		}
		// Stored as a plain int pixels-per-inch value.
		printPropertiesMap.put("resolution", resolution);
	}

	private javax.swing.JRadioButton centerRadio;
	private javax.swing.JRadioButton customRadio;
	private javax.swing.JButton contactSheetButton;
	private javax.swing.JSpinner hSpaceSpinner;
	private javax.swing.JLabel rightLabel;
	private javax.swing.JSpinner vSpaceSpinner;
	private javax.swing.JLabel bottomLabel;
	private javax.swing.JSpinner bottomSpinner;
	private javax.swing.JComboBox imagesPerPageCombo;
	private javax.swing.JLabel imagesPerPageLabel;
	private javax.swing.JPanel marginsPanel;
	private javax.swing.JComboBox positionComboBox;
	private javax.swing.JSpinner rightSpinner;
	private javax.swing.JComboBox resolutionCombo;
	private javax.swing.JLabel resolutionLabel;
	private javax.swing.JLabel qualityLabel;
	private javax.swing.JPanel qualityPanel;
	private javax.swing.JSlider qualitySlider;
	private javax.swing.JSpinner qualitySpinner;
	private javax.swing.JLabel horizontalSpaceLabel;
	/**
	 * Fixed-width gap between the images-per-page combo and the contact sheet button.
	 */
	private javax.swing.Box.Filler filler13;
	private javax.swing.JPanel jPanel10;
	private javax.swing.JPanel jPanel11;
	private javax.swing.JPanel jPanel13;
	private javax.swing.JLabel leftLabel;
	private javax.swing.JSpinner leftSpinner;
	private javax.swing.JLabel positionLabel;
	private javax.swing.ButtonGroup positionButtonGroup;
	private javax.swing.JPanel spaceBetweenPanel;
	private javax.swing.JLabel spaceBetweenLabel;
	private javax.swing.JLabel topLabel;
	private javax.swing.JSpinner topSpinner;
	private javax.swing.JLabel verticalSpaceLabel;
}
