package com.altabex.fotofunpack;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.PopupMenu;

/** Starts the MIDlet in MicroEmulator and drives it as the phone does: keys, commands, the menu. */
final class Phone {

	/**
	 * Only one MIDlet runs at a time; launch destroys the previous one.
	 */
	static FotoFunPackMidlet midlet;

	/** The folder that stands for the phone's file system. */
	static File root;

	static File pictures;

	private Phone() {
	}

	/** Starts a fresh MIDlet with empty phone folders and waits for the editor. */
	static FotoFunPackMidlet start(String locale) throws Exception {
		launch(locale);
		waitFor(() -> midlet.screenState == 1);
		// The first ticks run before the test acts.
		ticks(3);
		return midlet;
	}

	/** Starts a fresh MIDlet with empty phone folders; it returns once startApp has run. */
	static FotoFunPackMidlet launch(String locale) throws Exception {
		if (midlet != null) {
			midlet.destroyApp(true);
		}
		// A new temp folder per launch keeps files from earlier tests out of view.
		root = Files.createTempDirectory("phone").toFile();
		pictures = new File(root, "a/mobile/picture");
		pictures.mkdirs();
		System.setProperty("phone.root", root.getPath());
		System.setProperty("phone.outbox", new File(root, "outbox").getPath());
		// This keeps a camera picture from an earlier test from leaking into this one.
		System.clearProperty("phone.camera");
		System.setProperty("microedition.locale", locale);
		// The system class loader makes FotoFunPackMidlet.instance the same static that the tests
		// read.
		Headless.main(new String[] {"--appclassloader", "system", "com.altabex.fotofunpack.FotoFunPackMidlet"});
		midlet = FotoFunPackMidlet.instance;
		return midlet;
	}

	static boolean running() {
		return MIDletBridge.getCurrentMIDlet() == midlet;
	}

	/** Waits until n ticks of the MIDlet's timer have begun (the n - 1 before them have ended); at most a second each. */
	static void ticks(int n) throws InterruptedException {
		for (int i = 0; i < n; i++) {
			long started = midlet.refreshTask.scheduledExecutionTime();
			// The scheduled time changes when a new tick begins. 200 waits of 5 ms cap each tick
			// at about a second.
			for (int wait = 0; wait < 200 && midlet.refreshTask.scheduledExecutionTime() == started; wait++) {
				Thread.sleep(5);
			}
		}
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// This waits up to 400 x 25 ms = 10 s, then checks once more so a timeout fails the test.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
		}
		assertTrue("condition not reached", condition.getAsBoolean());
	}

	/** Holds a game key (Canvas.UP, FIRE, ...) for about n ticks, then lets it go. */
	static void hold(int gameAction, int n) throws InterruptedException {
		int code = midlet.canvas.getKeyCode(gameAction);
		midlet.canvas.keyPressed(code);
		ticks(n);
		midlet.canvas.keyReleased(code);
		// The ticks after release let the MIDlet handle the release before the test goes on.
		ticks(3);
	}

	/** Holds a game key until the condition holds, then lets it go. */
	static void holdUntil(int gameAction, BooleanSupplier condition) throws InterruptedException {
		int code = midlet.canvas.getKeyCode(gameAction);
		midlet.canvas.keyPressed(code);
		waitFor(condition);
		midlet.canvas.keyReleased(code);
		ticks(3);
	}

	static void press(int gameAction) throws InterruptedException {
		// Two ticks count as a short press.
		hold(gameAction, 2);
	}

	static void command(Command command) throws InterruptedException {
		midlet.commandAction(command, midlet.display.getCurrent());
		ticks(3);
	}

	/** Opens the popup menu with Select and chooses the entry with these labels, submenu by submenu. */
	static void menu(String... labels) throws InterruptedException {
		command(midlet.cmdSelect);
		PopupMenu menu = midlet.menu;
		for (int i = 0; i < labels.length; i++) {
			int index = indexOf(menu, labels[i]);
			// This only moves down from the current selection.
			while (menu.selectedIndex != index) {
				press(Canvas.DOWN);
			}
			if (i < labels.length - 1) {
				press(Canvas.RIGHT);
				// RIGHT opens the submenu of the selected entry.
				menu = menu.items[index].subMenu;
			}
		}
		press(Canvas.FIRE);
		ticks(3);
	}

	static int indexOf(PopupMenu menu, String label) {
		for (int i = 0; i < menu.items.length; i++) {
			if (menu.items[i].label.equals(label)) {
				return i;
			}
		}
		fail("no menu entry " + label);
		// This line is never reached, since fail throws; the return only satisfies the compiler.
		return -1;
	}

	/** Adds sticker number item of the built-in set to the picture, as Stickers, Add and fire do. */
	static void addSticker(int item) throws InterruptedException {
		menu("Stickers", "Add");
		for (int i = 0; i < item; i++) {
			press(Canvas.RIGHT);
		}
		press(Canvas.FIRE);
	}

	static int pixel(Image image, int x, int y) {
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, x, y, 1, 1);
		// The alpha is dropped so results compare with plain 0xRRGGBB values.
		return pixel[0] & 0xffffff;
	}

	/** The text of the message shown, its lines joined by '#', or null. */
	static String message() {
		return midlet.popupVisible ? String.join("#", midlet.popup.lines) : null;
	}

	static void waitForMessage(String text) throws InterruptedException {
		waitFor(() -> text.equals(message()));
	}

	static byte[] resource(String name) throws Exception {
		// The resource must be a plain file on the class path, because a jar entry gives no File.
		return Files.readAllBytes(new File(Phone.class.getResource(name).toURI()).toPath());
	}
}
