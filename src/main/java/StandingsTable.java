/*
 * Keeps a six-team round-robin league for the player's team. Per-team counts are packed into one
 * int per slot, alongside goal totals, each slot's last score and a sorted display order. Each
 * round's three pairings come from pairCodes. playMatch records the player's result against
 * findOpponent, simulates the other pairings with random scores weighted by each team's passing
 * rating, re-sorts and moves to the next round. serialize and deserialize store the state plus the
 * squad bytes, but not the display order, which callers rebuild with sortTable. drawTable renders
 * the sorted table two stat columns at a time, and names are always looked up through the MIDlet's
 * squad entries.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class StandingsTable {

    protected GameMidlet midlet;

    /**
     * Slot index (0 to 5) of the player's team; team names are resolved through getSquadEntry.
     */
    protected byte playerSlot;
    // each entry packs three pairings of a round, 3 bits per team index
    protected final int[] pairCodes = new int[]{0x3951, 0x2a119, 0xd423, 0xca1a, 0x189d};
    /**
     * Goals each slot scored in its most recent match, written by applyResult and read by
     * getResults; it is replaced every round, not added up.
     */
    protected int[] scores;

    protected static final int SLOTS = 6;
    // per team: played, won, drawn, lost in 6-bit fields, points in the top 7 bits
    protected int[] packed;
    protected short[] goalsFor;
    protected short[] goalsAgainst;
    protected byte currentRound;
    /**
     * order[rank] is the slot shown at that rank; sortTable rebuilds it and it is not serialized.
     */
    protected byte[] order;
    private Random random = new Random();
    /**
     * offset is the first rank drawn; selected is the stat index of the left of the two visible
     * columns.
     */
    protected byte offset;
    protected byte selected;
    protected int width;
    protected int height;
    /**
     * With six teams each plays five games, which isFinished checks.
     */
    private final byte teamCount = 6;
    private final byte rounds = 2;
    private final byte pointsWin = 7;

    public StandingsTable() {
    }

    /**
     * Must run before any other method: it allocates every array, including scores, which reset
     * reuses rather than reallocating.
     */
    public void setup(GameMidlet game, int screenWidth, int screenHeight) {
        this.midlet = game;
        width = screenWidth;
        height = screenHeight;
        packed = new int[SLOTS];
        goalsFor = new short[packed.length];
        goalsAgainst = new short[packed.length];
        order = new byte[packed.length];
        scores = new int[packed.length];

        for (int t = 0; t < order.length; t++) {
            order[t] = (byte) t;
            scores[t] = 0;
        }
        currentRound = 0;
    }

    /**
     * Needs setup to have run, because scores is zeroed in place and sortTable needs the MIDlet.
     * With all counts zero, only the final name pass reorders, so the fresh table is sorted by the
     * first two letters of the names.
     */
    public void reset() {
        offset = 0;
        selected = 0;
        playerSlot = 0;

        packed = new int[SLOTS];
        goalsFor = new short[packed.length];
        goalsAgainst = new short[packed.length];
        order = new byte[packed.length];

        for (int t = 0; t < order.length; t++) {
            order[t] = (byte) t;
            scores[t] = 0;
        }
        currentRound = 0;

        for (int i = 0; i < SLOTS; i++) {
            setPlayed(i, 0);
            setWon(i, 0);
            setDrawn(i, 0);
            setLost(i, 0);
            setPoints(i, 0);
        }
        sortTable();
    }

    public String getCurrentTeam() {
        return midlet.getTeamNames()[midlet.getSquadEntry(playerSlot)];
    }

    protected int getPlayed(int index) {
        // Played is bits 0 to 5; won, drawn and lost take the next three 6-bit fields at shifts 6,
        // 12 and 18.
        return packed[index] & 0x3f;
    }

    protected void setPlayed(int index, int val) {
        // Each setter clears its field and then ORs in val without masking, so val must fit in 6
        // bits (0 to 63) or it spills into the next field; setWon(i, 2) writes 2 << 6 = 0x80.
        packed[index] = packed[index] & ~(0x3f);
        packed[index] = packed[index] | val;
    }

    protected int getWon(int index) {
        return (packed[index] & 0xfc0) >> 6;
    }

    protected void setWon(int index, int val) {
        packed[index] = packed[index] & ~(0xfc0);
        packed[index] = packed[index] | (val << 6);
    }

    protected int getDrawn(int index) {
        return (packed[index] & 0x3f000) >> 12;
    }

    protected void setDrawn(int index, int val) {
        packed[index] = packed[index] & ~(0x3f000);
        packed[index] = packed[index] | (val << 12);
    }

    protected int getLost(int index) {
        return (packed[index] & 0xfc0000) >> 18;
    }

    protected void setLost(int index, int val) {
        packed[index] = packed[index] & ~(0xfc0000);
        packed[index] = packed[index] | (val << 18);
    }

    protected int getPoints(int index) {
        // Bits 24 to 30; the mask leaves out the sign bit, so points read back as 0 to 127.
        return (packed[index] & 0x7f000000) >> 24;
    }

    protected void setPoints(int index, int val) {
        // 0x80ffffff keeps the sign bit and the lower 24 bits and clears only the points field.
        packed[index] = packed[index] & 0x80ffffff;
        packed[index] = packed[index] | (val << 24);
    }

    /**
     * Four stable insertion-sort passes. The first orders by points, highest first; each later
     * pass moves a slot only past neighbours tied on every earlier key, which are already
     * adjacent. The result is points descending, goal difference descending, goals scored
     * descending, then name by its first two characters ascending. For example, two 4-point teams
     * with differences +1 and +3 are swapped in pass two.
     */
    public void sortTable() {
        for (int i = 1; i < order.length; i++) {
            byte key = order[i];
            int j = i - 1;
            while (j >= 0 && (getPoints(order[j]) < getPoints(key))) {
                order[j + 1] = order[j];
                j--;
            }
            order[j + 1] = key;
        }

        for (int i = 1; i < order.length; i++) {
            byte key = order[i];
            int j = i - 1;
            while (j >= 0 && (getPoints(order[j]) == getPoints(key)) && ((goalsFor[order[j]] - goalsAgainst[order[j]]) < (goalsFor[key] - goalsAgainst[key]))) {
                order[j + 1] = order[j];
                j--;
            }
            order[j + 1] = key;
        }

        for (int i = 1; i < order.length; i++) {
            byte key = order[i];
            int j = i - 1;
            while (j >= 0 && (getPoints(order[j]) == getPoints(key)) && ((goalsFor[order[j]] - goalsAgainst[order[j]]) == (goalsFor[key] - goalsAgainst[key])) && (goalsFor[order[j]] < goalsFor[key])) {
                order[j + 1] = order[j];
                j--;
            }
            order[j + 1] = key;
        }

        for (int i = 1; i < order.length; i++) {
            byte key = order[i];
            int j = i - 1;
            // Reached only on a full tie. It compares the first character of each name, then the
            // second, so each tied name needs at least two characters.
            while (j >= 0 && (getPoints(order[j]) == getPoints(key)) && (goalsFor[order[j]] == goalsFor[key]) && ((goalsFor[order[j]] - goalsAgainst[order[j]]) == (goalsFor[key] - goalsAgainst[key])) && ((midlet.getTeamNames()[midlet.getSquadEntry(order[j])].charAt(0) > midlet.getTeamNames()[midlet.getSquadEntry(key)].charAt(0)) || ((midlet.getTeamNames()[midlet.getSquadEntry(order[j])].charAt(0) == midlet.getTeamNames()[midlet.getSquadEntry(key)].charAt(0)) && (midlet.getTeamNames()[midlet.getSquadEntry(order[j])].charAt(1) > midlet.getTeamNames()[midlet.getSquadEntry(key)].charAt(1)))
            )) {
                order[j + 1] = order[j];
                j--;
            }
            order[j + 1] = key;
        }
    }

    public boolean isFinished() {
        // True once the player's slot has played teamCount - 1 = 5 games.
        return getPlayed(playerSlot) >= teamCount - 1;
    }

    private int randomIndex(int range) {
        // Results 1, 2 and 4 become 3, so with range 10 the possible scores are 0, 3, 5, 6, 7, 8
        // and 9.
        int val = Math.abs(random.nextInt()) % range;
        if(val == 1 || val == 2 || val == 4) return 3;
        return val;
    }

    private int[] getPair(int round, int slot) {
        // Pairing k of a round uses bits 6k to 6k+5: the first team is the low three bits and the
        // second the next three. Pairing 2 reads bits 12 to 14 and 15 to 17.
        return new int[]{(pairCodes[round] & (7 << (slot * 6))) >> (slot * 6), (pairCodes[round] & (7 << ((slot * 6) + 3))) >> ((slot * 6) + 3)};
    }

    private int findOpponent() {
        // Scans the three pairings of currentRound and returns whichever side is not the player.
        for (int k = 0; k < 3; k++) {
            int[] pair = getPair(currentRound, k);
            if (pair[0] == playerSlot) return pair[1];
            if (pair[1] == playerSlot) return pair[0];
        }
        // Returns -1 when the player's team has no pairing in this round.
        return -1;
    }

    public int[][] getFixtures() {
        // Rows are the current round's pairings as {first slot, second slot}.
        int[][] pairs = new int[3][2];
        for (int k = 0; k < 3; k++) {
            pairs[k][0] = getPair(currentRound, k)[0];
            pairs[k][1] = getPair(currentRound, k)[1];
        }
        return pairs;
    }

    public int[][] getResults() {
        // Rows are {first slot, second slot, first's goals, second's goals} for the round just
        // played.
        int[][] pairs = new int[3][4];
        for (int k = 0; k < 3; k++) {
            // Reads the previous round, so it is only meaningful once currentRound is at least 1.
            pairs[k][0] = getPair(currentRound - 1, k)[0];
            pairs[k][1] = getPair(currentRound - 1, k)[1];
            pairs[k][2] = scores[pairs[k][0]];
            pairs[k][3] = scores[pairs[k][1]];
        }
        return pairs;
    }

    public String getOpponentName() {
        return midlet.getTeamNames()[midlet.getSquadEntry(findOpponent())];
    }

    /**
     * Slot i scored scoreA and slot j scored scoreB. A win is worth 3 points and a draw 1 point
     * each; for 2-1, i gains 3 points and a win, j a loss, and both a game played.
     */
    private void applyResult(int i, int j, int scoreA, int scoreB) {
        goalsFor[i] += scoreA;
        goalsAgainst[i] += scoreB;
        goalsFor[j] += scoreB;
        goalsAgainst[j] += scoreA;

        setPlayed(i, getPlayed(i) + 1);
        setPlayed(j, getPlayed(j) + 1);

        if (scoreA > scoreB) {
            setPoints(i, getPoints(i) + 3);
            setWon(i, getWon(i) + 1);
            setLost(j, getLost(j) + 1);
        } else if (scoreB > scoreA) {
            setPoints(j, getPoints(j) + 3);
            setWon(j, getWon(j) + 1);
            setLost(i, getLost(i) + 1);
        } else {
            setPoints(i, getPoints(i) + 1);
            setPoints(j, getPoints(j) + 1);
            setDrawn(i, getDrawn(i) + 1);
            setDrawn(j, getDrawn(j) + 1);
        }

        // Overwrites the last-match score for both slots, so getResults shows only the latest
        // round.
        scores[i] = scoreA;
        scores[j] = scoreB;
    }

    public void playMatch(int scoreA, int scoreB) {
        // scoreA is the player's goals. The player's result is applied first, then the other
        // pairings, and only then is the round advanced; both findOpponent and simulateRound must
        // read the same, not yet incremented, round.
        applyResult(playerSlot, findOpponent(), scoreA, scoreB);
        simulateRound();
        currentRound++;
    }

    public int[] getScores() {
        // Null before any round has been played; GameMidlet.hasResults relies on this.
        if (currentRound == 0) return null;
        return scores;
    }

    private void simulateRound() {
        for (int k = 0; k < 3; k++) {
            int[] pair = getPair(currentRound, k);
            if (pair[0] == playerSlot || pair[1] == playerSlot) continue;
            // Skips the player's pairing, which playMatch already counted. Each side's goals come
            // from randomIndex with range 10 * (1 + passing rating); a rating of 1 gives a range
            // of 20, so scores of 0, 3, or 5 to 19.
            applyResult(pair[0], pair[1], randomIndex(10 * (1 + MenuScreen.getPassingRating(midlet.getTeamNames()[midlet.getSquadEntry(pair[0])]))), randomIndex(10 * (1 + MenuScreen.getPassingRating(midlet.getTeamNames()[midlet.getSquadEntry(pair[1])]))));
        }
        sortTable();
        // Resets scrolling and the column choice after each re-sort.
        offset = 0;
        selected = 0;
    }

    private byte findTeamIndex(String name) {
        for (int t = 0; t < midlet.getTeamNames().length; t++) {
            if (midlet.getTeamNames()[t].equals(name)) return (byte) t;
        }
        return -1;
    }

    /**
     * Layout: playerSlot byte, six packed ints, six goals-for shorts, six goals-against shorts, six
     * score ints, round byte, then the extra bytes.
     */
    public byte[] serialize(byte[] extra) {
        // The fixed part is 1 + 6*4 + 6*2 + 6*2 + 6*4 + 1 = 74 bytes, followed by every byte of
        // extra.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            out.writeByte(playerSlot);
            for (int k = 0; k < packed.length; k++) {
                out.writeInt(packed[k]);
            }

            for (int k = 0; k < goalsFor.length; k++) {
                out.writeShort(goalsFor[k]);
            }
            for (int k = 0; k < goalsAgainst.length; k++) {
                out.writeShort(goalsAgainst[k]);
            }
            for (int k = 0; k < scores.length; k++) {
                out.writeInt(scores[k]);
            }
            out.writeByte(currentRound);

            for (int k = 0; k < extra.length; k++) {
                out.writeByte(extra[k]);
            }
        } catch (IOException e) {
        }
        return buffer.toByteArray();
    }

    public void deserialize(byte[] data) {
        // setup must have allocated the arrays, since their lengths drive the reads. The squad is
        // read back as exactly SLOTS (6) bytes. On truncated data, the fields read so far take
        // their new values and the rest keep their old ones.
        ByteArrayInputStream source = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(source);
        try {
            playerSlot = input.readByte();
            for (int k = 0; k < packed.length; k++) packed[k] = input.readInt();
            for (int k = 0; k < goalsFor.length; k++) goalsFor[k] = input.readShort();
            for (int k = 0; k < goalsAgainst.length; k++) goalsAgainst[k] = input.readShort();
            for (int k = 0; k < scores.length; k++) scores[k] = input.readInt();
            currentRound = input.readByte();

            byte[] squad = new byte[SLOTS];
            for (int k = 0; k < squad.length; k++) squad[k] = input.readByte();
            midlet.setSquad(squad);
        } catch (IOException e) {
        }
    }

    public int findCurrent() {
        // Returns the player's 1-based rank, or -1 if the slot is not in order.
        for (int k = 0; k < order.length; k++) {
            if (order[k] == playerSlot) return k + 1;
        }
        return -1;
    }

    public void drawTable(Graphics g) {
        int cx = width >> 1;
        // The title is centred: x = width / 2 minus half the text's width. The message depends on
        // whether the player's games are done.
        if (!isFinished()) {
            BitmapFont.drawString(g, GameConstants.getMessage(70), cx - (BitmapFont.stringWidth(GameConstants.getMessage(70)) >> 1), 2);
        } else {
            BitmapFont.drawString(g, GameConstants.getMessage(71), cx - (BitmapFont.stringWidth(GameConstants.getMessage(71)) >> 1), 2);
        }

        for (int k = 0; k < 2; k++) {
            // Headers for stat columns selected and selected + 1, drawn at x 105 and 142.
            BitmapFont.drawString(g, GameConstants.getTableHeader(selected + k), 105 + k * 37, 20);
        }

        for (int row = 0; row < SLOTS; row++) {
            // Rows are 17 pixels apart starting at y 37; with offset 0, row r shows rank r + 1.
            int slot = (offset + row) % SLOTS;
            if (order[slot] == playerSlot) {
                // The player's own row gets a yellow rounded bar behind its text.
                g.setColor(0xFFFF00);
                g.fillRoundRect(1, 36 + row * 17, 169, 1 + BitmapFont.getFontHeight(), 5, 5);
            }
            BitmapFont.drawString(g, (row + 1 + offset) + "", 2, 37 + row * 17);
            BitmapFont.drawString(g, midlet.getTeamNames()[midlet.getSquadEntry(order[slot])], 15, 37 + row * 17);
            for (int k = 0; k < 2; k++) {
                BitmapFont.drawString(g, "" + getStat(k + selected, order[slot]), 106 + k * 37, 37 + row * 17);
            }
        }

        int barWidth = 130;
        // Column-position bar: segment = 130 / 5 = 26, the line runs from x 5 to 161, and the
        // marker sits at 5 + 26 * selected, for example x 83 when selected is 3.
        int segment = barWidth / 5;
        int y = 150;
        int x = 5;
        int cx2 = x + (selected * segment);
        g.setColor(0);
        g.drawLine(x, y, x + barWidth + segment, y);
        g.drawRect(cx2, y - 1, segment, 2);
        g.setColor(0xFFFFFF);
        g.drawLine(cx2 + 1, y, cx2 + segment - 1, y);
    }

    public int getStat(int statIndex, int team) {
        // Stat indices are played, won, drawn, lost, goals for, goals against and points (0 to 6);
        // anything else gives -1.
        switch (statIndex) {
            case 0: {
                return getPlayed(team);
            }
            case 1: {
                return getWon(team);
            }
            case 2: {
                return getDrawn(team);
            }
            case 3: {
                return getLost(team);
            }
            case 4: {
                return goalsFor[team];
            }
            case 5: {
                return goalsAgainst[team];
            }
            case 6: {
                return getPoints(team);
            }
        }
        return -1;
    }

    public void scrollForward() {
        if (++offset > 0) offset = 0;
    }

    public void scrollBack() {
        if (--offset < 0) offset = 0;
    }

    public void selectUp() {
        // Clamped at 0, the first column pair.
        if (--selected < 0) selected = 0;
    }

    public void selectDown() {
        // Clamped at 5, so the right column (selected + 1) is at most 6, the points column.
        if (++selected >= 5) selected = 5;
    }
}
