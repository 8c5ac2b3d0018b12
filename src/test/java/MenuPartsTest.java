/*
 * Tests the building blocks of the menus on their own, sharing one running game through a class
 * rule: the settings list, the help pages, the bitmap font widths and the hex parser behind the
 * tunes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.ClassRule;
import org.junit.Test;

/** The parts the menus rest on: the settings list, the help pages, the font and the tunes. */
public class MenuPartsTest {

    /**
     * One midlet serves the whole class, so OptionsMenu can read and save settings without
     * starting the game for each test.
     */
    @ClassRule
    public static final Phone.Game GAME = new Phone.Game();

    @Test
    public void theSettingsCursorWrapsAndMinutesCycleTwoThreeFiveOnly() {
        GAME.midlet.saveSettings(true, false, 2);
        OptionsMenu options = new OptionsMenu(GAME.midlet);
        // Up from the first row wraps to the length row (2 becomes 3); two moves down then come
        // back round to it through the sound row.
        options.moveUp();
        options.toggleSelected();
        assertEquals(3, options.getMatchMinutes());
        options.moveDown();
        options.toggleSelected();
        assertEquals(false, options.getChecked()[0]);
        options.moveDown();
        options.toggleSelected();
        assertEquals(5, options.getMatchMinutes());
        // A length that is not on the cycle stays as it is.
        GAME.midlet.saveSettings(true, true, 4);
        options = new OptionsMenu(GAME.midlet);
        options.moveDown();
        options.toggleSelected();
        assertEquals(4, options.getMatchMinutes());
    }

    @Test
    public void helpPagesScrollNoHigherThanTheTopNorLowerThanTheLastPageAndTurnRound() throws Exception {
        ListMenu help = new ListMenu();
        help.scrollUp();
        assertEquals(0, Phone.field(help, "scrollOffset"));
        // Nine lines fit on the screen, so the lowest offset is the line count less 9, and five
        // extra scrolls cannot go past it.
        int lines = GameConstants.getHelpText(0).length;
        for (int i = 0; i < lines + 5; i++) {
            help.scrollDown();
        }
        assertEquals(lines - 9, Phone.field(help, "scrollOffset"));
        help.nextList();
        help.nextList();
        assertEquals(0, Phone.field(help, "scrollOffset"));
        help.nextList();
        assertEquals(0, Phone.field(help, "currentList"));
    }

    @Test
    public void stringWidthAddsGlyphsThatOverlapByOnePixel() {
        // Glyphs overlap by one pixel: the width is 1 plus each glyph's width less 1, so "ab" is 1
        // + 8 + 8 = 17 and the empty string is 1.
        assertEquals(9, BitmapFont.stringWidth("a"));
        assertEquals(9, BitmapFont.stringWidth("A"));
        assertEquals(17, BitmapFont.stringWidth("ab"));
        assertEquals(4, BitmapFont.stringWidth("i"));
        assertEquals(4, BitmapFont.stringWidth(" "));
        assertEquals(9 + 3 + 8, BitmapFont.stringWidth("a b"));
        assertEquals(1, BitmapFont.stringWidth(""));
    }

    @Test
    public void hexPairsBecomeBytesAnOddLastDigitIsDroppedAndABadPairLeftZero() {
        SoundPlayer sound = new SoundPlayer();
        // 0a and ff become bytes and the lone 7 is dropped; zz cannot be parsed and stays 0; a
        // single f gives no bytes.
        assertArrayEquals(new byte[] {0x0a, (byte) 0xff}, sound.hexToBytes("0aff7"));
        assertArrayEquals(new byte[] {0, 0x10}, sound.hexToBytes("zz10"));
        assertArrayEquals(new byte[0], sound.hexToBytes("f"));
    }
}
