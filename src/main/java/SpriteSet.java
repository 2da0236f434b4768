/*
 * Reads a sprite sheet description and draws frames from it. load fills tile rectangles, frames
 * built from tile parts, and animations made of frame and tick byte pairs with per-animation flags
 * and hitbox values. loadImage then picks one of GameMain's images by imageId, and drawFrame draws
 * nothing until an image is set. Each frame part names a tile, orientation bits and an offset from
 * the anchor; drawFrame mirrors these for flipped drawing, converts them to MIDP Sprite transform
 * codes and clips each tile to the play area, 128 pixels wide between rows 20 and 140.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSet {
    Image image;
    /**
     * Stays -1 until load; only 23 to 26 select an image in loadImage.
     */
    int imageId = -1;

    /**
     * Four unsigned bytes per tile: x, y, width and height of its rectangle in the image.
     */
    byte[] tileData;
    /**
     * Eight bytes per frame: two 4-byte blocks, each filled only when frame flag bit 128 or 64 is
     * set and left zero otherwise.
     */
    byte[] frameOffsets;
    /**
     * Four bytes per part: tile index, orientation bits, signed x offset and signed y offset.
     */
    byte[][] frames;
    byte[][] steps;
    byte[] stepCounts;
    byte[] flags;
    /**
     * Four slots per animation, starting at index anim * 4.
     */
    short[] hitboxes;

    /**
     * The returned count adds up the bytes each part takes. A file that ends early throws, which
     * the caller counts as no bytes read.
     */
    public int load(DataInputStream inputStream) throws Exception {
        int bytesRead = 0;
        imageId = inputStream.readUnsignedShort();
        bytesRead += 2;
        int tileCount = inputStream.readUnsignedShort();
        bytesRead += 2;
        tileData = new byte[tileCount << 2];
        inputStream.readFully(tileData, 0, tileCount << 2);
        bytesRead += tileCount << 2;
        int frameCount = inputStream.readUnsignedShort();
        bytesRead += 2;
        frameOffsets = new byte[frameCount << 3];
        frames = new byte[frameCount][];
        for (int i = 0; i < frameCount; i++) {
            // The first byte of each frame header is read and discarded.
            inputStream.readUnsignedByte();
            int frameFlags = inputStream.readUnsignedByte();
            int partCount = inputStream.readUnsignedByte();
            bytesRead += 3;
            frames[i] = new byte[partCount << 2];
            inputStream.readFully(frames[i], 0, partCount << 2);
            bytesRead += partCount << 2;
            if ((frameFlags & 128) != 0) {
                inputStream.readFully(frameOffsets, i << 3, 4);
                bytesRead += 4;
            }
            if ((frameFlags & 64) != 0) {
                inputStream.readFully(frameOffsets, (i << 3) + 4, 4);
                bytesRead += 4;
            }
        }
        int spriteCount = inputStream.readUnsignedShort();
        bytesRead += 2;
        stepCounts = new byte[spriteCount];
        steps = new byte[spriteCount][];
        flags = new byte[spriteCount];
        hitboxes = new short[spriteCount << 2];
        for (int s = 0; s < spriteCount; s++) {
            int recordLength = inputStream.readUnsignedByte();
            int pointCount = inputStream.readUnsignedByte();
            bytesRead += 2;
            stepCounts[s] = (byte) pointCount;
            steps[s] = new byte[pointCount << 1];
            inputStream.readFully(steps[s], 0, pointCount << 1);
            bytesRead += pointCount << 1;
            flags[s] = (byte) inputStream.readUnsignedByte();
            bytesRead++;
            // Remaining bytes of the record are 16-bit offset values.
            int extraLength = ((recordLength - 1) - (pointCount << 1)) - 1;
            int extraCount = extraLength >> 1;
            for (int j = 0; j < extraCount; j++) {
                hitboxes[(s << 2) + j] = inputStream.readShort();
                bytesRead += 2;
            }
        }
        return bytesRead;
    }

    /**
     * Ids other than 23 to 26 leave image as it was, so a set that never gets one draws nothing.
     */
    boolean loadImage() {
        try {
            switch (imageId) {
                case 23:
                    image = GameMain.prince;
                    break;
                case 24:
                    image = GameMain.sand;
                    break;
                case 25:
                    image = GameMain.sandman;
                    break;
                case 26:
                    image = GameMain.tileSheet;
                    break;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Steps are stored as frame, tick count byte pairs; -1 means the animation or step index is
     * out of range, which a stored count of -1 cannot be told apart from.
     */
    public int stepTicks(int anim, int step) {
        if (anim < 0 || anim >= stepCounts.length) {
            return -1;
        }
        if (step < 0 || step >= stepCounts[anim]) {
            return -1;
        }
        return steps[anim][(step << 1) + 1];
    }

    /**
     * Returns the first byte of the pair, the frame index, under the same -1 rule as stepTicks.
     */
    public int stepFrame(int anim, int step) {
        if (anim < 0 || anim >= stepCounts.length) {
            return -1;
        }
        if (step < 0 || step >= stepCounts[anim]) {
            return -1;
        }
        return steps[anim][step << 1];
    }

    /**
     * Draws frame frameIndex with its anchor at screen point (x, y); flipX and flipY mirror the
     * whole frame about that anchor.
     */
    public void drawFrame(int x, int y, boolean flipX, boolean flipY, int frameIndex) {
        if (image == null) {
            return;
        }
        byte[] parts = frames[frameIndex];
        int w = image.getWidth();
        int h = image.getHeight();

        for (int i = 0; i < parts.length; i += 4) {
            int tileIdx = parts[i] & 255;
            int transform = parts[i + 1] & 255;
            int ox = tileData[tileIdx << 2] & 255;
            int oy = tileData[(tileIdx << 2) + 1] & 255;
            int cw = tileData[(tileIdx << 2) + 2] & 255;
            int ch = tileData[(tileIdx << 2) + 3] & 255;

            int tx = x;
            int ty = y;
            // Mirroring negates the part offset and toggles orientation bit 0 for x or bit 1 for
            // y.
            if (flipX) {
                tx -= parts[i + 2];
                transform ^= 1;
            } else {
                tx += parts[i + 2];
            }
            if (flipY) {
                ty -= parts[i + 3];
                transform ^= 2;
            } else {
                ty += parts[i + 3];
            }

            // Size of the tile on screen, swapped for rotated transforms.
            int cw2;
            int ch2;
            // Bit 2 swaps the axes, so the on-screen width is the source height, and the bits that
            // move the corner back differ from the unrotated case.
            if ((transform & 4) != 0) {
                if ((transform & 1) == 0) {
                    tx -= ch;
                }
                if ((transform & 2) != 0) {
                    ty -= cw;
                }
                cw2 = ch;
                ch2 = cw;
            } else {
                // Each mirrored axis moves the corner back by the tile size so it covers the
                // mirrored span: offset 5 and width 8 with flipX give tx = x - 13, covering x - 13
                // to x - 5, the mirror of x + 5 to x + 13.
                if ((transform & 1) != 0) {
                    tx -= cw;
                }
                if ((transform & 2) != 0) {
                    ty -= ch;
                }
                cw2 = cw;
                ch2 = ch;
            }

            int tv;
            // Maps orientation bits to Sprite transform constants: 1 to TRANS_MIRROR, 2 to
            // TRANS_MIRROR_ROT180, which is a vertical flip, 3 to TRANS_ROT180, and rotated values
            // 4 to 7 to their rotated counterparts.
            switch (transform) {
                case 1:
                    tv = 2;
                    break;
                case 2:
                    tv = 1;
                    break;
                case 3:
                    tv = 3;
                    break;
                case 4:
                    tv = 5;
                    break;
                case 5:
                    tv = 4;
                    break;
                case 6:
                    tv = 7;
                    break;
                case 7:
                    tv = 6;
                    break;
                default:
                    tv = 0;
                    break;
            }
            // The source rectangle is cut to the image edges, since drawRegion rejects a region
            // reaching outside the image.
            if (ox + cw > w) {
                cw = w - ox;
            }
            if (oy + ch > h) {
                ch = h - oy;
            }
            // Tiles wholly outside the play area are skipped; the rest are clipped to the part of
            // it they cover, and that clip stays set after the loop ends.
            if (cw > 0 && ch > 0 && ty + ch2 >= 20 && ty < 140 && tx + cw2 >= 0 && tx < 128) {
                int cx = Math.max(tx, 0);
                int cy = Math.max(ty, 20);
                int clipW = Math.min(128 - cx, cw2);
                int clipH = Math.min(140 - cy, ch2);
                GameMain.g.setClip(cx, cy, clipW, clipH);
                // (tx, ty) is the top-left corner of the transformed tile.
                GameMain.g.drawRegion(image, ox, oy, cw, ch, tv, tx, ty,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
