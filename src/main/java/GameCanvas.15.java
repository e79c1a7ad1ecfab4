import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏主画布类
 */
public final class GameCanvas extends Canvas implements Runnable {

  public static final int[] pageCounts = new int[] {2, 2, 2, 2, 2, 2};
  public static final int[] palette;

  public static GloftKBPB midlet;
  public static Graphics graphics;
  public static boolean running;
  public static int screenId;
  public static long frameTime;
  public static SpriteSheet[] sprites;
  public static int focusIndex;
  public static int offsetX;
  static int phase;
  public static boolean flipped;
  static int bonusCount;
  static int cooldown;
  static short[] scores;
  static int bonusLimit;
  static int gameMode;
  static boolean needsRedraw;
  static Image backBuffer;
  static Graphics backGraphics;
  static Image backdrop;
  static int fadeLevel;
  public static boolean drawHeader;
  public static String[] stringTable;
  static int scrollY;
  static int scrollPasses;
  // 每个界面脚本在 dataBlob 中的结束偏移
  static short[] offsetTable;
  // 界面脚本数据
  static byte[] dataBlob;
  static int currentScreen;
  static int cursor2;
  static int itemCount2;
  static int messageTimer;
  static boolean transitioning;
  static int highlightOffset;
  static int highlightBonus;
  static int highlightTint;
  static int anchorX;
  static int anchorY;
  static boolean inGame;

  /**
   * Lines of earlier pages are summed to find this page's first string. With two lines per page,
   * page 2 starts at string 297.
   */
  private static void drawPageSelector() {
    runSequence(20, true);
    int firstLine = 0;
    final int pageTotal = pageCounts.length;
    for (int i = 0; i < GameCanvas.cursor2; ++i) {
      firstLine += GameCanvas.pageCounts[i];
    }
    int y = 40;
    for (int j = 0; j < GameCanvas.pageCounts[GameCanvas.cursor2]; ++j) {
      drawPanel(0xFF0000, 0, 3, y, 10, 10);
      layoutText(GameCanvas.stringTable[293 + firstLine + j], 18, y, 790528, 160);
      y += 65;
    }
    playText(new StringBuffer().append(GameCanvas.cursor2 + 1).append("/").append(pageTotal).toString(), 20, 8, false);
    if (wasPressed(1048576)) {
      setScreen(21, 0);
      return;
    }
    int base;
    int step;
    if (wasPressed(2113544)) {
      base = GameCanvas.cursor2;
      step = 1;
    } else {
      if (!wasPressed(4100)) {
        return;
      }
      base = GameCanvas.cursor2 - 1;
      // Adding pageTotal to cursor - 1 wraps page 0 back to the last page instead of going
      // negative.
      step = pageTotal;
    }
    GameCanvas.cursor2 = (base + step) % pageTotal;
  }

  /**
   * Phase 0 sets up the scroll, phase 1 scrolls, and phase 2 shows the closing line fixed at y
   * 102.
   */
  private static void drawCredits() {
    runSequence(0, true);
    if (GameCanvas.phase == 0) {
      // 185 px in 8.8 fixed point. Each frame moves 512, that is 2 px.
      GameCanvas.scrollY = 47360;
      scrollPasses = 0;
      GameCanvas.phase = 1;
    }
    if (GameCanvas.phase == 1) {
      drawScrollingCredits();
    }
    if (GameCanvas.phase == 2) {
      layoutText(GameCanvas.stringTable[383], 88, 102, 856080, 156);
    }
    if (wasPressed(1048576)) {
      setScreen(28, 0);
    }
  }

  private static void drawScrollingCredits() {
    setClipRect(GameCanvas.graphics, 0, 35, 176, 150);
    GameCanvas.scrollY -= 512;
    // 纵坐标为 8 位定点数
    int y = GameCanvas.scrollY;
    int blockHeight = 0;
    // Blocks 0 to 8 are text blocks, and block 9 is the closing line.
    for (int i = 0; i < 10; ++i) {
      if (i == 0) {
        drawHeader = false;
        final int lines = layoutText(GameCanvas.stringTable[374], 88, y >> 8, 856080, 156);
        drawHeader = true;
        // The first block gets one extra line for the string drawn under it.
        blockHeight = lines + 2;
      } else if (i != 9) {
        drawHeader = false;
        blockHeight = layoutText(GameCanvas.stringTable[374 + i], 88, y >> 8, 856080, 156);
        drawHeader = true;
      }
      // Block height in fixed point: (lines + 1) rows of 13 px, shifted left by 8.
      blockHeight = (blockHeight + 1) * 13 << 8;
      // 52224 is 204 px, the screen bottom, so only blocks overlapping the screen are drawn.
      if (i == 0 && y < 52224 && y + blockHeight > 0) {
        final int lines = layoutText(GameCanvas.stringTable[374], 88, y >> 8, 856080, 156);
        layoutText(new StringBuffer().append(GameCanvas.stringTable[373]).append(" ").append(GloftKBPB.unit).toString(), 88, (y >> 8) + 13 * (lines + 1), 856081, 156);
      } else if (i != 9 && y < 52224 && y + blockHeight > 0) {
        layoutText(GameCanvas.stringTable[374 + i], 88, y >> 8, 856080, 156);
      } else if (i == 9 && y < 52224) {
        // The closing line sits 100 px below the last block but stops at 102 px. Every frame spent
        // stopped counts as a pass, and 50 passes move on to phase 2.
        if ((y += 25600) < 26112) {
          y = 26112;
          ++GameCanvas.scrollPasses;
        }
        if (GameCanvas.scrollPasses < 50) {
          layoutText(GameCanvas.stringTable[383], 88, y >> 8, 856080, 156);
        } else {
          ++GameCanvas.phase;
        }
      }
      y += blockHeight;
    }
    setClipRect(GameCanvas.graphics, 0, 0, 176, 204);
  }

  /**
   * Reads the screen script resource: an unsigned short size, then 45 unsigned-short offsets (90
   * bytes), then size - 90 bytes of script. The size covers the offset table and the script but
   * not itself. Any exception is swallowed, so dataBlob stays unset if the read fails.
   */
  private static void loadTextData() {
    GameCanvas.offsetTable = new short[45];
    try {
      final DataInputStream stream = openResource(GameCanvas.stringTable[52]);
      final int size = stream.readUnsignedShort();
      GameCanvas.dataBlob = new byte[size - 90];
      for (int i = 0; i < 45; ++i) {
        GameCanvas.offsetTable[i] = (short)stream.readUnsignedShort();
      }
      stream.read(GameCanvas.dataBlob, 0, size - 90);
      closeQuietly(stream);
    }
    catch (Exception ex) {}
  }

  /**
   * Each screen's script starts at offsetTable[screen - 1], or at 0 for screen 0. It holds a
   * selectable item count minus one, an entry count, then the entries. Each entry starts with a
   * length byte that gives the offset of the next entry.
   */
  private static void runSequence(final int screen, final boolean animate) {
    short start = 0;
    if (screen != 0) {
      start = GameCanvas.offsetTable[screen - 1];
    }
    // Each animated pass clears transitioning and advances messageTimer, which setScreen resets to
    // 0, so the first pass runs with timer 1.
    if (animate) {
      GameCanvas.transitioning = false;
      ++GameCanvas.messageTimer;
      GameCanvas.itemCount2 = GameCanvas.dataBlob[start] + 1;
    }
    int pos = findEntry(screen, 0);
    // findEntry(screen, 0) points just past the entry count byte, so pos - 1 reads that count
    // back.
    for (byte count = GameCanvas.dataBlob[pos - 1], i = 0; i < count; ++i) {
      pos = runEntry(pos, animate);
    }
  }

  /**
   * Returns -1 when entry is outside 0..count-1. Otherwise it walks the length bytes, so entry 2
   * costs two hops.
   */
  private static int findEntry(final int screen, final int entry) {
    int start = 0;
    if (screen != 0) {
      start = GameCanvas.offsetTable[screen - 1];
    }
    int pos = start + 1;
    final byte count = GameCanvas.dataBlob[pos++];
    if (entry >= 0 && entry < count) {
      int i = 0;
      while (i++ < entry) {
        pos = GameCanvas.dataBlob[pos] + pos + 1;
      }
      return pos;
    }
    return -1;
  }

  /**
   * Entry header: length, type, frame and flags, plus 5 bytes when flags has 0x4, whose first byte
   * is the cursor index that selects the entry. Flag 0x10 hides the entry.
   */
  private static int runEntry(int pos, final boolean animate) {
    final int next = GameCanvas.dataBlob[pos] + pos + 1;
    pos++;
    final byte type = GameCanvas.dataBlob[pos++];
    int frame = GameCanvas.dataBlob[pos++];
    final byte flags = GameCanvas.dataBlob[pos++];
    boolean selected = false;
    if ((flags & 0x4) != 0x0) {
      // A selected entry draws frame + 1. Type 1 entries with 0x4 set draw only while selected.
      if (animate && GameCanvas.dataBlob[pos] == GameCanvas.cursor2) {
        pos += 5;
        selected = true;
        ++frame;
      }
      else {
        pos += 5;
      }
    }
    if ((flags & 0x10) != 0x0) {
      return next;
    }
    if (type == 1) {
      if ((flags & 0x4) == 0x0 || selected) {
        drawEntryFrame(pos, -1, animate);
      }
    }
    else {
      // When a type 1 box earlier in this pass is still zooming in, later non-box entries are
      // skipped until it finishes, so entry order in the script matters.
      if (GameCanvas.transitioning && animate) {
        return next;
      }
      if (type == 0) {
        drawBox(pos);
      }
      else if (type == 2 || type == 3) {
        drawText(type, pos, null, flags);
      }
      else {
        GameCanvas.anchorX = readShortBE(GameCanvas.dataBlob, pos);
        pos += 2;
        GameCanvas.anchorY = readShortBE(GameCanvas.dataBlob, pos);
        pos += 2;
        final byte transform = GameCanvas.dataBlob[pos];
        final int index = mapTypeToIndex(type);
        if (type == 4 || type == 6 || type == 10) {
          GameCanvas.sprites[index].drawFrame(GameCanvas.graphics, frame, GameCanvas.anchorX, GameCanvas.anchorY, 0, 0, 0, transform, -1);
        }
        else {
          int timer = GameCanvas.messageTimer;
          // 非循环动画停在最后一帧
          if ((flags & 0x20) != 0x0 && GameCanvas.messageTimer >= GameCanvas.sprites[index].getFrameCount(frame)) {
            timer = GameCanvas.sprites[index].getFrameCount(frame) - 1;
          }
          drawSprite(index, frame, timer, GameCanvas.anchorX, GameCanvas.anchorY, transform, 0);
        }
      }
    }
    return next;
  }

  private static int mapTypeToIndex(final int type) {
    if (type == 4 || type == 5) {
      return 10;
    }
    if (type == 6 || type == 7) {
      return 11;
    }
    if (type == 9) {
      return 13;
    }
    if (type == 10) {
      return 14;
    }
    if (type == 11) {
      return 15;
    }
    if (type == 12) {
      return 16;
    }
    return -1;
  }

  /**
   * The end point is stored relative to the anchor, not as an absolute position.
   */
  private static void drawBox(int pos) {
    GameCanvas.anchorX = readShortBE(GameCanvas.dataBlob, pos);
    pos += 2;
    GameCanvas.anchorY = readShortBE(GameCanvas.dataBlob, pos);
    pos += 2;
    final int color = readIntBE(GameCanvas.dataBlob, pos);
    pos += 4;
    final int endX = readShortBE(GameCanvas.dataBlob, pos) + GameCanvas.anchorX;
    pos += 2;
    final int endY = readShortBE(GameCanvas.dataBlob, pos) + GameCanvas.anchorY;
    GameCanvas.graphics.setColor(color);
    drawLine(GameCanvas.anchorX, GameCanvas.anchorY, endX, endY);
  }

  /**
   * A percent of -1 draws at full width.
   */
  private static void drawEntryFrame(final int pos, final int percent, final boolean animate) {
    drawEntry(pos, percent, animate, 0);
  }

  /**
   * Payload: x, y, fill colour, border colour, width, height, style byte, steps byte, then the
   * start x and y used by the zoom.
   */
  private static void drawEntry(int pos, int percent, final boolean animate, final int align) {
    GameCanvas.anchorX = readShortBE(GameCanvas.dataBlob, pos);
    pos += 2;
    GameCanvas.anchorY = readShortBE(GameCanvas.dataBlob, pos);
    pos += 2;
    int fillColor = readIntBE(GameCanvas.dataBlob, pos);
    pos += 4;
    final int borderColor = readIntBE(GameCanvas.dataBlob, pos);
    pos += 4;
    int width = readShortBE(GameCanvas.dataBlob, pos);
    pos += 2;
    int height = readShortBE(GameCanvas.dataBlob, pos);
    // percent 为 -1 时使用完整宽度
    if (percent != -1) {
      // For example, width 80 and percent 25 give a 20 px bar. With align 1 the bar is shifted
      // right by 60 px so it ends where the full box ends.
      percent = width * percent / 100;
    }
    if (align == 1) {
      GameCanvas.anchorX = GameCanvas.anchorX + width - percent;
    }
    if (GameCanvas.highlightTint != 0) {
      fillColor = GameCanvas.highlightTint;
    }
    pos += 2;
    final byte style = GameCanvas.dataBlob[pos];
    final byte steps = GameCanvas.dataBlob[++pos];
    // Zoom over steps + 1 frames. For example, with steps 3, start x 0 and target 80, timer 2
    // gives x 40 and half size, and timer 4 reaches the target.
    if (animate && steps > 0 && GameCanvas.messageTimer <= steps + 1) {
      // 从起始位置逐步移动并放大到目标位置
      GameCanvas.transitioning = true;
      final int startX = readShortBE(GameCanvas.dataBlob, ++pos);
      pos += 2;
      final int startY = readShortBE(GameCanvas.dataBlob, pos);
      GameCanvas.anchorX = startX - GameCanvas.messageTimer * (startX - GameCanvas.anchorX) / (steps + 1);
      GameCanvas.anchorY = startY - GameCanvas.messageTimer * (startY - GameCanvas.anchorY) / (steps + 1);
      width = width * GameCanvas.messageTimer / (steps + 1);
      height = height * GameCanvas.messageTimer / (steps + 1);
    }
    else if (animate && GameCanvas.transitioning) {
      return;
    }
    // Only style 8 is drawn as a filled, bordered panel.
    if (style != 8) {
      drawClipped(GameCanvas.anchorX, GameCanvas.anchorY, percent >= 0 ? percent : width, height);
      return;
    }
    drawPanel(fillColor, borderColor, GameCanvas.anchorX, GameCanvas.anchorY, percent >= 0 ? percent : width, height);
  }

  /**
   * A caller-supplied text replaces the string table lookup. In that case an out-of-range text id
   * is tolerated.
   */
  private static void drawText(final int type, int pos, String text, final int flags) {
    GameCanvas.anchorX = readShortBE(GameCanvas.dataBlob, pos);
    pos += 2;
    GameCanvas.anchorY = readShortBE(GameCanvas.dataBlob, pos);
    pos += 2;
    int color = GameCanvas.dataBlob[pos];
    final int textId = readShortBE(GameCanvas.dataBlob, ++pos);
    if (textId < 0 || textId >= GameCanvas.stringTable.length) {
      if (text == null) {
        return;
      }
    }
    pos += 2;
    final int width = readShortBE(GameCanvas.dataBlob, pos);
    pos += 2;
    final int font = GameCanvas.dataBlob[pos] & 0xFF;
    if (GameCanvas.highlightBonus > 0) {
      color = GameCanvas.highlightBonus;
    }
    final int style = color | font << 16;
    ++pos;
    // 0x40 标志表示水平镜像
    int anchor;
    if (GameCanvas.dataBlob[pos] == 0) {
      if ((flags & 0x40) != 0x0) {
        anchor = (style | 0x20);
        GameCanvas.anchorX = 176 - GameCanvas.anchorX;
      }
      else {
        anchor = (style | 0x0);
      }
    }
    else if (GameCanvas.dataBlob[pos] == 1) {
      if ((flags & 0x40) != 0x0) {
        GameCanvas.anchorX = 176 - GameCanvas.anchorX;
      }
      anchor = (style | 0x10);
    }
    else if ((flags & 0x40) != 0x0) {
      anchor = (style | 0x0);
      GameCanvas.anchorX = 176 - GameCanvas.anchorX;
    }
    else {
      anchor = (style | 0x20);
    }
    if (type == 2) {
      anchor |= 0x0;
    }
    else if (type == 3) {
      anchor |= 0x1000;
    }
    if (text == null) {
      text = GameCanvas.stringTable[textId];
    }
    if ((flags & 0x8) != 0x0) {
      drawScrollingText(text, GameCanvas.anchorY, anchor);
    }
    else {
      layoutText(text, GameCanvas.anchorX + GameCanvas.highlightOffset, GameCanvas.anchorY, anchor, width);
    }
  }

  /**
   * The play/trigger helpers re-read one entry's header and do nothing if the entry is missing or
   * its type does not match.
   */
  private static void playText(final String text, final int screen, final int entry, final boolean flag) {
    int pos;
    if ((pos = findEntry(screen, entry)) != -1) {
      ++pos;
      byte type;
      if ((type = GameCanvas.dataBlob[pos++]) != 2 && type != 3) {
        return;
      }
      ++pos;
      final byte flags = GameCanvas.dataBlob[pos++];
      if ((flags & 0x4) != 0x0) {
        pos += 5;
      }
      drawText(type, pos, text, flags);
    }
  }

  private static void triggerEntry(final int percent, final int screen, final int entry, final int align) {
    int pos;
    if ((pos = findEntry(screen, entry)) != -1) {
      ++pos;
      byte type;
      if ((type = GameCanvas.dataBlob[pos++]) != 1) {
        return;
      }
      ++pos;
      final byte flags = GameCanvas.dataBlob[pos++];
      if ((flags & 0x4) != 0x0) {
        pos += 5;
      }
      drawEntry(pos, percent, true, align);
    }
  }

  private static void triggerEntryDefault(final int percent, final int screen, final int entry) {
    triggerEntry(percent, screen, entry, 0);
  }

  private static void triggerSprite(final int frame, final int time, final int screen, final int entry) {
    int pos;
    if ((pos = findEntry(screen, entry)) != -1) {
      ++pos;
      byte type;
      if ((type = GameCanvas.dataBlob[pos++]) != 5 && type != 7 && type != 9) {
        return;
      }
      final byte defaultFrame = GameCanvas.dataBlob[pos++];
      final byte flags = GameCanvas.dataBlob[pos++];
      if ((flags & 0x4) != 0x0) {
        pos += 5;
      }
      GameCanvas.anchorX = readShortBE(GameCanvas.dataBlob, pos);
      pos += 2;
      GameCanvas.anchorY = readShortBE(GameCanvas.dataBlob, pos);
      pos += 2;
      final byte transform = GameCanvas.dataBlob[pos];
      final int index = mapTypeToIndex(type);
      // A frame of -1 uses the entry's own frame. A time of -1 uses the global frame time.
      drawSprite(index, frame == -1 ? (int)defaultFrame : frame, time == -1 ? (int)GameCanvas.frameTime : time, GameCanvas.anchorX, GameCanvas.anchorY, transform, 0);
    }
  }

  private static void playSprite(final int frame, final int screen, final int entry, final boolean nextFrame) {
    int pos;
    if ((pos = findEntry(screen, entry)) != -1) {
      ++pos;
      byte type;
      if ((type = GameCanvas.dataBlob[pos++]) != 4 && type != 6 && type != 10 && type != 11) {
        return;
      }
      final byte defaultFrame = GameCanvas.dataBlob[pos++];
      final byte flags = GameCanvas.dataBlob[pos++];
      if ((flags & 0x4) != 0x0) {
        pos += 5;
      }
      GameCanvas.anchorX = readShortBE(GameCanvas.dataBlob, pos);
      pos += 2;
      GameCanvas.anchorY = readShortBE(GameCanvas.dataBlob, pos);
      pos += 2;
      final byte transform = GameCanvas.dataBlob[pos];
      final int index = mapTypeToIndex(type);
      int frameIndex = frame == -1 ? (int)defaultFrame : frame;
      if (nextFrame) {
        frameIndex++;
      }
      GameCanvas.sprites[index].drawFrame(GameCanvas.graphics, frameIndex, GameCanvas.anchorX + GameCanvas.highlightOffset, GameCanvas.anchorY, 0, 0, 0, transform, -1);
    }
  }

  /**
   * itemCount2 must be non-zero here. setScreen clears it, so an animated runSequence has to run
   * first or the modulo fails. Adding the count keeps the result non-negative: cursor 0 going back
   * wraps to count - 1.
   */
  private static void handleCursorKeys() {
    if (wasPressed(65538)) {
      GameCanvas.cursor2 = (GameCanvas.cursor2 + 1 + GameCanvas.itemCount2) % GameCanvas.itemCount2;
      clearInput();
    }
    if (wasPressed(1025)) {
      GameCanvas.cursor2 = (GameCanvas.cursor2 - 1 + GameCanvas.itemCount2) % GameCanvas.itemCount2;
      clearInput();
    }
  }

  /**
   * Screens not listed keep the previous screenId. Every call resets the cursor, item count and
   * message timer.
   */
  static void setScreen(final int screen, final int cursor) {
    switch (screen) {
      case 26: {
        GameCanvas.screenId = 4;
        if (GameCanvas.gameMode == 8) {
          GameCanvas.bonusLimit = 314 + Entity.randomInt(0, 2);
          break;
        }
        if (GameCanvas.gameMode == 16) {
          GameCanvas.bonusLimit = 311 + Entity.randomInt(0, 2);
          break;
        }
        GameCanvas.bonusLimit = 297 + Entity.randomInt(0, 7);
        break;
      }
      case 22:
      case 23: {
        GameCanvas.screenId = 33;
        Effects.prepare();
        break;
      }
      case 1: {
        GameCanvas.screenId = 45;
        Effects.reset();
        break;
      }
      case 40: {
        GameCanvas.screenId = 34;
        break;
      }
      case 9: {
        GameCanvas.screenId = 35;
        GameCanvas.inGame = false;
        GameCanvas.bonusCount = -1;
        break;
      }
      case 5:
      case 31: {
        GameCanvas.screenId = 36;
        GameCanvas.cooldown = 0;
        break;
      }
      case 34: {
        GameCanvas.screenId = 39;
        resetMessage();
        GameCanvas.bonusLimit = 252;
        // Scores of the two sides start at index 0 and 19, and flipped swaps which one is ours.
        final int own = GameCanvas.flipped ? 0 : 19;
        final int other = GameCanvas.flipped ? 19 : 0;
        final int roll = Entity.randomInt(0, 3);
        // A lead of more than 15 gives 247 or 248, a smaller lead gives 249 + roll, and a deficit
        // gives 253 + roll or 256/257. A tie keeps 252.
        if (GameCanvas.scores[own + 0] > GameCanvas.scores[other + 0]) {
          if (GameCanvas.scores[own + 0] > GameCanvas.scores[other + 0] + 15) {
            GameCanvas.bonusLimit = ((roll == 0) ? 247 : 248);
            break;
          }
          GameCanvas.bonusLimit = 249 + roll;
          break;
        }
        else if (GameCanvas.scores[own + 0] < GameCanvas.scores[other + 0]) {
          if (GameCanvas.scores[own + 0] < GameCanvas.scores[other + 0] - 15) {
            GameCanvas.bonusLimit = ((roll == 0) ? 256 : 257);
            break;
          }
          GameCanvas.bonusLimit = 253 + roll;
          break;
        }
        else {
          break;
        }
      }
      case 10: {
        GameCanvas.screenId = 10;
        break;
      }
      case 28: {
        GameCanvas.screenId = 3;
        Effects.enabled = false;
        break;
      }
      case 19: {
        GameCanvas.screenId = 40;
        break;
      }
      case 41: {
        GameCanvas.screenId = 42;
        break;
      }
      case 44: {
        GameCanvas.screenId = 2;
        break;
      }
      case 8: {
        GameCanvas.screenId = 16;
        break;
      }
      case 14: {
        GameCanvas.screenId = 14;
        break;
      }
      case 20: {
        GameCanvas.screenId = 26;
        break;
      }
      case 0: {
        GameCanvas.screenId = 25;
        break;
      }
      case 18: {
        GameCanvas.screenId = 21;
        break;
      }
      case 21: {
        GameCanvas.screenId = 44;
        break;
      }
      case 24: {
        resetMessage();
        break;
      }
      case 4: {
        GameCanvas.screenId = 22;
        break;
      }
    }
    GameCanvas.currentScreen = screen;
    GameCanvas.cursor2 = cursor;
    GameCanvas.itemCount2 = 0;
    GameCanvas.messageTimer = 0;
  }
}
