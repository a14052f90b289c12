/*
 * Tests a line-based TCP server by starting JalmeVo.main on a daemon thread and talking to it on
 * localhost port 5000. Each Client sends one line and reads one reply line. The tests expect each
 * line to be echoed with an Italian prefix. They also expect "ciao!" to end a session, after which
 * a client that connected earlier gets served.
 */
package jalmevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import org.junit.BeforeClass;
import org.junit.Test;

public class JalmeVoTest {

    static class Client {
        Socket socket;
        PrintWriter out;
        BufferedReader in;

        /**
         * Blocks for one reply line. It returns null once the server has closed the stream.
         */
        String say(String line) throws IOException {
            out.println(line);
            return in.readLine();
        }
    }

    @BeforeClass
    public static void start() {
        Thread server = new Thread(() -> JalmeVo.main(new String[0]));
        // As a daemon, the server thread cannot keep the JVM alive after the tests finish.
        server.setDaemon(true);
        server.start();
    }

    static Client open() throws IOException {
        Client client = new Client();
        client.socket = new Socket("localhost", 5000);
        // The read timeout makes a silent server fail the test with a SocketTimeoutException
        // instead of hanging.
        client.socket.setSoTimeout(5000);
        // Autoflush makes println send each line immediately.
        client.out = new PrintWriter(client.socket.getOutputStream(), true);
        client.in = new BufferedReader(new InputStreamReader(client.socket.getInputStream()));
        return client;
    }

    // Retries while the server is binding its port.
    static Client connect() throws Exception {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            try {
                Client client = open();
                // A wrong reply throws AssertionError, which the catch does not take, so only I/O
                // failures are retried.
                assertEquals("Connessione stabilita", client.say("conncheck"));
                return client;
            } catch (IOException e) {
            }
        }
        throw new AssertionError("no instance answered on port 5000");
    }

    @Test
    public void answersEachLine() throws Exception {
        Client client = connect();
        assertEquals("Ciao, mi hai appena scritto: buongiorno", client.say("buongiorno"));
        assertEquals("Ciao, mi hai appena scritto: come va?", client.say("come va?"));
        client.socket.close();
    }

    @Test
    public void servesTheNextClientAfterOneLeaves() throws Exception {
        Client client = connect();
        // This client connects while the first is still being served, so its conncheck is only
        // answered later.
        Client waiting = open();
        assertEquals("Ciao, mi hai appena scritto: ciao!", client.say("ciao!"));
        // Null shows the server closed the first connection after "ciao!".
        assertNull(client.in.readLine());
        assertEquals("Connessione stabilita", waiting.say("conncheck"));
        waiting.socket.close();
        Client next = connect();
        assertEquals("Ciao, mi hai appena scritto: ancora", next.say("ancora"));
        next.socket.close();
    }
}
