/*
 * Exercises the dbpool indicator with a pool named testpool. Connections are taken until the pool
 * is exhausted, more threads are left blocked in getConnection, and the level is read after each
 * step against normalMaxWaitCount 1 and overloadMaxWaitCount 2. The cpu indicator is then pushed
 * to OVERLOAD to check that the node's worst indicator stays dbpool while both are unhealthy, and
 * that a report stores the cpu level. A last test reads the metadata of the configurable fields.
 */
package kd.bos.mservice.monitor.healthmanage.indicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import com.alibaba.druid.pool.DruidDataSource;

import kd.bos.db.datasource.DataSourceFactory;
import kd.bos.mservice.Await;
import kd.bos.mservice.monitor.HealthLevel;
import kd.bos.mservice.monitor.healthmanage.config.ConfigItemMeta;
import kd.bos.mservice.monitor.healthmanage.inspect.IndicatorsInspect;
import kd.bos.mservice.monitor.healthmanage.node.NodeHealth;
import kd.bos.mservice.monitor.items.Indicator;
import kd.bos.mservice.monitor.report.HealthReporter;
import kd.bos.mservice.monitor.report.pojo.NodeHealthPojo;

public class DBPoolIndicatorTest {

    /**
     * Two getConnection calls exhaust this pool, after which each waitOnPool thread blocks.
     */
    private final DruidDataSource pool = DataSourceFactory.getDataSource("testpool", 2);

    private final Indicator dbpool = IndicatorChain.getInstance().getIndicators().get("dbpool");

    /**
     * Starts one more blocked borrower, waits until the pool reports the given total of waiters,
     * then touches the indicator several times so that its level reflects the new count.
     */
    private void waitOnPool(int waiters) throws Exception {
        Thread t = new Thread(() -> {
            try {
                pool.getConnection();
            } catch (SQLException e) {
            }
        }, "db-waiter");
        t.setDaemon(true);
        t.start();
        assertTrue(Await.until(5000, () -> pool.getWaitThreadCount() == waiters));
        for (int i = 0; i < 5; i++) {
            dbpool.touch();
        }
    }

    @Test
    public void waitersOnAPoolRaiseTheLevel() throws Exception {
        IndicatorChain.getInstance().configIndicator("dbpool",
            "{\"isEnable\":\"true\",\"normalMaxWaitCount\":\"1\",\"overloadMaxWaitCount\":\"2\"}");
        assertEquals(HealthLevel.NORMAL, dbpool.getHealthLevel());
        pool.getConnection();
        pool.getConnection();
        // A full pool with no waiters already counts as BUSY.
        assertEquals(HealthLevel.BUSY, dbpool.getHealthLevel());

        // Traced: 1 waiter is within normalMaxWaitCount 1, so the level stays BUSY; 2 reaches
        // overloadMaxWaitCount, so OVERLOAD; 3 is above it, so ERROR.
        waitOnPool(1);
        assertEquals(HealthLevel.BUSY, dbpool.getHealthLevel());
        waitOnPool(2);
        assertEquals(HealthLevel.OVERLOAD, dbpool.getHealthLevel());
        waitOnPool(3);
        assertEquals(HealthLevel.ERROR, dbpool.getHealthLevel());
        // The detail gives the total number of waiters first, then each pool by name.
        assertTrue(dbpool.getHealthDetail(), dbpool.getHealthDetail().startsWith("total db pool wait is 3, testpool -> "));

        // a busy cpu, iterated after dbpool, is overloaded too: both are in the unhealthy set
        IndicatorChain.getInstance().configIndicator("cpu", "{\"normalMaxValue\":\"0\",\"busyMaxValue\":\"0\"}");
        IndicatorChain.getInstance().touch();
        // Spins for 200 ms so that the second touch sees cpu work done since the first.
        for (long end = System.currentTimeMillis() + 200; System.currentTimeMillis() < end;) {
        }
        IndicatorChain.getInstance().touch();
        WorstIndicatorInfo worst = NodeHealth.getNodeHealth();
        assertEquals("dbpool", worst.getName());
        assertEquals(Set.of("dbpool", "cpu"), worst.getUnHealthIndicators());
        // cpu reaches OVERLOAD but not ERROR, so only dbpool is in the error set.
        assertEquals(Set.of("dbpool"), worst.getErrorIndicators());
        HealthReporter.getInstance().init();
        HealthReporter.getInstance().report();
        // The stored record is expected to carry indicator.level.cpu as 100, the OVERLOAD level in
        // stored form.
        assertTrue(Await.until(5000, () -> Await.stored(NodeHealthPojo.indexPrefix).stream()
            .anyMatch(r -> "dbpool".equals(r.get("worstIndicator")) && "100".equals(r.get("indicator.level.cpu")))));
    }

    @Test
    public void metaAdvertisesTheConfigurableFields() {
        Map<String, ConfigItemMeta> meta = IndicatorsInspect.getConfigableIndicatorMeta().get("dbpool");
        // 5 and 50 are the advertised defaults, not the thresholds configured in the other test.
        assertEquals(5, meta.get("normalMaxWaitCount").getDefaultValue());
        assertEquals(ConfigItemMeta.ItemType.INT, meta.get("normalMaxWaitCount").getType());
        assertEquals(50, meta.get("overloadMaxWaitCount").getDefaultValue());
        assertEquals(ConfigItemMeta.ItemType.INT, meta.get("overloadMaxWaitCount").getType());
        assertEquals(ConfigItemMeta.ItemType.BOOLEAN, meta.get("isEnable").getType());
        // isEnable is switched off through the same JSON configuration as the thresholds.
        IndicatorChain.getInstance().configIndicator("dbpool", "{\"isEnable\":\"false\"}");
        assertFalse(dbpool.isEnable());
    }
}
