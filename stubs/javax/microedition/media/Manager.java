/*
 * Camera stand-in. It shadows MicroEmulator's Manager, whose createPlayer returns null
 * for every locator: for "capture://video" it gives a player whose VideoControl
 * snapshots are the bytes of the picture file named by the system property
 * phone.camera. Without that setting the phone has no camera. It shows no viewfinder.
 */
package javax.microedition.media;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.microedition.media.control.VideoControl;

public final class Manager {

	public static Player createPlayer(String locator) throws IOException, MediaException {
		String picture = System.getProperty("phone.camera");
		if (!"capture://video".equals(locator) || picture == null) {
			throw new MediaException("no player for " + locator);
		}
		return new Camera(new File(picture));
	}

	private static final class Camera implements Player, VideoControl {

		private final File picture;

		private int x, y, width, height;

		Camera(File picture) {
			this.picture = picture;
		}

		public Control getControl(String type) {
			return "VideoControl".equals(type) ? this : null;
		}

		public Control[] getControls() {
			return new Control[] {this};
		}

		public byte[] getSnapshot(String imageType) throws MediaException {
			try {
				return Files.readAllBytes(picture.toPath());
			} catch (IOException e) {
				throw new MediaException(e.toString());
			}
		}

		public Object initDisplayMode(int mode, Object arg) {
			return null;
		}

		public void setDisplayLocation(int x, int y) {
			this.x = x;
			this.y = y;
		}

		public int getDisplayX() {
			return x;
		}

		public int getDisplayY() {
			return y;
		}

		public void setVisible(boolean visible) {
		}

		public void setDisplaySize(int width, int height) {
			this.width = width;
			this.height = height;
		}

		public int getDisplayWidth() {
			return width;
		}

		public int getDisplayHeight() {
			return height;
		}

		public void realize() {
		}

		public void prefetch() {
		}

		public void start() {
		}

		public void stop() {
		}

		public void deallocate() {
		}

		public void close() {
		}

		public int getState() {
			return STARTED;
		}

		public long setMediaTime(long now) {
			return 0;
		}

		public long getMediaTime() {
			return TIME_UNKNOWN;
		}

		public long getDuration() {
			return TIME_UNKNOWN;
		}

		public String getContentType() {
			return null;
		}

		public void setLoopCount(int count) {
		}

		public void addPlayerListener(PlayerListener listener) {
		}

		public void removePlayerListener(PlayerListener listener) {
		}
	}
}
