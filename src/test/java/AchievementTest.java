import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Achievements, stats and minigame unlocks over two starts in one file record store: the first (a
 * child JVM) wins the first minigame of a party game, the second reads it all back and uses the cheats.
 */
public class AchievementTest {
	private static final int FIRST_MINIGAME_WON = 2; // achievement 2: stat 1 (minigames won) reaches 1
	private static final int STATES = 18 * 2; // record slot 2: 18 stats (shorts), then 29 achievement states

	/** The first start: Cheat-WinMinigame makes '9' win, the cheat moves bring the players to a minigame. */
	public static void main(String[] args) {
		try {
			Phone.rms = "file";
			Phone.start("Cheat-WinMinigame: 0", "Cheat-Player0MoveXSquares: 3", "Cheat-Player1MoveXSquares: 3",
					"Cheat-Player2MoveXSquares: 3");
			toTheMainMenu("");
			Phone.open(Phone.FIRE, 18);
			Phone.press(Phone.FIRE); // mode A: a new game
			Phone.waitForMode(80, 20000);
			for (int i = 0; i < 200 && GameCanvas.gameMode != 90; i++) {
				Phone.press(Phone.FIRE);
			}
			int minigame = GameCanvas.minigameId;
			assertTrue("points player 0 gained on the board", GameCanvas.achievementStats[8] > 0);
			for (int i = 0; i < 200 && GameCanvas.shownAchievement == -1; i++) {
				Phone.press(GameCanvas.minigamePhase == 4 ? '9' : Phone.FIRE); // '9' wins while it plays
			}
			assertEquals("its popup", FIRST_MINIGAME_WON, GameCanvas.shownAchievement);
			assertEquals("minigames won", 1, GameCanvas.achievementStats[1]);
			assertEquals("saved as reached", 1, Phone.record(2)[STATES + FIRST_MINIGAME_WON]);
			for (int i = 0; i < 50 && GameCanvas.shownAchievement != -1; i++) {
				Phone.press(Phone.KEY_5);
			}
			assertEquals(2, Phone.record(2)[STATES + FIRST_MINIGAME_WON]);
			Phone.waitForMode(80, 20000); // the board again: its load saves the unlock

			Phone.quitToTheModeMenu(20);
			Phone.open(Phone.RIGHT_SOFT, 18);
			Phone.press(Phone.DOWN);
			Phone.press(Phone.DOWN);
			Phone.open(Phone.FIRE, 19); // free play: only the minigame met is open
			int other = minigame == 0 ? 1 : 0;
			move(0, other);
			Phone.press(Phone.FIRE);
			Phone.sleep(500);
			assertEquals(50, GameCanvas.gameMode);
			move(other, minigame);
			Phone.press(Phone.FIRE);
			Phone.waitForMode(70, 5000);
			System.exit(0);
		} catch (Throwable t) {
			t.printStackTrace();
			System.exit(1);
		}
	}

	@Test
	public void anAchievementAndAnUnlockEarnedInPlayAreReadBackThenTheCheatsOpenEverything() throws Exception {
		String home = Files.createTempDirectory("home").toString();
		Process first = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
				"-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "AchievementTest").inheritIO().start();
		assertTrue("the first start ends", first.waitFor(3, TimeUnit.MINUTES));
		assertEquals(0, first.exitValue());
		System.setProperty("user.home", home);
		Phone.rms = "file";
		Phone.start("Cheat-UnlockAchievements: true");
		Phone.waitForMenu(1, 30000);
		assertEquals(2, GameCanvas.achievementStates[FIRST_MINIGAME_WON]);
		assertEquals(1, GameCanvas.achievementStats[1]);
		int unlocked = GameCanvas.unlockedItems;
		assertEquals("the minigame met", 1, Integer.bitCount(unlocked));

		toTheMainMenu("12378912"); // the digit code, typed on the title
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.open(Phone.FIRE, 13); // Achievements
		Phone.open(Phone.RIGHT_SOFT, 2);
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		Phone.open(Phone.FIRE, 18); // its cursor on free play, the mode played last
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		Phone.open(Phone.FIRE, 20); // mode A
		Phone.press(Phone.FIRE); // Continue
		Phone.waitForMode(80, 20000);
		Phone.press('9'); // Cheat-UnlockAchievements: '9' on the board shows every popup in turn
		for (int i = 0; i < 29; i++) {
			assertEquals(i, GameCanvas.shownAchievement);
			Phone.press(Phone.FIRE);
		}
		assertEquals(-1, GameCanvas.shownAchievement);
		byte[] all = new byte[29];
		Arrays.fill(all, (byte) 2);
		assertArrayEquals(all, Arrays.copyOfRange(Phone.record(2), STATES, STATES + 29));

		Phone.quitToTheModeMenu(20);
		Phone.open(Phone.RIGHT_SOFT, 18);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.open(Phone.FIRE, 19);
		move(0, Integer.numberOfTrailingZeros(unlocked) == 3 ? 2 : 3); // a minigame never met
		Phone.press(Phone.FIRE);
		Phone.waitForMode(70, 5000);
		assertEquals(unlocked, GameCanvas.unlockedItems);
	}

	private static void toTheMainMenu(String digits) {
		Phone.waitForMenu(1, 30000);
		Phone.press(Phone.FIRE);
		Phone.waitForMode(40, 15000);
		for (char digit : digits.toCharArray()) {
			Phone.press(digit);
		}
		Phone.open(Phone.KEY_5, 2);
	}

	/** Moves the cursor of the minigame list (menu 19) from one minigame's row to another's. */
	private static void move(int from, int to) {
		for (int i = from; i != to; i += from < to ? 1 : -1) {
			Phone.press(from < to ? Phone.DOWN : Phone.UP);
		}
	}
}
