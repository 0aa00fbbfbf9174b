/*
 * Toggles the theme instructions popup through the main dialog's commander and keeps a toggle
 * button in sync with it. doAction takes the shown or hidden state from the clicked button, or
 * uses true when called with no event, then calls showThemeInstructions on the event thread. As a
 * ProjectListener, it updates the button model when a popup with the theme info key is toggled
 * elsewhere.
 */
package com.gallarel.ui.actions;

import com.gallarel.event.ProjectEvent;
import com.gallarel.event.ProjectListener;
import com.gallarel.framework.Builder;
import com.gallarel.framework.ui.AnimatedPopupPanel;
import com.gallarel.util.Res;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.SwingUtilities;

public class ShowThemeInstructionsAction extends ApplicationAction implements ProjectListener
{
    /**
     * Shared between doAction and the deferred runnable, which reads the field when it runs rather
     * than when it was posted.
     */
    private boolean selected = false;
    private ButtonModel buttonModel;

    public ShowThemeInstructionsAction()
    {
        this(Res.get("Item_ThemeInstructions"));
    }
    
    public ShowThemeInstructionsAction(String pName)
    {
        super(pName);
    }

    public void setButtonModel(ButtonModel model)
    {
        buttonModel = model;
    }

    @Override
    public int doAction()
    {
        Object source = null;

        // With no event, as in a programmatic call, the popup is shown. An event source must be an
        // AbstractButton.
        if(event != null)
            source = event.getSource();

        if(source != null)
            selected = ((AbstractButton)source).isSelected();
        else
            selected = true;

        showInstructions();

        return 0;
    }

    private void showInstructions()
    {
        // The call runs directly on the event dispatch thread and is posted with invokeLater from
        // any other thread.
        if(SwingUtilities.isEventDispatchThread())
        {
            Builder.mainDialog.getCommander().showThemeInstructions(selected);
        }
        else
        {
            SwingUtilities.invokeLater(new Runnable(){public void run()
            {
                Builder.mainDialog.getCommander().showThemeInstructions(selected);
            }});
        }
    }

    /**
     * setButtonModel must have been called before a POPUP_TOGGLE event arrives, since buttonModel
     * is used without a null check.
     */
    public void projectAction(ProjectEvent e)
    {
        if(e.getEvent().equals(ProjectEvent.EVENT.POPUP_TOGGLE))
        {
            AnimatedPopupPanel popup = (AnimatedPopupPanel)e.getSource();
            // Only the popup with key ThemeInfoPopupMessageKey updates the button; its visibility
            // becomes the button's selected state.
            if(popup.getKey().contentEquals("ThemeInfoPopupMessageKey"))
                buttonModel.setSelected(popup.isVisible());
        }
    }
}
