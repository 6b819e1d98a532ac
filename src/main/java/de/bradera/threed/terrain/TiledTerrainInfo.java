package de.bradera.threed.terrain;

/**
 * Terrain settings for a terrain made of tiles, some of them a water border around the land.
 */
public class TiledTerrainInfo extends TerrainInfo
{
    private int mXTiles = 1;
    private int mZTiles = 1;
    /** number of rings of water tiles around the land */
    private int mWaterBorder = 0;

    /**
     * Number of tiles along x and z, water border included.
     */
    public void setTileNumbers(int aXTiles, int aZTiles) {
        mXTiles = aXTiles;
        mZTiles = aZTiles;
    }

    public int getXTiles() {
        return mXTiles;
    }

    public int getZTiles() {
        return mZTiles;
    }

    public void setWaterBorder(int aWaterBorder) {
        mWaterBorder = aWaterBorder;
    }

    public int getWaterBorder() {
        return mWaterBorder;
    }
}
