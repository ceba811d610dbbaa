// Platform stand-in: the platform's metric system, handing on to Dropwizard Metrics. Gauges live
// in the shared registry "kd"; a reporter reads every gauge each metric.report.period.seconds
// (default 10), as the platform's reporter does.
package kd.bos.metric;

import java.util.SortedMap;
import java.util.concurrent.TimeUnit;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.ScheduledReporter;
import com.codahale.metrics.SharedMetricRegistries;
import com.codahale.metrics.Timer;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MetricSystem {

    private static final Log log = LogFactory.getLog(MetricSystem.class);

    private static final MetricRegistry registry = SharedMetricRegistries.getOrCreate("kd");

    static {
        new ScheduledReporter(registry, "kd-gauge-reporter", MetricFilter.ALL, TimeUnit.SECONDS,
            TimeUnit.MILLISECONDS) {
            @Override
            @SuppressWarnings("rawtypes")
            public void report(SortedMap<String, Gauge> gauges, SortedMap<String, Counter> counters,
                SortedMap<String, Histogram> histograms, SortedMap<String, Meter> meters,
                SortedMap<String, Timer> timers) {
                // The platform sends the values on to its monitoring; here they are only read.
                gauges.forEach((name, gauge) -> {
                    try {
                        gauge.getValue();
                    } catch (Exception e) {
                        log.error("read metric " + name, e);
                    }
                });
            }
        }.start(Long.getLong("metric.report.period.seconds", 10), TimeUnit.SECONDS);
    }

    public static <T> void registerGauge(String name, Gauge<T> gauge) {
        registry.register(name, gauge);
    }
}
