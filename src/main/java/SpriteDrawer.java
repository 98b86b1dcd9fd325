/*
 * Draws an image under a rotation or flip code. When ImageCache holds a split grid for the image,
 * drawImageTransformed rearranges the grid to match the code, and drawTiledImages draws each tile
 * clipped to the current clip. Otherwise the whole image goes through drawImageRegion.
 * drawImageRegion converts the code to a Sprite transform unless ImageCache.mapped is set. All
 * drawing uses the Graphics passed to the constructor.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteDrawer {

    public Graphics graphics;

    public SpriteDrawer(Graphics g) {
        this.graphics = g;
    }

    /**
     * For a 2 by 3 grid, 8192 places frames[0][2] at [0][0], while 16384 places frames[1][0]
     * there.
     */
    public final void drawImageTransformed(Image image, int x, int y, int anchor, int transform) {
        Image[][] frames = ImageCache.getFrames(image);
        if (frames != null) {
            int cols = frames.length;
            int rows = frames[0].length;
            Image[][] transformed = new Image[cols][rows];

            // Quarter turns swap the grid dimensions, so only square grids are rearranged; for
            // other grids a message is printed and nothing is drawn.
            if ((transform == 90 || transform == 270) && cols != rows) {
                System.out.println("To manipulate split images: ROTATE_90, ROTATE_270, the height and width of the image matrix must be equal");
                return;
            }

            if (transform == 8192) {
                for (int col = 0; col < cols; col++) {
                    for (int row = 0; row < rows; row++) {
                        transformed[col][row] = frames[col][rows - 1 - row];
                    }
                }
            }

            if (transform == 16384) {
                for (int col = 0; col < cols; col++) {
                    for (int row = 0; row < rows; row++) {
                        transformed[col][row] = frames[cols - 1 - col][row];
                    }
                }
            }

            if (transform == 0) {
                transformed = frames;
            }

            // For a 2 by 2 grid, 90 puts frames[0][1] at [0][0] and frames[0][0] at [1][0].
            if (transform == 90) {
                for (int col = 0; col < cols; col++) {
                    for (int row = 0; row < rows; row++) {
                        transformed[col][row] = frames[row][cols - 1 - col];
                    }
                }
            }

            // Both flips together (8192 | 16384) reverse both orders, as 180 does.
            if (transform == 180 || transform == 24576) {
                for (int col = 0; col < cols; col++) {
                    for (int row = 0; row < rows; row++) {
                        transformed[col][row] = frames[cols - 1 - col][rows - 1 - row];
                    }
                }
            }

            // For a 2 by 2 grid, 270 puts frames[1][0] at [0][0] and frames[0][0] at [0][1].
            if (transform == 270) {
                for (int col = 0; col < cols; col++) {
                    for (int row = 0; row < rows; row++) {
                        transformed[col][row] = frames[rows - 1 - row][col];
                    }
                }
            }

            drawTiledImages(graphics, transformed, x, y, anchor, transform);
        } else {
            drawImageRegion(image, x, y, anchor, transform);
        }
    }

    /**
     * The first index steps down rows and the second steps across, so each tile starts where the
     * previous one ended. A row's height comes from its last tile, and 90 and 270 swap each tile's
     * width and height. Each draw narrows the clip to the tile, and the saved clip is restored at
     * the end.
     */
    private void drawTiledImages(Graphics g, Image[][] images, int x, int y, int anchor, int transform) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipH = g.getClipHeight();
        int clipW = g.getClipWidth();
        int origClipX = clipX;
        int origClipY = clipY;
        int origClipW = clipW;
        int origClipH = clipH;

        int heightScaled = 0;
        int widthScaled = 0;
        int cursorX = x;
        int cursorY = y;

        for (int row = 0; row < images.length; row++) {
            for (int col = 0; col < images[row].length; col++) {
                Image img = images[row][col];

                if (transform == 90 || transform == 270) {
                    heightScaled = img.getWidth();
                    widthScaled = img.getHeight();
                } else {
                    heightScaled = img.getHeight();
                    widthScaled = img.getWidth();
                }

                // Only horizontal overlap is tested here; a tile entirely above or below the clip
                // gets drawH of 0 or less and is skipped below.
                boolean withinClip = (cursorX <= clipX && cursorX + widthScaled >= clipX)
                        || (cursorX >= clipX && cursorX <= clipX + clipW);

                if (withinClip) {
                    int drawX = Math.max(cursorX, clipX);
                    int drawY = Math.max(cursorY, clipY);
                    // For example, with clip x 10 and width 100, a tile 30 wide at x 0 gets drawX
                    // 10 and drawW 20, and a tile at x 50 gets drawW 60 from the check below.
                    int drawW = Math.min(clipW, cursorX + widthScaled - clipX);
                    int drawH = Math.min(clipH, cursorY + heightScaled - clipY);

                    if (cursorX > clipX) {
                        drawW = Math.min(clipW, clipX + clipW - cursorX);
                    }
                    if (cursorY > clipY) {
                        drawH = Math.min(clipH, clipY + clipH - cursorY);
                    }

                    if (drawH > 0 && drawW > 0) {
                        g.setClip(drawX, drawY, drawW, drawH);
                        drawImageRegion(img, cursorX, cursorY, anchor, transform);
                    }

                    // A tile reaching the right clip edge ends the row, since tiles after it lie
                    // outside the clip.
                    if (cursorX <= clipX + clipW && cursorX + widthScaled >= clipX + clipW) {
                        break;
                    }
                }
                cursorX += widthScaled;
            }
            cursorX = x;
            cursorY += heightScaled;
        }
        g.setClip(origClipX, origClipY, origClipW, origClipH);
    }

    /**
     * With ImageCache.mapped set, transform is passed to drawRegion unchanged. Otherwise it is
     * converted to a Sprite transform: a rotation first, then each flip value remaps that
     * transform.
     */
    private void drawImageRegion(Image img, int x, int y, int anchor, int transform) {
        if (ImageCache.mapped) {
            graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
            return;
        }

        int flipMode = Sprite.TRANS_NONE;
        // Masks let flip bits ride along: 90 | 8192 gives TRANS_ROT270, then TRANS_MIRROR_ROT90.
        // The three rotation codes miss each other's masks; for example, 270 & 90 is 10.
        if ((transform & 90) == 90) {
            flipMode = Sprite.TRANS_ROT270;
        } else if ((transform & 180) == 180) {
            flipMode = Sprite.TRANS_ROT180;
        } else if ((transform & 270) == 270) {
            flipMode = Sprite.TRANS_ROT90;
        }

        if ((transform & 8192) == 8192) {
            switch (flipMode) {
                case Sprite.TRANS_NONE:  flipMode = Sprite.TRANS_MIRROR; break;
                case Sprite.TRANS_ROT180:  flipMode = Sprite.TRANS_MIRROR_ROT180; break;
                case Sprite.TRANS_ROT90:  flipMode = Sprite.TRANS_MIRROR_ROT270; break;
                case Sprite.TRANS_ROT270:  flipMode = Sprite.TRANS_MIRROR_ROT90; break;
            }
        }

        // This remaps the result of the first flip. For 24576, TRANS_NONE becomes TRANS_MIRROR and
        // then TRANS_ROT180. 16384 alone gives TRANS_MIRROR_ROT180, which is a vertical flip.
        if ((transform & 16384) == 16384) {
            switch (flipMode) {
                case Sprite.TRANS_NONE:  flipMode = Sprite.TRANS_MIRROR_ROT180; break;
                case Sprite.TRANS_MIRROR_ROT180:  flipMode = Sprite.TRANS_NONE; break;
                case Sprite.TRANS_MIRROR:  flipMode = Sprite.TRANS_ROT180; break;
                case Sprite.TRANS_ROT180:  flipMode = Sprite.TRANS_MIRROR; break;
                case Sprite.TRANS_MIRROR_ROT270:  flipMode = Sprite.TRANS_ROT270; break;
                case Sprite.TRANS_ROT90:  flipMode = Sprite.TRANS_MIRROR_ROT90; break;
                case Sprite.TRANS_ROT270:  flipMode = Sprite.TRANS_MIRROR_ROT270; break;
                case Sprite.TRANS_MIRROR_ROT90:  flipMode = Sprite.TRANS_ROT90; break;
            }
        }

        if (transform == 0) {
            flipMode = Sprite.TRANS_NONE;
        }

        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), flipMode, x, y, anchor);
    }
}
