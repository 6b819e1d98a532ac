package de.bradera.threed;

import de.bradera.threed.frame.Camera;
import de.bradera.threed.frame.CameraMount;
import de.bradera.threed.frame.Screen;
import de.bradera.threed.frame.Universe;

import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Transform3D;

/**
 * A universe seen through a camera on a small screen in a window, as a game joins them.
 */
public class TestScene {
	public final Universe mUniverse = new Universe();
	public final Camera mCamera = new Camera();
	public final CameraMount mMount = new CameraMount();
	public final Screen mScreen = new Screen();
	private final Frame mFrame = new Frame();

	/**
	 * @param view the mount's transform, set before it goes live
	 * @param content goes live before the mount, as the example joins its terrain: a billboard
	 *        that goes live under a still view may never turn to face it
	 */
	public TestScene(Transform3D view, BranchGroup... content) {
		for (BranchGroup group : content)
			mUniverse.add(group);
		mCamera.mount(mMount);
		mMount.setTransform(view);
		mUniverse.add(mMount);
		mScreen.setCamera(mCamera);
		mFrame.add(mScreen);
		mFrame.setSize(160, 120);
		mFrame.setVisible(true);
	}

	/**
	 * Takes screenshots until one satisfies the condition, for at most 20 seconds.
	 * 
	 * @return the last screenshot
	 */
	public BufferedImage waitForShot(Predicate<BufferedImage> condition) throws Exception {
		File file = File.createTempFile("shot", ".jpg");
		BufferedImage image = null;
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(200)) {
			try {
				mScreen.takeScreenshot(file.getPath());
			} catch (IllegalArgumentException e) {
				continue; // nothing is painted yet, so there is no image to save
			}
			image = ImageIO.read(file);
			if (condition.test(image))
				break;
		}
		file.delete();
		return image;
	}

	public void close() {
		mUniverse.close();
		mFrame.dispose();
	}

	/**
	 * @return how many pixels satisfy the condition on red, green and blue
	 */
	public static int count(BufferedImage image, Predicate<int[]> condition) {
		int n = 0;
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				int rgb = image.getRGB(x, y);
				if (condition.test(new int[] {rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255}))
					n++;
			}
		}
		return n;
	}
}
