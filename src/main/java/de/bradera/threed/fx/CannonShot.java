/*
 * Draws a spray of twelve thin cylinders placed relative to a ship's transform, and scatters them
 * again each time the accumulated delta passes 50 while the effect is active. The constructor
 * builds the shots as children of this branch group. update reads the ship transform, multiplies
 * it by a random offset that carries a fixed X rotation, and writes the result to every shot.
 * start seeds the counter above the threshold, so the first update after a start already places
 * the shots.
 */
package de.bradera.threed.fx;

import com.sun.j3d.utils.geometry.Cylinder;

import javax.media.j3d.Appearance;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Color3f;
import javax.vecmath.Vector3f;

public class CannonShot extends EffectBase {
	private final TransformGroup mPosition;
	private static final Color3f SHOTCOLOR = new Color3f(1, 1, 0);
    private static final Color3f WHITE = new Color3f(1, 1, 1);
	private TransformGroup [] mShots;
	private float mLastTime = 0;
    private final Transform3D mTmpTrans = new Transform3D ();
    private final Transform3D mRandomTx = new Transform3D (); 
    private final Vector3f mRandomTranslation = new Vector3f ();

	public CannonShot(Effects fx, TransformGroup shipPosition) {
		super(fx);
		mPosition = shipPosition;
        // The Cylinder axis is Y, and a quarter turn about X maps Y onto Z, so each shot lies
        // along the Z axis that the random offset moves it down; setTranslation later changes only
        // the translation and keeps this rotation.
        mRandomTx.rotX (Math.PI / 2d);
		createShots(12);
	}
	
	public void start () {
		if (!isActive())
			mLastTime = 51;
		super.start();
	}
	
	public void update (long time, float delta) {
		mLastTime += delta;
		if (mLastTime > 50) {
			for (int i = 0 ; i < mShots.length ; i++) {
				mPosition.getTransform (mTmpTrans);

				// randomize a bit...
                float z = (-15 -300 * (float) Math.random());
                float x = (z / 80) * ((float) Math.random() - 0.5f);
                float y = (z / 80) * ((float) Math.random() - 0.5f);
                mRandomTranslation.set (x, y, z);
                mRandomTx.setTranslation (mRandomTranslation);
                // Post-multiplying applies the offset in the ship's local frame, so the spray
                // turns with the ship.
                mTmpTrans.mul (mRandomTx);
                mShots [i].setTransform (mTmpTrans);
			}
			
			// Any time beyond 50 is dropped, not carried into the next interval.
			mLastTime = 0;
		}
	}

    
    /**
     * Each shot gets its own appearance, so colours differ from shot to shot; the write capability
     * is what lets update move the shots once they are live.
     */
    private void createShots (int no) {
    	mShots = new TransformGroup [no];    	
        for (int i = 0 ; i < no ; i++) {
            TransformGroup shot = new TransformGroup ();
            shot.setCollidable (false);
            shot.setPickable (false);
            
            // Radius 0.07, length 10, four sides and one segment.
            shot.addChild (new Cylinder (0.07f, 10.0f, 0, 4, 1, createShotAppearance ()));
            shot.setCapability (TransformGroup.ALLOW_TRANSFORM_WRITE);
            shot.setCapability (TransformGroup.ALLOW_TRANSFORM_READ);
            mShots [i] =shot;
            addChild (shot);
        }
    }

    
    private Appearance createShotAppearance () {
        Appearance app = new Appearance();
        app.setCapability (Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_READ);
        app.setCapability (Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE);
        ColoringAttributes ca = new ColoringAttributes ();
        // g lies in [0.4, 0.9] and r in [g, 1], with no blue, which gives yellow to orange shades;
        // for example g = 0.6 and a random 0.5 give r = 0.8.
        float g = (float)(0.4 + Math.random() * 0.5);
        float r = (float)(g + Math.random() * (1.0f - g));
        float b = 0;
        ca.setColor (r, g, b);
        app.setColoringAttributes (ca);    	
        return app;
    }
}
