/*
 * Runs each main-menu job through the Phone helper and checks what it paints, what it stores and
 * what survives a restart: settings that persist, the three help pages, the about text, the sound
 * and vibration switches, and leaving the game. Each test keeps its midlet in the field that the
 * @After method stops.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Settings, instructions, about, sound and vibration, and exit, from the main menu. */
public class MenuJobsTest {

    private GameMidlet midlet;

    @After
    public void closeTheGame() throws Exception {
        Phone.stop(midlet);
    }

    @Test
    public void settingsToggleSoundCycleTheGameLengthAndAreKeptForTheNextStart() throws Exception {
        midlet = Phone.start();
        MenuScreen menu = Phone.mainMenu(midlet);
        Phone.action(midlet, Phone.DOWN);
        Phone.action(midlet, Phone.FIRE);
        assertEquals(MenuScreen.STATE_SUB_OPTIONS, menu.state);
        assertTrue(Phone.paint(midlet).shows("game length 3 mins"));
        // FIRE on the first row turns sound off; DOWN moves to the length row, where each FIRE
        // steps the length 3, 5, 2, 3, 5.
        Phone.action(midlet, Phone.FIRE);
        assertFalse(menu.subScreen.getChecked()[0]);
        Phone.action(midlet, Phone.DOWN);
        int[] cycle = {5, 2, 3, 5};
        for (int minutes : cycle) {
            Phone.action(midlet, Phone.FIRE);
            assertEquals(minutes, menu.subScreen.getMatchMinutes());
        }
        assertTrue(Phone.paint(midlet).shows("game length 5 mins"));
        Phone.key(midlet, Phone.SOFT_RIGHT);
        assertEquals(MenuScreen.STATE_MAIN_MENU, menu.state);

        // Pressing the right soft key on the main menu leaves the game; after the restart sound
        // must be off, the length 5 minutes and halfLength 5 × 30000 = 150000 ms.
        Phone.press(midlet, Phone.SOFT_RIGHT);
        midlet = Phone.restart();
        assertFalse(midlet.isMusicOn());
        assertEquals(5, midlet.getMatchMinutes());
        assertEquals(150000, Phone.field(Phone.friendly(midlet), "halfLength"));
    }

    @Test
    public void instructionsScrollDownAndUpAndTurnThreePages() throws Exception {
        midlet = Phone.start();
        MenuScreen menu = Phone.mainMenu(midlet);
        Phone.action(midlet, Phone.DOWN);
        Phone.action(midlet, Phone.DOWN);
        Phone.action(midlet, Phone.FIRE);
        assertEquals(MenuScreen.STATE_SETTINGS, menu.state);
        // The help pages are held in the midlet's help field, whose scrollOffset counts the lines
        // scrolled.
        ListMenu help = (ListMenu) Phone.field(midlet, "help");
        Phone.Shot page = Phone.paint(midlet);
        assertTrue(page.shows("page 1 of 3"));
        assertTrue(page.shows("can you finish the"));
        Phone.action(midlet, Phone.DOWN);
        Phone.action(midlet, Phone.DOWN);
        assertEquals(2, Phone.field(help, "scrollOffset"));
        assertTrue(Phone.paint(midlet).shows("of the league?"));
        Phone.action(midlet, Phone.UP);
        assertEquals(1, Phone.field(help, "scrollOffset"));
        // FIRE turns the page and resets the scroll to the top, and after the third page it wraps
        // back to the first.
        Phone.action(midlet, Phone.FIRE);
        assertTrue(Phone.paint(midlet).shows("page 2 of 3"));
        assertEquals(0, Phone.field(help, "scrollOffset"));
        Phone.action(midlet, Phone.FIRE);
        assertTrue(Phone.paint(midlet).shows("page 3 of 3"));
        Phone.action(midlet, Phone.FIRE);
        assertTrue(Phone.paint(midlet).shows("page 1 of 3"));
        Phone.key(midlet, Phone.SOFT_RIGHT);
        assertEquals(MenuScreen.STATE_MAIN_MENU, menu.state);
    }

    @Test
    public void aboutShowsTheTitleAndTheVersionFromTheDescriptor() throws Exception {
        midlet = Phone.start();
        MenuScreen menu = Phone.mainMenu(midlet);
        // Three DOWNs reach the fourth item, about.
        for (int i = 0; i < 3; i++) {
            Phone.action(midlet, Phone.DOWN);
        }
        Phone.action(midlet, Phone.FIRE);
        assertEquals(MenuScreen.STATE_ABOUT, menu.state);
        Phone.Shot about = Phone.paint(midlet);
        assertTrue(about.shows("rugby"));
        assertTrue(about.shows("(c) 2004"));
        assertTrue(about.shows("v1.0.0"));
    }

    @Test
    public void soundPlaysOnlyWhenOnAndAHighTackleVibratesOnlyWhenVibrationIsOn() throws Exception {
        midlet = Phone.start();
        SoundPlayer sound = (SoundPlayer) Phone.field(midlet, "soundController");
        MenuScreen menu = (MenuScreen) Phone.canvas(midlet).getScreen();
        // Waits until the sound controller has a player while the splash shows, then checks that
        // the player is playing the title melody's bytes.
        Phone.waitFor(() -> Phone.field(sound, "player") != null);
        assertEquals(MenuScreen.STATE_SPLASH, menu.state);
        Sound tone = (Sound) Phone.field(sound, "player");
        assertEquals(Sound.SOUND_PLAYING, tone.getState());
        assertSame(Phone.field(sound, "titleMelody"), Phone.field(tone, "data"));
        // FIRE leaves the splash and stops the tone; four more FIREs choose new game, friendly, a
        // team and an opponent, and the kick-off melody takes the place of the title one.
        Phone.action(midlet, Phone.FIRE);
        assertEquals(Sound.SOUND_STOPPED, tone.getState());
        for (int i = 0; i < 4; i++) {
            Phone.action(midlet, Phone.FIRE);
        }
        Phone.match(midlet);
        assertSame(Phone.field(sound, "kickOffMelody"), Phone.field(tone, "data"));

        // startVibra(0, 0) sets vibraUntil to 0, so effect 3 must leave it at 0 with vibration off
        // and push it past the current time with vibration on.
        DeviceControl.startVibra(0, 0);
        midlet.saveSettings(true, false, 3);
        midlet.playEffect(3);
        assertEquals(0L, Phone.staticField(DeviceControl.class, "vibraUntil"));
        midlet.saveSettings(true, true, 3);
        midlet.playEffect(3);
        assertTrue((Long) Phone.staticField(DeviceControl.class, "vibraUntil") > System.currentTimeMillis());
        // Sound off is saved before the stop, so the restarted game creates no player for the
        // kick-off.
        midlet.saveSettings(false, true, 3);
        Phone.stop(midlet);

        // With sound off, neither the splash nor a kick-off plays.
        midlet = Phone.restart();
        Phone.friendly(midlet);
        assertNull(Phone.field(Phone.field(midlet, "soundController"), "player"));
    }

    @Test
    public void theRightSoftKeyOnTheMainMenuEndsTheGame() throws Exception {
        midlet = Phone.start();
        MenuScreen menu = Phone.mainMenu(midlet);
        assertArrayEquals(new String[] {"new game", "settings", "instructions", "about"}, menu.menuItems);
        // The key is only pressed here; on the main menu the right soft key ends the midlet, after
        // which MIDletBridge has no context for it.
        Phone.press(midlet, Phone.SOFT_RIGHT);
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }
}
