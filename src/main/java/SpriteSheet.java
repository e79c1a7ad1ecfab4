import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Frames (PNG images), animations made of them, and palettes. A font is a sheet too: frame
 * ch - 33 is the glyph of ch, and its width is the advance.
 *
 * Chunk 0 of a sheet file (GameCanvas.readChunk), big-endian:
 *
 *   u16 F                                          frames
 *   F x { u8 w, u8 h, s8 ox, s8 oy, u16 len, len bytes of PNG }
 *       w, h: the frame's box (frameWidth, frameHeight); the image is drawn with its top left at
 *       (x + ox, y + oy); len 0 is a blank frame
 *   u16 A                                          animations
 *   A x { u8 steps (at least 1), steps x { u8 ticks (0 holds the step), u8 parts,
 *         parts x { u16 frame, s8 dx, s8 dy } } }
 *   u8 P, u8 K, P x K x u24 RGB                    palettes (at most 16)
 *       palette 0 lists the K colours as painted in the PNGs; palette p paints colour i of
 *       palette 0 as its own colour i. load and loadPalette read the same list from other chunks.
 *
 * frames caches the images, palette p frame f at p * frameCount + f. The player sheet
 * (sideFrames > 0) keeps its first 2 * sideFrames frames blank: GameCanvas fills them with
 * remapFrames, per side s six shared frames at s * sideFrames and then 11 head frames per roster
 * column (mapHeadFrames).
 */
public final class SpriteSheet {

    // cached images, palette p frame f at p * frameCount + f; null until made, or after freeing
    public Image[] frames;
    // number of frames in the sheet
    public int frameCount;
    // number of palettes the cache holds; set it before the first build to change it
    public int paletteCount;
    // player sheet only: frames per side among the head slots, 0 elsewhere
    public int sideFrames;

    // per frame {w, h, ox, oy, PNG start, PNG length}
    private int[][] box;
    // per animation, per step {ticks, frame, dx, dy, frame, dx, dy, ...}
    private int[][][] anims;
    // the colours painted in the PNGs, and each palette's colours
    private int[] key;
    private int[][] palettes = new int[16][];
    // chunk 0, kept until a build says it is the last
    private byte[] data;

    private static byte[] in;
    private static int pos;

    public SpriteSheet(byte[] chunk) {
        // A missing file reads as an empty sheet.
        data = in = chunk == null ? new byte[6] : chunk;
        pos = 0;
        frameCount = u16();
        box = new int[frameCount][];
        for (int f = 0; f < frameCount; f++) {
            int w = u8();
            int h = u8();
            int ox = in[pos++];
            int oy = in[pos++];
            int len = u16();
            box[f] = new int[] {w, h, ox, oy, pos, len};
            pos += len;
        }
        anims = new int[u16()][][];
        for (int a = 0; a < anims.length; a++) {
            anims[a] = new int[u8()][];
            for (int s = 0; s < anims[a].length; s++) {
                int ticks = u8();
                int[] step = anims[a][s] = new int[1 + 3 * u8()];
                step[0] = ticks;
                for (int i = 1; i < step.length; i += 3) {
                    step[i] = u16();
                    step[i + 1] = in[pos++];
                    step[i + 2] = in[pos++];
                }
            }
        }
        int[][] list = readPalettes();
        key = list.length > 0 ? list[0] : new int[0];
        setPalettes(list);
    }

    // Takes the palettes from chunk `chunk` of file res instead (the fonts keep their colours there).
    public void load(String res, int chunk) {
        try {
            open(res, chunk);
            setPalettes(readPalettes());
        } catch (Exception e) {
        }
    }

    // Makes palette pal of the list in chunk `chunk` of file res this sheet's palette
    // side + 2 * kind (the player sheet: a side's kit is kind 0), and drops the images made with
    // the old colours so they are made again.
    public void loadPalette(String res, int chunk, int pal, int side, int kind) {
        try {
            open(res, chunk);
            int p = side + 2 * kind;
            palettes[p] = readPalettes()[pal];
            for (int f = 0; data != null && frames != null && f < frameCount; f++) {
                if (box[f][5] > 0) {
                    frames[p * frameCount + f] = null;
                }
            }
        } catch (Exception e) {
        }
    }

    // Makes the images of frames first to last (last < 0: to the end) in palette pal. done drops
    // the PNG data afterwards, so nothing more can be made. The fourth argument is not used.
    public void buildFrames(int pal, int first, int last, int unused, boolean done) {
        if (last < 0) {
            last = frameCount - 1;
        }
        for (int f = first; f <= last; f++) {
            image(pal, f);
        }
        if (done) {
            data = null;
        }
    }

    // Makes every image still missing in the paletteCount palettes, then drops the PNG data.
    public void buildFrames() {
        for (int p = 0; p < paletteCount; p++) {
            buildFrames(p, 0, -1, -1, false);
        }
        data = null;
    }

    // Cache entries first to last show the images of sprites[src].frames from entry srcFirst on.
    public void remapFrames(int src, int first, int last, int srcFirst) {
        Image[] from = GameCanvas.sprites[src].cache();
        Image[] to = cache();
        for (int i = first; i <= last && i < to.length && srcFirst < from.length; i++) {
            to[i] = from[srcFirst++];
        }
    }

    public void release() {
        frames = null;
        data = null;
    }

    // Draws frame f; flip bit 0 mirrors it about x. A palette without an image for f falls back
    // to palette 0. On the player sheet, with a roster column (block >= 0), frames below sideFrames
    // stand for the slots of side pal & 1: 0-5 its shared frames, 6-16 column block's head.
    public void drawFrame(Graphics g, int f, int x, int y, int flip, int dx, int dy, int pal, int block) {
        if (sideFrames > 0 && block >= 0 && f < sideFrames) {
            f += (pal & 1) * sideFrames + (f < 6 ? 0 : block * 11);
            pal = 0;
        }
        Image img = image(pal, f);
        if (img == null) {
            img = image(0, f);
        }
        if (img == null) {
            return;
        }
        dx += box[f][2];
        if ((flip & 1) != 0) {
            dx = -dx - img.getWidth();
        }
        // 20 = TOP | LEFT
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
                (flip & 1) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x + dx, y + dy + box[f][3], 20);
    }

    // Draws step `step` of animation anim: each of its frames at its own offset.
    public void drawFrame(Graphics g, int anim, int step, int x, int y, int flip, int dx, int dy, int pal, int block) {
        int[] s = step(anim, step);
        for (int i = 1; s != null && i < s.length; i += 3) {
            drawFrame(g, s[i], x, y, flip, dx + s[i + 1], dy + s[i + 2], pal, block);
        }
    }

    // Steps in animation anim; at least 1, since callers take a remainder by it.
    public int getFrameCount(int anim) {
        return anim >= 0 && anim < anims.length && anims[anim].length > 0 ? anims[anim].length : 1;
    }

    // Ticks step `step` of animation anim lasts; 0 holds it.
    public int getFrameDuration(int anim, int step) {
        int[] s = step(anim, step);
        return s == null ? 0 : s[0];
    }

    // Step shown at position i of animation anim: one step per tick, the last one past the end.
    public int getFrame(int anim, int i) {
        return i < getFrameCount(anim) ? i : getFrameCount(anim) - 1;
    }

    public int frameWidth(int f) {
        return f >= 0 && f < frameCount ? box[f][0] : 0;
    }

    public int frameHeight(int f) {
        return f >= 0 && f < frameCount ? box[f][1] : 0;
    }

    private int[] step(int anim, int step) {
        return anim >= 0 && anim < anims.length && step >= 0 && step < anims[anim].length ? anims[anim][step] : null;
    }

    private void setPalettes(int[][] list) {
        System.arraycopy(list, 0, palettes, 0, list.length);
        paletteCount = list.length > 0 ? list.length : 1;
    }

    private Image[] cache() {
        if (frames == null) {
            frames = new Image[paletteCount * frameCount];
        }
        return frames;
    }

    // The cached image of frame f in palette pal, made from the PNG data on first use.
    private Image image(int pal, int f) {
        int i = pal * frameCount + f;
        if (f < 0 || f >= frameCount || pal < 0 || pal >= palettes.length || i >= cache().length) {
            return null;
        }
        if (frames[i] == null) {
            frames[i] = decode(pal, f);
        }
        return frames[i];
    }

    // Frame f's PNG with the colours of palette 0 painted as palette pal's; null if blank or gone.
    private Image decode(int pal, int f) {
        int[] b = box[f];
        if (data == null || b[5] == 0) {
            return null;
        }
        Image img = Image.createImage(data, b[4], b[5]);
        int[] to = palettes[pal];
        if (to == null || to == key) {
            return img;
        }
        int w = img.getWidth();
        int h = img.getHeight();
        int[] rgb = new int[w * h];
        img.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int i = 0; i < rgb.length; i++) {
            for (int c = 0; c < key.length && c < to.length; c++) {
                if ((rgb[i] & 0xFFFFFF) == key[c]) {
                    rgb[i] = rgb[i] & 0xFF000000 | to[c];
                    break;
                }
            }
        }
        return Image.createRGBImage(rgb, w, h, true);
    }

    // u8 P, u8 K, then P x K colours of 3 bytes
    private static int[][] readPalettes() {
        int[][] list = new int[u8()][u8()];
        for (int p = 0; p < list.length; p++) {
            for (int i = 0; i < list[p].length; i++) {
                list[p][i] = u16() << 8 | u8();
            }
        }
        return list;
    }

    private static void open(String res, int chunk) {
        in = GameCanvas.readChunk(GameCanvas.openResource(res), chunk);
        pos = 0;
    }

    private static int u8() {
        return in[pos++] & 255;
    }

    private static int u16() {
        return u8() << 8 | u8();
    }
}
