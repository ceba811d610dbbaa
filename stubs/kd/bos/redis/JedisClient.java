// Platform stand-in: a Redis connection of the platform, handing on to Jedis; close() gives the
// connection back to its pool.
package kd.bos.redis;

import java.util.Map;
import java.util.Set;

import redis.clients.jedis.Jedis;

public class JedisClient implements AutoCloseable {

    private final Jedis jedis;

    JedisClient(Jedis jedis) {
        this.jedis = jedis;
    }

    public long hset(String key, String field, String value) {
        return jedis.hset(key, field, value);
    }

    public Map<String, String> hgetAll(String key) {
        return jedis.hgetAll(key);
    }

    public long hdel(String key, String... fields) {
        return jedis.hdel(key, fields);
    }

    public String get(String key) {
        return jedis.get(key);
    }

    public long sadd(String key, String... members) {
        return jedis.sadd(key, members);
    }

    public Set<String> smembers(String key) {
        return jedis.smembers(key);
    }

    /**
     * Expires the key at the given Unix time in milliseconds.
     */
    public long expireAt(String key, long unixTimeMillis) {
        return jedis.pexpireAt(key, unixTimeMillis);
    }

    @Override
    public void close() {
        jedis.close();
    }
}
