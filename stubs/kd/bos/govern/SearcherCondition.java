// Platform stand-in: a scroll query on the platform's governance storage.
package kd.bos.govern;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.elasticsearch.index.query.QueryBuilder;

public class SearcherCondition {

    Date from;
    Date to;
    String indexPre;
    String[] fields;
    QueryBuilder where;
    /**
     * "field:asc" or "field:desc"; null keeps the stored order.
     */
    String orderby;
    int batch = 1000;
    Consumer<List<Map<String, String>>> consumer;
    int maxSize = Integer.MAX_VALUE;

    public SearcherCondition withFrom(Date from) {
        this.from = from;
        return this;
    }

    public SearcherCondition withTo(Date to) {
        this.to = to;
        return this;
    }

    public SearcherCondition withIndexPre(String indexPre) {
        this.indexPre = indexPre;
        return this;
    }

    /**
     * "*" asks for every field.
     */
    public SearcherCondition withFields(String... fields) {
        this.fields = fields;
        return this;
    }

    public SearcherCondition withWhere(QueryBuilder where) {
        this.where = where;
        return this;
    }

    public SearcherCondition withOrderby(String orderby) {
        this.orderby = orderby;
        return this;
    }

    public SearcherCondition withBatch(int batch) {
        this.batch = batch;
        return this;
    }

    public SearcherCondition withConsumer(Consumer<List<Map<String, String>>> consumer) {
        this.consumer = consumer;
        return this;
    }

    public SearcherCondition withMaxSize(int maxSize) {
        this.maxSize = maxSize;
        return this;
    }
}
