/*
 * Plays games through the emulator and checks what each key and screen does, from the level select
 * through pause, the clock and the top five. The win test lays each map's route in ROUTES by key
 * presses only. layRoute matches the head of the pipe queue to a route cell of its kind and turns
 * it with '0', while spareCell finds a place for pipes that no route cell can take. The walk test
 * builds grids by hand and calls the private isPathConnected through reflection.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

public class GameTest extends Emulator {
    // A route from tile 18 to tile 201 over the empty cells of each map, with the pipe shape each
    // cell needs (grid values: 1 top+right, 2 bottom+right, 3 bottom+left, 4 top+left, 5 top+bottom,
    // 6 left+right)
    static final int[][][] ROUTES = {
        {{18, 6}, {17, 6}, {16, 6}, {15, 6}, {14, 6}, {13, 6}, {12, 6}, {11, 6}, {10, 6}, {9, 6}, {8, 2},
            {30, 5}, {52, 5}, {74, 4}, {73, 2}, {95, 5}, {117, 4}, {116, 2}, {138, 5}, {160, 4}, {159, 6},
            {158, 6}, {157, 2}, {179, 5}, {201, 4}},
        {{18, 6}, {17, 2}, {39, 5}, {61, 5}, {83, 4}, {82, 6}, {81, 2}, {103, 5}, {125, 5}, {147, 4},
            {146, 6}, {145, 1}, {123, 3}, {122, 6}, {121, 2}, {143, 4}, {142, 6}, {141, 6}, {140, 2},
            {162, 5}, {184, 4}, {183, 6}, {182, 6}, {181, 6}, {180, 6}, {179, 2}, {201, 4}},
        {{18, 6}, {17, 2}, {39, 4}, {38, 2}, {60, 5}, {82, 5}, {104, 4}, {103, 6}, {102, 2}, {124, 4},
            {123, 6}, {122, 2}, {144, 5}, {166, 5}, {188, 5}, {210, 5}, {232, 4}, {231, 6}, {230, 6},
            {229, 6}, {228, 6}, {227, 6}, {226, 6}, {225, 1}, {203, 3}, {202, 6}, {201, 6}}};

    // Lays the route by key presses, each queued pipe on a route cell of its kind (bend or
    // straight) turned with '0', or on a spare empty cell when no such cell is left. Returns the
    // pipes laid.
    int layRoute(int[][] route) {
        LyuboilaM2.GameScreen screen = game.gameCanvas;
        boolean[] done = new boolean[route.length];
        int laid = 0;
        // laid counts every pipe put down, on the route or off it, for the score check; the loop
        // ends when every route cell has been laid.
        for(int left = route.length; left > 0; laid++) {
            int i = 0;
            // Route shapes 5 and 6 are the straights, and a queue value is one less than its grid
            // shape, so queue values 4 and 5 are straights too. For example, a head of 1 (shape 2,
            // a bend) skips {18, 6} and picks the first unlaid bend.
            while(i < route.length && (done[i] || (route[i][1] >= 5) != (screen.pipeQueue[0] >= 4)))
                i++;
            if(i < route.length) {
                moveTo(route[i][0]);
                // '0' turns a bend among the four bends and a straight between the two straights
                // (0→1→2→3→0, 4→5→4), so this loop always ends on the needed shape.
                while(screen.pipeQueue[0] != route[i][1] - 1)
                    play(ZERO);
                done[i] = true;
                left--;
            } else {
                // No unlaid route cell takes this kind, so the pipe goes on the nearest free cell
                // off the route; it still counts in laid and so costs 10 points.
                moveTo(spareCell(route));
            }
            play(SELECT);
        }
        return laid;
    }

    int spareCell(int[][] route) {
        int best = -1;
        for(int cell = 0; cell < 242; cell++) {
            boolean onRoute = false;
            for(int[] step : route)
                onRoute |= step[0] == cell;
            int cursor = game.gameCanvas.cursor;
            // Keeps the free cell (grid 0) off the route that is nearest the cursor, taking the
            // first one found on a tie; the result is -1 when no such cell exists.
            if(!onRoute && game.gameCanvas.grid[cell] == 0 && (best < 0 || distance(cell, cursor) < distance(best, cursor)))
                best = cell;
        }
        return best;
    }

    static int distance(int a, int b) {
        return Math.abs(a % 22 - b % 22) + Math.abs(a / 22 - b / 22);
    }

    @Test
    public void startGameShowsStoryThenUnlockedLevelsThenPlays() {
        // Set before the menu opens, so the level select offers only levels 0 and 1: DOWN from 1
        // wraps to 0 and UP goes back to 1.
        game.scores.unlockedLevel = 1;
        toMenu();
        key(SELECT);
        assertEquals(10, game.menuCanvas.state);
        key(SELECT, SELECT);
        assertEquals(2, game.menuCanvas.choice);
        key(SELECT);
        assertEquals(20, game.menuCanvas.state);
        key(DOWN);
        assertEquals(1, game.menuCanvas.selectedLevel);
        key(DOWN);
        assertEquals(0, game.menuCanvas.selectedLevel);
        key(UP);
        assertEquals(1, game.menuCanvas.selectedLevel);
        key(SELECT);
        waitFor(() -> current() == game.gameCanvas);
        assertEquals(44, game.gameCanvas.grid[5]);
        assertFalse(game.gameCanvas.placing);
        // The intro scroll runs first while frame counts up; only after it does the level take
        // input, with the view scrolled back to 0.
        waitFor(() -> game.gameCanvas.frame > 60);
        waitFor(() -> game.gameCanvas.placing);
        assertEquals(0, game.gameCanvas.scrollX);
    }

    @Test
    public void playMovesLaysRotatesBlocksCountsAndPauses() {
        toMenu();
        startLevel(0);
        LyuboilaM2.GameScreen screen = game.gameCanvas;
        assertEquals(18, screen.cursor);
        play(LEFT);
        play(LEFT);
        play(LEFT);
        assertEquals(15, screen.cursor);
        assertEquals(16, screen.scrollX);
        play(DOWN);
        play(UP);
        play(UP);
        assertEquals(15, screen.cursor);
        int[] queue = screen.pipeQueue.clone();
        play(ZERO);
        assertEquals(new int[] {1, 2, 3, 0, 5, 4}[queue[0]], screen.pipeQueue[0]);
        queue[0] = screen.pipeQueue[0];
        play(SELECT);
        assertEquals(queue[0] + 1, screen.grid[15]);
        assertArrayEquals(new int[] {queue[1], queue[2], queue[3]}, new int[] {screen.pipeQueue[0],
            screen.pipeQueue[1], screen.pipeQueue[2]});
        assertEquals(1, screen.pipeCount);
        play(SELECT);
        // SELECT on the filled cell 15 lays nothing: routeBlocked is set and the head of the queue
        // stays as it was.
        assertTrue(screen.routeBlocked);
        assertEquals(queue[1], screen.pipeQueue[0]);
        waitFor(() -> !screen.routeBlocked);
        int time = screen.timeLeft;
        waitFor(() -> screen.timeLeft < time);
        play(HASH);
        assertTrue(screen.paused);
        int paused = screen.timeLeft;
        sleep(300);
        assertEquals(paused, screen.timeLeft);
        // Two ticks bring 452 to 450, where the hurry warning shows; the clock holds at 450 while
        // the warning shows and reaches 449 only after it clears.
        screen.timeLeft = 452;
        play(HASH);
        waitFor(() -> screen.hurryWarning);
        assertEquals(450, screen.timeLeft);
        waitFor(() -> screen.timeLeft == 449 && !screen.hurryWarning);
    }

    @Test
    public void pauseMenuContinuesStartsOverOrReturnsToMenu() {
        toMenu();
        startLevel(0);
        play(SELECT);
        // Getting the same array back after both returns shows the level was resumed, not rebuilt:
        // once from the pause menu's first item, and once from the main menu's Continue Game after
        // the pause menu's third item.
        int[] grid = game.gameCanvas.grid;
        play(STAR);
        waitFor(() -> current() == game.menuCanvas);
        assertEquals(3, game.menuCanvas.state);
        key(SELECT);
        waitFor(() -> current() == game.gameCanvas);
        assertSame(grid, game.gameCanvas.grid);
        assertFalse(game.gameCanvas.paused);
        play(STAR);
        key(DOWN, DOWN, SELECT);
        waitFor(() -> game.menuCanvas.state == 2);
        assertEquals("Continue Game", game.menuCanvas.menuItems[0]);
        key(SELECT);
        waitFor(() -> current() == game.gameCanvas);
        assertSame(grid, game.gameCanvas.grid);
        play(STAR);
        key(DOWN, SELECT);
        // The second pause item starts over from the story pages, state 10.
        waitFor(() -> game.menuCanvas.state == 10);
        key(SELECT);
        assertEquals(1, game.menuCanvas.choice);
        assertEquals(game.menuCanvas, current());
    }

    @Test
    public void winningScoresUnlocksAndSavesEachLevel() {
        toMenu();
        startLevel(0);
        LyuboilaM2.GameScreen screen = game.gameCanvas;
        int total = 0;
        for(int level = 0; level < 3; level++) {
            int laid = layRoute(ROUTES[level]);
            waitFor(() -> game.menuCanvas.state == 22);
            // each level counts only its own pipes
            assertEquals(Math.max(0, screen.timeLeft + (100 - laid) * 10), screen.levelScore);
            total += screen.levelScore;
            assertEquals(total, screen.totalScore);
            key(SELECT);
            if(level < 2) {
                assertEquals(level + 1, game.scores.unlockedLevel);
                // A new SavedData reads the record store again, so this checks the unlock was
                // saved and not only set in memory.
                assertEquals(level + 1, new SavedData().unlockedLevel);
                waitFor(() -> current() == screen && screen.placing);
            }
        }
        // After the third level there is no next one, so the game stops at state 23, the
        // submission question.
        assertEquals(23, game.menuCanvas.state);
        // a new game starts again at 0
        key(HASH);
        showing(game.submitScoreForm);
        command("Cancel");
        startLevel(0);
        assertEquals(0, screen.totalScore);
    }

    @Test
    public void clockAtZeroEndsTheGame() {
        toMenu();
        startLevel(0);
        play(HASH);
        // Set while paused, so the clock runs out from 3 within a few ticks once play resumes; a
        // loss gives state 21.
        game.gameCanvas.timeLeft = 3;
        play(HASH);
        waitFor(() -> current() == game.menuCanvas);
        assertEquals(21, game.menuCanvas.state);
        key(SELECT);
        assertEquals(23, game.menuCanvas.state);
    }

    @Test
    public void localScoreKeepsTheTopFiveAndProfile() {
        toMenu();
        game.scores.topNames = new String[] {"A", "B", "C", "D", "E"};
        game.scores.topScores = new int[] {900, 400, 300, 200, 100};
        game.gameCanvas.totalScore = 500;
        game.menuCanvas.state = 23;
        key(STAR);
        showing(game.submitScoreForm);
        // An empty name is refused: the form stays, the top five is unchanged and no profile is
        // saved.
        fill("", "jo@example.org", "UK");
        command("OK");
        showing(game.submitScoreForm);
        assertEquals(400, game.scores.topScores[1]);
        assertNull(new SavedData().profile);
        fill("Jo", "jo@example.org", "UK");
        command("OK");
        // 500 goes in second, moving 400, 300 and 200 down and dropping 100.
        assertArrayEquals(new int[] {900, 500, 400, 300, 200}, game.scores.topScores);
        assertArrayEquals(new String[] {"A", "Jo", "B", "C", "D"}, game.scores.topNames);
        SavedData saved = new SavedData();
        assertEquals("Jo::jo@example.org::UK::", saved.profile);
        assertArrayEquals(new int[] {900, 500, 400, 300, 200}, saved.topScores);
        showing(game.submitPointsForm);
        command("Cancel");
        showing(game.menuCanvas);

        // No with a total that beats one of the five: the form, then the menu
        game.gameCanvas.totalScore = 250;
        game.menuCanvas.state = 23;
        key(HASH);
        showing(game.submitScoreForm);
        command("OK");
        showing(game.menuCanvas);
        assertEquals(2, game.menuCanvas.state);
        // The scores were {900, 500, 400, 300, 200}, so 250 takes the fifth place from 200.
        assertEquals(250, new SavedData().topScores[4]);

        // No with a total that only equals the fifth: the menu
        game.gameCanvas.totalScore = 250;
        game.menuCanvas.state = 23;
        key(HASH);
        // Equalling the fifth score is not enough to enter the list, so no form is shown.
        assertEquals(2, game.menuCanvas.state);
    }

    // Walks a grid laid as runs of {first tile, step, count, shape}
    boolean connected(int[]... runs) throws Exception {
        // A fresh 242-cell grid on each call, so runs from an earlier call don't reach the walk.
        game.gameCanvas.grid = new int[242];
        for(int[] run : runs)
            for(int i = 0; i < run[2]; i++)
                game.gameCanvas.grid[run[0] + i * run[1]] = run[3];
        Method walk = LyuboilaM2.GameScreen.class.getDeclaredMethod("isPathConnected");
        walk.setAccessible(true);
        return (Boolean) walk.invoke(game.gameCanvas);
    }

    @Test(timeout = 20000)
    public void walkEndsAtMapEdgesAndWinsOnlyIntoTheRefinery() throws Exception {
        toMenu();
        // pipes leading off the left, top, right and bottom edges
        assertFalse(connected(new int[] {0, 1, 19, 6}));
        // Step 0 with count 1 fills one cell; the top+right bend at 17 takes the flow from its
        // right side and turns it up off the top row.
        assertFalse(connected(new int[] {18, 0, 1, 6}, new int[] {17, 0, 1, 1}));
        assertFalse(connected(new int[] {18, 0, 1, 2}, new int[] {40, 0, 1, 1}, new int[] {41, 1, 3, 6}));
        assertFalse(connected(new int[] {18, 0, 1, 2}, new int[] {40, 22, 10, 5}));
        // into 201 from above, from below and from the right
        assertTrue(connected(new int[] {4, 1, 15, 6}, new int[] {3, 0, 1, 2}, new int[] {25, 22, 8, 5},
            new int[] {201, 0, 1, 4}));
        assertTrue(connected(new int[] {18, 0, 1, 2}, new int[] {40, 22, 9, 5}, new int[] {238, 0, 1, 4},
            new int[] {224, 1, 14, 6}, new int[] {223, 0, 1, 1}, new int[] {201, 0, 1, 3}));
        assertTrue(connected(new int[] {18, 0, 1, 2}, new int[] {40, 22, 8, 5}, new int[] {216, 0, 1, 4},
            new int[] {201, 1, 15, 6}));
        // into 201 from its left side
        assertFalse(connected(new int[] {3, 1, 16, 6}, new int[] {2, 0, 1, 2}, new int[] {24, 22, 8, 5},
            new int[] {200, 0, 1, 1}, new int[] {201, 0, 1, 3}));
    }
}
