/*
 * Stand-in for the Genesis particle library (com.indie.genesis.j3d), which no package registry
 * serves. Written for this project from its callers: only the members the project calls.
 */
package com.indie.genesis.j3d.effects;

import javax.vecmath.Color3f;

/**
 * Orange flames. The library offers several presets; the stand-in has one look for all of them.
 */
public class Flames extends Effect {
    public Flames(int preset) {
        super(new Color3f(1f, 0.5f, 0.1f));
    }
}
