/*
 * A wizard page where the user chooses between burning a CD and producing an ISO image, and for
 * burning picks a recorder, a write speed and whether to verify. When the page is rendered, a
 * worker discovers CD recorders and fills the drive combo. Drive changes, the refresh button and
 * opening the speed popup each rebuild the speed combo through updateSpeedCombo. validateContents
 * blocks the page when there is no drive or usable speed, and allowNext checks that the disc is
 * blank, offering erase or eject and storing the erase choice in wizard data.
 */
package com.gallarel.dlog.wizard;

import com.rocketdivision.jstarburn.DeviceInfo;
import com.rocketdivision.jstarburn.DiscInfo;
import com.rocketdivision.jstarburn.JStarBurnBurnerGrabber;
import com.rocketdivision.jstarburn.JStarBurnException;
import com.gallarel.framework.ui.InfiniteProgressPanel;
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
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.jdesktop.swingx.JXLabel;
import org.jdom.Element;
import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardPanelNavResult;

/**
 * Combo contents depend on the platform: on Windows driveCombo holds DeviceInfo and speedCombo
 * holds Integer speeds, elsewhere they hold MacRecorder objects and lists of strings, so every
 * cast below relies on the same Utility.isWindowsOS check.
 */
public class InteractiveOptions extends SRWizardPage {
	
	protected ButtonGroup buttonGroup;
	protected JComboBox driveCombo;

	protected JComboBox speedCombo;
	/**
	 * Attached device for the selected drive on Windows; null until a drive is attached or after
	 * attaching fails, in which case updateSpeedCombo leaves the speed list empty.
	 */
	protected JStarBurnBurnerGrabber burner;
	
	public static final int DEFAULT_DURATION = 5000;
	
	private BurnSpeedComboListRenderer speedsRenderer;
	
	/**
	 * Set by recycle and reset at the end of every renderingPage, so recorder discovery is skipped
	 * only for the single render that follows a recycle call.
	 */
	private boolean recycled = false;
	/**
	 * Set when allowNext meets a non-blank disc, so the next allowNext for the burn option
	 * re-reads speeds before checking the disc again.
	 */
	private boolean bUpdateSpeeds;
	
	
	protected JButton updateBtn;
	protected JCheckBox verifyCheck;
	
	/**
	 * Failures while building the components go to ErrorHandler instead of being thrown, so the
	 * page can exist with some controls still null.
	 */
	public InteractiveOptions() {
		super();
		try {
			setWizardPageBackgroundColor(Color.WHITE);
			initComponents();
		} catch (Throwable t) {
			ErrorHandler.handleError(t);
		}
	}
	
	/**
	 * Builds six GridBag rows inside a 570x415 panel: burn radio, its description, drive and speed
	 * panels side by side, verify box, ISO radio and its description.
	 */
	protected void initComponents() throws Exception {
		
		setLayout(new GridBagLayout());
		
		
		JPanel contents = new JPanel(new GridBagLayout());
		
		contents.setBackground(Color.WHITE);
		contents.setPreferredSize(new Dimension(570,415));
		
		Font boldFont = UIManager.getFont("RadioButton.font").deriveFont(Font.BOLD,14);
				
		buttonGroup = new ButtonGroup();
		
		final JRadioButton cdBurnRadio = new JRadioButton(Res.get("dialog.share.option.cd.burn"));
		
		cdBurnRadio.setName("cdBurnRadio");
		cdBurnRadio.setFont(boldFont);
		
		cdBurnRadio.setOpaque(false);
		
		// Enables the drive, speed, refresh and verify controls only while the burn radio is
		// selected; the driveCombo null check skips events that arrive before the controls exist.
		cdBurnRadio.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (driveCombo != null) {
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
		
        
		buttonGroup.add(cdBurnRadio);
		
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(0, 10, 0, 0);
		gridBagConstraints.gridwidth = 2;
		contents.add(cdBurnRadio,gridBagConstraints);
				
		// The label wraps at the preferred width set on contents above, so that width must be set
		// before the labels are built.
		JXLabel burnLabel = Utility.getWrappedLabel(Utility.formatResAll("dialog.share.option.cd.burn.description","dialog.share.option.cd.url.info"),contents.getPreferredSize().width);
		burnLabel.setFont(headerFont);
	
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.insets = new Insets(0, 35, 5, 0);
		contents.add(burnLabel,gridBagConstraints);
		
		// create a drop down with a list of available devices
		String namePrefix = "";
		
		driveCombo = new JComboBox();
		driveCombo.setName(namePrefix+"deviceInfo");
		driveCombo.setRenderer(new BurningDeviceComboListRenderer());
		// On Windows the selected device is attached and handed to the speeds renderer before
		// speeds are read; on other systems updateSpeedCombo reads the MacRecorder straight from
		// this combo.
		driveCombo.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
			
				if (Utility.isWindowsOS()) {
					DeviceInfo device = (DeviceInfo) driveCombo.getSelectedItem();
				
					try {
						burner = BurnerUtility.attachToDevice (device);
						speedsRenderer.setBurner(burner);
					} catch (JStarBurnException ex) {
						ErrorHandler.handleError(ex);
						burner = null;
						speedCombo.removeAllItems();
						return;
					}
				}
				
				// Speeds are refreshed after every drive change. If attaching fails, burner is
				// dropped and the speed list cleared instead.
				new GetSpeedsWorker(InteractiveOptions.this).start();

			}
		});
		
		JPanel drivePanel = new JPanel(new BorderLayout());
		drivePanel.setOpaque(false);
		drivePanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(Res.get("Burner.drive")), BorderFactory.createEmptyBorder(3,5,10,5)));
		drivePanel.add(driveCombo,BorderLayout.CENTER);
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = .7f;
		gridBagConstraints.insets = new Insets(0, 35, 10, 0);
		contents.add(drivePanel,gridBagConstraints);
		
		speedsRenderer = new BurnSpeedComboListRenderer();
		
		speedCombo = new JComboBox();
		speedCombo.setName(namePrefix+"speedInKbps");
		speedCombo.setRenderer(speedsRenderer);
		// Opening the list rebuilds the speeds synchronously, which clears the selection, so the
		// earlier choice is reselected by equals; e.g. a chosen 7056 is reselected when the new
		// list again holds 7056, otherwise the first added item stays selected.
		speedCombo.addPopupMenuListener(new PopupMenuListener() {
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				Object selected = speedCombo.getSelectedItem();
				doUpdateSpeeds();
				if (selected != null) {
					speedCombo.setSelectedItem(selected);
				}
			}
			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			}
			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {
			}
		});
	
		JPanel speedPanel = new JPanel();
		speedPanel.setLayout(new BoxLayout(speedPanel,BoxLayout.X_AXIS));
		speedPanel.setOpaque(false);
		speedPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(Res.get("Burner.writeSpeed")), BorderFactory.createEmptyBorder(3,5,10,5)));
		speedPanel.add(speedCombo);
		speedPanel.add(Box.createHorizontalStrut(2));
		updateBtn = new JButton(Res.get("Burner.refresh"));
		updateBtn.setToolTipText(Res.get("Burner.refresh.TT"));
		float align = Utility.isMacOS()?.7f:.5f;
		updateBtn.setAlignmentY(align);
		
		speedPanel.add(updateBtn);
		updateBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Refresh reads speeds through GetSpeedsWorker rather than directly, unlike the
				// popup refresh.
				new GetSpeedsWorker(InteractiveOptions.this).start();
			}
			
		});
	
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(0,10,10,5);
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = .3f;
		contents.add(speedPanel,gridBagConstraints);
		
		// Starts checked on systems other than Windows and unchecked on Windows.
		verifyCheck = new JCheckBox(Res.get("Burner.verify"), !Utility.isWindowsOS());
		verifyCheck.setVerticalTextPosition(SwingConstants.TOP);
		verifyCheck.setName(namePrefix+"verifyCheck");
		verifyCheck.setFocusPainted(false);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx=1f;
		gridBagConstraints.insets = new Insets(0, 35, 0, 0);
		
		// put verifyCheck box on next line below driveCombo box
		contents.add(verifyCheck,gridBagConstraints);
		
		final JRadioButton cdIsoRadio = new JRadioButton(Res.get("dialog.share.option.cd.iso"));
		cdIsoRadio.setName("cdIsoRadio");
		cdIsoRadio.setFont(boldFont);
		cdIsoRadio.setOpaque(false);
		buttonGroup.add(cdIsoRadio);
		// Selecting the burn radio here, after all four controls exist, fires SELECTED and enables
		// them.
		buttonGroup.setSelected(cdBurnRadio.getModel(),true);
        
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(20, 10, 0, 0);
		
		contents.add(cdIsoRadio,gridBagConstraints);
		
		
		JXLabel isoLabel = Utility.getWrappedLabel(Res.get("dialog.share.option.cd.iso.description"), contents.getPreferredSize().width);
		isoLabel.setFont(headerFont);
		
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(0, 35, 0, 0);
		gridBagConstraints.weightx = 1f;
		
		// increase the weighty so that this information appears high up instead of center baseline
		gridBagConstraints.weighty = 1f;
		gridBagConstraints.gridwidth =2;
		
		contents.add(isoLabel,gridBagConstraints);
		
		
		
		
		// The outer constraints let contents fill the page and take all its extra space.
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1f;
		gridBagConstraints.weighty = 1f;
		
		
		add(contents,gridBagConstraints);
		
				
	}
	
	/**
	 * Shows a wait cursor on the window while speeds are rebuilt on the calling thread; the combo
	 * must already be inside a window, since getTopLevelAncestor is used directly.
	 */
	protected void doUpdateSpeeds () {
		
		 speedCombo.getTopLevelAncestor().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	 
		updateSpeedCombo();
	 
		 speedCombo.getTopLevelAncestor().setCursor(Cursor.getDefaultCursor()); 
		
	}
	
	/**
	 * Unless the page was just recycled, covers the content pane with a spinner, fills driveCombo
	 * from a worker's doNonUILogic and removes the spinner in doUIUpdateLogic.
	 */
	@Override
	protected void renderingPage() {
		super.renderingPage();
		if (!recycled) {
			
			
			
			// do burner discovery
			// wait message
			
			final InfiniteProgressPanel waitMsg = new InfiniteProgressPanel(Res.get("Burner.wait.devices"),14,0.9f);
			
			Dimension size = this.getRootPane().getContentPane().getSize();
			
			waitMsg.setSize(size);
			
			// show the wait message on the layered pane
			JLayeredPane layeredPane = this.getRootPane().getLayeredPane();
			
			// PALETTE_LAYER lies above the default layer, so the spinner, sized to the content
			// pane, covers the page while discovery runs.
			layeredPane.add(waitMsg,JLayeredPane.PALETTE_LAYER); 
			
			SwingWorkerVariant worker = new SwingWorkerVariant(this) {

				@Override
				protected void doNonUILogic() throws RuntimeException {

					if (Utility.isWindowsOS()) {
						try {

							List<DeviceInfo> recorders = BurnerUtility.findRecorders(BurnerUtility.OPTICAL_MEDIA_TYPE.CD);

							for (DeviceInfo recorder : recorders) {
								driveCombo.addItem(recorder);
							}
						} catch (JStarBurnException ex) {
							// If discovery fails the combo stays empty and no speeds are read,
							// which later makes validateContents report no drive.
							ErrorHandler.handleError(ex);
							return;
						}
					} else {
						List<com.gallarel.util.BurnerUtility.MacRecorder> recorders = BurnerUtility.getMacRecorders(BurnerUtility.OPTICAL_MEDIA_TYPE.CD);

						for (com.gallarel.util.BurnerUtility.MacRecorder recorder : recorders) {
							driveCombo.addItem(recorder);
						}

					}
					
						// Speeds are read only when at least one recorder was added. Adding the
						// first item to the empty combo selects it, which fires driveCombo's
						// action listener; on Windows that is where burner gets attached.
						if (driveCombo.getItemCount() > 0) {
						updateSpeedCombo();
					}
				}

				@Override
				protected void doUIUpdateLogic() throws RuntimeException {

					// Stops the spinner and removes it from the layered pane; the repaint clears
					// the area it covered.
					waitMsg.stop();

					JLayeredPane layeredPane = getRootPane().getLayeredPane();

					layeredPane.remove(waitMsg);

					layeredPane.repaint();
				}

			};
			waitMsg.start();
			worker.start();

		}
		recycled = false;
	}
	
	/**
	 * Marks the next render to skip discovery and clears any stored erase choice, so an earlier
	 * yes to erasing does not carry over.
	 */
	protected void recycle () {
		
		recycled=true;
		
		if (getWizardData(BurnerUtility.ERASE_DISC_KEY)!=null) {
			putWizardData(BurnerUtility.ERASE_DISC_KEY,null);
		}
		
	}
	
	public static String getDescription () {
		return "Output Options";
	}
			
	/**
	 * Returns a message that blocks the page, or null to allow it; checks apply only when wizard
	 * data "cdBurnRadio" is Boolean.TRUE. On other systems a selected speed of null or ["0", ...]
	 * means no media, and an empty list means the disc is not blank.
	 */
	protected String validateContents(Component component, Object event) {
		if (getWizardData("cdBurnRadio") == Boolean.TRUE) {
			
			if (driveCombo.getItemCount() == 0) {
				return Utility.formatResAll("Burner.problem.noDrive","Burner.cd");
			}
			
			if (Utility.isWindowsOS()) {
			
				// Integer 0 is the single placeholder updateSpeedCombo adds for one disc type, so
				// that case reads as no usable media, like an empty selection.
				if (speedCombo.getSelectedItem() == null || ((Integer)speedCombo.getSelectedItem()).intValue() == 0) {
					return Res.get("Burner.problem.noMedia");
				}
			} else {
				@SuppressWarnings("unchecked")
				ArrayList<String> speed = (ArrayList<String>)speedCombo.getSelectedItem();
				
				if  (speed == null) {
					return Res.get("Burner.problem.noMedia");
				} else if (speed.isEmpty()) {
					return Res.get("Burner.problem.notBlank");
				} else if (speed.get(0).contentEquals("0")) {
					return Res.get("Burner.problem.noMedia");
				}
			}
			
		}
		return null;
	}
	
	/**
	 * Clears the combo first, so every early return leaves it empty; synchronized on the page so
	 * two calls never interleave their clear and fill steps.
	 */
	protected synchronized void updateSpeedCombo() {
		
		speedCombo.removeAllItems();
		if (Utility.isWindowsOS()) {
			if (burner == null) {
				return;
			}
		
			try {
			
				// For the disc type tested here no speed list is read; a single 0 is added, which
				// validateContents rejects.
				if (burner.getDiscInformation().getType()!=14) {
					List<Integer> speeds = BurnerUtility.getAvailableSpeedsInKbps(burner);
					
					
					for (Integer speed : speeds) {
						speedCombo.addItem(speed);
					}	
				} else {
					// 0 for unknown speed
					speedCombo.addItem(0);
				}
			} catch (JStarBurnException ex) {
				ErrorHandler.handleError(ex);
				return;
			}
		} else {
			// On other systems each write speed from the selected recorder is a list of strings
			// added whole as one combo item.
			com.gallarel.util.BurnerUtility.MacRecorder recorder = (BurnerUtility.MacRecorder)driveCombo.getSelectedItem();
			if (recorder == null) {
				return;
			}
			ArrayList<ArrayList<String>> speeds = recorder.getWriteSpeeds();
			
			for (ArrayList<String> speed : speeds) {
				speedCombo.addItem(speed);
			}
			
		}
	}
	
	/**
	 * With the burn option, refreshes speeds if flagged, then reads whether the disc is blank and
	 * erasable. Blank proceeds; non-blank and not erasable shows a dialog and stays; non-blank and
	 * erasable asks to erase, proceeding on yes and ejecting and staying on no. With the ISO
	 * option it always proceeds.
	 */
	public WizardPanelNavResult allowNext(String stepName, Map settings,
			Wizard wizard) {
		if (getWizardData("cdBurnRadio") == Boolean.TRUE) {
			if (bUpdateSpeeds) {
				
				doUpdateSpeeds();
				bUpdateSpeeds = false;
			}
						
			// need to keep check if disc is blank for burn option here
			
					boolean eraseable = false;
					boolean blank = true;
					if (Utility.isWindowsOS()) {

						// If reading the disc fails, the page stays, since the disc state is
						// unknown.
						try {
							DiscInfo discInfo = burner.getDiscInformation();
							blank = discInfo.isBlank();
							// The type codes listed next are the ones treated as erasable; a
							// non-blank disc of any other type gets the not-blank dialog.
							int type = discInfo.getType();

							// disc types that can be erased
							eraseable = (type == 9
									|| type == 3
									|| type == 12
									|| type == 6
									|| type == 7
									|| type == 8
									|| type == 19);
						} catch (JStarBurnException ex) {
							ErrorHandler.handleError(ex);
							return WizardPanelNavResult.REMAIN_ON_PAGE;
						}
					} else {
						com.gallarel.util.BurnerUtility.MacRecorder recorder = (BurnerUtility.MacRecorder)driveCombo.getSelectedItem();
						Element mediaInfo = recorder.getMediaInfo(recorder.getStatusDocument());
						
						// A disc counts as blank only when the media info has a "blank" child, and
						// as erasable when it has an "erasable" child.
						if (mediaInfo.getChild("blank") == null) {
							blank = false;
						}
						
						if (mediaInfo.getChild("erasable") != null) {
							eraseable = true;
						}
						
						
					}

					if (!blank) {
						
						// Flags that the next attempt must re-read speeds before checking the disc
						// again.
						bUpdateSpeeds = true;
						
						if (!eraseable) {

							JXLabel msg = Utility.getWrappedLabel(Res.get("Burner.notBlank"),300);

							JOptionPane.showMessageDialog(this.getTopLevelAncestor(),
									msg,
									Res.get("Burner.notBlank.title"), JOptionPane.INFORMATION_MESSAGE);

							return WizardPanelNavResult.REMAIN_ON_PAGE;
						}

						JXLabel msg = Utility.getWrappedLabel(Res.get("Burner.erase"),300);

						int option = JOptionPane.showConfirmDialog(this.getTopLevelAncestor(),
								msg,
								Res.get("Burner.erase.title"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

						// YES_NO dialogs return YES_OPTION, which equals OK_OPTION, so only yes
						// proceeds; no or closing the dialog ejects the disc.
						if (option != JOptionPane.OK_OPTION) {
							ejectDisc();
							// After the eject, speeds are rebuilt so the combo matches the drive
							// as it now is.
							new GetSpeedsWorker(this).start();
							
							return WizardPanelNavResult.REMAIN_ON_PAGE;
						} else {
							// The erase choice lives in wizard data under ERASE_DISC_KEY until
							// recycle removes it.
							putWizardData(BurnerUtility.ERASE_DISC_KEY, Boolean.TRUE);
						}
					}
			
		}
		
		return WizardPanelNavResult.PROCEED;
	}
	
	/**
	 * Shows a wait cursor around a synchronous eject; on Windows failures go to ErrorHandler,
	 * elsewhere the selected MacRecorder is ejected.
	 */
	protected void ejectDisc () {
		getTopLevelAncestor().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		if (Utility.isWindowsOS()) {
			try {
				BurnerUtility.ejectDisc(burner);
				
			} catch (JStarBurnException ex) {
				ErrorHandler.handleError(ex);
			}
			
		} else {
			BurnerUtility.ejectDisc((BurnerUtility.MacRecorder)driveCombo.getSelectedItem());
		}
		getTopLevelAncestor().setCursor(Cursor.getDefaultCursor());
	}
	
	/**
	 * Wraps updateSpeedCombo in SwingWorkerVariant's doNonUILogic with an empty UI step; started
	 * by the drive listener, the refresh button and a declined erase.
	 */
	protected class GetSpeedsWorker extends SwingWorkerVariant {
		public GetSpeedsWorker (Component c) {
			super(c);
		}

		@Override
		protected void doNonUILogic() throws RuntimeException {
			
			updateSpeedCombo();
		}

		@Override
		protected void doUIUpdateLogic() throws RuntimeException {
			
		}
		
	}


}
