package com.gallarel.model;

/** 
 * CounterIncrementer increments the counter of its owner by one when run.
 *
 */

final class CounterIncrementer implements Runnable
{
    private ProjectUtils.CounterHolder owner;

    /**
     * CounterIncrementer
     */
    CounterIncrementer(ProjectUtils.CounterHolder owner)
    {
        this.owner = owner;
    }

    /**
     * increment the owner's counter
     */
    public final void run() 
    {
        // Each run adds exactly one, by reading the value and then writing it back.
        owner.counter.setValue(owner.counter.getValue() + 1);
    }
}
