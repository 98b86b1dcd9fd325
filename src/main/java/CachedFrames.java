/*
 * Holds the grid of tile images that ImageCache.getFrames returns for a source image.
 */
import javax.microedition.lcdui.Image;

public final class CachedFrames {
    public Image[][] frames;
}
