/*
 * Tests the fx package by driving Effects.update with chosen times and deltas and reading each
 * effect's children. It covers the lifecycle of effects, the explosion's growth and fading, pooled
 * ground-hit puffs and debris, smoke and a smoke trail following a moving object, cannon shots
 * ahead of a ship, and a shadow lying on sloped ground. Most tests use an Effects on a detached
 * BranchGroup, so nothing renders and only the test advances time. Two tests run on a live
 * Universe; one of them checks that a second Effects takes the ParticleSystemManager over.
 * Particles are read as TransformGroups whose first child is the particle shape.
 */
package de.bradera.threed.fx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.indie.genesis.j3d.ParticleSystemManager;

import de.bradera.threed.frame.Universe;
import de.bradera.threed.terrain.TerrainData;
import de.bradera.util.BaseDirectoryURLProvider;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Node;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Vector3d;
import javax.vecmath.Point3f;

import org.junit.Before;
import org.junit.Test;

public class EffectsTest {
	private static final BaseDirectoryURLProvider DATA = new BaseDirectoryURLProvider("file:./data/");
	private static final float EPS = 1e-4f;
	private Effects mEffects;

	@Before
	public void setUp() {
		// A fresh Effects per test, so effects started in one test never tick in another.
		mEffects = new Effects(DATA, new BranchGroup());
	}

	private static Transform3D at(double x, double y, double z) {
		Transform3D t = new Transform3D();
		t.setTranslation(new Vector3d(x, y, z));
		return t;
	}

	/**
	 * Translation of a particle's TransformGroup; the cast fails for any other kind of child.
	 */
	private static Vector3d position(Node child) {
		Transform3D t = new Transform3D();
		((TransformGroup) child).getTransform(t);
		Vector3d v = new Vector3d();
		t.get(v);
		return v;
	}

	/**
	 * Uniform scale of the particle's transform.
	 */
	private static double scale(Node child) {
		Transform3D t = new Transform3D();
		((TransformGroup) child).getTransform(t);
		return t.getScale();
	}

	private static Shape3D particle(Node child) {
		return (Shape3D) ((TransformGroup) child).getChild(0);
	}

	/**
	 * Read and write capabilities, which a live scene requires for the effects to follow the
	 * object and the test to move it.
	 */
	private static TransformGroup movable(Transform3D t) {
		TransformGroup tg = new TransformGroup(t);
		tg.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		tg.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		return tg;
	}

	/**
	 * An effect counts as shown while it is a child of the Effects group.
	 */
	private boolean shown(Node effect) {
		return mEffects.getFXGroup().indexOfChild(effect) >= 0;
	}

	private static class Counting extends EffectBase {
		int mTicks = 0;

		Counting(Effects fx) {
			super(fx);
		}

		public void update(long currentMillis, float delta) {
			// Counts update calls, so tests see which effects were ticked.
			mTicks++;
		}
	}

	@Test
	public void effectsTickEveryActiveEffectUnlessDeactivated() {
		Counting a = new Counting(mEffects);
		Counting b = new Counting(mEffects);
		a.start();
		// Starting twice still gives one tick per update below, so a started effect is not
		// registered twice.
		a.start();
		b.start();
		mEffects.update(0, 10);
		assertEquals(1, a.mTicks);
		assertEquals(1, b.mTicks);
		assertTrue(shown(a) && shown(b));

		// stop takes b out of the updates and off the FX group.
		b.stop();
		mEffects.update(10, 10);
		assertEquals(2, a.mTicks);
		assertEquals(1, b.mTicks);
		assertFalse(b.isActive() || shown(b));

		String key = "de.bradera.threed.fx.Effects.Deactivated";
		// Set before the Effects is built and cleared in finally so later tests get normal
		// effects; the deactivated Effects ticks nothing.
		System.setProperty(key, "true");
		try {
			Effects off = new Effects(DATA, new BranchGroup());
			Counting c = new Counting(off);
			c.start();
			off.update(0, 10);
			assertEquals(0, c.mTicks);
		} finally {
			System.clearProperty(key);
		}
	}

	@Test
	public void explosionGrowsDarkensFadesAndStopsItself() {
		Explosion explosion = new Explosion(mEffects);
		explosion.start(at(100, 20, 50));
		assertTrue(explosion.isActive() && shown(explosion));

		// One update with a 700 ms delta puts every particle 700 ms into its life.
		mEffects.update(0, 700);
		Texture[] mixed = new Texture[10];
		for (int i = 0; i < 10; i++) {
			Vector3d v = position(explosion.getChild(i));
			// Each of the 10 particles lies within 4 of the start point in x and z, and up to 4
			// above it.
			assertTrue(v.toString(), Math.abs(v.x - 100) <= 4 && v.y >= 20 && v.y <= 24 && Math.abs(v.z - 50) <= 4);
			// 700 ms into a life of 700 to 1400 ms
			assertTrue(scale(explosion.getChild(i)) >= 8 - EPS && scale(explosion.getChild(i)) <= 14 + EPS);
			// Transparency is 0.6 at 700 ms, whatever the particle's lifetime.
			assertEquals(0.6f, particle(explosion.getChild(i)).getAppearance().getTransparencyAttributes().getTransparency(), EPS);
			mixed[i] = particle(explosion.getChild(i)).getAppearance().getTexture();
		}
		// At 1300 ms the particles are nearly clear at 0.97 and have switched to another texture.
		mEffects.update(700, 600);
		for (int i = 0; i < 10; i++) {
			assertEquals(0.97f, particle(explosion.getChild(i)).getAppearance().getTransparencyAttributes().getTransparency(), EPS);
			assertNotEquals(mixed[i], particle(explosion.getChild(i)).getAppearance().getTexture());
		}

		// At 1400 ms every particle is parked at (0, −50, 0), yet the explosion stays active until
		// one more update stops it.
		mEffects.update(1300, 100);
		for (int i = 0; i < 10; i++)
			assertEquals(new Vector3d(0, -50, 0), position(explosion.getChild(i)));
		assertTrue(explosion.isActive());
		mEffects.update(1400, 10);
		assertFalse(explosion.isActive() || shown(explosion));
	}

	@Test
	public void groundHitPuffsGrowAndFadeAndDebrisHasItsOwnTexture() {
		GroundHitSmoke smoke = new GroundHitSmoke(mEffects);
		smoke.start();
		// The pool's particles are searched for the one placed at (5, 1, 5).
		smoke.createParticle(at(5, 1, 5));
		Node puff = null;
		for (int i = 0; i < smoke.numChildren(); i++)
			if (position(smoke.getChild(i)).epsilonEquals(new Vector3d(5, 1, 5), EPS))
				puff = smoke.getChild(i);
		assertNotNull(puff);

		// At 150 ms: scale 2.5 and transparency 0.35.
		mEffects.update(0, 150);
		assertEquals(2.5, scale(puff), EPS);
		assertEquals(0.35f, particle(puff).getAppearance().getTransparencyAttributes().getTransparency(), EPS);
		// At 300 ms the puff is reset to the origin at scale 1, ready to be reused.
		mEffects.update(150, 150);
		assertEquals(new Vector3d(), position(puff));
		assertEquals(1, scale(puff), EPS);
		// back in the pool, and like the pooled particles never used, hidden
		assertEquals(1f, particle(puff).getAppearance().getTransparencyAttributes().getTransparency(), EPS);
		Node unused = smoke.getChild(smoke.indexOfChild(puff) == 0 ? 1 : 0);
		assertEquals(1f, particle(unused).getAppearance().getTransparencyAttributes().getTransparency(), EPS);
		// The smoke effect stays active with all its puffs back in the pool.
		assertTrue(smoke.isActive());

		Debris debris = new Debris(mEffects);
		Texture debrisTexture = particle(debris.getChild(0)).getAppearance().getTexture();
		assertNotNull(debrisTexture);
		// Debris is compared with the puff's texture to show the two differ.
		assertNotEquals(particle(puff).getAppearance().getTexture(), debrisTexture);
	}

	@Test
	public void smokeFollowsItsObject() {
		TransformGroup ship = movable(at(10, 0, 0));
		Smoke smoke = new Smoke(mEffects, ship);
		smoke.start();
		assertTrue(smoke.isActive());
		// Smoke adds its SmokeGenesisFX as the last child of the FX group; its first child carries
		// the object's position, here (10, 0, 0) straight after start.
		SmokeGenesisFX fx = (SmokeGenesisFX) mEffects.getFXGroup().getChild(mEffects.getFXGroup().numChildren() - 1);
		assertEquals(new Vector3d(10, 0, 0), position(fx.getChild(0)));

		ship.setTransform(at(30, 5, -2));
		// One update copies the moved object's translation.
		mEffects.update(0, 10);
		assertEquals(new Vector3d(30, 5, -2), position(fx.getChild(0)));

		smoke.stop();
		assertFalse(smoke.isActive() || shown(fx));
	}

	@Test
	public void smokeTrailPuffsBehindItsEmitterAndFollowsIt() {
		TransformGroup emitter = movable(new Transform3D());
		SmokeJava3D trail = new SmokeJava3D(mEffects, emitter);
		trail.start();
		mEffects.update(0, 101);
		// After 101 ms of delta the first puff sits at z = 2 and y = 0.303; below, 102 ms in all
		// gives 0.306.
		assertTrue(position(trail.getChild(0)).epsilonEquals(new Vector3d(0, 0.303, 2), EPS));

		emitter.setTransform(at(10, 0, 0));
		mEffects.update(101, 1);
		// With the emitter moved to x = 10, puffs 0 and 14 both sit at x = 9.9, at z = 2 and z = 0
		// respectively.
		assertTrue(position(trail.getChild(0)).epsilonEquals(new Vector3d(9.9, 0.306, 2), EPS));
		assertTrue(position(trail.getChild(14)).epsilonEquals(new Vector3d(9.9, 0.306, 0), EPS));
		assertEquals(1, scale(trail.getChild(0)), EPS);
		// Scale rises along the trail: puff 14 is 1 + 4 × 14/15 ≈ 4.73.
		assertEquals(1 + 4 * 14 / 15.0, scale(trail.getChild(14)), EPS);
	}

	@Test
	public void smokeTrailPuffsWhenTheSpeedFactorIsBelowOne() {
		SmokeJava3D trail = new SmokeJava3D(mEffects, movable(new Transform3D()));
		trail.start();
		// 250 updates of 0.5 add up to 125, so fractional deltas must accumulate for a puff to
		// appear.
		for (int frame = 0; frame < 250; frame++)
			mEffects.update(frame, 0.5f);
		assertEquals(2, position(trail.getChild(0)).z, EPS);
	}

	@Test
	public void cannonShotsScatterAheadOfTheShipEvery50Milliseconds() {
		Transform3D shipTransform = new Transform3D();
		shipTransform.rotY(0.7);
		shipTransform.setTranslation(new Vector3d(100, 20, 50));
		CannonShot shots = new CannonShot(mEffects, movable(shipTransform));
		shots.start();
		mEffects.update(0, 10);
		// The inverse maps each shot back into ship-local coordinates.
		Transform3D toShip = new Transform3D(shipTransform);
		toShip.invert();
		Vector3d[] placed = new Vector3d[12];
		for (int i = 0; i < 12; i++) {
			placed[i] = position(shots.getChild(i));
			Point3f local = new Point3f(placed[i]);
			toShip.transform(local);
			// The allowed sideways spread grows by 1 unit per 160 ahead: at local z = −160, both
			// |x| and |y| may be up to 1.
			float spread = -local.z / 160 + EPS;
			// Shots lie 15 to 315 units ahead, along local −z.
			assertTrue(local.toString(), local.z <= -15 && local.z >= -315 && Math.abs(local.x) <= spread && Math.abs(local.y) <= spread);
		}
		mEffects.update(10, 30);
		// Summed deltas of 10 + 30 = 40 stay under 50, so no shot moves yet.
		for (int i = 0; i < 12; i++)
			assertEquals(placed[i], position(shots.getChild(i)));
		mEffects.update(40, 30);
		// 30 more make 70, past 50, and the shots are placed anew.
		assertNotEquals(placed[0], position(shots.getChild(0)));
		// speed factors below 1 add up as well
		placed[0] = position(shots.getChild(0));
		// 102 × 0.5 = 51 also passes 50.
		for (int frame = 0; frame < 102; frame++)
			mEffects.update(70 + frame, 0.5f);
		assertNotEquals(placed[0], position(shots.getChild(0)));
	}

	@Test
	public void terrainShadowLiesOnTheTerrainUnderItsObjectAndTurnsWithIt() {
		// The height is 0.1x + 0.05z: at (30, 40) the ground is 3 + 2 = 5, and the shadow is
		// expected 2 above it, at 7.
		TerrainData slope = new Ground(0.1f, 0.05f);

		// Both signs of heading check that the shadow turns the same way as the object.
		for (double heading : new double[] {0.5, -0.5}) {
			Transform3D t = new Transform3D();
			t.rotY(heading);
			t.setTranslation(new Vector3d(30, 100, 40));
			TerrainShadow shadow = new TerrainShadow(mEffects, movable(t), slope);
			shadow.start();
			mEffects.update(0, 10);
			Transform3D placed = new Transform3D();
			((TransformGroup) shadow.getChild(0)).getTransform(placed);
			Vector3d v = new Vector3d();
			placed.get(v);
			assertTrue(v.toString(), v.epsilonEquals(new Vector3d(30, 3 + 2 + 2, 40), EPS));
			Vector3d front = new Vector3d(0, 0, 1);
			placed.transform(front);
			// The shadow's local +z must point where rotY(heading) would send it, (sin h, 0, cos
			// h).
			assertTrue(front.toString(), front.epsilonEquals(new Vector3d(Math.sin(heading), 0, Math.cos(heading)), EPS));
		}
	}

	@Test
	public void everyEffectRunsOnALiveScene() {
		Universe universe = new Universe();
		try {
			// On a live scene capabilities are enforced, which this test exercises for every
			// effect together.
			Effects live = new Effects(DATA, universe.getContent());
			TransformGroup ship = movable(at(20, 10, 20));
			BranchGroup shipBranch = new BranchGroup();
			shipBranch.setCapability(BranchGroup.ALLOW_DETACH);
			shipBranch.addChild(ship);
			universe.add(shipBranch);
			Explosion explosion = new Explosion(live);
			explosion.start(at(20, 0, 20));
			GroundHitSmoke smoke = new GroundHitSmoke(live);
			smoke.start();
			Debris debris = new Debris(live);
			debris.start();
			Effect[] following = {new Smoke(live, ship), new SmokeJava3D(live, ship), new CannonShot(live, ship),
					new TerrainShadow(live, ship, new Ground(0, 0))};
			for (Effect effect : following)
				effect.start();
			// 80 updates of 20 ms, 1600 ms in all, with the ship moving 0.2 along x per step; an
			// explosion life ends by 1400 ms, so the explosion must be done.
			for (int ms = 0; ms < 1600; ms += 20) {
				ship.setTransform(at(20 + ms / 100.0, 10, 20));
				// Every 200 ms a ground-hit puff and a piece of debris are placed at the same
				// spot.
				if (ms % 200 == 0) {
					smoke.createParticle(at(20, 0, 20));
					debris.createParticle(at(20, 0, 20));
				}
				live.update(ms, 20);
			}
			assertFalse(explosion.isActive());
			for (Effect effect : following)
				assertTrue(effect.isActive());
		} finally {
			universe.close();
		}
	}

	@Test
	public void aSecondEffectsOnALiveSceneTakesTheManagerOver() {
		Universe universe = new Universe();
		try {
			Effects first = new Effects(DATA, universe.getContent());
			Effects second = new Effects(DATA, universe.getContent());
			// The second Effects on the same live content takes the manager over: the first group
			// is left empty and the second holds one child.
			assertEquals(0, first.getFXGroup().numChildren());
			assertEquals(1, second.getFXGroup().numChildren());
			assertTrue(ParticleSystemManager.getCurrent().isLive());
		} finally {
			universe.close();
		}
	}

	/** Ground rising by the given amounts per unit of x and z. */
	private static class Ground implements TerrainData {
		private final float mPerX;
		private final float mPerZ;

		Ground(float perX, float perZ) {
			mPerX = perX;
			mPerZ = perZ;
		}

		/**
		 * A plane; getMaxHeight returns the same height, and width and depth are fixed at 1000.
		 */
		public float getHeight(float x, float z) {
			return x * mPerX + z * mPerZ;
		}

		public float getMaxHeight(float x, float z) {
			return getHeight(x, z);
		}

		public float getWidth() {
			return 1000;
		}

		public float getDepth() {
			return 1000;
		}
	}
}
