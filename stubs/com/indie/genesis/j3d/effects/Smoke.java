/*
 * Stand-in for the Genesis particle library (com.indie.genesis.j3d), which no package registry
 * serves. Written for this project from its callers: only the members the project calls.
 */
package com.indie.genesis.j3d.effects;

import javax.vecmath.Color3f;

/**
 * Grey smoke. The library offers several presets; the stand-in has one look for all of them.
 */
public class Smoke extends Effect {
    public Smoke(int preset) {
        super(new Color3f(0.5f, 0.5f, 0.5f));
    }
}
