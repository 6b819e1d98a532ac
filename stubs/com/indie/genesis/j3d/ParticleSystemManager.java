/*
 * Stand-in for the Genesis particle library (com.indie.genesis.j3d), which no package registry
 * serves. Written for this project from its callers: only the members the project calls.
 */
package com.indie.genesis.j3d;

import com.indie.genesis.j3d.effects.Effect;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.media.j3d.Behavior;
import javax.media.j3d.WakeupOnElapsedFrames;

/**
 * The shared manager: once live, it animates every playing effect that uses the shared policy,
 * each frame.
 */
public class ParticleSystemManager extends Behavior {
    private static ParticleSystemManager sCurrent = null;
    private final List<Effect> mPlaying = new ArrayList<Effect>();
    private final WakeupOnElapsedFrames mEachFrame = new WakeupOnElapsedFrames(0);
    private final long mStartMillis = System.currentTimeMillis();

    public static synchronized ParticleSystemManager getCurrent() {
        if (null == sCurrent) {
            sCurrent = new ParticleSystemManager();
        }
        return sCurrent;
    }

    public synchronized void add(Effect effect) {
        if (!mPlaying.contains(effect)) {
            mPlaying.add(effect);
        }
    }

    public synchronized void remove(Effect effect) {
        mPlaying.remove(effect);
    }

    public void initialize() {
        wakeupOn(mEachFrame);
    }

    public void processStimulus(Enumeration criteria) {
        float seconds = (System.currentTimeMillis() - mStartMillis) / 1000f;
        synchronized (this) {
            for (Effect effect : mPlaying) {
                effect.animate(seconds);
            }
        }
        wakeupOn(mEachFrame);
    }
}
