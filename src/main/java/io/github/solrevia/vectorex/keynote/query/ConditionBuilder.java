/*
 * Builds a metadata filter from chained eq and range calls, then build. The predicate from build
 * reads the builder's two collections each time it runs, so conditions added later still apply.
 * The two getters expose those same collections.
 */
package io.github.solrevia.vectorex.keynote.query;

import io.github.solrevia.vectorex.keynote.index.scalar.RangeCondition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Collects equality and range conditions on metadata fields; all of them must hold for a match.
 */
public class ConditionBuilder {
    private final Map<String, Object> indexConditions = new HashMap<>();
    private final List<RangeCondition> rangeConditions = new ArrayList<>();

    public ConditionBuilder eq(String field, Object value) {
        // Keyed by field, so a second eq on the same field replaces the first value.
        indexConditions.put(field, value);
        return this;
    }

    public ConditionBuilder range(String field, Comparable<?> from, boolean includeFrom, Comparable<?> to, boolean includeTo) {
        rangeConditions.add(new RangeCondition(field, from, includeFrom, to, includeTo));
        return this;
    }

    public Predicate<Map<String, Object>> build() {
        // A field absent from the metadata reads as null and matches only an eq with null; with no
        // conditions, every map matches.
        return metadata -> indexConditions.entrySet().stream()
                .allMatch(entry -> Objects.equals(metadata.get(entry.getKey()), entry.getValue()))
                && rangeConditions.stream().allMatch(range -> inRange(metadata.get(range.getField()), range));
    }

    public Map<String, Object> getIndexConditions() {
        return indexConditions;
    }

    public List<RangeCondition> getRangeConditions() {
        return rangeConditions;
    }

    /**
     * The value is compared with both bounds, so it must be of the bounds' type.
     */
    @SuppressWarnings("unchecked")
    private static boolean inRange(Object value, RangeCondition range) {
        // A null value, which includes a missing field, never matches a range.
        if (!(value instanceof Comparable)) {
            return false;
        }
        int from = ((Comparable<Object>) value).compareTo(range.getFromKey());
        int to = ((Comparable<Object>) value).compareTo(range.getToKey());
        // Example: with bounds 5 and 20, both inclusive, a value of 20 gives to == 0 with
        // includeTo set, so it matches; with includeTo false it would not.
        return (from > 0 || from == 0 && range.isIncludeFrom()) && (to < 0 || to == 0 && range.isIncludeTo());
    }
}
