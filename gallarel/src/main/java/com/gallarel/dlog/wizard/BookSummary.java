/*
 * Builds the summary step of an export wizard. The header text and the approval checkbox are set
 * up once from the export type, and the read-only summary text is rebuilt from the wizard's
 * collected data each time the page renders. renderingPage reads values that earlier pages stored
 * under string keys and appends one labelled line per setting for the chosen type. It then adds
 * the output folder, page count and page order, which are shared by all types. For print product
 * types the checkbox starts visible and unticked and is cleared on every render, and
 * validateContents returns null only while it is ticked; other types keep it hidden and ticked.
 */
package com.gallarel.dlog.wizard;

import com.rocketdivision.jstarburn.DeviceInfo;
import com.rocketdivision.jstarburn.JStarBurnBurnerGrabber;
import com.rocketdivision.jstarburn.JStarBurnException;
import com.gallarel.framework.Builder;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.model.Project;
import com.gallarel.renderer.ExportJpegImagesWorker;
import com.gallarel.util.BurnerUtility;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.MessageFormat;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;

import org.jdesktop.swingx.JXLabel;

public class BookSummary extends SRWizardPage {

	/**
	 * Export kind fixed at construction. jbInit uses it to pick the header and approval behaviour,
	 * and renderingPage uses it to pick which settings are listed.
	 */
	protected ExportJpegImagesWorker.ExportType type;
	/**
	 * Created in jbInit and given entirely new text on each render, so any text set on it
	 * elsewhere is lost when the page is rendered again.
	 */
	protected JTextPane textPane;
	/**
	 * Approval gate read by validateContents. jbInit decides whether the user can see it, and a
	 * hidden box left selected means validation never waits on it.
	 */
	protected JCheckBox outputApproved = new JCheckBox();

	//Construct the panel
	public BookSummary() {
		// Without an explicit type the page summarises a calendar export.
		this(ExportJpegImagesWorker.ExportType.CALENDAR);
	}

	public BookSummary(ExportJpegImagesWorker.ExportType type) {
		super(true, true);
		this.type = type;
		// Any exception while building the UI goes to the shared error handler instead of
		// escaping, including a null type failing in the switch. In that case the page can be left
		// without its text pane.
		try {
			setWizardPageBackgroundColor(Color.WHITE);
			jbInit();

		} catch (Exception ex) {
			ErrorHandler.handleError(ex);
		}
	}

	//Component initialization
	private void jbInit() throws Exception {

		this.setLayout(new BorderLayout());

		outputApproved.setText("I have reviewed and approved my project and am ready to purchase.");
		outputApproved.setFocusable(false);
		// Selected and hidden by default so export types that need no approval pass validation;
		// the print product cases below override both settings.
		outputApproved.setSelected(true);
		outputApproved.setVisible(false);

		// Fallback header for any type without a case below.
		String headerLabel = Res.get("dialog.share.summary.photobook");

		// Print product cases also unselect and show the checkbox, forcing an explicit tick. JPEG,
		// ISO, DVD, both interactive types and MOVIE keep the hidden, selected default.
		switch (type) {
		case PHOTOBOOK:
			headerLabel = Res.get("dialog.share.summary.photobook");
			outputApproved.setSelected(false);
			outputApproved.setVisible(true);
			break;
		case GREETINGCARD:
			headerLabel = "Please review your greeting card settings for accuracy.";
			outputApproved.setSelected(false);
			outputApproved.setVisible(true);
			break;
		case POSTCARD:
			headerLabel = "Please review your postcard settings for accuracy.";
			outputApproved.setSelected(false);
			outputApproved.setVisible(true);
			break;
		case TRIFOLDCARD:
			headerLabel = "Please review your trifold card settings for accuracy.";
			outputApproved.setSelected(false);
			outputApproved.setVisible(true);
			break;
		case TRADINGCARD:
			headerLabel = "Please review your trading card settings for accuracy.";
			outputApproved.setSelected(false);
			outputApproved.setVisible(true);
			break;
		case CALENDAR:
			headerLabel = "Please review your calendar settings for accuracy.";
			outputApproved.setSelected(false);
			outputApproved.setVisible(true);
			break;
		case PRINTSERVICE:
			headerLabel = "Please review your individual page settings for accuracy.";
			outputApproved.setSelected(false);
			outputApproved.setVisible(true);
			break;
		case JPEG:
			headerLabel = "Please review your export settings for accuracy.";
			break;
		case ISO:
			headerLabel = "Please review your DVD ISO export settings for accuracy.";
			break;
		case DVD:
			headerLabel = "Please review your DVD Video export settings for accuracy.";
			break;
		case INTERACTIVE:
			headerLabel = Res.format("BookSummary.ReviewProjectExport", Res.get("BookSummary.Project"));
			break;
		case INTERACTIVE_ISO:
			headerLabel = Res.format("BookSummary.ReviewProjectISO", Res.get("BookSummary.Project"));
			break;
		case MOVIE:
			headerLabel = "Please review your Movie export settings for accuracy.";
			break;
		case JOURNAL:
			headerLabel = "Please review your Journal settings for accuracy.";
			outputApproved.setSelected(false);
			outputApproved.setVisible(true);
			break;
		case RIVETBOUND:
			headerLabel = "Please review your swatchbook settings for accuracy.";
			outputApproved.setSelected(false);
			outputApproved.setVisible(true);
			break;
		case BOARDBOOK:
			headerLabel = "Please review your board book settings for accuracy.";
			outputApproved.setSelected(false);
			outputApproved.setVisible(true);
		}
		JXLabel headerpanel = Utility.getWrappedLabel(headerLabel, -1);
		headerpanel.setFont(headerFont);
		this.add(headerpanel, BorderLayout.NORTH);

		// add the summary text pane
		textPane = new JTextPane();
		textPane.setEditable(false);
		textPane.setMargin(new Insets(10, 10, 10, 10));
		JScrollPane pageScroller = new JScrollPane(textPane);
		pageScroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		pageScroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		// Full weights in both directions let the scroll pane take all the space left between the
		// header and the checkbox.
		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1;
		c.weighty = 1.;
		panel.add(pageScroller, c);
		this.add(panel, BorderLayout.CENTER);

		this.add(outputApproved, BorderLayout.SOUTH);
	}

	/**
	 * Rebuilds the whole summary from wizard data on each render. Each value is looked up by the
	 * key an earlier page stored it under, and a missing key usually just leaves its line out.
	 */
	protected void renderingPage() {
		super.renderingPage();
		String output = "";
		String temp = FileUtils.getFileNameExtensionRemoved(Builder.mainDialog.getCommander().projectFile.getName());
		// If the name still ends with the bundle extension after one removal, that extension is
		// stripped again, so a double extension leaves only the base name.
		if ( temp.endsWith(Res.get("supported.bundle_ext") ) ) {
			temp = FileUtils.getFileNameExtensionRemoved(temp);
		}
		output += "Project Name: " + temp + "\n\n";

		switch (type) {
		case PHOTOBOOK:
			temp = "Cloth or Leather Cover";
			// data is declared inside this first case but stays in scope for every later case of
			// the switch; each case assigns it before reading it.
			Object data = this.getWizardData("PhotoRadioButton");
			if ((data != null) && (data.equals(Boolean.TRUE))) {
				temp = "Photo Cover";
			}
			output += "Cover Type: " + temp + "\n\n";

			Project project = Builder.mainDialog.getCommander().getProject();
			// Because hasCover is the negation of bookHasNonPhotoCover, the spine section is
			// listed only when the photo cover is chosen and that project property is true.
			boolean hasCover = !(project.getPropertyValueBoolean("bookHasNonPhotoCover"));

			if ((data != null) && (data.equals(Boolean.TRUE)) && (!hasCover)) {
				output += "Spine Text: ";
				data = this.getWizardData("NoSpineText");
				if ((data != null) && (data.equals(Boolean.TRUE))) {
					output += "None\n";
				} else {
					data = this.getWizardData("SpineText");
					// SpineText is concatenated as is, so an absent value prints as the text null.
					output += data + "\n"; //$NON-NLS-1$
					data = this.getWizardData("SpineBlackText");
					if ((data != null) && (data.equals(Boolean.TRUE))) {
						output += "Spine Text Color: Black\n"; //$NON-NLS-1$
					} else {
						output += "Spine Text Color: White\n"; //$NON-NLS-1$
					}
					// Font and size lines are listed unless the DisableSpineFontOptions feature is
					// on.
					if (!FeatureMap.getInstance().get("DisableSpineFontOptions")) {
						data = this.getWizardData("SpineFont"); //$NON-NLS-1$
						output += "Spine Text Font: " + data + "\n"; //$NON-NLS-1$
						data = this.getWizardData("SpineFontSize"); //$NON-NLS-1$
						output += "Spine Text Size: " + data + "\n"; //$NON-NLS-1$
					}
				}

				data = this.getWizardData("SpineColor");
				if (data != null) {
					// SpineColor must be an Integer holding packed RGB, or the cast throws
					// ClassCastException. Color reads red from bits 16-23, green from 8-15 and
					// blue from 0-7, so 0x336699 lists red 51, green 102, blue 153.
					Color color = new Color(((Integer) data).intValue());
					output += "Spine Color (RGB value): red - " + color.getRed() + ", green - " + color.getGreen()
							+ ", blue - " + color.getBlue() + "\n";
				} else {
					output += "Spine Color: White\n";
				}

				output += "\n";
			}

			data = this.getWizardData("Quality");
			if (data != null) {
				output += "Image Quality: " + data + "%\n\n";
			}
			// Cleared on every render, so approval has to be given again each time the summary is
			// rebuilt.
			outputApproved.setSelected(false);
			break;
		// These products list only image quality and also clear the approval tick on each render.
		case GREETINGCARD:
		case POSTCARD:
		case TRIFOLDCARD:
		case TRADINGCARD:
		case RIVETBOUND:
		case BOARDBOOK:
			data = this.getWizardData("Quality");
			if (data != null) {
				output += "Image Quality: " + data + "%\n\n";
			}
			outputApproved.setSelected(false);
			break;
		case CALENDAR:
			temp = "Two Pages Per Month";
			data = this.getWizardData("Calendar_1PageOption");
			if ((data != null) && (data.equals(Boolean.TRUE))) {
				temp = "One Page Per Month";
			}
			output += "Calendar Type: " + temp + "\n\n";

			data = this.getWizardData("Quality");
			if (data != null) {
				output += "Image Quality: " + data + "%\n\n";
			}
			outputApproved.setSelected(false);
			break;
		case PRINTSERVICE:
			data = this.getWizardData("Quality");
			if (data != null) {
				output += "Image Quality: " + data + "%\n\n";
			}
			outputApproved.setSelected(false);
			break;
		// JPEG does not touch the checkbox, so it stays hidden and selected and needs no approval.
		case JPEG:
			data = this.getWizardData("Quality");
			if (data != null) {
				output += "Image Quality: " + data + "%\n\n";
			}
			break;
		case INTERACTIVE:
			output += Res.format("BookSummary.BurnProject", Res.get("BookSummary.Project"));
			data = this.getWizardData("cdBurnRadio");
			if ((data != null) && (data.equals(Boolean.TRUE))) {
				// On Windows a DeviceInfo and an Integer speed are expected; otherwise a
				// MacRecorder and a list of strings are expected, and each branch checks for its
				// own type before casting.
				if (Utility.isWindowsOS()) {
					JStarBurnBurnerGrabber burner = null;
					data = this.getWizardData("deviceInfo");
					if ((data != null) && (data instanceof DeviceInfo)) {
						DeviceInfo device = (DeviceInfo) data;
						try {
							// If attaching fails, the error is reported and burner stays null for
							// the speed conversion below.
							burner = BurnerUtility.attachToDevice(device);
						} catch (JStarBurnException ex) {
							ErrorHandler.handleError(ex);
						}
						// The first four characters of the device name are dropped before display;
						// a name shorter than four characters throws
						// StringIndexOutOfBoundsException.
						String name = device.getProductId() + " (" + device.getDeviceName().substring(4) + ")";
						output += "Optical Drive: " + name + "\n\n";
					}
					data = this.getWizardData("speedInKbps");
					if ((data != null) && (data instanceof Integer)) {
						try {
							// Converts the stored Kb/s value to a multiplier using the attached
							// burner; if the conversion throws, the error is reported and the
							// speed line is left out.
							int speedX = BurnerUtility.getSpeedXFromKbps(burner, ((Integer) data).intValue());
							output += "Write Speed: " + speedX + "X (" + data + " Kb/s)\n\n";
						} catch (JStarBurnException ex) {
							ErrorHandler.handleError(ex);
						}
					}
				} else {
					data = this.getWizardData("deviceInfo");
					if ((data != null) && (data instanceof BurnerUtility.MacRecorder)) {
						BurnerUtility.MacRecorder recorder = (BurnerUtility.MacRecorder) data;
						output += "Optical Drive: " + recorder.getName() + "\n\n";
					}
					data = this.getWizardData("speedInKbps");
					if ((data != null) && (data instanceof ArrayList<?>)) {
						@SuppressWarnings("unchecked")
						ArrayList<String> speed = (ArrayList<String>) data;
						// Index 0 holds the Kb/s figure and index 1 the display speed, so the list
						// ["5540", "4X"] prints Write Speed: 4X (5540 Kb/s).
						output += "Write Speed: " + speed.get(1) + " (" + speed.get(0) + " Kb/s)\n\n";
					}
				}
				data = this.getWizardData("verifyCheck");
				if (data != null) {
					String verify = (data.equals(Boolean.TRUE)) ? Res.get("Yes") : Res.get("No");
					output += "Verify Disc: " + verify + "\n\n";
				}
				// Only the presence of the erase key is tested, so any stored value, even false,
				// prints Yes.
				data = this.getWizardData(BurnerUtility.ERASE_DISC_KEY);
				if (data != null) {
					output += "Erase ReWritable Disc: Yes\n\n";
				}
			}
			break;
		case INTERACTIVE_ISO:
			output += Res.format("BookSummary.CreateISO", Res.get("BookSummary.Project"));
			break;
		case MOVIE:
			// Each movie radio is tested on its own. Every true one appends the prefix and its
			// label, and if none is true only the blank line follows.
			temp = "Movie Type: ";
			data = this.getWizardData("movieHDRadio");
			if ((data != null) && (data.equals(Boolean.TRUE))) {
				output += temp + Res.get("dialog.share.option.movie.HD");
			}
			data = this.getWizardData("movieHighRadio");
			if ((data != null) && (data.equals(Boolean.TRUE))) {
				output += temp + Res.get("dialog.share.option.movie.high");
			}
			data = this.getWizardData("movieMediumRadio");
			if ((data != null) && (data.equals(Boolean.TRUE))) {
				output += temp + Res.get("dialog.share.option.movie.medium");
			}
			data = this.getWizardData("movieWebRadio");
			if ((data != null) && (data.equals(Boolean.TRUE))) {
				output += temp + Res.get("dialog.share.option.movie.web");
			}
			data = this.getWizardData("movieiPodRadio");
			if ((data != null) && (data.equals(Boolean.TRUE))) {
				output += temp + Res.get("dialog.share.option.movie.iPod");
			}
			output += "\n\n";
			data = this.getWizardData("waitMovieCombo");
			if ((data != null) && (data instanceof String)) {
				output += "Still Page Duration: " + data + "\n\n";
			}
			break;
		case JOURNAL:
			// Unlike the photo book, journals always list the spine section, whatever the cover
			// setting.
			output += "Spine Text: ";
			data = this.getWizardData("NoSpineText");
			if ((data != null) && (data.equals(Boolean.TRUE))) {
				output += "None\n";
			} else {
				data = this.getWizardData("SpineText");
				output += data + "\n"; //$NON-NLS-1$
				data = this.getWizardData("SpineBlackText");
				if ((data != null) && (data.equals(Boolean.TRUE))) {
					output += "Spine Text Color: Black\n"; //$NON-NLS-1$
				} else {
					output += "Spine Text Color: White\n"; //$NON-NLS-1$
				}
				if (!FeatureMap.getInstance().get("DisableSpineFontOptions")) {
					data = this.getWizardData("SpineFont"); //$NON-NLS-1$
					output += "Spine Text Font: " + data + "\n"; //$NON-NLS-1$
					data = this.getWizardData("SpineFontSize"); //$NON-NLS-1$
					output += "Spine Text Size: " + data + "\n"; //$NON-NLS-1$
				}
			}

			data = this.getWizardData("SpineColor");
			if (data != null) {
				Color color = new Color(((Integer) data).intValue());
				output += "Spine Color (RGB value): red - " + color.getRed() + ", green - " + color.getGreen()
						+ ", blue - " + color.getBlue() + "\n";
			} else {
				output += "Spine Color: White\n";
			}

			output += "\n";

			data = this.getWizardData("Quality");
			if (data != null) {
				output += "Image Quality: " + data + "%\n\n";
			}
			outputApproved.setSelected(false);
			break;
		// Having no break, ISO also runs the DVD checks, so both the ISO line and the burn line
		// appear if both radios were stored as true.
		case ISO: {
			temp = "DVD Output: ";
			data = this.getWizardData("dvdIsoRadio");
			if ((data != null) && (data.equals(Boolean.TRUE))) {
				output += temp + "Create DVD iso image\n\n";
			}
		}
		// falls through to the shared DVD settings
		case DVD: {
			temp = "DVD Output: ";
			data = this.getWizardData("dvdBurnRadio");
			if ((data != null) && (data.equals(Boolean.TRUE))) {
				output += temp + "Burn DVD directly to disc\n\n";
				if (Utility.isWindowsOS()) {
					JStarBurnBurnerGrabber burner = null;
					data = this.getWizardData("deviceInfo");
					if ((data != null) && (data instanceof DeviceInfo)) {
						DeviceInfo device = (DeviceInfo) data;
						try {
							burner = BurnerUtility.attachToDevice(device);
						} catch (JStarBurnException ex) {
							ErrorHandler.handleError(ex);
						}
						String name = device.getProductId() + " (" + device.getDeviceName().substring(4) + ")";
						output += "DVD Drive: " + name + "\n\n";
					}
					data = this.getWizardData("speedInKbps");
					if ((data != null) && (data instanceof Integer)) {
						try {
							int speedX = BurnerUtility.getSpeedXFromKbps(burner, ((Integer) data).intValue());
							output += "Write Speed: " + speedX + "X (" + data + " Kb/s)\n\n";
						} catch (JStarBurnException ex) {
							ErrorHandler.handleError(ex);
						}
					}
				} else {
					data = this.getWizardData("deviceInfo");
					if ((data != null) && (data instanceof BurnerUtility.MacRecorder)) {
						BurnerUtility.MacRecorder recorder = (BurnerUtility.MacRecorder) data;
						output += "DVD Drive: " + recorder.getName() + "\n\n";
					}
					data = this.getWizardData("speedInKbps");
					if ((data != null) && (data instanceof ArrayList<?>)) {
						@SuppressWarnings("unchecked")
						ArrayList<String> speed = (ArrayList<String>) data;
						output += "Write Speed: " + speed.get(1) + " (" + speed.get(0) + " Kb/s)\n\n";
					}
				}
				data = this.getWizardData("verifyCheck");
				if (data != null) {
					String verify = (data.equals(Boolean.TRUE)) ? Res.get("Yes") : Res.get("No");
					output += "Verify Disc: " + verify + "\n\n";
				}
				data = this.getWizardData(BurnerUtility.ERASE_DISC_KEY);
				if (data != null) {
					output += "Erase ReWritable Disc: Yes\n\n";
				}

			}
		}
		// Still under the DVD label, after its block, so play sequence and still duration are
		// listed for both ISO and DVD. As the last case it needs no break.
		temp = "DVD Play Sequence: ";
		data = this.getWizardData("loopDVDRB");
		if ((data != null) && (data instanceof Boolean)) {
			if (data.equals(Boolean.TRUE)) {
				output += temp + "Loop DVD continuously\n\n";
			} else {
				output += temp + "Play DVD through once\n\n";
			}
		}
		data = this.getWizardData("waitDVDCombo");
		if ((data != null) && (data instanceof String)) {
			output += "Still Page Duration: " + data + "\n\n";
		}
		}

		// The output folder is listed for any type that stored it.
		Object data = this.getWizardData("OutputDir");
		if (data != null) {
			output += Res.get("dialog.export.title.location") + ": " + data + "\n\n";
		}

		// Page order keys are read as Order:0, Order:1 and onward until the first missing index,
		// so a gap ends the list early.
		int i = 0;
		data = this.getWizardData("Order:" + i);
		String pageOrder = "";
		while (data != null) {
			// Each value must be a String holding a zero-based page index, with -1 for a blank
			// page; a non-String throws ClassCastException and non-numeric text throws
			// NumberFormatException.
			int page = Integer.valueOf((String) data).intValue();
			if (page == -1) {
				pageOrder += "Blank Page";
			} else {
				// Pages are shown one-based, so a stored 2 is formatted with 3.
				pageOrder += MessageFormat.format(Res.get("PageSelectionPanel.Page"), page + 1);
			}
			// Pre-increment moves to the next key and leaves i equal to the number of entries
			// read. A separator is added only when another entry follows. For Order:0 = 2, Order:1
			// = -1 and no Order:2, i ends at 2 and the list reads the page 3 entry, then Blank
			// Page.
			data = this.getWizardData("Order:" + ++i);
			if (data != null) {
				pageOrder += ", ";
			}
		}
		if (i > 0) {
			String coverMsg = "";
			// Only photo books with the photo cover chosen get the note that the count includes
			// cover pages.
			if (type == ExportJpegImagesWorker.ExportType.PHOTOBOOK) {
				data = this.getWizardData("PhotoRadioButton");
				if ((data != null) && (data.equals(Boolean.TRUE))) {
					coverMsg = " (includes Photo Cover pages)";
				}
			}
			output += "Number of Pages: " + i + coverMsg + "\n\n";
		}
		if (pageOrder.length() > 0) {
			output += "Page Order: " + pageOrder;
		}
		// Replaces all earlier text in the pane.
		textPane.setText(output);
	}

	/**
	 * Returns null when the box is ticked and a two-space string otherwise. Print types therefore
	 * depend on the user's tick, while other types keep the box selected from jbInit.
	 */
	protected String validateContents(Component component, Object event) {
		if (outputApproved.isSelected()) {
			return null;
		}
		return "  ";
	}

	/**
	 * Fixed title for this step, available without an instance.
	 */
	public static String getDescription() {
		return "Summary";
	}

}
