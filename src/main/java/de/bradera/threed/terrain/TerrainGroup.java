/*
 * Assembles the scene branch for a terrain: tiled ground and water, a sky background, a cloud
 * cluster and randomly placed woods. createTerrain builds a default tiled description and loads
 * the heightmap. It then places one transform group per tile in a 2×2 grid of zone branches and
 * adds trees through addObject, which needs mTiles filled. Sky and clouds come next; the clouds
 * read mTerrain, so the terrain must exist first. Capabilities are set before compile, because
 * Java 3D rejects capability changes on compiled nodes.
 */
package de.bradera.threed.terrain;

import com.sun.j3d.utils.image.TextureLoader;

import de.bradera.threed.frame.Universe;
import de.bradera.util.URLProvider;

import javax.media.j3d.Appearance;
import javax.media.j3d.Background;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Vector3d;

public class TerrainGroup extends BranchGroup {
	private URLProvider mBaseURL;
	
	private SimpleHeightmap mHeightMap = null;
	private TerrainData    mTerrain = null;
	private TerrainTexture mTexture = null;
	/**
	 * Holds one group per tile, stored row by row. addObject adds children to these groups later,
	 * so each one allows its children to extend.
	 */
	private TransformGroup[] mTiles = null;
	
	public TerrainGroup(URLProvider aBaseURL) {
		super();
		mBaseURL = aBaseURL;
	}
	
	public final TerrainData getTerrainData() {
		return mTerrain;
	}
	
	public void createTerrain(boolean aLowQuality) {
		TerrainInfo terrainInfo = createDefaultTerrainInfo(aLowQuality);
		// Only a TiledTerrainInfo produces geometry and sets mTerrain, which addClouds and
		// addObject both read.
		if (terrainInfo instanceof TiledTerrainInfo) {
			createTiledTerrain((TiledTerrainInfo) terrainInfo);
		}
		
		addSkyBox();

		addClouds();

		setCollidable(false);
		setPickable(false);
		setCapability(BranchGroup.ALLOW_DETACH);
		setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		compile();
	}
	
	private TerrainInfo createDefaultTerrainInfo(boolean aLowQuality) {
		TiledTerrainInfo terrainInfo = new TiledTerrainInfo();
		if (aLowQuality) {
			// Halves the heightmap resolution on each axis, which also halves the tree and leaf
			// counts in createWoods.
			terrainInfo.setQualityDivider(2);
		}
		terrainInfo.setHeightMap(mBaseURL.createURL("height.jpg"));
		terrainInfo.setTerrainTexture(mBaseURL.createURL("terrain.jpg"));
		terrainInfo.setDetailTexture(mBaseURL.createURL("detail.jpg"));
		terrainInfo.setWaterTexture(mBaseURL.createURL("water.jpg"));
		// The arguments are width, height and length, in that order.
		terrainInfo.setSizeFactors(30, 2, 30);
		int wBorder = 3;
		// Eight inner tiles plus a border of 3 on each side give a 14 × 14 grid.
		terrainInfo.setTileNumbers(8 + 2 * wBorder, 8 + 2 * wBorder);
		terrainInfo.setWaterBorder(wBorder);
		return terrainInfo;
	}
	
	private void createTiledTerrain(TiledTerrainInfo aTerrainInfo) {
        mTiles = new TransformGroup[aTerrainInfo.getXTiles() * aTerrainInfo.getZTiles()];
        mHeightMap = new SimpleHeightmap(aTerrainInfo.getHeightMap(), aTerrainInfo.getQualityDivider());
        TiledTerrain terrain = new TiledTerrain(mHeightMap, aTerrainInfo);
        mTexture = new TerrainTexture(1, 1);
        mTexture.setTextureData(aTerrainInfo);
        terrain.setTexture(mTexture);
        mTerrain = terrain;
        Vector3d tmpVec = new Vector3d();
        Transform3D tmpTRS = new Transform3D();
        BranchGroup tmpZone[][] = new BranchGroup[2][2];        
        for ( int i = 0; i < tmpZone.length; i++ ) {
        	for ( int j = 0; j < tmpZone[i].length; j++ ) {
        		tmpZone[i][j] = new BranchGroup();
        		tmpZone[i][j].setPickable(false);
        		tmpZone[i][j].setCollidable(false);
        	}
        }
        for (int y = 0; y < aTerrainInfo.getZTiles(); y++) {
            // Scales x and z by slightly more than one, so neighbouring tiles overlap by a hair.
            Vector3d sv = new Vector3d(1.0000100135803223d, 1.0d, 1.0000100135803223d);
            for (int x = 0; x < aTerrainInfo.getXTiles(); x++) {
                int tile = y * aTerrainInfo.getZTiles() + x;
                tmpVec.set((double) x * terrain.getTileWidth(), 0.0d, (double) y * terrain.getTileLength());
                tmpTRS.set(tmpVec);
                tmpTRS.setScale(sv);
                mTiles[tile] = new TransformGroup(tmpTRS);
                mTiles[tile].setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
                // Ground geometry goes on water tiles and on tiles that rise above the water
                // level. A non-water tile whose highest point stays at or below the water level
                // gets no ground.
                if (terrain.isWaterTile(x, y) || ((terrain.getMaxHeightOfTile(x, y) > terrain.getWaterHeight()))) {
                    mTiles[tile].addChild(terrain.getTile(x, y));
                }
                // A water surface is added to any non-water tile that dips to or below the water
                // level.
                if (!terrain.isWaterTile(x, y) && (terrain.getMinHeightOfTile(x, y) <= terrain.getWaterHeight())) {
                    mTiles[tile].addChild(terrain.createWaterTile());
                }
                // Maps each tile to a quadrant: with 14 tiles per side, rows and columns 0 to 6 go
                // to index 0 and 7 to 13 go to index 1.
                tmpZone[ y * 2 / aTerrainInfo.getZTiles() ][ x * 2 / aTerrainInfo.getXTiles() ].addChild(mTiles[tile]);
            }
        }
        for ( int i = 0; i < tmpZone.length; i++ ) {
        	for ( int j = 0; j < tmpZone[i].length; j++ ) {
        		this.addChild(tmpZone[i][j]);
        	}
        }
        createWoods(aTerrainInfo.getQualityDivider());
	}

	private void addSkyBox() {
		// SKYBOX background
        Background sky = new Background();
        sky.setApplicationBounds(Universe.GLOBAL_BOUNDS);
        sky.setGeometry(new SkyBox(mBaseURL));
        sky.setCollidable(false);
        sky.setPickable(false);
        addChild(sky);
	}
	
	private void addClouds() {
        // CLOUDS above terrain
        float cx = getTerrainData().getWidth() / 2;
        float cz = getTerrainData().getDepth() / 2;
        float cy = getTerrainData().getMaxHeight(cx, cz) + 50;
        addChild(new Clouds(cx, cz, cy));
	}

    public void addObject(Shape3D shape, double x, double y, double z) {
        // Splits world x and z into a tile index and an offset inside that tile: with tile width
        // 300, x = 750 gives tile 2 and local x 150. Coordinates beyond the grid give an index
        // outside mTiles.
        int xtile = (int) (x / ((TiledTerrain) mTerrain).getTileWidth());
        int ztile = (int) (z / ((TiledTerrain) mTerrain).getTileLength());
        x -= xtile * ((TiledTerrain) mTerrain).getTileWidth();
        z -= ztile * ((TiledTerrain) mTerrain).getTileLength();
        Transform3D shift = new Transform3D();
        shift.set(new Vector3d(x, y, z));
        TransformGroup shifted = new TransformGroup(shift);
        shifted.addChild(shape);
        // Wrapping in a BranchGroup lets the shape be added under a tile group that may already be
        // live.
        BranchGroup branch = new BranchGroup();
        branch.addChild(shifted);
        
        mTiles[ztile * ((TiledTerrain)mTerrain).getTilesX() + xtile].addChild(branch);
    }

    private void createWoods(int qualityDivider) {
        Appearance app = new Appearance();
        app.setTexture(new TextureLoader(mBaseURL.createURL("tree.png"), null).getTexture());
        TextureAttributes texAtt = new TextureAttributes();
        texAtt.setTextureMode(TextureAttributes.MODULATE);
        app.setTextureAttributes(texAtt);
        // The alpha test keeps only texels with alpha above 0.5, which cuts out the transparent
        // parts of the tree image. CULL_NONE shows both sides of each polygon.
        RenderingAttributes rendAtt = new RenderingAttributes();
        rendAtt.setAlphaTestValue(0.5f);
        rendAtt.setAlphaTestFunction(RenderingAttributes.GREATER);
        app.setRenderingAttributes(rendAtt);
        app.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_FILL,PolygonAttributes.CULL_NONE,0));

        // With divider 1 there are 80 woods of 60 leaves each; with divider 2 there are 40 woods
        // of 30 leaves.
        int numLeaf = 60 / qualityDivider;
        int num = 80 / qualityDivider;
        float range = 120f;
        float[] x = new float[numLeaf];
        float[] y = new float[numLeaf];
        float[] z = new float[numLeaf];
        Shape3D tree = null;
        Tree treeFactory = new Tree();
        TiledTerrain tiledTerrain = (TiledTerrain) mTerrain;
        // num falls only when a spot is accepted, so the loop keeps drawing positions until enough
        // suitable tiles have been hit.
        while (num > 0) {
            // Wood centres lie within the first 70% of the width and depth.
            float xt = (float) (Math.random() * mTerrain.getWidth() * 0.7f);
            float zt = (float) (Math.random() * mTerrain.getDepth() * 0.7f);
            float terrainHeight = 0.0f;
            
            int xtile = (int) (xt / tiledTerrain.getTileWidth());
            int ztile = (int) (zt / tiledTerrain.getTileLength());
            // Woods go only on tiles that are not water and lie wholly above the water level.
            if (!tiledTerrain.isWaterTile(xtile, ztile) && tiledTerrain.getMinHeightOfTile(xtile, ztile) > tiledTerrain.getWaterHeight()) {
                double atxl = xtile * tiledTerrain.getTileWidth();
                double atxg = (xtile + 1) * tiledTerrain.getTileWidth();
                double atzl = ztile * tiledTerrain.getTileLength();
                double atzg = (ztile + 1) * tiledTerrain.getTileLength();
                // Leaves spread over the whole tile, except that the span shrinks to a 240-wide
                // band on a side where the centre lies within range of the tile edge. For example,
                // tile [0, 300) with xt = 50 gives [0, 240).
                if (xt - range < atxl) {
                    atxg = Math.min(atxl + 2.0f * range, atxg);
                }
                else if (xt + range > atxg) {
                    atxl = Math.max(atxg - 2.0f * range, atxl);
                }
                if (zt - range < atzl) {
                    atzg = Math.min(atzl + 2.0f * range, atzg);
                }
                else if (zt + range > atzg) {
                    atzl = Math.max(atzg - 2.0f * range, atzl);
                }
                for (int i = 0; i < numLeaf; i++) {
                    // Leaf x and z are relative to the wood centre, but y is the absolute terrain
                    // height at each leaf.
                    x[i] = (float) (atxl + Math.random() * (atxg - atxl) - xt);
                    z[i] = (float) (atzl + Math.random() * (atzg - atzl) - zt);
                    y[i] = mTerrain.getHeight(x[i] + xt, z[i] + zt);
                }
                tree = treeFactory.createWood(x, y, z);
                tree.setAppearance(app);
                tree.setPickable(false);
                tree.setCollidable(false);
                // terrainHeight stays 0, so the wood's group is not raised and the leaf heights
                // keep their absolute values.
                addObject(tree, xt, terrainHeight, zt);
                num--;
            }
        }    	
    }

}
