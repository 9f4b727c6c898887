/*
 * Unchecked exception with an optional message; the no-argument constructor passes an empty
 * string.
 */
package org.priritra.fs.exception;

public class InvalidArchiveException extends RuntimeException {
	public InvalidArchiveException() {
		this("");
	}
	public InvalidArchiveException(String msg) {
		super(msg);
	}
}
