/*
 * Holds one point and a drag flag for observers, notifying them after each set or clear; both
 * coordinates at Integer.MIN_VALUE mean no point is set.
 */
package com.gallarel.framework.ui;

import java.util.Observable;

public class PointModel extends Observable {
	private int x = Integer.MIN_VALUE;
	private int y = Integer.MIN_VALUE;
	private boolean drag = false;

	public void setPoint(int x, int y) {
		setPoint(x, y, false);
	}

	public void setPoint(int x, int y, boolean drag) {
		this.x = x;
		this.y = y;
		this.drag = drag;
		setChanged();
		notifyObservers();
	}

	/**
	 * Leaves the drag flag as it was.
	 */
	public void clearPoint() {
		this.x = Integer.MIN_VALUE;
		this.y = Integer.MIN_VALUE;
		setChanged();
		notifyObservers();
	}

	public int getX() {
		return this.x;
	}

	public int getY() {
		return this.y;
	}

	public boolean getDrag() {
		return this.drag;
	}
}
