/*
 * Keeps, for each metadata field, a map from document id to that field's string value, and ranks
 * those texts with BM25 on search. Search picks one field's texts, optionally narrows them to a
 * given id set, and passes them with the query text and k to BM25.rankBM25. It then wraps each
 * returned id and score in a VectorSearchResult.
 */
package io.github.solrevia.vectorex.keynote.index.bm25;

import io.github.solrevia.vectorex.keynote.bm25.BM25;
import io.github.solrevia.vectorex.keynote.core.DbData;
import io.github.solrevia.vectorex.keynote.core.VectorSearchResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Bm25IndexManager {
    private final BM25 bm25;
    // BM25 索引管理
    private final Map<String, Map<String, String>> bm25Index = new ConcurrentHashMap<>();

    public Bm25IndexManager() {
        this.bm25 = new BM25(1.2, 0.75);
    }

    public void index(DbData data) {
        String id = data.getId();
        Map<String, Object> metadata = data.getMetadata();

        for (Map.Entry<String, Object> entry : metadata.entrySet()) {
            String field = entry.getKey();
            Object value = entry.getValue();

            // Only String values are indexed; other types are skipped, so a field that never holds
            // a string never gets a map.
            if (value instanceof String) {
                String text = (String) value;
                Map<String, String> fieldIndex = bm25Index.computeIfAbsent(field, k -> new ConcurrentHashMap<>());
                fieldIndex.put(id, text);
            }
        }
    }

    /**
     * Clears the id from every field's map; maps that become empty stay registered.
     */
    public void remove(String id) {
        for (Map<String, String> fieldIndex : bm25Index.values()) {
            fieldIndex.remove(id);
        }
    }

    /**
     * Removing first drops texts for fields that the new metadata no longer holds as strings.
     */
    public void update(DbData data) {
        remove(data.getId());
        index(data);
    }

    // 默认BM25搜索
    public List<VectorSearchResult> search(String annsField, String queryVector, int k) {
        return search(annsField, queryVector, k, null);
    }

    // 带预过滤的搜索方法
    public List<VectorSearchResult> search(String annsField, String queryVector, int k, Set<String> includedIds) {
        Map<String, String> fieldIndex = bm25Index.get(annsField);
        // An unknown or empty field returns no results without calling BM25.
        if (fieldIndex == null || fieldIndex.isEmpty()) {
            return Collections.emptyList();
        }
        // 根据includedIds进行过滤
        Map<String, String> filteredCorpora = new HashMap<>();
        for (Map.Entry<String, String> entry : fieldIndex.entrySet()) {
            String id = entry.getKey();
            String text = entry.getValue();
            // A null includedIds means no filtering, while an empty set filters out every
            // document.
            if (includedIds != null && !includedIds.contains(id)) {
                continue;
            }
            filteredCorpora.put(id, text);
        }
        Map<String, Double> rankBM25 = bm25.rankBM25(queryVector, filteredCorpora, k);
        List<VectorSearchResult> results = new ArrayList<>();
        for (Map.Entry<String, Double> entry : rankBM25.entrySet()) {
            VectorSearchResult vectorSearchResult = new VectorSearchResult();
            vectorSearchResult.setId(entry.getKey());
            // The double score is narrowed to float.
            vectorSearchResult.setScore(entry.getValue().floatValue());
            results.add(vectorSearchResult);
        }
        return results;
    }
}
