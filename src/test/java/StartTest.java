import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
	@Test
	public void soundPromptLogoSplashTitleThenMainMenu() throws Exception {
		Phone.start();
		Phone.waitForMenu(1, 30000);
		Phone.press(Phone.FIRE);
		Phone.waitForMode(40, 15000);
		Phone.press(Phone.KEY_5);
		Phone.waitForMode(50, 10000);
		assertEquals(2, GameScreen.currentMenu);
	}
}
