package com.welrania.utils;

/**
 * Carries an I/O failure (or another failure met while reading or writing) as an unchecked
 * exception, so readers and writers need no throws clause.
 */
public class UncheckedIOException extends RuntimeException {

	/**
	 * RuntimeException is Serializable; a fixed id keeps the serialized form stable.
	 */
	private static final long serialVersionUID = 1L;

	public UncheckedIOException(final Throwable cause) {
		super(cause);
	}

	public UncheckedIOException(final String message, final Throwable cause) {
		super(message, cause);
	}

}
