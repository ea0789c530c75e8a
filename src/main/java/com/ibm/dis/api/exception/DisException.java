package com.ibm.dis.api.exception;

/**
 * General exception thrown by the IBM Tivoli Data Integration toolkit.
 */
public class DisException extends Exception {

	/**
	 * Checked base type of DisInitializationException and DisRegistrationException, so catching it
	 * catches both. The fixed serialVersionUID keeps serialized instances compatible between
	 * builds.
	 */
	private static final long serialVersionUID = -7472882601194945879L;

	/**
	 * Default constructor.
	 */
	public DisException() {
	}

	/**
	 * Creates a new {@link DisException} instance with the given error message
	 * obtained from the method {@link Throwable#getLocalizedMessage()}.
	 * 
	 * @param message
	 *            the error message obtained from the method
	 *            {@link Throwable#getLocalizedMessage()}
	 * @param cause
	 *            a {@link Throwable} instance that is the cause of this
	 *            throwable.
	 */
	public DisException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Creates a new {@link DisException} instance with the given error message
	 * obtained from the method {@link Throwable#getLocalizedMessage()}.
	 * 
	 * @param message
	 *            the error message obtained from the method
	 *            {@link Throwable#getLocalizedMessage()}
	 */
	public DisException(String message) {
		super(message);
	}

	/**
	 * Creates a new {@link DisException} instance with the cause as a
	 * {@link Throwable} instance.
	 * 
	 * @param cause
	 *            a {@link Throwable} instance that is the cause of this
	 *            throwable.
	 */
	public DisException(Throwable cause) {
		// The message becomes the cause's toString(), or null for a null cause.
		// forEachTypeAttribute wraps any Throwable this way, so its text comes from here.
		super(cause);
	}

}
