// Platform stand-in: a span of the platform's tracer.
package kd.bos.trace.core;

import java.util.Map;

public interface MemSpan {

    String getType();

    String getName();

    Map<String, String> tags();
}
