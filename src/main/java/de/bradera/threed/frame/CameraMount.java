package de.bradera.threed.frame;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.ViewPlatform;

/**
 * View platform containing the actual camera perspective.
 * 
 * Here you can adjust the location the user is looking from.
 */
public class CameraMount extends BranchGroup {
	private final TransformGroup mTransformGroup;
	final ViewPlatform mViewPlatform;
	private final Transform3D mTransform;
	
	public CameraMount() {
		mTransformGroup = new TransformGroup();
		mViewPlatform = new ViewPlatform();
		mTransform = new Transform3D();

		// These capabilities let children be added and removed and the mount be detached once it
		// is live.
		this.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		this.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		this.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		this.setCapability(BranchGroup.ALLOW_DETACH);
		this.setBoundsAutoCompute(false);
		
		mTransformGroup.addChild(mViewPlatform);
		mTransformGroup.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		mTransformGroup.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		mTransformGroup.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		mTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		// Needed so setTransform and keyboard navigation can move the view while the graph is
		// live.
		mTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		
		this.addChild(mTransformGroup);
	}

	/**
	 * @return the transformgroup of the camera mount
	 */
	public final TransformGroup getTransformGroup() {
		return mTransformGroup;
	}
	
	/**
	 * @return current camera mount transform
	 */
	public Transform3D getTransform() {
		// Returns the same Transform3D every time, overwritten by the next call; copy it to keep
		// it.
		mTransformGroup.getTransform(mTransform);
		return mTransform;
	}

	/**
	 * Changes the transform of the camera mount.
	 * 
	 * @param transform the transform
	 */
	public void setTransform(Transform3D transform) {
		mTransformGroup.setTransform(transform);
	}
}
