/*
 * Uses one running game for the class to check team data and kits. The ten names come back in
 * order, each name maps to its own index, and each team has fifteen units numbered 0 to 14; an
 * unknown name yields null. loadSprite's recolouring is checked by one sampled pixel, and a long
 * packed sprite is checked to decode to its last rows.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.ClassRule;
import org.junit.Test;

/** Teams built from data/teams.dat, and their kits recoloured into the sprite sheet. */
public class TeamTest {

    @ClassRule
    public static final Phone.Game GAME = new Phone.Game();

    @Test
    public void teamsDatHoldsTheTenSidesInFlagOrderWithFifteenPlayersEach() {
        String[] names = GAME.midlet.getTeamNames();
        assertArrayEquals(new String[] {"England", "Scotland", "Wales", "Ireland", "France", "Italy",
            "Australia", "New Zealand", "South Africa", "Argentina"}, names);
        for (int i = 0; i < names.length; i++) {
            // getTeamIndex agrees with the order of getTeamNames, so index i names the same side
            // in both.
            assertEquals(i, GameConstants.getTeamIndex(names[i]));
            BattleField team = GAME.midlet.findTeam(names[i], 4, false);
            assertEquals(names[i], team.getName());
            for (int p = 0; p < 15; p++) {
                assertEquals(p, team.getUnit(p).getIndex());
            }
        }
        assertNull(GAME.midlet.findTeam("Atlantis", 4, false));
    }

    @Test
    public void theSpriteIsRecolouredInTheKitAndStillDecodes() throws Exception {
        // Wales: red with white, and a white change kit.
        BattleField wales = GAME.midlet.findTeam("Wales", 4, false);
        assertEquals(0xff0000, wales.getPrimaryColor());
        // With a true second argument, Wales moves to its change kit: the primary colour goes from
        // 0xff0000 to 0xffffff, and the sample pixel follows.
        wales.loadSprite(GAME.midlet.getCrc(), false, false);
        assertEquals(0xff0000, pixel(wales));
        wales.loadSprite(GAME.midlet.getCrc(), true, false);
        assertEquals(0xffffff, wales.getPrimaryColor());
        assertEquals(0xffffff, pixel(wales));
        // Only the side whose computer control matches the flag changes kit.
        BattleField scotland = GAME.midlet.findTeam("Scotland", 0, true);
        scotland.loadSprite(GAME.midlet.getCrc(), true, false);
        assertEquals(0x122e93, pixel(scotland));
    }

    @Test
    public void aSpriteOfMoreThanElevenHundredBytesIsReadWhole() throws Exception {
        // 1990 bytes of noise; its last rows are in the key red.
        BattleField wales = GAME.midlet.findTeam("Wales", 4, false);
        // loadPackedSprite is private and is reached by reflection. It is given the game's Crc32,
        // a resource path and 2507.
        Method load = BattleField.class.getDeclaredMethod("loadPackedSprite", Crc32.class, String.class, int.class);
        load.setAccessible(true);
        byte[] png = (byte[]) load.invoke(wales, GAME.midlet.getCrc(), "/noisy-sprite.png", 2507);
        Image sheet = Image.createImage(png, 0, png.length);
        int[] rgb = new int[1];
        // Row 300 lies in the last rows of the sheet, so key red there means decoding reached the
        // end of the data.
        sheet.getRGB(rgb, 0, 1, 8, 300, 1, 1);
        assertEquals(0xff0000, rgb[0] & 0xffffff);
    }

    /**
     * The size is asserted before sampling (8, 100), so a sheet decoded at the wrong size fails
     * here instead of reporting a misleading colour; the mask drops alpha.
     */
    private static int pixel(BattleField team) throws Exception {
        Image sheet = (Image) Phone.field(team, "spriteSheet");
        assertEquals(17, sheet.getWidth());
        assertEquals(306, sheet.getHeight());
        int[] rgb = new int[1];
        sheet.getRGB(rgb, 0, 1, 8, 100, 1, 1);
        return rgb[0] & 0xffffff;
    }
}
