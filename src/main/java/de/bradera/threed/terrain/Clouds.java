/*
 * Builds a cluster of randomly placed grey cloud billboards above a given point. The outer group
 * lifts the whole cluster, then adds NUM_PUFFS child groups, each holding one puff at its own
 * random offset and brightness.
 */
package de.bradera.threed.terrain;

import com.indie.genesis.j3d.CloudPuff;

import javax.media.j3d.OrientedShape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Color3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

public class Clouds extends TransformGroup {

    private static final double RADIUS = 250;
    private static final double GROUPRADIUS = 3000;
    private static final float MIN_BRIGHTNESS = .5f;
    private static final float MAX_BRIGHTNESS = .8f;
    private static final int NUM_PUFFS = 40;

    public Clouds(float x, float z, float height) {
        Transform3D t = new Transform3D();
        // With RADIUS 250, the cluster centre sits 125 units above the given height.
        t.setTranslation(new Vector3f(x, height + (float) RADIUS * 0.5f, z));
        setTransform(t);
        for (int i = 0; i < NUM_PUFFS; i++) {
            addChild(new Cloud());
        }
    }

    private class Cloud extends TransformGroup {

        Cloud() {
            CloudPuff puff = new CloudPuff((float) RADIUS, getCloudColor());
            // Each puff turns about the vertical axis to face the viewer while staying upright.
            puff.setAlignmentMode(OrientedShape3D.ROTATE_ABOUT_AXIS);
            puff.setAlignmentAxis(0, 1, 0);
            Transform3D t = new Transform3D();
            // Offsets from the cluster centre fall in [-1500, 1500) on x and z and in [0, 250) on
            // y.
            t.setTranslation(new Vector3d(
                (Math.random() - 0.5) * GROUPRADIUS,
                Math.random() * RADIUS,
                (Math.random() - 0.5) * GROUPRADIUS));
            setTransform(t);
            addChild(puff);
        }

        Color3f getCloudColor() {
            // Brightness is uniform in [0.5, 0.8), and equal RGB components give a grey.
            float b = (float) Math.random() * (MAX_BRIGHTNESS - MIN_BRIGHTNESS) + MIN_BRIGHTNESS;
            return new Color3f(b, b, b);
        }
    }
}
