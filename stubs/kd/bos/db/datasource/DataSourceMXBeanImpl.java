// Platform stand-in: the management view of the platform's connection pools.
package kd.bos.db.datasource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.druid.pool.DruidPooledConnection;

public class DataSourceMXBeanImpl {

    private static final DataSourceMXBeanImpl instance = new DataSourceMXBeanImpl();

    public static DataSourceMXBeanImpl get() {
        return instance;
    }

    /**
     * One map per connection in use: conActiveThread, its holder thread, and conActiveStack, where
     * the holder took it.
     */
    public List<Map<String, String>> getActiveConnectionThreadsInfo() {
        List<Map<String, String>> ls = new ArrayList<>();
        DataSourceFactory.pools.values().forEach(ds -> {
            for (DruidPooledConnection con : ds.getActiveConnections()) {
                Map<String, String> m = new HashMap<>();
                m.put("conActiveThread", String.valueOf(con.getOwnerThread()));
                StringBuilder stack = new StringBuilder();
                if (con.getConnectStackTrace() != null) {
                    for (StackTraceElement ste : con.getConnectStackTrace()) {
                        stack.append("\tat ").append(ste).append("\n");
                    }
                }
                m.put("conActiveStack", stack.toString());
                ls.add(m);
            }
        });
        return ls;
    }
}
