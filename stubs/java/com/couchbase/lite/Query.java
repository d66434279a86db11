// Stand-in for com.couchbase.lite.Query from Couchbase Lite for Android 2.x, which no registry here
// serves. One class for the select, from, orderBy and limit steps; execute reads
// the database file and answers the query.
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.List;

public class Query {
    private final SelectResult[] select;
    private DataSource from;
    private Ordering[] orderings = new Ordering[0];
    private Integer limit;
    private int offset;

    Query(SelectResult[] select) {
        this.select = select;
    }

    public Query from(DataSource dataSource) {
        from = dataSource;
        return this;
    }

    public Query orderBy(Ordering... orderings) {
        this.orderings = orderings;
        return this;
    }

    public Query limit(Expression limit, Expression offset) {
        this.limit = ((Number) limit.value).intValue();
        this.offset = ((Number) offset.value).intValue();
        return this;
    }

    public ResultSet execute() throws CouchbaseLiteException {
        List<Document> docs = new ArrayList<>(from.database.getDocuments());
        // List.sort is stable, so documents that compare equal on every ordering stay in the order
        // they were first saved. Couchbase Lite's query engine does not guarantee an order for
        // such ties.
        docs.sort((a, b) -> {
            for (Ordering ordering : orderings) {
                int c = ordering.compare(a.data, b.data);
                if (c != 0)
                    return c;
            }
            return 0;
        });
        int start = Math.min(offset, docs.size());
        int end = limit == null ? docs.size() : Math.min(docs.size(), start + limit);
        List<Result> results = new ArrayList<>();
        for (Document doc : docs.subList(start, end)) {
            List<String> keys = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            for (SelectResult s : select) {
                if (s.expression == null) {
                    keys.add(from.database.getName());
                    values.add(new Dictionary(doc.data));
                } else {
                    keys.add("id");
                    values.add(doc.getId());
                }
            }
            results.add(new Result(keys, values));
        }
        return new ResultSet(results);
    }
}
