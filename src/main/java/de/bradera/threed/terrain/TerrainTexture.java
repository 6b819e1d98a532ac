package de.bradera.threed.terrain;

import com.sun.j3d.utils.image.TextureLoader;

import java.net.URL;

import javax.media.j3d.Appearance;
import javax.media.j3d.Texture;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.TextureUnitState;

/**
 * Appearances of a terrain: land shows the terrain texture across the whole land with the detail
 * texture repeated over it, water shows the water texture.
 */
public class TerrainTexture
{
    private final int mRepeatX;
    private final int mRepeatZ;
    private final Appearance mLandAppearance = new Appearance();
    private final Appearance mWaterAppearance = new Appearance();

    /**
     * @param aRepeatX how often the terrain texture repeats across the land along x
     * @param aRepeatZ how often the terrain texture repeats across the land along z
     */
    public TerrainTexture(int aRepeatX, int aRepeatZ) {
        mRepeatX = aRepeatX;
        mRepeatZ = aRepeatZ;
    }

    /**
     * Loads the terrain, detail and water textures named by the info.
     */
    public void setTextureData(TerrainInfo aInfo) {
        // Unit 0 gives the land its colour, unit 1 darkens or lightens it with the detail.
        mLandAppearance.setTextureUnitState(new TextureUnitState[] {
            new TextureUnitState(load(aInfo.getTerrainTexture()), createAttributes(TextureAttributes.REPLACE), null),
            new TextureUnitState(load(aInfo.getDetailTexture()), createAttributes(TextureAttributes.MODULATE), null)
        });
        mWaterAppearance.setTexture(load(aInfo.getWaterTexture()));
        mWaterAppearance.setTextureAttributes(createAttributes(TextureAttributes.REPLACE));
    }

    public int getRepeatX() {
        return mRepeatX;
    }

    public int getRepeatZ() {
        return mRepeatZ;
    }

    /**
     * Land geometry carries two texture coordinate sets: 0 for the terrain texture, 1 for the
     * detail texture.
     */
    public Appearance getLandAppearance() {
        return mLandAppearance;
    }

    public Appearance getWaterAppearance() {
        return mWaterAppearance;
    }

    private static Texture load(URL aURL) {
        return new TextureLoader(aURL, null).getTexture();
    }

    private static TextureAttributes createAttributes(int aMode) {
        TextureAttributes att = new TextureAttributes();
        att.setTextureMode(aMode);
        return att;
    }
}
