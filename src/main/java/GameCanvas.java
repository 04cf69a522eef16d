import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
	public static int screenMode;
	public static long pressedKeys, frameTime, elapsedTime;
	public static int currentState;
	public static long[] timers;
	public static long doubleTappedKeys, releasedKeys, repeatedKeys;
	private static long keyHeld;
	private static int pauseTimer, cheatCode, cheatModulus;
	private static boolean paused;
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
	public static int cameraPhase;
	public static GameCanvas instance;
	public static boolean capFrameRate = true;
	private static long gameTime, lastUpdate = 0;
	public static int cursorX = 1;
	public static Random random;
	public static int screenWidth = 128, screenHeight = 160;
	public static short autoPauseDelay;
	public static int cursor;
	private static byte gameState = 0;
	private static final short[] scoreTable = new short[] {};
	public static pacmanparty midlet;
	public static Actor[] actors;
	public static int frameCounter;
	public static int frameIndex;
	private static int scrollOffset;
	private static int scrollLimit;
	public static boolean audioReady;
	public static boolean coreReady;
	public static Entity[] entities;
	public static boolean roundActive;
	public static boolean roundOver;
	public static int roundNumber;
	public static int roundTimer;
	public static Entity cursorEntity;
	public static boolean menuVisible;
	public static byte menuIndex;
	public static int menuCount;
	public static short[] menuItems = new short[21];
	public static short[] menuLabels = new short[22];
	public static int menuTop;
	public static int menuBottom;
	public static Entity[] menuEntities;
	public static byte[] levelData;
	public static int levelWidth;
	public static int levelHeight;
	public static int levelIndex;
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
	public static int bonusCount;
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
	public static int countdown;
	public static int countdownStep;
	public static int countdownLimit;
	public static int[][] playerKeys = new int[3][4];
	public static int[] playerOrder = new int[3];
	public static boolean orderChanged;
	public static int selectedIndex;
	public static int selectedRow;
	public static int selectedColumn;
	public static Entity selectedEntity;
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
	public static Entity[] markers = new Entity[3];
	public static int[] scratchValues = new int[107];
	public static Entity arrowEntity;
	public static byte arrowDirection;
	public static int arrowTimer;
	public static int[] pieceValues = new int[18];
	public static Entity[] pieces = new Entity[18];
	public static int[] pieceStates = new int[18];
	public static int[] markerStates = new int[3];
	public static int pieceCount;
	public static Entity[] ghosts = new Entity[3];
	public static int[][] ghostTargets = new int[3][3];
	public static int[] ghostStates = new int[3];
	public static Entity[] fruits = new Entity[3];
	public static int[] fruitValues = new int[4];
	public static int fruitTimer;
	public static int fruitIndex;
	public static int fruitCount;
	public static int[] effectFrames;
	public static Entity[] effects;
	public static int[] effectX;
	public static int[] effectY;
	public static int effectCount;
	public static boolean effectsActive;
	public static int particleCount;
	public static int[] particleX;
	public static int[] particleY;
	public static int[] particleLife;
	public static Entity[] particles;
	public static boolean particlesActive;
	public static int shakeX;
	public static int shakeY;
	public static int shakeTimer;
	public static int shakePower;
	public static Entity[] icons = new Entity[3];
	public static int iconIndex;
	public static int[] iconOffsets = new int[2];
	public static int iconX;
	public static int iconY;
	public static int[] iconFrames;
	public static int iconTimer;
	public static boolean bannerVisible;
	public static boolean bannerClosing;
	public static Entity banner;
	public static int bannerX;
	public static int bannerY;
	public static int bannerWidth;
	public static int bannerHeight;
	public static int bannerTimer;
	public static int bannerStep;
	public static int[] offsetX = new int[] { -4, 4, 0 };
	public static int[] offsetY = new int[] { 0, 0, 8 };
	public static int[] frameOffsets = new int[] {};
	public static short[] frameData = new short[] {};
	public static int[] clipX = new int[] {};
	public static int[] clipY = new int[] {};
	public static int[] clipWidth = new int[] {};
	public static int[] clipHeight = new int[] {};
	public static int[] bonusFrames = new int[] { 54, 55, 56, 57, 58, 59 };
	public static int[] walkFrames = new int[] { 46, 47, 48, 49, 50, 51, 52, 53 };
	public static Actor player;
	public static Effect primaryEffect;
	public static Effect secondaryEffect;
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
	public static Entity[] prizeEntities;
	public static Entity[] prizeShadows;
	public static int spinIndex;
	public static int spinSpeed;
	public static long spinStart;
	public static long spinEnd;
	public static boolean spinning;
	public static long spinTime;
	public static Entity wheel;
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
	public static Entity[] avatars = new Entity[3];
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
	public static short[] textIds;
	public static byte[] textBuffer;
	public static byte textStyle;
	public static Entity textBox;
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

		if ((cursorX & 2) == 2) {
			if ((mask & selectMask(16384, 16384)) != 0) {
				restartGame();
			}
			return;
		}

		// Digit keys build up a cheat code
		if (paused && mask >= 1 && mask <= 512) {
			cheatCode = cheatCode * 10;
			cheatCode += keyIndex(mask) - keyIndex(1);
			cheatCode = cheatCode % cheatModulus;
			switch (cheatCode) {
			case 12378912:
				cameraPhase |= 1;
				cheatCode = 0;
				break;
			case 79797979:
				cameraPhase |= 2;
				cheatCode = 0;
				break;
			}
		}

		pressedKeys |= mask;
		frameTime |= mask;
	}
	private static boolean hasCheatFlag(int flag) {
		return (cameraPhase & flag) != 0;
	}

	public final void keyReleased(int k) {
		releaseKey(k);
	}

	// Marks keys pressed again within 5 frames as double taps
	private static void debounceKeys() {
		for (int i = 0; i < currentState; i++) {
			long mask = (1L << i);
			if ((elapsedTime & mask) != 0) {
				if (frameCounter - timers[i] < 5) {
					doubleTappedKeys |= mask;
					timers[i] = 0;

				} else {
					timers[i] = frameCounter;
				}
			}
		}
	}

	private static void initKeys() {
		currentState = bandTable.length;
		timers = new long[currentState];
		paused = true;

		cheatModulus = 1;
		cameraPhase = 0;
		cheatCode = 0;
		for (int i = 0; i < 8; i++) {
			cheatModulus *= 10;
		}
	}

	private static void updateInput() {
		if (frameTime != 0 || System.currentTimeMillis() - keyHeld > 200) {
			repeatedKeys |= pressedKeys;
			keyHeld = System.currentTimeMillis();
		}

		if (pauseTimer > 0) {
			pauseTimer--;
			pressedKeys = 0;
			frameTime = 0;
			releasedKeys = 0;

			if (pauseTimer == 0) {
				resetInput();
			}
		}

	}
	private static void clearKeys() {
		elapsedTime = 0;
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
		frameTime = 0;
		elapsedTime = 0;
		releasedKeys = 0;
		pressedKeys = 0;
		repeatedKeys = 0;
		keyHeld = System.currentTimeMillis();
	}

	private static int keyIndex(long key) {
		for (int i = 0; i < bandTable.length; i++) {
			if ((1L << i) == key) {
				return i;
			}
		}

		return Integer.MIN_VALUE;
	}

	public static boolean isHeld(long normal, long ls) {
		if (screenMode == 1) {
			if ((elapsedTime & ls) != 0) {
				return true;
			}
		} else {
			if ((elapsedTime & normal) != 0) {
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

	public static boolean isChanged(long normal, long ls) {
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
		releasedKeys = pressedKeys = frameTime = elapsedTime = 0;
	}
	public GameCanvas() {
	}

	public GameCanvas(pacmanparty app, Display dis) {
		midlet = app;
		instance = this;
		ScreenManager.init();
		random = new Random();
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		cursor = screenWidth <= screenHeight ? 0 : 1;
		initKeys();
		initGame();
		tick();
		cursorX |= 4;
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

	public static boolean isLandscape() {
		return cursor == 0;
	}

	public final void paint(Graphics canvasGraphics) {
		if (ScreenManager.isExiting()) {
			return;
		}

		if (gameState == 1) {
			return;
		}

		if (ScreenManager.screenState != 0) {
			ScreenManager.paintScreen(canvasGraphics);
			return;
		}

		if ((cursorX & 2) == 2) {
			ScreenManager.paintPaused(canvasGraphics);
			return;
		}

		drawHud(canvasGraphics);
	}

	public final void run() {
		long time = 0;
		while ((cursorX & 1) == 1) {
			frameCounter++;

			try {
				if (ScreenManager.isExiting()) {
					exitGame();
					break;
				} else if ((cursorX & 2) == 2) {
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
			if (autoPauseDelay > 0 && (cursorX & 4) == 4) {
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

			elapsedTime = frameTime;
			frameTime = 0;

			debounceKeys();
			releasedKeys = 0;

			if (ScreenManager.screenState != 0)
				ScreenManager.updateScreen();
			else if ((cursorX & 2) != 2)
				updateGame(dt);

			clearKeys();

			if ((cursorX & 8) == 8) {
				while ((cursorX & 2) != 2) {
					try {
						Thread.sleep(1);
					} catch (Exception e) {
					}
				}
			}
			ScreenManager.flushState();

			if ((cursorX & 1) == 1) {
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

		if ((cursorX & 4) != 4 || !ScreenManager.canPause)
			return;

		if ((cursorX & 1) != 1 || (cursorX & 2) == 2 || (cursorX & 8) == 8)
			return;

		cursorX |= 2;
		ScreenManager.pauseMenu();
	}

	private static void restartGame() {
		if ((cursorX & 2) == 2) {
			resetInput();
			System.gc();
			ScreenManager.releaseMemory();
			System.gc();
			ScreenManager.reloadMemory();
			cursorX = 1;
			cursorX |= 4;
			tick();
			resetInput();
		}
	}

	public static void stopGame() {
		if ((cursorX & 1) == 1) {
			if (ScreenManager.saveOnExit) {
				ScreenManager.shutdown();
			}

			cursorX = 0;
		}
	}

	private static void initGame() {
		new GameMenu(instance);
	}

	public static void requestRepaint() {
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
			return scoreTable[b / 2];
		else if (b < 180) {
			b -= 90;
			return -scoreTable[(90 - b) / 2];
		} else if (b < 270) {
			b -= 180;
			return -scoreTable[b / 2];
		} else {
			b -= 270;
			return scoreTable[(90 - b) / 2];
		}
	}

	private static void resetFlags() {
		audioReady = false;
		coreReady = false;
		Toasts.toastTimer = -1;
		if ((cursorX & 4) == 4)
			cursorX ^= 4;
	}
}
