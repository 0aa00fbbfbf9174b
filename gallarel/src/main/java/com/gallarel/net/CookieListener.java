/*
 * Callback invoked with a CookieEvent when a cookie is cached.
 */
package com.gallarel.net;

import java.util.EventListener;

public interface CookieListener extends EventListener {
	public void cookieAdded(CookieEvent evt);  	
}
