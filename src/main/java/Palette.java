/**
 * Colour tables. low, mid and high are the grey ramps of the screen-noise bars: drawBars picks one
 * by noiseLevel (1 low, 2 mid, anything else high) and indexes it with a shade of 0 to 14, dark to
 * light.
 */
public final class Palette {

    static final int[] low = {
        0x000000, 0x060606, 0x0B0B0B, 0x111111, 0x171717, 0x1D1D1D, 0x222222, 0x282828,
        0x2E2E2E, 0x333333, 0x393939, 0x3F3F3F, 0x454545, 0x4A4A4A, 0x505050 };

    static final int[] mid = {
        0x202020, 0x292929, 0x323232, 0x3B3B3B, 0x454545, 0x4E4E4E, 0x575757, 0x606060,
        0x696969, 0x727272, 0x7B7B7B, 0x858585, 0x8E8E8E, 0x979797, 0xA0A0A0 };

    static final int[] high = {
        0x404040, 0x4D4D4D, 0x595959, 0x666666, 0x727272, 0x7F7F7F, 0x8B8B8B, 0x989898,
        0xA5A5A5, 0xB1B1B1, 0xBEBEBE, 0xCACACA, 0xD7D7D7, 0xE3E3E3, 0xF0F0F0 };

    // Only its length is read (GameCanvas.CELL_BYTES).
    static final int[] colors = { 0x000000, 0x505050, 0xA0A0A0, 0xFFFFFF };
}
