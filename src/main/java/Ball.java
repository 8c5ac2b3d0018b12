/*
 * Models a thrown ball in GameConstants fixed point. launch sets a direction and an energy, and
 * each update moves the ball along the sine and cosine of that direction, scaled by energy. The
 * same update tracks a parabolic altitude that bounces lower each time and drains energy by tier
 * until the ball stops. draw clips one cell out of a sprite sheet, chosen by altitude size,
 * animation frame and orientation. save and load use one shared field order. reset(true) holds the
 * ball: it still animates but does not move.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A thrown ball on a J2ME screen: position, direction and energy in GameConstants fixed point,
 * plus a sprite frame and size chosen from its altitude.
 */
public class Ball {
    private int energy;
    private int reserve;
    private int drain;
    private int direction;
    private int range;
    private int x;
    private int y;
    private int drawX;
    private int drawY;
    private int altitude;
    private int travelled;
    private int frame;
    private int screenHeight;
    private int screenWidth;
    private int bounces;
    private boolean landscape;
    private boolean crossedMiddle;
    private boolean held;

    /**
     * Fraction of energy lost per update, indexed by energyTier, so faster balls lose a smaller
     * share.
     */
    private final int[] decayRates = {
        GameConstants.parseFixed("0.01"),
        GameConstants.parseFixed("0.05"),
        GameConstants.parseFixed("0.1"),
        GameConstants.parseFixed("0.5")
    };

    private final int[] heights = {10, 12, 14, 16};
    private final int[] widths = {5, 6, 7, 8};
    /**
     * Row tops in the sprite sheet. The first four are cumulative landscape row heights (widths:
     * 0, 0+5, 5+6, 11+7) and the last four continue with portrait row heights (26+10, 36+12,
     * 48+14), selected by sizeIndex or sizeIndex+4 in draw.
     */
    private final int[] offsets = {0, 5, 11, 18, 26, 36, 48, 62};

    private Image image;

    public Ball(int startX, int startY, int width, int height) {
        x = startX;
        y = startY;
        altitude = 0;
        screenWidth = width;
        screenHeight = height;
        frame = 0;
        bounces = 0;
        // Energy stays 0 until launch, so update neither animates nor moves the ball before then.
        reset(false);
        loadImage();
        landscape = true;
    }

    /**
     * draw uses the image, so loadImage has to run again before the ball is next drawn.
     */
    public void releaseImage() {
        image = null;
        Runtime.getRuntime().gc();
    }

    /**
     * A failed load is swallowed and leaves image unchanged.
     */
    public void loadImage() {
        try {
            image = Image.createImage("/gfx/ball.png");
        } catch (Exception ignored) {
        }
    }

    /**
     * The y threshold 384 test is inverted while crossedMiddle is set. For example, y = 400 gives
     * true normally and false after a crossing.
     */
    public boolean isPastMiddle() {
        boolean past = y > 384;
        if (crossedMiddle) {
            return !past;
        }
        return past;
    }

    public void setX(int position) {
        x = position;
    }

    public void setY(int position) {
        y = position;
    }

    public void setAltitude(int value) {
        altitude = value;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getAltitude() {
        return altitude;
    }

    public int getLeft() {
        // Half the height is used for the horizontal extent, matching landscape draw, where a cell
        // is heights wide.
        return getX() - (getHeight() >> 1);
    }

    public int getTop() {
        return getY() - (getWidth() >> 1);
    }

    public boolean isHeld() {
        return held;
    }

    /**
     * Holding sets energy to 1 so frames keep advancing, while update skips movement. Both cases
     * clear bounces and altitude.
     */
    public void reset(boolean held) {
        this.held = held;
        if (held) {
            crossedMiddle = false;
            landscape = true;
            energy = 1;
            frame = 0;
        }
        bounces = 0;
        altitude = 0;
    }

    public void update(int delta, int gravity) {
        // frame wraps only on equality, so it must already be below the new count. setLandscape
        // resets it to 0 for this reason.
        int maxFrames = landscape ? 2 : 4;
        if (energy > 0) {
            frame++;
            if (frame == maxFrames) {
                frame = 0;
            }
        }
        if (!isHeld() && energy > 0) {
            travelled += delta;
            // x follows the sine and y decreases with the cosine, so a direction of 0 moves up the
            // screen.
            x += GameConstants.fromFixed(GameConstants.mul(GameConstants.mul(energy, GameConstants.sin(direction)), delta));
            int oldY = y;
            y -= GameConstants.fromFixed(GameConstants.mul(GameConstants.mul(energy, GameConstants.cos(direction)), delta));
            // Altitude is reserve·t − 150·t² over the time since the last landing, so it rises and
            // then falls back to zero.
            altitude = GameConstants.fromFixed(GameConstants.mul(reserve, travelled) - GameConstants.mul(GameConstants.toFixed(150), GameConstants.square(travelled)));
            if (altitude <= 0) {
                // Halving reserve makes each following hop lower (100 becomes 50), and restarting
                // travelled begins the new arc at zero.
                reserve = reserve >> 1;
                travelled = 0;
                bounces++;
            }
            if (!crossedMiddle) {
                // Only a strict pass across 384 counts; a step that ends exactly on 384 does not
                // set the flag. Once set, the flag clears on the first later update with bounces
                // above zero.
                crossedMiddle = (oldY < 384 && y > 384) || (oldY > 384 && y < 384);
            } else if (bounces > 0) {
                crossedMiddle = false;
            }
            // energyTier also zeroes reserve in tier 2. After that, altitude is never positive, so
            // every further update counts a bounce.
            int tier = energyTier();
            // Example: an energy of 120 is tier 0, so it drains 1.2 and leaves 118.8.
            drain = GameConstants.mul(energy, decayRates[tier]);
            energy -= drain;
            // Snapping to 0 below 20 makes isDead true and stops all movement in update.
            if (energy < GameConstants.toFixed(20)) {
                energy = 0;
            }
        }
    }

    public boolean hasBounced() {
        return bounces > 0;
    }

    private int energyTier() {
        if (energy > GameConstants.toFixed(100)) {
            return 0;
        }
        if (energy > GameConstants.toFixed(80)) {
            return 1;
        }
        if (energy > GameConstants.toFixed(40)) {
            reserve = 0;
            return 2;
        }
        return 3;
    }

    /**
     * For example, altitude 12 gives index 2: a height of 14 and a width of 7.
     */
    public int getSizeIndex() {
        if (altitude <= 2) {
            return 0;
        }
        if (altitude <= 10) {
            return 1;
        }
        if (altitude <= 15) {
            return 2;
        }
        return 3;
    }

    public void launch(int angle, int rangeValue, int power) {
        direction = angle;
        energy = computeEnergy(power);
        // reserve starts equal to energy, so the first hop's height grows with launch power.
        reserve = energy;
        range = rangeValue;
        travelled = 0;
        bounces = 0;
        // Passing false leaves the ball loose, which is the state in which update moves it.
        reset(false);
    }

    public void setDirection(int angle) {
        direction = angle;
    }

    /**
     * Codes 2 and 5 turn by 5 degrees in opposite senses, and the sense is mirrored while the
     * direction lies strictly between 90 and 270 degrees. Other codes do nothing, and direction is
     * never wrapped.
     */
    public void rotate(int dir) {
        if (dir == 2) {
            if (direction > GameConstants.toRadians(GameConstants.toFixed(90)) && direction < GameConstants.toRadians(GameConstants.toFixed(270))) {
                direction += GameConstants.toRadians(GameConstants.toFixed(5));
            } else {
                direction -= GameConstants.toRadians(GameConstants.toFixed(5));
            }
        } else if (dir == 5) {
            if (direction > GameConstants.toRadians(GameConstants.toFixed(90)) && direction < GameConstants.toRadians(GameConstants.toFixed(270))) {
                direction -= GameConstants.toRadians(GameConstants.toFixed(5));
            } else {
                direction += GameConstants.toRadians(GameConstants.toFixed(5));
            }
        }
    }

    /**
     * Either code is refused whenever the direction is strictly between 90 and 270 degrees. Every
     * other case returns true.
     */
    public boolean canRotate(int dir) {
        if (dir == 2 && direction > GameConstants.toRadians(GameConstants.toFixed(90)) && direction < GameConstants.toRadians(GameConstants.toFixed(270))
                || dir == 5 && direction > GameConstants.toRadians(GameConstants.toFixed(90)) && direction < GameConstants.toRadians(GameConstants.toFixed(270))) {
            return false;
        }
        return true;
    }

    private int computeEnergy(int power) {
        // Energy is 80 + 35·power/7. Power 7 gives 115 (tier 0), and power 0 gives 80, which is
        // tier 2.
        int factor = GameConstants.div(GameConstants.toFixed(power), GameConstants.toFixed(7));
        return GameConstants.toFixed(80) + GameConstants.mul(GameConstants.toFixed(35), factor);
    }

    public void setLandscape(boolean value) {
        // Reset because the frame count differs between orientations.
        landscape = value;
        frame = 0;
    }

    /**
     * The clip limits drawing to one cell, and the image is shifted left by frame·cellWidth and up
     * by the row offset so that cell shows. Anchor 20 is Graphics.TOP | LEFT. The clip is then
     * restored to the full screen.
     */
    public void draw(Graphics g, int cameraX, int cameraY, int mode) {
        if (mode == MatchSession.STATE_HINT || mode == MatchSession.STATE_PAUSE) {
            // not drawn in these modes
        } else if (!landscape) {
            int sizeIndex = getSizeIndex();
            drawX = x - (widths[sizeIndex] >> 1);
            drawY = y - (heights[sizeIndex] >> 1);
            g.setClip(drawX - cameraX, drawY - cameraY, widths[sizeIndex], heights[sizeIndex]);
            g.drawImage(image, drawX - frame * widths[sizeIndex] - cameraX, drawY - offsets[sizeIndex + 4] - cameraY, 20);
            g.setClip(0, 0, screenWidth, screenHeight);
        } else {
            int sizeIndex = getSizeIndex();
            drawX = x - (heights[sizeIndex] >> 1);
            drawY = y - (widths[sizeIndex] >> 1);
            g.setClip(drawX - cameraX, drawY - cameraY, heights[sizeIndex], widths[sizeIndex]);
            g.drawImage(image, drawX - frame * heights[sizeIndex] - cameraX, drawY - offsets[sizeIndex] - cameraY, 20);
            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    public boolean contains(int tx, int ty) {
        // Strict bounds: a point exactly 4 units from the centre is outside.
        return x - 4 < tx && x + 4 > tx && y - 4 < ty && y + 4 > ty;
    }

    public boolean isDead() {
        return energy <= 0;
    }

    public void deflect() {
        // A half turn.
        direction = direction + GameConstants.PI_FIXED;
        // Integer arithmetic, so 100 becomes 66. direction is not normalised after the half turn.
        energy = energy * 2 / 3;
    }

    public int getHeight() {
        return heights[getSizeIndex()];
    }

    public int getWidth() {
        return widths[getSizeIndex()];
    }

    /**
     * load reads the same sequence, so the two methods must change together. The image,
     * orientation, crossedMiddle and screen size are not written.
     */
    public void save(DataOutputStream out) throws IOException {
        out.writeInt(x);
        out.writeInt(y);
        out.writeInt(altitude);
        out.writeInt(drawX);
        out.writeInt(drawY);
        out.writeInt(direction);
        out.writeInt(range);
        out.writeInt(energy);
        out.writeInt(reserve);
        out.writeInt(drain);
        out.writeInt(frame);
        out.writeInt(travelled);
        out.writeInt(bounces);
        out.writeBoolean(held);
    }

    public void load(DataInputStream in) throws IOException {
        x = in.readInt();
        y = in.readInt();
        altitude = in.readInt();
        drawX = in.readInt();
        drawY = in.readInt();
        direction = in.readInt();
        range = in.readInt();
        energy = in.readInt();
        reserve = in.readInt();
        drain = in.readInt();
        frame = in.readInt();
        travelled = in.readInt();
        bounces = in.readInt();
        held = in.readBoolean();
    }
}
