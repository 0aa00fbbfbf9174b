/*
 * Single-method callback carrying a unit of work, passed to RunProcessWithWaitDialog in
 * QuickTimeUtils.
 */
package com.gallarel.util;

public interface RunProcess
{
	public void runThisProcess();
}
