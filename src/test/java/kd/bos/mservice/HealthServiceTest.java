/*
 * Starts a HealthService and waits up to 15 seconds for the node.health.value system property to
 * appear, taking that as a sign that a status has been produced. It then checks that the worst
 * indicator is one of the six known names, and that stopping clears the started flag.
 */
package kd.bos.mservice;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.junit.Test;

import kd.bos.mservice.monitor.MserviceStatusManger;

public class HealthServiceTest {

    @Test
    public void startedServiceReportsTheNodeStatus() throws Exception {
        HealthService service = new HealthService();
        service.start();
        assertTrue(service.isStarted());
        assertTrue(Await.until(15000, () -> System.getProperty("node.health.value") != null));
        String worst = MserviceStatusManger.getMserviceStatus().getNodeHealthLevel().getName();
        assertTrue(worst, Set.of("cpu", "memory", "fullgc", "oom", "backendthread", "dbpool").contains(worst));
        service.stop();
        assertFalse(service.isStarted());
    }
}
