package com.gallarel.net;

import java.net.HttpCookie;
import java.net.URI;

/**
 * A cookie set by a server, with the URI of the response that set it. The Set-Cookie header is
 * parsed by java.net.HttpCookie; without a Domain the cookie goes back to the same host only, and
 * without a Path to the directory of the URI it came from.
 */
public class Cookie {
	private URI uri;
	private HttpCookie cookie;

	/**
	 * @param uri the URI of the response
	 * @param header the value of one Set-Cookie header
	 */
	public Cookie(URI uri, String header) {
		this.uri = uri;
		// One Set-Cookie header holds one cookie.
		cookie = HttpCookie.parse(header).get(0);
	}

	public String getName() {
		return cookie.getName();
	}

	public String getValue() {
		return cookie.getValue();
	}

	public URI getURI() {
		return uri;
	}

	public boolean hasExpired() {
		return cookie.hasExpired();
	}

	/**
	 * True if the cookie is to be sent with a request to the given URI: the host matches the
	 * cookie's domain (or is the host that set it), the path lies under the cookie's path, and a
	 * secure cookie only goes over https.
	 */
	public boolean matches(URI requestUri) {
		String host = requestUri.getHost();
		if (host == null) {
			return false;
		}
		String domain = cookie.getDomain();
		if (domain != null) {
			if (!HttpCookie.domainMatches(domain, host)) {
				return false;
			}
		}
		else if (!host.equalsIgnoreCase(uri.getHost())) {
			return false;
		}

		if (cookie.getSecure() && !"https".equalsIgnoreCase(requestUri.getScheme())) {
			return false;
		}

		String path = cookie.getPath();
		if (path == null) {
			path = defaultPath(uri.getPath());
		}
		String requestPath = requestUri.getPath();
		if (requestPath == null || requestPath.length() == 0) {
			requestPath = "/";
		}
		if (!requestPath.startsWith(path)) {
			return false;
		}
		// "/docs" covers "/docs" and "/docs/..." but not "/docsets"
		return requestPath.length() == path.length() || path.endsWith("/") || requestPath.charAt(path.length()) == '/';
	}

	/**
	 * The directory part of the path the cookie came from, "/" at the top.
	 */
	private static String defaultPath(String path) {
		if (path == null || !path.startsWith("/")) {
			return "/";
		}
		int last = path.lastIndexOf('/');
		return (last <= 0) ? "/" : path.substring(0, last);
	}

	/**
	 * The cookie as it is sent back in a Cookie request header: name=value.
	 */
	@Override
	public String toString() {
		return cookie.getName() + "=" + cookie.getValue();
	}
}
