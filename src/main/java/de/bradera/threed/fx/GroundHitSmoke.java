/*
 * A pooled billboard puff for ground hits. Ten quads, each with its own appearance and a shared
 * texture, start hidden. createParticle places one at a given transform with its starting
 * transparency and full lifetime. Each update counts lifetimes down, growing and fading each quad;
 * on expiry the quad returns to the origin, becomes fully transparent and goes back to the pool.
 * This effect never stops itself and stays registered until stop is called. Subclasses choose the
 * texture by overriding loadTexture.
 */
package de.bradera.threed.fx;

import com.sun.j3d.utils.image.TextureLoader;

import java.util.ArrayList;
import java.util.Stack;

import javax.media.j3d.Appearance;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.OrientedShape3D;
import javax.media.j3d.QuadArray;
import javax.media.j3d.Texture;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

public class GroundHitSmoke extends EffectBase {
    private ArrayList mActive = new ArrayList (20);
    private Stack mInactive = new Stack ();
    private static Texture sTexSmoke = null;
    /**
     * Set by loadTexture and read by createSmokeAppearance; it must be set before the particles
     * are built.
     */
    protected Texture mTexture = null;
    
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

    /**
     * The transparency a puff starts at; it fades toward 0.5 as the puff ages.
     */
    private static final float INITIAL_TRANSPARENCY = 0.2f;
    private static final int NO_PARTICLES = 10;
    private static final float MAX_SCALE = 3.0f;
    private static final int LIFETIME = 300; // ms
    private float mRaiseSpeed = 0;
    private Vector3f mVector = new Vector3f ();
    private final Transform3D mTmpTrans = new Transform3D ();

    
    private class Particle { // struct
        public TransformGroup mTG;
        public Appearance mApp;
        public long mLifeTime; // ms 
    }
    
    
    public GroundHitSmoke (Effects fxmanager) { 
        super (fxmanager);
        // The texture must be loaded before createParticles, since each appearance takes mTexture
        // at the moment it is built.
        loadTexture ();
        createParticles (NO_PARTICLES);
    }

    protected void loadTexture () {
        if (null == sTexSmoke) { 
            TextureLoader texLoader = new TextureLoader (getEffects ().getURLProvider ().createURL ("whitesmoke.png"), null);        
            sTexSmoke = texLoader.getTexture ();
        }
        mTexture = sTexSmoke;
    }


    public void setRaiseSpeed (float speed) {
    	mRaiseSpeed = speed;
    }
    
    
    public void update (long currentTime, float delta) {
        updateParticles (delta);
    }
    
    
    public void createParticle (Transform3D loc) {
        if (mInactive.size () == 0)
        	return;
        
        Particle particle = (Particle) mInactive.pop ();
    	particle.mTG.setTransform (loc);
        // Each particle owns its appearance, so setting one puff's transparency leaves the others
        // unchanged.
        particle.mApp.getTransparencyAttributes ().setTransparency (INITIAL_TRANSPARENCY);
    	// The lifetime counts down from LIFETIME to zero.
    	particle.mLifeTime = LIFETIME;
    	mActive.add (particle);
    }
    
    
    private void updateParticles (float delta) {
    	// Unlike Explosion, an empty update returns and leaves the effect registered.
    	if (mActive.size () == 0) {
            return;
    	}

        for (int i = mActive.size() - 1 ; i >= 0 ; i--) {
            Particle particle = (Particle) mActive.get (i);
            particle.mLifeTime -= delta;
            
            if (particle.mLifeTime <= 0) {
            	// deactivate particle by resetting its transform and making it fully transparent
                mVector.set (0, 0, 0);
                mTmpTrans.setIdentity ();
                mTmpTrans.setTranslation (mVector);
            	particle.mTG.setTransform (mTmpTrans);
            	particle.mApp.getTransparencyAttributes ().setTransparency (1f);
                mInactive.push (particle);
                mActive.remove (i);
            } else {
                // pos goes from 1 down to 0. At pos 1 the scale is 1 and transparency 0.2; at 150
                // ms, pos 0.5 gives scale 3 + 1 − 1.5 = 2.5 and transparency 0.5 − 0.5 × 0.3 =
                // 0.35; near 0 the scale approaches 4 and transparency 0.5.
                float pos = ((float) particle.mLifeTime / LIFETIME );
            	float scale = MAX_SCALE + 1 - (pos * MAX_SCALE );
            	float transparency = 0.5f - pos * (0.5f - INITIAL_TRANSPARENCY);
                particle.mTG.getTransform (mTmpTrans);

                // Only a positive speed lifts puffs, by speed × delta per update.
                if (mRaiseSpeed > 0) {
                    mTmpTrans.get (mVector);
	            	mVector.y += mRaiseSpeed * delta;
	            	mTmpTrans.setTranslation (mVector);
                }
            	// The scale is replaced, not compounded, so it always follows the pos formula.
            	mTmpTrans.setScale (scale);
            	particle.mTG.setTransform (mTmpTrans);
            	particle.mApp.getTransparencyAttributes ().setTransparency (transparency);
            }
        }
    }
    
    
    private void createParticles (int max) {
        Geometry geometry = createParticleGeometry ();
        final Point3f rotationPoint = new Point3f (0, 0, 0);
        
        for (int i = 0 ; i < max ; i++) {
            Particle particle = new Particle ();
            particle.mApp = createSmokeAppearance ();
            // Unlike the Explosion pool, these groups start at the identity transform and rely on
            // transparency alone to stay hidden.
            final TransformGroup tg = new TransformGroup ();
            tg.setCollidable (false);
            tg.setPickable (false);

            OrientedShape3D part = new OrientedShape3D ();
            part.setGeometry (geometry);
            part.setAppearance (particle.mApp);
            part.setAlignmentMode (OrientedShape3D.ROTATE_ABOUT_POINT);
            part.setRotationPoint (rotationPoint);
            tg.addChild (part);
            // These capabilities let createParticle and updateParticles read and write the
            // transform while the group is live.
            tg.setCapability (TransformGroup.ALLOW_TRANSFORM_WRITE);
            tg.setCapability (TransformGroup.ALLOW_TRANSFORM_READ);
            particle.mTG = tg;
            
            mInactive.push (particle);
            addChild (tg);
        }
    }
    
    
    private final Geometry createParticleGeometry () {
        QuadArray quadArray = new QuadArray (4, GeometryArray.COORDINATES | GeometryArray.TEXTURE_COORDINATE_2);            
        quadArray.setTextureCoordinates (0, 0, FRONTTEX);
        quadArray.setCoordinate (0, A);
        quadArray.setCoordinate (1, B);
        quadArray.setCoordinate (2, C);
        quadArray.setCoordinate (3, D);
        return quadArray;
    }

    
    private Appearance createSmokeAppearance () { 
        Appearance app = new Appearance();
        app.setCapability (Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_READ);
        app.setCapability (Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE);
        TransparencyAttributes ta = new TransparencyAttributes ();
        ta.setTransparencyMode (TransparencyAttributes.BLENDED);
        // Pooled particles stay hidden, fully transparent, until createParticle shows them.
        ta.setTransparency (1f);
        // Allows the transparency to change while the appearance is live, which createParticle and
        // updateParticles both do.
        ta.setCapability (TransparencyAttributes.ALLOW_VALUE_READ);
        ta.setCapability (TransparencyAttributes.ALLOW_VALUE_WRITE);
        
        app.setTransparencyAttributes (ta);
        app.setTexture (mTexture);
        TextureAttributes att  = new TextureAttributes ();
        att.setTextureMode (TextureAttributes.MODULATE);
        app.setTextureAttributes (att);
        return app;
    }

}
