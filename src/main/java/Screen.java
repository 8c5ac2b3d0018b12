import javax.microedition.lcdui.Graphics;

/**
 * One game screen: it takes key input, paints in three layers, and is paused and resumed as it
 * leaves and takes the canvas.
 */
public interface Screen {

	void onKeyPressed(int keyCode, int action);

	void onKeyReleased(int keyCode, int action);

	void onKeyRepeated(int keyCode, int action);

	void paintBackground(Graphics g);

	void paintScreen(Graphics g);

	void paintOverlay(Graphics g);

	void resume();

	void pause();

	void repaint();

	void serviceRepaints();

	int getWidth();

	int getHeight();

	boolean isRunning();

}
