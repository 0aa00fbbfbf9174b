/*
 * Shows a modal, screen-sized preview of a project in one or two BookViewer panels on a black
 * content pane. The second constructor stores the project and page id and then calls centerScreen,
 * which builds the viewers through jbInit and points them back at this dialog. It may then ask for
 * a slide interval, which is saved in the project's "preview.SlideDuration" property, before
 * showing the dialog. Key and window events reach the dialog through two adapter objects that hold
 * it in their adaptee field. close detaches these adapters, closes the viewers and drops the
 * dialog's references.
 */
package com.gallarel.book;

import com.gallarel.framework.Builder;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.model.Project;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 The preview dialog - handles the preview of the project and brings up the appropriate dialogs.
 This also handles a single book page or two.
 */
public class PreviewDialog extends JDialog implements FrameHolder {
	/**
	 * the size in pixels in which to open the window
	 */
	private Dimension size;

	/**
	 * the left bookViewer
	 */
	private BookViewer leftBV;
	/** the right bookViewer **/
	private BookViewer rightBV;
	/**
	 * The project we are previewing
	 */
	Project project;
	/**
	 * If non-null, the pageIdentifier on the page in the project on which this preview
	 * was activated.
	 */
	String pageId;
	/**
	 * hooks for handling the preview events
	 */
	PreviewDialog_this_keyAdapter pk;
	/**
	 * Created in jbInit and kept, like pk, so that close can clear its adaptee and remove it.
	 */
	PreviewDialog_this_windowAdapter ptw;

	/**
	 * the frame that the dialog is a child of
	 */
	private Frame parentFrame;

	/**
	 * create the preview frame
	 */
	public PreviewDialog(Frame frame, String title, boolean modal) {
		super(frame, title, modal);
		parentFrame = frame;
	}

	/**
	 * create the preview dialog 
	 */
	public PreviewDialog(Frame frame, Project project, String pageId, boolean asMovie) {
		// Chains with an empty title, which the resource title below replaces; project and pageId
		// must be set before centerScreen, which reads both.
		this(frame, "", true);
		setTitle(Res.get("PreviewDialogTitle"));
		this.project = project;
		this.pageId = pageId;
		// Unless a viewer rejects the project, centerScreen ends by showing this modal dialog, so
		// the constructor returns only after the dialog is hidden.
		centerScreen(asMovie);
	}

	public Frame getParentFrame() { return parentFrame; }

	public BookViewer getLeftBV() {
		return leftBV;
	}

	public BookViewer getRightBV() {
		return rightBV;
	}

	/**
	 * Read from the feature map on each call; jbInit creates rightBV only when this is true, and
	 * centerScreen checks it again before using rightBV.
	 */
	public boolean isTwoPageSpread() {
		return FeatureMap.getInstance().get("PreviewTwoPageSpread");
	}

	/**
	 sizes the dialog to the screen, asks for the slide interval and shows the preview
	 */
	public void centerScreen(boolean asMovie) {
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		Dimension d = toolkit.getScreenSize();
		int x = (int) d.getWidth();
		int y = (int) d.getHeight();
		// size must be set before jbInit, which passes it to each BookViewer, and it is also what
		// getPreferredSize returns.
		size = new Dimension(x, y);
		setSize(size);
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		BookViewer bv = getLeftBV();
		bv.setParent(this);
		bv.setParentFrame(this);
		bv.runtimeFlag = false;
		bv.viewAsMovie = asMovie;
		// The wait cursor covers only the navigation-panel lookup; a null parent frame skips both
		// cursor changes.
		if (parentFrame != null)
			parentFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		bv.project = project;
		bv.np = Builder.mainDialog.getRuntimeManager().getNavigationPanel(bv);
		if (parentFrame != null)
			parentFrame.setCursor(Cursor.getDefaultCursor());
		//import the page duration
		if (project.getPropertyValue("preview.SlideDuration") != null)
			bv.duration = project.getPropertyValueInt("preview.SlideDuration");
		// The prompt is skipped when the feature flag disables it or the main dialog reports
		// Control held; startPreview then stays false and playback is not started automatically.
		boolean supressMsg = FeatureMap.getInstance().get("DisablePreviewMessage");
		boolean startPreview = false;
		if (!supressMsg && !Builder.mainDialog.isControlPressed()) {
			if (!asMovie) {
				String[] items = Utility.toArray(Res.get("DurationTimes"));
				JComboBox intervalComboBox = new JComboBox(items);
				JPanel intervalPanel = new JPanel(new BorderLayout());
				JLabel label = new JLabel(Utility.formatResAll("AutoRunAskPreview", "AppName"));
				intervalPanel.add(label, BorderLayout.NORTH);
				JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
				panel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
				panel.add(new JLabel(Res.get("AutoRunAskInterval")));
				panel.add(intervalComboBox);
				intervalPanel.add(panel, BorderLayout.SOUTH);
				// Preselects the current duration, so index = seconds - 2: 5000 ms gives 5 - 2 =
				// 3. The duration must be at least 2000 ms and fall within the DurationTimes list.
				intervalComboBox.setSelectedItem(items[bv.duration / 1000 - 2]);
				// Yes starts the preview with the chosen interval; No or dismissing the prompt
				// leaves startPreview false and keeps the old duration.
				int retVal = JOptionPane.showConfirmDialog(parentFrame, intervalPanel, "",
						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null);
				if (retVal == JOptionPane.YES_OPTION) {
					startPreview = true;
					int ndx = intervalComboBox.getSelectedIndex();
					if (ndx >= 0) {
						//adjust for offset to 2 seconds
						int dur = (ndx + 2) * 1000;
						//if different from project
						if (bv.duration != dur) {
							//set to bv and sv.
							bv.duration = dur;
							// Only a changed interval is written to the project and marks it
							// dirty; picking the same value leaves the project untouched.
							project.setPropertyValueInt("preview.SlideDuration", bv.duration);
							Builder.mainDialog.setProjectDirty();
						}
					}
				}
			} else {
				// Movie mode uses a plain message dialog, so the preview always starts and the
				// selection is read after it closes. Here index 0 maps to 2000 ms and index 3 to
				// 5000 ms.
				String[] items = Utility.toArray(Res.get("DurationTimes"));
				JComboBox intervalComboBox = new JComboBox(items);
				JPanel intervalPanel = new JPanel();
				intervalPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
				JLabel label = new JLabel(Res.get("MovieAskInterval"));
				intervalPanel.add(label);
				intervalPanel.add(intervalComboBox);
				intervalComboBox.setSelectedItem(items[bv.duration / 1000 - 2]);
				JOptionPane.showMessageDialog(parentFrame, intervalPanel, "",
						JOptionPane.QUESTION_MESSAGE);
				startPreview = true;
				int ndx = intervalComboBox.getSelectedIndex();
				if (ndx >= 0) {
					//adjust for offset to 2 seconds
					int dur = (ndx + 2) * 1000;
					//if different from project
					if (bv.duration != dur) {
						//set to bv and sv.
						bv.duration = dur;
						project.setPropertyValueInt("preview.SlideDuration", bv.duration);
						Builder.mainDialog.setProjectDirty();
					}
				}
			}
		}
		// A rejected project or page returns before pack and setVisible, so the dialog is never
		// shown.
		if (!bv.setProject(project, pageId)) {
			return;
		}
		if (isTwoPageSpread()) {
			BookViewer bv2 = getRightBV();
			bv2.setParent(this);
			bv2.setParentFrame(this);
			bv2.runtimeFlag = false;
			bv2.viewAsMovie = asMovie;
			if (!bv2.setProject(project, pageId)) {
				return;
			}
		}
		pack();
		setLocation(0, 0);
		// Playback starts by clicking the navigation panel's play button before the modal dialog
		// becomes visible.
		if (startPreview)
			bv.np.playBtn.doClick();
		setVisible(true);
	}

	private void jbInit() throws Exception {
		// With a null layout, each viewer is placed by explicit bounds.
		getContentPane().setLayout(null);
		// With a parent frame, holding Control while the preview opens passes false as the
		// viewer's second argument.
		if (parentFrame != null)
			leftBV = new BookViewer(size, !Builder.mainDialog.isControlPressed());
		else
			leftBV = new BookViewer(size, true);
		//center it
		leftBV.setBounds(
				(size.width - ProjectDefines.CanvasWidth) / 2,
				(size.height - ProjectDefines.CanvasHeight) / 2,
				ProjectDefines.CanvasWidth,
				ProjectDefines.CanvasHeight);
		leftBV.projectCanvas.drawForPreview = true;
		getContentPane().setBackground(Color.black);
		setModal(true);
		setResizable(false);
		setBackground(Color.black);
		// Both adapters forward to this dialog and are kept in fields so that close can detach
		// them.
		pk = new PreviewDialog_this_keyAdapter(this);
		ptw = new PreviewDialog_this_windowAdapter(this);
		addKeyListener(pk);
		addWindowListener(ptw);

		getContentPane().add(leftBV, null);
		if (isTwoPageSpread()) {
			// In a spread, the left canvas ends 1 pixel left of the screen centre and the right
			// canvas starts 1 pixel right of it. For example, a width of 1920 and a canvas of 800
			// give x positions 159 and 961.
			leftBV.setBounds(
					(size.width) / 2 - ProjectDefines.CanvasWidth - 1,
					(size.height - ProjectDefines.CanvasHeight) / 2,
					ProjectDefines.CanvasWidth,
					ProjectDefines.CanvasHeight);
			rightBV = new BookViewer(size, true);
			rightBV.isPage2 = true;
			rightBV.setBounds(
					(size.width) / 2 + 1,
					(size.height - ProjectDefines.CanvasHeight) / 2,
					ProjectDefines.CanvasWidth,
					ProjectDefines.CanvasHeight);
			rightBV.projectCanvas.drawForPreview = true;
			getContentPane().add(rightBV, null);

		}
	}

	/**
	 * Close the project and dialog.
	 */
	public void closeProject() {
		close();
	}

	/**
	 * Returns the screen size, so pack keeps the dialog full-screen; after close it is null.
	 */
	public Dimension getPreferredSize() {
		return size;
	}

	/**
	 * Each existing viewer is closed and unlinked, and each adapter's adaptee is cleared before it
	 * is removed. Hiding the dialog at the end releases the blocking setVisible in centerScreen.
	 */
	public void close() {
		BookViewer bv = getLeftBV();
		if (bv != null) {
			bv.closeViewer();
			bv.parent = null;
		}
		bv = null;
		if (getRightBV() != null) {
			BookViewer bv2 = getRightBV();
			bv2.closeViewer();
			bv2.parent = null;
			bv2 = null;
		}
		removeAll();
		if (pk != null) {
			pk.adaptee = null;
			removeKeyListener(pk);
			pk = null;
		}
		if (ptw != null) {
			ptw.adaptee = null;
			removeWindowListener(ptw);
			ptw = null;
		}
		size = null;
		project = null;
		parentFrame = null;
		setVisible(false);
	}

	/**
	 * Reached from the window adapter's windowClosing, so the close box runs the full cleanup.
	 */
	void this_windowClosed(WindowEvent e) {
		close();
	}

	void this_windowOpened(WindowEvent e) {
		getLeftBV().fixThatWindowsVideoProblem();
	}

	/**
	 * Key releases are forwarded to the left viewer only.
	 */
	void this_keyReleased(KeyEvent e) {
		getLeftBV().this_keyReleased(e);
	}

}
