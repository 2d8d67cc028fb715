package ru.brarevel.library.helpers.q;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {

    /**
     * Copies in 1 KB chunks until end of stream; an error ends the copy and is thrown to the
     * caller. The streams are left open.
     */
    public static void copyStream(InputStream is, OutputStream os) throws IOException {
        byte[] bytes = new byte[1024];
        while (true) {
            int count = is.read(bytes, 0, bytes.length);
            if (count == -1) {
                break;
            }
            os.write(bytes, 0, count);
        }
    }
}
