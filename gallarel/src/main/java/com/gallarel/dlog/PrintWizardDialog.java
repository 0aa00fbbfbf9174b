package com.gallarel.dlog;

import com.gallarel.dlog.printing.MainOptionsPanel;
import com.gallarel.dlog.printing.MoreOptionsPanel;
import com.gallarel.dlog.printing.NotificationMap;
import com.gallarel.dlog.printing.PrintPreviewPanel;
import com.gallarel.dlog.printing.QuickSettingsPanel;
import com.gallarel.framework.Builder;
import com.gallarel.printing.PicWrapper;
import com.gallarel.printing.PrintWorker;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;
import com.gallarel.util.SetDialogDefault;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.print.PrintService;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.WindowConstants;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.DefaultFormatterFactory;

import org.apache.log4j.Logger;

/**
 * The print dialog. It holds the print properties every panel shares (a NotificationMap), the
 * page selection, the printer's capabilities and the preview, and hosts the quick settings, main
 * options and more options panels. From the properties it works out how the images lie on a
 * sheet, which the preview shows and the PrintWorker prints. OPTION tells the caller whether the
 * dialog was closed with Print; process then prints.
 */
public class PrintWizardDialog extends JDialog implements ActionListener {

	static Logger logger = Logger.getLogger(PrintWizardDialog.class);

	/** JOptionPane.OK_OPTION once the dialog is closed with Print. */
	public int OPTION = JOptionPane.CANCEL_OPTION;

	/** What the selected printer can do; also the map's "picWrapper". */
	PicWrapper printCapabilities;
	/** The printer combo the last printer action came from. */
	JComboBox printerCombo;
	/** The printer properties window while it is open. */
	Process printerProcess;

	/** The standard photo sizes offered as presets, short side first, in inches. */
	private static final float[][] STANDARD_SIZES = {
		{ 11f, 17f }, { 11f, 14f }, { 8.5f, 11f }, { 8f, 10f }, { 5f, 7f }, { 4f, 6f }, { 3.5f, 5f }, { 2.5f, 3.5f }
	};
	/** MediaSize registers every size it makes, so each size is made only once. */
	private static final Map<String, MediaSize> mediaSizes = new HashMap<String, MediaSize>();

	private final NotificationMap<String, Object> printPropertiesMap = new NotificationMap<String, Object>();
	private final PageSelectionPanel pageSelectionPanel;
	private final DecimalFormat inchFormat = new DecimalFormat("#0.0##");
	private MainOptionsPanel mainOptionsPanel;
	private MoreOptionsPanel moreOptionsPanel;
	private QuickSettingsPanel quickSettingsPanel;
	private PrintPreviewPanel printPreviewPanel;
	private JComboBox presetSizeCombo;
	private final String portraitCommand = MessageFormat.format(Res.get("dialog.print.radio.portrait"), new Object[] {});
	private final String landscapeCommand = MessageFormat.format(Res.get("dialog.print.radio.landscape"), new Object[] {});
	private final String propertiesCommand = MessageFormat.format(Res.get("Item_Properties"), new Object[] {});

	/** Set while the preset sizes are rebuilt, so the passing selections are not applied. */
	private boolean adjustingSizes = false;
	/** Set while a size that does not fit is being replaced. */
	private boolean fixingImageSize = false;

	public PrintWizardDialog(Frame owner) {
		super(owner, true);
		setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
		setTitle(Res.get("Item_Print"));

		// The print button exists before the panels, which enable and disable it while they are
		// built.
		printCapabilities = new PicWrapper();
		printButton = new CdGuardedButton(this, Res.get("PrintWizardDialog.Print"));
		previewButton = new JButton("Preview...");
		cancelButton = new JButton(Res.get("Cancel"));
		moreOptionsButton = new JToggleButton("More Options");

		WizardDialogInterface wizardInterface = new WizardDialogInterfaceImpl(printButton, previewButton);
		pageSelectionPanel = new PageSelectionPanel(wizardInterface);
		initProperties();
		printPropertiesMap.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				printPropertyChanged(evt);
			}
		});

		quickSettingsPanel = new QuickSettingsPanel(this, printPropertiesMap);
		mainOptionsPanel = new MainOptionsPanel(this, printPropertiesMap);
		moreOptionsPanel = new MoreOptionsPanel(this, printPropertiesMap);
		printPreviewPanel = new PrintPreviewPanel(wizardInterface, pageSelectionPanel);
		// The quality goes in once the more options panel listens, which turns it into the
		// compression the worker reads.
		printPropertiesMap.put("Quality", Integer.valueOf(100));
		adjustMarginControls();
		initComponents();
		relayout();
	}

	/**
	 * Fills the print properties with the page format's paper and margins, the album size and a
	 * single image per sheet in the page's center.
	 */
	private void initProperties() {
		Map<String, Object> map = printPropertiesMap;
		map.put("picWrapper", printCapabilities);
		map.put("pageSelectionPanel", pageSelectionPanel);
		Dimension maxPrint = ProjectDefines.getMaxPrintSize();
		float albumWidth = maxPrint.width / 300f;
		float albumHeight = maxPrint.height / 300f;
		map.put("albumMediaSize", getMediaSize(albumWidth, albumHeight));
		map.put("imageWidth", Float.valueOf(albumWidth));
		map.put("imageHeight", Float.valueOf(albumHeight));
		map.put("imageSize", new float[] { albumWidth, albumHeight });
		map.put("resolution", Integer.valueOf(300));
		map.put("copies", Integer.valueOf(1));
		map.put("imagesPerPage", Integer.valueOf(1));
		map.put("imagesPerRow", Integer.valueOf(1));
		map.put("numRows", Integer.valueOf(1));
		map.put("lastRowCount", Integer.valueOf(1));
		map.put("horizontalSpace", PrintWorker.ZERO);
		map.put("verticalSpace", PrintWorker.ZERO);
		map.put("isCropped", Boolean.TRUE);
		map.put("isSpanning", Boolean.FALSE);
		setLayoutFlags(Res.get("dialog.print.center.page"));
		updatePaperProperties();
		Paper paper = PrintWorker.getPageFormat().getPaper();
		map.put("marginLeft", Float.valueOf(PrintWorker.convertToInches((float) paper.getImageableX())));
		map.put("marginTop", Float.valueOf(PrintWorker.convertToInches((float) paper.getImageableY())));
		map.put("marginRight", Float.valueOf(PrintWorker.convertToInches(
				(float) (paper.getWidth() - paper.getImageableX() - paper.getImageableWidth()))));
		map.put("marginBottom", Float.valueOf(PrintWorker.convertToInches(
				(float) (paper.getHeight() - paper.getImageableY() - paper.getImageableHeight()))));
	}

	private void initComponents() {
		printButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				OPTION = JOptionPane.OK_OPTION;
				setVisible(false);
			}
		});
		previewButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				process(true);
			}
		});
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				OPTION = JOptionPane.CANCEL_OPTION;
				setVisible(false);
			}
		});
		moreOptionsButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				moreOptionsPanel.setVisible(moreOptionsButton.isSelected());
				pack();
			}
		});

		JPanel optionsPanel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		optionsPanel.add(quickSettingsPanel, gbc);
		optionsPanel.add(mainOptionsPanel, gbc);
		optionsPanel.add(moreOptionsPanel, gbc);
		gbc.weighty = 1.0;
		optionsPanel.add(new JPanel(), gbc);
		moreOptionsPanel.setVisible(false);

		JPanel contentPanel = new JPanel(new BorderLayout(10, 0));
		contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
		contentPanel.add(printPreviewPanel, BorderLayout.WEST);
		contentPanel.add(optionsPanel, BorderLayout.CENTER);

		JPanel leftButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		leftButtons.add(moreOptionsButton);
		leftButtons.add(previewButton);
		JPanel rightButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		rightButtons.add(cancelButton);
		rightButtons.add(printButton);
		JPanel buttonPanel = new JPanel(new BorderLayout());
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		buttonPanel.add(leftButtons, BorderLayout.WEST);
		buttonPanel.add(rightButtons, BorderLayout.EAST);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		new SetDialogDefault(this, printButton);
		pack();
		setLocationRelativeTo(getOwner());
	}

	/**
	 * The names of the printers this machine can print to.
	 */
	public String[] getPrinterNames() {
		PrintService[] services = PrinterJob.lookupPrintServices();
		String[] names = new String[services.length];
		for (int i = 0; i < services.length; i++)
			names[i] = services[i].getName();
		return names;
	}

	public void enablePrint(boolean enabled) {
		printButton.setEnabled(enabled);
		previewButton.setEnabled(enabled);
	}

	/**
	 * Projects larger than a sheet are printed in parts spanning several sheets.
	 */
	public void setProjectAsLarge() {
		printPropertiesMap.put("isSpanning", Boolean.TRUE);
		printPropertiesMap.put("isCropped", Boolean.FALSE);
		relayout();
	}

	/**
	 * Projects such as cards and labels are printed at their actual size, cropped from the page.
	 */
	public void setProjectAsDefaultToCrop() {
		printPropertiesMap.put("isSpanning", Boolean.FALSE);
		printPropertiesMap.put("isCropped", Boolean.TRUE);
		relayout();
	}

	/**
	 * Prints the selected pages with the current properties, or shows them in the print preview.
	 */
	public void process(boolean preview) {
		Component parent = preview ? this : Builder.mainDialog.getFrame();
		PrintWorker worker = new PrintWorker(parent, printPropertiesMap, preview);
		worker.start();
	}

	/**
	 * Handles the printer, printer properties, page selection and orientation actions of the
	 * main options panel.
	 */
	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		try {
			if ("printerChanged".equals(command)) {
				printerCombo = (JComboBox) e.getSource();
				printerChanged((String) printerCombo.getSelectedItem());
			} else if (propertiesCommand.equals(command)) {
				printerCombo = (JComboBox) e.getSource();
				new PrinterEditTask(this, this).start();
			} else if (portraitCommand.equals(command)) {
				orientationChanged(PageFormat.PORTRAIT);
			} else if (landscapeCommand.equals(command)) {
				orientationChanged(PageFormat.LANDSCAPE);
			} else if (e.getSource() instanceof JButton) {
				showPageSelection();
			}
		} catch (PrinterException ex) {
			ErrorHandler.handleError(ex);
		}
	}

	private void printerChanged(String name) throws PrinterException {
		if (name == null)
			return;
		PrinterJob job = PrintWorker.getPrintJob();
		for (PrintService service : PrinterJob.lookupPrintServices()) {
			if (service.getName().equals(name)) {
				job.setPrintService(service);
				break;
			}
		}
		PrintWorker.setPageFormat(job.validatePage(PrintWorker.getPageFormat()));
		// The printer's own controls come from its driver, which is there only with the native
		// printer library.
		if (printCapabilities.isOk())
			printCapabilities.printerChanged(name);
		mainOptionsPanel.updateUIForNewPrinter();
		PrintWorker.savePrintProperties();
		enablePrint(true);
		paperChanged();
	}

	private void orientationChanged(int orientation) throws PrinterException {
		PageFormat pageFormat = PrintWorker.getPageFormat();
		pageFormat.setOrientation(orientation);
		PrintWorker.setPageFormat(PrintWorker.getPrintJob().validatePage(pageFormat));
		PrintWorker.savePrintProperties();
		mainOptionsPanel.orientationChanged(orientation);
		adjustStandardImageSizes(presetSizeCombo);
		paperChanged();
	}

	/**
	 * Shows the pages of the album to choose the ones to print.
	 */
	private void showPageSelection() {
		final JDialog dialog = new JDialog(this, getTitle(), true);
		JButton closeButton = new JButton(Res.get("OK"));
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				dialog.setVisible(false);
			}
		});
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(closeButton);
		dialog.getContentPane().add(pageSelectionPanel, BorderLayout.CENTER);
		dialog.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		dialog.pack();
		dialog.setLocationRelativeTo(this);
		dialog.setVisible(true);
		dialog.getContentPane().remove(pageSelectionPanel);
		dialog.dispose();
		relayout();
	}

	/**
	 * Offers the standard image sizes that fit the printable area of the paper, the album's own
	 * size first, largest to smallest. The selection is kept when it still fits.
	 */
	public void adjustStandardImageSizes(JComboBox combo) {
		if (combo == null)
			return;
		presetSizeCombo = combo;
		adjustingSizes = true;
		Object selected = combo.getSelectedItem();
		float[] area = getPrintableSize();
		float shortest = Math.min(area[0], area[1]);
		float longest = Math.max(area[0], area[1]);
		combo.removeAllItems();
		List<MediaSize> sizes = new ArrayList<MediaSize>();
		sizes.add((MediaSize) printPropertiesMap.get("albumMediaSize"));
		for (float[] size : STANDARD_SIZES)
			sizes.add(getMediaSize(size[0], size[1]));
		for (MediaSize size : sizes) {
			if (size.getX(MediaSize.INCH) <= shortest && size.getY(MediaSize.INCH) <= longest)
				combo.addItem(size);
		}
		if (selected != null)
			combo.setSelectedItem(selected);
		adjustingSizes = false;
		if (combo.getSelectedItem() != null)
			setImageSize((MediaSize) combo.getSelectedItem());
	}

	/**
	 * Called when not even one image fits on a sheet: the image size is brought down to the
	 * printable area.
	 */
	public void handleImageSizeProblem() {
		if (fixingImageSize)
			return;
		fixingImageSize = true;
		float[] area = getPrintableSize();
		if (mainOptionsPanel.isPresetSize()) {
			mainOptionsPanel.adjustPresetSize(Math.min(area[0], area[1]));
			if (presetSizeCombo != null && presetSizeCombo.getSelectedItem() != null)
				setImageSize((MediaSize) presetSizeCombo.getSelectedItem());
		} else {
			mainOptionsPanel.adjustCustomSizeForPrintSize(area[0], area[1]);
			float width = Math.min(((Float) printPropertiesMap.get("imageWidth")).floatValue(), area[0]);
			float height = Math.min(((Float) printPropertiesMap.get("imageHeight")).floatValue(), area[1]);
			setImageSize(width, height);
		}
		relayout();
		fixingImageSize = false;
	}

	/**
	 * Follows what the panels announce through the print properties.
	 */
	private void printPropertyChanged(PropertyChangeEvent evt) {
		String property = evt.getPropertyName();
		Object value = evt.getNewValue();
		if ("presetImageSizeChanged".equals(property)) {
			if (!adjustingSizes && value instanceof MediaSize) {
				setImageSize((MediaSize) value);
				relayout();
			}
		} else if ("customImageWidthChanged".equals(property)) {
			setImageSize(((Float) value).floatValue(), ((Float) printPropertiesMap.get("imageHeight")).floatValue());
			relayout();
		} else if ("customImageHeightChanged".equals(property)) {
			setImageSize(((Float) printPropertiesMap.get("imageWidth")).floatValue(), ((Float) value).floatValue());
			relayout();
		} else if ("mediaSizeChanged".equals(property)) {
			paperChanged();
		} else if ("layoutChanged".equals(property)) {
			setLayoutFlags((String) value);
			relayout();
		} else if ("quickSettingsChange".equals(property)) {
			// A preset names its image size as imageWidth and imageHeight only.
			setImageSize(((Number) printPropertiesMap.get("imageWidth")).floatValue(),
					((Number) printPropertiesMap.get("imageHeight")).floatValue());
			relayout();
		} else if ("marginChanged".equals(property)) {
			relayout();
		}
	}

	/**
	 * The album keeps its orientation on the sheet: a preset's long side runs the way the album's
	 * long side does.
	 */
	private void setImageSize(MediaSize size) {
		float shortSide = size.getX(MediaSize.INCH);
		float longSide = size.getY(MediaSize.INCH);
		if (ProjectDefines.getAspectRatio() >= 1.0)
			setImageSize(longSide, shortSide);
		else
			setImageSize(shortSide, longSide);
	}

	private void setImageSize(float width, float height) {
		printPropertiesMap.put("imageWidth", Float.valueOf(width));
		printPropertiesMap.put("imageHeight", Float.valueOf(height));
		printPropertiesMap.put("imageSize", new float[] { width, height });
	}

	private void setLayoutFlags(String layout) {
		printPropertiesMap.put("layoutCentered", Boolean.valueOf(Res.get("dialog.print.center.page").equals(layout)));
		printPropertiesMap.put("layoutHorizontal", Boolean.valueOf(Res.get("dialog.print.center.horizontal").equals(layout)));
		printPropertiesMap.put("layoutVertical", Boolean.valueOf(Res.get("dialog.print.center.vertical").equals(layout)));
		printPropertiesMap.put("layoutCustom", Boolean.valueOf(Res.get("dialog.print.center.custom").equals(layout)));
	}

	/**
	 * A new paper, printer or orientation: the paper properties, the margin controls and the
	 * layout follow.
	 */
	private void paperChanged() {
		updatePaperProperties();
		adjustMarginControls();
		relayout();
	}

	/**
	 * The paper and its printable area in points, as the paper lies in portrait, and the preview
	 * size: the sheet as it is printed, fitted into the preview area.
	 */
	private void updatePaperProperties() {
		PageFormat pageFormat = PrintWorker.getPageFormat();
		Paper paper = pageFormat.getPaper();
		printPropertiesMap.put("paperWidth", Float.valueOf((float) paper.getWidth()));
		printPropertiesMap.put("paperHeight", Float.valueOf((float) paper.getHeight()));
		printPropertiesMap.put("printableX", Float.valueOf((float) paper.getImageableX()));
		printPropertiesMap.put("printableY", Float.valueOf((float) paper.getImageableY()));
		printPropertiesMap.put("printableWidth", Float.valueOf((float) paper.getImageableWidth()));
		printPropertiesMap.put("printableHeight", Float.valueOf((float) paper.getImageableHeight()));
		double width = pageFormat.getWidth();
		double height = pageFormat.getHeight();
		int side = printPreviewPanel != null ? printPreviewPanel.getPreviewHeight() : 400;
		double scale = side / Math.max(width, height);
		printPropertiesMap.put("previewSize", new Dimension((int) Math.round(width * scale), (int) Math.round(height * scale)));
	}

	/**
	 * Loads the margin spinners with the paper's margins, in thousandths of an inch.
	 */
	private void adjustMarginControls() {
		if (moreOptionsPanel == null)
			return;
		PageFormat pageFormat = PrintWorker.getPageFormat();
		Paper paper = pageFormat.getPaper();
		int paperWidth = PrintWorker.convertToInteger(PrintWorker.convertToInches((float) paper.getWidth())).intValue();
		int paperHeight = PrintWorker.convertToInteger(PrintWorker.convertToInches((float) paper.getHeight())).intValue();
		int printableX = PrintWorker.convertToInteger(PrintWorker.convertToInches((float) paper.getImageableX())).intValue();
		int printableY = PrintWorker.convertToInteger(PrintWorker.convertToInches((float) paper.getImageableY())).intValue();
		int widthMax = PrintWorker.convertToInteger(PrintWorker.convertToInches(
				(float) (paper.getImageableX() + paper.getImageableWidth()))).intValue();
		int heightMax = PrintWorker.convertToInteger(PrintWorker.convertToInches(
				(float) (paper.getImageableY() + paper.getImageableHeight()))).intValue();
		moreOptionsPanel.adjustMarginControls(Integer.valueOf(paperWidth), Integer.valueOf(paperHeight),
				Integer.valueOf(printableX), Integer.valueOf(printableY), widthMax, heightMax, pageFormat);
	}

	/**
	 * The printable width and height in inches as the sheet is printed.
	 */
	private float[] getPrintableSize() {
		MediaPrintableArea area = PrintWorker.getPrintableArea(printCapabilities.getBorderlessCheck(null).isSelected());
		float width = area.getWidth(MediaPrintableArea.INCH);
		float height = area.getHeight(MediaPrintableArea.INCH);
		if (PrintWorker.getPageFormat().getOrientation() == PageFormat.LANDSCAPE)
			return new float[] { height, width };
		return new float[] { width, height };
	}

	/**
	 * Works out how the images lie on a sheet: how many fit across, the rows the chosen number of
	 * images take and how many are in the last row. Then the preview is drawn again.
	 */
	private void relayout() {
		Map<String, Object> map = printPropertiesMap;
		float[] imageSize = ((float[]) map.get("imageSize")).clone();
		float[] area = getPrintableSize();
		float across = area[0];
		if (Boolean.TRUE.equals(map.get("layoutCustom"))) {
			float paperWidth = PrintWorker.convertToInches(((Float) map.get(
					PrintWorker.getPageFormat().getOrientation() == PageFormat.LANDSCAPE ? "paperHeight" : "paperWidth")).floatValue());
			across = paperWidth - ((Float) map.get("marginLeft")).floatValue() - ((Float) map.get("marginRight")).floatValue();
		}
		// In landscape a portrait image is turned, as the more options panel counts it.
		if (PrintWorker.getPageFormat().getOrientation() == PageFormat.LANDSCAPE && imageSize[0] / imageSize[1] < 1f) {
			float temp = imageSize[0];
			imageSize[0] = imageSize[1];
			imageSize[1] = temp;
		}
		float space = ((Float) map.get("horizontalSpace")).floatValue();
		int imagesPerPage = Math.max(1, ((Integer) map.get("imagesPerPage")).intValue());
		// n images take n widths and n - 1 spaces.
		int imagesPerRow = Math.max(1, (int) ((across + space) / (imageSize[0] + space)));
		int numRows = (int) Math.ceil((double) imagesPerPage / imagesPerRow);
		int lastRowCount = imagesPerPage - (numRows - 1) * imagesPerRow;
		map.put("imagesPerRow", Integer.valueOf(imagesPerRow));
		map.put("numRows", Integer.valueOf(numRows));
		map.put("lastRowCount", Integer.valueOf(lastRowCount));
		if (printPreviewPanel != null && pageSelectionPanel.getSelectionCount() > 0)
			printPreviewPanel.updatePreview(this, map);
	}

	/**
	 * A size in inches, short side first, made once and kept.
	 */
	private static MediaSize getMediaSize(float width, float height) {
		float shortSide = Math.min(width, height);
		float longSide = Math.max(width, height);
		String key = shortSide + "x" + longSide;
		synchronized (mediaSizes) {
			MediaSize size = mediaSizes.get(key);
			if (size == null) {
				size = new MediaSize(shortSide, longSide, MediaSize.INCH);
				mediaSizes.put(key, size);
			}
			return size;
		}
	}

	/**
	 * Shows a preset image size in inches the way the album lies, width by height.
	 */
	public class ImageSizeComboBoxRenderer extends DefaultListCellRenderer {
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			Object text = value;
			if (value instanceof MediaSize) {
				MediaSize size = (MediaSize) value;
				float shortSide = size.getX(MediaSize.INCH);
				float longSide = size.getY(MediaSize.INCH);
				boolean landscape = ProjectDefines.getAspectRatio() >= 1.0;
				text = inchFormat.format(landscape ? longSide : shortSide) + " x "
						+ inchFormat.format(landscape ? shortSide : longSide) + " in.";
			}
			return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
		}
	}

	/**
	 * Edits a spinner holding thousandths of an inch as inches: 1250 shows as 1.25.
	 */
	public class MarginNumberEditor extends JSpinner.DefaultEditor {
		public MarginNumberEditor(JSpinner spinner) {
			super(spinner);
			JFormattedTextField field = getTextField();
			DefaultFormatter formatter = new DefaultFormatter() {
				@Override
				public Object stringToValue(String text) throws ParseException {
					try {
						return PrintWorker.convertToInteger(Float.parseFloat(text.trim()));
					} catch (NumberFormatException ex) {
						throw new ParseException(text, 0);
					}
				}

				@Override
				public String valueToString(Object value) throws ParseException {
					if (value == null)
						return "";
					return inchFormat.format(PrintWorker.convertToFloat((Integer) value));
				}
			};
			formatter.setValueClass(Integer.class);
			field.setFormatterFactory(new DefaultFormatterFactory(formatter));
			field.setValue(spinner.getValue());
			field.setEditable(true);
			field.setHorizontalAlignment(JTextField.RIGHT);
		}
	}

	private JButton printButton;
	private JButton previewButton;
	private JButton cancelButton;
	private JToggleButton moreOptionsButton;
}
