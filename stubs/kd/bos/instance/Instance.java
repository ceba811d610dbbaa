// Platform stand-in: the identity of this platform instance, read from system properties.
package kd.bos.instance;

public class Instance {

    /**
     * Set by the health module's pause and resume actions, through reflection.
     */
    public static volatile boolean pausedServiceByMonitor = false;

    public static String getClusterName() {
        return System.getProperty("clusterName", "cluster");
    }

    public static String getAppName() {
        return System.getProperty("appName", "mservice");
    }

    /**
     * "<appName>-<suffix>", by default the process id as suffix.
     */
    public static String getInstanceId() {
        return System.getProperty("instanceId", getAppName() + "-" + ProcessHandle.current().pid());
    }

    public static String getAppNameFromInstanceId(String instanceId) {
        int pos = instanceId.lastIndexOf('-');
        return pos > 0 ? instanceId.substring(0, pos) : instanceId;
    }

    public static boolean isWebMserviceInOne() {
        return Boolean.getBoolean("webmserviceinone");
    }
}
