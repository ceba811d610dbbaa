/*
 * Fakes long-running requests with parked threads whose names carry a start time. It checks that
 * the backendthread indicator counts them against normalMaxValue 1 and busyMaxValue 2.
 */
package kd.bos.mservice.monitor.healthmanage.indicator;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;

import kd.bos.mservice.monitor.HealthLevel;
import kd.bos.mservice.monitor.items.Indicator;

public class BackendThreadIndicatorTest {

    /**
     * Counted down at the end so the fake request threads finish; they are daemons, so a failed
     * assertion does not keep the JVM alive.
     */
    private final CountDownLatch end = new CountDownLatch(1);

    /**
     * The indicator is expected to read the start time in milliseconds after rpc-request/time: in
     * the thread name, so a request's age is set by back-dating that time.
     */
    private void request(long startedMillisAgo) {
        Thread t = new Thread(() -> {
            try {
                end.await();
            } catch (InterruptedException e) {
            }
        }, "rpc-request/time:" + (System.currentTimeMillis() - startedMillisAgo));
        t.setDaemon(true);
        t.start();
    }

    @Test
    public void longRunningRequestsRaiseTheLevel() {
        IndicatorChain chain = IndicatorChain.getInstance();
        Indicator backend = chain.getIndicators().get("backendthread");
        chain.configIndicator("backendthread", "{\"normalMaxValue\":\"1\",\"busyMaxValue\":\"2\"}");

        // The 7 s request counts and the 1 s one does not, so the count is 1, which is within
        // normalMaxValue 1; adding 8 s makes it 2 (BUSY), and adding 60 s makes it 3 (OVERLOAD).
        request(7000);
        request(1000);
        backend.touch();
        assertEquals(HealthLevel.NORMAL, backend.getHealthLevel());

        request(8000);
        backend.touch();
        assertEquals(HealthLevel.BUSY, backend.getHealthLevel());

        request(60000);
        backend.touch();
        assertEquals(HealthLevel.OVERLOAD, backend.getHealthLevel());
        assertEquals("Running Thread Count is [3] ", backend.getHealthDetail());
        end.countDown();
    }
}
