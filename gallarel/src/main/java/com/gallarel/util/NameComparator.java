package com.gallarel.util;

import java.util.Comparator;

/**
 * Orders strings so a trailing number compares by value, giving "item2" before "item10". It
 * compares the default-charset bytes of toString(), so null arguments throw.
 */
public class NameComparator implements Comparator {

	private Boolean IgnoreCase;

	public NameComparator() {
		this(false);
	}

	public NameComparator(boolean caseInsensitive) {
		IgnoreCase = caseInsensitive;
	}

	public int compare(Object o1, Object o2) {
		if (IgnoreCase) {
			// Lowercases before encoding, and only in case-insensitive mode.
			byte[] bytes1 = o1.toString().toLowerCase().getBytes();
			byte[] bytes2 = o2.toString().toLowerCase().getBytes();
			return compare(bytes1, bytes1.length, bytes2, bytes2.length);
		} else {
			byte[] bytes1 = o1.toString().getBytes();
			byte[] bytes2 = o2.toString().getBytes();
			return compare(bytes1, bytes1.length, bytes2, bytes2.length);
		}
	}

	/**
	 * Numeric-wise string comparison method: the leading text is compared as in standard string comparison, and a
	 * trailing run of digits is compared by its numeric value.
	 */
	public static int compare(byte[] pBuffer1, int pLength1, byte[] pBuffer2, int pLength2) {
		int prefix1, prefix2, suffix1, suffix2;
		int i, j, k, result;

		// Finds where the trailing run of digits starts
		prefix1 = pLength1;
		while (prefix1-- != 0 && (k = pBuffer1[prefix1]) >= 0x30 && k <= 0x39);
		prefix1++;

		prefix2 = pLength2;
		while (prefix2-- != 0 && (k = pBuffer2[prefix2]) >= 0x30 && k <= 0x39);
		prefix2++;

		// Standard string comparison procedure
		for (i = 0, j = prefix1 < prefix2 ? prefix1 : prefix2; i != j && pBuffer1[i] == pBuffer2[i]; i++);
		// When one prefix begins the other, the shorter prefix sorts first, e.g. "ab1" before
		// "abc1".
		result = i == j ? prefix1 - prefix2 : pBuffer1[i] - pBuffer2[i];
		if (result != 0) {
			return result;
		}

		suffix1 = prefix1;
		// If the leading text is equal, it skips leading zeroes of the numbers
		i = pLength1 - 1;
		// Keeps at least one digit, so "a000" reads as 0.
		while (suffix1 < i && pBuffer1[suffix1] == 0x30)
			suffix1++;
		suffix2 = prefix2;
		i = pLength2 - 1;
		while (suffix2 < i && pBuffer2[suffix2] == 0x30)
			suffix2++;

		// Compares the trailing numbers by their values
		{
			// Fewer digits after the zeros sort first; equal digit counts compare digit by digit.
			result = (pLength1 - suffix1) - (pLength2 - suffix2);
			for (k = 0; result == 0 && suffix1 + k != pLength1; k++)
				result = pBuffer1[suffix1 + k] - pBuffer2[suffix2 + k];

			if (result == 0) {
				// Values and digits match, so fewer leading zeros sort first, e.g. "a7" before
				// "a007".
				return suffix1 - prefix1 - (suffix2 - prefix2);
			}
		}
		return result;
	}

}
