/*
 * Stand-in for the Genesis particle library (com.indie.genesis.j3d), which no package registry
 * serves. Written for this project from its callers: only the members the project calls.
 */
package com.indie.genesis.j3d;

import javax.media.j3d.Appearance;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.OrientedShape3D;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.TriangleFanArray;
import javax.vecmath.Color3f;
import javax.vecmath.Color4f;
import javax.vecmath.Point3f;

/**
 * A billboard disc of the given radius and colour, opaque in the middle and fading out to its rim.
 */
public class CloudPuff extends OrientedShape3D {
    private static final int SEGMENTS = 16;

    public CloudPuff(float radius, Color3f colour) {
        TriangleFanArray fan = new TriangleFanArray(SEGMENTS + 2,
                GeometryArray.COORDINATES | GeometryArray.COLOR_4, new int[] {SEGMENTS + 2});
        fan.setCoordinate(0, new Point3f(0f, 0f, 0f));
        fan.setColor(0, new Color4f(colour.x, colour.y, colour.z, 1f));
        Color4f rim = new Color4f(colour.x, colour.y, colour.z, 0f);
        for (int i = 0; i <= SEGMENTS; i++) {
            double angle = 2 * Math.PI * i / SEGMENTS;
            fan.setCoordinate(i + 1, new Point3f((float) Math.cos(angle) * radius, (float) Math.sin(angle) * radius, 0f));
            fan.setColor(i + 1, rim);
        }
        Appearance appearance = new Appearance();
        // Blending uses the vertex alpha; the transparency value can thin the whole puff out.
        appearance.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.BLENDED, 0f));
        setGeometry(fan);
        setAppearance(appearance);
    }
}
