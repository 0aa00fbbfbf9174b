package com.gallarel.framework.ui.ccControls;

/**
 * ShareAlbumInterface.java, the interface of the share controls.
 */
public interface ShareAlbumInterface extends ccControlsInterface
{

}
