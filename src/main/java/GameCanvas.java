import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
	public static int screenMode;
	public static long pressedKeys, pendingPressedKeys, justPressedKeys;
	public static int keyBandCount;
	public static long[] lastPressFrames;
	public static long doubleTappedKeys, releasedKeys, repeatedKeys;
	private static long lastRepeatTime;
	private static int pauseTimer, cheatCode, cheatModulus;
	private static boolean cheatEntryOpen;
	private static long comboMask;
	// Key codes for each bit of the key masks
	private static final int[][] bandTable = { { 48 }, { 49 },
			{ 50 }, { 51 }, { 52 }, { 53 }, { 54 }, { 55 }, { 56 }, { 57 },
			{ 35 }, { 42 }, { -6 }, { -7 }, { -5 }, { -3 }, { -4 }, { -1 },
			{ -2 }, new int[0],
			{ 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 },
			{ 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 },
			{ 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 },
			{ 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 } };
	public static int cheatFlags;
	public static GameCanvas instance;
	public static boolean capFrameRate = true;
	private static long gameTime, lastUpdate = 0;
	public static int runFlags = 1;
	public static Random random;
	public static int screenWidth = 128, screenHeight = 160;
	public static short autoPauseDelay;
	public static int screenLayout;
	private static byte gameState = 0;
	private static final short[] sineTable = new short[] { 0, 36, 71, 107, 143, 178, 213, 248, 282, 316, 350, 384, 416, 449, 481, 512, 543, 573, 602, 630, 658, 685, 711, 737, 761, 784, 807, 828, 849, 868, 887, 904, 920, 935, 949, 962, 974, 984, 994, 1002, 1008, 1014, 1018, 1022, 1023, 1024 };
	public static pacmanparty midlet;
	public static int frameCounter;
	public static int frameIndex;
	private static int scrollOffset;
	private static int scrollLimit;
	public static boolean audioReady;
	public static boolean coreReady;
	public static UnitActor[] entities;
	public static boolean roundActive;
	public static boolean roundOver;
	public static int roundNumber;
	public static int roundTimer;
	public static UnitActor cursorEntity;
	public static boolean menuVisible;
	public static int menuCount;
	public static short[] menuItems = new short[21];
	public static short[] menuLabels = new short[22];
	public static int menuTop;
	public static int menuBottom;
	public static UnitActor[] menuEntities;
	public static int levelWidth;
	public static int levelHeight;
	public static int sequenceStep;
	public static int levelCount;
	public static byte[] tileData;
	public static short tileWidth;
	public static short tileHeight;
	public static boolean mapDirty;
	public static Image mapImage;
	public static Graphics mapGraphics;
	public static short mapOffsetX;
	public static short mapOffsetY;
	public static short mapScroll;
	public static Image[] images;
	public static int viewX;
	public static int viewY;
	public static int viewWidth;
	public static int viewHeight;
	public static int originX;
	public static int originY;
	public static int boardX;
	public static int boardY;
	public static int boardWidth;
	public static int boardHeight;
	public static int cellWidth;
	public static int cellHeight;
	public static int columns;
	public static int rows;
	public static int dotCount;
	public static int dotsEaten;
	public static int pelletCount;
	public static byte[] cellFlags;
	public static byte[] cellTypes;
	public static byte[] cellItems;
	public static boolean[] cellVisited;
	public static int bonusTimer;
	public static byte[] wallData;
	public static byte[] pathData;
	public static int spawnX;
	public static int spawnY;
	public static int spawnDelay;
	public static int[] playerScores = new int[3];
	public static boolean[] playerActive = new boolean[3];
	public static boolean[] playerDone = new boolean[3];
	public static int[] playerLives = new int[3];
	public static int[] playerPositions = new int[3];
	public static int turn;
	public static int turnTimer;
	public static int currentPlayer;
	public static int playerCount;
	public static int winner;
	public static int bonusScore;
	public static int tileSetSize;
	public static int comboCount;
	public static int comboTimer;
	public static int stepCount;
	public static int[] playerX = new int[3];
	public static int[] playerY = new int[3];
	public static int[] playerDirection = new int[3];
	public static int[] playerSpeed = new int[3];
	public static byte[] digitBuffer = new byte[10];
	public static int[][] playerStats = new int[3][7];
	public static int[][] playerItems = new int[3][7];
	public static int[][] playerRanks = new int[3][7];
	public static int[] playerBonus = new int[3];
	public static int targetX;
	public static int targetY;
	public static int targetIndex;
	public static int targetTimer;
	public static boolean timerRunning;
	public static long timerStart;
	public static int speechTextId;
	public static int countdownStep;
	public static int countdownLimit;
	public static int[][] playerKeys = new int[3][4];
	public static int[] playerOrder = new int[3];
	public static boolean orderChanged;
	public static int selectedIndex;
	public static int selectedRow;
	public static int selectedColumn;
	public static UnitActor selectedEntity;
	public static boolean selectionLocked;
	public static int dialogX;
	public static int dialogY;
	public static byte dialogType;
	public static int dialogTimer;
	public static long dialogStart;
	public static int messageIndex;
	public static int messageTimer;
	public static boolean messageVisible;
	public static boolean messageQueued;
	public static byte messageType;
	public static int highlightIndex = -1;
	public static int highlightTimer;
	public static int highlightCount;
	public static UnitActor[] markers = new UnitActor[3];
	public static int[] scratchValues = new int[107];
	public static UnitActor arrowEntity;
	public static byte arrowDirection;
	public static int arrowTimer;
	public static int[] pieceValues = new int[18];
	public static UnitActor[] pieces = new UnitActor[18];
	public static int[] pieceStates = new int[18];
	public static int[] markerStates = new int[3];
	public static int pieceCount;
	public static UnitActor[] ghosts = new UnitActor[3];
	public static int[][] ghostTargets = new int[3][3];
	public static int[] ghostStates = new int[3];
	public static UnitActor[] fruits = new UnitActor[3];
	public static int[] fruitValues = new int[4];
	public static int fruitTimer;
	public static int fruitIndex;
	public static int fruitCount;
	public static int[] effectFrames;
	public static UnitActor[] effects;
	public static int[] effectX;
	public static int[] effectY;
	public static int effectCount;
	public static boolean effectsActive;
	public static int particleCount;
	public static int[] particleX;
	public static int[] particleY;
	public static int[] particleLife;
	public static UnitActor[] particles;
	public static boolean particlesActive;
	public static int shakeX;
	public static int shakeY;
	public static int shakeTimer;
	public static int shakePower;
	public static UnitActor[] icons = new UnitActor[3];
	public static int iconIndex;
	public static int[] iconOffsets = new int[2];
	public static int iconX;
	public static int iconY;
	public static int[] iconFrames;
	public static int iconTimer;
	public static boolean bannerVisible;
	public static boolean bannerClosing;
	public static UnitActor banner;
	public static int bannerX;
	public static int bannerY;
	public static int bannerWidth;
	public static int bannerHeight;
	public static int bannerTimer;
	public static int bannerStep;
	public static int[] frameOffsets = new int[] {};
	public static int[] clipX = new int[] {};
	public static int[] clipY = new int[] {};
	public static int[] clipWidth = new int[] {};
	public static int[] clipHeight = new int[] {};
	public static int[] bonusFrames = new int[] { 54, 55, 56, 57, 58, 59 };
	public static int[] walkFrames = new int[] { 46, 47, 48, 49, 50, 51, 52, 53 };
	public static SpriteSet player;
	public static SpriteSheet primaryEffect;
	public static SpriteSheet secondaryEffect;
	public static int resultIndex;
	public static int resultTimer;
	public static int resultCount;
	public static byte resultType;
	public static boolean resultShown;
	public static int rewardValue;
	public static int rewardTimer;
	public static long rewardStart;
	public static int prizeIndex;
	public static int prizeCount;
	public static int[] prizeIds = new int[10];
	public static int[] prizeValues = new int[10];
	public static boolean[] prizeTaken = new boolean[3];
	public static UnitActor[] prizeEntities;
	public static UnitActor[] prizeShadows;
	public static int spinIndex;
	public static int spinSpeed;
	public static long spinStart;
	public static long spinEnd;
	public static boolean spinning;
	public static long spinTime;
	public static UnitActor wheel;
	public static int wheelAngle;
	public static Image backImage;
	public static Graphics backGraphics;
	public static int backX;
	public static int backY;
	public static int backWidth;
	public static int backHeight;
	public static int scrollX;
	public static int scrollY;
	public static int scrollSpeedX;
	public static int scrollSpeedY;
	public static int[] scrollTargets;
	public static UnitActor[] avatars = new UnitActor[3];
	public static short[][] avatarPositions = new short[3][2];
	public static int[][] avatarTargets = new int[3][2];
	public static int avatarIndex;
	public static int avatarTimer;
	public static int avatarStep;
	public static int avatarCount;
	public static int avatarX;
	public static int avatarY;
	public static boolean avatarsReady;
	public static int dieValue;
	public static int dieTimer;
	public static byte dieFace;
	public static byte dieRolls;
	public static byte dieState;
	public static byte dieSide;
	public static boolean dieRolling;
	public static boolean[] unlocked;
	public static int unlockCount;
	public static int[] standings = new int[3];
	public static int[] standingScores = new int[] { 0, 0, 0 };
	public static int[] standingOrder = new int[] { 0, 1, 2 };
	public static final int[] charWidths = new int[] {};
	public static int[] charOffsets = new int[] {};
	public static int textX;
	public static int textY;
	public static char[] charMap = new char[] {};
	public static boolean textVisible;
	public static int textLength;
	public static int[] letterCodes = new int[26];
	public static byte[] textBuffer;
	public static byte textStyle;
	public static UnitActor textBox;
	public static int textTimer;
	public static short[] stringOffsets = new short[] {};
	public static byte[] stringData = new byte[] {};
	public static boolean[] soundLoops = new boolean[] { true, true, true, true, false, false, true, true, true,
			true, true, true, true, true, true, true, true, true, true, true, true, false, false, false, false,
			false, false, false, false };

	private static long keyMaskOf(int key) {
		long mask = 0;
		for (int i = 0; i < bandTable.length; i++) {
			for (int j = 0; j < bandTable[i].length; j++) {
				if (bandTable[i][j] == key) {
					mask |= (1L << i);
				}
			}
		}
		return mask;
	}

	private static void releaseKey(int k) {
		long mask = keyMaskOf(k);
		if (mask == 0) {
			return;
		}
		pressedKeys &= ~mask;
		releasedKeys |= mask;
	}

	public final void keyPressed(int k) {
		pressKey(k);
	}

	private static void pressKey(int k) {
		if (k == 0) {
			return;
		}

		long mask = keyMaskOf(k);
		if (mask == 0) {
			return;
		}

		if ((runFlags & 2) == 2) {
			if ((mask & selectMask(16384, 16384)) != 0) {
				restartGame();
			}
			return;
		}

		// Digit keys build up a cheat code
		if (cheatEntryOpen && mask >= 1 && mask <= 512) {
			cheatCode = cheatCode * 10;
			cheatCode += keyIndex(mask) - keyIndex(1);
			cheatCode = cheatCode % cheatModulus;
			switch (cheatCode) {
			case 12378912:
				cheatFlags |= 1;
				cheatCode = 0;
				break;
			case 79797979:
				cheatFlags |= 2;
				cheatCode = 0;
				break;
			}
		}

		synchronized (GameCanvas.class) {
			pressedKeys |= mask;
			pendingPressedKeys |= mask;
		}
	}
	private static boolean hasCheatFlag(int flag) {
		return (cheatFlags & flag) != 0;
	}

	public final void keyReleased(int k) {
		releaseKey(k);
	}

	// Marks keys pressed again within 5 frames as double taps
	private static void markDoubleTaps() {
		for (int i = 0; i < keyBandCount; i++) {
			long mask = (1L << i);
			if ((justPressedKeys & mask) != 0) {
				if (frameCounter - lastPressFrames[i] < 5) {
					doubleTappedKeys |= mask;
					lastPressFrames[i] = 0;

				} else {
					lastPressFrames[i] = frameCounter;
				}
			}
		}
	}

	private static void initKeys() {
		keyBandCount = bandTable.length;
		lastPressFrames = new long[keyBandCount];
		cheatEntryOpen = true;

		cheatModulus = 1;
		cheatFlags = 0;
		cheatCode = 0;
		for (int i = 0; i < 8; i++) {
			cheatModulus *= 10;
		}
	}

	private static void updateInput() {
		if (pendingPressedKeys != 0 || System.currentTimeMillis() - lastRepeatTime > 200) {
			repeatedKeys |= pressedKeys;
			lastRepeatTime = System.currentTimeMillis();
		}

		if (pauseTimer > 0) {
			pauseTimer--;
			pressedKeys = 0;
			pendingPressedKeys = 0;
			releasedKeys = 0;

			if (pauseTimer == 0) {
				resetInput();
			}
		}

	}
	private static void clearKeys() {
		justPressedKeys = 0;
		repeatedKeys = 0;
		doubleTappedKeys = 0;
		long m = comboMask;
		for (int i = 0; i < 32; i++) {
			if ((m & 1) != 0) {
				for (int j = 0; j < bandTable[i].length; j++) {
					releaseKey(bandTable[i][j]);
				}
			}
			m >>= 1;
		}
	}

	private static void resetInput() {
		pendingPressedKeys = 0;
		justPressedKeys = 0;
		releasedKeys = 0;
		pressedKeys = 0;
		repeatedKeys = 0;
		lastRepeatTime = System.currentTimeMillis();
	}

	private static int keyIndex(long key) {
		for (int i = 0; i < bandTable.length; i++) {
			if ((1L << i) == key) {
				return i;
			}
		}

		return Integer.MIN_VALUE;
	}

	public static boolean isJustPressed(long normal, long ls) {
		if (screenMode == 1) {
			if ((justPressedKeys & ls) != 0) {
				return true;
			}
		} else {
			if ((justPressedKeys & normal) != 0) {
				return true;
			}
		}

		return false;
	}

	public static boolean isPressed(long normal, long ls) {
		if (screenMode == 1) {
			if ((pressedKeys & ls) != 0) {
				return true;
			}
		} else {
			if ((pressedKeys & normal) != 0) {
				return true;
			}
		}

		return false;
	}

	public static boolean isRepeated(long normal, long ls) {
		if (screenMode == 1) {
			if ((repeatedKeys & ls) != 0) {
				return true;
			}
		} else {
			if ((repeatedKeys & normal) != 0) {
				return true;
			}
		}

		return false;
	}

	private static long selectMask(long normal, long ls) {
		if (screenMode == 1)
			return ls;
		return normal;
	}

	public static void setPauseTimer(int f) {
		if (pauseTimer < f)
			pauseTimer = f;
		releasedKeys = pressedKeys = pendingPressedKeys = justPressedKeys = 0;
	}
	public GameCanvas() {
	}

	public GameCanvas(pacmanparty app, Display dis) {
		midlet = app;
		instance = this;
		GameLogic.loadTimeout();
		GameLogic.loadInfoUrl();
		random = new Random();
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		screenLayout = screenWidth <= screenHeight ? 0 : 1;
		initKeys();
		initGame();
		tick();
		runFlags |= 4;
		resetFlags();
	}

	public static long tick() {
		gameTime = System.currentTimeMillis();
		long elapsed = gameTime - lastUpdate;
		lastUpdate = gameTime;
		return elapsed;
	}

	public static void exitGame() {
		try {
			stopGame();
			midlet.notifyDestroyed();
		} catch (Exception e) {
		}
	}

	public static DataInputStream openResource(String filename) throws Exception {
		DataInputStream is = null;
		InputStream stream;
		String name = "/" + filename;

		stream = Class.forName("pacmanparty").getResourceAsStream(name);
		if (stream == null)
			throw new IOException("File not found: " + name);

		is = new DataInputStream(stream);

		return is;
	}

	public static boolean isPortrait() {
		return screenLayout == 0;
	}

	public final void paint(Graphics canvasGraphics) {
		if (GameLogic.isUrlOpened()) {
			return;
		}

		if (gameState == 1) {
			return;
		}

		if (GameLogic.recordState != 0) {
			GameLogic.drawErrorScreen(canvasGraphics);
			return;
		}

		if ((runFlags & 2) == 2) {
			GameLogic.drawPauseScreen(canvasGraphics);
			return;
		}

		paintScreen(canvasGraphics);
	}

	public final void run() {
		long time = 0;
		while ((runFlags & 1) == 1) {
			frameCounter++;

			try {
				if (GameLogic.isUrlOpened()) {
					exitGame();
					break;
				} else if ((runFlags & 2) == 2) {
					Thread.sleep(100);
					repaint();
					serviceRepaints();
					continue;
				}
			} catch (Exception e) {
			}
			try {
				Thread.sleep(40);
			} catch (Exception e) {
			}

			gameTime = System.currentTimeMillis();
			if (lastUpdate == 0)
				lastUpdate = gameTime;

			long dt = gameTime - lastUpdate;
			if (autoPauseDelay > 0 && (runFlags & 4) == 4) {
				if (dt > autoPauseDelay) {
					pauseGame();
				}
			}

			// Keep frames at least 65 ms apart
			if (capFrameRate) {
				if (dt < 65) {
					try {
						Thread.sleep(65 - dt);
					} catch (Exception e) {
					}

					time = System.currentTimeMillis();
					if (time - gameTime < 1000)
						gameTime = time;
					dt = gameTime - lastUpdate;
				}
			}
			if (dt > 4000)
				dt = 4000;

			updateInput();

			lastUpdate = gameTime;

			// Taken together, so that a key pressed on the UI thread in between is not lost.
			synchronized (GameCanvas.class) {
				justPressedKeys = pendingPressedKeys;
				pendingPressedKeys = 0;
			}

			markDoubleTaps();
			releasedKeys = 0;

			if (GameLogic.recordState != 0)
				GameLogic.checkSaveState();
			else if ((runFlags & 2) != 2)
				tick(dt);

			clearKeys();

			if ((runFlags & 8) == 8) {
				while ((runFlags & 2) != 2) {
					try {
						Thread.sleep(1);
					} catch (Exception e) {
					}
				}
			}

			if ((runFlags & 1) == 1) {
				repaint();
				serviceRepaints();
			}

		}

	}

	public final void hideNotify() {
		if (autoPauseDelay <= 0)
			pauseGame();
	}

	public static void pauseGame() {
		resetInput();

		if ((runFlags & 4) != 4 || !GameLogic.threadStarted)
			return;

		if ((runFlags & 1) != 1 || (runFlags & 2) == 2 || (runFlags & 8) == 8)
			return;

		runFlags |= 2;
		GameLogic.suspendPlayback();
	}

	private static void restartGame() {
		if ((runFlags & 2) == 2) {
			resetInput();
			System.gc();
			System.gc();
			GameLogic.resumePlayback();
			runFlags = 1;
			runFlags |= 4;
			tick();
			resetInput();
			// The paused screen covered the HUD band, which is drawn only when dirty.
			invalidateHud();
		}
	}

	public static void stopGame() {
		if ((runFlags & 1) == 1) {
			if (GameLogic.threadStarted) {
				GameLogic.resetPlayback();
			}

			runFlags = 0;
		}
	}

	private static void initGame() {
	}

	public static void refresh() {
		instance.repaint();
		instance.serviceRepaints();
	}

	public static final int cosDegrees(int a) {
		return sinDegrees(90 - a);
	}

	public static int sinDegrees(int a) {
		int b = a % 360;

		if (b < 0)
			b += 360;
		if (b < 90)
			return sineTable[b / 2];
		else if (b < 180) {
			b -= 90;
			return sineTable[(90 - b) / 2];
		} else if (b < 270) {
			b -= 180;
			return -sineTable[b / 2];
		} else {
			b -= 270;
			return -sineTable[(90 - b) / 2];
		}
	}

	private static void resetFlags() {
		audioReady = false;
		coreReady = false;
		GameScreen.audioHintTimer = -1;
		if ((runFlags & 4) == 4)
			runFlags ^= 4;
	}

    public static long startTime;
    public static long lastTime;
    public static int frameCount;
    public static long deltaTime;
    private static long sleepTime;
    public static SpriteSet[] sprites;
    public static int gameMode;
    static int previousState;
    private static int pendingMode;
    public static UnitActor[] effectActors;
    public static boolean officialVendor;
    public static int sequenceLastStep;
    public static UnitActor currentBlock;
    public static boolean skinsLoaded;
    public static byte sceneFlags;
    public static int sceneMenu;
    public static short[] spriteSlots = new short[21];
    public static short[] imageOwners = new short[22];
    public static int objectCount;
    public static int sortedCount;
    public static UnitActor[] objects;
    public static byte[] mapBytes;
    public static int currentMap;
    public static short mapWidth;
    public static short mapHeight;
    public static short nextMapWidth;
    public static short tileMapHeight;
    public static int viewLeft;
    public static int viewTop;
    public static int viewRight;
    public static int cameraX;
    public static int cameraY;
    public static int tileSize;
    public static int halfTile;
    public static int hudHeight;
    public static int hudY;
    public static int turnCount;
    public static int roundCount;
    public static int activePlayer;
    public static int dicePlayer;
    public static int firstPlayer;
    public static int secondPlayer;
    public static int turnPlayer;
    public static UnitActor[] playerActors = new UnitActor[3];
    public static int phaseTimer;
    public static int cheatMoves0;
    public static int cheatMoves1;
    public static int cheatMoves2;
    public static int cheatWinMinigame;
    public static SpriteSet boardSprite;
    public static SpriteSheet primaryOverlay;
    public static SpriteSheet secondaryOverlay;
    public static int markerX;
    public static int markerY;
    public static int queuedSpriteCount;
    public static int anchor1X;
    public static int anchor1Y;
    public static int tokenWidth;
    public static int tokenHeight;
    public static int tokenStep;
    public static int anchor0X;
    public static int anchor0Y;
    public static int boardLayout;
    public static boolean[] bonusFlags;
    public static int[] playerCharacters = new int[] {0, 1, 2};
    // Character 0 draws from sheet 7 with palette 0, characters 1..4 from sheet 8 with palettes
    // 1..4, so the three players' minigame 2 colours (BonusGame.palette[palette + 1]) differ.
    public static final int[] config = new int[] {7, 0, 0, 0, 8, 0, 1, 0, 8, 0, 2, 0, 8, 0, 3, 0, 8, 0, 4, 0};
    public static int achievementUnlock;

    /**
     * Any exception during a frame's update is swallowed here, and changeState is then skipped, so
     * a pending state waits for the next tick.
     */
    private static void tick(long now) {
        try {
            updateEffects();
            GameScreen.tickHint();
            GameScreen.handleAudioKey();
            switch (gameMode) {
                case 0:
                    requestState(10);
                    officialVendor = ((MIDlet) midlet).getAppProperty("MIDlet-Vendor").trim().equals("NAMCO BANDAI Games Inc.");
                    break;
                case 10:
                    if (runBootStep()) {
                        runFlags |= 4;
                        GameScreen.enterGame();
                    }
                    break;
                case 20:
                    GameScreen.updateLogo(now);
                    break;
                case 30:
                    GameScreen.updateSplash(now);
                    break;
                case 40:
                    GameScreen.updateTitle();
                    break;
                case 45:
                    runScene();
                    break;
                case 48:
                    {
                        boolean done = false;
                        // All steps of the 48 sequence run in one tick. advanceScene returns
                        // advanceSequence in this mode, so with sequenceLastStep 20 the loop makes 21 calls.
                        // Step 1 preloads sounds and step 19 saves slot 0.
                        while (!done) {
                            done = advanceScene(0);
                        }
                        if (GameScreen.savedMenus[0] != -1) {
                            GameScreen.applyCommand(2);
                            break;
                        }
                        GameScreen.openSoundMenu();
                        break;
                    }
                case 50:
                    GameScreen.handleSelectionInput();
                    break;
                case 55:
                    GameScreen.updateTransition();
                    break;
                case 60:
                    if (runBoardLoadStep()) {
                        requestState(80);
                    }
                    break;
                case 70:
                    if (runMinigameLoadStep()) {
                        requestState(90);
                        if (isMinigameNew()) {
                            setMinigamePhase(1);
                            break;
                        }
                        resetRound(false);
                        setMinigamePhase(3);
                    }
                    break;
                case 80:
                    updateGame();
                    updateBonusTimers(now);
                    break;
                case 90:
                    updateMinigame(now);
                    break;
                case 95:
                    checkSkipKey();
                    break;
                case 100:
                    exitGame();
                    break;
                default:
                    break;
            }
            changeState();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * This only records the request. changeState applies it at the end of tick, so the last
     * request in a tick wins. A request equal to the current mode does not overwrite an earlier
     * one.
     */
    public static void requestState(int state) {
        if (state != gameMode) {
            pendingMode = state;
        }
    }

    /**
     * Enters the pending state and runs that state's one-time setup. tick calls this after the
     * mode's update.
     */
    public static void changeState() {
        if (pendingMode == gameMode) {
            return;
        }
        previousState = gameMode;
        gameMode = pendingMode;
        switch (gameMode) {
            case 10:
                startSequence(10, 36);
                return;
            case 20:
                {
                    GameScreen.initLogo();
                    refresh();
                    tick();
                    return;
                }
            case 30:
                {
                    GameScreen.initSplash();
                    refresh();
                    tick();
                    return;
                }
            case 40:
                {
                    GameScreen.initTitle();
                    refresh();
                    tick();
                    return;
                }
            case 45:
                startSequence(45, 11);
                return;
            case 48:
                startSequence(48, 20);
                return;
            case 50:
                GameScreen.updateLayout();
                if (GameScreen.mustLeave) {
                    GameLogic.stopIfPlaying();
                    return;
                }
                break;
            case 55:
                if (GameScreen.getLayoutKind(GameScreen.currentMenu) == 1 && GameScreen.getLayoutKind(GameScreen.previousMenu) == 1) {
                    GameScreen.waitCounter = 5;
                    return;
                }
                if (GameScreen.getLayoutKind(GameScreen.currentMenu) == 0 && GameScreen.getLayoutKind(GameScreen.previousMenu) == 0) {
                    GameScreen.transitionSprite.setAnimId(GameScreen.transitionSprite.animId + 2);
                    return;
                }
                // Switches straight on to 50 in the same call, so 50's layout runs now and
                // previousState ends up as 55.
                requestState(50);
                changeState();
                break;
            case 60:
                cleanupMemory();
                layoutMap(nextBoard);
                startSequence(60, 20);
                return;
            case 70:
                cleanupMemory();
                prepareTransition();
                // The sequence grows with queuedSpriteCount: queuedSpriteCount 3 gives sequenceLastStep 16, which is 17
                // steps.
                startSequence(70, 10 + 2 * queuedSpriteCount);
                return;
            case 80:
                invalidateHud();
                return;
            case 90:
                invalidateHud();
                return;
            case 95:
                GameScreen.hideHint();
                clearEffects();
                GameLogic.stopIfPlaying();
                return;
            default:
                break;
        }
    }

    public final void playerUpdate(Player player, String event, Object data) {
    }

    private static void initEffects() {
        effectActors = new UnitActor[10];
        for (int i = 0; i < 10; i++) {
            effectActors[i] = new UnitActor(1, -1);
            effectActors[i].setAnimId(-1);
        }
    }

    private static void placeEffect(int effectId, int x, int y) {
        if (effectId < 0) {
            return;
        }
        effectActors[effectId].setLocation(x, y);
    }

    /**
     * Returns whether the animation has finished; a negative id gives false.
     */
    private static boolean isEffectDone(int effectId) {
        if (effectId < 0) {
            return false;
        }
        return effectActors[effectId].isAnimDone();
    }

    /**
     * A finished animation is reset to -1 before update.
     */
    private static void updateEffects() {
        if (effectActors == null) {
            return;
        }
        for (int i = 0; i < 10; i++) {
            if (effectActors[i].isAnimDone()) {
                effectActors[i].setAnimId(-1);
            }
            effectActors[i].update();
        }
    }

    public static void clearEffects() {
        if (effectActors == null) {
            return;
        }
        for (int i = 0; i < 10; i++) {
            effectActors[i].setAnimId(-1);
        }
    }

    private static void paintScreen(Graphics g) {
        switch (gameMode) {
            case 0:
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                break;
            case 10:
                drawLoadingBar(g);
                break;
            case 20:
                GameScreen.drawLogo(g);
                break;
            case 30:
                GameScreen.drawSplash(g);
                break;
            case 40:
                GameScreen.drawTitle(g);
                break;
            case 45:
            case 60:
                drawProgress(g);
                break;
            case 48:
                GameScreen.draw(g);
                break;
            case 50:
                GameScreen.draw(g);
                break;
            case 55:
                GameScreen.drawBackground(g);
                if (!GameScreen.mustLeave && GameScreen.getMenuKind(GameScreen.currentMenu) != 1 && GameScreen.getMenuKind(GameScreen.currentMenu) != 2) {}
                break;
            case 70:
                drawProgress(g);
                break;
            case 80:
                drawScreen(g);
                break;
            case 90:
                drawOverlayScreen(g);
                break;
            case 95:
                drawMessageScreen(g);
                break;
            default:
                break;
        }
        drawEffects(g);
        GameScreen.drawAudioHint(g);
    }

    /**
     * Effects are drawn after the mode's screen and before the toast, with the clip reset to the
     * full screen.
     */
    private static void drawEffects(Graphics g) {
        if (effectActors == null) {
            return;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        for (int i = 0; i < 10; i++) {
            effectActors[i].draw(g);
        }
    }

    public static void clearScreen(Graphics g, int bgColour) {
        g.setColor(bgColour);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * The popup is cleared before gc so its memory can be collected in the same pass.
     */
    private static void cleanupMemory() {
        GameScreen.releaseBackground();
        System.gc();
    }

    /**
     * Once skinsLoaded is set, sprites 7 and 8 are not reloaded; only the assignments are redone.
     * Sprite 7 goes to player 0, slot 0 and boardSprite. Sprite 8 goes to players 1 and 2 and to
     * slots 4, 8, 12 and 16.
     */
    private static void setupSkins(boolean loaded) {
        if (!skinsLoaded) {
            loadSprite(7, true, false);
            loadSprite(8, false, true);
            sprites[7].sheet = primaryOverlay;
            sprites[8].sheet = secondaryOverlay;
        }
        config[0] = 7;
        for (int i = 1; i <= 4; i++) {
            config[i * 4] = 8;
        }
        boardSprite = sprites[7];
        if (playerActors[0] != null) {
            playerActors[0].spriteIndex = 7;
            playerActors[1].spriteIndex = 8;
            playerActors[2].spriteIndex = 8;
        }
        // skinsLoaded takes the argument, so passing false makes the next call reload both
        // sprites.
        skinsLoaded = loaded;
        for (int i = 0; i < 3; i++) {
            initHudIcon(i, playerCharacters[i]);
        }
    }

    private static void initBoard() {
        // Anchor points are stored relative to the origin of the frame found by findFrame(34, 0).
        int frame = boardSprite.findFrame(34, 0);
        hudIconWidth = boardSprite.frameWidths[frame];
        hudIconHeight = boardSprite.frameHeights[frame];
        topBarHeight = 20;
        countOffsetX = boardSprite.getPartX(frame, 1) - boardSprite.getOriginX(frame);
        countOffsetY = boardSprite.getPartY(frame, 1) - boardSprite.getOriginY(frame);
        stockOffsetX = boardSprite.getPartX(frame, 0) - boardSprite.getOriginX(frame);
        stockOffsetY = boardSprite.getPartY(frame, 0) - boardSprite.getOriginY(frame);
        bonusFlags = new boolean[3];
    }

    // Runs one loading step per call; returns true once all steps are done.
    private static boolean runBootStep() {
        // Each case leaves through the labelled block. Only steps 16 to 36, and step 15 when
        // Cheat-UnlockMinigames is set, reach the sleep or advanceScene below. startSequence(10,
        // 36) makes this run steps 0 to 36, one per tick.
        loading: {
            switch (sequenceStep) {
                case 0:
                    GameLogic.initPacks();
                    sprites = new SpriteSet[21];
                    initFonts();
                    break loading;
                case 1:
                    loadSprite(19, true, false);
                    loadSprite(9, false, false);
                    loadSprite(18, false, false);
                    loadSprite(20, false, true);
                    break loading;
                // Steps 2 to 6 share one open image pack: step 2 opens it and step 6 closes it.
                // These steps must stay in order, with nothing else selecting from DataReader
                // between them.
                case 2:
                    primaryOverlay = loadOverlay(8, true, false);
                    break loading;
                case 3:
                    secondaryOverlay = loadOverlay(9, false, false);
                    break loading;
                case 4:
                    loadSpriteImages(9, 10, false, false);
                    break loading;
                case 5:
                    loadSpriteImages(19, 20, false, false);
                    break loading;
                case 6:
                    loadSpriteImages(18, 19, false, false);
                    loadSpriteImages(20, 21, false, true);
                    break loading;
                case 7:
                    GameLogic.startThread();
                    iconFrames = new int[12];
                    break loading;
                // Needs the overlays from steps 2 and 3, which setupSkins attaches to sprites 7
                // and 8. initBoard then reads boardSprite, which setupSkins sets.
                case 8:
                    setupSkins(true);
                    initBoard();
                    break loading;
                // Reads sprite 19, created in step 1 with its images loaded in step 5, into the
                // array allocated in step 7.
                case 9:
                    for (int i = 0; i < 12; i++) {
                        digitWidths[i] = sprites[19].getFrameWidth(10 + i, 0);
                    }
                    break loading;
                case 10:
                case 13:
                    break loading;
                // Creates the effect actors. Until then updateEffects, clearEffects and drawEffects
                // return early on their null check.
                case 11:
                    GameScreen.init();
                    initEffects();
                    break loading;
                case 12:
                    initAchievements();
                    GameScreen.load(0);
                    GameScreen.load(1);
                    GameScreen.load(2);
                    break loading;
                case 14:
                    initSound();
                    break loading;
                case 15:
                    {
                        System.gc();
                        String startCookies;
                        if ((startCookies = midlet.getAppProperty("Cheat-StartCookies")) != null) {
                            // The cast to short wraps values outside -32768 to 32767; for example,
                            // 40000 becomes -25536.
                            achievementStats[8] = (short) Integer.parseInt(startCookies.trim());
                        }
                        String startPCookies;
                        if ((startPCookies = midlet.getAppProperty("Cheat-StartPCookies")) != null) {
                            achievementStats[9] = (short) Integer.parseInt(startPCookies.trim());
                        }
                        cheatMoves0 = 0;
                        cheatMoves1 = 0;
                        cheatMoves2 = 0;
                        String player0Moves;
                        if ((player0Moves = midlet.getAppProperty("Cheat-Player0MoveXSquares")) != null) {
                            cheatMoves0 = Integer.parseInt(player0Moves.trim());
                        }
                        String player1Moves;
                        if ((player1Moves = midlet.getAppProperty("Cheat-Player1MoveXSquares")) != null) {
                            cheatMoves1 = Integer.parseInt(player1Moves.trim());
                        }
                        String player2Moves;
                        if ((player2Moves = midlet.getAppProperty("Cheat-Player2MoveXSquares")) != null) {
                            cheatMoves2 = Integer.parseInt(player2Moves.trim());
                        }
                        cheatWinMinigame = -1;
                        String winMinigame;
                        if ((winMinigame = midlet.getAppProperty("Cheat-WinMinigame")) != null) {
                            cheatWinMinigame = Integer.parseInt(winMinigame.trim());
                        }
                        // -2 means no achievement cheat. The property's presence alone sets -1,
                        // whatever its value. GameScreen.introDone is cleared only when that property
                        // is absent, and set only when Cheat-UnlockMinigames trims to exactly
                        // true.
                        achievementCursor = -2;
                        String unlockAchievements;
                        if ((unlockAchievements = midlet.getAppProperty("Cheat-UnlockAchievements")) != null) {
                            achievementCursor = -1;
                        } else {
                            GameScreen.allUnlocked = false;
                        }
                        String unlockMinigames;
                        if ((unlockMinigames = midlet.getAppProperty("Cheat-UnlockMinigames")) != null) {
                            if (unlockMinigames.trim().compareTo("true") == 0) {
                                GameScreen.allUnlocked = true;
                            }
                            // A plain break leaves only the switch, so this step falls through to
                            // the 50 ms sleep below.
                            break;
                        }
                        break loading;
                    }
                default:
                    break;
            }
            // With a language index set, advanceScene(16) makes step 17 preload sounds and step 35
            // save slot 0. gameMode is 10 here, so it never advances sequenceStep itself.
            if (GameScreen.languageIndex != -1 && sequenceStep >= 16 && sequenceStep < 36) {
                advanceScene(16);
            } else {
                try {
                    Thread.sleep(50L);
                } catch (Exception ex) {}
            }
        }
        return advanceSequence();
    }

    private static void initFonts() {
        // Runs once. The title font and the menu and text fonts each come from loading font 0.
        if (!coreReady) {
            GameLogic.initCaches();
            GameLogic.loadFontData();
            GameLogic.selectFont(0);
            GameScreen.titleFontHeight = GameLogic.fontHeight;
            GameLogic.loadFontData();
            GameLogic.selectFont(0);
            GameScreen.menuFontHeight = GameLogic.fontHeight;
            GameScreen.textFontHeight = GameLogic.fontHeight;
            coreReady = true;
            refresh();
        }
    }

    private static void initSound() {
        if (!audioReady) {
            GameLogic.loadLanguages();
            GameScreen.load(4);
            // Music follows the language index only when resuming with one set; otherwise it uses
            // index 0.
            GameLogic.loadPackSet(GameLogic.getLanguageId(gameOver && GameScreen.languageIndex != -1 ? GameScreen.languageIndex : 0));
            GameLogic.setAudioEnabled(false, true, true);
            audioReady = true;
            refresh();
        }
    }

    private static boolean runMinigameLoadStep() {
        loadMinigameSprites(0, sequenceStep);
        return advanceSequence();
    }

    /**
     * The flags are packed into sceneFlags as bits: 1 is allowPause, 2 is withTransition and 4 is
     * active.
     */
    public static void enterScene(int index, boolean withTransition, boolean active, boolean allowPause) {
        sceneMenu = index;
        sceneFlags = 0;
        if (withTransition) {
            sceneFlags |= 2;
        }
        if (active) {
            sceneFlags |= 4;
        }
        if (allowPause) {
            sceneFlags |= 1;
        }
        requestState(45);
    }

    /**
     * Steps 0 to 5 run runMinigameExitStep when bit 2 is set, and step 6 releases resources when bit 4 is set.
     * Steps from 7 run loadAssets phases from 0 when bit 1 is set; with sequenceLastStep 11 those are phases 0 to
     * 4.
     */
    private static void runScene() {
        if (sequenceStep >= 7) {
            if ((sceneFlags & 1) != 0) {
                GameScreen.loadAssets(sequenceStep - 7);
            }
        } else if (sequenceStep >= 6) {
            if ((sceneFlags & 4) != 0) {
                unloadLevel();
            }
        } else if ((sceneFlags & 2) != 0) {
            runMinigameExitStep(sequenceStep);
        }
        if (advanceSequence()) {
            if (sceneMenu == 25) {
                // The third argument is the remaining player, since indices 0, 1 and 2 sum to 3.
                // Players 0 and 2 leave 1.
                GameScreen.showResults(winnerIndex, runnerUpIndex, 3 - winnerIndex - runnerUpIndex);
            } else {
                if (sceneMenu != 19 && sceneMenu != 20 && sceneMenu != 21) {
                    GameScreen.openMenu(sceneMenu);
                } else {
                    // Screens 19 to 21 push state 2 and then two screens. Only 19 adds
                    // GameScreen.defaultLevel to its argument.
                    byte middle = 0;
                    if (sceneMenu == 19) {
                        middle = GameScreen.defaultLevel;
                    }
                    GameScreen.openMenu(2);
                    GameScreen.enterMenu(18, GameScreen.lastPlayMode + 1);
                    GameScreen.enterMenu(sceneMenu, 2 + middle);
                }
                GameScreen.startMenuMusic();
            }
        }
        refresh();
    }

    private static boolean advanceScene(int startingLevel) {
        switch (sequenceStep - startingLevel) {
            case 1:
                for (int i = 0; i < 6; i++) GameLogic.loadPackChunk(i);
                break;
            case 19:
                {
                    GameScreen.save(0);
                    refresh();
                    break;
                }
            default:
                break;
        }
        if (gameMode == 48) {
            return advanceSequence();
        }
        return false;
    }

    /**
     * Resets the step counter for a staged sequence; the mode itself switches at the next
     * changeState. currentBlock is created once and then reused.
     */
    private static void startSequence(int state, int steps) {
        sequenceStep = 0;
        sequenceLastStep = steps;
        requestState(state);
        if (currentBlock == null) {
            currentBlock = new UnitActor(0, 7);
        }
        // Sound that is playing when a sequence starts is stopped and marked paused.
        if (GameLogic.threadStarted) {
            GameLogic.stopIfPlaying();
            GameLogic.resetPlayback();
        }
        refresh();
    }

    /**
     * Advances one step and returns true once sequenceStep passes sequenceLastStep, so sequenceLastStep N gives N + 1
     * steps, 0 to N.
     */
    private static boolean advanceSequence() {
        sequenceStep++;
        refresh();
        if (sequenceStep > sequenceLastStep) {
            return true;
        }
        return false;
    }

    private static void drawLoadingBar(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setClip(0, 0, screenWidth, screenHeight);
        fillScreen(g, 27625, 59866);
        if (gameMode != 10 && gameMode != 48) {
            drawLoadingText(g);
        }
        // The segment is 1/80 of the longer side, but at least 3 px. For 240x320 the segment is 4
        // and barWidth is 236, rounded down to a multiple of segment/2. x starts at 2 and squares
        // step 6 px. sequenceLastStep must not be zero.
        int longSide = screenWidth >= screenHeight ? screenWidth : screenHeight;
        int segmentSize = longSide / 80 >= 3 ? longSide / 80 : 3;
        int barWidth = (screenWidth - segmentSize) / (segmentSize / 2) * (segmentSize / 2);
        int x = (screenWidth - barWidth) / 2;
        // end includes the left margin. At sequenceStep 0, end is 0, which is below x, so no square
        // is drawn.
        int end = (x + barWidth) * sequenceStep / sequenceLastStep;
        for (; x <= end; x += segmentSize + segmentSize / 2) {
            // The shadow offset is segment/4, at least 1 px. The shadow is drawn first so the
            // square covers it.
            int shadow = 1 >= segmentSize / 4 ? 1 : segmentSize / 4;
            g.setColor(6758926);
            g.fillRect(x + shadow, screenHeight - segmentSize * 3 / 2 + shadow, segmentSize, segmentSize);
            g.setColor(16774796);
            g.fillRect(x, screenHeight - segmentSize * 3 / 2, segmentSize, segmentSize);
        }
    }

    private static void drawProgress(Graphics g) {
        drawLoadingBar(g);
    }

    private static void drawLoadingText(Graphics g) {
        GameLogic.selectFont(0);
        // Animated dots, padded with spaces to four characters
        String loading = "";
        for (int i = 0; i < 4; i++) {
            char dot = i < frameCounter % 4 ? '.' : ' ';
            loading = new StringBuffer().append(loading).append(dot).toString();
        }
        int longSide = screenWidth >= screenHeight ? screenWidth : screenHeight;
        int segmentSize = longSide / 80 >= 3 ? longSide / 80 : 3;
        // Width is measured with a fixed three dots. The text is anchored BOTTOM|LEFT (36), so it
        // does not shift as the dots change.
        int width = GameLogic.measurePacked(152) + GameLogic.measureString("...");
        GameLogic.drawText(g, new StringBuffer().append(GameLogic.decodeString(152)).append(loading).toString(),
                screenWidth - width - 8, screenHeight - segmentSize * 3 / 2, 36);
    }

    public static void loadSprite(int spriteId, boolean async) {
        loadSprite(spriteId, async, async);
    }

    /**
     * openPack and closePack let a caller load several sprites under one open sprite pack. With
     * both false, the pack must already be open.
     */
    public static void loadSprite(int spriteId, boolean openPack, boolean closePack) {
        if (openPack) {
            DataReader.init("s", GameLogic.spritePackOffsets);
        }
        DataReader.seekTo(spriteId);
        sprites[spriteId] = new SpriteSet();
        sprites[spriteId].load();
        if (closePack) {
            DataReader.close();
        }
    }

    public static void loadSpriteImages(int spriteId, int imageId, boolean usePack) {
        loadSpriteImages(spriteId, imageId, usePack, usePack);
    }

    /**
     * sprites[spriteId] must already exist; this fills in its images from image entry imageId.
     */
    public static void loadSpriteImages(int spriteId, int imageId, boolean openPack, boolean closePack) {
        if (openPack) {
            DataReader.init("i", GameLogic.imagePackOffsets);
        }
        DataReader.seekTo(imageId);
        sprites[spriteId].loadImages(true);
        if (closePack) {
            DataReader.close();
        }
    }

    private static SpriteSheet loadOverlay(int imageId, boolean openPack, boolean closePack) {
        if (openPack) {
            DataReader.init("i", GameLogic.imagePackOffsets);
        }
        DataReader.seekTo(imageId);
        SpriteSheet overlay;
        (overlay = new SpriteSheet()).load(true);
        if (closePack) {
            DataReader.close();
        }
        return overlay;
    }

    // Advances some animations by a random number of frames so they do not run in step.
    private static void desyncAnimations() {
        for (int i = 0; i < objectCount; i++) {
            UnitActor actor;
            int animId;
            if ((animId = (actor = objects[i]).animId) >= 180 || animId == 166) {
                // The sign bit is cleared before %, so steps is 0 to 15 and the loop advances 1 to
                // 16 frames.
                for (int steps = (random.nextInt() & 0x7fffffff) % 16; steps >= 0; steps--) {
                    actor.advanceFrame();
                }
            }
        }
    }

    // Inserts the actor into the objects list, kept sorted by depth; returns its index.
    private static int insertSorted(UnitActor actor) {
        if (actor == null) {
            return -1;
        }
        int index;
        if (sortedCount == 0) {
            index = 0;
        } else if (objects[sortedCount - 1].posY < actor.posY) {
            index = sortedCount;
        } else {
            // Equal depths go before existing ones. For depths 1, 3, 5 plus a new 3, the scan
            // stops at index 1 and the tail shifts right, giving 1, new 3, 3, 5. objects must have
            // room for sortedCount + 1.
            for (index = 0; index < sortedCount - 1 && objects[index].posY < actor.posY; index++) {}
            for (int k = sortedCount; k >= index + 1; k--) {
                objects[k] = objects[k - 1];
            }
        }
        objects[index] = actor;
        sortedCount++;
        return index;
    }

    private static void loadMap(int mapIndex) {
        DataReader.init("l", GameLogic.boardPackOffsets);
        // Map data sits at odd entries of the level pack: map 2 reads entry 5. tileMapWidth and
        // tileMapHeight must be set before this call.
        mapObjectData = DataReader.readEntry(mapIndex * 2 + 1);
        DataReader.close();
        mapWidth = tileMapWidth;
        mapHeightInTiles = tileMapHeight;
        // The camera is fixed-point with 10 fraction bits, 1024 per pixel. Tiles are 8 px and 20
        // px of the height are left out. The camera starts at the bottom-right: a 40-tile-wide map
        // on a 240 px screen gives (320 - 240) << 10 = 81920. A map smaller than the screen gives
        // a negative value.
        cameraX = (mapWidth * 8 - screenWidth) << 10;
        cameraY = (mapHeightInTiles * 8 - (screenHeight - 20)) << 10;
        cameraY &= ~0x3ff;
    }

    /**
     * Loads only sprites that are wanted (spriteSlots not -1) and not yet loaded, all under one
     * open pack.
     */
    private static void loadMissingSprites() {
        DataReader.init("s", GameLogic.spritePackOffsets);
        for (int i = 0; i < 21; i++) {
            if (spriteSlots[i] != -1 && sprites[i] == null) {
                loadSprite(i, false, false);
            }
        }
        DataReader.close();
    }

    /**
     * imageOwners[i] names the sprite that receives image i, or -1 for none. Those sprites must
     * already be loaded, as loadMissingSprites does.
     */
    private static void loadAssignedImages() {
        DataReader.init("i", GameLogic.imagePackOffsets);
        for (int i = 0; i < 22; i++) {
            short owner;
            if ((owner = imageOwners[i]) != -1) {
                loadSpriteImages(owner, i, false);
            }
        }
        DataReader.close();
    }

  public static long elapsedTime2;

  public static short[] levelTimes;
  public static int actorCount2;
  public static int activeObjects;
  public static byte[] mapObjectData;
  public static int bufferColumn;
  public static int bufferRow;
  public static int bufferOriginX;
  public static int bufferOriginY;
  public static byte[] mapTiles;
  public static short mapHeightInTiles;
  public static boolean cameraInit;
  public static Image backBuffer;
  public static Graphics backBuffer2;
  public static short layerCount;
  public static short tileMapWidth;
  public static short shieldTime;
  public static Image[] tileImages;
  public static int tileSetId;
  public static int viewPixelX;
  public static int viewPixelY;
  public static int layerReadPos;
  public static byte[] tileLayerData;
  public static byte[] alphaMask;
  public static byte[] tileSetData;
  public static boolean[] tileUsed;
  public static byte[] header;
  public static byte[] pngTrailer;
  public static int tileSetReadPos;
  public static int auxValue;
  public static int auxIndex;
  public static int auxCount;
  public static int auxTimer;
  public static int boardState;
  public static int auxState;
  public static int firstPlayerObject;
  public static int trackStartX;
  public static int trackStartY;
  public static int squareCount;
  public static int[] actorWidths;
  public static int[] actorHeights;
  public static int[] nodeFlags;
  public static UnitActor[] nodeBoxes;
  public static short[] keyTable;

  // keyTable: the sheet and image slot for each key of an object record (key k reads 2k, 2k+1).
  static {
    keyTable = new short[] { 2, 3, 3, 4, 4, 5, 5, 6 };
  }

  // Called once to count the level objects and once more to create them.
  private static void loadLevel(boolean create) {
    if (!create)
      objectCount = 3;
    nodeCount = 0;
    int offset = 2;

    offset += 4;
    // The object count is the byte at offset 6; each record then starts at offset 7.
    short count = ByteReader.readUnsignedByteAt(mapObjectData, 6);
    offset++;
    // The counting pass resets which sheets and slots are in use; the create pass keeps these
    // marks.
    if (!create) {
      for (int slot = 0; slot < 21; slot++) {
        spriteSlots[slot] = -1;
      }
      for (int slot = 0; slot < 22; slot++) {
        imageOwners[slot] = -1;
      }
    }

    for (int index = 0; index < count; index++) {
      short type = ByteReader.readUnsignedByteAt(mapObjectData, offset++);
      short x = ByteReader.readLeShortAt(mapObjectData, offset);

      offset += 2;
      short y = ByteReader.readLeShortAt(mapObjectData, offset);

      offset += 2;
      short anim;
      short sheet;
      short param;
      // Type 150 records have no anim, key, unused byte or param; they get no sprite sheet (-1).
      if ((type >= 150) && (type <= 150))
      {
        anim = 0;
        sheet = -1;
        param = 0;
      } else {
        anim = ByteReader.readUnsignedByteAt(mapObjectData, offset++);
        int key = ByteReader.readUnsignedByteAt(mapObjectData, offset++);
        offset++;
        param = ByteReader.readUnsignedByteAt(mapObjectData, offset++);
        // keyTable holds pairs of sheet and slot, so key k reads entries 2k and 2k+1.
        key *= 2;
        sheet = keyTable[key];
        short slot = keyTable[(key + 1)];
        spriteSlots[sheet] = 1;
        imageOwners[slot] = sheet;
      }

      switch (type) {
      case 160:
      case 161:
      case 162:
      case 163:
      case 164:
      {
        byte points = mapObjectData[(offset++)];
        if (create)
        {
          // Positions are shifted left by 10 bits, so 5 becomes 5120.
          UnitActor actor = new UnitActor(type, x << 10, y << 10, sheet, param);

          actor.setAnim(anim);
          insertSorted(actor);
          int first = 0;
          // For type 162 the first point sets trackStartX and trackStartY and is the only point tied to
          // the actor; the loop then starts at point 1.
          if (type == 162)
          {
            nodeX[nodeCount] = ByteReader.readLeShortAt(mapObjectData, offset);
            offset += 2;

            nodeY[nodeCount] = ByteReader.readLeShortAt(mapObjectData, offset);
            offset += 2;
            nodeFlags[nodeCount] |= 2052;

            trackStartX = nodeX[nodeCount];
            trackStartY = nodeY[nodeCount];

            nodeBoxes[nodeCount] = actor;
            actor = null;
            nodeCount += 1;
            first = 1;
          }

          for (int j = first; j < points; j++)
          {
            nodeX[nodeCount] = ByteReader.readLeShortAt(mapObjectData, offset);
            offset += 2;
            nodeY[nodeCount] = ByteReader.readLeShortAt(mapObjectData, offset);
            offset += 2;
            nodeFlags[nodeCount] |= typeToFlag(type);

            if (actor != null)
            {
              nodeBoxes[nodeCount] = actor;
            }

            nodeCount += 1;
          }
          break;
        }
        // The counting pass only skips the point records, which are 4 bytes each.
        objectCount += 1;
        nodeCount += points;
        offset += 4 * points;
        break;
      }
      default:
        if (create)
        {
          UnitActor actor = new UnitActor(type, x << 10, y << 10, sheet, param);

          actor.setAnim(anim);
          insertSorted(actor);
          break;
        }
        objectCount += 1;
        break;
      }
    }

    // This local shadows the static sprites field and only sets nodeBoxes.
    UnitActor[] sprites;
    if (!create) {
      // Point arrays get one spare entry beyond the counted points.
      objects = new UnitActor[objectCount];
      sortedCount = 0;
      nodeX = new int[nodeCount + 1];
      nodeY = new int[nodeCount + 1];
      nodeFlags = new int[nodeCount + 1];

      sprites = new UnitActor[nodeCount + 1];
    }
    else {
      // The point arrays are needed only while buildSegments runs and are dropped afterwards.
      buildSegments();
      nodeX = null;
      nodeY = null;
      nodeFlags = null;
      sprites = null;
    }
    nodeBoxes = sprites;
  }

  private static void releaseLevel()
  {
    if (spriteSlots != null) {
      // Only sheets marked as used by loadLevel are freed.
      for (int slot = 0; slot < 21; slot++)
        if ((spriteSlots[slot] != -1) && (sprites[slot] != null))
        {
          sprites[slot].releaseFrames();
          sprites[slot].releaseImages();
          sprites[slot] = null;
        }
    }
    sortedCount = 0;
    objects = null;

    objectCount = 0;
    tileTransforms = null;
    System.gc();
  }

  private static int getCameraTileX()
  {
    if (boardState == 1) {
      // cameraX keeps 10 fraction bits, so the shift gives whole pixels. This is added to the ring
      // offset of the buffer.
      return (bufferOriginX - bufferColumn) * 8 + (drawOffsetX >> 10);
    }
    return 0;
  }

  private static int getCameraTileY()
  {
    if (boardState == 1) {
      return (bufferOriginY - bufferRow) * 8 + (drawOffsetY >> 10);
    }
    return 0;
  }

  private static void drawObjects(Graphics g)
  {
    for (int i = 0; i < objectCount; i++) {
      UnitActor actor = objects[i];
      if ((actor != null) && (actor.hidden == 0)) {
        // The actor is shifted into screen space only while it is drawn; the second call must undo
        // the first exactly.
        actor.moveFixed(-drawOffsetX + (getCameraTileX() << 10), -drawOffsetY + (getCameraTileY() << 10));

        actor.draw(g);
        actor.moveFixed(drawOffsetX - (getCameraTileX() << 10), drawOffsetY - (getCameraTileY() << 10));
      }
    }
  }

  private static void updateObjects(boolean visibilityOnly)
  {
    for (int i = 0; i < objectCount; i++) {
      UnitActor actor = objects[i];
      // Every entry up to objectCount must be non-null. After this pass hidden is 0 only for
      // actors that count as visible.
      actor.hidden = 1;

      boolean checkBounds = true;
      if (actor.animId == -1)
      {
        // Actors with no animation are skipped unless their type is 149, which counts as visible
        // without a bounds test.
        if (actor.getType() != UnitActor.UNIT_TYPE_BOARD_PLAYER) {
          continue;
        }
        checkBounds = false;
      }
      if (checkBounds) {
        int sheet = actor.spriteIndex;

        int frame = sprites[sheet].findFrame(actor.animId, actor.sequenceIndex);

        int left = actor.getX() - sprites[sheet].getOriginX(frame);

        int top = actor.getY() - sprites[sheet].getOriginY(frame);

        int right = left + sprites[sheet].frameWidths[frame];

        int bottom = top + sprites[sheet].frameHeights[frame];

        // skip actors outside the visible area
        if ((left > screenWidth + viewPixelX) || (right < viewPixelX) || (top > screenHeight - 20 + viewPixelY) || (bottom < viewPixelY))
        {
          continue;
        }
      }

      actor.hidden = 0;
      if (visibilityOnly)
      {
        continue;
      }
      actor.update();
    }

    if (visibilityOnly) {
      return;
    }
    // order the three actors from firstPlayerObject by their vertical position
    int start = firstPlayerObject;
    // Needs at least three actors from firstPlayerObject. On equal posY an actor with sprite index 7 is
    // moved behind the other.
    int end = firstPlayerObject + 3;
    for (int m = start; m < end - 1; m++) {
      for (int n = m + 1; n < end; n++) {
        int firstY = objects[m].posY;
        int secondY = objects[n].posY;
        if ((firstY > secondY) || ((firstY == secondY) && (objects[m].spriteIndex == 7)))
        {
          UnitActor swap = objects[m];
          objects[m] = objects[n];
          objects[n] = swap;
        }
      }
    }
  }

  private static void ensureMapBuffer()
  {
    if (backBuffer == null) {
      // The buffer is one tile larger than the view each way, so a view shifted by part of a tile
      // still fits. A 176 by 208 screen gives 184 by 200 pixels.
      backBuffer = Image.createImage(((screenWidth + 8 - 1) / 8 + 1) * 8, ((screenHeight - 20 + 8 - 1) / 8 + 1) * 8);
      backGraphics = backBuffer.getGraphics();
    }
  }

  private static boolean loadTileLayers(int level)
  {
    DataReader.init("l", GameLogic.boardPackOffsets);
    tileLayerData = DataReader.readEntry(level * 2 + 0);
    DataReader.close();
    // layerReadPos is the read cursor for readByte: 4 bytes plus the count in the byte at offset 4
    // are skipped.
    layerReadPos = 4;
    short skip = readByte(tileLayerData);
    layerReadPos += skip;
    layerCount = readByte(tileLayerData);
    cameraInit = false;
    tileSetId = level;

    for (int i = 0; i < layerCount; i++) {
      int hasMask = readByte(tileLayerData) == 1 ? 1 : 0;
      // Width and height are 16-bit little-endian.
      short width = (short)(readByte(tileLayerData) + (readByte(tileLayerData) << 8));

      short height = (short)(readByte(tileLayerData) + (readByte(tileLayerData) << 8));

      readByte(tileLayerData);
      readByte(tileLayerData);
      int size;
      byte[] tiles = new byte[size = width * height];
      for (int k = 0; k < size; k++) {
        short value;
        // A value of 255 leaves the cell at 0.
        if ((value = readByte(tileLayerData)) != 255) {
          tiles[k] = ((byte)value);
        }
      }
      byte[] mask = null;
      if (hasMask != 0) {
        mask = new byte[size];
        // Four 2-bit values per byte, most significant pair first: 0xE4 gives 3, 2, 1, 0. Cells
        // beyond a multiple of 4 stay 0.
        int maskLength = size >> 2;

        // each byte holds four 2-bit mask values
        for (int m = 0; m < maskLength; m++) {
          if (tileLayerData[(layerReadPos + m)] != 0) {
            for (int n = 0; n < 4; n++) {
              mask[((m << 2) + n)] = ((byte)(tileLayerData[(layerReadPos + m)] >> (3 - n) * 2 & 3));
            }
          }
        }

        layerReadPos += maskLength;
      }

      // Only the first layer is kept; later layers are read so the cursor moves past them. The
      // method always returns true.
      if (i == 0)
      {
        tileMapWidth = width;
        tileMapHeight = height;
        mapTiles = tiles;
        tileTransforms = mask;
      }
    }

    tileLayerData = null;
    return true;
  }

  private static void unloadImages()
  {
    cameraInit = false;
    mapTiles = null;
    if (tileImages != null) {
      for (int i = 0; i < tileImages.length; i++) {
        tileImages[i] = null;
      }
      tileImages = null;
    }
  }

  // Step 0 reads the tile set header; steps 1 to 9 build the tile images in portions.
  private static void loadTileImages(int resource, int variant, int step)
  {
    int first = 0;
    int last = 0;
    if (step > 0) {
      first = last = tileSetSize;
    }
    switch (step) {
    case 0:
    {
      DataReader.init("t", GameLogic.tilePackOffsets);
      tileSetData = DataReader.readEntry(resource);
      DataReader.close();
      tileSetReadPos = 0;
      // Only the low 7 bits give the variant count; a variant past the end falls back to the last
      // one.
      int variants = tileSetData[(tileSetReadPos++)] & 0x7F;
      if (variant >= variants)
        variant = variants - 1;
      short paletteLength;
      // Each variant's palette block has the same length; every block is read to keep the cursor
      // in step, but only the selected one is copied into the header after the 33 prefix bytes.
      byte[] palette = new byte[paletteLength = (short)((tileSetData[(tileSetReadPos++)] & 0xFF) + ((tileSetData[(tileSetReadPos++)] & 0xFF) << 8))];

      header = new byte[33 + paletteLength];
      pngTrailer = new byte[12];
      for (int n = 0; n < variants; n++) {
        tileSetReadPos = copyBytes(tileSetData, palette, tileSetReadPos);
        if (n == variant) {
          System.arraycopy(palette, 0, header, 33, paletteLength);
        }
      }

      byte[] prefix = new byte[33];
      tileSetReadPos = copyBytes(tileSetData, prefix, tileSetReadPos);
      tileSetReadPos = copyBytes(tileSetData, pngTrailer, tileSetReadPos);
      System.arraycopy(prefix, 0, header, 0, 33);

      tileSetSize = (tileSetData[(tileSetReadPos++)] & 0xFF);
      tileUsed = new boolean[tileSetSize];
      tileImages = new Image[tileSetSize];
      // Only tile ids that occur in the loaded map get an image, so mapTiles must already be
      // filled by loadTileLayers.
      for (int n = 0; n < mapTiles.length; n++) {
        tileUsed[(mapTiles[n] & 0xFF)] = true;
      }
      return;
    }
    // Portions split the tile count at 0, 1/16, 1/8, 1/4, 3/8, 1/2, 5/8, 3/4, 7/8 and all of it.
    // With 64 tiles, step 1 builds 0 to 4, step 2 builds 4 to 8 and step 4 builds 16 to 24.
    case 1:
      first = 0;
      last >>= 4;
      break;
    case 2:
      first >>= 4;
      last >>= 3;
      break;
    case 3:
      first >>= 3;
      last >>= 2;
      break;
    case 4:
      first >>= 2;
      last = (last * 3 >> 3);
      break;
    case 5:
      first = (first * 3 >> 3);
      last >>= 1;
      break;
    case 6:
      first >>= 1;
      last = (last * 5 >> 3);
      break;
    case 7:
      first = (first * 5 >> 3);
      last = (last * 3 >> 2);
      break;
    case 8:
      first = (first * 3 >> 2);
      last = (last * 7 >> 3);
      break;
    case 9:
      first = (first * 7 >> 3);
      break;
    default:
      break;
    }
    // Tiles must be consumed in order because tileSetReadPos walks the bodies one after another, so
    // steps 1 to 9 have to run in sequence after step 0. A body is read even when its tile is not
    // used.
    for (int i = first; i < last; i++) {
      short length;
      byte[] body = new byte[length = (short)((tileSetData[(tileSetReadPos++)] & 0xFF) + ((tileSetData[(tileSetReadPos++)] & 0xFF) << 8))];

      tileSetReadPos = copyBytes(tileSetData, body, tileSetReadPos);
      if (tileUsed[i]) {
        // An image is the shared 33-byte prefix and selected palette, then the tile body, then the
        // 12 shared trailing bytes.
        byte[] png = new byte[header.length + body.length + pngTrailer.length];

        System.arraycopy(header, 0, png, 0, header.length);
        System.arraycopy(body, 0, png, header.length, length);

        System.arraycopy(pngTrailer, 0, png, header.length + length, pngTrailer.length);

        tileImages[i] = Image.createImage(png, 0, png.length);
      }
    }

    // Step 9 frees the parse buffers, so no step may run after it without step 0 again.
    if (step == 9) {
      tileSetData = null;
      tileUsed = null;
      header = null;
      pngTrailer = null;
    }
    System.gc();
  }

  private static int copyBytes(byte[] source, byte[] target, int offset)
  {
    System.arraycopy(source, offset, target, 0, target.length);

    return offset + target.length;
  }

  private static short readByte(byte[] data)
  {
    // Signed bytes become 0..255; the byte -1 gives 255.
    short value = data[layerReadPos];
    layerReadPos++;
    if (value < 0) {
      value += 256;
    }
    return value;
  }

  private static void drawMap(Graphics g)
  {
    paintScrolledMap(g);
  }

  // Scrolls the wrapping tile buffer so that it covers the current view.
  private static void updateViewport()
  {
    boolean flag = !cameraInit;
    if (!flag) { int i = viewPixelX - bufferColumn * 8;
      if (i < 0)
      {
        // Rounds up to whole tiles. With viewPixelX 100 and bufferColumn 14, i is -12 and two columns are
        // redrawn.
        int j = (-i + 8 - 1) / 8;
        // A shift of a full buffer width or more falls through to the complete redraw below.
        if (j >= (screenWidth + 8 - 1) / 8 + 1) flag = true; else {
          bufferColumn -= j;
          bufferOriginX -= j;
          if (bufferOriginX < 0)
            bufferOriginX += (screenWidth + 8 - 1) / 8 + 1;
          int k = 0;
          // When the buffer reaches past the map height in mapHeightInTiles rows, the last buffer row
          // is left out.
          if (bufferRow + (screenHeight - 20 + 8 - 1) / 8 + 1 > mapHeightInTiles)
          {
            k = 1;
          }
          drawTileRegion(bufferColumn, bufferRow, j, (screenHeight - 20 + 8 - 1) / 8 + 1 - k);
        }
      }
      else if (i > ((screenWidth + 8 - 1) / 8 + 1) * 8 - screenWidth)
      {
        int j = (i - 1) / 8;
        if (j >= (screenWidth + 8 - 1) / 8 + 1) flag = true; else {
          bufferColumn += j;
          bufferOriginX += j;
          if (bufferOriginX >= (screenWidth + 8 - 1) / 8 + 1)
            bufferOriginX -= (screenWidth + 8 - 1) / 8 + 1;
          int k = 0;
          if (bufferRow + (screenHeight - 20 + 8 - 1) / 8 + 1 > mapHeightInTiles)
          {
            k = 1;
          }
          drawTileRegion(bufferColumn + (screenWidth + 8 - 1) / 8 + 1 - j, bufferRow, j, (screenHeight - 20 + 8 - 1) / 8 + 1 - k);
        }
      }
    }

    if (!flag) { int i = viewPixelY - bufferRow * 8;
      if (i < 0)
      {
        int j = (-i + 8 - 1) / 8;
        if (j >= (screenHeight - 20 + 8 - 1) / 8 + 1) flag = true; else {
          bufferRow -= j;
          bufferOriginY -= j;
          if (bufferOriginY < 0)
            bufferOriginY += (screenHeight - 20 + 8 - 1) / 8 + 1;
          drawTileRegion(bufferColumn, bufferRow, (screenWidth + 8 - 1) / 8 + 1, j);
        }
      }
      else if (i > ((screenHeight - 20 + 8 - 1) / 8 + 1) * 8 - (screenHeight - 20))
      {
        int j = (i - 1) / 8;
        if (j >= (screenHeight - 20 + 8 - 1) / 8 + 1) flag = true; else {
          bufferRow += j;
          bufferOriginY += j;
          if (bufferOriginY >= (screenHeight - 20 + 8 - 1) / 8 + 1)
            bufferOriginY -= (screenHeight - 20 + 8 - 1) / 8 + 1;
          int k = 0;
          if (bufferRow + (screenHeight - 20 + 8 - 1) / 8 + 1 > mapHeightInTiles)
          {
            k = 1;
          }
          drawTileRegion(bufferColumn, bufferRow + (screenHeight - 20 + 8 - 1) / 8 + 1 - j, (screenWidth + 8 - 1) / 8 + 1, j - k);
        }
      }
    }

    // A full redraw also resets the ring origin to buffer cell 0,0.
    if (flag) {
      bufferColumn = viewPixelX / 8;
      bufferRow = viewPixelY / 8;
      bufferOriginX = 0;
      bufferOriginY = 0;

      drawTileRegion(bufferColumn, bufferRow, (screenWidth + 8 - 1) / 8 + 1, (screenHeight - 20 + 8 - 1) / 8 + 1);
    }
  }

  private static void drawTileRegion(int column, int row, int columns, int rows)
  {
    int endColumn = column + columns;
    int endRow = row + rows;
    if (column < bufferColumn)
      column = bufferColumn;
    if (endColumn > bufferColumn + (screenWidth + 8 - 1) / 8 + 1)
      endColumn = bufferColumn + (screenWidth + 8 - 1) / 8 + 1;
    if (row < bufferRow)
      row = bufferRow;
    if (endRow > bufferRow + (screenHeight - 20 + 8 - 1) / 8 + 1)
      endRow = bufferRow + (screenHeight - 20 + 8 - 1) / 8 + 1;
    if ((column >= endColumn) || (row >= endRow))
      return;
    setBufferClip(0, 0, ((screenWidth + 8 - 1) / 8 + 1) * 8, ((screenHeight - 20 + 8 - 1) / 8 + 1) * 8);

    int rowStart = row * tileMapWidth;
    // The modulo maps a map column onto its slot in the wrapping buffer, which starts at bufferOriginX
    // for map column bufferColumn.
    int bufferX = (column + (bufferOriginX - bufferColumn)) % ((screenWidth + 8 - 1) / 8 + 1) * 8;
    int bufferY = (row + (bufferOriginY - bufferRow)) % ((screenHeight - 20 + 8 - 1) / 8 + 1) * 8;
    int lineStart = column - column % tileMapWidth;
    int lineEnd = endColumn - lineStart;
    int startColumn = column - lineStart;
    if (columns == 1) {
      int drawY = bufferY;
      for (int r = row; r < endRow; r++) {
        if (drawY >= ((screenHeight - 20 + 8 - 1) / 8 + 1) * 8)
          drawY -= ((screenHeight - 20 + 8 - 1) / 8 + 1) * 8;
        int tile;
        if ((tile = startColumn + rowStart) < mapTiles.length) {
          drawTile(backGraphics, mapTiles[tile], bufferX, drawY, tile);
        }

        rowStart += tileMapWidth;
        drawY += 8;
      }
    } else if (rows == 1) {
      int drawX = bufferX;
      for (int c = startColumn; c < lineEnd; c++) {
        // Columns past the map width wrap to column 0 of the same row; lineEnd shrinks by the same
        // amount so the total count is unchanged.
        if (c == tileMapWidth) {
          c = 0;
          lineEnd -= tileMapWidth;
        }
        if (drawX >= ((screenWidth + 8 - 1) / 8 + 1) * 8)
          drawX -= ((screenWidth + 8 - 1) / 8 + 1) * 8;
        int tile;
        if ((tile = c + rowStart) < mapTiles.length) {
          drawTile(backGraphics, mapTiles[tile], drawX, bufferY, tile);
        }

        drawX += 8;
      }
    } else {
      int drawX = bufferX;
      for (int c = startColumn; c < lineEnd; c++) {
        if (c == tileMapWidth) {
          c = 0;
          lineEnd -= tileMapWidth;
        }
        if (drawX >= ((screenWidth + 8 - 1) / 8 + 1) * 8)
          drawX -= ((screenWidth + 8 - 1) / 8 + 1) * 8;
        int offset = rowStart;
        int drawY = bufferY;
        for (int r = row; r < endRow; r++) {
          if (drawY >= ((screenHeight - 20 + 8 - 1) / 8 + 1) * 8)
            drawY -= ((screenHeight - 20 + 8 - 1) / 8 + 1) * 8;
          int tile;
          if ((tile = c + offset) < mapTiles.length) {
            drawTile(backGraphics, mapTiles[tile], drawX, drawY, tile);
          }

          offset += tileMapWidth;
          drawY += 8;
        }
        drawX += 8;
      }
    }
  }

  // Draws the wrapping tile buffer in up to four pieces below the 20 pixel top bar.
  private static void paintScrolledMap(Graphics g)
  {
    int startX = bufferOriginX * 8;
    int startY = bufferOriginY * 8;
    int offsetX = (bufferOriginX - bufferColumn) * 8 + viewPixelX;

    int offsetY = (bufferOriginY - bufferRow) * 8 + viewPixelY;

    if (offsetX > ((screenWidth + 8 - 1) / 8 + 1) * 8) {
      offsetX -= ((screenWidth + 8 - 1) / 8 + 1) * 8;
    }
    if (offsetY > ((screenHeight - 20 + 8 - 1) / 8 + 1) * 8) {
      offsetY -= ((screenHeight - 20 + 8 - 1) / 8 + 1) * 8;
    }
    // A value of 1 means the view does not cross the right edge of the buffer, so no vertical
    // split is needed; j is the same test for rows.
    int i = (offsetX < startX) || (offsetX <= ((screenWidth + 8 - 1) / 8 + 1) * 8 - screenWidth) ? 1 : 0;

    int j = (offsetY < startY) || (offsetY <= ((screenHeight - 20 + 8 - 1) / 8 + 1) * 8 - (screenHeight - 20)) ? 1 : 0;

    int x;
    int y;
    int width;
    int height;
    int imageX;
    int imageY;
    // The view is drawn in one, two or four pieces, depending on which buffer edges it crosses.
    if (i != 0) {
      if (j != 0) {
        x = 0;
        y = 20;
        width = screenWidth;
        height = screenHeight - 20;
        imageX = 0 - offsetX;
        imageY = 20 - offsetY;
      } else {
        int splitY = ((screenHeight - 20 + 8 - 1) / 8 + 1) * 8 - offsetY;
        drawTileRegionAt(0, 20, screenWidth, splitY, 0 - offsetX, 20 - offsetY, g);

        x = 0;
        y = 20 + splitY;
        width = screenWidth;
        height = screenHeight - 20 - splitY;
        imageX = 0 - offsetX;
        imageY = 20 + splitY;
      }
    } else if (j != 0) {
      int splitX = ((screenWidth + 8 - 1) / 8 + 1) * 8 - offsetX;
      drawTileRegionAt(0, 20, splitX, screenHeight - 20, 0 - offsetX, 20 - offsetY, g);

      x = 0 + splitX;
      y = 20;
      width = screenWidth - splitX;
      height = screenHeight - 20;
      imageX = 0 + splitX;
      imageY = 20 - offsetY;
    } else {
      int splitX = ((screenWidth + 8 - 1) / 8 + 1) * 8 - offsetX;
      int splitY = ((screenHeight - 20 + 8 - 1) / 8 + 1) * 8 - offsetY;

      drawTileRegionAt(0, 20, splitX, splitY, 0 - offsetX, 20 - offsetY, g);

      drawTileRegionAt(0 + splitX, 20, screenWidth - splitX, splitY, 0 + splitX, 20 - offsetY, g);

      drawTileRegionAt(0, 20 + splitY, splitX, screenHeight - 20 - splitY, 0 - offsetX, 20 + splitY, g);

      x = 0 + splitX;
      y = 20 + splitY;
      width = screenWidth - splitX;
      height = screenHeight - 20 - splitY;
      imageX = 0 + splitX;
      imageY = 20 + splitY;
    }

    drawTileRegionAt(x, y, width, height, imageX, imageY, g);

    pushClip(0, 0, screenWidth, screenHeight - 20, g);
  }

  private static void drawTileRegionAt(int x, int y, int width, int height, int imageX, int imageY, Graphics g)
  {
    // Only the height is checked; a piece of zero height is skipped.
    if (height <= 0) {
      return;
    }
    pushClip(x, y, width, height, g);
    // The anchor 20 is Graphics.TOP | Graphics.LEFT.
    g.drawImage(backBuffer, imageX, imageY, 20);
  }

    public static int selectedOption;
    private static long lastTick;
    public static int menuCursor;
    public static boolean soundEnabled;
    private static long pauseTime;
    public static int nextState;
    private static byte keyRepeat;
    public static int canvasMode;
    private static int savedCanvasMode;
    public static boolean repaintNeeded;
    public static int loadStep;
    public static int score;
    public static short[] tileMap;
    public static byte[] levelData;
    public static int bonusPoints;
    public static short mapColumns;
    public static short mapRows;
    public static int viewTilesX;
    public static int tileSetVariant;
    public static int prevCameraX;
    public static int prevCameraY;
    // Camera position in 22.10 fixed point.
    public static int cameraLimitX;
    public static int cameraLimitY;
    public static int drawOffsetX;
    public static int drawOffsetY;
    public static int cameraPixelX;
    public static int cameraPixelY;
    public static int focusX;
    public static int focusY;
    public static byte[] tileTransforms;
    public static byte[] tileAttributes;
    public static boolean[] tileMarks;
    public static int lives;
    public static int coins;
    public static int[] reelResults;
    public static boolean[] reelSpinning;
    public static boolean[] reelStopped;
    public static int[] reelIconX;
    public static int[] reelIconY;
    public static int winnings;
    public static int slotX;
    public static int slotY;
    public static int slotHeight;
    public static int slotWidth;
    public static int reelWidth;
    public static int reelHeight;
    public static int reelTop;
    public static int maxSymbolHeight;
    public static int reelLength;
    public static int[] reelPositions;
    public static int[] reelSpeeds;
    public static int[] reelX;
    public static int[] reelStopOffset;
    public static byte[] reelSymbolOrder;
    public static int[][] reelItemX;
    public static int[][] reelItemY;
    public static int[][] reelItemFrame;
    public static int[] reelItemCount;
    public static int barWidth;
    public static int lastButton;
    public static boolean humanGrouped;
    public static int bubbleTextId;
    public static int bubbleOwner;
    public static int routeCount;
    public static int[][] groupRows;
    public static boolean fastMoving;
    public static int menuChoice;
    public static int activeActor;
    public static UnitActor activeSprite;
    public static byte firstRun;
    public static int moveCount;
    public static int activeUnit;
    public static int playState;
    public static boolean modeA;
    public static boolean pendingLoad;
    public static byte loadKind;
    public static int currentLevel;
    public static int markerStart;
    public static UnitActor cursorItem;
    public static UnitActor[] enemySprites;
    public static UnitActor[] playerBoxes;
    public static int targetCount;
    public static int itemCount;
    public static int[] itemFlags;
    public static UnitActor[] itemActors;
    public static int[] itemX;
    public static int[] itemY;
    public static int[] itemTypes;
    public static int[] itemValues;
    public static int[] pathNodes;
    public static int messageStep;
    public static int opponentId;
    public static int messageBoxY;
    public static UnitActor[] focusSprites;
    public static int infoTextId;
    public static UnitActor activeBlock;
    public static int secondOptionY;
    public static int firstOptionY;
    public static int statusValue;
    public static int[] levelTable;
    public static boolean fromBoard;
    public static int nextBoard;
    public static byte modeAStage;
    public static byte modeBBoard;
    public static byte modeASaved;
    public static byte modeBSaved;

    // Allocations of the reel, group and enemy arrays (the next static block makes the other board
    // arrays and levelTable).
    static {
        reelResults = new int[3];
        reelSpinning = new boolean[3];
        reelStopped = new boolean[3];
        reelIconX = new int[3];
        reelIconY = new int[3];
        reelPositions = new int[3];
        reelSpeeds = new int[3];
        reelX = new int[3];
        reelStopOffset = new int[3];
        reelSymbolOrder = new byte[10];
        reelItemX = new int[3][7];
        reelItemY = new int[3][7];
        reelItemFrame = new int[3][7];
        reelItemCount = new int[3];
        groupRows = new int[3][4];
        enemySprites = new UnitActor[3];
    }

    private static void pushClip(final int x, final int y, final int width, final int height, final Graphics graphics) {
        // clipRect intersects with the current clip, which is why the clip is reset first.
        setGameClip(graphics);
        graphics.clipRect(x, y, width, height);
    }

    private static void setBufferClip(final int x, final int y, final int width, final int height) {
        backGraphics.setClip(x, y, width, height);
    }

    private static void drawTile(final Graphics graphics, final byte tile, final int x, final int y, final int transformIndex) {
        // Masking undoes byte sign extension, so tiles 128..255 index correctly.
        final int index = tile & 0xff;
        if (tileTransforms != null) {
            // Anchor 20 is TOP | LEFT. The transform is looked up by transformIndex, not by the
            // tile number.
            graphics.drawRegion(tileImages[index], 0, 0, 8, 8, tileTransforms[transformIndex], x, y, 20);
            return;
        }
        graphics.drawImage(tileImages[index], x, y, 20);
    }

    private static void updateCamera() {
        // Limits are computed and the camera snaps to the focus only while cameraInit is false.
        // Later calls keep the old limits, so a new map or screen size needs cameraInit cleared.
        // The view height is screenHeight - 20 because the world is drawn 20 pixels down.
        if (!cameraInit) {
            // Subtraction binds tighter than the shift, so the whole pixel difference is shifted:
            // 64 columns on a 240-pixel screen give (512 - 240) << 10 = 278528.
            cameraLimitX = mapWidth * 8 - screenWidth << 10;
            cameraLimitY = mapHeightInTiles * 8 - (screenHeight - 20) << 10;
            targetX = focusX - (screenWidth / 2 << 10);
            targetY = focusY - ((screenHeight - 20) / 2 << 10);
            cameraX = targetX;
            cameraY = targetY;
        }
        int tx = targetX;
        int ty = targetY;
        // Saved before any change, so isCameraMoving reports whether this call moved the camera.
        prevCameraX = cameraX;
        prevCameraY = cameraY;
        if (tx < 0) tx = 0;
        if (tx > cameraLimitX) tx = cameraLimitX;
        if (ty < 0) ty = 0;
        if (ty > cameraLimitY) ty = cameraLimitY;
        // Horizontal scrolling is limited to 128 pixels per step.
        if (tx > cameraX && tx - cameraX > 131072) tx = cameraX + 131072;
        if (tx < cameraX && cameraX - tx > 131072) tx = cameraX - 131072;
        if (!cameraInit) {
            cameraX = tx;
            cameraY = ty;
        } else {
            // The camera moves halfway to the clamped target each call. From 0 toward 40960 (40
            // pixels) it goes 20480, 30720, 35840 and so on.
            cameraX = cameraX + tx >> 1;
            cameraY = cameraY + ty >> 1;
        }
        // Clearing the low 10 bits keeps the camera on whole pixels, so cameraPixelX and the draw
        // offsets agree exactly.
        cameraX &= -1024;
        cameraY &= -1024;
        if (cameraX < 0) cameraX = 0;
        if (cameraY < 0) cameraY = 0;
        if (cameraX > cameraLimitX - screenWidth) cameraX = cameraLimitX - screenWidth;
        if (cameraY > cameraLimitY - (screenHeight - 20)) {
            cameraY = cameraLimitY - (screenHeight - 20);
        }
        // The upper clamp can leave low bits set, so the fraction is cleared again before the
        // pixel values are taken.
        cameraX &= -1024;
        cameraY &= -1024;
        viewPixelX = cameraX >> 10;
        viewPixelY = cameraY >> 10;
        updateViewport();
        // Only the first update marks visible objects. cameraInit is set last so that the checks above
        // still see it false on that call.
        if (!cameraInit) {
            updateObjects(true);
        }
        cameraInit = true;
    }

    private static void centerOn(final UnitActor spawner) {
        cameraX = spawner.posX - (screenWidth / 2 << 10);
        cameraY = spawner.posY - ((screenHeight - 20) / 2 << 10);
        targetX = cameraX;
        targetY = cameraY;
        focusX = spawner.posX;
        focusY = spawner.posY;
        // A previous position of -1 makes isCameraMoving report movement until the next
        // updateCamera, unless cameraX is itself -1. The target is left unclamped here;
        // updateCamera clamps it.
        prevCameraX = -1;
        prevCameraY = -1;
    }

    public static boolean isCameraMoving() {
        return cameraX != prevCameraX || cameraY != prevCameraY;
    }

    private static void offsetX(final int dx) {
        // The offset is fixed point and relative to the current camera, not the previous target;
        // the focus follows the new target's centre.
        targetX = cameraX + dx;
        focusX = targetX + (screenWidth / 2 << 10);
    }

    private static void offsetY(final int dy) {
        targetY = cameraY + dy;
        focusY = targetY + ((screenHeight - 20) / 2 << 10);
    }

    private static void initSymbols() {
        // Shuffle symbols 1..8 into slots 1..8 without repeats.
        for (int i = 0; i < 9; ++i) {
            if (i >= 1) {
                boolean dup;
                do {
                    // Clearing the sign bit keeps the remainder in 0..7, so the symbol is 1..8.
                    reelSymbolOrder[i] = (byte)(1 + (random.nextInt() & Integer.MAX_VALUE) % 8);
                    dup = false;
                    // j starts at 0, so reelSymbolOrder[0] joins the duplicate check although this
                    // method never writes it. It must hold a value outside 1..8, or the eighth
                    // slot can never find a free symbol and the do-loop never ends.
                    for (int j = 0; j < i; ++j) {
                        if (reelSymbolOrder[i] == reelSymbolOrder[j]) {
                            dup = true;
                            break;
                        }
                    }
                } while (dup);
            }
        }
        // maxSymbolHeight is only ever raised here, so a larger value left from an earlier call is
        // kept.
        for (int i = 1; i <= 8; ++i) {
            final int h = sprites[19].getFrameHeight(reelSymbolOrder[i], 0);
            if (h > maxSymbolHeight) maxSymbolHeight = h;
        }
        // Every symbol takes maxSymbolHeight plus a 6-pixel gap; with a tallest symbol of 20 the
        // strip is 8 * 26 = 208 pixels.
        reelLength = 8 * (maxSymbolHeight + 6);
        for (int i = 0; i < 3; ++i) {
            // Each reel gets its own speed of 12 to 16 pixels per spinReels call.
            reelSpeeds[i] = 12 + (random.nextInt() & Integer.MAX_VALUE) % 5;
        }
        slotHeight = sprites[18].getFrameHeight(1, 0);
        slotWidth = sprites[18].getFrameWidth(1, 0);
        reelHeight = sprites[18].getFrameHeight(2, 0);
        reelWidth = sprites[18].getFrameWidth(2, 0);
        layoutReels();
    }

    private static void layoutReels() {
        barWidth = 88;
        if (gameMode == 80 || previousState == 80) {
            showLabel(isPortrait() ? 197 : 222);
        }
        slotX = screenWidth - slotWidth >> 1;
        // The shift applies to the whole difference, halving the height left over by the slot and
        // three text lines. The result is at least 20 in portrait and always 8 in landscape.
        slotY = screenHeight - 3 * GameLogic.fontHeight - slotHeight >> 1;
        if (slotY < 20) slotY = 20;
        if (!isPortrait()) {
            slotY = 8;
        }
        reelTop = slotY + sprites[18].getPartY(2, 0);
        for (int i = 0; i < 3; ++i) {
            // The first two reels swap places on screen.
            int idx = i;
            if (i == 0) idx = 1;
            else if (i == 1) idx = 0;
            reelX[idx] = slotX + sprites[18].getPartX(2, i);
            reelIconX[idx] = reelX[idx] + 2;
            reelIconY[idx] = reelTop - 5;
        }
        // The frame is painted into the back buffer using the reel positions just computed, so
        // this must stay last and backGraphics must exist.
        drawSlotFrame(backGraphics);
    }

    private static void drawReel(final Graphics graphics, final int i) {
        final int border = sprites[18].getFrameHeight(7, 0);
        // setClip replaces any earlier clip and keeps symbols inside the top and bottom borders.
        graphics.setClip(reelX[i], reelTop + border, reelWidth, reelHeight - 2 * border);
        for (int j = 0; j < reelItemCount[i]; ++j) {
            sprites[19].drawElement(graphics, reelItemFrame[i][j], 0, reelItemX[i][j], reelItemY[i][j], 0);
        }
    }

    private static void fillReel(final int i) {
        reelItemCount[i] = 0;
        final int accum = reelPositions[i];
        final int col = reelX[i];
        final int step = maxSymbolHeight + 6;
        // reelPositions is in pixels along the strip: strip picks the symbol at the top and offset
        // is how far it has scrolled. With maxSymbolHeight 20 (step 26), position 62 gives strip 2
        // and offset 10, so symbol 3 starts at reelTop - 10.
        final int strip = accum / step;
        final int offset = accum % step;
        int frame = 1 + strip;
        int y = reelTop - offset;
        // Once offset reaches maxSymbolHeight, only the 6-pixel gap of the top symbol is left, so
        // drawing starts with the next one. Position 75 gives offset 23 and symbol 4 at reelTop +
        // 3.
        if (offset >= maxSymbolHeight) {
            y = reelTop + step - offset;
            if (++frame > 8) frame = 1;
        }
        do {
            final int h = sprites[19].getFrameHeight(reelSymbolOrder[frame], 0);
            // While the reel spins, the last symbol whose top lies above the centre line wins,
            // because y grows down this loop. reelStopOffset is the distance from that top to the
            // centre line, and reelSymbols[i] keeps its id once spinning ends.
            if (y < reelTop + reelHeight / 2 && reelSpinning[i]) {
                reelStopOffset[i] = reelTop + reelHeight / 2 - y;
                reelResults[i] = reelSymbolOrder[frame];
            }
            reelItemCount[i]++;
            reelItemX[i][reelItemCount[i] - 1] = col + reelWidth / 2;
            // Shorter symbols are centred vertically inside the maxSymbolHeight slot.
            reelItemY[i][reelItemCount[i] - 1] = y + (maxSymbolHeight - h) / 2;
            reelItemFrame[i][reelItemCount[i] - 1] = reelSymbolOrder[frame];
            y += step;
            if (++frame > 8) frame = 1;
        } while (y < reelTop + reelHeight + 30);
    }

    private static void spinReels() {
        for (int i = 0; i < 3; ++i) {
            if (!reelSpinning[i] && reelSpeeds[i] != 0) {
                reelSpeeds[i] = 0;
                reelStopped[i] = true;
                // A reel stops only once, because its speed goes to zero and later calls take the
                // other branch with speed 0. Subtracting reelStopOffset moves the strip down until
                // the recorded symbol's top sits on the centre line. The offset is at most one
                // step, so a single wrap by reelLength is enough.
                reelPositions[i] -= reelStopOffset[i];
                if (reelPositions[i] < 0) reelPositions[i] += reelLength;
            } else {
                // Positions fall, so symbols move down the window. One add of reelLength keeps the
                // position in 0..reelLength-1 as long as the speed is no larger than reelLength.
                reelPositions[i] -= reelSpeeds[i];
                if (reelPositions[i] < 0) reelPositions[i] += reelLength;
            }
            fillReel(i);
        }
    }

    private static void drawSlotFrame(final Graphics graphics) {
        final int tx = getCameraTileX();
        final int ty = getCameraTileY();
        graphics.setColor(-1275046895);
        graphics.fillRect(slotX + 1 + tx, slotY + 1 + ty, slotWidth - 2, slotHeight - 2);
        for (int i = 0; i < 3; ++i) {
            graphics.setColor(441599);
            graphics.fillRect(reelX[i] + 2 + tx, reelTop + 2 + ty, reelWidth - 4, reelHeight - 4);
        }
        sprites[18].drawElement(graphics, 1, 0, slotX + tx, slotY + ty, 0);
    }

    private static void drawReels(final Graphics graphics) {
        for (int i = 0; i < 3; ++i) {
            drawReel(graphics, i);
        }
        // drawReel leaves the clip set to the last reel window.
        setGameClip(graphics);
        drawReelIcons(graphics);
        // The bar shows until reel 0 has stopped.
        if (!reelStopped[0]) {
            drawMenuPanel(graphics, screenWidth - barWidth >> 1, slotY + slotHeight + 2, barWidth, 56, 16);
        }
    }

    private static boolean runBoardLoadStep() {
        // Loading runs one step per call, with System.gc between the heavy loads.
        switch (sequenceStep) {
            case 0: {
                System.gc();
                fromBoard = true;
                ensureMapBuffer();
                break;
            }
            case 1: {
                // levelTable holds 8 entries per level; only the first is read here.
                loadTileLayers(levelTable[currentLevel * 8 + 0]);
                GameScreen.save(0);
                GameScreen.save(1);
                GameScreen.save(2);
                break;
            }
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11: {
                // Steps 2..11 pass chunk numbers 0..9.
                loadTileImages(tileSetId, tileSetVariant, sequenceStep - 2);
                break;
            }
            case 12: {
                System.gc();
                break;
            }
            case 13: {
                loadMap(levelTable[currentLevel * 8 + 0]);
                break;
            }
            case 14: {
                System.gc();
                break;
            }
            case 15: {
                loadLevel(false);
                break;
            }
            case 16: {
                loadMissingSprites();
                break;
            }
            case 17: {
                loadAssignedImages();
                break;
            }
            case 18: {
                loadLevel(true);
                break;
            }
            case 19: {
                updateObjects(false);
                shownLabel = -1;
                shownLabelValue = -1;
                // In phase 0 the players are placed and the camera is centred on player 0. Any
                // other phase restores board units and resets the phase to 0.
                if (resumeFromMinigame == 0) {
                    if (pendingLoad || (modeA && loadKind == 1)) {
                        if (modeA) {
                            // nextBoard is truncated to a byte. In mode A it goes to modeAStage
                            // and modeASaved, otherwise to modeBBoard and modeBSaved.
                            modeAStage = (byte)nextBoard;
                            modeASaved = 1;
                        } else {
                            modeBBoard = (byte)nextBoard;
                            modeBSaved = 1;
                        }
                        loadKind = 0;
                        resetUnits();
                        for (int i = 0; i < 3; ++i) {
                            // getPosition must return a valid index into squareX and squareY.
                            final int selected = playerActors[i].getPosition();
                            playerActors[i].setLocation(squareX[selected], squareY[selected]);
                        }
                        resetStat14();
                        boolean startGame = false;
                        if (modeA && nextBoard == 0) startGame = true;
                        GameScreen.save(0);
                        GameScreen.save(1);
                        GameScreen.save(2);
                        GameScreen.save(3);
                        pendingLoad = false;
                        // State 12 is entered only in mode A with nextBoard 0; the branch below
                        // also needs firstRun to be 0.
                        if (startGame) {
                            setState(12);
                        }
                    } else {
                        GameScreen.load(0);
                        GameScreen.load(1);
                        GameScreen.load(2);
                        GameScreen.load(3);
                        if (modeA && nextBoard == 0 && firstRun == 0) {
                            setState(12);
                        }
                    }
                    for (int i = 0; i < 3; ++i) {
                        initHudIcon(i, playerCharacters[i]);
                    }
                    centerOn(playerActors[0]);
                } else {
                    restoreBoardUnits();
                    if (resumeFromMinigame == 1) {
                        countMatches();
                        planActions();
                    }
                    resumeFromMinigame = 0;
                }
                layoutAll();
                updateCamera();
                break;
            }
            case 20: {
                checkAchievements();
                invalidateHud();
                if (boardState == 9) {
                    GameScreen.load(0);
                    GameScreen.pauseAudio();
                    break;
                }
                relayoutBoardMessage();
                break;
            }
            default: {
                break;
            }
        }
        return advanceSequence();
    }

    private static void unloadLevel() {
        releaseLevel();
        shownLabel = -1;
        shownLabelValue = -1;
        GameLogic.stopIfPlaying();
        GameLogic.resetPlayback();
        unloadImages();
        for (int i = 0; i < 3; ++i) {
            focusSprites[i] = null;
        }
        activeSprite = null;
        cursorItem = null;
        activeBlock = null;
        pathNodes = null;
        nodeBoxes = null;
        itemTypes = null;
        itemValues = null;
        squareFlags = null;
        squareBoxes = null;
        squareX = null;
        squareY = null;
        for (int i = 0; i < 3; ++i) {
            enemySprites[i] = null;
            playerBoxes[i] = null;
        }
        backBuffer = null;
        backGraphics = null;
        tileTransforms = null;
        tileAttributes = null;
        tileMarks = null;
        tileImages = null;
        levelData = null;
        // Only sprites 2 to 5 are dropped. drawPickups reads sprites[2], so the world must not be
        // drawn again until they are reloaded.
        sprites[2] = null;
        sprites[3] = null;
        sprites[4] = null;
        sprites[5] = null;
        // -1 means no level. runBoardLoadStep indexes levelTable with currentLevel, so it must be set
        // again before the next load.
        currentLevel = -1;
        // gc runs after every reference has been cleared, so all level data can be reclaimed.
        System.gc();
    }

    private static void drawSprite(final Graphics g, final UnitActor actor) {
        final int dx = -drawOffsetX + (getCameraTileX() << 10);
        final int dy = -drawOffsetY + (getCameraTileY() << 10);
        // The actor is shifted into screen space for drawing and shifted back, so its stored
        // position is unchanged afterwards. The tile offset is shifted into fixed point to match.
        actor.moveFixed(dx, dy);
        actor.draw(g);
        actor.moveFixed(-dx, -dy);
    }

    private static int drawTopBar(final Graphics graphics) {
        if (boardState == 13) {
            return drawMenuPanel(graphics, 5, panelY, screenWidth - 10, (screenHeight - 20) / 3, 2);
        }
        // Outside state 13 the bar is half the view tall and centred in it: screenHeight 320 gives
        // height 150 at y 95.
        return drawMenuPanel(graphics, 5,
            20 + (screenHeight - 20) / 2 - (screenHeight - 20) / 2 / 2,
            screenWidth - 10, (screenHeight - 20) / 2, 2);
    }

    private static void drawMenuOptions(final Graphics graphics) {
        GameLogic.selectFont(0);
        final int fh = GameLogic.fontHeight;
        // The box is seven lines tall, and the options sit on its third-last and second-last
        // lines.
        final int h = 7 * fh;
        final int y = 20 + (screenHeight - 20) / 2 - h / 2;
        // x 21 is the 5-pixel margin plus 16, and the width loses 16 on each side, so both texts
        // centre on the screen's middle.
        drawMenuPanelSized(graphics, 21, y, screenWidth - 10 - 32, h, 16, false);
        firstOptionY = y + h - 3 * fh;
        secondOptionY = y + h - 2 * fh;
        GameLogic.drawPackedString(graphics, 123, 21 + (screenWidth - 10 - 32) / 2, firstOptionY, 3);
        GameLogic.drawPackedString(graphics, 124, 21 + (screenWidth - 10 - 32) / 2, secondOptionY, 3);
        final int width = GameLogic.measurePacked(promptChoice == 1 ? 123 : 124);
        // The hint goes 2 pixels left of the chosen option; menuChoice 1 picks the first option
        // and any other value the second.
        GameScreen.menuPointer.setLocation(5 + (screenWidth - 10) / 2 - width / 2 - 2, promptChoice == 1 ? firstOptionY : secondOptionY);
        GameScreen.menuPointer.draw(graphics);
    }

    private static void drawItemGrid(final Graphics graphics) {
        final int pad = sprites[11].getFrameHeight(7, 0);
        // A row is a quarter of half the view height, and totalH adds 8 pixels of padding top and
        // bottom.
        final int rowH = (screenHeight - 20) / 2 / 4;
        int totalH = rowH * groupRowCount + 16;
        if (GameScreen.speedLevel == 1 && !humanGrouped) totalH += 2 * GameLogic.fontHeight;
        int ry = screenHeight - totalH - pad;
        drawAnimatedBox(graphics, screenWidth / 2 - 48, ry, 96, totalH, -1266595062);
        if (GameScreen.speedLevel == 1 && !humanGrouped) {
            GameLogic.drawPackedString(graphics, 209, screenWidth / 2, ry + totalH - 8 - GameLogic.fontHeight, 3);
        }
        ry += 8;
        for (int row = 0; row < groupRowCount; ++row) {
            // groupRows[row][3] holds the count and entries 0..count-1 hold the members, so the count
            // must not exceed 3.
            final int ci = groupRows[row][3];
            // Icons are 32 pixels apart and centred; with 3 icons the first sits 32 left of
            // centre. Arrows start 16 further right, between the icons.
            int cx = screenWidth / 2 - (ci + ci - 1) * 8 + 8;
            for (int c = 0; c < ci; ++c) {
                drawIcon(graphics, cx, ry + rowH / 2, playerCharacters[groupRows[row][c]]);
                cx += 32;
            }
            cx = screenWidth / 2 - (ci + ci - 1) * 8 + 24;
            for (int a = 0; a < ci - 1; ++a) {
                sprites[7].drawElement(graphics, 44, 0, cx, ry + rowH / 2, 0);
                cx += 32;
            }
            ry += rowH;
        }
        GameScreen.drawSoftKey(graphics, 1, 7);
    }

    private static void drawInfoBox(final Graphics graphics) {
        GameLogic.selectFont(0);
        final int h = GameLogic.fontHeight * 2;
        final int y = 20 + (screenHeight - 20) / 2 - h / 2;
        drawAnimatedBox(graphics, 5, y, screenWidth - 10, h, -1266595062);
        GameLogic.drawBlock(graphics, messageId, 10, y + 5, screenWidth - 10 - 10, h - 10, 0, 3);
    }

    private static void drawIcon(final Graphics g, final int x, final int y, final int type) {
        if (type == 0) {
            sprites[7].drawElement(g, 40, 0, x, y, 0);
        } else {
            // config holds 4 ints per type, and the third is the palette. The palette stays
            // set on sprites[8] after this call.
            sprites[8].variant = (short)config[type * 4 + 2];
            sprites[8].drawElement(g, 40, 0, x, y, 0);
        }
    }

    private static void drawPanel(final Graphics graphics, final boolean left) {
        final int py2 = drawTopBar(graphics);
        final int borderH = sprites[18].getFrameHeight(3, 0);
        final int borderW = sprites[18].getFrameWidth(3, 0);
        final int boxH = borderH * 2 + sprites[8].getFrameHeight(40, 0);
        final int boxW = borderW * 2 + sprites[8].getFrameWidth(40, 0);
        final int labelW = GameLogic.measurePacked(196);
        final int pw = boxW + 4 * labelW;
        int textX;
        int textY;
        int align;
        if (left) {
            drawAnimatedBox(graphics, screenWidth / 4 - boxW / 2 - labelW, py2 - boxH, pw, boxH, -1266595062);
            final int iconY = py2 - (boxH >> 1);
            drawIcon(graphics, screenWidth / 4, iconY, 0);
            textX = screenWidth / 4 + (boxW >> 1);
            textY = iconY - 2;
            align = 4;
        } else {
            drawAnimatedBox(graphics, screenWidth - screenWidth / 4 - boxW - labelW, py2 - boxH, pw, boxH, -1266595062);
            final int iconY = py2 - (boxH >> 1);
            drawIcon(graphics, screenWidth - screenWidth / 4, iconY, rivalId);
            textX = screenWidth - screenWidth / 4 - (boxW >> 1);
            textY = iconY - 2;
            align = 8;
        }
        GameLogic.drawPackedString(graphics, 196, textX, textY, align);
    }

    private static void drawWorld(final Graphics graphics) {
        // Read before the first-frame camera update below can change prevCameraX.
        final boolean moving = isCameraMoving();
        if (!cameraInit) {
            updateCamera();
            updateObjects(true);
        }
        drawOffsetX = cameraX - 0;
        // 20480 is 20 << 10, so the world is drawn 20 pixels down, matching the screenHeight - 20
        // view height the camera uses.
        drawOffsetY = cameraY - 20480;
        drawMap(graphics);
        if (boardState == 1) {
            drawPanel(graphics);
            return;
        }
        setGameClip(graphics);
        if (boardState == 13 && !moving) {
            // Drawn from 2 down to 0 so that index 0 ends up on top.
            for (int i = 2; i >= 0; --i) {
                drawSprite(graphics, focusSprites[i]);
            }
        }
        if (boardState != 13 && boardState != 12) {
            for (int i = 0; i < 3; ++i) {
                if (playerActors[i].animId != -1) {
                    playerActors[i].moveFixed(-drawOffsetX, -drawOffsetY);
                    playerActors[i].moveFixed(drawOffsetX, drawOffsetY);
                }
            }
        }
        drawPickups(graphics);
        if (boardState == 16) {
            final int start = firstPlayerObject;
            final int end = firstPlayerObject + 3;
            for (int j = start; j < end; ++j) {
                objects[j].hidden = 1;
            }
        }
        drawObjects(graphics);
        drawSprite(graphics, cursorItem);
        // The selected item is drawn here as activeSprite, which is why drawPickups skips it.
        if (activeActor >= 0) {
            drawSprite(graphics, activeSprite);
        }
        if (speechTextId != -1) {
            // The fixed-point offsets are turned into pixels, and the text sits 16 pixels above
            // its owner.
            GameLogic.drawPackedString(graphics, speechTextId,
                -(drawOffsetX >> 10) + playerActors[speechPlayer].getX(),
                -(drawOffsetY >> 10) + playerActors[speechPlayer].getY() - 16, 33);
        }
        if (boardState != 1) {
            drawPanel(graphics);
        }
    }

    private static void drawScreen(final Graphics graphics) {
        GameLogic.selectFont(0);
        final boolean moving = isCameraMoving();
        drawWorld(graphics);
        // Showing the achievement popup returns before drawGameSoftKeys.
        if (boardState != 1 && isAchievementShown()) {
            drawAchievementPopup(graphics);
            return;
        }
        switch (boardState) {
            case 0: {
                GameScreen.drawSoftKey(graphics, 1, 8);
                break;
            }
            case 1: {
                paintBoard(graphics);
                break;
            }
            case 2: {
                final UnitActor unit = playerActors[activeUnit];
                if (unit.state == 8) {
                    drawPanel(graphics, false);
                    GameScreen.drawSoftKey(graphics, 1, 9);
                    break;
                }
                if (fastMoving) {
                    GameScreen.drawSoftKey(graphics, 1, 11);
                    break;
                }
                GameScreen.drawSoftKey(graphics, 1, 10);
                break;
            }
            case 3: {
                drawItemGrid(graphics);
                break;
            }
            case 5: {
                // States 5, 13 and 15 hide their panels while the camera is moving.
                if (!moving) paintBlock(graphics);
                break;
            }
            case 6: {
                drawPanel(graphics, false);
                GameScreen.drawSoftKey(graphics, 0, 3);
                break;
            }
            case 10: {
                drawInfoBox(graphics);
                break;
            }
            case 11: {
                drawTopBar(graphics);
                GameScreen.drawSoftKey(graphics, 1, 9);
                break;
            }
            case 12: {
                // The panel switches sides whenever messageStep changes parity.
                drawPanel(graphics, (messageStep & 0x1) == 0x0);
                GameScreen.drawSoftKey(graphics, 1, 9);
                break;
            }
            case 13: {
                if (!moving) {
                    drawTopBar(graphics);
                    GameScreen.drawSoftKey(graphics, 1, 9);
                }
                break;
            }
            case 14: {
                drawTopBar(graphics);
                GameScreen.drawSoftKey(graphics, 1, 9);
                break;
            }
            case 15: {
                if (!moving) drawMenuOptions(graphics);
                break;
            }
            case 16: {
                drawResultsDialog(graphics);
                break;
            }
            case 17: {
                drawTopBar(graphics);
                GameScreen.drawSoftKey(graphics, 1, 9);
                break;
            }
            default: {
                break;
            }
        }
        drawGameSoftKeys(graphics);
    }

    private static void drawPickups(final Graphics graphics) {
        final int module = sprites[2].findFrame(4, 0);
        final int ox = -sprites[2].getOriginX(module);
        final int oy = -sprites[2].getOriginY(module);
        // ox and oy are the negated module offsets, and rw and rh are the far edges. All are
        // relative to the item position in pixels.
        final int rw = ox + sprites[2].frameWidths[module];
        final int rh = oy + sprites[2].frameHeights[module];
        for (int i = 0; i < squareCount; ++i) {
            // Only items with flag 0x40 are drawn. squareX and squareY are in pixels, unlike actor
            // positions.
            if ((squareFlags[i] & 0x40) != 0x0 && activeActor != i) {
                final int x = squareX[i];
                final int y = squareY[i];
                // Only draw pickups that overlap the visible area.
                if (x + rw >= viewPixelX && x + ox <= viewPixelX + screenWidth
                        && y + rh >= viewPixelY && y + oy <= viewPixelY + (screenHeight - 20)) {
                    sprites[2].drawElement(graphics, 4, 0, squareX[i] - (drawOffsetX >> 10) + getCameraTileX(),
                        squareY[i] - (drawOffsetY >> 10) + getCameraTileY(), 0);
                }
            }
        }
    }

    /**
     * boardState holds the turn state that setState enters and updateGame dispatches on. Most other
     * fields are shared game state read across these static methods.
     */
    private static long gameTime3;
    public static int currentLevel2;
    public static int pacLives;
    public static byte[] buttonStates;
    public static int longChoiceSquare;
    public static int shownLabel;
    public static int shownLabelValue;
    public static long bubbleTime;
    public static int speechPlayer;
    public static int groupRowCount;
    public static int[] squareSharers;
    public static int moveSpeed;
    public static int promptChoice;
    public static boolean continueModeA;
    public static int winnerIndex;
    public static int keyFlags;
    public static long lastTickTime;
    public static int resumeFromMinigame;
    public static byte hintShown;
    public static int actionCount;
    public static int[] actionTypes;
    public static int[] actionTargets;
    public static int[] squareFlags;
    public static UnitActor[] squareBoxes;
    public static int[] squareX;
    public static int[] squareY;
    public static boolean menuDirty;
    public static int rivalId;
    public static int panelY;
    public static int focusIndex;
    public static int messageId;
    public static int[] argBuf;
    public static int messageChoice;
    public static int choiceCount;
    public static int[] messageTable;
    public static int introTimer;
    public static int playersLeft;
    public static int[] slotDx;
    public static int[] offsetTable;
    public static int[] rivalMessages;
    public static int[] introMessages;
    public static int[] tutorialSteps;
    public static int[] hintTable;
    public static int[] shortChoices;
    public static int[] longChoices;
    public static int pendingValue;
    public static int recordedValue;
    public static int storedValue;
    public static int[] order;

    // Arrays and tables of the board, made once. slotDx/offsetTable spread players sharing a
    // square. Text ids: levelTable [0] board resource, [7] win text; introMessages (8, [1] = the
    // rival's), rivalMessages (characters 1..4), tutorialSteps (label, square flag mask),
    // hintTable (square flag, label, shown), shortChoices/longChoices (label, value) of the choice
    // squares 0x2 and 0x8.
    static {
        focusSprites = new UnitActor[3];
        playerBoxes = new UnitActor[3];
        slotDx = new int[] { -4, 4, 0 };
        offsetTable = new int[] { 0, 0, 8 };
        squareSharers = new int[3];
        argBuf = new int[2];
        order = new int[] { 0, 1, 2 };
        actionTypes = new int[3];
        actionTargets = new int[3];
        distances = new int[4];
        levelTable = new int[] { 0, 0, 0, 0, 0, 0, 0, 29, 1, 0, 0, 0, 0, 0, 0, 30, 2, 0, 0, 0, 0, 0, 0, 31 };
        introMessages = new int[] { 32, 33, 34, 35, 36, 37, 38, 39 };
        rivalMessages = new int[] { 40, 41, 42, 46 };
        tutorialSteps = new int[] { 47, 0, 48, 0x40, 49, 1, 50, 2, 51, 8, 52, 16, 53, 4, 54, 0x80000 };
        hintTable = new int[] { 1, 55, 0, 2, 56, 0, 4, 57, 0, 8, 58, 0, 16, 59, 0 };
        shortChoices = new int[] { 60, 5, 61, 5, 62, 0 };
        longChoices = new int[] { 63, 5, 64, 3, 65, 0, 66, 0 };
    }

    private static void drawPanel(Graphics graphics) {
        drawHud(graphics, playerActors[0].getScore(), playerActors[1].getScore(), playerActors[2].getScore());
    }

    /**
     * Clears all 17 attributes of each unit before initFromType, so no value from a previous game
     * remains.
     */
    public static void resetUnits() {
        boardState = 0;
        activeUnit = 0;
        for (int unit = 0; unit < 3; unit++) {
            for (int slot = 0; slot < 17; slot++) {
                playerActors[unit].setAttr(slot, 0);
            }
            playerActors[unit].initPlayer(unit);
        }
    }

    /**
     * Writes 56 ints, then 2 more per actor whose flag 16 is set. Write errors are swallowed, so a
     * partial stream can result.
     */
    public static void saveState(DataOutputStream stream) {
        try {
            stream.writeInt(boardState);
            stream.writeInt(activeUnit);
            for (int i = 0; i < 3; i++) {
                stream.writeInt(playerCharacters[i]);
            }
            for (int unit = 0; unit < 3; unit++) {
                for (int slot = 0; slot < 17; slot++) {
                    stream.writeInt(playerActors[unit].getAttr(slot));
                }
            }
            for (int i2 = 0; i2 < squareCount; i2++) {
                if ((squareFlags[i2] & 16) != 0) {
                    for (int slot2 = 0; slot2 < 2; slot2++) {
                        stream.writeInt(squareBoxes[i2].getAttr(slot2));
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * The read order must mirror saveState exactly: 2 ints, 3 ids, 3×17 attributes, then 2 ints
     * per actor with flag 16. That is 56 ints (224 bytes) plus 8 bytes per flagged actor, so
     * squareCount and squareFlags must match the values used when saving. Any exception ends the
     * load silently, and fields read before it keep their new values.
     */
    public static void loadState(DataInputStream stream) {
        try {
            boardState = stream.readInt();
            activeUnit = stream.readInt();
            for (int i = 0; i < 3; i++) {
                playerCharacters[i] = stream.readInt();
            }
            for (int unit = 0; unit < 3; unit++) {
                for (int slot = 0; slot < 17; slot++) {
                    int readInt = stream.readInt();
                    playerActors[unit].setAttr(slot, readInt);
                }
                int targetIndex = playerActors[unit].getPosition();
                playerActors[unit].setLocation(squareX[targetIndex], squareY[targetIndex]);
                playerActors[unit].setState(0);
                playerActors[unit].setAnimId(1);
                int initialId2 = playerCharacters[unit];
                // config holds 4 ints per id. The third is the palette for both the unit and its
                // label.
                playerActors[unit].setPalette(config[(initialId2 * 4) + 2]);
                hudIcons[unit].setPalette(config[(initialId2 * 4) + 2]);
            }
            for (int i2 = 0; i2 < squareCount; i2++) {
                if ((squareFlags[i2] & 16) != 0) {
                    for (int slot2 = 0; slot2 < 2; slot2++) {
                        int readInt2 = stream.readInt();
                        squareBoxes[i2].setAttr(slot2, readInt2);
                    }
                    squareBoxes[i2].refreshOwnerLook();
                }
            }
        } catch (Exception e) {
        }
    }

    private static void layoutMap(int button) {
        currentLevel = button;
        // Positions are fixed point with 10 fraction bits. For a 240 px screen, cameraX = 120 <<
        // 10 = 122880. The bottom 20 px are excluded from the height.
        cameraX = (screenWidth / 2) << 10;
        cameraY = ((screenHeight - 20) / 2) << 10;
        targetX = cameraX;
        targetY = cameraY;
        focusX = cameraX + ((screenWidth / 2) << 10);
        focusY = cameraY + (((screenHeight - 20) / 2) << 10);
        drawOffsetX = cameraX - 0;
        // 20480 is 20 << 10, placing the camera 20 px above the centre.
        drawOffsetY = cameraY - 20480;
        boardState = 0;
    }

    private static void updateActionPrompt() {
        if (isJustPressed(16416L, 16416L)) {
            // promptChoice toggles between 1 and 2. On confirm, 1 runs the pending action's effect;
            // 2 drops the action and returns to state 4.
            if (promptChoice == 1) {
                int index = actionCount - 1;
                UnitActor actor = getActionActor(index);
                actor.centerCamera();
                setMode(actionTypes[index], actor.getX(), actor.getY());
                setState(5);
            } else {
                actionCount--;
                setState(4);
            }
        } else if (isJustPressed(131076L, 131136L)) {
            promptChoice--;
            if (promptChoice == 0) {
                promptChoice = 2;
            }
        } else if (isJustPressed(262400L, 262160L)) {
            promptChoice++;
            if (promptChoice == 3) {
                promptChoice = 1;
            }
        }
        GameScreen.menuPointer.update();
    }

    public static void setActiveActor(int actor) {
        activeActor = actor;
        activeSprite.resetAnimState();
        activeSprite.setLocation(squareX[actor], squareY[actor]);
    }

    public static void beginTransition() {
        stopCurrentMusic();
        // With modeA the load kind is set; otherwise a load is marked pending. Both then go to
        // screen 60.
        if (modeA) {
            loadKind = 1;
        } else {
            pendingLoad = true;
        }
        resumeFromMinigame = 0;
        requestState(60);
    }

    private static void recordBoardResult() {
        continueModeA = false;
        if (modeA) {
            if (winnerIndex == 0) {
                // Counts up only in this mode and sets bits 1 to 3 of saveFlags (values 2, 4,
                // 8). On reaching 3 the counter resets and the levels unlock.
                modeAStage = (byte) (modeAStage + 1);
                GameScreen.unlockedBoards |= 1 << modeAStage;
                if (modeAStage >= 3) {
                    modeAStage = 0;
                    modeASaved = 0;
                    countModeACleared();
                    checkAchievements();
                } else {
                    // continueModeA makes state 6 go to screen 60 with modeAStage instead of
                    // loading screen 25.
                    continueModeA = true;
                    loadKind = 1;
                }
            } else if (modeAStage == 0) {
                modeASaved = 0;
            } else {
                loadKind = 1;
            }
        } else {
            modeBBoard = 0;
            modeBSaved = 0;
        }
        // Units are reset before the four slots are saved, so the saved slots hold the reset
        // units.
        resetUnits();
        GameScreen.save(0);
        GameScreen.save(1);
        GameScreen.save(2);
        GameScreen.save(3);
        // Winning the third stage has reset modeAStage to 0 above; mode A ends once it is saved.
        if (modeA && winnerIndex == 0 && modeAStage == 0) {
            modeA = false;
        }
    }

    // Places the message panel above or below the focused actor and centres the camera on it.
    private static void placeMessagePanel() {
        if (focusIndex == -1) {
            // The panel is a third of the 20 px-shorter play area, centred in it. For screenHeight
            // 320: 20 + 150 - 50 = 120.
            panelY = 20 + (screenHeight - 20) / 2 - (screenHeight - 20) / 3 / 2;
            return;
        }
        int mapHeight = mapHeightInTiles * 8;
        // Shift binds looser than minus, so this is (squareX - screenWidth/2) << 10.
        targetX = squareX[focusIndex] - screenWidth / 2 << 10;
        int top;
        if (squareY[focusIndex] < mapHeight / 2) {
            panelY = squareY[focusIndex] + 24;
            top = squareY[focusIndex] - 32;
        } else {
            panelY = squareY[focusIndex] - (screenHeight - 20) / 3 - 24;
            top = squareY[focusIndex] - (screenHeight - 20) + 32;
        }
        targetY = top << 10;
        panelY += 20;
        // Converts panelY to screen space by adding the 20 px offset and removing the view top.
        // For squareY 100 in the upper half: 124 + 20 - 68 = 76, which is 24 px below the actor's
        // screen y of 52.
        panelY -= targetY >> 10;
        focusX = targetX + (screenWidth / 2 << 10);
        focusY = targetY + ((screenHeight - 20) / 2 << 10);
        prevCameraX = -1;
        prevCameraY = -1;
    }

    public static void setState(int state) {
        boardState = state;
        switch (state) {
            case 0:
                checkAchievements();
                for (int unit = 0; unit < 3; unit++) {
                    int targetIndex = playerActors[unit].getPosition();
                    playerActors[unit].setLocation(squareX[targetIndex], squareY[targetIndex]);
                    playerActors[unit].setAnimId(1);
                }
                layoutAll();
                playerActors[0].centerCamera();
                clearAllSlots();
                break;
            case 1:
                cameraInit = false;
                resetCamera();
                initLayout();
                updateCamera2();
                break;
            case 2:
                activeUnit = 0;
                playerActors[0].startTurn(reelResults[0]);
                spreadPlayers(1);
                break;
            case 6:
                // Picks playerCharacters[1] or playerCharacters[2] with the sign bit cleared. playerCharacters[0] is
                // never chosen.
                rivalId = playerCharacters[1 + (random.nextInt() & Integer.MAX_VALUE) % 2];
                showLabel(modeA ? winnerIndex == 0 ? levelTable[currentLevel * 8 + 7] : 43 : winnerIndex == 0 ? 44 : 45);
                recordBoardResult();
                // recordBoardResult calls resetUnits, which sets boardState back to 0. This restores
                // state 6 so the result message keeps being handled.
                boardState = state;
                break;
            case 10: {
                lastTickTime = System.currentTimeMillis();
                int targetIndex = playerActors[activeUnit].getPosition();
                int flags = squareFlags[targetIndex];
                if ((flags & 2) != 0) {
                    // This state is only entered from tile flag 2 or 8 (mask 0xa), so one of these
                    // branches always sets messageTable.
                    messageTable = shortChoices;
                    choiceCount = 3;
                } else if ((flags & 8) != 0) {
                    messageTable = longChoices;
                    // On the longChoiceSquare tile the wide table offers one choice fewer.
                    choiceCount = targetIndex == longChoiceSquare ? 3 : 4;
                }
                messageId = messageTable[0];
                break;
            }
            case 11:
                showHint(messageTable[(messageChoice - 1) * 2], messageTable[(messageChoice - 1) * 2 + 1]);
                break;
            case 12:
                for (int unit = 0; unit < 3; unit++) {
                    playerActors[unit].setAnimId(-1);
                }
                messageStep = 0;
                rivalId = playerCharacters[1 + (random.nextInt() & Integer.MAX_VALUE) % 2];
                introMessages[1] = rivalMessages[rivalId - 1];
                showLabel(introMessages[messageStep]);
                break;
            case 13:
                menuDirty = true;
                for (int i = 0; i < 3; i++) {
                    focusSprites[i] = new UnitActor(0, 2);
                    focusSprites[i].setAnimId(12);
                }
                messageStep = 0;
                focusIndex = -1;
                placeMessagePanel();
                showLabel(tutorialSteps[messageStep * 2]);
                break;
            case 15:
                menuDirty = true;
                break;
            case 17:
                showLabel(69);
                break;
            default:
                break;
        }
        playBoardMusic();
    }

    private static void clearAllSlots() {
        GameScreen.save(0);
        GameScreen.save(1);
        GameScreen.save(2);
        GameScreen.save(3);
    }

    public static void spreadPlayers(int startUnit) {
        // squareSharers[unit] counts the other units from startUnit on that share its target tile. A
        // unit with no sharer sits exactly on the tile.
        for (int unit = startUnit; unit < 3; unit++) {
            squareSharers[unit] = 0;
            for (int other = startUnit; other < 3; other++) {
                if (unit != other && playerActors[unit].getPosition() == playerActors[other].getPosition()) {
                    int[] iArr = squareSharers;
                    iArr[unit] = iArr[unit] + 1;
                }
            }
        }
        int slot = 0;
        // Sharing units are spread from unit 2 downward over slotDx/offsetTable entries. With
        // three on one tile, slots 0..2 are used.
        for (int unit2 = 2; unit2 >= startUnit; unit2--) {
            int targetIndex = playerActors[unit2].getPosition();
            int baseX = squareX[targetIndex];
            int baseY = squareY[targetIndex];
            if (squareSharers[unit2] != 0) {
                playerActors[unit2].setLocation(baseX + slotDx[slot], baseY + offsetTable[slot]);
                slot++;
            } else {
                playerActors[unit2].setLocation(baseX, baseY);
            }
        }
    }

    private static void layoutAll() {
        spreadPlayers(0);
    }

    /**
     * Waits for the active sprite's animation and for no active actor. The round ends after unit
     * 2.
     */
    private static void advanceUnit() {
        if (!activeSprite.isAnimDone()) {
            return;
        }
        if (activeActor != -1) {
            return;
        }
        boardState = 2;
        activeUnit++;
        if (activeUnit < 3) {
            playerActors[activeUnit].startTurn(reelResults[activeUnit]);
        } else {
            endRound();
        }
    }

    private static void updateGame() {
        keyFlags = 0;
        if (isJustPressed(8192L, 8192L)) {
            GameScreen.openMenu(17);
            return;
        }
        updateClock();
        // The speechTextId is cleared one second after bubbleTime.
        if (speechTextId != -1 && System.currentTimeMillis() - bubbleTime > 1000L) {
            speechTextId = -1;
        }
        activeSprite.update();
        if (activeSprite.isAnimDone()) {
            activeActor = -1;
        }
        // State 1 skips pause handling and camera following. Its camera is reset when the list
        // closes.
        if (boardState != 1) {
            if (handleAchievementInput()) {
                return;
            }
            followActive();
            resetCamera();
            updateCamera();
        }
        switch (boardState) {
            case 0:
            case 3:
                if (isPressed(32784L, 32772L)) {
                    // 32768 is 32 px in the 10-bit fixed point.
                    offsetX(-32768);
                }
                if (isPressed(65600L, 65792L)) {
                    offsetX(32768);
                }
                if (isPressed(131076L, 131136L)) {
                    offsetY(-32768);
                }
                if (isPressed(262400L, 262160L)) {
                    offsetY(32768);
                }
                break;
            default:
                break;
        }
        turn: {
            switch (boardState) {
                case 0:
                    if (isJustPressed(16416L, 16416L)) {
                        setState(1);
                    }
                    break turn;
                case 1:
                    if (isReelRollDone()) {
                        cameraInit = false;
                        resetCamera();
                        setState(2);
                    }
                    break turn;
                case 2:
                    break;
                case 3:
                    if (isJustPressed(16416L, 16416L)) {
                        // In play mode 1 an unfinished game shows the ranking. Otherwise a slot is
                        // picked, counted and spun.
                        if (GameScreen.speedLevel == 1 && !humanGrouped) {
                            shuffleOrder();
                            setupResults();
                            for (int unit = 0; unit < 3; unit++) {
                                playerActors[unit].setLocation(-1000, -1000);
                            }
                            applyBonus();
                            setState(16);
                        } else {
                            resultIndex = 0;
                            minigameId = pickRandomMinIndex();
                            distances[minigameId]++;
                            resumeFromMinigame = 1;
                            prepareLevel();
                            // The board is released: its actors are not updated below.
                            return;
                        }
                    }
                    break turn;
                case 4: {
                    if (actionCount <= 0) {
                        setState(0);
                        break turn;
                    }
                    // Actions are taken from the end of the list, last added first.
                    int index = actionCount - 1;
                    UnitActor actor = getActionActor(index);
                    actor.centerCamera();
                    // The first unseen action of type 0 or 1 shows a prompt in state 15 before its
                    // effect. Other types spawn the effect directly.
                    if (actionTargets[index] == 0) {
                        int message = -1;
                        if (actionTypes[index] == 0) {
                            message = 101;
                        }
                        if (actionTypes[index] == 1) {
                            message = 100;
                        }
                        if (message != -1) {
                            promptChoice = 1;
                            showLabel(message);
                            setState(15);
                            break turn;
                        }
                    }
                    setMode(actionTypes[index], actor.getX(), actor.getY());
                    setState(5);
                    break turn;
                }
                case 5:
                    if (!isCameraMoving()) {
                        if (isModeHalfway()) {
                            // A finished action is removed before the next one is taken, keeping
                            // actionCount equal to the pending entries.
                            performAction(actionCount - 1);
                            actionCount--;
                        }
                        if (isModeAnimDone()) {
                            clearMode();
                            setState(4);
                        } else {
                            updateMode();
                        }
                    }
                    break turn;
                case 6:
                    if (isJustPressed(4096L, 4096L)) {
                        stopCurrentMusic();
                        if (continueModeA) {
                            nextBoard = modeAStage;
                            resumeFromMinigame = 0;
                            requestState(60);
                            break turn;
                        }
                        enterScene(25, false, true, true);
                        break turn;
                    }
                    updateMessage();
                    break turn;
                case 10: {
                    boolean waiting = true;
                    long extraDelay = activeUnit == 0 ? 0L : 1000L;
                    // The player unit waits 1500 ms and other units 2500 ms. Other units stop
                    // re-rolling after 1125 ms, so their shown choice is fixed for the rest of the
                    // wait. On timeout they fall through to resolve it.
                    if (System.currentTimeMillis() - lastTickTime > 1500L + extraDelay) {
                        if (activeUnit == 0) {
                            setState(11);
                        } else {
                            waiting = false;
                        }
                    } else if (activeUnit == 0 || activeUnit != 0 && System.currentTimeMillis() - lastTickTime < 1125L) {
                        // Masking the sign bit keeps the remainder non-negative, so messageChoice
                        // is 1..choiceCount. messageTable holds (message, value) pairs, indexed by
                        // (choice - 1) * 2.
                        messageChoice = 1 + (random.nextInt() & Integer.MAX_VALUE) % (choiceCount - 1 + 1);
                        messageId = messageTable[(messageChoice - 1) * 2];
                    }
                    if (waiting) {
                        break turn;
                    }
                }
                // other units fall through and resolve their choice at once
                case 11: {
                    updateMessage();
                    // This reduces to "player unit and confirm not pressed". The player must
                    // confirm, while other units resolve at once.
                    if (activeUnit == 0 && (activeUnit != 0 || !isJustPressed(16416L, 16416L))) {
                        break turn;
                    }
                    UnitActor current = playerActors[activeUnit];
                    int targetIndex = current.getPosition();
                    int flags = squareFlags[targetIndex];
                    if ((flags & 8) != 0) {
                        handleAction(messageChoice);
                    } else if ((flags & 2) != 0) {
                        applyNudge(messageChoice);
                    }
                    if (current.isIdle()) {
                        advanceUnit();
                        break turn;
                    }
                    shownLabelValue = -1;
                    boardState = 2;
                    break turn;
                }
                case 12:
                    updateMessage();
                    if (isJustPressed(16416L, 16416L)) {
                        messageStep++;
                        if (messageStep < 8) {
                            showLabel(introMessages[messageStep]);
                        }
                    }
                    // After 8 intro messages, the tutorial runs only when firstRun is 0.
                    if (messageStep >= 8) {
                        if (firstRun == 0) {
                            setState(13);
                        } else {
                            setState(0);
                        }
                    }
                    break turn;
                case 13:
                    if (isCameraMoving()) {
                        break turn;
                    }
                    if (menuDirty) {
                        playCue(3);
                        menuDirty = false;
                    }
                    for (int i = 0; i < 3; i++) {
                        focusSprites[i].update();
                    }
                    updateMessage();
                    if (isJustPressed(16416L, 16416L)) {
                        messageStep++;
                        if (messageStep < 8) {
                            showLabel(tutorialSteps[messageStep * 2]);
                            // tutorialSteps holds (label, actor flag mask) pairs. The first actor
                            // matching the mask gets the focus and the panel.
                            int mask = tutorialSteps[messageStep * 2 + 1];
                            for (int actor = 0; actor < squareCount; actor++) {
                                if ((squareFlags[actor] & mask) != 0) {
                                    if (mask == 16) {
                                        for (int i = 0; i < 3; i++) {
                                            // Flag 16 highlights three consecutive actors starting
                                            // at the match, so such an actor needs two more
                                            // entries after it.
                                            focusSprites[i].setLocation(squareX[actor + i] - 8, squareY[actor + i] - 8);
                                            focusSprites[i].setAnimId(13);
                                        }
                                    } else {
                                        for (int i = 0; i < 3; i++) {
                                            focusSprites[i].setLocation(-1000, -1000);
                                            focusSprites[i].setAnimId(12);
                                        }
                                        focusSprites[0].setLocation(squareX[actor] - 8, squareY[actor] - 8);
                                    }
                                    focusIndex = actor;
                                    placeMessagePanel();
                                    menuDirty = true;
                                    playCue(3);
                                    break;
                                }
                            }
                        }
                    }
                    if (messageStep >= 8) {
                        playCue(3);
                        for (int unit = 0; unit < 3; unit++) {
                            playerActors[unit].setAnimId(1);
                        }
                        for (int i = 0; i < 3; i++) {
                            // The sprites are dropped once the tutorial ends. setState(13) creates
                            // them again.
                            focusSprites[i] = null;
                        }
                        firstRun = 1;
                        setState(0);
                    }
                    break turn;
                case 14:
                    if (isJustPressed(16416L, 16416L)) {
                        boardState = 2;
                        GameScreen.save(0);
                        GameScreen.save(1);
                        GameScreen.save(2);
                        // A plain break leaves only the switch, not the turn block. After the hint
                        // closes, control reaches the unit-movement code below in state 2, just as
                        // case 2 does.
                        break;
                    }
                    updateMessage();
                    break turn;
                case 15:
                    if (isCameraMoving()) {
                        break turn;
                    }
                    if (menuDirty) {
                        playCue(3);
                        menuDirty = false;
                    }
                    updateActionPrompt();
                    break turn;
                case 16:
                    playBoardMusic();
                    updateResults();
                    if (isJustPressed(16416L, 16416L)) {
                        setState(0);
                        storeResults();
                        planActions();
                    }
                    break turn;
                case 17:
                    updateMessage();
                    if (isJustPressed(16416L, 16416L)) {
                        hintShown = 1;
                        GameScreen.save(0);
                        GameScreen.save(1);
                        GameScreen.save(2);
                        finishTurn();
                    }
                    break turn;
                default:
                    break turn;
            }
            UnitActor unit = playerActors[activeUnit];
            // A unit in mode 8 waits for confirm. Otherwise holding confirm switches moveSpeed
            // from 4 to 8 for this frame.
            if (unit.state == 8) {
                if (isJustPressed(16416L, 16416L)) {
                    unit.continueMove();
                }
            } else {
                if (isPressed(16416L, 16416L)) {
                    fastMoving = true;
                    moveSpeed = 8;
                } else {
                    fastMoving = false;
                    moveSpeed = 4;
                }
                if (activeSprite.isAnimDone() && activeActor == -1 && unit.isIdle()) {
                    int targetIndex = unit.getPosition();
                    int flags = squareFlags[targetIndex];
                    // Any of the low five tile flags plays the effect. With modeA, each of the
                    // five hints is shown at most once because its marker is set.
                    if ((flags & 0x1f) != 0) {
                        playEffect(1);
                        if (modeA) {
                            // hintTable holds triples: tile flag, message id, shown marker
                            boolean shown = false;
                            for (int hint = 0; hint < 5; hint++) {
                                if ((flags & hintTable[hint * 3]) != 0 && hintTable[hint * 3 + 2] == 0) {
                                    playCue(3);
                                    showLabel(hintTable[hint * 3 + 1]);
                                    hintTable[hint * 3 + 2] = 1;
                                    setState(14);
                                    shown = true;
                                    break;
                                }
                            }
                            if (shown) {
                                break turn;
                            }
                        }
                    }
                    // Flag 1 rewards the unit and lets it finish. Flags 2 or 8 open the choice
                    // state first.
                    if ((flags & 1) != 0) {
                        unit.addScore(5);
                        unit.addTokens(1);
                    } else if ((flags & 0xa) != 0) {
                        setState(10);
                        break turn;
                    }
                    if (unit.isIdle()) {
                        advanceUnit();
                    }
                }
            }
        }
        updateObjects(false);
    }

    public static void showLabel(int label) {
        GameLogic.selectFont(0);
        // The label position depends on the current state, so boardState must be set before calling
        // this.
        if (boardState == 13) {
            layoutLabel(label, screenWidth - 10, (screenHeight - 20) / 3);
        } else if (boardState == 1) {
            layoutLabel(label, barWidth, 56);
        } else if (boardState == 4 || boardState == 15) {
            layoutLabel(label, (screenWidth - 10) - 32, 7 * GameLogic.fontHeight);
        } else {
            layoutLabel(label, screenWidth - 10, (screenHeight - 20) / 2);
        }
        shownLabel = label;
        // -1 marks that no value goes with this label. showHint sets both.
        shownLabelValue = -1;
    }

    private static void showHint(int hint, int value) {
        argBuf[0] = hint;
        argBuf[1] = value;
        layoutTextRows(2, argBuf, screenWidth - 10, (screenHeight - 20) / 2);
        shownLabel = hint;
        shownLabelValue = value;
    }

    private static void shuffleOrder() {
        order[0] = 0;
        order[1] = 1;
        order[2] = 2;
        // Sorts the three unit indices by stock, highest first, before the random swaps.
        for (int i = 0; i < 2; i++) {
            for (int j = i + 1; j < 3; j++) {
                int first = order[i];
                int second = order[j];
                if (playerActors[first].getScore() < playerActors[second].getScore()) {
                    order[i] = second;
                    order[j] = first;
                }
            }
        }
        for (int i2 = 0; i2 < 2; i2++) {
            int first2 = order[i2];
            int second2 = order[i2 + 1];
            // (r % 101) < 20 swaps each neighbouring pair with chance 20/101. The pairs are
            // visited in order, so the top unit can be carried from first to last.
            if (0 + ((random.nextInt() & Integer.MAX_VALUE) % 101) < 20) {
                order[i2] = second2;
                order[i2 + 1] = first2;
            }
        }
    }

    private static void finishTurn() {
        // Play mode 2 plans the next moves directly instead of entering state 3.
        if (GameScreen.speedLevel == 2 && !humanGrouped) {
            shuffleOrder();
            planActions();
            applyBonus();
            return;
        }
        setState(3);
    }

    private static void endRound() {
        int changed = 0;
        for (int unit = 0; unit < 3; unit++) {
            if (playerActors[unit].isOnLap()) {
                int bonus = 0;
                int top = playerActors[unit].getPreviousPosition();
                int bottom = top + (playerActors[unit].getDistance() - playerActors[unit].getPreviousDistance());
                for (int other = 0; other < 3; other++) {
                    if (unit != other) {
                        int otherTop = playerActors[other].getPreviousPosition();
                        int otherBottom = otherTop + (playerActors[other].getDistance() - playerActors[other].getPreviousDistance());
                        // A unit collects up to 3 coins from every other unit whose span it starts
                        // at or before and ends beyond. A span runs from the counter to counter +
                        // encounters - prevState.
                        if (top <= otherTop && bottom > otherBottom) {
                            bonus += playerActors[other].takeScore(3);
                        }
                    }
                }
                playerActors[unit].addScore(bonus);
                // Only unit 0 feeds the score, and only it marks the levels for unlocking.
                if (unit == 0) {
                    addCoinsTaken(bonus);
                    changed = 1;
                }
            }
        }
        int firstEncounters = playerActors[0].getDistance();
        for (int unit2 = 1; unit2 < 3; unit2++) {
            // Triggers when unit 0's encounters lead another unit's by at least squareCount. It
            // fires at most once per round because of the break.
            if (firstEncounters - playerActors[unit2].getDistance() >= squareCount) {
                countLapLead();
                changed = 1;
                break;
            }
        }
        // checkAchievements runs once even when both the score and the event changed.
        if (changed != 0) {
            checkAchievements();
        }
        layoutAll();
        if (collectGroups()) {
            // The state-17 message appears once, while hintShown is 0, before the turn finishes.
            if (modeA && hintShown == 0) {
                setState(17);
                return;
            }
            finishTurn();
            return;
        }
        planActions();
    }

    // The board message box: up/down scroll its text while it is shown.
    private static void updateMessage() {
        GameScreen.scrollText();
    }

    // Board sound cues: sound effects (ids without bit 15) played once.
    private static void playCue(int cue) {
        GameLogic.queueMusic(cue, 1);
    }

    private static void playEffect(int effect) {
        GameLogic.queueMusic(effect, 1);
    }

    // The camera target follows the focus that centerCamera and the look-around offsets set.
    private static void followActive() {
        targetX = focusX - (screenWidth / 2 << 10);
        targetY = focusY - ((screenHeight - 20) / 2 << 10);
    }

    // Once cameraInit is cleared the camera goes back to player 0, who moves first: it snaps there
    // at once (the tile buffer is drawn again) with the draw offsets, so that what setState(1)
    // draws into the buffer next (the slot machine's frame) stays and sits where the reels are.
    private static void resetCamera() {
        if (!cameraInit) {
            playerActors[0].centerCamera();
            updateCamera();
            drawOffsetX = cameraX - 0;
            drawOffsetY = cameraY - 20480;
        }
    }

    // The ranking without a minigame (state 16) changed the scores: the HUD is drawn again.
    private static void storeResults() {
        invalidateHud();
    }

    public static long timeStamp;
    public static int stateCode;
    public static int labelValue;
    private static byte modeFlag;
    public static boolean optionEnabled;
    public static boolean optionActive;
    public static int stage;
    public static int round;
    public static boolean keyQueued;
    public static byte[] data;
    public static int centerX;
    public static int centerY;
    public static int reelsStoppedFrames;
    public static int spinCount;
    public static int waitTime;
    public static int[] selectionList;
    public static int carState;
    public static int segmentMode;
    public static int carMode;
    public static int[] savedBoardUnits;
    public static int layoutMode;
    public static int matchCount;
    public static int[] boxSharers;
    public static int[] distances;
    public static int animFrame;
    public static boolean pendingCorner;
    public static int nodeCount;
    public static int[] nodeX;
    public static int[] nodeY;

    // Group and track arrays, made once; savedBoardUnits holds 19 ints per player and 2 per
    // castle square (saveBoardUnits).
    static {
        boxSharers = new int[3];
        savedBoardUnits = new int[3 * 19 + 2 * 64];
    }

    /**
     * Returns true on the 21st consecutive call with all three reelStopped set, then restarts the count.
     * reelsStoppedFrames is not reset on calls where they are not all set.
     */
    private static boolean isReelRollDone() {
        spinReels();
        int allStopped = 1;
        for (int i = 0; i < 3; i++) {
            allStopped = (allStopped != 0 && reelStopped[i]) ? 1 : 0;
        }
        if (allStopped != 0) {
            reelsStoppedFrames++;
            if (reelsStoppedFrames > 20) {
              reelsStoppedFrames = 0;
              return true;
            }
        }
        // Entries other than 0 are cleared with a 5% chance each call (a roll of 96 to 100 out of
        // 1 to 100). Once entry 0 is false, every other set entry gets a further 30% chance. Entry
        // 0 is cleared only by the held input below, so its effect on the rolls starts on the next
        // call.
        for (int i2 = 0; i2 < 3; i2++) {
            if (reelSpinning[i2]) {
                if (i2 != 0 && 1 + ((random.nextInt() & 0x7fffffff) % 100) > 95) {
                    reelSpinning[i2] = false;
                }
                if (!reelSpinning[0] && 1 + ((random.nextInt() & 0x7fffffff) % 100) > 70) {
                    reelSpinning[i2] = false;
                }
            }
        }
        if (isJustPressed(16416L, 16416L)) {
          reelSpinning[0] = false;
        }
        return false;
    }
    
    
    public static void relayoutBoardMessage() {
        if (gameMode == 80 || pendingMode == 80) {
          if (boardState == 13) {
            placeMessagePanel();
          }
          if (shownLabel != -1) {
            if (shownLabelValue == -1) {
              showLabel(shownLabel);
              return;
            }
            showHint(shownLabel, shownLabelValue);
          }
        }
    }
    
    
    private static void paintBoard(Graphics graphics) {
        drawReels(graphics);
    }
    
    private static void drawReelIcons(Graphics graphics) {
        for (int i = 0; i < 3; i++) {
            // config holds four ints per character id: entry 0 picks the sprite and entry 2 its palette.
            // The overlay is offset by centerX and centerY.
            int character = playerCharacters[i];
            sprites[config[character * 4 + 0]].variant = (short) config[character * 4 + 2];
            sprites[config[character * 4 + 0]].drawElement(graphics, 33, 0, reelIconX[i], reelIconY[i], 0);
            if (reelStopped[i]) {
                sprites[19].drawElement(graphics, 0 + reelResults[i], 0, reelIconX[i] + centerX, reelIconY[i] - centerY, 0);
            }
        }
    }

    /**
     * boxSharers[i] counts how many of the three units, itself included, stand on the same box,
     * compared by reference. It is 3 when all share, 2 for a pair, 1 alone, and 0 when the unit's
     * target slot lacks flag 16.
     */
    private static void countMatches() {
        for (int i = 0; i < 3; i++) {
            boxSharers[i] = 0;
            playerBoxes[i] = null;
        }
        for (int i2 = 0; i2 < 3; i2++) {
            int targetIndex2 = playerActors[i2].getPosition();
            if ((squareFlags[targetIndex2] & 16) != 0) {
                playerBoxes[i2] = squareBoxes[targetIndex2];
            }
        }
        for (int i3 = 0; i3 < 3; i3++) {
            if (playerBoxes[i3] != null) {
                for (int j = 0; j < 3; j++) {
                    if (playerBoxes[i3] == playerBoxes[j]) {
                        boxSharers[i3] = boxSharers[i3] + 1;
                    }
                }
            }
        }
    }
    
    
    /**
     * Fills groupRows rows with groups of unit indices. Slots 0 to 2 hold the members and slot 3
     * holds the member count, and groupRowCount ends as the row count. A trio comes first, then a pair,
     * then single links. Returns true if any row was made.
     */
    private static boolean collectGroups() {
        boolean found = false;
        groupRowCount = 0;
        countMatches();
        int k = 0;
        for (int i = 0; i < 3; i++) {
            if (boxSharers[i] == 3) {
                int[] iArr = groupRows[groupRowCount];
                int i2 = k;
                k++;
                iArr[i2] = i;
                found = true;
            }
        }
        if (k != 0) {
            groupRows[groupRowCount][3] = 3;
            groupRowCount++;
        }
        // A unit with boxSharers 2 shares its box with exactly one other unit. The shared box's
        // direction is used as a unit index and joins the pair as a third member unless it is
        // already listed.
        int k2 = 0;
        for (int i3 = 0; i3 < 3; i3++) {
            if (boxSharers[i3] == 2) {
                int[] iArr2 = groupRows[groupRowCount];
                int i4 = k2;
                k2++;
                iArr2[i4] = i3;
                found = true;
            }
        }
        if (k2 != 0) {
            int connector = groupRows[groupRowCount][0];
            int exit = -1;
            if (playerBoxes[connector] != null) {
                exit = playerBoxes[connector].getOwner();
            }
            if (exit != -1) {
                boolean exitIsNew = true;
                for (int i5 = 0; i5 < k2; i5++) {
                    if (groupRows[groupRowCount][i5] == exit) {
                        exitIsNew = false;
                    }
                }
                if (exitIsNew) {
                    int[] iArr3 = groupRows[groupRowCount];
                    int i6 = k2;
                    k2++;
                    iArr3[i6] = exit;
                }
            }
            groupRows[groupRowCount][3] = k2;
            groupRowCount++;
        }
        // Each unit alone on its box links to the unit its box points at, forming a two-member
        // row. A box pointing at its own unit gives no row.
        int singleStart = groupRowCount;
        for (int i7 = 0; i7 < 3; i7++) {
            if (boxSharers[i7] == 1) {
                int exit2 = playerBoxes[i7].getOwner();
                if (exit2 != -1 && exit2 != i7) {
                    groupRows[groupRowCount][0] = i7;
                    groupRows[groupRowCount][1] = exit2;
                    groupRows[groupRowCount][3] = 2;
                    groupRowCount++;
                    found = true;
                }
            }
        }
        int singleEnd = groupRowCount;
        // Drops rows that name the same unordered pair, e.g. (0,2) after (2,0). The duplicate is
        // overwritten by the last single row. Only slots 0 and 1 are copied, since every single
        // row has count 2.
        for (int i8 = singleEnd - 1; i8 >= singleStart; i8--) {
            for (int j2 = singleStart; j2 < i8; j2++) {
                if ((groupRows[i8][0] == groupRows[j2][0] && groupRows[i8][1] == groupRows[j2][1]) || (groupRows[i8][0] == groupRows[j2][1] && groupRows[i8][1] == groupRows[j2][0])) {
                    singleEnd--;
                    groupRows[i8][0] = groupRows[singleEnd][0];
                    groupRows[i8][1] = groupRows[singleEnd][1];
                    break;
                }
            }
        }
        groupRowCount = singleEnd;
        humanGrouped = false;
        // humanGrouped becomes true when any grouped unit has playerCharacters value 0.
        for (int i9 = 0; i9 < groupRowCount && !humanGrouped; i9++) {
            int memberCount = groupRows[i9][3];
            int j3 = 0;
            while (j3 < memberCount) {
                int id = groupRows[i9][j3];
                int val = playerCharacters[id];
                if (val == 0) {
                    humanGrouped = true;
                    break;
                }
                j3++;
            }
        }
        return found;
    }

    /**
     * State is saved before resources are released.
     */
    private static void prepareLevel() {
        saveBoardUnits();
        unloadLevel();
        requestState(70);
    }

    /**
     * savedBoardUnits layout: for each of the three blocks, tile x, tile y and 17 attributes (19 ints,
     * 57 in all). These are followed by two attributes for each actor slot flagged 16, in slot
     * order. restoreBoardUnits reads the same order, so both must change together.
     */
    private static void saveBoardUnits() {
        int idx = 0;
        int b = 0;
        while (b < 3) {
            int b2 = idx;
            int b3 = idx + 1;
            savedBoardUnits[b2] = playerActors[b].getX();
            int idx2 = b3 + 1;
            savedBoardUnits[b3] = playerActors[b].getY();
            for (int c = 0; c < 17; c++) {
                savedBoardUnits[idx2] = playerActors[b].getAttr(c);
                idx2++;
            }
            b++;
            idx = idx2;
        }
        for (int i = 0; i < squareCount; i++) {
            if ((squareFlags[i] & 16) != 0) {
                for (int j = 0; j < 2; j++) {
                    savedBoardUnits[idx] = squareBoxes[i].getAttr(j);
                    idx++;
                }
            }
        }
    }

    private static void restoreBoardUnits() {
        int s = 0;
        for (int b = 0; b < 3; b++) {
            int tx = savedBoardUnits[s];
            s++;
            int ty = savedBoardUnits[s];
            s++;
            playerActors[b].setLocation(tx, ty);
            int stock = playerActors[b].getScore();
            int st = playerActors[b].getTokens();
            for (int c = 0; c < 17; c++) {
                playerActors[b].setAttr(c, savedBoardUnits[s]);
                s++;
            }
            // Stock and status keep their live values instead of the saved ones.
            playerActors[b].attrs[1] = stock;
            playerActors[b].attrs[2] = st;
        }
        for (int i = 0; i < squareCount; i++) {
            if ((squareFlags[i] & 16) != 0) {
                for (int j = 0; j < 2; j++) {
                    squareBoxes[i].setAttr(j, savedBoardUnits[s]);
                    s++;
                }
                squareBoxes[i].refreshOwnerLook();
            }
        }
    }

    
    private static void handleAction(int action) {
        UnitActor u = playerActors[activeUnit];
        switch (action) {
            case 1:
                u.addScore(-5);
                return;
            // Takes up to 3 coins from each other unit, as takeScore reports. Unit 0 also adds
            // the total to its counter and unlocks levels.
            case 2: {
                int coins = 0;
                for (int i = 0; i < 3; i++) {
                    if (i != activeUnit) {
                        int taken = playerActors[i].takeScore(3);
                        coins += taken;
                    }
                }
                u.addScore(coins);
                if (activeUnit == 0) {
                    addCoinsTaken(coins);
                    checkAchievements();
                    return;
                }
                return;
            }
            case 3:
                u.loseScore(u.getBonusCount());
                return;
            case 4:
                u.setOnLap(true);
                return;
        }
    }

    /**
     * Spin 1 gives +5, spin 2 gives -5, and spin 3 gives a random 1 to 5 of either sign. Any other
     * spin still launches, with delta 0.
     */
    private static void applyNudge(int spin) {
        int delta = 0;
        switch (spin) {
            case 1: {
                delta = 5;
                break;
            }
            case 2: {
                delta = -5;
                break;
            }
            case 3: {
                int mag = 1 + ((random.nextInt() & 0x7fffffff) % 5);
                int attempt = ((random.nextInt() & 0x7fffffff) % 2);
                delta = (attempt == 0) ? -mag : mag;
                break;
            }
        }
        playerActors[activeUnit].startDiceRoll(delta);
    }

    /* ---------- key event mapping ---------- */
    public static void queueKey(int code) {
        int slot = keyToSlot(code);
        if (slot != -1) {
          keyFlags |= code;
        }
    }

    private static void flushKeys() {
        // Only the highest-priority queued key survives, in the order 16, 8, 2, 4, 1, and all
        // queued bits are cleared.
        int mask = -1;
        if ((keyFlags & 16) != 0) {
          mask = 16;
        } else if ((keyFlags & 8) != 0) {
          mask = 8;
        } else if ((keyFlags & 2) != 0) {
          mask = 2;
        } else if ((keyFlags & 4) != 0) {
          mask = 4;
        } else if ((keyFlags & 1) != 0) {
          mask = 1;
        }
        keyFlags = 0;
        int slot;
        if ((slot = keyToSlot(mask)) != -1 && slot != -1) {
          achievementStates[slot] = 1;
        }
    }

    private static int keyToSlot(int code) {
        if (code == 16) {
            return -1;
        }
        if (code == 8) {
            return -1;
        }
        if (code == 2) {
            return -1;
        }
        if (code == 4) {
            return -1;
        }
        if (code == 1) {
            return -1;
        }
        return -1;
    }

    public static boolean hasModeAGame() {
        return modeASaved != 0;
    }

    public static boolean hasModeBGame() {
        return modeBSaved != 0;
    }

    public static void maybeShowSpeech(int idx) {
        // Fires on about 5 rolls in 101. speechTextId becomes the type's base plus 0 to 4, e.g. type
        // 2 gives 75 to 79. An unknown type returns with bubbleTime and speechPlayer already set and
        // speechTextId unchanged.
        if (((random.nextInt() & 0x7fffffff) % 101) < 5) {
            bubbleTime = System.currentTimeMillis();
            speechPlayer = idx;
            int base;
            switch (playerCharacters[idx]) {
                case 0:
                    base = 95;
                    break;
                case 1:
                    base = 80;
                    break;
                case 2:
                    base = 75;
                    break;
                case 3:
                    base = 85;
                    break;
                case 4:
                    base = 90;
                    break;
                default:
                    return;
            }
            speechTextId = base + ((random.nextInt() & 0x7fffffff) % 5);
        }
    }

    /**
     * Picks uniformly among the indices tied for the smallest of the four distances. count is at
     * least 1 because min is one of them. For example, {3,1,1,5} returns 1 or 2.
     */
    private static int pickRandomMinIndex() {
        int min = distances[0];
        for (int i = 0; i < 4; i++) {
            if (min > distances[i]) {
                min = distances[i];
            }
        }
        int[] temp = new int[4];
        for (int i2 = 0; i2 < 4; i2++) {
            temp[i2] = -1;
        }
        int count = 0;
        for (int i3 = 0; i3 < 4; i3++) {
            if (distances[i3] == min) {
                temp[count] = i3;
                count++;
            }
        }
        int pick = temp[((random.nextInt() & 0x7fffffff) % ((count - 1) - 0 + 1))];
        return pick;
    }


    private static void swapNodes(int i, int j) {
        int tx = nodeX[i];
        int ty = nodeY[i];
        int ps = nodeFlags[i];
        UnitActor ps2 = nodeBoxes[i];
        nodeX[i] = nodeX[j];
        nodeY[i] = nodeY[j];
        nodeFlags[i] = nodeFlags[j];
        nodeBoxes[i] = nodeBoxes[j];
        nodeX[j] = tx;
        nodeY[j] = ty;
        nodeFlags[j] = ps;
        nodeBoxes[j] = ps2;
    }

    /**
     * Moves path nodes (flag 2048) ahead of the rest. Their relative order is kept, because each
     * gap is filled by the next path node after it.
     */
    private static void mergeNodes() {
        for (int i = 0; i < nodeCount; i++) {
            if ((nodeFlags[i] & 2048) == 0) {
                for (int j = i + 1; j < nodeCount; j++) {
                    if ((nodeFlags[j] & 2048) != 0) {
                        swapNodes(i, j);
                        break;
                    }
                }
            }
        }
        // Nodes sharing a position collapse into the lower index. Flags are ORed, the earlier
        // sprite is kept if set, and the freed slot is refilled from the current last node.
        int n = nodeCount;
        for (int i2 = nodeCount - 1; i2 > 0; i2--) {
            int x = nodeX[i2];
            int y = nodeY[i2];
            int j2 = 0;
            while (j2 < i2) {
                if (nodeX[j2] == x && nodeY[j2] == y) {
                    int[] sArr = nodeFlags;
                    int i3 = j2;
                    sArr[i3] = sArr[i3] | sArr[i2];
                    if (nodeBoxes[j2] == null) {
                        nodeBoxes[j2] = nodeBoxes[i2];
                    }
                    n--;
                    nodeFlags[i2] = nodeFlags[n];
                    nodeX[i2] = nodeX[n];
                    nodeY[i2] = nodeY[n];
                    nodeBoxes[i2] = nodeBoxes[n];
                    nodeBoxes[n] = null;
                    break;
                } else {
                    j2++;
                }
            }
        }
        nodeCount = n;
    }

    // Maps a map element type to its node flag bit.
    private static int typeToFlag(short type) {
        int flag = 0;
        switch (type) {
            case 160:
                flag = 1;
                break;
            case 161:
                flag = 2;
                break;
            case 162:
                flag = 2048;
                break;
            case 163:
                flag = 8;
                break;
            case 164:
                flag = 16;
                break;
            default:
                return flag;
        }
        return flag;
    }

    /**
     * Returns the slot at the end point, which is segIndex plus the longer axis distance over 16.
     * The node's flags are ORed into that slot, and its sprite, if any, becomes the slot's box.
     */
    private static int addSegment(int segIndex, int sx, int sy, int ex, int ey, int deltaX) {
        int dx = ex - sx > 0 ? ex - sx : -(ex - sx);
        int dy = ey - sy > 0 ? ey - sy : -(ey - sy);
        int seg = segIndex + ((dx >= dy ? dx : dy) / 16);
        int[] iArr = squareFlags;
        int i = seg;
        iArr[i] = iArr[i] | nodeFlags[deltaX];
        if (nodeBoxes[deltaX] != null) {
            squareBoxes[seg] = nodeBoxes[deltaX];
        }
        return seg;
    }

    /**
     * Direction bits are 32768 up, 65536 down, 131072 left and 262144 right. A diagonal sets one
     * of each. A diagonal right after another diagonal also gets 524288 and bumps animFrame, while
     * a straight leg clears the pending state.
     */
    private static void markSegmentDirection(int seg, int sx, int sy, int ex, int ey) {
        int dx = ex - sx;
        int dy = ey - sy;
        if (dx == 0) {
            if (dy > 0) {
                int[] iArr = squareFlags;
                iArr[seg] = iArr[seg] | 65536;
            } else {
                int[] iArr2 = squareFlags;
                iArr2[seg] = iArr2[seg] | 32768;
            }
            pendingCorner = false;
        } else if (dy == 0) {
            if (dx > 0) {
                int[] iArr3 = squareFlags;
                iArr3[seg] = iArr3[seg] | 262144;
            } else {
                int[] iArr4 = squareFlags;
                iArr4[seg] = iArr4[seg] | 131072;
            }
            pendingCorner = false;
        } else {
            if (pendingCorner) {
                int[] iArr5 = squareFlags;
                iArr5[seg] = iArr5[seg] | 524288;
                animFrame++;
            }
            pendingCorner = true;
            if (dx > 0) {
                int[] iArr6 = squareFlags;
                iArr6[seg] = iArr6[seg] | 262144;
            } else {
                int[] iArr7 = squareFlags;
                iArr7[seg] = iArr7[seg] | 131072;
            }
            if (dy > 0) {
                int[] iArr8 = squareFlags;
                iArr8[seg] = iArr8[seg] | 65536;
            } else {
                int[] iArr9 = squareFlags;
                iArr9[seg] = iArr9[seg] | 32768;
            }
        }
    }

    /**
     * Builds the track with one slot per 16 units of path length. It walks from node 0 through
     * every node flagged 2048, in array order.
     */
    private static void buildSegments() {
        pendingCorner = false;
        mergeNodes();
        int totalLen = 0;
        int prevX = nodeX[0];
        int prevY = nodeY[0];
        for (int i = 0; i < nodeCount; i++) {
            if ((nodeFlags[i] & 2048) != 0) {
                int curX = nodeX[i];
                int curY = nodeY[i];
                int dx = curX - prevX > 0 ? curX - prevX : -(curX - prevX);
                int dy = curY - prevY > 0 ? curY - prevY : -(curY - prevY);
                prevX = curX;
                prevY = curY;
                // Leg length is the larger of the x and y distances, so (0,0) to (48,16) counts 48
                // and yields 3 slots.
                totalLen += dx >= dy ? dx : dy;
            }
        }
        squareCount = 1 + (totalLen / 16);
        squareFlags = new int[squareCount];
        squareBoxes = new UnitActor[squareCount];
        squareX = new int[squareCount];
        squareY = new int[squareCount];
        squareFlags[0] = nodeFlags[0];
        int segIndex = 0;
        int curX2 = nodeX[0];
        int curY2 = nodeY[0];
        animFrame = 0;
        for (int i2 = 1; i2 < nodeCount; i2++) {
            if ((nodeFlags[i2] & 2048) != 0) {
                int nx = nodeX[i2];
                int ny = nodeY[i2];
                // On a straight leg, off-path nodes lying on it are placed into their slot. Their
                // flags are then masked to bit 2048, which they lack, so they become 0.
                if (curX2 == nx || curY2 == ny) {
                    int minY = curY2 <= ny ? curY2 : ny;
                    int maxY = curY2 >= ny ? curY2 : ny;
                    int minX = curX2 <= nx ? curX2 : nx;
                    int maxX = curX2 >= nx ? curX2 : nx;
                    for (int j = 1; j < nodeCount; j++) {
                        if ((nodeFlags[j] & 2048) == 0) {
                            int x = nodeX[j];
                            int y = nodeY[j];
                            if ((minX == maxX && minX == x && minY <= y && y <= maxY) || (minY == maxY && minY == y && minX <= x && x <= maxX)) {
                                addSegment(segIndex, curX2, curY2, x, y, j);
                                int[] sArr = nodeFlags;
                                sArr[j] = sArr[j] & 2048;
                            }
                        }
                    }
                }
                markSegmentDirection(segIndex, curX2, curY2, nx, ny);
                int prev = segIndex;
                segIndex = addSegment(segIndex, curX2, curY2, nx, ny, i2);
                // Slots skipped inside a leg take the leg's direction bits. 1015808 is the sum of
                // the five direction bits 32768 to 524288.
                for (int k = prev + 1; k < segIndex; k++) {
                    int[] iArr = squareFlags;
                    iArr[k] = iArr[k] | (squareFlags[prev] & 1015808);
                }
                curX2 = nx;
                curY2 = ny;
            }
        }
        markSegmentDirection(segIndex, curX2, curY2, nodeX[0], nodeY[0]);
        int cx = trackStartX;
        int cy = trackStartY;
        for (int i3 = 0; i3 < squareCount; i3++) {
            squareX[i3] = cx;
            squareY[i3] = cy;
            // Bit 64 marks a slot that has a direction, is not a second diagonal, and carries none
            // of the type bits 1 to 16.
            if ((squareFlags[i3] & 1015808) != 0 && (squareFlags[i3] & 524288) == 0 && (squareFlags[i3] & 31) == 0) {
                int[] iArr3 = squareFlags;
                iArr3[i3] = iArr3[i3] | 64;
            }
            for (int j2 = 0; j2 < nodeCount; j2++) {
                if (nodeBoxes[j2] != null && nodeX[j2] == cx && nodeY[j2] == cy) {
                    squareBoxes[i3] = nodeBoxes[j2];
                    break;
                }
            }
            // Positions step 16 per slot, starting from (trackStartX, trackStartY). Down overrides up and
            // right overrides left when both are set. A diagonal halves the vertical step, so
            // right plus down moves (+16, +8).
            int dx2 = 0;
            int dy2 = 0;
            if ((squareFlags[i3] & 32768) != 0) {
                dy2 = -16;
            }
            if ((squareFlags[i3] & 65536) != 0) {
                dy2 = 16;
            }
            if ((squareFlags[i3] & 131072) != 0) {
                dx2 = -16;
            }
            if ((squareFlags[i3] & 262144) != 0) {
                dx2 = 16;
            }
            if (dx2 != 0 && dy2 != 0) {
                dy2 >>= 1;
            }
            cx += dx2;
            cy += dy2;
        }
        for (int i4 = 0; i4 < squareCount; i4++) {
            // Every slot flagged 16 must have a box by now, since initTile is called on it. With
            // several slots flagged 8, longChoiceSquare keeps the last one.
            if ((squareFlags[i4] & 16) != 0) {
                squareBoxes[i4].initTile();
            } else if ((squareFlags[i4] & 8) != 0) {
                longChoiceSquare = i4;
            }
        }
        initPlayerActors();
        for (int i5 = 0; i5 < 3; i5++) {
            int nodeIndex = playerActors[i5].getPosition();
            playerActors[i5].setLocation(squareX[nodeIndex], squareY[nodeIndex]);
            playerActors[i5].setAnimId(1);
            int ci = insertSorted(playerActors[i5]);
            if (i5 == 0) {
                firstPlayerObject = ci;
            }
            bonusFlags[i5] = false;
        }
        playerActors[0].centerCamera();
        cursorItem = new UnitActor(0, 2);
        cursorItem.setAnimId(-1);
        activeSprite = new UnitActor(0, 2);
        activeSprite.setAnimId(11);
        activeActor = -1;
        fastMoving = false;
        moveSpeed = 4;
        speechTextId = -1;
    }

    private static void initPlayerActors() {
        for (int i = 0; i < 3; i++) {
            int t = playerCharacters[i];
            if (playerActors[i] == null) {
                playerActors[i] = new UnitActor(UnitActor.UNIT_TYPE_BOARD_PLAYER, config[4 * t + 0]);
                playerActors[i].initPlayer(i);
                initHudIcon(i, t);
            }
            playerActors[i].setPalette(config[(4 * t) + 2]);
            hudIcons[i].setPalette(config[(4 * t) + 2]);
            playerActors[i].subType = 5;
        }
    }

    private static void updateCamera2() {
        drawOffsetX = cameraX - 0;
        drawOffsetY = cameraY - 20480;
        drawPickups(backGraphics);
        drawObjects(backGraphics);
        invalidateHud();
    }

    private static void initLayout() {
        for (int i = 0; i < 3; i++) {
            reelResults[i] = 1;
            reelSpinning[i] = true;
            reelStopped[i] = false;
        }
        System.currentTimeMillis();
        int layout = boardSprite.findFrame(33, 0);
        int t = boardSprite.partIndex(layout, 0);
        int l = boardSprite.partXAt(t);
        int bRight = boardSprite.getOriginX(layout);
        int bBottom = boardSprite.getOriginY(layout);
        // centerX is the midpoint between the next frame's left edge and the layout width, e.g. a
        // left edge of 10 and a width of 50 give 30.
        centerX = l + ((bRight - l) / 2);
        centerY = bBottom / 2;
        initSymbols();
    }

    public static long keysHeld;
    public static long keysPressed;
    public static int pendingState;
    public static long[] timerValues;
    public static long keysReleased;
    private static long tickDelta;
    private static long resumeTime;
    public static int phase;
    public static boolean running;
    public static UnitActor selectedActor;
    public static byte difficulty;
    public static int stageIndex;
    public static int hudState;
    public static boolean vibrationEnabled;
    public static int touchX;
    public static int fieldLimit;
    public static int cursorIndex;
    public static int tileX;
    public static int tileY;
    public static int tileCount;
    public static int flagValue;
    public static int flagValueA;
    public static int flagValueB;
    public static int statusDelta;
    public static boolean stacksReady;
    public static boolean resourcesReleased;
    public static UnitActor[] actionActors;
    public static int[] turnRanks;
    public static int groupCount;
    public static UnitActor[] groupLeaders;
    public static int[][] groupMembers;
    public static int[] slotCounts;
    public static UnitActor[] slotActors;
    public static int spawnCount;
    public static int spawnIndex;
    public static int enemyCount;
    public static int[] enemyFlags;
    public static UnitActor[] enemies;
    public static int cursorRow;
    public static int cursorCol;
    public static int[] statusValues;
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    public static int menuHeight;
    public static int menuItem;
    public static int mode;
    public static boolean modeDone;
    public static boolean modeHalfway;
    public static int bonusTime;
    public static int buttonCount;
    public static int endStep;
    public static int winnersRanked;
    public static int lockTimer;
    public static byte lastDirection;
    public static int initDelay;
    public static int minigameId;
    public static long minigamesSeen;
    public static int minigamePhase;
    public static int[] queueIds;
    public static int[] queueOffsets;
    public static boolean[] lockedFlags;
    public static UnitActor[] spriteList;
    public static UnitActor[] nextBlocks;
    public static int ghostCount;
    public static int aggroLevel;
    public static long gameTime2;
    public static long autoRankTimer;
    public static boolean needsRedraw;
    public static long introTimer2;
    public static UnitActor introBlock;
    public static int panelHeight;
    public static Image buffer;
    public static Graphics bufferGraphics;
    public static int revealStage;
    public static int revealFrame;
    public static int selectedCol;
    public static int hoverRow;
    public static int hoverCol;
    public static boolean portraitAtRoundStart;
    public static int currentPath;
    public static int[] savedTokens;

    // Castle-action and minigame tables: three players, up to three groups of three, and the
    // sprite queue of a minigame load (queuedSpriteCount entries).
    static {
        actionActors = new UnitActor[3];
        turnRanks = new int[3];
        groupLeaders = new UnitActor[3];
        groupMembers = new int[3][3];
        queueIds = new int[10];
        queueOffsets = new int[10];
        savedTokens = new int[3];
    }

    /**
     * Groups the players by the box they stand on: first each player alone on a box, then one
     * group for a shared box, led by the player that comes first in turn order.
     */
    private static void buildTargetGroups() {
        // Slots with exactly one actor and slots with two or more are disjoint, so groupCount
        // never goes above 3. Slots with no actor form no group.
        groupCount = 0;
        for (int slot = 0; slot < 3; slot++) {
            if (boxSharers[slot] == 1) {
                groupLeaders[groupCount] = playerBoxes[slot];
                groupMembers[groupCount][0] = slot;
                groupMembers[groupCount][1] = -1;
                groupCount++;
            }
        }
        // 3 is past every rank and means no slot holds two or more actors; then no shared group is
        // built.
        int bestRank = 3;
        for (int position = 0; position < 3; position++) {
            // turnRanks is the inverse of order: order {2,0,1} gives turnRanks {1,2,0}, so a lower
            // rank means an earlier position.
            turnRanks[order[position]] = position;
        }
        for (int slot = 0; slot < 3; slot++) {
            if (boxSharers[slot] >= 2 && turnRanks[slot] < bestRank) {
                bestRank = turnRanks[slot];
            }
        }
        if (bestRank != 3) {
            int leader = order[bestRank];
            int memberCount = 0;
            groupLeaders[groupCount] = playerBoxes[leader];
            groupMembers[groupCount][memberCount++] = leader;
            for (int slot = 0; slot < 3; slot++) {
                if (slot != leader && boxSharers[slot] >= 2) {
                    groupMembers[groupCount][memberCount++] = slot;
                }
            }
            // A row has three cells and gets the -1 end mark only when it is not full, so readers
            // must also stop at index 3.
            if (memberCount < 3) {
                groupMembers[groupCount][memberCount] = -1;
            }
            groupCount++;
        }
    }

    private static void addAction(int type, UnitActor actor, int target) {
        actionTypes[actionCount] = type;
        actionActors[actionCount] = actor;
        actionTargets[actionCount] = target;
        actionCount++;
    }

    /**
     * Works out the actions of every group and pays out the coins drained.
     * Action types: 0 owner bought, 1 level up, 2 level down,
     * 3 new owner, 4 payout.
     */
    private static void planActions() {
        buildTargetGroups();
        actionCount = 0;
        for (int group = 0; group < groupCount; group++) {
            UnitActor actor = groupLeaders[group];
            int target = actor.getOwner();
            int level = actor.getLevel();
            int memberCount = 0;
            // Counts members up to the -1 end mark or the third cell, whichever comes first.
            for (int index = 0; index < 3 && groupMembers[group][index] != -1; index++) {
                memberCount++;
            }
            int gained = 0;
            int hitSlot = -1;
            if (target == -1) {
                int slot = groupMembers[group][0];
                if (playerActors[slot].getScore() > 5) {
                    addAction(0, actor, slot);
                }
            } else if (memberCount >= 2) {
                int first = 1;
                int leader = groupMembers[group][0];
                if (leader == target) {
                    hitSlot = target;
                    if (level < 3 && playerActors[target].getScore() > 5) {
                        addAction(1, actor, target);
                    }
                } else if (turnRanks[leader] < turnRanks[target]) {
                    hitSlot = leader;
                    if (leader == 0) {
                        countBoxClaimed();
                        checkAchievements();
                    }
                    addAction(3, actor, leader);
                } else {
                    hitSlot = target;
                    first = 0;
                }
                // first is 1 when the leader was handled above, so its slot is not drained twice.
                // It is 0 when the leader ranks after the target, so the leader's slot is drained
                // too.
                for (int index = first; index < memberCount; index++) {
                    int member = groupMembers[group][index];
                    if (member != target) {
                        // The amount drained per member is three times the actor's level, for
                        // example 6 at level 2. The target slot itself is never drained.
                        gained += playerActors[member].takeScore(3 * actor.getLevel());
                    }
                }
            } else {
                int slot = groupMembers[group][0];
                if (slot != target) {
                    // A slot at or after the target's rank is drained. A slot ranked earlier
                    // becomes the new target instead.
                    if (turnRanks[slot] >= turnRanks[target]) {
                        hitSlot = target;
                        gained = playerActors[slot].takeScore(3 * actor.getLevel());
                    } else {
                        if (slot == 0) {
                            countBoxClaimed();
                            checkAchievements();
                        }
                        addAction(3, actor, slot);
                    }
                } else if (level < 3 && playerActors[target].getScore() > 5) {
                    addAction(1, actor, target);
                }
            }
            // hitSlot stays -1 on the paths that only queue an action, so no experience is given
            // there.
            if (hitSlot != -1) {
                if (gained != 0) {
                    playerActors[hitSlot].addScore(gained);
                }
                if (target == 0 && hitSlot == 0) {
                    countBoxPayout();
                    checkAchievements();
                }
            }
        }
        // Phase 4 is entered only when at least one action was queued.
        setState(actionCount == 0 ? 0 : 4);
    }

    private static UnitActor getActionActor(int index) {
        UnitActor actor = actionActors[index];
        // For a type 4 action the actor reported is the block in the target slot, not the queued
        // actor.
        if (actionTypes[index] == 4) {
            return playerActors[actionTargets[index]];
        }
        return actor;
    }

    private static void performAction(int index) {
        UnitActor actor = actionActors[index];
        int target = actionTargets[index];
        switch (actionTypes[index]) {
            case 0:
                switchTarget(actor, target);
                return;
            case 1:
                playSound(16);
                levelUpActor(actor);
                return;
            case 2:
                actor.downgradeLevel();
                return;
            case 3:
                actor.setOwner(target);
                return;
            case 4:
                // Adds three times the queued actor's level to the target slot.
                playerActors[target].addScore(3 * actor.getLevel());
                break;
            default:
                break;
        }
    }

    private static void switchTarget(UnitActor actor, int slot) {
        // Energy is checked again when the action runs, not only when it was planned, because
        // drains since then may have lowered it.
        if (playerActors[slot].getScore() > 5) {
            playSound(16);
            playerActors[slot].takeScore(5);
            actor.setOwner(slot);
            if (slot == 0) {
                countBoxBought();
                boolean allOnPlayer = true;
                // Only enemies whose flag has bit 0x10 set are checked. With no such enemy the
                // check passes, so countAllBoxesOwned also fires.
                for (int enemy = 0; enemy < squareCount; enemy++) {
                    if ((squareFlags[enemy] & 0x10) != 0 && squareBoxes[enemy].getOwner() != slot) {
                        allOnPlayer = false;
                        break;
                    }
                }
                if (allOnPlayer) {
                    countAllBoxesOwned();
                }
                checkAchievements();
            }
        }
    }

    private static void levelUpActor(UnitActor actor) {
        int target = actor.getOwner();
        if (playerActors[target].getScore() > 5) {
            playSound(16);
            playerActors[target].takeScore(5);
            actor.upgradeLevel();
        }
    }

    /**
     * Sets the action mode and starts its animation at x, y.
     */
    private static void setMode(int newMode, int x, int y) {
        mode = newMode;
        modeDone = false;
        modeHalfway = false;
        int animId = -1;
        // Modes outside 0 to 3 keep animId -1.
        switch (mode) {
            case 0:
                animId = 8;
                break;
            case 1:
                animId = 8;
                break;
            case 2:
                animId = 9;
                break;
            case 3:
                animId = 8;
        }

        // The actor is made once and reused by later modes.
        if (activeBlock == null) {
            activeBlock = new UnitActor(0, 2);
        }

        activeBlock.setLocation(x, y);
        activeBlock.setAnimId(animId);
    }

    private static void clearMode() {
        if (activeBlock != null) {
            activeBlock.setAnimId(0);
            activeBlock.setAnimId(-1);
        }
    }

    private static boolean isModeHalfway() {
        return modeHalfway;
    }

    private static boolean isModeAnimDone() {
        return modeDone;
    }

    /**
     * Updates the running action animation.
     */
    private static void updateMode() {
        // Cleared every frame so that the half-way signal lasts a single update.
        modeHalfway = false;
        switch (mode) {
            case 0:
            case 1:
            case 2:
            case 3:
                if (activeBlock == null) {
                    return;
                }

                // modeHalfway is true only on the one frame where the sequence reaches half of the
                // animation's frame count, for example index 5 of 10.
                if (activeBlock.animId >= 0 && activeBlock.sequenceIndex == sprites[2].animLengths[activeBlock.animId] / 2) {
                    modeHalfway = true;
                }

                // Read before update(), so modeDone reflects the state before this frame's
                // advance.
                modeDone = activeBlock.isAnimDone();
                activeBlock.update();
                return;
            case 4:
                // Mode 4 has no animation and counts as finished at once.
                modeDone = true;
                modeHalfway = true;
            default:
        }
    }

    private static void paintBlock(Graphics g) {
        switch (mode) {
            case 0:
            case 1:
            case 2:
            case 3:
                if (activeBlock == null) {
                    return;
                }

                // Shifted into screen space for drawing and then shifted back. The two calls must
                // stay paired or the actor drifts by the camera offset on every paint.
                activeBlock.moveFixed(-drawOffsetX, -drawOffsetY);
                activeBlock.draw(g);
                activeBlock.moveFixed(drawOffsetX, drawOffsetY);
            default:
                break;
        }
    }

    /**
     * Arms the timer that ranks the remaining players, and sets needsRedraw.
     */
    private static void armAutoRank() {
        // updateAutoRank acts once this falls below 1000 ms, about 3000 ms after arming. -1 means
        // disarmed.
        autoRankTimer = 4000L;
        needsRedraw = true;
    }

    public static void rankLoser(int item) {
        deactivatePowerUp(item);
        // Fills order from the back: with playersLeft 3 the first item lands in order[2]. This needs
        // playersLeft above 0 or the index becomes -1.
        --playersLeft;
        order[playersLeft] = item;
        if (item == 0 && !isDemoPhase()) {
            needsRedraw = true;
            if (playersLeft > 0 && ghostCount != 1) {
                armAutoRank();
            }
        }

    }

    /**
     * Gives item the first free place of the ranking.
     */
    private static void rankWinner(int item) {
        // Fills order from the front, and items after the third are ignored.
        if (winnersRanked >= 3) {
            return;
        }

        order[winnersRanked] = item;
        ++winnersRanked;
        if (item == 0 && winnersRanked < 3) {
            armAutoRank();
        }
    }

    public static void endMinigame() {
        if (!isResultsPhase()) {
            setupResults();
            applyBonus();
            resetAudioForResults();
            setMinigamePhase(5);
        }
    }

    /**
     * Clears every power-up and ends the minigame with the given ranking.
     */
    private static void endMinigameWithOrder(int first, int second, int third) {
        for (int slot = 0; slot < 3; ++slot) {
            deactivatePowerUp(slot);
        }

        if (!isResultsPhase()) {
            order[0] = first;
            order[1] = second;
            order[2] = third;
            setupResults();
            applyBonus();
            resetAudioForResults();
            setMinigamePhase(5);
        }
    }

    /**
     * Stops the music and restarts the audio and the clock.
     */
    private static void resetAudioForResults() {
        GameLogic.stopIfPlaying();
        GameLogic.resetPlayback();
        GameScreen.pauseAudio();
        GameScreen.resumeAudio();
        tick();
    }

    private static void applyBonus() {
        // The results show the +10/+5 counts (drawResultsDialog) exactly when they are given.
        showCounts = fromBoard;
        if (fromBoard) {
            int slot = order[0];
            playerActors[slot].addScore(10);
            slot = order[1];
            playerActors[slot].addScore(5);
        }
    }

    private static void setupResults() {
        int position;
        int slot;
        int palette;
        for (position = 0; position < 3; ++position) {
            slot = order[position];
            int animId;
            if (position == 0) {
                animId = 41;
            } else if (position == 1) {
                animId = 1;
            } else {
                animId = 8;
            }

            playerActors[slot].setAnimId(animId);
        }

        for (position = 0; position < 3; ++position) {
            slot = playerCharacters[position];
            // config holds four values per id, and the palette is the third: id 3 reads
            // config[14].
            palette = config[slot * 4 + 2];
            playerActors[position].setPalette(palette);
        }

        startLock(0);
        revealStage = 0;
        revealFrame = 0;
        countEffect = -1;
        iconEffect = -1;
        secondRowEffect = -1;
        titleEffect = -1;
        autoRankTimer = -1L;
    }

    private static void updateResults() {
        int slot;
        int position;
        // The reveal moves up one stage every 15 frames. At stage 3 the frame is left at 15, so 3
        // and 15 together mean fully revealed.
        if (!hasLock() && revealStage < 3) {
            ++revealFrame;
            if (revealFrame == 15) {
                ++revealStage;
                if (revealStage < 3) {
                    revealFrame = 0;
                }
            }
        }

        for (position = 0; position < 3; ++position) {
            slot = order[position];
            playerActors[slot].update();
            if (playerActors[slot].isAnimDone()) {
                playerActors[slot].resetAnimState();
            }
        }

        if (isJustPressed(16416L, 16416L)) {
            // The first held press only jumps the reveal to its end. A later press, once the lock
            // has expired, moves on.
            if (hasLock() || revealStage != 3 || revealFrame != 15) {
                lockTimer = 0;
                revealStage = 3;
                revealFrame = 15;
                resetInput();
                return;
            }

            // In gameMode 80 the stage does not advance, but effects are still cleared.
            if (gameMode != 80) {
                if (isAchievementShown()) {
                    setMinigamePhase(6);
                } else {
                    startNextStage();
                }
            }

            clearEffects();
        }

    }

    public static void syncTokens() {
        for (int slot = 0; slot < 3; ++slot) {
            // A saved value of 0 means nothing was saved for the slot. Slot 0 reports the gap
            // between its current and saved status before the saved value is restored.
            if (savedTokens[slot] != 0) {
                if (slot == 0) {
                    addToStat14(playerActors[slot].getTokens() - savedTokens[slot]);
                }

                playerActors[slot].setTokens(savedTokens[slot]);
            }

            savedTokens[slot] = playerActors[slot].getTokens();
        }

    }

    private static void prepareTransition() {
        spriteList = new UnitActor[3];
        nextBlocks = new UnitActor[3];

        for (int index = 0; index < 3; ++index) {
            nextBlocks[index] = new UnitActor(1, 9);
        }

        if (fromBoard) {
            syncTokens();
        }

        // minigameId picks which screens are queued. Values outside 0 to 3 queue none.
        switch (minigameId) {
            case 0:
                BonusGame.queuePlatformSheets();
                break;
            case 1:
                BonusGame.queueDodgeSheets();
                break;
            case 2:
                BonusGame.queuePaintSheets();
                break;
            case 3:
                BonusGame.queueWheelSheets();
        }

        if (!fromBoard) {
            setPowerUpCounts(1);
        }

    }

    private static void loadMinigameSprites(int firstStep, int currentStep) {
        int step = currentStep - firstStep;
        // Step 0 loads the sprite table before the first queued sprite.
        if (step == 0) {
            setupSkins(false);
        }

        // Two passes over the queuedSpriteCount queued entries. With queuedSpriteCount 3, steps 0 to 2 load sprites
        // and steps 3 to 5 load frames. The flags mark the first and last step of each pass.
        if (step >= 0 && step < queuedSpriteCount) {
            int spriteId = queueIds[step];
            loadSprite(spriteId, step == 0, step == queuedSpriteCount - 1);
        } else if (step >= queuedSpriteCount && step < 2 * queuedSpriteCount) {
            int queueIndex = step - queuedSpriteCount;
            int offset = queueOffsets[queueIndex];
            int spriteId = queueIds[queueIndex];
            loadSpriteImages(spriteId, offset, step == queuedSpriteCount, step == 2 * queuedSpriteCount - 1);
        }

    }

    private static void resetRound(boolean hard) {
        playersLeft = 3;
        winnersRanked = 0;
        autoRankTimer = -1L;
        introTimer2 = -1L;
        panelHeight = screenHeight;
        if (introBlock != null) {
            introBlock = null;
        }

        needsRedraw = false;
        // Stores the screen-orientation flag at round start. updateMinigame compares against it to notice
        // a change.
        portraitAtRoundStart = isPortrait();
        loadLevel();

        for (int slot = 0; slot < 3; ++slot) {
            nextBlocks[slot].setAnimId(0);
            deactivatePowerUp(slot);
        }

        switch (minigameId) {
            case 0:
                // A hard reset keeps the objects already created and only restarts them.
                if (!hard) {
                    BonusGame.createPlayfield();
                }

                BonusGame.resetRound();
                return;
            case 1:
                if (!hard) {
                    BonusGame.createStack();
                }

                BonusGame.startLevel();
                return;
            case 2:
                if (!hard) {
                    BonusGame.loadImages();
                }

                BonusGame.startPaintRound();
                return;
            case 3:
                if (!hard) {
                    BonusGame.createWheel();
                }

                BonusGame.startWheel();
            default:
        }
    }

    public static void releaseMinigame() {
        introBlock = null;
        spriteList = null;
        nextBlocks = null;

        for (int index = 0; index < queuedSpriteCount; ++index) {
            int spriteId = queueIds[index];
            sprites[spriteId] = null;
        }
        // Minigame 0 loads its playfield into sheet 13, the soft-key sheet of the menus and the
        // board (GameScreen.init), so the soft keys are loaded again once it is dropped.
        if (sprites[13] == null) {
            loadSprite(13, true);
            loadSpriteImages(13, 13, true);
        }

        for (int slot = 0; slot < 3; ++slot) {
            savedTokens[slot] = 0;
        }

        for (int slot = 0; slot < 3; ++slot) {
            initHudIcon(slot, playerCharacters[slot]);
        }

        switch (minigameId) {
            case 0:
                BonusGame.releaseSprites();
                break;
            case 1:
                BonusGame.releaseRoundData();
                break;
            case 2:
                BonusGame.releaseImages();
                break;
            case 3:
                BonusGame.releaseWheel();
        }

        buffer = null;
        bufferGraphics = null;
    }

    private static void updateMinigame(long elapsedTime) {
        boolean canProceed = true;
        if (cheatWinMinigame != -1 && isJustPressed(512L, 512L)) {
            endMinigameWithOrder(0, 1, 2);
        }

        if (isPortrait() != portraitAtRoundStart && minigamePhase != 6) {
            GameScreen.rememberGameState();
            requestState(95);
            canProceed = false;
        }

        if (isJustPressed(8192L, 8192L) && minigamePhase != 5) {
            GameScreen.enterMenu(17, false);
            canProceed = false;
        }

        // If either check above fired, this frame skips both the state update and the overlays.
        if (!canProceed) {
            return;
        } else {
            switch (minigamePhase) {
                case 1:
                    updateLevel(elapsedTime);
                    if (initDelay != 0) {
                        --initDelay;
                    } else {
                        timeLeft -= elapsedTime;
                        // Integer division ends the countdown once less than 1000 ms remain, for
                        // example at 999.
                        if (timeLeft / 1000L == 0L) {
                            setMinigamePhase(2);
                            break;
                        }
                    }
                    break;
                case 2:
                    tickLock();
                    scrollInstructions();
                    if (isJustPressed(16416L, 16416L)) {
                        if (hasLock()) {
                            clearLock();
                            break;
                        }

                        resetRound(true);
                        setMinigamePhase(3);
                    }
                    break;
                case 3:
                    updateIntro(elapsedTime);
                    // Only hintTypes 2, 3, 6 and 10 get a 12-frame pause. Returning here also
                    // skips the overlays.
                    initDelay = minigameId != 2 && minigameId != 3 && minigameId != 6 && minigameId != 10 ? 0 : 12;
                    return;
                case 4:
                    updateHudIcons();
                    if (initDelay != 0) {
                        --initDelay;
                        break;
                    } else {

                        updateLevel(elapsedTime);
                        timeLeft -= elapsedTime;
                        updateAutoRank(elapsedTime);
                        break;
                    }
                case 5:
                    tickLock();
                    updateResults();
                    break;
                case 6:
                    tickLock();
                    if (!hasLock()) {
                        handleAchievementInput();
                        if (!isAchievementShown()) {
                            startNextStage();
                        }
                    }
            }

            updatePowerUpOverlays();
            invalidateActiveSlots();
        }
    }

    public static void startNextStage() {
        if(fromBoard){
            runMinigameExitStep(-1);
        }else{
            enterScene(19, true, false, true);
        }
    }

    private static void updateAutoRank(long elapsedTime) {
        int first;
        if (autoRankTimer != -1L) {
            autoRankTimer -= elapsedTime;
            if (autoRankTimer < 1000L) {
                first = 0;
                int second = 0;
                if (winnersRanked != 0) {
                    if (winnersRanked == 1) {
                        // Masking off the sign bit keeps the remainder non-negative, so first is 1
                        // or 2. 3 - first gives the other of the two.
                        first = 1 + (random.nextInt() & Integer.MAX_VALUE) % 2;
                        second = 3 - first;
                        rankWinner(first);
                    } else if (winnersRanked == 2) {
                        // Ids 1 and 2 sum to 3, so 3 minus the non-zero one already placed gives
                        // the one still missing.
                        if (order[0] != 0) {
                            second = 3 - order[0];
                        } else {
                            second = 3 - order[1];
                        }
                    }

                    if (winnersRanked != 3) {
                        rankWinner(second);
                    }
                } else if (playersLeft != 0) {
                    // With playersLeft 3 neither branch runs, so first stays 0 and only item 0 is
                    // pushed.
                    if (playersLeft == 2) {
                        first = 1 + (random.nextInt() & Integer.MAX_VALUE) % 2;
                        second = 3 - first;
                        rankLoser(second);
                    } else if (playersLeft == 1) {
                        if (order[2] != 0) {
                            first = 3 - order[2];
                        } else {
                            first = 3 - order[1];
                        }
                    }

                    rankLoser(first);
                }

                spriteList[1].setAnimId(-1);
                spriteList[2].setAnimId(-1);
                // The stacks are reset even when nothing was pushed, for example when winnersRanked is
                // 3.
                endMinigame();
                autoRankTimer = -1L;
            }
        }

    }

    private static boolean isAchievementsPhase() {
        return minigamePhase == 6;
    }

    private static boolean isInstructionsPhase() {
        return minigamePhase == 2;
    }

    public static boolean isDemoPhase() {
        return minigamePhase == 1;
    }

    private static boolean isMinigameNew() {
        // Each minigameId owns one bit of minigamesSeen. A level counts as locked while its bit is
        // still clear.
        return (minigamesSeen & (1 << minigameId)) == 0L;
    }

    private static void markMinigameSeen() {
        minigamesSeen |= (1 << minigameId);
    }

    public static boolean isResultsPhase() {
        return minigamePhase == 5;
    }

    private static void updateLevel(long elapsedTime) {
        switch (minigameId) {
            case 0:
                BonusGame.advanceRows();
                break;
            case 1:
                BonusGame.updateRound();
                break;
            case 2:
                BonusGame.updatePaintGame();
                break;
            case 3:
                BonusGame.updateWheel();
        }

    }

    private static void runMinigameExitStep(int path) {
        int done = 0;
        int step;
        if (path == -1) {
            step = 0;
        } else {
            step = path;
        }

        // With path -1 every step from 0 to 5 runs in order, and steps 2 to 4 do nothing. Any
        // other path runs only that one step.
        while (done == 0) {
            switch (step) {
                case 0:
                    releaseMinigame();
                    System.gc();
                    minigameId = -1;
                    break;
                case 1:
                    setupSkins(true);
                    break;
                case 5:
                    if (gameMode != 45) {
                        requestState(60);
                    }
            }

            if (path == -1) {
                ++step;
                done = step == 6 ? 1 : 0;
            } else {
                done = 1;
            }
        }
        tick();
    }

    public static int getBoxMargin() {
        return 6;
    }

    private static void startLock(int debounceTimer) {
        lastDirection = (byte) debounceTimer;
        // hasLock stays true for the next 5 ticks and turns false on the 6th. tickLock then stops
        // at -1.
        lockTimer = 6;
    }

    private static void tickLock() {
        if (lockTimer >= 0) {
            --lockTimer;
        }

    }

    private static boolean hasLock() {
        return lockTimer > 0;
    }

    private static void clearLock() {
        lockTimer = 0;
    }

    private static void resetRandomShift(boolean reset) {
        currentPath = 0;
        if (reset) {
            // Gives a value from 0 to 5.
            currentPath += (random.nextInt() & Integer.MAX_VALUE) % 6;
        }

    }

    public static void layoutLabel(int textId, int maxWidth, int maxHeight) {
        GameScreen.singleRow[0] = textId;
        layoutTextRows(1, GameScreen.singleRow, maxWidth, maxHeight);
    }

    /**
     * Lays out the given text rows in the space left inside the margins.
     */
    public static void layoutTextRows(int id, int[] segments, int maxWidth, int maxHeight) {
        int margin = getBoxMargin();
        // The margin of 6 is taken from both sides: a width of 100 leaves 88.
        maxWidth -= 2 * margin;
        maxHeight -= 2 * margin;
        GameLogic.selectFont(0);
        GameScreen.layoutRows(id, segments, maxWidth, maxHeight);
        resetRandomShift(false);
        clearLock();
    }

    private static void scrollInstructions() {
        GameScreen.scrollText();
    }

    private static void setMinigamePhase(int state) {
        minigamePhase = state;
        switch (state) {
            case 1:
                resetRound(false);
                // 6000 ms of play. The countdown waits first for pauseTimer's 4 frames.
                timeLeft = 6000L;
                resetMusicAndClock();
                refreshHud();
                clearLock();
                initDelay = 4;
                return;
            case 2:
                markMinigameSeen();
                GameScreen.save(1);
                layoutScreen();
                startLock(0);
                needsRedraw = false;
                resetRandomShift(true);
                return;
            case 3:
                loadLevel();
                startIntro();

                for (int slot = 0; slot < 3; ++slot) {
                    powerUpActive[slot] = false;
                }

                return;
            case 4:
            default:
                break;
            case 5:
                unlockItem(minigameId);
                markMinigamePlayed(minigameId);
                // Branches on whether item 0 came first in the final order.
                if (order[0] == 0) {
                    updateWinStreak(true);
                    updateLossStreak(false);
                    markMinigameWon(minigameId);
                    countMinigameWin();
                } else {
                    updateWinStreak(false);
                    updateLossStreak(true);
                }

                checkAchievements();
                needsRedraw = true;
                setPauseTimer(3);
                // When fromBoard is set, both slots are left unsaved.
                if (!fromBoard) {
                    GameScreen.save(2);
                    GameScreen.save(1);
                }
                break;
            case 6:
                startLock(0);
                needsRedraw = true;
        }

    }

    public static void layoutScreen() {
        // Margins are 1/30 of the width and 1/10 of the height on each side. At 240x320 that is 8
        // and 32, leaving a 224x256 panel.
        int ax = screenWidth / 30;
        int ay = screenHeight / 10;
        GameScreen.layoutLevelText(screenWidth - 2 * ax, screenHeight - 2 * ay, true);
    }

    private static void startIntro() {
        introTimer2 = 3999L;
        playersLeft = 3;
        introBlock = new UnitActor(1, 19);
        introBlock.setLocation(screenWidth / 2, screenHeight / 2);
        introBlock.setAnimId(-1);
        GameLogic.stopIfPlaying();
        GameLogic.resetPlayback();
        GameScreen.pauseAudio();
        GameScreen.resumeAudio();
        tick();
    }

    private static void updateIntro(long elapsedTime) {
        if (introTimer2 > 0L) {
            // 3999 marks the first frame. That frame only steps to 3998, so the elapsed time of
            // the first frame is not counted.
            introTimer2 = introTimer2 == 3999L ? 3998L : introTimer2 - elapsedTime;
            // The cast applies before the modulo. At height 320 and 3500 ms, 500*320/1000 is 160,
            // so the panel is 160 high.
            panelHeight = screenHeight - (int) introTimer2 % 1000 * screenHeight / 1000;
            if (panelHeight > screenHeight / 2) {
                panelHeight = screenHeight / 2;
                // When the clamp hits in the last second, the timer stops and the closing
                // animation starts. updateIntro then waits for it to finish before entering state
                // 4.
                if (introTimer2 < 1000L) {
                    introBlock.setAnimId(23);
                    introTimer2 = -1L;
                    panelHeight = screenHeight;
                }
            }
        } else if (introBlock != null) {
            introBlock.update();
            if (introBlock.isAnimDone()) {
                introBlock = null;
                resetMusicAndClock();
                setMinigamePhase(4);
                refreshHud();
            }
        }

    }

    private static void playSound(int soundId) {
        GameLogic.queueMusic(soundId, 1);
    }

    // Called before a minigame round starts and before its countdown; nothing else is loaded
    // there in this version.
    private static void loadLevel() {
    }

    /**
     * Plays the music of the current minigame, except during the countdown, the results and the
     * achievement popups.
     */
    public static void refreshHud() {
        GameLogic.stopIfPlaying();
        if (minigamePhase == 3 || minigamePhase == 6 || minigamePhase == 5) {
            return;
        }
        switch (minigameId) {
            case 0:
                GameLogic.queueMusic(32770, -1);
                return;
            case 1:
                GameLogic.queueMusic(32772, -1);
                return;
            case 2:
            case 3:
                GameLogic.queueMusic(32771, -1);
                return;
            default:
                break;
        }
    }

   public static long currentTime;
   public static long previousTime;
   private static long pauseStartTime;
   private static long totalPauseTime;
   private static byte pendingAction;
   public static SpriteSheet[] sheets;
   public static byte language;
   public static UnitActor[] animations;
   public static byte[] saveData;
   public static int highScore;
   public static int level;
   public static Image background;
   public static int menuIndex;
   public static int scrollPosition;
   public static int keyCode;
   public static int keyRepeatCount;
   public static int keyHoldTime;
   public static int subState;
   public static int[] scores;
   public static int[] positions;
   public static int nextDirection;
   public static int moveStep;
   public static int boxAnimStep;
   public static byte boxAnimStyle;
   public static boolean showCounts;
   public static int gameType;
   public static int screenState;
   public static boolean[] powerUpActive;
   public static boolean showAltMessage;
   public static int countOffsetX;
   public static int countOffsetY;
   public static int hudIconWidth;
   public static int hudIconHeight;
   public static int stockOffsetX;
   public static int stockOffsetY;
   public static int[] digitWidths;
   public static UnitActor[] hudIcons;
   public static short[][] bonusValues;
   public static int[][] bonusTimers;
   public static int dialogStep;
   public static int dialogProgress;
   public static int countEffect;
   public static int iconEffect;
   public static int secondRowEffect;
   public static int titleEffect;
   public static int unlockedItems;
   public static boolean hudDirty;
   public static boolean[] hudSlotDirty;
   public static int[] dialogOrder;
   public static int[] powerUpTypes;
   public static int divQuotient;
   public static int divRemainder;
   public static char[] digitTable;

   static {
      // The HUD tables hold one entry per player (slot 0..2); bonus values and timers have one
      // column for the stock and one for the count. digitWidths covers frames 10..21 of sheet 19.
      powerUpActive = new boolean[3];
      hudIcons = new UnitActor[3];
      hudSlotDirty = new boolean[3];
      bonusValues = new short[3][2];
      bonusTimers = new int[3][2];
      digitWidths = new int[12];
      // divideBy10's index (top 4 bits of value * 2^32 / 10) -> last decimal digit.
      digitTable = new char[] { 0, 1, 0, 2, 3, 0, 4, 5, 5, 6, 0, 7, 8, 0, 9, 0 };
   }

   public static boolean isRectOverlapping(int srcX, int srcY, int srcW, int srcH, int destX, int destY, int destW, int destH) {
      int srcRight = srcX + srcW;
      int srcBottom = srcY + srcH;
      int destRight = destX + destW;
      int destBottom = destY + destH;
      // Edges are inclusive: rectangles that only touch, such as srcRight == destX, count as
      // overlapping.
      if(destX <= srcRight) {
         if(destRight < srcX) {
            return false;
         } else if(destY > srcBottom) {
            return false;
         } else {
            return destBottom >= srcY;
         }
      } else {
         return false;
      }
   }

   private static void resetMusicAndClock() {
      GameLogic.stopIfPlaying();
      GameLogic.resetPlayback();
      tick();
   }

   public static void stopCurrentMusic() {
      GameLogic.stopIfPlaying();
   }

   private static void updateClock() {
      tick();
   }

   public static void playBoardMusic() {
      if(boardState != 9 && boardState != 7) {
         GameLogic.stopIfPlaying();
         GameLogic.queueMusic(32769, -1);
      }
   }

   private static void setPowerUpCounts(int count) {
      for(int i = 0; i < 3; i++) {
         playerActors[i].setTokens(count);
      }
   }

   public static boolean hasPowerUp(int powerUp) {
      return playerActors[powerUp].getTokens() > 0;
   }

   public static boolean activatePowerUp(int powerUp) {
      boolean activated = false;
      // Nothing changes and false is returned during level completion, while the power-up is
      // already on, or when none is in stock.
      if(!isDemoPhase() && !isPowerUpActive(powerUp) && hasPowerUp(powerUp)) {
         activated = true;
         playerActors[powerUp].removeTokens(1);
         powerUpActive[powerUp] = true;
         // Only power-up 0 starts an effect and changes player state when activated.
         if(powerUp == 0) {
            incrementStat14();
            checkAchievements();
         }
         invalidateHud();
      }
      return activated;
   }

   private static boolean isPowerUpActive(int powerUp) {
      return powerUpActive[powerUp];
   }

   public static void deactivatePowerUp(int powerUp) {
      powerUpActive[powerUp] = false;
      invalidateHud();
   }

   // Splits value into its last decimal digit (divRemainder) and value / 10 (divQuotient) without division.
   private static void divideBy10(int value) {
      // The product's top bits, masked to a byte, index digitTable, so digitTable must cover every
      // index this expression can produce.
      divRemainder = 429496729 * value + (value >>> 1) + (value >>> 3) >>> 28 & 0xff;
      divRemainder = digitTable[divRemainder];
      // Subtracting the remainder makes the value a multiple of 10, so after halving it is an
      // exact multiple of 5, which the multiply turns into the exact quotient.
      divQuotient = (value - divRemainder >> 1) * -858993459;
   }

   private static void updateHudIcon(int slot) {
      int offset = 0;
      if(gameMode != 80) {
         offset = 1;
      }
      int baseAnimation;
      // Animation 36 marks an active power-up and 34 an inactive one; outside mode 80 one is added
      // to either.
      if(!powerUpActive[slot] && (!playerActors[slot].isOnLap() || gameMode != 80)) {
         baseAnimation = 34;
      } else {
         baseAnimation = 36;
      }
      hudIcons[slot].setAnimId(baseAnimation + offset);
   }

   private static void updateHudIcons() {
      for(int i = 0; i < 3; i++) {
         updateHudIcon(i);
         hudIcons[i].update();
      }
   }

   private static void updateBonusTimers(long elapsed) {
      if(gameMode == 80) {
         for(int slot = 2; slot >= 0; slot--) {
            for(int k = 0; k < 2; k++) {
               if(bonusValues[slot][k] != 0) {
                  // The slot to the right is repainted too while a bonus is pending.
                  invalidateWithRight(slot);
                  // Timers start at 5000 in addBonus and the value is cleared once they fall below
                  // 1000, so a bonus shows for about four seconds of game time.
                  bonusTimers[slot][k] = (int)(bonusTimers[slot][k] - elapsed);
                  if(bonusTimers[slot][k] < 1000) {
                     bonusValues[slot][k] = 0;
                  }
               }
            }
         }
      }
   }

   private static void initHudIcon(int slot, int type) {
      if(hudIcons[slot] == null) {
         // config holds four entries per type: entry 0 is the sheet index and entry 2 the
         // variant.
         hudIcons[slot] = new UnitActor(UnitActor.UNIT_TYPE_BOARD_PLAYER, config[type * 4 + 0]);
      }
      hudIcons[slot].spriteIndex = config[type * 4 + 0];
      hudIcons[slot].setPalette(config[type * 4 + 2]);
      // Switching the icon type drops any pending bonuses for the slot.
      bonusValues[slot][0] = 0;
      bonusTimers[slot][0] = 0;
      bonusValues[slot][1] = 0;
      bonusTimers[slot][1] = 0;
   }

   public static void addBonus(int slot, int amount, boolean second) {
      int index = second ? 1 : 0;
      // Repeated bonuses add up, and each one restarts the display timer.
      bonusValues[slot][index] += (short)amount;
      bonusTimers[slot][index] = 5000;
      invalidateHudSlot(slot);
   }

   private static void updatePowerUpOverlays() {
      if(nextBlocks != null) {
         for(int i = 0; i < 3; i++) {
            nextBlocks[i].update();
         }
      }
   }

   // Slot 0 is drawn in the middle, slot 1 on the left and slot 2 on the right.
   private static void invalidateWithLeft(int slot) {
      invalidateHudSlot(slot);
      // Slot 0, drawn in the middle, has slot 1 to its left; slot 2 has slot 0.
      if(slot == 0) {
         invalidateHudSlot(1);
      } else if(slot == 2) {
         invalidateHudSlot(0);
      }
   }

   private static void invalidateWithRight(int slot) {
      invalidateHudSlot(slot);
      if(slot == 1) {
         invalidateHudSlot(0);
      } else if(slot == 0) {
         invalidateHudSlot(2);
      }
   }

   private static void invalidateActiveSlots() {
      for(int slot = 2; slot >= 0; slot--) {
         if(isPowerUpActive(slot) || playerActors[slot].isOnLap() && gameMode == 80) {
            invalidateWithLeft(slot);
         }
      }
   }

   private static void checkSkipKey() {
      if(isJustPressed(16384L, 16384L)) {
         GameScreen.openMenu(17);
         setPauseTimer(3);
      }
   }

   // Sorts the three values in descending order and passes the indices of the values in that order.
   public static void endMinigameByScores(int first, int second, int third) {
      int[] order = new int[3];
      order[0] = first;
      order[1] = second;
      order[2] = third;
      // One bubble pass moves the smallest of three values to the end, and the single compare
      // after it orders the first two, which fully sorts three values descending.
      for(int i = 0; i < 2; i++) {
         if(order[i] < order[i + 1]) {
            int swap = order[i];
            order[i] = order[i + 1];
            order[i + 1] = swap;
         }
      }
      if(order[0] < order[1]) {
         int swap = order[0];
         order[0] = order[1];
         order[1] = swap;
      }
      // Sorted values are mapped back to argument indices; each matched argument is set to -100 so
      // equal values get distinct indices. For (5, 9, 2) the order is 1, 0, 2.
      for(int i = 0; i < 3; i++) {
         if(order[i] == first) {
            order[i] = 0;
            first = -100;
         } else if(order[i] == second) {
            order[i] = 1;
            second = -100;
         } else if(order[i] == third) {
            order[i] = 2;
            third = -100;
         }
      }
      endMinigameWithOrder(order[0], order[1], order[2]);
   }

   private static void unlockItem(int item) {
      unlockedItems |= 1 << item;
   }

   public static boolean isItemUnlocked(int item) {
      // Cheat 1 or GameScreen.introDone reports every item as unlocked; otherwise item must be 0..31
      // to fit the bit mask.
      if(!hasCheatFlag(1) && !GameScreen.allUnlocked) {
         return (unlockedItems & 1 << item) != 0;
      }
      return true;
   }

   public static void invalidateHud() {
      hudDirty = true;
      for(int i = 0; i < 3; i++) {
         invalidateHudSlot(i);
      }
   }

   public static void invalidateHudSlot(int slot) {
      hudSlotDirty[slot] = true;
   }

   private static void setGameClip(Graphics graphics) {
      // The top 20-pixel HUD band is kept out of the clip in mode 80 and in screen states 3 and 4.
      if(gameMode == 80) {
         graphics.setClip(0, 20, screenWidth, screenHeight - 20);
      } else {
         switch(minigamePhase) {
         case 3:
         case 4:
            graphics.setClip(0, 20, screenWidth, screenHeight - 20);
            break;
         default:
            graphics.setClip(0, 0, screenWidth, screenHeight);
            break;
         }
      }
   }

   private static void drawResultsDialog(Graphics graphics) {
      int[] bonusCounts = new int[3];
      bonusCounts[0] = 10;
      bonusCounts[1] = 5;
      bonusCounts[2] = 0;
      int iconWidth = sprites[7].getFrameWidth(1, 0);
      int marginX = screenWidth / 34;
      int marginY = screenHeight / 30;
      drawBox(graphics, marginX, marginY, screenWidth - marginX * 2, screenHeight - marginY * 2);
      // While the box is still animating, only the frame is drawn and none of the content.
      if(hasLock()) {
         return;
      }
      GameLogic.selectFont(0);
      // Height of the block: two text lines, a gap, and one icon row per power-up, used to centre
      // it vertically.
      int contentHeight = GameLogic.fontHeight * 2 + screenHeight / 30;
      int playerRow = -1;
      for(int row = 0; row < 3; row++) {
         int powerUp = order[row];
         contentHeight += sprites[playerActors[powerUp].spriteIndex].getFrameHeight(1, 0);
         if(powerUp == 0) {
            // The row where power-up 0 ranks picks the subtitle text (182 + row).
            playerRow = row;
         }
      }
      int top = (screenHeight - contentHeight) / 2;
      int boxMargin = getBoxMargin();
      int barX = marginX + boxMargin;
      int barWidth = screenWidth - (marginX + boxMargin) * 2;
      int barColor = 13843456;
      fillColorRect(graphics, barColor, barX, top - 1, barWidth, GameLogic.fontHeight * 2 + 2);
      int titleId = 181;
      if(minigameId == 10) {
         titleId = 185;
      } else if(gameMode == 80) {
         titleId = 103;
      }
      GameLogic.drawPackedString(graphics, titleId, screenWidth >> 1, top, 17);
      int subtitleY = top + GameLogic.fontHeight;
      if(revealStage >= 3) {
         GameLogic.drawPackedString(graphics, 182 + playerRow, screenWidth >> 1, subtitleY, 17);
         // A finished effect is set to -1 so it is not drawn again.
         if(isEffectDone(titleEffect)) {
            titleEffect = -1;
         }
         placeEffect(titleEffect, screenWidth >> 1, subtitleY + GameLogic.fontHeight / 2);
      }
      int rowTop = subtitleY + (GameLogic.fontHeight + screenHeight / 30);
      int rowHeight = sprites[7].getFrameHeight(1, 0);
      short savedVariant = sprites[7].variant;
      for(int i = 0; i < 4; i++) {
         sprites[7].variant = (short)config[1 + i * 4 + 2];
         if(rowHeight < sprites[8].getFrameHeight(1, 0)) {
            rowHeight = sprites[8].getFrameHeight(1, 0);
         }
      }
      // The variant of sheet 7 is restored after the measuring loop changes it.
      sprites[7].variant = savedVariant;
      int lastRow = revealStage;
      String times = " x ";
      for(int row = 0; row < 3 && row <= lastRow; row++) {
         int powerUp = order[row];
         int iconX = (screenWidth - iconWidth) / 2;
         int barHeight = rowHeight * 4 / 5;
         int centerY = rowTop + rowHeight / 2;
         int width = barWidth;
         // Only rows up to dialogStep are shown; the current row's bar grows over 7 progress
         // steps, e.g. progress 3 gives 3/7 of the width.
         if(row == lastRow) {
            width = barWidth * revealFrame / 7;
         }
         if(width > barWidth) {
            width = barWidth;
         }
         graphics.setColor(barColor);
         graphics.fillRect(barX, centerY - barHeight / 2, width, barHeight);
         // Icon and count appear only once a bar is full width.
         if(width != barWidth) {
            break;
         }
         playerActors[powerUp].setLocation(showCounts ? iconX : screenWidth >> 1, centerY + barHeight / 2);
         playerActors[powerUp].draw(graphics);
         int timesX = iconX + iconWidth;
         rowTop += rowHeight;
         if(showCounts) {
            sprites[7].drawElement(graphics, 42, 0, timesX, centerY, 0);
         }
         int countX = timesX + (sprites[7].getFrameWidth(42, 0) / 2 + 1);
         String countText = new StringBuffer().append(times).append("").append(bonusCounts[row]).toString();
         int countEffectX = countX - sprites[7].getFrameWidth(42, 0) / 2;
         if(showCounts) {
            GameLogic.drawText(graphics, countText, countX, centerY, 6);
         }
         int effect;
         int effectX;
         // Row 0 carries the count and icon effects, row 1 one centred effect, and row 2 none.
         if(row == 0) {
            if(isEffectDone(countEffect)) {
               countEffect = -1;
            }
            if(isEffectDone(iconEffect)) {
               iconEffect = -1;
            }
            placeEffect(countEffect, countEffectX, centerY + barHeight / 2);
            effect = iconEffect;
            effectX = iconX;
         } else {
            if(row != 1) {
               continue;
            }
            if(isEffectDone(secondRowEffect)) {
               secondRowEffect = -1;
            }
            effect = secondRowEffect;
            effectX = screenWidth / 2;
         }
         placeEffect(effect, effectX, centerY + barHeight / 2);
      }
      GameScreen.drawSoftKey(graphics, 1, 9);
   }

   private static void drawMessageScreen(Graphics graphics) {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      graphics.setColor(16777215);
      GameLogic.selectFont(0);
      if(!showAltMessage) {
         GameLogic.drawBlock(graphics, 200, 5, 0, screenWidth - 10, screenHeight / 2, 0, 3);
      } else {
         GameLogic.drawBlock(graphics, 221, 5, 0, screenWidth - 10, screenHeight / 2, 0, 3);
      }
      // The second message blinks, drawn in 7 of every 15 frames.
      if(frameCounter % 15 < 7) {
         GameLogic.drawBlock(graphics, 106, 5, screenHeight / 2, screenWidth - 10, screenHeight / 2, 0, 3);
      }
   }

   public static void drawPowerUpEffect(Graphics graphics, int powerUp) {
      int animation = spriteList[powerUp].animId;
      if(animation != -1) {
         spriteList[powerUp].draw(graphics);
         if(isPowerUpActive(powerUp)) {
            int sheet = config[playerCharacters[powerUp] * 4 + 0];
            int frame = spriteList[powerUp].sequenceIndex;
            int frameId = sprites[sheet].findFrame(animation, frame);
            int lastPart = sprites[sheet].getPartCount(frameId) - 1;
            int frameOffsetX = -sprites[sheet].getOriginX(frameId);
            int frameOffsetY = -sprites[sheet].getOriginY(frameId);
            int partX = frameOffsetX + sprites[sheet].getPartX(frameId, lastPart);
            int partY = frameOffsetY + sprites[sheet].getPartY(frameId, lastPart);
            int overlayX = partX + spriteList[powerUp].getX();
            int overlayY = partY + spriteList[powerUp].getY();
            nextBlocks[powerUp].setLocation(overlayX, overlayY);
            nextBlocks[powerUp].draw(graphics);
         }
      }
   }

   public static void drawHud(Graphics graphics, int count0, int count1, int count2) {
      // Bit 16 places the HUD at the top, bit 4 at the left.
      drawHudAt(graphics, count0, count1, count2, isHudAtTop() ? 16 : 4);
   }

   private static int[] getHudSlotPosition(int position, int anchor, int x, int y, int slotWidth, int rowHeight, int totalWidth, int areaHeight) {
      int[] result = new int[2];
      // Anchor bits 0x20 and 4 together stack the slots in a column at the bottom left, with
      // position 2 in the lowest row.
      if((anchor & 0x20) != 0 && (anchor & 4) != 0) {
         result[0] = x + 3;
         result[1] = screenHeight - GameScreen.softKeyHeight - 2 - (2 - position) * rowHeight;
      } else if((anchor & 0x10) != 0) {
         // For a top anchor (bit 0x10) the icon is centred in its third of the width.
         result[0] = x + slotWidth / 2 + position * (totalWidth / 3) - (hudIconWidth >> 1);
         result[1] = y + rowHeight;
      } else if((anchor & 0x20) != 0) {
         result[0] = x + totalWidth / 3 / 2 + position * (totalWidth / 3) - (hudIconWidth >> 1);
         result[1] = areaHeight - GameScreen.softKeyHeight - rowHeight / 2;
      } else {
         if((anchor & 4) != 0) {
            result[0] = x + 3;
         } else {
            if((anchor & 8) == 0) {
               // An anchor with none of the handled bits leaves the position at (0, 0).
               return result;
            }
            result[0] = screenWidth - slotWidth - 3;
         }
         result[1] = y + (hudIconHeight + 2) + position * rowHeight;
      }
      return result;
   }

   public static void drawHudAt(Graphics graphics, int count0, int count1, int count2, int anchor) {
      // Nothing is redrawn unless the whole HUD or at least one slot was marked dirty.
      boolean dirty = hudDirty;
      for(int slot = 0; slot < 3; slot++) {
         if(hudSlotDirty[slot]) {
            dirty = true;
         }
      }
      if(!dirty) {
         return;
      }
      graphics.setClip(0, 0, screenWidth, 20);
      // While the HUD is hidden the dirty flags are not cleared, so the band is filled again on
      // every call until the HUD shows.
      if(gameMode != 80 && (isResultsPhase() || isInstructionsPhase() || isDemoPhase() || isAchievementsPhase()) || gameMode == 50 || gameMode == 55
            || gameMode == 80 && (boardState == 12 || boardState == 13 || boardState == 6 || boardState == 1)) {
         if(anchor == 16) {
            graphics.setColor(5451520);
            graphics.fillRect(0, 0, screenWidth, 20);
            graphics.setClip(0, 0, screenWidth, screenHeight);
         }
         return;
      }
      int[] counts = new int[3];
      counts[0] = count0;
      counts[1] = count1;
      counts[2] = count2;
      int areaHeight = screenHeight;
      int totalWidth = screenWidth - 0;
      // The +1 covers rounding: on a 176-pixel screen slots are 59 wide and together span 177, so
      // no column stays unfilled.
      int slotWidth = totalWidth / 3 + 1;
      int rowHeight = hudIconHeight;
      boolean hideStock = minigameId == 10;
      graphics.setColor(5451520);
      if(hudDirty) {
         graphics.fillRect(0, 0, screenWidth, 20);
         hudDirty = false;
      }
      // Slot 0 is drawn at position 1, slot 1 at position 0, slot 2 at position 2.
      for(int slot = 2; slot >= 0; slot--) {
         if(hudSlotDirty[slot]) {
            int position = slot;
            if(slot < 2) {
               position = 1 - position;
            }
            graphics.fillRect(slotWidth * position, 0, slotWidth, 20);
         }
      }
      for(int slot = 2; slot >= 0; slot--) {
         if(hudSlotDirty[slot]) {
            int position = slot;
            if(slot < 2) {
               position = 1 - position;
            }
            int[] slotPosition = getHudSlotPosition(position, anchor, 0, 0, slotWidth, rowHeight, totalWidth, areaHeight);
            hudIcons[slot].setLocation(slotPosition[0], slotPosition[1]);
            updateHudIcon(slot);
            hudIcons[slot].draw(graphics);
         }
      }
      // Dirty flags are cleared only in this last pass, because the two earlier passes still need
      // them.
      for(int slot = 0; slot < 3; slot++) {
         if(hudSlotDirty[slot]) {
            hudSlotDirty[slot] = false;
            int position = slot;
            if(slot < 2) {
               position = 1 - position;
            }
            int[] slotPosition = getHudSlotPosition(position, anchor, 0, 0, slotWidth, rowHeight, totalWidth, areaHeight);
            int slotX = slotPosition[0];
            int slotY = slotPosition[1];
            int stock = playerActors[slot].getTokens();
            boolean showCount = true;
            boolean showStock = true;
            for(int k = 0; k < 2; k++) {
               // A pending bonus replaces the number at its place: index 0 takes the stock
               // position, index 1 the count position.
               if(gameMode == 80 && bonusValues[slot][k] != 0) {
                  boolean atStock = k == 0;
                  if(atStock) {
                     showStock = false;
                  } else {
                     showCount = false;
                  }
                  int bonusOffsetX = atStock ? stockOffsetX : countOffsetX;
                  int bonusOffsetY = atStock ? stockOffsetY : countOffsetY;
                  // Bonus values blink, drawn in 5 of every 10 frames.
                  if(frameCounter % 10 < 5) {
                     drawNumber(graphics, bonusValues[slot][k], slotX + bonusOffsetX, slotY + bonusOffsetY, true, 8, 1);
                  }
               }
            }
            // A negative count hides that slot's count.
            if(counts[slot] >= 0 && showCount) {
               drawNumber(graphics, counts[slot], slotX + countOffsetX, slotY + countOffsetY, false, 8, 1);
            }
            if(!hideStock && stock >= 0 && showStock) {
               drawNumber(graphics, stock, slotX + stockOffsetX, slotY + stockOffsetY, false, 8, 1);
            }
         }
      }
      setGameClip(graphics);
   }

   private static void drawNumber(Graphics graphics, int value, int x, int y, boolean signed, int anchor, int spacing) {
      // All ten digits of an int are always computed; digitCount ends as one past the highest
      // non-zero digit, so zero still draws a single "0".
      int[] digits = new int[10];
      int digitCount = 0;
      int rest = value > 0 ? value : -value;
      for(int i = 0; i < 10; i++) {
         divideBy10(rest);
         digits[i] = divRemainder;
         rest = divQuotient;
         if(digits[i] != 0) {
            digitCount = i + 1;
         }
      }
      int count = digitCount == 0 ? 1 : digitCount;
      int drawX = x;
      // With anchor bit 8, x is the right edge: digits are drawn from least significant leftwards,
      // then the sign is placed left of them.
      if((anchor & 8) != 0) {
         for(int i = 0; i < count; i++) {
            int digitX = drawX - digitWidths[digits[i]];
            sprites[19].drawElement(graphics, 10 + digits[i], 0, digitX, y, 0);
            drawX = digitX + spacing;
         }
         if(signed) {
            if(value < 0) {
               // Sign frames use digitWidths[10] for negative values (frame 20) and
               // digitWidths[11] otherwise (frame 21), after the ten digit widths.
               int signX = drawX - digitWidths[10];
               sprites[19].drawElement(graphics, 20, 0, signX, y, 0);
               return;
            }
            int signX = drawX - digitWidths[11];
            sprites[19].drawElement(graphics, 21, 0, signX, y, 0);
            return;
         }
      } else {
         if(signed) {
            if(value < 0) {
               sprites[19].drawElement(graphics, 20, 0, drawX, y, 0);
               drawX += digitWidths[10];
            } else {
               sprites[19].drawElement(graphics, 21, 0, drawX, y, 0);
               drawX += digitWidths[11];
            }
         }
         // Without bit 8, x is the left edge: the optional sign comes first, then digits from most
         // significant rightwards.
         for(int i = count - 1; i >= 0; i--) {
            int digitX = drawX - spacing;
            sprites[19].drawElement(graphics, 10 + digits[i], 0, digitX, y, 0);
            drawX = digitX + digitWidths[digits[i]];
         }
      }
   }

   private static void drawBox(Graphics graphics, int x, int y, int width, int height) {
      drawDefaultBox(graphics, x, y, width, height);
   }

   private static void drawDefaultBox(Graphics graphics, int x, int y, int width, int height) {
      drawAnimatedBox(graphics, x, y, width, height, -1259611263);
   }

   private static void drawAnimatedBox(Graphics graphics, int x, int y, int width, int height, int color) {
      if(lockTimer > 0) {
         // boxAnimStep counts down towards 0; step 2 draws the box at 4/6 of its size, and steps
         // of 6 or more give zero or negative size.
         int scale = 6 - lockTimer;
         switch(lastDirection) {
         case 1:
            // Style 1 scales towards the bottom-left screen corner instead of the box centre.
            x = x * scale / 6;
            y = screenHeight - (screenHeight - y) * scale / 6;
            width = width * scale / 6;
            height = height * scale / 6;
            break;
         default:
            {
               int centerX = x + width / 2;
               int centerY = y + height / 2;
               width = width * scale / 6;
               height = height * scale / 6;
               x = centerX - width / 2;
               y = centerY - height / 2;
               break;
            }
         }
      }
      drawBoxFrame(graphics, x, y, width, height, color);
   }

   private static void drawBoxFrame(Graphics graphics, int x, int y, int width, int height, int color) {
      // The passed colour is kept only in mode 80 sub-state 16 or mode 90 screen state 5;
      // everywhere else a fixed colour replaces it.
      if((gameMode != 80 || boardState != 16) && (gameMode != 90 || minigamePhase != 5)) {
         color = -3501759;
      }
      graphics.setColor(4990996);
      graphics.fillRect(x, y, width, height);
      graphics.setColor(16444301);
      // drawRect paints width + 1 pixels, so width - 3 keeps the outline one pixel inside the
      // outer fill on each side.
      graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
      // Only the RGB bits are used; the top byte of the colour is dropped.
      graphics.setColor(color & 0xffffff);
      graphics.fillRect(x + 2, y + 2, width - 4, height - 4);
   }

    private static long frameStartTime;
    private static boolean suspended;
    private static long frameDelay;
    public static boolean ready;
    public static boolean finished;
    public static int posX;
    public static int posY;
    public static int rowCount;
    public static int selectionIndex;
    public static int[] positionsX;
    public static int[] positionsY;
    public static int[] directions;
    public static boolean streakCounting;
    public static int previousScreen;
    public static int overlayState;
    public static int overlayTimer;
    public static int overlayX;
    public static int overlayY;
    public static long timeLeft;
    public static long countdownTime;
    public static long readyTimer;
    public static UnitActor bannerAnimation;
    public static int countdownY;
    public static int hudX;
    public static int topBarHeight;
    public static boolean layoutRotated;
    public static int panelColorIndex;
    public static int[] bonusCounters;
    public static int[] panelColors;
    public static boolean achievementJustShown;
    public static int achievementTextHeight;
    public static short[] achievementStats;
    public static byte[] achievementStates;
    public static byte shownAchievement;
    public static UnitActor achievementIcon;
    public static int achievementCursor;
    public static short[] achievementTargets;
    public static byte[] achievementIcons;

    // Tables of the menu panel and of the 29 achievements (ids 0..28). The values are
    // placeholders: six panel colours, one target per achievement (threshold, bit count, bit mask
    // or, for 21, the value of stat 14) and icon kind 0 for every achievement.
    static {
        panelColors = new int[] { -3501759, -3501759, -3501759, -3501759, -3501759, -3501759 };
        achievementTargets = new short[] { 1, 10, 1, 10, 1, 1, 4, 4, 3, 3, 100, 400, 10, 50, 1, 10, 1, 10, 1, 10, 50, -1, 1, 2, 4, 10, 1, 2, 4 };
        achievementIcons = new byte[29];
    }

    /**
     * Draws the menu panel shrunk to the visible menu lines. Returns the panel's top, or -1 while
     * the panel is still opening.
     */
    public static int drawMenuPanel(Graphics graphics, int x, int y, int width, int height, int align) {
        return drawMenuPanelSized(graphics, x, y, width, height, align, true);
    }

    // Draws a panel with the menu inside; returns the panel's top, or -1 while the panel is still opening.
    private static int drawMenuPanelSized(Graphics graphics, int x, int y, int width, int height, int align, boolean fitToContent) {
        GameLogic.selectFont(0);
        int contentHeight = 0;
        int margin = getBoxMargin();
        if (fitToContent) {
            contentHeight = height;
            // The panel only shrinks when fewer lines show than fit. For example, 3 lines of
            // height 12 with margin 4 give 3*12 + 2*4 = 44.
            if (GameScreen.totalRows < GameScreen.visibleRows) {
                contentHeight = GameScreen.totalRows * GameLogic.fontHeight + 2 * margin;
            }
        }
        int base;
        int shift;
        // The shift must use the full box height, so it has to come before height is replaced
        // below. Align 2 centres the shorter panel and 32 pins its bottom to the box bottom. With
        // height 100 and content 44, the shift is 28 for align 2 and 56 for align 32. Any other
        // value keeps the top at y.
        switch (align) {
            case 2:
                base = y;
                shift = (height - contentHeight) / 2;
                y = base + shift;
                break;
            case 32:
                base = y;
                shift = height - contentHeight;
                y = base + shift;
                break;
            default:
                break;
        }
        if (fitToContent) {
            height = contentHeight;
        }
        // The panel is drawn every frame, but the menu is drawn only once the panel stops
        // animating. Until then the menu is never drawn over a half-open panel.
        drawAnimatedBox(graphics, x, y, width, height, panelColors[currentPath]);
        int panelY = y;
        if (hasLock()) {
            return -1;
        }
        int innerX = x + margin;
        int innerY = y + margin;
        int innerWidth = width - 2 * margin;
        int innerHeight = height - 2 * margin;
        if (fitToContent) {
            GameScreen.drawRows(graphics, innerX, innerY, innerWidth, innerHeight);
        } else {
            GameScreen.drawRows(graphics, innerX, innerY, innerWidth, innerHeight, false);
        }
        return panelY;
    }

    // Draws a text label on a box, placed by the anchor bits around (x, y).
    private static void drawLabel(Graphics graphics, int font, int color, String text, int x, int y, int anchor, int textWidth) {
        GameLogic.selectFont(font);
        int unused = 0;
        // A textWidth of -1 means measure the text. A fixed width keeps the box the same size
        // while the text changes.
        int width = textWidth != -1 ? textWidth : GameLogic.measureWidth(GameLogic.encodeString(text));
        int lineHeight = GameLogic.fontHeight;
        int shiftedX;
        if ((anchor & 4) != 0) {
            shiftedX = x + 3;
            x = shiftedX;
        } else {
            int base;
            int offset;
            if ((anchor & 8) != 0) {
                base = x;
                // Right anchor example: with x 100 and width 40, the text starts at 57 and its box
                // ends at 99.
                offset = 3 + width;
                shiftedX = base - offset;
                x = shiftedX;
            } else if ((anchor & 1) != 0) {
                base = x;
                offset = width / 2;
                shiftedX = base - offset;
                x = shiftedX;
            }
        }
        int shiftedY;
        if ((anchor & 0x10) != 0) {
            shiftedY = y + 3;
            y = shiftedY;
        } else {
            int base;
            int offset;
            if ((anchor & 0x20) != 0) {
                base = y;
                offset = 3 + lineHeight;
                shiftedY = base - offset;
                y = shiftedY;
            } else if ((anchor & 2) != 0) {
                base = y;
                offset = lineHeight / 2;
                shiftedY = base - offset;
                y = shiftedY;
            }
        }
        // The box runs from 4 px left of the text to 2 px right of it, and 3 px above and below.
        drawBoxFrame(graphics, x - 3 - 1, y - 3, width + 6, lineHeight + 6, color);
        // The position is already adjusted, so the text is drawn from its top-left (TOP|LEFT =
        // 20).
        GameLogic.drawText(graphics, text, x, y, 20);
    }

    /**
     * Draws the game, or only the background when the orientation differs from the layout. The
     * overlay for minigamePhase goes on top: 1 is the blinking time-left box, 2 the menu panel, 6
     * the achievement popup.
     */
    private static void drawOverlayScreen(Graphics graphics) {
        if (isPortrait() != portraitAtRoundStart) {
            clearScreen(graphics, 0);
        } else {
            drawGame(graphics);
        }
        switch (minigamePhase) {
            case 1:
                {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    GameLogic.selectFont(0);
                    int unused = 0;
                    // The box is inset by a fifth of the width on each side. A width of 240 gives
                    // boxX 48 and boxWidth 144.
                    int boxX = screenWidth / 5;
                    int boxY = (screenHeight >> 1) - GameLogic.fontHeight;
                    if (minigameId == 9) {
                        boxY = 20;
                    }
                    int boxWidth = screenWidth - boxX * 2;
                    // Three lines for the box, plus one more when text 194 wraps at this width.
                    int lines = 3;
                    if (GameLogic.countLines(194, boxWidth) > 1) {
                        lines++;
                    }
                    String message = "";
                    String line;
                    // The first text blinks; an empty line keeps the layout while it is hidden.
                    if (frameCounter % 10 < 5) {
                        line = GameLogic.decodeString(194);
                        message = line;
                    } else if (GameLogic.countLines(194, boxWidth) > 1) {
                        line = new StringBuffer().append(message).append("\n").toString();
                        message = line;
                    }
                    // timeLeft is in milliseconds and shows as whole seconds, so 45900 shows as
                    // 45.
                    GameLogic.drawBlockLines(graphics,
                            GameLogic.encodeString(new StringBuffer().append(message).append("\n").append(GameLogic.decodeString(193)).append(":")
                            .append(timeLeft / 1000L).toString()), boxX, boxY, boxWidth, GameLogic.fontHeight * lines, 3);
                    return;
                }
            case 2:
                {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    GameLogic.selectFont(0);
                    // A 240x320 screen gives margins 8 and 32, so the panel is 224x256, centred
                    // with align 2.
                    int marginX = screenWidth / 30;
                    int marginY = screenHeight / 10;
                    drawMenuPanel(graphics, marginX, marginY, screenWidth - marginX * 2, screenHeight - marginY * 2, 2);
                    // The soft keys appear only once the panel has finished opening.
                    if (!hasLock()) {
                        GameScreen.drawSoftKey(graphics, 1, 9);
                    }
                    return;
                }
            case 6:
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(5451520);
                // A 20 px strip across the top. It becomes the whole screen below when the
                // orientation differs from the layout.
                graphics.fillRect(0, 0, screenWidth, 20);
                if (isPortrait() != portraitAtRoundStart) {
                    graphics.setColor(5451520);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                }
                drawAchievementPopup(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * An active message replaces the whole game view. Otherwise the playfield is drawn first, then
     * the scene for minigameId 0 to 3.
     */
    private static void drawGame(Graphics graphics) {
        if (isResultsPhase()) {
            clearScreen(graphics, 5451520);
            drawResultsDialog(graphics);
            return;
        }
        setGameClip(graphics);
        switch (minigameId) {
            case 0:
                BonusGame.paintPlayfield(graphics);
                break;
            case 1:
                BonusGame.paintGame(graphics);
                break;
            case 2:
                BonusGame.paintPhase(graphics);
                break;
            case 3:
                BonusGame.paintWheel(graphics);
                break;
            default:
                break;
        }
        if (introTimer2 > 0L) {
            // While the ready timer runs, the playfield is drawn again on top of the scene, and
            // the banner is not drawn.
            setGameClip(graphics);
            if (introTimer2 != 3999L) {
                int seconds;
                SpriteSet sheet;
                Graphics target;
                int frame;
                // Frame choice: 2500 ms left gives frame 2, and under 1000 ms gives frame 22. The
                // cast applies to introTimer2 before the division.
                if ((seconds = (int) introTimer2 / 1000) == 0) {
                    sheet = sprites[19];
                    target = graphics;
                    frame = 22;
                } else {
                    sheet = sprites[19];
                    target = graphics;
                    frame = 0 + seconds;
                }
                sheet.drawElement(target, frame, 0, screenWidth / 2, panelHeight, 0);
            }
        } else if (introBlock != null) {
            introBlock.draw(graphics);
        }
        // Checked again after the scene and banner are drawn. When a message is active, the
        // countdown and soft keys are left out.
        if (isResultsPhase()) {
            drawResultsDialog(graphics);
            return;
        }
        if (autoRankTimer > 0L) {
            drawCountdown(graphics);
        }
        drawGameSoftKeys(graphics);
    }

    private static void drawGameSoftKeys(Graphics graphics) {
        // Game states 50 and 55 get no game soft keys. The timer label is hidden in those states
        // too.
        if (gameMode != 50 && gameMode != 55) {
            GameScreen.drawSoftKey(graphics, 2, 6);
        }
    }

    private static void drawCountdown(Graphics graphics) {
        // The frame equals the whole seconds left, so 2300 ms gives frame 2 and under 1000 ms
        // gives frame 0.
        int seconds = (int) autoRankTimer / 1000;
        sprites[19].drawElement(graphics, 0 + seconds, 0, screenWidth / 2, screenHeight / 2, 0);
    }

    public static void drawTimer(Graphics graphics, int position) {
        drawTimerLabel(graphics, position, false);
    }

    // Draws the remaining time in the screen corner or edge given by the position bits.
    private static void drawTimerLabel(Graphics graphics, int position, boolean belowBar) {
        if (!isResultsPhase() && !isInstructionsPhase() && !isDemoPhase() && gameMode != 50 && gameMode != 55) {
            int anchor = 3;
            int x = screenWidth / 2;
            int y = screenHeight / 2;
            int base;
            int offset;
            int shiftedY;
            if ((position & 8) != 0 && (position & 0x20) != 0) {
                // Anchor 40 is BOTTOM|RIGHT and 36 is BOTTOM|LEFT. A bottom corner label sits
                // above the height of sprite 11 frame 6 plus 1 px. Height 320 with a 16 px frame
                // gives y = 319 - 17 = 302.
                anchor = 40;
                x = screenWidth - 1;
                int bottom = screenHeight - 1;
                int iconHeight = sprites[11].getFrameHeight(6, 0);
                base = bottom;
                offset = iconHeight + 1;
                shiftedY = base - offset;
                y = shiftedY;
            } else if ((position & 4) != 0 && (position & 0x20) != 0) {
                anchor = 36;
                x = 1;
                int bottom = screenHeight - 1;
                int iconHeight = sprites[11].getFrameHeight(6, 0);
                base = bottom;
                offset = iconHeight + 1;
                shiftedY = base - offset;
                y = shiftedY;
            } else {
                int edgeX;
                if ((position & 4) != 0) {
                    anchor = 6;
                    edgeX = 1;
                    x = edgeX;
                } else if ((position & 8) != 0) {
                    anchor = 10;
                    edgeX = screenWidth - 1;
                    x = edgeX;
                }
                if ((position & 0x10) != 0) {
                    // Anchor 17 is TOP|HCENTER and 33 is BOTTOM|HCENTER. These replace the left or
                    // right anchor set just above.
                    anchor = 17;
                    y = 1;
                    // At the top edge, the label drops below the top bar when belowBar is set or
                    // the screen is rotated. At the bottom edge, only belowBar moves it.
                    if (belowBar || isPortrait()) {
                        shiftedY = 1 + topBarHeight;
                        y = shiftedY;
                    }
                } else if ((position & 0x20) != 0) {
                    anchor = 33;
                    y = screenHeight - 1;
                    if (belowBar) {
                        base = y;
                        offset = topBarHeight;
                        shiftedY = base - offset;
                        y = shiftedY;
                    }
                }
            }
            GameLogic.selectFont(0);
            // The width is measured once on a two-digit sample plus 2 px. The box then keeps one
            // size as the seconds count down.
            int labelWidth = GameLogic.measureWidth(GameLogic.encodeString(new StringBuffer().append(GameLogic.decodeString(193)).append(":45").toString())) + 2;
            Graphics target;
            int font;
            int color;
            StringBuffer buffer;
            String separator;
            // A single-digit time gets a space so the label keeps its width.
            if (timeLeft < 10000L) {
                target = graphics;
                font = 0;
                color = -863941878;
                buffer = new StringBuffer().append(GameLogic.decodeString(193));
                separator = ": ";
            } else {
                target = graphics;
                font = 0;
                color = -863941878;
                buffer = new StringBuffer().append(GameLogic.decodeString(193));
                separator = ":";
            }
            drawLabel(target, font, color, buffer.append(separator).append(timeLeft / 1000L).toString(), x, y, anchor, labelWidth);
            return;
        }
    }

    /**
     * The third argument is ignored.
     */
    public static void fillScreen(Graphics graphics, int color, int unused) {
        fillColorRect(graphics, color, 0, 0, screenWidth, screenHeight);
    }

    public static void fillColorRect(Graphics graphics, int color, int x, int y, int width, int height) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    /**
     * The popup is two thirds of the screen wide, so 240 gives x 40 and width 160. From top to
     * bottom it holds the title text 199, the icon band from GameScreen.rowHeights and the
     * description. The description text id equals the achievement index.
     */
    private static void drawAchievementPopup(Graphics graphics) {
        if (isAchievementShown()) {
            GameLogic.selectFont(0);
            int popupX = screenWidth / 6;
            int popupWidth = screenWidth - popupX * 2;
            int iconHeight = GameScreen.iconHeights[achievementIcons[shownAchievement]];
            int descriptionHeight = GameLogic.countLines(0 + shownAchievement, popupWidth - getBoxMargin() * 2) * (GameLogic.fontHeight + GameLogic.lineSpacing());
            int popupHeight = iconHeight + achievementTextHeight + descriptionHeight + 2 * getBoxMargin();
            int popupY;
            // A popup taller than the space is kept below the top bar rather than centred.
            if ((popupY = (screenHeight - popupHeight) / 2) < topBarHeight) {
                popupY = topBarHeight;
            }
            drawAnimatedBox(graphics, popupX, popupY, popupWidth, popupHeight, -1270077420);
            if (!hasLock()) {
                int textY = popupY + getBoxMargin();
                int textX = popupX + getBoxMargin();
                int textWidth = popupWidth - getBoxMargin() * 2;
                GameLogic.drawBlock(graphics, 199, textX, textY, textWidth, achievementTextHeight, 0, 3);
                // The icon goes at the horizontal centre, with y at the top of the description
                // area.
                achievementIcon.setLocation(screenWidth >> 1, textY + iconHeight + achievementTextHeight);
                achievementIcon.draw(graphics);
                GameLogic.drawBlock(graphics, 0 + shownAchievement, textX, textY + iconHeight + achievementTextHeight, textWidth, descriptionHeight, 0, 3);
                GameScreen.drawSoftKey(graphics, 1, 9);
                drawGameSoftKeys(graphics);
            }
        }
    }

    /**
     * The loop bounds 18 and 29 must match the array sizes made in initAchievements.
     */
    public static void resetAchievements() {
        for (int index = 0; index < 18; index++) {
            achievementStats[index] = 0;
        }
        for (int index = 0; index < 29; index++) {
            achievementStates[index] = 0;
        }
        // -1 means no popup is showing.
        shownAchievement = -1;
        for (int index = 0; index < 3; index++) {
            savedTokens[index] = 0;
        }
    }

    /**
     * Must run before any achievement is checked, shown or drawn. It allocates the stat and state
     * arrays with no popup showing.
     */
    private static void initAchievements() {
        GameScreen.scrollBar = new UnitActor(1, 20);
        achievementStats = new short[18];
        achievementStates = new byte[29];
        shownAchievement = -1;
        achievementIcon = new UnitActor(-1, 20);
        achievementIcon.setState(-1);
        achievementJustShown = false;
    }

    /**
     * Advances achievementCursor and shows the achievement at that index whatever its state.
     */
    private static void showNextAchievement() {
        achievementCursor++;
        shownAchievement = (byte) achievementCursor;
        achievementIcon.setAnim((short) achievementIcons[shownAchievement]);
        achievementJustShown = true;
        GameScreen.layoutStats();
        GameLogic.selectFont(0);
        // The title height uses the popup's inner width. A width of 240 with margin 4 gives 240 -
        // 80 - 8 = 152.
        achievementTextHeight = GameLogic.countLines(199, screenWidth - screenWidth / 3 - getBoxMargin() * 2) * (GameLogic.fontHeight + GameLogic.lineSpacing());
    }

    // Returns true while an achievement popup takes the input.
    private static boolean handleAchievementInput() {
        if (shownAchievement != -1) {
            achievementIcon.update();
            if (achievementJustShown) {
                achievementJustShown = false;
            }
            if (isJustPressed(16416L, 16416L)) {
                achievementStates[shownAchievement] = 2;
                shownAchievement = -1;
                // The walk only runs once started (cursor at 0 or more) and stops at the last
                // index. Cursor 27 shows 28; cursor 28 ends the walk.
                if (achievementCursor + 1 < 29 && achievementCursor >= 0) {
                    showNextAchievement();
                }
                // checkAchievements only opens a popup when none is showing, so a popup opened by
                // the walk is kept.
                checkAchievements();
                if (shownAchievement == -1) {
                    // The save runs only when no further popup follows.
                    GameScreen.save(2);
                    achievementJustShown = true;
                }
                // Clears input so the same press is not handled again next frame.
                resetInput();
            }
            // Still true on the frame the popup closes, so the game does not also handle that
            // press.
            return true;
        }
        // With the cursor at -1, key 512 clears all stats and states, then walks the popups from
        // index 0. The reset must come first because it clears shownAchievement.
        if (achievementCursor == -1 && isJustPressed(512L, 512L)) {
            resetAchievements();
            showNextAchievement();
        }
        return false;
    }

    private static boolean isAchievementShown() {
        if (shownAchievement != -1) {
            return true;
        }
        return false;
    }

    // Marks reached achievements (state 1) and shows the first one that is not shown yet.
    public static void checkAchievements() {
        for (int index = 0; index < 29; index++) {
            // break check leaves the state unchanged; a plain break from the switch marks the
            // index reached.
            check: {
                if (achievementStates[index] == 0) {
                    byte[] states;
                    int reached;
                    switch (index) {
                        case 0:
                            if (achievementTargets[0] <= achievementStats[0]) {
                                states = achievementStates;
                                reached = 0;
                                break;
                            }
                            break check;
                        case 1:
                            if (achievementTargets[1] <= achievementStats[0]) {
                                states = achievementStates;
                                reached = 1;
                                break;
                            }
                            break check;
                        case 2:
                            if (achievementTargets[2] <= achievementStats[1]) {
                                states = achievementStates;
                                reached = 2;
                                break;
                            }
                            break check;
                        case 3:
                            if (achievementTargets[3] <= achievementStats[1]) {
                                states = achievementStates;
                                reached = 3;
                                break;
                            }
                            break check;
                        case 4:
                            if (achievementTargets[4] <= achievementStats[2]) {
                                states = achievementStates;
                                reached = 4;
                                break;
                            }
                            break check;
                        case 5:
                            if (achievementTargets[5] <= achievementStats[3]) {
                                states = achievementStates;
                                reached = 5;
                                break;
                            }
                            break check;
                        case 6:
                            {
                                int count = 0;
                                // Counts the set bits 0 to 6 of stat 4; the target must match the
                                // count exactly. Stat 0b0010101 counts 3.
                                for (int bit = 0; bit <= 6; bit++) {
                                    if ((achievementStats[4] & 1 << bit) != 0) {
                                        count++;
                                    }
                                }
                                if (achievementTargets[6] == count) {
                                    achievementStates[6] = 1;
                                }
                                break check;
                            }
                        case 7:
                            {
                                int count = 0;
                                for (int bit = 0; bit <= 6; bit++) {
                                    if ((achievementStats[5] & 1 << bit) != 0) {
                                        count++;
                                    }
                                }
                                if (achievementTargets[7] == count) {
                                    achievementStates[7] = 1;
                                }
                                break check;
                            }
                        case 8:
                            if (achievementTargets[8] <= achievementStats[6]) {
                                states = achievementStates;
                                reached = 8;
                                break;
                            }
                            break check;
                        case 9:
                            if (achievementTargets[9] <= achievementStats[7]) {
                                states = achievementStates;
                                reached = 9;
                                break;
                            }
                            break check;
                        case 10:
                            if (achievementTargets[10] <= achievementStats[8]) {
                                states = achievementStates;
                                reached = 10;
                                break;
                            }
                            break check;
                        case 11:
                            if (achievementTargets[11] <= achievementStats[8]) {
                                states = achievementStates;
                                reached = 11;
                                break;
                            }
                            break check;
                        case 12:
                            if (achievementTargets[12] <= achievementStats[9]) {
                                states = achievementStates;
                                reached = 12;
                                break;
                            }
                            break check;
                        case 13:
                            if (achievementTargets[13] <= achievementStats[9]) {
                                states = achievementStates;
                                reached = 13;
                                break;
                            }
                            break check;
                        case 14:
                            if (achievementTargets[14] <= achievementStats[10]) {
                                states = achievementStates;
                                reached = 14;
                                break;
                            }
                            break check;
                        case 15:
                            if (achievementTargets[15] <= achievementStats[10]) {
                                states = achievementStates;
                                reached = 15;
                                break;
                            }
                            break check;
                        case 16:
                            if (achievementTargets[16] <= achievementStats[11]) {
                                states = achievementStates;
                                reached = 16;
                                break;
                            }
                            break check;
                        case 17:
                            if (achievementTargets[17] <= achievementStats[11]) {
                                states = achievementStates;
                                reached = 17;
                                break;
                            }
                            break check;
                        case 18:
                            if (achievementTargets[18] <= achievementStats[12]) {
                                states = achievementStates;
                                reached = 18;
                                break;
                            }
                            break check;
                        case 19:
                            if (achievementTargets[19] <= achievementStats[12]) {
                                states = achievementStates;
                                reached = 19;
                                break;
                            }
                            break check;
                        case 20:
                            if (achievementTargets[20] <= achievementStats[13]) {
                                states = achievementStates;
                                reached = 20;
                                break;
                            }
                            break check;
                        case 21:
                            if (achievementTargets[21] == achievementStats[14]) {
                                states = achievementStates;
                                reached = 21;
                                break;
                            }
                            break check;
                        case 22:
                            if ((achievementTargets[22] & achievementStats[16]) != 0) {
                                states = achievementStates;
                                reached = 22;
                                break;
                            }
                            break check;
                        case 23:
                            if ((achievementTargets[23] & achievementStats[16]) != 0) {
                                states = achievementStates;
                                reached = 23;
                                break;
                            }
                            break check;
                        case 24:
                            if ((achievementTargets[24] & achievementStats[16]) != 0) {
                                states = achievementStates;
                                reached = 24;
                                break;
                            }
                            break check;
                        case 25:
                            if (achievementTargets[25] <= achievementStats[17]) {
                                states = achievementStates;
                                reached = 25;
                                break;
                            }
                            break check;
                        case 26:
                            if ((achievementTargets[26] & achievementStats[15]) != 0) {
                                states = achievementStates;
                                reached = 26;
                                break;
                            }
                            break check;
                        case 27:
                            if ((achievementTargets[27] & achievementStats[15]) != 0) {
                                states = achievementStates;
                                reached = 27;
                                break;
                            }
                            break check;
                        case 28:
                            if ((achievementTargets[28] & achievementStats[15]) != 0) {
                                states = achievementStates;
                                reached = 28;
                                break;
                            }
                            break check;
                        default:
                            break check;
                    }
                    states[reached] = 1;
                }
            }
            // Runs for every index, including ones reached on earlier calls, so any state-1
            // achievement pops up once nothing is showing. Only the first one is taken.
            // Achievements 10 and 11 pop up only in game state 80. The save runs before the popup
            // opens.
            if (shownAchievement == -1 && achievementStates[index] == 1 && (gameMode == 80 || index != 10 && index != 11)) {
                GameScreen.save(2);
                shownAchievement = (byte) index;
                achievementIcon.setAnim((short) achievementIcons[shownAchievement]);
                notifyAchievement();
                achievementJustShown = true;
                GameScreen.layoutStats();
                GameLogic.selectFont(0);
                achievementTextHeight = GameLogic.countLines(199, screenWidth - screenWidth / 3 - getBoxMargin() * 2) * (GameLogic.fontHeight + GameLogic.lineSpacing());
            }
        }
    }

    /**
     * Returns the raw stat for threshold achievements and the set-bit count for 6 and 7. Any other
     * index returns 0.
     */
    public static int getAchievementProgress(int achievement) {
        int progress = 0;
        short[] stats;
        int statIndex;
        switch (achievement) {
            case 0:
            case 1:
                stats = achievementStats;
                statIndex = 0;
                break;
            case 2:
            case 3:
                stats = achievementStats;
                statIndex = 1;
                break;
            case 6:
                progress = 0;
                for (int bit = 0; bit <= 6; bit++) {
                    if ((achievementStats[4] & 1 << bit) != 0) {
                        progress++;
                    }
                }
                return progress;
            case 7:
                progress = 0;
                for (int bit = 0; bit <= 6; bit++) {
                    if ((achievementStats[5] & 1 << bit) != 0) {
                        progress++;
                    }
                }
                return progress;
            case 8:
                stats = achievementStats;
                statIndex = 6;
                break;
            case 9:
                stats = achievementStats;
                statIndex = 7;
                break;
            case 10:
            case 11:
                stats = achievementStats;
                statIndex = 8;
                break;
            case 12:
            case 13:
                stats = achievementStats;
                statIndex = 9;
                break;
            case 14:
            case 15:
                stats = achievementStats;
                statIndex = 10;
                break;
            case 16:
            case 17:
                stats = achievementStats;
                statIndex = 11;
                break;
            case 18:
            case 19:
                stats = achievementStats;
                statIndex = 12;
                break;
            case 20:
                stats = achievementStats;
                statIndex = 13;
                break;
            default:
                return progress;
        }
        progress = stats[statIndex];
        return progress;
    }

    /**
     * When stat 14 is 0, the first call sets it to -1. Achievement 21 compares stat 14 for
     * equality, so this changes whether it matches.
     */
    public static void countBoardWin() {
        achievementStats[0]++;
        if (achievementStats[14] == 0) {
            achievementStats[14] = -1;
        }
    }

    private static void countMinigameWin() {
        achievementStats[1]++;
    }

    private static void countLapLead() {
        achievementStats[2]++;
    }

    private static void countModeACleared() {
        achievementStats[3]++;
    }

    private static void markMinigamePlayed(int bit) {
        achievementStats[4] |= 1 << bit;
    }

    private static void markMinigameWon(int bit) {
        achievementStats[5] |= 1 << bit;
    }

    // Counts a streak up, or breaks it.
    private static void updateWinStreak(boolean success) {
        short[] stats;
        int statIndex;
        short value;
        if (success) {
            stats = achievementStats;
            statIndex = 6;
            value = (short) (stats[statIndex] + 1);
        } else {
            stats = achievementStats;
            statIndex = 6;
            value = 0;
        }
        stats[statIndex] = value;
    }

    private static void updateLossStreak(boolean success) {
        short[] stats;
        int statIndex;
        short value;
        if (success) {
            stats = achievementStats;
            statIndex = 7;
            value = (short) (stats[statIndex] + 1);
        } else {
            stats = achievementStats;
            statIndex = 7;
            value = 0;
        }
        stats[statIndex] = value;
    }

    /**
     * The compound assignment narrows to short silently, so totals past 32767 wrap negative.
     */
    public static void addCookiesGained(int amount) {
        achievementStats[8] += amount;
    }

    public static void addTokensGained(int amount) {
        achievementStats[9] += amount;
    }

    private static void countBoxBought() {
        achievementStats[10]++;
    }

    private static void countBoxClaimed() {
        achievementStats[11]++;
    }

    private static void countBoxPayout() {
        achievementStats[12]++;
    }

    private static void addCoinsTaken(int amount) {
        achievementStats[13] += amount;
    }

    private static void incrementStat14() {
        addToStat14(1);
    }

    /**
     * Stat 14 grows only while fromBoard is set.
     */
    private static void addToStat14(int amount) {
        if (fromBoard) {
            achievementStats[14] += amount;
        }
    }

    private static void resetStat14() {
        achievementStats[14] = 0;
    }

    /**
     * Stat 16 holds 16 bits. Bit 15 makes the value negative, and bits 16 and up set nothing.
     */
    public static void markStat16Bit(int bit) {
        achievementStats[16] |= 1 << bit;
    }

    public static void countAllBoxesOwned() {
        achievementStats[17]++;
    }

    /**
     * Moves every reached achievement to seen without showing a popup, and closes any open popup.
     * Unreached ones stay at 0.
     */
    public static void markAchievementsSeen() {
        for (int index = 0; index < 29; index++) {
            if (achievementStates[index] == 1) {
                achievementStates[index] = 2;
            }
        }
        shownAchievement = -1;
    }

    /**
     * Called when an achievement popup opens. The popup covers the HUD band, so the HUD is marked
     * to be drawn again once it shows.
     */
    private static void notifyAchievement() {
        invalidateHud();
    }

	// True when the language list offers more than one language (GameLogic.loadLanguages).
	public static boolean gameOver;

	// The info-URL request thread body started by ThreadLauncher (Runner runs GameLogic.openUrl).
	public static Runnable runner = new Runner();

	/**
	 * The whole resource in memory, for DataReader: its readers call read() once per entry.
	 */
	public static InputStream openStream(String filename) throws Exception {
		DataInputStream in = openResource(filename);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		in.close();
		return new ByteArrayInputStream(out.toByteArray());
	}

    // Sub-game of free-play minigame 10 (menu 19 rows 10..12 give 0..2); GameScreen command 29 sets
    // it and layoutLevelText adds it back to the level.
    public static int freePlaySubGame;
    // A byte of the progress record (GameScreen record slot 1) that nothing else reads; it is kept
    // so the record keeps its layout.
    public static byte deathCount;

    /**
     * Sets up a free-play minigame (GameScreen command 29, before gameMode 70): the three players
     * are created with their characters' palettes if no board has made them yet.
     */
    public static void startLevel() {
        initPlayerActors();
    }

    /**
     * Called when the title is left for the main menu: the digit cheat codes (pressKey) are taken
     * only until then.
     */
    public static void finishTitle() {
        cheatEntryOpen = false;
    }

    // Sprite set of the platform game (game 0): 13, set by BonusGame.queuePlatformSheets.
    public static int screenId;

    // Scroll speed of the platform game in 10-bit fixed point, per frame.
    public static int cameraSpeed;

    // Background of the platform game: 0 blue, otherwise orange.
    public static int themeId;

    // Set when lane 0 (the player) is swept off with the label in game 1.
    public static boolean laneZeroDone;

    // Set when player 0 falls in the platform game.
    public static boolean humanFell;

    // The highest other score when a player reaches 400 (see winnerIndex).
    public static int runnerUpIndex;

    /**
     * True while the HUD sits in the 20 px top band (drawHudAt clips to that band); false puts
     * it in a column at the left.
     */
    public static boolean isHudAtTop() {
        return true;
    }

    // Fire in the frame game 2 counts its territory.
    public static void fireShot() {
    }
}
