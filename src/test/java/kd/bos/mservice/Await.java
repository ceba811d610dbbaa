package kd.bos.mservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.SharedMetricRegistries;

import kd.bos.govern.SearcherCondition;
import kd.bos.govern.StorageSearcherRegister;

/**
 * Waits for, and reads, what the module's timers and threads bring about.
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

    /**
     * The records the module reported under an index prefix, oldest first.
     */
    public static List<Map<String, String>> stored(String indexPrefix) {
        List<Map<String, String>> ret = new ArrayList<>();
        StorageSearcherRegister.queryByScroll(new SearcherCondition().withIndexPre(indexPrefix).withFields("*")
            .withOrderby("timestamp:asc").withConsumer(ret::addAll));
        return ret;
    }

    public static Object gauge(String name) {
        return ((Gauge<?>)SharedMetricRegistries.getOrCreate("kd").getGauges().get(name)).getValue();
    }
}
