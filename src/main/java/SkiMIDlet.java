/*
 * Runs the game: the course list is built once and reused, startApp shows it only while the
 * display has nothing current, and each choice builds a fresh race Screen that comes back here
 * through showCourses.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet: a list of the six courses with Exit. Choosing course i shows the race Screen
 * of mode i on map i.
 */
public class SkiMIDlet extends MIDlet implements CommandListener {
    private List courses = new List("Courses", List.IMPLICIT);
    private Command exit = new Command("Exit", Command.EXIT, 1);

    public SkiMIDlet() {
        for (int i = 1; i <= 6; i++) {
            this.courses.append(new StringBuffer().append("Course ").append(i).toString(), null);
        }
        this.courses.addCommand(this.exit);
        this.courses.setCommandListener(this);
    }

    protected void startApp() {
        // When the app starts again, whatever was already showing stays current, so a race in
        // progress is not replaced by the list.
        if (Display.getDisplay(this).getCurrent() == null) {
            showCourses();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void showCourses() {
        Display.getDisplay(this).setCurrent(this.courses);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == this.exit) {
            destroyApp(true);
            notifyDestroyed();
        } else if (c == List.SELECT_COMMAND) {
            // The list index 0..5 is passed as the course number, so every selection builds a new
            // Screen with freshly laid pickups, markers and bonuses.
            Display.getDisplay(this).setCurrent(new Screen(this, this.courses.getSelectedIndex()));
        }
    }
}
