/*
 * Creates the SpriteDrawer that draws onto the given Graphics.
 */
import javax.microedition.lcdui.Graphics;

public final class PainterFactory
{
    public static final SpriteDrawer createDrawer(Graphics g)
    {
        return new SpriteDrawer(g);
    }
}
