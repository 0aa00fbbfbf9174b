/*
 * Holds a position, name and path as package-private fields that are read and written directly.
 */
package com.gallarel.dlog;

final class RestoreXmlEntry
{
	int position;

	String name;

	String path;
}
