package de.bradera.threed.terrain;

import java.util.logging.Logger;

/**
 * Log is a small container to hold the single instance of Logger for all classes.
 * 
 */
public class Log {

    /**
     * hide constructor for utility class
     */
    private Log() {
        super();
    }

    /**
     * One logger named after this package, shared by all its classes.
     */
    public static final Logger logger = Logger.getLogger(Log.class.getPackage().getName());
}
