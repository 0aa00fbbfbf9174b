/*
 * Shows a progress window with an optional header, two labelled progress bars, a read-only text
 * log that starts hidden, and Details and Cancel buttons. Each setter can be called from any
 * thread, because it queues its Swing change with SwingUtilities.invokeLater, and queued changes
 * run on the event dispatch thread in call order. The getters read the components directly.
 * Cancelling runs a SwingWorkerVariant: its non-UI part sets the canceled flag, posts a notice and
 * calls each registered CancelListener, and its UI part hides the dialog. Long tasks learn of a
 * cancel either by polling isCanceled or by registering a listener.
 */
package com.gallarel.dlog;

import com.gallarel.framework.Builder;
import com.gallarel.framework.ui.FadeDialog;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.Res;
import com.gallarel.util.SwingWorkerVariant;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.EventListenerList;

public class ProgressDialog extends FadeDialog implements ProgressDialogInterface, ActionListener {

	private JTextArea textArea;

	private JProgressBar currentProgress;

	private JProgressBar overallProgress;

	private JLabel currentLabel;

	private JLabel overallLabel;

	private JPanel header;

	/**
	 * Holds the CancelListener registrations, which are read as an array in the cancel worker.
	 */
	protected EventListenerList listenerList = new EventListenerList();

	/**
	 * Only stored and handed back by the accessors below; nothing else in this class reads it.
	 */
	private Process process;

	/**
	 * Written in the cancel worker's non-UI part and read through isCanceled by other threads, so
	 * volatile makes the write visible without locking; nothing resets it.
	 */
	private volatile boolean bCanceled = false;

	private JPanel detailsPanel;

	/**
	 * Preferred content-pane size from initComponents, which the details toggle grows or shrinks
	 * by the details panel's height.
	 */
	private Dimension size;

	protected JButton cancelButton;

    /**
     * Creates the dialog. The header is optional; it looks nicer if the header is the same width as the
     * progress bars.
     */
    public ProgressDialog(Frame pOwner, String pTitle, JPanel pHeader, boolean pModal) {
        super(pOwner, pTitle, pModal);
        this.header = pHeader;
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE); /*
                                                                         * shut off "X" ability so Cancel mechanism must
                                                                         * be used
                                                                         */
        try {
            // Throwable is caught and reported, so the constructor still returns a dialog even if
            // building the components fails partway.
            initComponents();
        } catch (Throwable t) {
            ErrorHandler.handleError(t);
        }
    }

    /**
     * This method is called to initialize the components. This method should be called only once and because of this
     * it's called from the constructor.
     */
    private void initComponents() {

    	if (header != null) { /* a null header will not be placed in the dialog */
	        Dimension dim = header.getPreferredSize();
	        if (dim.width > 500) {
	        	dim.width = 500; /* header will be too large if not set back to 500 */
	        }
	        // Writing the capped size back makes the north slot use it, so a 640-pixel-wide header
	        // is laid out at 500.
	        header.setPreferredSize(dim);
			getContentPane().add(header, BorderLayout.NORTH);
    	}

		JPanel centerPanel = new JPanel(new GridBagLayout());
		currentLabel = new JLabel(Res.get("dialog.progress.label.current"));
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.SOUTHWEST;
        gridBagConstraints.insets = new Insets(10, 11, 2, 0);
        centerPanel.add(currentLabel, gridBagConstraints);

        // The initial maxima of 100 here and 200 for the overall bar can be replaced through
        // setCurrentMaximum and setOverallMaximum.
        currentProgress = new JProgressBar(0, 100);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.insets = new Insets(0, 10, 10, 10);
        centerPanel.add(currentProgress, gridBagConstraints);

		overallLabel = new JLabel(Res.get("dialog.progress.label.overall"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.SOUTHWEST;
        gridBagConstraints.insets = new Insets(0, 11, 2, 0);
        centerPanel.add(overallLabel, gridBagConstraints);

		overallProgress = new JProgressBar(0, 200);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.insets = new Insets(0, 10, 10, 10);
        centerPanel.add(overallProgress, gridBagConstraints);

		textArea = new JTextArea();
		textArea.setBackground(UIManager.getColor("control"));
		textArea.setMargin(new Insets(3, 3, 3, 3));
		textArea.setEditable(false);
		JScrollPane scroll = new JScrollPane(textArea);
	    scroll.getViewport().setPreferredSize(new Dimension(450, 100));
		JLabel statusLabel = new JLabel(Res.get("dialog.progress.label.status"));
		Box box = Box.createHorizontalBox();
		box.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 0));
		box.add(statusLabel);
		box.add(Box.createHorizontalGlue());
		detailsPanel = new JPanel(new BorderLayout());
		detailsPanel.add(scroll, BorderLayout.CENTER);
		detailsPanel.add(box, BorderLayout.NORTH);
		// Hidden at first, so the preferred size taken below leaves out its height, and
		// actionPerformed adds that height back when the panel is shown.
		detailsPanel.setVisible(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weighty = 0.5;
        gridBagConstraints.insets = new Insets(0, 10, 10, 10);
        centerPanel.add(detailsPanel, gridBagConstraints);

		getContentPane().add(centerPanel, BorderLayout.CENTER);

        Box buttonBox = Box.createHorizontalBox();
        buttonBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
		JButton detailsButton = new JButton(Res.get("dialog.progress.show"));
		// Both buttons share this listener, and actionPerformed tells them apart by their action
		// command.
		detailsButton.addActionListener(this);
		buttonBox.add(Box.createHorizontalStrut(10));
		buttonBox.add(detailsButton);
		buttonBox.add(Box.createHorizontalGlue());
		cancelButton = new JButton(Res.get("Cancel"));
		cancelButton.addActionListener(this);
		buttonBox.add(cancelButton);
		buttonBox.add(Box.createHorizontalStrut(10));
		getContentPane().add(buttonBox, BorderLayout.SOUTH);

		size = getContentPane().getPreferredSize();
		// A content pane that prefers 420 pixels of width is widened to 500; wider ones keep their
		// width.
		size.width = Math.max(500, size.width); /* minimum width */
		getContentPane().setPreferredSize(size);
    	pack();
    	setLocationRelativeTo(getOwner());
    }

    /**
     * The lock only orders the invokeLater calls; the bar itself changes later on the event
     * dispatch thread.
     */
    public synchronized void setCurrentValue(final int value) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
		        currentProgress.setValue(value);
			}
		});
    }

    public synchronized void setCurrentLabel(String text) {
    	// The localized "current" prefix is joined to the text with one space.
    	setCurrentLabel(text, Res.get("dialog.progress.label.current"));
    }

    public synchronized void setOverallLabel(String text) {
    	setOverallLabel(text, Res.get("dialog.progress.label.overall"));
    }

    /**
     * The label becomes prefix, a space, then text, so prefix "Step" with text "2" shows "Step 2".
     */
    public synchronized void setCurrentLabel(final String text, final String prefix) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
		        currentLabel.setText(prefix + " " + text);
			}
		});
    }

    public synchronized void setOverallLabel(final String text, final String prefix) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				overallLabel.setText(prefix + " " + text);
			}
		});
    }

    public synchronized void setOverallValue(final int value) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				overallProgress.setValue(value);
			}
		});
    }

	/**
	 * This reads the bar on the calling thread, so a value queued by setCurrentValue that has not
	 * run yet is not reflected.
	 */
	public synchronized int getCurrentValue() {
		return currentProgress.getValue();
	}

	public synchronized int getOverallValue() {
		return overallProgress.getValue();
	}

	public synchronized int getCurrentMaximum() {
		return currentProgress.getMaximum();
	}

	public synchronized void setCurrentMaximum(final int max) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
		        currentProgress.setMaximum(max);
			}
		});
	}

	public int getOverallMaximum() {
		return overallProgress.getMaximum();
	}

	public void setOverallMaximum(final int max) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
		        overallProgress.setMaximum(max);
			}
		});
	}

	/**
	 * The text is appended as given and no line break is added, so callers supply their own.
	 */
	public synchronized void echoOutput(final String text) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				textArea.append(text);
			}
		});
	}

	/**
	 * Lets callers that hold only the interface reach the Swing window, for example to parent
	 * other dialogs.
	 */
	public JDialog getJDialog() {
		return this;
	}

	/**
	 * This affects only the current bar; the overall bar stays determinate.
	 */
	public void setIndeterminate(final boolean indeterminate) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
		        currentProgress.setIndeterminate(indeterminate);
			}
		});
	}

	/**
	 * Listeners are called only from cancelAction, in the worker's non-UI part.
	 */
	public void addCancelListener(CancelListener cancelListener) {
		listenerList.add(CancelListener.class, cancelListener);
	}

	public void removeCancelListener(CancelListener cancelListener) {
		listenerList.remove(CancelListener.class, cancelListener);
	}

	public void setProcess(Process pProcess) {
		this.process = pProcess;
	}

	public Process getProcess() {
		return process;
	}

	public void actionPerformed(java.awt.event.ActionEvent e) {
		// A JButton's action command defaults to its text, so the Cancel button matches the
		// localized Cancel string; any other command is treated as the details toggle.
		if (e.getActionCommand().contentEquals(Res.get("Cancel"))) {
			if (JOptionPane.showConfirmDialog(
				this,
				Res.get("ProgressDialog.AreYouSure"), 							Res.get("ProgressDialog.ConfirmCancel"),
				JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
				// This runs only after the user answers Yes; No or closing the confirmation leaves
				// the task running.
				cancelAction();
			}
		} else {
			detailsPanel.setVisible(!detailsPanel.isVisible());
			((JButton)e.getSource()).setText(detailsPanel.isVisible()? Res.get("dialog.progress.hide"): Res.get("dialog.progress.show"));
			// Once the panel is visible it reports its real preferred height, and when hidden it
			// reports the same height, so the same h is added or removed.
			int h = detailsPanel.getPreferredSize().height;

			// With a stored height of 220 and a details height of 130, showing gives 350 and
			// hiding returns it to 220; pack then resizes the window.
			size.height = (detailsPanel.isVisible())? (size.height + h): (size.height - h);
			getContentPane().setPreferredSize(size);
			pack();
		}
	}

	public boolean isCanceled() {
		return bCanceled;
	}

	public void cancel() {
		// Unlike the Cancel button, this skips the Yes/No confirmation.
		this.cancelAction();
	}

	public void enableCancel(boolean enable) {
		// Only the Cancel button is affected; the details toggle stays usable.
		this.cancelButton.setEnabled(enable);
	}

	/**
	 * Marks the dialog as canceled, notifies the cancel listeners and then hides the dialog.
	 */
	private void cancelAction() {

		// The listeners are notified in the non-UI part of a SwingWorkerVariant; the dialog is hidden afterwards
		// in the UI part.
		SwingWorkerVariant cancelWorker = new SwingWorkerVariant(this) {

			protected void doNonUILogic() throws RuntimeException {

				// The flag is set before the listeners run, so tasks that poll isCanceled can stop
				// while slow listeners are still working.
				bCanceled = true;
				/* this might take considerable time... let user know we're working on it */
				setOverallLabel(Res.get("ProgressDialog.CancelingMayTakeMoment"));
				echoOutput(Res.get("ProgressDialog.CancelingMayTakeMoment"));
				CancelListener[] listeners = listenerList.getListeners(CancelListener.class);

				for (int i = 0; i < listeners.length; i++) {
					// Each listener gets its own CancelEvent whose source is this dialog.
					listeners[i].cancelRequest(new CancelEvent(ProgressDialog.this));
				}

			}

			protected void doUIUpdateLogic() throws RuntimeException {
				// The dialog is hidden but not disposed, so its state stays readable after
				// cancelling.
				setVisible(false);
			}
		};

		cancelWorker.start();

	}

    public static ProgressDialogInterface createExportProgressDialog(String albumName, Icon icon) {

        // Only the project word comes from Res; the rest of the header text is fixed English.
        DialogHeaderPanel header =
            new DialogHeaderPanel(
                "Exporting " + Res.get("Common.Project") + " - " + albumName,
                "This can be a lengthy process depending on the number of elements on each page and the number of pages to render. Please be patient.",
                icon
            );


        // The dialog is modal and owned by the main frame.
        return new ProgressDialog(Builder.mainDialog.getFrame(), Res.get("AppName"), header, true);
    }

}
