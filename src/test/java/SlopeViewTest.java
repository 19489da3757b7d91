import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class SlopeViewTest {
    private static SkiMIDlet midlet;
    /**
     * Per mode: the ground stripes, curbs and road (palette 0..4), then colours only its scenery
     * draws: 0 buildings, trees, signposts and the sky sprites; 1 trees; 2 rocks; 3 ice rocks and
     * sprites; 4 crosses, rocks and the sliding sprites; 5 flags. 13122620 is the sprite sheet.
     */
    private static final int[][] COLORS = {
            {16448654, 11916429, 16711680, 16777215, 12763842, 10154993, 4123282, 6513245, 13122620},
            {13035094, 7332019, 16711680, 65535, 14797949, 4123282},
            {13035094, 15985097, 3716425, 8571548, 14797949, 15909273},
            {12908539, 16777215, 16777215, 5753081, 13627647, 15269887, 13122620},
            {2633568, 3487582, 8126464, 8158332, 6513792, 985143, 5910668, 13122620},
            {16316576, 16304216, 16777215, 13987596, 14605973, 13122620}};

    @BeforeClass
    public static void start() throws Exception {
        midlet = Emulator.start();
    }

    /**
     * Course i is mode i on map i: renderTrack draws the backdrops, the road rows and the mode's
     * scenery into the 240x320 screen.
     */
    @Test
    public void eachCourseDrawsItsBackdropsRoadAndScenery() {
        for (int course = 0; course < 6; course++) {
            int[] rgb = view(course, 9);
            assertTrue(Emulator.has(rgb, 10276863));
            assertTrue(Emulator.has(rgb, 7900330));
            assertTrue(Emulator.has(rgb, 15462650));
            for (int i = 0; i < COLORS[course].length; i++) {
                assertTrue("course " + course + " colour " + i, Emulator.has(rgb, COLORS[course][i]));
            }
        }
    }

    /**
     * Inside a tunnel the road takes the tunnel colour, lamps hang from the roof and the scenery stays
     * away; a map without a tunnel there keeps its open road.
     */
    @Test
    public void tunnelsReplaceRoadAndScenery() {
        int[] rgb = view(1, 420);
        assertTrue(Emulator.has(rgb, 11706979));
        assertTrue(Emulator.has(rgb, 16773971));
        assertFalse(Emulator.has(rgb, 14797949));
        assertFalse(Emulator.has(rgb, 4123282));
        assertFalse(Emulator.has(view(0, 420), 8816262));
    }

    /**
     * What renderTrack draws of a new course with the skier at trackIndex.
     */
    private static int[] view(int course, int trackIndex) {
        Screen screen = new Screen(midlet, course);
        screen.car.trackIndex = trackIndex;
        screen.slope.updateTrack();
        return Emulator.render(screen.slope, false);
    }
}
