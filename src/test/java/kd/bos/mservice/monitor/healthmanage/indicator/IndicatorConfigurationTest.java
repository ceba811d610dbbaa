package kd.bos.mservice.monitor.healthmanage.indicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.mservice.Await;
import kd.bos.mservice.monitor.HealthLevel;
import kd.bos.mservice.monitor.items.Indicator;

public class IndicatorConfigurationTest {

    @Test
    public void indicatorsFollowTheirConfiguration() throws Exception {
        System.setProperty("health.indicator.loadfrommc", "true");
        System.setProperty("health.indicator.backendthread", "{\"normalMaxValue\":\"0\",\"busyMaxValue\":\"0\"}");
        System.setProperty("service.health.disabled.indicators", "cpu;fullgc");
        Thread request = new Thread(() -> {
            try {
                Thread.sleep(60000);
            } catch (InterruptedException e) {
            }
        }, "rpc-request/time:" + (System.currentTimeMillis() - 10000));
        request.setDaemon(true);
        request.start();

        IndicatorChain chain = IndicatorChain.getInstance();
        Indicator backend = chain.getIndicators().get("backendthread");
        backend.touch();
        assertEquals(HealthLevel.OVERLOAD, backend.getHealthLevel());
        assertFalse(chain.getIndicators().get("cpu").isEnable());
        assertFalse(chain.getIndicators().get("fullgc").isEnable());

        System.setProperty("health.indicator.backendthread", "{\"normalMaxValue\":\"5\",\"busyMaxValue\":\"10\"}");
        assertTrue(Await.until(5000, () -> backend.getHealthLevel() == HealthLevel.NORMAL));

        System.setProperty("service.health.disabled.indicators", "backendthread");
        assertTrue(Await.until(5000, () -> !backend.isEnable()));
        assertTrue(chain.getIndicators().get("cpu").isEnable());
    }
}
