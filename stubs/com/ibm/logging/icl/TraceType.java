package com.ibm.logging.icl;

/**
 * Stand-in for the logging toolkit's trace types: only the one the project uses.
 */
public enum TraceType {
    EXIT
}
