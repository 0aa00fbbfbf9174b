/*
 * Builds the wizard page that offers two choices, burning the show to a DVD in a detected recorder
 * or the ISO option, plus slide duration and play-once/loop settings. When the page is shown, a
 * background worker fills the drive list for the platform (JStarBurn DeviceInfo on Windows,
 * BurnerUtility.MacRecorder otherwise) and then the speed list. Choosing a drive attaches burner
 * on Windows and reloads speeds in a GetSpeedsWorker. The fields burner, driveCombo and speedCombo
 * are shared by updateSpeedCombo, validateContents, allowNext and ejectDisc. With burn selected,
 * allowNext inspects the disc before letting the wizard proceed: it ejects CDs, blocks non-blank
 * discs that cannot be erased, and asks before erasing the others, storing a Yes under
 * BurnerUtility.ERASE_DISC_KEY.
 */
package com.gallarel.dlog.wizard;

import com.rocketdivision.jstarburn.DeviceInfo;
import com.rocketdivision.jstarburn.DiscInfo;
import com.rocketdivision.jstarburn.JStarBurnBurnerGrabber;
import com.rocketdivision.jstarburn.JStarBurnException;
import com.gallarel.framework.Builder;
import com.gallarel.framework.ui.InfiniteProgressPanel;
import com.gallarel.model.Project;
import com.gallarel.renderer.BurnSpeedComboListRenderer;
import com.gallarel.renderer.BurningDeviceComboListRenderer;
import com.gallarel.util.BurnerUtility;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.Res;
import com.gallarel.util.SwingWorkerVariant;
import com.gallarel.util.Utility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.apache.log4j.Logger;
import org.jdesktop.swingx.JXLabel;
import org.jdom.Element;
import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardPanelNavResult;

public class DVDOptions extends SRWizardPage {
	public static  Logger logger     = Logger.getLogger(DVDOptions.class);
	
	protected JComboBox          driveCombo;
	protected JComboBox          speedCombo;
	protected ButtonGroup        buttonGroup;
	/**
	 * Windows-only handle to the selected drive, set by the drive combo listener. It is null until
	 * a drive is attached or after attaching fails; updateSpeedCombo then leaves the speed list
	 * empty. allowNext and ejectDisc use it on Windows.
	 */
	protected JStarBurnBurnerGrabber burner;
	/**
	 * Slide duration in milliseconds, used when the project has no preview.SlideDuration value; it
	 * selects entry 5000 / 1000 - 2 = 3 of the duration list.
	 */
	public static final int      	DEFAULT_DURATION = 5000;
	/**
	 * Set by recycle() so that the next renderingPage skips searching for recorders again;
	 * renderingPage clears it every time it runs.
	 */
	private   boolean            recycled         = false;
	/**
	 * Kept as a field so the drive listener can hand it each newly attached burner.
	 */
	private BurnSpeedComboListRenderer speedsRenderer;
	/**
	 * Set by allowNext when it finds a non-blank disc, so that the next allowNext call rereads the
	 * speeds before checking the disc again.
	 */
	private boolean              bUpdateSpeeds;
	protected    JButton           updateBtn;
	protected JCheckBox            verifyCheck;
	
	/**
	 * Any failure while building the page goes to ErrorHandler instead of propagating, so the page
	 * can be left partly built.
	 */
	public DVDOptions() {
		try {
			setWizardPageBackgroundColor(Color.WHITE);
			initComponents();
		} catch (Throwable t) {
			ErrorHandler.handleError(t);
		}
	}
	
	protected void initComponents() throws Exception {
		setLayout(new GridBagLayout());
		JPanel contents = new JPanel(new GridBagLayout());
		contents.setBackground(Color.WHITE);
		contents.setPreferredSize(new Dimension(570, 415));
		// Bold 14 pt font derived from the look-and-feel radio font, shared by both main radios
		// and the settings title.
		Font boldFont = UIManager.getFont("RadioButton.font").deriveFont(Font.BOLD, 14f);
		// first part DVD burning
		buttonGroup = new ButtonGroup();
		JRadioButton dvdBurnRadio = new JRadioButton(Res.get("dialog.share.option.dvd.burn"));  //$NON-NLS-1$
		dvdBurnRadio.setActionCommand(Res.get("dialog.share.option.dvd.burn"));
		// This name matches the key "dvdBurnRadio" that validateContents and allowNext read with
		// getWizardData.
		dvdBurnRadio.setName("dvdBurnRadio");
		dvdBurnRadio.setFont(boldFont);
		dvdBurnRadio.setOpaque(false);
		dvdBurnRadio.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// Keeps the drive combo, speed combo, refresh button and verify box enabled only
				// while burn is selected. The null check makes selection events that arrive before
				// the drive combo exists do nothing.
				if (driveCombo != null) {               // still building the page
					if (e.getStateChange() == ItemEvent.SELECTED) {
						driveCombo.setEnabled(true);
						speedCombo.setEnabled(true);
						updateBtn.setEnabled(true);
						verifyCheck.setEnabled(true);
					} else if (e.getStateChange() == ItemEvent.DESELECTED) {
						driveCombo.setEnabled(false);
						speedCombo.setEnabled(false);
						updateBtn.setEnabled(false);
						verifyCheck.setEnabled(false);
					}
				}
			}
		});
		buttonGroup.add(dvdBurnRadio);
		// add the burn radio
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(0, 10, 0, 0);
		gridBagConstraints.gridwidth = 2;
		contents.add(dvdBurnRadio, gridBagConstraints);
		// add the burn description
		JXLabel dvdBurn = Utility.getWrappedLabel(Res.get("dialog.share.option.dvd.burn.description"), contents.getPreferredSize().width);  //$NON-NLS-1$
		dvdBurn.setFont(headerFont);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.insets = new Insets(0, 35, 5, 0);
		contents.add(dvdBurn, gridBagConstraints);
		// add burner panel
		driveCombo = new JComboBox<>();
		driveCombo.setName("deviceInfo");  //$NON-NLS-1$
		driveCombo.setRenderer(new BurningDeviceComboListRenderer());
		// Adding the first item to an empty combo selects it and fires this listener, so it also
		// runs while recorders are being loaded. On Windows the burner must be attached before the
		// speeds worker starts, because updateSpeedCombo reads burner. If attaching fails, burner is
		// dropped, the speed list is cleared and the worker is not started.
		driveCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (Utility.isWindowsOS()) {
					DeviceInfo device = (DeviceInfo) driveCombo.getSelectedItem();
					// attach the burner we selected
					try {
						burner = BurnerUtility.attachToDevice(device);
						// The speed renderer gets the same burner that updateSpeedCombo will
						// query.
						speedsRenderer.setBurner(burner);
					} catch (JStarBurnException ex) {
						ErrorHandler.handleError(ex);
						burner = null;
						speedCombo.removeAllItems();
						return;
					}
				}
				// get the correct speeds
				new GetSpeedsWorker(DVDOptions.this).start();
			}
		});
		JPanel drivePanel = new JPanel(new BorderLayout());
		drivePanel.setOpaque(false);
		drivePanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(Res.get("Burner.drive")),
				BorderFactory.createEmptyBorder(3, 5, 10, 5)));
		drivePanel.add(driveCombo, BorderLayout.CENTER);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 0.7f;
		gridBagConstraints.insets = new Insets(0, 35, 10, 0);
		contents.add(drivePanel, gridBagConstraints);
		// add speed combo
		speedsRenderer = new BurnSpeedComboListRenderer();
		speedCombo = new JComboBox<>();
		speedCombo.setName("speedInKbps");  //$NON-NLS-1$
		speedCombo.setRenderer(speedsRenderer);
		// Before the list opens, the speeds are reread on the event thread. The earlier choice is
		// selected again only if an equal entry is still in the refreshed list, since a
		// non-editable combo ignores items it does not hold.
		speedCombo.addPopupMenuListener(new javax.swing.event.PopupMenuListener() {
			public void popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent e) {
				Object selected = speedCombo.getSelectedItem();
				doUpdateSpeeds();
				if (selected != null) {
					speedCombo.setSelectedItem(selected);
				}
			}
			public void popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent e) {
			}
			public void popupMenuCanceled(javax.swing.event.PopupMenuEvent e) {
			}
		});
		JPanel speedPanel = new javax.swing.JPanel();
		speedPanel.setLayout(new BoxLayout(speedPanel, BoxLayout.X_AXIS));
		speedPanel.setOpaque(false);
		speedPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(Res.get("Burner.writeSpeed")),
				BorderFactory.createEmptyBorder(3, 5, 10, 5)));
		speedPanel.add(speedCombo);
		speedPanel.add(Box.createHorizontalStrut(2));
		updateBtn = new JButton(Res.get("Burner.refresh"));
		updateBtn.setToolTipText(Res.get("Burner.refresh.TT"));
		float align = Utility.isMacOS() ? .7f : .5f;
		updateBtn.setAlignmentY(align);
		speedPanel.add(updateBtn);
		updateBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Refreshes the speeds in the background, for example after the user swaps the
				// disc.
				new GetSpeedsWorker(DVDOptions.this).start();
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(0, 10, 10, 5);
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 0.3f;
		contents.add(speedPanel, gridBagConstraints);
		// add the verify checkbox
		verifyCheck = new JCheckBox(Res.get("Burner.verify"), !Utility.isWindowsOS());
		verifyCheck.setVerticalTextPosition(SwingConstants.TOP);
		verifyCheck.setName("verifyCheck"); //$NON-NLS-1$
		verifyCheck.setFocusPainted(false);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(0, 35, 0, 0);
		contents.add(verifyCheck, gridBagConstraints);
		
		// second part iso option
		JRadioButton dvdIsoRadio = new JRadioButton(Res.get("dialog.share.option.dvd.iso")); //$NON-NLS-1$
		dvdIsoRadio.setActionCommand(Res.get("dialog.share.option.dvd.iso"));
		dvdIsoRadio.setName("dvdIsoRadio");  //$NON-NLS-1$
		dvdIsoRadio.setFont(boldFont);
		dvdIsoRadio.setOpaque(false);
		buttonGroup.add(dvdIsoRadio);
		// Starting with burn selected fires the burn radio listener, which enables the four burn
		// controls.
		buttonGroup.setSelected(dvdBurnRadio.getModel(), true);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(0, 10, 0, 0);
		contents.add(dvdIsoRadio, gridBagConstraints);
		// add the iso description
		JXLabel dvdIso = Utility.getWrappedLabel(Res.get("dialog.share.option.dvd.iso.description"), contents.getPreferredSize().width);  //$NON-NLS-1$
		dvdIso.setFont(headerFont);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(0, 35, 15, 0);
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.gridwidth = 2;
		contents.add(dvdIso, gridBagConstraints);
		// add a line
		JSeparator separator = new javax.swing.JSeparator();
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(0, 0, 0, 0);
		gridBagConstraints.gridwidth = 2;
		contents.add(separator, gridBagConstraints);
		// setting panel
		JPanel setPanel = new JPanel(new GridBagLayout());
		setPanel.setOpaque(false);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 7;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weighty = 1f;
		gridBagConstraints.insets = new Insets(15, 20, 15, 0);
		gridBagConstraints.gridwidth = 2;
		contents.add(setPanel, gridBagConstraints);
		// settings title
		JLabel setLabel = new JLabel(Res.get("dialog.share.dvd.settingLbl"));  //$NON-NLS-1$
		setLabel.setFont(boldFont);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(0, 0, 0, 0);
		setPanel.add(setLabel, gridBagConstraints);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(10, 10, 0, 0);
		setPanel.add(new JLabel(Res.get("dialog.share.movie.intervalLbl")), gridBagConstraints);  //$NON-NLS-1$
		String[] waitTimes = Utility.toArray(Res.get("DurationTimes"));  //$NON-NLS-1$
		int duration = DEFAULT_DURATION;
		// get duration if present from project
		Project project = Builder.mainDialog.getCommander().project;
		if (project.getPropertyValue("preview.SlideDuration") != null) {
			duration = project.getPropertyValueInt("preview.SlideDuration");
		}
		JComboBox  waitDVDCombo = new JComboBox(waitTimes);
		waitDVDCombo.setName("waitDVDCombo"); //$NON-NLS-1$	
		waitDVDCombo.setOpaque(false);
		waitDVDCombo.setFocusable(false);
		// Whole seconds minus two give the index, so 2000 ms selects entry 0 and 5500 ms selects
		// entry 3 through integer division. A duration under 2000 ms, or one past the end of the
		// list, gives an out-of-range index that the constructor's catch reports.
		waitDVDCombo.setSelectedItem(waitTimes[duration / 1000 - 2]);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.ipadx = 10;
		gridBagConstraints.insets = new Insets(7, 5, 3, 5);
		setPanel.add(waitDVDCombo, gridBagConstraints);
		// add play once/repeat options
		JRadioButton playOnceRB = new JRadioButton(Res.get("dialog.share.dvd.playonce"));
		playOnceRB.setName("playOnceRB");
		playOnceRB.setOpaque(false);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(6, 10, 0, 0);
		setPanel.add(playOnceRB, gridBagConstraints);
		// Loop starts selected. Its own ButtonGroup keeps this pair separate from the burn/ISO
		// group.
		JRadioButton loopDVDRB = new JRadioButton(Res.get("dialog.share.dvd.loop"), true);
		loopDVDRB.setName("loopDVDRB");
		loopDVDRB.setOpaque(false);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(6, 10, 0, 0);
		setPanel.add(loopDVDRB, gridBagConstraints);
		ButtonGroup loopGroup = new ButtonGroup();
		loopGroup.add(playOnceRB);
		loopGroup.add(loopDVDRB);
		
		
		
		// add to page
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1f;
		gridBagConstraints.weighty = 1f;
		add(contents, gridBagConstraints);
	}
	// run on the event thread to update the combo
	protected void doUpdateSpeeds() {
		speedCombo.getTopLevelAncestor().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		updateSpeedCombo();
		speedCombo.getTopLevelAncestor().setCursor(Cursor.getDefaultCursor());
	}
	
	public static String getDescription() {
		return "DVD Options";  //$NON-NLS-1$
	}
	
	/**
	 * Finds the recorders in the background while a wait message is shown,
	 * then fills in the speeds
	 */
	protected void renderingPage() {
		super.renderingPage();
		// On a fresh showing, a progress panel sized to the content pane is placed on the palette
		// layer of the layered pane. The worker then fills the drives off the event thread and
		// finally removes the panel. Adding the first drive also fires the drive listener, which
		// starts a GetSpeedsWorker alongside the direct updateSpeedCombo call below. Because
		// updateSpeedCombo is synchronized, those two runs follow one another.
		if (!recycled) {
			final InfiniteProgressPanel waitMsg = new InfiniteProgressPanel(Res.get("Burner.wait.devices"), 14, .90f);
			waitMsg.setSize(getRootPane().getContentPane().getSize());
			final JLayeredPane layeredPane = getRootPane().getLayeredPane();
			layeredPane.add(waitMsg, JLayeredPane.PALETTE_LAYER);
			SwingWorkerVariant worker = new SwingWorkerVariant(this) {
				protected void doNonUILogic() throws RuntimeException {
					// get all recorders from system
					if (Utility.isWindowsOS()) {
						try {
							List<DeviceInfo> recorders = BurnerUtility.findRecorders(BurnerUtility.OPTICAL_MEDIA_TYPE.DVD);
							for (DeviceInfo recorder : recorders) {
								driveCombo.addItem(recorder);
							}
						} catch (JStarBurnException ex) {
							ErrorHandler.handleError(ex);
							// After a recorder search fails, the drive list stays as filled so far
							// and the speeds are not loaded.
							return;
						}
					} else {                      // MAC
						List<BurnerUtility.MacRecorder> recorders = BurnerUtility.getMacRecorders(BurnerUtility.OPTICAL_MEDIA_TYPE.DVD);
						for (BurnerUtility.MacRecorder recorder : recorders) {
							driveCombo.addItem(recorder);
						}
					}
					// now get the correct speeds
					if (driveCombo.getItemCount() > 0) {
						updateSpeedCombo();
					}
				}

				@Override
				protected void doUIUpdateLogic() throws RuntimeException {
					waitMsg.stop();
					JLayeredPane layeredPane = getRootPane().getLayeredPane();
					layeredPane.remove(waitMsg);
					layeredPane.repaint();
				}
			};
			waitMsg.start();
			worker.start();
		}
		// Reset so that only the first showing after a recycle keeps the existing lists.
		recycled = false;
	}
	
	/**
	 * Marks the page so its drive and speed lists are kept on the next showing. It also clears any
	 * earlier erase answer, so a Yes given before does not carry over.
	 */
	protected void recycle() {
		recycled = true;
		if (getWizardData(BurnerUtility.ERASE_DISC_KEY) != null) {
			putWizardData(BurnerUtility.ERASE_DISC_KEY, null);              // to be sure
		}
	}
	
	/**
	 * For the DVD panel, make sure there is a drive and media present if burn is selected<br>
	 * Also note that the disc will not be ejected if no drives or media
	 */
	protected String validateContents(Component component, Object event) {
		// Only the burn choice is checked; a null result means the page is valid, so the ISO
		// choice always passes.
		if (getWizardData("dvdBurnRadio") == Boolean.TRUE) {  //$NON-NLS-1$
			// check the drive
			if (driveCombo.getItemCount() == 0) {
				return Utility.formatResAll("Burner.problem.noDrive", "Burner.DVD");
			}
			// check there is media present
			if (Utility.isWindowsOS()) {
				// On Windows, a missing speed or a speed of 0 means no usable disc;
				// updateSpeedCombo adds a lone 0 for disc type 14.
				if (speedCombo.getSelectedItem() == null || ((Integer) speedCombo.getSelectedItem()) == 0) {
					return Res.get("Burner.problem.noMedia");                  //$NON-NLS-1$
				}
			} else {  // MAC disc present
				// Mac speed entries are string lists. A null entry means no disc, an empty list
				// means the disc is not blank, and a first element of "0" also means no disc.
				ArrayList<String> speed = (ArrayList<String>) speedCombo.getSelectedItem();
				if (speed == null) {
					return Res.get("Burner.problem.noMedia");                  //$NON-NLS-1$
				} else if (speed.isEmpty()) {
					return Res.get("Burner.problem.notBlank");  //$NON-NLS-1$
				}
				// mac has a long speed list
				if (speed.get(0).contentEquals("0")) {                      //$NON-NLS-1$
					return Res.get("Burner.problem.noMedia");              //$NON-NLS-1$
				}
			}
		}
		return null;
	}
	/**
	 * Updates (or sets at boot) the speed combo model<br>
	 * Get DVD speeds in KBPS (KiloBytesPerSecond) for recorders
	 */
	protected synchronized void updateSpeedCombo() {
		speedCombo.removeAllItems();
		if (Utility.isWindowsOS()) {
			if (burner == null) {
				return;
			}
			try {
				// a disc of type 14 only gets a zero speed
				if (burner.getDiscInformation().getType() != 14) {
					// Entries are Integers, which validateContents casts and compares with 0 on
					// Windows.
					List<Integer> speeds = BurnerUtility.getAvailableSpeedsInKbps(burner);
					for (Integer speed : speeds) {
						speedCombo.addItem(speed);
					}
				} else {
					speedCombo.addItem(0);
				}
			} catch (JStarBurnException ex) {
				ErrorHandler.handleError(ex);
				return;
			}
		} else {                      // MAC
			// Without a selected drive, for example when no recorder was found, the list stays
			// empty.
			BurnerUtility.MacRecorder recorder = (BurnerUtility.MacRecorder) driveCombo.getSelectedItem();
			if (recorder == null) {
				return;
			}
			// Each entry is one ArrayList of strings taken from the recorder's write speeds.
			ArrayList<ArrayList<String>> speeds = recorder.getWriteSpeeds();
			for (ArrayList<String> speed : speeds) {
				speedCombo.addItem(speed);
			}
		}
	}
	
	/**
	 * With burn selected, the disc is checked before the wizard moves on. Returning REMAIN_ON_PAGE
	 * keeps the user here after each problem; PROCEED is also returned whenever ISO is chosen.
	 */
	public WizardPanelNavResult allowNext(String stepName, Map settings, Wizard wizard) {
		if (getWizardData("dvdBurnRadio") == Boolean.TRUE) {  //$NON-NLS-1$
			// refresh the speeds if a non blank disc was found on the last try
			if (bUpdateSpeeds) {
				doUpdateSpeeds();
				bUpdateSpeeds = false;
			}
			boolean eraseable = false;
			boolean blank = true;
			if (Utility.isWindowsOS()) {
				try {
					DiscInfo discInfo = burner.getDiscInformation();
					// The blank flag and the type both come from one DiscInfo read from the
					// attached burner.
					blank = discInfo.isBlank();                  // flag off the blank status
					int type = discInfo.getType();
					// The code ejects disc types 2, 3, 11 and 12 with the not-DVD message, then
					// reloads the speeds in the background so the list matches the now empty
					// drive.
					if (type == 2 || type == 3  // clean up if the newby inserted a CD 
							|| type == 11 || type == 12) {
						ejectDisc();
						JXLabel msg = Utility.getWrappedLabel(Res.get("Burner.notDVD"), 300); //$NON-NLS-1$
						JOptionPane.showMessageDialog(getTopLevelAncestor(), msg, Res.get("Burner.notDVD.title"), JOptionPane.INFORMATION_MESSAGE);  //$NON-NLS-1$
						new GetSpeedsWorker(this).start();
						return WizardPanelNavResult.REMAIN_ON_PAGE;
					}
					// Only types 6, 7, 8, 9 and 19 count as erasable; every other non-blank type
					// is refused below.
					eraseable = type == 9 || type == 6
							|| type == 7 || type == 8
							|| type == 19;
				} catch (JStarBurnException ex) {
					ErrorHandler.handleError(ex);
					return WizardPanelNavResult.REMAIN_ON_PAGE;
				}
			} else {
				// first make sure it is not a CD, we only want DVDs, eject the CD
				BurnerUtility.MacRecorder recorder = (BurnerUtility.MacRecorder) driveCombo.getSelectedItem();
				// On the Mac, the media element comes from the recorder's status document. A
				// mediaClass value of "CD" causes an eject, with no speed reload. A missing
				// "blank" child marks the disc as not blank, and an "erasable" child marks it as
				// erasable.
				Element mediaInfo = recorder.getMediaInfo(recorder.getStatusDocument());
				// get the class of media
				if (mediaInfo.getChild("mediaClass").getAttributeValue("value").contentEquals("CD")) {
					ejectDisc();
					JXLabel msg = Utility.getWrappedLabel(Res.get("Burner.notDVD"), 300); //$NON-NLS-1$
					JOptionPane.showMessageDialog(getTopLevelAncestor(), msg, Res.get("Burner.notDVD.title"), JOptionPane.INFORMATION_MESSAGE);  //$NON-NLS-1$
					return WizardPanelNavResult.REMAIN_ON_PAGE;
				}
				if (mediaInfo.getChild("blank") == null) {
					blank = false;
				}
				if (mediaInfo.getChild("erasable") != null) {
					eraseable = true;
				}
			}
			// For a non-blank disc, the speeds are refreshed on the next try. If it cannot be
			// erased, the user stays here. If it can, the user is asked: No ejects it and reloads
			// the speeds, while Yes stores TRUE under ERASE_DISC_KEY and proceeds.
			if (!blank) {
				bUpdateSpeeds = true;
				// refresh the speeds on the next try
				if (!eraseable) {
					JXLabel msg = Utility.getWrappedLabel(Res.get("Burner.notBlank"), 300); //$NON-NLS-1$
					JOptionPane.showMessageDialog(getTopLevelAncestor(), msg, Res.get("Burner.notBlank.title"), JOptionPane.INFORMATION_MESSAGE);  //$NON-NLS-1$
					return WizardPanelNavResult.REMAIN_ON_PAGE;
				} else {
					JXLabel msg = Utility.getWrappedLabel(Res.get("Burner.erase"), 300); //$NON-NLS-1$
					int option = JOptionPane.showConfirmDialog(getTopLevelAncestor(), msg, Res.get("Burner.erase.title"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);  //$NON-NLS-1$
					if (option != JOptionPane.YES_OPTION) {
						ejectDisc();
						new GetSpeedsWorker(this).start();
						return WizardPanelNavResult.REMAIN_ON_PAGE;
					} else {
						putWizardData(BurnerUtility.ERASE_DISC_KEY, Boolean.TRUE);
					}
				}
			}
		}
		return WizardPanelNavResult.PROCEED;
	}
	
	// eject the disc
	protected void ejectDisc() {
		getTopLevelAncestor().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		if (Utility.isWindowsOS()) {
			try {
				BurnerUtility.ejectDisc(burner);
			} catch (JStarBurnException ex) {
				ErrorHandler.handleError(ex);
			}
		} else {
			BurnerUtility.ejectDisc((BurnerUtility.MacRecorder) driveCombo.getSelectedItem());
		}
		getTopLevelAncestor().setCursor(Cursor.getDefaultCursor());
	}
	
	/**
	 * Runs updateSpeedCombo off the event thread through SwingWorkerVariant, with no UI step
	 * afterwards. The component passed in goes to the SwingWorkerVariant constructor.
	 */
	protected class GetSpeedsWorker extends SwingWorkerVariant {
		
		public GetSpeedsWorker(Component c) {
			super(c);
		}
		
		@Override
		protected void doUIUpdateLogic() throws RuntimeException {
		}
		@Override
		protected void doNonUILogic() throws RuntimeException {
			updateSpeedCombo();
		}
	}
	
}
