/*
 * Stand-in for the MMAPI VideoControl that MicroEmulator lacks: the constant and the
 * members that the midlet calls. The camera behind it is javax.microedition.media.Manager.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {

	int USE_DIRECT_VIDEO = 1;

	Object initDisplayMode(int mode, Object arg);

	void setDisplayLocation(int x, int y);

	int getDisplayX();

	int getDisplayY();

	void setVisible(boolean visible);

	void setDisplaySize(int width, int height) throws MediaException;

	int getDisplayWidth();

	int getDisplayHeight();

	byte[] getSnapshot(String imageType) throws MediaException;
}
