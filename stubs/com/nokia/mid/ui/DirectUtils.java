/*
 * Stand-in for the Nokia UI image helper, which no registry serves. Only createImage is called
 * (by GameMidlet.cropImage).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public class DirectUtils {

    /**
     * Returns a mutable image of the given size with every pixel set to argb.
     */
    public static Image createImage(int width, int height, int argb) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = argb;
        }
        Image image = Image.createImage(width, height);
        // This draws onto an opaque white mutable image, so alpha is lost, unlike Nokia's
        // createImage.
        image.getGraphics().drawRGB(pixels, 0, width, 0, 0, width, height, true);
        return image;
    }
}
