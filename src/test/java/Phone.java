import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.rules.ExternalResource;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * The phone for the tests: MicroEmulator's headless host started straight into GameMidlet from
 * the JAD, with memory record stores, and keys sent as the phone sends them.
 */
final class Phone {

    static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, FIRE = Canvas.FIRE;
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42, POUND = 35;

    private Phone() {
    }

    /** Starts the host and the game, as the phone does when the player opens it. */
    static GameMidlet start() throws Exception {
        // With the system class loader the host and the tests share one GameMidlet class, so the
        // cast in current() holds.
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "Rugby.jad", "GameMidlet"});
        return current();
    }

    /** Starts GameMidlet anew in the same host, so the record stores that it left stay. */
    static GameMidlet restart() throws Exception {
        // The host is kept in Common's private static "instance". initMIDlet is called on that
        // same object, with TRUE, so the memory record stores the last run wrote are still there.
        Field instance = Common.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Method init = Common.class.getMethod("initMIDlet", boolean.class);
        init.invoke(instance.get(null), Boolean.TRUE);
        return current();
    }

    /** The game started once for a class of tests, and ended after them. */
    static final class Game extends ExternalResource {
        GameMidlet midlet;

        protected void before() throws Throwable {
            midlet = start();
        }

        protected void after() {
            try {
                stop(midlet);
            } catch (Exception e) {
                // after() cannot throw a checked exception, so a failure to exit is rethrown
                // unchecked.
                throw new AssertionError(e);
            }
        }
    }

    /** Ends a game that a test leaves running, so that the next one starts alone on the phone. */
    static void stop(GameMidlet midlet) throws Exception {
        // A MIDlet that no longer has a context in the bridge is not exited again. A null MIDlet,
        // from a test that failed before start, is passed over.
        if (midlet != null && MIDletBridge.getMIDletContext(midlet) != null) {
            serially(midlet, midlet::exitGame);
        }
    }

    private static GameMidlet current() throws Exception {
        GameMidlet midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        // Right after start no Displayable is current yet, and canvas() would cast null.
        waitFor(() -> Display.getDisplay(midlet).getCurrent() != null);
        return midlet;
    }

    /** From the logo to the main menu: the splash, then FIRE. */
    static MenuScreen mainMenu(GameMidlet midlet) throws Exception {
        MenuScreen menu = (MenuScreen) canvas(midlet).getScreen();
        // FIRE reaches the main menu only from the splash. The logo comes first, so the key waits
        // for that state.
        waitFor(() -> menu.state == MenuScreen.STATE_SPLASH);
        action(midlet, FIRE);
        return menu;
    }

    /** New game, friendly, the first team (England), then the first opponent left (Scotland). */
    static MatchSession friendly(GameMidlet midlet) throws Exception {
        mainMenu(midlet);
        // The four FIREs are new game, friendly, the first team and the first opponent.
        for (int i = 0; i < 4; i++) {
            action(midlet, FIRE);
        }
        return match(midlet);
    }

    /**
     * Plays on as a player who only takes what comes to him: FIRE to start, on kick-offs, drop outs, throws and
     * the kicking meters, '1' in the choose-play menus. Says whether half time came.
     */
    static boolean playToFullTime(GameMidlet midlet, MatchSession match) throws Exception {
        boolean halfTime = false;
        // The loop ends as soon as the canvas shows a screen other than this match, or after 20000
        // ticks.
        for (int t = 0; t < 20000 && canvas(midlet).getScreen() == match; t++) {
            int state = state(match);
            if ("half time".equals(field(match, "message"))) {
                halfTime = true;
            }
            // In the states that wait for the player, FIRE goes in only on every tenth tick. The
            // match steps alone in between.
            if (t % 10 == 0 && (state == MatchSession.STATE_START || state == MatchSession.STATE_OVER
                    || state == MatchSession.STATE_SPEED || state == MatchSession.STATE_MENU
                    || state == MatchSession.STATE_WAIT || state == MatchSession.STATE_DECIDE
                    || state == MatchSession.STATE_REPLAY)) {
                action(midlet, FIRE);
            } else if (state == MatchSession.STATE_BRAKE || state == MatchSession.STATE_COUNT) {
                // The char '1' widens to key code 49.
                key(midlet, '1');
            }
            // The test steps the match itself, because match() paused its timer.
            match.tick();
        }
        return halfTime;
    }

    /** Waits for the match that the menu started, and pauses its timer so the test steps its time. */
    static MatchSession match(GameMidlet midlet) throws Exception {
        waitFor(() -> canvas(midlet).getScreen() instanceof MatchSession);
        MatchSession match = (MatchSession) canvas(midlet).getScreen();
        // Pausing runs on the event thread. "running" is then forced back to true, so the match
        // counts as running while only the test's tick() calls move it.
        serially(midlet, match::pause);
        set(match, "running", Boolean.TRUE);
        return match;
    }

    static int state(MatchSession match) throws Exception {
        return (Integer) field(match, "state");
    }

    static Ball ball(MatchSession match) throws Exception {
        return (Ball) field(match, "ball");
    }

    /** FIRE on "press fire to start", then a short kick from the centre; play is open after it. */
    static void kickOff(GameMidlet midlet, MatchSession match) throws Exception {
        // This first FIRE leaves "press fire to start".
        action(midlet, FIRE);
        // FIRE is held down across exactly one tick, which gives the short kick. action() would
        // press and release with no tick in between.
        press(midlet, canvas(midlet).getKeyCode(FIRE));
        match.tick();
        release(midlet, canvas(midlet).getKeyCode(FIRE));
    }

    /** Keeps the player's selected man under the ball until he picks it up. */
    static Player takeBall(MatchSession match) throws Exception {
        Ball ball = ball(match);
        // Gives up after 100 ticks. Each tick the man is put 8 up and left of the ball: a ball at
        // (120, 90) puts him at (112, 82).
        for (int i = 0; i < 100 && !match.getPlayerTeam().selectedUnit().isHoldingBall(); i++) {
            match.getPlayerTeam().selectedUnit().setPosX(ball.getX() - 8);
            match.getPlayerTeam().selectedUnit().setPosY(ball.getY() - 8);
            match.tick();
        }
        if (!match.getPlayerTeam().selectedUnit().isHoldingBall()) {
            throw new AssertionError("the player never got the ball: state " + state(match));
        }
        return match.getPlayerTeam().selectedUnit();
    }

    /** Steps the match until the state is reached. */
    static void tickUntil(MatchSession match, int state) throws Exception {
        // At most 500 ticks, then the failure names both the wanted state and the one reached.
        for (int i = 0; i < 500 && state(match) != state; i++) {
            match.tick();
        }
        if (state(match) != state) {
            throw new AssertionError("state " + state + " never came, still " + state(match));
        }
    }

    /** One paint of the canvas, read back. */
    static Shot paint(GameMidlet midlet) throws Exception {
        Shot shot = new Shot();
        // The paint runs on the event thread, so it cannot overlap the phone's own painting.
        serially(midlet, () -> canvas(midlet).paint(shot));
        return shot;
    }

    /**
     * A Graphics that keeps what a paint shows: the words that BitmapFont draws, read back from
     * which slice of its strip each glyph shows, a line for each row; and the filled boxes.
     */
    static final class Shot extends Graphics {
        final List<String> lines = new ArrayList<>();
        final List<int[]> boxes = new ArrayList<>();
        /**
         * BitmapFont clips to one glyph before each draw. The clip's x is what identifies the
         * glyph.
         */
        private int clipX;
        /**
         * Starts below any real y, so the first glyph always opens a new line.
         */
        private int lastY = Integer.MIN_VALUE;
        /**
         * The last column the previous glyph covered. A glyph starting beyond it is preceded by a
         * space.
         */
        private int lastEnd;

        public void setClip(int x, int y, int width, int height) {
            clipX = x;
        }

        public void fillRect(int x, int y, int width, int height) {
            boxes.add(new int[] {x, y, width, height});
        }

        // What the game draws besides: nothing to keep.
        public void setColor(int rgb) {
        }

        public void setFont(javax.microedition.lcdui.Font font) {
        }

        public void setStrokeStyle(int style) {
        }

        public void drawLine(int x1, int y1, int x2, int y2) {
        }

        public void drawRect(int x, int y, int width, int height) {
        }

        public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        }

        public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        }

        public void drawString(String text, int x, int y, int anchor) {
        }

        public void drawImage(Image image, int x, int y, int anchor) {
            try {
                // Only draws of BitmapFont's strip are read. Every other image is ignored.
                if (image != staticField(BitmapFont.class, "fontImage")) {
                    return;
                }
                int[] starts = (int[]) staticField(BitmapFont.class, "glyphOffsets");
                int glyph = 0;
                // The strip is drawn at x = clip x minus the glyph's start in the strip. A clip at
                // 40 with the image at -60 gives start 100. With no match the index runs past the
                // table, and the catch turns that into a failure.
                while (starts[glyph] != clipX - x) {
                    glyph++;
                }
                // Glyphs 0 to 35 are letters then digits, and 36 on are punctuation. Only lower
                // case can come back.
                char ch = glyph < 36 ? "abcdefghijklmnopqrstuvwxyz0123456789".charAt(glyph)
                        : "-.*%,'?()#:".charAt(glyph - 36);
                if (y != lastY) {
                    lines.add("");
                } else if (clipX > lastEnd) {
                    lines.set(lines.size() - 1, lines.get(lines.size() - 1) + " ");
                }
                lines.set(lines.size() - 1, lines.get(lines.size() - 1) + ch);
                lastY = y;
                // The width is the next start minus this one. With starts 100 and 106 and clip 40,
                // lastEnd is 45. The table therefore needs an entry past the last glyph.
                lastEnd = clipX + starts[glyph + 1] - starts[glyph] - 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        /**
         * The text must sit within one line. Words split over two rows never match.
         */
        boolean shows(String text) {
            return lines.stream().anyMatch(line -> line.contains(text));
        }
    }

    static Object staticField(Class<?> owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static GameScreen canvas(GameMidlet midlet) {
        return (GameScreen) Display.getDisplay(midlet).getCurrent();
    }

    /** A game action (UP, FIRE, ...) pressed and released. */
    static void action(GameMidlet midlet, int gameAction) throws Exception {
        // The key code for a game action comes from this canvas.
        key(midlet, canvas(midlet).getKeyCode(gameAction));
    }

    /** A key code ('1' is 49, soft keys -6 and -7) pressed and released. */
    static void key(GameMidlet midlet, int keyCode) throws Exception {
        press(midlet, keyCode);
        release(midlet, keyCode);
    }

    static void press(GameMidlet midlet, int keyCode) throws Exception {
        serially(midlet, () -> canvas(midlet).keyPressed(keyCode));
    }

    static void release(GameMidlet midlet, int keyCode) throws Exception {
        serially(midlet, () -> canvas(midlet).keyReleased(keyCode));
    }

    /** Runs on the phone's event thread, in order with its painting, and waits for it. */
    static void serially(GameMidlet midlet, Runnable job) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        Throwable[] failure = new Throwable[1];
        // callSerially only queues the job. The latch is what makes the caller wait for it.
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                job.run();
            } catch (Throwable t) {
                // A throw on the event thread is carried back so the test fails instead of losing
                // it.
                failure[0] = t;
            } finally {
                done.countDown();
            }
        });
        // A job that has not finished within 10 seconds fails the test.
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("the phone did not run the job");
        }
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition condition) throws Exception {
        // Polls every 20 ms and gives up after 15 seconds.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    static Object field(Object owner, String name) throws Exception {
        return declared(owner, name).get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        declared(owner, name).set(owner, value);
    }

    private static Field declared(Object owner, String name) throws Exception {
        // Only fields declared on the runtime class itself are found, not inherited ones. The same
        // holds in staticField.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
