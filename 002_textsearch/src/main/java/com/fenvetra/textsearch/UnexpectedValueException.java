/*
 * An IllegalArgumentException that keeps the name of the field that got a bad value, for example
 * the message Unexpected value passed for field "title".
 */
package com.fenvetra.textsearch;

public class UnexpectedValueException extends IllegalArgumentException {
	private static final long serialVersionUID = 1L;
	private final String fieldName;

	UnexpectedValueException(String fieldName, Throwable cause) {
		super("Unexpected value passed for field \"" + fieldName + '"', cause);
		this.fieldName = fieldName;
	}

	public String getFieldName() {
		return this.fieldName;
	}
	
}
