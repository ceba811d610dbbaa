// Platform stand-in: the platform's registry of running requests. A request thread carries
// "/time:<start millis, 13 digits>" in its name.
package kd.bos.thread;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RunningThreadManage {

    private static final Pattern TIME_TAG = Pattern.compile("/time:(\\d{13})");

    public static Set<Long> getRunningThreadIds() {
        Set<Long> ids = new HashSet<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (TIME_TAG.matcher(t.getName()).find()) {
                ids.add(t.getId());
            }
        }
        return ids;
    }

    /**
     * Request threads that have run for longer than the given seconds.
     */
    public static int longRunningCount(int seconds) {
        long before = System.currentTimeMillis() - seconds * 1000L;
        int count = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            Matcher m = TIME_TAG.matcher(t.getName());
            if (m.find() && Long.parseLong(m.group(1)) < before) {
                count++;
            }
        }
        return count;
    }
}
