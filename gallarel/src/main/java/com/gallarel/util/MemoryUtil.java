/*
 * Static helpers read JVM heap figures from Runtime, some after requesting a garbage collection,
 * and format start and end readings as a report in megabytes.
 */
package com.gallarel.util;

import java.text.DecimalFormat;
import java.text.MessageFormat;

public class MemoryUtil {

	private final static DecimalFormat decimalFormat = new DecimalFormat("#0.00");

	private static final String reportPattern = "\nMemory used at start: {0} MB\n" + "Memory free at start: {1} MB\n"
			+ "Memory used at end: {2} MB\n" + "Memory free at end: {3} MB\n";

	public static long getUsedMemory() {
		// A collection is requested before each read, so this is slower than getSystemMemory;
		// total and free are still read at different moments.
		gc();
		long totalMemory = Runtime.getRuntime().totalMemory();
		gc();
		long freeMemory = Runtime.getRuntime().freeMemory();
		return totalMemory - freeMemory;
	}

	public static long getTotalMemory() {
		return Runtime.getRuntime().totalMemory();
	}

	public static long getFreeMemory() {
		return Runtime.getRuntime().freeMemory();
	}

	public static long getSystemMemory() {
		return getTotalMemory() - getFreeMemory();
	}

	public static void gc() {
		try {
			System.gc();
			// The 50 ms pause comes before finalization runs, and an interrupt is swallowed
			// silently.
			Thread.sleep(50);
			System.runFinalization();
		} catch (InterruptedException e) {
		} catch (Exception e) {
			ErrorHandler.handleError(e);
		}
	}

	public static String getFormattedResults(long startMemoryUsed, long startMemoryFree, long endMemoryUsed,
			long endMemoryFree) {

		String s;

		// DecimalFormat is not thread-safe, so access to the shared instance is synchronized
		synchronized (decimalFormat) {
			// Byte counts are divided by 1024 twice and given two decimals, so 5242880 becomes
			// "5.00" in the matching {n} slot.
			s = MessageFormat.format(reportPattern, decimalFormat.format(startMemoryUsed / 1024.0 / 1024.0),
					decimalFormat.format(startMemoryFree / 1024.0 / 1024.0),
					decimalFormat.format(endMemoryUsed / 1024.0 / 1024.0),
					decimalFormat.format(endMemoryFree / 1024.0 / 1024.0));
		}
		return s;
	}
}
