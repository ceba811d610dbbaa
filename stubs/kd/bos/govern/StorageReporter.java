// Platform stand-in: the platform's governance storage (Elasticsearch behind the platform), kept in
// memory: each reported record's data2map() is stored under its index prefix.
package kd.bos.govern;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StorageReporter {

    private static final Map<String, List<Map<String, Object>>> indexes = new ConcurrentHashMap<>();

    public void reporter(GovernPoJo pojo) {
        indexes.computeIfAbsent(pojo.getIndexPrefix(), k -> new CopyOnWriteArrayList<>()).add(pojo.data2map());
    }

    public void reporter(List<? extends GovernPoJo> pojos) {
        pojos.forEach(this::reporter);
    }

    static List<Map<String, Object>> records(String indexPrefix) {
        return new ArrayList<>(indexes.getOrDefault(indexPrefix, new ArrayList<>()));
    }
}
