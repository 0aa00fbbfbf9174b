package com.gallarel.util;

import com.gallarel.framework.Builder;

import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import javax.swing.JDialog;
import javax.swing.JLabel;

/**
 * Modal "copy in progress" dialog that copies one stream to another on a background thread and
 * hides itself when done.
 */
public class LongCopy extends JDialog implements Runnable {

	public LongCopy() {
		super(Builder.mainDialog.getFrame());
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public LongCopy(Frame owner) {
		super(owner);
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void jbInit() throws Exception {

		JLabel messageLbl = new JLabel();
		messageLbl.setBounds(new Rectangle(10, 10, 380, 20));
		messageLbl.setText(Res.get("CopyInProgress"));

		JLabel messageLbl2 = new JLabel();
		messageLbl2.setBounds(new Rectangle(10, 35, 380, 20));
		messageLbl2.setText("");

		this.setSize(400, 80);
		setResizable(false);
		this.setModal(true);
		// Closing the window does nothing, so only run() can dismiss the dialog.
		this.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		this.addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				opened.countDown();
			}
		});

		this.getContentPane().setLayout(null);
		this.getContentPane().add(messageLbl);
		this.getContentPane().add(messageLbl2);

	}

	FileInputStream inStream;
	FileOutputStream outStream;
	private final CountDownLatch opened = new CountDownLatch(1);
	private IOException failure;

	/**
	 * The thread must start before setVisible(true), because a modal dialog blocks here until
	 * run() hides it. The streams are not closed here. A failed copy is thrown once the dialog has
	 * closed.
	 */
	public void doLongCopy(FileInputStream in, FileOutputStream out) throws IOException {
		inStream = in;
		outStream = out;
		setLocationRelativeTo(getOwner());
		Thread t = new Thread(this);
		t.start();
		setVisible(true);
		if (failure != null) {
			throw failure;
		}
	}

	private static final int NUM_BYTES = 4096;

	public void run() {
		try {
			// Waits until setVisible(true) has opened the dialog, so the hide below cannot come first.
			opened.await();
		} catch (InterruptedException e) {
			// nothing to do
		}
		try {
			byte bytes[] = new byte[NUM_BYTES];
			int numRead;
			int offset = 0;
			// offset stays 0, so each read refills the buffer from the start and exactly numRead
			// bytes are written.
			while ((numRead = inStream.read(bytes, offset, NUM_BYTES)) != -1) {
				outStream.write(bytes, offset, numRead);
			}
		} catch (Exception e) {
			e.printStackTrace();
			failure = e instanceof IOException ? (IOException) e : new IOException(e);
		}
		// Runs even after a failed copy, so the dialog always closes and doLongCopy can throw it.
		setVisible(false);
	}
}
