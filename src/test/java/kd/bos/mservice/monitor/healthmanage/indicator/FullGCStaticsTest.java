/*
 * Checks the fullgc indicator right after full GCs: NORMAL before any GC, BUSY or OVERLOAD after
 * one, and OVERLOAD after a second one close behind, with a detail listing each GC's end time and
 * duration. The assist diagnosis is expected to describe the G1 old generation.
 */
package kd.bos.mservice.monitor.healthmanage.indicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.mservice.monitor.HealthLevel;
import kd.bos.mservice.monitor.assistant.FullGCAssistDiagnose;
import kd.bos.mservice.monitor.items.Indicator;

public class FullGCStaticsTest {

    @Test
    public void levelFollowsTheLastFullGcs() {
        Indicator fullgc = IndicatorChain.getInstance().getIndicators().get("fullgc");
        assertEquals(HealthLevel.NORMAL, fullgc.getHealthLevel());
        assertEquals("NORMAL", fullgc.getHealthDetail());

        System.gc();
        HealthLevel first = fullgc.getHealthLevel();
        assertTrue(first.toString(), first == HealthLevel.BUSY || first == HealthLevel.OVERLOAD);
        String detail = fullgc.getHealthDetail();
        // Pattern: a time, then bracketed lists of end times and durations, with a comma after
        // each entry.
        assertTrue(detail, detail.matches("\\d\\d:\\d\\d:\\d\\d fullgc: happened end at【\\d\\d:\\d\\d:\\d\\d, 】， duration:【\\d+ms,】"));
        String gcInfo = FullGCAssistDiagnose.getInstance().getAssistantInfo();
        assertTrue(gcInfo, gcInfo.startsWith("【gc begin:") && gcInfo.contains("G1 Old Gen"));

        // a second full GC well within overloadGcIntevel of the first
        System.gc();
        assertEquals(HealthLevel.OVERLOAD, fullgc.getHealthLevel());
    }
}
