/*
 * Tests the frame classes on real windows built by TestScene. It covers the universe adding,
 * removing, clearing and closing content; the camera mount moved by code and by arrow keys; the
 * view range and frame rate cap; how screens attach to cameras; screenshots on Shift+P and Ctrl+P;
 * and HiResClock. Rendering is checked by polling screenshots until the centre pixel is or is not
 * red. Each test stores its scene in mScene, so tearDown closes the window even after a failed
 * assertion.
 */
package de.bradera.threed.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.j3d.utils.geometry.Box;

import de.bradera.threed.TestScene;

import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.media.j3d.Alpha;
import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.RotationInterpolator;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Vector3d;

import org.junit.After;
import org.junit.Test;

public class FrameTest {
	private TestScene mScene = null;

	@After
	public void tearDown() {
		// Null for the clock test, which builds no scene, and for a test that closed its scene
		// itself.
		if (null != mScene)
			mScene.close();
	}

	/** A red box 5 units in front of the camera, in a branch that can be removed again. */
	private static BranchGroup redBox() {
		Appearance red = new Appearance();
		// Flat colouring without lighting keeps the box pure red; at z = −5 it fills the middle of
		// an identity view looking along −z.
		red.setColoringAttributes(new ColoringAttributes(1f, 0f, 0f, ColoringAttributes.SHADE_FLAT));
		Transform3D t = new Transform3D();
		t.setTranslation(new Vector3d(0, 0, -5));
		TransformGroup tg = new TransformGroup(t);
		tg.addChild(new Box(1f, 1f, 1f, red));
		BranchGroup branch = new BranchGroup();
		// Detachable so Universe.remove can take it off the live scene again.
		branch.setCapability(BranchGroup.ALLOW_DETACH);
		branch.addChild(tg);
		return branch;
	}

	private static boolean redInMiddle(BufferedImage image) {
		int rgb = image.getRGB(image.getWidth() / 2, image.getHeight() / 2);
		// Red above 200 and green below 60; blue is not checked.
		return (rgb >> 16 & 255) > 200 && (rgb >> 8 & 255) < 60;
	}

	@Test
	public void universeShowsWhatWasAddedAndForgetsWhatWasRemoved() throws Exception {
		mScene = new TestScene(new Transform3D());
		BranchGroup box = redBox();
		mScene.mUniverse.add(box);
		// waitForShot returns its last image even when the condition never held, so the result is
		// tested again.
		assertTrue(redInMiddle(mScene.waitForShot(FrameTest::redInMiddle)));

		mScene.mUniverse.remove(box);
		assertFalse(redInMiddle(mScene.waitForShot(image -> !redInMiddle(image))));

		mScene.mUniverse.add(redBox());
		mScene.waitForShot(FrameTest::redInMiddle);
		// clearContent empties the content group even though the box branch added here is never
		// kept in a variable.
		mScene.mUniverse.clearContent();
		assertEquals(0, mScene.mUniverse.getContent().numChildren());

		mScene.close();
		// Closing removes every locale; mScene is set to null so tearDown does not close it a
		// second time.
		assertEquals(0, mScene.mUniverse.numLocales());
		mScene = null;
	}

	@Test
	public void cameraMovesByCodeAndByArrowKeys() throws Exception {
		mScene = new TestScene(new Transform3D());
		new KeyboardCameraNavigation(mScene.mScreen, mScene.mMount);
		Transform3D moved = new Transform3D();
		moved.setTranslation(new Vector3d(1, 2, 3));
		mScene.mMount.setTransform(moved);
		assertEquals(moved, mScene.mMount.getTransform());

		// An always-true condition returns at the first screenshot that succeeds, that is, once
		// the screen has painted.
		mScene.waitForShot(image -> true); // the screen is painted
		Vector3d before = new Vector3d();
		mScene.mMount.getTransform().get(before);
		long now = System.currentTimeMillis();
		// Press and release one second apart, holding the up arrow for about a second.
		mScene.mScreen.dispatchEvent(new KeyEvent(mScene.mScreen, KeyEvent.KEY_PRESSED, now, 0, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED));
		Thread.sleep(1000);
		mScene.mScreen.dispatchEvent(new KeyEvent(mScene.mScreen, KeyEvent.KEY_RELEASED, now + 1000, 0, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED));
		Vector3d after = new Vector3d();
		mScene.mMount.getTransform().get(after);
		// the view looks along -z, so the up arrow moves it forward
		assertTrue("moved forward: " + after, after.z < before.z - 0.1);
	}

	@Test
	public void cameraSettingsHoldAndFrameRateIsCapped() throws Exception {
		mScene = new TestScene(new Transform3D());
		mScene.mCamera.setViewRange(0.5, 500);
		assertEquals(0.5, mScene.mCamera.getNearClip(), 0);
		assertEquals(500, mScene.mCamera.getFarClip(), 0);

		// something turning keeps the camera rendering
		TransformGroup turning = new TransformGroup();
		turning.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		// A loop count of −1 repeats forever, one turn per 1000 ms.
		RotationInterpolator rotation = new RotationInterpolator(new Alpha(-1, 1000), turning);
		// Without scheduling bounds the interpolator would never be scheduled and nothing would
		// turn.
		rotation.setSchedulingBounds(Universe.GLOBAL_BOUNDS);
		BranchGroup branch = redBox();
		branch.addChild(turning);
		branch.addChild(rotation);
		mScene.mCamera.setMaxFrameRate(10);
		mScene.mUniverse.add(branch);
		Thread.sleep(3000);
		float fps = mScene.mCamera.getFPS();
		// After 3 s the rate must stay under the cap of 10, with 0.5 of slack, and above 2 to show
		// rendering kept going.
		assertTrue("fps " + fps, fps > 2 && fps < 10.5);
	}

	@Test
	public void screensAttachMoveAndDetach() throws Exception {
		mScene = new TestScene(new Transform3D());
		Camera first = mScene.mCamera;
		Camera second = new Camera();
		Screen screen = mScene.mScreen;
		assertSame(first, screen.getCamera());

		screen.setCamera(second);
		// Moving a screen to another camera removes it from the first camera's view.
		assertEquals(0, first.getView().numCanvas3Ds());
		assertSame(screen, second.getView().getCanvas3D(0));

		screen.setCamera(null);
		assertNull(screen.getCamera());
		assertEquals(0, second.getView().numCanvas3Ds());

		Screen[] screens = {screen, new Screen(), new Screen()};
		for (Screen s : screens)
			s.setCamera(first);
		assertEquals(3, first.getView().numCanvas3Ds());
		// removeAllScreens also clears each screen's camera, as checked below.
		first.removeAllScreens();
		assertEquals(0, first.getView().numCanvas3Ds());
		for (Screen s : screens)
			assertNull(s.getCamera());
	}

	@Test
	public void shiftOrCtrlPSavesWhatIsShownPlainPDoesNot() throws Exception {
		mScene = new TestScene(new Transform3D());
		mScene.mUniverse.add(redBox());
		mScene.waitForShot(FrameTest::redInMiddle);
		int[] modifiers = {0, KeyEvent.SHIFT_DOWN_MASK, KeyEvent.CTRL_DOWN_MASK};
		for (int modifier : modifiers) {
			// Files are counted before and after the key press, so the save must have happened by
			// the time dispatchEvent returns.
			File[] old = new File(".").listFiles((dir, name) -> name.startsWith("screenshot_"));
			mScene.mScreen.dispatchEvent(new KeyEvent(mScene.mScreen, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifier, KeyEvent.VK_P, 'P'));
			File[] now = new File(".").listFiles((dir, name) -> name.startsWith("screenshot_"));
			// Plain P saves nothing; Shift and Ctrl each add one file.
			assertEquals(old.length + (0 == modifier ? 0 : 1), now.length);
			for (File file : now) {
				if (!Arrays.asList(old).contains(file)) {
					assertTrue(file.getName().matches("screenshot_[^/]*_\\d+\\.jpg"));
					assertTrue(redInMiddle(ImageIO.read(file)));
					// Deleted so no screenshot is left in the working directory.
					file.delete();
				}
			}
		}
	}

	@Test
	public void hiResClockCountsFromItsAdjustment() throws Exception {
		assertTrue(HiResClock.isAvailable());
		HiResClock clock = new HiResClock();
		clock.adjust(5000);
		long start = clock.getCurrentTime();
		// adjust(5000) makes the clock read 5000 now; up to 20 ms may pass before the read.
		assertTrue(start >= 5000 && start < 5020);
		Thread.sleep(100);
		long later = clock.getCurrentTime();
		// 100 ms of sleep must show at least 90, with up to 1000 allowed for a slow scheduler.
		assertTrue("" + later, later >= start + 90 && later < start + 1000);

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The output of main is captured, and System.out is restored in finally even if main
		// throws.
		System.setOut(new PrintStream(printed));
		try {
			HiResClock.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// The printed value matches the isAvailable result asserted above.
		assertEquals("true", printed.toString().trim());
	}
}
