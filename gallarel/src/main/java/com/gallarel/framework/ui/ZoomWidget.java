/*
 * Builds a horizontal toolbar strip with a "Zoom: " label, an editable zoom combo, and zoom-in and
 * zoom-out buttons, all driven by the ZoomCanvasAction from ActionFactory. The action is set as
 * the combo's action, is given the combo itself, and is registered as a project listener. Both
 * buttons are created from the same action class and are told apart by the action commands "in"
 * and "out". The widget also watches focus on the combo's text editor: it selects all the text
 * when the editor gains focus and hands focus back to the main frame when it leaves.
 */
package com.gallarel.framework.ui;

import com.gallarel.framework.AppFrame;
import com.gallarel.framework.Builder;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.ZoomCanvasAction;
import com.gallarel.util.Res;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

@SuppressWarnings("serial")
public class ZoomWidget extends Box implements FocusListener {
    protected AppFrame app;
    /**
     * Filled by ResourceInjector in initComponents, and null before that call.
     */
    @InjectedResource( key = "ZoomWidget.labelColor" ) protected Color labelColor;
    /**
     * The zoom item labels come from resources, and the fit-to-view entry is last.
     */
    protected String[] zoomList = {Res.get("Item_Zoom75") ,
                                        Res.get("Item_Zoom100") ,
                                        Res.get("Item_Zoom125"),
                                        Res.get("Item_Zoom150"),
                                        Res.get("Item_Zoom200"),
                                        Res.get("Item_Zoom300"),
                                        Res.get("Item_Zoom400"),
                                        Res.get("Item_ZoomFit")};


    public ZoomWidget( AppFrame pApp ) {
        super( BoxLayout.X_AXIS );
        app = pApp;
        initComponents();
    }



    protected void initComponents() {
        // Injection runs first, so labelColor is already set when the label color is applied
        // below.
        ResourceInjector.get().inject( true , new Object[]{ this } );

        // Zoom combo
        JComboBox zoomCombo = createZoomCombo();
        ZoomCanvasAction zoomAction = (ZoomCanvasAction)ActionFactory.getAction(ZoomCanvasAction.class);
        zoomAction.setComboBox(  zoomCombo ); // for later use of the combo items
        zoomCombo.setAction(zoomAction);
        // Registering the action as a project listener lets it receive project events from the app
        // frame.
        app.addProjectListener( zoomAction );

        // Combo label
        JLabel zoomLabel = new JLabel( "Zoom: " , JLabel.LEFT );
        zoomLabel.setFont( zoomLabel.getFont().deriveFont( Font.BOLD , 11.0F ) );
        zoomLabel.setForeground(labelColor);

        // Increase / Decrease zoom buttons
        Insets buttonInsets = app.getLookAndFeel().getButtonInsets();
        JButton zoomInButton = app.createToolbarButton(ZoomCanvasAction.class , buttonInsets);
        // The icons are optional action values; without them, each button keeps what
        // createToolbarButton gave it.
        ImageIcon icon = (ImageIcon)zoomAction.getValue("zoomInIcon");
        if(icon != null){zoomInButton.setIcon(icon);}
        zoomInButton.setToolTipText("Increase canvas zoom");
        // The action command tells the shared action which direction to zoom.
        zoomInButton.setActionCommand("in");

        JButton zoomOutButton = app.createToolbarButton(ZoomCanvasAction.class , buttonInsets);
        icon = (ImageIcon)zoomAction.getValue("zoomOutIcon");
        if(icon != null){zoomOutButton.setIcon(icon);}
        zoomOutButton.setToolTipText("Decrease canvas zoom");
        zoomOutButton.setActionCommand("out");

        
        // A 2-pixel strut leads the strip, and glue at the end keeps the controls packed to the
        // left.
        add(Box.createHorizontalStrut(2));
        add( zoomLabel );
        add( zoomCombo );
        add( zoomInButton );
        add( zoomOutButton );
        add( Box.createHorizontalGlue() );
    }




	
	
    /**
     * Creates the editable zoom combo, disabled until a project is open.
     *
     * @return the zoom combo
     */
    protected JComboBox createZoomCombo() {
        // Starts on the 100 item, editable so that the user can type a value, and disabled.
        JComboBox zoomCombo = new JComboBox( zoomList );
        zoomCombo.setSelectedItem( Res.get("Item_Zoom100") );
        zoomCombo.setEditable( true );
        zoomCombo.setEnabled( false );
        zoomCombo.setOpaque( false );

        FontMetrics fm = zoomCombo.getFontMetrics( zoomCombo.getFont() );
        // The width is the pixel width of the fit label plus 10, so a 40-pixel label gives a
        // 50-pixel combo. Setting the maximum size as well keeps BoxLayout from stretching it.
        Dimension size = new Dimension( 10 + fm.stringWidth(Res.get("Item_ZoomFit")),
                                            zoomCombo.getPreferredSize().height);
        zoomCombo.setPreferredSize( size );
        zoomCombo.setMaximumSize( size );

        // to allow selection of all the editable text
        JTextField editor = (JTextField)zoomCombo.getEditor().getEditorComponent();
        // The editor is cast to JTextField so that focus events can reach its text.
        editor.addFocusListener( this );
        return zoomCombo;
    }




    /**
     * select all the text when the zoom fields gets selected
     */
    public void focusGained( final FocusEvent e ) {
        // selectAll is deferred until queued events have run, so the selection is made after the
        // current focus handling finishes.
        SwingUtilities.invokeLater( new Runnable() {
            public void run() {
                (( JTextField )e.getSource()).selectAll();
            }
        });
    }



    /**
     * Give the focus back to the main frame when the zoom field loses it
     * to a component that is not a text field.
     */
    public void focusLost( FocusEvent e ) {
        Component opposite = e.getOppositeComponent();
        // Focus is returned to the main frame only when it moves to a component that is not a text
        // field; a null opposite, as when focus leaves the application's windows, is left alone.
        if ((opposite != null) && !( opposite instanceof JTextField )) {
            Builder.mainDialog.getFrame().requestFocus();
        }
    }
}
