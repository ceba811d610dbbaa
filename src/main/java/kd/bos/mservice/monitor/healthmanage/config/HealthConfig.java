/*
 * Reads load-balance broadcast settings from system properties on each call. The interval falls
 * back to 5 when the property is absent or not an integer.
 */
package kd.bos.mservice.monitor.healthmanage.config;

public class HealthConfig {

	private static final String HEALTHBROADCASTTYPE = "loadbalance.broadcasttype";

	private static final String HEALTHBROADCASTINTERVAL = "loadbalance.broadcast.interval";

	public static String getBroadcastType() {
		return System.getProperty(HEALTHBROADCASTTYPE, "redis");
	}

	public static int getBroadcastNotifyInterval() {
		return Integer.getInteger(HEALTHBROADCASTINTERVAL, 5);
	}

}
