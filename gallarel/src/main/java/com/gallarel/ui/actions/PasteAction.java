/*
 * Pastes clipboard content into the page canvas and picks the route by data flavor. Files and
 * images go to the canvas transfer handler. A string can be a marker for the application's own
 * copied page objects, which the commander pastes from its internal clip. Any other string goes
 * into each text object being edited, or otherwise becomes new canvas content. Every path past the
 * empty-clipboard check ends by refreshing the toolbars for the current selection.
 */
package com.gallarel.ui.actions;

import com.gallarel.framework.AppCommander;
import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.model.PageObject;
import com.gallarel.model.TextObject;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.ImageTransferHandler;
import com.gallarel.util.Res;

import java.awt.Event;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

public class PasteAction extends ApplicationAction {
  @InjectedResource(key = "TB_paste") private ImageIcon largeIcon;
  @InjectedResource(key = "TB_pastePressed") private ImageIcon largeIconPressed;
  @InjectedResource(key = "TB_pasteRollover") private ImageIcon largeIconRollover;
  @InjectedResource(key = "MB_paste")            private ImageIcon smallIcon;

  public PasteAction() {
    this(Res.get("Item_Paste"));
  }

  public PasteAction(String pName) {
    super (pName);
    injectResources();
    
    putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_V, 
        Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));
    
    // For Toolbar buttons
    putValue(SHORT_DESCRIPTION, Res.get("TT_paste"));
    putValue(LARGE_ICON_KEY ,         largeIcon);
    putValue("PressedIconKey",      largeIconPressed);
    putValue("RolloverIconKey",   largeIconRollover);
    putValue(SMALL_ICON,          smallIcon);

  }

  private void injectResources() {
    ResourceInjector.get("images").inject(new Object[] { this });  
  }
  
  public int doAction() {
    doPaste( (event.getModifiers() & Event.SHIFT_MASK) == 0); //offset the paste unless the shift key is down
    return 0;
  }

  /**
   * offset is passed to the commander's page-object paste; PasteInPlaceAction calls this with
   * false.
   */
  public void doPaste(boolean offset) {
    MainDialog app = Builder.mainDialog;
    AppCommander commander = app.getCommander();
    Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

    // Pull data from clipboard.  If no supported flavor is found, reset the
    // toolbars for the current selection and wait for the next command.
    Transferable content = clipboard.getContents(null);
    // An empty clipboard returns at once, without the toolbar refresh that the other paths do.
    if (content == null) return;

    // Transferables without flavors are pasted as page objects.
    if (content.getTransferDataFlavors().length == 0)
      commander.doPasteMBObject(offset);

    // The root pane is handed to importData as the target component.
    JRootPane root = app.getFrame().getRootPane();
    // ImageTransferHandler picks the preferred flavor from those offered; null means none of them
    // is supported.
    DataFlavor flavor = ImageTransferHandler.getBestSupportedFlavor(content.getTransferDataFlavors());
    if (flavor == null) {
      app.setToolbarsForSelection();
      return;
    }

    //Files and images go straight to the canvas.
    if (flavor.equals(DataFlavor.javaFileListFlavor) || flavor.equals(DataFlavor.imageFlavor)) 
      app.getCanvas().getTransferHandler().importData(root, content);
    else if (flavor.equals(DataFlavor.stringFlavor)) {
      //If the user is editing a text object, paste the text in, otherwise create objects.
      try {
        String s = (String) content.getTransferData(DataFlavor.stringFlavor);
        // This string is only a marker built from the application name plus " Page Object". The
        // objects themselves sit in commander.clip, which is pasted only when it is not empty.
        if (s != null && s.equals(Res.get("AppName") + " Page Object")) {
          if (!commander.clip.isEmpty())  commander.doPasteMBObject(offset);
        } else {
          boolean pasteEditText = false;
          List <PageObject> sel = app.getCanvas().getSelectedObjects();
          // Each selected text object in editing mode receives the paste and is marked modified,
          // so several editing objects would each get the text.
          for (int i = 0; sel != null && i < sel.size(); i++) {
            PageObject obj = sel.get(i);
            if (obj instanceof TextObject) {
              if (((TextObject) obj).isEditing()) {
                pasteEditText = true;
                ((TextObject) obj).getTextEditor().paste();
                obj.modified = true;
              }
            }
          }
          // Plain text with nothing being edited is imported as new canvas content by the same
          // handler used for files and images.
          if (!pasteEditText) {
            app.getCanvas().getTransferHandler().importData(root, content);	    	
          }
        }
        
      } catch (IOException e) {
        // Read failures and a string flavor that is no longer available are reported against the
        // main frame, and the toolbar refresh below still runs.
        ErrorHandler.handleError(e, app.getFrame());
      } catch (UnsupportedFlavorException ufe) {
        ErrorHandler.handleError(ufe, app.getFrame());
      }
    }
    
    
    app.setToolbarsForSelection();
  }
}
