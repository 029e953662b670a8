/*
 * Offers a plain buffered copy between streams.
 */
package li.rudin.webdoc.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtil {

    /**
     * Copies all of in to out; closes neither.
     */
    public static void streamCopy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        while((len = in.read(buffer)) != -1) {
            // Only len bytes are written, since the last read may fill just part of the buffer.
            out.write(buffer, 0, len);
        }
    }
}
