package kd.bos.mservice;

import java.util.function.BooleanSupplier;

/**
 * Waits for what the module's timers and threads bring about.
 */
public class Await {

    public static boolean until(long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(100);
        }
        return true;
    }

    /**
     * Throws an OutOfMemoryError for real, in a thread of its own, and lets it reach the JVM.
     */
    public static void throwOutOfMemory() throws InterruptedException {
        Thread t = new Thread(() -> {
            long[][] huge = new long[1][];
            huge[0] = new long[Integer.MAX_VALUE];
        }, "oom-thrower");
        t.start();
        t.join();
    }
}
