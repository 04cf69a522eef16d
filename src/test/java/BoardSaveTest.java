import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The saved game, one start: a mode A game (player 0 lands on the choice square 7 of board 0), left
 * through the pause menu, a mode B game in between, then Continue and New. Each method goes on from
 * where the one before left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BoardSaveTest {
	private static int[] saved;

	@BeforeClass
	public static void startToTheMainMenu() throws Exception {
		Phone.start("Cheat-Player0MoveXSquares: 7", "Cheat-Player1MoveXSquares: 1", "Cheat-Player2MoveXSquares: 2");
		Phone.toMainMenu();
	}

	@Test
	public void a_theRouletteOfAChoiceSquareMovesPlayer0On() {
		Phone.open(Phone.FIRE, 18);
		Phone.press(Phone.FIRE); // mode A
		Phone.waitForMode(80, 20000);
		BoardTest.fireUntil("the turn's start", () -> GameCanvas.boardState == 0); // intro and tutorial
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		BoardTest.fireUntil("the roulette", () -> GameCanvas.boardState == 10); // closes the first-time hint
		assertEquals(7, BoardTest.positions()[0]);
		Phone.waitFor("the roulette's stop", () -> GameCanvas.boardState == 11, 5000);
		BoardTest.fireUntil("the next turn", () -> GameCanvas.boardState == 0);
		saved = BoardTest.positions();
		assertTrue("moved by the roulette's roll", saved[0] != 7);
		assertEquals(1, saved[1]);
		assertEquals(2, saved[2]);
	}

	@Test
	public void b_aModeBGameInBetween() {
		Phone.quitToTheModeMenu(20);
		Phone.open(Phone.RIGHT_SOFT, 18);
		Phone.press(Phone.DOWN);
		Phone.open(Phone.FIRE, 23); // mode B: no saved game of its own
		Phone.press(Phone.FIRE);
		Phone.waitForMode(80, 20000);
		assertArrayEquals(new int[] { 0, 0, 0 }, BoardTest.positions());
		Phone.quitToTheModeMenu(21);
	}

	@Test
	public void c_continueRestoresTheModeAGame() {
		Phone.open(Phone.RIGHT_SOFT, 18);
		Phone.press(Phone.UP);
		Phone.open(Phone.FIRE, 20);
		Phone.press(Phone.FIRE); // Continue
		Phone.waitForMode(60, 5000);
		Phone.waitForMode(80, 20000);
		assertArrayEquals(saved, BoardTest.positions());
		assertEquals(0, GameCanvas.boardState);
	}

	@Test
	public void d_newOverTheSavedGameAsksFirst() {
		Phone.quitToTheModeMenu(20);
		Phone.press(Phone.DOWN);
		Phone.open(Phone.FIRE, 24); // New
		Phone.yesThenLoad(60, 80);
		assertArrayEquals(new int[] { 0, 0, 0 }, BoardTest.positions());
		assertEquals("the intro again", 12, GameCanvas.boardState);
	}
}
