// Platform stand-in: the platform's connection pools, handing on to Druid pools over in-memory H2
// databases. DruidDataSource.getConnection waits while every connection of its pool is taken.
package kd.bos.db.datasource;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.druid.pool.DruidDataSource;

public class DataSourceFactory {

    static final Map<String, DruidDataSource> pools = new ConcurrentHashMap<>();

    /**
     * The pool of the given name, created with at most maxActive connections on first use.
     */
    public static DruidDataSource getDataSource(String name, int maxActive) {
        return pools.computeIfAbsent(name, k -> {
            DruidDataSource ds = new DruidDataSource();
            ds.setName(k);
            ds.setUrl("jdbc:h2:mem:" + k);
            ds.setMaxActive(maxActive);
            ds.setTestWhileIdle(false);
            // keeps the active connections with their holders and stacks
            ds.setRemoveAbandoned(true);
            return ds;
        });
    }

    /**
     * Pool name -> pooMaxActive, activeCount and waitCount.
     */
    public static Map<String, Map<String, Object>> dumpDetailStatus() {
        Map<String, Map<String, Object>> status = new HashMap<>();
        pools.forEach((name, ds) -> {
            Map<String, Object> m = new HashMap<>();
            m.put("pooMaxActive", ds.getMaxActive());
            m.put("activeCount", ds.getActiveCount());
            m.put("waitCount", ds.getWaitThreadCount());
            status.put(name, m);
        });
        return status;
    }
}
