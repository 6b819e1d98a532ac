/*
 * Lifecycle that Effects drives on each frame through update.
 */
package de.bradera.threed.fx;

public interface Effect {
	public boolean isActive ();
	
	public void update (long currentMillis, float delta);
	
	public void start ();
	
	public void stop ();
}
