/*
 * Marks music edit panels as ccControlsInterface types without adding methods.
 */
package com.gallarel.framework.ui.ccControls;

public interface MusicEditInterface extends ccControlsInterface
{

}
