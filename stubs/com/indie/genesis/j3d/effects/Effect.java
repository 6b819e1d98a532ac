/*
 * Stand-in for the Genesis particle library (com.indie.genesis.j3d), which no package registry
 * serves. Written for this project from its callers: only the members the project calls.
 */
package com.indie.genesis.j3d.effects;

import com.indie.genesis.j3d.CloudPuff;
import com.indie.genesis.j3d.ParticleSystemManager;

import java.util.ArrayList;
import java.util.List;

import javax.media.j3d.Group;
import javax.media.j3d.OrientedShape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Color3f;
import javax.vecmath.Vector3f;

/**
 * An effect drawn as one puff of its colour, sized by its scale, with nested effects at their
 * offsets. Hidden until play; the shared manager lets the puff billow while it plays.
 */
public class Effect extends Switch {
    /** puff radius at scale 1 */
    private static final float PUFF_SIZE = 5f;
    private final Color3f mColour;
    private float mScale = 1f;
    private float mDensity = 1f;
    private ParticleSystemManager mManager = null;
    private final List<Effect> mNested = new ArrayList<Effect>();
    private final TransformGroup mPuffGroup = new TransformGroup();
    private final Transform3D mPuffTransform = new Transform3D();

    protected Effect(Color3f colour) {
        mColour = colour;
        mPuffGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        setCapability(Switch.ALLOW_SWITCH_WRITE);
        setWhichChild(Switch.CHILD_NONE);
    }

    public void setScale(float scale) {
        mScale = scale;
    }

    /**
     * The library thins its particles out by this factor; here it thins out the puff.
     */
    public void adjustParticles(float factor) {
        mDensity = factor;
    }

    /**
     * The library hangs its emitted particles there; the stand-in emits none.
     */
    public void setParticleParent(Group parent) {
    }

    public void setManagerPolicyShared() {
        mManager = ParticleSystemManager.getCurrent();
    }

    public void addEffect(Effect effect, Vector3f offset) {
        mNested.add(effect);
        Transform3D shift = new Transform3D();
        shift.setTranslation(offset);
        TransformGroup shifted = new TransformGroup(shift);
        shifted.addChild(effect);
        addChild(shifted);
    }

    public void build() {
        CloudPuff puff = new CloudPuff(PUFF_SIZE * mScale, mColour);
        puff.setAlignmentMode(OrientedShape3D.ROTATE_ABOUT_POINT);
        puff.getAppearance().getTransparencyAttributes().setTransparency(1f - Math.min(1f, mDensity));
        mPuffGroup.addChild(puff);
        addChild(mPuffGroup);
    }

    public void play() {
        setWhichChild(Switch.CHILD_ALL);
        if (null != mManager) {
            mManager.add(this);
        }
        for (Effect nested : mNested) {
            nested.play();
        }
    }

    public void stop() {
        setWhichChild(Switch.CHILD_NONE);
        if (null != mManager) {
            mManager.remove(this);
        }
        for (Effect nested : mNested) {
            nested.stop();
        }
    }

    /**
     * Called by the manager: the puff swells and shrinks by a fifth once a second.
     */
    public void animate(float seconds) {
        mPuffTransform.setScale(1.0 + 0.2 * Math.sin(2 * Math.PI * seconds));
        mPuffGroup.setTransform(mPuffTransform);
    }
}
