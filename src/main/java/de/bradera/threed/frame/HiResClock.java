/*
 * Millisecond clock over the Java 3D nanosecond timer: getCurrentTime subtracts a stored base from
 * the timer reading, and adjust shifts that base so readings continue from a chosen value.
 */
package de.bradera.threed.frame;

import com.sun.j3d.utils.timer.J3DTimer;

import de.bradera.time.Clock;

/**
 * High resolution clock using J3DTimer.
 */
public class HiResClock implements Clock {
	private long mBaseMS;
	
	public HiResClock() {
		mBaseMS = 0;
		// Sets the base to the current timer reading, so the clock reads zero right after
		// construction.
		adjust(0);
	}
	
	public static final boolean isAvailable() {
		try {
			ClassLoader cl = ClassLoader.getSystemClassLoader();
			cl.loadClass("com.sun.j3d.utils.timer.J3DTimer");
			if (J3DTimer.getValue() == 0L)
				return false;
		} catch (ClassNotFoundException e) {
			return false;
		}
		return true;
	}
	
	public void adjust(long milliseconds) {
		// With the timer at 5000 ms, adjust(200) stores base 4800, so getCurrentTime returns 200
		// at that moment and counts up from there.
		mBaseMS = getMS() - milliseconds;
	}

	public long getCurrentTime() {
		return getMS() - mBaseMS;
	}
	
	private final long getMS() {
		return J3DTimer.getValue() / 1000000;
	}
	
	public static void main(String[] args) {
		System.out.println(HiResClock.isAvailable());
	}
}
