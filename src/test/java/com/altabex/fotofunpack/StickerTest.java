/*
 * Tests sticker editing and the set picker through the Phone helpers, and tests PaletteImage
 * colour reduction directly. In the built-in set, addSticker(0) adds a 32-pixel-wide sticker and
 * addSticker(1) a 24-pixel-wide one. The picker tests copy the built-in cpf0 index and data into
 * the phone's a folder under new names, so SetEditor.load lists them after the built-in set.
 */
package com.altabex.fotofunpack;

import static com.altabex.fotofunpack.Phone.addSticker;
import static com.altabex.fotofunpack.Phone.command;
import static com.altabex.fotofunpack.Phone.hold;
import static com.altabex.fotofunpack.Phone.menu;
import static com.altabex.fotofunpack.Phone.press;
import static com.altabex.fotofunpack.Phone.holdUntil;
import static com.altabex.fotofunpack.Phone.waitFor;
import static com.altabex.fotofunpack.Phone.waitForMessage;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import unnamed.PaletteImage;
import unnamed.RotatableSprite;
import unnamed.ThumbnailGrid;

/** Stickers: add from a set, select, move, resize, rotate, flip, delete; sticker sets downloaded to the phone. */
public class StickerTest {

	@Test
	public void addTakesTheChosenStickerAndBackAddsNothing() throws Exception {
		FotoFunPackMidlet midlet = Phone.start("en");
		menu("Stickers", "Add");
		// With only the built-in set present, Add goes straight to that set's item grid.
		assertEquals(2, midlet.screenState);
		assertEquals("Choose an item", midlet.stickerEditor.grid.title);
		assertEquals(3, midlet.stickerEditor.grid.getImageCount());
		command(midlet.cmdBack);
		assertEquals(1, midlet.screenState);
		assertEquals(0, midlet.photoSession.spriteCount);

		menu("Stickers", "Add");
		press(Canvas.RIGHT);
		command(midlet.cmdOk);
		assertEquals(1, midlet.screenState);
		assertEquals(1, midlet.photoSession.spriteCount);
		assertEquals(24, midlet.photoSession.selectedSprite.width);
		addSticker(0);
		assertEquals(2, midlet.photoSession.spriteCount);
		assertEquals(32, midlet.photoSession.selectedSprite.width);
	}

	@Test
	public void downloadedSetsArePickedOpenedAndDeleted() throws Exception {
		FotoFunPackMidlet midlet = Phone.start("en");
		File a = new File(Phone.root, "a");
		Files.write(new File(a, "mine.ind").toPath(), Phone.resource("/cpf0.ind"));
		Files.write(new File(a, "mine.cpf").toPath(), Phone.resource("/cpf0.cpf"));
		Files.write(new File(a, "bad.ind").toPath(), Phone.resource("/cpf0.ind"));
		// bad.cpf has a readable index but broken item data, so the set is listed but fails when
		// opened.
		Files.write(new File(a, "bad.cpf").toPath(), new byte[] {0, 3, 1, 2, 3});
		// a frame set is not a sticker set
		Files.write(new File(a, "frames.ind").toPath(), Phone.resource("/bpf0.ind"));
		Files.write(new File(a, "frames.bpf").toPath(), Phone.resource("/bpf0.bpf"));
		menu("Stickers", "Add");
		assertEquals(8, midlet.screenState);
		// Three sets are listed: the built-in one and two sticker sets. frames.ind is skipped
		// because there is no frames.cpf.
		assertEquals(3, midlet.stickerSetGrid.getImageCount());
		assertEquals(2, midlet.stickerSets[0].state);
		assertEquals("bad", midlet.stickerSets[1].name);

		// the built-in set can only be opened
		command(midlet.cmdSelect);
		assertEquals(1, midlet.menu.items.length);
		command(midlet.cmdBack);
		assertFalse(midlet.menuActive);

		// a set that can't be read
		press(Canvas.RIGHT);
		command(midlet.cmdSelect);
		press(Canvas.FIRE);
		waitForMessage("An error occurred");
		// A set that cannot be read returns to the editor with an error.
		assertEquals(1, midlet.screenState);

		// open the downloaded set
		menu("Stickers", "Add");
		press(Canvas.RIGHT);
		press(Canvas.RIGHT);
		command(midlet.cmdSelect);
		// A downloaded set's menu has a second entry, which DOWN then fire uses to delete the set.
		assertEquals(2, midlet.menu.items.length);
		press(Canvas.FIRE);
		assertEquals(2, midlet.screenState);
		assertEquals(3, midlet.stickerEditor.grid.getImageCount());
		command(midlet.cmdBack);

		// delete it, then the bad one: the one set left opens at once
		menu("Stickers", "Add");
		press(Canvas.RIGHT);
		press(Canvas.RIGHT);
		command(midlet.cmdSelect);
		press(Canvas.DOWN);
		press(Canvas.FIRE);
		assertFalse(new File(a, "mine.ind").exists());
		assertFalse(new File(a, "mine.cpf").exists());
		// The set's .ind and .cpf files are gone, while frames.bpf stays.
		assertTrue(new File(a, "frames.bpf").exists());
		assertEquals(8, midlet.screenState);
		assertEquals(2, midlet.stickerSetGrid.getImageCount());
		press(Canvas.RIGHT);
		command(midlet.cmdSelect);
		press(Canvas.DOWN);
		press(Canvas.FIRE);
		assertEquals(2, midlet.screenState);
		assertEquals(1, midlet.stickerSetGrid.getImageCount());
	}

	@Test
	public void setPickerScrollsToTheSelectionMovedAcrossARow() throws Exception {
		FotoFunPackMidlet midlet = Phone.start("en");
		File a = new File(Phone.root, "a");
		// Sixteen downloaded sets plus the built-in one make 17 sets. That is five rows of four,
		// one row more than the four shown.
		for (int i = 0; i < 16; i++) {
			Files.write(new File(a, "set" + i + ".ind").toPath(), Phone.resource("/cpf0.ind"));
			Files.write(new File(a, "set" + i + ".cpf").toPath(), Phone.resource("/cpf0.cpf"));
		}
		menu("Stickers", "Add");
		ThumbnailGrid grid = midlet.stickerSetGrid;
		assertEquals(4, grid.visibleRows);
		assertEquals(4, grid.columns);
		press(Canvas.DOWN);
		press(Canvas.DOWN);
		press(Canvas.DOWN);
		for (int i = 0; i < 4; i++) {
			press(Canvas.RIGHT);
		}
		// Three DOWNs reach index 12 in row 3. Four RIGHTs then wrap past the row end to 16 in row
		// 4, which scrolls the view by one row.
		assertEquals(16, grid.selectedIndex);
		assertEquals(1, grid.firstRow);
		press(Canvas.UP);
		press(Canvas.UP);
		press(Canvas.UP);
		press(Canvas.LEFT);
		assertEquals(3, grid.selectedIndex);
		// Three UPs go 16, 12, 8, 4, and LEFT reaches 3 in row 0, which scrolls the view back to
		// the top.
		assertEquals(0, grid.firstRow);
	}

	@Test
	public void nextStickerIsSelectedFromTheMenuAndByALongPress() throws Exception {
		FotoFunPackMidlet midlet = Phone.start("en");
		addSticker(0);
		RotatableSprite arrow = midlet.photoSession.selectedSprite;
		addSticker(1);
		RotatableSprite letter = midlet.photoSession.selectedSprite;
		menu("Stickers", "Next sticker");
		// Next sticker moves from the newest sticker, selected after adding, to the first.
		assertSame(arrow, midlet.photoSession.selectedSprite);
		assertNull(midlet.photoSession.maskImage);
		holdUntil(Canvas.FIRE, () -> midlet.photoSession.selectedSprite == letter);
		assertEquals(0, midlet.photoSession.tool);
	}

	@Test
	public void toolsMoveResizeRotateAndFlipTheSticker() throws Exception {
		FotoFunPackMidlet midlet = Phone.start("en");
		addSticker(1);
		RotatableSprite sticker = midlet.photoSession.selectedSprite;
		hold(Canvas.RIGHT, 5);
		// A new sticker is placed at 10,10, and moving right changes only x.
		assertTrue(sticker.x > 10);
		assertEquals(10, sticker.y);

		// a short press of fire goes to the next tool: resize
		press(Canvas.FIRE);
		assertEquals(1, midlet.photoSession.tool);
		hold(Canvas.RIGHT, 4);
		assertTrue(sticker.width > 24);
		assertEquals(32, sticker.height);
		// The bitmap is rebuilt after the size changes, so the test waits for its width to catch
		// up.
		waitFor(() -> sticker.bitmap.width == sticker.width);

		menu("Stickers", "Rotate");
		assertEquals(2, midlet.photoSession.tool);
		int width = sticker.width;
		press(Canvas.RIGHT);
		assertEquals(90, sticker.rotation);
		// A 90-degree turn swaps width and height, so the bitmap becomes 32 wide and as high as
		// the old width.
		assertEquals(width, sticker.height);
		waitFor(() -> sticker.bitmap.width == 32 && sticker.bitmap.height == width);

		menu("Stickers", "Flip");
		assertEquals(3, midlet.photoSession.tool);
		byte[] before = sticker.bitmap.pixelIndices.clone();
		press(Canvas.UP);
		assertTrue(sticker.flippedVertically);
		int w = sticker.bitmap.width, h = sticker.bitmap.height;
		// After a vertical flip, the old first row of palette indices must be the new last row.
		// Each row is w entries long.
		assertArrayEquals(Arrays.copyOfRange(before, 0, w), Arrays.copyOfRange(sticker.bitmap.pixelIndices, (h - 1) * w, h * w));
		assertFalse(Arrays.equals(before, sticker.bitmap.pixelIndices));
	}

	@Test
	public void removeDeletesTheSelectedStickerOrAll() throws Exception {
		FotoFunPackMidlet midlet = Phone.start("en");
		addSticker(0);
		menu("Stickers", "Remove");
		assertEquals(0, midlet.photoSession.spriteCount);
		addSticker(0);
		addSticker(1);
		addSticker(2);
		RotatableSprite flag = midlet.photoSession.selectedSprite;
		// With several stickers, Remove offers This one and All instead of deleting at once.
		menu("Stickers", "Remove", "This one");
		assertEquals(2, midlet.photoSession.spriteCount);
		assertFalse(Arrays.asList(midlet.photoSession.sprites).contains(flag));
		menu("Stickers", "Remove", "All");
		assertEquals(0, midlet.photoSession.spriteCount);
		assertNull(midlet.photoSession.selectedSprite);
	}

	@Test
	public void stickerOfMoreThan256ColoursKeepsItsColoursAndTakesTheNearestForTheRest() {
		// Gives 300 distinct opaque colours, from 0xff000000 to 0xff00012b, more than a 256-entry
		// palette holds.
		int[] rgb = new int[300];
		for (int i = 0; i < rgb.length; i++) {
			rgb[i] = 0xff000000 | i;
		}
		int[] drawn = new int[rgb.length];
		PaletteImage.fromPixels(rgb, 300, 1).fillPixels(drawn);
		assertArrayEquals(Arrays.copyOf(rgb, 256), Arrays.copyOf(drawn, 256));
		// 0xff00012b has green 1 and blue 0x2b. Its closest kept entry is 0xff00002b, one step off
		// in green.
		assertEquals(0xff00002b, drawn[299]);
	}
}
