package com.gallarel.model;

/** 
 * CounterIncrementer increments the progress bar of its owner by one when run.
 *
 */

final class CounterIncrementer implements Runnable
{
    private ProjectUtils.CopySVObjectsStatusDlg owner;

    /**
     * CounterIncrementer
     */
    CounterIncrementer(ProjectUtils.CopySVObjectsStatusDlg owner)
    {
        this.owner = owner;
    }

    /**
     * increment the owner's counter
     */
    public final void run() 
    {
        // Each run adds exactly one, by reading the value and then writing it back.
        owner.progressBar.setValue(owner.progressBar.getValue() + 1);
    }
}
