import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Base canvas for the interface elements which need to be overridden. Reports
 * a fixed width of 176 and, in full screen mode, a height of 220.
 */
public class BaseCanvas extends Canvas {
	public boolean fullScreen = false;

	public int getHeight() {
		if (fullScreen) {
			return 220;
		}
		return super.getHeight();
	}

	public int getWidth() {
		// Width is always 176 whatever the display reports; height is fixed at 220 only in full
		// screen mode.
		return 176;
	}

	public void hideNotify() {
		super.hideNotify();
	}

	/**
	 * Hides the canvas call to be overridden.
	 */
	public void keyPressed(int i) {
		super.keyPressed(i);
	}

	/**
	 * Hides the canvas call to be overridden.
	 */
	public void keyReleased(int i) {
		super.keyReleased(i);
	}

	/**
	 * Hides the canvas call to be overridden.
	 */
	public void keyRepeated(int i) {
		super.keyRepeated(i);
	}

	/**
	 * Hides the canvas call to be overridden.
	 */
	public void paint(Graphics g) {
	}

	public void showNotify() {
		super.showNotify();
	}

	public void setFullScreenMode(boolean mode) {
		// The flag is set before the platform call, so getHeight already answers for the new mode
		// if the switch calls back into this canvas.
		this.fullScreen = mode;
		super.setFullScreenMode(mode);
	}
}
