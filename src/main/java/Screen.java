import javax.microedition.lcdui.Graphics;

/**
 * One game screen: it takes pointer input, paints in three layers, and reports when it is finished
 * and which screen comes next.
 */
public interface Screen {

	void onPointerPressed(int x, int y);

	void onPointerReleased(int x, int y);

	void onPointerDragged(int x, int y);

	void paintHud(Graphics g);

	void paintScreen(Graphics g);

	void paintOverlay(Graphics g);

	void update();

	void start();

	void stop();

	void reset();

	int getState();

	int getNextScreen();

	boolean isFinished();

}
