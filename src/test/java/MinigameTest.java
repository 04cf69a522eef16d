import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The four minigames, one start: each from free play (menu 19) through its demo, instructions,
 * countdown, play, results and back to the list; then one met in a party game. '9' wins at once
 * (Cheat-WinMinigame). Each method goes on from where the one before left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MinigameTest {
	@BeforeClass
	public static void toFreePlay() throws Exception {
		Phone.start("Cheat-UnlockMinigames: true", "Cheat-WinMinigame: 1", "Cheat-Player0MoveXSquares: 3",
				"Cheat-Player1MoveXSquares: 3", "Cheat-Player2MoveXSquares: 3");
		Phone.toMainMenu();
		Phone.open(Phone.FIRE, 18);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.open(Phone.FIRE, 19); // Free play
	}

	@Test
	public void a_platformJumpIsPaintedAndNineWinsThenTheListIsPaintedAgain() throws Exception {
		toPlay();
		assertTrue("the playfield", share(0x2242AB) > 0.3);
		Phone.press('9');
		phase(5, 2000);
		assertEquals(0, GameCanvas.order[0]);
		backToTheList();
		share(0); // the menu paints: the soft keys' sheet 13 is there again after the playfield's
	}

	@Test
	public void b_dodgeTheMarkerSweepsTheIdlePlayerOff() throws Exception {
		Phone.press(Phone.DOWN);
		toPlay();
		assertTrue("the field", share(0x00CAC1) > 0.3);
		phase(5, 20000); // no key: the charging marker sweeps the player off, and the game ends
		assertTrue("the player is not first", GameCanvas.order[0] != 0);
		backToTheList();
	}

	@Test
	public void c_paintTerritoryInThreeColoursAndThePowerUpKey() throws Exception {
		Phone.press(Phone.DOWN);
		toPlay();
		Phone.sleep(1500);
		boolean[] seen = new boolean[256];
		int colours = 0;
		for (byte cell : UnitActor.mapData) {
			if (cell != 0 && !seen[cell & 0xFF]) {
				seen[cell & 0xFF] = true;
				colours++;
			}
		}
		assertEquals("each player paints its own colour", 3, colours);
		assertTrue(GameCanvas.hasPowerUp(0));
		Phone.press('0');
		assertFalse("the power-up is spent", GameCanvas.hasPowerUp(0));
		Phone.press('9');
		backToTheList();
	}

	@Test
	public void d_wheelPlayersSitAroundItAndTheTimerRuns() throws Exception {
		Phone.press(Phone.DOWN);
		toPlay();
		assertTrue("the wheel's backdrop", share(0x004E6F) > 0.3);
		UnitActor[] players = GameCanvas.spriteList;
		assertTrue("player 0 at 270 degrees: left", players[0].getX() < BonusGame.pivotX);
		assertTrue("player 2 at 30 degrees: right and above",
				players[2].getX() > BonusGame.pivotX && players[2].getY() < BonusGame.pivotY);
		double across = Math.hypot(BonusGame.sectorX[0] - BonusGame.sectorX[4],
				BonusGame.sectorY[0] - BonusGame.sectorY[4]);
		assertTrue("opposite sectors apart", across > 2 * GameCanvas.sprites[17].getFrameWidth(5, 0));
		Phone.sleep(1000);
		assertTrue("the timer runs", GameCanvas.timeLeft < 45000);
		Phone.press('9');
		backToTheList();
	}

	@Test
	public void e_inAPartyGameTheWinnerGetsTenTheSecondFiveThenTheBoard() throws Exception {
		Phone.open(Phone.RIGHT_SOFT, 18);
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE); // mode A: a new game
		Phone.waitForMode(80, 20000);
		for (int i = 0; i < 200 && GameCanvas.minigamePhase != 4; i++) {
			Phone.press(Phone.FIRE);
		}
		int score0 = GameCanvas.playerActors[0].getScore(), score1 = GameCanvas.playerActors[1].getScore();
		Phone.press('9');
		phase(5, 2000);
		assertEquals(score0 + 10, GameCanvas.playerActors[0].getScore());
		assertEquals(score1 + 5, GameCanvas.playerActors[1].getScore());
		assertTrue("the results show them", GameCanvas.showCounts);
		for (int i = 0; i < 20 && GameCanvas.gameMode == 90; i++) {
			Phone.press(Phone.FIRE);
		}
		Phone.waitForMode(80, 20000);
	}

	/** Starts the minigame on the list's cursor row: its demo, its instructions, the countdown, play. */
	private static void toPlay() {
		Phone.press(Phone.FIRE);
		Phone.waitForMode(90, 10000);
		assertEquals("the demo before the first play", 1, GameCanvas.minigamePhase);
		phase(2, 10000); // the instructions: fire once their panel has opened
		for (int i = 0; i < 5 && GameCanvas.minigamePhase == 2; i++) {
			Phone.press(Phone.FIRE);
		}
		assertEquals("the countdown", 3, GameCanvas.minigamePhase);
		phase(4, 6000);
	}

	/** From the results (and the achievement popups) back to the list. */
	private static void backToTheList() {
		phase(5, 2000);
		for (int i = 0; i < 20 && GameCanvas.gameMode == 90; i++) {
			Phone.press(Phone.FIRE);
		}
		Phone.waitForMode(50, 10000);
		assertEquals(19, GameScreen.currentMenu);
	}

	private static void phase(final int phase, long millis) {
		Phone.waitFor("phase " + phase, new Phone.Condition() {
			public boolean holds() {
				return GameCanvas.minigamePhase == phase;
			}
		}, millis);
	}

	/** Paints the canvas into an image as the phone does; the share of its pixels in the colour. */
	private static double share(int rgb) {
		int width = GameCanvas.screenWidth, height = GameCanvas.screenHeight;
		Image image = Image.createImage(width, height);
		GameCanvas.instance.paint(image.getGraphics());
		int[] pixels = new int[width * height];
		image.getRGB(pixels, 0, width, 0, 0, width, height);
		int count = 0;
		for (int pixel : pixels) {
			if ((pixel & 0xFFFFFF) == rgb) {
				count++;
			}
		}
		return count / (double) pixels.length;
	}
}
