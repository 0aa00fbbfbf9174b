/*
 * Offers preset print layouts whose size prefix matches the maximum print size, and applies the
 * chosen preset to the shared print properties map. At construction, loadSettings turns the print
 * size into an inch string such as "5x3.5" and keeps each quickMap key starting with it. The panel
 * hides itself if nothing matches. Picking an entry loads the mapped properties resource, converts
 * each value to a typed object in printPropertiesMap, then fires "quickSettingsChange" with the
 * selected label.
 */
package com.gallarel.dlog.printing;

import com.gallarel.dlog.PrintWizardDialog;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.ProjectDefines;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.log4j.Logger;
import org.jdesktop.swingx.JXTitledSeparator;

public class QuickSettingsPanel extends JPanel {

	static Logger logger = Logger.getLogger(QuickSettingsPanel.class);

	private PrintWizardDialog printWizardDialog;
	private NotificationMap<String, Object> printPropertiesMap;
	/**
	 * Maps each list label to a properties resource under /com/gallarel/dlog/printing. The leading
	 * size in each label is what loadSettings matches.
	 */
	private static final Map<String, String> quickMap;

	static {
		Map<String, String> qmap = new HashMap<String, String>();
		qmap.put("2.5x4.25 Tag", "2_5x4_25_tag.properties");
		qmap.put("3.5x5 Greeting Card - 4 Panels", "3_5x5_greetingcard_4.properties");
		qmap.put("3.5x5 Greeting Card", "3_5x5_greetingcard.properties");
		qmap.put("3.5x5 Postcard", "3_5x5_postcard.properties");
		qmap.put("3.25x3.25 Tags", "3_25x3_25_tag.properties");
		qmap.put("4.25x5.5 Greeting Card - 4 Panels", "4_25x5_5_greetingcard_4.properties");
		qmap.put("4.25x5.5 greeting card", "4_25x5_5_greetingcard.properties");
		qmap.put("4x9.25 Postcard", "4x9_25_postcard.properties");
		qmap.put("5.5x4.25 greeting card - 4 Panels", "5_5x4_25_greetingcard_4.properties");
		qmap.put("5.5x4.25 greeting card", "5_5x4_25_greetingcard.properties");
		qmap.put("5x3.5 Greeting Card - 4 Panels", "5x3_5_greetingcard_4.properties");
		qmap.put("5x3.5 Greeting Card", "5x3_5_greetingcard.properties");
		qmap.put("5x3.5 Postcard", "5x3_5_postcard.properties");
		qmap.put("5x7 Greeting Card", "5x7_greetingcard.properties");
		qmap.put("5x7 Postcard", "5x7_postcard.properties");
		qmap.put("7x5 Greeting Card", "7x5_greetingcard.properties");
		qmap.put("7x5 Postcard", "7x5_postcard.properties");
		qmap.put("9.25x4 Postcard", "9_25x4_postcard.properties");
		qmap.put("Swatchbook - 1 per page", "5_5x3_25_swatchbook_1.properties");
		qmap.put("Swatchbook - 2 per page", "5_5x3_25_swatchbook_2.properties");
		qmap.put("Swatchbook - 3 per page", "5_5x3_25_swatchbook_3.properties");
		quickMap = Collections.unmodifiableMap(qmap);
	}

	public QuickSettingsPanel(PrintWizardDialog pPrintWizardDialog, NotificationMap<String, Object> pPrintPropertiesMap) {
		super();
		this.printWizardDialog = pPrintWizardDialog;
		this.printPropertiesMap = pPrintPropertiesMap;
		initComponents();
		// Runs after initComponents has filled the list, so with no preset for the current print
		// size the panel is hidden instead of showing an empty list.
		if (quickSettingsList.getModel().getSize() == 0) {
			this.setVisible(false);
		}
	}

	/**
	 * The result follows HashMap key order, not the order the keys were put in, so the list order
	 * is not fixed by the static block.
	 */
	private String[] loadSettings() {
		ArrayList<String> matchedSettings = new ArrayList<String>();
		Dimension maxPrintSize = ProjectDefines.getMaxPrintSize();
		// Widens the two listed near-5-inch sizes so they match the 5-inch presets; for example
		// 1462x1050 becomes 1500x1050, which later formats as "5x3.5".
		if (maxPrintSize.width == 1462 && maxPrintSize.height == 1050) {
			// change 4.875"x3.5" to be 5"x3.5"
			maxPrintSize.width = 1500;
		} else if (maxPrintSize.width == 1050 && maxPrintSize.height == 1462) {
			// change 3.5"x4.875" to be 3.5"x5"
			maxPrintSize.height = 1500;
		}
		// Dividing by 300 gives inches, matching the inch sizes in the comments above: 1500/300 =
		// 5 and 1050/300 = 3.5.
		float width = (float)maxPrintSize.width / 300f;
		float height = (float)maxPrintSize.height / 300f;
		// The pattern drops trailing zeros, and Locale.US forces a dot, so 5.0 and 3.5 give
		// "5x3.5" and 4.25 and 5.5 give "4.25x5.5", the same form as the quickMap keys.
		String sizeMatch = new MessageFormat("{0,number,#.##}x{1,number,#.##}", Locale.US).format(new Object[] { width, height });
		// 5.5 and 3.25 are exact in float, so this equality holds; the size then selects all three
		// Swatchbook labels instead of a size prefix.
		if (width == 5.5f && height == 3.25f) {
			sizeMatch = "Swatchbook";
		}

		for (Iterator<String> names = quickMap.keySet().iterator(); names.hasNext();) {
			String next = names.next();
			// Prefix match, so "5x3.5" picks up the postcard, the card and the 4-panel card labels
			// together.
			if (next.startsWith(sizeMatch)) {
				matchedSettings.add(next);
			}
		}
		return matchedSettings.toArray(new String[matchedSettings.size()]);

	}

	private void initComponents() {
		titledSeparator = new JXTitledSeparator();
		quickSettingsScroll = new JScrollPane();
		quickSettingsList = new JList<String>(loadSettings());

		setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 10));
		setLayout(new BorderLayout());
		titledSeparator.setHorizontalAlignment(SwingConstants.CENTER);
		titledSeparator.setTitle("Quick Settings");
		add(titledSeparator, BorderLayout.NORTH);
		quickSettingsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		quickSettingsList.setVisibleRowCount(4);
		quickSettingsList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent evt) {
				quickSettingsListValueChanged(evt);
			}
		});
		quickSettingsScroll.setViewportView(quickSettingsList);
		add(quickSettingsScroll, BorderLayout.CENTER);
	}

	private void quickSettingsListValueChanged(ListSelectionEvent evt) {
		// Skips events while the selection is still adjusting, so a preset is applied once per
		// final selection.
		if (!evt.getValueIsAdjusting()) {
			String selection = quickSettingsList.getSelectedValue();
			if (selection != null) {
				String name = quickMap.get(selection);
				Properties prop = new Properties();
				try {
					try (InputStream in = getClass().getResourceAsStream("/com/gallarel/dlog/printing/" + name)) {
						prop.load(in);
					}
					// Put all the properties in a map and add onto the printPropertiesMap
					Map<String, String> map = new HashMap<String, String>((Map)prop);
					// Copies every raw string value in first; the loop below then overwrites or
					// removes each key with its typed form.
					printPropertiesMap.putAll(map);
					
					// Now process the properties to make sure they are the desired
					// type and value.
					for (Iterator<Object> keys = prop.keySet().iterator(); keys.hasNext();) {
						String key = (String) keys.next();
						String value = (String) prop.get(key);
						// An empty value removes the key from the shared map.
						if (value.length() == 0) {
							printPropertiesMap.remove(key);
						} else if (key.contentEquals("pageOrder") && (value.length() > 0)) {
							// A comma list becomes an int array, e.g. "1,4,2,3" gives {1, 4, 2,
							// 3}; entries must be bare integers with no spaces.
							String[] pageVals = value.split(",");
							int[] pageNums = new int[pageVals.length];
							for (int i = 0; i < pageVals.length; i++) {
								pageNums[i] = Integer.parseInt(pageVals[i]);
							}
							printPropertiesMap.put("pageOrder", pageNums);
						} else if (value.contentEquals(Boolean.FALSE.toString())) {
							printPropertiesMap.put(key, Boolean.FALSE);
						} else if (value.contentEquals(Boolean.TRUE.toString())) {
							printPropertiesMap.put(key, Boolean.TRUE);
						} else {
							// Integer is tried before Float, so "12" becomes Integer 12 while
							// "0.25" fails Integer and becomes Float 0.25. Anything else stays a
							// String.
							try {
								Integer I = Integer.valueOf(value);
								printPropertiesMap.put(key, I);
							} catch (NumberFormatException e) {
								try {
									Float F = Float.valueOf(value);
									printPropertiesMap.put(key, F);
								} catch (NumberFormatException e2) {
									printPropertiesMap.put(key, value);
								}
							}
						}
					}
				} catch (IOException ex) {
					// On a read failure the error is reported and no change event is fired.
					ErrorHandler.handleError(ex, "Error loading quick print settings: " + name);
					return;
				}
				// Fired only after every key is converted, so listeners see the final typed
				// values, with the selected label as the new value.
				printPropertiesMap.firePropertyChange("quickSettingsChange", null, selection);
			}
		}
	}

	private JList<String> quickSettingsList;
	private JScrollPane quickSettingsScroll;
	private JXTitledSeparator titledSeparator;
}
