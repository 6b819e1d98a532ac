/*
 * Keeps a textured, blended 6 by 6 quad lying flat under a followed transform group, two units
 * above the terrain height at its position. Each update takes the group's origin and its local (0,
 * 0, 1) point, moves the quad over the terrain there and turns it about y to match the group's
 * horizontal heading.
 */
package de.bradera.threed.fx;

import com.sun.j3d.utils.image.TextureLoader;

import de.bradera.threed.terrain.TerrainData;

import javax.media.j3d.Appearance;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.QuadArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3f;

/**
 * Textured shadow plane that follows a transform group over the terrain.
 */
public class TerrainShadow extends EffectBase {

    private final TransformGroup mPosition;
    private final TerrainData mTerrainData;

    private TransformGroup mTGShadow;
    private boolean mDoShadow = false;
    private final Transform3D mTmpTrans = new Transform3D();
    private static final float SS = 3f; // half the edge length of the shadow plane
    /**
     * Corners in the xz plane at y = 0; texture v runs from 1 at z = -3 to 0 at z = +3.
     */
    private static final Point3f SA = new Point3f(-SS, 0f, -SS);
    private static final Point3f SB = new Point3f(-SS, 0f, SS);
    private static final Point3f SC = new Point3f(SS, 0f, SS);
    private static final Point3f SD = new Point3f(SS, 0f, -SS);
    private static final Color3f BLACK = new Color3f(0f, 0f, 0f);
    private static final TexCoord2f TA = new TexCoord2f(0f, 1f);
    private static final TexCoord2f TB = new TexCoord2f(0f, 0f);
    private static final TexCoord2f TC = new TexCoord2f(1f, 0f);
    private static final TexCoord2f TD = new TexCoord2f(1f, 1f);

    private Point3f mPoint = new Point3f();
    private Vector3f mVector = new Vector3f();
    private Vector3f mVector2 = new Vector3f();
    private static final Vector3f FRONT_VEC = new Vector3f(0f, 0f, 1f);

    /**
     * Loaded on the first construction and shared by all instances.
     */
    private static Texture sTexture = null;

    public TerrainShadow(Effects effects, TransformGroup position, TerrainData terrainData) {
        super(effects);
        mPosition = position;
        mTerrainData = terrainData;

        if (sTexture == null) {
            sTexture = new TextureLoader(getEffects().getURLProvider().createURL("shadow_sop.png"), null).getTexture();
        }

        createShadow();
    }


    @Override
    public void update(long ms, float speedFactor) {
        updateShadow();
    }


    private void createShadow() {
        mTGShadow = new TransformGroup();
        mTGShadow.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

        final QuadArray geometry = new QuadArray(4, GeometryArray.COORDINATES | GeometryArray.TEXTURE_COORDINATE_2);
        geometry.setCoordinate(0, SA);
        geometry.setCoordinate(1, SB);
        geometry.setCoordinate(2, SC);
        geometry.setCoordinate(3, SD);
        geometry.setTextureCoordinate(0, 0, TA);
        geometry.setTextureCoordinate(0, 1, TB);
        geometry.setTextureCoordinate(0, 2, TC);
        geometry.setTextureCoordinate(0, 3, TD);


        final Appearance appearance = new Appearance();
        appearance.setTexture(sTexture);

        final TextureAttributes att = new TextureAttributes();
        att.setTextureMode(TextureAttributes.MODULATE);
        appearance.setTextureAttributes(att);

        final TransparencyAttributes transatt = new TransparencyAttributes();
        transatt.setTransparencyMode(TransparencyAttributes.BLENDED);
        appearance.setTransparencyAttributes(transatt);

        final Shape3D shape = new Shape3D(geometry, appearance);


        mTGShadow.addChild(shape);

        addChild(mTGShadow);
    }

    private void updateShadow() {
        mPosition.getTransform(mTmpTrans);
        mPoint.set(0f, 0f, 0f);
        // The transformed origin is the group's position in its parent's frame.
        mTmpTrans.transform(mPoint);

        mVector.set(mPoint);
        // Only the height comes from the terrain, sampled at the group's x and z.
        mVector.y = mTerrainData.getHeight(mPoint.x, mPoint.z) + 2f;

        mPoint.set(0f, 0f, 1f);
        mTmpTrans.transform(mPoint);
        mVector2.set(mPoint);

        mVector2.sub(mVector);
        // Zeroing y keeps just the horizontal heading and drops the height offset set above.
        mVector2.y = 0f;

        // The angle is unsigned, from 0 to pi, so the sign is taken from x below.
        final float angle = FRONT_VEC.angle(mVector2);

        mTmpTrans.setIdentity();

        // rotY with a positive angle turns local +z toward +x: heading (1, 0, 0) gives pi/2,
        // heading (-1, 0, 0) needs -pi/2.
        if (mVector2.x < 0f) {
            mTmpTrans.rotY(-angle);
        } else {
            mTmpTrans.rotY(angle);
        }
        mTmpTrans.setTranslation(mVector);
        mTGShadow.setTransform(mTmpTrans);
    }
}
