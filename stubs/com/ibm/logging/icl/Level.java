package com.ibm.logging.icl;

/**
 * Stand-in for the logging toolkit's level: only the level the project uses, handed on to
 * java.util.logging.
 */
public enum Level {
    FINE(java.util.logging.Level.FINE);

    final java.util.logging.Level julLevel;

    Level(java.util.logging.Level julLevel) {
        this.julLevel = julLevel;
    }
}
