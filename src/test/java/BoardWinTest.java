import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Mode B on board 0 (62 squares, 2 of them free), one start: player 0 walks 60 squares a turn, so it
 * goes round the board and lands exactly on the start square; players 1 and 2 land on the choice
 * squares 7 and 27. Each method goes on from where the one before left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BoardWinTest {
	/** The longest time a speech bubble (a piece's remark, about 1 step in 20) stayed on the board. */
	private static volatile long longestBubble;

	@BeforeClass
	public static void startToTheMainMenu() throws Exception {
		Phone.start("Cheat-Player0MoveXSquares: 60", "Cheat-Player1MoveXSquares: 7", "Cheat-Player2MoveXSquares: 27",
				"Cheat-StartCookies: 399", "Cheat-StartPCookies: 49");
		Phone.toMainMenu();
	}

	/**
	 * Holds fire (the pieces walk twice as fast) until the condition holds; a new press closes each popup
	 * and each message a piece waits on.
	 */
	static void holdFireUntil(String what, Phone.Condition condition) {
		GameCanvas.instance.keyPressed(Phone.FIRE);
		long end = System.currentTimeMillis() + 40000;
		while (!condition.holds() && System.currentTimeMillis() < end) {
			int unit = GameCanvas.activeUnit;
			if (GameCanvas.shownAchievement != -1 || unit < 3 && player(unit).state == 8) {
				GameCanvas.instance.keyReleased(Phone.FIRE);
				Phone.sleep(150);
				GameCanvas.instance.keyPressed(Phone.FIRE);
			}
			Phone.sleep(150);
		}
		GameCanvas.instance.keyReleased(Phone.FIRE);
		Phone.waitFor(what, condition, 100);
	}

	static UnitActor player(int i) {
		return GameCanvas.playerActors[i];
	}

	@Test
	public void a_playModeBStartsANewGameOnTheBoardChosen() {
		Phone.open(Phone.FIRE, 18);
		Phone.press(Phone.DOWN);
		Phone.open(Phone.FIRE, 23); // mode B, no saved game: the board list
		Phone.press(Phone.FIRE);
		Phone.waitForMode(80, 20000);
		BoardTest.closePopupsUntil("the board", () -> true); // the cheat stats may unlock an achievement
		assertEquals(0, GameCanvas.currentLevel);
		assertEquals("no intro in mode B", 0, GameCanvas.boardState);
	}

	@Test
	public void b_aLapPassesTheFreeSquaresPaysOutAtTheStartAndTheChoiceSquaresAct() {
		Thread bubbles = new Thread(() -> {
			for (long since = 0;; Phone.sleep(20)) {
				long now = System.currentTimeMillis();
				since = GameCanvas.speechTextId == -1 ? 0 : since == 0 ? now : since;
				longestBubble = Math.max(longestBubble, since == 0 ? 0 : now - since);
			}
		});
		bubbles.setDaemon(true);
		bubbles.start();
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the walk", () -> GameCanvas.boardState == 2, 10000);
		holdFireUntil("the start square's message", () -> player(0).state == 8);
		assertEquals(0, player(0).getPosition());
		assertEquals("62 squares walked for 60 steps", 62, player(0).getDistance());
		assertEquals("a token for landing on the start square", 2, player(0).getTokens());
		assertEquals(102, GameCanvas.shownLabel);
		assertEquals("Cheat-StartCookies: 399 + player 0's gains", 399 + player(0).getScore() - 10, GameCanvas.achievementStats[8]);
		assertEquals("Cheat-StartPCookies: 49 + player 0's token", 50, GameCanvas.achievementStats[9]);
		holdFireUntil("the next turn", () -> GameCanvas.boardState == 0);
		assertTrue("the roulette of square 7 moved player 1 on", player(1).getPosition() != 7);
	}

	@Test
	public void c_reaching400WinsThenTheResultsThenTheMainMenu() {
		BoardTest.closePopupsUntil("the turn's start", () -> GameCanvas.boardState == 0);
		player(0).setAttr(1, 395); // a short cut to a score near the end, passed on the next lap
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the walk", () -> GameCanvas.boardState == 2, 10000);
		holdFireUntil("the end of the game", () -> GameCanvas.boardState == 6 && GameCanvas.shownAchievement == -1);
		assertEquals(0, GameCanvas.winnerIndex);
		assertTrue("the speech bubbles of some 150 steps show for a second", longestBubble > 500);
		assertEquals(44, GameCanvas.shownLabel);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForMenu(25, 10000);
		assertEquals("the winner on the podium", 0, GameCanvas.playerOrder[0]);
		Phone.waitForMode(50, 5000);
		Phone.open(Phone.FIRE, 2);
		assertTrue("the game is over: nothing to continue", !GameCanvas.hasModeBGame());
	}
}
