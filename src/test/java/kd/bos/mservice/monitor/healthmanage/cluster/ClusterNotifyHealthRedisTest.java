/*
 * Tests the redis-backed cluster health notifier against a live server. broadcastHealth writes
 * this instance's timestamp and level into a hash keyed by cluster, and adds the app name to a set
 * that expires. receiveHealth reads the hash into ClusterHealth. An entry whose timestamp is no
 * longer refreshed is expected to move from its reported level to OVERLOAD, then to ERROR, at
 * which point its field is removed.
 */
package kd.bos.mservice.monitor.healthmanage.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.mservice.monitor.HealthLevel;
import kd.bos.mservice.monitor.healthmanage.indicator.WorstIndicatorInfo;
import redis.clients.jedis.Jedis;

/**
 * Against the redis-server on 127.0.0.1:6379, in a cluster of its own, with a broadcast interval of
 * one second.
 */
public class ClusterNotifyHealthRedisTest {

    /**
     * The process id in the cluster name keeps these keys apart from other runs against the same
     * server.
     */
    private static final String CLUSTER = "test" + ProcessHandle.current().pid();

    private static final String HEALTH_KEY = "clusterNodeHealthValue-" + CLUSTER;

    private static Jedis redis;

    @BeforeClass
    public static void cluster() {
        System.setProperty("redis.sessionable.url", "redis://127.0.0.1:6379");
        System.setProperty("clusterName", CLUSTER);
        System.setProperty("instanceId", "appa-1");
        System.setProperty("appName", "appa");
        System.setProperty("loadbalance.broadcast.interval", "1");
        redis = new Jedis("127.0.0.1", 6379);
    }

    @AfterClass
    public static void cleanup() {
        redis.del(HEALTH_KEY, "clusterinstance-" + CLUSTER + "-appb-7", appNamesKey());
        redis.close();
    }

    private static String appNamesKey() {
        // The key carries the time divided by 100,000,000 ms, so it changes about every 27.8
        // hours; cleanup recomputes it and deletes the current bucket.
        return "clusterAppNames-" + CLUSTER + "-" + System.currentTimeMillis() / 100000000;
    }

    @Test
    public void broadcastWritesLevelAndAppName() {
        ClusterNotifyHealth notifier = ClusterNotifyHealthFactory.getNotifyer();
        assertSame(notifier, ClusterNotifyHealthFactory.getNotifyer());
        notifier.broadcastHealth(new WorstIndicatorInfo("memory", HealthLevel.OVERLOAD.getLevel()));

        String value = redis.hget(HEALTH_KEY, "clusterinstance-" + CLUSTER + "-appa-1");
        // The value is a 13-digit millisecond timestamp, two hash signs, then the level; OVERLOAD
        // is expected to be stored as 100.
        assertTrue(value, value.matches("\\d{13}##100"));
        assertTrue(redis.smembers(appNamesKey()).contains("appa"));
        long ttl = redis.pttl(appNamesKey());
        // The TTL is expected to be just under one day (86,400,000 ms), with ten seconds allowed
        // since it was set.
        assertTrue(String.valueOf(ttl), ttl > 86390000 && ttl <= 86400000);
    }

    @Test
    public void receiveReadsLevelsAndMarksStaleInstances() throws Exception {
        String field = "clusterinstance-" + CLUSTER + "-appb-7";
        // Plants another instance's entry by hand, with a fresh timestamp and level 40, which is
        // expected to be read as BUSY; the plain key of the same name gives that instance's host.
        redis.hset(HEALTH_KEY, field, System.currentTimeMillis() + "##40");
        redis.set(field, "hostb");
        ClusterNotifyHealth notifier = ClusterNotifyHealthFactory.getNotifyer();

        notifier.receiveHealth();
        assertEquals(HealthLevel.BUSY.getLevel(), ClusterHealth.getHealth("appb-7"));
        assertEquals("hostb", ClusterHealth.getInstanceHost("appb-7"));
        assertEquals(1, ClusterHealth.getClusterApplicationHealth().get("appb").get(40).get());
        notifier.broadcastHealth(new WorstIndicatorInfo("all", HealthLevel.NORMAL.getLevel()));
        assertTrue(ClusterHealth.getClusterApplicationNames().containsAll(java.util.Set.of("appa", "appb")));

        // With a one-second broadcast interval, 1.5 s without a refresh is expected to make the
        // entry OVERLOAD, and 3.5 s in all to make it ERROR and delete its field.
        Thread.sleep(1500);
        notifier.receiveHealth();
        assertEquals(HealthLevel.OVERLOAD.getLevel(), ClusterHealth.getHealth("appb-7"));

        Thread.sleep(2000);
        notifier.receiveHealth();
        assertEquals(HealthLevel.ERROR.getLevel(), ClusterHealth.getHealth("appb-7"));
        assertNull(redis.hget(HEALTH_KEY, field));
    }
}
