/*
 * Base-2 logarithm by change of base: log2(8) comes to about 3.
 */
package com.mobile.bizo.common;

public class Util {
	public static double log2(double value) {
		return Math.log(value) / Math.log(2);
	}
}
