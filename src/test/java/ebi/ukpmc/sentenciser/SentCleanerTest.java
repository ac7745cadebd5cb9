/*
 * Tests SentCleaner, which copies an XML document from an input stream to an output stream and
 * strips markup from sentence text along the way. The cleaner is driven three ways: run() on two
 * streams, main with "-stdpipe" on System.in and System.out, and main with a port number as a TCP
 * service that cleans each connection on its own. A failed read or write does not escape run(); it
 * is kept for getException.
 */
package ebi.ukpmc.sentenciser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.FutureTask;

import org.junit.Test;

public class SentCleanerTest {

    /**
     * The document has several things to clean: b, br and a cut-off "<i" inside plain text, stray
     * "</sent></plain>" between sentences, and z:uniprot and ext-link tags that must survive. The
     * <b> in the title lies outside text and stays.
     */
    private static final String ARTICLE = "<article><title><b>T</b></title><text><SENT sid=\"1\"><plain>The <b>BRCA1</b> "
            + "gene<br/> <z:uniprot id=\"P1\">protein</z:uniprot> <ext-link href=\"u\">x</ext-link>.</plain></SENT></sent>"
            + "</plain><SENT sid=\"2\"><plain>foo <i</plain></SENT></text></article>";
    /**
     * Traced from ARTICLE: "<b>BRCA1</b>" becomes "BRCA1", "gene<br/> " becomes "gene ", the stray
     * end tags disappear, and "foo <i" becomes "foo ".
     */
    private static final String CLEANED = "<article><title><b>T</b></title><text><SENT sid=\"1\"><plain>The BRCA1 gene "
            + "<z:uniprot id=\"P1\">protein</z:uniprot> <ext-link href=\"u\">x</ext-link>.</plain></SENT>"
            + "<SENT sid=\"2\"><plain>foo </plain></SENT></text></article>";

    /**
     * Runs synchronously on the calling thread. Both getBytes and toString use the platform
     * charset, which is fine for these ASCII documents.
     */
    private static String clean(String xml) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new SentCleaner(new ByteArrayInputStream(xml.getBytes()), out).run();
        return out.toString();
    }

    @Test
    public void stdpipeFiltersStandardInput() throws IOException {
        // The originals are put back in the finally block so that a failing call does not leave
        // other tests with redirected streams.
        InputStream stdin = System.in;
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream(ARTICLE.getBytes()));
        System.setOut(new PrintStream(out));
        try {
            // The test depends on main returning once standard input is used up.
            SentCleaner.main(new String[] {"-stdpipe"});
        } finally {
            System.setIn(stdin);
            System.setOut(stdout);
        }
        assertEquals(CLEANED, out.toString());
    }

    /**
     * The server never stops, so the timeout bounds a hang, and the daemon thread lets the JVM
     * exit anyway.
     */
    @Test(timeout = 20000)
    public void serviceCleansEachConnection() throws Exception {
        int port;
        // Binding port 0 gets a free port number, and closing the socket releases it so
        // SentCleaner can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // FutureTask allows main's checked exceptions. If main throws, the exception stays in the
        // task and the test fails later, when connect gives up.
        Thread server = new Thread(new FutureTask<Void>(() -> {
            SentCleaner.main(new String[] {String.valueOf(port)});
            return null;
        }));
        server.setDaemon(true);
        server.start();
        // Each connection gets back only its own cleaned document, whichever order the replies are
        // read in.
        Socket first = connect(port);
        Socket second = connect(port);
        send(first, ARTICLE);
        send(second, "<text><SENT><plain>x<b/></plain></SENT></text>");
        // The empty element "<b/>" inside plain text is dropped.
        assertEquals("<text><SENT><plain>x</plain></SENT></text>", read(second));
        assertEquals(CLEANED, read(first));
    }

    private static Socket connect(int port) throws Exception {
        // The server thread may not be listening yet. Up to 101 attempts, 50 ms apart, give it
        // about 5 seconds.
        for (int tries = 0; ; tries++) {
            try {
                return new Socket(InetAddress.getLoopbackAddress(), port);
            } catch (ConnectException e) {
                if (tries == 100)
                    throw e;
                Thread.sleep(50);
            }
        }
    }

    private static void send(Socket socket, String document) throws IOException {
        socket.getOutputStream().write(document.getBytes());
        // Half-closing sends end of input to the service while the socket stays open to read its
        // reply.
        socket.shutdownOutput();
    }

    private static String read(Socket socket) throws IOException {
        // readAllBytes returns only when the server closes its side, and try-with-resources then
        // closes the socket.
        try (socket) {
            return new String(socket.getInputStream().readAllBytes());
        }
    }

    @Test
    public void serviceReportsAReadOrWriteError() {
        // Every read fails. The test checks that run() returns normally and records the error.
        SentCleaner reading = new SentCleaner(new InputStream() {
            public int read() throws IOException {
                throw new IOException("connection reset");
            }
        }, new ByteArrayOutputStream());
        reading.run();
        assertNotNull(reading.getException());
        SentCleaner writing = new SentCleaner(new ByteArrayInputStream(ARTICLE.getBytes()), new OutputStream() {
            public void write(int b) throws IOException {
                throw new IOException("broken pipe");
            }
        });
        writing.run();
        assertNotNull(writing.getException());
    }

    @Test
    public void dropsEndTagsOnlyInsideTextAndOutsideASentence() {
        // Inside title, end tags are kept. Inside text, "</plain></SENT>" before the first
        // sentence, "</sent></plain>" after the lowercase sentence and the extra "</SENT>" before
        // "</text>" are dropped, so both spellings of sent count as sentences.
        assertEquals("<title></sent></plain></title><text><sent><plain>a</plain></sent><SENT>b</SENT></text>",
                clean("<title></sent></plain></title><text></plain></SENT><sent><plain>a</plain></sent></sent></plain>"
                        + "<SENT>b</SENT></SENT></text>"));
    }

    @Test
    public void plainKeepsOnlyZPlainAndExtLinkTags() {
        // The single-quoted i element, br and the empty img are removed, leaving their text "b".
        // The z:x and ext-link tags keep their attributes.
        assertEquals("<text><SENT><plain>ab <z:x id=\"1\">c</z:x><ext-link href=\"u\">d</ext-link></plain></SENT></text>",
                clean("<text><SENT><plain>a<i class='x'>b</i><br/> <z:x id=\"1\">c</z:x><ext-link href=\"u\">d</ext-link>"
                        + "<img src=\"p\"/></plain></SENT></text>"));
    }

    @Test
    public void cutsOffTagsAtEitherEdgeOfPlain() {
        // "i>" at the start and "<b" at the end are pieces of tags cut at the edges of plain text,
        // and both are removed.
        assertEquals("<text><SENT><plain>bar foo </plain></SENT></text>",
                clean("<text><SENT><plain>i>bar foo <b</plain></SENT></text>"));
    }
}
