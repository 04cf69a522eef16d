import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Display;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Pausing, one start with the sound on: the pause menu on the board and in a minigame, the phone's
 * interruptions, a save that fails, destroyApp. Each method goes on from where the one before left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
	/**
	 * Track ids compared with the looping track that music() reports.
	 */
	private static final int BOARD_MUSIC = 32769, MINIGAME_0_MUSIC = 32770, MENU_MUSIC = 32768;

	@BeforeClass
	public static void startABoardGame() throws Exception {
		// Must be set before Phone.start so that the MIDI players find a line when they open;
		// otherwise getMixerInfo lists nothing.
		Speaker.pluggedIn = true;
		Phone.start("Cheat-UnlockMinigames: true");
		Phone.waitForMenu(1, 30000);
		Phone.press(Phone.DOWN); // sound on
		Phone.press(Phone.FIRE);
		Phone.waitForMode(40, 15000);
		Phone.open(Phone.KEY_5, 2);
		Phone.open(Phone.FIRE, 18);
		Phone.press(Phone.FIRE); // mode A: a new game
		Phone.waitForMode(80, 20000);
	}

	@Test
	public void a_onTheBoardResumeOptionsHelpComeBackAndRestartStartsAgain() throws Exception {
		Phone.waitFor("the board music", () -> music() == BOARD_MUSIC, 5000);
		// Captured so the test can show that pausing and resuming do not advance the turn.
		int turnState = GameCanvas.boardState; // the board's first message waits for fire
		Phone.open(Phone.RIGHT_SOFT, 17);
		assertEquals("the music stops", -1, music());
		Phone.press(Phone.FIRE); // Resume
		Phone.waitForMode(80, 5000);
		Phone.waitFor("the music again", () -> music() == BOARD_MUSIC, 5000);
		assertEquals(turnState, GameCanvas.boardState);
		Phone.open(Phone.RIGHT_SOFT, 17);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.open(Phone.FIRE, 3); // Options
		Phone.open(Phone.RIGHT_SOFT, 17);
		Phone.press(Phone.DOWN);
		Phone.open(Phone.FIRE, 4); // Help
		Phone.open(Phone.RIGHT_SOFT, 17);
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE); // Resume
		Phone.waitForMode(80, 5000);
		int start = GameCanvas.playerActors[0].getPosition();
		for (int i = 0; i < 60 && GameCanvas.playerActors[0].getPosition() == start; i++) {
			Phone.press(Phone.FIRE);
		}
		assertTrue("player 0 moved", GameCanvas.playerActors[0].getPosition() != start);
		Phone.open(Phone.RIGHT_SOFT, 17);
		Phone.press(Phone.DOWN);
		Phone.open(Phone.FIRE, 29); // Restart
		// Confirms with Yes, then waits through the loading mode 60 into the board, mode 80.
		Phone.yesThenLoad(60, 80);
		assertEquals("back on the first square", start, GameCanvas.playerActors[0].getPosition());
	}

	@Test
	public void b_pauseAppAndAStallShowThePausedScreenWithTheMusicSuspendedUntilFire() throws Exception {
		BoardTest.fireUntil("the turn's start, the HUD shown", () -> GameCanvas.boardState == 0);
		MIDletAccess host = MIDletBridge.getMIDletAccess(GameCanvas.midlet);
		host.pauseApp();
		// Bit 2 of runFlags marks the paused screen.
		assertTrue("paused screen", (GameCanvas.runFlags & 2) != 0);
		assertTrue("music suspended", (Boolean) musicField("paused"));
		// startApp alone does not resume: UP is ignored while paused, and only FIRE clears bit 2.
		host.startApp(); // the window comes back: the game stays paused
		Phone.press(Phone.UP);
		assertTrue((GameCanvas.runFlags & 2) != 0);
		Phone.press(Phone.FIRE);
		assertFalse((GameCanvas.runFlags & 2) != 0);
		Phone.waitFor("the music again", () -> music() == BOARD_MUSIC, 5000);
		assertEquals("the HUD band is drawn again", 5451520, Phone.screen()[GameCanvas.screenWidth * 2 + 1]);

		// the phone's event thread is held up longer than the idle timeout: the frame loop waits for its paint
		Display.getDisplay(GameCanvas.midlet).callSerially(() -> Phone.sleep(GameCanvas.autoPauseDelay + 500));
		// The callSerially task blocks the event thread for autoPauseDelay plus 500 ms, so the
		// frame loop's wait for its paint outlasts the timeout and the game pauses itself.
		Phone.waitFor("the paused screen", () -> (GameCanvas.runFlags & 2) != 0, GameCanvas.autoPauseDelay + 5000);
		assertTrue((Boolean) musicField("paused"));
		Phone.press(Phone.FIRE);
		assertFalse((GameCanvas.runFlags & 2) != 0);
		assertEquals(80, GameCanvas.gameMode);
	}

	@Test
	public void c_quitAsksThenSavesAndReturnsToTheModeMenu() throws Exception {
		Phone.quitToTheModeMenu(20);
		assertTrue("a game to continue, read back from its record", GameCanvas.hasModeAGame());
		// Record 3 holds the saved game that hasModeAGame reads back.
		assertTrue(Phone.record(3).length > 0);
		Phone.waitFor("the menu music", () -> music() == MENU_MUSIC, 5000);
	}

	@Test
	public void d_inAMinigameResumeGoesOnWithItsMusicAndRestartLoadsItAgain() throws Exception {
		Phone.open(Phone.RIGHT_SOFT, 18);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.open(Phone.FIRE, 19); // free play
		Phone.press(Phone.FIRE); // minigame 0
		Phone.waitForMode(90, 20000);
		Phone.waitFor("its music", () -> music() == MINIGAME_0_MUSIC, 5000);
		int state = GameCanvas.minigamePhase;
		Phone.open(Phone.RIGHT_SOFT, 17);
		assertEquals(-1, music());
		Phone.press(Phone.FIRE); // Resume
		Phone.waitForMode(90, 5000);
		assertEquals(state, GameCanvas.minigamePhase);
		Phone.waitFor("the music again", () -> music() == MINIGAME_0_MUSIC, 5000);
		Phone.open(Phone.RIGHT_SOFT, 17);
		Phone.press(Phone.DOWN);
		Phone.open(Phone.FIRE, 28); // Restart
		// The minigame restarts through mode 70 before it plays again in mode 90.
		Phone.yesThenLoad(70, 90);
	}

	@Test
	public void e_aSaveThatFailsShowsItsScreenUntilFire() throws Exception {
		// Fills the record store so the next write fails.
		Phone.fillRecordStore();
		Phone.open(Phone.RIGHT_SOFT, 17);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.open(Phone.FIRE, 3); // Options
		Phone.open(Phone.FIRE, 1); // Sound
		Phone.press(Phone.FIRE); // saves the choice
		assertTrue("saving-failed screen", GameLogic.recordState != 0);
		int menu = GameScreen.currentMenu;
		Phone.press(Phone.DOWN);
		assertTrue(GameLogic.recordState != 0);
		Phone.press(Phone.FIRE);
		assertEquals(0, GameLogic.recordState);
		// The menu is unchanged, so the FIRE that closed the failure screen was not also passed to
		// the menu.
		assertEquals("the fire went to the screen, not the menu", menu, GameScreen.currentMenu);
		Phone.waitForMode(50, 5000);
		Phone.open(Phone.RIGHT_SOFT, 17);
	}

	@Test
	public void f_destroyAppEndsTheLoop() throws Exception {
		MIDletBridge.getMIDletAccess(GameCanvas.midlet).destroyApp(true);
		assertEquals(0, GameCanvas.runFlags);
		// With runFlags 0 the loop no longer runs, so frameCounter stays the same over 500 ms.
		long frame = GameCanvas.frameCounter;
		Phone.sleep(500);
		assertEquals(frame, GameCanvas.frameCounter);
	}

	/** The looping track the music worker holds (GameLogic keeps it private), -1 when it is stopped. */
	private static int music() {
		// A loopCount of 0 means nothing is looping, whatever musicId still holds.
		return (Integer) musicField("loopCount") != 0 ? (Integer) musicField("musicId") : -1;
	}

	private static Object musicField(String name) {
		try {
			Field field = GameLogic.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(null);
		} catch (Exception e) {
			// Any reflection failure, such as a renamed field, fails the test.
			throw new AssertionError(e);
		}
	}

	/**
	 * A silent sound card (src/test/resources/META-INF/services), so that MicroEmulator's MIDI
	 * players open and play in real time; it offers no line unless a test plugs it in.
	 */
	public static final class Speaker extends MixerProvider implements InvocationHandler {
		static volatile boolean pluggedIn;
		/**
		 * Mixer.Info's constructor is protected, so an empty anonymous subclass builds it.
		 */
		private static final Mixer.Info INFO = new Mixer.Info("speaker", "tests", "silent", "1") {
		};
		private static final AudioFormat FORMAT = new AudioFormat(44100f, 16, 2, true, false);
		private static final DataLine.Info LINE = new DataLine.Info(SourceDataLine.class, FORMAT);

		public Mixer.Info[] getMixerInfo() {
			// When not plugged in, no mixer is listed at all.
			return pluggedIn ? new Mixer.Info[] { INFO } : new Mixer.Info[0];
		}

		public Mixer getMixer(Mixer.Info info) {
			// Each call returns a new proxy that uses this same handler, so the mixer and the
			// lines it hands out share invoke.
			return (Mixer) Proxy.newProxyInstance(Speaker.class.getClassLoader(), new Class[] { Mixer.class }, this);
		}

		/** Answers for the mixer and its lines alike: lines take what they are given in real time. */
		public Object invoke(Object proxy, Method method, Object[] args) throws InterruptedException {
			String name = method.getName();
			Class<?> type = method.getReturnType();
			if (name.equals("getLine")) {
				return Proxy.newProxyInstance(Speaker.class.getClassLoader(), new Class[] { SourceDataLine.class }, this);
			} else if (name.equals("write")) {
				// 44100 frames of 4 bytes make 176400 bytes a second, about 176 bytes a
				// millisecond; a 17600-byte write sleeps 100 ms. The byte count it returns reports
				// the whole write as taken.
				Thread.sleep((Integer) args[2] / 176); // 44100 frames of 4 bytes a second
				return args[2];
			} else if (name.equals("isLineSupported")) {
				// True when the requested line class is SourceDataLine or one of its supertypes,
				// such as DataLine or Line.
				return ((Line.Info) args[0]).getLineClass().isAssignableFrom(SourceDataLine.class);
			} else if (name.equals("equals")) {
				// Proxies are equal only to themselves.
				return proxy == args[0];
			} else if (type.isArray()) {
				// getSourceLineInfo offers the one line; every other array getter answers an empty
				// array of its component type.
				return name.equals("getSourceLineInfo") ? new Line.Info[] { LINE } : java.lang.reflect.Array.newInstance(type.getComponentType(), 0);
			} else if (type == Mixer.Info.class) {
				return INFO;
			} else if (type == AudioFormat.class) {
				return FORMAT;
			} else if (type == Line.Info.class) {
				return LINE;
			} else if (type == boolean.class) {
				// Only isOpen, isActive and isRunning answer true; every other boolean method
				// answers false.
				return name.equals("isOpen") || name.equals("isActive") || name.equals("isRunning");
			} else if (type == int.class) {
				// getMaxLines answers -1, which Java Sound reads as not specified; every other int
				// getter answers 44100.
				return name.equals("getMaxLines") ? -1 : 44100;
			} else if (type == long.class) {
				return 0L;
			} else if (type == float.class) {
				return 0f;
			}
			// Void methods and any other return type fall through to null.
			return null;
		}
	}
}
