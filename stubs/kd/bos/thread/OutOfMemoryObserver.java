// Platform stand-in: the platform's out-of-memory observer. It installs the JVM's default
// uncaught-exception handler, when the class is first used (the platform does so at boot), and
// records the OutOfMemoryErrors that reach it.
package kd.bos.thread;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.atomic.AtomicInteger;

public class OutOfMemoryObserver {

    private static final AtomicInteger count = new AtomicInteger(0);

    private static volatile String firstOOMStack;

    static {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            if (e instanceof OutOfMemoryError) {
                if (count.incrementAndGet() == 1) {
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    firstOOMStack = "thread " + t.getName() + ": " + sw;
                }
            }
            if (previous != null) {
                previous.uncaughtException(t, e);
            } else {
                System.err.print("Exception in thread \"" + t.getName() + "\" ");
                e.printStackTrace();
            }
        });
    }

    public static int getCount() {
        return count.get();
    }

    public static boolean hasOOM() {
        return count.get() > 0;
    }

    public static String getFirstOOMStack() {
        return firstOOMStack;
    }
}
