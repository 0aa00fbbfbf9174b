package com.gallarel.math;

/**
 * Base class of the equations; each subclass computes its own function.
 */
public abstract class AbstractEquation implements Equation {
}
