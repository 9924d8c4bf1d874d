/*
 * MicroEmulator's mutable image, shadowed for one fault of MicroEmulator 2.0.4: its
 * Graphics.drawRGB writes the pixels straight into the image, ignoring the translation,
 * the clip and the alpha that MIDP's drawRGB honours (stickers landed at an offset, on
 * a black box). The graphics of this image draw RGB data as MIDP says; the rest of the
 * image does what MicroEmulator's does.
 */
package org.microemu.device.j2se;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.microemu.device.MutableImage;

public class J2SEMutableImage extends MutableImage {

	private BufferedImage img;

	public J2SEMutableImage(int width, int height) {
		img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		g.dispose();
	}

	public javax.microedition.lcdui.Graphics getGraphics() {
		Graphics2D g = img.createGraphics();
		g.setClip(0, 0, getWidth(), getHeight());
		return new J2SEDisplayGraphics(g, this) {
			public void drawRGB(int[] rgb, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
				if (width <= 0 || height <= 0) {
					return;
				}
				BufferedImage tile = new BufferedImage(width, height, processAlpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
				tile.setRGB(0, 0, width, height, rgb, offset, scanlength);
				getGraphics().drawImage(tile, x, y, null);
			}
		};
	}

	public boolean isMutable() {
		return true;
	}

	public int getWidth() {
		return img.getWidth();
	}

	public int getHeight() {
		return img.getHeight();
	}

	public java.awt.Image getImage() {
		return img;
	}

	public int[] getData() {
		return img.getRGB(0, 0, getWidth(), getHeight(), null, 0, getWidth());
	}

	public MutableImage scale(int factor) {
		J2SEMutableImage scaled = new J2SEMutableImage(getWidth() * factor, getHeight() * factor);
		Graphics2D g = scaled.img.createGraphics();
		g.scale(factor, factor);
		g.drawImage(img, 0, 0, null);
		g.dispose();
		return scaled;
	}

	public void getRGB(int[] rgb, int offset, int scanlength, int x, int y, int width, int height) {
		if (width <= 0 || height <= 0) {
			return;
		}
		if (x < 0 || y < 0 || x + width > getWidth() || y + height > getHeight()) {
			throw new IllegalArgumentException("Specified area exceeds bounds of image");
		}
		img.getRGB(x, y, width, height, rgb, offset, scanlength);
	}
}
