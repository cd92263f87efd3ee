/*
 * Tests KRClient against a ChatServer that is started on a free loopback port before each test and
 * closed after it. Every test uses a Client subclass that queues each received message and counts
 * down a latch on disconnect, while the server queues each message it decodes. next() waits on
 * either queue for a given prefix, so tests can check the NUL-separated frames of handshake, key,
 * login, channel messages, large frames, pings and closing.
 */
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import javax.net.ServerSocketFactory;
import kreverse.krlib.KRClient;
import org.bbottema.javasocksproxyserver.SocksServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class KRClientTest {
    private ChatServer server;

    static class Client extends KRClient {
        /**
         * A blocking queue, so a test can wait with a timeout for each message.
         */
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        /**
         * Stays at 1 unless onDisconnect runs, so the last test reads the count to prove it never
         * ran.
         */
        final CountDownLatch disconnected = new CountDownLatch(1);

        @Override
        public void onReceive(String message) {
            received.add(message);
        }

        @Override
        public void onDisconnect() {
            disconnected.countDown();
        }
    }

    /**
     * Waits up to 5 seconds for each message and drops any that lack the prefix: with a key frame
     * then "a\0lobby\0bob" queued, prefix "a\0" returns the second and the key is lost. Returns
     * null after 5 silent seconds, so the next assertion fails instead of hanging.
     */
    static String next(BlockingQueue<String> queue, String prefix) throws InterruptedException {
        for (String message; (message = queue.poll(5, SECONDS)) != null; )
            if (message.startsWith(prefix))
                return message;
        return null;
    }

    private Client connect() throws Exception {
        Client client = new Client();
        client.connect("127.0.0.1", server.getPort());
        return client;
    }

    /**
     * Returns only after the server accepted the login to lobby, so the client is a channel member
     * for what follows.
     */
    private Client login(String nickname) throws Exception {
        Client client = connect();
        client.login(nickname, "secret", "lobby");
        assertEquals("a\0lobby\0" + nickname, next(client.received, "a\0"));
        return client;
    }

    private static void awaitClosed(Client client) throws InterruptedException {
        for (int i = 0; i < 50 && client.isConnected(); i++)
            Thread.sleep(100);
        assertFalse(client.isConnected());
    }

    @Before
    public void startServer() throws Exception {
        server = new ChatServer(0);
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    @Test
    public void connectSendsTheHandshakeAndReceivesTheKey() throws Exception {
        Client client = connect();
        // Field 3 of the handshake carries the client's Java version and field 5 the port it
        // connected from.
        String[] handshake = next(server.received, "h\0").split("\0");
        assertEquals(System.getProperty("java.version"), handshake[3]);
        // The accepted socket's remote port is the client's local port.
        assertEquals(String.valueOf(server.clients.get(0).socket.getPort()), handshake[5]);
        assertTrue(next(client.received, "k\0").split("\0").length > 3);
        assertTrue(client.isConnected());
    }

    @Test
    public void connectThroughASocksProxy() throws Exception {
        BlockingQueue<Integer> proxyPorts = new LinkedBlockingQueue<>();
        // The proxy starts on port 0, so the factory passes the port it bound through proxyPorts.
        SocksServer proxy = new SocksServer(0).setFactory(new ServerSocketFactory() {
            @Override
            public ServerSocket createServerSocket(int port) throws IOException {
                return createServerSocket(port, 50, null);
            }

            @Override
            public ServerSocket createServerSocket(int port, int backlog) throws IOException {
                return createServerSocket(port, backlog, null);
            }

            @Override
            public ServerSocket createServerSocket(int port, int backlog, InetAddress address) throws IOException {
                ServerSocket socket = new ServerSocket(port, backlog, InetAddress.getLoopbackAddress());
                proxyPorts.add(socket.getLocalPort());
                return socket;
            }
        });
        proxy.start();
        try {
            Client client = new Client();
            client.connect("127.0.0.1", server.getPort(), "127.0.0.1", proxyPorts.poll(5, SECONDS));
            String[] handshake = next(server.received, "h\0").split("\0");
            // The server sees the proxy's outgoing port, so it differs from the port the client
            // reports.
            assertNotEquals(String.valueOf(server.clients.get(0).socket.getPort()), handshake[5]);
            assertNotNull(next(client.received, "k\0"));
        } finally {
            proxy.stop();
        }
    }

    @Test
    public void loginIsHeldBackUntilTheKeyArrivesThenSentWithThePasswordKey() throws Exception {
        Client client = connect();
        client.login("alice", "secret", "lobby");
        String[] key = next(client.received, "k\0").split("\0");
        // login() was called before the key came; the frame carries channel, nickname, password,
        // then key field 1 joined to field 3 minus its first character: "k\0chat\0-\0x7q" gives
        // "chat7q".
        assertEquals("l\0lobby\0alice\0secret\0" + key[1] + key[3].substring(1), next(server.received, "l\0"));
        assertEquals("a\0lobby\0alice", next(client.received, "a\0"));
        // Nothing followed the login frame; next() already dropped the handshake.
        assertTrue(server.received.isEmpty());
    }

    @Test
    public void publicMessageReachesTheOthersInTheChannel() throws Exception {
        Client alice = login("alice");
        Client bob = login("bob");
        alice.sendMessage("hello", "lobby");
        assertEquals("m\0lobby\0alice\0hello", next(bob.received, "m\0"));
    }

    @Test
    public void framesOverEightKilobytesGoBothWaysIntact() throws Exception {
        Client client = connect();
        next(client.received, "k\0");
        StringBuilder text = new StringBuilder();
        Random random = new Random(1);
        while (text.length() < 20000)
            text.append((char) ('a' + random.nextInt(26)));
        // The server has no handler for x and only queues it, which is enough to check the frame
        // arrived whole.
        client.send("x\0" + text);
        assertEquals("x\0" + text, next(server.received, "x\0"));
        server.sendToAll("y\0" + text);
        assertEquals("y\0" + text, next(client.received, "y\0"));
    }

    @Test
    public void pingsAreAnswered() throws Exception {
        Client client = connect();
        next(client.received, "k\0");
        // A bare "," gets "p"; with a payload, the payload comes back after a NUL.
        server.sendToAll(",");
        assertEquals("p", next(server.received, "p"));
        server.sendToAll(",\0token");
        assertEquals("p\0token", next(server.received, "p"));
    }

    @Test
    public void closeByTheServerCallsOnDisconnectButDisconnectDoesNot() throws Exception {
        Client closedByServer = connect();
        Client closedByClient = connect();
        next(closedByServer.received, "k\0");
        next(closedByClient.received, "k\0");
        closedByClient.disconnect();
        awaitClosed(closedByClient);
        // Closing the server also closes each accepted socket, ending the connection from the
        // server's side.
        server.close();
        assertTrue(closedByServer.disconnected.await(5, SECONDS));
        awaitClosed(closedByServer);
        assertEquals(1, closedByClient.disconnected.getCount());
    }
}
