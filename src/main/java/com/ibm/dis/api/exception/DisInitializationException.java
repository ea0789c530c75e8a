package com.ibm.dis.api.exception;

/**
 * Exception thrown whenever we have an error when initializing the services.
 */
public class DisInitializationException extends DisException {

	/**
	 * Subclass of the checked DisException, so a catch of DisException also catches it. The fixed
	 * serialVersionUID keeps serialized instances compatible between builds.
	 */
	private static final long serialVersionUID = -8205952813789855527L;

	/**
	 * Default constructor.
	 */
	public DisInitializationException() {
	}

	/**
	 * Creates a new {@link DisInitializationException} instance with the given
	 * error message obtained from the method
	 * {@link Throwable#getLocalizedMessage()}.
	 * 
	 * @param message
	 *            the error message obtained from the method
	 *            {@link Throwable#getLocalizedMessage()}
	 * @param cause
	 *            a {@link Throwable} instance that is the cause of this
	 *            throwable.
	 */
	public DisInitializationException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Creates a new {@link DisInitializationException} instance with the given
	 * error message obtained from the method
	 * {@link Throwable#getLocalizedMessage()}.
	 * 
	 * @param message
	 *            the error message obtained from the method
	 *            {@link Throwable#getLocalizedMessage()}
	 */
	public DisInitializationException(String message) {
		super(message);
	}

	/**
	 * Creates a new {@link DisInitializationException} instance with the cause
	 * as a {@link Throwable} instance.
	 * 
	 * @param cause
	 *            a {@link Throwable} instance that is the cause of this
	 *            throwable.
	 */
	public DisInitializationException(Throwable cause) {
		// Without a message argument, getMessage() returns the cause's toString(), or null when
		// the cause is null.
		super(cause);
	}

}
