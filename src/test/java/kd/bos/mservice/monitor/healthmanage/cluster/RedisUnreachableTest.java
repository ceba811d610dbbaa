/*
 * Shows that node health keeps being updated when redis cannot be reached. First with no redis
 * URL, then with one pointing at a closed port, the notifier returns no app names, and the status
 * timesnap still moves forward across failed two-second broadcasts.
 */
package kd.bos.mservice.monitor.healthmanage.cluster;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.mservice.Await;
import kd.bos.mservice.HealthService;
import kd.bos.mservice.monitor.MserviceStatusManger;

public class RedisUnreachableTest {

    @Test
    public void nodeHealthGoesOnWithoutRedis() throws Exception {
        System.setProperty("loadbalance.broadcast.interval", "2");
        new HealthService().start();
        assertTrue(ClusterNotifyHealthFactory.getNotifyer().getClusterAppName().isEmpty());
        System.setProperty("redis.sessionable.url", "redis://127.0.0.1:1");
        assertTrue(ClusterNotifyHealthFactory.getNotifyer().getClusterAppName().isEmpty());

        assertTrue(Await.until(15000, () -> System.getProperty("node.health.value") != null));
        long first = MserviceStatusManger.getMserviceStatus().getTimesnap();
        // two broadcasts fail in between
        assertTrue(Await.until(10000, () -> MserviceStatusManger.getMserviceStatus().getTimesnap() > first + 3500));
    }
}
