/*
 * Simulates smoke with a fixed chain of fifteen billboard quads that trail a followed transform
 * group. Once enough speed factor accumulates, every particle's transform moves one slot back, the
 * oldest is dropped and a new one appears ahead of the emitter. Every update then drags all
 * particles by the emitter's movement, lifts them and scales them by slot. Particles share eleven
 * appearances of rising transparency, whose texture rotations also move one step per emission.
 */
package de.bradera.threed.fx;

import com.sun.j3d.utils.image.TextureLoader;

import javax.media.j3d.Appearance;
import javax.media.j3d.Bounds;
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

/**
 * Smoke effect. Smoke in Java3D FUN!
 */
public class SmokeJava3D extends EffectBase {

	/**
	 * These are loaded on the first construction and shared by every instance; the red one is used
	 * only by the two most opaque appearances.
	 */
	private static Texture sTexSmoke = null;
	private static Texture sTexSmokeRed = null;

	private static final float T0 = 0f;
	private static final float T1 = 1f;

	private static final float[] FRONTTEX = {
		T0, T0,
		T1, T0,
		T1, T1,
		T0, T1
	};

	/**
	 * Corners of a 2 by 2 quad in the xy plane, centred on the origin.
	 */
	private static final Point3f A = new Point3f(-1f, -1f, 0f);
	private static final Point3f B = new Point3f(1f, -1f, 0f);
	private static final Point3f C = new Point3f(1f, 1f, 0f);
	private static final Point3f D = new Point3f(-1f, 1f, 0f);

	private static final float INITIAL_TRANSPARENCY = 0.2f;
	private static final float MAX_TRANSPARENCY = 1f;
	private static final int TRANS_STEPS = 10;

	/**
	 * With 15 particles and 10 steps, 1.5 particles share an appearance: slot 14 gets index
	 * (int)(14 / 1.5) = 9.
	 */
	private static final int NO_PARTICLES = 15;
	private static final float NEWPARTICLE_TIME = 100f;

	private static final float ANIMATION_LENGTH = 1500f;
	private static final float MAX_SCALE = 4f;
	/**
	 * Translations of +0.5 and -0.5 in texture space, so a rotation placed between them turns the
	 * texture about its centre.
	 */
	private static final Transform3D sTransA = new Transform3D();
	private static final Transform3D sTransB = new Transform3D();

	private final TransformGroup mPosition;
	private TransformGroup[] mParticles;
	private Appearance[] mAppearances;
	private int mActiveParticle = 0;
	private float mLastTime = 0;
	private float mRaiseSpeed = 0.003f;

	private final Transform3D mTmpTrans = new Transform3D();
	private final Transform3D mTmpTrans2 = new Transform3D();
	private final Vector3f mTmpVec = new Vector3f();
	private final Vector3f mTmpVec2 = new Vector3f();
	private final Transform3D mTexTransform = new Transform3D();
	private final Transform3D mTexRot = new Transform3D();
	/**
	 * Emitter position from the previous update; it starts at the origin, so the first update
	 * measures movement from there.
	 */
	private final Vector3f mLastPos = new Vector3f(0, 0, 0);

	/**
	 * Creates a new puffing smoke effect that creates smoke automatically.
	 *
	 * @param effects
	 */
	public SmokeJava3D(Effects effects, TransformGroup position) {
		super(effects);
		mPosition = position;


		sTransA.setTranslation(new Vector3f(0.5f, 0.5f, 0f));
		sTransB.setTranslation(new Vector3f(-0.5f, -0.5f, 0f));
		if (null == sTexSmoke) {
			sTexSmoke = new TextureLoader(getEffects().getURLProvider().createURL("smoke.png"), null).getTexture();
			sTexSmokeRed = new TextureLoader(getEffects().getURLProvider().createURL("smokered.png"), null).getTexture();
		}

		createParticles(NO_PARTICLES);
	}

	private void createParticles(int noParticles) {
		mParticles = new TransformGroup[noParticles];

		Geometry part = createParticleGeometry();

		createSmokeAppearances(TRANS_STEPS);

		final float countPerAlpha = NO_PARTICLES / (TRANS_STEPS * 1.0f);


		Point3f rotPoint = new Point3f(0, 0, 0);
		// All particles share one quad geometry, and neighbouring slots share an appearance, so
		// transparency rises with slot.
		for (int i = 0; i < noParticles; i++) {
			TransformGroup tg = new TransformGroup();
			tg.setCollidable(false);
			tg.setPickable(false);

			OrientedShape3D shape3D = new OrientedShape3D();
			shape3D.setCapability(OrientedShape3D.ALLOW_APPEARANCE_WRITE);
			shape3D.setCapability(OrientedShape3D.ALLOW_APPEARANCE_READ);
			shape3D.setGeometry(part);

			int transIndex = (int)(i / countPerAlpha);
			shape3D.setAppearance(mAppearances[transIndex]);
			// Rotating about its own origin keeps each quad facing the viewer.
			shape3D.setAlignmentMode(OrientedShape3D.ROTATE_ABOUT_POINT);
			shape3D.setRotationPoint(rotPoint);
			tg.addChild(shape3D);

			tg.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
			tg.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
			mParticles[i] = tg;
			addChild(tg);
		}

	}


	public void setRaiseSpeed(float speed) {
		mRaiseSpeed = speed;
	}

	@Override
	public void update(long ms, float speedFactor) {
		// A particle is emitted once the summed speed factors exceed 100, and the count then
		// restarts at 0.
		mLastTime += speedFactor;

		if (mLastTime > NEWPARTICLE_TIME) {
			createParticle();
			mLastTime = 0;
		}
		updateParticles(speedFactor);
	}

	public Bounds getBounds() {
		return mPosition.getBounds();
	}

	private void createParticle() {
		mPosition.getTransform(mTmpTrans);
		mTmpTrans2.setIdentity();
		mTmpVec.set(0f, 0f, 2f);
		mTmpTrans2.setTranslation(mTmpVec);

		// Multiplying on the right applies the (0, 0, 2) offset in the emitter's local frame, two
		// units along its own z axis.
		mTmpTrans.mul(mTmpTrans2);

		activateParticle(mTmpTrans);
	}

	private void activateParticle(Transform3D trans) {
		// shift old particles

		for (int i = NO_PARTICLES - 1; i > 0; i--) {
			// Copying from the tail toward the head reads each slot before it is overwritten; slot
			// 14's old transform is discarded.
			mParticles[i - 1].getTransform(mTmpTrans2);
			mParticles[i].setTransform(mTmpTrans2);
		}

		// set in new particle
		mParticles[0].setTransform(trans);


		// change texture mapping (0 = most opaque, TRANS_STEPS most transparent)
		for (int i = TRANS_STEPS; i > -1; i--) {
			// The same back-to-front copy runs over all 11 appearances' texture transforms,
			// freeing appearance 0 for a new rotation.
			if (i > 0) {
				mAppearances[i - 1].getTextureAttributes().getTextureTransform(mTexTransform);
				mAppearances[i].getTextureAttributes().setTextureTransform(mTexTransform);
			} else {
				final TextureAttributes texatt = mAppearances[i].getTextureAttributes();
				mTexTransform.setIdentity();
				mTexTransform.mul(sTransA);
				// (int)(Math.random() * 3) is 0, 1 or 2, giving a turn of 0, 90 or 180 degrees.
				mTexRot.rotZ(Math.PI / 2 * (int)(Math.random() * 3));
				mTexTransform.mul(mTexRot);
				mTexTransform.mul(sTransB);

				texatt.setTextureTransform(mTexTransform);

			}
		}
	}

	private void updateParticles(float tpf) {

		// With a speed factor of 1 this is (100 - 1) / 100 = 0.99, so particles follow 99 percent
		// of the emitter's movement.
		final float lerpValue = (NEWPARTICLE_TIME - tpf) / NEWPARTICLE_TIME;

		mPosition.getTransform(mTmpTrans);
		mTmpTrans.get(mTmpVec2);
		mTmpVec2.sub(mLastPos);
		mTmpVec2.scale(lerpValue);
		mTmpTrans.get(mLastPos);

		for (int i = 0; i < NO_PARTICLES; i++) {
			mParticles[i].getTransform(mTmpTrans);
			mTmpTrans.get(mTmpVec);
			mTmpVec.add(mTmpVec2);
			mTmpTrans.setTranslation(mTmpVec);

			if (0f != mRaiseSpeed) {
				mTmpTrans.get(mTmpVec);
				// At the default speed of 0.003 and a speed factor of 1, each particle rises 0.003
				// units per update.
				mTmpVec.y += mRaiseSpeed * tpf;
				mTmpTrans.setTranslation(mTmpVec);
			}

			// Slot 0 gets scale 1 and slot 14 gets 1 + 4 * 14 / 15, about 4.73; the product is a
			// float, so the division does not truncate.
			float smokeScale = 1f + MAX_SCALE * i / NO_PARTICLES;
			mTmpTrans.setScale(smokeScale);
			mParticles[i].setTransform(mTmpTrans);
		}
	}


	private final Geometry createParticleGeometry() {
		QuadArray part = new QuadArray(4, GeometryArray.COORDINATES | GeometryArray.TEXTURE_COORDINATE_2);

		part.setTextureCoordinates(0, 0, FRONTTEX);

		part.setCoordinate(0, A);
		part.setCoordinate(1, B);
		part.setCoordinate(2, C);
		part.setCoordinate(3, D);
		return part;
	}

	private void createSmokeAppearances(int step) {

		mAppearances = new Appearance[step + 1];

		// (1 - 0.2) / 10 = 0.08, giving transparencies 0.2, 0.28 and so on up to 1.0 for the last
		// appearance.
		final float transDiff = (MAX_TRANSPARENCY - INITIAL_TRANSPARENCY) / step;

		Appearance appearance;
		TransparencyAttributes transAtt;
		for (int i = 0; i <= step; i++) {
			appearance = new Appearance();

			appearance.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_READ);
			appearance.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE);

			transAtt = new TransparencyAttributes();
			transAtt.setTransparencyMode(TransparencyAttributes.BLENDED);
			transAtt.setTransparency(INITIAL_TRANSPARENCY + i * transDiff);
			appearance.setTransparencyAttributes(transAtt);

			if (i < 2) {
				appearance.setTexture(sTexSmokeRed);
			} else {
				appearance.setTexture(sTexSmoke);
			}

			TextureAttributes texAttributes = new TextureAttributes();
			texAttributes.setTextureMode(TextureAttributes.MODULATE);
			// These capabilities let activateParticle rewrite texture rotations on live
			// appearances.
			texAttributes.setCapability(TextureAttributes.ALLOW_TRANSFORM_READ);
			texAttributes.setCapability(TextureAttributes.ALLOW_TRANSFORM_WRITE);

			appearance.setTextureAttributes(texAttributes);
			appearance.setCapability(Appearance.ALLOW_TEXTURE_ATTRIBUTES_READ);

			mAppearances[i] = appearance;
		}
	}

}
