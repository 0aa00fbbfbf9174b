package com.gallarel.renderer;

/**
 * <code>RenderException</code> is thrown when an exception occurs during
 * rendering.
 *
 */
public class RenderException extends RuntimeException {
	
	/**
	 * Instantiates a new render exception.
	 * 
	 * @param msg the msg
	 */
	public RenderException(String msg) {
		// Extends RuntimeException, so it passes through methods that declare no checked
		// exceptions.
		super(msg);
	}
	
	/**
	 * Instantiates a new render exception.
	 * 
	 * @param msg the msg
	 * @param cause the cause
	 */
	public RenderException(String msg, Throwable cause) {
		super(msg, cause);
	}
	
	/**
	 * Instantiates a new render exception.
	 * 
	 * @param cause the cause
	 */
	public RenderException(Throwable cause) {
		super(cause);
	}
}
