/*
 * Holds one shared logger named after this package.
 */
package de.bradera.threed.frame;

import java.util.logging.Logger;

public class Log {
	public static final Logger logger;
	static {
		logger = Logger.getLogger(Log.class.getPackage().getName());
	}
	
	private Log(){}
}
