/*
 * Event whose source is the Cookie just added to a cookie cache.
 */
package com.gallarel.net;

import java.util.EventObject;

@SuppressWarnings("serial")
public class CookieEvent extends EventObject {

	public CookieEvent(Cookie source) {
		super(source);
	}
}
