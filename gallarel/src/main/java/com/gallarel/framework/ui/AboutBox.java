package com.gallarel.framework.ui;

import com.blogofbug.swing.components.EffectsPanel;
import com.gallarel.framework.Builder;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableModel;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

/**
 * Subclasses build the dialog in jbInit, which this constructor calls; a failure there goes to
 * ErrorHandler and the dialog is still created.
 */
abstract public class AboutBox extends FadeDialog {
	protected JPanel dataPanel;
	protected JLabel ybvTxt;
	protected String fileName;
	
	protected class SupportTable extends JTable {

		public SupportTable(TableModel model) {
			super(model);
		}

		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return false;
		}
	}

	@InjectedResource(key="about.textColor")
	protected Color textColor;
	
	protected EffectsPanel effectsPanel = new EffectsPanel(false);
	protected BufferedImage image;
	protected JButton credits;

	public AboutBox() {
		super(Builder.mainDialog.getFrame(), 
				Utility.buildString(Res.get("Abt_Title"),Utility.formatResAll("MainWindowName", "AppName", "BuilderVersion")), true);
		// Injection runs before jbInit so textColor is already set when the subclass builds its
		// UI.
		ResourceInjector.get().inject(true, this);
		try {
			fileName = "SplashScreen.png";
			// This runs inside the superclass constructor, so subclass field initializers run only
			// afterwards and overwrite any field jbInit assigned.
			jbInit();
		} catch (Exception e) {
			ErrorHandler.handleError(e);
		}
	}
	
	/**
	 * Build up the UI
	 */
	abstract protected void jbInit() throws Exception;

	/**
	 * Tell the data panel where to go.
	 * 
	 * @param x
	 * @param y
	 */
	protected void setDataLocation(int x, int y) {
		dataPanel.setLocation(x, y);
	}
	
	/**
	 * Display the version to the user
	 * 
	 * @param version String (blank string is fine) - display to the user
	 */
	protected void setVersion(String version) {
		ybvTxt.setText(version);
	}
	
	/**
	 * Center the popup relative to the screen.  The offset is to compensate
	 * for the fact that the pop does not look centered if placed right in the middle
	 */
	public void center() {
		Dimension dim = this.getToolkit().getScreenSize();
		Rectangle abounds = getBounds();
		// Raise the dialog by a sixth of the spare height, e.g. screen 1080, dialog 480: slop 100,
		// y 300-100=200; under 10 pixels no shift.
		int slop = (dim.height - abounds.height) / 6;
		slop = (slop < 10) ? 0 : slop;
		this.setLocation((dim.width - abounds.width) / 2, ((dim.height - abounds.height) / 2) - slop);
	}
}
