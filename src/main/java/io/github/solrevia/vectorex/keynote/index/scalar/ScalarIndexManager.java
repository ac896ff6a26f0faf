/*
 * Indexes each document's metadata three ways: the whole DbData by id, an exact-value map per
 * field for non-List values, and a sorted value map per field for Comparable values. search
 * intersects the id sets found through exact-match and range conditions, returning empty as soon
 * as one set is empty, and then applies the builder's full predicate to the ids that remain. With
 * no such conditions it scans every stored document instead. remove relies on the stored DbData to
 * know which postings to delete.
 */
package io.github.solrevia.vectorex.keynote.index.scalar;

import io.github.solrevia.vectorex.keynote.core.DbData;
import io.github.solrevia.vectorex.keynote.query.ConditionBuilder;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class ScalarIndexManager {

    // 元数据索引管理
    private final Map<String, DbData> metadataIndex = new ConcurrentHashMap<>();
    // 倒排索引管理，用于加速过滤
    private final Map<String, Map<Object, Set<String>>> invertedIndexMap = new ConcurrentHashMap<>();
    // 区间索引，用于支持范围查询
    private final Map<String, TreeMap<Comparable<?>, Set<String>>> rangeIndexMap = new ConcurrentHashMap<>();

    public void index(DbData data) {
        String id = data.getId();
        Map<String, Object> metadata = data.getMetadata();
        // remove must run before an id is indexed again, because postings for its previous values
        // are cleared only from the stored DbData.
        metadataIndex.put(id, data);
        // 更新倒排索引和区间索引
        for (Map.Entry<String, Object> entry : metadata.entrySet()) {
            String field = entry.getKey();
            Object value = entry.getValue();
            // List values stay out of exact-value lookup; a String is both non-List and
            // Comparable, so it lands in both maps.
            if (!(value instanceof List)) {
                updateInvertedIndex(field, value, id);
            }
            // All Comparable values of one field share one TreeMap, so they must be mutually
            // comparable or insertion throws ClassCastException.
            if (value instanceof Comparable) {
                updateRangeIndex(field, (Comparable<?>) value, id);
            }
        }

    }

    public void remove(String id) {
        DbData data = metadataIndex.remove(id);
        // Unknown id: there is nothing to undo.
        if (data == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : data.getMetadata().entrySet()) {
            String field = entry.getKey();
            Object value = entry.getValue();
            if (!(value instanceof List)) {
                removeFromInvertedIndex(field, value, id);
            }
            if (value instanceof Comparable) {
                removeFromRangeIndex(field, (Comparable<?>) value, id);
            }
        }
    }

    public List<String> search(ConditionBuilder conditionBuilder) {
        Predicate<Map<String, Object>> predicate = conditionBuilder.build();
        // null means no indexed condition has been applied yet, which differs from an empty match.
        Set<String> resultSet = null;

        // 先使用倒排索引进行快速过滤
        for (Map.Entry<String, Object> entry : conditionBuilder.getIndexConditions().entrySet()) {
            String field = entry.getKey();
            Object value = entry.getValue();
            Set<String> ids = queryInvertedIndex(field, value);
            // Conditions are combined by intersection, so one empty set makes the whole result
            // empty.
            if (ids.isEmpty()) {
                return Collections.emptyList();
            }
            // The first set is copied because ids is the live set held in the index; intersect
            // also works on a copy.
            resultSet = resultSet == null ? new HashSet<>(ids) : intersect(resultSet, ids);
        }

        // 使用区间索引进行范围过滤
        for (RangeCondition rangeCondition : conditionBuilder.getRangeConditions()) {
            Set<String> ids = queryRangeIndex(rangeCondition);
            if (ids.isEmpty()) {
                return Collections.emptyList();
            }
            resultSet = resultSet == null ? new HashSet<>(ids) : intersect(resultSet, ids);
        }

        if (resultSet == null) {
            // 如果没有可用的索引条件，则进行全表扫描
            return metadataIndex.entrySet()
                    .stream()
                    .filter(entry -> predicate.test(entry.getValue().getMetadata()))
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList());
        } else {
            // 根据剩余的条件进行过滤
            return resultSet.stream()
                    .filter(id -> {
                        // Ids with no stored DbData are dropped, and every candidate is still
                        // checked against the full predicate.
                        DbData metadata = metadataIndex.get(id);
                        return metadata != null && predicate.test(metadata.getMetadata());
                    })
                    .collect(Collectors.toList());
        }
    }

    private void updateRangeIndex(String field, Comparable<?> value, String id) {
        TreeMap<Comparable<?>, Set<String>> rangeIndex = rangeIndexMap.computeIfAbsent(field, k -> new TreeMap<>());
        Set<String> ids = rangeIndex.computeIfAbsent(value, k -> new HashSet<>());
        ids.add(id);
    }

    private void removeFromRangeIndex(String field, Comparable<?> value, String id) {
        TreeMap<Comparable<?>, Set<String>> rangeIndex = rangeIndexMap.get(field);
        if (rangeIndex != null) {
            Set<String> ids = rangeIndex.get(value);
            if (ids != null) {
                ids.remove(id);
                // Empty buckets are deleted so no value key stays behind without ids.
                if (ids.isEmpty()) {
                    rangeIndex.remove(value);
                }
            }
        }
    }

    private Set<String> queryRangeIndex(RangeCondition rangeCondition) {
        Set<String> result = new HashSet<>();
        // Only the condition's own field is looked up, so values of other types in other fields
        // are never compared with the bounds.
        TreeMap<Comparable<?>, Set<String>> rangeIndex = rangeIndexMap.get(rangeCondition.getField());
        if (rangeIndex != null) {
            // Bounds and inclusivity come from the condition; for example, stored values 10, 20
            // and 30 with from 10 exclusive and to 30 inclusive yield the ids of 20 and 30.
            NavigableMap<Comparable<?>, Set<String>> subMap = rangeIndex.subMap(
                    rangeCondition.getFromKey(),
                    rangeCondition.isIncludeFrom(),
                    rangeCondition.getToKey(),
                    rangeCondition.isIncludeTo()
            );
            for (Set<String> ids : subMap.values()) {
                result.addAll(ids);
            }
        }
        return result;
    }

    private void updateInvertedIndex(String field, Object value, String id) {
        // Inner maps are plain HashMap and HashSet instances created on first use of a field or
        // value.
        Map<Object, Set<String>> invertedIndex = invertedIndexMap.computeIfAbsent(field, k -> new HashMap<>());
        Set<String> ids = invertedIndex.computeIfAbsent(value, k -> new HashSet<>());
        ids.add(id);
    }

    private void removeFromInvertedIndex(String field, Object value, String id) {
        Map<Object, Set<String>> invertedIndex = invertedIndexMap.get(field);
        if (invertedIndex != null) {
            Set<String> ids = invertedIndex.get(value);
            if (ids != null) {
                ids.remove(id);
                if (ids.isEmpty()) {
                    invertedIndex.remove(value);
                }
            }
        }
    }

    private Set<String> queryInvertedIndex(String field, Object value) {
        Map<Object, Set<String>> invertedIndex = invertedIndexMap.get(field);
        if (invertedIndex == null) {
            return new HashSet<>();
        }
        // Returns the live posting set when present, which callers copy before changing.
        return invertedIndex.getOrDefault(value, new HashSet<>());
    }

    private Set<String> intersect(Set<String> set1, Set<String> set2) {
        // Works on a copy so neither input set is modified.
        Set<String> result = new HashSet<>(set1);
        result.retainAll(set2);
        return result;
    }

    public DbData getDbDataById(String id) {
        return metadataIndex.get(id);
    }
}
