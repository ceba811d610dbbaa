// Platform stand-in: reads attributes of the platform MBeanServer; null when absent.
package kd.bos.util;

import java.lang.management.ManagementFactory;

import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

import kd.bos.logging.LogFactory;

public class JmxUtils {

    public static Object getAtt(String objectName, String attributeName) {
        return getAtt(objectName, attributeName, true);
    }

    /**
     * The path names an item of the attribute's CompositeData, e.g. "used" of HeapMemoryUsage.
     */
    public static Object getAtt(String objectName, String attributeName, String path) {
        Object value = getAtt(objectName, attributeName);
        return value instanceof CompositeData && ((CompositeData)value).containsKey(path)
            ? ((CompositeData)value).get(path) : null;
    }

    public static Object getAtt(String objectName, String attributeName, boolean logError) {
        try {
            return ManagementFactory.getPlatformMBeanServer().getAttribute(new ObjectName(objectName), attributeName);
        } catch (Exception e) {
            if (logError) {
                LogFactory.getLog(JmxUtils.class).warn("no jmx attribute " + objectName + " " + attributeName);
            }
            return null;
        }
    }
}
