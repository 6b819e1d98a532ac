/*
 * An Effect that forwards isActive, update, start and stop to a SmokeGenesisFX built from the
 * given effects manager and transform group.
 */
package de.bradera.threed.fx;

import javax.media.j3d.TransformGroup;

public class Smoke implements Effect {
	
	private static final boolean USE_GENESIS_FX = true;
	
	private final SmokeJava3D mSmokeJava3D = null;
	private final SmokeGenesisFX mSmokeGenesisFX;
	
	
	public Smoke (Effects fxManager, TransformGroup node) {
		mSmokeGenesisFX = new SmokeGenesisFX (fxManager, node);
	}
	
	public boolean isActive () {
		return mSmokeGenesisFX.isActive ();
	}
	
	public void update (long currentMillis, float delta) {
		mSmokeGenesisFX.update (currentMillis, delta);
	}
	
    public void start () {
		mSmokeGenesisFX.start ();
    }
    
    
    public void stop () {
		mSmokeGenesisFX.stop ();
    }
    
    
    /**
     * The raise speed is accepted and ignored; nothing in this class changes when it is called.
     */
    public void setRaiseSpeed (float raiseSpeed) {
    }
}
