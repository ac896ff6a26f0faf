package io.github.solrevia.vectorex.keynote.core;

import java.io.Serializable;
import java.util.Map;

/**
 * A stored record: its id and the metadata fields that the indexes read.
 */
public class DbData implements Serializable {
    /**
     * Records are written with Java serialization, so changing this makes stored records
     * unreadable.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    /**
     * Values are untyped; range filters need Comparable values of the bounds' type.
     */
    private Map<String, Object> metadata;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }

    public void setMetadata(Map<String, Object> metadata) {
        this.metadata = metadata;
    }
}
