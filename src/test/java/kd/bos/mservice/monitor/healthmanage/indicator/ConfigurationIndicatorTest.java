/*
 * Checks the JMX-based indicators. The cpu and memory details are read from MXBeans and given as
 * high, used and percent, and low thresholds push memory to OVERLOAD. The
 * mservice.monitor.servicehealthindicator property holds XML that replaces the indicator
 * definitions, so any MBean attribute can be watched.
 */
package kd.bos.mservice.monitor.healthmanage.indicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;

import org.junit.Test;

import kd.bos.mservice.monitor.HealthLevel;
import kd.bos.mservice.monitor.healthmanage.ServiceHealthIndicatorConfig;
import kd.bos.mservice.monitor.healthmanage.ServiceHealthIndicatorDef;
import kd.bos.mservice.monitor.items.Indicator;

public class ConfigurationIndicatorTest {

    /**
     * Keeps the used heap well above 2% of the test JVM's 256 MB.
     */
    static byte[] ballast = new byte[20 * 1024 * 1024];

    private final IndicatorChain chain = IndicatorChain.getInstance();

    @Test
    public void cpuAndMemoryDetailComeFromJmx() {
        chain.touch();
        // Heap max in whole MB, truncated by integer division, as the detail text is expected to
        // show it.
        long maxMb = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax() / 1024 / 1024;
        String memory = chain.getIndicators().get("memory").getHealthDetail();
        assertTrue(memory, memory.matches("high: " + maxMb + "MB,used: \\d+\\.\\d\\dMB, percent: \\d+%"));
        String cpu = chain.getIndicators().get("cpu").getHealthDetail();
        // The cpu high level is 1 and the used value has one digit before the point, so load is
        // given as a fraction of one.
        assertTrue(cpu, cpu.matches("high: 1,used: \\d\\.\\d\\d, percent: \\d+%"));
    }

    @Test
    public void lowThresholdsOverloadMemory() {
        Indicator memory = chain.getIndicators().get("memory");
        // Thresholds 1 and 2 act as percent of heap used: with the 20 MB ballast in a 256 MB heap,
        // about 8% is used, which is above both.
        chain.configIndicator("memory", "{\"normalMaxValue\":\"1\",\"busyMaxValue\":\"2\"}");
        chain.touch();
        assertEquals(HealthLevel.OVERLOAD, memory.getHealthLevel());
    }

    @Test
    public void systemPropertyReplacesTheIndicatorFile() {
        System.setProperty("mservice.monitor.servicehealthindicator",
            "<root><item objectName=\"java.lang:type=Threading\" attributeName=\"ThreadCount\" highlevelline=\"1000\"/></root>");
        try {
            ServiceHealthIndicatorConfig config = ServiceHealthIndicatorConfig.get();
            assertEquals(1, config.getItems().size());
            ServiceHealthIndicatorDef def = config.getItems().get(0);
            ConfigurationIndicator threads = new ConfigurationIndicator(def);
            // The detail is already available after init, before any touch.
            threads.init();
            assertTrue(threads.getHealthDetail(), threads.getHealthDetail().startsWith("high: 1000,used: "));
            threads.touch();
            assertEquals("java.lang:type=Threading.ThreadCount", threads.getName());
            assertTrue(threads.getHealthDetail(), threads.getHealthDetail().startsWith("high: 1000,used: "));
        } finally {
            // Cleared in finally, so later tests go back to the indicator definitions that apply
            // without the property.
            System.clearProperty("mservice.monitor.servicehealthindicator");
        }
    }
}
