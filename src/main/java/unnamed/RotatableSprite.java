/*
 * A movable, rotatable and flippable sprite that keeps a working PaletteImage and an untouched
 * copy. rotate and setSize change only the logical rotation, size and position, keeping the
 * sprite's centre fixed. applyRotation then turns the working bitmap by the difference, while
 * rebuildBitmap resamples the copy to the current size and reapplies rotation and flips.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RotatableSprite {
	public static Random random = new Random();
	public PaletteImage bitmap = null;
	public int x = 10, y = 10;
	public int width;
	public int height;
	public int originalWidth;
	public int originalHeight;
	public int rotation = 0, appliedRotation;
	public boolean flippedVertically = false;
	public boolean flippedHorizontally = false;
	public PaletteImage sourceImage;
	public RotatableSprite(Image image) throws Exception {
		try {
			bitmap = PaletteImage.fromImage(image);
			sourceImage = bitmap.copy();
		}
		catch(Exception e) {
			// Any failure, including running out of memory, is reported as a plain Exception.
			throw new Exception();
		}
		catch(OutOfMemoryError e) {
			throw new Exception();
		}
		width = bitmap.width;
		height = bitmap.height;
		// We save the width and the height
		originalWidth = width;
		originalHeight = height;
	}
	public final void rotate(int direction) throws Exception {
		// The centre is kept so the sprite turns in place; a 40 by 20 sprite at (10,10) has centre
		// (30,20) and ends up at (20,0) after the swap.
		int xPos = x + (width >> 1);
		int yPos = y + (height >> 1);
		if(direction == 0) {
			if(rotation - 90 < 0) {
				rotation = 270;
			}
			else {
				rotation -= 90;
			}
		}
		else if(direction == 1) {
			if(rotation + 90 > 270) {
				rotation = 0;
			}
			else {
				rotation += 90;
			}
		}
		int oldWidth = width;
		width = height;
		height = oldWidth;
		x = xPos - (width >> 1);
		y = yPos - (height >> 1);
	}
	public final void applyRotation() throws Exception {
		int difference;
		// If these conditions are met, we rotate the bitmap by 90
		if((appliedRotation == 270 && rotation == 0)) {
			difference = 90;
		}
		// If these conditions are met, we rotate the bitmap by 270
		else if((appliedRotation == 270 && rotation == 180) || (appliedRotation == 180 && rotation == 90) || (appliedRotation == 90 && rotation == 0)) {
			difference = 270;
		}
		// Otherwise we rotate by the absolute difference
		else {
			difference = Math.abs(appliedRotation - rotation);
		}
		bitmap.rotate(difference);
		appliedRotation = rotation;
	}
	public final void flip(int direction) throws Exception {
		if(direction == 1) {
			flippedHorizontally = !flippedHorizontally;
		}
		else if(direction == 0) {
			flippedVertically = !flippedVertically;
		}
		bitmap.flip(direction);
	}
	public final void setSize(int width, int height) throws Exception {
		// Half the size change moves the corner, so the centre stays fixed; shrinking the width
		// from 40 to 20 adds 10 to x.
		x += (this.width - width) >> 1;
		y += (this.height - height) >> 1;
		this.width = width;
		this.height = height;
	}
	public final void rebuildBitmap() throws Exception {
		// At 90 or 270 the stored width and height are already swapped, so the unrotated copy is
		// resampled at the swapped size before turning.
		if(rotation != 0 && rotation != 180) {
			bitmap = PaletteImage.resample(sourceImage, height, width);
		}
		else {
			bitmap = PaletteImage.resample(sourceImage, width, height);
		}
		bitmap.rotate(rotation);
		if(flippedHorizontally) bitmap.flip(1);
		if(flippedVertically) bitmap.flip(0);
	}
	public final void paint(Graphics g, boolean drawOutline, boolean drawBitmap) throws Exception {
		if(drawBitmap) {
			bitmap.draw(g, x, y);
		}
		if(drawOutline) {
			g.setColor(0xFF00FF);
			g.setStrokeStyle(Graphics.SOLID);
			// The two rectangles sit 1 and 2 pixels outside the sprite's bounds.
			for(int inset = 1; inset < 3; inset++) {
				g.drawRect(x - inset, y - inset, width + inset * 2 - 1, height + inset * 2 - 1);
			}
		}
	}
}
