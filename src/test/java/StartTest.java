/*
 * Checks that the sound choice survives a restart through MicroEmulator's file record store, and
 * that exiting from the main menu saves it again. Test a runs main in a child JVM whose user.home
 * is a fresh temporary directory, then starts the game in this JVM on that same home. Test b
 * carries on from the main menu that test a leaves shown, with the sound on, so the name-ascending
 * method order is needed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Two starts in one file record store: the first (a child JVM) answers the sound prompt with "on". */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
	public static void main(String[] args) throws Exception {
		Phone.rms = "file";
		Phone.start();
		Phone.waitForMenu(1, 30000);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		// The flag is read only after mode 20 is reached, and the exit status carries the choice
		// back to test a, which requires 0.
		Phone.waitForMode(20, 15000);
		System.exit(GameLogic.isMidiEnabled() ? 0 : 1);
	}

	@Test
	public void a_secondStartFindsTheSavedSoundChoiceThenLogoSplashTitleMainMenu() throws Exception {
		String home = Files.createTempDirectory("home").toString();
		Process first = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-Duser.home=" + home, "-cp",
				System.getProperty("java.class.path"), "StartTest").inheritIO().start();
		assertEquals(0, first.waitFor());
		// Points this JVM's file record store at the directory the child wrote into.
		System.setProperty("user.home", home);
		Phone.rms = "file";
		Phone.start();
		Phone.waitForMenu(1, 30000);
		Phone.press(Phone.FIRE);
		assertTrue("the prompt's cursor stands on the saved choice", GameLogic.isMidiEnabled());
		Phone.waitForMode(40, 15000);
		Phone.press(Phone.KEY_5);
		Phone.waitForMode(50, 10000);
		assertEquals(2, GameScreen.currentMenu);
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// MicroEmulator's windowed launcher calls startApp on the AWT event thread: it must return.
			assertFalse("startApp returned", thread.getName().equals("microemulator"));
		}
	}

	@Test
	public void b_starTogglesTheSoundThenExitNoBackYesSavesAndEnds() {
		Phone.press(Phone.STAR);
		assertFalse(GameLogic.isMidiEnabled());
		assertTrue("the sound hint shows", GameScreen.audioHintTimer > 0);
		for (int i = 0; i < 4; i++) {
			Phone.press(Phone.DOWN); // Options, Achievements, Help, Exit: the info row is hidden without MIDlet-Info-URL
		}
		Phone.open(Phone.FIRE, 15);
		Phone.open(Phone.FIRE, 2); // No
		Phone.open(Phone.FIRE, 15);
		Phone.press(Phone.UP); // Yes
		Phone.press(Phone.FIRE);
		Phone.waitFor("the end of the frame loop", new Phone.Condition() {
			public boolean holds() {
				return GameCanvas.gameMode == 100 && GameCanvas.runFlags == 0;
			}
		}, 5000);
		// Slot 0's first byte holds the sound choice, which is 0 here after STAR turned it off.
		assertEquals("sound off saved on exit", 0, Phone.record(0)[0]);
	}
}
