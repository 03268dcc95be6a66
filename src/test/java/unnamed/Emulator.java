/*
 * Base for the emulator tests: each test gets a freshly started MIDlet in headless mode, reaches
 * it through a.g.a_3, and plays it by key codes and command labels on the emulator's display. Key
 * and command events return only after the event thread has handled them. Changes made by the
 * game's timer are polled for with waitFor. Each navigation helper assumes the screen the previous
 * one left, so tests call them from a fresh start in order: toMenu, startLevel, then play or
 * moveTo.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

// Starts the game in MicroEmulator's headless mode and plays it by the keys and commands of the
// emulator's default device
public abstract class Emulator {
    /**
     * The negative codes are the emulator device's game keys; 48, 42 and 35 are the character
     * codes of '0', '*' and '#'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, ZERO = 48, STAR = 42, HASH = 35;

    LyuboilaM2 game;

    @Before
    public void start() {
        Headless.main(new String[] {"--appclassloader", "system", "unnamed.LyuboilaM2"});
        game = a.g.a_3;
    }

    @After
    public void stop() {
        // Stops the game's tick task so it doesn't keep running into the next test.
        game.timer.cancel();
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    Displayable current() {
        return display().getCurrent();
    }

    // Presses and releases a key, and returns once the event thread has handled both
    void key(int... codes) {
        for(int code : codes) {
            display().keyPressed(code);
            display().keyReleased(code);
            settle();
        }
    }

    // Chooses the command with this label on the current screen
    void command(String label) {
        Displayable d = current();
        for(Object ui : display().getCurrentUI().getCommandsUI()) {
            Command c = ((CommandUI) ui).getCommand();
            if(c.getLabel().equals(label)) {
                display().commandAction(c, d);
                settle();
                return;
            }
        }
        fail("no command " + label + " on " + d.getTitle());
    }

    void settle() {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially queues countDown behind the events already waiting on the event thread, so
        // when the latch opens those events have been handled; five seconds without that fails the
        // test.
        display().getDisplay().callSerially(done::countDown);
        try {
            assertTrue("the event thread is stuck", done.await(5, TimeUnit.SECONDS));
        } catch(InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }

    void showing(Displayable screen) {
        waitFor(() -> current() == screen);
    }

    // Lets ticks run until the condition holds
    static void waitFor(BooleanSupplier condition) {
        // That gives about 500 polls of 20 ms before the ten-second limit fails the test.
        long end = System.currentTimeMillis() + 10000;
        while(!condition.getAsBoolean()) {
            if(System.currentTimeMillis() > end)
                fail("timed out");
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch(InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }

    // Types the three fields of "Submit your score"
    void fill(String name, String email, String country) {
        ((TextField) game.submitScoreForm.get(0)).setString(name);
        ((TextField) game.submitScoreForm.get(1)).setString(email);
        ((TextField) game.submitScoreForm.get(2)).setString(country);
    }

    // From the title to the main menu
    void toMenu() {
        // State 1 is the title screen and 2 the main menu.
        waitFor(() -> game.menuCanvas.state == 1);
        key(SELECT);
        waitFor(() -> game.menuCanvas.state == 2);
        assertEquals(game.menuCanvas, current());
    }

    // From the menu through the three story pages and the level select, down the list n times,
    // into play once the intro scroll is over
    void startLevel(int n) {
        key(SELECT);
        assertEquals(10, game.menuCanvas.state);
        key(SELECT, SELECT, SELECT);
        assertEquals(20, game.menuCanvas.state);
        for(int i = 0; i < n; i++)
            key(DOWN);
        key(SELECT);
        waitFor(() -> current() == game.gameCanvas && game.gameCanvas.placing);
    }

    // A key in play, once no message holds the keys
    void play(int code) {
        waitFor(() -> !game.gameCanvas.hurryWarning && !game.gameCanvas.routeBlocked);
        key(code);
    }

    void moveTo(int cell) {
        LyuboilaM2.GameScreen screen = game.gameCanvas;
        // moveTo takes cells as numbered row by row, 22 to a row, and matches the column first,
        // then the row. For example, from 18 to 41 (column 19, row 1) it presses RIGHT once to
        // reach 19, then DOWN once.
        while(screen.cursor % 22 != cell % 22)
            play(screen.cursor % 22 > cell % 22 ? LEFT : RIGHT);
        while(screen.cursor != cell)
            play(screen.cursor > cell ? UP : DOWN);
    }
}
