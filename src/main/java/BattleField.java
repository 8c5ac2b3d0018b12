/*
 * Keeps one side's fifteen Player units, its kit colours, score and a phase value, and moves and
 * draws those units each frame. init sets side, palettes and the empty unit array, addUnit fills
 * it in order, and loadSprite builds the recoloured sprite sheet that drawUnits and drawSelected
 * use. Each updateUnits call places units 0-7 with placeUnits or arrangeAround, lines up the
 * indices held in order behind the selected unit, and ticks each unit except the selected one. It
 * then lets the inner EnemyAi change selection or phase when the side has AI. The selected index,
 * side and order array are shared by the selection, layout and passing code.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Side is kept as 4 or 0; most branches test side == 4, and flipSide toggles between the two
 * values.
 */
public class BattleField
{
    /**
     * Palette indices are read as 4-bit nibbles and turned into RGB by colorForIndex; 3, 5, 6 and
     * 7 have no named constant, and any index above 7, COLOR_DARK_GREEN included, falls to
     * DARK_GREEN_RGB.
     */
    public static final int COLOR_WHITE = 0x0;
    public static final int COLOR_DARK_BLUE = 0x1;
    public static final int COLOR_BLUE = 0x2;
    public static final int COLOR_GREEN = 0x4;
    public static final int COLOR_DARK_GREEN = 0x8;
    private final int slotCount = 6;
    /**
     * Returned by findForward, nearestOtherIndex and findClosestAlly when no unit meets their
     * test.
     */
    public static final int NOT_FOUND = -1;
    public static final int NO_TARGET = -1;
    public static final int DARK_BLUE_RGB = 0x122e93;
    public static final int BLUE_RGB = 0xff;
    public static final int GREEN_RGB = 0x46ce8a;
    public static final int DARK_GREEN_RGB = 0x8855;
    /**
     * Fifteen slots, indexed 0-14: units 0-7 are placed by placeUnits or arrangeAround and checked
     * by allReady, the reserve ids 8-13 fill order, and unit 14 gets its own target in
     * updateUnits.
     */
    private Player[] units;
    private String name;
    private EnemyAi ai;
    private Image spriteSheet;
    /**
     * Queue of unit indices, 8 to 13 after initOrder, that updateUnits lines up behind the
     * selected unit; order[0] is the lead that findClosestAlly tries first.
     */
    private int[] order = new int[6];
    /**
     * Index into units of the unit under control; init and layoutUnits reset it to 9.
     */
    private int selected;
    private int side;
    private int unitCount;
    /**
     * Counts updateUnits calls while phase is 8.
     */
    private int stepTimer;
    private int score;
    /**
     * Phase 8 makes updateUnits wait; EnemyAi writes other values.
     */
    private int phase;
    /**
     * These three start from paletteA and may be replaced from paletteB by loadSprite before the
     * sprite is recoloured.
     */
    private int primaryColor;
    private int secondaryColor;
    private int accentColor;
    /**
     * Either 1 or -1; updateUnits flips it at the ball-x edges and uses it for the support-line
     * offsets.
     */
    private int direction;
    private byte difficulty;
    /**
     * Bits 0-3 give the primary colour index, bits 4-7 the secondary and bits 8-11 the accent.
     */
    private short paletteA;
    private short paletteB;
    private boolean hasAi;
    /**
     * Set by arrangeAround; getFocusUnit returns unit 7 when true and unit 1 otherwise.
     */
    private boolean inAltRow;
    private Random random = new Random();

    public BattleField() { }

    /**
     * The unit array starts empty, so addUnit must be called fifteen times before any method that
     * loops over units.length. Example: paletteA 0x214 gives primary index 4 (GREEN_RGB),
     * secondary 1 (DARK_BLUE_RGB) and accent 2 (BLUE_RGB).
     */
    public void init(String name, int side, byte difficulty, short paletteA, short paletteB, boolean hasAi)
    {
        this.name = name;
        this.side = side;
        selected = 9;
        this.difficulty = difficulty;
        this.paletteA = paletteA;
        this.paletteB = paletteB;
        this.hasAi = hasAi;
        phase = 0;
        score = 0;
        unitCount = 0;
        units = new Player[15];
        primaryColor = colorForIndex(paletteA & 0xf);
        secondaryColor = colorForIndex(paletteA >> 4 & 0xf);
        accentColor = colorForIndex(paletteA >> 8 & 0xf);
        // ai stays null without AI; updateAi checks hasAi before using it.
        if (this.hasAi)
            ai = new EnemyAi();
        initOrder();
    }

    /**
     * A side of 0 becomes 4 and any other value becomes 0. Formation 14 is not 7, 11 or 15, so
     * fillPosition places units from its default table, mirrored when the new side is 0.
     */
    public void flipSide(int x, int y)
    {
        side = side == 4 ? 0 : 4;
        for (int i = 0; i < units.length; i++)
            units[i].setSide(side);

        layoutUnits(14, x, y);
    }

    public Player selectedUnit()
    {
        return units[selected];
    }

    public Player unitAt(int x, int y)
    {
        return units[nearestIndex(x, y)];
    }

    /**
     * One updateUnits call, with the ball at the selected unit's screen position and gameState 3,
     * sets fresh targets. Every other unit then jumps straight to its target, and all units face
     * the side's direction.
     */
    public void snapToTargets()
    {
        updateUnits(units[selected].getScreenX(), units[selected].getScreenY(), 0, 0, 0, 0, true, 3, false);
        for (int i = 0; i < units.length; i++)
            if (i != selected)
            {
                units[i].snapToTarget();
                units[i].setHeading(Player.directionToAngle(side));
            }

        units[selected].setHeading(Player.directionToAngle(side));
    }

    /**
     * Each unit gets a position from fillPosition, slide mode and a reset from the two-value
     * array; aiTemp is reused for every unit.
     */
    public void layoutUnits(int formation, int ballX, int ballY)
    {
        int[] aiTemp = new int[2];
        selected = 9;
        for (int i = 0; i < units.length; i++)
        {
            // Holding the ball is read from unit 9, the value just set for selected, not from unit
            // i.
            fillPosition(aiTemp, i, formation, ballX, ballY, units[selected].isHoldingBall(), side);
            units[i].setMode(Player.STATE_SLIDE);
            units[i].resetFromArray(aiTemp);
            // In formation 7 all units face direction 6 if ballX is zero or less, else direction 2.
            if (formation == 7)
                if (ballX <= 0)
                    units[i].setHeading(Player.directionToAngle(6));
                else
                    units[i].setHeading(Player.directionToAngle(2));
        }

    }

    public int getSide()
    {
        return side;
    }

    /**
     * Makes the unit closest to (x, y) by screen distance the selection and aims it at that point.
     */
    public void selectNearest(int x, int y, boolean useAlt)
    {
        int best;
        if (useAlt)
            best = nearestIndex(x, y);
        else
            best = nearestIndex(x, y);
        // A NOT_FOUND result keeps the previous selection, but the new one still aims at the point.
        if (best != NOT_FOUND)
            selected = best;
        units[selected].aimAt(x, y);
    }

    /**
     * With preferTarget, findForward may return the selected unit itself and allows a 2-pixel
     * slack; otherwise nearestOtherIndex skips the selected unit and uses strict comparisons.
     */
    public void selectTarget(int x, int y, boolean preferTarget)
    {
        int best;
        if (preferTarget)
            best = findForward(x, y);
        else
            best = nearestOtherIndex(x, y);
        if (best != NOT_FOUND)
            selected = best;
        units[selected].aimAt(x, y);
    }

    public void setSelected(int newSelected)
    {
        selected = newSelected;
    }

    /**
     * Linear scan from unit 0; the strict comparison keeps the lower index on ties, and the result
     * is always a valid index, never NOT_FOUND.
     */
    public int nearestIndex(int x, int y)
    {
        int bestIndex = 0;
        int bestDist = distance(x, units[bestIndex].getScreenX(), y, units[bestIndex].getScreenY());
        for (int i = 1; i < units.length; i++)
        {
            int tempDist = distance(x, units[i].getScreenX(), y, units[i].getScreenY());
            if (tempDist < bestDist || bestDist < 0)
            {
                bestIndex = i;
                bestDist = tempDist;
            }
        }

        return bestIndex;
    }

    /**
     * Example: for side 4 and point y 100, a unit at screen y 99 qualifies (100 < 101), while one
     * at y 97 does not (100 < 99 fails).
     */
    public int findForward(int x, int y)
    {
        int bestIndex = 0;
        int bestDist = -1;
        for (int i = 0; i < units.length; i++)
        {
            int tempY = units[i].getScreenY();
            int tempDist = distance(x, units[i].getScreenX(), y, tempY);
            // Only units ahead of the point for this side count, with a 2-pixel slack; returns
            // NOT_FOUND when none qualify.
            if ((y < tempY + 2 && side == 4 || y > tempY - 2 && side == 0) && (tempDist < bestDist || bestDist == -1))
            {
                bestIndex = i;
                bestDist = tempDist;
            }
        }

        if (bestDist == -1)
            bestIndex = NOT_FOUND;
        return bestIndex;
    }

    /**
     * The target comes from findClosestAlly; with none, the selected unit keeps its current
     * heading.
     */
    public int passAngle()
    {
        int flipped = side != 4 ? 0 : 1;
        int targetIdx = findClosestAlly();
        if (targetIdx == NOT_FOUND)
            return units[selected].getHeadingAngle();
        // The y difference is negated, and for side 0 a further toFixed(10) is added, before
        // GameConstants.atan2 turns the pair into the returned angle.
        int dx = GameConstants.toFixed(units[targetIdx].getScreenX() - units[selected].getScreenX());
        int dy = -GameConstants.toFixed(units[targetIdx].getScreenY() - units[selected].getScreenY());
        if (side == 0)
            dy += GameConstants.toFixed(10);
        return GameConstants.atan2(dx, dy);
    }

    /**
     * Like findForward but without the 2-pixel slack, and the selected unit is never a candidate.
     */
    public int nearestOtherIndex(int x, int y)
    {
        int bestIndex = 0;
        int bestDist = -1;
        for (int i = 0; i < units.length; i++)
            if (i != selected)
            {
                int tempY = units[i].getScreenY();
                int tempDist = distance(x, units[i].getScreenX(), y, tempY);
                if ((y < tempY && side == 4 || y > tempY && side == 0) && (tempDist < bestDist || bestDist == -1))
                {
                    bestIndex = i;
                    bestDist = tempDist;
                }
            }

        if (bestDist == -1)
            bestIndex = NOT_FOUND;
        return bestIndex;
    }

    /**
     * Switches only when the forward candidate is more than 2 units closer: candidate 10 against
     * current 13 switches (12 < 13), while against current 12 it keeps the selection.
     */
    public int bestTarget(int x, int y)
    {
        int altIndex = findForward(x, y);
        if (altIndex == NOT_FOUND)
            return selected;
        int altDist = distance(x, units[altIndex].getScreenX(), y, units[altIndex].getScreenY());
        int curDist = distance(x, units[selected].getScreenX(), y, units[selected].getScreenY());
        if (altDist + 2 < curDist)
            return altIndex;
        return selected;
    }

    public int getSelected()
    {
        return selected;
    }

    public Player getUnit(int index)
    {
        return units[index];
    }

    public int distance(int x1, int x2, int y1, int y2)
    {
        // Every caller passes (x, unitX, y, unitY) in that order.
        return GameConstants.isqrt(Math.abs(x2 - x1) * Math.abs(x2 - x1) + Math.abs(y1 - y2) * Math.abs(y1 - y2));
    }

    /**
     * After beginAnimation, calls one to nine only raise stepTimer and return; the tenth resets
     * phase to 0 and carries on with the update.
     */
    public void updateUnits(int ballX, int ballY, int cameraX, int cameraY, int targetX, int targetY, boolean pendingAttack, int gameState, boolean playerTurn)
    {
        if (phase == 8)
        {
            if (++stepTimer < 10)
                return;
            phase = 0;
            stepTimer = 0;
        }
        // Direction reverses once ballX passes 324 going right or drops below 60 going left, so the
        // support line swings between the edges.
        if (direction == 1 && ballX > 324)
            direction = -1;
        else
        if (direction == -1 && ballX < 60)
            direction = 1;
        // The selected unit's screen position is the anchor for the support line and for unit 14.
        int baseX = units[selected].getScreenX();
        int baseY = units[selected].getScreenY();
        int sign = side != 4 ? -1 : 1;
        int counter = 0;
        // Outside pause and hint, units 0-7 go to the placeUnits pattern at x 96 or 288, chosen by
        // direction, and 80 above or 97 below the anchor. In pause or hint they gather round the
        // selected unit's raw position, and the anchor moves to the focus unit.
        if (gameState != MatchSession.STATE_PAUSE && gameState != MatchSession.STATE_HINT)
            placeUnits(direction == 1 ? 96 : 288, side != 4 ? baseY - 80 : baseY + 97);
        else
            arrangeAround(units[selected].getRawX(), units[selected].getRawY());
        if (gameState == MatchSession.STATE_PAUSE || gameState == MatchSession.STATE_HINT)
        {
            baseX = getFocusUnit().getScreenX();
            baseY = getFocusUnit().getScreenY();
        }
        // counter rises twice per queued unit, so x uses odd steps and y even ones. Example:
        // direction 1, sign 1 gives the first unit (+20, +10) and the second (+60, +20); with
        // direction -1 the first x offset is -20 - 17 = -37.
        for (int i = 0; i < order.length; i++)
        {
            // The selected unit is skipped without advancing counter, so the next unit takes its
            // spacing.
            if (order[i] == selected)
                continue;
            int offsetX = ++counter * direction * 20 - (direction != -1 ? 0 : 17);
            int offsetY = ++counter * sign * 5 - (sign != -1 ? 0 : 17);
            int newX = baseX + offsetX;
            int newY = baseY + offsetY;
            // Targets past an edge are reflected back inside: -12 becomes 17, and 380 becomes 362
            // - 13 = 349 with y also pushed 10 toward the side.
            if (newX < 0)
                newX = 5 + -newX;
            else
            if (newX > 367)
            {
                newX = 362 - (newX - 367);
                newY += side != 4 ? -10 : 10;
            }
            units[order[i]].setTarget(newX, newY);
        }

        // Unit 14 keeps 80 pixels ahead of or behind the anchor, depending on side.
        units[14].setTarget(baseX, baseY + (side != 4 ? -80 : 80));
        // Units are ticked from index 14 down to 0; only those not yet near their target re-aim
        // before the tick.
        for (int i = units.length - 1; i >= 0; i--)
            if (i != selected)
            {
                if (!units[i].isNearTarget())
                    units[i].recalcHeadingToTarget();
                units[i].tick(false, gameState, hasAi, ballY);
            }

        updateAi(ballX, ballY, targetX, targetY, pendingAttack, gameState, playerTurn);
    }

    public void updateAi(int ballX, int ballY, int targetX, int targetY, boolean pendingAttack, int gameState, boolean playerTurn)
    {
        if (hasAi)
            ai.act(ballX, ballY, targetX, targetY, pendingAttack, gameState, playerTurn);
    }

    private void placeUnits(int baseX, int baseY)
    {
        for (int i = 0; i < 8; i++)
        {
            int targetX;
            int targetY;
            switch (i)
            {
            case 0:
                targetX = baseX - 40;
                targetY = baseY;
                break;

            case 1:
                targetX = baseX;
                targetY = baseY;
                break;

            case 2:
                targetX = baseX + 40;
                targetY = baseY;
                break;

            case 3:
                targetX = baseX - 20;
                targetY = baseY + (side != 4 ? -30 : 47);
                break;

            case 4:
                targetX = baseX + 20;
                targetY = baseY + (side != 4 ? -30 : 47);
                break;

            case 5:
                targetX = baseX - 60;
                targetY = baseY + (side != 4 ? -30 : 47);
                break;

            case 6:
                targetX = baseX + 60;
                targetY = baseY + (side != 4 ? -30 : 47);
                break;

            default:
                targetX = baseX;
                targetY = baseY + (side != 4 ? -60 : 77);
                break;
            }
            units[i].setTarget(targetX, targetY);
        }

    }

    public Player getFocusUnit()
    {
        return units[inAltRow ? 7 : 1];
    }

    /**
     * The inclusive bound 14 covers all fifteen units.
     */
    public void resetUnits()
    {
        for (int i = 0; i <= 14; i++)
            units[i].setMode(Player.STATE_SLIDE);

    }

    /**
     * Unit 1 takes the selected unit's slot when the selected index is 0-7 and not 1, and slot 1
     * when it is outside 0-7. When the selected index is 1, no slot is computed, so scrap still
     * holds unit 0's values.
     */
    public void arrangeAround(int x, int y)
    {
        int[] scrap = new int[2];
        for (int i = 0; i < 8; i++)
        {
            if (i == 1)
            {
                if (selected != 1)
                {
                    if (selected >= 0 && selected <= 7)
                    {
                        computeSlot(scrap, selected, x, y);
                        inAltRow = true;
                    } else
                    {
                        computeSlot(scrap, i, x, y);
                        inAltRow = false;
                    }
                } else
                {
                    inAltRow = true;
                }
            } else
            {
                computeSlot(scrap, i, x, y);
            }
            units[i].setTarget(scrap[0], scrap[1]);
            // STATE_FLIP marks a unit as arrived; allReady reports true once units 0-7 all have
            // it.
            if (units[i].isNearTarget())
                units[i].setMode(Player.STATE_FLIP);
        }

        scrap = null;
    }

    public void shiftGroup(boolean invert, int dist)
    {
        // sign is +1 for (invert, side 0) or (no invert, side 4) and -1 otherwise; every unit's
        // raw y moves by sign * dist.
        int sign = invert && side == 0 || !invert && side == 4 ? 1 : -1;
        for (int i = 0; i < units.length; i++)
        {
            int offY = units[i].getRawY() + sign * dist;
            units[i].setPosY(offY);
        }

    }

    /**
     * Moves every unit 2 or 3 pixels, toward smaller y on side 4 and larger y on side 0.
     */
    public void shiftRows(boolean large)
    {
        int step = large ? 3 : 2;
        int sign = side == 4 ? -1 : 1;
        for (int i = 0; i < units.length; i++)
        {
            int offY = units[i].getRawY() + sign * step;
            units[i].setPosY(offY);
        }

    }

    public boolean allReady()
    {
        for (int i = 0; i < 8; i++)
            if (units[i].getStatus() != Player.STATE_FLIP)
                return false;

        return true;
    }

    /**
     * A tighter version of the placeUnits pattern, in steps of 6, 9, 12, 18 and 27 pixels; a slot
     * outside 0-7 leaves out unchanged.
     */
    private void computeSlot(int[] out, int slot, int centerX, int centerY)
    {
        switch (slot)
        {
            case 0:
                out[0] = centerX - 12;
                out[1] = centerY;
                break;

            case 1:
                out[0] = centerX;
                out[1] = centerY + (side != 4 ? -27 : 27);
                break;

            case 2:
                out[0] = centerX + 12;
                out[1] = centerY;
                break;

            case 3:
                out[0] = centerX - 6;
                out[1] = centerY + (side != 4 ? -9 : 9);
                break;

            case 4:
                out[0] = centerX + 6;
                out[1] = centerY + (side != 4 ? -9 : 9);
                break;

            case 5:
                out[0] = centerX - 18;
                out[1] = centerY + (side != 4 ? -9 : 9);
                break;

            case 6:
                out[0] = centerX + 18;
                out[1] = centerY + (side != 4 ? -9 : 9);
                break;

            case 7:
                out[0] = centerX;
                out[1] = centerY + (side != 4 ? -18 : 18);
                break;

            default:
                break;
        }
    }

    /**
     * unitCount is both the array index and the unit number passed to setup; a sixteenth call
     * throws ArrayIndexOutOfBoundsException.
     */
    public void addUnit(String unitName)
    {
        units[unitCount] = new Player();
        units[unitCount].setup(unitName, side, unitCount, false, hasAi, difficulty, this);
        unitCount++;
    }

    public String getName()
    {
        return name;
    }

    public int getPrimaryColor()
    {
        return primaryColor;
    }

    /**
     * The test is true when hasAi equals computerChangesKit, so on a clash exactly one of the two
     * sides switches to paletteB. Any exception while building the image leaves spriteSheet as it
     * was.
     */
    public void loadSprite(Crc32 crc, boolean coloursClash, boolean computerChangesKit)
    {
        if (coloursClash)
            if (hasAi && computerChangesKit || !hasAi && !computerChangesKit)
            {
                primaryColor = colorForIndex(paletteB & 0xf);
                secondaryColor = colorForIndex(paletteB >> 4 & 0xf);
                accentColor = colorForIndex(paletteB >> 8 & 0xf);
            }
        try
        {
            spriteSheet = Image.createImage(loadPackedSprite(crc, "/gfx/sprite.png", 2507), 0, 2507);
        }
        catch(Exception e) { }
    }

    /**
     * Score steps are 5 here, 2 for addConversion and 3 for addGoal.
     */
    public void addTry()
    {
        score += 5;
    }

    public void addConversion()
    {
        score += 2;
    }

    public void addGoal()
    {
        score += 3;
    }

    public int getScore()
    {
        return score;
    }

    public int getPhase()
    {
        return phase;
    }

    public void setPhase(int newPhase)
    {
        phase = newPhase;
    }

    /**
     * Makes updateUnits return early for the next nine calls.
     */
    public void beginAnimation()
    {
        phase = 8;
        stepTimer = 0;
    }

    /**
     * The selected unit is left out here so drawSelected can draw it on its own.
     */
    public void drawUnits(Graphics g, int clipX, int clipY)
    {
        for (int i = 0; i < units.length; i++)
            if (i != selected && units[i].intersects(clipX, clipY))
                drawSlot(g, units[i].getRawX() - clipX, units[i].getRawY() - clipY, i);

    }

    public void drawSelected(Graphics g, int clipX, int clipY, Ball ball)
    {
        if (units[selected].intersects(clipX, clipY))
            drawSlot(g, units[selected].getRawX() - clipX, units[selected].getRawY() - clipY, selected);
    }

    /**
     * The 17x17 clip shows one frame, because the sheet is drawn shifted up by frame * 17 pixels;
     * anchor 20 is Graphics.TOP | Graphics.LEFT. The clip is then reset to 120x130.
     */
    public void drawSlot(Graphics g, int x, int y, int slot)
    {
        g.setClip(x, y, 17, 17);
        g.drawImage(spriteSheet, x, y - units[slot].getSpriteFrame() * 17, 20);
        g.setClip(0, 0, 120, 130);
    }

    protected int colorForIndex(int idx)
    {
        switch (idx)
        {
        case COLOR_WHITE:
            return 0xffffff;

        case COLOR_DARK_BLUE:
            return DARK_BLUE_RGB;

        case COLOR_BLUE:
            return BLUE_RGB;

        case 3:
            return 0xff0000;

        case COLOR_GREEN:
            return GREEN_RGB;

        case 5:
            return 0;

        case 6:
            return 52479;

        case 7:
            return 0xcc9900;
        }
        return DARK_GREEN_RGB;
    }

    // Reads the PNG, recolours its PLTE entries with the team colours and rewrites the chunk CRC
    private byte[] loadPackedSprite(Crc32 crc, String resourcePath, int outLen)
    {
        // keyIdx is where the chunk type bytes start, and keyLen takes only the lowest byte of
        // PNG's big-endian chunk length.
        int keyIdx = 0;
        int keyLen = 0;
        DataInputStream dataInputstream = null;
        ByteArrayInputStream bArrayInputStream = null;
        int val[] = new int[outLen];
        try
        {
            InputStream inputstream = getClass().getResourceAsStream(resourcePath);
            byte tempVals[] = new byte[outLen];
            boolean finished = false;
            int soFar = 0;
            // Reads until the buffer is full or the stream returns -1, since a single read may
            // return fewer bytes.
            do
            {
                int n = inputstream.read(tempVals, soFar, tempVals.length - soFar);
                soFar += n;
                if (n == -1)
                    finished = true;
            } while (!finished && soFar < tempVals.length);
            inputstream.close();
            bArrayInputStream = new ByteArrayInputStream(tempVals);
            dataInputstream = new DataInputStream(bArrayInputStream);
            // A resource shorter than outLen leaves the rest of the buffer zero.
            for (int i = 0; i < val.length; i++)
                val[i] = dataInputstream.readUnsignedByte();

            bArrayInputStream.close();
            bArrayInputStream = null;
        }
        catch (Exception e)
        {
            dataInputstream = null;
            bArrayInputStream = null;
        }
        // Every byte offset inside the palette data is tried as the start of a triple, not only
        // multiples of three, and a replaced triple is matched against the three source colours.
        for (int i = 0; i < val.length; i++)
            if (val[i] == 80 && val[i + 1] == 76 && val[i + 2] == 84 && val[i + 3] == 69)
            {
                keyIdx = i;
                keyLen = val[i - 1];
            } else
            if (i >= keyIdx + 4 && i < keyIdx + 4 + keyLen)
                if (matchesColor(val[i], val[i + 1], val[i + 2], 0xcc0000))
                {
                    val[i] = (primaryColor & 0xff0000) >> 16;
                    val[i + 1] = (primaryColor & 0xff00) >> 8;
                    val[i + 2] = primaryColor & 0xff;
                } else
                if (matchesColor(val[i], val[i + 1], val[i + 2], 0xf0ebeb))
                {
                    val[i] = (secondaryColor & 0xff0000) >> 16;
                    val[i + 1] = (secondaryColor & 0xff00) >> 8;
                    val[i + 2] = secondaryColor & 0xff;
                } else
                if (matchesColor(val[i], val[i + 1], val[i + 2], 0xa90000))
                {
                    val[i] = (accentColor & 0xff0000) >> 16;
                    val[i + 1] = (accentColor & 0xff00) >> 8;
                    val[i + 2] = accentColor & 0xff;
                }

        // Following the PNG rule, the CRC covers the chunk type plus data and is written
        // big-endian right after the data. Example: keyLen 12 gives a 16-byte payload, and the CRC
        // lands at keyIdx + 16.
        int payload[] = new int[keyLen + 4];
        System.arraycopy(val, keyIdx, payload, 0, payload.length);
        long checkedCrc = crc.computeCrc(payload, payload.length);
        payload = null;
        int crcInts[] = new int[4];
        crcInts[0] = (int)((checkedCrc & 0xff000000) >> 24);
        crcInts[1] = (int)((checkedCrc & 0xff0000) >> 16);
        crcInts[2] = (int)((checkedCrc & 0xff00) >> 8);
        crcInts[3] = (int)(checkedCrc & 0xff);
        System.arraycopy(crcInts, 0, val, keyIdx + keyLen + 4, crcInts.length);
        crcInts = null;
        // Each int is narrowed back to a byte so Image.createImage can decode the buffer.
        byte hv[] = new byte[val.length];
        for (int i = 0; i < hv.length; i++)
            hv[i] = (byte)val[i];

        return hv;
    }

    private boolean matchesColor(int r, int g, int b, int targetRgb)
    {
        return r == (targetRgb & 0xff0000) >> 16 && g == (targetRgb & 0xff00) >> 8 && b == (targetRgb & 0xff);
    }

    /**
     * Fills out with {x, y}; formations 11 and 15 share one row, 7 has its own table, and any
     * other value uses GameConstants.playerPositions.
     */
    public void fillPosition(int[] out, int slot, int formation, int ballX, int ballY, boolean holdingBall, int side1)
    {
        switch (formation)
        {
        case 11:
        case 15:
            // The row runs 14 pixels apart from x 94, so slot 3 starts at 136; random.nextInt() %
            // 4 can be negative, giving jitter from -3 to 3.
            out[0] = 94 + slot * 14;
            if (holdingBall)
                if (side1 == 4)
                    out[1] = 416;
                else
                    out[1] = 352;
            else
            if (side1 == 4)
                out[1] = 672;
            else
                out[1] = 96;
            out[0] += random.nextInt() % 4;
            out[1] += random.nextInt() % 4;
            break;

        case 7:
            boolean leftTouch = ballX <= 0;
            // For formation 7, ballX zero or less puts units on the left x values, otherwise on the
            // mirrored right ones.
            out[1] = side1 != 4 ? ballY - 34 : ballY + 15;
            switch (slot)
            {
            case 0:
                out[0] = leftTouch ? 32 : 342;
                break;

            case 1:
                out[0] = leftTouch ? 16 : 358;
                out[1] += side1 != 4 ? -20 : 20;
                break;

            case 2:
                out[0] = leftTouch ? 107 : 267;
                break;

            case 3:
                out[0] = leftTouch ? 62 : 312;
                break;

            case 4:
                out[0] = leftTouch ? 77 : 297;
                break;

            case 5:
                out[0] = leftTouch ? 47 : 327;
                break;

            case 6:
                out[0] = leftTouch ? 92 : 282;
                break;

            case 7:
                out[0] = leftTouch ? 122 : 252;
                break;

            case 8:
                out[0] = leftTouch ? 112 : 262;
                out[1] += side1 != 4 ? -40 : 40;
                break;

            case MatchSession.STATE_BRAKE:
                out[0] = leftTouch ? 132 : 242;
                out[1] += side1 != 4 ? -45 : 45;
                break;

            case 10:
                out[0] = leftTouch ? 32 : 342;
                out[1] += side1 != 4 ? -40 : 40;
                break;

            case 11:
                out[0] = leftTouch ? 152 : 222;
                out[1] += side1 != 4 ? -50 : 50;
                break;

            case 12:
                out[0] = leftTouch ? 172 : 202;
                out[1] += side1 != 4 ? -55 : 55;
                break;

            case 13:
                out[0] = 192;
                out[1] += side1 != 4 ? -60 : 60;
                break;

            case 14:
                out[0] = leftTouch ? 112 : 262;
                out[1] += side1 != 4 ? -65 : 65;
                break;
            }
            // Jitter here ranges from -2 to 2.
            out[0] += random.nextInt() % 3;
            out[1] += random.nextInt() % 3;
            break;

        default:
            // For side1 0, y is mirrored as 737 - y, so 400 becomes 337.
            out[0] = GameConstants.playerPositions[slot][0];
            out[1] = GameConstants.playerPositions[slot][1];
            if (side1 == 0)
                out[1] = 386 - (out[1] - 351);
            break;
        }
    }

    /**
     * Writes the identity fields first and the runtime state after them; load reads from selected
     * onward.
     */
    public void save(DataOutputStream out)
        throws IOException
    {
        out.writeUTF(name);
        out.writeInt(side);
        out.writeByte(difficulty);
        out.writeShort(paletteA);
        out.writeShort(paletteB);
        out.writeBoolean(hasAi);
        out.writeInt(selected);
        out.writeInt(unitCount);
        out.writeInt(stepTimer);
        out.writeInt(score);
        out.writeInt(phase);
        out.writeInt(direction);
        out.writeBoolean(inAltRow);
        for (int i = 0; i < 6; i++)
            out.writeInt(order[i]);

        for (int i = 0; i < units.length; i++)
            units[i].save(out);

    }

    /**
     * name, side, difficulty and hasAi must already be set, as after init, because addUnit and the
     * EnemyAi creation read them.
     */
    public void load(DataInputStream in)
        throws IOException
    {
        selected = in.readInt();
        unitCount = in.readInt();
        stepTimer = in.readInt();
        score = in.readInt();
        phase = in.readInt();
        direction = in.readInt();
        inAltRow = in.readBoolean();
        order = new int[6];
        for (int i = 0; i < 6; i++)
            order[i] = in.readInt();

        units = new Player[15];
        for (int i = 0; i < units.length; i++)
        {
            // Each unit is rebuilt through addUnit before reading its own state, which leaves
            // unitCount at 15 whatever value was read.
            unitCount = i;
            addUnit("");
            units[i].load(in);
        }

        if (hasAi)
            ai = new EnemyAi();
    }

    /**
     * Fills order with 8 to 13, the ids isReserveSlot accepts, and starts direction at 1.
     */
    public void initOrder()
    {
        for (int i = 0; i < order.length; i++)
            order[i] = i + 8;

        direction = 1;
    }

    /**
     * Moves the first match to the back and shifts later entries left: {8,9,10,11,12,13} less 10
     * gives {8,9,11,12,13,10}; an index that is absent leaves order unchanged.
     */
    public void removeFromOrder(int index)
    {
        boolean found = false;
        for (int i = 0; i < order.length; i++)
            if (!found && order[i] == index)
                found = true;
            else
            if (found)
                order[i - 1] = order[i];

        if (found)
            order[5] = index;
    }

    public boolean isReserveSlot(int id)
    {
        return id >= 8 && id <= 13;
    }

    /**
     * Prefers the lead queued unit when it is within 100 and ahead of the selected unit for this
     * side; otherwise it falls back to nearestOtherIndex from the selected position.
     */
    public int findClosestAlly()
    {
        int aX = units[order[0]].getScreenX();
        int aY = units[order[0]].getScreenY();
        int pX = units[selected].getScreenX();
        int pY = units[selected].getScreenY();
        if (distance(pX, aX, pY, aY) < 100 && (aY > pY && side == 4 || aY < pY && side == 0))
            return order[0];
        else
            return nearestOtherIndex(pX, pY);
    }

    public int getLeadIndex()
    {
        return order[0];
    }

    /**
     * Reads and writes the enclosing field's units, selected, phase, random and difficulty
     * directly.
     */
    class EnemyAi
    {

        /**
         * While above 0, each frame counts it up; past 5 it resets to 0.
         */
        private int idleCounter;

        /**
         * The random moduli need difficulty to differ from 20 and 6, or the division throws
         * ArithmeticException.
         */
        public void act(int ballX, int ballY, int targetX, int targetY, boolean pendingAttack, int state, boolean playerTurn)
        {
            switch (state)
            {
            case MatchSession.STATE_PLACE:
                if (units[selected].isHoldingBall())
                {
                    int dist;
                    if ((dist = distance(units[selected].getScreenX(), targetX, units[selected].getScreenY(), targetY)) < 20)
                    {
                        // random.nextInt() can be negative, but the remainder is zero only about
                        // once in (20 - difficulty) calls, so the else branch is the rare one.
                        if (random.nextInt() % (20 - difficulty) != 0 && !units[selected].isDone())
                        {
                            if (random.nextInt() % (6 - difficulty) == 0)
                            {
                                phase = 4;
                                idleCounter = 1;
                            }
                        } else
                        {
                            // The distance is packed above the low five bits: a distance of 7
                            // gives 2 + 224 = 226.
                            phase = 2 + (dist << 5);
                            idleCounter = 0;
                        }
                    } else
                    if (idleCounter > 0)
                    {
                        // Started at 1, the counter reaches 6 after five frames and then clears.
                        if (++idleCounter > 5)
                            idleCounter = 0;
                    } else
                    {
                        units[selected].setHeading(Player.directionToAngle(side));
                    }
                } else
                {
                    idleCounter = 0;
                    // Without the ball, the selection follows bestTarget toward the ball each
                    // frame and the chosen unit aims at it.
                    selected = bestTarget(ballX, ballY);
                    units[selected].aimAt(ballX, ballY);
                    // Random halving: about half of the matching frames switch to STATE_TURN.
                    if (pendingAttack && units[selected].containsPoint(targetX, targetY) && units[selected].getMode() == Player.STATE_SLIDE && Math.abs(random.nextInt()) % 2 == 0)
                        units[selected].setMode(Player.STATE_TURN);
                }
                break;

            case MatchSession.STATE_BRAKE:
                if (playerTurn)
                {
                    // In STATE_BRAKE the phase follows the ball's y against each side's thresholds:
                    // 19 near, 17 far, 11 between.
                    if (side == 4 && ballY > 300 || side == 0 && ballY < 468)
                        phase = 19;
                    else
                    if (side == 4 && ballY < 192 || side == 0 && ballY > 576)
                        phase = 17;
                    else
                        phase = 11;
                    break;
                }
                break;

            default:
                break;
            }
        }

        EnemyAi()
        {
            idleCounter = 0;
        }
    }

}
