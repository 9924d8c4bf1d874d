/*
 * Replacement for Motorola's JPEG decoder (com.motorola.extensions.ScalableJPGImage),
 * which only the phone holds: it decodes with MIDP's Image.createImage and scales the
 * picture to fit the size asked for, keeping its aspect.
 */
package com.motorola.extensions;

import javax.microedition.lcdui.Image;

public class ScalableJPGImage {

	private final Image image;

	private ScalableJPGImage(Image image) {
		this.image = image;
	}

	public static ScalableJPGImage createImage(byte[] data, int offset, int length, int width, int height) {
		Image decoded = Image.createImage(data, offset, length);
		int sourceWidth = decoded.getWidth();
		int sourceHeight = decoded.getHeight();
		// the largest size within width x height with the picture's aspect
		int scaledWidth = width;
		int scaledHeight = sourceHeight * width / sourceWidth;
		if (scaledHeight > height) {
			scaledHeight = height;
			scaledWidth = sourceWidth * height / sourceHeight;
		}
		scaledWidth = Math.max(scaledWidth, 1);
		scaledHeight = Math.max(scaledHeight, 1);
		int[] source = new int[sourceWidth * sourceHeight];
		decoded.getRGB(source, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);
		int[] scaled = new int[scaledWidth * scaledHeight];
		for (int y = 0; y < scaledHeight; y++) {
			for (int x = 0; x < scaledWidth; x++) {
				scaled[y * scaledWidth + x] = source[(y * sourceHeight / scaledHeight) * sourceWidth + x * sourceWidth / scaledWidth];
			}
		}
		return new ScalableJPGImage(Image.createRGBImage(scaled, scaledWidth, scaledHeight, false));
	}

	public Image getImage() {
		return image;
	}
}
