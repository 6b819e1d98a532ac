package de.bradera.threed.frame;

import java.util.Map;

import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Locale;
import javax.media.j3d.Node;
import javax.media.j3d.VirtualUniverse;
import javax.vecmath.Point3d;

/**
 * Nodes are appended to the content branch of this universe.
 * 
 * This must be connected to at least one camera to be visible.
 */
public class Universe extends VirtualUniverse {
	private final Locale mLocale;
	private final BranchGroup mContent;
	
	public final static Point3d CENTER;
	public final static BoundingSphere GLOBAL_BOUNDS;
	
	static {
		CENTER = new Point3d(0.0, 0.0, 0.0);
		// An infinite radius contains every point, so nodes using these bounds are always active.
		GLOBAL_BOUNDS = new BoundingSphere(CENTER, Double.POSITIVE_INFINITY);
	}
	
	/**
	 * Creates a universe with an empty content branch.
	 */
	public Universe() {
		mLocale = new Locale(this);
		mContent = new BranchGroup();
		
		logInfo();
		
		// Capabilities must be set before addBranchGraph makes the branch live; afterwards they
		// can no longer be changed.
		mContent.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		mContent.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		mContent.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		mContent.setCapability(BranchGroup.ALLOW_DETACH);
		mContent.setBoundsAutoCompute(false);
		mLocale.addBranchGraph(mContent);
	}

	/**
	 * Order matters: children are removed while the branch is still attached, then the branch and
	 * finally all locales go.
	 */
	public void close() {
		clearContent();
		mLocale.removeBranchGraph(mContent);
		removeAllLocales();
	}

	/**
	 * Adds the specified node to the universe
	 * 
	 * @param node the node to add
	 */
	public final void add(Node node) {
		// The content branch is live, so Java 3D only accepts BranchGroup nodes here.
		mContent.addChild(node);
	}

	/**
	 * Removes the specified node from the universe.
	 * 
	 * @param node the node to remove
	 */
	public final void remove(Node node) {
		mContent.removeChild(node);
	}
	
	/**
	 * @return the branchgroup which represents the universe.
	 */
	public final BranchGroup getContent() {
		return this.mContent;
	}
	
	/**
	 * Removes all nodes in the universe.
	 */
	public final void clearContent() {
		// Relies on ALLOW_CHILDREN_WRITE, set in the constructor.
		this.getContent().removeAllChildren();
	}

	private final void logInfo() {
		Map properties = VirtualUniverse.getProperties();
		Log.logger.fine("version = " + properties.get("j3d.version"));
		Log.logger.fine("vendor = " + properties.get("j3d.vendor") );
		Log.logger.fine("specification.version = " + properties.get("j3d.specification.version"));
		Log.logger.fine("specification.vendor = " + properties.get("j3d.specification.vendor"));
		Log.logger.fine("renderer = " + properties.get("j3d.renderer") + "\n");
	}
}
