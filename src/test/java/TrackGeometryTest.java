/*
 * Checks SkiSlope track geometry on all six maps and its fixed-point sine and cosine, using one
 * emulator-started MIDlet shared by the class. Each map's slope comes from a newly built Screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class TrackGeometryTest {
    /**
     * Set once in start before any test runs, so every test reuses the same running MIDlet.
     */
    private static SkiMIDlet midlet;

    @BeforeClass
    public static void start() throws Exception {
        midlet = Emulator.start();
    }

    /**
     * On every real map: indices wrap over the lap, headings change smoothly along the loop, both
     * bends occur, the first view faces along the track, and the row geometry follows the profile.
     */
    @Test
    public void geometryWorksOnEveryMap() {
        for (int map = 0; map < 6; map++) {
            SkiSlope slope = new Screen(midlet, map).slope;
            int count = slope.getPointCount();
            assertTrue(count >= 800 && count <= 1300);
            // Negative and past-the-end indices fold into the lap; with 1000 points, -3 gives 997
            // and 1005 gives 5.
            assertEquals(count - 3, slope.wrapIndex(-3));
            assertEquals(5, slope.wrapIndex(count + 5));
            assertEquals(slope.getTargetAngle(), slope.angle);
            boolean left = false;
            boolean right = false;
            for (int i = 0; i < count; i++) {
                // The absolute difference modulo 360 turns a crossing from 359 to 1 into 358,
                // which the >= 345 bound accepts as a small step.
                int step = Screen.abs(slope.headingAt(i + 1) - slope.headingAt(i)) % 360;
                assertTrue("map " + map + " point " + i, step <= 15 || step >= 345);
                left |= slope.turnDirection(i, 0) == 1;
                right |= slope.turnDirection(i, 0) == 2;
            }
            assertTrue(left && right);
            assertEquals(40, slope.getSegmentSlope(slope.basePoint));
            assertEquals(0, slope.getSegmentSlope(slope.wrapIndex(slope.basePoint + 18)));
            assertEquals(SkiSlope.viewDistance, slope.segmentWidth(0));
            assertEquals(278, slope.segmentWidth(1));
        }
    }

    @Test
    public void sinAndCosFollowTheQuadrants() {
        // The scale puts sin(90) at 65536, so -32767 for both -30 and 330 is about minus one half.
        assertEquals(65536, SkiSlope.sin(90));
        assertEquals(-22414, SkiSlope.sin(200));
        assertEquals(-32767, SkiSlope.sin(-30));
        assertEquals(-32767, SkiSlope.sin(330));
        assertEquals(65536, SkiSlope.cos(0));
        assertEquals(-65536, SkiSlope.cos(180));
        assertEquals(32767, SkiSlope.cos(300));
        assertEquals(SkiSlope.sin(30), SkiSlope.cos(-60));
    }
}
