package com.ibm.logging.icl;

/**
 * Stand-in for the logging toolkit's logger: writes trace records to java.util.logging.
 */
public class Logger {

    private final java.util.logging.Logger logger;

    Logger(String name) {
        this.logger = java.util.logging.Logger.getLogger(name);
    }

    public void trace(TraceType type, Level level, Class<?> sourceClass, String sourceMethod, String message, Throwable throwable) {
        logger.logp(level.julLevel, sourceClass.getName(), sourceMethod, type + ": " + message, throwable);
    }
}
