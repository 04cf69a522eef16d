import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A record that cannot be written: the saving-failed screen holds the game; its right soft key ends it. */
public class SavingFailedTest {
	@Test
	public void theSavingFailedScreenTakesNoOtherKeyAndTheRightSoftKeyEndsTheGame() throws Exception {
		Phone.start();
		Phone.waitForMenu(1, 30000);
		Phone.fillRecordStore();
		Phone.press(Phone.FIRE); // the sound choice is saved
		assertTrue("saving-failed screen", GameLogic.recordState != 0);
		int mode = GameCanvas.gameMode;
		Phone.press(Phone.DOWN);
		Phone.sleep(3500); // the logo would have gone on to the splash
		assertTrue(GameLogic.recordState != 0);
		assertEquals(mode, GameCanvas.gameMode);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals("the frame loop ends", 0, GameCanvas.runFlags);
	}
}
