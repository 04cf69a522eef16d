/*
 * Drives one start of the game through the main menu: the options (sound, speed, reset), the help
 * pages with the minigame help slider, the achievements list, then the info link that ends the
 * game. JUnit runs the methods in name order, and each press only lands on the right row because
 * of the menu and cursor the method before left behind. Results are read from the game's static
 * fields and from the saved records through Phone.record.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menus, one start: each method goes on from where the one before left the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	@BeforeClass
	public static void startToTheMainMenu() throws Exception {
		// Cheat-StartCookies: 7 seeds stat 8, so the reset below has a non-zero stat to clear.
		Phone.start("MIDlet-Info-URL: http://127.0.0.1/", "Cheat-StartCookies: 7");
		Phone.toMainMenu();
	}

	@Test
	public void a_optionsSoundSpeedAndResetAreAppliedAndSaved() {
		Phone.press(Phone.DOWN);
		Phone.open(Phone.FIRE, 3);
		Phone.open(Phone.FIRE, 1);
		Phone.press(Phone.DOWN);
		Phone.open(Phone.FIRE, 3);
		assertTrue(GameLogic.isMidiEnabled());
		// Record 0 keeps the options; its byte 0 is 1 once sound is switched on.
		assertEquals(1, Phone.record(0)[0]);
		Phone.press(Phone.DOWN); // one language: the language row is hidden
		Phone.open(Phone.FIRE, 27);
		Phone.press(Phone.DOWN);
		Phone.open(Phone.FIRE, 3);
		assertEquals(1, Phone.record(0)[5]);
		assertEquals(7, GameCanvas.achievementStats[8]);
		Phone.press(Phone.DOWN);
		Phone.open(Phone.FIRE, 26);
		Phone.press(Phone.UP); // Yes
		Phone.open(Phone.FIRE, 3);
		assertEquals(0, GameCanvas.achievementStats[8]);
		assertEquals(0, Phone.record(0)[5]);
		// After the reset, record 2 is all zeros over its full length: 18 two-byte stats (36
		// bytes) then 29 achievement states, 65 bytes in all.
		assertArrayEquals(new byte[18 * 2 + 29], Phone.record(2));
	}

	@Test
	public void b_helpPageShowsItsTextAndTheMinigameHelpSteps() throws Exception {
		Phone.open(Phone.RIGHT_SOFT, 2);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.open(Phone.FIRE, 4);
		Phone.open(Phone.FIRE, 5);
		assertTrue(GameScreen.totalRows > 0);
		Phone.open(Phone.RIGHT_SOFT, 4);
		for (int i = 0; i < 4; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.open(Phone.FIRE, 9);
		// The slider position is a private static byte, so it is read by reflection with a null
		// receiver.
		Field slider = GameScreen.class.getDeclaredField("sliderValue");
		slider.setAccessible(true);
		Phone.press(Phone.RIGHT);
		assertEquals(1, slider.getByte(null));
		Phone.press(Phone.LEFT);
		Phone.press(Phone.LEFT);
		// From 1, the first LEFT gives 0 and the second wraps round to the last step, 12.
		assertEquals(12, slider.getByte(null));
	}

	@Test
	public void c_achievementsListScrolls() {
		Phone.open(Phone.RIGHT_SOFT, 4);
		Phone.open(Phone.RIGHT_SOFT, 2);
		Phone.press(Phone.UP);
		Phone.open(Phone.FIRE, 13);
		int top = GameScreen.scrollBar.getY();
		Phone.press(Phone.DOWN);
		assertTrue(GameScreen.scrollBar.getY() < top);
		Phone.open(Phone.RIGHT_SOFT, 2);
	}

	@Test
	public void d_infoLinkAsksTheHostToOpenItAndTheGameEnds() {
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		// Both must hold: the host was asked to open the link and runFlags dropped to 0, which
		// stops the frame loop.
		Phone.waitFor("the link opened and the frame loop ended", new Phone.Condition() {
			public boolean holds() {
				return GameLogic.isUrlOpened() && GameCanvas.runFlags == 0;
			}
		}, 5000);
	}
}
