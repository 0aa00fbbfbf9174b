/*
 * Shows an HTML description over a faded background image, with two buttons and their labels below
 * it. Clicking a link in the description opens it through WebApp. The button whose action command
 * is "large" makes sure the main dialog's trim-guides menu item ends up selected, and any other
 * command makes sure it ends up unselected. Either way, the page then calls cancelled on the
 * BookWizardAction from ActionFactory with this page's wizard data map. The constructor builds the
 * components, and the page itself listens to both the links and the buttons.
 */
package com.gallarel.dlog.wizard;

import com.gallarel.framework.Builder;
import com.gallarel.renderer.WebApp;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.BookWizardAction;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLEditorKit;

import org.jdesktop.swingx.JXPanel;
import org.jdesktop.swingx.painter.AbstractLayoutPainter;
import org.jdesktop.swingx.painter.AlphaPainter;
import org.jdesktop.swingx.painter.ImagePainter;
import org.jdesktop.swingx.painter.Painter;

public class BookWelcome extends SRWizardPage implements ActionListener, HyperlinkListener
{    
    public BookWelcome()
    {
        // Any Throwable from setup, errors included, goes to ErrorHandler instead of escaping, so
        // the page is still constructed even if only some of its components were added.
        try 
        {
            setWizardPageBackgroundColor(Color.WHITE);
            initComponents();
        }
        catch (Throwable t) {ErrorHandler.handleError(t);}
    }

    protected void initComponents() throws Exception
    {
        setLayout(new GridBagLayout());
        JXPanel contents = new JXPanel(new GridBagLayout());
                
        ImagePainter image = new ImagePainter(Utility.injectImage("DLG_bookwelcome"));
        image.setHorizontalAlignment(AbstractLayoutPainter.HorizontalAlignment.RIGHT);
        image.setVerticalAlignment(AbstractLayoutPainter.VerticalAlignment.BOTTOM);
        
        // The image is drawn through an alpha painter at 0.2, so it sits at 20 percent opacity
        // behind the text, anchored to the panel's bottom-right corner.
        AlphaPainter<JXPanel> alpha = new AlphaPainter();
        alpha.setAlpha( 0.2f );
        alpha.setPainters(new Painter[] {image});        
        contents.setBackground(Color.WHITE);
        contents.setBackgroundPainter(alpha);
        
        contents.setPreferredSize(new Dimension(570, 455));

        // The text comes from formatting the description resource together with the URL info
        // resource. The pane is read-only and non-opaque so the faded image shows through, and
        // this page receives its link events.
        JEditorPane htmlPane = new JEditorPane(new HTMLEditorKit().getContentType(), Utility.formatResAll("dialog.share.option.book.description", "dialog.share.option.book.url.info"));
        htmlPane.setOpaque(false);
        htmlPane.setEditable(false);
        htmlPane.addHyperlinkListener(this);
        htmlPane.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
        
        keepOpaque(contents);
        
        JScrollPane scrollPane = createScrollPane();
        scrollPane.setViewportView(htmlPane);
        
        // First row: with weightx and weighty both 1.0, the scroll pane takes all spare width and
        // height.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.weightx = 1.0;
        contents.add(scrollPane, gridBagConstraints);

        JButton lgButton = new JButton(Res.get("dialog.share.option.largeButton"));
        lgButton.setOpaque(false);
        lgButton.addActionListener(this);
        lgButton.setActionCommand("large");
        JLabel lgLabel = new JLabel(Res.get("dialog.share.option.largeButton.message"));
        // Font.decode reads the string as name, style and point size, giving plain Arial at 14
        // points for both button labels.
        Font font = Font.decode("Arial-PLAIN-14");
        lgLabel.setFont(font);
        Box lgBox = Box.createHorizontalBox();
        lgBox.add(lgButton);
        lgBox.add(Box.createHorizontalStrut(10));
        lgBox.add(lgLabel);
        lgBox.add(Box.createHorizontalGlue());
        
        JButton smButton = new JButton(Res.get("dialog.share.option.smallButton"));
        smButton.setOpaque(false);
        smButton.setActionCommand("small");
        smButton.addActionListener(this);
        JLabel smLabel = new JLabel(Res.get("dialog.share.option.smallButton.message"));
        smLabel.setFont(font);
        Box smBox = Box.createHorizontalBox();
        smBox.add(smButton);
        smBox.add(Box.createHorizontalStrut(10));
        smBox.add(smLabel);
        smBox.add(Box.createHorizontalGlue());
        
        Utility.equalSizes(new JButton[] {lgButton, smButton});
        Box box = Box.createVerticalBox();
        box.setBorder(BorderFactory.createEmptyBorder(0, 20, 25, 0));
        box.add(lgBox);
        box.add(Box.createVerticalStrut(10));
        box.add(smBox);
        
        // Second row, gridy 1: the box fills horizontally but has no vertical weight, so it keeps
        // its preferred height and extra height goes to the description above.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        contents.add(box, gridBagConstraints);
        
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.fill = GridBagConstraints.BOTH;        
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        add(contents, gridBagConstraints);
    }

    /** Creates a transparent, borderless scroll pane that scrolls
     * vertically as needed and never horizontally.
     */
    public static JScrollPane createScrollPane ()
    {
        JScrollPane scroll = new JScrollPane();
        scroll.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        scroll.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setOpaque(false);
        // The viewport paints its own background apart from the scroll pane, so it must also be
        // non-opaque for the contents panel's painter to show behind the text.
        scroll.getViewport().setOpaque(false);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        return scroll;
    }

    public static String getDescription() {return "Welcome";}

    /**
     * Bring up the web site.
     */
    @Override
    public void hyperlinkUpdate(HyperlinkEvent pEvent)
    {
        // Only ACTIVATED events (clicks) open the link; ENTERED and EXITED events from hovering
        // are ignored.
        if (pEvent.getEventType() == HyperlinkEvent.EventType.ACTIVATED) WebApp.launchWebPage(pEvent.getURL().toString());
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Any command other than "large" takes the else branch and turns trim guides off.
        if (e.getActionCommand().contentEquals("large"))
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    // The item is clicked only when its selection differs from the wanted state,
                    // so choosing the same option twice does not toggle it back.
                    JMenuItem item = Builder.mainDialog.getTrimGuidesMenu();
                    if (!item.isSelected()) 
                        item.doClick();
                }
            });
        else
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    JMenuItem item = Builder.mainDialog.getTrimGuidesMenu();
                    if (item.isSelected()) 
                        item.doClick();
                }
            });
        
        // This runs at once, while the queued menu change runs later on the event thread, so
        // cancelled is called before the trim-guides item changes.
        BookWizardAction action = (BookWizardAction)ActionFactory.getAction(BookWizardAction.class);
        action.cancelled(getWizardDataMap());
    }
}
