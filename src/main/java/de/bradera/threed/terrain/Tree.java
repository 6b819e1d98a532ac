package de.bradera.threed.terrain;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.QuadArray;
import javax.media.j3d.Shape3D;

/**
 * Builds woods: each tree is two crossed upright quads carrying the whole tree texture.
 */
public class Tree
{
    private static final float HEIGHT = 24f;
    private static final float HALF_WIDTH = 8f;

    /** texture coordinates of one quad, bottom left first, counter-clockwise */
    private static final float[] TEX = {
        0f, 0f,
        1f, 0f,
        1f, 1f,
        0f, 1f
    };

    /**
     * @return one shape with a tree standing at each point (aX[i], aY[i], aZ[i])
     */
    public Shape3D createWood(float[] aX, float[] aY, float[] aZ) {
        QuadArray quads = new QuadArray(aX.length * 8, GeometryArray.COORDINATES | GeometryArray.TEXTURE_COORDINATE_2);
        for (int i = 0; i < aX.length; i++) {
            float top = aY[i] + HEIGHT;
            // one quad across x, one across z
            quads.setCoordinates(i * 8, new float[] {
                aX[i] - HALF_WIDTH, aY[i], aZ[i],
                aX[i] + HALF_WIDTH, aY[i], aZ[i],
                aX[i] + HALF_WIDTH, top, aZ[i],
                aX[i] - HALF_WIDTH, top, aZ[i],
                aX[i], aY[i], aZ[i] - HALF_WIDTH,
                aX[i], aY[i], aZ[i] + HALF_WIDTH,
                aX[i], top, aZ[i] + HALF_WIDTH,
                aX[i], top, aZ[i] - HALF_WIDTH
            });
            quads.setTextureCoordinates(0, i * 8, TEX);
            quads.setTextureCoordinates(0, i * 8 + 4, TEX);
        }
        return new Shape3D(quads);
    }
}
