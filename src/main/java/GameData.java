/**
 * Static tables for the slope view. Every frame is {srcX, srcY, w, h} in its image, and the scale
 * frames run from 0, the nearest rows, to 3, the farthest (Screen.scaleIndex).
 */
public final class GameData {
    /**
     * Regions in the scenery sheet (image 105): [0] the two mode-0 sky sprites; [1], [2] and [3]
     * the four scale frames of the mode 3, 4 and 5 sprites.
     */
    public static final short[][][] sceneryFrames = {
            {{0, 0, 30, 12}, {30, 0, 24, 10}},
            {{0, 12, 24, 40}, {24, 12, 18, 30}, {42, 12, 12, 20}, {54, 12, 6, 10}},
            {{0, 52, 24, 32}, {24, 52, 18, 24}, {42, 52, 12, 16}, {54, 52, 6, 8}},
            {{0, 84, 16, 36}, {16, 84, 12, 27}, {28, 84, 8, 18}, {36, 84, 4, 9}}};

    /**
     * Per map, (start, end) track-index pairs of the tunnels; maps without tunnels have none.
     */
    public static final short[][] tunnelRanges = {
            {},
            {400, 470},
            {},
            {},
            {200, 260, 600, 650},
            {}};

    /**
     * Regions in the pickup sheet (image 110): scale frame * 5 + animation state 0..4.
     */
    public static final short[][] pickupFrames = {
            {0, 0, 20, 20}, {20, 0, 20, 20}, {40, 0, 20, 20}, {60, 0, 20, 20}, {80, 0, 20, 20},
            {0, 20, 14, 14}, {14, 20, 14, 14}, {28, 20, 14, 14}, {42, 20, 14, 14}, {56, 20, 14, 14},
            {0, 34, 10, 10}, {10, 34, 10, 10}, {20, 34, 10, 10}, {30, 34, 10, 10}, {40, 34, 10, 10},
            {0, 44, 6, 6}, {6, 44, 6, 6}, {12, 44, 6, 6}, {18, 44, 6, 6}, {24, 44, 6, 6}};

    /**
     * Regions in the bonus sheet (image 111): 0..3 idle by scale frame, 4..8 the five collection
     * frames.
     */
    public static final short[][] bonusFrames = {
            {0, 0, 24, 24}, {24, 0, 18, 18}, {42, 0, 12, 12}, {54, 0, 8, 8},
            {0, 24, 24, 24}, {24, 24, 20, 20}, {44, 24, 16, 16}, {60, 24, 12, 12}, {72, 24, 8, 8}};
}
