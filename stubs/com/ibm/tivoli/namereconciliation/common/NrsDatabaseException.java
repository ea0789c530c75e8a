package com.ibm.tivoli.namereconciliation.common;

/**
 * Stand-in for the name reconciliation service's database error, known by its code alone.
 */
public class NrsDatabaseException extends NrsException {

    private static final long serialVersionUID = 1L;

    public NrsDatabaseException(int code) {
        super(code, "database error");
    }
}
