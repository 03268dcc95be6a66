/*
 * Checks online submission and the global scorecard over HTTP. Before each test the JVM's proxy is
 * pointed at a free local port, so the MIDlet's requests for BACKEND go there. With nothing
 * listening, the game shows its failure screens. After startStub has launched ScoreServer.java on
 * that port, get reads the server's pages to check what the game sent.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Online submission and the Global Scorecard against the score server stub, started as the
// README starts it, with the emulator JVM's proxy pointed at it
public class ScoreServerTest extends Emulator {
    static final String BACKEND = "http://www.acmegames.example/backend/";

    int port;
    Process stub;

    @Before
    public void pointProxyAtFreePort() throws Exception {
        // Port 0 makes the system pick a free port; the socket closes at once, leaving the port
        // free for the server to bind.
        try(ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    void startStub() {
        try {
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            // The java launcher compiles and runs a single .java file in one step; inheritIO sends
            // the server's output to the test's.
            stub = new ProcessBuilder(java, "stubs/ScoreServer.java", String.valueOf(port)).inheritIO().start();
        } catch(Exception ex) {
            throw new RuntimeException(ex);
        }
        // Polls until a connect succeeds, so requests made after startStub find the server
        // listening.
        waitFor(() -> {
            try(Socket socket = new Socket("127.0.0.1", port)) {
                return true;
            } catch(Exception ex) {
                return false;
            }
        });
    }

    @After
    public void stopStub() {
        if(stub != null)
            stub.destroy();
    }

    static String get(String page) throws Exception {
        try(InputStream in = new URL(BACKEND + page).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for(int b; (b = in.read()) != -1;)
                out.write(b);
            return out.toString("UTF-8");
        }
    }

    static String text(Form form, int item) {
        return ((StringItem) form.get(item)).getText();
    }

    @Test
    public void submissionSendsTheScoreOrOffersTryAgain() throws Exception {
        toMenu();
        game.gameCanvas.totalScore = 700;
        game.menuCanvas.state = 23;
        key(STAR);
        showing(game.submitScoreForm);
        fill("Jo Ann", "jo@example.org", "Éire");
        command("OK");
        showing(game.submitPointsForm);
        command("OK");
        // With nothing on the port, the form is replaced by one 'Connection Failed' line, and Try
        // Again appears.
        waitFor(() -> game.submitPointsForm.size() == 1 && text(game.submitPointsForm, 0).equals("Connection Failed\n"));
        startStub();
        command("Try Again");
        showing(game.menuCanvas);
        assertEquals(2, game.menuCanvas.state);
        // The server decodes what it gets, so the underscore standing for the space was sent by
        // the game.
        assertEquals("Jo_Ann~~700", get("globalhighscore.asp?game=Lyuboila&series=M2&top=10"));
    }

    @Test
    public void scorecardListsTheServersTopScores() throws Exception {
        toMenu();
        key(DOWN, DOWN, SELECT);
        assertEquals(12, game.menuCanvas.state);
        key(STAR);
        // With no server, a 'Connection Error' alert shows, then the game goes back to the main
        // menu.
        waitFor(() -> current() instanceof Alert && "Connection Error".equals(current().getTitle()));
        showing(game.menuCanvas);
        assertEquals(2, game.menuCanvas.state);

        startStub();
        get("scoresubmission.asp?game=Lyuboila&name=Ann&score=900&series=M2&email=a&country=UK");
        get("scoresubmission.asp?game=Lyuboila&name=Bob&score=1200&series=M2&email=b&country=UK");
        key(SELECT);
        key(STAR);
        showing(game.scoreCard);
        waitFor(() -> game.scoreCard.size() == 3);
        assertEquals("1. Bob - 1200\n", text(game.scoreCard, 1));
        assertEquals("2. Ann - 900\n", text(game.scoreCard, 2));
        command("Back");
        showing(game.menuCanvas);
    }

    @Test
    public void scorecardReadsABodyThatArrivesInParts() throws Exception {
        // Listening here instead of starting the server lets the test send the body in two writes
        // 500 ms apart.
        try(ServerSocket server = new ServerSocket(port)) {
            toMenu();
            key(DOWN, DOWN, SELECT, STAR);
            try(Socket client = server.accept()) {
                OutputStream out = client.getOutputStream();
                // Content-Length 18 is the 10 bytes sent here plus the 8 of the second write, so
                // the scorecard must keep reading past the first part.
                out.write("HTTP/1.0 200 OK\r\nContent-Length: 18\r\n\r\nAnn~~900~~".getBytes("UTF-8"));
                out.flush();
                sleep(500);
                out.write("Bob~~850".getBytes("UTF-8"));
                out.flush();
                waitFor(() -> game.scoreCard.size() == 3);
            }
        }
        assertEquals("1. Ann - 900\n", text(game.scoreCard, 1));
        assertEquals("2. Bob - 850\n", text(game.scoreCard, 2));
    }
}
