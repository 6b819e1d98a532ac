/*
 * Drives a camera mount from key events on one screen: a key navigator behavior moves the mount's
 * transform group and sits in a detachable branch added under the mount.
 */
package de.bradera.threed.frame;

import com.sun.j3d.utils.behaviors.keyboard.KeyNavigatorBehavior;

import javax.media.j3d.BranchGroup;

/**
 * Camera control using keyboard events.
 */
public class KeyboardCameraNavigation {
	KeyNavigatorBehavior mBehavior;
	BranchGroup mBranch;
	
	public KeyboardCameraNavigation(Screen screen, CameraMount mount) {
		mBehavior = new KeyNavigatorBehavior(screen, mount.getTransformGroup());
		// Infinite bounds keep the behavior scheduled wherever the view is.
		mBehavior.setSchedulingBounds(Universe.GLOBAL_BOUNDS);
		
		mBranch = new BranchGroup();
		mBranch.addChild(mBehavior);
		mBranch.setCapability(BranchGroup.ALLOW_DETACH);
		mBranch.compile();
		mount.addChild(mBranch);
	}
}
