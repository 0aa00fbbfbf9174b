package com.gallarel.util;

/***
 * Interface through which a parser reports its progress.
 **/
public interface ParseProgressInterface {

	/***
	 * This method is used to report the progress of the corresponding parser doing the conversion.
	 * 
	 * @param body
	 *            - describes the task the parser was performing at the specified level.
	 * @param level
	 *            - the progression level of the parse job.
	 **/
	public void parseProgress(String body, int level);

}
