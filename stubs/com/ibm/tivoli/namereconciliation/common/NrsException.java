package com.ibm.tivoli.namereconciliation.common;

/**
 * Stand-in for the name reconciliation service's checked error, with its numeric code.
 */
public class NrsException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int code;

    public NrsException(int code, String message) {
        super(code + ": " + message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
