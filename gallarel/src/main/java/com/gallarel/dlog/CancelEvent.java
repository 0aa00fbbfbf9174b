/*
 * Event carrying the source of a cancel request; CDBurner expects a ProgressDialog there.
 */
package com.gallarel.dlog;

import java.util.EventObject;

public class CancelEvent extends EventObject {

	public CancelEvent(Object source) {
		super(source);
	}

}
