// Platform stand-in: whether this instance serves the web front, from a system property.
package kd.bos.util;

public class WebPortUtil {

    public static boolean isWebNode() {
        return Boolean.getBoolean("webnode");
    }
}
