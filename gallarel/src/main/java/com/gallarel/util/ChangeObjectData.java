/*
 * Carries one canvas change: an action plus the single payload its constructor takes (a target
 * rectangle, a page object or a rotation), with the other payloads left null or 0.
 */
package com.gallarel.util;

import com.gallarel.model.PageObject;

import java.awt.Rectangle;

public class ChangeObjectData
{
    public static enum Action {MOVE, RESIZE, SUCKUP, ROTATE};
    
    public PageObject object;
    public Action action;
    public Rectangle newRect;
    public int rotation = 0;
    
    public ChangeObjectData(Rectangle newRect, Action action)
    {
        this.newRect = newRect;
        this.action = action;
    }
    
    public ChangeObjectData(PageObject object, Action action)
    {
        this.object = object;
        this.action = action;
    }

    public ChangeObjectData(int rot, Action action)
    {
        rotation = rot;
        this.action = action;
    }
}
