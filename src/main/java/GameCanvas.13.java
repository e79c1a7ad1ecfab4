import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
  public static final int[] palette;
  public static GloftKBPB midlet;
  public static Display display;
  public static Graphics graphics;
  public static boolean running;
  public static int screenId;
  public static long frameTime;
  public static int cursorX3;
  public static int repeatCount;
  public static SpriteSheet[] sprites;
  public static SpriteSheet activeSprite;
  static int actionIndex;
  public static int leftCursor;
  public static int opponent;
  public static boolean flagSwap;
  static byte[][] nameBytes;
  static byte[][][] itemStats;
  static byte[] slotOrder;
  static byte[] cellBuffer;
  static String[] nameTable;
  static String[] menuLabels;
  static int gameMode;
  static boolean allowInput;
  public static int textWidth;
  public static boolean drawHeader;
  public static String[] stringTable;
  static int[][][] layoutOffsets2;
  static int cursorY2;
  static int cursorTarget;
  static int animSteps;
  static int animOffset2;
  static int cursorRow;
  static int cursorMaxY;
  static int baseY;
  static int nextScreen;
  static byte[] saveData;
  static final int[] difficultyLimits;
  static int cursor2;

    /**
     * Draws one frame of the sliding info panel for menuId and handles its keys. cursorTarget -1
     * slides the panel up, 1 slides it down and 0 means it has settled. Returns false only on the
     * frame the panel has fully left at y 164, and true otherwise.
     */
    private static boolean updatePanel(int menuId) {
      // slide the panel towards its target position
      if (cursorTarget == -1)
      {
        if (cursorY2 <= layoutOffsets2[menuId][0][0])
        {
          cursorTarget = 0;
        }
        else
        {
          // Slides 30 px per frame and clamps at the row 0 target. For example, from 164 to a
          // target of 44 it goes 134, 104, 74, 44 and then settles. cursorMaxY tracks the content
          // top, 15 px under the header.
          cursorY2 -= 30;
          if (cursorY2 < layoutOffsets2[menuId][0][0])
          {
            cursorY2 = layoutOffsets2[menuId][0][0];
            cursorTarget = 0;
          }
          cursorMaxY = (cursorY2 + 15);
        }
      }
      else if (cursorTarget == 1) {
        if (menuId == 0) {
          animSteps = -1;
        }
        cursorY2 += 30;
        cursorMaxY = (cursorY2 + 15);
      }

      if (menuId == 0) {
        // The menu 0 badge moves 30 px per frame in the direction of animSteps. It stops at 30
        // going down or at -60 going up. Closing sets animSteps to -1 so the badge slides back
        // out.
        animOffset2 += 30 * animSteps;
        if (animSteps == 1) {
          if (animOffset2 >= 30) {
            animOffset2 = 30;
            animSteps = 0;
          }
        }
        else if ((animSteps == -1) && (animOffset2 <= -60)) {
          animOffset2 = -60;
          animSteps = 0;
        }

        if (saveData[46] != (difficultyLimits[saveData[41]] / 2)) {
          if (saveData[1558] != 0)
          {
            int pairIndex = 0;
            for (int j = 0; j < 16; j++) {
              if (saveData[1560 + j] == saveData[40]) {
                pairIndex = j;
                break;
              }
            }

            // Pairs sit as adjacent bytes from 1560, so the partner is the other half of the pair:
            // an even hit takes the next byte and an odd hit the previous one. If saveData[40] is
            // absent, pairIndex stays 0 and the partner is read from saveData[1561].
            byte byte0 = (pairIndex % 2 == 0) ? saveData[(1560 + pairIndex + 1)] : saveData[(1560 + pairIndex - 1)];

            byte fightAllowed = 1;
            if (saveData[1558] > 0) {
              int cruxIdx = getSlotLimit();
              for (int j = 0; j < saveData[1558]; j++) {
                // A pair that contains saveData[40] and has either byte at 1576 equal to
                // getSlotLimit() blocks the fight entry. The menu 0 body below repeats the same
                // test.
                if (((saveData[(1560 + j * 2)] != saveData[40]) && (saveData[(1560 + j * 2 + 1)] != saveData[40])) || ((saveData[(1576 + j * 2)] != cruxIdx) && (saveData[(1576 + j * 2 + 1)] != cruxIdx))) {
                  continue;
                }
                fightAllowed = 0; break;
              }
            }

            // A partner value of 30 means there is nothing to show, so no sprites are drawn.
            if ((byte0 != 30) && (fightAllowed == 1))
            {
              byte byte2 = saveData[40];

              // The isFlippedTile flag decides the sides. When it is set, saveData[40] is drawn at
              // x 50 and the partner at 106; otherwise they swap.
              if ((pairIndex % 2 == 0) ? !isFlippedTile(saveData[1559], 0) : !isFlippedTile(saveData[1559], 1))
              {
                byte2 = byte0;
              }

              sprites[11].drawFrame(graphics, saveData[40], byte2 == saveData[40] ? 50 : 106, animOffset2 + baseY, 0, 0, 0, 0, -1);

              sprites[11].drawFrame(graphics, byte0, byte2 == saveData[40] ? 106 : 50, animOffset2 + baseY, 0, 0, 0, 0, -1);
              layoutText("-", 88, animOffset2 + baseY + 6, 16);
            }
          } else {
            // Each byte from 1158 packs the partner index in its low six bits and a side flag in
            // bit 0x40.
            byte byte0 = (byte)(saveData[(1158 + saveData[40])] & 0x3F);
            if (byte0 != 30)
            {
              int byte1 = saveData[40];

              if ((saveData[(1158 + saveData[40])] & 0x40) == 0) {
                byte1 = byte0;
              }

              sprites[11].drawFrame(graphics, saveData[40], byte1 == saveData[40] ? 50 : 106, animOffset2 + baseY, 0, 0, 0, 0, -1);

              sprites[11].drawFrame(graphics, byte0, byte1 == saveData[40] ? 106 : 50, animOffset2 + baseY, 0, 0, 0, 0, -1);
              layoutText("-", 88, animOffset2 + baseY + 6, 16);
            }
          }
        } else {
          // When saveData[46] equals half the difficulty limit, fixed frames 30 and 31 are shown
          // instead. Frame 30 goes on the left for indices below 15.
          if (saveData[40] < 15) {
            sprites[11].drawFrame(graphics, 30, 50, animOffset2 + baseY, 0, 0, 0, 0, -1);
            sprites[11].drawFrame(graphics, 31, 106, animOffset2 + baseY, 0, 0, 0, 0, -1);
          } else {
            sprites[11].drawFrame(graphics, 31, 50, animOffset2 + baseY, 0, 0, 0, 0, -1);
            sprites[11].drawFrame(graphics, 30, 106, animOffset2 + baseY, 0, 0, 0, 0, -1);
          }
          layoutText("-", 88, animOffset2 + baseY + 6, 16);
        }
      }

      // Reaching 164 means the panel has slid off. Returning false here skips the content drawing
      // and the input for this frame, but the menu 0 badge above has already been drawn.
      if (cursorY2 >= 164)
      {
        cursorY2 = 164;
        cursorTarget = 0;

        if ((cursor2 == 10) || (cursor2 == 11))
        {
          cursor2 = 0;
        }

        return false;
      }

      setClipRect(graphics, 0, menuId == 0 ? cursorY2 + 15 - 4 : cursorY2, 176, menuId == 0 ? 164 - cursorY2 - 15 + 4 : 164 - cursorY2);

      sprites[11].drawFrame(graphics, 41, 88, cursorY2, 0, 0, 0, 0, -1);

      if ((menuId == 0) || (menuId == 6) || (menuId == 7) || (menuId == 10) || (menuId == 11))
      {
        layoutText(stringTable[layoutOffsets2[menuId][0][3]], 15, cursorY2 + 5, 4097);
      }
      else {
        layoutText(stringTable[layoutOffsets2[menuId][cursorRow][3]], 15, cursorY2 + 5, 4097);
      }
      int abilitiesCounter = 0;

      setClipRect(graphics, 0, cursorY2 + 15, 176, 159 - cursorY2 - 15);

      if ((menuId == 10) || (menuId == 11))
      {
        layoutText(menuId == 10 ? stringTable[384] : stringTable[385], 88, cursorMaxY, 856080, 160);

        // The label is laid out once with drawHeader off only to measure textWidth. A red
        // (0xFF0000) box, 3 px wider on each side, is then filled, and the label is drawn again
        // over it. For the right-aligned label at 162 with a textWidth of 40, the box spans x 119
        // to 165.
        if (cursorRow == 0) {
          drawHeader = false;
          layoutText(stringTable[273], 14, cursorMaxY + 26 - 0, 4097);
          drawHeader = true;

          graphics.setColor(16711680);
          graphics.fillRect(11, cursorMaxY + 26 - 2 - 0 + 0, textWidth + 6, 11);
          layoutText(stringTable[273], 14, cursorMaxY + 26 - 0, 4097);
          layoutText(stringTable[69], 162, cursorMaxY + 26 - 0, 4128);
        }
        else {
          drawHeader = false;
          layoutText(stringTable[69], 162, cursorMaxY + 26 - 0, 4129);
          drawHeader = true;
          graphics.setColor(16711680);
          graphics.fillRect(162 - textWidth - 3 + 0, cursorMaxY + 26 - 2 - 0 + 0, textWidth + 6, 11);
          layoutText(stringTable[69], 162, cursorMaxY + 26 - 0, 4129);
          layoutText(stringTable[273], 14, cursorMaxY + 26 - 0, 4096);
        }
      }
      else if ((menuId == 8) || (menuId == 9)) {
        int i3 = cursorMaxY;
        int i4 = 0;

        if (menuId == 9)
        {
          i4 = 5;
        }
        for (int i = 0; i < saveData[1558]; i++)
        {
          // Only rows whose top lies between 55 px above the content top and 159 are drawn. i3
          // still advances for culled rows, so the positions of the rows that follow do not
          // change.
          if (i3 > cursorY2 + 15 - 55)
          {
            if (i3 < 159)
            {
              if (((readUShortBE(saveData, 1592 + i * 4) != 0) || (readUShortBE(saveData, 1592 + i * 4 + 2) != 0)) && (menuId == 8))
              {
                // Each entry holds two 16-bit scores at 1592 + i*4 and two name indices at 1624 +
                // i*4. The isFlippedTile bit i*2 decides which pair member is drawn on the left.
                boolean drawBlue = isFlippedTile((byte)(saveData[1559] - 1), i * 2);

                byte byte0 = drawBlue ? saveData[(1560 + i * 2)] : saveData[(1560 + i * 2 + 1)];

                byte byte2 = drawBlue ? saveData[(1560 + i * 2 + 1)] : saveData[(1560 + i * 2)];

                sprites[11].drawFrame(graphics, byte0, 48, i3 + i4, 0, 0, 0, 0, -1);

                sprites[11].drawFrame(graphics, byte2, 102, i3 + i4, 0, 0, 0, 0, -1);
                layoutText("-", 88, i3 + 6 + i4, 16);

                if (drawBlue) {
                  layoutText(new StringBuffer().append("").append(readUShortBE(saveData, 1592 + i * 4)).toString(), 43, i3 + 6 + i4, 32);

                  layoutText(new StringBuffer().append("").append(readUShortBE(saveData, 1592 + i * 4 + 2)).toString(), 133, i3 + 6 + i4, 0);
                }
                else {
                  layoutText(new StringBuffer().append("").append(readUShortBE(saveData, 1592 + i * 4 + 2)).toString(), 43, i3 + 6 + i4, 32);

                  layoutText(new StringBuffer().append("").append(readUShortBE(saveData, 1592 + i * 4)).toString(), 133, i3 + 6 + i4, 0);
                }

                // A tie counts for the first member, whose name index and label are then shown.
                boolean fromRow = readUShortBE(saveData, 1592 + i * 4) >= readUShortBE(saveData, 1592 + i * 4 + 2);

                int i5 = fromRow ? readUShortBE(saveData, 1624 + i * 4) : readUShortBE(saveData, 1624 + i * 4 + 2);

                layoutText(new StringBuffer().append("|1").append(stringTable[268]).append(" |0").append(nameTable[i5]).append(" |1(")
                .append((fromRow ? menuLabels[(saveData[(1560 + i * 2)] * 3 + 1)] : menuLabels[(saveData[(1560 + i * 2 + 1)] * 3 + 1)]))
                .append(")").toString(), 88, i3 + 34 + i4, 4113);

                boolean flag = true;
                // flag stays true when the side drawn on the left scored at least as much as the
                // right. The low bit of the style emphasizes that side.
                if (((readUShortBE(saveData, 1592 + i * 4) < readUShortBE(saveData, 1592 + i * 4 + 2)) && drawBlue) || ((readUShortBE(saveData, 1592 + i * 4 + 2) < readUShortBE(saveData, 1592 + i * 4)) && !drawBlue))
                {
                  flag = false;
                }
                layoutText(menuLabels[(byte0 * 3 + 2)], 85, i3 + 23 + i4, 4128 + (flag ? 1 : 0));
                layoutText(menuLabels[(byte2 * 3 + 2)], 91, i3 + 23 + i4, 4096 + (flag ? 0 : 1));
              } else if (menuId == 9)
              {
                byte byte0 = saveData[(1560 + i * 2)];
                byte byte2 = saveData[(1560 + i * 2 + 1)];
                sprites[11].drawFrame(graphics, byte0, 48, i3 + i4, 0, 0, 0, 0, -1);
                sprites[11].drawFrame(graphics, byte2, 102, i3 + i4, 0, 0, 0, 0, -1);
                layoutText("-", 88, i3 + 6 + i4, 16);
                layoutText(new StringBuffer().append("").append(saveData[(1576 + i * 2)]).toString(), 43, i3 + 6 + i4, 32);

                layoutText(new StringBuffer().append("").append(saveData[(1576 + i * 2 + 1)]).toString(), 133, i3 + 6 + i4, 0);

                // These scores are single bytes at 1576. A side is tinted only when it is strictly
                // ahead, so a tie tints neither side.
                int tintLeftFlag = 0;
                int tintRightFlag = 0;
                if (saveData[(1576 + i * 2)] > saveData[(1576 + i * 2 + 1)])
                {
                  tintLeftFlag = 1;
                }
                if (saveData[(1576 + i * 2 + 1)] > saveData[(1576 + i * 2)])
                {
                  tintRightFlag = 1;
                }
                layoutText(menuLabels[(byte0 * 3 + 2)], 85, i3 + 23 + i4, 4128 + tintLeftFlag);
                layoutText(menuLabels[(byte2 * 3 + 2)], 91, i3 + 23 + i4, 4096 + tintRightFlag);
              }
              else
              {
                // Menu 8 entries whose two 16-bit scores are both zero skip the i3 advance below.
                // They take no vertical space, so the next entry moves up into their place.
                continue;
              }

              graphics.setColor(6662875);
              drawLine(8, i3 + 45, 167, i3 + 45);
            }
          }

          i3 += 50;
        }
      }
      else if (menuId == 7) {
        if (saveData[1663] == 16)
        {
          layoutText(stringTable[326], 88, cursorMaxY + 5, 856081, 160);
        }
        else if (saveData[1663] == 32)
        {
          layoutText(expandTemplate(318), 88, cursorMaxY + 5, 856081, 160);
        }
        else
        {
          layoutText(stringTable[271], 88, cursorMaxY + 5, 4113);
        }
      }
      else if (menuId == 6) {
        // Only the first eight indices of the half that saveData[40] belongs to are scanned: 0 to
        // 7 below 15 and 15 to 22 otherwise. For example, 17 checks bytes 1533 to 1540.
        for (int i = saveData[40] < 15 ? 0 : 15; i < (saveData[40] < 15 ? 8 : 23); i++)
        {
          if ((saveData[(1518 + i)] == saveData[40]) && (saveData[42] == 1))
          {
            abilitiesCounter = 1;

            break; }
          // With saveData[42] at 0, only the first byte of either half (1518 or 1533) is matched.
          // abilitiesCounter also decides what confirming does below.
          if ((saveData[42] != 0) || ((saveData[1518] != saveData[40]) && (saveData[1533] != saveData[40])))
          {
            continue;
          }
          abilitiesCounter = 1;

          break;
        }

        if (abilitiesCounter != 0) {
          layoutText(stringTable[317], 88, cursorMaxY, 856081, 160);
        }
        else
        {
          layoutText(expandTemplate(325), 88, cursorMaxY, 856081, 160);
        }
      }
      else if (menuId == 12) {
        if (saveData[44] == 1)
        {
          sprites[11].drawFrame(graphics, saveData[40], 88 - sprites[11].frameWidth(saveData[40]) / 2, cursorMaxY, 0, 0, 0, 0, -1);

          layoutText(stringTable[386], 88, cursorMaxY + 30, 856081, 160);
        }
        else {
          layoutText(stringTable[387], 88, cursorMaxY + 15, 856081, 160);
        }
      }
      else if (menuId == 13) {
        if (saveData[44] == 1)
        {
          layoutText(stringTable[388], 88, cursorMaxY, 856081, 160);
        }
        else {
          layoutText(new StringBuffer().append(stringTable[389]).append(menuLabels[(saveData[45] * 3 + 2)]).append("|0!").toString(), 88, cursorMaxY, 856081, 160);
        }
      }
      else if (menuId == 0) {
        int fightFlag = 1;

        if (saveData[1558] > 0) {
          int slotLimit = getSlotLimit();
          for (int j = 0; j < saveData[1558]; j++) {
            if (((saveData[(1560 + j * 2)] != saveData[40]) && (saveData[(1560 + j * 2 + 1)] != saveData[40])) || ((saveData[(1576 + j * 2)] != slotLimit) && (saveData[(1576 + j * 2 + 1)] != slotLimit))) {
              continue;
            }
            fightFlag = 0; break;
          }

        }

        setClipRect(graphics, 0, cursorY2 + 15 - 5, 176, 159 - cursorY2 - 15 + 7);

        // The two-choice row appears in two cases: with no pairs when canContinue() allows it, or
        // with pairs while fightFlag stays 1. Otherwise cursorRow is forced to 1 and a single
        // centered option is shown.
        if ((saveData[1558] == 0) && (canContinue()) || ((saveData[1558] > 0) && (fightFlag == 1)))
        {
          if (cursorRow == 0) {
            drawHeader = false;
            layoutText(stringTable[273], 14, cursorMaxY - 0, 4097);
            drawHeader = true;

            graphics.setColor(16711680);
            graphics.fillRect(11, cursorMaxY - 2 - 0 + 0, textWidth + 6, 11);
            layoutText(stringTable[273], 14, cursorMaxY - 0, 4097);
            layoutText(stringTable[69], 162, cursorMaxY - 0, 4128);
          }
          else {
            drawHeader = false;
            layoutText(stringTable[69], 162, cursorMaxY - 0, 4129);
            drawHeader = true;
            graphics.setColor(16711680);
            graphics.fillRect(162 - textWidth - 3 + 0, cursorMaxY - 2 - 0 + 0, textWidth + 6, 11);
            layoutText(stringTable[69], 162, cursorMaxY - 0, 4129);
            layoutText(stringTable[273], 14, cursorMaxY - 0, 4096);
          }
        } else {
          cursorRow = 1;

          drawHeader = false;
          layoutText(stringTable[63], 88, cursorMaxY - 0, 4113);
          drawHeader = true;

          drawPanel(16711680, -1, 88 - textWidth / 2 - 3, cursorMaxY - 2 - 0, textWidth + 6, 11);
          layoutText(stringTable[63], 88, cursorMaxY - 0, 4113);
        }

        if (saveData[1558] == 0)
        {
          if (saveData[46] != (difficultyLimits[saveData[41]] / 2))
          {
            byte byte0 = (byte)(saveData[(1158 + saveData[40])] & 0x3F);

            if (byte0 != 30)
            {
              int byte1 = saveData[40];

              if ((saveData[(1158 + saveData[40])] & 0x40) == 0) {
                byte1 = byte0;
              }

              // The clip is reset to the full 176 by 204 screen because spriteOffsets, read as x,y
              // pairs per index, places this sprite outside the panel.
              setClipRect(graphics, 0, 0, 176, 204);
              drawSprite(11, 4, frameTime, spriteOffsets[byte1 * 2] + 0, spriteOffsets[byte1 * 2 + 1] + 0, 0, 0);

              playText(null, 27, 15, false);
              playText(menuLabels[((byte1 == saveData[40] ? saveData[40] : byte0) * 3 + 2)], 27, 16, false);

              playText(menuLabels[((byte1 == saveData[40] ? byte0 : saveData[40]) * 3 + 2)], 27, 17, false);
            }

          }
          else if (saveData[40] < 15) {
            playText(null, 27, 15, false);
            playText(menuLabels[90], 27, 16, false);
            playText(menuLabels[93], 27, 17, false);
          } else {
            playText(null, 27, 15, false);
            playText(menuLabels[93], 27, 16, false);
            playText(menuLabels[90], 27, 17, false);
          }

        }
        else if (fightFlag != 0) {
          int pairIndex = 0;
          for (int j = 0; j < 16; j++) {
            if (saveData[(1560 + j)] == saveData[40]) {
              pairIndex = j;
              break;
            }
          }
          byte byte0 = (pairIndex % 2 == 0) ? saveData[(1560 + pairIndex + 1)] : saveData[(1560 + pairIndex - 1)];

          if (byte0 != 30)
          {
            byte byte1 = saveData[40];

            if ((pairIndex % 2 == 0) ? !isFlippedTile(saveData[1559], 0) : !isFlippedTile(saveData[1559], 1))
            {
              byte1 = byte0;
            }

            setClipRect(graphics, 0, 0, 176, 204);
            drawSprite(11, 4, frameTime, spriteOffsets[byte1 * 2] + 0, spriteOffsets[byte1 * 2 + 1] + 0, 0, 0);

            playText(null, 27, 15, false);
            playText(menuLabels[((byte1 == saveData[40] ? saveData[40] : byte0) * 3 + 2)], 27, 16, false);

            playText(menuLabels[((byte1 == saveData[40] ? byte0 : saveData[40]) * 3 + 2)], 27, 17, false);
          }

        }

      }
      else if ((menuId == 1) || (menuId == 2)) {
        int i5 = cursorMaxY;
        int i6 = 0;
        // Menu 1 lists from base 978 and menu 2 from base 1158. Each of the 30 bytes with bit 0x40
        // set is one row, with the partner in the low six bits. The 16-bit scores sit at base +
        // 120 + index*2 and the name indices at base + 60 + index*2. For base 978 and index 4, the
        // score is at 1106.
        if (((menuId == 1) && (saveData[46] > 0) && (saveData[46] != (difficultyLimits[saveData[41]] / 2) + 1)) || ((menuId == 2) && (cursorRow == 0) && (saveData[47] < 2)))
        {
          int i = menuId == 1 ? 978 : 1158;
          i6 = menuId == 1 ? 0 : 5;
          for (int i7 = 0; i7 < 30; i7++) {
            if ((saveData[(i + i7)] & 0x40) != 0)
            {
              if (i5 > cursorY2 + 15 - 55)
              {
                if (i5 < 159)
                {
                  byte byte0 = (byte)(i7);
                  byte byte2 = (byte)(saveData[(i + i7)] & 0x3F);

                  sprites[11].drawFrame(graphics, byte0, 48, i5 + i6, 0, 0, 0, 0, -1);

                  sprites[11].drawFrame(graphics, byte2, 107, i5 + i6, 0, 0, 0, 0, -1);
                  layoutText("-", 88, i5 + 6 + i6, 16);

                  if (menuId == 1) {
                    layoutText(new StringBuffer().append("").append(readUShortBE(saveData, i + 120 + i7 * 2)).toString(), 43, i5 + 6 + i6, 32);

                    layoutText(new StringBuffer().append("").append(readUShortBE(saveData, i + 120 + byte2 * 2)).toString(), 133, i5 + 6 + i6, 0);

                    boolean flag = true;
                    if (readUShortBE(saveData, i + 120 + byte2 * 2) > readUShortBE(saveData, i + 120 + i7 * 2))
                    {
                      flag = false;
                    }
                    int i8 = flag ? readUShortBE(saveData, i + 60 + i7 * 2) : readUShortBE(saveData, i + 60 + byte2 * 2);

                    layoutText(new StringBuffer().append("|1").append(stringTable[268]).append(" |0").append(nameTable[i8]).append(" |1(")
                    .append((flag ? menuLabels[(i7 * 3 + 1)] : menuLabels[(byte2 * 3 + 1)]))
                    .append(")").toString(), 88, i5 + 34 + i6, 4113);

                    layoutText(menuLabels[(i7 * 3 + 2)], 85, i5 + 23 + i6, 4128 + (flag ? 1 : 0));
                    layoutText(menuLabels[(byte2 * 3 + 2)], 91, i5 + 23 + i6, 4096 + (flag ? 0 : 1));
                  }
                  else
                  {
                    layoutText(menuLabels[(i7 * 3 + 2)], 85, i5 + 23 + i6, 4129);
                    layoutText(menuLabels[(byte2 * 3 + 2)], 91, i5 + 23 + i6, 4096);

                  }

                  graphics.setColor(6662875);
                  drawLine(8, i5 + 45, 167, i5 + 45);
                }

              }

              // Only flagged entries advance i5, so unflagged ones leave no gap.
              i5 += 50;
            }
          }
        }

        // This extra row shows the scores at 1656 and 1658 and the name index at 1660. Confirming
        // row 1 of menu 0 writes these values when saveData[46] is at half the limit.
        if (saveData[46] == (difficultyLimits[saveData[41]] / 2) + 1)
        {
          byte byte0 = saveData[40] < 15 ? (byte)30 : (byte)31;
          byte byte2 = saveData[40] < 15 ? (byte)31 : (byte)30;
          sprites[11].drawFrame(graphics, byte0, 48, i5 + i6, 0, 0, 0, 0, -1);
          sprites[11].drawFrame(graphics, byte2, 107, i5 + i6, 0, 0, 0, 0, -1);
          layoutText("-", 88, i5 + 6 + i6, 16);
          layoutText(new StringBuffer().append("").append(readUShortBE(saveData, 1656)).toString(), 43, i5 + 6 + i6, 32);

          layoutText(new StringBuffer().append("").append(readUShortBE(saveData, 1658)).toString(), 133, i5 + 6 + i6, 0);

          boolean flag = true;
          if (readUShortBE(saveData, 1658) > readUShortBE(saveData, 1656))
          {
            flag = false;
          }
          int i9 = readUShortBE(saveData, 1660);

          layoutText(new StringBuffer().append("|1").append(stringTable[268]).append(" |0").append(nameTable[i9]).append(" |1(")
          .append((flag ? menuLabels[(byte0 * 3 + 1)] : menuLabels[(byte2 * 3 + 1)]))
          .append(")").toString(), 88, i5 + 34 + i6, 4113);

          layoutText(menuLabels[(byte0 * 3 + 2)], 86, i5 + 23 + i6, 4128 + (flag ? 1 : 0));
          layoutText(menuLabels[(byte2 * 3 + 2)], 90, i5 + 23 + i6, 4096 + (flag ? 0 : 1));
        }
      }
      else if (menuId == 3)
      {
        drawPanel(0, -1, 145, cursorY2 + 15, 2, 164 - cursorY2 - 15);

        setClipRect(graphics, 0, cursorY2 + 15, 176, 164 - cursorY2 - 15);
        layoutText(stringTable[404], 140, cursorY2 + 15, 32);

        layoutText(stringTable[405], 152, cursorY2 + 15, 0);

        setClipRect(graphics, 0, cursorY2 + 15 + 20, 176, 164 - cursorY2 - 15 - 20);

        int i8 = cursorMaxY + 20;
        for (int i0 = 0; i0 < 5; i0++)
        {
          if (i8 > cursorY2 + 15 - 55)
          {
            if (i8 < 159)
            {
              layoutText(new StringBuffer().append(i0 < 9 ? "0" : "").append(i0 + 1).toString(), 10, i8 + 22, 0);

              // Five entries per page start at 1488 + cursorRow*5, drawn 36 px apart. Row numbers
              // are zero-padded, giving "01" to "05".
              byte byte0 = (byte)(saveData[(1488 + cursorRow * 5 + i0)]);

              sprites[11].drawFrame(graphics, byte0, 30, i8, 0, 0, 0, 0, -1);
              layoutText(menuLabels[(byte0 * 3 + 2)], 30, i8 + 27 - 3, 4096 + (byte0 == saveData[40] ? 1 : 0));

              layoutText(new StringBuffer().append("").append(sumRow(byte0, 0, 30)).toString(), 140, i8 + 27 - 3, 4129);

              layoutText(new StringBuffer().append("").append(getRemaining(byte0)).toString(), 152, i8 + 27 - 3, 4096);
            }

          }

          i8 += 36;
        }
      }
      else if (menuId == 4)
      {
        int i2 = cursorRow * 15;

        drawPanel(0, -1, 145, cursorY2 + 15, 2, 164 - cursorY2 - 15);

        setClipRect(graphics, 0, cursorY2 + 15, 176, 164 - cursorY2 - 15);
        layoutText(stringTable[404], 140, cursorY2 + 15, 32);

        layoutText(stringTable[405], 152, cursorY2 + 15, 0);

        setClipRect(graphics, 0, cursorY2 + 15 + 20, 176, 164 - cursorY2 - 15 - 20);

        int i7 = cursorMaxY + 20;
        for (int i0 = 0; i0 < 15; i0++)
        {
          if (i7 > cursorY2 + 15 - 55)
          {
            if (i7 < 159)
            {
              layoutText(new StringBuffer().append(i0 < 9 ? "0" : "").append(i0 + 1).toString(), 10, i7 + 22 - 3, 0);

              // Fifteen entries per page start at 1518 + cursorRow*15.
              byte byte0 = (byte)(saveData[(1518 + i2 + i0)]);

              sprites[11].drawFrame(graphics, byte0, 30, i7, 0, 0, 0, 0, -1);
              layoutText(menuLabels[(byte0 * 3 + 2)], 30, i7 + 27 - 3, 4096 + (byte0 == saveData[40] ? 1 : 0));

              layoutText(new StringBuffer().append("").append(sumRow(byte0, 0, 30)).toString(), 140, i7 + 27 - 3, 4129);

              layoutText(new StringBuffer().append("").append(getRemaining(byte0)).toString(), 152, i7 + 27 - 3, 4096);
            }

          }

          i7 += 36;
        }
      }
      else if (menuId == 5)
      {
        int i3 = cursorMaxY;

        for (int i = 0; i < 5; i++)
        {
          if (i3 > cursorY2 + 15 - 55)
          {
            if (i3 < 159)
            {
              // Each 16-bit value at 1548 is a nameTable index. Dividing it by 10 gives the frame
              // drawn, so 123 draws frame 12. The name is emphasized when that frame matches
              // saveData[40].
              int i1 = readUShortBE(saveData, 1548 + i * 2);

              layoutText(nameTable[i1], 45, i3 + 9, 4096 + (i1 / 10 == saveData[40] ? 1 : 0));

              sprites[11].drawFrame(graphics, i1 / 10, 14, i3, 0, 0, 0, 0, -1);
            }

          }

          i3 += 25;
        }
      }
      setClipRect(graphics, 0, 0, 176, 204);

      if ((menuId != 6) && (menuId != 7) && (menuId != 12) && (menuId != 13))
      {
        playText(null, 27, 20, false);
      }
      if ((menuId == 0) || (menuId == 6) || (menuId == 7) || (menuId == 10) || (menuId == 11) || (menuId == 12) || (menuId == 13))
      {
        playText(null, 27, 19, false);
      }

      // scroll and page arrows once the panel has settled
      if (cursorTarget == 0) {
        // The up arrow shows while the content is scrolled above its resting top of 35. The down
        // arrow shows while the current row's height reaches past 159. The page arrows show when
        // the menu has more than one layout row.
        if ((cursorMaxY < 35) && (menuId != 7)) {
          triggerSprite(0, -1, 27, 9);
        }
        if ((menuId != 0) && (menuId != 10) && (menuId != 11) && (cursorMaxY + layoutOffsets2[menuId][cursorRow][2] > 159))
        {
          triggerSprite(1, -1, 27, 10);
        }
        if (layoutOffsets2[menuId].length > 1) {
          triggerSprite(2, -1, 27, 11);

          triggerSprite(3, -1, 27, 12);
        }
      }

      // Input is read only once the panel has settled. While it slides, every key is ignored.
      if (cursorTarget != 0)
      {
        return true;
      }
      // Closing starts the slide down and puts the badge back at -60. Menus 0, 10 and 11 jump
      // straight to 164, so the next frame closes them without a slide.
      if (wasPressed(1048576))
      {
        cursorTarget = 1;
        animSteps = 0;
        animOffset2 = -60;
        if ((menuId == 0) || (menuId == 10) || (menuId == 11))
          cursorY2 = 164;
      }
      else if (wasPressed(4100))
      {
        if (((menuId == 2) && (saveData[47] < 1)) || ((menuId != 2) && (layoutOffsets2[menuId].length > 1)))
        {
          if (layoutOffsets2[menuId].length > 1)
          {
            // Rows wrap in both directions. With three rows, going back from 0 gives (0 - 1 + 3) %
            // 3 = 2. Menu 2 pages only while saveData[47] is below 1.
            cursorRow = ((cursorRow - 1 + layoutOffsets2[menuId].length) % layoutOffsets2[menuId].length);
          }
        }
        // Menus 0, 10 and 11 have two choices, so the key toggles between rows 0 and 1.
        if ((menuId == 0) || (menuId == 10) || (menuId == 11))
        {
          cursorRow = ((cursorRow + 1) % 2);
        }
      }
      else if (wasPressed(16392))
      {
        if (((menuId == 2) && (saveData[47] < 1)) || ((menuId != 2) && (layoutOffsets2[menuId].length > 1)))
        {
          cursorRow = ((cursorRow + 1) % layoutOffsets2[menuId].length);
        }
        if ((menuId == 0) || (menuId == 10) || (menuId == 11))
        {
          cursorRow = ((cursorRow + 1) % 2);
        }
      }
      else if (isHeld(1025))
      {
        // Scrolls 5 px per held frame. It never goes above 35, and never below the point where row
        // 0's height ends at 159.
        if (cursorMaxY < 35) {
          cursorMaxY += 5;
          if (cursorMaxY > 35) {
            cursorMaxY = 35;
          }
        }
      } else if (isHeld(65538)) {
        if ((menuId > 0) && (cursorMaxY + layoutOffsets2[menuId][0][2] > 159)) {
          cursorMaxY -= 5;
          if (cursorMaxY + layoutOffsets2[menuId][0][2] < 159) {
            cursorMaxY = (159 - layoutOffsets2[menuId][0][2]);
          }
        }
      }
      else if (wasPressed(2105360)) {
        if (menuId == 0) {
          gameMode = 4;

          leftCursor = (byte)(saveData[40]);

          if (cursorRow == 1) {
            if (saveData[46] != (difficultyLimits[saveData[41]] / 2))
            {
              if ((saveData[1558] > 0) || ((saveData[1558] == 0) && (saveData[47] < 2)))
              {
                evaluateTurn(false);
              }

            }
            else
            {
              // Two scores from randomInRange(80, 120) are drawn, and a tie adds randomInRange(2,
              // 4) to d. The name index stored is the first entry from one of the two
              // sortIndicesByKey results, chosen by the winner and the side of saveData[40]. For
              // example, with saveData[40] below 15 and d above j, e is stored.
              saveData[46] = (byte)(saveData[46] + 1);
              int d = Entity.randomInRange(80, 120);
              int j = Entity.randomInRange(80, 120);

              if (d == j) {
                d += Entity.randomInRange(2, 4);
              }
              writeShortBE(saveData, 1656, d);
              writeShortBE(saveData, 1658, j);

              int[] indices = sortIndicesByKey(0, 150);
              int e = indices[0];
              indices = sortIndicesByKey(150, 150);
              int j0 = indices[0];

              writeShortBE(saveData, 1660, d > j ? saveData[40] < 15 ? e : j0 : saveData[40] < 15 ? j0 : e);

              loadOrSaveRecords(true);
            }

            computeRosterLayout(1);
          } else if (cursorRow == 0) {
            if (saveData[46] != (difficultyLimits[saveData[41]] / 2))
            {
              if (saveData[1558] != 0) {
                // saveData[1558] counts pairs, so twice that many bytes are searched. The parity
                // of the hit picks the partner, and the same index selects the isFlippedTile bit.
                for (int i = 0; i < saveData[1558] * 2; i++) {
                  if (saveData[(1560 + i)] == saveData[40])
                  {
                    opponent = (byte)((i % 2 == 0) ? saveData[(1560 + i + 1)] : saveData[(1560 + i - 1)]);

                    flagSwap = isFlippedTile(saveData[1559], i);
                    break;
                  }

                }

              }
              else
              {
                // Without pairs, the opponent and the side flag come from the packed byte at 1158
                // + saveData[40].
                opponent = saveData[(1158 + saveData[40])] & 0x3F;

                if ((saveData[(1158 + saveData[40])] & 0x40) != 0)
                  flagSwap = true;
                else {
                  flagSwap = false;
                }
              }
              leftCursor = (byte)(saveData[40]);
            }
            else {
              // Each nameBytes row fills exactly 32 bytes: the 12-byte readStatRecord result, then
              // ten 16-bit record numbers from offset 12 (12 + 10*2 = 32). The side of
              // saveData[40] decides which sorted list fills slot 0.
              nameBytes = new byte[2][32];
              itemStats = new byte[2][10][14];

              if (saveData[40] < 15)
              {
                System.arraycopy(readStatRecord(31), 0, nameBytes[1], 0, 12);
                System.arraycopy(readStatRecord(30), 0, nameBytes[0], 0, 12);
              }
              else {
                System.arraycopy(readStatRecord(31), 0, nameBytes[0], 0, 12);
                System.arraycopy(readStatRecord(30), 0, nameBytes[1], 0, 12);
              }

              int[] indices = sortIndicesByKey(0, 150);
              int[] order = sortIndicesByKey(150, 150);
              for (int i4 = 0; i4 < 10; i4++) {
                int record = indices[i4];
                if (saveData[40] < 15)
                {
                  itemStats[0][i4] = readRosterRecord(record);

                  writeShortBE(nameBytes[0], 12 + i4 * 2, record);
                }
                else
                {
                  itemStats[1][i4] = readRosterRecord(record);

                  writeShortBE(nameBytes[1], 12 + i4 * 2, record);
                }
                record = order[i4];
                if (saveData[40] < 15)
                {
                  itemStats[1][i4] = readRosterRecord(record);

                  writeShortBE(nameBytes[1], 12 + i4 * 2, record);
                }
                else
                {
                  itemStats[0][i4] = readRosterRecord(record);

                  writeShortBE(nameBytes[0], 12 + i4 * 2, record);
                }

              }

              // leftCursor and opponent follow the same split: the side of indices below 15 gets
              // 30 and the other side gets 31.
              if (saveData[40] < 15) {
                opponent = 31;
                leftCursor = 30;
              }
              else {
                leftCursor = 31;
                opponent = 30;
              }
              flagSwap = true;
            }

            // Screen 26 is used when saveData[9] is nonzero or saveData[46] is at half the limit;
            // otherwise screen 18 is used.
            setScreen(saveData[9] == 0 && saveData[46] != (difficultyLimits[saveData[41]] / 2) ? 18 : 26, 0);
          }

          cursorY2 = 164;
        } else if (menuId == 6) {
          // Uses the scan result computed while drawing this same frame.
          if (abilitiesCounter != 0)
          {
            setMoveCount(8);
            cursorTarget = 1;
            animSteps = 0;
            animOffset2 = -60;
          }
          else {
            resetSaveData(true);
            loadOrSaveRecords(true);
            setScreen(28, 0);
          }
          clearInput();
          nextScreen = 0;
          cursorY2 = 164;
        } else if (menuId == 7) {
          if (saveData[1663] == 16)
          {
            resetSaveData(true);
            loadOrSaveRecords(true);
            setScreen(28, 0);
          } else if (saveData[1663] == 32) {
            // Code 32 advances to 64 only once; saveData[20] marks that and saveData[21] counts
            // it. A second confirm resets the save instead.
            if (saveData[20] == 0) {
              saveData[1663] = 64;
              saveData[21] = (byte)(saveData[21] + 1);
              saveData[20] = 1;
            }
            else {
              resetSaveData(true);
              setScreen(28, 0);
            }
            loadOrSaveRecords(true);
          }
          else {
            setMoveCount(saveData[1558] / 2);
            cursorTarget = 1;
            animSteps = 0;
            animOffset2 = -60;
          }
          clearInput();
          nextScreen = 0;
          cursorY2 = 164;
        } else if (menuId == 12)
        {
          // Without saveData[44] at 1, saveData[46] jumps to half the limit plus 5. For example, a
          // limit of 20 gives 15.
          saveData[46] = (byte)(saveData[44] == 1 ? saveData[46] + 1 : difficultyLimits[saveData[41]] / 2 + 5);

          loadOrSaveRecords(true);

          cursorTarget = 1;
          cursorRow = 0;
          clearInput();
          nextScreen = 0;
          cursorY2 = 164;
        } else if (menuId == 13)
        {
          saveData[46] = (byte)(saveData[46] + 1);

          cursorTarget = 1;
          cursorRow = 0;
          clearInput();
          nextScreen = 0;
          cursorY2 = 164;

          loadOrSaveRecords(true);
        } else if ((menuId == 10) || (menuId == 11)) {
          if (cursorRow == 1)
          {
            saveData[46] = (byte)(saveData[46] + 1);

            cursorRow = 0;
            cursorTarget = 1;
          } else {
            gameMode = menuId == 10 ? 8 : 16;
            screenId = 19;
            actionIndex = 0;
            allowInput = true;
          }

          loadOrSaveRecords(true);
        }
        // When column 4 of a menu's first layout row is 1, confirming also plays effect 10.
        if (layoutOffsets2[menuId][0][4] == 1) {
          Effects.play(10);
        }
      }
      return true;
    }
}
