/*
 * Callback interface for receiving RenderEvents from a renderer.
 */
package com.gallarel.event;

import java.util.EventListener;

public interface RenderListener extends EventListener
{
	abstract void renderAction(RenderEvent e);
}
