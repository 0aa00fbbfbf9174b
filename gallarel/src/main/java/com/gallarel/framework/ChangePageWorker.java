package com.gallarel.framework;

import com.gallarel.util.SwingWorkerVariant;

import java.awt.Component;

import javax.swing.event.ListSelectionEvent;

final class ChangePageWorker extends SwingWorkerVariant
{
  private ListSelectionEvent listEvent;
  
  private PageTable pageTable;
  
  ChangePageWorker(PageTable table, Component component, ListSelectionEvent event)
  {
    super(component);
    pageTable = table;
    listEvent = event;
  }
  
  /**
   * Runs the page change. The listener's changingPage is cleared only later, in doUIUpdateLogic.
   */
  protected final void doNonUILogic() throws RuntimeException
  {
    PageTable.logger.debug("Change page worker running...");
    Builder.mainDialog.changeCanvasPage();
    int selectedIndex = pageTable.getSelectedIndex();
    int target = -1;
    
    // The event reports the changed range by its two ends. Whichever end is not the current
    // selection is treated as the page whose image is refreshed.
    if(selectedIndex == listEvent.getFirstIndex()) {
    	target = listEvent.getLastIndex();
    } else {
    	target = listEvent.getFirstIndex();
    }

    // An end index can lie beyond the current pages list. In that case it is skipped.
    if(target < pageTable.listModel.size()) {
    	pageTable.updatePageImage(target);
    }

    PageTable.logger.debug("Change page worker ending.");
}
  
  protected final void doUIUpdateLogic() throws RuntimeException
  {
    MainDialog mainDialog = Builder.mainDialog;
    mainDialog.showWaitMessage(false, null, null);
    mainDialog.getWaitPane().setSize(0, 0);
    // Clearing changingPage after hiding the wait pane marks the page change as finished.
    pageTable.listener.changingPage = false;
  }
}
