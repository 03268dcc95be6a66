/*
 * Keeps the running MIDlet in a static field so the rest of the game can reach its display through
 * show. It starts the game on the first startApp and ends the MIDlet at most once. start, show and
 * exit all read a_3, so they work only between construction and exit.
 */
package a;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;

import unnamed.LyuboilaM2;

// Glue between the MIDlet and its display
public final class g {
    // The running MIDlet, stored by its constructor
    public static LyuboilaM2 a_3;
    // startApp calls start() on it
    public static final g instance = new g();

    // Starts the game on the first startApp only. showMenu's timer line may run only once, and
    // display stays null until showMenu has created the screens.
    public final void start() {
        if(a_3.display == null)
            a_3.showMenu();
    }

    public static void show(Displayable d) {
        a_3.display.setCurrent(d);
    }

    public static void show(Alert alert, Displayable d) {
        a_3.display.setCurrent(alert, d);
    }

    // Called by destroyApp and by the Exit item, which calls both: ends the MIDlet once.
    // A second notifyDestroyed would also end the emulator's launcher that took its place.
    public static void exit() {
        if(a_3 != null)
            a_3.notifyDestroyed();
        // Clearing the field is what makes the second of the two exit calls do nothing.
        a_3 = null;
    }
}
