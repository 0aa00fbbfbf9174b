/*
 * Shows a dialog that collects a first name, last name, postal code and product key, checks them,
 * and passes them to an external registration helper. The constructor loads theme resources and
 * the key store, builds the form, then fills it from system preferences. isScreenValid is the one
 * validation path; the shared input verifier and the preference loader both call it to decide
 * whether Register is enabled. Register hides the dialog and starts a worker that runs the helper,
 * then reports the result and disposes the dialog. Buy and Cancel just close it, and Buy first
 * opens a purchase page.
 */
package com.gallarel.dlog;

import com.install4j.api.launcher.ApplicationLauncher;
import com.gallarel.framework.Builder;
import com.gallarel.framework.ConfirmQuitThread;
import com.gallarel.licensing.NotInitializedException;
import com.gallarel.licensing.ProductKey;
import com.gallarel.renderer.WebApp;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.Res;
import com.gallarel.util.SwingWorkerVariant;
import com.gallarel.util.Utility;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.io.File;
import java.io.InputStream;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.MaskFormatter;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;
import org.jdesktop.fuse.swing.SwingModule;

public class RegisterDlg extends JDialog {

	/**
	 * Masks for the postal code and key fields, built in the constructor before initComponents
	 * hands them to the formatted fields. If a mask fails to parse, the field stays null.
	 */
	private MaskFormatter zipFormat;
	private MaskFormatter canadianFormat;
	private MaskFormatter keyFormat;
	private final InitialFocusHandler  initialFocusHandler;
	private KeyJumpListener  keyJumpListener;
	private final KeyVerifier keyVerifier;
	/**
	 * Minimum size for the postal code field, larger on macOS, so a narrow GridBag cell cannot
	 * squeeze it below a usable width.
	 */
	private final Dimension minSize = Utility.isMacOS() ? new Dimension(86,28) : new Dimension(54,20);	
	/**
	 * Read from the "uep" preference. When true, the Buy button adds an upgrade token to the
	 * purchase URL.
	 */
	private boolean canUpgrade = false;

   /**
    * These four fields are filled by ResourceInjector from the loaded theme keys. They stay null
    * until injectResources runs, so everything that reads them must come after it.
    */
   @InjectedResource (key="HeaderPanel.background")  private Color background;
   @InjectedResource (key="HeaderPanel.foreground")  private Color foreground;
   @InjectedResource (key="HeaderPanel.titleFont")  private Font titleFont;
   @InjectedResource (key="HeaderPanel.descriptionFont")  private Font descriptionFont;
	
	public RegisterDlg (Frame parent, boolean modal) {
		super (parent, modal);
		// Injection must happen first, because the UIManager header colours below and the header
		// set up in initComponents read the injected fields.
		injectResources();
		UIManager.put("JXHeader.background", background);
		UIManager.put("JXHeader.startBackground", background);

		try {
   		zipFormat       = new MaskFormatter ("#####");
   		canadianFormat  = new MaskFormatter ("U#U #U#");
   		keyFormat       = new MaskFormatter ("AAAAA-AAAAA-AAA");
		} 
		catch (ParseException ex) {
			ErrorHandler.handleError(ex);
		}	

		// The key store has to be loaded into ProductKey before any key check. loadPrefs checks a
		// stored key, so this comes before it.
		InputStream is = getClass().getResourceAsStream("/com/gallarel/security/Keys/keyStore.ks");
		ProductKey.init (is);

		keyVerifier = new KeyVerifier();
		initialFocusHandler = new InitialFocusHandler();	
		// The order matters: initComponents creates keyJumpListener and the fields, and loadPrefs
		// needs both to read and validate stored values.
		initComponents();
		loadPrefs();
		Utility.equalSizes (new JButton[] {cancelButton, registerButton});
		pack();
		
		setLocationRelativeTo (parent);
		setResizable (false);
	}
	
	private void injectResources()
	{
	   ResourceInjector.get().inject(new Object[] {this});
	}

	/**
	 * Fills the form from the system preference node named by the PreferencesNode resource, then
	 * sets Register's state and hides the trial-only controls outside trial mode. A missing node
	 * leaves the form blank. A BackingStoreException is passed to the error handler, and the
	 * enable check still runs afterwards.
	 */
	private void loadPrefs () {
		Preferences root = Preferences.systemRoot();
		try {			
			// Before reading, the node is synced with the backing store, but only when
			// isAtLeastLion is false.
			if (!Utility.isAtLeastLion())
				root.sync();
			if (root.nodeExists ("/com/gallarel/" + Res.get ("PreferencesNode"))) {
				Preferences prefs = root.node ("/com/gallarel/" + Res.get ("PreferencesNode"));			
				String user = prefs.get ("User", null);
				if (user != null) {
					// The stored user is split on spaces, and the first two tokens go to the first
					// and last name. For example, "Ann Lee" fills "Ann" and "Lee".
					String[] names = user.split (" ");
					firstNameFld.setText (names[0]);
					lastNameFld.setText (names[1]);
				}
				String zip = prefs.get ("Zip", null);				
				if (zip != null) {			
					// doClick also fires the checkbox handler, which clears the field and swaps in
					// the Canadian mask. That is why it must run before setValue, or the value
					// just set would be wiped.
					if (zip.contains (" "))   //this must be a canadian zip code
						canadianCheckBox.doClick();
					zipFld.setValue (zip);
				}			
				
				String productKey = prefs.get ("Key", null);	
				if (productKey != null) {
					productKeyField.setValue (productKey);
					// A stored key that no longer passes the check is cleared rather than shown,
					// so Register stays disabled until a valid key is typed.
					if (!isProductKeyValid())
						productKeyField.setText("");
				}
				String uep = prefs.get ("uep", null);
				if (uep != null) {
					// Boolean.valueOf gives true only for "true", ignoring case. Any other stored
					// text gives false.
					canUpgrade = Boolean.valueOf (uep);
				}				
			}
		}
		catch (BackingStoreException ex) {
			ErrorHandler.handleError (ex);
		}			
		
		// Passing false checks quietly, without any dialogs, while the form is being filled.
		registerButton.setEnabled (isScreenValid (false));		
		
		if (Builder.getRunMode () != ProductKey.APP_TYPES.TRIAL) {
			trialInfoLabel.setVisible (false);
			buyKeyButton.setVisible (false);			
		}
	}
	
	/**
	 * Checks the fields in a fixed order (first name, last name, postal code, key) and stops at
	 * the first failure. With showMessage true, it explains the failure in an error dialog and
	 * moves focus to that field. It returns true only when all four pass.
	 */
	private boolean isScreenValid (boolean showMessage) {
		if (!isFirstNameValid()) {
			if (showMessage) {
				JOptionPane.showMessageDialog (this,  
																			 "<html>The <b>First name</b> is missing.<br>" +
																			 " Please enter your first name in the <b>First Name</b> field.</html>",
																			 "First Name Missing",
																			 JOptionPane.ERROR_MESSAGE);
				firstNameFld.requestFocusInWindow();	
			}
			return false;
		}
		if (!isLastNameValid()) {
			if (showMessage) {
				JOptionPane.showMessageDialog (this,  
																			 "<html>The <b>Last name</b> is missing.<br>" +
																			 "Please enter your last name in the <b>Last Name</b> field.</html>",
																			 "Last Name Missing",
																			 JOptionPane.ERROR_MESSAGE);
				lastNameFld.requestFocusInWindow();	
			}
			return false;			
		}

		if (!isZipValid()) {
			if (showMessage) {
				JOptionPane.showMessageDialog (this,  
																			 "<html>The <b>Zip code</b> is missing.<br>" +
																			 "Please enter your zip code in the <b>Zip code</b> field.</html>",
																			 "Zip Code Missing",
																			 JOptionPane.ERROR_MESSAGE);
				zipFld.requestFocusInWindow();	
			}
			return false;						
		}
		if (!isProductKeyValid()) {
			if (showMessage) {
				JOptionPane.showMessageDialog (this,  
																			 "<html>The Product Key you have typed is not valid.<br>" +
																			 " Please verify that you have typed in your Product Key exactly as it is shown.</html>",
																			 "Product Key Invalid",
																			 JOptionPane.ERROR_MESSAGE);
				productKeyField.requestFocusInWindow();	
			}
			return false;	
		}
		return true;
	}
	
	private boolean isFirstNameValid() {
		// Any non-empty text passes, including text that is only spaces.
		return firstNameFld.getText().length() != 0;
	}
	
	private boolean isLastNameValid() {		
		return lastNameFld.getText().length() != 0;
	}
	
	private boolean isZipValid() {
		// The trim is there because MaskFormatter shows unfilled positions as spaces. An untouched
		// five-digit field reads "     " and counts as empty. Any non-blank text passes, even a
		// partly typed code.
		return zipFld.getText().trim().length() != 0;	
	}
	
	/**
	 * The key passes only if, after getProductKey strips spaces, it is exactly 15 characters long
	 * and ProductKey.isKeyValid accepts it for this app and the major version. If the key store
	 * was never initialised, the error handler is called and the result is false.
	 */
	private boolean isProductKeyValid() {
		boolean valid = false;
		String productKey = getProductKey();
		
		final int productKeyLen = 15;
		if (productKey.length() == productKeyLen) {
			try {
      		String appVersion = Res.get ("BuilderVersion");
      		// The major version is the part before the first dot. For example, a BuilderVersion of
      		// "3.2.1" splits into ["3","2","1"], and 3 is passed on.
      		String[] splitVersion = appVersion.split ("\\.");
      		valid = ProductKey.isKeyValid (productKey, ProductKey.GALLAREL_APPS.getByValue (Res.get ("AppKeyName")), Integer.valueOf (splitVersion[0]));
      	} 
     	  catch (NotInitializedException ex) {
      		ErrorHandler.handleError (ex);
      	}
     	}
     	return valid;
	}

	/**
	 * The raw masked text goes through KeyJumpListener.removeSpaces. The 15-character check above
	 * is applied to that result.
	 */
	private String getProductKey() {
		String productKey = productKeyField.getText();
		return keyJumpListener.removeSpaces (productKey);		
	}
	
	/**
	 * Every field shares this one verifier, so leaving any of them re-runs the full screen check.
	 */
	public InputVerifier getInputVerifier() {
		return keyVerifier;
	}
	

	/**
	 * Builds the form. The header goes at the top, the GridBag field panel in the centre, and a
	 * horizontal button row at the bottom. In the field panel, rows 1 to 3 hold the name and
	 * postal code fields (the Canadian checkbox sits beside the postal code), row 4 holds the
	 * international hint, row 5 the key info text and row 6 the key field with its help button.
	 */
	private void initComponents() { 
		jXHeader1 = new org.jdesktop.swingx.JXHeader();
		jPanel2 = new javax.swing.JPanel();
		firstNameLabel = new javax.swing.JLabel();
		firstNameFld = new JTextField();
		lastNameLabel = new javax.swing.JLabel();
		lastNameFld = new javax.swing.JTextField();
		zipLabel = new javax.swing.JLabel();
		// Building the field with a formatter gives it a DefaultFormatterFactory. The Canadian
		// checkbox handler later swaps that factory's default formatter.
		zipFld = new javax.swing.JFormattedTextField (zipFormat);
		canadianCheckBox = new javax.swing.JCheckBox();
		intlLabel = new javax.swing.JLabel();
		jPanel3 = new javax.swing.JPanel();
		productKeyField = new javax.swing.JFormattedTextField (keyFormat);
		keyHelpButton = new javax.swing.JButton();
		jLabel1 = new javax.swing.JLabel();
		trialInfoLabel = new org.jdesktop.swingx.JXLabel();
		buttonPanel = new javax.swing.JPanel();
		filler3 = new javax.swing.Box.Filler (new java.awt.Dimension (20,0), 
																					new java.awt.Dimension (20,0),
																					new java.awt.Dimension (20,32767));
		buyKeyButton = new javax.swing.JButton();
		filler2 =	 new javax.swing.Box.Filler (new java.awt.Dimension (0,0), 
																					new java.awt.Dimension (0,0),
																					new java.awt.Dimension (32767,0));
		cancelButton = new javax.swing.JButton();
		filler4 =  new javax.swing.Box.Filler (new java.awt.Dimension (5,0), 
																					new java.awt.Dimension (5,0),
																					new java.awt.Dimension (5,32767));
		
		registerButton = new javax.swing.JButton();
		// The listener is created here because it needs the Register button, which now exists.
		// getProductKey relies on it, so nothing may check the key before this point.
		keyJumpListener = new KeyJumpListener (registerButton);
		
		filler1 =  new javax.swing.Box.Filler (new java.awt.Dimension (20,0), 
																					new java.awt.Dimension (20,0),
																					new java.awt.Dimension (20,32767));

		setDefaultCloseOperation (javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle (Res.get ("Register"));

		jXHeader1.setBorder (BorderFactory.createMatteBorder (0, 0, 1, 0, UIManager.getDefaults().getColor ("controlShadow")));
		jXHeader1.setForeground (foreground); 
		jXHeader1.setDescription (Res.get ("RegisterDlg.description"));
		jXHeader1.setDescriptionFont (descriptionFont); 
		jXHeader1.setIcon (new ImageIcon (getClass().getResource ("/images/dlg/registration.png")));
		jXHeader1.setPreferredSize (new java.awt.Dimension (450, 72)); 
		jXHeader1.setTitle (Res.get ("RegisterDlg.title")); 
		jXHeader1.setTitleFont (titleFont); 
		getContentPane().add (jXHeader1, java.awt.BorderLayout.NORTH);

		jPanel2.setLayout (new java.awt.GridBagLayout());

		firstNameLabel.setText(Res.get ("RegisterDlg.firstName")); 
		java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
		gridBagConstraints.insets = new java.awt.Insets(10, 20, 5, 5);
		jPanel2.add(firstNameLabel, gridBagConstraints);

		firstNameFld.setInputVerifier(getInputVerifier());
		// With the focus handler attached, the first name field gets focus once the dialog is
		// shown.
		firstNameFld.addAncestorListener (initialFocusHandler);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(10, 0, 5, 40);
		jPanel2.add(firstNameFld, gridBagConstraints);
		
		lastNameLabel.setText(Res.get ("RegisterDlg.lastName")); 
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
		gridBagConstraints.insets = new java.awt.Insets(0, 20, 5, 5);
		jPanel2.add (lastNameLabel, gridBagConstraints);
		
		lastNameFld.setInputVerifier(getInputVerifier());

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(0, 0, 5, 40);
		jPanel2.add(lastNameFld, gridBagConstraints);

		zipLabel.setText(Res.get ("RegisterDlg.zipCode"));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
		gridBagConstraints.insets = new java.awt.Insets(0, 20, 0, 5);
		jPanel2.add (zipLabel, gridBagConstraints);

		zipFld.setColumns(6);
		zipFld.setInputVerifier(getInputVerifier());
		
		zipFld.setMinimumSize (minSize);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(0, 0, 2, 0);
		jPanel2.add(zipFld, gridBagConstraints);

		canadianCheckBox.setText("Use Canadian Format"); 
		canadianCheckBox.setBorder(BorderFactory.createEmptyBorder (0, 0, 0, 0));
		canadianCheckBox.setMargin(new java.awt.Insets(0, 0, 0, 0));
		canadianCheckBox.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				canadianCheckBoxActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(2, 10, 0, 0);
		jPanel2.add(canadianCheckBox, gridBagConstraints);

		intlLabel.setText("For international customers, except Canada, use 99999");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(0, 0, 15, 40);
		jPanel2.add(intlLabel, gridBagConstraints);

		jPanel3.setLayout(new java.awt.GridBagLayout());

		productKeyField.setColumns(15);
		// PERSIST keeps partly typed key text when focus leaves, instead of reverting it to the
		// last valid value, so the verifier sees exactly what was typed.
		productKeyField.setFocusLostBehavior(javax.swing.JFormattedTextField.PERSIST);
		// Style 1 is Font.BOLD. A monospaced face keeps the key's characters lined up and easy to
		// compare.
		productKeyField.setFont(new java.awt.Font ("Monospaced", 1, 14));
		productKeyField.setInputVerifier(getInputVerifier());
		productKeyField.addKeyListener (keyJumpListener);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHEAST;
		jPanel3.add(productKeyField, gridBagConstraints);

		keyHelpButton.setText("Product Key Help"); 
		keyHelpButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				keyHelpButtonActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		// With gridx left RELATIVE, the help button goes in the cell right after the key field on
		// the same row.
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 0);
		jPanel3.add(keyHelpButton, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 0, 10, 15);
		jPanel2.add(jPanel3, gridBagConstraints);

		jLabel1.setText(Res.get ("RegisterDlg.keyInfo"));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.insets = new java.awt.Insets(0, 20, 5, 15);
		jPanel2.add(jLabel1, gridBagConstraints);

		trialInfoLabel.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
		trialInfoLabel.setText (MessageFormat.format(Res.get ("RegisterDlg.trialInfoLabel"), Res.get ("AppName")));
		trialInfoLabel.setVerticalAlignment(javax.swing.SwingConstants.TOP);
		trialInfoLabel.setLineWrap(true); 
		trialInfoLabel.addPropertyChangeListener("graphicsConfiguration", Utility.KEEP_LINE_WRAP);
		trialInfoLabel.setMaxLineSpan(450);  
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new java.awt.Insets(10, 20, 0, 15);
		jPanel2.add(trialInfoLabel, gridBagConstraints);

		getContentPane().add(jPanel2, java.awt.BorderLayout.CENTER);

		buttonPanel.setBorder(BorderFactory.createEmptyBorder (0, 0, 10, 0));
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.LINE_AXIS));

		buttonPanel.add(filler3);

		// MessageFormat with no arguments is still applied, so a pattern in the resource text
		// (such as doubled quotes) is resolved as it would be elsewhere.
		buyKeyButton.setText(MessageFormat.format(Res.get ("RegisterDlg.buyKeyBtn"), new Object[0]));
		buyKeyButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				buyKeyButtonActionPerformed(evt);
			}
		});
		buttonPanel.add(buyKeyButton);

		buttonPanel.add(filler2);

		cancelButton.setText(Res.get ("Cancel"));  
		// Clicking Cancel does not run the focused field's verifier, so leaving the key field by
		// cancelling never shows a validation dialog.
		cancelButton.setVerifyInputWhenFocusTarget(false);
		cancelButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				cancelButtonActionPerformed(evt);
			}
		});
		buttonPanel.add(cancelButton);

		buttonPanel.add(filler4);
		
		registerButton.setText(Res.get ("Register"));  
		// Register starts disabled. loadPrefs and the verifier enable it once the whole screen
		// checks out.
		registerButton.setEnabled(false);
		registerButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				registerButtonActionPerformed(evt);
			}
		});

		buttonPanel.add(registerButton);

		buttonPanel.add(filler1);

		getContentPane().add(buttonPanel, java.awt.BorderLayout.PAGE_END);

	}                        
	
	/**
	 * Switching formats clears the field first, so text typed under the old mask is never
	 * re-parsed under the new one. The Canadian mask "U#U #U#" takes letter, digit, letter, space,
	 * digit, letter, digit, such as "A1B 2C3", and U turns lowercase letters into uppercase. The
	 * default mask takes five digits.
	 */
	private void canadianCheckBoxActionPerformed (java.awt.event.ActionEvent evt) {                                                  
		if (canadianCheckBox.isSelected()) {
			zipFld.setValue("");
			((DefaultFormatterFactory)zipFld.getFormatterFactory()).setDefaultFormatter (canadianFormat);
		}
		else {
			zipFld.setValue ("");
			((DefaultFormatterFactory)zipFld.getFormatterFactory()).setDefaultFormatter (zipFormat);
		}
	}                                                 

	private void keyHelpButtonActionPerformed (java.awt.event.ActionEvent evt) {                                               
		JOptionPane.showMessageDialog (this,  
																 "<html>The product key is a set of 13 characters that include the numbers<br>" +
																 "0 thru 9 and 22 letters. We excluded the following letters:&nbsp;<font face=\"Monospaced\">I L O U</font><br><br>" +
																 "If a character in your product key looks like one of the excluded<br>" +
																 "letters, it is actually the number 0 or 1.</html>",
																 "Product Key Details", 
																 JOptionPane.PLAIN_MESSAGE);
	}                                              

	/**
	 * Closing from this button skips the verifier (see the Cancel button setup), so the dialog
	 * closes whatever the field state.
	 */
	private void cancelButtonActionPerformed (java.awt.event.ActionEvent evt) {                                              
		setVisible (false);
		dispose();
	}                                             


	/**
	 * Hides the dialog at once and starts a worker. Its non-UI step runs the registration helper
	 * and keeps any exception in a field. Its UI step reads that field to choose between an error
	 * report and a success report, then disposes the dialog. The dialog is disposed in both cases.
	 */
	private void registerButtonActionPerformed (java.awt.event.ActionEvent evt) {                                                
  	final SwingWorkerVariant regWorker = new SwingWorkerVariant (Builder.mainDialog.getFrame()) {
  		Exception exception = null;
  		
  		@Override
    	protected void doNonUILogic() throws RuntimeException {
    		try {
    			String fName = firstNameFld.getText();
    			String lName = lastNameFld.getText();
    			String zip   = zipFld.getText();
    			String productKey = getProductKey(); 		
    			// Each value becomes an install4j-style "-Vname=value" variable, four in all,
    			// always in this order.
    			ArrayList<String> args = new ArrayList<String> (4);
    			args.add ("-Vlast_name=" + lName);
    			args.add ("-Vfirst_name=" + fName);
    			args.add ("-Vzip=" + zip);
    			args.add ("-Vkey=" + productKey);
    			
    			if (Utility.isWindowsOS()) {  //on Windows
    				// Passing true waits for the helper to finish before the UI step runs. No
    				// callback is given.
    				ApplicationLauncher.launchApplication (Res.get ("RegisterDlg.reghelperId"), args.toArray(new String[args.size()]), true, null);
    			}
    			else {  //on Mac
    				String macApp = Utility.getMacAppName();
    				if (macApp == null) {
    					// If the app bundle name cannot be found, the path falls back to
    					// "<AppKeyName>.app", resolved against the current working directory.
    					macApp = Res.get ("AppKeyName") + ".app";
    				}
    				File script = new File (macApp + "/Contents/Resources/launchreghelper.scpt");
    				// When the script file is missing, nothing is launched and no exception is
    				// stored, so the UI step takes the success branch.
    				if (script.exists()) {
    					// Six slots: "osascript", the script path, then the four -V arguments. The
    					// size must grow if arguments are added.
    					String[] cmd = new String [6];
    					cmd[0] = "osascript";
    					cmd[1] = script.getAbsolutePath();
    					for (int i = 0; i < args.size(); i++)
    						cmd[i+2] = args.get (i);
    					Process process = Runtime.getRuntime().exec (cmd);
    					// waitFor blocks until the script ends. A non-zero exit status becomes a
    					// RuntimeException, which the catch below stores as the failure.
    					int ret = process.waitFor ();
    					if (ret != 0) 
    						throw new RuntimeException ("launchreghelper.scpt returned with " + ret);
    				}
    			}
    		}
    		catch (Exception ex) {
    			exception = ex;
    		}
    	}
    	
    	@Override
    	protected void doUIUpdateLogic() throws RuntimeException {
    		if (exception != null) {
   			 	ErrorHandler.handleError (exception, Res.get ("RegisterDlg.reghelperMsg.error"));
   		 	}
   		 	else {  //all is good
   		 		// On success, the run type is set again from the newly stored product key.
   		 		Builder.setRunTypeFromProductKey (false);
   		 		// When isAtLeastLion is false, the commander opens the registration page instead
   		 		// of showing the confirmation message.
   		 		if (!Utility.isAtLeastLion()) {
		 		   Builder.mainDialog.getCommander().doLaunchRegistrationPage();
   		 		}	 			 		
	   		 	else {  //if mac and Lion or higher
	   		 		String msg = "Your product key has been successfully validated. All features are now enabled.";
   	 		 		JOptionPane.showMessageDialog (Builder.mainDialog.getFrame(),  
         	                                 Utility.getWrappedLabel (msg, 350),
      	                                   "Product Key Valid", 
      	                                   JOptionPane.PLAIN_MESSAGE);
   		 		}
   		 	}
    		RegisterDlg.this.dispose();
    	}	 		
    };
		setVisible (false);
    regWorker.start();	
	}                                               

	/**
	 * Builds the purchase URL from the site base and path resources. When canUpgrade is set, it
	 * adds a fresh random UUID as the "uep" query value, so each click sends a different token. It
	 * then opens the page and closes the dialog.
	 */
	private void buyKeyButtonActionPerformed (java.awt.event.ActionEvent evt) {
		String url = Res.get ("VisitWebsite") + Res.get ("RegisterDlg.buyKeyUrl");
		if (canUpgrade) {
			UUID uuid = UUID.randomUUID();
			url = url.concat ("?uep=" + uuid.toString());
		}
		WebApp.launchWebPage (url);					
		setVisible (false);
		dispose();
	}


	/**
	 * Runs the dialog on its own for testing. It uses the system look and feel, a blank parent
	 * frame and modal display, and exits the JVM when the dialog closes.
	 */
	public static void main (String args[]) {
		try {
			UIManager.setLookAndFeel (UIManager.getSystemLookAndFeelClassName());
		} catch (ClassNotFoundException ex) {
			Logger.getLogger (RegisterDlg.class.getName()).log (Level.SEVERE, null, ex);
		} catch (InstantiationException ex) {
			Logger.getLogger (RegisterDlg.class.getName()).log (Level.SEVERE, null, ex);
		} catch (IllegalAccessException ex) {
			Logger.getLogger (RegisterDlg.class.getName()).log (Level.SEVERE, null, ex);
		} catch (javax.swing.UnsupportedLookAndFeelException ex) {
			Logger.getLogger (RegisterDlg.class.getName()).log (Level.SEVERE, null, ex);
		}
		// The constructor injects the HeaderPanel resources, so the base theme is loaded first.
		ResourceInjector.addModule (new SwingModule());
		ResourceInjector.get().load (RegisterDlg.class, new String[] { "/com/gallarel/framework/resource/baseTheme.properties" });

		// The dialog is built and shown on the event dispatch thread. Because it is modal,
		// setVisible blocks until it is hidden. The listener's windowClosed then exits once
		// dispose runs.
		java.awt.EventQueue.invokeLater (new Runnable() {

			public void run() {
				RegisterDlg dialog = new RegisterDlg(new javax.swing.JFrame(), true);
				dialog.addWindowListener(new java.awt.event.WindowAdapter() {

					@Override
					public void windowClosing(java.awt.event.WindowEvent e) {
						System.exit(0);
					}

					@Override
					public void  windowClosed (java.awt.event.WindowEvent e) {
						System.exit (0);
					}
				});
				dialog.setVisible (true);
				dialog.dispose();
			}
		});
	}
 

  private javax.swing.JPanel buttonPanel;
  private javax.swing.JButton buyKeyButton;
  private javax.swing.JCheckBox canadianCheckBox;
  private javax.swing.JButton cancelButton;
  private javax.swing.Box.Filler filler1;
  private javax.swing.Box.Filler filler2;
  private javax.swing.Box.Filler filler3;
  private javax.swing.Box.Filler filler4;
  
  private javax.swing.JTextField firstNameFld;
  private javax.swing.JLabel firstNameLabel;
  private javax.swing.JLabel intlLabel;
  private javax.swing.JLabel jLabel1;
  private javax.swing.JPanel jPanel2;
  private javax.swing.JPanel jPanel3;
  private org.jdesktop.swingx.JXHeader jXHeader1;
  private javax.swing.JButton keyHelpButton;
  private javax.swing.JTextField lastNameFld;
  private javax.swing.JLabel lastNameLabel;
  private javax.swing.JFormattedTextField productKeyField;
  private javax.swing.JButton registerButton;
  private org.jdesktop.swingx.JXLabel trialInfoLabel;
  private javax.swing.JFormattedTextField zipFld;
  private javax.swing.JLabel zipLabel;

 
	/**
	 * Always returns true, so focus is never held in a field. Its side effect is to refresh
	 * Register's enabled state and move focus to it. Error dialogs appear only when the key field
	 * is the one being left, so partly filled name fields are re-checked quietly.
	 */
	private class KeyVerifier extends InputVerifier {

		@Override
		public boolean verify (JComponent input) {
			boolean valid = isScreenValid (input == productKeyField);
			registerButton.setEnabled (valid);
			registerButton.requestFocusInWindow();
			return true;
		}
	}

	/**
	 * Requests focus for the component when its hierarchy is shown. Here it is attached only to
	 * the first name field, so the dialog opens with the cursor there.
	 */
	private class InitialFocusHandler implements AncestorListener {

		public void ancestorAdded (AncestorEvent event) {
			event.getComponent().requestFocusInWindow();
		}

		public void ancestorRemoved (AncestorEvent event) {
		}

		public void ancestorMoved (AncestorEvent event) {
		}
	}
	
	/**
	 * Callback for an application launch. On shutdown it asks the main window's commander to quit,
	 * and exited ignores the exit code.
	 */
	private class LionRestartCallback implements ApplicationLauncher.Callback {

    public void exited (int i) {
    }    
    
  	/**
  	 * Chooses a quit thread, starts it and waits for it to finish. If the project has unsaved
  	 * changes, it restores and raises the main frame, then asks a yes/no save question named after
  	 * the project file. Otherwise it uses the commander's normal exit thread.
  	 */
  	public void prepareShutdown() {      
  		Thread quitThread;
  		if (Builder.mainDialog.getCommander().projectDirty) {
  			JFrame frame = Builder.mainDialog.getFrame();
  			if (frame.getState()  != Frame.NORMAL) { 				
  				frame.setState (Frame.NORMAL);
    		} 				
  			// Briefly setting always-on-top brings the frame above other windows before the save
  			// question appears. It is then cleared so the frame behaves normally afterwards.
  			frame.setAlwaysOnTop(true);
  			frame.toFront();
  			frame.setAlwaysOnTop(false);  		
  			
  			String projName = FileUtils.getFileNameExtensionRemoved (Builder.mainDialog.getCommander().projectFile.getName());
  			if (projName.endsWith (Res.get ("supported.bundle_ext")))
  				projName = FileUtils.getFileNameExtensionRemoved (projName);
  			quitThread = new ConfirmQuitThread (Builder.mainDialog, projName, Res.get ("SaveString"), false);
  			((ConfirmQuitThread) quitThread).setDialogOptions (JOptionPane.YES_NO_OPTION);
  		}
  		else {
  			quitThread = Builder.mainDialog.getCommander().getExitThread (false);
  		}
  		
  		quitThread.start();  		  		

			//wait until the quit thread finishes
  		try {
  			// Joining blocks the caller until the quit thread finishes. If interrupted, the wait
  			// just ends.
  			if (quitThread.isAlive()) {
  				quitThread.join();  	
  			}
  		} catch (InterruptedException e) {    		
  		}  		
    }
	}
}
