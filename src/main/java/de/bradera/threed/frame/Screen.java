/*
 * Canvas3D that shows a Camera's view and can save its contents as a JPEG. Construction chooses a
 * graphics configuration from the j3d.stereo system property, logs the renderer's capabilities,
 * and installs a key listener for screenshots. setCamera keeps mCamera and the camera view's
 * canvas list in step, and Camera.removeAllScreens detaches screens through it. takeScreenshot
 * reads the current framebuffer into a raster and writes it out through ImageIO.
 */
package de.bradera.threed.frame;

import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.DateFormat;
import java.util.Date;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.ImageComponent;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Raster;

/**
 * Window attached to a camera.
 * 
 * This is actually a single OpenGL context.
 */
public class Screen extends Canvas3D {
	/**
	 * Stays null until setCamera attaches a camera, and is set back to null when the screen is
	 * detached.
	 */
	private Camera mCamera = null;
	/**
	 * Static, so all screens share one counter and file names stay distinct across screens within
	 * a run.
	 */
	private static int sScreenshotCounter = 0;
	
	public Screen() {
		// The configuration has to exist before the superclass constructor runs, so it comes from
		// a static method.
		super(getPreferredConfiguration());
		logInfo();
		
		// P with shift or ctrl held takes a screenshot
		addKeyListener(new KeyAdapter() {
			// Shift+P, Ctrl+P or Ctrl+Shift+P all take a screenshot; plain P does nothing because
			// the modifier mask test gives zero.
			public void keyPressed(KeyEvent e) {
				if(KeyEvent.VK_P == e.getKeyCode() 
						&& 0 != (e.getModifiersEx() & (KeyEvent.SHIFT_DOWN_MASK | KeyEvent.CTRL_DOWN_MASK))) {
					DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
					// Slashes in the short date would act as path separators, so they become
					// dashes; the pre-increment numbers the first shot 1, and the relative name
					// resolves against the working directory.
					takeScreenshot("screenshot_" 
							+ df.format(new Date()).replace('/', '-') + "_"
							+ (++sScreenshotCounter) + ".jpg");
				}
			}
		});
	}
	
	/**
	 * @return the camera attached to this screen
	 */
	public Camera getCamera() {
		return mCamera;
	}
	

	/**
	 * Attaches this screen to a camera. This automatically removes the screen
	 * from the previous view.
	 * 
	 * @param camera the camera to attach the screen to.
	 */
	public void setCamera(Camera camera) {
		// Leaving the old view first means the screen is only ever in one camera's view; passing
		// null just detaches, which is what lets Camera.removeAllScreens empty its list.
		if(null != mCamera) {
			mCamera.removeScreen(this);
		}
		mCamera = camera;
		if(null != mCamera) {
			mCamera.addScreen(this);
		}
	}

	/**
	 * Saves the current screen in a file.
	 * 
	 * @param path file path for the screenshot
	 */
	public void takeScreenshot(String path) {
		// Sized to the canvas's current width and height, the RGB image receives the pixels that
		// readRaster copies from the graphics context.
		Raster raster = new Raster();
		raster.setType(Raster.RASTER_COLOR);
		// allow reading the image back
		raster.setCapability(Raster.ALLOW_IMAGE_READ);
		
		Dimension size = this.getSize();
		raster.setSize(size);
		
		ImageComponent2D image = new ImageComponent2D(ImageComponent.FORMAT_RGB, size.width, size.height);
		raster.setImage(image);
		this.getGraphicsContext3D().readRaster(raster);
		
		BufferedImage img = raster.getImage().getImage();
		try {
			// A write failure is only printed; the caller gets no exception and no log entry.
			ImageIO.write(img, "jpeg", new File(path));
			Log.logger.info("Screenshot saved as: " + path);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private final static GraphicsConfiguration getPreferredConfiguration() {
		final GraphicsConfigTemplate3D gc = new GraphicsConfigTemplate3D();

		// Reads the property inside a privileged block so the lookup can succeed when a security
		// manager is installed.
		String stereoStr = (String) AccessController
				.doPrivileged(new PrivilegedAction() {
					public Object run() {
						return System.getProperty("j3d.stereo");
					}
				});

		// Only the exact strings REQUIRED and PREFERRED change the template; a missing or other
		// value keeps its default stereo setting.
		if (stereoStr != null) {
			if (stereoStr.equals("REQUIRED")) {
				gc.setStereo(GraphicsConfigTemplate3D.REQUIRED);
			} else if (stereoStr.equals("PREFERRED")) {
				gc.setStereo(GraphicsConfigTemplate3D.PREFERRED);
			}
		}
		return GraphicsEnvironment.getLocalGraphicsEnvironment()
				.getDefaultScreenDevice().getBestConfiguration(gc);
	}
	
	/**
	 * Logged at FINE, so these lines appear only when the package logger allows that level; a
	 * missing key prints as null.
	 */
	private final void logInfo() {
		Map properties = queryProperties();
		Log.logger.fine("Renderer version = " + properties.get("native.version"));
		Log.logger.fine("doubleBufferAvailable = " + properties.get("doubleBufferAvailable"));
		Log.logger.fine("stereoAvailable = " + properties.get("stereoAvailable"));
		Log.logger.fine("sceneAntialiasingAvailable = " + properties.get("sceneAntialiasingAvailable"));
		Log.logger.fine("sceneAntialiasingNumPasses = " + properties.get("sceneAntialiasingNumPasses"));
		Log.logger.fine("textureColorTableSize = " + properties.get("textureColorTableSize"));
		Log.logger.fine("textureEnvCombineAvailable = " + properties.get("textureEnvCombineAvailable"));
		Log.logger.fine("textureCombineDot3Available = " + properties.get("textureCombineDot3Available"));
		Log.logger.fine("textureCombineSubtractAvailable = " + properties.get("textureCombineSubtractAvailable"));
		Log.logger.fine("texture3DAvailable = " + properties.get("texture3DAvailable"));
		Log.logger.fine("textureCubeMapAvailable = " + properties.get("textureCubeMapAvailable"));
		Log.logger.fine("textureSharpenAvailable = " + properties.get("textureSharpenAvailable"));
		Log.logger.fine("textureDetailAvailable = " + properties.get("textureDetailAvailable"));
		Log.logger.fine("textureFilter4Available = " + properties.get("textureFilter4Available"));
		Log.logger.fine("textureAnisotropicFilterDegreeMax = " + properties.get("textureAnisotropicFilterDegreeMax"));
		Log.logger.fine("textureBoundaryWidthMax = " + properties.get("textureBoundaryWidthMax"));
		Log.logger.fine("textureWidthMax = " + properties.get("textureWidthMax"));
		Log.logger.fine("textureHeightMax = " + properties.get("textureHeightMax"));
		Log.logger.fine("textureLodOffsetAvailable = " + properties.get("textureLodOffsetAvailable"));
		Log.logger.fine("textureLodRangeAvailable = " + properties.get("textureLodRangeAvailable"));
		Log.logger.fine("textureUnitStateMax = " + properties.get("textureUnitStateMax"));
		Log.logger.fine("compressedGeometry.majorVersionNumber = " + properties.get("compressedGeometry.majorVersionNumber"));
		Log.logger.fine("compressedGeometry.minorVersionNumber = " + properties.get("compressedGeometry.minorVersionNumber"));
		Log.logger.fine("compressedGeometry.minorMinorVersionNumber = " + properties.get("compressedGeometry.minorMinorVersionNumber"));
	}
}
