// Stand-in for the remote chat server that RemoteEndpoint names: the peer that KRClient implies, and no more.
// main() listens on the port given; a test starts one on port 0 and closes it.
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadLocalRandom;

public class ChatServer {
    private final ServerSocket serverSocket;
    private final GroupChat groupChat = new GroupChat();
    final List<Client> clients = new CopyOnWriteArrayList<>();
    final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    public static void main(String[] args) throws IOException {
        new ChatServer(Integer.parseInt(args[0]));
    }

    public ChatServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                while (true) {
                    Client client = new Client(serverSocket.accept());
                    clients.add(client);
                    new Thread(client).start();
                }
            } catch (IOException e) {
                // the server socket is closed
            }
        }).start();
    }

    public final int getPort() {
        return serverSocket.getLocalPort();
    }

    public final void sendToAll(String message) throws IOException {
        for (Client client : clients)
            client.send(message);
    }

    public final void close() throws IOException {
        serverSocket.close();
        for (Client client : clients)
            client.socket.close();
    }

    class Client implements Runnable {
        final Socket socket;
        private volatile byte[] seed;
        private String passwordKey, nickname, channel;

        Client(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try (socket) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                if (in.read() != 0)
                    return;
                while (true) {
                    int first = in.readUnsignedByte();
                    int length = (first < 0x80 ? first : first & 0x1F) + 1;
                    for (int i = 0; first >= 0x80 && i < (first & 0x60) >>> 5; i++)
                        length += in.readUnsignedByte() << (i << 3) + 5;
                    byte[] data = new byte[length];
                    in.readFully(data);
                    String message = groupChat.decompress(data);
                    received.add(message);
                    handle(message.split("\0"));
                }
            } catch (Exception e) {
                // the connection is closed
            } finally {
                clients.remove(this);
            }
        }

        private void handle(String[] fields) throws IOException {
            if (fields[0].equals("h")) {
                String keySeed = Long.toString(ThreadLocalRandom.current().nextLong(1L << 40, Long.MAX_VALUE), 36);
                send("k\0chat\0-\0" + keySeed);
                seed = keySeed.getBytes();
                passwordKey = "chat" + keySeed.substring(1);
            } else if (fields[0].equals("l")) {
                if (fields.length > 4 && fields[4].equals(passwordKey)) {
                    channel = fields[1];
                    nickname = fields[2];
                    send("a\0" + channel + "\0" + nickname);
                } else
                    send("r\0" + fields[1]);
            } else if (fields[0].equals("m") && nickname != null && fields.length > 2)
                for (Client client : clients)
                    if (fields[1].equals(client.channel))
                        client.send("m\0" + fields[1] + "\0" + nickname + "\0" + fields[2]);
        }

        synchronized void send(String message) throws IOException {
            byte[] data = groupChat.compress(message);
            for (int i = 0; seed != null && i < Math.min(seed.length, data.length); i++)
                data[i] ^= seed[i];
            int length = data.length - 1;
            int lengthBytes = length < 0x80 ? 0 : length < 0x2000 ? 1 : length < 0x200000 ? 2 : 3;
            OutputStream out = socket.getOutputStream();
            out.write(lengthBytes == 0 ? length : 0x80 | lengthBytes << 5 | length & 0x1F);
            for (int i = 0; i < lengthBytes; i++)
                out.write(length >>> (i << 3) + 5);
            out.write(data);
        }
    }
}
