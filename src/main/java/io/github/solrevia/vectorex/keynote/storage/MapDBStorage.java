package io.github.solrevia.vectorex.keynote.storage;

import io.github.solrevia.vectorex.keynote.core.DbData;
import io.github.solrevia.vectorex.keynote.core.VectorSearchResult;
import io.github.solrevia.vectorex.keynote.index.bm25.Bm25IndexManager;
import io.github.solrevia.vectorex.keynote.index.scalar.ScalarIndexManager;
import io.github.solrevia.vectorex.keynote.query.ConditionBuilder;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.HTreeMap;
import org.mapdb.Serializer;

/**
 * Keeps records in a MapDB file and indexes them in memory for filtering and BM25 search.
 */
@SuppressWarnings("unchecked")
public class MapDBStorage {
    private final DB db;
    private final HTreeMap<String, DbData> records;
    private final ScalarIndexManager scalarIndexManager = new ScalarIndexManager();
    private final Bm25IndexManager bm25IndexManager = new Bm25IndexManager();

    /**
     * The indexes live in memory only, so records already in the file are indexed again here.
     */
    public MapDBStorage(String dbPath) {
        // The file is closed when the JVM shuts down.
        this.db = DBMaker.fileDB(dbPath)
                .closeOnJvmShutdown()
                .make();
        // Serializer.JAVA writes DbData whole, so every metadata value must be serializable.
        this.records = (HTreeMap<String, DbData>) db.hashMap("records", Serializer.STRING, Serializer.JAVA).createOrOpen();
        // Opening costs a pass over every stored record to rebuild both indexes.
        records.values().forEach(this::index);
    }

    /**
     * Saving an id again replaces the record and its old index entries.
     */
    public void save(DbData data) {
        records.put(data.getId(), data);
        // Old entries go before new ones are added, so terms and values from the replaced record
        // don't linger.
        scalarIndexManager.remove(data.getId());
        bm25IndexManager.remove(data.getId());
        index(data);
    }

    /**
     * Ranks the field with BM25; a non-null filter first narrows the records to those it matches.
     */
    public List<VectorSearchResult> search(String field, String query, int topK, ConditionBuilder filter) {
        // Null means no restriction is passed on; a filter matching nothing gives an empty set,
        // not null.
        Set<String> includedIds = filter == null ? null : new HashSet<>(scalarIndexManager.search(filter));
        return bm25IndexManager.search(field, query, topK, includedIds);
    }

    private void index(DbData data) {
        // Both indexes are always filled together, so they cover the same ids.
        scalarIndexManager.index(data);
        bm25IndexManager.index(data);
    }
}
