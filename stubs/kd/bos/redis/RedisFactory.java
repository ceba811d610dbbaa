// Platform stand-in: the platform's Redis client factory, handing on to a Jedis pool per URL
// (redis://host:port).
package kd.bos.redis;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import redis.clients.jedis.JedisPool;

public class RedisFactory {

    private static final Map<String, JedisPool> pools = new ConcurrentHashMap<>();

    public static JedisClient getJedisClient(String url) {
        if (url == null) {
            throw new IllegalArgumentException("no redis url configured");
        }
        return new JedisClient(pools.computeIfAbsent(url, u -> new JedisPool(URI.create(u))).getResource());
    }
}
