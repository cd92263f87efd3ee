// The library in use: java -cp target/classes:target/test-classes Example HOST PORT NICKNAME PASSWORD CHANNEL
import java.util.Scanner;
import kreverse.krlib.KRClient;

public class Example {
    public static void main(String[] args) throws Exception {
        KRClient client = new KRClient() {
            @Override
            public void onReceive(String message) {
                // Fields of a message are separated by NUL characters, printed here as spaces.
                System.out.println(message.replace('\0', ' '));
            }
        };
        // Arguments are host, port, nickname, password and channel, in that order; the channel is
        // login's third argument and the target of every line typed.
        client.connect(args[0], Integer.parseInt(args[1]));
        client.login(args[2], args[3], args[4]);
        Scanner input = new Scanner(System.in);
        while (input.hasNextLine())
            client.sendMessage(input.nextLine(), args[4]);
        // Reached once standard input ends.
        client.disconnect();
    }
}
