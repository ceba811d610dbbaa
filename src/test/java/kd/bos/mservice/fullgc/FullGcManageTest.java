/*
 * Drives real full GCs through System.gc() against a running HealthService, and checks the full-GC
 * overload counter, the fullgc indicator level and the metrics gauges. The thresholds are set as
 * system properties before each GC, so the count can be made to rise and can then be reset by a
 * collection that frees enough. The OOM test throws a real OutOfMemoryError and expects the gauges
 * to change.
 */
package kd.bos.mservice.fullgc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.mservice.Await;
import kd.bos.mservice.HealthService;
import kd.bos.mservice.monitor.HealthLevel;
import kd.bos.mservice.monitor.healthmanage.indicator.IndicatorChain;
import kd.bos.mservice.monitor.healthmanage.node.NodeHealth;
import kd.bos.mservice.monitor.items.Indicator;

public class FullGcManageTest {

    /**
     * Sixteen megabytes kept reachable, so that dropping the array later lets a single GC reclaim
     * a large share of the heap, which the recovery step needs.
     */
    static byte[] survivor = new byte[16 * 1024 * 1024];

    @BeforeClass
    public static void start() throws Exception {
        new HealthService().start();
        IndicatorChain.getInstance();
        // the listener registers on its own thread
        Thread.sleep(1000);
    }

    @Test
    public void overloadsAreCountedUntilARecovery() throws Exception {
        // every major GC counts as an overload, however short
        System.setProperty("fullgc.overload.recycle.percent", "1");
        System.setProperty("fullgc.overload.healthgctime.millis", "0");
        for (int i = 0; i < 4; i++) {
            System.gc();
        }
        assertTrue(Await.until(5000, () -> FullGcManage.getFullGcOverloadCount() == 4));
        // The count is also published as the jvm.fullgc.overloadCount system property, in string
        // form.
        assertEquals("4", System.getProperty("jvm.fullgc.overloadCount"));
        Indicator fullgc = IndicatorChain.getInstance().getIndicators().get("fullgc");
        assertEquals(HealthLevel.OVERLOAD, fullgc.getHealthLevel());

        System.setProperty("fullgc.overload.recycle.percent", "90");
        System.setProperty("fullgc.overload.recover.percent", "100");
        // Releasing the array lets the next GC free memory; with recover percent 100, that one GC
        // is expected to bring the overload count back to zero.
        survivor = null;
        System.gc();
        assertTrue(Await.until(5000, () -> FullGcManage.getFullGcOverloadCount() == 0));
    }

    @Test
    public void gaugesGiveLiveValues() throws Exception {
        assertEquals(0, Await.gauge("kd.metrics.jvm.oomcount"));
        assertEquals(0, Await.gauge("kd.metrics.jvm.oom"));
        assertEquals(NodeHealth.getNodeHealth().getLevel(), Await.gauge("kd.metrics.mservice.nodehealth"));
        Await.throwOutOfMemory();
        // No wait here, since the gauges are read live: the OOM counts and the node health must
        // change as soon as the throwing thread has been joined.
        assertEquals(1, Await.gauge("kd.metrics.jvm.oomcount"));
        assertEquals(1, Await.gauge("kd.metrics.jvm.oom"));
        assertEquals(HealthLevel.ERROR.getLevel(), Await.gauge("kd.metrics.mservice.nodehealth"));
    }
}
