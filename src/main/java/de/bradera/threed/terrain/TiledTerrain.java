package de.bradera.threed.terrain;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Node;
import javax.media.j3d.QuadArray;
import javax.media.j3d.Shape3D;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;

/**
 * Terrain made of tiles. The height map covers the land tiles; the outer rings of tiles, the water
 * border, are water. Samples lie the width and length factors apart, and a height is the sample's
 * grey value times the height factor.
 */
public class TiledTerrain implements TerrainData
{
    /** sea level as a grey value of the height map */
    private static final float WATER_LEVEL = 20f;
    /** height map cells per repeat of the detail texture */
    private static final float DETAIL_CELLS = 4f;

    private final SimpleHeightmap mHeightMap;
    private final TiledTerrainInfo mInfo;
    /** height map cells per tile along x and z */
    private final int mCellsX;
    private final int mCellsZ;
    private final int mBorder;
    private TerrainTexture mTexture = null;

    /**
     * Each land tile gets as many whole height map cells as fit; samples left over at the far
     * edges of the height map are not used.
     */
    public TiledTerrain(SimpleHeightmap aHeightMap, TiledTerrainInfo aInfo) {
        mHeightMap = aHeightMap;
        mInfo = aInfo;
        mBorder = aInfo.getWaterBorder();
        mCellsX = Math.max(1, (aHeightMap.getWidth() - 1) / (aInfo.getXTiles() - 2 * mBorder));
        mCellsZ = Math.max(1, (aHeightMap.getDepth() - 1) / (aInfo.getZTiles() - 2 * mBorder));
    }

    public void setTexture(TerrainTexture aTexture) {
        mTexture = aTexture;
    }

    public float getTileWidth() {
        return mCellsX * mInfo.getWidthFactor();
    }

    public float getTileLength() {
        return mCellsZ * mInfo.getLengthFactor();
    }

    public int getTilesX() {
        return mInfo.getXTiles();
    }

    public float getWidth() {
        return mInfo.getXTiles() * getTileWidth();
    }

    public float getDepth() {
        return mInfo.getZTiles() * getTileLength();
    }

    public float getWaterHeight() {
        return WATER_LEVEL * mInfo.getHeightFactor();
    }

    public boolean isWaterTile(int x, int z) {
        return x < mBorder || z < mBorder || x >= mInfo.getXTiles() - mBorder || z >= mInfo.getZTiles() - mBorder;
    }

    /**
     * Height of sample (i, j) of the whole terrain, water border included. Outside the height map
     * the nearest edge sample counts.
     */
    private float getSample(int i, int j) {
        i = Math.min(Math.max(i - mBorder * mCellsX, 0), mHeightMap.getWidth() - 1);
        j = Math.min(Math.max(j - mBorder * mCellsZ, 0), mHeightMap.getDepth() - 1);
        return mHeightMap.getHeight(i, j) * mInfo.getHeightFactor();
    }

    /**
     * Interpolates on the triangles of the tile meshes: each cell is split along its diagonal from
     * sample (i + 1, j) to sample (i, j + 1).
     */
    public float getHeight(float x, float z) {
        float gx = x / mInfo.getWidthFactor();
        float gz = z / mInfo.getLengthFactor();
        int i = (int) Math.floor(gx);
        int j = (int) Math.floor(gz);
        float fx = gx - i;
        float fz = gz - j;
        if (fx + fz <= 1f) {
            float h = getSample(i, j);
            return h + fx * (getSample(i + 1, j) - h) + fz * (getSample(i, j + 1) - h);
        }
        float h = getSample(i + 1, j + 1);
        return h + (1f - fx) * (getSample(i, j + 1) - h) + (1f - fz) * (getSample(i + 1, j) - h);
    }

    /**
     * @return the highest point of the tile holding x, z
     */
    public float getMaxHeight(float x, float z) {
        return getMaxHeightOfTile((int) (x / getTileWidth()), (int) (z / getTileLength()));
    }

    public float getMinHeightOfTile(int x, int z) {
        return getTileHeight(x, z, false);
    }

    public float getMaxHeightOfTile(int x, int z) {
        return getTileHeight(x, z, true);
    }

    private float getTileHeight(int x, int z, boolean aMax) {
        float result = getSample(x * mCellsX, z * mCellsZ);
        for (int j = 0; j <= mCellsZ; j++) {
            for (int i = 0; i <= mCellsX; i++) {
                float h = getSample(x * mCellsX + i, z * mCellsZ + j);
                result = aMax ? Math.max(result, h) : Math.min(result, h);
            }
        }
        return result;
    }

    /**
     * @return the tile's node in tile-local coordinates: its mesh for land, its water surface for
     * a water tile
     */
    public Node getTile(int x, int z) {
        if (isWaterTile(x, z)) {
            return createWaterTile();
        }
        int columns = mCellsX + 1;
        IndexedTriangleArray mesh = new IndexedTriangleArray(columns * (mCellsZ + 1),
                GeometryArray.COORDINATES | GeometryArray.TEXTURE_COORDINATE_2 | GeometryArray.USE_COORD_INDEX_ONLY,
                2, new int[] {0, 1}, mCellsX * mCellsZ * 6);
        // the terrain texture spans the land; t runs from 1 at the first row to 0 at the last
        float landCellsX = (mInfo.getXTiles() - 2 * mBorder) * mCellsX;
        float landCellsZ = (mInfo.getZTiles() - 2 * mBorder) * mCellsZ;
        for (int j = 0; j <= mCellsZ; j++) {
            for (int i = 0; i <= mCellsX; i++) {
                int gi = x * mCellsX + i;
                int gj = z * mCellsZ + j;
                int vertex = j * columns + i;
                mesh.setCoordinate(vertex, new Point3f(i * mInfo.getWidthFactor(), getSample(gi, gj), j * mInfo.getLengthFactor()));
                mesh.setTextureCoordinate(0, vertex, new TexCoord2f(
                        (gi - mBorder * mCellsX) / landCellsX * mTexture.getRepeatX(),
                        (1f - (gj - mBorder * mCellsZ) / landCellsZ) * mTexture.getRepeatZ()));
                mesh.setTextureCoordinate(1, vertex, new TexCoord2f(gi / DETAIL_CELLS, gj / DETAIL_CELLS));
            }
        }
        int index = 0;
        for (int j = 0; j < mCellsZ; j++) {
            for (int i = 0; i < mCellsX; i++) {
                int v = j * columns + i;
                // two triangles facing up, split along the diagonal getHeight uses
                mesh.setCoordinateIndices(index, new int[] {v, v + columns, v + 1, v + 1, v + columns, v + columns + 1});
                index += 6;
            }
        }
        return new Shape3D(mesh, mTexture.getLandAppearance());
    }

    /**
     * @return a new flat water quad, one tile large, at the water height
     */
    public Node createWaterTile() {
        float w = getTileWidth();
        float l = getTileLength();
        float h = getWaterHeight();
        QuadArray quad = new QuadArray(4, GeometryArray.COORDINATES | GeometryArray.TEXTURE_COORDINATE_2);
        quad.setCoordinates(0, new float[] {0f, h, 0f, 0f, h, l, w, h, l, w, h, 0f});
        quad.setTextureCoordinates(0, 0, new float[] {0f, 1f, 0f, 0f, 1f, 0f, 1f, 1f});
        return new Shape3D(quad, mTexture.getWaterAppearance());
    }
}
