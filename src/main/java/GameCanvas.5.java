import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameCanvas extends Canvas implements Runnable {
	public static final int[] palette;

	public static GloftKBPB midlet;
	public static Graphics graphics;
    public static int screenId;
    public static long startTime;
    public static long frameTime;

    public static boolean paused;

    public static SpriteSheet[] sprites;

    public static SpriteSheet activeSprite;

    static Unit[] players;
	
    static Unit[] units;

    static Entity[] bars;
	
    static Entity menuBox;
    static Entity[] items;
    static Board board;
    static int carryOffset;

    static int screenState;

	static final String[] statusTexts;

    static String statusMessage;
	
    static boolean needsRedraw;

    static Image backBuffer;
    static Graphics backGraphics;

    static Image backdrop;

    static int fadeLevel;
    static String lastMessage;
    static boolean canContinue;
    static int phase;
    static int currentItem;
    static int itemCursor;
    static int phaseTimer;
    static int animOffset;
    static int itemCount;
    static int[] itemIndices;
    static int[][] iconIds;
    static String[][] helpText;
    static int[][] valueIndices;
    static int[][] stringIndices;
    static int[] rowCounts;
    static int currentCategory;
    static int rowCount;
    static int visibleRows;
    static int scrollStart;

    static int selectedRow;

    static String[] itemUrls;

    static int titleIndex;
    static boolean hasAction;
    static byte flags2;
    static boolean isList;
    static boolean isSmall;
    static int headerIndex;

    static int panelWidth;
    static int panelHeight;
    static int panelX2;
    static int panelY2;

    static String promoText;
    static boolean flag;
    static String operatorUrl;
    static String operatorText;
	public static int textWidth;
	public static int textHeight;
    public static boolean drawHeader;
	public static String[] stringTable;
    public static String[] extraStrings;

    /**
     * Stores one menu slot's URL. When needsRedraw is set it is parsed out of the combined
     * property prop; otherwise it comes from a per-item "URL-" or "URL-DEMO-" property named by
     * suffix.
     */
    private static void loadItemUrl(int slot, String suffix, int flagBit, String prop, String fallback) {
        try {
            // The prefix test compares references, so only the "IGP-DEMOS" literal passed from
            // loadConfig selects the demo prefix.
            itemUrls[slot] = needsRedraw
                    ? readProperty(midlet.getAppProperty(prop), suffix, fallback)
                    : midlet
                    .getAppProperty(new StringBuffer().append(prop == "IGP-DEMOS" ? "URL-DEMO-" : "URL-").append(suffix).toString());
            // Only values that pass isFlagEnabled get the slot listed. Listing order is the order
            // the cursor visits.
            if (isFlagEnabled(itemUrls[slot], flagBit)) {
                itemIndices[itemCount++] = slot;
                // "NO" or "0" still lists the item but blanks its URL, so selectItem leaves
                // hasAction false for it.
                if (itemUrls[slot].toUpperCase().compareTo("NO") == 0
                        || itemUrls[slot].toUpperCase().compareTo("0") == 0) {
                    itemUrls[slot] = "";
                }
            }
        } catch (Exception ex) { }
    }

    /**
     * Fills one list category. helpText and valueIndices are packed by found, but stringIndices is
     * indexed by key position k. If key 1 fails, helpText[c][1] holds key 2's value,
     * valueIndices[c][1] = 2 and stringIndices[c][2] = base + 2. keys.length must not exceed
     * count.
     */
    private static void loadCategory(int category, String[] keys, int slotValue, int count, int base, String prop) {
        // The arrays are allocated before the flag return, so they exist even when the category
        // stays empty.
        helpText[category] = new String[count];
        valueIndices[category] = new int[count];
        stringIndices[category] = new int[count];
        int found = 0;

        if (flag) {
            return;
        }

        String ctx = "";

        if (needsRedraw) {
            try {
                prop = midlet.getAppProperty(prop);
                if (category != 2) {
                    ctx = statusMessage;
                } else if (operatorUrl.length() > 0) {
                    ctx = new StringBuffer().append(operatorUrl).append("&ctg=XXXX").toString();
                }
            } catch (Exception ex) { }
        }

        for (int k = 0; k < keys.length; k++) {
            try {
                String value = "";

                // The last key of categories 0 and 1 reads the category-wide property. In combined
                // mode it is read only when operatorUrl is non-empty; otherwise it stays "".
                if (category != 2 && k == count - 1) {
                    if (needsRedraw) {
                        if (operatorUrl.length() > 0) {
                            value = readProperty(midlet.getAppProperty("IGP-CATEGORIES"), keys[k],
                                    new StringBuffer().append(operatorUrl).append("&ctg=XXXX").toString());
                        }
                    } else {
                        value = midlet.getAppProperty(statusTexts[category]);
                    }
                } else {
					if (needsRedraw) {
						// GLDT falls back to statusMessage. OPERATOR takes operatorUrl as is.
						value = keys[k].compareTo("GLDT") == 0 ? readProperty(prop, keys[k], statusMessage)
								: keys[k].compareTo("OPERATOR") == 0 ? operatorUrl
								: readProperty(prop, keys[k], ctx);
					} else {
						value = midlet
								.getAppProperty(new StringBuffer().append(statusTexts[category]).append("-").append(keys[k]).toString());
					}
				}

                // The operator row and the GOTW/GLDT rows exclude each other: operatorText present
                // hides GOTW and GLDT, absent hides OPER.
                if ((keys[k].compareTo("GOTW") == 0 || keys[k].compareTo("GLDT") == 0) && operatorText != null
                        || keys[k].compareTo("OPER") == 0 && operatorText == null) {
                    value = null;
                }

                if (isFlagEnabled(value, 7)) {
                    helpText[category][found] = value;
                    valueIndices[category][found++] = k;
                    stringIndices[category][k] = base + k;
                }
            } catch (Exception ex) { }
        }

        // The category becomes a menu slot only if at least one row survived. Otherwise rowCounts
        // stays 0.
        if (found > 0) {
            itemIndices[itemCount++] = slotValue;
            rowCounts[category] = found;
        }
    }

    /**
     * Builds the menu. Slots 0-2 are promos, 3 the operator promo, 4 the demo, 5-7 the list
     * categories and 8 the flag-only entry. itemIndices holds at most one entry per slot, hence 9.
     */
    private static void loadConfig() {
        String[] promoKeys = {extraStrings[32], extraStrings[33], extraStrings[34]};
        String[] demoKeys = {extraStrings[43]};
        itemCount = 0;
        itemIndices = new int[9];
        itemUrls = new String[9];
        String[][] categoryKeys = {{extraStrings[35], extraStrings[36], extraStrings[37], extraStrings[38], "WN"}, {extraStrings[39], extraStrings[40], extraStrings[41], extraStrings[42], "BS"},
                {"GOTW", "GLDT", "SPORTS", "OPERATOR", "OPER"}};
        helpText = new String[3][];
        valueIndices = new int[3][];
        stringIndices = new int[3][];
        rowCounts = new int[3];

        try {
            // A missing or non-numeric property leaves flag false.
            flag = Integer.parseInt(midlet.getAppProperty("URL-ORANGE")) == 1;
        } catch (Exception ex) {
        }

        try {
            // needsRedraw becomes true only if this property exists, because trim on a null throws
            // first. It must be set before any loadItemUrl or loadCategory call, since it picks
            // their lookup mode.
            statusMessage = midlet.getAppProperty("URL-TEMPLATE-GAME").trim();
            needsRedraw = true;
        } catch (Exception ex) {
        }

        for (int i = 0; i < 3; i++) {
            loadItemUrl(i, promoKeys[i], 2, "IGP-PROMOS", statusMessage);
        }

        String opUrl = null;
        try {
            if (isFlagEnabled(opUrl = midlet.getAppProperty("URL-OPERATOR"), 7)) {
                operatorUrl = opUrl;
            }
            // A missing URL-PT throws here and ends the block, so operatorText is not read either.
            String pt = midlet.getAppProperty("URL-PT");
            promoText = "";
            int n = pt.length();

            // Escaped "\n" sequences and real newlines become '^' line breaks
            for (int i = 0; i < n; i++) {
                char c = pt.charAt(i);

                // An escaped \n is two characters and is skipped as a pair: "A\nB" becomes "A^B".
                // A real newline in the last position is copied unchanged because of the i < n - 1
                // guard.
                if (i < n - 1 && (c == '\\'
                        && (pt.charAt(i + 1) == 'n' || pt.charAt(i + 1) == 'N') || c == '\n')) {
                    promoText = new StringBuffer().append(promoText).append("^").toString();

                    if (c != '\n') {
                        i++;
                    }
                } else {
                    promoText = new StringBuffer().append(promoText).append(c).toString();
                }
            }
            promoText = promoText.toUpperCase();

            if (!isFlagEnabled(promoText, 7)) {
                promoText = null;
            }

            if (operatorUrl.length() > 0) {
                Object unused = null;

                // Reads the OPER entry of category 2 the same way loadCategory will.
                String ctx = needsRedraw
                        ? readProperty(midlet.getAppProperty("IGP-CATEGORIES"), categoryKeys[2][4],
                        new StringBuffer().append(operatorUrl).append("&ctg=XXXX").toString())
                        : midlet
                        .getAppProperty(new StringBuffer().append(statusTexts[2]).append("-").append(categoryKeys[2][4]).toString());
                operatorText = midlet.getAppProperty("URL-OPTXT");

                // operatorText survives only when both the OPER entry and URL-OPTXT are enabled.
                // It must be settled before loadCategory, which uses it to choose between the
                // operator row and GOTW/GLDT.
                if (!isFlagEnabled(ctx, 7) || !isFlagEnabled(operatorText, 7)) {
                    operatorText = null;
                }
            }
        } catch (Exception ex) {
        }

        if (!flag && isFlagEnabled(operatorUrl, 7)) {
            loadItemUrl(3, "PROMO", 7, "IGP-CATEGORIES", new StringBuffer().append(operatorUrl).append("&ctg=XXXX").toString());
        }

        for (int i = 0; i < 1; i++) {
            loadItemUrl(4 + i, demoKeys[i], 7, "IGP-DEMOS", statusMessage);
        }
        // Bases 11, 16 and 21 make each category's labels consecutive extraStrings entries: 11-15,
        // 16-20, 21-25.
        loadCategory(0, categoryKeys[0], 5, 5, 11, "IGP-WN");
        loadCategory(1, categoryKeys[1], 6, 5, 16, "IGP-BS");
        loadCategory(2, categoryKeys[2], 7, 5, 21, "IGP-CATEGORIES");

        if (flag) {
            try {
                itemUrls[8] = operatorUrl;
                // Slot 8 tests the raw URL-OPERATOR value with bit 2, not the filtered
                // operatorUrl.
                if (isFlagEnabled(opUrl, 2)) {
                    itemIndices[itemCount++] = 8;
                }
            } catch (Exception ex) {
            }
        }
        // With nothing listed, tick finishes at once and paintScreen draws nothing.
        canContinue = itemCount > 0;
    }

    private static void initResources() {
        activeSprite = new SpriteSheet(loadImage(openResource("/IGP.bin"), 0));
        activeSprite.init(0, 0, -1, -1, true);

        if (extraStrings == null) {
            extraStrings = loadStrings("/IGP0.bin", 1);
        }
        screenId = 31;
        phaseTimer = 0;
        phase = 0;
        itemCursor = 0;
        // loadConfig must have run, since the first listed slot becomes the current item.
        currentItem = itemIndices[0];
        scrollStart = 0;
        selectedRow = 0;

        if (backBuffer != null || backGraphics != null) {
            backBuffer = null;
            backGraphics = null;
        }
        // A quarter-screen buffer. paintScreen tiles it across the 176x204 screen, mirroring the
        // lower half.
        backBuffer = Image.createImage(88, 102);
        backGraphics = backBuffer.getGraphics();
    }

    /**
     * Returns true once the portal is finished or has nothing to show; false keeps it running.
     */
    private static boolean tick() {
        if (!canContinue) {
            return true;
        }

        switch (phase) {
            case 0:
                // Phase 0 spans two ticks. The first selects the item and the second loads its
                // backdrop, so the loading screen is shown in between.
                if (phaseTimer++ == 0) {
                    selectItem();
                } else {
                    try {
                        // Slots 0-2 use /SP<n>.png and slot 4 uses /DEMO.png. Other slots have no
                        // backdrop.
                        if (currentItem < 3) {
                            backdrop = Image.createImage(new StringBuffer().append("/SP").append(currentItem).append(".png").toString());
                        }
                        if (currentItem == 4) {
                            backdrop = Image.createImage("/DEMO.png");
                        }
                    } catch (Exception ex) {
                    }
                    phase = 1;
                    phaseTimer = 0;
                }
                break;

            case 1:
                if (wasPressed(1048576)) {
                    phase = 3;
                    break;
                }

                if (wasPressed(4100)) {
                    if (itemCount <= 1) {
                        break;
                    }
                    // Wraps around: with 3 items, moving back from cursor 0 lands on 2.
                    if (itemCursor-- == 0) {
                        itemCursor = itemCount - 1;
                    }
                    scrollStart = 0;
                    selectedRow = 0;
                    selectItem();

                    // Items with a backdrop go back through phase 0 so the new image is loaded.
                    if (currentItem < 3 || currentItem == 4) {
                        phase = 0;
                        backdrop = null;
                        restartItem();
                    }
                } else if (wasPressed(16392)) {
                    if (itemCount <= 1) {
                        break;
                    }
                    if (itemCursor++ == itemCount - 1) {
                        itemCursor = 0;
                    }
                    scrollStart = 0;
                    selectedRow = 0;
                    selectItem();

                    if (currentItem < 3 || currentItem == 4) {
                        phase = 0;
                        backdrop = null;
                        restartItem();
                    }
                } else if (wasPressed(65538)) {
                    if (isList && selectedRow < rowCount - 1) {
                        selectedRow++;

                        // Keeps the selection inside the visible window. With 3 visible rows,
                        // moving to row 3 shifts scrollStart from 0 to 1.
                        if (selectedRow - scrollStart >= visibleRows) {
                            scrollStart++;
                        }
                    }
                } else if (wasPressed(1025)) {
                    if (isList && selectedRow > 0) {
                        selectedRow--;

                        if (selectedRow - scrollStart < 0) {
                            scrollStart--;
                        }
                    }
                } else if (wasPressed(2105360)) {
					String text = itemUrls[currentItem];

					if (isList) {
						// Rows are packed, so selectedRow indexes helpText directly.
						text = helpText[currentCategory][selectedRow];
					}

                    if (text != null && text.length() > 0) {
                        lastMessage = text;
                        paused = true;
                    }
                }
                break;

            // Releases everything the portal allocated before leaving.
            case 3:
                backdrop = null;

                if (backBuffer != null || backGraphics != null) {
                    backBuffer = null;
                    backGraphics = null;
                }

                if (activeSprite != null) {
                    activeSprite.dispose();
                    activeSprite = null;
                }

                if (extraStrings != null) {
                    extraStrings = null;
                }
                setScreen(28, 0);
                restartItem();
                return true;
        }
        return false;
    }

    /**
     * Derives all per-item display state from the slot under the cursor.
     */
    private static void selectItem() {
        currentItem = itemIndices[itemCursor];
        flags2 = 0;
        titleIndex = 0 + currentItem;
        selectedRow = 0;
        rowCount = 0;
        scrollStart = 0;
        isList = false;
        hasAction = itemUrls[currentItem] != null && itemUrls[currentItem].length() > 0
				    && itemUrls[currentItem].compareTo("DEL") != 0;
        // Used as the fill of the blinking action panel in drawHighlight.
        fadeLevel = 0xff0000;

        if (currentItem == 5) {
            currentCategory = 0;
            isList = true;
        }

        if (currentItem == 6) {
            currentCategory = 1;
            isList = true;
        }

        if (currentItem == 7) {
            currentCategory = 2;
            isList = true;
            // Category 2 always offers an action, even without a URL.
            hasAction = true;
        }

        if (isList) {
            rowCount = rowCounts[currentCategory];
        }

        if (hasAction || isList) {
            // Bit 0 shows the bottom-right corner icon; bit 1, always set, shows the bottom-left
            // one.
            flags2 |= 0x1;
        }
        flags2 |= 0x2;
        headerIndex = 9;
        // True for slots 0-2 and 4, the backdrop-image items.
        isSmall = currentItem < 3 || currentItem >= 4 && currentItem < 5;

        if (isSmall) {
            headerIndex = 10;
        }

        if (currentItem == 8) {
            panelY2 = 204 - panelHeight - 75;
        }
        int colorA = 201756;
        int colorB = 35031;

        if (isSmall && currentItem >= 4) {
            colorA = 16756742;
            colorB = 16052737;
        }

        if (currentItem == 3) {
            colorA = 16756742;
            colorB = 16052737;
        }

        if (currentItem == 8) {
            colorA = 0;
            colorB = 0;
        }
        fillGradient(backGraphics, 0, 0, 176, 204, colorA, colorB);
    }

    /**
     * Positions the action panel around the header text. The first layoutText call only supplies
     * textWidth and textHeight for the sizing below.
     */
    private static void layoutPanel() {
        setClipRect(graphics, 0, 0, 0, 0);
        layoutText(extraStrings[headerIndex], 88, panelY2 + (panelHeight >> 1) - 1, 856080, 156);
        panelWidth = textWidth + 4;
        panelHeight = textHeight + 0;
        panelX2 = 88 - panelWidth / 2;
        panelY2 = 102 - panelHeight / 2;
        int newBr;
        if (!isSmall) {
            // With textHeight 14, the panel sits at y 180, or at 125 for slot 8.
            newBr = currentItem == 8 ? 204 - panelHeight - 10 - 55 : 204 - panelHeight - 10;
        } else {
            if (currentItem < 4) {
                // Slots 0-2 keep the centred y, 102 - 7 = 95 for height 14. Slot 4 moves 20 lower.
                return;
            }
            newBr = panelY2 + 20;
        }
        panelY2 = newBr;
    }

    private static void paintScreen() {
        setClipRect(graphics, 0, 0, 176, 204);

        if (!canContinue) {
            return;
        }

        switch (phase) {
            case 0:
                drawPanel(0, -1, 0, 0, 176, 204);
                drawProgressBar(102, 132, phaseTimer, animOffset);
                drawText(stringTable[357], 88, 87, 4112);
                break;

            case 1:
                setClipRect(graphics, 0, 0, 176, 204);
                int colorWhite = 16777215;
                graphics.drawImage(backBuffer, 0, 0, 0);
                // The top row draws the buffer twice side by side. The bottom row draws it flipped
                // with TRANS_MIRROR_ROT180.
                graphics.drawImage(backBuffer, 176 / 2, 0, 0);
                graphics.drawRegion(backBuffer, 0, 0, 88, 102, Sprite.TRANS_MIRROR_ROT180, 0, 102, 0);
                graphics.drawRegion(backBuffer, 0, 0, 88, 102, Sprite.TRANS_MIRROR_ROT180, 88, 102, 0);
                drawCorners();
                int textY = 10;
                int contentY = 32;
                // Icon for slots 0-2 and 4; separator for slots 3 and 5-7.
                int showIcon = currentItem >= 3 && (currentItem < 4 || currentItem >= 5) ? 0 : 1;
                int showSeparator = currentItem <= 7 && currentItem >= 3 && currentItem != 4 ? 1 : 0;
                int showLabel = 1;
                int iconY;
                if (isSmall) {
                    if (backdrop == null) {
                        try {
                            if (currentItem < 3) {
                                backdrop = Image.createImage(new StringBuffer().append("/SP").append(currentItem).append(".png")
                                        .toString());
                            }
                            if (currentItem == 4) {
                                backdrop = Image.createImage("/DEMO.png");
                            }
                        } catch (Exception ex) {
                        }
                    }
                    textY = 7;
                    contentY = iconY = 7 + backdrop.getHeight() + 5;
                } else {
                    if (!isList) {
                        contentY = iconY = 204 / 2;
                    }
                }

                if (currentItem == 8) {
                    textY = 25;
                    activeSprite.draw(graphics, 0, 168 - 7, 204 - 15, 0, 0, 0, 0, -1);
                    activeSprite.draw(graphics, 1, 176 / 2, 15, 0, 0, 0, 0, -1);
					layoutText(extraStrings[8], 176 / 2, 48, 856080, 126);
                    showLabel = 0;
                }

                if (currentItem == 3) {
                    if (promoText != null && promoText.length() > 0) {
                        layoutText(promoText, 88, 146, 856080, 176);
                    }
                    activeSprite.draw(graphics, 15, 176 / 2, contentY, 0, 0, 0, 0, -1);
                    contentY = 95;
                }

                if (isList) {
                    // Row height is the larger of 26 and the first row's icon height, plus
                    // padding. Index 0 is valid because a category is listed only with at least
                    // one row.
                    int itemWidth = 0 + Math.max(26, activeSprite.frameHeight(iconIds[currentCategory][valueIndices[currentCategory][0]]));
                    int rowY = contentY;

                    if (currentCategory == 2) {
                        itemWidth += 4;
                    } else {
                        itemWidth += 8;
                    }
                    // Icon 26, category 0 and contentY 32 give itemWidth 34 and avail 162. With 5
                    // rows, 162 / 34 = 4 < 5, so visibleRows = (162 - 20) / 34 = 4. The 20 leaves
                    // room for the scroll arrows.
                    int avail = 204 - rowY - 10;
                    visibleRows = rowCount;

                    if (avail / itemWidth < rowCount) {
                        visibleRows = (avail - 20) / itemWidth;
                    }
                    // The leftover space is split evenly: 32 + ((162 - 136) >> 1) + 5 = 50.
                    int firstY = rowY + ((avail - visibleRows * itemWidth >> 1) + 5);
                    int unusedOffset = 0;

					if (visibleRows < rowCount) {
                        if (selectedRow > 0) {
                            drawArrow(graphics, 176 / 2, firstY - 10 + 0, 16, 65535, true, false);
                        }

                        if (selectedRow < rowCount - 1) {
                            drawArrow(graphics, 176 / 2, firstY + visibleRows * itemWidth + 10 + 0, 16, 65535, true, true);
                        }
                    }
                    int rowCenterY = firstY + (itemWidth >> 1);
                    int relRow = selectedRow - scrollStart;
                    int rowWidth = itemWidth;
                    int selY = firstY + itemWidth * relRow;

                    for (int idx = scrollStart; idx < scrollStart + visibleRows; idx++) {
                        int slot = valueIndices[currentCategory][idx];
                        activeSprite.draw(graphics, iconIds[currentCategory][slot], 24 + 1 + 2, rowCenterY, 0, 0, 0, 0, -1);

                        // The OPER row's label has its "OPER" marker replaced by operatorText. It
                        // is drawn only if the marker is found.
                        if (currentCategory == 2 && slot == 4) {
							String text = extraStrings[stringIndices[currentCategory][slot]];
							String marker = "OPER";
                            int pos;

                            if ((pos = text.indexOf(marker)) >= 0) {
                                // The first, undrawn call supplies textHeight, which centres the
                                // second call on the row.
                                drawHeader = false;
                                layoutText(new StringBuffer().append(text.substring(0, pos)).append(operatorText)
                                        .append(text.substring(pos + marker.length())).toString(), 0, 0, 856064,
                                        128 - activeSprite.frameWidth(iconIds[currentCategory][slot]) - 4 - 2);
                                drawHeader = true;
                                int pad = 0;

                                if (currentItem == 7 || (currentItem == 5 || currentItem == 6) && slot == 4) {
                                    pad = 2;
                                }
                                layoutText(new StringBuffer().append(text.substring(0, pos)).append(operatorText)
                                        .append(text.substring(pos + marker.length())).toString(),
                                        24 + 1 + 2 + activeSprite.frameWidth(iconIds[currentCategory][slot]) + 2, rowCenterY - (textHeight >> 1) + 2, 4096 + pad + 851968,
                                        128 - activeSprite.frameWidth(iconIds[currentCategory][slot]) - 4 - 2);
                            }
                        } else {
                            drawHeader = false;
                            layoutText(extraStrings[stringIndices[currentCategory][slot]], 0, 0, 856064, 128 - activeSprite.frameWidth(iconIds[currentCategory][slot]) - 4 - 2 - 0);
                            drawHeader = true;
                            int pad = 0;

                            if (currentItem == 7 || (currentItem == 5 || currentItem == 6) && slot == 4) {
                                pad = 2;
                            }
                            layoutText(extraStrings[stringIndices[currentCategory][slot]], 24 + 1 + 2 + activeSprite.frameWidth(iconIds[currentCategory][slot]) + 2, rowCenterY - (textHeight >> 1) + 2, 4096 + pad + 851968,
                                    128 - activeSprite.frameWidth(iconIds[currentCategory][slot]) - 4 - 2 - 0);
                        }
                        rowCenterY += itemWidth;
                    }
                    // The selection frame is drawn after the rows, at the selected row's y.
                    drawPanel(-1, colorWhite, 24, selY, 128, rowWidth);
                }

                if (showIcon != 0) {
                    graphics.drawImage(backdrop, 176 / 2, textY + 0, 17);
                }

                if (showSeparator != 0) {
                    activeSprite.draw(graphics, 9, 176 / 2, 5, 0, 0, 0, 0, -1);
                }

                if (showLabel != 0) {
                    int labelPad = 0;

                    if (currentItem == 5 || currentItem == 6 || currentItem == 7) {
                        labelPad = 2;
                    }
					layoutText(extraStrings[titleIndex], 88, contentY, 4112 + labelPad + 786432, 166);
                }

                if (isSmall && currentItem >= 4) {
                    drawHeader = false;
					int result = layoutText(extraStrings[44], 115, 67, 790544, 166);
                    drawHeader = true;

                    // A result of 1 draws the label 6 px lower, at 73 instead of 67.
                    if (result == 1) {
                        layoutText(extraStrings[44], 115, 73, 790544, 166);
                    } else {
                        layoutText(extraStrings[44], 115, 67, 790544, 166);
                    }
                }

                // Blinks: the action panel shows during the second half of each second.
                if (startTime % 1000L > 500L) {
                    drawHighlight();
                }

                // The side arrows appear only when there is more than one item to cycle through.
                if (itemCount <= 1) {
                    break;
                }
                int offset = (int) (frameTime % activeSprite.frameCount(0));
                int drawX = activeSprite.frameOffset(0, offset);
                activeSprite.drawFrame(graphics, 0, drawX, 0, 204 / 2, 0, 0, 0, 0, -1);
                activeSprite.drawFrame(graphics, 1, drawX, 176, 204 / 2, 0, 0, 0, 0, -1);
                break;
        }
    }

    /**
     * Paints a triangle in white, then a smaller one inside it in color. reversed flips the
     * pointing direction.
     */
    private static void drawArrow(Graphics graphics, int x, int y, int size, int color, boolean upward, boolean reversed) {
        int dir = reversed ? -1 : 1;

        // Forces an odd size so the tip has a centre pixel: 16 becomes 15, half 7.
        if (size % 2 == 0) {
            size--;
        }
        graphics.setColor(16777215);
        int half = size >> 1;
        Graphics gfxA;
        int x1;
        int y1;
        int x2;
        int y2;
        int x3;
        int y3;
        int yEnd;

		if (upward) {
            gfxA = graphics;
            x1 = x;
            y1 = y;
            x2 = x - half;
            y2 = y + dir * half;
            x3 = x + half;
            y3 = y;
            yEnd = dir * half;
        } else {
            gfxA = graphics;
            x1 = x;
            y1 = y;
            x2 = x - dir * half;
            y2 = y - half;
            x3 = x - dir * half;
            y3 = y;
            yEnd = half;
        }
        gfxA.fillTriangle(x1, y1, x2, y2, x3, y3 + yEnd);
        graphics.setColor(color);

		Graphics gfxB;
        int x4;
        int y4;
        int x5;
        int y5;
        int x6;
        int y6;
        int step;

		if (upward) {
            gfxB = graphics;
            x4 = x;
            y4 = y + dir;
            x5 = x - half + 2;
            y5 = y + dir * half - dir;
            x6 = x + half - 2;
            y6 = y + dir * half;
            step = dir;
        } else {
            gfxB = graphics;
            x4 = x - dir;
            y4 = y;
            x5 = x - dir * half + dir;
            y5 = y - half + 2;
            x6 = x - dir * half + dir;
            y6 = y + half;
            step = 2;
        }
        gfxB.fillTriangle(x4, y4, x5, y5, x6, y6 - step);
    }

    private static void drawHighlight() {
        if (hasAction) {
            layoutPanel();
            drawPanel(fadeLevel, -1, panelX2, panelY2 + 0, panelWidth, panelHeight);
            layoutText(extraStrings[headerIndex], 88, panelY2 + 0 + (panelHeight >> 1) - (textHeight >> 1) + 2, 856080, 156);
        }
    }

    private static void drawCorners() {
        // Each corner icon sits 2 px in from the bottom edge.
        if ((flags2 & 0x2) != 0) {
            activeSprite.draw(graphics, 4, 2, 204 - activeSprite.frameHeight(4) - 2, 0, 0, 0, 0, -1);
        }

        if ((flags2 & 0x1) != 0) {
            activeSprite.draw(graphics, 2, 176 - activeSprite.frameWidth(2) - 2, 204 - activeSprite.frameHeight(2) - 2, 0, 0, 0, 0, -1);
        }
    }

    /**
     * Clears the slot even when it is already empty.
     */
    private static void releaseSprite(int index) {
        if (sprites[index] != null) {
            sprites[index].dispose();
        }
        sprites[index] = null;
    }

    /**
     * Steps are chosen by to - from. Steps 2 and 5 reuse sprites[0], so step 0 must have run
     * first.
     */
    private static void updateSprites(int from, int to, boolean reset) {
        if (to - from == 0) {
            sprites[0] = new SpriteSheet(loadImage(openResource(stringTable[12]), 0));
            sprites[0].layer = 4;
            sprites[0].posX = 117;
            sprites[0].init(0, 0, -2, -1, false);
        } else if (to - from == 1) {
            sprites[1] = new SpriteSheet(loadImage(openResource(stringTable[13]), 0));
            sprites[1].init(0, 0, 5, -1, false);
        } else if (to - from == 2) {
            sprites[0].setFrame(1, 0, 5, 0);
            sprites[0].init(1, 0, -2, 0, false);
        } else if (to - from == 3) {
            setWidgetText(true, 0);
        } else if (to - from == 4) {
            setWidgetIcon(true, 0);
        } else if (to - from == 5) {
            if (reset) {
                setWidgetText(false, 0);
            } else {
                sprites[0].setFrame(0, 117, 117, 0);
            }
            sprites[0].setFrame(0, 118, 118, 1);
        }
	}
}
