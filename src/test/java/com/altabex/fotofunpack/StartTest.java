/*
 * Covers launch, the splash, locales, the popup menu, help, the about screen and exit. launch
 * returns as soon as startApp has run, so the first test can see the splash before it waits. The
 * other tests use start, which waits for the editor and three ticks. The exit tests check
 * Phone.running, which compares the emulator's current MIDlet with the one started.
 */
package com.altabex.fotofunpack;

import static com.altabex.fotofunpack.Phone.addSticker;
import static com.altabex.fotofunpack.Phone.command;
import static com.altabex.fotofunpack.Phone.holdUntil;
import static com.altabex.fotofunpack.Phone.menu;
import static com.altabex.fotofunpack.Phone.message;
import static com.altabex.fotofunpack.Phone.press;
import static com.altabex.fotofunpack.Phone.waitFor;
import static com.altabex.fotofunpack.Phone.waitForMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Start, popup menu, help, about and exit. */
public class StartTest {

	@Test
	public void startShowsSplashThenEditorWithFacePhotoInEnglish() throws Exception {
		FotoFunPackMidlet midlet = Phone.launch("en");
		// Right after startApp the splash is current. The test later checks that the splash image
		// is released once the editor shows.
		assertEquals(0, midlet.screenState);
		assertEquals(150, midlet.currentImage.getWidth());
		assertNotNull(midlet.cornerLogo);
		waitFor(() -> midlet.screenState == 1);
		assertNull(midlet.currentImage);
		assertEquals("Exit", midlet.cmdExit.getLabel());
		assertEquals("Select", midlet.cmdSelect.getLabel());
		assertTrue(midlet.getHelpString("HELP").startsWith("FotoFunPack help"));
		// the face: skin at the middle of the 160x120 photo
		int[] pixel = new int[1];
		midlet.photoSession.sourceImage.getRGB(pixel, 0, 1, 80, 75, 1, 1);
		// The ints are compared as doubles with a delta of 0x0a0a0a. That is a tolerance on the
		// whole packed RGB number, not on each channel.
		assertEquals(0xf2c9a0, pixel[0] & 0xffffff, 0x0a0a0a);
		assertEquals(1, midlet.photoSession.mode);
	}

	@Test
	public void stringsAndHelpFollowTheLocale() throws Exception {
		// Each row gives a locale, its expected string 1 and the opening word of its help text.
		String[][] expected = {{"fr", "Image", "Aide"}, {"es", "Imagen", "Ayuda"}, {"it", "Immagine", "Aiuto"}, {"de", "Bild", "Hilfe"}};
		for (String[] language : expected) {
			FotoFunPackMidlet midlet = Phone.start(language[0]);
			assertEquals(language[1], midlet.strings[1]);
			assertTrue(midlet.getHelpString("HELP").startsWith(language[2]));
			// Each locale must supply strings 0 to 51.
			for (int i = 0; i < 52; i++) {
				assertNotNull(language[0] + " string " + i, midlet.strings[i]);
			}
		}
	}

	@Test
	public void popupMenuMovesOpensSubmenusAndCloses() throws Exception {
		FotoFunPackMidlet midlet = Phone.start("en");
		command(midlet.cmdSelect);
		assertTrue(midlet.menuActive);
		assertEquals("Stickers", midlet.menu.items[0].label);
		press(Canvas.DOWN);
		press(Canvas.DOWN);
		// Two DOWNs from the first entry reach index 2, and one UP goes back to 1.
		assertEquals(2, midlet.menu.selectedIndex);
		press(Canvas.UP);
		assertEquals(1, midlet.menu.selectedIndex);
		// Entry 1 is the one whose submenu starts with Crop settings. Right opens that submenu and
		// Left closes it.
		press(Canvas.RIGHT);
		assertTrue(midlet.menu.submenuOpen);
		assertEquals("Crop settings", midlet.menu.items[1].subMenu.items[0].label);
		press(Canvas.LEFT);
		assertFalse(midlet.menu.submenuOpen);
		command(midlet.cmdBack);
		assertFalse(midlet.menuActive);
		// fire on an entry activates it
		menu("Help");
		assertTrue(midlet.helpVisible);
	}

	@Test
	public void helpScrollsAndBackReturns() throws Exception {
		FotoFunPackMidlet midlet = Phone.start("en");
		menu("Help");
		assertTrue(midlet.helpVisible);
		// The help text is long enough to scroll, so DOWN raises the offset and UP returns it to
		// 0.
		assertTrue(midlet.popup.scrollable);
		press(Canvas.DOWN);
		assertTrue(midlet.popup.scrollOffset > 0);
		press(Canvas.UP);
		assertEquals(0, midlet.popup.scrollOffset);
		command(midlet.cmdBack);
		assertFalse(midlet.helpVisible);
		assertFalse(midlet.popupVisible);
	}

	@Test
	public void aboutShowsLogoAndCreditsOnLongFire() throws Exception {
		FotoFunPackMidlet midlet = Phone.start("en");
		menu("About");
		assertTrue(midlet.logoVisible);
		assertEquals(100, midlet.currentImage.getWidth());
		assertEquals("Altabex", midlet.strings[47]);
		// The credits show only after fire is held long enough, so holdUntil keeps the key down
		// until the message appears.
		holdUntil(Canvas.FIRE, () -> "Programmed by#Sam Rowe!".equals(message()));
		command(midlet.cmdBack);
		assertFalse(midlet.logoVisible);
	}

	@Test
	public void exitAsksFirstWhenThePictureHasUnsavedChanges() throws Exception {
		FotoFunPackMidlet midlet = Phone.start("en");
		addSticker(0);
		assertTrue(midlet.photoSession.bufferDirty);
		command(midlet.cmdExit);
		waitForMessage("Unsaved changes will be lost.#Continue?");
		// No closes the question and leaves the MIDlet running.
		command(midlet.cmdNo);
		assertFalse(midlet.popupVisible);
		assertTrue(Phone.running());
		menu("Exit");
		waitForMessage("Unsaved changes will be lost.#Continue?");
		// Exit from the menu asks the same question, and Yes ends the MIDlet.
		command(midlet.cmdYes);
		assertFalse(Phone.running());
	}

	@Test
	public void exitWithoutChangesEndsAtOnce() throws Exception {
		FotoFunPackMidlet midlet = Phone.start("en");
		// With no changes, Exit ends the MIDlet without asking.
		command(midlet.cmdExit);
		assertFalse(Phone.running());
	}
}
