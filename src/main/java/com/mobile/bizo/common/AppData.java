/*
 * Declares AppData with a nested Type enum whose only constant is MARKET.
 */
package com.mobile.bizo.common;

public class AppData {
	/**
	 * Where an app ad leads; config entries name it in their "type" value.
	 */
	public enum Type {
		MARKET
	}
}
