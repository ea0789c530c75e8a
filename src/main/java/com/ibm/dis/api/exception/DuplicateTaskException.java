package com.ibm.dis.api.exception;

/**
 * Task with the same name already exists for its class.
 */
public class DuplicateTaskException extends DisRegistrationException {
    /**
     * Only a message constructor exists, so no cause can be chained.
     */
    public DuplicateTaskException(String message) {
        super(message);
    }
}
