package com.gallarel.book;

import java.awt.Frame;

/* Gives a book preview access to its parent frame and book viewers
 * without needing the whole frame. */

public interface FrameHolder
{
	public Frame getParentFrame();
	public BookViewer getLeftBV();
	public BookViewer getRightBV();
	public boolean isTwoPageSpread();
}
