import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] palette;
    public static GloftKBPB midlet;
    public static Display display;
    public static Graphics graphics;
    public static int screenId;
    public static long startTime;
    public static long frameTime;
    public static int heldBits;
    public static int menuSelection;
    public static int allBits;
    public static int releasedPressBits;
    public static int keyBits;
    public static int releasedBits;
    public static int repeatCount;
    public static int cursorX3;
    public static SpriteSheet[] sprites;
    static int imageWidth;
    static int imageHeight;
    static byte[] imageData;
    static int offsetY;
    static Unit[] players;
    static int loadStep;
    static short[] scores;
    static final int frameCount;
    public static int difficulty2;
    static final int[] colorPalette;
    static final int[] spawnTable;
    static final int[] waypointsA;
    static final int[] heightTable;
    static final int[] speedTable;
    static String[] nameTable;
    static String[] menuLabels;
    static int gameMode;
    static Image backdrop;
    public static long nextSpawnTime;
    public static Image backgroundImage;
    public static Image logoImage;
    public static int faceCols;
    public static int logoCols;
    static int bufferHeight;
    static Image bufferImage;
    public static Graphics bufferGraphics;
    private static final byte[] charMap;
    static final int[] charWidthIndex;
    public static int textWidth;
    public static int textHeight;
    public static boolean scrolling;
    public static int msgX;
    public static int lastMenu;
    public static boolean confirmed;
    public static boolean drawHeader;
    static final int[] cheatCodeA;
    static final int[] cheatCodeB;
    static final int[] cheatCodeC;
    static final int[] cheatCodeD;
    static final int[] cheatCodeE;
    static final int[] cheatCodeF;
    static boolean hardMode;
    static int cheatIndex;
    static int cheatLast;
    public static int introStep;
    public static boolean busy2;
    public static String[] stringTable;
    public static String[] extraStrings;
    public static byte[] imageDataA;
    public static byte[] imageDataB;
    public static Image splashImage;
    public static boolean exitRequested;
    protected static int dataLength;
    protected static byte[] dataHeaders;
    static byte[] saveData;
    static int cursor2;
    static boolean alarmOn;

    // Draws map tiles into the wrapping off-screen buffer.
    private static void drawTiles(int startCol, int startRow, int endCol, int endRow) {
        int destClipX = 0;
        int tileRow = (startRow << 3) % bufferHeight;
        for (int row = startRow; row <= endRow; row++) {
            int tileCol = (startCol << 3) % 184;
            for (int col = startCol; col <= endCol; col++) {
                int i;
                if (col < 0 || col >= imageWidth || row < 0 || row >= imageHeight) {
                    i = -1;
                } else {
                    i = (row * imageWidth + col) << 1;
                }
                if (i >= 0) {
                    int num = imageData[i + 1] & 255 | (imageData[i] & 15) << 8;
                    int b2 = imageData[i] & 128;
                    int b1 = imageData[i] & 64;
                    boolean useBackground = (imageData[i] & 32) == 0;
                    int y = num / (useBackground ? faceCols : logoCols) << 3;
                    int x = num % (useBackground ? faceCols : logoCols) << 3;
                    int b = 0;
                    if (b2 != 0) {
                        b = 2;
                    }
                    if (b1 != 0) {
                        b |= 1;
                    }
                    bufferGraphics.setClip(tileCol, tileRow, 8, 8);
                    Image source = useBackground ? backgroundImage : logoImage;
                    if (y + 8 <= source.getHeight()) {
                        bufferGraphics.drawRegion(source, x, y, 8, 8, b, tileCol, tileRow, 20);
                    }
                }
                tileCol += 8;
                if (tileCol >= 184) {
                    tileCol -= 184;
                }
            }
            tileRow += 8;
            if (tileRow >= bufferHeight) {
                tileRow -= bufferHeight;
            }
        }
    }

    private static void drawCursor(int x, int y, int width, int height, int px, int py) {
        setClipRect(graphics, px, py, width, height);
        drawImageAt(bufferImage, px - x, py - y);
    }

    private static void drawPanel(int color, int outlineColor, int fillColor, int borderColor, int width, int height) {
        setClipRect(graphics, 0, 0, 176, 204);
        if (color != -1) {
            graphics.setColor(color);
            graphics.fillRect(fillColor + 0, borderColor + 0, width, height);
        }
        if (outlineColor != -1 && outlineColor != color) {
            graphics.setColor(outlineColor);
            graphics.drawRect(fillColor + 0, borderColor + 0, width - 1, height - 1);
        }
    }

    private static void drawClipped(int fillColor, int borderColor, int width, int height) {
        setClipRect(graphics, fillColor, borderColor, width, height);
        drawPanel(0, -1, fillColor, borderColor, width, height);
        setClipRect(graphics, 0, 0, 176, 204);
    }

    private static void setClipRect(Graphics g, int x, int y, int width, int height) {
        g.setClip(x + 0, y + 0, width, height);
    }

    private static void drawLine(int x, int y, int xe, int ye) {
        graphics.drawLine(x + 0, y + 0, xe + 0, ye + 0);
    }

    private static void drawImageAt(Image image, int x, int y) {
        graphics.drawImage(image, x + 0, y + 0, 20);
    }

    private static void fillRectAt(int x, int y, int width, int height) {
        graphics.fillRect(x + 0, y + 0, width, height);
    }

    private static void drawScrollingText(String text, int width, int posX) {
        drawHeader = false;
        layoutText(text, 0, 0, posX);
        drawHeader = true;
        int offset = (int) (-frameTime % ((textWidth + 40) / 2)) * 2;
        while (offset < 176) {
            layoutText(text, offset, width, posX);
            offset += textWidth + 40;
        }
    }

    private static int layoutText(String text, int x, int y, int n) {
        return layoutText(text, x, y, n, 1000);
    }

    private static int layoutText(String text, int x, int y, int align, int bound) {
        if (text == null) {
            return 0;
        }
        int length = text.length();
        int textX = 0;
        int textY = 0;
        int index = 0;
        int advance = 0;
        int maxWidth = 0;
        int position = align & 61440;
        int font = align & 15;
        int widthD = (align & 16711680) >> 16;
        textHeight = 0;
        if (scrolling) {
            textX = textY = msgX;
            confirmed = false;
        }
        int hAlign = align & 240;
        int charIndex = charWidthIndex[position >> 12];
        int lines = 0;
        while (textX < length) {
            int lineWidth = 0;
            index = textY + 1;
            advance = 0;
            while (textY < length) {
                char ch = text.charAt(textY);
                if (ch == '^') {
                    textY++;
                    break;
                }
                if (ch == '|') {
                    textY += 2;
                    continue;
                }
                int charW = ch >= '!' && ch <= 'z' ? sprites[charIndex].charWidth(ch - 33) : ch == '©' ? sprites[charIndex].charWidth(92) : ch != 'º' && ch != '°' ? (ch == '¡' ? sprites[charIndex].charWidth(119) : (ch < '¿' || ch > 'ÿ' ? (ch == '{' ? sprites[charIndex].charWidth(97) : lineWidth == 0 ? 0 : 3) : sprites[charIndex].charWidth(charMap[ch - 191]))) : sprites[charIndex].charWidth(93);
                if ((lineWidth += charW) > bound) {
                    if (textY > 0) {
                        textY++;
                    }
                    if (advance > 0) {
                        lineWidth = advance;
                        textY = index + 1;
                    }
                    break;
                }
                if (ch == ' ') {
                    char cNext = '\u0000';
                    if (textY + 1 < length) {
                        cNext = text.charAt(textY + 1);
                    }
                    if (cNext != '!' && cNext != ':') {
                        advance = lineWidth - 3;
                        index = textY;
                    }
                } else if (ch == '.' || ch == '!' || ch == ':') {
                    advance = lineWidth;
                    index = textY;
                }
                textY++;
            }
            if (maxWidth < lineWidth) {
                maxWidth = lineWidth;
            }
            if (drawHeader) {
                int drawX = hAlign == 32 ? x - lineWidth
                        : (hAlign == 16 ? x - lineWidth / 2 : x);
                for (int pos = textX; pos < textY; pos++) {
                    int ch2 = text.charAt(pos);
                    if (ch2 == '^') {
                        break;
                    }
                    if (ch2 == '|') {
                        pos++;
                        font = text.charAt(pos) - 48;
                    } else {
                        if (ch2 < '\u0080') {
                            if (ch2 < '!' || ch2 > 'z') {
                                if (ch2 == '{') {
                                    ch2 = 97;
                                } else {
                                    drawX += (pos == textX ? 0 : 3);
                                    continue;
                                }
                            } else {
                                ch2 -= 33;
                            }
                        } else if (ch2 == '©') {
                            ch2 = 92;
                        } else if (ch2 == '¡') {
                            ch2 = 119;
                        } else if (ch2 == 'º' || ch2 == '°') {
                            ch2 = 93;
                        } else if (ch2 < '¿' || ch2 > 'ÿ') {
                            drawX += (pos == textX ? 0 : 3);
                            continue;
                        } else {
                            ch2 = charMap[ch2 - 191];
                        }
                        if (y < -widthD || y > 204 + widthD) {
                            continue;
                        }
                        if (drawX >= 0) {
                            sprites[charIndex].drawFrame(graphics, ch2, drawX, y, 0, 0, 0, font, -1);
                        }
                        drawX += sprites[charIndex].charWidth(ch2);
                    }
                }
            }
            textX = textY;
            y += widthD;
            textHeight += widthD;
            lines++;
            if (scrolling) {
                if (textX >= length) {
                    confirmed = true;
                }
                if (lines >= 3) {
                    lastMenu = textX;
                    break;
                }
            }
        }
        textWidth = maxWidth;
        return lines;
    }

    public static boolean isHeld(int keyBits) {
        return (heldBits & keyBits) != 0;
    }

    public static boolean wasPressed(int keyBits) {
        return (menuSelection & keyBits) != 0;
    }

    private static int keyToFlag(int keyCode) {
        switch (keyCode) {
            case -22:
                return 2097152;
            case -21:
                return 1048576;
            case -20:
            case 20:
                return 16;
            case -6:
            case 6:
                return 2;
            case -5:
            case 5:
                return 8;
            case -2:
            case 2:
                return 4;
            case -1:
            case 1:
                return 1;
            case 21:
                return 1048576;
            case 22:
                return 2097152;
            case 35:
                return 524288;
            case 42:
                return 262144;
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                return 256 << keyCode - 48;
            default:
                return 0;
        }
    }

    protected final void keyPressed(int key) {
        key = Math.abs(key);
        repeatCount = keyToFlag(key);
        keyBits |= repeatCount;
        cursorX3 = 0;
        updateCheatCode();
    }

    // Tracks key sequences entered on screens 3 and 5 and applies the matching cheat.
    private static void updateCheatCode() {
        int saveCheatState;
        if (cheatIndex < 5) {
            if (screenId == 5 || screenId == 3) {
                if (cheatLast == -1) {
                    if (screenId == 3) {
                        if (keyBits == cheatCodeF[cheatIndex]) {
                            saveCheatState = 5;
                            ++cheatIndex;
                        } else if (keyBits == cheatCodeD[cheatIndex]) {
                            saveCheatState = 3;
                            ++cheatIndex;
                        } else {
                            cheatIndex = 0;
                            saveCheatState = -1;
                        }
                    } else if (keyBits == cheatCodeA[cheatIndex]) {
                        saveCheatState = 0;
                        ++cheatIndex;
                    } else if (keyBits == cheatCodeB[cheatIndex]) {
                        saveCheatState = 1;
                        ++cheatIndex;
                    } else if (keyBits == cheatCodeC[cheatIndex]) {
                        saveCheatState = 2;
                        ++cheatIndex;
                    } else if (keyBits == cheatCodeE[cheatIndex]) {
                        saveCheatState = 4;
                        ++cheatIndex;
                    } else {
                        cheatIndex = 0;
                        saveCheatState = -1;
                    }

                    cheatLast = saveCheatState;
                } else if (keyBits == cheatCodeA[cheatIndex] && cheatLast == 0) {
                    ++cheatIndex;
                } else if (keyBits == cheatCodeB[cheatIndex] && cheatLast == 1) {
                    ++cheatIndex;
                } else if (keyBits == cheatCodeC[cheatIndex] && cheatLast == 2) {
                    ++cheatIndex;
                } else if (keyBits == cheatCodeD[cheatIndex] && cheatLast == 3) {
                    ++cheatIndex;
                } else if (keyBits == cheatCodeE[cheatIndex] && cheatLast == 4) {
                    ++cheatIndex;
                } else if (keyBits == cheatCodeF[cheatIndex] && cheatLast == 5) {
                    ++cheatIndex;
                } else {
                    cheatIndex = 0;
                    cheatLast = -1;
                }
            } else {
                cheatIndex = 0;
                cheatLast = -1;
            }
        }

        if (cheatIndex == 5) {
            if (cheatLast == 0) {
                if (gameMode <= 4) {
                    if (scores[0] <= scores[19]) {
                        scores[0] = (short) (scores[19] + 1);
                    }

                    if (difficulty2 < 3) {
                        difficulty2 = 3;
                    }

                    nextSpawnTime = 1000L;
                } else if (gameMode == 8) {
                    nextSpawnTime = 1000L;
                    scores[0] = 99;
                } else if (gameMode == 16) {
                    players[5].setMode(-1);
                    players[0].setMode(33);
                    players[0].selectedSlot = 112;
                    Unit.timers[0] = 99;
                }
            } else if (cheatLast == 1 && gameMode <= 4) {
                if (scores[19] <= scores[0]) {
                    scores[19] = (short) (scores[0] + 1);
                }

                if (difficulty2 < 3) {
                    difficulty2 = 3;
                }

                nextSpawnTime = 1000L;
            } else if (cheatLast == 2) {
                nextSpawnTime = 1000L;
            } else if (cheatLast == 4 && gameMode <= 4) {
                nextSpawnTime = 1000L;
                scores[0] = 0;
                scores[19] = 0;
            } else if (cheatLast == 5) {
                hardMode = !hardMode;
            } else {
                saveData[14] = 5;
                saveData[15] = 8;
                saveData[18] = 50;
                saveData[19] = 1;
                saveData[20] = 1;
                saveData[21] = 8;
                loadOrSaveRecords(true);
            }

            cheatIndex = 0;
            cheatLast = -1;
        }
    }

    protected final void keyReleased(int key) {
        releasedBits |= keyToFlag(key);
        cursorX3 = 0;
        repeatCount = 0;
    }

    public static void clearInput() {
        releasedBits = 0;
        keyBits = 0;
        heldBits = 0;
        repeatCount = 0;
        menuSelection = 0;
        releasedPressBits = 0;
        allBits = 0;
    }

    public static void clearHeldBits() {
        heldBits &= -8209;
        heldBits &= -257;
    }

    private static void updateInput() {
        menuSelection = keyBits;
        releasedPressBits = releasedBits;
        heldBits |= menuSelection;
        heldBits &= ~releasedPressBits;
        keyBits = releasedBits = 0;

        if ((screenId == 13 || screenId == 17 || screenId == 6)
                && (isHeld(4100) || isHeld(16392))) {
            ++cursorX3;
        }

        allBits = 0;
        allBits |= heldBits;
        allBits |= menuSelection;
    }

    public final void hideNotify() {
        busy2 = true;
    }

    public final void showNotify() {
        busy2 = false;
        menuSelection = 0;
        releasedPressBits = 0;
        heldBits = 0;
        keyBits = 0;
        releasedBits = 0;
        startTime = System.currentTimeMillis();
        if (screenId == 5 && alarmOn) {
            int id = gameMode < 8 || gameMode > 64 ? 22 : 23;
            setScreen(id, 0);
        }

    }

    private static String[] loadStrings(String path, int id) {
        try {
            DataInputStream dis;
            String[] lines =
                    new String[(dis = openResource(path)).readUnsignedShort()];

            for (int idx = 0; idx < lines.length; ++idx) {
                lines[idx] = dis.readUTF();
            }

            closeQuietly(dis);

            if (id == 0) {
                lines[380] = new StringBuffer().append(lines[380]).append("|1Avery Stone^|1Blake Morgan^|1Casey Hart^|1Drew Palmer").toString();
                lines[381] = new StringBuffer().append(lines[381]).append("|1Ellis Grant^|1Finley Brooks^|1Gray Holden^|1Harper Quinn^|1Indy Rowe^|1Jordan Pike^|1Kelly Shore^|1Logan Vance^|1Milo Lake^|1Noel Ashby^|1Owen Marsh^|1Parker Dale^|1Rory Ellery^|1Riley Frost^|1Sage Whitman^|1Taylor Crane").toString();
                lines[382] = new StringBuffer().append(lines[382]).append("|1Uma Sterling^|1Vic Harlow^|1Wes Kendall").toString();
            }

            return lines;
        } catch (Exception e) {
            return null;
        }
    }

    public static Image loadImage(byte[] data, int frame) {
        int maskLen = readShortLE(data, 0);
        int imageLen = readShortLE(data, 2);
        int fixedLen = readShortLE(data, 4);
        byte[] imageData = new byte[maskLen + imageLen + fixedLen];
        System.arraycopy(data, 6, imageData, 0, maskLen);
        System.arraycopy(data, 6 + maskLen, imageData, maskLen + fixedLen, imageLen);
        System.arraycopy(data, 8 + maskLen + imageLen + frame * fixedLen, imageData, maskLen, fixedLen);
        return Image.createImage(imageData, 0, maskLen + fixedLen + imageLen);
    }

    private static int readShortLE(byte[] data, int pos) {
        return data[pos] & 255 | (data[pos + 1] & 255) << 8;
    }

    public static boolean differ(boolean equal, boolean flag) {
        return equal != flag;
    }

    private static void runLoadStep() {
        if (loadStep != -1) {
            if (loadStep == 0) {
                loadOrSaveRecords(false);
                stringTable = loadStrings("/0str.bin", 0);
                sprites = new SpriteSheet[18];
                sprites[17] = new SpriteSheet(readChunk(openResource(stringTable[0]), 0));
                sprites[17].configure(0, 0, -1, -1, true);
                drawPanel(0, -1, 0, 0, 176, 204);
            }
        } else {
            drawPanel(0, -1, 0, 0, 176, 204);
        }

        if (loadStep == 1) {
            sprites[5] = new SpriteSheet(readChunk(openResource(stringTable[40]), 0));
            sprites[5].load(stringTable[40], 3);
            sprites[5].finish();
        } else if (loadStep == 2) {
            loadTextData();
        } else if (loadStep == 40) {
            sprites[11] = new SpriteSheet(readChunk(openResource(stringTable[48]), 0));
            sprites[11].configure(0, 0, -1, -1, true);
        } else if (loadStep == 3) {
            sprites[12] = new SpriteSheet(readChunk(openResource(stringTable[42]), 0));
            sprites[12].configure(0, 0, -1, -1, true);
        } else if (loadStep == 39) {
            setScreen(44, 0);
        } else if (loadStep == 41) {
            nameTable = loadStrings(stringTable[50], 2);
            menuLabels = loadStrings(stringTable[51], 2);
            extraStrings = loadStrings("/IGP0.bin", 1);

            try {
                splashImage = Image.createImage("/splash.png");
            } catch (Exception ignored) {
            }
        } else if (loadStep == 42) {
            sprites[10] = new SpriteSheet(readChunk(openResource(stringTable[31]), 0));
            sprites[10].configure(0, 0, -1, -1, true);
        } else if (loadStep == 43) {
            sprites[14] = new SpriteSheet(readChunk(openResource(stringTable[46]), 0));
            sprites[14].configure(0, 0, -1, -1, true);
        } else if (loadStep == 44) {
            sprites[15] = new SpriteSheet(readChunk(openResource(stringTable[47]), 0));
            sprites[15].configure(0, 0, -1, -1, true);
        } else if (loadStep != 45 && loadStep != 46) {
            if (loadStep == 47) {
                imageDataA = readChunk(openResource(stringTable[11]), 0);
            } else if (loadStep == 48) {
                imageDataB = readChunk(openResource(stringTable[10]), 0);
            } else if (loadStep == 49) {
                startIntro();
                runAction(-1);
            } else if (loadStep >= 50 && loadStep < 50 + frameCount) {
                runAction(Effects.ids[loadStep - 50]);
            } else if (loadStep == 51 + frameCount) {
                loadStep = -1;
                screenId = 29;
                introStep = 5;
            }
        }

        clearInput();
        refresh();
        if (loadStep >= 1) {
            drawPanel(0, -1, 0, 0, 176, 204);
            drawSprite(17, 0, loadStep - 1, 88, 102, 0, 0);
            if (loadStep >= 40) {
                drawPanel(-1, 16777215, 37, 180, 102, 4);
                drawPanel(16711680, -1, 38, 181,
                        100 * (loadStep - 40) / (10 + frameCount), 2);
            }
        }

        ++loadStep;
    }

    private static void updateMenu() {
        runSequence(44, true);
        if (wasPressed(1025)) {
            cursor2 = (cursor2 - 1 + 2) % 2;
        } else if (wasPressed(65538)) {
            cursor2 = (cursor2 + 1) % 2;
        } else if (wasPressed(2105360)) {
            if (cursor2 == 1) {
                exitRequested = true;
            }

            releaseSprite(17);
            Effects.play(10);
            screenId = 0;
            Effects.active = false;
            clearInput();
            frameTime = 0L;
        }
    }

    private static void updateSplash() {
        if (!Effects.active) {
            Effects.play(7, false);
            Effects.active = true;
        }

        drawPanel(2173801, -1, 0, 0, 176, 204);
        drawImageAt(splashImage, 0, 0);
        if (frameTime % 12L < 6L) {
            layoutText(stringTable[403], 88, 102,
                    4113);
        }

        if (menuSelection != 0) {
            clearInput();
            setScreen(28, 0);
            splashImage = null;
        }
    }

    public static DataInputStream openResource(String path) {
        try {
            return new DataInputStream(new Object().getClass().getResourceAsStream(path));
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] readChunk(DataInputStream dis, int chunk) {
        try {
            readChunkHeader(dis, chunk);
            byte[] data = new byte[dataLength];
            dis.read(data);
            dis.close();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    private static void readChunkHeader(DataInputStream dis, int chunk) {
        try {
            dataLength = dis.readUnsignedShort();
            dataHeaders = new byte[dataLength * 4];
            dis.read(dataHeaders);
            int start = 0;
            if (chunk > 0) {
                start = readIntBE(dataHeaders, (chunk - 1) * 4);
            }

            dataLength = readIntBE(dataHeaders, chunk * 4) - start;
            dis.skip(start);
        } catch (Exception e) {
        }

    }

    private static int readUShortBE(byte[] vals, int pos) {
        return (vals[pos] & 255) << 8 | vals[pos + 1] & 255;
    }

    private static int readShortBE(byte[] vals, int index) {
        return vals[index] << 8 | vals[index + 1] & 255;
    }

    static int readIntBE(byte[] data, int pos) {
        return data[pos] << 24 | (data[pos + 1] & 255) << 16
                | (data[pos + 2] & 255) << 8 | data[pos + 3] & 255;
    }

    private static void writeShortBE(byte[] data, int pos, int value) {
        data[pos + 1] = (byte) ((value) & 255);
        data[pos] = (byte) ((value >> 8) & 255);
    }

    private static void closeQuietly(InputStream stream) {
        try {
            stream.close();
        } catch (Exception ignored) {
        }

        refresh();
    }

    static void vibrate() {
        try {
            if (saveData[5] == 1) {
                display.vibrate(500);
            }
        } catch (Exception e) {
        }

    }

    private static int sumRow(int row, int start, int end) {
        int total = 0;

        for (int i = start; i < end; ++i) {
            total += (saveData[78 + row * 30 + i] & 255) >> 5;
        }

        return total;
    }

    private static int getRemaining(int idx) {
        int total = sumRow(idx, 0, 30);
        return saveData[48 + idx] - total;
    }

    private static int compareRank(int first, int second) {
        int firstTotal = sumRow(first, 0, 30);
        int secondTotal = sumRow(second, 0, 30);
        if (firstTotal < secondTotal) {
            return 0;
        } else if (firstTotal == secondTotal) {
            firstTotal = sumRow(first, first < 15 ? 0 : 15, first < 15 ? 15 : 30);
            secondTotal = sumRow(second, second < 15 ? 0 : 15, second < 15 ? 15 : 30);
            if (firstTotal < secondTotal) {
                return 0;
            } else if (firstTotal == secondTotal) {
                firstTotal = saveData[78 + first * 30 + second] & 255;
                secondTotal = saveData[78 + second * 30 + first] & 255;
                if (firstTotal >> 5 < secondTotal >> 5) {
                    return 0;
                } else if (first == saveData[saveData[40]]) {
                    return 1;
                } else {
                    return 0;
                }
            } else {
                return 1;
            }
        } else {
            return 1;
        }
    }

    private static void swapBytes(byte[] data, int first, int second) {
        byte tmp = data[first];
        data[first] = data[second];
        data[second] = tmp;
    }
}
