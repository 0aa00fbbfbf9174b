package com.gallarel.model.image;

/**
 * Holds a table of 101 random numbers between 0 and 1, generated when the
 * class initializes.
 */


public class RandomIntGenerator {

	private static int tableSize = 101;
	private static double[] randomValues = new double[tableSize];

	/*
	 * Fill the table with random values
	 */
static {
		// Filled once when the class loads and shared by all instances. Each value is in [0, 1).
		for(int i = 0; i < tableSize; i++)
		{
			randomValues[i] = Math.random();
		}
	}

	
	public RandomIntGenerator(int low, int high)
	{
	}

}
