/*
 * Starts the game, waits for the menu to reach its splash state, then checks that one FIRE reaches
 * the main menu with its four items in order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void logoGivesWayToSplashAndFireReachesTheMainMenu() throws Exception {
        GameMidlet midlet = Phone.start();
        MenuScreen menu = (MenuScreen) Phone.canvas(midlet).getScreen();
        Phone.waitFor(() -> menu.state == MenuScreen.STATE_SPLASH);
        Phone.action(midlet, Phone.FIRE);
        assertEquals(MenuScreen.STATE_MAIN_MENU, menu.state);
        assertArrayEquals(new String[] {"new game", "settings", "instructions", "about"}, menu.menuItems);
    }
}
