import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Races driven through the real Screen and Car, one update at a time, with keys given to the
 * Canvas as the host gives them.
 */
public class RaceTest {
    private static SkiMIDlet midlet;

    @BeforeClass
    public static void start() throws Exception {
        midlet = Emulator.start();
    }

    private static void press(Screen screen, int action) {
        screen.keyPressed(screen.getKeyCode(action));
    }

    /**
     * Holds LEFT (-1) or RIGHT (1) for seven steps, which moves the skier 84 that way: from the
     * centre, within reach of the outer lane at -87 or 87.
     */
    private static void moveToLane(Screen screen, int lane) {
        press(screen, lane < 0 ? Canvas.LEFT : Canvas.RIGHT);
        for (int i = 0; i < 7; i++) {
            screen.car.update();
        }
        screen.keyReleased(screen.getKeyCode(lane < 0 ? Canvas.LEFT : Canvas.RIGHT));
    }

    /**
     * From the centre of the start, moves the skier to lane -1, 0 or 1, puts it two points before
     * the first obstacle row at the fast limit, and updates once.
     */
    private static void passFirstObstacle(Screen screen, int lane) {
        screen.car.reset();
        if (lane != 0) {
            moveToLane(screen, lane);
        }
        screen.car.trackIndex = screen.slope.getPointCount() / 13 - 2;
        screen.car.speed = Car.FAST;
        screen.update();
    }

    /**
     * Updates until the lap counter reaches lap; returns the number of updates.
     */
    private static int raceTo(Screen screen, int lap) {
        int updates = 0;
        while (screen.lap < lap) {
            screen.update();
            updates++;
        }
        return updates;
    }

    @Test
    public void fireStartsAndTheKeysSteerWithinTheRoad() {
        Screen screen = new Screen(midlet, 0);
        screen.update();
        assertEquals(0, screen.car.trackIndex);
        press(screen, Canvas.FIRE);
        assertEquals(1, screen.lap);
        for (int i = 0; i < 9; i++) {
            press(screen, Canvas.UP);
        }
        assertEquals(Car.FAST, screen.car.speed);
        press(screen, Canvas.DOWN);
        assertEquals(Car.FAST - 1, screen.car.speed);
        press(screen, Canvas.RIGHT);
        screen.update();
        assertEquals(12, screen.car.getX());
        assertEquals(3, screen.car.scrollOffset);
        for (int i = 0; i < 30; i++) {
            screen.update();
        }
        assertEquals(SkiSlope.halfViewDistance(), screen.car.getX());
        assertEquals(SkiSlope.halfViewDistance() >> 2, screen.car.scrollOffset);
        screen.keyReleased(screen.getKeyCode(Canvas.RIGHT));
        press(screen, Canvas.LEFT);
        for (int i = 0; i < 40; i++) {
            screen.update();
        }
        assertEquals(-SkiSlope.halfViewDistance(), screen.car.getX());
        assertTrue(screen.car.trackIndex > 31);
    }

    @Test
    public void theViewTurnsTowardsTheTrackHeading() {
        Screen screen = new Screen(midlet, 3);
        int target = screen.slope.getTargetAngle();
        screen.slope.angle = target + 10;
        screen.update();
        assertEquals(target + 7, screen.slope.angle);
        screen.update();
        screen.update();
        screen.update();
        assertEquals(target, screen.slope.angle);
        screen.slope.angle = target + 350;
        screen.update();
        assertEquals(target - 7, screen.slope.angle);
    }

    /**
     * Each of the 12 obstacle rows blocks one or two lanes, never three; passing one in a blocked
     * lane knocks the skier to the slow limit and bounces the view, an open lane lets it pass.
     */
    @Test
    public void obstaclesKnockTheSkierBackAndBounceTheView() {
        Screen screen = new Screen(midlet, 0);
        int spacing = screen.slope.getPointCount() / 13;
        for (int row = 1; row <= 12; row++) {
            int blocked = 0;
            for (int lane = -1; lane <= 1; lane++) {
                blocked += screen.slope.hitsObstacle(row * spacing, lane * 87, 30) ? 1 : 0;
            }
            assertTrue(blocked == 1 || blocked == 2);
        }
        int openLane = !screen.slope.hitsObstacle(spacing, 87, 30) ? 1 : !screen.slope.hitsObstacle(spacing, 0, 30) ? 0 : -1;
        int blockedLane = screen.slope.hitsObstacle(spacing, -87, 30) ? -1 : screen.slope.hitsObstacle(spacing, 0, 30) ? 0 : 1;
        screen.car.trackIndex = spacing - 10;
        screen.slope.updateTrack();
        assertTrue(Emulator.has(Emulator.render(screen.slope, false), 5634041));

        press(screen, Canvas.FIRE);
        passFirstObstacle(screen, openLane);
        assertEquals(Car.FAST, screen.car.speed);
        assertEquals(0, screen.car.getBounce());
        passFirstObstacle(screen, blockedLane);
        assertEquals(Car.SLOW, screen.car.speed);
        assertEquals(12, screen.car.getBounce());
        assertEquals(-12, screen.slope.profile[0][1]);
        for (int i = 0; i < 10; i++) {
            screen.update();
        }
        assertEquals(0, screen.car.getBounce());
        assertEquals(0, screen.slope.profile[0][1]);
    }

    /**
     * A race in each lane at the slow limit: together they take all 100 pickups, all on lap 1,
     * and the pickups show on lap 1 only. A replay brings the taken ones back.
     */
    @Test
    public void pickupsCountAndShowOnTheFirstLapOnly() {
        Screen screen = new Screen(midlet, 1);
        int total = 0;
        for (int lane = -1; lane <= 1; lane++) {
            press(screen, Canvas.FIRE);
            if (lane != 0) {
                moveToLane(screen, lane);
            }
            raceTo(screen, 2);
            int firstLap = screen.pickups;
            raceTo(screen, 3);
            assertEquals(firstLap, screen.pickups);
            total += firstLap;
        }
        assertEquals(100, total);
        press(screen, Canvas.FIRE);
        for (int shown = 10; !Emulator.has(Emulator.paint(screen), 16768000) && shown < 1000; shown += 10) {
            screen.car.trackIndex = shown;
            screen.slope.updateTrack();
        }
        assertTrue(Emulator.has(Emulator.paint(screen), 16768000));
        screen.lap = 2;
        assertFalse(Emulator.has(Emulator.paint(screen), 16768000));
    }

    /**
     * The ten markers sit in the centre lane: none is cleared from an outer lane, all ten from the
     * centre, and a cleared marker is no longer drawn.
     */
    @Test
    public void markersClearInTheCentreLane() {
        Screen screen = new Screen(midlet, 2);
        int first = screen.slope.getPointCount() * 100 / 12 / 100;
        screen.car.trackIndex = first - 5;
        screen.slope.updateTrack();
        assertTrue(Emulator.has(Emulator.paint(screen), 16747520));
        screen.car.trackIndex = 0;
        press(screen, Canvas.FIRE);
        moveToLane(screen, 1);
        raceTo(screen, 2);
        assertEquals(0, screen.markers);
        screen.car.reset();
        raceTo(screen, 3);
        assertEquals(10, screen.markers);
        screen.car.trackIndex = first - 5;
        screen.slope.updateTrack();
        assertFalse(Emulator.has(Emulator.paint(screen), 16747520));
    }

    /**
     * Each bonus takes a second off the race clock; none is taken in the second after another,
     * and a taken bonus comes back once its collection frames and refill have run.
     */
    @Test
    public void bonusesTakeASecondOffAndComeBack() {
        Screen screen = new Screen(midlet, 4);
        int spacing = screen.slope.getPointCount() / 11;
        screen.car.trackIndex = spacing - 5;
        screen.slope.updateTrack();
        assertTrue(Emulator.has(Emulator.paint(screen), 2672720));
        screen.car.trackIndex = 0;
        press(screen, Canvas.FIRE);
        int updates = raceTo(screen, 2);
        assertEquals(updates * 50 - 10000, screen.raceTime);

        Screen quick = new Screen(midlet, 4);
        press(quick, Canvas.FIRE);
        quick.car.trackIndex = spacing - 1;
        quick.raceTime = 5000;
        quick.update();
        assertEquals(4050, quick.raceTime);
        quick.car.trackIndex = 2 * spacing - 1;
        quick.update();
        assertEquals(4100, quick.raceTime);
        for (int i = 0; i < 10; i++) {
            quick.update();
        }
        quick.car.trackIndex = spacing - 1;
        int time = quick.raceTime;
        quick.update();
        assertEquals(time + 50, quick.raceTime);
        for (int i = 0; i < 50; i++) {
            quick.update();
        }
        quick.car.trackIndex = spacing - 1;
        time = quick.raceTime;
        quick.update();
        assertEquals(time + 50 - 1000, quick.raceTime);
    }

    /**
     * The map image at (10, 35), the start dot blinking from update to update, and the skier's
     * dot, in the end colour on the last lap.
     */
    @Test
    public void minimapShowsTheStartAndTheSkier() {
        Screen screen = new Screen(midlet, 2);
        screen.car.trackIndex = 300;
        screen.update();
        int[] first = Emulator.paint(screen);
        screen.update();
        int[] second = Emulator.paint(screen);
        assertEquals(16448250, first[89 * 240 + 64]);
        assertTrue(Emulator.has(first, 16711680) != Emulator.has(second, 16711680));
        assertTrue(Emulator.has(first, 35583));
        screen.lap = 2;
        int[] last = Emulator.paint(screen);
        assertTrue(Emulator.has(last, 16747008));
        assertFalse(Emulator.has(last, 35583));
    }

    /**
     * Two laps counted on the point count; the finish and its banner on the last lap only; after
     * it the skier stops and the clock with it, and FIRE replays with markers and pickups back.
     */
    @Test
    public void twoLapsThenTheFinishAndAReplay() {
        Screen screen = new Screen(midlet, 5);
        int count = screen.slope.getPointCount();
        press(screen, Canvas.FIRE);
        int updates = raceTo(screen, 2);
        assertTrue(updates >= count - 1 && updates <= count);
        assertEquals(0, screen.car.trackIndex);
        int pickups = screen.pickups;
        screen.car.trackIndex = count - 12;
        screen.update();
        int[] rgb = Emulator.paint(screen);
        assertTrue(Emulator.has(rgb, 13488828));
        assertTrue(Emulator.has(rgb, 8291196));
        screen.lap = 1;
        rgb = Emulator.paint(screen);
        assertFalse(Emulator.has(rgb, 13488828));
        assertFalse(Emulator.has(rgb, 8291196));
        screen.lap = 2;
        raceTo(screen, 3);
        int time = screen.raceTime;
        screen.update();
        assertEquals(0, screen.car.trackIndex);
        assertEquals(time, screen.raceTime);
        assertEquals(10, screen.markers);

        press(screen, Canvas.FIRE);
        assertEquals(1, screen.lap);
        assertEquals(0, screen.raceTime);
        assertEquals(0, screen.markers);
        raceTo(screen, 2);
        assertEquals(10, screen.markers);
        assertEquals(pickups, screen.pickups);
    }
}
