// Platform stand-in: names of the system properties that hold the Redis URLs
// (redis://host:port) of the platform's caches.
package kd.bos.cache;

public class CacheConfigKeys {

    public static String getSessionlessConfigKey(String region) {
        return "redis.sessionless.url." + region;
    }

    public static String getSessionableConfigKey() {
        return "redis.sessionable.url";
    }
}
