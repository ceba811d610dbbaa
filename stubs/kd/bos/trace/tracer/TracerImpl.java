// Platform stand-in: the platform's tracer; this stand-in records no spans.
package kd.bos.trace.tracer;

import java.util.Map;

import kd.bos.trace.core.MemSpan;

public class TracerImpl {

    /**
     * The spans a thread is executing, with their start times; null, as no spans are recorded.
     */
    public static Map<MemSpan, Long> getInstrumentMap(Thread thread) {
        return null;
    }
}
