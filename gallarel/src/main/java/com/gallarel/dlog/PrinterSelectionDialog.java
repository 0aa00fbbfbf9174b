/*
 * Shows a dialog that lists the print services found by the Java print API, lets the user pick
 * one, and shows its status, driver, port and description. The last three are read from the
 * Windows registry under that printer's key. initDialog builds the components, which also refills
 * the static name-to-service map, then shows details for the first printer and reads the processor
 * architecture. The Properties button runs the Windows printer UI as an external process on a
 * background worker. That process handle and a cancelled flag are shared with the UI thread under
 * the dialog's lock, so OK, Cancel or closing the window can stop a process still running.
 */
package com.gallarel.dlog;

import com.install4j.api.Util;
import com.install4j.api.windows.RegistryRoot;
import com.install4j.api.windows.WinRegistry;
import com.gallarel.framework.ui.FadeDialog;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.Res;
import com.gallarel.util.SwingWorkerVariant;
import com.gallarel.util.Utility;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.TreeMap;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.PrinterIsAcceptingJobs;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

public class PrinterSelectionDialog extends FadeDialog {
	
	private final static String KEY_PREFIX = "SYSTEM\\CurrentControlSet\\Control\\";
	/**
	 * Base key for per-printer values; updatePrinterState appends the printer name, so a printer
	 * named Office is read from SYSTEM\CurrentControlSet\Control\Print\Printers\Office.
	 */
	private final static String PRINTERS_KEY = KEY_PREFIX + "Print\\Printers\\";
	private final static String VALUE_PORT = "Port";
	private final static String VALUE_COMMENT = "Description";
	private final static String VALUE_DRIVER = "Printer Driver";
	/**
	 * The value read here is stored in architecture and compared with AMD64 in propertiesAction to
	 * decide whether the worker waits for the properties process.
	 */
	private final static String ENVIRONMENT_KEY = KEY_PREFIX + "Session Manager\\Environment";
	private final static String ARCHITECTURE_VALUE = "PROCESSOR_ARCHITECTURE";
	private final static String X86 = "x86";
	private final static String AMD64 = "AMD64";
	
    /**
     * Most recent properties process, or null; read and written only inside blocks synchronized on
     * this dialog, by the worker and by checkForProcess.
     */
    private Process process;
    /**
     * Set by checkForProcess so that a process the worker starts after the dialog has closed is
     * destroyed at once instead of stored; cleared before each worker starts.
     */
    private boolean processCancelled;
    private String architecture;
	
    /**
     * Stays CANCEL_OPTION unless OK is pressed, so Cancel and the window's close button both leave
     * the cancel result for the caller.
     */
    public int OPTION = JOptionPane.CANCEL_OPTION;
	
    static Logger logger = Logger.getLogger(PrinterSelectionDialog.class);

    /**
     * Constructors only pass parent and modality on; the components exist only after initDialog
     * has run, as main shows.
     */
    public PrinterSelectionDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
    }

    public PrinterSelectionDialog(java.awt.Dialog parent, boolean modal) {
        super(parent, modal);
    }
    
    protected void initDialog() {
    	super.initDialog();
    	logger.debug("Init components...");
    	initComponents();
    	// With no print services the combo model is empty and nothing is selected, so the details
    	// are skipped; updatePrinterState needs a non-null service.
    	if (printerCombo.getSelectedItem() != null) {
    		PrintService printer = printServiceMap.get((String)printerCombo.getSelectedItem());
    		updatePrinterState(printer);
    	}
    	architecture = (String) WinRegistry.getValue(RegistryRoot.HKEY_LOCAL_MACHINE,
	    		ENVIRONMENT_KEY, ARCHITECTURE_VALUE);
    	
    	// With DISPOSE_ON_CLOSE, closing from the title bar disposes the dialog and fires
    	// windowClosed, so a running properties process is stopped there too; OK and Cancel call
    	// checkForProcess themselves.
    	addWindowListener(new WindowAdapter() {
    		public void windowClosed(WindowEvent e) {
    	
    			checkForProcess();
    		}
    	});    	
    }
    
    private void initComponents() {
		
        jPanel1 = new JPanel();
        jButton1 = new JButton();
        jButton2 = new JButton();
        jPanel2 = new JPanel();
        jLabel1 = new JLabel();
        printerCombo = new JComboBox();
        // getPrinterNames refreshes the shared map first; the names come back sorted because they
        // are TreeMap keys, and a non-empty model selects the first name.
        printerCombo.setModel(new DefaultComboBoxModel(getPrinterNames()));
        jButton3 = new JButton();
        jLabel2 = new JLabel();
        statusLabel = new JLabel();
        jLabel4 = new JLabel();
        typeLabel = new JLabel();
        jLabel6 = new JLabel();
        whereLabel = new JLabel();
        jLabel3 = new JLabel();
        commentLabel = new JLabel();
        jPanel3 = new JPanel();
            
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(Res.get("PrinterSelectionDialog.PrinterSetup"));
        // Forces modality whatever the constructor argument was, so setVisible(true) blocks the
        // caller until the dialog is hidden.
        setModal(true);
        setResizable(false);
        jPanel1.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
        jPanel1.setLayout(new GridBagLayout());

        jButton1.setText("OK");
        jButton1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                okAction(evt);
            }
        });

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 5);
        jPanel1.add(jButton1, gridBagConstraints);

        jButton2.setText("Cancel");
        jButton2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cancelAction(evt);
            }
        });

        jPanel1.add(jButton2, new GridBagConstraints());

        // Gives OK and Cancel the same size.
        Utility.equalSizes(new JComponent[] {jButton1, jButton2});

        getContentPane().add(jPanel1, BorderLayout.SOUTH);

        jPanel2.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10), BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Printer")));
        jPanel2.setPreferredSize(new java.awt.Dimension(450, 141));
        jPanel2.setLayout(new GridBagLayout());

        jLabel1.setText("Name:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 5);
        jPanel2.add(jLabel1, gridBagConstraints);

        printerCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                printerComboActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 5, 10);
        jPanel2.add(printerCombo, gridBagConstraints);

        jButton3.setText("Properties...");
        jButton3.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                propertiesAction(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 5, 10);
        jPanel2.add(jButton3, gridBagConstraints);

        jLabel2.setText("Status:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 5);
        jPanel2.add(jLabel2, gridBagConstraints);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 5, 0);
        jPanel2.add(statusLabel, gridBagConstraints);

        jLabel4.setText("Type:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 5);
        jPanel2.add(jLabel4, gridBagConstraints);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 5, 0);
        jPanel2.add(typeLabel, gridBagConstraints);

        jLabel6.setText("Where:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 6, 5);
        jPanel2.add(jLabel6, gridBagConstraints);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 6, 0);
        jPanel2.add(whereLabel, gridBagConstraints);

        jLabel3.setText("Comment:");
        jLabel3.setVerticalAlignment(SwingConstants.TOP);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 5);
        jPanel2.add(jLabel3, gridBagConstraints);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 5, 0);
        jPanel2.add(commentLabel, gridBagConstraints);

        // Empty filler spanning three columns; its weighty takes the spare height so the detail
        // rows stay at the top of the panel.
        jPanel3.setLayout(null);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.weighty = 0.5;

        jPanel2.add(jPanel3, gridBagConstraints);

        getContentPane().add(jPanel2, BorderLayout.CENTER);

        pack();
    }

    /**
     * Also fires when setPrintService changes the selection from code, so the labels follow
     * programmatic changes too.
     */
    private void printerComboActionPerformed(ActionEvent evt) {
        JComboBox cb = (JComboBox)evt.getSource();
        String printServiceName = (String) cb.getSelectedItem();
        PrintService printer = printServiceMap.get(printServiceName);
        updatePrinterState(printer);
    }

    /**
     * Each press starts a new worker; the steps inside run off the UI thread so waiting for the
     * external process does not block the dialog.
     */
    private void propertiesAction(ActionEvent evt) {
        SwingWorkerVariant worker = new SwingWorkerVariant(this) {
    		protected void doNonUILogic() {
    			//No wait for the properties process on 64-bit Vista
    			synchronized (PrinterSelectionDialog.this) { if (process != null) process.destroy(); }
    			String printServiceName = (String) printerCombo.getSelectedItem();
		        try {
		            // The selected name is wrapped in quotes on the command line so names with
		            // spaces stay one argument to the Windows printer UI.
		            Process started = Runtime.getRuntime().exec("rundll32 printui.dll,PrintUIEntry /e /n\"" + printServiceName + "\"");
		            synchronized (PrinterSelectionDialog.this) {
		                // Checked under the same lock as checkForProcess: if the dialog closed
		                // while exec was running, the new process is killed instead of being kept
		                // where nothing would stop it.
		                if (processCancelled) started.destroy(); else process = started;
		            }
		            // Elsewhere the worker thread blocks until the user closes the properties
		            // window; an interruption is only logged and the worker then ends.
		            if (!(Util.isWindowsVista() && (architecture.contentEquals(AMD64)))) {
			            try {
			                started.waitFor();
			            } catch (InterruptedException ioex) {
			            	ErrorHandler.logError(ioex);
			            }
		            }
		        } catch (IOException ex) {
		            // Raised when the command cannot be started; no process is stored in that
		            // case.
		            ErrorHandler.handleError(ex);
		        }    			
    		}
    		// The worker has no result to show, so nothing runs back on the UI side.
    		protected void doUIUpdateLogic() throws RuntimeException {
    			
    		}
        };
        // Cleared before start, so a close after this point sets it again and the new worker sees
        // it when it stores its process.
        processCancelled = false;
        worker.start();
    }

    /**
     * Stops any properties window but leaves OPTION at its cancel value.
     */
    private void cancelAction(ActionEvent evt) {
        checkForProcess();
        setVisible(false);
    }

    private void okAction(ActionEvent evt) {
        checkForProcess();
        OPTION = JOptionPane.OK_OPTION;
        setVisible(false);
    }
    
    /**
     * exitValue throws while the process is still running, which sends control to the catch block
     * that destroys it; a process that has already exited is left as it is.
     */
    private synchronized void checkForProcess() {
    	processCancelled = true;
    	if (process != null) {
            try {
                process.exitValue();
            } catch (Throwable t) {
                logger.debug("Printer properties process not dead, stopping it...");
                process.destroy();
                process = null;
            }
        }    	
    }
            
    /**
     * Returns null when nothing is selected. The map is static and refilled by every dialog's
     * initComponents, so the lookup uses whatever services the latest dialog found.
     */
    public PrintService getPrintService() {
    	PrintService printer = null;
    	String printServiceName = (String) printerCombo.getSelectedItem();
        if (printServiceName != null)
            printer = printServiceMap.get(printServiceName);
    	return printer;
    }

    /**
     * Selects by name; the combo is not editable, so a name missing from its list leaves the
     * selection as it was.
     */
    public void setPrintService(PrintService printer) {
        if (printer != null)
            printerCombo.setSelectedItem(printer.getName());
    }
    
    /**
    * @param args the command line arguments
    */
    public static void main(String args[]) {
    	// Console logging for running the dialog alone; a failure to set the system look and feel
    	// is ignored and the default is kept.
    	BasicConfigurator.configure();
    	try {
    		UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    	} catch (Exception e1) {
    		
    	}
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                PrinterSelectionDialog dialog = new PrinterSelectionDialog(new javax.swing.JFrame(), true);
            	dialog.initDialog();
            	dialog.setLocation(50,50);
                dialog.setVisible(true);
                // Reached only after the modal dialog is hidden by OK or Cancel, then ends the
                // test program.
                System.exit(0);
            }
        });
    }

    private JLabel commentLabel;
    private JButton jButton1;
    private JButton jButton2;
    private JButton jButton3;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel6;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JComboBox printerCombo;
    private JLabel statusLabel;
    private JLabel typeLabel;
    private JLabel whereLabel;
    /**
     * Shared by all instances; the combo holds only names, and this map turns a selected name back
     * into its PrintService.
     */
    private static TreeMap<String, PrintService> printServiceMap;
    
	private static String[] getPrinterNames() {
		//Reuse the existing map if there is one
		if (printServiceMap == null) 
			printServiceMap = new TreeMap<String, PrintService>();
		else
			printServiceMap.clear();
    	PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
        // A null flavor and an empty attribute set put no limits on the lookup, so every print
        // service known to the platform is returned.
        PrintService[] services = PrintServiceLookup.lookupPrintServices(null, aset);
        for (int i=0; i < services.length; i++) {
        	logger.debug(services[i]);
        	// Keyed by name, so if two services share a name the later one replaces the earlier.
        	printServiceMap.put(services[i].getName(), services[i]);
        }
        return printServiceMap.keySet().toArray(new String[0]);
    }
    
    /**
     * Needs a non-null service, because its attribute and name are read without a check. A missing
     * PrinterIsAcceptingJobs attribute is null, which fails the equals test and shows the
     * not-ready text.
     */
    private void updatePrinterState(PrintService printer) {
    	PrinterIsAcceptingJobs acceptingJobs = printer.getAttribute(PrinterIsAcceptingJobs.class);
    	if (PrinterIsAcceptingJobs.ACCEPTING_JOBS.equals(acceptingJobs)) {
    		statusLabel.setText(Res.get("PrinterSelectionDialog.Ready"));
    	} else {
    		statusLabel.setText(Res.get("PrinterSelectionDialog.NotReady"));
    	}
    	// Each registry read uses the printer's own key; the values are cast to String and set on
    	// the labels as they are returned.
    	String type = (String) WinRegistry.getValue(RegistryRoot.HKEY_LOCAL_MACHINE,
	    		PRINTERS_KEY + printer.getName(), VALUE_DRIVER);
        typeLabel.setText(type);
    	String where = (String) WinRegistry.getValue(RegistryRoot.HKEY_LOCAL_MACHINE,
	    		PRINTERS_KEY + printer.getName(), VALUE_PORT);
    	whereLabel.setText(where);
    	String comment = (String) WinRegistry.getValue(RegistryRoot.HKEY_LOCAL_MACHINE,
	    		PRINTERS_KEY + printer.getName(), VALUE_COMMENT);
    	commentLabel.setText(comment);
    }
}
