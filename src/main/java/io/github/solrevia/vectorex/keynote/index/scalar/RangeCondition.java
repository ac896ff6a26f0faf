/*
 * Holds one range test on a metadata field as plain values. ConditionBuilder.range creates it, and
 * inRange there compares a value with both keys, using each include flag only when the value
 * equals that key.
 */
package io.github.solrevia.vectorex.keynote.index.scalar;

/**
 * A range on one field, each bound inclusive or exclusive.
 */
public class RangeCondition {
    private final String field;
    private final Comparable<?> fromKey;
    /**
     * True lets a value equal to fromKey match; false needs it to be strictly greater.
     */
    private final boolean includeFrom;
    private final Comparable<?> toKey;
    private final boolean includeTo;

    public RangeCondition(String field, Comparable<?> fromKey, boolean includeFrom, Comparable<?> toKey, boolean includeTo) {
        this.field = field;
        this.fromKey = fromKey;
        this.includeFrom = includeFrom;
        this.toKey = toKey;
        this.includeTo = includeTo;
    }

    public String getField() {
        return field;
    }

    public Comparable<?> getFromKey() {
        return fromKey;
    }

    public boolean isIncludeFrom() {
        return includeFrom;
    }

    public Comparable<?> getToKey() {
        return toKey;
    }

    public boolean isIncludeTo() {
        return includeTo;
    }
}
