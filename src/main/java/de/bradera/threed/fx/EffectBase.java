/*
 * The base for effects that are scene-graph branch groups: start attaches this group under the
 * shared FX group and registers it with Effects for updates, and stop undoes both.
 */
package de.bradera.threed.fx;

import javax.media.j3d.BranchGroup;

public class EffectBase extends BranchGroup implements Effect {
	private final Effects mFX;
	private boolean mActive = false;
	
	
	public EffectBase (Effects fx) {
		mFX = fx;
        setCollidable (false);
        setPickable (false);
		// Detaching a live BranchGroup through removeChild in stop needs this capability.
		setCapability (BranchGroup.ALLOW_DETACH);
		setCapability (BranchGroup.ALLOW_CHILDREN_READ);
		setCapability (BranchGroup.ALLOW_BOUNDS_READ);
		setBoundsAutoCompute (false);
	}
	
	public Effects getEffects () {
		return mFX;
	}
	
	public boolean isActive () {
		return mActive;
	}
	
	public void update (long currentMillis, float delta) {}
	
	public void start () {
		// Repeated start or stop calls are ignored, so an effect is never added twice to the group
		// or the list.
		if (mActive)
			return;
		
		mFX.addEffect (this);
		mActive = true;
		mFX.getFXGroup ().addChild (this);
	}
	
	public void stop () {
		if (!mActive)
			return;
		
		mActive = false;
		mFX.getFXGroup ().removeChild (this);
		mFX.removeEffect (this);
	}
}
