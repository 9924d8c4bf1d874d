package com.altabex.fotofunpack;

import com.motorola.extensions.ScalableJPGImage;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.midlet.MIDlet;

import unnamed.PhotoSet;
import unnamed.SetEditor;
import unnamed.ScrollableText;
import unnamed.ThumbnailGrid;
import unnamed.RefreshTask;
import unnamed.PhotoEditScreen;
import unnamed.PhotoCanvas;
import unnamed.MediaUtil;
import unnamed.PopupMenu;
import unnamed.SubMenuPanel;

/**
 * MIDlet that runs the photo editor. It owns the one 176 × 182 canvas and back buffer and a
 * timer-driven tick. Screens are chosen by screenState: 0 intro, 1 editor, 2 and 3 sticker and
 * frame set editors, 4 picture list, 5 MMS recipient, 6 camera, 8 and 9 set pickers. Popup, menu
 * and progress overlays are painted over the screen.
 */
public class FotoFunPackMidlet extends MIDlet implements CommandListener {

	public PhotoCanvas canvas;

	public Display display;

	/** internal buffer */
	public Image backBuffer;

	/** photo editor session */
	public PhotoEditScreen photoSession;

	/** refresh task */
	public RefreshTask refreshTask;

	/** main timer */
	public Timer timer;

	/** started flag */
	public boolean started = false;

	/** key states */
	public boolean[] keyStates;

	/** screen state */
	public int screenState = -1;

	/** screen timer */
	public int screenTimer;

	/** image */
	public Image currentImage;

	/** picture list */
	public List pictureList;

	/** selected picture */
	public int selectedPicture;

	/** strings */
	public String[] strings;

	/** busy flag */
	public boolean busy = false;

	/** popup */
	public ScrollableText popup;

	/** popup visible flag */
	public boolean popupVisible = false;

	/** popup x position */
	public int popupX;

	/** popup y position */
	public int popupY;

	/** popup timer */
	public int popupTimer = 0;

	/** help popup */
	public ScrollableText helpPopup;

	/** help visible flag */
	public boolean helpVisible = false;

	/** logo visible flag */
	public boolean logoVisible = false;

	/** instance */
	public static FotoFunPackMidlet instance;

	/** set editor for stickers */
	public SetEditor stickerEditor;

	/** set editor for frames */
	public SetEditor frameEditor;

	/** sticker and frame sets for grid menu */
	public PhotoSet[] stickerSets, frameSets;

	/** pending dialog */
	public boolean pendingDialog = false;

	/** pending dialog code */
	public int pendingCode;

	/** pending displayable */
	public Displayable pendingDisplayable;

	/** back command */
	public Command cmdBack;

	/** opens the popup menu */
	public Command cmdSelect;

	/** exit command */
	public Command cmdExit;

	/** confirm command */
	public Command cmdYes;

	/** no command */
	public Command cmdNo;

	/** edit command */
	public Command cmdEdit;

	/** OK command */
	public Command cmdOk;

	/** capture command */
	public Command cmdCapture;

	/** open command */
	public Command cmdOpen;

	/** delete command */
	public Command cmdRemove;

	/** done command */
	public Command cmdDone;

	/** popup menu */
	public PopupMenu menu;

	/** menu active flag */
	public boolean menuActive = false;

	/** repaint region flag */
	public boolean repaintRegion = false;

	/** region X */
	public int regionX = 0;

	/** region Y */
	public int regionY = 0;

	/** region width */
	public int regionWidth = 0;

	/** region height */
	public int regionHeight = 0;

	/** font used for menu/display */
	public Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/** pending action */
	public int pendingAction;

	/** crop saved while crop settings are open */
	public int savedCropX, savedCropY, savedCropWidth, savedCropHeight;

	/** typed MMS recipient */
	public String typedName;

	/** progress position */
	public int progressValue, progressMax;

	/** progress bar visible */
	public boolean progressVisible = false;

	/** video player */
	public Player videoPlayer = null;

	/** video control */
	public VideoControl videoControl = null;

	/** grid menus */
	public ThumbnailGrid stickerSetGrid = null, frameSetGrid = null;

	/** action busy (prevent double clicking) */
	public boolean actionBusy = false;

	/** help string table */
	public Hashtable stringTable;

	/**
	 * Constructs the midlet.
	 */
	public FotoFunPackMidlet() {
		canvas = new PhotoCanvas(this);
		canvas.setCommandListener(this);
		refreshTask = new RefreshTask(this);
		timer = new Timer();
		// tick reads these like a keypad: 2 up, 8 down, 4 left, 6 right, 5 select.
		keyStates = new boolean[12];
		display = Display.getDisplay(this);
		instance = this;
		// Every layout in this class centres within this 176 × 182 area.
		try {
			// create the back buffer
			backBuffer = MediaUtil.createBlankImage(176, 182);
		} catch (Exception e) {
		}
	}

	/**
	 * Starts the application.
	 */
	public final void startApp() {
		// startApp runs again after every resume from pauseApp; started makes the loading below
		// happen once. The refresh task is scheduled at once with a 1 ms period, before the
		// loading below finishes.
		if (!started) {
			// create photo session
			photoSession = new PhotoEditScreen(this);
			
			// schedule refresh task
			timer.schedule(refreshTask, 0, 1);
			
			// streams
			InputStream imageStream = null, stringStream = null;
			DataInputStream imageData, stringData;
			
			// load data from jar
			try {
				// load image data
				imageStream = getClass().getResourceAsStream("/data.dat");
				imageData = new DataInputStream(imageStream);
			} catch (Exception e) {
				// exit on fail
				destroyApp(false);
				notifyDestroyed();
				return;
			}
			
			// read data
			currentImage = readThumbnail(imageData);
			// data.dat holds the intro thumbnail (u16 length plus bytes) and then the corner logo
			// (u16 width, height and length plus bytes). The intro screen is shown between the two
			// reads.
			setScreen(0);
			cornerLogo = readImage(imageData, true);
			
			try {
				// close stream to free resources
				imageStream.close();
			} catch (Exception e) {
			}
			
			// select string file
			String stringFile, helpFile, locale = System.getProperty("microedition.locale");
			
			// Only the language prefix of the locale is checked; any other language falls back to
			// English.
			if (locale.startsWith("fr")) {
				stringFile = "french.dat";
				helpFile = "helpfrench.txt";
			} else if (locale.startsWith("es")) {
				stringFile = "spanish.dat";
				helpFile = "helpspanish.txt";
			} else if (locale.startsWith("it")) {
				stringFile = "italian.dat";
				helpFile = "helpitalian.txt";
			} else if (locale.startsWith("de")) {
				stringFile = "german.dat";
				helpFile = "helpgerman.txt";
			} else {
				stringFile = "english.dat";
				helpFile = "helpenglish.txt";
			}
			
			// load strings
			stringStream = getClass().getResourceAsStream("/" + stringFile);
			stringData = new DataInputStream(stringStream);
			// The string file must hold 52 UTF entries in index order, since code refers to them
			// by index. An entry that can't be read stays null.
			strings = new String[52];
			for (int i = 0; i < 52; i++) {
				strings[i] = readUTFSafe(stringData);
			}
			try {
				// close stream to free resources
				stringStream.close();
			} catch (Exception e) {
			}
			
			// load help
			loadHelpStrings("/" + helpFile);
			// 166 × 172 leaves a 5-pixel margin on every side of the 176 × 182 screen when
			// centred: (176 - 166) >> 1 = 5. Its background matches the help screen fill in
			// paintScreen.
			helpPopup = new ScrollableText(getHelpString("HELP"), font, 166, 172, false, 0x83c2f9, 0, 0);
	
			// create commands
			cmdExit = new Command(strings[19], Command.BACK, 1);
			cmdBack = new Command(strings[22], Command.BACK, 1);
			cmdYes = new Command(strings[24], Command.OK, 1);
			cmdNo = new Command(strings[25], Command.BACK, 1);
			cmdEdit = new Command(strings[27], Command.OK, 1);
			cmdOk = new Command(strings[31], Command.OK, 1);
			cmdCapture = new Command(strings[37], Command.OK, 1);
			cmdOpen = new Command(strings[2], Command.OK, 1);
			cmdRemove = new Command(strings[42], Command.OK, 1);
			cmdDone = new Command(strings[50], Command.OK, 1);
	
			// load face photo
			photoSession.loadImage("/Face.jpg");
	
			// set active flag
			started = true;
		}
	}

	/**
	 * Changes the current screen state to the specified screen state.
	 */
	public final void setScreen(int i) {
		// screenState is assigned after the switch, so state 4 and a failed state 6 return before
		// it and keep the old value.
		screenTimer = 0;
		switch (i) {
			case 0:
				// intro screen
				canvas.setFullScreenMode(true);
				display.setCurrent(canvas);
				repaintCanvas();
				break;
			case 1:
				// photo editor screen
				removeAllCommands();
				canvas.addCommand(cmdExit);
				canvas.addCommand(cmdSelect);
				display.setCurrent(canvas);
				break;
			case 2:
				// set editor screen (stickers)
				removeAllCommands();
				canvas.addCommand(cmdBack);
				canvas.addCommand(cmdOk);
				display.setCurrent(canvas);
				break;
			case 3:
				// set editor screen (frames)
				removeAllCommands();
				canvas.addCommand(cmdBack);
				canvas.addCommand(cmdOk);
				display.setCurrent(canvas);
				break;
			case 6:
				// photo capture screen
				try {
					// build player
					busy = true;
					repaintCanvas();
					videoPlayer = Manager.createPlayer("capture://video");
					videoPlayer.realize();
	
					// get video control and check for support
					videoControl = (VideoControl) videoPlayer.getControl("VideoControl");
					if (videoControl == null) {
						throw new Exception();
					}
	
					// initialize display
					videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, canvas);
					videoControl.setDisplaySize(160, 120);
					// Centres the preview using the size the control actually reports. At 160 ×
					// 120 that is x = (176 - 160) >> 1 = 8 and y = (182 - 120) >> 1 = 31.
					videoControl.setDisplayLocation((176 - videoControl.getDisplayWidth()) >> 1, (182 - videoControl.getDisplayHeight()) >> 1);
					refreshCanvas();
					videoControl.setVisible(true);
	
					// start player
					videoPlayer.start();
					
					// set commands
					removeAllCommands();
					canvas.addCommand(cmdBack);
					canvas.addCommand(cmdCapture);
				} catch (Exception e) {
					// dispose media player
					try {
						videoPlayer.stop();
						videoPlayer.deallocate();
						videoPlayer.close();
					} catch (Exception ex) {
					}
					videoPlayer = null;
					videoControl = null;
					busy = false;
					
					// show error
					showMessage(strings[36], -1, -1, 176, 182, 40);
					// Returning here leaves screenState unchanged, so paintScreen never reaches
					// the capture branch, which reads videoControl, after it was nulled above.
					return;
				}
				busy = false;
				refreshCanvas();
				break;				
			case 8:
				// set picker screen (stickers)
				removeAllCommands();
				canvas.addCommand(cmdBack);
				canvas.addCommand(cmdSelect);
				display.setCurrent(canvas);
				break;
			case 9:
				// set picker screen (frames)
				removeAllCommands();
				canvas.addCommand(cmdBack);
				canvas.addCommand(cmdSelect);
				display.setCurrent(canvas);
				break;
			case 4:
				// load file names from picture folder
				pictureNames = null;
				try {
					pictureNames = MediaUtil.listFiles("/a/mobile/picture/");
				} catch (Exception e) {
				}
				
				// check listing
				if (pictureNames != null) {
					// create vector
					Vector pictures = new Vector();
					
					// validate pictures
					for (int j = 0; j < pictureNames.length; j++) {
						// check extension
						if (pictureNames[j].endsWith(".png") || pictureNames[j].endsWith(".gif") || pictureNames[j].endsWith(".jpg") || pictureNames[j].endsWith(".jpeg")) {
							try {
								// check for accessibility
								if (MediaUtil.isWritable("/a/mobile/picture/" + pictureNames[j]) && !MediaUtil.isHidden("/a/mobile/picture/" + pictureNames[j])) {
									pictures.addElement(pictureNames[j]);
								}
							} catch (Exception e) {
							}
						}
					}
	
					// build array
					if (pictures.size() > 0) {
						pictureNames = new String[pictures.size()];
						for (int j = 0; j < pictures.size(); j++) {
							pictureNames[j] = (String) pictures.elementAt(j);
						}
						
						// build picture list
						pictureList = new List(strings[28], List.IMPLICIT, pictureNames, null);
						pictureList.setCommandListener(this);
						screenTimer = 0;
						pictureList.addCommand(new Command(strings[22], Command.BACK, 1));
						pictureList.addCommand(cmdOpen);
						pictureList.addCommand(cmdRemove);
						selectedPicture = -1;
						
						// assign list
						display.setCurrent(pictureList);
						
						// prevent double clicking
						showDisplayable(pictureList, 2);
					} else {
						// The caller left actionBusy set; clearing it here re-enables input when
						// no picture qualifies.
						actionBusy = false;
	
						// show error
						showMessage(strings[40], -1, -1, 176, 182, 40);
					}
				} else {
					actionBusy = false;
					
					// show error
					showMessage(strings[40], -1, -1, 176, 182, 40);
				}
				// Returns before screenState is assigned; handleDialog(2) sets it once the list is
				// on screen.
				return;
			case 5:
				// MMS recipient dialog
				TextBox textBox = new TextBox(strings[32], "", 20, TextField.PHONENUMBER);
				textBox.setCommandListener(this);				
				textBox.addCommand(cmdBack);
				textBox.addCommand(cmdOk);
				display.setCurrent(textBox);
				break;
		}
		screenState = i;
	}

	/**
	 * Processes game logic.
	 */
	public final void tick() {
		// Display.setCurrent takes effect asynchronously, so the callback waits until the
		// requested displayable is actually current. Every other tick step is skipped meanwhile.
		if (pendingDialog) {
			// wait for dialog to display
			if (display.getCurrent() == pendingDisplayable) {
				pendingDialog = false;
				handleDialog(pendingCode);
			}
			return;
		}

		// check popup timer
		if (popupTimer > 0) {
			popupTimer--;
			if (popupTimer == 0) {
				popupVisible = false;
				hidePopup();

				// repaint so other components will be updated
				repaintCanvas();
			}
		}

		// check key states
		if (keyStates[4] || keyStates[6] || keyStates[2] || keyStates[8] || keyStates[5]) {
			// A scrollable popup takes key input ahead of the menu and the current screen.
			if (popupVisible && popup.scrollable) {
				// popup visible

				// check key states
				if (keyStates[2]) {
					popup.scrollUp();
				} else if (keyStates[8]) {
					popup.scrollDown();
				}
			} else if (menuActive) {
				// handle pop-up menu
				if (keyStates[4]) {
					menu.select();
				} else if (keyStates[6]) {
					menu.openSubMenu();
				} else if (keyStates[2]) {
					menu.moveUp();
				} else if (keyStates[8]) {
					menu.moveDown();
				} else if (keyStates[5]) {
					menu.activate();
				}
				// clear keys to avoid selecting multiple items
				clearKeys();
			} else {
				// handle input
				if (keyStates[5] && screenState == 6) {
					// capture photo
					capturePhoto();
				} else if (screenState != 2 && screenState != 3 && screenState != 8 && screenState != 9) {
					// While key 5 is held on the about screen, ticks are counted. showLogo reset
					// the count and releasing the key doesn't, so the message appears once 60 such
					// ticks add up.
					if (keyStates[5] && logoVisible) {
						// check timers
						screenTimer++;
						if (screenTimer == 60) {
							// hidden credits
							showMessage("Programmed by#Sam Rowe!", -1, -1, 176, 182, 40);
							screenTimer = 0;
							clearKeys();
						}
					}
				} else {
					// pick grid menu
					ThumbnailGrid grid = null;
					if (screenState == 2) {
						grid = stickerEditor.grid;
					} else if (screenState == 3) {
						grid = frameEditor.grid;
					} else if (screenState == 8) {
						grid = stickerSetGrid;
					} else {
						grid = frameSetGrid;
					}
					
					// handle input
					if (keyStates[4]) {
						grid.selectPrevious();
					} else if (keyStates[6]) {
						grid.selectNext();
					} else if (keyStates[2]) {
						grid.moveUp();
					} else if (keyStates[8]) {
						grid.moveDown();
					} else if (keyStates[5]) {
						grid.notifySelection();
					}
	
					// clear keys to prevent problems with focus transfer
					clearKeys();
	
					// request repaint on grid region
					regionX = 176 - grid.getWidth() >> 1;
					// Subtraction binds tighter than the shift here and in the line above, so this
					// is (182 - height) >> 1; a grid 177 high gives 2.
					regionY = 182 - grid.getHeight() >> 1;
					regionWidth = grid.getWidth();
					regionHeight = grid.getHeight();
					repaintRegion = true;
				}
			}
			
			// initiate repaint
			refreshCanvas();
		}

		// check screen state
		switch (screenState) {
			// The intro leaves on the tick where screenTimer was 101 before the post-increment,
			// i.e. the 102nd tick, and only once startApp has set started, so strings and commands
			// exist. cmdSelect is created before setScreen(1) adds it. currentImage is released
			// only after the state has left 0, whose paint branch draws it.
			case 0:
				// intro screen
				if (screenTimer++ > 100 && started) {
					// disable full screen mode
					canvas.setFullScreenMode(false);

					// clear keys to avoid immediately selecting a menu
					clearKeys();
					
					// select command
					cmdSelect = new Command(strings[21], Command.OK, 1);

					// change screen
					setScreen(1);
					
					// image
					currentImage = null;

					// redraw editor
					photoSession.requestRedraw();
				}
				break;
			case 1:
				// photo editor screen
				if (!helpVisible && !logoVisible) {
					photoSession.handleInput();
				}
				break;
			case 4:
				// explorer screen
				int index = pictureList.getSelectedIndex();
				// Any change of list selection restarts the thumbnail cycle. selectedPicture
				// starts at -1, so the first tick always takes this branch.
				if (index != selectedPicture) {
					// clear previous label if present
					if (selectedPicture != -1) {
						// Restoring the bare label drops the previous thumbnail, so at most one
						// thumbnail is held.
						pictureList.set(selectedPicture, pictureNames[selectedPicture], null);
					}

					// reset selection
					selectedPicture = index;
					screenTimer = 0;
				} else if (screenTimer != -1) {
					screenTimer++;
					// After 24 ticks on one entry it is marked with strings[29], and actionBusy
					// blocks commands. The decode runs on the next tick, after the marked label is
					// set.
					if (screenTimer == 24) {
						// mark selection while loading
						actionBusy = true;
						pictureList.set(index, pictureNames[index] + " " + strings[29], null);
					}
					if (screenTimer == 25) {
						// read picture
						try {
							byte[] pictureData = MediaUtil.readFileBytes("/a/mobile/picture/" + pictureNames[index]);
							int[] imageSize = imageSize(pictureNames[index], pictureData);
							if (!pictureNames[index].endsWith(".jpg") && !pictureNames[index].endsWith(".jpeg")) {
								// 76800 is 320 × 240 pixels. PNG and GIF files are decoded at full
								// size, so larger ones are refused: 321 × 240 = 77040 fails. JPEGs
								// skip this check because ScalableJPGImage decodes them straight
								// to the requested size.
								if (imageSize[0] * imageSize[1] <= 76800) {
									Image thumb = MediaUtil.createImageFromBytes(pictureData, 0, pictureData.length, false);
									MediaUtil.sourceImage = thumb;
									// scaleImage takes no image argument; sourceImage is assigned
									// just before it.
									thumb = MediaUtil.scaleImage(30, 22);
									pictureList.set(index, pictureNames[index], thumb);
								} else {
									throw new Exception();
								}
							} else {
								// JPEG thumbnails are decoded directly at 30 × 22, with no pixel
								// cap.
								Image thumb = ScalableJPGImage.createImage(pictureData, 0, pictureData.length, 30, 22).getImage();
								pictureList.set(index, pictureNames[index], thumb);
							}
						} catch (Exception e) {
							// display no image
							pictureList.set(index, pictureNames[index], null);
						} catch (OutOfMemoryError ex) {
							// display no image
							pictureList.set(index, pictureNames[index], null);
						}

						// done, wait for clear
						screenTimer = -1;
						// -1 stops the count until the selection changes.
						actionBusy = false;
					}
				}
				break;
		}
		
		// flush canvas keys
		if (display.getCurrent() == canvas) {
			canvas.flushKeys();
		}
	}

	/**
	 * Paint routine.
	 */
	public final void paintScreen(Graphics g) {
		// reset translation
		g.translate(-g.getTranslateX(), -g.getTranslateY());

		// get internal buffer graphics
		Graphics buffer = backBuffer.getGraphics();

		// check screen state
		switch (screenState) {
			case 0:
				// intro screen
				g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
				g.setColor(0xffffff);
				g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
				g.drawImage(currentImage, (canvas.getWidth() - currentImage.getWidth()) >> 1, (canvas.getHeight() - currentImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
				break;
			case 1:
				// photo editor screen
				if (logoVisible) {
					// about screen
					// clear screen
					buffer.setColor(0x83c2f9);
					buffer.fillRect(0, 0, 176, 182);
	
					// draw logo and logo text
					buffer.drawImage(currentImage, 88, (182 - (currentImage.getHeight() + 1 + ((font.getHeight()) * 3))) >> 1, Graphics.TOP | Graphics.HCENTER);
					// Centres the logo, a 1-pixel gap and three text lines vertically. A 60-pixel
					// logo with a 15-pixel font makes a 106-pixel block starting at y 38, with
					// text from y 99.
					int y = ((182 - (currentImage.getHeight() + 1 + ((font.getHeight()) * 3))) >> 1) + (currentImage.getHeight() + 1);
					buffer.setColor(0x000000);
					buffer.drawString(strings[45], 88, y, Graphics.TOP | Graphics.HCENTER);
					y += font.getHeight();
					buffer.drawString(strings[46], 88, y, Graphics.TOP | Graphics.HCENTER);
					y += font.getHeight();
					buffer.drawString(strings[47], 88, y, Graphics.TOP | Graphics.HCENTER);

				} else if (helpVisible) {
					// help screen
					// clear screen
					buffer.setColor(0x83c2f9);
					buffer.fillRect(0, 0, 176, 182);
				} else {
					// primary editor screen
					photoSession.paint(buffer);
				}
				break;
			case 6:
				// capture screen
				// clear screen
				buffer.setColor(0x83c2f9);
				buffer.fillRect(0, 0, 176, 182);
				
				// draw border for capture region
				buffer.setColor(0x04318a);
				// Leaves a 2-pixel border around the video rectangle.
				buffer.fillRect(videoControl.getDisplayX() - 2, videoControl.getDisplayY() - 2, videoControl.getDisplayWidth() + 4, videoControl.getDisplayHeight() + 4);
				break;
		}

		// render buffer (full area)
		if (screenState != 0) {
			// The back buffer covers the whole canvas in every state except the intro.
			MediaUtil.drawImageAt(g, backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT, false);
		}

		// reset translation
		g.translate(-g.getTranslateX(), -g.getTranslateY());

		// copy region
		if (repaintRegion) {
			// check dimensions on region
			if (regionX < 0) {
				regionX = 0;
			} else if (regionX > 176) {
				regionX = 176;
			}
			if (regionY < 0) {
				regionY = 0;
			} else if (regionY > 182) {
				regionY = 182;
			}
			// Keeps the rectangle inside the 176 × 182 buffer before its pixels are read; regionX
			// 150 with width 40 becomes width 26.
			if (regionX + regionWidth > 176) {
				regionWidth = 176 - regionX;
			}
			if (regionY + regionHeight > 182) {
				regionHeight = 182 - regionY;
			}

			// grab area to temporary variable
			int[] temp = new int[regionWidth * regionHeight];
			// temp holds regionWidth × regionHeight pixels with scanline regionWidth, so a 100 ×
			// 50 popup copies 5000 pixels.
			MediaUtil.getImageRgb(backBuffer, temp, 0, regionWidth, regionX, regionY, regionWidth, regionHeight);
			MediaUtil.drawRgbPixels(g, temp, 0, regionWidth, regionX, regionY, regionWidth, regionHeight, false);

			// reset repaint region
			repaintRegion = false;
		}

		// draw corner logo
		if (busy) {
			drawCornerLogo(g);
		}

		// draw grid menu if required
		if (screenState == 2 || screenState == 3 || screenState == 8 || screenState == 9) {
			ThumbnailGrid grid = null;
			if (screenState == 2) {
				grid = stickerEditor.grid;
			} else if (screenState == 3) {
				grid = frameEditor.grid;
			} else if (screenState == 8) {
				grid = stickerSetGrid;
			} else if (screenState == 9) {
				grid = frameSetGrid;
			}
			// Same centring, clamped to 0 for grids taller than the screen.
			int y = 182 - grid.getHeight() >> 1;
			if (y < 0) {
				y = 0;
			}
			// In the pickers a grid holding a single set is not drawn, since onMenuAction opens
			// that set directly. The editors always draw their grid.
			if (grid.getImageCount() > 1 || screenState == 3 || screenState == 2) {
				grid.paint(g, 176 - grid.getWidth() >> 1, y);
			}
		}

		// draw progress bar
		if (progressVisible) {
			// draw background for progress bar
			g.setColor(0xffffff);
			// The 82 × 6 white fill sits one pixel inside the outline drawn next, whose drawRect
			// covers 84 × 8 pixels from (88, 172).
			g.fillRect(89, 173, 82, 6);
			g.setColor(0x000000);
			g.drawRect(88, 172, 83, 7);

			// draw progress
			int tProgressValue = MediaUtil.toFixed(progressValue);
			int tProgressMax = MediaUtil.toFixed(progressMax);
			int tProgressRange = MediaUtil.toFixed(79);
			// Scales value / max onto 79 pixels in fixed point, and the shift drops the fraction.
			// Value 1 of 2 gives 39.5, so 39, and the bar is 40 pixels wide.
			int tNewWidth = MediaUtil.fixedMultiply(tProgressRange, MediaUtil.fixedDivide(tProgressValue, tProgressMax));
			int newWidth = (tNewWidth >> 16);

			// draw bar
			g.setColor(0x0000ff);
			// The bar starts at x 90 and is newWidth + 1 wide: 1 pixel at no progress, 80 at full.
			g.fillRect(90, 174, newWidth + 1, 4);
		}

		// draw menu if required
		if (menuActive) {
			menu.paint(g, 176 - menu.computeWidth() >> 1, 182 - menu.computeHeight() >> 1);
		}

		// draw pop-up if required
		if (popupVisible) {
			popup.paint(g, popupX, popupY);
		}
	}

	/**
	 * Builds the main popup menu and its submenus.
	 */
	public final void buildMenus() {
		// build set menu
		PopupMenu setMenu = new PopupMenu(182, font);
		setMenu.addItem(strings[38], 21, null);
		setMenu.addItem(strings[39], 22, null);
		setMenu.setMidlet(this);

		// build sprite menu
		PopupMenu spriteMenu = new PopupMenu(182, font);

		// add items
		if (photoSession.spriteCount != 7) {
			// Adding is offered while spriteCount is not 7.
			spriteMenu.addItem(strings[7], 6, null);
		}
		if (photoSession.spriteCount > 1) {
			spriteMenu.addItem(strings[8], 7, null);
		}
		if (photoSession.spriteCount != 0) {
			// With one sprite, ID 8 removes it at once. With more, it opens the submenu holding
			// IDs 21 and 22 (removeSelectedSprite, clearSprites).
			if (photoSession.spriteCount == 1) {
				spriteMenu.addItem(strings[9], 8, null);
			} else {
				spriteMenu.addItem(strings[9], 8, setMenu);
			}
		}
		if (photoSession.selectedSprite != null) {
			// sprite selected
			spriteMenu.addItem(strings[10], 9, null);
			spriteMenu.addItem(strings[11], 10, null);
			spriteMenu.addItem(strings[12], 11, null);
			spriteMenu.addItem(strings[13], 12, null);
		}

		// finalize
		spriteMenu.setMidlet(this);

		// build crop menu
		PopupMenu cropMenu = new PopupMenu(182, font);

		// add items
		if (photoSession.pendingLoad || photoSession.mode == 2) {
			cropMenu.addItem(strings[18], 17, null);
		}
		if (photoSession.mode != 2) {
			cropMenu.addItem(strings[15], 14, null);
		}
		if (photoSession.mode == 2) {
			cropMenu.addItem(strings[16], 15, null);
			cropMenu.addItem(strings[17], 16, null);
		}
		if (photoSession.maskImage != null && photoSession.mode != 2) {
			cropMenu.addItem(strings[9], 19, null);
		}

		// finalize
		cropMenu.setMidlet(this);

		// build explorer menu
		PopupMenu explorerMenu = new PopupMenu(182, font);

		// add items
		explorerMenu.addItem(strings[43], 1, null);
		explorerMenu.addItem(strings[3], 2, null);
		if (photoSession.sourceImage != null) {
			explorerMenu.addItem(strings[4], 3, null);
			explorerMenu.addItem(strings[5], 4, null);
		}

		// finalize
		explorerMenu.setMidlet(this);

		// build main menu
		menu = new PopupMenu(182, font);

		// add items
		if (photoSession.mode == 1) {
			// IDs 0, 5 and 13 only open submenus; onMenuAction has no branch for them.
			menu.addItem(strings[6], 5, spriteMenu);
		}
		if (photoSession.mode == 1 || photoSession.mode == 2) {
			menu.addItem(strings[14], 13, cropMenu);
		}

		// add persistent menu items
		menu.addItem(strings[1], 0, explorerMenu);
		menu.addItem(strings[30], 20, null);
		menu.addItem(strings[44], 23, null);
		menu.addItem(strings[19], 18, null);

		// set parent midlet
		menu.setMidlet(this);

		// finalize anchor points
		explorerMenu.setAnchor(176 - explorerMenu.computeWidth() >> 1, 182 - explorerMenu.computeHeight() >> 1);
		// The main menu gets no anchor here; paintScreen centres it on every paint.
		spriteMenu.setAnchor(176 - spriteMenu.computeWidth() >> 1, 182 - spriteMenu.computeHeight() >> 1);
		cropMenu.setAnchor(176 - cropMenu.computeWidth() >> 1, 182 - cropMenu.computeHeight() >> 1);
		setMenu.setAnchor(176 - setMenu.computeWidth() >> 1, 182 - setMenu.computeHeight() >> 1);
	}

	/**
	 * Loads set grid menus.
	 */
	public final void loadSets(int set) {
		// check if set has already been loaded
		if (!((set == 1 && stickerSetGrid != null) || (set == 2 && frameSetGrid != null))) {
			// load sets
			busy = true;
			repaintCanvas();
			PhotoSet[] sets = SetEditor.load(3, set);

			// cache images
			Image[] images = new Image[sets.length];
			for (int i = 0; i < sets.length; i++) {
				images[i] = sets[i].image;
			}

			// build grid menu
			ThumbnailGrid grid = new ThumbnailGrid(images, 171, 177, strings[48], font);
			grid.setMidlet(this);

			// store information
			if (set == 1) {
				stickerSets = sets;
				stickerSetGrid = grid;
			} else {
				frameSets = sets;
				frameSetGrid = grid;
			}
			busy = false;
			refreshCanvas();
		}
	}

	/**
	 * Builds the open/delete menu for the sets.
	 */
	public final void buildSetMenu(int set) {
		// build set menu
		menu = new PopupMenu(182, font);

		// add options
		menu.addItem(strings[50], 24, null);
		// Removal is offered only when the selected set's state is not 2.
		if ((set == 1 && stickerSets[stickerSetGrid.getSelectedIndex()].state != 2) || (set == 2 && frameSets[frameSetGrid.getSelectedIndex()].state != 2)) {
			menu.addItem(strings[42], 25, null);
		}

		// set parent midlet
		menu.setMidlet(this);
	}

	/**
	 * Called when menu is laid out.
	 */
	public final void onMenuLayout(PopupMenu menu, int x, int y, int width, int height) {
	}

	/**
	 * Called when a menu closes and its area needs repainting.
	 */
	public final void onMenuClosed(PopupMenu menu, int x, int y, int width, int height) {
		// exit menu if this is the top-level menu
		if (menu == this.menu) {
			// Only closing the top-level menu leaves menu mode.
			exitMenuMode();
		}

		// request repaint on popup menu
		regionX = x;
		regionY = y;
		regionWidth = width;
		regionHeight = height;
		repaintRegion = true;
		repaintCanvas();
	}

	/**
	 * Called when a submenu panel is laid out.
	 */
	public final void onSubMenuLayout(SubMenuPanel menu, int x, int y, int width, int height) {
		onMenuLayout(null, x, y, width, height);
	}

	/**
	 * Called when a submenu panel closes and its area needs repainting.
	 */
	public final void onSubMenuClosed(SubMenuPanel menu, int x, int y, int width, int height) {
		// Passes null, so menu == this.menu is false in onMenuClosed. Closing a submenu panel only
		// repaints its area and never leaves menu mode.
		onMenuClosed(null, x, y, width, height);
	}

	/**
	 * Called when selection is activated on a submenu panel entry.
	 */
	public final void onSubMenuAction(SubMenuPanel menu, int ID) {
		onMenuAction(null, ID);
	}

	/**
	 * Enters menu mode.
	 */
	public final void enterMenuMode() {
		photoSession.suspended = true;
		menuActive = true;
		repaintCanvas();
		removeAllCommands();
		canvas.addCommand(cmdBack);
		canvas.addCommand(cmdDone);
	}

	/**
	 * Exits menu mode.
	 */
	public final void exitMenuMode() {
		photoSession.suspended = false;
		menuActive = false;
		removeAllCommands();
		canvas.addCommand(cmdExit);
		canvas.addCommand(cmdSelect);
	}

	/**
	 * Called when selection is activated on available menu entry.
	 */
	public final void onMenuAction(PopupMenu menu, int ID) {
		// Re-entry guard. Every path must leave actionBusy false unless a later callback is left
		// to clear it.
		if (actionBusy) {
			return;
		}
		actionBusy = true;
		if (ID == 1) {
			// open picture
			// check for modifications and pending photo data
			if (photoSession == null || !photoSession.bufferDirty) {
				// open photo explorer
				busy = true;
				repaintCanvas();
				setScreen(4);
				busy = false;
				// Returns without clearing actionBusy, so commands and menu actions stay blocked
				// until handleDialog(2) or the error branches of setScreen(4) clear it.
				return;
			} else {
				// warn
				pendingAction = 1;
				showQuitConfirm();
			}
		} else if (ID == 2) {
			// open camera
			// check for pending image or modifications
			if (photoSession == null || !photoSession.bufferDirty) {
				// open capture screen
				setScreen(6);
			} else {
				// warn
				pendingAction = 2;
				showQuitConfirm();
			}
		} else if (ID == 3) {
			/* save */
			busy = true;
			repaintCanvas();

			// auto save with default name
			String path = "FFPack(", filePath = path;
			String[] filenames = null;
			try {
				filenames = MediaUtil.listFiles("/a/mobile/picture/");
			} catch (Exception e) {
			}

			// build filename
			if (filenames != null) {
				int found = 0;
				// Tries FFPack(00).png to FFPack(99).png, zero-padded to two digits, and takes the
				// first name not in the listing. With 00 and 01 present it picks FFPack(02).png.
				for (int i = 0; i < 100; i++) {
					// setup filename
					filePath = path;
					if (i < 10) {
						filePath += "0";
					}
					filePath = filePath + Integer.toString(i) + ").png";

					// check for existing file
					boolean exists = false;
					for (int j = 0; j < filenames.length; j++) {
						if (filenames[j].equals(filePath)) {
							exists = true;
							break;
						}
					}
					if (!exists) {
						found = 1;
						break;
					}
				}

				// check for success
				if (found == 1) {
					// reset filename buffer
					path = filePath;
				}
			} else {
				// If the folder can't be listed, 00 is used without checking.
				path += "00).png";
			}

			// check filename buffer for success
			if (path.equals("FFPack(")) {
				// path is still the bare prefix only when all 100 names were taken.
				busy = false;

				// show error
				showMessage(strings[41], -1, -1, 176, 182, 40);
			} else {
				try {
					// save
					MediaUtil.writeFileBytes("/a/mobile/picture/" + path, photoSession.toPngBytes());
					// Cleared only after the write succeeds, so a failed save still prompts on
					// exit.
					photoSession.bufferDirty = false;

					// show success
					showMessage(strings[26] + "#" + path, -1, -1, 176, 182, 40);
				} catch (Exception e) {
					// cancel progress bar and show error message
					hideProgress();
					showMessage(strings[41], -1, -1, 176, 182, 40);
				}
				busy = false;
			}
		} else if (ID == 4) {
			// export as MMS
			// enter recipient
			setScreen(5);
		} else if (ID == 6) {
			// load sticker sets
			loadSets(1);

			// open set editor/picker
			setScreen(8);
			// openSet returns at once while actionBusy is set, so it is cleared before the call.
			// With only one set the picker is skipped and that set opens directly.
			actionBusy = false;

			// check set count
			if (stickerSetGrid.getImageCount() == 1) {
				// open set editor
				openSet(stickerSetGrid);
			}
		} else if (ID == 7) {
			photoSession.selectFirst();
		} else if (ID == 8) {
			if (photoSession.spriteCount == 1) {
				photoSession.removeSelectedSprite();
			}
		} else if (ID == 21) {
			photoSession.removeSelectedSprite();
		} else if (ID == 22) {
			photoSession.clearSprites();
		} else if (ID == 9) {
			photoSession.setTool(0);
		} else if (ID == 10) {
			photoSession.setTool(1);
		} else if (ID == 11) {
			photoSession.setTool(2);
		} else if (ID == 12) {
			photoSession.setTool(3);
		} else if (ID == 14) {
			// open settings
			openSettings();
		} else if (ID == 15) {
			photoSession.setTool(0);
		} else if (ID == 16) {
			photoSession.setTool(1);
		} else if (ID == 17) {
			// load frame sets
			openFrameSets();
		} else if (ID == 19) {
			// reset image
			photoSession.resetImage();
		} else if (ID == 20) {
			// show help dialog
			showHelp();
		} else if (ID == 23) {
			// show about screen
			showLogo();
		} else if (ID == 18) {
			// exit
			onBack();
		} else if (ID == 24) {
			// open set
			actionBusy = false;
			
			if (screenState == 8) {
				openSet(stickerSetGrid);
			} else {
				openSet(frameSetGrid);
			}
		} else if (ID == 25) {
			// delete set
			busy = true;
			repaintCanvas();
			int index;
			PhotoSet[] sets;
			if (screenState == 8) {
				index = stickerSetGrid.getSelectedIndex();
				sets = stickerSets;
				// Nulling the grid makes loadSets below rebuild it from storage instead of
				// returning the cached one.
				stickerSetGrid = null;
			} else {
				index = frameSetGrid.getSelectedIndex();
				sets = frameSets;
				frameSetGrid = null;
			}
			
			// delete set and index
			try {
				String ext;
				if (sets[index].kind == 1) {
					ext = ".cpf";
				} else {
					ext = ".bpf";
				}
				// Both the set file and its .ind file are removed. Failures are ignored and the
				// list is rebuilt either way.
				MediaUtil.deleteFile("/a/" + sets[index].name + ext);
				MediaUtil.deleteFile("/a/" + sets[index].name + ".ind");
			} catch (Exception e) {
			}
			actionBusy = false;
			
			// refresh menu
			if (screenState == 8) {
				loadSets(1);
				if (stickerSetGrid.getImageCount() == 1) {
					openSet(stickerSetGrid);
				}
			} else if (screenState == 9) {
				loadSets(2);
				if (frameSetGrid.getImageCount() == 1) {
					openSet(frameSetGrid);
				}
			}
			
			// refresh screen
			setScreen(screenState);
		}
		actionBusy = false;
	}

	private final void openSettings() {
		// save current context
		savedCropX = photoSession.cropX;
		savedCropY = photoSession.cropY;
		savedCropWidth = photoSession.cropWidth;
		savedCropHeight = photoSession.cropHeight;
		photoSession.setMode(2);
		photoSession.setTool(0);
		removeAllCommands();
		canvas.addCommand(cmdBack);
		canvas.addCommand(cmdEdit);
	}

	public final void resetSettings() {
		photoSession.setMode(1);
		removeAllCommands();
		canvas.addCommand(cmdExit);
		canvas.addCommand(cmdSelect);
	}

	public final void openFrameSets() {
		// reset settings
		if (photoSession.mode == 2) {
			// The crop settings mode is left before the frame sets open.
			resetSettings();
		}

		// set pending load state
		photoSession.pendingLoad = true;

		// load frame sets
		loadSets(2);

		// open set editor/picker
		setScreen(9);
		actionBusy = false;

		// check set count
		if (frameSetGrid.getImageCount() == 1) {
			openSet(frameSetGrid);
		}
	}

	/**
	 * Closes capture screen.
	 */
	public final void closeCapture() {
		// hide video
		videoControl.setVisible(false);
		try {
			// check for and stop player
			videoPlayer.stop();
			videoPlayer.deallocate();
			videoPlayer.close();
		} catch (Exception e) {
			// ignore
		}
		videoControl = null;
		videoPlayer = null;

		// reset screen
		setScreen(1);
		photoSession.setMode(1);
		photoSession.requestRedraw();
	}

	/**
	 * Captures photo from video control.
	 */
	public final void capturePhoto() {
		busy = true;
		repaintCanvas();

		// get snapshot
		byte[] photoData = null;
		try {
			photoData = videoControl.getSnapshot(null);
			Image photo = MediaUtil.createImageFromBytes(photoData, 0, photoData.length, false);
			if (photo == null) {
				throw new Exception();
			}
			
			// reset editor
			photoSession = new PhotoEditScreen(this);
			
			// load photo
			setScreen(1);
			photoSession.loadImage(photo);
			// A fresh capture counts as unsaved, so exit, open and camera all ask first.
			photoSession.bufferDirty = true;
		} catch (Exception e) {
			showMessage(strings[36], -1, -1, 176, 182, 40);
		}

		// close video
		closeCapture();
		
		busy = false;
		refreshCanvas();
	}

	/**
	 * Opens set editor.
	 */
	public final void openSet(ThumbnailGrid grid) {
		if (actionBusy) {
			return;
		}
		actionBusy = true;
		// In the set editors openSet confirms the choice: it returns to the photo editor, applies
		// the sticker or frame, and drops the editor.
		if (screenState == 2) {
			// return to photo editor
			setScreen(1);
			
			// add sprite
			photoSession.addSprite();
			stickerEditor = null;
		} else if (screenState == 3) {
			// return to photo editor
			setScreen(1);

			// apply the chosen frame
			photoSession.loadFrame();
			frameEditor = null;
		} else if (screenState == 8 || screenState == 9) {
			busy = true;
			repaintCanvas();
			try {
				// open set editor
				if (screenState == 8) {
					stickerEditor = new SetEditor(stickerSets[stickerSetGrid.getSelectedIndex()], this, font);
					setScreen(2);
				} else {
					frameEditor = new SetEditor(frameSets[frameSetGrid.getSelectedIndex()], this, font);
					setScreen(3);
				}
			} catch (Exception e) {
				// A set that fails to open returns to the editor with an error.
				setScreen(1);
				
				// show error
				showMessage(strings[36], -1, -1, 176, 182, 40);
			}
			busy = false;
			refreshCanvas();
		}
		actionBusy = false;
	}

	/**
	 * Handles commands.
	 */
	public final void commandAction(Command c, Displayable d) {
		// Same re-entry guard as onMenuAction; branches that return early leave it set for a later
		// callback to clear.
		if (actionBusy) {
			return;
		}
		actionBusy = true;
		if (screenState == 4) {
			// picture list menu
			if (c == List.SELECT_COMMAND || c == cmdOpen) {
				// load photo
				// reset editor
				photoSession = new PhotoEditScreen(this);
				setScreen(1);
				showDisplayable(canvas, 0);
				// Returns with actionBusy still set; handleDialog(0) clears it after the picture
				// has loaded.
				return;
			} else if (c == cmdRemove) {
				// delete picture
				try {
					// get and remove selection
					int j = pictureList.getSelectedIndex();

					// delete picture
					MediaUtil.deleteFile("/a/mobile/picture/" + pictureList.getString(j));

					// remove selected picture from list
					pictureList.delete(j);

					// remove selected name from name array
					String[] remainingNames = new String[pictureNames.length - 1];
					// Copies around index j: names {a, b, c} with j = 1 become {a, c}.
					for (int i = 0; i < j; i++) {
						remainingNames[i] = pictureNames[i];
					}
					for (int i = j; i < remainingNames.length; i++) {
						remainingNames[i] = pictureNames[i + 1];
					}
					pictureNames = remainingNames;
					// -1 makes tick treat the current selection as new and restart the thumbnail
					// cycle.
					selectedPicture = -1;

					// check list size
					if (pictureList.size() == 0) {
						setScreen(1);
					}
				} catch (Exception e) {
				}
			} else {
				setScreen(1);
			}
		} else if (screenState == 8 || screenState == 9 || screenState == 2 || screenState == 3) {
			// return to photo editor
			if (c == cmdBack) {
				if (menuActive) {
					exitMenuMode();
					setScreen(screenState);
					photoSession.requestRedraw();
				} else {
					// return to editor
					setScreen(1);
					stickerEditor = null;
					frameEditor = null;
				}
			} else if (c == cmdSelect) {
				if (screenState == 8) {
					buildSetMenu(1);
				} else {
					buildSetMenu(2);
				}
				enterMenuMode();
			} else if (c == cmdOk) {
				// open set
				actionBusy = false;
				if (screenState == 2) {
					openSet(stickerEditor.grid);
				} else {
					openSet(frameEditor.grid);
				}
			}
		} else if (screenState == 5 ) {
			// MMS recipient entry
			if (c == cmdOk) {
				// read recipient and send
				typedName = ((TextBox) d).getString();
				// An empty recipient shows an error instead of sending; either way the editor is
				// shown again.
				if (!typedName.equals("")) {
					removeAllCommands();
					showMessage(strings[35], -1, -1, 176, 182, -1);
					// The sending message has no timeout. handleDialog(1) sends once the canvas is
					// current, and its result popup replaces the message.
					showDisplayable(canvas, 1);
				} else {
					showMessage(strings[34], -1, -1, 176, 182, 40);
				}
				setScreen(1);
			} else {
				// return to photo editor
				setScreen(1);
			}
		} else {
			if (c == cmdSelect && !menuActive) {
				// activate popup menu
				buildMenus();
				enterMenuMode();
			} else if (c == cmdBack) {
				// return or cancel action
				if (helpVisible) {
					// return to photo editor
					hideHelp();
				} else if (logoVisible) {
					// return to photo editor
					hideLogo();
				} else if (menuActive) {
					exitMenuMode();
					photoSession.requestRedraw();
				} else if (screenState == 6) {
					// return to photo editor state and close video player
					closeCapture();
					photoSession.setTool(0);
				} else if (photoSession.mode == 2) {
					// restore previous state
					photoSession.cropX = savedCropX;
					photoSession.cropY = savedCropY;
					photoSession.cropWidth = savedCropWidth;
					photoSession.cropHeight = savedCropHeight;

					// reset settings
					resetSettings();
					photoSession.setTool(0);
				}
			} else if (c == cmdExit) {
				// exit
				onBack();
			} else if (c == cmdYes) {
				// handle confirmation
				if (pendingAction == 1) {
					// open photo explorer
					cancelDialog();
					busy = true;
					repaintCanvas();
					setScreen(4);
					busy = false;
					refreshCanvas();
				} else if (pendingAction == 2) {
					// open capture screen
					cancelDialog();
					setScreen(6);
				} else if (pendingAction == 0) {
					// exit
					destroyApp(false);
					notifyDestroyed();
				}
			} else if (c == cmdNo) {
				// cancel dialog
				cancelDialog();
			} else if (c == cmdEdit) {
				// apply crop or open frame sets
				if (photoSession.maskImage != null) {
					// enable cropping on main buffer
					busy = true;
					resetSettings();
					photoSession.setMode(1);
					photoSession.requestRedraw();
					repaintCanvas();

					// update crop
					photoSession.updateCrop();
					busy = false;
					refreshCanvas();
				} else {
					// open frame sets
					openFrameSets();
				}
			} else if (c == cmdCapture) {
				// capture photo
				capturePhoto();
			}
		}
		
		// check done command
		actionBusy = false;
		// actionBusy is cleared before the menu is activated, since onMenuAction ignores actions
		// while it is set.
		if (c == cmdDone && menuActive) {
			menu.activate();
			refreshCanvas();
		}
	}

	// program logo
	public Image cornerLogo;

	/**
	 * Draws logo at the upper right corner of the screen.
	 */
	public final void drawCornerLogo(Graphics graphics) {
		// draw logo at the corner
		int x = 171 - cornerLogo.getWidth();
		// Keeps the logo's right edge 5 pixels from the 176-pixel screen edge; a 20-pixel logo
		// lands at x 151.
		int y = 5;
		MediaUtil.drawImageAt(graphics, cornerLogo, x, y, Graphics.TOP | Graphics.LEFT, false);
	}

	/**
	 * Shows element at specified position.
	 * 
	 * @param element the element to display.
	 * @param x the x position. Use -1 for center.
	 * @param y the y position. Use -1 for center.
	 * @param width the parent width.
	 * @param height the parent height.
	 * @param duration the duration, in ticks. Use -1 for indefinite.
	 */
	public final void showMessage(String element, int x, int y, int width, int height, int duration) {
		showStyledMessage(element, x, y, width, height, duration, true, 0x0055ff, 0xffffff, 0x0055ff);
	}

	/**
	 * Shows a styled message.
	 */
	public final void showStyledMessage(String element, int x, int y, int width, int height, int duration, boolean shadow, int backgroundColor, int textColor, int borderColor) {
		// show styled text element
		showPopup(new ScrollableText(element, font, width, height, shadow, backgroundColor, textColor, borderColor), x, y, duration);
	}

	/**
	 * Shows pop-up at specified position.
	 * 
	 * @param newPopup the pop-up.
	 * @param x the x-position. Use -1 for center.
	 * @param y the y-position. Use -1 for center.
	 * @param duration the duration, in ticks. Use -1 for indefinite.
	 */
	public final void showPopup(ScrollableText newPopup, int x, int y, int duration) {
		// hide current popup
		if (popupVisible) {
			// hidePopup only schedules a repaint of the old area; the new popup then takes its
			// place.
			hidePopup();
		}

		// save popup
		popup = newPopup;

		// apply position
		popupX = (x == -1 ? (176 - popup.getWidth() >> 1) : x);
		// -1 centres the popup: a 100 × 50 popup goes to (38, 66).
		popupY = (y == -1 ? (182 - popup.getHeight() >> 1) : y);
		// tick counts down only positive timers, so a duration of -1 keeps the popup until it is
		// replaced or cancelled.
		popupTimer = duration;

		// apply visible flag
		popupVisible = true;

		// repaint some area
		repaintCanvas();
	}

	/**
	 * Hides pop-up.
	 */
	public final void hidePopup() {
		// request repaint on pop-up area
		regionX = popupX;
		regionY = popupY;
		regionWidth = popup.getWidth();
		regionHeight = popup.getHeight();
		// Only requests a repaint of the popup's area from the back buffer; callers clear
		// popupVisible themselves.
		repaintRegion = true;
	}

	/**
	 * Shows a simple progress bar.
	 * 
	 * @param value the progress value.
	 * @param max the max value.
	 */
	public final void showProgress(int value, int max) {
		// show bar at predefined location
		progressValue = value;
		progressMax = max;
		progressVisible = true;

		// repaint
		repaintCanvas();
	}

	/**
	 * Hides progress bar.
	 */
	public final void hideProgress() {
		progressVisible = false;

		// request repaint
		regionX = 88;
		regionY = 172;
		regionWidth = 83;
		regionHeight = 7;
		repaintRegion = true;
	}

	/**
	 * Shows help.
	 */
	public final void showHelp() {
		// show popup
		helpVisible = true;
		// Help always reopens scrolled to the top.
		helpPopup.scrollOffset = 0;
		showPopup(helpPopup, -1, -1, -1);

		// show back command
		removeAllCommands();
		canvas.addCommand(cmdBack);
	}

	/**
	 * Hides help.
	 */
	public final void hideHelp() {
		// hide popup
		helpVisible = false;
		popupVisible = false;
		hidePopup();
		photoSession.requestRedraw();

		// hide back command
		canvas.removeCommand(cmdBack);
		canvas.addCommand(cmdExit);
		canvas.addCommand(cmdSelect);

		// repaint
		repaintCanvas();
	}

	/**
	 * Shows logo.
	 */
	public final void showLogo() {
		// create logo
		try {
			currentImage = Image.createImage("/iomologo.png");
		} catch (Exception e) {
		}
		screenTimer = 0;
		logoVisible = true;

		// show back command
		removeAllCommands();
		canvas.addCommand(cmdBack);
	}

	/**
	 * Hides logo.
	 */
	public final void hideLogo() {
		// hide logo
		logoVisible = false;
		
		// reset variables
		currentImage = null;

		// hide back command
		canvas.removeCommand(cmdBack);
		canvas.addCommand(cmdExit);
		canvas.addCommand(cmdSelect);

		// redraw editor
		photoSession.requestRedraw();

		// repaint
		repaintCanvas();
	}

	/**
	 * Repaint canvas.
	 */
	public final void repaintCanvas() {
		canvas.repaintNow();
	}

	/**
	 * Repaint canvas.
	 */
	public final void refreshCanvas() {
		canvas.requestRepaint();
	}

	/**
	 * Clear all keys.
	 */
	public final void clearKeys() {
		for (int i = 0; i < 12; i++) {
			keyStates[i] = false;
		}
	}

	/**
	 * Checks if any key is pressed.
	 */
	public final boolean anyKeyPressed() {
		boolean pressed = false;
		for (int i = 0; i < 12; i++) {
			pressed |= keyStates[i];
		}
		return pressed;
	}

	/**
	 * Schedules a callback for when the displayable becomes current.
	 */
	public final void showDisplayable(Displayable displayable, int ID) {
		// Only one callback can be pending; a second call replaces the first.
		pendingCode = ID;
		pendingDialog = true;
		pendingDisplayable = displayable;
	}

	/**
	 * Handle dialog callback.
	 */
	public final void handleDialog(int ID) {
		if (ID == 0) {
			// load photo, show hourglass while reading
			busy = true;
			repaintCanvas();
			try {
				// load image data
				String pictureName = pictureList.getString(pictureList.getSelectedIndex());
				// The name is read before the list is released, and the list is dropped before the
				// file bytes are read.
				pictureList = null;
				byte[] pictureData = MediaUtil.readFileBytes("/a/mobile/picture/" + pictureName);
				int[] imageSize = imageSize(pictureName, pictureData);
				if (!pictureName.endsWith(".jpg") && !pictureName.endsWith(".jpeg")) {
					// Same 320 × 240 pixel cap as the thumbnail path. An oversized PNG or GIF
					// shows a message for 80 ticks instead of loading.
					if (imageSize[0] * imageSize[1] <= 76800) {
						Image photo = MediaUtil.createImageFromBytes(pictureData, 0, pictureData.length, false);
						photoSession.loadImage(photo);
					} else {
						showMessage(strings[51], -1, -1, 176, 182, 80);
					}
				} else {
					// JPEGs are decoded scaled to 320 × 240 rather than at their stored size.
					Image photo = ScalableJPGImage.createImage(pictureData, 0, pictureData.length, 320, 240).getImage();
					photoSession.loadImage(photo);
				}
			} catch (Exception e) {
				showMessage(strings[36], -1, -1, 176, 182, 40);
			} catch (OutOfMemoryError ex) {
				showMessage(strings[36], -1, -1, 176, 182, 40);
			}
			busy = false;
			refreshCanvas();
			actionBusy = false;
		} else if (ID == 1) {
			// send message
			try {
				MediaUtil.sendMms(typedName, photoSession.toPngBytes());
				showMessage(strings[33], -1, -1, 176, 182, 40);
			} catch (Exception e) {
				// failed MMS
				showMessage(strings[34], -1, -1, 176, 182, 40);
			}
			setScreen(1);
		} else if (ID == 2) {
			// picker
			actionBusy = false;
			// screenState becomes 4 only here, once the list is current. Until then tick's
			// explorer branch and commandAction's list handling stay off.
			screenState = 4;
		}
	}

	/**
	 * Pauses the application.
	 */
	public final void pauseApp() {
		// suspend photo editor screen
		if (photoSession != null) {
			// Only the editor is suspended; the timer keeps running while paused.
			if (!photoSession.suspended) {
				photoSession.suspended = true;
			}
		}
	}

	/**
	 * Destroys the midlet.
	 */
	public final void destroyApp(boolean unconditional) {
		// Suspends the editor before cancelling the timer; once cancelled, a Timer accepts no
		// further tasks.
		pauseApp();
		timer.cancel();
	}

	/**
	 * Called when exiting application.
	 */
	public final void onBack() {
		// check modifications
		if (photoSession != null && photoSession.bufferDirty) {
			// show dialog
			pendingAction = 0;
			showQuitConfirm();
		} else {
			// kill midlet
			destroyApp(false);
			notifyDestroyed();
		}
	}

	/**
	 * Shows quit confirm dialog.
	 */
	public final void showQuitConfirm() {
		// show confirmation
		showMessage(strings[23], -1, -1, 176, 182, -1);

		// set suspend flag
		photoSession.suspended = true;

		// set dialog commands
		removeAllCommands();
		canvas.addCommand(cmdYes);
		canvas.addCommand(cmdNo);
	}

	/**
	 * Cancels a dialog.
	 */
	public final void cancelDialog() {
		// remove dialog
		hidePopup();
		popupVisible = false;
		repaintCanvas();

		// remove suspend flag
		photoSession.suspended = false;

		// reset commands
		removeAllCommands();
		canvas.addCommand(cmdExit);
		canvas.addCommand(cmdSelect);
	}

	/**
	 * Reads integer.
	 */
	public static int readIntSafe(DataInputStream stream) {
		// Returns 0 on any read failure.
		int x = 0;
		try {
			x = stream.readInt();
		} catch (Exception e) {
		}
		return x;
	}

	/**
	 * Reads a UTF string.
	 */
	public static String readUTFSafe(DataInputStream stream) {
		// Returns null on any read failure, such as reading past the end of the stream.
		String x = null;
		try {
			x = stream.readUTF();
		} catch (Exception e) {
		}
		return x;
	}

	/**
	 * Read a thumbnail.
	 */
	public static Image readThumbnail(DataInputStream in) {
		// read
		int length = 0;
		// A failed length read leaves 0, so an empty array is passed on. The length is unsigned,
		// so at most 65535 bytes.
		try {
			length = in.readUnsignedShort();
		} catch (Exception e) {
		}
		byte[] imageBytes = new byte[length];
		try {
			in.readFully(imageBytes);
		} catch (Exception e) {
		}

		// create image
		return MediaUtil.createImageFromBytes(imageBytes, 0, imageBytes.length, false);
	}

	/**
	 * Read an image.
	 */
	public static Image readImage(DataInputStream in, boolean transparent) {
		// read
		int width = 0, height = 0, length = 0;
		// Width and height are read only to advance the stream; the image is built from the bytes
		// alone.
		try {
			width = in.readUnsignedShort();
			height = in.readUnsignedShort();
			length = in.readUnsignedShort();
		} catch (Exception e) {
		}
		byte[] imageBytes = new byte[length];
		try {
			in.readFully(imageBytes);
		} catch (Exception e) {
		}

		// create image
		return MediaUtil.createImageFromBytes(imageBytes, 0, imageBytes.length, transparent);
	}

	/**
	 * Remove all commands.
	 */
	public final void removeAllCommands() {
		canvas.removeCommand(cmdBack);
		canvas.removeCommand(cmdExit);
		canvas.removeCommand(cmdSelect);
		canvas.removeCommand(cmdYes);
		canvas.removeCommand(cmdNo);
		canvas.removeCommand(cmdEdit);
		canvas.removeCommand(cmdOk);
		canvas.removeCommand(cmdCapture);
		canvas.removeCommand(cmdOpen);
		canvas.removeCommand(cmdRemove);
		canvas.removeCommand(cmdDone);		
	}
	
	/**
	 * Loads the help text table from the given resource.
	 */
	private final void loadHelpStrings(String file) {
		// create string table
		stringTable = new Hashtable();
		
		// create stream
		DataInputStream data;
		// The help file must start with bytes 0xFE 0xFF, the UTF-16 big-endian byte order mark,
		// which matches readChar's two-byte big-endian reads. Without it, or if the resource can't
		// be opened, the table stays empty and getHelpString returns "" for every key.
		try {
			// get stream from jar
			data = new DataInputStream(getClass().getResourceAsStream(file));
			
			// check byte order mark
			if ((data.read() & 255) != 254 || (data.read() & 255) != 255) {
				// exit without stream errors
				return;
			}
		} catch (Exception e) {
			// on file not found
			return;
		}
		
		// loop through lines and place values into hashtable
		String line = readLine(data), key = null, value, pending = "";
		// Entry format: the first line is "KEY # ... $text", with the key taken before the first
		// '#' and the text after the first '$'. An entry ends at a line ending in "$#", and
		// earlier lines are joined with "\n". "HELP # $Line one" followed by "Line two$#" stores
		// HELP as "Line one\nLine two". Blank lines and lines starting with '#' are skipped, even
		// inside an entry.
		while (line != null) {
			// skip comments and blank lines
			if (!line.trim().equals("") && line.trim().charAt(0) != '#') {
				String trimmed = line.trim();

				// setup value for pieces
				if (pending.equals("")) {
					// first line of an entry
					key = trimmed.substring(0, trimmed.indexOf("#")).trim();
					// Only an entry's first line is split. A continuation line is kept whole, so
					// '#' and '$' inside it are plain text.
					value = trimmed.substring(trimmed.indexOf("$") + 1, trimmed.length());
				} else {
					// continuation line
					value = trimmed;
				}

				// "$#" ends an entry
				if (value.substring(value.length() - 2, value.length()).equals("$#")) {
					// add value to hashtable
					stringTable.put(key, pending + value.substring(0, value.length() - 2));
					pending = "";
				} else {
					// keep partial value
					pending = pending + value + "\n";
				}
			}

			// read next line
			line = readLine(data);
		}
		
		// remove stream to free resources
		try {
			data.close();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Reads a line of characters terminated by CR LF.
	 */
	private final String readLine(DataInput data) {
		// create buffer
		StringBuffer buffer = new StringBuffer();
		
		// read strings
		try {
			char x;
			
			// read
			do {
				// Characters are two bytes each. The '\r' stays in the returned text (callers trim
				// it), and the character after it is read and dropped. At end of file a partial
				// last line is still returned; null comes back only when nothing was read.
				x = data.readChar();
				buffer.append(x);
			} while (x != '\r');
			if (x == '\r') {
				data.readChar();
			}
		} catch (IOException e) {
			// end of file
			if (buffer.length() == 0) {
				return null;
			}
		}
		
		// return final buffer
		return buffer.toString();
	}
	
	/**
	 * Gets matching string from the hashtable.
	 */
	public final String getHelpString(String key) {
		// get string from the hashtable
		String value = (String) stringTable.get(key);
		
		// check for null
		if (value == null) {
			// Missing keys yield "" rather than null.
			return "";
		}
		
		// return
		return value;
	}
	
	/**
	 * Get JPEG dimensions from the start of frame marker.
	 */
	private static int[] jpegSize(byte[] data) throws Exception {
		// build streams
		ByteArrayInputStream byteInput = new ByteArrayInputStream(data);
		DataInputStream input = new DataInputStream(byteInput);

		// get SOF
		try {
			// find start of frame (baseline, extended or progressive), after any fill bytes
			int previous = 0, marker = 0;
			// Scans bytes until 0xFF is followed by a marker from 0xC0 to 0xC2. Because previous
			// always holds the last byte read, runs of 0xFF fill bytes still match. Reaching the
			// end first throws, and that is rethrown as a plain Exception.
			while (previous != 0xFF || marker < 0xC0 || marker > 0xC2) {
				previous = marker;
				marker = input.readUnsignedByte();
			}

			// seek to dimensions
			input.skipBytes(3);

			// read information
			int height = input.readShort();
			// The frame header is two length bytes and one precision byte (skipped above), then
			// height before width, each big-endian. FF C0 00 11 08 00 F0 01 40 gives height 240
			// and width 320.
			int width = input.readShort();

			// close input and return
			byteInput.close();
			return new int[] {width, height};
		} catch (Exception e) {
			// error out
			byteInput.close();
			throw new Exception();
		}
	}

	/**
	 * Get PNG dimensions.
	 */
	private static int[] pngSize(byte[] data) throws Exception {
		// build streams
		ByteArrayInputStream byteInput = new ByteArrayInputStream(data);
		DataInputStream input = new DataInputStream(byteInput);

		// The 16 skipped bytes are the 8-byte PNG signature plus the IHDR chunk's length and type,
		// so the next two big-endian ints are width and height.
		try {
			// seek to dimensions
			input.skipBytes(16);

			// read information
			int width = input.readInt();
			int height = input.readInt();

			// close input and return
			byteInput.close();
			return new int[] {width, height};
		} catch (Exception e) {
			// error out
			byteInput.close();
			throw new Exception();
		}
	}

	/**
	 * Get GIF dimensions.
	 */
	private static int[] gifSize(byte[] data) throws Exception {
		// build streams
		ByteArrayInputStream byteInput = new ByteArrayInputStream(data);
		DataInputStream input = new DataInputStream(byteInput);

		// The 6 skipped bytes are the GIF signature and version. The logical screen size follows
		// as two little-endian 16-bit values, so bytes 40 01 F0 00 give 320 by 240.
		try {
			// seek to dimensions
			input.skipBytes(6);

			// read information (little endian)
			int width = input.readUnsignedByte() | (input.readUnsignedByte() << 8);
			int height = input.readUnsignedByte() | (input.readUnsignedByte() << 8);

			// close input and return
			byteInput.close();
			return new int[] {width, height};
		} catch (Exception e) {
			// error out
			byteInput.close();
			throw new Exception();
		}
	}

	/**
	 * Return size of image.
	 */
	private static int[] imageSize(String filename, byte[] pictureData) throws Exception {
		// check image type
		int[] imageSize = null;
		// The type is chosen by file extension only, not by content; any other extension throws.
		if (filename.endsWith(".jpg") || filename.endsWith(".jpeg")) {
			imageSize = jpegSize(pictureData);
		} else if (filename.endsWith(".png")) {
			imageSize = pngSize(pictureData);
		} else if (filename.endsWith(".gif")) {
			imageSize = gifSize(pictureData);
		} else {
			throw new Exception();
		}
		return imageSize;
	}

	/** file list */
	public String[] pictureNames;
}
