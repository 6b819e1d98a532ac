package de.bradera.threed.terrain;

/** Data interface to query properties of a terrain */
public interface TerrainData
{
    /** get interpolated height for x,z coordinates */
    public float getHeight(float x, float z);
    
    /** get maximum height of terrain */
    public float getMaxHeight(float x, float z);
    
    /** width of terrain */
    public float getWidth();
    
    /** depth of terrain */
    public float getDepth();
}
