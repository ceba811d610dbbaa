/*
 * Checks that performFullGc skips a collection while the last full GC is younger than
 * fullgc.overload.timeInterval, here 2000 ms, and runs one once the last GC is 2.5 s old, counting
 * collections through JMX.
 */
package kd.bos.mservice.monitor.action;

import static org.junit.Assert.assertEquals;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;

import org.junit.Test;

public class PerformFullGcTest {

    /**
     * Counts only G1 old-generation collections, so the test relies on the G1 collector being in
     * use.
     */
    private static long fullGcs() {
        return ManagementFactory.getGarbageCollectorMXBeans().stream()
            .filter(b -> b.getName().equals("G1 Old Generation"))
            .mapToLong(GarbageCollectorMXBean::getCollectionCount).sum();
    }

    @Test
    public void gcOnlyWhenTheLastFullGcIsOldEnough() throws Exception {
        System.setProperty("fullgc.overload.timeInterval", "2000");
        System.gc();
        long count = fullGcs();
        NodeAction.performFullGc();
        assertEquals(count, fullGcs());
        Thread.sleep(2500);
        NodeAction.performFullGc();
        assertEquals(count + 1, fullGcs());
    }
}
