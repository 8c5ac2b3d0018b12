import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class GameScreen extends FullCanvas {
    private Screen screen;
    private GameMidlet midlet;

    public void setMidlet(GameMidlet m) {
        midlet = m;
    }

    /**
     * Order matters: the HUD is drawn first so the screen and overlay paint on top of it.
     */
    public void paint(Graphics g) {
        if (screen != null) {
            screen.paintHud(g);
            screen.paintScreen(g);
            screen.paintOverlay(g);
        }
    }

    /**
     * The outgoing screen gets start() before the swap; the new one is updated only when the
     * canvas is visible.
     */
    public void setScreen(Screen screen) {
        if (this.screen != null) {
            this.screen.start();
        }
        this.screen = screen;
        if (this.screen != null && isShown()) {
            this.screen.update();
        }
        repaint();
    }

    public void keyPressed(int keyCode) {
        if (screen != null) {
            screen.onPointerPressed(keyCode, getGameAction(keyCode));
        }
    }

    public void keyReleased(int keyCode) {
        if (screen != null) {
            screen.onPointerReleased(keyCode, getGameAction(keyCode));
        }
    }

    public void keyRepeated(int keyCode) {
        if (screen != null) {
            screen.onPointerDragged(keyCode, getGameAction(keyCode));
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
            screen.start();
            midlet.pauseApp();
        }
    }

    public void showNotify() {
        // Screens that report themselves finished are not restarted on return.
        if (screen != null && !screen.isFinished()) {
            screen.update();
        }
    }
}
