import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class ImageCache {

    // Raw key code to game action
    public static final int[][] keyCodeMap = {
        {-1, 1},
        {-4, 5},
        {-2, 6},
        {-3, 2},
        {-6, 0},
        {-7, 0},
        {-5, 8},
        {-10, 8},
        {49, 0},
        {50, 1},
        {51, 0},
        {52, 2},
        {53, 8},
        {54, 5},
        {55, 9},
        {56, 6},
        {57, 10},
        {48, 0},
        {42, 11},
        {35, 12}
    };

    public static boolean useNativeKeys = false;
    public static boolean mapped;
    public static Hashtable frameCache;

    static {
        mapped = false;
        frameCache = new Hashtable();
    }

    /**
     * Returns null for an image that has no cached split frames. SpriteDrawer relies on that null
     * to draw the image whole.
     */
    public static final Image[][] getFrames(Image image) {
        if (frameCache != null && frameCache.containsKey(image)) {
            return ((CachedFrames) frameCache.get(image)).frames;
        }
        return null;
    }

    /**
     * In native mode the canvas mapping is used alone. Otherwise the table is tried first and the
     * canvas is the fallback. 999 means no action, because getGameAction threw.
     */
    public static final int getGameAction(Canvas cvs, int keyCode) {
        int action;
        if (useNativeKeys) {
            try {
                return cvs.getGameAction(keyCode);
            } catch (Exception e) {
                System.out.println("invalid getGameAction key");
                return 999;
            }
        }
        int i = 0;
        while (i < keyCodeMap.length) {
            if (keyCodeMap[i][0] == keyCode) {
                return keyCodeMap[i][1];
            }
            i++;
        }
        // Fall back to the platform mapping
        action = 999;
        try {
            action = cvs.getGameAction(keyCode);
        } catch (Exception e) {
        }
        return action;
    }
}
