import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts SkiMIDlet in MicroEmulator's headless host the way org.microemu.app.Headless
 * runs it for a player, and waits for what the host shows.
 */
final class Emulator {
    static SkiMIDlet start() throws InterruptedException {
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclassloader", "system", "SkiMIDlet"});
        for (int i = 0; i < 200 && !(MIDletBridge.getCurrentMIDlet() instanceof SkiMIDlet && current() != null); i++) {
            Thread.sleep(20);
        }
        return (SkiMIDlet) MIDletBridge.getCurrentMIDlet();
    }

    static Displayable current() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /**
     * Presses and releases a key through the host, as the window's keyboard does.
     */
    static void key(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
    }

    /**
     * Waits up to two seconds for the host to show a displayable of the given class.
     */
    static boolean waitFor(Class type) throws InterruptedException {
        for (int i = 0; i < 100 && !type.isInstance(current()); i++) {
            Thread.sleep(20);
        }
        return type.isInstance(current());
    }

    /**
     * What the Screen paints, as RGB values.
     */
    static int[] paint(Screen screen) {
        Image image = Image.createImage(240, 320);
        screen.paint(image.getGraphics());
        return pixels(image);
    }

    /**
     * What renderTrack alone draws, as RGB values.
     */
    static int[] render(SkiSlope slope, boolean isEnding) {
        Image image = Image.createImage(240, 320);
        slope.renderTrack(image.getGraphics(), 0, 0, isEnding);
        return pixels(image);
    }

    private static int[] pixels(Image image) {
        int[] rgb = new int[240 * 320];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] &= 16777215;
        }
        return rgb;
    }

    static boolean has(int[] rgb, int color) {
        for (int i = 0; i < rgb.length; i++) {
            if (rgb[i] == color) {
                return true;
            }
        }
        return false;
    }
}
