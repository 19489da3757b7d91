/**
 * The skier: the track point it is on, its sideways position across the road, its speed and how
 * far a knock has dropped the view.
 */
public final class Car {
    /**
     * Slowest and fastest speeds, in track points per update.
     */
    public static final int SLOW = 1;
    public static final int FAST = 5;
    /**
     * Sideways pixels moved per update while steering.
     */
    private static final int STEP = 12;
    /**
     * The track point the skier is on, 0 .. point count - 1.
     */
    public int trackIndex = 0;
    /**
     * Sideways shift of the backdrops, a quarter of x.
     */
    public int scrollOffset = 0;
    public int speed = SLOW;
    /**
     * -1 while LEFT is held, 1 while RIGHT is held, otherwise 0.
     */
    public int steering = 0;
    /**
     * Sideways position in the lane-test units: lanes at -87, 0 and 87, the road edges at
     * +-SkiSlope.halfViewDistance().
     */
    private int x = 0;
    /**
     * Pixels the view drops after a knock; decays to 0.
     */
    private int bounce = 0;

    public int getX() {
        return this.x;
    }

    public int getBounce() {
        return this.bounce;
    }

    public void changeSpeed(int delta) {
        this.speed += delta;
        if (this.speed < SLOW) {
            this.speed = SLOW;
        } else if (this.speed > FAST) {
            this.speed = FAST;
        }
    }

    /**
     * An obstacle was hit: the skier drops to the slow limit and the view bounces.
     */
    public void knock() {
        this.speed = SLOW;
        this.bounce = 12;
    }

    /**
     * Steers within the road, moves the backdrops with x and lets the bounce decay.
     */
    public void update() {
        this.x += this.steering * STEP;
        if (this.x > SkiSlope.halfViewDistance()) {
            this.x = SkiSlope.halfViewDistance();
        } else if (this.x < -SkiSlope.halfViewDistance()) {
            this.x = -SkiSlope.halfViewDistance();
        }
        this.scrollOffset = this.x >> 2;
        this.bounce = this.bounce * 3 / 4;
    }

    /**
     * Back at the start, standing in the centre.
     */
    public void reset() {
        this.trackIndex = 0;
        this.x = 0;
        this.scrollOffset = 0;
        this.speed = SLOW;
        this.steering = 0;
        this.bounce = 0;
    }
}
