// Platform stand-in: the platform's multi-language texts. No translations ship, so the default
// text is the text, formatted when arguments are given.
package kd.bos.bundle;

public class Resources {

    public static String get(String project, String key, String defaultText, Object[] args) {
        return args == null || args.length == 0 ? defaultText : String.format(defaultText, args);
    }
}
