/*
 * Turns key codes into game actions and looks up pre-split image grids. When useNativeKeys is set,
 * getGameAction asks the canvas directly. Otherwise it searches keyCodeMap first and falls back to
 * the canvas, returning 999 when the platform lookup throws. getFrames reads frameCache, which
 * maps a source Image to a CachedFrames; SpriteDrawer draws that grid tile by tile.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class ImageCache {

    // Raw key code to game action
    public static final int[][] keyCodeMap = {
        {-1, Canvas.UP},
        {-4, Canvas.RIGHT},
        {-2, Canvas.DOWN},
        {-3, Canvas.LEFT},
        {-6, 0},
        {-7, 0},
        {-5, Canvas.FIRE},
        {-10, Canvas.FIRE},
        {Canvas.KEY_NUM1, 0},
        {Canvas.KEY_NUM2, Canvas.UP},
        {Canvas.KEY_NUM3, 0},
        {Canvas.KEY_NUM4, Canvas.LEFT},
        {Canvas.KEY_NUM5, Canvas.FIRE},
        {Canvas.KEY_NUM6, Canvas.RIGHT},
        {Canvas.KEY_NUM7, Canvas.GAME_A},
        {Canvas.KEY_NUM8, Canvas.DOWN},
        {Canvas.KEY_NUM9, Canvas.GAME_B},
        {Canvas.KEY_NUM0, 0},
        {Canvas.KEY_STAR, Canvas.GAME_C},
        {Canvas.KEY_POUND, Canvas.GAME_D}
    };

    public static boolean useNativeKeys = false;
    /**
     * When true, SpriteDrawer passes transform codes to drawRegion unchanged instead of converting
     * them to Sprite transforms.
     */
    public static boolean mapped;
    public static Hashtable frameCache;

    static {
        mapped = false;
        frameCache = new Hashtable();
    }

    public static final Image[][] getFrames(Image image) {
        if (frameCache != null && frameCache.containsKey(image)) {
            return ((CachedFrames) frameCache.get(image)).frames;
        }
        return null;
    }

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
        // The first matching row wins, and its value is returned even when it is 0. For example,
        // KEY_NUM2 gives Canvas.UP, and -6 gives 0 without asking the canvas.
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
