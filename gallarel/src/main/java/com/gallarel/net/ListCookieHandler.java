/*
 * Acts as a CookieHandler that reads Set-Cookie response headers in put and adds matching cookies
 * to requests in get. Only PHPSESSID and TOKEN cookies are kept, all in one shared list.
 * Notification is one-shot: after setAddNotify(true), the next cookie added fires every
 * CookieListener and then clears the flag.
 */
package com.gallarel.net;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.event.EventListenerList;

import org.apache.log4j.Logger;

/**
 * The ListCookieHandler stores the cookies in a list to be
 * accessed by the application.
 */
public class ListCookieHandler extends CookieHandler {

	private List<Cookie> cache = new LinkedList<Cookie>();
	protected EventListenerList listenerList = new EventListenerList();
	private boolean notify=false;
	static Logger logger = Logger.getLogger(ListCookieHandler.class);
	
	@Override
	public void put(URI uri, Map<String, List<String>> responseHeaders)
			throws IOException {
		logger.debug("Cookie URI: " + uri);
		// When there is no Set-Cookie header, the cache is left unchanged.
		List<String> setCookieList = responseHeaders.get("Set-Cookie");

		if (setCookieList != null) {
			for (String item : setCookieList) {
				Cookie cookie = new Cookie(uri, item);
				boolean bExists = false;
				/*
				 * A PHPSESSID cookie for the same URI is kept and the
				 * new duplicate is not added.
				 */
				for (Cookie existingCookie : cache) {
					if (cookie.getName().equals(existingCookie.getName())) {
						// A TOKEN cookie replaces an existing one whenever both URI paths contain
						// "authentication", even if the URIs differ.
						if (cookie.getName().contentEquals("TOKEN")
								&& cookie.getURI().getPath().contains("authentication")
								&& existingCookie.getURI().getPath().contains("authentication"))
							cache.remove(existingCookie);	
						else if (cookie.getURI().equals(existingCookie.getURI()))
						{
							// Otherwise a same-named cookie from the identical URI is removed, so
							// the new one takes its place.
							if (!cookie.getName().contentEquals("PHPSESSID"))
								cache.remove(existingCookie);
							else
								bExists = true;
						}
							// Scanning stops at the first cookie with the same name. This also
							// keeps the for-each iterator from advancing after a removal.
							break;
					}
		
				}

				if (!bExists) {
					// only add PHPSESSID's and TOKEN
					if (cookie.getName().compareTo("PHPSESSID") == 0 || cookie.getName().contentEquals("TOKEN")) {
						logger.debug("Adding " + cookie.getName() + " cookie to cache...");
						cache.add(cookie);
						// The flag is reset after one notification, so later additions stay silent
						// until setAddNotify(true) is called again.
						if (notify){
							notifyListeners(cookie);
							setAddNotify(false);
						}
					}

				}
			}
		}		
		logger.debug("Cookie cache: " + cache);
	}

	@Override
	public Map<String, List<String>> get(URI uri,
			Map<String, List<String>> requestHeaders) throws IOException {
		
		StringBuilder cookies = new StringBuilder();
		// An explicit iterator is used so expired cookies can be deleted from the cache while it
		// is being walked.
		for (Iterator<Cookie> it = cache.iterator(); it.hasNext();) {
			Cookie cookie = it.next();
			if (cookie.hasExpired())
				it.remove();
			else if (cookie.matches(uri)) {
				if (cookies.length() > 0) 
					cookies.append("; ");
				cookies.append(cookie.toString());
			}
		}

		// The caller's headers are copied, and a Cookie header is added only when at least one
		// cookie matched.
		Map<String, List<String>> cookieMap = new HashMap<String, List<String>>(
				requestHeaders);
		if (cookies.length() > 0) {
			List<String> list = Collections.singletonList(cookies.toString());
			cookieMap.put("Cookie", list);
		}
		logger.debug("Cookies: " + cookieMap);

		return Collections.unmodifiableMap(cookieMap);
	}
	
	public void setAddNotify(boolean pNotify)
	{	
		notify=pNotify;
	}

	/**
	 * Returns the live cache itself, so callers see later changes and can modify it.
	 */
	public List<Cookie> getCookies(){
		return cache;
	}
	
    public void addCookieListener(CookieListener cookieListener) {
        listenerList.add(CookieListener.class, cookieListener);
    }

    public void removeCookieListener(CookieListener cookieListener) {
        listenerList.remove(CookieListener.class, cookieListener);
    }
	
    private void notifyListeners(Cookie cookie) {
        CookieListener[] listeners = listenerList.getListeners(CookieListener.class);
        for (int i = 0; i < listeners.length; i++) {
        	// Each listener receives its own new CookieEvent for the same cookie.
        	listeners[i].cookieAdded(new CookieEvent(cookie));
        }  
    }
}
