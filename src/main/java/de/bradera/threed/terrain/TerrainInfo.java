/*
 * Holds the image URLs, size factors and quality divider that describe one terrain, through plain
 * setters and getters. Unset URLs stay null, and every factor and the divider default to 1.
 */
package de.bradera.threed.terrain;

import java.net.URL;

/**
 * Not really an abstraction level, rather a container for URLs and size settings.
 */
public class TerrainInfo
{
    private URL mURLHeightMap = null;
    private URL mURLTerrainTexture = null;
    private URL mURLDetailTexture = null;
    private URL mURLWaterTexture = null;
    /**
     * TerrainGroup sets width 30, height 2 and length 30.
     */
    private int mWidthFactor = 1;
    private int mLengthFactor = 1;
    private int mHeightFactor = 1;
    
    /** value to make terrain smaller on the expense of resolution merging pixels of the height map */
    private int mQualityDivider = 1;
    
    public void setHeightMap(URL aHeightMap) {
        mURLHeightMap = aHeightMap;
    }
    
    public URL getHeightMap() {
        return mURLHeightMap;
    }
    
    public void setTerrainTexture(URL aTerrainTexture) {
        mURLTerrainTexture = aTerrainTexture;
    }
    
    
    public URL getTerrainTexture() {
        return mURLTerrainTexture;
    }

    public void setDetailTexture(URL aDetailTexture) {
        mURLDetailTexture = aDetailTexture;
    }
    
    
    public URL getDetailTexture() {
        return mURLDetailTexture;
    }

    public void setWaterTexture(URL aWaterTexture) {
        mURLWaterTexture = aWaterTexture;
    }
    
    
    public URL getWaterTexture() {
        return mURLWaterTexture;
    }


    /**
     * The parameters come in the order width, height, length, while the fields are listed as
     * width, length, height. Callers must pass height second.
     */
    public void setSizeFactors(int width, int height, int length) {
        mWidthFactor = width;
        mHeightFactor = height;
        mLengthFactor = length;
    }
    
    public int getWidthFactor() {
        return mWidthFactor;
    }
    
    public int getHeightFactor() {
        return mHeightFactor;
    }
    
    public int getLengthFactor() {
        return mLengthFactor;
    }

    /**
     * Zero makes the heightmap loader's integer division throw; 2 halves each side of the image.
     */
    public void setQualityDivider(int aQualityDivider) {
        mQualityDivider = aQualityDivider;
    }
    
    public int getQualityDivider() {
        return mQualityDivider;
    }
}
