/*
 * Keeps a chat connection over a TCP socket, which can go through a SOCKS proxy, and frames each
 * message with a variable-length header. A static initializer loads a class named GroupChat by
 * reflection. Its compress and decompress methods turn message strings into bytes and back. `send`
 * compresses a string, adds a header and writes it. `run` runs on the thread that `start`
 * launches: it reads headers, XOR-decodes the payload with `decodeKey`, decompresses it and hands
 * the text to `onReceive`. A "k" message supplies the key material, and a login requested before
 * that arrives is stored and replayed.
 */
package kreverse.krlib;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

public class KRClient implements Runnable {
    /**
     * The reader thread and sending threads share this one instance, so each call through it is
     * synchronized on this object.
     */
    private static Object groupChat;
    private static Method compress;
    private static Method decompress;

    static {
        // A failure here is only printed, and the reflective fields then stay null.
        try {
            Class groupChatClass = Class.forName("GroupChat");
            groupChat = groupChatClass.newInstance();
            compress = groupChatClass.getMethod("compress", String.class);
            decompress = groupChatClass.getMethod("decompress", byte[].class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Socket socket;
    private InputStream in;
    private OutputStream out;
    /**
     * XOR mask for the first decodeKey.length bytes of each incoming payload; while it is null,
     * incoming bytes pass through unchanged.
     */
    private byte[] decodeKey;
    /**
     * Appended as a last field to login messages; while it is null, `send` holds logins back
     * instead of sending them.
     */
    private String passwordKey;
    /**
     * A pending login; a non-null nickname marks that a login is waiting for the key.
     */
    private String nickname, password, channel;
    /**
     * Volatile because the reader thread writes it while other threads read it.
     */
    private volatile boolean connected;

    /**
     * Clears the key state so that a reconnect waits for a new "k" message. The reader thread
     * starts only after the zero byte and the handshake have been written.
     */
    private void start() throws IOException {
        decodeKey = null;
        passwordKey = null;
        nickname = null;
        in = socket.getInputStream();
        out = socket.getOutputStream();
        out.write(0);
        send(String.format("h\0%s\0%s\0%s\0%s\0%s\0%s\0%s", " ", 0, System.getProperty("java.version"), "-", socket.getLocalPort(), System.getProperty("java.vm.name"), "-,null"));
        connected = true;
        new Thread(this).start();
    }

    public final boolean isConnected() {
        return connected;
    }

    public final void connect(String host, int port) throws IOException {
        socket = new Socket(host, port);
        start();
    }

    public final void connect(RemoteEndpoint endpoint) throws IOException {
        connect(endpoint.getHost(), endpoint.getPort());
    }

    public final void connect(String host, int port, String proxyHost, int proxyPort) throws IOException {
        socket = new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(proxyHost, proxyPort)));
        socket.connect(new InetSocketAddress(host, port));
        start();
    }

    public final void connect(RemoteEndpoint endpoint, String proxyHost, int proxyPort) throws IOException {
        connect(endpoint.getHost(), endpoint.getPort(), proxyHost, proxyPort);
    }

    /**
     * Goes through `send`, which defers the login until a key is known.
     */
    public final void login(String nickname, String password, String channel) {
        send(String.format("l\0%s\0%s\0%s", channel, nickname, password));
    }

    public final void sendMessage(String text, String channel) {
        send(String.format("m\0%s\0%s", channel, text));
    }

    /**
     * Runs on the reader thread for every message, including "k" and "," messages after their
     * internal handling.
     */
    public void onReceive(String message) {

    }

    public void onDisconnect() {

    }

    @Override
    public final void run() {
        try {
            while (true) {
                int firstByte = in.read();
                if (firstByte == -1)
                    break;
                // Length header: high bit set means extra length bytes follow (count in bits 5-6)
                int length;
                // The cast tests the high bit. A byte from 0 to 127 is the whole header and stores
                // length minus one, so 0x05 means 6 bytes.
                if ((byte) firstByte >= 0)
                    length = firstByte + 1;
                else {
                    // Example: 0xA3 gives (3)+1 = 4 with one extra byte, and an extra byte of 0x02
                    // adds 2<<5 = 64, for 68. Because `+` binds tighter than `<<`, extra byte i is
                    // shifted by 8*i+5.
                    length = (firstByte & 0x1F) + 1;
                    int lengthBytes = (firstByte & 0x60) >>> 5;
                    for (int i = 0; i < lengthBytes; i++) {
                        int lengthByte = in.read();
                        if (lengthByte == -1)
                            throw new EOFException();
                        length += lengthByte << (i << 3) + 5;
                    }
                }
                // Capped at 8192 so that a large announced length does not allocate everything up
                // front.
                ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(length, 8192));
                for (int i = 0; i < length; i++) {
                    int b = in.read();
                    if (b == -1)
                        throw new EOFException();
                    buffer.write(b ^ (decodeKey != null && i < decodeKey.length ? decodeKey[i] : 0));
                }
                byte[] data = buffer.toByteArray();
                String message;
                synchronized (groupChat) {
                    try {
                        // If decompression fails, the message becomes an empty string and still
                        // reaches `onReceive`.
                        message = (String) decompress.invoke(groupChat, data);
                    } catch (Exception e) {
                        e.printStackTrace();
                        message = "";
                    }
                }
                // Field 3 (trimmed) seeds both keys. For example, fields "k","ab","x","Q12" give
                // decodeKey = bytes of "Q12" and passwordKey = "ab12".
                if (message.startsWith("k\0")) {
                    String[] fields = message.split("\0");
                    if (fields.length > 3 && !fields[3].trim().isEmpty()) {
                        String keySeed = fields[3].trim();
                        decodeKey = keySeed.getBytes();
                        passwordKey = fields[1] + keySeed.substring(1);
                        if (nickname != null) {
                            login(nickname, password, channel);
                            nickname = null;
                        }
                    }
                } else if (message.startsWith(",")) {
                    // Answered with "p", echoing the text after the first two characters when
                    // there is any.
                    if (message.length() == 1) {
                        send("p");
                    } else {
                        send(String.format("p\0%s", message.substring(2)));
                    }
                }
                onReceive(message);
            }
        } catch (IOException e) {
            // Once the socket has been closed locally, the read failure is expected and is not
            // printed.
            if (socket != null && !socket.isClosed())
                e.printStackTrace();
        } finally {
            // `onDisconnect` fires only when the socket was still open, meaning a remote close or
            // an error, not after `disconnect()`.
            if (socket != null && !socket.isClosed()) {
                onDisconnect();
                disconnect();
            }
            connected = false;
        }
    }

    public final void send(String message) {
        // Fields follow the `login` format: 1 is the channel, 2 the nickname and 3 the password.
        if (message.startsWith("l\0")) {
            if (passwordKey == null) {
                String[] fields = message.split("\0");
                nickname = fields[2];
                password = fields[3];
                channel = fields[1];
                return;
            } else {
                message = String.format("%s\0%s", message, passwordKey);
            }
        }
        if (socket != null)
            try {
                byte[] data;
                synchronized (groupChat) {
                    try {
                        data = (byte[]) compress.invoke(groupChat, message);
                    } catch (Exception e) {
                        e.printStackTrace();
                        data = new byte[0];
                    }
                }

                // Encode the length header in the same format the receiver decodes
                int length = data.length - 1;
                byte[] header;
                if (length < 0x80)
                    header = new byte[]{(byte) length};
                else {
                    int lengthBytes = 0;
                    // Finds the fewest extra bytes so that 5+8n bits hold the length. For 200
                    // bytes, 199 < 0x20<<8, so n becomes 1, header[0] = 0x80|0x20|7 = 0xA7 and
                    // header[1] = 199>>>5 = 6.
                    while ((0x20 << ((lengthBytes + 1) << 3)) <= length)
                        lengthBytes++;
                    lengthBytes++;
                    header = new byte[1 + lengthBytes];
                    header[0] = (byte) (0x80 | (lengthBytes << 5) | (length & 0x1F));
                    for (int i = 1; i < header.length; i++)
                        header[i] = (byte) (length >>> ((i - 1) << 3) + 5);
                }

                // The header and payload are joined into one array and written with a single call.
                byte[] frame = new byte[header.length + data.length];
                System.arraycopy(header, 0, frame, 0, header.length);
                System.arraycopy(data, 0, frame, header.length, data.length);

                out.write(frame);
            } catch (IOException e) {
                e.printStackTrace();
            }
    }

    /**
     * Closing the socket makes the blocked read in `run` fail, which ends the reader thread
     * without calling `onDisconnect`.
     */
    public final void disconnect() {
        if (socket != null)
            try {
                if (out != null)
                    out.close();
                if (in != null)
                    in.close();
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
    }
}
