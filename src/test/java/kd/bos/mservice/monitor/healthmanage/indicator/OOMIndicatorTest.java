/*
 * Checks that an OutOfMemoryError turns the oom indicator from NORMAL to ERROR, after which
 * neither the indicator nor the service status may respond.
 */
package kd.bos.mservice.monitor.healthmanage.indicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.mservice.Await;
import kd.bos.mservice.monitor.HealthLevel;
import kd.bos.mservice.monitor.MserviceStatusManger;
import kd.bos.mservice.monitor.items.Indicator;

public class OOMIndicatorTest {

    @Test
    public void outOfMemoryMakesTheNodeError() throws Exception {
        Indicator oom = IndicatorChain.getInstance().getIndicators().get("oom");
        assertEquals(HealthLevel.NORMAL, oom.getHealthLevel());
        assertTrue(MserviceStatusManger.canResponse());

        // The detail asserted below names a thread called oom-thrower, so the test expects the
        // error to be raised on that thread.
        Await.throwOutOfMemory();

        assertEquals(HealthLevel.ERROR, oom.getHealthLevel());
        assertFalse(oom.canResponse());
        assertTrue(oom.getHealthDetail(), oom.getHealthDetail()
            .startsWith("error case by : thread oom-thrower: java.lang.OutOfMemoryError"));
        assertFalse(MserviceStatusManger.canResponse());
    }
}
