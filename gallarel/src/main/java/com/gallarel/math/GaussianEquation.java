/*
 * Computes the bell curve exp(-x²/(4σ²)), scaled so that its value at x = 0 is 1 and clamped to
 * [-1, 1].
 */
package com.gallarel.math;

public class GaussianEquation extends AbstractEquation {
	private double sigma;
	private double peak;
	private double normalizer;
	private double expDivisor;
	
	public GaussianEquation(double sigmaVal) {
		setSigma(sigmaVal);
	}

	public void setSigma(double sigmaVal) {
		sigma = sigmaVal;
		peak = 1.0;
		normalize();
		// The first pass gives sqrt(2π)/σ at zero, and dividing by that peak sets normalizer to
		// exactly 1.
		peak = evaluate(0.0);
		normalize();
	}
	
	private void normalize() {
		normalizer = Math.sqrt(2 * Math.PI) / sigma / peak;
		expDivisor = 4 * sigma * sigma;
	}
	
	public double compute(double x) {
		double value = evaluate(x);
		if (value > 1.0) value = 1.0;
		if (value < -1.0) value = -1.0;
		return(value);
	}

	private double evaluate(double x) {
		// With sigma 1 and x 2, this gives exp(-4/4), about 0.368.
		return(normalizer * Math.exp(-x*x / expDivisor));
	}
}
