/*
 * Checks the terrain classes against small known inputs and against the project's data folder.
 * Small height maps are written as temporary greyscale PNGs by greyImage, and smallTerrain turns
 * them into a fixed 6 x 6 tile terrain, so expected heights, tile bounds and mesh vertices can be
 * traced back to single grey values. Larger tests build a TerrainGroup from the data folder,
 * render it in a TestScene, or make it live in a Universe. Tests share only the DATA provider and
 * the HEIGHT_MAP URL; each test builds its own objects.
 */
package de.bradera.threed.terrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.bradera.threed.TestScene;
import de.bradera.threed.frame.Universe;
import de.bradera.util.BaseDirectoryURLProvider;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.media.j3d.Background;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import org.junit.Test;

public class TerrainTest {
	/**
	 * Names resolve against a relative file URL, so the data folder is looked up under the working
	 * directory the tests run in.
	 */
	private static final BaseDirectoryURLProvider DATA = new BaseDirectoryURLProvider("file:./data/");
	private static final URL HEIGHT_MAP = DATA.createURL("height.jpg");

	/** Writes a greyscale PNG with the given values, rows along depth, and returns its URL. */
	private static URL greyImage(int[][] grey) throws Exception {
		// Width comes from the first row and height from the row count, so every row is taken to
		// be as long as the first and an empty array fails here.
		BufferedImage image = new BufferedImage(grey[0].length, grey.length, BufferedImage.TYPE_BYTE_GRAY);
		for (int j = 0; j < grey.length; j++)
			image.getRaster().setPixels(0, j, grey[j].length, 1, grey[j]);
		File file = File.createTempFile("height", ".png");
		// Each call makes a new file, so they are removed when the JVM exits.
		file.deleteOnExit();
		ImageIO.write(image, "png", file);
		return file.toURI().toURL();
	}

	@Test
	public void heightMapReadsGreyValuesAndRefusesIndicesOutside() throws Exception {
		URL url = greyImage(new int[][] {{0, 10, 20, 30}, {50, 60, 70, 80}, {100, 110, 120, 130}});
		SimpleHeightmap map = new SimpleHeightmap(url, 1);
		assertEquals(4, map.getWidth());
		assertEquals(3, map.getDepth());
		// Heights index as (x, z) = (column, row): getHeight(3, 0) reads grey[0][3] = 30 and
		// getHeight(2, 2) reads grey[2][2] = 120.
		assertEquals(30, map.getHeight(3, 0), 0);
		assertEquals(120, map.getHeight(2, 2), 0);

		// With divider 2 the sizes shrink by integer division: width 4 / 2 = 2 and depth 3 / 2 =
		// 1.
		SimpleHeightmap half = new SimpleHeightmap(url, 2);
		assertEquals(2, half.getWidth());
		assertEquals(1, half.getDepth());

		// One index past each upper edge and one below zero on each axis; the message must report
		// the width as a float.
		for (int[] outside : new int[][] {{4, 0}, {0, 3}, {-1, 0}, {0, -1}}) {
			try {
				map.getHeight(outside[0], outside[1]);
				fail("no error for " + outside[0] + "," + outside[1]);
			} catch (ArrayIndexOutOfBoundsException e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith("getHeight(" + outside[0] + "," + outside[1] + ") where width = 4.0"));
			}
		}
	}

	/**
	 * A 9 x 9 map on 4 x 4 land tiles of 2 x 2 cells, inside one ring of water tiles; samples lie
	 * 10 apart in x and 20 in z, heights are twice the grey values.
	 */
	private static TiledTerrain smallTerrain(int[][] grey) throws Exception {
		TiledTerrainInfo info = new TiledTerrainInfo();
		info.setSizeFactors(10, 2, 20);
		info.setTileNumbers(6, 6);
		// With one water tile on each side, 4 x 4 of the 6 x 6 tiles are land. Eight cells per
		// axis give 2 cells per tile, so a tile is 2 x 10 = 20 wide and 2 x 20 = 40 long, and the
		// terrain is 120 x 240.
		info.setWaterBorder(1);
		info.setTerrainTexture(DATA.createURL("terrain.jpg"));
		info.setDetailTexture(DATA.createURL("detail.jpg"));
		info.setWaterTexture(DATA.createURL("water.jpg"));
		TiledTerrain terrain = new TiledTerrain(new SimpleHeightmap(greyImage(grey), 1), info);
		TerrainTexture texture = new TerrainTexture(1, 1);
		// The texture is filled from info before the terrain receives it.
		texture.setTextureData(info);
		terrain.setTexture(texture);
		return terrain;
	}

	@Test
	public void tiledTerrainLaysTheHeightMapInsideItsWaterBorder() throws Exception {
		int[][] grey = new int[9][9];
		for (int j = 0; j < 9; j++)
			for (int i = 0; i < 9; i++)
				grey[j][i] = (i * 37 + j * 91) % 200;
		TiledTerrain terrain = smallTerrain(grey);
		assertEquals(20, terrain.getTileWidth(), 0);
		assertEquals(40, terrain.getTileLength(), 0);
		assertEquals(120, terrain.getWidth(), 0);
		assertEquals(240, terrain.getDepth(), 0);
		assertEquals(6, terrain.getTilesX());
		assertEquals(40, terrain.getWaterHeight(), 0);
		assertTrue(terrain.isWaterTile(0, 3) && terrain.isWaterTile(5, 3) && terrain.isWaterTile(3, 0) && terrain.isWaterTile(3, 5));
		assertFalse(terrain.isWaterTile(1, 1) || terrain.isWaterTile(4, 4));

		// sample (i, j) lies at x = (2 + i) * 10, z = (2 + j) * 20, past the two border cells
		for (int j = 0; j < 9; j++)
			for (int i = 0; i < 9; i++)
				assertEquals(2 * grey[j][i], terrain.getHeight((2 + i) * 10, (2 + j) * 20), 1e-3);
		// in the middle of a cell the height lies on the diagonal from (i + 1, j) to (i, j + 1)
		assertEquals(grey[3][5] + grey[4][4], terrain.getHeight(65, 110), 1e-3);
		// a quarter in, it lies on the triangle of (i, j), (i + 1, j) and (i, j + 1)
		float quarter = 2 * (0.5f * grey[3][4] + 0.25f * grey[3][5] + 0.25f * grey[4][4]);
		// x = 62.5 and z = 105 give 4.25 and 3.25, so sample (4, 3) weighs 0.5 and samples (5, 3)
		// and (4, 4) weigh 0.25 each.
		assertEquals(quarter, terrain.getHeight(62.5f, 105), 1e-3);
		// outside the map the nearest edge sample counts
		assertEquals(2 * grey[0][0], terrain.getHeight(0, 0), 1e-3);
		assertEquals(2 * grey[8][8], terrain.getHeight(119, 239), 1e-3);

		// tile (2, 1) holds samples 2..4 in x and 0..2 in z
		float min = Float.MAX_VALUE;
		// Float.MIN_VALUE is the smallest positive float, so the negated maximum is needed as the
		// starting value for a maximum.
		float max = -Float.MAX_VALUE;
		// Land tile x = 1 covers samples 0..2, so tile 2 covers 2..4; neighbouring tiles share
		// their edge samples.
		for (int j = 0; j <= 2; j++) {
			for (int i = 2; i <= 4; i++) {
				min = Math.min(min, 2 * grey[j][i]);
				max = Math.max(max, 2 * grey[j][i]);
			}
		}
		assertEquals(min, terrain.getMinHeightOfTile(2, 1), 0);
		assertEquals(max, terrain.getMaxHeightOfTile(2, 1), 0);
		// x = 45 falls in tile column 2 (40..60) and z = 75 in tile row 1 (40..80), so the point
		// height maximum is that tile's maximum.
		assertEquals(max, terrain.getMaxHeight(45, 75), 0);
	}

	@Test
	public void tilesAreMeshesOfTheirHeightsOrFlatWater() throws Exception {
		int[][] grey = new int[9][9];
		for (int j = 0; j < 9; j++)
			for (int i = 0; i < 9; i++)
				grey[j][i] = i * 20 + j;
		TiledTerrain terrain = smallTerrain(grey);

		// land tile (2, 3): tile-local vertices 10 apart in x and 20 in z over samples 2..4, 4..6
		GeometryArray mesh = (GeometryArray) ((Shape3D) terrain.getTile(2, 3)).getGeometry();
		assertEquals(9, mesh.getVertexCount());
		Point3f vertex = new Point3f();
		for (int j = 0; j <= 2; j++) {
			for (int i = 0; i <= 2; i++) {
				// Vertices run along x within each z row, so vertex (i, j) has index j * 3 + i.
				mesh.getCoordinate(j * 3 + i, vertex);
				assertEquals(new Point3f(i * 10, 2 * grey[4 + j][2 + i], j * 20), vertex);
			}
		}
		// A border tile and a freshly created water tile must give the same flat quad.
		for (Shape3D water : new Shape3D[] {(Shape3D) terrain.getTile(0, 2), (Shape3D) terrain.createWaterTile()}) {
			GeometryArray quad = (GeometryArray) water.getGeometry();
			assertEquals(4, quad.getVertexCount());
			float[] xs = new float[4];
			for (int v = 0; v < 4; v++) {
				quad.getCoordinate(v, vertex);
				assertEquals(40, vertex.y, 0);
				// For a 20 x 40 quad at tile-local origin the corner sums x + z are 0, 20, 40 and
				// 60, so the minimum 0 and maximum 60 check its extent.
				xs[v] = vertex.x + vertex.z;
			}
			assertEquals(0, Math.min(Math.min(xs[0], xs[1]), Math.min(xs[2], xs[3])), 0);
			assertEquals(60, Math.max(Math.max(xs[0], xs[1]), Math.max(xs[2], xs[3])), 0);
		}
	}

	@Test
	public void terrainGroupBuildsBothQualitiesFromTheHeightMap() throws Exception {
		for (int divider = 1; divider <= 2; divider++) {
			TerrainGroup group = new TerrainGroup(DATA);
			// The true flag is paired with a map read at divider 2.
			group.createTerrain(2 == divider);
			TerrainData terrain = group.getTerrainData();
			SimpleHeightmap map = new SimpleHeightmap(HEIGHT_MAP, divider);
			// Three water tiles border eight land tiles on each side, 14 tiles of cells cells
			// each, 30 apart; a 257-wide map would give cells = 32 and a width of 13440.
			int cells = (map.getWidth() - 1) / 8;
			assertEquals(14 * cells * 30, terrain.getWidth(), 0);
			assertEquals(14 * cells * 30, terrain.getDepth(), 0);
			for (int i = 0; i < map.getWidth() - 7; i += 7)
				assertEquals(2 * map.getHeight(i, i), terrain.getHeight((3 * cells + i) * 30, (3 * cells + i) * 30), 1e-3);
			// The tolerance of 10 allows for the tile maximum lying above the centre sample.
			assertEquals(2 * map.getHeight(map.getWidth() / 2, map.getDepth() / 2), terrain.getMaxHeight(terrain.getWidth() / 2, terrain.getDepth() / 2), 10);
			// four zones of tiles, the sky and the clouds
			assertEquals(6, group.numChildren());
			assertTrue(group.getChild(4) instanceof Background);
			assertTrue(group.getChild(5) instanceof Clouds);
		}
	}

	@Test
	public void terrainShowsLandWaterWoodsSkyAndClouds() throws Exception {
		TerrainGroup group = new TerrainGroup(DATA);
		group.createTerrain(true);
		TerrainData terrain = group.getTerrainData();
		double c = terrain.getWidth() / 2;
		Transform3D view = new Transform3D();
		view.lookAt(new Point3d(c, 1200, c + 4000), new Point3d(c, 400, c), new Vector3d(0, 1, 0));
		// lookAt yields a view matrix, and its inverse places the camera in the world.
		view.invert();
		TestScene scene = new TestScene(view, group);
		try {
			// The far plane must reach the far side of the terrain and the sky.
			scene.mCamera.setViewRange(1, 30000);
			Predicate<int[]> land = rgb -> rgb[1] > 110 && rgb[1] < 150 && rgb[0] < 100;
			Predicate<int[]> clouds = rgb -> Math.abs(rgb[0] - rgb[2]) < 25 && rgb[0] > 100 && rgb[0] < 200;
			// The shot is taken once land and clouds both show; the later counts check the other
			// features on that same image.
			BufferedImage image = scene.waitForShot(shot -> TestScene.count(shot, land) > 100 && TestScene.count(shot, clouds) > 20);
			assertTrue("land", TestScene.count(image, land) > 100);
			assertTrue("woods", TestScene.count(image, rgb -> rgb[1] > 70 && rgb[1] < 110 && rgb[0] < 50) > 20);
			assertTrue("water", TestScene.count(image, rgb -> rgb[2] > 110 && rgb[2] < 170 && rgb[0] < 60) > 20);
			assertTrue("sky", TestScene.count(image, rgb -> rgb[2] > 210 && rgb[0] > 90 && rgb[0] < 170) > 100);
			assertTrue("clouds", TestScene.count(image, clouds) > 20);
		} finally {
			// Closing in finally frees the scene even when an assertion fails.
			scene.close();
		}
	}

	@Test
	public void objectAddedToALiveTerrainStandsAtItsWorldPosition() {
		TerrainGroup group = new TerrainGroup(DATA);
		group.createTerrain(true);
		Universe universe = new Universe();
		try {
			// The group is made live before the object is added, which is the case under test.
			universe.add(group);
			Shape3D shape = new Shape3D();
			// Java 3D only lets a live node's local-to-world transform be read with this
			// capability set.
			shape.setCapability(Shape3D.ALLOW_LOCAL_TO_VWORLD_READ);
			group.addObject(shape, 1234, 56, 789);
			Transform3D t = new Transform3D();
			shape.getLocalToVworld(t);
			Vector3d v = new Vector3d();
			t.get(v);
			// within its tile, which is overscaled by 1.00001 to hide the seams
			assertTrue(v.toString(), v.epsilonEquals(new Vector3d(1234, 56, 789), 0.01));
		} finally {
			universe.close();
		}
	}

	@Test
	public void skyBoxWithoutProviderReadsTheDataFolder() {
		SkyBox sky = new SkyBox(null);
		// Each of the five faces must carry a texture read from the data folder.
		assertEquals(5, sky.numChildren());
		for (int i = 0; i < 5; i++)
			assertNotNull(((Shape3D) sky.getChild(i)).getAppearance().getTexture());
	}

	@Test
	public void cloudsSpreadTheirPuffsAboveTheirHeight() {
		Clouds clouds = new Clouds(100, 200, 50);
		Transform3D t = new Transform3D();
		clouds.getTransform(t);
		Vector3d v = new Vector3d();
		t.get(v);
		assertEquals(new Vector3d(100, 175, 200), v);
		// Forty puffs, each offset within ±1500 in x and z and 0..250 in y from the cloud group's
		// origin, holding one child.
		assertEquals(40, clouds.numChildren());
		for (int i = 0; i < 40; i++) {
			TransformGroup puff = (TransformGroup) clouds.getChild(i);
			puff.getTransform(t);
			t.get(v);
			assertTrue(v.toString(), Math.abs(v.x) <= 1500 && Math.abs(v.z) <= 1500 && v.y >= 0 && v.y <= 250);
			assertEquals(1, puff.numChildren());
		}
	}
}
