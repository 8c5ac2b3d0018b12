import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class GameScreen extends FullCanvas {
    private Screen screen;
    private GameMidlet midlet;

    public void setMidlet(GameMidlet m) {
        midlet = m;
    }

    /**
     * Order matters: the background is drawn first so the screen and overlay paint on top of it.
     */
    public void paint(Graphics g) {
        if (screen != null) {
            screen.paintBackground(g);
            screen.paintScreen(g);
            screen.paintOverlay(g);
        }
    }

    /**
     * The outgoing screen gets pause() before the swap; the new one is resumed only when the
     * canvas is visible.
     */
    public void setScreen(Screen screen) {
        if (this.screen != null) {
            this.screen.pause();
        }
        this.screen = screen;
        if (this.screen != null && isShown()) {
            this.screen.resume();
        }
        repaint();
    }

    public void keyPressed(int keyCode) {
        if (screen != null) {
            screen.onKeyPressed(keyCode, getGameAction(keyCode));
        }
    }

    public void keyReleased(int keyCode) {
        if (screen != null) {
            screen.onKeyReleased(keyCode, getGameAction(keyCode));
        }
    }

    public void keyRepeated(int keyCode) {
        if (screen != null) {
            screen.onKeyRepeated(keyCode, getGameAction(keyCode));
        }
    }

    public Screen getScreen() {
        return screen;
    }

    /**
     * Losing visibility stops the current screen and routes through pauseApp so a match is paused.
     */
    public void hideNotify() {
        if (screen != null) {
            screen.pause();
            midlet.pauseApp();
        }
    }

    public void showNotify() {
        // A screen that is still running is not resumed again on return.
        if (screen != null && !screen.isRunning()) {
            screen.resume();
        }
    }
}
