/*
 * Checks that the rpc InvokeStatistics counts selections per instance and publishes those counts
 * in a system property. It also checks that the counts become a per-second rate averaged over
 * recent windows, which TpsMetric exposes as gauges. Each burst of selections is aligned to
 * wall-clock seconds so that it falls inside a single window.
 */
package kd.bos.mservice.monitor.healthmanage.inspect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.mservice.Await;
import kd.bos.mservice.monitor.HealthLevel;

public class RpcInvokeStaticticsTest {

    private static void sleepIntoNextSecond() throws InterruptedException {
        // Sleeps until 50 ms past the next whole second. For example, at 12.300 s the remainder is
        // 300, so it sleeps 1050 - 300 = 750 ms and wakes at 13.050, early in a fresh window.
        Thread.sleep(1050 - System.currentTimeMillis() % 1000);
    }

    @Test
    public void countsSelectionsAndPublishesTps() throws Exception {
        InvokeStatistics rpc = InvokeStatisticsFactory.getInvokeStatictics("rpc");
        sleepIntoNextSecond();
        for (int i = 0; i < 20; i++) {
            rpc.select("appb-1");
        }
        for (int i = 0; i < 10; i++) {
            rpc.select("appc-1");
        }
        String counts = System.getProperty("dubbo.healthloadbalance.least.10000");
        assertTrue(counts, counts.contains("appb-1=20") && counts.contains("appc-1=10"));
        sleepIntoNextSecond();
        // Averaged over the last 10 one-second windows, idle ones included.
        assertEquals(2, rpc.getTps("appb-1"));
        Map<String, Integer> tps = rpc.statistics().stream()
            .collect(Collectors.toMap(StatisticsInfo::getInstanceid, StatisticsInfo::getTps));
        // appb-1 gives 20 / 10 = 2 and appc-1 gives 10 / 10 = 1, which are the same figures getTps
        // returns.
        assertEquals(Map.of("appb-1", 2, "appc-1", 1), tps);

        TpsMetric.getInstance().touchLastStatistics();
        TpsMetric.getInstance().touchLastStatistics();
        // One metric key is expected for each instance that was selected, so two in all.
        assertEquals(2, TpsMetric.getInstance().getAllMetricKeys("rpc").size());
        assertEquals(2, Await.gauge("kd.metrics.mservice.nodetps.rpc--appb-1"));
        assertEquals(HealthLevel.ERROR.getLevel(), Await.gauge("kd.metrics.mservice.nodeChealth.rpc--appb-1"));

        sleepIntoNextSecond();
        for (int i = 0; i < 40; i++) {
            rpc.select("appb-1");
        }
        sleepIntoNextSecond();
        // 40 more selections in a new window raise the total over the last ten windows to 20 + 40
        // = 60, and 60 / 10 = 6.
        assertEquals(6, Await.gauge("kd.metrics.mservice.nodetps.rpc--appb-1"));
    }
}
