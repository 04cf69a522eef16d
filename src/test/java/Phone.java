import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/**
 * Test helper: starts the MIDlet in MicroEmulator's headless launcher inside the test JVM
 * (one start per JVM: the game keeps its state in statics) and presses the phone's keys.
 */
final class Phone {
	static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	static final int KEY_5 = '5', STAR = '*';

	/** MicroEmulator's record store: "memory", or "file" (kept under user.home/.microemulator). */
	static String rms = "memory";

	private Phone() {
	}

	/** Starts the MIDlet with the game's JAD plus the given extra "Name: value" lines. */
	static void start(String... extraJadLines) throws IOException {
		File jad = File.createTempFile("game", ".jad");
		jad.deleteOnExit();
		FileWriter out = new FileWriter(jad);
		InputStream base = Phone.class.getResourceAsStream("/game.jad");
		Scanner scanner = new Scanner(base, "UTF-8").useDelimiter("\\A");
		out.write(scanner.next());
		for (String line : extraJadLines) {
			out.write(line + "\n");
		}
		out.close();
		System.setProperty("java.awt.headless", "true");
		final String[] args = { "--rms", rms, "--appclassloader", "system", "pacmanparty",
				"--propertiesjad", jad.getAbsolutePath() };
		Thread host = new Thread(new Runnable() {
			public void run() {
				Headless.main(args);
			}
		}, "microemulator");
		host.setDaemon(true);
		host.start();
		waitFor("the canvas", new Condition() {
			public boolean holds() {
				return GameCanvas.instance != null && GameCanvas.instance.isShown();
			}
		}, 20000);
	}

	interface Condition {
		boolean holds();
	}

	static void waitFor(String what, Condition condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + " (gameMode " + GameCanvas.gameMode
						+ ", menu " + GameScreen.currentMenu + ")");
			}
			sleep(20);
		}
	}

	static void waitForMode(final int mode, long millis) {
		waitFor("gameMode " + mode, new Condition() {
			public boolean holds() {
				return GameCanvas.gameMode == mode;
			}
		}, millis);
	}

	static void waitForMenu(final int menu, long millis) {
		waitFor("menu " + menu, new Condition() {
			public boolean holds() {
				return GameScreen.currentMenu == menu;
			}
		}, millis);
	}

	/** Presses a key that opens the given menu, and waits until its menu change (gameMode 55) is over. */
	static void open(int keyCode, int menu) {
		press(keyCode);
		waitForMenu(menu, 5000);
		sleep(100);
		waitForMode(50, 5000);
	}

	/** The bytes of the game's record slot (read through GameLogic.readRecord); empty when empty. */
	static byte[] record(int slot) {
		InputStream in = GameLogic.readRecord(slot);
		byte[] data = new byte[0];
		try {
			data = new byte[in.available()];
			in.read(data);
		} catch (Exception e) {
		}
		return data;
	}

	/** From now on the phone's record store has no room left: every record write fails. */
	static void fillRecordStore() {
		((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(new MemoryRecordStoreManager() {
			public int getSizeAvailable(RecordStoreImpl store) {
				return 0;
			}
		});
	}

	/** The phone's screen as last painted: 0xRRGGBB per pixel, row by row, GameCanvas.screenWidth a row. */
	static int[] screen() {
		MutableImage display = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		int[] rgb = new int[display.getWidth() * display.getHeight()];
		display.getRGB(rgb, 0, display.getWidth(), 0, 0, display.getWidth(), display.getHeight());
		for (int i = 0; i < rgb.length; i++) {
			rgb[i] &= 0xffffff;
		}
		return rgb;
	}

	/** Answers the sound prompt (keeping the cursor's choice), leaves the title with 5 and waits for the main menu. */
	static void toMainMenu() {
		waitForMenu(1, 30000);
		press(FIRE);
		waitForMode(40, 15000);
		open(KEY_5, 2);
	}

	/** From the board or a minigame: pause menu, Quit, Yes, then waits for the given play menu. */
	static void quitToTheModeMenu(int menu) {
		open(RIGHT_SOFT, 17);
		for (int i = 0; i < 4; i++) {
			press(DOWN);
		}
		open(FIRE, 16); // Quit
		press(UP); // Yes
		open(FIRE, menu);
	}

	/** On a yes/no menu: Yes, then waits for the loading mode and the mode it loads. */
	static void yesThenLoad(int loading, int loaded) {
		press(UP);
		press(FIRE);
		waitForMode(loading, 5000);
		waitForMode(loaded, 20000);
	}

	/** Presses and releases a key, leaving the frame loop time to read it. */
	static void press(int keyCode) {
		GameCanvas.instance.keyPressed(keyCode);
		sleep(150);
		GameCanvas.instance.keyReleased(keyCode);
		sleep(150);
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
