package com.gallarel.util;

import java.util.Comparator;

/**
 * Orders dotted version strings part by part, numbers by value: "2.10" comes after "2.9", and a
 * missing part counts as 0, so "3" equals "3.0". A null version (an album saved before versions
 * were written) comes before every other.
 */
public class VersionStringComparator implements Comparator<String>
{
	public int compare(String v1, String v2)
	{
		if (v1 == null || v2 == null)
			return v1 == null ? (v2 == null ? 0 : -1) : 1;

		String[] parts1 = v1.trim().split("\\.");
		String[] parts2 = v2.trim().split("\\.");
		int n = Math.max(parts1.length, parts2.length);
		for (int i = 0; i < n; i++)
		{
			String p1 = i < parts1.length ? parts1[i] : "0";
			String p2 = i < parts2.length ? parts2[i] : "0";
			int result = comparePart(p1, p2);
			if (result != 0)
				return result;
		}
		return 0;
	}

	/**
	 * The leading digits are compared as numbers, then what follows them as text, so "1b" comes
	 * after "1a" and before "2".
	 */
	private int comparePart(String p1, String p2)
	{
		int digits1 = leadingDigits(p1);
		int digits2 = leadingDigits(p2);
		long n1 = digits1 > 0 ? Long.parseLong(p1.substring(0, digits1)) : 0;
		long n2 = digits2 > 0 ? Long.parseLong(p2.substring(0, digits2)) : 0;
		if (n1 != n2)
			return n1 < n2 ? -1 : 1;
		return p1.substring(digits1).compareTo(p2.substring(digits2));
	}

	private int leadingDigits(String s)
	{
		int i = 0;
		// At most 18 digits, so the value fits a long.
		while (i < s.length() && i < 18 && Character.isDigit(s.charAt(i)))
			i++;
		return i;
	}
}
