/*
 * Builds cluster-scoped Redis key names and a Redis client for instance liveness data, taking the
 * Redis address from system properties.
 */
package kd.bos.mservice.keepalive;

import kd.bos.cache.CacheConfigKeys;
import kd.bos.instance.Instance;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;

/**
 * 租约相关工具方法
 */
public class LivingKeeperUtils {
	/**
	 * 集群存活信息的key
	 */
	public static final String clusterKey="clusterLivingMap-"+Instance.getClusterName();
	private static final String shareClusterKey=System.getProperty("cluster.share.name");
	/**
	 * 存储可用的实例key前缀
	 */
	public static final String PRE = "clusterinstance-"+ (shareClusterKey!=null ? shareClusterKey : Instance.getClusterName())+"-";
	
	public static JedisClient createLivingMonitorJedisClient(){
		return RedisFactory.getJedisClient(getRedisUrl());
	}
	
	private static String getRedisUrl() {
        String configKey = CacheConfigKeys.getSessionlessConfigKey("livingkeeper");
        String configUrl = System.getProperty(configKey);
        // Falls back to the general sessionable config key when no livingkeeper-specific one is
        // set, and returns null if neither property exists.
        if (configUrl == null) {
            configKey = CacheConfigKeys.getSessionableConfigKey();
            configUrl = System.getProperty(configKey);
        }
        return configUrl;
    }
	
}
