// Platform stand-in: the platform's static logging helpers, logging through LogFactory.
package kd.bos.util;

import kd.bos.logging.LogFactory;

public class SafeLogUtils {

    public static void info(Class<?> cls, String msg) {
        LogFactory.getLog(cls).info(msg);
    }

    public static void error(Class<?> cls, String msg, Throwable t) {
        LogFactory.getLog(cls).error(msg, t);
    }
}
