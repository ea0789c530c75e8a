package com.ibm.tivoli.namereconciliation.guid;

/**
 * Stand-in for the name reconciliation service's GUID parse error: the input is not a 16-byte GUID.
 */
public class GuidFormatException extends Exception {

    private static final long serialVersionUID = 1L;

    public GuidFormatException(String message) {
        super(message);
    }
}
