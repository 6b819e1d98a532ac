package de.bradera.time;

/**
 * A clock counting milliseconds from a point the caller sets.
 */
public interface Clock {
	/**
	 * Sets the clock so that it reads the given time now and counts on from there.
	 * 
	 * @param milliseconds the time the clock shows now
	 */
	public void adjust(long milliseconds);

	/**
	 * @return the current time in milliseconds
	 */
	public long getCurrentTime();
}
