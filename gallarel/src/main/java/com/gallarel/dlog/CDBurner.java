/*
 * Builds a disc image from an album directory and, when asked, writes it to a disc, doing the work
 * on a worker thread while a progress dialog is shown. createDisc builds the dialog and a CDBurner
 * and runs run() in a SwingWorkerVariant; run chooses the image-only or burn path and shows the
 * result dialogs. On Windows the JStarBurn library builds the image and burns, reporting through
 * StarBurnCallBack; on macOS hdiutil is run through ShellUtil and its output lines reach
 * parseProgress. cancelRequest sets a volatile flag that run, createIso and burnDisc check between
 * steps, and uses the shared burner field to abort the current library action.
 */
package com.gallarel.dlog;

import com.rocketdivision.jstarburn.DeviceInfo;
import com.rocketdivision.jstarburn.JStarBurnBurnerGrabber;
import com.rocketdivision.jstarburn.JStarBurnCallBack;
import com.rocketdivision.jstarburn.JStarBurnException;
import com.gallarel.framework.Builder;
import com.gallarel.util.BurnerUtility;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.ParseProgressInterface;
import com.gallarel.util.Res;
import com.gallarel.util.ShellUtil;
import com.gallarel.util.SwingWorkerVariant;
import com.gallarel.util.Utility;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class CDBurner implements Runnable, ParseProgressInterface,
		CancelListener {
	/**
	 * Album directory whose top-level entries go on the disc; it is deleted after the image or
	 * burn step returns exit code 0.
	 */
	private File albumPath;
	private File isoFile;
	/**
	 * Block count parsed from the hdiutil "extents" line in parseProgress.
	 */
	private int isoSize;
	/**
	 * Offset added to macOS burn percentages in handleMacProgress: 0 before track writing, 100
	 * while writing, 200 while verifying.
	 */
	private int overallStep = 0;
	private boolean bBurnDisc;
	private ProgressDialogInterface progressInterface;
	/**
	 * Written by cancelRequest on the dialog side and read by the worker thread, hence volatile.
	 */
	private volatile boolean bCanceled = false;
	/**
	 * Copied from the settings in burnDisc; StarBurnCallBack and parseProgress read it to shift
	 * progress past the erase stage.
	 */
	private boolean erase = false;
	/**
	 * Assigned on the worker thread and read by cancelRequest and releaseBurner from other
	 * threads.
	 */
	private volatile JStarBurnBurnerGrabber burner;

	private static final String HDIUTIL = "hdiutil";
	/**
	 * Progress types handed to ShellUtil.execCommand; parseProgress switches on them.
	 */
	public static final int PROGRESS_NONE = 0;
	public static final int PROGRESS_ISO = 1;
	public static final int PROGRESS_BURN_MAC = 3;

	/**
	 * Last DRStatusStateKey value seen, so each state's labels and offsets are applied once per
	 * change rather than on every repeated line.
	 */
	protected String ProgressStateMac = "";

	static Logger logger = Logger.getLogger(CDBurner.class);
	private Map settings;

	/**
	 * Registers itself as a cancel listener on the dialog so cancelRequest is called on this
	 * instance.
	 */
	protected CDBurner(final File pAlbumPath, final File pOutputDir,
			final boolean pBurnDisc,
			final ProgressDialogInterface pProgressInterface, final Map pSettings) {
		bBurnDisc = pBurnDisc;
		settings = pSettings;
		progressInterface = pProgressInterface;
		progressInterface.addCancelListener(this);
		albumPath = pAlbumPath;
		logger.debug(albumPath.getAbsolutePath());
		// An output path ending in ".iso" is used as the image itself; otherwise the image is
		// named after the album's parent, e.g. album /data/MyTrip/album with output /out gives
		// /out/MyTrip_CD.iso.
		if (pOutputDir.getName().endsWith(".iso"))
			isoFile = pOutputDir;
		else
			isoFile = new File(pOutputDir, albumPath.getParentFile().getName()
					+ "_CD.iso");
		logger.debug(isoFile.getAbsolutePath());

		// Creates the image's directory so the image writer can create the file there.
		isoFile.getParentFile().mkdirs();
		isoSize = 0;
	}

	public static void createDisc(final File pAlbumPath, final File pOutputDir,
			final boolean bBurnDisc, final Map settings) {

		// A failed icon load is only logged; the header is then built with a null icon.
		ImageIcon icon = null;
		try {
			icon = Utility.injectIcon("Header_interactive");
		} catch (Exception ex) {
			ErrorHandler.logError(ex);
		}

		final DialogHeaderPanel header = new DialogHeaderPanel(
				Res.get("CDBurner.Header.Title"), Res.get("CDBurner.Header"),
				icon);
		final ProgressDialog progressDialog = new ProgressDialog(
				Builder.mainDialog.getFrame(), Res.get("AppName"), header, true);

		final CDBurner burner = new CDBurner(pAlbumPath, pOutputDir, bBurnDisc,
				progressDialog, settings);

		// The worker runs the whole job off the event thread, then hides and disposes the same
		// dialog once run returns, including after a cancel.
		final SwingWorkerVariant burnWorker = new SwingWorkerVariant(
				Builder.mainDialog.getFrame()) {
			protected void doNonUILogic() {
				// Do work here...
				burner.run();
			}

			protected void doUIUpdateLogic() {
				if (progressDialog.isVisible())
					progressDialog.setVisible(false);
				progressDialog.dispose();
			}
		};

		// The worker is started before the dialog is shown.
		burnWorker.start();
		progressDialog.setVisible(true);

	}

	public void run() {

		// Overall bar ranges: macOS uses 200 (image, write) plus 100 for verify; Windows uses 100
		// (write) plus 100 each for verify and erase, e.g. Windows with erase and verify gives
		// 300, split erase 0-100, write 100-200, verify 200-300 by StarBurnCallBack.
		if (bBurnDisc) {

			if (Utility.isMacOS()) {
				int maxProgress = 200; // create disc image, write it

				// check if we have to verify
				Object verify = settings.get("verifyCheck");
				if (verify != null && verify.equals(Boolean.TRUE)) {
					maxProgress += 100;
				}

				progressInterface.setOverallMaximum(maxProgress);
			} else {
				int maxProgress = 100; // write image on windows

				// check if we have to verify
				Object verify = settings.get("verifyCheck");
				if (verify != null && verify.equals(Boolean.TRUE)) {
					maxProgress += 100;
				}

				// check if we have to erase
				Object eraseDisc = settings.get(BurnerUtility.ERASE_DISC_KEY);
				if (eraseDisc != null && eraseDisc.equals(Boolean.TRUE)) {
					maxProgress += 100;
				}

				progressInterface.setOverallMaximum(maxProgress);
			}

			// Stays 0 on Windows, where the image step is skipped and burnDisc builds the file
			// tree itself.
			int exitCode = 0;
			
			// create disc image

			if (Utility.isMacOS())
				// Windows now happens inside "burn disc"
				// This is because the erase and verify components need access
				// to the burner that's created inside
				exitCode = createIso();
			
			// Returning here skips the closing invokeLater; the dialog is still hidden and
			// disposed by the worker in createDisc.
			if (bCanceled)
				return;

			// TODO: can't do an invokedAndWait from the EDT as this causes a
			// deadlock
			if (exitCode != 0) {
				try {
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							JOptionPane
									.showMessageDialog(
											progressInterface.getJDialog(),
											Res
													.get("MsgErrorCreatingISO"),
											Res
													.get("ImageCreateErrorTitle"),
											JOptionPane.ERROR_MESSAGE);
						}
					});
				} catch (Exception e) {
					logger.error(e);
				}
				// TODO: implement error logging
			} else {

				// On macOS the image stage fills the first 100 of the overall range before burning
				// starts.
				if (Utility.isMacOS()) {
					progressInterface.echoOutput(Res.get("DoneWReturn"));
					progressInterface
							.setCurrentValue(progressInterface.getCurrentMaximum());
					progressInterface.setOverallValue(100);
				}
				
				// burn disc

				exitCode = burnDisc();

				if (bCanceled)
					return;


				if (exitCode != 0) {
					try {
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								JOptionPane
										.showMessageDialog(
												progressInterface.getJDialog(),
												Res.get("WritingErrorMsg"),
												Res.get("WritingError"),
												JOptionPane.ERROR_MESSAGE);
							}
						});
					} catch (Exception e) {
						logger.error(e);
					}
				} else {

					progressInterface.echoOutput(Res.get("DoneWReturn"));
					progressInterface.setIndeterminate(false);
					progressInterface.setOverallValue(progressInterface
							.getOverallMaximum());

					// macOS ejects through BurnerUtility here; on Windows burnDisc ejects through
					// the library.
					if (Utility.isMacOS()) {
						BurnerUtility.MacRecorder device = (BurnerUtility.MacRecorder) settings
								.get("deviceInfo");
						BurnerUtility.ejectDisc(device);
					}

					try {
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								JOptionPane
										.showMessageDialog(
												progressInterface.getJDialog(),
												Res.get("AlbumWrittenMsg"),
												Res.get("Success"),
												JOptionPane.INFORMATION_MESSAGE,
												new ImageIcon(ClassLoader
														.getSystemResource("images/dlg/cdwriter_success.png")));
							}
						});
					} catch (Exception e) {
						logger.error(e);
					}
				}
				// Reached after the burn attempt whether or not it succeeded; the macOS image and
				// the album directory are removed in both cases.
				if (Utility.isMacOS())
					isoFile.delete();
				// Wipe the user image directory.
				if (albumPath.exists()) {
					FileUtils.deleteDirectoryStructure(albumPath);
					albumPath.delete();
				}
			}

		} else {
			// Image-only path: the whole job is one 100-step range that the hdiutil percentages or
			// the add-file callback fill directly.
			progressInterface.setOverallMaximum(100);

			int exitCode = createIso();

			if (bCanceled)
				return;

			// TODO: can't do an invokedAndWait from the EDT as this causes a
			// deadlock
			if (exitCode != 0) {
				try {
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							JOptionPane
									.showMessageDialog(
											progressInterface.getJDialog(),
											Res
													.get("MsgErrorCreatingISO"),
											Res
													.get("ImageCreateErrorTitle"),
											JOptionPane.ERROR_MESSAGE);
						}
					});
				} catch (Exception e) {
					logger.error(e);
				}
				// TODO: implement error logging
			} else {
				progressInterface.echoOutput(Res.get("DoneWReturn"));
				progressInterface
						.setCurrentValue(progressInterface.getCurrentMaximum());
				progressInterface
						.setOverallValue(progressInterface.getOverallMaximum());

				try {
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							JOptionPane
									.showMessageDialog(
											progressInterface.getJDialog(),
											MessageFormat.format(Res
													.get("MsgISOSuccess"), Res
													.get("AppName")),
											Res.get("ImageSuccessTitle"),
											JOptionPane.INFORMATION_MESSAGE,
											new ImageIcon(
													CDBurner.class
															.getResource("/images/dlg/cdwriter_success.png")));
						}
					});
				} catch (Exception e) {
					logger.error(e);
				}
				// Wipe the user image directory.
				if (albumPath.exists()) {
					FileUtils.deleteDirectoryStructure(albumPath);
					albumPath.delete();
				}
			}
		}
		// Hides the dialog on the event thread once the result message has been dismissed.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				progressInterface.getJDialog().setVisible(false);
			}
		});
	}

	/**
	 * Returns 0 on success or cancel and -1 on a JStarBurn error on Windows; on macOS it returns
	 * the hdiutil exit code.
	 */
	private int createIso() {
		int exitCode = 0;

		if (Utility.isWindowsOS()) {
			// Windows specific code.
			progressInterface.setCurrentLabel(Res.get("CreatingImage"));
			progressInterface.echoOutput(Res.get("CreatingISO"));
			DeviceInfo deviceInfo = (DeviceInfo) settings.get("deviceInfo");
			try {
				burner = BurnerUtility.attachToDevice(deviceInfo,
						new StarBurnCallBack());

				burner.CollisionDetectionDisabled(true);

				// Volume labels are limited to 32 characters, e.g. a 40-character album name keeps
				// its first 32.
				final String albumName = (albumPath.getName().length() <= 32) ? albumPath
						.getName()
						: albumPath.getName().substring(0, 32);
				burner.setFileTreeLabel(albumName);

				// TODO: add support for recursion
				File[] files = albumPath.listFiles(); // get all the files in
														// the dir
				for (File file : files) {
					burner.addFile(file.getAbsolutePath());
				}

				// Returns 0 on cancel; run checks bCanceled right afterwards, so no success or
				// error dialog appears.
				if (bCanceled) {
					releaseBurner();
					return 0;
				}
				burner.saveTreeToImage(isoFile.getAbsolutePath());

				// After a cancel, the burner is freed without resetting its file tree.
				if (!bCanceled) {
					burner.resetFileTree();
					// TODO: I'm not sure what the best time to call this is -
					// directly after creating
					// or after burning (windows only)
					burner.freeResources();
				} else {
					releaseBurner();
				}

			} catch (JStarBurnException ex) {
				// The -1 result makes run show the image-creation error dialog.
				ErrorHandler.logError(ex);
				releaseBurner();
				exitCode = -1; // TODO: set to some other error value?
			}
			return exitCode;
		} else {
			// Mac OS specific code, uses hdiutil
			StringBuffer output = new StringBuffer();
			ArrayList<String> cmdArray = new ArrayList<String>();

			progressInterface.setCurrentLabel(Res.get("CreatingImage"));
			progressInterface.echoOutput(Res.get("CreatingISO"));

			// hdiutil makehybrid writes a hybrid image of the album directory, -ov overwriting any
			// existing file at the output path.
			cmdArray.add(HDIUTIL);
			cmdArray.add("makehybrid");
			cmdArray.add("-ov");
			cmdArray.add("-verbose");
			cmdArray.add("-o");
			cmdArray.add(isoFile.getAbsolutePath());
			cmdArray.add(albumPath.getAbsolutePath());
			logger.debug("Setting indeterminate progress...");
			// hdiutil reports no usable percentage here, so the current bar is set indeterminate
			// while it runs.
			progressInterface.setIndeterminate(true);
			JDialog prgDlg = progressInterface.getJDialog();
			prgDlg.setSize(prgDlg.getSize().width + 1, prgDlg.getSize().height + 1);

			// PROGRESS_ISO selects the image branch of parseProgress for this command's output.
			exitCode = ShellUtil.execCommand(cmdArray
					.toArray(new String[cmdArray.size()]), output,
					progressInterface, null,
					CDBurner.PROGRESS_ISO, false);
			logger.debug("Unsetting indeterminate progress...");
			progressInterface.setIndeterminate(false);
			return exitCode;
		}
	}

	/**
	 * Returns 0 on success or cancel and -1 on a JStarBurn error on Windows; on macOS it returns
	 * the hdiutil burn exit code, with 134 mapped to 0 when erasing.
	 */
	private int burnDisc() {

		int exitCode = 0;

		if (Utility.isWindowsOS()) {
			DeviceInfo deviceInfo = (DeviceInfo) settings.get("deviceInfo");
			try {
				// Create the burner object and prepare for a burn
				burner = BurnerUtility.attachToDevice(deviceInfo,
						new StarBurnCallBack());

				burner.CollisionDetectionDisabled(true);

				// check if we need to erase
				Object eraseDisc = settings
						.get(BurnerUtility.ERASE_DISC_KEY);
				// With no erase setting the field keeps its previous value, false for a fresh
				// instance.
				if (eraseDisc != null) {
					erase = ((Boolean) eraseDisc).booleanValue();
				}
				if (erase) {
					progressInterface.setCurrentLabel(Res.get("ErasingDisc"));
					progressInterface.echoOutput(Res.get("ErasingDisc"));

					burner.eraseDisc(0);
					// set progress to 0 if we have to erase
					progressInterface.setCurrentValue(0);
				}

				if (bCanceled) {
					releaseBurner();
					return 0;
				}


				// try to set the data-disc label
				final String albumName = (albumPath.getName().length() <= 32) ? albumPath
						.getName()
						: albumPath.getName().substring(0, 32);
				burner.setFileTreeLabel(albumName);			
				
				// try to set user chosen speed
				Object speedInKbps = settings.get("speedInKbps");
				// On Windows the speed setting is an Integer in kbps; the macOS branch expects a
				// list instead.
				if (speedInKbps != null && speedInKbps instanceof Integer) {
					burner.setWriteSpeed(((Integer) speedInKbps).intValue());
				}

				// Prepare the StarBurn file-list


				progressInterface
						.echoOutput(Res
								.get("CDBurner.BuildImageContents"));
				progressInterface.setCurrentLabel(Res
						.get("CDBurner.BuildImageContents"));
				// Adding files has no percentage from this path, so the bar is indeterminate until
				// writing starts.
				progressInterface.setIndeterminate(true);

				// TODO: add support for recursion
				File[] files = albumPath.listFiles(); // get all the files in
														// the dir
				for (File file : files) {
					burner.addFile(file.getAbsolutePath());
				}

				if (bCanceled) {
					releaseBurner();
					return 0;
				}
				
				progressInterface.echoOutput(Res.get("DoneWReturn"));
				progressInterface.setCurrentLabel(Res.get("WritingCD"));
				progressInterface.echoOutput(Res.get("WritingCD") + "\n");
				progressInterface.setIndeterminate(false);

				// verifying
				Object verify = settings.get("verifyCheck");
				// When enabled, the library verifies after writing, producing the verify callbacks
				// and the verify label in closeSessionCallback.
				if (verify != null && verify.equals(Boolean.TRUE))
					burner.setVerifyNeeded(true);

				// burn
				burner.burnFileTree();

				// On success the tree is reset, the bar completed and the disc ejected before
				// resources are freed; after a cancel only the resources are released.
				if (!bCanceled) {
					burner.resetFileTree();
					progressInterface
							.setCurrentValue(progressInterface.getCurrentMaximum());
					burner.ejectDisc();
					// TODO: I'm not sure what the best time to call this is -
					// directly after creating
					// or after burning (windows only)
					burner.freeResources();
				} else {
					releaseBurner();
				}
			} catch (JStarBurnException ex) {
				ErrorHandler.logError(ex);
				releaseBurner();
				exitCode = -1; // TODO: set to a different value?
			}
			return exitCode;
		} else {
			ArrayList<String> cmdArray = new ArrayList<String>();
			StringBuffer output = new StringBuffer();

			// Clears the current bar left full by the image stage.
			progressInterface.setCurrentValue(0);
			// check if we need to erase
			Object eraseDisc = settings.get(BurnerUtility.ERASE_DISC_KEY);
			if (eraseDisc != null) {
				erase = ((Boolean) eraseDisc).booleanValue();
			}

			BurnerUtility.MacRecorder device = (BurnerUtility.MacRecorder) settings
					.get("deviceInfo");
			cmdArray.add(HDIUTIL);
			cmdArray.add("burn");
			if (erase) {
				cmdArray.add("-erase");
				progressInterface.setCurrentLabel(Res.get("ErasingDisc"));
				progressInterface.echoOutput(Res.get("ErasingDisc"));
				progressInterface.setIndeterminate(true);
			}

			Object speedInKbps = settings.get("speedInKbps");
			// On macOS the speed setting is a list whose second entry ends in a one-character
			// suffix that is dropped, e.g. "24x" becomes the -speed argument "24".
			if (speedInKbps != null && speedInKbps instanceof ArrayList) {
				@SuppressWarnings("unchecked")
				ArrayList<String> speed = (ArrayList<String>) speedInKbps;
				String xFactor = speed.get(1);
				xFactor = xFactor.substring(0, xFactor.length() - 1);
				cmdArray.add("-speed");
				cmdArray.add(xFactor);
			}

			// get verifyCheck
			Object verify = settings.get("verifyCheck");
			// -noverifyburn is added only when verify is explicitly FALSE; a missing setting
			// leaves hdiutil's default.
			if (verify != null && verify.equals(Boolean.FALSE))
				cmdArray.add("-noverifyburn");

			// These flags make hdiutil print the DRStatusStateKey and PERCENT lines that
			// parseProgress reads.
			cmdArray.add("-puppetstrings");
			cmdArray.add("-verbose");

			cmdArray.add("-device");
			cmdArray.add(device.getIOPath());

			// TODO: what about files being passed directly by wizard? do they
			// need .iso extensions?
			cmdArray.add(isoFile.getAbsolutePath());

			// PROGRESS_BURN_MAC selects the burn branch of parseProgress for this command's
			// output.
			exitCode = ShellUtil
					.execCommand(
							cmdArray.toArray(new String[cmdArray
									.size()]), output,
							progressInterface, this,
							CDBurner.PROGRESS_BURN_MAC, false);
			// TODO: figure out why it's not returning the success code
			if (exitCode == 134 && erase) {
				// exit code 134 is treated as success when erasing
				exitCode = 0;
			}

			cmdArray.clear();

			return exitCode;
		}
	}

	/**
	 * Synchronized so lines from one command are applied one at a time and ProgressStateMac
	 * changes stay ordered.
	 */
	public synchronized void parseProgress(String pLine, int pType) {
		String line, sub;
		int pos;

		switch (pType) {
		case CDBurner.PROGRESS_ISO:

			line = pLine.trim();

			// Text before '%' is the percent, e.g. "42.5%" sets both bars to 42; malformed numbers
			// are only logged.
			pos = line.indexOf('%');
			if (pos != -1) {
				sub = line.substring(0, pos);
				try {
					float value = Float.parseFloat(sub);
					progressInterface.setCurrentValue((int) value);
					progressInterface.setOverallValue((int) value);
				} catch (NumberFormatException nfe) {
					logger.error(nfe);
				}
			} else {
				if (logger.isDebugEnabled())
					logger.debug("Looking for iso size in line: " + line);

				// The size sits between the first '(' and the last space, e.g. "written (1234
				// extents)" gives 1234.
				pos = line.indexOf("extents");
				if (pos >= 0) {
					sub = line.substring(line.indexOf('(') + 1, line
							.lastIndexOf(' '));

					if (logger.isDebugEnabled())
						logger.debug("iso size: " + sub);

					try {
						isoSize = Integer.parseInt(sub);
					} catch (NumberFormatException nfe) {
						logger.error(nfe);
					}
				}
			}
			break;
		case CDBurner.PROGRESS_BURN_MAC:
			line = pLine.trim();

			// The state is whatever follows the first colon; only the three states below change
			// labels, others are ignored.
			if (line.startsWith("DRStatusStateKey")) {
				String state = line
						.substring(line.indexOf(':') + 1);
				state = state.trim();
				if (!ProgressStateMac.contentEquals(state)) {
					if (state.contentEquals("DRStatusStateTrackWrite")) {
						if (erase) {
							progressInterface.echoOutput(Res.get("DoneWReturn"));
							progressInterface.setIndeterminate(false);
						}
						progressInterface.setCurrentLabel(Res.get("WritingCD"));
						progressInterface.echoOutput(Res.get("WritingCD"));
						// Writing fills the second 100 of the overall range; the image stage
						// already filled the first.
						overallStep = 100;
						progressInterface.setCurrentValue(0);
						ProgressStateMac = state;
					} else if (state.contentEquals("DRStatusStateSessionClose")) {
						progressInterface.echoOutput(Res.get("DoneWReturn"));
						progressInterface.setCurrentLabel(Res
								.get("CloseSession"));
						progressInterface.echoOutput(Res.get("CloseSession"));
						ProgressStateMac = state;
					} else if (state.contentEquals("DRStatusStateVerifying")) {
						progressInterface.echoOutput(Res.get("DoneWReturn"));
						progressInterface.setCurrentLabel(Res.get("VerifyDisc"));
						progressInterface.echoOutput(Res.get("VerifyDisc"));
						// Verification fills the third 100, matching the extra 100 added to the
						// maximum when verify is on.
						overallStep = 200;
						progressInterface.setCurrentValue(0);
						ProgressStateMac = state;
					}
				}
			}

			if (line.startsWith("PERCENT")) {
				handleMacProgress(line);
			}

			break;
		}

	}

	/**
	 * Takes the number after the first colon; both bars only move forward, e.g. "PERCENT:37.5"
	 * while verifying sets current 37 and overall 237.
	 */
	protected void handleMacProgress(String line) {

		line = line.substring(line.indexOf(':') + 1);
		try {
			Double percent = Double.valueOf(line);

			if (logger.isDebugEnabled())
				logger.debug("Percent Complete: " + percent);
			if (percent.intValue() > progressInterface.getCurrentValue()) {
				progressInterface.setCurrentValue(percent.intValue());
			}

			// Before writing starts overallStep is 0, so erase percentages never pass the 100 the
			// image stage already set and leave the overall bar unchanged.
			percent += (double) overallStep;

			if (logger.isDebugEnabled())
				logger.debug("Overall Percent Complete: " + percent);

			if (percent > progressInterface.getOverallValue()) {
				progressInterface.setOverallValue(percent.intValue());
			}

		} catch (NumberFormatException nfe) {
			logger.error(nfe);
		}
	}

	/**
	 * Reads the volatile field once so the null check and the call use the same burner; failures
	 * while freeing are only logged.
	 */
	private void releaseBurner() {
		JStarBurnBurnerGrabber b = burner;
		if (b != null) {
			try {
				b.freeResources();
			} catch (Exception e) {
				ErrorHandler.logError(e);
			}
		}
	}

	/**
	 * The event source must be a ProgressDialog; its running process is killed and any library
	 * action cancelled before the flag is set for the worker.
	 */
	public void cancelRequest(CancelEvent pEvent) {
		ProgressDialog progressDlg = (ProgressDialog) pEvent.getSource();
		Process p = progressDlg.getProcess();
		if (p != null)
			p.destroy();
		if (burner != null)
			burner.cancelCurrentAction();
		bCanceled = true;
	}

	// really only interested in progress
	protected class StarBurnCallBack implements JStarBurnCallBack {

		public void progressCallback(int callbackType, int percent, int value) {
			switch (callbackType) {
			case 0: // write
				logger.debug("Write progress: " + percent + "%");
				if (percent > progressInterface.getCurrentValue())
					progressInterface.setCurrentValue(percent);

				// With erase on, write percent p maps to 100+p, e.g. 40% gives overall 140.
				if (erase) {
					if (percent > progressInterface.getOverallValue() - 100)
						progressInterface.setOverallValue(100 + percent);
				}
				else {
					if (percent > progressInterface.getOverallValue())
						progressInterface.setOverallValue(percent);
				}

				break;

			case 1: // verify
				logger.debug("Verify progress: " + percent + "%");
				if (percent > progressInterface.getCurrentValue())
					progressInterface.setCurrentValue(percent);

				// Verify follows write, so it starts at 200 after an erase and at 100 otherwise.
				if (erase) {
					if (percent > progressInterface.getOverallValue() - 200)
						progressInterface.setOverallValue(200 + percent);
				}
				else {
					if (percent > progressInterface.getOverallValue() - 100)
						progressInterface.setOverallValue(percent + 100);
				}
				break;

			// Erase is the first stage and fills 0-100 directly.
			case 3: // erase
				logger.debug("Erase progress: " + percent + "%");
				if (percent > progressInterface.getCurrentValue())
					progressInterface.setCurrentValue(percent);

				if (percent > progressInterface.getOverallValue())
					progressInterface.setOverallValue(percent);
				break;

			// File-add progress also maps to 0-100, matching the image-only path whose maximum is
			// 100.
			case 4: // add file
				logger.debug("File progress: " + percent + "%");
				if (percent > progressInterface.getCurrentValue())
					progressInterface.setCurrentValue(percent);
				if (percent > progressInterface.getOverallValue())
					progressInterface.setOverallValue(percent);
				break;
			}
		}

		public void bufferCallback(int percent) {
		}

		public void sizeCallback(long sizeInBytes) {
			// Integer division truncates to whole megabytes, e.g. 734003200 bytes shows 700 MB.
			progressInterface.echoOutput(Res.get("CDBurner.DiscImageSize")
					+ (sizeInBytes / 1024 / 1024) + " MB\n");
			logger.debug("Disc image size: "
					+ (sizeInBytes / 1024 / 1024) + " MB");
		}

		public void closeSessionCallback(boolean closingBegin) {
			// Closing a session has no percentage, so the bar is indeterminate until the end
			// callback.
			if (closingBegin) {
				progressInterface.setIndeterminate(true);
				progressInterface.setCurrentLabel(Res.get("CloseSession"));
				progressInterface.echoOutput(Res.get("CloseSession"));
				logger.debug(Res.get("CloseSession"));
			} else {
				progressInterface.setIndeterminate(false);
				progressInterface.echoOutput(Res.get("DoneWReturn"));
				progressInterface.setCurrentLabel(Res.get("SessionComplete"));
				logger.debug(Res.get("SessionComplete"));
				// Depends on the verify flag set in burnDisc; if set, the label moves on to
				// verification.
				if (burner.getVerifyNeeded()) {
					progressInterface.echoOutput(Res.get("VerifyDisc"));
					progressInterface.setCurrentLabel(Res.get("VerifyDisc"));
					logger.debug(Res.get("VerifyDisc"));
				}
			}
		}

		public void fileCallback(String filename) {
			logger.debug("Adding file: " + filename);
			progressInterface.echoOutput(Res.get("CDBurner.Addingfile")
					+ filename + "\n");
		}

		public void globalCallback(int callbackType, Object[] objects) {
		}
	}
}
