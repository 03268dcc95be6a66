/*
 * Checks each main-menu screen from a fresh start: the splash and title, how the menu wraps, the
 * pages its items open, sound, exit, and saved data read again by a restarted MIDlet. Opening item
 * n of the main menu (state 2) gives state 10 + n.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

public class MenuTest extends Emulator {
    @Test
    public void startShowsSplashThenTitleThenMenu() {
        assertEquals(0, game.menuCanvas.state);
        waitFor(() -> current() == game.menuCanvas);
        // progress rises while the splash loads, before the title, state 1.
        waitFor(() -> game.menuCanvas.progress > 0);
        waitFor(() -> game.menuCanvas.state == 1);
        assertNotNull(game.player);
        key(SELECT);
        waitFor(() -> game.menuCanvas.state == 2);
        // a second startApp, after pauseApp, does not schedule the tick task again, which the
        // timer would refuse with an exception
        a.g.instance.start();
    }

    @Test
    public void mainMenuWrapsAndOpensItemAsState10PlusN() {
        toMenu();
        key(UP);
        // UP from the first item wraps to the last, 6, and DOWN from there wraps back to 0.
        assertEquals(6, game.menuCanvas.selected);
        key(DOWN);
        assertEquals(0, game.menuCanvas.selected);
        // Five DOWN presses then one UP end on 4, and two more UP presses end on 2, which opens as
        // state 12.
        key(DOWN, DOWN, DOWN, DOWN, DOWN, UP);
        assertEquals(4, game.menuCanvas.selected);
        key(UP, UP);
        key(SELECT);
        assertEquals(12, game.menuCanvas.state);
        key(HASH);
        assertEquals(2, game.menuCanvas.state);
    }

    @Test
    public void instructionsTurnThreePagesThenReturn() {
        toMenu();
        key(DOWN, SELECT);
        assertEquals(11, game.menuCanvas.state);
        key(SELECT, SELECT);
        assertEquals(2, game.menuCanvas.choice);
        key(SELECT);
        assertEquals(2, game.menuCanvas.state);
        assertEquals(0, game.menuCanvas.choice);
    }

    @Test
    public void topScoreShowsFiveAndReturns() {
        toMenu();
        key(DOWN, DOWN, DOWN, SELECT);
        assertEquals(13, game.menuCanvas.state);
        // drawString throws on a null name, so the table draws only with five names
        game.menuCanvas.paint(Image.createImage(176, 208).getGraphics());
        key(SELECT);
        assertEquals(2, game.menuCanvas.state);
    }

    @Test
    public void soundItemFlipsItsLabel() {
        toMenu();
        key(DOWN, DOWN, DOWN, DOWN, SELECT);
        waitFor(() -> game.menuCanvas.state == 2);
        assertEquals("Sound OFF", game.menuCanvas.menuItems[4]);
        key(SELECT);
        waitFor(() -> game.menuCanvas.menuItems[4].equals("Sound ON"));
    }

    @Test
    public void aboutTurnsTwoPagesThenReturns() {
        toMenu();
        // UP twice from 0 wraps to 6, then reaches 5, which opens as state 15.
        key(UP, UP, SELECT);
        assertEquals(15, game.menuCanvas.state);
        key(SELECT);
        assertEquals(1, game.menuCanvas.choice);
        key(SELECT);
        assertEquals(2, game.menuCanvas.state);
    }

    @Test
    public void exitEndsTheMidlet() {
        toMenu();
        // Item 6, reached by one UP from the first item, exits.
        key(UP, SELECT);
        // A null MIDlet context shows the MIDlet itself was destroyed, not just its screen left.
        waitFor(() -> MIDletBridge.getMIDletContext(game) == null);
        // the emulator's launcher takes its place
        waitFor(() -> display() != null && "Launcher".equals(current().getTitle()));
    }

    @Test
    public void savedDataSurvivesARestart() {
        toMenu();
        game.scores.topNames[0] = "Ann";
        game.scores.topScores[0] = 900;
        game.scores.unlockedLevel = 2;
        game.scores.profile = "Ann::ann@example.org::UK::";
        game.scores.save();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        LyuboilaM2 restarted = a.g.a_3;
        assertNotSame(game, restarted);
        game = restarted;
        assertEquals("Ann", game.scores.topNames[0]);
        assertEquals(900, game.scores.topScores[0]);
        assertEquals("-", game.scores.topNames[1]);
        assertEquals(2, game.scores.unlockedLevel);
        assertEquals("Ann::ann@example.org::UK::", game.scores.profile);
        // The saved profile's email is filled into the submission form at start.
        assertEquals("ann@example.org", game.submitScoreForm.email);
        // A field holding the separator "::" splits the record into more than three parts. It is
        // not read back, and the game still starts.
        for(String profile : new String[] {"Jo::Ann::jo.ann@example.org::UK::", "J::o::A::nn::jo@example.org::UK::"}) {
            game.scores.profile = profile;
            game.scores.save();
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
            game = a.g.a_3;
            toMenu();
            // The empty name field shows the split profile was skipped, and reaching the menu
            // shows the start went on.
            assertEquals("", ((TextField) game.submitScoreForm.get(0)).getString());
        }
    }
}
