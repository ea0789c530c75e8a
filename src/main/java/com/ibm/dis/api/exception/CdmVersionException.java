package com.ibm.dis.api.exception;

/**
 * Exception thrown when the version of CDM is not supported.
 */
public class CdmVersionException extends DisRuntimeException {

	/**
	 * Unchecked, since it extends DisRuntimeException, so callers need not declare it. The fixed
	 * serialVersionUID keeps serialized instances readable between builds. Change it only to break
	 * that compatibility.
	 */
	private static final long serialVersionUID = -2993518195686477029L;

	/**
	 * Default constructor.
	 */
	public CdmVersionException() {
	}

	/**
	 * Creates a new {@link CdmVersionException} instance with the given error
	 * message obtained from the method
	 * {@link Throwable#getLocalizedMessage()}.
	 *
	 * @param message
	 *            the error message obtained from the method
	 *            {@link Throwable#getLocalizedMessage()}
	 * @param cause
	 *            a {@link Throwable} instance that is the cause of this
	 *            throwable.
	 */
	public CdmVersionException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Creates a new {@link CdmVersionException} instance with the given error
	 * message obtained from the method
	 * {@link Throwable#getLocalizedMessage()}.
	 *
	 * @param message
	 *            the error message obtained from the method
	 *            {@link Throwable#getLocalizedMessage()}
	 */
	public CdmVersionException(String message) {
		super(message);
	}

	/**
	 * Creates a new {@link CdmVersionException} instance with the cause as a
	 * {@link Throwable} instance.
	 *
	 * @param cause
	 *            a {@link Throwable} instance that is the cause of this
	 *            throwable.
	 */
	public CdmVersionException(Throwable cause) {
		// With only a cause, Throwable sets the message to the cause's toString(), or to null when
		// the cause is null.
		super(cause);
	}

}
