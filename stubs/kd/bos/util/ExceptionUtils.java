// Platform stand-in: the platform's exception helper; logs the exception through LogFactory.
package kd.bos.util;

import kd.bos.logging.LogFactory;

public class ExceptionUtils {

    public static void parseException(Throwable t) {
        LogFactory.getLog(ExceptionUtils.class).error(t);
    }
}
