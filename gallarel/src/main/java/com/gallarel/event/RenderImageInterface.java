/*
 * Contract for renderers that report progress to a progress dialog and notify registered
 * RenderListeners.
 */
package com.gallarel.event;

import com.gallarel.dlog.ProgressDialogInterface;

public interface RenderImageInterface 
{
	public void setProgressDialogInterface(ProgressDialogInterface pProgressDialog);
	public void addRenderListener(RenderListener listener);
	public void removeRenderListener(RenderListener listener);
}
