/*
 * Provides a padded, opaque title label whose font and colours come from injected resources.
 */
package com.gallarel.dlog.wizard;

import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

public class WizardHeader extends JLabel {
	@InjectedResource(key = "QuickMixDlg.titleFont")
	protected Font titleFont;

	@InjectedResource(key = "QuickMixDlg.titleForeground")
	protected Color titleForeground;

	@InjectedResource(key = "QuickMixDlg.titleBackground")
	protected Color titleBackground;
	
	public WizardHeader (String text) {
		super (text);
		// Must run before the setters below, because the injected fields stay null until it fills
		// them.
		ResourceInjector.get().inject(WizardHeader.this);
		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 0));
		setFont(titleFont);
		setOpaque(true);
		setBackground(titleBackground);
		setForeground (titleForeground);
	}
	

}
