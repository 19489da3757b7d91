import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

public class StartTest {
    /**
     * The host shows the six courses; FIRE starts the chosen one, a soft key comes back to the list
     * and Exit, as the host's soft button gives it, leaves the MIDlet.
     */
    @Test
    public void listStartsCoursesAndExitLeaves() throws Exception {
        Emulator.start();
        assertTrue(Emulator.waitFor(List.class));
        List list = (List) Emulator.current();
        assertEquals(6, list.size());
        assertEquals("Course 3", list.getString(2));
        list.setSelectedIndex(2, true);
        Emulator.key(-5);
        assertTrue(Emulator.waitFor(Screen.class));
        assertEquals(2, ((Screen) Emulator.current()).slope.mode);
        Emulator.key(-7);
        assertTrue(Emulator.waitFor(List.class));
        DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
        Command exit = ((CommandUI) access.getCurrentUI().getCommandsUI().elementAt(0)).getCommand();
        assertEquals("Exit", exit.getLabel());
        access.commandAction(exit, list);
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() instanceof SkiMIDlet; i++) {
            Thread.sleep(20);
        }
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof SkiMIDlet);
    }
}
