package de.bradera.threed.fx;

import java.util.logging.Logger;

/**
 * Holds the logger for this package.
 */

public class Log {
    /**
     * Logger named after this package, shared by all effect classes.
     */
    public static final Logger logger = Logger.getLogger (Log.class.getPackage ().getName ());
    
    
    private Log () {}
}
