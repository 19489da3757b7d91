import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The race: a full-screen 240x320 Canvas with its own thread of about 20 updates a second. Lap 0
 * waits for FIRE, laps 1 and 2 are raced, and past the last lap the result shows until FIRE
 * replays. Either soft key goes back to the course list. The static helpers are the drawing and
 * number helpers SkiSlope uses.
 */
public final class Screen extends Canvas implements Runnable {
    /**
     * Laps in a race.
     */
    private static final int LAPS = 2;
    /**
     * Milliseconds of race time per update.
     */
    private static final int UPDATE_TIME = 50;
    /**
     * Width of the skier in the lane-test units of collectPickup, clearMarker and collectBonus, and
     * the reach of hitsObstacle.
     */
    private static final int CAR_WIDTH = 30;
    private static Random random = new Random();
    private SkiMIDlet midlet;
    Car car;
    SkiSlope slope;
    private Image[] markerImages = new Image[4];
    private Image pickupImage;
    private Image bonusImage;
    private Image skierImage;
    /**
     * 0 before the start, 1..LAPS while racing, LAPS + 1 once finished.
     */
    public int lap = 0;
    /**
     * Race clock in milliseconds; each bonus takes a second off.
     */
    public int raceTime = 0;
    public int pickups = 0;
    public int markers = 0;
    /**
     * Milliseconds left in which no further bonus is taken.
     */
    private int bonusTime = 0;
    /**
     * The game thread; set to null to stop it. Volatile, since hideNotify sets it on another thread
     * than the one that reads it.
     */
    private volatile Thread thread = null;

    /**
     * Builds course i: mode i on map i, with its markers, pickups and bonuses laid.
     */
    public Screen(SkiMIDlet midlet, int course) {
        setFullScreenMode(true);
        this.midlet = midlet;
        Image[] backdrops = {loadImage(102), loadImage(103), loadImage(104)};
        for (int i = 0; i < this.markerImages.length; i++) {
            this.markerImages[i] = loadImage(106 + i);
        }
        this.pickupImage = loadImage(110);
        this.bonusImage = loadImage(111);
        this.skierImage = loadImage(112);
        this.car = new Car();
        this.slope = new SkiSlope((byte) course, (byte) course, this.car, backdrops, loadImage(105));
        this.slope.loadTrack();
        this.slope.initMarkers();
        this.slope.generatePickups(true);
        this.slope.initBonuses(true);
    }

    protected void showNotify() {
        this.thread = new Thread(this);
        this.thread.start();
    }

    protected void hideNotify() {
        this.thread = null;
    }

    public void run() {
        Thread self = Thread.currentThread();
        while (this.thread == self) {
            long start = System.currentTimeMillis();
            update();
            repaint();
            long wait = UPDATE_TIME - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * One step of the race: the skier moves, every track index passed is checked for obstacles,
     * pickups, markers and bonuses, and the laps are counted; then the view is brought up to date.
     */
    public synchronized void update() {
        if (this.lap > 0 && this.lap <= LAPS) {
            this.raceTime += UPDATE_TIME;
            this.bonusTime -= UPDATE_TIME;
            this.car.update();
            for (int step = 0; step < this.car.speed && this.lap <= LAPS; step++) {
                this.car.trackIndex++;
                if (this.car.trackIndex >= this.slope.getPointCount()) {
                    this.car.trackIndex = 0;
                    this.lap++;
                }
                int idx = this.car.trackIndex;
                if (this.slope.hitsObstacle(idx, this.car.getX(), CAR_WIDTH)) {
                    this.car.knock();
                }
                if (this.slope.collectPickup(this.lap, idx, this.car.getX(), CAR_WIDTH)) {
                    this.pickups++;
                }
                if (this.slope.clearMarker(idx, this.car.getX(), CAR_WIDTH)) {
                    this.markers++;
                }
                if (this.slope.collectBonus(idx, this.car.getX(), CAR_WIDTH, this.bonusTime > 0)) {
                    this.raceTime = this.raceTime > 1000 ? this.raceTime - 1000 : 0;
                    this.bonusTime = 1000;
                }
            }
        }
        this.slope.updateTrack();
        this.slope.updatePickupStates();
        this.slope.advanceBonuses(100);
    }

    protected synchronized void paint(Graphics g) {
        boolean lastLap = this.lap == LAPS;
        this.slope.renderTrack(g, 0, 0, lastLap);
        for (int row = this.slope.profile.length - 1; row > 0; row--) {
            int idx = this.slope.wrapIndex(this.slope.basePoint + row);
            this.slope.drawMarkerSprite(g, 120, 320, idx, row, this.markerImages);
            this.slope.drawPickups(g, 120, 320, this.lap, idx, row, this.pickupImage);
            this.slope.drawBonuses(g, 120, 320, idx, row, this.bonusImage);
        }
        if (lastLap) {
            this.slope.drawGate(g, 120, 320);
        }
        drawImage(g, this.skierImage, 120 - (this.skierImage.getWidth() >> 1), 300 - this.skierImage.getHeight());
        this.slope.renderMinimap(g, 0, 0);
        this.slope.renderMarker(g, 0, 0, this.car.trackIndex, lastLap);
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        g.setFont(font);
        g.setColor(0);
        if (this.lap == 0) {
            g.drawString("Press FIRE to start", 120, 160, Graphics.TOP | Graphics.HCENTER);
        } else if (this.lap > LAPS) {
            g.setColor(16777215);
            g.fillRect(40, 150, 160, font.getHeight() * 4 + 8);
            g.setColor(0);
            g.drawString(new StringBuffer().append("Time ").append(formatTime(this.raceTime)).toString(), 120, 154, Graphics.TOP | Graphics.HCENTER);
            g.drawString(new StringBuffer().append("Pickups ").append(this.pickups).toString(), 120, 154 + font.getHeight(), Graphics.TOP | Graphics.HCENTER);
            g.drawString(new StringBuffer().append("Markers ").append(this.markers).append("/10").toString(), 120, 154 + font.getHeight() * 2, Graphics.TOP | Graphics.HCENTER);
            g.drawString("FIRE to race again", 120, 154 + font.getHeight() * 3, Graphics.TOP | Graphics.HCENTER);
        }
        g.drawString(new StringBuffer().append("Lap ").append(this.lap > LAPS ? LAPS : this.lap).append('/').append(LAPS).append("  ").append(formatTime(this.raceTime)).toString(), 4, 2, Graphics.TOP | Graphics.LEFT);
        g.drawString(new StringBuffer().append("Pickups ").append(this.pickups).append("  Markers ").append(this.markers).append("/10").toString(), 4, 2 + font.getHeight(), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * m:ss.t
     */
    private static String formatTime(int ms) {
        int seconds = ms / 1000;
        StringBuffer text = new StringBuffer().append(seconds / 60).append(':');
        if (seconds % 60 < 10) {
            text.append('0');
        }
        return text.append(seconds % 60).append('.').append(ms % 1000 / 100).toString();
    }

    /**
     * Soft keys (-6, -7) go back to the course list. FIRE starts lap 1, or replays after the
     * finish; UP and DOWN change speed; LEFT and RIGHT steer while held.
     */
    protected void keyPressed(int keyCode) {
        if (keyCode == -6 || keyCode == -7) {
            this.midlet.showCourses();
            return;
        }
        synchronized (this) {
            switch (getGameAction(keyCode)) {
                case FIRE:
                    if (this.lap == 0) {
                        this.lap = 1;
                    } else if (this.lap > LAPS) {
                        replay();
                    }
                    break;
                case UP:
                    this.car.changeSpeed(1);
                    break;
                case DOWN:
                    this.car.changeSpeed(-1);
                    break;
                case LEFT:
                    this.car.steering = -1;
                    break;
                case RIGHT:
                    this.car.steering = 1;
                    break;
                default:
                    break;
            }
        }
    }

    protected synchronized void keyReleased(int keyCode) {
        int action = getGameAction(keyCode);
        if (action == LEFT || action == RIGHT) {
            this.car.steering = 0;
        }
    }

    /**
     * Starts the same course again from lap 1, with every pickup, marker and bonus back.
     */
    private void replay() {
        this.car.reset();
        this.slope.resetPickups();
        this.slope.initMarkers();
        this.slope.initBonuses(true);
        this.lap = 1;
        this.raceTime = 0;
        this.bonusTime = 0;
        this.pickups = 0;
        this.markers = 0;
    }

    /**
     * A whole number from min up to but not including max; generatePickups relies on a group of at
     * most 5 from randomInt(3, 6) so that its groups never pass 100.
     */
    public static int randomInt(int min, int max) {
        return min + random.nextInt(max - min);
    }

    /**
     * Reads the resource "/<id>.png"; on failure the trace is printed and null returned.
     */
    public static Image loadImage(int id) {
        try {
            return Image.createImage(new StringBuffer().append('/').append(id).append(".png").toString());
        } catch (IOException ioException) {
            ioException.printStackTrace();
            return null;
        }
    }

    public static void drawImage(Graphics g, Image img, int x, int y) {
        g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * transform is a Sprite transform; 2 (TRANS_MIRROR) draws the image mirrored.
     */
    public static void drawImage(Graphics g, Image img, int x, int y, int transform) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawRegion(Graphics g, Image img, int srcX, int srcY, int w, int h, int x, int y) {
        drawRegion(g, img, srcX, srcY, w, h, x, y, 0);
    }

    public static void drawRegion(Graphics g, Image img, int srcX, int srcY, int w, int h, int x, int y, int transform) {
        g.drawRegion(img, srcX, srcY, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int color) {
        g.setColor(color);
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /**
     * Sprite scale frame for a profile row: 0 for the nearest rows, up to 3 from row 10 on, where
     * the rows crowd under the horizon.
     */
    public static int scaleIndex(int row) {
        if (row < 3) {
            return 0;
        }
        if (row < 6) {
            return 1;
        }
        if (row < 10) {
            return 2;
        }
        return 3;
    }

    public static int abs(int value) {
        return value < 0 ? -value : value;
    }
}
