/*
 * Opens an 800×600 window on a Java 3D universe, builds the height-mapped terrain from ./data/,
 * and sends a colour cube round the middle of the island with smoke, a smoke trail, cannon shots
 * and a ground shadow following it. The terrain goes live before the camera mount, and the mount
 * gets its first view before it goes live. A loop then runs while the window exists. Each pass
 * moves the cube by the clock and advances all effects by the time since the previous pass. Every
 * 3000 ms it sets off an explosion, ground-hit smoke and debris on the ground beneath the cube,
 * and every 5000 ms it logs the frame rate.
 */
package de.bradera.threed.example;

import com.sun.j3d.utils.geometry.ColorCube;

import de.bradera.threed.frame.Camera;
import de.bradera.threed.frame.CameraMount;
import de.bradera.threed.frame.HiResClock;
import de.bradera.threed.frame.KeyboardCameraNavigation;
import de.bradera.threed.frame.Log;
import de.bradera.threed.frame.Screen;
import de.bradera.threed.frame.Universe;
import de.bradera.threed.fx.CannonShot;
import de.bradera.threed.fx.Debris;
import de.bradera.threed.fx.Effects;
import de.bradera.threed.fx.Explosion;
import de.bradera.threed.fx.GroundHitSmoke;
import de.bradera.threed.fx.Smoke;
import de.bradera.threed.fx.SmokeJava3D;
import de.bradera.threed.fx.TerrainShadow;
import de.bradera.threed.terrain.TerrainData;
import de.bradera.threed.terrain.TerrainGroup;
import de.bradera.util.BaseDirectoryURLProvider;
import de.bradera.util.URLProvider;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Does the game's part: a window showing the terrain and an object circling over it with its
 * effects. Arrow keys move the view, Shift+P saves a screenshot. Argument "low" builds the terrain
 * in low quality.
 */
public class Example {
	public static void main(String[] args) throws InterruptedException {
		// Final so the window listener below can close it.
		final Universe universe = new Universe();
		Camera camera = new Camera();
		camera.setViewRange(1, 30000);
		camera.setMaxFrameRate(30);
		CameraMount mount = new CameraMount();
		camera.mount(mount);

		Screen screen = new Screen();
		screen.setCamera(camera);
		// Arrow keys on the screen move the mount, and with it the camera.
		new KeyboardCameraNavigation(screen, mount);
		Frame frame = new Frame("de.bradera.threed example");
		frame.add(screen, BorderLayout.CENTER);
		frame.setSize(800, 600);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				universe.close();
				System.exit(0);
			}
		});
		frame.setVisible(true);
		// Takes keyboard focus so the navigation receives key events without a click first.
		screen.requestFocus();

		URLProvider data = new BaseDirectoryURLProvider("file:./data/");
		TerrainGroup terrainGroup = new TerrainGroup(data);
		// The length check keeps a run with no arguments from indexing an empty array; any other
		// first argument gives the normal quality.
		terrainGroup.createTerrain(args.length > 0 && "low".equals(args[0]));
		universe.add(terrainGroup);
		TerrainData terrain = terrainGroup.getTerrainData();
		Effects effects = new Effects(data, universe.getContent());

		TransformGroup ship = new TransformGroup();
		// Writing is needed because moveShip changes the transform every pass once the branch is
		// live; reading lets the transform be queried while live.
		ship.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		ship.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		ship.addChild(new ColorCube(2));
		BranchGroup shipBranch = new BranchGroup();
		// lets Universe.close take it off the live scene
		shipBranch.setCapability(BranchGroup.ALLOW_DETACH);
		shipBranch.addChild(ship);
		universe.add(shipBranch);

		// The object circles the middle of the island; the camera looks on from outside the circle.
		double cx = terrain.getWidth() / 2;
		double cz = terrain.getDepth() / 2;
		double radius = 80;
		Transform3D view = new Transform3D();
		double eyeHeight = terrain.getHeight((float) cx, (float) cz) + 60;
		// The eye stands 2 × 80 = 160 units from the centre along +z and 60 above the ground at
		// the centre, and it looks 35 units downward onto the centre.
		view.lookAt(new Point3d(cx, eyeHeight, cz + radius * 2), new Point3d(cx, eyeHeight - 35, cz), new Vector3d(0, 1, 0));
		// lookAt yields the world-to-eye transform; inverting it gives the eye's placement in the
		// world, which is what the mount holds.
		view.invert();
		// Placed before the mount goes live, so billboards face the first view already.
		mount.setTransform(view);
		universe.add(mount);

		Transform3D shipTransform = new Transform3D();
		// Time 0 places the cube at (cx + 80, ground + 20, cz) before the following effects start,
		// so they start at its real position.
		moveShip(ship, shipTransform, terrain, cx, cz, radius, 0);
		new Smoke(effects, ship).start();
		new SmokeJava3D(effects, ship).start();
		new CannonShot(effects, ship).start();
		new TerrainShadow(effects, ship, terrain).start();
		// Not started here: start(ground) in the loop starts it anew at each blast.
		Explosion explosion = new Explosion(effects);
		GroundHitSmoke groundHit = new GroundHitSmoke(effects);
		groundHit.start();
		Debris debris = new Debris(effects);
		debris.start();

		HiResClock clock = new HiResClock();
		long last = clock.getCurrentTime();
		// Equal to the start time, so the first blast fires on the first pass.
		long nextBlast = last;
		long nextLog = last + 5000;
		Transform3D ground = new Transform3D();
		Vector3d position = new Vector3d();
		while (frame.isDisplayable()) {
			long now = clock.getCurrentTime();
			moveShip(ship, shipTransform, terrain, cx, cz, radius, now);
			if (now >= nextBlast) {
				// The cube's translation, dropped onto the terrain, so blasts happen on the ground
				// below it rather than in the air.
				shipTransform.get(position);
				position.y = terrain.getHeight((float) position.x, (float) position.z);
				ground.set(position);
				explosion.start(ground);
				groundHit.createParticle(ground);
				debris.createParticle(ground);
				// The next blast is counted from this pass, so a late pass shifts the schedule
				// instead of firing blasts back to back.
				nextBlast = now + 3000;
			}
			if (now >= nextLog) {
				Log.logger.info("FPS: " + camera.getFPS());
				nextLog = now + 5000;
			}
			// The delta is the time since the previous pass, roughly the 20 ms sleep plus the work
			// done.
			effects.update(now, now - last);
			last = now;
			Thread.sleep(20);
		}
	}

	/**
	 * Places the object on its circle for the given time, 20 above the terrain, heading along the
	 * circle.
	 */
	private static void moveShip(TransformGroup ship, Transform3D transform, TerrainData terrain,
			double cx, double cz, double radius, long millis) {
		// One radian per 8000 ms, so a lap takes 2π × 8 ≈ 50.3 s; at 4000 ms the angle is 0.5,
		// giving x ≈ cx + 70.2 and z ≈ cz + 38.4.
		double angle = millis / 8000.0;
		double x = cx + Math.cos(angle) * radius;
		double z = cz + Math.sin(angle) * radius;
		// Heading π − angle turns the cube's local −z to (−sin angle, 0, cos angle), the direction
		// in which the circle is travelled.
		transform.rotY(Math.PI - angle);
		// Set after rotY, since rotY resets the whole matrix, translation included.
		transform.setTranslation(new Vector3d(x, terrain.getHeight((float) x, (float) z) + 20, z));
		ship.setTransform(transform);
	}
}
