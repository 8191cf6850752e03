/*
 * Runs a full-screen MIDP racing game as one state machine. A thread calls updateFrame every 100
 * ms; updateFrame reads the key bit mask that keyPressed, keyReleased and checkPointer build,
 * advances the current screen or dialog, and then repaints. Screens change only through
 * changeScreen, which frees images, loads the next screen's assets behind the loading screen, and
 * sets pendingScreen for updateFrame to adopt at 100 percent. Dialogs overlay any screen through
 * dialogFlags and dialogType and receive all input first. A race lives in cars, with index 0 as
 * the player, and in track; progress and lap records persist in two RecordStores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RaceCanvas extends SpriteCanvas implements Runnable, CommandListener {
	// dialogFlags bits: LAP_REVEAL runs the result animation, DIALOG_OPEN shows a dialog
	private final static int LAP_REVEAL = 1;
	private final static int DIALOG_OPEN = 2;

	/**
	 * The MIDlet that owns this canvas, used for the Display lookup, platformRequest and exit.
	 */
	private CarMidlet midlet = null;

	/**
	 * Road of the current race. It is null outside the race screen, and drawRace draws nothing
	 * while it is null. changeScreen builds it after the cars because its constructor takes
	 * cars[0].
	 */
	public RoadRenderer track = null;

	/**
	 * Racers of the current race. Index 0 is always the player (built with true) and the rest are
	 * opponents. setupRace or setupStoryRace fills it, and every changeScreen drops it to null.
	 */
	private Snake[] cars = null;

	private boolean loadLogo = false;
	/**
	 * Saved flag. While it is false, continuing the story from dialog 12 first plays the intro
	 * scroll, then sets the flag and saves.
	 */
	private boolean tutorialDone = false;

	private Display display = null;
	/**
	 * Cleared by hideNotify and set again by the left soft key or by a submitted record name.
	 * While it is false, updateFrame only waits for that key and paint shows a resume prompt.
	 */
	private boolean active = true;

	private Font font = null;
	private Thread thread = null;
	/**
	 * Graphics object kept from the first paint call. Every draw helper that takes no Graphics
	 * parameter draws through it, so those helpers only make sense while paint is running.
	 */
	private Graphics graphics = null;

	private Image titleImage = null;
	private Image logoImage = null;
	private Image softKeyImage = null;
	private Image buttonImage = null;
	/**
	 * Character portraits, one per character index 0 to 7. They are built only for the character
	 * select screen and released by changeScreen.
	 */
	private Image[] frameImages = new Image[8];
	private Image lastImage = null;
	private Image digitImage = null;
	private Image bgImage = null;
	/**
	 * Car sprites indexed by the value passed to loadCarImage. Each is built lazily as
	 * buildImage(index + 18) and released by changeScreen.
	 */
	private Image[] carImages = new Image[8];
	private Image bigDigitImage = null;
	private Image hudImage = null;
	private Image roadImage = null;
	private Image speedImage = null;
	private Image bestLapImage = null;
	private Image gaugeImage = null;
	private Image selectImage = null;

	/**
	 * Cycles 0 to 3, one step per tick on several screens. It is added to or subtracted from arrow
	 * positions so the arrows bob.
	 */
	private byte blinkPhase = 0;
	/**
	 * Vertical position of the description banner. It starts 26 px above the screen and tickScroll
	 * slides it down 2 px per tick to 0.
	 */
	private byte scrollY = -26;
	/**
	 * Horizontal position of the banner's scrolling text. It is reset to 128 whenever the banner
	 * changes.
	 */
	private int scrollX = 240;

	/**
	 * Index into GameData.menuDescriptions for the banner text. A negative value hides the banner.
	 */
	private byte bannerId = 0;
	/**
	 * Counts banner ticks up to 30 before the banner starts sliding in. changeScreen resets it to
	 * 0.
	 */
	private byte stateTimer = 0;
	/**
	 * Tick counter of the lap reveal animation. finishRace sets it to -1, which tells updateFrame
	 * to start the reveal on the next tick. The reveal ends when the counter reaches blinkMax.
	 */
	private byte blinkCount = 0;
	private byte blinkMax = 10;

	/**
	 * Number of lap rows the results dialog currently shows. The lap reveal animation raises it.
	 */
	private byte blinkFrame = 0;

	/**
	 * Flash messages in the race HUD. Entries 0 to 2 are position timers, where -1 means unused.
	 * Entries 3 to 5 are the perk indexes shown by the matching timer.
	 */
	private byte[] flashTimers = new byte[6];
	/**
	 * Top y of the scrolling intro or ending text. It starts at 160 and moves up 3 px per tick.
	 */
	private short textY = 0;
	/**
	 * Estimated line count of the scrolling text, used to find where scrolling stops.
	 */
	private short textLines = 0;

	/**
	 * Ticks spent after the scrolling text stopped. Past 30 the screen moves on.
	 */
	private byte textTick = 0;
	private byte frameTick = 0;
	/**
	 * Car type granted by the unlock screen. The story ending sets it to 3.
	 */
	private byte confirmIndex = 0;

	/**
	 * Lines of the type 8 dialog, made by wrapText. A line starting with '#' blinks.
	 */
	private String[] wrappedText = null;

	// key bits: 1 up, 2 down, 4 left, 8 right, 0x10 fire, 0x20 key 1, 0x40 key 3,
	// 0x80 left soft key, 0x100 right soft key
	private int keyState = 0;

	/**
	 * Set by pointerPressed and consumed by checkPointer, which treats taps on the soft-key areas
	 * as soft-key presses. pointerReleased also clears it, so a tap counts only if an update tick
	 * sees it while the pointer is still down.
	 */
	private boolean pointerDown = false;
	private boolean pointerEnabled = true;
	private short[] pointerPos = new short[2];

	/**
	 * Per-lap times of the player's current race, sized to RoadRenderer.lapCount when the race
	 * screen loads. onLapTime turns the cumulative times it receives into single-lap times.
	 */
	private int[] lapTimes = null;
	/**
	 * Index of the fastest lap in lapTimes. It is found when the last lap ends.
	 */
	private byte bestLapIndex = 0;
	/**
	 * True when the fastest lap fills or beats a slot in the current track's record table.
	 * Confirming the results dialog then asks for a name instead of paying out.
	 */
	private boolean newRecord = false;
	private boolean blinkOn = false;
	/**
	 * Current screen id. 0 is the logo sequence; other values are GameData.SCREEN_* constants that
	 * updateFrame and paint dispatch on.
	 */
	private int screen = 0;
	/**
	 * Screen the loading screen switches to at 100 percent. It stays -1 while changeScreen is
	 * still loading, which keeps the loading screen in place.
	 */
	private int pendingScreen = -1;
	private int dialogFlags = 0;
	/**
	 * Which dialog is open. It decides the layout in openDialog and drawDialog and the action
	 * taken on confirm.
	 */
	private int dialogType = 0;
	/**
	 * Bit 0 is set while the lap reveal runs. LAP_REVEAL is cleared once this whole value is 0.
	 */
	private int flashPhase = 0;
	// raceState: 1 countdown, 2 finished, 3 racing
	private byte raceState = 0;
	/**
	 * Cycles 0 to 3, one step per race tick.
	 */
	private byte animTick = 0;

	/**
	 * Coins the reward dialog still has to pay out, and the amount paid per tick (a fifth of the
	 * starting prize).
	 */
	private int prize = 0;
	private int prizeStep = 0;

	private int animCounter = 0;
	/**
	 * Animation frame 0 to 2 of the road-side gauge. Frame 2 draws nothing, so the gauge blinks.
	 */
	private byte boostFrame = 0;
	/**
	 * Milliseconds left to show the gauge. It is set to 2000 when track.sideOf reports something
	 * ahead and lowered by frameDelta each tick.
	 */
	private short boostTimer = 0;
	/**
	 * 1 draws the gauge normally and 2 draws it flipped. changeScreen resets it to 0.
	 */
	private byte boostLevel = 0;
	/**
	 * Milliseconds until another collision between the player and an opponent can be detected.
	 */
	private int crashCooldown = 0;

	/**
	 * Index into GameData.colorValues for the score bar. It cycles 0 to 3 while the score is full
	 * and otherwise stays 0.
	 */
	private byte colorIndex = 0;
	/**
	 * Which car types the player has unlocked, indexed by type. It is sized to
	 * GameData.carLevelStats.length and filled from the save.
	 */
	private boolean[] unlocked = null;

	/**
	 * Story progress from 0 to 8. Reaching 8 means every stage has been won and leads to the
	 * ending.
	 */
	private byte storyStage;
	private byte selectedCar = 0;
	private byte selectedCharacter = 0;
	private boolean soundOn;
	/**
	 * Number of owned cars. ownedCars and carUpgrades both have this length and are parallel, so
	 * carUpgrades[i] holds the four upgrade levels of car type ownedCars[i].
	 */
	private int carCount = 0;
	private byte[] ownedCars = null;
	private byte[][] carUpgrades = null;
	/**
	 * Coin balance. It is changed only through addCoins, which caps it at 99999999.
	 */
	private int coins = 0;
	/**
	 * Number of the logo image shown. It advances every 2 s until /logo/logoN.png fails to load.
	 */
	private byte logoIndex = 0;

	private String[] menuTexts = null;
	private byte scrollOffset = 0;
	private byte visibleItems = 0;
	private byte itemCount = 0;

	/**
	 * Position on the title menu. It indexes screenOrder and GameData.menuItemIndex.
	 */
	private byte titleMenuIndex = 0;

	/**
	 * Maps a title menu position to the action number that updateFrame and setBanner handle.
	 */
	private byte[] screenOrder = null;

	/**
	 * 0 until the first key on the title screen, which only reveals the menu. Other screens set it
	 * to 1 before returning to the title, so the menu shows at once.
	 */
	private byte transitionFlag = 0;
	/**
	 * Number of entries in the title menu.
	 */
	private byte screenCount = 0;
	/**
	 * Loading bar value. It rises by 5 per updateFrame call on the loading screen, so 20 calls
	 * fill it.
	 */
	private byte loadProgress = 0;
	/**
	 * Shared timer. On screen 0 it is the start time of the current logo. In a race it is the time
	 * of the last racing tick, and 0 means the frame clock restarts.
	 */
	private long startTime = 0L;

	/**
	 * Milliseconds since the previous racing tick, or since the current logo appeared.
	 */
	private int frameDelta = 0;
	/**
	 * Stage number shown by the story brief. Confirming dialog 8 starts a race only when it is 1
	 * to 8.
	 */
	private byte levelIndex = 0;

	private String dialogText = null;
	private String[] dialogLines = null;

	/**
	 * Selected option in the open dialog. openDialog resets it to 0.
	 */
	private int menuSel = 0;
	/**
	 * Dialog box position and size. openDialog centres the box on the 128 x 160 screen.
	 */
	private short dialogX = 0, dialogY = 0, dialogW = 0, dialogH = 0;
	/**
	 * Both cycle 0 to 3 while a dialog is open. animFrame moves the arrows, and animPhase / 2
	 * makes '#' lines blink.
	 */
	private byte animFrame = 0, animPhase = 0;

	/**
	 * First shown line of a scrolled dialog, and the help page (0 or 1) that dialog 3 shows.
	 */
	private byte menuScroll = 0, subMenu = 0;

	/**
	 * Help pages. Each GameData.controlHelp entry is wrapped into lines by wrapText.
	 */
	private String[][] listItems = null;
	/**
	 * Track whose records the ranking dialog shows, 0 to 5. onLapTime sets it to the raced theme
	 * so a new record goes into the right table.
	 */
	private byte trackSel = 0;

	/**
	 * Row of the ranking table to highlight as the newest entry, or -1 for none.
	 */
	private byte highlightIndex = -1;
	/**
	 * Best times per track: 6 tracks by 5 slots, with -1 for an empty slot. The table is kept
	 * sorted ascending with empty slots last, and recordNames holds the matching names.
	 */
	private int[][] records = null;
	private String[][] recordNames = null;

	/**
	 * Name entry form for a new record. It is built on first use and reused afterwards after its
	 * items are cleared.
	 */
	private Form nameForm = null;

	private Alert alert;

	private Command okCommand = null;
	private TextField nameField = null;
	/**
	 * Upgrade screen state: the selected stat (0 to 3), the index into ownedCars of the shown car,
	 * and the first of the two visible stat rows.
	 */
	private byte garageCursor = 0, garageCar = 0, garageRow = 0;
	/**
	 * Car types on sale in the shop, filled by buildUnlockList.
	 */
	private byte[] unlockedIdx = null;
	/**
	 * Shop list cursor, number of rows visible at once, and first visible row.
	 */
	private byte listCursor = 0, visibleRows = 2, listScroll = 0;
	/**
	 * Soft key labels. paint compares them by reference with the GameData label objects to pick
	 * the sprite to draw, and null hides that key.
	 */
	private String leftSoftText = null, rightSoftText = null;
	/**
	 * Character highlighted on the character select screen, and the number of characters.
	 */
	private byte characterCursor = 0, characterCount = 8;
	private byte settingsCursor = 0;
	/**
	 * Free-race opponent count, 1 to 7. The settings screen starts it at 5.
	 */
	private byte opponentSetting = 1;
	/**
	 * Free-race track, 0 to 5. It also picks the road image buildImage(11 + trackSetting).
	 */
	private byte trackSetting = 0;
	/**
	 * Vertical scroll offset of the character description, and the description's height as
	 * computed by measureLines.
	 */
	private short tickerX = 0, tickerWidth = 0;
	/**
	 * Car type shown on the car select screen. It only moves to unlocked types.
	 */
	private byte carCursor = 0;

	/**
	 * Per-opponent value that setupRace copies from GameData.opponentSettings.
	 */
	private byte[] carSpeeds = null;

	/**
	 * Place number shown in a banner in the middle of the race screen, or -1 for none. updateFrame
	 * clears it 3 s after it appears.
	 */
	public static byte highlightCar = -1;
	/**
	 * Vertical shift of the player's car. shakeX eases between -5 and 10 with boosting or braking,
	 * and shakeVel alternates 0 and 1 while the car moves.
	 */
	private byte shakeX = 0, shakeVel = 0;
	/**
	 * raceStart is the countdown start in ms, 0 until the first countdown tick. pauseTime is when
	 * the place banner appeared.
	 */
	private long raceStart = 0L;
	private long pauseTime = 0L;
	/**
	 * Game mode: 0 is a free race, 1 is story, 2 is the mode chosen by title action 10.
	 */
	private byte modeIndex = 0;
	/**
	 * Displayed and target stat bar lengths on the shop and car select screens, plus the step
	 * count passed to interpolate.
	 */
	private int[] barValues = new int[4];
	private int[] barTargets = new int[4];
	private byte barAnim = 0;

	/**
	 * Record store handle, opened and closed around each read or write.
	 */
	private RecordStore rc;

	public RaceCanvas(CarMidlet midlet) {
		this.midlet = midlet;
		display = Display.getDisplay(this.midlet);
		setFullScreenMode(true);
		screen = 0;
		startTime = System.currentTimeMillis();

		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// charSpacing and lineHeight are static fields shared with the static text helpers.
		// charSpacing is the fixed advance used for character-by-character text. If the
		// one-character probe string has zero width in this font, twice the width of "w" is used
		// instead.
		if ((charSpacing = font.stringWidth("\u85cf")) == 0) {
			charSpacing = 2 * font.stringWidth("w");
		}

		lineHeight = font.getHeight();
		loadFrameTable();
		loadFrameData();
		// If the first logo is missing, the logo sequence is skipped and the title opens directly.
		// Otherwise screen stays 0 and updateFrame steps through the logos.
		if (!loadLogoImage()) {
			changeScreen(GameData.SCREEN_TITLE);
		}
		// The game thread starts last, after every field it reads has been set.
		thread = new Thread(this);
		thread.start();
	}

	private boolean loadLogoImage() {
		logoImage = null;
		// startTime is reset only on success, so each logo gets its own two seconds. A failed load
		// returns false, which ends the logo sequence.
		try {
			logoImage = Image.createImage("/logo/logo" + logoIndex + ".png");
		} catch (IOException ex) {
			logoImage = null;
			return false;
		}
		startTime = System.currentTimeMillis();
		return true;
	}

	/**
	 * Maps a title-menu action value to the index of the banner text in GameData.menuDescriptions.
	 * Action 8 maps to -1, which hides the banner because tickScroll and drawTitle skip negative
	 * ids. Unlisted values leave bannerId unchanged.
	 */
	private void setBanner(int action) {
		switch (action) {
		case 0:
			bannerId = 0;
			break;
		case 1:
			bannerId = 1;
			break;
		case 2:
			bannerId = 4;
			break;
		case 3:
			bannerId = 3;
			break;
		case 4:
			bannerId = 5;
			break;
		case 5:
			bannerId = 6;
			break;
		case 6:
			bannerId = 7;
			break;
		case 7:
			bannerId = 8;
			break;
		case 8:
			bannerId = -1;
			break;
		case 10:
			bannerId = 2;
			break;
		default:
			break;
		}
	}

	private void tickScroll() {
		// Timeline at one call per tick: 30 ticks of waiting, then 13 ticks that slide scrollY
		// from -26 to 0. After that the text moves 6 px left per tick, and once its right end has
		// passed x = 0 it restarts at x = 128.
		if (bannerId < 0) {
			return;
		}
		if (stateTimer < 30) {
			stateTimer++;
			if (stateTimer >= 30) {
				stateTimer = 30;
			}
		} else {
			scrollY += 2;
			if (scrollY >= 0) {
				scrollY = 0;
			}
			if (scrollY == 0) {
				scrollX -= 6;
				if (scrollX < -font
						.stringWidth(GameData.menuDescriptions[14]
								+ GameData.menuDescriptions[bannerId])) {
					scrollX = 128;
				}
			}
		}
	}

	private void drawTitle(Graphics g) {
		// The banner appears only after the waiting period, and its text only once the bar is
		// fully down. The clip keeps the text between x 5 and 123 and is restored to the full
		// screen afterwards.
		if (stateTimer >= 30 && bannerId >= 0) {
			g.setColor(0xafb9ca);
			g.fillRect(0, scrollY, 128, 23);
			g.setColor(0x000000);
			g.drawRect(0, scrollY, 127, 24);
			g.drawLine(0, scrollY + 23, 128, scrollY + 23);

			if (scrollY == 0) {
				g.setClip(5, 0, 118, 25);
				drawText(GameData.menuDescriptions[14]
						+ GameData.menuDescriptions[bannerId], g, 0, scrollX,
						3);
				g.setClip(0, 0, 128, 160);
			}
		}
	}

	/**
	 * Opens a dialog of the given type by setting DIALOG_OPEN and sizing the box, then centres the
	 * box.
	 * For example, width 130 gives dialogX = (128 - 130) >> 1 = -1, and height 110 gives dialogY =
	 * 25. Types not listed keep the previous text and size.
	 */
	private void openDialog(int type, String text) {
		dialogType = type;
		dialogFlags |= DIALOG_OPEN;
		menuSel = 0;
		// A zero startTime makes the racing tick restart its frame clock when play resumes.
		// Without it, the time the dialog was open would count as one huge frameDelta.
		startTime = 0L;

		switch (type) {
		case 3: {
			dialogText = null;
			dialogLines = null;
			leftSoftText = null;
			rightSoftText = GameData.backLabel;
			dialogW = 130;
			dialogH = 110;
			menuScroll = 0;
			subMenu = 0;
		}
			break;
		case 4: {
			dialogText = null;
			dialogLines = GameData.carActionLabels;
			dialogW = 130;
			// List dialogs take their height from lineHeight so every option fits. With lineHeight
			// 13 this box is 39 px tall.
			dialogH = (short) (3 * lineHeight);
		}
			break;
		case 5: {
			dialogText = GameData.rankingLabel;
			dialogLines = null;
			dialogW = 130;
			dialogH = 110;
		}
			break;
		case 6: {
			dialogText = null;
			dialogLines = null;
			dialogW = 130;
			dialogH = 110;
		}
			break;
		case 7: {
			dialogText = GameData.confirmExitText;
			dialogLines = new String[2];
			dialogLines[0] = GameData.yesLabel;
			dialogLines[1] = GameData.noLabel;
			dialogW = 130;
			dialogH = (short) (5 * lineHeight);
		}
			break;
		case 8: {
			dialogText = null;
			wrappedText = wrapText(text);
			dialogLines = null;
			dialogW = 130;
			dialogH = 110;
			menuScroll = 0;
		}
			break;
		case 10: {
			dialogText = null;
			dialogLines = new String[2];
			dialogLines[0] = GameData.restartLabel;
			dialogLines[1] = GameData.quitGameLabel;
			dialogW = 130;
			dialogH = (short) (3 * lineHeight);
		}
			break;
		case 12: {
			dialogText = null;
			dialogLines = new String[2];
			dialogLines[0] = GameData.continueLabel;
			dialogLines[1] = GameData.newGameLabel;
			dialogW = 130;
			dialogH = (short) (3 * lineHeight);
		}
			break;
		case 15: {
			dialogText = text;
			dialogLines = null;
			// The notice box is as wide as its text plus 15 px on each side.
			dialogW = (short) (font.stringWidth(text) + 30);
			dialogH = (short) (2 * lineHeight);
		}
			break;
		case 16: {
			dialogText = null;
			dialogW = 130;
			dialogH = 120;
		}
			break;
		case 17: {
			dialogText = GameData.confirmExitMatchText;
			dialogLines = new String[2];
			dialogLines[0] = GameData.yesLabel;
			dialogLines[1] = GameData.noLabel;
			dialogW = 130;
			dialogH = (short) (6 * lineHeight);
		}
			break;
		case 20: {
			dialogText = text;
			dialogLines = null;
			dialogW = 130;
			dialogH = (short) (5 * lineHeight + 4);
		}
			break;
		case 21: {
			dialogText = null;
			dialogLines = new String[3];
			dialogLines[0] = GameData.continueLabel;
			dialogLines[1] = GameData.pauseMenuLabels[0];
			dialogLines[2] = GameData.pauseMenuLabels[3];
			dialogH = (short) (4 * lineHeight + 4);
			dialogW = 130;
		}
			break;
		case 22: {
			dialogText = text;
			dialogLines = new String[2];
			dialogLines[0] = GameData.yesLabel;
			dialogLines[1] = GameData.noLabel;
			dialogW = 130;
			dialogH = (short) (5 * lineHeight + 4);
		}
			break;
		case 24: {
			dialogText = text;
			dialogLines = new String[3];
			dialogLines[0] = GameData.resultMenuLabels[0];
			dialogLines[1] = GameData.resultMenuLabels[1];
			dialogLines[2] = GameData.resultMenuLabels[2];
			dialogW = 130;
			dialogH = (short) (3 * lineHeight + 4);
		}
			break;
		case 25: {
			dialogText = text;
			dialogLines = new String[2];
			dialogLines[0] = GameData.yesLabel;
			dialogLines[1] = GameData.resultMenuLabels[2];
			dialogW = 130;
			dialogH = (short) (5 * lineHeight + 4);
		}
			break;
		case 27: {
			dialogText = GameData.confirmReturnMenuText;
			dialogLines = new String[2];
			dialogLines[0] = GameData.yesLabel;
			dialogLines[1] = GameData.noLabel;
			dialogW = 130;
			dialogH = (short) (5 * lineHeight);
		}
			break;
		case 28: {
			dialogText = GameData.confirmExitMatchText;
			dialogLines = new String[2];
			dialogLines[0] = GameData.yesLabel;
			dialogLines[1] = GameData.noLabel;
			dialogW = 130;
			dialogH = (short) (5 * lineHeight);
		}
			break;
		case 29: {
			dialogText = GameData.resetWarningText;
			dialogLines = new String[2];
			dialogLines[0] = GameData.yesLabel;
			dialogLines[1] = GameData.noLabel;
			dialogW = 130;
			dialogH = (short) (8 * lineHeight + 4);
		}
			break;
		default:
			break;
		}
		dialogX = (short) ((128 - dialogW) >> 1);
		dialogY = (short) ((160 - dialogH) >> 1);
	}

	private void drawIntro() {
		// Draws one character per drawSubstring call, advancing by the fixed charSpacing rather
		// than measured widths. It breaks the line once x passes 108 - charSpacing. The clip hides
		// anything outside y 20 to 140 while textY scrolls.
		int y = textY;
		int x = 20;
		graphics.setColor(0);
		graphics.fillRect(0, 0, 128, 160);
		graphics.setColor(GameData.highlightColor);
		graphics.setClip(0, 20, 128, 120);
		for (int i = 0; i < GameData.stageIntros[0].length(); i++) {
			graphics.drawSubstring(GameData.stageIntros[0], i, 1, x, y,
					Graphics.TOP | Graphics.LEFT);
			x += charSpacing;
			if (x > 108 - charSpacing) {
				y += lineHeight + 1;
				x = 20;
			}
		}
		graphics.setClip(0, 0, 128, 160);
		graphics.drawString(GameData.skipLabel, 2, 160 - lineHeight,
				Graphics.TOP | Graphics.LEFT);
	}

	private void drawStory() {
		String story = null;
		int y = textY;
		int x = 20;
		graphics.setColor(0);
		graphics.fillRect(0, 0, 128, 160);
		graphics.setColor(GameData.highlightColor);
		graphics.setClip(10, 20, 108, 120);
		// The ending text puts the chosen character's name between two fixed parts. changeScreen
		// uses the same concatenation to estimate textLines.
		story = GameData.stageIntros[9]
				+ GameData.characterNames[selectedCharacter]
				+ GameData.stageIntros[10];
		for (int i = 0; i < story.length(); i++) {
			graphics.drawSubstring(story, i, 1, x, y,
					Graphics.TOP | Graphics.LEFT);
			x += charSpacing;
			if (x > 108 - charSpacing) {
				y += lineHeight + 1;
				x = 20;
			}
		}
		graphics.setClip(0, 0, 128, 160);
		graphics.drawString(GameData.skipLabel, 128 - (charSpacing << 1), 160
				- lineHeight, Graphics.TOP | Graphics.LEFT);
	}

	private void drawDialog() {
		// Every dialog first covers the whole screen, so whatever paint drew before stays hidden.
		graphics.setColor(0x171a1c);
		graphics.fillRect(0, 0, 128, 160);
		if (dialogType == 6) {
			int y = 20;
			// Draws visibleItems + 1 lines starting at scrollOffset, stopping at itemCount and
			// skipping null entries.
			for (int i = scrollOffset; i < scrollOffset + visibleItems + 1
					&& i < itemCount; i++) {
				if (menuTexts[i] != null) {
					drawText(menuTexts[i], graphics, GameData.highlightColor, 20, y);
					y += lineHeight;
				}
			}
			// The up arrow appears only when the list is scrolled, and the down arrow only while
			// lines remain below the page.
			if (scrollOffset != 0) {
				drawClippedImage(graphics, buttonImage,
						GameData.spriteRegionsC[0][0],
						GameData.spriteRegionsC[0][1],
						GameData.spriteRegionsC[0][2],
						GameData.spriteRegionsC[0][3], (128
								- GameData.spriteRegionsC[0][2]) >> 1, 10);
			}
			if (scrollOffset + visibleItems < itemCount) {
				drawClippedImage(graphics, buttonImage,
						GameData.spriteRegionsC[1][0],
						GameData.spriteRegionsC[1][1],
						GameData.spriteRegionsC[1][2],
						GameData.spriteRegionsC[1][3], (128
								- GameData.spriteRegionsC[1][2]) >> 1, 140);
			}
			return;
		}
		if (dialogType == 5) {
			// The left and right arrows move outwards by animFrame / 2 px (0 or 1), hinting that
			// left and right switch the track.
			drawClippedImage(graphics, buttonImage,
					GameData.spriteRegionsC[2][0],
					GameData.spriteRegionsC[2][1],
					GameData.spriteRegionsC[2][2],
					GameData.spriteRegionsC[2][3], 14
							- GameData.spriteRegionsC[2][2] - animFrame / 2,
					10);
			drawClippedImage(graphics, buttonImage,
					GameData.spriteRegionsC[3][0],
					GameData.spriteRegionsC[3][1],
					GameData.spriteRegionsC[3][2],
					GameData.spriteRegionsC[3][3], 114 + animFrame / 2, 10);
			drawText(GameData.trackNames[trackSel], graphics,
					GameData.highlightColor, (128 - font
							.stringWidth(GameData.trackNames[trackSel])) >> 1,
					10);
			int y = 10 + (lineHeight + 5);
			graphics.drawLine(0, y - 5, 128, y - 5);
			drawText(GameData.rankHeaders[0], graphics,
					GameData.highlightColor, 0, y);
			drawText(GameData.rankHeaders[1], graphics,
					GameData.highlightColor, (128 - font
							.stringWidth(GameData.rankHeaders[1])) >> 1, y);
			drawText(GameData.rankHeaders[2], graphics,
					GameData.highlightColor, 128 - font
							.stringWidth(GameData.rankHeaders[2]), y);
			y += lineHeight + 2;
			// The five rows share the space down to y 140. With lineHeight 13, y is 43 here, so
			// rows are (140 - 43) / 5 = 19 px apart.
			int gap = (140 - y) / 5;
			for (int i = 0; i < records[trackSel].length; i++) {
				// highlightIndex is tested first, so while it is -1 the track is never read. This
				// matters on the title screen, where track is null.
				if (highlightIndex == i && track.theme == trackSel) {
					graphics.setColor(0x575757);
					graphics.fillRect(0, y + i * gap - 2, 128, lineHeight + 4);
				}
				drawSmallNumber(graphics, 0, y + i * gap, i + 1);
				// An empty slot shows a zero time and the empty label instead of a name.
				if (records[trackSel][i] == -1) {
					drawLapTime(graphics, 15, y + i * gap, 0);
					drawText(GameData.emptyRecordLabel, graphics,
							GameData.highlightColor, 128 - font
									.stringWidth(GameData.emptyRecordLabel), y
									+ i * gap + 1);
				} else {
					drawLapTime(graphics, 15, y + i * gap, records[trackSel][i]);
					drawText(recordNames[trackSel][i], graphics,
							GameData.highlightColor, 128 - font
									.stringWidth(recordNames[trackSel][i]), y
									+ i * gap + 1);
				}
			}
			return;
		}
		if (dialogType == 3) {
			graphics.setColor(GameData.highlightColor);
			graphics.drawLine(10, 8, 118, 8);
			drawClippedImage(graphics, buttonImage,
					GameData.spriteRegionsC[2][0],
					GameData.spriteRegionsC[2][1],
					GameData.spriteRegionsC[2][2],
					GameData.spriteRegionsC[2][3], 14
							- GameData.spriteRegionsC[2][2] - animFrame / 2,
					14);
			drawClippedImage(graphics, buttonImage,
					GameData.spriteRegionsC[3][0],
					GameData.spriteRegionsC[3][1],
					GameData.spriteRegionsC[3][2],
					GameData.spriteRegionsC[3][3], 114 + animFrame / 2,
					14);
			drawText(GameData.helpTabs[subMenu], graphics,
					GameData.highlightColor, (128 - font
							.stringWidth(GameData.helpTabs[subMenu])) >> 1, 12);
			int y = 14 + (lineHeight + 2);
			graphics.drawLine(10, y - 5, 118, y - 5);
			y += 2;
			int count;
			// count is the number of lines that fit in 112 px, or length when every line fits.
			if ((count = 112 / (lineHeight + 1)) >= listItems[subMenu].length) {
				count = listItems[subMenu].length;
			}
			if (menuScroll != 0) {
				drawClippedImage(graphics, buttonImage,
						GameData.spriteRegionsC[0][0],
						GameData.spriteRegionsC[0][1],
						GameData.spriteRegionsC[0][2],
						GameData.spriteRegionsC[0][3], (128
								- GameData.spriteRegionsC[0][2]) >> 1, y - 10);
			}
			if (menuScroll + count < listItems[subMenu].length) {
				drawClippedImage(graphics, buttonImage,
						GameData.spriteRegionsC[1][0],
						GameData.spriteRegionsC[1][1],
						GameData.spriteRegionsC[1][2],
						GameData.spriteRegionsC[1][3], (128
								- GameData.spriteRegionsC[0][2]) >> 1, 140);
			}
			for (int i = menuScroll; i < menuScroll + count; i++) {
				if (listItems[subMenu][i] != null) {
					// Each line is drawn twice: once in the background colour, then 1 px lower
					// right in the highlight colour, which gives a shadow.
					drawText(listItems[subMenu][i], graphics,
							GameData.backgroundColor, 20, y);
					drawText(listItems[subMenu][i], graphics,
							GameData.highlightColor, 21, y + 1);
				}
				y += lineHeight + 1;
			}
			return;
		}
		if (dialogType == 16) {
			int y = 15;
			drawClippedImage(graphics, hudImage,
					GameData.spriteRegionsB[0][0],
					GameData.spriteRegionsB[0][1],
					GameData.spriteRegionsB[0][2],
					GameData.spriteRegionsB[0][3], 20, 15);
			// The header shows the player's place. The region at tint + 3 holds the figure for
			// that place and sits between the fixed regions 0 and 2.
			drawClippedImage(graphics, hudImage,
					GameData.spriteRegionsB[cars[0].tint + 3][0],
					GameData.spriteRegionsB[cars[0].tint + 3][1],
					GameData.spriteRegionsB[cars[0].tint + 3][2],
					GameData.spriteRegionsB[cars[0].tint + 3][3], 20
							+ GameData.spriteRegionsB[0][2], 15);
			drawClippedImage(graphics, hudImage,
					GameData.spriteRegionsB[2][0],
					GameData.spriteRegionsB[2][1],
					GameData.spriteRegionsB[2][2],
					GameData.spriteRegionsB[2][3], 20
							+ GameData.spriteRegionsB[0][2]
							+ GameData.spriteRegionsB[cars[0].tint + 3][2], 15);
			drawLapTime(graphics, 20, -5, cars[0].getRaceTime());
			y += 20;
			// blinkFrame grows during the LAP_REVEAL animation, revealing one lap time at a time.
			// When there is more than one lap, bestLapImage is inserted above the best lap.
			for (int i = 0; i < blinkFrame && i < lapTimes.length; i++) {
				if (i == bestLapIndex && lapTimes.length > 1) {
					drawImage(graphics, bestLapImage, 64, y);
					y += 25;
				}
				drawClippedImage(graphics, hudImage,
						GameData.spriteRegionsB[0][0],
						GameData.spriteRegionsB[0][1],
						GameData.spriteRegionsB[0][2],
						GameData.spriteRegionsB[0][3], 5, y);
				int x = 5 + GameData.spriteRegionsB[0][2];
				drawClippedImage(graphics, hudImage,
						GameData.spriteRegionsB[i + 4][0],
						GameData.spriteRegionsB[i + 4][1],
						GameData.spriteRegionsB[i + 4][2],
						GameData.spriteRegionsB[i + 4][3], x, y);
				x += GameData.spriteRegionsB[i + 4][2];
				drawClippedImage(graphics, hudImage,
						GameData.spriteRegionsB[1][0],
						GameData.spriteRegionsB[1][1],
						GameData.spriteRegionsB[1][2],
						GameData.spriteRegionsB[1][3], x, y);
				x += GameData.spriteRegionsB[1][2] + 5;
				drawLapTime(graphics, x, y, lapTimes[i]);
				y += 25;
			}
			return;
		}
		if (dialogType == 15) {
			drawText(dialogText, graphics, GameData.backgroundColor,
					(128 - font.stringWidth(dialogText)) >> 1,
					(160 - lineHeight) >> 1);
			drawText(dialogText, graphics, GameData.highlightColor,
					((128 - font.stringWidth(dialogText)) >> 1) + 1,
					((160 - lineHeight) >> 1) + 1);
			return;
		}
		if (dialogType == 8) {
			// Text starts 6 px below the dialog top and is clipped to y 20 through 160 -
			// lineHeight. Drawing runs on to the end of wrappedText or the first null line,
			// relying on the clip to hide overflow.
			int y = dialogY + 6;
			graphics.setColor(GameData.highlightColor);
			graphics.setClip(0, 20, 128, 140 - lineHeight);
			int visible = 120 / (lineHeight + 1);
			graphics.setColor(GameData.highlightColor);
			for (int i = menuScroll; i < wrappedText.length
					&& wrappedText[i] != null; i++) {
				// lines starting with '#' blink red and white
				if (wrappedText[i].length() > 0 && wrappedText[i].charAt(0) == '#') {
					graphics.setColor(animPhase / 2 == 0 ? 0xff0000 : 0xffffff);
					drawSpacedText(wrappedText[i], graphics, 1,
							wrappedText[i].length() - 1, 20 + charSpacing, y);
				} else {
					graphics.drawString(wrappedText[i], (128 - font
							.stringWidth(wrappedText[i])) >> 1, y,
							Graphics.TOP | Graphics.LEFT);
				}
				y += lineHeight + 1;
			}
			graphics.setClip(0, 0, 128, 160);
			if (menuScroll != 0) {
				drawClippedImage(graphics, buttonImage,
						GameData.spriteRegionsC[0][0],
						GameData.spriteRegionsC[0][1],
						GameData.spriteRegionsC[0][2],
						GameData.spriteRegionsC[0][3], (128
								- GameData.spriteRegionsC[0][2]) >> 1, 10);
			}
			if (menuScroll + visible < wrappedText.length) {
				drawClippedImage(graphics, buttonImage,
						GameData.spriteRegionsC[1][0],
						GameData.spriteRegionsC[1][1],
						GameData.spriteRegionsC[1][2],
						GameData.spriteRegionsC[1][3], (128
								- GameData.spriteRegionsC[0][2]) >> 1, 140);
			}
			return;
		}
		// Options are drawn bottom-up, each lineHeight + 3 px above the previous one. For dialog 7
		// with lineHeight 13 the box is 65 px tall at y 47, so the last option sits at y 97 and
		// the first at y 81. The selected option gets arrows on both sides.
		int y = dialogY + dialogH - 2 - lineHeight;
		if (dialogLines != null) {
			for (int i = dialogLines.length - 1; i >= 0; i--) {
				int left = (128 - font.stringWidth(dialogLines[i])) >> 1;
				drawText(dialogLines[i], graphics, GameData.backgroundColor,
						left - 1, y - 1);
				drawText(dialogLines[i], graphics, GameData.highlightColor,
						left, y);
				if (i == menuSel) {
					drawClippedImage(graphics, buttonImage,
							GameData.spriteRegionsC[2][0],
							GameData.spriteRegionsC[2][1],
							GameData.spriteRegionsC[2][2],
							GameData.spriteRegionsC[2][3], left - 10
									- GameData.spriteRegionsC[2][2], y);
					drawClippedImage(graphics, buttonImage,
							GameData.spriteRegionsC[3][0],
							GameData.spriteRegionsC[3][1],
							GameData.spriteRegionsC[3][2],
							GameData.spriteRegionsC[3][3], left
									+ font.stringWidth(dialogLines[i]) + 10, y);
				}
				y -= lineHeight + 3;
			}
		}
		// The body text wraps inside the box with 15 px margins. It is drawn once 1 px up and left
		// in the background colour, then again in the highlight colour.
		int x = dialogX + 15;
		y = dialogY + 6;
		int w = dialogW - 30;
		if (dialogText != null) {
			drawParagraph(dialogText, graphics, GameData.backgroundColor, x - 1,
					y - 1, w);
			drawParagraph(dialogText, graphics, GameData.highlightColor, x, y, w);
		}
		if (dialogType == 20) {
			// The reward dialog also shows the running coin total, which grows while the prize is
			// paid out.
			y += 80;
			drawText(GameData.totalAmountLabel + coins, graphics, GameData.highlightColor,
					x, y - lineHeight - 5);
		}
	}

	private void drawCarStats() {
		graphics.setColor(0x0b54bc);
		graphics.fillRect(0, 0, 128, 160);
		int y = 25;
		drawText(GameData.carColumnHeaders[0], graphics,
				GameData.highlightColor, 36 - (font.stringWidth(GameData.carColumnHeaders[0]) >> 1), 25);
		drawText(GameData.carColumnHeaders[1], graphics,
				GameData.highlightColor, 96 - (font.stringWidth(GameData.carColumnHeaders[1]) >> 1), 25);
		y += 15;
		if (listScroll != 0) {
			drawClippedImage(graphics, buttonImage,
					GameData.spriteRegionsC[0][0],
					GameData.spriteRegionsC[0][1],
					GameData.spriteRegionsC[0][2],
					GameData.spriteRegionsC[0][3], 64, 30);
		}
		// Rows come from unlockedIdx, the car types on sale. The cursor row gets a yellow box.
		// Owned types show a label, and the others show their price right-aligned at x 121.
		for (int i = listScroll; i < listScroll + visibleRows; i++) {
			if (listCursor == i) {
				graphics.setColor(0xffff00);
				graphics.fillRect(3, y - 2, font
						.stringWidth(GameData.carNames[unlockedIdx[i]]) + 4,
						lineHeight + 4);
			}
			drawText(GameData.carNames[unlockedIdx[i]], graphics, 0xff0000, 5,
					y);
			if (unlocked[unlockedIdx[i]]) {
				drawText(GameData.carColumnHeaders[2], graphics,
						GameData.highlightColor, 128 - font.stringWidth(GameData.carColumnHeaders[2]), y);
			} else {
				drawBigNumber(graphics, 121, y + 3,
						GameData.priceThresholds[unlockedIdx[i]]);
			}
			y += 23;
		}
		// The down arrow shows until the last row of unlockedIdx is visible.
		if (listScroll + visibleRows != unlockedIdx.length) {
			drawClippedImage(graphics, buttonImage,
					GameData.spriteRegionsC[1][0],
					GameData.spriteRegionsC[1][1],
					GameData.spriteRegionsC[1][2],
					GameData.spriteRegionsC[1][3], 64, y - 10);
		}
		y -= 5;
		// Four stat bars in a two-by-two grid at x 8 and x 64, moving down after the second. A
		// value of 350 fills the 52 px bar, so 175 gives 26 px.
		for (int k = 0; k < 4; k++) {
			int x;
			if (k % 2 == 0) {
				x = 8;
			} else {
				x = 64;
			}
			drawText(GameData.carStatNames[k], graphics,
					GameData.highlightColor, x, y);
			graphics.setColor(0xffffff);
			graphics.fillRect(x, y + lineHeight, 54, 6);
			graphics.setColor(0xffff00);
			graphics.fillRect(x, y + lineHeight + 1, barValues[k] * 52 / 350, 4);
			if (k == 1) {
				y += lineHeight + 6;
			}
		}
		drawBigNumber(graphics, 83, 150, coins);
		drawTitle(graphics);
	}

	private void updateCarList() {
		if (leftSoftText != GameData.confirmLabel) {
			leftSoftText = GameData.confirmLabel;
		}
		if (rightSoftText != GameData.menuLabel) {
			rightSoftText = GameData.backLabel;
		}
		checkPointer();

		// Confirm is either the left soft key or fire. All other keys are handled only when
		// neither of those is pressed.
		if ((keyState & 0x80) != 0x80 && (keyState & 0x10) != 0x10) {
			if ((keyState & 0x100) == 0x100) {
				transitionFlag = 1;
				changeScreen(GameData.SCREEN_TITLE);
			} else if ((keyState & 1) == 1) {
				byte previous = listCursor;
				listCursor--;
				if (listCursor < 0) {
					listCursor = 0;
				}
				// The list scrolls so the cursor stays in view. A change of cursor retargets the
				// bars to the new car and restarts their animation.
				if (listCursor < listScroll) {
					listScroll = listCursor;
				}
				if (previous != listCursor) {
					for (int k = 0; k < barTargets.length; k++) {
						barTargets[k] = GameData.carLevelStats[unlockedIdx[listCursor]][k];
					}
					barAnim = 0;
				}
			} else if ((keyState & 2) == 2) {
				byte previous = listCursor;
				listCursor++;
				if (listCursor >= unlockedIdx.length) {
					listCursor = (byte) (unlockedIdx.length - 1);
				}
				if (listCursor >= listScroll + visibleRows) {
					listScroll++;
				}
				if (previous != listCursor) {
					for (int k = 0; k < barTargets.length; k++) {
						barTargets[k] = GameData.carLevelStats[unlockedIdx[listCursor]][k];
					}
					barAnim = 0;
				}
			}
		} else if (unlocked[unlockedIdx[listCursor]]) {
			openDialog(15, GameData.alreadyOwnedText);
		} else if (addCoins(-GameData.priceThresholds[unlockedIdx[listCursor]])) {
			addCoins(GameData.priceThresholds[unlockedIdx[listCursor]]);
			openDialog(22, GameData.purchaseConfirmText);
		} else {
			openDialog(15, GameData.notEnoughCoinsText);
		}

		// barAnim rises once per tick for each bar still moving and is passed, together with 20,
		// to interpolate.
		for (int k = 0; k < barTargets.length; k++) {
			if (barValues[k] != barTargets[k]) {
				barAnim++;
				barValues[k] = interpolate(barValues[k], barTargets[k],
						20, barAnim);
			}
		}
		tickScroll();
		frameTick++;
		frameTick %= 3;
		// Keys are cleared at the end of the tick so each press acts only once.
		keyState = 0;
	}

	private void addOwnedCar(byte id) {
		// A type that is already owned is ignored, so unlocking it twice does not add a second
		// entry.
		for (int i = 0; i < ownedCars.length; i++) {
			if (ownedCars[i] == id) {
				return;
			}
		}
		// Grows the parallel arrays by one. Existing upgrade rows keep their indexes, and the new
		// car gets a row of four zeros at the end, matching its id's position in ownedCars.
		carCount++;
		byte[][] newUpgrades = new byte[carCount][4];
		System.arraycopy(carUpgrades, 0, newUpgrades, 0, carUpgrades.length);
		for (int i = 0; i < carUpgrades.length; i++) {
			System.arraycopy(carUpgrades[i], 0, newUpgrades[i], 0,
					carUpgrades[i].length);
		}
		for (int i = 0; i < 4; i++) {
			newUpgrades[carUpgrades.length][i] = 0;
		}
		carUpgrades = newUpgrades;

		byte[] newOwned = new byte[carCount];
		System.arraycopy(ownedCars, 0, newOwned, 0, ownedCars.length);
		newOwned[carCount - 1] = id;
		ownedCars = newOwned;
	}

	private void drawUpgrade() {
		graphics.setColor(0x0b54bc);
		graphics.fillRect(0, 0, 128, 160);
		drawText(GameData.carNames[ownedCars[garageCar]], graphics, 0xff0000,
				(128 - font.stringWidth(GameData.carNames[ownedCars[garageCar]])) >> 1,
				25);
		if (carCount > 1) {
			drawClippedImage(graphics, buttonImage,
					GameData.spriteRegionsC[2][0],
					GameData.spriteRegionsC[2][1],
					GameData.spriteRegionsC[2][2],
					GameData.spriteRegionsC[2][3], 10
							- GameData.spriteRegionsC[2][2] - blinkPhase,
					35);
			drawClippedImage(graphics, buttonImage,
					GameData.spriteRegionsC[3][0],
					GameData.spriteRegionsC[3][1],
					GameData.spriteRegionsC[3][2],
					GameData.spriteRegionsC[3][3], 118 + blinkPhase, 35);
		}
		int y = 25 + (lineHeight + 20);
		if (garageRow > 0) {
			drawClippedImage(graphics, buttonImage,
					GameData.spriteRegionsC[0][0],
					GameData.spriteRegionsC[0][1],
					GameData.spriteRegionsC[0][2],
					GameData.spriteRegionsC[0][3], (128
							- GameData.spriteRegionsC[0][2]) >> 1, y - 10);
		}
		if (garageRow < 2) {
			drawClippedImage(graphics, buttonImage,
					GameData.spriteRegionsC[1][0],
					GameData.spriteRegionsC[1][1],
					GameData.spriteRegionsC[1][2],
					GameData.spriteRegionsC[1][3], (128
							- GameData.spriteRegionsC[0][2]) >> 1, y + (charSpacing << 1) + 40);
		}
		// Draws the two stat rows starting at garageRow. Each bar is the base stat plus 5 per
		// bought level on a 350 scale over 58 px. For example, base 100 with 2 levels gives 110 *
		// 58 / 350 = 18 px, and the next level's preview gives 115 * 58 / 350 = 19 px.
		for (int i = garageRow; i < garageRow + 2; i++) {
			drawText(GameData.carStatNames[i], graphics,
					GameData.highlightColor, 10, y);
			graphics.setColor(0xffffff);
			graphics.fillRect(63, y + 2, 60, 10);
			if (carUpgrades[garageCar][i] != GameData.carUpgradeLevels[ownedCars[garageCar]][i]) {
				// preview of the next upgrade level
				graphics.setColor(0xffff00);
				graphics.fillRect(64, y + 3,
						(GameData.carLevelStats[ownedCars[garageCar]][i]
								+ 5 * (carUpgrades[garageCar][i] + 1)) * 58 / 350,
						8);
			}
			graphics.setColor(0xff00ff);
			graphics.fillRect(64, y + 3,
					(GameData.carLevelStats[ownedCars[garageCar]][i]
							+ 5 * carUpgrades[garageCar][i]) * 58 / 350, 8);
			y += charSpacing;
			// One pip per available level: filled for bought levels and empty for the rest. On the
			// selected row, the next level also gets a marker and the car's upgrade price.
			for (int k = 0; k < GameData.carUpgradeLevels[ownedCars[garageCar]][i]; k++) {
				if (k < carUpgrades[garageCar][i]) {
					drawClippedImage(graphics, selectImage,
							GameData.spriteRegionsA[1][0],
							GameData.spriteRegionsA[1][1],
							GameData.spriteRegionsA[1][2],
							GameData.spriteRegionsA[1][3], 10
									+ k * GameData.spriteRegionsA[1][2], y);
				} else {
					drawClippedImage(graphics, selectImage,
							GameData.spriteRegionsA[2][0],
							GameData.spriteRegionsA[2][1],
							GameData.spriteRegionsA[2][2],
							GameData.spriteRegionsA[2][3], 10
									+ k * GameData.spriteRegionsA[1][2], y);
				}
				if (k == carUpgrades[garageCar][i] && garageCursor == i) {
					drawBigNumber(graphics, 100, y, GameData.carPrices[ownedCars[garageCar]]);
					drawClippedImage(graphics, selectImage,
							GameData.spriteRegionsA[0][0],
							GameData.spriteRegionsA[0][1],
							GameData.spriteRegionsA[0][2],
							GameData.spriteRegionsA[0][3], 10
									+ k * GameData.spriteRegionsA[1][2], y);
				}
			}
			// When the selected stat is fully upgraded, the max-level text is drawn above its row.
			if (i == garageCursor
					&& carUpgrades[garageCar][garageCursor] == GameData.carUpgradeLevels[ownedCars[garageCar]][garageCursor]) {
				drawText(GameData.maxLevelText, graphics,
						GameData.highlightColor, 128 - font
								.stringWidth(GameData.maxLevelText), y - 14 - 15);
			}
			y += 20;
		}
		drawBigNumber(graphics, 68, 150, coins);
		drawTitle(graphics);
	}

	private void drawRace() {
		if (track == null) {
			return;
		}
		track.render(graphics, 64, 160);
		// While any dialog other than the pause menu is open, only the road is drawn. The pause
		// menu keeps the cars and HUD visible.
		if ((dialogFlags & DIALOG_OPEN) == DIALOG_OPEN && dialogType != 21) {
			return;
		}
		// Road slices are walked from far (10) to near (0), so nearer cars overdraw farther ones.
		// A car is drawn at the slice whose wrapped segment index matches its own.
		for (int i = 10; i >= 0; i--) {
			int target = track.wrapIndex(i + track.startIndex);
			for (int j = 0; j < cars.length; j++) {
				if (cars[j].segment == target) {
					// Opponents are placed relative to the player. Their lateral offset is scaled
					// by the slice scale over the road width, and the player's own offset is
					// subtracted, so the player stays at x 64.
					int xShift = track.getScale(i)
							* cars[j].getXOffset() / RoadRenderer.roadWidth;
					if (j == 0) {
						// The player is always drawn at x 64, raised by shakeX and shakeVel.
						cars[j].draw(graphics, 64, 160 - track.screenPoints[i][1]
								- shakeX - shakeVel, 0, bgImage,
								carImages[cars[j].type], speedImage);
					} else {
						cars[j].draw(graphics,
								64 + track.screenPoints[i][0] + xShift - cars[0].getXOffset(),
								160 - track.screenPoints[i][1], i,
								bgImage, carImages[cars[j].type], speedImage);
					}
				}
			}
		}
		track.renderPole(graphics, 64, 160);
		drawClippedImage(graphics, hudImage, GameData.spriteRegionsB[0][0],
				GameData.spriteRegionsB[0][1], GameData.spriteRegionsB[0][2],
				GameData.spriteRegionsB[0][3], 0, 0);
		int x = 0 + GameData.spriteRegionsB[0][2];
		// The lap display is clamped to 1..lapCount. Lap 0, before the first line crossing, shows
		// 1, and any lap past the last shows lapCount.
		byte lap = cars[0].getLap();
		if (cars[0].getLap() == 0) {
			lap = 1;
		}
		if (cars[0].getLap() > RoadRenderer.lapCount) {
			lap = RoadRenderer.lapCount;
		}
		// The lap counter is built from regions whose figure for value n sits at index n + 3. Lap
		// 2 of 3 therefore uses regions 5 and 6.
		drawClippedImage(graphics, hudImage, GameData.spriteRegionsB[lap + 3][0],
				GameData.spriteRegionsB[lap + 3][1],
				GameData.spriteRegionsB[lap + 3][2],
				GameData.spriteRegionsB[lap + 3][3], x, 0);
		x += GameData.spriteRegionsB[lap + 3][2];
		drawClippedImage(graphics, hudImage, GameData.spriteRegionsB[3][0],
				GameData.spriteRegionsB[3][1], GameData.spriteRegionsB[3][2],
				GameData.spriteRegionsB[3][3], x, 0);
		x += GameData.spriteRegionsB[3][2];
		drawClippedImage(graphics, hudImage,
				GameData.spriteRegionsB[RoadRenderer.lapCount + 3][0],
				GameData.spriteRegionsB[RoadRenderer.lapCount + 3][1],
				GameData.spriteRegionsB[RoadRenderer.lapCount + 3][2],
				GameData.spriteRegionsB[RoadRenderer.lapCount + 3][3], x, 0);
		x += GameData.spriteRegionsB[RoadRenderer.lapCount + 3][2];
		drawClippedImage(graphics, hudImage, GameData.spriteRegionsB[1][0],
				GameData.spriteRegionsB[1][1], GameData.spriteRegionsB[1][2],
				GameData.spriteRegionsB[1][3], x, 0);
		drawClippedImage(graphics, hudImage,
				GameData.spriteRegionsB[0][0],
				GameData.spriteRegionsB[0][1],
				GameData.spriteRegionsB[0][2],
				GameData.spriteRegionsB[0][3], 0, 15);
		drawClippedImage(graphics, hudImage,
				GameData.spriteRegionsB[cars[0].tint + 3][0],
				GameData.spriteRegionsB[cars[0].tint + 3][1],
				GameData.spriteRegionsB[cars[0].tint + 3][2],
				GameData.spriteRegionsB[cars[0].tint + 3][3],
				0 + GameData.spriteRegionsB[0][2], 15);
		drawClippedImage(graphics, hudImage, GameData.spriteRegionsB[2][0],
				GameData.spriteRegionsB[2][1],
				GameData.spriteRegionsB[2][2],
				GameData.spriteRegionsB[2][3],
				0 + GameData.spriteRegionsB[0][2] + GameData.spriteRegionsB[cars[0].tint + 3][2], 15);
		drawLapTime(graphics, 0, 30, cars[0].getRaceTime());

		// The boost score, 0 to 100, fills a 50 px bar. A score of 60 gives 30 px.
		int width = 50 * cars[0].getScore() / 100;
		graphics.setColor(GameData.colorValues[colorIndex]);
		graphics.fillRoundRect(0, 130, width, 10, 10, 10);
		graphics.setColor(0x000000);
		graphics.drawRoundRect(0, 130, 50, 10, 10, 10);

		drawSmallNumber(graphics, 20, 122, cars[0].speed);
		// The gauge image holds two frames stacked vertically. boostFrame 0 or 1 picks one half,
		// and frame 2 draws nothing, so the gauge blinks. Level 2 draws it through
		// drawFlippedRegion instead.
		if (boostTimer != 0 && boostFrame != 2 && boostLevel == 1) {
			drawClippedImage(graphics, gaugeImage, 0,
					boostFrame * (gaugeImage.getHeight() >> 1),
					gaugeImage.getWidth(), gaugeImage.getHeight() >> 1,
					(128 - gaugeImage.getWidth()) >> 1,
					(160 - gaugeImage.getHeight()) >> 1);
		} else if (boostTimer != 0 && boostFrame != 2 && boostLevel == 2) {
			drawFlippedRegion(graphics, gaugeImage, 0,
					boostFrame * (gaugeImage.getHeight() >> 1),
					gaugeImage.getWidth(), gaugeImage.getHeight() >> 1,
					(128 - gaugeImage.getWidth()) >> 1,
					(160 - gaugeImage.getHeight()) >> 1, 2);
		}
		// the first half holds the timers, the second half the perk indexes
		for (int i = 0; i < flashTimers.length / 2; i++) {
			if (flashTimers[i] != -1) {
				// A timer above 61 shows its text at x 0, but only on even values. At 61 or below
				// the text slides in from the left at x = timer - 61, so a timer of 6 gives x -55.
				// Timers grow by 5 per tick.
				if (flashTimers[i] > 61 && flashTimers[i] % 2 == 0) {
					drawText(GameData.perkNames[flashTimers[i + 3]], graphics, 0xff0000, 0, 100);
				} else if (flashTimers[i] <= 61) {
					drawText(GameData.perkNames[flashTimers[i + 3]], graphics, 0xff0000,
							flashTimers[i] - 61, 100);
				}
			}
		}
		if (cars[0].getScore() == 100 && blinkOn) {
			drawShadowText(GameData.boostReadyText, (128 - font
					.stringWidth(GameData.boostReadyText)) >> 1,
					140 - lineHeight);
		}
		// count is 3 minus the whole seconds since raceStart, floored at -1. At 1.5 s it is 2, at
		// 3.2 s it is 0, and after 4 s it is -1, which also shows label 0. The race itself starts
		// at 4 s.
		if (raceState == 1 && raceStart != 0L) {
			int count;
			if ((count = 3 - (int) ((System.currentTimeMillis() - raceStart) / 1000L)) < -1) {
				count = -1;
			}
			if (count == -1) {
				drawShadowText(GameData.countdownLabels[0], (128 - font
						.stringWidth(GameData.countdownLabels[0])) >> 1,
						(160 - lineHeight) >> 1);
			} else {
				drawShadowText(GameData.countdownLabels[count], (128 - font
						.stringWidth(GameData.countdownLabels[count])) >> 1,
						(160 - lineHeight) >> 1);
			}
		}
		// The place banner: a fixed region on the left, the place figure at index 3 + highlightCar
		// in the centre, and another region on the right, all vertically centred.
		if (highlightCar != -1) {
			int y = (160 - GameData.spriteRegionsB[0][3]) >> 1;
			drawClippedImage(graphics, hudImage, GameData.spriteRegionsB[0][0],
					GameData.spriteRegionsB[0][1], GameData.spriteRegionsB[0][2],
					GameData.spriteRegionsB[0][3], 64
							- GameData.spriteRegionsB[3 + highlightCar][2] / 2
							- GameData.spriteRegionsB[0][2], y);
			drawClippedImage(graphics, hudImage,
					GameData.spriteRegionsB[3 + highlightCar][0],
					GameData.spriteRegionsB[3 + highlightCar][1],
					GameData.spriteRegionsB[3 + highlightCar][2],
					GameData.spriteRegionsB[3 + highlightCar][3],
					(128 - GameData.spriteRegionsB[3 + highlightCar][2]) >> 1, y);
			drawClippedImage(graphics, hudImage, GameData.spriteRegionsB[1][0],
					GameData.spriteRegionsB[1][1], GameData.spriteRegionsB[1][2],
					GameData.spriteRegionsB[1][3],
					(128 + GameData.spriteRegionsB[3 + highlightCar][2]) >> 1, y);
		}
	}

	public final void finishRace() {
		// Marks the race finished and opens the results dialog. blinkCount -1 tells the next
		// updateFrame tick to start the lap reveal.
		raceState = 2;
		blinkCount = -1;
		openDialog(16, null);
	}

	/**
	 * Pays out or offers a retry after a race. In story mode the player's place (tint) must be at
	 * or better than trackLayouts[storyStage][9]; a win pays rewardRanges[..][1] and moves
	 * storyStage to the next stage. In other modes only places 1 to 3 can pay.
	 */
	private void claimPrize() {
		if (modeIndex == 1) {
			if (cars[0].tint <= GameData.trackLayouts[storyStage][9]) {
				prize = GameData.rewardRanges[storyStage][1];
				prizeStep = prize / 5;
				storyStage++;
				openDialog(20, GameData.rewardLabel + prize + GameData.coinLabel);
				return;
			}
			openDialog(25, GameData.taskResultTexts[1] + GameData.retryPrompts[0]);
			return;
		}
		prize = 0;
		if (cars[0].tint < 4) {
			// placeRewards is indexed by opponent count - 1 (cars.length - 2) and by column (place
			// - 1) * 2 + 1. For example, 2nd place among 5 cars reads row 3, column 3.
			prize = GameData.placeRewards[cars.length - 2][(cars[0].tint - 1 << 1) + 1];
		}
		// With no prize, the reward dialog is skipped and the results menu opens directly.
		if (prize == 0) {
			openDialog(24, null);
			return;
		}
		// updateFrame pays the prize out in fifths, so a 1000-coin prize adds 200 per tick.
		prizeStep = prize / 5;
		openDialog(20, GameData.rewardLabel + prize + GameData.coinLabel);
	}

	private void drawSettings() {
		graphics.setColor(0x0b54bc);
		graphics.fillRect(0, 0, 128, 160);
		int y = 25;
		// Three rows 30 px apart. Labels are right-aligned against x 62, values are drawn at x 62
		// or as digits ending at x 96, and the selected row gets a red rounded box.
		for (int k = 0; k < 3; k++) {
			drawText(GameData.infoLabels[k], graphics, 0xff0000, 64
					- font.stringWidth(GameData.infoLabels[k]) - 2, y);
			if (k == 0) {
				drawText(GameData.trackNames[trackSetting], graphics, 0xff0000, 62,
						y);
			} else if (k == 1) {
				drawSmallNumber(graphics, 96, y + 2 + lineHeight - 13, opponentSetting);
			} else {
				drawSmallNumber(graphics, 96, y + 2 + lineHeight - 13, RoadRenderer.lapCount);
			}
			if (k == settingsCursor) {
				graphics.setColor(0xff0000);
				graphics.drawRoundRect(3, y - 2, 122, lineHeight + 4, 10, 10);
			}
			y += 30;
		}
		drawTitle(graphics);
	}

	private void checkPointer() {
		// Each hit area is the size of the first soft-key sprite, anchored at the bottom-left or
		// bottom-right corner.
		int y = 159 - GameData.spriteRegionsJ[0][3];
		int x = 128 - GameData.spriteRegionsJ[0][2];
		if (pointerEnabled && pointerDown) {
			// a tap on a soft key label acts like the soft key
			if (leftSoftText != null
					&& isInside(pointerPos[0], pointerPos[1], 0, y,
							GameData.spriteRegionsJ[0][2], GameData.spriteRegionsJ[0][3])) {
				keyState |= 0x80;
			} else if (rightSoftText != null
					&& isInside(pointerPos[0], pointerPos[1], x, y,
							GameData.spriteRegionsJ[0][2], GameData.spriteRegionsJ[0][3])) {
				keyState |= 0x100;
			}
			pointerDown = false;
		}
	}

	private void drawCarSelect() {
		graphics.setColor(0x0b54bc);
		graphics.fillRect(0, 0, 128, 160);
		drawText(GameData.carNames[carCursor], graphics, 0xff0000, (128 - font
				.stringWidth(GameData.carNames[carCursor])) >> 1, 35);
		if (carCount > 1) {
			drawClippedImage(graphics, buttonImage,
					GameData.spriteRegionsC[2][0],
					GameData.spriteRegionsC[2][1],
					GameData.spriteRegionsC[2][2],
					GameData.spriteRegionsC[2][3], 10
							- GameData.spriteRegionsC[2][2], 35);
			drawClippedImage(graphics, buttonImage,
					GameData.spriteRegionsC[3][0],
					GameData.spriteRegionsC[3][1],
					GameData.spriteRegionsC[3][2],
					GameData.spriteRegionsC[3][3], 118, 35);
		}
		int y = 35 + (lineHeight + 2);
		// Bars are drawn from barValues on the same 350 scale over 58 px as the upgrade screen.
		for (int i = 0; i < 4; i++) {
			drawText(GameData.carStatNames[i], graphics,
					GameData.highlightColor, 10, y);
			graphics.setColor(0xffffff);
			graphics.fillRect(64, y, 60, 12);
			graphics.setColor(0xffff00);
			graphics.fillRect(65, y + 1, barValues[i] * 58 / 350, 10);
			y += lineHeight;
		}
		drawTitle(graphics);
	}

	private void updateCarSelect() {
		byte[] upgrades = null;
		if (leftSoftText != GameData.confirmLabel) {
			leftSoftText = GameData.confirmLabel;
		}
		if (rightSoftText != GameData.backLabel) {
			rightSoftText = GameData.backLabel;
		}

		if ((keyState & 0x80) != 0x80 && (keyState & 0x10) != 0x10) {
			if ((keyState & 0x100) == 0x100) {
				changeScreen(GameData.SCREEN_CHARACTER_SELECT);
			} else if ((keyState & 1) != 1) {
				if ((keyState & 4) == 4) {
					byte previous = carCursor;
					// With more than one car, the cursor steps to the next unlocked type, wrapping
					// over types 0 to 7 and skipping locked ones.
					if (carCount > 1) {
						do {
							carCursor--;
							if (carCursor < 0) {
								carCursor = 7;
							}
						} while (!unlocked[carCursor]);
					}
					if (previous != carCursor) {
						// Targets include the upgrades of the matching owned entry: the base stat
						// plus 5 per level.
						for (int i = 0; i < carCount; i++) {
							if (ownedCars[i] == carCursor) {
								upgrades = carUpgrades[i];
							}
						}
						for (int i = 0; i < 4; i++) {
							barTargets[i] = GameData.carLevelStats[carCursor][i]
									+ 5 * upgrades[i];
						}
						barAnim = 0;
					}
				} else if ((keyState & 8) == 8) {
					byte previous = carCursor;
					if (carCount > 1) {
						do {
							carCursor++;
							if (carCursor > 7) {
								carCursor = 0;
							}
						} while (!unlocked[carCursor]);
					}
					if (previous != carCursor) {
						for (int i = 0; i < carCount; i++) {
							if (ownedCars[i] == carCursor) {
								upgrades = carUpgrades[i];
							}
						}
						for (int i = 0; i < 4; i++) {
							barTargets[i] = GameData.carLevelStats[carCursor][i]
									+ 5 * upgrades[i];
						}
						barAnim = 0;
					}
				}
			}
		} else if (modeIndex == 0) {
			changeScreen(GameData.SCREEN_SETTINGS);
		} else {
			selectedCar = carCursor;
			changeScreen(GameData.SCREEN_STORY_BRIEF);
		}
		for (int i = 0; i < 4; i++) {
			if (barValues[i] != barTargets[i]) {
				barAnim++;
				barValues[i] = interpolate(barValues[i], barTargets[i], 20,
						barAnim);
			}
		}
		tickScroll();
		frameTick++;
		frameTick %= 3;
		keyState = 0;
	}

	private void changeScreen(int newScreen) {
		// Resets shared state first, then switches to the loading screen so the bar shows while
		// the old assets are dropped.
		boostTimer = 0;
		stateTimer = 0;
		boostLevel = 0;
		if (leftSoftText != null) {
			leftSoftText = null;
		}
		if (rightSoftText != null) {
			rightSoftText = null;
		}
		// pendingScreen stays -1 until all loading is done. This stops the loading branch of
		// updateFrame from switching early, even if the bar reaches 100 during the many
		// updateFrame calls below.
		pendingScreen = -1;
		loadProgress = 0;
		System.gc();
		clearTransformedCache();
		screen = GameData.SCREEN_LOADING;
		updateFrame();
		flashPhase = 0;
		dialogFlags = 0;

		// Drops the race objects and most images, calling System.gc between steps so memory is
		// freed before the next screen builds its own.
		cars = null;
		track = null;
		initPngHeader();
		System.gc();
		releaseImage(digitImage);
		digitImage = null;
		titleImage = null;
		lastImage = null;
		logoImage = null;
		releaseImage(selectImage);
		selectImage = null;
		releaseImage(gaugeImage);
		gaugeImage = null;
		releaseImage(bigDigitImage);
		bigDigitImage = null;
		releaseImage(hudImage);
		hudImage = null;
		System.gc();
		for (int p = 0; p < frameImages.length; p++) {
			releaseImage(frameImages[p]);
			frameImages[p] = null;
		}
		System.gc();
		releaseImage(roadImage);
		roadImage = null;
		System.gc();
		bgImage = null;
		releaseImage(bgImage);
		for (int p = 0; p < carImages.length; p++) {
			releaseImage(carImages[p]);
			carImages[p] = null;
		}
		releaseImage(speedImage);
		speedImage = null;
		releaseImage(bestLapImage);
		bestLapImage = null;
		System.gc();
		// From here on, each updateFrame call runs the loading branch while the canvas is shown:
		// it adds 5 to loadProgress and repaints the bar.
		updateFrame();

		if (newScreen == GameData.SCREEN_TITLE) {
			cars = null;
			track = null;
			System.gc();
			updateFrame();
			buttonImage = buildImage(30);
			updateFrame();
			// listItems has room for two pages, so GameData.controlHelp must not hold more than
			// two entries.
			listItems = new String[2][];
			for (int i = 0; i < GameData.controlHelp.length; i++) {
				listItems[i] = wrapText(GameData.controlHelp[i]);
			}
			updateFrame();
			softKeyImage = buildImage(9);
			updateFrame();
			// unlocked must exist before loadSaveData runs, because loadSaveData fills it entry by
			// entry.
			unlocked = new boolean[GameData.carLevelStats.length];
			loadSaveData();
			updateFrame();
			titleImage = loadImage("/title.png");
			updateFrame();
			trackSel = 0;
			updateFrame();
			bigDigitImage = buildImage(17);
			updateFrame();
			digitImage = buildImage(29);
			updateFrame();
			if (menuTexts == null) {
				menuTexts = wrapText(GameData.copyrightText);
				visibleItems = (byte) (88 / lineHeight);
				itemCount = (byte) menuTexts.length;
			}
			lastImage = loadImage("/last.png");
			scrollOffset = 0;
			screenOrder = new byte[11];
			// Records are read once per run. All slots start empty, then record 1 of the ranking
			// store, if present, is read as 6 x 5 pairs of int time and UTF name, the layout
			// saveRecords writes. Any failure keeps the remaining defaults and closes the store.
			if (records == null) {
				records = new int[6][5];
				recordNames = new String[6][5];
				for (int i = 0; i < records.length; i++) {
					for (int j = 0; j < records[i].length; j++) {
						records[i][j] = -1;
						recordNames[i][j] = "";
					}
				}
				try {
					rc = RecordStore.openRecordStore(GameData.rankKeyName,
							true);
					if (rc.getNumRecords() > 0) {
						byte[] data = rc.getRecord(1);
						DataInputStream dis = new DataInputStream(
								new ByteArrayInputStream(data));
						for (int i = 0; i < records.length; i++) {
							for (int j = 0; j < records[i].length; j++) {
								records[i][j] = dis.readInt();
								recordNames[i][j] = dis.readUTF();
							}
						}
					}
					rc.closeRecordStore();
				} catch (Exception ex) {
					try {
						rc.closeRecordStore();
					} catch (Exception e) {
					}
				}
			}
			// Title menu order: positions 0 to 7 hold actions 0, 8, 1, 2, 3, 5, 6 and 7. Actions 4
			// and 10 cannot be reached from this list.
			screenCount = 8;
			screenOrder[2] = 1;
			screenOrder[1] = 8;
			screenOrder[0] = 0;
			screenOrder[3] = 2;
			screenOrder[4] = 3;
			screenOrder[5] = 5;
			screenOrder[6] = 6;
			screenOrder[7] = 7;
			scrollX = 128;
			scrollY = -26;
			stateTimer = 30;
			textY = 160;
			textTick = 0;
			// titleMenuIndex survives menu visits, so the title reopens on the last chosen entry.
			// Only the race screen resets it.
			setBanner(screenOrder[titleMenuIndex]);
			updateFrame();
		} else if (newScreen != GameData.SCREEN_MORE_GAMES) {
			if (newScreen == GameData.SCREEN_SHOP) {
				buildUnlockList();
				updateFrame();
				bigDigitImage = buildImage(17);
				updateFrame();
				listCursor = 0;
				for (int i = 0; i < barValues.length; i++) {
					barValues[i] = 0;
					// Bars start empty and grow toward the stats of the first car on sale.
					barTargets[i] = GameData.carLevelStats[unlockedIdx[0]][i];
				}
				barAnim = 0;
				updateFrame();
				listScroll = 0;
				scrollX = 128;
				scrollY = -26;
				stateTimer = 0;
				bannerId = 9;
				updateFrame();
			} else if (newScreen == GameData.SCREEN_UPGRADE) {
				updateFrame();
				bigDigitImage = buildImage(17);
				updateFrame();
				updateFrame();
				selectImage = buildImage(26);
				scrollX = 128;
				scrollY = -26;
				updateFrame();
				stateTimer = 0;
				bannerId = 10;
				garageCar = 0;
				garageCursor = 0;
				// Puts the cursor on the first stat that can still be upgraded. If every stat is
				// maxed the cursor ends at 4, which the purchase branch checks for.
				for (int i = 0; i < 4 && GameData.carUpgradeLevels[garageCar][i] == carUpgrades[garageCar][i]; i++) {
					garageCursor++;
				}
				garageRow = 0;
			} else if (newScreen == GameData.SCREEN_RACE) {
				startTime = 0L;
				track = null;
				titleMenuIndex = 0;
				updateFrame();
				digitImage = buildImage(29);
				updateFrame();
				// Story races always run 3 laps on theme storyTracks[storyStage] % 6. Free races
				// use the settings screen values, with carCursor as the player's car type.
				if (modeIndex == 1) {
					// The cars are built before the RoadRenderer, whose constructor takes cars[0].
					// They are initialised and placed on the grid only after track.loadMap,
					// because layoutCars reads the track.
					RoadRenderer.lapCount = 3;
					roadImage = buildImage(11 + GameData.storyTracks[storyStage] % 6);
					setupStoryRace(storyStage);
					track = new RoadRenderer((byte) (GameData.storyTracks[storyStage] % 6), storyStage,
							cars[0], roadImage);
					track.loadMap();
					updateFrame();
					characterCursor = 0;
					raceState = 1;
				} else {
					roadImage = buildImage(11 + trackSetting);
					setupRace(opponentSetting, carCursor, characterCursor);
					track = new RoadRenderer(trackSetting, trackSetting,
							cars[0], roadImage);
					track.loadMap();
					updateFrame();
					characterCursor = 0;
					raceState = 1;
				}
				raceStart = 0L;
				pauseTime = 0L;
				highlightCar = -1;
				speedImage = buildImage(31);
				updateFrame();
				hudImage = buildImage(10);
				updateFrame();
				bestLapImage = buildImage(27);
				updateFrame();
				bigDigitImage = buildImage(17);
				updateFrame();
				gaugeImage = buildImage(28);
				// All flash timers start unused (-1).
				for (int i = 0; i < flashTimers.length; i++) {
					flashTimers[i] = -1;
				}
				updateFrame();
				if (cars != null) {
					for (int i = cars.length - 1; i >= 0; i--) {
						cars[i].initState();
					}
					layoutCars();
				}
				updateFrame();
				// lapTimes is sized to the lap count chosen above.
				lapTimes = new int[RoadRenderer.lapCount];
			} else if (newScreen == GameData.SCREEN_CHARACTER_SELECT) {
				updateFrame();
				// Builds the eight portraits, updating the loading bar after each one.
				for (int i = 0; i < 8; i++) {
					frameImages[i] = buildImage(i + 1);
					updateFrame();
				}
				updateFrame();
				scrollX = 128;
				scrollY = -26;
				stateTimer = 0;
				bannerId = 11;
				startTime = 0L;
				tickerX = 30;
				// The description scroll starts at offset 30, and its height comes from
				// measureLines.
				tickerWidth = measureLines(GameData.characterDescriptions[0], GameData.descriptionArea[2]);
				characterCursor = 0;
				blinkOn = false;
				updateFrame();
			} else if (newScreen == GameData.SCREEN_SETTINGS) {
				updateFrame();
				settingsCursor = 0;
				digitImage = buildImage(29);
				updateFrame();
				// The settings screen opens with 3 laps, track 0 and 5 opponents every time.
				RoadRenderer.lapCount = 3;
				trackSetting = 0;
				opponentSetting = 5;
				blinkOn = false;
			} else if (newScreen == GameData.SCREEN_STORY_BRIEF) {
				cars = null;
				track = null;
				System.gc();
				updateFrame();
				updateFrame();
				updateFrame();
			} else if (newScreen == GameData.SCREEN_CAR_SELECT) {
				updateFrame();
				scrollX = 128;
				scrollY = -26;
				stateTimer = 0;
				bannerId = 12;
				carCursor = 0;
				updateFrame();
				barAnim = 0;
				updateFrame();
				for (int i = 0; i < barValues.length; i++) {
					barValues[i] = 0;
					// Bars target car type 0 with the first owned car's upgrades, because
					// carCursor starts at 0.
					barTargets[i] = GameData.carLevelStats[0][i] + 5 * carUpgrades[0][i];
				}
				updateFrame();
			} else if (newScreen == GameData.SCREEN_UNLOCK) {
				updateFrame();
			} else if (newScreen == GameData.SCREEN_STORY_END) {
				textY = 160;
				updateFrame();
				textTick = 0;
				updateFrame();
				dialogFlags = 0;
				updateFrame();
				// Estimates the ending's line count as length / (88 / charSpacing) + 1. With
				// charSpacing 12 that is 7 characters per line, so 50 characters make 8 lines.
				textLines = (short) ((GameData.stageIntros[9]
						+ GameData.characterNames[selectedCharacter]
						+ GameData.stageIntros[10]).length() / (88 / charSpacing) + 1);
			}
		}

		releasePngBuffer();
		// pendingScreen is set last, so the loading screen switches only after everything above
		// has loaded.
		pendingScreen = newScreen;
		keyState = 0;
	}

	public final void run() {
		// Fixed 100 ms tick. A tick that took 30 ms sleeps 70 ms, and one that took longer starts
		// the next tick at once. The loop never ends; the game leaves only through midlet.exit.
		while (true) {
			long start = System.currentTimeMillis();
			updateFrame();
			int elapsed = (int) (System.currentTimeMillis() - start);
			try {
				if (elapsed < 100) {
					Thread.sleep(100 - elapsed);
				}
			} catch (InterruptedException ex) {}
		}
	}

	private void updateFrame() {
		// The branch order sets precedence: a hidden canvas first, then the logo sequence, then
		// any dialog, and only then the current screen. An open dialog therefore freezes the
		// screen beneath it, including a running race.
		if (!active) {
			if ((keyState & 0x80) == 0x80) {
				active = true;
				// Resuming a race restarts its frame clock so the time spent hidden does not count
				// as one huge frameDelta.
				if (screen == GameData.SCREEN_RACE && raceState == 3) {
					startTime = 0L;
				}
			}
			keyState = 0;
		} else if (screen == 0) {
			// logo screen: show each logo for two seconds
			frameDelta = (int) (System.currentTimeMillis() - startTime);
			if (frameDelta > 2000) {
				startTime = System.currentTimeMillis();
				logoIndex++;
				if (!loadLogoImage()) {
					logoIndex = 0;
					keyState = 0;
					transitionFlag = 0;
					changeScreen(GameData.SCREEN_TITLE);
				}
			}
		} else if (dialogFlags != 0) {
			// The labelled block lets a dialog skip the rest of its input handling while still
			// running the LAP_REVEAL animation below.
			dialog: {
				if ((dialogFlags & DIALOG_OPEN) == DIALOG_OPEN) {
					// In the exit dialog, the left soft key goes to the exit screen and the right
					// soft key only closes the dialog.
					if (dialogType == 7) {
						if ((keyState & 0x80) == 0x80) {
							dialogFlags = 0;
							dialogType = 0;
							screen = GameData.SCREEN_EXIT_MORE;
						} else if ((keyState & 0x100) == 0x100) {
							dialogFlags ^= DIALOG_OPEN;
							dialogType = 0;
						}
						keyState = 0;
					} else {
						int optionCount = dialogLines == null ? 0 : dialogLines.length;
						// First tick of the results dialog: starts the lap reveal by setting
						// LAP_REVEAL and flashPhase bit 0.
						if (dialogType == 16 && blinkCount == -1) {
							if ((flashPhase & 1) == 1) {
								flashPhase ^= 1;
							}
							blinkCount = 0;
							blinkFrame = 0;
							dialogFlags |= LAP_REVEAL;
							flashPhase |= 1;
						}
						// Types 20, 16, 8, 5, 25 and 24 get no right label, which also makes the
						// right key do nothing below; the other types show back.
						if (rightSoftText != GameData.backLabel) {
							if (dialogType != 20 && dialogType != 16 && dialogType != 8
									&& dialogType != 5 && dialogType != 25 && dialogType != 24) {
								rightSoftText = GameData.backLabel;
							} else {
								rightSoftText = null;
							}
						}
						// The listed types get the confirm label. The others, such as 3, 6 and 15,
						// get none, so confirm is ignored for them.
						if (leftSoftText != GameData.confirmLabel) {
							if (dialogType != 7 && dialogType != 4 && dialogType != 10
									&& dialogType != 20 && dialogType != 21 && dialogType != 28
									&& dialogType != 16 && dialogType != 22 && dialogType != 12
									&& dialogType != 29 && dialogType != 27 && dialogType != 24
									&& dialogType != 8 && dialogType != 5 && dialogType != 25
									&& dialogType != 17) {
								leftSoftText = null;
							} else {
								leftSoftText = GameData.confirmLabel;
							}
						}
						// Pays out one step per tick and discards keys until the payout is done,
						// so confirm cannot skip it.
						if (dialogType == 20 && prize != 0) {
							// pay the prize out in steps
							addCoins(prize - prizeStep >= 0 ? prizeStep : prizeStep - prize);
							prize -= prizeStep;
							if (prize < 0) {
								prize = 0;
							}
							if (prize != 0) {
								keyState = 0;
							}
						}
						if ((keyState & 0x80) != 0x80 && (keyState & 0x10) != 0x10) {
							// The right soft key closes the dialog. The quit-match confirmation
							// goes back to the results menu instead.
							if ((keyState & 0x100) == 0x100) {
								if (rightSoftText == null) {
									keyState = 0;
									break dialog;
								}
								dialogFlags ^= DIALOG_OPEN;
								if (dialogType == 17) {
									openDialog(24, null);
								}
							} else if ((keyState & 4) == 4) {
								// Left and right switch help pages (wrapping between 0 and 1 and
								// scrolling back to the top) or ranking tracks (wrapping 0 to 5).
								if (dialogType == 3) {
									subMenu--;
									if (subMenu < 0) {
										subMenu = 1;
									}
									menuScroll = 0;
								} else if (dialogType == 5) {
									trackSel--;
									if (trackSel < 0) {
										trackSel = 5;
									}
								}
							} else if ((keyState & 1) == 1) {
								// Up and down move the option cursor with wrap-around when the
								// dialog has options, and scroll text dialogs, clamped at the top.
								if (optionCount != 0) {
									menuSel--;
									if (menuSel < 0) {
										menuSel = optionCount - 1;
									}
								}
								if (dialogType == 3) {
									menuScroll--;
									if (menuScroll < 0) {
										menuScroll = 0;
									}
								} else if (dialogType == 8) {
									menuScroll--;
									if (menuScroll < 0) {
										menuScroll = 0;
									}
								} else if (dialogType == 6) {
									scrollOffset--;
									if (scrollOffset < 0) {
										scrollOffset = 0;
									}
								}
							} else if ((keyState & 8) == 8) {
								if (dialogType == 3) {
									subMenu++;
									if (subMenu > 1) {
										subMenu = 0;
									}
									menuScroll = 0;
								} else if (dialogType == 5) {
									trackSel++;
									if (trackSel > 5) {
										trackSel = 0;
									}
								}
							} else if ((keyState & 2) == 2) {
								if (optionCount != 0) {
									menuSel++;
									if (menuSel >= optionCount) {
										menuSel = 0;
									}
								}
								if (dialogType == 3) {
									int visible = 112 / (lineHeight + 1);
									menuScroll++;
									// Clamps the scroll so the last page stays full. With
									// lineHeight 13, 8 lines fit, so 20 lines allow scrolling down
									// to 12.
									if (menuScroll + visible >= listItems[subMenu].length) {
										menuScroll = (byte) (listItems[subMenu].length - visible);
									}
									if (menuScroll < 0) {
										menuScroll = 0;
									}
								} else if (dialogType == 8) {
									int visible = 120 / (lineHeight + 1);
									menuScroll++;
									if (menuScroll + visible >= wrappedText.length) {
										menuScroll = (byte) (wrappedText.length - visible);
									}
									if (menuScroll < 0) {
										menuScroll = 0;
									}
								} else if (dialogType == 6) {
									scrollOffset++;
									if (scrollOffset + visibleItems >= itemCount) {
										scrollOffset = (byte) (itemCount - visibleItems);
									}
								}
							}
						} else {
							// Confirm with no left label is ignored. Otherwise the dialog is
							// closed first, and the branches below may open another dialog or
							// change screen.
							if (leftSoftText == null) {
								break dialog;
							}
							dialogFlags ^= DIALOG_OPEN;
							// In a race, closing help or choosing no in the quit confirmation
							// returns to the pause menu.
							if (screen == GameData.SCREEN_RACE
									&& (dialogType == 3 || dialogType == 28 && menuSel != 0)) {
								openDialog(21, null);
							}
							if (dialogType == 7) {
								if (menuSel == 0) {
									changeScreen(GameData.SCREEN_MORE_GAMES);
								}
							} else if (dialogType == 4) {
								switch (menuSel) {
								case 0:
									changeScreen(GameData.SCREEN_SHOP);
									break;
								case 1:
									changeScreen(GameData.SCREEN_UPGRADE);
									break;
								default:
									break;
								}
							} else if (dialogType == 10) {
								switch (menuSel) {
								case 0:
									changeScreen(GameData.SCREEN_RACE);
									break;
								case 1:
									midlet.exit();
									break;
								default:
									break;
								}
							} else if (dialogType == 20) {
								// Story mode saves after every stage; storyStage 8 means every
								// stage has been won. Mode 0 saves and shows the results menu. In
								// mode 2 only the dialog closes.
								if (modeIndex == 1) {
									saveProgress();
									if (storyStage == 8) {
										changeScreen(GameData.SCREEN_STORY_END);
									} else {
										changeScreen(GameData.SCREEN_STORY_BRIEF);
									}
								} else if (modeIndex != 2) {
									saveProgress();
									openDialog(24, null);
								}
							} else if (dialogType == 21) {
								if (menuSel == 1) {
									openDialog(3, null);
								} else if (menuSel == 2) {
									openDialog(28, null);
								}
							} else if (dialogType == 22) {
								// A confirmed purchase charges the price tested earlier, adds the
								// car with zero upgrades, marks it unlocked and saves.
								if (menuSel == 0) {
									addCoins(-GameData.priceThresholds[unlockedIdx[listCursor]]);
									addOwnedCar(unlockedIdx[listCursor]);
									unlocked[unlockedIdx[listCursor]] = true;
									saveProgress();
									openDialog(15, GameData.purchaseSuccessText);
								}
							} else if (dialogType == 24) {
								switch (menuSel) {
								case 0:
									startRace();
									break;
								case 1:
									changeScreen(GameData.SCREEN_CHARACTER_SELECT);
									break;
								case 2:
									transitionFlag = 1;
									openDialog(17, GameData.confirmExitMatchText);
									break;
								default:
									break;
								}
							} else if (dialogType == 25) {
								if (menuSel == 0) {
									startRace();
								} else {
									transitionFlag = 1;
									changeScreen(GameData.SCREEN_TITLE);
								}
							} else if (dialogType == 5) {
								if (screen == GameData.SCREEN_RACE) {
									claimPrize();
								} else {
									dialogFlags = 0;
								}
							} else if (dialogType == 27) {
								if (menuSel == 0) {
									transitionFlag = 1;
									changeScreen(GameData.SCREEN_TITLE);
								}
							} else if (dialogType == 28) {
								if (menuSel == 0) {
									if (modeIndex == 0) {
										transitionFlag = 1;
										changeScreen(GameData.SCREEN_TITLE);
									} else {
										transitionFlag = 1;
										changeScreen(GameData.SCREEN_TITLE);
									}
								}
							} else if (dialogType == 29) {
								if (menuSel == 0) {
									storyStage = 0;
									selectedCharacter = 0;
									selectedCar = 0;
									saveProgress();
									dialogFlags = 0;
									textLines = (short) (GameData.stageIntros[0].length() / (88 / charSpacing) + 1);
									screen = GameData.SCREEN_INTRO;
								}
							} else if (dialogType == 16) {
								// A new record switches the display to a name form showing the
								// best lap. commandAction handles the name and returns to the
								// canvas. Without a record, the prize is paid straight away.
								if (newRecord) {
									int lapTime = lapTimes[bestLapIndex];
									if (nameForm == null) {
										nameForm = new Form(GameData.rankingLabel);
										nameField = new TextField("", "", 100, TextField.ANY);
										nameForm.setCommandListener(this);
										okCommand = new Command(GameData.confirmLabel, Command.OK, 0);
									} else {
										for (int i = nameForm.size() - 1; i >= 0; i--) {
											nameForm.delete(i);
										}
									}
									nameField.setString("");
									nameForm.append("\u6240\u7528\u65f6\u95f4:");
									// Formats hundredths of a second as mm:ss:cc, so 12345 gives
									// 02:03:45.
									String timeText = "" + lapTime / 6000 / 10 + lapTime / 6000 % 10
											+ ":" + lapTime % 6000 / 100 / 10 + lapTime % 6000 / 100 % 10
											+ ":" + lapTime % 100 / 10 + lapTime % 10;
									nameForm.append(timeText);
									nameForm.append("\u59d3\u540d:(\u4e0d\u8d85\u8fc72\u4e2a\u5b57)");
									nameForm.append(nameField);
									nameForm.addCommand(okCommand);
									display.setCurrent(nameForm);
									repaint();
								} else {
									claimPrize();
								}
							} else if (dialogType == 12) {
								// Continue: a new player sees the intro first and the flag is
								// saved, a player at stage 0 picks a character, and anyone else
								// goes to the next stage's brief. The other option asks before
								// resetting the story.
								if (menuSel == 0) {
									if (tutorialDone && storyStage == 0) {
										changeScreen(GameData.SCREEN_CHARACTER_SELECT);
									} else if (!tutorialDone) {
										tutorialDone = true;
										saveProgress();
										textLines = (short) (GameData.stageIntros[0].length() / (88 / charSpacing) + 1);
										screen = GameData.SCREEN_INTRO;
									} else {
										changeScreen(GameData.SCREEN_STORY_BRIEF);
									}
								} else {
									openDialog(29, null);
								}
							} else if (dialogType == 8) {
								if (levelIndex > 0 && levelIndex < 9) {
									changeScreen(GameData.SCREEN_RACE);
								}
							} else if (dialogType == 17) {
								if (menuSel == 0) {
									changeScreen(GameData.SCREEN_TITLE);
								} else {
									openDialog(24, null);
								}
							}
						}
						// The dialog animation counters advance once per tick while a dialog is
						// open.
						animFrame++;
						if (animFrame > 3) {
							animFrame = 0;
						}
						animPhase++;
						animPhase %= 4;
						keyState = 0;
					}
				}
			}
			// Lap reveal animation. Soft keys are hidden and input is dropped until it ends.
			// LAP_REVEAL is cleared once flashPhase returns to 0.
			if ((dialogFlags & LAP_REVEAL) == LAP_REVEAL) {
				// Soft labels are hidden throughout the reveal, and keys are dropped at the end of
				// each reveal tick.
				if (leftSoftText != null) {
					leftSoftText = null;
				}
				if (rightSoftText != null) {
					rightSoftText = null;
				}
				if ((flashPhase & 1) == 1) {
					// blinkCount is raised before each check. Values 2 to 7 give blinkFrame 1, 1,
					// 2, 2, 3, 3; 8 keeps 3 and 9 gives 4. At blinkMax (10), bit 0 of flashPhase
					// is cleared and the reveal ends.
					blinkCount++;
					if (blinkCount >= blinkMax) {
						blinkCount = 0;
						flashPhase ^= 1;
					} else {
						switch (blinkCount) {
						case 0:
							blinkFrame = 0;
							break;
						case 1:
							blinkFrame = 0;
							break;
						case 2:
							blinkFrame = 1;
							break;
						case 3:
							blinkFrame = 1;
							break;
						case 4:
							blinkFrame = 2;
							break;
						case 5:
							blinkFrame = 2;
							break;
						case 6:
							blinkFrame = 3;
							break;
						case 7:
							blinkFrame = 3;
							break;
						case 9:
							blinkFrame = 4;
							break;
						default:
							break;
						}
					}
				}
				if (flashPhase == 0) {
					dialogFlags ^= LAP_REVEAL;
				}
				keyState = 0;
			}
		} else if (screen == GameData.SCREEN_LOADING) {
			// Five per tick, so from 0 the bar is full after 20 calls. The screen switches on the
			// first call where the bar is full and pendingScreen is set.
			loadProgress += 5;
			if (loadProgress >= 100 && pendingScreen != -1) {
				screen = pendingScreen;
			}
			if (loadProgress >= 100) {
				loadProgress = 100;
			}
		} else if (screen == GameData.SCREEN_TITLE) {
			if (leftSoftText != null) {
				leftSoftText = null;
			}
			if (rightSoftText != null) {
				rightSoftText = null;
			}
			// On the title, the first key press only reveals the menu.
			if (keyState != 0 && transitionFlag == 0) {
				transitionFlag = 1;
			} else {
				if ((keyState & 0x80) != 0x80 && (keyState & 0x10) != 0x10) {
					if ((keyState & 4) == 4) {
						titleMenuIndex--;
						if (titleMenuIndex < 0) {
							titleMenuIndex = (byte) (screenCount - 1);
						}
						// Moving resets the banner text to the right edge and picks the new
						// banner.
						scrollX = 128;
						setBanner(screenOrder[titleMenuIndex]);
					} else if ((keyState & 8) == 8) {
						titleMenuIndex++;
						if (titleMenuIndex >= screenCount) {
							titleMenuIndex = 0;
						}
						scrollX = 128;
						setBanner(screenOrder[titleMenuIndex]);
					}
				} else {
					keyState = 0;
					// Runs the action of the selected entry; action 4 and unlisted values do
					// nothing.
					switch (screenOrder[titleMenuIndex]) {
					case 0:
						modeIndex = 0;
						changeScreen(GameData.SCREEN_CHARACTER_SELECT);
						break;
					case 1:
						modeIndex = 1;
						openDialog(12, null);
						break;
					case 2:
						trackSel = 0;
						highlightIndex = -1;
						openDialog(5, null);
						break;
					case 3:
						openDialog(4, null);
						break;
					case 5:
						openDialog(3, null);
						break;
					case 6:
						openDialog(6, null);
						break;
					case 7:
						openDialog(7, null);
						break;
					case 8:
						screen = GameData.SCREEN_MORE_GAMES;
						break;
					case 10:
						modeIndex = 2;
						changeScreen(GameData.SCREEN_CHARACTER_SELECT);
						break;
					default:
						break;
					}
				}
				// The arrows bob and the banner scrolls only once the menu is shown.
				if (transitionFlag == 1) {
					blinkPhase++;
					if (blinkPhase > 3) {
						blinkPhase = 0;
					}
					frameTick++;
					frameTick %= 3;
					tickScroll();
				}
			}
			keyState = 0;
		} else if (screen == GameData.SCREEN_SHOP) {
			updateCarList();
		} else if (screen == GameData.SCREEN_UPGRADE) {
			if (leftSoftText != GameData.confirmLabel) {
				leftSoftText = GameData.confirmLabel;
			}
			if (rightSoftText != GameData.backLabel) {
				rightSoftText = GameData.backLabel;
			}
			checkPointer();
			// Left and right cycle the shown car through the owned cars. Up and down move the stat
			// cursor from 0 to 3, and garageRow follows so the cursor stays in the two visible
			// rows (cursor 2 makes row 1).
			if ((keyState & 0x80) != 0x80 && (keyState & 0x10) != 0x10) {
				if ((keyState & 0x100) == 0x100) {
					transitionFlag = 1;
					changeScreen(GameData.SCREEN_TITLE);
				} else if ((keyState & 4) == 4) {
					garageCar--;
					if (garageCar < 0) {
						garageCar = (byte) (carCount - 1);
					}
				} else if ((keyState & 8) == 8) {
					garageCar++;
					if (garageCar == carCount) {
						garageCar = 0;
					}
				} else if ((keyState & 1) == 1) {
					garageCursor--;
					if (garageCursor < 0) {
						garageCursor = 0;
					}
					if (garageRow > garageCursor) {
						garageRow = garageCursor;
					}
				} else if ((keyState & 2) == 2) {
					garageCursor++;
					if (garageCursor > 3) {
						garageCursor = 3;
					}
					if (garageRow < garageCursor - 1) {
						garageRow++;
					}
				}
			} else if (garageCursor < 4
					&& carUpgrades[garageCar][garageCursor] < GameData.carUpgradeLevels[ownedCars[garageCar]][garageCursor]) {
				if (addCoins(-GameData.carPrices[ownedCars[garageCar]])) {
					carUpgrades[garageCar][garageCursor]++;
					saveProgress();
				} else {
					openDialog(15, GameData.notEnoughCoinsText);
				}
			}
			blinkPhase++;
			if (blinkPhase > 3) {
				blinkPhase = 0;
			}
			frameTick++;
			frameTick %= 3;
			tickScroll();
			keyState = 0;
		} else if (screen == GameData.SCREEN_RACE) {
			// Soft labels are hidden during the countdown; the racing state sets them again each
			// tick.
			leftSoftText = null;
			rightSoftText = null;
			switch (raceState) {
			case 1: {
				crashCooldown = 0;
				// The first countdown tick records raceStart. After 4000 ms every car is reset and
				// placed again, and racing starts with a zeroed frame clock, so its first
				// frameDelta is 0. Until then only the player's advanceHair animation runs.
				if (raceStart == 0L) {
					raceStart = System.currentTimeMillis();
					cars[0].hairFrame = 0;
				} else if (System.currentTimeMillis() - raceStart >= 4000L) {
					for (int i = cars.length - 1; i >= 0; i--) {
						cars[i].reset();
						cars[i].initState();
					}
					layoutCars();
					raceStart = 0L;
					startTime = 0L;
					raceState = 3;
				} else {
					cars[0].advanceHair();
				}
				animTick++;
				animTick %= 4;
				break;
			}
			case 3: {
				if (leftSoftText != GameData.menuLabel) {
					leftSoftText = GameData.menuLabel;
				}
				if (rightSoftText != GameData.pauseLabel) {
					rightSoftText = GameData.pauseLabel;
				}
				checkPointer();
				// frameDelta is the real time since the previous racing tick, and startTime moves
				// forward by it each tick.
				if (startTime == 0L) {
					startTime = System.currentTimeMillis();
					frameDelta = 0;
				} else {
					frameDelta = (int) (System.currentTimeMillis() - startTime);
					startTime += frameDelta;
				}
				if (highlightCar != -1) {
					if (pauseTime == 0L) {
						pauseTime = System.currentTimeMillis();
					} else if (System.currentTimeMillis() - pauseTime > 3000L) {
						highlightCar = -1;
						pauseTime = 0L;
					}
				}
				// The left soft key opens the pause menu and the right soft key shows a pause
				// notice. Both end the tick's race update early, although track.update still runs.
				if ((keyState & 0x80) == 0x80) {
					openDialog(21, null);
					keyState = 0;
					break;
				}
				if ((keyState & 0x100) == 0x100) {
					openDialog(15, GameData.pauseLabel);
					keyState = 0;
					break;
				}
				// Pressing left and right together cancels both.
				if ((keyState & 4) == 4 && (keyState & 8) == 8) {
					keyState ^= 4;
					keyState ^= 8;
				}
				if ((keyState & 0x20) == 0x20) {
					keyState ^= 0x20;
				} else if ((keyState & 0x40) == 0x40) {
					keyState ^= 0x40;
				} else if ((keyState & 0x10) == 0x10) {
					keyState ^= 0x10;
				}
				// Up fires the boost when the score is full: it adds status 4 and resets the
				// score. The bit is then cleared, so holding up fires only once.
				if ((keyState & 1) == 1) {
					if (cars[0].getScore() == 100) {
						cars[0].addStatus((byte) 4);
						cars[0].resetScore();
					}
					keyState ^= 1;
				}
				// Race keys are held, not consumed. keyState is not cleared at the end of a racing
				// tick, so braking and steering act for as long as keyReleased leaves their bits
				// set.
				if ((keyState & 2) == 2) {
					cars[0].setFlag((byte) 8);
				} else {
					cars[0].clearFlag((byte) 8);
				}
				if ((keyState & 4) == 4) {
					cars[0].setFlag((byte) 2);
				} else if ((keyState & 8) == 8) {
					cars[0].setFlag((byte) 4);
				} else {
					cars[0].setFlag((byte) 1);
				}
				int side;
				// track.sideOf looks 10 segments ahead, with 15 as its second argument. A non-zero
				// result shows the gauge for 2000 ms, flipped when the result is 2.
				if ((side = track.sideOf(cars[0].segment + 10, 15)) != 0) {
					boostTimer = 2000;
					boostLevel = 1;
					if (side == 2) {
						boostLevel = 2;
					}
				}
				if (boostTimer > 0) {
					boostTimer -= frameDelta;
					if (boostTimer <= 0) {
						boostTimer = 0;
					}
				}
				boostFrame++;
				boostFrame %= 3;
				if (cars[0].getScore() == 100) {
					colorIndex++;
					colorIndex %= 4;
				} else {
					colorIndex = 0;
				}
				animCounter++;
				if (animCounter > 5) {
					animCounter = 0;
				}
				animTick++;
				animTick %= 4;
				int[] move = new int[2];
				// The player's screen y shifts with shakeX: a boost pushes it up to 10, braking
				// down to -5, and otherwise it drifts back to 0.
				if (cars[0].isBoosted()) {
					shakeX += 2;
					if (shakeX >= 10) {
						shakeX = 10;
					}
				} else if (cars[0].isBraking()) {
					shakeX--;
					if (shakeX <= -5) {
						shakeX = -5;
					}
				} else if (shakeX > 0) {
					shakeX -= 2;
				} else if (shakeX < 0) {
					shakeX++;
				}
				// For each car, the score grows with time, the car turns toward its segment's
				// direction, and the remaining angle splits its speed into forward and sideways
				// parts.
				for (int i = 0; i < cars.length; i++) {
					cars[i].addScore(frameDelta);
					cars[i].turnToward(track.segmentAngle(cars[i].segment));
					int angle = absValue(track.segmentAngle(cars[i].segment) - cars[i].getHeading());
					move[0] = 0;
					move[1] = 0;
					// Above 5, the speed is split through the sin and cos tables with the products
					// shifted right by 16; move[0] is 0 at this point, so its own term drops out.
					// At 5 or below, the car moves straight ahead at full speed.
					if (angle > 5) {
						int cos = RoadRenderer.cos(angle);
						int sin = RoadRenderer.sin(angle);
						move[0] = move[0] * sin - cars[i].speed * cos >> 16;
						move[1] = move[0] * cos + cars[i].speed * sin >> 16;
					} else {
						move[0] = 0;
						move[1] = cars[i].speed;
					}
					// When the road's farthest visible point is within 15 px of centre and the
					// player is not steering, the player drives straight and snaps to the
					// segment's direction.
					if (i == 0 && absValue(track.screenPoints[track.screenPoints.length - 1][0]) < 15
							&& (cars[0].flags & 2) != 2 && (cars[0].flags & 4) != 4) {
						move[0] = 0;
						move[1] = cars[i].speed;
						cars[i].heading = (short) track.segmentAngle(cars[i].segment);
					}
					int toRight = track.segmentAngle(cars[i].segment) - cars[i].getHeading() > 0 ? 1 : 0;
					// The forward part advances the car along the track's point count. The
					// sideways part, negated when the road turns the other way, moves the car's
					// lateral offset: a seventh of it for the player and a tenth for opponents,
					// limited by RoadRenderer.getHalfSize().
					cars[i].advance(absValue(move[1]), track.getPointCount());
					if (toRight == 0) {
						move[0] = -move[0];
					}
					cars[i].limitOffset(i == 0 ? move[0] / 7 : move[0] / 10, RoadRenderer.getHalfSize());
					cars[i].updateSpeed(frameDelta);
					if (i == 0) {
						if (crashCooldown > 0) {
							crashCooldown -= frameDelta;
						}
						if (crashCooldown < 0) {
							crashCooldown = 0;
						}
					} else {
						// A collision between the player and any opponent starts a 1000 ms
						// cooldown, which the player's branch counts down by frameDelta.
						if (crashCooldown == 0 && cars[0].collidesWith(cars[i])) {
							crashCooldown = 1000;
						}
						// opponents steer back towards the middle of the road
						if (cars[i].getXOffset() < -20) {
							cars[i].setFlag((byte) 4);
						} else if (cars[i].getXOffset() > 20) {
							cars[i].setFlag((byte) 2);
						} else {
							cars[i].setFlag((byte) 1);
						}
						// Each opponent within two places of the player gets a bias equal to its
						// distance from the player in segments, which is the lap difference times
						// the point count plus the segment difference. Every other opponent gets
						// 0.
						for (int k = 1; k < cars.length; k++) {
							int gap = (cars[k].getLap() - cars[0].getLap()) * track.getPointCount()
									+ cars[k].segment - cars[0].segment;
							if (absValue(cars[k].tint - cars[0].tint) < 3) {
								cars[k].setBias(gap);
							} else {
								cars[k].setBias(0);
							}
						}
					}
				}
				// blinkOn toggles each tick, which makes the boost-ready text flash.
				blinkOn = !blinkOn;
				for (int i = 0; i < flashTimers.length / 2; i++) {
					if (flashTimers[i] != -1) {
						flashTimers[i] += 5;
						if (flashTimers[i] > 80) {
							flashTimers[i] = -1;
						}
					}
				}
				// rank the cars by laps, then by segment
				byte[] order = new byte[cars.length];
				for (int i = 0; i < cars.length; i++) {
					order[i] = (byte) i;
				}
				for (int i = 0; i < cars.length; i++) {
					for (int j = i + 1; j < cars.length; j++) {
						if (cars[j].lap > cars[order[i]].lap
								|| cars[j].lap == cars[order[i]].lap
										&& cars[j].segment > cars[order[i]].segment) {
							byte swap = order[i];
							order[i] = order[j];
							order[j] = swap;
						}
					}
				}
				// tint ends up as each car's place, with 1 for the leader.
				for (int i = 0; i < cars.length; i++) {
					cars[order[i]].tint = (byte) (i + 1);
				}
				// While the player moves, shakeVel alternates 0 and 1 for a 1 px vibration.
				// Standing still, it is 0.
				if (cars[0].speed > 0) {
					shakeVel = (byte) ((shakeVel + 1) % 2);
					break;
				}
				shakeVel = 0;
				break;
			}
			default:
				break;
			}
			// The road updates on every race tick, including the countdown.
			if (track != null) {
				track.update();
			}
		} else if (screen == GameData.SCREEN_STORY_BRIEF) {
			// Opens the current stage's text dialog with levelIndex set to storyStage + 1.
			// Confirming that dialog starts the race.
			if (storyStage == 0) {
				openDialog(8, GameData.stageIntros[1]);
				levelIndex = (byte) (storyStage + 1);
			} else {
				levelIndex = (byte) (storyStage + 1);
				openDialog(8, GameData.stageIntros[storyStage + 1]);
				keyState = 0;
			}
		} else if (screen == GameData.SCREEN_CHARACTER_SELECT) {
			if (leftSoftText != GameData.confirmLabel) {
				leftSoftText = GameData.confirmLabel;
			}
			if (rightSoftText != GameData.backLabel) {
				rightSoftText = GameData.backLabel;
			}
			// Left and right cycle the characters with wrap-around and restart the description
			// scroll at 30.
			if ((keyState & 0x80) != 0x80 && (keyState & 0x10) != 0x10) {
				if ((keyState & 0x100) == 0x100) {
					transitionFlag = 1;
					changeScreen(GameData.SCREEN_TITLE);
				} else if ((keyState & 4) == 4) {
					characterCursor--;
					if (characterCursor < 0) {
						characterCursor = (byte) (characterCount - 1);
					}
					tickerX = 30;
					tickerWidth = measureLines(GameData.characterDescriptions[characterCursor], GameData.descriptionArea[2]);
				} else if ((keyState & 8) == 8) {
					characterCursor++;
					if (characterCursor >= characterCount) {
						characterCursor = 0;
					}
					tickerX = 30;
					tickerWidth = measureLines(GameData.characterDescriptions[characterCursor], GameData.descriptionArea[2]);
				}
			} else {
				// In story mode the chosen entry becomes selectedCharacter, the player's grid index
				// and the name used in the ending text.
				if (modeIndex == 1) {
					selectedCharacter = characterCursor;
				}
				changeScreen(GameData.SCREEN_CAR_SELECT);
			}
			// The description scrolls up 1 px per tick and restarts at 30 once it is fully above.
			// A height of 56 gives a cycle of 86 ticks.
			tickerX--;
			if (tickerX < -tickerWidth) {
				tickerX = 30;
			}
			tickScroll();
			blinkPhase++;
			if (blinkPhase > 3) {
				blinkPhase = 0;
			}
			keyState = 0;
		} else if (screen == GameData.SCREEN_SETTINGS) {
			if (leftSoftText != GameData.confirmLabel) {
				leftSoftText = GameData.confirmLabel;
			}
			if (rightSoftText != GameData.backLabel) {
				rightSoftText = GameData.backLabel;
			}
			if ((keyState & 0x80) != 0x80 && (keyState & 0x10) != 0x10) {
				if ((keyState & 0x100) == 0x100) {
					changeScreen(GameData.SCREEN_CAR_SELECT);
				} else if ((keyState & 4) == 4) {
					// Left and right change the selected setting with wrap-around: track 0 to 5,
					// opponents 1 to 7, and laps 1 to 3, stored in the static
					// RoadRenderer.lapCount.
					if (settingsCursor == 0) {
						trackSetting--;
						if (trackSetting < 0) {
							trackSetting = 5;
						}
					} else if (settingsCursor == 1) {
						opponentSetting--;
						if (opponentSetting < 1) {
							opponentSetting = 7;
						}
					} else if (--RoadRenderer.lapCount < 1) {
						RoadRenderer.lapCount = 3;
					}
				} else if ((keyState & 1) == 1) {
					settingsCursor--;
					if (settingsCursor < 0) {
						settingsCursor = 2;
					}
				} else if ((keyState & 8) == 8) {
					if (settingsCursor == 0) {
						trackSetting++;
						if (trackSetting > 5) {
							trackSetting = 0;
						}
					} else if (settingsCursor == 1) {
						opponentSetting++;
						if (opponentSetting > 7) {
							opponentSetting = 1;
						}
					} else if (++RoadRenderer.lapCount > 3) {
						RoadRenderer.lapCount = 1;
					}
				} else if ((keyState & 2) == 2) {
					settingsCursor++;
					if (settingsCursor > 2) {
						settingsCursor = 0;
					}
				}
			} else {
				// Confirm starts the free race with these settings.
				changeScreen(GameData.SCREEN_RACE);
			}
			animPhase++;
			animPhase %= 4;
			frameTick++;
			frameTick %= 3;
			tickScroll();
			keyState = 0;
		} else if (screen == GameData.SCREEN_CAR_SELECT) {
			updateCarSelect();
		} else if (screen == GameData.SCREEN_INTRO) {
			if (leftSoftText != null) {
				leftSoftText = null;
			}
			if (rightSoftText != null) {
				rightSoftText = null;
			}
			// The left soft key skips the intro.
			if ((keyState & 0x80) == 0x80) {
				changeScreen(GameData.SCREEN_CHARACTER_SELECT);
			} else {
				textY -= 3;
				// Scrolling stops once the last line reaches y = 140. With 8 lines of height 13
				// that is at 140 - 112 = 28. After 30 more ticks (about 3 s) the character select
				// opens.
				if (textY < 140 - textLines * (lineHeight + 1)) {
					textY = (short) (140 - textLines * (lineHeight + 1));
					textTick++;
					if (textTick > 30) {
						changeScreen(GameData.SCREEN_CHARACTER_SELECT);
					}
				}
			}
		} else if (screen == GameData.SCREEN_STORY_END) {
			if (leftSoftText != null) {
				leftSoftText = null;
			}
			if (rightSoftText != null) {
				rightSoftText = null;
			}
			// The right soft key skips the ending. If car type 3 is already unlocked, the story
			// restarts from stage 0 and the title shows. Otherwise progress is saved and the
			// unlock screen grants car 3.
			if ((keyState & 0x100) == 0x100) {
				if (unlocked[3]) {
					storyStage = 0;
					selectedCharacter = 0;
					selectedCar = 0;
					saveProgress();
					transitionFlag = 1;
					changeScreen(GameData.SCREEN_TITLE);
				} else {
					saveProgress();
					changeScreen(GameData.SCREEN_UNLOCK);
					confirmIndex = 3;
				}
			} else {
				textY -= 3;
				if (textY < 140 - textLines * (lineHeight + 1)) {
					textY = (short) (140 - textLines * (lineHeight + 1));
					textTick++;
					if (textTick > 30) {
						if (unlocked[3]) {
							storyStage = 0;
							selectedCharacter = 0;
							selectedCar = 0;
							saveProgress();
							transitionFlag = 1;
							changeScreen(GameData.SCREEN_TITLE);
						} else {
							saveProgress();
							changeScreen(GameData.SCREEN_UNLOCK);
							confirmIndex = 3;
						}
					}
				}
			}
		} else if (screen == GameData.SCREEN_UNLOCK) {
			if (leftSoftText != GameData.confirmLabel) {
				leftSoftText = GameData.confirmLabel;
			}
			if (rightSoftText != null) {
				rightSoftText = null;
			}
			// Confirm grants the car, resets the story in story mode, saves and returns to the
			// title.
			if ((keyState & 0x80) == 0x80) {
				keyState = 0;
				addOwnedCar(confirmIndex);
				unlocked[confirmIndex] = true;
				if (modeIndex == 1) {
					storyStage = 0;
					selectedCharacter = 0;
					selectedCar = 0;
				}
				saveProgress();
				transitionFlag = 1;
				changeScreen(GameData.SCREEN_TITLE);
			}
			animPhase++;
			animPhase %= 4;
		} else if (screen == GameData.SCREEN_MORE_GAMES) {
			if (leftSoftText != null) {
				leftSoftText = null;
			}
			if (rightSoftText != null) {
				rightSoftText = null;
			}
			checkPointer();
			// The left soft key calls platformRequest and then exits. The right soft key returns
			// to the title without reloading it.
			if ((keyState & 0x80) == 0x80) {
				try {
					midlet.platformRequest("http://portal.example/go?cpId=CP_ID&contentID=CONTENT_ID");
				} catch (ConnectionNotFoundException ex) {
					ex.printStackTrace();
				}
				midlet.exit();
			} else if ((keyState & 0x100) == 0x100) {
				screen = GameData.SCREEN_TITLE;
			}
		} else if (screen == GameData.SCREEN_EXIT_MORE) {
			if (leftSoftText != null) {
				leftSoftText = null;
			}
			if (rightSoftText != null) {
				rightSoftText = null;
			}
			checkPointer();
			// Same as the screen above, except that the right soft key exits too.
			if ((keyState & 0x80) == 0x80) {
				try {
					midlet.platformRequest("http://portal.example/go?cpId=CP_ID&contentID=CONTENT_ID");
				} catch (ConnectionNotFoundException ex) {
					ex.printStackTrace();
				}
				midlet.exit();
			} else if ((keyState & 0x100) == 0x100) {
				midlet.exit();
			}
		}
		// serviceRepaints waits until paint has run, so every tick is drawn before the thread
		// sleeps.
		this.repaint();
		this.serviceRepaints();
	}

	protected final void paint(Graphics g) {
		// Keeps the first Graphics object for all later frames and sets the font on it once.
		if (graphics == null) {
			graphics = g;
			graphics.setFont(font);
		}
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, 128, 160);
		graphics.setClip(0, 0, 128, 160);
		// While the canvas is hidden, only the resume prompt is drawn.
		if (!active) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 128, 160);
			graphics.setColor(0xffffff);
			graphics.drawString("\u6309\u5de6\u8f6f\u952e\u7ee7\u7eed",
					(128 - font.stringWidth("\u6309\u5de6\u8f6f\u952e\u7ee7\u7eed")) >> 1,
					80, Graphics.TOP | Graphics.LEFT);
			return;
		}
		if (screen == 0) {
			graphics.setColor(0xffffff);
			// The first two logos sit on black and later ones on white.
			if (logoIndex < 2) {
				graphics.setColor(0x000000);
			}
			graphics.fillRect(0, 0, 128, 160);
			if (logoImage != null) {
				drawImage(graphics, logoImage, (128 - logoImage.getWidth()) >> 1,
						(160 - logoImage.getHeight()) >> 1);
			}
		} else {
			if (screen == GameData.SCREEN_LOADING) {
				// The bar's inner width is loadProgress * 114 / 100, so 50 gives 57 px.
				int width = loadProgress * 114 / 100;
				graphics.setColor(0);
				graphics.fillRect(0, 0, 128, 160);
				graphics.setColor(0xff0000);
				graphics.drawRect(5, 110, 118, 10);
				graphics.drawString("" + loadProgress, 128,
						110 - lineHeight, Graphics.TOP | Graphics.LEFT);
				graphics.setColor(0xffff00);
				graphics.drawRect(6, 111, 116, 8);
				graphics.setColor(0xffffff);
				graphics.fillRect(7, 112, width, 6);
			} else if (screen == GameData.SCREEN_TITLE) {
				if (titleImage != null) {
					drawImage(graphics, titleImage, 0, 0);
				}
				// Before the first key, the title shows the press-any-key text. Afterwards it
				// shows the selected entry with bobbing arrows and the banner.
				if (transitionFlag == 0) {
					drawShadowText(GameData.anyKeyContinueText,
							(128 - font.stringWidth(GameData.anyKeyContinueText)) >> 1, 130 - lineHeight / 2);
				} else {
					drawShadowText(GameData.menuItems[GameData.menuItemIndex[titleMenuIndex]],
							(128 - font.stringWidth(GameData.menuItems[GameData.menuItemIndex[titleMenuIndex]])) >> 1,
							130 - lineHeight / 2);
					drawClippedImage(graphics, buttonImage,
							GameData.spriteRegionsC[2][0],
							GameData.spriteRegionsC[2][1],
							GameData.spriteRegionsC[2][2],
							GameData.spriteRegionsC[2][3], 20
									- (blinkPhase << 1)
									- GameData.spriteRegionsC[2][2],
							130 - GameData.spriteRegionsC[1][3] / 2);
					drawClippedImage(graphics, buttonImage,
							GameData.spriteRegionsC[3][0],
							GameData.spriteRegionsC[3][1],
							GameData.spriteRegionsC[3][2],
							GameData.spriteRegionsC[3][3], 128 + blinkPhase - 20,
							130 - GameData.spriteRegionsC[3][3] / 2);
					drawTitle(graphics);
				}
			} else if (screen == GameData.SCREEN_SHOP) {
				drawCarStats();
			} else if (screen == GameData.SCREEN_UPGRADE) {
				drawUpgrade();
			} else if (screen == GameData.SCREEN_RACE) {
				drawRace();
			} else if (screen == GameData.SCREEN_STORY_BRIEF) {
				graphics.setColor(0x0b54bc);
				graphics.fillRect(0, 0, 128, 160);
			} else if (screen == GameData.SCREEN_CHARACTER_SELECT) {
				graphics.setColor(0x0b54bc);
				graphics.fillRect(0, 0, 128, 160);
				drawImage(graphics, frameImages[characterCursor],
						(128 - frameImages[characterCursor].getWidth()) >> 1, 30);
				drawClippedImage(graphics, buttonImage,
						GameData.spriteRegionsC[2][0],
						GameData.spriteRegionsC[2][1],
						GameData.spriteRegionsC[2][2],
						GameData.spriteRegionsC[2][3], 30 - (blinkPhase << 1) - GameData.spriteRegionsC[2][2], 40);
				drawClippedImage(graphics, buttonImage, GameData.spriteRegionsC[3][0],
						GameData.spriteRegionsC[3][1], GameData.spriteRegionsC[3][2],
						GameData.spriteRegionsC[3][3], 128 + blinkPhase - 30, 40);
				drawText(GameData.characterNames[characterCursor],
						graphics, 0xff0000, (128 + frameImages[characterCursor].getWidth()) >> 1,
						30 + frameImages[characterCursor].getHeight() - lineHeight);
				// The description is drawn only while no dialog is open, clipped to
				// GameData.descriptionArea and shifted by tickerX.
				if (dialogFlags == 0) {
					graphics.setClip(GameData.descriptionArea[0],
							GameData.descriptionArea[1], GameData.descriptionArea[2],
							GameData.descriptionArea[3]);
					drawParagraph(GameData.characterDescriptions[characterCursor],
							graphics, GameData.highlightColor,
							GameData.descriptionArea[0], tickerX + GameData.descriptionArea[1],
							GameData.descriptionArea[2]);
					graphics.setClip(0, 0, 128, 160);
				}
				drawTitle(graphics);
			} else if (screen == GameData.SCREEN_SETTINGS) {
				drawSettings();
			} else if (screen == GameData.SCREEN_CAR_SELECT) {
				drawCarSelect();
			} else if (screen == GameData.SCREEN_INTRO) {
				drawIntro();
			} else if (screen == GameData.SCREEN_STORY_END) {
				drawStory();
			} else if (screen == GameData.SCREEN_UNLOCK) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 128, 160);
				drawText(GameData.newCarUnlockedText,
						graphics, animPhase > 1 ? 0xff0000 : 0,
						(128 - font.stringWidth(GameData.newCarUnlockedText)) >> 1,
						40);
				drawText(GameData.carNames[confirmIndex], graphics, 0xff0000,
						(128 - font.stringWidth(GameData.carNames[confirmIndex])) >> 1,
						100);
			} else if (screen == GameData.SCREEN_MORE_GAMES) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 128, 160);
				drawImage(graphics, lastImage, (128 - lastImage.getWidth()) >> 1,
						(160 - lastImage.getHeight()) >> 1);
				graphics.setColor(0xffffff);
				graphics.drawString(GameData.confirmLabel, 5,
						160 - lineHeight - 5, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(GameData.backLabel, 128 - font.stringWidth(GameData.backLabel) - 5,
						160 - lineHeight - 5, Graphics.TOP | Graphics.LEFT);
			} else if (screen == GameData.SCREEN_EXIT_MORE) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 128, 160);
				drawImage(graphics, lastImage, (128 - lastImage.getWidth()) >> 1,
						(160 - lastImage.getHeight()) >> 1);
				graphics.setColor(0xffffff);
				graphics.drawString(GameData.confirmLabel, 5,
						160 - lineHeight - 5, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(GameData.quitLabel, 128 - font.stringWidth(GameData.quitLabel) - 5,
						160 - lineHeight - 5, Graphics.TOP | Graphics.LEFT);
			}
			// Dialogs are drawn after the screen. The exit dialog then paints over its own drawing
			// with a full-screen confirmation and clears the soft labels.
			if ((dialogFlags & DIALOG_OPEN) == DIALOG_OPEN) {
				drawDialog();
				if (dialogType == 7) {
					leftSoftText = null;
					rightSoftText = null;
					graphics.setColor(0x000000);
					graphics.fillRect(0, 0, 128, 160);
					graphics.setColor(0xffffff);
					graphics.drawString("\u786e\u5b9a\u9000\u51fa",
							(128 - font.stringWidth("\u786e\u5b9a\u9000\u51fa")) >> 1,
							(160 - charSpacing) >> 1, Graphics.TOP | Graphics.LEFT);
					graphics.drawString(GameData.yesLabel, 2, 160 - lineHeight,
							Graphics.TOP | Graphics.LEFT);
					graphics.drawString(GameData.noLabel, 126 - charSpacing, 160 - lineHeight,
							Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		// Soft key sprites are chosen by reference identity with the GameData labels. A back label
		// returns at once, and the pause sprite is drawn only for the pause label.
		if (leftSoftText != null || rightSoftText != null) {
			int y = 160 - GameData.spriteRegionsJ[0][3];
			int x = 120 - GameData.spriteRegionsJ[0][2];
			if (leftSoftText == GameData.confirmLabel) {
				drawClippedImage(graphics, softKeyImage,
						GameData.spriteRegionsJ[0][0], GameData.spriteRegionsJ[0][1],
						GameData.spriteRegionsJ[0][2], GameData.spriteRegionsJ[0][3], 8, y);
			} else if (leftSoftText == GameData.menuLabel) {
				drawClippedImage(graphics, softKeyImage,
						GameData.spriteRegionsJ[2][0], GameData.spriteRegionsJ[2][1],
						GameData.spriteRegionsJ[2][2], GameData.spriteRegionsJ[2][3], 8, y + 4);
			}
			if (rightSoftText == GameData.backLabel) {
				drawClippedImage(graphics, softKeyImage,
						GameData.spriteRegionsJ[1][0], GameData.spriteRegionsJ[1][1],
						GameData.spriteRegionsJ[1][2], GameData.spriteRegionsJ[1][3], x, y);
				return;
			}
			if (rightSoftText != GameData.skipLabel && rightSoftText == GameData.pauseLabel) {
				drawClippedImage(graphics, softKeyImage,
						GameData.spriteRegionsJ[3][0], GameData.spriteRegionsJ[3][1],
						GameData.spriteRegionsJ[3][2], GameData.spriteRegionsJ[3][3], x, y + 4);
			}
		}
	}

	protected final void keyPressed(int key) {
		// Builds the keyState bit mask. -6 and -7 set the soft-key bits. The codes -1 to -5 and
		// the number keys 2, 8, 4, 6 and 5 set the direction and fire bits, and keys 1 and 3 have
		// their own bits.
		if (key == -6) {
			keyState |= 0x80;
			return;
		}
		if (key == -7) {
			keyState |= 0x100;
			return;
		}
		if (key == -1 || key == KEY_NUM2) {
			keyState |= 1;
		} else if (key == -2 || key == KEY_NUM8) {
			keyState |= 2;
		} else if (key == -3 || key == KEY_NUM4) {
			keyState |= 4;
		} else if (key == -4 || key == KEY_NUM6) {
			keyState |= 8;
		} else if (key == KEY_NUM1) {
			keyState |= 0x20;
		} else if (key == KEY_NUM3) {
			keyState |= 0x40;
		} else if (key == -5 || key == KEY_NUM5) {
			keyState |= 0x10;
		} else {
			// Any other key replaces the whole mask with 0xf000. Held bits are dropped, and the
			// non-zero value is what the title screen reads as any key.
			keyState = 0xf000;
		}
	}

	protected final void pointerPressed(int x, int y) {
		pointerDown = true;
		pointerPos[0] = (short) x;
		pointerPos[1] = (short) y;
	}

	protected final void pointerReleased(int x, int y) {
		pointerDown = false;
	}

	protected final void keyReleased(int key) {
		// Clears only the bit of the released key. Menu screens also zero keyState after each
		// tick, so there a press acts once; in a race the bits stay set until release.
		if (keyState == 0) {
			return;
		}
		if (key == -6 && (keyState & 0x80) == 0x80) {
			keyState ^= 0x80;
			return;
		}
		if (key == -7 && (keyState & 0x100) == 0x100) {
			keyState ^= 0x100;
			return;
		}
		if ((key == -1 || key == KEY_NUM2) && (keyState & 1) == 1) {
			keyState ^= 1;
		} else if ((key == -2 || key == KEY_NUM8) && (keyState & 2) == 2) {
			keyState ^= 2;
		} else if ((key == -3 || key == KEY_NUM4) && (keyState & 4) == 4) {
			keyState ^= 4;
		} else if ((key == -4 || key == KEY_NUM6) && (keyState & 8) == 8) {
			keyState ^= 8;
		} else if (key == KEY_NUM1 && (keyState & 0x20) == 0x20) {
			keyState ^= 0x20;
		} else if (key == KEY_NUM3 && (keyState & 0x40) == 0x40) {
			keyState ^= 0x40;
		} else if ((key == -5 || key == KEY_NUM5) && (keyState & 0x10) == 0x10) {
			keyState ^= 0x10;
		}
	}

	private void saveRecords() {
		// Writes the whole record table as 6 x 5 pairs of int time and UTF name, the layout the
		// title setup reads. It goes into record 1 of the ranking store, added when the store is
		// empty. Errors are ignored.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			for (int i = 0; i < records.length; i++) {
				for (int j = 0; j < records[i].length; j++) {
					dos.writeInt(records[i][j]);
					dos.writeUTF(recordNames[i][j]);
				}
			}
			dos.close();
			byte[] data = bos.toByteArray();
			rc = RecordStore.openRecordStore(GameData.rankKeyName, true);
			if (rc.getNumRecords() > 0) {
				rc.setRecord(1, data, 0, data.length);
			} else {
				rc.addRecord(data, 0, data.length);
			}
			rc.closeRecordStore();
		} catch (Exception ignored) {
		}
	}

	/**
	 * Record layout: tutorialDone, one boolean per car type, soundOn, storyStage, selectedCar,
	 * selectedCharacter, carCount as an int, carCount × 4 upgrade bytes, carCount owned ids, coins.
	 * It must match saveProgress, and a different number of car types shifts every later field.
	 * Returns true only when a saved record was read.
	 */
	private boolean loadSaveData() {
		try {
			rc = RecordStore.openRecordStore(GameData.gameKeyName, true);
			if (rc.getNumRecords() > 0) {
				byte[] data = rc.getRecord(1);
				DataInputStream dis = new DataInputStream(
						new ByteArrayInputStream(data));
				tutorialDone = dis.readBoolean();
				for (int i = 0; i < unlocked.length; i++) {
					unlocked[i] = dis.readBoolean();
				}
				soundOn = dis.readBoolean();
				storyStage = dis.readByte();
				selectedCar = dis.readByte();
				selectedCharacter = dis.readByte();
				// carCount from the record sizes both parallel arrays before their bytes are read.
				carCount = dis.readInt();
				carUpgrades = new byte[carCount][4];
				ownedCars = new byte[carCount];
				for (int i = 0; i < carCount; i++) {
					for (int j = 0; j < 4; j++) {
						carUpgrades[i][j] = dis.readByte();
					}
				}
				for (int i = 0; i < carCount; i++) {
					ownedCars[i] = dis.readByte();
				}
				coins = dis.readInt();
				rc.closeRecordStore();
				return true;
			} else {
				// With no saved record, a fresh profile is set up: only car type 0 is unlocked and
				// owned, with no upgrades, stage 0 and no coins. Nothing is written until
				// saveProgress runs.
				tutorialDone = false;
				for (int i = 1; i < unlocked.length; i++) {
					unlocked[i] = false;
				}
				unlocked[0] = true;
				carCount = 1;
				ownedCars = new byte[carCount];
				ownedCars[0] = 0;
				carUpgrades = new byte[carCount][4];
				for (int i = 0; i < 4; i++) {
					for (int j = 0; j < carCount; j++) {
						carUpgrades[j][i] = 0;
					}
				}
				storyStage = 0;
				soundOn = false;
				coins = 0;
				rc.closeRecordStore();
				return false;
			}
		} catch (RecordStoreNotOpenException ex) {
			ex.printStackTrace();
		} catch (InvalidRecordIDException ex) {
			ex.printStackTrace();
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return false;
	}

	private void saveProgress() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			// The field order must match loadSaveData exactly. Record 1 is replaced when it exists
			// and added otherwise.
			dos.writeBoolean(tutorialDone);
			for (int i = 0; i < unlocked.length; i++) {
				dos.writeBoolean(unlocked[i]);
			}
			dos.writeBoolean(soundOn);
			dos.writeByte(storyStage);
			dos.writeByte(selectedCar);
			dos.writeByte(selectedCharacter);
			dos.writeInt(carCount);
			for (int i = 0; i < carCount; i++) {
				for (int j = 0; j < 4; j++) {
					dos.writeByte(carUpgrades[i][j]);
				}
			}
			for (int i = 0; i < carCount; i++) {
				dos.writeByte(ownedCars[i]);
			}
			dos.writeInt(coins);
			dos.close();
			byte[] data = bos.toByteArray();
			rc = RecordStore.openRecordStore(GameData.gameKeyName, true);
			if (rc.getNumRecords() > 0) {
				rc.setRecord(1, data, 0, data.length);
			} else {
				rc.addRecord(data, 0, data.length);
			}
			rc.closeRecordStore();
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (RecordStoreFullException ex) {
			ex.printStackTrace();
		} catch (RecordStoreNotFoundException ex) {
			ex.printStackTrace();
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		}
	}

	// draws wrapped text; '@' switches to red
	private static void drawParagraph(String text, Graphics g, int color, int x,
			int y, int w) {
		int x0 = x;
		g.setColor(color);
		for (int i = 0; i < text.length(); i++) {
			// A newline breaks only when something is already on the line. Characters advance by
			// charSpacing, and the line breaks when the next one would pass x + w. With w 98 and
			// charSpacing 12, 8 characters fit per line.
			if (text.charAt(i) == '\n' && x0 != x) {
				y += lineHeight + 1;
				x0 = x;
			} else if (text.charAt(i) == '@') {
				g.setColor(0xff0000);
			} else {
				drawSpacedText(text, g, i, 1, x0, y);
				x0 += charSpacing;
				if (x0 + charSpacing > w + x) {
					y += lineHeight + 1;
					x0 = x;
				}
			}
		}
	}

	private static short measureLines(String text, int w) {
		// Estimates the pixel height of text wrapped at width w, using w / charSpacing characters
		// per line. With w 98, charSpacing 12 and lineHeight 13, 30 characters give 30 / 8 + 1 = 4
		// lines, or 56 px. w must be at least charSpacing.
		int limit = w / charSpacing;
		int lines = text.length() / limit + 1;
		return (short) (lines * (lineHeight + 1));
	}

	public final void drawSmallNumber(Graphics g, int x, int y, int number) {
		// Draws digits right to left: the units at x and each higher digit 11 px further left. 0
		// draws a single 0, and 305 draws 5, 0 and 3 at x, x - 11 and x - 22. Expects a
		// non-negative number.
		int i = number % 10;
		drawClippedImage(g, digitImage, GameData.spriteRegionsE[i][0],
				GameData.spriteRegionsE[i][1], GameData.spriteRegionsE[i][2],
				GameData.spriteRegionsE[i][3], x, y);
		x -= 11;
		int rest = number / 10;
		while (rest > 0) {
			i = rest % 10;
			rest /= 10;
			drawClippedImage(g, digitImage, GameData.spriteRegionsE[i][0],
					GameData.spriteRegionsE[i][1], GameData.spriteRegionsE[i][2],
					GameData.spriteRegionsE[i][3], x, y);
			x -= 11;
		}
	}

	private void drawBigNumber(Graphics g, int x, int y, int number) {
		// Same right-to-left layout with a 7 px step, then region 10 of spriteRegionsD left of the
		// leading digit. 305 puts 5, 0 and 3 at x, x - 7 and x - 14, and region 10 at x - 21.
		int i = number % 10;
		number /= 10;
		drawClippedImage(g, bigDigitImage, GameData.spriteRegionsD[i][0],
				GameData.spriteRegionsD[i][1], GameData.spriteRegionsD[i][2],
				GameData.spriteRegionsD[i][3], x, y);
		x -= 7;
		while (number > 0) {
			i = number % 10;
			number /= 10;
			drawClippedImage(g, bigDigitImage, GameData.spriteRegionsD[i][0],
					GameData.spriteRegionsD[i][1], GameData.spriteRegionsD[i][2],
					GameData.spriteRegionsD[i][3], x, y);
			x -= 7;
		}
		drawClippedImage(g, bigDigitImage, GameData.spriteRegionsD[10][0],
				GameData.spriteRegionsD[10][1], GameData.spriteRegionsD[10][2],
				GameData.spriteRegionsD[10][3], x, y);
	}

	private void drawLapTime(Graphics g, int x, int y, int time) {
		// Needs digitImage, which only the title, race and settings screens build. Without it
		// nothing is drawn.
		if (digitImage == null) {
			System.err.println("time number is null");
			return;
		}
		// The time is in hundredths of a second and is drawn left to right as mm:ss:cc, with
		// region 10 as the separator and each sprite advancing x by its own width. 12345 draws 0 2
		// : 0 3 : 4 5. The first figure is time / 60000, used as a single digit index.
		int i = time / 60000;
		drawClippedImage(g, digitImage, GameData.spriteRegionsE[i][0],
				GameData.spriteRegionsE[i][1], GameData.spriteRegionsE[i][2],
				GameData.spriteRegionsE[i][3], x, y);
		x += GameData.spriteRegionsE[i][2];
		i = time / 6000 % 10;
		drawClippedImage(g, digitImage, GameData.spriteRegionsE[i][0],
				GameData.spriteRegionsE[i][1], GameData.spriteRegionsE[i][2],
				GameData.spriteRegionsE[i][3], x, y);
		x += GameData.spriteRegionsE[i][2];
		drawClippedImage(g, digitImage, GameData.spriteRegionsE[10][0],
				GameData.spriteRegionsE[10][1], GameData.spriteRegionsE[10][2],
				GameData.spriteRegionsE[10][3], x, y);
		x += GameData.spriteRegionsE[10][2];
		i = time % 6000 / 100 / 10;
		drawClippedImage(g, digitImage, GameData.spriteRegionsE[i][0],
				GameData.spriteRegionsE[i][1], GameData.spriteRegionsE[i][2],
				GameData.spriteRegionsE[i][3], x, y);
		x += GameData.spriteRegionsE[i][2];
		i = time % 6000 / 100 % 10;
		drawClippedImage(g, digitImage, GameData.spriteRegionsE[i][0],
				GameData.spriteRegionsE[i][1], GameData.spriteRegionsE[i][2],
				GameData.spriteRegionsE[i][3], x, y);
		x += GameData.spriteRegionsE[i][2];
		drawClippedImage(g, digitImage, GameData.spriteRegionsE[10][0],
				GameData.spriteRegionsE[10][1], GameData.spriteRegionsE[10][2],
				GameData.spriteRegionsE[10][3], x, y);
		x += GameData.spriteRegionsE[10][2];
		i = time % 100 / 10;
		drawClippedImage(g, digitImage, GameData.spriteRegionsE[i][0],
				GameData.spriteRegionsE[i][1], GameData.spriteRegionsE[i][2],
				GameData.spriteRegionsE[i][3], x, y);
		x += GameData.spriteRegionsE[i][2];
		i = time % 100 % 10;
		drawClippedImage(g, digitImage, GameData.spriteRegionsE[i][0],
				GameData.spriteRegionsE[i][1], GameData.spriteRegionsE[i][2],
				GameData.spriteRegionsE[i][3], x, y);
	}

	// adds (or with a negative count spends) coins; fails if there are not enough
	private boolean addCoins(int count) {
		// Spending more than the balance fails and changes nothing. With 500 coins, -600 returns
		// false and -300 leaves 200. Gains are capped at 99999999.
		if (coins < -count) {
			return false;
		}
		coins += count;
		if (coins > 99999999) {
			coins = 99999999;
		}
		return true;
	}

	private void buildUnlockList() {
		// Two passes: first count the types with a positive price, then list them in type order.
		// Prices {0, 300, 0, 800} give {1, 3}.
		int count = 0;
		for (int i = 0; i < GameData.priceThresholds.length; i++) {
			if (GameData.priceThresholds[i] > 0) {
				count++;
			}
		}
		unlockedIdx = new byte[count];
		int j = 0;
		for (int i = 0; i < GameData.priceThresholds.length; i++) {
			if (GameData.priceThresholds[i] > 0) {
				unlockedIdx[j] = (byte) i;
				j++;
			}
		}
	}

	private void setupRace(int opponentCount, byte playerType, byte playerIndex) {
		byte[] characterOrder = { 0, 1, 2, 3, 4, 5, 6, 7 };
		// Swaps the player's character into slot 0 of the order. playerIndex 3 gives {3, 1, 2, 0,
		// 4, 5, 6, 7}, so the opponents use the remaining characters.
		characterOrder[0] = playerIndex;
		characterOrder[playerIndex] = 0;
		cars = null;
		cars = new Snake[opponentCount + 1];
		byte[] types = new byte[opponentCount];
		for (int i = 0; i < types.length; i++) {
			// Opponent car types come from randomInt(0, the first value of the opponentSettings
			// row), where the row is chosen by opponent count.
			types[i] = (byte) randomInt(0, GameData.opponentSettings[opponentCount - 1][0]);
		}
		byte[][] upgrades = new byte[opponentCount][4];
		carSpeeds = new byte[opponentCount];
		for (int i = 0; i < upgrades.length; i++) {
			for (int j = 0; j < upgrades[i].length; j++) {
				// Each opponent stat is upgraded to the row's level, but never past the type's
				// maximum.
				if (GameData.opponentSettings[opponentCount - 1][1] <= GameData.carUpgradeLevels[types[i]][j]) {
					upgrades[i][j] = GameData.opponentSettings[opponentCount - 1][1];
				} else {
					upgrades[i][j] = GameData.carUpgradeLevels[types[i]][j];
				}
			}
			carSpeeds[i] = GameData.opponentSettings[opponentCount - 1][2];
		}
		bgImage = buildImage(0);
		// Loads car images for the player's character index and for each opponent's.
		loadCarImage(playerIndex);
		for (int i = 1; i < cars.length; i++) {
			loadCarImage(characterOrder[i]);
		}
		// The player's upgrades come from the owned entry of playerType. If that type is not
		// owned, none is found and the value stays null.
		byte[] playerUpgrades = null;
		for (int i = 0; i < carCount; i++) {
			if (ownedCars[i] == playerType) {
				playerUpgrades = carUpgrades[i];
				break;
			}
		}
		cars[0] = new Snake(playerType, true, playerUpgrades, playerIndex, this);
		for (int i = 1; i < cars.length; i++) {
			cars[i] = new Snake(types[i - 1], false, upgrades[i - 1],
					characterOrder[i], this);
		}
	}

	private void setupStoryRace(byte levelId) {
		cars = null;
		// Story races always have 8 cars. Opponent car types come from trackLayouts[levelId][0..6]
		// and their upgrade cap from entry 7; claimPrize reads entry 9 as the place needed to win.
		cars = new Snake[8];
		byte[] characterOrder = { 0, 1, 2, 3, 4, 5, 6, 7 };
		characterOrder[0] = selectedCharacter;
		characterOrder[selectedCharacter] = 0;
		// Loads all eight car images.
		for (int i = 0; i < characterOrder.length; i++) {
			loadCarImage(i);
		}
		byte[] types = new byte[8];
		types[0] = selectedCar;
		for (int i = 0; i < 7; i++) {
			types[i + 1] = GameData.trackLayouts[levelId][i];
		}
		byte[] playerUpgrades = null;
		for (int i = 0; i < carCount; i++) {
			if (ownedCars[i] == selectedCar) {
				playerUpgrades = carUpgrades[i];
				break;
			}
		}
		cars[0] = new Snake(selectedCar, true, playerUpgrades, selectedCharacter, this);
		bgImage = buildImage(0);
		byte[][] upgrades = new byte[7][4];
		for (int i = 1; i < types.length; i++) {
			for (int j = 0; j < upgrades[i - 1].length; j++) {
				if (GameData.trackLayouts[levelId][7] <= GameData.carUpgradeLevels[types[i]][j]) {
					upgrades[i - 1][j] = GameData.trackLayouts[levelId][7];
				} else {
					upgrades[i - 1][j] = GameData.carUpgradeLevels[types[i]][j];
				}
			}
		}
		for (int i = 1; i < cars.length; i++) {
			cars[i] = new Snake(types[i], false, upgrades[i - 1], characterOrder[i], this);
		}
	}

	private void loadCarImage(int type) {
		// Each image is built once; later calls reuse it until changeScreen releases it.
		if (carImages[type] == null) {
			carImages[type] = buildImage(type + 18);
		}
	}

	private void startRace() {
		// Restarts on the existing cars and track without reloading anything: it resets every car,
		// clears the flash timers, lays out the grid and goes back to the countdown.
		for (int i = cars.length - 1; i >= 0; i--) {
			cars[i].reset();
			cars[i].initState();
		}
		for (int i = 0; i < flashTimers.length; i++) {
			flashTimers[i] = -1;
		}
		layoutCars();
		screen = GameData.SCREEN_RACE;
		dialogFlags = 0;
		raceState = 1;
		highlightCar = -1;
		pauseTime = 0L;
		boostTimer = 0;
		boostLevel = 0;
	}

	// places the cars on the starting grid behind the last one
	private void layoutCars() {
		// The last car starts 3 points before the track's end on the right quarter, in 1st place.
		// Each earlier car goes posShift segments further back and one place lower. With roadWidth
		// 80 the lane offset alternates -20 and 20, and each wrap shrinks posShift by cars.length
		// / 2, never below 1.
		int spacing = RoadRenderer.roadWidth >> 2;
		int posShift = cars.length - 1;
		cars[cars.length - 1].segment = track.getPointCount() - 3;
		cars[cars.length - 1].tint = 1;
		cars[cars.length - 1].xOffset = spacing;
		int offset = spacing - (RoadRenderer.roadWidth >> 1);
		for (int i = cars.length - 2; i >= 0; i--) {
			// Sets a starting heading for each track theme.
			switch (track.theme) {
			case 0:
				cars[i].heading = 307;
				break;
			case 1:
				cars[i].heading = 339;
				break;
			case 2:
				cars[i].heading = 90;
				break;
			case 3:
				cars[i].heading = 90;
				break;
			case 4:
				cars[i].heading = 90;
				break;
			case 5:
				cars[i].heading = 307;
				break;
			default:
				break;
			}
			cars[i].segment = cars[i + 1].segment - posShift;
			cars[i].xOffset = offset;
			cars[i].tint = (byte) (cars.length - i);
			// The player (index 0) starts last and centred, in place cars.length.
			if (i == 0) {
				cars[i].xOffset = 0;
				cars[i].segment = cars[i + 1].segment - posShift;
				track.update();
				return;
			}
			if ((offset -= RoadRenderer.roadWidth >> 1) < -RoadRenderer.roadWidth >> 2) {
				offset = RoadRenderer.roadWidth >> 2;
				if ((posShift -= cars.length / 2) < 1) {
					posShift = 1;
				}
			}
		}
		track.update();
		track.heading = track.getTargetAngle();
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == okCommand) {
			String name;
			// Names longer than two bytes in the platform's default encoding are refused with a
			// one-second alert, and the form stays open.
			if ((name = nameField.getString()).getBytes().length > 2) {
				if (alert == null) {
					alert = new Alert("\u63d0\u793a", "\u4e0d\u80fd\u8d85\u8fc72\u4e2a\u5b57", null, AlertType.WARNING);
				}
				alert.setTimeout(1000);
				display.setCurrent(alert, nameForm);
				return;
			}
			// The time goes into the first empty slot, or replaces the last slot when all slots
			// are full.
			for (int i = 0; i < records[trackSel].length; i++) {
				if (records[trackSel][i] == -1 || i == records[trackSel].length - 1) {
					records[trackSel][i] = lapTimes[bestLapIndex];
					recordNames[trackSel][i] = name;
					highlightIndex = (byte) i;
					break;
				}
			}
			// selection sort, empty entries stay at the end
			for (int i = 0; i < records[trackSel].length - 1; i++) {
				int j = i;
				for (int k = i + 1; k < records[trackSel].length; k++) {
					if (records[trackSel][k] != -1 && records[trackSel][j] > records[trackSel][k]) {
						j = k;
					}
				}
				if (j != i) {
					// highlightIndex follows the new entry when it is swapped. Inserting 600 into
					// {500, 700, -1, -1, -1} lands it in slot 2, and it ends up in slot 1.
					if (highlightIndex == j) {
						highlightIndex = (byte) i;
					}
					int lapTime = records[trackSel][j];
					records[trackSel][j] = records[trackSel][i];
					records[trackSel][i] = lapTime;

					String names = recordNames[trackSel][j];
					recordNames[trackSel][j] = recordNames[trackSel][i];
					recordNames[trackSel][i] = names;
				}
			}
			// Saves the table, shows the ranking dialog and returns the display to this canvas.
			saveRecords();
			openDialog(5, null);
			display.setCurrent(this);
			active = true;
		}
	}

	private void drawShadowText(String text, int x, int y) {
		// Draws the text four times offset diagonally by 1 px in the highlight colour, then once
		// in the background colour on top, which gives an outline.
		drawText(text, graphics, GameData.highlightColor, x - 1, y - 1);
		drawText(text, graphics, GameData.highlightColor, x + 1, y - 1);
		drawText(text, graphics, GameData.highlightColor, x - 1, y + 1);
		drawText(text, graphics, GameData.highlightColor, x + 1, y + 1);
		drawText(text, graphics, GameData.backgroundColor, x, y);
	}

	protected final void hideNotify() {
		// Pauses the game. showNotify does nothing, so play resumes only when the left soft key is
		// pressed.
		active = false;
	}

	protected final void showNotify() {
	}

	/**
	 * Receives the cumulative time at the end of lap and stores that lap's own time. For example,
	 * 3000, then 6200, then 9000 become laps of 3000, 3200 and 2800.
	 */
	public final void onLapTime(int lapTime, int lap) {
		// Earlier entries of lapTimes already hold single-lap times, so subtracting them all from
		// the cumulative value leaves this lap's own time.
		lapTimes[lap] = lapTime;
		if (lap != 0) {
			for (int i = 0; i < lap; i++) {
				lapTimes[lap] -= lapTimes[i];
			}
		}
		if (modeIndex == 2) {
			newRecord = false;
			return;
		}
		// After the last lap, the fastest lap is found. It counts as a new record if any slot of
		// the track's table is empty or slower, and trackSel is set to that track so commandAction
		// writes there.
		if (lap == lapTimes.length - 1) {
			bestLapIndex = 0;
			for (int i = 1; i < lapTimes.length; i++) {
				if (lapTimes[i] < lapTimes[bestLapIndex]) {
					bestLapIndex = (byte) i;
				}
			}
			for (int i = 0; i < records[track.theme].length; i++) {
				if (records[track.theme][i] == -1 || records[track.theme][i] > lapTimes[bestLapIndex]) {
					trackSel = track.theme;
					newRecord = true;
					return;
				}
			}
			newRecord = false;
		}
	}
}
