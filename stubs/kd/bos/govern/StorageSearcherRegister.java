// Platform stand-in: the searcher of the platform's governance storage. It evaluates a
// SearcherCondition on the records that StorageReporter keeps: the index prefix, timestamp in
// [from, to], every must clause of the where (term, range; "x.keyword" names field x), the order,
// the fields asked, maxSize; the consumer gets the hits in batches, every value as a String.
package kd.bos.govern;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;

public class StorageSearcherRegister {

    public static void queryByScroll(SearcherCondition condition) {
        List<Map<String, Object>> hits = StorageReporter.records(condition.indexPre).stream()
            .filter(r -> inTime(r, condition) && matches(r, condition.where))
            .collect(Collectors.toList());
        if (condition.orderby != null) {
            String[] order = condition.orderby.split(":");
            Comparator<Map<String, Object>> comparator = (a, b) -> compare(a.get(order[0]), b.get(order[0]));
            hits.sort(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? comparator.reversed() : comparator);
        }
        List<Map<String, String>> batch = new ArrayList<>();
        for (Map<String, Object> hit : hits.subList(0, Math.min(hits.size(), condition.maxSize))) {
            batch.add(select(hit, condition.fields));
            if (batch.size() == condition.batch) {
                condition.consumer.accept(batch);
                batch = new ArrayList<>();
            }
        }
        if (!batch.isEmpty()) {
            condition.consumer.accept(batch);
        }
    }

    private static boolean inTime(Map<String, Object> record, SearcherCondition condition) {
        Object timestamp = record.get("timestamp");
        return (condition.from == null || compare(timestamp, condition.from.getTime()) >= 0)
            && (condition.to == null || compare(timestamp, condition.to.getTime()) <= 0);
    }

    private static boolean matches(Map<String, Object> record, QueryBuilder where) {
        if (where instanceof BoolQueryBuilder) {
            // Only must clauses are applied here; the filter, should and mustNot clauses of a bool
            // query are ignored, whereas Elasticsearch applies them.
            return ((BoolQueryBuilder)where).must().stream().allMatch(q -> matches(record, q));
        }
        if (where instanceof TermQueryBuilder) {
            TermQueryBuilder term = (TermQueryBuilder)where;
            Object value = record.get(field(term.fieldName()));
            return value != null && String.valueOf(value).equals(String.valueOf(term.value()));
        }
        if (where instanceof RangeQueryBuilder) {
            RangeQueryBuilder range = (RangeQueryBuilder)where;
            Object value = record.get(field(range.fieldName()));
            if (value == null) {
                return false;
            }
            if (range.from() != null) {
                int c = compare(value, range.from());
                if (c < 0 || (c == 0 && !range.includeLower())) {
                    return false;
                }
            }
            if (range.to() != null) {
                int c = compare(value, range.to());
                return c < 0 || (c == 0 && range.includeUpper());
            }
            return true;
        }
        // A null where matches every record, and any other query type matches none here, whereas
        // Elasticsearch would evaluate it.
        return where == null;
    }

    private static String field(String name) {
        return name.endsWith(".keyword") ? name.substring(0, name.length() - ".keyword".length()) : name;
    }

    /**
     * Numbers compare as numbers, anything else as text; a missing value sorts first.
     */
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        try {
            return Double.compare(Double.parseDouble(String.valueOf(a)), Double.parseDouble(String.valueOf(b)));
        } catch (NumberFormatException e) {
            return String.valueOf(a).compareTo(String.valueOf(b));
        }
    }

    private static Map<String, String> select(Map<String, Object> record, String[] fields) {
        boolean all = fields == null || Arrays.asList(fields).contains("*");
        Map<String, String> ret = new HashMap<>();
        record.forEach((k, v) -> {
            if (all || Arrays.asList(fields).contains(k)) {
                ret.put(k, v == null ? null : String.valueOf(v));
            }
        });
        return ret;
    }
}
