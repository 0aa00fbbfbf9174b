package com.gallarel.math;

/**
 * This interface provides a simple way to manage mathematical functions,
 * which accept a double and output a double.
 * 
 */
public interface Equation {

	/**
	 * Computes the mathematical function,
	 * 
	 * @param x
	 * @return the function value at x
	 */
	public double compute(double x);
}
