/*
 * Helpers for the action classes: setting the instance's monitor-paused flag, logging warnings,
 * and formatting the current time for dump file names.
 */
package kd.bos.mservice.monitor.action.impl;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ServiceUtil {

    private static Log logger = LogFactory.getLog(ServiceUtil.class);

    protected static void pausedServerByMonitor(boolean paused) {
        try {
            // Writes the static field pausedServiceByMonitor of kd.bos.instance.Instance by
            // reflection; the target argument is ignored for a static field, and any failure is
            // logged, not thrown.
            Class<?> cls = Class.forName("kd.bos.instance.Instance");
            Field field = cls.getDeclaredField("pausedServiceByMonitor");
            field.setAccessible(true);
            field.set(cls, paused);
        } catch (Exception e) {
            logger.error("pause server error", e);
        }
    }

    protected static void warn(String message) {
        logger.warn(message);
    }

    private static final String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd_HH_mm_ss";

    protected static String getDateTime() {
        SimpleDateFormat format = new SimpleDateFormat(YYYY_MM_DD_HH_MM_SS);
        return format.format(new Date());
    }

}
