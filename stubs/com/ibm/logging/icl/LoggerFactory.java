package com.ibm.logging.icl;

/**
 * Stand-in for the logging toolkit's factory: one {@link Logger} per name, on java.util.logging.
 */
public class LoggerFactory {

    public static Logger getLogger(String name) {
        return new Logger(name);
    }
}
