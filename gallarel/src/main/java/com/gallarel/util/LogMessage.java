/*
 * Collects a name and three lists of text lines (required fixes, optional fixes and links) and
 * renders them in one of two ways. The plain form joins only the required lines with <br>. The
 * HTML form has a bold heading and one bulleted section per non-empty list. Callers append lines
 * first, then use the has* checks or render.
 */
package com.gallarel.util;

import java.util.ArrayList;
import java.util.List;

public class LogMessage {

	private String name;

	private final List<String> messages = new ArrayList<String>();

	private final List<String> optionals = new ArrayList<String>();

	private final List<String> links = new ArrayList<String>();

	public void appendToMessage(String message) {
		messages.add(message);
	}

	public void appendOptional(String optional) {
		optionals.add(optional);
	}

	public void appendLink(String link) {
		links.add(link);
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public boolean hasRequired() {
		return messages.size() > 0;
	}

	public boolean hasOptional() {
		return optionals.size() > 0;
	}

	public boolean hasLinks() {
		return links.size() > 0;
	}

	public boolean hasMessages() {
		return hasRequired() || hasOptional() || hasLinks();
	}

	@Override
	public String toString() {

		// Only the required list is used here, so optionals and links are ignored, and the result
		// is null rather than "" when that list is empty. Example: ["a","b"] gives "a<br>b".
		if (messages.size() > 0) {

			StringBuilder builder = new StringBuilder("");

			for (int i = 0; i < messages.size(); i++) {
				// The separator depends on the text built so far, so an empty first entry adds no
				// break: ["", "b"] gives "b".
				if (builder.length() > 0) {
					builder.append("<br>");
				}
				builder.append(messages.get(i));
			}
			return builder.toString();
		} else {
			return null;
		}
	}

	public String toHtml() {

		StringBuilder htmlText = new StringBuilder("");

		// With all three lists empty the result is ""; a null name is appended as the text "null".
		if (hasMessages()) {
			htmlText.append("<FONT SIZE=+2><B>" + getName() + "</B></FONT><BR>");
		}

		if (hasRequired()) {
			htmlText.append("<font color=#800B06><B>Required Fix</B></font>");
			htmlText.append("<ul>");

			for (int i = 0; i < messages.size(); i++) {
				// Entries are appended unescaped and each <li> is left unclosed.
				htmlText.append("<li>" + messages.get(i));
			}
			htmlText.append("</ul>");
		}

		if (hasOptional()) {
			htmlText.append("<font color=#0E2F66><B>Optional Fix</B></font>");
			htmlText.append("<ul>");

			for (int i = 0; i < optionals.size(); i++) {
				htmlText.append("<li>" + optionals.get(i));
			}
			htmlText.append("</ul>");
		}

		if (hasLinks()) {
			htmlText.append(Res.get("PleaseCheckLinkMsg"));
			htmlText.append("<ul>");

			for (int i = 0; i < links.size(); i++) {
				htmlText.append("<li>" + links.get(i));
			}
			htmlText.append("</ul>");
		}

		return htmlText.toString();
	}
}
