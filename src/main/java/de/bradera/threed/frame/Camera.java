package de.bradera.threed.frame;

import com.sun.j3d.audioengines.javasound.JavaSoundMixer;

import javax.media.j3d.AudioDevice;
import javax.media.j3d.PhysicalBody;
import javax.media.j3d.PhysicalEnvironment;
import javax.media.j3d.View;

/**
 * Wrapper for view the user is looking through.
 * Also manages the camera mount.
 * 
 * A camera can be attached to any number of screens.
 */
public class Camera {
	private final View mView;
	private CameraMount mMount;
	private final long[] mFrameStartTimes;

	public Camera() {
		mView = new View();
		mMount = null;
		// Ten start times give nine frame intervals for getFPS to average.
		mFrameStartTimes = new long[10];
		
		PhysicalEnvironment environment = new PhysicalEnvironment();
		initSoundDevice(environment);
		mView.setPhysicalBody(new PhysicalBody());
		mView.setPhysicalEnvironment(environment);
		
		// Both clip distances are measured from the virtual eye in virtual-world units.
		mView.setFrontClipPolicy(View.VIRTUAL_EYE);
		mView.setBackClipPolicy(View.VIRTUAL_EYE);
		mView.setTransparencySortingPolicy(View.TRANSPARENCY_SORT_NONE);
	}
	
	public final View getView() {
		return mView;
	}

	/**
	 * Sets the maximum frame rate of this view.
	 * 
	 * @param framesPerSecond the framerate
	 */
	public final void setMaxFrameRate(int framesPerSecond) {
		Log.logger.fine("Framerate set to " + framesPerSecond);
		// Integer division gives whole milliseconds per frame, e.g. 60 fps -> 16 ms (about 62 fps
		// in practice); 0 throws ArithmeticException.
		mView.setMinimumFrameCycleTime(1000 / framesPerSecond);
	}
	
	/**
	 * @return current framerate
	 */
	public float getFPS() {
		// Java 3D fills the array newest first, so element i minus element i+1 is a positive
		// interval.
		this.getView().getFrameStartTimes(mFrameStartTimes);
		float time = 0f;
		for(int i = 0; i < mFrameStartTimes.length - 1; i++) {
			time += mFrameStartTimes[i] - mFrameStartTimes[i + 1];
		}
		// Example: starts 20 ms apart average 20 ms, giving 1000 / 20 = 50 fps. If every entry is
		// 0, time is 0 and the result is Infinity.
		time /= mFrameStartTimes.length - 1;
		return 1000f / time;
	}
	
	/**
	 * Sets the view range.
	 * 
	 * @param near the front clipping distance
	 * @param far the back clipping distance
	 */
	public final void setViewRange(double near, double far) {
		mView.setBackClipDistance(far);
		mView.setFrontClipDistance(near);
	}

	/**
	 * @return the front clipping distance
	 */
	public final double getNearClip() {
		return mView.getFrontClipDistance();
	}

	/**
	 * @return the back clipping distance
	 */
	public final double getFarClip() {
		return mView.getBackClipDistance();
	}

	/**
	 * Attaches this camera to the specified mount.
	 * 
	 * @param mount the mount to attach to
	 */
	public void mount(CameraMount mount) {
		mMount = mount;
		mView.attachViewPlatform(mount.mViewPlatform);
	}
	
	/**
	 * @return the currently attached mount
	 */
	public final CameraMount getMount() {
		return mMount;
	}
	
	/**
	 * Initializes the mixer used for this camera.
	 * If initalization fails, this does nothing but logging.
	 */
	private void initSoundDevice(PhysicalEnvironment environment) { 
		try {
			AudioDevice audioDevice = new JavaSoundMixer(environment);
			audioDevice.initialize();
		} catch (Throwable t) {
			Log.logger.warning("Cannot setup sound device!");
		}
	}
	
	/**
	 * Adds the specified screen to the set of screens in this camera's view.
	 * 
	 * @param screen the screen to add
	 */
	void addScreen(Screen screen) {
		mView.addCanvas3D(screen);
	}

	/**
	 * Removes the specified screen from the set of screens in this camera's view.
	 * 
	 * @param screen the screen to remove
	 */
	void removeScreen(Screen screen) {
		mView.removeCanvas3D(screen);
	}
	
	public void removeAllScreens() {
		// Goes through setCamera so each screen's camera reference is cleared as it leaves this
		// view; that removes the screen from the view's list, so the first one is taken each time.
		while(mView.numCanvas3Ds() > 0) {
			((Screen) mView.getCanvas3D(0)).setCamera(null);
		}
	}
}
