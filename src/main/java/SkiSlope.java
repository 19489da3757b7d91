/*
 * Builds and draws a perspective view of a looping track read from a map resource, and keeps the
 * items placed along it that the car can collect or hit. loadTrack reads the point list.
 * updateTrack then reads the game's trackIndex and projects the next 20 points into profile rows,
 * and moves the backdrop and animation state. renderTrack and the draw helpers read that state:
 * backdrops, road rows far to near, tunnels, then scenery chosen by row + basePoint, so objects
 * stay fixed to track points as the view advances. Markers, pickups, bonuses and obstacles are
 * stored by track index and lane, and the collect and hit methods test the lateral position passed
 * in against them.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One track instance. Its mode picks the palette, scenery style and animation, and its mapId picks
 * the map resource, minimap image and tunnel ranges. Screen coordinates assume a 240 by 320
 * display with the road centred on x = 120, and row heights are measured upward from the bottom
 * edge at y = 320.
 */
public final class SkiSlope {
    /**
     * Heading from basePoint to the point 8 ahead, in atan2Degrees units (0 along +y, 90 along
     * +x). It is recomputed by every updateTrack call.
     */
    private int targetAngle;
    /**
     * View heading that trails targetAngle by at most 3 degrees per updateTrack call. The backdrop
     * scroll positions are derived from it.
     */
    public int angle;
    /**
     * Selects the palette and animation set in the constructor and the scenery branch in
     * renderTrack. Values 0 to 5 have cases; any other value leaves the palette all zero and draws
     * no scenery.
     */
    public byte mode = 0;
    private byte mapId = 0;
    /**
     * Track polyline filled by loadTrack, one (x, y) pair per track index. Lookups with an offset
     * go through wrapIndex, so the track loops from the last point back to the first.
     */
    private short[][] points = null;
    /**
     * Projected road rows rebuilt by updateTrack. profile[s] holds the screen x offset from the
     * centre line and the height above the bottom edge for track point basePoint + s. Row 0 is
     * nearest, and higher rows are farther and higher on screen.
     */
    public short[][] profile = null;
    private int width = 0;
    private int height = 0;
    /**
     * Road width in pixels for a row at height 0, since segmentWidth returns exactly this there.
     * Quartered to 87, it is also the lateral lane offset that collision and bonus placement use
     * in carX units.
     */
    public static short viewDistance = 350;
    /**
     * Row height at which segmentWidth reaches 44 and segmentThickness reaches 3. renderTrack
     * skips road rows above horizon + 1.
     */
    private static short horizon = 170;
    /**
     * First row step in updateTrack. Each later step is 95/120 of the one before, truncated.
     */
    private static short baseSegmentHeight = 40;
    /**
     * Twelve obstacle rows, each holding one track index per lane (0 left, 1 centre, 2 right) or
     * -1 for an open lane. loadTrack fills them.
     */
    private short[][] obstacles = new short[12][3];
    /**
     * Three parallel arrays of 100 pickups built by generatePickups: track index, state and lane.
     * State 0 to 4 is an animation frame, 6 means just collected and -1 means gone until
     * resetPickups.
     */
    private short[] pickupPositions = null;
    private byte[] pickupStates = null;
    private byte[] pickupLanes = null;
    /**
     * Ten marker track indices set by initMarkers. -1 marks an empty or cleared slot, because 0 is
     * a valid track index.
     */
    private short[] markers = new short[10];
    /**
     * Energy at which a bonus counts as present. drawBonuses and collectBonus only consider
     * bonuses at exactly this value, and advanceBonuses refills toward it.
     */
    private static short maxEnergy = 5000;
    /**
     * Highest lap number on which pickups are drawn and can be collected.
     */
    public static byte lastPickupLap = 1;
    /**
     * Track index of profile row 0, one behind the game's trackIndex. The sum row + basePoint
     * drives stripe colours, tunnel tests, obstacle matching and scenery patterns.
     */
    public int basePoint = 0;
    /**
     * Row of the lap end divided by 3, set by updateTrack. It shifts seven finish vertices and
     * widens the gate in drawGate.
     */
    private byte sway = 0;
    private Car game;
    /**
     * Three layers drawn in order: [0] tiles the screen from y 0, while [1] and [2] stand on the
     * farthest road row.
     */
    private Image[] backdrops = null;
    private Image sprites = null;
    private Image minimap = null;
    private short backX = 0;
    /**
     * Mode-specific animation state. In mode 0, [0] and [1] are the positions of two sky sprites
     * on a 0 to 360 scale and [2] and [3] are their baselines. In mode 4, [0] and [1] are
     * direction flags and [2] and [3] are the lateral distances of two sprites in drawSnowmanRow.
     */
    private int[] animValues = new int[4];
    /**
     * Flipped on every updateTrack call. renderMinimap draws the start dot only while it is true,
     * so the dot flashes.
     */
    private boolean blink = false;
    /**
     * Per bonus: track index, lateral offset (0 or ±87) and energy. The array is null when
     * initBonuses was called with false.
     */
    private short[][] bonuses = null;
    /**
     * 0 means idle, and 1 to 5 are collection animation steps advanced by advanceBonuses.
     */
    private short[] bonusStates = null;
    /**
     * [0] colours the tunnel frame and is the base of the per-row wall shade. [1] is the base of
     * the per-row roof shade.
     */
    private int[] shadowColors = {5460305, 2565670};
    /**
     * Eight colours set per mode: [0] and [1] are alternating ground bands, [2] and [3]
     * alternating curbs, and [4] the road. Inside tunnels, [5] and [6] replace the curbs and [7]
     * replaces the road.
     */
    private int[] palette = new int[8];
    /**
     * Sixteen (x, y) vertices with y measured upward from the anchor row, used by drawFinish and
     * drawGate. updateTrack copies them into bodyScaled and adjusts some entries. drawFinish uses
     * vertices 0 to 11, and vertices 12 to 15 bound the gate banner.
     */
    private byte[][] bodyTemplate = {{12, 76}, {19, 76}, {0, 62}, {9, 62}, {0, 46}, {9, 46}, {0, 40}, {6, 40},
            {19, 17}, {0, 0}, {6, 0}, {9, 0}, {19, 66}, {9, 55}, {9, 37}, {14, 62}};
    /**
     * drawTree vertices at size 20; negative y is above the anchor point.
     */
    private byte[][] figureTemplate = {{0, -73}, {-15, -48}, {4, -47}, {17, -54}, {-17, -25}, {7, -23}, {21, -30},
            {-5, -14}, {2, -14}, {7, -14}, {-5, 0}, {2, 0}, {7, -3}};
    /**
     * Scratch buffer overwritten on every drawTree call.
     */
    private byte[][] figureScaled = new byte[13][2];
    /**
     * Working copy of bodyTemplate. It is only refreshed when updateTrack finds the lap end in
     * rows 1 to 19. drawFinish and drawGate read it directly for the left half and with x negated
     * for the right half.
     */
    private short[][] bodyScaled = new short[16][2];
    /**
     * Eight vertices for drawCross at size 20, with negative y above the anchor. Vertices 0 to 3
     * and 4 to 7 form two quads.
     */
    private byte[][] crossTemplate = {{-13, -59}, {6, -57}, {-1, 0}, {8, 0}, {-24, -36}, {18, -40}, {-21, -26},
            {19, -29}};
    /**
     * Scratch buffer rewritten by every drawCross call.
     */
    private byte[][] crossScaled = new byte[8][2];
    // sine of 0..90 degrees, scaled by 65536
    private static final int[] sineTable = {0, 1143, 2287, 3429, 4571, 5711, 6850, 7986, 9120, 10252, 11380, 12504,
            13625, 14742, 15854, 16961, 18064, 19160, 20251, 21336, 22414, 23486, 24550, 25606, 26655, 27696, 28729,
            29752, 30767, 31772, 32767, 33753, 34728, 35693, 36647, 37589, 38521, 39440, 40347, 41243, 42125, 42995,
            43852, 44695, 45525, 46340, 47142, 47929, 48702, 49460, 50203, 50931, 51643, 52339, 53019, 53683, 54331,
            54963, 55577, 56175, 56755, 57319, 57864, 58393, 58903, 59395, 59870, 60326, 60763, 61183, 61583, 61965,
            62328, 62672, 62997, 63302, 63589, 63856, 64103, 64331, 64540, 64729, 64898, 65047, 65176, 65286, 65376,
            65446, 65496, 65526, 65536};
    /**
     * Left edges of backdrops[1] and [2], set by updateTrack from angle. They use spans of 400 and
     * 720 pixels against 300 (or 402) for the sky layer, so these layers shift farther than the
     * sky for the same turn.
     */
    private int farLayerX = 0;
    private int nearLayerX = 0;
    /**
     * Collection radii. collectPickup, clearMarker and collectBonus add them to the car width and
     * then halve the sum.
     */
    private int pickupRadius = 40;
    private int markerRadius = 40;
    private int bonusRadius = 35;

    /**
     * Stores the references, fixes the view at 240 by 320, clears every marker slot, and picks the
     * palette and starting animation values for mode. The track is not loaded here, so loadTrack
     * must run before any method that reads points.
     */
    public SkiSlope(byte mode, byte mapIndex, Car gameRef, Image[] bgImages, Image spriteImage) {
        this.width = 240;
        this.height = 320;
        this.profile = new short[20][2];
        this.game = gameRef;
        // Empty markers use -1 because 0 is a real track index and would match the start point.
        for (int i = 0; i < this.markers.length; i++) {
            this.markers[i] = -1;
        }
        this.sprites = spriteImage;
        this.mode = mode;
        this.mapId = mapIndex;
        this.backX = 0;
        switch (this.mode) {
            case 0:
                this.palette[0] = 16448654;
                this.palette[1] = 11916429;
                this.palette[2] = 16711680;
                this.palette[3] = 16777215;
                this.palette[4] = 12763842;
                this.palette[5] = 11534336;
                this.palette[6] = 11579568;
                this.palette[7] = 8816262;
                // The second sky sprite starts half a turn from the first. 100 gives 280, and 250
                // gives 430, which is over 360 and so wraps to 70. A first value of exactly 180
                // gives 360, because the test is strictly greater than.
                this.animValues[0] = Screen.randomInt(0, 360);
                this.animValues[1] = this.animValues[0] + 180 > 360 ? this.animValues[0] - 180 : this.animValues[0] + 180;
                this.animValues[2] = 60;
                this.animValues[3] = 70;
                break;
            case 1:
                this.palette[0] = 13035094;
                this.palette[1] = 7332019;
                this.palette[2] = 16711680;
                this.palette[3] = 65535;
                this.palette[4] = 14797949;
                this.palette[5] = 11534336;
                this.palette[6] = 51658;
                this.palette[7] = 11706979;
                break;
            case 2:
                this.palette[0] = 13035094;
                this.palette[1] = 15985097;
                this.palette[2] = 3716425;
                this.palette[3] = 8571548;
                this.palette[4] = 14797949;
                this.palette[5] = 2920250;
                this.palette[6] = 6791292;
                this.palette[7] = 11706979;
                break;
            case 3:
                this.palette[0] = 12908539;
                this.palette[1] = 16777215;
                this.palette[2] = 16777215;
                this.palette[3] = 5753081;
                this.palette[4] = 13627647;
                this.palette[5] = 11579568;
                this.palette[6] = 3638694;
                this.palette[7] = 9414320;
                break;
            case 4:
                this.palette[0] = 2633568;
                this.palette[1] = 3487582;
                this.palette[2] = 8126464;
                this.palette[3] = 8158332;
                this.palette[4] = 6513792;
                this.palette[5] = 5373952;
                this.palette[6] = 5395026;
                this.palette[7] = 4342357;
                // With flag [0] = 1, [2] shrinks first, and with flag [1] = 0, [3] grows first;
                // both start at 400.
                this.animValues[0] = 1;
                this.animValues[1] = 0;
                this.animValues[2] = 400;
                this.animValues[3] = 400;
                break;
            case 5:
                this.palette[0] = 16316576;
                this.palette[1] = 16304216;
                this.palette[2] = 16777215;
                this.palette[3] = 13987596;
                this.palette[4] = 14605973;
                this.palette[5] = 12434877;
                this.palette[6] = 10375689;
                this.palette[7] = 10855790;
                break;
            default:
                break;
        }
        this.backdrops = bgImages;
    }

    /**
     * Reads the map resource: DataInputStream.readShort gives a big-endian short count, followed
     * by that many (x, y) short pairs. It then loads the matching minimap, projects the first view
     * and scatters the obstacles. It must run before updateTrack, renderTrack or any method that
     * wraps indices.
     */
    public final void loadTrack() {
        this.points = null;
        // The resource name is "map", then the mapId digits, then ".dat", looked up through
        // getResourceAsStream relative to this class.
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("map").append(this.mapId).append(".dat").toString()));
        this.minimap = Screen.loadImage(113 + this.mapId);
        try {
            short numPoints = stream.readShort();
            this.points = new short[numPoints][2];
            for (int i = 0; i < numPoints; i++) {
                this.points[i][0] = stream.readShort();
                this.points[i][1] = stream.readShort();
            }
            stream.close();
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }
        // updateTrack computes targetAngle from the new points. Copying it to angle means the
        // first frame already faces along the track instead of turning in from 0 at 3 degrees per
        // update.
        updateTrack();
        this.angle = this.targetAngle;
        // Twelve obstacle rows split the track into 13 equal gaps. 520 points give spacing 40 and
        // rows at 40, 80 up to 480, so no obstacle sits on index 0.
        int spacing = this.points.length / (this.obstacles.length + 1);
        for (int i = 1; i <= this.obstacles.length; i++) {
            // chance picks the blocked lanes. 90 and up blocks lanes 0 and 1; 80 to 89 blocks 0
            // and 2; 70 to 79 blocks 1 and 2; 51 to 69 blocks only 0; 31 to 50 only 2; 30 and
            // below only 1. Every row blocks one or two lanes, never none and never all three.
            int chance = Screen.randomInt(0, 100);
            if (chance >= 70) {
                if (chance >= 90) {
                    this.obstacles[i - 1][0] = (short) (i * spacing);
                    this.obstacles[i - 1][1] = (short) (i * spacing);
                    this.obstacles[i - 1][2] = -1;
                } else if (chance >= 80) {
                    this.obstacles[i - 1][0] = (short) (i * spacing);
                    this.obstacles[i - 1][2] = (short) (i * spacing);
                    this.obstacles[i - 1][1] = -1;
                } else {
                    this.obstacles[i - 1][2] = (short) (i * spacing);
                    this.obstacles[i - 1][1] = (short) (i * spacing);
                    this.obstacles[i - 1][0] = -1;
                }
            } else if (chance > 50) {
                this.obstacles[i - 1][0] = (short) (i * spacing);
                this.obstacles[i - 1][1] = -1;
                this.obstacles[i - 1][2] = -1;
            } else if (chance > 30) {
                this.obstacles[i - 1][0] = -1;
                this.obstacles[i - 1][2] = (short) (i * spacing);
                this.obstacles[i - 1][1] = -1;
            } else {
                this.obstacles[i - 1][2] = -1;
                this.obstacles[i - 1][1] = (short) (i * spacing);
                this.obstacles[i - 1][0] = -1;
            }
        }
    }

    /**
     * Returns 0 before loadTrack has filled points.
     */
    public final int getPointCount() {
        if (this.points != null) {
            return this.points.length;
        }
        return 0;
    }

    public final int getTargetAngle() {
        return this.targetAngle;
    }

    /**
     * Maps any index onto 0 to points.length - 1: it adds the length until the value is
     * non-negative, then takes the remainder. With 500 points, -3 gives 497 and 503 gives 3. It
     * needs a loaded, non-empty points array.
     */
    public final int wrapIndex(int idx) {
        while (idx < 0) {
            idx += this.points.length;
        }
        return idx % this.points.length;
    }

    /**
     * Direction from point idx to the point 10 ahead, in atan2Degrees units. updateTrack uses a
     * lookahead of 8 instead.
     */
    public final int headingAt(int idx) {
        return atan2Degrees(this.points[wrapIndex(idx + 10)][1] - this.points[wrapIndex(idx)][1], this.points[wrapIndex(idx + 10)][0] - this.points[wrapIndex(idx)][0]);
    }

    /**
     * Classifies the bend ahead. It takes the heading to the point 10 ahead, then measures
     * sideways how far the point 20 ahead lies off that heading. It returns 2 when that value
     * exceeds 15, 1 when it is below -15, and 0 for anything in between.
     */
    public final int turnDirection(int idx, int unused) {
        int idx2 = wrapIndex(idx);
        int heading = atan2Degrees(this.points[wrapIndex(idx2 + 10)][1] - this.points[wrapIndex(idx2)][1], this.points[wrapIndex(idx2 + 10)][0] - this.points[wrapIndex(idx2)][0]);
        int sinHeading = sin(heading);
        int cosHeading = cos(heading);
        // side = (dx * cos - dy * sin) >> 16, the same rotation updateTrack applies to profile x.
        // Example: heading 0 has sin 0 and cos 65536, so a point 20 ahead at dx = 30 gives side 30
        // and the result is 2.
        int side = (this.points[wrapIndex(idx2 + 20)][0] - this.points[idx2][0]) * cosHeading - (this.points[wrapIndex(idx2 + 20)][1] - this.points[idx2][1]) * sinHeading >> 16;
        if (side > 15) {
            return 2;
        }
        if (side < -15) {
            return 1;
        }
        return 0;
    }

    /**
     * Paints one frame back to front: the sky layer, the far backdrop, the mode 0 sky sprites, the
     * near backdrop, then the road rows from farthest to nearest so nearer bands cover farther
     * ones. A second far-to-near pass draws scenery, and drawFinish runs last when isEnding.
     * Everything is read from the state that updateTrack left in profile, basePoint and the layer
     * offsets.
     */
    public final void renderTrack(Graphics g, int screenX, int screenY, boolean isEnding) {
        boolean flip = true;
        // Tiles backdrops[0] from backX outward to both screen edges. Every other tile gets
        // transform 2, the MIDP Sprite.TRANS_MIRROR value, so neighbours alternate. The left loop
        // continues until its start passes -width, so any backX leaves no gap at the left edge.
        int backgroundLeft = this.backX;
        Screen.drawImage(g, this.backdrops[0], this.backX, 0);
        while (backgroundLeft >= -this.backdrops[0].getWidth()) {
            Screen.drawImage(g, this.backdrops[0], backgroundLeft - this.backdrops[0].getWidth(), 0, flip ? 2 : 0);
            backgroundLeft -= this.backdrops[0].getWidth();
            flip = !flip;
        }
        int backgroundRight = this.backX + this.backdrops[0].getWidth();
        boolean flip2 = true;
        while (backgroundRight < this.width) {
            Screen.drawImage(g, this.backdrops[0], backgroundRight, 0, flip2 ? 2 : 0);
            backgroundRight += this.backdrops[0].getWidth();
            flip2 = !flip2;
        }

        boolean flip3 = true;
        // The far and near backdrops are bottom-aligned to the farthest road row at 320 -
        // profile[19][1], so they rest on the road's far end. With no bounce, that edge is y 149.
        Screen.drawImage(g, this.backdrops[1], this.farLayerX, this.height - this.profile[this.profile.length - 1][1] - this.backdrops[1].getHeight());
        int farLeft = this.farLayerX - this.backdrops[1].getWidth();
        while (farLeft >= -this.backdrops[1].getWidth()) {
            Screen.drawImage(g, this.backdrops[1], farLeft, this.height - this.profile[this.profile.length - 1][1] - this.backdrops[1].getHeight(), flip3 ? 2 : 0);
            farLeft -= this.backdrops[1].getWidth();
            flip3 = !flip3;
        }
        int farRight = this.farLayerX + this.backdrops[1].getWidth();
        boolean flip4 = true;
        while (farRight < this.width) {
            Screen.drawImage(g, this.backdrops[1], farRight, this.height - this.profile[this.profile.length - 1][1] - this.backdrops[1].getHeight(), flip4 ? 2 : 0);
            farRight += this.backdrops[1].getWidth();
            flip4 = !flip4;
        }

        // Sky sprite x spreads the 0 to 360 position over 402 pixels, reversed, minus the game's
        // scrollOffset. A position of 90 gives 301 - scrollOffset. The y value is the baseline in
        // animValues[2] or [3] minus the frame height, so the sprite stands on it.
        short skyX1 = (short) (402 * (360 - this.animValues[0]) / 360 - this.game.scrollOffset);
        short skyX2 = (short) (402 * (360 - this.animValues[1]) / 360 - this.game.scrollOffset);
        if (this.mode == 0) {
            Screen.drawRegion(g, this.sprites, GameData.sceneryFrames[0][0][0], GameData.sceneryFrames[0][0][1], GameData.sceneryFrames[0][0][2], GameData.sceneryFrames[0][0][3], skyX1, this.animValues[2] - GameData.sceneryFrames[0][0][3]);
            Screen.drawRegion(g, this.sprites, GameData.sceneryFrames[0][1][0], GameData.sceneryFrames[0][1][1], GameData.sceneryFrames[0][1][2], GameData.sceneryFrames[0][1][3], skyX2, this.animValues[3] - GameData.sceneryFrames[0][1][3]);
        }

        boolean flip5 = true;
        Screen.drawImage(g, this.backdrops[2], this.nearLayerX, this.height - this.profile[this.profile.length - 1][1] - this.backdrops[2].getHeight());
        int nearLeft = this.nearLayerX - this.backdrops[2].getWidth();
        while (nearLeft >= -this.backdrops[2].getWidth()) {
            Screen.drawImage(g, this.backdrops[2], nearLeft, this.height - this.profile[this.profile.length - 1][1] - this.backdrops[2].getHeight(), flip5 ? 2 : 0);
            nearLeft -= this.backdrops[2].getWidth();
            flip5 = !flip5;
        }
        boolean flip6 = true;
        int nearRight = this.nearLayerX + this.backdrops[2].getWidth();
        while (nearRight < this.width) {
            Screen.drawImage(g, this.backdrops[2], nearRight, this.height - this.profile[this.profile.length - 1][1] - this.backdrops[2].getHeight(), flip6 ? 2 : 0);
            nearRight += this.backdrops[2].getWidth();
            flip6 = !flip6;
        }

        // The loop walks rows 19 down to 1, and each pass fills the band between row and row - 1.
        short[][] profile = this.profile;
        for (int row = profile.length - 1; row > 0; row--) {
            // Rows lifted above horizon + 1 = 171 are skipped. Without bounce, the top row sits
            // exactly at 171 and is still drawn.
            if (profile[row][1] <= horizon + 1) {
                int stripeColor;
                // Colours key on row + basePoint rather than row. Each band therefore stays
                // attached to its track point, and the stripes move down the screen as basePoint
                // advances.
                if ((row + this.basePoint) % 2 == 0) {
                    stripeColor = this.palette[0];
                } else {
                    stripeColor = this.palette[1];
                }
                g.setColor(stripeColor);
                // Ground band across the full width, from the farther row's screen y down to the
                // nearer row's.
                g.fillRect(0, 320 - profile[row][1], this.width, profile[row][1] - profile[row - 1][1]);
                int width0 = segmentWidth(row);
                int width1 = segmentWidth(row - 1);
                int roadColor = this.palette[4];
                int curbColor;
                if ((row + this.basePoint) % 2 == 0) {
                    curbColor = this.palette[2];
                } else {
                    curbColor = this.palette[3];
                }
                // tunnelRanges[mapId] holds start and end pairs. A row strictly between them
                // switches to the tunnel colours. The test compares the unwrapped sum row +
                // basePoint.
                for (int ti = 0; ti < GameData.tunnelRanges[this.mapId].length; ti += 2) {
                    if (row + this.basePoint > GameData.tunnelRanges[this.mapId][ti] && row + this.basePoint < GameData.tunnelRanges[this.mapId][ti + 1]) {
                        roadColor = this.palette[7];
                        if ((row + this.basePoint) % 2 == 0) {
                            curbColor = this.palette[5];
                        } else {
                            curbColor = this.palette[6];
                        }
                        break;
                    }
                }
                int edge0 = segmentThickness(row);
                int edge1 = segmentThickness(row - 1);
                // Each band is a trapezoid centred at 120 + profile x - game x. The curb trapezoid
                // is widened by the row thickness on each side and drawn first, then the road
                // trapezoid goes on top; each is split into two triangles. At height 40 the road
                // is 278 wide and the curb adds 48 on each side.
                int topLeft = 120 + profile[row][0] - (width0 >> 1) - this.game.getX() - edge0;
                int topY = 320 - profile[row][1];
                int bottomLeft = 120 + profile[row - 1][0] - (width1 >> 1) - this.game.getX() - edge1;
                int bottomY = 320 - profile[row - 1][1];
                int bottomWidth = (edge1 << 1) + width1;
                int topWidth = (edge0 << 1) + width0;
                g.setColor(curbColor);
                Screen.fillTriangle(g, topLeft, topY, bottomLeft, bottomY, topLeft + topWidth, topY, curbColor);
                Screen.fillTriangle(g, bottomLeft, bottomY, topLeft + topWidth, topY, bottomLeft + bottomWidth, bottomY, curbColor);
                Screen.fillTriangle(g, 120 + profile[row][0] - (width0 >> 1) - this.game.getX(), 320 - profile[row][1],
                        120 + profile[row - 1][0] - (width1 >> 1) - this.game.getX(), 320 - profile[row - 1][1],
                        120 + profile[row][0] + (width0 >> 1) - this.game.getX(), 320 - profile[row][1], roadColor);
                Screen.fillTriangle(g, 120 + profile[row][0] + (width0 >> 1) - this.game.getX(), 320 - profile[row][1],
                        120 + profile[row - 1][0] - (width1 >> 1) - this.game.getX(), 320 - profile[row - 1][1],
                        120 + profile[row - 1][0] + (width1 >> 1) - this.game.getX(), 320 - profile[row - 1][1], roadColor);

                // Obstacles match on the wrapped track index. Each blocked lane gets a wedge of
                // lines: its apex is at the farther row, offset a quarter road width per lane, and
                // its base at the nearer row is a quarter of that row's width across. Every line
                // is repeated one pixel sideways for thickness.
                for (int obs = 0; obs < this.obstacles.length; obs++) {
                    for (int lane = 0; lane < 3; lane++) {
                        if (this.obstacles[obs][lane] != -1 && wrapIndex(row + this.basePoint) == this.obstacles[obs][lane]) {
                            int laneTop = lane == 0 ? -(width0 >> 2) : lane == 1 ? 0 : width0 >> 2;
                            int laneBottom = lane == 0 ? -(width1 >> 2) : lane == 1 ? 0 : width1 >> 2;
                            g.setColor(5634041);
                            g.drawLine(120 + profile[row][0] - this.game.getX() + laneTop, 320 - profile[row][1],
                                    120 + profile[row - 1][0] + (width1 >> 3) - this.game.getX() + laneBottom, 320 - profile[row - 1][1]);
                            g.drawLine(120 + profile[row][0] - this.game.getX() + 1 + laneTop, 320 - profile[row][1],
                                    120 + profile[row - 1][0] + (width1 >> 3) - this.game.getX() + 1 + laneBottom, 320 - profile[row - 1][1]);
                            g.drawLine(120 + profile[row][0] - this.game.getX() + laneTop, 320 - profile[row][1],
                                    120 + profile[row - 1][0] - (width1 >> 3) - this.game.getX() + laneBottom, 320 - profile[row - 1][1]);
                            g.drawLine(120 + profile[row][0] - this.game.getX() - 1 + laneTop, 320 - profile[row][1],
                                    120 + profile[row - 1][0] - (width1 >> 3) - this.game.getX() - 1 + laneBottom, 320 - profile[row - 1][1]);
                            // rise is the band's screen height. Taller bands get extra inner lines
                            // that start rise/2 (when rise exceeds 5) or rise/4 (when it exceeds
                            // 15) below the apex and end nearer the centre, filling in the wedge.
                            int rise = profile[row][1] - profile[row - 1][1];
                            if (rise > 5) {
                                g.drawLine(120 + profile[row][0] - this.game.getX() + laneTop, 320 - profile[row][1] + rise / 2,
                                        120 + profile[row - 1][0] + (width1 >> 3) - this.game.getX() - rise / 2 + laneBottom, 320 - profile[row - 1][1]);
                                g.drawLine(120 + profile[row][0] - this.game.getX() + 1 + laneTop, 320 - profile[row][1] + rise / 2,
                                        120 + profile[row - 1][0] + (width1 >> 3) - this.game.getX() + 1 - rise / 2 + laneBottom, 320 - profile[row - 1][1]);
                                g.drawLine(120 + profile[row][0] - this.game.getX() + laneTop, 320 - profile[row][1] + rise / 2,
                                        120 + profile[row - 1][0] - (width1 >> 3) - this.game.getX() + rise / 2 + laneBottom, 320 - profile[row - 1][1]);
                                g.drawLine(120 + profile[row][0] - this.game.getX() - 1 + laneTop, 320 - profile[row][1] + rise / 2,
                                        120 + profile[row - 1][0] - (width1 >> 3) - this.game.getX() - 1 + rise / 2 + laneBottom, 320 - profile[row - 1][1]);
                            }
                            if (rise > 15) {
                                g.drawLine(120 + profile[row][0] - this.game.getX() + laneTop, 320 - profile[row][1] + rise / 4,
                                        120 + profile[row - 1][0] + (width1 >> 3) - this.game.getX() - rise / 4 + laneBottom, 320 - profile[row - 1][1]);
                                g.drawLine(120 + profile[row][0] - this.game.getX() + 1 + laneTop, 320 - profile[row][1] + rise / 4,
                                        120 + profile[row - 1][0] + (width1 >> 3) - this.game.getX() + 1 - rise / 4 + laneBottom, 320 - profile[row - 1][1]);
                                g.drawLine(120 + profile[row][0] - this.game.getX() + laneTop, 320 - profile[row][1] + rise / 4,
                                        120 + profile[row - 1][0] - (width1 >> 3) - this.game.getX() + rise / 4 + laneBottom, 320 - profile[row - 1][1]);
                                g.drawLine(120 + profile[row][0] - this.game.getX() - 1 + laneTop, 320 - profile[row][1] + rise / 4,
                                        120 + profile[row - 1][0] - (width1 >> 3) - this.game.getX() - 1 + rise / 4 + laneBottom, 320 - profile[row - 1][1]);
                            }
                        }
                    }
                }

                // Tunnel geometry. A row's ceiling line is at 135 - (profile[19][1] -
                // profile[row][1]), so the farthest row's ceiling is at y 135 and nearer rows
                // climb toward and past the top edge. With no bounce, a row at height 40 has its
                // ceiling at y 4.
                int thick0 = segmentThickness(row);
                int thick1 = segmentThickness(row - 1);
                for (int ti = 0; ti < GameData.tunnelRanges[this.mapId].length; ti += 2) {
                    if (row + this.basePoint > GameData.tunnelRanges[this.mapId][ti] && row + this.basePoint < GameData.tunnelRanges[this.mapId][ti + 1]) {
                        // Wall and roof shades subtract a fixed step per row from the shadowColors
                        // values, so each row gets its own shade.
                        int wallColor = this.shadowColors[0] - row * 263172;
                        int roofColor = this.shadowColors[1] - row * 131586;
                        g.setColor(wallColor);
                        // Only the farthest row closes the tunnel's far end, with a block from y
                        // 135 down to the row's height value. When that height is 171, the block
                        // is 36 pixels tall.
                        if (row == profile.length - 1) {
                            g.fillRect(120 + profile[row][0] - (width0 >> 1) - this.game.getX() - thick0, 135, width0 + (thick0 << 1),
                                    profile[row][1] - 135);
                        }
                        // A frame in shadowColors[0] at the nearer row of each band. It is an
                        // outer strip from thick1 to 2 * thick1 beyond each road side, running up
                        // to the ceiling line, plus a beam of thickness thick0 across at the
                        // ceiling line.
                        g.setColor(this.shadowColors[0]);
                        Screen.fillTriangle(g, 120 + profile[row - 1][0] - (width1 >> 1) - this.game.getX() - thick1, 320 - profile[row - 1][1],
                                120 + profile[row - 1][0] - (width1 >> 1) - this.game.getX() - (thick1 << 1), 320 - profile[row - 1][1],
                                120 + profile[row - 1][0] - (width1 >> 1) - this.game.getX() - thick1,
                                135 - (profile[profile.length - 1][1] - profile[row - 1][1]), this.shadowColors[0]);
                        Screen.fillTriangle(g, 120 + profile[row - 1][0] - (width1 >> 1) - this.game.getX() - (thick1 << 1), 320 - profile[row - 1][1],
                                120 + profile[row - 1][0] - (width1 >> 1) - this.game.getX() - thick1,
                                135 - (profile[profile.length - 1][1] - profile[row - 1][1]),
                                120 + profile[row - 1][0] - (width1 >> 1) - this.game.getX() - (thick1 << 1),
                                135 - (profile[profile.length - 1][1] - profile[row - 1][1]) - thick0, this.shadowColors[0]);
                        Screen.fillTriangle(g, 120 + profile[row - 1][0] + (width1 >> 1) - this.game.getX() + thick1, 320 - profile[row - 1][1],
                                120 + profile[row - 1][0] + (width1 >> 1) - this.game.getX() + (thick1 << 1), 320 - profile[row - 1][1],
                                120 + profile[row - 1][0] + (width1 >> 1) - this.game.getX() + thick1,
                                135 - (profile[profile.length - 1][1] - profile[row - 1][1]), this.shadowColors[0]);
                        Screen.fillTriangle(g, 120 + profile[row - 1][0] + (width1 >> 1) - this.game.getX() + (thick1 << 1), 320 - profile[row - 1][1],
                                120 + profile[row - 1][0] + (width1 >> 1) - this.game.getX() + thick1,
                                135 - (profile[profile.length - 1][1] - profile[row - 1][1]),
                                120 + profile[row - 1][0] + (width1 >> 1) - this.game.getX() + (thick1 << 1),
                                135 - (profile[profile.length - 1][1] - profile[row - 1][1]) - thick0, this.shadowColors[0]);
                        Screen.fillTriangle(g, 120 + profile[row - 1][0] - (width1 >> 1) - this.game.getX() - thick1,
                                135 - (profile[profile.length - 1][1] - profile[row - 1][1]),
                                120 + profile[row - 1][0] - (width1 >> 1) - this.game.getX() - (thick1 << 1),
                                135 - (profile[profile.length - 1][1] - profile[row - 1][1]) - thick0,
                                120 + profile[row - 1][0] + (width1 >> 1) - this.game.getX() + thick1,
                                135 - (profile[profile.length - 1][1] - profile[row - 1][1]), this.shadowColors[0]);
                        Screen.fillTriangle(g, 120 + profile[row - 1][0] - (width1 >> 1) - this.game.getX() - (thick1 << 1),
                                135 - (profile[profile.length - 1][1] - profile[row - 1][1]) - thick0,
                                120 + profile[row - 1][0] + (width1 >> 1) - this.game.getX() + thick1,
                                135 - (profile[profile.length - 1][1] - profile[row - 1][1]),
                                120 + profile[row - 1][0] + (width1 >> 1) - this.game.getX() + (thick1 << 1),
                                135 - (profile[profile.length - 1][1] - profile[row - 1][1]) - thick0, this.shadowColors[0]);
                        // Side walls between this row and the nearer one run from the curb edges
                        // up to the two ceiling lines. The roof quad then joins the two ceiling
                        // lines across the road.
                        g.setColor(wallColor);
                        Screen.fillTriangle(g, 120 + profile[row][0] - (width0 >> 1) - this.game.getX() - thick0, 320 - profile[row][1],
                                120 + profile[row - 1][0] - (width1 >> 1) - this.game.getX() - thick1, 320 - profile[row - 1][1],
                                120 + profile[row][0] - (width0 >> 1) - this.game.getX() - thick0, 135 - (profile[profile.length - 1][1] - profile[row][1]), wallColor);
                        Screen.fillTriangle(g, 120 + profile[row - 1][0] - (width1 >> 1) - this.game.getX() - thick1, 320 - profile[row - 1][1],
                                120 + profile[row][0] - (width0 >> 1) - this.game.getX() - thick0, 135 - (profile[profile.length - 1][1] - profile[row][1]),
                                120 + profile[row - 1][0] - (width1 >> 1) - this.game.getX() - thick1,
                                135 - (profile[profile.length - 1][1] - profile[row - 1][1]), wallColor);
                        Screen.fillTriangle(g, 120 + profile[row][0] + (width0 >> 1) - this.game.getX() + thick0, 320 - profile[row][1],
                                120 + profile[row - 1][0] + (width1 >> 1) - this.game.getX() + thick1, 320 - profile[row - 1][1],
                                120 + profile[row][0] + (width0 >> 1) - this.game.getX() + thick0, 135 - (profile[profile.length - 1][1] - profile[row][1]), wallColor);
                        Screen.fillTriangle(g, 120 + profile[row - 1][0] + (width1 >> 1) - this.game.getX() + thick1, 320 - profile[row - 1][1],
                                120 + profile[row][0] + (width0 >> 1) - this.game.getX() + thick0, 135 - (profile[profile.length - 1][1] - profile[row][1]),
                                120 + profile[row - 1][0] + (width1 >> 1) - this.game.getX() + thick1,
                                135 - (profile[profile.length - 1][1] - profile[row - 1][1]), wallColor);
                        g.setColor(roofColor);
                        Screen.fillTriangle(g, 120 + profile[row][0] - (width0 >> 1) - this.game.getX() - thick0, 135 - (profile[profile.length - 1][1] - profile[row][1]),
                                120 + profile[row - 1][0] - (width1 >> 1) - this.game.getX() - thick1,
                                135 - (profile[profile.length - 1][1] - profile[row - 1][1]), 120 + profile[row][0] + (width0 >> 1) - this.game.getX() + thick0,
                                135 - (profile[profile.length - 1][1] - profile[row][1]), roofColor);
                        Screen.fillTriangle(g, 120 + profile[row][0] + (width0 >> 1) - this.game.getX() + thick0, 135 - (profile[profile.length - 1][1] - profile[row][1]),
                                120 + profile[row - 1][0] - (width1 >> 1) - this.game.getX() - thick1,
                                135 - (profile[profile.length - 1][1] - profile[row - 1][1]),
                                120 + profile[row - 1][0] + (width1 >> 1) - this.game.getX() + thick1,
                                135 - (profile[profile.length - 1][1] - profile[row - 1][1]), roofColor);
                        // At the nearest band, the areas outside the walls are filled to the
                        // screen corners, so the wall colour covers the sides of the view.
                        if (row == 1) {
                            g.setColor(wallColor);
                            Screen.fillTriangle(g, 120 + profile[row][0] - (width0 >> 1) - this.game.getX() - thick1, 320 - profile[row][1],
                                    120 + profile[row][0] - (width0 >> 1) - this.game.getX() - thick1, 0, 0, this.height, wallColor);
                            Screen.fillTriangle(g, 120 + profile[row][0] - (width0 >> 1) - this.game.getX() - thick1, 0, 0, this.height, 0, 0, wallColor);
                            Screen.fillTriangle(g, 120 + profile[row][0] + (width0 >> 1) - this.game.getX() + thick1, 320 - profile[row][1],
                                    120 + profile[row][0] + (width0 >> 1) - this.game.getX() + thick1, 0, this.width, this.height, wallColor);
                            Screen.fillTriangle(g, 120 + profile[row][0] + (width0 >> 1) - this.game.getX() + thick1, 0, this.width, this.height, this.width, 0, wallColor);
                        }
                        // Every 8th track point inside a tunnel gets a ceiling strip about an
                        // eighth of the road width across. A small block, a quarter of the band
                        // height tall, hangs below its near end.
                        if ((row + this.basePoint) % 8 == 0) {
                            g.setColor(16773971);
                            Screen.fillTriangle(g, 120 + profile[row][0] - (width0 >> 4) - this.game.getX() - (thick0 >> 2),
                                    135 - (profile[profile.length - 1][1] - profile[row][1]),
                                    120 + profile[row - 1][0] - (width1 >> 4) - this.game.getX() - (thick1 >> 2),
                                    135 - (profile[profile.length - 1][1] - profile[row - 1][1]),
                                    120 + profile[row][0] + (width0 >> 4) - this.game.getX() + (thick0 >> 2),
                                    135 - (profile[profile.length - 1][1] - profile[row][1]), 16773971);
                            Screen.fillTriangle(g, 120 + profile[row][0] + (width0 >> 4) - this.game.getX() + (thick0 >> 2),
                                    135 - (profile[profile.length - 1][1] - profile[row][1]),
                                    120 + profile[row - 1][0] - (width1 >> 4) - this.game.getX() - (thick1 >> 2),
                                    135 - (profile[profile.length - 1][1] - profile[row - 1][1]),
                                    120 + profile[row - 1][0] + (width1 >> 4) - this.game.getX() + (thick0 >> 2),
                                    135 - (profile[profile.length - 1][1] - profile[row - 1][1]), 16773971);
                            g.setColor(12034057);
                            int lampHeight = (profile[row][1] - profile[row - 1][1]) / 4;
                            g.fillRect(120 + profile[row - 1][0] - (width1 >> 4) - this.game.getX() - (thick1 >> 2),
                                    135 - (profile[profile.length - 1][1] - profile[row - 1][1]), (thick1 >> 2) + (width1 >> 4) << 1, lampHeight);
                        }
                    }
                }
            }
        }

        // Runs only after the whole road is drawn, so no road band can cover scenery standing
        // beside a farther row. The 10-point margin is applied on both ends of each range.
        for (int row = profile.length - 1; row > 0; row--) {
            // no scenery in and just around tunnels
            boolean nearTunnel = false;
            for (int ti = 0; ti < GameData.tunnelRanges[this.mapId].length; ti += 2) {
                if (row + this.basePoint > GameData.tunnelRanges[this.mapId][ti] - 10 && row + this.basePoint < GameData.tunnelRanges[this.mapId][ti + 1] + 10) {
                    nearTunnel = true;
                    break;
                }
            }
            if (!nearTunnel) {
                switch (this.mode) {
                    case 0: {
                        // Objects sit outside the road edges, pushed out by a fraction of the row
                        // width: 250/350 for buildings and 100/350 for the rest. At width 278
                        // those are 198 and 79. Size arguments grow with 20 - row, so nearer rows
                        // get larger objects, and the layout repeats every 20 track points.
                        int rowWidth = segmentWidth(row);
                        int[] offsets = new int[2];
                        offsets[0] = segmentWidth(row) * 250 / viewDistance;
                        offsets[1] = segmentWidth(row) * 100 / viewDistance;
                        if ((row + this.basePoint) % 20 == 0) {
                            drawBuilding(g, 120 + (rowWidth >> 1) - this.game.getX() + offsets[0], 320 - profile[row][1], 4,
                                    10 + 5 * (profile.length - row) / 3, 5 + (profile.length - row));
                        } else if ((row + this.basePoint) % 20 == 1) {
                            drawTree(g, 120 - (rowWidth >> 1) - this.game.getX() - offsets[1], 320 - profile[row][1],
                                    profile.length - row);
                        } else if ((row + this.basePoint) % 20 == 2) {
                            drawTree(g, 120 + (rowWidth >> 1) - this.game.getX() + offsets[1], 320 - profile[row][1],
                                    profile.length - row);
                        } else if ((row + this.basePoint) % 20 == 5) {
                            drawSignpost(g, 120 - (rowWidth >> 1) - this.game.getX() - offsets[1], 320 - profile[row][1],
                                    10 + (profile.length - row) / 2, 40 + 2 * (profile.length - row));
                            drawBuilding(g, 120 + (rowWidth >> 1) - this.game.getX() + offsets[0], 320 - profile[row][1], 2,
                                    10 + 5 * (profile.length - row) / 3, 5 + (profile.length - row));
                        } else if ((row + this.basePoint) % 20 == 6) {
                            drawBuilding(g, 120 + (rowWidth >> 1) - this.game.getX() + offsets[0], 320 - profile[row][1], 3,
                                    10 + 5 * (profile.length - row) / 3, 5 + 3 * (profile.length - row) / 2);
                        } else if ((row + this.basePoint) % 20 == 10) {
                            drawBuilding(g, 120 - (rowWidth >> 1) - this.game.getX() - offsets[0], 320 - profile[row][1], 2,
                                    10 + 3 * (profile.length - row) / 2, 5 + (profile.length - row));
                            drawTree(g, 120 + (rowWidth >> 1) - this.game.getX() + offsets[1], 320 - profile[row][1],
                                    profile.length - row);
                        } else if ((row + this.basePoint) % 20 == 11) {
                            drawBuilding(g, 120 - (rowWidth >> 1) - this.game.getX() - offsets[0], 320 - profile[row][1], 1,
                                    10 + 3 * (profile.length - row) / 2, 5 + (profile.length - row));
                        } else if ((row + this.basePoint) % 20 == 15) {
                            drawBuilding(g, 120 - (rowWidth >> 1) - this.game.getX() - offsets[0], 320 - profile[row][1], 3,
                                    10 + (profile.length - row), 5 + (profile.length - row));
                            drawTree(g, 120 + (rowWidth >> 1) - this.game.getX() + offsets[1], 320 - profile[row][1],
                                    profile.length - row);
                        }
                        break;
                    }
                    case 1:
                        drawTreeRow(120, 320, row, g);
                        break;
                    case 2:
                        drawBushRow(120, 320, row, g);
                        break;
                    case 3: {
                        // Same layout scheme, with offsets of 100/350 and 300/350 of the row
                        // width. frame = Screen.scaleIndex(row) selects the sceneryFrames[1] entry
                        // for this row.
                        int rowWidth = segmentWidth(row);
                        int nearOffset = segmentWidth(row) * 100 / viewDistance;
                        int farOffset = segmentWidth(row) * 300 / viewDistance;
                        int frame = Screen.scaleIndex(row);
                        if ((row + this.basePoint) % 20 == 0) {
                            drawIceRock(g, 120 + (rowWidth >> 1) - this.game.getX() + nearOffset, 320 - profile[row][1],
                                    10 + (profile.length - row) / 2, 40 + 2 * (profile.length - row));
                            drawIceRock(g, 120 + (rowWidth >> 1) - this.game.getX() + nearOffset - 4, 320 - profile[row][1],
                                    25 + (profile.length - row) / 2, 30 + 2 * (profile.length - row));
                            drawIceRock(g, 120 + (rowWidth >> 1) - this.game.getX() + nearOffset + 3, 320 - profile[row][1],
                                    15 + (profile.length - row) / 2, 20 + 2 * (profile.length - row));
                        }
                        if ((row + this.basePoint) % 20 == 1) {
                            drawIceRock(g, 120 - (rowWidth >> 1) - this.game.getX() - nearOffset, 320 - profile[row][1],
                                    10 + (profile.length - row) / 2, 40 + 2 * (profile.length - row));
                            drawIceRock(g, 120 - (rowWidth >> 1) - this.game.getX() - nearOffset - 3, 320 - profile[row][1],
                                    25 + (profile.length - row) / 2, 20 + 2 * (profile.length - row));
                        }
                        if ((row + this.basePoint) % 20 == 5) {
                            // The sprite is drawn twice, back to back. The copy with transform 2
                            // is shifted left by its own width, so both halves meet at the same x.
                            Screen.drawRegion(g, this.sprites, GameData.sceneryFrames[1][frame][0], GameData.sceneryFrames[1][frame][1], GameData.sceneryFrames[1][frame][2], GameData.sceneryFrames[1][frame][3],
                                    120 - (rowWidth >> 1) - this.game.getX() - GameData.sceneryFrames[1][frame][2] - farOffset,
                                    320 - profile[row][1] - GameData.sceneryFrames[1][frame][3], 2);
                            Screen.drawRegion(g, this.sprites, GameData.sceneryFrames[1][frame][0], GameData.sceneryFrames[1][frame][1], GameData.sceneryFrames[1][frame][2], GameData.sceneryFrames[1][frame][3],
                                    120 - (rowWidth >> 1) - this.game.getX() - farOffset, 320 - profile[row][1] - GameData.sceneryFrames[1][frame][3]);
                            drawIceRock(g, 120 + (rowWidth >> 1) - this.game.getX() + nearOffset, 320 - profile[row][1],
                                    10 + (profile.length - row) / 2, 30 + 2 * (profile.length - row));
                            drawIceRock(g, 120 + (rowWidth >> 1) - this.game.getX() + nearOffset - 3, 320 - profile[row][1],
                                    25 + (profile.length - row) / 2, 20 + 2 * (profile.length - row));
                        }
                        if ((row + this.basePoint) % 20 == 10) {
                            drawIceRock(g, 120 + (rowWidth >> 1) - this.game.getX() + nearOffset, 320 - profile[row][1],
                                    10 + (profile.length - row) / 2, 40 + 2 * (profile.length - row));
                            drawIceRock(g, 120 + (rowWidth >> 1) - this.game.getX() + nearOffset - 4, 320 - profile[row][1],
                                    25 + (profile.length - row) / 2, 30 + 2 * (profile.length - row));
                            drawIceRock(g, 120 + (rowWidth >> 1) - this.game.getX() + nearOffset + 3, 320 - profile[row][1],
                                    15 + (profile.length - row) / 2, 20 + 2 * (profile.length - row));
                            Screen.drawRegion(g, this.sprites, GameData.sceneryFrames[1][frame][0], GameData.sceneryFrames[1][frame][1], GameData.sceneryFrames[1][frame][2], GameData.sceneryFrames[1][frame][3],
                                    120 + (rowWidth >> 1) - this.game.getX() - GameData.sceneryFrames[1][frame][2] + farOffset,
                                    320 - profile[row][1] - GameData.sceneryFrames[1][frame][3], 2);
                            Screen.drawRegion(g, this.sprites, GameData.sceneryFrames[1][frame][0], GameData.sceneryFrames[1][frame][1], GameData.sceneryFrames[1][frame][2], GameData.sceneryFrames[1][frame][3],
                                    120 + (rowWidth >> 1) - this.game.getX() + farOffset, 320 - profile[row][1] - GameData.sceneryFrames[1][frame][3]);
                        }
                        break;
                    }
                    case 4:
                        drawSnowmanRow(120, 320, row, g);
                        break;
                    case 5:
                        drawFlagRow(120, 320, row, g);
                        break;
                    default:
                        break;
                }
            }
        }
        if (isEnding) {
            drawFinish(g, 120, 320);
        }
    }

    /**
     * Draws the minimap image at (10, 35), and on alternate updates a 4 by 4 dot at track point 0.
     * Track coordinates map to the minimap at 1/12 scale: a point at (240, 120) lands at (30, 45),
     * and the dot's top-left corner is one pixel up and left of that.
     */
    public final void renderMinimap(Graphics g, int x, int y) {
        Screen.drawImage(g, this.minimap, 10, 35);
        if (this.blink) {
            g.setColor(16711680);
            g.fillRect(10 + this.points[0][0] / 12 - 1, 35 + this.points[0][1] / 12 - 1, 4, 4);
        }
    }

    /**
     * Uses the same 1/12 mapping as renderMinimap for the wrapped index wIndex. The dot is drawn
     * in one of two colours chosen by isEnd.
     */
    public final void renderMarker(Graphics g, int x, int y, int wIndex, boolean isEnd) {
        int wIndex2 = wrapIndex(wIndex);
        if (isEnd) {
            g.setColor(16747008);
        } else {
            g.setColor(35583);
        }
        g.fillRect(10 + this.points[wIndex2][0] / 12 - 1, 35 + this.points[wIndex2][1] / 12 - 1, 4, 4);
    }

    /**
     * Draws the structure at the row where trackIndex + row equals points.length, which is the lap
     * end, if that lies in rows 1 to 19. The left half is anchored at the left edge of a band 12
     * wider than the road, and the right half mirrors it from the right edge. It returns after the
     * first match; if there is no match it draws nothing.
     */
    private void drawFinish(Graphics g, int cx, int scrH) {
        for (int i = this.profile.length - 1; i > 0; i--) {
            if (this.game.trackIndex + i == this.points.length) {
                int w = segmentWidth(i) + 12;
                int left = cx + this.profile[i][0] - this.game.getX() - (w >> 1);
                int y = scrH - this.profile[i][1];
                drawBodyFace(g, 0, 1, 2, 3, left, y, 13488828);
                drawBodyFaceMirror(g, 0, 1, 2, 3, left + w, y, 13488828);
                drawBodyFace(g, 2, 3, 9, 10, left, y, 7041886);
                drawBodyFaceMirror(g, 2, 3, 9, 10, left + w, y, 7041886);
                drawBodyFace(g, 1, 3, 8, 10, left, y, 6186575);
                drawBodyFaceMirror(g, 1, 3, 8, 10, left + w, y, 6186575);
                drawBodyFace(g, 4, 5, 6, 7, left, y, 13489600);
                drawBodyFaceMirror(g, 4, 5, 6, 7, left + w, y, 13489600);
                drawBodyFace(g, 6, 7, 9, 10, left, y, 8949883);
                drawBodyFaceMirror(g, 6, 7, 9, 10, left + w, y, 8949883);
                drawBodyFace(g, 5, 7, 10, 11, left, y, 4739129);
                drawBodyFaceMirror(g, 5, 7, 10, 11, left + w, y, 4739129);
                return;
            }
        }
    }

    /**
     * Draws a banner spanning bodyScaled vertices 12 to 14 over the lap-end row, widened by twice
     * sway. On each side of it goes a two-row strip of four alternating-colour cells. It relies on
     * bodyScaled as prepared by updateTrack for the same trackIndex.
     */
    public final void drawGate(Graphics g, int cx, int scrH) {
        // gap is half the banner's top-to-middle height. With template values 66 and 55 it is 5;
        // lift cancels because both vertices receive it.
        int gap = (this.bodyScaled[12][1] - this.bodyScaled[13][1]) / 2;
        for (int i = this.profile.length - 1; i > 0; i--) {
            if (this.game.trackIndex + i == this.points.length) {
                int w = segmentWidth(i) + 12 + (this.sway << 1);
                int color = 8291196;
                int left = 120 + this.profile[i][0] - this.game.getX() - (w >> 1);
                int y = 320 - this.profile[i][1];
                g.setColor(color);
                Screen.fillTriangle(g, left + this.bodyScaled[12][0], y - this.bodyScaled[12][1], left - this.bodyScaled[12][0] + w, y - this.bodyScaled[12][1], left + this.bodyScaled[13][0],
                        y - this.bodyScaled[13][1], color);
                Screen.fillTriangle(g, left - this.bodyScaled[12][0] + w, y - this.bodyScaled[12][1], left + this.bodyScaled[13][0], y - this.bodyScaled[13][1], left - this.bodyScaled[13][0] + w,
                        y - this.bodyScaled[13][1], color);
                int color2 = 4344900;
                g.setColor(color2);
                Screen.fillTriangle(g, left + this.bodyScaled[13][0], y - this.bodyScaled[13][1], left - this.bodyScaled[13][0] + w, y - this.bodyScaled[13][1], left + this.bodyScaled[14][0],
                        y - this.bodyScaled[14][1], color2);
                Screen.fillTriangle(g, left - this.bodyScaled[13][0] + w, y - this.bodyScaled[13][1], left + this.bodyScaled[14][0], y - this.bodyScaled[14][1], left - this.bodyScaled[14][0] + w,
                        y - this.bodyScaled[14][1], color2);
                // The two cell rows use opposite parity: odd j gets the first colour in the upper
                // row, and even j2 gets it in the lower row, so the cells form a checkerboard.
                // Each cell is two triangles, drawn once from the left edge and mirrored from the
                // right.
                for (int j = 0; j < 4; j++) {
                    int color1;
                    if (j % 2 != 0) {
                        g.setColor(16777215);
                        color1 = 16777215;
                    } else {
                        g.setColor(0);
                        color1 = 0;
                    }
                    Screen.fillTriangle(g, left + this.bodyScaled[12][0] + j * gap, y - this.bodyScaled[12][1], left + this.bodyScaled[12][0] + (j + 1) * gap, y - this.bodyScaled[12][1],
                            left + this.bodyScaled[15][0] + j * gap, y - this.bodyScaled[12][1] + gap, color1);
                    Screen.fillTriangle(g, left + this.bodyScaled[12][0] + (j + 1) * gap, y - this.bodyScaled[12][1], left + this.bodyScaled[15][0] + j * gap,
                            y - this.bodyScaled[12][1] + gap, left + this.bodyScaled[15][0] + (j + 1) * gap, y - this.bodyScaled[15][1], color1);
                    Screen.fillTriangle(g, left - this.bodyScaled[12][0] - j * gap + w, y - this.bodyScaled[12][1], left - this.bodyScaled[12][0] - (j + 1) * gap + w,
                            y - this.bodyScaled[12][1], left - this.bodyScaled[15][0] - j * gap + w, y - this.bodyScaled[12][1] + gap, color1);
                    Screen.fillTriangle(g, left - this.bodyScaled[12][0] - (j + 1) * gap + w, y - this.bodyScaled[12][1], left - this.bodyScaled[15][0] - j * gap + w,
                            y - this.bodyScaled[12][1] + gap, left - this.bodyScaled[15][0] - (j + 1) * gap + w, y - this.bodyScaled[15][1], color1);
                }
                for (int j2 = 0; j2 < 4; j2++) {
                    int color4;
                    if (j2 % 2 == 0) {
                        g.setColor(16777215);
                        color4 = 16777215;
                    } else {
                        g.setColor(0);
                        color4 = 0;
                    }
                    Screen.fillTriangle(g, left + this.bodyScaled[15][0] + j2 * gap, y - this.bodyScaled[15][1], left + this.bodyScaled[15][0] + (j2 + 1) * gap, y - this.bodyScaled[15][1],
                            left + this.bodyScaled[13][0] + j2 * gap, y - this.bodyScaled[15][1] + gap, color4);
                    Screen.fillTriangle(g, left + this.bodyScaled[15][0] + (j2 + 1) * gap, y - this.bodyScaled[15][1], left + this.bodyScaled[13][0] + j2 * gap,
                            y - this.bodyScaled[15][1] + gap, left + this.bodyScaled[13][0] + (j2 + 1) * gap, y - this.bodyScaled[13][1], color4);
                    Screen.fillTriangle(g, left - this.bodyScaled[15][0] - j2 * gap + w, y - this.bodyScaled[15][1], left - this.bodyScaled[15][0] - (j2 + 1) * gap + w,
                            y - this.bodyScaled[15][1], left - this.bodyScaled[13][0] - j2 * gap + w, y - this.bodyScaled[15][1] + gap, color4);
                    Screen.fillTriangle(g, left - this.bodyScaled[15][0] - (j2 + 1) * gap + w, y - this.bodyScaled[15][1], left - this.bodyScaled[13][0] - j2 * gap + w,
                            y - this.bodyScaled[15][1] + gap, left - this.bodyScaled[13][0] - (j2 + 1) * gap + w, y - this.bodyScaled[13][1], color4);
                }
                return;
            }
        }
    }

    /**
     * Fills the quad idx0, idx1, idx2, idx3 as triangles (0,1,2) and (1,2,3), so idx1 and idx2
     * must lie on the shared diagonal. Vertex y counts upward, hence scrH minus y.
     */
    private void drawBodyFace(Graphics g, int idx0, int idx1, int idx2, int idx3, int cx, int scrH, int color) {
        g.setColor(color);
        Screen.fillTriangle(g, cx + this.bodyScaled[idx0][0], scrH - this.bodyScaled[idx0][1], cx + this.bodyScaled[idx1][0], scrH - this.bodyScaled[idx1][1], cx + this.bodyScaled[idx2][0], scrH - this.bodyScaled[idx2][1], color);
        Screen.fillTriangle(g, cx + this.bodyScaled[idx1][0], scrH - this.bodyScaled[idx1][1], cx + this.bodyScaled[idx2][0], scrH - this.bodyScaled[idx2][1], cx + this.bodyScaled[idx3][0], scrH - this.bodyScaled[idx3][1], color);
    }

    /**
     * Same quad with x negated, for the right half anchored at its right edge.
     */
    private void drawBodyFaceMirror(Graphics g, int idx0, int idx1, int idx2, int idx3, int cx, int scrH, int color) {
        g.setColor(color);
        Screen.fillTriangle(g, cx - this.bodyScaled[idx0][0], scrH - this.bodyScaled[idx0][1], cx - this.bodyScaled[idx1][0], scrH - this.bodyScaled[idx1][1], cx - this.bodyScaled[idx2][0], scrH - this.bodyScaled[idx2][1], color);
        Screen.fillTriangle(g, cx - this.bodyScaled[idx1][0], scrH - this.bodyScaled[idx1][1], cx - this.bodyScaled[idx2][0], scrH - this.bodyScaled[idx2][1], cx - this.bodyScaled[idx3][0], scrH - this.bodyScaled[idx3][1], color);
    }

    /**
     * Table lookup with quadrant folding; the result is scaled by 65536 and angles are whole
     * degrees. Adding 3600 first makes inputs down to -3600 give a non-negative remainder.
     * Example: -30 becomes 3570, then 330, which returns -sineTable[30] = -32767.
     */
    public static int sin(int angle) {
        angle += 3600;
        int i = angle % 360;
        if (i <= 90) {
            return sineTable[i];
        }
        if (i <= 180) {
            return sineTable[180 - i];
        }
        if (i <= 270) {
            return -sineTable[i - 180];
        }
        return -sineTable[360 - i];
    }

    /**
     * cos(a) = sin(a + 90). Angles above 270 are folded to a - 270 so the argument stays within 0
     * to 360. cos(0) returns sineTable[90] = 65536.
     */
    public static int cos(int angle) {
        angle += 3600;
        int i = angle % 360;
        if (i <= 270) {
            return sin(i + 90);
        }
        return sin(i - 270);
    }

    /**
     * Returns the direction of (dx, dy) in whole degrees: 0 along +y, 90 along +x, 180 along -y
     * and 270 along -x. It scales |dx| / length by 65536, finds the matching sine index, then
     * places the result in a quadrant by the signs. Example: dy 30, dx 40 has length 50, and
     * 2621440 / 50 = 52428 lies between sineTable[53] and [54], so the result is 53.
     */
    private int atan2Degrees(int dy, int dx) {
        // A horizontal vector returns 90 or 270 directly. This also covers (0, 0), which gives
        // 270, so root below is never zero.
        if (dy == 0) {
            if (dx > 0) {
                return 90;
            }
            return 270;
        }
        int scaled = dx << 16;
        int remainder = dy * dy + dx * dx;
        // integer square root of dx^2 + dy^2
        int root = 0;
        // The bit starts at 4^10, so the digit-by-digit root equals the floor of the square root
        // for sums below 4^11 = 4194304.
        for (int bit = 1048576; bit != 0; bit >>= 2) {
            int trial = root + bit;
            root >>= 1;
            if (trial <= remainder) {
                remainder -= trial;
                root += bit;
            }
        }
        // root is the floor of the true length, so the ratio can slightly exceed 65536;
        // findSineIndex then returns 90.
        int arcsine = findSineIndex(Screen.abs(scaled / root), 0);
        if (dy > 0 && dx >= 0) {
            return arcsine;
        }
        if (dy > 0 && dx < 0) {
            return 360 - arcsine;
        }
        if (dy < 0 && dx >= 0) {
            return 180 - arcsine;
        }
        return arcsine + 180;
    }

    /**
     * Searches upward from index for the i with sineTable[i] <= value < sineTable[i + 1]. Any
     * value at or above sineTable[90] returns 90. Each step is a recursive call, so a search from
     * 0 can nest up to 90 deep.
     */
    private int findSineIndex(int value, int index) {
        if (index + 1 > 90) {
            return 90;
        }
        if (value >= sineTable[index] && value < sineTable[index + 1]) {
            return index;
        }
        return findSineIndex(value, index + 1);
    }

    /**
     * Returns 175 with the default viewDistance of 350.
     */
    public static int halfViewDistance() {
        return viewDistance >> 1;
    }

    /**
     * Road width of row i, linear in its height: 350 at height 0, 278 at 40 and 44 at height 170.
     * The top row at 171 gives 43, because -306 / 170 truncates to -1.
     */
    public final int segmentWidth(int i) {
        return 44 + (viewDistance - 44) * (horizon - this.profile[i][1]) / horizon;
    }

    /**
     * Curb thickness: 3 at height 170, growing by 7 per 20 pixels below that, so 48 at height 40
     * and 62 at height 0. The top row at 171 gives 3 again, because -7 / 20 truncates to 0.
     */
    private int segmentThickness(int i) {
        return 3 + 7 * (horizon - this.profile[i][1]) / 20;
    }

    /**
     * Moves the view to the game's current trackIndex. It rebuilds profile for the 20 points from
     * basePoint, applies the game's bounce, and prepares the finish vertices when the lap end is
     * in view. It then scrolls the backdrops from the angle left by the previous call, steps the
     * mode animations, and finally turns angle toward the new targetAngle.
     */
    public final void updateTrack() {
        this.basePoint = wrapIndex(this.game.trackIndex - 1);
        this.targetAngle = atan2Degrees(this.points[wrapIndex(this.basePoint + 8)][1] - this.points[this.basePoint][1], this.points[wrapIndex(this.basePoint + 8)][0] - this.points[this.basePoint][0]);
        int sa = sin(this.targetAngle);
        int ca = cos(this.targetAngle);
        this.profile[0][0] = 0;
        this.profile[0][1] = 0;
        int rise = baseSegmentHeight;
        int bounce = this.game.getBounce();
        for (int s = 1; s < this.profile.length; s++) {
            int idx = wrapIndex(s + this.basePoint);
            int sx = this.points[idx][0] - this.points[this.basePoint][0];
            int sy = this.points[idx][1] - this.points[this.basePoint][1];
            // Rotates the offset from basePoint by targetAngle so the track direction carries no
            // sideways part. The negated sideways part becomes the row's screen x offset, so a
            // point straight ahead gets x 0.
            this.profile[s][0] = (short) -(sx * ca - sy * sa >> 16);
            // Each row sits rise pixels above the previous one. rise starts at 40 and shrinks by
            // 95/120 with integer truncation; once it reaches 0, each row adds 1. Without bounce
            // the rows land at 0, 40, 71, 95, 114, 129, 140, 148, 154, 158, 161, 163, 164, 165 and
            // so on up to 171. The last row is therefore at 171, one above horizon, which is the
            // highest row renderTrack still draws.
            this.profile[s][1] = (short) (this.profile[s - 1][1] + (rise <= 0 ? 1 : rise));
            rise = rise * 95 / 120;
            // Offsets under 2 pixels repeat the previous row's x, so rounding on a straight
            // section does not shift rows by a pixel.
            if (Screen.abs(this.profile[s][0]) < 2) {
                this.profile[s][0] = this.profile[s - 1][0];
            }
        }
        // Bounce lowers row 0 by the full amount and rows 1 to 10 by a shrinking amount. With
        // bounce 10, rows 1 to 5 lose 10, 7, 5, 3 and 2, and the loop stops once the value reaches
        // 1. Farther rows keep their height.
        this.profile[0][1] = (short) -bounce;
        for (int s = 0; s < 10 && bounce > 1; bounce = bounce * 95 / 120, s++) {
            this.profile[s + 1][1] -= bounce;
        }

        // Finds the row whose track point is the lap end (trackIndex + i == points.length). Row 0
        // is never checked, and at most one row can match.
        for (int i = this.profile.length - 1; i > 0; i--) {
            if (this.game.trackIndex + i == this.points.length) {
                int lift = this.profile[i][1] - this.profile[this.profile.length - 1][1];
                this.sway = (byte) (i / 3);
                for (int r = 0; r < this.bodyTemplate.length; r++) {
                    for (int c = 0; c < 2; c++) {
                        this.bodyScaled[r][c] = this.bodyTemplate[r][c];
                    }
                }
                // lift is zero or negative, so subtracting it raises vertices 0 to 3 and 12 to 15
                // by the row's distance below the top row. Their screen height then no longer
                // depends on the row: vertex 0 lands at 320 - profile[19][1] - 76, which is 73
                // with no bounce. Vertex 14 also sits i pixels higher.
                this.bodyScaled[0][1] = (short) (this.bodyTemplate[0][1] - lift);
                this.bodyScaled[1][1] = (short) (this.bodyTemplate[1][1] - lift);
                this.bodyScaled[2][1] = (short) (this.bodyTemplate[2][1] - lift);
                this.bodyScaled[3][1] = (short) (this.bodyTemplate[3][1] - lift);
                this.bodyScaled[12][1] = (short) (this.bodyTemplate[12][1] - lift);
                this.bodyScaled[13][1] = (short) (this.bodyTemplate[13][1] - lift);
                this.bodyScaled[14][1] = (short) (this.bodyTemplate[14][1] - lift + i);
                this.bodyScaled[15][1] = (short) (this.bodyTemplate[15][1] - lift);
                // Sway shifts seven vertices' x by i/3, and drawGate adds 2 * sway to its width,
                // so both change as the lap end moves through the rows. At row 12, sway is 4.
                this.bodyScaled[1][0] = (short) (this.bodyTemplate[1][0] - this.sway);
                this.bodyScaled[3][0] = (short) (this.bodyTemplate[3][0] - this.sway);
                this.bodyScaled[5][0] = (short) (this.bodyTemplate[5][0] - this.sway);
                this.bodyScaled[7][0] = (short) (this.bodyTemplate[7][0] - this.sway);
                this.bodyScaled[8][0] = (short) (this.bodyTemplate[8][0] - this.sway);
                this.bodyScaled[10][0] = (short) (this.bodyTemplate[10][0] - this.sway);
                this.bodyScaled[11][0] = (short) (this.bodyTemplate[11][0] - this.sway);
            }
        }

        // Each layer maps angle over its own span: the sky uses 300 (402 in mode 1), the far layer
        // 400 and the near layer 720, each minus scrollOffset. Example: angle 90 puts the near
        // layer at 540 - scrollOffset.
        switch (this.mode) {
            case 1:
                this.backX = (short) (402 * (360 - this.angle) / 360 - this.game.scrollOffset);
                this.farLayerX = 400 * (360 - this.angle) / 360 - this.game.scrollOffset;
                this.nearLayerX = 720 * (360 - this.angle) / 360 - this.game.scrollOffset;
                break;
            default:
                this.backX = (short) (300 * (360 - this.angle) / 360 - this.game.scrollOffset);
                this.farLayerX = 400 * (360 - this.angle) / 360 - this.game.scrollOffset;
                this.nearLayerX = 720 * (360 - this.angle) / 360 - this.game.scrollOffset;
                break;
        }
        // Sky sprites rise 3 pixels per update. When a baseline drops below 40 it resets to 70 and
        // gets a new position from Screen.randomInt(20, 340), so after a reset a sprite is drawn
        // at ten baselines from 67 to 40.
        if (this.mode == 0) {
            this.animValues[2] -= 3;
            if (this.animValues[2] < 40) {
                this.animValues[2] = 70;
                this.animValues[0] = Screen.randomInt(20, 340);
            }
            this.animValues[3] -= 3;
            if (this.animValues[3] < 40) {
                this.animValues[3] = 70;
                this.animValues[1] = Screen.randomInt(20, 340);
            }
        }
        // Two back-and-forth counters in steps of 10, with flag 1 meaning shrinking. [2] runs
        // between about 0 and 500 under flag [0], and [3] between about 300 and 500 under flag
        // [1].
        if (this.mode == 4) {
            if (this.animValues[0] == 0) {
                this.animValues[2] += 10;
                if (this.animValues[2] > 500) {
                    this.animValues[0] = 1;
                }
            } else {
                this.animValues[2] -= 10;
                if (this.animValues[2] <= 0) {
                    this.animValues[0] = 0;
                }
            }
            if (this.animValues[1] == 0) {
                this.animValues[3] += 10;
                if (this.animValues[3] > 500) {
                    this.animValues[1] = 1;
                }
            } else {
                this.animValues[3] -= 10;
                if (this.animValues[3] < 300) {
                    this.animValues[1] = 0;
                }
            }
        }
        // turn the view towards the track heading by at most 3 degrees per update
        if (this.angle - this.targetAngle > 180) {
            // Shifting angle by 360 first makes the turn go the short way. Example: angle 350 with
            // target 10 becomes -10, then steps to -7. angle can therefore sit outside 0 to 359
            // between calls; sin and cos fold it through their +3600 offset.
            this.angle -= 360;
        }
        if (this.angle - this.targetAngle < -180) {
            this.angle += 360;
        }
        if (this.angle > this.targetAngle) {
            this.angle -= this.angle - this.targetAngle > 3 ? 3 : this.angle - this.targetAngle;
        } else if (this.angle < this.targetAngle) {
            this.angle += this.targetAngle - this.angle > 3 ? 3 : this.targetAngle - this.angle;
        }
        this.blink = !this.blink;
    }

    /**
     * Places the ten markers at i/12 of the track for i = 1 to 10, using a ×100 fixed-point step
     * to reduce rounding loss. 600 points give 50, 100 up to 500. 250 points give step 2083 and
     * markers 20, 41, 62 and so on. Calling it again restores markers removed by clearMarker.
     */
    public final void initMarkers() {
        int pointsPerSection = this.points.length * 100 / 12;
        for (int i = 1; i < 11; i++) {
            this.markers[i - 1] = (short) (i * pointsPerSection / 100);
        }
    }

    /**
     * Clears the pickups. When use is true, it lays out 100 in groups: sizes from
     * Screen.randomInt(3, 6) are drawn until the total reaches 96, and a final group fills the
     * rest up to 100. The groups are spread over the track one per section, with consecutive
     * pickups 2 points apart and one random lane per group.
     */
    public final void generatePickups(boolean use) {
        this.pickupPositions = null;
        this.pickupStates = null;
        this.pickupLanes = null;
        if (!use) {
            return;
        }
        this.pickupPositions = new short[100];
        this.pickupStates = new byte[100];
        this.pickupLanes = new byte[100];
        for (int i = 0; i < 100; i++) {
            this.pickupStates[i] = 0;
        }
        int groups = 0;
        byte[] groupSizes = new byte[40];
        int total = 0;
        while (total < 96) {
            int count = Screen.randomInt(3, 6);
            total += count;
            groupSizes[groups] = (byte) count;
            groups++;
        }
        if (total < 100) {
            groupSizes[groups] = (byte) (100 - total);
            groups++;
        }
        // Sections use a ×100 fixed-point step over groups + 1 parts, so the last group stops
        // short of the lap end. With 1000 points and 25 groups the step is 3846, and section 25's
        // pickups sit at 961, 963, 965 and so on.
        int pointsPerSection = this.points.length * 100 / (groups + 1);
        int idx = groups;
        int pickup = 0;
        // section counts down from groups while idx walks groupSizes from its last entry, so the
        // highest section receives the last group.
        for (int section = idx; section > 0; section--) {
            int direction = Screen.randomInt(0, 100);
            for (int k = 0; k < groupSizes[idx - 1]; k++) {
                this.pickupPositions[pickup] = (short) (section * pointsPerSection / 100 + (k << 1));
                this.pickupLanes[pickup] = (byte) (direction % 3);
                pickup++;
            }
            idx--;
        }
    }

    /**
     * Makes every pickup visible again at frame 0, including collected (6) and gone (-1) ones.
     * Positions and lanes are kept.
     */
    public final void resetPickups() {
        if (this.pickupStates != null) {
            for (int i = 0; i < this.pickupStates.length; i++) {
                this.pickupStates[i] = 0;
            }
        }
    }

    /**
     * Draws the marker image at the given row if a marker sits at markerPos. The image is centred
     * on the road's centre line with its bottom on the row; markerSprites[3 - scaleIndex(row)]
     * picks the image.
     */
    public final void drawMarkerSprite(Graphics g, int cx, int scrH, int markerPos, int profileIndex, Image[] markerSprites) {
        for (int i = 0; i < this.markers.length; i++) {
            if (this.markers[i] != -1 && this.markers[i] == markerPos) {
                int frame = 3 - Screen.scaleIndex(profileIndex);
                Screen.drawImage(g, markerSprites[frame], 120 + this.profile[profileIndex][0] - this.game.getX() - (markerSprites[frame].getWidth() >> 1),
                        320 - this.profile[profileIndex][1] - markerSprites[frame].getHeight());
            }
        }
    }

    /**
     * Shown only for lap values 1..lastPickupLap. Lane 0 is offset left and lane 2 right by a quarter
     * of the road width. (-w) >> 2 rounds toward negative infinity, so w = 278 gives 69 to the
     * right but -70 to the left. Frames come in groups of five per scale step (frame * 5 + state),
     * and a collected pickup (state 6) is not drawn.
     */
    public final void drawPickups(Graphics g, int cx, int scrH, int lap, int trackPos, int profileIndex, Image pickupSprites) {
        if (this.pickupPositions == null) {
            return;
        }
        int w = segmentWidth(profileIndex);
        for (int i = 0; i < this.pickupPositions.length; i++) {
            if (this.pickupStates[i] != -1 && this.pickupPositions[i] == trackPos && lap != 0 && lap <= lastPickupLap) {
                int offset = 0;
                if (this.pickupLanes[i] == 2) {
                    offset = w >> 2;
                } else if (this.pickupLanes[i] == 0) {
                    offset = -w >> 2;
                }
                int frame = Screen.scaleIndex(profileIndex);
                // Example: scale step 2 with state 3 reads pickupFrames row 13. Each sprite is
                // centred on its lane and stands on the row.
                if (this.pickupStates[i] < 5) {
                    Screen.drawRegion(g, pickupSprites, GameData.pickupFrames[frame * 5 + this.pickupStates[i]][0], GameData.pickupFrames[frame * 5 + this.pickupStates[i]][1], GameData.pickupFrames[frame * 5 + this.pickupStates[i]][2],
                            GameData.pickupFrames[frame * 5 + this.pickupStates[i]][3], offset + 120 + this.profile[profileIndex][0] - this.game.getX() - (GameData.pickupFrames[frame * 5 + this.pickupStates[i]][2] >> 1),
                            320 - this.profile[profileIndex][1] - GameData.pickupFrames[frame * 5 + this.pickupStates[i]][3]);
                }
            }
        }
    }

    /**
     * Marks the first present pickup at trackPos that is within reach as collected (state 6) and
     * returns true; later calls skip it. Lanes sit at -87, 0 and +87 in carX units. That matches
     * the drawn lane offset of a row at height 0, where the road is 350 wide. Reach is (carWidth +
     * 40) >> 1: carWidth 30 gives 35, so lane 0 is hit for carX from -122 to -52.
     */
    public final boolean collectPickup(int lap, int trackPos, int carX, int carWidth) {
        if (this.pickupPositions == null) {
            return false;
        }
        for (int i = 0; i < this.pickupPositions.length; i++) {
            if (this.pickupStates[i] <= 5 && this.pickupStates[i] != -1 && this.pickupPositions[i] == trackPos && lap != 0 && lap <= lastPickupLap) {
                if (this.pickupLanes[i] == 0) {
                    if (Screen.abs(carX + (viewDistance >> 2)) <= carWidth + this.pickupRadius >> 1) {
                        this.pickupStates[i] = 6;
                        return true;
                    }
                } else if (this.pickupLanes[i] == 1) {
                    if (Screen.abs(carX) <= carWidth + this.pickupRadius >> 1) {
                        this.pickupStates[i] = 6;
                        return true;
                    }
                } else if (Screen.abs(carX - (viewDistance >> 2)) <= carWidth + this.pickupRadius >> 1) {
                    this.pickupStates[i] = 6;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes the first marker at pos when carX is within (carWidth + 40) >> 1 of the centre line,
     * and returns true. A removed slot becomes -1 and no longer draws or matches.
     */
    public final boolean clearMarker(int pos, int carX, int carWidth) {
        for (int i = 0; i < this.markers.length; i++) {
            if (this.markers[i] != -1 && this.markers[i] == pos && Screen.abs(carX) <= carWidth + this.markerRadius >> 1) {
                this.markers[i] = -1;
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when any obstacle entry at trackPos has its lane centre (-87, 0 or +87) within
     * reach of carX. Unlike the collect methods, reach is used as given, with no radius added and
     * no halving.
     */
    public final boolean hitsObstacle(int trackPos, int carX, int reach) {
        int laneOffset = viewDistance >> 2;
        for (int obs = 0; obs < this.obstacles.length; obs++) {
            for (int lane = 0; lane < this.obstacles[obs].length; lane++) {
                if (this.obstacles[obs][lane] != -1 && trackPos == this.obstacles[obs][lane]) {
                    if (lane == 0) {
                        if (Screen.abs(carX + laneOffset) <= reach) {
                            return true;
                        }
                    } else if (lane == 1) {
                        if (Screen.abs(carX) <= reach) {
                            return true;
                        }
                    } else if (Screen.abs(carX - laneOffset) <= reach) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * With timerBonus, places 30 bonuses in ten rows at multiples of points.length / 11. Each row
     * has three bonuses at lateral 0, -87 and +87, all at full energy and state 0. Otherwise the
     * bonuses are removed. 550 points give rows at 50, 100 up to 500.
     */
    public final void initBonuses(boolean timerBonus) {
        if (timerBonus) {
            int spacing = this.points.length / 11;
            this.bonuses = new short[30][3];
            this.bonusStates = new short[30];
            for (int i = 0; i < 10; i++) {
                this.bonuses[i * 3][0] = (short) ((i + 1) * spacing);
                this.bonuses[i * 3 + 1][0] = (short) ((i + 1) * spacing);
                this.bonuses[i * 3 + 2][0] = (short) ((i + 1) * spacing);
                this.bonuses[i * 3][1] = 0;
                this.bonuses[i * 3 + 1][1] = (short) (-viewDistance / 4);
                this.bonuses[i * 3 + 2][1] = (short) (viewDistance / 4);
                this.bonuses[i * 3][2] = maxEnergy;
                this.bonuses[i * 3 + 1][2] = maxEnergy;
                this.bonuses[i * 3 + 2][2] = maxEnergy;
            }
            return;
        }
        this.bonuses = null;
    }

    /**
     * Draws each present bonus at trackPos, offset a quarter of the row width by the sign of its
     * lateral offset and centred on that point. An idle bonus uses the frame for this row's scale.
     * A collecting one uses frame state + 3, so rows 4 to 8 whatever the distance.
     */
    public final void drawBonuses(Graphics g, int cx, int scrH, int trackPos, int profileIndex, Image bonusSprites) {
        if (this.bonuses == null) {
            return;
        }
        int w = segmentWidth(profileIndex);
        for (int i = 0; i < this.bonuses.length; i++) {
            if (this.bonuses[i][2] == maxEnergy && this.bonuses[i][0] == trackPos) {
                int offset = 0;
                if (this.bonuses[i][1] > 0) {
                    offset = w >> 2;
                } else if (this.bonuses[i][1] < 0) {
                    offset = -w >> 2;
                }
                if (trackPos == this.bonuses[i][0]) {
                    int bx = 120 + this.profile[profileIndex][0] + offset - this.game.getX();
                    int by = 320 - this.profile[profileIndex][1];
                    int frame = Screen.scaleIndex(profileIndex);
                    short state = this.bonusStates[i];
                    if (state == 0) {
                        Screen.drawRegion(g, bonusSprites, GameData.bonusFrames[frame][0], GameData.bonusFrames[frame][1], GameData.bonusFrames[frame][2], GameData.bonusFrames[frame][3],
                                bx - GameData.bonusFrames[frame][2] / 2, by - GameData.bonusFrames[frame][3] / 2);
                    } else {
                        Screen.drawRegion(g, bonusSprites, GameData.bonusFrames[state + 3][0], GameData.bonusFrames[state + 3][1], GameData.bonusFrames[state + 3][2], GameData.bonusFrames[state + 3][3],
                                bx - GameData.bonusFrames[state + 3][2] / 2, by - GameData.bonusFrames[state + 3][3] / 2);
                    }
                }
            }
        }
    }

    /**
     * Does nothing while bonusActive. Otherwise it finds the first idle, full bonus at trackPos
     * whose lateral offset is within (35 + carWidth) >> 1 of carX, starts its collection (state 1)
     * and returns true. Example: carWidth 30 gives 32, so the right-hand bonus at 87 is taken for
     * carX from 55 to 119.
     */
    public final boolean collectBonus(int trackPos, int carX, int carWidth, boolean bonusActive) {
        if (this.bonuses != null && !bonusActive) {
            for (int i = 0; i < this.bonuses.length; i++) {
                if (this.bonuses[i][2] == maxEnergy && this.bonuses[i][0] == trackPos && this.bonusStates[i] == 0 && Screen.abs(this.bonuses[i][1] - carX) <= this.bonusRadius + carWidth >> 1) {
                    this.bonusStates[i] = 1;
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Refills depleted bonuses by advancement up to maxEnergy, and steps collecting ones. At the
     * fifth step the state passes 5, so the bonus drops to energy 0 and state 0 and disappears
     * until refilled. The refill test runs before the state step, so with advancement 100 it
     * reappears 50 calls after the call that emptied it.
     */
    public final void advanceBonuses(int advancement) {
        if (this.bonuses == null) {
            return;
        }
        for (int i = 0; i < this.bonuses.length; i++) {
            if (this.bonuses[i][2] != maxEnergy) {
                this.bonuses[i][2] += advancement;
                if (this.bonuses[i][2] > maxEnergy) {
                    this.bonuses[i][2] = maxEnergy;
                }
            }
            if (this.bonusStates[i] != 0) {
                this.bonusStates[i]++;
                if (this.bonusStates[i] > 5) {
                    this.bonuses[i][2] = 0;
                    this.bonusStates[i] = 0;
                }
            }
        }
    }

    /**
     * Advances every pickup that is not gone. States 0 to 4 cycle: 4 becomes 5, which % 5 turns to
     * 0. A collected pickup (6) becomes -1, so it stays in the collected state for exactly one
     * call.
     */
    public final void updatePickupStates() {
        if (this.pickupPositions == null) {
            return;
        }
        for (int i = 0; i < this.pickupPositions.length; i++) {
            if (this.pickupStates[i] != -1) {
                this.pickupStates[i]++;
                if (this.pickupStates[i] < 6) {
                    this.pickupStates[i] %= 5;
                } else {
                    this.pickupStates[i] = -1;
                }
            }
        }
    }

    /**
     * Returns the height step from the row holding track point idx to the next row up, searching
     * rows 0 to 17. Rows 18 and 19, and points not in view, give 0. Without bounce, row 0 gives 40
     * and row 3 gives 19.
     */
    public final int getSegmentSlope(int idx) {
        for (int i = 0; i < this.profile.length; i++) {
            if (i > this.profile.length - 3) {
                return 0;
            }
            if (wrapIndex(i + this.basePoint) == idx) {
                return -(this.profile[i][1] - this.profile[i + 1][1]);
            }
        }
        return 0;
    }

    /**
     * Mode 1 scenery: trees on either side of the road, placed by (row + basePoint) % 20 at two
     * distances from the edge, 100/350 and 400/350 of the row width (79 and 317 at width 278).
     * Residues 12 and 18 put a drawSignpost on one side. Residues without a case draw nothing.
     */
    private void drawTreeRow(int cx, int baseY, int row, Graphics graphics) {
        int w = segmentWidth(row);
        int[] offsets = new int[2];
        offsets[0] = segmentWidth(row) * 100 / viewDistance;
        offsets[1] = segmentWidth(row) * 400 / viewDistance;
        if ((row + this.basePoint) % 20 == 0) {
            drawTree(graphics, cx + (w >> 1) - this.game.getX() + offsets[0], baseY - this.profile[row][1], this.profile.length - row);
            return;
        }
        if ((row + this.basePoint) % 20 == 1) {
            drawTree(graphics, cx + (w >> 1) - this.game.getX() + offsets[0], baseY - this.profile[row][1], this.profile.length - row);
            drawTree(graphics, cx - (w >> 1) - this.game.getX() - offsets[0], baseY - this.profile[row][1], this.profile.length - row);
            return;
        }
        if ((row + this.basePoint) % 20 == 2) {
            drawTree(graphics, cx + (w >> 1) - this.game.getX() + offsets[1], baseY - this.profile[row][1], this.profile.length - row);
            drawTree(graphics, cx - (w >> 1) - this.game.getX() - offsets[1], baseY - this.profile[row][1], this.profile.length - row);
            return;
        }
        if ((row + this.basePoint) % 20 == 3) {
            drawTree(graphics, cx + (w >> 1) - this.game.getX() + offsets[0], baseY - this.profile[row][1], this.profile.length - row);
            drawTree(graphics, cx - (w >> 1) - this.game.getX() - offsets[0], baseY - this.profile[row][1], this.profile.length - row);
            return;
        }
        if ((row + this.basePoint) % 20 == 5) {
            drawTree(graphics, cx + (w >> 1) - this.game.getX() + offsets[0], baseY - this.profile[row][1], this.profile.length - row);
            drawTree(graphics, cx - (w >> 1) - this.game.getX() - offsets[0], baseY - this.profile[row][1], this.profile.length - row);
            return;
        }
        if ((row + this.basePoint) % 20 == 7) {
            drawTree(graphics, cx + (w >> 1) - this.game.getX() + offsets[1], baseY - this.profile[row][1], this.profile.length - row);
            drawTree(graphics, cx - (w >> 1) - this.game.getX() - offsets[1], baseY - this.profile[row][1], this.profile.length - row);
            return;
        }
        if ((row + this.basePoint) % 20 == 10) {
            drawTree(graphics, cx + (w >> 1) - this.game.getX() + offsets[0], baseY - this.profile[row][1], this.profile.length - row);
            drawTree(graphics, cx - (w >> 1) - this.game.getX() - offsets[0], baseY - this.profile[row][1], this.profile.length - row);
            return;
        }
        if ((row + this.basePoint) % 20 == 12) {
            drawSignpost(graphics, cx - (w >> 1) - this.game.getX() - offsets[0], baseY - this.profile[row][1], 10 + (this.profile.length - row) / 2,
                    40 + 2 * (this.profile.length - row));
            drawTree(graphics, cx + (w >> 1) - this.game.getX() + offsets[0], baseY - this.profile[row][1], this.profile.length - row);
            return;
        }
        if ((row + this.basePoint) % 20 == 13) {
            drawTree(graphics, cx + (w >> 1) - this.game.getX() + offsets[1], baseY - this.profile[row][1], this.profile.length - row);
            drawTree(graphics, cx - (w >> 1) - this.game.getX() - offsets[1], baseY - this.profile[row][1], this.profile.length - row);
            return;
        }
        if ((row + this.basePoint) % 20 == 15) {
            drawTree(graphics, cx + (w >> 1) - this.game.getX() + offsets[0], baseY - this.profile[row][1], this.profile.length - row);
            drawTree(graphics, cx - (w >> 1) - this.game.getX() - offsets[0], baseY - this.profile[row][1], this.profile.length - row);
            drawTree(graphics, cx + (w >> 1) - this.game.getX() + offsets[1], baseY - this.profile[row][1], this.profile.length - row);
            drawTree(graphics, cx - (w >> 1) - this.game.getX() - offsets[1], baseY - this.profile[row][1], this.profile.length - row);
            return;
        }
        if ((row + this.basePoint) % 20 == 16) {
            drawTree(graphics, cx + (w >> 1) - this.game.getX() + offsets[0], baseY - this.profile[row][1], this.profile.length - row);
            drawTree(graphics, cx - (w >> 1) - this.game.getX() - offsets[0], baseY - this.profile[row][1], this.profile.length - row);
            return;
        }
        if ((row + this.basePoint) % 20 == 17) {
            drawTree(graphics, cx + (w >> 1) - this.game.getX() + offsets[1], baseY - this.profile[row][1], this.profile.length - row);
            drawTree(graphics, cx - (w >> 1) - this.game.getX() - offsets[1], baseY - this.profile[row][1], this.profile.length - row);
            return;
        }
        if ((row + this.basePoint) % 20 == 18) {
            drawTree(graphics, cx - (w >> 1) - this.game.getX() - offsets[0], baseY - this.profile[row][1], this.profile.length - row);
            drawSignpost(graphics, cx + (w >> 1) - this.game.getX() + offsets[0], baseY - this.profile[row][1], 10 + (this.profile.length - row) / 2,
                    40 + 2 * (this.profile.length - row));
        }
    }

    /**
     * Mode 2 scenery: rocks drawn with bright true, plus trees, placed by (row + basePoint) % 20
     * at 110/350 and 100/350 of the row width from the edge. In the size expressions, - binds
     * before <<, so profile.length - row << 1 is (20 - row) * 2.
     */
    private void drawBushRow(int cx, int baseY, int row, Graphics graphics) {
        int w = segmentWidth(row);
        int[] offsets = new int[2];
        offsets[0] = segmentWidth(row) * 110 / viewDistance;
        offsets[1] = segmentWidth(row) * 100 / viewDistance;
        if ((row + this.basePoint) % 20 == 0) {
            drawRock(graphics, cx - (w >> 1) - this.game.getX() - offsets[0], baseY - this.profile[row][1], 25 + (this.profile.length - row << 1),
                    22 + (this.profile.length - row << 1), true);
            drawRock(graphics, cx - (w >> 1) - this.game.getX() - offsets[0] - 4, baseY - this.profile[row][1], 8 + (this.profile.length - row << 1),
                    4 + (this.profile.length - row << 1), true);
            drawTree(graphics, cx + (w >> 1) - this.game.getX() + offsets[1], baseY - this.profile[row][1], this.profile.length - row);
            return;
        }
        if ((row + this.basePoint) % 20 == 1) {
            drawTree(graphics, cx + (w >> 1) - this.game.getX() + offsets[1], baseY - this.profile[row][1], this.profile.length - row);
            drawTree(graphics, cx - (w >> 1) - this.game.getX() - offsets[1], baseY - this.profile[row][1], this.profile.length - row);
            return;
        }
        if ((row + this.basePoint) % 20 == 5) {
            drawRock(graphics, cx + (w >> 1) - this.game.getX() + offsets[0], baseY - this.profile[row][1], 18 + (this.profile.length - row << 1),
                    23 + (this.profile.length - row << 1), true);
            drawRock(graphics, cx + (w >> 1) - this.game.getX() + offsets[0] - 8, baseY - this.profile[row][1], 12 + (this.profile.length - row << 1),
                    10 + (this.profile.length - row << 1), true);
            drawTree(graphics, cx - (w >> 1) - this.game.getX() - offsets[1], baseY - this.profile[row][1], this.profile.length - row);
            return;
        }
        if ((row + this.basePoint) % 20 == 10) {
            drawRock(graphics, cx - (w >> 1) - this.game.getX() - offsets[0], baseY - this.profile[row][1], 22 + (this.profile.length - row << 1),
                    26 + (this.profile.length - row << 1), true);
            drawRock(graphics, cx - (w >> 1) - this.game.getX() - offsets[0] + 4, baseY - this.profile[row][1], 12 + (this.profile.length - row << 1),
                    15 + (this.profile.length - row << 1), true);
            drawRock(graphics, cx - (w >> 1) - this.game.getX() - offsets[0] - 4, baseY - this.profile[row][1], 8 + (this.profile.length - row << 1),
                    8 + (this.profile.length - row << 1), true);
            drawTree(graphics, cx + (w >> 1) - this.game.getX() + offsets[1], baseY - this.profile[row][1], this.profile.length - row);
            drawTree(graphics, cx + (w >> 1) - this.game.getX() + offsets[1], baseY - this.profile[row][1], this.profile.length - row);
            return;
        }
        if ((row + this.basePoint) % 20 == 13) {
            drawTree(graphics, cx - (w >> 1) - this.game.getX() - offsets[1], baseY - this.profile[row][1], this.profile.length - row);
            drawTree(graphics, cx + (w >> 1) - this.game.getX() + offsets[1], baseY - this.profile[row][1], this.profile.length - row);
            return;
        }
        if ((row + this.basePoint) % 20 == 17) {
            drawRock(graphics, cx + (w >> 1) - this.game.getX() + offsets[0], baseY - this.profile[row][1], 22 + (this.profile.length - row << 1),
                    26 + (this.profile.length - row << 1), true);
            drawRock(graphics, cx + (w >> 1) - this.game.getX() + offsets[0] + 4, baseY - this.profile[row][1], 12 + (this.profile.length - row << 1),
                    15 + (this.profile.length - row << 1), true);
            drawRock(graphics, cx + (w >> 1) - this.game.getX() + offsets[0] - 4, baseY - this.profile[row][1], 8 + (this.profile.length - row << 1),
                    8 + (this.profile.length - row << 1), true);
            drawTree(graphics, cx - (w >> 1) - this.game.getX() - offsets[1], baseY - this.profile[row][1], this.profile.length - row);
            drawTree(graphics, cx + (w >> 1) - this.game.getX() + offsets[1], baseY - this.profile[row][1], this.profile.length - row);
        }
    }

    /**
     * Mode 4 scenery: crosses and dark rocks placed by (row + basePoint) % 20, plus a
     * sceneryFrames[2] sprite every 55 points. That sprite appears on the right at residue 0 and
     * on the left at residue 23, at distances that follow animValues[2] and [3]. The direction
     * flags choose transform 0 or 2, with the opposite flag value for each of the two sprites.
     */
    private void drawSnowmanRow(int cx, int baseY, int row, Graphics graphics) {
        int w = segmentWidth(row);
        int[] offsets = new int[5];
        int cb = Screen.scaleIndex(row);
        offsets[0] = segmentWidth(row) * 300 / viewDistance;
        offsets[1] = segmentWidth(row) * 100 / viewDistance;
        offsets[2] = segmentWidth(row) * 200 / viewDistance;
        // The animated distances scale with the row width like the fixed ones: at width 278, a
        // value of 400 gives 317.
        offsets[3] = segmentWidth(row) * this.animValues[2] / viewDistance;
        offsets[4] = segmentWidth(row) * this.animValues[3] / viewDistance;
        if ((row + this.basePoint) % 20 == 0) {
            drawCross(graphics, cx + (w >> 1) - this.game.getX() + offsets[0], baseY - this.profile[row][1], this.profile.length - row);
            drawRock(graphics, cx + (w >> 1) - this.game.getX() + offsets[1], baseY - this.profile[row][1], 20 + (this.profile.length - row), 23 + (this.profile.length - row << 1),
                    false);
            drawRock(graphics, cx + (w >> 1) - this.game.getX() + offsets[1] - 8, baseY - this.profile[row][1], 12 + (this.profile.length - row),
                    10 + (this.profile.length - row << 1), false);
        } else if ((row + this.basePoint) % 20 == 1) {
            drawCross(graphics, cx - (w >> 1) - this.game.getX() - offsets[2], baseY - this.profile[row][1], this.profile.length - row);
            drawRock(graphics, cx + (w >> 1) - this.game.getX() + offsets[1], baseY - this.profile[row][1], 15 + (this.profile.length - row), 18 + (this.profile.length - row << 1),
                    false);
            drawRock(graphics, cx + (w >> 1) - this.game.getX() + offsets[1] - 8, baseY - this.profile[row][1], 12 + (this.profile.length - row),
                    10 + (this.profile.length - row << 1), false);
        } else if ((row + this.basePoint) % 20 == 5) {
            drawCross(graphics, cx + (w >> 1) - this.game.getX() + offsets[0], baseY - this.profile[row][1], this.profile.length - row);
            drawRock(graphics, cx - (w >> 1) - this.game.getX() - offsets[1], baseY - this.profile[row][1], 15 + (this.profile.length - row), 18 + (this.profile.length - row << 1),
                    false);
            drawRock(graphics, cx - (w >> 1) - this.game.getX() - offsets[1] - 8, baseY - this.profile[row][1], 12 + (this.profile.length - row),
                    10 + (this.profile.length - row << 1), false);
        } else if ((row + this.basePoint) % 20 == 10) {
            drawCross(graphics, cx + (w >> 1) - this.game.getX() + offsets[0], baseY - this.profile[row][1], this.profile.length - row);
            drawRock(graphics, cx - (w >> 1) - this.game.getX() - offsets[1], baseY - this.profile[row][1], 15 + (this.profile.length - row << 1),
                    18 + (this.profile.length - row << 1), false);
            drawRock(graphics, cx - (w >> 1) - this.game.getX() - offsets[1] - 8, baseY - this.profile[row][1], 12 + (this.profile.length - row << 1),
                    10 + (this.profile.length - row << 1), false);
        }
        if ((row + this.basePoint) % 55 == 0) {
            Screen.drawRegion(graphics, this.sprites, GameData.sceneryFrames[2][cb][0], GameData.sceneryFrames[2][cb][1], GameData.sceneryFrames[2][cb][2], GameData.sceneryFrames[2][cb][3],
                    cx + (w >> 1) - this.game.getX() + offsets[3] - (GameData.sceneryFrames[2][cb][2] >> 1), baseY - this.profile[row][1] - GameData.sceneryFrames[2][cb][3],
                    this.animValues[0] == 0 ? 0 : 2);
            return;
        }
        if ((row + this.basePoint) % 55 == 23) {
            Screen.drawRegion(graphics, this.sprites, GameData.sceneryFrames[2][cb][0], GameData.sceneryFrames[2][cb][1], GameData.sceneryFrames[2][cb][2], GameData.sceneryFrames[2][cb][3],
                    cx - (w >> 1) - this.game.getX() - offsets[4] - (GameData.sceneryFrames[2][cb][2] >> 1), baseY - this.profile[row][1] - GameData.sceneryFrames[2][cb][3],
                    this.animValues[1] == 1 ? 0 : 2);
        }
    }

    /**
     * Mode 5 scenery: one sceneryFrames[3] sprite per matching residue. At residues 1, 5 and 15 it
     * is right-aligned to the left of the road; at 10 it is drawn with transform 2 on the right.
     * Each is 100/350 of the row width from the edge.
     */
    private void drawFlagRow(int cx, int baseY, int row, Graphics graphics) {
        int w = segmentWidth(row);
        int[] offsets = new int[2];
        int cb = Screen.scaleIndex(row);
        offsets[0] = segmentWidth(row) * 100 / viewDistance;
        offsets[1] = segmentWidth(row) * 50 / viewDistance;
        if ((row + this.basePoint) % 20 == 1) {
            Screen.drawRegion(graphics, this.sprites, GameData.sceneryFrames[3][cb][0], GameData.sceneryFrames[3][cb][1], GameData.sceneryFrames[3][cb][2], GameData.sceneryFrames[3][cb][3],
                    cx - (w >> 1) - this.game.getX() - offsets[0] - GameData.sceneryFrames[3][cb][2], baseY - this.profile[row][1] - GameData.sceneryFrames[3][cb][3]);
        }
        if ((row + this.basePoint) % 20 == 5) {
            Screen.drawRegion(graphics, this.sprites, GameData.sceneryFrames[3][cb][0], GameData.sceneryFrames[3][cb][1], GameData.sceneryFrames[3][cb][2], GameData.sceneryFrames[3][cb][3],
                    cx - (w >> 1) - this.game.getX() - offsets[0] - GameData.sceneryFrames[3][cb][2], baseY - this.profile[row][1] - GameData.sceneryFrames[3][cb][3]);
        }
        if ((row + this.basePoint) % 20 == 15) {
            Screen.drawRegion(graphics, this.sprites, GameData.sceneryFrames[3][cb][0], GameData.sceneryFrames[3][cb][1], GameData.sceneryFrames[3][cb][2], GameData.sceneryFrames[3][cb][3],
                    cx - (w >> 1) - this.game.getX() - offsets[0] - GameData.sceneryFrames[3][cb][2], baseY - this.profile[row][1] - GameData.sceneryFrames[3][cb][3]);
        }
        if ((row + this.basePoint) % 20 == 10) {
            Screen.drawRegion(graphics, this.sprites, GameData.sceneryFrames[3][cb][0], GameData.sceneryFrames[3][cb][1], GameData.sceneryFrames[3][cb][2], GameData.sceneryFrames[3][cb][3],
                    cx + (w >> 1) - this.game.getX() + offsets[0], baseY - this.profile[row][1] - GameData.sceneryFrames[3][cb][3], 2);
        }
    }

    /**
     * x is the right edge of the front face, since left = x - w, and floors stack upward from y.
     * Each floor is a ledge h/4 tall and a wall h tall, each with a side face slanting up to x +
     * w/2. A final ledge and a pitched roof top the stack. Example: 2 floors, h 20, y 200 give
     * ledges from 195 and 170, walls from 175 and 150, a roof ledge from 145 and a roof peak at
     * 132.
     */
    private static void drawBuilding(Graphics graphics, int x, int y, int floors, int w, int h) {
        int left = x - w;
        int top = y;
        for (int floor = 0; floor < floors; floor++) {
            int base = top - (h >> 2);
            graphics.setColor(13271698);
            graphics.fillRect(left, base, w, h >> 2);
            Screen.fillTriangle(graphics, left + w, base, left + w * 3 / 2, base - (h >> 1), left + w, base + (h >> 2), 10189684);
            Screen.fillTriangle(graphics, left + w, base + (h >> 2), left + w * 3 / 2, base - (h >> 1), left + w * 3 / 2,
                    base - (h >> 1) + (h >> 2), 10189684);
            top = base - h;
            graphics.setColor(10154993);
            graphics.fillRect(left, top, w, h);
            Screen.fillTriangle(graphics, left + w, top, left + w * 3 / 2, top - (h >> 1), left + w, top + h, 7913148);
            Screen.fillTriangle(graphics, left + w, top + h, left + w * 3 / 2, top - (h >> 1), left + w * 3 / 2, top - (h >> 1) + h,
                    7913148);
            Screen.fillTriangle(graphics, left + w * 7 / 6, top + (h >> 2), left + w * 17 / 12, top, left + w * 7 / 6, top + h * 3 / 4,
                    15897637);
            Screen.fillTriangle(graphics, left + w * 17 / 12, top, left + w * 7 / 6, top + h * 3 / 4, left + w * 17 / 12, top + (h >> 1),
                    15897637);
            graphics.setColor(16639854);
            graphics.fillRect(left + w / 10, top + h / 3, w / 3, h / 3);
            graphics.fillRect(left + w / 5 + w / 3, top + h / 3, w / 3, h / 3);
        }
        int roofBase = top - (h >> 2);
        graphics.setColor(13271698);
        graphics.fillRect(left, roofBase, w, h >> 2);
        Screen.fillTriangle(graphics, left + w, roofBase, left + w * 3 / 2, roofBase - (h >> 1), left + w, roofBase + (h >> 2), 10189684);
        Screen.fillTriangle(graphics, left + w, roofBase + (h >> 2), left + w * 3 / 2, roofBase - (h >> 1), left + w * 3 / 2,
                roofBase - (h >> 1) + (h >> 2), 10189684);
        Screen.fillTriangle(graphics, left + (w << 1) / 3, roofBase - (h << 1) / 3, left, roofBase, left + w, roofBase, 4951993);
        Screen.fillTriangle(graphics, left + (w << 1) / 3, roofBase - (h << 1) / 3, left + w, roofBase, left + w * 5 / 4,
                roofBase - (h << 1) / 3 - (h >> 2), 3367809);
        Screen.fillTriangle(graphics, left + w, roofBase, left + w * 5 / 4, roofBase - (h << 1) / 3 - (h >> 2), left + w * 3 / 2, roofBase - (h >> 1),
                3367809);
    }

    /**
     * Anchored on the ground at (x, y). It draws a rounded base w wide and w/2 tall centred on y,
     * a post 2 * (w/5) wide rising 3/4 + 1/15 of h, a bar at 3/4 h, and two plates w/4 by h/4
     * whose tops are h above y. Arc sizes and the bar height are clamped to at least 1, so small
     * sizes still draw.
     */
    private static void drawSignpost(Graphics graphics, int x, int y, int w, int h) {
        int poleX = x - w / 5;
        int poleY = y - h * 3 / 4 - h / 15;
        graphics.setColor(6513245);
        graphics.fillRoundRect(x - (w >> 1), y - (w >> 2), w, w >> 1, w, w >> 1);
        graphics.setColor(2983312);
        graphics.fillRect(poleX, poleY, w / 5 << 1, h * 3 / 4 + h / 15);
        graphics.fillRect(x - (w >> 1) + w / 8, y - h * 3 / 4, w * 3 / 4, h / 40 > 1 ? h / 40 : 1);
        int signX = x - (w >> 1);
        int signY = y - h;
        graphics.setColor(16777215);
        graphics.fillRoundRect(signX, signY, w >> 2, h >> 2, w >> 3 > 1 ? w >> 3 : 1, w >> 3 > 1 ? w >> 3 : 1);
        graphics.fillRoundRect(x + (w >> 2), signY, w >> 2, h >> 2, w >> 3 > 1 ? w >> 3 : 1,
                w >> 3 > 1 ? w >> 3 : 1);
    }

    /**
     * Scales figureTemplate by size / 20. It then draws a rounded shadow at the base, ten
     * triangles over vertices 0 to 9, a rectangle from vertex 7 to 11 and two triangles to vertex
     * 12. The scaled values are bytes: -73 * size / 20 stays in range up to size 35, and callers
     * pass 20 - row, which is 1 to 19.
     */
    private void drawTree(Graphics graphics, int x, int y, int size) {
        for (int fr = 0; fr < this.figureScaled.length; fr++) {
            for (int fc = 0; fc < 2; fc++) {
                this.figureScaled[fr][fc] = (byte) (this.figureTemplate[fr][fc] * size / 20);
            }
        }
        graphics.setColor(9408139);
        graphics.fillRoundRect(x + this.figureScaled[4][0], y - (this.figureScaled[10][1] - this.figureScaled[8][1]) / 2, this.figureScaled[6][0] - this.figureScaled[4][0], this.figureScaled[10][1] - this.figureScaled[7][1], this.figureScaled[6][0] - this.figureScaled[4][0], this.figureScaled[10][1] - this.figureScaled[7][1]);
        Screen.fillTriangle(graphics, x + this.figureScaled[0][0], y + this.figureScaled[0][1], x + this.figureScaled[1][0], y + this.figureScaled[1][1], x + this.figureScaled[2][0], y + this.figureScaled[2][1], 4123282);
        Screen.fillTriangle(graphics, x + this.figureScaled[0][0], y + this.figureScaled[0][1], x + this.figureScaled[2][0], y + this.figureScaled[2][1], x + this.figureScaled[3][0], y + this.figureScaled[3][1], 3853441);
        Screen.fillTriangle(graphics, x + this.figureScaled[1][0], y + this.figureScaled[1][1], x + this.figureScaled[2][0], y + this.figureScaled[2][1], x + this.figureScaled[4][0], y + this.figureScaled[4][1], 3853441);
        Screen.fillTriangle(graphics, x + this.figureScaled[2][0], y + this.figureScaled[2][1], x + this.figureScaled[4][0], y + this.figureScaled[4][1], x + this.figureScaled[5][0], y + this.figureScaled[5][1], 3853441);
        Screen.fillTriangle(graphics, x + this.figureScaled[2][0], y + this.figureScaled[2][1], x + this.figureScaled[3][0], y + this.figureScaled[3][1], x + this.figureScaled[5][0], y + this.figureScaled[5][1], 2854228);
        Screen.fillTriangle(graphics, x + this.figureScaled[3][0], y + this.figureScaled[3][1], x + this.figureScaled[5][0], y + this.figureScaled[5][1], x + this.figureScaled[6][0], y + this.figureScaled[6][1], 2854228);
        Screen.fillTriangle(graphics, x + this.figureScaled[4][0], y + this.figureScaled[4][1], x + this.figureScaled[5][0], y + this.figureScaled[5][1], x + this.figureScaled[7][0], y + this.figureScaled[7][1], 555325);
        Screen.fillTriangle(graphics, x + this.figureScaled[5][0], y + this.figureScaled[5][1], x + this.figureScaled[7][0], y + this.figureScaled[7][1], x + this.figureScaled[8][0], y + this.figureScaled[8][1], 555325);
        Screen.fillTriangle(graphics, x + this.figureScaled[5][0], y + this.figureScaled[5][1], x + this.figureScaled[6][0], y + this.figureScaled[6][1], x + this.figureScaled[8][0], y + this.figureScaled[8][1], 5004589);
        Screen.fillTriangle(graphics, x + this.figureScaled[6][0], y + this.figureScaled[6][1], x + this.figureScaled[8][0], y + this.figureScaled[8][1], x + this.figureScaled[9][0], y + this.figureScaled[9][1], 5004589);
        graphics.setColor(9200184);
        graphics.fillRect(x + this.figureScaled[7][0], y + this.figureScaled[7][1], this.figureScaled[8][0] - this.figureScaled[7][0], this.figureScaled[11][1] - this.figureScaled[7][1]);
        Screen.fillTriangle(graphics, x + this.figureScaled[8][0], y + this.figureScaled[8][1], x + this.figureScaled[9][0], y + this.figureScaled[9][1], x + this.figureScaled[11][0], y + this.figureScaled[11][1], 8081961);
        Screen.fillTriangle(graphics, x + this.figureScaled[9][0], y + this.figureScaled[9][1], x + this.figureScaled[11][0], y + this.figureScaled[11][1], x + this.figureScaled[12][0], y + this.figureScaled[12][1], 8081961);
    }

    /**
     * Nine triangles filling a shape w wide and h tall. The apex is at (cx + w/16, scrH - h), the
     * shoulders are at 7/9 and 2/3 of the height, and the base lies on scrH between cx - w/6 and
     * cx + w/8.
     */
    private static void drawIceRock(Graphics g, int cx, int scrH, int w, int h) {
        Screen.fillTriangle(g, cx + (w >> 4), scrH - h, cx - (w >> 1), scrH - h * 7 / 9, cx - w / 6, scrH - h * 6 / 9, 15269887);
        Screen.fillTriangle(g, cx + (w >> 4), scrH - h, cx - w / 6, scrH - h * 6 / 9, cx + w / 6, scrH - h * 6 / 9, 13627647);
        Screen.fillTriangle(g, cx + (w >> 4), scrH - h, cx + w / 6, scrH - h * 6 / 9, cx + (w >> 1), scrH - h * 7 / 9, 9429247);
        Screen.fillTriangle(g, cx - (w >> 1), scrH - h * 7 / 9, cx - w / 6, scrH - h * 6 / 9, cx - w / 3, scrH - h / 9, 13627647);
        Screen.fillTriangle(g, cx - w / 6, scrH - h * 6 / 9, cx - w / 3, scrH - h / 9, cx - w / 6, scrH, 13627647);
        Screen.fillTriangle(g, cx - w / 6, scrH - h * 6 / 9, cx + w / 6, scrH - h * 6 / 9, cx - w / 6, scrH, 9429247);
        Screen.fillTriangle(g, cx + w / 6, scrH - h * 6 / 9, cx - w / 6, scrH, cx + w / 8, scrH, 9429247);
        Screen.fillTriangle(g, cx + w / 6, scrH - h * 6 / 9, cx + (w >> 1), scrH - h * 7 / 9, cx + w / 8, scrH, 5292272);
        Screen.fillTriangle(g, cx + (w >> 1), scrH - h * 7 / 9, cx + w / 8, scrH, cx + w / 3, scrH - h / 9, 5292272);
    }

    /**
     * Five triangles filling a shape w wide and h tall, standing on scrH around cx. bright selects
     * one of two colour sets; the geometry is the same for both.
     */
    private static void drawRock(Graphics g, int cx, int scrH, int w, int h, boolean bright) {
        if (bright) {
            Screen.fillTriangle(g, cx - (w >> 2), scrH - h, cx, scrH - h * 3 / 4, cx + (w >> 2), scrH - h * 7 / 8, 15909273);
            Screen.fillTriangle(g, cx - (w >> 2), scrH - h, cx, scrH - h * 3 / 4, cx - (w >> 1), scrH - (h >> 3), 12962425);
            Screen.fillTriangle(g, cx, scrH - h * 3 / 4, cx - (w >> 1), scrH - (h >> 3), cx + (w >> 3), scrH, 12962425);
            Screen.fillTriangle(g, cx, scrH - h * 3 / 4, cx + (w >> 2), scrH - h * 7 / 8, cx + (w >> 3), scrH, 11580531);
            Screen.fillTriangle(g, cx + (w >> 2), scrH - h * 7 / 8, cx + (w >> 3), scrH, cx + (w >> 1), scrH - (h >> 2), 11580531);
            return;
        }
        Screen.fillTriangle(g, cx - (w >> 2), scrH - h, cx, scrH - h * 3 / 4, cx + (w >> 2), scrH - h * 7 / 8, 5910668);
        Screen.fillTriangle(g, cx - (w >> 2), scrH - h, cx, scrH - h * 3 / 4, cx - (w >> 1), scrH - (h >> 3), 3481150);
        Screen.fillTriangle(g, cx, scrH - h * 3 / 4, cx - (w >> 1), scrH - (h >> 3), cx + (w >> 3), scrH, 3481150);
        Screen.fillTriangle(g, cx, scrH - h * 3 / 4, cx + (w >> 2), scrH - h * 7 / 8, cx + (w >> 3), scrH, 1512774);
        Screen.fillTriangle(g, cx + (w >> 2), scrH - h * 7 / 8, cx + (w >> 3), scrH, cx + (w >> 1), scrH - (h >> 2), 1512774);
    }

    /**
     * Scales crossTemplate by size / 20 into bytes; 59 * size / 20 stays in range up to size 43,
     * and callers pass at most 19. It draws a rounded shadow, a copy of both quads shifted right
     * and up by sk, side faces joining that copy to the front, and the front quads last so they
     * cover the rest.
     */
    private void drawCross(Graphics graphics, int x, int y, int size) {
        for (int r = 0; r < this.crossTemplate.length; r++) {
            for (int c = 0; c < 2; c++) {
                this.crossScaled[r][c] = (byte) (this.crossTemplate[r][c] * size / 20);
            }
        }
        graphics.setColor(1777466);
        graphics.fillRoundRect(x + this.crossScaled[4][0], y - (this.crossScaled[2][1] - this.crossScaled[0][1] >> 2), -this.crossScaled[4][0] << 1, this.crossScaled[2][1] - this.crossScaled[0][1] >> 2, -this.crossScaled[4][0] << 1, this.crossScaled[2][1] - this.crossScaled[0][1] >> 2);
        // sk is size / 5 with truncation, so size 10 gives 2 and sizes below 5 give 0, which
        // leaves no visible depth.
        int sk = size * 4 / 20;
        graphics.setColor(3481150);
        Screen.fillTriangle(graphics, x + this.crossScaled[0][0] + sk, y + this.crossScaled[0][1] - sk, x + this.crossScaled[1][0] + sk, y + this.crossScaled[1][1] - sk, x + this.crossScaled[2][0] + sk, y + this.crossScaled[2][1] - sk, 3481150);
        Screen.fillTriangle(graphics, x + this.crossScaled[1][0] + sk, y + this.crossScaled[1][1] - sk, x + this.crossScaled[2][0] + sk, y + this.crossScaled[2][1] - sk, x + this.crossScaled[3][0] + sk, y + this.crossScaled[3][1] - sk, 3481150);
        Screen.fillTriangle(graphics, x + this.crossScaled[4][0] + sk, y + this.crossScaled[4][1] - sk, x + this.crossScaled[5][0] + sk, y + this.crossScaled[5][1] - sk, x + this.crossScaled[6][0] + sk, y + this.crossScaled[6][1] - sk, 3481150);
        Screen.fillTriangle(graphics, x + this.crossScaled[5][0] + sk, y + this.crossScaled[5][1] - sk, x + this.crossScaled[6][0] + sk, y + this.crossScaled[6][1] - sk, x + this.crossScaled[7][0] + sk, y + this.crossScaled[7][1] - sk, 3481150);
        graphics.setColor(5910668);
        Screen.fillTriangle(graphics, x + this.crossScaled[0][0], y + this.crossScaled[0][1], x + this.crossScaled[1][0], y + this.crossScaled[1][1], x + this.crossScaled[0][0] + sk, y + this.crossScaled[0][1] - sk, 5910668);
        Screen.fillTriangle(graphics, x + this.crossScaled[1][0], y + this.crossScaled[1][1], x + this.crossScaled[0][0] + sk, y + this.crossScaled[0][1] - sk, x + this.crossScaled[1][0] + sk, y + this.crossScaled[1][1] - sk, 5910668);
        Screen.fillTriangle(graphics, x + this.crossScaled[4][0], y + this.crossScaled[4][1], x + this.crossScaled[5][0], y + this.crossScaled[5][1], x + this.crossScaled[4][0] + sk, y + this.crossScaled[4][1] - sk, 5910668);
        Screen.fillTriangle(graphics, x + this.crossScaled[5][0], y + this.crossScaled[5][1], x + this.crossScaled[4][0] + sk, y + this.crossScaled[4][1] - sk, x + this.crossScaled[5][0] + sk, y + this.crossScaled[5][1] - sk, 5910668);
        Screen.fillTriangle(graphics, x + this.crossScaled[5][0], y + this.crossScaled[5][1], x + this.crossScaled[7][0], y + this.crossScaled[7][1], x + this.crossScaled[5][0] + sk, y + this.crossScaled[5][1] - sk, 5910668);
        Screen.fillTriangle(graphics, x + this.crossScaled[7][0], y + this.crossScaled[7][1], x + this.crossScaled[5][0] + sk, y + this.crossScaled[5][1] - sk, x + this.crossScaled[7][0] + sk, y + this.crossScaled[7][1] - sk, 5910668);
        graphics.setColor(985143);
        Screen.fillTriangle(graphics, x + this.crossScaled[0][0], y + this.crossScaled[0][1], x + this.crossScaled[1][0], y + this.crossScaled[1][1], x + this.crossScaled[2][0], y + this.crossScaled[2][1], 985143);
        Screen.fillTriangle(graphics, x + this.crossScaled[1][0], y + this.crossScaled[1][1], x + this.crossScaled[2][0], y + this.crossScaled[2][1], x + this.crossScaled[3][0], y + this.crossScaled[3][1], 985143);
        Screen.fillTriangle(graphics, x + this.crossScaled[4][0], y + this.crossScaled[4][1], x + this.crossScaled[5][0], y + this.crossScaled[5][1], x + this.crossScaled[6][0], y + this.crossScaled[6][1], 985143);
        Screen.fillTriangle(graphics, x + this.crossScaled[5][0], y + this.crossScaled[5][1], x + this.crossScaled[6][0], y + this.crossScaled[6][1], x + this.crossScaled[7][0], y + this.crossScaled[7][1], 985143);
    }
}
