/*
 * A checked IOException subtype that carries only a message, so IOException handlers also catch
 * it.
 */
package com.mobile.bizo.common;

import java.io.IOException;

/**
 * Thrown when a bitmap's data can't be had.
 */
public class NotAvailableException extends IOException {
	private static final long serialVersionUID = 1L;

	public NotAvailableException(String message) {
		super(message);
	}
}
