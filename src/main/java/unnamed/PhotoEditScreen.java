/*
 * Runs the editing session for one photo. loadImage fits the photo into a 160×120 buffer,
 * loadFrame can crop it into a frame template, and renderBuffer composites the result with up to
 * seven stickers into workImage. handleInput turns the midlet's key slots into moves, resizes,
 * rotations and flips of the selected sticker in mode 1, or into moves and resizes of the crop
 * rectangle in mode 2. setArea centres the work area on the 176×182 screen and shifts stickers so
 * they keep their screen position. paint draws only after requestRedraw has set dirty.
 */
package unnamed;

import com.altabex.fotofunpack.FotoFunPackMidlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PhotoEditScreen {

    public FotoFunPackMidlet midlet;

    // ----- mode / state -----
    public int mode;
    /**
     * While set, handleInput ignores every key; the canvas's showNotify clears it.
     */
    public boolean suspended;

    // image layers
    public Image sourceImage;   // the photo, centred in 160×120
    public Image workImage;     // composited work buffer
    public Image maskImage;     // frame border (null = no template)
    public Image cropImage;     // cropped photo part shown inside the frame

    // stickers
    public RotatableSprite[] sprites;
    public int overlayX, overlayY; // offset of the cropped photo inside the frame

    // work area (centred in 176×182)
    public int areaX, areaY, areaWidth, areaHeight;

    // painting flags
    public boolean dirty;
    /**
     * In mode 1, 0 moves, 1 resizes, 2 rotates and 3 flips the selected sticker; in mode 2, 0
     * moves and 1 resizes the crop rectangle.
     */
    public int tool;
    /**
     * selectSprite moves this sticker to the end of sprites, so renderBuffer leaves it out of
     * workImage and paint draws it on top.
     */
    public RotatableSprite selectedSprite;

    // timers / counters
    public int holdTicks;   // key auto-repeat counter
    /**
     * Set to 60 on activity and counted down only on calls with no key held; while it is above
     * zero, paint draws the selected sticker with its hint flags.
     */
    public int hintTicks;
    public int spriteCount;

    // long-press detection → cycle tools
    public boolean longPressing;
    /**
     * Ticks left before a held fire key counts as a long press; set to 15 on the first held tick.
     */
    public int longPressTicks;

    // crop region (template mode)
    public int cropX, cropY, cropWidth, cropHeight;
    public int frameWidth, frameHeight; // loaded frame dimensions

    // states
    public boolean pendingLoad, bufferDirty, moved, scaled, rotated;
    public int repeatCount; // ticks since the last edit, before it is committed

    /**
     * Both backgrounds are loaded in the constructor, and a failure there is swallowed, leaving
     * them null.
     */
    public Image topBackground;
    public Image bottomBackground;

    public PhotoEditScreen(FotoFunPackMidlet m) {
        mode = 0;
        suspended = false;
        sourceImage = null;
        workImage = null;
        maskImage = null;
        cropImage = null;
        sprites = null;
        overlayX = 0;
        overlayY = 0;
        areaX = 0;
        areaY = 0;
        // The work area starts as the whole 176×182 screen until a photo sets it.
        areaWidth = 176;
        areaHeight = 182;
        dirty = false;
        tool = 0;
        selectedSprite = null;
        holdTicks = 0;
        hintTicks = 0;
        spriteCount = 0;
        longPressing = false;
        longPressTicks = 0;
        pendingLoad = false;
        bufferDirty = false;
        moved = false;
        scaled = false;
        rotated = false;
        repeatCount = 0;
        midlet = m;
        try {
            topBackground = Image.createImage("/background_top.png");
            bottomBackground = Image.createImage("/background_bot.png");
        } catch (Exception ignored) {}
    }

    // ---- load a photo from a resource path ----
    public final void loadImage(String url) {
        System.gc();
        // The busy flag is drawn before decoding starts. OutOfMemoryError is caught together with
        // exceptions, so a photo too large to decode only shows message strings[36] and leaves the
        // session unchanged.
        midlet.busy = true;
        midlet.repaintCanvas();

        Image img = null;
        try {
            img = Image.createImage(url);
        } catch (Exception | OutOfMemoryError e) {
            midlet.showMessage(midlet.strings[36], -1, -1, 176, 182, 40);
        }
        midlet.busy = false;

        if (img != null) {
            loadImage(img);
        } else {
            midlet.showMessage(midlet.strings[36], -1, -1, 176, 182, 40);
        }
    }

    // ---- normalize & centre the image to fit 160×120 ----
    public final void loadImage(Image img) {
        sourceImage = img;
        int imgW = sourceImage.getWidth();
        int imgH = sourceImage.getHeight();

        // Only photos wider than 160 or taller than 120 are scaled; smaller ones are centred at
        // their own size. The 16.16 fixed-point ratios of size to limit decide which side is
        // pinned: for 320×120, scaleX is 2.0 and scaleY is 1.0, so the width becomes 160 and the
        // height 120 / 2 = 60.
        if (imgW > 160 || imgH > 120) {
            int fw = MediaUtil.toFixed(imgW);
            int fh = MediaUtil.toFixed(imgH);
            int fMaxW = MediaUtil.toFixed(160);
            int fMaxH = MediaUtil.toFixed(120);

            int scaleX = MediaUtil.fixedDivide(fw, fMaxW);
            int scaleY = MediaUtil.fixedDivide(fh, fMaxH);

            // scaleImage takes only the target size and reads its input from the static
            // MediaUtil.sourceImage set here.
            MediaUtil.sourceImage = sourceImage;
            sourceImage = null;

            if (scaleX >= scaleY) {
                int newH = MediaUtil.fixedDivide(fh, scaleX) >> 16;
                sourceImage = MediaUtil.scaleImage(160, newH);
            } else {
                int newW = MediaUtil.fixedDivide(fw, scaleY) >> 16;
                sourceImage = MediaUtil.scaleImage(newW, 120);
            }
        }

        // centre in 160×120 buffer
        Image buffer = MediaUtil.createBlankImage(160, 120);
        Graphics g = buffer.getGraphics();
        int dx = 80;
        // Subtraction binds tighter than the shift, so dy = (120 − height) / 2; a 160×60 photo
        // lands at dy = 30, while the HCENTER anchor at x = 80 centres it horizontally.
        int dy = 120 - sourceImage.getHeight() >> 1;
        g.drawImage(sourceImage, dx, dy, Graphics.HCENTER | Graphics.TOP);
        sourceImage = buffer;

        sprites = new RotatableSprite[7];
        int bx = sourceImage.getWidth();
        int by = sourceImage.getHeight();
        workImage = MediaUtil.createBlankImage(bx, by);
        Graphics wg = workImage.getGraphics();
        MediaUtil.drawImageAt(wg, sourceImage, 0, 0, Graphics.LEFT | Graphics.TOP, false);

        // For the 160×120 buffer, setArea gives areaX = 8 and areaY = 31. The initial crop is 90
        // high (three quarters of 120) and 68 wide (three quarters of 90), centred at cropX = 46
        // and cropY = 15.
        setArea(bx, by);
        cropHeight = areaHeight - (areaHeight >> 2);
        cropWidth = cropHeight - (cropHeight >> 2);
        cropX = (areaWidth >> 1) - (cropWidth >> 1);
        cropY = (areaHeight >> 1) - (cropHeight >> 1);
        pendingLoad = false;
        setMode(1);
        requestRedraw();
    }

    // ---- mode switching ----
    public final void setMode(int m) {
        // The old mode is checked before it is replaced. Leaving crop mode sizes the area to
        // workImage, and entering it sizes the area to the full photo, which is what mode 2 paints
        // and crops from.
        if (mode == 2) {
            setArea(workImage.getWidth(), workImage.getHeight());
        } else if (m == 2) {
            setArea(sourceImage.getWidth(), sourceImage.getHeight());
        }
        mode = m;
        requestRedraw();
    }

    // ---- load the selected frame template ----
    public final void loadFrame() {
        midlet.busy = true;
        midlet.repaintCanvas();
        maskImage = null;
        try {
            maskImage = midlet.frameEditor.getSelectedImage();
            // frameEditor values 2 and 3 give the size the crop is stretched to, and values 0 and
            // 1 its offset inside the frame. workImage is recreated at the mask's size, so the
            // area, the sticker positions and the cropped photo all follow the new frame.
            frameWidth = midlet.frameEditor.getValue(2);
            frameHeight = midlet.frameEditor.getValue(3);
            overlayX = midlet.frameEditor.getValue(0);
            overlayY = midlet.frameEditor.getValue(1);
            workImage = null;
            workImage = MediaUtil.createBlankImage(maskImage.getWidth(), maskImage.getHeight());
            setArea(workImage.getWidth(), workImage.getHeight());
            clampSprites();
            updateCrop();
        } catch (Exception e) {
            midlet.showMessage(midlet.strings[36], -1, -1, 176, 182, 40);
        }
        midlet.busy = false;
        setTool(0);
        requestRedraw();
    }

    // ---- rebuild template: crop subregion + composite ----
    public final void updateCrop() {
        // The rectangle is cut from the photo and then stretched to frameWidth×frameHeight, so the
        // crop's own aspect ratio is not kept.
        computeCrop();
        MediaUtil.sourceImage = cropImage;
        cropImage = null;
        cropImage = MediaUtil.scaleImage(frameWidth, frameHeight);
        renderBuffer();
        requestRedraw();
    }

    // ---- return to full-photo mode (no frame) ----
    public final void resetImage() {
        maskImage = null;
        cropImage = null;
        workImage = MediaUtil.createBlankImage(sourceImage.getWidth(), sourceImage.getHeight());
        setArea(sourceImage.getWidth(), sourceImage.getHeight());
        clampSprites();
        renderBuffer();
        setTool(0);
        requestRedraw();
    }

    // ---- push sprites inside visible area ----
    public final void clampSprites() {
        // Each sticker keeps at least one pixel inside the area. A sticker 20 wide at x = −25 ends
        // before column 0, so it moves to x = −19, whose last column is 0; one at x ≥ areaWidth
        // moves to areaWidth − 1.
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i].x + sprites[i].width < 1) {
                sprites[i].x = -sprites[i].width + 1;
            } else if (sprites[i].x >= areaWidth) {
                sprites[i].x = areaWidth - 1;
            }
            if (sprites[i].y + sprites[i].height < 1) {
                sprites[i].y = -sprites[i].height + 1;
            } else if (sprites[i].y >= areaHeight) {
                sprites[i].y = areaHeight - 1;
            }
        }
    }

    // ---- resize work area: centre it, shift sprites along ----
    public final void setArea(int w, int h) {
        // Sticker coordinates are relative to the area's corner, so they shift by the opposite of
        // the area's move and keep their screen position. Narrowing the area from 160 to 140 moves
        // areaX from 8 to 18, and a sticker at x = 50 goes to x = 40, on screen at 58 both times.
        int oldX = areaX;
        int oldY = areaY;
        areaX = 176 - w >> 1;
        areaY = 182 - h >> 1;
        areaWidth = w;
        areaHeight = h;

        int dx = oldX - areaX;
        int dy = oldY - areaY;
        for (int i = 0; i < spriteCount; i++) {
            sprites[i].x += dx;
            sprites[i].y += dy;
        }
    }

    // ---- add new sprite ----
    public final void addSprite() {
        // Nothing happens once seven stickers exist. The new sticker goes into the first empty
        // slot and is selected, which re-renders workImage; if building it fails, the count is
        // unchanged and message strings[36] is shown.
        if (spriteCount < 7) {
            for (int i = 0; i < 7; i++) {
                if (sprites[i] == null) {
                    midlet.busy = true;
                    hintTicks = 60;
                    midlet.repaintCanvas();
                    try {
                        sprites[i] = new RotatableSprite(midlet.stickerEditor.getSelectedImage());
                        ++spriteCount;
                        selectSprite(sprites[i]);
                    } catch (Exception e) {
                        midlet.showMessage(midlet.strings[36], -1, -1, 176, 182, 40);
                    }
                    setTool(0);
                    midlet.busy = false;
                    return;
                }
            }
        }
    }

    // ---- remove the selected sprite ----
    public final void removeSelectedSprite() {
        // The pending-edit state is cleared first because selectFirst does nothing while
        // repeatCount is non-zero.
        repeatCount = 0;
        moved = false;
        scaled = false;
        rotated = false;
        midlet.busy = false;
        removeSprite(selectedSprite);
        selectFirst();
    }

    public final void removeSprite(RotatableSprite sp) {
        // Null or unknown stickers are ignored. The match is nulled, and each following entry
        // moves down one slot, stopping at the first empty one.
        if (sprites != null && sp != null) {
            for (int i = 0; i < 7; i++) {
                if (sprites[i] == sp) {
                    sprites[i] = null;
                    --spriteCount;
                    for (int j = i + 1; j < 7; j++) {
                        if (sprites[j] == null) {
                            return;
                        }
                        sprites[j - 1] = sprites[j];
                    }
                }
            }
        }
    }

    public final void clearSprites() {
        if (sprites != null) {
            sprites = new RotatableSprite[7];
            spriteCount = 0;
            selectedSprite = null;
            renderBuffer();
            requestRedraw();
        }
    }

    // ---- select first sprite in list ----
    public final void selectFirst() {
        // While an edit waits to be committed, the selection is left alone. Selecting sprites[0]
        // moves it to the end, so repeated calls visit the stickers in turn.
        if (repeatCount == 0) {
            selectSprite(sprites[0]);
            setTool(0);
        }
    }

    // ---- select a specific sprite and move it to the end of the list ----
    public final void selectSprite(RotatableSprite sp) {
        if (sp == selectedSprite) {
            return;
        }
        // The re-render below bakes in the previously selected sticker, which now sits before the
        // new last entry.
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i] == sp) {
                removeSprite(sprites[i]);
                sprites[spriteCount] = sp;
                ++spriteCount;
                break;
            }
        }
        selectedSprite = sp;
        renderBuffer();
        requestRedraw();
    }

    // ---- composite: background / template overlay + stickers ----
    public final void renderBuffer() {
        Graphics g = workImage.getGraphics();
        int w = workImage.getWidth();
        int h = workImage.getHeight();

        // Without a mask, the photo covers the whole buffer. With one, the stretched crop is drawn
        // at the frame's offset and the mask over it; both are centred by offX and offY, which are
        // 0 when workImage has the mask's size, as loadFrame creates it.
        if (maskImage == null) {
            MediaUtil.drawImageAt(g, sourceImage, 0, 0, Graphics.LEFT | Graphics.TOP, false);
        } else {
            int offX = w - maskImage.getWidth() >> 1;
            int offY = h - maskImage.getHeight() >> 1;
            MediaUtil.drawImageAt(g, cropImage, overlayX + offX, overlayY + offY, Graphics.LEFT | Graphics.TOP, false);
            MediaUtil.drawImageAt(g, maskImage, offX, offY, Graphics.LEFT | Graphics.TOP, true);
        }

        // All stickers but the last are drawn. A sticker that throws while painting is skipped, so
        // the rest still appear.
        for (int i = 0; i < spriteCount - 1; i++) {
            try {
                sprites[i].paint(g, false, true);
            } catch (Exception ignored) {
            }
        }
        bufferDirty = true;
    }

    // ---- per-tick key handling; slots 2/4/6/8 are up/left/right/down, 5 is fire ----
    public final void handleInput() {
        if (suspended) {
            return;
        }
        int i;

        switch (mode) {
            case 1:
                // With no direction key held, a pending edit is committed on the sixth idle call.
                // repeatCount runs from 0 to 5, and only the call that finds 5 rebuilds the bitmap
                // after a resize, or applies the rotation after a rotate; a move needs neither.
                // Until then the busy flag is set and shown.
                if (!midlet.keyStates[4] && !midlet.keyStates[6] && !midlet.keyStates[2] && !midlet.keyStates[8] && selectedSprite != null) {
                    holdTicks = 0;
                    if (moved || scaled || rotated) {
                        if (repeatCount++ == 5) {
                            try {
                                if (scaled) {
                                    selectedSprite.rebuildBitmap();
                                } else if (rotated) {
                                    selectedSprite.applyRotation();
                                }
                            } catch (Exception e) {
                                midlet.showMessage(midlet.strings[36], -1, -1, 176, 182, 40);
                            }
                            repeatCount = 0;
                            moved = false;
                            scaled = false;
                            rotated = false;
                            midlet.busy = false;
                            requestRedraw();
                            midlet.actionBusy = false;
                        } else {
                            midlet.busy = true;
                            midlet.refreshCanvas();
                        }
                    }
                } else {
                    // A held direction key, or no selection, drops the idle count and the edit
                    // flags; the edit code below sets them again on this call.
                    repeatCount = 0;
                    moved = false;
                    scaled = false;
                    rotated = false;
                    midlet.actionBusy = false;
                }
                // A fire release before the long press ran out is a short press, and it cycles the
                // tool 0 → 1 → 2 → 3 → 0.
                if (!midlet.keyStates[5] && selectedSprite != null && longPressing && longPressTicks > 0) {
                    longPressing = false;
                    longPressTicks = 0;
                    if (tool == 0) {
                        setTool(1);
                    } else if (tool == 1) {
                        setTool(2);
                    } else if (tool == 2) {
                        setTool(3);
                    } else if (tool == 3) {
                        setTool(0);
                    }
                }
                if (midlet.anyKeyPressed()) {
                    hintTicks = 60;
                    if (selectedSprite != null) {
                        // The branch above zeroes repeatCount whenever a direction is held, so
                        // this test passes only when no direction key is down. Fire alone then
                        // runs the long-press countdown, and the break skips the hint countdown.
                        if (!midlet.keyStates[4] && !midlet.keyStates[6] && !midlet.keyStates[2] && (!midlet.keyStates[8] || repeatCount != 0)) {
                            // fire: a long press selects the next sprite
                            if (midlet.keyStates[5]) {
                                if (!longPressing) {
                                    longPressing = true;
                                    longPressTicks = 15;
                                } else if (--longPressTicks == 0) {
                                    longPressing = false;
                                    selectFirst();
                                    midlet.clearKeys();
                                }
                            }
                            break;
                        }
                        bufferDirty = true;
                        midlet.busy = false;
                        // The step grows with the hold: 2 pixels per call for the first 10 held
                        // calls, then 10. Tools 2 and 3 leave it at 0.
                        ++holdTicks;
                        i = 0;
                        if (tool == 1) {
                            i = holdTicks > 10 ? 10 : 2;
                        } else if (tool == 0) {
                            i = holdTicks > 10 ? 10 : 2;
                        }
                        if (tool == 0) {
                            // Only one direction applies per call, in the order left, right, up,
                            // down. A move is refused once it would push the sticker wholly past
                            // an edge.
                            if (midlet.keyStates[4] && selectedSprite.x + selectedSprite.width - i >= 0) {
                                selectedSprite.x -= i;
                                midlet.actionBusy = true;
                                repeatCount = 0;
                                moved = true;
                            } else if (midlet.keyStates[6] && selectedSprite.x + i <= areaWidth) {
                                selectedSprite.x += i;
                                midlet.actionBusy = true;
                                repeatCount = 0;
                                moved = true;
                            } else if (midlet.keyStates[2] && selectedSprite.y + selectedSprite.height - i >= 0) {
                                selectedSprite.y -= i;
                                midlet.actionBusy = true;
                                repeatCount = 0;
                                moved = true;
                            } else if (midlet.keyStates[8] && selectedSprite.y + i <= areaHeight) {
                                selectedSprite.y += i;
                                midlet.actionBusy = true;
                                repeatCount = 0;
                                moved = true;
                            }
                        } else if (tool == 1) {
                            // Left and up shrink the sticker down to 1; right and down grow it to
                            // at most one and a half times its original size. The edit flags are
                            // set even when a limit blocks the change.
                            if (midlet.keyStates[4]) {
                                if (selectedSprite.width - i >= 1) {
                                    try {
                                        selectedSprite.setSize(selectedSprite.width - i, selectedSprite.height);
                                    } catch (Exception e) {
                                        midlet.showMessage(midlet.strings[36], -1, -1, 176, 182, 40);
                                    }
                                }
                                midlet.actionBusy = true;
                                repeatCount = 0;
                                scaled = true;
                            } else if (midlet.keyStates[6]) {
                                // At a rotation other than 0 or 180, the width shown comes from
                                // the original height, so that sets the limit: a 40×30 sticker
                                // rotated once may grow to 45 wide, and unrotated to 60.
                                int limit = selectedSprite.rotation != 0 && selectedSprite.rotation != 180 ? selectedSprite.originalHeight : selectedSprite.originalWidth;
                                if (selectedSprite.width + i <= limit + (limit >> 1)) {
                                    try {
                                        selectedSprite.setSize(selectedSprite.width + i, selectedSprite.height);
                                    } catch (Exception e) {
                                        midlet.showMessage(midlet.strings[36], -1, -1, 176, 182, 40);
                                    }
                                }
                                midlet.actionBusy = true;
                                repeatCount = 0;
                                scaled = true;
                            } else if (midlet.keyStates[2]) {
                                if (selectedSprite.height - i >= 1) {
                                    try {
                                        selectedSprite.setSize(selectedSprite.width, selectedSprite.height - i);
                                    } catch (Exception e) {
                                        midlet.showMessage(midlet.strings[36], -1, -1, 176, 182, 40);
                                    }
                                }
                                midlet.actionBusy = true;
                                repeatCount = 0;
                                scaled = true;
                            } else if (midlet.keyStates[8]) {
                                int limit = selectedSprite.rotation != 0 && selectedSprite.rotation != 180 ? selectedSprite.originalWidth : selectedSprite.originalHeight;
                                if (selectedSprite.height + i <= limit + (limit >> 1)) {
                                    try {
                                        selectedSprite.setSize(selectedSprite.width, selectedSprite.height + i);
                                    } catch (Exception e) {
                                        midlet.showMessage(midlet.strings[36], -1, -1, 176, 182, 40);
                                    }
                                }
                                midlet.actionBusy = true;
                                repeatCount = 0;
                                scaled = true;
                            }
                        } else if (tool == 2) {
                            // Left calls rotate(0) and right calls rotate(1); clearKeys then runs,
                            // so a held key gives one step per press.
                            if (midlet.keyStates[4]) {
                                try {
                                    selectedSprite.rotate(0);
                                } catch (Exception e) {
                                    midlet.showMessage(midlet.strings[36], -1, -1, 176, 182, 40);
                                }
                                midlet.actionBusy = true;
                                repeatCount = 0;
                                rotated = true;
                            } else if (midlet.keyStates[6]) {
                                try {
                                    selectedSprite.rotate(1);
                                } catch (Exception e) {
                                    midlet.showMessage(midlet.strings[36], -1, -1, 176, 182, 40);
                                }
                                midlet.actionBusy = true;
                                repeatCount = 0;
                                rotated = true;
                            }
                            midlet.clearKeys();
                        } else if (tool == 3) {
                            // Up or down calls flip(0) and left or right calls flip(1); horizontal
                            // keys win when both are held.
                            if (!midlet.keyStates[4] && !midlet.keyStates[6]) {
                                if (midlet.keyStates[2] || midlet.keyStates[8]) {
                                    midlet.actionBusy = true;
                                    try {
                                        selectedSprite.flip(0);
                                    } catch (Exception e) {
                                        midlet.showMessage(midlet.strings[36], -1, -1, 176, 182, 40);
                                    }
                                    midlet.actionBusy = false;
                                }
                            } else {
                                midlet.actionBusy = true;
                                try {
                                    selectedSprite.flip(1);
                                } catch (Exception e) {
                                    midlet.showMessage(midlet.strings[36], -1, -1, 176, 182, 40);
                                }
                                midlet.actionBusy = false;
                            }
                            midlet.clearKeys();
                        }
                        // A size change can leave the sticker outside the area, so it is pulled
                        // back until an edge touches the area: its right edge at 0 or beyond, its
                        // left edge at areaWidth or before.
                        if (tool == 1 || tool == 2) {
                            if (selectedSprite.x + selectedSprite.width < 0) {
                                selectedSprite.x = -selectedSprite.width;
                            } else if (selectedSprite.x > areaWidth) {
                                selectedSprite.x = areaWidth;
                            }
                            if (selectedSprite.y + selectedSprite.height < 0) {
                                selectedSprite.y = -selectedSprite.height;
                            } else if (selectedSprite.y > areaHeight) {
                                selectedSprite.y = areaHeight;
                            }
                        }
                        requestRedraw();
                    }
                    break;
                }
                // The hint countdown runs only on calls with no key held; reaching 0 triggers one
                // redraw, so paint stops using the hint flags.
                if (hintTicks != 0 && --hintTicks == 0) {
                    requestRedraw();
                }
                break;
            case 2:
                // In crop mode, a short fire press toggles between moving (0) and resizing (1).
                if (!midlet.keyStates[5] && longPressing && longPressTicks > 0) {
                    longPressing = false;
                    longPressTicks = 0;
                    if (tool == 0) {
                        setTool(1);
                    } else if (tool == 1) {
                        setTool(0);
                    }
                }
                if (midlet.keyStates[4] || midlet.keyStates[6] || midlet.keyStates[2] || midlet.keyStates[8]) {
                    ++holdTicks;
                    i = 0;
                    if (tool == 1) {
                        i = holdTicks > 10 ? 10 : 2;
                    } else if (tool == 0) {
                        i = holdTicks > 10 ? 10 : 2;
                    }
                    if (tool == 0) {
                        if (midlet.keyStates[4] && cropX + cropWidth - i >= 0) {
                            cropX -= i;
                        } else if (midlet.keyStates[6] && cropX + i <= areaWidth) {
                            cropX += i;
                        } else if (midlet.keyStates[2] && cropY + cropHeight - i >= 0) {
                            cropY -= i;
                        } else if (midlet.keyStates[8] && cropY + i <= areaHeight) {
                            cropY += i;
                        }
                    } else if (tool == 1) {
                        if (midlet.keyStates[4]) {
                            if (cropWidth - i >= 1) {
                                resizeCrop(cropWidth - i, cropHeight);
                            }
                        } else if (midlet.keyStates[6]) {
                            // Growth is capped at one and a quarter times the area, so a 160×120
                            // area allows a crop up to 200×150. resizeCrop keeps the centre fixed.
                            if (cropWidth + i <= areaWidth + (areaWidth >> 2)) {
                                resizeCrop(cropWidth + i, cropHeight);
                            }
                        } else if (midlet.keyStates[2]) {
                            if (cropHeight - i >= 1) {
                                resizeCrop(cropWidth, cropHeight - i);
                            }
                        } else if (midlet.keyStates[8] && cropHeight + i <= areaHeight + (areaHeight >> 2)) {
                            resizeCrop(cropWidth, cropHeight + i);
                        }
                    }
                    // The rectangle keeps at least one pixel over the area on each axis: a crop 68
                    // wide pushed to x = −70 is set to x = −67.
                    if (cropX + cropWidth <= 0) {
                        cropX = -(cropWidth - 1);
                    } else if (cropX >= areaWidth) {
                        cropX = areaWidth - 1;
                    }
                    if (cropY + cropHeight <= 0) {
                        cropY = -(cropHeight - 1);
                    } else if (cropY >= areaHeight) {
                        cropY = areaHeight - 1;
                    }
                    requestRedraw();
                } else {
                    holdTicks = 0;
                }
                // After 15 held calls, fire calls openFrameSets. When a frame is already loaded,
                // it also switches back to mode 1 and rebuilds the cropped photo from the new
                // rectangle, with busy shown meanwhile.
                if (midlet.keyStates[5]) {
                    if (!longPressing) {
                        longPressing = true;
                        longPressTicks = 15;
                    } else if (--longPressTicks == 0) {
                        longPressing = false;
                        midlet.clearKeys();
                        if (maskImage != null) {
                            midlet.busy = true;
                            midlet.openFrameSets();
                            setMode(1);
                            requestRedraw();
                            midlet.repaintCanvas();
                            updateCrop();
                            midlet.busy = false;
                            midlet.refreshCanvas();
                        } else {
                            midlet.openFrameSets();
                        }
                    }
                }
                // Crop mode redraws on every call, and paint picks a random outline colour each
                // time.
                requestRedraw();
                break;
            default:
                break;
        }
    }

    public final void requestRedraw() {
        dirty = true;
        midlet.refreshCanvas();
    }

    public final void paint(Graphics g) {
        // The flag is cleared before drawing. Without a photo, only the background is drawn.
        if (dirty) {
            dirty = false;
            g.setColor(0x83c2f9);
            g.fillRect(0, 0, 176, 182);
            g.drawImage(topBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
            g.drawImage(bottomBackground, 0, 182 - bottomBackground.getHeight(), Graphics.LEFT | Graphics.TOP);

            if (sourceImage == null) {
                return;
            }
            g.setColor(0x04318a);
            g.drawRect(areaX - 1, areaY - 1, areaWidth + 1, areaHeight + 1);
            g.drawRect(areaX - 2, areaY - 2, areaWidth + 3, areaHeight + 3);

            switch (mode) {
                case 2:
                    // Drawing is translated to the area's corner and clipped to it, so crop and
                    // sticker coordinates are area-relative.
                    g.translate(areaX, areaY);
                    g.setClip(0, 0, areaWidth, areaHeight);
                    MediaUtil.drawImageAt(g, sourceImage, 0, 0, Graphics.LEFT | Graphics.TOP, false);
                    g.setStrokeStyle(Graphics.SOLID);
                    g.setColor(RotatableSprite.random.nextInt());
                    // Two ellipses inside the crop rectangle, the second one pixel larger on each
                    // side, form a two-pixel outline.
                    for (int i = 0; i < 2; i++) {
                        g.drawArc(cropX - i, cropY - i, cropWidth + (i << 1), cropHeight + (i << 1), 0, 360);
                    }
                    break;
                case 1:
                    g.translate(areaX, areaY);
                    g.setClip(0, 0, areaWidth, areaHeight);
                    MediaUtil.drawImageAt(g, workImage, 0, 0, Graphics.LEFT | Graphics.TOP, false);
                    if (selectedSprite != null) {
                        try {
                            // The selected sticker uses different paint flags while an edit is
                            // pending, while the hint is counting down, and otherwise.
                            if (moved || scaled || rotated) {
                                selectedSprite.paint(g, true, false);
                            } else if (hintTicks > 0) {
                                selectedSprite.paint(g, true, true);
                            } else {
                                selectedSprite.paint(g, false, true);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public final byte[] toPngBytes() throws Exception {
        FotoFunPackMidlet.instance.showProgress(0, 2);
        // The selected sticker is not in workImage, so it is painted in before encoding;
        // renderBuffer then rebuilds workImage without it, so editing can carry on.
        if (spriteCount > 0) {
            Graphics g = workImage.getGraphics();
            sprites[spriteCount - 1].paint(g, false, true);
        }
        FotoFunPackMidlet.instance.showProgress(1, 2);
        byte[] png = PngEncoder.encode(workImage);
        FotoFunPackMidlet.instance.showProgress(2, 2);
        renderBuffer();
        FotoFunPackMidlet.instance.hideProgress();
        return png;
    }

    // ---- set tool & show hint ----
    public final void setTool(int t) {
        tool = t;
        // A hint appears only when the tool has something to act on: stickers, or crop mode. It is
        // strings[20] followed by strings[10] to strings[13] for tools 0 to 3, and hintTicks
        // restarts at 60.
        if (spriteCount > 0 || mode == 2) {
            String hint = midlet.strings[20];
            if (tool == 0) {
                hint = hint + midlet.strings[10];
            } else if (tool == 1) {
                hint = hint + midlet.strings[11];
            } else if (tool == 2) {
                hint = hint + midlet.strings[12];
            } else if (tool == 3) {
                hint = hint + midlet.strings[13];
            }
            hintTicks = 60;
            midlet.showMessage(hint, 2, 2, 176, 182, 40);
            midlet.refreshCanvas();
        }
    }

    private final void resizeCrop(int newW, int newH) {
        // The centre stays fixed: shrinking the width from 68 to 66 adds (68 − 66) >> 1 = 1 to
        // cropX, and growing it to 70 adds −2 >> 1 = −1.
        cropX += cropWidth - newW >> 1;
        cropY += cropHeight - newH >> 1;
        cropWidth = newW;
        cropHeight = newH;
    }

    // ---- clamp crop rectangle to the photo and extract subimage ----
    public final void computeCrop() {
        int x = cropX;
        int y = cropY;
        int w = cropWidth;
        int h = cropHeight;
        // The rectangle is trimmed to the photo. Overhang on the right and bottom is cut first;
        // then a negative x or y moves to 0 and the width or height shrinks by the overhang, so x
        // = −10 with w = 68 becomes x = 0 with w = 58.
        if (x + w > sourceImage.getWidth()) {
            w -= x + w - sourceImage.getWidth();
        }
        if (y + h > sourceImage.getHeight()) {
            h -= y + h - sourceImage.getHeight();
        }
        if (x < 0) {
            w += x;
            x = 0;
        }
        if (y < 0) {
            h += y;
            y = 0;
        }
        cropImage = null;
        cropImage = MediaUtil.createSubImage(sourceImage, x, y, w, h, 0);
    }
}
