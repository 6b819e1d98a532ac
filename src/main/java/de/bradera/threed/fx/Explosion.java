/*
 * A pooled billboard explosion. Ten textured quads, each a camera-facing shape under its own
 * TransformGroup, are built once and parked out of view. start(Transform3D) takes particles from
 * the inactive stack, scatters them around the given location and registers the effect. Each
 * update ages the active particles, steps their appearance through eleven prebuilt stages from red
 * to mixed to black smoke with rising transparency, grows them, can lift them, and returns expired
 * ones to the pool. Once no particle is active the effect stops itself. The three textures are
 * loaded once into static fields shared by every instance.
 */
package de.bradera.threed.fx;

import com.sun.j3d.utils.image.TextureLoader;

import java.net.URL;
import java.util.ArrayList;
import java.util.Stack;

import javax.media.j3d.Appearance;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.OrientedShape3D;
import javax.media.j3d.QuadArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

public class Explosion extends EffectBase {
    /**
     * Particles currently animating; removing an entry returns it to mInactive, so each particle
     * is in exactly one of the two collections.
     */
    private ArrayList mActive = new ArrayList (20);
    private Stack mInactive = new Stack ();
    private static Texture sBlackSmoke = null;
    private static Texture sRedSmoke = null;
    private static Texture sMixSmoke = null;
    
    // TEX-QUAD
    private static final float T0 = 0;
    private static final float T1 = 1;
    
    private static final float[] FRONTTEX = {
                                T0, T0,
                                T1, T0,
                                T1, T1,
                                T0, T1,
    };
    
    private static final float W = 0.5f;
    private static final Point3f A = new Point3f (-W, -W,  0);
    private static final Point3f B = new Point3f ( W, -W,  0);
    private static final Point3f C = new Point3f ( W,  W,  0);
    private static final Point3f D = new Point3f (-W,  W,  0);

    private static final float INITIAL_TRANSPARENCY = 0.0f;
    private static final int NO_PARTICLES = 10;
    /**
     * Growth adds up to this much to a base scale of 2.
     */
    private static final float MAX_SCALE = 12;
    /**
     * Expiry and the smoke stage both measure against this fixed value, not against the
     * per-particle maximum.
     */
    private static final int LIFETIME = 1400; // ms
    private float mRaiseSpeed = 0;
    private Vector3f mVector = new Vector3f ();
    private final Transform3D mTmpTrans = new Transform3D ();
    private Appearance [] mAppearances;

    
    /**
     * mLifeTime counts up from zero; mMaxLifeTime, between half of LIFETIME and all of it, only
     * sets the growth rate.
     */
    private class Particle { // struct
        public TransformGroup mTG;
        public Appearance mApp;
        public long mLifeTime; // ms 
        public int mMaxLifeTime;
        public Vector3f mDir;
        public Shape3D mShape;
    }
    
    
    public Explosion (Effects fxmanager) {
        super (fxmanager);
        
        // Each texture is loaded on the first construction and reused by later explosions.
        if (null == sBlackSmoke) {
            URL url = getEffects ().getURLProvider ().createURL ("smoke.png");
            TextureLoader texLoader = new TextureLoader (url, null);        
            sBlackSmoke = texLoader.getTexture ();
        }
        if (null == sRedSmoke) {
            URL url = getEffects ().getURLProvider ().createURL ("smokered.png");
            TextureLoader texLoader = new TextureLoader (url, null);        
            sRedSmoke = texLoader.getTexture ();
        }
        if (null == sMixSmoke) {
            URL url = getEffects ().getURLProvider ().createURL ("smokemix.png");
            TextureLoader texLoader = new TextureLoader (url, null);        
            sMixSmoke = texLoader.getTexture ();
        }
        
        // Appearances must exist first, because createParticles gives each particle
        // mAppearances[0].
        createAppearances ();
    	createParticles (NO_PARTICLES);
    }


    private void createParticles (int max) {
        Geometry geometry = createParticleGeometry ();
        
        final Transform3D trans = new Transform3D ();
        // New particles start parked 100 units below the origin until createParticle places them.
        trans.setTranslation (new Vector3f (0, -100, 0));
        final Point3f rotationPoint = new Point3f (0, 0, 0);
        
        for (int i = 0 ; i < max ; i++) {
            Particle particle = new Particle ();
            particle.mApp = mAppearances [0];
            final TransformGroup tg = new TransformGroup (trans);
            tg.setCollidable (false);
            tg.setPickable (false);
            tg.setBoundsAutoCompute (false);
            OrientedShape3D part = new OrientedShape3D ();
            part.setGeometry (geometry);
            part.setAppearance (particle.mApp);
            // Turning about the origin of the quad keeps it facing the viewer around its own
            // centre.
            part.setAlignmentMode (OrientedShape3D.ROTATE_ABOUT_POINT);
            part.setRotationPoint (rotationPoint);
            // Needed because updateParticles swaps appearances on live shapes.
            part.setCapability (Shape3D.ALLOW_APPEARANCE_WRITE);
            tg.addChild (part);
            tg.setCapability (TransformGroup.ALLOW_TRANSFORM_WRITE);
            tg.setCapability (TransformGroup.ALLOW_TRANSFORM_READ);

            final Vector3f dir = new Vector3f ();
            dir.x = (float) (Math.random() * 0.2);
            dir.y = (float) (Math.random() * 0.2 + 0.1f);
            dir.z = (float) (Math.random() * 0.2);
            dir.normalize ();
            particle.mDir = dir;
            particle.mTG = tg;
            particle.mShape = part;
            mInactive.push (particle);

            addChild (tg);
        }
    }
    
    
    /**
     * With fewer than ten pooled particles, for example while an earlier explosion is still
     * running, only the available ones are placed, because createParticle returns silently on an
     * empty pool.
     */
    public void start (Transform3D loc) {
    	float range = 8.0f;
    	float rangeHalf = range / 2;
        for (int i = 0 ; i < NO_PARTICLES ; i++) {
        	// The base position is read again on each pass because mVector is shifted in place; x
        	// and z move within [-4, 4) and y only upward within [0, 4).
        	loc.get (mVector);
            mVector.x += (float)(Math.random() * range - rangeHalf);
            mVector.y += (float)(Math.random() * rangeHalf);
            mVector.z += (float)(Math.random() * range - rangeHalf);
            // Resetting first clears any scale left in the shared temporary by updateParticles.
            mTmpTrans.setIdentity ();
            mTmpTrans.setTranslation (mVector);
            createParticle (mTmpTrans);
        }
        super.start ();
    }
    
    public void setRaiseSpeed (float speed) {
    	mRaiseSpeed = speed;
    }
    
    
    public void update (long currentTime, float delta) {
        updateParticles (delta);
    }
    
    
    /**
     * Adds one particle without registering the effect, so it animates only after start has been
     * called; it does nothing when the pool is empty.
     */
    public void createParticle (Transform3D loc) {
        if (mInactive.size () == 0)
        	return;
        
        Particle particle = (Particle) mInactive.pop ();
    	particle.mTG.setTransform (loc);
    	particle.mLifeTime = 0;
        // For example, a random 0.5 gives 1400 × 0.75 = 1050 ms.
        particle.mMaxLifeTime = (int) (LIFETIME * (0.5 + Math.random() * 0.5));
    	mActive.add (particle);
    }
    
    
    private void updateParticles (float delta) {
    	// The stop happens on the first update after the last particle expires; stop detaches the
    	// effect and removes it from Effects, which is iterating backwards at that moment.
    	if (mActive.size () == 0) {
    		super.stop (); // not need to update anymore
    		return;
    	}
    		
        for (int i = mActive.size() - 1 ; i >= 0 ; i--) {
            Particle particle = (Particle) mActive.get (i);
            particle.mLifeTime += delta;
            
            if (particle.mLifeTime >= LIFETIME) {
            	// deactive particle by placing it somwhere far far away
                mVector.set (0, -50, 0);
                mTmpTrans.setIdentity ();
                mTmpTrans.setTranslation (mVector);
            	particle.mTG.setTransform (mTmpTrans);

                mInactive.push (particle);
                mActive.remove (i);
            } else {
                // The index is lifetime / LIFETIME × 11; for example 700 ms gives 5.5, so stage 5,
                // mixed smoke at 0.6. Because expiry happens at LIFETIME, the index never exceeds
                // 10.
                int smokeIdx = (int)(((float)particle.mLifeTime / LIFETIME) * mAppearances.length);
                if (particle.mApp != mAppearances [smokeIdx]) {
                    particle.mApp = mAppearances [smokeIdx];
                    particle.mShape.setAppearance (particle.mApp);
                }
                // Growth uses mMaxLifeTime, so scale keeps rising past 14 until LIFETIME. For
                // example, with a maximum of 1050 a particle at 700 ms has scale 2 + 0.667 × 12 =
                // 10.
                float scale = 2 + ( ((float) particle.mLifeTime / particle.mMaxLifeTime ) * MAX_SCALE );
                particle.mTG.getTransform (mTmpTrans);
                // Only a positive speed lifts particles, by speed × delta per update.
                if (mRaiseSpeed > 0) {
                    mTmpTrans.get (mVector);
	            	mVector.y += mRaiseSpeed * delta;
	            	mTmpTrans.setTranslation (mVector);
                	
                }
                // setScale replaces the scale instead of compounding it, so the scale always
                // follows the formula above.
                mTmpTrans.setScale (scale);
            	particle.mTG.setTransform (mTmpTrans);
            }
        }
    }
    
    
    private final Geometry createParticleGeometry () {
        // A unit quad in the XY plane centred on the origin, with texture coordinates that span
        // the whole image; every particle shares this one geometry.
        QuadArray quadArray = new QuadArray (4, GeometryArray.COORDINATES | GeometryArray.TEXTURE_COORDINATE_2);            
        quadArray.setTextureCoordinates (0, 0, FRONTTEX);
        quadArray.setCoordinate (0, A);
        quadArray.setCoordinate (1, B);
        quadArray.setCoordinate (2, C);
        quadArray.setCoordinate (3, D);

        return quadArray;
    }

    
    private void createAppearances () {
    	// Stages 0–2 are red at 0.1–0.3, 3–5 mixed at 0.4–0.6, and 6–10 black at 0.7–0.97;
    	// updateParticles scales its index by the array length.
    	mAppearances = new Appearance [11];
        mAppearances [0] = createSmokeAppearance (sRedSmoke, 0.1f);
        mAppearances [1] = createSmokeAppearance (sRedSmoke, 0.2f);
        mAppearances [2] = createSmokeAppearance (sRedSmoke, 0.3f);
        mAppearances [3] = createSmokeAppearance (sMixSmoke, 0.4f);
        mAppearances [4] = createSmokeAppearance (sMixSmoke, 0.5f);
        mAppearances [5] = createSmokeAppearance (sMixSmoke, 0.6f);
        mAppearances [6] = createSmokeAppearance (sBlackSmoke, 0.7f);
        mAppearances [7] = createSmokeAppearance (sBlackSmoke, 0.8f);
        mAppearances [8] = createSmokeAppearance (sBlackSmoke, 0.9f);
        mAppearances [9] = createSmokeAppearance (sBlackSmoke, 0.93f);
        mAppearances [10] = createSmokeAppearance (sBlackSmoke, 0.97f);
    }

    
    private Appearance createSmokeAppearance (Texture tex, float transparency) { 
        Appearance app = new Appearance();
        app.setCapability (Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_READ);
        app.setCapability (Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE);
        TransparencyAttributes ta = new TransparencyAttributes ();
        ta.setTransparencyMode (TransparencyAttributes.BLENDED);
        ta.setTransparency (transparency);
        // The read and write capabilities on the value allow the transparency to change after the
        // appearance is live.
        ta.setCapability (TransparencyAttributes.ALLOW_VALUE_READ);
        ta.setCapability (TransparencyAttributes.ALLOW_VALUE_WRITE);
        
        app.setTransparencyAttributes (ta);
        app.setTexture (tex);
        TextureAttributes textureAttributes  = new TextureAttributes();
        // MODULATE combines the texture with the shape's own colour.
        textureAttributes.setTextureMode (TextureAttributes.MODULATE);
        app.setTextureAttributes (textureAttributes);
        return app;
    }
}
