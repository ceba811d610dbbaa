/*
 * Checks that node health is the worst of the indicators. Memory thresholds of 1% and 2% make
 * memory OVERLOAD the reported worst indicator while the node can still respond. Thresholds of 80
 * and 95 bring the node back to normal. An OutOfMemoryError then makes oom the worst indicator and
 * an error indicator, and the node stops responding. Progress is watched through the
 * node.health.value system property, polled with timeouts.
 */
package kd.bos.mservice.monitor.healthmanage.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.junit.Test;

import kd.bos.instance.Instance;
import kd.bos.mservice.Await;
import kd.bos.mservice.HealthService;
import kd.bos.mservice.monitor.HealthLevel;
import kd.bos.mservice.monitor.MserviceStatus;
import kd.bos.mservice.monitor.MserviceStatusManger;
import kd.bos.mservice.monitor.healthmanage.indicator.IndicatorChain;
import kd.bos.mservice.monitor.healthmanage.indicator.WorstIndicatorInfo;

public class NodeHealthTest {

    /**
     * 20 * 1024 * 1024 bytes (20 MB) is kept reachable through a static field for as long as the
     * class is loaded.
     */
    static byte[] ballast = new byte[20 * 1024 * 1024];

    @Test
    public void nodeHealthIsTheWorstIndicator() throws Exception {
        // Set before HealthService.start so that the property is already present when the service
        // starts.
        System.setProperty("healthactive.fullgc.disable", "true");
        new HealthService().start();
        // Thresholds of 1% and 2% lie far below normal heap use, so memory is expected to read
        // OVERLOAD within the 15 second wait.
        IndicatorChain.getInstance().configIndicator("memory", "{\"normalMaxValue\":\"1\",\"busyMaxValue\":\"2\"}");
        assertTrue(Await.until(15000,
            () -> String.valueOf(System.getProperty("node.health.value")).startsWith("memory  is OVERLOAD,des:high: ")));

        WorstIndicatorInfo worst = NodeHealth.getNodeHealth();
        assertEquals("memory", worst.getName());
        assertEquals(HealthLevel.OVERLOAD.getLevel(), worst.getLevel());
        assertEquals(Set.of("memory"), worst.getUnHealthIndicators());
        assertTrue(worst.getErrorIndicators().isEmpty());
        assertTrue(NodeHealth.canResponse());
        MserviceStatus status = MserviceStatusManger.getMserviceStatus();
        assertEquals("memory", status.getNodeHealthLevel().getName());
        assertEquals(Instance.getAppName(), status.getTag());
        assertTrue(System.currentTimeMillis() - status.getTimesnap() < 3000);

        // Restoring 80 and 95 lets memory fall back, and the property is expected to read normal
        // within 5 seconds.
        IndicatorChain.getInstance().configIndicator("memory", "{\"normalMaxValue\":\"80\",\"busyMaxValue\":\"95\"}");
        assertTrue(Await.until(5000, () -> "normal".equals(System.getProperty("node.health.value"))));

        Await.throwOutOfMemory();
        // Read right after the throw with no wait, so the change to oom must be visible at once.
        worst = NodeHealth.getNodeHealth();
        assertEquals("oom", worst.getName());
        assertEquals(Set.of("oom"), worst.getErrorIndicators());
        assertTrue(worst.getUnHealthIndicators().contains("oom"));
        assertFalse(NodeHealth.canResponse());
    }
}
