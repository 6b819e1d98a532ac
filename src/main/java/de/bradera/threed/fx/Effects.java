/*
 * Owns the FX branch group attached under the given universe group, and the list of effects that
 * update advances on each frame. The constructor reads a system property; unless it deactivates
 * particles, it moves the particle-system manager under the FX group and builds shared smoke and
 * flames. EffectBase start and stop call addEffect and removeEffect. When particles are
 * deactivated, addEffect keeps nothing and update does nothing, so effects still attach to the
 * scene but never animate.
 */
package de.bradera.threed.fx;

import com.indie.genesis.j3d.ParticleSystemManager;
import com.indie.genesis.j3d.effects.Flames;

import de.bradera.threed.frame.Universe;
import de.bradera.util.URLProvider;

import java.util.ArrayList;
import java.util.List;

import javax.media.j3d.BranchGroup;

/**
 * Collects a bunch of effect which need to be updated fairly often.
 */
public class Effects {
    private final List<Effect> mEffects = new ArrayList<Effect> ();
    private final URLProvider mUrlProvider;
    private final BranchGroup mFXGroup = new BranchGroup ();
	private boolean mParticlesDeactivated = true;
     
	
    public Effects (URLProvider urlProvider, BranchGroup universe) {
        mUrlProvider = urlProvider;
        mFXGroup.setCapability (BranchGroup.ALLOW_CHILDREN_EXTEND);
        mFXGroup.setCapability (BranchGroup.ALLOW_CHILDREN_WRITE);
        mFXGroup.setCapability (BranchGroup.ALLOW_CHILDREN_READ);
        mFXGroup.setCapability (BranchGroup.ALLOW_DETACH);
        mFXGroup.setBoundsAutoCompute (false);
        mFXGroup.setPickable (false);
        universe.addChild (mFXGroup);
        
        // set system property "<class name>.Deactivated=true" to deactivate
        // the particle effects.
        final String key = getClass ().getName () + ".Deactivated";
        // Boolean.getBoolean is true only when the property equals "true", ignoring case; an
        // absent property leaves particles on.
        mParticlesDeactivated = Boolean.getBoolean (key);

        if (!mParticlesDeactivated) {
            // prepare particle system
            ParticleSystemManager manager = ParticleSystemManager.getCurrent ();
            manager.setSchedulingBounds (Universe.GLOBAL_BOUNDS);
            // A manager that already has a parent is detached and moved under this FX group;
            // otherwise it is wrapped in a new detachable group.
            BranchGroup managerBG = (BranchGroup) manager.getParent ();
            if (null == managerBG) { 
                managerBG  = new BranchGroup ();
                managerBG.setCapability (BranchGroup.ALLOW_DETACH);
                managerBG.addChild (manager);
            } else {
                managerBG.detach ();
            }
            mFXGroup.addChild (managerBG);
    
            com.indie.genesis.j3d.effects.Smoke smoke = new com.indie.genesis.j3d.effects.Smoke (0);
            smoke.setManagerPolicyShared ();
            smoke.build ();
    
            Flames flames = new Flames (3); 
            flames.setManagerPolicyShared ();
            flames.build ();
        } 
    }
    
    public final URLProvider getURLProvider () {
        return mUrlProvider;
    }
    
    public final BranchGroup getFXGroup () {
        return mFXGroup;
    }
    
    void addEffect (Effect fx) {
    	if (!mParticlesDeactivated) {
	    	mEffects.add (fx);
	    	Log.logger.fine("Current number of effects now: " + mEffects.size ());
    	}
    }
    
    void removeEffect (Effect fx) {
    	// Removing an effect that is not in the list leaves the list unchanged.
    	mEffects.remove (fx);
    	Log.logger.fine("Current number of effects now: " + mEffects.size ());
    }
    
    
    public void update (long currentMillis, float delta) {
    	if (!mParticlesDeactivated) {
	    	// Walking backwards keeps the loop correct when an effect stops itself during update,
	    	// as Explosion does, because removing the current entry shifts only the entries
	    	// already visited.
	    	for (int i = mEffects.size () - 1 ; i >= 0 ; i--) {
	    		Effect fx = mEffects.get (i);
	    		fx.update (currentMillis, delta);
	    	}
    	}
    }
}
