import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The party board game in mode A, one start: every player moves 3 squares a turn (board 0: cookies on
 * squares 1 and 2, a castle on 3), so all three meet on the castle. Each method goes on from where the
 * one before left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BoardTest {
	private static int[] board;

	@BeforeClass
	public static void startToTheMainMenu() throws Exception {
		Phone.start("Cheat-Player0MoveXSquares: 3", "Cheat-Player1MoveXSquares: 3", "Cheat-Player2MoveXSquares: 3",
				"Cheat-WinMinigame: 1");
		Phone.toMainMenu();
	}

	/** Presses fire until the condition holds (a press the game ignores, e.g. while the camera moves, is repeated). */
	static void fireUntil(String what, Phone.Condition condition) {
		for (int i = 0; i < 100 && !condition.holds(); i++) {
			Phone.press(Phone.FIRE);
		}
		Phone.waitFor(what, condition, 100);
	}

	/** Closes the achievement popups that take the keys (fire) once the condition holds or a popup shows. */
	static void closePopupsUntil(String what, Phone.Condition condition) {
		Phone.waitFor(what, () -> condition.holds() || GameCanvas.shownAchievement != -1, 15000);
		for (int i = 0; i < 30 && GameCanvas.shownAchievement != -1; i++) {
			Phone.press(Phone.FIRE);
			Phone.waitFor(what, () -> condition.holds() || GameCanvas.shownAchievement != -1, 15000);
		}
		Phone.waitFor(what, condition, 100);
	}

	static int[] positions() {
		int[] p = new int[3];
		for (int i = 0; i < 3; i++) {
			p[i] = GameCanvas.playerActors[i].getPosition();
		}
		return p;
	}

	static int score(int player) {
		return GameCanvas.playerActors[player].getScore();
	}

	@Test
	public void a_playModeAStartsANewGameOnTheFirstBoardWithItsIntro() {
		Phone.open(Phone.FIRE, 18);
		Phone.press(Phone.FIRE); // mode A
		Phone.waitForMode(60, 5000);
		Phone.waitForMode(80, 20000);
		assertEquals(0, GameCanvas.currentLevel);
		assertEquals("the intro messages", 12, GameCanvas.boardState);
		fireUntil("the turn's start", () -> GameCanvas.boardState == 0); // intro, then the first-game tutorial
		assertArrayEquals(new int[] { 0, 0, 0 }, positions());
		assertEquals(10, score(0));
		Phone.waitFor("the camera on player 0", () -> !GameCanvas.isCameraMoving(), 5000);
		Phone.sleep(300);
		board = Phone.screen();
		int camera = GameCanvas.cameraX;
		GameCanvas.instance.keyPressed(Phone.RIGHT); // the arrows look around
		Phone.sleep(300);
		GameCanvas.instance.keyReleased(Phone.RIGHT);
		assertTrue(GameCanvas.cameraX > camera);
	}

	@Test
	public void b_aTurnRollsTheReelsMovesEachPlayerAndCountsTheCookiesPassed() {
		Phone.press(Phone.FIRE);
		assertEquals("the reels spin", 1, GameCanvas.boardState);
		Phone.sleep(300);
		// the camera is back on player 0 (a_ left it looking around), the slot machine is drawn over the board
		int corner = (GameCanvas.slotY + GameCanvas.slotHeight - 3) * GameCanvas.screenWidth + GameCanvas.slotX + 3;
		assertTrue("the slot machine's frame shows", Phone.screen()[corner] != board[corner]);
		Phone.press(Phone.FIRE); // stops player 0's reel; the others stop on their own
		int[] lowest = new int[2];
		Phone.waitFor("player 0 on the castle, its first-time hint", () -> {
			lowest[0] = Math.min(lowest[0], GameCanvas.cameraX);
			lowest[1] = Math.min(lowest[1], GameCanvas.cameraY);
			return GameCanvas.boardState == 14;
		}, 20000);
		assertTrue("the camera follows player 0 within the board", lowest[0] >= 0 && lowest[1] >= 0);
		// the others walk; fire closes the first-time hints (castle, meeting)
		fireUntil("the minigame choice", () -> GameCanvas.boardState == 3);
		assertArrayEquals(new int[] { 3, 3, 3 }, positions());
		assertEquals("10 + the cookies of squares 1 and 2", 12, score(0));
	}

	@Test
	public void c_playersWhoMeetPlayAMinigameThenTheBoardResumesAndTheWinnerBuysTheCastle() {
		Phone.press(Phone.FIRE);
		Phone.waitForMode(70, 5000);
		Phone.waitForMode(90, 20000);
		Phone.press('9'); // Cheat-WinMinigame: player 0 wins at once
		fireUntil("the board", () -> GameCanvas.gameMode == 60);
		Phone.waitForMode(80, 20000);
		assertArrayEquals("the board as it was", new int[] { 3, 3, 3 }, positions());
		assertEquals("+10 for the winner", 22, score(0));
		assertEquals("+5 for the second", 17, score(1));
		fireUntil("the castle offer", () -> GameCanvas.boardState == 15);
		Phone.press(Phone.FIRE); // yes
		closePopupsUntil("the turn's start", () -> GameCanvas.boardState == 0);
		assertEquals(0, GameCanvas.squareBoxes[3].getOwner());
		assertEquals(17, score(0));
	}

	@Test
	public void d_aNudgeFiveSquaresBackFromSquareThreeGoesRoundToTheEndOfTheBoard() {
		UnitActor player = GameCanvas.playerActors[0];
		player.startDiceRoll(-5); // as the nudge's spin 2 does
		Phone.waitFor("the landing", () -> player.state == 0, 10000);
		assertEquals(GameCanvas.squareCount - 2, player.getPosition());
	}

	@Test
	public void e_winningTheThirdStageEndsModeA() {
		GameCanvas.modeAStage = 2; // a short cut to the third stage
		GameCanvas.playerActors[0].setAttr(1, 399); // and to 400 at the start square, two squares on
		fireUntil("the end of the game", () -> GameCanvas.boardState == 6);
		assertEquals(0, GameCanvas.winnerIndex);
		assertEquals("the next game starts at the first stage", 0, GameCanvas.modeAStage);
		assertFalse("mode A is over", GameCanvas.modeA);
	}
}
