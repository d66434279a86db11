// Stand-in for com.couchbase.lite.Database from Couchbase Lite for Android 2.x, which no registry here
// serves. Each database is one JSON file, <directory>/<name>.json, mapping document ids to
// their properties. Dates are saved as ISO-8601 UTC text, as Couchbase Lite does.
package com.couchbase.lite;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class Database {
    private static final Object LOCK = new Object();
    // Whole numbers are read back as Long, others as Double, as Couchbase Lite gives them
    static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    private final String name;
    private final File file;

    public Database(String name, DatabaseConfiguration config) throws CouchbaseLiteException {
        this.name = name;
        this.file = new File(config.getDirectory(), name + ".json");
        synchronized (LOCK) {
            if (!file.exists())
                write(new LinkedHashMap<>());
        }
    }

    public String getName() {
        return name;
    }

    public long getCount() throws CouchbaseLiteException {
        synchronized (LOCK) {
            return read().size();
        }
    }

    /**
     * Returns null when there is no document with this id.
     */
    public Document getDocument(String id) throws CouchbaseLiteException {
        synchronized (LOCK) {
            Map<String, Object> data = read().get(id);
            return data == null ? null : new Document(id, data);
        }
    }

    public void save(MutableDocument document) throws CouchbaseLiteException {
        synchronized (LOCK) {
            Map<String, Map<String, Object>> docs = read();
            @SuppressWarnings("unchecked")
            Map<String, Object> data = (Map<String, Object>) toStored(document.data);
            // Replaces whatever is stored under this id, without the revision id that Couchbase
            // Lite keeps for each saved document.
            docs.put(document.getId(), data);
            write(docs);
        }
    }

    public void delete(Document document) throws CouchbaseLiteException {
        synchronized (LOCK) {
            Map<String, Map<String, Object>> docs = read();
            // The entry is removed outright, where Couchbase Lite keeps a deleted revision (a
            // tombstone) for the id. An id that is not stored raises no error here, and the file
            // is still rewritten.
            docs.remove(document.getId());
            write(docs);
        }
    }

    /**
     * Nothing stays open between calls here, so there is nothing to release.
     */
    public void close() throws CouchbaseLiteException {
    }

    /**
     * All documents, in the order they were first saved.
     */
    List<Document> getDocuments() throws CouchbaseLiteException {
        List<Document> list = new ArrayList<>();
        synchronized (LOCK) {
            for (Map.Entry<String, Map<String, Object>> e : read().entrySet())
                list.add(new Document(e.getKey(), e.getValue()));
        }
        return list;
    }

    private static Object toStored(Object value) {
        if (value instanceof Date) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.format((Date) value);
        } else if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
                map.put(String.valueOf(e.getKey()), toStored(e.getValue()));
            return map;
        } else if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value)
                list.add(toStored(item));
            return list;
        }
        return value;
    }

    private Map<String, Map<String, Object>> read() throws CouchbaseLiteException {
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            Map<String, Map<String, Object>> docs = GSON.fromJson(reader, new TypeToken<LinkedHashMap<String, Map<String, Object>>>() {
            }.getType());
            return docs != null ? docs : new LinkedHashMap<>();
        } catch (Exception e) {
            throw new CouchbaseLiteException("Can't read " + file, e);
        }
    }

    private void write(Map<String, Map<String, Object>> docs) throws CouchbaseLiteException {
        file.getParentFile().mkdirs();
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            GSON.toJson(docs, writer);
        } catch (Exception e) {
            throw new CouchbaseLiteException("Can't write " + file, e);
        }
    }
}
