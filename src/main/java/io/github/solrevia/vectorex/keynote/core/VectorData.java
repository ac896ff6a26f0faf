package io.github.solrevia.vectorex.keynote.core;

/**
 * A named vector belonging to a record id.
 */
public class VectorData {
    private final String id;
    /**
     * The array is kept as passed, so later changes by the caller show here.
     */
    private final float[] vector;
    /**
     * Not set by the constructor, so it stays null until setName.
     */
    private String name;

    public VectorData(String id, float[] vector) {
        this.id = id;
        this.vector = vector;
    }

    public void setName(String name) {
        this.name = name;
    }
}
