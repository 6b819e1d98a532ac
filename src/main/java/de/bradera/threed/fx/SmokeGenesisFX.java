/*
 * Builds a Genesis particle effect with a Smoke emitter nested inside a Flames effect, and keeps
 * it placed at a followed transform group. The constructor configures and builds both effects,
 * parenting their particles to the shared FX group, then hangs the result under its own transform
 * group. Update copies the followed transform, and start and stop switch playback before calling
 * the base class.
 */
package de.bradera.threed.fx;

import com.indie.genesis.j3d.effects.Effect;
import com.indie.genesis.j3d.effects.Flames;
import com.indie.genesis.j3d.effects.Smoke;

import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Vector3f;

/**
 * Smoke effect built from Genesis particle effects.
 */
public class SmokeGenesisFX extends EffectBase {
    private final Effect mGenesisFX;
    private final Flames mFlames;
    private final TransformGroup mTG;
    private final Transform3D mTX = new Transform3D();
    private final TransformGroup mPosition;

    public SmokeGenesisFX(Effects effects, TransformGroup position) {
        super(effects);
        mFlames = new Flames(3);
        mTG = new TransformGroup();

        mPosition = position;

        Smoke dustParticle = new Smoke(0);
        dustParticle.setScale(1f);
        dustParticle.adjustParticles(1f);
        dustParticle.setPickable(false);
        dustParticle.setParticleParent(effects.getFXGroup());
        dustParticle.setManagerPolicyShared();
        // The smoke is fully built before it is added to the flames at zero offset.
        dustParticle.build();

        mFlames.adjustParticles(0.5f);

        mFlames.addEffect(dustParticle, new Vector3f(0f, 0f, 0f));
        mFlames.setParticleParent(effects.getFXGroup());

        mFlames.setScale(0.4f);
        mFlames.setPickable(false);
        mFlames.setManagerPolicyShared();

        mFlames.build();

        mGenesisFX = mFlames;

        // Copying the followed transform now puts the effect in place before the first update.
        mPosition.getTransform(mTX);
        mTG.setTransform(mTX);
        addChild(mTG);
        mTG.addChild(mGenesisFX);
        mTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
    }

    @Override
    public void update(long ms, float speedFactor) {
        mPosition.getTransform(mTX);
        mTG.setTransform(mTX);
    }

    @Override
    public void start() {
        mGenesisFX.play();
        super.start();
    }

    @Override
    public void stop() {
        mGenesisFX.stop();
        super.stop();
    }
}
