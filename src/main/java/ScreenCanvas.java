/*
 * Canvas that reports a fixed 176-pixel width, and a fixed 220-pixel height while full-screen mode
 * is on. It records the mode itself so getHeight can choose between the fixed value and the
 * platform height.
 */
import javax.microedition.lcdui.Graphics;

public class ScreenCanvas extends BaseCanvas
{
    public static boolean fullScreen = true;
    /**
     * Set through setFullScreenMode; getHeight reads it.
     */
    private boolean fullScreenMode = false;

    public ScreenCanvas()
    {
    	setFullScreenMode(fullScreen);
    }
    
    public void paint(Graphics g) {
    }

    /**
     * Lets other code feed key codes into the overridable keyPressed and keyReleased handlers.
     */
    public final void dispatchKeyPressed(int keyCode)
    {
        keyPressed(keyCode);
    }

    public final void dispatchKeyReleased(int keyCode)
    {
        keyReleased(keyCode);
    }

    public final void setFullScreenMode(boolean fullScreenMode)
    {
        this.fullScreenMode = fullScreenMode;
        super.setFullScreenMode(fullScreenMode);
    }

    public final int getHeight()
    {
        if (this.fullScreenMode)
        {
            return 220;
        }

        return super.getHeight();
    }

    public final int getWidth()
    {
        return 176;
    }

    public void hideNotify()
    {
        super.hideNotify();
    }

    public void showNotify()
    {
        super.showNotify();
    }
}
