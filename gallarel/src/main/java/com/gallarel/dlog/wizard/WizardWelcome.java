/*
 * Shows a welcome page with an HTML message in a scroll pane on a white panel, optionally drawn
 * over a faint image anchored bottom-right. Clicked links are opened through WebApp. The
 * constructor sets the white page background for SRWizardPage and then builds the components. The
 * panel is registered with keepOpaque so that SRWizardPage's transparency pass leaves its white
 * fill and painter intact.
 */
package com.gallarel.dlog.wizard;

import com.gallarel.renderer.WebApp;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.jdesktop.swingx.JXPanel;
import org.jdesktop.swingx.painter.AbstractLayoutPainter;
import org.jdesktop.swingx.painter.AlphaPainter;
import org.jdesktop.swingx.painter.ImagePainter;
import org.jdesktop.swingx.painter.Painter;

public class WizardWelcome extends SRWizardPage implements HyperlinkListener {

	public WizardWelcome(BufferedImage ghostImage, String welcomeMsg) {
		
		setWizardPageBackgroundColor(Color.WHITE);
		initComponents (ghostImage, welcomeMsg);
	}

	protected void initComponents(BufferedImage ghostImage, String welcomeMsg) {

		setLayout (new GridBagLayout ());
		JXPanel contents = new JXPanel (new GridBagLayout ());
		
		// With no image the panel is plain white; otherwise the image is drawn at alpha 0.2, that
		// is 20% opacity, behind the content.
		if (ghostImage != null) {
			ImagePainter image = new ImagePainter (ghostImage);
			image.setHorizontalAlignment (AbstractLayoutPainter.HorizontalAlignment.RIGHT);
			image.setVerticalAlignment (AbstractLayoutPainter.VerticalAlignment.BOTTOM);
			AlphaPainter alpha = new AlphaPainter ();
			alpha.setAlpha (0.2f);
			alpha.setPainters (new Painter[]{image});
			contents.setBackgroundPainter (alpha);
		}	
			
		contents.setBackground(Color.WHITE);
		contents.setBorder (UIManager.getBorder("ScrollPane.border"));
		contents.setPreferredSize(new java.awt.Dimension(570, 455));
		SRWizardPage.keepOpaque (contents);
		
		JEditorPane htmlPane = new JEditorPane("text/html", welcomeMsg);
		// Non-opaque so the panel's white background and image show through behind the text.
		htmlPane.setOpaque(false);
		htmlPane.setEditable(false);
		htmlPane.addHyperlinkListener(this);
		htmlPane.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
		
		JScrollPane scrollPane = BookWelcome.createScrollPane();
		scrollPane.setViewportView(htmlPane);

		GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weighty = 1.0D;
		gridBagConstraints.weightx = 1.0D;
		contents.add (scrollPane, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.weighty = 1.0D;
		add (contents, gridBagConstraints);
	}
	
	/**
	 * Only ACTIVATED events, which are clicks, open the link; hover enter and exit events are
	 * ignored.
	 */
	public void hyperlinkUpdate(HyperlinkEvent e) {
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
			WebApp.launchWebPage(e.getURL().toString());
    		
    }
	
    public static String getDescription() {
        return "Welcome";
    }    
}
