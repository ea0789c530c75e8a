package com.ibm.dis.api.exception;

/**
 * Exception thrown whenever we get a new error. This is a runtime exception
 * rather than an exception so the developers do not have to catch it.
 */
public class DisRuntimeException extends RuntimeException {

	/**
	 * Extends RuntimeException, so neither this nor CdmVersionException has to be declared or
	 * caught. The fixed serialVersionUID keeps serialized instances compatible between builds.
	 */
	private static final long serialVersionUID = 7407205949894686275L;

	/**
	 * Default constructor.
	 */
	public DisRuntimeException() {
	}

	/**
	 * Creates a new {@link DisRuntimeException} instance with the given error message
	 * obtained from the method {@link Throwable#getLocalizedMessage()}.
	 * 
	 * @param message
	 *            the error message obtained from the method
	 *            {@link Throwable#getLocalizedMessage()}
	 * @param cause
	 *            a {@link Throwable} instance that is the cause of this
	 *            throwable.
	 */
	public DisRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Creates a new {@link DisRuntimeException} instance with the given error message
	 * obtained from the method {@link Throwable#getLocalizedMessage()}.
	 * 
	 * @param message
	 *            the error message obtained from the method
	 *            {@link Throwable#getLocalizedMessage()}
	 */
	public DisRuntimeException(String message) {
		super(message);
	}

	/**
	 * Creates a new {@link DisRuntimeException} instance with the cause as a
	 * {@link Throwable} instance.
	 * 
	 * @param cause
	 *            a {@link Throwable} instance that is the cause of this
	 *            throwable.
	 */
	public DisRuntimeException(Throwable cause) {
		// With only a cause, getMessage() returns the cause's toString(), or null for a null
		// cause.
		super(cause);
	}

}
