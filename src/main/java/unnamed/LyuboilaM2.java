/*
 * Runs a pipe-laying puzzle as a MIDlet: a menu canvas, a game canvas and three forms share the
 * fields of this outer class, and one TimerTask fired every 60 ms forwards each tick to the screen
 * picked by its state field. Screens change when code writes MenuCanvas.state and TickTask.state
 * and hands the next Displayable to a.g.show. On the game canvas the player drops queued pipe
 * pieces on a 22 by 11 grid until isPathConnected traces a route from cell 18 to cell 201 or the
 * time runs out. The score goes into the local top five kept in SavedData and can then be sent to
 * a web server, while GlobalScorecard fetches a score list from one. initScreens must run before
 * any screen, tick or form is used, and showMenu runs it once.
 */
package unnamed;

import a.g;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Holds every screen object as a field so the inner classes can reach one another through the
 * enclosing instance. All of these fields stay null until initScreens runs.
 */
public class LyuboilaM2 extends MIDlet {
    public MenuCanvas menuCanvas;
    public Display display;
    /**
     * Local record used by the menu and the forms: topNames and topScores for the top five,
     * unlockedLevel for level select and the profile string. save() is called after each change
     * made in this file.
     */
    public SavedData scores;
    public SubmitScore submitScoreForm;
    public SubmitPoints submitPointsForm;
    /**
     * The one task on the timer. Its state field routes each tick: 0 to the menu canvas, 1 to the
     * game, 2 to the global score card and 3 to the score submission form.
     */
    public TickTask tickTask;
    public Timer timer;
    public GlobalScorecard scoreCard;
    public GameScreen gameCanvas;
    /**
     * Intro music. It is started while the menu shows the title screen (state 1) and stopped when
     * the player leaves it. Both calls sit inside try blocks that ignore any exception, so play
     * goes on without sound if the player could not be created.
     */
    public Player player;
    /**
     * Set the first time showMenu runs, so initScreens builds the screens once.
     */
    private boolean initialized;

    public LyuboilaM2() {
        g.a_3 = this;
    }

    /**
     * Builds every screen and the timer. The order matters: scores is created before
     * submitScoreForm because the SubmitScore constructor reads scores.profile, and MenuCanvas
     * loads its images in its own constructor.
     */
    public void initScreens() {
        tickTask = new TickTask();

        menuCanvas = new MenuCanvas();
        menuCanvas.setFullScreenMode(true);

        timer = new Timer();
        scores = new SavedData();

        scoreCard = new GlobalScorecard();

        gameCanvas = new GameScreen();
        gameCanvas.setFullScreenMode(true);
        // Reads outer.scores.profile to prefill its text fields, so scores must already exist at
        // this point.
        submitScoreForm = new SubmitScore();
        submitPointsForm = new SubmitPoints();

        display = Display.getDisplay(this);
        try {
            // The MIDI resource is read from the JAR. prefetch moves the player to PREFETCHED, so
            // realize after it has nothing left to do. A failure is caught here and leaves the
            // game without music.
            player = Manager.createPlayer(getClass().getResourceAsStream("/intro.mid"), "audio/midi");
            player.prefetch();
            player.realize();
        } catch(IOException ex) {
            // Prints the exception text and goes on; the menu works without a player.
            System.out.println((new StringBuffer()).append("").append(ex).toString());
        } catch(MediaException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Entry into the menu. Builds the screens on the first call, then starts the timer that drives
     * every screen.
     */
    public void showMenu() {
        if (!initialized) {
            initialized = true;
            initScreens();
        }
        // Fixed-delay schedule: the first run has no delay, then one run about every 60 ms.
        // tickTask.state is 0 here, so the first ticks repaint the menu.
        timer.schedule(tickTask, 0L, 60L);
        g.show(menuCanvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        g.exit();
    }

    public void startApp() {
        g.instance.start();
    }

    // Drives whichever screen is currently active
    final class TickTask extends TimerTask {
        /**
         * 0 menu, 1 game, 2 global score card, 3 score submission. Screens write it when they hand
         * control to another screen.
         */
        public int state;

        /**
         * Runs on the java.util.Timer thread, not the UI event thread. Any state without a case
         * does nothing.
         */
        public final void run() {
            switch(state) {
            case 0:
                menuCanvas.refresh();
                return;
            case 1:
                gameCanvas.tick();
                return;
            case 2:
                scoreCard.tick();
                return;
            case 3:
                submitPointsForm.tick();
                return;
            }
        }
    }

    /**
     * Draws every screen except the game from one number, state. paint picks what to draw, while
     * keyPressed and select move between states. Main menu item n leads to state 10 + n and pause
     * menu item n to 30 + n. States 14, 16 and 30 to 34 act on their first paint instead of
     * drawing a page.
     */
    final class MenuCanvas extends GameCanvas {
        /**
         * 0 loading bar, 1 title, 2 main menu, 3 pause menu, 10 intro or resume, 11 help, 12
         * online score notice, 13 top five, 14 sound toggle, 15 about, 16 exit, 20 level select,
         * 21 game over, 22 level won, 23 submit prompt, 30 to 34 pause and level-start actions.
         */
        public int state;
        /**
         * Width in pixels of the loading bar's filled part. It grows by 5 per paint, so the bar is
         * full after 20 paints.
         */
        public int progress;
        /**
         * Highlighted row: an index into menuItems in state 2 and into pauseMenuItems in state 3.
         * It is reset to 0 whenever the game hands control back.
         */
        public int selected;
        /**
         * Holds 0 or 1. State 14 flips it and swaps the label of menuItems[4].
         */
        public int soundToggle;
        public Image girlImage;
        public Image scoreBorderImage;
        public Image instructionsBorderImage;
        public Image gameOverImage;
        public Image pressImage;
        public Image menuSelectImage;
        public Image gameLogoImage;
        public Image gameLogo1Image;
        public Image logoImage;
        public Image menuBgImage;
        public Image mapImage;
        public Image arrowImage;
        /**
         * Map index from 0 to 2. It picks the grid in GameScreen.resetLevel, the images in
         * GameScreen.loadImages and the intro text on the game canvas.
         */
        public int selectedLevel;
        public Image borderInstructionsImage;
        /**
         * Page number for the paged texts in states 10, 11 and 15. It goes back to 0 when those
         * screens are left.
         */
        public int choice;
        /**
         * The order sets the state reached from each row, since select adds 10 to the index: Start
         * Game 10, Instructions 11, Global Scorecard 12, Top Score 13, Sound 14, About 15, Exit
         * 16.
         */
        public String[] menuItems;
        public String[] scoreNotice;
        public String[] aboutText;
        public String[] submitText;
        /**
         * Row n leads to state 30 + n: continue 30, new game 31, main menu 32.
         */
        public String[] pauseMenuItems;
        public String[] mapNames;
        public String[] failureText;
        public String[] introText;
        public String[] winText;
        public String[] helpText;

        MenuCanvas() {
            super(false);
            menuItems = new String[] {"Start Game", "Instructions", "Global Scorecard", "Top Score", "Sound ON",
                    "About Acme Games", "Exit"};
            scoreNotice = new String[] {"Retrieval of Global", "Scorecard will depend", "on carrier networks",
                    "and handset compatibility"};
            aboutText = new String[] {"Did you know that Fugu", "is a fatal delicacy?", "Now experience the same",
                    "heart pounding but yet", "deliciously prepared", "menu of games @ ", "www.acmegames.example.",
                    "What r u waiting for?", "Get Hooked!"};
            submitText = new String[] {"Submit your score to", "compete with gamers", "all round the globe.",
                    "(This feature will", "depend on carrier ", "networks and handset", "compatibility.)"};
            pauseMenuItems = new String[] {"Continue Game", "New Game", "Main menu"};
            mapNames = new String[] {"South Caspian Pipeline", "The Tarim Basin", "The Kashagan Oil Field"};
            failureText = new String[] {"The pipeline is incomplete.", "You've been a very naughty",
                    "boy and need to be punished"};
            introText = new String[] {"The anarchy following the", "breakup of the Soviet", "Union led to the rise",
                    "of some unlikely oligarchs.", " The most unlikely of them", " all LUYBOILA PETROLOVA, a",
                    "former porn star turned Oil", "Baroness with oil fields", "from the Balkans to Siberia.",
                    "Help her consolidate her", "empire by connecting", "pipelines from her fields to",
                    "oil hungry countries across", "the world."};
            winText = new String[] {"Good work boys, Luyboila", "just loves OIL! You deserve",
                    "a special treat from me.", "Hmmm maybe an oil", "massage."};
            helpText = new String[] {"The map is displayed on the", "screen. Connect the pipeline",
                    "for the oil field to the ", "refinery. Lay the pipes", "carefully, as once placed",
                    "they cannot be removed", "Press 4 to move Left", "Press 6 to move Right", "Press 2 to move Up",
                    "Press 8 to move down", "Press 5 to lay pipe down", "Press 0 to rotate pipe",
                    "Connect the Pipeline in", "time to move on to the", "next oilfield"};
            loadImages();
        }

        /**
         * Loads all menu images inside one try. An exception stops the loading at that image, so
         * the fields after it keep their previous value, which is null after releaseImages.
         */
        public final void loadImages() {
            try {
                logoImage = Image.createImage("/fuguLogo.png");
                gameLogoImage = Image.createImage("/gamelogo.png");
                borderInstructionsImage = Image.createImage("/border_instructions.png");
                instructionsBorderImage = Image.createImage("/border_instructions1.png");
                scoreBorderImage = Image.createImage("/border_score.png");
                pressImage = Image.createImage("/pess.png");
                gameLogo1Image = Image.createImage("/gamelogo1.png");
                menuBgImage = Image.createImage("/menubg.png");
                menuSelectImage = Image.createImage("/menuselect.png");
                mapImage = Image.createImage("/map.png");
                arrowImage = Image.createImage("/arrow.png");
                gameOverImage = Image.createImage("/gameover.png");
                girlImage = Image.createImage("/girl1.png");
            } catch(Exception ex) {
                System.out.print(ex);
            }
        }

        /**
         * Drops the references to the menu images so the garbage collector can reclaim them while
         * the game loads its own. Each path into the game calls this before gameCanvas.loadImages.
         */
        private void releaseImages() {
            logoImage = null;
            gameLogoImage = null;
            borderInstructionsImage = null;
            instructionsBorderImage = null;
            scoreBorderImage = null;
            pressImage = null;
            gameLogo1Image = null;
            menuBgImage = null;
            menuSelectImage = null;
            mapImage = null;
            arrowImage = null;
            gameOverImage = null;
            girlImage = null;
        }

        /**
         * Clears a 250 by 250 area to black first. Most cases return after drawing. Only the
         * resume branch of state 10 and state 34 break out of the switch to reach
         * a.g.show(gameCanvas) at the end. Action states change state without drawing, and the
         * next tick's repaint draws the new state.
         */
        public final void paint(Graphics g) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 250, 250);
            switch(state) {
            case 0:
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, 178, 208);
                // Grows once per paint. The red bar is 100 px wide at (39, 194) and the black part
                // grows over it; after 10 paints it is 50 px.
                progress += 5;
                g.drawImage(logoImage, 88, 104, 3);
                g.setColor(255, 0, 0);
                g.fillRect(39, 194, 100, 8);
                g.setColor(0, 0, 0);
                g.fillRect(39, 194, progress, 8);
                // The steps of 5 land exactly on 100, so the test for equality fires after the
                // 20th paint.
                if(progress == 100) {
                    state = 1;
                    progress = 0;
                }
                return;

            case 1:
                try {
                    // Called on every paint of the title screen. The MMAPI start() does nothing on
                    // a Player that is already started. Any exception, including one raised
                    // because player is null, is ignored.
                    player.start();
                } catch (Exception ex) {}
                // Anchor 20 is TOP|LEFT (16 + 4). Anchor 3, used for the press prompt, is
                // HCENTER|VCENTER (1 + 2), which centres the image on (88, 200).
                g.drawImage(gameLogoImage, 0, 0, 20);
                g.drawImage(pressImage, 88, 200, 3);
                return;

            case 2:
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, 178, 208);
                // Face 0, style 1 and size 8 are SYSTEM, BOLD and SMALL in the Font constants.
                g.setFont(Font.getFont(0, 1, 8));
                g.drawImage(gameLogo1Image, 0, 0, 20);
                g.drawImage(menuBgImage, 5, 73, 20);
                g.drawImage(menuSelectImage, 38, 92, 20);
                // The highlighted row is drawn in red (255, 0, 0) and every other row in purple
                // (128, 49, 123). Each row also gets a menuSelect marker image a few pixels below
                // its text.
                if(selected == 0)
                    g.setColor(255, 0, 0);
                else
                    g.setColor(128, 49, 123);
                g.drawString(menuItems[0], 58, 84, 20);
                g.drawImage(menuSelectImage, 38, 108, 20);
                if(selected == 1)
                    g.setColor(255, 0, 0);
                else
                    g.setColor(128, 49, 123);
                g.drawString(menuItems[1], 58, 100, 20);
                g.drawImage(menuSelectImage, 38, 124, 20);
                if(selected == 2)
                    g.setColor(255, 0, 0);
                else
                    g.setColor(128, 49, 123);
                g.drawString(menuItems[2], 58, 116, 20);
                // Rows 3 and 4 are indented to x 89 with their marker at 69; the other rows start
                // at x 58 or 59.
                g.drawImage(menuSelectImage, 69, 144, 20);
                if(selected == 3)
                    g.setColor(255, 0, 0);
                else
                    g.setColor(128, 49, 123);
                g.drawString(menuItems[3], 89, 136, 20);
                g.drawImage(menuSelectImage, 69, 160, 20);
                if(selected == 4)
                    g.setColor(255, 0, 0);
                else
                    g.setColor(128, 49, 123);
                g.drawString(menuItems[4], 89, 152, 20);
                g.drawImage(menuSelectImage, 38, 179, 20);
                if(selected == 5)
                    g.setColor(255, 0, 0);
                else
                    g.setColor(128, 49, 123);
                g.drawString(menuItems[5], 59, 171, 20);
                g.drawImage(menuSelectImage, 64, 196, 20);
                if(selected == 6)
                    g.setColor(255, 0, 0);
                else
                    g.setColor(128, 49, 123);
                g.drawString(menuItems[6], 84, 188, 20);
                return;

            case 3:
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, 178, 208);
                g.setFont(Font.getFont(0, 1, 8));
                g.drawImage(gameLogo1Image, 0, 0, 20);
                g.drawImage(menuBgImage, 5, 73, 20);
                g.drawImage(menuSelectImage, 38, 92, 20);
                if(selected == 0)
                    g.setColor(255, 0, 0);
                else
                    g.setColor(128, 49, 123);
                g.drawString(pauseMenuItems[0], 58, 89, 20);
                g.drawImage(menuSelectImage, 38, 108, 20);
                if(selected == 1)
                    g.setColor(255, 0, 0);
                else
                    g.setColor(128, 49, 123);
                g.drawString(pauseMenuItems[1], 58, 105, 20);
                g.drawImage(menuSelectImage, 38, 124, 20);
                if(selected == 2)
                    g.setColor(255, 0, 0);
                else
                    g.setColor(128, 49, 123);
                g.drawString(pauseMenuItems[2], 58, 121, 20);
                return;

            case 10:
                // resumeGame is true only after GameScreen paused the play with the soft key, so
                // this branch returns straight to the running level.
                if(gameCanvas.resumeGame) {
                    // A paused game is waiting: reload its resources and resume it
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, 176, 208);
                    g.setFont(Font.getFont(0, 1, 8));
                    g.setColor(255, 255, 255);
                    g.drawString("LOADING...", 88, 198, 17);
                    // The menu images are released before the game images load. The level grid is
                    // not rebuilt, so the pipes already laid stay in place.
                    releaseImages();
                    gameCanvas.loadImages();
                    // Ticks go back to GameScreen.tick, and clearing paused lets it run again.
                    tickTask.state = 1;
                    gameCanvas.paused = false;
                    gameCanvas.resumeGame = false;
                    // Leaves the switch so the code after it hands gameCanvas to a.g.show.
                    break;
                }
                // New game path: the story text is shown six lines per page. introText has 14
                // lines, so the pages hold 6, 6 and 2 lines, and the press prompt appears only on
                // the last page (choice 2).
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 178, 208);
                g.drawImage(mapImage, 0, 0, 20);
                g.drawImage(borderInstructionsImage, 0, 79, 20);
                // Centred at x 88, starting at y 88, six lines per page.
                drawPagedLines(g, introText, 88, 88, 6);
                if(choice == 2)
                    g.drawImage(pressImage, 88, 198, 3);
                return;

            case 11:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 178, 208);
                g.drawImage(instructionsBorderImage, 0, 74, 20);
                g.drawImage(gameLogo1Image, 0, 0, 20);
                // helpText has 15 lines, so its three pages hold 6, 6 and 3 lines.
                drawPagedLines(g, helpText, 88, 88, 6);
                return;

            case 12:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 178, 208);
                g.drawImage(instructionsBorderImage, 0, 74, 20);
                g.drawImage(gameLogo1Image, 0, 0, 20);
                // Only shows the notice. The key handler decides what the two labels below do.
                drawLines(g, scoreNotice, 88, 100);
                g.setColor(255, 255, 255);
                // Anchor 40 is BOTTOM|RIGHT and 36 is BOTTOM|LEFT, so the labels sit in the bottom
                // right and bottom left corners above the two soft keys.
                g.drawString("Back", 166, 204, 40);
                g.drawString("Continue", 10, 204, 36);
                return;

            case 13:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 178, 208);
                g.drawImage(gameLogo1Image, 0, 0, 20);
                // Column headers sit at index 0, so the three arrays each hold six rows: the
                // header and ranks 1 to 5.
                String ranks[] = {
                    "Top5", "1", "2", "3", "4", "5"
                };
                // Reads indices 0 to 4 of scores.topNames and scores.topScores, so both must hold
                // at least five entries. Rows sit 20 px apart, from y 81.
                String names[] = {
                    "Name", scores.topNames[0], scores.topNames[1], scores.topNames[2], scores.topNames[3], scores.topNames[4]
                };
                String points[] = {
                    "Score", (new StringBuffer()).append("").append(scores.topScores[0]).toString(), (new StringBuffer())
                            .append("").append(scores.topScores[1]).toString(), (new StringBuffer()).append("")
                            .append(scores.topScores[2]).toString(), (new StringBuffer()).append("").append(scores.topScores[3])
                            .toString(), (new StringBuffer()).append("").append(scores.topScores[4]).toString()
                };
                // Text tops sit at y 81, 101, ... 181 with anchor 17 (TOP|HCENTER), and a
                // separator is drawn 17 px below each: y 98, 118, ... 198.
                for(int i = 0; i < names.length; i++) {
                    g.setFont(Font.getFont(0, 0, 8));
                    g.setColor(255, 255, 255);
                    g.drawString(ranks[i], 35, 81 + i * 20, 17);
                    g.drawString(names[i], 70, 81 + i * 20, 17);
                    g.drawString(points[i], 140, 81 + i * 20, 17);
                    g.setColor(255, 255, 255);
                    g.drawLine(0, 98 + i * 20, 176, 98 + i * 20);
                }

                // Drawn after the table, so the border lies on top of it.
                g.drawImage(instructionsBorderImage, 0, 74, 20);
                return;

            case 14:
                // Flips the toggle and relabels the menu row, then goes back to state 2. The
                // repaint requested from inside paint schedules another paint, which draws the
                // menu.
                if(soundToggle == 0) {
                    soundToggle = 1;
                    menuItems[4] = "Sound OFF";
                    state = 2;
                    repaint();
                } else {
                    soundToggle = 0;
                    menuItems[4] = "Sound ON";
                    state = 2;
                    repaint();
                }
                return;

            case 15:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 178, 208);
                g.drawImage(instructionsBorderImage, 0, 74, 20);
                g.drawImage(gameLogo1Image, 0, 0, 20);
                drawPagedLines(g, aboutText, 88, 85, 6);
                return;

            case 16:
                destroyApp(false);
                a.g.exit();
                return;

            case 20:
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, 178, 208);
                g.setFont(Font.getFont(0, 1, 8));
                g.drawImage(gameLogo1Image, 0, 0, 20);
                // All three map names are drawn, but the keys only reach indices 0 to
                // scores.unlockedLevel. The middle row gets two markers on each side instead of
                // one.
                if(selectedLevel == 0)
                    g.setColor(255, 0, 0);
                else
                    g.setColor(128, 49, 123);
                g.drawImage(menuSelectImage, 5, 107, 20);
                g.drawImage(menuSelectImage, 160, 107, 20);
                g.drawString(mapNames[0], 88, 105, 17);
                if(selectedLevel == 1)
                    g.setColor(255, 0, 0);
                else
                    g.setColor(128, 49, 123);
                g.drawImage(menuSelectImage, 5, 132, 20);
                g.drawImage(menuSelectImage, 19, 132, 20);
                g.drawImage(menuSelectImage, 146, 132, 20);
                g.drawImage(menuSelectImage, 160, 132, 20);
                g.drawString(mapNames[1], 88, 130, 17);
                if(selectedLevel == 2)
                    g.setColor(255, 0, 0);
                else
                    g.setColor(128, 49, 123);
                g.drawImage(menuSelectImage, 5, 157, 20);
                g.drawImage(menuSelectImage, 160, 157, 20);
                g.drawString(mapNames[2], 88, 155, 17);
                return;

            // Game over, reached when the time runs out. The total shown is the sum of the level
            // scores since the last new game.
            case 21:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 178, 208);
                g.drawImage(scoreBorderImage, 0, 0, 20);
                drawLines(g, failureText, 88, 10);
                g.drawImage(gameOverImage, 88, 90, 17);
                g.drawString((new StringBuffer()).append("Total Score: ").append(gameCanvas.totalScore).toString(), 88, 170, 17);
                g.drawImage(pressImage, 88, 196, 3);
                return;

            // Level won. levelScore and totalScore were set by GameScreen.keyPressed just before
            // it switched here.
            case 22:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 178, 208);
                g.drawImage(scoreBorderImage, 0, 0, 20);
                drawLines(g, winText, 88, 6);
                g.drawImage(girlImage, 88, 75, 17);
                g.drawString((new StringBuffer()).append("Level Score: ").append(gameCanvas.levelScore).toString(), 88, 160, 17);
                g.drawString((new StringBuffer()).append("Total Score: ").append(gameCanvas.totalScore).toString(), 88, 177, 17);
                g.drawImage(pressImage, 88, 198, 3);
                return;

            // Asks whether to submit the score. "Yes" is drawn bottom left and "No" bottom right,
            // matching the key checks in keyPressed.
            case 23:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 178, 208);
                g.drawImage(gameLogo1Image, 0, 0, 20);
                g.drawImage(scoreBorderImage, 0, 0, 20);
                drawLines(g, submitText, 88, 78);
                g.setColor(255, 255, 255);
                g.drawString("No", 166, 204, 40);
                g.drawString("Yes", 10, 204, 36);
                return;

            // Pause menu: continue game
            case 30:
                // State 10 sees resumeGame still true and takes its resume branch on the next
                // paint.
                state = 10;
                return;

            // Pause menu: new game
            case 31:
                // With resumeGame cleared, state 10 shows the story pages that lead to level
                // select, which starts a new game.
                gameCanvas.resumeGame = false;
                state = 10;
                return;

            // Pause menu: main menu
            case 32:
                // resumeGame stays true and menuItems[0] was relabelled "Continue Game" when the
                // game paused, so choosing the first main menu row later reaches the resume branch
                // of state 10.
                selected = 0;
                state = 2;
                return;

            case 33:
                state = 16;
                return;

            case 34:
                // The current colour is still black from the clear at the top of paint, so this
                // fills the screen black behind the loading text.
                g.fillRect(0, 0, 176, 208);
                g.setFont(Font.getFont(0, 1, 8));
                g.setColor(255, 255, 255);
                g.drawString("LOADING...", 88, 198, 17);
                releaseImages();
                gameCanvas.loadImages();
                // Runs after loadImages; both read selectedLevel, which level select or state 22
                // set just before.
                gameCanvas.resetLevel();
                gameCanvas.resumeGame = false;
                tickTask.state = 1;
                break;

            default:
                return;
            }
            // Reached only through the two break paths. Inside paint the name g is the Graphics
            // parameter, so the class a.g has to be written in full.
            a.g.show(gameCanvas);
        }

        /**
         * Arrow actions come from getGameAction. Soft keys and the star and pound keys are matched
         * by raw key code in the default branch. Any exception ends the handler silently.
         */
        public final void keyPressed(int keyCode) {
            try {
                switch(getGameAction(keyCode)) {
                case UP:
                case KEY_NUM2:
                    if(state == 2) {
                        // Wraps at the top: with selected 0 it becomes 0 + (7 - 1) = 6, the Exit
                        // row.
                        selected = selected > 0 ? selected - 1 : selected + (menuItems.length - 1);
                        return;
                    }
                    if(state == 3) {
                        // Same wrap for the three pause rows: from 0 to 2.
                        selected = selected > 0 ? selected - 1 : selected + (pauseMenuItems.length - 1);
                        return;
                    }
                    if(state == 10 && choice > 0 && choice <= 2) {
                        choice--;
                        return;
                    }
                    if(state == 20) {
                        // selectedLevel runs from 0 to scores.unlockedLevel and wraps at both ends.
                        // select() in state 22 raises scores.unlockedLevel as levels are passed.
                        selectedLevel = selectedLevel > 0 ? selectedLevel - 1 : selectedLevel + scores.unlockedLevel;
                        return;
                    }

                    // The about text has 9 lines, so it has two pages (6 and 3 lines) and choice
                    // only goes from 1 back to 0.
                    if(state == 15 && choice == 1) {
                        choice--;
                        return;
                    }

                    if(state == 11 && choice > 0 && choice <= 2)
                    {
                        choice--;
                        return;
                    }
                    break;

                case DOWN:
                case KEY_NUM8:
                    if(state == 2) {
                        // Wraps from the last row, 6, back to 0. The paged screens below raise
                        // choice up to 2 for the story and help and up to 1 for the about text.
                        selected = selected < menuItems.length - 1 ? selected + 1 : 0;
                    } else if((state == 15 && choice == 0)
                            || (state == 10 && choice < 2  && choice >= 0)
                            || (state == 11 && choice < 2 && choice >= 0)) {
                        choice++;
                    }
                    if(state == 3) {
                        selected = selected < pauseMenuItems.length - 1 ? selected + 1 : 0;
                        return;
                    }
                    if(state == 20) {
                        // Example: with unlockedLevel 2 and level 2 selected, down goes back to 0.
                        selectedLevel = selectedLevel < scores.unlockedLevel ? selectedLevel + 1 : 0;
                        return;
                    }
                    break;

                case FIRE:
                case KEY_NUM5:
                    select();
                    return;

                default:
                    // On the notice screen (12) and the submit prompt (23), keys 21, KEY_STAR and
                    // -21 act as the label drawn bottom left ("Continue" or "Yes"). Keys 22,
                    // KEY_POUND and -22 act as the label drawn bottom right ("Back" or "No").
                    if(keyCode == 21 && state == 12 || keyCode == KEY_STAR && state == 12 || keyCode == -21 && state == 12) {
                        // The left soft key on the notice screen opens the online score card. Its
                        // state 1 starts its tick counter, and tickTask.state 2 routes the ticks
                        // to it.
                        try {
                            scoreCard.state = 1;
                            tickTask.state = 2;
                            g.show(scoreCard);
                        } catch(Exception ex) {
                        }
                        return;
                    }
                    if(keyCode == 21 && state == 23 || keyCode == KEY_STAR && state == 23 || keyCode == -21 && state == 23) {
                        // fromGame true makes the form's OK lead on to SubmitPoints, which sends
                        // the score online.
                        submitScoreForm.fromGame = true;
                        g.show(submitScoreForm);
                        return;
                    }
                    // On the other screens the left soft key does what fire does. States 12 and 23
                    // are handled above, so they never reach select this way.
                    if(keyCode == -21 || keyCode == KEY_STAR || keyCode == 21) {
                        select();
                        return;
                    }
                    if(keyCode == -22 && state == 12 || keyCode == 22 && state == 12 || keyCode == KEY_POUND && state == 12) {
                        // The right soft key on the notice screen goes back to the main menu.
                        state = 2;
                        return;
                    }
                    // The right soft key on the submit prompt ("No").
                    if(keyCode == -22 && state == 23 || keyCode == 22 && state == 23 || keyCode == KEY_POUND && state == 23)
                        // Only a score that makes the local top five is recorded
                        if(scores.topScores[0] >= gameCanvas.totalScore && scores.topScores[1] >= gameCanvas.totalScore && scores.topScores[2] >= gameCanvas.totalScore && scores.topScores[3] >= gameCanvas.totalScore && scores.topScores[4] >= gameCanvas.totalScore) {
                            // Example: with topScores 900, 800, 700, 600, 500 and a total of 450,
                            // every slot is at least as high, so the menu returns without asking
                            // for a name.
                            state = 2;
                            return;
                        } else {
                            // fromGame false makes the form store the score locally and go back to
                            // the menu without sending it online.
                            submitScoreForm.fromGame = false;
                            g.show(submitScoreForm);
                            return;
                        }
                }
            } catch(Exception ex) {
                return;
            }
        }

        /**
         * Acts on fire or the left soft key. States without a case here (0 and 12, for example)
         * ignore it.
         */
        private void select() {
            switch(state) {
            case 2:
                // Example: the third row (selected 2) leads to state 12, the online score notice.
                state = 10 + selected;
                break;

            case 3:
                // Example: the second pause row (selected 1) leads to state 31, new game.
                state = 30 + selected;
                break;

            case 10:
                // When resumeGame is set, the next paint switches to the game, so fire does
                // nothing here.
                if(!gameCanvas.resumeGame) {
                    // The third page (choice 2) leads on to level select; earlier pages turn to
                    // the next page.
                    if(choice == 2) {
                        choice = 0;
                        state = 20;
                        break;
                    } else {
                        choice++;
                        break;
                    }
                }
                break;

            case 11:
                // After the third help page the player returns to the main menu.
                if(choice == 2) {
                    choice = 0;
                    state = 2;
                    break;
                } else {
                    choice++;
                    break;
                }

            case 13:
                state = 2;
                break;

            case 15:
                // After the second about page the player returns to the main menu.
                if(choice == 1) {
                    choice = 0;
                    state = 2;
                    break;
                } else {
                    choice++;
                    break;
                }

            case 20:
                // Every new game passes here, the next-level path of state 22 does not
                gameCanvas.totalScore = 0;
                // State 34 loads the images, builds the grid and switches to the game on the next
                // paint.
                state = 34;
                break;

            case 1:
                try {
                    // Leaving the title screen stops the intro music; any exception, such as a
                    // null player, is ignored.
                    player.stop();
                } catch (Exception ex) {}
                state = 2;
                break;

            case 21:
                // After game over the player is asked whether to submit the score.
                state = 23;
                break;

            case 22:
                // After the third map (index 2) the run ends at the submit prompt with the running
                // total.
                if(selectedLevel == 2 || gameCanvas.levelLocked) {
                    state = 23;
                    break;
                } else {
                    // Example: winning map 0 while unlockedLevel is 0 gives selectedLevel 1,
                    // raises unlockedLevel to 1 and saves it. State 34 then loads map 1, and
                    // totalScore carries over because only level select resets it.
                    selectedLevel = selectedLevel + 1;
                    // scores.unlockedLevel only grows here. It is written out through scores.save()
                    // only when the new level is higher.
                    if(selectedLevel > scores.unlockedLevel) {
                        scores.unlockedLevel = selectedLevel;
                        scores.save();
                    }
                    state = 34;
                    break;
                }
            }
        }

        /**
         * Draws every line, centred at x with anchor 17 (TOP|HCENTER), 17 px apart. Example:
         * failureText from y 10 puts its three lines at 10, 27 and 44.
         */
        private void drawLines(Graphics g, String contents[], int x, int y) {
            g.setFont(Font.getFont(0, 1, 8));
            for(int i = 0; i < contents.length; i++) {
                g.setColor(255, 255, 255);
                g.drawString(contents[i], x, y + i * 17, 17);
            }

        }

        // Draws page "choice" of the text, num lines per page, with an arrow when the page is full
        private void drawPagedLines(Graphics g, String contents[], int x, int y, int num) {
            g.setFont(Font.getFont(0, 1, 8));
            int count = 0;
            int ln = (contents.length - choice * num) > num ? num : contents.length - choice * num;
            for(int i = choice * num; i < ln + choice * num; i++) {
                g.setColor(255, 255, 255);
                // Lines on a page are 16 px apart, one less than in drawLines.
                g.drawString(contents[i], x, y + count * 16, 17);
                count++;
            }
            // The arrow appears only on a full page. The last help page has 3 lines and gets none,
            // while a text that fills its last page exactly, as the 6-line second page of
            // introText does, still shows one.
            if (count == num) {
                g.drawImage(arrowImage, 88, 200, 3);
            }

        }

        /**
         * Called from the timer thread through TickTask state 0. repaint only asks for a paint,
         * which happens later on the UI thread.
         */
        public final void refresh() {
            repaint();
        }
    }

    /**
     * Plays one map. grid holds 22 columns by 11 rows of 16 px tiles, and the 176 px wide view
     * shows 11 columns at a time, shifted by scrollX. tick counts down time and runs the intro
     * scroll and the message banners, keyPressed moves the cursor and lays the pipe at the head of
     * pipeQueue, and a laid pipe that completes the route or a clock that reaches zero sends
     * control back to MenuCanvas.
     */
    final class GameScreen extends GameCanvas {
        public int timeLeft;
        public int scrollX;
        public int frame;
        public boolean placing;
        public boolean routeBlocked;
        public boolean hurryWarning;
        public int levelScore;
        public int totalScore;
        public boolean resumeGame;
        public boolean levelLocked;
        public int cursor;
        /**
         * Cell values: 0 is empty and is the only value that can take a pipe; 1 to 6 are laid
         * pipes (a queue value plus 1); 30 and 31 are the oil field and refinery pictures; 11 to
         * 15, 21 to 24 and 41 to 44 are scenery; -1 draws nothing but, being nonzero, also blocks
         * a pipe.
         */
        public int grid[];
        public Image oilMill1Image;
        public boolean paused;
        public Image background;
        public Image nextBgImage;
        public Image nextImage;
        public Image oilMillImage;
        public Image unitImage;
        public Image timeImage;
        public Image girlImage;
        public Image arrowImage;
        /**
         * pipeQueue[0] is the piece under the cursor and [1] to [3] are previewed in the top bar.
         * Values run from 0 to 5, and each is one less than the grid value it becomes.
         */
        public int pipeQueue[];
        public int pipeCount;
        public Image river1;
        public Image river2;
        public Image river3;
        public Image river4;
        public Image river5;
        public Image tree1;
        public Image tree2;
        public Image tree3;
        public Image tree4;
        public Image other1;
        public Image other2;
        public Image other3;
        public Image other4;
        /**
         * Six pipe pictures, indexed by queue value, so grid value v uses pipeImages[v - 1].
         */
        public Image pipeImages[];
        public Random random;

        private final LyuboilaM2 outer;

        /**
         * The grid is not built here; resetLevel creates it, so paint and keyPressed need state 34
         * to have run first.
         */
        GameScreen() {
            super(false);
            outer = LyuboilaM2.this;
            pipeQueue = new int[4];
            pipeImages = new Image[6];
            random = new Random();
        }

        /**
         * Loads the shared pieces, then the background and scenery for the selected map. One try
         * covers all of them, so a failure stops the loading at that image and leaves the later
         * fields as they were.
         */
        public final void loadImages() {
            try {
                nextBgImage = Image.createImage("/nextbg.png");
                nextImage = Image.createImage("/next.png");
                oilMillImage = Image.createImage("/oilmill.png");
                oilMill1Image = Image.createImage("/oilmill1.png");
                pipeImages[0] = Image.createImage("/p1.png");
                pipeImages[1] = Image.createImage("/p2.png");
                pipeImages[2] = Image.createImage("/p3.png");
                pipeImages[3] = Image.createImage("/p4.png");
                pipeImages[4] = Image.createImage("/p5.png");
                pipeImages[5] = Image.createImage("/p6.png");
                unitImage = Image.createImage("/unit.png");
                timeImage = Image.createImage("/time.png");
                girlImage = Image.createImage("/girl.png");
                arrowImage = Image.createImage("/arrow2.png");
                // Map 0 uses rivers 1, 2, 4 and 5 with trees 1 to 4; map 1 uses the other set with
                // trees 1 to 4; map 2 uses rivers 1 to 5, tree3 and others 3 and 4. These sets
                // match the tile values found in each map's grid.
                switch(outer.menuCanvas.selectedLevel) {
                case 0:
                    background = Image.createImage("/gamebg1.png");
                    river1 = Image.createImage("/river1.png");
                    river2 = Image.createImage("/river2.png");
                    river4 = Image.createImage("/river4.png");
                    river5 = Image.createImage("/river5.png");
                    tree1 = Image.createImage("/tree1.png");
                    tree2 = Image.createImage("/tree2.png");
                    tree3 = Image.createImage("/tree3.png");
                    tree4 = Image.createImage("/tree4.png");
                    break;

                case 1:
                    background = Image.createImage("/gamebg2.png");
                    other1 = Image.createImage("/other1.png");
                    other2 = Image.createImage("/other2.png");
                    other3 = Image.createImage("/other3.png");
                    other4 = Image.createImage("/other4.png");
                    tree1 = Image.createImage("/tree1.png");
                    tree2 = Image.createImage("/tree2.png");
                    tree3 = Image.createImage("/tree3.png");
                    tree4 = Image.createImage("/tree4.png");
                    break;

                case 2:
                    background = Image.createImage("/gamebg3.png");
                    river1 = Image.createImage("/river1.png");
                    river2 = Image.createImage("/river2.png");
                    river3 = Image.createImage("/river3.png");
                    river4 = Image.createImage("/river4.png");
                    river5 = Image.createImage("/river5.png");
                    tree3 = Image.createImage("/tree3.png");
                    other4 = Image.createImage("/other4.png");
                    other3 = Image.createImage("/other3.png");
                    break;

                default:
                    return;
                }
            } catch(Exception ex) {
            }
        }

        /**
         * Frees the same fields loadImages filled for the current selectedLevel, so it has to run
         * before selectedLevel changes.
         */
        private void releaseImages() {
            nextBgImage = null;
            nextImage = null;
            oilMillImage = null;
            oilMill1Image = null;
            pipeImages[0] = null;
            pipeImages[1] = null;
            pipeImages[2] = null;
            pipeImages[3] = null;
            pipeImages[4] = null;
            pipeImages[5] = null;
            unitImage = null;
            timeImage = null;
            girlImage = null;
            arrowImage = null;
            switch(outer.menuCanvas.selectedLevel) {
            case 0:
                background = null;
                river1 = null;
                river2 = null;
                river4 = null;
                river5 = null;
                tree1 = null;
                tree2 = null;
                tree3 = null;
                tree4 = null;
                break;

            case 1:
                background = null;
                other1 = null;
                other2 = null;
                other3 = null;
                other4 = null;
                tree1 = null;
                tree2 = null;
                tree3 = null;
                tree4 = null;
                break;

            case 2:
                background = null;
                river1 = null;
                river2 = null;
                river3 = null;
                river4 = null;
                river5 = null;
                tree3 = null;
                other4 = null;
                other3 = null;
                break;
            }
        }

        /**
         * Starts the selected map from scratch: clears the score and flags, puts the cursor and
         * timer back, draws four random pieces and builds a new grid from the literal map.
         */
        public final void resetLevel() {
            levelScore = 0;
            resumeGame = false;
            paused = false;
            levelLocked = false;
            pipeCount = 0;
            placing = false;
            routeBlocked = false;
            // Cell 18 is row 0, column 18, just left of the oil field tile (value 30) at cell 19
            // in all three maps; the route has to start there.
            cursor = 18;
            // Counted in ticks of about 60 ms, so 2000 is roughly two minutes of placing time, not
            // counting the frozen banner ticks.
            timeLeft = 2000;
            scrollX = 0;
            // nextInt() % 6 lies between -5 and 5, and Math.abs folds it into 0 to 5.
            for(int i = 0; i < 4; i++)
                pipeQueue[i] = Math.abs(random.nextInt() % 6);

            // Level maps are 22 columns by 11 rows
            switch(outer.menuCanvas.selectedLevel) {
            case 0:
                // Row 9 starts with the refinery tile 31 at cell 198 followed by two -1 cells,
                // which makes cell 201 (row 9, column 3) the first free cell right of the
                // refinery.
                grid = (new int[] {
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 30, -1, -1,
                    0, 0, 15, 0, -1, 0, 21, -1, 0, 0, 0, 21, -1, 0, 0, 0, 23, 0, 0, -1, -1, -1,
                    23, 0, 0, -1, -1, 21, -1, -1, 0, 0, 0, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 23, -1, 0, -1, -1, 0, 0, 21, -1, 11, 23, -1, 23, 0, 12, -1, 0, 0, 0, 0,
                    0, 0, -1, -1, 24, -1, 23, 0, 0, -1, -1, 23, -1, -1, 23, 0, -1, -1, 0, 0, 0, 0,
                    0, 0, -1, -1, -1, -1, 0, 0, 0, 0, 23, -1, -1, -1, 0, 0, 0, 0, 0, 22, -1, 0,
                    0, 23, -1, -1, -1, -1, 0, 21, -1, 0, 0, -1, -1, -1, 0, 24, -1, 0, 0, -1, -1, 0,
                    0, 0, -1, 0, 0, 0, 0, -1, -1, 0, 0, -1, -1, 23, 0, -1, -1, 23, 0, 0, 0, 23,
                    0, 0, 0, 0, 23, 0, -1, -1, 14, -1, 0, 0, 0, 0, 0, -1, -1, -1, 0, 0, 0, 0,
                    31, -1, -1, 0, 0, -1, -1, 23, -1, -1, 0, 21, -1, 0, 0, 23, -1, -1, 22, -1, 0, 0,
                    -1, -1, -1, 0, -1, 0, 0, 0, -1, 0, 0, -1, -1, 23, 0, -1, 0, 0, -1, -1, 0, 0
                });
                break;

            case 1:
                grid = (new int[] {
                    0, 0, 0, 0, 23, 44, 0, 0, 0, 0, 44, 23, 44, 0, 0, 0, 44, 0, 0, 30, -1, -1,
                    0, 41, -1, -1, 44, 0, 0, 44, 44, 0, 0, 0, 44, 0, 23, 0, 0, 0, 0, -1, -1, -1,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 44, 44, 0, 0, 0, 0, 44, 44, 0, 0, 0, 0, 0,
                    22, -1, 0, 0, 43, -1, 0, 0, 44, 23, 23, 44, 44, 0, 44, 0, 0, 0, 44, 44, 44, 0,
                    -1, -1, 0, 0, -1, -1, -1, 0, 0, 0, 44, 0, 0, 44, 0, 0, 0, 44, 0, 0, 0, 44,
                    0, 24, -1, 0, 21, -1, 23, 0, 41, -1, -1, 0, 0, 0, 44, 0, 0, 0, 0, 0, 0, 0,
                    0, -1, -1, 0, -1, 21, -1, 0, 0, 0, 0, 0, 44, 0, 0, 0, 43, -1, 0, 44, 0, 23,
                    0, -1, -1, 0, 0, -1, -1, 23, 0, 0, 0, 0, 42, -1, -1, 44, -1, -1, -1, 44, 0, 23,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 24, -1, 0, -1, -1, -1, 0, 44, 44, 44, 0, 0, 0,
                    31, -1, -1, 0, 42, -1, -1, 0, 0, -1, -1, 0, 0, 0, 0, 0, 0, 0, 23, 0, 21, -1,
                    -1, -1, -1, 0, -1, -1, -1, 0, 0, -1, -1, 0, 0, 0, 0, 0, 23, 0, 0, 0, -1, -1
                });
                break;

            case 2:
                grid = (new int[] {
                    13, 0, 44, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 13, 0, 44, -1, 0, 0, 30, -1, -1,
                    0, 44, -1, 44, 0, 12, -1, 11, 0, -1, 0, 0, 0, 0, 44, -1, 0, 0, 0, -1, -1, -1,
                    44, -1, -1, 44, 0, -1, -1, 0, -1, -1, 44, 0, 0, 44, -1, -1, 0, -1, 0, 0, 0, 0,
                    -1, -1, 44, 0, 0, 12, -1, -1, -1, -1, 14, -1, 0, 44, -1, 15, 0, -1, 43, -1, 0, 0,
                    -1, 44, 14, -1, 0, -1, -1, -1, -1, -1, -1, -1, 0, -1, 0, 0, 0, -1, -1, -1, -1, 0,
                    0, 44, -1, -1, 0, -1, -1, -1, -1, 11, -1, -1, 0, 0, 0, 44, -1, 0, 44, 44, 44, 0,
                    0, 44, -1, 44, 0, 44, -1, 14, -1, 44, -1, -1, 0, 14, -1, 44, -1, 44, 0, 23, 0, 0,
                    0, 0, 44, 0, 0, 0, 44, -1, -1, -1, -1, -1, 0, -1, -1, -1, -1, 23, 23, 44, 0, 44,
                    -1, -1, 0, 0, 23, 44, 0, -1, 0, -1, -1, -1, 0, -1, 44, -1, -1, 44, 0, 0, 0, 0,
                    31, -1, -1, 0, 0, 0, 44, 44, 44, -1, -1, 23, 0, 0, 0, -1, 44, 0, 23, 0, 12, -1,
                    -1, -1, -1, 0, 23, 0, 0, 0, 0, 0, 0, 0, 0, 23, 0, 0, 0, 0, 0, 0, -1, -1
                });
                break;
            }
        }

        // Follows the laid pipes from the oil field tile (18) and reports whether they reach the refinery tile (201).
        // Directions: 1 up, 2 down, 3 left, 4 right.
        private boolean isPathConnected() {
            // The walk keeps the current cell in position and the cell it just left in
            // nextPosition. Reading the pipe shapes off the checks below: value 1 opens top and
            // right, 2 bottom and right, 3 bottom and left, 4 top and left, 5 top and bottom, 6
            // left and right.
            int position = 18;
            int nextPosition = 18;
            int direction = 0;
            do {
                // Each case picks the opening the walk did not come in by, telling the entry side
                // from the previous cell's value and position. An empty or scenery cell ends the
                // walk with false.
                switch(grid[position]) {
                default:
                    return false;

                case 1:
                    // On the first step both indices are 18. Only value 2 (heads down) and value 6
                    // (heads left) have a start rule, since both open to the right toward the oil
                    // field; any other first piece returns false.
                    if(position == nextPosition)
                        return false;
                    if(grid[nextPosition] == 2 || grid[nextPosition] == 5) {
                        direction = 4;
                        break;
                    }
                    if(grid[nextPosition] == 3) {
                        direction = nextPosition <= position ? 4 : 1;
                        break;
                    } else {
                        direction = 1;
                        break;
                    }

                case 2:
                    // Example start: a 2 at cell 18 heads down, so the next step checks cell 40
                    // for value 1, 4 or 5.
                    if(position == nextPosition) {
                        direction = 2;
                        break;
                    }
                    if(grid[nextPosition] == 1 || grid[nextPosition] == 5) {
                        direction = 4;
                        break;
                    }
                    if(grid[nextPosition] == 4) {
                        direction = nextPosition - position != 1 ? 4 : 2;
                        break;
                    } else {
                        direction = 2;
                        break;
                    }

                case 3:
                    if(position == nextPosition)
                        return false;
                    if(grid[nextPosition] == 4 || grid[nextPosition] == 5) {
                        direction = 3;
                        break;
                    }
                    if(grid[nextPosition] == 1) {
                        direction = nextPosition <= position ? 2 : 3;
                        break;
                    } else {
                        direction = 2;
                        break;
                    }

                case 4:
                    if(position == nextPosition)
                        return false;
                    if(grid[nextPosition] == 3 || grid[nextPosition] == 5) {
                        direction = 3;
                        break;
                    }
                    if(grid[nextPosition] == 2) {
                        direction = position - nextPosition != 1 ? 3 : 1;
                        break;
                    } else {
                        direction = 1;
                        break;
                    }

                case 5:
                    if(position == nextPosition)
                        return false;
                    if(grid[nextPosition] == 1 || grid[nextPosition] == 4) {
                        direction = 1;
                        break;
                    }
                    if(grid[nextPosition] == 5) {
                        direction = nextPosition >= position ? 1 : 2;
                        break;
                    } else {
                        direction = 2;
                        break;
                    }

                case 6:
                    if(position == nextPosition) {
                        direction = 3;
                        break;
                    }
                    if(grid[nextPosition] == 1 || grid[nextPosition] == 2) {
                        direction = 4;
                        break;
                    }
                    if(grid[nextPosition] == 6) {
                        direction = nextPosition >= position ? 3 : 4;
                        break;
                    } else {
                        direction = 3;
                        break;
                    }
                }

                // The step must land on a tile whose opening faces back. Moving up needs 2, 3 or
                // 5; down needs 1, 4 or 5; left needs 1, 2 or 6; right needs 3, 4 or 6. A step
                // that would leave the map ends the walk with false.
                switch(direction) {
                case 1:
                    if(position / 22 > 0) {
                        nextPosition = position;
                        position -= 22;
                    } else
                        return false;
                    if(grid[position] != 2 && grid[position] != 3 && grid[position] != 5)
                        return false;
                    // Reaching cell 201 counts only when the piece there opens to the left toward
                    // the refinery: 3 when coming up, 4 when coming down and 6 when moving left. A
                    // rightward step never ends the walk with true.
                    if(position == 201 && grid[position] == 3)
                        return true;
                    break;

                case 2:
                    if(position / 22 < 10) {
                        nextPosition = position;
                        position += 22;
                    } else
                        return false;
                    if(grid[position] != 1 && grid[position] != 4 && grid[position] != 5)
                        return false;
                    if(position == 201 && grid[position] == 4)
                        return true;
                    break;

                case 3:
                    if(position % 22 > 0) {
                        nextPosition = position;
                        position--;
                    } else
                        return false;
                    if(grid[position] != 1 && grid[position] != 2 && grid[position] != 6)
                        return false;
                    if(position == 201 && grid[position] == 6)
                        return true;
                    break;

                case 4:
                    if(position % 22 < 21) {
                        nextPosition = position;
                        position++;
                    } else
                        return false;
                    if(grid[position] != 3 && grid[position] != 4 && grid[position] != 6)
                        return false;
                    break;
                }
            } while(true);
        }

        public final void paint(Graphics g) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 250, 250);
            if(paused) {
                g.setColor(0, 0, 0);
                g.fillRect(5, 88, 166, 20);
                g.setFont(Font.getFont(0, 1, 0));
                g.setColor(255, 255, 255);
                g.drawString("- pause -", 88, 90, 17);
                return;
            }
            // The background picture is drawn twice, 176 px apart, so the two copies cover the 352
            // px wide map at any scroll offset.
            g.drawImage(background, -176 + scrollX, 0, 20);
            g.drawImage(background, 0 + scrollX, 0, 20);
            g.drawImage(unitImage, 0, 0, 20);
            g.drawImage(timeImage, 10, 12, 20);
            g.setFont(Font.getFont(0, 1, 0));
            g.setColor(255, 255, 255);
            g.drawString((new StringBuffer()).append("").append(timeLeft).toString(), 40, 8, 20);
            g.drawImage(nextImage, 80, 12, 20);
            g.drawImage(nextBgImage, 110, 8, 20);
            g.drawImage(pipeImages[pipeQueue[1]], 111, 9, 20);
            g.drawImage(nextBgImage, 130, 8, 20);
            g.drawImage(pipeImages[pipeQueue[2]], 131, 9, 20);
            g.drawImage(nextBgImage, 150, 8, 20);
            g.drawImage(pipeImages[pipeQueue[3]], 151, 9, 20);
            // Tile position: x = column * 16 - 176 + scrollX and y = row * 16 + 32, leaving a 32
            // px bar at the top. Example: cell 201 (column 3, row 9) with scrollX 176 lands at
            // (48, 176). Cells with -1 or 0 have no case and draw nothing.
            for(int i = 0; i < grid.length; i++)
                switch(grid[i]) {
                case 1:
                    g.drawImage(pipeImages[0], i % 22 * 16 - 176 + scrollX, i / 22 * 16 + 32, 20);
                    break;

                case 2:
                    g.drawImage(pipeImages[1], i % 22 * 16 - 176 + scrollX, i / 22 * 16 + 32, 20);
                    break;

                case 3:
                    g.drawImage(pipeImages[2], i % 22 * 16 - 176 + scrollX, i / 22 * 16 + 32, 20);
                    break;

                case 4:
                    g.drawImage(pipeImages[3], i % 22 * 16 - 176 + scrollX, i / 22 * 16 + 32, 20);
                    break;

                case 5:
                    g.drawImage(pipeImages[4], i % 22 * 16 - 176 + scrollX, i / 22 * 16 + 32, 20);
                    break;

                case 6:
                    g.drawImage(pipeImages[5], i % 22 * 16 - 176 + scrollX, i / 22 * 16 + 32, 20);
                    break;

                case 30:
                    g.drawImage(oilMillImage, i % 22 * 16 - 176 + scrollX, i / 22 * 16 + 32, 20);
                    break;

                case 21:
                    g.drawImage(tree1, i % 22 * 16 - 176 + scrollX, i / 22 * 16 + 32, 20);
                    break;

                case 22:
                    g.drawImage(tree2, i % 22 * 16 - 176 + scrollX, i / 22 * 16 + 32, 20);
                    break;

                case 23:
                    g.drawImage(tree3, i % 22 * 16 - 176 + scrollX, i / 22 * 16 + 32, 20);
                    break;

                case 24:
                    g.drawImage(tree4, i % 22 * 16 - 176 + scrollX, i / 22 * 16 + 32, 20);
                    break;

                case 41:
                    g.drawImage(other1, i % 22 * 16 - 176 + scrollX, i / 22 * 16 + 32, 20);
                    break;

                case 42:
                    g.drawImage(other2, i % 22 * 16 - 176 + scrollX, i / 22 * 16 + 32, 20);
                    break;

                case 43:
                    g.drawImage(other3, i % 22 * 16 - 176 + scrollX, i / 22 * 16 + 32, 20);
                    break;

                case 44:
                    g.drawImage(other4, i % 22 * 16 - 176 + scrollX, i / 22 * 16 + 32, 20);
                    break;

                // River values 11, 13 and 15 draw tree3 over the river picture; 12 and 14 draw the
                // river alone.
                case 11:
                    g.drawImage(river1, i % 22 * 16 - 176 + scrollX, i / 22 * 16 + 32, 20);
                    g.drawImage(tree3, i % 22 * 16 - 176 + scrollX, i / 22 * 16 + 32, 20);
                    break;

                case 13:
                    g.drawImage(river3, i % 22 * 16 - 176 + scrollX, i / 22 * 16 + 32, 20);
                    g.drawImage(tree3, i % 22 * 16 - 176 + scrollX, i / 22 * 16 + 32, 20);
                    break;

                case 15:
                    g.drawImage(river5, i % 22 * 16 - 176 + scrollX, i / 22 * 16 + 32, 20);
                    g.drawImage(tree3, i % 22 * 16 - 176 + scrollX, i / 22 * 16 + 32, 20);
                    break;

                case 12:
                    g.drawImage(river2, i % 22 * 16 - 176 + scrollX, i / 22 * 16 + 32, 20);
                    break;

                case 14:
                    g.drawImage(river4, i % 22 * 16 - 176 + scrollX, i / 22 * 16 + 32, 20);
                    break;

                case 31:
                    g.drawImage(oilMill1Image, i % 22 * 16 - 176 + scrollX, i / 22 * 16 + 32, 20);
                    break;
                }

            // During the intro: the map text shows for frames 0 to 34, then an arrow blinks three
            // times at (116, 34) next to the start cell 18. After the scroll to the left half, a
            // second arrow blinks at -128 + scrollX, which is x 48 when scrollX is 176: the column
            // of cell 201.
            if(!placing) {
                if(frame < 35) {
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 152, 176, 55);
                    g.drawImage(girlImage, 2, 170, 20);
                    g.setFont(Font.getFont(0, 1, 8));
                    g.setColor(255, 255, 255);
                    switch(outer.menuCanvas.selectedLevel) {
                    case 0:
                        g.drawString("Lay the pipeline from", 100, 153, 17);
                        g.drawString("the Azerbaijani Field", 100, 169, 17);
                        g.drawString("to Iran", 100, 185, 17);
                        break;

                    case 1:
                        g.drawString("Lay the pipeline from", 100, 153, 17);
                        g.drawString("the Tarim Basin to", 100, 169, 17);
                        g.drawString("oil hungry China", 100, 185, 17);
                        break;

                    case 2:
                        g.drawString("Lay the pipeline through", 100, 153, 17);
                        g.drawString("the mountains of", 100, 169, 17);
                        g.drawString("Kazakhastan to Al Daira", 100, 185, 17);
                        break;
                    }
                } else if(frame >= 35 && frame < 40)
                    g.drawImage(arrowImage, 116, 34, 20);
                else if(frame >= 45 && frame < 50)
                    g.drawImage(arrowImage, 116, 34, 20);
                else if(frame >= 55 && frame < 60)
                    g.drawImage(arrowImage, 116, 34, 20);
                else if(frame >= 70 && frame < 75)
                    g.drawImage(arrowImage, -128 + scrollX, 176, 20);
                else if(frame >= 80 && frame < 85)
                    g.drawImage(arrowImage, -128 + scrollX, 176, 20);
                else if(frame >= 90 && frame < 95)
                    g.drawImage(arrowImage, -128 + scrollX, 176, 20);
            } else {
                // While placing, the head of the queue is drawn at the cursor cell with the same
                // tile formula, on top of whatever lies there.
                g.drawImage(pipeImages[pipeQueue[0]], cursor % 22 * 16 - 176 + scrollX, cursor / 22 * 16 + 32, 20);
            }
            // Shares the frame counter with tick, which clears the flag once frame reaches 25.
            if(hurryWarning && frame < 25) {
                g.setColor(0, 0, 0);
                g.fillRect(0, 165, 176, 43);
                g.drawImage(girlImage, 2, 170, 20);
                g.setFont(Font.getFont(0, 1, 8));
                g.setColor(255, 255, 255);
                g.drawString("Move faster! Do you", 100, 165, 17);
                g.drawString("want me to spank you?", 100, 180, 17);
            }
            if(routeBlocked && frame < 25) {
                g.setColor(0, 0, 0);
                g.fillRect(0, 165, 176, 43);
                g.drawImage(girlImage, 2, 170, 20);
                g.setFont(Font.getFont(0, 1, 8));
                g.setColor(255, 255, 255);
                g.drawString("The route is blocked,find", 100, 165, 17);
                g.drawString("another way around it", 30, 180, 20);
            }
        }

        public final void keyPressed(int keyCode) {
            try {
                // Keys are ignored during the intro and while a banner shows. paused is not
                // checked, so the pause toggle below still works while paused.
                if(!placing || routeBlocked || hurryWarning)
                    return;
                switch(getGameAction(keyCode)) {
                case UP:
                case KEY_NUM2:
                    // Moves a whole row (22 cells) up unless the cursor is already in row 0.
                    if(cursor / 22 > 0)
                        cursor = cursor - 22;
                    else
                        return;
                    break;

                case RIGHT:
                case KEY_NUM6:
                    if(cursor % 22 < 21) {
                        cursor = cursor + 1;
                        // Scrolling keeps the cursor near the middle: scrollX works out to 16 *
                        // (16 - column), with the column held between 5 and 16. Example: at column
                        // 10 scrollX is 96 and the cursor tile is drawn at x 80.
                        if(cursor % 22 > 5 && cursor % 22 <= 16)
                            scrollX -= 16;
                    } else {
                        return;
                    }
                    break;

                case DOWN:
                case KEY_NUM8:
                    if(cursor / 22 < 10)
                        cursor = cursor + 22;
                    else
                        return;
                    break;

                case LEFT:
                case KEY_NUM4:
                    if(cursor % 22 > 0) {
                        cursor = cursor - 1;
                        // Mirror of the rightward rule: moving from column k + 1 to k, for k from
                        // 5 to 15, undoes exactly the 16 px that the opposite move took away.
                        if(cursor % 22 >= 5 && cursor % 22 < 16)
                            scrollX += 16;
                    } else {
                        return;
                    }
                    break;

                case FIRE:
                case KEY_NUM5:
                    // Only an empty cell takes a pipe. Trees, rivers, pictures, -1 cells and laid
                    // pipes raise the blocked banner instead, and nothing can be removed once
                    // laid.
                    if(grid[cursor] == 0) {
                        // Stores the queue value plus 1, then shifts the preview forward and draws
                        // a new random piece into the last slot.
                        grid[cursor] = pipeQueue[0] + 1;
                        pipeQueue[0] = pipeQueue[1];
                        pipeQueue[1] = pipeQueue[2];
                        pipeQueue[2] = pipeQueue[3];
                        pipeQueue[3] = Math.abs(random.nextInt() % 6);
                        pipeCount++;
                        // The whole route is traced again after each piece, so the level ends on
                        // the piece that completes it.
                        if(isPathConnected()) {
                            // Example: 1200 ticks left and 30 pipes laid on this level gives
                            // 1200 + 70 * 10 = 1900. Past 100 pipes the second term is negative,
                            // and a total below zero is clamped to 0.
                            levelScore = timeLeft + (100 - pipeCount) * 10;
                            levelScore = levelScore < 0 ? 0 : levelScore;
                            totalScore += levelScore;
                            // paused stops tick from running the clock. The game images are freed
                            // before the menu's are loaded, and the menu then shows the level-won
                            // page, state 22.
                            paused = true;
                            releaseImages();
                            outer.menuCanvas.loadImages();
                            outer.menuCanvas.selected = 0;
                            outer.menuCanvas.state = 22;
                            tickTask.state = 0;
                            g.show(outer.menuCanvas);
                        } else {
                            return;
                        }
                    } else {
                        // The banner stays for 25 ticks while the clock is frozen, and the key
                        // handler ignores input until it clears.
                        routeBlocked = true;
                        repaint();
                        return;
                    }
                    break;

                default:
                    // Key 0 rotates the pipe about to be laid
                    if(keyCode == KEY_NUM0) {
                        // Turns the current piece: corner values 0 to 3 cycle 0, 1, 2, 3, 0 (grid
                        // shapes top-right, bottom-right, bottom-left, top-left), and the two
                        // straight pieces 4 and 5 swap.
                        switch(pipeQueue[0]) {
                            case 0:
                                pipeQueue[0] = 1;
                                break;

                            case 1:
                                pipeQueue[0] = 2;
                                break;

                            case 2:
                                pipeQueue[0] = 3;
                                break;

                            case 3:
                                pipeQueue[0] = 0;
                                break;

                            case 4:
                                pipeQueue[0] = 5;
                                break;

                            case 5:
                                pipeQueue[0] = 4;
                                break;
                        }
                    }
                    // Keys 21, -21 and KEY_STAR open the pause menu. resumeGame = true
                    // is what menu state 10 reads as a game waiting to be resumed.
                    if(keyCode == -21 || keyCode == 21 || keyCode == KEY_STAR) {
                        paused = true;
                        resumeGame = true;
                        releaseImages();
                        outer.menuCanvas.loadImages();
                        outer.menuCanvas.selected = 0;
                        // Relabels the first main menu row. The main menu's first row then leads
                        // to state 10, which resumes the game.
                        outer.menuCanvas.menuItems[0] = "Continue Game";
                        outer.menuCanvas.state = 3;
                        tickTask.state = 0;
                        g.show(outer.menuCanvas);
                        return;
                    } else if(keyCode == -22 || keyCode == KEY_POUND || keyCode == 22) {
                        // The pound key or right soft key toggles the pause; while paused, tick
                        // returns at once and paint draws only the pause banner.
                        paused = !paused;
                        repaint();
                        return;
                    } else {
                        return;
                    }
                }
            } catch(Exception ex) {
                return;
            }
        }

        /**
         * Runs once per timer period while tickTask.state is 1. The frame counter is shared by the
         * intro, the blocked banner and the hurry banner.
         */
        public final void tick() {
            if(paused)
                return;
            if(!placing) {
                // Intro: scroll across the map and back before play starts
                frame++;
                // Frames 60 to 70 add 11 * 16 = 176 px, showing the left half with the refinery.
                // Frames 95 to 105 take it back to 0.
                if(frame >= 60 && frame <= 70)
                    scrollX += 16;
                if(frame >= 95 && frame <= 105)
                    scrollX -= 16;
                // At frame 106 the intro ends: the counter is reused for banners and placing
                // starts with the right half in view.
                if(frame == 106) {
                    frame = 0;
                    placing = true;
                }
            } else
            if(routeBlocked) {
                // The blocked banner lasts 25 ticks, then the counter resets.
                frame++;
                if(frame == 25) {
                    routeBlocked = false;
                    frame = 0;
                }
            }
            // timeLeft starts at 2000, so the warning fires at 1800, 1350, 900 and 450. Time is
            // frozen while the banner shows; on its 25th tick the flag clears and the same tick
            // takes the time down to 1799, so the check does not fire again at that value.
            if(timeLeft < 3000 && timeLeft % 450 == 0)
                hurryWarning = true;
            if(hurryWarning) {
                frame++;
                if(frame == 25) {
                    hurryWarning = false;
                    frame = 0;
                }
            }
            if(placing && !routeBlocked && !hurryWarning) {
                // Counts down only while placing and no banner is up.
                timeLeft--;
                // At zero the level is lost: play stops, the images swap and the menu shows the
                // game-over page, state 21.
                if(timeLeft == 0) {
                    paused = true;
                    releaseImages();
                    outer.menuCanvas.loadImages();
                    outer.menuCanvas.selected = 0;
                    outer.menuCanvas.state = 21;
                    tickTask.state = 0;
                    g.show(outer.menuCanvas);
                }
            }
            repaint();
        }
    }

    /**
     * A Form for the online list, driven by tick through its state counter. The menu sets state 1,
     * the first tick appends a wait message, and state grows by one each tick. The tick that finds
     * state 10 runs fetchScores on the timer thread. A successful parse sets state to 0, which
     * stops the counting.
     */
    final class GlobalScorecard extends Form implements CommandListener {
        public int state;
        private String rawData;
        private Command backCommand;
        private Alert errorAlert;
        private String[][] rows;

        private final LyuboilaM2 outer;

        public GlobalScorecard() {
            super("Global Scorecard");
            outer = LyuboilaM2.this;
            backCommand = new Command("Back", Command.BACK, 1);
            errorAlert = new Alert("Connection Error");
            errorAlert.setString("Couldn't retrieve data from the server.");
            errorAlert.setType(AlertType.ERROR);
            errorAlert.setTimeout(3000);
            setCommandListener(this);
        }

        /**
         * The fetch runs before the increment, so on the tick that finds 10 a successful parse
         * leaves state at 0 and the state > 0 test fails.
         */
        public final void tick() {
            if(state == 10)
                fetchScores();
            if(state == 1)
                append("Please wait while retrieving online scores...");
            if(state > 0)
                state++;
        }

        /**
         * Reads the whole reply into rawData and hands it to parseScores. Any exception, including
         * one from parsing, sends the player back to the main menu with the error alert and
         * empties the form.
         */
        private void fetchScores() {
            try {
                // Eleven rows of name and score; parseScores writes rows one after another, so a
                // reply with more than eleven rows raises an exception that fetchScores catches.
                rows = new String[11][2];
                rawData = "";
                String url = "http://www.acmegames.example/backend/globalhighscore.asp?game=Lyuboila&series=M2&top=10";
                HttpConnection hc = (HttpConnection)Connector.open(url);
                InputStream is = hc.openInputStream();
                hc.getType();
                // getLength returns -1 when the server gives no length, and the loop below then
                // reads byte by byte until the stream ends.
                int length = (int) hc.getLength();
                hc.getResponseCode();
                if (length > 0) {
                    byte[] theData = new byte[length];
                    new DataInputStream(is).readFully(theData);
                    for (int i = 0; i < theData.length; i++) {
                        // Each byte becomes one char, so only single-byte characters come through
                        // as they were sent.
                        rawData += (char)theData[i];
                    }
                } else {
                    int ch;
                    while ((ch = is.read()) != -1) {
                        rawData += (char)ch;
                    }
                }
                is.close();
                hc.close();
                parseScores();
            }
            catch(Exception e) {
                // The alert shows first and then gives way to the menu, whose state is set to the
                // main menu and whose ticks are routed back.
                outer.menuCanvas.state = 2;
                outer.tickTask.state = 0;
                g.show(errorAlert, outer.menuCanvas);
                for(; size() > 0; delete(size() - 1));
                e.printStackTrace();
            }
        }

        // The server answers "name~~score~~name~~score...". fetchScores() shows the error alert for
        // data that cannot be parsed.
        private void parseScores() {
            int row = 0;
            int col = 0;
            // Removes the wait message appended in tick.
            delete(0);
            // Other cells start as null, and += on null would produce the text "null", so each new
            // cell is set to "" before it is filled.
            rows[0][0] = "";
            int i = 0;
            do {
                if(i >= rawData.length())
                    break;
                // A "~~" pair moves to the next column, or to the next row after a score. Example:
                // "P~~500~~Q~~420" gives rows[0] = {"P", "500"} and rows[1] = {"Q", "420"}; the
                // second '~' is skipped by the extra i++.
                if(rawData.charAt(i) == '~' && rawData.charAt(i + 1) == '~') {
                    if(col == 1) {
                        col = 0;
                        row++;
                    } else {
                        col++;
                    }
                    rows[row][col] = "";
                    i++;
                } else {
                    rows[row][col] += rawData.charAt(i);
                }
                i++;
            } while(true);
            try {
                while(size() > 0)
                    delete(size() - 1);
                append("Top 10 scores\n");
                for(int j = 0; j < 10; j++) {
                    // At most ten rows are listed, and only rows with a name, or with a score
                    // after an empty name.
                    if(rows[j][0] != null && (rows[j][0].length() != 0 || rows[j][1] != null))
                        append((new StringBuffer()).append("").append(j + 1).append(". ").append(rows[j][0]).append(" - ").append(rows[j][1]).append("\n").toString());
                }

            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
            // Adds Back and sets state to 0, which stops the tick counter until the menu starts it
            // again.
            addCommand(backCommand);
            state = 0;
        }

        /**
         * Back returns to the main menu, empties the form and removes the command, so the next
         * visit starts with a blank form.
         */
        public final void commandAction(Command c, Displayable d) {
            if(c == backCommand) {
                outer.menuCanvas.state = 2;
                outer.tickTask.state = 0;
                g.show(outer.menuCanvas);
                for(; size() > 0; delete(size() - 1));
                removeCommand(backCommand);
            }
        }
    }

    /**
     * Collects name, email and country. OK records the score in the local top five, saves the
     * profile, then goes on to SubmitPoints or back to the menu depending on fromGame. The
     * constructor prefills the fields from the saved profile.
     */
    final class SubmitScore  extends Form implements CommandListener {
        private Command okCommand;
        private Command cancelCommand;
        private TextField emailField;
        private TextField nameField;
        private TextField countryField;
        private String remaining;
        private String parts[];
        public String email;
        public String country;
        public String playerName;
        public int finalScore;
        public boolean fromGame;
        private final LyuboilaM2 outer;

        public SubmitScore() {
            super("Submit your score");
            outer = LyuboilaM2.this;
            parts = new String[4];
            okCommand = new Command("OK", Command.SCREEN, 1);
            cancelCommand = new Command("Cancel", Command.CANCEL, 1);
            // Input limits: 15 characters for the name and country, 30 for the email.
            nameField = new TextField("Your name:", "", 15, TextField.ANY);
            emailField = new TextField("Email:", "", 30, TextField.ANY);
            countryField = new TextField("Country:", "", 15, TextField.ANY);
            // Prefill from the saved "name::email::country::" record
            if(outer.scores.profile != null && outer.scores.profile != "") {
                remaining = outer.scores.profile;
                int count = 0;
                do {
                    // Splits the profile at each "::". Example: "X::Y::Z::" yields X, Y and Z with
                    // nothing left, so count is 3. The check on parts.length keeps at most four
                    // pieces.
                    if(remaining.indexOf("::") == -1 || count == parts.length)
                        break;
                    parts[count] = remaining.substring(0, remaining.indexOf("::"));
                    remaining = remaining.substring(remaining.indexOf("::") + 2);
                    count++;
                } while(true);
                // A field holding "::" gives more parts, which can't be told apart, so the form
                // then starts empty.
                if(count == 3) {
                    nameField.setString(parts[0]);
                    emailField.setString(parts[1]);
                    email = parts[1];
                    countryField.setString(parts[2]);
                    country = parts[2];
                }
            }
            addCommand(okCommand);
            addCommand(cancelCommand);
            append(nameField);
            append(emailField);
            append(countryField);
            setCommandListener(this);
        }

        // Inserts the current total into the local top five, shifting lower entries down
        private void insertScore() {
            // Finds the first slot scoring strictly below the new total, so a tie is placed under
            // the existing entry. If no slot is lower, nothing changes.
            for(int idx1 = 0; idx1 < outer.scores.topScores.length; idx1++) {
                if(outer.scores.topScores[idx1] < outer.gameCanvas.totalScore) {
                    int pos = idx1;
                    do {
                        if(pos >= outer.scores.topScores.length - 1)
                            break;
                        int savedScore = outer.scores.topScores[pos + 1];
                        String savedName = outer.scores.topNames[pos + 1];
                        // Each pass swaps slot idx1 with the next one down, which shifts the old
                        // entries from idx1 onward down one place. Example: 50, 40, 30, 20, 10
                        // with a total of 35 gives idx1 2, the swaps leave 50, 40, 10, 30, 20, and
                        // the write below makes it 50, 40, 35, 30, 20, dropping 10.
                        outer.scores.topScores[pos + 1] = outer.scores.topScores[idx1];
                        outer.scores.topNames[pos + 1] = outer.scores.topNames[idx1];
                        outer.scores.topScores[idx1] = savedScore;
                        outer.scores.topNames[idx1] = savedName;
                        pos++;
                    } while(true);
                    // Uses playerName, which commandAction sets before it calls this method.
                    outer.scores.topScores[idx1] = outer.gameCanvas.totalScore;
                    outer.scores.topNames[idx1] = playerName;
                    return;
                }
            }
        }

        /**
         * OK with an empty name does nothing, so the form stays up. Cancel returns to the main
         * menu without saving.
         */
        public final void commandAction(Command c, Displayable d) {
            if(c == okCommand) {
                if(nameField.getString().length() == 0)
                    return;
                finalScore = outer.gameCanvas.totalScore;
                playerName = nameField.getString();
                email = emailField.getString();
                country = countryField.getString();
                insertScore();
                // Saved with a "::" after each field, the layout the constructor splits when the
                // form is next built.
                outer.scores.profile = (new StringBuffer()).append(playerName).append("::").append(email).append("::").append(country).append("::").toString();
                outer.scores.save();
                if(fromGame) {
                    outer.tickTask.state = 3;
                    // setResult runs before the form is shown, so its summary and OK command are
                    // already in place, and tickTask.state 3 routes ticks to it.
                    outer.submitPointsForm.setResult(finalScore, playerName);
                    g.show(outer.submitPointsForm);
                } else {
                    outer.menuCanvas.state = 2;
                    g.show(outer.menuCanvas);
                }
            } else if(c == cancelCommand) {
                outer.menuCanvas.state = 2;
                g.show(outer.menuCanvas);
            }
        }
    }

    /**
     * Sends the score to the server. setResult shows a summary and an OK command; OK sets
     * pendingTicks to 1, and tick counts it up so submit runs on the timer thread nine ticks
     * later. A failure offers Try Again, which restarts the same countdown.
     */
    final class SubmitPoints extends Form implements CommandListener {
        private Command okCommand;
        private Command retryCommand;
        private Command cancelCommand;
        /**
         * 0 means idle. Once set to 1 it climbs each tick, submit runs only when it reaches
         * exactly 10, and it keeps climbing past 10 until OK or Try Again resets it.
         */
        public int pendingTicks;
        private String playerName;
        private int score;
        /**
         * Counts presses of OK or Try Again. Only the first starts a submission, and it is reset
         * after a failure, on cancel and in setResult.
         */
        private int submitCount;

        private final LyuboilaM2 outer;

        public final void tick() {
            if(pendingTicks > 0)
                pendingTicks++;
            if(pendingTicks == 10)
                submit();
        }

        public SubmitPoints() {
            super("Submit Points");
            outer = LyuboilaM2.this;
            okCommand = new Command("OK", Command.SCREEN, 1);
            retryCommand = new Command("Try Again", Command.SCREEN, 1);
            cancelCommand = new Command("Cancel", Command.CANCEL, 1);
            addCommand(cancelCommand);
            setCommandListener(this);
        }

        // Percent-encodes a value for use in the query string
        private String encode(String value) throws UnsupportedEncodingException {
            // String.valueOf turns a null value into the text "null". Letters, digits and - _ . ~
            // pass through; each other UTF-8 byte becomes %XX. Example: é is bytes C3 A9, giving
            // "%C3%A9".
            byte[] bytes = String.valueOf(value).getBytes("UTF-8");
            StringBuffer out = new StringBuffer();
            for(int i = 0; i < bytes.length; i++) {
                // Masks the signed byte to 0 to 255: -61 becomes 195, whose high and low nibbles
                // 12 and 3 pick 'C' and '3'.
                int ch = bytes[i] & 0xFF;
                if((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || ch == '-' || ch == '_' || ch == '.' || ch == '~')
                    out.append((char) ch);
                else
                    out.append('%').append("0123456789ABCDEF".charAt(ch >> 4)).append("0123456789ABCDEF".charAt(ch & 15));
            }
            return out.toString();
        }

        private void submit() {
            try {
                String sub_url = "http://www.acmegames.example/backend/scoresubmission.asp";
                String url;
                // Spaces in the name become '_' before encoding. Email and country come from the
                // SubmitScore form, which set them just before this form was shown.
                url = sub_url + "?game=Lyuboila&name=" + encode(playerName.replace(' ', '_')) + "&score=" + score + "&series=" + "M2" + "&email=" + encode(outer.submitScoreForm.email) + "&country=" + encode(outer.submitScoreForm.country);
                HttpConnection c = (HttpConnection)Connector.open(url);
                c.getResponseCode();
                c.close();
                // On success the form is emptied and both commands are removed before the menu
                // returns.
                for(; size() > 0; delete(size() - 1));
                removeCommand(okCommand);
                removeCommand(retryCommand);
                outer.menuCanvas.state = 2;
                outer.tickTask.state = 0;
                g.show(outer.menuCanvas);
                return;
            }
            catch(Exception updateErr) {
                updateErr.printStackTrace();
                // On failure OK is swapped for Try Again, the form shows only the failure line,
                // and submitCount is reset so the next press is accepted.
                removeCommand(okCommand);
                addCommand(retryCommand);
                for(; size() >= 1; delete(size() - 1));
                submitCount = 0;
                append("Connection Failed\n");
            }
            return;
        }

        /**
         * Cancel empties the form and routes ticks back to the menu; OK and Try Again each start
         * the countdown only on the first press.
         */
        public final void commandAction(Command c, Displayable d) {
            if(c == cancelCommand) {
                for(; size() > 0; delete(size() - 1));
                removeCommand(okCommand);
                removeCommand(retryCommand);
                submitCount = 0;
                outer.menuCanvas.state = 2;
                outer.tickTask.state = 0;
                g.show(outer.menuCanvas);
            } else if(c == okCommand) {
                submitCount++;
                if(submitCount == 1) {
                    pendingTicks = 1;
                    append("Submiting your score please wait...");
                }
            } else if(c == retryCommand) {
                submitCount++;
                if(submitCount == 1) {
                    pendingTicks = 1;
                    // After a failure the form holds just the failure line; it is kept and the
                    // wait line is added below it.
                    for(; size() > 1; delete(size() - 1));
                    append("Submiting your score please wait...");
                }
            }
        }

        /**
         * Fills in the summary shown before the player confirms, resets both counters and adds OK.
         * It expects an empty form, which each path out of this form leaves behind.
         */
        public final void setResult(int pts, String name) {
            score = pts;
            pendingTicks = 0;
            submitCount = 0;
            playerName = name;
            append((new StringBuffer()).append("Name: ").append(name).append("\nEmail: ").append(outer.submitScoreForm.email).append("\nContrystr: ").append(outer.submitScoreForm.country).append("\nScore: ").append(score).append("\n").toString());
            addCommand(okCommand);
        }
    }
}
