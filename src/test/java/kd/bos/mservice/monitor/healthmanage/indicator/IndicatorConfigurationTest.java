/*
 * Checks per-indicator configuration taken from system properties when health.indicator.loadfrommc
 * is true. health.indicator.<name> holds JSON thresholds, and service.health.disabled.indicators
 * holds a semicolon-separated list of indicators to disable. The properties are read again while
 * running, so later changes raise, lower or disable an indicator without a restart.
 */
package kd.bos.mservice.monitor.healthmanage.indicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.mservice.Await;
import kd.bos.mservice.monitor.HealthLevel;
import kd.bos.mservice.monitor.items.Indicator;

public class IndicatorConfigurationTest {

    /**
     * Keeps the used heap well above 2% of the test JVM's 256 MB.
     */
    static byte[] ballast = new byte[20 * 1024 * 1024];

    @Test
    public void indicatorsFollowTheirConfiguration() throws Exception {
        System.setProperty("health.indicator.loadfrommc", "true");
        // an empty value is logged; backendthread comes first, and the others are still configured
        System.setProperty("health.indicator.backendthread", "");
        System.setProperty("health.indicator.memory", "{\"normalMaxValue\":\"1\",\"busyMaxValue\":\"2\"}");
        System.setProperty("service.health.disabled.indicators", "cpu;fullgc");
        // A thread named as a request that started 10 s ago gives backendthread one long-running
        // request to count.
        Thread request = new Thread(() -> {
            try {
                Thread.sleep(60000);
            } catch (InterruptedException e) {
            }
        }, "rpc-request/time:" + (System.currentTimeMillis() - 10000));
        request.setDaemon(true);
        request.start();

        IndicatorChain chain = IndicatorChain.getInstance();
        Indicator memory = chain.getIndicators().get("memory");
        memory.touch();
        assertEquals(HealthLevel.OVERLOAD, memory.getHealthLevel());
        Indicator backend = chain.getIndicators().get("backendthread");
        // Thresholds 0 and 0 put the single request above both, giving OVERLOAD; 5 and 10 later
        // bring it back to NORMAL.
        System.setProperty("health.indicator.backendthread", "{\"normalMaxValue\":\"0\",\"busyMaxValue\":\"0\"}");
        assertTrue(Await.until(5000, () -> {
            backend.touch();
            return backend.getHealthLevel() == HealthLevel.OVERLOAD;
        }));
        assertFalse(chain.getIndicators().get("cpu").isEnable());
        assertFalse(chain.getIndicators().get("fullgc").isEnable());

        System.setProperty("health.indicator.backendthread", "{\"normalMaxValue\":\"5\",\"busyMaxValue\":\"10\"}");
        assertTrue(Await.until(5000, () -> backend.getHealthLevel() == HealthLevel.NORMAL));

        // Replacing the list re-enables cpu, so the list is taken as a whole each time rather than
        // added to.
        System.setProperty("service.health.disabled.indicators", "backendthread");
        assertTrue(Await.until(5000, () -> !backend.isEnable()));
        assertTrue(chain.getIndicators().get("cpu").isEnable());
    }
}
