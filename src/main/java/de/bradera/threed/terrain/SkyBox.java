/*
 * Builds an open-bottomed textured box of five quads (top, front, back, right, left) for use as
 * background geometry. A static block fixes the eight corners. The constructor loads five images
 * into the shared TEXTURES array, then pairs each image with the quad that createQuad builds from
 * the FACES and TEXTURECOORDS entries of the same index. Those three arrays must stay in the same
 * face order.
 */
package de.bradera.threed.terrain;

import com.sun.j3d.utils.image.TextureLoader;

import de.bradera.util.BaseDirectoryURLProvider;
import de.bradera.util.URLProvider;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.QuadArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture;
import javax.media.j3d.TextureAttributes;
import javax.vecmath.Point3f;

public class SkyBox extends BranchGroup {

    /**
     * Every corner coordinate is plus or minus √2/2, about 0.707.
     */
    private static final float HALF_SQRT2 = (float) Math.sqrt(2.0) / 2.0f;

    private static final float SKYTOP = HALF_SQRT2;
    private static final float SKYBOTTOM = -HALF_SQRT2;
    private static final float SKYMIN = -HALF_SQRT2;
    private static final float SKYMAX = HALF_SQRT2;

    private static final Point3f[] VERTS = new Point3f[8];
    
    /**
     * Texture coordinates are inset by 1/511 from each edge, so each face samples just inside its
     * image border.
     */
    private static final float T0 = 1.0f / 511.0f;
    private static final float T1 = 510.0f / 511.0f;
    
    private static final float TOPTEX[] = new float[] {
        T0, T0,
        T1, T0,
        T1, T1,
        T0, T1
    };
        private static final float FRONTTEX[] = {
        T0, T0,
        T1, T0,
        T1, T1,
        T0, T1
    };
    private static final float BACKTEX[] = {
        T1, T0,
        T1, T1,
        T0, T1,
        T0, T0
    };
    private static final float RIGHTTEX[] = {
        T1, T0,    
        T1, T1,
        T0, T1,
        T0, T0
    };
    private static final float LEFTTEX[] = {
        T1, T0,
        T1, T1,
        T0, T1,
        T0, T0
    };
    /**
     * Row n holds the four (s,t) pairs for quad FACES[n], listed in the same order as that quad's
     * vertices.
     */
    private static final float[] TEXTURECOORDS[] = 
    { 
            TOPTEX,
            FRONTTEX, 
            BACKTEX,
            RIGHTTEX,
            LEFTTEX,
    };

    /**
     * These are indices into VERTS: 0 to 3 are the bottom corners and 4 to 7 the top ones. No quad
     * uses only 0 to 3, so the box has no floor.
     */
    private static final int TOP[] = {4,7,6,5};
    private static final int FRONT[] = {0,3,7,4};
    private static final int BACK[] = {1,5,6,2};
    private static final int RIGHT[] = {2,6,7,3};
    private static final int LEFT[] = {0,4,5,1};
    private static final int[] FACES[] =
    {
        TOP,  FRONT, BACK, RIGHT, LEFT
    };

    /**
     * The array is static, so each new SkyBox reloads the images and replaces the entries that
     * earlier instances filled.
     */
    private static final Texture[] TEXTURES = new Texture[5];
    static {
        VERTS[0] = new Point3f(SKYMIN, SKYBOTTOM, SKYMIN);
        VERTS[1] = new Point3f(SKYMIN, SKYBOTTOM, SKYMAX);
        VERTS[2] = new Point3f(SKYMAX, SKYBOTTOM, SKYMAX);
        VERTS[3] = new Point3f(SKYMAX, SKYBOTTOM, SKYMIN);
        VERTS[4] = new Point3f(SKYMIN, SKYTOP, SKYMIN);
        VERTS[5] = new Point3f(SKYMIN, SKYTOP, SKYMAX);
        VERTS[6] = new Point3f(SKYMAX, SKYTOP, SKYMAX);
        VERTS[7] = new Point3f(SKYMAX, SKYTOP, SKYMIN);
    }

    public SkyBox(URLProvider baseURL) {
        super();
        
        if (null == baseURL) {
            // Without a provider, images are looked up under ./data/skybox/ relative to the
            // working directory.
            baseURL = new BaseDirectoryURLProvider("file:./data/");
        }
        
        initTextures(baseURL);
        
        // A single TextureAttributes object is shared by all five appearances.
        TextureAttributes att = new TextureAttributes();
        att.setTextureMode(TextureAttributes.DECAL);
        for (int i = 0; i < TEXTURES.length; i++) {
            QuadArray quad = createQuad(i);
            Appearance app = new Appearance();
            app.setTexture(TEXTURES[i]);
            app.setTextureAttributes(att);
            addChild(new Shape3D(quad, app));
        }
    
        setCollidable(false);
        setPickable(false);
    }

    private static void initTextures(URLProvider aBaseURL) {
        TEXTURES[0] = new TextureLoader(aBaseURL.createURL("skybox/backtop.jpg"), null).getTexture();
        TEXTURES[1] = new TextureLoader(aBaseURL.createURL("skybox/backfront.jpg"), null).getTexture();
        TEXTURES[2] = new TextureLoader(aBaseURL.createURL("skybox/backback.jpg"), null).getTexture();
        TEXTURES[3] = new TextureLoader(aBaseURL.createURL("skybox/backright.jpg"), null).getTexture();
        TEXTURES[4] = new TextureLoader(aBaseURL.createURL("skybox/backleft.jpg"), null).getTexture();
    }

    QuadArray createQuad(int face) {
        int vertexFormat = (
            GeometryArray.COORDINATES |
            GeometryArray.TEXTURE_COORDINATE_2);
        QuadArray quad = new QuadArray(4, vertexFormat);
        // Copies the face's eight texture floats, starting at vertex 0.
        quad.setTextureCoordinates(0, 0, TEXTURECOORDS[face]);
        for (int i = 0; i < 4; i++) {
            quad.setCoordinate(i, VERTS[FACES[face][i]]);
        }
        return quad;
    }

    /**
     * Writes the four corners of face into quad starting at vertex offset, so a single QuadArray
     * could hold several faces.
     */
    void setFace(QuadArray quad, int offset, int[] face) {
        for (int i = 0; i < 4; i++) {
            quad.setCoordinate(offset + i, VERTS[face[i]]);
        }
    }
}
