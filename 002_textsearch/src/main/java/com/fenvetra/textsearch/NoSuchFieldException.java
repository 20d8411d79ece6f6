package com.fenvetra.textsearch;

/**
 * Thrown when a field name is not part of the index's schema.
 */
public class NoSuchFieldException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NoSuchFieldException(String fieldName) {
		super("no such field: " + fieldName);
	}
}
