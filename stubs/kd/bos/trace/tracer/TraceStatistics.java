// Platform stand-in: the platform's per-thread trace statistics; this stand-in records none.
package kd.bos.trace.tracer;

public class TraceStatistics {

    public static String getThreadTraceStatistic(Thread thread) {
        return "";
    }
}
