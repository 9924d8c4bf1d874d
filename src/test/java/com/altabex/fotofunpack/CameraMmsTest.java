/*
 * Drives the camera and MMS flows through the Phone helpers and checks the MIDlet's state fields
 * afterwards. cameraPicture supplies a half-blue, half-white PNG as the camera picture, so a
 * capture can be checked with two pixel reads. Each test starts a fresh MIDlet. A sticker added
 * first leaves unsaved changes, which makes Camera ask before it opens.
 */
package com.altabex.fotofunpack;

import static com.altabex.fotofunpack.Phone.addSticker;
import static com.altabex.fotofunpack.Phone.command;
import static com.altabex.fotofunpack.Phone.menu;
import static com.altabex.fotofunpack.Phone.press;
import static com.altabex.fotofunpack.Phone.waitFor;
import static com.altabex.fotofunpack.Phone.waitForMessage;
import static com.altabex.fotofunpack.Phone.pixel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** Take a photo with the camera; send the picture as MMS. */
public class CameraMmsTest {

	/**
	 * This must run after Phone.start, because Phone.launch makes a new root folder and clears
	 * phone.camera. Without this call the camera fails, as the third test shows.
	 */
	static File cameraPicture() throws Exception {
		File file = new File(Phone.root, "camera.png");
		PictureTest.writePng(file, 160, 120, 0x0000ff);
		System.setProperty("phone.camera", file.getPath());
		return file;
	}

	@Test
	public void fireCapturesTheSnapshotAsAnUnsavedPicture() throws Exception {
		FotoFunPackMidlet midlet = Phone.start("en");
		cameraPicture();
		menu("Picture", "Camera");
		assertEquals(6, midlet.screenState);
		// The preview width equals the 160-pixel width of the picture written by cameraPicture.
		assertEquals(160, midlet.videoControl.getDisplayWidth());
		press(Canvas.FIRE);
		// Capture finishes asynchronously, so the test polls until the editor state is back and
		// the player has been released.
		waitFor(() -> midlet.screenState == 1 && midlet.videoPlayer == null);
		assertTrue(midlet.photoSession.bufferDirty);
		// writePng makes columns 0 to 79 blue and the rest white, so x 10 reads blue and x 150
		// reads white.
		assertEquals(0x0000ff, pixel(midlet.photoSession.sourceImage, 10, 60));
		assertEquals(0xffffff, pixel(midlet.photoSession.sourceImage, 150, 60));
	}

	@Test
	public void cameraAsksFirstWithUnsavedChangesAndBackClosesIt() throws Exception {
		FotoFunPackMidlet midlet = Phone.start("en");
		cameraPicture();
		addSticker(0);
		menu("Picture", "Camera");
		// The sticker marks the picture as changed, so Camera asks first. The '#' joins the two
		// lines of the message.
		waitForMessage("Unsaved changes will be lost.#Continue?");
		command(midlet.cmdYes);
		assertEquals(6, midlet.screenState);
		command(midlet.cmdBack);
		assertEquals(1, midlet.screenState);
		assertNull(midlet.videoPlayer);
		// Back leaves the camera without touching the edited picture, so its one sticker is still
		// there.
		assertEquals(1, midlet.photoSession.spriteCount);

		menu("Picture", "Camera");
		command(midlet.cmdYes);
		command(midlet.cmdCapture);
		// A capture replaces the picture, which drops the earlier sticker.
		assertEquals(0, midlet.photoSession.spriteCount);
		assertEquals(0x0000ff, pixel(midlet.photoSession.sourceImage, 10, 60));
	}

	@Test
	public void withoutACameraPictureTheCameraIsUnavailable() throws Exception {
		FotoFunPackMidlet midlet = Phone.start("en");
		menu("Picture", "Camera");
		// phone.camera was cleared at launch, so opening the camera fails and the state stays at
		// the editor.
		waitForMessage("An error occurred");
		assertEquals(1, midlet.screenState);
		assertNull(midlet.videoPlayer);
	}

	@Test
	public void sendAsMmsSendsThePictureWithStickerAndFrame() throws Exception {
		FotoFunPackMidlet midlet = Phone.start("en");
		addSticker(0);
		menu("Frames", "Crop settings");
		command(midlet.cmdEdit);
		press(Canvas.FIRE);
		menu("Picture", "Send as MMS");
		assertEquals(5, midlet.screenState);
		TextBox box = (TextBox) midlet.display.getCurrent();
		assertEquals("Recipient number", box.getTitle());
		box.setString("5551234");
		// OK is sent straight to commandAction with the text box as the displayable, so the
		// "Sending..." message can be seen before the send finishes.
		midlet.commandAction(midlet.cmdOk, box);
		assertEquals("Sending...", Phone.message());
		waitForMessage("Message sent");
		BufferedImage sent = ImageIO.read(new File(Phone.root, "outbox/5551234"));
		assertEquals(140, sent.getWidth());
		assertEquals(0xd06090, sent.getRGB(2, 70) & 0xffffff);
		// the red arrow sticker, kept in place over the photo when the frame came
		assertEquals(0xe02020, sent.getRGB(midlet.photoSession.selectedSprite.x + 5, midlet.photoSession.selectedSprite.y + 16) & 0xffffff);
	}

	@Test
	public void anEmptyNumberSendsNothingAndBackReturns() throws Exception {
		FotoFunPackMidlet midlet = Phone.start("en");
		menu("Picture", "Send as MMS");
		midlet.commandAction(midlet.cmdOk, midlet.display.getCurrent());
		waitForMessage("Message not sent");
		waitFor(() -> midlet.display.getCurrent() == midlet.canvas);
		menu("Picture", "Send as MMS");
		command(midlet.cmdBack);
		waitFor(() -> midlet.display.getCurrent() == midlet.canvas);
		assertEquals(1, midlet.screenState);
		assertFalse(new File(Phone.root, "outbox").exists());
	}
}
