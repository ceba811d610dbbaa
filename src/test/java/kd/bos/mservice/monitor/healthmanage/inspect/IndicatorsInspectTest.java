/*
 * Checks the three views that IndicatorsInspect gives of the health indicators: each indicator's
 * current level and detail, the metadata of their configurable fields, and a text description of
 * each. All three views must cover exactly the six names in ALL, so adding or removing an
 * indicator means updating that set.
 */
package kd.bos.mservice.monitor.healthmanage.inspect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.mservice.monitor.HealthLevel;
import kd.bos.mservice.monitor.healthmanage.config.ConfigItemMeta;
import kd.bos.mservice.monitor.healthmanage.indicator.IndicatorChain;
import kd.bos.mservice.monitor.healthmanage.indicator.IndicatorValInfo;

public class IndicatorsInspectTest {

    /**
     * Set.of makes the comparisons below independent of order, and it would throw when the class
     * loads if a name were listed twice.
     */
    private static final Set<String> ALL = Set.of("cpu", "memory", "fullgc", "oom", "backendthread", "dbpool");

    @Test
    public void listsEveryEnabledIndicatorWithLevelAndDetail() {
        IndicatorChain.getInstance().touch();
        List<IndicatorValInfo> infos = IndicatorsInspect.getAllHelathIndicators();
        assertEquals(ALL, infos.stream().map(IndicatorValInfo::getName).collect(Collectors.toSet()));
        // findFirst().get() throws NoSuchElementException when no oom entry is listed, which fails
        // the test before the level checks run.
        IndicatorValInfo oom = infos.stream().filter(i -> i.getName().equals("oom")).findFirst().get();
        assertEquals(HealthLevel.NORMAL.getLevel(), oom.getLevel());
        assertEquals("no oom", oom.getHealthDetail());
        // No detail may begin with "featch "; the indicator name is passed as the assertion
        // message, so a failure names the indicator that broke the rule.
        infos.forEach(i -> assertTrue(i.getName(), !i.getHealthDetail().startsWith("featch ")));
    }

    @Test
    public void configurableMetaNamesFieldsWithTypesAndLabels() {
        Map<String, Map<String, ConfigItemMeta>> metas = IndicatorsInspect.getConfigableIndicatorMeta();
        assertEquals(ALL, metas.keySet());
        ConfigItemMeta normal = metas.get("memory").get("normalMaxValue");
        assertEquals(ConfigItemMeta.ItemType.DOUBLE, normal.getType());
        assertEquals("Normal state maximum percentage threshold (%)", normal.getDisplayLabelName());
        assertEquals(80, normal.getDefaultValue());
        ConfigItemMeta enable = metas.get("oom").get("isEnable");
        assertEquals(ConfigItemMeta.ItemType.BOOLEAN, enable.getType());
        assertEquals("Enable", enable.getDisplayLabelName());
        assertEquals(ConfigItemMeta.ItemType.INT, metas.get("oom").get("restartAfterSeconds").getType());
    }

    @Test
    public void describesEachIndicator() {
        Map<String, String> descs = IndicatorsInspect.getIndicatorDesc();
        assertEquals(ALL, descs.keySet());
        // The expected descriptions join the indicator name and its text with a colon.
        assertEquals("oom:When OOM occurs, the node is abnormal", descs.get("oom"));
        assertNotNull(descs.get("memory"));
        assertTrue(descs.get("memory").startsWith("memory:JVM memory usage rate"));
    }
}
