// Platform stand-in: the platform's string helpers.
package kd.bos.util;

import java.io.IOException;
import java.io.InputStream;

public class StringUtils {

    public static String fromInputStream(InputStream in, String charset) throws IOException {
        return new String(in.readAllBytes(), charset);
    }
}
