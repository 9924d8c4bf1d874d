/*
 * Connects the LCDUI canvas to the midlet. Painting is handed to the midlet's paintScreen, either
 * directly or through an offscreen image that is then copied to the screen. Key events are folded
 * into the midlet's twelve-slot keyStates array: a press sets its slot at once, while a release
 * only marks keysReleased and takes effect when flushKeys runs. A key tapped between two flushes
 * therefore still reads as pressed until the next flush. Repaints can be deferred with
 * requestRepaint, and flushKeys then performs them synchronously.
 */
package unnamed;

import com.altabex.fotofunpack.FotoFunPackMidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PhotoCanvas extends Canvas {

    public final FotoFunPackMidlet midlet;
    // true once a slot's key is released; flushKeys then clears its state
    public boolean[] keysReleased;

    public Image offscreen = null;
    public boolean repaintPending;

    public PhotoCanvas(FotoFunPackMidlet m) {
        keysReleased = new boolean[12];
        offscreen = null;
        repaintPending = false;
        midlet = m;
        // Every slot starts as released, so the first flushKeys clears any stale slot in the
        // midlet.
        for (int i = 0; i < 12; ++i) {
            keysReleased[i] = true;
        }
    }

    public final void paint(Graphics g) {
        // With no offscreen image the midlet draws straight onto the screen; otherwise it draws
        // into the offscreen image, which is then copied at the top-left corner.
        if (offscreen == null) {
            midlet.paintScreen(g);
        } else {
            midlet.paintScreen(offscreen.getGraphics());
            MediaUtil.drawImageAt(g, offscreen, 0, 0, Graphics.LEFT | Graphics.TOP, false);
        }
    }

    public final void flushKeys() {
        for (int i = 0; i < 12; ++i) {
            if (keysReleased[i]) {
                midlet.keyStates[i] = false;
            }
        }
        if (repaintPending) {
            repaint();
            // serviceRepaints waits until paint has run, so the flag is cleared only after the
            // deferred frame is drawn.
            serviceRepaints();
            repaintPending = false;
        }
    }

    public final void repaintNow() {
        repaint();
        serviceRepaints();
    }

    // digits, * and # map to slots 0-11; directions map onto 2/4/6/8, fire onto 5
    private final void setKey(int code, boolean pressed) {
        // A slot of -1 means the code has no slot, and such keys are ignored.
        int slot = -1;
        if (code == Canvas.KEY_NUM0) {
            slot = 0;
        } else if (code == Canvas.KEY_NUM1) {
            slot = 1;
        } else if (code == Canvas.KEY_NUM2) {
            slot = 2;
        } else if (code == Canvas.KEY_NUM3) {
            slot = 3;
        } else if (code == Canvas.KEY_NUM4) {
            slot = 4;
        } else if (code == Canvas.KEY_NUM5) {
            slot = 5;
        } else if (code == Canvas.KEY_NUM6) {
            slot = 6;
        } else if (code == Canvas.KEY_NUM7) {
            slot = 7;
        } else if (code == Canvas.KEY_NUM8) {
            slot = 8;
        } else if (code == Canvas.KEY_NUM9) {
            slot = 9;
        } else if (code == Canvas.KEY_STAR) {
            slot = 10;
        } else if (code == Canvas.KEY_POUND) {
            slot = 11;
        } else {
            int ga = getGameAction(code);
            if (ga == Canvas.UP) {
                slot = 2;
            } else if (ga == Canvas.LEFT) {
                slot = 4;
            } else if (ga == Canvas.RIGHT) {
                slot = 6;
            } else if (ga == Canvas.DOWN) {
                slot = 8;
            } else if (ga == Canvas.FIRE) {
                slot = 5;
            }
        }
        if (slot != -1) {
            if (pressed) {
                // A release never clears keyStates here; it only sets keysReleased below, and
                // flushKeys does the clearing.
                midlet.keyStates[slot] = true;
            }
            keysReleased[slot] = !pressed;
        }
    }

    public final void keyPressed(int code) {
        setKey(code, true);
    }

    public final void keyReleased(int code) {
        setKey(code, false);
    }

    public final void hideNotify() {
        // Losing the screen pauses the midlet and calls clearKeys, so no key stays held across the
        // interruption.
        midlet.pauseApp();
        midlet.clearKeys();
    }

    public final void showNotify() {
        // Coming back resumes a suspended edit session and forces a redraw, because its paint
        // draws only while its dirty flag is set.
        if (midlet.photoSession != null) {
            if (midlet.photoSession.suspended) {
                midlet.photoSession.suspended = false;
            }
            midlet.photoSession.requestRedraw();
        }
    }

    public final void requestRepaint() {
        repaintPending = true;
    }
}
