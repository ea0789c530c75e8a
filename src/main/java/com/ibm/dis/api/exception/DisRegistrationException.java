package com.ibm.dis.api.exception;

/**
 * Exception thrown whenever we get an error during registration.
 */
public class DisRegistrationException extends DisException {

	/**
	 * Checked type declared by the IDisRegistrationClient methods. TaskPersistenceManager wraps
	 * SQLException and NrsApiException in it. The fixed serialVersionUID keeps serialized
	 * instances compatible.
	 */
	private static final long serialVersionUID = -4216034157206528478L;

	/**
	 * Default constructor.
	 */
	public DisRegistrationException() {
	}

	/**
	 * Creates a new {@link DisRegistrationException} instance with the given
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
	public DisRegistrationException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Creates a new {@link DisRegistrationException} instance with the given
	 * error message obtained from the method
	 * {@link Throwable#getLocalizedMessage()}.
	 * 
	 * @param message
	 *            the error message obtained from the method
	 *            {@link Throwable#getLocalizedMessage()}
	 */
	public DisRegistrationException(String message) {
		super(message);
	}

	/**
	 * Creates a new {@link DisRegistrationException} instance with the cause as
	 * a {@link Throwable} instance.
	 * 
	 * @param cause
	 *            a {@link Throwable} instance that is the cause of this
	 *            throwable.
	 */
	public DisRegistrationException(Throwable cause) {
		// TaskPersistenceManager uses this to wrap SQLException, so the message is the cause's
		// toString().
		super(cause);
	}

}
