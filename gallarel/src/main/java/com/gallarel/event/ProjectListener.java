/*
 * Callback interface through which project listeners receive each ProjectEvent.
 */
package com.gallarel.event;

import java.util.EventListener;

public interface ProjectListener extends EventListener
{
	void projectAction(ProjectEvent e);
}
