package org.priritra.fs.exception;

/**
 * Unchecked; thrown when an index id falls outside the file system's slot array or names an
 * empty slot.
 */
public class InvalidIndexException extends RuntimeException {
	public InvalidIndexException() {
		this("");
	}
	public InvalidIndexException(String msg) {
		super(msg);
	}
}
