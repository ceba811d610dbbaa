// Platform stand-in: the platform's configuration, read from system properties, else from the
// environment. A change of an observed system property is seen within a second.
package kd.bos.util;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.logging.LogFactory;

public class ConfigurationUtil {

    private static final Map<String, List<ConfigurationChangeListener>> listeners = new ConcurrentHashMap<>();

    private static final Map<String, String> observedValues = new ConcurrentHashMap<>();

    static {
        Thread watcher = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
                listeners.forEach((key, ls) -> {
                    String value = System.getProperty(key);
                    if (!Objects.equals(value, observedValues.get(key))) {
                        if (value == null) {
                            observedValues.remove(key);
                        } else {
                            observedValues.put(key, value);
                        }
                        ls.forEach(l -> {
                            try {
                                l.onChange(key, value);
                            } catch (Exception e) {
                                LogFactory.getLog(ConfigurationUtil.class).error("configuration listener of " + key, e);
                            }
                        });
                    }
                });
            }
        }, "configuration-watcher");
        watcher.setDaemon(true);
        watcher.start();
    }

    public static String getString(String key) {
        String value = System.getProperty(key);
        return value != null ? value : System.getenv(key);
    }

    public static String getString(String key, String defaultValue) {
        String value = getString(key);
        return value != null ? value : defaultValue;
    }

    public static void observeChange(String key, ConfigurationChangeListener listener) {
        listeners.computeIfAbsent(key, k -> {
            String value = System.getProperty(k);
            if (value != null) {
                observedValues.put(k, value);
            }
            return new CopyOnWriteArrayList<>();
        }).add(listener);
    }
}
