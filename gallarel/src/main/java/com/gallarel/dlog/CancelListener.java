/*
 * Callback through which a progress dialog reports a user's cancel request.
 */
package com.gallarel.dlog;

import java.util.EventListener;

public interface CancelListener extends EventListener {
	public void cancelRequest(CancelEvent pEvent);
}
