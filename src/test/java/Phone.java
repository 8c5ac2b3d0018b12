import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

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
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "Rugby.jad", "GameMidlet"});
        return current();
    }

    /** Starts GameMidlet anew in the same host, so the record stores that it left stay. */
    static GameMidlet restart() throws Exception {
        Field instance = Common.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Method init = Common.class.getMethod("initMIDlet", boolean.class);
        init.invoke(instance.get(null), Boolean.TRUE);
        return current();
    }

    private static GameMidlet current() throws Exception {
        GameMidlet midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        waitFor(() -> Display.getDisplay(midlet).getCurrent() != null);
        return midlet;
    }

    static GameScreen canvas(GameMidlet midlet) {
        return (GameScreen) Display.getDisplay(midlet).getCurrent();
    }

    /** A game action (UP, FIRE, ...) pressed and released. */
    static void action(GameMidlet midlet, int gameAction) throws Exception {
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
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                job.run();
            } finally {
                done.countDown();
            }
        });
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("the phone did not run the job");
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
