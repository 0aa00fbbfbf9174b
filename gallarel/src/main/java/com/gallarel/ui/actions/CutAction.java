/*
 * Cuts the canvas selection in one of two ways. If any selected TextObject is being edited, the
 * cut goes to that object's text editor and nothing else happens. Otherwise, unless repeatKeyEvent
 * is set, the objects themselves are cut through a SwingWorkerVariant bound to the main frame.
 * Either way doAction returns 0.
 */
package com.gallarel.ui.actions;

import com.gallarel.framework.AppCommander;
import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.model.PageObject;
import com.gallarel.model.TextObject;
import com.gallarel.util.Res;
import com.gallarel.util.SwingWorkerVariant;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

/******************************************************************************
 * CutAction: cuts the selected objects. Copying to the clipboard runs in a
 * SwingWorkerVariant; the selection is deleted afterwards on the UI thread.
 ******************************************************************************/
public class CutAction extends ApplicationAction
{
  /**
   * The four icons are filled from the "images" resource group by injectResources. They stay null
   * until then, which is why the constructor injects before any putValue.
   */
  @InjectedResource(key="TB_cut")              private ImageIcon largeIcon;
  @InjectedResource(key="TB_cutPressed")       private ImageIcon largeIconPressed;
  @InjectedResource(key="TB_cutRollover")      private ImageIcon largeIconRollover;
  @InjectedResource(key="MB_cut")              private ImageIcon smallIcon;

  public CutAction()
  {
    this (Res.get("Item_Cut"));
  }

  public CutAction(String pName)
  {
    super (pName);
    injectResources();
    // The accelerator is X plus the platform's menu shortcut modifier, for example Ctrl on Windows
    // and Command on macOS.
    putValue("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_X,
             Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));
    putValue(SHORT_DESCRIPTION, Res.get("TT_cut"));
    putValue("SwingLargeIconKey", largeIcon);
    putValue("PressedIconKey", largeIconPressed);
    putValue("RolloverIconKey", largeIconRollover);
    putValue("SmallIcon", smallIcon);
  }

  private void injectResources()
  {
    ResourceInjector.get("images").inject(CutAction.this);
  }

  public int doAction()
  {
    MainDialog app = Builder.mainDialog;
    List<PageObject> clipList = app.getCanvas().getSelectedObjects();
    // Only the first selected TextObject found in edit mode matters, because its branch returns at
    // once.
    for (int i = 0; i < clipList.size(); i++)
    {
      PageObject obj = clipList.get(i);
      if (obj instanceof TextObject)
      {
        TextObject to = (TextObject) obj;
        if (to.isEditing())
        {
          to.getTextEditor().cut();
          // The editor's cut changed the object's text, so it is flagged as modified, and command
          // states are refreshed so actions such as paste reflect the new clipboard content.
          to.modified = true;
          app.setCommandStates();
          return 0;
        }
      }
    }

    // When the inherited repeatKeyEvent flag is set, the object cut is skipped entirely and 0 is
    // still returned.
    if (!repeatKeyEvent)
    {
      SwingWorkerVariant cutWorker = new SwingWorkerVariant(app.getFrame())
      {
        protected void doNonUILogic()
        {
          Builder.mainDialog.getCommander().copyObjectsToClipboard();
        }

        protected void doUIUpdateLogic()
        {
          AppCommander commander = Builder.mainDialog.getCommander();
          // The delete must follow the clipboard copy. Deleting first would leave no selection for
          // copyObjectsToClipboard to copy.
          commander.deleteSelectedObject();
          commander.projectDirty = true;
        }
      };
      cutWorker.start();
    }
    return 0;
  }
}
