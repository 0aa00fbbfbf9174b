/*
 * Marks album-check panels; adds no methods to ccControlsInterface.
 */
package com.gallarel.framework.ui.ccControls;

public interface CheckAlbumInterface extends ccControlsInterface
{
}
