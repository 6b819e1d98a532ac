/*
 * Loads a heightmap image, scales it down by a quality divider and keeps each pixel's grey level
 * as an integer height. getImage reads the file, getHeightRaster redraws it into an 8-bit grey
 * image, and extractHeightArray copies that raster row by row into mHeight. The raster's size then
 * fixes the width and depth reported. With a lake image, any cell whose lake value exceeds 100
 * gets height zero.
 */
package de.bradera.threed.terrain;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.vecmath.Color3b;

public class SimpleHeightmap {

    /**
     * Indexed [row][column], that is [z][x], and each value is a grey level from 0 to 255.
     */
    private int[][] mHeight;
    
    private Color3b[][] mColor;
    
    private Dimension mDim;

    public SimpleHeightmap(URL heightMap, int iQualityDivider) {
        // No lake map is passed here, so no heights are zeroed.
        extractHeightArray(heightMap, null, iQualityDivider);
    }
    
    private void extractHeightArray(URL heightMap, URL lakeMap, int iQualityDivider) {
        Raster tmpRaster = getHeightRaster(getImage(heightMap), iQualityDivider);
        mDim = new Dimension(tmpRaster.getWidth(), tmpRaster.getHeight());
        mHeight = new int[mDim.height][mDim.width];
        for (int i = 0; i < mDim.height; i++) {
            // Each call reads one full row into that row's own array.
            tmpRaster.getPixels(0, i, mDim.width, 1, mHeight[i]);
        }
        if (lakeMap != null) {
            tmpRaster = getHeightRaster(getImage(lakeMap), iQualityDivider);
            Dimension dimlake = new Dimension(tmpRaster.getWidth(), tmpRaster.getHeight());
            int lake[][] = new int[dimlake.height][dimlake.width];
            for (int i = 0; i < dimlake.height; i++) {
                tmpRaster.getPixels(0, i, dimlake.width, 1, lake[i]);
            }           
            // This is the ratio of lake width to height-map width, and it maps each height cell
            // onto the lake grid on both axes.
            double fact = ((double) dimlake.width) / mDim.width;
            for (int x = 0; x < mDim.height; x++) {
                for (int y = 0; y < mDim.width; y++) {
                    if (lake[(int) (fact * y)][(int) (fact * x)] > 100) {
                        mHeight[x][y] = 0;
                    }
                }
            }
        }
    }

    /**
     * Logs a warning and throws IllegalArgumentException, with the cause, if the image cannot be
     * read or no image reader knows its format.
     */
    private static Image getImage(URL url) {
        try {
            Image image = ImageIO.read(url);
            if (image == null) {
                throw new IOException("No image reader for " + url);
            }
            return image;
        }
        catch (Exception e) {
            Log.logger.warning("Error loading image " + url);
            throw new IllegalArgumentException("Error loading image " + url, e);
        }
    }

    private static Raster getHeightRaster(Image image, int iQualityDivider) {
        int imageWidth = image.getWidth(null);
        int imageHeight = image.getHeight(null);
        // These are integer divisions: a 1025-pixel side with divider 2 becomes 512, and a divider
        // of zero throws ArithmeticException.
        imageWidth /= iQualityDivider;
        imageHeight /= iQualityDivider;
        // Drawing into a grey image both rescales the picture and reduces its colour to a single
        // brightness band.
        BufferedImage bufferedImage = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_BYTE_GRAY);
        Graphics graphics = bufferedImage.createGraphics();
        graphics.drawImage(image, 0, 0, imageWidth, imageHeight, null);
        return bufferedImage.getData();
    }

    private static BufferedImage getColorImage(Image image) {
        BufferedImage bufferedImage = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);
        Graphics graphics = bufferedImage.createGraphics();
        graphics.drawImage(image, 0, 0, null);
        return bufferedImage;
    }
        
    public int getWidth() {
        return mDim.width;
    }

    public int getDepth() {
        return mDim.height;
    }

    public float getHeight(int i, int j) {
        // i is the x column and j the z row, and any index outside the grid throws instead of
        // returning a value.
        if ((i < 0) || (j < 0) || (i >= mDim.getWidth()) || (j >= mDim.getHeight())) {
            throw new ArrayIndexOutOfBoundsException("getHeight(" + i + "," + j + ") where width = " + mDim.getWidth() + " and height = " + mDim.getHeight());
        }
        else {
            return mHeight[j][i];
        }
    }
}
