package com.ibm.tivoli.namereconciliation.common;

/**
 * Stand-in for the name reconciliation service's error in a call's arguments or state.
 */
public class NrsApiException extends NrsException {

    private static final long serialVersionUID = 1L;

    public NrsApiException(int code, String message) {
        super(code, message);
    }
}
