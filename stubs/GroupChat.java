// Stand-in for the chat client's codec class GroupChat, outside code that no registry serves:
// compress() deflates a string's UTF-8 bytes and decompress() inflates them back.
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class GroupChat {
    public byte[] compress(String message) {
        Deflater deflater = new Deflater();
        deflater.setInput(message.getBytes(StandardCharsets.UTF_8));
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished())
            out.write(buffer, 0, deflater.deflate(buffer));
        deflater.end();
        return out.toByteArray();
    }

    public String decompress(byte[] data) throws DataFormatException {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!inflater.finished() && !inflater.needsInput())
            out.write(buffer, 0, inflater.inflate(buffer));
        inflater.end();
        return out.toString(StandardCharsets.UTF_8);
    }
}
