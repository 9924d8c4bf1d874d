/*
 * Tests Open, Remove and Save against the temporary picture folder that Phone.launch creates,
 * writing fixture files there before each action. writePng builds images with one colour on the
 * left half and white on the right, so scaling and centring can be checked with two pixel reads.
 * The Save test compares every pixel of the written PNG with the editor's own composite. The last
 * test decodes PngEncoder output with ImageIO.
 */
package com.altabex.fotofunpack;

import static com.altabex.fotofunpack.Phone.addSticker;
import static com.altabex.fotofunpack.Phone.command;
import static com.altabex.fotofunpack.Phone.menu;
import static com.altabex.fotofunpack.Phone.pictures;
import static com.altabex.fotofunpack.Phone.pixel;
import static com.altabex.fotofunpack.Phone.waitFor;
import static com.altabex.fotofunpack.Phone.waitForMessage;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Test;

import unnamed.PngEncoder;

/** Open, delete and save pictures in the phone's picture folder. */
public class PictureTest {

	static void writePng(File file, int width, int height, int rgb) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Pixels with x below width / 2 take rgb and the rest are white. For width 200
				// that means columns 0 to 99 get the colour.
				image.setRGB(x, y, x < width / 2 ? rgb : 0xffffff);
			}
		}
		ImageIO.write(image, "png", file);
	}

	static void openPictureList(FotoFunPackMidlet midlet) throws Exception {
		menu("Picture", "Open");
		// The state and the displayed screen are both polled, because the list appears only after
		// the menu action has returned.
		waitFor(() -> midlet.screenState == 4 && midlet.display.getCurrent() == midlet.pictureList);
	}

	@Test
	public void openListsWritableVisiblePicturesWithThumbnailAndLoadsOne() throws Exception {
		FotoFunPackMidlet midlet = Phone.start("en");
		writePng(new File(pictures, "wide.png"), 200, 100, 0xff0000);
		Files.write(new File(pictures, "face.jpg").toPath(), Phone.resource("/Face.jpg"));
		writePng(new File(pictures, ".hidden.png"), 10, 10, 0);
		Files.write(new File(pictures, "notes.txt").toPath(), new byte[] {1});
		// unsaved changes: it asks first
		addSticker(0);
		menu("Picture", "Open");
		waitForMessage("Unsaved changes will be lost.#Continue?");
		command(midlet.cmdYes);
		waitFor(() -> midlet.screenState == 4 && midlet.display.getCurrent() == midlet.pictureList);
		List list = midlet.pictureList;
		// Only face.jpg and wide.png are listed, so the hidden file and the text file are both
		// left out.
		assertArrayEquals(new String[] {"face.jpg", "wide.png"}, midlet.pictureNames);
		// Thumbnails are filled in later, so the test waits for each one before reading it.
		waitFor(() -> list.getImage(0) != null);
		assertEquals(30, list.getImage(0).getWidth());
		list.setSelectedIndex(1, true);
		waitFor(() -> list.getImage(1) != null);
		command(midlet.cmdOpen);
		waitFor(() -> midlet.pictureList == null && !midlet.busy);
		// 200x100 scaled to 160x80, centred in 160x120: red left half, white right half
		Image photo = midlet.photoSession.sourceImage;
		assertEquals(0xff0000, pixel(photo, 40, 60));
		assertEquals(0xffffff, pixel(photo, 120, 60));
		// Opening a picture discards the earlier sticker and starts with no unsaved changes.
		assertEquals(0, midlet.photoSession.spriteCount);
		assertFalse(midlet.photoSession.bufferDirty);
	}

	@Test
	public void openReportsMissingTooLargeAndUnreadablePictures() throws Exception {
		FotoFunPackMidlet midlet = Phone.start("en");
		menu("Picture", "Open");
		waitForMessage("No pictures found");
		assertEquals(1, midlet.screenState);

		writePng(new File(pictures, "big.png"), 400, 300, 0xff0000);
		// A JPEG start marker followed by junk gives a file that is listed but fails to decode.
		Files.write(new File(pictures, "broken.jpg").toPath(), new byte[] {(byte) 0xff, (byte) 0xd8, 1, 2, 3});
		openPictureList(midlet);
		midlet.pictureList.setSelectedIndex(0, true);
		command(midlet.cmdOpen);
		// At 400x300 the picture exceeds the 320x240 limit named in the message.
		waitForMessage("Picture too large#(320x240 at most)");

		openPictureList(midlet);
		midlet.pictureList.setSelectedIndex(1, true);
		command(midlet.cmdOpen);
		waitForMessage("An error occurred");
	}

	@Test
	public void deleteRemovesThePictureAndTheLastOneReturnsToTheEditor() throws Exception {
		FotoFunPackMidlet midlet = Phone.start("en");
		writePng(new File(pictures, "a.png"), 20, 20, 0xff0000);
		writePng(new File(pictures, "b.gif"), 20, 20, 0x00ff00);
		openPictureList(midlet);
		midlet.pictureList.setSelectedIndex(1, true);
		// Remove deletes the selected file from disk and drops its entry from both the list and
		// pictureNames.
		command(midlet.cmdRemove);
		assertFalse(new File(pictures, "b.gif").exists());
		assertEquals(1, midlet.pictureList.size());
		assertArrayEquals(new String[] {"a.png"}, midlet.pictureNames);
		// Removing the last picture closes the list and returns to the editor.
		command(midlet.cmdRemove);
		assertFalse(new File(pictures, "a.png").exists());
		waitFor(() -> midlet.screenState == 1 && midlet.display.getCurrent() == midlet.canvas);
	}

	@Test
	public void saveWritesNumberedPngsThatDecodeToThePicture() throws Exception {
		FotoFunPackMidlet midlet = Phone.start("en");
		addSticker(0);
		menu("Picture", "Save");
		waitForMessage("Picture saved as#FFPack(00).png");
		// A finished save clears the changed flag and hides the progress display.
		assertFalse(midlet.photoSession.bufferDirty);
		assertFalse(midlet.progressVisible);
		menu("Picture", "Save");
		// Each save takes the next number, so the second save is named 01.
		waitForMessage("Picture saved as#FFPack(01).png");

		BufferedImage saved = ImageIO.read(new File(pictures, "FFPack(01).png"));
		// the editor's picture: its work buffer with the selected sticker on top
		Image work = Image.createImage(midlet.photoSession.workImage.getWidth(), midlet.photoSession.workImage.getHeight());
		work.getGraphics().drawImage(midlet.photoSession.workImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		// The selected sticker is painted over the copy, which gives the composite that Save is
		// expected to write.
		midlet.photoSession.selectedSprite.paint(work.getGraphics(), false, true);
		assertEquals(work.getWidth(), saved.getWidth());
		assertEquals(work.getHeight(), saved.getHeight());
		for (int y = 0; y < saved.getHeight(); y++) {
			for (int x = 0; x < saved.getWidth(); x++) {
				assertEquals(pixel(work, x, y), saved.getRGB(x, y) & 0xffffff);
			}
		}
		// the sticker (a red arrow at 10,10) is in the picture
		assertEquals(0xe02020, saved.getRGB(10 + 5, 10 + 16) & 0xffffff);
	}

	@Test
	public void saveToAFolderThatCannotBeWrittenFails() throws Exception {
		FotoFunPackMidlet midlet = Phone.start("en");
		pictures.delete();
		// A plain file replaces the picture folder, so the save cannot write there.
		Files.write(pictures.toPath(), new byte[] {1});
		menu("Picture", "Save");
		waitForMessage("Could not save the picture");
		assertNull(midlet.pictureList);
	}

	@Test
	public void pngEncoderWritesImagesLargerThanOneStoredBlock() throws Exception {
		Phone.start("en");
		// A 300x100 picture makes (300*3+1)*100 = 90100 raw bytes. That is more than the 65535 of
		// one stored deflate block, so the encoder writes two blocks.
		Image image = Image.createImage(300, 100);
		Graphics g = image.getGraphics();
		g.setColor(0x123456);
		g.fillRect(0, 0, 300, 100);
		g.setColor(0xabcdef);
		g.fillRect(150, 50, 150, 50);
		BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(PngEncoder.encode(image)));
		assertEquals(0x123456, decoded.getRGB(0, 0) & 0xffffff);
		assertEquals(0xabcdef, decoded.getRGB(299, 99) & 0xffffff);
		// Neighbouring pixels across x 150 on the bottom row must differ, so the rectangle's edge
		// survives the split between blocks.
		assertTrue(decoded.getRGB(149, 99) != decoded.getRGB(150, 99));
	}
}
