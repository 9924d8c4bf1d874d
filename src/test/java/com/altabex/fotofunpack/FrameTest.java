/*
 * Exercises the Frames menu with held keys and the frame grid. The framed result is checked by
 * sampling pixels of the work image against the source and crop images. The second test chains
 * choose, re-crop and remove in one session, so each step relies on the state the step before it
 * left.
 */
package com.altabex.fotofunpack;

import static com.altabex.fotofunpack.Phone.command;
import static com.altabex.fotofunpack.Phone.hold;
import static com.altabex.fotofunpack.Phone.menu;
import static com.altabex.fotofunpack.Phone.press;
import static com.altabex.fotofunpack.Phone.pixel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import unnamed.PhotoEditScreen;

/** Frames: crop settings, choose a frame, re-crop, remove it. */
public class FrameTest {

	@Test
	public void cropSettingsMoveAndResizeTheOvalAndBackRestoresIt() throws Exception {
		FotoFunPackMidlet midlet = Phone.start("en");
		PhotoEditScreen photo = midlet.photoSession;
		menu("Frames", "Crop settings");
		assertEquals(2, photo.mode);
		// The oval's position and width are recorded before any move, so Back can be checked to
		// restore both exactly.
		int x = photo.cropX, width = photo.cropWidth;
		hold(Canvas.RIGHT, 4);
		assertTrue(photo.cropX > x);
		press(Canvas.FIRE);
		// A short fire switches the tool from moving to resizing, so the same Right key now widens
		// the oval.
		assertEquals(1, photo.tool);
		hold(Canvas.RIGHT, 4);
		assertTrue(photo.cropWidth > width);
		command(midlet.cmdBack);
		assertEquals(1, photo.mode);
		assertEquals(x, photo.cropX);
		assertEquals(width, photo.cropWidth);
		// a long press of fire opens the frames too
		menu("Frames", "Crop settings");
		// holdUntil keeps fire down until the frame grid state appears. waitFor gives up after 400
		// polls of 25 ms, about ten seconds.
		Phone.holdUntil(Canvas.FIRE, () -> midlet.screenState == 3);
	}

	@Test
	public void chosenFrameShowsTheCroppedPhotoInItsWindowUntilRemoved() throws Exception {
		FotoFunPackMidlet midlet = Phone.start("en");
		PhotoEditScreen photo = midlet.photoSession;
		menu("Frames", "Crop settings");
		command(midlet.cmdEdit);
		assertEquals(3, midlet.screenState);
		assertEquals(2, midlet.frameEditor.grid.getImageCount());
		press(Canvas.FIRE);
		assertEquals(1, midlet.screenState);
		assertEquals(140, photo.areaWidth);
		assertEquals(100, photo.cropImage.getWidth());
		assertEquals(104, photo.cropImage.getHeight());
		// frame colour around the window, the photo's skin inside it
		assertEquals(0xd06090, pixel(photo.workImage, 2, 70));
		assertEquals(pixel(photo.cropImage, 50, 52), pixel(photo.workImage, 70, 70));
		assertEquals(0xf2c9a0, pixel(photo.workImage, 70, 70), 0x0a0a0a);

		// crop again: the photo moves in the window, the oval past the photo's bottom
		int before = pixel(photo.workImage, 40, 70);
		menu("Frames", "Crop settings");
		hold(Canvas.LEFT, 12);
		hold(Canvas.DOWN, 12);
		// Twelve ticks each of Left and Down push the oval's bottom edge past the source height,
		// an edge case the re-crop has to accept.
		assertTrue(photo.cropY + photo.cropHeight > photo.sourceImage.getHeight());
		command(midlet.cmdEdit);
		assertEquals(1, photo.mode);
		assertEquals(140, photo.areaWidth);
		assertNotEquals(before, pixel(photo.workImage, 40, 70));

		menu("Frames", "Remove");
		assertNull(photo.maskImage);
		// Removing the frame brings the work image back to the full 160-pixel width of the source.
		assertEquals(160, photo.workImage.getWidth());
		assertEquals(pixel(photo.sourceImage, 2, 70), pixel(photo.workImage, 2, 70));
	}
}
