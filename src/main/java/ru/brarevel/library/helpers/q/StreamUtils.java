package ru.brarevel.library.helpers.q;

import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {

    /**
     * Copies in 1 KB chunks until end of stream; any error ends the copy silently and leaves the
     * streams open.
     */
    public static void copyStream(InputStream is, OutputStream os) {
        try {
            byte[] bytes = new byte[1024];
            while (true) {
                int count = is.read(bytes, 0, bytes.length);
                if (count == -1) {
                    break;
                }
                os.write(bytes, 0, count);
            }
        } catch (Exception ex) {
        }
    }
}
