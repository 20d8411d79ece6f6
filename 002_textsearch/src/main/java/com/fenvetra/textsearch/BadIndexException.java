package com.fenvetra.textsearch;

import java.nio.file.Path;

/**
 * Thrown to indicate that an existing directory is corrupt
 * 
 *
 */
public class BadIndexException extends MessageException {
	/**
	 * The serialized form of this exception is not versioned beyond this fixed value.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Constructs an Exception to indicate that a directory is corrupt.
	 * @param cause the underlying exception that occurred
	 * @param path the path to the corrupt directory
	 */
	public BadIndexException(Exception cause, String path) {
		super(cause, "TextSearch", "badind", path);
	}
	
	/**
	 * Constructs an Exception to indicate that a directory is corrupt.
	 * @param cause the underlying exception that occurred
	 * @param path the path to the corrupt directory
	 */
	public BadIndexException(Exception cause, Path path) {
		// Delegates so the stored argument is always the path's string form, whichever constructor
		// is used.
		this(cause, path.toString());
	}
	
	/**
	 * @return the path to the corrupt directory
	 */
	public String getPath() {
		return args[0];
	}

	@Override
	public String getMessage() {
		// Replaces the superclass message so the text always names the corrupt path.
		return "Index " + getPath() + " is corrupt";
	}
}
